/*
 * Calls the game's own methods directly, by reflection or through method handles, on one emulated
 * game that is started once for the whole class. The game is parked on the language picker with
 * displayPending set, so frame() can call paint on an off-screen image at the test's own pace.
 * Each test checks one rule (library and text lookups, key masks and edges, hit boxes, font
 * layout, the save record) and resets the statics it touched, since every test shares the same
 * game. gc calls static GameCanvas methods with parameter types taken from the argument classes,
 * and run finds a method by name and argument count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the game's screens rest on, called in the running game. The game waits in the language
// picker (1,6) with its loop held (displayPending), so the tests paint the frames themselves.
public class RulesTest {
    private static Phone phone;
    private static Object canvas;
    private static Image screen;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start(true);
        phone.waitFor(1, 6);
        // The 300 ms sleep gives the game loop time to see the flag before the tests start
        // painting.
        phone.set("GameCanvas", "displayPending", Boolean.TRUE);
        phone.sleep(300);
        canvas = phone.get("GloftSPTM", "canvas");
        // Off-screen target the size of the phone screen; frame() paints into it, so nothing
        // reaches the emulator display.
        screen = Image.createImage(240, 320);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void libraryAndTextTable() throws Exception {
        // A chunk read on its own (screens from "/gN") equals the entry of the loaded library.
        gc("openLibrary", "/s0");
        // The chunk buffer is sized to entry 4 exactly, and readLibraryChunk returns the number of
        // bytes it read.
        byte[] entry = (byte[]) gc("getLibraryEntry", Integer.valueOf(4));
        byte[] chunk = new byte[entry.length];
        assertEquals(entry.length, gc("readLibraryChunk", "/s0", Integer.valueOf(4), chunk));
        assertArrayEquals(entry, chunk);
        assertEquals(-1, gc("readLibraryChunk", "/g1", Integer.valueOf(0), chunk));

        // No table, out of range and empty strings give the literal "" (paint tests != "").
        gc("clearTextTable");
        assertSame("", phone.text(0));
        byte[] text = {'A', (byte) 0xE9, 0, 0, 'C', 0};
        // The table is built once without and once with a map, and both must give the same
        // lookups.
        byte[][] maps = {null, {3, 0, 3, 0, 4, 0, 6, 0}};
        for (int i = 0; i < maps.length; i++) {
            gc("clearTextTable");
            gc("initTextTable", text, maps[i]);
            assertEquals("A\u00e9", phone.text(0));
            assertSame("", phone.text(1));
            assertEquals("C", phone.text(2));
            assertSame("", phone.text(3));
            assertSame("", phone.text(-1));
        }
        gc("clearTextTable");
        gc("openLibrary", "/s0");
        // Rebuilds the table from entries 4 and 5 of /s0, whose text 8 reads "0:8", the same "N:8"
        // form MenuTest reads for the other languages.
        gc("initTextTable", gc("getLibraryEntry", Integer.valueOf(4)), gc("getLibraryEntry", Integer.valueOf(5)));
        assertEquals("0:8", phone.text(8));
    }

    @Test
    public void keyMapping() throws Throwable {
        for (int k = 48; k <= 57; k++) {
            // Digit keys arrive as character codes 48 to 57 and mapKey gives bit k - 48, so key 50
            // ('2') maps to 1 << 2 = 4.
            assertEquals("digit " + k, 1 << (k - 48), run(cls("GameCanvas"), "mapKey", Integer.valueOf(k)));
        }
        // Arrows and fire come as game actions and share the masks of 2, 4, 6, 8 and 5.
        int[][] pressed = {{-1, 4}, {-3, 16}, {-4, 64}, {-2, 256}, {-5, 32}, {-6, 65536}, {-7, 32768}};
        // Each pair is {code passed to keyPressed, expected keysDown}; -1 gives 4, the same mask
        // as digit 2.
        for (int i = 0; i < pressed.length; i++) {
            run(canvas, "keyPressed", Integer.valueOf(pressed[i][0]));
            assertEquals("key " + pressed[i][0], pressed[i][1], phone.num("keysDown"));
            // Each key is released before the next pair, so keysDown holds one key at a time.
            run(canvas, "keyReleased", Integer.valueOf(pressed[i][0]));
        }
        // Both masks are zeroed so no input from this test reaches the next test, which shares the
        // same game.
        phone.set("GameCanvas", "keysDown", Integer.valueOf(0));
        phone.set("GameCanvas", "releasedKeys", Integer.valueOf(0));
    }

    @Test
    public void keyEdges() throws Throwable {
        phone.press(Phone.DOWN);
        frame();
        // keyState shows DOWN's mask, 256, only in the first frame after the press and reads 0
        // while the key is held.
        assertEquals(256, phone.num("keyState"));
        frame();
        assertEquals("held", 0, phone.num("keyState"));
        phone.release(Phone.DOWN);
        frame();
        assertEquals(0, phone.num("keyState"));
        // A press and a release between two frames still give one frame of 256, so a quick tap is
        // not lost.
        phone.press(Phone.DOWN);
        phone.release(Phone.DOWN);
        frame();
        assertEquals("quick press", 256, phone.num("keyState"));
        frame();
        assertEquals(0, phone.num("keyState"));
        phone.press(Phone.DOWN);
        phone.release(Phone.DOWN);
        frame();
        assertEquals("quick second press", 256, phone.num("keyState"));
        // A last frame uses up the edge, so the next test starts with keyState 0.
        frame();
    }

    @Test
    public void hitAreasIncludeBothEdges() throws Throwable {
        // The box (10, 20, 5, 5) covers x 10..15 and y 20..25.
        int[][] points = {{10, 20, 1}, {15, 25, 1}, {9, 20, 0}, {16, 25, 0}, {10, 19, 0}, {15, 26, 0}};
        // Box arguments in x, y, width, height order; gc spreads this array into four int
        // parameters.
        Object[] box = {Integer.valueOf(10), Integer.valueOf(20), Integer.valueOf(5), Integer.valueOf(5)};
        for (int i = 0; i < points.length; i++) {
            Boolean in = Boolean.valueOf(points[i][2] == 1);
            // The point is stored through the canvas's own handlers before isReleaseInside and
            // isDragInside test it against the box.
            run(canvas, "pointerReleased", Integer.valueOf(points[i][0]), Integer.valueOf(points[i][1]));
            assertEquals("release " + i, in, gc("isReleaseInside", box));
            run(canvas, "pointerDragged", Integer.valueOf(points[i][0]), Integer.valueOf(points[i][1]));
            assertEquals("drag " + i, in, gc("isDragInside", box));
        }
        // Resets the pointer flags so a stored release or drag does not reach later tests.
        phone.set("GameCanvas", "pointerUp", Boolean.FALSE);
        phone.set("GameCanvas", "pointerDragging", Boolean.FALSE);
        phone.set("GameCanvas", "softKeyReleasePending", Boolean.FALSE);
    }

    @Test
    public void fontMeasureWrapAndAnchors() throws Throwable {
        Object f = phone.get("GameCanvas", "titleFont");
        // Palette 0 is pinned for every measurement and drawing below.
        f.getClass().getField("currentPalette").setInt(f, 0);
        // charMap turns a character into a glyph cell index; & 0xFF reads the byte as unsigned.
        byte[] map = (byte[]) phone.get("SpriteFont", "charMap");
        int ab = ((Integer) run(f, "cellWidth", Integer.valueOf(map['A'] & 0xFF))).intValue()
                + ((Integer) run(f, "cellWidth", Integer.valueOf(map['b'] & 0xFF))).intValue();
        // A multi-line string measures as its widest line, here "Ab" at ab, which is wider than
        // "A".
        assertEquals(ab, run(f, "stringWidth", "A\nAb"));
        assertEquals(ab, phone.get("SpriteFont", "lastWidth"));

        // w is exactly the width of "aa bb", so "aa bb cc" keeps two words on the first line and
        // wraps "cc" as one extra line.
        int w = ((Integer) run(f, "stringWidth", "aa bb")).intValue();
        assertEquals("aa bb\ncc", wrap(f, "aa bb cc", w));
        assertEquals(1, phone.num("extraLines"));
        // A word wider than w gets a line of its own rather than being split, which gives two
        // extra lines.
        assertEquals("aa\nbbbbbbbbbbbb\ncc", wrap(f, "aa bbbbbbbbbbbb cc", w));
        assertEquals(2, phone.num("extraLines"));
        // An existing newline is kept and counts as an extra line even when width 500 needs no
        // wrapping.
        assertEquals("aa\nbb cc", wrap(f, "aa\nbb cc", 500));
        assertEquals(1, phone.num("extraLines"));

        int lh = f.getClass().getField("lineHeight").getInt(f), sp = f.getClass().getField("spacing").getInt(f);
        // Boxes of the drawn ink: HCENTER and RIGHT move the box left by ab / 2 and ab, while
        // VCENTER and BOTTOM move it up by lh / 2 and lh.
        int[] base = ink(f, "drawString", "Ab", 100, 100, Graphics.TOP | Graphics.LEFT);
        assertArrayEquals(shift(base, -ab / 2, 0), ink(f, "drawString", "Ab", 100, 100, Graphics.TOP | Graphics.HCENTER));
        assertArrayEquals(shift(base, -ab, 0), ink(f, "drawString", "Ab", 100, 100, Graphics.TOP | Graphics.RIGHT));
        assertArrayEquals(shift(base, 0, -lh / 2), ink(f, "drawString", "Ab", 100, 100, Graphics.VCENTER | Graphics.LEFT));
        assertArrayEquals(shift(base, 0, -lh), ink(f, "drawString", "Ab", 100, 100, Graphics.BOTTOM | Graphics.LEFT));

        // drawText: lines startLine.. (at most maxLines), the vertical anchor places the block.
        String t = "A\nAb\nbAbA";
        // startLine 1 and maxLines 1 draw only "Ab" at the top-left, which must match drawString's
        // box.
        assertArrayEquals(base, ink(f, "drawText", t, 100, 100, 1, 1, lh, Graphics.TOP | Graphics.LEFT));
        int[] top = ink(f, "drawText", t, 120, 100, 0, 9, lh, Graphics.TOP | Graphics.HCENTER);
        // Anchor 3 is HCENTER (1) | VCENTER (2); the three-line block is 3 * lh + 2 * sp tall and
        // moves up by half of that.
        assertArrayEquals(shift(top, 0, -(3 * lh + 2 * sp) / 2), ink(f, "drawText", t, 120, 100, 0, 9, lh, 3));
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        // The game's own array, so writes here change the table that saveProgress stores.
        int[] scores = (int[]) phone.get("GameCanvas", "bestScores");
        scores[0] = 70000;
        scores[11] = 513;
        // In career mode some fields come back changed (unlockedLevels 0 to 1, savedLevel 5 to 2,
        // savedStepsLeft 6 to 7), and the expected column records that.
        phone.set("GameCanvas", "careerMode", Boolean.TRUE);
        roundTrip(new Object[] {"GameCanvas", "unlockedLevels", 0, 1, "GameCanvas", "unlockedDifficulties", 5, 5,
            "GameData", "currentLevel", 2, 2, "GameData", "stepsLeft", 7, 7, "GameData", "savedLevel", 5, 2,
            "GameData", "savedStepsLeft", 6, 7, "GameData", "valueA", 123456789, 123456789,
            "GameCanvas", "difficulty", (byte) 2, (byte) 2, "GameCanvas", "finalLevelCleared", true, true,
            "GameCanvas", "levelInProgress", false, false, "GameData", "soundOn", true, true,
            "GameCanvas", "bonusAvailable", false, false, "GameCanvas", "moreGamesNew", true, true});
        // 4464 is 70000 - 65536: entry 0 keeps only its low 16 bits, while 513 fits and comes back
        // whole.
        assertEquals(4464, scores[0]);
        assertEquals(513, scores[11]);
        // valueA is also read back into savedA on load.
        assertEquals(123456789, phone.data("savedA"));
        assertEquals(46, ((byte[]) gc("loadRecord", Integer.valueOf(2))).length);
        phone.set("GameCanvas", "careerMode", Boolean.FALSE);
        // With careerMode off, other fields change instead: unlockedDifficulties 0 to 1,
        // currentLevel 2 to 3 and stepsLeft 7 to 1.
        roundTrip(new Object[] {"GameCanvas", "unlockedLevels", 4, 4, "GameCanvas", "unlockedDifficulties", 0, 1,
            "GameData", "currentLevel", 2, 3, "GameData", "stepsLeft", 7, 1, "GameData", "savedLevel", 3, 3,
            "GameData", "savedStepsLeft", 1, 1, "GameCanvas", "difficulty", (byte) 1, (byte) 1,
            "GameCanvas", "finalLevelCleared", false, false, "GameCanvas", "levelInProgress", true, true,
            "GameData", "soundOn", false, false, "GameCanvas", "bonusAvailable", true, true,
            "GameCanvas", "moreGamesNew", false, false});
    }

    // Sets {class, field, value, expected}..., saves, scrambles them, loads, checks.
    private void roundTrip(Object[] f) throws Exception {
        for (int i = 0; i < f.length; i += 4) {
            phone.set((String) f[i], (String) f[i + 1], f[i + 2]);
        }
        gc("saveProgress", Boolean.FALSE);
        // Every field is scrambled (booleans flipped, numbers set to 99), so any field that
        // loadProgress does not restore fails the check below.
        for (int i = 0; i < f.length; i += 4) {
            Object v = f[i + 2];
            phone.set((String) f[i], (String) f[i + 1], v instanceof Boolean ? Boolean.valueOf(!((Boolean) v).booleanValue())
                    : v instanceof Byte ? (Object) Byte.valueOf((byte) 99) : (Object) Integer.valueOf(99));
        }
        gc("loadProgress");
        for (int i = 0; i < f.length; i += 4) {
            // assertEquals compares boxed values, so each expected entry must box to the field's
            // own type: (byte) 2 as a Byte, true as a Boolean.
            assertEquals((String) f[i + 1], f[i + 3], phone.get((String) f[i], (String) f[i + 1]));
        }
    }

    private static Object gc(String name, Object... args) throws Exception {
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            // Integer maps to int, Boolean to boolean and String to String; anything else,
            // including the null map passed to initTextTable, maps to byte[].
            types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof Boolean ? boolean.class
                    : args[i] instanceof String ? String.class : byte[].class;
        }
        return phone.call("GameCanvas", name, types, args);
    }

    private static Class cls(String name) throws Exception {
        // Loads through the canvas's class loader, so the class is the one the running game uses.
        return canvas.getClass().getClassLoader().loadClass(name);
    }

    // Method.invoke fails from its 16th call on a MIDlet class (the JDK then generates an accessor
    // that the MIDlet class loader cannot load), so repeated calls go through a method handle.
    private static Object run(Object on, String name, Object... args) throws Throwable {
        Class c = on instanceof Class ? (Class) on : on.getClass();
        Method[] ms = c.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            // Matches by name and argument count only; the first declared match wins and inherited
            // methods are not searched.
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(ms[i]);
                // invokeWithArguments unboxes each argument to the handle's parameter type, and
                // instance handles are bound to the receiver first.
                return (on instanceof Class ? h : h.bindTo(on)).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // One game frame painted by the test (the start time is set so paint sees no suspension).
    private static void frame() throws Throwable {
        Field t = canvas.getClass().getDeclaredField("frameStartTime");
        t.setAccessible(true);
        // Setting the start time to now keeps the elapsed time near zero.
        t.setLong(canvas, System.currentTimeMillis());
        // paint runs on the test thread, so the game loop has to stay held.
        run(canvas, "paint", screen.getGraphics());
    }

    private static String wrap(Object font, String s, int width) throws Throwable {
        // Only the string and the width vary; the other arguments are the same in every call, so
        // extraLines depends on the width alone.
        return (String) run(font, "wrapText", s, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(width),
                Integer.valueOf(260), Integer.valueOf(10), Integer.valueOf(0));
    }

    // Bounding box {minX, minY, maxX, maxY} of what font.method(g, args...) draws on black.
    private static int[] ink(Object font, String method, Object... args) throws Throwable {
        // A black 240x260 image; any pixel with a nonzero RGB counts as ink.
        Image img = Image.createImage(240, 260);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 260);
        Object[] a = new Object[args.length + 1];
        a[0] = g;
        System.arraycopy(args, 0, a, 1, args.length);
        run(font, method, a);
        int[] px = new int[240 * 260];
        img.getRGB(px, 0, 240, 0, 0, 240, 260);
        // min starts at the image size and max at -1, so with no ink the box stays {240, 260, -1,
        // -1}.
        int[] b = {240, 260, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                // getRGB filled px row by row with scanlength 240, so index i is x = i % 240, y =
                // i / 240.
                b[0] = Math.min(b[0], i % 240);
                b[1] = Math.min(b[1], i / 240);
                b[2] = Math.max(b[2], i % 240);
                b[3] = Math.max(b[3], i / 240);
            }
        }
        return b;
    }

    private static int[] shift(int[] b, int dx, int dy) {
        return new int[] {b[0] + dx, b[1] + dy, b[2] + dx, b[3] + dy};
    }
}
