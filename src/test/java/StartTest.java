import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J1: the MIDlet starts, shows the splash and the sound question, then reaches the main menu. */
class StartTest {
    @Test
    void startReachesMainMenuAfterSplashAndSoundQuestion() throws Exception {
        Emu.start();
        assertTrue(Emu.waitState(11, 10000), "splash");
        assertTrue(Emu.waitState(12, 10000), "sound question after the splash");
        Emu.key(Emu.SOFT_LEFT);
        assertTrue(Emu.waitState(10, 20000), "title screen after the menus load");
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitState(6, 5000), "main menu");
    }
}
