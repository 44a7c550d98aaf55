package unnamed;

public final class StringHolder {
    public CharArray buffer = new CharArray(new short[1]);
}
