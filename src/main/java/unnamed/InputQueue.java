package unnamed;

public final class InputQueue {
    public static InputQueue getInstance() { return new InputQueue(); }
    public static void refresh() {}
    public final void setEnabled(boolean a0) {}
    public final boolean isEnabled() { return false; }
    public final void setController(GameController a0) {}
    public final void stop() {}
    public final boolean isPlaying() { return false; }
    public final void setLoopCount(int a0) {}
    public final void play(int a0) {}
    public final void prepare(int a0) {}
    public final void release() {}
}
