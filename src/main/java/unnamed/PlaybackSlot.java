package unnamed;

public final class PlaybackSlot {
    public int state;
    public PlaybackSlot parent;
    public PlayerEntry current;
    public PlayerEntry assigned;
    public PlaybackSlot table;
    public PlayerEntry[] players;
    public int[] stamps;
    public int retries;
    public PlaybackSlot[] entities;
    public boolean paused;
    public boolean restart;
    public short volume;
    public short lastVolume;
    public PlaybackSlot(int a0) {}
}
