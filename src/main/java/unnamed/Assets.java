package unnamed;

import javax.microedition.lcdui.Image;

// texts of the chosen language, bitmap fonts and the saves
public final class Assets {
    /**
     * The MediaHost that drawSubstring draws the glyphs into. It must be set before any text is
     * drawn.
     */
    private static MediaHost graphics;
    private static Image fontImage;
    // [0] cell height, [1] rows below the baseline, [2] line spacing, [3] gap after a glyph (signed),
    // [4] first char, [5] last char, then per char: x in the glyph strip (2 bytes), width (1 byte)
    private static byte[] metrics;
    // /hdr: per language the resource of its text set 1 (set k is that + k - 1) and its own name (text 0)
    private static int[] resources;
    private static String[][] names;
    private static int language;
    private static String[] texts;
    private static int textSet;
    private static String[] extra;
    private static int extraSet;

    public static void setGraphics(MediaHost g) {
        graphics = g;
    }

    public static void setFont(Object font) {
        // Expects the pair built by loadFont: [0] the glyph image, [1] its metrics.
        fontImage = (Image) ((Object[]) font)[0];
        metrics = (byte[]) ((Object[]) font)[1];
    }

    public static Object loadFont(Object image, byte[] metrics) {
        return new Object[] {image, metrics};
    }

    public static int getFontHeight() {
        return metrics[0];
    }

    public static int getFontBaseline() {
        return metrics[1];
    }

    public static int getLineSpacing() {
        return metrics[2];
    }

    // offset of c's entry in the metrics, -1 if the font lacks it
    private static int glyph(char c) {
        // First and last char are read as unsigned bytes. Example: first char 32 and c = 'A' (65)
        // give i = 33, so the entry starts at 6 + 3 * 33 = 105.
        int i = c - (metrics[4] & 0xFF);
        return i >= 0 && c <= (metrics[5] & 0xFF) ? 6 + 3 * i : -1;
    }

    private static int advance(char c) {
        int g = glyph(c);
        // A width of 0 counts as no glyph and adds no gap. Otherwise the gap is signed: width 5
        // with gap -1 advances 4.
        return g < 0 || metrics[g + 2] == 0 ? 0 : (metrics[g + 2] & 0xFF) + metrics[3];
    }

    public static int measure(TextBuffer text, int start, int count) {
        int w = 0;
        for (int i = start; i < start + count; i++) {
            w += advance(text.charAt(i));
        }
        return w;
    }

    public static int stringWidth(TextBuffer text) {
        return measure(text, 0, text.length());
    }

    public static void prepareText() {
        // glyphs are drawn straight from the font image: nothing to set up
    }

    public static void drawString(TextBuffer text, int x, int y, int anchor) {
        drawSubstring(text, 0, text.length(), x, y, anchor);
    }

    // anchors as Graphics: 1 hcenter, 8 right, 64 baseline, 32 bottom, else left / top (GameController centres vertically)
    public static void drawSubstring(TextBuffer text, int start, int count, int x, int y, int anchor) {
        int h = metrics[0];
        if ((anchor & 1) != 0) {
            // Half the width, rounded down: a 15 px text starts 7 px left of x.
            x -= measure(text, start, count) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measure(text, start, count);
        }
        if ((anchor & 64) != 0) {
            // Moves up by the rows above the baseline. Example: cell height 10 with 2 rows below
            // puts the top 8 px above y.
            y -= h - metrics[1];
        } else if ((anchor & 32) != 0) {
            y -= h;
        }
        for (int i = start; i < start + count; i++) {
            int g = glyph(text.charAt(i));
            int w = g < 0 ? 0 : metrics[g + 2] & 0xFF;
            // Missing or zero-width glyphs neither draw nor move x, so drawing matches measure().
            if (w > 0) {
                // The strip x is two bytes, high byte first. Anchor 20 is Graphics TOP | LEFT,
                // since x and y are already the cell's top-left.
                graphics.drawRegion(fontImage, (metrics[g] & 0xFF) << 8 | metrics[g + 1] & 0xFF, 0, w, h, 0, x, y, 20);
                x += w + metrics[3];
            }
        }
    }

    // lines[0] = line count, lines[i] = end of line i; a line broken at a space or '\n' leaves it out
    public static void wrapText(TextBuffer text, short[] lines, int width) {
        int len = text.length();
        int n = 0;
        int start = 0;
        // At most lines.length - 1 lines are kept; text past them is not wrapped.
        while (start < len && n < lines.length - 1) {
            int end = start;
            int space = -1;
            int w = 0;
            for (; end < len; end++) {
                char c = text.charAt(end);
                if (c == '\n') {
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                w += advance(c);
                // end > start keeps at least one char per line, so a glyph wider than width cannot
                // stall the loop.
                if (w > width && end > start) {
                    // Breaks at the last space after the line's first char. Without one, the
                    // overflowing char starts the next line.
                    if (space > start) {
                        end = space;
                    }
                    break;
                }
            }
            lines[++n] = (short) end;
            // lineStart reads lines[n] just written and skips the one separator at that end.
            start = lineStart(text, lines, n + 1);
        }
        lines[0] = (short) n;
    }

    private static int lineStart(TextBuffer text, short[] lines, int i) {
        if (i == 1) {
            return 0;
        }
        int e = lines[i - 1];
        // Only one separator is skipped, so a second space begins the next line.
        return e < text.length() && (text.charAt(e) == ' ' || text.charAt(e) == '\n') ? e + 1 : e;
    }

    // lines first..first+count-1 of a wrapped text; vcenter (2) centres the whole block
    public static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        int spacing = metrics[2];
        if ((anchor & 2) != 0) {
            // Half the block's height: 3 lines at spacing 12 move y up 18.
            y -= count * spacing >> 1;
        }
        // drawSubstring has no vcenter, so the bit is cleared before each line.
        anchor &= ~2;
        for (int i = first; i < first + count; i++) {
            int s = lineStart(text, lines, i);
            // The length ends at the line's end, so a breaking space or '\n' is never drawn.
            drawSubstring(text, s, lines[i] - s, x, y, anchor);
            y += spacing;
        }
    }

    private static String decode(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding when UTF-8 is not supported.
            return new String(b);
        }
    }

    // /hdr: the number of languages, then a line "<resource> <own name>" for each
    public static int loadHeader(byte[] data) {
        String s = decode(data);
        int e = s.indexOf('\n');
        // The count line must end with '\n'.
        int count = Integer.parseInt(s.substring(0, e).trim());
        resources = new int[count];
        names = new String[count][];
        for (int i = 0; i < count; i++) {
            int start = e + 1;
            e = s.indexOf('\n', start);
            // The last entry may have no trailing newline.
            if (e < 0) {
                e = s.length();
            }
            int space = s.indexOf(' ', start);
            // The resource number runs up to the first space of the line; the name is the rest of
            // the line.
            resources[i] = Integer.parseInt(s.substring(start, space));
            // A one-element table, so the language's own name is its text 0 for getText(lang, n,
            // buf).
            names[i] = new String[] {s.substring(space + 1, e)};
        }
        return count;
    }

    // the stored language index if the header has it, else -1
    public static int findLanguage(int n) {
        return n >= 0 && n < resources.length ? n : -1;
    }

    // a language change reloads the sets that are loaded
    public static void setLanguage(int n) {
        // Loaded sets are reread under the new language and keep their set numbers.
        language = n;
        if (texts != null) {
            loadTexts(textSet);
        }
        if (extra != null) {
            load(extraSet);
        }
    }

    public static int getLanguage() {
        return language;
    }

    // a text set: one line "<id>=<text>" per text, "\n" written as backslash n
    private static String[] readSet(int set) {
        // Set k of a language is its base resource + k - 1: base 40, set 3 reads resource 42.
        String s = decode(ResourceLoader.loadBytes(resources[language] + set - 1));
        // Ids start with room for 256. A larger id grows the table to id + 256.
        String[] t = new String[256];
        int n = s.length();
        for (int i = 0; i < n; ) {
            int e = s.indexOf('\n', i);
            if (e < 0) {
                e = n;
            }
            int q = s.indexOf('=', i);
            // Lines without '=', or with '=' first, are skipped.
            if (q > i && q < e) {
                // The id must be a decimal number.
                int id = Integer.parseInt(s.substring(i, q));
                if (id >= t.length) {
                    String[] grown = new String[id + 256];
                    System.arraycopy(t, 0, grown, 0, t.length);
                    t = grown;
                }
                String v = s.substring(q + 1, e);
                // Every backslash-n pair becomes one newline.
                for (int k; (k = v.indexOf("\\n")) >= 0; ) {
                    v = v.substring(0, k).concat("\n").concat(v.substring(k + 2));
                }
                // On a duplicate id the later line wins.
                t[id] = v;
            }
            i = e + 1;
        }
        return t;
    }

    // the set that stays loaded
    public static void loadTexts(int set) {
        texts = readSet(set);
        textSet = set;
    }

    // a second set, loaded while a screen needs it
    public static void load(int set) {
        extra = readSet(set);
        extraSet = set;
    }

    public static void unload() {
        extra = null;
    }

    public static boolean isLoaded(int set) {
        // True for the kept set or the screen set, whichever holds that number.
        return texts != null && textSet == set || extra != null && extraSet == set;
    }

    public static Object getTextTable() {
        return texts;
    }

    private static String find(String[] t, int n) {
        return t != null && n >= 0 && n < t.length ? t[n] : null;
    }

    private static TextBuffer fill(String s, TextBuffer buf) {
        if (buf == null) {
            buf = new TextBuffer();
        }
        // The caller's buffer is reused and cleared; a missing text leaves it empty.
        buf.setLength(0);
        if (s != null) {
            buf.append(s);
        }
        return buf;
    }

    public static TextBuffer getText(Object table, int n, TextBuffer buf) {
        return fill(find((String[]) table, n), buf);
    }

    public static TextBuffer getText(int n, TextBuffer buf) {
        String s = find(texts, n);
        // The kept set is searched first, then the screen set.
        return fill(s != null ? s : find(extra, n), buf);
    }

    // text n of language lang's header entry (0 = its own name)
    public static TextBuffer getText(int lang, int n, TextBuffer buf) {
        return getText(names[lang], n, buf);
    }

    public static Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    // record i of the "DataStore" store, null if never saved
    public static byte[] loadRecord(int i) {
        int n = MediaHost.getRecordLength(i, MediaHost.getQueue());
        // A negative length means the record was never written.
        if (n < 0) {
            return null;
        }
        byte[] data = new byte[n];
        MediaHost.loadRecord(i, data);
        return data;
    }

    public static void saveRecord(int i, byte[] data) {
        MediaHost.saveRecord(i, data, data.length, MediaHost.getQueue());
    }
}
