package unnamed;

public final class Buffer {
    public boolean held;
    public boolean shifted;
    public boolean capsLock;
    public int kind;
    public Buffer next;
    public VibrationConfig vibration;
    public Buffer(int a0) {}
}
