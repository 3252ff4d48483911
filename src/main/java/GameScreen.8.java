import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Game canvas: runs and draws one frame of the current game state.
public final class GameScreen extends GameCanvas {
    /**
     * Cleared by loading step 0 of state 5 along with the other per-level references.
     */
    private static boolean levelLoaded = false;
    // currently selected level index (0-based)
    private static int levelIndex2 = 0;
    private static String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9"};
    /**
     * Index of the four-int group in packRanges whose first and last level contain levelIndex2.
     * Set when the save is read and used for pack titles.
     */
    private static int packIndex = 0;
    // per pack: first level, last level, title text id, subtitle text id
    private static int[] packRanges = {
            0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236,
            6, 7, 227, 237, 8, 9, 228, 238, 10, 11, 229, 239,
            12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242,
            18, 19, 233, 243
    };
    // per bonus track: song index, length in ms, 120
    private static int[] levelData2 = {
            0, 86000, 120, 1, 86000, 120, 2, 96000, 120, 3, 96000, 120,
            4, 91000, 120, 5, 91000, 120, 6, 96000, 120, 7, 96000, 120,
            8, 88000, 120, 9, 88000, 120, 10, 86000, 120, 11, 87000, 120
    };
    // number of main levels
    private static int entryCount = stageData.length / 5;
    private static int[] itemIds = {216, 217, 218, 219, 220, 222};
    // number of bonus levels
    private static int entryCount2;
    private static int[] flags;
    private static int[] laneProbeA;
    private static int[] hitTimes;
    private static int[] laneProbeC;
    private static SpriteSheet[] digitSprites;
    private static SpriteSheet currentSprite;
    private static Animation leftMarker;
    private static Animation comboTween;
    /**
     * Frames left to redraw after a key press. It is set to 3 on a key and counts down once per
     * frame.
     */
    private static int frameDelay;
    private static Image backgroundImage;
    private static int frameCounter2;
    private static Animation[] gauges;
    private static Animation centerSprite;
    private static Animation bonusTween;
    private static Animation optionPanel;
    private static boolean effectsActive;
    /**
     * Soft-key layout drawn after the state switch: 0 left frame 2; 1 frame 2 on both sides; 2
     * left frame 2 plus right frame 3; 3 right frame 3; 4 right frame 2; 6 left frame 4; 7 left
     * frame 5. Any other value draws nothing, and -1 means the menu picks a layout on its next
     * frame.
     */
    private static int limit;
    private static int currentIndex;
    private static int cursorIndex;
    /**
     * One row per screen: index 1 is the title text id (-1 for none) and index 2 the screen type.
     * From index 4 come pairs whose first value is a text id, so a row of length n has (n - 4) / 2
     * entries.
     */
    private static final int[][] levelDefs;
    private static boolean introDone;
    /**
     * Screen to enter after the next load; -1 means screen 0.
     */
    private static int nextState;
    private static int tick;
    private static int loadProgress;
    private static String messageText;
    private static int hintCount;
    private static int animTick;
    private static int hintTextId;
    private static int phaseB;
    private static int menuY;
    private static SpriteSheet[] enemySprites;
    private static int scrollOffset;
    private static int delayTicks;
    private static int bonusCounter;
    private static int newFlag;
    private static int blinkTimer;
    private static int xOffset;
    private static int dragMax;
    private static int dragStep;
    private static int comboLevel;
    private static boolean blinking;
    private static int blinkCounter;
    private static byte menuType;
    private static int menuRow;
    private static int frameSlice;
    private static int[] scores;
    private static int[] levelStatus;
    private static int[] bonusScores;
    private static int[] bonusStatus;
    private static int displayScore;
    private static boolean graphicsReady;
    private static boolean frozen;
    private static boolean recalcSatisfaction;
    private static boolean hasPendingPack;
    /**
     * Digits typed so far for the key codes checked at the end of each frame.
     */
    private static int inputBuffer;
    /**
     * Code input is handled only while this is non-zero. It is set to 10000 when the save is read.
     */
    private static int inputScale;
    /**
     * Time at the start of the frame, used for the debug FPS figure.
     */
    private static long frameStart;
    private static String debugText;
    private static int frameCount;
    /**
     * Page start indices into the info texts 44..197. Each page runs up to the next entry, and the
     * last entry is 198.
     */
    private static int[] lineBreaks;
    private static int itemTotal;
    private static int maxIndex;
    /**
     * Bit set of the achievements already earned. Each bit is set only once, and the same bit is
     * also set in bestLevel.
     */
    private static int effectSeedA;
    private static int bestLevel;
    private static SpriteSheet[] backLayers;
    private static int auxX;
    private static int auxY;
    private static int pageScroll;
    private static int lastSelection;
    private static int chosenSlot;
    private static int altIndex;
    private static int lastLevel;
    private static int sessionCount;
    private static int accumulated;
    private static int infoIndex;
    private static SpriteSheet textRenderer;
    private static SpriteSheet hudFont;
    private static Animation leftEffect;
    private static Animation pointerShadow;
    private static int lastState;
    private static int rankIndex;
    private static boolean ballLaunched;
    private static boolean pausedFlag;
    private static int effectMode;
    private static int prevState;
    private static int effectTimer;
    private static int effectFrame;
    private static int effectStep;
    private static boolean showDebug;
    private static boolean showTiming;
    private static Animation[] dropSprites;
    private static int dropCount;
    private static boolean graphicsReadyFlag;
    private static int subState;
    private static int subCounter;
    private static int speedLevel;
    /**
     * Negative before the song starts (lead-in), then milliseconds into the song.
     */
    private static long elapsedMs;
    private static long startMs;
    /**
     * -1 while the song counts as passed; any other value marks a failed run, which is neither
     * scored nor saved.
     */
    private static long failMs;
    private static int completedCount;
    private static int eventCount;
    private static int baseValue;
    private static int satisfaction;
    private static boolean bonusActive;
    private static int energyGoal;
    private static int bonusTimer;
    private static int[] balanceTable;
    private static int selectedItem;
    private static int flashState;
    private static int energyState;
    private static StringBuffer debugBuffer;
    private static int pageIndex;
    private static int screenState;
    /**
     * Text id shown over the result screen, or -1 for none.
     */
    private static int nextDelay;
    private static int scoreOffset;
    private static int bonusOffset;
    private static int checksumOffset;
    private static int bonusScoreOffset;
    private static boolean extraEnabled;
    private static int bonusTotal;
    private static int lastLevelFlag;
    private static boolean musicOn;
    private static Animation cursorLeft;
    private static Animation cursorRight;
    private static Animation arrowUp;
    private static Animation arrowDown;
    private static Animation highlightA;
    private static Animation highlightB;
    private static int menuMode;
    private static int animFrame;
    private static int inputTimeout;
    private static int[] sparkleData;
    private static boolean finalStage;
    private static int introState;
    private static int introTimer2;
    private static int introTimer;
    private static SpriteSheet backdrop;
    private static int subStep;
    private static SpriteSheet cursorSprite;
    private static int enemyTotal;
    private static int enemyIndex;
    private static boolean[] laneDone;
    private static int currentTrack;
    private static int resumeTrack;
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
    private static boolean hasAdvanced;
    private static boolean altLabel;
    private static int extraFlag;
    private static String bundlePath;
    private static int difficulty;
    private static SpriteSheet navBar;
    private static SpriteSheet cursorSprite2;
    private static SpriteSheet iconPanel;

    // Runs one frame: updates and draws the current state, then handles cheat codes and the debug overlay.
    final void stepGame() throws Exception {
        // Taken before anything else so the debug FPS covers this whole frame, even when the frame
        // ends in an exception.
        frameStart = System.currentTimeMillis();
        try {
            // Decrement first, then reload on a key, so a key press keeps frameDelay above 0 for
            // that frame and the next two (3, 2, 1). On the third frame after it, the value is 0.
            if (frameDelay > 0) {
                frameDelay--;
            }

            if (GameCanvas.keyPressed) {
                frameDelay = 3;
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
                    if (GameCanvas.resourceEntries == null) {
                        // Keep whatever stream is current so the helpers' shared stream can be
                        // pointed at the index pack and restored afterwards.
                        InputStream realIs = GameCanvas.resourceStream;
                        GameCanvas.resourceStream = GameCanvas.openResource(packPath);
                        int entryTotal = GameCanvas.readLength();
                        GameCanvas.resourceEntries = new byte[entryTotal][];
                        for (int ei = 0; ei < entryTotal; ++ei) {
                            int entryLen = GameCanvas.readLength();
                            GameCanvas.resourceEntries[ei] = new byte[entryLen];
                            GameCanvas.readFully(GameCanvas.resourceEntries[ei], 0, entryLen);
                        }

                        // A failed close is ignored because every entry is already in memory.
                        try {
                            GameCanvas.resourceStream.close();
                        } catch (Exception e) {
                        }

                        GameCanvas.resourceStream = realIs;
                    }

                    // Splash image drawn centred by state 11 for 3.5 s. It is dropped again when
                    // state 1 finishes.
                    backgroundImage = Image.createImage("/gameloft.png");
                    frameCounter2 = 0;
                    digitSprites = new SpriteSheet[17];
                    GameCanvas.gameState = 11;
                    // Returns rather than breaks, so this frame skips the soft-key bar, the code
                    // input and the debug overlay.
                    return;
                }

                case 1: {
                    GameCanvas.gameState = 12;
                    hasAdvanced = true;
                    scores = new int[entryCount];
                    levelStatus = new int[entryCount];
                    bonusScores = new int[entryCount2];
                    bonusStatus = new int[entryCount2];
                    displayScore = 0;
                    graphicsReady = false;
                    frozen = false;
                    recalcSatisfaction = false;
                    hasPendingPack = false;
                    inputBuffer = 0;
                    inputScale = 1;
                    // 1 multiplied by 10 four times gives 10000. All the codes compared at the end
                    // of the frame have five digits.
                    for (int s = 1; s < 5; ++s) {
                        inputScale *= 10;
                    }

                    // Both fonts are built only the first time. Pack "/1" holds the text font in
                    // entries 3 (image) and 4 (glyph table) and the HUD font in entries 5 and 6.
                    if (textRenderer == null) {
                        GameCanvas.openPack("/1");
                        SpriteSheet font = new SpriteSheet();
                        short[] glyphData = (short[]) GameCanvas.readPackObject(4);
                        font.load(GameCanvas.readPackEntry(3), 0);
                        // Glyph table layout: a count, then two shorts per character. For a count
                        // of 60, the first extra entry starts at pos 121.
                        font.charCount = glyphData[0];
                        font.charMap = new short[font.charCount][];
                        int pos = 1;
                        for (int ci = 0; ci < font.charCount; ci++) {
                            font.charMap[ci] = new short[2];
                            font.charMap[ci][0] = glyphData[pos++];
                            font.charMap[ci][1] = glyphData[pos++];
                        }
                        // extra entries: character index, pair count, then the pairs
                        while (pos < glyphData.length) {
                            short glyph = glyphData[pos++];
                            short pairs = glyphData[pos++];
                            short[] entry = new short[(pairs << 1) + 2];
                            entry[0] = font.charMap[glyph][0];
                            entry[1] = font.charMap[glyph][1];
                            for (int pi = 0; pi < pairs; pi++) {
                                entry[(pi << 1) + 2] = glyphData[pos++];
                                entry[(pi << 1) + 3] = glyphData[pos++];
                            }
                            font.charMap[glyph] = entry;
                        }
                        // Metrics come from frame 0: value 0 is negated for the ascent, value 1 is
                        // the descent, and value 2 minus value 1 is the line spacing. Values -8, 2
                        // and 4 give ascent 8, descent 2, height 10 and spacing 2.
                        font.ascent = -font.getFrameValue(0, 0);
                        font.descent = font.getFrameValue(0, 1);
                        font.lineSpacing = font.getFrameValue(0, 2) - font.getFrameValue(0, 1);
                        font.lineHeight = font.ascent + font.descent;
                        // The space width is the measured width of the glyph mapped to character
                        // 32.
                        font.spaceWidth = font.measureFrame(font.charFrame(32), 0);
                        textRenderer = font;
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
                        extraEnabled = true;
                    } else {
                        new StringBuffer().append("Invalid RMS data, expected version 101 (stored version is ").append(config[0]).append(")");
                        loadDefaults();
                        config = GameCanvas.loadRecord("DJ_LEGENDS");
                    }

                    // Record layout: byte 0 is the version, 1 the music flag, 2 lastLevelFlag, 3
                    // levelIndex2, 4 extraFlag. Bytes 5-8, 9-12 and 13-16 hold three little-endian
                    // ints, and bytes from 17 hold one status byte per main level.
                    musicOn = config[1] == 1;
                    extraFlag = config[4];
                    lastLevelFlag = config[2];
                    levelIndex2 = config[3];
                    // Each byte is masked with 255 because Java bytes are signed. Bytes E8 03 00
                    // 00 give 232 + 3 * 256 = 1000, but unmasked, E8 would sign-extend to -24 and
                    // set every high bit.
                    bonusTotal = config[5] & 255;
                    bonusTotal |= (config[6] & 255) << 8;
                    bonusTotal |= (config[7] & 255) << 16;
                    bonusTotal |= (config[8] & 255) << 24;
                    effectSeedA = config[9] & 255;
                    effectSeedA |= (config[10] & 255) << 8;
                    effectSeedA |= (config[11] & 255) << 16;
                    effectSeedA |= (config[12] & 255) << 24;
                    bestLevel = config[13] & 255;
                    bestLevel |= (config[14] & 255) << 8;
                    bestLevel |= (config[15] & 255) << 16;
                    bestLevel |= (config[16] & 255) << 24;
                    // packRanges holds four ints per pack, so there are 10 packs. Level 5 falls in
                    // 4..5 and selects pack 2. With no match, packIndex keeps its previous value.
                    for (int i = 0; i < packRanges.length / 4; ++i) {
                        if (levelIndex2 >= packRanges[i << 2] && levelIndex2 <= packRanges[(i << 2) + 1]) {
                            new StringBuffer().append("Pack Found = ").append(i);
                            packIndex = i;
                            break;
                        }
                    }

                    for (int i = 0; i < entryCount; ++i) {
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

                    // Bonus entries use bonusOffset for status and bonusScoreOffset for 4-byte
                    // scores. entryCount2 must match the layout that was saved.
                    for (int i = 0; i < entryCount2; ++i) {
                        bonusStatus[i] = config[bonusOffset + i];
                        bonusScores[i] = config[bonusScoreOffset + (i << 2)] & 255;
                        bonusScores[i] |= (config[bonusScoreOffset + (i << 2) + 1] & 255) << 8;
                        bonusScores[i] |= (config[bonusScoreOffset + (i << 2) + 2] & 255) << 16;
                        bonusScores[i] |= (config[bonusScoreOffset + (i << 2) + 3] & 255) << 24;
                    }

                    menuType = config[checksumOffset];
                    // displayScore was just set to 0, so this is index 1. packRanges[1] is the
                    // last level of the first pack.
                    int packOffset = (displayScore << 2) + 1;

                    // Keeps the largest field 2 of stageData (five ints per level) over levels 0
                    // to packRanges[1], then subtracts one. Values 3 and 5 give 4. sessionCount is
                    // not cleared first, so a larger earlier value stays.
                    for (int i = 0; i <= packRanges[packOffset]; ++i) {
                        int levelOffset = stageData[i * 5 + 2];
                        if (sessionCount < levelOffset) {
                            sessionCount = levelOffset;
                        }
                    }

                    --sessionCount;
                    initSession();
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
                                    String pGOPERATOR = PromoLoader.midlet.getAppProperty("URL-OPERATOR");
                                    if (PromoLoader.isValidUrl(pGOPERATOR, 7)) {
                                        PromoLoader.operatorUrl = pGOPERATOR;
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

                            String promoVersion = PromoLoader.version;
                            new StringBuffer().append(promoVersion).append("");
                        }
                    }

                    // difficulty is taken from the promo loader's mode after setup.
                    difficulty = PromoLoader.getMode();
                    GameCanvas.gameState = 12;
                    // The splash image is no longer drawn after state 11, so the reference is
                    // dropped.
                    backgroundImage = null;
                    GameCanvas.loadTextPack(bundlePath, 0);
                    infoIndex = -1;
                    break;
                }

                case 5: {
                    // Loading runs one step per frame so the progress bar can redraw between
                    // steps. Steps 2 and 15 and above do no work.
                    int nextStep = subStep;
                    switch (nextStep) {
                        case 0:
                            // Step 0 drops every per-level reference so the memory can be
                            // reclaimed before the next set is loaded. The digit array itself is
                            // kept and only its entries are cleared.
                            releasePlayer();
                            loadProgress = 0;
                            levelLoaded = false;
                            gauges = null;
                            currentSprite = null;
                            leftMarker = null;
                            comboTween = null;
                            centerSprite = null;
                            bonusTween = null;
                            optionPanel = null;
                            leftEffect = null;
                            pointerShadow = null;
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
                            int width = 0;
                            boolean isHexColor = false;
                            short lastWidth = 0;
                            // Builds pages over info texts 44..197, with up to 8 width units per
                            // page. Widths 3, 4 and 2 fill one page with 7 units, and the third
                            // text starts a new page at width 2. lineBreaks needs room for every
                            // page start plus the 198 end marker.
                            lineBreaks[0] = 44;
                            itemTotal = 1;
                            frameCount = 0;

                            short[] dynamicPos;
                            for (int j = 44; j < 198; ++j) {
                                String text = getInfoText(j);
                                boolean isNewline = text.equals("\\N") || text.equals("\\n");
                                if (!isNewline) {
                                    dynamicPos = textRenderer.wrapText(text, GameCanvas.screenWidth);
                                    if (width + dynamicPos[0] > 8) {
                                        // When the previous text starts with "\1", the page starts
                                        // one entry earlier so that text moves to the new page
                                        // with its follower, and the width includes both.
                                        if (isHexColor) {
                                            lineBreaks[itemTotal++] = j - 1;
                                            width = lastWidth + dynamicPos[0];
                                        } else {
                                            lineBreaks[itemTotal++] = j;
                                            width = dynamicPos[0];
                                        }

                                        ++frameCount;
                                    } else {
                                        width += dynamicPos[0];
                                    }

                                    lastWidth = dynamicPos[0];
                                    isHexColor = text.startsWith("\\1");
                                } else if (++width > 8) {
                                    if (isHexColor) {
                                        lineBreaks[itemTotal++] = j - 1;
                                        width = lastWidth;
                                    } else {
                                        lineBreaks[itemTotal++] = j + 1;
                                        width = 0;
                                    }

                                    ++frameCount;
                                }
                            }

                            // Closes the last partial page. An empty remainder adds no page.
                            if (width != 0) {
                                lineBreaks[itemTotal++] = 198;
                                ++frameCount;
                            }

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

                            // Positions for the up and down arrows are set when the pause help
                            // page is drawn.
                            arrowUp = new Animation(navBar, 0, 0);
                            arrowUp.setAnimation(2, -1);
                            arrowDown = new Animation(navBar, 0, 0);
                            arrowDown.setAnimation(3, -1);
                            cursorRight = new Animation(navBar, 108, 110);
                            cursorRight.setAnimation(1, -1);
                            cursorLeft = new Animation(navBar, 108, 55);
                            cursorLeft.setAnimation(0, -1);
                            iconPanel = loadSprite(3, true);
                            highlightA = new Animation(iconPanel, 0, 0);
                            highlightA.setAnimation(0, -1);
                            highlightB = new Animation(iconPanel, 0, 0);
                            highlightB.setAnimation(1, -1);
                            cursorSprite2 = loadSprite(4, true);
                            break;

                        case 7:
                            if (enemySprites == null) {
                                // One sprite per id pair in levelDefs[1]; a row of length 10 gives
                                // 3. When the sprites already exist, enemyIndex = enemyTotal makes
                                // steps 8 to 10 load nothing.
                                enemySprites = new SpriteSheet[(levelDefs[1].length - 4) / 2];
                                enemyTotal = enemySprites.length;
                                enemyIndex = 0;
                            } else {
                                enemyIndex = enemyTotal = enemySprites.length;
                            }
                            break;

                        case 8:
                        case 9:
                        case 10:
                            // Steps 8, 9 and 10 load one sprite each, so only the first three
                            // entries get a sprite. Sheets start at pack entry 5.
                            if (enemyIndex < enemyTotal) {
                                enemySprites[enemyIndex] = loadSprite(5 + enemyIndex, true);
                                ++enemyIndex;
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
                            resetSavedCursors();
                            scrollOffset = 0;
                            delayTicks = -1;
                            bonusCounter = -1;
                            newFlag = 0;
                            blinkTimer = 0;
                            menuY = 2;
                            hintTextId = -1;
                            if (finalStage) {
                                introState = 0;
                                initSparkles();
                                setSparkleFrames();
                                introTimer2 = 0;
                            }

                            // Entries with text id 26 are hidden by writing -1 into the shared
                            // levelDefs row. The change persists, so they stay hidden even if the
                            // promo later becomes visible.
                            if (!PromoLoader.isVisible()) {
                                int lvlLen = (levelDefs[currentIndex].length - 4) / 2;

                                for (int i = 0; i < lvlLen; ++i) {
                                    if (!PromoLoader.isVisible() && levelDefs[currentIndex][4 + (i << 1)] == 26) {
                                        levelDefs[currentIndex][4 + (i << 1)] = -1;
                                    }
                                }
                            }

                            if (nextState == -1) {
                                enterState(0);
                            } else {
                                enterState(nextState);
                            }

                            // Consumed here, so the next load returns to screen 0 unless nextState
                            // is set again.
                            nextState = -1;
                            altLabel = altLabel;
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
                            if (currentIndex == 0 && !introDone && currentIndex != 1) {
                                drawMessage();
                            }
                            break;

                        case 14:
                            preparePlayer(0);
                            // If a key is held, playback starts suspended and resumes after 2000
                            // ms without keys; otherwise track 0 plays at once.
                            if (GameCanvas.keyPressed) {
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
                    nextStep++;
                    if ((loadProgress += 6) > 100 || nextStep == 15) {
                        loadProgress = 100;
                    }

                    subStep = nextStep;
                    limit = -1;
                    updateMessage();
                    // After the first load the intro (state 10) runs once; every later load goes
                    // straight to the menu (state 6).
                    if (subStep >= 15) {
                        if (introDone) {
                            GameCanvas.gameState = 6;
                            limit = -1;
                        } else {
                            GameCanvas.gameState = 10;
                            introDone = true;
                        }

                        loadProgress = 0;
                        subStep = 0;
                        if (holdMs != -1L) {
                            holdMs = -1L;
                        }
                    }
                    break;
                }

                case 6:
                    // Each key press restarts the 2000 ms countdown. Music resumes only on the
                    // frame the countdown crosses zero.
                    if (GameCanvas.keyPressed && inputTimeout <= 0) {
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
                        if (limit == -1) {
                            if (currentIndex != 2 && currentIndex != 7) {
                                limit = 0;
                            } else {
                                limit = 2;
                            }
                        }

                        blinkTimer += GameCanvas.frameTime;
                        // newFlag toggles between 0 and 1 ((newFlag + 1) & 1) every 500 ms, or
                        // every 250 ms on type-2 screens in menu mode 2. On type-2 screens in mode
                        // 5, animFrame advances on each 500 ms toggle.
                        if (levelDefs[currentIndex][2] == 2 && menuMode == 2) {
                            if (blinkTimer >= 250) {
                                newFlag = newFlag + 1 & 1;
                                blinkTimer = 0;
                            }
                        } else if (blinkTimer >= 500) {
                            newFlag = newFlag + 1 & 1;
                            blinkTimer = 0;
                            if (levelDefs[currentIndex][2] == 2 && menuMode == 5) {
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
                        // idle. On screen 7 the chosen slot is then cursorIndex + 2 * lastLevel,
                        // so cursor 1 on page 3 gives 7.
                        if ((currentIndex == 2 || currentIndex == 7 || currentIndex == 9) && delayTicks > -1) {
                            delayTicks += GameCanvas.frameTime;
                            if (delayTicks >= 1000) {
                                delayTicks = -1;
                                if (currentIndex == 7) {
                                    chosenSlot = cursorIndex + 2 * lastLevel;
                                }
                            }
                        }

                        // auxX 1 or 2 means a yes/no prompt is showing, so only the backdrop is
                        // drawn. Screen types 11 and 12 are redrawn only while frameDelay is above
                        // 0.
                        if (auxX != 2 && auxX != 1) {
                            if ((levelDefs[currentIndex][2] != 11 && levelDefs[currentIndex][2] != 12) || frameDelay > 0) {
                                drawBackdrop();
                                String subtitle = null;
                                titleBlock:
                                {
                                    if (currentIndex != 0) {
                                        String title;
                                        // Type-4 screens show string 325 followed by the 1-based
                                        // pack number.
                                        if (levelDefs[currentIndex][2] == 4) {
                                            title = new StringBuffer().append(GameCanvas.getString(325)).append(" ").append(packIndex + 1).toString();
                                        } else if (levelDefs[currentIndex][2] == 0 && currentIndex == 8) {
                                            title = GameCanvas.getString(16);
                                        } else if (currentIndex == 7) {
                                            title = GameCanvas.getString(14);
                                        } else if (currentIndex == 1) {
                                            title = GameCanvas.getString(13);
                                        } else if (currentIndex == 9) {
                                            title = GameCanvas.getString(15);
                                        } else if (levelDefs[currentIndex][2] != 2 && levelDefs[currentIndex][2] != 7) {
                                            if (levelDefs[currentIndex][2] == 1 && !hasAdvanced) {
                                                title = GameCanvas.getString(7);
                                            } else if (levelDefs[currentIndex][2] == 9) {
                                                // Type-9 screens title themselves with the text id
                                                // of the entry under the cursor. The empty subtitle
                                                // still draws, at y 22.
                                                title = GameCanvas.getString(levelDefs[currentIndex][4 + (cursorIndex << 1)]);
                                                subtitle = "";
                                            } else {
                                                // A title id of -1 skips both the title and the
                                                // subtitle.
                                                if (levelDefs[currentIndex][1] == -1) {
                                                    break titleBlock;
                                                }
                                                title = GameCanvas.getString(levelDefs[currentIndex][1]);
                                            }
                                        } else if (levelDefs[currentIndex][2] == 2 && hasAdvanced) {
                                            // Title and subtitle ids are fields 2 and 3 of the
                                            // current pack's packRanges group.
                                            title = GameCanvas.getString(packRanges[(packIndex << 2) + 2]);
                                            subtitle = GameCanvas.getString(packRanges[(packIndex << 2) + 3]);
                                        } else {
                                            title = GameCanvas.getString(packRanges[(packIndex << 2) + 2]);
                                        }

                                        if (levelDefs[currentIndex][2] == 12) {
                                            drawHighlightedText(1, title, 64, 3, GameCanvas.screenWidth, GameCanvas.screenHeight >> 4, 0, 17);
                                        } else {
                                            if (levelDefs[currentIndex][2] != 6) {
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
                                            drawFontText(0, textRenderer, subtitle, 64, 22, 17);
                                        }
                                    }
                                }

                                // On types 1 and 2 the overlay is drawn after the screen so it
                                // ends up on top; other types draw the overlay first.
                                if (levelDefs[currentIndex][2] != 2 && levelDefs[currentIndex][2] != 1) {
                                    drawOverlay();
                                    drawScreen();
                                } else {
                                    drawScreen();
                                    drawOverlay();
                                }

                                if (hintTextId != -1) {
                                    updateTimer();
                                    if ((levelDefs[currentIndex][2] != 2 || menuMode == 1) && levelDefs[currentIndex][2] != 9) {
                                        GameCanvas.graphics.setColor(7557028);
                                        GameCanvas.drawLine(0, 253, GameCanvas.screenWidth, 253);
                                        // The hint appears only once menuY has reached (H >> 2) -
                                        // (H >> 4) + 20. For a 128-pixel screen that is 32 - 8 +
                                        // 20 = 44.
                                        if (menuY == (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) {
                                            String bottomMsg;
                                            if (levelDefs[currentIndex][2] == 6) {
                                                textRenderer.setPalette(1);
                                                textRenderer.drawString(GameCanvas.graphics, getInfoText(hintTextId), 64, 108, 0);
                                            }

                                            if (levelDefs[currentIndex][2] != 2 && levelDefs[currentIndex][2] != 7) {
                                                drawTextCentered(0, getInfoText(hintTextId), GameCanvas.screenWidth >> 2, 112 + ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 >> 1), (GameCanvas.screenWidth >> 1) - 4, (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, hintCount);
                                                // The "..." marker blinks with newFlag and appears
                                                // only after animTick passes 500.
                                                if (animTick > 500 && newFlag == 0) {
                                                    drawText(0, "...", (GameCanvas.screenWidth >> 1) - 4, 112 + ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20) - 6, 24);
                                                }
                                            } else if (menuMode != 3) {
                                                // String 270 or 272 describes the selected song. On
                                                // main levels it depends on whether levelTable field
                                                // 2 of the song is 10; on bonus entries it depends
                                                // on lastSelection.
                                                int sel = 0;
                                                if (hasAdvanced) {
                                                    if (levelTable[(stageData[levelIndex2 * 5] << 2) + 2] == 10) {
                                                        sel = 0;
                                                    } else {
                                                        sel = 2;
                                                    }
                                                } else {
                                                    sel = lastSelection == 0 ? 0 : 2;
                                                }

                                                bottomMsg = GameCanvas.getString(sel + 270);
                                                drawText(0, bottomMsg, 2, 92, 20);
                                                bottomMsg = GameCanvas.getString(274);
                                                drawText(0, bottomMsg, 2, 103, 20);
                                                if (hasAdvanced) {
                                                    bottomMsg = formatNumberWithCommas(scores[levelIndex2]);
                                                    drawText(0, bottomMsg, GameCanvas.screenWidth - 8, 103, 24);
                                                } else {
                                                    // Bonus slots come two per entry. Cursor 1 on page 2
                                                    // with selection 1 is index 2 * (1 + 4) + 1 = 11.
                                                    bottomMsg = formatNumberWithCommas(bonusScores[2 * (cursorIndex + 2 * lastLevel) + lastSelection]);
                                                    drawText(0, bottomMsg, GameCanvas.screenWidth - 8, 103, 24);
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
                        // pending. Screen 10 plays track 0, main levels their levelTable tone, and
                        // bonus entries the song listed in levelData2.
                        if (bonusCounter > 0) {
                            bonusCounter -= GameCanvas.frameTime;
                            if (bonusCounter <= 0) {
                                if (levelDefs[currentIndex][2] != 2 && levelDefs[currentIndex][2] != 7) {
                                    if (currentIndex == 10) {
                                        playTrack(0, -1, 0L);
                                    } else if (hasAdvanced) {
                                        playTone(levelTable[stageData[levelIndex2 * 5] << 2]);
                                    } else {
                                        playTone(levelTable[levelData2[(2 * chosenSlot + lastSelection) * 3] << 2]);
                                    }
                                }

                                bonusCounter = -1;
                            }
                        }

                        if (auxX != 2 && auxX != 1) {
                            updateMenu();
                        } else {
                            updateState();
                            // auxX 3 confirms the prompt: a type-0 screen then resets the game,
                            // and a type-10 screen restores defaults.
                            if (levelDefs[currentIndex][2] == 0) {
                                drawQuestionPrompt(283);
                                if (auxX == 3) {
                                    resetGame();
                                }
                            } else if (levelDefs[currentIndex][2] == 10) {
                                if (auxX == 2) {
                                    drawQuestionPrompt(282);
                                } else if (auxX == 1) {
                                    drawQuestionPrompt(284);
                                    cursorIndex = 0;
                                }

                                if (auxX == 3) {
                                    loadDefaults();
                                    setQuestion(1);
                                }
                            } else if (levelDefs[currentIndex][2] == 2) {
                                drawQuestionPrompt(326);
                            }
                        }
                    }
                    break;

                case 7:
                    // runStep returns the next step number, one call per frame.
                    subStep = runStep(subStep);
                    updateMessage();
                    break;

                case 8:
                    // Lane flags are cleared at the start of every gameplay frame.
                    laneDone[0] = false;
                    laneDone[1] = false;
                    laneDone[2] = false;
                    if (GameCanvas.gameState == 8) {
                        if (limit == -1) {
                            limit = 6;
                        }

                        // Pausing or any key reloads the current song, then opens the pause menu
                        // unless it is already open (effect mode 3).
                        if (GameCanvas.paused || GameCanvas.keyPressed) {
                            System.gc();
                            if (hasAdvanced) {
                                loadTrack(levelTable[stageData[levelIndex2 * 5] << 2]);
                            } else {
                                loadTrack(levelTable[levelData2[levelIndex2 * 3] << 2]);
                            }

                            if (effectMode != 3) {
                                openPauseMenu();
                            }
                        }

                        blinkTimer += GameCanvas.frameTime;
                        if (blinkTimer >= 500) {
                            newFlag = newFlag + 1 & 1;
                            blinkTimer = 0;
                        }

                        switch (effectMode) {
                            case 1:
                                // The start sequence takes one frame each for setup (2) and
                                // activation (3), then stays in 4.
                                switch (speedLevel) {
                                    case 2:
                                        effectFrame = 0;
                                        effectStep = 1;
                                        effectTimer = 0;
                                        graphicsReadyFlag = true;
                                        speedLevel = 3;
                                        render();
                                        break;
                                    case 3:
                                        effectsActive = true;
                                        render();
                                        speedLevel = 4;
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
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(19), GameCanvas.screenWidth >> 1, y, 3);
                                            y += 9;
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(18), GameCanvas.screenWidth >> 1, y, 3);
                                            y += 9;
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(17), GameCanvas.screenWidth >> 1, y, 3);
                                        } else {
                                            textRenderer.drawString(GameCanvas.graphics, GameCanvas.getString(20), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 3, 3);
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
                                    if (scaledProgress() >= balanceTable[15]) {
                                        satisfaction = GameCanvas.fullGauge / 100;
                                    } else if (scaledProgress() >= balanceTable[14]) {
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
                                    // (fullGauge << 8) / 10000 is divided before multiplying by
                                    // the remaining milliseconds, so the gauge shrinks in step
                                    // with the timer.
                                    energyGoal = GameCanvas.toInt((GameCanvas.fullGauge << 8) / 10000 * bonusTimer);
                                    if (bonusTimer <= 0) {
                                        energyGoal = 0;
                                        baseValue = 1;
                                        bonusActive = false;
                                        energyState = 0;
                                    }
                                }

                                // gauges must hold at least three entries.
                                for (int i = 0; i <= 2; ++i) {
                                    gauges[i].update(GameCanvas.frameTime);
                                }

                                for (int i = 0; i < dropCount; ++i) {
                                    dropSprites[i].update(GameCanvas.frameTime);
                                }

                                render();
                                break;

                            case 3:
                                // Pause menu: screenState 0 is the seven-item list, 1 the help
                                // pages, and 2 to 5 the yes/no prompts. In the prompts, auxX 3
                                // carries out the action and 4 goes back to the list.
                                switch (screenState) {
                                    case 1:
                                        drawBackdrop();
                                        prepareTitle(GameCanvas.getString(65), textRenderer);
                                        drawFontText(1, textRenderer, GameCanvas.getString(65), 64, 20, 17);
                                        drawTextCentered(0, GameCanvas.getString(pageIndex + 66), GameCanvas.screenWidth >> 1, 65, GameCanvas.screenWidth - 2, 18, 0);
                                        arrowUp.setPosition(20, 20);
                                        arrowDown.setPosition(106, 20);
                                        arrowUp.update(GameCanvas.frameTime);
                                        arrowUp.draw();
                                        arrowDown.update(GameCanvas.frameTime);
                                        arrowDown.draw();
                                        moveSelection();
                                        if (GameCanvas.isKeyPressed(19)) {
                                            System.gc();
                                            limit = 0;
                                            screenState = 0;
                                        }
                                        break;

                                    case 2:
                                        updateState();
                                        drawBackdrop();
                                        if (auxX == 2) {
                                            drawQuestionPrompt(36);
                                            break;
                                        }
                                        if (auxX == 3) {
                                            changeState(5, 0);
                                            nextState = 0;
                                            // Leaves the whole state switch, skipping the
                                            // pause-key check at the end of case 8. The soft-key
                                            // bar and code input still run.
                                            break stateSwitch;
                                        }
                                        if (auxX == 4) {
                                            screenState = 0;
                                            limit = 0;
                                            drawMenu();
                                        }
                                        break;

                                    case 3:
                                        updateState();
                                        drawBackdrop();
                                        if (auxX == 2) {
                                            drawQuestionPrompt(35);
                                            break;
                                        }
                                        if (auxX == 3) {
                                            changeState(5, 0);
                                            if (hasAdvanced) {
                                                nextState = 2;
                                                menuMode = 1;
                                                break stateSwitch;
                                            }
                                            nextState = 7;
                                            break stateSwitch;
                                        }
                                        if (auxX == 4) {
                                            screenState = 0;
                                            limit = 0;
                                            drawMenu();
                                        }
                                        break;

                                    case 4:
                                        updateState();
                                        drawBackdrop();
                                        if (auxX == 2) {
                                            drawQuestionPrompt(33);
                                            break;
                                        }
                                        if (auxX == 3) {
                                            resetGame();
                                            break stateSwitch;
                                        }
                                        if (auxX == 4) {
                                            screenState = 0;
                                            limit = 0;
                                            drawMenu();
                                        }
                                        break;

                                    case 5:
                                        updateState();
                                        drawBackdrop();
                                        if (auxX == 2) {
                                            drawQuestionPrompt(34);
                                            break;
                                        }
                                        if (auxX == 3) {
                                            GameCanvas.clearKeys();
                                            restartLevel(false);
                                            limit = 6;
                                            break stateSwitch;
                                        }
                                        if (auxX == 4) {
                                            screenState = 0;
                                            limit = 0;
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
                                                // altLabel (with a 100 ms preview when turned on), 2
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
                                                    altLabel = !altLabel;
                                                    if (altLabel) {
                                                        bonusCounter = 100;
                                                    } else {
                                                        stopPlayer();
                                                    }
                                                } else if (selectedItem == 2) {
                                                    limit = 3;
                                                    cursorIndex = 0;
                                                    pageIndex = 0;
                                                    System.gc();
                                                    // Help uses layout 3 and has maxIndex 3 pages,
                                                    // starting from string 66.
                                                    pageScroll = limit;
                                                    screenState = 1;
                                                    maxIndex = 3;
                                                } else if (selectedItem == 0) {
                                                    graphicsReadyFlag = true;
                                                    GameCanvas.clearKeys();
                                                    // prevState 1 is the start countdown, so resuming
                                                    // there restarts the countdown timing with -1.
                                                    if (prevState != 1) {
                                                        // Moves the start back by the time already played,
                                                        // so elapsed time continues where it paused.
                                                        startMs = GameCanvas.currentTime - elapsedMs;
                                                        if (altLabel) {
                                                            if (lastState > 0) {
                                                                maxLevel = lastState;
                                                            }

                                                            // Music is restarted only below effect mode 4 (the
                                                            // result phases). A fresh start seeks to elapsedMs +
                                                            // 125 ms.
                                                            if (prevState < 4) {
                                                                if (resumeTrack >= 0) {
                                                                    resumePlayer();
                                                                } else if (altLabel) {
                                                                    if (elapsedMs > 0L) {
                                                                        if (hasAdvanced) {
                                                                            playTrack(levelTable[stageData[levelIndex2 * 5] << 2], 1, elapsedMs + 125L);
                                                                        } else {
                                                                            playTrack(levelTable[levelData2[levelIndex2 * 3] << 2], 1, elapsedMs + 125L);
                                                                        }
                                                                    } else if (hasAdvanced) {
                                                                        playTrack(levelTable[stageData[levelIndex2 * 5] << 2], 1, 0L);
                                                                    } else {
                                                                        playTrack(levelTable[levelData2[levelIndex2 * 3] << 2], 1, 0L);
                                                                    }
                                                                }

                                                                Thread.yield();
                                                            }
                                                        }
                                                    } else {
                                                        startMs = -1L;
                                                        elapsedMs = -1L;
                                                    }

                                                    limit = 6;
                                                    effectMode = prevState;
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
                                if (subState != 1) {
                                    checkTimeout();
                                }

                                switch (subState) {
                                    case 1:
                                        updateFrame();
                                        subCounter += GameCanvas.frameTime;
                                        if (subCounter > 3000 || GameCanvas.keyStates[5] < 0) {
                                            subState = 2;
                                        }
                                        break;
                                    case 2:
                                        clearBuffer();
                                        flashState = -1;
                                        subState = 3;
                                        break;
                                    case 3:
                                        subCounter = 0;
                                        subState = 4;
                                        break;
                                    case 4:
                                        subCounter += GameCanvas.frameTime;
                                        // A pass waits 3000 ms and a fail 1500 ms, unless maxLevel
                                        // is 0 or key 5 is down. A pass then shows one more 750 ms
                                        // phase.
                                        if (failMs == -1L && subCounter >= 3000 || failMs != -1L && subCounter >= 1500 || maxLevel == 0
                                                || GameCanvas.keyStates[5] < 0) {
                                            maxLevel = 0;
                                            if (failMs == -1L) {
                                                subState = 5;
                                                subCounter = 0;
                                                break;
                                            }
                                            subState = 6;
                                        }
                                        break;
                                    case 5:
                                        subCounter += GameCanvas.frameTime;
                                        if (subCounter > 750 || GameCanvas.keyStates[5] < 0) {
                                            subState = 6;
                                            flashState = -1;
                                            subCounter = 0;
                                        }
                                        break;
                                    case 6: {
                                        lastLevelFlag = 1;
                                        maxLevel = lastState;
                                        // Only a passed run updates records and the save. A failed
                                        // run still reloads into screen 3.
                                        if (failMs == -1L) {
                                            if (hasAdvanced) {
                                                // finalStage is set when this level was still at 0
                                                // and every other main level already had a status.
                                                if (levelStatus[levelIndex2] == 0) {
                                                    int cnt = 0;

                                                    for (int i = 0; i < entryCount; ++i) {
                                                        if (levelStatus[i] > 0) {
                                                            ++cnt;
                                                        }
                                                    }

                                                    if (cnt == entryCount - 1) {
                                                        finalStage = true;
                                                    }
                                                }

                                                // Percentage with integer division: 45 of 60 events
                                                // gives 75. eventCount must be non-zero. Percentage
                                                // and score are kept only when higher.
                                                if (levelStatus[levelIndex2] < completedCount * 100 / eventCount) {
                                                    levelStatus[levelIndex2] = completedCount * 100 / eventCount;
                                                }

                                                if (scores[levelIndex2] < rankIndex) {
                                                    scores[levelIndex2] = rankIndex;
                                                }
                                            } else {
                                                if (bonusStatus[2 * chosenSlot + lastSelection] < completedCount * 100 / eventCount) {
                                                    bonusStatus[2 * chosenSlot + lastSelection] = completedCount * 100 / eventCount;
                                                }

                                                if (bonusScores[2 * chosenSlot + lastSelection] < rankIndex) {
                                                    bonusScores[2 * chosenSlot + lastSelection] = rankIndex;
                                                }
                                            }

                                            boolean newRecord = false;
                                            // Score thresholds depend on accumulated: 0 earns bits
                                            // 1, 2 and 4 above 8000, 12000 and 15000; 1 earns bits
                                            // 8, 16 and 32 above 15000, 18000 and 22000.
                                            if (accumulated == 0) {
                                                if (rankIndex > 8000 && (effectSeedA & 1) == 0) {
                                                    effectSeedA |= 1;
                                                    bestLevel |= 1;
                                                    newRecord = true;
                                                }

                                                if (rankIndex > 12000 && (effectSeedA & 2) == 0) {
                                                    effectSeedA |= 2;
                                                    bestLevel |= 2;
                                                    newRecord = true;
                                                }

                                                if (rankIndex > 15000 && (effectSeedA & 4) == 0) {
                                                    effectSeedA |= 4;
                                                    bestLevel |= 4;
                                                    newRecord = true;
                                                }
                                            } else if (accumulated == 1) {
                                                if (rankIndex > 15000 && (effectSeedA & 8) == 0) {
                                                    effectSeedA |= 8;
                                                    bestLevel |= 8;
                                                    newRecord = true;
                                                }

                                                if (rankIndex > 18000 && (effectSeedA & 16) == 0) {
                                                    effectSeedA |= 16;
                                                    bestLevel |= 16;
                                                    newRecord = true;
                                                }

                                                if (rankIndex > 22000 && (effectSeedA & 32) == 0) {
                                                    effectSeedA |= 32;
                                                    bestLevel |= 32;
                                                    newRecord = true;
                                                }
                                            }

                                            updateUnlocks();
                                            // Only odd levels count here. Level 9 has half 4 and
                                            // earns bit 64; level 19 has half 9 and earns bits 64
                                            // and 128.
                                            if (levelIndex2 % 2 == 1) {
                                                int halfLevel;
                                                if ((halfLevel = levelIndex2 / 2) >= 4 && (effectSeedA & 64) == 0) {
                                                    effectSeedA |= 64;
                                                    bestLevel |= 64;
                                                    newRecord = true;
                                                }

                                                if (halfLevel >= 9 && (effectSeedA & 128) == 0) {
                                                    effectSeedA |= 128;
                                                    bestLevel |= 128;
                                                    newRecord = true;
                                                }
                                            }

                                            if ((effectSeedA & 256) == 0) {
                                                boolean allComplete = true;
                                                // The next two checks cover the first 20 main
                                                // levels, so levelStatus needs at least 20 entries.
                                                for (int i = 19; i >= 0; --i) {
                                                    if (levelStatus[i] <= 0) {
                                                        allComplete = false;
                                                    }
                                                }

                                                if (allComplete) {
                                                    effectSeedA |= 256;
                                                    bestLevel |= 256;
                                                    newRecord = true;
                                                }
                                            }

                                            if ((effectSeedA & 512) == 0) {
                                                boolean allFourStar = true;
                                                for (int i = 19; i >= 0; --i) {
                                                    if (starsFor(levelStatus[i]) < 4) {
                                                        allFourStar = false;
                                                        break;
                                                    }
                                                }

                                                if (allFourStar) {
                                                    effectSeedA |= 512;
                                                    bestLevel |= 512;
                                                    newRecord = true;
                                                }
                                            }

                                            saveRecord();
                                            // Tells the next screen whether any new bit was earned
                                            // in this run.
                                            pausedFlag = newRecord;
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
                                if (nextDelay != -1) {
                                    drawFontText(0, textRenderer, GameCanvas.getString(nextDelay), GameCanvas.screenWidth >> 1, 46, 33);
                                    if (nextDelay == 21) {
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

                        if (GameCanvas.isKeyPressed(18) && effectMode != 3) {
                            openPauseMenu();
                        }
                    }
                    break;

                case 10:
                    if (GameCanvas.keyPressed) {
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
                            drawText(0, GameCanvas.getString(295), GameCanvas.screenWidth >> 1, 110, 3);
                        }

                        drawText(0, GameCanvas.getString(50), GameCanvas.screenWidth >> 1, 119, 17);
                    }
                    break;

                case 11:
                    frameCounter2 += GameCanvas.frameTime;
                    // The splash shows for 3500 ms of frame time before settings are loaded in
                    // state 1.
                    if (frameCounter2 > 3500) {
                        GameCanvas.gameState = 1;
                    }

                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.drawImage(backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    break;

                case 12:
                    // Both keys start loading; key 18 also sets altLabel.
                    if (GameCanvas.isKeyPressed(19)) {
                        holdMs = GameCanvas.currentTime;
                        GameCanvas.gameState = 5;
                        altLabel = false;
                    } else if (GameCanvas.isKeyPressed(18)) {
                        holdMs = GameCanvas.currentTime;
                        GameCanvas.gameState = 5;
                        altLabel = true;
                    } else {
                        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawWrappedText(0, GameCanvas.getString(6), GameCanvas.screenWidth >> 1, 20, 126, GameCanvas.screenHeight, 0, 17);
                        drawText(1, GameCanvas.getString(7), GameCanvas.screenWidth >> 1, 64, 3);
                        drawText(0, GameCanvas.getString(8), 0, GameCanvas.screenHeight, 36);
                        drawText(0, GameCanvas.getString(9), GameCanvas.screenWidth - 1, GameCanvas.screenHeight, 40);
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
                if (limit != 20) {
                    if (limit == 0 || limit == 1 || limit == 2) {
                        navBar.drawFrame(GameCanvas.graphics, 2, 0, GameCanvas.screenHeight - navBar.getFrameHeight(2), 0);
                    }

                    if (limit == 1 || limit == 4) {
                        navBar.drawFrame(GameCanvas.graphics, 2, GameCanvas.screenWidth - navBar.getFrameWidth(2), GameCanvas.screenHeight - navBar.getFrameHeight(2), 0);
                    }

                    if (limit == 7) {
                        navBar.drawFrame(GameCanvas.graphics, 5, 0, GameCanvas.screenHeight - navBar.getFrameHeight(5), 0);
                    }

                    if (limit == 2 || limit == 3) {
                        navBar.drawFrame(GameCanvas.graphics, 3, GameCanvas.screenWidth - navBar.getFrameWidth(3), GameCanvas.screenHeight - navBar.getFrameHeight(3), 0);
                    }

                    if (limit == 6) {
                        navBar.drawFrame(GameCanvas.graphics, 4, 0, GameCanvas.screenHeight - navBar.getFrameHeight(4), 0);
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
                            if (GameCanvas.gameState == 8 && effectMode == 2) {
                                if (hasAdvanced) {
                                    startMs = GameCanvas.currentTime - stageData[levelIndex2 * 5 + 1];
                                } else {
                                    startMs = GameCanvas.currentTime - levelData2[levelIndex2 * 3 + 1];
                                }

                                completedCount = eventCount;
                                rankIndex += 10000;
                            }

                            inputBuffer = 0;
                            break;
                        // Every main level except the last that has no status yet gets status 1.
                        case 79797:
                            hasPendingPack = true;
                            for (int i = 0; i < entryCount - 1; ++i) {
                                if (levelStatus[i] <= 0) {
                                    levelStatus[i] = 1;
                                }
                            }

                            inputBuffer = 0;
                            break;
                        case 99779:
                            if (GameCanvas.gameState == 8 && effectMode == 2) {
                                satisfaction = 0;
                                adjustSatisfaction(false);
                            }

                            inputBuffer = 0;
                            break;
                        case 99999:
                            graphicsReady = !graphicsReady;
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
            Exception e = ex;
            e.printStackTrace();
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
            GameCanvas.graphics.drawString(debugBuffer.toString(), 10, 10, 20);
            GameCanvas.graphics.drawString(debugText, 10, 25, 20);
        }

    }
}
