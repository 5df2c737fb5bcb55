import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared between passes. Drawing assumes a play area 240 pixels wide and
 * 260 tall, with backgroundImage2 filling the strip from y 260 down.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public static SpriteFont titleFont;
    public static SpriteFont bodyFont;
    public static SpriteFont hudFont;
    public static boolean running = true;
    public static RecordStore recordStore = null;
    public static int boxX2;
    public static int frameCount;
    public static int tickCount;
    public static int cursorIndex;
    public static boolean debugMode = false;
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    public static boolean continueDisabled = false;
    public static boolean isLoaded;
    public static int[] resourceOffsets;
    public static byte[][] pageData;
    public static InputStream resourceStream;
    public static int frameRate;
    public static int tickCount2;
    public static int keyState;
    public static int animFrame;
    public static int heldKeys;
    public static int animTick3;
    public static int menuTimer;
    public static int animPhase;
    public static int pointerUpY;
    public static int contentHeight;
    public static int activeItem;
    public static boolean fireHeld;
    public static boolean loaded;
    public static int leftButtonX;
    public static int leftButtonY;
    public static int buttonGap;
    public static int frameDelay;
    public static int clipW;
    public static int gamePhase;
    public static int savedStateY;
    public static int combo;
    public static int scrollOffset;
    public static int animTick;
    public static String[] labels;
    public static int leftHitX;
    public static int leftHitY;
    public static int hoverCol;
    public static int hoverRow;
    public static int dragX;
    public static int dragY;
    public static int anchorX;
    public static int anchorY;
    public static int levelHitX;
    public static int levelHitY;
    public static int levelHitW;
    public static int levelHitH;
    public static int carouselHitX;
    public static int carouselHitY;
    public static int carouselHitW;
    public static int carouselHitH;
    public static int nextHitX;
    public static int endScore;
    public static int nextHitW;
    public static int nextHitH;
    public static int prevHitX;
    public static int prevHitY;
    public static int cellX;
    public static int cellY;
    public static boolean cheatsEnabled;
    public static int[] carouselOrder;
    public static int bgX;
    public static int bgY;
    public static int[] carouselX;
    public static int[] carouselScale;
    public static int dirtyFlags;
    public static boolean redrawPending;
    public static boolean firstFrame;
    /**
     * Lowest value the down keys may reach on the level screen. When it equals the level goal, up
     * and down are ignored.
     */
    public static int flashColor;
    public static int flashTime;
    public static int flashAlpha;
    public static boolean fadeIn;
    public static boolean entering;
    public static int bannerHeight;
    public static byte gameState;
    public static byte state;
    public static byte loadStep;
    private static int savedState;
    public static long delayTimer;
    public static Graphics screenGraphics;
    public static int bgTileX;
    public static int bgTileY;
    public static SpriteFont arrowSprite;
    public static SpriteFont spriteSheet;
    public static Image backgroundImage2;
    public static SpriteFont[] buttonSprites;
    public static SpriteFont carouselSprite;
    public static SpriteFont cursorSprite;
    public static int bannerEndY;
    public static String[] buttonLabels2;
    public static int levelCount;
    public static int[] bestScores;
    public static byte difficulty;
    public static boolean allowSkip;
    public static int handOffsetX;
    public static int despawnTimer;

    /**
     * Bottom-left anchor (36) at y 260, or 290 outside gameState 2. A second copy fills the right
     * side when the image is narrower than 240.
     */
    private static void drawBackdrop() {
        int n2;
        if (gameState == 2) {
            n2 = 0;
        } else {
            n2 = 20;
        }
        if (gameState != 2) {
            n2 += 10;
        }
        screenGraphics.drawImage(backgroundImage2, 0, 260 + n2, 36);
        if (backgroundImage2.getWidth() < 240) {
            screenGraphics.drawImage(backgroundImage2, backgroundImage2.getWidth(), 260 + n2, 36);
        }
    }

    /**
     * Wrap width is (n2 + 3) * 2 because + binds before <<: text width 50 gives 106.
     */
    private static String formatLabel(String string, int n) {
        if (GameCanvas.getText(126) != null) {
            string = new StringBuffer().append(GameCanvas.getText(126)).append(string).toString();
        }
        if (GameCanvas.getText(127) != null) {
            string = new StringBuffer().append(string).append(GameCanvas.getText(127)).toString();
        }
        SpriteFont b2 = GameCanvas.fontFor(n);
        int n2 = b2.measure(string);
        return b2.drawWrapped(string, 0, 0, 240, (n2 + 3 << 1) + 0, n2, n);
    }

    /**
     * Any n other than 0, 1 or 2 gives null, which formatLabel would then dereference.
     */
    private static SpriteFont fontFor(int n) {
        switch (n) {
            case 0: {
                return titleFont;
            }
            case 1: {
                return bodyFont;
            }
            case 2: {
                return hudFont;
            }
        }
        return null;
    }

    private static void saveStateY() {
        savedStateY = savedState;
    }

    private static void restoreStateY() {
        savedState = savedStateY;
    }

    private static void saveStateZ() {
        combo = savedState;
    }

    /**
     * Also clears the hover mark of the third button sprite when it exists.
     */
    private static void restoreStateZ() {
        savedState = combo;
        if (buttonSprites != null && buttonSprites[2] != null) {
            GameCanvas.buttonSprites[2].hoverIndex = -1;
        }
    }

    /**
     * Labels 0 to 2 are constant texts; 3 to 5 are names from three bestScores entries per item,
     * so item n reads bestScores[3n] to [3n+2]. Resetting animTick makes the ticker redraw pair 0
     * on the next pass.
     */
    private static void loadLabels(int n) {
        GameCanvas.labels[0] = GameCanvas.getText(96);
        GameCanvas.labels[3] = GameData.levelName(bestScores[3 * n]);
        GameCanvas.labels[1] = GameCanvas.getText(98);
        GameCanvas.labels[4] = GameData.levelName(bestScores[3 * n + 1]);
        GameCanvas.labels[2] = GameCanvas.getText(100);
        GameCanvas.labels[5] = GameData.levelName(bestScores[3 * n + 2]);
        animTick = 0;
    }

    private static void drawFooter() {
        int n = GameCanvas.cursorSprite.layoutY(0, 0);
        n += 260;
        screenGraphics.drawImage(GameCanvas.backgroundImage2, 0, n, 20);
    }

    private static void initButtons() {
        GameCanvas.buttonLabels2 = new String[2];
        GameCanvas.buttonLabels2[0] = GameCanvas.getText(113);
        GameCanvas.buttonLabels2[1] = GameCanvas.getText(114);
        for (int i = 0; i < 2; ++i) {
            GameCanvas.drawButton(0, i, GameCanvas.buttonLabels2[i], false);
        }
    }

    private static void drawButton(int n, int n2, String string, boolean bl) {
        // Rows are 20 pixels apart from y 5, matching the tap areas in updateState case 4.
        int n3 = 5 + n2 * 20;
        screenGraphics.setClip(175, n3, arrowSprite.width(n), arrowSprite.height(n));
        arrowSprite.drawIndexed(screenGraphics, n, 175, n3, 0, 0, 0);
        titleFont.drawString(screenGraphics, string, 205, n3 + (arrowSprite.height(n) >> 2) - 1, 1);
        if (bl) {
            bgTileX = 175 + (handOffsetX >> 3);
            bgTileY = n3 + (despawnTimer >> 2);
            System.out.println(new StringBuffer().append("_handX - ").append(bgTileX).toString());
            System.out.println(new StringBuffer().append("_handY - ").append(bgTileY).toString());
        }
    }

    private static void updateMenu() {
        GameData.levelTitle = GameCanvas.getText(69 + GameData.currentLevel * 4);
        // A full redraw happens while the carousel is still moving or when dirty bit 8 is set.
        // Setting bgY to 2 lets the single advanceState below land on the settled step 3.
        if (!GameCanvas.isSettled() || (dirtyFlags & 8) != 0) {
            if ((dirtyFlags & 8) != 0) {
                bgY = 2;
            }
            // Clears only bit 8, since -9 is ~8.
            dirtyFlags &= -9;
            screenGraphics.setClip(0, 0, 240, 260);
            GameCanvas.drawFooter();
            GameCanvas.advanceState();
            GameCanvas.drawCarousel();
        } else if (GameData.currentLevel >= 0) {
            if (tickCount2 > 0) {
                bgY = 2;
                GameCanvas.drawFooter();
                GameCanvas.advanceState();
                GameCanvas.drawCarousel();
            }
            int n = cursorSprite.layoutY(0, 1);
            n += 260;
            screenGraphics.setClip(0, n + 2, 240, spriteSheet.heightAt(25) + 2);
            GameCanvas.drawFooter();
            String string = GameCanvas.getText(69 + GameData.currentLevel * 4);
            titleFont.drawString(screenGraphics, string, 120, n + 2 + 4, 17);
            GameCanvas.stepScroll();
            // Arrows sit 1.5 arrow widths out from the centred title and move outward by
            // scrollOffset.
            spriteSheet.drawIndexed(screenGraphics, 25, 120 - titleFont.textWidth(string) / 2 - spriteSheet.width(25) * 3 / 2 - scrollOffset, n + 3, 0, 0, 0);
            spriteSheet.drawIndexed(screenGraphics, 26, 120 + titleFont.textWidth(string) / 2 + spriteSheet.width(26) - 2 + scrollOffset, n + 3, 0, 0, 0);
            screenGraphics.setClip(0, 0, 240, 260);
            if (cheatsEnabled) {
                // Touch areas of the arrows and the title, widened for easier tapping.
                leftHitX = 120 - titleFont.textWidth(string) / 2 - spriteSheet.width(25) * 3 / 2 - 5;
                leftHitY = n - 1;
                GameCanvas.hoverCol = spriteSheet.width(25) + 5;
                GameCanvas.hoverRow = spriteSheet.heightAt(25);
                GameCanvas.dragX = 120 + titleFont.textWidth(string) / 2 + spriteSheet.width(26) - 2;
                GameCanvas.dragY = n - 1;
                anchorX = spriteSheet.width(26) + 5;
                anchorY = spriteSheet.heightAt(26);
                levelHitX = (240 - titleFont.textWidth(string)) / 2;
                levelHitY = n + 2;
                levelHitW = titleFont.textWidth(string);
                levelHitH = titleFont.height(0);
                // Growing the width by 30 while moving x left by 30 widens the left area outward
                // only. Heights grow downward only.
                leftHitX -= 30;
                GameCanvas.hoverCol += 30;
                GameCanvas.hoverRow += 20;
                anchorX += 30;
                anchorY += 20;
                levelHitH += 20;
                cheatsEnabled = false;
            }
            bodyFont.shadowOn = 1;
            n = cursorSprite.layoutY(0, 2);
            n += 260;
            String string2 = GameCanvas.getText(72 + GameData.currentLevel * 4);
            // A subtitle text of "0" means no subtitle is drawn.
            if (!string2.trim().equals("0")) {
                string2 = new StringBuffer().append(string2).append(GameCanvas.getText(85)).toString();
                bodyFont.drawString(screenGraphics, string2, 120, n, 17);
            }
            int n2 = GameData.currentLevel + 1;
            int n3 = spriteSheet.width(12);
            // Icon spacing is 1.25 times the icon width, e.g. width 8 gives 10.
            n3 += n3 >> 2;
            int n4 = bodyFont.textWidth(GameCanvas.getText(86));
            // Centres the label plus one icon per level number. Label 60, spacing 10 and level 1
            // (two icons) give (240 - 60 - 20 - 2) / 2 = 79.
            int n5 = (240 - n4 - n3 * n2 - 2) / 2;
            n = cursorSprite.layoutY(0, 3);
            n += 260;
            String string3 = GameCanvas.getText(86);
            bodyFont.drawString(screenGraphics, string3, n5, n, 20);
            bodyFont.shadowOn = 0;
            int n6 = n5 += bodyFont.textWidth(GameCanvas.getText(86)) + 1;
            for (int i = 0; i < n2; ++i) {
                spriteSheet.drawIndexed(screenGraphics, 12, n6 + i * n3, n - 3, 0, 0, 0);
            }
            // Every 32 frames the ticker switches to the next of the three label pairs.
            if ((animTick++ & 0x1F) == 0) {
                SpriteFont font = titleFont;
                int n7 = font.ascent;
                int n8 = font.lineHeight >> 1;
                n = cursorSprite.layoutY(0, 4) + 260 + 10;
                screenGraphics.setClip(0, n - n7, 240, n7 + n8);
                GameCanvas.drawFooter();
                // The index is taken after the increment. The first call after loadLabels leaves
                // animTick at 1, giving pair 0; the call that sees 32 leaves 33, giving pair 1.
                String string4 = labels[(animTick >> 5) % 3];
                string4 = new StringBuffer().append(string4).append(" ").append(labels[(animTick >> 5) % 3 + 3]).toString();
                font.drawString(screenGraphics, string4, 120, n, 33);
                screenGraphics.setClip(spriteSheet.width(16) << 1, n + n8, 240 - (spriteSheet.width(17) << 1) - (spriteSheet.width(16) << 1), n7 + n8 << 1);
                GameCanvas.drawFooter();
                screenGraphics.setClip(0, 0, 240, 260);
            }
            if (GameData.currentLevel >= levelCount && allowSkip) {
                n = cursorSprite.layoutY(0, 5);
                n += 260;
                titleFont.drawString(screenGraphics, GameCanvas.getText(68), 120, n, 17);
            }
        }
        if (GameData.currentLevel >= levelCount && allowSkip) {
            GameCanvas.drawSoftKeys(16, -1);
        } else {
            GameCanvas.drawSoftKeys(16, -1);
        }
    }

    private static void computeLayout() {
        int n;
        if ((n = (cursorSprite.layoutX(0, 9) - cursorSprite.layoutX(0, 7)) / 2) < 0) {
            n *= -1;
        }
        // n is half the absolute distance between layout columns 7 and 9. Each slot is 120 minus
        // (left two) or plus (right two) n scaled by a carouselScale ratio. Multiplying before
        // dividing keeps precision: n 40 with 3/4 gives 30, so the slot x is 90. carouselScale
        // needs eight entries with nonzero odd ones.
        carouselX[0] = 120 + n * carouselScale[0] / carouselScale[1] * -1;
        carouselX[1] = 120 + n * carouselScale[2] / carouselScale[3] * -1;
        carouselX[2] = 120 + n * carouselScale[4] / carouselScale[5] * 1;
        carouselX[3] = 120 + n * carouselScale[6] / carouselScale[7] * 1;
    }

    private static void selectItem(int n, int n2) {
        GameCanvas.setCarousel(n, n2, 0);
    }

    /**
     * Neighbours wrap over exactly four items: n 0 gives order 3,0,1 and n 3 gives 2,3,0.
     */
    private static void setCarousel(int n, int n2, int n3) {
        GameCanvas.carouselOrder[0] = n - 1 < 0 ? 3 : n - 1;
        GameCanvas.carouselOrder[1] = n;
        GameCanvas.carouselOrder[2] = n + 1 == 4 ? 0 : n + 1;
        GameCanvas.bgX = n2;
        GameCanvas.bgY = n3;
    }

    private static boolean isSettled() {
        if (GameCanvas.bgY == 3) {
            return true;
        }
        return false;
    }

    /**
     * Stops at 4, so repeated calls cannot run further; drawCarousel draws nothing at 0 or 4.
     */
    private static void advanceState() {
        if (GameCanvas.bgY < 4) {
            ++GameCanvas.bgY;
        }
    }

    /**
     * bgY is the animation step. Steps 1 and 2 draw two resized slices between carouselX slots.
     * Step 3 draws the three items at rest and records their hit boxes. bgX 1 slides toward the
     * next item, 2 toward the previous, and 0 draws no slide.
     */
    private static void drawCarousel() {
        if (GameCanvas.bgY == 3) {
            // frameData holds a width byte then a height byte per frame, read unsigned with &
            // 0xFF. Side items use odd frames (order*2+1) and the centre item the even frame. Each
            // item is centred midway between two layout columns, shifted by 120, and
            // bottom-aligned on layout row 6.
            int n6 = (cursorSprite.layoutX(0, 7) + cursorSprite.layoutX(0, 8)) / 2 + 120 - (carouselSprite.frameData[(carouselOrder[0] * 2 + 1 << 1) + 0] & 0xFF) / 2;
            int n5 = cursorSprite.layoutY(0, 6) + 260 - (carouselSprite.frameData[(carouselOrder[0] * 2 + 1 << 1) + 1] & 0xFF);
            carouselSprite.drawFrame(screenGraphics, carouselOrder[0] * 2 + 1, n6, n5, 0);
            carouselHitX = n6;
            carouselHitY = n5;
            carouselHitW = carouselSprite.frameWidth(carouselOrder[0] * 2 + 1);
            carouselHitH = carouselSprite.height(carouselOrder[0] * 2 + 1);
            int n4 = (cursorSprite.layoutX(0, 8) + cursorSprite.layoutX(0, 9)) / 2 + 120 - (carouselSprite.frameData[(carouselOrder[1] * 2 << 1) + 0] & 0xFF) / 2;
            int n3 = cursorSprite.layoutY(0, 6) + 260 - (carouselSprite.frameData[(carouselOrder[1] * 2 << 1) + 1] & 0xFF);
            carouselSprite.drawFrame(screenGraphics, carouselOrder[1] * 2, n4, n3, 0);
            prevHitX = n4;
            prevHitY = n3;
            cellX = carouselSprite.frameWidth(carouselOrder[1] * 2);
            cellY = carouselSprite.height(carouselOrder[1] * 2);
            int n2 = (cursorSprite.layoutX(0, 9) + cursorSprite.layoutX(0, 10)) / 2 + 120 - (carouselSprite.frameData[(carouselOrder[2] * 2 + 1 << 1) + 0] & 0xFF) / 2;
            n5 = cursorSprite.layoutY(0, 6) + 260 - (carouselSprite.frameData[(carouselOrder[2] * 2 + 1 << 1) + 1] & 0xFF);
            carouselSprite.drawFrame(screenGraphics, carouselOrder[2] * 2 + 1, n2, n5, 0);
            nextHitX = n2;
            endScore = n5;
            nextHitW = carouselSprite.frameWidth(carouselOrder[2] * 2 + 1);
            nextHitH = carouselSprite.height(carouselOrder[2] * 2 + 1);
            // Makes updateMenu compute the arrow and title hit boxes once, on its next settled
            // pass.
            cheatsEnabled = true;
            return;
        }
        if (GameCanvas.bgY == 1) {
            if (GameCanvas.bgX == 1) {
                // Going forward, the old centre (order[0]) moves from slot 1 to slot 0 while the
                // new centre comes in from slot 3 to slot 2. Step 2 below finishes that move, and
                // going backward mirrors it.
                GameCanvas.drawSlice(carouselOrder[0] * 2, 1, 8, 10);
                GameCanvas.drawSlice(carouselOrder[1] * 2, 3, 7, 10);
            } else if (GameCanvas.bgX == 2) {
                GameCanvas.drawSlice(carouselOrder[1] * 2, 0, 7, 10);
                GameCanvas.drawSlice(carouselOrder[2] * 2, 2, 8, 10);
            }
        } else if (GameCanvas.bgY == 2) {
            if (GameCanvas.bgX == 1) {
                GameCanvas.drawSlice(carouselOrder[0] * 2, 0, 7, 10);
                GameCanvas.drawSlice(carouselOrder[1] * 2, 2, 8, 10);
            } else if (GameCanvas.bgX == 2) {
                GameCanvas.drawSlice(carouselOrder[1] * 2, 1, 8, 10);
                GameCanvas.drawSlice(carouselOrder[2] * 2, 3, 7, 10);
            }
        }
    }

    /**
     * Draws the resized frame bottom-centred on the slot's x, with its bottom on layout row 6.
     */
    private static void drawSlice(int n, int n2, int n3, int n4) {
        int n5 = carouselX[n2];
        int n6 = cursorSprite.layoutY(0, 6) + 260;
        byte[] pixels = carouselSprite.frameBytes(n, n3, n4);
        n6 -= SpriteFont.cellHeight;
        n5 -= SpriteFont.cellWidth / 2;
        carouselSprite.drawPixels(screenGraphics, pixels, n5, n6, SpriteFont.cellWidth, SpriteFont.cellHeight);
    }

    private static void updateState() {
        switch (state) {
            case 0: {
                if (fadeIn) {
                    GameCanvas.stopAllSounds();
                    fadeIn = false;
                }
                // flashAlpha keeps the saved level before currentLevel moves to levelCount - 1;
                // flashTime keeps the saved value.
                GameCanvas.loadProgress();
                flashAlpha = GameData.currentLevel;
                GameData.currentLevel = levelCount - 1;
                GameCanvas.computeLayout();
                GameCanvas.selectItem(GameData.currentLevel, 0);
                flashTime = GameData.currentValue;
                GameCanvas.loadMenuImage();
                delayTimer = -1L;
                state = 1;
                GameCanvas.loadLabels(GameData.currentLevel);
                return;
            }
            case 1: {
                GameCanvas.updateMenu();
                // Taps become key events, checked centre first, so overlapping areas count once.
                // The centre and title select (32), the left item and arrow step back (16), and
                // the right item and arrow step forward (64).
                if (GameCanvas.consumePointerReleased()) {
                    if (GameCanvas.isReleaseInside(prevHitX, prevHitY, cellX, cellY)) {
                        GameCanvas.queueKeyEvent(32);
                    } else if (GameCanvas.isReleaseInside(carouselHitX, carouselHitY, carouselHitW, carouselHitH)) {
                        GameCanvas.queueKeyEvent(16);
                    } else if (GameCanvas.isReleaseInside(nextHitX, endScore, nextHitW, nextHitH)) {
                        GameCanvas.queueKeyEvent(64);
                    } else if (GameCanvas.isReleaseInside(levelHitX, levelHitY, levelHitW, levelHitH)) {
                        GameCanvas.queueKeyEvent(32);
                    } else if (GameCanvas.isReleaseInside(leftHitX, leftHitY, GameCanvas.hoverCol, GameCanvas.hoverRow)) {
                        GameCanvas.queueKeyEvent(16);
                    } else if (GameCanvas.isReleaseInside(GameCanvas.dragX, GameCanvas.dragY, anchorX, anchorY)) {
                        GameCanvas.queueKeyEvent(64);
                    }
                }
                if ((keyState & 0x2040) != 0) {
                    // Four items: next wraps 3 to 0, previous wraps 0 to 3.
                    GameData.currentLevel = GameData.currentLevel < 3 ? ++GameData.currentLevel : 0;
                    GameCanvas.loadLabels(GameData.currentLevel);
                    GameCanvas.selectItem(GameData.currentLevel, 1);
                    return;
                }
                if ((keyState & 0x1010) != 0) {
                    GameData.currentLevel = GameData.currentLevel > 0 ? --GameData.currentLevel : 3;
                    GameCanvas.loadLabels(GameData.currentLevel);
                    GameCanvas.selectItem(GameData.currentLevel, 2);
                    return;
                }
                if ((keyState & 0x8000) != 0) {
                    gameState = 2;
                    state = 0;
                    GameCanvas.restoreStateY();
                    // 127 sets all seven low dirty bits so the next screen redraws fully.
                    dirtyFlags = 127;
                    return;
                }
                if ((keyState & 0x4020) == 0) return;
                gamePhase = 0;
                System.out.println(new StringBuffer().append("_splashplayed - ").append(gamePhase).toString());
                GameCanvas.stopAllSounds();
                // With allowSkip, only items below levelCount start. Picking the saved level again
                // in debugMode resumes it with the saved value.
                if (allowSkip) {
                    if (GameData.currentLevel < levelCount) {
                        gameState = 5;
                        state = 0;
                        GameCanvas.requestSound(3);
                        if (debugMode && flashAlpha == GameData.currentLevel) {
                            GameCanvas.loadProgress();
                            GameCanvas.loadLevelScreen(GameData.currentValue);
                            allowSkip = true;
                            gameState = 3;
                            state = 0;
                            GameData.startTrack(GameCanvas.difficulty);
                            dirtyFlags = 127;
                        } else {
                            debugMode = false;
                            GameData.resultShown = false;
                            GameCanvas.saveProgress(false);
                        }
                    }
                } else {
                    state = 3;
                    GameCanvas.requestSound(3);
                }
                return;
            }
            // Sets the floor flashColor. It is 0 for earlier levels, and for levelCount - 1 when
            // continueDisabled. It is the saved value when resuming that same level in debugMode.
            // In every other case it is the goal itself, which pins the value.
            case 3: {
                GameCanvas.loadLevelScreen(GameData.levelGoals[GameData.currentLevel]);
                GameData.pendingA = 0;
                GameData.pendingB = 0;
                if (GameData.currentLevel < levelCount - 1) {
                    GameData.showMessage(GameCanvas.getText(66));
                    flashColor = 0;
                } else if (GameData.currentLevel == levelCount - 1) {
                    if (continueDisabled) {
                        flashColor = 0;
                        GameData.showMessage(GameCanvas.getText(66));
                    } else if (debugMode && GameData.lastLevel == GameData.currentLevel) {
                        flashColor = flashTime;
                        GameData.currentValue = GameData.levelGoals[GameData.currentLevel];
                        if (flashColor == GameData.levelGoals[GameData.currentLevel]) {
                            GameData.showMessage(GameCanvas.getText(67));
                        } else {
                            GameData.showMessage(GameCanvas.getText(66));
                        }
                    } else {
                        flashColor = GameData.levelGoals[GameData.currentLevel];
                        GameData.showMessage(GameCanvas.getText(67));
                    }
                } else {
                    flashColor = GameData.levelGoals[GameData.currentLevel];
                    GameData.showMessage(GameCanvas.getText(67));
                }
                state = 4;
                GameCanvas.firstFrame = true;
                entering = true;
                return;
            }
            case 4: {
                // entering is true only on the first pass after case 3, so the level track starts
                // once. fadeIn lets case 0 stop it on return.
                if (entering) {
                    entering = false;
                    GameCanvas.stopAllSounds();
                    GameCanvas.requestSound(7 + GameData.currentLevel);
                    fadeIn = true;
                }
                GameCanvas.showTransition(16);
                // This is true exactly where case 3 set flashColor to the goal, so the value
                // cannot change. Then no buttons are drawn and a tap anywhere in the play area
                // becomes the back key 0x8000. Otherwise the two adjust buttons are drawn.
                if (GameData.currentLevel >= levelCount - 1
                        && (GameData.currentLevel != levelCount - 1 || continueDisabled || !debugMode
                            || GameData.lastLevel != GameData.currentLevel
                            || flashColor == GameData.levelGoals[GameData.currentLevel])
                        && (GameData.currentLevel != levelCount - 1 || !continueDisabled)) {
                    if (GameCanvas.consumePointerReleased() && GameCanvas.isReleaseInside(0, 0, 240, 260)) {
                        GameCanvas.queueKeyEvent(32768);
                    }
                } else {
                    GameCanvas.initButtons();
                }
                int n = 260;
                // The value text moves below the banner when the banner would reach past 260 and
                // the value is at the goal.
                if (260 < bannerEndY + bannerHeight + 5 && GameData.currentValue == GameData.levelGoals[GameData.currentLevel]) {
                    n = bannerEndY + bannerHeight + 5;
                }
                if (GameCanvas.firstFrame) {
                    GameCanvas.showPopup(GameData.introFrames[0]);
                }
                if (GameCanvas.consumePointerReleased()) {
                    // These rectangles match drawButton's rows at y 5 and 25. The pressed frame 2
                    // is drawn before the key is queued.
                    if (GameCanvas.isReleaseInside(175, 5, arrowSprite.width(0), arrowSprite.height(0))) {
                        System.out.println("BUTTON -1");
                        GameCanvas.drawButton(2, 0, GameCanvas.buttonLabels2[0], false);
                        GameCanvas.queueKeyEvent(1024);
                    } else if (GameCanvas.isReleaseInside(175, 25, arrowSprite.width(0), arrowSprite.height(0))) {
                        System.out.println("BUTTON -2");
                        GameCanvas.drawButton(2, 1, GameCanvas.buttonLabels2[1], false);
                        GameCanvas.queueKeyEvent(2048);
                    }
                }
                // After each change, the next pass only rebuilds the level screen with the new
                // value. So keys move it by at most one step every two passes, and it stays
                // between flashColor and the goal.
                if (redrawPending) {
                    redrawPending = false;
                    GameCanvas.loadLevelScreen(GameData.currentValue);
                } else if (flashColor < GameData.levelGoals[GameData.currentLevel]) {
                    if ((keyState & 0x1414) != 0) {
                        System.out.println("Pressed UP");
                        firstFrame = false;
                        if (GameData.currentValue < GameData.levelGoals[GameData.currentLevel]) {
                            ++GameData.currentValue;
                            GameCanvas.titleFont.shadowOn = 0;
                            GameCanvas.screenGraphics.setClip(0, 0, 240, 260);
                            GameCanvas.titleFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(33), 120, n, 17);
                            redrawPending = true;
                        }
                    }
                    if ((keyState & 0x2960) != 0) {
                        System.out.println("Pressed DOWN");
                        firstFrame = false;
                        if (GameData.currentValue > flashColor) {
                            --GameData.currentValue;
                            GameCanvas.titleFont.shadowOn = 0;
                            GameCanvas.screenGraphics.setClip(0, 0, 240, 260);
                            GameCanvas.titleFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(33), 120, n, 17);
                            redrawPending = true;
                        }
                    }
                }
                if ((keyState & 0x8000) != 0) {
                    GameCanvas.firstFrame = false;
                    GameCanvas.releaseLevelScreen(true);
                    loadStep = 0;
                    state = 0;
                }
                return;
            }
        }
    }
}
