package unnamed;

// The growing byte array of MediaHost.readResource.
public final class ByteBuilder {
    public byte[] bytes;
    public int count;
    public int increment = 4096;
}
