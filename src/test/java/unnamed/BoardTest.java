/*
 * One GameController, taken from the emulated session, is shared by every test, along with a clock
 * that only moves forward. Each test starts a fresh game on a lot with play, advances it 100 ms
 * per frame, and steers it with key codes through Board.handleInput. Board's private dialog, row
 * and message fields are read by reflection. play must run before any helper that uses board or
 * program, and the class ends by sending the game back to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Test;

// The game screen as the program runs it: GameController's frames drive Board, its sims (Unit),
// the objects (Entity), the clock and needs (Program) and the maps (GameStats).
public class BoardTest {
    /**
     * ONE is one whole unit of a need level or amount, held 16 bits up, so -50 * ONE lowers a need
     * by 50. The other constants are the key codes handed to handleInput as its first argument.
     */
    private static final int ONE = 1 << 16, UP = 8196, DOWN = 16640, LEFT = 32784, RIGHT = 65600, FIRE = 4128;
    private static GameController game;
    private static long now;
    private Board board;
    private Program program;

    // a new game on lot `level`, as MainMenu starts one
    private void play(int level) throws Exception {
        // Only the first play waits for the controller to show its menu. Later tests reuse the
        // running game.
        if (game == null) {
            game = Emulator.session().controller;
            now = System.currentTimeMillis();
            while (game.getMenu() == null)
                frames(1);
        }
        game.selectSlot(0);
        game.resetProgress();
        game.completeSlot();
        game.setLotIndex(level);
        // The switch is only asked for here, and the frame after it applies it, which is why board
        // and program are read only after that frame.
        game.setPending(2, -1);
        frames(1);
        board = game.getPauseMenu();
        program = game.getQuestManager();
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++)
            game.update(now += 100);
    }

    private Object get(String name) throws Exception {
        Field f = Board.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(board);
    }

    private int dialog() throws Exception {
        return ((Integer) get("dialog")).intValue();
    }

    // runs until the player has done cmd and is idle again
    private Unit runCommand(int max, int cmd) {
        Unit p = board.getPlayer();
        boolean seen = false;
        // The loop stops only once cmd has been seen and the player is idle again. A player who
        // never starts cmd, or never finishes it within max frames, fails the assertion.
        for (int i = 0; i < max && !(seen && p.getCommand() == 0); i++) {
            frames(1);
            seen |= p.getCommand() == cmd;
        }
        assertTrue("did " + cmd, seen && p.getCommand() == 0);
        return p;
    }

    // the cursor onto tile (tx, ty) with the arrow keys, fire, and the menu row of cmd's name
    private void pick(int tx, int ty, int cmd) throws Exception {
        Entity c = board.getCursor();
        while (GameStats.toTileX(c.x()) != tx)
            board.handleInput(GameStats.toTileX(c.x()) < tx ? RIGHT : LEFT, 0);
        while (GameStats.toTileY(c.y()) != ty)
            board.handleInput(GameStats.toTileY(c.y()) < ty ? DOWN : UP, 0);
        board.handleInput(FIRE, 0);
        // Text 2500 + cmd is the label of that command in the menu that fire opens.
        choose(game.getText(2500 + cmd).toString());
    }

    // the row of the open dialog whose label starts with text
    private void choose(String text) throws Exception {
        short[] rows = (short[]) get("rows");
        TextBuffer[] labels = (TextBuffer[]) get("labels");
        for (int i = 0; i < rows[0]; i++) {
            // rows[0] is the row count and rows[2] the highlighted row, which indexes into the row
            // list starting at rows[5] to pick the label. Each press of DOWN moves the highlight
            // on, so at most rows[0] rows are tried.
            if (labels[rows[5 + rows[2]]].toString().startsWith(text)) {
                board.handleInput(FIRE, 0);
                return;
            }
            board.handleInput(DOWN, 0);
        }
        fail("no row " + text);
    }

    private boolean hasMessage(String text) throws Exception {
        TextBuffer[] queue = (TextBuffer[]) get("queue");
        // The search runs from the newest queued message back to the oldest.
        for (int i = ((Integer) get("queued")).intValue() - 1; i >= 0; i--) {
            if (queue[i].toString().equals(text))
                return true;
        }
        return false;
    }

    @AfterClass
    public static void backToTheMainMenu() {
        if (game != null) {
            game.setPending(1, -1);
            frames(2);
        }
    }

    @Test
    public void theLotShowsThePlayerAndTheMapsObjects() throws Exception {
        play(0);
        GameStats map = game.getGameStats();
        assertFalse(board.isTownMap());
        assertEquals(1, board.getUnits().length);
        assertEquals(map.getSpawnX(), board.getPlayer().x());
        assertEquals(0, board.getPlayer().getSpriteId());
        assertEquals(18, board.findEntity(10).typeId());
        Entity desk = board.findEntity(5);
        assertSame(desk, desk.getFollower().getLeader());
        assertEquals(map.getSpawnX(), board.getCursor().x());
    }

    @Test
    public void thePlayerWalksAroundTheWallsToTheFridgeAndEats() throws Exception {
        play(0);
        // Hunger is lowered first so that eating has room to raise it by more than 20.
        program.addAmount(0, -50 * ONE);
        int time = program.getTime(), snacks = program.getCount(6), hunger = program.getLevel(0);
        pick(2, 2, 141);
        assertNull(board.getSelectedEntity());
        Unit p = runCommand(400, 141);
        // The player ends on the tile below the picked one, the tile next to the object, and not
        // on the object's own tile.
        assertEquals(2, GameStats.toTileX(p.x()));
        assertEquals(3, GameStats.toTileY(p.y()));
        assertEquals(snacks - 1, program.getCount(6));
        assertTrue(program.getLevel(0) > hunger + 20 * ONE);
        assertTrue(program.getTime() > time + 5);
    }

    @Test
    public void aQueuedCommandThatEndsAtOnceRunsOnce() throws Exception {
        play(0);
        Unit p = board.getPlayer();
        p.issueCommand(13, null);
        p.queueCommand(21, null);
        runCommand(100, 13);
        assertTrue(hasMessage(game.getText(787).format(game.getText(785)).toString()));
    }

    @Test
    public void aHungrySimOnFreeWillEatsAtTheFridgeWithoutGroceries() throws Exception {
        play(0);
        assertTrue(game.isVibrateOn());
        // Adding the negative of count 53 brings it to exactly zero.
        program.addCount(53, -program.getCount(53));
        program.addAmount(0, -80 * ONE);
        Unit p = board.getPlayer();
        // No command is given here, so the loop waits up to 400 frames for the sim to choose one
        // on its own.
        for (int i = 0; i < 400 && p.getCommand() == 0; i++)
            frames(1);
        assertEquals(2, p.getChaseTarget().typeId());
        int hunger = program.getLevel(0);
        runCommand(400, 141);
        assertTrue(program.getLevel(0) > hunger + 10 * ONE);
    }

    @Test
    public void aSmellySimOnFreeWillBathesOrShowersAndIsCleanAgain() throws Exception {
        play(0);
        // Subtracting the current level leaves need 3 at zero.
        program.addAmount(3, -program.getLevel(3));
        Unit p = board.getPlayer();
        for (int i = 0; i < 400 && p.getCommand() == 0; i++)
            frames(1);
        int kind = p.getChaseTarget().getKind(), cmd = p.getCommand();
        assertTrue("kind " + kind, kind == 3 || kind == 17);
        runCommand(600, cmd);
        assertTrue(program.getLevel(3) >= 20 * ONE);
    }

    @Test
    public void otherSimsActByThemselvesAndTalkWithReactions() throws Exception {
        play(1);
        assertEquals(3, board.getUnits().length);
        boolean acted = false, reacted = false;
        // Up to 6000 frames, which is ten minutes of game time at 100 ms each, to see a sim other
        // than the player act and any sim answer with 272, 273 or 13.
        for (int i = 0; i < 6000 && !(acted && reacted); i++) {
            frames(1);
            for (int u = 0; u < 3; u++) {
                int cmd = board.getUnitById(u).getCommand();
                acted |= u > 0 && cmd > 2;
                reacted |= cmd == 272 || cmd == 273 || cmd == 13;
            }
        }
        assertTrue(acted && reacted);
    }

    @Test
    public void aVisitorRingsAndIsLetIn() throws Exception {
        play(0);
        for (int i = 0; i < 3000 && dialog() != 9; i++)
            frames(1);
        Unit visitor = board.getSelectedEntity() instanceof Unit ? (Unit) board.getSelectedEntity() : null;
        assertNotNull(visitor);
        // The board stays paused while the visitor dialog waits for an answer.
        assertTrue(board.isPaused());
        choose("Let");
        assertTrue(program.checkFlag(visitor.side(), 1));
        assertTrue(board.findEntity(10).hasFlag(64));
        assertFalse(board.isPaused());
        // The loop waits until the tile under the visitor has flag 16 set.
        for (int i = 0; i < 100 && (game.getGameStats().tileFlags(visitor.x() >> 19, visitor.y() >> 19) & 16) == 0; i++)
            frames(1);
        assertTrue((game.getGameStats().tileFlags(visitor.x() >> 19, visitor.y() >> 19) & 16) != 0);
        for (int i = 0; i < 300 && visitor.getCommand() == 1; i++)
            frames(1);
        // the visitor does not stay on the one tile through which the doorway is reached from inside
        int[] inside = new int[2];
        board.findEntity(10).fillSlotPos(inside, 0);
        assertFalse(visitor.x() >> 19 == inside[0] >> 19 && visitor.y() >> 19 == inside[1] >> 19);
    }

    @Test
    public void aWelcomeDoesNotOutlastSaveAndQuit() throws Exception {
        play(0);
        for (int i = 0; i < 3000 && dialog() != 9; i++)
            frames(1);
        int side = ((Unit) board.getSelectedEntity()).side();
        choose("Let");
        board.handleInput(0, 1024);
        // Text 2510 labels the save and quit row of the game menu that code 1024 opens.
        choose(game.getText(2510).toString());
        frames(1);
        // Resetting and reloading slot 0 checks what was saved, not what is still in memory.
        program.reset();
        game.selectSlot(0);
        assertFalse(program.checkFlag(side, 1));
    }

    @Test
    public void joinAProfessionGoToWorkAndComeBackPaid() throws Exception {
        play(0);
        pick(7, 2, 247);
        for (int i = 0; i < 200 && dialog() != 1; i++)
            frames(1);
        choose(game.getText(2740).toString());
        assertEquals(0, program.getCounter(0, 0));
        int gold = program.getGold(), time = program.getTime();
        pick(7, 15, 245);
        runCommand(3000, 245);
        // Time counts minutes, so 480 is a working day of eight hours.
        assertTrue(program.getTime() >= time + 480);
        assertTrue(program.getGold() > gold);
        assertEquals(0, program.getCounter(0, 2));
    }

    @Test
    public void buySellAndUseItemsAtTheShop() throws Exception {
        play(1);
        int gold = program.getGold(), snacks = program.getCount(6);
        pick(12, 4, 248);
        choose(game.getText(2532).toString());
        for (int i = 0; i < 200 && dialog() != 0; i++)
            frames(1);
        // Cancelling the purchase must leave the gold untouched.
        choose("Cancel");
        assertEquals(gold, program.getGold());
        pick(12, 4, 248);
        choose(game.getText(2532).toString());
        for (int i = 0; i < 200 && dialog() != 0; i++)
            frames(1);
        choose(game.getText(2532).toString());
        // A snack costs 15 to buy and sells back for 7, as the next assertions show.
        assertEquals(gold - 15, program.getGold());
        assertEquals(snacks + 1, program.getCount(6));
        pick(12, 4, 249);
        choose(game.getText(2532).toString());
        for (int i = 0; i < 200 && dialog() != 5; i++)
            frames(1);
        choose(game.getText(2532).toString());
        assertEquals(gold - 15 + 7, program.getGold());
        assertEquals(snacks, program.getCount(6));
        board.handleInput(0, 1024);
        choose(game.getText(2509).toString());
        // Rows 2509 and then 2543 use the item held as count 90, which the message then reports.
        choose(game.getText(2543).toString());
        frames(2);
        assertEquals(0, program.getCount(90));
        assertTrue(hasMessage("Used it! Worth §25."));
    }

    @Test
    public void sleepThroughTheNight() throws Exception {
        play(0);
        // Setting the clock to 22 * 60 puts it at ten at night. The result expected below, 1440 +
        // 7 * 60, is seven the next morning, with 2 minutes of slack.
        program.time = 22 * 60;
        program.addAmount(1, -60 * ONE);
        pick(13, 9, 135);
        int frames = 0;
        Unit p = board.getPlayer();
        for (; frames < 3000 && !(p.getCommand() == 0 && frames > 10); frames++)
            frames(1);
        assertEquals(1440 + 7 * 60, program.getTime(), 2);
        // Fewer than 2000 frames means the night passes faster than real time would.
        assertTrue(frames < 2000);
        assertTrue(program.getLevel(1) > 90 * ONE);
    }

    @Test
    public void travelThroughTheTownToTheOtherLotAndHome() throws Exception {
        play(0);
        pick(7, 15, 246);
        for (int i = 0; i < 200 && dialog() != 6; i++)
            frames(1);
        choose(game.getText(2325).toString());
        frames(1);
        board = game.getPauseMenu();
        assertTrue(board.isTownMap());
        // The town map starts from the centre of tile 2, and the target is the first lot after
        // LOT_MARKER.
        assertEquals(GameStats.tileCenterX(2), game.getSourceX());
        assertEquals(GameStats.LOT_MARKER + 1, game.getTargetId());
        for (int i = 0; i < 3000 && board.isTownMap(); i++)
            frames(1);
        assertEquals(1, game.getGameStats().getId());
        assertEquals(3, board.getUnits().length);
        pick(7, 15, 246);
        for (int i = 0; i < 200 && dialog() != 6; i++)
            frames(1);
        choose(game.getText(2514).toString());
        frames(1);
        assertTrue(board.isTownMap());
        // This choice sets no target, so the player has to pick the home lot at tile (2, 8) on the
        // town map.
        assertEquals(-1, game.getTargetId());
        pick(2, 8, 246);
        for (int i = 0; i < 3000 && board.isTownMap(); i++)
            frames(1);
        assertEquals(0, game.getGameStats().getId());
    }

    @Test
    public void theGameMenuOpensTheOptionsAndSaveAndQuitKeepsTheGame() throws Exception {
        play(0);
        board.handleInput(0, 1024);
        choose(game.getText(44).toString());
        assertEquals(1, game.getMenuState());
        assertTrue(board.isPaused());
        // Code 4 closes the options and leaves the menu state at -1.
        board.handleInput(0, 4);
        assertEquals(-1, game.getMenuState());
        program.addGold(1234);
        program.time = 2000;
        board.handleInput(0, 1024);
        choose(game.getText(2510).toString());
        frames(1);
        assertTrue(game.getMenu() instanceof MainMenu);
        program.reset();
        game.selectSlot(0);
        // The game started with 500 gold, so the saved total is 500 + 1234.
        assertEquals(500 + 1234, program.getGold());
        assertEquals(2000, program.getTime(), 1);
        game.setPending(2, -1);
        frames(1);
        board = game.getPauseMenu();
        assertEquals(0, game.getGameStats().getId());
    }

    @Test
    public void theCursorStaysOnTheMapAndSelectionHoldsTheTarget() throws Exception {
        play(1);
        Entity c = board.getCursor();
        for (int i = 0; i < 20; i++)
            board.handleInput(UP, 0);
        assertEquals(0, GameStats.toTileY(c.y()));
        Unit npc = board.getUnitById(1);
        int tx = GameStats.toTileX(npc.x()), ty = GameStats.toTileY(npc.y());
        while (GameStats.toTileX(c.x()) != tx)
            board.handleInput(GameStats.toTileX(c.x()) < tx ? RIGHT : LEFT, 0);
        while (GameStats.toTileY(c.y()) != ty)
            board.handleInput(DOWN, 0);
        board.handleInput(FIRE, 0);
        assertSame(npc, board.getSelectedEntity());
        assertTrue(board.hasCommandPending());
        // Code 4 drops the selection, and resetSelection brings the cursor back to the player's
        // column.
        board.handleInput(0, 4);
        assertNull(board.getSelectedEntity());
        board.resetSelection();
        assertEquals(GameStats.toTileX(board.getPlayer().x()), GameStats.toTileX(c.x()));
        board.handleInput(FIRE, 0);
        assertTrue(board.getSelectedEntity() == board.getPlayer());
    }

    @Test
    public void messagesShowInTheirOrderEachForItsTime() throws Exception {
        play(0);
        game.setStringRegRaw(-12, new TextBuffer("first"));
        // The queued message copies the register as it is at that moment, so the later "later"
        // does not replace it.
        board.queueChange(-12, -1);
        game.setStringRegRaw(-12, new TextBuffer("later"));
        board.showMessage(800, 15);
        board.showNotice(788, 2001);
        assertTrue(hasMessage("first"));
        TextBuffer[] queue = (TextBuffer[]) get("queue");
        assertEquals("No deal (§15).", queue[1].toString());
        assertEquals("Lena Park went home.", queue[2].toString());
        // After 26 frames the first message has gone and the rest have moved up a place. After 60
        // more frames the queue is empty.
        frames(26);
        assertEquals("No deal (§15).", queue[0].toString());
        frames(60);
        assertEquals(0, ((Integer) get("queued")).intValue());
    }
}
