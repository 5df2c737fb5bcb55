import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

// The screens behind main-menu entries 3 and 6-9.
public class ScreensTest {
    private static final Class[] BOOL = {boolean.class};
    private static final Class[] NONE = {};
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // Entry 3 opens the stand-in page (gameState 11); back returns to the menu. The
    // "new" marker (moreGamesNew, record store IGPSTORE) is cleared and stays so after a restart.
    @Test
    public void moreGamesOpensTheStandInAndClearsTheNewMarkerForGood() throws Exception {
        phone = Phone.toMainMenu();
        // Before the page is seen, the marker is 1 and no IGP record exists yet.
        assertEquals(1, phone.num("moreGamesNew"));
        assertEquals(Boolean.FALSE, phone.call("GameCanvas", "hasIgpRecord", NONE, new Object[0]));
        open(3);
        phone.waitFor(11, 0);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(2, 2);
        assertEquals(0, phone.num("moreGamesNew"));
        // The check comes after a restart, so the cleared marker must have been stored, not only
        // held in memory.
        restart();
        assertEquals(0, phone.num("moreGamesNew"));
        assertEquals(Boolean.TRUE, phone.call("GameCanvas", "hasIgpRecord", NONE, new Object[0]));
    }

    // Entry 6: the help menu (texts 447..452) opens each of its six pages; page 3 scrolls (scrollPosition).
    @Test
    public void helpOpensItsSixPagesScrollsAndGoesBack() throws Exception {
        phone = Phone.toMainMenu();
        open(6);
        phone.waitFor(7, 1);
        String[] items = (String[]) phone.get("GameCanvas", "menuItems");
        assertEquals(6, items.length);
        assertEquals("0:447", items[0]);
        assertEquals("0:452", items[5]);
        for (int page = 1; page <= 6; page++) {
            phone.key(Phone.FIRE);
            until("activeSlot", page);
            if (page == 3) {
                phone.key(Phone.DOWN);
                assertEquals(1, phone.num("scrollPosition"));
                phone.key(Phone.UP);
                assertEquals(0, phone.num("scrollPosition"));
            }
            phone.key(Phone.RIGHT_SOFT);
            until("activeSlot", 0);
            // This moves the cursor to the next help entry; back is expected to leave it on the
            // page just shown.
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(2, 2);
        // Back from the help menu must land on entry 6, not on the top of the main menu.
        assertEquals(6, phone.num("selectedIndex"));
    }

    // Entry 7: a page ends at each "^" (335, 350, 365...); a key turns it at once, else 2 s do. The
    // first page's version line is text 323 and the JAD's MIDlet-Version, 1.0.0.
    @Test
    public void aboutPagesAdvanceByTimeAndByKeyAndBackReturns() throws Exception {
        phone = Phone.toMainMenu();
        open(7);
        phone.waitFor(6, 2);
        until("pageMark", 335);
        assertTrue(shows(phone.text(323) + " 1.0.0"));
        phone.key(Phone.FIRE);
        phone.waitFor(6, 1);
        phone.key(Phone.FIRE);
        // This is read at once, without until, so a page that only the 2 s timer turns would fail
        // here.
        assertEquals(350, own("pageMark"));
        // until allows 5 s, which is enough for the 2 s timer to turn the page with no key.
        until("pageMark", 365);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(2, 2);
    }

    // Entry 8, yes: progress saved with unlockedLevels 3 and a best score is reset, saved and read back.
    @Test
    public void resetOnYesResetsAndSavesProgress() throws Exception {
        phone = Phone.toMainMenu();
        phone.set("GameCanvas", "unlockedLevels", Integer.valueOf(3));
        ((int[]) phone.get("GameCanvas", "bestScores"))[0] = 1234;
        phone.call("GameCanvas", "saveProgress", BOOL, new Object[] {Boolean.FALSE});
        open(8);
        phone.waitFor(2, 11);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitFor(2, 2);
        // The check comes after a restart, so the reset values must have been saved, not only set
        // in memory.
        restart();
        assertEquals(1, phone.num("unlockedLevels"));
        assertEquals(0, ((int[]) phone.get("GameCanvas", "bestScores"))[0]);
    }

    // Entry 9, yes: the loop ends (quitRequested), destroyApp runs and the emulator drops the MIDlet.
    @Test
    public void exitOnYesEndsTheMidlet() throws Exception {
        phone = Phone.toMainMenu();
        // The MIDlet is kept so its context can still be looked up after the game exits.
        MIDlet midlet = (MIDlet) phone.get("GloftSPTM", "instance");
        open(9);
        phone.waitFor(2, 10);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // This polls for up to 5 s, as the context may go only after key() has returned.
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            phone.sleep(20);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertEquals(1, phone.num("quitRequested"));
    }

    // Moves from the current main-menu entry to entry i the short way round and selects it.
    private void open(int i) throws Exception {
        // The +10 keeps the remainder non-negative, since Java's % takes the sign of the left
        // operand. From entry 2 to entry 9, right is 7, so there are three LEFT presses.
        int right = (i - phone.num("selectedIndex") + 10) % 10;
        for (int k = 0; k < Math.min(right, 10 - right); k++) {
            // At a distance of 5 both ways are equal, and RIGHT is used.
            phone.key(right <= 5 ? Phone.RIGHT : Phone.LEFT);
        }
        phone.key(Phone.FIRE);
    }

    // Whether some row of the screen shows s as bodyFont draws it centred: every pixel the font
    // sets on a blank strip is the same there. Waits up to 2 s for the frame to reach the screen.
    private boolean shows(String s) throws Exception {
        Object font = phone.get("GameCanvas", "bodyFont");
        // getField finds only a public field.
        int h = font.getClass().getField("lineHeight").getInt(font);
        Image strip = Image.createImage(240, h);
        Graphics g = strip.getGraphics();
        // Magenta marks the pixels the font leaves unset; a glyph pixel of exactly this colour
        // would be ignored.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, h);
        font.getClass().getMethod("drawString", new Class[] {Graphics.class, String.class, int.class, int.class, int.class})
                .invoke(font, new Object[] {g, s, Integer.valueOf(120), Integer.valueOf(0), Integer.valueOf(Graphics.HCENTER)});
        // getRGB returns opaque ARGB, so untouched pixels read 0xFFFF00FF.
        int[] want = new int[240 * h];
        strip.getRGB(want, 0, 240, 0, 0, 240, h);
        int[] screen = new int[240 * 260];
        long end = System.currentTimeMillis() + 2000;
        do {
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(screen, 0, 240, 0, 0, 240, 260);
            // y + h <= 260 keeps the strip inside the 240 x 260 area read above.
            for (int y = 0; y + h <= 260; y++) {
                int set = 0;
                int i = 0;
                for (; i < want.length; i++) {
                    if (want[i] != 0xFFFF00FF) {
                        // Strip and screen are both 240 wide, so strip index i is screen pixel y *
                        // 240 + i.
                        if (want[i] != screen[y * 240 + i]) {
                            break;
                        }
                        set++;
                    }
                }
                // set > 0 stops an all-blank strip from matching any row.
                if (i == want.length && set > 0) {
                    return true;
                }
            }
            phone.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    // Stops the MIDlet and starts it again up to the credits (the language is already stored).
    private void restart() throws Exception {
        phone.stop();
        phone = Phone.start(false);
        phone.waitFor(1, 10);
    }

    // An int field of the canvas object: activeSlot (help page), pageMark (about page end).
    private int own(String field) throws Exception {
        Object canvas = phone.get("GloftSPTM", "canvas");
        // getDeclaredField sees only fields declared by the canvas's own class, not inherited
        // ones.
        Field f = canvas.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /**
     * This polls the canvas field every 20 ms and fails after 5 s, showing the last value read.
     */
    private void until(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (own(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " expected " + value + ", still " + own(field));
            }
            phone.sleep(20);
        }
    }
}
