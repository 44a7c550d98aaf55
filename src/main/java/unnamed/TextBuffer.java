/*
 * A TextBuffer keeps its characters in an array that can be longer than the logical length, and
 * every append goes through setLength before copying into the new tail. Growth at least doubles
 * the array, so repeated appends copy rarely. format walks the text once and builds a new buffer,
 * so the template is never changed and can be formatted again with other arguments.
 */
package unnamed;

// a growable run of characters, reused between frames so that texts need no new Strings
public final class TextBuffer {
    private char[] chars;
    private int length;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int capacity) {
        chars = new char[capacity];
    }

    public TextBuffer(String s) {
        this(s.length());
        append(s);
    }

    public final void setLength(int n) {
        if (n > chars.length) {
            // The new array takes whichever is larger, the requested length or twice the old
            // capacity: 16 chars growing to 20 gives 32, while 16 growing to 40 gives 40. Only the
            // first length chars are copied, since the rest are not part of the text.
            char[] grown = new char[Math.max(n, chars.length << 1)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
        length = n;
    }

    public final void setCharAt(int i, char c) {
        chars[i] = c;
    }

    public final int length() {
        return length;
    }

    public final char charAt(int i) {
        return chars[i];
    }

    public final void append(TextBuffer t) {
        int n = length;
        setLength(n + t.length);
        System.arraycopy(t.chars, 0, chars, n, t.length);
    }

    public final void append(String s) {
        int n = length;
        setLength(n + s.length());
        s.getChars(0, s.length(), chars, n);
    }

    public final TextBuffer format(TextBuffer arg) {
        return format(new TextBuffer[] {arg});
    }

    public final TextBuffer format(String arg) {
        // A null string reaches the array form as a null element, so %1 is simply dropped.
        return format(arg == null ? null : new TextBuffer(arg));
    }

    // a new text with %1, %2, %3 replaced by args[0..2]; a placeholder without its argument is dropped
    public final TextBuffer format(TextBuffer[] args) {
        TextBuffer out = new TextBuffer(length + 16);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // A '%' in the last position gets k = -1 and is copied as it is, and so is "%4",
            // because its k is 3. For "a%2b" with one argument, k is 1, which is past args.length,
            // so the result is "ab".
            int k = i + 1 < length ? chars[i + 1] - '1' : -1;
            if (c == '%' && k >= 0 && k <= 2) {
                if (k < args.length && args[k] != null) {
                    out.append(args[k]);
                }
                // This skips the digit so it is not copied after the substitution.
                i++;
            } else {
                out.setLength(out.length + 1);
                out.chars[out.length - 1] = c;
            }
        }
        return out;
    }

    public final TextBuffer copy() {
        TextBuffer t = new TextBuffer(length);
        t.append(this);
        return t;
    }

    public final String toString() {
        return new String(chars, 0, length);
    }
}
