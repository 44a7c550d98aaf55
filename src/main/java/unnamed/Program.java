/*
 * Keeps the simulation state of three sides (0 is the player) and the command and reaction tables.
 * Per-side arrays hold looks options, job counters, moodlets with end minutes and relationships;
 * the player alone has needs, gold, item counts, traits, the clock and event marks. Board's frame
 * calls update, which advances the game clock, drains or refills needs and adds, clears or expires
 * moodlets. addMood and clearSlot also push the change to the side's Unit when a Board is open.
 * computeCommand answers a social command from REACT and moves both relationship values. save and
 * load must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The simulation state of the sims (side 0 = the player) and the command table. */
public final class Program {

    /**
     * Every per-side array and the HOME table are sized by this; WAGE is indexed by profession
     * (counter[s][0]), not by side.
     */
    static final int SIDES = 3;

    /** Command rows: {id, flags, waitAnim, icon, cost, phase0, phase1, ...}. */
    private static final int[][] ROWS = {
        {0, 2, 0, 3100, 0, 15},
        {1, 0, 0, 3100, 0, 16},
        {2, 0, 7, 3101, 0, 17, 26},
        {3, 0, 2, 3105, 0, 22},
        {4, 0, 13, 3100, 0, 22},
        {5, 0, 3, 3105, 0, 22},
        {6, 0, 8, 3105, 0, 22},
        {7, 0, 0, 3101, 0, 17, 20},
        {13, 0, 6, 3101, 0, 21},
        {14, 0, 8, 3101, 0, 17, 21},
        {15, 0, 19, 3105, 0, 20},
        {16, 0, 19, 3105, 0, 20},
        {17, 0, 9, 3105, 0, 20},
        {21, 0, 0, 3100, 0, 49},
        {27, 0, 5, 3107, 0, 16, 17, 20},
        {67, 0x100001, 5, 3101, 0, 16, 23, 61, 17, 20},
        {80, 1, 5, 3101, 0, 16, 23, 17, 12, 20},
        {81, 1, 5, 3101, 0, 16, 23, 17, 20},
        {82, 1, 5, 3101, 0, 16, 23, 17, 20},
        {87, 1, 5, 3101, 0, 16, 23, 17, 21},
        {88, 1, 5, 3101, 0, 16, 23, 17, 21},
        {89, 1, 5, 3101, 0, 16, 23, 17, 20},
        {97, 0x100001, 5, 3101, 0, 16, 23, 61, 17, 20},
        {99, 1, 5, 3101, 0, 16, 23, 17, 21},
        {104, 1, 10, 3101, 0, 16, 23, 17, 22},
        {106, 0x80001, 5, 3101, 0, 17, 23, 20},
        {110, 1, 5, 3101, 0, 16, 23, 25, 17, 20},
        {115, 1, 5, 3101, 0, 16, 23, 17, 20},
        {117, 1, 5, 3101, 0, 16, 23, 17, 20},
        {118, 2, 0, 3100, 0, 17, 20},
        {119, 0, 4, 3100, 0, 16, 17, 20},
        {122, 0, 4, 3100, 0, 16, 17, 20},
        {125, 0, 4, 3100, 0, 16, 17, 20},
        {127, 0, 4, 3100, 0, 16, 17, 20},
        {130, 0, 4, 3106, 0, 16, 17, 20},
        {131, 0, 4, 3106, 0, 16, 17, 20},
        {133, 0, 0, 3104, 0, 16, 18, 54, 36, 50},
        {134, 0, 0, 3104, 0, 16, 17, 36},
        {135, 0, 0, 3103, 0, 16, 51, 55, 38, 50},
        {136, 0, 0, 3103, 0, 38, 50},
        {140, 0, 0, 3102, 0, 16, 17, 34},
        {141, 0, 0, 3102, 0, 16, 51, 34, 50},
        {146, 0, 0, 3105, 0, 16, 17, 39, 41},
        {147, 0, 0, 3105, 0, 16, 17, 39, 41},
        {152, 0, 0, 3100, 0, 21},
        {153, 0, 0, 3100, 0, 21},
        {154, 0, 0, 3100, 0, 21},
        {155, 0, 0, 3100, 0, 21},
        {162, 0, 0, 3106, 0, 16, 51, 72, 50},
        {164, 0, 4, 3100, 0, 16, 17, 20},
        {165, 0, 0, 3100, 0, 16, 51},
        {167, 0, 4, 3100, 0, 42, 16, 17, 20},
        {168, 1, 10, 3101, 0, 16, 23, 17, 22},
        {169, 0, 4, 3104, 0, 16, 17, 20},
        {171, 0, 0, 3100, 0, 21},
        {173, 0, 0, 3101, 0, 16, 17, 20},
        {174, 0, 0, 3100, 0, 16, 17, 21},
        {177, 0, 0, 3103, 0, 16, 51, 55, 37, 50},
        {183, 0, 11, 3100, 0, 16, 17, 22},
        {184, 0, 11, 3100, 0, 16, 17, 22},
        {186, 0, 4, 3105, 0, 16, 17, 20},
        {187, 0, 0, 3100, 0, 16, 44},
        {203, 0, 11, 3100, 0, 16, 17, 22},
        {209, 1, 5, 3101, 0, 16, 23, 17, 21},
        {210, 1, 5, 3101, 0, 16, 23, 17, 21},
        {222, 0, 11, 3100, 0, 16, 17, 22},
        {224, 0x100001, 5, 3101, 0, 16, 23, 61, 17, 20},
        {226, 0x100001, 5, 3101, 0, 16, 23, 61, 17, 20},
        {230, 0, 0, 3105, 0, 16, 51, 56, 43, 50},
        {231, 0, 0, 3106, 0, 16, 71, 20, 50},
        {232, 0, 0, 3105, 0, 16, 17, 40},
        {233, 0, 0, 3105, 0, 16, 17, 39},
        {234, 0, 0, 3105, 0, 16, 17, 40},
        {236, 0, 0, 3104, 0, 16, 35},
        {237, 0, 0, 3104, 0, 16, 35},
        {238, 0, 0, 3104, 0, 16, 17, 35},
        {240, 0, 0, 3106, 0, 74},
        {241, 0, 0, 3106, 0, 75},
        {242, 0, 0, 3106, 0, 76},
        {243, 0, 0, 3106, 0, 46},
        {244, 0, 0, 3106, 0, 73},
        {245, 0, 0, 3106, 0, 16, 77, 44, 73},
        {246, 0, 0, 3100, 0, 16, 45},
        {247, 0, 0, 3106, 0, 16, 28},
        {248, 0, 0, 3107, 0, 16, 17, 27},
        {249, 0, 0, 3107, 0, 16, 17, 32},
        {250, 0, 0, 3107, 0, 16, 17, 29},
        {251, 0, 0, 3107, 0, 16, 17, 30},
        {252, 0, 4, 3107, 0, 16, 17, 31, 20},
        {253, 0, 0, 3100, 0, 16, 17, 57, 66, 50},
        {254, 0, 0, 3100, 0, 16, 17, 14},
        {255, 0, 0, 3100, 0, 16, 17, 65},
        {256, 0, 4, 3100, 0, 16, 17, 58, 20, 50},
        {257, 0, 4, 3101, 0, 16, 17, 47, 20},
        {258, 0, 0, 3101, 0, 16, 17, 21, 13},
        {259, 0, 0, 3100, 0, 33},
        {260, 0, 0, 3100, 0, 16, 17, 9},
        {261, 0, 0, 3100, 0, 16, 17, 10, 11},
        {262, 0, 4, 3100, 0, 16, 19, 18, 20},
        {263, 0, 0, 3100, 0, 16, 17, 67, 68},
        {264, 0, 0, 3100, 0, 16, 17, 69},
        {265, 0, 0, 3102, 0, 16, 17, 70},
        {266, 0, 4, 3107, 20, 16, 17, 59, 20},
        {267, 0, 4, 3100, 0, 60, 20},
        {268, 0, 4, 3100, 0, 62, 20, 63, 64},
        {269, 0, 0, 3100, 0, 16, 17, 48},
        {270, 0, 0, 3106, 0, 16, 17, 78, 79, 80, 81, 82},
        {271, 0, 0, 3100, 0, 49},
        {272, 0, 6, 3101, 0, 21},
        {273, 0, 8, 3101, 0, 21},
    };

    /** CMD[id] = {flags, waitAnim, icon, cost, phase0, ...}; null = no such command. */
    static final int[][] CMD = new int[274][];

    static {
        // Each row's first value is its id and the rest goes to CMD[id], so every CMD index is one
        // less than in ROWS: flags at 0, waitAnim 1, icon 2, cost 3, phases from 4. For example
        // {2, 0, 7, 3101, 0, 17, 26} gives CMD[2] = {0, 7, 3101, 0, 17, 26}. Ids must be below
        // 274, and a repeated id would replace the earlier row.
        for (int i = 0; i < ROWS.length; i++) {
            int[] row = ROWS[i];
            int[] c = new int[row.length - 1];
            System.arraycopy(row, 1, c, 0, c.length);
            CMD[row[0]] = c;
        }
    }

    /** Social reactions: {cmd, flagsOk, reactOk, effectOk, flagsNo, reactNo, threshold, gain}. */
    static final int[][] REACT = {
        {27, 0x8002, 118, -1, 0x8002, 118, -101, 0},
        {67, 1, 272, 51, 2, 273, -50, 5},
        {80, 1, 272, 51, 2, 273, -50, 5},
        {81, 1, 272, 51, 2, 273, -20, 5},
        {82, 1, 272, 51, 2, 273, -20, 5},
        {87, 1, 272, 51, 2, 273, 20, 10},
        {88, 1, 272, 51, 2, 273, 40, 10},
        {89, 1, 272, 51, 2, 273, 10, 5},
        {97, 1, 13, 51, 2, 273, -50, 5},
        {99, 1, 272, 51, 2, 273, 30, 10},
        {104, 1, 272, 51, 2, 273, 20, 10},
        {106, 1, 272, -1, 2, 273, -50, 3},
        {110, 0, -1, -1, 2, -1, 101, 10},
        {115, 0, -1, -1, 2, -1, 101, 10},
        {117, 1, 272, 51, 2, 273, 0, 5},
        {168, 1, 272, 51, 2, 273, 0, 5},
        {209, 1, 272, 51, 2, 273, 70, 20},
        {210, 1, 272, 51, 2, 273, 60, 15},
        {224, 1, 272, 51, 2, 273, -50, 5},
        {226, 1, 272, 51, 2, 273, -50, 5},
    };

    /** Looks: 10 options (gender, colour set 0, hair, sets 1..7) + rows 6 / 8 disabled. */
    static final byte[][] TEMPLATES = {
        {0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0},
        {1, 1, 1, 1, 1, 1, 2, 1, 0, 1, 0, 1},
        {0, 2, 2, 2, 2, 0, 0, 2, 3, 2, 1, 0},
        {1, 2, 0, 1, 0, 2, 3, 0, 0, 0, 0, 1},
    };

    /** Moodlet added while a need is below 20: hunger, energy, bladder, hygiene, social, fun. */
    static final int[] NEED_MOOD = {25, 22, 23, 27, -1, 28};

    static final int[] HOME = {0, 1, 1};
    static final int[] WAGE = {12, 10, 15};
    static final int NEAT = 0, SLOB = 1;
    /**
     * FULL is 100 need points in 16.16. DECAY is about -0.1 point per game minute, so a need falls
     * from 80 to 20 in about 600 game minutes.
     */
    static final int FULL = 100 << 16, DECAY = -6554;

    public int[] jobNames = {963, 1008, 1032};

    private final GameController controller;

    /**
     * counter[s] is {profession or -1, rank, on-duty value, shift start minute, hours worked at
     * this rank, unused here}. rel[own][src] stays within -100..100. mood[s] holds moodlet ids
     * with -1 for a free slot.
     */
    int[][] opts = new int[SIDES][10];
    int[][] counter = new int[SIDES][6];
    int[] bits = new int[SIDES];
    int[][] mood = new int[SIDES][16];
    /** game minute a moodlet ends, -1 = until removed */
    int[][] moodEnd = new int[SIDES][16];
    int[][] pair = new int[SIDES][2];
    int[][] rel = new int[SIDES][SIDES];
    /**
     * Needs are 16.16 in 0..FULL; a zero rate means DECAY applies.
     */
    int[] need = new int[6];
    int[] rate = new int[6];
    int gold;
    int[] count = new int[128];
    int[] traits = new int[5];
    int traitCount;
    int preset;
    /**
     * time counts game minutes from the start, clockMs the milliseconds not yet making a minute,
     * and playMs real play time.
     */
    int time;
    int clockMs;
    long marks;
    int[] eventCount = new int[128];
    int[] mapFlags = new int[3];
    int[] usedTypes = new int[4];
    int activeSide;
    boolean sleeping;
    int playMs;

    public Program(GameController controller) {
        this.controller = controller;
        // Setting controller first matters: startNew calls addMood, which asks the controller for
        // a Board.
        reset();
    }

    /**
     * cmd must have a CMD row; an id without one gives a null row here and in the getters below.
     */
    public static int iconFor(int cmd) { return CMD[cmd][2]; }

    /**
     * Only rows 0 and 118 in ROWS carry flag bit 2.
     */
    public static int animOf(int flags) { return (flags & 2) != 0 ? 3201 : 3200; }

    public final int[] getItemFlags(int cmd) { return CMD[cmd]; }

    public final int getWaitAnim(int cmd) { return CMD[cmd][1]; }

    public final int getCostOf(int cmd) { return CMD[cmd][3]; }

    /**
     * The phases start at index 4. For example, CMD[27] has 7 entries, so its duration is 3
     * phases: 16, 17, 20.
     */
    public final int getDuration(int cmd) { return CMD[cmd].length - 4; }

    public final int getPhaseAt(int cmd, int i) { return CMD[cmd][4 + i]; }

    /** Empty profile: looks of template 0, no life goal, no traits, then a new game. */
    public final void reset() {
        // Only the first 10 of each template's 12 bytes become options.
        for (int k = 0; k < 10; k++)
            opts[0][k] = TEMPLATES[0][k];
        preset = -1;
        traitCount = 0;
        startNew();
    }

    /** New game after create-a-sim: keeps the player's looks, life goal and traits. */
    public final void startNew() {
        for (int s = 0; s < SIDES; s++) {
            if (s > 0)
                for (int k = 0; k < 10; k++)
                    opts[s][k] = TEMPLATES[s][k];
            // A profession of -1 marks a side without a job; getRank answers 0 for it.
            counter[s] = new int[] {-1, 0, 0, 0, 0, 0};
            bits[s] = 0;
            for (int i = 0; i < 16; i++)
                mood[s][i] = -1;
            pair[s][0] = pair[s][1] = -1;
            for (int t = 0; t < SIDES; t++)
                rel[s][t] = 0;
        }
        // side 1 works in profession 1 (day shift), side 2 is unemployed
        counter[1][0] = 1;
        counter[1][1] = 1;
        for (int n = 0; n < 6; n++) {
            // Every need starts at 80 of 100.
            need[n] = 80 << 16;
            rate[n] = 0;
        }
        gold = 500;
        for (int i = 0; i < 128; i++)
            count[i] = eventCount[i] = 0;
        // Starting item counts, each indexed by item id.
        count[3] = 1;
        count[4] = 3;
        count[6] = 2;
        count[36] = 1;
        count[52] = 1;
        count[53] = 3;
        for (int i = 83; i <= 94; i++)
            count[i] = 1;
        // 480 minutes is 08:00 on day 0.
        time = 480;
        clockMs = 0;
        marks = 0;
        mapFlags = new int[3];
        usedTypes = new int[4];
        activeSide = 0;
        sleeping = false;
        playMs = 0;
        // Which one is added depends on the traits the player chose; sides 1 and 2 get fixed ones.
        if (indexOf(0, NEAT) != -1)
            addMood(0, 16, -1);
        if (indexOf(0, SLOB) != -1)
            addMood(0, 15, -1);
        addMood(1, 16, -1);
        addMood(2, 15, -1);
    }

    /** Clock, needs and moodlets; Board calls it every frame with the elapsed ms. */
    public final void update(int dt) {
        playMs += dt;
        // Sleep runs the clock ten times faster; playMs still counts real time. At dt = 50, one
        // game minute passes every 20 frames awake, or every 2 asleep.
        int ms = sleeping ? dt * 10 : dt;
        clockMs += ms;
        time += clockMs / 1000;
        clockMs %= 1000;
        for (int n = 0; n < 6; n++) {
            int old = need[n];
            // The product is taken in long so a large rate times ms cannot overflow. With DECAY
            // and ms = 50 the step is -6554 * 50 / 1000 = -327, truncated toward zero.
            addAmount(n, (int) ((long) (rate[n] != 0 ? rate[n] : DECAY) * ms / 1000));
            int id = NEED_MOOD[n];
            // Social (-1) has no moodlet. Below 20 points the moodlet is added or renewed without
            // end, and from 20 up it is cleared.
            if (id != -1) {
                if (need[n] < 20 << 16)
                    addMood(0, id, -1);
                else
                    clearSlot(0, id);
            }
            // Only the frame in which bladder reaches exactly 0 from above adds it, so staying at
            // 0 does not renew it.
            if (n == 2 && old > 0 && need[n] == 0)
                addMood(0, 30, time + 60); // embarrassed after an accident
        }
        // A timed moodlet ends once its end minute has been reached; -1 never expires.
        for (int s = 0; s < SIDES; s++)
            for (int i = 0; i < 16; i++)
                if (mood[s][i] != -1 && moodEnd[s][i] != -1 && moodEnd[s][i] <= time)
                    clearSlot(s, mood[s][i]);
    }

    /** Adds moodlet id to side s until game minute end (-1 = until removed), or renews it. */
    private void addMood(int s, int id, int end) {
        // An id already present only gets a new end minute and no Unit call. Otherwise the first
        // free slot is taken; with all 16 slots used the moodlet is silently dropped.
        int i = findSlot(s, id);
        if (i == -1) {
            if ((i = findSlot(s, -1)) == -1)
                return;
            mood[s][i] = id;
            Board board = controller.getPauseMenu();
            Unit u;
            if (board != null && (u = board.getUnitById(s)) != null)
                u.applyFlagsOn(id);
        }
        moodEnd[s][i] = end;
    }

    public final int slotAt(int i) { return mood[0][i]; }

    /**
     * Searching for -1 finds the first free slot.
     */
    public final int findSlot(int s, int id) {
        for (int i = 0; i < 16; i++)
            if (mood[s][i] == id)
                return i;
        return -1;
    }

    public final void clearSlot(int s, int id) {
        // Clearing an absent id does nothing and calls no Unit.
        int i = findSlot(s, id);
        if (i == -1)
            return;
        mood[s][i] = -1;
        Board board = controller.getPauseMenu();
        Unit u;
        if (board != null && (u = board.getUnitById(s)) != null)
            u.applyFlagsOff(id);
    }

    public final int findMarker(int id) { return findSlot(0, id); }

    public final void setSlots(int s, int a, int b) {
        pair[s][0] = a;
        pair[s][1] = b;
    }

    public final int getCounter(int s, int i) { return counter[s][i]; }

    /** Going off duty pays the player's hours; 16 hours at a rank earn the next one. */
    public final void setCounter(int s, int i, int v) {
        int[] c = counter[s];
        // Pay happens only when the player's on-duty value goes from positive to 0 while employed.
        // For example, a shift from minute 540 to 1020 is 8 hours; profession 1 at rank 1 earns 8
        // * 10 * 1 = 80 gold, and a second such shift brings the hours to 16, raising the rank to
        // 2. Partial hours are dropped and rank stops at 4.
        if (s == 0 && i == 2 && v == 0 && c[2] > 0 && c[0] != -1) {
            int hours = (time - c[3]) / 60;
            gold += hours * WAGE[c[0]] * c[1];
            c[4] += hours;
            if (c[4] >= 16 && c[1] < 4) {
                c[1]++;
                c[4] = 0;
            }
        }
        // The new value is stored after the pay, so c[2] and c[3] of the finished shift are read
        // before being replaced.
        c[i] = v;
    }

    public final int getRank(int s) { return counter[s][0] != -1 ? counter[s][1] : 0; }

    public final int getRankName(int r) { return 2030 + r; }

    public final int getLevel(int n) { return need[n]; }

    /**
     * The sum can go past FULL or below 0 and is clamped.
     */
    public final void addAmount(int n, int d) { need[n] = MathUtil.clamp(need[n] + d, 0, FULL); }

    /** Change of need n per game minute replacing the decay; 0 restores the decay. */
    public final void setRate(int n, int r) {
        rate[n] = r;
        if (n == 2 && r < 0)
            addMood(0, 24, time + 60); // a drink (phase 70) makes the sim fast
    }

    /** Player's mood: 2 * average need - 100, 16.16. */
    public final int getMood() {
        int sum = 0;
        for (int n = 0; n < 6; n++)
            sum += need[n];
        // The sum over 6 needs divided by 3 is twice the average. With all needs at 80, 480 / 3 -
        // 100 = 60 points.
        return sum / 3 - FULL;
    }

    public final int getGold() { return gold; }

    public final void addGold(int d) { gold += d; }

    public final int getCount(int k) { return count[k]; }

    public final void addCount(int k, int d) { count[k] += d; }

    public final boolean canSpend(int item) { return gold >= controller.getGameStats().getPrice(item); }

    public final boolean canSell(int item) { return count[item] > 0; }

    public final boolean canOpen() { return true; }

    public final boolean isFadeReady() { return true; }

    public final boolean canBuy() { return true; }

    public final boolean canUse() { return true; }

    public final int getTime() { return time; }

    public final boolean isNight() {
        // Hours 20:00 to 05:59 are night.
        int hour = time / 60 % 24;
        return hour >= 20 || hour < 6;
    }

    /** Wake-up time: the next 07:00. */
    public final int getWakeTime(int s) {
        // Start of the current day plus 420 minutes. At time 1500 (01:00 of day 1) this gives
        // 1860; at 1900 it is already past, so 3300. Exactly 07:00 also moves to the next day, and
        // s is not used.
        int t = time - time % 1440 + 420;
        return t > time ? t : t + 1440;
    }

    public final void setSleeping(boolean on) { sleeping = on; }

    public final boolean isTimeLocked() { return false; }

    /**
     * Whole minutes of real play, unaffected by the sleep speed-up.
     */
    public final int getPlayTime() { return playMs / 60000; }

    public final void addEvent(int n) { eventCount[n]++; }

    /**
     * A long shift uses only the low 6 bits of n, so just 0..63 name distinct marks.
     */
    public final boolean hasEvent(int n) { return (marks & 1L << n) != 0; }

    public final void markEvent(int n) { marks |= 1L << n; }

    public final void unlockFlag(int n) { marks &= ~(1L << n); }

    /**
     * The Board from getPauseMenu is used without a null test, so one must be open.
     */
    public final void notify(int n) { controller.getPauseMenu().queueChange(2100 + n, -1); }

    public final void setBits(int s, int m) { bits[s] |= m; }

    public final boolean checkFlag(int s, int m) { return (bits[s] & m) != 0; }

    public final void setEntityFlags(int map, int b) { mapFlags[map] |= b; }

    /**
     * 128 kinds in four 32-bit words: t = 37 sets bit 5 of word 1.
     */
    public final void rememberKind(int t) { usedTypes[t >> 5] |= 1 << (t & 31); }

    public final void setActive(int s) { activeSide = s; }

    public final int getTile(int s) { return s == 0 ? 0 : -1; }

    public final int getHomeMap(int s) { return HOME[s]; }

    public final int getSimName(int s) { return 2000 + s; }

    public final int getOwnerType(int s) { return s; }

    /** Persistent home slots are GameStats' (none known here). */
    public final int indexOf(Entity e) { return -1; }

    public final int getAmount(int slot) { return 0; }

    public final int getStance(int s) { return -1; }

    public final int getStanceIndex(int s) { return 0; }

    public final int getItemFlags2(int a, int b) { return 0; }

    public final boolean isStanceMoving(int s) { return false; }

    /**
     * Linear search; the first row with that command wins, and null means no reaction.
     */
    private static int[] reactRow(int cmd) {
        for (int i = 0; i < REACT.length; i++)
            if (REACT[i][0] == cmd)
                return REACT[i];
        return null;
    }

    /** Will own accept cmd from src: own's relationship to src reaches the threshold. */
    public final boolean tryInteract(int src, int own, int cmd) {
        int[] row = reactRow(cmd);
        // A threshold of 101 can never be met, since rel stays at most 100; -101 always is.
        return row != null && rel[own][src] >= row[6];
    }

    /** Reaction of own to cmd from src: r = {result flags, reaction cmd or -1, effect or -1}. */
    public final void computeCommand(int[] r, int src, int own, int cmd) {
        // r needs at least 3 entries.
        int[] row = reactRow(cmd);
        if (row == null) {
            r[0] = 0;
            r[1] = r[2] = -1;
            return;
        }
        boolean ok = tryInteract(src, own, cmd);
        // Offset 1 reads the accept columns and offset 4 the refuse ones; the effect exists only
        // on accept.
        int o = ok ? 1 : 4;
        r[0] = row[o];
        r[1] = row[o + 1];
        r[2] = ok ? row[3] : -1;
        int before = rel[own][src];
        // Both directions move by the same gain, each clamped on its own. For example, cmd 87
        // (threshold 20, gain 10) with rel at 25 is accepted, giving r = {1, 272, 51} and rel 35.
        int d = ok ? row[7] : -row[7];
        rel[own][src] = MathUtil.clamp(before + d, -100, 100);
        rel[src][own] = MathUtil.clamp(rel[src][own] + d, -100, 100);
        // Bit 0x40 marks crossing up to 50 and 0x20 falling below -50, both judged on own's view.
        if (before < 50 && rel[own][src] >= 50)
            r[0] |= 0x40;
        if (before >= -50 && rel[own][src] < -50)
            r[0] |= 0x20;
        // A zero gain (cmd 27) changes no need or moodlet. An accepted command involving the
        // player adds 20 social points.
        if ((src == 0 || own == 0) && row[7] != 0) {
            if (ok)
                addAmount(4, 20 << 16);
            else if (src == 0 && row[5] != -1)
                addMood(0, 29, time + 60); // offended by a refusal
        }
    }

    public final int getOption(int s, int k) { return opts[s][k]; }

    /**
     * Only the player's looks can be changed; other sides keep their template.
     */
    public final void setOption(int k, int v) { opts[0][k] = v; }

    public final byte[] getTemplate(int i) { return TEMPLATES[i]; }

    public final int getTemplateCount() { return TEMPLATES.length; }

    public final int getPresetCount() { return 4; }

    public final short getPresetName(int i) { return (short) (2040 + i); }

    public final int getPresetDescription(int i) { return 2050 + i; }

    public final void selectPreset(int i) { preset = i; }

    public final int getPreset() { return preset; }

    /** Traits (20, the player's; side is always 0). */
    public final short getItemName(int i) { return (short) (2010 + i); }

    /**
     * s is not used: only the player's trait list is searched.
     */
    public final int indexOf(int s, int item) {
        for (int i = 0; i < traitCount; i++)
            if (traits[i] == item)
                return i;
        return -1;
    }

    public final void add(int item) {
        // A sixth trait or a duplicate is ignored.
        if (traitCount < 5 && indexOf(0, item) == -1)
            traits[traitCount++] = item;
    }

    public final void remove(int item) {
        int i = indexOf(0, item);
        if (i == -1)
            return;
        traitCount--;
        // The tail moves left one place. From {a, b, c}, removing b leaves {a, c} counted, while
        // slot 2 keeps a stale c beyond traitCount.
        System.arraycopy(traits, i + 1, traits, i, traitCount - i);
    }

    public final int getSelectedCount() { return traitCount; }

    public final int getSelectedItem(int s, int pos) { return traits[pos]; }

    /**
     * Arrays are written without lengths, so a save is always 442 array ints plus the scalars:
     * 1805 bytes in all. load must read the same fields in this order.
     */
    public final void save(DataOutputStream out) throws IOException {
        for (int s = 0; s < SIDES; s++) {
            writeInts(out, opts[s]);
            writeInts(out, counter[s]);
            writeInts(out, mood[s]);
            writeInts(out, moodEnd[s]);
            writeInts(out, pair[s]);
            writeInts(out, rel[s]);
        }
        writeInts(out, bits);
        writeInts(out, need);
        writeInts(out, rate);
        writeInts(out, count);
        writeInts(out, traits);
        writeInts(out, eventCount);
        writeInts(out, mapFlags);
        writeInts(out, usedTypes);
        out.writeInt(gold);
        out.writeInt(traitCount);
        out.writeInt(preset);
        out.writeInt(time);
        out.writeInt(clockMs);
        out.writeLong(marks);
        out.writeInt(activeSide);
        out.writeBoolean(sleeping);
        out.writeInt(playMs);
    }

    /**
     * Array lengths decide how much is read, so they must match what save wrote. Moodlets go
     * straight into mood without the Unit calls addMood makes.
     */
    public final void load(DataInputStream in) throws IOException {
        for (int s = 0; s < SIDES; s++) {
            readInts(in, opts[s]);
            readInts(in, counter[s]);
            readInts(in, mood[s]);
            readInts(in, moodEnd[s]);
            readInts(in, pair[s]);
            readInts(in, rel[s]);
        }
        readInts(in, bits);
        readInts(in, need);
        readInts(in, rate);
        readInts(in, count);
        readInts(in, traits);
        readInts(in, eventCount);
        readInts(in, mapFlags);
        readInts(in, usedTypes);
        gold = in.readInt();
        traitCount = in.readInt();
        preset = in.readInt();
        time = in.readInt();
        clockMs = in.readInt();
        marks = in.readLong();
        activeSide = in.readInt();
        sleeping = in.readBoolean();
        playMs = in.readInt();
    }

    private static void writeInts(DataOutputStream out, int[] a) throws IOException {
        for (int i = 0; i < a.length; i++)
            out.writeInt(a[i]);
    }

    private static void readInts(DataInputStream in, int[] a) throws IOException {
        for (int i = 0; i < a.length; i++)
            a[i] = in.readInt();
    }
}
