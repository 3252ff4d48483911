import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// Rhythm game screen: draws the note highway and background, judges note timing per lane,
// and renders the score, energy, progress and combo HUD.
//
public final class GameScreen extends GameCanvas {
    private static int levelIndex2 = 0;
    private static String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9"};
    /**
     * Three ints per level. The first, shifted left by 2 plus 2, indexes levelTable for the score
     * divisor. The second is the song length in the same units as elapsedMs, used by the progress
     * bar. Example: level 2 uses entries 6 to 8, so the divisor is levelTable[10] and the length
     * is 96000.
     */
    private static int[] levelData2 = {0, 86000, 120, 1, 86000, 120, 2, 96000, 120, 3, 96000, 120, 4, 91000, 120, 5, 91000,
            120, 6, 96000, 120, 7, 96000, 120, 8, 88000, 120, 9, 88000, 120, 10, 86000, 120, 11, 87000, 120};
    private static int[] flags;
    private static int[] laneProbeA;
    private static int[] hitTimes;
    private static int[] laneProbeC;
    private static SpriteSheet[] sprites;
    private static Animation leftMarker;
    private static Animation comboTween;
    private static Animation[] gauges;
    private static Animation bonusTween;
    private static Animation optionPanel;
    private static boolean effectsActive;
    private static int bonusCounter2;
    private static int dragStep;
    private static int comboCount;
    private static int lifeCount;
    private static int displayScore;
    private static SpriteSheet textRenderer;
    private static SpriteSheet hudFont;
    private static Animation leftEffect;
    private static Animation pointerShadow;
    private static int score;
    private static int effectMode;
    private static Animation[] dropSprites;
    private static int dropCount;
    private static int backgroundIndex;
    private static boolean graphicsReady;
    private static int scrollPhase;
    private static Image[] images;
    private static int posX;
    private static int posY;
    private static int posSegment;
    private static int[] laneY;
    private static int[] laneX;
    private static long elapsedMs;
    private static long startMs;
    private static long failMs;
    private static boolean bonusReady;
    private static int correctCount;
    private static int lateHitCount;
    private static int earlyHitCount;
    private static int missCount;
    private static int levelProgress;
    private static int multiplier2;
    private static int baseValue;
    private static int satisfaction;
    private static int adjustDelta;
    private static boolean bonusActive;
    private static boolean bonusPrev;
    private static int energyGoal;
    private static byte[][] eventGrid;
    private static int gridLength;
    private static int effectKind;
    private static int bonusLane;
    private static int[] columnHits;
    private static int[] columnMisses;
    private static int[] columnTimes;
    private static int[] laneFlag;
    private static int[] columnLast;
    private static int[][] cellState;
    private static int[] laneHead;
    private static int rowIndex;
    private static int centreHits;
    private static int playerRow;
    private static int displayRow;
    private static int endFade;
    private static int comboLevel;
    private static int menuOffset;
    private static int bonusDelay;
    private static int flashState;
    private static int warnTimer;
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
    private static boolean hasAdvanced;

    private static void render() throws Exception {
        // scrollPhase cycles from 0 to 399, and background image 1 is used above 200. The index is
        // chosen before the phase advances.
        if (scrollPhase > 200) {
            backgroundIndex = 1;
        } else {
            backgroundIndex = 0;
        }
        scrollPhase = (scrollPhase + frameDelta) % 400;

        if (effectMode == 4) {
            graphicsReady = true;
        }
        // For a partial redraw, only the strips that change every frame are repainted from the
        // background image: the highway, the judge strip and its two ends. The HUD areas are
        // repainted further down, and only when their values change.
        if (!graphicsReady) {
            setArea(0, 16, width, 40);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setArea(0, 60, width, 68);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setArea(52, 56, 22, 4);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setArea(0, 56, 15, 4);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setArea(113, 56, 15, 4);
        } else {
            // graphicsReady true means a full-screen redraw. The cached last values are set to -1
            // so every HUD change check below sees a difference and repaints its area over the
            // fresh background.
            graphicsReady = false;
            lastScore = -1;
            lastBar = -1;
            lastEnergy = -1;
            lastBarState = -1;
            setArea(0, 0, width, height);
        }
        // This draw is shared by both branches. After a partial restore it fills the last strip
        // set by setArea, and after a full redraw it fills the whole screen.
        graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        setArea(0, 0, width, height);

        if (effectMode == 5) {
            return;
        }
        // The text shows while bonusReady holds, then for 20 more frames. The post-decrement makes
        // the check at 0 fail.
        if (bonusActive && bonusPrev) {
            if (bonusReady) {
                introTimer = 20;
            }
            if (introTimer-- > 0) {
                drawText(1, textRenderer, getString(16), width >> 1, 30, Graphics.TOP | Graphics.HCENTER);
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
        updateFrame();

        if (effectMode != 4) {
            int extra = 0;
            // While a plain note sits on this row or the one before, or a bonus note on the one
            // before, in any lane, the row steps by one per frame instead of following the clock.
            // This keeps a note from being skipped between frames. The playerRow bounds keep the
            // -1 and +1 reads inside the grid.
            if (playerRow > 1 && playerRow < gridLength - 1) {
                for (int col = 1; col < 4; col++) {
                    if (eventGrid[col][playerRow] == 1
                            || eventGrid[col][playerRow - 1] == 1
                            || (eventGrid[col][playerRow - 1] & 0xf) == 6) {
                        extra = 1;
                    }
                }
            }

            if (extra != 0) {
                playerRow++;
            } else {
                // Rows are 125 ms apart. For example, 1000 ms after startMs gives row 8.
                playerRow = (int) ((capturedTimeMs - startMs) / 125L);
            }
            displayRow = playerRow;

            if (playerRow > 0 && playerRow < gridLength - 1 && effectMode != 1) {
                for (int col = 1; col < 4; col++) {
                    // Priority runs wall, then hazard, then bonus across the three probes. The
                    // first match sets columnHits to 1, -1 or 2, and 0 means none matched.
                    if (isWall(laneProbeA[col]) || isWall(hitTimes[col]) || isWall(laneProbeC[col])) {
                        columnHits[col] = 1;
                    } else if (isHazard(laneProbeA[col])
                            || isHazard(hitTimes[col])
                            || isHazard(laneProbeC[col])) {
                        columnHits[col] = -1;
                    } else if (isBonus(laneProbeA[col])
                            || isBonus(hitTimes[col])
                            || isBonus(laneProbeC[col])) {
                        columnHits[col] = 2;
                    } else {
                        columnHits[col] = 0;
                    }

                    // cells with low nibble 6 are bonus notes; the high nibble holds their kind
                    int isBonus = 0;
                    int test = 0;
                    int current;
                    // cellState[col][laneHead[col]] is the last row judged in this column, so a
                    // candidate row equal to it is skipped and a note cannot score twice. The
                    // search order decides the result: rows 0 and +1 give 2, rows -1 and -2 give
                    // 3, and rows +2 and +3 give 1. Plain notes win over bonus notes anywhere in
                    // the window, and hold cells (value 2) count only when neither kind is
                    // present.
                    if ((current = cellState[col][laneHead[col]]) != playerRow
                            && eventGrid[col][playerRow] == 1) {
                        columnMisses[col] = 2;
                        test = playerRow;
                    } else if (current != playerRow + 1
                            && eventGrid[col][playerRow + 1] == 1) {
                        columnMisses[col] = 2;
                        test = playerRow + 1;
                    } else if (current != playerRow - 1
                            && eventGrid[col][playerRow - 1] == 1) {
                        columnMisses[col] = 3;
                        test = playerRow - 1;
                    } else if (current != playerRow - 2
                            && playerRow - 2 >= 0
                            && eventGrid[col][playerRow - 2] == 1) {
                        columnMisses[col] = 3;
                        test = playerRow - 2;
                    } else if (current != playerRow + 2
                            && playerRow + 2 < gridLength
                            && eventGrid[col][playerRow + 2] == 1) {
                        columnMisses[col] = 1;
                        test = playerRow + 2;

                        if (cellState[col][laneHead[col]] != test) {
                            pushMeter(col, 5);
                        }
                    } else if (playerRow + 3 < gridLength && eventGrid[col][playerRow + 3] == 1) {
                        pushMeter(col, 5);
                        columnMisses[col] = 1;
                        test = playerRow + 3;
                    } else if (current != playerRow
                            && (eventGrid[col][playerRow] & 0xf) == 6) {
                        columnMisses[col] = 2;
                        effectKind = eventGrid[col][playerRow] >> 4;
                        isBonus = 1;
                        test = playerRow;
                    } else if (current != playerRow + 1
                            && (eventGrid[col][playerRow + 1] & 0xf) == 6) {
                        columnMisses[col] = 2;
                        effectKind = eventGrid[col][playerRow + 1] >> 4;
                        isBonus = 1;
                        test = playerRow + 1;
                    } else if (current != playerRow - 1
                            && (eventGrid[col][playerRow - 1] & 0xf) == 6) {
                        columnMisses[col] = 3;
                        effectKind = eventGrid[col][playerRow - 1] >> 4;
                        isBonus = 1;
                        test = playerRow - 1;
                    } else if (current != playerRow - 2
                            && playerRow - 2 >= 0
                            && (eventGrid[col][playerRow - 2] & 0xf) == 6) {
                        columnMisses[col] = 3;
                        effectKind = eventGrid[col][playerRow - 2] >> 4;
                        isBonus = 1;
                        test = playerRow - 2;
                    } else if (current != playerRow + 2
                            && playerRow + 2 < gridLength
                            && (eventGrid[col][playerRow + 2] & 0xf) == 6) {
                        columnMisses[col] = 1;
                        effectKind = eventGrid[col][playerRow + 2] >> 4;
                        isBonus = 1;
                        test = playerRow + 2;

                        if (cellState[col][laneHead[col]] != test) {
                            pushMeter(col, 5);
                        }
                    } else if (playerRow + 3 < gridLength
                            && (eventGrid[col][playerRow + 3] & 0xf) == 6) {
                        columnMisses[col] = 1;
                        pushMeter(col, 5);
                        effectKind = eventGrid[col][playerRow + 3] >> 4;
                        isBonus = 1;
                        test = playerRow + 3;
                    } else if (eventGrid[col][playerRow - 1] == 2
                            || eventGrid[col][playerRow] == 2
                            || eventGrid[col][playerRow + 1] == 2
                            || (playerRow + 2 < gridLength
                                    && eventGrid[col][playerRow + 2] == 2)
                            || (playerRow + 3 < gridLength
                                    && eventGrid[col][playerRow + 3] == 2)) {
                        columnMisses[col] = -1;
                    } else {
                        columnMisses[col] = 0;
                        laneFlag[col] = 0;

                        if (gauges[col - 1].state == 1) {
                            pushMeter(col, 6);
                        }
                    }

                    // This is true when a note or bonus note is 2 to 4 rows ahead. It stops a
                    // press with nothing in the window from pushing meter 3 just before a note
                    // arrives.
                    int isSong;
                    isSong =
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
                    switch (columnHits[col]) {
                        // A hold releasing on its last cell adds 20 points only if the previous
                        // frame was judged as a hit and the row before was a hold cell while this
                        // row is not. In all cases, execution falls through into the case 0 miss
                        // check.
                        case -1:
                            if (columnTimes[col] == 1
                                    && eventGrid[col][playerRow - 1] == 2
                                    && eventGrid[col][playerRow] != 2) {
                                if (hasAdvanced) {
                                    score +=
                                            20
                                                    * multiplier2
                                                    * baseValue
                                                    / levelTable[(stageData[levelIndex2 * 5] << 2) + 2];
                                } else {
                                    score +=
                                            20
                                                    * multiplier2
                                                    * baseValue
                                                    / levelTable[(levelData2[levelIndex2 * 3] << 2) + 2];
                                }
                            } else if (eventGrid[col][playerRow] == 2) {
                                laneFlag[col] = 6;
                            }
                            columnTimes[col] = 2;
                            if (gauges[col - 1].state == 1) {
                                pushMeter(col, 6);
                            }
                            // falls through
                        case 0:
                            // A miss is counted only when the note found was exactly two rows
                            // behind (columnMisses 3 and test at playerRow - 2) and the last
                            // judged row for this column is more than two rows back. Any other
                            // idle frame just clears columnTimes, unless a hold cell is in the
                            // window or on the next row.
                            if (columnMisses[col] != 3
                                    || test != playerRow - 2
                                    || playerRow - cellState[col][laneHead[col]] <= 2) {
                                if (columnMisses[col] != -1 && eventGrid[col][playerRow + 1] != 2) {
                                    columnTimes[col] = 0;
                                }
                                break;
                            }
                            rowIndex++;
                            breakStreak();
                            missCount++;
                            columnTimes[col] = 2;
                            break;
                        case 1:
                            switch (columnMisses[col]) {
                                case -1:
                                    breakStreak();
                                    columnTimes[col] = 2;
                                    break;
                                case 0:
                                    centreHits++;
                                    breakStreak();
                                    if (isSong == 0) {
                                        pushMeter(col, 3);
                                    }
                                    columnTimes[col] = 2;
                                    break;
                                case 1:
                                    if (cellState[col][laneHead[col]] != test) {
                                        // laneHead is a five-slot ring of recently judged rows per
                                        // column. From slot 4 it wraps to (4 + 1) % 5 = 0, so only
                                        // the last five hits are remembered.
                                        laneHead[col] = ++laneHead[col] % 5;
                                        cellState[col][laneHead[col]] = test;
                                        columnTimes[col] = 1;
                                        centreHits = 0;
                                        rowIndex = 0;

                                        if (hasAdvanced) {
                                            score +=
                                                    30
                                                            * multiplier2
                                                            * baseValue
                                                            / levelTable[(stageData[levelIndex2 * 5] << 2) + 2];
                                        } else {
                                            score +=
                                                    30
                                                            * multiplier2
                                                            * baseValue
                                                            / levelTable[(levelData2[levelIndex2 * 3] << 2) + 2];
                                        }
                                        earlyHitCount++;
                                        recordHit(col);

                                        // Bonus notes count up in adjustDelta. Kind 2 triggers the
                                        // bonus every time, and other kinds trigger it on every
                                        // second note. No bonus notes count while a bonus is
                                        // already running.
                                        if (isBonus != 0 && !bonusActive) {
                                            adjustDelta++;
                                            if (effectKind == 2 || adjustDelta % 2 == 0) {
                                                decayScore();

                                                bonusTween.setState(8, 1);
                                                bonusLane = col;
                                            }
                                        }
                                        if (isColumnClear(col)) {
                                            pushMeter(col, 0);
                                        } else {
                                            pushMeter(col, 1);
                                        }
                                        columnLast[col] = 0;
                                    }
                                    break;
                                case 2:
                                    if (cellState[col][laneHead[col]] != test) {
                                        laneHead[col] = ++laneHead[col] % 5;
                                        columnTimes[col] = 1;
                                        cellState[col][laneHead[col]] = test;
                                        centreHits = 0;
                                        rowIndex = 0;

                                        if (hasAdvanced) {
                                            score +=
                                                    50
                                                            * multiplier2
                                                            * baseValue
                                                            / levelTable[(stageData[levelIndex2 * 5] << 2) + 2];
                                        } else {
                                            score +=
                                                    50
                                                            * multiplier2
                                                            * baseValue
                                                            / levelTable[(levelData2[levelIndex2 * 3] << 2) + 2];
                                        }
                                        correctCount++;
                                        recordHit(col);

                                        if (isBonus != 0 && !bonusActive) {
                                            adjustDelta++;
                                            if (effectKind == 2 || adjustDelta % 2 == 0) {
                                                decayScore();

                                                bonusTween.setState(8, 1);
                                                bonusLane = col;
                                            }
                                        }
                                        if (isColumnClear(col)) {
                                            pushMeter(col, 4);
                                        } else {
                                            pushMeter(col, 1);
                                        }
                                        columnLast[col] = 0;
                                    }
                                    break;
                                case 3:
                                    if (cellState[col][laneHead[col]] != test) {
                                        laneHead[col] = ++laneHead[col] % 5;
                                        cellState[col][laneHead[col]] = test;
                                        columnTimes[col] = 1;
                                        centreHits = 0;
                                        rowIndex = 0;

                                        if (hasAdvanced) {
                                            score +=
                                                    30
                                                            * multiplier2
                                                            * baseValue
                                                            / levelTable[(stageData[levelIndex2 * 5] << 2) + 2];
                                        } else {
                                            score +=
                                                    30
                                                            * multiplier2
                                                            * baseValue
                                                            / levelTable[(levelData2[levelIndex2 * 3] << 2) + 2];
                                        }
                                        lateHitCount++;
                                        recordHit(col);

                                        if (isBonus != 0 && !bonusActive) {
                                            adjustDelta++;
                                            if (effectKind == 2 || adjustDelta % 2 == 0) {
                                                decayScore();

                                                bonusTween.setState(8, 1);
                                                bonusLane = col;
                                            }
                                        }
                                        if (isColumnClear(col)) {
                                            pushMeter(col, 0);
                                        } else {
                                            pushMeter(col, 1);
                                        }
                                        columnLast[col] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // This covers columnHits 2. A continuing hold sets laneFlag 5 for drawing.
                        // A late note already marked as missed (columnTimes 2) is counted as a
                        // further miss.
                        default:
                            if (columnMisses[col] != 0) {
                                if (columnTimes[col] == 1 && columnMisses[col] == -1) {
                                    laneFlag[col] = 5;

                                    if (hasAdvanced) {
                                        score +=
                                                20
                                                        * multiplier2
                                                        * baseValue
                                                        / levelTable[(stageData[levelIndex2 * 5] << 2) + 2];
                                        // The break skips the columnTimes reset at the end of this
                                        // case, so columnTimes stays 1 and a held note keeps
                                        // adding 20 scaled points on every frame the hold lasts.
                                        break;
                                    }
                                    score +=
                                            20
                                                    * multiplier2
                                                    * baseValue
                                                    / levelTable[(levelData2[levelIndex2 * 3] << 2) + 2];
                                    break;
                                }
                                if (columnTimes[col] == 2 && columnMisses[col] == 3) {
                                    breakStreak();
                                    rowIndex++;
                                    missCount++;
                                }
                            }
                            columnTimes[col] = 2;
                            break;
                    }

                    // A kind 2 bonus note leaving the window at row -2 resets the count, so the
                    // every-second rule starts again.
                    if (effectKind == 2 && test == playerRow - 2) {
                        adjustDelta = 0;
                    }
                }
            }

            if (effectMode != 1) {
                for (int col = 1; col < 4; col++) {
                    if (playerRow > gridLength - 2
                            || gauges[col - 1].state == 5
                            || gauges[col - 1].isFinished()) {
                        if (bonusActive) {
                            sprites[1].setFrame(3);
                        } else {
                            sprites[1].setFrame(col - 1);
                        }
                        sprites[1].drawFrame(graphics, 1, laneX[col] - 1, laneY[col], 0);
                    }
                }
            }

            if (playerRow > 0 && playerRow < gridLength - 1 && effectMode != 1) {
                for (int col = 1; col < 4; col++) {
                    // The state is read before a finished gauge is switched to 5, so a gauge that
                    // finishes this frame is still drawn one last time.
                    int drawState = gauges[col - 1].state;

                    if (gauges[col - 1].isFinished()) {
                        gauges[col - 1].setState(5, -1);
                    }
                    if (drawState != 5) {
                        int lane = col - 1;
                        if (bonusActive) {
                            sprites[1].setFrame(3);
                        } else {
                            sprites[1].setFrame(lane);
                        }
                        gauges[lane].draw();
                    }
                }
            }

            if (!bonusTween.isFinished()) {
                bonusTween.advance(frameDelta);
                if (bonusActive) {
                    sprites[1].setFrame(3);
                } else {
                    sprites[1].setFrame(bonusLane - 1);
                }
                bonusTween.setPosition(laneX[bonusLane], laneY[bonusLane]);
                bonusTween.draw();
            }

            // This walks 42 rows, from 21 behind playerRow to 20 ahead. mid is virtualRow - 14.
            // inFront stays true only up to virtualRow 17, and once false it stays false for the
            // rest of the loop.
            int visibleSlot = 0;
            boolean inFront = true;
            for (int virtualRow = 0; virtualRow <= 41; virtualRow++) {
                int realRow = playerRow + virtualRow - 21;
                int mid;
                if ((mid = virtualRow - 14) > 3) {
                    inFront = false;
                }
                byte[][] grid = eventGrid;

                if (realRow >= 0 && realRow < grid[1].length && effectMode != 1) {
                    for (int col = 1; col < 4; col++) {
                        boolean notePlaced =
                                grid[col][realRow] == 1 || (grid[col][realRow] & 0xf) == 6;

                        boolean isBonus = (grid[col][realRow] & 0xf) == 6;

                        if (notePlaced) {
                            int alreadyHit = 0;

                            // The hit lookup runs only for virtualRow below 35. The scan covers
                            // all five ring slots whichever start slot is picked.
                            if (mid < 21) {
                                int firstSlot = 0;

                                if (cellState[col][(laneHead[col] + 1) % 5] != -1) {
                                    firstSlot = laneHead[col];
                                }
                                for (int q = 0; q < 5; q++) {
                                    if (cellState[col][(firstSlot + q) % 5] == realRow) {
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
                                if ((tailStep = 26 - (mid + holdLength)) < 0) {
                                    tailStep = 0;
                                }
                                computeCoords(col, tailStep);

                                int n100 = posSegment;
                                int n200 = posY;
                                int n300 = posX;

                                // The body's near end follows the note head until the note is hit
                                // or is still in front. After that it is pinned at step 19, so a
                                // held body is cut at the judge line.
                                if (alreadyHit == 0 && !inFront) {
                                    computeCoords(col, 26 - mid);
                                } else {
                                    computeCoords(col, 19);
                                }
                                int n0 = posY;

                                // Body frames: 7 during a bonus. During an active hold, frames 1,
                                // 3 or 5 by column. While still pending, frames 0, 2 or 4.
                                // Otherwise frame 6.
                                if (bonusActive) {
                                    visibleSlot = 7;
                                } else if (alreadyHit != 0 && laneFlag[col] == 5) {
                                    switch (col) {
                                        case 1:
                                            visibleSlot = 1;
                                            break;
                                        case 2:
                                            visibleSlot = 3;
                                            break;
                                        case 3:
                                            visibleSlot = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (!inFront
                                        && (alreadyHit == 0
                                                || (laneFlag[col] != 6 && columnTimes[col] != 2))) {
                                    switch (col) {
                                        case 1:
                                            visibleSlot = 0;
                                            break;
                                        case 2:
                                            visibleSlot = 2;
                                            break;
                                        case 3:
                                            visibleSlot = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    visibleSlot = 6;
                                }
                                // The body is drawn only when it has positive height. The side
                                // columns clamp the clip so it reaches at least 20 px in from
                                // their screen edge. The tail cap is then drawn at the far end.
                                if (n0 - n200 > 0) {
                                    if (col == 2) {
                                        sprites[2].setFrame(visibleSlot);
                                        setArea(0, n200, width, n0 - n200);
                                        sprites[2].drawFrame(graphics, 0, width >> 1, height - 76, 0);
                                    } else if (col == 3) {
                                        sprites[2].setFrame(visibleSlot);
                                        setArea(0, n200, n300 < width - 20 ? width - 20 : n300, n0 - n200);
                                        sprites[2].drawFrame(graphics, 1, width, height, 0);
                                    } else if (col == 1) {
                                        sprites[2].setFrame(visibleSlot);
                                        setArea(n300 > 20 ? 20 : n300, n200, width, n0 - n200);
                                        sprites[2].drawFrame(graphics, 1, 0, height, 1);
                                    }
                                    setArea(0, 55, 128, 73);
                                    sprites[2].drawFrame(graphics, 2 + n100, n300, n200, 0);
                                }
                            }

                            if (alreadyHit == 0 && virtualRow > 14) {
                                // Step 26 - mid puts the current row (virtualRow 21, mid 7) at
                                // step 19. That is the same step used for the judge line below and
                                // for the text at the menu offset.
                                computeCoords(col, 26 - mid);
                                setArea(0, 55, 128, 73);

                                int headX = posX;
                                int headY = posY;
                                int mul = col - 1;

                                if (bonusActive) {
                                    mul = 3;
                                }
                                sprites[1].setFrame(mul);
                                sprites[1].drawFrame(graphics, 0, headX, headY, 0);

                                if (isBonus && !bonusActive) {
                                    lastLane = col;
                                    int sparkleY = posY - 3;
                                    int sparkleX = posX;
                                    sprites[1].setFrame(col - 1);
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
                                    sprites[1].drawFrame(graphics, 19 + sparkleFrame % 4, sparkleX, sparkleY, 0);
                                }

                                if (columnMisses[col] == 1
                                        || columnMisses[col] == 2
                                        || columnMisses[col] == 3) {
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

            setArea(0, 0, 128, 128);
        } else {
            // In effectMode 4, no notes are judged or drawn. Only the three receptors are shown.
            for (int col = 1; col < 4; col++) {
                sprites[1].setFrame(col - 1);
                sprites[1].drawFrame(graphics, 1, laneX[col] - 1, laneY[col], 0);
            }
        }

        if (bonusActive) {
            sprites[4].setFrame(1);
        } else {
            sprites[4].setFrame(0);
        }

        sprites[4].drawFrame(graphics, 0, 0, height, 1);
        sprites[4].drawFrame(graphics, 0, width, height, 0);
        sprites[4].drawFrame(graphics, 1, 0, height, 1);
        sprites[4].drawFrame(graphics, 1, width, height, 0);

        if (effectsActive) {
            leftEffect.draw();
            pointerShadow.draw();
        }

        drawHud();

        // The text starts 9 px above the judge line at menuOffset 2000 and rises 2 px per frame as
        // menuOffset counts down.
        if (effectMode != 3 && menuOffset > 0) {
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
        // are drawn at 46. flashState is cleared only when failMs is -1 and effectMode is not 4.
        if (bonusDelay > 0 && flashState == 29) {
            drawText(
                    1,
                    textRenderer,
                    "" + getString(flashState),
                    width >> 1,
                    65 + bonusDelay % 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            bonusDelay -= frameDelta;
        } else if (bonusDelay > 0 && flashState != -1) {
            drawText(
                    1,
                    textRenderer,
                    getString(flashState),
                    width >> 1,
                    46,
                    Graphics.BOTTOM | Graphics.HCENTER);
            bonusDelay -= frameDelta;
        } else if (failMs == -1L && effectMode != 4) {
            flashState = -1;
        }

        int n0;
        int n1;
        int n2;

        // Example: levelProgress 20 gives 20 / 8 + 1 = 3. From 32 upward the multiplier stays
        // capped at 5. The "nX" label shows multiplier times baseValue, and only when that is
        // above 1.
        int mulCap = Math.min(levelProgress / 8 + 1, 5);
        n1 = mulCap * baseValue;
        // multiplier2 is updated only after the judging above has scored, so points earned in a
        // frame use the previous frame's multiplier.
        multiplier2 = mulCap;
        if (n1 > 1) {
            drawText(1, textRenderer, n1 + "X", 90, 70, 0);
        }
        n0 = scaledProgress();
        n1 = stepToward(satisfaction * 42);
        // The bar and its background are repainted only when the eased level changes.
        if ((barLevel += stepToward((n1 - barLevel) * easeRate)) != lastBar) {
            lastBar = barLevel;

            setArea(31, 0, 53, 16);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setArea(0, 0, width, height);
            // Example: barLevel 21 gives 84 / 42 = 2, which is frame 3. barLevel 42 gives 4, which
            // is capped to 3 and shows frame 4. The marker sits at x 3 + barLevel.
            if ((n2 = (barLevel << 2) / 42) >= 4) {
                n2 = 3;
            }
            sprites[0].drawFrame(graphics, 1 + n2, 3, 3, 0);
            sprites[0].drawFrame(graphics, 8, 3 + barLevel, 3, 0);
        }

        String text2;
        text2 = "" + score;

        if (lastScore != score) {
            lastScore = score;

            setArea(2, 3, 27, 9);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            setArea(0, 0, width, height);

            // The right edge moves left 1 px per digit, so longer scores shift slightly.
            drawText(0, hudFont, text2, 26 - text2.length(), 6, Graphics.VCENTER | Graphics.RIGHT);
        }

        // This is true only while n0 is negative.
        if (n0 <= 3 && 0 > n0) {
            graphics.setColor(0xFF0000);
            drawBorder(0, 0, width - 1, height - 1);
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
            if (hasAdvanced) {
                songLength = stageData[levelIndex2 * 5 + 1];
            } else {
                songLength = levelData2[levelIndex2 * 3 + 1];
            }
            // elapsedMs << 8 stays within int range up to 8,388,607 ms. The longest length here,
            // 96000, becomes 24,576,000 after the shift. The result is clamped below to the track
            // height of 54 px minus the marker height.
            n0 = stepToward(fixedMul(fixedDiv((int) elapsedMs << 8, songLength << 8),
                    (54 - sprites[0].getFrameHeight(12)) << 8));
        }
        if (n0 < 0) {
            n0 = 0;
        } else if (n0 > 54 - sprites[0].getFrameHeight(12)) {
            n0 = 54 - sprites[0].getFrameHeight(12);
        }
        // The clip top is 21 plus the unfilled height, so the fill grows upward from the bottom of
        // the track by n0 px.
        setArea(0, 21 + (54 - sprites[0].getFrameHeight(12)) - n0, width, height);
        graphics.setColor(0xC6E7);
        graphics.fillRect(1, 21, 1, 54);
        setArea(0, 0, width, height);

        sprites[0].drawFrame(graphics, 12, 0, 75 - n0, 0);

        n2 = stepToward(energyGoal * maxEnergy);
        energyShow += stepToward((n2 - energyShow) * easeRate);
        // The clip's left edge n1 is 124 minus the scaled energy term. Only the part of the bar
        // right of n1 is shown.
        n1 = 92 + (32 - stepToward(32 * ((energyShow << 8) / maxEnergy)));
        if (energyShow != lastEnergy || energyState == 1 || energyState == 2) {
            setArea(90, 0, 38, 11);
            graphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(n1, 4, 32, 6);

        if (optionPanel.isFinished()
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

        graphics.setClip(0, 0, width, height);
        // On reaching full energy, message 31 shows for 40 frames and then message 32 shows 10 px
        // higher. energyState 2 is set once per entry. Leaving full resets warnTimer to -1, so the
        // sequence replays next time.
        if (energyGoal == maxEnergy && effectMode != 4) {
            if (warnTimer == -1) {
                warnTimer = 40;
                energyState = 2;
            }
            if (warnTimer > 0) {
                warnTimer--;
                drawTextIfPresent(
                        0, textRenderer, getString(31), width >> 1, height >> 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                drawTextIfPresent(
                        0,
                        textRenderer,
                        getString(32),
                        width >> 1,
                        (height >> 2) - 18 + 8,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            warnTimer = -1;
        }
        // energyState 1 plays panel state 0 to its end and then returns to 0. State 2 keeps
        // playing panel state 1 clipped to the bar.
        if (energyState == 0) {
            if (optionPanel.state > 0) {
                optionPanel.setState(-1, 1);
            }
        } else if (energyState == 1) {
            if (optionPanel.state != 0) {
                optionPanel.setState(0, 1);
            } else if (!optionPanel.isFinished()) {
                optionPanel.advance(frameDelta);
                optionPanel.draw();
            } else {
                energyState = 0;
                optionPanel.setState(-1, 1);
            }
        } else if (energyState == 2) {
            if (optionPanel.state != 1) {
                optionPanel.setState(1, 0);
            } else {
                graphics.setClip(n1, 4, 32, 5);
                optionPanel.advance(frameDelta);
                optionPanel.draw();

                graphics.setClip(0, 0, width, height);
            }
        }

        // A combined count of 1 shows leftMarker centred. A count of 2 or more moves it left and
        // adds comboTween. The animations restart only when comboLevel changes.
        if (rowIndex + centreHits < 2 && rowIndex + centreHits > 0) {
            if (comboLevel != 0) {
                comboLevel = 0;
                leftMarker.setState(0, -1);
            }
            leftMarker.setPosition(64, 30);
            leftMarker.draw();
            leftMarker.advance(frameDelta);
        } else if (rowIndex + centreHits >= 2) {
            if (comboLevel != 1) {
                comboLevel = 1;
                leftMarker.setState(0, -1);
                comboTween.setState(1, -1);
            }
            leftMarker.setPosition(39, 30);
            leftMarker.draw();
            leftMarker.advance(frameDelta);
            comboTween.setPosition(89, 30);
            comboTween.draw();
            comboTween.advance(frameDelta);

        } else {
            comboLevel = -1;
        }

        // This text shows while rowIndex is non-zero and shakes 1 px by frame parity.
        if (rowIndex != 0) {
            drawText(
                    1,
                    textRenderer,
                    "" + getString(3),
                    64,
                    65 + frameCount % 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        // This is re-armed on every frame while the combined count is above 2, so the flashing
        // lasts until the count drops and then 100 more time units.
        if (rowIndex + centreHits > 2) {
            endFade = 100;
        }

        // While the fade runs, the double border flashes black and red, switching every two
        // frames, and the return skips everything after it. When the fade expires, graphicsReady
        // forces a full redraw on the next frame, which clears the border.
        if (endFade > 0) {
            if ((endFade -= frameDelta) > 0) {
                if (frameCount % 4 < 2) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0xFF0000);
                }
                graphics.drawRect(0, 0, 127, 127);
                graphics.drawRect(1, 1, 125, 125);
                return;
            }
            graphicsReady = true;
        }
    }
}
