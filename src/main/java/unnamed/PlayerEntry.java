package unnamed;

public final class PlayerEntry {
    public javax.microedition.media.Player player;
    public String mimeType;
    public ByteBuilder data;
    public PlayerEntry source;
}
