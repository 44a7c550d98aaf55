/*
 * These tests check Assets against a synthetic font built in font(): glyph widths and line
 * metrics, word wrapping into a short table, drawing glyph by glyph through a recording Graphics,
 * and reading the header and text sets from the test class path. Assets keeps the font and
 * graphics set by the last call, so each test sets what it needs before using them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AssetsTest {
    // letters 4 wide and a space 2 wide once the gap of -1 is added; cell 10 high, 2 rows below the baseline
    static Object font() {
        byte[] m = new byte[6 + 3 * 91];
        // The header bytes are followed by one 3-byte entry per character from 32 to 122 (91 in
        // all), holding a 16-bit offset and a width.
        m[0] = 10; m[1] = 2; m[2] = 12; m[3] = -1; m[4] = 32; m[5] = 122;
        for (int i = 0; i < 91; i++) {
            // Offsets step by 5, so 'a' (index 65) sits at 325 and 'b' at 330, which is where the
            // drawn source x values in the drawing test come from.
            m[6 + 3 * i] = (byte) (i * 5 >> 8);
            m[6 + 3 * i + 1] = (byte) (i * 5);
            m[6 + 3 * i + 2] = (byte) (i == 0 ? 3 : 5);
        }
        return Assets.loadFont(null, m);
    }

    static String lines(String s, int slots, int width) {
        short[] t = new short[slots];
        Assets.wrapText(new TextBuffer(s), t, width);
        StringBuilder b = new StringBuilder();
        // t[0] holds the number of lines and is followed by that many line ends, so the string
        // reads as the count and then the ends.
        for (int i = 0; i <= t[0]; i++) {
            b.append(t[i]).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void widthsComeFromTheMetrics() {
        Assets.setFont(font());
        TextBuffer s = new TextBuffer("ab c\u0100");
        // Here a, b and c are 4 each and the space is 2, which makes 14, so the character outside
        // 32..122 adds nothing. Chars 1 and 2 are "b " and measure 6.
        assertEquals(14, Assets.stringWidth(s));
        assertEquals(6, Assets.measure(s, 1, 2));
        assertEquals(10, Assets.getFontHeight());
        assertEquals(12, Assets.getLineSpacing());
    }

    @Test
    public void wrapBreaksAtSpacesNewlinesAndInsideLongWords() {
        Assets.setFont(font());
        // "aaa bbb" is 4 * 6 + 2 = 26, which fits a width of 26 exactly, but at 25 each word needs
        // its own line.
        assertEquals("2 7 11", lines("aaa bbb ccc", 10, 26));
        assertEquals("3 3 7 11", lines("aaa bbb ccc", 10, 25));
        assertEquals("2 3 10", lines("aaa bbbbbb", 10, 25));
        assertEquals("2 6 10", lines("aaaaaaaaaa", 10, 24));
        // Each newline ends a line, an empty line included, and a trailing newline adds no empty
        // line after it.
        assertEquals("3 2 3 6", lines("ab\n\ncd\n", 10, 100));
        // A table of 3 slots holds the count and only two ends, so the third line is not recorded.
        assertEquals("2 1 3", lines("a b c", 3, 4));
        assertEquals("0", lines("", 3, 4));
    }

    @Test
    public void linesAreDrawnGlyphByGlyphAtTheAnchor() {
        final List<String> drawn = new ArrayList<>();
        MediaHost host = new MediaHost(new int[3]);
        host.graphics = new Graphics() {
            public void drawRegion(Image i, int sx, int sy, int w, int h, int tr, int x, int y, int a) {
                drawn.add(sx + "@" + x + "," + y);
            }
        };
        Assets.setGraphics(host);
        Assets.setFont(font());
        TextBuffer s = new TextBuffer("ab cd");
        short[] t = new short[5];
        Assets.wrapText(s, t, 10);
        Assets.drawLines(s, t, 1, 2, 50, 100, 3);
        // two lines of width 8 centred on x 50, the block of 2 x 12 rows centred on y 100
        assertEquals("[325@46,88, 330@50,88, 335@46,100, 340@50,100]", drawn.toString());
        drawn.clear();
        // BASELINE | RIGHT puts the right edge at 50, so x is 46, and the top at 100 - (10 - 2) =
        // 92.
        Assets.drawString(new TextBuffer("a"), 50, 100, 64 | 8);
        assertEquals("[325@46,92]", drawn.toString());
    }

    @Test
    public void headerNamesTheLanguagesAndTheirTextSets() {
        PrintStream out = System.out;
        // MediaHost reads resources through System.out's class: one from this loader finds the test class path
        System.setOut(new PrintStream(out) {});
        try {
            assertEquals(1, Assets.loadHeader(ResourceLoader.readFile("/hdr")));
            assertEquals(0, Assets.findLanguage(0));
            assertEquals(-1, Assets.findLanguage(-1));
            assertEquals(-1, Assets.findLanguage(1));
            assertEquals("English", Assets.getText(0, 0, null).toString());
            Assets.setLanguage(0);
            Assets.loadTexts(1);
            assertTrue(Assets.isLoaded(1));
            assertEquals("OK", Assets.getText(Assets.getTextTable(), 1, null).toString());
            assertTrue(Assets.getText(74, null).format("2.1").toString().startsWith("The Sims\nVersion 2.1\n"));
            // Text 35 stays empty until its text set is loaded by Assets.load, and it is empty
            // again after unload.
            assertEquals("", Assets.getText(35, null).toString());
            Assets.load(2);
            assertEquals("Play", Assets.getText(35, new TextBuffer()).toString());
            Assets.unload();
            assertFalse(Assets.isLoaded(2));
            assertEquals("", Assets.getText(35, null).toString());
        } finally {
            System.setOut(out);
        }
    }
}
