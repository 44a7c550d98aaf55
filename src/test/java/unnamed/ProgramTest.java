/*
 * Exercises Program, the sim model, directly: needs and their rates, markers added from need
 * levels and rate changes, the minute clock, job counters with pay and promotion, the five-trait
 * list, the static command table, computeCommand's results and save/load. Levels and rates are
 * 16.16 fixed point. update takes milliseconds, and 1000 ms is one game minute while awake.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;

public class ProgramTest {

    /**
     * 1.0 in 16.16.
     */
    private static final int ONE = 1 << 16;
    /**
     * JUnit makes a new test object for each method, so each test starts from Program's initial
     * values.
     */
    private final Program p = new Program(new GameController(null));

    @Test
    public void needsDecayClampAndRateOverride() {
        assertEquals(80 * ONE, p.getLevel(0));
        p.update(10000); // 10 game minutes at -0.1
        // 80 - 10 * 0.1 = 79. The delta of 16 allows for rounding in the per-step decay.
        assertEquals(79 * ONE, p.getLevel(0), 16);
        p.setRate(0, 7 * ONE); // eating replaces the decay
        p.update(5000);
        // 79 + 5 * 7 = 114, which is capped at 100.
        assertEquals(100 * ONE, p.getLevel(0)); // clamped
        p.setRate(0, 0); // restores the decay
        p.update(10000);
        assertEquals(99 * ONE, p.getLevel(0), 16);
        p.addAmount(3, -200 * ONE);
        // Levels stop at 0.
        assertEquals(0, p.getLevel(3));
    }

    @Test
    public void lowNeedAddsMoodletUntilItRecovers() {
        p.addAmount(3, -70 * ONE);
        p.update(16);
        // Marker 27 appears on the next update after need 3 falls, and goes once it rises again.
        assertNotEquals(-1, p.findMarker(27));
        p.addAmount(3, 30 * ONE);
        p.update(16);
        assertEquals(-1, p.findMarker(27));
        assertEquals(-1, p.findMarker(24));
        p.setRate(2, -5 * ONE); // a drink: fast for 60 minutes
        p.setRate(2, 0);
        // Marker 24 is added by the rate change itself, before any update, and lasts 60 game
        // minutes: it is present at 59 and gone at 60.
        assertNotEquals(-1, p.findMarker(24));
        p.update(59000);
        assertNotEquals(-1, p.findMarker(24));
        p.update(1000);
        assertEquals(-1, p.findMarker(24));
    }

    @Test
    public void moodFollowsTheNeeds() {
        assertEquals(60 * ONE, p.getMood(), 8);
        for (int n = 0; n < 6; n++)
            p.addAmount(n, -100 * ONE);
        // Every need at 0 gives the lowest mood, -100.
        assertEquals(-100 * ONE, p.getMood());
    }

    @Test
    public void clockNightAndWakeUp() {
        // Time is in minutes and 1440 is one day, so 480 is 08:00 and 1440 + 420 is the next day's
        // 07:00.
        assertEquals(480, p.getTime()); // day 1, 08:00
        assertFalse(p.isNight());
        assertEquals(1440 + 420, p.getWakeTime(0));
        p.time = 19 * 60 + 59;
        assertFalse(p.isNight());
        // Night starts at 20:00 (1200) and ends at 06:00. At exactly 07:00 the wake time moves to
        // the following day.
        p.update(1000);
        assertTrue(p.isNight());
        p.time = 1440 + 5 * 60 + 59;
        assertTrue(p.isNight());
        assertEquals(1440 + 420, p.getWakeTime(0));
        p.update(1000);
        assertFalse(p.isNight());
        p.time = 1440 + 420;
        assertEquals(2 * 1440 + 420, p.getWakeTime(0));
        p.setSleeping(true); // asleep: the clock runs ten times faster
        p.update(1000);
        assertEquals(1440 + 430, p.getTime());
        p.setSleeping(false);
        p.update(1500);
        p.update(500);
        // Once awake again, 1500 ms followed by 500 ms adds two minutes in total.
        assertEquals(1440 + 432, p.getTime());
    }

    @Test
    public void countersJoinDutyPayAndQuit() {
        assertEquals(-1, p.getCounter(0, 0));
        assertEquals(0, p.getRank(0));
        // Counter 0 holds the job (-1 for none), counter 1 the rank, counter 2 the duty flag and
        // counter 3 the shift start time.
        assertEquals(1, p.getCounter(1, 0)); // NPC 1 has a job
        p.setCounter(0, 0, 2); // join as Unit.planFormationC does
        p.setCounter(0, 2, 0);
        p.setCounter(0, 1, 1);
        // Once a job is held, getRank reads the rank. After quitting it returns 0, though counter
        // 1 still holds a value that has a name.
        assertEquals(1, p.getRank(0));
        assertEquals(500, p.getGold());
        p.setCounter(0, 2, 1); // on duty at 08:00 (phase 73)
        p.setCounter(0, 3, p.getTime());
        p.time += 8 * 60;
        p.setCounter(0, 2, 0); // off: 8 hours at 15 x rank 1
        // Going off duty pays the hours since counter 3 times 15 times the rank: 8 * 15 * 1 = 120.
        assertEquals(500 + 8 * 15, p.getGold());
        assertEquals(1, p.getRank(0));
        p.setCounter(0, 2, 1);
        p.setCounter(0, 3, p.getTime());
        p.time += 8 * 60;
        p.setCounter(0, 2, 0); // 16 hours: promoted
        // The second shift is still paid at rank 1 (16 * 15 = 240 in all), and only then do 16
        // hours worked promote to rank 2.
        assertEquals(2, p.getRank(0));
        p.setCounter(0, 2, 0); // already off: no second pay
        assertEquals(500 + 16 * 15, p.getGold());
        p.setCounter(0, 0, -1); // quit
        assertEquals(0, p.getRank(0));
        assertEquals(2032, p.getRankName(p.getCounter(0, 1)));
    }

    @Test
    public void traitsAtMostFive() {
        for (int i = 0; i < 6; i++)
            p.add(i * 3);
        assertEquals(5, p.getSelectedCount());
        assertEquals(-1, p.indexOf(0, 15));
        // A duplicate is not added twice.
        p.add(3);
        assertEquals(5, p.getSelectedCount());
        p.remove(3);
        assertEquals(4, p.getSelectedCount());
        assertEquals(-1, p.indexOf(0, 3));
        // Removing an item closes the gap, leaving 0, 6, 9, 12.
        assertEquals(6, p.getSelectedItem(0, 1));
        assertEquals(12, p.getSelectedItem(0, 3));
        p.add(15);
        // A new trait goes at the end, at index 4.
        assertEquals(4, p.indexOf(0, 15));
        assertEquals(2025, p.getItemName(15));
        p.remove(7); // not selected
        assertEquals(5, p.getSelectedCount());
    }

    @Test
    public void traitsGiveMoodletsOnStartNew() {
        p.add(Program.NEAT);
        p.setOption(0, 1);
        // startNew keeps the traits, options and preset, and adds the NEAT moodlet 16 rather than
        // 15.
        p.selectPreset(2);
        p.startNew();
        assertNotEquals(-1, p.findSlot(0, 16));
        assertEquals(-1, p.findSlot(0, 15));
        assertEquals(1, p.getOption(0, 0));
        assertEquals(2, p.getPreset());
        p.reset();
        // reset sets the preset to -1 and clears the traits and options.
        assertEquals(-1, p.getPreset());
        assertEquals(0, p.getSelectedCount());
        assertEquals(0, p.getOption(0, 0));
    }

    @Test
    public void commandTableLookUps() {
        int[] named = {0, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 21, 27, 67, 80, 81, 82, 87, 88, 89, 97, 99,
            104, 106, 110, 115, 117, 118, 119, 122, 125, 127, 130, 131, 133, 134, 135, 136, 140, 141, 146,
            147, 152, 153, 154, 155, 162, 164, 165, 167, 168, 169, 171, 173, 174, 177, 183, 184, 186, 187,
            203, 209, 210, 222, 224, 226};
        // Each listed command id must have a flags entry.
        for (int i = 0; i < named.length; i++)
            assertNotNull("cmd " + named[i], p.getItemFlags(named[i]));
        assertTrue((p.getItemFlags(0)[0] & 2) != 0);
        assertEquals(15, p.getPhaseAt(0, 0));
        boolean[] seen = new boolean[100];
        // Collects every phase that any command passes through; a phase of 100 or more would
        // overrun seen.
        for (int c = 0; c < Program.CMD.length; c++)
            if (Program.CMD[c] != null)
                for (int i = 0; i < p.getDuration(c); i++)
                    seen[p.getPhaseAt(c, i)] = true;
        for (int ph = 9; ph <= 82; ph++)
            assertTrue("phase " + ph, seen[ph] || ph == 24 || ph == 52 || ph == 53);
        assertEquals(7, p.getDuration(270));
        assertEquals(82, p.getPhaseAt(270, 6));
        assertEquals(20, p.getCostOf(266));
        assertEquals(0x100001, p.getItemFlags(67)[0]);
        assertEquals(19, p.getWaitAnim(15));
        assertEquals(3101, Program.iconFor(67));
        assertEquals(3201, Program.animOf(34));
        assertEquals(3200, Program.animOf(1));
    }

    @Test
    public void computeCommandAcceptsAndRefuses() {
        int[] r = new int[3];
        p.addAmount(4, -50 * ONE);
        assertTrue(p.tryInteract(0, 1, 67));
        p.computeCommand(r, 0, 1, 67);
        // r is filled with a result code, an answer and a third value. This accepted interaction
        // also brings need 4 to 50 and sets rel[1][0] to 5.
        assertArrayEquals(new int[] {1, 272, 51}, r);
        assertEquals(50 * ONE, p.getLevel(4));
        assertEquals(5, p.rel[1][0]);
        p.computeCommand(r, 0, 2, 97);
        assertEquals(13, r[1]);
        assertFalse(p.tryInteract(0, 1, 209));
        p.computeCommand(r, 0, 1, 209);
        // The refused interaction returns code 2 with no third value, lowers the relationship to
        // -15 and adds marker 29.
        assertArrayEquals(new int[] {2, 273, -1}, r);
        assertEquals(-15, p.rel[1][0]);
        assertNotEquals(-1, p.findMarker(29));
        p.computeCommand(r, 0, 1, 110);
        assertEquals(-1, r[1]);
        p.computeCommand(r, 1, 2, 27);
        // Between NPCs 1 and 2, command 27 gives 0x8002 and answer 118, while command 7 gives no
        // answer at all.
        assertArrayEquals(new int[] {0x8002, 118, -1}, r);
        p.computeCommand(r, 1, 2, 7);
        assertArrayEquals(new int[] {0, -1, -1}, r);
        p.rel[2][1] = 48;
        p.computeCommand(r, 1, 2, 67);
        // The stored relationship changes the code: 48 with command 67 gives 0x41, and -45 with
        // command 210 gives 0x22 only the first time, since that call pushes it below -50.
        assertEquals(0x41, r[0]);
        p.rel[2][1] = -45;
        p.computeCommand(r, 1, 2, 210);
        assertEquals(0x22, r[0]);
        p.computeCommand(r, 1, 2, 210);
        assertEquals(2, r[0]); // already below -50
    }

    @Test
    public void saveLoadRestoresEveryField() throws Exception {
        // Each call changes a different part of the state, so the round trip fails if save or load
        // skips any field.
        p.add(4);
        p.add(9);
        p.selectPreset(1);
        p.setOption(2, 2);
        p.setCounter(0, 0, 1);
        p.addCount(83, -1);
        p.addGold(77);
        p.setRate(2, -ONE);
        p.addAmount(5, -33 * ONE);
        p.update(12345);
        p.addEvent(105);
        p.markEvent(37);
        p.setBits(2, 8192);
        p.setSlots(1, 4, 5);
        p.setEntityFlags(1, 12);
        p.rememberKind(45);
        p.setActive(2);
        p.setSleeping(true);
        p.computeCommand(new int[3], 0, 1, 87);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.save(new DataOutputStream(bytes));
        Program q = new Program(new GameController(null));
        q.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        int checked = 0;
        for (Field f : Program.class.getDeclaredFields()) {
            // The controller is passed to the constructor and is not saved.
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("controller"))
                continue;
            f.setAccessible(true);
            assertTrue(f.getName(), deepEquals(f.get(p), f.get(q)));
            checked++;
        }
        // Guards against the loop passing without checking any fields.
        assertTrue(checked > 20);
    }

    /**
     * Arrays are compared by contents only for int[] and int[][]; a field of any other array type
     * would be compared by identity here.
     */
    private static boolean deepEquals(Object a, Object b) {
        if (a instanceof int[][])
            return java.util.Arrays.deepEquals((Object[]) a, (Object[]) b);
        if (a instanceof int[])
            return java.util.Arrays.equals((int[]) a, (int[]) b);
        return a.equals(b);
    }
}
