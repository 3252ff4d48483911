import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas {

    // --- Level Management ---
    private static int levelIndex2 = 0;
    private static String[] resourcePaths = new String[] {"/4", "/5", "/6", "/7", "/8", "/9"};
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
    private static int tickCount;
    private static int limit;

    // --- Menu State ---
    private static int currentIndex;      // Current menu ID
    private static int cursorIndex;
    // Per menu: [0] back target, [2] navigation style, then (item, target) pairs from index 4
    private static final int[][] levelDefs;
    private static int menuParam;
    private static int dialogState;
    private static int menuOffsetY;
    private static int menuY;
    private static int scrollOffset;       // First visible list entry
    private static int delayTicks;
    private static int fadeLevel;
    private static int itemTotal;

    // --- Saved State (Cursor Memory) ---
    private static int[] savedCursors;     // Saved cursor positions per menu

    // --- Input State ---
    private static int xOffset;
    private static int dragMax;
    private static int dragStep;

    private static int comboCount;
    private static boolean blinking;
    private static int blinkCounter;
    private static byte menuType;
    private static int[] stageCounts;
    private static int storyPage;
    private static int frameSlice;
    private static short[] frameLimits;
    private static int[] levelStatus;
    private static int displayScore;
    private static boolean hasPendingPack;
    private static int pendingValue;
    private static int[] extraItems;
    private static int itemBase;
    private static int menuCounter;
    private static int bestLevel;
    private static int auxX;
    private static int auxValue;
    private static int lastSelection;
    private static int chosenSlot;
    private static int altIndex;
    private static int currentSlot;
    private static int lastBest;
    private static int lastLevel;
    private static int menuRow;

    // --- Gameplay / Stats ---
    private static int levelScore;
    private static boolean pausedFlag;
    private static long failMs;
    private static int completedCount;
    private static int eventCount;
    private static boolean extraEnabled;
    private static int bonusTotal;
    private static boolean musicOn;
    private static int highlightLevel;
    private static int levelCount;
    private static int menuMode;
    private static int levelProgress2;
    private static int animFrame;
    private static int animEnd;
    private static int inputTimeout;
    private static int loadedSlot;         // Currently loaded music track
    private static int[] sparkleData;
    private static boolean finalStage;
    private static int introFrames;

    // --- Resources ---
    private static byte[][] levelData;
    private static int currentTrack;
    private static boolean hasAdvanced;
    private static boolean altLabel;
    private static int extraFlag;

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
    private static void enterState(int nextMenuId) {
        int prevIndex = currentIndex;
        currentIndex = nextMenuId;
        // Must be stored before cursorIndex is overwritten below; it is stored under the menu
        // being left, which is where menus 7, 8 and 9 later read their cursor back from.
        savedCursors[prevIndex] = cursorIndex;

        // This inverts chosenSlot = cursorIndex + 2 * lastLevel (chosenSlot 5, lastLevel 2 gives
        // 1). Case 7 then moves this value into altIndex and restores the saved cursor. Menu 9
        // keeps the cursor it arrives with.
        if (currentIndex == 7 && prevIndex != 1)
            cursorIndex = chosenSlot - 2 * lastLevel;
        else if (currentIndex != 9)
            cursorIndex = 0;
        scrollOffset = 0;
        xOffset = -240;
        dragMax = -50;
        dragStep = 50;
        resetInput();
        menuY = 2;

        // Menus that have a back target may index packRanges with packIndex and levelIndex2, so a
        // -1 in either is reset to 0.
        if (levelDefs[currentIndex][0] != -1) {
            limit = 2;
            if (packIndex == -1)
                packIndex = levelIndex2 = 0;
            if (levelIndex2 == -1)
                levelIndex2 = 0;
        } else if (GameCanvas.screenState == 6) {
            // Menus without a back target change limit only when screenState is 6.
            limit = 0;
        }

        switch (currentIndex) {

            default:
                return;

            case 0:
                // Without a loaded promo, entries pointing to item 26 are disabled
                if (!PromoLoader.isLoaded()) {
                    // Entries are (item, target) pairs from index 4, so a table of length 12 holds
                    // 4 items. The -1 is written into the shared static table, so it stays
                    // disabled on every later visit.
                    int count = (levelDefs[currentIndex].length - 4) / 2;
                    for (int i = 0; i < count; i++)
                        if (levelDefs[currentIndex][4 + (i << 1)] == 26)
                            levelDefs[currentIndex][4 + (i << 1)] = -1;
                }
                if (prevIndex == 5) {
                    bestLevel = 0;
                }
                menuRow = -1;
                break;

            case 7:
                stopPlayer();
                // A shorter first delay than the 3000 used after each move, so the preview starts
                // sooner on entry.
                inputTimeout = 1500;
                loadedSlot = -1;

                if (levelCount == 0)
                    updateVisibleLimit();

                lastBest = 0;
                // Highest track reachable with the levels played so far
                for (int i = levelCount; i >= 0; i--) {
                    // stageData has 5 values per level and levelTable 4 per track. The loop
                    // includes index levelCount, so levelCount + 1 levels are scanned.
                    int idx = levelTable[stageData[i * 5] << 2];
                    lastBest = Math.max(idx, lastBest);
                }
                altIndex = cursorIndex;
                cursorIndex = savedCursors[currentIndex];
                delayTicks = 0;
                setCurrentText(0);
                return;

            case 5:
                limit = 3;
                break;

            case 6:
                 pausedFlag = false;
                 return;

            case 2: // Level select
                stopPlayer();
                inputTimeout = 1500;
                loadedSlot = -1;
                if (displayScore == 0 && !hasPendingPack)
                    cursorIndex = 0;
                updateVisibleLimit();
                // Levels come two to a pack. With levelCount 5, packIndex and displayScore are 2.
                // If level 4 has status 0, the cursor goes back to it at position 0; otherwise it
                // rests on level 5 at position 1.
                int menuState = levelCount % 2;
                displayScore = levelCount >> 1;
                if (prevIndex == 1 && savedCursors[2] != -1)
                    cursorIndex = savedCursors[currentIndex];
                else if (menuState == 1 && levelStatus[levelCount - 1] == 0) {
                    cursorIndex = 0;
                    levelIndex2 = levelCount - 1;
                    packIndex = levelCount / 2;
                } else {
                    cursorIndex = menuState;
                    levelIndex2 = levelCount;
                    packIndex = levelCount / 2;
                }
                menuMode = 1;
                delayTicks = 1000;
                limit = 2;
                setCurrentText(0);
                return;

            case 10:
                setCurrentText(-1);
                return;

            case 13:
                // Starts at the first page of story menuType; see handleSelect case 13.
                storyPage = stageCounts[menuType - 1];
                limit = 7;
                return;

            case 14:
                setCurrentText(-1);
                limit = 20;
                return;

            case 3: // Level result
                // Any value other than -1 counts as a failed level. It scores nothing and is not
                // graded.
                if (failMs != -1) {
                    levelScore = 0;
                } else {
                    // Multiplying before dividing keeps whole percents: 45 of 50 gives 90 and
                    // grade 4, while 89.9 truncates to 89 and grade 3. eventCount must not be 0
                    // here, or the division throws.
                    int valP = completedCount * 100 / eventCount;
                    bonusTotal += levelScore;
                    if (valP >= 90)
                        fadeLevel = 4;
                    else if (valP >= 80)
                        fadeLevel = 3;
                    else if (valP >= 50)
                        fadeLevel = 2;
                    else if (valP >= 30)
                        fadeLevel = 1;
                    else
                        fadeLevel = 0;
                }
                setCurrentText(-1);
                return;

            case 15:
                break;

            case 9:
                // Packs the track row and column into one slot, then the slot and the menu 8
                // choice into a level. With lastLevel 1, cursor 1 and lastSelection 1, the slot is
                // 3 and comboCount is 7. Case 9 of handleSelect uses comboCount as levelIndex2.
                chosenSlot = cursorIndex + 2 * lastLevel;
                comboCount = 2 * chosenSlot + lastSelection;
                cursorIndex = savedCursors[currentIndex];
                new StringBuffer().append("setGenericMenu(MENU_FREE_SCENE): s_levelIdx = ").append(levelIndex2);
                break;

            case 1:
                cursorIndex = 0;
                if (delayTicks == -1)
                    delayTicks = 0;
                setCurrentText(-1);
                return;

            case 11:
                redrawFrames = 3;
                limit = 3;
                break;

            case 12:
                loadLabels();
                redrawFrames = 3;
                return;

            case 8:
                hasAdvanced = false;
                cursorIndex = savedCursors[currentIndex];
                break;
        }
        setCurrentText(-1);
    }

    private static void resetGame() throws Exception {
        // Progress is saved before the player stops and the screen state is cleared.
        saveRecord();
        stopPlayer();
        GameCanvas.screenState = -1;
    }

    /**
     * Audio and caches are released and progress saved before the promo screen takes over as
     * screenState 13.
     */
    private static void openSaveAndStart() throws Exception {
        limit = 20;

        stopPlayer();
        releasePlayer();
        clearCaches();

        musicOn = false;
        saveRecord();
        System.gc();

        // Initialize the promo screen
        String title = GameCanvas.getString(2);
        int slot = extraFlag;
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
            PromoLoader.font = Font.getFont(0, 0, 8);
            PromoLoader.marginX = PromoLoader.screenWidth * 5 / 100;
            PromoLoader.centerX = PromoLoader.screenWidth / 2;
            PromoLoader.maxX = PromoLoader.screenWidth * 92 / 100;

            if (AppSettings.platform == 2)
                new Thread(new PromoLoader()).start();
        }

        // With quality 0 there is one row per item plus 11 fixed rows, so 3 items give 14. Quality
        // 1 gives 6 rows, and any other value gives 5.
        if (AppSettings.quality == 0)
            PromoLoader.rowsTotal =
                4 +
                PromoLoader.itemCount +
                1 + 1 + 1 + 1 + 1 + 1 + 1;
        else {
            PromoLoader.rowsTotal = 5;
            if (AppSettings.quality == 1)
                PromoLoader.rowsTotal++;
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

        PromoLoader.currentPage = PromoLoader.computeLayout();
        if (PromoLoader.hasCommands)
            ((Displayable)PromoLoader.displayable).setCommandListener(PromoLoader.commandListener);
        GameCanvas.screenState = 13;
    }

    private static void handleSelect() throws Exception {

        switch (currentIndex) {
            case 0: // Main Menu Actions

                // Item 12 asks question 2 unless auxX is 1 or 2, in which case nothing happens.
                if (levelDefs[currentIndex][4 + (cursorIndex << 1)] == 12) {
                    if (auxX == 2 || auxX == 1)
                        break;
                    setQuestion(2);
                    return;
                }

                // Items other than 12 and 26 only start the blink here.
                if (levelDefs[currentIndex][4 + (cursorIndex << 1)] != 26) {
                    blinking = true;
                    return;
                }
                // item 26 falls through to the promo screen

            case 15:
                openSaveAndStart();
                break;

            case 1:
                System.gc();

                if (hasAdvanced) {
                    updateVisibleLimit();
                    displayScore = levelCount / 2;
                    // A story is shown once the unlocked pack count catches up with menuType.
                    // Story numbers stop at 10 here, and 11 is set only for the final stage.
                    if (displayScore == menuType && menuType < 10) {
                        menuType++;
                        enterState(13);
                        return;
                    }
                    enterState(2);
                } else
                    enterState(7);
                break;

            case 2: // Level select
                blinking = true;
                // The first select starts the leaving animation. While menuMode is 5, updateMenu
                // ignores keys and calls handleState when animFrame reaches animEnd.
                if (menuMode != 5) {
                    animFrame = 0;
                    limit = -2;
                    menuMode = 5;
                    return;
                }
                break;

            case 5:
                enterState(levelDefs[currentIndex][4 + (cursorIndex << 1) + 1]);
                return;

            case 7:
                // Two steps: the first select only starts the blink, and updateMenu calls back
                // here once the blink ends to enter menu 9.
                if (blinking) {
                    blinking = false;
                    enterState(9);
                    return;
                }
                blinking = true;
                limit = 20;
                return;

            case 10:
                if (cursorIndex == 0) {
                    // Flips altLabel and tests the new value. When it turns true, itemTotal
                    // becomes 100; when it turns false, the player is stopped and released.
                    if (altLabel ^= true) {
                        itemTotal = 100;
                        break;
                    }
                    stopPlayer();
                    releasePlayer();
                } else if (cursorIndex == 1) {
                     if (!extraEnabled || auxX == 2 || auxX == 1)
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
                        handleState();
                        return;
                    }
                    enterState(0);
                    return;
                }

                if (pausedFlag) {
                    enterState(6);
                    return;
                }

                if (hasAdvanced) {
                    if (finalStage) {
                        menuType = 11;
                        enterState(13);
                        return;
                    }

                    if (failMs == -1) {
                        highlightLevel = levelIndex2;
                        levelProgress2 = 0;
                        menuMode = 2;
                    } else
                        menuMode = 1;

                    updateVisibleLimit();
                    displayScore = levelCount / 2;
                    if (displayScore == menuType && menuType < 10) {
                        menuType++;
                        enterState(13);
                    } else
                        enterState(2);
                } else
                    enterState(7);
                saveRecord();
                return;

            case 8:
                lastSelection = cursorIndex;
                enterState(levelDefs[currentIndex][4 + (cursorIndex << 1) + 1]);
                return;

            case 9:
                currentSlot = cursorIndex;
                levelIndex2 = comboCount;
                handleState();
                return;

            case 14:
                saveRecord();
                finalStage = false;
                sparkleData = null;
                if (PromoLoader.isLoaded()) {
                    enterState(15);
                    return;
                }
                enterState(0);
                return;

            case 13:
                // A page advances only once frameSlice reaches frameLimits[0], stepping by 4 per
                // select. Story menuType runs from page stageCounts[menuType - 1], set on entry,
                // up to stageCounts[menuType] - 1.
                if ((frameSlice += 4) >= frameLimits[0]) {
                    frameSlice = 0;
                    if (++storyPage >= stageCounts[menuType]) {
                        if (finalStage) {
                            enterState(14);
                            return;
                        }
                        enterState(2);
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
        if (levelDefs[currentIndex][2] == 0)
            maxVisible = 2;

        if (GameCanvas.keyPressed(2)) { // Down
            changed = true;
            cursorIndex++;
            // Only one disabled entry is skipped per step. Two -1 entries in a row would leave the
            // cursor on the second.
            if (cursorIndex < (levelDefs[currentIndex].length - 4) >> 1 && levelDefs[currentIndex][4 + (cursorIndex << 1)] == -1)
                cursorIndex++;
            // Style 0 lists stop at the last item; every other style wraps to the top.
            if (cursorIndex >= (levelDefs[currentIndex].length - 4) >> 1) {
                if (levelDefs[currentIndex][2] == 0)
                    cursorIndex = ((levelDefs[currentIndex].length - 4) >> 1) - 1;
                else
                    cursorIndex = 0; // Wrap
            }

            int items = -1;
            for (int i = scrollOffset; i <= cursorIndex; i++) {
                if (levelDefs[currentIndex][4 + (i << 1)] != -1)
                    items++;
            }
             // items is the row of the cursor within the window, counting only enabled entries, so
             // the window holds at most maxVisible + 1 rows: 9 in scrolling lists, 3 in lists with
             // style 0.
             while (items > maxVisible) {
                scrollOffset++;
                if (levelDefs[currentIndex][4 + (scrollOffset << 1)] == -1)
                    scrollOffset++;
                items = -1;
                for (int i = scrollOffset; i <= cursorIndex; i++) {
                    if (levelDefs[currentIndex][4 + (i << 1)] != -1)
                        items++;
                }
            }
        } else if (GameCanvas.keyPressed(1)) { // Up
            changed = true;
            cursorIndex--;
            if (levelDefs[currentIndex][4 + (cursorIndex << 1)] == -1)
                cursorIndex--;
            if (cursorIndex < 0) {
                if (levelDefs[currentIndex][2] == 0)
                    cursorIndex = 0;
                else
                    cursorIndex = ((levelDefs[currentIndex].length - 4) >> 1) - 1; // Wrap
            }

             // Scrolls back only as far as needed to bring the cursor into view.
             while (cursorIndex < scrollOffset)
                scrollOffset--;
        }
        return changed;
    }

    private static void updateMenu() throws Exception {

        switch (levelDefs[currentIndex][2]) {
            case 0: // Vertical list navigation
                if (!blinking) {
                    moveCursor(true);

                    // Runs the whole update again rather than leaving the cursor on a disabled
                    // entry. That includes the select and back handling at the end.
                    if (levelDefs[currentIndex][4 + (cursorIndex << 1)] == -1)
                        updateMenu();
                }
                break;

            case 1: // Horizontal navigation
                boolean moved = false;
                if (GameCanvas.keyPressed(4)) { // Right
                    moved = true;
                    cursorIndex++;
                    if (cursorIndex >= (levelDefs[currentIndex].length - 4) >> 1)
                        cursorIndex = 0;
                    delayTicks = 0;
                }
                if (GameCanvas.keyPressed(3)) { // Left
                    moved = true;
                    cursorIndex--;
                    if (cursorIndex < 0)
                        cursorIndex = ((levelDefs[currentIndex].length - 4) >> 1) - 1;
                    delayTicks = 0;
                }
                break;

            case 2: // Level select
                limit = 2;
                if (menuMode != 5 && !blinking) {
                    // Next level
                    if (GameCanvas.keyPressed(2) && (packIndex << 1) + cursorIndex < levelCount) {
                        cursorIndex++;
                        if (cursorIndex >= 2) {
                            cursorIndex = 0;
                            packIndex++;
                        }
                        // Each pack starts at packRanges[pack * 4], so the level is that first
                        // level plus the position within the pack.
                        levelIndex2 = packRanges[packIndex << 2] + cursorIndex;
                        delayTicks = 0;
                        inputTimeout = 3000;
                    }

                    // Previous level
                    if (GameCanvas.keyPressed(1)) {
                        if (cursorIndex > 0)
                            cursorIndex--;
                        else if (cursorIndex == 0 && packIndex > 0) {
                            packIndex--;
                            cursorIndex = 1;
                        }
                        if (cursorIndex != 0 || packIndex != 0) {
                            delayTicks = 0;
                            setCurrentText(258 + levelIndex2);
                        }
                        levelIndex2 = packRanges[packIndex << 2] + cursorIndex;
                        inputTimeout = 3000;
                    }
                }

                switch (menuMode) {
                    case 1:
                        // Once the cursor rests, preview the selected level's track
                        if (inputTimeout > 0 && (inputTimeout -= GameCanvas.frameTime) <= 0) {
                            if (loadedSlot != levelTable[stageData[levelIndex2 * 5] << 2]) {
                                int trackIdx = levelTable[stageData[levelIndex2 * 5] << 2];
                                loadedSlot = trackIdx;

                                if (currentTrack != 0) {
                                    unloadTrack(currentTrack);
                                    releasePlayer();
                                }

                                // Loads a track's data only on its first use. Later visits play it
                                // straight from levelData.
                                if (levelData[loadedSlot] == null) {
                                    GameCanvas.loadImage(resourcePaths[loadedSlot]);
                                    loadTrack(loadedSlot);
                                    GameCanvas.finishLoad();
                                }
                                playTrack(trackIdx, 1, 0L);
                            }
                        }
                        break;

                    case 2:
                        levelProgress2 += 2;
                        // The status of the highlighted level drives whether the pack check runs.
                        levelProgress2 = levelStatus[highlightLevel] + 1;
                        if (levelProgress2 > levelStatus[highlightLevel]) {
                            // Pack is complete when every level in it has a status above 0
                             boolean packComplete;
                             // The last pack, index packRanges.length / 4 - 1, is never marked
                             // complete, because no pack follows it to unlock.
                             if (displayScore < packRanges.length / 4 - 1) {
                                int count = 0;
                                for (int i = packRanges[displayScore << 2]; i <= packRanges[(displayScore << 2) + 1]; i++) {
                                    if (levelStatus[i] > 0)
                                        count++;
                                }
                                // A pack is complete when every level in it has a positive status.
                                // Pack 1 covers levels 2 to 3, so it needs a count of 2.
                                packComplete = (count == packRanges[(displayScore << 2) + 1] - packRanges[displayScore << 2] + 1);
                            } else
                                packComplete = false;

                            if (packComplete) {
                                menuMode = 3;
                                setQuestion(1);
                                break;
                            } else
                                menuMode = 1;
                        }
                        break;

                    case 3:
                         // The mode stays 3 until auxX reads 5. Only then is the next pack
                         // unlocked: the cursor moves to its first level, its text is shown, and
                         // progress is saved.
                         if (auxX == 5) {
                            menuMode = 1;
                            packIndex = ++displayScore;
                            levelIndex2 = packRanges[packIndex << 2];
                            new StringBuffer().append("> Pack Unlocked = ").append(displayScore);
                            enterState(4);
                            setCurrentText(327 + displayScore);
                            delayTicks = 0;
                            saveRecord();
                        }
                        break;

                    case 4:
                         if (animFrame == animEnd) {
                            delayTicks = 1000;
                            saveRecord();
                            menuMode = 1;
                        }
                        break;

                    case 5:
                        limit = 20;
                        if (animFrame == animEnd)
                            handleState();
                        break;

                    default:
                        break;
                }
                if (menuMode == 5) return;
                break;

            case 3:
                if (GameCanvas.keyPressed(4) || GameCanvas.keyPressed(3)) // left/right
                    cursorIndex = cursorIndex + 1 & 1;
                break;

            // Items 0 to 4 form the top row and 5 to 9 the bottom row. Left and right run straight
            // through both rows without wrapping.
            case 5: // 5 x 2 grid
                if (GameCanvas.keyPressed(2)) {
                    if (cursorIndex + 5 < 10)
                        cursorIndex += 5;
                } else if (GameCanvas.keyPressed(1)) {
                    if (cursorIndex - 5 >= 0)
                        cursorIndex -= 5;
                } else if (GameCanvas.keyPressed(3)) { // Left
                    if (cursorIndex > 0)
                        cursorIndex--;
                } else if (GameCanvas.keyPressed(4)) // Right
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
                if (GameCanvas.keyPressed(2)) {
                    // Track slots are lastLevel * 2 + cursorIndex, limited to lastBest. Rows 0 to
                    // 2 hold two slots and row 3 holds one, so the highest slot is 6.
                    if ((lastLevel << 1) + cursorIndex < lastBest) {
                        int limitD = (3 == lastLevel) ? 1 : 2;
                        cursorIndex++;
                        if (cursorIndex >= limitD) {
                            lastLevel++;
                            if (lastLevel >= 4) {
                                lastLevel = 3;
                                cursorIndex--;
                                break;
                            }
                            cursorIndex = 0;
                        }
                        inputTimeout = 3000;
                        delayTicks = 0;
                        setCurrentText(258 + cursorIndex);
                    }
                } else if (GameCanvas.keyPressed(1)) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        lastLevel--;
                        if (lastLevel < 0) {
                            lastLevel = 0;
                            cursorIndex = 0;
                            break;
                        }
                        cursorIndex = 1;
                    }
                    inputTimeout = 3000;
                    delayTicks = 0;
                    setCurrentText(258 + cursorIndex);
                }
                if (inputTimeout > 0 && (inputTimeout -= GameCanvas.frameTime) <= 0) {
                    chosenSlot = cursorIndex + 2 * lastLevel;
                    comboCount = 2 * chosenSlot + lastSelection;

                    if (loadedSlot != chosenSlot) {
                        if (currentTrack != 0) {
                            unloadTrack(currentTrack);
                            releasePlayer();
                        }
                        if (levelData[chosenSlot] == null) {
                            GameCanvas.loadImage(resourcePaths[chosenSlot]);
                            loadTrack(chosenSlot);
                            GameCanvas.finishLoad();
                        }
                        playTrack(chosenSlot, 1, 0L);
                        loadedSlot = chosenSlot;
                    }
                }
                break;

            case 9:
                moveCursor(true);
                break;

            case 10:
                if (GameCanvas.keyPressed(2)) { // Down
                    cursorIndex++;
                    // Item 1 is skipped while extras are disabled. Going past either end returns
                    // to 0, except that Up from 0 lands on 1 when extras are enabled.
                    if (!extraEnabled && cursorIndex == 1) // Skip disabled
                        cursorIndex++;
                    if (cursorIndex < 2) break;
                } else if (GameCanvas.keyPressed(1)) { // Up
                    cursorIndex--;
                    if (!extraEnabled && cursorIndex == 1)
                        cursorIndex--;
                    if (cursorIndex >= 0)
                        break;
                    else if (extraEnabled) {
                        cursorIndex = 1;
                        break;
                    }
                } else
                    break;
                cursorIndex = 0;
                break;

            case 11:
                if (GameCanvas.keyPressed(4)) { // Right
                    cursorIndex++;
                    // The cursor is clamped, not wrapped, to 0 through itemBase - 1 +
                    // extraItems.length.
                    if (cursorIndex > itemBase - 1 + extraItems.length)
                        cursorIndex = itemBase - 1 + extraItems.length;
                    redrawFrames = 3;
                } else if (GameCanvas.keyPressed(3)) { // Left
                    cursorIndex--;
                    if (cursorIndex < 0)
                        cursorIndex = 0;
                    redrawFrames = 3;
                }
                break;

            case 12:
                moveSelection();
                break;

            case 14:
                if (introFrames == 0)
                    return;
                break;

            default:
                break;
        }

        if (GameCanvas.keyPressed(18) || GameCanvas.keyStates[5] < 0) {
            // Reacts only when no dialog is open (dialogState -1), and never on the grid menu.
            if (dialogState == -1 && levelDefs[currentIndex][2] != 5)
                updateScreen();
        }
        if (GameCanvas.keyPressed(19)) {
            // A back target of -1 makes a menu ignore this key. Horizontal menus go to menu 8
            // instead while hasAdvanced is false.
            if (levelDefs[currentIndex][0] != -1) {
                if (levelDefs[currentIndex][2] == 1 && !hasAdvanced)
                    enterState(8);
                else {
                    // The two menus that preview tracks call playTrack for track 0 before leaving.
                    if (levelDefs[currentIndex][2] == 2 || levelDefs[currentIndex][2] == 7)
                        playTrack(0, -1, 0L);
                    enterState(levelDefs[currentIndex][0]);
                }
            }
        }
    }

}
