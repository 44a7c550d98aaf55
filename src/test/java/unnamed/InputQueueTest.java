/*
 * Drives InputQueue, the shared singleton, through GameController's screen and sound calls, and
 * checks playing state and MediaHost's player table. Each test gets fresh MediaHost globals and a
 * new controller, with music and sound switched on by writing private fields through reflection.
 * The queue is released, re-bound to that controller and enabled, and stderr is silenced until
 * teardown.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Sound through GameController's calls and MediaHost's players (MicroEmulator's MIDI player).
public class InputQueueTest {
    private GameController gc;
    private InputQueue q;

    /**
     * Writes a private GameController field. Passing null as the object sets the static inputQueue
     * field.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = GameController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * The real stderr, restored after every test.
     */
    private static final PrintStream err = System.err;

    @After
    public void tearDown() {
        System.setErr(err);
    }

    @Before
    public void setUp() throws Exception {
        // without an audio device MicroEmulator prints a trace for every MIDI player
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        MediaHost.globals = new Globals();
        MediaHost.globals.host = new Host();
        gc = new GameController(null);
        // The singleton survives between tests, so it is released and re-bound before each one.
        q = InputQueue.getInstance();
        q.release();
        q.setController(gc);
        q.setEnabled(true);
        set(null, "inputQueue", q);
        set(gc, "currentScreen", -1);
        set(gc, "musicOn", true);
        set(gc, "soundOn", true);
    }

    private static PlaybackSlot channel() {
        // The first playback slot of the current table, which the tests read for paused state and
        // the current entry.
        return MediaHost.getFirst(MediaHost.getCurrent());
    }

    @Test
    public void screenLoopsAndEffectPlaysOnce() {
        gc.setScreen(10);
        assertTrue(q.isPlaying());
        // The looping screen track leaves the channel's paused flag true. A one-shot effect leaves
        // it false.
        assertTrue(channel().paused);
        // the app paused: its screen's track stops, and plays again when the app resumes
        gc.pause();
        assertFalse(q.isPlaying());
        gc.resume();
        assertTrue(q.isPlaying());
        gc.resetScreen();
        assertFalse(q.isPlaying());
        gc.playSoundOnce(1);
        assertTrue(q.isPlaying());
        assertFalse(channel().paused);
    }

    @Test
    public void disabledOrOptionOffPlaysNothing() throws Exception {
        gc.setScreen(10);
        // Disabling stops the playing track and also blocks later setScreen calls until the queue
        // is enabled again.
        q.setEnabled(false);
        assertFalse(q.isPlaying());
        gc.setScreen(10);
        assertFalse(q.isPlaying());
        q.setEnabled(true);
        gc.setScreen(10);
        assertTrue(q.isPlaying());

        set(gc, "musicOn", false);
        // refresh re-reads the music option. Turning it off stops playback and keeps screen 11
        // silent, and turning it back on starts screen 11's track.
        InputQueue.refresh();
        assertFalse(q.isPlaying());
        gc.setScreen(11);
        assertFalse(q.isPlaying());
        set(gc, "musicOn", true);
        InputQueue.refresh();
        assertTrue(q.isPlaying());
        assertTrue(channel().paused);

        set(gc, "soundOn", false);
        gc.resetScreen();
        // With sound off, a one-shot effect does not play.
        gc.playSoundOnce(1);
        assertFalse(q.isPlaying());
    }

    @Test
    public void stopThenReplay() {
        gc.playSoundOnce(2);
        PlayerEntry entry = channel().current;
        q.stop();
        assertFalse(q.isPlaying());
        gc.playSoundOnce(2);
        assertTrue(q.isPlaying());
        // Replaying the same sound reuses its PlayerEntry.
        assertSame(entry, channel().current);
        // MicroEmulator closes the player when the track ends
        Player ended = entry.player;
        ended.close();
        gc.playSoundOnce(2);
        assertTrue(q.isPlaying());
        // Once its player has been closed, the entry gets a new player instead of reusing the
        // closed one.
        assertNotSame(ended, entry.player);
    }

    @Test
    public void freeSlotFirstThenOldestOfTheTypeEvicted() {
        PlaybackSlot table = MediaHost.getCurrent().table;
        // The table holds 16 players, so the last two of the 18 entries have to find room.
        PlayerEntry[] e = new PlayerEntry[18];
        byte[] midi = ResourceLoader.loadBytes(400);
        for (int i = 0; i < 18; i++) {
            e[i] = new PlayerEntry("audio/midi", midi);
            if (i == 16) {
                e[15].player.close(); // ended: MediaHost drops it and frees its slot
            }
            MediaHost.assignPlayer(e[i], channel());
            MediaHost.startPlayback(channel());
            if (i < 16) {
                assertSame(e[i], table.players[i]);
            }
        }
        // e[16] takes slot 15, freed when e[15]'s player closed. e[17] then finds no free slot and
        // evicts the oldest entry, e[0], whose player becomes null, while e[1] keeps its player.
        assertSame(e[16], table.players[15]);
        assertSame(e[17], table.players[0]);
        assertNull(e[0].player);
        assertNotNull(e[1].player);
    }
}
