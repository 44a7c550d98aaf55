package unnamed;

public final class CharArray {
    public short[] chars;
    public CharArray(short[] a0) {}
}
