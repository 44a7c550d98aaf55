package unnamed;

public class KeyMap {
    public short[] parent;
    public short[] child;
    public int current;
    public boolean exclusive;
    public int holdTime;
    public boolean stopped;
    public boolean suspended;
}
