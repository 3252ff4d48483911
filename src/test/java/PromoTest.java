import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J10: with the promotion's app properties, "More games" opens the promo screen and back returns. */
class PromoTest {
    @Test
    void moreGamesOpensThePromoScreenAndBackReturnsToTheMenu() throws Exception {
        Emu.start("--propertiesjad", "device/game.jad");
        Menus.toMainMenu();
        assertTrue(NoPromoTest.mainMenuHas(26), "More games is listed");
        Menus.open(26, -1);
        assertTrue(Emu.waitState(13, 5000), "promo screen");
        Emu.key(Emu.DOWN);
        assertEquals(1, PromoLoader.selected, "the selection moves");
        Emu.key(Emu.SOFT_RIGHT);
        assertTrue(Menus.waitRow(0, 30000), "back on the main menu");
    }
}
