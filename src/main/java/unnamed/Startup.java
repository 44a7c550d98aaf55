package unnamed;

public final class Startup {
    /* MainMenu's loader thread is done: give back what loading left behind */
    public static void onLoaded() {
        GameController.yieldAndGc();
    }
}
