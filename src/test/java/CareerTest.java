import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

// Career (main-menu entry 1), the three play modes and the saved progress.
public class CareerTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Each test stops its phone so the next one starts from a fresh launch.
        phone.stop();
    }

    // Carousel (gameState 10), level intro (5, 1), mode list (5, 2), play (3, 3).
    @Test
    public void careerGoesThroughCarouselIntroAndModeListIntoPlay() throws Exception {
        phone = Phone.toMainMenu();
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(10, 1);
        assertEquals(0, phone.data("currentLevel"));
        phone.key(Phone.RIGHT);
        expect("GameData", "currentLevel", Integer.valueOf(1));
        // Nothing changes here; the next LEFT shows the carousel stayed on level 1.
        phone.key(Phone.FIRE); // level 1 is locked
        phone.key(Phone.LEFT);
        expect("GameData", "currentLevel", Integer.valueOf(0));
        assertAt(10, 1);
        phone.key(Phone.LEFT);
        // Left from level 0 wraps to level 3.
        expect("GameData", "currentLevel", Integer.valueOf(3));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(2, 2);
        phone.key(Phone.FIRE); // the menu kept entry 1
        phone.waitFor(10, 1);
        // Re-entering the carousel starts at level 0 again.
        assertEquals(0, phone.data("currentLevel"));
        phone.key(Phone.FIRE);
        phone.waitFor(5, 1);
        phone.key(Phone.FIRE);
        phone.waitFor(5, 2);
        String[] list = (String[]) phone.get("GameCanvas", "listItems");
        assertEquals("0:95 0:91 0:94 0:94", list[0] + " " + list[1] + " " + list[2] + " " + list[3]);
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        assertEquals(0, phone.num("difficulty"));
        assertEquals(1, phone.num("inLevel"));
        // Three steps is levelGoals[0].
        assertEquals(3, phone.data("stepsLeft"));
    }

    // Mode 0: a miss gives no step; animateObject tallies each hit and lowers the steps
    // left; the picture follows; the last step completes the level: unlocks and best score.
    @Test
    public void modeZeroPlaysALevelToItsEnd() throws Exception {
        phone = Phone.toMainMenu();
        career(0);
        // The miss comes first: no score, and the steps are unchanged.
        play(false, false);
        assertEquals(0, phone.data("score"));
        assertEquals(3, phone.data("stepsLeft"));
        for (int stepsLeft = 2; stepsLeft >= 0; stepsLeft--) {
            play(true, false);
            // Each hit is worth 100: the second hit leaves 1 step and 200 points.
            assertEquals(100 * (3 - stepsLeft), phone.data("score"));
            assertEquals(stepsLeft, phone.data("newStepsLeft"));
            expect("GameData", "currentScreen", Integer.valueOf(stepsLeft));
            phone.key(Phone.FIRE);
            // The last step goes to the progress message (scene 12) instead of the next choice.
            phone.waitFor(3, stepsLeft > 0 ? 3 : 12);
            assertEquals(stepsLeft, phone.data("stepsLeft"));
        }
        expect("GameCanvas", "delayTimer", Long.valueOf(-1)); // the end text takes keys
        phone.key(Phone.FIRE);
        phone.waitFor(5, 6);
        assertEquals(2, phone.num("unlockedLevels"));
        assertEquals(2, phone.num("unlockedDifficulties"));
        assertEquals(300, ((int[]) phone.get("GameCanvas", "bestScores"))[0]);
    }

    // Mode 1: a hit picked by taps, for which the mode sets newStepsLeft itself; the third
    // miss ends the level unfinished (state 10), keeping the steps reached and the best score.
    @Test
    public void modeOneEndsTheLevelOnTheThirdMiss() throws Exception {
        phone = Phone.toMainMenu();
        unlock(1, 2);
        career(1);
        // Mode 1 deals four candidates; mode 2 deals five.
        assertEquals(4, phone.data("count"));
        play(true, true);
        assertEquals(2, phone.data("newStepsLeft"));
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        assertEquals(2, phone.data("stepsLeft"));
        play(false, false);
        play(false, false);
        play(false, false);
        phone.waitFor(3, 9);
        assertEquals(100, ((int[]) phone.get("GameCanvas", "bestScores"))[1]);
        assertEquals(2, ((byte[]) phone.get("GameCanvas", "lowestStepsLeft"))[0]);
        phone.key(Phone.FIRE);
        phone.waitFor(2, 2);
    }

    // Mode 2: a hit, the left soft key's view, then the pause menu: resume, help, view, quit
    // (its sound entry: MenuTest).
    @Test
    public void modeTwoPauseMenu() throws Exception {
        phone = Phone.toMainMenu();
        unlock(1, 3);
        career(2);
        assertEquals(5, phone.data("count"));
        play(true, false);
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        assertEquals(2, phone.data("stepsLeft"));
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor(3, 8);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 3);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 7);
        assertEquals("0:57", ((String[]) phone.get("GameCanvas", "menuItems"))[1]);
        phone.key(Phone.FIRE); // resume
        phone.waitFor(3, 3);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 7);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE); // help
        phone.waitFor(7, 1);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 7);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE); // view
        phone.waitFor(3, 8);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 7);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE); // quit
        phone.waitFor(3, 14);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE); // yes
        phone.waitFor(3, 9);
        assertEquals(100, ((int[]) phone.get("GameCanvas", "bestScores"))[2]);
        phone.key(Phone.FIRE);
        phone.waitFor(10, 1);
        assertEquals(0, phone.num("levelInProgress"));
    }

    // Save and quit writes record 2; a restart reads it back and the carousel resumes
    // the level in progress.
    @Test
    public void progressIsReadBackAfterARestart() throws Exception {
        phone = Phone.toMainMenu();
        unlock(2, 3);
        career(2);
        assertEquals(1, phone.data("currentLevel"));
        play(true, false);
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(3, 7);
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE); // save and quit
        phone.waitFor(3, 14);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitFor(3, 9);
        phone.stop();
        phone = Phone.start(false);
        phone.waitFor(1, 10);
        assertEquals(2, phone.num("unlockedLevels"));
        assertEquals(3, phone.num("unlockedDifficulties"));
        // Slot 5 is the one filled by this run of level 1 in mode 2.
        assertEquals(100, ((int[]) phone.get("GameCanvas", "bestScores"))[5]);
        assertEquals(1, phone.num("levelInProgress"));
        assertEquals(2, phone.num("difficulty"));
        assertEquals(1, phone.data("currentLevel"));
        assertEquals(2, phone.data("stepsLeft"));
        phone.tap(200, 15);
        phone.waitFor(1, 7);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitFor(2, 3);
        phone.key(Phone.FIRE);
        phone.waitFor(2, 2);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(10, 1);
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        assertEquals(5, phone.data("count"));
        // The carousel resumes mode 2 at the saved two steps instead of a fresh level.
        assertEquals(2, phone.data("stepsLeft"));
    }

    private void assertAt(int gameState, int state) throws Exception {
        // Both values are joined into one string so a failure shows both.
        assertEquals(gameState + "," + state, phone.num("gameState") + "," + phone.num("state"));
    }

    // Progress as if earned: levels and modes unlocked, saved by the game.
    private void unlock(int levels, int modes) throws Exception {
        phone.set("GameCanvas", "unlockedLevels", Integer.valueOf(levels));
        phone.set("GameCanvas", "unlockedDifficulties", Integer.valueOf(modes));
        phone.call("GameCanvas", "saveProgress", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
    }

    // From the main menu into the last unlocked level in the given mode.
    private void career(int mode) throws Exception {
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(10, 1);
        phone.key(Phone.FIRE);
        phone.waitFor(5, 1);
        phone.key(Phone.FIRE);
        phone.waitFor(5, 2);
        for (int i = 0; i < mode; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        phone.waitFor(3, 3);
        assertEquals(mode, phone.num("difficulty"));
    }

    // Picks the target (or a wrong one) with keys or taps, and plays the outcome: a hit up to the
    // next picture (state 11), a miss back to the choice (scene 0). The cursor starts at 0.
    private void play(boolean hit, boolean tap) throws Exception {
        int count = phone.data("count");
        // A wrong pick is the next slot: target 3 of 4 gives 0.
        int pick = (phone.data("target") + (hit ? 0 : 1)) % count;
        int x = 240 * (2 * pick + 1) / (2 * count); // the candidate's centre; the row is at y 190
        // The first tap on another slot only moves the cursor, and the second picks it. Slot 0 is
        // already under the cursor, so one tap picks it.
        if (tap && pick != 0) {
            phone.tap(x, 195); // moves the cursor
        }
        // With keys, the cursor moves right pick times from slot 0.
        for (int i = tap ? 0 : pick; i > 0; i--) {
            phone.key(Phone.RIGHT);
        }
        if (tap) {
            phone.tap(x, 195);
        } else {
            phone.key(Phone.FIRE);
        }
        expect("GameCanvas", "playScene", Byte.valueOf((byte) 6));
        // FIRE is pressed until scene 6 ends, at most 20 times.
        for (int i = 0; i < 20 && phone.num("playScene") == 6; i++) {
            phone.key(Phone.FIRE);
        }
        // A hit ends in scene 12 (the progress message), a miss in scene 0.
        expect("GameCanvas", "playScene", Byte.valueOf((byte) (hit ? 12 : 0)));
        if (hit) {
            phone.waitFor(3, 11);
        }
    }

    // Waits up to 15 s for a static field to read value, then asserts it.
    private void expect(String cls, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Values are compared as text, so Integer, Byte and Long match the field whatever its
        // type. The field is polled every 20 ms.
        while (!String.valueOf(value).equals(String.valueOf(phone.get(cls, field))) && System.currentTimeMillis() < end) {
            phone.sleep(20);
        }
        assertEquals(cls + "." + field, String.valueOf(value), String.valueOf(phone.get(cls, field)));
    }
}
