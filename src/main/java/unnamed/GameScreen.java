package unnamed;

public class GameScreen extends CanvasHolder {
    public static void setMode(int a0) {}
    public static void setInputMode(byte a0) {}
    public final void onKey(int a0, boolean a1) {}
    protected void paint(javax.microedition.lcdui.Graphics g) {}
}
