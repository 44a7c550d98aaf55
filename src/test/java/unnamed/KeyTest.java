package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Device key codes -> MediaHost's codes -> GameScreen's listener -> GameController's key bits and typed letters.
public class KeyTest {
    private GameScreen screen;
    private GameController game;
    private Field events;
    private Field count;

    @Before
    public void open() throws Exception {
        Session session = Emulator.session();
        screen = session.screen;
        game = session.controller;
        // The controller's private key queue and its count, read by reflection.
        events = GameController.class.getDeclaredField("keyEvents");
        count = GameController.class.getDeclaredField("keyEventCount");
        events.setAccessible(true);
        count.setAccessible(true);
        // Drops any character typed by an earlier test.
        game.consumeTypedChar();
    }

    @After
    public void close() {
        // Shift and caps are reset, so later tests start unshifted.
        Buffer state = MediaHost.getBuffer();
        state.shifted = false;
        state.capsLock = false;
    }

    // the key bits the controller queued (+ pressed, - released) since the last call
    private String queued() throws Exception {
        int[] keys = (int[]) events.get(game);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < count.getInt(game); i++) {
            // Releases are stored negative, so they print with their own minus sign.
            s.append(keys[i] > 0 ? " +" : " ").append(keys[i]);
        }
        // Resetting the count makes each call report only new events.
        count.setInt(game, 0);
        return s.toString().trim();
    }

    private String tap(int a, int b) throws Exception {
        screen.keyPressed(a);
        screen.keyReleased(a);
        screen.keyPressed(b);
        screen.keyReleased(b);
        return queued();
    }

    @Test
    public void deviceKeysBecomeTheControllersKeyBits() throws Exception {
        // Codes -1 to -4 give the bits 8192, 16384, 32768 and 65536 in that order.
        assertEquals("+8192 -8192 +16384 -16384", tap(-1, -2));
        assertEquals("+32768 -32768 +65536 -65536", tap(-3, -4));
        // fire, and the 5 key is fire too
        assertEquals("+4096 -4096 +4096 -4096", tap(-5, '5'));
        // left soft key (F1) -6 gives the action paintBars labels on the left, right (F2) -7; clear -8
        assertEquals("+131072 -131072 +262144 -262144", tap(-6, -7));
        assertEquals("+524288 -524288 +4096 -4096", tap(-8, -5));
        // '0' gives 1 << 0 and '9' gives 1 << 9. '*' and '#' give 1 << 11 and 1 << 10.
        assertEquals("+1 -1 +512 -512", tap('0', '9'));
        assertEquals("+2048 -2048 +1024 -1024", tap('*', '#'));
    }

    @Test
    public void aSecondKeyReleasesTheHeldOne() throws Exception {
        // Pressing -4 while -1 is held releases -1 first, so the later real release of -1 queues
        // nothing.
        screen.keyPressed(-1);
        screen.keyPressed(-4);
        screen.keyReleased(-1);
        assertEquals("+8192 -8192 +65536", queued());
        screen.keyReleased(-4);
        assertEquals("-65536", queued());
    }

    @Test
    public void lettersAreTypedWithCapsAndShift() throws Exception {
        // A letter queues no key bits and is typed instead. Each typed letter is consumed once.
        assertEquals("", tap('a', 'a'));
        assertEquals('a', game.consumeTypedChar());
        MediaHost.getBuffer().capsLock = true;
        tap('q', 'q');
        assertEquals('Q', game.consumeTypedChar());
        // the shift key (99998) turns the letter keys of a QWERTY keypad into its digits: r is 1
        screen.keyPressed(99998);
        screen.keyReleased(99998);
        // 'r' gives 1 << 1 and 'f' gives 1 << 4. A shifted letter types no character, and
        // consumeTypedChar then returns 0.
        assertEquals("+2 -2 +16 -16", tap('r', 'f'));
        assertEquals(0, game.consumeTypedChar());
    }
}
