/*
 * Runs a GameCanvas subclass in MicroEmulator's headless host and checks its frame loop, raw key
 * mapping, pack reading and record store helpers. start boots the host with the test's App MIDlet,
 * whose startApp creates and initialises a Probe canvas once and resumes it. On each game frame
 * the Probe copies keyStates and anyKeyPressed into the shared frames list. The frames helper
 * waits on GameCanvas.tickCount and then drains that list, so each call returns only the frames
 * recorded since the previous one.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GameCanvas in MicroEmulator's headless host, with a MIDlet of the test's own whose canvas
 * records keyStates (and keyPressed at index 20) every frame.
 */
class GameCanvasTest {
    /**
     * Set by the first startApp; later startApp calls only resume this same canvas.
     */
    static Probe canvas;
    /**
     * Filled on the game thread and drained on the test thread, so every access locks on the list
     * itself.
     */
    static final List<int[]> frames = new ArrayList<int[]>();

    public static class App extends MIDlet {
        protected void startApp() {
            if (canvas == null) {
                canvas = new Probe(this, Display.getDisplay(this));
                canvas.init();
            }
            canvas.resumeGame();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
            GameCanvas.shutdown();
        }
    }

    static class Probe extends GameCanvas {
        Probe(Object midlet, Object display) {
            super(midlet, display);
        }

        void stepGame() {
            // Index 20 holds anyKeyPressed as 1 or 0, after the 20 key states.
            int[] frame = new int[21];
            System.arraycopy(keyStates, 0, frame, 0, 20);
            frame[20] = anyKeyPressed ? 1 : 0;
            synchronized (frames) {
                frames.add(frame);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The nested App is given by its binary name, GameCanvasTest$App.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "device/dj128.xml", "GameCanvasTest$App"});
    }

    // Waits for n more frames, then returns every recorded frame and forgets them
    static List<int[]> frames(int n) throws Exception {
        int end = GameCanvas.tickCount + n;
        // After five seconds it stops waiting even if the loop stalls, and returns whatever was
        // recorded.
        long limit = System.currentTimeMillis() + 5000;
        while (GameCanvas.tickCount < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
        synchronized (frames) {
            // The caller gets a snapshot, and clearing it lets the next call start empty.
            List<int[]> copy = new ArrayList<int[]>(frames);
            frames.clear();
            return copy;
        }
    }

    @Test
    void runsFramesOnA128Screen() throws Exception {
        int before = GameCanvas.tickCount;
        frames(3);
        assertTrue(GameCanvas.tickCount >= before + 3);
        assertEquals(128, GameCanvas.screenWidth);
        assertEquals(128, GameCanvas.screenHeight);
    }

    @Test
    void mapsRawKeyCodes() throws Exception {
        int[] codes = {-1, -2, -3, -4, -5, 48, 57, 42, 35, -6, -7};
        // codes[k] must set only keyStates[ids[k]]: for example -5 maps to id 5, '0' (48) to id 6
        // and '9' (57) to id 15, then '*' (42), '#' (35) and the two soft keys take ids 16 to 19.
        int[] ids = {1, 2, 3, 4, 5, 6, 15, 16, 17, 18, 19};
        for (int k = 0; k < codes.length; k++) {
            frames(1);
            // A tap shorter than a frame still shows on the next frame
            canvas.keyPressed(codes[k]);
            canvas.keyReleased(codes[k]);
            int[] down = null;
            // Keeps the last frame that saw a press.
            for (int[] f : frames(2)) {
                if (f[20] == 1) {
                    down = f;
                }
            }
            assertTrue(down != null, "no frame saw code " + codes[k]);
            for (int id = 0; id < 20; id++) {
                // On that frame the key reads -1 and every other id reads 0.
                assertEquals(id == ids[k] ? -1 : 0, down[id], "code " + codes[k] + ", id " + id);
            }
        }
    }

    @Test
    void keyIsJustPressedOnOneFrameOnly() throws Exception {
        frames(1);
        canvas.keyPressed(-5);
        List<int[]> held = frames(4);
        canvas.keyReleased(-5);
        List<int[]> after = frames(2);
        int i = 0;
        // Skips the frames that ran before the press reached the loop.
        while (held.get(i)[5] == 0) {
            i++;
        }
        assertEquals(-1, held.get(i)[5]);
        assertEquals(1, held.get(i)[20]);
        // One frame later the held key reads a positive value and anyKeyPressed is clear.
        assertTrue(held.get(i + 1)[5] > 0);
        assertEquals(0, held.get(i + 1)[20]);
        assertEquals(0, after.get(after.size() - 1)[5]);
    }

    @Test
    void readsPackEntriesAndText() throws Exception {
        // Entries: raw bytes, byte[], short[], int[], a text part
        ByteArrayOutputStream[] e = new ByteArrayOutputStream[5];
        DataOutputStream[] d = new DataOutputStream[5];
        for (int i = 0; i < 5; i++) {
            d[i] = new DataOutputStream(e[i] = new ByteArrayOutputStream());
        }
        d[0].write(new byte[] {1, 2, 3});
        // Typed entries start with a type byte (1 bytes, 2 shorts, 3 ints) and an int count,
        // followed by the elements.
        d[1].writeByte(1);
        d[1].writeInt(2);
        d[1].write(new byte[] {-7, 9});
        d[2].writeByte(2);
        d[2].writeInt(3);
        d[2].writeShort(-1);
        d[2].writeShort(300);
        d[2].writeShort(7);
        d[3].writeByte(3);
        d[3].writeInt(2);
        d[3].writeInt(70000);
        d[3].writeInt(-5);
        // The text entry is a short string count followed by UTF strings.
        d[4].writeShort(2);
        d[4].writeUTF("zero");
        d[4].writeUTF("one");
        // The pack is written beside the compiled test class, so the resource path /gctest finds
        // it on the class path.
        File dir = new File(GameCanvasTest.class.getResource("/GameCanvasTest.class").toURI()).getParentFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "gctest")));
        // Pack layout: an int entry count, then for each entry its byte length and its bytes.
        out.writeInt(5);
        for (int i = 0; i < 5; i++) {
            out.writeInt(e[i].size());
            e[i].writeTo(out);
        }
        out.close();

        GameCanvas.openPack("/gctest");
        // Entries are read as 3, 2, 1, out of stream order, so they are reached by index.
        assertArrayEquals(new int[] {70000, -5}, (int[]) GameCanvas.readPackObject(3));
        assertArrayEquals(new short[] {-1, 300, 7}, (short[]) GameCanvas.readPackObject(2));
        assertArrayEquals(new byte[] {-7, 9}, (byte[]) GameCanvas.readPackObject(1));
        GameCanvas.loadTextPack("/gctest", 4);
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readPackEntry(0));
        GameCanvas.closePack();
        // String 1 still reads after closePack.
        assertEquals("one", GameCanvas.getString(1));
    }

    @Test
    void savedRecordLoadsBack() throws Exception {
        byte[] data = {101, 1, 0, 5};
        GameCanvas.openRecordStore("gctest");
        GameCanvas.recordStore.addRecord(data, 0, data.length);
        GameCanvas.closeRecordStore();
        assertArrayEquals(data, GameCanvas.loadRecord("gctest"));
        // A store that was never written gives null.
        assertNull(GameCanvas.loadRecord("gcmissing"));
    }
}
