package unnamed;

// A zero-terminated string of MediaHost's.
public final class CharArray {
    public short[] chars;

    public CharArray(short[] chars) {
        this.chars = chars;
    }
}
