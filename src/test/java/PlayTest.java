import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Career songs played from a first start, one after the other; each test goes on from where the
 * last one left the game. playPhase: 1 countdown, 2 playing, 3 pause menu, 4 passed, 5 failed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {
    @BeforeAll
    static void start() throws Exception {
        Menus.toMainMenu();
    }

    // J2, J4, J14: the lane keys hit every note; the song passes with the top grade and is saved
    @Test
    @Order(1)
    void songPlayedWithLaneKeysPassesWithGradeAndIsSaved() throws Exception {
        Play.startCareerLevel();
        int level = Menus.num("levelIndex");
        assertEquals(Player.STARTED, ((Player) Menus.get("player")).getState(), "music");
        Play.hitNotes(0, Play.grid()[1].length);
        assertEquals(Menus.num("noteCount"), Menus.num("hitCount"), "every note hit");
        int score = Menus.num("score");
        assertTrue(score > 0);
        Play.finishSong();
        assertEquals(-1L, Menus.get("failMs"), "passed");
        assertEquals(4, Menus.num("resultGrade"), "grade for 100 %");
        assertEquals(100, ((int[]) Menus.get("levelStatus"))[level]);
        assertEquals(score, ((int[]) Menus.get("scores"))[level]);
        byte[] record = GameCanvas.loadRecord("DJ_LEGENDS");
        assertEquals(100, record[17 + level], "status saved");
        int at = Menus.num("scoreOffset") + level * 4;
        assertEquals(score, (record[at] & 255) | (record[at + 1] & 255) << 8, "score saved");
    }

    // J6, J14: the pause menu stops the song; resume goes on, restart begins the run again; sound
    // turned on in the pause menu starts the music where the song is
    @Test
    @Order(2)
    void pauseMenuResumesAndRestarts() throws Exception {
        Play.startNextLevel();
        Play.hitNotes(0, 20);
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(3, Menus.num("playPhase"));
        assertNotEquals(Player.STARTED, ((Player) Menus.get("player")).getState(), "music stopped");
        long paused = (Long) Menus.get("elapsedMs");
        Emu.frames(10);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("playPhase") == 2, 2000), "resumed");
        long resumed = (Long) Menus.get("elapsedMs");
        assertTrue(resumed >= paused && resumed < paused + 1000, "the clock goes on from the pause");
        assertTrue(Menus.num("hitCount") > 0);

        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("questionState") == 2, 2000), "restart question");
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("playPhase") == 1, 2000), "countdown again");
        assertEquals(0, Menus.num("score"));
        assertEquals(0, Menus.num("hitCount"));
        assertTrue(Menus.waitFor(() -> Menus.num("playPhase") == 2, 6000));

        // The player plays nothing here, so its seeks are recorded on the way to it
        Player real = (Player) Menus.get("player");
        long[] seek = {-1};
        Menus.set("player", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class}, (p, m, a) -> {
            if (m.getName().equals("setMediaTime")) {
                seek[0] = (Long) a[0];
            }
            return m.invoke(real, a);
        }));
        // As in a song started with the sound off
        Menus.set("soundOn", false);
        Menus.set("resumeTrack", -1);
        Emu.frames(10);
        Emu.key(Emu.SOFT_LEFT);
        long at = (Long) Menus.get("elapsedMs");
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.flag("soundOn"), 2000), "sound on");
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("playPhase") == 2, 2000), "resumed");
        assertEquals((at + 125) * 1000, seek[0], "music from the pause, in microseconds");
        Menus.set("player", real);
    }

    // J15: an interruption (pauseApp or hideNotify) opens the pause menu; J6: its help pages turn
    // and wrap
    @Test
    @Order(3)
    void interruptionOpensPauseMenu() throws Exception {
        ((GameCanvas) Emu.display().getCurrent()).pauseGame();
        assertTrue(Menus.waitFor(() -> Menus.num("playPhase") == 3, 2000));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("screenState") == 1, 2000), "pause help");
        int[] pages = new int[4];
        for (int i = 0; i < 4; i++) {
            pages[i] = Menus.num("pageIndex");
            Emu.key(Emu.RIGHT);
        }
        assertArrayEquals(new int[]{0, 1, 2, 0}, pages);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> Menus.num("playPhase") == 2, 2000));
    }

    // J13, J12: the notes of a bonus phrase fill the energy, fire starts the bonus, it ends in
    // time; code 19191 starts one too
    @Test
    @Order(4)
    void bonusStartsAndEnds() throws Exception {
        byte[][] grid = Play.grid();
        int last = 0;
        for (int row = 0; row < grid[1].length; row++) {
            for (int col = 1; col < 4; col++) {
                if ((grid[col][row] & 0xf) == 6) {
                    last = row;
                }
            }
        }
        assertTrue(last > 0, "a bonus phrase");
        Play.hitNotes(Menus.num("playerRow"), last);
        assertTrue(Menus.waitFor(() -> Menus.num("energyGoal") == 256, 2000), "energy full");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.flag("bonusActive"));
        assertEquals(2, Menus.num("bonusMultiplier"));
        Menus.set("bonusTimer", 300);
        assertTrue(Menus.waitFor(() -> !Menus.flag("bonusActive"), 2000), "bonus over");
        assertEquals(1, Menus.num("bonusMultiplier"));
        assertEquals(0, Menus.num("energyGoal"));

        Emu.type("19191*");
        assertTrue(Menus.flag("bonusActive"));
        Menus.set("bonusTimer", 100);
        assertTrue(Menus.waitFor(() -> !Menus.flag("bonusActive"), 2000));
    }

    // J3, J12: code 99779 empties the crowd meter; the song fails and the results offer a retry
    @Test
    @Order(5)
    void failedSongOffersRetry() throws Exception {
        Emu.type("99779*");
        assertEquals(5, Menus.num("playPhase"), "failed");
        assertTrue(((Long) Menus.get("failMs")) >= 0);
        assertTrue(Emu.waitState(6, 20000));
        assertTrue(Menus.waitRow(3, 5000), "results");
        assertEquals(0, Menus.cursor(), "retry first");
        Emu.key(Emu.FIRE);
        Play.startLoadedSong();
        assertEquals(-1L, Menus.get("failMs"));
        assertEquals(0, Menus.num("hitCount"));
    }

    // J7, J12: code 77997 ends the song with every note and 10000 more points, which earns the
    // first award of a normal chart; the results then go to the award screen
    @Test
    @Order(6)
    void awardAfterRun() throws Exception {
        assertFalse((Menus.num("awardBits") & 1) != 0);
        Emu.type("77997*");
        assertTrue(Emu.waitState(6, 20000));
        assertTrue(Menus.waitRow(3, 5000));
        assertTrue((Menus.num("awardBits") & 1) != 0, "award 0");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(6, 2000), "award screen");
    }
}
