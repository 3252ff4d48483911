import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
/**
 * All screen state lives in static fields, so there is effectively one screen at a time.
 */
public final class GameScreen extends GameCanvas {
    private static boolean spriteCacheEnabled = false;
    private static int currentVenue = 0;
    private static String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9"};
    // Four values per stage; the first one indexes stageNameIds
    private static int[] stageTable = {0, 0, 10, 0, 0, 1, 5, 0, 1, 2, 10, 0, 1, 3, 5, 0, 2, 4, 10, 0, 2, 5, 5, 0, 3, 6, 10, 0,
            3, 7, 5, 0, 4, 8, 10, 0, 4, 9, 5, 0, 5, 10, 10, 0, 5, 11, 5, 0, 0, 12, 10, 0};
    private static int hitStreak = 0;
    private static int[] frameIdTable = {0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238, 10, 11,
            229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243};
    // Five values per level; the first one is the stage
    private static int[] careerLevels = {12, 60000, 0, -1, 120, 2, 96000, 0, -1, 120, 4, 91000, 1, -1, 120, 8, 88000, 1, -1, 120,
            6, 96000, 0, -1, 120, 0, 86000, 0, -1, 120, 2, 96000, 1, -1, 120, 10, 86000, 1, -1, 120, 4, 91000, 1, -1,
            120, 7, 96000, 1, -1, 120, 11, 87000, 0, -1, 120, 3, 96000, 0, -1, 120, 9, 88000, 1, -1, 120, 11, 87000, 1,
            -1, 120, 7, 96000, 1, -1, 120, 5, 91000, 1, -1, 120, 1, 86000, 0, -1, 120, 9, 88000, 0, -1, 120, 11, 87000,
            1, -1, 120, 1, 66000, 1, -1, 120};
    // Three values per entry
    private static int[] practiceTable = {0, 86000, 120, 1, 86000, 120, 2, 96000, 120, 3, 96000, 120, 4, 91000, 120, 5, 91000,
            120, 6, 96000, 120, 7, 96000, 120, 8, 88000, 120, 9, 88000, 120, 10, 86000, 120, 11, 87000, 120};
    /**
     * Must stay below careerLevels, because static fields initialise in source order and an earlier
     * position would read a null array during class setup. The table holds 100 values, so 100 / 5
     * gives 20 levels.
     */
    private static int careerLevelCount = careerLevels.length / 5;
    private static int[] stageNameIds = {216, 217, 218, 219, 220, 222};
    private static int freePlayCount;
    private static int[] resultSlot;
    private static int[] rowCounts;
    private static int[] rowStarts;
    private static int[] rowEnds;
    private static SpriteSheet[] spriteSheets;
    private static SpriteSheet mainSheet;
    private static Animation mainAnimation;
    private static Animation overlayAnimation;
    private static int difficulty;
    private static Image backgroundImage;
    private static int backgroundOffset;
    private static Animation[] animations;
    private static Animation cursorAnimation;
    private static Animation effectAnimation;
    private static Animation iconAnimation;
    private static boolean paused;
    private static int softKeyLayout;
    private static int currentMenu;
    private static int previousScene;
    private static int[] menuStates;
    /**
     * Indexed by currentMenu. Element 2 of each row is compared with 2 by the dialog code.
     */
    private static final int[][] menuDefs;
    private static int[] buttonTable;
    private static boolean soundEnabled;
    private static int selection;
    private static String tipText;
    private static String promptText;
    private static String titleText;
    private static int shakeOffset;
    private static int loadProgress;
    private static String messageText;
    private static int hintScroll;
    private static int hintPageMs;
    private static int hintTextId;
    private static int textHeight;
    private static int hintPanelY;
    private static SpriteSheet[] extraSheets;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int highlightedIndex;
    private static int highlightTimer;
    private static int itemCount;
    private static int[] itemValues;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static int playerFrame;
    private static int playerState;
    private static int playerLives;
    private static boolean blinking;
    private static int blinkCounter;
    private static byte inputMode;
    private static int[] stageCounts;
    private static int tutorialPage;
    private static int tutorialTimer;
    private static short[] textLayout;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectType;
    private static int[] objectState;
    private static int objectCount;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static int freePlayEntry;
    private static int maxCombo;
    private static long startTime;
    private static String inputText;
    private static int[] characterFrames;
    private static int[] resultTextIds;
    private static int frameIndex;
    private static int[] history;
    private static int historyCount;
    private static String[] menuItems;
    private static int menuIndex;
    private static int[] menuFrames;
    private static int menuOffset;
    private static int menuTimer;
    private static SpriteSheet[] uiSheets;
    private static int questionState;
    private static int dialogStep;
    private static int dialogSpeaker;
    private static int dialogPortrait;
    private static int chosenTrack;
    private static int bonusScore;
    private static int totalScore;
    private static int highScore;
    private static int scoreDelta;
    private static int scoreTimer;
    private static int timeLeft;
    private static int timeBonus;
    private static SpriteSheet dialogFont;
    private static SpriteSheet numberFont;
    private static Animation arrowAnimation;
    private static Animation portraitAnimation;
    private static int arrowX;
    private static int arrowY;
    private static boolean vibrationEnabled;
    private static boolean soundLoaded;
    private static int[] levelScores;
    private static int unlockedLevels;
    private static int selectedLevel;
    private static int levelScroll;
    private static int levelCursor;
    private static int levelTimer;
    private static boolean levelCleared;
    private static boolean newRecord;
    private static Animation[] levelIcons;
    private static int iconCount;
    private static int iconFrame;
    private static boolean firstRun;
    private static int bgX;
    private static int bgY;
    private static int bgWidth;
    private static int bgHeight;
    private static int bgSpeed;
    private static boolean redrawBackground;
    private static Image[] images;
    private static int shadowX;
    private static int shadowY;
    private static int targetX;
    private static int targetY;
    private static int[] pathPoints;
    private static int pathIndex;
    private static int[] curveX;
    private static int[] curveY;
    private static int curveStep;
    private static int[] rgbBuffer;
    private static int[] maskBuffer;
    private static long lastTick;
    private static long pauseTime;
    private static long elapsedTime;
    private static boolean timerRunning;
    private static boolean timeUp;
    private static int roundState;
    private static int roundTimer;
    private static int roundPhase;
    private static int roundScore;
    private static int roundBonus;
    private static int roundTarget;
    private static int roundStep;
    private static int roundCount;
    private static int roundLimit;
    private static int roundDelay;
    private static int roundSpeed;
    private static int roundOffset;
    private static int roundIndex;
    private static int roundFrame;
    private static int roundX;
    private static int roundY;
    private static int roundWidth;
    private static int roundHeight;
    private static int roundMode;
    private static int roundResult;
    private static int roundTotal;
    private static boolean roundOver;
    private static boolean roundWon;
    private static int effectX;
    private static int effectY;
    private static byte[][] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapOffset;
    private static short[] mapTiles;
    private static int tileCount;
    private static int[] tileFlags;
    private static int tileIndex;
    private static int tileFrame;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyType;
    private static int[] enemyState;
    private static int[] enemyTimer;
    private static boolean[] enemyActive;
    private static int[][] enemyPaths;
    private static int[] enemyFrames;
    private static int enemyCount;
    private static int enemySpawnTimer;
    private static int enemySpeed;
    private static int enemyLimit;
    private static int killCount;
    private static int lastKilled;
    private static int spawnIndex;
    private static int spawnDelay;
    private static int waveIndex;
    private static int waveTimer;
    private static int waveCount;
    private static int bossHealth;
    private static int bossState;
    private static int bossTimer;
    private static int bossFrame;
    private static StringBuffer textBuffer;
    private static int inputLength;
    private static int lastKey;
    private static int repeatKey;
    private static int pressedKey;
    private static int releasedKey;
    private static int heldKey;
    private static int keyTimer;
    private static int keyRepeat;
    private static int pendingKey;
    private static int scoreOffset;
    private static int freePlayStatusOffset;
    private static int storyChapterOffset;
    private static int saveSize;
    private static boolean saveLoaded;
    private static int saveSlot;
    private static int saveVersion;
    private static int saveChecksum;
    private static boolean musicEnabled;
    private static Animation upArrow;
    private static Animation downArrow;
    private static Animation leftArrow;
    private static Animation rightArrow;
    private static int arrowTimer;
    private static int arrowFrame;
    private static Animation okButton;
    private static Animation backButton;
    private static int popupState;
    private static int popupCount;
    private static int levelSelectMode;
    private static int popupTimer;
    private static int popupIndex;
    private static int popupLimit;
    private static int popupFrame;
    private static int popupResult;
    private static int[] popupValues;
    private static int popupX;
    private static int popupY;
    private static boolean popupVisible;
    private static int resultGrade;
    private static int sparkleRefills;
    private static int fadeTarget;
    private static SpriteSheet popupSheet;
    private static int loadingStep;
    private static int loadTarget;
    private static int loadedScene;
    private static int[] channelLimits;
    private static int[] channelCounters;
    private static byte[] codeBytes;
    private static byte[] codeLetters;
    private static Graphics bufferGraphics;
    private static Graphics backGraphics;
    private static SpriteSheet bufferSheet;
    private static int bufferX;
    private static int bufferY;
    private static int[] soundIds;
    private static boolean[] soundPlaying;
    private static int soundIndex;
    private static Player player;
    private static int trackCount;
    private static byte[][] trackData;
    private static int currentTrack;
    private static int queuedSound;
    private static int loopSound;
    private static int lastSound;
    private static int resumeTrack;
    private static long soundStartTime;
    private static boolean careerMode;
    private static boolean skipIntro;
    private static int vibrateTime;
    private static String errorMessage;
    private static int retryCount;
    private static SpriteSheet titleSheet;
    private static SpriteSheet menuSheet;
    private static SpriteSheet resultSheet;

    static {
        // Has to run before the save offsets further down, because they add freePlayCount; 36
        // values / 3 gives 12 practice entries.
        freePlayCount = practiceTable.length / 3;
        resultSlot = new int[]{0};
        rowCounts = new int[]{3, 3, 5, 4, 4};
        rowStarts = new int[]{7, 7, 1, 9, 9};
        rowEnds = new int[]{13, 13, 2, 15, 15};
        difficulty = 0;
        softKeyLayout = 20;
        currentMenu = 0;
        previousScene = 0;
        menuStates = new int[]{5, 6};
        menuDefs = new int[][]{{-1, 42, 0, 1, 4, 1, 7, 8, 6, 5, 26, -1, 10, 10, 8, 12, 9, 11, 12, -1},
                {0, 4, 1, 3, 18, -1, 19, -1}, {1, 17, 2, 2}, {-1, 244, 3, 0}, {0, 324, 4, 2}, {0, 257, 5, 2},
                {-1, 321, 6, 0}, {1, 7, 7, 3}, {0, 7, 0, 2, 270, 1, 272, 1}, {7, 7, 9, 3, 317, -1, 318, -1},
                {0, 10, 10, 2}, {0, 9, 11, 2}, {0, 8, 12, 2}, {-1, -1, 13, 2}, {-1, 336, 14, 2}, {-1, 336, 15, 0}};
        buttonTable = new int[]{10, 0, 0, 303, 313, 6, 11, 0, 0, 304, 314, 7, 7, 2, 0, 297, 307, 0, 8, 2, 0, 300, 310, 3, 9, 2,
                2, 305, 315, 8, 7, 3, 0, 298, 308, 1, 8, 3, 0, 301, 311, 4, 9, 3, 1, 306, 316, 9, 7, 0, 0, 299, 309, 2,
                8, 0, 0, 302, 312, 5};
        soundEnabled = false;
        messageText = null;
        highlightedIndex = -1;
        highlightTimer = 0;
        playerFrame = 0;
        playerState = 0;
        playerLives = 1;
        inputMode = 0;
        stageCounts = new int[]{337, 343, 349, 355, 359, 363, 369, 375, 380, 386, 391, 397};
        tutorialPage = 0;
        tutorialTimer = 0;
        startTime = 0L;
        inputText = "";
        characterFrames = new int[]{200, 200, 201, 201, 202, 202, 203, 203, 204, 205, 206, 207, 208, 209, 210, 211, 214, 214, 215,
                215};
        resultTextIds = new int[]{216, 216, 223, 223, 223, 218, 219, 220, 222, 222};
        frameIndex = 0;
        // Holds at most 50 entries.
        history = new int[50];
        historyCount = 0;
        menuIndex = 0;
        menuFrames = new int[]{29, 34, 35, 30, 36, 36, 31, 37, 37, 32, 38, 38, 32, 39, 39, 33, 40, 40, 33, 41, 41};
        menuOffset = 0;
        menuTimer = 0;
        questionState = 0;
        dialogStep = 0;
        scoreDelta = 0;
        scoreTimer = 0;
        vibrationEnabled = false;
        soundLoaded = false;
        iconFrame = 0;
        firstRun = true;
        redrawBackground = true;
        images = new Image[2];
        pathIndex = 0;
        curveX = new int[]{124, 122, 118, 111, 106, 101, 100, 101, 102, 104, 107, 107, 107};
        curveY = new int[]{58, 60, 63, 69, 76, 83, 91, 99, 107, 112, 118, 126, 134};
        curveStep = 0;
        rgbBuffer = null;
        maskBuffer = null;
        roundStep = 0;
        mapWidth = 0;
        mapHeight = 0;
        mapOffset = 0;
        tileFrame = 0;
        killCount = 0;
        lastKilled = -1;
        // Starts with room for 20 characters and grows as needed.
        textBuffer = new StringBuffer(20);
        inputLength = 0;
        lastKey = -1;
        repeatKey = -1;
        pressedKey = -1;
        releasedKey = -1;
        heldKey = -1;
        keyTimer = 0;
        keyRepeat = 0;
        pendingKey = -1;
        // Offsets of the saved data blocks
        saveSize = (storyChapterOffset = (freePlayStatusOffset = (scoreOffset = 17 + careerLevelCount) + (careerLevelCount << 2)) + freePlayCount) + 1;
        // The free-play scores follow the story byte: 4 bytes each, in a record of 84 + 130 + 1
        freePlayScoreOffset = saveSize;
        saveLoaded = false;
        saveSlot = 0;
        saveVersion = 0;
        saveChecksum = 0;
        musicEnabled = true;
        popupState = 0;
        popupCount = 1;
        popupIndex = 0;
        popupLimit = 4;
        popupFrame = 0;
        popupVisible = false;
        loadingStep = 0;
        loadedScene = -1;
        channelLimits = new int[]{5, 6, 4, 5, 6, 4};
        channelCounters = new int[]{0, 0, 0, 0, 0, 0};
        codeBytes = new byte[]{29, 57, 99, 30, 56, 97};
        codeLetters = new byte[]{68, 66, 68, 68, 66, 67};
        bufferGraphics = null;
        backGraphics = null;
        bufferSheet = null;
        bufferX = 0;
        bufferY = 0;
        soundIds = new int[]{0, 0, 0};
        soundPlaying = new boolean[]{false, false, false};
        soundIndex = 0;
        trackCount = 6;
        trackData = new byte[6][];
        currentTrack = -1;
        queuedSound = -1;
        loopSound = -1;
        lastSound = -1;
        resumeTrack = -1;
        soundStartTime = -1L;
        careerMode = false;
        skipIntro = false;
        vibrateTime = 0;
        errorMessage = null;
        retryCount = 0;
        // Tables the menus read. The awards are buttonTable (six values per
        // award). Help has one entry, the game's help as the pause menu shows it: title 65 and
        // texts 66 to 68; the about pages end with the same page.
        awardTable = buttonTable;
        infoEntryTable = new int[]{65, 66, 68};
        helpTitleIds = new int[]{65};
        helpTextRanges = new int[]{66, 68};
        extraItems = new int[]{65};
        // Info page starts, filled by menu load step 1: at most 154 pages plus the end marker
        lineBreaks = new int[155];
        storyLineStarts = GameScreen.lineBreaks;
        debugBuffer = new StringBuffer();
        debugText = "";
    }

    // ---- Menus: helpers

    // Menu text in the text font; style picks the palette (0 plain, 1 highlighted, 2 greyed)
    private static void drawText(int style, String text, int x, int y, int anchor) {
        drawText(style, textRenderer, text, x, y, anchor);
    }

    /**
     * The hint has been read to its end: the panel closes (the menu takes the select key again).
     * The pack-unlocked screen then goes on to the level select, which shows the new pack.
     */
    private static void onDialogFinished() {
        setCurrentText(-1);
        hintPanelY = 2;
        if (currentMenu == 4) {
            enterMenu(2);
        }
    }

    // Progress derived from the level statuses: the career percent and the last reachable level
    private static void updateUnlocks() {
        computeCompletionPercent();
        updateVisibleLimit();
    }

    // End of a run: the next frame repaints the whole background, clearing the play screen
    // under the closing message
    private static void requestFullRedraw() {
        fullRedraw = true;
    }

    GameScreen(Object app, Object appDisplay) {
        super(app, appDisplay);
    }

    /**
     * Loads a sheet by resource id. If asked, it builds an Image per frame for every palette.
     */
    private static SpriteSheet loadSprite(int id, boolean createImages) {
        // The cache is read and written only while spriteCacheEnabled is set. spriteSheets must
        // then be allocated with a slot for every id that is loaded.
        if (spriteCacheEnabled && spriteSheets[0 + id] != null) {
            return spriteSheets[0 + id];
        }
        SpriteSheet sheet;
        (sheet = new SpriteSheet()).load(GameCanvas.readPackEntry(id), 0);
        // Without this step the sheet keeps its raw data and has no prebuilt images.
        if (createImages) {
            // Build one image set per palette
            for (int palette = 0; palette < sheet.paletteCount; palette++) {
                // The outer array is created once per sheet, sized by paletteCount. Inner arrays
                // are created per palette as needed.
                if (sheet.paletteImages == null) {
                    sheet.paletteImages = new Image[sheet.paletteCount][];
                }
                // Sheets with no frames skip image creation.
                if (sheet.frameCount != 0) {
                    int lastFrame = sheet.frameCount - 1;
                    // Only sheets with this flag bit get prebuilt images. Other sheets keep their
                    // data.
                    if ((sheet.flags & 0x1000000) != 0) {
                        if (sheet.paletteImages[palette] == null) {
                            sheet.paletteImages[palette] = new Image[sheet.frameCount];
                        }
                        // The caller's palette is saved here and restored after the loop, because
                        // frames are read through currentPalette.
                        int savedPalette = sheet.currentPalette;
                        sheet.currentPalette = palette;
                        System.gc();
                        for (int frame = 0; frame <= lastFrame; frame++) {
                            // Only mode 0 frames are converted; slots for other frames stay null.
                            if (sheet.frameModes[frame] == 0) {
                                int width = sheet.getFrameWidth(frame);
                                int height = sheet.getFrameHeight(frame);
                                int[] rgb;
                                // Frames with zero size, or with no pixel data, leave a null slot.
                                if (width > 0 && height > 0 && (rgb = sheet.getFrameRgb(frame)) != null) {
                                    // Use alpha only if some pixel is not fully opaque
                                    boolean hasAlpha = false;
                                    int pixelCount = width * height;
                                    for (int pixel = 0; pixel < pixelCount; pixel++) {
                                        // -16777216 is 0xFF000000, so this compares the alpha byte
                                        // with 255. The first pixel that is not fully opaque ends
                                        // the scan.
                                        if ((rgb[pixel] & ~0xffffff) != -16777216) {
                                            hasAlpha = true;
                                            break;
                                        }
                                    }
                                    sheet.paletteImages[palette][frame] = Image.createRGBImage(rgb, width, height, hasAlpha);
                                }
                            }
                        }
                        System.gc();
                        sheet.currentPalette = savedPalette;
                    }
                    System.gc();
                }
            }
            // Raw data is released only after every palette has been converted, since each pass
            // reads it.
            sheet.releaseData();
        }
        if (spriteCacheEnabled) {
            spriteSheets[0 + id] = sheet;
        }
        return sheet;
    }

    private static void startLevelLoad() {
        // Only scenes 2, 3 and 9 start a level load. Scene 2 sets story mode, scene 9 clears it,
        // and scene 3 keeps the current value.
        switch (currentMenu) {
            case 2:
            case 3:
            case 9:
                if (currentMenu == 9) {
                    careerMode = false;
                } else if (currentMenu == 2) {
                    careerMode = true;
                }
                blinking = false;
                blinkCounter = 0;
                // Leaves blinking false and blinkCounter at 0, so play does not start until
                // loading is done.
                changeState(7, 0);
                break;
            default:
                break;
        }
    }

    private static void changeState(int newState, int mode) {
        // No soft keys while loading; the menus pick their layout again when it is -1.
        softKeyLayout = -1;
        clearLoadingTexts();
        GameCanvas.gameState = newState;
        loadingStep = 0;
        // loadingStep has just been reset to 0, so this only tests for state 7. The loading texts are
        // chosen just for that state.
        if (GameCanvas.gameState == 7 && loadingStep == 0) {
            // Picks one of the ten strings 285..294 by the current tick. String 295, just after
            // them, is the prompt.
            tipText = GameCanvas.getString(285 + GameCanvas.tickCount % 10);
            promptText = GameCanvas.getString(295);
            if (careerMode) {
                // Chains the tables: the level's first value is its stage, stage * 4 finds that
                // stage's row in stageTable, and the row's first value picks the name. For level 0,
                // stage 12 leads to stageTable[48] = 0, which gives name id 216.
                titleText = GameCanvas.getString(stageNameIds[stageTable[careerLevels[levelIndex * 5] << 2]]);
            } else {
                // Outside story mode chosenTrack indexes stageNameIds directly, so it must be in
                // 0..5.
                titleText = GameCanvas.getString(stageNameIds[chosenTrack]);
            }
        }
        shakeOffset = 0;
        loadProgress = 0;
    }

    private static void clearLoadingTexts() {
        tipText = null;
        promptText = null;
        titleText = null;
        // The strings are released before collecting, so they can be reclaimed before the next
        // load.
        System.gc();
    }

    /**
     * Draws the progress bar near y = 88. When there is no tip, only the centred message is drawn.
     */
    private static void drawLoadingScreen() throws Exception {
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(255);
        // loadProgress is a percentage. It is multiplied before the divide, so 50 on a 176-pixel
        // screen gives 88.
        GameCanvas.fillRect(0, 88, loadProgress * GameCanvas.screenWidth / 100, 5);
        GameCanvas.graphics.setColor(16777215);
        // drawRect covers width + 1 pixels, so width - 1 makes the outline end at the last column.
        GameCanvas.drawRect(0, 88, GameCanvas.screenWidth - 1, 5);
        if (tipText != null) {
            // Once loading in state 7 reaches step 25, the prompt replaces the loading message.
            if (GameCanvas.gameState == 7 && loadingStep >= 25) {
                // Cycles 0..3 each frame, so the prompt jitters by up to 3 pixels.
                shakeOffset = shakeOffset + 1 & 3;
                drawText(0, promptText, (GameCanvas.screenWidth >> 1) + shakeOffset, 108 + shakeOffset, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                drawText(0, messageText, GameCanvas.screenWidth >> 1, 108, Graphics.HCENTER | Graphics.VCENTER);
            }
            layoutLine(0, titleText, GameCanvas.screenWidth >> 1, 15, GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
            layoutLine(0, tipText, GameCanvas.screenWidth >> 1, 30, GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        drawText(0, messageText, (GameCanvas.screenWidth >> 1) + shakeOffset, (GameCanvas.screenHeight >> 1) + shakeOffset, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the loading screen and then checks whether the prompt was accepted.
     */
    private static void updateLoadingScreen() throws Exception {
        drawLoadingScreen();
        softKeyLayout = -1;
        // Leaving the loading screen requires both step 25 and a negative keyStates[5]. The texts
        // are cleared before state 8.
        if (GameCanvas.gameState == 7 && loadingStep >= 25 && GameCanvas.keyStates[5] < 0) {
            clearLoadingTexts();
            GameCanvas.gameState = 8;
        }
    }

    /**
     * Each new dialog restarts at the top with a fresh page timer.
     */
    private static void setCurrentText(int id) {
        hintTextId = id;
        // The menu takes the select key only while no hint is open (dialogState -1)
        dialogState = id;
        hintScroll = 0;
        hintPageMs = 0;
        // Text is measured only for a real id, and only if the scene's third value is not 2.
        // Otherwise textHeight stays 0, so the first key press ends the dialog.
        if (hintTextId != -1 && menuDefs[currentMenu][2] != 2) {
            // Wraps the text to half the screen width minus 4. The first value of the result is
            // taken as the total height.
            textHeight = dialogFont.wrapText(getInfoText(hintTextId), (GameCanvas.screenWidth >> 1) - 4)[0];
            return;
        }
        textHeight = 0;
    }

    /**
     * Called each frame. The text cannot advance until the panel has reached full height.
     */
    private static void updateHintPanel() throws Exception {
        // Slide the panel in first, then scroll the text
        if (hintPanelY < (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) {
            if ((hintPanelY += ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) / 5) > (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) {
                hintPanelY = (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20;
                return;
            }
        } else if (GameCanvas.gameState == 6) {
            // Dialog modes 1 and 2 never scroll here. Scenes whose third value is 2 scroll only
            // while levelSelectMode is 1.
            if (questionState == 2 || questionState == 1 || menuDefs[currentMenu][2] == 2 && levelSelectMode != 1) {
                return;
            }
            // hintPageMs grows on every frame that reaches this check, key or not. A page turns
            // only after more than 500 ms have passed, or at once if the whole text is 10 or less
            // tall.
            if (((hintPageMs += GameCanvas.frameTime) > 500 || textHeight <= 10) && (GameCanvas.keyStates[5] < 0 || GameCanvas.isKeyPressed(18))) {
                // When no more than one 10-pixel step of text is left, the dialog ends instead of
                // scrolling past the end.
                if (10 >= textHeight - hintScroll) {
                    onDialogFinished();
                    return;
                }
                hintScroll += 10;
                hintPageMs = 0;
            }
        }
    }

    // --- Level Management ---
    private static int levelIndex = 0;
    /**
     * Index of the pack shown in level select; its first level is packRanges[packIndex * 4].
     */
    private static int packIndex = 0;
    // Level ranges, 4 values per pack: [first level, last level, text id, text id]
    private static int[] packRanges = new int[] {
        0, 1, 224, 234,
        2, 3, 225, 235,
        4, 5, 226, 236,
        6, 7, 227, 237,
        8, 9, 228, 238,
        10, 11, 229, 239,
        12, 13, 230, 240,
        14, 15, 231, 241,
        16, 17, 232, 242,
        18, 19, 233, 243
    };
    private static int[] flags;
    private static int[] valueTable;
    private static int redrawFrames;
    private static int tickCount;      // Current menu ID
    private static int cursorIndex;
    private static int menuParam;
    private static int dialogState;
    private static int menuOffsetY;
    private static int scrollOffset;       // First visible list entry
    private static int delayTicks;
    private static int previewCountdown;

    // --- Saved State (Cursor Memory) ---
    private static int[] savedCursors;     // Saved cursor positions per menu

    // --- Input State ---
    private static int xOffset;
    private static int dragMax;
    private static int dragStep;
    private static byte storyChapter;
    private static int storyPage;
    private static int storyLine;
    private static short[] storyLayout;
    private static int[] levelStatus;
    private static int reachedPack;
    private static boolean allLevelsOpen;
    private static int pendingValue;
    private static int[] extraItems;
    private static int itemBase;
    private static int menuCounter;
    private static int newAwardBits;
    private static int auxValue;
    private static int freePlayDifficulty;
    private static int chosenDj;
    private static int chosenVenue;
    private static int lastOpenTrack;
    private static int trackPage;
    private static int menuRow;

    // --- Gameplay / Stats ---
    private static boolean awardEarned;
    private static long failMs;
    private static int hitCount;
    private static int noteCount;
    private static boolean saveExists;
    private static int scoreTotal;
    private static boolean musicOn;
    private static int passedLevel;
    private static int lastOpenLevel;
    private static int levelProgress2;
    private static int animFrame;
    private static int animEnd;
    private static int previewDelay;
    private static int previewTrack;         // Currently loaded music track
    private static int[] sparkleData;
    private static boolean careerFinished;
    private static int endingKeysOpen;
    private static boolean soundOn;
    private static int promoSlot;

    /**
     * The array is created once with 16 slots, one per menu ID, and cleared in place after that.
     */
    private static void resetSavedCursors() {
        if (savedCursors == null)
            savedCursors = new int[16];
        else
            for (int i = 0; i < savedCursors.length; i++)
                savedCursors[i] = 0;
        // Marks level select (menu 2) as having no saved cursor, so entering it from menu 1 uses
        // the computed position rather than a stale 0.
        savedCursors[2] = -1;
    }

    /**
     * Switches menus, saving the old cursor first, and resets scrolling, drag values and input for
     * the new menu.
     */
    private static void enterMenu(int nextMenuId) {
        int prevIndex = currentMenu;
        currentMenu = nextMenuId;
        // Must be stored before cursorIndex is overwritten below; it is stored under the menu
        // being left, which is where menus 7, 8 and 9 later read their cursor back from.
        savedCursors[prevIndex] = cursorIndex;

        // This inverts chosenTrack = cursorIndex + 2 * trackPage (chosenTrack 5, trackPage 2 gives
        // 1). Case 7 then restores the saved cursor (chosenDj takes the DJ of menu 1). Menu 9
        // keeps the cursor it arrives with.
        if (currentMenu == 7 && prevIndex != 1)
            cursorIndex = chosenTrack - 2 * trackPage;
        else if (currentMenu != 9)
            cursorIndex = 0;
        scrollOffset = 0;
        xOffset = -240;
        dragMax = -50;
        dragStep = 50;
        clearKeys();
        hintPanelY = 2;

        // Menus that have a back target may index packRanges with packIndex and levelIndex, so a
        // -1 in either is reset to 0.
        if (menuDefs[currentMenu][0] != -1) {
            softKeyLayout = 2;
            if (packIndex == -1)
                packIndex = levelIndex = 0;
            if (levelIndex == -1)
                levelIndex = 0;
        } else if (GameCanvas.gameState == 6) {
            // Menus without a back target change softKeyLayout only when screenState is 6.
            softKeyLayout = 0;
        }

        switch (currentMenu) {

            default:
                return;

            case 0:
                // Without a loaded promo, entries pointing to item 26 are disabled
                if (!PromoLoader.isLoaded()) {
                    // Entries are (item, target) pairs from index 4, so a table of length 12 holds
                    // 4 items. The -1 is written into the shared static table, so it stays
                    // disabled on every later visit.
                    int count = (menuDefs[currentMenu].length - 4) / 2;
                    for (int i = 0; i < count; i++)
                        if (menuDefs[currentMenu][4 + (i << 1)] == 26)
                            menuDefs[currentMenu][4 + (i << 1)] = -1;
                }
                if (prevIndex == 5) {
                    newAwardBits = 0;
                }
                menuRow = -1;
                break;

            case 7:
                stopPlayer();
                // A shorter first delay than the 3000 used after each move, so the preview starts
                // sooner on entry.
                previewDelay = 1500;
                previewTrack = -1;

                if (lastOpenLevel == 0)
                    updateVisibleLimit();

                lastOpenTrack = 0;
                // Highest track reachable with the levels played so far
                for (int i = lastOpenLevel; i >= 0; i--) {
                    // careerLevels has 5 values per level and stageTable 4 per track. The loop
                    // includes index lastOpenLevel, so lastOpenLevel + 1 levels are scanned.
                    int trackSlot = stageTable[careerLevels[i * 5] << 2];
                    lastOpenTrack = Math.max(trackSlot, lastOpenTrack);
                }
                chosenDj = savedCursors[1];
                cursorIndex = savedCursors[currentMenu];
                delayTicks = 0;
                setCurrentText(0);
                return;

            case 5:
                softKeyLayout = 3;
                break;

            case 6:
                 awardEarned = false;
                 return;

            case 2: // Level select
                stopPlayer();
                previewDelay = 1500;
                previewTrack = -1;
                if (reachedPack == 0 && !allLevelsOpen)
                    cursorIndex = 0;
                updateVisibleLimit();
                // Levels come two to a pack. With lastOpenLevel 5, packIndex and reachedPack are 2.
                // If level 4 has status 0, the cursor goes back to it at position 0; otherwise it
                // rests on level 5 at position 1.
                int packPosition = lastOpenLevel % 2;
                reachedPack = lastOpenLevel >> 1;
                if (prevIndex == 1 && savedCursors[2] != -1)
                    cursorIndex = savedCursors[currentMenu];
                else if (packPosition == 1 && levelStatus[lastOpenLevel - 1] == 0) {
                    cursorIndex = 0;
                    levelIndex = lastOpenLevel - 1;
                    packIndex = lastOpenLevel / 2;
                } else {
                    cursorIndex = packPosition;
                    levelIndex = lastOpenLevel;
                    packIndex = lastOpenLevel / 2;
                }
                // A pass left on the results keeps levelSelectMode 2, so updateMenu runs the pack check
                if (levelSelectMode != 2)
                    levelSelectMode = 1;
                delayTicks = 1000;
                softKeyLayout = 2;
                setCurrentText(0);
                return;

            case 10:
                setCurrentText(-1);
                return;

            case 13:
                // Starts at the first page of story storyChapter; see handleSelect case 13.
                storyPage = stageCounts[storyChapter - 1];
                softKeyLayout = 7;
                return;

            case 14:
                setCurrentText(-1);
                softKeyLayout = 20;
                return;

            case 3: // Level result
                // Any value other than -1 counts as a failed level. It scores nothing and is not
                // graded.
                if (failMs != -1) {
                    score = 0;
                } else {
                    // Multiplying before dividing keeps whole percents: 45 of 50 gives 90 and
                    // grade 4, while 89.9 truncates to 89 and grade 3. noteCount must not be 0
                    // here, or the division throws.
                    int percent = hitCount * 100 / noteCount;
                    scoreTotal += score;
                    if (percent >= 90)
                        resultGrade = 4;
                    else if (percent >= 80)
                        resultGrade = 3;
                    else if (percent >= 50)
                        resultGrade = 2;
                    else if (percent >= 30)
                        resultGrade = 1;
                    else
                        resultGrade = 0;
                }
                setCurrentText(-1);
                return;

            case 15:
                break;

            case 9:
                // Packs the track row and column into one slot, then the slot and the menu 8
                // choice into a level. With trackPage 1, cursor 1 and freePlayDifficulty 1, the slot is
                // 3 and freePlayEntry is 7. Case 9 of handleSelect uses freePlayEntry as levelIndex.
                chosenTrack = cursorIndex + 2 * trackPage;
                freePlayEntry = 2 * chosenTrack + freePlayDifficulty;
                cursorIndex = savedCursors[currentMenu];
                break;

            case 1:
                cursorIndex = 0;
                if (delayTicks == -1)
                    delayTicks = 0;
                setCurrentText(-1);
                return;

            case 11:
                redrawFrames = 3;
                softKeyLayout = 3;
                break;

            case 12:
                loadInfoEntries();
                redrawFrames = 3;
                return;

            case 8:
                careerMode = false;
                cursorIndex = savedCursors[currentMenu];
                break;
        }
        setCurrentText(-1);
    }

    private static void quitGame() throws Exception {
        // Progress is saved before the player stops and the screen state is cleared.
        saveRecord();
        stopPlayer();
        GameCanvas.gameState = -1;
    }

    /**
     * Audio and caches are released and progress saved before the promo screen takes over as
     * screenState 13.
     */
    private static void openPromoScreen() throws Exception {
        softKeyLayout = 20;

        stopPlayer();
        releasePlayer();
        clearCaches();

        musicOn = false;
        saveRecord();
        System.gc();

        // Initialize the promo screen
        String title = GameCanvas.getString(2);
        int slot = promoSlot;
        if (slot >= 0 && slot < PromoLoader.texts.length) {
            PromoLoader.selected = (slot <= PromoLoader.texts.length) ? slot : 0;
            PromoLoader.label = title;
            PromoLoader.borderColor = 0xff0000;
            PromoLoader.hover = -1;
            PromoLoader.selRow = 0;
            PromoLoader.currentPage = 0;
            PromoLoader.offsetX = 0;
            PromoLoader.offsetY = 0;
            PromoLoader.slots = new int[10];
            PromoLoader.ready = true;
            PromoLoader.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            PromoLoader.marginX = PromoLoader.screenWidth * 5 / 100;
            PromoLoader.centerX = PromoLoader.screenWidth / 2;
            PromoLoader.maxX = PromoLoader.screenWidth * 92 / 100;

            if (AppSettings.platform == 2)
                new Thread(new PromoLoader()).start();
        }

        // With quality 0 there is one row per item plus 11 fixed rows, so 3 items give 14. Quality
        // 1 gives 6 rows, and any other value gives 5.
        if (AppSettings.quality == 0)
            PromoLoader.rowsPerPage =
                4 +
                PromoLoader.itemCount +
                1 + 1 + 1 + 1 + 1 + 1 + 1;
        else {
            PromoLoader.rowsPerPage = 5;
            if (AppSettings.quality == 1)
                PromoLoader.rowsPerPage++;
        }

        // Make sure the promo record store exists
        RecordStore rs = null;
        // Opens without creating first, and creates the store only if that fails. The store is
        // closed at once because only its existence matters, and errors are ignored.
        try {
            rs = RecordStore.openRecordStore("igp19", false);
        } catch (Exception e) {
            try {
                rs = RecordStore.openRecordStore("igp19", true);
            } catch (Exception ex) {
            }
        }

        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }

        PromoLoader.currentPage = PromoLoader.selectedPage();
        if (PromoLoader.hasCommands)
            ((Displayable)PromoLoader.displayable).setCommandListener(PromoLoader.commandListener);
        GameCanvas.gameState = 13;
    }

    private static void handleSelect() throws Exception {

        switch (currentMenu) {
            case 0: // Main Menu Actions

                // Item 12 asks question 2 unless questionState is 1 or 2, in which case nothing happens.
                if (menuDefs[currentMenu][4 + (cursorIndex << 1)] == 12) {
                    if (questionState == 2 || questionState == 1)
                        break;
                    setQuestion(2);
                    return;
                }

                // Items other than 12 and 26 only start the blink here.
                if (menuDefs[currentMenu][4 + (cursorIndex << 1)] != 26) {
                    blinking = true;
                    return;
                }
                // item 26 falls through to the promo screen

            case 15:
                openPromoScreen();
                break;

            case 1:
                System.gc();

                if (careerMode) {
                    updateVisibleLimit();
                    reachedPack = lastOpenLevel / 2;
                    // A story is shown once the unlocked pack count catches up with storyChapter.
                    // Story numbers stop at 10 here, and 11 is set only for the final stage.
                    if (reachedPack == storyChapter && storyChapter < 10) {
                        storyChapter++;
                        enterMenu(13);
                        return;
                    }
                    enterMenu(2);
                } else
                    enterMenu(7);
                break;

            case 2: // Level select
                blinking = true;
                // The first select starts the leaving animation. While levelSelectMode is 5, updateMenu
                // ignores keys and calls handleState when animFrame reaches animEnd.
                if (levelSelectMode != 5) {
                    animFrame = 0;
                    softKeyLayout = -2;
                    levelSelectMode = 5;
                    return;
                }
                break;

            case 5:
                enterMenu(menuDefs[currentMenu][4 + (cursorIndex << 1) + 1]);
                return;

            case 7:
                // Two steps: the first select only starts the blink, and updateMenu calls back
                // here once the blink ends to enter menu 9.
                if (blinking) {
                    blinking = false;
                    enterMenu(9);
                    return;
                }
                blinking = true;
                softKeyLayout = 20;
                return;

            case 10:
                if (cursorIndex == 0) {
                    // Flips soundOn and tests the new value. When it turns true, previewCountdown
                    // becomes 100; when it turns false, the player is stopped and released.
                    if (soundOn ^= true) {
                        previewCountdown = 100;
                        break;
                    }
                    stopPlayer();
                    releasePlayer();
                } else if (cursorIndex == 1) {
                     if (!saveExists || questionState == 2 || questionState == 1)
                        break;
                     setQuestion(2);
                }
                return;

            case 6:
            case 3: // Level result
                // After a failed level, item 0 retries through handleState and any other item
                // returns to the main menu.
                if (failMs != -1) {
                    if (cursorIndex == 0) {
                        startLevelLoad();
                        return;
                    }
                    enterMenu(0);
                    return;
                }

                if (awardEarned) {
                    enterMenu(6);
                    return;
                }

                if (careerMode) {
                    if (careerFinished) {
                        storyChapter = 11;
                        enterMenu(13);
                        return;
                    }

                    if (failMs == -1) {
                        passedLevel = levelIndex;
                        levelProgress2 = 0;
                        levelSelectMode = 2;
                    } else
                        levelSelectMode = 1;

                    updateVisibleLimit();
                    reachedPack = lastOpenLevel / 2;
                    if (reachedPack == storyChapter && storyChapter < 10) {
                        storyChapter++;
                        enterMenu(13);
                    } else
                        enterMenu(2);
                } else
                    enterMenu(7);
                saveRecord();
                return;

            case 8:
                freePlayDifficulty = cursorIndex;
                enterMenu(menuDefs[currentMenu][4 + (cursorIndex << 1) + 1]);
                return;

            case 9:
                chosenVenue = cursorIndex;
                levelIndex = freePlayEntry;
                startLevelLoad();
                return;

            case 14:
                saveRecord();
                careerFinished = false;
                sparkleData = null;
                if (PromoLoader.isLoaded()) {
                    enterMenu(15);
                    return;
                }
                enterMenu(0);
                return;

            case 13:
                // A page advances only once storyLine reaches storyLayout[0], stepping by 4 per
                // select. Story storyChapter runs from page stageCounts[storyChapter - 1], set on entry,
                // up to stageCounts[storyChapter] - 1.
                if ((storyLine += 4) >= storyLayout[0]) {
                    storyLine = 0;
                    if (++storyPage >= stageCounts[storyChapter]) {
                        if (careerFinished) {
                            enterMenu(14);
                            return;
                        }
                        enterMenu(2);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    // Moves the list cursor, skipping disabled (-1) entries and scrolling the visible window
    private static boolean moveCursor(boolean allowWrap) throws Exception {
        boolean changed = false;
        int maxVisible = 8;
        if (menuDefs[currentMenu][2] == 0)
            maxVisible = 2;

        if (GameCanvas.isKeyPressed(2)) { // Down
            changed = true;
            cursorIndex++;
            // Only one disabled entry is skipped per step. Two -1 entries in a row would leave the
            // cursor on the second.
            if (cursorIndex < (menuDefs[currentMenu].length - 4) >> 1 && menuDefs[currentMenu][4 + (cursorIndex << 1)] == -1)
                cursorIndex++;
            // Style 0 lists stop at the last item; every other style wraps to the top.
            if (cursorIndex >= (menuDefs[currentMenu].length - 4) >> 1) {
                if (menuDefs[currentMenu][2] == 0)
                    cursorIndex = ((menuDefs[currentMenu].length - 4) >> 1) - 1;
                else
                    cursorIndex = 0; // Wrap
            }

            int items = -1;
            for (int i = scrollOffset; i <= cursorIndex; i++) {
                if (menuDefs[currentMenu][4 + (i << 1)] != -1)
                    items++;
            }
             // items is the row of the cursor within the window, counting only enabled entries, so
             // the window holds at most maxVisible + 1 rows: 9 in scrolling lists, 3 in lists with
             // style 0.
             while (items > maxVisible) {
                scrollOffset++;
                if (menuDefs[currentMenu][4 + (scrollOffset << 1)] == -1)
                    scrollOffset++;
                items = -1;
                for (int i = scrollOffset; i <= cursorIndex; i++) {
                    if (menuDefs[currentMenu][4 + (i << 1)] != -1)
                        items++;
                }
            }
        } else if (GameCanvas.isKeyPressed(1)) { // Up
            changed = true;
            cursorIndex--;
            if (menuDefs[currentMenu][4 + (cursorIndex << 1)] == -1)
                cursorIndex--;
            if (cursorIndex < 0) {
                if (menuDefs[currentMenu][2] == 0)
                    cursorIndex = 0;
                else
                    cursorIndex = ((menuDefs[currentMenu].length - 4) >> 1) - 1; // Wrap
            }

             // Scrolls back only as far as needed to bring the cursor into view.
             while (cursorIndex < scrollOffset)
                scrollOffset--;
        }
        return changed;
    }

    private static void updateMenu() throws Exception {

        switch (menuDefs[currentMenu][2]) {
            case 0: // Vertical list navigation
                if (!blinking) {
                    moveCursor(true);

                    // Runs the whole update again rather than leaving the cursor on a disabled
                    // entry. That includes the select and back handling at the end.
                    if (menuDefs[currentMenu][4 + (cursorIndex << 1)] == -1)
                        updateMenu();
                }
                break;

            case 1: // Horizontal navigation
                boolean moved = false;
                if (GameCanvas.isKeyPressed(4)) { // Right
                    moved = true;
                    cursorIndex++;
                    if (cursorIndex >= (menuDefs[currentMenu].length - 4) >> 1)
                        cursorIndex = 0;
                    delayTicks = 0;
                }
                if (GameCanvas.isKeyPressed(3)) { // Left
                    moved = true;
                    cursorIndex--;
                    if (cursorIndex < 0)
                        cursorIndex = ((menuDefs[currentMenu].length - 4) >> 1) - 1;
                    delayTicks = 0;
                }
                break;

            case 2: // Level select
                softKeyLayout = 2;
                if (levelSelectMode != 5 && !blinking) {
                    // Next level
                    if (GameCanvas.isKeyPressed(2) && (packIndex << 1) + cursorIndex < lastOpenLevel) {
                        cursorIndex++;
                        if (cursorIndex >= 2) {
                            cursorIndex = 0;
                            packIndex++;
                        }
                        // Each pack starts at packRanges[pack * 4], so the level is that first
                        // level plus the position within the pack.
                        levelIndex = packRanges[packIndex << 2] + cursorIndex;
                        delayTicks = 0;
                        previewDelay = 3000;
                    }

                    // Previous level
                    if (GameCanvas.isKeyPressed(1)) {
                        if (cursorIndex > 0)
                            cursorIndex--;
                        else if (cursorIndex == 0 && packIndex > 0) {
                            packIndex--;
                            cursorIndex = 1;
                        }
                        if (cursorIndex != 0 || packIndex != 0) {
                            delayTicks = 0;
                            setCurrentText(258 + levelIndex);
                        }
                        levelIndex = packRanges[packIndex << 2] + cursorIndex;
                        previewDelay = 3000;
                    }
                }

                switch (levelSelectMode) {
                    case 1:
                        // Once the cursor rests, preview the selected level's track
                        if (previewDelay > 0 && (previewDelay -= GameCanvas.frameTime) <= 0) {
                            if (previewTrack != stageTable[careerLevels[levelIndex * 5] << 2]) {
                                int trackIdx = stageTable[careerLevels[levelIndex * 5] << 2];
                                previewTrack = trackIdx;

                                if (currentTrack != 0) {
                                    unloadTrack(currentTrack);
                                    releasePlayer();
                                }

                                // Loads a track's data only on its first use. Later visits play it
                                // straight from trackData.
                                if (trackData[previewTrack] == null) {
                                    GameCanvas.openPack(resourcePaths[previewTrack]);
                                    loadTrack(previewTrack);
                                    GameCanvas.closePack();
                                }
                                playTrack(trackIdx, 1, 0L);
                            }
                        }
                        break;

                    case 2:
                        levelProgress2 += 2;
                        // The status of the highlighted level drives whether the pack check runs.
                        levelProgress2 = levelStatus[passedLevel] + 1;
                        if (levelProgress2 > levelStatus[passedLevel]) {
                            // The pack checked is the one that holds the level just passed. Only
                            // a first pass of that level (statusBeforeRun, its status before the
                            // run, is 0) can clear it; else the level select's pack is kept.
                            int shownPack = reachedPack;
                            reachedPack = passedLevel >> 1;
                            // Pack is complete when every level in it has a status above 0
                             boolean packComplete;
                             // The last pack, index packRanges.length / 4 - 1, is never marked
                             // complete, because no pack follows it to unlock.
                             if (statusBeforeRun == 0 && reachedPack < packRanges.length / 4 - 1) {
                                int count = 0;
                                for (int i = packRanges[reachedPack << 2]; i <= packRanges[(reachedPack << 2) + 1]; i++) {
                                    if (levelStatus[i] > 0)
                                        count++;
                                }
                                // A pack is complete when every level in it has a positive status.
                                // Pack 1 covers levels 2 to 3, so it needs a count of 2.
                                packComplete = (count == packRanges[(reachedPack << 2) + 1] - packRanges[reachedPack << 2] + 1);
                            } else
                                packComplete = false;

                            if (packComplete) {
                                levelSelectMode = 3;
                                setQuestion(1);
                                break;
                            } else {
                                levelSelectMode = 1;
                                reachedPack = shownPack;
                            }
                        }
                        break;

                    case 3:
                         // The mode stays 3 until questionState reads 5. Only then is the next pack
                         // unlocked: the cursor moves to its first level, its text is shown, and
                         // progress is saved.
                         if (questionState == 5) {
                            levelSelectMode = 1;
                            packIndex = ++reachedPack;
                            levelIndex = packRanges[packIndex << 2];
                            enterMenu(4);
                            setCurrentText(327 + reachedPack);
                            delayTicks = 0;
                            saveRecord();
                        }
                        break;

                    case 4:
                         if (animFrame >= animEnd) {
                            delayTicks = 1000;
                            saveRecord();
                            levelSelectMode = 1;
                        }
                        break;

                    case 5:
                        softKeyLayout = 20;
                        if (animFrame >= animEnd)
                            startLevelLoad();
                        break;

                    default:
                        break;
                }
                if (levelSelectMode == 5) return;
                break;

            case 3:
                if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(3)) // left/right
                    cursorIndex = cursorIndex + 1 & 1;
                break;

            // Items 0 to 4 form the top row and 5 to 9 the bottom row. Left and right run straight
            // through both rows without wrapping.
            case 5: // 5 x 2 grid
                if (GameCanvas.isKeyPressed(2)) {
                    if (cursorIndex + 5 < 10)
                        cursorIndex += 5;
                } else if (GameCanvas.isKeyPressed(1)) {
                    if (cursorIndex - 5 >= 0)
                        cursorIndex -= 5;
                } else if (GameCanvas.isKeyPressed(3)) { // Left
                    if (cursorIndex > 0)
                        cursorIndex--;
                } else if (GameCanvas.isKeyPressed(4)) // Right
                    if (cursorIndex < 9)
                        cursorIndex++;
                break;

            case 7: // Track select
                if (blinking) {
                    // The select is delayed until the counter passes 13, which leaves the blink
                    // visible for that many updates.
                    if (blinkCounter++ > 13) {
                        handleSelect();
                        blinkCounter = 0;
                    }
                    return;
                }
                if (GameCanvas.isKeyPressed(2)) {
                    // Track slots are trackPage * 2 + cursorIndex, limited to lastOpenTrack. Rows 0 to
                    // 2 hold two slots and row 3 holds one, so the highest slot is 6.
                    if ((trackPage << 1) + cursorIndex < lastOpenTrack) {
                        int rowSlots = (3 == trackPage) ? 1 : 2;
                        cursorIndex++;
                        if (cursorIndex >= rowSlots) {
                            trackPage++;
                            if (trackPage >= 4) {
                                trackPage = 3;
                                cursorIndex--;
                                break;
                            }
                            cursorIndex = 0;
                        }
                        previewDelay = 3000;
                        delayTicks = 0;
                        setCurrentText(258 + cursorIndex);
                    }
                } else if (GameCanvas.isKeyPressed(1)) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        trackPage--;
                        if (trackPage < 0) {
                            trackPage = 0;
                            cursorIndex = 0;
                            break;
                        }
                        cursorIndex = 1;
                    }
                    previewDelay = 3000;
                    delayTicks = 0;
                    setCurrentText(258 + cursorIndex);
                }
                if (previewDelay > 0 && (previewDelay -= GameCanvas.frameTime) <= 0) {
                    chosenTrack = cursorIndex + 2 * trackPage;
                    freePlayEntry = 2 * chosenTrack + freePlayDifficulty;

                    if (previewTrack != chosenTrack) {
                        if (currentTrack != 0) {
                            unloadTrack(currentTrack);
                            releasePlayer();
                        }
                        if (trackData[chosenTrack] == null) {
                            GameCanvas.openPack(resourcePaths[chosenTrack]);
                            loadTrack(chosenTrack);
                            GameCanvas.closePack();
                        }
                        playTrack(chosenTrack, 1, 0L);
                        previewTrack = chosenTrack;
                    }
                }
                break;

            case 9:
                moveCursor(true);
                break;

            case 10:
                if (GameCanvas.isKeyPressed(2)) { // Down
                    cursorIndex++;
                    // Item 1 is skipped while extras are disabled. Going past either end returns
                    // to 0, except that Up from 0 lands on 1 when extras are enabled.
                    if (!saveExists && cursorIndex == 1) // Skip disabled
                        cursorIndex++;
                    if (cursorIndex < 2) break;
                } else if (GameCanvas.isKeyPressed(1)) { // Up
                    cursorIndex--;
                    if (!saveExists && cursorIndex == 1)
                        cursorIndex--;
                    if (cursorIndex >= 0)
                        break;
                    else if (saveExists) {
                        cursorIndex = 1;
                        break;
                    }
                } else
                    break;
                cursorIndex = 0;
                break;

            case 11:
                if (GameCanvas.isKeyPressed(4)) { // Right
                    cursorIndex++;
                    // The cursor is clamped, not wrapped, to 0 through itemBase - 1 +
                    // extraItems.length.
                    if (cursorIndex > itemBase - 1 + extraItems.length)
                        cursorIndex = itemBase - 1 + extraItems.length;
                    redrawFrames = 3;
                } else if (GameCanvas.isKeyPressed(3)) { // Left
                    cursorIndex--;
                    if (cursorIndex < 0)
                        cursorIndex = 0;
                    redrawFrames = 3;
                }
                break;

            case 12:
                turnInfoPage();
                break;

            case 14:
                if (endingKeysOpen == 0)
                    return;
                break;

            default:
                break;
        }

        if (GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) {
            // Reacts only when no dialog is open (dialogState -1), and never on the grid menu.
            if (dialogState == -1 && menuDefs[currentMenu][2] != 5)
                updateScreen();
        }
        if (GameCanvas.isKeyPressed(19)) {
            // A back target of -1 makes a menu ignore this key. Horizontal menus go to menu 8
            // instead while careerMode is false.
            if (menuDefs[currentMenu][0] != -1) {
                if (menuDefs[currentMenu][2] == 1 && !careerMode)
                    enterMenu(8);
                else {
                    // The two menus that preview tracks call playTrack for track 0 before leaving.
                    if (menuDefs[currentMenu][2] == 2 || menuDefs[currentMenu][2] == 7)
                        playTrack(0, -1, 0L);
                    enterMenu(menuDefs[currentMenu][0]);
                }
            }
        }
    }
    private static final int LAST_HEADER_INDEX = 3;

    /**
     * Read in groups of three per level. The second value of each group is the divisor for the
     * failure percentage on the result screen.
     */
    private static int[] freePlayLevels = {0, 86000, 120, 1, 86000, 120, 2, 96000, 120, 3, 96000, 120, 4, 91000, 120, 5, 91000,
            120, 6, 96000, 120, 7, 96000, 120, 8, 88000, 120, 9, 88000, 120, 10, 86000, 120, 11, 87000, 120};
    private static int[] trackNameIds = {216, 217, 218, 219, 220, 222};
    private static int[] auxTable;
    private static int screenState;
    private static int screenTimer;
    private static int screenCounter;
    private static int screenStep;
    private static int screenValue;
    private static int textAreaHeight;
    private static SpriteSheet[] djSprites;
    private static int resultType;
    private static int blinkPhase;
    private static int marqueeX;
    private static int marqueeStep;
    private static int maxPackIndex;
    private static int inputBuffer;
    private static int inputModulus;
    private static String[] labelLines;
    private static int maxIndex;
    private static int savedCursor;
    private static int shownTrack;
    private static int shownVenue;
    private static int careerDj;
    private static SpriteSheet textRenderer2;
    private static int resultHits;
    private static int perfectCount;
    private static int resultNotes;
    private static int pageIndex;
    private static int bonusPercent;
    private static boolean hasNewItem;
    private static Animation arrowUp;
    private static Animation arrowDown;
    private static Animation arrowLeft;
    private static Animation arrowRight;
    private static int slideX;
    private static int scrollStep;
    private static int endingState;
    private static int endingMs;
    private static SpriteSheet backdrop;
    private static SpriteSheet cursorSprite;
    private static int labelState;
    private static SpriteSheet highlightBar;

    /**
     * An entry whose label is 4 marks a pending pack before the selection is handled. On screen
     * kind 1 it also records which entry chose it. Rows of length 5 or less have no entries and go
     * straight to handleSelect.
     */
    private static void updateScreen() throws Exception {
        if (menuDefs[currentMenu].length > (LAST_HEADER_INDEX + 2)) {
            // LAST_HEADER_INDEX + 1 is 4, so this reads the label of the entry under the cursor.
            if (menuDefs[currentMenu][(LAST_HEADER_INDEX + 1) + (cursorIndex << 1)] == 4) {
                careerMode = true;
            }
            if (menuDefs[currentMenu][2] == 1 && careerMode) {
                careerDj = cursorIndex;
            }
            handleSelect();
            return;
        }
        handleSelect();
    }

    private static void drawBackdrop() throws Exception {
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(0x2B0032);
        GameCanvas.graphics.fillRect(0, 0, 128, 128);
        // The two sprites appear only on screen type 10, or on screen type 6 while the first
        // definition row is active.
        if (GameCanvas.gameState == 10 || (currentMenu == 0 && GameCanvas.gameState == 6)) {
            cursorSprite.draw(GameCanvas.graphics, 1, 0, 0, 0);
            backdrop.draw(GameCanvas.graphics, 0, 64, 0, 0);
        }
    }

    // ─── Main Draw ─────────────────────────────────────────────────────────

    private static void drawScreen() throws Exception {
        // The screens read these menu values under their own names
        selection = cursorIndex;
        currentPage = currentMenu;
        optionPage = trackPage;
        lastOptionIndex = lastOpenTrack;
        optionColumn = freePlayDifficulty;
        optionValues = freePlayStatus;
        awardFlags = awardBits;
        maxPackIndex = reachedPack;
        resultType = resultGrade;
        shownTrack = chosenTrack;
        shownVenue = chosenVenue;
        resultHits = hitCount;
        resultNotes = noteCount;
        labelLines = infoEntries;
        pageIndex = infoEntryIndex;
        endingKeysOpen = endingState;
        // Switches on index 2 of the active definition row, the screen kind.
        switch (menuDefs[currentMenu][2]) {
            case 0:
                {
                    // Remembers where the cursor was on definition row 8 so it can be restored
                    // later.
                    if (currentMenu == 8) {
                        savedCursor = cursorIndex;
                    }
                    int row = 0;
                    int item;
                    // at most three entries are shown at once
                    for (item = scrollOffset; item < menuDefs[currentMenu].length - 4 >> 1 && row < 3; item++) {
                        // Hidden entries are skipped without advancing row, so the rows on screen
                        // can be fewer than the entries walked.
                        if (menuDefs[currentMenu][4 + (item << 1)] != -1) {
                            String label;
                            if (menuDefs[currentMenu][4 + (item << 1)] == 4) {
                                // Label 4 shows its bonus percentage only when extras are on and
                                // the bonus is nonzero. Otherwise it shows string 5 instead.
                                if (saveExists && bonusPercent != 0) {
                                    label = GameCanvas.getString(menuDefs[currentMenu][4 + (item << 1)]) + " " + bonusPercent + "%";
                                } else {
                                    label = GameCanvas.getString(5);
                                }
                            } else if (menuDefs[currentMenu][4 + (item << 1)] == 26) {
                                // Label 26 swaps its text by labelState: 0 shows 26, 2 shows 27, 1
                                // shows 28. Any other state falls back to the label itself.
                                if (labelState == 0) {
                                    label = GameCanvas.getString(26);
                                } else if (labelState == 2) {
                                    label = GameCanvas.getString(27);
                                } else if (labelState == 1) {
                                    label = GameCanvas.getString(28);
                                } else {
                                    label = GameCanvas.getString(menuDefs[currentMenu][4 + (item << 1)]);
                                }
                            } else {
                                label = GameCanvas.getString(menuDefs[currentMenu][4 + (item << 1)]);
                            }
                            if (menuDefs[currentMenu][4 + (item << 1)] == 26) {
                                int offset = 0;
                                // scrolling text that bounces between -70 and 70
                                if ((marqueeX += marqueeStep) > 70) {
                                    marqueeStep = -1;
                                } else if (marqueeX < -70) {
                                    marqueeStep = 1;
                                }
                                // The clip keeps the scrolling text to the left 98 pixels so it
                                // does not run under the NEW! badge. It is reset to the full
                                // 128x128 area straight after, before anything else is drawn.
                                if (hasNewItem) {
                                    GameCanvas.graphics.setClip(0, row * 15 + 65 - 10, 98, 20);
                                }
                                drawText(1, textRenderer2, label, 16 + xOffset + marqueeX, row * 15 + 65, Graphics.TOP | Graphics.LEFT);
                                int badgeX = GameCanvas.screenWidth - 30;
                                GameCanvas.graphics.setClip(0, 0, 128, 128);
                                if (hasNewItem && blinkPhase != 0) {
                                    GameCanvas.graphics.setColor(16711680);
                                    GameCanvas.fillRect(badgeX + 2, row * 15 + 65 + textRenderer2.ascent - 1, getTextWidth("NEW!", textRenderer2) + 3, 9);
                                    drawText(0, textRenderer2, "NEW!", badgeX + 3, row * 15 + 65, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (item == cursorIndex) {
                                // While blinking, the selected entry alternates styles every three
                                // frames: counter % 6 of 3, 4 or 5 gives style 0. The entry's
                                // action runs only after the fourteenth frame, so the choice takes
                                // effect after the blink finishes.
                                if (!blinking) {
                                    drawText(1, textRenderer2, label, 16 + xOffset, row * 15 + 65, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    if (++blinkCounter % 6 > 2) {
                                        drawText(0, textRenderer2, label, 16 + xOffset, row * 15 + 65, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        drawText(1, textRenderer2, label, 16 + xOffset, row * 15 + 65, Graphics.TOP | Graphics.LEFT);
                                    }
                                    if (blinkCounter > 13) {
                                        blinking = false;
                                        blinkCounter = 0;
                                        enterMenu(menuDefs[currentMenu][4 + (cursorIndex << 1) + 1]);
                                    }
                                }
                            } else {
                                drawText(0, textRenderer2, label, 16 + xOffset, row * 15 + 65, Graphics.TOP | Graphics.LEFT);
                            }
                            row++;
                        }
                    }
                    // After the loop, item is the first entry not drawn. One arrow shows when
                    // entries lie above the window, the other when entries remain below it.
                    if (scrollOffset > 0) {
                        arrowDown.setAnimation(0, -1);
                        arrowDown.setPosition(46, 108);
                        arrowDown.draw();
                    }
                    if (item < menuDefs[currentMenu].length - 4 >> 1) {
                        arrowDown.setAnimation(1, -1);
                        arrowDown.setPosition(64, 104);
                        arrowDown.draw();
                    }
                    return;
                }
            case 1:
                // delayTicks counts frame time up to 1000 and is then pinned at -1. That sentinel
                // stops the counting and lets the description text draw.
                if (delayTicks != -1 && (delayTicks += GameCanvas.frameTime) >= 1000) {
                    delayTicks = -1;
                }
                // Slides in by 6 per frame and is clamped so it never goes negative.
                if ((scrollOffset -= 6) < 0) {
                    scrollOffset = 0;
                }
                if (cursorIndex < djSprites.length) {
                    djSprites[cursorIndex].draw(GameCanvas.graphics, 0, 113, 86, 0);
                    // With a height of 128 this is 32 - 8 + 20 = 44.
                    textAreaHeight = (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20;
                    if (delayTicks == -1) {
                        drawTextCentered(0, getInfoText(22 + cursorIndex), GameCanvas.screenWidth >> 1, 103, GameCanvas.screenWidth - 4,
                                (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
                    }
                }
                return;
            case 2:
                drawLevelList();
                return;
            case 3:
                {
                    int rowY = 55;
                    String trackName;
                    if (careerMode) {
                       trackName = GameCanvas.getString(trackNameIds[stageTable[careerLevels[levelIndex * 5] << 2]]);
                    } else {
                       trackName = GameCanvas.getString(trackNameIds[shownTrack]);
                    }
                    // Names over 25 characters slide back and forth. The bounds check runs after
                    // the step, so slideX can reach 61 or -61 before the direction flips.
                    if (trackName.length() > 25) {
                        if ((slideX += scrollStep) > 60 || slideX < -60) {
                            scrollStep = -scrollStep;
                        }
                        drawText(1, textRenderer2, trackName, 64 + slideX, 30, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        drawText(1, textRenderer2, trackName, 64, 30, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    String venueName;
                    if (careerMode) {
                       venueName = GameCanvas.getString(packRanges[(packIndex << 2) + 3]);
                    } else {
                       venueName = GameCanvas.getString(menuDefs[9][4 + (shownVenue << 1)]);
                    }
                    drawText(0, textRenderer2, venueName, 64, 42, Graphics.BOTTOM | Graphics.HCENTER);
                    drawText(0, textRenderer2, GameCanvas.getString(245), 11, 55, Graphics.BOTTOM | Graphics.LEFT);
                    // The percentage uses long arithmetic on failMs. For example, 43000 against a
                    // level value of 86000 shows 50%.
                    if (failMs == -1L) {
                        drawText(0, textRenderer2, "100%", 123, 55, Graphics.BOTTOM | Graphics.RIGHT);
                    } else if (careerMode) {
                        drawText(0, textRenderer2, "" + (failMs * 100L / careerLevels[levelIndex * 5 + 1]) + "%", 123, 55, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        drawText(0, textRenderer2, "" + (failMs * 100L / freePlayLevels[levelIndex * 3 + 1]) + "%", 123, 55, Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    // Stat rows are 11 pixels apart starting at 55. Rows shown only after
                    // completion push the rows below them down, so on failure the accuracy row
                    // moves up to 66.
                    rowY += 11;
                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(246), 11, 66, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0, textRenderer2, "" + resultHits + "/" + resultNotes, 123, 66, Graphics.BOTTOM | Graphics.RIGHT);
                        rowY += 11;
                    }

                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(247), 11, rowY, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0, textRenderer2, "" + perfectCount + "/" + resultHits, 123, rowY, Graphics.BOTTOM | Graphics.RIGHT);
                        rowY += 11;
                    }

                    drawText(0, textRenderer2, GameCanvas.getString(248), 11, rowY, Graphics.BOTTOM | Graphics.LEFT);
                    // Guarded so that no answers gives 0% and never divides by zero.
                    drawText(0, textRenderer2, "" + (resultHits == 0 ? 0 : perfectCount * 100 / resultHits) + "%", 123, rowY, Graphics.BOTTOM | Graphics.RIGHT);
                    rowY += 11;

                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(249), 11, rowY, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0, textRenderer2, formatNumberWithCommas(score), 123, rowY, Graphics.BOTTOM | Graphics.RIGHT);
                        rowY += 11;
                    }

                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(275), 11, rowY, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0, textRenderer2, formatNumberWithCommas(scoreTotal), 123, rowY, Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    // On failure a two-way choice is shown, with cursor 0 picking string 0 and any
                    // other value picking string 1. The completion footer below is skipped.
                    if (failMs != -1L) {
                        drawText(6, textRenderer2, GameCanvas.getString(251), 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
                        if (cursorIndex == 0) {
                            drawText(1, textRenderer2, GameCanvas.getString(0), 64, 102, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        drawText(1, textRenderer2, GameCanvas.getString(1), 64, 102, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    drawText(1, textRenderer2, GameCanvas.getString(250), 64, 120, Graphics.BOTTOM | Graphics.HCENTER);
                    drawText(1, textRenderer2, GameCanvas.getString(252 + resultType), 64, 129, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
            case 4:
                drawVenueChoice();
                return;
            case 5:
                drawAwards();
                return;
            case 6:
                {
                    int djIndex = 0;
                    if (careerMode) {
                       djIndex = careerDj;
                    } else {
                       djIndex = chosenDj;
                    }
                    djSprites[djIndex].draw(GameCanvas.graphics, 0, GameCanvas.screenWidth + djSprites[djIndex].getFrameWidth(0) >> 1, 82, 0);
                    layoutLine(0, GameCanvas.getString(322), GameCanvas.screenWidth >> 1, 85, 126, 128, 0, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
            case 7:
                drawTrackSelect();
                return;
            case 9:
                drawVenueChoice();
                return;
            case 10:
                {
                    int baseX = GameCanvas.screenWidth >> 4;
                    String soundLabel;

                    // The first option's text depends on soundOn.
                    if (soundOn) {
                        soundLabel = GameCanvas.getString(276) + " " + GameCanvas.getString(280);
                    } else {
                        soundLabel = GameCanvas.getString(276) + " " + GameCanvas.getString(281);
                    }

                    // Rows are spaced by the cursor sprite height plus 3, matching the highlight
                    // spacing in drawOverlay.
                    int lineGap = highlightBar.getFrameHeight(0) + 3;

                    int nextY = 0 + 45 + 3;
                    if (cursorIndex == 0) {
                        drawText(1, textRenderer2, soundLabel, baseX + xOffset, nextY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawText(0, textRenderer2, soundLabel, baseX + xOffset, nextY, Graphics.TOP | Graphics.LEFT);
                    }

                    String secondLabel = GameCanvas.getString(279);
                    nextY += lineGap;

                    if (cursorIndex == 1) {
                        drawText(1, textRenderer2, secondLabel, baseX + xOffset, nextY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // When extras are off, the unselected second option uses style 2 instead
                        // of style 0.
                        if (saveExists) {
                            drawText(0, textRenderer2, secondLabel, baseX + xOffset, nextY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawText(2, textRenderer2, secondLabel, baseX + xOffset, nextY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            case 11:
                drawHelpPage();
                return;
            case 12:
                {
                    getTextWidth(labelLines[pageIndex << 1], textRenderer2);
                    drawText(1, textRenderer2, labelLines[pageIndex << 1], 64, 16, Graphics.TOP | Graphics.HCENTER);
                    drawTextCentered(0, labelLines[(pageIndex << 1) + 1], GameCanvas.screenWidth >> 1, 67, GameCanvas.screenWidth - 2, 18, 0);
                    arrowLeft.setPosition(20, 16);
                    arrowRight.setPosition(106, 16);
                    arrowLeft.draw();
                    arrowRight.draw();
                    return;
                }
            case 13:
                {
                    // For menu types other than 5, this indexes stageCounts[storyChapter - 1], so
                    // storyChapter must be at least 1. Types 1, 6, 8 and 10 take the parity of
                    // careerDj plus storyPage's offset. Other types take the opposite parity, and
                    // the result is 0 or 1 only when the sum is non-negative. Type 5 uses
                    // careerDj as is.
                    int portrait = (storyChapter == 1 || storyChapter == 6 || storyChapter == 8 || storyChapter == 10)
                            ? ((careerDj + (storyPage - stageCounts[storyChapter - 1])) % 2)
                            : (storyChapter != 5 ? ((careerDj + 1 + (storyPage - stageCounts[storyChapter - 1])) % 2) : careerDj);
                    djSprites[portrait].draw(GameCanvas.graphics, 0, 113, 68, 0);
                    textRenderer2.setPalette(0);
                    String infoText = GameCanvas.getString(storyPage);
                    // Line breaks are recomputed every frame for a width of 126.
                    storyLayout = textRenderer2.wrapText(infoText, 126);
                    textRenderer2.drawLayout(GameCanvas.graphics, infoText, storyLayout, 64, 93, storyLine, 4, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
            case 14:
                textAreaHeight = (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20;
                drawTextCentered(0, getInfoText(24), GameCanvas.screenWidth >> 1, 64, 126, 128, 0);
                // The prompt appears only once 3000 of frame time has built up. Crossing that
                // moves endingState to 1 and clears softKeyLayout, so the timer stops growing.
                if (endingMs >= 3000) {
                    drawText(0, getInfoText(295), GameCanvas.screenWidth >> 1, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (endingState == 0) {
                    drawSparkles();
                    if ((endingMs += GameCanvas.frameTime) >= 3000) {
                        endingState = 1;
                        softKeyLayout = 0;
                    }
                }
                return;
            case 15:
                textAreaHeight = (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20;
                drawTextCentered(0, getInfoText(25), GameCanvas.screenWidth >> 1, 64, 126, 128, 0);
                // The prompt is hidden while blinkPhase is nonzero.
                if (blinkPhase == 0) {
                    drawText(0, GameCanvas.getString(295), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 18, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Draws the selection highlight and navigation arrows on top of the current screen.
     */
    private static void drawOverlay() throws Exception {
        switch (menuDefs[currentMenu][2]) {
            case 0:
                if (menuDefs[currentMenu].length != (LAST_HEADER_INDEX + 2)) {
                    // When questionState is 1 or 2, no highlight is drawn.
                    if (questionState == 2 || questionState == 1) {
                        break;
                    }
                    String label;
                    if (menuDefs[currentMenu][(LAST_HEADER_INDEX + 1) + (cursorIndex << 1)] == 4) {
                        if (!saveExists || bonusPercent == 0) {
                            label = GameCanvas.getString(5);
                        } else {
                            label = GameCanvas.getString(menuDefs[currentMenu][(LAST_HEADER_INDEX + 1) + (cursorIndex << 1)]) + "\t" + bonusPercent + "%";
                        }
                    } else {
                        label = GameCanvas.getString(menuDefs[currentMenu][(LAST_HEADER_INDEX + 1) + (cursorIndex << 1)]);
                    }

                    // Starts at -1 so the first visible entry from scrollOffset up to the cursor
                    // gives row 0. This counts rows the same way drawScreen does, skipping -1
                    // labels, so row 0 lands at 65 - 3 = 62.
                    int row = -1;
                    int item = scrollOffset;
                    while (item <= cursorIndex) {
                        if (menuDefs[currentMenu][(LAST_HEADER_INDEX + 1) + (item << 1)] != -1) {
                            row++;
                        }
                        item++;
                    }

                    int highlightY = row * 15 + 65 - 3;
                    getTextWidth(label, textRenderer2);
                    highlightBar.draw(GameCanvas.graphics, 1, 0, highlightY, 0);
                }
                return;
            case 1:
                if (menuDefs[currentMenu].length != (LAST_HEADER_INDEX + 2)) {
                    String djName = GameCanvas.getString(menuDefs[currentMenu][(LAST_HEADER_INDEX + 1) + (cursorIndex << 1)]);
                    drawText(1, textRenderer2, djName, 2, 25, Graphics.TOP | Graphics.LEFT);
                    arrowLeft.setPosition(15, 60);
                    arrowLeft.advance(GameCanvas.frameTime);
                    arrowLeft.draw();
                    arrowRight.setPosition(110, 60);
                    arrowRight.advance(GameCanvas.frameTime);
                    arrowRight.draw();
                    GameCanvas.graphics.setColor(7557028);
                    GameCanvas.drawLine(0, 246, GameCanvas.screenWidth, 246);
                }
                return;
            case 2:
                // Pack arrows are hidden while levelSelectMode is 3 or 5.
                if (levelSelectMode != 5 && levelSelectMode != 3) {
                    if (menuDefs[currentMenu].length != (LAST_HEADER_INDEX + 2)) {
                        int frame = -1;
                        if (packIndex > 0) {
                            arrowUp.setPosition(46, 116);
                            arrowUp.advance(GameCanvas.frameTime);
                            arrowUp.draw();
                            frame = arrowUp.frame;
                        }

                        // Before advancing, paging stops at maxPackIndex. After that, it runs to
                        // the last pack in packRanges.
                        if ((allLevelsOpen == false && packIndex < maxPackIndex)
                                || (allLevelsOpen == true && packIndex < packRanges.length / 4 - 1)) {
                            arrowDown.setPosition(64, 110);
                            // When both arrows are shown, the second copies the first's frame so
                            // they animate in step.
                            if (frame != -1) {
                                arrowDown.setFrame(frame);
                            } else {
                                arrowDown.advance(GameCanvas.frameTime);
                            }
                            arrowDown.draw();
                        }
                    }
                    return;
                }
                break;
            case 3:
                if (failMs != -1L) {
                    if (failMs != -1L) {
                        int layout = 1;
                        int stripeY = 108;
                        int palette = 1;

                        if (layout == 0) {
                            GameCanvas.graphics.setColor(4198560);
                            GameCanvas.graphics.fillRect(0, stripeY, 128, 4);
                            stripeY += 4;
                            GameCanvas.graphics.setColor(16316664);
                            GameCanvas.graphics.fillRect(0, stripeY, 128, 4);
                            stripeY += 4;
                            GameCanvas.graphics.setColor(4198560);
                            GameCanvas.graphics.fillRect(0, stripeY, 128, 2);
                        } else if (palette == 1) {
                            GameCanvas.graphics.setColor(16316664);
                            GameCanvas.graphics.fillRect(0, stripeY, 128, 3);
                            stripeY += 3;
                            GameCanvas.graphics.setColor(1574944);
                            GameCanvas.graphics.fillRect(0, stripeY, 128, 4);
                            stripeY += 4;
                            GameCanvas.graphics.setColor(10506424);
                            GameCanvas.graphics.fillRect(0, stripeY, 128, 2);
                        }
                    }
                    highlightBar.draw(GameCanvas.graphics, 3, 42, 90, 0);
                    arrowLeft.setPosition(20, 90);
                    arrowLeft.advance(GameCanvas.frameTime);
                    arrowLeft.draw();
                    arrowRight.setPosition(107, 90);
                    arrowRight.advance(GameCanvas.frameTime);
                    arrowRight.draw();
                }
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 10:
                if (questionState != 2 && questionState != 1) {
                    // The highlight for row n sits at 45 + n times (sprite height + 3), three
                    // pixels above the text row drawn at 48 + n times that gap.
                    highlightBar.draw(GameCanvas.graphics, 1, 0, cursorIndex * (highlightBar.getFrameHeight(0) + 3) + 45, 0);
                    break;
                }
                return;
            default:
                break;
        }
    }


    /**
     * The modulo drops the leading digits before the shift, so the buffer never grows past one
     * digit more than inputModulus has. With a modulus of 1000, a buffer of 1234 and digit 5 give
     * 234 * 10 + 5 = 2345. A modulus of 0 throws.
     */
    private static void appendInput(int digit) {
        inputBuffer = (inputBuffer %= inputModulus) * 10 + digit;
    }
    private static String[] labelGroups = {"/4", "/5", "/6", "/7", "/8", "/9"};
    private static int[] infoDataIds = {216, 217, 218, 219, 220, 222};
    private static int screenMode;
    private static int[] tableData;
    private static int currentPage;
    // Six values per award: icon index + 7, unlocked variant, unused here, unlocked text, locked text, flag bit
    private static int[] awardTable;
    private static int frameTimer;
    private static int scrollTarget;
    private static int dialogHeight;
    private static int pendingState;
    private static int nextState;
    private static int previousState;
    private static int textIndent;
    private static int[] optionValues;
    private static int[] helpTextRanges;
    private static int[] helpTitleIds;
    private static int helpPageStart;
    private static int[] storyLineStarts;
    private static String[] infoEntries;
    private static int lastInfoEntry;
    // Three values per entry: title text, first body text, last body text
    private static int[] infoEntryTable;
    private static int awardFlags;
    private static SpriteSheet[] awardIcons;
    private static int questionType;
    private static int questionAnswer;
    private static int savedSubState;
    private static int optionColumn;
    private static int lastOptionIndex;
    private static int optionPage;
    private static SpriteSheet font;
    private static int infoEntryIndex;
    private static Animation barSelected;
    private static Animation barNormal;
    private static int marqueeOffset;
    private static SpriteSheet awardCursor;
    private static SpriteSheet frameSprite;

    /**
     * A selection below helpPageStart is a story page. From helpPageStart on, each selection is a
     * help page indexed from zero into helpTitleIds and helpTextRanges.
     */
    private static void drawHelpPage() throws Exception {
        drawText(1, font, GameCanvas.getString(42), 64, 35, Graphics.BOTTOM | Graphics.HCENTER);
        if (selection >= helpPageStart) {
            int page = selection - helpPageStart;
            int y = 36;
            drawText(0, GameCanvas.getString(198), GameCanvas.screenWidth >> 1, 36, Graphics.TOP | Graphics.HCENTER);
            y += 11;
            // Titles over 25 characters are wrapped, and y moves down 11 per extra line. A
            // two-line title gives 47 + 11 = 58, then 69 for the body.
            if (GameCanvas.getString(helpTitleIds[page]).length() > 25) {
                // The marquee offset bounces and reverses once it passes 60 or -60. It is shared
                // with drawOptions, so both screens advance it.
                if ((marqueeOffset += scrollStep) > 60 || marqueeOffset < -60) {
                    scrollStep = -scrollStep;
                }
                y = 47 + 11 * (layoutLine(1, GameCanvas.getString(helpTitleIds[page]), GameCanvas.screenWidth >> 1, 47,
                        GameCanvas.screenWidth - 2, 0, 0, Graphics.TOP | Graphics.HCENTER) - 1);
            } else {
                drawText(1, GameCanvas.getString(helpTitleIds[page]), GameCanvas.screenWidth >> 1, 47, Graphics.TOP | Graphics.HCENTER);
            }
            y += 11;
            // helpTextRanges holds two values per page: the first and the last text id, both
            // inclusive.
            for (int textId = helpTextRanges[page << 1]; textId <= helpTextRanges[(page << 1) + 1]; textId++) {
                String text = GameCanvas.getString(textId);
                short[] wrap = font.wrapText(text, GameCanvas.screenWidth - 2);
                layoutLine(0, text, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth - 2, 18, 0, Graphics.TOP | Graphics.HCENTER);
                // The first element of the wrap result is taken as the line count, at 11 pixels
                // per line.
                y += 11 * wrap[0];
            }
        } else {
            int y = 36;
            // storyLineStarts must have an entry for selection + 1, because each page ends just
            // before the next page's first line.
            for (int line = storyLineStarts[selection]; line < storyLineStarts[selection + 1]; line++) {
                int style = 0;
                if (line == 0) {
                    style = 1;
                }
                String text = getInfoText(line);
                // "\N" and "\n" mark an empty line, "\1" forces the highlighted style
                if (!text.equals("\\N") && !text.equals("\\n")) {
                    if (text.startsWith("\\1")) {
                        // The two-character marker is removed before drawing. The font variant is
                        // not set on this path.
                        style = 1;
                        text = text.substring(2);
                    } else {
                        font.setPalette(style);
                    }
                    short[] wrap = font.wrapText(text, GameCanvas.screenWidth);
                    layoutLine(style, text, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, 18, 0, Graphics.TOP | Graphics.HCENTER);
                    y += 10 * wrap[0];
                } else {
                    // An empty-line marker advances 9 pixels, one less than a wrapped text line.
                    y += 9;
                }
            }
        }
        if (selection != 0) {
            leftArrow.setAnimation(2, -1);
            leftArrow.setPosition(64, 116);
            leftArrow.draw();
        }
        // The right arrow is hidden on the last help page and from selection 152 onward.
        if (selection < helpPageStart - 1 + helpTitleIds.length && selection < 152) {
            rightArrow.setAnimation(3, -1);
            rightArrow.setPosition(64, 116);
            rightArrow.draw();
        }
    }

    private static void loadInfoEntries() {
        infoEntryIndex = 0;
        softKeyLayout = 3;
        setCurrentText(-1);
        // Title and body are stored as pairs, so 28 slots allow at most 14 entries, or 42 table
        // values.
        infoEntries = new String[28];
        int count = 0;
        for (int i = 0; i < infoEntryTable.length; i += 3) {
            int titleId = infoEntryTable[i];
            infoEntries[count++] = GameCanvas.getString(titleId);
            String body = null;
            // Body texts are joined with newlines. An empty range, where first is greater than
            // last, leaves body null.
            for (int textId = infoEntryTable[i + 1]; textId <= infoEntryTable[i + 2]; textId++) {
                String prefix;
                if (body == null) {
                    prefix = "";
                } else {
                    prefix = new StringBuffer().append(body).append("\n").toString();
                }
                body = new StringBuffer().append(prefix).append(GameCanvas.getString(textId)).toString();
            }
            int indexOf;
            // Only the first "3" is replaced, and only when it is not the first character. The
            // null check above does not cover this path.
            if (titleId == 30 && (indexOf = body.indexOf("3")) > 0) {
                body = new StringBuffer().append(body.substring(0, indexOf)).append("1.5").append(body.substring(indexOf + 1))
                        .toString();
            }
            infoEntries[count++] = body;
        }
        // This is the index of the last title/body pair. With 28 strings, (28 - 1) >> 1 = 13.
        lastInfoEntry = count - 1 >> 1;
    }

    private static void turnInfoPage() throws Exception {
        // Moving forward takes precedence over moving back. Both directions wrap around between 0
        // and lastInfoEntry.
        if (GameCanvas.isKeyPressed(4)) {
            if (++infoEntryIndex > lastInfoEntry) {
                infoEntryIndex = 0;
            }
            redrawFrames = 3;
            return;
        }
        if (GameCanvas.isKeyPressed(3)) {
            if (--infoEntryIndex < 0) {
                infoEntryIndex = lastInfoEntry;
            }
            redrawFrames = 3;
        }
    }

    private static void drawAwards() throws Exception {
        // Ten awards sit in two rows of five, spaced 23 by 25 pixels. Award 7 is column 2, row 1,
        // at x 51, y 50.
        for (int i = 0; i < 10; i++) {
            int column = i % 5;
            int row = i / 5;
            int x = 5 + column * 23;
            int y = 25 + row * 25;
            int icon = awardTable[i * 6] - 7;
            // An award counts as unlocked when its flag bit is set in awardFlags. Locked awards
            // always use variant 1.
            if ((awardFlags & 1 << awardTable[i * 6 + 5]) != 0) {
                awardIcons[icon].setPalette(awardTable[i * 6 + 1]);
                if (selection == i) {
                    // The box height is (h >> 2) - (h >> 4) + 16. For a 128-pixel screen that is
                    // 32 - 8 + 16 = 40.
                    drawTextCentered(0, GameCanvas.getString(awardTable[i * 6 + 3]), 64, 90, 126,
                            (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
                }
            } else {
                awardIcons[icon].setPalette(1);
                if (selection == i) {
                    drawTextCentered(0, GameCanvas.getString(awardTable[i * 6 + 4]), 64, 90, 126,
                            (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
                }
            }
            if (selection == i) {
                // The cursor is drawn before the icon, so the icon appears on top of it.
                awardCursor.draw(GameCanvas.graphics, 0, x + 8, y + 8, 0);
            }
            awardIcons[icon].draw(GameCanvas.graphics, 0, x, y, 0);
        }
    }

    private static void setQuestion(int type) throws Exception {
        questionType = type;
        // The menus and the pause menu test the question's state as questionState
        questionState = type;
        questionAnswer = 0;
        dialogHeight = 2;
        // The current softKeyLayout is kept here so updateQuestion can restore it once an answer is
        // given.
        savedSubState = softKeyLayout;
        softKeyLayout = 0;
    }

    private static void updateQuestion() throws Exception {
        // Pausing or resuming resets the choice to the first answer.
        if (GameCanvas.pauseFlag || GameCanvas.resumeFlag) {
            questionAnswer = 0;
        }
        // The box opens by a fifth of its full height a frame, as the hint panel does
        int fullHeight = (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20;
        if (dialogHeight < fullHeight && (dialogHeight += fullHeight / 5) > fullHeight) {
            dialogHeight = fullHeight;
        }
        pollKeys();
        switch (questionType) {
            case 1:
                // Type 1 waits for key 18 or a negative keyStates[5], then becomes result type 5.
                if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.isKeyPressed(18)) {
                    return;
                }
                questionType = 5;
                break;
            case 2:
                pollKeys();
                if (!GameCanvas.isKeyPressed(3) && !GameCanvas.isKeyPressed(4)) {
                    if (!GameCanvas.isKeyPressed(18) && GameCanvas.keyStates[5] >= 0) {
                        return;
                    }
                    // A confirmed second answer gives type 3, the first gives type 4. Types 3 to 5
                    // are results and return to the saved softKeyLayout.
                    if (questionAnswer != 0) {
                        questionType = 3;
                        break;
                    }
                    questionType = 4;
                    break;
                }
                // Toggle between the two answers
                questionAnswer = questionAnswer + 1 & 1;
                return;
            case 3:
            case 4:
            case 5:
                break;
            default:
                return;
        }
        questionState = questionType;
        softKeyLayout = savedSubState;
    }

    private static void drawQuestionPrompt(int textId) throws Exception {
        int top = GameCanvas.screenHeight >> 1;
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRect(0, top - 9, GameCanvas.screenWidth, dialogHeight + 9);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.drawRect(0, top - 9, GameCanvas.screenWidth - 1, dialogHeight + 9);
        // The box is fully open at (h >> 2) - (h >> 4) + 20, which is 44 on a 128-pixel screen.
        // Text waits until then.
        if (dialogHeight == (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 && textId != -1) {
            // For types 2 to 4 the text is pinned near the top, leaving room for the answer row.
            // Otherwise it is centred in the box.
            if (questionType != 2 && questionType != 3 && questionType != 4) {
                drawTextCentered(0, getInfoText(textId), GameCanvas.screenWidth >> 1,
                        top + ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 >> 1),
                        GameCanvas.screenWidth - 4,
                        (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
            } else {
                drawTextCentered(0, getInfoText(textId), GameCanvas.screenWidth >> 1, top + 9, GameCanvas.screenWidth - 4,
                        (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
            }
        }
        // The answer row appears only once the box is fully open
        if (dialogHeight != (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) {
            return;
        }
        int middle = GameCanvas.screenHeight >> 1;
        if (questionType == 2) {
            int y = middle + 27 + 2;
            leftArrow.setPosition(40, y - 1);
            leftArrow.advance(GameCanvas.frameTime);
            leftArrow.draw();
            rightArrow.setPosition(87, y - 1);
            rightArrow.advance(GameCanvas.frameTime);
            rightArrow.draw();
            frameSprite.draw(GameCanvas.graphics, 3, 42, y - 2, 0);
            int answerId;
            // Language 6 uses text ids 1 and 0 in place of 38 and 37.
            if (GameCanvas.language == 6) {
                answerId = questionAnswer == 0 ? 1 : 0;
            } else {
                answerId = questionAnswer == 0 ? 38 : 37;
            }
            int style = 1;
            // Blinking alternates the styles every three frames: timer values 0 to 2 use style 1,
            // and 3 to 5 use style 0.
            if (blinking) {
                if (blinkCounter % 6 > 2) {
                    style = 0;
                } else {
                    style = 1;
                }
            }
            drawText(style, font, GameCanvas.getString(answerId), 64, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawTrackSelect() throws Exception {
        int x = GameCanvas.screenWidth >> 4;
        int y = 35;
        int rowHeight = frameSprite.getFrameHeight(2) + 10;
        for (int row = 0; row < 2; row++) {
            int option;
            // Each page shows two options, so option = row + page * 2. Rows past lastOptionIndex
            // are skipped.
            if ((option = row + (optionPage << 1)) <= lastOptionIndex) {
                String label = GameCanvas.getString(infoDataIds[option]);
                Animation bar = barNormal;
                if (row == selection) {
                    frameSprite.draw(GameCanvas.graphics, 2, 0, y, 0);
                    bar = barSelected;
                }
                // optionValues holds two values per option, and optionColumn chooses between them.
                int bars = scoreToRankLevel(optionValues[(option << 1) + optionColumn]);
                for (int i = 0; i < bars; i++) {
                    // Bars are placed 8 pixels apart.
                    bar.setPosition(x + (i << 3), y + 4);
                    bar.draw();
                }
                int style;
                if (row == selection) {
                    style = 1;
                    if (blinking) {
                        if (blinkCounter % 6 <= 2) {
                            style = 1;
                        } else {
                            style = 0;
                        }
                    }
                } else {
                    style = 0;
                }
                // Long labels scroll back and forth
                if (label.length() > 25) {
                    if ((marqueeOffset += scrollStep) > 60 || marqueeOffset < -60) {
                        scrollStep = -scrollStep;
                    }
                    drawText(style, font, label, x + textIndent + marqueeOffset, y + 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawText(style, font, label, x + textIndent, y + 10, Graphics.TOP | Graphics.LEFT);
                }
                y += rowHeight;
            }
        }
        int arrowFrame = -1;
        if (optionPage > 0) {
            upArrow.setPosition(46, 116);
            upArrow.advance(GameCanvas.frameTime);
            upArrow.draw();
            arrowFrame = upArrow.frame;
        }
        // The down arrow is hidden on page 3 and when no later option exists.
        if (optionPage < 3 && (optionPage << 1) + selection < lastOptionIndex) {
            downArrow.setPosition(64, 110);
            if (arrowFrame != -1) {
                // Copying the up arrow's frame keeps both arrows animating in step.
                downArrow.setFrame(arrowFrame);
            } else {
                downArrow.advance(GameCanvas.frameTime);
            }
            downArrow.draw();
        }
    }

    // Screen kinds 9 (venue choice) and 4 (a pack unlocked)
    private static void drawVenueChoice() throws Exception {
        int y = 105;
        int bandStyle = 1;
        if (1 == 0) {
            GameCanvas.graphics.setColor(4198560);
            GameCanvas.graphics.fillRect(0, y, 128, 4);
            y += 4;
            GameCanvas.graphics.setColor(16316664);
            GameCanvas.graphics.fillRect(0, y, 128, 4);
            y += 4;
            GameCanvas.graphics.setColor(4198560);
            GameCanvas.graphics.fillRect(0, y, 128, 2);
        } else if (bandStyle == 1) {
            // Each band is three stripes of 3, 4 and 2 pixels, 9 pixels in total.
            GameCanvas.graphics.setColor(16316664);
            GameCanvas.graphics.fillRect(0, y, 128, 3);
            y += 3;
            GameCanvas.graphics.setColor(1574944);
            GameCanvas.graphics.fillRect(0, y, 128, 4);
            y += 4;
            GameCanvas.graphics.setColor(10506424);
            GameCanvas.graphics.fillRect(0, y, 128, 2);
        }
        int topY = 30;
        int topBandStyle = 1;
        if (1 == 0) {
            GameCanvas.graphics.setColor(4198560);
            GameCanvas.graphics.fillRect(0, topY, 128, 4);
            topY += 4;
            GameCanvas.graphics.setColor(16316664);
            GameCanvas.graphics.fillRect(0, topY, 128, 4);
            topY += 4;
            GameCanvas.graphics.setColor(4198560);
            GameCanvas.graphics.fillRect(0, topY, 128, 2);
        } else if (topBandStyle == 1) {
            GameCanvas.graphics.setColor(16316664);
            GameCanvas.graphics.fillRect(0, topY, 128, 3);
            topY += 3;
            GameCanvas.graphics.setColor(1574944);
            GameCanvas.graphics.fillRect(0, topY, 128, 4);
            topY += 4;
            GameCanvas.graphics.setColor(10506424);
            GameCanvas.graphics.fillRect(0, topY, 128, 2);
        }
        // Kind 4: between the bands, the text of the pack just opened (the title bar shows string
        // 325 and its number); the select key ends it like a hint.
        if (menuDefs[currentMenu][2] == 4) {
            drawTextCentered(0, getInfoText(327 + reachedPack), GameCanvas.screenWidth >> 1, 72, GameCanvas.screenWidth - 4, 18, 0);
            return;
        }
        // menuDefs rows hold two values per choice starting at index 4, and the first of each
        // pair is the label text.
        getTextWidth(GameCanvas.getString(menuDefs[currentPage][4 + (selection << 1)]), font);
        drawText(0, font, GameCanvas.getString(menuDefs[currentPage][4 + (selection << 1)]), 64, 64, Graphics.TOP | Graphics.HCENTER);
        upArrow.setPosition(60, 54);
        upArrow.advance(GameCanvas.frameTime);
        upArrow.draw();
        downArrow.setPosition(60, 74);
        downArrow.advance(GameCanvas.frameTime);
        downArrow.draw();
    }
    private static int[] laneKeysMid;
    private static int[] laneKeysTop;
    private static int[] laneKeysBottom;
    private static SpriteSheet[] sprites;
    private static Animation leftMarker;
    private static Animation comboTween;
    private static Animation[] laneTargets;
    private static Animation bonusSprite;
    private static Animation energyBarAnim;
    private static boolean effectsActive;
    private static int bonusCounter2;
    private static int lifeCount;
    private static SpriteSheet textRenderer;
    private static SpriteSheet hudFont;
    private static Animation djIntroA;
    private static Animation djIntroB;
    private static int score;
    private static int playPhase;
    private static Animation[] dropSprites;
    private static int dropCount;
    private static int backgroundIndex;
    private static boolean fullRedraw;
    private static int scrollPhase;
    private static int posX;
    private static int posY;
    private static int posSegment;
    private static int[] laneY;
    private static int[] laneX;
    private static long elapsedMs;
    private static long startMs;
    private static boolean bonusReady;
    private static int lateHitCount;
    private static int earlyHitCount;
    private static int missCount;
    private static int streakMultiplier;
    private static int bonusMultiplier;
    private static int satisfaction;
    private static int bonusNoteCount;
    private static boolean bonusActive;
    private static boolean bonusPrev;
    private static int energyGoal;
    private static byte[][] eventGrid;
    private static int gridLength;
    private static int bonusNoteKind;
    private static int bonusLane;
    private static int[] laneKeyState;
    private static int[] laneTiming;
    private static int[] laneHitState;
    private static int[] laneFlag;
    private static int[] columnLast;
    private static int[][] judgedRows;
    private static int[] judgedSlot;
    private static int missStreak;
    private static int wrongPressStreak;
    private static int playerRow;
    private static int displayRow;
    private static int endFade;
    private static int comboLevel;
    private static int bonusDelay;
    private static int flashState;
    private static int fullEnergyTimer;
    private static int barLevel;
    private static int energyShow;
    private static int energyState;
    private static int lastBar;
    private static int lastScore;
    private static int lastEnergy;
    private static int lastBarState;
    private static int introTimer;
    private static int[] laneCounter;
    private static boolean[] laneDone;
    private static int lastLane;

    private static void render() throws Exception {
        // scrollPhase cycles from 0 to 399, and background image 1 is used above 200. The index is
        // chosen before the phase advances.
        if (scrollPhase > 200) {
            backgroundIndex = 1;
        } else {
            backgroundIndex = 0;
        }
        scrollPhase = (scrollPhase + frameTime) % 400;

        if (playPhase == 4) {
            fullRedraw = true;
        }
        // For a partial redraw, only the strips that change every frame are repainted from the
        // background image: the highway, the judge strip and its two ends. The HUD areas are
        // repainted further down, and only when their values change.
        if (!fullRedraw) {
            setClip(0, 16, screenWidth, 40);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setClip(0, 60, screenWidth, 68);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setClip(52, 56, 22, 4);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setClip(0, 56, 15, 4);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setClip(113, 56, 15, 4);
        } else {
            // fullRedraw true means a full-screen redraw. The cached last values are set to -1
            // so every HUD change check below sees a difference and repaints its area over the
            // fresh background.
            fullRedraw = false;
            lastScore = -1;
            lastBar = -1;
            lastEnergy = -1;
            lastBarState = -1;
            setClip(0, 0, screenWidth, screenHeight);
        }
        // This draw is shared by both branches. After a partial restore it fills the last strip
        // set by setArea, and after a full redraw it fills the whole screen.
        graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        setClip(0, 0, screenWidth, screenHeight);

        if (playPhase == 5) {
            return;
        }
        // The text shows while bonusReady holds, then for 20 more frames. The post-decrement makes
        // the check at 0 fail.
        if (bonusActive && bonusPrev) {
            if (bonusReady) {
                introTimer = 20;
            }
            if (introTimer-- > 0) {
                drawText(1, textRenderer, getString(16), screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (bonusActive) {
            graphics.setColor(0x038000);
            graphics.fillRect(0, 51, 128, 1);
            graphics.setColor(0x008800);
            graphics.fillRect(0, 52, 128, 1);
            graphics.setColor(0x00B800);
            graphics.fillRect(0, 53, 128, 1);
            graphics.setColor(0x08E800);
            graphics.fillRect(0, 54, 128, 1);
            graphics.setColor(0x68F868);
            graphics.fillRect(0, 55, 128, 1);

            for (int i = 0; i < dropCount; i++) {
                dropSprites[i].draw();
            }
        }
        updateSongClock();

        if (playPhase != 4) {
            int noteNearby = 0;
            // While a plain note sits on this row or the one before, or a bonus note on the one
            // before, in any lane, the row steps by one per frame instead of following the clock.
            // This keeps a note from being skipped between frames; the row never runs ahead of the
            // clock. The playerRow bounds keep the
            // -1 and +1 reads inside the grid.
            if (playerRow > 1 && playerRow < gridLength - 1) {
                for (int col = 1; col < 4; col++) {
                    if (eventGrid[col][playerRow] == 1
                            || eventGrid[col][playerRow - 1] == 1
                            || (eventGrid[col][playerRow - 1] & 0xf) == 6) {
                        noteNearby = 1;
                    }
                }
            }

            if (noteNearby != 0 && playerRow < (GameCanvas.currentTime - startMs) / 125L) {
                playerRow++;
            } else {
                // Rows are 125 ms apart. For example, 1000 ms after startMs gives row 8.
                playerRow = (int) ((GameCanvas.currentTime - startMs) / 125L);
            }
            displayRow = playerRow;

            if (playerRow > 0 && playerRow < gridLength - 1 && playPhase != 1) {
                for (int col = 1; col < 4; col++) {
                    // Priority runs wall, then hazard, then bonus across the three probes. The
                    // first match sets laneKeyState to 1, -1 or 2, and 0 means none matched.
                    if (isKeyDown(laneKeysMid[col]) || isKeyDown(laneKeysTop[col]) || isKeyDown(laneKeysBottom[col])) {
                        laneKeyState[col] = 1;
                    } else if (isKeyReleased(laneKeysMid[col])
                            || isKeyReleased(laneKeysTop[col])
                            || isKeyReleased(laneKeysBottom[col])) {
                        laneKeyState[col] = -1;
                    } else if (isKeyHeld(laneKeysMid[col])
                            || isKeyHeld(laneKeysTop[col])
                            || isKeyHeld(laneKeysBottom[col])) {
                        laneKeyState[col] = 2;
                    } else {
                        laneKeyState[col] = 0;
                    }

                    // cells with low nibble 6 are bonus notes; the high nibble holds their kind
                    int isBonus = 0;
                    int judgedRow = 0;
                    int lastJudgedRow;
                    // judgedRows[col][judgedSlot[col]] is the last row judged in this column, so a
                    // candidate row equal to it is skipped and a note cannot score twice. The
                    // search order decides the result: rows 0 and +1 give 2, rows -1 and -2 give
                    // 3, and rows +2 and +3 give 1. Plain notes win over bonus notes anywhere in
                    // the window, and hold cells (value 2) count only when neither kind is
                    // present.
                    if ((lastJudgedRow = judgedRows[col][judgedSlot[col]]) != playerRow
                            && eventGrid[col][playerRow] == 1) {
                        laneTiming[col] = 2;
                        judgedRow = playerRow;
                    } else if (lastJudgedRow != playerRow + 1
                            && eventGrid[col][playerRow + 1] == 1) {
                        laneTiming[col] = 2;
                        judgedRow = playerRow + 1;
                    } else if (lastJudgedRow != playerRow - 1
                            && eventGrid[col][playerRow - 1] == 1) {
                        laneTiming[col] = 3;
                        judgedRow = playerRow - 1;
                    } else if (lastJudgedRow != playerRow - 2
                            && playerRow - 2 >= 0
                            && eventGrid[col][playerRow - 2] == 1) {
                        laneTiming[col] = 3;
                        judgedRow = playerRow - 2;
                    } else if (lastJudgedRow != playerRow + 2
                            && playerRow + 2 < gridLength
                            && eventGrid[col][playerRow + 2] == 1) {
                        laneTiming[col] = 1;
                        judgedRow = playerRow + 2;

                        if (judgedRows[col][judgedSlot[col]] != judgedRow) {
                            setLaneAnimation(col, 5);
                        }
                    } else if (lastJudgedRow != playerRow + 3
                            && playerRow + 3 < gridLength && eventGrid[col][playerRow + 3] == 1) {
                        setLaneAnimation(col, 5);
                        laneTiming[col] = 1;
                        judgedRow = playerRow + 3;
                    } else if (lastJudgedRow != playerRow
                            && (eventGrid[col][playerRow] & 0xf) == 6) {
                        laneTiming[col] = 2;
                        bonusNoteKind = eventGrid[col][playerRow] >> 4;
                        isBonus = 1;
                        judgedRow = playerRow;
                    } else if (lastJudgedRow != playerRow + 1
                            && (eventGrid[col][playerRow + 1] & 0xf) == 6) {
                        laneTiming[col] = 2;
                        bonusNoteKind = eventGrid[col][playerRow + 1] >> 4;
                        isBonus = 1;
                        judgedRow = playerRow + 1;
                    } else if (lastJudgedRow != playerRow - 1
                            && (eventGrid[col][playerRow - 1] & 0xf) == 6) {
                        laneTiming[col] = 3;
                        bonusNoteKind = eventGrid[col][playerRow - 1] >> 4;
                        isBonus = 1;
                        judgedRow = playerRow - 1;
                    } else if (lastJudgedRow != playerRow - 2
                            && playerRow - 2 >= 0
                            && (eventGrid[col][playerRow - 2] & 0xf) == 6) {
                        laneTiming[col] = 3;
                        bonusNoteKind = eventGrid[col][playerRow - 2] >> 4;
                        isBonus = 1;
                        judgedRow = playerRow - 2;
                    } else if (lastJudgedRow != playerRow + 2
                            && playerRow + 2 < gridLength
                            && (eventGrid[col][playerRow + 2] & 0xf) == 6) {
                        laneTiming[col] = 1;
                        bonusNoteKind = eventGrid[col][playerRow + 2] >> 4;
                        isBonus = 1;
                        judgedRow = playerRow + 2;

                        if (judgedRows[col][judgedSlot[col]] != judgedRow) {
                            setLaneAnimation(col, 5);
                        }
                    } else if (lastJudgedRow != playerRow + 3
                            && playerRow + 3 < gridLength
                            && (eventGrid[col][playerRow + 3] & 0xf) == 6) {
                        laneTiming[col] = 1;
                        setLaneAnimation(col, 5);
                        bonusNoteKind = eventGrid[col][playerRow + 3] >> 4;
                        isBonus = 1;
                        judgedRow = playerRow + 3;
                    } else if (eventGrid[col][playerRow - 1] == 2
                            || eventGrid[col][playerRow] == 2
                            || eventGrid[col][playerRow + 1] == 2
                            || (playerRow + 2 < gridLength
                                    && eventGrid[col][playerRow + 2] == 2)
                            || (playerRow + 3 < gridLength
                                    && eventGrid[col][playerRow + 3] == 2)) {
                        laneTiming[col] = -1;
                    } else {
                        laneTiming[col] = 0;
                        laneFlag[col] = 0;

                        if (laneTargets[col - 1].sequence == 1) {
                            setLaneAnimation(col, 6);
                        }
                    }

                    // This is true when a note or bonus note is 2 to 4 rows ahead. It stops a
                    // press with nothing in the window from pushing meter 3 just before a note
                    // arrives.
                    int noteAhead;
                    noteAhead =
                            (playerRow + 2 < gridLength
                                            && ((eventGrid[col][playerRow + 2] == 1)
                                                    || (eventGrid[col][playerRow + 2] & 0xf) == 6))
                                    || (playerRow + 3 < gridLength
                                            && ((eventGrid[col][playerRow + 3] == 1)
                                                    || (eventGrid[col][playerRow + 3] & 0xf) == 6))
                                    || (playerRow + 4 < gridLength
                                            && ((eventGrid[col][playerRow + 4] == 1)
                                                    || (eventGrid[col][playerRow + 4] & 0xf) == 6))
                            ? 1
                            : 0;

                    // points scale with the multiplier and the level's tempo entry
                    switch (laneKeyState[col]) {
                        // A hold releasing on its last cell adds 20 points only if the previous
                        // frame was judged as a hit and the row before was a hold cell while this
                        // row is not. In all cases, execution falls through into the case 0 miss
                        // check.
                        case -1:
                            if (laneHitState[col] == 1
                                    && eventGrid[col][playerRow - 1] == 2
                                    && eventGrid[col][playerRow] != 2) {
                                if (careerMode) {
                                    score +=
                                            20
                                                    * streakMultiplier
                                                    * bonusMultiplier
                                                    / stageTable[(careerLevels[levelIndex * 5] << 2) + 2];
                                } else {
                                    score +=
                                            20
                                                    * streakMultiplier
                                                    * bonusMultiplier
                                                    / stageTable[(freePlayLevels[levelIndex * 3] << 2) + 2];
                                }
                            } else if (eventGrid[col][playerRow] == 2) {
                                laneFlag[col] = 6;
                            }
                            laneHitState[col] = 2;
                            if (laneTargets[col - 1].sequence == 1) {
                                setLaneAnimation(col, 6);
                            }
                            // falls through
                        case 0:
                            // A miss is counted only when the note found was exactly two rows
                            // behind (laneTiming 3 and judgedRow at playerRow - 2) and the last
                            // judged row for this column is more than two rows back. Any other
                            // idle frame just clears laneHitState, unless a hold cell is in the
                            // window or on the next row.
                            if (laneTiming[col] != 3
                                    || judgedRow != playerRow - 2
                                    || playerRow - judgedRows[col][judgedSlot[col]] <= 2) {
                                if (laneTiming[col] != -1 && eventGrid[col][playerRow + 1] != 2) {
                                    laneHitState[col] = 0;
                                }
                                break;
                            }
                            missStreak++;
                            breakStreak(3);
                            missCount++;
                            // The missed row counts as judged, so a frame that comes back to
                            // this row does not count the note again
                            judgedSlot[col] = ++judgedSlot[col] % 5;
                            judgedRows[col][judgedSlot[col]] = judgedRow;
                            laneHitState[col] = 2;
                            break;
                        case 1:
                            switch (laneTiming[col]) {
                                case -1:
                                    breakStreak(4);
                                    laneHitState[col] = 2;
                                    break;
                                case 0:
                                    wrongPressStreak++;
                                    breakStreak(4);
                                    if (noteAhead == 0) {
                                        setLaneAnimation(col, 3);
                                    }
                                    laneHitState[col] = 2;
                                    break;
                                case 1:
                                    if (judgedRows[col][judgedSlot[col]] != judgedRow) {
                                        // judgedSlot is a five-slot ring of recently judged rows per
                                        // column. From slot 4 it wraps to (4 + 1) % 5 = 0, so only
                                        // the last five hits are remembered.
                                        judgedSlot[col] = ++judgedSlot[col] % 5;
                                        judgedRows[col][judgedSlot[col]] = judgedRow;
                                        laneHitState[col] = 1;
                                        wrongPressStreak = 0;
                                        missStreak = 0;

                                        if (careerMode) {
                                            score +=
                                                    30
                                                            * streakMultiplier
                                                            * bonusMultiplier
                                                            / stageTable[(careerLevels[levelIndex * 5] << 2) + 2];
                                        } else {
                                            score +=
                                                    30
                                                            * streakMultiplier
                                                            * bonusMultiplier
                                                            / stageTable[(freePlayLevels[levelIndex * 3] << 2) + 2];
                                        }
                                        earlyHitCount++;
                                        recordHit(col);

                                        // Bonus notes count up in bonusNoteCount. Kind 2 triggers the
                                        // bonus every time, and other kinds trigger it on every
                                        // second note. No bonus notes count while a bonus is
                                        // already running.
                                        if (isBonus != 0 && !bonusActive) {
                                            bonusNoteCount++;
                                            if (bonusNoteKind == 2 || bonusNoteCount % 2 == 0) {
                                                addBonusEnergy();

                                                bonusSprite.setAnimation(8, 1);
                                                bonusLane = col;
                                            }
                                        }
                                        if (isColumnClear(col)) {
                                            setLaneAnimation(col, 0);
                                        } else {
                                            setLaneAnimation(col, 1);
                                        }
                                        columnLast[col] = 0;
                                    }
                                    break;
                                case 2:
                                    if (judgedRows[col][judgedSlot[col]] != judgedRow) {
                                        judgedSlot[col] = ++judgedSlot[col] % 5;
                                        laneHitState[col] = 1;
                                        judgedRows[col][judgedSlot[col]] = judgedRow;
                                        wrongPressStreak = 0;
                                        missStreak = 0;

                                        if (careerMode) {
                                            score +=
                                                    50
                                                            * streakMultiplier
                                                            * bonusMultiplier
                                                            / stageTable[(careerLevels[levelIndex * 5] << 2) + 2];
                                        } else {
                                            score +=
                                                    50
                                                            * streakMultiplier
                                                            * bonusMultiplier
                                                            / stageTable[(freePlayLevels[levelIndex * 3] << 2) + 2];
                                        }
                                        perfectCount++;
                                        recordHit(col);

                                        if (isBonus != 0 && !bonusActive) {
                                            bonusNoteCount++;
                                            if (bonusNoteKind == 2 || bonusNoteCount % 2 == 0) {
                                                addBonusEnergy();

                                                bonusSprite.setAnimation(8, 1);
                                                bonusLane = col;
                                            }
                                        }
                                        if (isColumnClear(col)) {
                                            setLaneAnimation(col, 4);
                                        } else {
                                            setLaneAnimation(col, 1);
                                        }
                                        columnLast[col] = 0;
                                    }
                                    break;
                                case 3:
                                    if (judgedRows[col][judgedSlot[col]] != judgedRow) {
                                        judgedSlot[col] = ++judgedSlot[col] % 5;
                                        judgedRows[col][judgedSlot[col]] = judgedRow;
                                        laneHitState[col] = 1;
                                        wrongPressStreak = 0;
                                        missStreak = 0;

                                        if (careerMode) {
                                            score +=
                                                    30
                                                            * streakMultiplier
                                                            * bonusMultiplier
                                                            / stageTable[(careerLevels[levelIndex * 5] << 2) + 2];
                                        } else {
                                            score +=
                                                    30
                                                            * streakMultiplier
                                                            * bonusMultiplier
                                                            / stageTable[(freePlayLevels[levelIndex * 3] << 2) + 2];
                                        }
                                        lateHitCount++;
                                        recordHit(col);

                                        if (isBonus != 0 && !bonusActive) {
                                            bonusNoteCount++;
                                            if (bonusNoteKind == 2 || bonusNoteCount % 2 == 0) {
                                                addBonusEnergy();

                                                bonusSprite.setAnimation(8, 1);
                                                bonusLane = col;
                                            }
                                        }
                                        if (isColumnClear(col)) {
                                            setLaneAnimation(col, 0);
                                        } else {
                                            setLaneAnimation(col, 1);
                                        }
                                        columnLast[col] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // This covers laneKeyState 2. A continuing hold sets laneFlag 5 for drawing.
                        // A late note already marked as missed (laneHitState 2) is counted as a
                        // further miss.
                        default:
                            if (laneTiming[col] != 0) {
                                if (laneHitState[col] == 1 && laneTiming[col] == -1) {
                                    laneFlag[col] = 5;

                                    if (careerMode) {
                                        score +=
                                                20
                                                        * streakMultiplier
                                                        * bonusMultiplier
                                                        / stageTable[(careerLevels[levelIndex * 5] << 2) + 2];
                                        // The break skips the laneHitState reset at the end of this
                                        // case, so laneHitState stays 1 and a held note keeps
                                        // adding 20 scaled points on every frame the hold lasts.
                                        break;
                                    }
                                    score +=
                                            20
                                                    * streakMultiplier
                                                    * bonusMultiplier
                                                    / stageTable[(freePlayLevels[levelIndex * 3] << 2) + 2];
                                    break;
                                }
                                if (laneHitState[col] == 2 && laneTiming[col] == 3) {
                                    breakStreak(3);
                                    missStreak++;
                                    missCount++;
                                }
                            }
                            laneHitState[col] = 2;
                            break;
                    }

                    // A kind 2 bonus note leaving the window at row -2 resets the count, so the
                    // every-second rule starts again.
                    if (bonusNoteKind == 2 && judgedRow == playerRow - 2) {
                        bonusNoteCount = 0;
                    }
                }
            }

            if (playPhase != 1) {
                for (int col = 1; col < 4; col++) {
                    if (playerRow > gridLength - 2
                            || laneTargets[col - 1].sequence == 5
                            || laneTargets[col - 1].isFinished()) {
                        if (bonusActive) {
                            sprites[1].setPalette(3);
                        } else {
                            sprites[1].setPalette(col - 1);
                        }
                        sprites[1].draw(graphics, 1, laneX[col] - 1, laneY[col], 0);
                    }
                }
            }

            if (playerRow > 0 && playerRow < gridLength - 1 && playPhase != 1) {
                for (int col = 1; col < 4; col++) {
                    // The state is read before a finished gauge is switched to 5, so a gauge that
                    // finishes this frame is still drawn one last time.
                    int drawState = laneTargets[col - 1].sequence;

                    if (laneTargets[col - 1].isFinished()) {
                        laneTargets[col - 1].setAnimation(5, -1);
                    }
                    if (drawState != 5) {
                        int lane = col - 1;
                        if (bonusActive) {
                            sprites[1].setPalette(3);
                        } else {
                            sprites[1].setPalette(lane);
                        }
                        laneTargets[lane].draw();
                    }
                }
            }

            if (!bonusSprite.isFinished()) {
                bonusSprite.advance(frameTime);
                if (bonusActive) {
                    sprites[1].setPalette(3);
                } else {
                    sprites[1].setPalette(bonusLane - 1);
                }
                bonusSprite.setPosition(laneX[bonusLane], laneY[bonusLane]);
                bonusSprite.draw();
            }

            // This walks 42 rows, from 21 behind playerRow to 20 ahead. rowOffset is virtualRow - 14.
            // inFront stays true only up to virtualRow 17, and once false it stays false for the
            // rest of the loop.
            int bodyPalette = 0;
            boolean inFront = true;
            for (int virtualRow = 0; virtualRow <= 41; virtualRow++) {
                int realRow = playerRow + virtualRow - 21;
                int rowOffset;
                if ((rowOffset = virtualRow - 14) > 3) {
                    inFront = false;
                }

                if (realRow >= 0 && realRow < eventGrid[1].length && playPhase != 1) {
                    for (int col = 1; col < 4; col++) {
                        boolean notePlaced =
                                eventGrid[col][realRow] == 1 || (eventGrid[col][realRow] & 0xf) == 6;

                        boolean isBonus = (eventGrid[col][realRow] & 0xf) == 6;

                        if (notePlaced) {
                            int alreadyHit = 0;

                            // The hit lookup runs only for virtualRow below 35. The scan covers
                            // all five ring slots whichever start slot is picked.
                            if (rowOffset < 21) {
                                int firstSlot = 0;

                                if (judgedRows[col][(judgedSlot[col] + 1) % 5] != -1) {
                                    firstSlot = judgedSlot[col];
                                }
                                for (int q = 0; q < 5; q++) {
                                    if (judgedRows[col][(firstSlot + q) % 5] == realRow) {
                                        alreadyHit = 1;
                                        break;
                                    }
                                }
                            }
                            // Example: a note at row 50 with hold cells on rows 51 to 53 gives
                            // holdEnd 54 and holdLength 4. A body is drawn only when holdLength is
                            // above 1.
                            int holdEnd;
                            for (holdEnd = realRow + 1;
                                    holdEnd < eventGrid[col].length && eventGrid[col][holdEnd] == 2;
                                    holdEnd++) {}
                            int holdLength;
                            if ((holdLength = holdEnd - realRow) > 1) {
                                int tailStep;
                                if ((tailStep = 26 - (rowOffset + holdLength)) < 0) {
                                    tailStep = 0;
                                }
                                computeCoords(col, tailStep);

                                int tailSegment = posSegment;
                                int tailY = posY;
                                int tailX = posX;

                                // The body's near end follows the note head until the note is hit
                                // or is still in front. After that it is pinned at step 19, so a
                                // held body is cut at the judge line.
                                if (alreadyHit == 0 && !inFront) {
                                    computeCoords(col, 26 - rowOffset);
                                } else {
                                    computeCoords(col, 19);
                                }
                                int nearY = posY;

                                // Body frames: 7 during a bonus. During an active hold, frames 1,
                                // 3 or 5 by column. While still pending, frames 0, 2 or 4.
                                // Otherwise frame 6.
                                if (bonusActive) {
                                    bodyPalette = 7;
                                } else if (alreadyHit != 0 && laneFlag[col] == 5) {
                                    switch (col) {
                                        case 1:
                                            bodyPalette = 1;
                                            break;
                                        case 2:
                                            bodyPalette = 3;
                                            break;
                                        case 3:
                                            bodyPalette = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (!inFront
                                        && (alreadyHit == 0
                                                || (laneFlag[col] != 6 && laneHitState[col] != 2))) {
                                    switch (col) {
                                        case 1:
                                            bodyPalette = 0;
                                            break;
                                        case 2:
                                            bodyPalette = 2;
                                            break;
                                        case 3:
                                            bodyPalette = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    bodyPalette = 6;
                                }
                                // The body is drawn only when it has positive height. The side
                                // columns clamp the clip so it reaches at least 20 px in from
                                // their screen edge. The tail cap is then drawn at the far end.
                                if (nearY - tailY > 0) {
                                    if (col == 2) {
                                        sprites[2].setPalette(bodyPalette);
                                        setClip(0, tailY, screenWidth, nearY - tailY);
                                        sprites[2].draw(graphics, 0, screenWidth >> 1, screenHeight - 76, 0);
                                    } else if (col == 3) {
                                        sprites[2].setPalette(bodyPalette);
                                        setClip(0, tailY, tailX < screenWidth - 20 ? screenWidth - 20 : tailX, nearY - tailY);
                                        sprites[2].draw(graphics, 1, screenWidth, screenHeight, 0);
                                    } else if (col == 1) {
                                        sprites[2].setPalette(bodyPalette);
                                        setClip(tailX > 20 ? 20 : tailX, tailY, screenWidth, nearY - tailY);
                                        sprites[2].draw(graphics, 1, 0, screenHeight, 1);
                                    }
                                    setClip(0, 55, 128, 73);
                                    sprites[2].draw(graphics, 2 + tailSegment, tailX, tailY, 0);
                                }
                            }

                            if (alreadyHit == 0 && virtualRow > 14) {
                                // Step 26 - rowOffset puts the current row (virtualRow 21, rowOffset 7) at
                                // step 19. That is the same step used for the judge line below and
                                // for the text at the menu offset.
                                computeCoords(col, 26 - rowOffset);
                                setClip(0, 55, 128, 73);

                                int headX = posX;
                                int headY = posY;
                                int headPalette = col - 1;

                                if (bonusActive) {
                                    headPalette = 3;
                                }
                                sprites[1].setPalette(headPalette);
                                sprites[1].draw(graphics, 0, headX, headY, 0);

                                if (isBonus && !bonusActive) {
                                    lastLane = col;
                                    int sparkleY = posY - 3;
                                    int sparkleX = posX;
                                    sprites[1].setPalette(col - 1);
                                    sparkleY += 5;
                                    sparkleX--;
                                    // The frame is read before the increment. Each lane's counter
                                    // advances only once until laneDone is cleared and wraps at
                                    // 10000. Example: counter 6 gives frame 19 + 7 % 4 = 22,
                                    // cycling through frames 19 to 22.
                                    int sparkleFrame = laneCounter[lastLane - 1] + 1;
                                    if (!laneDone[lastLane - 1]) {
                                        laneCounter[lastLane - 1] = (laneCounter[lastLane - 1] + 1) % 10000;
                                        laneDone[lastLane - 1] = true;
                                    }
                                    sprites[1].draw(graphics, 19 + sparkleFrame % 4, sparkleX, sparkleY, 0);
                                }

                                if (laneTiming[col] == 1
                                        || laneTiming[col] == 2
                                        || laneTiming[col] == 3) {
                                    drawText(
                                            1,
                                            textRenderer,
                                            "" + (3 + col),
                                            laneX[col],
                                            laneY[col] + 5,
                                            Graphics.VCENTER | Graphics.HCENTER);
                                }
                            }
                        }
                    }
                }
            }

            setClip(0, 0, 128, 128);
        } else {
            // In playPhase 4, no notes are judged or drawn. Only the three receptors are shown.
            for (int col = 1; col < 4; col++) {
                sprites[1].setPalette(col - 1);
                sprites[1].draw(graphics, 1, laneX[col] - 1, laneY[col], 0);
            }
        }

        if (bonusActive) {
            sprites[4].setPalette(1);
        } else {
            sprites[4].setPalette(0);
        }

        sprites[4].draw(graphics, 0, 0, screenHeight, 1);
        sprites[4].draw(graphics, 0, screenWidth, screenHeight, 0);
        sprites[4].draw(graphics, 1, 0, screenHeight, 1);
        sprites[4].draw(graphics, 1, screenWidth, screenHeight, 0);

        if (effectsActive) {
            djIntroA.draw();
            djIntroB.draw();
        }

        drawCenterSprite();

        // The text starts 9 px above the judge line at menuOffset 2000 and rises 2 px per frame as
        // menuOffset counts down.
        if (playPhase != 3 && menuOffset > 0) {
            computeCoords(2, 19);
            drawText(
                    0,
                    textRenderer,
                    getString(0),
                    posX,
                    posY - 9 - (2000 - menuOffset),
                    Graphics.VCENTER | Graphics.HCENTER);
            menuOffset -= 2;
        }

        // flashState 29 is drawn lower, at y 65, shaking 1 px with bonusDelay parity. Other states
        // are drawn at 46. flashState is cleared only when failMs is -1 and playPhase is not 4.
        if (bonusDelay > 0 && flashState == 29) {
            drawText(
                    1,
                    textRenderer,
                    "" + getString(flashState),
                    screenWidth >> 1,
                    65 + bonusDelay % 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            bonusDelay -= frameTime;
        } else if (bonusDelay > 0 && flashState != -1) {
            drawText(
                    1,
                    textRenderer,
                    getString(flashState),
                    screenWidth >> 1,
                    46,
                    Graphics.BOTTOM | Graphics.HCENTER);
            bonusDelay -= frameTime;
        } else if (failMs == -1L && playPhase != 4) {
            flashState = -1;
        }

        int n0;
        int n1;
        int n2;

        // Example: hitStreak 20 gives 20 / 8 + 1 = 3. From 32 upward the multiplier stays
        // capped at 5. The "nX" label shows multiplier times bonusMultiplier, and only when that is
        // above 1.
        int mulCap = Math.min(hitStreak / 8 + 1, 5);
        n1 = mulCap * bonusMultiplier;
        // streakMultiplier is updated only after the judging above has scored, so points earned in a
        // frame use the previous frame's multiplier.
        streakMultiplier = mulCap;
        if (n1 > 1) {
            drawText(1, textRenderer, n1 + "X", 90, 70, 0);
        }
        n0 = crowdPercent();
        n1 = toInt(satisfaction * 42);
        // The bar and its background are repainted only when the eased level changes.
        if ((barLevel += toInt((n1 - barLevel) * easeRate)) != lastBar) {
            lastBar = barLevel;

            setClip(31, 0, 53, 16);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setClip(0, 0, screenWidth, screenHeight);
            // Example: barLevel 21 gives 84 / 42 = 2, which is frame 3. barLevel 42 gives 4, which
            // is capped to 3 and shows frame 4. The marker sits at x 3 + barLevel.
            if ((n2 = (barLevel << 2) / 42) >= 4) {
                n2 = 3;
            }
            sprites[0].draw(graphics, 1 + n2, 3, 3, 0);
            sprites[0].draw(graphics, 8, 3 + barLevel, 3, 0);
        }

        String scoreText;
        scoreText = "" + score;

        if (lastScore != score) {
            lastScore = score;

            setClip(2, 3, 27, 9);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setClip(0, 0, screenWidth, screenHeight);

            // The right edge moves left 1 px per digit, so longer scores shift slightly.
            drawText(0, hudFont, scoreText, 26 - scoreText.length(), 6, Graphics.VCENTER | Graphics.RIGHT);
        }

        // This is true only while n0 is negative.
        if (n0 <= 3 && 0 > n0) {
            graphics.setColor(0xFF0000);
            drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        }
        graphics.setColor(0xB89858);
        graphics.fillRect(0, 20, 3, 1);
        graphics.setColor(0);
        graphics.fillRect(0, 21, 1, 54);
        graphics.setColor(0xB89858);
        graphics.fillRect(1, 21, 1, 54);
        graphics.setColor(0);
        graphics.fillRect(2, 21, 1, 54);

        graphics.setColor(0xB89858);
        graphics.fillRect(0, 75, 3, 1);

        // song progress as a fixed-point fraction of the level length
        if (elapsedMs < 0L) {
            n0 = 0;
        } else {
            int songLength;
            if (careerMode) {
                songLength = careerLevels[levelIndex * 5 + 1];
            } else {
                songLength = freePlayLevels[levelIndex * 3 + 1];
            }
            // elapsedMs << 8 stays within int range up to 8,388,607 ms. The longest length here,
            // 96000, becomes 24,576,000 after the shift. The result is clamped below to the track
            // height of 54 px minus the marker height.
            n0 = toInt(fixedMul(fixedDiv((int) elapsedMs << 8, songLength << 8),
                    (54 - sprites[0].getFrameHeight(12)) << 8));
        }
        if (n0 < 0) {
            n0 = 0;
        } else if (n0 > 54 - sprites[0].getFrameHeight(12)) {
            n0 = 54 - sprites[0].getFrameHeight(12);
        }
        // The clip top is 21 plus the unfilled height, so the fill grows upward from the bottom of
        // the track by n0 px.
        setClip(0, 21 + (54 - sprites[0].getFrameHeight(12)) - n0, screenWidth, screenHeight);
        graphics.setColor(0xC6E7);
        graphics.fillRect(1, 21, 1, 54);
        setClip(0, 0, screenWidth, screenHeight);

        sprites[0].draw(graphics, 12, 0, 75 - n0, 0);

        n2 = toInt(energyGoal * maxEnergy);
        energyShow += toInt((n2 - energyShow) * easeRate);
        // The clip's left edge n1 is 124 minus the scaled energy term. Only the part of the bar
        // right of n1 is shown.
        n1 = 92 + (32 - toInt(32 * ((energyShow << 8) / maxEnergy)));
        if (energyShow != lastEnergy || energyState == 1 || energyState == 2) {
            setClip(90, 0, 38, 11);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(n1, 4, 32, 6);

        if (energyBarAnim.isFinished()
                && (energyShow != lastEnergy
                        || energyState == 1
                        || energyState == 2)) {
            graphics.setClip(n1, 4, 32, 6);

            graphics.setColor(0);
            graphics.fillRect(94, 4, 30, 6);
            graphics.setColor(0x28F030);
            graphics.fillRect(95, 5, 29, 1);
            graphics.setColor(0xE8E898);
            graphics.fillRect(95, 6, 29, 2);
            graphics.setColor(0x28F030);
            graphics.fillRect(95, 8, 29, 1);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // On reaching full energy, message 31 shows for 40 frames and then message 32 shows 10 px
        // higher. energyState 2 is set once per entry. Leaving full resets fullEnergyTimer to -1, so the
        // sequence replays next time.
        if (energyGoal == maxEnergy && playPhase != 4) {
            if (fullEnergyTimer == -1) {
                fullEnergyTimer = 40;
                energyState = 2;
            }
            if (fullEnergyTimer > 0) {
                fullEnergyTimer--;
                drawTextIfPresent(
                        0, textRenderer, getString(31), screenWidth >> 1, screenHeight >> 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                drawTextIfPresent(
                        0,
                        textRenderer,
                        getString(32),
                        screenWidth >> 1,
                        (screenHeight >> 2) - 18 + 8,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            fullEnergyTimer = -1;
        }
        // energyState 1 plays panel state 0 to its end and then returns to 0. State 2 keeps
        // playing panel state 1 clipped to the bar.
        if (energyState == 0) {
            if (energyBarAnim.sequence > 0) {
                energyBarAnim.setAnimation(-1, 1);
            }
        } else if (energyState == 1) {
            if (energyBarAnim.sequence != 0) {
                energyBarAnim.setAnimation(0, 1);
            } else if (!energyBarAnim.isFinished()) {
                energyBarAnim.advance(frameTime);
                energyBarAnim.draw();
            } else {
                energyState = 0;
                energyBarAnim.setAnimation(-1, 1);
            }
        } else if (energyState == 2) {
            if (energyBarAnim.sequence != 1) {
                energyBarAnim.setAnimation(1, 0);
            } else {
                graphics.setClip(n1, 4, 32, 5);
                energyBarAnim.advance(frameTime);
                energyBarAnim.draw();

                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        // A combined count of 1 shows leftMarker centred. A count of 2 or more moves it left and
        // adds comboTween. The animations restart only when comboLevel changes.
        if (missStreak + wrongPressStreak < 2 && missStreak + wrongPressStreak > 0) {
            if (comboLevel != 0) {
                comboLevel = 0;
                leftMarker.setAnimation(0, -1);
            }
            leftMarker.setPosition(64, 30);
            leftMarker.draw();
            leftMarker.advance(frameTime);
        } else if (missStreak + wrongPressStreak >= 2) {
            if (comboLevel != 1) {
                comboLevel = 1;
                leftMarker.setAnimation(0, -1);
                comboTween.setAnimation(1, -1);
            }
            leftMarker.setPosition(39, 30);
            leftMarker.draw();
            leftMarker.advance(frameTime);
            comboTween.setPosition(89, 30);
            comboTween.draw();
            comboTween.advance(frameTime);

        } else {
            comboLevel = -1;
        }

        // This text shows while missStreak is non-zero and shakes 1 px by frame parity.
        if (missStreak != 0) {
            drawText(
                    1,
                    textRenderer,
                    "" + getString(3),
                    64,
                    65 + GameCanvas.tickCount % 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        // This is re-armed on every frame while the combined count is above 2, so the flashing
        // lasts until the count drops and then 100 more time units.
        if (missStreak + wrongPressStreak > 2) {
            endFade = 100;
        }

        // While the fade runs, the double border flashes black and red, switching every two
        // frames, and the return skips everything after it. When the fade expires, fullRedraw
        // forces a full redraw on the next frame, which clears the border.
        if (endFade > 0) {
            if ((endFade -= frameTime) > 0) {
                if (GameCanvas.tickCount % 4 < 2) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0xFF0000);
                }
                graphics.drawRect(0, 0, 127, 127);
                graphics.drawRect(1, 1, 125, 125);
                return;
            }
            fullRedraw = true;
        }
    }
	private static int visibleOffset;
	private static int[] scores;
	private static int[] freePlayScores;
	private static int[] freePlayStatus;
	private static int pageBreakCount;
	private static int spareCount;
	private static int infoPageCount;
	private static int awardBits;
	private static SpriteSheet[] backLayers;
	private static int minIndex;
	private static int sessionCount;
	private static int difficultyIndex;
	private static int freePlayScoreOffset;
	private static int playedOnce;
	private static Animation starSelected;
	private static Animation starNormal;
	private static int statusBeforeRun;
	private static int sparkleTimer;

	private static int layoutLine(int index, String text, int x, int y, int wrapWidth, int flags, int firstLine, int anchor)
			throws Exception {
		textRenderer.setPalette(index);
		short[] layout = textRenderer.wrapText(text, wrapWidth);
		if ((GameCanvas.gameState == 6 && menuDefs[currentMenu][2] == 12) || (GameCanvas.gameState == 8 && playPhase == 3 && screenState == 1)) {
			textRenderer.drawLayout(GameCanvas.graphics, text, layout, x, y, firstLine, 11, anchor);
		} else if (GameCanvas.gameState == 7) {
			textRenderer.drawLayout(GameCanvas.graphics, text, layout, x, y, firstLine, 12, anchor);
		} else {
			textRenderer.drawLayout(GameCanvas.graphics, text, layout, x, y, firstLine, 10, anchor);
		}
		return layout[0];
	}

	private static int getTextWidth(String text, SpriteSheet font) {
		// measure leaves its result in the shared SpriteSheet.lastWidth, which must be read before
		// any other measure call.
		font.measure(text, null);
		return SpriteSheet.lastWidth;
	}

	private static void drawText(int index, SpriteSheet font, String text, int x, int y, int anchor) {
		font.setPalette(index);
		font.drawString(GameCanvas.graphics, text, x, y, anchor);
	}

	private static void drawTextIfPresent(int index, SpriteSheet font, String text, int x, int y, int anchor) throws Exception {
		if (font == null) return;
		drawText(0, font, text.substring(0), x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void drawHighlightedText(int index, String text, int x, int y, int wrapWidth, int flags, int firstLine, int anchor)
			throws Exception {
		// A leading backslash-1 marker is two characters and is dropped before layout.
		if (text.startsWith("\\1")) {
			text = text.substring(2);
		}
		short[] layout = textRenderer.wrapText(text, wrapWidth);
		textRenderer.setPalette(1);
		textRenderer.drawLayout(GameCanvas.graphics, text, layout, 64, y, 0, 10, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawTextCentered(int index, String text, int x, int y, int wrapWidth, int flags, int firstLine)
			throws Exception {
		short[] layout = textRenderer.wrapText(text, wrapWidth);
		int lineCount = layout[0];
		int shownLines = 10;
		if (lineCount - firstLine < 10) {
			lineCount -= firstLine;
		}
		if (10 > lineCount) {
			shownLines = lineCount;
		}
		// Moves y up by half of 9 per line, with at most 10 lines. Example: lineCount 4 and
		// firstLine 0 give shownLines 4, so y moves up 18.
		layoutLine(0, text, x, y - (shownLines * 9 >> 1), wrapWidth, flags, firstLine, Graphics.TOP | Graphics.HCENTER);
	}

	private static String getInfoText(int index) {
		String base = GameCanvas.getString(index);
		// Every "NAME" and "VERSION" is replaced, and then '|' becomes a line break.
		String nameText = GameCanvas.getString(careerDj + 18);
		int namePos = base.indexOf("NAME");
		while (namePos != -1) {
			base = base.substring(0, namePos) + nameText + base.substring(namePos + "NAME".length());
			namePos = base.indexOf("NAME");
		}
		int versionPos = base.indexOf("VERSION");
		while (versionPos != -1) {
			base = base.substring(0, versionPos) + GameCanvas.midlet.getAppProperty("MIDlet-Version")
					+ base.substring(versionPos + "VERSION".length());
			versionPos = base.indexOf("VERSION");
		}
		return base.replace('|', '\n');
	}

	/**
	 * Groups digits in threes, zero-padding inner groups: 1234567 gives "1,234,567", 1005 gives
	 * "1,005" and 0 gives "0". Negative values get no separators.
	 */
	private static String formatNumberWithCommas(int n) {
		String result = "";
		boolean hasKilo = n / 1000 > 0;
		while (hasKilo) {
			int remainder = n % 1000;
			if (remainder < 10) {
				result = "," + "00" + remainder + result;
			} else if (remainder < 100) {
				result = "," + "0" + remainder + result;
			} else {
				result = "," + (n % 1000) + result;
			}
			n /= 1000;
			hasKilo = n / 1000 > 0;
		}
		// After the loop runs, n is at least 1, so the leading group is always written. The empty
		// check covers an input of 0.
		if (n != 0 || result.equals("")) {
			result = n + result;
		}
		return result;
	}

	// Saves the progress record
	private static void saveRecord() {
		// Layout: 0 is the marker 101, 1 is music, 2 is playedOnce, 3 is the first unfinished
		// level of pack reachedPack (left 0 if every level is done), 4 is promoSlot. Bytes 5-16
		// hold three little-endian ints, then one status byte per stage and four score bytes per
		// stage at scoreOffset, and likewise for free-play entries. Every offset must stay below 85 +
		// freePlayScoreOffset.
		byte[] data = new byte[84 + freePlayScoreOffset + 1];
		data[0] = 101;
		data[1] = (byte) (soundOn ? 1 : 0); // music: 1 on, 0 off
		data[2] = (byte) playedOnce;
		
		// Records the first unfinished level of the current pack
		for (int i = packRanges[reachedPack << 2]; i <= packRanges[(reachedPack << 2) + 1]; i++) {
			if (levelStatus[i] == 0) {
				data[3] = (byte) i;
				break;
			}
		}
		
		data[4] = (byte) promoSlot;
		data[5] = (byte) scoreTotal;
		data[6] = (byte) ((scoreTotal & 0xff00) >> 8);
		data[7] = (byte) ((scoreTotal & 0xff0000) >> 16);
		data[8] = (byte) (scoreTotal >> 24);
		data[9] = (byte) awardBits;
		data[10] = (byte) ((awardBits & 0xff00) >> 8);
		data[11] = (byte) ((awardBits & 0xff0000) >> 16);
		data[12] = (byte) (awardBits >> 24);
		data[13] = (byte) newAwardBits;
		data[14] = (byte) ((newAwardBits & 0xff00) >> 8);
		data[15] = (byte) ((newAwardBits & 0xff0000) >> 16);
		data[16] = (byte) (newAwardBits >> 24);
		
		
		for (int i = 0; i < careerLevelCount; i++) {
			data[i + 17] = (byte) levelStatus[i];
			data[scoreOffset + (i << 2)] = (byte) scores[i];
			data[scoreOffset + (i << 2) + 1] = (byte) ((scores[i] & 0xff00) >> 8);
			data[scoreOffset + (i << 2) + 2] = (byte) ((scores[i] & 0xff0000) >> 16);
			data[scoreOffset + (i << 2) + 3] = (byte) (scores[i] >> 24);
		}
		
		for (int i = 0; i < freePlayCount; i++) {
			data[i + freePlayStatusOffset] = (byte) freePlayStatus[i];
			data[freePlayScoreOffset + (i << 2)] = (byte) freePlayScores[i];
			data[freePlayScoreOffset + (i << 2) + 1] = (byte) ((freePlayScores[i] & 0xff00) >> 8);
			data[freePlayScoreOffset + (i << 2) + 2] = (byte) ((freePlayScores[i] & 0xff0000) >> 16);
			data[freePlayScoreOffset + (i << 2) + 3] = (byte) (freePlayScores[i] >> 24);
		}
		data[storyChapterOffset] = storyChapter;
		String recordName = "DJ_LEGENDS";
		try {
			GameCanvas.openRecordStore(recordName);
			// Progress always lives in record 1; it is added only when the store is empty.
			if (GameCanvas.recordStore.getNumRecords() > 0) {
				GameCanvas.recordStore.setRecord(1, data, 0, data.length);
			} else {
				GameCanvas.recordStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {
		}
		// A RecordStoreException is dropped, but the store is still closed before state is
		// updated.
		GameCanvas.closeRecordStore();
		saveExists = true;
		computeCompletionPercent();
	}

	// Resets the data
	private static void loadDefaults() {
		for (int i = 0; i < levelStatus.length; i++) {
			scores[i] = 0;
			levelStatus[i] = 0;
		}
		
		for (int i = 0; i < freePlayScores.length; i++) {
			freePlayScores[i] = 0;
			freePlayStatus[i] = 0;
		}
		
		storyChapter = 0;
		reachedPack = 0;
		sessionCount = 0;
		packIndex = 0;
		selectedLevel = 0;
		difficultyIndex = 0;
		scoreTotal = 0;
		careerDj = -1;
		playedOnce = 0;
		lastOpenLevel = 0;
		trackPage = 0;
		lastOpenTrack = 0;
		
		GameScreen.resetSavedCursors();
		awardBits = 0;
		newAwardBits = 0;
		// awardBits was just zeroed, so the mask test always fails and every stage with a layer
		// (not -1) sets that layer to mode 1.
		int i = 0;
		while (i < careerLevelCount) {
			if (careerLevels[i * 5 + 3] != -1) {
				int bit = 1 << careerLevels[i * 5 + 3];
				if ((awardBits & bit) != 0) {
					backLayers[careerLevels[i * 5 + 3]].setPalette(0);
				} else {
					backLayers[careerLevels[i * 5 + 3]].setPalette(1);
				}
			}
			i++;
		}
		// Saves the data
		saveRecord();
		
		// saveRecord sets saveExists to true, so it must be cleared after the save, not before.
		allLevelsOpen = false;
		saveExists = false;
	}
	
	private static void computeCompletionPercent() {
		int passedCount = careerLevelCount;
		for (int i = 0; i < careerLevelCount; i++) {
			if (levelStatus[i] == 0) {
				passedCount--;
			}
		}
		// Percent of stages with a nonzero status, truncated: 7 of 20 gives 35. careerLevelCount must
		// not be 0.
		bonusPercent = (passedCount * 100) / careerLevelCount;
	}
	
	// A song preview: the track is read from its pack on first use
	private static void playPreview(int track) throws Exception {
		if (trackData[track] == null) {
			GameCanvas.openPack(resourcePaths[track]);
			loadTrack(track);
			GameCanvas.closePack();
		}
	    playTrack(track, 1, 0L);
	}

	
	/**
	 * 0 gives no stars, 1-29 one, 30-49 two, 50-79 three, 80-89 four, 90 and up five.
	 */
	private static int scoreToRankLevel(int percent) {
		if (percent >= 90) {
			return 5;
		}
		if (percent >= 80) {
			return 4;
		}
		if (percent >= 50) {
			return 3;
		}
		if (percent >= 30) {
			return 2;
		}
		if (percent != 0) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Shows one level past the last one with a status, capped at 19. If none has one, only 1; if
	 * the last is level 0 or 1, 2. Example: last level 5 gives 6. A pending pack shows all 19.
	 */
	private static void updateVisibleLimit() {
		lastOpenLevel = -1;
		if (allLevelsOpen) {
			lastOpenLevel = 19;
			return;
		}
		int i = 19;
		while (true) {
			if (i < 0) {
				break;
			} else if (levelStatus[i] > 0) {
				lastOpenLevel = i;
				break;
			} else {
				i--;
			}
		}
		if (lastOpenLevel == -1) {
			lastOpenLevel = 1;
		} else if (lastOpenLevel < 2) {
			lastOpenLevel = 2;
		} else {
			lastOpenLevel++;
		}
		if (lastOpenLevel > 19) {
			lastOpenLevel = 19;
		}
	}
	
	private static void drawLevelList()
			throws Exception {
		int index = packRanges[packIndex << 2] + visibleOffset;
		int y = 35;
		int rowHeight = cursorSprite.getFrameHeight(2) + 10;
		for (; index <= packRanges[(packIndex << 2) + 1]; index++) {
			if (index > lastOpenLevel) {
				break;
			}
			Animation starAnim = starNormal;
			int stars;
			// In levelSelectMode 2 the highlighted level shows statusBeforeRun instead of its saved
			// status.
			if (levelSelectMode != 2 || index != passedLevel) {
				stars = scoreToRankLevel(levelStatus[index]);
			} else {
				stars = scoreToRankLevel(statusBeforeRun);
			}
			String text = GameCanvas.getString(trackNameIds[stageTable[careerLevels[index * 5] << 2]]);
			int fontIndex = 0;
			if (index == selectedLevel) {
				cursorSprite.draw(GameCanvas.graphics, 2, 0, y, 0);
				starAnim = starSelected;
				fontIndex = 1;
				// While blinking, the selected row uses font 0 for 2 of every 6 frames.
				if (blinking && blinkCounter++ % 6 < 2) {
					fontIndex = 0;
				}
			}
			for (int i = 0; i < stars; i++) {
				starAnim.setPosition(5 + (i << 3), y + 4);
				starAnim.draw();
			}
			// Names that are too long scroll back and forth
			if (text.length() > 25) {
				// All long names share one offset, which bounces between about -60 and 60.
				if ((slideX += scrollStep) > 60 || slideX < -60) {
					scrollStep = -scrollStep;
				}
				drawText(fontIndex, textRenderer, text, 5 + xOffset + slideX, y + 10, Graphics.LEFT);
			} else {
				drawText(fontIndex, textRenderer, text, 5 + xOffset, y + 10, Graphics.LEFT);
			}
			y += rowHeight;
		}
		starSelected.advance(GameCanvas.frameTime);
		starNormal.advance(GameCanvas.frameTime);
	}
	
	// Sparkle effect setup
	private static void initSparkles() {
		if (sparkleData == null) {
			sparkleData = new int[40];
		}
		// sparkleRefills is set first, so the first fill uses one of this effect's refills.
		setSparkleFrames();
		updateSparkles();
	}
	
	/**
	 * sparkleRefills is the number of refills left. Mode 1 sets 0, so no sparkles are drawn.
	 */
	private static void setSparkleFrames() {
		if (playPhase == 4) {
			sparkleRefills = 4;
			return;
		}
		if (playPhase == 2) {
			sparkleRefills = 2;
		} else if (playPhase == 1) {
			sparkleRefills = 0;
		} else {
			sparkleRefills = 8;
		}
	}
	
	// Updates the sparkles: each particle's four bytes are x, y, x speed and y speed
	private static void updateSparkles() {
		// Each call uses up one refill, and none happen once the count reaches 0. sparkleTimer
		// then gives 10 drawn frames until the next refill.
		if (--sparkleRefills <= 0) {
			return;
		}
		for (int i = 0; i < sparkleData.length; i++) {
			sparkleData[i] = (sparkleData[i] & (255 ^ -1)) | ((byte) GameCanvas.randomInt(0, 6) & 255);
			sparkleData[i] = (sparkleData[i] & (65280 ^ -1)) | (((byte) GameCanvas.randomInt(0, 6) & 255) << 8);
			sparkleData[i] = (sparkleData[i] & (16711680 ^ -1)) | (((byte) GameCanvas.randomInt(1, 10) & 255) << 16);
			sparkleData[i] = (sparkleData[i] & 0xffffff) | (((byte) GameCanvas.randomInt(1, 10) & 255) << 24);
		}
		sparkleTimer = 10;
	}
	
	// Draws the sparkles
	private static void drawSparkles()
			throws Exception {
		if (sparkleRefills <= 0) {
			return;
		}
		if ((sparkleData == null) || !(GameCanvas.gameState == 6 || playPhase == 4 || playPhase == 2)) {
			return;
		}
		for (int i = 0; i < sparkleData.length; i++) {
			// Each frame adds the speed bytes to the position bytes, wrapping at 8 bits.
			sparkleData[i] = (sparkleData[i] & (255 ^ -1))
					| ((sparkleData[i] & 255) + ((sparkleData[i] & 16711680) >> 16) & 255);
			sparkleData[i] = (sparkleData[i] & (65280 ^ -1))
					| (((((sparkleData[i] & 65280) >> 8) + (sparkleData[i] >> 24)) & 255) << 8);
		}
		GameCanvas.graphics.setColor(16777215);
		// Indices 0-9 fly up-left, 10-19 up-right, 20-29 down-left and 30-39 down-right, all from
		// 6 px above and left of the centre.
		for (int i = 0; i < sparkleData.length; i++) {
			if (i >= 30) {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 + (sparkleData[i] & 255),
						(GameCanvas.screenHeight >> 1) - 6 + ((sparkleData[i] & 65280) >> 8), 2, 2);
			} else if (i >= 20) {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 - (sparkleData[i] & 255),
						(GameCanvas.screenHeight >> 1) - 6 + ((sparkleData[i] & 65280) >> 8), 2, 2);
			} else if (i >= 10) {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 + (sparkleData[i] & 255),
						(GameCanvas.screenHeight >> 1) - 6 - ((sparkleData[i] & 65280) >> 8), 2, 2);
			} else {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 - (sparkleData[i] & 255),
						(GameCanvas.screenHeight >> 1) - 6 - ((sparkleData[i] & 65280) >> 8), 2, 2);
			}
		}
		if (--sparkleTimer <= 0) {
			updateSparkles();
		}
	}
	private static boolean levelLoaded  = false;
	private static int pathData[], djIntroAnims[], chartNotes[], balanceTable[], decorEntries[], decorFlags[];
	private static int pillarX, pillarY, pageScroll, playMessageId, previousVenue, decorStep, loopCount;
	private static byte decorX[], decorY[];
	private static short trackCode[];
	private static Graphics backGraphics2;
	private static SpriteSheet playerSheet;
	private static Animation centerSprite;
	private static String bundlePath;

	/**
	 * Runs one loading step and returns the next step number. Steps 6 and 20 do nothing and only
	 * advance. loadProgress is the progress value: it gains 3 per call, plus 5 in steps 7 and 14,
	 * and is capped at 100. It is forced to 100 once the returned step is 26.
	 */
	private static int runStep(int step) throws Exception {
		switch(step) {
		case 0:
			loadProgress = 0;
			levelLoaded = true;
			clearCaches();
			stopPlayer();
			releasePlayer();
			int n;
			// stageTable holds four values per entry, so << 2 selects the entry's first value, the
			// music track. That track stays cached while every other track is dropped.
			if (careerMode) n = stageTable[careerLevels[levelIndex * 5] << 2];
			else n = stageTable[freePlayLevels[levelIndex * 3] << 2]; 
			for (int k = 0; k < trackCount; ++ k) {
				if (k != n) unloadTrack(k);
			}
			break;
		case 1: 
			GameCanvas.clearCache();
			GameCanvas.loadTextPack(bundlePath, 2);
			break;
		case 2: 
			GameCanvas.openPack("/3");
			break;
		case 3:
			if (careerMode) {
				n = stageTable[careerLevels[levelIndex * 5] * 4 + 2]; 
				difficultyIndex = -1;
				// Only the table values 10, 5 and 1 map to objects 0 to 2; any other value leaves
				// -1.
				if (n == 10) difficultyIndex = 0;
				else if (n == 5) difficultyIndex = 1;
				else if (n == 1) difficultyIndex = 2;
			} else difficultyIndex = freePlayDifficulty;
			balanceTable = (int[]) GameCanvas.readPackObject(difficultyIndex);
			break;
		case 4:
			// The two 128x128 back buffers are created once and then reused by later loads.
			if (images[0] == null) {
				images[0] = Image.createImage(128, 128);
				images[1] = Image.createImage(128, 128);
				backGraphics = images[0].getGraphics();
				backGraphics2 = images[1].getGraphics();
				// New buffers hold no venue yet
				previousVenue = -1;
			}
			if (careerMode) currentVenue = careerLevels[levelIndex * 5 + 2];
			else currentVenue = chosenVenue;
			// If the background is unchanged, step becomes 11 and the step++ at the end turns it
			// into 12. That skips redrawing both buffers in steps 5 to 11.
			if (previousVenue == currentVenue) step = 11;
			else previousVenue = currentVenue;
			decorStep = 0; 
			break;
		case 5:
			SpriteSheet sheet;
			(sheet = new SpriteSheet()).load(GameCanvas.readPackEntry(currentVenue + 2), 0); 
			sheet.draw(backGraphics, 0, 0, 0, 0);
			sheet.draw(backGraphics2, 0, 0, 0, 0);
			sheet.release();
			break;
		case 7:
			sheet = new SpriteSheet();
			// Each level has three background frames at currentVenue * 3 + 0..2. Steps 7, 8 and 9
			// draw one frame each.
			decorStep = 0;
			n = 0;
			sheet.load(GameCanvas.readPackEntry(decorEntries[currentVenue * 3 + n]), 0);
			sheet.draw(backGraphics, 0, decorX[currentVenue * 3 + n], decorY[currentVenue * 3 + n], decorFlags[currentVenue * 3 + n]);
			sheet.draw(backGraphics2, 1, decorX[currentVenue * 3 + n], decorY[currentVenue * 3 + n], decorFlags[currentVenue * 3 + n]); 
			sheet.release();
			decorStep ++;
			loadProgress += 5;
			break;
		case 8:
			n = decorStep;
			(sheet = new SpriteSheet()).load(GameCanvas.readPackEntry(decorEntries[currentVenue * 3 + n]), 0);
			sheet.draw(backGraphics, 0, decorX[currentVenue * 3 + n], decorY[currentVenue * 3 + n], decorFlags[currentVenue * 3 + n]);
			sheet.draw(backGraphics2, 1, decorX[currentVenue * 3 + n], decorY[currentVenue * 3 + n], decorFlags[currentVenue * 3 + n]); 
			sheet.release();
			decorStep ++;
			break;
		case 9:
			n = decorStep;
			(sheet = new SpriteSheet()).load(GameCanvas.readPackEntry(decorEntries[currentVenue * 3 + n]), 0);
			sheet.draw(backGraphics, 0, decorX[currentVenue * 3 + n], decorY[currentVenue * 3 + n], decorFlags[currentVenue * 3 + n]);
			sheet.draw(backGraphics2, 1, decorX[currentVenue * 3 + n], decorY[currentVenue * 3 + n], decorFlags[currentVenue * 3 + n]); 
			sheet.release();
			break;
		case 10:
			(sheet = new SpriteSheet()).load(GameCanvas.readPackEntry(7), 0);
			sheet.draw(backGraphics, 2, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics, 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
			sheet.draw(backGraphics, 0, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
			sheet.draw(backGraphics2, 3, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics2, 3, GameCanvas.screenWidth, GameCanvas.screenHeight, 0); 
			sheet.draw(backGraphics2, 1, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics2, 1, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
			sheet.release(); 
			break;
		case 11:
			(sheet = new SpriteSheet()).load(GameCanvas.readPackEntry(8), 0);
			sheet.draw(backGraphics, 0, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
			sheet.draw(backGraphics2, 1, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics2, 1, GameCanvas.screenWidth, GameCanvas.screenHeight, 0); 
			sheet.release();
			GameCanvas.closePack();
			break;
		case 12:
			GameCanvas.openPack("/2");
			// The /2 sheets are kept in a fresh sprite cache, which render reads as sprites
			sprites = spriteSheets = new SpriteSheet[8];
			spriteCacheEnabled = true;
			break;
		case 13:
			loadSprite(0, false);
			spriteSheets[0].prepare(0);
			break;
		case 14:
			loadSprite(1, false);
			spriteSheets[1].prepare(0);
			initPathTables();
			(laneTargets = new Animation[3])[2] = new Animation(spriteSheets[1], laneX[3] - 1, laneY[3]);
			laneTargets[2].setAnimation(0, 1);
			laneTargets[1] = new Animation(spriteSheets[1], laneX[2] - 1, laneY[2]);
			laneTargets[1].setAnimation(0, 1);
			laneTargets[0] = new Animation(spriteSheets[1], laneX[1] - 1, laneY[1]);
			laneTargets[0].setAnimation(0, 1);
			new Animation(spriteSheets[1], 0, 0);
			centerSprite = new Animation(spriteSheets[1], 0, 0);
			centerSprite.setAnimation(7, -1);
			bonusSprite = new Animation(spriteSheets[1], 0, 0);
			loadProgress += 5;
			break;
		case 15: 
			loadSprite(2, false);
			spriteSheets[2].prepare(0);
			break; 
		case 16: 
			loadSprite(3, false);
			djIntroA = new Animation(spriteSheets[3], GameCanvas.screenWidth, GameCanvas.screenHeight); 
			djIntroB = new Animation(spriteSheets[3], GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (careerMode) n = careerDj;
			else n = chosenDj;
			if (djIntroAnims[n] == 5) {
				djIntroA.setAnimation(3, 1);
				djIntroB.setAnimation(2, 1);
			} else if (djIntroAnims[n] == 6) {
				djIntroA.setAnimation(1, 1);
				djIntroB.setAnimation(0, 1);
			}
			spriteSheets[3].prepare(0);
			break; 
		case 17:
			loadSprite(4, true);
			break; 
		case 18:
			loadSprite(5, false);
			spriteSheets[5].prepare(0);
			break;
		case 19:
			// count the drops needed to cover the screen width
			n = 0; 
			int index = 0;
			dropCount = 0;
			while (n < GameCanvas.screenWidth) {
				int frame = spriteSheets[5].frameAt(0, index);
				// Neighbouring drops overlap by 8 pixels. With frames 24 wide, each drop adds 16,
				// so a 128-wide screen takes 8 drops.
				n += spriteSheets[5].getFrameWidth(frame) - 8;
				index = (index + 2) % spriteSheets[5].stepCount(0); 
				dropCount++;
			}
			dropSprites = new Animation[dropCount];
			int x = 0;
			index = 0; 
			// Walks the same frame sequence as the counting loop above, so the x positions match
			// dropCount.
			for (int drop = 0; drop < dropCount; ++drop) {
				dropSprites[drop] = new Animation(spriteSheets[5], x, 50);
				dropSprites[drop].setAnimation(0, -1);
				dropSprites[drop].setFrame(index);
				int frame = spriteSheets[5].frameAt(0, index);
				x += spriteSheets[5].getFrameWidth(frame) - 8;
				index = (index + 2) % spriteSheets[5].stepCount(0);
			}
			loadSprite(6, true);
			energyBarAnim = new Animation(spriteSheets[6], GameCanvas.screenWidth, 2);
			energyBarAnim.setAnimation(-1, 1);
			playerSheet = loadSprite(7, true);
			leftMarker = new Animation(playerSheet, 0, 0);
			leftMarker.setAnimation(0, -1);
			comboTween = new Animation(playerSheet, 0, 0);
			comboTween.setAnimation(1, -1);
			break;
		case 21:
			GameCanvas.closePack();
			// Other packs reuse the sheet ids, so the cache is for the /2 loads only
			spriteCacheEnabled = false;
			break;
		case 22:
			drawTitle(images[0].getGraphics());
			drawTitle(images[1].getGraphics());
			fullRedraw = true;
			break;
		case 23:
			if (careerMode) n = stageTable[careerLevels[levelIndex * 5] * 4];
			else n = stageTable[freePlayLevels[levelIndex * 3] * 4];
			if (currentTrack != n) {
				unloadTrack(currentTrack);
				releasePlayer();
				GameCanvas.openPack(resourcePaths[n]);
				loadTrack(n);
				GameCanvas.closePack();
			}
			preparePlayer(n);
			break; 
		case 24:
			GameCanvas.openPack("/10");
			long songLength;
			if (careerMode) {
				n = stageTable[careerLevels[levelIndex * 5] * 4 + 1];
				songLength = careerLevels[levelIndex * 5 + 1];
			} else {
				n = stageTable[freePlayLevels[levelIndex * 3] * 4 + 1];
				songLength = freePlayLevels[levelIndex * 3 + 1];
			}
			// note list: 16-bit count, then variable-length values forming triples of
			// time, lane and duration; each time is stored relative to the previous one
			byte[] data = GameCanvas.readPackEntry(n);
			int at = 0;
			// Count is little-endian: low byte first.
			int count = data[at++] & 0xff;
			count |= (data[at++] & 0xff) << 8;
			int[] notes = new int[count];
			for (int i = 0; i < count; i++) {
				int value;
				// A set high bit means more bytes follow, each adding 7 low bits, most significant
				// first. For example, 0x81 0x05 gives (1 << 7) + 5 = 133.
				if (((value = data[at++] & 0xff) & 0x80) != 0) {
					value &= 0x7f;
					int part;
					do {
						part = data[at++] & 0xff;
						value = (value << 7) + (part & 0x7f);
					} while ((part & 0x80) != 0);
				}
				// Every third value from index 3 on is a time delta, so it is added to the
				// previous note's time. Index 0 is absolute.
				if (i > 0 && i % 3 == 0) notes[i] = value + notes[i - 3];
				else notes[i] = value;
			}
			int first = 0, end = 0;
			for (int i = 0; i < notes.length / 3; i++) {
				if (notes[i * 3] <= 0L) first = i * 3;
				if (notes[i * 3] <= songLength) {
					end = i * 3 + 3;
					// Notes past the song end are left out of the copy, and durations are clipped
					// to end at songLength. For example, with a length of 86000, a note at 85900
					// lasting 500 keeps 100.
					if (songLength < notes[i * 3] + notes[i * 3 + 2]) notes[i * 3 + 2] = (int) (songLength - notes[i * 3]);
				}
			}
			chartNotes = new int[end - first];
			System.arraycopy(notes, first, chartNotes, 0, chartNotes.length);
			// One grid cell is 125 ms. For example, a last note at 85000 lasting 1000 gives 86000
			// / 125 + 5 = 693 cells, five of them padding.
			gridLength = (chartNotes[chartNotes.length - 3] + chartNotes[chartNotes.length - 1]) / 125 + 5;
			eventGrid = new byte[4][gridLength];
			// Row 0 is never used; lanes are stored one row higher.
			eventGrid[0] = null;
			noteCount = 0;
			for (int i = 0, groupLane = 0, groupCell = 0, groupNotes = 0, groupEnd = 1; i < chartNotes.length / 3; i ++) {
				int time = chartNotes[3 * i]; 
				int lane = chartNotes[3 * i + 1];
				int duration = chartNotes[3 * i + 2];
				if (lane < 5) {
					lane++;
					int length = duration / 125;
					if (length < 1) length = 1;
					int pos = time / 125;
					// Lane 6 entries mark a group that ends at cell groupEnd. Inside a group, the first
					// note gets 22 and later notes get 6. The first note after the group gets 1
					// and changes the group's last note to 38. Lane 5 entries are ignored.
					if (groupEnd > pos) {
						if (groupNotes == 0) eventGrid[lane][pos] = 22;
						else eventGrid[lane][pos] = 6;
						groupCell = pos; groupLane = lane; groupNotes ++;
					} else {
						eventGrid[lane][pos] = 1;
						if (groupNotes > 0) { groupNotes = 0; eventGrid[groupLane][groupCell] = 38; }
					}
					noteCount ++;
					// Held cells after the start are 2. A note always covers at least one cell.
					for (int k = 1; k < length; ++ k) 
						eventGrid[lane][pos + k] = 2;
				} else if (lane == 6) {
					// Rounds the group end up to a whole cell: time 1000 with duration 300 gives
					// (1300 + 124) / 125 = 11.
					groupEnd = (time + duration + 125 - 1) / 125;
				} 
			}
			chartNotes = null;
			trackCode = new short[26]; 
			laneKeyState = new int[5];
			laneTiming = new int[5];
			laneHitState = new int[5];
			columnLast = new int[5];
			laneDone = new boolean[5];
			judgedRows = new int[4][5];
			judgedRows[0] = null;
			judgedSlot = new int[4];
			restartLevel(true);
			initPathTables();
			playMessageId = -1;
			GameCanvas.closePack();
			break;
		case 25:
			initSparkles();
			sparkleRefills = 0;
			break;
		default:
			break;
		}
		step ++;
		if ((loadProgress += 3) > 100 || step == 26) loadProgress = 100;
		return step;
	}
	private static void drawTitle(Graphics g) {
		spriteSheets[0].draw(g, 11, 110, 15, 0);
		spriteSheets[0].draw(g, 9, 3, 3, 0);
		spriteSheets[0].draw(g, 0, 4, 3, 0);
		spriteSheets[0].draw(g, 10, GameCanvas.screenWidth, 2, 0);
	}
	private static void clearCaches() {
		backdrop = null;
		djSprites = null;
		for (int i = 0; i < 5; ++ i) {
			backLayers[i] = null;
		}
		backLayers = null;
	}
	
	private static void loadTrack(int index) {
		// Reads entry 0 of whichever pack is open, so the caller must have opened that track's
		// pack. The loaded track stays cached until unloadTrack.
		if (trackData[index] == null) trackData[index] = GameCanvas.readPackEntry(0);
	} private static void unloadTrack(int index) {
		if (index != -1) trackData[index] = null;
	}
	/**
	 * Setting currentTrack to -1 makes the next playTrack or preparePlayer build a new player.
	 * Exceptions are swallowed, which leaves player as it was.
	 */
	private static void releasePlayer() {
		if (player != null) {
			try {
				player.deallocate();
				player.close();
				player = null;
				currentTrack = -1; 
			} catch (Exception ex) {}
		}
	}
	/**
	 * Does nothing when sound is off or the track is not loaded. The track starts offsetMs ms in,
	 * whether its player is new or the same track is replayed.
	 */
	private static void playTrack(int track, int loops, long offsetMs) {
		if (!soundOn) return;
		if (trackData[track] == null) return;
		try {
			if (currentTrack != track) {
				if (player != null) {
					stopPlayer();
					releasePlayer();
				}
				InputStream stream = new ByteArrayInputStream(trackData[track]);
				player = Manager.createPlayer(stream, "audio/midi");
				player.realize();
				stream.close();
			} else {
				player.stop();
			}
			// The player counts media time in microseconds
			player.setMediaTime(offsetMs * 1000);
			player.setLoopCount(loops);
			player.start();
			currentTrack = track;
			loopCount = loops;
		} catch (Exception ex) {}
	}
	/**
	 * Realizes and prefetches the player so a later start is quick, without starting playback. It
	 * does nothing if track is already the current track.
	 */
	private static void preparePlayer(int track) throws Exception {
		if (currentTrack != track) {
			if (player != null) {
				stopPlayer();
				releasePlayer();
			}
			InputStream stream = new ByteArrayInputStream(trackData[track]);
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.prefetch();
			currentTrack = track;
			stream.close();
		}
	}
	private static void stopPlayer() {
		try {
			if (player != null) player.stop();
		} catch (Exception ex) {}
	}
	static void suspendPlayer() throws Exception {
		if (soundOn && currentTrack >= 0) {
			if (player != null) {
				// resumeTrack remembers what to restart; -1 means nothing is pending.
				resumeTrack = currentTrack;
				player.stop();
			}
		}
	}
	private static void resumePlayer() throws Exception {
		if (resumeTrack >= 0 && soundOn) {
			// If the player was released in the meantime, the track is created again. In state 8
			// it restarts past the elapsed time; otherwise it starts at 0.
			if (player != null) player.start();
			else if (GameCanvas.gameState == 8 && elapsedMs > 0) playTrack(resumeTrack, loopCount, elapsedMs + 125);
			else playTrack(resumeTrack, loopCount, 0);
			resumeTrack = -1;
		}
	}
    private static SpriteSheet[] digitSprites;
    private static SpriteSheet currentSprite;
    private static int splashMs;
    private static boolean introDone;
    private static int tick;
    private static int phaseB;
    private static int blinkTimer;
    private static boolean graphicsReadyFlag;
    private static boolean frozen;
    private static boolean recalcSatisfaction;
    /**
     * Code input is handled only while this is non-zero. It is set to 10000 when the save is read.
     */
    private static int inputScale;
    /**
     * Time at the start of the frame, used for the debug FPS figure.
     */
    private static long frameStart;
    private static String debugText;
    /**
     * Page start indices into the info texts 44..197. Each page runs up to the next entry, and the
     * last entry is 198.
     */
    private static int[] lineBreaks;
    private static int auxY;
    private static int lastState;
    private static boolean ballLaunched;
    private static int phaseBeforePause;
    private static int effectTimer;
    private static int effectFrame;
    private static int effectStep;
    private static boolean showDebug;
    private static boolean showTiming;
    private static int resultPhase;
    private static int resultPhaseMs;
    private static int countdownStep;
    private static int bonusTimer;
    private static int selectedItem;
    private static StringBuffer debugBuffer;
    private static int introState;
    private static int introTimer2;
    private static int djSpriteCount;
    private static int djSpritesLoaded;
    /**
     * Milliseconds until paused music resumes after the last key press; 0 or less means no
     * countdown.
     */
    private static int idleMs;
    private static int maxLevel;
    /**
     * Time of the key press that started loading; reset to -1 once loading finishes.
     */
    private static long holdMs;
    private static SpriteSheet navBar;
    private static SpriteSheet iconPanel;

    // ---- Play: lanes, judging, bonus, pause menu and song end

    // Energy (energyGoal) is a 24.8 fraction, as the crowd meter (satisfaction) is: 256 is full
    private static final int maxEnergy = 1 << 8;
    // The HUD bars move this part (24.8) of the way to their value each frame
    private static final int easeRate = 128;
    // The countdown (effect mode 1) before the music starts
    private static final int LEAD_IN_MS = 3000;
    // Lane keys held on the last played frame and released since, by game key id
    private static boolean[] keyHeld = new boolean[20];
    private static boolean[] keyReleased = new boolean[20];
    // Pause list labels: resume, restart, help, sound, song list, main menu, exit
    private static final int[] pauseLabels = {39, 40, 65, 276, 41, 43, 12};

    static {
        // Venue decorations that runStep 7-9 draws into the play background, three per venue:
        // /3 entry, position and draw flags (1 mirrors)
        decorEntries = new int[]{4, 5, 6, 4, 5, 6};
        decorX = new byte[]{8, 56, 104, 8, 56, 104};
        decorY = new byte[]{24, 20, 24, 24, 20, 24};
        decorFlags = new int[]{0, 0, 1, 0, 0, 1};
        // The intro effect of runStep 16, by DJ
        djIntroAnims = new int[]{5, 6};
    }

    /**
     * Lane positions at the judge line (step 19 of the note path) and the three keys each lane
     * tests: the keypad column of the digit the HUD prints, so 4, 1, 7 (left), 5, 2, 8 (middle)
     * and 6, 3, 9 (right); a digit's game key id is 6 + digit.
     */
    private static void initPathTables() {
        laneX = new int[4];
        laneY = new int[4];
        for (int col = 1; col < 4; col++) {
            computeCoords(col, 19);
            laneX[col] = posX;
            laneY[col] = posY;
        }
        laneKeysMid = new int[]{0, 10, 11, 12};
        laneKeysTop = new int[]{0, 7, 8, 9};
        laneKeysBottom = new int[]{0, 13, 14, 15};
        laneFlag = new int[4];
        laneCounter = new int[3];
    }

    /**
     * Sets posX, posY and posSegment for a lane at a step of the note path: 0 at the far end, 19
     * at the judge line. curveY and curveX (the right lane; the left one mirrors it and the middle
     * one stays centred) hold every second step; an odd step lies halfway between two.
     */
    private static void computeCoords(int col, int step) {
        if (step < 0) {
            step = 0;
        } else if (step > 24) {
            step = 24;
        }
        int i = step >> 1;
        int j = i + (step & 1);
        int x = (curveX[i] + curveX[j]) >> 1;
        posY = (curveY[i] + curveY[j]) >> 1;
        if (col == 1) {
            posX = screenWidth - x;
        } else if (col == 2) {
            posX = screenWidth >> 1;
        } else {
            posX = x;
        }
        posSegment = step;
    }

    // The key went down this frame
    private static boolean isKeyDown(int key) {
        return GameCanvas.keyStates[key] < 0;
    }

    // The key came up since the last played frame
    private static boolean isKeyReleased(int key) {
        return keyReleased[key];
    }

    // The key is held from an earlier frame
    private static boolean isKeyHeld(int key) {
        return GameCanvas.keyStates[key] > 0;
    }

    // The note just judged in the lane has no hold after it
    private static boolean isColumnClear(int col) {
        int row = judgedRows[col][judgedSlot[col]] + 1;
        return row >= gridLength || eventGrid[col][row] != 2;
    }

    // A lane's meter animation: 1 (holding) and 5 (idle) loop, the others play once
    private static void setLaneAnimation(int col, int kind) {
        laneTargets[col - 1].setAnimation(kind, kind == 1 || kind == 5 ? -1 : 1);
    }

    // A note hit counts for the results, lengthens the streak and pleases the crowd, more when
    // perfect (laneTiming 2) than early or late
    private static void recordHit(int col) {
        hitCount++;
        hitStreak++;
        adjustSatisfaction(laneTiming[col] == 2 ? 1 : 2);
    }

    // A miss (entry 3) or a wrong press (4) ends the streak (and its multiplier) and displeases
    // the crowd
    private static void breakStreak(int entry) {
        hitStreak = 0;
        adjustSatisfaction(entry);
    }

    /**
     * Moves the crowd meter by the balance table's percent for what happened: up by [1] for a
     * perfect hit or [2] for an early or late one (up to full), down by [3] for a miss or [4] for
     * a wrong press. Emptied during play, it fails the song: nothing more is judged and the music
     * stops.
     */
    private static void adjustSatisfaction(int entry) {
        if (entry < 3) {
            satisfaction = Math.min(satisfaction + (balanceTable[entry] << 8) / 100, GameCanvas.fullGauge / 100);
            return;
        }
        satisfaction -= (balanceTable[entry] << 8) / 100;
        if (satisfaction <= 0 && playPhase == 2) {
            failMs = elapsedMs;
            playPhase = 5;
            resultPhase = 1;
            resultPhaseMs = 0;
            // The failed message, with the flashing border
            playMessageId = 21;
            stopPlayer();
        }
    }

    // The crowd meter in percent, as the balance table's thresholds [14] and [15] are
    private static int crowdPercent() {
        return satisfaction * 100 >> 8;
    }

    // A bonus step: the energy gains a half, up to full
    private static void addBonusEnergy() {
        energyGoal = Math.min(energyGoal + (maxEnergy >> 1), maxEnergy);
    }

    // With full energy, fire starts the bonus
    private static void checkBonusTrigger() {
        if (playPhase == 2 && !bonusActive && energyGoal == maxEnergy && GameCanvas.keyStates[5] < 0) {
            startBonus();
        }
    }

    // Ten seconds of doubled points, while the energy drains (stepGame, effect mode 2)
    private static void startBonus() {
        bonusActive = true;
        bonusPrev = true;
        bonusReady = true;
        bonusTimer = 10000;
        bonusMultiplier = 2;
        energyGoal = maxEnergy;
        energyState = 1;
    }

    /**
     * The song clock, run by render before it judges: elapsedMs counts up from -LEAD_IN_MS
     * during the countdown, the music and play start at 0, and checkTimeout ends the song. Also
     * plays the intro effects and notes the lane keys' releases.
     */
    private static void updateSongClock() {
        if (startMs == -1L) {
            startMs = GameCanvas.currentTime + LEAD_IN_MS;
        }
        elapsedMs = GameCanvas.currentTime - startMs;
        // render has already started the bonus text
        bonusReady = false;
        if (effectsActive) {
            djIntroA.advance(GameCanvas.frameTime);
            djIntroB.advance(GameCanvas.frameTime);
            effectsActive = !djIntroA.isFinished() || !djIntroB.isFinished();
        }
        for (int key = 7; key < 16; key++) {
            keyReleased[key] = keyHeld[key] && GameCanvas.keyStates[key] == 0;
            keyHeld[key] = GameCanvas.keyStates[key] != 0;
        }
        if (playPhase == 1 && elapsedMs >= 0L) {
            playPhase = 2;
            if (careerMode) {
                playTrack(stageTable[careerLevels[levelIndex * 5] << 2], 1, 0L);
            } else {
                playTrack(stageTable[freePlayLevels[levelIndex * 3] << 2], 1, 0L);
            }
        } else if (playPhase == 2) {
            checkTimeout();
        }
    }

    // The song has played its length: the run is passed (effect mode 4) and the music stops
    private static void checkTimeout() {
        int length = careerMode ? careerLevels[levelIndex * 5 + 1] : freePlayLevels[levelIndex * 3 + 1];
        if (playPhase == 2 && elapsedMs >= length) {
            playPhase = 4;
            resultPhase = 1;
            resultPhaseMs = 0;
            stopPlayer();
        }
    }

    // The centre animation, at the far end of the middle lane
    private static void drawCenterSprite() {
        computeCoords(2, 0);
        centerSprite.setPosition(posX, posY);
        centerSprite.advance(GameCanvas.frameTime);
        centerSprite.draw();
    }

    // 24.8 fixed point
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    private static int fixedDiv(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    // Effect mode 3, the pause list; the song stops and resuming returns to phaseBeforePause
    private static void openPauseMenu() throws Exception {
        phaseBeforePause = playPhase;
        playPhase = 3;
        screenState = 0;
        selectedItem = 0;
        blinking = false;
        blinkCounter = 0;
        softKeyLayout = 0;
        suspendPlayer();
    }

    // The pause list: the selected item highlighted, and blinking while it is being chosen
    private static void drawMenu() throws Exception {
        drawBackdrop();
        for (int i = 0; i < 7; i++) {
            String label = GameCanvas.getString(pauseLabels[i]);
            if (i == 3) {
                label = label + " " + GameCanvas.getString(soundOn ? 280 : 281);
            }
            int style = i == selectedItem && (!blinking || blinkCounter % 6 <= 2) ? 1 : 0;
            drawText(style, textRenderer, label, GameCanvas.screenWidth >> 1, 14 + i * 14, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A new run of the loaded song: score, counts, meters, the bonus and the judged rows are reset
     * and the countdown (effect mode 1) starts. loaded is false for a restart from the pause menu,
     * which also stops the music.
     */
    private static void restartLevel(boolean loaded) {
        if (!loaded) {
            stopPlayer();
        }
        score = 0;
        hitCount = 0;
        perfectCount = 0;
        earlyHitCount = 0;
        lateHitCount = 0;
        missCount = 0;
        hitStreak = 0;
        streakMultiplier = 1;
        bonusMultiplier = 1;
        satisfaction = (balanceTable[0] << 8) / 100;
        bonusNoteCount = 0;
        bonusActive = false;
        bonusPrev = false;
        bonusReady = false;
        bonusTimer = 0;
        energyGoal = 0;
        energyState = 0;
        missStreak = 0;
        wrongPressStreak = 0;
        endFade = 0;
        failMs = -1L;
        startMs = -1L;
        elapsedMs = -1L;
        playerRow = 0;
        playMessageId = -1;
        effectsActive = false;
        fullRedraw = true;
        playPhase = 1;
        countdownStep = 2;
        resultPhase = 0;
        for (int col = 1; col < 4; col++) {
            judgedSlot[col] = 0;
            laneHitState[col] = 0;
            laneFlag[col] = 0;
            for (int i = 0; i < 5; i++) {
                judgedRows[col][i] = -1;
            }
        }
        for (int key = 0; key < 20; key++) {
            keyHeld[key] = false;
        }
    }

    // Runs one frame: updates and draws the current state, then handles cheat codes and the debug overlay.
    final void stepGame() throws Exception {
        // Taken before anything else so the debug FPS covers this whole frame, even when the frame
        // ends in an exception.
        frameStart = System.currentTimeMillis();
        try {
            // Decrement first, then reload on a key, so a key press keeps redrawFrames above 0 for
            // that frame and the next two (3, 2, 1). On the third frame after it, the value is 0.
            if (redrawFrames > 0) {
                redrawFrames--;
            }

            if (GameCanvas.anyKeyPressed) {
                redrawFrames = 3;
            }

            stateSwitch:
            switch (GameCanvas.gameState) {
                // Stops playback and draws nothing.
                case -1:
                    stopPlayer();
                    break;

                // One sprite cache bucket with 50 slots; -1 in frameCache marks a slot as empty.
                case 0: {
                    SpriteSheet.frameCache = new short[1][];
                    SpriteSheet.sheetCache = new SpriteSheet[1][];
                    SpriteSheet.cacheCounts = new int[1];
                    SpriteSheet.cacheSizes = new int[1];
                    SpriteSheet.cacheSizes[0] = 50;
                    SpriteSheet.frameCache[0] = new short[50];
                    SpriteSheet.sheetCache[0] = new SpriteSheet[50];
                    for (int idx = 0; idx < SpriteSheet.frameCache[0].length; ++idx) {
                        SpriteSheet.frameCache[0][idx] = -1;
                    }

                    String packPath = "/" + 0;

                    // The index pack is read only once. Its layout is an entry count, then per
                    // entry a length and that many bytes, so read order must follow the file.
                    if (GameCanvas.indexEntries == null) {
                        // Keep whatever stream is current so the helpers' shared stream can be
                        // pointed at the index pack and restored afterwards.
                        InputStream savedStream = GameCanvas.resourceStream;
                        GameCanvas.resourceStream = GameCanvas.openResource(packPath);
                        int entryTotal = GameCanvas.readInt();
                        GameCanvas.indexEntries = new byte[entryTotal][];
                        for (int ei = 0; ei < entryTotal; ++ei) {
                            int entryLen = GameCanvas.readInt();
                            GameCanvas.indexEntries[ei] = new byte[entryLen];
                            GameCanvas.readFully(GameCanvas.indexEntries[ei], 0, entryLen);
                        }

                        // A failed close is ignored because every entry is already in memory.
                        try {
                            GameCanvas.resourceStream.close();
                        } catch (Exception e) {
                        }

                        GameCanvas.resourceStream = savedStream;
                    }

                    // Splash image drawn centred by state 11 for 3.5 s. It is dropped again when
                    // state 1 finishes.
                    backgroundImage = Image.createImage("/gameloft.png");
                    splashMs = 0;
                    digitSprites = new SpriteSheet[17];
                    GameCanvas.gameState = 11;
                    // Returns rather than breaks, so this frame skips the soft-key bar, the code
                    // input and the debug overlay.
                    return;
                }

                case 1: {
                    GameCanvas.gameState = 12;
                    careerMode = true;
                    scores = new int[careerLevelCount];
                    levelStatus = new int[careerLevelCount];
                    freePlayScores = new int[freePlayCount];
                    freePlayStatus = new int[freePlayCount];
                    reachedPack = 0;
                    graphicsReadyFlag = false;
                    frozen = false;
                    recalcSatisfaction = false;
                    allLevelsOpen = false;
                    inputBuffer = 0;
                    inputScale = 1;
                    // 1 multiplied by 10 four times gives 10000. All the codes compared at the end
                    // of the frame have five digits.
                    for (int s = 1; s < 5; ++s) {
                        inputScale *= 10;
                    }
                    // appendInput keeps the last five digits by this modulus
                    inputModulus = inputScale;

                    // Both fonts are built only the first time. Pack "/1" holds the text font in
                    // entries 3 (image) and 4 (glyph table) and the HUD font in entries 5 and 6.
                    if (textRenderer == null) {
                        GameCanvas.openPack("/1");
                        SpriteSheet textFont = new SpriteSheet();
                        short[] glyphData = (short[]) GameCanvas.readPackObject(4);
                        textFont.load(GameCanvas.readPackEntry(3), 0);
                        // Glyph table layout: a count, then two shorts per character. For a count
                        // of 60, the first extra entry starts at pos 121.
                        textFont.charCount = glyphData[0];
                        textFont.charMap = new short[textFont.charCount][];
                        int pos = 1;
                        for (int ci = 0; ci < textFont.charCount; ci++) {
                            textFont.charMap[ci] = new short[2];
                            textFont.charMap[ci][0] = glyphData[pos++];
                            textFont.charMap[ci][1] = glyphData[pos++];
                        }
                        // extra entries: character index, pair count, then the pairs
                        while (pos < glyphData.length) {
                            short glyph = glyphData[pos++];
                            short pairs = glyphData[pos++];
                            short[] entry = new short[(pairs << 1) + 2];
                            entry[0] = textFont.charMap[glyph][0];
                            entry[1] = textFont.charMap[glyph][1];
                            for (int pi = 0; pi < pairs; pi++) {
                                entry[(pi << 1) + 2] = glyphData[pos++];
                                entry[(pi << 1) + 3] = glyphData[pos++];
                            }
                            textFont.charMap[glyph] = entry;
                        }
                        // Metrics come from frame 0: value 0 is negated for the ascent, value 1 is
                        // the descent, and value 2 minus value 1 is the line spacing. Values -8, 2
                        // and 4 give ascent 8, descent 2, height 10 and spacing 2.
                        textFont.ascent = -textFont.getFrameValue(0, 0);
                        textFont.descent = textFont.getFrameValue(0, 1);
                        textFont.lineSpacing = textFont.getFrameValue(0, 2) - textFont.getFrameValue(0, 1);
                        textFont.lineHeight = textFont.ascent + textFont.descent;
                        // The space width is the measured width of the glyph mapped to character
                        // 32.
                        textFont.spaceWidth = textFont.measureFrame(textFont.charFrame(32), 0);
                        textRenderer = textFont;
                        SpriteSheet.halfScreenWidth = GameCanvas.screenWidth >> 1;
                        textRenderer.prepare(0);

                        SpriteSheet hud = new SpriteSheet();
                        short[] hudData = (short[]) GameCanvas.readPackObject(6);
                        hud.load(GameCanvas.readPackEntry(5), 0);
                        hud.charCount = hudData[0];
                        hud.charMap = new short[hud.charCount][];
                        int hudPos = 1;
                        for (int ci = 0; ci < hud.charCount; ci++) {
                            hud.charMap[ci] = new short[2];
                            hud.charMap[ci][0] = hudData[hudPos++];
                            hud.charMap[ci][1] = hudData[hudPos++];
                        }
                        while (hudPos < hudData.length) {
                            short glyph = hudData[hudPos++];
                            short pairs = hudData[hudPos++];
                            short[] entry = new short[(pairs << 1) + 2];
                            entry[0] = hud.charMap[glyph][0];
                            entry[1] = hud.charMap[glyph][1];
                            for (int pi = 0; pi < pairs; pi++) {
                                entry[(pi << 1) + 2] = hudData[hudPos++];
                                entry[(pi << 1) + 3] = hudData[hudPos++];
                            }
                            hud.charMap[glyph] = entry;
                        }
                        hud.ascent = -hud.getFrameValue(0, 0);
                        hud.descent = hud.getFrameValue(0, 1);
                        hud.lineSpacing = hud.getFrameValue(0, 2) - hud.getFrameValue(0, 1);
                        hud.lineHeight = hud.ascent + hud.descent;
                        hud.spaceWidth = hud.measureFrame(hud.charFrame(32), 0);
                        hudFont = hud;
                        // Only the HUD font gets 1 pixel of extra space between characters.
                        hud.charSpacing = 1;
                        hudFont.prepare(0);
                        // Closed only after entries 3 to 6 are read; both fonts read from this
                        // same open pack.
                        GameCanvas.closePack();
                    }

                    // The text bundle path reused by loadTextPack here and in loading step 1.
                    bundlePath = "/" + 1;
                    // The saved record is either missing, at version 101, or replaced by defaults.
                    // The reads below index config directly, so both fallback branches rely on
                    // loadDefaults having stored a record.
                    byte[] config = GameCanvas.loadRecord("DJ_LEGENDS");
                    if (config == null) {
                        loadDefaults();
                        config = GameCanvas.loadRecord("DJ_LEGENDS");
                        GameCanvas.gameState = 2;
                    } else if (config[0] == 101) {
                        saveExists = true;
                    } else {
                        loadDefaults();
                        config = GameCanvas.loadRecord("DJ_LEGENDS");
                    }

                    // Record layout: byte 0 is the version, 1 the music flag, 2 playedOnce, 3
                    // levelIndex, 4 promoSlot. Bytes 5-8, 9-12 and 13-16 hold three little-endian
                    // ints, and bytes from 17 hold one status byte per main level.
                    soundOn = config[1] == 1;
                    promoSlot = config[4];
                    playedOnce = config[2];
                    levelIndex = config[3];
                    // Each byte is masked with 255 because Java bytes are signed. Bytes E8 03 00
                    // 00 give 232 + 3 * 256 = 1000, but unmasked, E8 would sign-extend to -24 and
                    // set every high bit.
                    scoreTotal = config[5] & 255;
                    scoreTotal |= (config[6] & 255) << 8;
                    scoreTotal |= (config[7] & 255) << 16;
                    scoreTotal |= (config[8] & 255) << 24;
                    awardBits = config[9] & 255;
                    awardBits |= (config[10] & 255) << 8;
                    awardBits |= (config[11] & 255) << 16;
                    awardBits |= (config[12] & 255) << 24;
                    newAwardBits = config[13] & 255;
                    newAwardBits |= (config[14] & 255) << 8;
                    newAwardBits |= (config[15] & 255) << 16;
                    newAwardBits |= (config[16] & 255) << 24;
                    // packRanges holds four ints per pack, so there are 10 packs. Level 5 falls in
                    // 4..5 and selects pack 2. With no match, packIndex keeps its previous value.
                    for (int i = 0; i < packRanges.length / 4; ++i) {
                        if (levelIndex >= packRanges[i << 2] && levelIndex <= packRanges[(i << 2) + 1]) {
                            packIndex = i;
                            break;
                        }
                    }

                    for (int i = 0; i < careerLevelCount; ++i) {
                        // Status bytes are stored unmasked. They hold the 0-100 completion
                        // percentage, so they never reach the negative byte range.
                        levelStatus[i] = config[i + 17];
                        // Four bytes per level from scoreOffset, little-endian like the header
                        // ints.
                        scores[i] = config[scoreOffset + (i << 2)] & 255;
                        scores[i] |= (config[scoreOffset + (i << 2) + 1] & 255) << 8;
                        scores[i] |= (config[scoreOffset + (i << 2) + 2] & 255) << 16;
                        scores[i] |= (config[scoreOffset + (i << 2) + 3] & 255) << 24;
                    }

                    // Bonus entries use freePlayStatusOffset for status and freePlayScoreOffset for 4-byte
                    // scores. freePlayCount must match the layout that was saved.
                    for (int i = 0; i < freePlayCount; ++i) {
                        freePlayStatus[i] = config[freePlayStatusOffset + i];
                        freePlayScores[i] = config[freePlayScoreOffset + (i << 2)] & 255;
                        freePlayScores[i] |= (config[freePlayScoreOffset + (i << 2) + 1] & 255) << 8;
                        freePlayScores[i] |= (config[freePlayScoreOffset + (i << 2) + 2] & 255) << 16;
                        freePlayScores[i] |= (config[freePlayScoreOffset + (i << 2) + 3] & 255) << 24;
                    }

                    storyChapter = config[storyChapterOffset];
                    // reachedPack was just set to 0, so this is index 1. packRanges[1] is the
                    // last level of the first pack.
                    int packOffset = (reachedPack << 2) + 1;

                    // Keeps the largest field 2 of careerLevels (five ints per level) over levels 0
                    // to packRanges[1], then subtracts one. Values 3 and 5 give 4. sessionCount is
                    // not cleared first, so a larger earlier value stays.
                    for (int i = 0; i <= packRanges[packOffset]; ++i) {
                        int venue = careerLevels[i * 5 + 2];
                        if (sessionCount < venue) {
                            sessionCount = venue;
                        }
                    }

                    --sessionCount;
                    updateUnlocks();
                    MIDlet midlet = GameCanvas.midlet;
                    GameScreen canvas = this;
                    // Both sides are 128, so the crossed assignment below gives the same result.
                    // The halves are 64.
                    int width = 128;
                    int height = 128;
                    PromoLoader.screenWidth = height;
                    PromoLoader.screenHeight = width;
                    PromoLoader.halfWidth = PromoLoader.screenWidth >> 1;
                    PromoLoader.halfHeight = PromoLoader.screenHeight >> 1;
                    // The limit is 128 / 2 - 128 * 15 / 100 = 64 - 19 = 45. An arrow offset
                    // outside 0..45 switches to arrow style 2.
                    if (AppSettings.promoArrowOffset < 0 || AppSettings.promoArrowOffset > PromoLoader.screenWidth / 2 - PromoLoader.screenWidth * 15 / 100) {
                        PromoLoader.arrowStyle = 2;
                    }

                    // The promo setup runs once. PromoLoader.midlet stays set after the first
                    // pass.
                    if (PromoLoader.midlet == null) {
                        if (midlet == null) {
                            System.out.println("MIDlet instance can't be null");
                        } else if (canvas == null) {
                            System.out.println("Canvas instance can't be null");
                        } else {
                            PromoLoader.midlet = midlet;
                            PromoLoader.canvas = canvas;
                            promoInit:
                            {
                                String[] igpCategories;
                                try {
                                    boolean dataAvail = PromoLoader.hasData();
                                    if (!dataAvail) {
                                        PromoLoader.enabled = false;
                                        break promoInit;
                                    }

                                    // Entry 0 is read strictly in order: one skipped byte, five
                                    // string lists, then two flag bytes. Reordering these reads
                                    // shifts every field.
                                    byte[] elaIgpData = PromoLoader.readEntry(0);
                                    PromoLoader.readByte(elaIgpData);
                                    PromoLoader.headerNames = PromoLoader.readStrings(elaIgpData);
                                    igpCategories = PromoLoader.readStrings(elaIgpData);
                                    PromoLoader.whatsNewGames = PromoLoader.readStrings(elaIgpData);
                                    PromoLoader.bestSellerGames = PromoLoader.readStrings(elaIgpData);
                                    PromoLoader.extraGames = PromoLoader.readStrings(elaIgpData);
                                    PromoLoader.orangeSupported = PromoLoader.readByte(elaIgpData) == 1;
                                    PromoLoader.gliveSupported = PromoLoader.readByte(elaIgpData) == 1;

                                    // A missing trailing byte only clears enabled; the rest of the
                                    // setup still runs.
                                    try {
                                        PromoLoader.readByte(elaIgpData);
                                    } catch (Exception e) {
                                        PromoLoader.enabled = false;
                                    }

                                    PromoLoader.finishLoading();
                                } catch (Exception e) {
                                    PromoLoader.enabled = false;
                                    break promoInit;
                                }

                                // Negative counts are clamped to 0 before adding 4 and then 1, so
                                // 0 or 1 category gives 5 and 3 categories give 7.
                                int textIndex = (igpCategories.length - 1 > 0 ? igpCategories.length - 1 : 0) + 4;
                                textIndex++;
                                PromoLoader.promoTextStart = textIndex;
                                // Each index is one past the one before, starting at loading =
                                // textIndex + 1, except noTextIndex, which is three past
                                // yesTextIndex. With textIndex 7: loading 8, yes 14, no 17,
                                // whatsNew 21. With 4 what's-new games, best sellers is 25.
                                PromoLoader.bestSellerTextIndex = (PromoLoader.whatsNewTextIndex = (PromoLoader.moreTextIndex = (PromoLoader.visitTextIndex = (PromoLoader.exitTextIndex = (PromoLoader.noTextIndex = (PromoLoader.yesTextIndex = (PromoLoader.buyTextIndex = (PromoLoader.downloadTextIndex = (PromoLoader.okTextIndex = (PromoLoader.backTextIndex = (PromoLoader.pressKeyTextIndex = (PromoLoader.loadingTextIndex = textIndex
                                        + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1 + 1 + 1) + 1) + 1) + 1) + 1)
                                        + PromoLoader.whatsNewGames.length;
                                // promoCount is the number of categories, and categoryCount is 5
                                // more.
                                PromoLoader.categoryCount = (PromoLoader.promoCount = igpCategories.length) + 5;
                                // Fixed slots used below: 3 is the promo URL, 6 and 7 the operator
                                // URL, and 8 the last optional link.
                                PromoLoader.categoryUrls = new String[9];
                                PromoLoader.categoryAvailable = new boolean[9];

                                for (int i = 0; i < PromoLoader.categoryAvailable.length; ++i) {
                                    PromoLoader.categoryAvailable[i] = false;
                                }

                                PromoLoader.pageNames = new String[3][];
                                PromoLoader.pageTextIds = new int[3][];
                                PromoLoader.pageIcons = new int[3][];
                                PromoLoader.pageSizes = new int[3];

                                try {
                                    String pOrange = PromoLoader.midlet.getAppProperty("URL-ORANGE");
                                    // A missing or non-numeric property throws, and the mode flag
                                    // keeps its default. The exception thrown just below is caught
                                    // by the same handler, so it only skips the assignment.
                                    int paramOrange = Integer.parseInt(pOrange);
                                    if (!PromoLoader.orangeSupported && paramOrange == 1) {
                                        throw new RuntimeException("Trying load Orange France but Resources are not present on dataIGP\nHave you checked include Orange France option at IGPDataConfig.properties file?");
                                    }

                                    PromoLoader.orangeMode = PromoLoader.orangeSupported && paramOrange == 1;
                                } catch (Exception e0) {
                                }

                                try {
                                    // When the property is missing, trim() throws on null, the
                                    // handler swallows it, and useTemplate stays unchanged.
                                    PromoLoader.urlTemplate = PromoLoader.midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
                                    PromoLoader.useTemplate = true;
                                } catch (Exception e1) {
                                }

                                for (int i = 0; i < PromoLoader.promoCount; ++i) {
                                    PromoLoader.addPromo(i, igpCategories[i], 7, "IGP-PROMOS", PromoLoader.urlTemplate);
                                }

                                try {
                                    String pOperator = PromoLoader.midlet.getAppProperty("URL-OPERATOR");
                                    if (PromoLoader.isValidUrl(pOperator, 7)) {
                                        PromoLoader.operatorUrl = pOperator;
                                    }

                                    // A missing text property throws at length() and skips only
                                    // the text. The operator URL above is already stored.
                                    String pPT = PromoLoader.midlet.getAppProperty("URL-PT");
                                    int lastSpace = 0;
                                    boolean hasBreak = false;
                                    // Text longer than 50 characters is dropped.
                                    if (pPT.length() > 50) {
                                        pPT = null;
                                    }

                                    if (pPT != null) {
                                        PromoLoader.promoText = "";
                                        int len = pPT.length();

                                        for (int i = 0; i < len; ++i) {
                                            char c = pPT.charAt(i);
                                            // Only characters 32..122, 130 and newline are
                                            // accepted. Any other character discards the whole
                                            // text.
                                            if (!((c < 32 || c > 122) && c != 130 && c != '\n')) {
                                                if (c == 32) {
                                                    lastSpace = i;
                                                }

                                                // A backslash followed by n or N is a two-character
                                                // escape treated like a newline. ++i below skips its
                                                // second character.
                                                if (i < len - 1 && c == 92 && (pPT.charAt(i + 1) == 110 || pPT.charAt(i + 1) == 78)) {
                                                    // Only the first line break is kept. Later ones
                                                    // become spaces, and breaks before any text are
                                                    // dropped.
                                                    if (PromoLoader.promoText.length() > 0) {
                                                        if (hasBreak) {
                                                            PromoLoader.promoText = new StringBuffer().append(PromoLoader.promoText).append(" ").toString();
                                                        } else {
                                                            PromoLoader.promoText = new StringBuffer().append(PromoLoader.promoText).append('\n').toString();
                                                            hasBreak = true;
                                                        }
                                                    }

                                                    ++i;
                                                } else if (c == '\n') {
                                                    if (PromoLoader.promoText.length() > 0) {
                                                        if (hasBreak) {
                                                            PromoLoader.promoText = new StringBuffer().append(PromoLoader.promoText).append(" ").toString();
                                                        } else {
                                                            PromoLoader.promoText = new StringBuffer().append(PromoLoader.promoText).append('\n').toString();
                                                            hasBreak = true;
                                                        }
                                                    }
                                                } else {
                                                    PromoLoader.promoText = new StringBuffer().append(PromoLoader.promoText).append(c).toString();
                                                }

                                                // If no break has appeared by source index 26, one
                                                // is forced. If that character is a space, a newline
                                                // is appended; otherwise the last space seen is
                                                // replaced by a newline.
                                                if (i == 26 && !hasBreak) {
                                                    if (lastSpace == i) {
                                                        PromoLoader.promoText = new StringBuffer().append(PromoLoader.promoText).append("\n").toString();
                                                    } else {
                                                        PromoLoader.promoText = new StringBuffer().append(PromoLoader.promoText.substring(0, lastSpace)).append("\n").append(PromoLoader.promoText.substring(lastSpace + 1, PromoLoader.promoText.length())).toString();
                                                    }

                                                    hasBreak = true;
                                                }
                                            } else {
                                                PromoLoader.promoText = null;
                                                break;
                                            }
                                        }

                                        if (PromoLoader.promoText != null) {
                                            // The text is upper-cased and then must pass the same
                                            // isValidUrl(..., 7) check as the URLs, or it is
                                            // dropped.
                                            PromoLoader.promoText = PromoLoader.promoText.toUpperCase();
                                            if (!PromoLoader.isValidUrl(PromoLoader.promoText, 7)) {
                                                PromoLoader.promoText = null;
                                            }
                                        }
                                    }
                                } catch (Exception e2) {
                                }

                                // Without template URLs, slot 3 comes straight from its own
                                // property. With them, an extra promo entry at position promoCount
                                // is built from the operator URL plus "&ctg=XXXX".
                                if (!PromoLoader.orangeMode) {
                                    if (PromoLoader.useTemplate) {
                                        if (PromoLoader.isValidUrl(PromoLoader.operatorUrl, 7)) {
                                            PromoLoader.addPromo(PromoLoader.promoCount, "PROMO", 7, "IGP-CATEGORIES", new StringBuffer().append(PromoLoader.operatorUrl).append("&ctg=XXXX").toString());
                                        }
                                    } else {
                                        String pPromo = PromoLoader.midlet.getAppProperty("URL-PROMO");
                                        if (pPromo != null && PromoLoader.isValidUrl(PromoLoader.midlet.getAppProperty("URL-PROMO"), 7)) {
                                            PromoLoader.categoryUrls[3] = pPromo;
                                            PromoLoader.categoryAvailable[3] = true;
                                        }
                                    }
                                }

                                // Game lists 0 and 1 take their titles from the indices computed
                                // above.
                                PromoLoader.addGameList(0, PromoLoader.whatsNewGames, PromoLoader.whatsNewTextIndex, "IGP-WN");
                                PromoLoader.addGameList(1, PromoLoader.bestSellerGames, PromoLoader.bestSellerTextIndex, "IGP-BS");
                                if (!PromoLoader.orangeMode) {
                                    if (PromoLoader.useTemplate) {
                                        // Slot 6 is set only when the resolved categories value is
                                        // a valid URL, and enabled only when the operator URL is
                                        // valid too.
                                        String categories = PromoLoader.midlet.getAppProperty("IGP-CATEGORIES");
                                        categories = PromoLoader.resolveCategoryUrl(categories, "OP", PromoLoader.operatorUrl);
                                        if (PromoLoader.isValidUrl(categories, 7)) {
                                            PromoLoader.categoryUrls[6] = PromoLoader.operatorUrl;
                                            if (PromoLoader.isValidUrl(PromoLoader.operatorUrl, 7)) {
                                                PromoLoader.categoryAvailable[6] = true;
                                            }
                                        }
                                    } else if (PromoLoader.isValidUrl(PromoLoader.operatorUrl, 7)) {
                                        PromoLoader.categoryUrls[6] = PromoLoader.operatorUrl;
                                        PromoLoader.categoryAvailable[6] = true;
                                    }
                                }

                                if (PromoLoader.orangeMode) {
                                    try {
                                        if (PromoLoader.isValidUrl(PromoLoader.operatorUrl, 7)) {
                                            PromoLoader.categoryUrls[7] = PromoLoader.operatorUrl;
                                            PromoLoader.categoryAvailable[7] = true;
                                        }
                                    } catch (Exception e3) {
                                    }
                                }

                                // Slot 8 is always left in a defined state: it is set only for a
                                // valid URL when entry 0 flagged support, and cleared otherwise,
                                // including on any exception.
                                try {
                                    PromoLoader.gliveUrl = null;
                                    if (!PromoLoader.useTemplate) {
                                        PromoLoader.gliveUrl = PromoLoader.midlet.getAppProperty("URL-GLIVE").trim();
                                    } else if (PromoLoader.isValidUrl(PromoLoader.operatorUrl, 7)) {
                                        PromoLoader.gliveUrl = PromoLoader.midlet.getAppProperty("IGP-CATEGORIES");
                                        PromoLoader.gliveUrl = PromoLoader.resolveCategoryUrl(PromoLoader.gliveUrl, "GLIVE", new StringBuffer().append(PromoLoader.operatorUrl).append("&ctg=XXXX").toString());
                                    }

                                    if (PromoLoader.isValidUrl(PromoLoader.gliveUrl, 7) && PromoLoader.gliveSupported) {
                                        PromoLoader.categoryUrls[8] = PromoLoader.gliveUrl;
                                        PromoLoader.categoryAvailable[8] = true;
                                    } else {
                                        PromoLoader.categoryUrls[8] = null;
                                        PromoLoader.categoryAvailable[8] = false;
                                    }
                                } catch (Exception e4) {
                                    PromoLoader.categoryUrls[8] = null;
                                    PromoLoader.categoryAvailable[8] = false;
                                }

                                // Promos are turned on only when at least one slot is available.
                                // This never sets enabled to false, so an earlier value stays.
                                PromoLoader.availableCount = PromoLoader.countAvailable();
                                if (PromoLoader.availableCount > 0) {
                                    PromoLoader.enabled = true;
                                }
                            }

                        }
                    }

                    // difficulty is taken from the promo loader's mode after setup.
                    difficulty = PromoLoader.getMode();
                    GameCanvas.gameState = 12;
                    // The splash image is no longer drawn after state 11, so the reference is
                    // dropped.
                    backgroundImage = null;
                    GameCanvas.loadTextPack(bundlePath, 0);
                    careerDj = -1;
                    break;
                }

                case 5: {
                    // Loading runs one step per frame so the progress bar can redraw between
                    // steps. Steps 2 and 15 and above do no work.
                    int loadStep = loadingStep;
                    switch (loadStep) {
                        case 0:
                            // Step 0 drops every per-level reference so the memory can be
                            // reclaimed before the next set is loaded. The digit array itself is
                            // kept and only its entries are cleared.
                            releasePlayer();
                            loadProgress = 0;
                            levelLoaded = false;
                            laneTargets = null;
                            currentSprite = null;
                            leftMarker = null;
                            comboTween = null;
                            centerSprite = null;
                            bonusSprite = null;
                            energyBarAnim = null;
                            djIntroA = null;
                            djIntroB = null;
                            int di;
                            for (di = 0; di < dropCount; ++di) {
                                dropSprites[di] = null;
                            }

                            dropCount = 0;
                            dropSprites = null;
                            for (di = digitSprites.length - 1; di >= 0; --di) {
                                digitSprites[di] = null;
                            }

                            // The first load shows string 0; later loads keep whatever message is
                            // already set.
                            if (!introDone) {
                                messageText = GameCanvas.getString(0);
                            }

                            GameCanvas.clearCache();
                            break;

                        case 1: {
                            GameCanvas.loadTextPack(bundlePath, 1);
                            int pageLines = 0;
                            boolean prevHighlighted = false;
                            short lastLines = 0;
                            // Builds pages over info texts 44..197, with up to 8 width units per
                            // page. Widths 3, 4 and 2 fill one page with 7 units, and the third
                            // text starts a new page at width 2. lineBreaks needs room for every
                            // page start plus the 198 end marker.
                            lineBreaks[0] = 44;
                            pageBreakCount = 1;
                            infoPageCount = 0;

                            short[] wrap;
                            for (int j = 44; j < 198; ++j) {
                                String text = getInfoText(j);
                                boolean isNewline = text.equals("\\N") || text.equals("\\n");
                                if (!isNewline) {
                                    wrap = textRenderer.wrapText(text, GameCanvas.screenWidth);
                                    if (pageLines + wrap[0] > 8) {
                                        // When the previous text starts with "\1", the page starts
                                        // one entry earlier so that text moves to the new page
                                        // with its follower, and pageLines includes both.
                                        if (prevHighlighted) {
                                            lineBreaks[pageBreakCount++] = j - 1;
                                            pageLines = lastLines + wrap[0];
                                        } else {
                                            lineBreaks[pageBreakCount++] = j;
                                            pageLines = wrap[0];
                                        }

                                        ++infoPageCount;
                                    } else {
                                        pageLines += wrap[0];
                                    }

                                    lastLines = wrap[0];
                                    prevHighlighted = text.startsWith("\\1");
                                } else if (++pageLines > 8) {
                                    if (prevHighlighted) {
                                        lineBreaks[pageBreakCount++] = j - 1;
                                        pageLines = lastLines;
                                    } else {
                                        lineBreaks[pageBreakCount++] = j + 1;
                                        pageLines = 0;
                                    }

                                    ++infoPageCount;
                                }
                            }

                            // Closes the last partial page. An empty remainder adds no page.
                            if (pageLines != 0) {
                                lineBreaks[pageBreakCount++] = 198;
                                ++infoPageCount;
                            }
                            // The about screen: infoPageCount info pages, then its help pages
                            helpPageStart = itemBase = infoPageCount;

                            if (messageText == null) {
                                messageText = GameCanvas.getString(2);
                            }

                            selectedItem = 0;
                            break;
                        }

                        case 3:
                            // Pack "/11" must stay open through step 11, because steps 4 to 11 all
                            // read from it.
                            GameCanvas.openPack("/11");
                            break;

                        case 4:
                            backdrop = loadSprite(0, true);
                            break;

                        case 5:
                            if (cursorSprite == null) {
                                cursorSprite = loadSprite(1, true);
                            }
                            break;

                        case 6:
                            if (navBar == null) {
                                navBar = loadSprite(2, true);
                            }

                            // Positions for the left and right arrows are set when the pause help
                            // page is drawn.
                            arrowLeft = new Animation(navBar, 0, 0);
                            arrowLeft.setAnimation(2, -1);
                            arrowRight = new Animation(navBar, 0, 0);
                            arrowRight.setAnimation(3, -1);
                            arrowUp = new Animation(navBar, 108, 110);
                            arrowUp.setAnimation(1, -1);
                            arrowDown = new Animation(navBar, 108, 55);
                            arrowDown.setAnimation(0, -1);
                            iconPanel = loadSprite(3, true);
                            starSelected = new Animation(iconPanel, 0, 0);
                            starSelected.setAnimation(0, -1);
                            starNormal = new Animation(iconPanel, 0, 0);
                            starNormal.setAnimation(1, -1);
                            highlightBar = loadSprite(4, true);
                            break;

                        case 7:
                            if (djSprites == null) {
                                // One sprite per id pair in menuDefs[1]; a row of length 10 gives
                                // 3. When the sprites already exist, djSpritesLoaded = djSpriteCount makes
                                // steps 8 to 10 load nothing.
                                djSprites = new SpriteSheet[(menuDefs[1].length - 4) / 2];
                                djSpriteCount = djSprites.length;
                                djSpritesLoaded = 0;
                            } else {
                                djSpritesLoaded = djSpriteCount = djSprites.length;
                            }
                            break;

                        case 8:
                        case 9:
                        case 10:
                            // Steps 8, 9 and 10 load one sprite each, so only the first three
                            // entries get a sprite. Sheets start at pack entry 5.
                            if (djSpritesLoaded < djSpriteCount) {
                                djSprites[djSpritesLoaded] = loadSprite(5 + djSpritesLoaded, true);
                                ++djSpritesLoaded;
                            }
                            break;

                        case 11:
                            // Five background layers come from entries 7 to 11. The pack is closed
                            // right after them.
                            backLayers = new SpriteSheet[5];

                            for (int i = 0; i < 5; ++i) {
                                backLayers[i] = new SpriteSheet();
                                backLayers[i].load(GameCanvas.readPackEntry(7 + i), 0);
                                backLayers[i].prepare(0);
                            }

                            GameCanvas.closePack();
                            break;

                        case 12:
                            // The menu screens draw with the fonts and sprites loaded above
                            // under their own names.
                            textRenderer2 = dialogFont = font = textRenderer;
                            awardIcons = backLayers;
                            awardCursor = cursorSprite;
                            frameSprite = highlightBar;
                            upArrow = arrowUp;
                            downArrow = arrowDown;
                            leftArrow = arrowLeft;
                            rightArrow = arrowRight;
                            barSelected = starSelected;
                            barNormal = starNormal;
                            resetSavedCursors();
                            scrollOffset = 0;
                            delayTicks = -1;
                            previewCountdown = -1;
                            blinkPhase = 0;
                            blinkTimer = 0;
                            hintPanelY = 2;
                            hintTextId = -1;
                            if (careerFinished) {
                                introState = 0;
                                initSparkles();
                                setSparkleFrames();
                                introTimer2 = 0;
                                // The ending screen's names for the two above
                                endingState = endingMs = 0;
                            }

                            // Entries with text id 26 are hidden by writing -1 into the shared
                            // menuDefs row. The change persists, so they stay hidden even if the
                            // promo later becomes visible.
                            if (!PromoLoader.isVisible()) {
                                int screenItems = (menuDefs[currentMenu].length - 4) / 2;

                                for (int i = 0; i < screenItems; ++i) {
                                    if (!PromoLoader.isVisible() && menuDefs[currentMenu][4 + (i << 1)] == 26) {
                                        menuDefs[currentMenu][4 + (i << 1)] = -1;
                                    }
                                }
                            }

                            if (nextState == -1) {
                                enterMenu(0);
                            } else {
                                enterMenu(nextState);
                            }

                            // Consumed here, so the next load returns to screen 0 unless nextState
                            // is set again.
                            nextState = -1;
                            break;

                        case 13:
                            GameCanvas.openPack(resourcePaths[0]);
                            // Any other current track is unloaded and the player released before
                            // track 0 loads. The pack must be open while loadTrack runs.
                            if (currentTrack != 0) {
                                unloadTrack(currentTrack);
                                releasePlayer();
                                loadTrack(0);
                            }

                            GameCanvas.closePack();
                            if (currentMenu == 0 && !introDone && currentMenu != 1) {
                                drawLoadingScreen();
                            }
                            break;

                        case 14:
                            preparePlayer(0);
                            // If a key is held, playback starts suspended and resumes after 2000
                            // ms without keys; otherwise track 0 plays at once.
                            if (GameCanvas.anyKeyPressed) {
                                idleMs = 2000;
                                currentTrack = 0;
                                suspendPlayer();
                            } else {
                                playTrack(0, -1, 0L);
                            }
                            break;

                        default:
                            break;
                    }

                    // Progress rises by 6 per step and is forced to 100 at step 15. Fifteen steps
                    // alone would reach only 90.
                    loadStep++;
                    if ((loadProgress += 6) > 100 || loadStep == 15) {
                        loadProgress = 100;
                    }

                    loadingStep = loadStep;
                    softKeyLayout = -1;
                    updateLoadingScreen();
                    // After the first load the intro (state 10) runs once; every later load goes
                    // straight to the menu (state 6).
                    if (loadingStep >= 15) {
                        if (introDone) {
                            GameCanvas.gameState = 6;
                            softKeyLayout = -1;
                        } else {
                            GameCanvas.gameState = 10;
                            introDone = true;
                        }

                        loadProgress = 0;
                        loadingStep = 0;
                        if (holdMs != -1L) {
                            holdMs = -1L;
                        }
                    }
                    break;
                }

                case 6:
                    // Each key press restarts the 2000 ms countdown. Music resumes only on the
                    // frame the countdown crosses zero.
                    if (GameCanvas.anyKeyPressed && previewDelay <= 0) {
                        idleMs = 2000;
                    }

                    if (idleMs > 0) {
                        idleMs -= GameCanvas.frameTime;
                        if (idleMs <= 0) {
                            resumePlayer();
                        }
                    }

                    if (GameCanvas.gameState == 6) {
                        // Screens 2 and 7 use layout 2; all others use 0.
                        if (softKeyLayout == -1) {
                            if (currentMenu != 2 && currentMenu != 7) {
                                softKeyLayout = 0;
                            } else {
                                softKeyLayout = 2;
                            }
                        }

                        blinkTimer += GameCanvas.frameTime;
                        // blinkPhase toggles between 0 and 1 ((blinkPhase + 1) & 1) every 500 ms, or
                        // every 250 ms on type-2 screens in menu mode 2. On type-2 screens in mode
                        // 5, animFrame advances on each 500 ms toggle.
                        if (menuDefs[currentMenu][2] == 2 && levelSelectMode == 2) {
                            if (blinkTimer >= 250) {
                                blinkPhase = blinkPhase + 1 & 1;
                                blinkTimer = 0;
                            }
                        } else if (blinkTimer >= 500) {
                            blinkPhase = blinkPhase + 1 & 1;
                            blinkTimer = 0;
                            if (menuDefs[currentMenu][2] == 2 && levelSelectMode == 5) {
                                ++animFrame;
                            }
                        }

                        // Zero means idle. Once non-zero, each offset grows every frame: 40 for
                        // xOffset and 25 for the other two.
                        if (xOffset != 0) {
                            xOffset += 40;
                        }

                        if (dragMax != 0) {
                            dragMax += 25;
                        }

                        if (dragStep != 0) {
                            dragStep += 25;
                        }

                        // On screens 2, 7 and 9, delayTicks counts up from 0 to 1000 ms; -1 means
                        // idle. On screen 7 the chosen slot is then cursorIndex + 2 * trackPage,
                        // so cursor 1 on page 3 gives 7.
                        if ((currentMenu == 2 || currentMenu == 7 || currentMenu == 9) && delayTicks > -1) {
                            delayTicks += GameCanvas.frameTime;
                            if (delayTicks >= 1000) {
                                delayTicks = -1;
                                if (currentMenu == 7) {
                                    chosenTrack = cursorIndex + 2 * trackPage;
                                }
                            }
                        }

                        // questionState 1 or 2 means a yes/no prompt is showing, so only the backdrop is
                        // drawn. Screen types 11 and 12 are redrawn only while redrawFrames is above
                        // 0.
                        if (questionState != 2 && questionState != 1) {
                            if ((menuDefs[currentMenu][2] != 11 && menuDefs[currentMenu][2] != 12) || redrawFrames > 0) {
                                drawBackdrop();
                                String subtitle = null;
                                titleBlock:
                                {
                                    if (currentMenu != 0) {
                                        String title;
                                        // Type-4 screens show string 325 followed by the 1-based
                                        // pack number.
                                        if (menuDefs[currentMenu][2] == 4) {
                                            title = new StringBuffer().append(GameCanvas.getString(325)).append(" ").append(packIndex + 1).toString();
                                        } else if (menuDefs[currentMenu][2] == 0 && currentMenu == 8) {
                                            title = GameCanvas.getString(16);
                                        } else if (currentMenu == 7) {
                                            title = GameCanvas.getString(14);
                                        } else if (currentMenu == 1) {
                                            title = GameCanvas.getString(13);
                                        } else if (currentMenu == 9) {
                                            title = GameCanvas.getString(15);
                                        } else if (menuDefs[currentMenu][2] != 2 && menuDefs[currentMenu][2] != 7) {
                                            if (menuDefs[currentMenu][2] == 1 && !careerMode) {
                                                title = GameCanvas.getString(7);
                                            } else if (menuDefs[currentMenu][2] == 9) {
                                                // Type-9 screens title themselves with the text id
                                                // of the entry under the cursor. The empty subtitle
                                                // still draws, at y 22.
                                                title = GameCanvas.getString(menuDefs[currentMenu][4 + (cursorIndex << 1)]);
                                                subtitle = "";
                                            } else {
                                                // A title id of -1 skips both the title and the
                                                // subtitle.
                                                if (menuDefs[currentMenu][1] == -1) {
                                                    break titleBlock;
                                                }
                                                title = GameCanvas.getString(menuDefs[currentMenu][1]);
                                            }
                                        } else if (menuDefs[currentMenu][2] == 2 && careerMode) {
                                            // Title and subtitle ids are fields 2 and 3 of the
                                            // current pack's packRanges group.
                                            title = GameCanvas.getString(packRanges[(packIndex << 2) + 2]);
                                            subtitle = GameCanvas.getString(packRanges[(packIndex << 2) + 3]);
                                        } else {
                                            title = GameCanvas.getString(packRanges[(packIndex << 2) + 2]);
                                        }

                                        if (menuDefs[currentMenu][2] == 12) {
                                            drawHighlightedText(1, title, 64, 3, GameCanvas.screenWidth, GameCanvas.screenHeight >> 4, 0, 17);
                                        } else {
                                            if (menuDefs[currentMenu][2] != 6) {
                                                int barY = 10;
                                                int barStyle = 0;
                                                if (barStyle == 0) {
                                                    GameCanvas.graphics.setColor(4198560);
                                                    GameCanvas.graphics.fillRect(0, barY, 128, 4);
                                                    barY += 4;
                                                    GameCanvas.graphics.setColor(16316664);
                                                    GameCanvas.graphics.fillRect(0, barY, 128, 4);
                                                    barY += 4;
                                                    GameCanvas.graphics.setColor(4198560);
                                                    GameCanvas.graphics.fillRect(0, barY, 128, 2);
                                                } else if (barStyle == 1) {
                                                    GameCanvas.graphics.setColor(16316664);
                                                    GameCanvas.graphics.fillRect(0, barY, 128, 3);
                                                    barY += 3;
                                                    GameCanvas.graphics.setColor(1574944);
                                                    GameCanvas.graphics.fillRect(0, barY, 128, 4);
                                                    barY += 4;
                                                    GameCanvas.graphics.setColor(10506424);
                                                    GameCanvas.graphics.fillRect(0, barY, 128, 2);
                                                }
                                            }

                                            // Centred at x 64, half of the 128-pixel width.
                                            drawHighlightedText(1, title, 64, 1, 128, GameCanvas.screenHeight >> 4, 0, 17);
                                        }

                                        if (subtitle != null) {
                                            drawText(0, textRenderer, subtitle, 64, 22, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    }
                                }

                                // On types 1 and 2 the overlay is drawn after the screen so it
                                // ends up on top; other types draw the overlay first.
                                if (menuDefs[currentMenu][2] != 2 && menuDefs[currentMenu][2] != 1) {
                                    drawOverlay();
                                    drawScreen();
                                } else {
                                    drawScreen();
                                    drawOverlay();
                                }

                                if (hintTextId != -1) {
                                    updateHintPanel();
                                    if ((menuDefs[currentMenu][2] != 2 || levelSelectMode == 1) && menuDefs[currentMenu][2] != 9) {
                                        GameCanvas.graphics.setColor(7557028);
                                        GameCanvas.drawLine(0, 253, GameCanvas.screenWidth, 253);
                                        // The hint appears only once hintPanelY has reached (H >> 2) -
                                        // (H >> 4) + 20. For a 128-pixel screen that is 32 - 8 +
                                        // 20 = 44.
                                        if (hintPanelY == (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) {
                                            String bottomMsg;
                                            if (menuDefs[currentMenu][2] == 6) {
                                                textRenderer.setPalette(1);
                                                textRenderer.drawString(GameCanvas.graphics, getInfoText(hintTextId), 64, 108, 0);
                                            }

                                            if (menuDefs[currentMenu][2] != 2 && menuDefs[currentMenu][2] != 7) {
                                                drawTextCentered(0, getInfoText(hintTextId), GameCanvas.screenWidth >> 2, 112 + ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 >> 1), (GameCanvas.screenWidth >> 1) - 4, (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, hintScroll);
                                                // The "..." marker blinks with blinkPhase and appears
                                                // only after hintPageMs passes 500.
                                                if (hintPageMs > 500 && blinkPhase == 0) {
                                                    drawText(0, "...", (GameCanvas.screenWidth >> 1) - 4, 112 + ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) - 6, Graphics.TOP | Graphics.RIGHT);
                                                }
                                            } else if (levelSelectMode != 3) {
                                                // String 270 or 272 describes the selected song. On
                                                // main levels it depends on whether stageTable field
                                                // 2 of the song is 10; on bonus entries it depends
                                                // on freePlayDifficulty.
                                                int sel = 0;
                                                if (careerMode) {
                                                    if (stageTable[(careerLevels[levelIndex * 5] << 2) + 2] == 10) {
                                                        sel = 0;
                                                    } else {
                                                        sel = 2;
                                                    }
                                                } else {
                                                    sel = freePlayDifficulty == 0 ? 0 : 2;
                                                }

                                                bottomMsg = GameCanvas.getString(sel + 270);
                                                drawText(0, bottomMsg, 2, 92, Graphics.TOP | Graphics.LEFT);
                                                bottomMsg = GameCanvas.getString(274);
                                                drawText(0, bottomMsg, 2, 103, Graphics.TOP | Graphics.LEFT);
                                                if (careerMode) {
                                                    bottomMsg = formatNumberWithCommas(scores[levelIndex]);
                                                    drawText(0, bottomMsg, GameCanvas.screenWidth - 8, 103, Graphics.TOP | Graphics.RIGHT);
                                                } else {
                                                    // Bonus slots come two per entry. Cursor 1 on page 2
                                                    // with selection 1 is index 2 * (1 + 4) + 1 = 11.
                                                    bottomMsg = formatNumberWithCommas(freePlayScores[2 * (cursorIndex + 2 * trackPage) + freePlayDifficulty]);
                                                    drawText(0, bottomMsg, GameCanvas.screenWidth - 8, 103, Graphics.TOP | Graphics.RIGHT);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            drawBackdrop();
                        }

                        // A countdown in milliseconds before the preview plays; -1 means none is
                        // pending. Screen 10 plays track 0, main levels their stageTable tone, and
                        // bonus entries the song listed in freePlayLevels.
                        if (previewCountdown > 0) {
                            previewCountdown -= GameCanvas.frameTime;
                            if (previewCountdown <= 0) {
                                if (menuDefs[currentMenu][2] != 2 && menuDefs[currentMenu][2] != 7) {
                                    if (currentMenu == 10) {
                                        playTrack(0, -1, 0L);
                                    } else if (careerMode) {
                                        playPreview(stageTable[careerLevels[levelIndex * 5] << 2]);
                                    } else {
                                        playPreview(stageTable[freePlayLevels[(2 * chosenTrack + freePlayDifficulty) * 3] << 2]);
                                    }
                                }

                                previewCountdown = -1;
                            }
                        }

                        if (questionState != 2 && questionState != 1) {
                            updateMenu();
                        } else {
                            updateQuestion();
                            // questionState 3 confirms the prompt: a type-0 screen then resets the game,
                            // and a type-10 screen restores defaults.
                            if (menuDefs[currentMenu][2] == 0) {
                                drawQuestionPrompt(283);
                                if (questionState == 3) {
                                    quitGame();
                                }
                            } else if (menuDefs[currentMenu][2] == 10) {
                                if (questionState == 2) {
                                    drawQuestionPrompt(282);
                                } else if (questionState == 1) {
                                    drawQuestionPrompt(284);
                                    cursorIndex = 0;
                                }

                                if (questionState == 3) {
                                    loadDefaults();
                                    setQuestion(1);
                                }
                            } else if (menuDefs[currentMenu][2] == 2) {
                                drawQuestionPrompt(326);
                            }
                        }
                    }
                    break;

                case 7:
                    // runStep returns the next step number, one call per frame.
                    loadingStep = runStep(loadingStep);
                    updateLoadingScreen();
                    break;

                case 8:
                    // Lane flags are cleared at the start of every gameplay frame.
                    laneDone[0] = false;
                    laneDone[1] = false;
                    laneDone[2] = false;
                    if (GameCanvas.gameState == 8) {
                        if (softKeyLayout == -1) {
                            softKeyLayout = 6;
                        }

                        // Pausing or resuming the app reloads the current song, then opens the pause
                        // menu unless it is already open (effect mode 3).
                        if (GameCanvas.pauseFlag || GameCanvas.resumeFlag) {
                            System.gc();
                            if (careerMode) {
                                loadTrack(stageTable[careerLevels[levelIndex * 5] << 2]);
                            } else {
                                loadTrack(stageTable[freePlayLevels[levelIndex * 3] << 2]);
                            }

                            if (playPhase != 3) {
                                openPauseMenu();
                            }
                        }

                        blinkTimer += GameCanvas.frameTime;
                        if (blinkTimer >= 500) {
                            blinkPhase = blinkPhase + 1 & 1;
                            blinkTimer = 0;
                        }

                        switch (playPhase) {
                            case 1:
                                // The start sequence takes one frame each for setup (2) and
                                // activation (3), then stays in 4.
                                switch (countdownStep) {
                                    case 2:
                                        effectFrame = 0;
                                        effectStep = 1;
                                        effectTimer = 0;
                                        fullRedraw = true;
                                        countdownStep = 3;
                                        render();
                                        break;
                                    case 3:
                                        effectsActive = true;
                                        render();
                                        countdownStep = 4;
                                        break;
                                    case 4:
                                        effectTimer += GameCanvas.frameTime;
                                        // The effect frame steps every 100 ms: 0 up to 5, then
                                        // down to -1, where it stops. That is 11 steps, about 1.1
                                        // s.
                                        if (effectFrame != -1 && effectTimer >= 100) {
                                            effectFrame += effectStep;
                                            if (effectFrame == 5) {
                                                effectStep = -1;
                                            }

                                            effectTimer = 0;
                                        }

                                        checkBonusTrigger();
                                        render();
                                        // While more than 500 ms of lead-in remain, strings 19, 18
                                        // and 17 are stacked 9 pixels apart; after that, string 20
                                        // is shown.
                                        if (-elapsedMs > 500L) {
                                            int y = GameCanvas.screenHeight / 5;
                                            textRenderer.setPalette(0);
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(19), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                                            y += 9;
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(18), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                                            y += 9;
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(17), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                                        } else {
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(20), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 2:
                                // Set by code 33333 and applied once. Progress at or above
                                // balanceTable[15] gives fullGauge / 100; otherwise one band above
                                // the next threshold is used, e.g. a threshold of 79 gives (80 <<
                                // 8) / 100 = 204.
                                if (recalcSatisfaction) {
                                    if (crowdPercent() >= balanceTable[15]) {
                                        satisfaction = GameCanvas.fullGauge / 100;
                                    } else if (crowdPercent() >= balanceTable[14]) {
                                        satisfaction = ((balanceTable[15] + 1) << 8) / 100;
                                    } else {
                                        satisfaction = ((balanceTable[14] + 1) << 8) / 100;
                                    }

                                    recalcSatisfaction = false;
                                }

                                checkBonusTrigger();
                                // The bonus timer is frozen while effects run. When it runs out,
                                // the multiplier base returns to 1 and the bonus ends.
                                if (bonusActive && !effectsActive) {
                                    bonusTimer -= GameCanvas.frameTime;
                                    // The gauge shrinks in step with the timer, from full
                                    // (maxEnergy) at 10000 ms left.
                                    energyGoal = maxEnergy * bonusTimer / 10000;
                                    if (bonusTimer <= 0) {
                                        energyGoal = 0;
                                        bonusMultiplier = 1;
                                        bonusActive = false;
                                        energyState = 0;
                                    }
                                }

                                // laneTargets must hold at least three entries.
                                for (int i = 0; i <= 2; ++i) {
                                    laneTargets[i].advance(GameCanvas.frameTime);
                                }

                                for (int i = 0; i < dropCount; ++i) {
                                    dropSprites[i].advance(GameCanvas.frameTime);
                                }

                                render();
                                break;

                            case 3:
                                // Pause menu: screenState 0 is the seven-item list, 1 the help
                                // pages, and 2 to 5 the yes/no prompts. In the prompts, questionState 3
                                // carries out the action and 4 goes back to the list.
                                switch (screenState) {
                                    case 1:
                                        drawBackdrop();
                                        getTextWidth(GameCanvas.getString(65), textRenderer);
                                        drawText(1, textRenderer, GameCanvas.getString(65), 64, 20, Graphics.TOP | Graphics.HCENTER);
                                        drawTextCentered(0, GameCanvas.getString(pageIndex + 66), GameCanvas.screenWidth >> 1, 65, GameCanvas.screenWidth - 2, 18, 0);
                                        arrowLeft.setPosition(20, 20);
                                        arrowRight.setPosition(106, 20);
                                        arrowLeft.advance(GameCanvas.frameTime);
                                        arrowLeft.draw();
                                        arrowRight.advance(GameCanvas.frameTime);
                                        arrowRight.draw();
                                        turnInfoPage();
                                        pageIndex = infoEntryIndex;
                                        if (GameCanvas.isKeyPressed(19)) {
                                            System.gc();
                                            softKeyLayout = 0;
                                            screenState = 0;
                                        }
                                        break;

                                    case 2:
                                        updateQuestion();
                                        drawBackdrop();
                                        if (questionState == 2) {
                                            drawQuestionPrompt(36);
                                            break;
                                        }
                                        if (questionState == 3) {
                                            changeState(5, 0);
                                            nextState = 0;
                                            // Leaves the whole state switch, skipping the
                                            // pause-key check at the end of case 8. The soft-key
                                            // bar and code input still run.
                                            break stateSwitch;
                                        }
                                        if (questionState == 4) {
                                            screenState = 0;
                                            softKeyLayout = 0;
                                            drawMenu();
                                        }
                                        break;

                                    case 3:
                                        updateQuestion();
                                        drawBackdrop();
                                        if (questionState == 2) {
                                            drawQuestionPrompt(35);
                                            break;
                                        }
                                        if (questionState == 3) {
                                            changeState(5, 0);
                                            if (careerMode) {
                                                nextState = 2;
                                                levelSelectMode = 1;
                                                break stateSwitch;
                                            }
                                            nextState = 7;
                                            break stateSwitch;
                                        }
                                        if (questionState == 4) {
                                            screenState = 0;
                                            softKeyLayout = 0;
                                            drawMenu();
                                        }
                                        break;

                                    case 4:
                                        updateQuestion();
                                        drawBackdrop();
                                        if (questionState == 2) {
                                            drawQuestionPrompt(33);
                                            break;
                                        }
                                        if (questionState == 3) {
                                            quitGame();
                                            break stateSwitch;
                                        }
                                        if (questionState == 4) {
                                            screenState = 0;
                                            softKeyLayout = 0;
                                            drawMenu();
                                        }
                                        break;

                                    case 5:
                                        updateQuestion();
                                        drawBackdrop();
                                        if (questionState == 2) {
                                            drawQuestionPrompt(34);
                                            break;
                                        }
                                        if (questionState == 3) {
                                            GameCanvas.clearKeys();
                                            restartLevel(false);
                                            softKeyLayout = 6;
                                            break stateSwitch;
                                        }
                                        if (questionState == 4) {
                                            screenState = 0;
                                            softKeyLayout = 0;
                                            drawMenu();
                                        }
                                        break;

                                    default:
                                        // A selection blinks for 14 frames (blinkCounter 1 to 14)
                                        // before its action runs.
                                        if (blinking) {
                                            ++blinkCounter;
                                            if (blinkCounter > 13) {
                                                blinking = false;
                                                blinkCounter = 0;
                                                // Items: 6 reset, 1 restart level, 4 leave to pack
                                                // or bonus select, 5 leave to screen 0, 3 toggle
                                                // soundOn (with a 100 ms preview when turned on), 2
                                                // help, 0 resume.
                                                if (selectedItem == 6) {
                                                    screenState = 4;
                                                    setQuestion(2);
                                                } else if (selectedItem == 1) {
                                                    setQuestion(2);
                                                    screenState = 5;
                                                } else if (selectedItem == 4) {
                                                    screenState = 3;
                                                    setQuestion(2);
                                                } else if (selectedItem == 5) {
                                                    screenState = 2;
                                                    setQuestion(2);
                                                } else if (selectedItem == 3) {
                                                    soundOn = !soundOn;
                                                    if (soundOn) {
                                                        previewCountdown = 100;
                                                    } else {
                                                        stopPlayer();
                                                    }
                                                } else if (selectedItem == 2) {
                                                    softKeyLayout = 3;
                                                    cursorIndex = 0;
                                                    pageIndex = 0;
                                                    System.gc();
                                                    // Help uses layout 3 and has maxIndex 3 pages,
                                                    // starting from string 66.
                                                    pageScroll = softKeyLayout;
                                                    screenState = 1;
                                                    maxIndex = 3;
                                                    // The pages turn as the help menu's do
                                                    infoEntryIndex = 0;
                                                    lastInfoEntry = maxIndex - 1;
                                                } else if (selectedItem == 0) {
                                                    fullRedraw = true;
                                                    GameCanvas.clearKeys();
                                                    // phaseBeforePause 1 is the start countdown, so resuming
                                                    // there restarts the countdown timing with -1.
                                                    if (phaseBeforePause != 1) {
                                                        // Moves the start back by the time already played,
                                                        // so elapsed time continues where it paused.
                                                        startMs = GameCanvas.currentTime - elapsedMs;
                                                        if (soundOn) {
                                                            if (lastState > 0) {
                                                                maxLevel = lastState;
                                                            }

                                                            // Music is restarted only below effect mode 4 (the
                                                            // result phases). A fresh start seeks to elapsedMs +
                                                            // 125 ms.
                                                            if (phaseBeforePause < 4) {
                                                                if (resumeTrack >= 0) {
                                                                    resumePlayer();
                                                                } else if (soundOn) {
                                                                    if (elapsedMs > 0L) {
                                                                        if (careerMode) {
                                                                            playTrack(stageTable[careerLevels[levelIndex * 5] << 2], 1, elapsedMs + 125L);
                                                                        } else {
                                                                            playTrack(stageTable[freePlayLevels[levelIndex * 3] << 2], 1, elapsedMs + 125L);
                                                                        }
                                                                    } else if (careerMode) {
                                                                        playTrack(stageTable[careerLevels[levelIndex * 5] << 2], 1, 0L);
                                                                    } else {
                                                                        playTrack(stageTable[freePlayLevels[levelIndex * 3] << 2], 1, 0L);
                                                                    }
                                                                }

                                                                Thread.yield();
                                                            }
                                                        }
                                                    } else {
                                                        startMs = -1L;
                                                        elapsedMs = -1L;
                                                    }

                                                    softKeyLayout = 6;
                                                    playPhase = phaseBeforePause;
                                                }
                                            }
                                        } else if (!GameCanvas.isKeyPressed(18) && GameCanvas.keyStates[5] >= 0) {
                                            if (GameCanvas.isKeyPressed(1)) {
                                                selectedItem = selectedItem == 0 ? 6 : selectedItem - 1;
                                            } else if (GameCanvas.isKeyPressed(2)) {
                                                selectedItem = selectedItem == 6 ? 0 : selectedItem + 1;
                                            }
                                        } else {
                                            blinking = true;
                                        }

                                        drawMenu();
                                        break;
                                }
                                break;

                            case 4:
                            case 5:
                                // The timeout check is skipped only while the first result phase
                                // runs.
                                if (resultPhase != 1) {
                                    checkTimeout();
                                }

                                switch (resultPhase) {
                                    case 1:
                                        updateSongClock();
                                        resultPhaseMs += GameCanvas.frameTime;
                                        if (resultPhaseMs > 3000 || GameCanvas.keyStates[5] < 0) {
                                            resultPhase = 2;
                                        }
                                        break;
                                    case 2:
                                        requestFullRedraw();
                                        flashState = -1;
                                        resultPhase = 3;
                                        break;
                                    case 3:
                                        resultPhaseMs = 0;
                                        resultPhase = 4;
                                        break;
                                    case 4:
                                        resultPhaseMs += GameCanvas.frameTime;
                                        // A pass waits 3000 ms and a fail 1500 ms, unless maxLevel
                                        // is 0 or key 5 is down. A pass then shows one more 750 ms
                                        // phase.
                                        if (failMs == -1L && resultPhaseMs >= 3000 || failMs != -1L && resultPhaseMs >= 1500 || maxLevel == 0
                                                || GameCanvas.keyStates[5] < 0) {
                                            maxLevel = 0;
                                            if (failMs == -1L) {
                                                resultPhase = 5;
                                                resultPhaseMs = 0;
                                                break;
                                            }
                                            resultPhase = 6;
                                        }
                                        break;
                                    case 5:
                                        resultPhaseMs += GameCanvas.frameTime;
                                        if (resultPhaseMs > 750 || GameCanvas.keyStates[5] < 0) {
                                            resultPhase = 6;
                                            flashState = -1;
                                            resultPhaseMs = 0;
                                        }
                                        break;
                                    case 6: {
                                        playedOnce = 1;
                                        maxLevel = lastState;
                                        // Only a passed run updates records and the save. A failed
                                        // run still reloads into screen 3.
                                        if (failMs == -1L) {
                                            if (careerMode) {
                                                // The status before this run, for the pack check
                                                // of the level select (levelSelectMode 2)
                                                statusBeforeRun = levelStatus[levelIndex];
                                                // careerFinished is set when this level was still at 0
                                                // and every other main level already had a status.
                                                if (levelStatus[levelIndex] == 0) {
                                                    int cnt = 0;

                                                    for (int i = 0; i < careerLevelCount; ++i) {
                                                        if (levelStatus[i] > 0) {
                                                            ++cnt;
                                                        }
                                                    }

                                                    if (cnt == careerLevelCount - 1) {
                                                        careerFinished = true;
                                                    }
                                                }

                                                // Percentage with integer division: 45 of 60 events
                                                // gives 75. noteCount must be non-zero. Percentage
                                                // and score are kept only when higher.
                                                if (levelStatus[levelIndex] < hitCount * 100 / noteCount) {
                                                    levelStatus[levelIndex] = hitCount * 100 / noteCount;
                                                }

                                                if (scores[levelIndex] < score) {
                                                    scores[levelIndex] = score;
                                                }
                                            } else {
                                                if (freePlayStatus[2 * chosenTrack + freePlayDifficulty] < hitCount * 100 / noteCount) {
                                                    freePlayStatus[2 * chosenTrack + freePlayDifficulty] = hitCount * 100 / noteCount;
                                                }

                                                if (freePlayScores[2 * chosenTrack + freePlayDifficulty] < score) {
                                                    freePlayScores[2 * chosenTrack + freePlayDifficulty] = score;
                                                }
                                            }

                                            boolean newRecord = false;
                                            // Score thresholds depend on difficultyIndex: 0 earns bits
                                            // 1, 2 and 4 above 8000, 12000 and 15000; 1 earns bits
                                            // 8, 16 and 32 above 15000, 18000 and 22000.
                                            if (difficultyIndex == 0) {
                                                if (score > 8000 && (awardBits & 1) == 0) {
                                                    awardBits |= 1;
                                                    newAwardBits |= 1;
                                                    newRecord = true;
                                                }

                                                if (score > 12000 && (awardBits & 2) == 0) {
                                                    awardBits |= 2;
                                                    newAwardBits |= 2;
                                                    newRecord = true;
                                                }

                                                if (score > 15000 && (awardBits & 4) == 0) {
                                                    awardBits |= 4;
                                                    newAwardBits |= 4;
                                                    newRecord = true;
                                                }
                                            } else if (difficultyIndex == 1) {
                                                if (score > 15000 && (awardBits & 8) == 0) {
                                                    awardBits |= 8;
                                                    newAwardBits |= 8;
                                                    newRecord = true;
                                                }

                                                if (score > 18000 && (awardBits & 16) == 0) {
                                                    awardBits |= 16;
                                                    newAwardBits |= 16;
                                                    newRecord = true;
                                                }

                                                if (score > 22000 && (awardBits & 32) == 0) {
                                                    awardBits |= 32;
                                                    newAwardBits |= 32;
                                                    newRecord = true;
                                                }
                                            }

                                            updateUnlocks();
                                            // Only odd levels count here. Level 9 has half 4 and
                                            // earns bit 64; level 19 has half 9 and earns bits 64
                                            // and 128.
                                            if (levelIndex % 2 == 1) {
                                                int halfLevel;
                                                if ((halfLevel = levelIndex / 2) >= 4 && (awardBits & 64) == 0) {
                                                    awardBits |= 64;
                                                    newAwardBits |= 64;
                                                    newRecord = true;
                                                }

                                                if (halfLevel >= 9 && (awardBits & 128) == 0) {
                                                    awardBits |= 128;
                                                    newAwardBits |= 128;
                                                    newRecord = true;
                                                }
                                            }

                                            if ((awardBits & 256) == 0) {
                                                boolean allComplete = true;
                                                // The next two checks cover the first 20 main
                                                // levels, so levelStatus needs at least 20 entries.
                                                for (int i = 19; i >= 0; --i) {
                                                    if (levelStatus[i] <= 0) {
                                                        allComplete = false;
                                                    }
                                                }

                                                if (allComplete) {
                                                    awardBits |= 256;
                                                    newAwardBits |= 256;
                                                    newRecord = true;
                                                }
                                            }

                                            if ((awardBits & 512) == 0) {
                                                boolean allFourStar = true;
                                                for (int i = 19; i >= 0; --i) {
                                                    if (scoreToRankLevel(levelStatus[i]) < 4) {
                                                        allFourStar = false;
                                                        break;
                                                    }
                                                }

                                                if (allFourStar) {
                                                    awardBits |= 512;
                                                    newAwardBits |= 512;
                                                    newRecord = true;
                                                }
                                            }

                                            saveRecord();
                                            // Tells the next screen whether any new bit was earned
                                            // in this run.
                                            awardEarned = newRecord;
                                        }

                                        nextState = 3;
                                        changeState(5, 0);
                                        sparkleData = null;
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                checkBonusTrigger();
                                render();
                                if (playMessageId != -1) {
                                    drawText(0, textRenderer, GameCanvas.getString(playMessageId), GameCanvas.screenWidth >> 1, 46, Graphics.BOTTOM | Graphics.HCENTER);
                                    if (playMessageId == 21) {
                                        // Message 21 also flashes the screen border, alternating
                                        // colour every two ticks.
                                        if (GameCanvas.tickCount % 4 < 2) {
                                            GameCanvas.graphics.setColor(16777215);
                                        } else {
                                            GameCanvas.graphics.setColor(16711680);
                                        }

                                        GameCanvas.graphics.drawRect(0, 0, 127, 127);
                                    }
                                }

                                drawSparkles();
                                break;

                            default:
                                break;
                        }

                        if (GameCanvas.isKeyPressed(18) && playPhase != 3) {
                            openPauseMenu();
                        }
                    }
                    break;

                case 10:
                    if (GameCanvas.anyKeyPressed) {
                        idleMs = 2000;
                    }

                    if (idleMs > 0) {
                        idleMs -= GameCanvas.frameTime;
                        if (idleMs <= 0) {
                            resumePlayer();
                        }
                    }

                    ++introTimer;
                    if (GameCanvas.keyStates[5] < 0) {
                        GameCanvas.gameState = 6;
                    } else {
                        drawBackdrop();
                        // (introTimer >> 2) & 1 shows string 295 for 4 frames and hides it for 4.
                        if ((introTimer >> 2 & 1) == 0) {
                            drawText(0, GameCanvas.getString(295), GameCanvas.screenWidth >> 1, 110, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        drawText(0, GameCanvas.getString(50), GameCanvas.screenWidth >> 1, 119, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case 11:
                    splashMs += GameCanvas.frameTime;
                    // The splash shows for 3500 ms of frame time before settings are loaded in
                    // state 1.
                    if (splashMs > 3500) {
                        GameCanvas.gameState = 1;
                    }

                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.drawImage(backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 12:
                    // Both keys start loading; key 18 also sets soundOn.
                    if (GameCanvas.isKeyPressed(19)) {
                        holdMs = GameCanvas.currentTime;
                        GameCanvas.gameState = 5;
                        soundOn = false;
                    } else if (GameCanvas.isKeyPressed(18)) {
                        holdMs = GameCanvas.currentTime;
                        GameCanvas.gameState = 5;
                        soundOn = true;
                    } else {
                        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        layoutLine(0, GameCanvas.getString(6), GameCanvas.screenWidth >> 1, 20, 126, GameCanvas.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
                        drawText(1, GameCanvas.getString(7), GameCanvas.screenWidth >> 1, 64, Graphics.HCENTER | Graphics.VCENTER);
                        drawText(0, GameCanvas.getString(8), 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0, GameCanvas.getString(9), GameCanvas.screenWidth - 1, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;

                case 13: {
                    int pressedKey = 0;
                    if (GameCanvas.isKeyPressed(1)) {
                        pressedKey = 21;
                    } else if (GameCanvas.isKeyPressed(2)) {
                        pressedKey = 32;
                    } else if (GameCanvas.isKeyPressed(3)) {
                        pressedKey = 23;
                    } else if (GameCanvas.isKeyPressed(4)) {
                        pressedKey = 24;
                    } else if (GameCanvas.isKeyPressed(18)) {
                        // Keys 18 and 5 both send code 25 to the promo screen.
                        pressedKey = 25;
                    } else if (GameCanvas.isKeyPressed(5)) {
                        pressedKey = 25;
                    } else if (GameCanvas.isKeyPressed(19)) {
                        pressedKey = 26;
                    }

                    boolean leavePromo = PromoLoader.handleKey(pressedKey);
                    PromoLoader.paint(GameCanvas.graphics);
                    // Leaving the promo screen reloads the menu through state 5.
                    if (leavePromo) {
                        changeState(5, 0);
                    }
                    break;
                }

                default:
                    break;
            }

            // No soft-key bar is drawn while loading (states 5 and 7), or before navBar exists.
            if (GameCanvas.gameState != 5 && GameCanvas.gameState != 7 && (navBar != null || GameCanvas.gameState == 0)) {
                if (softKeyLayout != 20) {
                    if (softKeyLayout == 0 || softKeyLayout == 1 || softKeyLayout == 2) {
                        navBar.draw(GameCanvas.graphics, 2, 0, GameCanvas.screenHeight - navBar.getFrameHeight(2), 0);
                    }

                    if (softKeyLayout == 1 || softKeyLayout == 4) {
                        navBar.draw(GameCanvas.graphics, 2, GameCanvas.screenWidth - navBar.getFrameWidth(2), GameCanvas.screenHeight - navBar.getFrameHeight(2), 0);
                    }

                    if (softKeyLayout == 7) {
                        navBar.draw(GameCanvas.graphics, 5, 0, GameCanvas.screenHeight - navBar.getFrameHeight(5), 0);
                    }

                    if (softKeyLayout == 2 || softKeyLayout == 3) {
                        navBar.draw(GameCanvas.graphics, 3, GameCanvas.screenWidth - navBar.getFrameWidth(3), GameCanvas.screenHeight - navBar.getFrameHeight(3), 0);
                    }

                    if (softKeyLayout == 6) {
                        navBar.draw(GameCanvas.graphics, 4, 0, GameCanvas.screenHeight - navBar.getFrameHeight(4), 0);
                    }
                }
            }

            // Digit keys 6 to 15 type 0 to 9, and directional keys 1 to 4 also type 8, 2, 4 and 6.
            if (inputScale != 0) {
                if (GameCanvas.isKeyPressed(6)) {
                    appendInput(0);
                }

                if (GameCanvas.isKeyPressed(7)) {
                    appendInput(1);
                }

                if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1)) {
                    appendInput(2);
                }

                if (GameCanvas.isKeyPressed(9)) {
                    appendInput(3);
                }

                if (GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3)) {
                    appendInput(4);
                }

                if (GameCanvas.isKeyPressed(11)) {
                    appendInput(5);
                }

                if (GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4)) {
                    appendInput(6);
                }

                if (GameCanvas.isKeyPressed(13)) {
                    appendInput(7);
                }

                if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2)) {
                    appendInput(8);
                }

                if (GameCanvas.isKeyPressed(15)) {
                    appendInput(9);
                }

                // Key 16 submits the typed number. An unknown number leaves the buffer unchanged;
                // each known code clears it.
                if (GameCanvas.isKeyPressed(16)) {
                    switch (inputBuffer) {
                        case 13131:
                            frozen = true;
                            inputBuffer = 0;
                            break;
                        case 19191:
                            startBonus();
                            inputBuffer = 0;
                            break;
                        case 31313:
                            frozen = false;
                            inputBuffer = 0;
                            break;
                        case 33333:
                            recalcSatisfaction = true;
                            inputBuffer = 0;
                            break;
                        case 37373:
                            showDebug = !showDebug;
                            inputBuffer = 0;
                            break;
                        case 39393:
                            showTiming = !showTiming;
                            inputBuffer = 0;
                            break;
                        // Only during play: moves the start back by the song length so it ends at
                        // once, marks every event completed and adds 10000 points.
                        case 77997:
                            if (GameCanvas.gameState == 8 && playPhase == 2) {
                                if (careerMode) {
                                    startMs = GameCanvas.currentTime - careerLevels[levelIndex * 5 + 1];
                                } else {
                                    startMs = GameCanvas.currentTime - freePlayLevels[levelIndex * 3 + 1];
                                }

                                hitCount = noteCount;
                                score += 10000;
                            }

                            inputBuffer = 0;
                            break;
                        // Every main level except the last that has no status yet gets status 1.
                        case 79797:
                            allLevelsOpen = true;
                            for (int i = 0; i < careerLevelCount - 1; ++i) {
                                if (levelStatus[i] <= 0) {
                                    levelStatus[i] = 1;
                                }
                            }

                            inputBuffer = 0;
                            break;
                        case 99779:
                            if (GameCanvas.gameState == 8 && playPhase == 2) {
                                satisfaction = 0;
                                adjustSatisfaction(3);
                            }

                            inputBuffer = 0;
                            break;
                        case 99999:
                            graphicsReadyFlag = !graphicsReadyFlag;
                            inputBuffer = 0;
                            break;
                        default:
                            break;
                    }
                }
            }

        } catch (Exception ex) {
            // Errors are only printed, and the state is not rolled back, so a failing state throws
            // again on every frame.
            ex.printStackTrace();
        }

        if (showDebug) {
            Runtime runtime = Runtime.getRuntime();
            debugBuffer.delete(0, debugBuffer.length());
            debugBuffer.append("M: ");
            // Shifting right by 10 turns bytes into KB.
            debugBuffer.append(runtime.totalMemory() >> 10);
            debugBuffer.append("F: ");
            debugBuffer.append(runtime.freeMemory() >> 10);
            debugBuffer.append("FPS: ");

            long timeSpan = System.currentTimeMillis() - frameStart;
            // One millisecond is added so that a 0 ms frame cannot divide by zero; 24 ms gives
            // 1000 / 25 = 40.
            long fpsValue = timeSpan + 1L;
            frameStart = System.currentTimeMillis();
            debugBuffer.append(1000L / fpsValue);

            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.drawString(debugBuffer.toString(), 10, 10, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.drawString(debugText, 10, 25, Graphics.TOP | Graphics.LEFT);
        }

    }
}
