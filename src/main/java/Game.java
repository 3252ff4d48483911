/*
 * Game holds the program's shared state as static fields and tables, and steps the screen flow
 * through GameCanvas.state. The static initializer sets defaults and derives the save-record
 * layout from the track and song table sizes. The splash adds frame time and moves to state 1; the
 * sound prompt moves to state 5; setScreen fills the tip, prompt and song texts for state 7, and
 * checkFinish moves from 7 to 8 after a key press. loadBlockAt can keep loaded sprite sheets in
 * blockCache, and the info panel code slides a title down and then pages wrapped text ten lines at
 * a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game extends GameCanvas {
    /**
     * When true, loadBlockAt stores each sheet it loads in blockCache and hands back the stored
     * one on later calls, so blockCache must be allocated before this is turned on.
     */
    static boolean cacheBlocks = false;
    static int songIndex = 0;
    /**
     * Read in groups of four; setScreen uses the first value of a group as an index into
     * SONG_NAME_IDS, and those first values run from 0 to 6, matching its seven entries.
     */
    static final int[] LEVEL_DATA = {0, 0, 10, 0, 0, 1, 5, 0, 1, 2, 10, 0, 1, 3, 5, 0, 2, 4, 10, 0, 2, 5, 5, 0, 3, 6, 10, 0, 3,
            7, 5, 0, 4, 8, 10, 0, 4, 9, 5, 0, 5, 10, 10, 0, 5, 11, 5, 0, 6, 12, 10, 0, 6, 13, 5, 0, 0, 14, 10, 0};
    static int noteCount = 0;
    static final int[] NOTE_SPRITE_FRAMES = {0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238, 10, 11,
            229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243};
    /**
     * Five ints per track; the first is a LEVEL_DATA group number, and the shown values run 0 to
     * 14, within LEVEL_DATA's fifteen groups.
     */
    static final int[] TRACK_TABLE = {14, 60000, 0, -1, 120, 2, 160000, 0, -1, 120, 4, 192000, 1, -1, 120, 8, 172000, 1, -1,
            120, 6, 179000, 0, -1, 120, 0, 185000, 0, -1, 120, 2, 160000, 1, -1, 120, 10, 172000, 1, -1, 120, 12,
            172000, 1, -1, 120, 4, 176000, 1, -1, 120, 13, 172000, 0, -1, 120, 3, 160000, 0, -1, 120, 9, 173000, 1, -1,
            120, 11, 181000, 1, -1, 120, 7, 179000, 1, -1, 120, 5, 192000, 1, -1, 120, 1, 185000, 0, -1, 120, 9, 173000,
            0, -1, 120, 11, 181000, 1, -1, 120, 13, 172000, 1, -1, 120};
    /**
     * Three ints per song, so SONG_COUNT works out to 14 here.
     */
    static final int[] SONG_TABLE = {0, 185000, 120, 1, 185000, 120, 2, 160000, 120, 3, 160000, 120, 4, 192000, 120, 5, 192000,
            120, 6, 179000, 120, 7, 179000, 120, 8, 172000, 120, 9, 173000, 120, 10, 181000, 120, 11, 181000, 120, 12,
            172000, 120, 13, 172000, 120};
    /**
     * Twenty five-int records give 20; the save-record offsets below depend on it.
     */
    static final int TRACK_COUNT = TRACK_TABLE.length / 5;
    /**
     * String ids for getString, indexed by chosenSong or, in career mode, through LEVEL_DATA.
     */
    static final int[] SONG_NAME_IDS = {216, 217, 218, 219, 220, 221, 222};
    static final int SONG_COUNT;
    static final int[] INITIAL_SELECTION;
    static final int[] CHARACTER_PALETTES;
    static final int[] CHARACTER_ANIMS;
    static final int[] CHARACTER_FRAMES;
    /**
     * Indexed by offset plus block id in loadBlockAt; drawButtons reads slot 4 directly, so that
     * sheet must be loaded first.
     */
    static SpriteSheet[] blockCache;
    static SpriteSheet mainSprite;
    static Animation dancerAnimation;
    static Animation crowdAnimation;
    static int difficulty;
    static Image gameImage;
    /**
     * Milliseconds on the splash screen, summed from frameTime.
     */
    static int splashTimer;
    static Animation[] noteAnimations;
    static Animation[] hitAnimations;
    static Animation cursorAnimation;
    static Animation selectorAnimation;
    static Animation bannerAnimation;
    static boolean fadeActive;
    private static boolean vibrationEnabled;
    /**
     * Time before which vibrate does nothing; set to twice the last duration past the call time.
     */
    static long vibrateUntil;
    static int soundVolume;
    static int gameMode;
    static int menuSelection;
    static final int[] MENU_OPTIONS;
    /**
     * One row per gameMode, so gameMode must stay within its 15 rows; selectItem and
     * updateInfoPanel test column 2 for the value 2, which only row 2 has in this table.
     */
    private static final int[][] layoutTable;
    static final int[] DANCE_MOVES;
    static boolean loadingDone;
    static int loadStep;
    static String tipText;
    static String promptText;
    static String songName;
    static int textJitter;
    static int loadProgress;
    static String infoText;
    static int scrollPos;
    static int idleTicks;
    static int selectedIndex;
    static int textLines;
    static int titleY;
    static SpriteSheet[] levelSprites;
    static int blinkTimer;
    static int cursorDelay;
    static int cursorTimer;
    static int delayTimer;
    static int blinkPhase;
    static int blinkTimer2;
    static int[] laneCounts;
    static int lives;
    static int score;
    static int hitCount;
    static int missCount;
    static boolean paused2;
    static int blinkCounter;
    static byte lastKey;
    static final int[] BONUS_TEXT_IDS;
    static int bonusIndex;
    static int bonusTimer;
    static short[] noteTimes;
    static int[] noteLanes;
    static int[] noteStates;
    static int[] noteTargets;
    static int[] noteResults;
    static int noteTotal;
    static boolean songStarted;
    static boolean songEnded;
    static boolean songPaused;
    static boolean songFailed;
    static int songTime;
    static int songLength;
    static long songStartTime;
    static String scoreText;
    static final int[] GRADE_TEXT_IDS;
    static final int[] MODE_TEXT_IDS;
    static int historyCount;
    static int[] history;
    static int historyIndex;
    static String[] menuItems;
    static int menuItemCount;
    static final int[] CROWD_FRAMES;
    static int crowdLevel;
    static int crowdTimer;
    static int crowdFrame;
    static SpriteSheet[] crowdSprites;
    static int comboCount;
    static int comboCount2;
    static int bestCombo;
    static int cursorPos;
    static int chosenSong;
    static int lastCursor;
    static int altLevel;
    static int laneIndex;
    static int bonusCounter;
    static int bestCount;
    static int flashTimer;
    static int flashTime;
    static int flashColor;
    static SpriteSheet font;
    static SpriteSheet iconSprite;
    static Animation fadeTarget;
    static Animation bottomBar;
    static int fadeStep;
    static int fadeLevel;
    static boolean hasBonus;
    static boolean hasShield;
    static int[] bonusValues;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuPhase;
    static boolean musicOn;
    static boolean soundOn;
    static Animation[] arrowAnimations;
    static int arrowFrame;
    /**
     * Border drives the four HP bar constants below, on a 176-pixel-wide layout.
     */
    static int HP_BAR_BORDER;
    static final int HP_BAR_MAX_WIDTH;
    static final int HP_BAR_LEFT;
    static final int HP_BAR_RIGHT;
    static final int HP_BAR_TOP;
    static int hpValue;
    static boolean hpVisible;
    static int hpTarget;
    static int hpMax;
    static int energy;
    static int gravity;
    static int gainFactor;
    static boolean firstRun;
    static final Image[] bufferImages;
    static int animIndex;
    static int animStep;
    static int animFrame;
    static int animTick;
    static int[] animFrames;
    static int frameCounter;
    static final int[] CURVE_X;
    static final int[] CURVE_Y;
    static int curveIndex;
    static int[] curveA;
    static int[] curveB;
    static long deadlineA;
    static long deadlineB;
    static long bestTime;
    static boolean timerRunning;
    static boolean timerExpired;
    static int shakeTimer;
    static int segmentTotal;
    static int levelFactor;
    static int lossFactor;
    static int balanceA;
    static int balanceB;
    static int msgId;
    static int activeLane2;
    static int ammo;
    static int levelKey;
    static int alphaLevel;
    static int dragStartX;
    static int dragStartY;
    static int lossStreak;
    static int baseGain;
    static int baseLoss;
    static int lineCount;
    static int cheatModulus;
    static int difficulty2;
    static int segmentLength;
    static int widthB;
    static boolean shakeActive;
    static boolean hasPlayedIntro;
    static int startX;
    static int playerWidth;
    static byte[][] levelData;
    static int levelCount;
    static int levelOffset;
    static int levelPos;
    static short[] stepTimes;
    static int stepCount;
    static int[] stepLanes;
    static int stepIndex;
    static int stepCursor;
    static int[] laneX;
    static int[] laneY;
    static int[] laneState;
    static int[] laneTimer;
    static int[] laneFrame;
    static boolean[] lanePressed;
    static int[][] customStages;
    static int[] stageCounts;
    static int stageIndex;
    static int stageX;
    static int stageY;
    static int stageWidth;
    static int stageHeight;
    static int stageSelection;
    static final int[] resultValues;
    static int resultIndex;
    static int resultTimer;
    static int resultX;
    static int resultY;
    static int resultScore;
    static int resultGrade;
    static int resultCombo;
    static int resultHits;
    static int resultMisses;
    static StringBuffer textBuffer;
    static int textLength;
    static int iconIndex;
    static int selectedItem;
    static int column2;
    static int displayColumn;
    static int highlightIndex;
    static int samePlayerCount;
    static int ocCount;
    static int lastHighlight;
    /**
     * The four record constants below lay out the save record: track data starts after 17 leading
     * slots plus one per track, four slots per track follow, then one per song, then one options
     * slot.
     */
    static final int TRACK_RECORD_START;
    static final int SONG_RECORD_START;
    static final int OPTIONS_RECORD;
    static final int RECORD_SIZE;
    static boolean recordLoaded;
    static int recordValue;
    static int recordIndex;
    static int recordCount;
    static Animation leftButton;
    static Animation rightButton;
    static Animation upArrow;
    static Animation downArrow;
    static int buttonRowY;
    static int targetButtonRowY;
    static Animation cursorTop;
    static Animation selector;
    static int buttonRowHeight;
    static int menuPage;
    static int panelMode;
    static int clearShakeTimer;
    static int shakeOffset;
    static int shakeRange;
    static int delayTimer2;
    static int pageCount;
    static int[] pageItems;
    static int pageIndex;
    static int pageOffset;
    static boolean hasWaves;
    static int waveCount;
    static int waveTimer;
    static SpriteSheet background;
    static int backgroundIndex;
    static SpriteSheet backdrop;
    static int screenTimer;
    static int infoPanelY;
    static int infoPanelItem;
    static Graphics bufferGraphics;
    static Graphics backGraphics;
    static SpriteSheet dialogBlock;
    static int dialogX;
    static int dialogY;
    static int[] channelVolumes;
    static boolean[] channelActive;
    static int channelIndex;
    private static Player midiPlayer;
    public static int soundCount;
    private static byte[][] soundData;
    private static int currentSound;
    static int pendingSound;
    static int loopSound;
    static int lastSound;
    static int queuedSound;
    static long lastTime;
    static boolean careerMode;
    static boolean soundEnabled;
    static int menuFrame;
    static String fileName;
    static SpriteSheet cursorIcon;
    static SpriteSheet introBanner;
    static SpriteSheet footerBlock;

    static {
        int[] soundEffectIds = {258, 260, 261, 263, 264, 267, 268};
        // Must come after SONG_TABLE is set, as the static initializer runs in text order.
        SONG_COUNT = SONG_TABLE.length / 3;
        INITIAL_SELECTION = new int[]{0};
        CHARACTER_PALETTES = new int[]{3, 3, 5, 4, 4};
        CHARACTER_ANIMS = new int[]{7, 7, 1, 9, 9};
        CHARACTER_FRAMES = new int[]{13, 13, 2, 15, 15};
        int[] tempoValues = {120, 170, 200};
        difficulty = 0;
        int[] bonusScores = {20000, 10000, 5000};
        int[] lifeSteps = {2, 4};
        vibrationEnabled = true;
        soundVolume = 20;
        gameMode = 0;
        menuSelection = 0;
        MENU_OPTIONS = new int[]{5, 6};
        // Rows have different lengths; only column 2 is read by the shown code.
        layoutTable = new int[][]{{-1, 42, 0, 1, 4, 1, 7, 8, 6, 5, 10, 10, 8, 12, 9, 11, 12, -1}, {0, 4, 1, 3, 18, -1, 19, -1},
                {1, 17, 2, 2}, {-1, 244, 3, 0}, {0, 324, 4, 2}, {0, 257, 5, 2}, {-1, 321, 6, 0}, {1, 7, 7, 3},
                {0, 7, 0, 2, 270, 1, 272, 1}, {7, 7, 9, 3, 317, -1, 318, -1}, {0, 10, 10, 2}, {0, 9, 11, 2},
                {0, 8, 12, 2}, {-1, -1, 13, 2}, {-1, 336, 14, 2}};
        DANCE_MOVES = new int[]{10, 0, 0, 303, 313, 6, 11, 0, 0, 304, 314, 7, 7, 2, 0, 297, 307, 0, 8, 2, 0, 300, 310, 3, 9, 2, 2,
                305, 315, 8, 7, 3, 0, 298, 308, 1, 8, 3, 0, 301, 311, 4, 9, 3, 1, 306, 316, 9, 7, 0, 0, 299, 309, 2, 8,
                0, 0, 302, 312, 5};
        loadingDone = false;
        infoText = null;
        delayTimer = -1;
        blinkPhase = 0;
        missCount = 0;
        lastKey = 0;
        BONUS_TEXT_IDS = new int[]{337, 343, 349, 355, 359, 363, 369, 375, 380, 386, 391, 397};
        bonusIndex = 0;
        bonusTimer = 0;
        byte[] stepLengths = {9, 9, 8, 9, 9, 4, 9, 9, 3, 3, 3, 3, 15};
        songStartTime = 0L;
        scoreText = "";
        GRADE_TEXT_IDS = new int[]{200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215};
        MODE_TEXT_IDS = new int[]{216, 223, 223, 218, 219, 220, 221, 222};
        historyCount = 0;
        history = new int[50];
        historyIndex = 0;
        menuItemCount = 0;
        CROWD_FRAMES = new int[]{29, 34, 35, 30, 36, 36, 31, 37, 37, 32, 38, 38, 32, 39, 39, 33, 40, 40, 33, 41, 41};
        crowdTimer = 0;
        crowdFrame = 0;
        comboCount = 0;
        comboCount2 = 0;
        bonusCounter = 0;
        bestCount = 0;
        hasBonus = false;
        hasShield = false;
        HP_BAR_BORDER = 25;
        // 176 minus twice the border of 25 gives 126, ending at HP_BAR_RIGHT of 151.
        HP_BAR_MAX_WIDTH = 176 - (HP_BAR_BORDER << 1);
        HP_BAR_LEFT = HP_BAR_BORDER;
        HP_BAR_RIGHT = 176 - HP_BAR_BORDER;
        HP_BAR_TOP = HP_BAR_BORDER;
        hpValue = 0;
        hpVisible = true;
        firstRun = true;
        bufferImages = new Image[2];
        frameCounter = 0;
        CURVE_X = new int[]{176, 162, 154, 148, 144, 142, 140, 138, 139, 140, 140, 142, 142};
        CURVE_Y = new int[]{122, 132, 140, 146, 152, 158, 164, 170, 176, 182, 190, 200, 208};
        curveIndex = 0;
        curveA = null;
        curveB = null;
        msgId = 0;
        levelCount = 0;
        levelOffset = 0;
        levelPos = 0;
        stepCursor = 0;
        stageHeight = 0;
        stageSelection = -1;
        resultValues = new int[3];
        int[] resultTextIds = {276, 277, 279};
        short[] dialogBox = {350, 0, 5, 17, 0, 350, 5, 0};
        textBuffer = new StringBuffer(20);
        textLength = 0;
        iconIndex = -1;
        selectedItem = -1;
        column2 = -1;
        displayColumn = -1;
        highlightIndex = -1;
        samePlayerCount = 0;
        ocCount = 0;
        lastHighlight = -1;
        // With 20 tracks and 14 songs: tracks start at 37, songs at 37 + 80 = 117, options at 131,
        // and the record holds 132 slots.
        TRACK_RECORD_START = 17 + TRACK_COUNT;
        SONG_RECORD_START = TRACK_RECORD_START + (TRACK_COUNT << 2);
        OPTIONS_RECORD = SONG_RECORD_START + SONG_COUNT;
        RECORD_SIZE = OPTIONS_RECORD + 1;
        recordLoaded = false;
        recordValue = 0;
        recordIndex = 0;
        recordCount = 0;
        buttonRowHeight = 0;
        menuPage = 1;
        shakeOffset = 0;
        shakeRange = 4;
        delayTimer2 = 0;
        hasWaves = false;
        screenTimer = 0;
        infoPanelItem = -1;
        bufferGraphics = null;
        backGraphics = null;
        dialogBlock = null;
        dialogX = 0;
        dialogY = 0;
        int[] moveOrder = {0, 2, 1, 3, 5, 7, 3, 6};
        channelVolumes = new int[]{0, 0, 0};
        channelActive = new boolean[]{false, false, false};
        channelIndex = 0;
        // Must be set before soundData is sized just below, which gives seven sound slots.
        // Changing soundCount later does not resize the array.
        soundCount = 7;
        soundData = new byte[soundCount][];
        currentSound = -1;
        pendingSound = -1;
        loopSound = -1;
        lastSound = -1;
        queuedSound = -1;
        lastTime = -1L;
        careerMode = false;
        soundEnabled = false;
        menuFrame = 0;
        fileName = null;
        (new String[1])[0] = "/1";
    }

    /**
     * Passes both objects unchanged to GameCanvas.
     */
    Game(Object midletObject, Object displayObject) {
        super(midletObject, displayObject);
    }

    /**
     * Uses offset 0, so the cache slot is the block id itself.
     */
    private static SpriteSheet loadBlock(int blockId, boolean buildPalettes) {
        return loadBlockAt(blockId, 0, buildPalettes);
    }

    // Returns the cached sheet when caching is on; otherwise loads it and, if asked, prebuilds every palette.
    private static SpriteSheet loadBlockAt(int blockId, int offset, boolean buildPalettes) {
        // A cached sheet comes back as the same instance, whatever buildPalettes asks for. blockCache
        // must already be allocated and cover offset + blockId whenever cacheBlocks is on.
        if (cacheBlocks && blockCache[offset + blockId] != null) {
            return blockCache[offset + blockId];
        }
        // A fresh sheet is built from GameCanvas.loadData whenever caching is off or the slot is
        // empty.
        SpriteSheet block = new SpriteSheet();
        block.load(GameCanvas.loadData(blockId), 0);
        // freeCacheData is called only after the loop has built every palette the sheet reports.
        if (buildPalettes) {
            for (int palette = 0; palette < block.paletteCount; ++palette) {
                block.buildCache(palette, 0, -1, -1);
            }
            block.freeCacheData();
        }
        if (cacheBlocks) {
            blockCache[offset + blockId] = block;
        }
        return block;
    }

    /**
     * Takes the full slot index, offset already added; the next cached load of that slot reads the
     * data again.
     */
    private static void releaseBlock(int index) {
        blockCache[index] = null;
    }

    // Copies the (time, value, duration) entries between the two times, clipping the last duration to the end time.
    private static int[] selectEntries(int dataIndex, long fromTime, long toTime) throws Exception {
        int first = 0;
        int end = 0;
        int[] table = readDeltaTable(dataIndex, true);

        for (int entry = 0; entry < table.length / 3; ++entry) {
            if (table[entry * 3] <= fromTime) {
                first = entry * 3;
            }

            if (table[entry * 3] <= toTime) {
                end = entry * 3 + 3;
                // Shortens any entry still running at toTime, including ones before first that are
                // not copied.
                if (toTime < table[entry * 3] + table[entry * 3 + 2]) {
                    table[entry * 3 + 2] = (int) (toTime - table[entry * 3]);
                }
            }
        }

        int[] result = new int[end - first];
        System.arraycopy(table, first, result, 0, result.length);
        return result;
    }

    /**
     * Resets splashTimer so the splash counts from zero once the image is ready.
     */
    private static void loadGameImage() throws Exception {
        gameImage = Image.createImage("/gameloft.png");
        splashTimer = 0;
    }

    private static void releaseGameImage() {
        gameImage = null;
    }

    /**
     * The frame that crosses 3500 ms still draws the splash before state 1 takes over.
     */
    private static void updateSplash() throws Exception {
        splashTimer += GameCanvas.frameTime;
        if (splashTimer > 3500) {
            GameCanvas.state = 1;
        }

        drawSplash();
    }

    /**
     * Fills the screen white, then centers gameImage, which loadGameImage must have set.
     */
    private static void drawSplash() throws Exception {
        GameCanvas.setColor(16777215);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.drawImage(gameImage, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void updateSoundPrompt() throws Exception {
        // Both keys go to state 5 and stamp lastTime; only soundEnabled differs. Without a key press the
        // menu is redrawn.
        if (GameCanvas.isKeyPressed(19)) {
            lastTime = GameCanvas.currentTime;
            GameCanvas.state = 5;
            soundEnabled = false;
        } else if (GameCanvas.isKeyPressed(18)) {
            lastTime = GameCanvas.currentTime;
            GameCanvas.state = 5;
            soundEnabled = true;
        } else {
            drawSoundPrompt();
        }

    }

    /**
     * The background fill uses whatever color was set last, as no color is set here.
     */
    private static void drawSoundPrompt() throws Exception {
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        drawWrappedText(0, GameCanvas.getString(6), GameCanvas.getScreenWidth() >> 1, 20, 174, GameCanvas.getScreenHeight(), 0, 17);
        drawTextAt(1, GameCanvas.getString(7), GameCanvas.getScreenWidth() >> 1, 103, 3);
        drawTextAt(0, GameCanvas.getString(8), 0, GameCanvas.getScreenHeight(), 36);
        drawTextAt(0, GameCanvas.getString(9), GameCanvas.getScreenWidth() - 1, GameCanvas.getScreenHeight(), 40);
    }

    /**
     * fadeActive clears only once both animations have finished; while it is false, unfinished
     * animations do not advance here.
     */
    private static void updateFades() {
        if (fadeTarget.isFinished() && bottomBar.isFinished()) {
            fadeActive = false;
        } else if (fadeActive) {
            fadeTarget.update(GameCanvas.frameTime);
            bottomBar.update(GameCanvas.frameTime);
        }

    }

    /**
     * Advances each animation on its own until it finishes, whatever fadeActive holds.
     */
    private static void tickFades() {
        if (!fadeTarget.isFinished()) {
            fadeTarget.update(GameCanvas.frameTime);
        }

        if (!bottomBar.isFinished()) {
            bottomBar.update(GameCanvas.frameTime);
        }

    }

    /**
     * Palette 1 while shakeActive, else 0; frames 0 and 1 are each painted at both bottom corners.
     */
    private static void drawButtons() throws Exception {
        if (shakeActive) {
            blockCache[4].setPalette(1);
        } else {
            blockCache[4].setPalette(0);
        }

        blockCache[4].paintFrame(GameCanvas.graphics, 0, 0, GameCanvas.getScreenHeight(), 1);
        blockCache[4].paintFrame(GameCanvas.graphics, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0);
        blockCache[4].paintFrame(GameCanvas.graphics, 1, 0, GameCanvas.getScreenHeight(), 1);
        blockCache[4].paintFrame(GameCanvas.graphics, 1, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0);
    }

    /**
     * Rate-limits vibration. A 100 ms call at time 1000 blocks further calls until the time passes
     * 1200. A failed call leaves vibrateUntil unchanged, so the next call tries again.
     */
    private static void vibrate(int duration) {
        if (vibrationEnabled && vibrateUntil < GameCanvas.currentTime) {
            try {
                GameCanvas.display.vibrate(duration);
                vibrateUntil = GameCanvas.currentTime + (duration << 1);
            } catch (Exception exception) {
                new StringBuffer().append("systemVibrate Exception: ").append(exception.toString());
            }
        }

    }

    /**
     * Only modes 2, 3 and 9 react; each clears paused2 and blinkCounter and opens state 7 with a
     * zero timer, so setScreen picks new texts.
     */
    private static void onStateChange() {
        switch (gameMode) {
            case 2:
            case 3:
            case 9:
                // Mode 9 clears careerMode and mode 2 sets it; mode 3 keeps whatever was
                // last chosen before showing state 7.
                if (gameMode == 9) {
                    careerMode = false;
                } else if (gameMode == 2) {
                    careerMode = true;
                }

                paused2 = false;
                blinkCounter = 0;
                setScreen(7, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Runs a frame update only in state 6.
     */
    private static void processPhase() throws Exception {
        if (GameCanvas.state != 6) {
            return;
        }
        updateFrame();
    }

    /**
     * Clears the old texts and keys before switching state; with a zero timer in state 7, a
     * non-negative randomValue picks one of ten tips, ids 285 to 294.
     */
    private static void setScreen(int screenState, int screenTime) {
        prepareScreen(-1);
        clearMessages();
        GameCanvas.state = screenState;
        screenTimer = screenTime;
        if (GameCanvas.state == 7 && screenTimer == 0) {
            tipText = GameCanvas.getString(285 + GameCanvas.randomValue % 10);
            promptText = GameCanvas.getString(295);
            // Example: songIndex 1 reads TRACK_TABLE[5] as 2, LEVEL_DATA[8] as 1, and
            // SONG_NAME_IDS[1] as 217.
            if (careerMode) {
                songName = GameCanvas.getString(SONG_NAME_IDS[LEVEL_DATA[TRACK_TABLE[songIndex * 5] * 4]]);
            } else {
                songName = GameCanvas.getString(SONG_NAME_IDS[chosenSong]);
            }
        }

        textJitter = 0;
        loadProgress = 0;
    }

    /**
     * With tipText null, drawMessages falls back to infoText centered on screen.
     */
    private static void clearMessages() {
        tipText = null;
        promptText = null;
        songName = null;
        GameCanvas.resetKeys();
    }

    /**
     * Needs 25 ticks of screenTimer in state 7 plus a negative key state at index 5; the same
     * threshold makes drawMessages show the prompt.
     */
    private static void checkFinish() {
        if (GameCanvas.state == 7 && screenTimer >= 25 && GameCanvas.keyStates[5] < 0) {
            clearMessages();
            GameCanvas.state = 8;
        }

    }

    private static void drawMessages() throws Exception {
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.setColor(255);
        // Bar width is loadProgress percent of the screen: 50 on a 176-wide screen fills 88 pixels.
        GameCanvas.fillRect(0, 166, loadProgress * GameCanvas.getScreenWidth() / 100, 5);
        GameCanvas.setColor(16777215);
        GameCanvas.drawRect(0, 166, GameCanvas.getScreenWidth() - 1, 5);
        // Once the threshold is met, the jittering prompt replaces infoText at the bottom.
        if (tipText != null) {
            if (GameCanvas.state == 7 && screenTimer >= 25) {
                // Parsed as (textJitter + 1) & 3, so the offset cycles 0, 1, 2, 3, 0.
                textJitter = textJitter + 1 & 3;
                drawTextAt(0, promptText, (GameCanvas.getScreenWidth() >> 1) + textJitter, 186 + textJitter, 3);
            } else {
                drawTextAt(0, infoText, GameCanvas.getScreenWidth() >> 1, 186, 3);
            }

            drawWrappedText(0, songName, GameCanvas.getScreenWidth() >> 1, 15, GameCanvas.getScreenWidth() - 2, GameCanvas.getScreenHeight(), 0, 3);
            drawWrappedText(0, tipText, GameCanvas.getScreenWidth() >> 1, 30, GameCanvas.getScreenWidth() - 2, GameCanvas.getScreenHeight(), 0, 17);
        } else {
            drawTextAt(0, infoText, (GameCanvas.getScreenWidth() >> 1) + textJitter, (GameCanvas.getScreenHeight() >> 1) + textJitter, 3);
        }

    }

    /**
     * Drawing comes before checkFinish, so the frame that leaves state 7 still shows the texts.
     */
    private static void renderFrame() throws Exception {
        drawMessages();
        prepareScreen(-1);
        checkFinish();
    }

    /**
     * Also clears the selection, so updateActive skips the panel until selectItem is called.
     */
    private static void resetTimers() throws Exception {
        titleY = 2;
        selectedIndex = -1;
    }

    private static void resetCounter() {
        titleY = 2;
    }

    /**
     * Each selection restarts paging at the top with a fresh idle timer.
     */
    private static void selectItem(int index) {
        selectedIndex = index;
        scrollPos = 0;
        idleTicks = 0;
        // No selection, and layout type 2, both give zero text lines, so one press moves straight on.
        if (selectedIndex == -1 || layoutTable[gameMode][2] == 2) {
            textLines = 0;
        } else {
            // Wraps to half the screen width minus 4; the first value returned is the line count.
            short[] wrapped = font.wrapText(buildAboutText(selectedIndex), (GameCanvas.getScreenWidth() >> 1) - 4);
            textLines = wrapped[0];
        }

    }

    /**
     * idleTicks adds frame time; each page step resets it to zero.
     */
    private static void updatePaging() throws Exception {
        idleTicks += GameCanvas.frameTime;
        // Paging waits 500 ms after the last step, unless the text is short (10 lines or less).
        // With 35 lines, presses move scrollPos from 0 to 10, 20 and 30; at 30 only 5
        // remains, so the next level starts.
        if ((idleTicks > 500 || textLines <= 10) && (GameCanvas.keyStates[5] < 0 || GameCanvas.isKeyPressed(18))) {
            if (10 >= textLines - scrollPos) {
                nextLevel();
            } else {
                scrollPos += 10;
                idleTicks = 0;
            }
        }

    }

    /**
     * Slides titleY down in fifths of its target, then hands off to paging. On a 208-pixel-high
     * screen the target is 52 - 13 + 20 = 59 and the step 11: from 2 it goes 13, 24, 35, 46, 57,
     * then 68 clamps to 59 and the method returns without paging that frame.
     */
    private static void updateInfoPanel() throws Exception {
        if (titleY < (GameCanvas.getScreenHeight() >> 2) - (GameCanvas.getScreenHeight() >> 4) + 20) {
            titleY += ((GameCanvas.getScreenHeight() >> 2) - (GameCanvas.getScreenHeight() >> 4) + 20) / 5;
            if (titleY > (GameCanvas.getScreenHeight() >> 2) - (GameCanvas.getScreenHeight() >> 4) + 20) {
                titleY = (GameCanvas.getScreenHeight() >> 2) - (GameCanvas.getScreenHeight() >> 4) + 20;
                return;
            }
        } else if (GameCanvas.state == 6) {
            // Read as comboCount 2, comboCount 1, or (layout type 2 and panelMode not 1); any of
            // these holds the panel on its current page.
            if (comboCount == 2 || comboCount == 1 || layoutTable[gameMode][2] == 2 && panelMode != 1) {
                return;
            }

            updatePaging();
        }

    }

    /**
     * Nothing is updated or drawn while selectedIndex is -1.
     */
    private static void updateActive() throws Exception {
        if (selectedIndex == -1) {
            return;
        }

        updateInfoPanel();
        drawInfoPanel();
    }

    /**
     * Sets cursorDelay and delayTimer to -1 and clears the selection through resetTimers.
     */
    private static void resetGame() throws Exception {
        clearLaneCounts();
        blinkTimer = 0;
        cursorDelay = -1;
        delayTimer = -1;
        blinkPhase = 0;
        blinkTimer2 = 0;
        resetTimers();
        if (hasWaves) {
            clearWaves();
        }

    }

    /**
     * Allocates 16 slots on first use and zeroes them in place after that; slot 2 ends at -1
     * either way.
     */
    private static void clearLaneCounts() {
        if (laneCounts == null) {
            laneCounts = new int[16];
        } else {
            for (int i = 0; i < laneCounts.length; ++i) {
                laneCounts[i] = 0;
            }
        }

        laneCounts[2] = -1;
    }
}
