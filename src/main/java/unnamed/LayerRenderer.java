package unnamed;

public final class LayerRenderer {
    public LayerRenderer(int a0, int a1) {}
    public final void setFonts(Object[] a0) {}
    public final void load(byte[] a0) {}
    public final void keyPressed(int a0) {}
    public final boolean isPlaying() { return false; }
    public final void paint(MediaHost a0) {}
    public final void play(String a0) {}
    public final void update() {}
    public final boolean isAvailable() { return false; }
}
