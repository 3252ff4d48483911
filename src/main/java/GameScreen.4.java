public final class GameScreen extends GameCanvas {
    private static String[] labelGroups = {"/4", "/5", "/6", "/7", "/8", "/9"};
    private static int[] infoDataIds = {216, 217, 218, 219, 220, 222};
    private static int screenMode;
    private static int[] tableData;
    private static int redrawFrames;
    private static int subState;
    private static int currentPage;
    private static int selection;
    private static final int[][] pageTable;
    // Six values per award: icon index + 7, unlocked variant, unused here, unlocked text, locked text, flag bit
    private static int[] awardTable;
    private static int frameTimer;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int dialogHeight;
    private static int pendingState;
    private static int nextState;
    private static int previousState;
    private static int textIndent;
    private static boolean blinkEnabled;
    private static int blinkTimer;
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
    private static Animation upArrow;
    private static Animation downArrow;
    private static Animation leftArrow;
    private static Animation rightArrow;
    private static Animation barSelected;
    private static Animation barNormal;
    private static int marqueeOffset;
    private static int marqueeStep;
    private static SpriteSheet awardCursor;
    private static SpriteSheet frameSprite;

    /**
     * A selection below helpPageStart is a story page. From helpPageStart on, each selection is a
     * help page indexed from zero into helpTitleIds and helpTextRanges.
     */
    private static void drawHelpScreen() throws Exception {
        drawFontText(1, font, GameCanvas.getText(42), 64, 35, 33);
        if (selection >= helpPageStart) {
            int page = selection - helpPageStart;
            int y = 36;
            drawText(0, GameCanvas.getText(198), GameCanvas.screenWidth >> 1, 36, 17);
            y += 11;
            // Titles over 25 characters are wrapped, and y moves down 11 per extra line. A
            // two-line title gives 47 + 11 = 58, then 69 for the body.
            if (GameCanvas.getText(helpTitleIds[page]).length() > 25) {
                // The marquee offset bounces and reverses once it passes 60 or -60. It is shared
                // with drawOptions, so both screens advance it.
                if ((marqueeOffset += marqueeStep) > 60 || marqueeOffset < -60) {
                    marqueeStep = -marqueeStep;
                }
                y = 47 + 11 * (drawWrappedText(1, GameCanvas.getText(helpTitleIds[page]), GameCanvas.screenWidth >> 1, 47,
                        GameCanvas.screenWidth - 2, 0, 0, 17) - 1);
            } else {
                drawText(1, GameCanvas.getText(helpTitleIds[page]), GameCanvas.screenWidth >> 1, 47, 17);
            }
            y += 11;
            // helpTextRanges holds two values per page: the first and the last text id, both
            // inclusive.
            for (int textId = helpTextRanges[page << 1]; textId <= helpTextRanges[(page << 1) + 1]; textId++) {
                String text = GameCanvas.getText(textId);
                short[] wrap = font.wrapText(text, GameCanvas.screenWidth);
                drawWrappedText(0, text, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth - 2, 18, 0, 17);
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
                String text = getScriptLine(line);
                // "\N" and "\n" mark an empty line, "\1" forces the highlighted style
                if (!text.equals("\\N") && !text.equals("\\n")) {
                    if (text.startsWith("\\1")) {
                        // The two-character marker is removed before drawing. The font variant is
                        // not set on this path.
                        style = 1;
                        text = text.substring(2);
                    } else {
                        font.setVariant(style);
                    }
                    short[] wrap = font.wrapText(text, GameCanvas.screenWidth);
                    drawWrappedText(style, text, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, 18, 0, 17);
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

    private static void buildInfoEntries() {
        infoEntryIndex = 0;
        subState = 3;
        selectEntry(-1);
        // Title and body are stored as pairs, so 28 slots allow at most 14 entries, or 42 table
        // values.
        infoEntries = new String[28];
        int count = 0;
        for (int i = 0; i < infoEntryTable.length; i += 3) {
            int titleId = infoEntryTable[i];
            infoEntries[count++] = GameCanvas.getText(titleId);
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
                body = new StringBuffer().append(prefix).append(GameCanvas.getText(textId)).toString();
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

    private static void updateInfoEntries() throws Exception {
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
                awardIcons[icon].setVariant(awardTable[i * 6 + 1]);
                if (selection == i) {
                    // The box height is (h >> 2) - (h >> 4) + 16. For a 128-pixel screen that is
                    // 32 - 8 + 16 = 40.
                    drawTextBox(0, GameCanvas.getText(awardTable[i * 6 + 3]), 64, 90, 126,
                            (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
                }
            } else {
                awardIcons[icon].setVariant(1);
                if (selection == i) {
                    drawTextBox(0, GameCanvas.getText(awardTable[i * 6 + 4]), 64, 90, 126,
                            (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
                }
            }
            if (selection == i) {
                // The cursor is drawn before the icon, so the icon appears on top of it.
                awardCursor.drawFrame(GameCanvas.graphics, 0, x + 8, y + 8, 0);
            }
            awardIcons[icon].drawFrame(GameCanvas.graphics, 0, x, y, 0);
        }
    }

    private static void showQuestion(int type) throws Exception {
        new StringBuffer().append("Set Question = ").append(type);
        questionType = type;
        questionAnswer = 0;
        dialogHeight = 2;
        // The current subState is kept here so updateQuestion can restore it once an answer is
        // given.
        savedSubState = subState;
        subState = 0;
    }

    private static void updateQuestion() throws Exception {
        // Pausing or resuming resets the choice to the first answer.
        if (GameCanvas.pauseFlag || GameCanvas.resumeFlag) {
            questionAnswer = 0;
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
                    // are results and return to the saved subState.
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
        subState = savedSubState;
    }

    private static void drawQuestion(int textId) throws Exception {
        int top = GameCanvas.screenHeight >> 1;
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillBox(0, top - 9, GameCanvas.screenWidth, dialogHeight + 9);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.drawBox(0, top - 9, GameCanvas.screenWidth - 1, dialogHeight + 9);
        // The box is fully open at (h >> 2) - (h >> 4) + 20, which is 44 on a 128-pixel screen.
        // Text waits until then.
        if (dialogHeight == (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 && textId != -1) {
            // For types 2 to 4 the text is pinned near the top, leaving room for the answer row.
            // Otherwise it is centred in the box.
            if (questionType != 2 && questionType != 3 && questionType != 4) {
                drawTextBox(0, getScriptLine(textId), GameCanvas.screenWidth >> 1,
                        top + ((GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 >> 1),
                        GameCanvas.screenWidth - 4,
                        (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4) + 20 - 4, 0);
            } else {
                drawTextBox(0, getScriptLine(textId), GameCanvas.screenWidth >> 1, top + 9, GameCanvas.screenWidth - 4,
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
            leftArrow.update(GameCanvas.frameCount);
            leftArrow.draw();
            rightArrow.setPosition(87, y - 1);
            rightArrow.update(GameCanvas.frameCount);
            rightArrow.draw();
            frameSprite.drawFrame(GameCanvas.graphics, 3, 42, y - 2, 0);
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
            if (blinkEnabled) {
                if (blinkTimer % 6 > 2) {
                    style = 0;
                } else {
                    style = 1;
                }
            }
            drawFontText(style, font, GameCanvas.getText(answerId), 64, y, 17);
        }
    }

    private static void drawOptions() throws Exception {
        int x = GameCanvas.screenWidth >> 4;
        int y = 35;
        int rowHeight = frameSprite.getFrameHeight(2) + 10;
        for (int row = 0; row < 2; row++) {
            int option;
            // Each page shows two options, so option = row + page * 2. Rows past lastOptionIndex
            // are skipped.
            if ((option = row + (optionPage << 1)) <= lastOptionIndex) {
                String label = GameCanvas.getText(infoDataIds[option]);
                Animation bar = barNormal;
                if (row == selection) {
                    frameSprite.drawFrame(GameCanvas.graphics, 2, 0, y, 0);
                    bar = barSelected;
                }
                // optionValues holds two values per option, and optionColumn chooses between them.
                int bars = toBarCount(optionValues[(option << 1) + optionColumn]);
                for (int i = 0; i < bars; i++) {
                    // Bars are placed 8 pixels apart.
                    bar.setPosition(x + (i << 3), y + 4);
                    bar.draw();
                }
                int style;
                if (row == selection) {
                    style = 1;
                    if (blinkEnabled) {
                        if (blinkTimer % 6 <= 2) {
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
                    if ((marqueeOffset += marqueeStep) > 60 || marqueeOffset < -60) {
                        marqueeStep = -marqueeStep;
                    }
                    drawClippedText(style, font, label, x + textIndent + marqueeOffset, y + 10, 20);
                } else {
                    drawClippedText(style, font, label, x + textIndent, y + 10, 20);
                }
                y += rowHeight;
            }
        }
        int arrowFrame = -1;
        if (optionPage > 0) {
            upArrow.setPosition(46, 116);
            upArrow.update(GameCanvas.frameCount);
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
                downArrow.update(GameCanvas.frameCount);
            }
            downArrow.draw();
        }
    }

    private static void drawModeSelect() throws Exception {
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
        // pageTable rows hold two values per choice starting at index 4, and the first of each
        // pair is the label text.
        prepareText(GameCanvas.getText(pageTable[currentPage][4 + (selection << 1)]), font);
        drawClippedText(0, font, GameCanvas.getText(pageTable[currentPage][4 + (selection << 1)]), 64, 64, 17);
        upArrow.setPosition(60, 54);
        upArrow.update(GameCanvas.frameCount);
        upArrow.draw();
        downArrow.setPosition(60, 74);
        downArrow.update(GameCanvas.frameCount);
        downArrow.draw();
    }
}
