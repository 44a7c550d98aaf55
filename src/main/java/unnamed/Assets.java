package unnamed;

public final class Assets {
    public static void setGraphics(MediaHost a0) {}
    public static void setFont(Object a0) {}
    public static Object loadFont(Object a0, byte[] a1) { return null; }
    public static void drawSubstring(TextBuffer a0, int a1, int a2, int a3, int a4, int a5) {}
    public static int stringWidth(TextBuffer a0) { return 0; }
    public static int loadHeader(byte[] a0) { return 0; }
    public static int findLevel(int a0) { return 0; }
    public static void setLevel(int a0) {}
    public static void loadTexts(int a0) {}
    public static void prepareText() {}
    public static int getFontHeight() { return 0; }
    public static int getFontBaseline() { return 0; }
    public static int getLineSpacing() { return 0; }
    public static void drawString(TextBuffer a0, int a1, int a2, int a3) {}
    public static Object getTextTable() { return null; }
    public static TextBuffer getText(Object a0, int a1, TextBuffer a2) { return null; }
    public static TextBuffer getText(int a0, TextBuffer a1) { return null; }
    public static TextBuffer getText(int a0, int a1, TextBuffer a2) { return null; }
    public static void wrapText(TextBuffer a0, short[] a1, int a2) {}
    public static void drawLines(TextBuffer a0, short[] a1, int a2, int a3, int a4, int a5, int a6) {}
    public static byte[] loadRecord(int a0) { return null; }
    public static void saveRecord(int a0, byte[] a1) {}
    public static PngImage createImage(byte[] a0, int a1) { return null; }
    public static boolean isLoaded(int a0) { return false; }
    public static void load(int a0) {}
    public static void unload() {}
    public static int getVariant() { return 0; }
    public static int measure(TextBuffer a0, int a1, int a2) { return 0; }
}
