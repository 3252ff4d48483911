import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All screen state lives in static fields, so there is effectively one screen at a time.
 */
public final class GameScreen extends GameCanvas {
    private static boolean spriteCacheEnabled = false;
    private static int currentLevel = 0;
    private static String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9"};
    // Four values per stage; the first one indexes stageNameIds
    private static int[] stageInfo = {0, 0, 10, 0, 0, 1, 5, 0, 1, 2, 10, 0, 1, 3, 5, 0, 2, 4, 10, 0, 2, 5, 5, 0, 3, 6, 10, 0,
            3, 7, 5, 0, 4, 8, 10, 0, 4, 9, 5, 0, 5, 10, 10, 0, 5, 11, 5, 0, 0, 12, 10, 0};
    private static int levelProgress = 0;
    private static int[] frameIdTable = {0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238, 10, 11,
            229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243};
    // Five values per level; the first one is the stage
    private static int[] levelTable = {12, 60000, 0, -1, 120, 2, 96000, 0, -1, 120, 4, 91000, 1, -1, 120, 8, 88000, 1, -1, 120,
            6, 96000, 0, -1, 120, 0, 86000, 0, -1, 120, 2, 96000, 1, -1, 120, 10, 86000, 1, -1, 120, 4, 91000, 1, -1,
            120, 7, 96000, 1, -1, 120, 11, 87000, 0, -1, 120, 3, 96000, 0, -1, 120, 9, 88000, 1, -1, 120, 11, 87000, 1,
            -1, 120, 7, 96000, 1, -1, 120, 5, 91000, 1, -1, 120, 1, 86000, 0, -1, 120, 9, 88000, 0, -1, 120, 11, 87000,
            1, -1, 120, 1, 66000, 1, -1, 120};
    // Three values per entry
    private static int[] practiceTable = {0, 86000, 120, 1, 86000, 120, 2, 96000, 120, 3, 96000, 120, 4, 91000, 120, 5, 91000,
            120, 6, 96000, 120, 7, 96000, 120, 8, 88000, 120, 9, 88000, 120, 10, 86000, 120, 11, 87000, 120};
    /**
     * Must stay below levelTable, because static fields initialise in source order and an earlier
     * position would read a null array during class setup. The table holds 100 values, so 100 / 5
     * gives 20 levels.
     */
    private static int levelCount = levelTable.length / 5;
    private static int[] stageNameIds = {216, 217, 218, 219, 220, 222};
    private static int practiceCount;
    private static int[] resultSlot;
    private static int[] rowCounts;
    private static int[] rowStarts;
    private static int[] rowEnds;
    private static SpriteSheet[] spriteCache;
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
    private static int pendingAction;
    private static int sceneId;
    private static int previousScene;
    private static int[] menuStates;
    /**
     * Indexed by sceneId. Element 2 of each row is compared with 2 by the dialog code.
     */
    private static final int[][] sceneTable;
    private static int[] buttonTable;
    private static boolean soundEnabled;
    private static int selection;
    private static String tipText;
    private static String promptText;
    private static String titleText;
    private static int shakeOffset;
    private static int loadProgress;
    private static String loadingMessage;
    private static int textScroll;
    private static int textTimer;
    private static int dialogId;
    private static int textHeight;
    private static int panelHeight;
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
    private static boolean gameRunning;
    private static int gameTimer;
    private static byte inputMode;
    private static int[] tutorialTextIds;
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
    private static int comboCount;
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
    private static int dialogMode;
    private static int dialogStep;
    private static int dialogSpeaker;
    private static int dialogPortrait;
    private static int stageIndex;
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
    private static Image[] bufferImages;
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
    private static int levelRecordOffset;
    private static int practiceRecordOffset;
    private static int optionsOffset;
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
    private static int textPhase;
    private static int popupTimer;
    private static int popupIndex;
    private static int popupLimit;
    private static int popupFrame;
    private static int popupResult;
    private static int[] popupValues;
    private static int popupX;
    private static int popupY;
    private static boolean popupVisible;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static SpriteSheet popupSheet;
    private static int loadStep;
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
    private static int soundCount;
    private static byte[][] soundData;
    private static int currentSound;
    private static int queuedSound;
    private static int loopSound;
    private static int lastSound;
    private static int pendingSound;
    private static long soundStartTime;
    private static boolean storyMode;
    private static boolean skipIntro;
    private static int vibrateTime;
    private static String errorMessage;
    private static int retryCount;
    private static SpriteSheet titleSheet;
    private static SpriteSheet menuSheet;
    private static SpriteSheet resultSheet;

    static {
        int[] effectIds = {258, 260, 261, 263, 264, 268};
        // Has to run before the save offsets further down, because they add practiceCount; 36
        // values / 3 gives 12 practice entries.
        practiceCount = practiceTable.length / 3;
        resultSlot = new int[]{0};
        rowCounts = new int[]{3, 3, 5, 4, 4};
        rowStarts = new int[]{7, 7, 1, 9, 9};
        rowEnds = new int[]{13, 13, 2, 15, 15};
        int[] speedSteps = {120, 170, 200};
        difficulty = 0;
        int[] timeLimits = {20000, 10000, 5000};
        int[] bonusSteps = {2, 3};
        pendingAction = 20;
        sceneId = 0;
        previousScene = 0;
        menuStates = new int[]{5, 6};
        sceneTable = new int[][]{{-1, 42, 0, 1, 4, 1, 7, 8, 6, 5, 26, -1, 10, 10, 8, 12, 9, 11, 12, -1},
                {0, 4, 1, 3, 18, -1, 19, -1}, {1, 17, 2, 2}, {-1, 244, 3, 0}, {0, 324, 4, 2}, {0, 257, 5, 2},
                {-1, 321, 6, 0}, {1, 7, 7, 3}, {0, 7, 0, 2, 270, 1, 272, 1}, {7, 7, 9, 3, 317, -1, 318, -1},
                {0, 10, 10, 2}, {0, 9, 11, 2}, {0, 8, 12, 2}, {-1, -1, 13, 2}, {-1, 336, 14, 2}, {-1, 336, 15, 0}};
        buttonTable = new int[]{10, 0, 0, 303, 313, 6, 11, 0, 0, 304, 314, 7, 7, 2, 0, 297, 307, 0, 8, 2, 0, 300, 310, 3, 9, 2,
                2, 305, 315, 8, 7, 3, 0, 298, 308, 1, 8, 3, 0, 301, 311, 4, 9, 3, 1, 306, 316, 9, 7, 0, 0, 299, 309, 2,
                8, 0, 0, 302, 312, 5};
        soundEnabled = false;
        loadingMessage = null;
        highlightedIndex = -1;
        highlightTimer = 0;
        playerFrame = 0;
        playerState = 0;
        playerLives = 1;
        inputMode = 0;
        tutorialTextIds = new int[]{337, 343, 349, 355, 359, 363, 369, 375, 380, 386, 391, 397};
        tutorialPage = 0;
        tutorialTimer = 0;
        byte[] frameCounts = {9, 9, 8, 9, 9, 4, 9, 9, 3, 3, 3, 3, 15};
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
        dialogMode = 0;
        dialogStep = 0;
        scoreDelta = 0;
        scoreTimer = 0;
        vibrationEnabled = false;
        soundLoaded = false;
        iconFrame = 0;
        firstRun = true;
        redrawBackground = true;
        bufferImages = new Image[2];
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
        int[] extraTextIds = {276, 279};
        short[] layoutValues = {350, 0, 5, 17, 0, 350, 5, 0};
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
        saveSize = (optionsOffset = (practiceRecordOffset = (levelRecordOffset = 17 + levelCount) + (levelCount << 2)) + practiceCount) + 1;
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
        loadStep = 0;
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
        int[] order = {0, 2, 1, 3, 5, 7, 3, 6};
        soundIds = new int[]{0, 0, 0};
        soundPlaying = new boolean[]{false, false, false};
        soundIndex = 0;
        soundCount = 6;
        soundData = new byte[6][];
        currentSound = -1;
        queuedSound = -1;
        loopSound = -1;
        lastSound = -1;
        pendingSound = -1;
        soundStartTime = -1L;
        storyMode = false;
        skipIntro = false;
        vibrateTime = 0;
        errorMessage = null;
        (new String[1])[0] = "/1";
        retryCount = 0;
    }

    GameScreen(Object arg1, Object arg2) {
        super(arg1, arg2);
    }

    /**
     * Loads a sheet by resource id. If asked, it builds an Image per frame for every palette.
     */
    private static SpriteSheet loadSpriteSheet(int id, boolean createImages) {
        boolean buildImages = createImages;
        int created = 0;
        int sheetId = id;
        // The cache is read and written only while spriteCacheEnabled is set. spriteCache must
        // then be allocated with a slot for every id that is loaded.
        if (spriteCacheEnabled && spriteCache[0 + sheetId] != null) {
            return spriteCache[0 + sheetId];
        }
        SpriteSheet sheet;
        (sheet = new SpriteSheet()).load(GameCanvas.loadResource(sheetId), 0);
        // Without this step the sheet keeps its raw data and has no prebuilt images.
        if (buildImages) {
            // Build one image set per palette
            for (int palette = 0; palette < sheet.paletteCount; palette++) {
                int startFrame = -1;
                int endFrame = -1;
                int offset = 0;
                int paletteIndex = palette;
                SpriteSheet target = sheet;
                // The outer array is created once per sheet, sized by paletteCount. Inner arrays
                // are created per palette as needed.
                if (sheet.paletteImages == null) {
                    target.paletteImages = new Image[target.paletteCount][];
                }
                // Sheets with no frames skip image creation.
                if (target.frameCount != 0) {
                    int lastFrame = target.frameCount - 1;
                    // Only sheets with this flag bit get prebuilt images. Other sheets keep their
                    // data.
                    if ((target.flags & 0x1000000) != 0) {
                        if (target.paletteImages[paletteIndex] == null) {
                            target.paletteImages[paletteIndex] = new Image[target.frameCount];
                        }
                        // The caller's palette is saved here and restored after the loop, because
                        // frames are read through currentPalette.
                        int savedPalette = target.currentPalette;
                        target.currentPalette = paletteIndex;
                        System.gc();
                        for (int frame = 0; frame <= lastFrame; frame++) {
                            // Only mode 0 frames are converted; slots for other frames stay null.
                            if (target.frameModes[frame] == 0) {
                                int width = target.getFrameWidth(frame);
                                int height = target.getFrameHeight(frame);
                                int[] rgb;
                                // Frames with zero size, or with no pixel data, leave a null slot.
                                if (width > 0 && height > 0 && (rgb = target.getFrameRgb(frame)) != null) {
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
                                    target.paletteImages[paletteIndex][frame] = Image.createRGBImage(rgb, width, height, hasAlpha);
                                }
                            }
                        }
                        System.gc();
                        target.currentPalette = savedPalette;
                    }
                    System.gc();
                }
            }
            // Raw data is released only after every palette has been converted, since each pass
            // reads it.
            sheet.releaseData();
        }
        if (spriteCacheEnabled) {
            spriteCache[0 + sheetId] = sheet;
        }
        return sheet;
    }

    private static void beginLevelLoading() {
        // Only scenes 2, 3 and 9 start a level load. Scene 2 sets story mode, scene 9 clears it,
        // and scene 3 keeps the current value.
        switch (sceneId) {
            case 2:
            case 3:
            case 9:
                if (sceneId == 9) {
                    storyMode = false;
                } else if (sceneId == 2) {
                    storyMode = true;
                }
                gameRunning = false;
                gameTimer = 0;
                // Leaves gameRunning false and gameTimer at 0, so play does not start until
                // loading is done.
                setLoadingState(7, 0);
                break;
            default:
                break;
        }
    }

    private static void setLoadingState(int newState, int mode) {
        int previous = -1;
        // Drops any queued action so it cannot fire during loading.
        pendingAction = -1;
        clearLoadingTexts();
        GameCanvas.state = newState;
        loadStep = 0;
        // loadStep has just been reset to 0, so this only tests for state 7. The loading texts are
        // chosen just for that state.
        if (GameCanvas.state == 7 && loadStep == 0) {
            // Picks one of the ten strings 285..294 by the current tick. String 295, just after
            // them, is the prompt.
            tipText = GameCanvas.getString(285 + GameCanvas.tickCount % 10);
            promptText = GameCanvas.getString(295);
            if (storyMode) {
                // Chains the tables: the level's first value is its stage, stage * 4 finds that
                // stage's row in stageInfo, and the row's first value picks the name. For level 0,
                // stage 12 leads to stageInfo[48] = 0, which gives name id 216.
                titleText = GameCanvas.getString(stageNameIds[stageInfo[levelTable[currentLevel * 5] << 2]]);
            } else {
                // Outside story mode stageIndex indexes stageNameIds directly, so it must be in
                // 0..5.
                titleText = GameCanvas.getString(stageNameIds[stageIndex]);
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
            if (GameCanvas.state == 7 && loadStep >= 25) {
                // Cycles 0..3 each frame, so the prompt jitters by up to 3 pixels.
                shakeOffset = shakeOffset + 1 & 3;
                drawText(0, promptText, (GameCanvas.screenWidth >> 1) + shakeOffset, 108 + shakeOffset, 3);
            } else {
                drawText(0, loadingMessage, GameCanvas.screenWidth >> 1, 108, 3);
            }
            drawTextBox(0, titleText, GameCanvas.screenWidth >> 1, 15, GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 0, 3);
            drawTextBox(0, tipText, GameCanvas.screenWidth >> 1, 30, GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 0, 17);
            return;
        }
        drawText(0, loadingMessage, (GameCanvas.screenWidth >> 1) + shakeOffset, (GameCanvas.screenHeight >> 1) + shakeOffset, 3);
    }

    /**
     * Draws the loading screen and then checks whether the prompt was accepted.
     */
    private static void paintLoading() throws Exception {
        drawLoadingScreen();
        int previous = -1;
        pendingAction = -1;
        // Leaving the loading screen requires both step 25 and a negative keyStates[5]. The texts
        // are cleared before state 8.
        if (GameCanvas.state == 7 && loadStep >= 25 && GameCanvas.keyStates[5] < 0) {
            clearLoadingTexts();
            GameCanvas.state = 8;
        }
    }

    /**
     * Each new dialog restarts at the top with a fresh page timer.
     */
    private static void showDialog(int id) {
        dialogId = id;
        textScroll = 0;
        textTimer = 0;
        // Text is measured only for a real id, and only if the scene's third value is not 2.
        // Otherwise textHeight stays 0, so the first key press ends the dialog.
        if (dialogId != -1 && sceneTable[sceneId][2] != 2) {
            short[] lines;
            // Wraps the text to half the screen width minus 4. The first value of the result is
            // taken as the total height.
            textHeight = (lines = dialogFont.wrapText(getDialogText(dialogId), (GameCanvas.screenWidth >> 1) - 4))[0];
            return;
        }
        textHeight = 0;
    }

    /**
     * Called each frame. The text cannot advance until the panel has reached full height.
     */
    private static void updateDialog() throws Exception {
        // Slide the panel in first, then scroll the text
        if (panelHeight < (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) {
            if ((panelHeight += ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) / 5) > (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) {
                panelHeight = (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20;
                return;
            }
        } else if (GameCanvas.state == 6) {
            // Dialog modes 1 and 2 never scroll here. Scenes whose third value is 2 scroll only
            // while textPhase is 1.
            if (dialogMode == 2 || dialogMode == 1 || sceneTable[sceneId][2] == 2 && textPhase != 1) {
                return;
            }
            // textTimer grows on every frame that reaches this check, key or not. A page turns
            // only after more than 500 ms have passed, or at once if the whole text is 10 or less
            // tall.
            if (((textTimer += GameCanvas.frameTime) > 500 || textHeight <= 10) && (GameCanvas.keyStates[5] < 0 || GameCanvas.isKeyPressed(18))) {
                // When no more than one 10-pixel step of text is left, the dialog ends instead of
                // scrolling past the end.
                if (10 >= textHeight - textScroll) {
                    onDialogFinished();
                    return;
                }
                textScroll += 10;
                textTimer = 0;
            }
        }
    }
}
