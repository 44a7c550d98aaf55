package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The More Games page: a title and a short list of entries read from /moregames; fire opens the
 * selected entry's link (MediaHost.requestUrl ends the MIDlet to do it), a soft key or clear leaves.
 */
public final class LayerRenderer {
    private int width;

    private int height;

    private Object[] fonts;

    private TextBuffer title;

    private TextBuffer back;

    private TextBuffer[] names;

    private String[] links;

    private int selected;

    private boolean playing;

    /* the last key GameController handed over, acted on in update() */
    private int key;

    public LayerRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /* [2] is the second font, the others the first */
    public final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /** /moregames, UTF-8 lines: the title, the back label, then one "name|link" line an entry. */
    public final void load(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            // Only '\n' ends a line. Empty lines are dropped and do not count as the title, the
            // back label or an entry.
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            if (end > start) {
                lines.addElement(text.substring(start, end));
            }
            start = end + 1;
        }
        // The file needs at least two non-empty lines, and every entry line needs a '|'.
        title = new TextBuffer((String) lines.elementAt(0));
        back = new TextBuffer((String) lines.elementAt(1));
        int count = lines.size() - 2;
        names = new TextBuffer[count];
        links = new String[count];
        for (int i = 0; i < count; i++) {
            String line = (String) lines.elementAt(i + 2);
            int bar = line.indexOf('|');
            names[i] = new TextBuffer(line.substring(0, bar));
            links[i] = line.substring(bar + 1);
        }
    }

    public final boolean isAvailable() {
        // False before load and when the file lists no entries. update and paint need at least one
        // entry.
        return names != null && names.length > 0;
    }

    /* place: where the page is opened from ("mnu", the main menu); the page is the same */
    public final void play(String place) {
        // Opening always starts at the first entry with no pending key.
        selected = 0;
        key = 0;
        playing = true;
    }

    public final boolean isPlaying() {
        return playing;
    }

    /* key codes as GameController.onKeyPressed gets them: 1 up, 2 down, 16 fire, 32/64 soft keys, 128 << d digit d */
    public final void keyPressed(int code) {
        key = code;
    }

    public final void update() {
        int code = key;
        // A key is acted on once, then cleared.
        key = 0;
        int count = names.length;
        if (code == 1 || code == 512) {
            // Adding count first keeps the result non-negative, so moving up from entry 0 wraps to
            // the last.
            selected = (selected + count - 1) % count;
        } else if (code == 2 || code == 32768) {
            selected = (selected + 1) % count;
        } else if (code == 16 || code == 4096) {
            // Fire leaves the game through requestUrl.
            MediaHost.requestUrl(MediaHost.toShortString(links[selected]));
        } else if (code == 32 || code == 64 || code == 524288 || code == 8388608) {
            playing = false;
        }
    }

    public final void paint(MediaHost g) {
        g.setColor(0x1C2A44);
        g.fillRect(0, 0, width, height);
        // Rows are 24 pixels apart with 20 filled, inside a margin of width/8 on each side: 30
        // pixels on a 240-pixel screen.
        int rowHeight = 24;
        int x = width >> 3;
        int w = width - 2 * x;
        Assets.setFont(fonts[0]);
        Assets.drawString(title, width >> 1, 10, 17);
        int y = 44;
        for (int i = 0; i < names.length; i++) {
            g.setColor(i == selected ? 0xF2EFDC : 0x3A5A8C);
            g.fillRect(x, y, w, rowHeight - 4);
            Assets.setFont(fonts[i == selected ? 2 : 0]);
            Assets.drawString(names[i], width >> 1, y + 3, 17);
            y += rowHeight;
        }
        Assets.setFont(fonts[0]);
        Assets.drawString(back, width - 6, height - 3, 40);
    }
}
