import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion. The real one is an ad service that the game links
 * against; this is a plain replacement that lets the game's own promotion code (GameScreen state 1,
 * openSaveAndStart, state 13) run. It has no network of its own: a chosen category's URL is handed
 * to MIDlet.platformRequest. Only the members GameScreen uses are here.
 *
 * The promo entry is the resource file /dataIGP (the name the game's error message gives), one
 * entry: readEntry(0) returns the whole file, hasData() tells whether it exists. Big-endian, read
 * in this order through one read position:
 *   ubyte    format (skipped by the caller)
 *   strings  headerNames: the title of each category slot 0..8 (see below)
 *   strings  category codes offered by the promo slots 0.. (IGP-PROMOS lists the ones to show)
 *   strings  "what's new" game names
 *   strings  best-seller game names
 *   strings  extra game names
 *   ubyte    1 = operator slot 7 supported ("URL-ORANGE" 1), else 0
 *   ubyte    1 = slot 8 (URL-GLIVE, or code GLIVE) supported, else 0
 *   ubyte    optional trailing byte, ignored (when it is missing the caller clears enabled)
 * where "strings" is a ubyte count, then count strings as DataInputStream.readUTF reads them
 * (u16 length, then that many bytes of UTF-8).
 *
 * Category slots (categoryUrls/categoryAvailable): 0.. the promo codes and, with a URL template,
 * the operator promo at promoCount; 3 URL-PROMO; 4 and 5 the "what's new" and best-seller lists
 * (their URLs in the app properties IGP-WN and IGP-BS); 6 and 7 the operator URL; 8 URL-GLIVE.
 */
public class PromoLoader implements Runnable {

    // Set by GameScreen state 1; the game's own screen is 128x128
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static int halfHeight;
    static int arrowStyle;
    static MIDlet midlet;
    static Canvas canvas;

    // enabled: at least one category is available
    static boolean enabled;
    static boolean orangeSupported;
    static boolean gliveSupported;
    static boolean orangeMode;
    // URL-TEMPLATE-GAME was given: promo URLs come from urlTemplate
    static boolean useTemplate;

    // Read from the promo entry
    static String[] headerNames;
    static String[] whatsNewGames;
    static String[] bestSellerGames;
    static String[] extraGames;

    // Text indices the caller computes; the stand-in shows its own titles instead
    static int promoTextStart;
    static int loadingTextIndex;
    static int pressKeyTextIndex;
    static int backTextIndex;
    static int okTextIndex;
    static int downloadTextIndex;
    static int buyTextIndex;
    static int yesTextIndex;
    static int noTextIndex;
    static int exitTextIndex;
    static int visitTextIndex;
    static int moreTextIndex;
    static int whatsNewTextIndex;
    static int bestSellerTextIndex;

    static int promoCount;
    static int categoryCount;
    static int availableCount;
    static String[] categoryUrls;
    static boolean[] categoryAvailable;
    // Game lists 0 (what's new) and 1 (best sellers): names, text ids, icons, sizes
    static String[][] pageNames;
    static int[][] pageTextIds;
    static int[][] pageIcons;
    static int[] pageSizes;

    static String urlTemplate;
    static String operatorUrl;
    static String promoText;
    static String gliveUrl;
    static String version;

    // The promo screen (openSaveAndStart): texts are the rows, one per available category, in
    // slot order; selected is the chosen row, rowsPerPage the rows on a page, currentPage the page.
    static String[] texts = new String[0];
    static int selected;
    static String label;
    static int borderColor;
    static int hover;
    static int selRow;
    static int currentPage;
    static int offsetX;
    static int offsetY;
    static int[] slots;
    static boolean ready;
    static Font font;
    static int marginX;
    static int centerX;
    static int maxX;
    static int rowsPerPage;
    static int itemCount;
    // The stand-in works with keys only, so no commands
    static boolean hasCommands;
    static Object displayable;
    static CommandListener commandListener;

    // The promo entry's read position
    private static int position;

    public PromoLoader() {
    }

    /** Started when AppSettings.platform is 2; the stand-in has nothing to load in the background. */
    public void run() {
    }

    static boolean hasData() {
        InputStream in = PromoLoader.class.getResourceAsStream("/dataIGP");
        if (in == null)
            return false;
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    /** Entry 0 is the whole /dataIGP file (null for other entries); reading starts at its first byte. */
    static byte[] readEntry(int index) throws IOException {
        if (index != 0)
            return null;
        InputStream in = PromoLoader.class.getResourceAsStream("/dataIGP");
        if (in == null)
            return null;
        try {
            byte[] data = new byte[0];
            byte[] chunk = new byte[256];
            int n;
            while ((n = in.read(chunk)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(chunk, 0, grown, data.length, n);
                data = grown;
            }
            position = 0;
            return data;
        } finally {
            in.close();
        }
    }

    /** Next byte, unsigned; past the end it throws. */
    static int readByte(byte[] data) {
        return data[position++] & 0xff;
    }

    /** A ubyte count, then that many readUTF strings. */
    static String[] readStrings(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data, position, data.length - position);
        DataInputStream din = new DataInputStream(in);
        String[] strings = new String[din.readUnsignedByte()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = din.readUTF();
        position = data.length - in.available();
        return strings;
    }

    /** The entry has been read: the read position goes back to the start. */
    static void finishLoading() {
        position = 0;
    }

    /**
     * A URL is valid when it starts with http:// or https:// (in any case), is longer than
     * minLength characters (the callers pass 7, the length of "http://") and holds no space.
     */
    static boolean isValidUrl(String url, int minLength) {
        if (url == null || url.length() <= minLength || url.indexOf(' ') >= 0)
            return false;
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * codes is a comma-separated list of category codes (an app property). When it lists code,
     * the result is url with its first "XXXX" replaced by code; otherwise null.
     */
    static String resolveCategoryUrl(String codes, String code, String url) {
        if (codes == null || code == null || url == null)
            return null;
        int start = 0;
        while (start <= codes.length()) {
            int end = codes.indexOf(',', start);
            if (end < 0)
                end = codes.length();
            if (codes.substring(start, end).trim().equals(code)) {
                int p = url.indexOf("XXXX");
                return p < 0 ? url : url.substring(0, p) + code + url.substring(p + 4);
            }
            start = end + 1;
        }
        return null;
    }

    /** Slot becomes available when the app property lists code and the resolved URL is valid. */
    static void addPromo(int slot, String code, int minLength, String property, String template) {
        if (slot < 0 || slot >= categoryUrls.length)
            return;
        String url = resolveCategoryUrl(midlet.getAppProperty(property), code, template);
        if (isValidUrl(url, minLength)) {
            categoryUrls[slot] = url;
            categoryAvailable[slot] = true;
        }
    }

    /**
     * Records game list `list` (0 or 1) with text ids from textIndex; its category (slot 4 + list)
     * is available when the list is not empty and the app property holds a valid URL.
     */
    static void addGameList(int list, String[] games, int textIndex, String property) {
        pageNames[list] = games;
        pageSizes[list] = games.length;
        pageTextIds[list] = new int[games.length];
        for (int i = 0; i < games.length; i++)
            pageTextIds[list][i] = textIndex + i;
        String url = midlet.getAppProperty(property);
        if (games.length > 0 && isValidUrl(url, 7)) {
            categoryUrls[4 + list] = url;
            categoryAvailable[4 + list] = true;
        }
    }

    /** Counts the available categories and makes their titles the rows of the promo screen. */
    static int countAvailable() {
        int count = 0;
        for (int i = 0; i < categoryAvailable.length; i++)
            if (categoryAvailable[i])
                count++;
        texts = new String[count];
        count = 0;
        for (int i = 0; i < categoryAvailable.length; i++) {
            if (categoryAvailable[i]) {
                String title = headerNames != null && i < headerNames.length ? headerNames[i] : null;
                texts[count++] = title != null && title.length() > 0 ? title : categoryUrls[i];
            }
        }
        return count;
    }

    static boolean isLoaded() {
        return availableCount > 0;
    }

    static boolean isVisible() {
        return availableCount > 0;
    }

    /** The stand-in has one mode, 0 (a plain list). */
    static int getMode() {
        return 0;
    }

    /** The page that holds the selected row. */
    static int selectedPage() {
        return selected / (rowsPerPage > 0 ? rowsPerPage : 1);
    }

    /**
     * Keys from GameScreen state 13: 21 up, 32 down, 23 left and 24 right (a page), 25 opens the
     * chosen category's URL, 26 goes back. Returns true to leave the promo.
     */
    static boolean handleKey(int key) {
        int rows = rowsPerPage > 0 ? rowsPerPage : 1;
        switch (key) {
            case 21:
                selected--;
                break;
            case 32:
                selected++;
                break;
            case 23:
                selected -= rows;
                break;
            case 24:
                selected += rows;
                break;
            case 25: {
                // Row selected is the selected-th available slot
                int row = -1;
                for (int i = 0; i < categoryAvailable.length; i++) {
                    if (categoryAvailable[i] && ++row == selected) {
                        try {
                            midlet.platformRequest(categoryUrls[i]);
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
                break;
            }
            case 26:
                return true;
            default:
                return false;
        }
        if (selected >= texts.length)
            selected = texts.length - 1;
        if (selected < 0)
            selected = 0;
        currentPage = selectedPage();
        return false;
    }

    /** The title, then the rows of the current page; the selected row is framed in borderColor. */
    static void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (font != null)
            g.setFont(font);
        int lineHeight = g.getFont().getHeight() + 2;
        g.setColor(0xffffff);
        if (label != null)
            g.drawString(label, centerX, 2, Graphics.TOP | Graphics.HCENTER);
        int rows = rowsPerPage > 0 ? rowsPerPage : 1;
        int y = 4 + lineHeight;
        for (int i = currentPage * rows; i < texts.length && i < (currentPage + 1) * rows; i++) {
            if (i == selected) {
                g.setColor(borderColor);
                g.drawRect(marginX - 2, y - 1, maxX - marginX + 2, lineHeight - 1);
            }
            g.setColor(0xffffff);
            g.drawString(texts[i], marginX, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }
}
