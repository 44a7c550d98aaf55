package unnamed;

// What the screen's frame loop and the MIDlet's lifecycle call on the game.
public interface Updatable {
    void update(long now);

    void render(MediaHost g);

    void pause();

    void resume();
}
