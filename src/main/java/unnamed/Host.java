/*
 * A KeyMap that also carries a GameScreen listener and a Layout.
 */
package unnamed;

public class Host extends KeyMap {
    public GameScreen listener;
    public Layout layout;
}
