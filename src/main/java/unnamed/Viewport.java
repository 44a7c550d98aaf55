package unnamed;

public final class Viewport {
    public int level;
    public Viewport() {}
    public final void setSize(int a0, int a1) {}
    public final void paint(MediaHost a0) {}
}
