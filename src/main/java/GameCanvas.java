import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: resource library loading, text table, images and the main loop.
public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite titleFont;
    public static Sprite bodyFont;
    public static Sprite hudFont;
    public static boolean running = true;
    public static boolean paused;
    public static RecordStore recordStore = null;
    public static boolean autoSaveEnabled = true;
    public static Player musicPlayer;
    public static int boxWidth;
    public static int boxHeight2;
    public static int boxX2;
    public static int boxY2;
    public static int levelIndex;
    public static int frameCount;
    public static int menuY;
    public static int tickCount;
    public static int cursorIndex;
    public static int hintY;
    public static boolean debugMode = false;
    public static int menuState = 0;
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    public static boolean continueDisabled = false;
    public static boolean bonusAvailable = true;
    public static String statusText = "";
    public static boolean isLoaded;
    public static boolean hasSaveRecord;
    public static boolean isPlaying;
    public static String libraryPath;
    public static int loadCounter;
    public static int[] resourceOffsets;
    public static byte[][] pageData;
    public static InputStream resourceStream;
    public static byte[] buffer;
    public static short[] textOffsets;
    public static int frameRate;
    public static int tickCount2;
    public static long lastGcTime;
    public static int hp;
    public static int keyState;
    public static int keyState2;
    public static int animFrame;
    public static int heldKeys;
    public static boolean actionPressed;
    public static boolean confirmHeld;
    public static int menuTimer;
    public static int animTick3;
    public static int animPhase;
    public static int pointerUpY;
    public static int contentHeight;
    public static int activeItem;
    public static boolean hoverPending;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean loaded;
    public static boolean fireHeld;
    public static boolean pauseHeld;
    public static boolean dragEvent;
    public static boolean backHeld;
    public static boolean keyLayoutLogged;
    public static int leftButtonX;
    public static int buttonGap;
    public static int leftButtonY;
    public static int frameDelay;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int lastState;
    public static int lastSubstate;
    public static int languageIndex;
    public String messageText;
    public static int scrollX;
    public static int scrollY;
    public static boolean blinkOn;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static String dialogText;
    public static boolean dialogVisible;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelRow;
    public static int panelColumn;
    public static int panelRows;
    public static int panelColumns;
    public static int gamePhase;
    public static int savedStateY;
    public static int combo;
    public static int[] slotXs;
    public static int[] slotYs;
    public static int[] slotIds;
    public static int fontHeight;
    public static int itemCount2;
    public static int boxX;
    public static int boxY;
    public static int boxWidth2;
    public static int boxHeight;
    public static int[] softKeyXs;
    public static int[] softKeyYs;
    public static int[] softKeyWidths;
    public static int[] softKeyHeights;
    public static int bulletX;
    public static int bulletY;
    public static int bossX;
    public static int bossY;
    public static int itemX;
    public static int itemY;
    public static int doorX;
    public static int doorY;
    public static int animTimer;
    public static int listTop;
    public static int listBottom;
    public static int listStep;
    public static int animTick;
    public static String[] menuLabels;
    public static boolean dirty;
    public static int menuIndex;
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
    public static int[] scoreDigits;
    public static int targetX;
    public static int targetY;
    public static int[] keySequence;
    public static int[] keyPattern;
    public static int scoreX;
    public static int scoreY;
    public static int timerX;
    public static int timerY;
    public static int downArrowX;
    public static int downArrowY;
    public static int downArrowW;
    public static int downArrowH;
    public static int pageCount;
    public String[] lineTexts = new String[6];
    public int[] lineXs = new int[6];
    public int[] lineYs = new int[6];
    public static int lineCount;
    public static int lineIndex;
    public static boolean inMenu;
    public static int frameTime;
    public static int[] markerXs;
    public static int[] markerYs;
    public static int[] markerIds;
    public static int fontLineHeight;
    public static boolean itemsDrawn;
    public static int soundSlots;
    public static Player[] soundPlayers;
    public static int[] soundLengths;
    public static int[] soundPriorities;
    public static ByteArrayInputStream[] soundStreams;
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
    public static int sceneIndex;
    public static int prevScene;
    public static int lastKeyCode;
    public static RecordStore saveStore;
    public static int creditsX;
    public static int creditsY;
    public static int creditsDelay;
    public static boolean creditsDone;
    public static int dirtyFlags;
    public static int lineSpacing;
    public static int rowGap;
    public static boolean redrawPending;
    public static boolean firstFrame;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeTarget;
    public static boolean fadeIn;
    public static boolean entering;
    public static int bannerHeight;
    public int pressedKey;
    public Sprite currentSprite;
    public static int extraLines;
    public static int languageIndex2;
    public static int transitionType;
    public static byte gameState;
    public static byte subState;
    public static byte nextState;
    public static byte nextSubState;
    public static boolean stateChanged;
    public static byte loadStep;
    private static int keyRepeatCount;
    private static int keyRepeatDelay;
    public static int frameCounter;
    private long startTime;
    private long pauseTime;
    public static int timeLimit;
    public static long lastTickTime;
    public static boolean gameOver;
    public static Graphics graphics;
    public static int animTick2;
    private int paintCount = 0;
    public static int cameraX;
    public static boolean bossActive;
    public static int bgTileX;
    public static int bgTileY;
    public static int bgTileW;
    public static int bgTileH;
    private static final int[] difficultyScale;
    private int repaintMode;
    public static int activeSlot;
    public static boolean keyLock;
    public static boolean continueMode;
    public static Sprite creditsSprite;
    public static Sprite optionsFrame;
    public static Image logoImage;
    public static Sprite arrowSprite;
    public static Sprite spriteSheet;
    public static Image backgroundImage;
    public static Image backgroundImage2;
    public static byte imageBank;
    public static Sprite[] buttonSprites;
    public static Sprite carouselSprite;
    public static Sprite cursorSprite;
    public static Sprite[] frameSets;
    public static int animStarted;
    public static byte[] buffer2;
    public static Effect[] effects;
    public static int backgroundX;
    public static int backgroundY;
    public static int menuX2;
    public static int bannerEndY;
    public static int menuX3;
    public static int menuY3;
    public static int spriteCount;
    public static int[] spriteXs;
    public static int[] spriteYs;
    public static String[] menuItems;
    public static String[] buttonLabels2;
    public static String[] listItems;
    public static String[] menuIcons;
    public static int iconX;
    public static int handOffsetX;
    public static int cursorWidth;
    public static int[] bestScores;
    public static byte[] levelScores;
    public static byte difficulty;
    public static boolean allowSkip;
    public static byte nextInput;
    public static byte lastMenuKey;
    public static byte actionType;
    public static boolean autoFire;
    public static boolean bonusUnlocked;
    public static int despawnTimer;
    public static int cursorPad;
    public static int levelCount;

    static {
        int[] sizes = {262144, 524288, 128, 512};
        int[] sizes2 = {262144, 524288, 128, 512};
        int[] offsets1 = {16, 64, 256, 4};
        int[] offsets2 = {16, 64, 4, 256};
        int[] sizes3 = {262144, 128, 128, 128};
        int[] sizes4 = {262144, 2, 2};
        int[] sizes5 = {128, 256, 128, 128, 512};
        int[] zeros = {0, 0, 0, 0, 0, 0};
        isLoaded = false;
        hasSaveRecord = false;
        isPlaying = false;
        resourceStream = null;

        // frameRate 1 sets a frame budget of 83 ms in run.
        frameRate = 1;
        tickCount2 = 0;
        lastGcTime = 0L;
        hp = keyState = keyState2 = animFrame = 0;
        heldKeys = 0;
        actionPressed = false;
        confirmHeld = false;
        menuTimer = animTick3 = animPhase = pointerUpY = contentHeight = activeItem = -1;
        hoverPending = false;
        downHeld = leftHeld = loaded = fireHeld = pauseHeld = false;
        dragEvent = backHeld = keyLayoutLogged = false;
        leftButtonX = buttonGap = leftButtonY = frameDelay = clipX = clipY = clipW = clipH = lastState = lastSubstate = languageIndex = -1;
        blinkOn = false;
        gamePhase = savedStateY = combo = 0;
        slotXs = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        slotYs = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        slotIds = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        fontHeight = itemCount2 = boxX = boxY = boxWidth2 = boxHeight = -1;
        softKeyXs = new int[] {-1, -1};
        softKeyYs = new int[] {-1, -1};
        softKeyWidths = new int[] {-1, -1};
        softKeyHeights = new int[] {-1, -1};
        bulletX = bulletY = bossX = bossY = itemX = itemY = doorX = doorY = animTimer = -1;
        animTick = 0;
        menuLabels = new String[6];
        dirty = false;
        menuIndex = 0;
        leftHitX = leftHitY = hoverCol = hoverRow = dragX = dragY = anchorX = anchorY = -1;
        levelHitX = levelHitY = levelHitW = levelHitH = -1;
        carouselHitX = carouselHitY = carouselHitW = carouselHitH = -1;
        nextHitX = endScore = nextHitW = nextHitH = -1;
        prevHitX = prevHitY = cellX = cellY = -1;
        cheatsEnabled = false;
        scoreDigits = new int[3];
        keySequence = new int[4];
        keyPattern = new int[] {2, 3, 1, 3, 1, 3, 2, 3};
        scoreX = scoreY = timerX = timerY = downArrowX = downArrowY = downArrowW = downArrowH = -1;
        inMenu = false;
        frameTime = 0;
        markerXs = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        markerYs = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        markerIds = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        fontLineHeight = -1;
        itemsDrawn = true;
        soundSlots = 1;

        bonusShown = false;
        gameType = -1;
        key2Cell = 1;
        key4Cell = 3;
        key5Cell = 4;
        key6Cell = 5;
        key8Cell = 7;
        bgFrame = 9;
        cursorFrame = 10;
        bgColorA = 88;
        bgColorB = 240;
        bgColorC = 0;
        bgColorD = 261;
        needsBgRedraw = true;
        needsCursorRedraw = false;
        needsDigitRedraw = false;
        sceneIndex = 1;
        prevScene = lastKeyCode = -1;
        saveStore = null;
        creditsX = 0;
        creditsY = 0;
        creditsDelay = 0;
        creditsDone = false;
        rowGap = 3;
        redrawPending = false;
        firstFrame = false;
        fadeIn = false;
        entering = false;
        bannerHeight = 0;
        extraLines = 0;
        languageIndex2 = -1;
        transitionType = 0;

        loadStep = -1;
        animTick2 = 0;
        cameraX = -1;
        bossActive = false;
        difficultyScale = new int[] {2, 4, 5};
        continueMode = false;

        // 10 means no image in backgroundImage2, so the first load call always reads its resource.
        imageBank = 10;

        menuIcons = new String[5];
        bestScores = new int[12];
        levelScores = new byte[4];
    }

    public GameCanvas() {
        // 進入全螢幕模式。
        this.setFullScreenMode(true);
        // 建立遊戲主執行緒。
        new Thread(this).start();

        // The loop thread is already started here, before these adjustments finish. Their net
        // effect on levelBanks: entry 0 gains 1, entry 1 gains 2, entry 2 gains 3, entry 3 gains 5
        // (start index 3 is passed twice) and every later entry gains 6.
        shiftCounters(0, 1);
        shiftCounters(1, 1);
        shiftCounters(2, 1);
        shiftCounters(3, 1);
        shiftCounters(3, 1);
        shiftCounters(4, 1);
        for (int i = 0; i < GameData.levelBanks.length; i++) { System.out.println(" " + i + ". " + GameData.levelBanks[i]); }
    }

    // 從 startIndex 起每一項都加上 delta。
    private static void shiftCounters(int startIndex, int delta) {
        for (int i = startIndex; i < GameData.levelBanks.length; i++) {
            // Entries are read into a byte in loadFrameImageForLevel, so compound assignment
            // narrows and a value past 127 wraps negative.
            GameData.levelBanks[i] += delta;
        }
    }

    // 只讀索引，再跳到指定項目把資料讀進 buffer，傳回讀到的長度；失敗傳回 -1。
    private static int readLibraryChunk(String resourceName, int index, byte[] buffer) {
        try {
            loadLibraryIndex(resourceName, false);
            int startOffset = 0;
            // The sizes of the earlier entries telescope to offsets[index] - offsets[0]; with
            // offsets {0, 100, 250} and index 2 the stream skips 250 bytes past the index.
            for (int i = 0; i < index; i++) {
                startOffset += resourceOffsets[i + 1] - resourceOffsets[i];
            }
            if (startOffset > 0) {
                resourceStream.skip(startOffset);
            }
            int length = resourceOffsets[index + 1] - resourceOffsets[index];
            // Here buffer is the parameter, not the text table field, and it must hold at least
            // length bytes.
            resourceStream.read(buffer, 0, length);
            resourceStream.close();
            resourceStream = null;
            System.gc();
            // The index is dropped after every chunk, so each call reopens the resource and
            // rereads its index.
            releaseLibrary();
            return length;
        } catch (Exception e) {
            // Any failure, including a missing resource or an index out of range, yields -1.
            return -1;
        }
    }

    private static boolean openLibrary(String resourceName) {
        return loadLibraryIndex(resourceName, true);
    }

    // 載入資源庫索引；loadData 為 true 時一併把全部資料讀進快取。
    private static boolean loadLibraryIndex(String resourceName, boolean loadData) {
        // Any previous index and cache are dropped first, so only one library is held at a time.
        releaseLibrary();

        String path = new StringBuffer().append("").append(resourceName).toString();
        try {
            System.gc();
            // "a".getClass() is String.class, so an absolute name such as "/g1" resolves from the
            // root of the JAR. A missing resource gives null, the first read throws, and the
            // method returns false.
            resourceStream = "a".getClass().getResourceAsStream(path);
            System.gc();
            // Library layout: a 2-byte little-endian offset count, that many 4-byte little-endian
            // offsets, then the data. Entry i spans offsets[i] to offsets[i+1], so count offsets
            // describe count - 1 entries; bytes 03 00 mean 3 offsets and 2 entries.
            loadCounter  = ((resourceStream.read() & 0xFF)       );
            loadCounter |= ((resourceStream.read() & 0xFF) <<   8);
            // 載入索引資料。
            resourceOffsets = new int[loadCounter];
            for (int index = 0; index < loadCounter; index++) {
                resourceOffsets[index]  = ((resourceStream.read() & 0xFF)       );
                resourceOffsets[index] |= ((resourceStream.read() & 0xFF) <<   8);
                resourceOffsets[index] |= ((resourceStream.read() & 0xFF) <<  16);
                resourceOffsets[index] |= ((resourceStream.read() & 0xFF) <<  24);
            }
            // 是否需要載入實際資料。
            if (loadData) {
                // Without loadData the stream stays open, positioned at the first data byte;
                // readLibraryChunk relies on that position.
                pageData = new byte[loadCounter][];
                for (int index = 0; index < loadCounter - 1; index++) {
                    int size;
                    // Empty entries leave a null slot in pageData.
                    if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) > 0) {
                        pageData[index] = new byte[size];
                        resourceStream.read(pageData[index]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseLibrary() {
        libraryPath = null;
        resourceOffsets = null;
        pageData = (byte[][]) null;
        loadCounter = 0;
        System.gc();
    }
    private static byte[] getLibraryEntry(int index) {
        return getLibraryEntryData(index, false);
    }

    // 取得資源庫中第 index 項資料；copy 為 true 時傳回快取的副本。
    private static byte[] getLibraryEntryData(int index, boolean copy) {
        byte[] buffer;
        int size;

        // Valid indexes run from 0 to loadCounter - 2, one less than the offset count; zero-size
        // entries also give null.
        if (index < 0 || index >= loadCounter - 1) { return null; }
        if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) { return null; }
        // 快取資料還在。
        if (pageData != null) {
            if (copy) {
                buffer = new byte[size];
                System.arraycopy(pageData[index], 0, buffer, 0, size);
                return buffer;
            }
            // Without copy the cached array itself is returned, so writes to it change the cache.
            return pageData[index];
        }
        buffer = null;
        try {
            InputStream streamObject = "a".getClass().getResourceAsStream(libraryPath);
            // Offsets are relative to the data block, so the header is skipped too: with 3 offsets
            // and an entry offset of 100 the skip is 2 + 12 + 100 = 114 bytes.
            streamObject.skip(2 + 4*loadCounter + resourceOffsets[index]);

            buffer = new byte[size];
            streamObject.read(buffer);
            streamObject.close();
        } catch (Exception e) {
            // Errors are only logged; nothing is thrown to the caller.
            System.out.println(e.toString() + " in Lib[" + libraryPath + "]->GetData(" + index + ", " + copy + ")");
        }
        System.gc();
        return buffer;
    }

    // 設定文字表；已有文字表時傳回 false。
    private static boolean initTextTable(byte[] textBuffer, byte[] mapBuffer) {
        if (textBuffer == null) {
            throw new IllegalArgumentException();
        }
        // An existing table is kept; clearTextTable must run before a new one can be set.
        if (buffer != null) {
            return false;
        }
        buffer = textBuffer;
        // 偏移表（可選）。
        if (mapBuffer != null) {
            // Map layout: a 2-byte little-endian count, then count 2-byte little-endian end
            // offsets. Each end offset points one past the string's zero terminator, the same form
            // buildTextOffsets produces.
            int count = (((int)mapBuffer[0] & 0xFF)) | (((int)mapBuffer[1] & 0xFF)<<8);
            textOffsets = new short[count];
            for (int index = 0; index < count; index++) {
                textOffsets[index] = (short)( (int)(mapBuffer[index*2+2] & 0xFF) + (((int)mapBuffer[index*2+3] & 0xFF)<<8) );
            }
        }
        else {
            // 否則依空字元自動計算每段字串的結尾偏移。
            buildTextOffsets();
        }

        return true;
    }

    /**
     * Returns false when no text was loaded; the offset table is cleared either way.
     */
    private static boolean clearTextTable() {
        if (textOffsets != null) {
            textOffsets = null;
        }
        if (buffer == null) {
            return false;
        }
        buffer = null;

        return true;
    }

    /**
     * For each zero byte this records the position just after it, so string k ends at its
     * terminator. For "AB\0C\0" the offsets are {3, 5}. Bytes after the last zero get no entry.
     */
    private static void buildTextOffsets() {
        int count = 0;
        int i, j;
        for (i = 0; i < buffer.length; i++) {
            if (buffer[i] == 0) {
                count++;
            }
        }
        textOffsets = new short[count];
        for (i = 0, j = 0; i < buffer.length; i++) {
            if (buffer[i] == 0) {
                // The short cast keeps 16 bits; getText masks with 0xFFFF, so positions up to
                // 65535 read back correctly.
                textOffsets[j++] = (short)(i + 1);
            }
        }
    }

    public static String getText(int index) {
        String text;
        // Out-of-range indexes and an unset table give "" instead of throwing.
        if (buffer != null && index >= 0 && index < textOffsets.length) {
            // With offsets {3, 5}, index 0 takes 2 bytes from position 0 ("AB") and index 1 takes
            // 5 - 3 - 1 = 1 byte from position 3 ("C").
            int start = (index == 0) ? 0 : (int)(textOffsets[index - 1] & 0xFFFF);
            int length = (int)(textOffsets[index] & 0xFFFF) - start - 1;
            if (length == 0) {
                return "";
            }
            try {
                // ISO-8859-1 maps each byte to one char; "unknown" is returned only if the
                // platform rejects that encoding.
                text = new String(buffer, start, length, "ISO-8859-1");
            } catch (Exception e) {
                text = "unknown";
            }
        }
        else {
            text = "";
        }
        return text;
    }

    private static Image loadImage(String resourceName) {
        try {
            if ((resourceStream = "a".getClass().getResourceAsStream(resourceName)) == null) {
                return null;
            }
            // The whole resource is read into the shared buffer2 in a single read, so buffer2 must
            // already be allocated and at least as large as the file. Only the bytes returned are
            // decoded.
            int read = resourceStream.read(buffer2);
            resourceStream.close();
            resourceStream = null;
            System.gc();
            return Image.createImage(buffer2, 0, read);
        } catch (Exception e) {
            // Every failure, including a missing resource, returns null.
            return null;
        }
    }

    private static void loadBackgroundImage() {
        // imageBank records what backgroundImage2 holds: 0 for "/b", 1 for "/m", 2 + n for level
        // image n and 10 for none. A matching value skips the reload.
        if (imageBank == 0) { return; }
        // The old image is dropped and collected before loading, so both are never held at once.
        backgroundImage2 = null;
        System.gc();
        try {
            backgroundImage2 = loadImage("/b");
            imageBank = 0;
        } catch (Exception e) {}
    }
    private static void loadMenuImage() {
        if (imageBank == 1) { return; }
        backgroundImage2 = null;
        System.gc();
        try {
            backgroundImage2 = loadImage("/m");
            imageBank = 1;
        } catch (Exception e) {}
    }

    // 載入目前關卡的圖片；找不到時改用編號較小的圖片。
    private static void loadFrameImageForLevel() {
        byte levelFrame = GameData.levelBanks[GameData.currentLevel];
        int index;
        if (imageBank == 2 + levelFrame) { return; }
        backgroundImage2 = null;
        System.gc();
        index = levelFrame;
        // This tries "/" plus levelFrame, then each lower number until one loads; imageBank ends
        // as 2 plus the number actually loaded. When a lower number was used, imageBank differs
        // from 2 + levelFrame, so the next call loads again.
        while (backgroundImage2 == null) {
            try {
                backgroundImage2 = loadImage(new StringBuffer().append("/").append(index).toString());
                if (backgroundImage2 == null) { index--; }
            } catch (Exception e) { index--; }
            imageBank = (byte)(2 + index);
        }
    }

    // 載入指定畫面的背景，並依影格模組算出各物件的位置。
    private static void loadLevelScreen(int screenIndex) {
        byte levelFrame = GameData.levelBanks[GameData.currentLevel];
        int size;

        // The previous background is dropped before loading the new one; the level image is kept
        // because false is passed.
        releaseLevelScreen(false);
        GameData.currentScreen = screenIndex;
        String libraryName;
        // Screen backgrounds live in library "/g" followed by levelFrame + 1, one entry per
        // screen, read into buffer2. A failed read gives -1, createImage then throws, and
        // backgroundImage stays null.
        size = readLibraryChunk(libraryName = new StringBuffer().append("/g").append(levelFrame+1).toString(), screenIndex, buffer2);
        try {
            backgroundImage = Image.createImage(buffer2, 0, size);
        } catch (Exception e) {}

        loadFrameImageForLevel();
        try {
            // Module coordinates are shifted by 120 in x and by 260 + 20 - 1 + 10 = 289 in y,
            // since the ++/-- pair cancels; a module y of 5 gives backgroundY 294. Modules 1, 2
            // and 3 are fixed slots.
            backgroundX = 120 + frameSets[GameData.currentLevel].getFrameModuleX(screenIndex, (int)1);
            backgroundY = 260 + frameSets[GameData.currentLevel].getFrameModuleY(screenIndex, (int)1) + 20 - 1;
            backgroundY++;
            backgroundY--;
            backgroundY += 10;

            menuX2 = 120 + frameSets[GameData.currentLevel].getFrameModuleX(screenIndex, (int)2);
            // bannerEndY omits the -1, so it ends at 290 plus the module y.
            bannerEndY = 260 + frameSets[GameData.currentLevel].getFrameModuleY(screenIndex, (int)2) + 20;
            menuX3 = 120 + frameSets[GameData.currentLevel].getFrameModuleX(screenIndex, (int)3);
            menuY3 = 260 + frameSets[GameData.currentLevel].getFrameModuleY(screenIndex, (int)3) + 20 - 1;
            bannerEndY += 10;
            menuY3 += 10;

            spriteXs = null;
            spriteYs = null;
            spriteCount = 0;
            // Modules 4 onward are extra sprites. With four or fewer modules, spriteXs and
            // spriteYs stay null and spriteCount is zero or negative.
            spriteCount = frameSets[GameData.currentLevel].getFrameModuleCount(screenIndex) - 4;
            // 第 4 個模組之後的都是額外物件。
            if (spriteCount > 0) {
                spriteXs = new int[spriteCount];
                spriteYs = new int[spriteCount];
                int slot, index;
                for (slot = 0, index = 0; index < spriteCount; index++) {
                    spriteXs[index] = 120 + frameSets[GameData.currentLevel].getFrameModuleX(screenIndex, (int)4 + index);
                    spriteYs[index] = 260 + frameSets[GameData.currentLevel].getFrameModuleY(screenIndex, (int)4 + index) + 20 - 1;
                    spriteYs[index] += 10;
                }
            }
        } catch (Exception e) {}
    }

    // 釋放畫面背景；disposePadImage 為 true 時一併釋放關卡圖片。
    private static void releaseLevelScreen(boolean disposePadImage) {
        // With no background loaded this returns early, so even disposePadImage true leaves
        // backgroundImage2 and imageBank unchanged.
        if (backgroundImage == null) { return; }
        backgroundImage = null;
        if (disposePadImage) {
            backgroundImage2 = null;
            // 10 is the no-image marker, so the next load call reloads.
            imageBank = 10;
        }
        System.gc();
    }

    // 主執行緒：每幀更新、定時 GC、重畫並限制幀率，結束時關閉程式。
    public final void run() {
        long lastMillis;
        // This clears any earlier pause request so the loop can start; the condition is re-read
        // every frame.
        paused = false;
        while (!paused) {
            if (running) {
                // While running is true this loop spins with no update, paint or wait, so frames
                // are processed only once running is false. Setting paused ends the loop and shuts
                // the application down.
                continue;
            }
            playPendingSound();
            // 若距上次 GC 超過約 0.5 秒，再請求一次 GC。
            if ((lastMillis = System.currentTimeMillis()) - lastGcTime > 500L) {
                System.gc();
                lastGcTime = lastMillis;
            }
            this.repaint();
            this.serviceRepaints();
            // heldKeys counts down by one per painted frame and stops at zero.
            if (heldKeys > 0) {
                heldKeys--;
            }
            // Game state 3 with substate 5 or 6 runs uncapped and goes straight to the next frame
            // after painting.
            if (gameState == 3 && subState >= 5 && subState < 7) {
                // 此狀態下不限制幀率。
                continue;
            }
            // The frame budget is frameRate * 1000 / 12 ms in integer math: frameRate 1 gives 83
            // ms (about 12 fps) and 2 gives 166 ms. It is measured from lastMillis, taken before
            // repaint, so paint time counts against it.
            while (System.currentTimeMillis() - lastMillis < frameRate * 1000 / 12) {
                // 讓出 CPU，直到本幀時間用完。
                Thread.yield();
            }
        }
        // Sounds are stopped before destroyApp(true) is called.
        stopAllSounds();
        GloftSPTM.instance.destroyApp(true);
    }
}
