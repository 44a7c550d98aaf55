package unnamed;

public final class StringHolder {
    public CharArray buffer;
    public StringHolder() {}
}
