import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames of palette-indexed pixels, palettes, animation tables and, for the fonts, a glyph map.
 * load(data, offset) reads, big-endian:
 *   int flags (0x1000000: the caller's loop prebuilds the images)
 *   short frameCount; per frame: ubyte width, ubyte height, byte offsetX, byte offsetY,
 *     byte mode (0 = image frame), ubyte valueCount, valueCount x short value,
 *     width*height ubyte colour indices, row by row (0 = transparent)
 *   ubyte paletteCount; per palette: ubyte colourCount, colourCount x int ARGB (index 0 unused)
 *   short animCount; per animation: ubyte stepCount; per step: short frame, ubyte ticks (55 ms, >= 1)
 * A frame's top-left corner goes at (x + offsetX, y + offsetY). Glyphs are drawn with the pen on
 * the baseline, so a glyph frame's offsetY is usually -ascent.
 * Anchors are MIDP Graphics anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32;
 * no horizontal bit means left, no vertical bit means top (so 0 is TOP|LEFT, 3 the centre).
 */
class SpriteSheet {

    int flags;
    int frameCount;
    byte[] frameModes;
    int paletteCount;
    Image[][] paletteImages;
    int currentPalette;
    // per frame: offsetX, offsetY, width, height
    private int[] frameRects;
    private short[][] frameValues;
    private byte[][] framePixels;
    private int[][] palettes;
    private short[][] animFrames;
    private byte[][] animTicks;

    // fonts: charMap[c][0] is the glyph frame of character c (charMap[c][1] and any pairs after
    // it are not read here)
    short[][] charMap;
    int charCount;
    int ascent;
    int descent;
    int lineSpacing;
    int lineHeight;
    int spaceWidth;
    int charSpacing;

    // width left by measure
    static int lastWidth;
    static int halfScreenWidth;
    // sheet cache tables, allocated by GameScreen (state 0)
    static short[][] frameCache;
    static SpriteSheet[][] sheetCache;
    static int[] cacheCounts;
    static int[] cacheSizes;

    private static byte[] buf;
    private static int pos;

    private static int readByte() {
        return buf[pos++];
    }

    private static int readShort() {
        return (short) (buf[pos++] << 8 | buf[pos++] & 0xff);
    }

    private static int readInt() {
        return buf[pos++] << 24 | (buf[pos++] & 0xff) << 16 | (buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff;
    }

    final void load(byte[] data, int offset) {
        buf = data;
        pos = offset;
        flags = readInt();
        frameCount = readShort();
        frameModes = new byte[frameCount];
        frameRects = new int[frameCount << 2];
        frameValues = new short[frameCount][];
        framePixels = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int r = f << 2;
            frameRects[r + 2] = readByte() & 0xff;
            frameRects[r + 3] = readByte() & 0xff;
            frameRects[r] = readByte();
            frameRects[r + 1] = readByte();
            frameModes[f] = (byte) readByte();
            short[] values = frameValues[f] = new short[readByte() & 0xff];
            for (int i = 0; i < values.length; i++) {
                values[i] = (short) readShort();
            }
            byte[] pixels = framePixels[f] = new byte[frameRects[r + 2] * frameRects[r + 3]];
            System.arraycopy(buf, pos, pixels, 0, pixels.length);
            pos += pixels.length;
        }
        paletteCount = readByte() & 0xff;
        palettes = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            int[] colours = palettes[p] = new int[readByte() & 0xff];
            for (int i = 0; i < colours.length; i++) {
                colours[i] = readInt();
            }
        }
        int animCount = readShort();
        animFrames = new short[animCount][];
        animTicks = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int steps = readByte() & 0xff;
            animFrames[a] = new short[steps];
            animTicks[a] = new byte[steps];
            for (int s = 0; s < steps; s++) {
                animFrames[a][s] = (short) readShort();
                animTicks[a][s] = (byte) readByte();
            }
        }
        buf = null;
    }

    // selects the palette (the text style for fonts); one out of range selects 0
    final void setPalette(int palette) {
        currentPalette = palette >= 0 && palette < paletteCount ? palette : 0;
    }

    final int getFrameWidth(int frame) {
        return frameRects[(frame << 2) + 2];
    }

    final int getFrameHeight(int frame) {
        return frameRects[(frame << 2) + 3];
    }

    final int getFrameValue(int frame, int i) {
        return frameValues[frame][i];
    }

    // ARGB pixels of a frame in the current palette; null once the data is released
    final int[] getFrameRgb(int frame) {
        if (framePixels == null || framePixels[frame] == null) {
            return null;
        }
        byte[] pixels = framePixels[frame];
        int[] colours = palettes[currentPalette];
        int[] rgb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i] & 0xff;
            rgb[i] = c > 0 && c < colours.length ? colours[c] : 0;
        }
        return rgb;
    }

    // builds the images of one palette from the pixel data (needs the data; does nothing if built)
    final void prepare(int palette) {
        if (framePixels == null || palette >= paletteCount) {
            return;
        }
        if (paletteImages == null) {
            paletteImages = new Image[paletteCount][];
        }
        if (paletteImages[palette] != null) {
            return;
        }
        Image[] images = paletteImages[palette] = new Image[frameCount];
        int saved = currentPalette;
        currentPalette = palette;
        for (int f = 0; f < frameCount; f++) {
            int[] rgb;
            if (frameModes[f] == 0 && getFrameWidth(f) > 0 && getFrameHeight(f) > 0 && (rgb = getFrameRgb(f)) != null) {
                images[f] = Image.createRGBImage(rgb, getFrameWidth(f), getFrameHeight(f), true);
            }
        }
        currentPalette = saved;
    }

    // drops the pixel data; prebuilt images stay
    final void releaseData() {
        framePixels = null;
    }

    // drops the pixel data and the images
    final void release() {
        framePixels = null;
        paletteImages = null;
    }

    // draws a frame in the current palette, building its images first if needed; flags 1 mirrors
    // it around x
    final void draw(Graphics g, int frame, int x, int y, int drawFlags) {
        if (frame < 0 || frame >= frameCount || currentPalette >= paletteCount) {
            return;
        }
        if (paletteImages == null || paletteImages[currentPalette] == null) {
            prepare(currentPalette);
            if (paletteImages == null || paletteImages[currentPalette] == null) {
                return;
            }
        }
        Image image = paletteImages[currentPalette][frame];
        if (image == null) {
            return;
        }
        int r = frame << 2;
        if ((drawFlags & 1) != 0) {
            g.drawRegion(image, 0, 0, frameRects[r + 2], frameRects[r + 3], Sprite.TRANS_MIRROR,
                    x - frameRects[r] - frameRects[r + 2], y + frameRects[r + 1], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x + frameRects[r], y + frameRects[r + 1], Graphics.TOP | Graphics.LEFT);
        }
    }

    // steps in an animation
    final int stepCount(int anim) {
        return animFrames[anim].length;
    }

    final int frameAt(int anim, int step) {
        return animFrames[anim][step];
    }

    // a step's duration in ticks of 55 ms
    final int getFrameDuration(int anim, int step) {
        return animTicks[anim][step] & 0xff;
    }

    final void drawStep(Graphics g, int anim, int step, int x, int y, int drawFlags) {
        draw(g, animFrames[anim][step], x, y, drawFlags);
    }

    // glyph frame of a character, -1 if it has none
    final int charFrame(int c) {
        return c >= 0 && c < charCount && charMap[c] != null ? charMap[c][0] : -1;
    }

    // i 0: the frame's width, 1: its height (0 for no frame)
    final int measureFrame(int frame, int i) {
        return frame < 0 ? 0 : frameRects[(frame << 2) + 2 + i];
    }

    // pen advance of a character; one with no glyph advances as a space
    private int advance(int c) {
        int frame = charFrame(c);
        return (frame < 0 ? spaceWidth : measureFrame(frame, 0)) + charSpacing;
    }

    /**
     * Splits text into lines no wider than width, at spaces (a word wider than the line is cut)
     * and at '\n'. Returns {lineCount, then per line: start, end (exclusive), width in pixels}.
     * The space or newline at a break belongs to no line.
     */
    final short[] wrapText(String text, int width) {
        int length = text.length();
        short[] lines = new short[1 + 3 * (length + 1)];
        int count = 0;
        int start = 0;
        int w = 0;
        int space = -1;
        int spaceW = 0;
        for (int i = 0; i <= length; i++) {
            int c = i < length ? text.charAt(i) : '\n';
            int end = -1;
            int endW = w;
            if (c == '\n') {
                end = i;
            } else {
                int cw = advance(c);
                if (w + cw > width && i > start) {
                    if (c == ' ') {
                        end = i;
                    } else if (space > start) {
                        // break at the last space; the rest of the line is read again
                        end = space;
                        endW = spaceW;
                        i = space;
                    } else {
                        end = i;
                        i--;
                    }
                } else {
                    if (c == ' ') {
                        space = i;
                        spaceW = w;
                    }
                    w += cw;
                }
            }
            if (end >= 0) {
                int l = 1 + 3 * count++;
                lines[l] = (short) start;
                lines[l + 1] = (short) end;
                lines[l + 2] = (short) endW;
                start = i + 1;
                w = 0;
                space = -1;
            }
        }
        lines[0] = (short) count;
        short[] result = new short[1 + 3 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    // leaves in lastWidth the widest line of a layout, or of text split at '\n' if layout is null
    final void measure(String text, short[] layout) {
        if (layout == null) {
            layout = wrapText(text, Short.MAX_VALUE);
        }
        lastWidth = 0;
        for (int l = 0; l < layout[0]; l++) {
            if (layout[3 + 3 * l] > lastWidth) {
                lastWidth = layout[3 + 3 * l];
            }
        }
    }

    /**
     * Draws lines firstLine .. firstLine + lineCount - 1 of a wrapText layout of text in the
     * current palette. The anchor places the block of those lines at (x, y) and each line
     * horizontally; lines are lineHeight + lineSpacing apart.
     */
    final void drawLayout(Graphics g, String text, short[] layout, int x, int y, int firstLine, int lineCount, int anchor) {
        int last = Math.min(layout[0], firstLine + lineCount);
        if (firstLine < 0 || last <= firstLine) {
            return;
        }
        int pitch = lineHeight + lineSpacing;
        int height = (last - firstLine) * pitch - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        // baseline of the first line
        y += ascent;
        for (int l = firstLine; l < last; l++) {
            int i = 1 + 3 * l;
            int penX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                penX -= layout[i + 2] >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                penX -= layout[i + 2];
            }
            for (int c = layout[i]; c < layout[i + 1]; c++) {
                int ch = text.charAt(c);
                draw(g, charFrame(ch), penX, y, 0);
                penX += advance(ch);
            }
            y += pitch;
        }
    }

    // draws text, split at '\n' only, as drawLayout does
    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLayout(g, text, wrapText(text, Short.MAX_VALUE), x, y, 0, Short.MAX_VALUE, anchor);
    }
}
