import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GloftDJMT once in MicroEmulator's headless host (one start per JVM) and drives it with
 * raw key codes, as the emulator sends them.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the MIDlet; extra arguments (e.g. a descriptor) go before the class name. */
    static synchronized void start(String... extra) throws Exception {
        if (started) {
            return;
        }
        started = true;
        String[] base = {"--rms", "memory", "--appclassloader", "system", "--device", "device/dj128.xml"};
        String[] args = new String[base.length + extra.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 1] = "GloftDJMT";
        org.microemu.app.Headless.main(args);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, each held for a few frames so the game's frame loop sees it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        frames(2);
        display().keyReleased(code);
        frames(2);
    }

    /** Types a digit key ('0'..'9', '*', '#'). */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /** Waits for n frames of the game's loop. */
    static void frames(int n) throws Exception {
        int end = GameCanvas.tickCount + n;
        long limit = System.currentTimeMillis() + 5000L + 200L * n;
        while (GameCanvas.tickCount < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    /** Waits until the main state is the given one; false on timeout. */
    static boolean waitState(int state, long ms) throws Exception {
        long limit = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > limit) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** The screen as ARGB pixels, painted by the current displayable. */
    static int[] screen() {
        Image image = Image.createImage(128, 128);
        display().paint(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }
}
