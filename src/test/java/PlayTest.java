/*
 * Drives quick play, the gallery and interruptions of play end to end in the emulated game. Each
 * test starts with a first start to the main menu, then seeds static fields such as unlocked
 * levels and saved progress and writes them with saveProgress, so the game treats them as saved.
 * Results are read live by reflection or, after a stop and a start without a wipe, from what the
 * game loads back from its record stores. The landscape test resizes the emulated display directly
 * and restores portrait in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Quick play, the gallery and interruptions.
public class PlayTest {
    private Phone phone;

    /**
     * Runs after every test, even a failed one, so the next test's start does not meet a running
     * MIDlet.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // Main-menu entry 0 plays a random unlocked level and mode; quitting it keeps the
    // career's saved level in progress (read back after a restart).
    @Test
    public void quickPlayQuitLeavesCareerProgress() throws Exception {
        phone = Phone.toMainMenu();
        // Seeds a career in progress with two levels and two difficulties unlocked.
        phone.set("GameCanvas", "unlockedLevels", Integer.valueOf(2));
        phone.set("GameCanvas", "unlockedDifficulties", Integer.valueOf(2));
        phone.set("GameCanvas", "levelInProgress", Boolean.TRUE);
        phone.set("GameCanvas", "difficulty", Byte.valueOf((byte) 2)); // a mode quick play cannot pick
        // The restart must report these as currentLevel 1 and stepsLeft 1, which shows quick play
        // left them alone.
        phone.set("GameData", "savedLevel", Integer.valueOf(1));
        phone.set("GameData", "savedStepsLeft", Integer.valueOf(1));
        // Writes the seeded state to the record store before quick play begins, so the restart
        // reads this and not whatever quick play changes.
        phone.call("GameCanvas", "saveProgress", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        // Entry 0, quick play, is the one selected when the main menu first shows.
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        assertEquals(0, phone.num("careerMode"));
        // With two of each unlocked, the random pick must stay below 2 for both; difficulty was
        // seeded as 2, so a value left over from the career would fail here.
        assertTrue(phone.data("currentLevel") < 2 && phone.num("difficulty") < 2);
        // A fresh level starts with stepsLeft equal to that level's entry in levelGoals.
        assertEquals(((byte[]) phone.get("GameData", "levelGoals"))[phone.data("currentLevel")], phone.data("stepsLeft"));
        // RIGHT_SOFT opens the pause menu (3,7).
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 7);
        phone.key(Phone.UP); // quit is the last entry
        phone.key(Phone.FIRE);
        phone.waitFor(3, 14);
        // UP then FIRE on screen (3,14) leads back to the main menu (2,2).
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitFor(2, 2);
        phone.stop();
        // A start without a wipe loads the record store and reaches (1,10) without passing the
        // language picker.
        phone = Phone.start(false);
        phone.waitFor(1, 10);
        assertEquals(2, phone.num("unlockedLevels"));
        assertEquals(2, phone.num("unlockedDifficulties"));
        assertEquals(1, phone.num("levelInProgress"));
        assertEquals(2, phone.num("difficulty"));
        assertEquals(1, phone.data("currentLevel"));
        assertEquals(1, phone.data("stepsLeft"));
    }

    // Main-menu entry 2: the unfinished level's picture is pinned, a finished level's
    // pictures are browsed between 0 and its goal.
    @Test
    public void galleryBrowsesAFinishedLevel() throws Exception {
        phone = Phone.toMainMenu();
        // Two unlocked levels: level 0 counts as finished and level 1 as the unfinished one.
        phone.set("GameCanvas", "unlockedLevels", Integer.valueOf(2));
        phone.call("GameCanvas", "saveProgress", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        // Two steps right from entry 0 reach entry 2, which opens the gallery at (10,1).
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(10, 1);
        // The gallery first shows level 1, the last unlocked level.
        assertEquals(1, phone.data("currentLevel"));
        phone.key(Phone.FIRE);
        phone.waitFor(10, 4);
        assertEquals(3, phone.num("minStepsLeft"));
        // UP on the pinned picture leaves currentScreen at 3, as read after RIGHT_SOFT returns to
        // (10,1).
        phone.key(Phone.UP);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(10, 1);
        assertEquals(3, phone.data("currentScreen"));
        // expect waits because the level change is made by the game loop a frame or more later.
        phone.key(Phone.LEFT);
        expect("GameData", "currentLevel", Integer.valueOf(0));
        phone.key(Phone.FIRE);
        phone.waitFor(10, 4);
        assertEquals(0, phone.num("minStepsLeft"));
        // Four UPs from 0 pass 1, 2 and 3 and then stop at the goal, so stepsLeft and
        // currentScreen both read 3.
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.UP);
        }
        expect("GameData", "stepsLeft", Integer.valueOf(3));
        expect("GameData", "currentScreen", Integer.valueOf(3));
        // Four DOWNs return through 2 and 1 and stop at 0.
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.DOWN);
        }
        expect("GameData", "stepsLeft", Integer.valueOf(0));
        expect("GameData", "currentScreen", Integer.valueOf(0));
    }

    // Hiding the canvas in play opens the pause menu; a landscape canvas stops the game
    // and shows the warning until the canvas is portrait again.
    @Test
    public void hidingPausesAndLandscapeShowsTheWarning() throws Exception {
        phone = Phone.toMainMenu();
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        Object canvas = phone.get("GloftSPTM", "canvas");
        // hideNotify followed by showNotify, as when the phone takes the screen away and gives it
        // back during play.
        canvas.getClass().getMethod("hideNotify", new Class[0]).invoke(canvas, new Object[0]);
        canvas.getClass().getMethod("showNotify", new Class[0]).invoke(canvas, new Object[0]);
        phone.waitFor(3, 7);
        // The portrait rectangles are kept so finally can restore them.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle portrait = display.getDisplayRectangle();
        Rectangle paintable = display.getDisplayPaintable();
        try {
            // Width and height are swapped, and the paintable area is set to the same rectangle.
            Rectangle landscape = new Rectangle(0, 0, portrait.height, portrait.width);
            turn(landscape, landscape);
            Canvas c = (Canvas) canvas;
            // The canvas now reports the swapped size, so sizeChanged reached it.
            assertTrue(c.getWidth() > c.getHeight());
            phone.sleep(500);
            // animTick2 staying the same over half a second shows the game loop has stopped
            // advancing.
            int tick = phone.num("animTick2");
            phone.sleep(500);
            assertEquals(tick, phone.num("animTick2"));
            assertEquals(127, phone.num("dirtyFlags"));
            // Reads back the emulator's screen image; its corner pixel must be black.
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext()
                    .getDisplayComponent().getDisplayImage()).getImage();
            assertEquals(0, screen.getRGB(5, 5) & 0xFFFFFF);
            // ORs the RGB of every pixel in the 40 middle rows, so any drawn pixel makes lit
            // nonzero.
            int lit = 0;
            for (int y = c.getHeight() / 2 - 20; y < c.getHeight() / 2 + 20; y++) {
                for (int x = 0; x < Math.min(c.getWidth(), screen.getWidth()); x++) {
                    lit |= screen.getRGB(x, y) & 0xFFFFFF;
                }
            }
            assertTrue(lit != 0); // text 518 in the middle rows
        } finally {
            // Restores portrait even on failure, so the FIRE below and later tests run on the
            // normal screen.
            turn(portrait, paintable);
        }
        // FIRE on the pause menu's first entry returns to play (3,3).
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
    }

    // Gives the emulated display a new size and tells the canvas.
    private void turn(Rectangle size, Rectangle paintable) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The display rectangle is the size the canvas reports and the paintable rectangle its
        // drawing area; sizeChanged then tells the current displayable.
        display.setDisplayRectangle(size);
        display.setDisplayPaintable(paintable);
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    // Waits up to 15 s for a static field to read value, then asserts it.
    private void expect(String cls, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Values are compared as strings, so an Integer expected value matches a byte or int field
        // holding the same number.
        while (!String.valueOf(value).equals(String.valueOf(phone.get(cls, field))) && System.currentTimeMillis() < end) {
            phone.sleep(20);
        }
        // After the 15 s timeout this reports the class, the field and the last value read.
        assertEquals(cls + "." + field, String.valueOf(value), String.valueOf(phone.get(cls, field)));
    }
}
