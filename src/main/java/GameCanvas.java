import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Engine base of GameScreen: a full-screen canvas with the frame loop, keys, packs, text and
 * records. All state is static, so there is one canvas at a time.
 */
public class GameCanvas extends Canvas implements Runnable {

    static MIDlet midlet;
    static Display display;

    // Main state: -1 quits, 0 boots (see GameScreen.stepGame)
    static int gameState;
    static int screenWidth;
    static int screenHeight;
    // Points at the back buffer while stepGame runs
    static Graphics graphics;
    // Milliseconds since the last frame
    static int frameTime;
    static int tickCount;
    static long currentTime;
    static int language;
    // Gauges are 24.8 fixed point
    static final int fullGauge = 100 << 8;

    // Game key ids: 1-4 up/down/left/right, 5 fire, 6-15 digits 0-9, 16 *, 17 #, 18/19 soft keys
    static int[] keyStates = new int[20];
    static boolean anyKeyPressed;
    // Set for one frame after hideNotify/pauseGame and showNotify
    static boolean pauseFlag;
    static boolean resumeFlag;

    // The index pack (/0), read by GameScreen state 0
    static InputStream resourceStream;
    static byte[][] indexEntries;

    static RecordStore recordStore;

    // Written by the event thread, applied at the start of a frame
    private static final boolean[] pendingKeys = new boolean[20];
    private static final boolean[] heldKeys = new boolean[20];
    private static volatile boolean pausePending;
    private static volatile boolean resumePending;

    private static volatile boolean running;
    private static Thread loop;
    private static Image buffer;
    private static byte[][] packEntries;
    private static String[] texts;
    private static final Random random = new Random();

    // About 25 frames a second
    private static final int FRAME_MS = 40;

    GameCanvas(Object midlet, Object display) {
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        setFullScreenMode(true);
    }

    // Creates the back buffer and starts the frame loop
    void init() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    // Shows the canvas; the loop goes on
    void resumeGame() {
        display.setCurrent(this);
    }

    // pauseApp: the same interruption as hideNotify
    void pauseGame() {
        pausePending = true;
    }

    static void shutdown() {
        running = false;
    }

    // Overridden by GameScreen: updates and draws one frame on graphics
    void stepGame() throws Exception {
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            currentTime = System.currentTimeMillis();
            frameTime = (int) (currentTime - last);
            last = currentTime;
            tickCount++;
            updateKeys();
            if (pausePending) {
                pausePending = false;
                pauseFlag = true;
                // The game's own interruption path: the music stops here, on the game thread
                try {
                    GameScreen.suspendPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (resumePending) {
                resumePending = false;
                resumeFlag = true;
            }
            // State -1 gets one last frame (GameScreen stops the music there), then the loop ends
            boolean quitting = gameState == -1;
            try {
                stepGame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pauseFlag = false;
            resumeFlag = false;
            repaint();
            serviceRepaints();
            if (quitting) {
                break;
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - currentTime);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        loop = null;
        if (gameState == -1) {
            midlet.notifyDestroyed();
        }
    }

    public void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        pausePending = true;
    }

    protected void showNotify() {
        resumePending = true;
    }

    // ---- keys

    protected void keyPressed(int keyCode) {
        int id = keyId(keyCode);
        if (id > 0) {
            synchronized (pendingKeys) {
                pendingKeys[id] = true;
                heldKeys[id] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int id = keyId(keyCode);
        if (id > 0) {
            synchronized (pendingKeys) {
                heldKeys[id] = false;
            }
        }
    }

    // Raw codes as MicroEmulator sends them; getGameAction for other devices
    private int keyId(int keyCode) {
        switch (keyCode) {
            case -1: return 1;
            case -2: return 2;
            case -3: return 3;
            case -4: return 4;
            case -5: return 5;
            case -6: return 18;
            case -7: return 19;
            case KEY_STAR: return 16;
            case KEY_POUND: return 17;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP: return 1;
                case DOWN: return 2;
                case LEFT: return 3;
                case RIGHT: return 4;
                case FIRE: return 5;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    // Frame start: a key down last frame is now held (1), a released key is 0
    private static void updateKeys() {
        anyKeyPressed = false;
        synchronized (pendingKeys) {
            for (int i = 0; i < keyStates.length; i++) {
                if (!heldKeys[i]) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 0) {
                    keyStates[i] = 1;
                }
            }
        }
        pollKeys();
    }

    // Applies presses latched since the last call: -1 on the frame a key goes down
    static void pollKeys() {
        synchronized (pendingKeys) {
            for (int i = 0; i < keyStates.length; i++) {
                if (pendingKeys[i]) {
                    pendingKeys[i] = false;
                    keyStates[i] = -1;
                    anyKeyPressed = true;
                }
            }
        }
    }

    static boolean isKeyPressed(int id) {
        return keyStates[id] < 0;
    }

    // Forgets every press; a key still held counts again only after a new press
    static void clearKeys() {
        synchronized (pendingKeys) {
            for (int i = 0; i < keyStates.length; i++) {
                keyStates[i] = 0;
                pendingKeys[i] = false;
            }
        }
        anyKeyPressed = false;
    }

    // ---- drawing and helpers

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    // lo inclusive, hi exclusive
    static int randomInt(int lo, int hi) {
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }

    static void collectGarbage() {
        System.gc();
    }

    // Sound type 0, the only one the data uses, is MIDI
    static String getContentType(int type) {
        return "audio/midi";
    }

    // 24.8 fixed point to int
    static int toInt(int fixed) {
        return fixed >> 8;
    }

    // ---- packs: int count, then per entry an int length and the bytes

    static InputStream openResource(String path) throws IOException {
        InputStream in = GameCanvas.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing resource " + path);
        }
        return new DataInputStream(in);
    }

    static int readInt() throws IOException {
        return data().readInt();
    }

    static void readFully(byte[] buf, int offset, int length) throws IOException {
        data().readFully(buf, offset, length);
    }

    private static DataInputStream data() {
        return resourceStream instanceof DataInputStream ? (DataInputStream) resourceStream
                : new DataInputStream(resourceStream);
    }

    // Reads a whole pack, so entries can be read in any order
    private static byte[][] readPack(String path) throws IOException {
        DataInputStream in = (DataInputStream) openResource(path);
        try {
            byte[][] entries = new byte[in.readInt()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            return entries;
        } finally {
            in.close();
        }
    }

    // Replaces the open pack, if any
    static void openPack(String path) throws IOException {
        packEntries = null;
        packEntries = readPack(path);
    }

    static byte[] readPackEntry(int entry) {
        return packEntries[entry];
    }

    // A typed array: byte type (1 byte[], 2 short[], 3 int[]), int count, the elements
    static Object readPackObject(int entry) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packEntries[entry]));
        int type = in.readByte();
        int count = in.readInt();
        if (type == 1) {
            byte[] a = new byte[count];
            in.readFully(a);
            return a;
        } else if (type == 2) {
            short[] a = new short[count];
            for (int i = 0; i < count; i++) {
                a[i] = in.readShort();
            }
            return a;
        } else if (type == 3) {
            int[] a = new int[count];
            for (int i = 0; i < count; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        return null;
    }

    static void closePack() {
        packEntries = null;
    }

    // Drops the pack data held in memory (the open pack) and collects garbage
    static void clearCache() {
        closePack();
        collectGarbage();
    }

    // ---- text

    // Reads text part `part` of pack `path` (short count, then readUTF strings) on its own
    // stream: the open pack, if any, stays open
    static void loadTextPack(String path, int part) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readPack(path)[part]));
        String[] table = new String[in.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = in.readUTF();
        }
        texts = table;
    }

    // "" for an id the loaded part does not hold
    static String getString(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    // ---- records

    // Opens (creating it) the store in recordStore
    static void openRecordStore(String name) throws RecordStoreException {
        closeRecordStore();
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            recordStore = null;
        }
    }

    // Record 1 of the store, or null when the store is missing or empty
    static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
