import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules play rests on. A career song is loaded through the menus, then the game loop is
 * stopped and each check runs render() itself, frame by frame, with a song clock and keys of its
 * own, over a test grid with one note in lane 1 (game key 10, digit 4) at row NOTE.
 */
class PlayRulesTest {
    static final int NOTE = 20;
    static final int KEY = 10;
    static byte[][] loadedGrid;

    @BeforeAll
    static void loadSong() throws Exception {
        Menus.toMainMenu();
        Play.startCareerLevel();
        GameCanvas.shutdown();
        Thread.sleep(500);
        loadedGrid = Play.grid();
    }

    static void newGrid() throws Exception {
        byte[][] grid = new byte[4][40];
        grid[0] = null;
        grid[1][NOTE] = 1;
        Menus.set("eventGrid", grid);
        Menus.set("gridLength", 40);
        Menus.call("restartLevel", true);
        Menus.set("playPhase", 2);
    }

    /** One frame of play on the given row, with the given game key going down on it (0: none). */
    static void frame(int row, int key) throws Exception {
        GameCanvas.keyStates[key] = key == 0 ? 0 : -1;
        Menus.set("playerRow", 0);
        Menus.set("startMs", 0L);
        GameCanvas.currentTime = row * 125L + 60;
        Menus.call("render");
        GameCanvas.keyStates[key] = 0;
    }

    // A press on the note's row or the one before is perfect, 2-3 rows before early, 1-2 rows
    // after late; a note 2 rows past without a press is missed; a press with no note near is
    // wrong. The crowd meter moves by the balance table's entry for each: up by [1] (perfect) or
    // [2] (early, late), down by [3] (miss) or [4] (wrong press)
    @Test
    void judgingWindows() throws Exception {
        Object[][] cases = {
            {NOTE, KEY, "perfectCount", 1, 1}, {NOTE - 1, KEY, "perfectCount", 1, 1},
            {NOTE - 2, KEY, "earlyHitCount", 1, 2}, {NOTE - 3, KEY, "earlyHitCount", 1, 2},
            {NOTE + 1, KEY, "lateHitCount", 1, 2}, {NOTE + 2, KEY, "lateHitCount", 1, 2},
            {NOTE + 2, 0, "missCount", 0, 3}, {NOTE - 6, KEY, "wrongPressStreak", 0, 4}};
        int[] table = (int[]) Menus.get("balanceTable");
        for (Object[] c : cases) {
            newGrid();
            int meter = Menus.num("satisfaction");
            frame((Integer) c[0], (Integer) c[1]);
            String what = "row " + c[0] + " key " + c[1];
            assertEquals(1, Menus.num((String) c[2]), what);
            assertEquals(c[3], Menus.num("hitCount"), what);
            int entry = (Integer) c[4];
            int change = (table[entry] << 8) / 100;
            assertEquals(meter + (entry < 3 ? change : -change), Menus.num("satisfaction"), what + " meter");
        }
    }

    // A song played with no key misses every note: the crowd meter empties and the song fails
    @Test
    void songWithNoKeyFails() throws Exception {
        Menus.set("eventGrid", loadedGrid);
        Menus.set("gridLength", loadedGrid[1].length);
        Menus.call("restartLevel", true);
        Menus.set("playPhase", 2);
        Menus.set("playerRow", 0);
        Menus.set("startMs", 0L);
        for (long t = 0; t < loadedGrid[1].length * 125L && Menus.num("playPhase") == 2; t += 40) {
            GameCanvas.currentTime = t;
            Menus.call("render");
        }
        assertEquals(5, Menus.num("playPhase"), "failed");
        assertEquals(0, Menus.num("hitCount"));
    }

    // At 25 frames a second the row follows the clock near a note too: a note let pass is judged
    // once, and a press a row late is late, not a miss
    @Test
    void rowsFollowTheClockAtFullFrameRate() throws Exception {
        assertEquals(1, playAt40ms(-1, "missCount"));
        assertEquals(1, playAt40ms(NOTE + 1, "lateHitCount"));
    }

    static int playAt40ms(int pressRow, String count) throws Exception {
        newGrid();
        Menus.set("playerRow", 0);
        Menus.set("startMs", 0L);
        for (long t = (NOTE - 4) * 125L; t < (NOTE + 6) * 125L; t += 40) {
            GameCanvas.currentTime = t;
            GameCanvas.keyStates[KEY] = t / 125 == pressRow && t % 125 < 40 ? -1 : 0;
            Menus.call("render");
        }
        GameCanvas.keyStates[KEY] = 0;
        return Menus.num(count);
    }

    // The multiplier grows by one every 8 notes of a streak, up to 5; a wrong press ends the streak
    @Test
    void streakMultiplier() throws Exception {
        newGrid();
        int[][] steps = {{0, 1}, {7, 1}, {8, 2}, {16, 3}, {31, 4}, {32, 5}, {90, 5}};
        for (int[] s : steps) {
            Menus.set("hitStreak", s[0]);
            frame(5, 0);
            assertEquals(s[1], Menus.num("streakMultiplier"), "streak " + s[0]);
        }
        int[] stageTable = (int[]) Menus.get("stageTable");
        int[] careerLevels = (int[]) Menus.get("careerLevels");
        int divisor = stageTable[(careerLevels[Menus.num("levelIndex") * 5] << 2) + 2];
        frame(NOTE, KEY);
        assertEquals(50 * 5 / divisor, Menus.num("score"), "perfect at x5");
        assertEquals(91, Menus.num("hitStreak"));
        frame(NOTE - 10, KEY);
        assertEquals(0, Menus.num("hitStreak"));
        frame(NOTE - 9, 0);
        assertEquals(1, Menus.num("streakMultiplier"));
    }

    // Stars (and the grade bars) from a percent of notes hit
    @Test
    void starsFromPercent() throws Exception {
        int[][] stars = {{0, 0}, {1, 1}, {29, 1}, {30, 2}, {49, 2}, {50, 3}, {79, 3}, {80, 4}, {89, 4}, {90, 5}, {100, 5}};
        for (int[] s : stars) {
            assertEquals(s[1], Menus.call("scoreToRankLevel", s[0]), s[0] + " %");
        }
    }

    // The loaded note grid follows its chart in tools/charts.txt (RESOURCES.md section 5): a row
    // per 125 ms, lanes 0-2 in grid rows 1-3, holds as 2, notes inside a lane-6 span as bonus notes
    @Test
    void chartParse() throws Exception {
        int[] stageTable = (int[]) Menus.get("stageTable");
        int[] careerLevels = (int[]) Menus.get("careerLevels");
        int chart = stageTable[careerLevels[Menus.num("levelIndex") * 5] * 4 + 1];
        List<int[]> notes = new ArrayList<int[]>();
        BufferedReader in = new BufferedReader(new FileReader("tools/charts.txt"));
        boolean inChart = false;
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("chart ")) {
                inChart = line.equals("chart " + chart);
            } else if (inChart && line.length() > 0 && !line.startsWith("#")) {
                String[] v = line.trim().split("\\s+");
                notes.add(new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])});
            }
        }
        in.close();
        int[] last = notes.get(notes.size() - 1);
        assertEquals((last[0] + last[2]) / 125 + 5, loadedGrid[1].length, "grid length");
        int count = 0;
        int bonusEnd = 1;
        for (int[] n : notes) {
            int row = n[0] / 125;
            if (n[1] == 6) {
                bonusEnd = (n[0] + n[2] + 124) / 125;
            } else if (n[1] < 3) {
                count++;
                byte[] lane = loadedGrid[n[1] + 1];
                assertEquals(row < bonusEnd ? 6 : 1, lane[row] & 0xf, "note at " + n[0]);
                for (int k = 1; k < n[2] / 125; k++) {
                    assertEquals(2, lane[row + k], "hold of the note at " + n[0]);
                }
            }
        }
        assertEquals(count, Menus.num("noteCount"));
    }
}
