package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's Canvas: runs the frame loop, paints through MediaHost and turns MediaHost's key codes into the game's.
public class GameScreen extends Canvas implements Runnable {
    public Updatable game;
    public InputHandler input;

    // The host's keyboard gives letters as letters and digits as digits whatever the mode:
    // neither the language's text mode nor text entry (1) / game keys (0) needs a switch here.
    public static void setMode(int mode) {
    }

    public static void setInputMode(byte mode) {
    }

    public final void run() {
        Session session = MediaHost.midlet;
        // The loop runs until the session is destroyed.
        while (!session.destroyed) {
            long now = MediaHost.now();
            // Events are dispatched before update, so this frame's update sees them.
            session.dispatchEvents(game);
            game.update(now);
            repaint();
            // This blocks until paint has run, so render never overlaps the next update.
            serviceRepaints();
            // The wait is the frame delay minus the time spent. For example, a 50 ms delay and a
            // 30 ms frame leave 20 ms. An overrun frame still sleeps 1 ms.
            long wait = MediaHost.frameDelay - (MediaHost.now() - now);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        MediaHost host = MediaHost.instance;
        // Graphics is set on every paint, since it is only handed over during paint.
        host.graphics = g;
        game.render(host);
    }

    // the host's clear key (-8) is the 8 that MediaHost translates to clear
    protected void keyPressed(int keyCode) {
        MediaHost.keyPressed(keyCode == -8 ? 8 : keyCode);
    }

    protected void keyReleased(int keyCode) {
        MediaHost.keyReleased(keyCode == -8 ? 8 : keyCode);
    }

    // Host.listener: MediaHost's codes (1 up, 2 down, 3 left, 4 right, 7 fire, 13/14 left/right soft key,
    // 9 back, 10 clear, 42, 35, 48-57 digits) become GameController's; other characters are typed
    public final void onKey(int code, boolean pressed) {
        int key;
        switch (code) {
            case 1: key = 1; break;
            case 2: key = 2; break;
            case 3: key = 4; break;
            case 4: key = 8; break;
            case 7: key = 16; break;
            case 13: key = 32; break;
            case 14: key = 64; break;
            case 42: key = 131072; break;
            case 35: key = 262144; break;
            case 9: key = 524288; break;
            case 10: key = 8388608; break;
            default:
                // Digits become single bits: '0' is 128, '5' is 4096 and '9' is 65536.
                key = code >= 48 && code <= 57 ? 128 << (code - 48) : 0;
                break;
        }
        // An unmapped code is typed only on press. Its release is dropped.
        if (key == 0) {
            if (pressed) {
                input.recordTypedChar(code);
            }
        } else if (pressed) {
            input.onKeyPressed(key);
        } else {
            input.onKeyReleased(key);
        }
    }
}
