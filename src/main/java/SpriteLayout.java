/**
 * Holds static rectangle tables.
 * Each rectangle is {x, y, w, h}.
 */
public interface SpriteLayout {

    /**
     * The option, continue and back pairs all sit at x 10 with width 212 and differ only in their
     * y values and in heights of 23 to 27.
     */
    static final int[][] optionButtons   = {{10,130,212,23},{10,158,212,24}};
    static final int[][] continueButtons = {{10,177,212,27},{10,218,212,27}};
    static final int[][] backButtons     = {{10,163,212,26},{10,190,212,27}};

    // 8 entries
    static final int[][] levelButtons = {
        {0,36,240,24},{0,60,240,24},{0,84,240,24},{0,108,240,24},
        {0,132,240,24},{0,156,240,24},{0,180,240,24},{0,204,240,24}
    };

    // 7 entries
    static final int[][] stageButtons = {
        {0,56,240,24},{0,80,240,24},{0,104,240,24},{0,128,240,24},
        {0,152,240,24},{0,176,240,24},{0,200,240,24}
    };

    // 4 entries
    static final int[][] cardButtons = {
        {0,85,240,25},{0,122,240,25},{0,159,240,25},{0,197,240,25}
    };

    /**
     * Both arrows share x 195 and a 35 by 25 size, one at y 50 and one at y 225.
     */
    static final int[][] arrowButtons = {{195,50,35,25},{195,225,35,25}};

    /**
     * Seven indices from 0 to 7 with 3 left out.
     */
    static final int[] indexOrder = {0,1,2,4,5,6,7};

    // 5 columns by 4 rows
    static final int[][] tileRects = {
        {13,40,41,35},{54,40,41,35},{95,40,41,35},{136,40,41,35},{177,40,41,35},
        {13,75,41,35},{54,75,41,35},{95,75,41,35},{136,75,41,35},{177,75,41,35},
        {13,110,41,35},{54,110,41,35},{95,110,41,35},{136,110,41,35},{177,110,41,35},
        {13,145,41,35},{54,145,41,35},{95,145,41,35},{136,145,41,35},{177,145,41,35}
    };

    /**
     * Three full-width rows 23 high whose tops are 24 apart, leaving a 1-pixel gap between them.
     */
    static final int[][] dialogRects = {
        {0,57,240,23},{0,81,240,23},{0,105,240,23}
    };

    static final int[][] menuRects = {{0,80,240,24},{0,104,240,24},{0,128,240,24}};

    /**
     * Two equal 39 by 35 icons on one row, one near the left edge and one near the right.
     */
    static final int[][] soundIcons = {{5,47,39,35},{192,47,39,35}};

    /**
     * Unlike its neighbours, these three rectangles differ in width, and the third sits low at y
     * 270.
     */
    static final int[][] exitButtons = {{0,42,46,30},{200,42,40,30},{218,270,22,28}};

    /**
     * Seven 147 by 23 rows at x 47 whose tops run from 73 to 217 in steps of 24.
     */
    static final int[][] itemRects = {
        {47,73,147,23},{47,97,147,23},{47,121,147,23},{47,145,147,23},
        {47,169,147,23},{47,193,147,23},{47,217,147,23}
    };

    static final int[][] directionIcons = {{35,90,35,35},{175,90,35,35}};

    static final int[][] textRects = {{21,94,200,26},{21,125,200,26}};

    static final int[][] headerRects = {{10,130,212,26},{10,159,212,27}};
    static final int[][] pageRectsA  = {{10,146,212,26},{10,175,212,27}};
    /**
     * Holds the same values as pageRectsA in a separate array.
     */
    static final int[][] pageRectsB  = {{10,146,212,26},{10,175,212,27}};
    /**
     * Holds the same values as headerRects.
     */
    static final int[][] pageRectsC  = {{10,130,212,26},{10,159,212,27}};
    static final int[][] pageRectsD  = {{10,174,212,27},{10,217,212,26}};

    static final int[][] actionRects = {{20,214,50,40},{95,217,50,40},{170,214,50,35}};

    /**
     * A single full-width rectangle from the top, 130 high; backgroundRects below is the same
     * shape at 260 high.
     */
    static final int[][] titleRects = {{0,0,240,130}};

    static final int[][] cornerRects = {{3,175,35,35},{195,175,35,35}};

    static final int[][] cursorRects = {{10,185,40,38},{185,185,40,38}};

    static final int[][] backgroundRects = {{0,0,240,260}};

}
