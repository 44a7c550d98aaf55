/*
 * Each test takes its controller from Emulator.session(). The record store is deleted only by the
 * first-start test and after the class, so saved settings and slot flags written by one test can
 * be seen by the next, and most tests call mainMenu first to get back to mode 7. Helpers advance a
 * private clock by 40 ms a frame, call update then render onto a 240x320 offscreen image, and send
 * each key as a press and release followed by 15 frames. Progress is read from MainMenu.mode,
 * GameController's menu state and private fields reached by reflection. The last test builds a
 * MenuScreen of its own to check list wrapping outside the game flow.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

// The menus as the program joins them: keys into GameController, frames run and painted, MainMenu's modes,
// GameController's menu state and the saved settings out. Soft keys: F1 (32) acts for the label on the left.
public class MenuTest {
    /**
     * Key codes are single bits passed straight to onKeyPressed and onKeyReleased; CLEAR is bit
     * 23.
     */
    private static final int UP = 1, DOWN = 2, FIRE = 16, LEFT_SOFT = 32, RIGHT_SOFT = 64, CLEAR = 8388608;
    private GameController game;
    /**
     * Game time handed to update. It starts well above zero and only grows, by 40 ms a frame.
     */
    private long now = 1000000;

    @Before
    public void open() throws Exception {
        game = Emulator.session().controller;
        // render needs a graphics target even when the picture is never checked, so an offscreen
        // image serves as the screen.
        MediaHost.instance.graphics = Image.createImage(240, 320).getGraphics();
        // The first menu is built by later frames rather than at once, so no test may start before
        // it exists.
        while (game.getMenu() == null) {
            frames(1);
        }
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // update always runs before render, which gives 25 frames per second of game time.
            game.update(now += 40);
            game.render(MediaHost.instance);
        }
    }

    private void key(int code) {
        // Press and release are sent with no frame between them. The 15 frames that follow (600 ms
        // of game time) let transitions and soft-key slides finish before a test asserts.
        game.onKeyPressed(code);
        game.onKeyReleased(code);
        frames(15);
    }

    private MainMenu menu() {
        return game.getIngameMenu();
    }

    // runs frames (the loader is a thread of its own) until MainMenu is in mode and the loader has ended:
    // its last step sets the mode before that mode's soft keys
    private void until(int mode) throws Exception {
        // The deadline is wall-clock time because the loader runs on its own thread, and the 2 ms
        // sleep gives that thread time to run. After 8 s the assertTrue fails with the wanted mode
        // in its message.
        for (long end = System.currentTimeMillis() + 8000; menu() == null || menu().mode != mode || loading(); Thread.sleep(2)) {
            assertTrue("mode " + mode, System.currentTimeMillis() < end);
            frames(1);
        }
        // 40 more frames (1.6 s of game time) let the soft keys, which are set after the mode,
        // appear.
        frames(40);
    }

    private boolean loading() throws Exception {
        Field f = MainMenu.class.getDeclaredField("worker");
        f.setAccessible(true);
        // A null worker means no load was started, and a finished thread also counts as not
        // loading.
        Thread worker = (Thread) f.get(menu());
        return worker != null && worker.isAlive();
    }

    private void restart() throws Exception {
        MenuScreen old = game.getMenu();
        // initialize builds a new menu screen. Waiting on object identity rather than type shows
        // when the old screen has been replaced, and the extra frame renders the new one once.
        game.initialize();
        while (game.getMenu() == old) {
            frames(1);
        }
        frames(1);
    }

    private void mainMenu() throws Exception {
        // Clearing the menu state and then asking for mode 7 through setPending reaches the main
        // menu from any screen; until then waits for its loader.
        game.setMenuState(-1);
        game.setPending(1, 7);
        frames(1);
        until(7);
    }

    private static int field(Object o, String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Going through Number lets one helper read short, byte or int fields.
        return ((Number) f.get(o)).intValue();
    }

    // a main menu row by its text id: cursor moved there by keys, then fire
    private void choose(int id) throws Exception {
        Field f = MainMenu.class.getDeclaredField("stats");
        f.setAccessible(true);
        short[] rows = (short[]) f.get(menu());
        // rows[2] is used as the cursor and the row text ids start at rows[5]. An id that is not
        // in the menu keeps pressing DOWN until the 60 s test timeout.
        while (rows[5 + rows[2]] != id) {
            key(DOWN);
        }
        key(FIRE);
    }

    private void usedSlot(int slot, char c) {
        // Selecting a slot, giving it a one-letter name and completing it marks the slot used,
        // which options reset and the slot screen rely on.
        game.selectSlot(slot);
        game.clearSlotText();
        game.insertSlotChar(0, c);
        game.completeSlot();
    }

    // the slot screen right of the preview (rows and summary), slot 0's sim saved in job with looks (gender, hair)
    private int[] summary(int job, int looks) {
        Program sim = game.getQuestManager();
        game.selectSlot(0);
        sim.setCounter(0, 0, job);
        sim.setOption(0, looks);
        sim.setOption(2, looks);
        // The sim is written to the slot and reset before slot 0 is selected again, so the screen
        // shows the saved data, not the live object.
        game.flushProgress();
        sim.reset();
        game.selectSlot(0);
        Image shot = Image.createImage(240, 320);
        MediaHost.instance.graphics = shot.getGraphics();
        game.render(MediaHost.instance);
        int[] p = new int[167 * 258];
        // Copies the 167 x 258 area whose corner is at (70, 22), with a scanline of 167.
        shot.getRGB(p, 0, 167, 70, 22, 167, 258);
        return p;
    }

    // leave the emulator as the other tests expect it: menu texts unloaded, no saves
    @AfterClass
    public static void close() throws Exception {
        // The controller is reached statically because no test instance exists in an @AfterClass
        // method.
        GameController.instance.getMenu().close();
        RecordStore.deleteRecordStore("DataStore");
    }

    @Test(timeout = 60000)
    public void firstStartAsksLanguageAndSoundThenPlaysTheIntro() throws Exception {
        // deleteRecordStore throws when the store does not exist yet, which is expected on a clean
        // start.
        try {
            RecordStore.deleteRecordStore("DataStore");
        } catch (Exception e) {
            // none yet
        }
        // With no saved settings the first screen is mode 4.
        restart();
        assertEquals(4, menu().mode);
        key(FIRE);
        until(5);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Assets.loadRecord(0)));
        // Skips 45 bytes of entry 0 to reach the byte set by the first choice, which must read 0.
        saved.skip(4 + 4 + 5 + 32);
        assertEquals(0, saved.readByte());
        key(FIRE);
        until(6);
        assertTrue(GameController.getInputQueue().isEnabled());
        // FIRE steps through mode 6 until it hands over to the main menu.
        while (menu().mode == 6) {
            key(FIRE);
        }
        assertEquals(7, menu().mode);
        restart();
        // The second restart opens in mode 5, not 4, which shows the first choice was saved.
        assertEquals(5, menu().mode);
    }

    @Test(timeout = 60000)
    public void optionsToggleAndKeepTheirMarksAndResetAsksFirst() throws Exception {
        // A used slot gives the reset row something to clear.
        usedSlot(2, 'Z');
        mainMenu();
        // Icon 65 shows 72 or 73. One toggle must flip it, and the flipped value must survive the
        // restart at the end.
        int music = game.getOptionIcon(65);
        choose(44);
        assertEquals(0, game.getMenuState());
        key(DOWN);
        key(FIRE);
        assertEquals(music == 72 ? 73 : 72, game.getOptionIcon(65));
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        // The seventh row opens the reset question, menu state 2. RIGHT_SOFT declines it; FIRE
        // followed by LEFT_SOFT confirms it.
        key(FIRE);
        assertEquals(2, game.getMenuState());
        key(RIGHT_SOFT);
        assertEquals(0, game.getMenuState());
        assertTrue(game.isSlotUsedAt(2));
        key(FIRE);
        key(LEFT_SOFT);
        assertEquals(0, game.getMenuState());
        assertFalse(game.isSlotUsedAt(2));
        key(RIGHT_SOFT);
        // RIGHT_SOFT in the options list closes it, giving state -1.
        assertEquals(-1, game.getMenuState());
        restart();
        assertEquals(music == 72 ? 73 : 72, game.getOptionIcon(65));
    }

    @Test(timeout = 60000)
    public void helpPagesScrollToTheirEndsAndGettingStartedTurnsItsPages() throws Exception {
        mainMenu();
        choose(45);
        assertEquals(3, game.getMenuState());
        key(DOWN);
        key(DOWN);
        key(FIRE);
        MenuScreen m = game.getMenu();
        assertEquals(4, game.getMenuState());
        assertEquals(78, m.infoTextIds[0]);
        // The page fits at the real screen height, so scrolling is tested by shrinking
        // infoVisible.
        assertTrue(field(m, "infoLines") <= field(m, "infoVisible"));
        // as on a smaller screen: two lines in view
        Field visible = MenuScreen.class.getDeclaredField("infoVisible");
        visible.setAccessible(true);
        visible.setInt(m, 2);
        // With two lines visible, the largest top line is infoLines - 2.
        int last = field(m, "infoLines") - 2;
        // UP at the first line does not wrap.
        key(UP);
        assertEquals(0, field(m, "infoTop"));
        // One press more than needed shows that infoTop stops at last.
        for (int i = 0; i <= last; i++) {
            key(DOWN);
        }
        assertEquals(last, field(m, "infoTop"));
        key(RIGHT_SOFT);
        assertEquals(3, game.getMenuState());
        key(UP);
        key(FIRE);
        assertEquals(1211, m.infoTextIds[0]);
        // LEFT_SOFT turns pages. On the last page (1213 with 1216) the right soft label is 0, and
        // one more LEFT_SOFT leaves the page as it is.
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        assertEquals(1213, m.infoTextIds[0]);
        assertEquals(1216, m.infoTextIds[1]);
        assertEquals(0, game.getSoftKeyRight());
        key(LEFT_SOFT);
        assertEquals(1213, m.infoTextIds[0]);
    }

    @Test(timeout = 60000)
    public void tipsMoreGamesAndExitAreLeftWithAKey() throws Exception {
        mainMenu();
        choose(43);
        // Row 43 opens mode 8, where UP selects item 54.
        assertEquals(8, menu().mode);
        key(UP);
        assertEquals(54, menu().getSelected());
        key(RIGHT_SOFT);
        assertEquals(7, menu().mode);
        choose(47);
        // Row 47 starts layerRenderer playing. RIGHT_SOFT stops it, and the menu reloads back to
        // mode 7.
        assertTrue(game.layerRenderer.isPlaying());
        key(DOWN);
        key(RIGHT_SOFT);
        assertFalse(game.layerRenderer.isPlaying());
        until(7);
        choose(24);
        // Row 24 opens mode 19, which RIGHT_SOFT leaves.
        assertEquals(19, menu().mode);
        key(RIGHT_SOFT);
        assertEquals(7, menu().mode);
    }

    @Test(timeout = 60000)
    public void slotsWrapThroughTheExtraRowAndAUsedOneIsDeletedAfterAsking() throws Exception {
        usedSlot(0, 'A');
        usedSlot(1, 'B');
        mainMenu();
        choose(35);
        assertEquals(14, menu().mode);
        // the summary's job line follows the saved job (1 Police Officer, -1 Unemployed), not the looks
        assertArrayEquals(summary(1, 0), summary(1, 1));
        assertFalse(Arrays.equals(summary(1, 0), summary(-1, 0)));
        key(UP);
        key(DOWN);
        key(DOWN);
        // The cursor wraps, so these three presses end on slot 1.
        assertEquals(1, game.getSelectedSlot());
        key(UP);
        key(UP);
        key(FIRE);
        assertEquals(15, menu().mode);
        key(DOWN);
        key(LEFT_SOFT);
        // Mode 15 acts on a used slot. LEFT_SOFT from its second row asks first (mode 16), and
        // RIGHT_SOFT backs out without deleting.
        assertEquals(16, menu().mode);
        key(RIGHT_SOFT);
        assertEquals(15, menu().mode);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        // Confirming deletes slot 1 and returns to the slot list, mode 14.
        assertEquals(14, menu().mode);
        assertFalse(game.isSlotUsedAt(1));
        key(UP);
        key(FIRE);
        // Loading into a Board takes frames. The 200-frame bound makes the assert below report a
        // failure instead of hanging.
        for (int i = 0; i < 200 && !(game.getMenu() instanceof Board); i++) {
            frames(1);
        }
        assertTrue(game.getMenu() instanceof Board);
    }

    @Test(timeout = 60000)
    public void aSimIsCreatedOnAnEmptySlot() throws Exception {
        // Clearing slot 0 makes FIRE on it start creation (mode 10) rather than open the used-slot
        // menu.
        game.clearSlotUsedAt(0);
        mainMenu();
        choose(35);
        key(FIRE);
        assertEquals(10, menu().mode);
        key(RIGHT_SOFT);
        assertEquals(17, menu().mode);
        key(RIGHT_SOFT);
        assertEquals(10, menu().mode);
        key(LEFT_SOFT);
        until(11);
        key(FIRE);
        Program sim = game.getQuestManager();
        assertEquals(0, sim.getPreset());
        key(LEFT_SOFT);
        assertEquals(12, menu().mode);
        for (int i = 0; i < 6; i++) {
            // The right soft label reads 0 until five traits are chosen. The sixth FIRE is
            // refused, leaving five.
            assertEquals(i == 5 ? 2 : 0, game.getSoftKeyRight());
            key(FIRE);
            key(DOWN);
        }
        assertEquals(5, sim.getSelectedCount());
        key(LEFT_SOFT);
        assertEquals(13, menu().mode);
        key(FIRE);
        // FIRE with an empty name stays in mode 13.
        assertEquals(13, menu().mode);
        // Each typed character gets its own frame. CLEAR then removes the last one, leaving "Bo".
        game.recordTypedChar('B');
        frames(1);
        game.recordTypedChar('o');
        frames(1);
        game.recordTypedChar('b');
        frames(1);
        key(CLEAR);
        assertEquals("Bo", game.getSlotText().toString());
        key(FIRE);
        assertEquals(18, menu().mode);
        key(FIRE);
        for (int i = 0; i < 200 && !(game.getMenu() instanceof Board); i++) {
            frames(1);
        }
        // Finishing creation marks slot 0 used.
        assertTrue(game.isSlotUsedAt(0));
    }

    @Test
    public void listsWrapAroundAndKeepTheCursorInTheirWindow() throws Exception {
        MenuScreen m = new MenuScreen(game);
        // A 20-item list is longer than its window, whose size is held in list[4].
        m.setupList(20, 15, 0);
        Field list = MenuScreen.class.getDeclaredField("list");
        list.setAccessible(true);
        int visible = ((short[]) list.get(m))[4];
        assertTrue(visible < 20);
        // 8192 moves up: from row 0 it wraps to 19, and the window shifts to the last page.
        m.handleListInput(8192, 0);
        assertEquals(19, m.getSelected());
        assertEquals(20 - visible, m.getFirstVisible());
        // 16384 moves down: from 19 it wraps to 0, and the window returns to the top.
        m.handleListInput(16384, 0);
        assertEquals(0, m.getSelected());
        assertEquals(0, m.getFirstVisible());
        for (int i = 0; i < visible; i++) {
            m.handleListInput(16384, 0);
        }
        // After visible presses of DOWN the cursor sits one row below the first window, so the
        // window slides by one.
        assertEquals(1, m.getFirstVisible());
        // With no key bits set the selection stays where it is.
        m.handleListInput(0, 0);
        assertEquals(visible, m.getSelected());
    }
}
