package unnamed;

import javax.microedition.lcdui.Display;

import com.ea.sdk.SDKMIDlet;

// The MIDlet: creates the globals MediaHost reads, the screen and the controller, and starts the frame loop.
public class Session extends SDKMIDlet {
    public boolean interrupted; // set by MediaHost.queueEvent(5): an interruption not yet over
    public boolean finished;
    public boolean wasPaused;
    public boolean paused;
    public boolean destroyed;
    public boolean quitRequested;
    public long[] events = new long[8];
    public int eventCount;
    public String uri;
    public long startTime = -1L;
    public GameScreen screen;
    public GameController controller;
    private Thread loop;

    public Session() {
        Globals globals = new Globals();
        Host host = new Host();
        globals.app = this;
        globals.host = host;
        MediaHost.globals = globals;
        MediaHost.midlet = this;
        MediaHost.keyMap = host;
        screen = new GameScreen();
        host.listener = screen;
        MediaHost.canvas = screen;
        controller = new GameController(screen);
        screen.game = controller;
        screen.input = controller;
        controller.initialize();
        // Created last, once the screen exists, since its parameters come from the screen's width
        // and height.
        MediaHost.instance = new MediaHost(MediaHost.makeParams(screen.getWidth(), screen.getHeight()));
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(screen);
        // The loop thread is made only once; a later startApp, after pauseApp, only queues event 6
        // so the game resumes.
        if (loop == null) {
            loop = new Thread(screen);
            loop.start();
        } else {
            MediaHost.queueEvent((short) 6, (short) 0, (short) 0, this);
        }
    }

    protected void pauseApp() {
        MediaHost.interrupt(this);
    }

    protected void destroyApp(boolean unconditional) {
        // Guarded by destroyed, so terminate is skipped once that flag is set.
        if (!destroyed) {
            MediaHost.terminate();
        }
    }

    // MediaHost's queued events: 5 interrupted (sound stopped), 6 back (sound allowed again)
    public final void dispatchEvents(Updatable game) {
        // the controller's pause/resume need its sound player, which GameController.update makes as it starts
        if (GameController.getInputQueue() == null) {
            // Returning here leaves eventCount as it is, so queued events wait for a later frame.
            return;
        }
        synchronized (events) {
            for (int i = 0; i < eventCount; i++) {
                // The event type sits in the top 16 bits of each entry.
                int type = (int) (events[i] >>> 48);
                if (type == 5) {
                    game.pause();
                } else if (type == 6) {
                    game.resume();
                    interrupted = false;
                }
            }
            // Every entry is consumed, including types other than 5 and 6, which are dropped.
            eventCount = 0;
        }
    }
}
