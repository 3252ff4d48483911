import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The menus over saved progress: record 1 of DJ_LEGENDS is written during the splash, before the
 * game reads it. Levels 1-3 played (95, 85, 40 percent), chapters 1 and 2 seen, awards 0 and 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SavedProgressTest {
    static final byte[] SAVE = save();

    static void putInt(byte[] d, int at, int v) {
        for (int i = 0; i < 4; i++) {
            d[at + i] = (byte) (v >> (i << 3));
        }
    }

    // The layout: 0 version 101, 1 music, 2 playedOnce, 3 level, 4 promoSlot, 5 total score,
    // 9 award bits, 13 unseen award bits, 17 the status of the 20 levels, 37 their scores, 117
    // the status of the 12 free-play entries, 129 the chapter, 130 their scores; 215 bytes.
    static byte[] save() {
        byte[] d = new byte[84 + 130 + 1];
        d[0] = 101;
        d[1] = 1;
        d[2] = 1;
        putInt(d, 5, 123456);
        putInt(d, 9, 5);
        putInt(d, 13, 4);
        d[17] = 95;
        d[18] = 85;
        d[19] = 40;
        putInt(d, 37, 16000);
        putInt(d, 41, 12500);
        putInt(d, 45, 7000);
        d[117 + 2] = 60;
        d[129] = 2;
        putInt(d, 130 + 8, 9000);
        return d;
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("DJ_LEGENDS", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Emu.start();
        assertTrue(Emu.waitState(11, 10000), "splash");
        RecordStore rs = RecordStore.openRecordStore("DJ_LEGENDS", true);
        rs.addRecord(SAVE, 0, SAVE.length);
        rs.closeRecordStore();
        Menus.toMainMenu();
    }

    // The save is read field by field, and written back in the same layout
    @Test
    @Order(1)
    void saveReadThenWrittenBack() throws Exception {
        assertEquals(95, ((int[]) Menus.get("levelStatus"))[0]);
        assertEquals(7000, ((int[]) Menus.get("scores"))[2]);
        assertEquals(60, ((int[]) Menus.get("freePlayStatus"))[2]);
        assertEquals(9000, ((int[]) Menus.get("freePlayScores"))[2]);
        assertEquals(123456, Menus.num("scoreTotal"));
        assertEquals(5, Menus.num("awardBits"));
        assertEquals(2, Menus.num("storyChapter"));
        assertTrue(Menus.flag("saveExists"));
        Menus.call("saveRecord");
        assertArrayEquals(SAVE, record());
    }

    // The career percent counts played levels (3 of 20); stars come from a level's percent
    @Test
    @Order(2)
    void completionPercentAndStars() throws Exception {
        assertEquals(15, Menus.num("bonusPercent"));
        int[][] stars = {{0, 0}, {1, 1}, {29, 1}, {30, 2}, {49, 2}, {50, 3}, {79, 3}, {80, 4}, {89, 4}, {90, 5}, {100, 5}};
        for (int[] s : stars) {
            assertEquals(s[1], ((Integer) Menus.call("scoreToRankLevel", s[0])).intValue(), s[0] + "%");
        }
    }

    // J2: the level select opens on the first unplayed level, and goes no further
    @Test
    @Order(3)
    void levelSelectStopsAtTheFirstUnplayedLevel() throws Exception {
        assertTrue(Menus.open(4, 1));
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(2, 2000), "no chapter due");
        assertEquals(3, Menus.num("levelIndex"));
        assertEquals(1, Menus.num("packIndex"));
        Emu.key(Emu.DOWN);
        assertEquals(3, Menus.num("levelIndex"));
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        assertEquals(1, Menus.num("levelIndex"));
        assertEquals(0, Menus.num("packIndex"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(3, Menus.num("levelIndex"));
    }

    /** On the level select: plays the level under the cursor, ends it with code 77997 (every
     * note, a pass) and leaves its results (and a chapter) for the level select. */
    static void passLevel() throws Exception {
        assertTrue(Menus.waitFor(() -> Menus.num("hintPanelY") == 44, 2000));
        Emu.key(Emu.FIRE);
        Play.startLoadedSong();
        Emu.type("77997*");
        assertTrue(Menus.waitRow(3, 30000), "results");
        for (int i = 0; i < 20 && Menus.row() != 2; i++) {
            Emu.key(Emu.FIRE);
        }
        assertTrue(Menus.waitRow(2, 2000), "level select");
    }

    // J4: level 4 passed for the first time clears pack 2: the message, then the pack-unlocked
    // screen, then the new pack's levels; a replay of the cleared pack shows nothing new
    @Test
    @Order(4)
    void packUnlock() throws Exception {
        passLevel();
        assertTrue(Menus.waitFor(() -> Menus.num("questionState") == 1, 2000), "pack cleared message");
        Emu.frames(6);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(4, 2000), "pack unlocked");
        assertEquals(2, Menus.num("reachedPack"));
        assertEquals(100, record()[17 + 3], "saved");
        assertTrue(Menus.waitFor(() -> Menus.num("hintPanelY") == 44, 2000));
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(2, 2000), "level select");
        assertEquals(2, Menus.num("packIndex"));
        assertEquals(4, Menus.num("levelIndex"));

        Emu.key(Emu.UP);
        assertEquals(3, Menus.num("levelIndex"));
        passLevel();
        Emu.frames(10);
        assertEquals(1, Menus.num("levelSelectMode"), "no pack check");
        assertEquals(2, Menus.row());
    }

    // J4: after the last level: chapter 11, then the ending, which waits for its prompt
    @Test
    @Order(5)
    void ending() throws Exception {
        // As the results screen leaves it after the last level
        Menus.set("careerFinished", true);
        Menus.set("storyChapter", (byte) 11);
        Menus.call("enterMenu", 13);
        assertEquals(391, Menus.num("storyPage"));
        for (int i = 0; i < 10 && Menus.row() == 13; i++) {
            Emu.key(Emu.FIRE);
        }
        assertTrue(Menus.waitRow(14, 2000), "ending");
        Emu.key(Emu.FIRE);
        assertEquals(14, Menus.row(), "no key before the prompt");
        assertTrue(Menus.waitFor(() -> Menus.num("endingState") == 1, 5000), "prompt");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(0, 2000));
        assertFalse(Menus.flag("careerFinished"));
        assertEquals(11, record()[129], "chapter saved");
    }

    // J8: the sound switched off, then reset progress, answered No, then Yes; both are saved
    @Test
    @Order(6)
    void resetProgress() throws Exception {
        assertTrue(Menus.open(10, 10));
        Emu.key(Emu.FIRE);
        assertFalse(Menus.flag("soundOn"), "sound off");
        Emu.key(Emu.DOWN);
        assertEquals(1, Menus.cursor());
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("questionState") == 2, 2000));
        Emu.key(Emu.FIRE);
        assertEquals(4, Menus.num("questionState"), "No");
        assertEquals(95, ((int[]) Menus.get("levelStatus"))[0]);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("questionState") == 2, 2000));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("questionState") == 1, 2000), "progress erased");
        assertEquals(0, ((int[]) Menus.get("levelStatus"))[0]);
        byte[] saved = record();
        assertEquals(101, saved[0]);
        assertEquals(0, saved[1], "the sound as switched");
        for (int i = 17; i < 37; i++) {
            assertEquals(0, saved[i]);
        }
        Emu.frames(6);
        Emu.key(Emu.FIRE);
        assertEquals(5, Menus.num("questionState"));
        assertFalse(Menus.flag("saveExists"));
        Emu.key(Emu.DOWN);
        assertEquals(0, Menus.cursor(), "nothing left to reset");
        assertTrue(Menus.back());
    }
}
