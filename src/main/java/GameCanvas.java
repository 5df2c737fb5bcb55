/*
 * Runs a full-screen MIDP game from one canvas. A background thread calls playPendingSound,
 * repaint and serviceRepaints, then waits out a fixed frame budget. Each paint turns the raw key
 * and pointer flags written by the callbacks into this frame's new key bits, then calls the update
 * method for the current gameState; that method both draws the screen and moves to the next state.
 * Resources are packed libraries, read through one shared static stream after their offset index
 * is parsed, and they fill fonts, sprites, the text table and sound buffers. Nearly all state is
 * static: dirtyFlags bits choose what gets redrawn, hit rectangles recorded while drawing are
 * tested against later releases, and progress is kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main game canvas: resource library loading, text table, images and the main loop.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The three fonts are built during startup from library "/s0": bodyFont from entry 1 and
     * titleFont from entry 2 in startup state 2, and hudFont from entry 3 in loading step 2.
     * fontFor maps font ids 0, 1 and 2 to titleFont, bodyFont and hudFont, and formatLabel depends
     * on that mapping.
     */
    public static SpriteFont titleFont;
    public static SpriteFont bodyFont;
    public static SpriteFont hudFont;
    /**
     * Volatile because lifecycle callbacks write it while the game thread reads it. It starts
     * true, so the loop in run idles until start() makes the canvas current. hideNotify sets it
     * again, and showNotify clears it unless a quit has been requested.
     */
    public static volatile boolean displayPending = true;
    /**
     * Ends the loop in run, which then stops every sound and destroys the application; paint also
     * returns at once while it is set. The first entry of the quit confirmation on the main menu
     * is what sets it.
     */
    public static volatile boolean quitRequested;
    public static RecordStore recordStore = null;
    /**
     * Stored as the last byte of the progress record. The first paint of gameState 11 or 12 clears
     * it and saves progress. While it is set, the main menu's entry 3 is highlighted with a width
     * 4 pixels narrower than its text.
     */
    public static boolean moreGamesNew = true;
    /**
     * One player is created for each queued sound in playMidi. A new request closes the previous
     * player first, and stopAllSounds deallocates, closes and nulls it.
     */
    public static Player musicPlayer;
    /**
     * Loading box geometry, computed in loading step 0 from the frame size of buttonSprites[0] and
     * read by drawLoadingScreen on each later loading step.
     */
    public static int loadingBoxWidth;
    public static int loadingBoxHeight;
    public static int loadingBoxX;
    public static int loadingBoxY;
    public static int loadingTitleY;
    /**
     * Set in loading step 4 from sprite cell heights. layoutBaseY sits two and a half arrow cells
     * plus one cell of spriteSheet frame 16 above the 260-pixel bottom edge, and labelY,
     * menuAnchorY and hintY are placed above it.
     */
    public static int layoutBaseY;
    public static int menuAnchorY;
    public static int labelY;
    /**
     * Loading step 4 sets it to the same value as layoutBaseY.
     */
    public static int cursorIndex;
    public static int hintY;
    /**
     * Saved in the progress record. Level select resumes a level directly when this is set and the
     * chosen level is the one read from the record. Finishing, restarting or abandoning a level
     * clears it.
     */
    public static boolean levelInProgress = false;
    public static int menuState = 0;
    /**
     * Application property key; its value is appended to text 323 on the first about page.
     */
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    /**
     * Set in runFrameUpdate state 5 when the fourth and last level is finished, and saved. It
     * chooses between the level texts 304+/308+ and 312+/316+, and changes how level select sets
     * minStepsLeft for the last unlocked level.
     */
    public static boolean finalLevelCleared = false;
    /**
     * Saved in the progress record. It is cleared the first time the bonus path after level 4 is
     * taken, so that path is offered once until resetGame sets it again.
     */
    public static boolean bonusAvailable = true;
    /**
     * Copy of text entry 1, taken after a text table is installed. Help and about pages treat an
     * entry equal to it as a separator: it draws nothing and switches the next line to titleFont.
     */
    public static String titleLineMarker = "";
    public static boolean isLoaded;
    public static boolean hasSaveRecord;
    public static boolean isPlaying;
    /**
     * The resource path that getLibraryEntryData reopens when entries were not cached.
     * releaseLibrary clears it together with the index.
     */
    public static String libraryPath;
    /**
     * Library index built by loadLibraryIndex. A library starts with a 16-bit little-endian count,
     * followed by that many 32-bit little-endian offsets into the data after them. Entry i spans
     * resourceOffsets[i] to resourceOffsets[i + 1], so count offsets describe count - 1 entries.
     */
    public static int offsetCount;
    public static int[] resourceOffsets;
    /**
     * One array per entry when the library was opened with openLibrary. Empty entries leave null,
     * and the whole cache is null after releaseLibrary. getLibraryEntry returns these arrays
     * themselves, not copies.
     */
    public static byte[][] entryCache;
    /**
     * Library reads and image loads share this stream, so only one load may run at a time. Every
     * load path closes it and sets it to null, including on failure through closeResourceStream.
     */
    public static InputStream resourceStream;
    /**
     * Raw ISO-8859-1 bytes of the current language's strings. textOffsets[i] is the offset where
     * string i + 1 begins, one past the zero byte or end position that closes string i.
     */
    public static byte[] textData;
    public static short[] textOffsets;
    /**
     * Frame budget multiplier. run waits until frameRate * 1000 / 12 ms have passed since the
     * frame began: 83 ms for the default of 1, about twelve frames per second.
     */
    public static int frameRate;
    public static int tickCount2;
    /**
     * Time of the last System.gc call from run; the next one waits at least 500 ms.
     */
    public static long lastGcTime;
    /**
     * Key bits use the masks from mapKey. keysDown is the mask of the latest press or repeat;
     * prevKeysDown is its value at the previous paint; keyState holds the bits that are new this
     * paint plus any queued by queueKeyEvent; releasedKeys holds releases that arrived before a
     * paint saw the press.
     */
    public static int prevKeysDown;
    public static int keyState;
    public static int keysDown;
    public static int releasedKeys;
    /**
     * While above zero, keyPressed and keyRepeated ignore input. run lowers it by one per frame.
     */
    public static int inputLockFrames;
    /**
     * Set while a soft key or its touch area is held, so drawSoftKeys draws the pressed frame,
     * five frames after the normal one. Any key or pointer release clears both.
     */
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    /**
     * Last press, release and drag positions. They start at -1. The hit tests use inclusive edges,
     * so a rectangle whose fields are all -1 has its right edge at -2 and matches no point.
     */
    public static int pressX;
    public static int pressY;
    public static int releaseX;
    public static int releaseY;
    public static int dragX;
    public static int dragY;
    /**
     * Two sets of flags describe the same pointer events. The menu code clears pointerDown,
     * pointerUp and pointerDragging through consumePointerReleased and consumePointerDragged.
     * handleKeypadInput clears pressEvent, releaseEvent and dragEvent on its own, so both
     * consumers see each event once.
     */
    public static boolean pointerDown;
    public static boolean pointerUp;
    public static boolean pointerDragging;
    public static boolean softKeyReleasePending;
    public static boolean pressEvent;
    public static boolean releaseEvent;
    public static boolean dragEvent;
    /**
     * Guards paint against re-entry. It stays set for one screen update and is cleared on both the
     * normal path and the exception path.
     */
    public static boolean painting;
    /**
     * False until drawSoftKeys first runs; that run computes the soft-button touch areas from the
     * sprite sizes and sets it. Until then, paint does not map releases onto those areas.
     */
    public static boolean keyLayoutLogged;
    /**
     * Touch areas of the two soft buttons, filled once by drawSoftKeys. The -1 start values match
     * nothing before that.
     */
    public static int leftButtonX;
    public static int leftButtonY;
    public static int leftButtonWidth;
    public static int leftButtonHeight;
    public static int rightButtonX;
    public static int rightButtonY;
    public static int rightButtonWidth;
    public static int rightButtonHeight;
    /**
     * Last gameState and state seen by paint, used only to print a line when either one changes.
     * The -1 start values make the first frame print.
     */
    public static int lastState;
    public static int lastSubstate;
    /**
     * First int of record 1 in the game's record store, read in startup state 2. It stays -1 when
     * that read fails, and startup state 5 then shows the language menu.
     */
    public static int languageIndex;
    /**
     * Wrapped text from entry 320: shown full screen by startup state 8 and below the text of the
     * first about page.
     */
    public String menuLabel;
    public static int menuTextAnchor;
    public static int menuTextX;
    public static boolean blinkOn;
    /**
     * Row count, box height and text block height of the list built by buildMenu. paintMenu
     * centres both blocks in the 260-pixel area using these.
     */
    public static int itemCount;
    public static int menuBoxHeight;
    public static int menuTextHeight;
    /**
     * Message drawn above the rows by paintOptionList. openMenu sets it from a text id and runs it
     * through formatLabel; message id -1 leaves it null.
     */
    public static String panelMessage;
    /**
     * True while the list built by openMenu is current. Screens call openMenu every frame, and it
     * rebuilds only after clearMenuState has reset this flag.
     */
    public static boolean menuOpen;
    /**
     * Panel geometry computed by openMenu. Rows are panelRowPitch apart starting at panelRowY, the
     * panel is centred on (120, 130), and panelFrame is the buttonSprites[2] frame drawn behind
     * the rows.
     */
    public static int panelHeight;
    public static int panelY;
    public static int panelWidth;
    public static int panelX;
    public static int panelRowY;
    public static int panelRowPitch;
    public static int panelFrame;
    public static int panelTextSpan;
    /**
     * At 0, rebuilding the main menu requests the title sound. The career and free level-select
     * entries set it to 1, and most other main menu entries set it back to 0.
     */
    public static int splashPlayed;
    /**
     * selectedIndex is shared by every menu, so its value is saved when leaving the main menu or
     * the pause menu and restored on return; the same entry is then highlighted again.
     */
    public static int savedMainMenuIndex;
    public static int savedPauseMenuIndex;
    /**
     * Touch rectangles for up to ten list rows, recorded while drawing by paintMenu and
     * paintOptionList and tested by updateMenu. itemHitCount says how many rows are valid, and
     * clearMenuState fills every slot with -1.
     */
    public static int[] itemHitX;
    public static int[] itemHitY;
    public static int[] itemHitWidths;
    public static int itemHitHeight;
    public static int itemHitCount;
    /**
     * Touch area of the single main menu entry, set by paintSelection. A release inside it queues
     * the key-5 bit.
     */
    public static int entryHitX;
    public static int entryHitY;
    public static int entryHitW;
    public static int entryHitH;
    /**
     * Touch areas of the left and right arrows beside the main menu entry. Releases inside them
     * queue the key-4 and key-6 bits.
     */
    public static int[] arrowX;
    public static int[] arrowY;
    public static int[] arrowWidths;
    public static int[] arrowHeights;
    /**
     * Touch areas of the page-up and page-down arrows on scrolling help pages. They are set to -1
     * while the matching arrow is hidden.
     */
    public static int pageUpX;
    public static int pageUpY;
    public static int pageUpW;
    public static int pageUpH;
    public static int pageDownX;
    public static int pageDownY;
    public static int pageDownW;
    public static int pageDownH;
    /**
     * Countdown for the blink after a choice. Setting it to 5 starts the blink; it drops by one
     * per frame, the choice takes effect on the frame it is found at 0, and -1 means idle.
     */
    public static int animTimer;
    /**
     * Horizontal offset and stepping state of the highlight arrows' back-and-forth motion,
     * advanced by stepScroll.
     */
    public static int scrollOffset;
    public static int scrollStep;
    public static int scrollDir;
    /**
     * Paint counter for the best-score ticker on level select. Every 32 increments the next
     * caption and score pair is drawn.
     */
    public static int animTick;
    /**
     * labels 0 to 2 are the captions from texts 96, 98 and 100. labels 3 to 5 are the formatted
     * best scores of the current level for difficulties 0, 1 and 2.
     */
    public static String[] labels;
    public static boolean musicPending;
    /**
     * Index of the first of the three visible lines of the level text in runFrameUpdate state 1.
     */
    public static int resultsTopLine;
    /**
     * Level select touch areas. leftHit and rightHit are the arrows beside the title and levelHit
     * the title; prev, next and center are the three carousel items. drawCarousel sets the item
     * boxes when the carousel settles, and paintLevelSelect then sets the arrow and title boxes
     * once.
     */
    public static int leftHitX;
    public static int leftHitY;
    public static int leftHitW;
    public static int leftHitH;
    public static int rightHitX;
    public static int rightHitY;
    public static int rightHitW;
    public static int rightHitH;
    public static int levelHitX;
    public static int levelHitY;
    public static int levelHitW;
    public static int levelHitH;
    public static int prevHitX;
    public static int prevHitY;
    public static int prevHitW;
    public static int prevHitH;
    public static int nextHitX;
    public static int nextHitY;
    public static int nextHitW;
    public static int nextHitH;
    public static int centerHitX;
    public static int centerHitY;
    public static int centerHitW;
    public static int centerHitH;
    /**
     * Set by drawCarousel when the carousel settles. paintLevelSelect computes the arrow and title
     * touch areas on its next settled pass and clears it.
     */
    public static boolean hitBoxesPending;
    /**
     * carouselOrder holds the previous, current and next level. carouselX holds four slot x
     * positions used while sliding. carouselScale holds four numerator and denominator pairs that
     * place those slots.
     */
    public static int[] carouselOrder;
    public static int slideDirection;
    public static int carouselStep;
    public static int[] carouselX;
    public static int[] carouselScale;
    /**
     * Touch areas of the scroll arrows in runFrameUpdate state 1.
     */
    public static int upArrowX;
    public static int upArrowY;
    public static int upArrowW;
    public static int upArrowH;
    public static int downArrowX;
    public static int downArrowY;
    public static int downArrowW;
    public static int downArrowH;
    /**
     * Sound requested once the outcome animation is ready; -1 when none.
     */
    public static int outcomeSound;
    /**
     * Help page texts indexed by slot. loadLabel fills slots 2, 4 and 5 with the wrapped text, its
     * line count and its line height.
     */
    public String[] slotTexts = new String[6];
    public int[] slotLineCounts = new int[6];
    public int[] slotLineHeights = new int[6];
    /**
     * Y positions of the up and down arrows on help page 3.
     */
    public static int upY;
    public static int downY;
    /**
     * Row touch areas of drawMenuList, recorded on its first layout only. itemAreaCount counts
     * rows including the heading row 0.
     */
    public static boolean itemAreasRecorded;
    public static int itemAreaCount;
    public static int[] itemLeft;
    public static int[] itemTop;
    public static int[] itemTextWidth;
    public static int fontLineHeight;
    public static boolean itemsDrawn;
    /**
     * Number of wav player slots. players, slotPlayCounts and slotPlayLimits are sized by it,
     * while soundBuffers holds one stream per sound id 0 to 11.
     */
    public static int soundSlots;
    public static Player[] players;
    public static int[] slotPlayCounts;
    public static int[] slotPlayLimits;
    public static ByteArrayInputStream[] soundBuffers;
    /**
     * Set when the bonus path after level 4 is taken. The about pages then continue to the bonus
     * screen in state 3, which clears it.
     */
    public static boolean bonusShown;
    /**
     * Last difficulty printed by updatePlay state 3; -1 makes the first frame print.
     */
    public static int gameType;
    /**
     * Cell numbers on the on-screen keypad, counted row by row in a grid three cells wide. Cell 1
     * is top middle; cells 3, 4 and 5 form the middle row; cell 7 is bottom middle.
     */
    public static int key2Cell;
    public static int key4Cell;
    public static int key5Cell;
    public static int key6Cell;
    public static int key8Cell;
    /**
     * Keypad sprite frames. bgFrame draws the whole grid and cursorFrame the pressed overlay.
     * drawGrid draws a cell's normal look with the frame whose number equals the cell number.
     */
    public static int bgFrame;
    public static int cursorFrame;
    /**
     * The keypad grid, 240 by 88 pixels from y 261, lies below the 260-pixel play area.
     */
    public static int gridHeight;
    public static int gridWidth;
    public static int gridX;
    public static int gridY;
    /**
     * Requests for drawGrid to redraw the whole grid, the pressed overlay on pressedCell, or that
     * cell's normal frame. Each flag is cleared once its part is drawn.
     */
    public static boolean needsBgRedraw;
    public static boolean needsCursorRedraw;
    public static boolean needsDigitRedraw;
    public static int pressedCell;
    /**
     * Last key code sent by handleKeypadInput. It is passed to keyReleased when the touch ends.
     */
    public static int lastKeyCode;
    /**
     * Cached result of hasIgpRecord: -1 not checked yet, 0 no flag record, 1 flag record present.
     */
    public static int igpRecordState;
    public static RecordStore igpStore;
    /**
     * Credits animation: current frame, paints spent on that frame, and whether the last frame has
     * been reached.
     */
    public static int creditsAnim;
    public static int creditsFrame;
    public static int creditsDelay;
    public static boolean creditsDone;
    /**
     * Redraw bits. 8 asks for a full background redraw, 4 for a selection change, 1 for the
     * animated arrows or cursor, and 0x20 for the play HUD. 127 sets all seven low bits.
     */
    public static int dirtyFlags;
    /**
     * Row height and extra row gap of lists built by buildMenu.
     */
    public static int lineSpacing;
    public static int rowGap;
    /**
     * Set after steps left changes on level select. The next pass rebuilds the level screen
     * instead of reading keys.
     */
    public static boolean redrawPending;
    public static boolean messageVisible;
    /**
     * Lower bound for steps left on level select state 4; the upper bound is the level goal.
     */
    public static int minStepsLeft;
    /**
     * Steps left and level read from the progress record on entering level select, kept so a level
     * in progress can be resumed.
     */
    public static int loadedStepsLeft;
    public static int loadedLevel;
    public static boolean trackPlaying;
    public static boolean entering;
    /**
     * Height of the last box drawn by showPopup.
     */
    public static int popupHeight;
    public int lineIndex;
    public SpriteFont currentFont;
    /**
     * Read right after wrapText calls, where extraLines + 1 is taken as the line count of the
     * wrapped text.
     */
    public static int extraLines;
    /**
     * Language of the current text table, 0 to 5. It also chooses the language code passed to
     * DeviceProfile and the outcome sound in animateObject.
     */
    public static int currentLanguage;
    public static int transitionType;
    /**
     * gameState picks the update method in paint: 1 startup, 2 main menu, 3 play, 5 level intro
     * and results, 6 about pages, 7 help, 10 level select, 11 and 12 the DeviceProfile screens.
     * state is the step within that screen.
     */
    public static byte gameState;
    public static byte state;
    /**
     * Destination once play state 9 (new best) or play state 8 (info screen) is dismissed.
     */
    public static byte returnState;
    public static byte returnGameState;
    /**
     * True from play state 2 until the level is left. Help and info screens check it to return to
     * the pause menu instead of the main menu.
     */
    public static boolean inLevel;
    public static byte loadStep;
    /**
     * previousIndex keeps the row that was highlighted before the last move, so the painting code
     * can redraw it without the highlight.
     */
    private static int selectedIndex;
    private static int previousIndex;
    /**
     * Row chosen in the difficulty list; difficulty is set from it when the blink ends.
     */
    public static int selectedDifficulty;
    /**
     * Start times of this paint and the previous one; their difference becomes delayStep.
     */
    private long frameStartTime;
    private long lastFrameTime;
    /**
     * delayStep is the time in milliseconds between the last two paints. delayTimer adds it up for
     * timed screens, and -1 marks a finished delay in some states.
     */
    public static int delayStep;
    public static long delayTimer;
    /**
     * Master sound switch. requestSound drops requests while it is false.
     */
    public static boolean soundEnabled;
    /**
     * The Graphics passed to the current paint; every drawing helper draws through it.
     */
    public static Graphics screenGraphics;
    /**
     * Incremented once per completed paint. Blinks and animations take their phase from its
     * remainder.
     */
    public static int animTick2;
    /**
     * Text index where the last about page ended, on a "^" entry; the next page starts one entry
     * later.
     */
    private int pageMark = 0;
    /**
     * Sound id queued by requestSound for the game thread.
     */
    public static int pendingSound;
    /**
     * Set when loading finishes, so the first build of the main menu shows the press-to-start
     * screen; cleared there.
     */
    public static boolean showStartPrompt;
    /**
     * Position of the selection cursor sprite. handSwing adds a fixed-point horizontal swing to
     * handX.
     */
    public static int handX;
    public static int handY;
    public static int handSwing;
    public static int handSwingDir;
    /**
     * First help page for each difficulty, used by pause menu entries 2 and 3.
     */
    private static final int[] firstHelpSlots;
    /**
     * 0 shows the help menu; 1 to 6 show the help page chosen from it or from the pause menu.
     */
    private int activeSlot;
    /**
     * First visible line or entry on a scrolling help page. Results and unlock screens also reset
     * it.
     */
    public static int scrollPosition;
    /**
     * True when help page 3 drew its last entry; scrolling down is then blocked.
     */
    public static boolean lastEntryShown;
    /**
     * True when the leave-level confirmation came from pause entry 5; leaving then keeps the level
     * in progress.
     */
    public static boolean continueMode;
    public static SpriteFont creditsSprite;
    public static SpriteFont keypadSprite;
    public static Image logoImage;
    public static SpriteFont arrowSprite;
    public static SpriteFont spriteSheet;
    public static Image backgroundImage;
    public static Image backdropImage;
    public static byte backdropId;
    /**
     * buttonSprites[0] comes from "/s0" entry 18 in loading step 0, and buttonSprites[2] to [20]
     * from entries 19 to 37 in step 4. effects holds an Animation for the same indexes.
     */
    public static SpriteFont[] buttonSprites;
    /**
     * Carousel item images and the level select layout, loaded from library "/sel" in loading step
     * 5.
     */
    public static SpriteFont carouselSprite;
    public static SpriteFont levelSelectLayout;
    /**
     * Level screen layouts from library "/gb", loaded in loading step 6. A frame index is a
     * screen, and its modules give object positions.
     */
    public static SpriteFont[] screenLayouts;
    /**
     * Stays 0 until the outcome effect has advanced once; animateObject repeats its setup while it
     * is 0.
     */
    public static int animStarted;
    /**
     * 30720-byte buffer allocated in loading step 5 and reused for every image decoded by
     * loadImage and loadLevelScreen.
     */
    public static byte[] imageBuffer;
    public static Animation[] effects;
    /**
     * Positions from loadLevelScreen: the level background, the popup box, the popup pointer and
     * each extra sprite.
     */
    public static int backgroundX;
    public static int backgroundY;
    public static int popupX;
    public static int popupY;
    public static int popupPointerX;
    public static int popupPointerY;
    public static int spriteCount;
    public static int[] spriteXs;
    public static int[] spriteYs;
    /**
     * Entries of the list last built by buildMenu or openMenu.
     */
    public static String[] menuItems;
    public static String[] buttonLabels2;
    /**
     * Rows of the difficulty list, whose row 0 is a heading. In play, index 0 holds the tally
     * message.
     */
    public static String[] listItems;
    public static int listItemCount;
    /**
     * Counts of unlocked levels and difficulties, saved in the progress record. loadProgress
     * raises a stored 0 to 1, and runFrameUpdate state 5 stops them at 4 and 3.
     */
    public static int unlockedLevels;
    public static int unlockedDifficulties;
    /**
     * Best score per level and difficulty at index level * 3 + difficulty. lowestStepsLeft holds
     * one byte per level.
     */
    public static int[] bestScores;
    public static byte[] lowestStepsLeft;
    /**
     * Selects the game mode in updatePlay: 0, 1 and 2 run GameData's easy, medium and hard
     * routines.
     */
    public static byte difficulty;
    /**
     * Set by the career entry of the main menu. It makes level select enforce unlocks, and makes
     * the progress record store the live level and steps left.
     */
    public static boolean careerMode;
    public static byte nextInput;
    /**
     * Current scene of play. hideNotify pauses the level only in scenes other than 19, 9, 6, 18
     * and 12.
     */
    public static byte playScene;
    /**
     * In animateObject, 1 counts the tally into score and any other value into money.
     */
    public static byte actionType;
    /**
     * Set in runFrameUpdate state 5 when finishing a level unlocked the next level or difficulty;
     * state 6 shows a line for each.
     */
    public static boolean levelUnlocked;
    public static boolean difficultyUnlocked;
    /**
     * Size of arrow frame 2, set in play state 2; drawButton uses it to place the cursor.
     */
    public static int handWidth;
    public static int handHeight;
    public static int iconX;

    static {
        isLoaded = false;
        hasSaveRecord = false;
        isPlaying = false;
        resourceStream = null;

        frameRate = 1;
        tickCount2 = 0;
        lastGcTime = 0L;
        prevKeysDown = keyState = keysDown = releasedKeys = 0;
        inputLockFrames = 0;
        leftSoftPressed = false;
        rightSoftPressed = false;
        // Coordinates and rectangles start at -1, so no hit test can match before the first real
        // event or layout.
        pressX = pressY = releaseX = releaseY = dragX = dragY = -1;
        pointerDown = false;
        pointerUp = pointerDragging = softKeyReleasePending = pressEvent = releaseEvent = false;
        dragEvent = painting = keyLayoutLogged = false;
        leftButtonX = leftButtonY = leftButtonWidth = leftButtonHeight = rightButtonX = rightButtonY = rightButtonWidth = rightButtonHeight = lastState = lastSubstate = languageIndex = -1;
        blinkOn = false;
        splashPlayed = savedMainMenuIndex = savedPauseMenuIndex = 0;
        itemHitX = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        itemHitY = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        itemHitWidths = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        itemHitHeight = itemHitCount = entryHitX = entryHitY = entryHitW = entryHitH = -1;
        arrowX = new int[] {-1, -1};
        arrowY = new int[] {-1, -1};
        arrowWidths = new int[] {-1, -1};
        arrowHeights = new int[] {-1, -1};
        pageUpX = pageUpY = pageUpW = pageUpH = pageDownX = pageDownY = pageDownW = pageDownH = animTimer = -1;
        animTick = 0;
        labels = new String[6];
        musicPending = false;
        resultsTopLine = 0;
        leftHitX = leftHitY = leftHitW = leftHitH = rightHitX = rightHitY = rightHitW = rightHitH = -1;
        levelHitX = levelHitY = levelHitW = levelHitH = -1;
        prevHitX = prevHitY = prevHitW = prevHitH = -1;
        nextHitX = nextHitY = nextHitW = nextHitH = -1;
        centerHitX = centerHitY = centerHitW = centerHitH = -1;
        hitBoxesPending = false;
        carouselOrder = new int[3];
        carouselX = new int[4];
        // Four numerator and denominator pairs: the outer slots lie 2/3 of halfSpan from the
        // centre and the inner slots 1/3.
        carouselScale = new int[] {2, 3, 1, 3, 1, 3, 2, 3};
        upArrowX = upArrowY = upArrowW = upArrowH = downArrowX = downArrowY = downArrowW = downArrowH = -1;
        itemAreasRecorded = false;
        itemAreaCount = 0;
        itemLeft = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        itemTop = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        itemTextWidth = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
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
        gridHeight = 88;
        gridWidth = 240;
        gridX = 0;
        gridY = 261;
        needsBgRedraw = true;
        needsCursorRedraw = false;
        needsDigitRedraw = false;
        pressedCell = 1;
        lastKeyCode = igpRecordState = -1;
        igpStore = null;
        creditsAnim = 0;
        creditsFrame = 0;
        creditsDelay = 0;
        creditsDone = false;
        rowGap = 3;
        redrawPending = false;
        messageVisible = false;
        trackPlaying = false;
        entering = false;
        popupHeight = 0;
        extraLines = 0;
        // Stays -1 until a language is chosen or read.
        currentLanguage = -1;
        transitionType = 0;

        loadStep = -1;
        animTick2 = 0;
        pendingSound = -1;
        showStartPrompt = false;
        firstHelpSlots = new int[] {2, 4, 5};
        continueMode = false;

        // 10 means no image in backdropImage, so the first load call always reads its resource.
        backdropId = 10;

        listItems = new String[5];
        bestScores = new int[12];
        lowestStepsLeft = new byte[4];
    }

    public GameCanvas() {
        // 進入全螢幕模式。
        this.setFullScreenMode(true);
        // 建立遊戲主執行緒。
        new Thread(this).start();

        // The thread started above waits in run while displayPending is true, so these edits
        // happen before any frame. Each call adds 1 from its start index on, so entry i gains one
        // for every call that starts at or before it: entries 0 to 4 gain 1, 2, 3, 5 and 6, and
        // every later entry gains 6.
        shiftLevelBanks(0, 1);
        shiftLevelBanks(1, 1);
        shiftLevelBanks(2, 1);
        shiftLevelBanks(3, 1);
        shiftLevelBanks(3, 1);
        shiftLevelBanks(4, 1);
        for (int i = 0; i < GameData.levelBanks.length; i++) { System.out.println(" " + i + ". " + GameData.levelBanks[i]); }
    }

    // 從 startIndex 起每一項都加上 delta。
    private static void shiftLevelBanks(int startIndex, int delta) {
        for (int i = startIndex; i < GameData.levelBanks.length; i++) {
            // Entries are read into a byte in loadLevelImage, so compound assignment
            // narrows and a value past 127 wraps negative.
            GameData.levelBanks[i] += delta;
        }
    }

    // 只讀索引，再跳到指定項目把資料讀進 buffer，傳回讀到的長度；失敗傳回 -1。
    private static int readLibraryChunk(String resourceName, int index, byte[] buffer) {
        try {
            // With loadData false the stream is left open just past the index, so entry 0's data
            // comes next.
            loadLibraryIndex(resourceName, false);
            int startOffset = 0;
            // The loop sums the sizes of all earlier entries, which equals resourceOffsets[index]
            // - resourceOffsets[0]. With offsets 0, 40 and 100, index 2 skips 100 bytes.
            for (int i = 0; i < index; i++) {
                startOffset += resourceOffsets[i + 1] - resourceOffsets[i];
            }
            if (startOffset > 0) {
                resourceStream.skip(startOffset);
            }
            // The value returned is the entry size from the index.
            int length = resourceOffsets[index + 1] - resourceOffsets[index];
            // Here buffer is the parameter, not the text table textData, and it must hold at least
            // length bytes.
            resourceStream.read(buffer, 0, length);
            resourceStream.close();
            resourceStream = null;
            System.gc();
            // The index is dropped after each read, so every chunk read reopens the resource and
            // parses the index again.
            releaseLibrary();
            return length;
        } catch (Exception e) {
            // Any failure, including a missing resource or an index out of range, closes the
            // stream and yields -1.
            closeResourceStream();
            return -1;
        }
    }

    // Closes the shared resource stream after a failed read; a stream never opened is skipped.
    private static void closeResourceStream() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception e) {
        }
        resourceStream = null;
    }

    private static boolean openLibrary(String resourceName) {
        return loadLibraryIndex(resourceName, true);
    }

    // 載入資源庫索引；loadData 為 true 時一併把全部資料讀進快取。
    private static boolean loadLibraryIndex(String resourceName, boolean loadData) {
        // The previous index and cache are dropped first, so at most one library is held at a
        // time.
        releaseLibrary();

        String path = new StringBuffer().append("").append(resourceName).toString();
        try {
            System.gc();
            // Class.getResourceAsStream with a leading '/' resolves from the root of the
            // application's resources. A missing resource gives null, the first read then throws,
            // and the method returns false.
            resourceStream = "a".getClass().getResourceAsStream(path);
            System.gc();
            // Little-endian: bytes 5 and 0 give 5 offsets, which describe 4 entries.
            offsetCount  = ((resourceStream.read() & 0xFF)       );
            offsetCount |= ((resourceStream.read() & 0xFF) <<   8);
            // 載入索引資料。
            resourceOffsets = new int[offsetCount];
            for (int index = 0; index < offsetCount; index++) {
                resourceOffsets[index]  = ((resourceStream.read() & 0xFF)       );
                resourceOffsets[index] |= ((resourceStream.read() & 0xFF) <<   8);
                resourceOffsets[index] |= ((resourceStream.read() & 0xFF) <<  16);
                resourceOffsets[index] |= ((resourceStream.read() & 0xFF) <<  24);
            }
            // 是否需要載入實際資料。
            if (loadData) {
                entryCache = new byte[offsetCount][];
                // Entries are read in order from the position right after the index, so this
                // relies on their data being stored back to back in index order.
                for (int index = 0; index < offsetCount - 1; index++) {
                    int size;
                    // Empty entries leave a null slot in entryCache.
                    if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) > 0) {
                        entryCache[index] = new byte[size];
                        resourceStream.read(entryCache[index]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            }
            // With loadData false the stream is still open here, positioned at the start of the
            // data, for readLibraryChunk to continue.
            return true;
        } catch (Exception e) {
            closeResourceStream();
            return false;
        }
    }

    private static void releaseLibrary() {
        // Dropping the cache does not affect arrays already handed out by getLibraryEntry; their
        // users keep them.
        libraryPath = null;
        resourceOffsets = null;
        entryCache = null;
        offsetCount = 0;
        System.gc();
    }
    private static byte[] getLibraryEntry(int index) {
        return getLibraryEntryData(index, false);
    }

    // 取得資源庫中第 index 項資料；copy 為 true 時傳回快取的副本。
    private static byte[] getLibraryEntryData(int index, boolean copy) {
        byte[] buffer;
        int size;

        // Valid indexes run from 0 to offsetCount - 2, one less than the offset count; zero-size
        // entries also give null.
        if (index < 0 || index >= offsetCount - 1) { return null; }
        if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) { return null; }
        // 快取資料還在。
        if (entryCache != null) {
            // copy true gives the caller a private array it may change. copy false returns the
            // cached array itself, shared with every other caller.
            if (copy) {
                buffer = new byte[size];
                System.arraycopy(entryCache[index], 0, buffer, 0, size);
                return buffer;
            }
            return entryCache[index];
        }
        buffer = null;
        try {
            InputStream streamObject = "a".getClass().getResourceAsStream(libraryPath);
            // The skip covers the 2-byte count and 4 bytes per offset, because offsets count from
            // the start of the data. With 5 offsets, entry offset 100 means skipping 122 bytes.
            streamObject.skip(2 + 4*offsetCount + resourceOffsets[index]);

            buffer = new byte[size];
            streamObject.read(buffer);
            streamObject.close();
        } catch (Exception e) {
            // On failure the error is printed, and the buffer is returned as it stands: null if it
            // was never allocated.
            System.out.println(e.toString() + " in Lib[" + libraryPath + "]->GetData(" + index + ", " + copy + ")");
        }
        System.gc();
        return buffer;
    }

    // 設定文字表；已有文字表時傳回 false。
    private static boolean initTextTable(byte[] textBuffer, byte[] mapBuffer) {
        // A null text array is rejected. A table already present is kept, which is why every
        // language change calls clearTextTable first.
        if (textBuffer == null) {
            throw new IllegalArgumentException();
        }
        if (textData != null) {
            return false;
        }
        textData = textBuffer;
        // 偏移表（可選）。
        if (mapBuffer != null) {
            // Map layout: a 16-bit little-endian count, then that many 16-bit little-endian
            // offsets. getText reads them exactly as it reads those built by buildTextOffsets.
            int count = (mapBuffer[0] & 0xFF) | ((mapBuffer[1] & 0xFF)<<8);
            textOffsets = new short[count];
            for (int index = 0; index < count; index++) {
                textOffsets[index] = (short)( (mapBuffer[index*2+2] & 0xFF) + ((mapBuffer[index*2+3] & 0xFF)<<8) );
            }
        }
        else {
            // 否則依空字元自動計算每段字串的結尾偏移。
            buildTextOffsets();
        }

        return true;
    }

    private static boolean clearTextTable() {
        // Returns whether a text table was present.
        if (textOffsets != null) {
            textOffsets = null;
        }
        if (textData == null) {
            return false;
        }
        textData = null;

        return true;
    }

    private static void buildTextOffsets() {
        // Two passes: first count the zero bytes to size the array, then store the position one
        // past each. For the bytes "ab\0c\0" the offsets are 3 and 5, giving the strings "ab" and
        // "c".
        int count = 0;
        int i, j;
        for (i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                count++;
            }
        }
        textOffsets = new short[count];
        for (i = 0, j = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                textOffsets[j++] = (short)(i + 1);
            }
        }
    }

    public static String getText(int index) {
        String text;
        if (textData != null && index >= 0 && index < textOffsets.length) {
            // & 0xFFFF reads the short as unsigned, so offsets up to 65535 work. With offsets 3
            // and 5, index 1 starts at 3 and has length 5 - 3 - 1 = 1.
            int start = (index == 0) ? 0 : (textOffsets[index - 1] & 0xFFFF);
            int length = (textOffsets[index] & 0xFFFF) - start - 1;
            if (length == 0) {
                // Returning the literal "" here, and in the no-table case below, lets callers that
                // compare with == "" detect empty entries, since equal string literals are one
                // shared instance.
                return "";
            }
            try {
                text = new String(textData, start, length, "ISO-8859-1");
            } catch (Exception e) {
                // Taken when ISO-8859-1 decoding is not supported.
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
            // Uses the shared resourceStream field, so an image load must not overlap a library
            // read.
            if ((resourceStream = "a".getClass().getResourceAsStream(resourceName)) == null) {
                return null;
            }
            // The whole resource is read into the shared imageBuffer in a single read, so imageBuffer must
            // already be allocated and at least as large as the file. Only the bytes returned are
            // decoded.
            int read = resourceStream.read(imageBuffer);
            resourceStream.close();
            resourceStream = null;
            System.gc();
            return Image.createImage(imageBuffer, 0, read);
        } catch (Exception e) {
            // Every failure, including a missing resource, returns null; an open stream is closed.
            closeResourceStream();
            return null;
        }
    }

    private static void loadBackgroundImage() {
        // backdropId records what backdropImage holds: 0 for "/b", 1 for "/m", 2 + n for level
        // image n and 10 for none. A matching value skips the reload.
        if (backdropId == 0) { return; }
        // The old image is dropped before the load so both are never held at once.
        backdropImage = null;
        System.gc();
        try {
            backdropImage = loadImage("/b");
            backdropId = 0;
        } catch (Exception e) {}
    }
    private static void loadMenuImage() {
        // Level select shows "/m", which takes the place of the title backdrop "/b".
        if (backdropId == 1) { return; }
        backdropImage = null;
        System.gc();
        try {
            backdropImage = loadImage("/m");
            backdropId = 1;
        } catch (Exception e) {}
    }

    // 載入目前關卡的圖片；找不到時改用編號較小的圖片。
    private static void loadLevelImage() {
        // levelBank comes from GameData.levelBanks for the current level, as shifted by the
        // constructor.
        byte levelBank = GameData.levelBanks[GameData.currentLevel];
        int index;
        if (backdropId == 2 + levelBank) { return; }
        backdropImage = null;
        System.gc();
        index = levelBank;
        // This tries "/" plus levelBank, then each lower number down to 1 until one loads;
        // backdropId ends as 2 plus the number actually loaded. When a lower number was used, or
        // none loaded, backdropId differs from 2 + levelBank, so the next call loads again.
        while (backdropImage == null && index > 0) {
            try {
                backdropImage = loadImage(new StringBuffer().append("/").append(index).toString());
                if (backdropImage == null) { index--; }
            } catch (Exception e) { index--; }
            backdropId = (byte)(2 + index);
        }
    }

    // 載入指定畫面的背景，並依影格模組算出各物件的位置。
    private static void loadLevelScreen(int screenIndex) {
        byte levelBank = GameData.levelBanks[GameData.currentLevel];
        int size;

        // false keeps the level image, so loadLevelImage can skip reloading it when the bank is
        // unchanged.
        releaseLevelScreen(false);
        GameData.currentScreen = screenIndex;
        // Screen backgrounds live in library "/g" followed by levelBank + 1, one entry per
        // screen, read into imageBuffer. A failed read gives -1, createImage then throws, and
        // backgroundImage stays null.
        size = readLibraryChunk(new StringBuffer().append("/g").append(levelBank+1).toString(), screenIndex, imageBuffer);
        try {
            backgroundImage = Image.createImage(imageBuffer, 0, size);
        } catch (Exception e) {}

        loadLevelImage();
        try {
            // Module 1 places the background, module 2 the popup box, module 3 the popup pointer,
            // and modules from 4 on the extra sprites. Every x gets 120 added; after the
            // adjustments below, backgroundY and popupPointerY end at 289 plus their module y.
            backgroundX = 120 + screenLayouts[GameData.currentLevel].layoutX(screenIndex, 1);
            backgroundY = 260 + screenLayouts[GameData.currentLevel].layoutY(screenIndex, 1) + 20 - 1;
            backgroundY++;
            backgroundY--;
            backgroundY += 10;

            popupX = 120 + screenLayouts[GameData.currentLevel].layoutX(screenIndex, 2);
            // popupY omits the -1, so it ends at 290 plus the module y.
            popupY = 260 + screenLayouts[GameData.currentLevel].layoutY(screenIndex, 2) + 20;
            popupPointerX = 120 + screenLayouts[GameData.currentLevel].layoutX(screenIndex, 3);
            popupPointerY = 260 + screenLayouts[GameData.currentLevel].layoutY(screenIndex, 3) + 20 - 1;
            popupY += 10;
            popupPointerY += 10;

            spriteXs = null;
            spriteYs = null;
            spriteCount = 0;
            // Cleared first, so a failed layout read leaves no sprites from the previous screen.
            spriteCount = screenLayouts[GameData.currentLevel].getFrameModuleCount(screenIndex) - 4;
            // 第 4 個模組之後的都是額外物件。
            if (spriteCount > 0) {
                spriteXs = new int[spriteCount];
                spriteYs = new int[spriteCount];
                for (int index = 0; index < spriteCount; index++) {
                    spriteXs[index] = 120 + screenLayouts[GameData.currentLevel].layoutX(screenIndex, 4 + index);
                    spriteYs[index] = 260 + screenLayouts[GameData.currentLevel].layoutY(screenIndex, 4 + index) + 20 - 1;
                    spriteYs[index] += 10;
                }
            }
        } catch (Exception e) {}
    }

    // 釋放畫面背景；disposeBackdrop 為 true 時一併釋放關卡圖片。
    private static void releaseLevelScreen(boolean disposeBackdrop) {
        // With no background loaded this returns early, so even disposeBackdrop true leaves
        // backdropImage and backdropId unchanged.
        if (backgroundImage == null) { return; }
        backgroundImage = null;
        if (disposeBackdrop) {
            backdropImage = null;
            backdropId = 10;
        }
        System.gc();
    }

    // 主執行緒：每幀更新、定時 GC、重畫並限制幀率，結束時關閉程式。
    public final void run() {
        long lastMillis;
        quitRequested = false;
        while (!quitRequested) {
            if (displayPending) {
                // While displayPending is true this loop spins with no update, paint or wait, so
                // frames are processed only once displayPending is false. Setting quitRequested ends
                // the loop and shuts the application down.
                continue;
            }
            // Sounds start on this thread before painting, never from inside paint.
            playPendingSound();
            // 若距上次 GC 超過約 0.5 秒，再請求一次 GC。
            if ((lastMillis = System.currentTimeMillis()) - lastGcTime > 500L) {
                System.gc();
                lastGcTime = lastMillis;
            }
            // serviceRepaints blocks until paint has run, so each pass of the loop is one complete
            // frame.
            this.repaint();
            this.serviceRepaints();
            // inputLockFrames counts down by one per painted frame and stops at zero.
            if (inputLockFrames > 0) {
                inputLockFrames--;
            }
            if (gameState == 3 && state >= 5 && state < 7) {
                // 此狀態下不限制幀率。
                continue;
            }
            // lastMillis was taken before repaint, so paint time counts toward the budget. A frame
            // that paints in 30 ms waits about 53 ms more.
            while (System.currentTimeMillis() - lastMillis < frameRate * 1000 / 12) {
                // 讓出 CPU，直到本幀時間用完。
                Thread.yield();
            }
        }
        stopAllSounds();
        GloftSPTM.instance.destroyApp(true);
    }



    public final void start() {
        // Once the MIDlet's started flag is set, further calls return at once.
        if (GloftSPTM.started) {
            return;
        }
        // The first call makes the canvas current, lets run start drawing frames, and begins the
        // startup screen.
        if (displayPending) {
            GloftSPTM.started = true;
            display = Display.getDisplay(GloftSPTM.instance);
            display.setCurrent(this);
            displayPending = false;
            gameState = 1;
        }
        frameStartTime = System.currentTimeMillis();
        repaint();
        // On a first run default progress is written, so loadProgress finds a record to read back.
        initProgressIfFirstRun();
        loadProgress();
    }


    public final void hideNotify() {
        // Sound stops whenever the canvas is hidden.
        stopAllSounds();
        // The keypad grid is redrawn in full when the canvas returns.
        needsBgRedraw = true;
        if (inLevel) {
            // Only during play (state 3) outside scene 19: scenes other than 9, 6, 18 and 12 move
            // to state 5, which opens the pause menu, and the pause effect restarts in any of
            // those scenes.
            if (gameState == 3 && state == 3 && 19 != playScene && 19 != playScene && 19 != playScene) {
                if (playScene != 9 && playScene != 6 && playScene != 18 && playScene != 12) {
                    state = 5;
                }
                effects[2].setAnimation(0, 0, true);
            }
            // Sets the first 11 entries, so GameData.dirtyRegions must hold at least 11.
            if (difficulty == 2 && 19 == playScene) {
                for (int i = 0; i < 11; i++) {
                    GameData.dirtyRegions[i] = true;
                }
            }
        }
        // gameState 11 moves to its state 4 while hidden.
        if (gameState == 11) {
            state = 4;
        }
        // showNotify clears this again only when quitRequested is not set.
        displayPending = true;
    }


    public final void showNotify() {
        System.currentTimeMillis();
        // Forces a full redraw of whatever screen is current.
        dirtyFlags = 127;
        // On the quit and reset confirmations and the leave-level confirmation, the highlight
        // returns to the second entry.
        if (gameState == 2 && (state == 10 || state == 11) || gameState == 3 && state == 14) {
            selectedIndex = 1;
        }
        // On the main menu and the start prompt the title sound is requested again, since
        // hideNotify stopped it.
        if (gameState == 2 && (state == 2 || state == 3)) {
            requestSound(0);
        }
        if (!quitRequested) {
            displayPending = false;
        }
    }


    public final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        int gameAction;
        int mask;
        // Game actions are translated into numeric-key codes, so arrows and digits share one mask.
        // The listed raw codes skip this and use mapKey's own table. For example, game action UP
        // goes to mapKey(KEY_NUM2), giving 4.
        if ((gameAction = getGameAction(keyCode)) != 0 && keyCode != 32 && keyCode != 97 && keyCode != 112
                && keyCode != 113 && keyCode != 44 && keyCode != 13) {
            switch (gameAction) {
                case UP:
                    mask = mapKey(KEY_NUM2);
                    break;
                case LEFT:
                    mask = mapKey(KEY_NUM4);
                    break;
                case RIGHT:
                    mask = mapKey(KEY_NUM6);
                    break;
                case DOWN:
                    mask = mapKey(KEY_NUM8);
                    break;
                case FIRE:
                    mask = mapKey(KEY_NUM5);
                    break;
                default:
                    mask = 0;
                    break;
            }
        } else {
            mask = mapKey(keyCode);
        }
        // The mask replaces keysDown, so only the latest key is tracked; pressing a second key
        // while holding the first replaces it.
        keysDown = mask;
        // Soft keys also set the pressed flag that drawSoftKeys reads.
        if (mask == 32768) {
            rightSoftPressed = true;
            return;
        }
        if (mask == 65536) {
            leftSoftPressed = true;
        }
    }


    public final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        int gameAction;
        int mask;
        // Same translation as keyPressed. keyState keeps only bits that were clear at the previous
        // paint, so repeating the key already held adds no new event.
        if ((gameAction = getGameAction(keyCode)) != 0 && keyCode != 32 && keyCode != 97 && keyCode != 112
                && keyCode != 113 && keyCode != 44 && keyCode != 13) {
            switch (gameAction) {
                case UP:
                    mask = mapKey(KEY_NUM2);
                    break;
                case LEFT:
                    mask = mapKey(KEY_NUM4);
                    break;
                case RIGHT:
                    mask = mapKey(KEY_NUM6);
                    break;
                case DOWN:
                    mask = mapKey(KEY_NUM8);
                    break;
                case FIRE:
                    mask = mapKey(KEY_NUM5);
                    break;
                default:
                    mask = 0;
                    break;
            }
        } else {
            mask = mapKey(keyCode);
        }
        keysDown = mask;
    }


    public final void keyReleased(int keyCode) {
        int gameAction;
        int mask;
        if ((gameAction = getGameAction(keyCode)) != 0 && keyCode != 32 && keyCode != 97 && keyCode != 112
                && keyCode != 113 && keyCode != 44 && keyCode != 13) {
            switch (gameAction) {
                case UP:
                    mask = mapKey(KEY_NUM2);
                    break;
                case LEFT:
                    mask = mapKey(KEY_NUM4);
                    break;
                case RIGHT:
                    mask = mapKey(KEY_NUM6);
                    break;
                case DOWN:
                    mask = mapKey(KEY_NUM8);
                    break;
                case FIRE:
                    mask = mapKey(KEY_NUM5);
                    break;
                default:
                    mask = 0;
                    break;
            }
        } else {
            mask = mapKey(keyCode);
        }
        // A key released before the frame saw it is remembered instead of cleared
        if ((prevKeysDown & mask) != 0) {
            // A paint has already seen this press, so the bit can be dropped now.
            keysDown &= ~mask;
        } else {
            // preUpdate removes these bits only after the next paint's edge detection, so a tap
            // shorter than one frame still yields one keyState event.
            releasedKeys |= mask;
        }
        // Any key release clears both soft pressed flags.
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
            // Raw code -5 gives 16416, which is 16384 plus the key-5 bit 32, so it passes every
            // 0x20 test as well as masks that include 0x4000.
            case -5:
                return 16416;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            // Space gives the key-0 bit.
            case 32:
                return 1;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            // Code 44 and several ASCII lower-case letter codes give the left soft bit 65536, just
            // as 13, 108, 111 and 112 give the right soft bit above.
            case 44:
            case 97:
            case 113:
            case 115:
            case 119:
            case 121:
            case 122:
                return 65536;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            // The remaining letter codes come in pairs that repeat a numeric-key or raw-code bit;
            // for example 101 and 114 give the key-1 bit 2.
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
        // When enabled and the left soft bit is new this frame, play moves to the info screen in
        // state 8, which returns to play state 3.
        if (enabled && (keyState & 0x10000) != 0) {
            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            state = 8;
            returnState = 3;
        }
    }


    private static boolean updateMenu(boolean backAllowed) {
        // While the pointer is held, the row under the press point is highlighted again each
        // frame.
        if (pointerDown) {
            for (int i = 0; i < itemHitCount; i++) {
                if (isPressInside(itemHitX[i], itemHitY[i], itemHitWidths[i], itemHitHeight)) {
                    dirtyFlags |= 4;
                    previousIndex = selectedIndex;
                    selectedIndex = i;
                    break;
                }
            }
        }
        // A drag moves the highlight to the row under the finger and clears pointerDown, so the
        // old press position no longer wins.
        if (consumePointerDragged()) {
            for (int i = 0; i < itemHitCount; i++) {
                if (isDragInside(itemHitX[i], itemHitY[i], itemHitWidths[i], itemHitHeight)) {
                    dirtyFlags |= 4;
                    previousIndex = selectedIndex;
                    selectedIndex = i;
                    break;
                }
            }
            pointerDown = false;
        } else if (consumePointerReleased()) {
            for (int i = 0; i < itemHitCount; i++) {
                if (isReleaseInside(itemHitX[i], itemHitY[i], itemHitWidths[i], itemHitHeight)) {
                    dirtyFlags |= 4;
                    previousIndex = selectedIndex;
                    selectedIndex = i;
                    queueKeyEvent(32);
                    break;
                }
            }
        }
        // 0x900 is the key-8 bit 256 plus the bit for raw code -2. The index wraps from the last
        // row to 0.
        if ((keyState & 0x900) != 0) {
            dirtyFlags |= 4;
            previousIndex = selectedIndex;
            selectedIndex = (selectedIndex + 1) % menuItems.length;
        } else if ((keyState & 0x404) != 0) {
            dirtyFlags |= 4;
            previousIndex = selectedIndex;
            selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
        } else if ((keyState & 0x20) != 0) {
            animTimer = 5;
            // When pause entry 1 turns sound on, sound 3 is queued directly, because requestSound
            // drops requests while soundEnabled is still false. When it turns sound off, nothing
            // is queued.
            if (selectedIndex == 1 && !soundEnabled && gameState == 3 && state == 7) {
                pendingSound = 3;
            } else if (selectedIndex == 1 && soundEnabled && gameState == 3 && state == 7) {
                System.out.println("");
            } else {
                requestSound(3);
            }
        } else if ((keyState & 0x8000) != 0 && backAllowed) {
            if (state != 12) {
                System.out.println("Checking Back-2");
                selectedIndex = 0;
                return true;
            }
            dirtyFlags = 0;
            dirtyFlags |= 0x7f;
            state = 0;
            clearMenuState();
            restoreMainMenuIndex();
        }
        // After a select sets animTimer to 5, the sixth call, counting the one that set it,
        // returns true. The value then parks at -1, so it fires only once.
        if (animTimer > 0) {
            animTimer--;
        } else if (animTimer == 0) {
            animTimer = -1;
            return true;
        }
        return false;
    }


    public static void queueKeyEvent(int mask) {
        // Queued bits count as new this frame. The next paint's edge detection overwrites
        // keyState, so they last one frame.
        keyState |= mask;
    }


    private static boolean consumePointerPressed() {
        // Read-and-clear. handleKeypadInput uses these, so keypad touches leave the menu flags
        // alone.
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


    public static boolean consumePointerReleased() {
        // Also clears pointerDown, so the press-highlight loops stop once a release is consumed.
        boolean result = pointerUp;
        pointerDown = false;
        pointerUp = false;
        return result;
    }


    public static boolean consumePointerDragged() {
        boolean result = pointerDragging;
        pointerDragging = false;
        return result;
    }


    public final void pointerPressed(int x, int y) {
        // A new press cancels any pending drag or release in both flag sets.
        pressX = x;
        pressY = y;
        pointerDown = true;
        pointerDragging = false;
        softKeyReleasePending = false;
        pressEvent = true;
        releaseEvent = false;
        dragEvent = false;
        // In gameState 11 with touch enabled, DeviceProfile also gets the raw coordinates.
        if (gameState == 11 && Config.touchEnabled) {
            DeviceProfile.onPointerPressed(x, y);
        }
        // A press on a soft button area only shows its pressed frame; the key event comes from the
        // release test in paint.
        if (isPressInside(leftButtonX, leftButtonY, leftButtonWidth, leftButtonHeight)) {
            leftSoftPressed = true;
            return;
        }
        if (isPressInside(rightButtonX, rightButtonY, rightButtonWidth, rightButtonHeight)) {
            rightSoftPressed = true;
        }
    }


    public final void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        pointerUp = true;
        // softKeyReleasePending tells paint that a release happened and is still waiting to be
        // matched against the soft-button areas.
        softKeyReleasePending = true;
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


    public final void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        pointerDragging = true;
        // A drag clears pointerDown, so press-based highlighting stops and the drag tests take
        // over.
        softKeyReleasePending = false;
        pointerDown = false;
        pressEvent = false;
        releaseEvent = false;
        dragEvent = true;
        if (gameState == 11 && Config.touchEnabled) {
            DeviceProfile.onPointerDragged(x, y);
        }
    }


    public static boolean isReleaseInside(int x, int y, int width, int height) {
        // Edges are inclusive, so the area is width + 1 by height + 1 pixels. A rectangle of -1
        // values matches nothing.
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
        // A landscape canvas shows only a message and stops sound. Setting needsBgRedraw and all
        // dirty bits makes the next portrait frame redraw completely.
        if (getWidth() > getHeight()) {
            stopAllSounds();
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // getText returns the literal "" when there is no text table or the entry is empty, so
            // this reference test catches that case and falls back to fixed strings.
            if (getText(518) != "") {
                titleFont.currentPalette = 0;
                String landscapeMessage = titleFont.wrapText(getText(518), getWidth() / 2, getHeight() / 2, getWidth() - 10,
                        getWidth(), 10, 0);
                titleFont.drawText(graphics, landscapeMessage, getWidth() / 2, getHeight() / 2, 0, 3, 10, 3);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("This game cannot run", getWidth() / 2, getHeight() / 2, 17);
                graphics.drawString("in landscape mode.", getWidth() / 2, getHeight() / 2 + 15, 17);
                graphics.drawString("Please switch your screen", getWidth() / 2, getHeight() / 2 + 35, 17);
                graphics.drawString("back to portrait mode.", getWidth() / 2, getHeight() / 2 + 50, 17);
            }
            needsBgRedraw = true;
            dirtyFlags = 127;
            return;
        }
        try {
            // A paint that arrives while another is running, or after quitting, draws nothing.
            if (painting || quitRequested) {
                return;
            }
            painting = true;
            screenGraphics = graphics;
            this.lastFrameTime = this.frameStartTime;
            this.frameStartTime = System.currentTimeMillis();
            // The measured frame time drives every delayTimer-based screen.
            delayStep = (int) (this.frameStartTime - this.lastFrameTime);
            // A gap of more than 700 ms between paints is handled like the canvas being hidden and
            // shown again: play is paused and a full redraw is forced.
            if (delayStep > 700) {
                hideNotify();
                showNotify();
            }
            // Edge detection: keyState holds only keys down now that were not down last frame. For
            // example, prevKeysDown 0x20 and keysDown 0x24 give keyState 0x4, so a held key fires
            // once.
            keyState = ~prevKeysDown & keysDown;
            prevKeysDown = keysDown;
            // Runs after the edge detection above, so a released soft-button area is not masked by
            // prevKeysDown. Clearing softKeyReleasePending makes each release fire once, and the next frame's
            // edge detection overwrites the queued bit.
            if (gameState != 12 && gameState != 11 && softKeyReleasePending && keyLayoutLogged) {
                if (isReleaseInside(leftButtonX, leftButtonY, leftButtonWidth, leftButtonHeight)) {
                    queueKeyEvent(65536);
                    softKeyReleasePending = false;
                } else if (isReleaseInside(rightButtonX, rightButtonY, rightButtonWidth, rightButtonHeight)) {
                    queueKeyEvent(32768);
                    softKeyReleasePending = false;
                }
            }
            if (lastState != gameState) {
                lastState = gameState;
                lastSubstate = -1;
                System.out.println(new StringBuffer().append("_state : ").append(lastState).toString());
            }
            if (lastSubstate != state) {
                lastSubstate = state;
                System.out.println(new StringBuffer().append("_substate : ").append(lastSubstate).toString());
            }
            // The keypad grid below the play area is drawn first; then pending key releases are
            // applied and the keypad is read.
            drawGrid(screenGraphics);
            preUpdate();
            switch (gameState) {
                case 1: {
                    updateStartup();
                    break;
                }
                case 2: {
                    updateMenuState();
                    break;
                }
                case 3: {
                    updatePlay();
                    break;
                }
                case 5: {
                    runFrameUpdate();
                    break;
                }
                case 6: {
                    titleFont.currentPalette = 0;
                    updateAboutPages();
                    break;
                }
                case 7: {
                    titleFont.currentPalette = 0;
                    runHelpScreens();
                    break;
                }
                case 10: {
                    updateLevelSelect();
                    break;
                }
                case 11:
                case 12: {
                    if (moreGamesNew) {
                        moreGamesNew = false;
                        saveProgress(false);
                    }
                    // DeviceProfile screens receive event codes instead of key bits. The checks
                    // run in order and a later match overrides an earlier one, so right soft (26)
                    // wins over select (25) when both bits are set.
                    int keyEvent = 0;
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
                    if ((keyState & 0x14020) != 0) {
                        keyEvent = 25;
                    }
                    if ((keyState & 0x8000) != 0) {
                        keyEvent = 26;
                    }
                    // handleKey returns true to leave, which goes back to the main menu.
                    boolean exitRequested = DeviceProfile.handleKey(keyEvent);
                    DeviceProfile.draw(screenGraphics);
                    if (exitRequested) {
                        gameState = 2;
                        state = 0;
                    }
                    break;
                }
                default:
                    break;
            }
            // Advanced only for completed screen updates; the exception path leaves it unchanged.
            ++animTick2;
            painting = false;
            return;
        } catch (Exception ex) {
            // An exception in any screen update is printed and that frame is dropped. painting is
            // cleared so the next frame still runs.
            System.out.println(new StringBuffer().append("Paint Ex: ").append(ex).toString());
            ex.printStackTrace();
            painting = false;
            return;
        }
    }


    public static void drawSprites(Graphics gc, boolean resetClip) {
        if (resetClip) {
            // The clip is reset only on request, so callers can limit drawing to a band; it is
            // reset at the end either way.
            gc.setClip(0, 0, 240, 260);
        }
        // Backdrop first, then the screen background at its layout position, then one frame-12
        // sprite at each extra position.
        drawBackdrop();
        gc.drawImage(backgroundImage, backgroundX, backgroundY, Graphics.LEFT | Graphics.TOP);
        if (spriteCount > 0) {
            for (int i = 0; i < spriteCount; i++) {
                spriteSheet.drawFrame(gc, 12, spriteXs[i], spriteYs[i], 0, 0, 0);
            }
        }
        gc.setClip(0, 0, 240, 260);
    }


    private static void drawSpritesAndSoftKey(int rightKeySprite) {
        // Play-area layers, then the right soft key only.
        drawSprites(screenGraphics, true);
        drawSoftKeys(rightKeySprite, -1);
    }


    // Fills the rows from..to with a vertical blue gradient in 5-pixel bands
    private static void drawGradientBand(boolean keepClip, int from, int to) {
        if (!keepClip) {
            screenGraphics.setClip(0, 0, 240, 260);
        }
        // Rounding both ends down to multiples of 5 keeps the bands aligned: from 7 to 12 draws
        // the bands at 5 and 10.
        from = (from / 5) * 5;
        to = (to / 5) * 5;
        for (int y = from; y <= to; y += 5) {
            // Each channel blends linearly from (99, 145, 255) at y 0 to (79, 94, 209) at y 260.
            // At y 130 the integer arithmetic gives (88, 119, 231).
            int r = 79 * y / 260 + 99 * (260 - y) / 260;
            int g = 94 * y / 260 + 145 * (260 - y) / 260;
            int b = 209 * y / 260 + 255 * (260 - y) / 260;
            int rgb = 0xff000000 | (r << 16 | g << 8 | b);
            screenGraphics.setColor(rgb);
            screenGraphics.fillRect(0, y, 240, 5);
        }
    }



    private void updateStartup() {
        switch (state) {
            case 0:
                // State 0 clears the screen, loads the logo from "/gl", and caches the keypad
                // sprite from "/s0" entry 39, so the touch grid can be drawn from the first
                // frames.
                screenGraphics.setClip(0, 0, 240, 260);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 260);
                try {
                    logoImage = Image.createImage("/gl");
                } catch (Exception ignored) {
                }

                animTick2 = 0;
                loadStep = 0;
                delayTimer = 0L;
                state = 1;

                // The whole library is read here and released again once the keypad sprite is
                // cached.
                openLibrary("/s0");

                keypadSprite = new SpriteFont();
                keypadSprite.load(getLibraryEntry(39), 0);
                keypadSprite.buildCache(0, 0, -1, -1);
                keypadSprite.releaseData();
                releaseLibrary();
                return;

            case 1:
                // The logo is drawn centred on (120, 130) over a white screen.
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, 240, 260);
                if (logoImage != null) {
                    screenGraphics.drawImage(logoImage, 120, 130, 3);
                }

                // delayStep is added every frame, so the logo stays up for 3000 ms of elapsed
                // time whatever the frame rate.
                delayTimer += delayStep;
                if (delayTimer >= 3000L) {
                    logoImage = null;
                    System.gc();
                    state = 2;
                    return;
                }
                break;

            case 2:
                // The library opened here stays loaded; startup state 5 and loading steps 0 to 4
                // read further entries from this cache, and step 4 releases it.
                openLibrary("/s0");

                // Entry 0 is the character map that every SpriteFont shares.
                SpriteFont.charMap = getLibraryEntry(0);

                bodyFont = new SpriteFont();
                bodyFont.load(getLibraryEntry(1), 0);
                bodyFont.spacing = 3;
                bodyFont.buildingCache = true;
                // One glyph cache is built per palette while buildingCache is set, then finished
                // together.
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

                RecordStore rs = null;
                try {
                    // Open RecordStore
                    rs = RecordStore.openRecordStore("TopModels", true);
                    // Get number of Records and print it
                    int numRecords = rs.getNumRecords();
                    System.out.println("Index" + numRecords);
                    // On a store with no record 1, getRecord throws, the catch below runs and closes
                    // the store, and no text table is built in this state.
                    byte[] raw = rs.getRecord(1);

                    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                    DataInputStream dis = new DataInputStream(bais);
                    languageIndex = dis.readInt();
                    System.out.println("langIndex - " + languageIndex);
                    currentLanguage = languageIndex;
                    // Languages 0 to 5 use text entry 4 + 2n with offset map 5 + 2n; any other
                    // stored value falls back to language 0's pair.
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
                    closeStore(rs);
                }
                titleLineMarker = getText(1);

                // Entry 17 is the shared sprite sheet used for arrows, soft keys, markers and the
                // cursor.
                spriteSheet = new SpriteFont();
                spriteSheet.load(getLibraryEntry(17), 0);
                spriteSheet.buildCache(0, 0, -1, -1);
                spriteSheet.releaseData();

                state = 5;
                System.out.println("Exception Caught Now");
                return;

            case 5:
                logoImage = null;
                dirtyFlags = 0;
                dirtyFlags |= 127;
                // Entry 38 holds the credits animation, which state 10 plays.
                creditsSprite = new SpriteFont();
                creditsSprite.load(getLibraryEntry(38), 0);
                creditsSprite.buildCache(0, 0, -1, -1);
                creditsSprite.releaseData();
                // No language record was read, so language 0 text is installed for the language
                // menu in state 6. With a stored language the credits come next.
                if (languageIndex == -1) {
                    currentLanguage = 0;
                    initTextTable(getLibraryEntry(4), getLibraryEntry(5));

                    state = 6;
                } else
                    state = 10;
                return;

            case 6:

                // The screen is cleared only while bit 8 is set; openMenu sets every bit on its
                // first call.
                if ((dirtyFlags & 8) != 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.fillRect(0, 0, 240, 260);
                }

                // Texts 34 to 39 become the six language rows, with text 2 as the message. Outside
                // play, openMenu keeps every text in its range.
                openMenu(34, 40, 2, false, 0);
                paintOptionList(false, true);

                if (updateMenu(false)) {
                    // Language n reopens "/s0" and installs text 4 + 2n with map 5 + 2n, replacing
                    // the language 0 table installed in state 5.
                    if (selectedIndex == 0) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(4), getLibraryEntry(5));
                    } else if (selectedIndex == 1) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(6), getLibraryEntry(7));
                    } else if (selectedIndex == 2) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(8), getLibraryEntry(9));
                    } else if (selectedIndex == 3) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(10), getLibraryEntry(11));
                    } else if (selectedIndex == 4) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(12), getLibraryEntry(13));
                    } else if (selectedIndex == 5) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(14), getLibraryEntry(15));
                    }
                    // Kept in step with the record written below, so currentLanguage matches what
                    // the next start will read.
                    currentLanguage = selectedIndex;
                    System.out.println("_menuCurrentSelection " + selectedIndex);

                    byte[] mSaveLanguage = null;
                    // rs is the store variable declared in state 2 of this switch.
                    rs = null;
                    try {
                        // Open RecordStore
                        rs = RecordStore.openRecordStore("TopModels", true);
                        // OutputStream which accepts bytes and helps us convert
                        // any data type to byte array
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // DataOutputStream provides utility to conver any data type
                        // to byte array
                        DataOutputStream dos = new DataOutputStream(baos);

                        dos.writeInt(selectedIndex);
                        // Get the byte array
                        mSaveLanguage = baos.toByteArray();
                        // setRecord overwrites record 1, the record startup state 2 reads the
                        // language int from; saveRecord is the helper that first adds missing
                        // records.
                        rs.setRecord(1, mSaveLanguage, 0, mSaveLanguage.length);
                        System.out.println("mSaveLanguage " + mSaveLanguage);
                        // Close the Store
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        System.out.println("Exception Caught");
                        closeStore(rs);
                    }

                    // titleLineMarker is refreshed from the new table.
                    titleLineMarker = getText(1);
                    state = 10;
                    clearMenuState();

                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.fillRect(0, 0, 240, 260);
                    return;
                }

                break;


            case 7:
                if ((dirtyFlags & 8) != 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.fillRect(0, 0, 240, 260);
                }

                // Two rows, texts 120 and 121, with text 3 as the message.
                openMenu(120, 121, 3, true, 0);
                paintOptionList(false, true);
                if (updateMenu(false)) {
                    // Only the first of the three options turns soundEnabled on; the other two leave
                    // it false.
                    soundEnabled = selectedIndex == 0;

                    menuLabel = titleFont.wrapText(getText(320), 20, 20, 220, 200, 10, 0);
                    state = 8;
                    delayTimer = 0L;

                    clearMenuState();
                    return;
                }

                break;

            case 8:
                // State 8 shows menuLabel from state 7 for 3000 ms of elapsed time, then starts
                // loading.
                delayTimer += delayStep;

                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 260);
                screenGraphics.fillRect(0, 0, 240, 260);

                titleFont.drawText(screenGraphics, menuLabel, 120, 130, 0, 100, 10, 3);
                if (delayTimer >= 3000L) {
                    state = 9;
                    loadStep = 0;
                    return;
                }

                break;

            case 9:
                System.out.println("_loadingStatus : " + loadStep);

                // one loading step per call
                switch (loadStep) {
                    case 0: {
                        buttonSprites = new SpriteFont[21];
                        effects = new Animation[21];
                        buttonSprites[0] = new SpriteFont();
                        buttonSprites[0].load(getLibraryEntry(18), 0);
                        buttonSprites[0].buildCache(0, 0, -1, -1);

                        buttonSprites[0].setPalette(0, new byte[]{0x0, 0x0, 0x25, 0x0});
                        effects[0] = new Animation(0, 90, 100);

                        // The box is five button frames wide plus 4 pixels and is centred on
                        // (120,130); a frame 20 wide gives loadingBoxWidth 104 and loadingBoxX 68.
                        loadingBoxWidth = (buttonSprites[0].frameWidth(0) * 5) + 4;
                        loadingBoxHeight = buttonSprites[0].frameHeight(0) + 4;
                        loadingBoxX = 120 - (loadingBoxWidth >> 1);
                        loadingBoxY = 130 - (loadingBoxHeight >> 1);
                        loadingTitleY = loadingBoxY + buttonSprites[0].frameHeight(0) + 8;
                        int lastFrame = effects[0].sprite.getFrameCount(2) - 1;
                        int frameRect[];
                        menuState = (frameRect = effects[0].sprite.getFrameRect(2, lastFrame))[1] - frameRect[0] - buttonSprites[0].frameWidth(0);

                        buttonSprites[0].releaseData();
                        break;
                    }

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
                        for (int i = 2; i <= 20; i++) {
                            buttonSprites[i] = new SpriteFont();
                            buttonSprites[i].load(getLibraryEntry(i + 17), 0);
                            // Every effect starts centred on (120, 130), using the sprite with its
                            // own index.
                            effects[i] = new Animation(i, 120, 130);
                        }

                        buttonSprites[2].buildCache(0, 0, -1, -1);
                        // buttonSprites[2] draws the menu panels; its palettes 0 to 2 come from
                        // entries 40 to 42.
                        buttonSprites[2].setPalette(0, getLibraryEntry(40));
                        buttonSprites[2].setPalette(1, getLibraryEntry(41));
                        buttonSprites[2].setPalette(2, getLibraryEntry(42));

                        // The last use of "/s0" in the loading sequence.
                        releaseLibrary();
                        System.gc();

                        layoutBaseY = 260 - (arrowSprite.cellHeight(0) << 1) - spriteSheet.cellHeight(16)
                                - (arrowSprite.cellHeight(0) >> 1);

                        labelY = layoutBaseY - (buttonSprites[0].frameHeight(0) >> 1)
                                - (spriteSheet.cellHeight(16) >> 2)
                                - 10;

                        menuAnchorY = labelY;
                        cursorIndex = layoutBaseY;
                        hintY = layoutBaseY - buttonSprites[0].frameHeight(0)
                                - (spriteSheet.cellHeight(16) >> 2) - 2;
                        buttonSprites[0].frameHeight(0);

                        break;
                    }

                    case 5:
                        openLibrary("/sel");
                        carouselSprite = new SpriteFont();
                        carouselSprite.load(getLibraryEntry(0), 0);
                        levelSelectLayout = new SpriteFont();
                        levelSelectLayout.load(getLibraryEntry(1), 0);
                        releaseLibrary();
                        System.gc();
                        // Allocated after "/sel" is released. The first decode that uses it is
                        // loadBackgroundImage in step 8.
                        imageBuffer = new byte[30720];
                        break;


                    case 6:
                        // Four level layouts go into an array of five.
                        screenLayouts = new SpriteFont[5];
                        openLibrary("/gb");
                        for (int i = 0; i < 4; i++) {
                            screenLayouts[i] = new SpriteFont();
                            screenLayouts[i].load(getLibraryEntry(i), 0);
                        }

                        releaseLibrary();
                        System.gc();
                        break;

                    case 7:
                        // DeviceProfile gets the MIDlet, its display and the 240 by 260 play area.
                        DeviceProfile.init(GloftSPTM.instance, GloftSPTM.appDisplay, 240, 260);
                        break;


                    case 8:
                        // The last step goes to the main menu. showStartPrompt makes its first
                        // build show the press-to-start screen.
                        loadSounds();
                        loadBackgroundImage();
                        refreshSlots();
                        gameState = 2;
                        state = 0;
                        showStartPrompt = true;
                        return;
                }
                // This runs only after a loading step that ends with break, so loadStep moves one
                // step per frame; step 3 has no case and only advances the counter, and step 8
                // returns here and never increments.
                drawLoadingScreen(++loadStep);

                break;


            case 10:
                drawCredits(screenGraphics);

                // ADVANCES FROM CREDITS
                if (consumePointerReleased() && (isReleaseInside(150, 0, 90, 30)
                        || isReleaseInside(0, 35, 240, 225) && creditsDone)) {
                    // The skip box, 90 by 30 in the top-right corner, works at once; anywhere
                    // below y 35 works only after the animation has ended. Either way the sound
                    // choice in state 7 follows.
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


    private void refreshSlots() {
        // Called after loading and after a language change, so help labels are wrapped again in
        // the current text; loadLabel ignores slots other than 2, 4 and 5.
        for (int i = 1; i <= 6; i++) {
            loadLabel(i);
        }
    }


    private void updateMenuState() {
        switch (state) {
            case 0:
                // State 0 rebuilds the main menu from texts 8 to 18, keeping one text of the sound
                // pair 13/14, for 10 entries.
                pointerDown = false;
                loadStep = 0;
                buildMenu(8, 19, 3);
                resetArrowScroll();
                buttonSprites[2].currentFrame = -1;

                // Only when soundEnabled is off is menu entry 5 replaced with text 14.
                if (!soundEnabled) {
                    menuItems[5] = getText(14);
                } else {
                    // The first sound is only requested when splashPlayed is 0.
                    if (splashPlayed == 0) {
                        stopAllSounds();
                        requestSound(0);
                    }
                }

                // The title backdrop is reloaded only if another image has replaced it.
                loadBackgroundImage();

                // showStartPrompt is set only when loading finishes, so the press-to-start screen
                // appears once; later returns to state 0 go straight to the menu.
                if (showStartPrompt) {
                    selectedIndex = 0;
                    state = 3;
                    showStartPrompt = false;
                } else
                    state = 2;
                System.gc();
                return;

            case 2:
                // State 2 is the one-entry main menu with side arrows.
                paintSelection(screenGraphics);
                updateMainMenu();
                return;

            case 3:
                // State 3 is the blinking press-to-start prompt over the backdrop.
                screenGraphics.setClip(0, 0, 240, 260);
                if ((dirtyFlags & 8) != 0) {
                    // Clears only bit 0x08, so the backdrop is redrawn on the first frame after
                    // dirtyFlags is reset and not again.
                    dirtyFlags &= 0xFFFFFFF7;
                    drawBackdrop();
                }

                // The prompt shows on 17 of every 35 paints. Each paint that shows it also sleeps
                // 100 ms, which slows the blink.
                if ((animTick2 % 35) < 17) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    screenGraphics.clipRect(0, 0, 240, 260);
                    titleFont.drawString(screenGraphics, getText(6), 120, 218, 1);

                    blinkOn = true;
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                } else if (blinkOn) {
                    // On the first off paint the backdrop is redrawn once to erase the text.
                    blinkOn = false;
                    screenGraphics.setColor(0xFF0000);

                    drawBackdrop();
                }

                // A tap anywhere in the play area counts as pressing 5.
                if (consumePointerReleased()) {
                    if (isReleaseInside(0, 0, 240, 260)) {
                        queueKeyEvent(32);
                    }
                }

                // PROCESSING BUTTON INPUT
                if ((keyState & 0x20) != 0) {
                    state = 2;
                    dirtyFlags = 127;
                    return;
                }
                break;

            // State 10 is the quit confirmation: texts 120 and 121 with message 18, second row
            // highlighted at first.
            case 10:
                if ((dirtyFlags & 8) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawBackdrop();
                }
                // Choosing the first option only sets quitRequested; any other choice resets dirtyFlags
                // and rebuilds the menu from state 0.
                openMenu(120, 121, 18, true, 1);
                paintOptionList(true, true);
                if (updateMenu(false)) {
                    if (selectedIndex == 0) {
                        quitRequested = true;
                    } else {
                        dirtyFlags = 0;
                        dirtyFlags |= 127;
                        state = 0;
                    }
                    clearMenuState();
                    restoreMainMenuIndex();

                    return;
                }
                break;


            // State 11 is the reset confirmation with message 17; row 0 wipes progress and saves
            // it.
            case 11:

                if ((dirtyFlags & 8) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawBackdrop();
                }
                openMenu(120, 121, 17, true, 1);
                paintOptionList(true, true);
                if (updateMenu(false)) {
                    if (selectedIndex == 0) {
                        resetGame();
                        saveProgress(false);
                    }
                    dirtyFlags = 0;
                    dirtyFlags |= 127;
                    clearMenuState();

                    state = 0;
                    restoreMainMenuIndex();
                }
                break;


            case 12: // languages
                if ((dirtyFlags & 8) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawBackdrop();
                }

                // The chosen language is passed as the starting row, so after a change the rebuilt
                // list keeps it highlighted. clearMenuState below makes openMenu rebuild the rows
                // in the new language.
                if (selectedIndex == 0) {
                    openMenu(34, 40, 2, false, 0);
                } else {
                    openMenu(34, 40, 2, false, selectedIndex);
                }

                // Replaces the frame openMenu picked for a span of six (15) with frame 14, which
                // paintOptionList draws 16 pixels lower on this screen.
                panelFrame = 14;

                paintOptionList(true, true);
                drawSoftKeys(16, -1);
                // Back returns to the main menu inside updateMenu.
                if (updateMenu(true)) {
                    if (selectedIndex == 0) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(4), getLibraryEntry(5));
                    } else if (selectedIndex == 1) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(6), getLibraryEntry(7));
                    } else if (selectedIndex == 2) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(8), getLibraryEntry(9));
                    } else if (selectedIndex == 3) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(10), getLibraryEntry(11));
                    } else if (selectedIndex == 4) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(12), getLibraryEntry(13));
                    } else if (selectedIndex == 5) {
                        // open the this section to enable language to be fetched
                        clearTextTable();
                        openLibrary("/s0");
                        initTextTable(getLibraryEntry(14), getLibraryEntry(15));
                    }
                    // The text table keeps its own entries; the rest of "/s0" is let go.
                    releaseLibrary();
                    refreshSlots();
                    currentLanguage = selectedIndex;
                    System.out.println("_menuCurrentSelection " + selectedIndex);

                    byte[] mSaveLanguage = null;
                    RecordStore rs = null;
                    try {
                        // Open RecordStore
                        rs = RecordStore.openRecordStore("TopModels", true);
                        // OutputStream which accepts bytes and helps us convert
                        // any data type to byte array
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // DataOutputStream provides utility to conver any data type
                        // to byte array
                        DataOutputStream dos = new DataOutputStream(baos);

                        dos.writeInt(selectedIndex);
                        // Get the byte array
                        mSaveLanguage = baos.toByteArray();
                        rs.setRecord(1, mSaveLanguage, 0, mSaveLanguage.length);
                        System.out.println("mSaveLanguage " + mSaveLanguage);
                        // Close the Store
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        System.out.println("Exception Caught");
                        closeStore(rs);
                    }

                    // State stays 12; resetting dirtyFlags makes the language screen redraw fully
                    // in the new language.
                    dirtyFlags = 0;
                    dirtyFlags |= 0x7F;
                    state = 12;
                    clearMenuState();
                    return;
                }
                break;
        }
    }

    // Main game canvas: menu building and painting, the highlight arrow animation and the
    // main menu update that moves the game between screens.


    private void updateMainMenu() {
        // Taps become key bits, so one set of key checks handles both input kinds.
        if (consumePointerReleased()) {
            if (isReleaseInside(entryHitX, entryHitY, entryHitW, entryHitH)) {
                queueKeyEvent(32);
            } else if (isReleaseInside(arrowX[0], arrowY[0], arrowWidths[0], arrowHeights[0])) {
                queueKeyEvent(16);
            } else if (isReleaseInside(arrowX[1], arrowY[1], arrowWidths[1], arrowHeights[1])) {
                queueKeyEvent(64);
            }
        }
        // 0x1010 is the key-4 bit 16 plus the bit for raw code -3. The index wraps, and entry 3 is
        // skipped when DeviceProfile reports no soft keys, so from entry 4 the highlight moves to
        // entry 2.
        if ((keyState & 0x1010) != 0) {
            previousIndex = selectedIndex;
            selectedIndex = ((selectedIndex + itemCount) - 1) % itemCount;
            if (!DeviceProfile.hasSoftKeys() && selectedIndex == 3) {
                selectedIndex = ((selectedIndex + itemCount) - 1) % itemCount;
            }
            dirtyFlags |= 4;
        } else if ((keyState & 0x2040) != 0) {
            previousIndex = selectedIndex;
            selectedIndex = (selectedIndex + 1) % itemCount;
            dirtyFlags |= 4;
            if (!DeviceProfile.hasSoftKeys() && selectedIndex == 3) {
                selectedIndex = (selectedIndex + 1) % itemCount;
            }
        } else if ((keyState & 0x4020) != 0) {
            animTimer = 5;
        }
        // Nothing else runs during the countdown, so key presses made during the blink are
        // ignored.
        if (animTimer > 0) {
            animTimer--;
            return;
        }
        if (animTimer == 0) {
            animTimer = -1;
            switch (selectedIndex) {
            // Quick play picks a random unlocked difficulty and level, sets steps left to the
            // level goal, and loads that level's screen for that count before play starts.
            case 0:
                GameData.loaded = false;
                stopAllSounds();
                difficulty = (byte) (GameData.random(unlockedDifficulties) & 0xff);
                GameData.currentLevel = (byte) (GameData.random(unlockedLevels) & 0xff);
                GameData.stepsLeft = GameData.levelGoals[GameData.currentLevel];
                // Level screens are indexed by steps left, so passing the goal shows the
                // full-steps screen.
                loadLevelScreen(GameData.stepsLeft);
                careerMode = false;
                splashPlayed = 0;
                gameState = 0x3;
                state = 0;
                saveMainMenuIndex();
                GameData.setDifficulty(difficulty);
                System.gc();
                break;
            // Career goes to level select, where unlocks are enforced.
            case 1:
                careerMode = true;
                loadStep = 0;
                splashPlayed = 1;
                System.out.println(new StringBuffer().append("_splashplayed - ").append(splashPlayed).toString());
                GameData.currentLevel = 0;
                gameState = 0xa;
                state = 0;
                saveMainMenuIndex();
                System.gc();
                break;
            // Free play goes to level select without unlock limits, starting at level 0 with no
            // steps.
            case 2:
                careerMode = false;
                loadStep = 0;
                splashPlayed = 1;
                gameState = 0xa;
                state = 0;
                saveMainMenuIndex();
                GameData.currentLevel = 0;
                GameData.stepsLeft = 0;
                System.gc();
                break;
            // Entry 3 opens the DeviceProfile screen (gameState 11) and writes the one-byte flag
            // record, which removes the blinking marker beside the entry.
            case 3:
                stopAllSounds();
                requestSound(3);
                dirtyFlags = 0;
                splashPlayed = 0;
                dirtyFlags |= 127;
                resetHandSwing();
                gameState = 0xb;
                state = 0;
                saveMainMenuIndex();
                createIgpRecord();
                System.gc();
                // Language index to label code: 0→0, 1→4, 2→2, 3→1, 4→3, 5→5. Any other index
                // calls no setLanguage.
                if (currentLanguage == 0) {
                    DeviceProfile.setLanguage(getText(4), 0);
                } else if (currentLanguage == 1) {
                    DeviceProfile.setLanguage(getText(4), 4);
                } else if (currentLanguage == 2) {
                    DeviceProfile.setLanguage(getText(4), 2);
                } else if (currentLanguage == 3) {
                    DeviceProfile.setLanguage(getText(4), 1);
                } else if (currentLanguage == 4) {
                    DeviceProfile.setLanguage(getText(4), 3);
                } else if (currentLanguage == 5) {
                    DeviceProfile.setLanguage(getText(4), 5);
                }
                System.out.println(new StringBuffer().append("_lang - ").append(currentLanguage).toString());
                break;
            // Entry 4 opens the language screen in state 12 with row 0 selected.
            case 4:
                dirtyFlags = 0;
                dirtyFlags |= 127;
                resetHandSwing();
                stopAllSounds();
                splashPlayed = 0;
                saveMainMenuIndex();
                selectedIndex = 0;
                state = 0xc;
                break;
            case 5:
                // Must stay in step with the buildMenu filter: with sound on this slot shows text 13,
                // with sound off text 14.
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    menuItems[5] = getText(13);
                    dirtyFlags = 127;
                    requestSound(0);
                } else {
                    menuItems[5] = getText(14);
                    dirtyFlags = 127;
                    stopAllSounds();
                }
                break;
            // Help starts at activeSlot 0, the help menu.
            case 6:
                dirtyFlags = 0;
                dirtyFlags |= 127;
                gameState = 0x7;
                state = 0;
                activeSlot = 0;
                stopAllSounds();
                splashPlayed = 0;
                saveMainMenuIndex();
                selectedIndex = 0;
                System.gc();
                break;
            // About starts at state 2, its first page.
            case 7:
                dirtyFlags = 0;
                dirtyFlags |= 127;
                gameState = 6;
                state = 2;
                stopAllSounds();
                splashPlayed = 0;
                saveMainMenuIndex();
                dirtyFlags = 127;
                dirtyFlags = 127;
                System.gc();
                break;
            // Entry 8 opens the reset confirmation (state 11) and entry 9 the quit confirmation
            // (state 10).
            case 8:
                stopAllSounds();
                splashPlayed = 0;
                dirtyFlags = 0;
                dirtyFlags |= 127;
                resetHandSwing();
                saveMainMenuIndex();
                selectedIndex = 0;
                state = 0xb;
                break;
            case 9:
                stopAllSounds();
                dirtyFlags = 0;
                dirtyFlags |= 127;
                resetHandSwing();
                splashPlayed = 0;
                saveMainMenuIndex();
                selectedIndex = 0;
                state = 0xa;
            }
        }
    }


    private static void buildMenu(int start, int end, int gap) {
        titleFont.currentPalette = 0;
        rowGap = gap;
        lineSpacing = titleFont.lineHeight;
        // Starting at text 8 the range is expected to hold one of the sound on/off pairs 13/14,
        // 41/42, 49/50, 56/57, of which the loop keeps one. itemCount must equal the ids actually
        // kept, or menuItems overflows or keeps null slots. For example 8..19 gives 10 entries,
        // with the kept text of the pair at index 5, the slot updateMainMenu rewrites in case 5.
        if (start == 8) {
            itemCount = (end - start) - 1;
        } else {
            itemCount = end - start;
        }
        menuItems = new String[itemCount];
        int count = 0;
        for (int textId = start; textId < end; textId++) {
            // With soundEnabled the loop keeps the first id of each pair (13, 41, 49, 56), without
            // it the second. openMenu repeats the same filter.
            if (soundEnabled) {
                if (textId == 14 || textId == 42 || textId == 50 || textId == 57) {
                    continue;
                }
                menuItems[count] = getText(textId);
                count++;
            } else {
                if (textId == 13 || textId == 41 || textId == 49 || textId == 56) {
                    continue;
                }
                menuItems[count] = getText(textId);
                count++;
            }
        }
        // The box height adds one extra row; the text height has no gap after the last row.
        // lineSpacing 16, rowGap 4 and five rows give 120 and 96, the sizes used in paintMenu's
        // example.
        menuBoxHeight = (lineSpacing + rowGap) * (itemCount + 1);
        menuTextHeight = (lineSpacing * itemCount) + (rowGap * (itemCount - 1));
        // Every bit is set so the next paint draws the whole list.
        dirtyFlags = 0;
        dirtyFlags |= 127;
        blinkOn = false;
    }


    private static void paintSelection(Graphics graphics) {
        screenGraphics.setClip(0, 0, 240, 260);
        // -9 is ~8: a full redraw clears bit 8 and redraws the backdrop.
        if ((dirtyFlags & 8) != 0) {
            dirtyFlags &= -9;
            drawBackdrop();
        }
        // A selection change redraws only the band from y 151, two lines high: backdrop, panel
        // frame 17, then the centred entry text.
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags &= -5;
            graphics.setClip(0, 151, 240, lineSpacing * 2);
            drawBackdrop();
            buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
            int textWidth = 0;
            // Entry 3's label can be text 516 or 517, depending on DeviceProfile.getVariant, and
            // is drawn in palette 2.
            if (selectedIndex == 3) {
                titleFont.currentPalette = 2;
                String label = menuItems[selectedIndex];
                if (DeviceProfile.getVariant() == 2) {
                    label = getText(516);
                } else if (DeviceProfile.getVariant() == 1) {
                    label = getText(517);
                }
                titleFont.drawString(graphics, label, 120, 151 + lineSpacing, 3);
                textWidth = titleFont.stringWidth(label);
            } else {
                titleFont.drawString(graphics, menuItems[selectedIndex], 120, 151 + lineSpacing, 3);
                textWidth = titleFont.stringWidth(menuItems[selectedIndex]);
            }
            // The touch box is as wide as the text, starts 35 pixels above the middle of the band,
            // and is lineSpacing + 70 high.
            entryHitX = (240 - textWidth) / 2 + 0;
            entryHitY = (151 + (lineSpacing / 2)) - 35;
            entryHitW = textWidth;
            entryHitH = lineSpacing + 70;
            int textLeft = 120 - (textWidth >> 1);
            int highlightWidth = textWidth;
            // For entry 3 with moreGamesNew the right arrow sits 4 pixels closer, matching the
            // narrower width passed to paintHighlightEdges below.
            if (selectedIndex == 3 && moreGamesNew) {
                highlightWidth -= 4;
            }
            // Touch areas of the left and right arrows
            arrowX[0] = 0;
            arrowY[0] = 118;
            // The left area runs from x 0 to just short of the text, and the right area from past
            // the right arrow's rest position to the screen edge. Both start at y 118 and are 70
            // pixels taller than the arrow frames.
            arrowWidths[0] = ((textLeft - spriteSheet.frameWidth(25)) + 1) - 0;
            arrowHeights[0] = spriteSheet.frameHeight(25) + 70;
            arrowX[1] = (textLeft + highlightWidth) + spriteSheet.frameWidth(26) - 1;
            arrowY[1] = 118;
            arrowWidths[1] = 240 - arrowX[1];
            arrowHeights[1] = spriteSheet.frameHeight(26) + 70;
            if (selectedIndex == 3) {
                titleFont.currentPalette = 0;
            }
        }
        stepScroll();
        if ((dirtyFlags & 1) != 0) {
            int textWidth = titleFont.stringWidth(menuItems[selectedIndex]);
            if (selectedIndex == 3) {
                String label = menuItems[selectedIndex];
                if (DeviceProfile.getVariant() == 2) {
                    label = getText(516);
                } else if (DeviceProfile.getVariant() == 1) {
                    label = getText(517);
                }
                textWidth = titleFont.stringWidth(label);
            }
            dirtyFlags &= -2;
            int textLeft = 120 - (textWidth >> 1);
            if (selectedIndex == 3 && moreGamesNew) {
                paintHighlightEdges(textLeft + 0, 152, textWidth - 4, true);
            } else {
                paintHighlightEdges(textLeft + 0, 152, textWidth, true);
            }
            // The marker blinks beside entry 3 for as long as hasIgpRecord is false.
            if (!hasIgpRecord() && selectedIndex == 3) {
                // Blinking marker next to the entry
                if (animTick2 % 10 < 7) {
                    spriteSheet.drawFrame(screenGraphics, 27, 22 + (120 + (titleFont.stringWidth(menuItems[selectedIndex]) / 2)) + 0, 155, 0, 0, 0);
                } else {
                    screenGraphics.setClip(22 + (120 + (titleFont.stringWidth(menuItems[selectedIndex]) / 2)) + 0, 155, spriteSheet.frameWidth(27), spriteSheet.frameHeight(27));
                    drawBackdrop();
                    buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
                }
            }
        }
        screenGraphics.setClip(0, 0, 240, 260);
        if (animTimer > 0) {
            // Blink: odd animTimer values draw in palette 0, even values in palette 1, or palette
            // 2 for entry 3.
            titleFont.currentPalette = 1;
            String label = menuItems[selectedIndex];
            if (selectedIndex == 3) {
                titleFont.currentPalette = 2;
                if (DeviceProfile.getVariant() == 2) {
                    label = getText(516);
                } else if (DeviceProfile.getVariant() == 1) {
                    label = getText(517);
                }
            }
            if ((animTimer % 2) != 0) {
                titleFont.currentPalette = 0;
            }
            titleFont.drawString(graphics, label, 120, 151 + lineSpacing, 3);
        }
    }


    private static void paintMenu(Graphics graphics, int rightKeySprite, int rowX, boolean useArrows, boolean drawBox) {
        // Centres the text block and the box in a 260-pixel-high area. With the sizes above textTop
        // is 82, and boxTop is 70.
        int textTop = (260 - menuTextHeight) / 2;
        int boxTop = (260 - menuBoxHeight) / 2;
        graphics.setClip(0, 0, 240, 260);
        if ((dirtyFlags & 8) != 0) {
            // rowX -1 centres rows at x 120; any other value left-aligns them at rowX.
            if (rowX == -1) {
                menuTextX = 120;
                menuTextAnchor = 1;
            } else {
                menuTextX = rowX;
                menuTextAnchor = 4;
            }
            dirtyFlags &= -9;
            // The help menu (gameState 7) uses the gradient instead of the backdrop.
            if (gameState != 0x7) {
                drawBackdrop();
            } else {
                drawGradientBand(false, 0, 260);
            }
            if (drawBox) {
                // With drawBox, a rounded box 200 pixels wide at x 20 is filled behind the rows.
                graphics.setColor(10576383);
                graphics.fillRoundRect(20, boxTop, 200, menuBoxHeight, 5, 5);
            }
            drawSoftKeys(rightKeySprite, -1);
            titleFont.currentPalette = 1;
            for (int row = 0; row < itemCount; row++) {
                titleFont.drawString(graphics, menuItems[row], menuTextX, textTop + ((lineSpacing + rowGap) * row), menuTextAnchor);
                // Records each row's anchor x, top y and text width. itemHitCount tells how many
                // slots hold valid data.
                itemHitX[row] = menuTextX;
                itemHitY[row] = textTop + ((lineSpacing + rowGap) * row);
                itemHitWidths[row] = titleFont.stringWidth(menuItems[row]);
                itemHitHeight = titleFont.cellHeight(0);
            }
            itemHitCount = itemCount;
            itemsDrawn = true;
        }
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags &= -5;
            int row = 0;
            while (row < itemCount) {
                // A selection change redraws only the old and new highlighted rows.
                if (row == selectedIndex || row == previousIndex) {
                    int textWidth = titleFont.stringWidth(menuItems[row]);
                    int textLeft;
                    if (rowX != -1) {
                        textLeft = rowX;
                    } else {
                        textLeft = 120 - (textWidth >> 1);
                    }
                    if (useArrows) {
                        paintHighlightEdges(textLeft, textTop + ((lineSpacing + rowGap) * row), textWidth, false);
                    } else {
                        // Without arrows, the cursor overlay 7 pixels left of the text is erased
                        // here and redrawn in the animation pass below.
                        drawOverlay(false, textLeft - 7, textTop + ((lineSpacing + rowGap) * row), false);
                    }
                    titleFont.currentPalette = 1;
                    if (selectedIndex == row) {
                        titleFont.currentPalette = 0;
                    }
                    titleFont.drawString(graphics, menuItems[row], menuTextX, textTop + ((lineSpacing + rowGap) * row), menuTextAnchor);
                    titleFont.currentPalette = 1;
                }
                row++;
            }
        }
        titleFont.currentPalette = 1;
        stepScroll();
        if ((dirtyFlags & 1) != 0) {
            int textWidth = titleFont.stringWidth(menuItems[selectedIndex]);
            dirtyFlags &= -2;
            int textLeft;
            if (rowX != -1) {
                textLeft = rowX;
            } else {
                textLeft = 120 - (textWidth >> 1);
            }
            if (useArrows) {
                paintHighlightEdges(textLeft, textTop + ((lineSpacing + rowGap) * selectedIndex), textWidth, true);
            } else {
                drawOverlay(true, textLeft - 7, textTop + ((lineSpacing + rowGap) * selectedIndex), false);
            }
        }
        if (animTimer > 0) {
            titleFont.currentPalette = 1;
            if ((animTimer % 2) != 0) {
                System.out.println(new StringBuffer().append(" ------- : ").append(titleFont.currentPalette).toString());
                titleFont.currentPalette = 0;
            }
            System.out.println(new StringBuffer().append(" _sprFontM.GetCurrentPalette() : ").append(titleFont.currentPalette).toString());
            titleFont.drawString(graphics, menuItems[selectedIndex], menuTextX, textTop + ((lineSpacing + rowGap) * selectedIndex), menuTextAnchor);
        }
    }


    private static void resetArrowScroll() {
        // Also sets previousIndex to 0.
        scrollOffset = 0;
        scrollStep = 0;
        scrollDir = 1;
        previousIndex = 0;
    }


    /**
     * Each side is erased first with a clip one pixel wider on both sides than the arrow frame.
     * This covers the previous position only while scrollOffset changes by at most one per paint.
     * With drawArrows false the arrows are only removed.
     */
    private static void paintHighlightEdges(int x, int y, int textWidth, boolean drawArrows) {
        // The left arrow sits two frame widths left of the text, the right arrow one frame width
        // right of it, each pushed outward by scrollOffset.
        screenGraphics.setClip(((x - (spriteSheet.frameWidth(25) << 1)) - scrollOffset) - 1, y + 1, spriteSheet.frameWidth(25) + 2, spriteSheet.frameHeight(25));
        drawBackdrop();
        // Panel frame 17 at y 151 is redrawn inside the clip, because it lies under the arrows on
        // the main menu.
        buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
        if (drawArrows) {
            spriteSheet.drawFrame(screenGraphics, 25, (x - (spriteSheet.frameWidth(25) << 1)) - scrollOffset, y + 1, 0, 0, 0);
        }
        screenGraphics.setClip(((x + textWidth) + spriteSheet.frameWidth(26) + scrollOffset) - 1, y + 1, spriteSheet.frameWidth(26) + 2, spriteSheet.frameHeight(26));
        drawBackdrop();
        buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
        if (drawArrows) {
            spriteSheet.drawFrame(screenGraphics, 26, (x + textWidth) + spriteSheet.frameWidth(26) + scrollOffset, y + 1, 0, 0, 0);
        }
        screenGraphics.setClip(0, 0, 240, 260);
    }


    // Moves the highlight arrows back and forth by up to five pixels
    private static void stepScroll() {
        if (animTick2 % 1 == 0) {
            dirtyFlags |= 1;
            // From resetArrowScroll's state the offset runs 0 to 5, pauses one call while the
            // direction flips, returns to 0 and pauses again: a 12-call cycle.
            if (scrollStep < 5) {
                scrollOffset += scrollDir * 1;
                scrollStep++;
            } else {
                scrollDir *= -1;
                scrollStep = 0;
            }
        }
    }


    private static void clearMenuState() {
        if (buttonSprites != null && buttonSprites[2] != null) {
            buttonSprites[2].currentFrame = -1;
        }
        // The next openMenu call rebuilds its rows.
        menuOpen = false;
        titleFont.currentPalette = 0;
        // -1 in these slots, itemHitHeight and itemHitCount marks that no rows are recorded.
        for (int i = 0; i < 10; i++) {
            itemHitX[i] = -1;
            itemHitY[i] = -1;
            itemHitWidths[i] = -1;
        }
        itemHitHeight = -1;
        itemHitCount = -1;
    }


    private static void openMenu(int start, int end, int messageId, boolean twoEntries, int initialIndex) {
        if (!menuOpen) {
            // The whole block runs once per list; later calls with menuOpen set do nothing.
            titleFont.currentPalette = 1;
            previousIndex = 0;
            resetArrowScroll();
            // With twoEntries the two entries are texts start and end themselves. Otherwise end is
            // excluded.
            if (twoEntries) {
                menuItems = new String[2];
                menuItems[0] = getText(start);
                menuItems[1] = getText(end);
                if (messageId != -1) {
                    panelMessage = getText(messageId);
                } else {
                    panelMessage = null;
                }
            } else {
                if (messageId != -1) {
                    panelMessage = getText(messageId);
                } else {
                    panelMessage = null;
                }
                // Array sizes must match the ids the loop keeps. The skip case drops one text of a
                // sound pair and the entry at end-2. States 6 and 0xc expect no pair in range.
                // Others drop one text of a pair. For example 40..46 in the skip case keeps 40, 41 or
                // 42, 43, 45.
                if (gameState == 0x3 && state == 5 && !careerMode) {
                    System.out.println("TinyMenu - 1");
                    menuItems = new String[(end - start) - 2];
                } else if (state == 6 || state == 0xc) {
                    System.out.println("TinyMenu - 2");
                    menuItems = new String[(end - start) - 0];
                } else {
                    System.out.println("TinyMenu - 3");
                    menuItems = new String[(end - start) - 1];
                }
                int count = 0;
                for (int textId = start; textId < end; textId++) {
                    if (gameState == 0x3 && state == 5 && !careerMode && textId == end - 2) {
                        // Jumping over end-2 hands the loop end-1, which still goes through the
                        // sound-pair filter.
                        textId++;
                    }
                    if (soundEnabled) {
                        if (textId == 14 || textId == 42 || textId == 50 || textId == 57) {
                            continue;
                        }
                        menuItems[count] = getText(textId);
                        count++;
                    } else {
                        if (textId == 13 || textId == 41 || textId == 49 || textId == 56) {
                            continue;
                        }
                        menuItems[count] = getText(textId);
                        count++;
                    }
                }
            }
            // formatLabel wraps the message between texts 126 and 127 and wraps it to the screen
            // width.
            if (panelMessage != null) {
                panelMessage = formatLabel(panelMessage, 0);
            }
            int rows;
            // A message takes two rows.
            if (panelMessage == null) {
                rows = menuItems.length;
            } else {
                rows = menuItems.length + 2;
            }
            // Row pitch is twice the font height, and the block (one pitch per row plus one) is
            // centred on y 130. Font height 10, three entries and a message give panelRowPitch 20,
            // panelHeight 120, panelY 70 and a first row at panelRowY 81.
            panelRowPitch = titleFont.cellHeight(0) << 1;
            panelHeight = panelRowPitch * (rows + 1);
            panelY = 130 - (panelHeight >> 1);
            panelWidth = 0;
            if (buttonSprites != null && buttonSprites[2] != null) {
                panelWidth = buttonSprites[2].cellWidth(0);
            }
            panelX = 120 - (panelWidth >> 1);
            panelRowY = panelY + (panelRowPitch >> 1) + 1;
            panelTextSpan = end - start;
            // panelFrame is the frame passed to buttonSprites[2].drawFrame in paintOptionList. Ranges
            // of 7 and 8 texts pick their own frame.
            if (twoEntries) {
                if (gameState != 0xb) {
                    panelFrame = 15;
                } else {
                    panelFrame = 24;
                }
            } else if (panelTextSpan == 8) {
                panelFrame = 13;
            } else if (panelTextSpan == 7) {
                panelFrame = 14;
            } else {
                panelFrame = 15;
            }
            dirtyFlags = 0;
            dirtyFlags |= 127;
            // initialIndex is the initially selected entry.
            selectedIndex = initialIndex;
            menuOpen = true;
        }
    }


    private static void paintOptionList(boolean drawPanel, boolean noSoftKeys) {
        // Recomputed from the panel fields on each call, because the drawing loops below advance
        // it.
        panelRowY = panelY + (panelRowPitch >> 1) + 1;
        int extraGap = 0;
        int padW = 0;
        int padH = 0;
        // The sound choice, leave-level, quit, reset and after-level confirmations space rows 10
        // pixels further apart and pad hit boxes by 40 pixels in width and 18 in height.
        if ((gameState == 1 && state == 7) || (gameState == 3 && state == 14) || ((gameState == 2 && (state == 10 || state == 11)) || (gameState == 5 && state == 4))) {
            extraGap = 10;
            padW = 40;
            padH = 18;
        }
        if ((dirtyFlags & 8) != 0) {
            dirtyFlags &= -9;
            screenGraphics.setClip(panelX, panelY, panelWidth, panelHeight);
            screenGraphics.setClip(0, 0, 240, 260);
            if (drawPanel) {
                buttonSprites[2].currentFrame = -1;
                int yOffset = 0;
                if (gameState == 2 && state == 12) {
                    yOffset = 16;
                }
                // The panel is centred on (120, 130), 16 pixels lower on the language screen.
                buttonSprites[2].drawFrame(screenGraphics, panelFrame, 120, 130 + yOffset, 0, 0, 0);
            }
            if (panelMessage != null) {
                if (drawPanel) {
                    // The wrap width equals the panel image width: panelWidth 200 gives panelX 20
                    // and width 200.
                    panelMessage = titleFont.wrapText(panelMessage, 50, 50, 240 - panelX * 2, 260, titleFont.lineHeight, 0);
                }
                titleFont.drawText(screenGraphics, panelMessage, 120, panelRowY, 0, 1000, titleFont.lineHeight(panelMessage), 17);
                panelRowY += 2 * panelRowPitch;
            }
            titleFont.currentPalette = 1;
            for (int row = 0; row < menuItems.length; row++) {
                screenGraphics.setClip(0, 0, 240, 260);
                titleFont.drawString(screenGraphics, menuItems[row], 120, panelRowY + 3, 1);
                int hitWidth = titleFont.stringWidth(menuItems[row]) + padW;
                // Precedence makes this (240 - hitWidth) >> 1, centring the hit area. Text 60 wide plus
                // 40 padding starts at x 70.
                itemHitX[row] = 240 - hitWidth >> 1;
                itemHitY[row] = panelRowY - (padH / 2);
                itemHitWidths[row] = hitWidth;
                panelRowY += panelRowPitch + extraGap;
            }
            itemHitHeight = titleFont.cellHeight(0) + padH;
            itemHitCount = menuItems.length;
            if (!noSoftKeys) {
                drawSoftKeys(-1, 17);
            }
        }
        // The full-redraw loop advanced panelRowY, so it is reset to the first row, past the two
        // message rows. Rows below must keep the same panelRowPitch + i pitch.
        panelRowY = panelY + (panelRowPitch >> 1) + 1;
        if (panelMessage != null) {
            panelRowY += 2 * panelRowPitch;
        }
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags &= -5;
            for (int row = 0; row < menuItems.length; row++) {
                if (row == selectedIndex || row == previousIndex) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    titleFont.currentPalette = 1;
                    if (row == previousIndex) {
                        // The old row's cursor is erased before its text is redrawn.
                        drawOverlay(false, (120 - (titleFont.stringWidth(menuItems[row]) >> 1)) - 7, panelRowY + 3, drawPanel);
                    }
                    if (row == selectedIndex) {
                        titleFont.currentPalette = 0;
                        int textWidth = titleFont.stringWidth(menuItems[row]);
                        // The cursor sits 7 pixels left of the text. handX and handY are kept so
                        // the animation pass below can redraw it.
                        handX = 120 - (textWidth >> 1) - 7;
                        handY = panelRowY;
                        drawOverlay(false, (120 - (textWidth >> 1)) - 7, panelRowY + 3, drawPanel);
                    }
                    titleFont.drawString(screenGraphics, menuItems[row], 120, panelRowY + 3, 1);
                }
                panelRowY += panelRowPitch + extraGap;
            }
            titleFont.currentPalette = 1;
        }
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= -2;
            stepScroll();
            // The animation pass redraws the cursor at the stored position with the current
            // scrollOffset.
            drawOverlay(true, handX, handY + 3, drawPanel);
        }
        if (animTimer > 0) {
            panelRowY = panelY + (panelRowPitch >> 1) + 1;
            if (panelMessage != null) {
                panelRowY += 2 * panelRowPitch;
            }
            panelRowY += (panelRowPitch + extraGap) * selectedIndex;
            if ((animTimer % 2) == 0) {
                titleFont.currentPalette = 1;
            } else {
                titleFont.currentPalette = 0;
            }
            titleFont.drawString(screenGraphics, menuItems[selectedIndex], 120, panelRowY + 3, 1);
        }
    }

    /**
     * All state is static and shared between passes. Drawing assumes a play area 240 pixels wide and
     * 260 tall, with backdropImage filling the strip from y 260 down.
     */


    private static void drawBackdrop() {
        int yOffset;
        // On the main menu the backdrop's bottom edge sits at y 260; elsewhere it sits 30 pixels
        // lower, at y 290. Anchor 36 is Graphics.LEFT | Graphics.BOTTOM.
        if (gameState == 2) {
            yOffset = 0;
        } else {
            yOffset = 20;
        }
        if (gameState != 2) {
            yOffset += 10;
        }
        screenGraphics.drawImage(backdropImage, 0, 260 + yOffset, 36);
        // An image narrower than 240 pixels is drawn a second time to its right to fill the width.
        if (backdropImage.getWidth() < 240) {
            screenGraphics.drawImage(backdropImage, backdropImage.getWidth(), 260 + yOffset, 36);
        }
    }


    /**
     * Wrap width is (lineHeight + 3) * 2 because + binds before <<: text width 50 gives 106.
     */
    private static String formatLabel(String text, int fontId) {
        if (GameCanvas.getText(126) != null) {
            text = new StringBuffer().append(GameCanvas.getText(126)).append(text).toString();
        }
        if (GameCanvas.getText(127) != null) {
            text = new StringBuffer().append(text).append(GameCanvas.getText(127)).toString();
        }
        SpriteFont font = GameCanvas.fontFor(fontId);
        int lineHeight = font.lineHeight(text);
        return font.wrapText(text, 0, 0, 240, (lineHeight + 3 << 1) + 0, lineHeight, fontId);
    }


    /**
     * Any fontId other than 0, 1 or 2 gives null, which formatLabel would then dereference.
     */
    private static SpriteFont fontFor(int fontId) {
        switch (fontId) {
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


    private static void saveMainMenuIndex() {
        // selectedIndex is shared by every menu, so it is saved before leaving the main menu.
        savedMainMenuIndex = selectedIndex;
    }


    private static void restoreMainMenuIndex() {
        selectedIndex = savedMainMenuIndex;
    }


    private static void savePauseMenuIndex() {
        savedPauseMenuIndex = selectedIndex;
    }


    private static void restorePauseMenuIndex() {
        selectedIndex = savedPauseMenuIndex;
        // Also resets the panel sprite frame so the menu redraws its panel.
        if (buttonSprites != null && buttonSprites[2] != null) {
            GameCanvas.buttonSprites[2].currentFrame = -1;
        }
    }


    private static void loadLabels(int item) {
        GameCanvas.labels[0] = GameCanvas.getText(96);
        // item * 3 is the index of the level's first score, for difficulty 0.
        GameCanvas.labels[3] = GameData.formatScore(bestScores[3 * item]);
        GameCanvas.labels[1] = GameCanvas.getText(98);
        GameCanvas.labels[4] = GameData.formatScore(bestScores[3 * item + 1]);
        GameCanvas.labels[2] = GameCanvas.getText(100);
        GameCanvas.labels[5] = GameData.formatScore(bestScores[3 * item + 2]);
        // Resets the ticker so the first pair is drawn at once, since 0 & 0x1F is 0.
        animTick = 0;
    }


    private static void drawLevelSelectBackdrop() {
        int y = GameCanvas.levelSelectLayout.layoutY(0, 0);
        y += 260;
        // Anchor 20 is TOP | LEFT, so the image's top edge sits 260 below layout row 0's y.
        screenGraphics.drawImage(GameCanvas.backdropImage, 0, y, 20);
    }


    private static void initButtons() {
        // Texts 113 and 114 label two buttons at (175, 5) and (175, 25). Releases on them in level
        // select state 4 queue the bits of raw codes -1 and -2.
        GameCanvas.buttonLabels2 = new String[2];
        GameCanvas.buttonLabels2[0] = GameCanvas.getText(113);
        GameCanvas.buttonLabels2[1] = GameCanvas.getText(114);
        for (int i = 0; i < 2; ++i) {
            GameCanvas.drawButton(0, i, GameCanvas.buttonLabels2[i], false);
        }
    }


    private static void drawButton(int frame, int row, String label, boolean setHand) {
        // Rows are 20 pixels apart from y 5, matching the tap areas in updateLevelSelect case 4.
        int y = 5 + row * 20;
        // The clip covers one button frame; its label is drawn at x 205, to the right of it.
        screenGraphics.setClip(175, y, arrowSprite.frameWidth(frame), arrowSprite.cellHeight(frame));
        arrowSprite.drawFrame(screenGraphics, frame, 175, y, 0, 0, 0);
        titleFont.drawString(screenGraphics, label, 205, y + (arrowSprite.cellHeight(frame) >> 2) - 1, 1);
        if (setHand) {
            // The cursor point is placed an eighth of handWidth in from the button's left edge and
            // a quarter of handHeight down.
            handX = 175 + (handWidth >> 3);
            handY = y + (handHeight >> 2);
            System.out.println(new StringBuffer().append("_handX - ").append(handX).toString());
            System.out.println(new StringBuffer().append("_handY - ").append(handY).toString());
        }
    }


    private static void paintLevelSelect() {
        GameData.levelTitle = GameCanvas.getText(69 + GameData.currentLevel * 4);
        // A full redraw happens while the carousel is still moving or when dirty bit 8 is set.
        // Setting carouselStep to 2 lets the single advanceCarouselStep below land on the settled step 3.
        if (!GameCanvas.isSettled() || (dirtyFlags & 8) != 0) {
            if ((dirtyFlags & 8) != 0) {
                carouselStep = 2;
            }
            dirtyFlags &= -9;
            screenGraphics.setClip(0, 0, 240, 260);
            GameCanvas.drawLevelSelectBackdrop();
            GameCanvas.advanceCarouselStep();
            GameCanvas.drawCarousel();
        } else if (GameData.currentLevel >= 0) {
            // While tickCount2 is above zero, the carousel is redrawn on settled frames too.
            if (tickCount2 > 0) {
                carouselStep = 2;
                GameCanvas.drawLevelSelectBackdrop();
                GameCanvas.advanceCarouselStep();
                GameCanvas.drawCarousel();
            }
            int y = levelSelectLayout.layoutY(0, 1);
            y += 260;
            // On settled frames only the title strip is redrawn, so the arrows can move.
            screenGraphics.setClip(0, y + 2, 240, spriteSheet.frameHeight(25) + 2);
            GameCanvas.drawLevelSelectBackdrop();
            String title = GameCanvas.getText(69 + GameData.currentLevel * 4);
            titleFont.drawString(screenGraphics, title, 120, y + 2 + 4, 17);
            GameCanvas.stepScroll();
            // The left arrow sits one and a half frame widths left of the title, the right arrow
            // one frame width right of it, each pushed outward by scrollOffset.
            spriteSheet.drawFrame(screenGraphics, 25, 120 - titleFont.stringWidth(title) / 2 - spriteSheet.frameWidth(25) * 3 / 2 - scrollOffset, y + 3, 0, 0, 0);
            spriteSheet.drawFrame(screenGraphics, 26, 120 + titleFont.stringWidth(title) / 2 + spriteSheet.frameWidth(26) - 2 + scrollOffset, y + 3, 0, 0, 0);
            screenGraphics.setClip(0, 0, 240, 260);
            if (hitBoxesPending) {
                // Touch areas of the arrows and the title, widened for easier tapping.
                leftHitX = 120 - titleFont.stringWidth(title) / 2 - spriteSheet.frameWidth(25) * 3 / 2 - 5;
                leftHitY = y - 1;
                GameCanvas.leftHitW = spriteSheet.frameWidth(25) + 5;
                GameCanvas.leftHitH = spriteSheet.frameHeight(25);
                GameCanvas.rightHitX = 120 + titleFont.stringWidth(title) / 2 + spriteSheet.frameWidth(26) - 2;
                GameCanvas.rightHitY = y - 1;
                rightHitW = spriteSheet.frameWidth(26) + 5;
                rightHitH = spriteSheet.frameHeight(26);
                levelHitX = (240 - titleFont.stringWidth(title)) / 2;
                levelHitY = y + 2;
                levelHitW = titleFont.stringWidth(title);
                levelHitH = titleFont.cellHeight(0);
                leftHitX -= 30;
                GameCanvas.leftHitW += 30;
                GameCanvas.leftHitH += 20;
                rightHitW += 30;
                rightHitH += 20;
                levelHitH += 20;
                hitBoxesPending = false;
            }
            bodyFont.shadowOn = 1;
            y = levelSelectLayout.layoutY(0, 2);
            y += 260;
            String subtitle = GameCanvas.getText(72 + GameData.currentLevel * 4);
            // The subtitle, text 72 + 4 * level, is skipped when it reads "0"; otherwise text 85
            // is appended.
            if (!subtitle.trim().equals("0")) {
                subtitle = new StringBuffer().append(subtitle).append(GameCanvas.getText(85)).toString();
                bodyFont.drawString(screenGraphics, subtitle, 120, y, 17);
            }
            int iconCount = GameData.currentLevel + 1;
            int iconStep = spriteSheet.frameWidth(12);
            // Icons are 1.25 frame widths apart: a 16-pixel frame gives 20.
            iconStep += iconStep >> 2;
            int labelWidth = bodyFont.stringWidth(GameCanvas.getText(86));
            // The label and currentLevel + 1 icons are centred together as one line.
            int labelX = (240 - labelWidth - iconStep * iconCount - 2) / 2;
            y = levelSelectLayout.layoutY(0, 3);
            y += 260;
            bodyFont.drawString(screenGraphics, GameCanvas.getText(86), labelX, y, 20);
            bodyFont.shadowOn = 0;
            int iconLeft = labelX += bodyFont.stringWidth(GameCanvas.getText(86)) + 1;
            for (int i = 0; i < iconCount; ++i) {
                spriteSheet.drawFrame(screenGraphics, 12, iconLeft + i * iconStep, y - 3, 0, 0, 0);
            }
            // Every 32 frames the ticker switches to the next of the three label pairs.
            if ((animTick++ & 0x1F) == 0) {
                int lineHeight = titleFont.lineHeight;
                int halfSpacing = titleFont.spacing >> 1;
                y = levelSelectLayout.layoutY(0, 4) + 260 + 10;
                screenGraphics.setClip(0, y - lineHeight, 240, lineHeight + halfSpacing);
                GameCanvas.drawLevelSelectBackdrop();
                // animTick was already incremented, so old values 0, 32, 64 and 96 give pairs 0,
                // 1, 2 and then 0 again.
                String tickerText = labels[(animTick >> 5) % 3];
                tickerText = new StringBuffer().append(tickerText).append(" ").append(labels[(animTick >> 5) % 3 + 3]).toString();
                titleFont.drawString(screenGraphics, tickerText, 120, y, 33);
                screenGraphics.setClip(spriteSheet.frameWidth(16) << 1, y + halfSpacing, 240 - (spriteSheet.frameWidth(17) << 1) - (spriteSheet.frameWidth(16) << 1), lineHeight + halfSpacing << 1);
                GameCanvas.drawLevelSelectBackdrop();
                screenGraphics.setClip(0, 0, 240, 260);
            }
            // A locked level in career mode shows text 68.
            if (GameData.currentLevel >= unlockedLevels && careerMode) {
                y = levelSelectLayout.layoutY(0, 5);
                y += 260;
                titleFont.drawString(screenGraphics, GameCanvas.getText(68), 120, y, 17);
            }
        }
        if (GameData.currentLevel >= unlockedLevels && careerMode) {
            GameCanvas.drawSoftKeys(16, -1);
        } else {
            GameCanvas.drawSoftKeys(16, -1);
        }
    }


    private static void computeLayout() {
        int halfSpan;
        if ((halfSpan = (levelSelectLayout.layoutX(0, 9) - levelSelectLayout.layoutX(0, 7)) / 2) < 0) {
            halfSpan *= -1;
        }
        // halfSpan is half the absolute distance between layout columns 7 and 9. Each slot is 120 minus
        // (left two) or plus (right two) halfSpan scaled by a carouselScale ratio. Multiplying before
        // dividing keeps precision: halfSpan 40 with 3/4 gives 30, so the slot x is 90. carouselScale
        // needs eight entries with nonzero odd ones.
        carouselX[0] = 120 + halfSpan * carouselScale[0] / carouselScale[1] * -1;
        carouselX[1] = 120 + halfSpan * carouselScale[2] / carouselScale[3] * -1;
        carouselX[2] = 120 + halfSpan * carouselScale[4] / carouselScale[5] * 1;
        carouselX[3] = 120 + halfSpan * carouselScale[6] / carouselScale[7] * 1;
    }


    private static void selectItem(int item, int direction) {
        GameCanvas.setCarousel(item, direction, 0);
    }


    /**
     * Neighbours wrap over exactly four items: item 0 gives order 3,0,1 and item 3 gives 2,3,0.
     */
    private static void setCarousel(int item, int direction, int step) {
        GameCanvas.carouselOrder[0] = item - 1 < 0 ? 3 : item - 1;
        GameCanvas.carouselOrder[1] = item;
        GameCanvas.carouselOrder[2] = item + 1 == 4 ? 0 : item + 1;
        GameCanvas.slideDirection = direction;
        GameCanvas.carouselStep = step;
    }


    private static boolean isSettled() {
        // Step 3 is the resting state of the carousel.
        if (GameCanvas.carouselStep == 3) {
            return true;
        }
        return false;
    }


    private static void advanceCarouselStep() {
        // setCarousel starts at step 0, so each move paints slices at steps 1 and 2, then the
        // resting frame at step 3.
        if (GameCanvas.carouselStep < 4) {
            ++GameCanvas.carouselStep;
        }
    }


    /**
     * carouselStep is the animation step. Steps 1 and 2 draw two resized slices between carouselX slots.
     * Step 3 draws the three items at rest and records their hit boxes. slideDirection 1 slides toward the
     * next item, 2 toward the previous, and 0 draws no slide.
     */
    private static void drawCarousel() {
        if (GameCanvas.carouselStep == 3) {
            // moduleSizes holds a width byte then a height byte per module, read unsigned with &
            // 0xFF. Side items use odd frames (order*2+1) and the centre item the even frame. Each
            // item is centred midway between two layout columns, shifted by 120, and
            // bottom-aligned on layout row 6.
            int prevX = (levelSelectLayout.layoutX(0, 7) + levelSelectLayout.layoutX(0, 8)) / 2 + 120 - (carouselSprite.moduleSizes[(carouselOrder[0] * 2 + 1 << 1) + 0] & 0xFF) / 2;
            int sideY = levelSelectLayout.layoutY(0, 6) + 260 - (carouselSprite.moduleSizes[(carouselOrder[0] * 2 + 1 << 1) + 1] & 0xFF);
            carouselSprite.drawFrame(screenGraphics, carouselOrder[0] * 2 + 1, prevX, sideY, 0);
            prevHitX = prevX;
            prevHitY = sideY;
            prevHitW = carouselSprite.cellWidth(carouselOrder[0] * 2 + 1);
            prevHitH = carouselSprite.cellHeight(carouselOrder[0] * 2 + 1);
            int midX = (levelSelectLayout.layoutX(0, 8) + levelSelectLayout.layoutX(0, 9)) / 2 + 120 - (carouselSprite.moduleSizes[(carouselOrder[1] * 2 << 1) + 0] & 0xFF) / 2;
            int midY = levelSelectLayout.layoutY(0, 6) + 260 - (carouselSprite.moduleSizes[(carouselOrder[1] * 2 << 1) + 1] & 0xFF);
            carouselSprite.drawFrame(screenGraphics, carouselOrder[1] * 2, midX, midY, 0);
            centerHitX = midX;
            centerHitY = midY;
            centerHitW = carouselSprite.cellWidth(carouselOrder[1] * 2);
            centerHitH = carouselSprite.cellHeight(carouselOrder[1] * 2);
            int nextX = (levelSelectLayout.layoutX(0, 9) + levelSelectLayout.layoutX(0, 10)) / 2 + 120 - (carouselSprite.moduleSizes[(carouselOrder[2] * 2 + 1 << 1) + 0] & 0xFF) / 2;
            sideY = levelSelectLayout.layoutY(0, 6) + 260 - (carouselSprite.moduleSizes[(carouselOrder[2] * 2 + 1 << 1) + 1] & 0xFF);
            carouselSprite.drawFrame(screenGraphics, carouselOrder[2] * 2 + 1, nextX, sideY, 0);
            nextHitX = nextX;
            nextHitY = sideY;
            nextHitW = carouselSprite.cellWidth(carouselOrder[2] * 2 + 1);
            nextHitH = carouselSprite.cellHeight(carouselOrder[2] * 2 + 1);
            // Makes paintLevelSelect compute the arrow and title hit boxes once, on its next settled
            // pass.
            hitBoxesPending = true;
            return;
        }
        if (GameCanvas.carouselStep == 1) {
            if (GameCanvas.slideDirection == 1) {
                GameCanvas.drawSlice(carouselOrder[0] * 2, 1, 8, 10);
                GameCanvas.drawSlice(carouselOrder[1] * 2, 3, 7, 10);
            } else if (GameCanvas.slideDirection == 2) {
                GameCanvas.drawSlice(carouselOrder[1] * 2, 0, 7, 10);
                GameCanvas.drawSlice(carouselOrder[2] * 2, 2, 8, 10);
            }
        } else if (GameCanvas.carouselStep == 2) {
            if (GameCanvas.slideDirection == 1) {
                GameCanvas.drawSlice(carouselOrder[0] * 2, 0, 7, 10);
                GameCanvas.drawSlice(carouselOrder[1] * 2, 2, 8, 10);
            } else if (GameCanvas.slideDirection == 2) {
                GameCanvas.drawSlice(carouselOrder[1] * 2, 1, 8, 10);
                GameCanvas.drawSlice(carouselOrder[2] * 2, 3, 7, 10);
            }
        }
    }


    private static void drawSlice(int frame, int slot, int num, int den) {
        // scaledModule leaves the result size in SpriteFont.scaledWidth and scaledHeight, so they
        // are read right after it. The slice is shrunk to 8/10 or 7/10, bottom-aligned on layout
        // row 6 and centred on its slot x.
        int x = carouselX[slot];
        int y = levelSelectLayout.layoutY(0, 6) + 260;
        byte[] pixels = carouselSprite.scaledModule(frame, num, den);
        y -= SpriteFont.scaledHeight;
        x -= SpriteFont.scaledWidth / 2;
        carouselSprite.drawPixels(screenGraphics, pixels, x, y, SpriteFont.scaledWidth, SpriteFont.scaledHeight);
    }


    private static void updateLevelSelect() {
        switch (state) {
            case 0: {
                // State 0 stops the level track if one is still playing, then reloads progress and
                // shows the carousel on the newest unlocked level.
                if (trackPlaying) {
                    GameCanvas.stopAllSounds();
                    trackPlaying = false;
                }
                // loadedLevel keeps the saved level before currentLevel moves to unlockedLevels - 1;
                // loadedStepsLeft keeps the saved value.
                GameCanvas.loadProgress();
                loadedLevel = GameData.currentLevel;
                GameData.currentLevel = unlockedLevels - 1;
                GameCanvas.computeLayout();
                GameCanvas.selectItem(GameData.currentLevel, 0);
                loadedStepsLeft = GameData.stepsLeft;
                GameCanvas.loadMenuImage();
                delayTimer = -1L;
                state = 1;
                GameCanvas.loadLabels(GameData.currentLevel);
                return;
            }
            case 1: {
                GameCanvas.paintLevelSelect();
                // Taps on the centre item or the title select; taps on a side item or an arrow
                // move.
                if (GameCanvas.consumePointerReleased()) {
                    if (GameCanvas.isReleaseInside(centerHitX, centerHitY, centerHitW, centerHitH)) {
                        GameCanvas.queueKeyEvent(32);
                    } else if (GameCanvas.isReleaseInside(prevHitX, prevHitY, prevHitW, prevHitH)) {
                        GameCanvas.queueKeyEvent(16);
                    } else if (GameCanvas.isReleaseInside(nextHitX, nextHitY, nextHitW, nextHitH)) {
                        GameCanvas.queueKeyEvent(64);
                    } else if (GameCanvas.isReleaseInside(levelHitX, levelHitY, levelHitW, levelHitH)) {
                        GameCanvas.queueKeyEvent(32);
                    } else if (GameCanvas.isReleaseInside(leftHitX, leftHitY, GameCanvas.leftHitW, GameCanvas.leftHitH)) {
                        GameCanvas.queueKeyEvent(16);
                    } else if (GameCanvas.isReleaseInside(GameCanvas.rightHitX, GameCanvas.rightHitY, rightHitW, rightHitH)) {
                        GameCanvas.queueKeyEvent(64);
                    }
                }
                if ((keyState & 0x2040) != 0) {
                    // Levels wrap from 3 back to 0; direction 1 slides toward the next item.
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
                // The right soft key returns to the main menu.
                if ((keyState & 0x8000) != 0) {
                    gameState = 2;
                    state = 0;
                    GameCanvas.restoreMainMenuIndex();
                    dirtyFlags = 127;
                    return;
                }
                // Only the key-5 bit or raw -5's 16384 bit continues from here.
                if ((keyState & 0x4020) == 0) return;
                splashPlayed = 0;
                System.out.println(new StringBuffer().append("_splashplayed - ").append(splashPlayed).toString());
                GameCanvas.stopAllSounds();
                // With careerMode, only items below unlockedLevels start. Picking the saved level again
                // in levelInProgress resumes it with the saved value.
                if (careerMode) {
                    if (GameData.currentLevel < unlockedLevels) {
                        gameState = 5;
                        state = 0;
                        GameCanvas.requestSound(3);
                        if (levelInProgress && loadedLevel == GameData.currentLevel) {
                            GameCanvas.loadProgress();
                            GameCanvas.loadLevelScreen(GameData.stepsLeft);
                            careerMode = true;
                            gameState = 3;
                            state = 0;
                            GameData.startTrack(GameCanvas.difficulty);
                            dirtyFlags = 127;
                        } else {
                            // Starting fresh clears the in-progress flag and saves it; gameState 5
                            // then shows the level intro.
                            levelInProgress = false;
                            GameData.resultShown = false;
                            GameCanvas.saveProgress(false);
                        }
                    }
                } else {
                    // Free play goes to state 3 to set steps left.
                    state = 3;
                    GameCanvas.requestSound(3);
                }
                return;
            }
            // Sets the floor minStepsLeft. It is 0 for earlier levels, and for unlockedLevels - 1 when
            // finalLevelCleared. It is the saved value when resuming that same level in levelInProgress.
            // In every other case it is the goal itself, which pins the value.
            case 3: {
                // The full-steps screen is loaded first; state 4 lowers steps left from there.
                GameCanvas.loadLevelScreen(GameData.levelGoals[GameData.currentLevel]);
                GameData.pendingA = 0;
                GameData.pendingB = 0;
                if (GameData.currentLevel < unlockedLevels - 1) {
                    GameData.showMessage(GameCanvas.getText(66));
                    minStepsLeft = 0;
                } else if (GameData.currentLevel == unlockedLevels - 1) {
                    if (finalLevelCleared) {
                        minStepsLeft = 0;
                        GameData.showMessage(GameCanvas.getText(66));
                    } else if (levelInProgress && GameData.savedLevel == GameData.currentLevel) {
                        minStepsLeft = loadedStepsLeft;
                        GameData.stepsLeft = GameData.levelGoals[GameData.currentLevel];
                        if (minStepsLeft == GameData.levelGoals[GameData.currentLevel]) {
                            GameData.showMessage(GameCanvas.getText(67));
                        } else {
                            GameData.showMessage(GameCanvas.getText(66));
                        }
                    } else {
                        minStepsLeft = GameData.levelGoals[GameData.currentLevel];
                        GameData.showMessage(GameCanvas.getText(67));
                    }
                } else {
                    minStepsLeft = GameData.levelGoals[GameData.currentLevel];
                    GameData.showMessage(GameCanvas.getText(67));
                }
                state = 4;
                GameCanvas.messageVisible = true;
                entering = true;
                return;
            }
            case 4: {
                // entering is true only on the first pass after case 3, so the level track starts
                // once. trackPlaying lets case 0 stop it on return.
                if (entering) {
                    entering = false;
                    GameCanvas.stopAllSounds();
                    GameCanvas.requestSound(7 + GameData.currentLevel);
                    trackPlaying = true;
                }
                GameCanvas.drawSpritesAndSoftKey(16);
                // This is true exactly where case 3 set minStepsLeft to the goal, so the value
                // cannot change. Then no buttons are drawn and a tap anywhere in the play area
                // becomes the back key 0x8000. Otherwise the two adjust buttons are drawn.
                if (GameData.currentLevel >= unlockedLevels - 1
                        && (GameData.currentLevel != unlockedLevels - 1 || finalLevelCleared || !levelInProgress
                            || GameData.savedLevel != GameData.currentLevel
                            || minStepsLeft == GameData.levelGoals[GameData.currentLevel])
                        && (GameData.currentLevel != unlockedLevels - 1 || !finalLevelCleared)) {
                    if (GameCanvas.consumePointerReleased() && GameCanvas.isReleaseInside(0, 0, 240, 260)) {
                        GameCanvas.queueKeyEvent(32768);
                    }
                } else {
                    GameCanvas.initButtons();
                }
                int valueTextY = 260;
                // The value text moves below the popup when the popup reaches past y 260 and steps
                // left still equals the goal.
                if (260 < popupY + popupHeight + 5 && GameData.stepsLeft == GameData.levelGoals[GameData.currentLevel]) {
                    valueTextY = popupY + popupHeight + 5;
                }
                if (GameCanvas.messageVisible) {
                    // The popup shows the message set in state 3 until the first change hides it.
                    GameCanvas.showPopup(GameData.messageText[0]);
                }
                if (GameCanvas.consumePointerReleased()) {
                    // Releases on the two buttons from initButtons draw their pressed frame 2 and
                    // queue the bits of raw codes -1 and -2, which the checks below read.
                    if (GameCanvas.isReleaseInside(175, 5, arrowSprite.frameWidth(0), arrowSprite.cellHeight(0))) {
                        System.out.println("BUTTON -1");
                        GameCanvas.drawButton(2, 0, GameCanvas.buttonLabels2[0], false);
                        GameCanvas.queueKeyEvent(1024);
                    } else if (GameCanvas.isReleaseInside(175, 25, arrowSprite.frameWidth(0), arrowSprite.cellHeight(0))) {
                        System.out.println("BUTTON -2");
                        GameCanvas.drawButton(2, 1, GameCanvas.buttonLabels2[1], false);
                        GameCanvas.queueKeyEvent(2048);
                    }
                }
                // After each change, the next pass only rebuilds the level screen with the new
                // value. So keys move it by at most one step every two passes, and it stays
                // between minStepsLeft and the goal.
                if (redrawPending) {
                    redrawPending = false;
                    GameCanvas.loadLevelScreen(GameData.stepsLeft);
                } else if (minStepsLeft < GameData.levelGoals[GameData.currentLevel]) {
                    // 0x1414 (keys 2 and 4, raw codes -1 and -3) adds a step; 0x2960 (keys 5, 6
                    // and 8, raw codes -2 and -4) removes one.
                    if ((keyState & 0x1414) != 0) {
                        System.out.println("Pressed UP");
                        messageVisible = false;
                        if (GameData.stepsLeft < GameData.levelGoals[GameData.currentLevel]) {
                            ++GameData.stepsLeft;
                            GameCanvas.titleFont.shadowOn = 0;
                            GameCanvas.screenGraphics.setClip(0, 0, 240, 260);
                            GameCanvas.titleFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(33), 120, valueTextY, 17);
                            redrawPending = true;
                        }
                    }
                    if ((keyState & 0x2960) != 0) {
                        System.out.println("Pressed DOWN");
                        messageVisible = false;
                        if (GameData.stepsLeft > minStepsLeft) {
                            --GameData.stepsLeft;
                            GameCanvas.titleFont.shadowOn = 0;
                            GameCanvas.screenGraphics.setClip(0, 0, 240, 260);
                            GameCanvas.titleFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(33), 120, valueTextY, 17);
                            redrawPending = true;
                        }
                    }
                }
                // Back releases the level screen and image and returns to state 0, which reloads
                // progress.
                if ((keyState & 0x8000) != 0) {
                    GameCanvas.messageVisible = false;
                    GameCanvas.releaseLevelScreen(true);
                    loadStep = 0;
                    state = 0;
                }
                return;
            }
        }
    }



    private static void runFrameUpdate() {
        switch (state) {
            case 0:
                // resetStepsLeft refills lowestStepsLeft for all four levels with their goals
                // before the save, so the lookup below gives this level's goal.
                resetStepsLeft();
                saveProgress(false);
                // Here the level screen is loaded with the saved score of the finished level,
                // while state 5 loads the steps left for a newly unlocked level.
                loadLevelScreen(lowestStepsLeft[GameData.currentLevel]);
                if (buttonSprites != null && buttonSprites[2] != null) {
                    buttonSprites[2].currentFrame = -1;
                }
                // Makes state 1 request the level track on its first pass.
                musicPending = true;
                scrollPosition = 0;
                state = 1;
                resultsTopLine = 0;
                dirtyFlags |= 0xc;
                itemsDrawn = true;
                return;
            case 1:
                screenGraphics.setClip(0, 0, 240, 260);
                drawResults(screenGraphics);
                if (musicPending) {
                    musicPending = false;
                    requestSound(7 + GameData.currentLevel);
                }
                if ((dirtyFlags & 4) != 0) {
                    int prevSpacing = bodyFont.spacing;
                    bodyFont.spacing = 1;
                    String text;
                    // On the last unlocked level, text 304+ is used until finalLevelCleared is set
                    // in state 5. After that, and on every other level, text 312+ is used.
                    if (GameData.currentLevel >= unlockedLevels - 1 && !finalLevelCleared) {
                        text = getText(304 + GameData.currentLevel);
                    } else {
                        text = getText(312 + GameData.currentLevel);
                    }
                    int lineHeight = bodyFont.lineHeight(text);
                    // The text is wrapped to 205 pixels from x 20, with the spacing temporarily
                    // set to 1.
                    String instructions = bodyFont.wrapText(text, 20, 10, 205, 260, lineHeight, 1);
                    int lines = extraLines + 1;
                    // Panel frame 18 is centred at 260 minus half its height.
                    int backH = buttonSprites[2].frameHeight(18);
                    int backY = 260 - backH / 2;
                    buttonSprites[2].drawFrame(screenGraphics, 18, 120, backY, 0, 0, 0);
                    int maxVisible;
                    if (lines > 3) {
                        maxVisible = 3;
                    } else {
                        maxVisible = lines;
                    }
                    // Up to three lines from resultsTopLine are drawn, centred vertically on the
                    // panel.
                    bodyFont.drawText(screenGraphics, instructions, 120, backY - maxVisible * (bodyFont.lineHeight + 1) / 2 + 1, resultsTopLine, 3, lineHeight, 17);
                    bodyFont.spacing = prevSpacing;
                    drawSoftKeys(16, 17);
                    // scroll arrows when the text has more than three lines
                    if (lines > 3) {
                        int halfW = spriteSheet.frameWidth(14) >> 1;
                        int arrowH = spriteSheet.frameHeight(14);
                        if (resultsTopLine != 0) {
                            int upY = backY - backH / 2;
                            spriteSheet.drawFrame(screenGraphics, 14, 120 - halfW, upY - 3, 0, 0, 0);
                            // The up-arrow tap box is kept in upArrowX/upArrowY/upArrowW/upArrowH and
                            // padded by 10 px on each side. For example, halfW 8 gives x 102 and
                            // width 36. A box keeps its last values when its arrow is not drawn.
                            upArrowX = 120 - halfW - 10;
                            upArrowY = upY - 3 - 10;
                            upArrowW = (halfW << 1) + 20;
                            upArrowH = arrowH + 20;
                        }
                        if (resultsTopLine + 3 < lines) {
                            spriteSheet.drawFrame(screenGraphics, 13, 120 - halfW, 260 - arrowH - 2, 0, 0, 0);
                            downArrowX = 120 - halfW - 10;
                            downArrowY = 260 - arrowH - 2 - 20;
                            downArrowW = (halfW << 1) + 20;
                            downArrowH = arrowH + 20;
                        }
                    }
                    dirtyFlags &= ~4;
                }
                if (consumePointerReleased()) {
                    if (isReleaseInside(upArrowX, upArrowY, upArrowW, upArrowH)) {
                        queueKeyEvent(4);
                    } else if (isReleaseInside(downArrowX, downArrowY, downArrowW, downArrowH)) {
                        queueKeyEvent(256);
                    }
                }
                // 0x14020 is the left soft bit, raw -5's 16384 bit, or the key-5 bit.
                if ((keyState & 0x14020) != 0) {
                    selectedDifficulty = 0;
                    // unlockedDifficulties is the number of unlocked difficulties, and only that many rows
                    // can be chosen.
                    GameData.optionCount = unlockedDifficulties;
                    resetHandSwing();
                    state = 2;
                    dirtyFlags |= 0xc;
                    listItemCount = 4;
                    listItems[0] = getText(95);
                    listItems[1] = getText(91);
                    listItems[2] = getText(92);
                    listItems[3] = getText(93);
                    // difficulties not yet unlocked
                    for (int j = unlockedDifficulties; j < 3; j++) {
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
                // 0x2404 (key 2, raw codes -1 and -4) scrolls up one line, stopping at 0.
                if ((keyState & 0x2404) != 0) {
                    resultsTopLine--;
                    if (resultsTopLine < 0) {
                        resultsTopLine = 0;
                    }
                    dirtyFlags |= 0xc;
                    return;
                }
                // 0x1900 (key 8, raw codes -2 and -3) scrolls down one line.
                if ((keyState & 0x1900) != 0) {
                    int prevSpacing = bodyFont.spacing;
                    bodyFont.spacing = 1;
                    String text;
                    if (GameData.currentLevel >= unlockedLevels - 1 && !finalLevelCleared) {
                        text = getText(304 + GameData.currentLevel);
                    } else {
                        text = getText(312 + GameData.currentLevel);
                    }
                    int lineHeight = bodyFont.lineHeight(text);
                    // The text is wrapped again only to find its line count through extraLines.
                    bodyFont.wrapText(text, 20, 10, 205, 260, lineHeight, 1);
                    int lines = extraLines + 1;
                    // As when the text is drawn, the spacing is put back for other screens.
                    bodyFont.spacing = prevSpacing;
                    resultsTopLine++;
                    // Keeps three lines in view. With 5 lines, resultsTopLine tops out at 2. With 3 or
                    // fewer, the clamp below holds it at 0.
                    if (resultsTopLine + 3 > lines) {
                        resultsTopLine = lines - 3;
                    }
                    if (resultsTopLine < 0) {
                        resultsTopLine = 0;
                    }
                    dirtyFlags |= 0xc;
                    return;
                }
                break;
            case 2:
                {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawResults(screenGraphics);
                    int rowHeight = titleFont.lineHeight(listItems[0]) + 2;
                    // Leaves room for listItemCount rows plus one row above them. For example, rowHeight 20
                    // and listItemCount 4 put menuTop at 160.
                    int menuTop = 260 - rowHeight * listItemCount - rowHeight;
                    screenGraphics.setClip(0, menuTop, 240, 260 - menuTop);
                    drawSprites(screenGraphics, false);
                    // Row 0 is the heading, so difficulty n is drawn on row n + 1.
                    drawMenuList(menuTop, 1 + selectedDifficulty);
                    drawSoftKeys(16, -1);
                    if (pointerDown) {
                        // Rows start at 1 to skip the heading; row j is difficulty j - 1, and rows
                        // for locked difficulties are ignored.
                        for (int j = 1; j < itemAreaCount; j++) {
                            if (isPressInside(itemLeft[j], itemTop[j], itemTextWidth[j], fontLineHeight)) {
                                // Trường hợp khác: di chuyển con trỏ đến hàng được hover nếu nó hợp lệ
                                if (selectedDifficulty != j - 1 && j - 1 < GameData.optionCount) {
                                    selectedDifficulty = j - 1;
                                }
                                break;
                            }
                        }
                    }
                    if (consumePointerDragged()) {
                        for (int j = 1; j < itemAreaCount; j++) {
                            if (isDragInside(itemLeft[j], itemTop[j], itemTextWidth[j], fontLineHeight)) {
                                if (selectedDifficulty != j - 1 && j - 1 < GameData.optionCount) {
                                    selectedDifficulty = j - 1;
                                }
                                break;
                            }
                        }
                        pointerDown = false;
                    } else if (consumePointerReleased()) {
                        for (int j = 1; j < itemAreaCount; j++) {
                            if (isReleaseInside(itemLeft[j], itemTop[j], itemTextWidth[j], fontLineHeight)) {
                                // The first tap on another row moves the focus there; a tap on the
                                // row already focused selects it.
                                if (selectedDifficulty != j - 1) {
                                    if (j - 1 < GameData.optionCount) {
                                        selectedDifficulty = j - 1;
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
                        animTimer = 5;
                    } else if ((keyState & 0x8000) != 0) {
                        stopAllSounds();
                        loadStep = 0;
                        gameState = 10;
                        state = 0;
                        dirtyFlags |= 0xc;
                        itemAreasRecorded = false;
                    } else if ((keyState & 0x404) != 0) {
                        // The index wraps within the unlocked count; with one difficulty unlocked
                        // it stays at 0.
                        selectedDifficulty = (selectedDifficulty + GameData.optionCount - 1) % GameData.optionCount;
                    } else if ((keyState & 0x900) != 0) {
                        selectedDifficulty = (selectedDifficulty + 1) % GameData.optionCount;
                    }
                    if (animTimer > 0) {
                        animTimer--;
                        return;
                    }
                    if (animTimer == 0) {
                        animTimer = -1;
                        // When the blink ends the chosen difficulty is stored and play starts.
                        difficulty = (byte) (selectedDifficulty & 0xff);
                        GameData.setDifficulty(difficulty);
                        gameState = 3;
                        state = 0;
                        dirtyFlags = 127;
                        itemAreasRecorded = false;
                        return;
                    }
                    break;
                }
            case 3:
                // State 3 builds the after-level menu: texts 120 and 121 with message 118.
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
                            // Row 0 replays the level from play state 2 with replaying set.
                            GameData.replaying = true;
                            clearMenuState();
                            resultsTopLine = 0;
                            gameState = 3;
                            state = 2;
                            playScene = 0;
                            return;
                        case 1:
                            {
                                clearMenuState();
                                GameData.replaying = false;
                                int levelIndex = GameData.currentLevel;
                                if (levelUnlocked) {
                                    if (careerMode) {
                                        gameState = 10;
                                        state = 0;
                                        GameData.currentLevel++;
                                    } else {
                                        gameState = 2;
                                        state = 0;
                                    }
                                } else if (GameData.currentLevel + 1 == 4 && careerMode && bonusAvailable) {
                                    gameState = 6;
                                    state = 2;
                                    bonusAvailable = false;
                                    GameData.replaying = false;
                                    levelInProgress = false;
                                    saveProgress(false);
                                    bonusShown = true;
                                } else {
                                    gameState = 10;
                                    state = 0;
                                }
                                // The best-score lookup uses levelIndex, taken before any
                                // GameData.currentLevel++ above, so it always reads the level just
                                // finished. Scores are kept as three per level, one per
                                // difficulty: level 2 on difficulty 1 is index 7.
                                if (GameData.score >= bestScores[levelIndex * 3 + difficulty]) {
                                    // On a new best, the next gameState and state are kept in
                                    // returnGameState and returnState, and the flow goes to state 9
                                    // first.
                                    returnGameState = gameState;
                                    returnState = state;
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
                // one, up to four levels. unlockedDifficulties grows with it, up to 3.
                if (GameData.currentLevel == unlockedLevels - 1 && unlockedLevels < 4) {
                    unlockedLevels++;
                    levelUnlocked = true;
                    if (unlockedDifficulties < 3) {
                        unlockedDifficulties++;
                        difficultyUnlocked = true;
                    } else {
                        difficultyUnlocked = false;
                    }
                } else {
                    levelUnlocked = false;
                    difficultyUnlocked = false;
                }
                // Finishing the fourth and final level sets finalLevelCleared, which switches the
                // text chosen in state 1.
                if (GameData.currentLevel == unlockedLevels - 1 && unlockedLevels == 4) {
                    finalLevelCleared = true;
                }
                scrollPosition = 0;
                // Steps left is cast into the per-level byte.
                lowestStepsLeft[GameData.currentLevel] = (byte) GameData.stepsLeft;
                // With nothing unlocked, the after-level menu follows. Otherwise state 6 lists
                // what was unlocked, over the newly unlocked level's full-steps screen.
                if (!difficultyUnlocked && !levelUnlocked) {
                    loadStep = 0;
                    state = 3;
                } else {
                    state = 6;
                    if (levelUnlocked) {
                        GameData.currentLevel++;
                        loadLevelScreen(GameData.levelGoals[GameData.currentLevel]);
                    }
                }
                saveProgress(false);
                return;
            case 6:
                {
                    drawSprites(screenGraphics, true);
                    String unlockMessage = "";
                    if (levelUnlocked) {
                        // Level names sit four texts apart from 69, the same layout as
                        // GameData.levelTitle below.
                        unlockMessage = unlockMessage + getText(128) + getText(177) + "\n" + getText(178)
                                + getText(129) + "\n" + getText(69 + 4 * (unlockedLevels - 1)) + "\n\n";
                    }
                    if (difficultyUnlocked) {
                        // Text 91 + unlockedDifficulties - 1 names the newest difficulty, because
                        // the count already includes it.
                        unlockMessage = unlockMessage + getText(128) + getText(177) + "\n" + getText(179)
                                + getText(129) + "\n" + getText(91 + unlockedDifficulties - 1);
                    }
                    screenGraphics.setClip(0, 0, 240, 260);
                    int lineHeight = bodyFont.lineHeight(unlockMessage);
                    bodyFont.drawText(screenGraphics, unlockMessage, 120, 130, 0, 10, lineHeight, 3);
                    drawSoftKeys(-1, 18);
                    // Continues on key 5, raw -5's 16384 bit, the left soft key or a tap.
                    if ((keyState & 0x14020) == 0 && !consumePointerReleased()) {
                        break;
                    }
                    scrollPosition = 0;
                    dirtyFlags = 127;
                    resultsTopLine = 0;
                    state = 3;
                    // currentLevel is stepped back by one when above 0.
                    if (GameData.currentLevel > 0) {
                        GameData.currentLevel--;
                    }
                    dirtyFlags = 127;
                    // Screen 0 is the level's screen for zero steps left.
                    loadLevelScreen(0);
                    GameData.levelTitle = getText(69 + GameData.currentLevel * 4);
                    musicPending = true;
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
                if (currentLanguage == 0) {
                    // The sound index is typeObject minus three times currentLanguage. For example,
                    // currentLanguage 1 with typeObject 9 gives 6. Type 3 plays no sound.
                    outcomeSound = 4 + typeObject - 4;
                } else if (currentLanguage == 1) {
                    outcomeSound = 4 + typeObject - 7;
                } else if (currentLanguage == 2) {
                    outcomeSound = 4 + typeObject - 10;
                } else if (currentLanguage == 3) {
                    outcomeSound = 4 + typeObject - 13;
                } else if (currentLanguage == 4) {
                    outcomeSound = 4 + typeObject - 16;
                } else {
                    outcomeSound = 4 + typeObject - 19;
                }
            } else {
                outcomeSound = -1;
            }
            if (effects[typeObject] == null) {
                System.out.println("object anim null");
            }
            try {
                // restart animation
                effects[typeObject].setAnimation(0, 0, true);
            } catch (NullPointerException e) {
                System.out.println("game objects crach");
            }
            System.out.println(difficulty);
            System.out.println(0);
            // Difficulty 0 shows a tally message: text 181 or 182 when GameData.special is set,
            // otherwise a random text from 183 on (score) or from 236 on (money). The effect is
            // placed at (120, 86).
            if (difficulty == 0) {
                String text;
                if (actionType == 1) {
                    if (GameData.special) {
                        text = getText(181);
                    } else {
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
            if (outcomeSound > 0) {
                requestSound(outcomeSound);
                outcomeSound = -1;
            }
            effects[typeObject].paint(screenGraphics);
            if (animTick2 % 12 < 6) {
                // Text 5 is shown on 6 of every 12 paints.
                titleFont.drawString(screenGraphics, getText(5), 120, 212 + lineSpacing + (lineSpacing >> 1) + 20, 1);
            }
            if (difficulty == 0) {
                if (keyState == 0 && !consumePointerReleased()
                        && (GameData.remaining > 15 || delayTimer < 3000L || GameData.timestamp != Long.MIN_VALUE)) {
                    // While no key or tap arrives, the remainder is counted over in steps of up to
                    // 15 per frame, redrawing the tally panel each time.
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
                    int wrapWidth = buttonSprites[2].frameWidth(18) - 20;
                    String message = titleFont.wrapText(listItems[0], 0, 0, wrapWidth, 260, lineHeight, 0);
                    int lines = extraLines + 1;
                    int fontHeight = titleFont.lineHeight;
                    // The panel frame is 18 plus the line count, centred near y 147.
                    buttonSprites[2].drawFrame(screenGraphics, 18 + lines, 120, 147 - (fontHeight + titleFont.spacing) * lines / 2 + 5, 0, 0, 0);
                    titleFont.drawText(screenGraphics, message, 120, 147 - (fontHeight + titleFont.spacing) * lines / 2 + 5, 0, 10, lineHeight, 17);
                    titleFont.reset();
                } else {
                    // Settle: the rest is added at once, then the penalties are taken.
                    stopAllSounds();
                    drawSprites(screenGraphics, true);
                    GameData.timestamp = Long.MIN_VALUE;
                    if (actionType == 1) {
                        GameData.score += GameData.remaining;
                        // Each overtime unit costs 300 points.
                        while (GameData.overtime > 0) {
                            GameData.score -= 300;
                            GameData.overtime--;
                        }
                    } else {
                        GameData.money += GameData.remaining;
                        while (GameData.stepsGained > 0) {
                            // Each step gained costs one fee, with the highest fee first. For
                            // example, with a level goal of 5, stepsLeft 3, stepsGained 2 and
                            // baseCost 100, it takes 250 and then 200.
                            int fee = GameData.baseCost + (GameData.levelGoals[GameData.currentLevel] - GameData.stepsLeft + GameData.stepsGained - 1) * 50;
                            GameData.money -= fee;
                            GameData.stepsGained--;
                        }
                    }
                    GameData.remaining = 0;
                    dirtyFlags |= 0x20;
                    GameData.alternate = !GameData.alternate;
                    // A score result with steps still to gain reports the lowered steps left,
                    // which never goes below 0.
                    if (actionType == 1 && GameData.stepsGained > 0 && !GameData.replaying) {
                        GameData.showMessage(getText(157));
                        GameData.newStepsLeft = GameData.stepsLeft - GameData.stepsGained;
                        if (GameData.newStepsLeft < 0) {
                            GameData.newStepsLeft = 0;
                        }
                        delayTimer = 0L;
                        playScene = 12;
                    } else {
                        playScene = 0;
                        if (actionType == 2) {
                            if (GameData.overtime > 0) {
                                state = 13;
                                requestSound(5);
                            } else {
                                if (!GameData.replaying) {
                                    GameData.newStepsLeft = GameData.stepsLeft;
                                    // Buys steps back with leftover money, starting with the
                                    // nearest one. For example, with goal 5, newStepsLeft 3 and
                                    // baseCost 100, the fees are 150 and then 100. A step is
                                    // bought only while money is strictly above its fee.
                                    while (GameData.newStepsLeft < GameData.levelGoals[GameData.currentLevel]) {
                                        int nextFee = GameData.baseCost + (GameData.levelGoals[GameData.currentLevel] - GameData.newStepsLeft - 1) * 50;
                                        if (GameData.money <= nextFee) {
                                            break;
                                        }
                                        GameData.money -= nextFee;
                                        dirtyFlags |= 0x20;
                                        GameData.newStepsLeft++;
                                    }
                                }
                                if (GameData.newStepsLeft > GameData.stepsLeft && !GameData.replaying) {
                                    GameData.showMessage(getText(158));
                                    delayTimer = 0L;
                                    playScene = 12;
                                }
                            }
                        }
                    }
                }
            }
            // A key or tap ends the outcome; difficulties 1 and 2 each move to their next scene.
            if (keyState != 0 || consumePointerReleased()) {
                // For difficulty 0, playScene was already set in the tally branch above.
                switch (difficulty) {
                    case 1:
                        GameData.popupShown = false;
                        GameData.popupQueued = false;
                        drawSprites(screenGraphics, true);
                        playScene = 9;
                        break;
                    case 2:
                        drawSprites(screenGraphics, true);
                        playScene = 3;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            // Until the effect reports ready, each frame updates and paints it. Setting
            // animStarted to 1 stops the setup block from running again.
            drawSprites(screenGraphics, true);
            animStarted = 1;
            effects[typeObject].update();
            effects[typeObject].paint(screenGraphics);
        }
    }


    /**
     * Only slots 2, 4 and 5 get labels, and any other index leaves the arrays unchanged. After
     * wrapping, slotLineHeights holds the line height and slotLineCounts holds the line count.
     */
    private void loadLabel(int slot) {
        switch (slot) {
            case 2:
                slotTexts[slot] = getText(473);
                break;
            case 4:
                slotTexts[slot] = getText(485);
                break;
            case 5:
                slotTexts[slot] = getText(487);
                break;
            default:
                return;
        }
        slotLineHeights[slot] = bodyFont.cellHeight(1);
        screenGraphics.setClip(0, 0, 240, 260);
        slotLineHeights[slot] = bodyFont.lineHeight(slotTexts[slot]);
        // Wrap width is the screen width minus two title line heights, with a height limit of
        // 1000.
        slotTexts[slot] = bodyFont.wrapText(slotTexts[slot], 0, 0, 240 - (titleFont.lineHeight << 1), 1000, slotLineHeights[slot], 1);
        slotLineCounts[slot] = SpriteFont.countLines(slotTexts[slot]);
    }


    private void drawScrollList(int titleTextId, int y) {
        // The text gets the space below y minus both arrow frames and 16 pixels. With y 20,
        // 10-pixel arrows and a 15-pixel line pitch that is 204 pixels: 13 rows, a 195-pixel page
        // and 9 pixels to spare.
        int remaining = 260 - y - spriteSheet.frameHeight(14) - spriteSheet.frameHeight(13) - 10 - 6;
        int rows = remaining / (slotLineHeights[activeSlot] + bodyFont.spacing);
        int pageHeight = (slotLineHeights[activeSlot] + bodyFont.spacing) * rows;
        int spare = remaining - pageHeight;
        // Any dirty bit redraws the whole page.
        if ((dirtyFlags & 0x7f) != 0) {
            itemsDrawn = true;
            screenGraphics.setClip(0, 0, 240, 260);
            titleFont.drawString(screenGraphics, getText(titleTextId), 120, 6, 1);
            // A label longer than one page is drawn a page at a time from scrollPosition. A shorter label
            // is drawn whole, centred at y 130.
            if (slotLineCounts[activeSlot] > rows) {
                // The page is centred within the spare space, below the up arrow.
                drawTextPage(slotTexts[activeSlot], scrollPosition, rows, y + 5 + 3 + spriteSheet.frameHeight(14) + spare / 2, pageHeight, slotLineCounts[activeSlot]);
            } else {
                bodyFont.drawText(screenGraphics, slotTexts[activeSlot], 120, 130, 0, rows + 1, slotLineHeights[activeSlot], 3);
            }
            dirtyFlags &= ~0x7f;
        }
        if (consumePointerReleased()) {
            if (isReleaseInside(pageUpX, pageUpY, pageUpW, pageUpH)) {
                System.out.println("Dano day dowm");
                queueKeyEvent(4);
            } else if (isReleaseInside(pageDownX, pageDownY, pageDownW, pageDownH)) {
                System.out.println("Dano day up");
                queueKeyEvent(256);
            }
        }
        if ((keyState & 0x404) != 0) {
            // 0x404 moves back one page, stopping at 0; 0x900 moves forward one page while lines
            // remain below.
            if (scrollPosition - rows > 0) {
                scrollPosition -= rows;
                dirtyFlags = 127;
                return;
            }
            if (scrollPosition > 0) {
                scrollPosition = 0;
                dirtyFlags = 127;
                return;
            }
        } else if ((keyState & 0x900) != 0 && scrollPosition + rows < slotLineCounts[activeSlot]) {
            scrollPosition += rows;
            dirtyFlags = 127;
        }
    }



    private void runHelpScreens() {
        switch (state) {
            case 0:
                scrollPosition = 0;
                // State 0 builds the help menu from texts 447 to 452, with rows one and a half
                // body lines apart.
                if (activeSlot == 0) {
                    buildMenu(447, 453, bodyFont.lineHeight + (bodyFont.lineHeight >> 1));
                }
                resetArrowScroll();
                state = 1;
                break;

            case 1:
                // keyHit covers keys 2, 5 and 8, raw codes -1, -2 and -5, and both soft keys.
                boolean keyHit = (keyState & 0x1CD24) != 0;

                if (activeSlot == 0) {
                    // Rows are left-aligned at x 40, with no arrows and no box.
                    paintMenu(screenGraphics, 16, 40, false, false);

                    if (pointerDown) {
                        for (int i = 0; i < itemHitCount; i++) {
                            if (isPressInside(itemHitX[i], itemHitY[i], itemHitWidths[i], itemHitHeight)) {
                                dirtyFlags |= 0x4;
                                previousIndex = selectedIndex;
                                selectedIndex = i;
                                break;
                            }
                        }
                    }

                    if (consumePointerDragged()) {
                        for (int i = 0; i < itemHitCount; i++) {
                            if (isDragInside(itemHitX[i], itemHitY[i], itemHitWidths[i], itemHitHeight)) {
                                dirtyFlags |= 0x4;
                                previousIndex = selectedIndex;
                                selectedIndex = i;
                                break;
                            }
                        }
                        pointerDown = false;
                    } else if (consumePointerReleased()) {
                        for (int i = 0; i < itemHitCount; i++) {
                            if (isReleaseInside(itemHitX[i], itemHitY[i], itemHitWidths[i], itemHitHeight)) {
                                dirtyFlags |= 0x4;
                                previousIndex = selectedIndex;
                                selectedIndex = i;
                                queueKeyEvent(32);
                                keyHit = true;
                                break;
                            }
                        }
                    }

                    if (keyHit) {
                        // Any listed key forces a full redraw before it is handled.
                        dirtyFlags = 0x7F;
                        if ((keyState & 0x900) != 0) {
                            dirtyFlags |= 0x4;
                            previousIndex = selectedIndex;
                            selectedIndex = (selectedIndex + 1) % menuItems.length;
                        } else if ((keyState & 0x404) != 0) {
                            dirtyFlags |= 0x4;
                            previousIndex = selectedIndex;
                            selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
                        } else if ((keyState & 0x4020) != 0) {
                            animTimer = 5;
                        } else if ((keyState & 0x8000) != 0) {
                            if (inLevel) {
                                restorePauseMenuIndex();
                                gameState = 3;
                                state = 7;
                                effects[2].setAnimation(0, -1, true);
                                return;
                            }

                            dirtyFlags = 0;
                            dirtyFlags |= 0x7F;
                            restoreMainMenuIndex();
                            gameState = 2;
                            state = 0;
                            return;
                        }
                    }

                    // Blink the chosen entry for a few frames before opening it
                    if (animTimer > 0) {
                        animTimer--;
                        return;
                    } else if (animTimer == 0) {
                        animTimer = -1;
                        requestSound(3);
                        // Row n opens help page n + 1.
                        activeSlot = selectedIndex + 1;
                        scrollPosition = 0;
                        return;
                    }
                    break;
                }

                titleFont.currentPalette = 0;
                bodyFont.currentPalette = 0;
                if ((dirtyFlags & 0x7F) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawGradientBand(true, 0, 260);
                    drawSoftKeys(16, -1);
                    screenGraphics.setClip(0, 0, 240, 260);
                }

                switch (activeSlot) {
                    case 1: {
                        if ((dirtyFlags & 0x7F) != 0) {
                            titleFont.drawString(screenGraphics, getText(453), 120, 6, 1);
                            int bodyHeight = bodyFont.lineHeight;
                            int titleHeight = titleFont.lineHeight;
                            int lineCount = 0;
                            int separatorCount = 0;
                            // Entries 454 to 471 that equal titleLineMarker are separators. Each one
                            // makes the following entry use the title font, so separatorCount
                            // lines are counted at title height and the rest at body height.
                            for (int i = 454; i < 472; i++) {
                                if (getText(i).equals(titleLineMarker)) {
                                    separatorCount++;
                                } else {
                                    lineCount++;
                                }
                            }
                            int textLines = lineCount - separatorCount;
                            // Centres the block below a header of 6 + titleHeight pixels. Body
                            // lines count at body height plus 3 and separator lines at title
                            // height, with 5 pixels between groups.
                            int y = (260 - (bodyHeight * textLines + titleHeight * separatorCount + 3 * textLines
                                    + 5 * (separatorCount - 1)) - 6 - titleHeight) / 2 + 6 + titleHeight - 2;
                            currentFont = bodyFont;

                            // An empty entry switches the next line to the title font
                            for (int i = 454; i < 472; i++) {
                                if (!getText(i).equals(titleLineMarker)) {
                                    currentFont.drawString(screenGraphics, getText(i), 120, y, 1);
                                    y += 3 + currentFont.lineHeight;
                                    currentFont = bodyFont;
                                } else {
                                    currentFont = titleFont;
                                    y += 2;
                                }
                            }

                            dirtyFlags &= ~0x7F;
                        }
                        break;
                    }

                    case 2:
                        drawScrollList(472, 6 + titleFont.lineHeight);
                        break;

                    case 3: {
                        if ((dirtyFlags & 0x7F) != 0) {
                            titleFont.drawString(screenGraphics, getText(474), 120, 6, 1);
                            int headerBottom = 6 + titleFont.lineHeight + 10;
                            // Block height is three entries, each a text line plus an icon row,
                            // plus the two arrows.
                            int blockHeight = (bodyFont.lineHeight + buttonSprites[0].cellHeight(0) * 3 / 2) * 3
                                    - (buttonSprites[0].cellHeight(0) >> 1) + spriteSheet.frameHeight(14) * 2 + 10;
                            int y = (260 - headerBottom - blockHeight) / 2 + headerBottom;
                            upY = y - spriteSheet.frameHeight(14) - 5;
                            downY = upY + blockHeight;

                            // scrollPosition is the index of the first visible entry among 475 to 483.
                            // Entries are drawn while the next one still fits above y 260.
                            int entry = 475 + scrollPosition;
                            while (entry < 484 && y + 16 + buttonSprites[0].cellHeight(0) + 4 < 260) {
                                screenGraphics.setClip(0, 0, 240, 260);
                                bodyFont.drawString(screenGraphics, getText(entry), 120, y, 1);
                                y += bodyFont.lineHeight;
                                int x = 120 - (buttonSprites[0].cellWidth(0) + 5 << 1)
                                        - (buttonSprites[0].cellWidth(0) >> 1);

                                for (int icon = 0; icon < 5; icon++) {
                                    screenGraphics.setClip(x, y, buttonSprites[0].cellWidth(0),
                                            buttonSprites[0].cellHeight(0));
                                    // GameData.iconFrames gives five frames per entry, indexed
                                    // from entry 475.
                                    buttonSprites[0].drawFrame(screenGraphics, 0 + GameData.iconFrames[entry - 475][icon],
                                            x, y, 0, 0, 0);
                                    x += buttonSprites[0].cellWidth(0) + 5;
                                }

                                y += buttonSprites[0].cellHeight(0) + (buttonSprites[0].cellHeight(0) >> 1);
                                entry++;
                            }

                            lastEntryShown = entry == 484;
                            screenGraphics.setClip(0, 0, 240, 260);

                            if (scrollPosition > 0) {
                                spriteSheet.drawFrame(screenGraphics, 14, 120 - (spriteSheet.frameWidth(13) >> 1),
                                        upY, 0, 0, 0);
                                pageUpX = 120 - (spriteSheet.frameWidth(14) >> 1) - 10;
                                pageUpY = upY - 10;
                                pageUpW = spriteSheet.frameWidth(14) + 20;
                                pageUpH = spriteSheet.frameHeight(14) + 20;
                            } else {
                                // A hidden arrow's box is set to -1, so it matches nothing.
                                pageUpX = pageUpY = pageUpW = pageUpH = -1;
                            }

                            if (!lastEntryShown) {
                                spriteSheet.drawFrame(screenGraphics, 13, 120 - (spriteSheet.frameWidth(13) >> 1),
                                        downY, 0, 0, 0);
                                pageDownX = 120 - (spriteSheet.frameWidth(13) >> 1) - 10;
                                pageDownY = downY - 10;
                                pageDownW = spriteSheet.frameWidth(13) + 20;
                                pageDownH = spriteSheet.frameHeight(13) + 20;
                            } else {
                                pageDownX = pageDownY = pageDownW = pageDownH = -1;
                            }

                            // All dirty bits are cleared at once.
                            dirtyFlags = 0;
                        }

                        if (consumePointerReleased()) {
                            if (isReleaseInside(pageUpX, pageUpY, pageUpW, pageUpH)) {
                                queueKeyEvent(4);
                            } else if (isReleaseInside(pageDownX, pageDownY, pageDownW, pageDownH)) {
                                queueKeyEvent(256);
                            }
                        }

                        if ((keyState & 0x404) != 0) {
                            // Scrolls one entry at a time.
                            if (scrollPosition > 0) {
                                dirtyFlags = 0x7F;
                                scrollPosition--;
                            }
                        } else if ((keyState & 0x900) != 0 && !lastEntryShown) {
                            dirtyFlags = 0x7F;
                            scrollPosition++;
                        }
                        break;
                    }

                    case 4:
                        drawScrollList(484, 6 + titleFont.lineHeight);
                        break;

                    case 5:
                        drawScrollList(486, 6 + titleFont.lineHeight);
                        break;

                    case 6: {
                        if ((dirtyFlags & 0x7F) != 0) {
                            titleFont.drawString(screenGraphics, getText(488), 120, 6, 1);
                            // valueIndex pairs label text 489 + k with value text 501 + k, rows 12
                            // pixels apart.
                            int valueIndex = 1;
                            int y = (254 - titleFont.lineHeight - 132 - spriteSheet.frameHeight(16)) / 2
                                    + 6 + titleFont.lineHeight;

                            // Labels on the left, their values right-aligned
                            for (int labelId = 489; labelId < 500; labelId++) {
                                bodyFont.drawString(screenGraphics, getText(labelId), 4, y, 0);
                                bodyFont.drawString(screenGraphics, getText(valueIndex + 500), 236,
                                        y, 8);
                                y += 12;
                                valueIndex++;
                            }

                            dirtyFlags &= ~0x7F;
                        }
                        break;
                    }

                    default:
                        break;
                }

                if (keyHit) {
                    // Pages 1 and 6 redraw on any key.
                    if (activeSlot == 1 || activeSlot == 6) {
                        dirtyFlags = 0x7F;
                    }

                    if ((keyState & 0x8000) != 0) {
                        if (inLevel) {
                            dirtyFlags = 0x7F;
                            restorePauseMenuIndex();
                            gameState = 3;
                            state = 7;
                            effects[2].setAnimation(0, -1, true);
                            // Returning to the pause menu reloads the level image that the title
                            // backdrop replaced when help opened.
                            loadLevelImage();
                        } else {
                            // Back with inLevel false returns to state 0 with activeSlot 0, so the
                            // next pass rebuilds the top menu.
                            gameState = 7;
                            state = 0;
                            activeSlot = 0;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * handSwing is the cursor's swing offset and handSwingDir its direction.
     */
    public static void resetHandSwing() {
        handSwing = 0;
        handSwingDir = 1;
    }


    // Draws the selection cursor, swinging it back and forth
    public static void drawHandCursor() {
        // Nothing is drawn until some list has been drawn.
        if (!itemsDrawn) {
            return;
        }

        screenGraphics.setClip(handX + (handSwing >> 8) - spriteSheet.frameWidth(9), handY,
                spriteSheet.frameWidth(9), spriteSheet.frameHeight(9));
        spriteSheet.drawFrame(screenGraphics, 9,
                handX + (handSwing >> 8) - spriteSheet.frameWidth(9), handY, 0, 0, 0);
        screenGraphics.setClip(0, 0, 240, 260);

        int speed;
        // speed is delayStep capped at 129; a negative delayStep also gives 129.
        if (delayStep < 0) {
            speed = 129;
        } else {
            speed = delayStep < 129 ? delayStep : 129;
        }

        // handSwing is fixed point with 8 fractional bits. Each call adds direction × 256 × speed /
        // 250, so speed 50 gives steps of 51. The offset runs 0, 51, 102, 153, turns, then comes
        // back down to -153 before turning again.
        handSwing += handSwingDir * 256 * speed / 250;
        if (handSwing >= 128) {
            handSwingDir = -1;
        } else if (handSwing <= -128) {
            handSwingDir = 1;
        }
    }


    public static void drawSoftKeys(int rightKeySprite, int leftKeySprite) {
        // The caller's clip is saved here and restored at the end.
        int savedClipX = screenGraphics.getClipX();
        int savedClipY = screenGraphics.getClipY();
        int savedClipWidth = screenGraphics.getClipWidth();
        int savedClipHeight = screenGraphics.getClipHeight();

        screenGraphics.setClip(0, 0, 240, 260);

        // Pressed variants sit five frames after the normal ones
        if (leftKeySprite != -1) {
            if (leftSoftPressed) {
                spriteSheet.drawFrame(screenGraphics, leftKeySprite + 5,
                        spriteSheet.frameWidth(leftKeySprite) / 2 + 3, 260, 0, 0, 0);
            } else {
                spriteSheet.drawFrame(screenGraphics, leftKeySprite,
                        spriteSheet.frameWidth(leftKeySprite) / 2 + 3, 260, 0, 0, 0);
            }
        }

        if (rightKeySprite != -1) {
            if (rightSoftPressed) {
                spriteSheet.drawFrame(screenGraphics, rightKeySprite + 5,
                        240 - spriteSheet.frameWidth(rightKeySprite) / 2 - 3, 260, 0, 0, 0);
            } else {
                spriteSheet.drawFrame(screenGraphics, rightKeySprite,
                        240 - spriteSheet.frameWidth(rightKeySprite) / 2 - 3, 260, 0, 0, 0);
            }
        }

        if (!keyLayoutLogged) {
            // When only one side has a sprite, its size is used for both touch areas.
            if (leftKeySprite < 0) {
                leftKeySprite = rightKeySprite;
            } else if (rightKeySprite < 0) {
                rightKeySprite = leftKeySprite;
            }

            // Each area reaches 33 px inward past the sprite and 3 px above it. leftButtonWidth and
            // leftButtonHeight hold the left area's width and height; rightButtonX to
            // rightButtonHeight hold the right area.
            leftButtonX = 0;
            leftButtonY = 260 - spriteSheet.frameHeight(leftKeySprite) - 3;
            leftButtonWidth = spriteSheet.frameWidth(leftKeySprite) + 33;
            leftButtonHeight = spriteSheet.frameHeight(leftKeySprite) + 3;
            rightButtonX = 240 - spriteSheet.frameWidth(rightKeySprite) - 33;
            rightButtonY = 260 - spriteSheet.frameHeight(rightKeySprite) - 3;
            rightButtonWidth = spriteSheet.frameWidth(rightKeySprite) + 33;
            rightButtonHeight = spriteSheet.frameHeight(rightKeySprite) + 3;

            System.out.println(new StringBuffer().append("_iSysKeyLeft_X - ").append(leftButtonX).toString());
            System.out.println(new StringBuffer().append("_iSysKeyLeft_Y - ").append(leftButtonY).toString());
            System.out.println(new StringBuffer().append("_iSysKeyLeft_W - ").append(leftButtonWidth).toString());
            System.out.println(new StringBuffer().append("_iSysKeyLeft_H - ").append(leftButtonHeight).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_X - ").append(rightButtonX).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_Y - ").append(rightButtonY).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_W - ").append(rightButtonWidth).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_H - ").append(rightButtonHeight).toString());

            keyLayoutLogged = true;
        }

        screenGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }


    /**
     * listItemCount is the number of entries drawn. listItems[0] sets the line height, so the list
     * must not be empty.
     */
    private static void drawMenuList(int startY, int selected) {
        // Rows are the first entry's line height plus 2 apart.
        int lineHeight = titleFont.lineHeight(listItems[0]) + 2;
        int y = startY;

        for (int i = 0; i < listItemCount; i++) {
            titleFont.drawString(screenGraphics, listItems[i], 120, y, 1);
            // itemsDrawn enables drawHandCursor and stays false when no entry is drawn.
            itemsDrawn = true;

            // Remember the hit areas on the first layout only
            if (!itemAreasRecorded) {
                int textW = titleFont.stringWidth(listItems[i]);
                // Each touch box is the text width, centred on x 120.
                itemLeft[i] = (240 - textW) / 2;
                itemTop[i] = y;
                itemTextWidth[i] = textW;
                fontLineHeight = titleFont.cellHeight(0);
            }

            y += lineHeight;
        }

        // itemAreasRecorded is never cleared here, so the hit areas stay those of the first layout even
        // if listItems or startY change later.
        if (!itemAreasRecorded) {
            itemAreasRecorded = true;
            itemAreaCount = listItemCount;
        }

        int rowY = startY;
        for (int j = 0; j < listItemCount; j++) {
            int textW = titleFont.stringWidth(listItems[j]);
            if (j == selected) {
                // The cursor point is 10 px left of the centred text. drawHandCursor subtracts the
                // frame width, so the sprite sits wholly left of that point.
                handX = 119 - (textW >> 1) - 10;
                handY = rowY;
                drawHandCursor();
            }
            rowY += lineHeight;
        }

        if (animTimer > 0) {
            // Blink as in the other menus; the palette in use is restored afterwards.
            int savedBlink = titleFont.currentPalette;
            titleFont.currentPalette = 1;
            if (animTimer % 2 != 0) {
                titleFont.currentPalette = 0;
            }
            titleFont.drawString(screenGraphics, listItems[selected], 120,
                    selected * lineHeight + startY, 1);
            titleFont.currentPalette = savedBlink;
        }
    }


    /**
     * The box width includes 9 px of padding. The text is drawn at left + width/2, which is relX give
     * or take one pixel of rounding.
     */
    public static void drawCenteredText(String text, int relX, int y) {
        // widthOf measures the text with titleFont.
        int width = titleFont.widthOf(text, titleFont) + 9;
        int top = y - 2;
        int left = relX - (width >> 1);
        // This leaves titleFont.spacing at 0 for every later caller too.
        titleFont.spacing = 0;
        int lineHeight = titleFont.lineHeight(text);
        titleFont.drawText(screenGraphics, text, left + (width >> 1), top + 4,
                0, 10, lineHeight, 17);
    }


    /**
     * The up arrow shows while scrollPosition > 0 and the down arrow while scrollPosition <
     * lineCount - pageLines. A hidden arrow's hit rectangle is set to -1, as in slot 3.
     */
    private static void drawTextPage(String text, int firstLine, int pageLines, int y,
            int pageHeight, int lineCount) {
        int arrowW = spriteSheet.frameWidth(14);
        int arrowH = spriteSheet.frameHeight(14);
        int lineHeight = bodyFont.lineHeight(text);

        // Only pageLines lines from firstLine are drawn.
        bodyFont.drawText(screenGraphics, text, 120, y, firstLine, pageLines, lineHeight, 17);

        if (scrollPosition > 0) {
            spriteSheet.drawFrame(screenGraphics, 14, 120 - (arrowW >> 1), y - 3 - arrowH,
                    0, 0, 0);
            pageUpX = 120 - (arrowW >> 1) - 10;
            pageUpY = y - 3 - arrowH - 10;
            pageUpW = spriteSheet.frameWidth(14) + 20;
            pageUpH = spriteSheet.frameHeight(14) + 20;
        } else {
            pageUpX = pageUpY = pageUpW = pageUpH = -1;
        }

        if (scrollPosition < lineCount - pageLines) {
            spriteSheet.drawFrame(screenGraphics, 13, 120 - (arrowW >> 1),
                    y + pageHeight + 3 - bodyFont.spacing, 0, 0, 0);
            pageDownX = 120 - (arrowW >> 1) - 10;
            pageDownY = y + pageHeight + 3 - bodyFont.spacing - 10;
            pageDownW = spriteSheet.frameWidth(13) + 20;
            pageDownH = spriteSheet.frameHeight(13) + 20;
        } else {
            pageDownX = pageDownY = pageDownW = pageDownH = -1;
        }
    }


    public static void showPopup(String text) {
        int lineH = hudFont.lineHeight;
        int popupAnchorX = popupX;
        int popupTop = popupY;
        popupHeight = 0;

        // stringWidth stores its result in SpriteFont.lastWidth, which is read right after.
        hudFont.stringWidth(text);
        String shownText;
        int popupWidth;
        int lineCount;

        // Text under 75 pixels wide stays on one line in a box 8 pixels wider.
        if (SpriteFont.lastWidth < 75) {
            shownText = text;
            popupWidth = SpriteFont.lastWidth + 8;
            lineCount = 1;
        } else {
            // Longer text is wrapped to 75 px. The line count is extraLines + 1, read straight
            // after wrapping.
            shownText = hudFont.wrapText(text, popupAnchorX, popupTop, 75, 100, lineH, 2);
            popupWidth = 0;
            int lineStart = 0;

            // Widest wrapped line decides the box width
            for (int k = 0; k < shownText.length(); k++) {
                if (shownText.charAt(k) == '\n' || k == shownText.length() - 1) {
                    String line = shownText.substring(lineStart, shownText.charAt(k) == '\n' ? k : k + 1);
                    hudFont.stringWidth(line);

                    if (SpriteFont.lastWidth > popupWidth) {
                        popupWidth = SpriteFont.lastWidth;
                    }

                    lineStart = k + 1;
                }
            }

            popupWidth += 10;
            lineCount = extraLines + 1;
        }

        // Three lines of height 10 with spacing 3 give 36, and a box 46 high.
        int textHeight = (lineCount - 1) * (lineH + hudFont.spacing) + lineH;
        popupHeight = textHeight + 10;

        // The box shifts left in proportion to its width. For example, popupPointerX 120,
        // popupAnchorX 100 and width 83 give 120 - 83 × 20 / 83 = 100.
        int popupLeft = popupPointerX - popupWidth * (popupPointerX - popupAnchorX) / 83;

        // The box stays at least 5 pixels from the left edge, and its border's right edge stays at
        // or left of x 235.
        if (popupLeft < 5) {
            popupLeft = 5;
        }

        if (popupLeft - 1 + popupWidth + 2 > 235) {
            popupLeft = 236 - popupWidth - 2;
        }

        // The clip runs from one pixel above popupPointerY to the bottom of the border, covering pointer
        // frame 11 and the box. This assumes popupPointerY is not below popupTop.
        screenGraphics.setClip(popupLeft - 1, popupPointerY - 1, popupWidth + 2,
                popupHeight + popupTop - popupPointerY + 2);
        screenGraphics.setColor(0x2100BD);
        screenGraphics.fillRoundRect(popupLeft - 1, popupTop - 1, popupWidth + 2, popupHeight + 2, 6, 6);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRoundRect(popupLeft, popupTop, popupWidth, popupHeight, 6, 6);
        // Pointer frame 11 is drawn at the pointer position.
        spriteSheet.drawFrame(screenGraphics, 11, popupPointerX, popupPointerY, 0, 0, 0);
        hudFont.drawText(screenGraphics, shownText, popupLeft + (popupWidth >> 1),
                popupTop + (popupHeight - textHeight) / 2,
                0, lineCount, lineH, 17);
    }


    private static void drawLoadingScreen(int iconCount) {
        // Each loading step repaints the whole screen.
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 240, 260);
        screenGraphics.fillRect(0, 0, 240, 260);

        screenGraphics.setColor(0xFFFFFF);
        // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting one makes the
        // outline exactly loadingBoxWidth by loadingBoxHeight.
        screenGraphics.drawRect(loadingBoxX, loadingBoxY, loadingBoxWidth - 1, loadingBoxHeight - 1);

        if (titleFont != null) {
            titleFont.drawString(screenGraphics, getText(4), 120, loadingTitleY, 17);
        }

        // One more icon is shown per step, up to five.
        if (iconCount > 5) {
            iconCount = 5;
        }

        int x = 0;
        for (int i = 0; i < iconCount; i++) {
            x = loadingBoxX + 2 + i * buttonSprites[0].cellWidth(0);
            int y = loadingBoxY + 2;
            screenGraphics.setClip(x, y, buttonSprites[0].cellWidth(0), buttonSprites[0].cellHeight(0));
            // Each icon's frame comes from GameData.random(52) on every repaint.
            buttonSprites[0].drawFrame(screenGraphics, 0 + GameData.random(52), x, y, 0, 0, 0);
        }
    }


   public static void requestSound(int soundId) {

      // Only ids 0..11 with a known sound type are queued, and only while soundEnabled is set. A
      // later request before playPendingSound replaces the earlier one.
      if (soundEnabled && soundSlotType(soundId) != -2) {
         if (soundId < 12 && (soundId != 3 || soundId == 3)) {
            pendingSound = soundId;
            System.currentTimeMillis();
         }

         if (soundId == 2) {
            System.out.println("Flipper");
         }

      }
   }


   private static void drawOverlay(boolean drawCursor, int x, int y, boolean drawButton) {
      y += 2;
      // The clip covers the cursor frame at the current scrollOffset plus one pixel on each side.
      // The area is redrawn from the layers beneath, then the cursor is drawn if requested.
      screenGraphics.setClip(x - spriteSheet.frameWidth(9) + scrollOffset - 1, y, spriteSheet.frameWidth(9) + 2, spriteSheet.frameHeight(9));
      if (backdropImage != null) {
         // gameState 11 state 4 draws the backdrop centred at the top (anchor 17 is HCENTER |
         // TOP).
         if (gameState == 11 && state == 4) {
            screenGraphics.drawImage(backdropImage, 120, 2, 17);
         } else if (gameState != 7) {
            drawBackdrop();
         } else {
            drawGradientBand(true, y, y + spriteSheet.frameHeight(9));
         }
      } else {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 240, 260);
      }

      // In a level, or the after-level menu, the level background is one of the layers beneath.
      if (gameState != 11 && (inLevel || state == 4 && gameState == 5)) {
         screenGraphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
      }

      // The panel frame is redrawn, 16 pixels lower on the language screen.
      if (drawButton) {
         int buttonOffset = 0;
         if (gameState == 2 && state == 12) {
            buttonOffset = 16;
         }

         buttonSprites[2].drawFrame(screenGraphics, panelFrame, 120, 130 + buttonOffset, 0, 0, 0);
      }

      if (drawCursor) {
         spriteSheet.drawFrame(screenGraphics, 9, x - spriteSheet.frameWidth(9) + scrollOffset, y, 0, 0, 0);
      }

      screenGraphics.setClip(0, 0, 240, 260);
   }


   private static void drawResults(Graphics g) {
      // Redrawn only on bit 8, as a column centred on x 170.
      if ((dirtyFlags & 8) != 0) {
         drawSprites(g, true);
         int left = 0;
         titleFont.drawString(g, getText(69 + GameData.currentLevel * 4), 170, 0 + 5, 1);
         int lineHeight = titleFont.lineHeight(GameData.levelTitle);
         int y = 0 + 5 + (lineHeight + (lineHeight >> 1));
         String scoreText;
         if (!(scoreText = getText(72 + GameData.currentLevel * 4)).trim().equals("0")) {
            String line = new StringBuffer().append(scoreText).append(getText(85)).toString();
            bodyFont.drawString(g, line, 170, 0 + y, 1);
         }

         int spacing = titleFont.lineHeight(getText(85));
         y += spacing + (spacing >> 1);
         titleFont.drawString(g, getText(86), 170, 0 + 5 + y, 1);
         y += titleFont.lineHeight(getText(86)) << 1;
         int iconWidth = spriteSheet.frameWidth(12);
         int iconCount = GameData.currentLevel + 1;
         int firstIconX = 170 - iconCount * iconWidth / 2;

         int i;
         for (i = 0; i < iconCount; ++i) {
            spriteSheet.drawFrame(g, 12, firstIconX + i * iconWidth, 0 + y, 0, 0, 0);
         }

         y += spriteSheet.frameHeight(12) + (spriteSheet.frameHeight(12) >> 1);
         titleFont.drawString(g, getText(87), 170, 0 + y, 1);
         int headerHeight = titleFont.lineHeight(getText(87));
         int labelWidth = 0;
         int valueWidth = 0;
         y += headerHeight + (headerHeight >> 1);

         int width;
         for (i = 0; i < 3; ++i) {
            // The widest label and the widest score are measured so both columns line up.
            width = bodyFont.stringWidth(new StringBuffer().append(getText(88 + i)).append(" : ").toString());
            if (labelWidth < width) {
               labelWidth = width;
            }

            int scoreWidth = bodyFont.stringWidth(GameData.formatScore(bestScores[3 * GameData.currentLevel + i]));
            if (valueWidth < scoreWidth) {
               valueWidth = scoreWidth;
            }
         }

         // Both columns are centred together.
         left = 170 - (valueWidth + labelWidth) / 2;

         for (i = 0; i < 3; ++i) {
            bodyFont.drawString(g, new StringBuffer().append(getText(88 + i)).append(" : ").toString(), left + 0, 0 + y, 0);
            bodyFont.drawString(g, GameData.formatScore(bestScores[3 * GameData.currentLevel + i]), left + 0 + labelWidth, 0 + y, 0);
            width = titleFont.lineHeight(getText(88 + i));
            y += width + (width >> 1);
         }

         dirtyFlags &= -9;
      }

   }


   private static boolean saveRecord(int recordId, byte[] data, int length) {
      RecordStore store = null;
      try {
         // true creates the store if it is missing.
         store = RecordStore.openRecordStore("TopModels", true);

         // setRecord needs the ID to exist, so empty records are added until the store holds
         // recordId entries. This assumes IDs run from 1 with no gaps. Any RMS failure closes the
         // store and returns false.
         for(; store.getNumRecords() < recordId; store.addRecord(null, 0, 0)) {
            ;
         }

         store.setRecord(recordId, data, 0, length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         closeStore(store);
         return false;
      }
   }


   // Closes a store that a failed read or write left open; a store never opened is skipped.
   private static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }


   private static byte[] loadRecord(int recordId) {
      byte[] data = null;

      try {
         RecordStore store;
         // false does not create the store; a missing store throws and null is returned. A record
         // ID past the count also gives null.
         if (recordId <= (store = RecordStore.openRecordStore("TopModels", false)).getNumRecords()) {
            data = store.getRecord(recordId);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }


   private static boolean hasRecord(int recordId) {
      boolean found = false;

      try {
         // Opening without create fails when the store is missing. A first byte of -1 counts as no
         // record.
         RecordStore.openRecordStore("TopModels", false).closeRecordStore();
         byte[] data;
         if ((data = loadRecord(recordId)) != null && data[0] != -1) {
            found = true;
         }
      } catch (Exception e) {
      }

      return found;
   }



   public static void saveProgress(boolean useSavedPair) {
      try {
         // Layout: 24 bytes of scores, 8 for the value pair, 4 of lowest steps, then 10 single
         // bytes, so 46 of the 90 bytes are written.
         byte[] data = new byte[90];
         int pos = 0;

         int i;
         for(i = 0; i < 12; ++i) {
            // Only the low 16 bits are kept, little-endian: 300 is stored as bytes 44 and 1.
            int score = bestScores[i];
            data[pos++] = (byte)(score & 255);
            data[pos++] = (byte)(score >> 8);
         }

         // useSavedPair writes the saved pair and also makes it the live pair.
         if (useSavedPair) {
            data[pos++] = (byte)(GameData.savedA & 255);
            data[pos++] = (byte)(GameData.savedA >> 8 & 255);
            data[pos++] = (byte)(GameData.savedA >> 16 & 255);
            data[pos++] = (byte)(GameData.savedA >> 24 & 255);
            data[pos++] = (byte)(GameData.savedB & 255);
            data[pos++] = (byte)(GameData.savedB >> 8 & 255);
            data[pos++] = (byte)(GameData.savedB >> 16 & 255);
            data[pos++] = (byte)(GameData.savedB >> 24 & 255);
            GameData.valueA = GameData.savedA;
            GameData.valueB = GameData.savedB;
         } else {
            data[pos++] = (byte)(GameData.valueA & 255);
            data[pos++] = (byte)(GameData.valueA >> 8 & 255);
            data[pos++] = (byte)(GameData.valueA >> 16 & 255);
            data[pos++] = (byte)(GameData.valueA >> 24 & 255);
            data[pos++] = (byte)(GameData.valueB & 255);
            data[pos++] = (byte)(GameData.valueB >> 8 & 255);
            data[pos++] = (byte)(GameData.valueB >> 16 & 255);
            data[pos++] = (byte)(GameData.valueB >> 24 & 255);
         }

         for(i = 0; i < 4; ++i) {
            data[pos++] = lowestStepsLeft[i];
         }

         data[pos++] = (byte)unlockedLevels;
         data[pos++] = (byte)unlockedDifficulties;
         // Picks which level and steps-left pair goes to disk; loadProgress restores it into both
         // the live and the saved pair.
         if (careerMode) {
            data[pos++] = (byte)GameData.currentLevel;
            data[pos++] = (byte)GameData.stepsLeft;
         } else {
            data[pos++] = (byte)GameData.savedLevel;
            data[pos++] = (byte)GameData.savedStepsLeft;
         }

         data[pos++] = (byte)(finalLevelCleared ? 1 : 0);
         data[pos++] = (byte)(levelInProgress ? 1 : 0);
         data[pos++] = difficulty;
         data[pos++] = (byte)(GameData.soundOn ? 1 : 0);
         data[pos++] = (byte)(bonusAvailable ? 1 : 0);
         data[pos++] = (byte)(moreGamesNew ? 1 : 0);
         // Any failure is ignored and nothing is written.
         saveRecord(2, data, pos);
      } catch (Exception e) {
      }
   }


   private static void loadProgress() {
      try {
         // Fields are read back in saveProgress order. A missing record makes the first read
         // throw, which leaves every field as it was.
         byte[] data = loadRecord(2);
         int pos = 0;

         int i;
         for(i = 0; i < 12; ++i) {
            // Rebuilds each score as an unsigned 16-bit value.
            bestScores[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         }

         GameData.savedA = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
         GameData.savedB = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
         GameData.valueA = GameData.savedA;
         GameData.valueB = GameData.savedB;

         for(i = 0; i < 4; ++i) {
            lowestStepsLeft[i] = data[pos++];
         }

         // Single bytes are read as signed values.
         unlockedLevels = data[pos++];
         unlockedDifficulties = data[pos++];
         GameData.currentLevel = data[pos++];
         GameData.stepsLeft = data[pos++];
         // A stored 0 is raised to 1, so at least one level and one difficulty are open.
         if (unlockedLevels == 0) {
            unlockedLevels = 1;
         }

         if (unlockedDifficulties == 0) {
            unlockedDifficulties = 1;
         }

         // The saved pair tracks the level and steps just read.
         GameData.savedLevel = GameData.currentLevel;
         GameData.savedStepsLeft = GameData.stepsLeft;
         if (data[pos++] == 1) {
            finalLevelCleared = true;
         } else {
            finalLevelCleared = false;
         }

         levelInProgress = data[pos++] == 1;
         difficulty = data[pos++];
         GameData.soundOn = data[pos++] == 1;
         bonusAvailable = data[pos++] == 1;
         // Last byte, so pos is not advanced.
         moreGamesNew = data[pos] == 1;
      } catch (Exception e) {
      }

   }


   private void initProgressIfFirstRun() {
      try {
         // Record 1 holds the language. When it cannot be read or starts with -1, progress is
         // reset and written as record 2, and saveRecord first adds empty records up to ID 2.
         if (!hasRecord(1)) {
            resetGame();
            saveProgress(false);
         }

      } catch (Exception e) {
      }
   }



   public static void stopAllSounds() {
      // Slots are visited only once players has been allocated.
      for(int i = 0; i < soundSlots; ++i) {
         if (players != null && players[i] != null) {
            try {
               // A stopped player is still rewound so the next start plays from the beginning.
               if (players[i].getState() == Player.STARTED) {
                  players[i].stop();
               }

               players[i].setMediaTime(0L);
            } catch (Exception e) {
               // Setting the count to 6 puts it past the default limit of 5 in slotPlayLimits, so
               // reloadSounds rebuilds this player.
               slotPlayCounts[i] = 6;
               reloadSounds();
            }
         }
      }

      if (musicPlayer != null) {
         try {
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
         } catch (Exception e) {
         }
      }

   }


   private static void loadSounds() {
      players = new Player[soundSlots];
      soundBuffers = new ByteArrayInputStream[12];
      slotPlayCounts = new int[soundSlots];
      slotPlayLimits = new int[soundSlots];

      int i;
      for(i = 0; i < soundSlots; ++i) {
         slotPlayCounts[i] = 0;
         slotPlayLimits[i] = 5;
      }

      // Entries 0 to 11 of "/snd" hold the sound data.
      openLibrary("/snd");

      for(i = 0; i < 12; ++i) {
         try {
            int slot;
            if ((slot = soundSlotType(i)) != -2) {
               byte[] bytes = getLibraryEntry(i);
               // Buffers keep their bytes, so a player can be created again from a reset stream.
               soundBuffers[i] = new ByteArrayInputStream(bytes);
               if (slot >= 0 && players[slot] == null) {
                  // A wav player is created only for slot numbers 0 and above, once per slot, at
                  // volume 70.
                  players[slot] = Manager.createPlayer(soundBuffers[i], "audio/x-wav");
                  players[slot].realize();
                  players[slot].prefetch();
                  ((VolumeControl)players[slot].getControl("VolumeControl")).setLevel(70);
               }
            }
         } catch (Exception e) {
         }
      }

      // The library is released; the buffers keep their own references to the cached arrays.
      releaseLibrary();
   }



   /**
    * pendingSound holds the queued sound id; -1 means nothing is queued.
    */
   private void playPendingSound() {
      if (pendingSound >= 0) {
         playMidi();
         pendingSound = -1;
      }

   }


   private static void playMidi() {
      try {
         // When state is 10 (in any gameState) or during play, everything is stopped first, so
         // sounds do not overlap.
         if (state == 10 || gameState == 3) {
            stopAllSounds();
         }

         int slot;
         if ((slot = soundSlotType(pendingSound)) == -1) {
            // The player it replaces is closed, so no request leaves one open.
            if (musicPlayer != null) {
               musicPlayer.close();
            }
            // reset rewinds the shared buffer, so the new player reads from the start.
            soundBuffers[pendingSound].reset();
            musicPlayer = Manager.createPlayer(soundBuffers[pendingSound], "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(70);
            musicPlayer.start();
         } else if (slot >= 0) {
            if (players[slot] != null) {
               try {
                  players[slot].setMediaTime(0L);
                  players[slot].setLoopCount(1);
                  players[slot].start();
               } catch (Exception e) {
                  slotPlayCounts[slot] = 6;
                  reloadSounds();
               }
            }

            // Counts plays per slot. Once the count reaches slotPlayLimits[slot] (5 by default), the
            // next reloadSounds call rebuilds that player and zeroes the count.
            ++slotPlayCounts[slot];
         }
      } catch (IOException e) {
      } catch (MediaException e) {
      } catch (Exception e) {
      }

   }


   // -1 plays the sound as MIDI, -2 means there is no such sound
   private static int soundSlotType(int soundId) {
      // Every id from 0 to 11 returns -1 and takes the MIDI branch of playMidi; any other id gives
      // -2 and is never queued.
      switch(soundId) {
      case 0:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         return -1;
      case 1:
         return -1;
      case 2:
         return -1;
      case 3:
         return -1;
      case 4:
         return -1;
      case 5:
         return -1;
      case 6:
         return -1;
      default:
         return -2;
      }
   }


   public static void reloadSounds() {
      // Counts and limits are indexed by slot, and buffers by sound id.
      for(int i = 0; i < 12; ++i) {
         int slot;
         if ((slot = soundSlotType(i)) >= 0 && slotPlayCounts[slot] >= slotPlayLimits[slot]) {
            try {
               if (players[slot] != null) {
                  players[slot].deallocate();
                  players[slot].close();
                  players[slot] = null;
               }

               soundBuffers[i].reset();
               players[slot] = Manager.createPlayer(soundBuffers[i], "audio/x-wav");
               players[slot].realize();
               players[slot].prefetch();
               ((VolumeControl)players[slot].getControl("VolumeControl")).setLevel(70);
               slotPlayCounts[slot] = 0;
            } catch (Exception e) {
            }
         }
      }

   }


   private void updateAboutPages() {
      int lineCount;
      int y;
      switch(state) {
      // State 1 draws the later about pages.
      case 1:
         if ((dirtyFlags & 127) != 0) {
            screenGraphics.setClip(0, 0, 240, 260);
            drawGradientBand(false, 0, 260);
            drawSoftKeys(16, 18);
            screenGraphics.setClip(0, 0, 240, 260);
            currentFont = bodyFont;
            lineCount = 0;
            int trailingBlanks = 0;

            // Lines titleLineMarker sets the font for the next line and is not counted. A page ends at
            // "^" or at text 445. Blank lines at the end are left out of the height used for
            // centering.
            for(lineIndex = pageMark + 1; lineIndex < 445 && !getText(lineIndex).equals("^"); ++lineIndex) {
               if (!getText(lineIndex).equals(titleLineMarker)) {
                  ++lineCount;
               }

               // == "" works here because getText returns the literal "" for empty entries.
               if (getText(lineIndex) == "") {
                  ++trailingBlanks;
               } else {
                  trailingBlanks = 0;
               }
            }

            lineCount -= trailingBlanks;
            // Lines are 14 pixels apart and the page is centred vertically.
            y = (260 - lineCount * 14) / 2;

            for(lineIndex = pageMark + 1; lineIndex < 445; ++lineIndex) {
               if (getText(lineIndex).equals(titleLineMarker)) {
                  currentFont = titleFont;
               } else {
                  if (getText(lineIndex).equals("^")) {
                     break;
                  }

                  currentFont.drawString(screenGraphics, getText(lineIndex), 120, y, 1);
                  currentFont = bodyFont;
                  y += 14;
               }
            }

            dirtyFlags &= -128;
         }

         // The page advances after 2000 ms or on any key.
         delayTimer += delayStep;
         if (keyState == 0 && delayTimer < 2000L) {
            return;
         }

         delayTimer = 0L;
         // The next page starts after the "^" the drawing loop stopped at; lineIndex is 445 once
         // the last page has been shown.
         pageMark = lineIndex;
         dirtyFlags = 127;
         // The right soft key or reaching 445 ends the pages; otherwise the next page is drawn at
         // once.
         if ((keyState & 32768) == 0 && pageMark != 445) {
            return;
         }

         // When licensed and bonusShown is set, the bonus screen follows.
         if (DeviceProfile.isLicensed() && bonusShown) {
            state = 3;
            dirtyFlags = 0;
            dirtyFlags |= 127;
            return;
         }

         restoreMainMenuIndex();
         dirtyFlags = 0;
         dirtyFlags |= 127;
         gameState = 2;
         state = 0;
         return;
      // State 2 draws the first page, texts 321 up to the first "^".
      case 2:
         if ((dirtyFlags & 127) != 0) {
            screenGraphics.setClip(0, 0, 240, 260);
            drawGradientBand(false, 0, 260);
            drawSoftKeys(16, 18);
            screenGraphics.setClip(0, 0, 240, 260);
            currentFont = bodyFont;
            lineCount = 0;

            for(int line = 321; line < 445 && !getText(line).equals("^"); ++line) {
               if (!getText(line).equals(titleLineMarker)) {
                  ++lineCount;
               }
            }

            menuLabel = titleFont.wrapText(getText(320), 5, 5, 235, 255, 10, 0);
            // Centred with the lines of wrapped text 320 counted in, through extraLines from the
            // wrap just above.
            y = (260 - (lineCount + extraLines) * 14) / 2;
            y -= 5;
            // The loop leaves pageMark on the closing "^", so state 1 continues with the page
            // after it.
            pageMark = 321;

            for(; pageMark < 445 && !getText(pageMark).equals("^"); ++pageMark) {
               if (getText(pageMark).equals(titleLineMarker)) {
                  currentFont = titleFont;
               } else {
                  if (pageMark == 323) {
                     // Entry 323 also shows the application's version property.
                     String versionLine = new StringBuffer().append(getText(323)).append(" ").append(GloftSPTM.instance.getAppProperty(versionKey)).toString();
                     bodyFont.drawString(screenGraphics, versionLine, 120, y, 1);
                  } else {
                     currentFont.drawString(screenGraphics, getText(pageMark), 120, y, 1);
                  }

                  currentFont = bodyFont;
                  y += 14;
               }
            }

            bodyFont.drawText(screenGraphics, menuLabel, 120, y, 0, 100, 14, 1);
            dirtyFlags &= -128;
         }

         // The right soft key leaves; any other key goes to the next page in state 1.
         if ((keyState & 32768) != 0) {
            if (DeviceProfile.isLicensed() && bonusShown) {
               state = 3;
               dirtyFlags = 0;
               dirtyFlags |= 127;
               return;
            }

            restoreMainMenuIndex();
            gameState = 2;
            state = 0;
            dirtyFlags = 0;
            dirtyFlags |= 127;
            return;
         }

         if (keyState != 0) {
            delayTimer = 0L;
            state = 1;
            dirtyFlags = 127;
            return;
         }
         break;
      // State 3 is the bonus screen, wrapped text 445.
      case 3:
         bonusShown = false;
         if ((dirtyFlags & 127) != 0) {
            screenGraphics.setClip(0, 0, 240, 260);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 260);
            String text = titleFont.wrapText(getText(445), 10, 10, 230, 250, 10, 0);
            bodyFont.drawText(screenGraphics, text, 120, 130, 0, 3, 10, 3);
            drawSoftKeys(-1, 17);
            dirtyFlags &= -128;
         }

         // The left soft key opens the DeviceProfile screen when licensed, passing a language
         // code; otherwise it returns to the main menu.
         if ((keyState & 65536) != 0) {
            if (DeviceProfile.isLicensed()) {
               restoreMainMenuIndex();
               dirtyFlags = 0;
               dirtyFlags |= 127;
               resetHandSwing();
               gameState = 11;
               state = 0;
               saveMainMenuIndex();
               System.gc();
               // A currentLanguage outside 0..5 makes no setLanguage call.
               if (currentLanguage == 0) {
                  DeviceProfile.setLanguage(getText(4), 0);
               } else if (currentLanguage == 1) {
                  DeviceProfile.setLanguage(getText(4), 4);
               } else if (currentLanguage == 2) {
                  DeviceProfile.setLanguage(getText(4), 2);
               } else if (currentLanguage == 3) {
                  DeviceProfile.setLanguage(getText(4), 1);
               } else if (currentLanguage == 4) {
                  DeviceProfile.setLanguage(getText(4), 3);
               } else if (currentLanguage == 5) {
                  DeviceProfile.setLanguage(getText(4), 6);
               }

               System.out.println(new StringBuffer().append("_lang - ").append(currentLanguage).toString());
               return;
            } else {
               restoreMainMenuIndex();
               dirtyFlags = 0;
               dirtyFlags |= 127;
               gameState = 2;
               state = 0;
            }
         }
         break;
      default:
         break;
      }

   }


    private void updatePlay() {
        switch (state) {
            case 0:
                // State 0 loads the mode's data for the difficulty.
                loadStep = 0;
                listItems = new String[6];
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
                // State 2 sizes the cursor and initialises the mode.
                inLevel = true;

                handWidth = arrowSprite.frameWidth(2);
                handHeight = arrowSprite.frameHeight(2);
                // iconX lies three hand widths from the right edge.
                iconX = 240 - handWidth * 3;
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
                // Bit 0x20 asks for the HUD to be redrawn.
                if ((dirtyFlags & 0x20) != 0) {
                    GameData.redrawHud(difficulty);
                }

                if (gameType != difficulty) {
                    gameType = difficulty;
                    System.out.println(new StringBuffer().append("_gameType : ").append(gameType).toString());
                }

                // One mode update per frame.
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
                // State 4 leaves the level for the main menu, restoring the title backdrop.
                inLevel = false;

                releaseLevelScreen(true);

                stopAllSounds();
                loadBackgroundImage();

                gameState = 2;

                dirtyFlags = 0;
                dirtyFlags |= 0x7f;

                state = 0;
                restoreMainMenuIndex();
                break;

            case 5:
                // State 5 opens the pause menu from texts 40 to 47, 48 to 54 or 55 to 62 by
                // difficulty, keeping selectedIndex highlighted.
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

                resetHandSwing();

                if ((dirtyFlags & 8) != 0) {
                    drawSprites(screenGraphics, true);
                }

                // No break: state 6 runs in the same frame.
                state = 6;

            case 6:
                {
                    // The value passed to isDone is (8 - panelTextSpan) * 2. For example,
                    // panelTextSpan 3 gives 10.
                    int stepsFromEnd = (8 - panelTextSpan) << 1;

                    // Waits until the pause effect reaches the point that fits the menu size,
                    // painting it each frame; once done, it falls through to state 7.
                    if (!effects[2].isDone(stepsFromEnd)) {
                        if (dirtyFlags == 127) {
                            drawSprites(screenGraphics, true);
                            dirtyFlags = 0;
                        }

                        effects[2].update();
                        effects[2].paint(screenGraphics);

                        break;
                    }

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
                    // The medium range has seven texts instead of eight, so indexes from 3 on are
                    // shifted up by one to line up with the cases below; restoring the saved index
                    // subtracts one again for difficulty 1.
                    if (difficulty == 1 && selectedIndex > 2) {
                        selectedIndex++;
                    }

                    // Without careerMode, entry 5 is routed to case 6 instead. Case 6 then
                    // subtracts one again, so the logged and saved index is still the one the
                    // player picked.
                    if (!careerMode && selectedIndex == 5) {
                        selectedIndex = 6;
                    }

                    switch (selectedIndex) {
                        case 0:
                            // Resume redraws everything, including all 11 play regions.
                            state = 3;

                            clearMenuState();

                            dirtyFlags |= 0x7f;

                            for (int region = 0; region < 11; region++) {
                                GameData.dirtyRegions[region] = true;
                            }

                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());
                            break;

                        case 1:
                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            // Sound toggle: row 1 shows one text of the pair 41/42, 49/50 or
                            // 56/57.
                            soundEnabled = !soundEnabled;

                            if (soundEnabled) {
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

                            // Help opened from pause shows the title backdrop and goes straight to
                            // the page for this difficulty and entry.
                            loadBackgroundImage();

                            clearMenuState();

                            dirtyFlags = 127;

                            gameState = 7;
                            state = 0;

                            savePauseMenuIndex();

                            // Slot is the difficulty's base from firstHelpSlots plus 0 or 1 for
                            // entries 2 and 3. For example, base 4 with entry 3 gives slot 5.
                            activeSlot = firstHelpSlots[difficulty] + (selectedIndex - 2);

                            break;

                        case 4:
                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            // State 8 comes back here.
                            returnState = 7;
                            state = 8;

                            savePauseMenuIndex();
                            break;

                        case 5:
                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            savePauseMenuIndex();

                            clearMenuState();

                            // Entry 5 exists only in career mode; its confirmation uses text 30
                            // and keeps the level in progress.
                            openMenu(120, 121, 30, true, 1);

                            continueMode = true;
                            dirtyFlags = 127;
                            state = 14;
                            break;

                        case 6:
                            if (!careerMode) {
                                selectedIndex--;
                            }

                            System.out.println(new StringBuffer().append("_menuCurrentSelection - ").append(selectedIndex).toString());

                            savePauseMenuIndex();

                            clearMenuState();

                            // This confirmation uses text 29 and leaves nothing in progress.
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
                // State 8 is the info screen; back or a tap anywhere returns.
                drawSpritesAndSoftKey(16);

                if ((keyState & 0x8000) != 0 || consumePointerReleased() && isReleaseInside(0, 0, 240, 260)) {
                    // returnState 7 means this screen was entered from the menu entry that sets it
                    // in state 7. That case restores the saved menu state and goes back to the
                    // menu. Any other value is used as the state to resume.
                    if (returnState == 7) {
                        dirtyFlags = 127;

                        restorePauseMenuIndex();

                        if (difficulty == 1) {
                            selectedIndex--;
                        }

                        gameState = 3;
                        state = 7;

                        effects[2].setAnimation(0, -1, true);
                    }
                    else {
                        state = returnState;

                        dirtyFlags = 127;

                        for (int region = 0; region < 11; region++) {
                            GameData.dirtyRegions[region] = true;
                        }
                    }
                }

                break;

            case 9:
                // State 9 is the new-best screen, text 180 on panel frame 16.
                drawSpritesAndSoftKey(-1);

                buttonSprites[2].drawFrame(screenGraphics, 16, 120, 130, 0, 0, 0);

                titleFont.drawString(screenGraphics, getText(180), 120, 130, 1);

                drawSoftKeys(-1, 18);

                // Continues to the state pair stored in returnGameState and returnState by whoever
                // entered state 9.
                if ((keyState & 0x14020) != 0 || consumePointerReleased()) {
                    gameState = returnGameState;
                    state = returnState;
                }

                break;

            case 10:
                // State 10 ends the level.
                if (careerMode && GameData.stepsLeft < lowestStepsLeft[GameData.currentLevel]) {
                    // Keeps the lowest steps-left count seen for this level. It is stored as a byte, so
                    // values above 127 read back negative.
                    lowestStepsLeft[GameData.currentLevel] = (byte) (GameData.stepsLeft & 0xff);
                }

                GameData.levelCleared = false;
                levelInProgress = false;

                saveProgress(false);

                // A new best counts only with no penalties. It is stored here, and the new-best
                // screen then leads to state 4, which leaves the level.
                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                    bestScores[GameData.currentLevel * 3 + difficulty] = GameData.score;

                    state = 9;
                    returnGameState = 3;
                    returnState = 4;
                }
                else {
                    state = 4;
                }

                break;

            case 11:
                // The level screen is reloaded only when the steps-left count actually changes.
                if (GameData.stepsLeft != GameData.newStepsLeft) {
                    loadLevelScreen(GameData.newStepsLeft);
                }

                drawSpritesAndSoftKey(-1);

                drawSoftKeys(-1, 18);

                // 0x10020 is the left soft key or key 5.
                if ((keyState & 0x10020) != 0 || consumePointerReleased()) {
                    stopAllSounds();

                    GameData.stepsLeft = GameData.newStepsLeft;

                    // Play resumes while steps remain. Otherwise progress is saved as not in
                    // progress (when careerMode is set) and the end screen in state 12 starts its
                    // delay.
                    if (GameData.stepsLeft > 0) {
                        state = 3;
                        playScene = 0;
                        break;
                    }

                    if (careerMode) {
                        levelInProgress = false;
                        saveProgress(true);
                    }

                    delayTimer = 0L;
                    state = 12;
                    inLevel = false;
                }

                break;

            case 12:
                // State 12 ignores input for the first 100 ms; delayTimer then becomes -1 to mark
                // the wait as done.
                drawSpritesAndSoftKey(-1);

                drawSoftKeys(-1, 18);

                if (delayTimer == -1L) {
                    int newBest = 0;

                    if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                        newBest = GameData.score;
                    }

                    if (newBest != 0) {
                        bestScores[GameData.currentLevel * 3 + difficulty] = newBest;
                    }

                    if ((keyState & 0x14020) != 0 || consumePointerReleased()) {
                        clearMenuState();

                        // gameState 5 state 5 handles unlocks.
                        gameState = 5;
                        state = 5;
                    }
                }
                else {
                    delayTimer += delayStep;

                    if (delayTimer >= 100L) {
                        delayTimer = -1L;
                    }
                }

                String endText;

                // Texts 308+ or 316+ are chosen by the same rule as state 1 of runFrameUpdate.
                if (GameData.currentLevel >= unlockedLevels - 1 && !finalLevelCleared) {
                    endText = getText(308 + GameData.currentLevel);
                    System.out.println(new StringBuffer().append("msgVct - ").append(endText).toString());
                }
                else {
                    endText = getText(316 + GameData.currentLevel);
                    System.out.println(new StringBuffer().append("msgVct - ").append(endText).toString());
                }

                String wrappedText = titleFont.wrapText(endText, 0, 0, 220, 1000, 10, 0);

                titleFont.drawText(screenGraphics, wrappedText, 120, 130, 0, 10, 14, 3);

                break;

            case 13:
                // State 13 shows the overtime message, text 176, then goes to state 10.
                drawSpritesAndSoftKey(-1);

                titleFont.drawString(screenGraphics, getText(176), 120, 130, 1);

                drawSoftKeys(-1, 18);

                if ((keyState & 0x14020) != 0 || consumePointerReleased()) {
                    state = 10;
                }

                break;

            case 14:
                // State 14 is the leave-level confirmation.
                if ((dirtyFlags & 8) != 0) {
                    drawSprites(screenGraphics, true);
                }

                paintOptionList(true, true);

                if (updateMenu(false)) {
                    switch (selectedIndex) {
                        case 0:
                            inLevel = false;

                            if (continueMode) {
                                // With continueMode the level stays in progress so it can be
                                // resumed.
                                levelInProgress = true;

                                int newBest = 0;

                                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                                    newBest = GameData.score;
                                }

                                if (newBest != 0) {
                                    bestScores[GameData.currentLevel * 3 + difficulty] = newBest;

                                    state = 9;
                                    returnGameState = 3;
                                    returnState = 4;
                                }
                                else {
                                    state = 4;
                                }

                                saveProgress(false);

                                clearMenuState();

                                break;
                            }

                            GameData.levelCleared = false;

                            // In career mode the in-progress flag is cleared. A new best goes
                            // through state 9 to level select, or to the about pages and bonus
                            // after level 4 when the bonus is still available and no steps are
                            // left.
                            if (careerMode) {
                                int newBest = 0;
                                levelInProgress = false;

                                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                                    newBest = GameData.score;
                                }

                                if (newBest != 0) {
                                    bestScores[GameData.currentLevel * 3 + difficulty] = newBest;

                                    state = 9;
                                    returnGameState = 10;
                                    returnState = 0;

                                    if (GameData.currentLevel + 1 == 4 && bonusAvailable && GameData.stepsLeft == 0) {
                                        returnGameState = 6;
                                        returnState = 2;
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

                                    if (GameData.currentLevel + 1 == 4 && bonusAvailable && GameData.stepsLeft == 0) {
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

                                // Steps left and the per-level table go back to the goals.
                                resetStepsLeft();

                                saveProgress(false);
                            }
                            else {
                                // In free play the career values are reloaded from the record, so
                                // the free game leaves them unchanged.
                                int newBest = 0;

                                if (GameData.score > bestScores[GameData.currentLevel * 3 + difficulty] && GameData.penaltyCount == 0) {
                                    newBest = GameData.score;
                                }

                                // The level and difficulty are copied before loadProgress() runs,
                                // so the best score is written with the values in effect when this
                                // choice was made.
                                int playedLevel = GameData.currentLevel;
                                byte playedDifficulty = difficulty;

                                loadProgress();

                                if (newBest != 0) {
                                    bestScores[playedLevel * 3 + playedDifficulty] = newBest;

                                    state = 9;
                                    returnGameState = 3;
                                    returnState = 4;
                                }
                                else {
                                    state = 4;
                                }

                                saveProgress(false);
                            }

                            clearMenuState();

                            break;

                        case 1:
                            // Row 1 returns to the pause menu: state 5 reopens it with only dirty
                            // bit 8 set.
                            clearMenuState();

                            dirtyFlags = 8;

                            state = 5;

                            restorePauseMenuIndex();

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
     * Restores the current level's starting steps left, and resets the per-level lowestStepsLeft
     * table for all four levels to its starting values.
     */
    private static void resetStepsLeft() {
        GameData.stepsLeft = GameData.levelGoals[GameData.currentLevel];

        for (int levelNumber = 0; levelNumber < 4; levelNumber++) {
            lowestStepsLeft[levelNumber] = GameData.levelGoals[levelNumber];
        }
    }


    /**
     * Full reset to a new game: one level unlocked, all 12 best scores zeroed, steps-left tables
     * refilled, level 0 selected and the bonus offered again.
     */
    private static void resetGame() {
        GameData.freshStart = true;

        unlockedLevels = 1;
        unlockedDifficulties = 1;
        finalLevelCleared = false;

        for (int levelNumber = 0; levelNumber < 4; levelNumber++) {
            for (int difficultyIndex = 0; difficultyIndex < 3; difficultyIndex++) {
                bestScores[levelNumber * 3 + difficultyIndex] = 0;
            }
        }

        for (int levelNumber = 0; levelNumber < 4; levelNumber++) {
            lowestStepsLeft[levelNumber] = GameData.levelGoals[levelNumber];
        }

        levelInProgress = false;

        GameData.currentLevel = 0;
        GameData.stepsLeft = GameData.levelGoals[GameData.currentLevel];

        bonusAvailable = true;
        moreGamesNew = true;
    }


    /**
     * Redraws only the parts of the 3-column key grid that are flagged, each clipped to the grid
     * rectangle at (gridX, gridY), gridWidth wide and gridHeight high. Each flag is cleared
     * after drawing. Nothing is drawn while keypadSprite is null.
     */
    private static void drawGrid(Graphics graphics) {
        if (keypadSprite != null) {
            if (needsBgRedraw) {
                graphics.setClip(gridX, gridY, gridWidth, gridHeight);
                keypadSprite.drawFrame(graphics, bgFrame, gridX, gridY, 0, 0, 0);

                needsBgRedraw = false;
            }

            if (needsCursorRedraw) {
                int keyHeight = keypadSprite.frameHeight(pressedCell);
                int keyWidth = keypadSprite.frameWidth(pressedCell);
                // Cells are laid out three per row with a 2-pixel gap, at column pressedCell % 3 and
                // row pressedCell / 3. For example, pressedCell 4 with frames 20 x 16 gives column 1,
                // row 1, so x = gridX + 22 and y = gridY + 18.
                int keyX = gridX + pressedCell % 3 * (keyWidth + 2);
                int keyY = gridY + pressedCell / 3 * (keyHeight + 2);

                graphics.setClip(gridX, gridY, gridWidth, gridHeight);
                keypadSprite.drawFrame(graphics, cursorFrame, keyX, keyY, 0, 0, 0);

                needsCursorRedraw = false;
            }

            if (needsDigitRedraw) {
                int keyHeight = keypadSprite.frameHeight(pressedCell);
                int keyWidth = keypadSprite.frameWidth(pressedCell);
                int keyX = gridX + 1 + pressedCell % 3 * (keyWidth + 2);
                int keyY = gridY + pressedCell / 3 * (keyHeight + 2);

                graphics.setClip(gridX, gridY, gridWidth, gridHeight);
                keypadSprite.drawFrame(graphics, pressedCell, keyX, keyY, 0, 0, 0);

                needsDigitRedraw = false;
            }
        }
    }


    // Runs each frame after the edge detection: keys pressed and released between two frames
    // are released now that the frame saw their edge, then the on-screen keypad is read.
    private static void preUpdate() {
        keysDown &= ~releasedKeys;
        releasedKeys = 0;
        if (keypadSprite != null) {
            handleKeypadInput();
        }
    }

    /**
     * Maps touches on the grid to keypad key codes 50, 52, 53, 54 and 56 ('2', '4', '5', '6',
     * '8'). These are the cells in a plus shape: top middle, the whole middle row, bottom middle.
     * Unlike drawGrid, keypadSprite must be non-null here.
     */
    private static void handleKeypadInput() {
        if (consumePointerPressed()) {
            // Every cell is assumed to be the size of frame 0; columns start one pixel in from
            // gridX.
            int keyHeight = keypadSprite.frameHeight(0);
            int keyWidth = keypadSprite.frameWidth(0);

            if (isPressInside(gridX + 1 + (keyWidth + 2), gridY, keyWidth, keyHeight)) {
                pressedCell = key2Cell;
                needsCursorRedraw = true;

                // 50 is the value of KEY_NUM2, so this takes the same path as a hardware '2' press
                // and sets the key-2 bit.
                GloftSPTM.canvas.keyPressed(50);
                lastKeyCode = 50;
            }
            else if (isPressInside(gridX + 1, gridY + (keyHeight + 2), keyWidth, keyHeight)) {
                pressedCell = key4Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(52);
                lastKeyCode = 52;
            }
            else if (isPressInside(gridX + 1 + (keyWidth + 2), gridY + (keyHeight + 2), keyWidth, keyHeight)) {
                pressedCell = key5Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(53);
                lastKeyCode = 53;
            }
            else if (isPressInside(gridX + 1 + 2 * (keyWidth + 2), gridY + (keyHeight + 2), keyWidth, keyHeight)) {
                pressedCell = key6Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(54);
                lastKeyCode = 54;
            }
            else if (isPressInside(gridX + 1 + (keyWidth + 2), gridY + 2 * (keyHeight + 2), keyWidth, keyHeight)) {
                pressedCell = key8Cell;
                needsCursorRedraw = true;

                GloftSPTM.canvas.keyPressed(56);
                lastKeyCode = 56;
            }
        }
        else if (consumeReleaseEvent()) {
            // A release redraws the cell in its normal frame and releases the last key code.
            needsDigitRedraw = true;

            GloftSPTM.canvas.keyReleased(lastKeyCode);
        }
        else if (consumeDragEvent()) {
            int keyHeight = keypadSprite.frameHeight(0);
            int keyWidth = keypadSprite.frameWidth(0);

            // Dragging off the pressed cell redraws it unpressed; no key release is sent until the
            // touch ends.
            if (!isDragInside(gridX + 1 + pressedCell % 3 * (keyWidth + 2), gridY + pressedCell / 3 * (keyHeight + 2), keyWidth, keyHeight)) {
                needsDigitRedraw = true;
            }
        }
    }


    private static boolean hasIgpRecord() {
        // Once set, the cached state answers without opening the store.
        if (igpRecordState == 0) {
            return false;
        }

        if (igpRecordState == 1) {
            return true;
        }

        byte[] record = null;

        try {
            // Opens the separate flag store without creating it; a missing store leaves record
            // null.
            igpStore = RecordStore.openRecordStore("IGPSTORE", false);
            record = igpStore.getRecord(1);
            igpStore.closeRecordStore();
        }
        catch (Exception e) {
        }

        if (record == null) {
            igpRecordState = 0;
            return false;
        }

        // A first byte of 1 means the flag record is present.
        if (record[0] == 1) {
            igpRecordState = 1;
            return true;
        }

        igpRecordState = 0;
        return false;
    }


    /**
     * Writes the flag only when hasIgpRecord finds none, so repeated calls add no further
     * records. If the write fails, the state stays 0 and the error is only logged.
     */
    private static void createIgpRecord() {
        byte[] record = {1};

        if (hasIgpRecord()) {
            return;
        }

        try {
            igpStore = RecordStore.openRecordStore("IGPSTORE", true);
            igpStore.addRecord(record, 0, record.length);
            igpStore.closeRecordStore();

            igpRecordState = 1;

            System.out.println("kein problem");
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("Record e ").append(e.toString()).toString());
        }
    }


    /**
     * Paints the whole 240 x 260 screen each call. It steps animation creditsAnim one frame after
     * that frame's duration has passed.
     */
    private static void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, 240, 260);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 260);

        // The animation is drawn at (10, 47).
        creditsSprite.drawAnimFrame(graphics, creditsAnim, creditsFrame, 10, 47, 0, 0, 0);

        // creditsDelay counts paints, so a frame lasting d moves on after d + 1 paints.
        if (creditsFrame < creditsSprite.getFrameCount(creditsAnim)) {
            creditsDelay++;

            if (creditsDelay > creditsSprite.getFrameDuration(creditsAnim, creditsFrame)) {
                creditsFrame++;
                creditsDelay = 0;
            }
        }

        // The last frame is held once reached.
        if (creditsFrame >= creditsSprite.getFrameCount(creditsAnim)) {
            creditsDone = true;
            creditsFrame = creditsSprite.getFrameCount(creditsAnim) - 1;
        }

        // Body spacing is set to 0, which later body text also uses.
        bodyFont.spacing = 0;

        // Three text blocks are wrapped each paint into fixed boxes starting at x 100.
        String s1 = bodyFont.wrapText(getText(512), 100, 62, 140, 198, 10, 0);

        bodyFont.drawText(graphics, s1, 100, 62, 0, 3, 10, 4);

        String s2 = bodyFont.wrapText(getText(515), 100, 114, 135, 146, 10, 0);

        bodyFont.drawText(graphics, s2, 100, 114, 0, 3, 10, 4);

        String s3 = bodyFont.wrapText(getText(513), 100, 165, 140, 95, 10, 0);

        bodyFont.drawText(graphics, s3, 100, 165, 0, 3, 10, 4);

        // Text 514 is drawn near the top-right corner.
        titleFont.drawString(graphics, getText(514), 230, 10, 8);

        // Prompt text 6 appears once the animation has ended.
        if (creditsDone) {
            titleFont.drawString(graphics, getText(6), 120, 232, 1);
        }
    }
}
