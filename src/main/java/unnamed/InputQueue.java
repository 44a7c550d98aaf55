package unnamed;

import javax.microedition.media.Player;

// The game's sound player: track t is resource 400 + t (MIDI), played on MediaHost's channel.
// A loop (loop count -1) is a screen's music, under option 65; a single play is an effect,
// under option 66; nothing plays while sound (63) is off.
public final class InputQueue {
    private static InputQueue instance;
    private GameController controller;
    private boolean enabled;
    private int loopCount = 1;
    // the screen track asked for since the last stop, -1 none
    private int music = -1;
    private PlayerEntry[] entries = new PlayerEntry[100];

    public static InputQueue getInstance() {
        if (instance == null) {
            instance = new InputQueue();
        }
        return instance;
    }

    // bring the screen track in line with the music option: start it again, or silence it
    public static void refresh() {
        InputQueue q = getInstance();
        if (q.music >= 0 && (!q.isPlaying() || !q.controller.isMusicOn())) {
            q.setLoopCount(-1);
            q.play(q.music);
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setController(GameController controller) {
        this.controller = controller;
    }

    public final void stop() {
        music = -1;
        MediaHost.rewind(channel());
    }

    public final boolean isPlaying() {
        return MediaHost.isPlaying(channel());
    }

    public final void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public final void play(int track) {
        boolean loop = loopCount == -1;
        if (loop) {
            music = track;
        }
        PlaybackSlot channel = channel();
        if (!enabled || !(loop ? controller.isMusicOn() : controller.isSoundOn())) {
            // a screen whose music is off stays silent
            MediaHost.rewind(channel);
            return;
        }
        PlayerEntry entry = entry(track);
        // MicroEmulator closes a player at its end: let MediaHost drop it and make a new one
        if (entry.player != null && entry.player.getState() == Player.CLOSED) {
            MediaHost.assignPlayer(null, channel);
        }
        MediaHost.assignPlayer(entry, channel);
        MediaHost.setLooping(loop, channel);
        MediaHost.startPlayback(channel);
    }

    // load the track and make its player ahead of its first play
    public final void prepare(int track) {
        MediaHost.assignPlayer(entry(track), channel());
    }

    public final void release() {
        MediaHost.assignPlayer(null, channel());
        entries = new PlayerEntry[100];
    }

    private PlayerEntry entry(int track) {
        if (entries[track] == null) {
            entries[track] = new PlayerEntry("audio/midi", ResourceLoader.loadBytes(400 + track));
        }
        return entries[track];
    }

    private static PlaybackSlot channel() {
        return MediaHost.getFirst(MediaHost.getCurrent());
    }
}
