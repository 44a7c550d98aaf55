package unnamed;

public final class TextBuffer {
    public TextBuffer() {}
    public TextBuffer(int a0) {}
    public TextBuffer(String a0) {}
    public final void setLength(int a0) {}
    public final void setCharAt(int a0, char a1) {}
    public final int length() { return 0; }
    public final char charAt(int a0) { return 0; }
    public final void append(TextBuffer a0) {}
    public final void append(String a0) {}
    public final TextBuffer format(TextBuffer a0) { return null; }
    public final TextBuffer format(TextBuffer[] a0) { return null; }
    public final TextBuffer format(String a0) { return null; }
    public final TextBuffer copy() { return null; }
}
