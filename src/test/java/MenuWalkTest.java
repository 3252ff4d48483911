import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The menus with no saved progress (a first start), driven by keys from the main menu; each test
 * ends back on the main menu. Rows are menuDefs rows: 0 main, 1 DJ select, 2 level select, 5
 * awards, 7 song select, 8 difficulty, 9 venue, 10 options, 11 about, 12 help, 13 story chapter.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuWalkTest {
    @BeforeAll
    static void start() throws Exception {
        Menus.toMainMenu();
    }

    // J1: the main menu list stops at both ends and skips the promo entry, hidden without promo
    // data (the other tests open each entry)
    @Test
    @Order(1)
    void mainMenuList() throws Exception {
        // No progress yet: the career entry offers a new career, without a percent
        assertEquals(0, Menus.num("bonusPercent"));
        int[] entries = ((int[][]) Menus.get("menuDefs"))[0];
        int last = ((entries.length - 4) >> 1) - 1;
        Emu.key(Emu.UP);
        assertEquals(0, Menus.cursor());
        for (int i = 0; i <= last; i++) {
            Emu.key(Emu.DOWN);
            assertTrue(entries[4 + (Menus.cursor() << 1)] != -1, "on a shown entry");
        }
        assertEquals(last, Menus.cursor());
        assertEquals(12, entries[4 + (last << 1)], "exit last");
        for (int i = 0; i <= last; i++) {
            Emu.key(Emu.UP);
        }
        assertEquals(0, Menus.cursor());
    }

    // J8: the sound toggle; reset is skipped while nothing is saved
    @Test
    @Order(2)
    void optionsToggleSound() throws Exception {
        assertTrue(Menus.open(10, 10));
        assertTrue(Menus.flag("soundOn"));
        Emu.key(Emu.FIRE);
        assertFalse(Menus.flag("soundOn"));
        assertEquals(-1, Menus.num("currentTrack"), "music released");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.flag("soundOn"));
        assertTrue(Menus.waitFor(() -> Menus.num("currentTrack") == 0, 2000), "menu music again");
        Emu.key(Emu.DOWN);
        assertEquals(0, Menus.cursor(), "reset skipped");
        assertTrue(Menus.back());
    }

    // J9: the help entries wrap; the about pages stop at both ends, the last being the help page
    @Test
    @Order(3)
    void helpAndAboutPages() throws Exception {
        assertTrue(Menus.open(8, 12));
        String[] entries = (String[]) Menus.get("infoEntries");
        assertEquals(GameCanvas.getString(65), entries[0]);
        int last = Menus.num("lastInfoEntry");
        for (int i = 0; i <= last; i++) {
            Emu.key(Emu.RIGHT);
        }
        assertEquals(0, Menus.num("infoEntryIndex"), "right past the last entry wraps to the first");
        Emu.key(Emu.LEFT);
        assertEquals(last, Menus.num("infoEntryIndex"), "left from the first wraps to the last");
        assertTrue(Menus.back());

        assertTrue(Menus.open(9, 11));
        int pages = Menus.num("helpPageStart");
        int[] breaks = (int[]) Menus.get("lineBreaks");
        assertTrue(pages > 1);
        assertEquals(44, breaks[0]);
        assertEquals(198, breaks[pages], "the info pages cover texts 44 to 197");
        Emu.key(Emu.LEFT);
        assertEquals(0, Menus.cursor());
        Emu.key(Emu.RIGHT);
        assertEquals(1, Menus.cursor());
        for (int i = 0; i < pages + 2; i++) {
            Emu.key(Emu.RIGHT);
        }
        assertEquals(pages, Menus.cursor(), "ends on the help page");
        assertTrue(Menus.back());
    }

    // J11: the exit question, answered No, leaves the game running on the main menu
    @Test
    @Order(4)
    void exitQuestionAnsweredNo() throws Exception {
        assertTrue(Menus.open(12, 0));
        assertTrue(Menus.waitFor(() -> Menus.num("questionState") == 2, 2000), "question shown");
        assertEquals(0, Menus.num("questionAnswer"), "No first");
        Emu.key(Emu.LEFT);
        assertEquals(1, Menus.num("questionAnswer"));
        Emu.key(Emu.RIGHT);
        assertEquals(0, Menus.num("questionAnswer"));
        Emu.key(Emu.FIRE);
        assertEquals(4, Menus.num("questionState"));
        Emu.frames(5);
        assertEquals(6, GameCanvas.gameState);
        int exit = Menus.cursor();
        Emu.key(Emu.UP);
        assertTrue(Menus.cursor() < exit, "the menu takes keys again");
    }

    // J7: the award grid, 5 by 2, keeps its cursor inside
    @Test
    @Order(5)
    void awardGrid() throws Exception {
        assertTrue(Menus.open(6, 5));
        for (int i = 0; i < 12; i++) {
            Emu.key(Emu.RIGHT);
        }
        assertEquals(9, Menus.cursor());
        Emu.key(Emu.UP);
        assertEquals(4, Menus.cursor());
        Emu.key(Emu.UP);
        assertEquals(4, Menus.cursor());
        Emu.key(Emu.DOWN);
        assertEquals(9, Menus.cursor());
        Emu.key(Emu.LEFT);
        assertEquals(8, Menus.cursor());
        assertTrue(Menus.back());
        assertEquals(0, Menus.num("newAwardBits"), "awards seen");
    }

    // J2, J4, J14: a new career shows chapter 1, then the level select offers levels 1 and 2
    // only, and previews the selected song
    @Test
    @Order(6)
    void newCareer() throws Exception {
        assertTrue(Menus.open(4, 1));
        Emu.key(Emu.RIGHT);
        assertEquals(1, Menus.cursor());
        Emu.key(Emu.RIGHT);
        assertEquals(0, Menus.cursor(), "two DJs, wrapping");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(13, 2000), "chapter 1");
        assertEquals(337, Menus.num("storyPage"));
        for (int i = 0; i < 10 && Menus.row() == 13; i++) {
            Emu.key(Emu.FIRE);
        }
        assertTrue(Menus.waitRow(2, 2000), "level select after the chapter");
        assertEquals(1, Menus.num("storyChapter"));
        Emu.key(Emu.DOWN);
        assertEquals(1, Menus.num("levelIndex"));
        Emu.key(Emu.DOWN);
        assertEquals(1, Menus.num("levelIndex"), "level 3 not reached");
        int[] stages = (int[]) Menus.get("careerLevels");
        int[] songs = (int[]) Menus.get("stageTable");
        final int track = songs[stages[5] << 2];
        assertTrue(Menus.waitFor(() -> Menus.num("currentTrack") == track, 6000), "preview of level 2");
        assertTrue(Menus.back());
        assertTrue(Menus.waitFor(() -> Menus.num("currentTrack") == 0, 2000), "menu music");
    }

    // J5, J14: free play: difficulty, DJ (the one chosen plays), the songs reached so far (with
    // a preview), the venue
    @Test
    @Order(7)
    void freePlay() throws Exception {
        assertTrue(Menus.open(7, 8));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(1, 2000));
        assertEquals(1, Menus.num("freePlayDifficulty"), "hard");
        assertFalse(Menus.flag("careerMode"));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(7, 2000));
        assertEquals(1, Menus.num("chosenDj"), "the second DJ");
        assertEquals(1, Menus.num("lastOpenTrack"), "songs 1 and 2 reached");
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(1, Menus.cursor());
        assertTrue(Menus.waitFor(() -> Menus.num("currentTrack") == 1, 6000), "preview of song 2");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(9, 3000), "venue");
        assertEquals(1, Menus.num("chosenTrack"));
        Emu.key(Emu.DOWN);
        assertEquals(1, Menus.cursor());
        assertTrue(Menus.back());
    }

    // J7: a career run over 8000 points on a normal chart (code 77997 ends the song with every
    // note hit and 10000 points): the results, the earned award, then the next chapter
    @Test
    @Order(8)
    void awardEarned() throws Exception {
        assertTrue(Menus.open(4, 1));
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(2, 2000), "chapter 1 already seen");
        // Select works once the song's info panel has opened, on the frame before the blink
        // turns over too
        assertTrue(Menus.waitFor(() -> Menus.num("hintPanelY") == 44, 2000));
        Emu.frames(1);
        Thread.sleep(20);
        Menus.set("blinkTimer", 440);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitState(7, 3000), "song loading");
        assertTrue(Menus.waitFor(() -> Menus.num("loadingStep") >= 25, 20000));
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitFor(() -> GameCanvas.gameState == 8 && Menus.num("playPhase") == 2, 10000), "playing");
        Emu.type("77997");
        Emu.key('*');
        assertTrue(Menus.waitRow(3, 30000), "results");
        assertEquals(-1L, ((Long) Menus.get("failMs")).longValue(), "passed");
        assertEquals(4, Menus.num("resultType"), "top grade");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(6, 2000), "award screen");
        assertEquals(1, Menus.num("awardBits") & 1, "award 0");
        Emu.key(Emu.FIRE);
        assertTrue(Menus.waitRow(13, 2000), "chapter 2");
        for (int i = 0; i < 10 && Menus.row() == 13; i++) {
            Emu.key(Emu.FIRE);
        }
        assertTrue(Menus.waitRow(2, 2000));
        assertTrue(Menus.back());
    }
}
