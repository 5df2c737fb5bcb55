import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static SpriteFont titleFont;
    public static SpriteFont bodyFont;
    public static SpriteFont hudFont;
    public static boolean running = true;
    public static boolean paused;
    public static boolean autoSaveEnabled = true;
    public static int tickCount;
    public static int frameCount;
    public static int animPhase;
    public static boolean levelInProgress = false;
    public static Display display;
    public static boolean continueDisabled = false;
    public static boolean bonusAvailable = true;
    public static boolean refreshPending;
    public static int keyState;
    public static int scrollX;
    public static int scrollY;
    public static int offsetX;
    public static int offsetY;
    public static int idleTimer;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int inactivityTimer;
    public static int level;
    public static boolean bonusShown;
    public static int gameType;
    public static int key2Cell;
    public static int key4Cell;
    public static int key5Cell;
    public static int key6Cell;
    public static int key8Cell;
    public static int bgFrame;
    public static int cursorFrame;
    public static int bgColorA;
    public static int bgColorB;
    public static int bgColorC;
    public static int bgColorD;
    public static boolean needsBgRedraw;
    public static boolean needsCursorRedraw;
    public static boolean needsDigitRedraw;
    public static int prevScene;
    public static int lastKeyCode;
    // 0 = no "IGPSTORE" flag, 1 = flag stored, anything else = not checked yet
    public static int igpRecordState;
    public static RecordStore saveStore;
    public static int creditsX;
    public static int creditsY;
    public static int creditsDelay;
    public static boolean creditsDone;
    public static int dirtyFlags;
    public static byte gameState;
    public static byte state;
    public static byte cameraMode;
    public static byte followState;
    public static boolean busy;
    public static byte loadStep;
    private static int selectedIndex;
    public static int delayStep;
    public static long delayTimer;
    public static boolean altLayout;
    public static Graphics screenGraphics;
    private static final int[] difficultyScale;
    private int activeSlot;
    public static boolean continueMode;
    public static SpriteFont creditsSprite;
    public static SpriteFont optionsFrame;
    public static SpriteFont arrowSprite;
    public static SpriteFont[] buttonSprites;
    public static Animation[] effects;
    public static String[] menuItems;
    public static String[] menuIcons;
    public static int levelCount;
    public static int cursorPad;
    public static int[] bestScores;
    public static byte[] levelScores;
    public static byte difficulty;
    public static boolean allowSkip;
    public static byte lastMenuKey;
    public static int handOffsetX;
    public static int despawnTimer;
    public static int iconX;

    /**
     * Per-frame state machine for the level screens, driven by the static state byte. Setup states
     * 0, 1 and 2 each advance one step per call. State 3 is normal play. Other states are menus,
     * messages and level results. Every state that paints also sets dirtyFlags. 0x7f (127) means
     * all seven bits, 0x08 requests the sprite layer and 0x20 the HUD.
     */
    private void updateState2() {
        switch (state) {
            case 0:
                loadStep = 0;
                menuIcons = new String[6];
                switch (difficulty) {
                    case 0:
                        GameData.loadEasy();
                        break;
                    case 1:
                        GameData.loadMedium();
                        break;
                    case 2:
                        GameData.loadHard();
                        break;

                    default:
                        break;
                }

                selectedIndex = 0;

                state = 1;
                break;

            case 1:
                state = 2;
                break;

            case 2:
                busy = true;

                handOffsetX = arrowSprite.getFrameWidth(2);
                despawnTimer = arrowSprite.getFrameHeight(2);
                // 240 is the screen width used in the clips here. With an arrow frame 20 wide,
                // iconX is 180.
                iconX = 240 - handOffsetX * 3;
                // Each level uses every fourth text id starting at 69. For example, level 2 gives
                // text 77.
                GameData.levelTitle = getText(69 + GameData.currentLevel * 4);

                switch (difficulty) {
                    case 0:
                        GameData.initEasy();
                        break;
                    case 1:
                        GameData.initMedium();
                        break;
                    case 2:
                        GameData.initHard();
                        break;

                    default:
                        break;
                }

                state = 3;
                break;

            case 3:
                if ((dirtyFlags & 0x20) != 0) {
                    GameData.redrawHud(difficulty);
                }

                // gameType follows difficulty and is only logged when it changes.
                if (gameType != difficulty) {
                    gameType = difficulty;
                    System.out.println(new StringBuffer().append("_gameType : ").append(gameType).toString());
                }

                switch (difficulty) {
                    case 0:
                        GameData.updateEasy();
                        break;
                    case 1:
                        GameData.updateMedium();
                        break;
                    case 2:
                        GameData.updateHard();
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                busy = false;

                releaseLevelScreen(true);

                stopAllSounds();
                loadBackgroundImage();

                gameState = 2;

                // Reset, then mark all seven dirty bits so the next scene repaints completely.
                dirtyFlags = 0;
                dirtyFlags |= 0x7f;

                state = 0;
                restoreStateY();
                break;

            case 5:
                switch (difficulty) {
                    case 0:
                        openMenu(40, 48, -1, false, selectedIndex);
                        break;
                    case 1:
                        openMenu(48, 55, -1, false, selectedIndex);
                        break;
                    case 2:
                        openMenu(55, 63, -1, false, selectedIndex);
                        break;

                    default:
                        break;
                }

                resetScroll();

                if ((dirtyFlags & 8) != 0) {
                    drawSprites(screenGraphics, true);
                }

                // No break here: after opening the menu, execution falls through into state 6 in
                // the same call, so the menu's intro effect starts updating at once.
                state = 6;

            case 6:
                {
                    int i1;
                    // The value passed to isDone is (8 - level) * 2. For example, level 3 gives
                    // 10.
                    int i2 = (i1 = 8 - level) << 1;

                    if (!effects[2].isDone(i2)) {
                        if (dirtyFlags == 127) {
                            drawSprites(screenGraphics, true);
                            dirtyFlags = 0;
                        }

                        effects[2].update();
                        effects[2].paint(screenGraphics);

                        break;
                    }

                    // No break after this block either: once the effect reports done, state 7 runs
                    // in the same call, and all dirty bits are set so the full menu is repainted.
                    state = 7;
                    dirtyFlags = 127;
                }

            case 7:
                if ((dirtyFlags & 8) != 0) {
                    drawSprites(screenGraphics, true);
                }

                paintOptionList(true, true);
                drawSoftKeys(16, -1);

                if (updateMenu(true)) {
                    // For difficulty 1 the menu is opened from one fewer text entry (48..55
                    // against 40..48 and 55..63). Selections past 2 are shifted up by one so the
                    // cases below mean the same action for every difficulty. The shift is undone
                    // by the decrements in states 8 and 14 when coming back.
                    if (difficulty == 1 && selectedIndex > 2) {
                        selectedIndex++;
                    }

                    // Without allowSkip, entry 5 is routed to case 6 instead. Case 6 then
                    // subtracts one again, so the logged and saved index is still the one the
                    // player picked.
                    if (!allowSkip && selectedIndex == 5) {
                        selectedIndex = 6;
                    }

                    switch (selectedIndex) {
                        case 0:
                            state = 3;

                            clearMenuState();

                            dirtyFlags |= 0x7f;

                            for (int i1 = 0; i1 < 11; i1++) {
                                GameData.dirtyRegions[i1] = true;
                            }

                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());
                            break;

                        case 1:
                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            altLayout = !altLayout;

                            if (altLayout) {
                                switch (difficulty) {
                                    case 0:
                                        menuItems[1] = getText(41);
                                        break;
                                    case 1:
                                        menuItems[1] = getText(49);
                                        break;
                                    case 2:
                                        menuItems[1] = getText(56);
                                        break;

                                    default:
                                        break;
                                }

                            }
                            else {
                                stopAllSounds();
                                switch (difficulty) {
                                    case 0:
                                        menuItems[1] = getText(42);
                                        break;
                                    case 1:
                                        menuItems[1] = getText(50);
                                        break;
                                    case 2:
                                        menuItems[1] = getText(57);
                                        break;

                                    default:
                                        break;
                                }

                            }

                            dirtyFlags = 127;
                            break;

                        case 2:
                        case 3:
                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            loadBackgroundImage();

                            clearMenuState();

                            dirtyFlags = 127;

                            gameState = 7;
                            state = 0;

                            saveStateZ();

                            // Slot is the difficulty's base from difficultyScale plus 0 or 1 for
                            // entries 2 and 3. For example, base 6 with entry 3 gives slot 7.
                            activeSlot = difficultyScale[difficulty] + (selectedIndex - 2);

                            break;

                        case 4:
                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            cameraMode = 7;
                            state = 8;

                            saveStateZ();
                            break;

                        case 5:
                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            saveStateZ();

                            clearMenuState();

                            openMenu(120, 121, 30, true, 1);

                            continueMode = true;
                            dirtyFlags = 127;
                            state = 14;
                            break;

                        case 6:
                            if (!allowSkip) {
                                selectedIndex--;
                            }

                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            saveStateZ();

                            clearMenuState();

                            openMenu(120, 121, 29, true, 1);

                            continueMode = false;
                            dirtyFlags = 127;
                            state = 14;
                            break;

                        default:
                            break;
                    }
                }

                break;

            case 8:
                showTransition(16);

                // Continues on key bit 0x8000, or on a pointer release inside the full 240 x 260
                // screen.
                if ((keyState & 0x8000) != 0 || consumePointerReleased() && isReleaseInside(0, 0, 240, 260)) {
                    // cameraMode 7 means this screen was entered from the menu entry that sets it
                    // in state 7. That case restores the saved menu state and goes back to the
                    // menu. Any other value is used as the state to resume.
                    if (cameraMode == 7) {
                        dirtyFlags = 127;

                        restoreStateZ();

                        if (difficulty == 1) {
                            selectedIndex--;
                        }

                        gameState = 3;
                        state = 7;

                        effects[2].restart(0, -1, true);
                    }
                    else {
                        state = cameraMode;

                        dirtyFlags = 127;

                        for (int i1 = 0; i1 < 11; i1++) {
                            GameData.dirtyRegions[i1] = true;
                        }
                    }
                }

                break;

            case 9:
                showTransition(-1);

                buttonSprites[2].drawFrame(screenGraphics, 16, 120, 130, 0, 0, 0);

                titleFont.drawString(screenGraphics, getText(180), 120, 130, 1);

                drawSoftKeys(-1, 18);

                // Continues to the state pair stored in followState and cameraMode by whoever
                // entered state 9.
                if ((keyState & 0x14020) != 0 || consumePointerReleased()) {
                    gameState = followState;
                    state = cameraMode;
                }

                break;

            case 10:
                if (allowSkip && GameData.lives < levelScores[GameData.currentLevel]) {
                    // Keeps the lowest lives count seen for this level. It is stored as a byte, so
                    // values above 127 read back negative.
                    levelScores[GameData.currentLevel] = (byte) (GameData.lives & 0xff);
                }

                GameData.levelCleared = false;
                levelInProgress = false;

                saveProgress(false);

                // bestScores is a flat 4 levels by 3 difficulties table, indexed level * 3 +
                // difficulty. For example, level 2 on difficulty 2 is entry 8. A new best is only
                // kept when penaltyCount is 0.
                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                    bestScores[GameData.currentLevel * 3 + difficulty] = GameData.score;

                    state = 9;
                    followState = 3;
                    cameraMode = 4;
                }
                else {
                    state = 4;
                }

                break;

            case 11:
                // The level screen is reloaded only when the lives count actually changes.
                if (GameData.lives != GameData.newLives) {
                    loadLevelScreen(GameData.newLives);
                }

                showTransition(-1);

                drawSoftKeys(-1, 18);

                if ((keyState & 0x10020) != 0 || consumePointerReleased()) {
                    stopAllSounds();

                    GameData.lives = GameData.newLives;

                    // Play resumes while lives remain. Otherwise progress is saved as not in
                    // progress (when allowSkip is set) and the end screen in state 12 starts its
                    // delay.
                    if (GameData.lives > 0) {
                        state = 3;
                        lastMenuKey = 0;
                        break;
                    }

                    if (allowSkip) {
                        levelInProgress = false;
                        saveProgress(true);
                    }

                    delayTimer = 0L;
                    state = 12;
                    busy = false;
                }

                break;

            case 12:
                showTransition(-1);

                drawSoftKeys(-1, 18);

                // -1 marks that the delay has run out. Only then are best scores written and input
                // accepted. Before that, delayTimer climbs by delayStep per call up to 100. With
                // delayStep 10 that takes 10 calls; with delayStep 0 it never ends.
                if (delayTimer == -1L) {
                    int i1 = 0;

                    if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                        i1 = GameData.score;
                    }

                    if (i1 != 0) {
                        bestScores[GameData.currentLevel * 3 + difficulty] = i1;
                    }

                    if ((keyState & 0x14020) != 0 || consumePointerReleased()) {
                        clearMenuState();

                        gameState = 5;
                        state = 5;
                    }
                }
                else {
                    delayTimer += (long) delayStep;

                    if (delayTimer >= 100L) {
                        delayTimer = -1L;
                    }
                }

                String s1;

                // On the last level, and with continue not disabled, text 308 + level is used.
                // Otherwise text 316 + level is used.
                if (GameData.currentLevel >= levelCount - 1 && !continueDisabled) {
                    s1 = getText(308 + GameData.currentLevel);
                    System.out.println(new StringBuffer().append("msgVct - ").append(s1).toString());
                }
                else {
                    s1 = getText(316 + GameData.currentLevel);
                    System.out.println(new StringBuffer().append("msgVct - ").append(s1).toString());
                }

                String s2 = titleFont.wrapText(s1, 0, 0, 220, 1000, 10, 0);

                titleFont.drawWrappedText(screenGraphics, s2, 120, 130, 0, 10, 14, 3);

                break;

            case 13:
                showTransition(-1);

                titleFont.drawString(screenGraphics, getText(176), 120, 130, 1);

                drawSoftKeys(-1, 18);

                if ((keyState & 0x14020) != 0 || consumePointerReleased()) {
                    state = 10;
                }

                break;

            case 14:
                if ((dirtyFlags & 8) != 0) {
                    drawSprites(screenGraphics, true);
                }

                paintOptionList(true, true);

                if (updateMenu(false)) {
                    switch (selectedIndex) {
                        case 0:
                            busy = false;

                            // In continue mode the level stays in progress. The screen goes to the
                            // new-best message (state 9) or straight to state 4.
                            if (continueMode) {
                                levelInProgress = true;

                                int i1 = 0;

                                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                                    i1 = GameData.score;
                                }

                                if (i1 != 0) {
                                    bestScores[GameData.currentLevel * 3 + difficulty] = i1;

                                    state = 9;
                                    followState = 3;
                                    cameraMode = 4;
                                }
                                else {
                                    state = 4;
                                }

                                saveProgress(false);

                                clearMenuState();

                                break;
                            }

                            GameData.levelCleared = false;

                            if (allowSkip) {
                                int i1 = 0;
                                levelInProgress = false;

                                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                                    i1 = GameData.score;
                                }

                                if (i1 != 0) {
                                    bestScores[GameData.currentLevel * 3 + difficulty] = i1;

                                    state = 9;
                                    followState = 10;
                                    cameraMode = 0;

                                    // currentLevel + 1 == 4 means the last of the four levels.
                                    // bonusAvailable is cleared here so this branch runs at most
                                    // once until resetGame sets it again.
                                    if (GameData.currentLevel + 1 == 4 && bonusAvailable && GameData.lives == 0) {
                                        followState = 6;
                                        cameraMode = 2;
                                        bonusAvailable = false;
                                        GameData.levelCleared = false;
                                        levelInProgress = false;

                                        saveProgress(false);
                                        bonusShown = true;
                                    }
                                }
                                else {
                                    gameState = 10;
                                    state = 0;

                                    // Same bonus check as in the new-best path, but without a best
                                    // score the switch is made directly through gameState and
                                    // state instead of through the message screen in state 9.
                                    if (GameData.currentLevel + 1 == 4 && bonusAvailable && GameData.lives == 0) {
                                        gameState = 6;
                                        state = 2;
                                        bonusAvailable = false;
                                        GameData.levelCleared = false;
                                        levelInProgress = false;

                                        saveProgress(false);
                                        bonusShown = true;
                                    }
                                }

                                if (GameData.levelCleared) {
                                    GameData.currentLevel++;
                                }

                                loadLevelScores();

                                saveProgress(false);
                            }
                            else {
                                int i1 = 0;

                                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                                    i1 = GameData.score;
                                }

                                // The level and difficulty are copied before finishLevel() runs,
                                // so the best score is written with the values in effect when this
                                // choice was made.
                                int e_31 = GameData.currentLevel;
                                byte g_51 = difficulty;

                                finishLevel();

                                if (i1 != 0) {
                                    bestScores[e_31 * 3 + g_51] = i1;

                                    state = 9;
                                    followState = 3;
                                    cameraMode = 4;
                                }
                                else {
                                    state = 4;
                                }

                                saveProgress(false);
                            }

                            clearMenuState();

                            break;

                        case 1:
                            clearMenuState();

                            // Only the sprite layer is marked, because state 5 reopens the menu
                            // and repaints the rest itself.
                            dirtyFlags = 8;

                            state = 5;

                            restoreStateZ();

                            if (difficulty == 1) {
                                selectedIndex--;
                            }
                            break;

                        default:
                            break;
                    }
                }

                break;
        }
    }

    /**
     * Restores the current level's starting lives, and resets the per-level lives table for all
     * four levels to its starting values.
     */
    private static void loadLevelScores() {
        GameData.lives = GameData.startLives[GameData.currentLevel];

        for (int i1 = 0; i1 < 4; i1++) {
            levelScores[i1] = GameData.startLives[i1];
        }
    }

    /**
     * Full reset to a new game: one level unlocked, all 12 best scores zeroed, lives tables
     * refilled, level 0 selected and the bonus offered again.
     */
    private static void resetGame() {
        GameData.freshStart = true;

        levelCount = 1;
        cursorPad = 1;
        continueDisabled = false;

        for (int i1 = 0; i1 < 4; i1++) {
            for (int i2 = 0; i2 < 3; i2++) {
                bestScores[i1 * 3 + i2] = 0;
            }
        }

        for (int i1 = 0; i1 < 4; i1++) {
            levelScores[i1] = GameData.startLives[i1];
        }

        levelInProgress = false;

        GameData.currentLevel = 0;
        GameData.lives = GameData.startLives[GameData.currentLevel];

        bonusAvailable = true;
        autoSaveEnabled = true;
    }

    /**
     * Redraws only the parts of the 3-column key grid that are flagged, each clipped to the grid
     * rectangle at (bgColorC, bgColorD), bgColorB wide and bgColorA high. Each flag is cleared
     * after drawing. Nothing is drawn while optionsFrame is null.
     */
    private static void drawGrid(Graphics graphics) {
        if (optionsFrame != null) {
            if (needsBgRedraw) {
                graphics.setClip(bgColorC, bgColorD, bgColorB, bgColorA);
                optionsFrame.drawFrame(graphics, bgFrame, bgColorC, bgColorD, 0, 0, 0);

                needsBgRedraw = false;
            }

            if (needsCursorRedraw) {
                int f1 = optionsFrame.getFrameHeight(prevScene);
                int e1 = optionsFrame.getFrameWidth(prevScene);
                // Cells are laid out three per row with a 2-pixel gap, at column prevScene % 3 and
                // row prevScene / 3. For example, prevScene 4 with frames 20 x 16 gives column 1,
                // row 1, so x = bgColorC + 22 and y = bgColorD + 18.
                int i1 = bgColorC + prevScene % 3 * (e1 + 2);
                int i2 = bgColorD + prevScene / 3 * (f1 + 2);

                graphics.setClip(bgColorC, bgColorD, bgColorB, bgColorA);
                optionsFrame.drawFrame(graphics, cursorFrame, i1, i2, 0, 0, 0);

                needsCursorRedraw = false;
            }

            if (needsDigitRedraw) {
                int f1 = optionsFrame.getFrameHeight(prevScene);
                int e1 = optionsFrame.getFrameWidth(prevScene);
                // The digit frame sits one pixel right of the cursor frame in the same cell.
                int i1 = bgColorC + 1 + prevScene % 3 * (e1 + 2);
                int i2 = bgColorD + prevScene / 3 * (f1 + 2);

                graphics.setClip(bgColorC, bgColorD, bgColorB, bgColorA);
                optionsFrame.drawFrame(graphics, prevScene, i1, i2, 0, 0, 0);

                needsDigitRedraw = false;
            }
        }
    }

    /**
     * Maps touches on the grid to keypad key codes 50, 52, 53, 54 and 56 ('2', '4', '5', '6',
     * '8'). These are the cells in a plus shape: top middle, the whole middle row, bottom middle.
     * Unlike drawGrid, optionsFrame must be non-null here.
     */
    private static void handleKeypadInput() {
        if (consumePointerPressed()) {
            int f1 = optionsFrame.getFrameHeight(0);
            int e1 = optionsFrame.getFrameWidth(0);

            if (isPressInside(bgColorC + 1 + (e1 + 1), bgColorD, e1, f1)) {
                prevScene = key2Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(50);
                lastKeyCode = 50;
            }
            else if (isPressInside(bgColorC + 1, bgColorD + (f1 + 2), e1, f1)) {
                prevScene = key4Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(52);
                lastKeyCode = 52;
            }
            else if (isPressInside(bgColorC + 1 + (e1 + 2), bgColorD + (f1 + 2), e1, f1)) {
                prevScene = key5Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(53);
                lastKeyCode = 53;
            }
            else if (isPressInside(bgColorC + 1 + 2 * (e1 + 2), bgColorD + (f1 + 2), e1, f1)) {
                prevScene = key6Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(54);
                lastKeyCode = 54;
            }
            else if (isPressInside(bgColorC + 1 + (e1 + 2), bgColorD + 2 * (f1 + 2), e1, f1)) {
                prevScene = key8Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(56);
                lastKeyCode = 56;
            }
        }
        else if (consumeTap()) {
            needsDigitRedraw = true;

            GloftSPTM.canvas.keyReleased(lastKeyCode);
        }
        else if (consumeDragEvent()) {
            int i1 = 0;
            int i2 = 0;
            int i3 = 0;
            int i4 = 0;
            int f1 = optionsFrame.getFrameHeight(0);
            int e1 = optionsFrame.getFrameWidth(0);

            // Dragging outside the pressed cell only restores the digit. The key stays down until
            // the release.
            if (!isDragInside(bgColorC + 1 + prevScene % 3 * (e1 + 2), bgColorD + prevScene / 3 * (f1 + 2), e1, f1)) {
                needsDigitRedraw = true;
            }
        }
    }

    /**
     * Reads the "IGPSTORE" flag at most once. The result is cached in igpRecordState, so later
     * calls skip the record store. Any failure to open or read counts as no flag, and is cached as
     * 0 as well.
     */
    private static boolean checkSaveRecord() {
        if (igpRecordState == 0) {
            return false;
        }

        if (igpRecordState == 1) {
            return true;
        }

        byte[] bs1 = null;

        try {
            saveStore = RecordStore.openRecordStore("IGPSTORE", false);
            bs1 = saveStore.getRecord(1);
            saveStore.closeRecordStore();
        }
        catch (Exception e1) {
        }

        if (bs1 == null) {
            igpRecordState = 0;
            return false;
        }

        // Only a first byte of 1 counts as set.
        if (bs1[0] == 1) {
            igpRecordState = 1;
            return true;
        }

        igpRecordState = 0;
        return false;
    }

    /**
     * Writes the flag only when checkSaveRecord finds none, so repeated calls add no further
     * records. If the write fails, the state stays 0 and the error is only logged.
     */
    private static void createSaveRecord() {
        byte[] bs1 = {1};

        if (checkSaveRecord()) {
            return;
        }

        try {
            saveStore = RecordStore.openRecordStore("IGPSTORE", true);
            saveStore.addRecord(bs1, 0, bs1.length);
            saveStore.closeRecordStore();

            igpRecordState = 1;

            System.out.println("kein problem");
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("Record e ").append(e1.toString()).toString());
        }
    }

    /**
     * Paints the whole 240 x 260 screen each call. It steps animation creditsX one frame after
     * that frame's duration has passed.
     */
    private static void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, 240, 260);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 260);

        creditsSprite.drawAnimFrame(graphics, creditsX, creditsY, 10, 47, 0, 0, 0);

        if (creditsY < creditsSprite.getFrameCount(creditsX)) {
            creditsDelay++;

            if (creditsDelay > creditsSprite.getFrameDuration(creditsX, creditsY)) {
                creditsY++;
                creditsDelay = 0;
            }
        }

        // Stops on the last frame and marks the credits done. From then on the prompt text 6 is
        // drawn at the bottom.
        if (creditsY >= creditsSprite.getFrameCount(creditsX)) {
            creditsDone = true;
            creditsY = creditsSprite.getFrameCount(creditsX) - 1;
        }

        // The line offset is reset so each wrapped block starts from its first line.
        bodyFont.lineOffset = 0;

        String s1 = bodyFont.wrapText(getText(512), 100, 62, 140, 198, 10, 0);

        bodyFont.drawWrappedText(graphics, s1, 100, 62, 0, 3, 10, 4);

        String s2 = bodyFont.wrapText(getText(515), 100, 114, 135, 146, 10, 0);

        bodyFont.drawWrappedText(graphics, s2, 100, 114, 0, 3, 10, 4);

        String s3 = bodyFont.wrapText(getText(513), 100, 165, 140, 95, 10, 0);

        bodyFont.drawWrappedText(graphics, s3, 100, 165, 0, 3, 10, 4);

        titleFont.drawString(graphics, getText(514), 230, 10, 8);

        if (creditsDone) {
            titleFont.drawString(graphics, getText(6), 120, 232, 1);
        }
    }
}
