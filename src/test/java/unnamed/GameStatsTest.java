/*
 * Tests for GameStats: tile maths and screen projection, map flags, path finding, object tables,
 * colours and placed-object persistence. Each test loads a fresh map through loadMap on a
 * GameStats whose controller has a null argument. The coloursAndPalette test injects a Program
 * into the controller by reflection. Paths come back as flat arrays of tile-centre x, y pairs that
 * leave out the start tile and include the goal, so p.length / 2 is the step count. Tiles are T
 * world units wide, and flag bit 1 marks a tile that cannot be walked.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class GameStatsTest {
    /**
     * One tile in world units (524288), matching EntityTest's tile shift of 19.
     */
    private static final int T = 1 << 19;

    private static GameStats map(int id) {
        GameStats m = new GameStats(new GameController(null));
        m.loadMap(id);
        return m;
    }

    private static int c(int t) {
        // For tile 3 this is 3 * T + T / 2, the same value the tilesAndProjection test asserts for
        // tileCenterY.
        return GameStats.tileCenterX(t);
    }

    private static int[] path(GameStats m, int tx, int ty, int gx, int gy, int mode) {
        return m.findPath(c(tx), c(ty), c(gx), c(gy), mode);
    }

    private static boolean visits(int[] p, int tx, int ty) {
        for (int i = 0; i < p.length; i += 2)
            if (p[i] == c(tx) && p[i + 1] == c(ty))
                return true;
        return false;
    }

    // each step moves to an orthogonal neighbour tile
    private static void assertSteps(int[] p) {
        // Starts at the second point and compares each point with the one before it, so the first
        // step away from the start tile is not checked.
        for (int i = 2; i < p.length; i += 2)
            assertEquals(T, Math.abs(p[i] - p[i - 2]) + Math.abs(p[i + 1] - p[i - 1]));
    }

    @Test
    public void tilesAndProjection() {
        assertEquals(3, GameStats.toTileX(3 * T + T - 1));
        // Tile indices round toward negative infinity, so world -1 is tile -1, not tile 0.
        assertEquals(-1, GameStats.toTileY(-1));
        assertEquals(3 * T + T / 2, GameStats.tileCenterY(3));
        GameStats m = map(0);
        // +x goes right and down on screen, +y left and down: 32x16 pixel tiles
        assertEquals(16, m.tileDistX(T, 0));
        // A one-tile move along x projects to (16, 8) pixels and a move along y projects to (-16,
        // 8). Equal x and y therefore cancel horizontally.
        assertEquals(8, m.tileDistY(T, 0));
        assertEquals(-16, m.tileDistX(0, T));
        assertEquals(8, m.tileDistY(0, T));
        assertEquals(0, m.tileDistX(5 * T, 5 * T));
        // 2 maps to 2 and -1 maps to -1. Input 1 gives 62 unless the flag is true, in which case
        // it gives 1.
        assertEquals(2, GameStats.directionOf(2, false));
        assertEquals(62, GameStats.directionOf(1, false));
        assertEquals(1, GameStats.directionOf(1, true));
        assertEquals(-1, GameStats.directionOf(-1, false));
    }

    @Test
    public void walkabilityAtTheEdge() {
        GameStats m = map(0);
        // Map 0 is 16 by 16 tiles, so world coordinates 0 to 16 * T - 1 are on the map, and -1 and
        // 16 * T are off it.
        assertTrue(m.isWalkable(0, 0));
        assertTrue(m.isWalkable(16 * T - 1, 16 * T - 1));
        assertFalse(m.isWalkable(-1, 0));
        assertFalse(m.isWalkable(0, 16 * T));
        // An off-map tile reports flag 1, the same bit that makes a tile unwalkable.
        assertEquals(1, m.tileFlags(16, 3));
        assertFalse(m.isClear(-1, 3));
        assertFalse(m.isWalkable(c(1), c(3)));     // wall
        assertFalse(m.isWalkable(c(2), c(2)));     // fridge
        // Bit 16 is the bit the indoor scan in objectsKindsMenusAndSlots looks for. Bit 32 on the
        // doorway is the bit door rows sit on.
        assertEquals(16, m.tileFlags(4, 4));
        assertEquals(32, m.tileFlags(6, 11));
        // A goal off the map gives an empty path.
        assertTrue(m.findPath(c(0), c(0), -T, c(0), 8).length == 0);
    }

    @Test
    public void pathStraightAndAlreadyThere() {
        GameStats m = map(0);
        // Starting 5 units off the centre of tile 0 still counts as tile 0. The 5 steps to tile 5
        // give 10 ints, beginning at tile 1.
        int[] p = m.findPath(c(0) + 5, c(12), c(5), c(12), 8);
        assertEquals(10, p.length);
        assertEquals(c(1), p[0]);
        assertEquals(c(5), p[8]);
        assertEquals(c(12), p[9]);
        assertSteps(p);
        // Start and goal lie in the same tile (4, 4), so no steps are needed.
        assertEquals(0, m.findPath(c(4) - 7, c(4) + 9, c(4), c(4), 8).length);
    }

    @Test
    public void pathAroundAWallAndThroughTheDoorway() {
        GameStats m = map(0);
        // outside along the north wall: around its end, not through it
        int[] p = path(m, 3, 0, 3, 12, 8);
        assertSteps(p);
        assertFalse(visits(p, 6, 11));
        for (int i = 0; i < p.length; i += 2)
            assertTrue(m.isWalkable(p[i], p[i + 1]));
        // A straight line would be 12 steps, so more than 13 steps shows the path went around the
        // wall's end.
        assertTrue(p.length / 2 > 13);
        // into the house: the only way is the doorway
        p = path(m, 6, 14, 6, 8, 8);
        assertSteps(p);
        assertTrue(visits(p, 6, 11));
        // Six steps from y 14 to y 8 is a straight line, which has to pass the doorway at (6, 11).
        assertEquals(6, p.length / 2);
        // a solid goal (a sofa to sit on) and a solid start (a chair) are entered and left
        p = path(m, 5, 3, 3, 7, 8);
        assertSteps(p);
        assertEquals(c(3), p[p.length - 2]);
        assertEquals(c(7), p[p.length - 1]);
    }

    @Test
    public void pathMarksAndNoWay() {
        GameStats m = map(0);
        // Clears earlier marks first, so the assertions see only the marks set here.
        m.resetBlocked();
        m.markBlocked(6, 11);
        assertFalse(m.isClear(6, 11));
        assertTrue(m.isClear(6, 10));
        assertEquals(0, path(m, 6, 14, 6, 8, 9).length);     // the doorway is taken
        assertEquals(6, path(m, 6, 14, 6, 8, 8).length / 2);  // mode 8 ignores marks
        assertEquals(1, path(m, 6, 12, 6, 11, 9).length / 2); // the goal is always enterable
        m.resetBlocked();
        assertTrue(m.isClear(6, 11));
        assertEquals(6, path(m, 6, 14, 6, 8, 9).length / 2);
        // An off-map mark must not throw.
        m.markBlocked(-1, 40);
        // every free neighbour of the bed is taken: no way to it
        m.markBlocked(12, 9);
        m.markBlocked(13, 8);
        m.markBlocked(13, 10);
        assertEquals(0, path(m, 0, 0, 13, 9, 9).length);
    }

    @Test
    public void townRoadsPreferredWithAVehicle() {
        // Map 2 is the town. Mode 4 is the foot search and mode 2 the vehicle search, between the
        // same two tiles.
        GameStats m = map(2);
        assertEquals(2, m.getId());
        int[] foot = path(m, 2, 8, 21, 15, 4);
        int[] car = path(m, 2, 8, 21, 15, 2);
        assertSteps(foot);
        assertSteps(car);
        assertEquals(26, foot.length / 2);
        assertTrue(car.length > foot.length);
        // Skips the first and last points, so the steps just off the start and onto the goal may
        // leave the bit-32 tiles.
        for (int i = 2; i < car.length - 2; i += 2)
            assertEquals(32, m.tileFlags(GameStats.toTileX(car[i]), GameStats.toTileY(car[i + 1])) & 32);
        for (int i = 0; i < foot.length; i += 2)
            assertTrue(m.isWalkable(foot[i], foot[i + 1]));
    }

    @Test
    public void objectsKindsMenusAndSlots() {
        for (int id = 0; id < 3; id++) {
            GameStats m = map(id);
            int[] rows = m.getObjects();
            boolean door = false, exit = false, indoor = false;
            // Object rows are 6 ints: type, tile x, tile y, direction, then two more. When the
            // sixth int is not negative, it is the index of a partner row whose own sixth int
            // points back.
            for (int r = 0; r < rows.length; r += 6) {
                int type = rows[r], tx = rows[r + 1], ty = rows[r + 2], dir = rows[r + 3];
                assertTrue(m.getCommandMenu(type).length > 0);
                if (m.kindOf(type) == 10) {
                    door = true;
                    assertEquals(32, m.tileFlags(tx, ty));
                }
                exit |= m.kindOf(type) == 4;
                if (rows[r + 5] >= 0)
                    assertEquals(r / 6, rows[rows[r + 5] * 6 + 5]);
                int[] s = m.slotsOf(type);
                for (int i = 0; i < s.length; i += 2) {
                    int dx = s[i], dy = s[i + 1];
                    // Turns the slot offset dir times by (dx, dy) to (-dy, dx), the same rotation
                    // Entity uses for object slots.
                    for (int k = 0; k < dir; k++) {
                        int t = dx;
                        dx = -dy;
                        dy = t;
                    }
                    boolean on = dx == 0 && dy == 0;
                    // a use slot is the object's own tile or walkable floor
                    assertTrue("row " + r / 6 + " of map " + id, on || (m.tileFlags(tx + dx, ty + dy) & 1) == 0);
                }
            }
            // Scans row y = 4 for the indoor bit. A map with indoor tiles there must have a door,
            // and one without must have none.
            for (int i = 0; i < 16; i++)
                indoor |= (m.tileFlags(i, 4) & 16) != 0;
            assertEquals(indoor, door);
            // Maps 0 and 1 each have an object of kind 4, and map 2 has none.
            assertEquals(id < 2, exit);
        }
        GameStats m = map(0);
        // Each pair is {type, expected kind} on map 0.
        int[][] kinds = { { 2, 13 }, { 3, 6 }, { 6, 9 }, { 7, 23 }, { 8, 18 }, { 11, 17 }, { 12, 3 }, { 13, 2 }, { 18, 10 } };
        for (int i = 0; i < kinds.length; i++)
            assertEquals(kinds[i][1], m.kindOf(kinds[i][0]));
        assertEquals(256, m.getCommandMenu(45)[0]);
        assertEquals(247, m.getCommandMenu(5)[0]);
        assertEquals(128, m.maskFor(5));
        assertEquals(4, m.maskFor(14));
        assertEquals(1, m.layerOf(9));
        assertEquals(0, m.layerOf(3));
        assertArrayEquals(new int[] { -1, 0, 1, 0 }, m.slotsOf(18));
        assertEquals(8, m.slotsOf(1).length);
        // Frame numbers here are 2000 + 64 * first argument + second argument, so (3, 50) gives
        // 2000 + 192 + 50 = 2242. The case (3, 4, true) gives 0 instead.
        assertEquals(2000 + 3 * 64 + 50, m.getAnimFrame(3, 50, true));
        assertEquals(0, m.getAnimFrame(3, 4, true));
        assertEquals(2000 + 9 * 64 + 1, m.getAnimFrame(9, 1, false));
        // Buy price plus twice the sell price of item 52 is 800.
        assertEquals(800, m.getPrice(52) + m.getSellPrice(52) * 2);
        assertEquals(458752, m.getEatRate(53));
        assertEquals(655360, m.getEatRate(6));
        assertEquals(90, m.getActionKind(90));
        assertEquals(m.getPrice(86), m.getActionCost(86));
    }

    @Test
    public void coloursAndPalette() throws Exception {
        GameController gc = new GameController(null);
        // Installs a Program as the controller's questManager, so the options set below are the
        // ones fillPalette reads.
        Program p = new Program(gc);
        Field f = GameController.class.getDeclaredField("questManager");
        f.setAccessible(true);
        f.set(gc, p);
        GameStats m = new GameStats(gc);
        for (int set = 0; set < 8; set++) {
            int[] ids = m.getColorSet(set);
            for (int i = 0; i < ids.length; i++) {
                int[] shades = m.getColors(ids[i]);
                assertEquals(4, shades.length);
                // a chosen colour must not be a template colour replaced after it
                for (int k = 0; k < 128; k++)
                    assertTrue(GameStats.TEMPLATE_COLORS[k >> 2] != shades[k & 3]);
            }
        }
        // sets 4 and 6 are sets 3 and 5 behind an "off" entry
        assertEquals(m.getColorSet(3)[2], m.getColorSet(4)[3]);
        assertEquals(m.getColorSet(5).length + 1, m.getColorSet(6).length);
        // Fixes the options fillPalette depends on before the palette is filled.
        p.setOption(3, 2);
        p.setOption(6, 0);
        p.setOption(8, 1);
        int[] from = new int[32], to = new int[32];
        m.fillPalette(0, from, to);
        int[] hair = m.getColors(m.getColorSet(1)[p.getOption(0, 3)]);
        for (int i = 0; i < 4; i++) {
            // Template entries 4 to 7 map to the shades of the chosen hair colour. Entries 16 to
            // 19 keep 0xFF00FF in from, and entries 24 to 27 depend on option (0, 8).
            assertEquals(GameStats.TEMPLATE_COLORS[4 + i], from[4 + i]);
            assertEquals(hair[i], to[4 + i]);
            assertEquals(0xFF00FF, from[16 + i]);
            assertEquals(p.getOption(0, 8) == 0 ? 0xFF00FF : GameStats.TEMPLATE_COLORS[24 + i], from[24 + i]);
        }
    }

    @Test
    public void placedObjectsPersist() throws Exception {
        GameStats m = map(1);
        int base = map(0).getObjects().length;
        // Places two type-9 objects, which take slots 0 and 1. Slot 0 is then freed and reused for
        // a type-20 object.
        assertEquals(0, m.getSlotFor(9, c(4), c(13), 2));
        assertEquals(1, m.getSlotFor(9, c(9), c(14), 1));
        m.freeSlot(0);
        assertEquals(0, m.getSlotFor(20, c(2), c(12), 3));
        // A point 3 units inside tile (9, 14) still finds slot 1. Slot 0 now holds type 20, so a
        // type-9 lookup at its tile fails.
        assertEquals(1, m.findPlaced(9, c(9) + 3, c(14)));
        assertEquals(-1, m.findPlaced(9, c(2), c(12)));
        // Placing objects leaves map 1's own row count unchanged.
        assertEquals(OBJECTS_LOT1, m.getObjects().length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        m.save(new DataOutputStream(bytes));
        GameStats n = map(0);
        // Loads the saved state into a fresh GameStats and then reloads map 0. The two placed
        // objects appear on map 0, appended after its base rows in slot order, with -1 in both
        // trailing ints.
        n.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        n.loadMap(0);
        int[] rows = n.getObjects();
        assertEquals(base + 12, rows.length);
        int[] tail = new int[12];
        System.arraycopy(rows, base, tail, 0, 12);
        assertArrayEquals(new int[] { 20, 2, 12, 3, -1, -1, 9, 9, 14, 1, -1, -1 }, tail);
        // The tile under the placed type-9 object stays walkable.
        assertTrue(n.isWalkable(c(9), c(14)));
        // Slots 0 and 1 are taken, so the six calls get slots 2 to 7. The next call returns -1,
        // which gives eight slots in all.
        for (int i = 2; i < 8; i++)
            assertTrue(n.getSlotFor(9, 0, 0, 0) >= 2);
        assertEquals(-1, n.getSlotFor(9, 0, 0, 0));
        // reset drops the placed objects, so map 0 goes back to its base rows.
        n.reset();
        n.loadMap(0);
        assertEquals(base, n.getObjects().length);
    }

    /**
     * Map 1 has 7 object rows of 6 ints each.
     */
    private static final int OBJECTS_LOT1 = 7 * 6;
}
