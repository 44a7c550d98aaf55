package unnamed;

// One sound for MediaHost: its data and type, and the player made from them. source is the
// entry that holds the player (this one: every sound has its own data).
public final class PlayerEntry {
    public javax.microedition.media.Player player;
    public String mimeType;
    public ByteBuilder data;
    public PlayerEntry source;

    public PlayerEntry(String mimeType, byte[] bytes) {
        this.mimeType = mimeType;
        data = new ByteBuilder();
        data.bytes = bytes;
        source = this;
    }
}
