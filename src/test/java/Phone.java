/*
 * Boots the game MIDlet in a headless MicroEmulator and gives tests a handle that sends it input
 * and reads or writes its static fields. start launches the emulator and polls until
 * GloftSPTM.canvas is set, then builds the handle around that canvas. Every field and method
 * lookup goes through the MIDlet's own class loader, so tests reach the same statics the running
 * game uses. Key and pointer events are queued on the display's serial queue and awaited, while
 * waitFor polls the (gameState, state) pair until a given screen is reached. A handle should be
 * stopped before the next start.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real MIDlet headless in MicroEmulator, drives it with key and pointer
// events through GloftSPTM.canvas and reads its static state through the MIDlet's class loader.
// Record stores are files under user.home (target/test-home), so a restart reads them back.
public final class Phone {
    /**
     * The positive codes are the character codes of the digit keys 2, 4, 5, 6 and 8, where '0' is
     * 48; DOWN (56) therefore maps to bit 8, 256, the value RulesTest reads in keyState.
     */
    public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
    /**
     * Negative codes, as MIDP devices report keys that have no character; RulesTest expects masks
     * 65536 and 32768 for them.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Used to find the class loader and, in stop, the MIDlet's emulator context.
     */
    private final Object midlet;
    /**
     * Loader that defined the game classes; every reflective lookup below resolves class names
     * through it.
     */
    private final ClassLoader loader;
    /**
     * Null in the temporary handle that start uses while it waits for the game to create its
     * canvas.
     */
    private final Object canvas;

    private Phone(Object midlet, Object canvas) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.canvas = canvas;
    }

    // Starts the game; wipe clears the record stores first (a first start).
    public static Phone start(boolean wipe) throws Exception {
        if (wipe) {
            // Removes the file-backed record stores under user.home, so the game starts as on a
            // first install, with the language picker and the sound question.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // Runs without a window on a 240x320 device, keeps record stores as files and loads the
        // JAD and the game classes from target.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file",
                "--propertiesjad", "target/game.jad", "--appclasspath", "target/classes", "GloftSPTM"});
        // A canvas-less handle is enough here because get needs only the loader.
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet(), null);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s; if the canvas never appears the returned handle holds null, and the
        // first key or tap then fails.
        while (phone.get("GloftSPTM", "canvas") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new Phone(phone.midlet, phone.get("GloftSPTM", "canvas"));
    }

    // A first start played through to the main menu: language 0, credits, sound off.
    public static Phone toMainMenu() throws Exception {
        Phone p = start(true);
        try {
            // (1,6) is the language picker, and FIRE takes its first entry.
            p.waitFor(1, 6);
            p.key(FIRE);
            p.waitFor(1, 10);
            // Screen (1,10) is left by a tap near the top-right corner rather than by a key.
            p.tap(200, 15);
            p.waitFor(1, 7);
            // DOWN then FIRE answers the sound question (1,7) with no.
            p.key(DOWN);
            p.key(FIRE);
            // (2,3) needs one more FIRE before the main menu (2,2) shows.
            p.waitFor(2, 3);
            p.key(FIRE);
            p.waitFor(2, 2);
        } catch (Throwable e) {
            // Any failure, including the AssertionError from waitFor, stops the MIDlet first so
            // the next test can start a new one, and is then rethrown wrapped.
            p.stop();
            throw new AssertionError(e);
        }
        return p;
    }

    // Ends the MIDlet and waits until the emulator has destroyed it and shown its launcher, so
    // the launcher cannot take the display from the next start.
    public void stop() throws Exception {
        set("GameCanvas", "quitRequested", Boolean.TRUE);
        // The game ends itself once quitRequested is set; the emulator drops the MIDlet's context
        // when the MIDlet is destroyed, which ends this loop, or it gives up after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) != null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(1000);
    }

    public Object get(String cls, String field) throws Exception {
        // The null receiver limits this to static fields.
        return field(cls, field).get(null);
    }

    public int num(String field) throws Exception {
        Object v = get("GameCanvas", field);
        // Booleans read as 1 or 0, so tests can compare flags and numbers with one call; bytes and
        // shorts are widened by intValue.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    public int data(String field) throws Exception {
        return ((Number) get("GameData", field)).intValue();
    }

    public void set(String cls, String field, Object value) throws Exception {
        field(cls, field).set(null, value);
    }

    public Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
        // getDeclaredMethod finds private methods of the class itself but not inherited ones, and
        // the null receiver in invoke means only static methods work.
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    public String text(int index) throws Exception {
        return (String) call("GameCanvas", "getText", new Class[] {int.class}, new Object[] {Integer.valueOf(index)});
    }

    public void press(int code) throws Exception {
        canvasCall("keyPressed", code);
    }

    public void release(int code) throws Exception {
        canvasCall("keyReleased", code);
    }

    // Press, hold for a few frames, release, let a few frames pass.
    public void key(int code) throws Exception {
        press(code);
        // The 250 ms gaps give the game loop frames in which the key is seen down and then up.
        Thread.sleep(250);
        release(code);
        Thread.sleep(250);
    }

    public void tap(int x, int y) throws Exception {
        pointer("pointerPressed", x, y);
        Thread.sleep(150);
        pointer("pointerReleased", x, y);
        Thread.sleep(350);
    }

    public void waitFor(int gameState, int state) throws Exception {
        // Both values must match in the same check; 15 s leaves room for loading screens.
        long end = System.currentTimeMillis() + 15000;
        while (num("gameState") != gameState || num("state") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state (" + gameState + "," + state + "), still ("
                        + num("gameState") + "," + num("state") + ")");
            }
            Thread.sleep(20);
        }
    }

    public void sleep(long ms) throws Exception {
        Thread.sleep(ms);
    }

    private void canvasCall(String name, int code) throws Exception {
        // getMethod returns public methods, including those inherited from Canvas.
        serially(canvas.getClass().getMethod(name, new Class[] {int.class}), new Object[] {Integer.valueOf(code)});
    }

    private void pointer(String name, int x, int y) throws Exception {
        serially(canvas.getClass().getMethod(name, new Class[] {int.class, int.class}),
                new Object[] {Integer.valueOf(x), Integer.valueOf(y)});
    }

    // Delivers the event on the emulator's event thread, between two paints, as a phone does.
    private void serially(final Method method, final Object[] args) throws Exception {
        // result[0] marks completion and result[1] carries an exception from the event thread back
        // to the caller.
        final Object[] result = new Object[2];
        ((Display) get("GloftSPTM", "appDisplay")).callSerially(new Runnable() {
            public void run() {
                try {
                    // A handler's own exception arrives wrapped in an InvocationTargetException
                    // and is rethrown in that form.
                    method.invoke(canvas, args);
                } catch (Exception e) {
                    result[1] = e;
                }
                // The flag is set under the same lock the caller waits on, so the notify cannot be
                // lost.
                synchronized (result) {
                    result[0] = Boolean.TRUE;
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            long end = System.currentTimeMillis() + 5000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                // wait(100) rechecks the flag, so a notify sent before this thread started waiting
                // is still seen; after 5 s it returns without error.
                result.wait(100);
            }
        }
        if (result[1] != null) {
            throw (Exception) result[1];
        }
    }

    private Field field(String cls, String name) throws Exception {
        // getDeclaredField sees only fields the class declares itself, and setAccessible opens the
        // private ones.
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        // Children are removed first because File.delete only removes empty directories; a failed
        // delete is ignored.
        f.delete();
    }
}
