import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas whose screens share static state. runFrameUpdate steps the level results screen through
 * its numbered states.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static SpriteFont titleFont;
    public static SpriteFont bodyFont;
    public static SpriteFont hudFont;
    public static boolean enabled = true;
    public static boolean paused;
    public static int frameCount;
    public static int layoutW;
    public static int layoutH;
    public static boolean debugMode = false;
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    public static boolean continueDisabled = false;
    public static boolean bonusAvailable = true;
    public static int keyState;
    public static int keyState2;
    public static boolean hoverPending;
    public static int delay;
    public static int menuY;
    public static int bulletX;
    public static int bulletY;
    public static int bossX;
    public static int bossY;
    public static int itemX;
    public static int itemY;
    public static int doorX;
    public static int doorY;
    public static int animTimer;
    public static boolean dirty;
    public static int menuIndex;
    public static int scoreX;
    public static int scoreY;
    public static int timerX;
    public static int timerY;
    public static int downArrowX;
    public static int downArrowY;
    public static int downArrowW;
    public static int downArrowH;
    public static int fontSize;
    public String[] buttonLabels = new String[6];
    public int[] buttonX = new int[6];
    public int[] buttonY = new int[6];
    public static boolean running;
    public static int itemCount;
    public static int[] itemLeft;
    public static int[] itemTop;
    public static int[] itemTextWidth;
    public static int fontLineHeight;
    public static boolean itemsDrawn;
    public static boolean bonusShown;
    public static int dirtyFlags;
    public static int lineSpacing;
    public static int extraLines;
    public static int languageIndex2;
    public static byte gameState;
    public static byte state;
    public static byte cameraMode;
    public static byte followState;
    public static byte loadStep;
    private static int selectedIndex;
    public static int lastFps;
    public static long delayTimer;
    public static Graphics screenGraphics;
    public static int animTick2;
    private int activeSlot;
    public static int cameraZ;
    public static SpriteFont spriteSheet;
    public static SpriteFont[] buttonSprites;
    public static int animStarted;
    public static Animation[] effects;
    public static String[] listItems;
    public static int cursorWidth;
    public static int levelCount;
    public static int cursorPad;
    public static int[] bestScores;
    public static byte[] levelScores;
    public static byte difficulty;
    public static boolean allowSkip;
    public static byte lastMenuKey;
    public static byte actionType;
    public static boolean autoFire;
    public static boolean bonusUnlocked;

    /**
     * Each call handles one frame of the results flow. The state value decides whether to load,
     * draw, or read input.
     */
    private static void runFrameUpdate() {
        switch (state) {
            case 0:
                loadLevelScores();
                saveProgress(false);
                // Here the level screen is loaded with the saved score of the finished level,
                // while state 5 loads the rating for a newly unlocked level.
                loadLevelScreen(levelScores[GameData.level]);
                if (buttonSprites != null && buttonSprites[2] != null) {
                    buttonSprites[2].currentFrame = -1;
                }
                dirty = true;
                cameraZ = 0;
                state = 1;
                menuIndex = 0;
                // Bits 4 and 8 make state 1 redraw its text block and state 4 redraw its sprites.
                dirtyFlags |= 0xc;
                itemsDrawn = true;
                return;
            case 1:
                screenGraphics.setClip(0, 0, 240, 260);
                drawResults(screenGraphics);
                if (dirty) {
                    dirty = false;
                    requestSound(7 + GameData.level);
                }
                if ((dirtyFlags & 4) != 0) {
                    int prevSpacing = bodyFont.spacing;
                    bodyFont.spacing = 1;
                    String text;
                    // On the last unlocked level, text 304+ is used until continueDisabled is set
                    // in state 5. After that, and on every other level, text 312+ is used.
                    if (GameData.level >= levelCount - 1 && !continueDisabled) {
                        text = getText(304 + GameData.level);
                    } else {
                        text = getText(312 + GameData.level);
                    }
                    int lineHeight = bodyFont.lineHeight(text);
                    String instructions = bodyFont.wrap(text, 20, 10, 205, 260, lineHeight, 1);
                    int lines = extraLines + 1;
                    int backH = buttonSprites[2].frameHeight(18);
                    int backY = 260 - backH / 2;
                    buttonSprites[2].drawFrame(screenGraphics, 18, 120, backY, 0, 0, 0);
                    int maxVisible;
                    if (lines > 3) {
                        maxVisible = 3;
                    } else {
                        maxVisible = lines;
                    }
                    // Centres up to three visible lines around backY. For example, with font
                    // height 10 and 3 lines, y is backY - 33/2 + 1 = backY - 15.
                    bodyFont.drawText(screenGraphics, instructions, 120, backY - maxVisible * (bodyFont.height + 1) / 2 + 1, menuIndex, 3, lineHeight, 17);
                    // Restores the spacing changed for this block so other screens keep theirs.
                    bodyFont.spacing = prevSpacing;
                    drawSoftKeys(16, 17);
                    // scroll arrows when the text has more than three lines
                    if (lines > 3) {
                        int halfW = spriteSheet.frameWidth(14) >> 1;
                        int arrowH = spriteSheet.frameHeight(14);
                        if (menuIndex != 0) {
                            int upY = backY - backH / 2;
                            spriteSheet.drawFrame(screenGraphics, 14, 120 - halfW, upY - 3, 0, 0, 0);
                            // The up-arrow tap box is kept in scoreX/scoreY/timerX/timerY and
                            // padded by 10 px on each side. For example, halfW 8 gives x 102 and
                            // width 36. A box keeps its last values when its arrow is not drawn.
                            scoreX = 120 - halfW - 10;
                            scoreY = upY - 3 - 10;
                            timerX = (halfW << 1) + 20;
                            timerY = arrowH + 20;
                        }
                        if (menuIndex + 3 < lines) {
                            spriteSheet.drawFrame(screenGraphics, 13, 120 - halfW, 260 - arrowH - 2, 0, 0, 0);
                            // The down-arrow box reaches 20 px above the arrow and is arrowH + 20
                            // tall.
                            downArrowX = 120 - halfW - 10;
                            downArrowY = 260 - arrowH - 2 - 20;
                            downArrowW = (halfW << 1) + 20;
                            downArrowH = arrowH + 20;
                        }
                    }
                    dirtyFlags &= ~4;
                }
                if (consumePointerReleased()) {
                    if (isReleaseInside(scoreX, scoreY, timerX, timerY)) {
                        // Key 4 falls in the 0x2404 mask and key 256 in the 0x1900 mask, so
                        // tapping an arrow scrolls the same way as the keys.
                        queueKeyEvent(4);
                    } else if (isReleaseInside(downArrowX, downArrowY, downArrowW, downArrowH)) {
                        queueKeyEvent(256);
                    }
                }
                if ((keyState & 0x14020) != 0) {
                    lastFps = 0;
                    // cursorPad is the number of unlocked difficulties, and only that many rows
                    // can be chosen.
                    GameData.optionCount = cursorPad;
                    resetScroll();
                    state = 2;
                    dirtyFlags |= 0xc;
                    cursorWidth = 4;
                    listItems[0] = getText(95);
                    listItems[1] = getText(91);
                    listItems[2] = getText(92);
                    listItems[3] = getText(93);
                    // difficulties not yet unlocked
                    for (int j = cursorPad; j < 3; j++) {
                        listItems[1 + j] = getText(94);
                    }
                    break;
                }
                if ((keyState & 0x8000) != 0) {
                    loadStep = 0;
                    gameState = 10;
                    state = 0;
                    stopAllSounds();
                    return;
                }
                if ((keyState & 0x2404) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                    dirtyFlags |= 0xc;
                    return;
                }
                if ((keyState & 0x1900) != 0) {
                    bodyFont.spacing = 1;
                    String text;
                    if (GameData.level >= levelCount - 1 && !continueDisabled) {
                        text = getText(304 + GameData.level);
                    } else {
                        text = getText(312 + GameData.level);
                    }
                    int lineHeight = bodyFont.lineHeight(text);
                    bodyFont.wrap(text, 20, 10, 205, 260, lineHeight, 1);
                    int lines = extraLines + 1;
                    menuIndex++;
                    // Keeps three lines in view. With 5 lines, menuIndex tops out at 2. With 3 or
                    // fewer, the clamp below holds it at 0.
                    if (menuIndex + 3 > lines) {
                        menuIndex = lines - 3;
                    }
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                    dirtyFlags |= 0xc;
                    return;
                }
                break;
            case 2:
                {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawResults(screenGraphics);
                    int h = titleFont.lineHeight(listItems[0]) + 2;
                    // Leaves room for cursorWidth rows plus one row above them. For example, h 20
                    // and cursorWidth 4 put menuTop at 160.
                    int menuTop = 260 - h * cursorWidth - h;
                    screenGraphics.setClip(0, menuTop, 240, 260 - menuTop);
                    drawSprites(screenGraphics, false);
                    drawMenuList(menuTop, 1 + lastFps);
                    drawSoftKeys(16, -1);
                    if (hoverPending) {
                        // Row j shows option j - 1, and row 0 is never hit-tested. Rows at or past
                        // optionCount cannot take focus.
                        for (int j = 1; j < itemCount; j++) {
                            if (isPressInside(itemLeft[j], itemTop[j], itemTextWidth[j], fontLineHeight)) {
                                // Trường hợp khác: di chuyển con trỏ đến hàng được hover nếu nó hợp lệ
                                if (lastFps != j - 1 && j - 1 < GameData.optionCount) {
                                    lastFps = j - 1;
                                }
                                break;
                            }
                        }
                    }
                    if (consumePointerDragged()) {
                        for (int j = 1; j < itemCount; j++) {
                            if (isDragInside(itemLeft[j], itemTop[j], itemTextWidth[j], fontLineHeight)) {
                                if (lastFps != j - 1 && j - 1 < GameData.optionCount) {
                                    lastFps = j - 1;
                                }
                                break;
                            }
                        }
                        hoverPending = false;
                    } else if (consumePointerReleased()) {
                        for (int j = 1; j < itemCount; j++) {
                            if (isReleaseInside(itemLeft[j], itemTop[j], itemTextWidth[j], fontLineHeight)) {
                                if (lastFps != j - 1) {
                                    if (j - 1 < GameData.optionCount) {
                                        lastFps = j - 1;
                                    }
                                    break;
                                }
                                // Tap vào hàng đã được focus: kích hoạt như ấn FIRE
                                queueKeyEvent(32);
                                break;
                            }
                        }
                    }
                    if ((keyState & 0x4020) != 0) {
                        // The choice is committed five frames later, once animTimer counts down to
                        // 0.
                        animTimer = 5;
                    } else if ((keyState & 0x8000) != 0) {
                        stopAllSounds();
                        loadStep = 0;
                        gameState = 10;
                        state = 0;
                        dirtyFlags |= 0xc;
                        running = false;
                    } else if ((keyState & 0x404) != 0) {
                        // Adding optionCount keeps the value non-negative before the modulo, so 0
                        // wraps to optionCount - 1. Both wrap lines need optionCount above zero.
                        lastFps = (lastFps + GameData.optionCount - 1) % GameData.optionCount;
                    } else if ((keyState & 0x900) != 0) {
                        lastFps = (lastFps + 1) % GameData.optionCount;
                    }
                    if (animTimer > 0) {
                        animTimer--;
                        return;
                    }
                    if (animTimer == 0) {
                        // Setting -1 stops the commit from running again on the next frame.
                        animTimer = -1;
                        difficulty = (byte) (lastFps & 0xff);
                        GameData.setDifficulty(difficulty);
                        gameState = 3;
                        state = 0;
                        dirtyFlags = 127;
                        running = false;
                        return;
                    }
                    break;
                }
            case 3:
                openMenu(120, 121, 118, true, 0);
                state = 4;
                dirtyFlags = 127;
                return;
            case 4:
                if ((dirtyFlags & 8) != 0) {
                    drawSprites(screenGraphics, true);
                }
                paintOptionList(true, false);
                drawSoftKeys(-1, 17);
                if (updateMenu(false)) {
                    switch (selectedIndex) {
                        case 0:
                            // Replay goes back to the difficulty list in state 2.
                            GameData.replaying = true;
                            clearMenuState();
                            menuIndex = 0;
                            gameState = 3;
                            state = 2;
                            lastMenuKey = 0;
                            return;
                        case 1:
                            {
                                clearMenuState();
                                GameData.replaying = false;
                                int levelIndex = GameData.level;
                                if (autoFire) {
                                    if (allowSkip) {
                                        gameState = 10;
                                        state = 0;
                                        GameData.level++;
                                    } else {
                                        gameState = 2;
                                        state = 0;
                                    }
                                } else if (GameData.level + 1 == 4 && allowSkip && bonusAvailable) {
                                    gameState = 6;
                                    state = 2;
                                    bonusAvailable = false;
                                    GameData.replaying = false;
                                    debugMode = false;
                                    saveProgress(false);
                                    bonusShown = true;
                                } else {
                                    gameState = 10;
                                    state = 0;
                                }
                                // The best-score lookup uses levelIndex, taken before any
                                // GameData.level++ above, so it always reads the level just
                                // finished. Scores are kept as three per level, one per
                                // difficulty: level 2 on difficulty 1 is index 7.
                                if (GameData.score >= bestScores[levelIndex * 3 + difficulty]) {
                                    // On a new best, the next gameState and state are kept in
                                    // followState and cameraMode, and the flow goes to state 9
                                    // first.
                                    followState = gameState;
                                    cameraMode = state;
                                    gameState = 3;
                                    state = 9;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 5:
                // Unlocks the next level only when the level just finished is the last unlocked
                // one, up to four levels. cursorPad grows with it, up to 3.
                if (GameData.level == levelCount - 1 && levelCount < 4) {
                    levelCount++;
                    autoFire = true;
                    if (cursorPad < 3) {
                        cursorPad++;
                        bonusUnlocked = true;
                    } else {
                        bonusUnlocked = false;
                    }
                } else {
                    autoFire = false;
                    bonusUnlocked = false;
                }
                // Finishing the fourth and final level sets continueDisabled, which switches the
                // text chosen in state 1.
                if (GameData.level == levelCount - 1 && levelCount == 4) {
                    continueDisabled = true;
                }
                cameraZ = 0;
                levelScores[GameData.level] = (byte) GameData.rating;
                if (!bonusUnlocked && !autoFire) {
                    loadStep = 0;
                    state = 3;
                } else {
                    state = 6;
                    if (autoFire) {
                        // Moves to the newly unlocked level so the notice can show its screen.
                        // State 6 steps level back one.
                        GameData.level++;
                        loadLevelScreen(GameData.levelRatings[GameData.level]);
                    }
                }
                saveProgress(false);
                return;
            case 6:
                {
                    drawSprites(screenGraphics, true);
                    String message_bonus = "";
                    if (autoFire) {
                        // Level names sit four texts apart from 69, the same layout as at line
                        // 415.
                        message_bonus = message_bonus + getText(128) + getText(177) + "\n" + getText(178)
                                + getText(129) + "\n" + getText(69 + 4 * (levelCount - 1)) + "\n\n";
                    }
                    if (bonusUnlocked) {
                        message_bonus = message_bonus + getText(128) + getText(177) + "\n" + getText(179)
                                + getText(129) + "\n" + getText(91 + cursorPad - 1);
                    }
                    int numLines2 = 0;
                    screenGraphics.setClip(0, 0, 240, 260);
                    int lineWidth2 = bodyFont.lineHeight(message_bonus);
                    bodyFont.drawText(screenGraphics, message_bonus, 120, 130, 0, 10, lineWidth2, 3);
                    drawSoftKeys(-1, 18);
                    if ((keyState & 0x14020) == 0 && !consumePointerReleased()) {
                        break;
                    }
                    cameraZ = 0;
                    dirtyFlags = 127;
                    menuIndex = 0;
                    state = 3;
                    // Steps level back one, never below 0.
                    if (GameData.level > 0) {
                        GameData.level--;
                    }
                    dirtyFlags = 127;
                    loadLevelScreen(0);
                    GameData.levelName = getText(69 + GameData.level * 4);
                    dirty = true;
                    return;
                }
            default:
                break;
        }
    }

    public static void animateObject(int typeObject) {
        if (difficulty != 0) {
            drawSprites(screenGraphics, true);
        }
        if (animStarted == 0) {
            GameData.busy = false;
            if (3 != typeObject) {
                if (languageIndex2 == 0) {
                    // The sound index is typeObject minus three times languageIndex2. For example,
                    // languageIndex2 1 with typeObject 9 gives 6. Type 3 plays no sound.
                    fontSize = 4 + typeObject - 4;
                } else if (languageIndex2 == 1) {
                    fontSize = 4 + typeObject - 7;
                } else if (languageIndex2 == 2) {
                    fontSize = 4 + typeObject - 10;
                } else if (languageIndex2 == 3) {
                    fontSize = 4 + typeObject - 13;
                } else if (languageIndex2 == 4) {
                    fontSize = 4 + typeObject - 16;
                } else {
                    fontSize = 4 + typeObject - 19;
                }
            } else {
                fontSize = -1;
            }
            if (effects[typeObject] == null) {
                System.out.println("object anim null");
            }
            try {
                // restart animation
                effects[typeObject].start(0, 0, true);
            } catch (NullPointerException e) {
                System.out.println("game objects crach");
            }
            System.out.println(difficulty);
            System.out.println(0);
            if (difficulty == 0) {
                String text;
                if (actionType == 1) {
                    if (GameData.special) {
                        text = getText(181);
                    } else {
                        // Score outcomes draw from texts 183 up, and money outcomes from 236 up.
                        // The two pools start 53 apart.
                        text = getText(183 + GameData.random(53));
                    }
                } else if (GameData.special) {
                    text = getText(182);
                } else {
                    text = getText(236 + GameData.random(53));
                }
                listItems[0] = text;
                delayTimer = 0L;
                effects[typeObject].setPosition(120, 86);
                System.out.println("_gameObjects[anim] " + effects[typeObject]);
            } else {
                effects[typeObject].setPosition(120, 130);
                System.out.println("_gameObjects[anim] " + effects[typeObject]);
            }
        }
        if (effects[typeObject].isReady()) {
            if (fontSize > 0) {
                requestSound(fontSize);
                // Setting -1 right after the request plays the sound only once per animation.
                fontSize = -1;
            }
            effects[typeObject].paint(screenGraphics);
            // The prompt shows for 6 of every 12 ticks, so it blinks.
            if (animTick2 % 12 < 6) {
                titleFont.drawString(screenGraphics, getText(5), 120, 212 + lineSpacing + (lineSpacing >> 1) + 20, 1);
            }
            if (difficulty == 0) {
                if (keyState == 0 && !consumePointerReleased()
                        && (GameData.remaining > 15 || delayTimer < 3000L || GameData.timestamp != Long.MIN_VALUE)) {
                    screenGraphics.setClip(0, 130, 240, 130);
                    screenGraphics.drawRect(0, 86, 240, 130);
                    drawSprites(screenGraphics, false);
                    if (animTick2 % 12 < 6) {
                        titleFont.drawString(screenGraphics, getText(5), 120, 212 + lineSpacing + (lineSpacing >> 1) + 20, 1);
                    }
                    // count the remaining amount over in steps of at most 15
                    int step = Math.min(15, GameData.remaining);
                    GameData.remaining -= step;
                    if (actionType == 1) {
                        GameData.score += step;
                    } else {
                        GameData.money += step;
                    }
                    dirtyFlags |= 0x20;
                    titleFont.spacing = 2;
                    int lineHeight = titleFont.lineHeight(listItems[0]);
                    int line = buttonSprites[2].frameWidth(18) - 20;
                    String message = titleFont.wrap(listItems[0], 0, 0, line, 260, lineHeight, 0);
                    int lines = extraLines + 1;
                    int fontHeight = titleFont.height;
                    // The box frame index grows with the line count. Text and box are centred near
                    // y 147. For example, height 10, spacing 2 and 3 lines give 147 - 18 + 5 =
                    // 134.
                    buttonSprites[2].drawFrame(screenGraphics, 18 + lines, 120, 147 - (fontHeight + titleFont.spacing) * lines / 2 + 5, 0, 0, 0);
                    titleFont.drawText(screenGraphics, message, 120, 147 - (fontHeight + titleFont.spacing) * lines / 2 + 5, 0, 10, lineHeight, 17);
                    titleFont.reset();
                } else {
                    stopAllSounds();
                    drawSprites(screenGraphics, true);
                    // Long.MIN_VALUE marks the tally as settled for the count-up condition above.
                    GameData.timestamp = Long.MIN_VALUE;
                    if (actionType == 1) {
                        GameData.score += GameData.remaining;
                        while (GameData.overtime > 0) {
                            int bonusTime = 0;
                            // Each unit of overtime costs 300 points of score, and this runs until
                            // overtime reaches 0.
                            GameData.score -= 300;
                            GameData.overtime--;
                        }
                    } else {
                        GameData.money += GameData.remaining;
                        while (GameData.shortfall > 0) {
                            // Each missing rating point costs one fee, with the highest fee first.
                            // For example, with levelRatings[level] 5, rating 3, shortfall 2 and
                            // baseCost 100, it takes 250 and then 200.
                            int bonusTime = GameData.baseCost + (GameData.levelRatings[GameData.level] - GameData.rating + GameData.shortfall - 1) * 50;
                            GameData.money -= bonusTime;
                            GameData.shortfall--;
                        }
                    }
                    GameData.remaining = 0;
                    dirtyFlags |= 0x20;
                    GameData.alternate = !GameData.alternate;
                    // A score result with rating still owed reports the lowered rating, which
                    // never goes below 0.
                    if (actionType == 1 && GameData.shortfall > 0 && !GameData.replaying) {
                        GameData.showMessage(getText(157));
                        GameData.newRating = GameData.rating - GameData.shortfall;
                        if (GameData.newRating < 0) {
                            GameData.newRating = 0;
                        }
                        delayTimer = 0L;
                        lastMenuKey = 12;
                    } else {
                        lastMenuKey = 0;
                        if (actionType == 2) {
                            if (GameData.overtime > 0) {
                                state = 13;
                                requestSound(5);
                            } else {
                                if (!GameData.replaying) {
                                    GameData.newRating = GameData.rating;
                                    // Buys rating points with leftover money, starting with the
                                    // nearest one. For example, with target 5, newRating 3 and
                                    // baseCost 100, the fees are 150 and then 100. A point is
                                    // bought only while money is strictly above its fee.
                                    while (GameData.newRating < GameData.levelRatings[GameData.level]) {
                                        int nextFee = GameData.baseCost + (GameData.levelRatings[GameData.level] - GameData.newRating - 1) * 50;
                                        if (GameData.money <= nextFee) {
                                            break;
                                        }
                                        GameData.money -= nextFee;
                                        dirtyFlags |= 0x20;
                                        GameData.newRating++;
                                    }
                                }
                                if (GameData.newRating > GameData.rating && !GameData.replaying) {
                                    GameData.showMessage(getText(158));
                                    delayTimer = 0L;
                                    lastMenuKey = 12;
                                }
                            }
                        }
                    }
                }
            }
            if (keyState != 0 || consumePointerReleased()) {
                // For difficulty 0, lastMenuKey was already set in the tally branch above.
                switch (difficulty) {
                    case 1:
                        GameData.popupShown = false;
                        GameData.popupQueued = false;
                        drawSprites(screenGraphics, true);
                        lastMenuKey = 9;
                        break;
                    case 2:
                        drawSprites(screenGraphics, true);
                        lastMenuKey = 3;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            drawSprites(screenGraphics, true);
            animStarted = 1;
            effects[typeObject].load();
            effects[typeObject].paint(screenGraphics);
        }
    }

    /**
     * Only slots 2, 4 and 5 get labels, and any other index leaves the arrays unchanged. After
     * wrapping, buttonY holds the line height and buttonX holds the line count.
     */
    private void loadLabel(int i) {
        switch (i) {
            case 2:
                buttonLabels[i] = getText(473);
                break;
            case 4:
                buttonLabels[i] = getText(485);
                break;
            case 5:
                buttonLabels[i] = getText(487);
                break;
            default:
                return;
        }
        buttonY[i] = bodyFont.fontHeight(1);
        screenGraphics.setClip(0, 0, 240, 260);
        buttonY[i] = bodyFont.lineHeight(buttonLabels[i]);
        // The wrap width leaves a margin of one title-font height on each side.
        buttonLabels[i] = bodyFont.wrap(buttonLabels[i], 0, 0, 240 - (titleFont.height << 1), 1000, buttonY[i], 1);
        buttonX[i] = SpriteFont.countLines(buttonLabels[i]);
    }

    private void drawScrollList(int flag, int y) {
        // This is the space between y and the bottom, minus both arrow heights and 16 px of
        // margins. For example, y 40 with 12 px arrows leaves 180, which is 9 rows of 20 px.
        int remaining = 260 - y - spriteSheet.frameHeight(14) - spriteSheet.frameHeight(13) - 10 - 6;
        int rows = remaining / (buttonY[activeSlot] + bodyFont.spacing);
        int mainHeight = (buttonY[activeSlot] + bodyFont.spacing) * rows;
        int spare = remaining - mainHeight;
        if ((dirtyFlags & 0x7f) != 0) {
            itemsDrawn = true;
            screenGraphics.setClip(0, 0, 240, 260);
            titleFont.drawString(screenGraphics, getText(flag), 120, 6, 1);
            // A label longer than one page is drawn a page at a time from cameraZ. A shorter label
            // is drawn whole, centred at y 130.
            if (buttonX[activeSlot] > rows) {
                drawMenuItem(buttonLabels[activeSlot], cameraZ, rows, y + 5 + 3 + spriteSheet.frameHeight(14) + spare / 2, mainHeight, buttonX[activeSlot]);
            } else {
                bodyFont.drawText(screenGraphics, buttonLabels[activeSlot], 120, 130, 0, rows + 1, buttonY[activeSlot], 3);
            }
            // Only the low seven bits are cleared, and setting dirtyFlags to 127 forces a full
            // redraw next frame.
            dirtyFlags &= ~0x7f;
        }
        if (consumePointerReleased()) {
            if (isReleaseInside(bulletX, bulletY, bossX, bossY)) {
                System.out.println("Dano day dowm");
                // Key 4 is handled by the 0x404 branch below and key 256 by the 0x900 branch.
                queueKeyEvent(4);
            } else if (isReleaseInside(itemX, itemY, doorX, doorY)) {
                System.out.println("Dano day up");
                queueKeyEvent(256);
            }
        }
        if ((keyState & 0x404) != 0) {
            // Paging up moves a full page and stops at 0. Paging down is allowed while a page
            // still starts within the line count.
            if (cameraZ - rows > 0) {
                cameraZ -= rows;
                dirtyFlags = 127;
                return;
            }
            if (cameraZ > 0) {
                cameraZ = 0;
                dirtyFlags = 127;
                return;
            }
        } else if ((keyState & 0x900) != 0 && cameraZ + rows <= buttonX[activeSlot]) {
            cameraZ += rows;
            dirtyFlags = 127;
        }
    }
}
