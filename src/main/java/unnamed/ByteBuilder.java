package unnamed;

public final class ByteBuilder {
    public byte[] bytes;
    public int count;
    public int increment;
    public ByteBuilder() {}
}
