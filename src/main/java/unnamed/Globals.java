/*
 * Public holder of shared state: key and queue buffers, sound slot, key map, MIDlet, tracker.
 */
package unnamed;

public final class Globals {
    public Buffer keyState;
    public PlaybackSlot slot;
    public KeyMap host;
    public javax.microedition.midlet.MIDlet app;
    public Tracker tracker;
    public Buffer queue;
    public Buffer layout;
}
