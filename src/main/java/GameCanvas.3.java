import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the game's startup, loading and menu screens as state machines on a 240x260
 * screen, keeping almost all of its state in static fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static SpriteFont titleFont;
    public static SpriteFont bodyFont;
    public static SpriteFont hudFont;
    public static boolean running = true;
    public static boolean paused;
    public static int boxWidth;
    public static int boxHeight2;
    public static int boxX2;
    public static int boxY2;
    public static int levelIndex;
    public static int frameCount;
    public static int menuAnchorY;
    public static int labelY;
    public static int cursorIndex;
    public static int hintY;
    public static boolean debugMode = false;
    public static int menuState = 0;
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    public static String statusText = "";
    public static int lastKey;
    public static int keyCode;
    public static int keyDown;
    public static int keyUp;
    public static int keyState;
    public static int keyState2;
    public static int keyRepeat;
    public static boolean optionFlag;
    public static boolean extraFlag;
    public static int tickTimer;
    public static boolean gameActive;
    public static int progressValue;
    public static int languageIndex;
    public String menuLabel;
    public static boolean blinkOn;
    public static int itemCount;
    public static int centerX;
    public static int toolbarPrinted;
    public String[] labelTexts = new String[6];
    public static boolean creditsDone;
    public static int gamePhase;
    public static int languageIndex2;
    public static byte gameState;
    public static byte state;
    public static byte resState;
    private static int menuCurrentSelection;
    public static int resDeltaTime;
    public static long resPauseTime;
    public static boolean altLayout;
    public static Graphics screenGraphics;
    public static int animFrame;
    public static boolean bossActive;
    public static SpriteFont creditsSprite;
    public static SpriteFont optionsFrame;
    public static Image logoImage;
    public static SpriteFont arrowSprite;
    public static SpriteFont spriteSheet;
    public static SpriteFont[] buttonSprites;
    public static SpriteFont carouselSprite;
    public static SpriteFont cursorSprite;
    public static SpriteFont[] frameSets;
    public static byte[] buffer2;
    public static Animation[] effects;
    public static String[] menuItems;

    private void updateState3() {
        switch (state) {
            case 0:
                screenGraphics.setClip(0, 0, 240, 260);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 260);
                try {
                    logoImage = Image.createImage("/gl");
                } catch (Exception ignored) {
                }

                animFrame = 0;
                resState = 0;
                resPauseTime = 0L;
                state = 1;

                // Opened here only to load entry 39; it is released again before the logo shows.
                openLibrary("/s0");

                optionsFrame = new SpriteFont();
                optionsFrame.load(getLibraryEntry(39), 0);
                optionsFrame.buildCache(0, 0, -1, -1);
                optionsFrame.releaseData();
                releaseLibrary();
                return;

            case 1:
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, 240, 260);
                if (logoImage != null) {
                    // Anchor 3 is HCENTER | VCENTER, which centres the logo on the middle of the
                    // 240x260 screen.
                    screenGraphics.drawImage(logoImage, 120, 130, 3);
                }

                // resDeltaTime is added every frame, so the logo stays up for 3000 ms of elapsed
                // time whatever the frame rate.
                resPauseTime += resDeltaTime;
                if (resPauseTime >= 3000L) {
                    logoImage = null;
                    System.gc();
                    state = 2;
                    return;
                }
                break;

            case 2:
                openLibrary("/s0");

                // Assigned before any font in this state is loaded.
                SpriteFont.sharedData = getLibraryEntry(0);

                bodyFont = new SpriteFont();
                bodyFont.load(getLibraryEntry(1), 0);
                bodyFont.spacing = 3;
                // The per-palette caches are built while this flag is set and finished together
                // once after the loop.
                bodyFont.buildingCache = true;
                for (int i = 0; i < bodyFont.paletteCount; i++) {
                    bodyFont.buildCache(i, 0, -1, -1);
                }
                bodyFont.buildingCache = false;
                bodyFont.finishCache();

                titleFont = new SpriteFont();
                titleFont.load(getLibraryEntry(2), 0);
                titleFont.spacing = 3;
                titleFont.buildingCache = true;
                for (int i = 0; i < titleFont.paletteCount; i++) {
                    titleFont.buildCache(i, 0, -1, -1);
                }
                titleFont.buildingCache = false;
                titleFont.finishCache();

                try {
                    // Open RecordStore
                    RecordStore rs = RecordStore.openRecordStore("TopModels", true);
                    // Get number of Records and print it
                    int numRecords = rs.getNumRecords();
                    System.out.println("Index" + numRecords);
                    // On a store with no record 1, getRecord throws, the catch below runs, and no
                    // text table is built in this state.
                    byte[] raw = rs.getRecord(1);

                    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                    DataInputStream dis = new DataInputStream(bais);
                    // The record holds one int written by DataOutputStream.writeInt when a
                    // language is picked, so readInt here must stay in step with that format.
                    languageIndex = dis.readInt();
                    System.out.println("langIndex - " + languageIndex);
                    languageIndex2 = languageIndex;
                    // Language n uses library entries 4+2n and 5+2n, so index 3 uses entries 10
                    // and 11; any value outside 0 to 5 falls back to entries 4 and 5.
                    if (languageIndex == 0) {
                        initTextTable(getLibraryEntry(4), getLibraryEntry(5));
                    } else if (languageIndex == 1) {
                        initTextTable(getLibraryEntry(6), getLibraryEntry(7));
                    } else if (languageIndex == 2) {
                        initTextTable(getLibraryEntry(8), getLibraryEntry(9));
                    } else if (languageIndex == 3) {
                        initTextTable(getLibraryEntry(10), getLibraryEntry(11));
                    } else if (languageIndex == 4) {
                        initTextTable(getLibraryEntry(12), getLibraryEntry(13));
                    } else if (languageIndex == 5) {
                        initTextTable(getLibraryEntry(14), getLibraryEntry(15));
                    } else {
                        initTextTable(getLibraryEntry(4), getLibraryEntry(5));
                    }
                    // close the RecordStore
                    rs.closeRecordStore();
                } catch (Exception e) {

                    System.out.println("Exception Caught---------");
                }
                statusText = getText(1);

                spriteSheet = new SpriteFont();
                spriteSheet.load(getLibraryEntry(17), 0);
                spriteSheet.buildCache(0, 0, -1, -1);
                spriteSheet.releaseData();

                state = 5;
                System.out.println("Exception Caught Now");
                return;

            case 5:
                logoImage = null;
                gamePhase = 0;
                // 127 is 0x7F, which includes bit 0x08, the bit the screens below test to clear or
                // redraw their background once.
                gamePhase |= 127;
                creditsSprite = new SpriteFont();
                creditsSprite.load(getLibraryEntry(38), 0);
                creditsSprite.buildCache(0, 0, -1, -1);
                creditsSprite.releaseData();
                // The -1 value sends the player to the language picker; any other value skips it
                // and goes straight to the credits.
                if (languageIndex == -1) {
                    languageIndex2 = 0;
                    initTextTable(getLibraryEntry(4), getLibraryEntry(5));

                    state = 6;
                } else
                    state = 10;
                return;

            case 6:

                if ((gamePhase & 8) != 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.fillRect(0, 0, 240, 260);
                }

                // Same menu ids as the in-game language menu in updateMenuState state 12, so both
                // list the same six languages in the same order.
                openMenu(34, 40, 2, false, 0);
                paintOptionList(false, true);

                if (updateMenu(false)) {
                    if (menuCurrentSelection == 0) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(4), getLibraryEntry(5));
                    } else if (menuCurrentSelection == 1) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(6), getLibraryEntry(7));
                    } else if (menuCurrentSelection == 2) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(8), getLibraryEntry(9));
                    } else if (menuCurrentSelection == 3) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(10), getLibraryEntry(11));
                    } else if (menuCurrentSelection == 4) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(12), getLibraryEntry(13));
                    } else if (menuCurrentSelection == 5) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(14), getLibraryEntry(15));
                    }
                    // Kept in step with the record written below, so languageIndex2 matches what
                    // the next start will read.
                    languageIndex2 = menuCurrentSelection;
                    System.out.println("_menuCurrentSelection " + menuCurrentSelection);

                    byte[] mSaveLanguage = null;
                    try {
                        // Open RecordStore
                        RecordStore rs = RecordStore.openRecordStore("TopModels", true);
                        // OutputStream which accepts bytes and helps us convert
                        // any data type to byte array
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // DataOutputStream provides utility to conver any data type
                        // to byte array
                        DataOutputStream dos = new DataOutputStream(baos);

                        // Written as a four-byte int so the readInt in state 2 can read it back.
                        dos.writeInt(menuCurrentSelection);
                        // Get the byte array
                        mSaveLanguage = baos.toByteArray();
                        rs.setRecord(1, mSaveLanguage, 0, mSaveLanguage.length);
                        System.out.println("mSaveLanguage " + mSaveLanguage);
                        // Close the Store
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        System.out.println("Exception Caught");
                    }

                    statusText = getText(1);
                    state = 10;
                    clearMenuState();

                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.fillRect(0, 0, 240, 260);
                    return;
                }

                break;


            case 7:
                if ((gamePhase & 8) != 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.fillRect(0, 0, 240, 260);
                }

                openMenu(120, 121, 3, true, 0);
                paintOptionList(false, true);
                if (updateMenu(false)) {
                    // Only the first of the three options turns altLayout on; the other two leave
                    // it false.
                    altLayout = menuCurrentSelection == 0;

                    // Wrapped once here and drawn every frame in state 8 for 3000 ms.
                    menuLabel = titleFont.wrapText(getText(320), 20, 20, 220, 200, 10, 0);
                    state = 8;
                    resPauseTime = 0L;

                    clearMenuState();
                    return;
                }

                break;

            case 8:
                resPauseTime += resDeltaTime;

                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 260);
                screenGraphics.fillRect(0, 0, 240, 260);

                titleFont.drawText(screenGraphics, menuLabel, 120, 130, 0, 100, 10, 3);
                if (resPauseTime >= 3000L) {
                    state = 9;
                    // Loading starts from step 0 on the next frame.
                    resState = 0;
                    return;
                }

                break;

            case 9:
                System.out.println("_loadingStatus : " + resState);

                // one loading step per call
                switch (resState) {
                    // Step 0 creates both 21-slot arrays, and later steps fill them, so it must
                    // run first.
                    case 0: {
                        buttonSprites = new SpriteFont[21];
                        effects = new Animation[21];
                        buttonSprites[0] = new SpriteFont();
                        buttonSprites[0].load(getLibraryEntry(18), 0);
                        buttonSprites[0].buildCache(0, 0, -1, -1);

                        // Replaces palette 0 after the cache for palette 0 is built.
                        buttonSprites[0].setPalette(0, new byte[]{0x0, 0x0, 0x25, 0x0});
                        effects[0] = new Animation(0, 90, 100);

                        // The box is five button frames wide plus 4 pixels and is centred on
                        // (120,130); a frame 20 wide gives boxWidth 104 and boxX2 68.
                        boxWidth = (buttonSprites[0].frameWidth(0) * 5) + 4;
                        boxHeight2 = buttonSprites[0].frameHeight(0) + 4;
                        boxX2 = 120 - (boxWidth >> 1);
                        boxY2 = 130 - (boxHeight2 >> 1);
                        levelIndex = boxY2 + buttonSprites[0].frameHeight(0) + 8;
                        // Measured on the last frame of animation 2 in effects[0]'s sprite, so
                        // effects[0] must be built before this line.
                        int lastFrame = effects[0].sprite.getFrameCount(2) - 1;
                        int frameRect[];
                        menuState = (frameRect = effects[0].sprite.getFrameRect(2, lastFrame))[1] - frameRect[0] - buttonSprites[0].frameWidth(0);

                        buttonSprites[0].releaseData();
                        break;
                    }

                    // Must run before step 4, which reads arrowSprite's module height.
                    case 1:

                        arrowSprite = new SpriteFont();
                        arrowSprite.load(getLibraryEntry(16), 0);
                        arrowSprite.buildCache(0, 0, -1, -1);
                        arrowSprite.releaseData();
                        break;

                    case 2:
                        hudFont = new SpriteFont();
                        hudFont.load(getLibraryEntry(3), 0);
                        hudFont.spacing = 3;
                        hudFont.buildingCache = true;
                        for (int i = 0; i < hudFont.paletteCount; i++) {
                            hudFont.buildCache(i, 0, -1, -1);
                        }
                        hudFont.buildingCache = false;
                        hudFont.finishCache();
                        break;


                    case 4: {
                        int entryOffset = 0;
                        // Loads slots 2 to 20 from entries 19 to 37 (entry = i + 17, so i=2 reads
                        // 19 and i=20 reads 37).
                        for (int i = 2; i <= 20; i++) {
                            buttonSprites[i] = new SpriteFont();
                            buttonSprites[i].load(getLibraryEntry(19 + entryOffset), 0);
                            effects[i] = new Animation(i, 120, 130);
                            entryOffset++;
                        }

                        buttonSprites[2].buildCache(0, 0, -1, -1);
                        buttonSprites[2].setPalette(0, getLibraryEntry(40));
                        buttonSprites[2].setPalette(1, getLibraryEntry(41));
                        buttonSprites[2].setPalette(2, getLibraryEntry(42));

                        // This is the release for the "/s0" library opened in state 2; entries 0
                        // to 42 must all be read before it, including 38 in state 5 and 40 to 42
                        // just above.
                        releaseLibrary();
                        System.gc();

                        // With an arrow module 20 high and module 16 of the sheet 24 high, this
                        // gives 260 - 40 - 24 - 10 = 186.
                        frameCount = 260 - (arrowSprite.moduleHeight(0) << 1) - spriteSheet.moduleHeight(16)
                                - (arrowSprite.moduleHeight(0) >> 1);

                        // Continuing that example with a button frame 30 high: 186 - 15 - 6 - 10 =
                        // 155.
                        labelY = frameCount - (buttonSprites[0].frameHeight(0) >> 1)
                                - (spriteSheet.moduleHeight(16) >> 2)
                                - 10;

                        menuAnchorY = labelY;
                        cursorIndex = frameCount;
                        hintY = frameCount - buttonSprites[0].frameHeight(0)
                                - (spriteSheet.moduleHeight(16) >> 2) - 2;
                        buttonSprites[0].frameHeight(0);

                        break;
                    }

                    case 5:
                        // "/s0" was released in step 4, so this library can be opened here without
                        // that one still open.
                        openLibrary("/sel");
                        carouselSprite = new SpriteFont();
                        carouselSprite.load(getLibraryEntry(0), 0);
                        cursorSprite = new SpriteFont();
                        cursorSprite.load(getLibraryEntry(1), 0);
                        releaseLibrary();
                        System.gc();
                        buffer2 = new byte[30720];
                        break;


                    case 6:
                        frameSets = new SpriteFont[5];
                        openLibrary("/gb");
                        for (int i = 0; i < 4; i++) {
                            frameSets[i] = new SpriteFont();
                            frameSets[i].load(getLibraryEntry(i), 0);
                        }

                        releaseLibrary();
                        System.gc();
                        break;

                    case 7:
                        // Sized to the same 240x260 area used throughout this canvas.
                        DeviceProfile.init(GloftSPTM.appInstance, GloftSPTM.appDisplay, 240, 260);
                        break;


                    case 8:
                        loadSounds();
                        loadBackgroundImage();
                        refreshSlots();
                        // Hands control to the menu state machine, with its state reset to 0.
                        gameState = 2;
                        state = 0;
                        bossActive = true;
                        return;
                }
                // This runs only after a loading step that ends with break, so resState moves one
                // step per frame; step 3 has no case and only advances the counter, and step 8
                // returns here and never increments.
                drawBackground(++resState);

                break;


            case 10:
                drawCredits(screenGraphics);

                // ADVANCES FROM CREDITS
                if (consumePointerReleased() && (isReleaseInside(150, 0, 90, 30)
                        || isReleaseInside(0, 35, 240, 225) && creditsDone)) {
                    // Dropped here because only the credits screen draws it.
                    creditsSprite = null;
                    state = 7;

                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.fillRect(0, 0, 240, 260);
                    return;
                }
                break;
        }
    }

    /**
     * Reloads the six labels, so they are rebuilt after each language change.
     */
    private void refreshSlots() {
        for (int i = 1; i <= 6; i++) {
            loadLabel(i);
        }
    }

    private void updateMenuState() {
        switch (state) {
            case 0:
                gameActive = false;
                resState = 0;
                buildMenu(8, 19, 3);
                resetScroll2();
                buttonSprites[2].currentAnim = -1;

                // Only when altLayout is off is menu entry 5 replaced with text 14.
                if (!altLayout) {
                    menuItems[5] = getText(14);
                } else {
                    // The first sound is only requested when toolbarPrinted is 0.
                    if (toolbarPrinted == 0) {
                        stopAllSounds();
                        requestSound(0);
                    }
                }

                loadBackgroundImage();

                // bossActive is set only when loading finishes, so the press-to-start screen
                // appears once; later returns to state 0 go straight to the menu.
                if (bossActive) {
                    menuCurrentSelection = 0;
                    state = 3;
                    bossActive = false;
                } else
                    state = 2;
                System.gc();
                return;

            case 2:
                paintSelection(screenGraphics);
                updateState4();
                return;

            case 3:
                screenGraphics.setClip(0, 0, 240, 260);
                if ((gamePhase & 8) != 0) {
                    // Clears only bit 0x08, so the backdrop is redrawn on the first frame after
                    // gamePhase is reset and not again.
                    gamePhase &= 0xFFFFFFF7;
                    drawBackdrop();
                }

                // The prompt is visible for 17 of every 35 frames and hidden for the other 18.
                if ((animFrame % 35) < 17) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.clipRect(0, 0, 240, 260);
                    titleFont.drawString(screenGraphics, getText(6), 120, 218, 1);

                    blinkOn = true;
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                } else if (blinkOn) {
                    blinkOn = false;
                    screenGraphics.setColor(0xFF0000);

                    drawBackdrop();
                }

                // A release anywhere on the screen is turned into a queued key event, so touch and
                // keys take the same path below.
                if (consumePointerReleased()) {
                    if (isReleaseInside(0, 0, 240, 260)) {
                        queueKeyEvent(32);
                    }
                }

                // PROCESSING BUTTON INPUT
                if ((keyState & 0x20) != 0) {
                    state = 2;
                    gamePhase = 127;
                    return;
                }
                break;

            case 10:
                if ((gamePhase & 8) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawBackdrop();
                }
                // Choosing the first option only sets paused; any other choice resets gamePhase
                // and rebuilds the menu from state 0.
                openMenu(120, 121, 18, true, 1);
                paintOptionList(true, true);
                if (updateMenu(false)) {
                    if (menuCurrentSelection == 0) {
                        paused = true;
                    } else {
                        gamePhase = 0;
                        gamePhase |= 127;
                        state = 0;
                    }
                    clearMenuState();
                    restoreStateY();

                    return;
                }
                break;


            case 11:

                if ((gamePhase & 8) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawBackdrop();
                }
                openMenu(120, 121, 17, true, 1);
                paintOptionList(true, true);
                if (updateMenu(false)) {
                    // Only the first option resets and saves progress; both choices then rebuild
                    // the menu from state 0.
                    if (menuCurrentSelection == 0) {
                        resetGame();
                        saveProgress(false);
                    }
                    gamePhase = 0;
                    gamePhase |= 127;
                    clearMenuState();

                    state = 0;
                    restoreStateY();
                }
                break;


            case 12: // languages
                if ((gamePhase & 8) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawBackdrop();
                }

                // Reopens the menu on the current selection, so after a language change the cursor
                // stays on the language just chosen.
                if (menuCurrentSelection == 0) {
                    openMenu(34, 40, 2, false, 0);
                } else {
                    openMenu(34, 40, 2, false, menuCurrentSelection);
                }

                centerX = 14;

                paintOptionList(true, true);
                drawSoftKeys(16, -1);
                if (updateMenu(true)) {
                    if (menuCurrentSelection == 0) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(4), getLibraryEntry(5));
                    } else if (menuCurrentSelection == 1) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(6), getLibraryEntry(7));
                    } else if (menuCurrentSelection == 2) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(8), getLibraryEntry(9));
                    } else if (menuCurrentSelection == 3) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(10), getLibraryEntry(11));
                    } else if (menuCurrentSelection == 4) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(12), getLibraryEntry(13));
                    } else if (menuCurrentSelection == 5) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(14), getLibraryEntry(15));
                    }
                    // The text table changed, so the labels built from it must be reloaded before
                    // the menu is redrawn.
                    refreshSlots();
                    languageIndex2 = menuCurrentSelection;
                    System.out.println("_menuCurrentSelection " + menuCurrentSelection);

                    byte[] mSaveLanguage = null;
                    try {
                        // Open RecordStore
                        RecordStore rs = RecordStore.openRecordStore("TopModels", true);
                        // OutputStream which accepts bytes and helps us convert
                        // any data type to byte array
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // DataOutputStream provides utility to conver any data type
                        // to byte array
                        DataOutputStream dos = new DataOutputStream(baos);

                        dos.writeInt(menuCurrentSelection);
                        // Get the byte array
                        mSaveLanguage = baos.toByteArray();
                        rs.setRecord(1, mSaveLanguage, 0, mSaveLanguage.length);
                        System.out.println("mSaveLanguage " + mSaveLanguage);
                        // Close the Store
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        System.out.println("Exception Caught");
                    }

                    // State stays 12; resetting gamePhase makes the language screen redraw fully
                    // in the new language.
                    gamePhase = 0;
                    gamePhase |= 0x7F;
                    state = 12;
                    clearMenuState();
                    return;
                }
                break;
        }
    }
}
