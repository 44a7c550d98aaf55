package unnamed;

public final class Button {
    public int mode;
    public int frame;
    public int index;
    public int sprite;
    public Button() {}
    public final boolean isActive() { return false; }
    public final void stop() {}
    public final void update(int a0) {}
    public final void enableLoop() {}
    public final void setAnimation(int a0, int a1) {}
    public final void paint(MediaHost a0, int a1, int a2, boolean a3) {}
    public final void getAnchor(int[] a0, int a1) {}
}
