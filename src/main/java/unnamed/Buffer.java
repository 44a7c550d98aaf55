package unnamed;

// MediaHost's small state records: key state (kind 4), event queue (0), cache (5, a link to next).
public final class Buffer {
    public boolean held;
    public boolean shifted;
    public boolean capsLock;
    public int kind;
    public Buffer next;
    public VibrationConfig vibration = new VibrationConfig();

    public Buffer(int kind) {
        this.kind = kind;
    }
}
