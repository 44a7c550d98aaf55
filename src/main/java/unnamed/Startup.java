package unnamed;

public final class Startup {
    public static void onLoaded() {}
}
