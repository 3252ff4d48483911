import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** J10: without the promotion's app properties the "More games" entry stays hidden. */
class NoPromoTest {
    static boolean mainMenuHas(int label) throws Exception {
        int[] row = ((int[][]) Menus.get("menuDefs"))[0];
        for (int i = 4; i < row.length; i += 2) {
            if (row[i] == label) {
                return true;
            }
        }
        return false;
    }

    @Test
    void moreGamesIsHiddenWithoutThePromotion() throws Exception {
        Menus.toMainMenu();
        assertFalse(mainMenuHas(26));
    }
}
