/*
 * Writes sprite sheets as bytes in the format SpriteSheet.load reads, loads them and checks frame
 * decoding, palettes, animations, drawing onto 32x32 images, mirroring, released data, and font
 * metrics, measuring, wrapping and aligned drawing. A headless emulator host starts once before
 * all tests because Image needs a device. sheet() serializes the fixtures, spriteSheet() and
 * font() load them, and pixels() with at() read back what was drawn.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpriteSheetTest {

    /** An empty MIDlet: starting it in the headless host sets up the device Image needs. */
    public static class Host extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    @BeforeAll
    static void startHost() {
        // Starts the emulator with an in-memory record store and the dj128 device, loading the
        // nested Host as the MIDlet.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "device/dj128.xml", "SpriteSheetTest$Host"});
    }

    /**
     * Opaque ARGB colours; at() forces alpha on, so pixels read back compare directly, and WHITE
     * is the background of a fresh mutable Image.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00, WHITE = 0xFFFFFFFF;

    /**
     * A sheet in SpriteSheet.load's format. frames: {width, height, offsetX, offsetY, values...},
     * pixels: one index array per frame, palettes: ARGB colours (index 0 unused),
     * anims: {frame, ticks, frame, ticks...}.
     */
    static byte[] sheet(int flags, int[][] frames, int[][] pixels, int[][] palettes, int[][] anims) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is the flags int, then the frame count as a short.
        out.writeInt(flags);
        out.writeShort(frames.length);
        for (int f = 0; f < frames.length; f++) {
            int[] fr = frames[f];
            out.writeByte(fr[0]);
            out.writeByte(fr[1]);
            out.writeByte(fr[2]);
            out.writeByte(fr[3]);
            // Each frame has a zero byte, then a count of extra values (entries past the first
            // four), each written as a short.
            out.writeByte(0);
            out.writeByte(fr.length - 4);
            for (int i = 4; i < fr.length; i++) {
                out.writeShort(fr[i]);
            }
            // Pixel indices follow, one byte each, width*height of them in row order.
            for (int i = 0; i < fr[0] * fr[1]; i++) {
                out.writeByte(pixels[f][i]);
            }
        }
        // Palettes are a count byte, then for each palette a colour count byte and its ARGB ints;
        // index 0 is written as 0 and left unused.
        out.writeByte(palettes.length);
        for (int[] p : palettes) {
            out.writeByte(p.length);
            for (int c : p) {
                out.writeInt(c);
            }
        }
        // Animations are a count short, then per animation its step count (pairs / 2) and, for
        // each step, a frame short and a ticks byte.
        out.writeShort(anims.length);
        for (int[] a : anims) {
            out.writeByte(a.length / 2);
            for (int i = 0; i < a.length; i += 2) {
                out.writeShort(a[i]);
                out.writeByte(a[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    /** Frame 0: 3x2 at offset (-1,-2), indices {1,0,2 / 1,1,0}; palette 0 red/green, 1 blue/yellow. */
    static SpriteSheet spriteSheet() throws Exception {
        SpriteSheet s = new SpriteSheet();
        // Frame 0 carries one extra value, 7; animation 0 has a single step showing frame 0 for 2
        // ticks.
        s.load(sheet(0x1000000, new int[][] {{3, 2, -1, -2, 7}}, new int[][] {{1, 0, 2, 1, 1, 0}},
                new int[][] {{0, RED, GREEN}, {0, BLUE, YELLOW}}, new int[][] {{0, 2}}), 0);
        return s;
    }

    /** Glyph 'A' is frame 1 (4x8, drawn above the baseline), ' ' frame 2 (3 wide, empty). */
    static SpriteSheet font() throws Exception {
        int[] solid = new int[32];
        java.util.Arrays.fill(solid, 1);
        SpriteSheet font = new SpriteSheet();
        // Frame 0 is an empty 0x0 frame whose values -8, 2, 4 hold the metrics; frame 1 is the
        // solid 4x8 'A' at offset (0,-8); frame 2 is a 3x1 frame of index 0; there are no
        // animations.
        font.load(sheet(0, new int[][] {{0, 0, 0, 0, -8, 2, 4}, {4, 8, 0, -8}, {3, 1, 0, 0}},
                new int[][] {{}, solid, {0, 0, 0}}, new int[][] {{0, RED}, {0, BLUE}}, new int[0][]), 0);
        // as GameScreen state 1 sets a font up
        font.charCount = 128;
        font.charMap = new short[128][];
        for (int c = 0; c < 128; c++) {
            // Every character maps to {frame, 0}; only 'A' and space have frames, the rest get -1.
            font.charMap[c] = new short[] {(short) (c == 'A' ? 1 : c == ' ' ? 2 : -1), 0};
        }
        // Worked: ascent = 8, descent = 2, lineSpacing = 4 - 2 = 2, lineHeight = 10, and
        // spaceWidth is frame 2's measured width, 3.
        font.ascent = -font.getFrameValue(0, 0);
        font.descent = font.getFrameValue(0, 1);
        font.lineSpacing = font.getFrameValue(0, 2) - font.getFrameValue(0, 1);
        font.lineHeight = font.ascent + font.descent;
        font.spaceWidth = font.measureFrame(font.charFrame(32), 0);
        return font;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static int at(int[] rgb, int x, int y) {
        // Indexing assumes a 32-pixel-wide image.
        return rgb[y * 32 + x] | 0xFF000000;
    }

    @Test
    void loadsFramesPalettesAndAnimations() throws Exception {
        SpriteSheet s = spriteSheet();
        assertEquals(1, s.frameCount);
        assertEquals(3, s.getFrameWidth(0));
        assertEquals(2, s.getFrameHeight(0));
        assertEquals(7, s.getFrameValue(0, 0));
        assertEquals(2, s.paletteCount);
        assertArrayEquals(new int[] {RED, 0, GREEN, RED, RED, 0}, s.getFrameRgb(0));
        assertEquals(1, s.stepCount(0));
        assertEquals(0, s.frameAt(0, 0));
        assertEquals(2, s.getFrameDuration(0, 0));
    }

    @Test
    void drawsFrameMirroredAndInAnotherPalette() throws Exception {
        SpriteSheet s = spriteSheet();
        Image image = Image.createImage(32, 32);
        Graphics g = image.getGraphics();
        // no image built yet: draw builds palette 0
        s.draw(g, 0, 5, 5, 0);
        s.draw(g, 0, 20, 5, 1);
        s.setPalette(1);
        s.drawStep(g, 0, 0, 5, 20, 0);
        int[] rgb = pixels(image);
        // At (5,5) with offset (-1,-2) the frame covers x 4..6 and y 3..4; index 0 at (5,3) draws
        // nothing, so the background stays white.
        assertEquals(RED, at(rgb, 4, 3));
        assertEquals(WHITE, at(rgb, 5, 3));
        assertEquals(GREEN, at(rgb, 6, 3));
        assertEquals(RED, at(rgb, 5, 4));
        assertEquals(WHITE, at(rgb, 7, 3));
        // mirrored around x = 20: columns 18..20, green first
        assertEquals(GREEN, at(rgb, 18, 3));
        assertEquals(RED, at(rgb, 20, 3));
        assertEquals(RED, at(rgb, 19, 4));
        assertEquals(WHITE, at(rgb, 18, 4));
        // palette 1
        assertEquals(BLUE, at(rgb, 4, 18));
        assertEquals(YELLOW, at(rgb, 6, 18));
    }

    @Test
    void releasedDataKeepsOnlyPreparedPalettes() throws Exception {
        SpriteSheet s = spriteSheet();
        s.prepare(0);
        s.releaseData();
        // Released data leaves no indices, so only palette 0, built by prepare, still draws; the
        // palette 1 draw leaves (4,18) white.
        assertNull(s.getFrameRgb(0));
        Image image = Image.createImage(32, 32);
        s.draw(image.getGraphics(), 0, 5, 5, 0);
        s.setPalette(1);
        s.draw(image.getGraphics(), 0, 5, 20, 0);
        int[] rgb = pixels(image);
        assertEquals(RED, at(rgb, 4, 3));
        assertEquals(WHITE, at(rgb, 4, 18));
    }

    @Test
    void measuresAndWrapsText() throws Exception {
        SpriteSheet font = font();
        assertEquals(8, font.ascent);
        assertEquals(10, font.lineHeight);
        assertEquals(2, font.lineSpacing);
        assertEquals(3, font.spaceWidth);
        // Worked: "AA A" is 4 + 4 + 3 + 4 = 15 wide; for "AAA\nA" the widest line, 12, is kept.
        font.measure("AA A", null);
        assertEquals(15, SpriteSheet.lastWidth);
        font.measure("AAA\nA", null);
        assertEquals(12, SpriteSheet.lastWidth);
        // {count, then start, end, width per line}; a word wider than the line is cut
        assertArrayEquals(new short[] {4, 0, 2, 8, 3, 5, 8, 6, 8, 8, 8, 9, 4}, font.wrapText("AA AA AAA", 10));
        // "A A" is 4 + 3 + 4 = 11; the newline starts a new line, 4..5 width 4.
        assertArrayEquals(new short[] {2, 0, 3, 11, 4, 5, 4}, font.wrapText("A A\nA", 100));
        // An empty string still yields one line.
        assertEquals(1, font.wrapText("", 100)[0]);
        font.charSpacing = 1;
        // With spacing 1 each glyph adds 4 + 1, so "AA" is 10.
        font.measure("AA", null);
        assertEquals(10, SpriteSheet.lastWidth);
    }

    @Test
    void drawsStringsAndLayouts() throws Exception {
        SpriteSheet font = font();
        Image image = Image.createImage(32, 32);
        Graphics g = image.getGraphics();
        // TOP|LEFT: glyphs fill x 0..7, y 0..7
        font.drawString(g, "AA", 0, 0, Graphics.TOP | Graphics.LEFT);
        // HCENTER|VCENTER around (24, 5): x 20..27, y 0..7 (a line is 10 high)
        font.setPalette(1);
        // "AA" is 8 wide, so centring on x 24 gives x 20..27; a 10-high line centred on y 5 starts
        // at y 0, and the 8-pixel ascent fills y 0..7.
        font.drawString(g, "AA", 24, 5, Graphics.HCENTER | Graphics.VCENTER);
        // line 1 only of a 3-line layout, BOTTOM|RIGHT at (32, 31): x 28..31, y 21..28
        font.setPalette(0);
        // At width 5 each "A" lands on its own line, so there are 3.
        short[] layout = font.wrapText("A A A", 5);
        assertEquals(3, layout[0]);
        // The line's bottom at y 31 puts its top at 21; the glyph fills y 21..28, leaving the
        // 2-pixel descent blank, and a 4-wide right edge at 32 gives x 28..31.
        font.drawLayout(g, "A A A", layout, 32, 31, 1, 1, Graphics.BOTTOM | Graphics.RIGHT);
        int[] rgb = pixels(image);
        assertEquals(RED, at(rgb, 0, 0));
        assertEquals(RED, at(rgb, 7, 7));
        assertEquals(WHITE, at(rgb, 8, 0));
        assertEquals(WHITE, at(rgb, 0, 8));
        assertEquals(WHITE, at(rgb, 19, 0));
        assertEquals(BLUE, at(rgb, 20, 0));
        assertEquals(BLUE, at(rgb, 27, 7));
        assertEquals(WHITE, at(rgb, 27, 8));
        // (27,20), (27,28) and (24,24) lie beside or above the drawn line and stay white, showing
        // that nothing else was drawn.
        assertEquals(WHITE, at(rgb, 27, 20));
        assertEquals(RED, at(rgb, 28, 21));
        assertEquals(RED, at(rgb, 31, 28));
        assertEquals(WHITE, at(rgb, 31, 29));
        assertEquals(WHITE, at(rgb, 27, 28));
        assertEquals(WHITE, at(rgb, 24, 24));
    }
}
