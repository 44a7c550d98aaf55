/*
 * Starts a session and lets its loop thread run until the first menu exists. It then stops the
 * loop by setting destroyed and joins the thread before checking what startup built.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {
    @Test(timeout = 20000)
    public void sessionStartsTheControllerThroughTheScreensFrameLoop() throws Exception {
        Session session = Emulator.session();
        GameController game = session.controller;
        assertSame(game, GameController.instance);
        assertSame(game, session.screen.game);
        // The canvas is 240 x 320.
        assertEquals(240, game.canvas.getWidth());
        assertEquals(320, game.canvas.getHeight());
        session.startApp();
        while (game.getMenu() == null) {
            Thread.sleep(25);
        }
        // Setting destroyed ends the loop thread, and join waits for it, so the checks below see a
        // finished startup; if the loop never stopped, the 20 s timeout would fail the test.
        session.destroyed = true;
        Field loop = Session.class.getDeclaredField("loop");
        loop.setAccessible(true);
        ((Thread) loop.get(session)).join();
        assertNotNull(GameController.getInputQueue());
        assertNotNull(game.layerRenderer);
        assertNotNull(game.getQuestManager());
        assertTrue(game.getMenu() instanceof MainMenu);
    }
}
