/*
 * Walks from the main menu to the exit question and answers Yes, then checks that the game state
 * becomes -1, that tickCount stops advancing and that the current MIDlet is no longer GloftDJMT.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J11: Yes on the exit question stops the game and ends the MIDlet. */
class QuitTest {
    @Test
    void exitAnsweredYesEndsTheMidlet() throws Exception {
        Menus.toMainMenu();
        Menus.open(12, 0);
        assertTrue(Menus.waitFor(() -> Menus.num("questionType") == 2, 2000), "exit question");
        Emu.key(Emu.LEFT);
        Emu.display().keyPressed(Emu.FIRE);
        assertTrue(Emu.waitState(-1, 3000), "quit state");
        Thread.sleep(500);
        // The first sleep gives the loop time to stop; an unchanged tickCount over the next 300 ms
        // shows that no frame ran.
        int tick = GameCanvas.tickCount;
        Thread.sleep(300);
        assertEquals(tick, GameCanvas.tickCount, "the frame loop has ended");
        assertTrue(!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GloftDJMT), "the MIDlet is destroyed: " + org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
