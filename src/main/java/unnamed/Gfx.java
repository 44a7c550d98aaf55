package unnamed;

public final class Gfx {
    public static boolean prepare() { return false; }
    public static boolean load() { return false; }
    public static void init() {}
    public static void load(int a0) {}
    public static void release(int a0, int a1) {}
    public static void drawButton(MediaHost a0, Button a1, int a2, int a3) {}
    public static void setColor(MediaHost a0, int a1) {}
    public static boolean loadImage(int a0, int[] a1, int[] a2, int a3) { return false; }
    public static void drawSprite(MediaHost a0, int a1, int a2, int a3, int a4) {}
    public static boolean drawSprite(MediaHost a0, int a1, int a2, int a3, int a4, int a5, int a6, int[] a7, boolean a8) { return false; }
    public static void getBounds(int[] a0, int a1, int a2) {}
    public static int getFrameCount(int a0) { return 0; }
    public static int getHeight(int a0, int a1) { return 0; }
    public static int getWidth(int a0, int a1) { return 0; }
    public static void getPoint(int[] a0, int a1, int a2, int a3) {}
    public static void drawIcon(MediaHost a0, int a1, int a2, int a3, int a4, boolean a5) {}
    public static void setTint(int a0) {}
}
