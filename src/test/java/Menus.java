import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The menu tests' view of GameScreen: its menu state is in private static fields, read and set
 * here by reflection, and the menus are driven with keys through Emu.
 */
final class Menus {
    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a private static method of GameScreen, found by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The menu row shown (menuDefs row). */
    static int row() throws Exception {
        return num("currentMenu");
    }

    static int cursor() throws Exception {
        return num("cursorIndex");
    }

    /** Waits until the menu row is the given one; false on timeout. */
    static boolean waitRow(int row, long ms) throws Exception {
        long limit = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState != 6 || row() != row) {
            if (System.currentTimeMillis() > limit) {
                return false;
            }
            Emu.frames(1);
        }
        return true;
    }

    /** Starts the game with sound on and waits for the main menu. */
    static void toMainMenu() throws Exception {
        Emu.start();
        if (!Emu.waitState(12, 15000)) {
            throw new IllegalStateException("no sound question");
        }
        Emu.key(Emu.SOFT_LEFT);
        if (!Emu.waitState(10, 30000)) {
            throw new IllegalStateException("no title screen");
        }
        Emu.key(Emu.FIRE);
        if (!waitRow(0, 5000)) {
            throw new IllegalStateException("no main menu");
        }
    }

    /** On the main menu, moves to the entry with this label and selects it; waits for the row it opens. */
    static boolean open(int label, int row) throws Exception {
        int[] entries = ((int[][]) get("menuDefs"))[0];
        int target = -1;
        for (int i = 4; i < entries.length; i += 2) {
            if (entries[i] == label) {
                target = (i - 4) >> 1;
            }
        }
        for (int n = 0; n < 10 && cursor() != target; n++) {
            Emu.key(cursor() < target ? Emu.DOWN : Emu.UP);
        }
        Emu.key(Emu.FIRE);
        return waitRow(row, 5000);
    }

    /** Presses back until the main menu shows. */
    static boolean back() throws Exception {
        for (int n = 0; n < 5 && row() != 0; n++) {
            Emu.key(Emu.SOFT_RIGHT);
            Emu.frames(2);
        }
        return waitRow(0, 2000);
    }

    /** Waits up to ms for a condition read from the game. */
    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long ms) throws Exception {
        long limit = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > limit) {
                return false;
            }
            Emu.frames(1);
        }
        return true;
    }
}
