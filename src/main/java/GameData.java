/*
 * Keeps the level tables and progress that GameCanvas reads, and runs the pick round. A loadX call
 * sets the candidate count, and initX resets the run through initRun and deals the first round.
 * Each tick, updateX calls update(mode), which switches on GameCanvas.playScene. In scene 0,
 * choose takes keys and taps, paints the row and records a pick. Scenes 6, 3/9 and 12 then show
 * the outcome and the progress message.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Level tables, progress and run state, and the three play modes that GameCanvas runs in
// gameState 3. Every mode plays the same round: find the target icon among 3, 4 or 5.
public final class GameData {
    // Raw bank of each level's image /n and screen library /g(n+1); GameCanvas() shifts them.
    public static byte[] levelBanks = {0, 0, 0, 0};
    // Start picture of each level, which is also its number of steps.
    public static byte[] levelGoals = {3, 3, 4, 4};
    /**
     * Frame of candidate j in row i. The static block numbers them so that row i holds frames i*5
     * .. i*5+4, e.g. row 2 holds 10..14.
     */
    public static int[][] iconFrames = new int[9][5];
    /**
     * Index 0 forces a full repaint on the next choose. initRun sets all of them and choose clears
     * all of them after repainting.
     */
    public static boolean[] dirtyRegions = new boolean[11];
    public static String[] messageText = {""};
    public static int baseCost = 100;

    public static int currentLevel;
    // Steps left, and the picture shown; 0 completes the level.
    public static int stepsLeft;
    public static int newStepsLeft;
    public static int savedLevel;
    public static int savedStepsLeft;
    public static int currentScreen;
    public static String levelTitle = "";

    public static int score;
    public static int money;
    public static int remaining;
    public static int overtime;
    public static int stepsGained;
    public static int penaltyCount;
    public static int optionCount = 1;
    public static int pendingA;
    public static int pendingB;
    public static long timestamp = Long.MIN_VALUE;
    public static boolean special;
    public static boolean alternate;
    public static boolean replaying;
    public static boolean busy;
    public static boolean popupShown;
    public static boolean popupQueued;
    public static boolean levelCleared;
    public static boolean loaded;
    public static boolean resultShown;
    public static boolean freshStart;
    public static boolean soundOn;
    public static int savedA;
    public static int savedB;
    public static int valueA;
    public static int valueB;

    // Points of a hit; the row of candidates sits at ROW_Y.
    private static final int POINTS = 100;
    private static final int ROW_Y = 190;
    private static final int MAX_MISSES = 3;

    private static Random generator = new Random();
    /**
     * Candidates per round, 3 to 5 as set by loadX. deal, the cursor modulo and slotX all divide
     * by it, so it must stay above 0.
     */
    private static int count = 3;
    private static int row;
    private static int target;
    private static int cursor;
    private static int misses;
    /**
     * Outcome of the last pick. It is read by scenes 6 and 3/9 after deal has already replaced the
     * round.
     */
    private static boolean hit;

    static {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 5; j++) {
                iconFrames[i][j] = i * 5 + j;
            }
        }
    }

    public static int random(int n) {
        // Returns 0 here because Random.nextInt throws for a bound of 0 or less.
        if (n <= 0) {
            return 0;
        }
        return generator.nextInt(n);
    }

    public static String formatScore(int bestScore) {
        return String.valueOf(bestScore);
    }

    public static void showMessage(String text) {
        messageText[0] = text;
        popupQueued = true;
        // Clearing popupShown makes scene 12 repaint the sprites once under the new popup.
        popupShown = false;
    }

    // A fresh run: quick play, or a career level after its mode is chosen.
    public static void setDifficulty(int mode) {
        // With replaying false, a hit in modes 1 and 2 lowers newStepsLeft, and any hit leads to
        // the progress message.
        replaying = false;
    }

    // Resumes a saved level in progress.
    public static void startTrack(int mode) {
        replaying = false;
        GameCanvas.requestSound(7 + currentLevel);
    }

    public static void loadEasy() {
        // Must run before initX, because initRun deals with the current count.
        count = 3;
    }

    public static void loadMedium() {
        count = 4;
    }

    public static void loadHard() {
        count = 5;
    }

    public static void initEasy() {
        initRun();
    }

    public static void initMedium() {
        initRun();
    }

    public static void initHard() {
        initRun();
    }

    public static void updateEasy() {
        update(0);
    }

    public static void updateMedium() {
        update(1);
    }

    public static void updateHard() {
        update(2);
    }

    // Score and steps left in the top strip.
    public static void redrawHud(int mode) {
        Graphics g = GameCanvas.screenGraphics;
        // The strip is one HUD line plus 4 px. After it, the clip is widened back to the full
        // 240x260 screen, and bit 0x20, which initRun sets, is cleared.
        int h = GameCanvas.hudFont.lineHeight + 4;
        g.setClip(0, 0, 240, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, h);
        GameCanvas.hudFont.drawString(g, String.valueOf(score), 4, 2, Graphics.TOP | Graphics.LEFT);
        GameCanvas.hudFont.drawString(g, String.valueOf(stepsLeft), 236, 2, Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, 240, 260);
        GameCanvas.dirtyFlags &= ~0x20;
    }

    private static void initRun() {
        score = money = remaining = overtime = stepsGained = penaltyCount = 0;
        timestamp = Long.MIN_VALUE;
        special = false;
        popupShown = popupQueued = false;
        misses = 0;
        // Making newStepsLeft equal stepsLeft leaves no step change pending at the start of a run.
        newStepsLeft = stepsLeft;
        GameCanvas.playScene = 0;
        for (int i = 0; i < dirtyRegions.length; i++) {
            dirtyRegions[i] = true;
        }
        // The value 0x7f | 0x20 is 0x7f. It includes bit 8, which choose tests for a full repaint,
        // and bit 0x20, which redrawHud clears.
        GameCanvas.dirtyFlags |= 0x7f | 0x20;
        deal();
    }

    private static void deal() {
        // There are nine rows, matching iconFrames. The cursor returns to slot 0 every round.
        row = random(9);
        target = random(count);
        cursor = 0;
    }

    // Scenes (GameCanvas.playScene): 0 choose, 6 outcome, 9 and 3 outcome dismissed (modes 1
    // and 2), 12 progress message.
    private static void update(int mode) {
        Graphics g = GameCanvas.screenGraphics;
        switch (GameCanvas.playScene) {
            case 0:
                choose(g, mode);
                break;
            case 6:
                GameCanvas.delayTimer += GameCanvas.delayStep;
                // The object index depends on language and outcome, e.g. language 1 with a miss
                // gives 4 + 3 + 1 = 8.
                GameCanvas.animateObject(4 + 3 * GameCanvas.currentLanguage + (hit ? 0 : 1));
                break;
            case 3:
            case 9:
                // A miss, or any pick while replaying, goes straight back to scene 0 with the
                // round that choose already dealt.
                if (hit && !replaying) {
                    showMessage(GameCanvas.getText(157));
                    GameCanvas.delayTimer = 0L;
                    GameCanvas.playScene = 12;
                } else {
                    GameCanvas.playScene = 0;
                }
                break;
            case 12:
                if (!popupShown) {
                    GameCanvas.drawSprites(g, true);
                    popupShown = true;
                }
                GameCanvas.showPopup(messageText[0]);
                GameCanvas.delayTimer += GameCanvas.delayStep;
                // The popup closes after 1500 ms of accumulated delay steps, a key or a tap.
                // Setting dirtyRegions[0] makes the next choose repaint everything under where the
                // popup was.
                if (GameCanvas.delayTimer >= 1500L || GameCanvas.keyState != 0 || GameCanvas.consumePointerReleased()) {
                    popupQueued = false;
                    dirtyRegions[0] = true;
                    GameCanvas.state = 11;
                }
                break;
            default:
                break;
        }
    }

    private static void choose(Graphics g, int mode) {
        // This is checked before input, so the third miss ends the level only once its outcome
        // scenes have returned to scene 0.
        if (misses >= MAX_MISSES) {
            GameCanvas.state = 10;
            return;
        }
        int keys = GameCanvas.keyState;
        if ((keys & 0x8000) != 0) {
            GameCanvas.state = 5;
            return;
        }
        GameCanvas.checkLeftSoftKey(true);
        // checkLeftSoftKey can change state; in that case nothing is drawn or picked this tick.
        if (GameCanvas.state != 3) {
            return;
        }
        SpriteFont icons = GameCanvas.buttonSprites[0];
        // Every slot is laid out with the size of the row's first icon.
        int w = icons.frameWidth(iconFrames[row][0]);
        int h = icons.frameHeight(iconFrames[row][0]);
        if ((keys & 0x1010) != 0) {
            // Adding count - 1 instead of subtracting 1 keeps the value non-negative, e.g. with
            // count 4 it goes from 0 to 3.
            cursor = (cursor + count - 1) % count;
        }
        if ((keys & 0x2040) != 0) {
            cursor = (cursor + 1) % count;
        }
        boolean pick = (keys & 0x4020) != 0;
        if (GameCanvas.consumePointerReleased()) {
            for (int i = 0; i < count; i++) {
                // Each slot's tap box reaches 4 px past the icon on every side. Tapping the slot
                // under the cursor picks it, while tapping another slot only moves the cursor
                // there.
                if (GameCanvas.isReleaseInside(slotX(i, w) - 4, ROW_Y - 4, w + 8, h + 8)) {
                    pick = i == cursor;
                    cursor = i;
                }
            }
        }
        if (dirtyRegions[0] || (GameCanvas.dirtyFlags & 8) != 0) {
            GameCanvas.drawSprites(g, true);
            redrawHud(mode);
            // The target is drawn centred at x 120, just below the HUD strip.
            icons.drawFrame(g, iconFrames[row][target], 120 - w / 2, GameCanvas.hudFont.lineHeight + 12, 0, 0, 0);
            GameCanvas.drawSoftKeys(16, -1);
            for (int i = 0; i < dirtyRegions.length; i++) {
                dirtyRegions[i] = false;
            }
            GameCanvas.dirtyFlags = 0;
        }
        // The row is repainted over the picture each frame, so the cursor moves cleanly.
        g.setClip(0, ROW_Y - 6, 240, h + 12);
        GameCanvas.drawSprites(g, false);
        for (int i = 0; i < count; i++) {
            icons.drawFrame(g, iconFrames[row][i], slotX(i, w), ROW_Y, 0, 0, 0);
        }
        g.setColor(0xFFFF00);
        // The two nested rectangles make a 2 px yellow frame around the cursor slot.
        g.drawRect(slotX(cursor, w) - 3, ROW_Y - 3, w + 5, h + 5);
        g.drawRect(slotX(cursor, w) - 4, ROW_Y - 4, w + 7, h + 7);
        if (pick) {
            hit = cursor == target;
            if (!hit) {
                misses++;
            }
            if (mode == 0) {
                // Mode 0 lets animateObject tally the points and lower the steps left.
                GameCanvas.actionType = 1;
                // In modes 1 and 2, score and newStepsLeft change here, right away.
                remaining = hit ? POINTS : 0;
                stepsGained = hit ? 1 : 0;
            } else if (hit) {
                score += POINTS;
                if (!replaying) {
                    newStepsLeft = stepsLeft - 1;
                }
            }
            GameCanvas.animStarted = 0;
            GameCanvas.playScene = 6;
            dirtyRegions[0] = true;
            // The next round is dealt now, during the outcome scenes, and hit keeps this pick's
            // result.
            deal();
        }
    }

    private static int slotX(int i, int w) {
        // This centres the icon in the i-th of count equal columns across 240 px. For example,
        // count 4 and i 1 give 240*3/8 = 90, minus half the width.
        return 240 * (2 * i + 1) / (2 * count) - w / 2;
    }
}
