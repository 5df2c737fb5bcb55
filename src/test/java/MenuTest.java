import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

// Main menu, language and sound.
public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // Picker: third language; main-menu entry 4: second language; a restart skips the picker.
    @Test
    public void languageFromPickerAndMenuIsReadBackAtTheNextStart() throws Exception {
        phone = firstStart(2, false);
        assertEquals("2:8", item(0));
        open(4);
        phone.waitFor(2, 12);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        until("currentLanguage", 1);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(2, 2);
        assertEquals("1:8", item(0));
        phone.stop();
        // A restart without wiping keeps the record stores under user.home, so the language is
        // read back and the start goes straight to (1,10).
        phone = Phone.start(false);
        phone.waitFor(1, 10);
        assertEquals(1, phone.num("currentLanguage"));
        assertEquals("1:8", phone.text(8));
    }

    // Start question on (each music request closes the player it replaces), main-menu entry 5 off
    // (a request then queues nothing), pause-menu entry 1 on and off again; the pause menu is
    // reached by quick play (entry 0) and the right soft key.
    @Test
    public void soundIsSwitchedByTheQuestionTheMainMenuAndThePauseMenu() throws Exception {
        phone = firstStart(0, true);
        quiet();
        assertEquals(1, phone.num("soundEnabled"));
        assertEquals(phone.text(13), item(5));
        Player first = music(3);
        // A second request for the same music makes a new player, and the player it replaces must
        // end closed.
        assertTrue(music(3) != first);
        assertEquals(Player.CLOSED, first.getState());
        open(5);
        until("soundEnabled", 0);
        assertEquals(phone.text(14), item(5));
        // Draining the queue first means a -1 after the request below comes from sound being off,
        // not from a request left over.
        until("pendingSound", -1);
        phone.call("GameCanvas", "requestSound", new Class[] {int.class}, new Object[] {Integer.valueOf(0)});
        assertEquals(-1, phone.num("pendingSound"));
        open(0);
        phone.waitFor(3, 3);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 7);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        until("soundEnabled", 1);
        quiet();
        // The pause-menu cursor stays on entry 1, so FIRE toggles sound off again.
        phone.key(Phone.FIRE);
        until("soundEnabled", 0);
    }

    // Left/right and taps on the arrows wrap round ten entries; select blinks (animTimer) before
    // entry 0 (quick play) opens.
    @Test
    public void menuMovesByKeysAndArrowsAndOpensAfterTheBlink() throws Exception {
        phone = Phone.toMainMenu();
        phone.key(Phone.LEFT);
        assertEquals(9, phone.num("selectedIndex"));
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.num("selectedIndex"));
        // Taps near the left and right edges of the 240-wide screen, at the arrows' height, act
        // like LEFT and RIGHT.
        phone.tap(5, 130);
        assertEquals(9, phone.num("selectedIndex"));
        phone.tap(235, 130);
        assertEquals(0, phone.num("selectedIndex"));
        // FIRE is only pressed, not released, so the blink can be sampled while the menu is still
        // shown (state 2), before the entry opens.
        phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 2000;
        // Polls every 5 ms because the blink is short. The 2 s cap ends the wait, and the assert
        // below reports a miss.
        while (phone.num("animTimer") <= 0 && System.currentTimeMillis() < end) {
            phone.sleep(5);
        }
        assertTrue(phone.num("animTimer") > 0);
        assertEquals(2, phone.num("state"));
        phone.release(Phone.FIRE);
        phone.waitFor(3, 3);
    }

    // A first start through to the main menu: the picker's entry `language`, then sound yes or no.
    private static Phone firstStart(int language, boolean sound) throws Exception {
        Phone p = Phone.start(true);
        p.waitFor(1, 6);
        for (int i = 0; i < language; i++) {
            p.key(Phone.DOWN);
        }
        p.key(Phone.FIRE);
        p.waitFor(1, 10);
        p.tap(200, 15);
        p.waitFor(1, 7);
        if (!sound) {
            p.key(Phone.DOWN);
        }
        p.key(Phone.FIRE);
        p.waitFor(2, 3);
        p.key(Phone.FIRE);
        p.waitFor(2, 2);
        return p;
    }

    // Moves from the current main-menu entry to entry i the short way round and selects it.
    private void open(int i) throws Exception {
        // Steps to the right, wrapped into 0..9. From entry 9 to entry 4: (4 - 9 + 10) % 10 = 5,
        // so five RIGHT presses. From entry 0 to entry 9: 9, so one LEFT press (10 - 9).
        int right = (i - phone.num("selectedIndex") + 10) % 10;
        for (int k = 0; k < Math.min(right, 10 - right); k++) {
            phone.key(right <= 5 ? Phone.RIGHT : Phone.LEFT);
        }
        phone.key(Phone.FIRE);
    }

    private String item(int i) throws Exception {
        return ((String[]) phone.get("GameCanvas", "menuItems"))[i];
    }

    // Queues a sound, lets the game play it, and returns the music player that it made.
    private Player music(int id) throws Exception {
        phone.call("GameCanvas", "requestSound", new Class[] {int.class}, new Object[] {Integer.valueOf(id)});
        quiet();
        return (Player) phone.get("GameCanvas", "musicPlayer");
    }

    // Waits until no sound is queued for a second: starting a player can hold the game loop up.
    private void quiet() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Ten -1 readings in a row, 100 ms apart, count as quiet, and any queued sound restarts
        // the count. After 15 s it returns without failing.
        for (int calm = 0; calm < 10 && System.currentTimeMillis() < end; phone.sleep(100)) {
            calm = phone.num("pendingSound") == -1 ? calm + 1 : 0;
        }
    }

    /**
     * Fails after 8 s and names the last value seen.
     */
    private void until(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (phone.num(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " expected " + value + ", still " + phone.num(field));
            }
            phone.sleep(20);
        }
    }
}
