import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The play tests' moves: a song reached from the main menu, and its notes hit with the lane keys
 * (digits 4, 5, 6). The gaps between notes are skipped by moving the song clock (startMs), so a
 * song takes seconds instead of minutes.
 */
final class Play {
    static final char[] LANE_KEYS = {0, '4', '5', '6'};

    /** From the main menu: career, the first DJ, the story pages, then the level under the cursor. */
    static void startCareerLevel() throws Exception {
        assertTrue(Menus.open(4, 1), "DJ select");
        startNextLevel();
    }

    /**
     * Selects through the screens before the level select (a DJ, story pages, results, an award),
     * then the level under the cursor (its hint first).
     */
    static void startNextLevel() throws Exception {
        for (int i = 0; i < 20 && GameCanvas.gameState == 6 && Menus.row() != 2; i++) {
            Emu.key(Emu.FIRE);
            Emu.frames(2);
        }
        assertTrue(Menus.waitRow(2, 2000), "level select");
        for (int i = 0; i < 10 && GameCanvas.gameState == 6; i++) {
            Emu.key(Emu.FIRE);
            Emu.frames(2);
        }
        startLoadedSong();
    }

    /** Waits for the song to load, starts it and waits for the end of the countdown. */
    static void startLoadedSong() throws Exception {
        assertTrue(Emu.waitState(7, 5000), "loading");
        assertTrue(Menus.waitFor(() -> Menus.num("loadingStep") >= 25, 20000), "loaded");
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitState(8, 2000), "play");
        assertTrue(Menus.waitFor(() -> Menus.num("playPhase") == 2, 6000), "countdown over");
    }

    static byte[][] grid() throws Exception {
        return (byte[][]) Menus.get("eventGrid");
    }

    static boolean isNote(byte cell) {
        return cell == 1 || (cell & 0xf) == 6;
    }

    /** Moves the song clock so that the current row is the given one. */
    static void skipTo(int row) throws Exception {
        Menus.set("startMs", Long.valueOf(System.currentTimeMillis() - row * 125L));
    }

    /** Hits every note on the rows from first to last with its lane key. */
    static void hitNotes(int first, int last) throws Exception {
        byte[][] grid = grid();
        for (int row = first; row <= last && row < grid[1].length; row++) {
            for (int col = 1; col < 4; col++) {
                if (isNote(grid[col][row])) {
                    final int note = row;
                    if (Menus.num("playerRow") < note - 2) {
                        skipTo(note - 2);
                    }
                    assertTrue(Menus.waitFor(() -> Menus.num("playerRow") >= note - 1, 3000), "row " + note);
                    Emu.key(LANE_KEYS[col]);
                }
            }
        }
    }

    /** Runs the clock to the song's end and waits for the results screen. */
    static void finishSong() throws Exception {
        skipTo(songLength() / 125 - 1);
        assertTrue(Emu.waitState(6, 20000), "menus after the song");
        assertTrue(Menus.waitRow(3, 5000), "results");
    }

    /** The career level's length in ms. */
    static int songLength() throws Exception {
        int[] careerLevels = (int[]) Menus.get("careerLevels");
        return careerLevels[Menus.num("levelIndex") * 5 + 1];
    }
}
