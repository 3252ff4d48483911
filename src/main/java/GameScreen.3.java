/**
 * Draws and drives the menu, info and result screens. Each screen's layout comes from a levelDefs
 * row, chosen by currentIndex, and all state is kept in static fields.
 */
public final class GameScreen extends GameCanvas
{
    private static final int MAX_HELP_SLOTS = 3;

    private static int levelIndex2 = 0;
    private static String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9"};

    private static int packIndex = 0;
    /**
     * Read in groups of four per pack, so the pack count is length / 4 (ten here) and the last
     * valid packIndex is length / 4 - 1. The fourth value of each group is a string id used as the
     * result subtitle.
     */
    private static int[] packRanges = {0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238, 10, 11,
            229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243};

    /**
     * Read in groups of three per level. The second value of each group is the divisor for the
     * failure percentage on the result screen.
     */
    private static int[] levelData2 = {0, 86000, 120, 1, 86000, 120, 2, 96000, 120, 3, 96000, 120, 4, 91000, 120, 5, 91000,
            120, 6, 96000, 120, 7, 96000, 120, 8, 88000, 120, 9, 88000, 120, 10, 86000, 120, 11, 87000, 120};
    private static int[] itemIds = {216, 217, 218, 219, 220, 222};
    private static int[] auxTable;
    private static int limit;
    private static int currentIndex;
    private static int cursorIndex;
    /**
     * Each row: index 2 selects the screen kind, and from index 4 on come (label string id,
     * action) pairs. The entry count is (length - 4) >> 1, so a row of length 10 holds three
     * entries. A label of -1 hides the entry and takes no screen row.
     */
    private static final int[][] levelDefs;
    private static int screenState;
    private static int screenTimer;
    private static int screenCounter;
    private static int screenStep;
    private static int screenValue;
    private static int textAreaHeight;
    private static SpriteSheet[] enemySprites;
    private static int scrollOffset;
    private static int delayTicks;
    private static int resultType;
    private static int newFlag;
    private static int xOffset;
    private static int marqueeX;
    private static int marqueeStep;
    private static boolean blinking;
    private static int blinkCounter;
    private static byte menuType;
    private static int[] stageCounts;
    private static int menuRow;
    private static int frameSlice;
    private static short[] frameLimits;
    private static int maxPackIndex;
    private static boolean hasAdvanced;
    private static int inputBuffer;
    private static int inputModulus;
    private static String[] labelLines;
    private static int maxIndex;
    private static int auxX;
    private static int auxValue;
    private static int savedCursor;
    private static int chosen1;
    private static int altIndex;
    private static int chosen2;
    private static int infoIndex;
    private static SpriteSheet textRenderer2;
    private static int displayScore;
    // -1 once the stage has been completed
    private static long failMs;
    private static int answeredCount;
    private static int correctCount;
    private static int questionCount;
    private static int pageIndex;
    private static boolean extraEnabled;
    private static int bonusPercent;
    private static int bonusTotal;
    private static boolean hasNewItem;
    private static Animation cursorRight;
    private static Animation cursorLeft;
    private static Animation arrowUp;
    private static Animation arrowDown;
    private static int slideX;
    private static int scrollStep;
    private static int introState;
    private static int lifeCheckState;
    private static int lifeCheckTimer;
    private static SpriteSheet backdrop;
    private static SpriteSheet cursorSprite;
    private static boolean hasPendingPack;
    private static boolean altLabel;
    private static int labelState;
    private static SpriteSheet cursorSprite2;

    /**
     * An entry whose label is 4 marks a pending pack before the selection is handled. On screen
     * kind 1 it also records which entry chose it. Rows of length 5 or less have no entries and go
     * straight to handleSelect.
     */
    private static void updateScreen() throws Exception {
        if (levelDefs[currentIndex].length > (MAX_HELP_SLOTS + 2)) {
            // MAX_HELP_SLOTS + 1 is 4, so this reads the label of the entry under the cursor.
            if (levelDefs[currentIndex][(MAX_HELP_SLOTS + 1) + (cursorIndex << 1)] == 4) {
                hasPendingPack = true;
            }
            if (levelDefs[currentIndex][2] == 1 && hasPendingPack) {
                infoIndex = cursorIndex;
            }
            handleSelect();
            return;
        }
        handleSelect();
    }

    private static void drawBackdrop() throws Exception {
        GameCanvas.fillArea(0, 0, GameCanvas.width, GameCanvas.height);
        GameCanvas.graphics.setColor(0x2B0032);
        GameCanvas.graphics.fillRect(0, 0, 128, 128);
        // The two sprites appear only on screen type 10, or on screen type 6 while the first
        // definition row is active.
        if (GameCanvas.screenType == 10 || (currentIndex == 0 && GameCanvas.screenType == 6)) {
            cursorSprite.draw(GameCanvas.graphics, 1, 0, 0, 0);
            backdrop.draw(GameCanvas.graphics, 0, 64, 0, 0);
        }
    }

    // ─── Main Draw ─────────────────────────────────────────────────────────

    private static void drawScreen() throws Exception {
        // Switches on index 2 of the active definition row, the screen kind.
        switch (levelDefs[currentIndex][2]) {
            case 0:
                {
                    // Remembers where the cursor was on definition row 8 so it can be restored
                    // later.
                    if (currentIndex == 8) {
                        savedCursor = cursorIndex;
                    }
                    int row = 0;
                    int column = 0;
                    int item;
                    // at most three entries are shown at once
                    for (item = scrollOffset; item < levelDefs[currentIndex].length - 4 >> 1 && row < 3; item++) {
                        // Hidden entries are skipped without advancing row, so the rows on screen
                        // can be fewer than the entries walked.
                        if (levelDefs[currentIndex][4 + (item << 1)] != -1) {
                            String label;
                            if (levelDefs[currentIndex][4 + (item << 1)] == 4) {
                                // Label 4 shows its bonus percentage only when extras are on and
                                // the bonus is nonzero. Otherwise it shows string 5 instead.
                                if (extraEnabled && bonusPercent != 0) {
                                    label = GameCanvas.getString(levelDefs[currentIndex][4 + (item << 1)]) + " " + bonusPercent + "%";
                                } else {
                                    label = GameCanvas.getString(5);
                                }
                            } else if (levelDefs[currentIndex][4 + (item << 1)] == 26) {
                                // Label 26 swaps its text by labelState: 0 shows 26, 2 shows 27, 1
                                // shows 28. Any other state falls back to the label itself.
                                if (labelState == 0) {
                                    label = GameCanvas.getString(26);
                                } else if (labelState == 2) {
                                    label = GameCanvas.getString(27);
                                } else if (labelState == 1) {
                                    label = GameCanvas.getString(28);
                                } else {
                                    label = GameCanvas.getString(levelDefs[currentIndex][4 + (item << 1)]);
                                }
                            } else {
                                label = GameCanvas.getString(levelDefs[currentIndex][4 + (item << 1)]);
                            }
                            if (levelDefs[currentIndex][4 + (item << 1)] == 26) {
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
                                drawText(1, textRenderer2, label, 16 + xOffset + marqueeX, row * 15 + 65, 20);
                                int badgeX = GameCanvas.width - 30;
                                GameCanvas.graphics.setClip(0, 0, 128, 128);
                                if (hasNewItem && newFlag != 0) {
                                    GameCanvas.graphics.setColor(16711680);
                                    GameCanvas.fillBox(badgeX + 2, row * 15 + 65 + textRenderer2.baseline - 1, getTextWidth("NEW!", textRenderer2) + 3, 9);
                                    drawText(0, textRenderer2, "NEW!", badgeX + 3, row * 15 + 65, 20);
                                }
                            } else if (item == cursorIndex) {
                                // While blinking, the selected entry alternates styles every three
                                // frames: counter % 6 of 3, 4 or 5 gives style 0. The entry's
                                // action runs only after the fourteenth frame, so the choice takes
                                // effect after the blink finishes.
                                if (!blinking) {
                                    drawText(1, textRenderer2, label, 16 + xOffset, row * 15 + 65, 20);
                                } else {
                                    if (++blinkCounter % 6 > 2) {
                                        drawText(0, textRenderer2, label, 16 + xOffset, row * 15 + 65, 20);
                                    } else {
                                        drawText(1, textRenderer2, label, 16 + xOffset, row * 15 + 65, 20);
                                    }
                                    if (blinkCounter > 13) {
                                        blinking = false;
                                        blinkCounter = 0;
                                        performAction(levelDefs[currentIndex][4 + (cursorIndex << 1) + 1]);
                                    }
                                }
                            } else {
                                drawText(0, textRenderer2, label, 16 + xOffset, row * 15 + 65, 20);
                            }
                            row++;
                        }
                    }
                    // After the loop, item is the first entry not drawn. One arrow shows when
                    // entries lie above the window, the other when entries remain below it.
                    if (scrollOffset > 0) {
                        cursorLeft.setAnimation(0, -1);
                        cursorLeft.setPosition(46, 108);
                        cursorLeft.update();
                    }
                    if (item < levelDefs[currentIndex].length - 4 >> 1) {
                        cursorLeft.setAnimation(1, -1);
                        cursorLeft.setPosition(64, 104);
                        cursorLeft.update();
                    }
                    return;
                }
            case 1:
                // delayTicks counts frame time up to 1000 and is then pinned at -1. That sentinel
                // stops the counting and lets the description text draw.
                if (delayTicks != -1 && (delayTicks += GameCanvas.frameDelta) >= 1000) {
                    delayTicks = -1;
                }
                // Slides in by 6 per frame and is clamped so it never goes negative.
                if ((scrollOffset -= 6) < 0) {
                    scrollOffset = 0;
                }
                if (cursorIndex < enemySprites.length) {
                    enemySprites[cursorIndex].draw(GameCanvas.graphics, 0, 113, 86, 0);
                    // With a height of 128 this is 32 - 8 + 20 = 44.
                    textAreaHeight = (GameCanvas.height >> 2) - (GameCanvas.height >> 4) + 20;
                    if (delayTicks == -1) {
                        drawTextCentered(0, getTextBlock(22 + cursorIndex), GameCanvas.width >> 1, 103, GameCanvas.width - 4,
                                (GameCanvas.height >> 2) - (GameCanvas.height >> 4) + 20 - 4, 0);
                    }
                }
                return;
            case 2:
                drawLevelList();
                return;
            case 3:
                {
                    int i_3 = 55;
                    Object placeholder = null;
                    String string_6;
                    if (hasPendingPack) {
                       string_6 = GameCanvas.getString(itemIds[levelTable[stageData[levelIndex2 * 5] << 2]]);
                    } else {
                       string_6 = GameCanvas.getString(itemIds[chosen1]);
                    }
                    // Names over 25 characters slide back and forth. The bounds check runs after
                    // the step, so slideX can reach 61 or -61 before the direction flips.
                    if (string_6.length() > 25) {
                        if ((slideX += scrollStep) > 60 || slideX < -60) {
                            scrollStep = -scrollStep;
                        }
                        drawText(1, textRenderer2, string_6, 64 + slideX, 30, 33);
                    } else {
                        drawText(1, textRenderer2, string_6, 64, 30, 33);
                    }
                    String string_7;
                    if (hasPendingPack) {
                       string_7 = GameCanvas.getString(packRanges[(packIndex << 2) + 3]);
                    } else {
                       string_7 = GameCanvas.getString(levelDefs[9][4 + (chosen2 << 1)]);
                    }
                    drawText(0, textRenderer2, string_7, 64, 42, 33);
                    drawText(0, textRenderer2, GameCanvas.getString(245), 11, 55, 36);
                    // The percentage uses long arithmetic on failMs. For example, 43000 against a
                    // level value of 86000 shows 50%.
                    if (failMs == -1L) {
                        drawText(0, textRenderer2, "100%", 123, 55, 40);
                    } else if (hasPendingPack) {
                        drawText(0, textRenderer2, "" + (failMs * 100L / stageData[levelIndex2 * 5 + 1]) + "%", 123, 55, 40);
                    } else {
                        drawText(0, textRenderer2, "" + (failMs * 100L / levelData2[levelIndex2 * 3 + 1]) + "%", 123, 55, 40);
                    }

                    // Stat rows are 11 pixels apart starting at 55. Rows shown only after
                    // completion push the rows below them down, so on failure the accuracy row
                    // moves up to 66.
                    i_3 += 11;
                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(246), 11, 66, 36);
                        drawText(0, textRenderer2, "" + answeredCount + "/" + questionCount, 123, 66, 40);
                        i_3 += 11;
                    }

                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(247), 11, i_3, 36);
                        drawText(0, textRenderer2, "" + correctCount + "/" + answeredCount, 123, i_3, 40);
                        i_3 += 11;
                    }

                    drawText(0, textRenderer2, GameCanvas.getString(248), 11, i_3, 36);
                    // Guarded so that no answers gives 0% and never divides by zero.
                    drawText(0, textRenderer2, "" + (answeredCount == 0 ? 0 : correctCount * 100 / answeredCount) + "%", 123, i_3, 40);
                    i_3 += 11;

                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(249), 11, i_3, 36);
                        drawText(0, textRenderer2, formatNumberWithCommas(displayScore), 123, i_3, 40);
                        i_3 += 11;
                    }

                    if (failMs == -1L) {
                        drawText(0, textRenderer2, GameCanvas.getString(275), 11, i_3, 36);
                        drawText(0, textRenderer2, formatNumberWithCommas(bonusTotal), 123, i_3, 40);
                    }

                    // On failure a two-way choice is shown, with cursor 0 picking string 0 and any
                    // other value picking string 1. The completion footer below is skipped.
                    if (failMs != -1L) {
                        drawText(6, textRenderer2, GameCanvas.getString(251), 64, 80, 33);
                        if (cursorIndex == 0) {
                            drawText(1, textRenderer2, GameCanvas.getString(0), 64, 102, 33);
                            break;
                        }
                        drawText(1, textRenderer2, GameCanvas.getString(1), 64, 102, 33);
                        break;
                    }
                    drawText(1, textRenderer2, GameCanvas.getString(250), 64, 120, 33);
                    drawText(1, textRenderer2, GameCanvas.getString(252 + resultType), 64, 129, 33);
                    return;
                }
            case 4:
                drawBackground();
                return;
            case 5:
                drawCells();
                return;
            case 6:
                {
                    int i_26 = 0;
                    if (hasPendingPack) {
                       i_26 = infoIndex;
                    } else {
                       i_26 = altIndex;
                    }
                    enemySprites[i_26].draw(GameCanvas.graphics, 0, GameCanvas.width + enemySprites[cursorIndex].getWidth(0) >> 1, 82, 0);
                    layoutLine(0, GameCanvas.getString(322), GameCanvas.width >> 1, 85, 126, 128, 0, 17);
                    return;
                }
            case 7:
                drawItemList();
                return;
            case 9:
                drawBackground();
                return;
            case 10:
                {
                    int baseX = GameCanvas.width >> 4;
                    int i_30 = 0;
                    String string_31;

                    // The first option's text depends on altLabel.
                    if (altLabel) {
                        string_31 = GameCanvas.getString(276) + " " + GameCanvas.getString(280);
                    } else {
                        string_31 = GameCanvas.getString(276) + " " + GameCanvas.getString(281);
                    }

                    // Rows are spaced by the cursor sprite height plus 3, matching the highlight
                    // spacing in drawOverlay.
                    int lineGap = cursorSprite2.getHeight(0) + 3;

                    int nextY = 0 + 45 + 3;
                    if (cursorIndex == 0) {
                        drawText(1, textRenderer2, string_31, baseX + xOffset, nextY, 20);
                    } else {
                        drawText(0, textRenderer2, string_31, baseX + xOffset, nextY, 20);
                    }

                    String string_33 = GameCanvas.getString(279);
                    nextY += lineGap;

                    if (cursorIndex == 1) {
                        drawText(1, textRenderer2, string_33, baseX + xOffset, nextY, 20);
                    } else {
                        // When extras are off, the unselected second option uses style 2 instead
                        // of style 0.
                        if (extraEnabled) {
                            drawText(0, textRenderer2, string_33, baseX + xOffset, nextY, 20);
                        } else {
                            drawText(2, textRenderer2, string_33, baseX + xOffset, nextY, 20);
                        }
                    }
                }
                break;
            case 11:
                drawMessage2();
                return;
            case 12:
                {
                    getTextWidth(labelLines[pageIndex << 1], textRenderer2);
                    drawText(1, textRenderer2, labelLines[pageIndex << 1], 64, 16, 17);
                    drawTextCentered(0, labelLines[(pageIndex << 1) + 1], GameCanvas.width >> 1, 67, GameCanvas.width - 2, 18, 0);
                    arrowUp.setPosition(20, 16);
                    arrowDown.setPosition(106, 16);
                    arrowUp.update();
                    arrowDown.update();
                    return;
                }
            case 13:
                {
                    int upCursor = 0;
                    // For menu types other than 5, this indexes stageCounts[menuType - 1], so
                    // menuType must be at least 1. Types 1, 6, 8 and 10 take the parity of
                    // infoIndex plus menuRow's offset. Other types take the opposite parity, and
                    // the result is 0 or 1 only when the sum is non-negative. Type 5 uses
                    // infoIndex as is.
                    int rows = (menuType == 1 || menuType == 6 || menuType == 8 || menuType == 10)
                            ? ((infoIndex + (menuRow - stageCounts[menuType - 1])) % 2)
                            : (menuType != 5 ? ((infoIndex + 1 + (menuRow - stageCounts[menuType - 1])) % 2) : infoIndex);
                    enemySprites[rows].draw(GameCanvas.graphics, 0, 113, 68, 0);
                    textRenderer2.setStyle(0);
                    String infoText = GameCanvas.getString(menuRow);
                    // Line breaks are recomputed every frame for a width of 126.
                    frameLimits = textRenderer2.wrapText(infoText, 126);
                    textRenderer2.drawWrapped(GameCanvas.graphics, infoText, frameLimits, 64, 93, frameSlice, 4, 3);
                    return;
                }
            case 14:
                textAreaHeight = (GameCanvas.height >> 2) - (GameCanvas.height >> 4) + 20;
                drawTextCentered(0, getTextBlock(24), GameCanvas.width >> 1, 64, 126, 128, 0);
                // The prompt appears only once 3000 of frame time has built up. Crossing that
                // moves lifeCheckState to 1 and clears limit, so the timer stops growing.
                if (lifeCheckTimer >= 3000) {
                    drawPrompt(0, getTextBlock(295), GameCanvas.width >> 1, 104, 3);
                }
                if (lifeCheckState == 0) {
                    updateLifeCheck();
                    if ((lifeCheckTimer += GameCanvas.frameDelta) >= 3000) {
                        lifeCheckState = 1;
                        int resetValue = 0;
                        limit = 0;
                    }
                }
                return;
            case 15:
                textAreaHeight = (GameCanvas.height >> 2) - (GameCanvas.height >> 4) + 20;
                drawTextCentered(0, getTextBlock(25), GameCanvas.width >> 1, 64, 126, 128, 0);
                // The prompt is hidden while newFlag is nonzero.
                if (newFlag == 0) {
                    drawPrompt(0, GameCanvas.getString(295), GameCanvas.width >> 1, GameCanvas.height - 18, 3);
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
        switch (levelDefs[currentIndex][2]) {
            case 0:
                if (levelDefs[currentIndex].length != (MAX_HELP_SLOTS + 2)) {
                    // When auxX is 1 or 2, no highlight is drawn.
                    if (auxX == 2 || auxX == 1) {
                        break;
                    }
                    String string_18;
                    if (levelDefs[currentIndex][(MAX_HELP_SLOTS + 1) + (cursorIndex << 1)] == 4) {
                        if (!extraEnabled || bonusPercent == 0) {
                            string_18 = GameCanvas.getString(5);
                        } else {
                            string_18 = GameCanvas.getString(levelDefs[currentIndex][(MAX_HELP_SLOTS + 1) + (cursorIndex << 1)]) + "\t" + bonusPercent + "%";
                        }
                    } else {
                        string_18 = GameCanvas.getString(levelDefs[currentIndex][(MAX_HELP_SLOTS + 1) + (cursorIndex << 1)]);
                    }

                    // Starts at -1 so the first visible entry from scrollOffset up to the cursor
                    // gives row 0. This counts rows the same way drawScreen does, skipping -1
                    // labels, so row 0 lands at 65 - 3 = 62.
                    int nextY = -1;
                    int i_10 = scrollOffset;
                    while (i_10 <= cursorIndex) {
                        if (levelDefs[currentIndex][(MAX_HELP_SLOTS + 1) + (i_10 << 1)] != -1) {
                            nextY++;
                        }
                        i_10++;
                    }

                    int highlightY = nextY * 15 + 65 - 3;
                    getTextWidth(string_18, textRenderer2);
                    cursorSprite2.draw(GameCanvas.graphics, 1, 0, highlightY, 0);
                }
                return;
            case 1:
                if (levelDefs[currentIndex].length != (MAX_HELP_SLOTS + 2)) {
                    String string_13 = GameCanvas.getString(levelDefs[currentIndex][(MAX_HELP_SLOTS + 1) + (cursorIndex << 1)]);
                    int textY = 25;
                    int textX = 2;
                    int style = 1;
                    drawText(1, textRenderer2, string_13, 2, 25, 20);
                    arrowUp.setPosition(15, 60);
                    arrowUp.advance(GameCanvas.frameDelta);
                    arrowUp.update();
                    arrowDown.setPosition(110, 60);
                    arrowDown.advance(GameCanvas.frameDelta);
                    arrowDown.update();
                    GameCanvas.graphics.setColor(7557028);
                    GameCanvas.drawRule(0, 246, GameCanvas.width, 246);
                }
                return;
            case 2:
                // Pack arrows are hidden while introState is 3 or 5.
                if (introState != 5 && introState != 3) {
                    if (levelDefs[currentIndex].length != (MAX_HELP_SLOTS + 2)) {
                        int frame = -1;
                        if (packIndex > 0) {
                            cursorRight.setPosition(46, 116);
                            cursorRight.advance(GameCanvas.frameDelta);
                            cursorRight.update();
                            frame = cursorRight.frameIndex;
                        }

                        // Before advancing, paging stops at maxPackIndex. After that, it runs to
                        // the last pack in packRanges.
                        if ((hasAdvanced == false && packIndex < maxPackIndex)
                                || (hasAdvanced == true && packIndex < packRanges.length / 4 - 1)) {
                            cursorLeft.setPosition(64, 110);
                            // When both arrows are shown, the second copies the first's frame so
                            // they animate in step.
                            if (frame != -1) {
                                cursorLeft.setFrame(frame);
                            } else {
                                cursorLeft.advance(GameCanvas.frameDelta);
                            }
                            cursorLeft.update();
                        }
                    }
                    return;
                }
                break;
            case 3:
                if (failMs != -1L) {
                    if (failMs != -1L) {
                        int i_13 = 108;
                        int layout = 1;
                        int i_15 = i_13;
                        int stripeOffset = 0;
                        int palette = 1;

                        if (layout == 0) {
                            GameCanvas.graphics.setColor(4198560);
                            GameCanvas.graphics.fillRect(0, i_15, 128, 4);
                            i_15 += 4;
                            GameCanvas.graphics.setColor(16316664);
                            GameCanvas.graphics.fillRect(0, i_15, 128, 4);
                            i_15 += 4;
                            GameCanvas.graphics.setColor(4198560);
                            GameCanvas.graphics.fillRect(0, i_15, 128, 2);
                        } else if (palette == 1) {
                            GameCanvas.graphics.setColor(16316664);
                            GameCanvas.graphics.fillRect(0, i_15, 128, 3);
                            i_15 += 3;
                            GameCanvas.graphics.setColor(1574944);
                            GameCanvas.graphics.fillRect(0, i_15, 128, 4);
                            i_15 += 4;
                            GameCanvas.graphics.setColor(10506424);
                            GameCanvas.graphics.fillRect(0, i_15, 128, 2);
                        }
                    }
                    cursorSprite2.draw(GameCanvas.graphics, 3, 42, 90, 0);
                    arrowUp.setPosition(20, 90);
                    arrowUp.advance(GameCanvas.frameDelta);
                    arrowUp.update();
                    arrowDown.setPosition(107, 90);
                    arrowDown.advance(GameCanvas.frameDelta);
                    arrowDown.update();
                }
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 10:
                if (auxX != 2 && auxX != 1) {
                    // The highlight for row n sits at 45 + n times (sprite height + 3), three
                    // pixels above the text row drawn at 48 + n times that gap.
                    cursorSprite2.draw(GameCanvas.graphics, 1, 0, cursorIndex * (cursorSprite2.getHeight(0) + 3) + 45, 0);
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
}
