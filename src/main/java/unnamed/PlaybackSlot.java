package unnamed;

// MediaHost's sound records. new PlaybackSlot(n) is the global one: table (players, stamps, stamp
// counter in retries), n channels in entities (state 2, parent = itself), paused while interrupted.
// A channel: assigned/current entry, loop flag in paused, restart/retries of a stopped or failed start.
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
    // 0..255; a player's level is 100 * channel volume * master lastVolume >> 16
    public short volume = 255;
    public short lastVolume = 255;

    public PlaybackSlot(int channels) {
        if (channels > 0) {
            table = new PlaybackSlot(0);
            table.players = new PlayerEntry[MediaHost.maxSlots];
            table.stamps = new int[MediaHost.maxSlots];
            entities = new PlaybackSlot[channels];
            for (int i = 0; i < channels; i++) {
                PlaybackSlot channel = new PlaybackSlot(0);
                channel.state = 2;
                channel.parent = channel;
                entities[i] = channel;
            }
        }
    }
}
