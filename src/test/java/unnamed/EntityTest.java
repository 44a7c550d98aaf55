/*
 * Unit tests for Entity and Unit, built on tiles with no owner, covering use-slot reservation,
 * slot rotation, facing and the objState frames different object kinds show. Positions are tile
 * centres from c, so every expected coordinate is a whole tile. Several tests depend on call
 * order, because reservations and flags set by one call change what the next call returns.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EntityTest {

    // world position of the centre of tile t
    private static int c(int t) {
        // A tile is 1 << 19 world units and half a tile is 1 << 18, so c(5) = 2621440 + 262144 =
        // 2883584.
        return (t << 19) + (1 << 18);
    }

    private static Entity object(int kind, int tx, int ty, int dir, int[] slots) {
        Entity e = new Entity(null);
        e.kind = kind;
        e.slots = slots;
        e.setPosition(c(tx), c(ty));
        e.setDirection(dir);
        return e;
    }

    private static Unit sim(int tx, int ty) {
        Unit u = new Unit(null);
        u.setPosition(c(tx), c(ty));
        return u;
    }

    @Test
    public void simsReserveTheNearestFreeSlotAndReleaseIt() {
        // Slot offsets come in (dx, dy) pairs. This fridge has slot 0 at (+1, 0), which is tile 6,
        // and slot 1 at (-1, 0), which is tile 4. A sim on tile 9 is 3 tiles from slot 0 and 5
        // tiles from slot 1, so slot 0 is the nearest.
        Entity fridge = object(13, 5, 5, 0, new int[] { 1, 0, -1, 0 });
        Unit a = sim(9, 5), b = sim(9, 5), c = sim(9, 5);
        assertEquals(0, fridge.findSlot(c(9), c(5), true, null));

        // Targeting reserves the nearest free slot for a, so a second reserve(0) fails.
        assertTrue(a.isTargetable(fridge));
        assertFalse(fridge.reserve(0));
        assertEquals(1, fridge.findSlot(c(9), c(5), true, a));
        // With false as the third argument, reservations are not checked, and the taken slot 0 is
        // still returned.
        assertEquals(0, fridge.findSlot(c(9), c(5), false, null));

        assertTrue(b.isTargetable(fridge));
        // Both slots are held, by a and by b, so a third sim cannot target the fridge.
        assertFalse(c.isTargetable(fridge));
        assertEquals(-1, fridge.findSlot(c(9), c(5), true, c));

        // Targeting null gives up a's slot 0, which c can then take. With b still on slot 1, no
        // slot is left free.
        a.isTargetable(null);
        assertTrue(c.isTargetable(fridge));
        assertEquals(-1, fridge.findSlot(c(9), c(5), true, null));

        int[] pos = new int[2];
        fridge.fillSlotPos(pos, 1);
        assertArrayEquals(new int[] { c(4), c(5) }, pos);
        // Index -1 gives the object's own tile centre instead of a slot offset.
        fridge.fillSlotPos(pos, -1);
        assertArrayEquals(new int[] { c(5), c(5) }, pos);

        assertFalse(object(13, 5, 5, 0, null).hasSlots());
        assertEquals(-1, object(13, 5, 5, 0, null).findSlot(0, 0, false, null));
    }

    @Test
    public void objectSlotsTurnWithTheObjectButASimsDoNot() {
        // Each turn maps (dx, dy) to (-dy, dx), so the offset (1, 0) becomes (0, 1), then (-1, 0),
        // then (0, -1).
        int[][] expected = { { 6, 5 }, { 5, 6 }, { 4, 5 }, { 5, 4 } };
        int[] pos = new int[2];
        for (int d = 0; d < 4; d++) {
            object(13, 5, 5, d, new int[] { 1, 0 }).fillSlotPos(pos, 0);
            assertArrayEquals("dir " + d, new int[] { c(expected[d][0]), c(expected[d][1]) }, pos);
        }
        Unit u = sim(5, 5);
        u.slots = new int[] { 1, 0 };
        // A Unit's direction leaves its slot offsets unturned, so the slot stays at (+1, 0).
        u.setDirection(1);
        u.fillSlotPos(pos, 0);
        assertArrayEquals(new int[] { c(6), c(5) }, pos);
    }

    @Test
    public void facesAlongTheDominantAxis() {
        Entity e = object(0, 5, 5, 0, null);
        // Each row is {dx, dy, expected}. The axis with the larger magnitude wins, so (1, -2)
        // gives 3. A tie such as (-2, 2) goes to the x axis and gives 2.
        int[][] cases = { { 3, -2, 0 }, { -3, 2, 2 }, { 1, -2, 3 }, { 0, 4, 1 }, { -2, 2, 2 } };
        for (int i = 0; i < cases.length; i++) {
            e.faceDirection(cases[i][0], cases[i][1]);
            assertEquals(cases[i][2], e.getDirection());
        }
        // A zero vector leaves the previous direction (2) in place.
        e.faceDirection(0, 0);
        assertEquals(2, e.getDirection());
        e.setDirection(2 + 3);
        assertEquals(1, e.getDirection());

        // The other object is 3 tiles lower in y, so dy is negative and the result is 3, as in the
        // (1, -2) case.
        e.face(object(0, 5, 2, 0, null));
        assertEquals(3, e.getDirection());
    }

    @Test
    public void switchesOnAndOffWithChannels() {
        Entity tv = object(23, 5, 5, 0, null);
        // switchOn sets flag 64 and frame 1. Flags 32768 and 16384 then choose between frames 2
        // and 1 once updateState runs.
        tv.switchOn();
        assertTrue(tv.hasFlag(64));
        assertEquals(1, tv.objState);
        tv.setFlag(32768);
        tv.updateState();
        assertEquals(2, tv.objState);
        tv.clearFlag(32768);
        tv.setFlag(16384);
        tv.updateState();
        assertEquals(1, tv.objState);
        tv.switchOff();
        assertFalse(tv.hasFlag(64));
        assertEquals(0, tv.objState);
    }

    @Test
    public void doorOpensForAWalkerThenCloses() {
        Entity door = object(10, 5, 5, 0, new int[] { -1, 0, 1, 0 });
        // Command 174 leaves the door shut. Command 171 opens it with frame 3, and it closes again
        // once 1500 units of advance have run.
        door.queueCommand(174, sim(4, 5));
        assertFalse(door.hasFlag(64));
        door.queueCommand(171, sim(4, 5));
        assertTrue(door.hasFlag(64));
        assertEquals(3, door.objState);
        door.advance(1499);
        assertTrue(door.hasFlag(64));
        door.advance(1);
        assertFalse(door.hasFlag(64));
        assertEquals(0, door.objState);
    }

    @Test
    public void tubFillsAndHoldEndsAfterTheirTime() {
        Entity tub = object(3, 5, 5, 0, new int[] { 0, 0 });
        // Filling takes 2000 units of advance and shows frame 2 while it runs. drain followed by
        // attachTo takes the tub back to not full and frame 0.
        tub.startFill();
        tub.onTargetChanged(sim(5, 5));
        tub.advance(1999);
        assertFalse(tub.isFull());
        assertEquals(2, tub.objState);
        tub.advance(1);
        assertTrue(tub.isFull());
        tub.drain();
        tub.attachTo(sim(5, 5));
        assertFalse(tub.isFull());
        assertEquals(0, tub.objState);

        Entity stand = object(27, 5, 5, 0, new int[] { 1, 0 });
        // A hold finishes after exactly 10000 units, and releaseHold clears the finished state.
        stand.hold();
        stand.advance(9999);
        assertFalse(stand.isFinished());
        stand.advance(1);
        assertTrue(stand.isFinished());
        stand.releaseHold();
        assertFalse(stand.isFinished());
    }

    /**
     * Runs start, checks that objState shows the in-use frame, then runs end and checks that the
     * frame returns to 1, the switched-on frame.
     */
    private static void inUse(Entity e, Runnable start, Runnable end, int during) {
        start.run();
        assertEquals(during, e.objState);
        end.run();
        assertEquals(1, e.objState);
    }

    @Test
    public void inUseAndHeldReturnToTheOnOffFrame() {
        Entity e = object(9, 5, 5, 0, new int[] { 0, 0 });
        e.switchOn();
        inUse(e, e::enterAnim, e::stopCombat, 2);
        inUse(e, e::startTrade, e::stopTrade, 2);
        inUse(e, e::pause, e::unpause, 2);
        inUse(e, e::resume, e::stopHeal, 2);
        inUse(e, e::drop, e::dropItem, 2);
        inUse(e, e::fire, e::ceaseFire, 2);
        inUse(e, e::hit, e::ceaseHit, 2);
        inUse(e, e::miss, e::ceaseMiss, 2);
        inUse(e, () -> e.onTargetChanged(null), () -> e.attachTo(null), 2);
        // grab is the only pair checked here whose in-use frame is -1 instead of 2.
        inUse(e, e::grab, e::release, -1);
    }

    @Test
    public void gardenGrowsAndTakesItems() {
        Entity g = object(30, 5, 5, 0, new int[] { 1, 0 });
        // The frame follows the count of fillStep calls: 2 after two and 3 after four. The later
        // frames depend on the order of calls, since shootFlag gives 1 after switchOff but 2 after
        // shootFlag2.
        g.fillStep();
        g.fillStep();
        assertEquals(2, g.objState);
        g.fillStep();
        g.fillStep();
        assertEquals(3, g.objState);
        g.switchOff();
        g.shootFlag();
        assertEquals(1, g.objState);
        g.shootFlag2();
        assertEquals(3, g.objState);
        g.shootFlag();
        assertEquals(2, g.objState);
        g.switchOff();
        g.consume(6);
        assertEquals(3, g.objState);
    }
}
