import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Single-threaded game loop: each paint reads input, advances the active state by one step and
 * draws it. All game state is static and shared across screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite textFont;
    public static Sprite auxSprite;
    public static boolean displayPending = true;
    public static boolean paused;
    public static boolean menuInitPending = true;
    public static Player musicPlayer;
    public static int musicIndex;
    public static int frameRate;
    public static boolean optionFlag = false;
    public static int loadingStep = 0;
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    public static boolean firstRun = true;
    public static int menuCursor;
    public static int prevKeyState;
    public static int keyState;
    public static int keyState2;
    public static int pendingRelease;
    public static int inputLock;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static int pressX;
    public static int pressY;
    public static int releaseX;
    public static int releaseY;
    public static int dragX;
    public static int dragY;
    public static boolean pointerDown;
    public static boolean pointerUp;
    public static boolean pointerDragging;
    public static boolean loaded;
    public static boolean pressEvent;
    public static boolean releaseEvent;
    public static boolean dragEvent;
    public static boolean painting;
    public static boolean keyLayoutLogged;
    public static int leftButtonX;
    public static int leftButtonY;
    public static int buttonGap;
    public static int frameDelay;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int lastState;
    public static int lastSubstate;
    public static int scrollOffset;
    public static int listSize;
    public static int timerValue;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemWidth;
    public static int itemHeight;
    public static int itemCount;
    public static int selectDelay;
    public static boolean interrupted;
    public static int dirtyFlags;
    public static byte gameState;
    public static byte state;
    public static byte pendingSubstate;
    public static boolean inGame;
    private static int selectedItem;
    private static int previousItem;
    private long frameStartTime;
    private long lastFrameTime;
    public static int delayStep;
    public static boolean unlocked;
    public static Graphics currentGraphics;
    public static int animTick2;
    public static int nextScreen;
    public static Sprite spriteSheet;
    public static Image backgroundImage;
    public static Animator[] animators;
    public static int backgroundX;
    public static int backgroundY;
    public static int spriteCount;
    public static int[] spriteXs;
    public static int[] spriteYs;
    public static String[] menuItems;
    public static byte playMode;
    public static byte sceneId;

    /**
     * Returns at once after the first start. Only the first call attaches the canvas to the
     * display and enters state 1.
     */
    public final void start() {
        if (GloftSPTM.started) {
            return;
        }
        if (displayPending) {
            GloftSPTM.started = true;
            display = Display.getDisplay(GloftSPTM.instance);
            display.setCurrent(this);
            displayPending = false;
            gameState = 1;
        }
        frameStartTime = System.currentTimeMillis();
        repaint();
        setupCanvas();
        loadAssets();
    }

    public final void hideNotify() {
        stopAllSounds();
        interrupted = true;
        if (inGame) {
            // An interruption during state 3 moves play to state 5, except in the listed scenes.
            // Animator 2 is reset in either case.
            if (gameState == 3 && state == 3 && 19 != sceneId && 19 != sceneId && 19 != sceneId) {
                if (sceneId != 9 && sceneId != 6 && sceneId != 18 && sceneId != 12) {
                    state = 5;
                }
                animators[2].setAnimation(0, 0, true);
            }
            // Sets the first 11 entries, so GameData.flags must hold at least 11.
            if (playMode == 2 && 19 == sceneId) {
                for (int i = 0; i < 11; i++) {
                    GameData.flags[i] = true;
                }
            }
        }
        if (gameState == 11) {
            state = 4;
        }
        // showNotify clears this again only when not paused.
        displayPending = true;
    }

    public final void showNotify() {
        System.currentTimeMillis();
        // 127 sets all seven low dirty bits, forcing a full redraw on return.
        dirtyFlags = 127;
        // These screens reopen with item 1 selected.
        if (gameState == 2 && (state == 10 || state == 11) || gameState == 3 && state == 14) {
            selectedItem = 1;
        }
        if (gameState == 2 && (state == 2 || state == 3)) {
            setNextScreen(0);
        }
        if (!paused) {
            displayPending = false;
        }
    }

    public final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        int gameAction;
        int mask;
        // Game actions are translated into numeric-key codes, so arrows and digits share one mask.
        // The listed raw codes skip this and use mapKey's own table. For example, game action 1
        // goes to mapKey(50), giving 4.
        if ((gameAction = getGameAction(keyCode)) != 0 && keyCode != 32 && keyCode != 97 && keyCode != 112
                && keyCode != 113 && keyCode != 44 && keyCode != 13) {
            switch (gameAction) {
                case 1:
                    mask = mapKey(50);
                    break;
                case 2:
                    mask = mapKey(52);
                    break;
                case 5:
                    mask = mapKey(54);
                    break;
                case 6:
                    mask = mapKey(56);
                    break;
                case 8:
                    mask = mapKey(53);
                    break;
                default:
                    mask = 0;
                    break;
            }
        } else {
            mask = mapKey(keyCode);
        }
        keyState2 = mask;
        // Returns early so the same key never sets both soft flags.
        if (mask == 32768) {
            rightSoftPressed = true;
            return;
        }
        if (mask == 65536) {
            leftSoftPressed = true;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        int gameAction;
        int mask;
        if ((gameAction = getGameAction(keyCode)) != 0 && keyCode != 32 && keyCode != 97 && keyCode != 112
                && keyCode != 113 && keyCode != 44 && keyCode != 13) {
            switch (gameAction) {
                case 1:
                    mask = mapKey(50);
                    break;
                case 2:
                    mask = mapKey(52);
                    break;
                case 5:
                    mask = mapKey(54);
                    break;
                case 6:
                    mask = mapKey(56);
                    break;
                case 8:
                    mask = mapKey(53);
                    break;
                default:
                    mask = 0;
                    break;
            }
        } else {
            mask = mapKey(keyCode);
        }
        keyState2 = mask;
    }

    public final void keyReleased(int keyCode) {
        int gameAction;
        int mask;
        if ((gameAction = getGameAction(keyCode)) != 0 && keyCode != 32 && keyCode != 97 && keyCode != 112
                && keyCode != 113 && keyCode != 44 && keyCode != 13) {
            switch (gameAction) {
                case 1:
                    mask = mapKey(50);
                    break;
                case 2:
                    mask = mapKey(52);
                    break;
                case 5:
                    mask = mapKey(54);
                    break;
                case 6:
                    mask = mapKey(56);
                    break;
                case 8:
                    mask = mapKey(53);
                    break;
                default:
                    mask = 0;
                    break;
            }
        } else {
            mask = mapKey(keyCode);
        }
        int released = mask;
        // A key released before the frame saw it is remembered instead of cleared
        if ((prevKeyState & released) != 0) {
            // The frame has already seen this key, so its held bit can be dropped now.
            keyState2 &= ~released;
        } else {
            pendingRelease |= released;
        }
        // Any key release clears both soft flags, whichever key it was.
        leftSoftPressed = false;
        rightSoftPressed = false;
    }

    // Maps a raw key code to the game's key bit mask
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -100:
                return 131072;
            case -11:
                return 32768;
            case -8:
            case 13:
            case 108:
            case 111:
            case 112:
                return 32768;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                // 16416 is 0x4000 | 0x20, so this key also sets bit 0x20, the same bit as key 53,
                // and matches any test on either bit.
                return 16416;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 32:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 44:
            case 97:
            case 113:
            case 115:
            case 119:
            case 121:
            case 122:
                return 65536;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 98:
            case 118:
                return 2048;
            case 99:
            case 120:
                return 128;
            case 100:
            case 102:
                return 4096;
            case 101:
            case 114:
                return 2;
            case 103:
            case 104:
                return 16416;
            case 105:
            case 117:
                return 8;
            case 106:
            case 107:
                return 8192;
            case 109:
            case 110:
                return 512;
            case 116:
                return 1024;
            default:
                return 0;
        }
    }

    public static void checkLeftSoftKey(boolean enabled) {
        // Bit 0x10000 is the mask mapKey gives the left soft key codes.
        if (enabled && (keyState & 0x10000) != 0) {
            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            state = 8;
            pendingSubstate = 3;
        }
    }

    private static boolean updateMenu(boolean backAllowed) {
        if (pointerDown) {
            for (int i = 0; i < itemCount; i++) {
                if (isPressInside(itemX[i], itemY[i], itemWidth[i], itemHeight)) {
                    dirtyFlags |= 4;
                    previousItem = selectedItem;
                    selectedItem = i;
                    break;
                }
            }
        }
        // A drag clears pointerDown, so the press loop above does not keep reselecting on later
        // calls.
        if (consumePointerDrag()) {
            for (int i = 0; i < itemCount; i++) {
                if (isDragInside(itemX[i], itemY[i], itemWidth[i], itemHeight)) {
                    dirtyFlags |= 4;
                    previousItem = selectedItem;
                    selectedItem = i;
                    break;
                }
            }
            pointerDown = false;
        } else if (consumePointerUp()) {
            for (int i = 0; i < itemCount; i++) {
                if (isReleaseInside(itemX[i], itemY[i], itemWidth[i], itemHeight)) {
                    dirtyFlags |= 4;
                    previousItem = selectedItem;
                    selectedItem = i;
                    // Queuing mask 32 sets bit 0x20, so the select branch below runs in this same
                    // call unless an up or down bit is also set.
                    queueKeyEvent(32);
                    break;
                }
            }
        }
        // 0x900 is 2048 | 256, either of two down keys. The selection moves forward and wraps to 0
        // after the last item.
        if ((keyState & 0x900) != 0) {
            dirtyFlags |= 4;
            previousItem = selectedItem;
            selectedItem = (selectedItem + 1) % menuItems.length;
        } else if ((keyState & 0x404) != 0) {
            dirtyFlags |= 4;
            previousItem = selectedItem;
            // Adding the length before subtracting keeps the modulo non-negative. For example,
            // item 0 of 4 becomes 3.
            selectedItem = (selectedItem + menuItems.length - 1) % menuItems.length;
        } else if ((keyState & 0x20) != 0) {
            selectDelay = 5;
            if (selectedItem == 1 && !unlocked && gameState == 3 && state == 7) {
                nextScreen = 3;
            } else if (selectedItem == 1 && unlocked && gameState == 3 && state == 7) {
                System.out.println("");
            } else {
                setNextScreen(3);
            }
        } else if ((keyState & 0x8000) != 0 && backAllowed) {
            // Only state 12 stays in the menu and rebuilds it. Every other state resets the
            // selection and reports back.
            if (state != 12) {
                System.out.println("Checking Back-2");
                selectedItem = 0;
                return true;
            }
            dirtyFlags = 0;
            dirtyFlags |= 0x7f;
            state = 0;
            clearMenu();
            initMenu();
        }
        // After a select sets selectDelay to 5, the sixth call, counting the one that set it,
        // returns true. The value then parks at -1, so it fires only once.
        if (selectDelay > 0) {
            selectDelay--;
        } else if (selectDelay == 0) {
            selectDelay = -1;
            return true;
        }
        return false;
    }

    public static void queueKeyEvent(int mask) {
        keyState |= mask;
    }

    private static boolean consumePressEvent() {
        boolean result = pressEvent;
        pressEvent = false;
        return result;
    }

    private static boolean consumeReleaseEvent() {
        boolean result = releaseEvent;
        releaseEvent = false;
        return result;
    }

    private static boolean consumeDragEvent() {
        boolean result = dragEvent;
        dragEvent = false;
        return result;
    }

    /**
     * Read-and-clear, so each release is handled once. It also drops pointerDown.
     */
    public static boolean consumePointerUp() {
        boolean result = pointerUp;
        pointerDown = false;
        pointerUp = false;
        return result;
    }

    public static boolean consumePointerDrag() {
        boolean result = pointerDragging;
        pointerDragging = false;
        return result;
    }

    /**
     * A press resets the release and drag flags so stale events from an earlier gesture are not
     * handled. A press in the left area skips the right-area test.
     */
    public final void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        pointerDown = true;
        pointerDragging = false;
        loaded = false;
        pressEvent = true;
        releaseEvent = false;
        dragEvent = false;
        if (gameState == 11 && Config.touchEnabled) {
            DeviceProfile.onPointerPressed(x, y);
        }
        if (isPressInside(leftButtonX, leftButtonY, buttonGap, frameDelay)) {
            leftSoftPressed = true;
            return;
        }
        if (isPressInside(clipX, clipY, clipW, clipH)) {
            rightSoftPressed = true;
        }
    }

    public final void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        pointerUp = true;
        // loaded tells paint that a release happened and is still waiting to be matched against
        // the soft-button areas.
        loaded = true;
        pointerDragging = false;
        pointerDown = false;
        pressEvent = false;
        releaseEvent = true;
        dragEvent = false;
        if (gameState == 11 && Config.touchEnabled) {
            DeviceProfile.onPointerReleased(x, y);
        }
        rightSoftPressed = false;
        leftSoftPressed = false;
    }

    /**
     * Dragging cancels pointerDown, so the menu treats this gesture as a drag, not a press.
     */
    public final void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        pointerDragging = true;
        loaded = false;
        pointerDown = false;
        pressEvent = false;
        releaseEvent = false;
        dragEvent = true;
        if (gameState == 11 && Config.touchEnabled) {
            DeviceProfile.onPointerDragged(x, y);
        }
    }

    /**
     * Both edges count as inside, so a box of width w covers w + 1 pixels.
     */
    public static boolean isReleaseInside(int x, int y, int width, int height) {
        if (releaseX >= x && releaseX <= x + width && releaseY >= y && releaseY <= y + height) {
            return true;
        }
        return false;
    }

    private static boolean isPressInside(int x, int y, int width, int height) {
        if (pressX >= x && pressX <= x + width && pressY >= y && pressY <= y + height) {
            return true;
        }
        return false;
    }

    public static boolean isDragInside(int x, int y, int width, int height) {
        if (dragX >= x && dragX <= x + width && dragY >= y && dragY <= y + height) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        // A landscape canvas shows only a message and stops sound. Setting interrupted and all
        // dirty bits makes the next portrait frame redraw completely.
        if (getWidth() > getHeight()) {
            stopAllSounds();
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            if (getText(518) != "") {
                textFont.paletteIndex = 0;
                String s = textFont.wrapText(getText(518), getWidth() / 2, getHeight() / 2, getWidth() - 10,
                        getWidth(), 10, 0);
                textFont.drawText(graphics, s, getWidth() / 2, getHeight() / 2, 0, 3, 10, 3);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("This game cannot run", getWidth() / 2, getHeight() / 2, 17);
                graphics.drawString("in landscape mode.", getWidth() / 2, getHeight() / 2 + 15, 17);
                graphics.drawString("Please switch your screen", getWidth() / 2, getHeight() / 2 + 35, 17);
                graphics.drawString("back to portrait mode.", getWidth() / 2, getHeight() / 2 + 50, 17);
            }
            interrupted = true;
            dirtyFlags = 127;
            return;
        }
        try {
            if (painting || paused) {
                return;
            }
            painting = true;
            currentGraphics = graphics;
            this.lastFrameTime = this.frameStartTime;
            this.frameStartTime = System.currentTimeMillis();
            // A gap over 700 ms between frames is treated as a suspension. The same pause and
            // resume handling then runs as when the canvas is hidden and shown.
            delayStep = (int) (this.frameStartTime - this.lastFrameTime);
            if (delayStep > 700) {
                hideNotify();
                showNotify();
            }
            // Edge detection: keyState holds only keys down now that were not down last frame. For
            // example, prevKeyState 0x20 and keyState2 0x24 give keyState 0x4, so a held key fires
            // once.
            keyState = ~prevKeyState & keyState2;
            prevKeyState = keyState2;
            // Runs after the edge detection above, so a released soft-button area is not masked by
            // prevKeyState. Clearing loaded makes each release fire once, and the next frame's
            // edge detection overwrites the queued bit.
            if (gameState != 12 && gameState != 11 && loaded && keyLayoutLogged) {
                if (isReleaseInside(leftButtonX, leftButtonY, buttonGap, frameDelay)) {
                    queueKeyEvent(65536);
                    loaded = false;
                } else if (isReleaseInside(clipX, clipY, clipW, clipH)) {
                    queueKeyEvent(32768);
                    loaded = false;
                }
            }
            // Resetting lastSubstate to -1 forces the substate to be logged after every state
            // change.
            if (lastState != gameState) {
                lastState = gameState;
                lastSubstate = -1;
                System.out.println(new StringBuffer().append("_state : ").append(lastState).toString());
            }
            if (lastSubstate != state) {
                lastSubstate = state;
                System.out.println(new StringBuffer().append("_substate : ").append(lastSubstate).toString());
            }
            drawGrid(currentGraphics);
            preUpdate();
            switch (gameState) {
                case 1: {
                    updateState3();
                    break;
                }
                case 2: {
                    updateMenuState();
                    break;
                }
                case 3: {
                    updateState2();
                    break;
                }
                case 5: {
                    runSceneUpdate();
                    break;
                }
                case 6: {
                    textFont.paletteIndex = 0;
                    updateScreen2();
                    break;
                }
                case 7: {
                    textFont.paletteIndex = 0;
                    updateScreen();
                    break;
                }
                case 10: {
                    updateState();
                    break;
                }
                case 11:
                case 12: {
                    // Runs saveProgress(false) only on the first painted frame while the flag is
                    // set.
                    if (menuInitPending) {
                        menuInitPending = false;
                        saveProgress(false);
                    }
                    int keyEvent = 0;
                    int secondKey = 0;
                    // Each later test overwrites keyEvent, so when several keys are new in one
                    // frame, the last match wins and back (26) has highest priority.
                    if ((keyState & 0x1010) != 0) {
                        keyEvent = 23;
                    }
                    if ((keyState & 0x2040) != 0) {
                        keyEvent = 24;
                    }
                    if ((keyState & 0x404) != 0) {
                        keyEvent = 21;
                    }
                    if ((keyState & 0x900) != 0) {
                        keyEvent = 32;
                    }
                    // 0x14020 matches either soft-left bit 0x10000 or the select bits 0x4000 and
                    // 0x20.
                    if ((keyState & 0x14020) != 0) {
                        keyEvent = 25;
                    }
                    if ((keyState & 0x8000) != 0) {
                        keyEvent = 26;
                    }
                    boolean exitRequested = DeviceProfile.handleKey(keyEvent);
                    DeviceProfile.draw(currentGraphics);
                    if (exitRequested) {
                        gameState = 2;
                        state = 0;
                    }
                    break;
                }
                default:
                    break;
            }
            ++animTick2;
            painting = false;
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Paint Ex: ").append(ex).toString());
            ex.printStackTrace();
            return;
        }
    }

    public static void drawSprites(Graphics gc, boolean flag) {
        if (flag) {
            gc.setClip(0, 0, 240, 260);
        }
        drawBackdrop();
        gc.drawImage(backgroundImage, backgroundX, backgroundY, Graphics.LEFT | Graphics.TOP);
        if (spriteCount > 0) {
            for (int i = 0; i < spriteCount; i++) {
                spriteSheet.paintFrame(gc, 12, spriteXs[i], spriteYs[i], 0, 0, 0);
            }
        }
        // The clip is always restored to the full 240 by 260 play area, whatever the flag was.
        gc.setClip(0, 0, 240, 260);
    }

    private static void showTransition(int processSound) {
        drawSprites(currentGraphics, true);
        drawSoftKeys(processSound, -1);
    }

    // Fills the rows from..to with a vertical blue gradient in 5-pixel bands
    private static void drawGradientBand(boolean flag, int from, int to) {
        if (!flag) {
            currentGraphics.setClip(0, 0, 240, 260);
        }
        // Both bounds round down to a multiple of 5. For example, 7 to 23 paints bands at 5, 10,
        // 15 and 20, covering rows 5 to 24.
        from = (from / 5) * 5;
        to = (to / 5) * 5;
        for (int y = from; y <= to; y += 5) {
            // Linear blend over 260 rows with integer division per term. Row 0 gives (99,145,255),
            // row 130 gives (88,119,231), and row 260 gives (79,94,209).
            int r = 79 * y / 260 + 99 * (260 - y) / 260;
            int g = 94 * y / 260 + 145 * (260 - y) / 260;
            int b = 209 * y / 260 + 255 * (260 - y) / 260;
            int rgb = 0xff000000 | (r << 16 | g << 8 | b);
            currentGraphics.setColor(rgb);
            currentGraphics.fillRect(0, y, 240, 5);
        }
    }

}
