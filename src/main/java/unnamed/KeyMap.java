package unnamed;

// Key table of MediaHost.processQueue: parent[key] = the key it stands for, child[group] = the key held in a group.
public class KeyMap {
    public short[] parent = new short[149];
    public short[] child = new short[149];
    public int current;
    public boolean exclusive;
    public int holdTime;
    public boolean stopped;
    public boolean suspended;
}
