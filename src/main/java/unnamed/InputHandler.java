package unnamed;

// What the screen's key listener calls on the game (GameController's key codes, typed characters).
public interface InputHandler {
    void onKeyPressed(int key);

    void onKeyReleased(int key);

    void recordTypedChar(int c);
}
