/*
 * Checks Animation against a one-animation sheet built in memory by SpriteSheetTest.sheet. advance
 * moves the frame by elapsed milliseconds, setAnimation's second argument sets how many passes
 * play (-1 loops), and isFinished turns true once those passes end.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AnimationTest {

    /** Animation 0: frame 0 for 2 ticks, then frame 1 for 1 tick (165 ms a pass). */
    static SpriteSheet sheet() throws Exception {
        SpriteSheet s = new SpriteSheet();
        s.load(SpriteSheetTest.sheet(0, new int[][] {{1, 1, 0, 0}, {1, 1, 0, 0}}, new int[][] {{1}, {1}},
                new int[][] {{0, 0xFFFF0000}}, new int[][] {{0, 2, 1, 1}}), 0);
        return s;
    }

    @Test
    void playsOnceThenStops() throws Exception {
        Animation a = new Animation(sheet(), 3, 4);
        assertTrue(a.isFinished());
        a.setAnimation(0, 1);
        assertEquals(0, a.sequence);
        assertEquals(0, a.frame);
        // Frame 0 holds 2 of the 3 ticks of a 165 ms pass, that is 110 ms, so 109 ms stays on
        // frame 0 and one more millisecond reaches frame 1.
        a.advance(109);
        assertEquals(0, a.frame);
        a.advance(1);
        assertEquals(1, a.frame);
        assertFalse(a.isFinished());
        // Far past the single pass, the animation stops on its last frame instead of wrapping.
        a.advance(1000);
        assertTrue(a.isFinished());
        assertEquals(1, a.frame);
        // the same animation restarts once finished
        a.setAnimation(0, 2);
        assertEquals(0, a.frame);
        // With two passes, 165 ms brings the second pass back to frame 0.
        a.advance(165);
        assertEquals(0, a.frame);
        assertFalse(a.isFinished());
        a.advance(165);
        assertTrue(a.isFinished());
    }

    @Test
    void loopsForever() throws Exception {
        Animation a = new Animation(sheet(), 0, 0);
        a.setAnimation(0, -1);
        // 100 whole passes plus 110 ms lands on the first millisecond of frame 1.
        a.advance(165 * 100 + 110);
        assertFalse(a.isFinished());
        assertEquals(1, a.frame);
        // asking for the running animation again does not restart it
        a.setAnimation(0, -1);
        assertEquals(1, a.frame);
        a.setFrame(0);
        assertEquals(0, a.frame);
        a.setPosition(7, 8);
        assertEquals(7, a.offsetX);
        a.setAnimation(-1, 1);
        assertTrue(a.isFinished());
    }
}
