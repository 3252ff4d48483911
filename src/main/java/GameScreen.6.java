import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas
{
	private static int selectedLevel = 0;
	private static String[] resourcePaths = { "/4", "/5", "/6", "/7", "/8", "/9" };
	private static int packIndex = 0;
	/**
	 * Four ints per pack, read with index << 2. The first two are the inclusive first and last
	 * level index of the pack.
	 */
	private static int[] packRanges = {
			0, 1, 224, 234,
			2, 3, 225, 235,
			4, 5, 226, 236,
			6, 7, 227, 237,
			8, 9, 228, 238,
			10, 11, 229, 239,
			12, 13, 230, 240,
			14, 15, 231, 241,
			16, 17, 232, 242,
			18, 19, 233, 243 };
	/**
	 * stageData is read as a static field, so the null cast is never dereferenced. Each stage
	 * takes five ints, so 50 ints give 10 entries.
	 */
	private static int entryCount = ((GameScreen)null).stageData.length / 5;
	private static int[] itemIds =
	{
			216, 217, 218, 219, 220, 222
	};
	
	private static int bonusEntryCount;
	private static int[] flags;
	private static int[] hitTimes;
	private static int levelProgress;
	private static int currentIndex;
	private static int[][] levelDefs;
	private static int visibleOffset;
	private static int xOffset;
	private static boolean blinking;
	private static int blinkCounter;
	private static byte menuType;
	private static int[] scores;
	private static int[] levelStatus;
	private static int[] bonusScores;
	private static int[] bonusStatus;
	private static int displayScore;
	private static boolean hasPendingPack;
	private static int frameDelay;
	private static int inputBuffer;
	private static int itemTotal;
	private static int spareCount;
	private static int frameCount;
	private static int effectSeedA;
	private static int bestLevel;
	private static SpriteSheet[] backLayers;
	private static int maxIndex;
	private static int minIndex;
	private static int lastBest;
	private static int lastLevel;
	private static int sessionCount;
	private static int accumulated;
	private static int infoIndex;
	private static SpriteSheet textRenderer;
	private static int effectMode;
	private static int screenState;
	private static int scoreOffset;
	private static int bonusOffset;
	private static int menuTypeOffset;
	private static int bonusScoreOffset;
	private static boolean extraEnabled;
	private static int bonusPercent;
	private static int bonusTotal;
	private static int lastLevelFlag;
	private static boolean musicOn;
	private static int highlightLevel;
	private static int levelCount;
	private static Animation highlightA;
	private static Animation highlightB;
	private static int slideX;
	private static int scrollStep;
	private static int menuMode;
	private static int highlightScore;
	private static int[] sparkleData;
	private static int sparkleTimer;
	private static int fadeStep;
	private static int extraFlag;
	private static SpriteSheet cursorSprite;

	private static int layoutLine(int index, String text, int x, int y, int mode, int flags, int orientation, int align)
			throws Exception {
		textRenderer.setMode(index);
		short[] widths = textRenderer.layout(text, mode);
		if ((GameCanvas.gameState == 6 && levelDefs[currentIndex][2] == 12) || (GameCanvas.gameState == 8 && effectMode == 3 && screenState == 1)) {
			textRenderer.drawLayout(GameCanvas.graphics, text, widths, x, y, orientation, 11, align);
		} else if (GameCanvas.gameState == 7) {
			textRenderer.drawLayout(GameCanvas.graphics, text, widths, x, y, orientation, 12, align);
		} else {
			textRenderer.drawLayout(GameCanvas.graphics, text, widths, x, y, orientation, 10, align);
		}
		return widths[0];
	}

	private static int getTextWidth(String text, SpriteSheet font) {
		// measure leaves its result in the shared SpriteSheet.lastWidth, which must be read before
		// any other measure call.
		font.measure(text, null);
		return SpriteSheet.lastWidth;
	}

	private static void drawText(int index, SpriteSheet font, String text, int x, int y, int anchor) {
		font.setMode(index);
		font.drawString(GameCanvas.graphics, text, x, y, anchor);
	}

	private static void drawTextIfPresent(int index, SpriteSheet font, String text, int x, int y, int anchor) throws Exception {
		if (font == null) return;
		drawText(0, font, text.substring(0), x, y, 3);
	}

	private static void drawHighlightedText(int index, String text, int x, int y, int mode, int flags, int orientation, int align)
			throws Exception {
		// A leading backslash-1 marker is two characters and is dropped before layout.
		if (text.startsWith("\\1")) {
			text = text.substring(2);
		}
		short[] widths = textRenderer.layout(text, mode);
		textRenderer.setMode(1);
		textRenderer.drawLayout(GameCanvas.graphics, text, widths, 64, y, 0, 10, 17);
	}

	private static void drawTextCentered(int index, String text, int x, int y, int mode, int flags, int orientation)
			throws Exception {
		short[] widths = textRenderer.layout(text, mode);
		int width = widths[0];
		int unit = 10;
		if (width - orientation < 10) {
			width -= orientation;
		}
		if (10 > width) {
			unit = width;
		}
		// Moves y up by half of 9 per unit, with at most 10 units. Example: width 4 and
		// orientation 0 give unit 4, so y moves up 18.
		layoutLine(0, text, x, y - (unit * 9 >> 1), mode, flags, orientation, 17);
	}

	private static String getInfoText(int index) {
		String base = GameCanvas.getText(index);
		// Every "NAME" and "VERSION" is replaced, and then '|' becomes a line break.
		String unlimitedNames = GameCanvas.getText(infoIndex + 18);
		int namePos = base.indexOf("NAME");
		while (namePos != -1) {
			base = base.substring(0, namePos) + unlimitedNames + base.substring(namePos + "NAME".length());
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

	// 保存进度数据
	private static void saveRecord() {
		// Layout: 0 is the marker 101, 1 is music, 2 is lastLevelFlag, 3 is the first unfinished
		// level of pack displayScore (left 0 if every level is done), 4 is extraFlag. Bytes 5-16
		// hold three little-endian ints, then one status byte per stage and four score bytes per
		// stage at scoreOffset, and likewise for bonus entries. Every offset must stay below 85 +
		// bonusScoreOffset.
		byte[] data = new byte[84 + bonusScoreOffset + 1];
		data[0] = 101;
		data[1] = (byte) (musicOn ? 1 : 0); // 音乐：开启时为1，关闭时为0
		data[2] = (byte) lastLevelFlag;
		
		//记录当前关卡包中第一个未通关的关卡
		for (int i = packRanges[displayScore << 2]; i <= packRanges[(displayScore << 2) + 1]; i++) {
			if (levelStatus[i] == 0) {
				data[3] = (byte) i;
				break;
			}
		}
		
		data[4] = (byte) extraFlag;
		data[5] = (byte) bonusTotal;
		data[6] = (byte) ((bonusTotal & 0xff00) >> 8);
		data[7] = (byte) ((bonusTotal & 0xff0000) >> 16);
		data[8] = (byte) (bonusTotal >> 24);
		data[9] = (byte) effectSeedA;
		data[10] = (byte) ((effectSeedA & 0xff00) >> 8);
		data[11] = (byte) ((effectSeedA & 0xff0000) >> 16);
		data[12] = (byte) (effectSeedA >> 24);
		data[13] = (byte) bestLevel;
		data[14] = (byte) ((bestLevel & 0xff00) >> 8);
		data[15] = (byte) ((bestLevel & 0xff0000) >> 16);
		data[16] = (byte) (bestLevel >> 24);
		
		
		for (int i = 0; i < entryCount; i++) {
			data[i + 17] = (byte) levelStatus[i];
			data[scoreOffset + (i << 2)] = (byte) scores[i];
			data[scoreOffset + (i << 2) + 1] = (byte) ((scores[i] & 0xff00) >> 8);
			data[scoreOffset + (i << 2) + 2] = (byte) ((scores[i] & 0xff0000) >> 16);
			data[scoreOffset + (i << 2) + 3] = (byte) (scores[i] >> 24);
		}
		
		for (int i = 0; i < bonusEntryCount; i++) {
			data[i + bonusOffset] = (byte) bonusStatus[i];
			data[bonusScoreOffset + (i << 2)] = (byte) bonusScores[i];
			data[bonusScoreOffset + (i << 2) + 1] = (byte) ((bonusScores[i] & 0xff00) >> 8);
			data[bonusScoreOffset + (i << 2) + 2] = (byte) ((bonusScores[i] & 0xff0000) >> 16);
			data[bonusScoreOffset + (i << 2) + 3] = (byte) (bonusScores[i] >> 24);
		}
		data[menuTypeOffset] = menuType;
		byte[] data2 = data;
		String recordName = "DJ_LEGENDS";
		try {
			GameCanvas.openRecordStore(recordName);
			// Progress always lives in record 1; it is added only when the store is empty.
			if (GameCanvas.recordStore.getNumRecords() > 0) {
				GameCanvas.recordStore.setRecord(1, data2, 0, data2.length);
			} else {
				GameCanvas.recordStore.addRecord(data2, 0, data2.length);
			}
		} catch (RecordStoreException e) {
		}
		// A RecordStoreException is dropped, but the store is still closed before state is
		// updated.
		GameCanvas.closeRecordStore();
		extraEnabled = true;
		computeCompletionPercent();
	}

	// 重设数据
	private static void resetProgress() {
		for (int i = 0; i < levelStatus.length; i++) {
			scores[i] = 0;
			levelStatus[i] = 0;
		}
		
		for (int i = 0; i < bonusScores.length; i++) {
			bonusScores[i] = 0;
			bonusStatus[i] = 0;
		}
		
		menuType = 0;
		displayScore = 0;
		sessionCount = 0;
		packIndex = 0;
		selectedLevel = 0;
		accumulated = 0;
		bonusTotal = 0;
		infoIndex = -1;
		lastLevelFlag = 0;
		levelCount = 0;
		lastLevel = 0;
		lastBest = 0;
		
		GameScreen.resetSavedCursors();
		effectSeedA = 0;
		bestLevel = 0;
		// effectSeedA was just zeroed, so the mask test always fails and every stage with a layer
		// (not -1) sets that layer to mode 1.
		int i = 0;
		while (i < entryCount) {
			if (stageData[i * 5 + 3] != -1) {
				int mask = effectSeedA;
				int bit = 1 << stageData[i * 5 + 3];
				int bs = 0;
				int v = mask & bit;
				if (v != 0) {
					backLayers[stageData[i * 5 + 3]].setMode(bs);
				} else {
					backLayers[stageData[i * 5 + 3]].setMode(1);
				}
			}
			i++;
		}
		// 保存数据
		saveRecord();
		
		// saveRecord sets extraEnabled to true, so it must be cleared after the save, not before.
		hasPendingPack = false;
		extraEnabled = false;
	}
	
	private static void computeCompletionPercent() {
		int i = entryCount;
		for (int i2 = 0; i2 < entryCount; i2++) {
			if (levelStatus[i2] == 0) {
				i--;
			}
		}
		// Percent of stages with a nonzero status, truncated: 7 of 20 gives 35. entryCount must
		// not be 0.
		bonusPercent = (i * 100) / entryCount;
	}
	
	private static void startPlayback(int i) {
	    playTrack(i, 1, 0L);
	}

	
	/**
	 * 0 gives no stars, 1-29 one, 30-49 two, 50-79 three, 80-89 four, 90 and up five.
	 */
	private static int scoreToRankLevel(int i) {
		if (i >= 90) {
			return 5;
		}
		if (i >= 80) {
			return 4;
		}
		if (i >= 50) {
			return 3;
		}
		if (i >= 30) {
			return 2;
		}
		if (i != 0) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Shows one level past the last one with a status, capped at 19. If none has one, only 1; if
	 * the last is level 0 or 1, 2. Example: last level 5 gives 6. A pending pack shows all 19.
	 */
	private static void updateVisibleLimit() {
		levelCount = -1;
		if (hasPendingPack) {
			levelCount = 19;
			return;
		}
		int i = 19;
		while (true) {
			if (i < 0) {
				break;
			} else if (levelStatus[i] > 0) {
				levelCount = i;
				break;
			} else {
				i--;
			}
		}
		if (levelCount == -1) {
			levelCount = 1;
		} else if (levelCount < 2) {
			levelCount = 2;
		} else {
			levelCount++;
		}
		if (levelCount > 19) {
			levelCount = 19;
		}
	}
	
	private static void drawLevelList()
			throws Exception {
		int index = packRanges[packIndex << 2] + visibleOffset;
		int y = 35;
		int rowHeight = cursorSprite.getLineHeight(2) + 10;
		for (; index <= packRanges[(packIndex << 2) + 1]; index++) {
			if (index > levelCount) {
				break;
			}
			Animation starAnim = highlightB;
			int stars;
			// In menuMode 2 the highlighted level shows highlightScore instead of its saved
			// status.
			if (menuMode != 2 || index != highlightLevel) {
				stars = scoreToRankLevel(levelStatus[index]);
			} else {
				stars = scoreToRankLevel(highlightScore);
			}
			String text = GameCanvas.getText(itemIds[levelTable[stageData[index * 5] << 2]]);
			int fontIndex = 0;
			if (index == selectedLevel) {
				cursorSprite.drawFrame(GameCanvas.graphics, 2, 0, y, 0);
				starAnim = highlightA;
				fontIndex = 1;
				// While blinking, the selected row uses font 0 for 2 of every 6 frames.
				if (blinking && blinkCounter++ % 6 < 2) {
					fontIndex = 0;
				}
			}
			for (int i7 = 0; i7 < stars; i7++) {
				starAnim.setPosition(5 + (i7 << 3), y + 4);
				starAnim.render();
			}
			// 过长的名称左右来回滚动显示
			if (text.length() > 25) {
				// All long names share one offset, which bounces between about -60 and 60.
				if ((slideX += scrollStep) > 60 || slideX < -60) {
					scrollStep = -scrollStep;
				}
				drawText(fontIndex, textRenderer, text, 5 + xOffset + slideX, y + 10, 4);
			} else {
				drawText(fontIndex, textRenderer, text, 5 + xOffset, y + 10, 4);
			}
			y += rowHeight;
		}
		highlightA.update(GameCanvas.frameTime);
		highlightB.update(GameCanvas.frameTime);
	}
	
	//粒子特效初始化
	private static void initSparkles() {
		if (sparkleData == null) {
			sparkleData = new int[40];
		}
		// updateSparkles runs before fadeStep is set, so it decrements the fadeStep left over from
		// the previous effect.
		updateSparkles();
		setSparkleFrames();
	}
	
	/**
	 * fadeStep is the number of refills left. Mode 1 sets 0, so no sparkles are drawn.
	 */
	private static void setSparkleFrames() {
		if (effectMode == 4) {
			fadeStep = 4;
			return;
		}
		if (effectMode == 2) {
			fadeStep = 2;
		} else if (effectMode == 1) {
			fadeStep = 0;
		} else {
			fadeStep = 8;
		}
	}
	
	//特效生成更新数据等：每个粒子的四个字节依次为 x、y、x 速度、y 速度
	private static void updateSparkles() {
		// Each call uses up one refill, and none happen once the count reaches 0. sparkleTimer
		// then gives 10 drawn frames until the next refill.
		if (--fadeStep <= 0) {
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
	
	//粒子特效具体代码
	private static void drawSparkles()
			throws Exception {
		if (fadeStep <= 0) {
			return;
		}
		if ((sparkleData == null) || !(GameCanvas.gameState == 6 || effectMode == 4 || effectMode == 2)) {
			return;
		}
		for (int i4 = 0; i4 < sparkleData.length; i4++) {
			// Each frame adds the speed bytes to the position bytes, wrapping at 8 bits.
			sparkleData[i4] = (sparkleData[i4] & (255 ^ -1))
					| ((sparkleData[i4] & 255) + ((sparkleData[i4] & 16711680) >> 16) & 255);
			sparkleData[i4] = (sparkleData[i4] & (65280 ^ -1))
					| (((((sparkleData[i4] & 65280) >> 8) + (sparkleData[i4] >> 24)) & 255) << 8);
		}
		GameCanvas.graphics.setColor(16777215);
		// Indices 0-9 fly up-left, 10-19 up-right, 20-29 down-left and 30-39 down-right, all from
		// 6 px above and left of the centre.
		for (int i4 = 0; i4 < sparkleData.length; i4++) {
			if (i4 >= 30) {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 + (sparkleData[i4] & 255),
						(GameCanvas.screenHeight >> 1) - 6 + ((sparkleData[i4] & 65280) >> 8), 2, 2);
			} else if (i4 >= 20) {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 - (sparkleData[i4] & 255),
						(GameCanvas.screenHeight >> 1) - 6 + ((sparkleData[i4] & 65280) >> 8), 2, 2);
			} else if (i4 >= 10) {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 + (sparkleData[i4] & 255),
						(GameCanvas.screenHeight >> 1) - 6 - ((sparkleData[i4] & 65280) >> 8), 2, 2);
			} else {
				GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 6 - (sparkleData[i4] & 255),
						(GameCanvas.screenHeight >> 1) - 6 - ((sparkleData[i4] & 65280) >> 8), 2, 2);
			}
		}
		if (--sparkleTimer <= 0) {
			updateSparkles();
		}
	}
}
