import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game screen that loads a level in numbered steps, builds a timed note grid from the level's note
 * list, and drives the MIDI music player.
 */
public final class GameScreen extends GameCanvas {
	private static int levelIndex2 = 0, packIndex = 0;
	private static boolean levelLoaded = false, graphicsReady, altLabel, soundEnabled;
	private static int levelData2[] = { // song index and song length in ms, three values per level
		0, 86000, 120,
		1, 86000, 120,
		2, 96000, 120,
		3, 96000, 120,
		4, 91000, 120,
		5, 91000, 120,
		6, 96000, 120,
		7, 96000, 120,
		8, 88000, 120,
		9, 88000, 120,
		10, 86000, 120,
		11, 87000, 120
	};
	private static String resourcePaths[] = {
		"/4", "/5", "/6", 
		"/7", "/8", "/9"
	};
	private static int flags[], pathData[], hitTimes[], modeTable[], laneX[], laneY[],
		segments[], balanceTable[], columnHits[], columnMisses[], columnTimes[], laneCounters[],
		columnLast[], frameIndices[], frameOffsets[];
	private static int laneStats[][];
	private static int lastState2, pillarX, pillarY, xOffset, lastSelection, pageScroll, altIndex,
		currentSlot, accumulated, infoIndex, dropCount, eventCount, gridLength, nextDelay, fadeStep,
		currentLevel, previousLevel, frameStep, trackCount, currentTrack, loopCount, resumeTrack;
	private static byte levelData[][], eventGrid[][], frameX[], frameY[];
	private static short trackCode[];
	private static boolean columnDone[];
	private static long elapsedMs;
	private static Image images[];
	private static Graphics backGraphics, backGraphics2;
	private static SpriteSheet spriteSheets[], playerSheet, enemySprites[], backLayers[], backdrop;
	private static Animation leftEffect, pointerShadow, dropSprites[], leftMarker, comboTween, 
		optionPanel, centerSprite, bonusTween, meterSprites[];
	private static Player player;
	private static String resourceName;

	/**
	 * Runs one loading step and returns the next step number. Steps 6 and 20 do nothing and only
	 * advance. lastState2 is the progress value: it gains 3 per call, plus 5 in steps 7 and 14,
	 * and is capped at 100. It is forced to 100 once the returned step is 26.
	 */
	private static int runStep(int step) throws Exception {
		switch(step) {
		case 0:
			lastState2 = 0;
			levelLoaded = true;
			clearCaches();
			stopPlayer();
			releasePlayer();
			int n;
			// levelTable holds four values per entry, so << 2 selects the entry's first value, the
			// music track. That track stays cached while every other track is dropped.
			if (altLabel) n = levelTable[stageData[levelIndex2 * 5] << 2];
			else n = levelTable[levelData2[levelIndex2 * 3] << 2]; 
			for (int k = 0; k < trackCount; ++ k) {
				if (k != n) unloadTrack(k);
			}
			break;
		case 1: 
			GameCanvas.releasePack();
			GameCanvas.openPack(resourceName, 2);
			break;
		case 2: 
			GameCanvas.openPack("/3");
			break;
		case 3:
			if (altLabel) {
				n = levelTable[stageData[levelIndex2 * 5] * 4 + 2]; 
				accumulated = -1;
				// Only the table values 10, 5 and 1 map to objects 0 to 2; any other value leaves
				// -1.
				if (n == 10) accumulated = 0;
				else if (n == 5) accumulated = 1;
				else if (n == 1) accumulated = 2;
			} else accumulated = lastSelection;
			balanceTable = (int[]) GameCanvas.readObject(accumulated);
			break;
		case 4:
			// The two 128x128 back buffers are created once and then reused by later loads.
			if (images[0] == null) {
				images[0] = Image.createImage(128, 128);
				images[1] = Image.createImage(128, 128);
				backGraphics = images[0].getGraphics();
				backGraphics2 = images[1].getGraphics();
			}
			if (altLabel) currentLevel = stageData[levelIndex2 * 5 + 2];
			else currentLevel = currentSlot;
			// If the background is unchanged, step becomes 11 and the step++ at the end turns it
			// into 12. That skips redrawing both buffers in steps 5 to 11.
			if (previousLevel == currentLevel) step = 11;
			else previousLevel = currentLevel;
			frameStep = 0; 
			break;
		case 5:
			SpriteSheet sheet;
			(sheet = new SpriteSheet()).load(GameCanvas.readResource(currentLevel + 2), 0); 
			sheet.draw(backGraphics, 0, 0, 0, 0);
			sheet.draw(backGraphics2, 0, 0, 0, 0);
			sheet.release();
			break;
		case 7:
			sheet = new SpriteSheet();
			// Each level has three background frames at currentLevel * 3 + 0..2. Steps 7, 8 and 9
			// draw one frame each.
			frameStep = 0;
			n = 0;
			sheet.load(GameCanvas.readResource(frameIndices[currentLevel * 3 + n]), 0);
			sheet.draw(backGraphics, 0, frameX[currentLevel * 3 + n], frameY[currentLevel * 3 + n], frameOffsets[currentLevel * 3 + n]);
			sheet.draw(backGraphics2, 1, frameX[currentLevel * 3 + n], frameY[currentLevel * 3 + n], frameOffsets[currentLevel * 3 + n]); 
			sheet.release();
			frameStep ++;
			lastState2 += 5;
			break;
		case 8:
			n = frameStep;
			(sheet = new SpriteSheet()).load(GameCanvas.readResource(frameIndices[currentLevel * 3 + n]), 0);
			sheet.draw(backGraphics, 0, frameX[currentLevel * 3 + n], frameY[currentLevel * 3 + n], frameOffsets[currentLevel * 3 + n]);
			sheet.draw(backGraphics2, 1, frameX[currentLevel * 3 + n], frameY[currentLevel * 3 + n], frameOffsets[currentLevel * 3 + n]); 
			sheet.release();
			frameStep ++;
			break;
		case 9:
			n = frameStep;
			(sheet = new SpriteSheet()).load(GameCanvas.readResource(frameIndices[currentLevel * 3 + n]), 0);
			sheet.draw(backGraphics, 0, frameX[currentLevel * 3 + n], frameY[currentLevel * 3 + n], frameOffsets[currentLevel * 3 + n]);
			sheet.draw(backGraphics2, 1, frameX[currentLevel * 3 + n], frameY[currentLevel * 3 + n], frameOffsets[currentLevel * 3 + n]); 
			sheet.release();
			break;
		case 10:
			(sheet = new SpriteSheet()).load(GameCanvas.readResource(7), 0);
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
			(sheet = new SpriteSheet()).load(GameCanvas.readResource(8), 0);
			sheet.draw(backGraphics, 0, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
			sheet.draw(backGraphics2, 1, 0, GameCanvas.screenHeight, 1);
			sheet.draw(backGraphics2, 1, GameCanvas.screenWidth, GameCanvas.screenHeight, 0); 
			sheet.release();
			GameCanvas.closePack();
			break;
		case 12:
			GameCanvas.openPack("/2");
			break;
		case 13:
			loadSprite(0, false);
			spriteSheets[0].prepare(0);
			break;
		case 14:
			loadSprite(1, false);
			spriteSheets[1].prepare(0);
			initPathTables();
			(meterSprites = new Animation[3])[2] = new Animation(spriteSheets[1], laneX[3] - 1, laneY[3]);
			meterSprites[2].setAnimation(0, 1);
			meterSprites[1] = new Animation(spriteSheets[1], laneX[2] - 1, laneY[2]);
			meterSprites[1].setAnimation(0, 1);
			meterSprites[0] = new Animation(spriteSheets[1], laneX[1] - 1, laneY[1]);
			meterSprites[0].setAnimation(0, 1);
			new Animation(spriteSheets[1], 0, 0);
			centerSprite = new Animation(spriteSheets[1], 0, 0);
			centerSprite.setAnimation(7, -1);
			bonusTween = new Animation(spriteSheets[1], 0, 0);
			lastState2 += 5;
			break;
		case 15: 
			loadSprite(2, false);
			spriteSheets[2].prepare(0);
			break; 
		case 16: 
			loadSprite(3, false);
			leftEffect = new Animation(spriteSheets[3], GameCanvas.screenWidth, GameCanvas.screenHeight); 
			pointerShadow = new Animation(spriteSheets[3], GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (altLabel) n = infoIndex;
			else n = altIndex;
			if (modeTable[n] == 5) {
				leftEffect.setAnimation(3, 1);
				pointerShadow.setAnimation(2, 1);
			} else if (modeTable[n] == 6) {
				leftEffect.setAnimation(1, 1);
				pointerShadow.setAnimation(0, 1);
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
				n += spriteSheets[5].frameWidth(frame) - 8;
				index = (index + 2) % spriteSheets[5].frameCount(0); 
				dropCount++;
			}
			dropSprites = new Animation[dropCount];
			int x = 0;
			index = 0; 
			// Walks the same frame sequence as the counting loop above, so the x positions match
			// dropCount.
			for (int l = 0; l < dropCount; ++l) {
				dropSprites[l] = new Animation(spriteSheets[5], x, 50);
				dropSprites[l].setAnimation(0, -1);
				dropSprites[l].setFrame(index);
				int frame = spriteSheets[5].frameAt(0, index);
				x += spriteSheets[5].frameWidth(frame) - 8;
				index = (index + 2) % spriteSheets[5].frameCount(0);
			}
			loadSprite(6, true);
			optionPanel = new Animation(spriteSheets[6], GameCanvas.screenWidth, 2);
			optionPanel.setAnimation(-1, 1);
			playerSheet = loadSprite(7, true);
			leftMarker = new Animation(playerSheet, 0, 0);
			leftMarker.setAnimation(0, -1);
			comboTween = new Animation(playerSheet, 0, 0);
			comboTween.setAnimation(1, -1);
			break;
		case 21:
			GameCanvas.closePack();
			break;
		case 22:
			drawTitle(images[0].getGraphics());
			drawTitle(images[1].getGraphics());
			graphicsReady = true;
			break;
		case 23:
			if (altLabel) n = levelTable[stageData[levelIndex2 * 5] * 4];
			else n = levelTable[levelData2[levelIndex2 * 3] * 4];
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
			if (altLabel) {
				n = levelTable[stageData[levelIndex2 * 5] * 4 + 1];
				songLength = stageData[levelIndex2 * 5 + 1];
			} else {
				n = levelTable[levelData2[levelIndex2 * 3] * 4 + 1];
				songLength = levelData2[levelIndex2 * 3 + 1];
			}
			// note list: 16-bit count, then variable-length values forming triples of
			// time, lane and duration; each time is stored relative to the previous one
			byte[] data = GameCanvas.readResource(n);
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
				if (notes[i * 3] <= 0L) first = i;
				if (notes[i * 3] <= songLength) {
					end = i * 3 + 3;
					// Notes past the song end are left out of the copy, and durations are clipped
					// to end at songLength. For example, with a length of 86000, a note at 85900
					// lasting 500 keeps 100.
					if (songLength < notes[i * 3] + notes[i * 3 + 2]) notes[i * 3 + 2] = (int) (songLength - notes[i * 3]);
				}
			}
			segments = new int[end - first];
			System.arraycopy(notes, first, segments, 0, segments.length);
			// One grid cell is 125 ms. For example, a last note at 85000 lasting 1000 gives 86000
			// / 125 + 5 = 693 cells, five of them padding.
			gridLength = (segments[segments.length - 3] + segments[segments.length - 1]) / 125 + 5;
			eventGrid = new byte[4][gridLength];
			// Row 0 is never used; lanes are stored one row higher.
			eventGrid[0] = null;
			eventCount = 0;
			for (int i = 0, last_row = 0, last_col = 0, in_group = 0, N = 1; i < segments.length / 3; i ++) {
				int time = segments[3 * i]; 
				int lane = segments[3 * i + 1];
				int duration = segments[3 * i + 2];
				if (lane < 5) {
					lane++;
					int length = duration / 125;
					if (length < 1) length = 1;
					int pos = time / 125;
					// Lane 6 entries mark a group that ends at cell N. Inside a group, the first
					// note gets 22 and later notes get 6. The first note after the group gets 1
					// and changes the group's last note to 38. Lane 5 entries are ignored.
					if (N > pos) {
						if (in_group == 0) eventGrid[lane][pos] = 22;
						else eventGrid[lane][pos] = 6;
						last_col = pos; last_row = lane; in_group ++;
					} else {
						eventGrid[lane][pos] = 1;
						if (in_group > 0) { in_group = 0; eventGrid[last_row][last_col] = 38; }
					}
					eventCount ++;
					// Held cells after the start are 2. A note always covers at least one cell.
					for (int k = 1; k < length; ++ k) 
						eventGrid[lane][pos + k] = 2;
				} else if (lane == 6) {
					// Rounds the group end up to a whole cell: time 1000 with duration 300 gives
					// (1300 + 124) / 125 = 11.
					N = (time + duration + 125 - 1) / 125;
				} 
			}
			segments = null;
			trackCode = new short[26]; 
			columnHits = new int[5];
			columnMisses = new int[5];
			columnTimes = new int[5];
			columnLast = new int[5];
			columnDone = new boolean[5];
			laneStats = new int[4][5];
			laneStats[0] = null;
			laneCounters = new int[4];
			resetGame(true);
			initPathTables();
			nextDelay = -1;
			GameCanvas.closePack();
			break;
		case 25:
			initSparkles();
			fadeStep = 0;
			break;
		default:
			break;
		}
		step ++;
		if ((lastState2 += 3) > 100 || step == 26) lastState2 = 100;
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
		enemySprites = null;
		for (int i = 0; i < 5; ++ i) {
			backLayers[i] = null;
		}
		backLayers = null;
	}
	
	private static void loadTrack(int index) {
		// Reads entry 0 of whichever pack is open, so the caller must have opened that track's
		// pack. The loaded track stays cached until unloadTrack.
		if (levelData[index] == null) levelData[index] = GameCanvas.readResource(0);
	} private static void unloadTrack(int index) {
		if (index != -1) levelData[index] = null;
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
	 * Does nothing when sound is off or the track is not loaded. A newly created player starts
	 * from the beginning. frame only seeks when the same track is replayed.
	 */
	private static void playTrack(int c, int loops, long frame) {
		if (!soundEnabled) return;
		if (levelData[c] == null) return;
		try {
			if (currentTrack != c) {
				if (player != null) {
					stopPlayer();
					releasePlayer();
				}
				InputStream stream = new ByteArrayInputStream(levelData[c]);
				player = Manager.createPlayer(stream, "audio/midi");
				player.realize();
				stream.close();
			} else {
				player.stop();
				player.setMediaTime(frame);
			}
			player.setLoopCount(loops);
			player.start();
			currentTrack = c;
			loopCount = loops;
		} catch (Exception ex) {}
	}
	/**
	 * Realizes and prefetches the player so a later start is quick, without starting playback. It
	 * does nothing if c is already the current track.
	 */
	private static void preparePlayer(int c) throws Exception {
		if (currentTrack != c) {
			if (player != null) {
				stopPlayer();
				releasePlayer();
			}
			InputStream stream = new ByteArrayInputStream(levelData[c]);
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.prefetch();
			currentTrack = c;
			stream.close();
		}
	}
	private static void stopPlayer() {
		try {
			if (player != null) player.stop();
		} catch (Exception ex) {}
	}
	static void pausePlayer() throws Exception {
		if (soundEnabled && currentTrack >= 0) {
			if (player != null) {
				// resumeTrack remembers what to restart; -1 means nothing is pending.
				resumeTrack = currentTrack;
				player.stop();
			}
		}
	}
	private static void resumePlayer() throws Exception {
		if (resumeTrack >= 0 && soundEnabled) {
			// If the player was released in the meantime, the track is created again. In state 8
			// it restarts past the elapsed time; otherwise it starts at 0.
			if (player != null) player.start();
			else if (GameCanvas.state == 8 && elapsedMs > 0) playTrack(resumeTrack, loopCount, elapsedMs + 125);
			else playTrack(resumeTrack, loopCount, 0);
			resumeTrack = -1;
		}
	}
}
