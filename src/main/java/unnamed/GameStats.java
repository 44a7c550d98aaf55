package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The current map (tiles, objects, paths, projection) and the static game tables.
public final class GameStats {
    // tile flags: 1 solid, 16 indoor, 32 doorway (lot) / road (town)
    // map chars: '.' ground, '#' wall or building, 'o' indoor floor, '+' doorway / road
    private static final int[] SIZE = { 16, 16, 24 };
    /**
     * Each map is a square of SIZE[id] rows of SIZE[id] characters, read row by row, so each
     * string's length must be SIZE[id] squared (256, 256, 576).
     */
    private static final String[] TILES = {
        "................" +
        ".##############." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#oooooooooooo#." +
        ".#####+########." +
        "................" +
        "................" +
        "................" +
        "................",

        "................" +
        ".########......." +
        ".#oooooo#......." +
        ".#oooooo#......." +
        ".#oooooo#......." +
        ".#oooooo#......." +
        ".####+###......." +
        "................" +
        "................" +
        "................" +
        "................" +
        "................" +
        "................" +
        "................" +
        "................" +
        "................",

        "........................" +
        "........................" +
        "........................" +
        "...++++++++++++++++++..." +
        "...+................+..." +
        "...+................+..." +
        "...+................+..." +
        "...+................+..." +
        "...+................+..." +
        "...+....########....+..." +
        "...+....########....+..." +
        "...+....########....+..." +
        "...+....########....+..." +
        "...+....########....+..." +
        "...+................+..." +
        "...+................+..." +
        "...+................+..." +
        "...+................+..." +
        "...+................+..." +
        "...+................+..." +
        "...++++++++++++++++++..." +
        "........................" +
        "........................" +
        "........................"
    };

    // object rows per map: typeId, tileX, tileY, dir, side (owner, -1 none), link (row index, -1 none)
    private static final int[][] OBJECTS = {
        {
            2, 2, 2, 1, 0, -1,      // fridge
            13, 3, 2, 1, 0, -1,     // sink
            4, 5, 2, 1, 0, 3,       // desk -> chair
            3, 5, 3, 3, 0, 2,       // chair -> desk
            5, 7, 2, 1, 0, -1,      // computer
            15, 9, 2, 1, 0, -1,     // phone
            12, 11, 2, 1, 0, -1,    // tub
            10, 13, 2, 2, 0, -1,    // toilet
            11, 13, 4, 2, 0, -1,    // shower
            21, 13, 6, 2, 0, -1,    // misc object
            14, 13, 9, 2, 0, -1,    // bed
            6, 3, 7, 0, 0, -1,      // sofa
            7, 6, 7, 2, 0, -1,      // TV
            8, 2, 10, 3, 0, -1,     // stereo
            18, 6, 11, 1, 0, -1,    // door
            17, 3, 13, 0, 0, -1,    // garden
            22, 12, 13, 2, 0, -1,   // workbench
            19, 7, 15, 0, -1, -1    // exit marker
        },
        {
            10, 2, 2, 0, 1, -1,     // toilet
            11, 7, 2, 2, 1, -1,     // shower
            14, 7, 5, 2, 1, -1,     // bed
            18, 5, 6, 1, 1, -1,     // door
            16, 12, 4, 2, -1, -1,   // shop counter
            45, 12, 8, 2, -1, -1,   // stand
            19, 7, 15, 0, -1, -1    // exit marker
        },
        {
            24, 2, 8, 0, -1, -1,    // lot marker of map 0
            25, 21, 15, 0, -1, -1   // lot marker of map 1
        }
    };
    /**
     * Spawn tile x and y for each map, read at id << 1 and (id << 1) + 1.
     */
    private static final int[] SPAWN = { 7, 13, 7, 13, 3, 8 };

    // a town lot marker's typeId less this = the map id it leads to
    public static final int LOT_MARKER = 24;

    // per typeId: kind, layer (0 furniture, solid on the map; 1 walk-through), desire mask, menu
    private static final byte[] KIND = {
        0, 0, 13, 6, 5, 11, 9, 23, 18, 19, 7, 17, 3, 2, 8, 12, 14, 15, 10, 4, 20, 21, 22, 0, 24, 24,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16
    };
    /**
     * loadMap makes every layer-0 object's tile solid; layer-1 types such as the door and the exit
     * marker leave their tile walkable.
     */
    private static final byte[] LAYER = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    // the sink (13) answers no desire: washing hands does not clean a smelly sim (Unit's phase 35)
    private static final byte[] MASK = {
        0, 0, 2, 2, 0, (byte) 128, 0, 64, 64, 0, 8, 16, 16, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2
    };
    /**
     * A single empty menu shared by every type without commands, so getCommandMenu never returns
     * null.
     */
    private static final short[] NONE = {};
    private static final short[][] MENU = {
        { 21, 152, 267, 271 },                                      // 0 player's sim
        { 67, 97, 80, 81, 82, 87, 88, 89, 99, 104, 106, 110, 115, 117,
          118, 168, 209, 210, 224, 226, 262, 268 },                // 1 NPC sim
        { 141, 140, 265 },                                          // 2 fridge (141 first: autonomy eats)
        { 141, 162 },                                               // 3 chair
        { 231 },                                                    // 4 desk
        { 247, 240, 241, 242, 243, 244 },                           // 5 computer
        { 165, 230 },                                               // 6 sofa
        { 146, 147, 232 },                                          // 7 TV
        { 233, 234 },                                               // 8 stereo
        { 183 },                                                    // 9 puddle
        { 133 },                                                    // 10 toilet
        { 236 },                                                    // 11 shower
        { 237 },                                                    // 12 tub
        { 238 },                                                    // 13 sink
        { 135, 177 },                                               // 14 bed
        { 257, 258 },                                               // 15 phone
        { 248, 249, 250, 251, 252, 266 },                           // 16 shop counter
        { 253, 254, 255 },                                          // 17 garden
        { 174, 173 },                                               // 18 door
        { 245, 246 },                                               // 19 exit marker
        { 222 },                                                    // 20 gift
        { 27, 119, 122, 125, 127, 130, 131, 164, 167, 169, 184, 186, 203 }, // 21 misc object
        { 260, 261, 263, 264, 269, 270 },                           // 22 workbench
        NONE,
        { 246 }, { 246 },                                           // 24, 25 lot markers
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
        NONE, NONE, NONE, NONE, NONE,
        { 256 }                                                     // 45 stand
    };

    // use slots as tile offsets for an object facing dir 0 (+x); turn (dx,dy) by dir:
    // 1 -> (-dy,dx), 2 -> (-dx,-dy), 3 -> (dy,-dx)
    private static final int[] FRONT = { 1, 0 };
    private static final int[] ON = { 0, 0 };
    private static final int[] AROUND = { 1, 0, 0, 1, -1, 0, 0, -1 };
    /**
     * null for types with no use slot. The arrays are shared between types, so callers must not
     * write into them. For example, the door's slot 1 at (1,0) turned by dir 1 gives (0,1).
     */
    private static final int[][] SLOTS = {
        AROUND, AROUND, FRONT,
        { -1, 0 },          // chair: from behind, the sim then moves onto it
        { 2, 0 },           // desk: behind its chair
        FRONT, ON, FRONT, FRONT, AROUND, FRONT, ON, ON, FRONT, ON, FRONT, FRONT, FRONT,
        { -1, 0, 1, 0 },    // door: 0 inside, 1 outside (it faces out)
        ON, AROUND, FRONT, FRONT, null, ON, ON,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null,
        FRONT
    };

    // items (stock keys): id, price, sell price, eating rate (16.16 per game minute, 0 = default 7.0)
    private static final int[] ITEMS = {
        3, 10, 5, 0,
        4, 5, 2, 0,
        6, 15, 7, 655360,
        36, 20, 10, 0,
        52, 400, 200, 0,
        53, 30, 15, 0,
        83, 50, 25, 0, 84, 50, 25, 0, 85, 50, 25, 0, 86, 20, 10, 0,
        87, 60, 30, 0, 88, 40, 20, 0, 89, 40, 20, 0, 90, 25, 12, 0,
        91, 40, 20, 0, 92, 25, 12, 0, 93, 40, 20, 0, 94, 10, 5, 0
    };

    // template colours of the body PNGs' palettes: 8 categories x 4 shades (dark to light)
    public static final int[] TEMPLATE_COLORS = {
        0xA8785A, 0xD29B78, 0xF0B896, 0xFCD2B4,     // 0 skin
        0x3A200E, 0x5A361C, 0x7A4E2A, 0x9C6A3C,     // 1 hair
        0x7E7412, 0xAAA01E, 0xD2C832, 0xF0E650,     // 2 highlights
        0x1E4A82, 0x3066AA, 0x4B87D2, 0x6EAAF0,     // 3 top
        0xA9795B, 0xD39C79, 0xEFB997, 0xFBD3B5,     // 4 jacket
        0x26263E, 0x3C3C58, 0x525270, 0x6E6E8A,     // 5 trousers
        0x7A1E3C, 0xA02850, 0xC83C6E, 0xE66E96,     // 6 hat
        0x3A160C, 0x5A2618, 0x7A3624, 0x9A4A32      // 7 shoes
    };
    // colour id -> base colour; getColors gives its ramp
    private static final int[] BASE = {
        0xFFDCB1, 0xE5B887, 0xC68642, 0x8D5524, 0x5C3317,               // 0-4 skin
        0x1C1C1C, 0x4E3524, 0x8B5A2B, 0xD2A857, 0xB5472B, 0x9A9A9A,     // 5-10 hair
        0x3B6FB6, 0x3F8F4A, 0x6B4423, 0x5A5A5A,                         // 11-14 eyes
        0xC62828, 0x1565C0, 0x2E7D32, 0xF9A825, 0x6A1B9A,               // 15-24 clothes
        0xEF6C00, 0x37474F, 0xECEFF1, 0x212121, 0xAD1457
    };
    // colour choices per category; index 0 of sets 4 and 6 = off
    private static final int[][] COLOR_SETS = {
        { 0, 1, 2, 3, 4 },
        { 5, 6, 7, 8, 9, 10 },
        { 11, 12, 13, 14 },
        { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 },
        { 15, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 },
        { 16, 21, 23, 15, 17, 18, 19, 20, 22, 24 },
        { 16, 16, 21, 23, 15, 17, 18, 19, 20, 22, 24 },
        { 23, 13, 22, 15, 16 }
    };
    // option of the side that picks each category's colour
    private static final byte[] OPTION_OF = { 1, 3, 4, 5, 6, 7, 8, 9 };
    /**
     * One four-shade ramp per BASE colour, filled once by the static block below.
     */
    private static final int[][] RAMPS = new int[BASE.length][4];
    /**
     * Number of persistent home-lot slots, 4 ints each in placed.
     */
    private static final int PLACED = 8;

    static {
        for (int i = 0; i < BASE.length; i++) {
            // k runs 16, 8, 0, so the red, green and blue bytes are each shaded on their own.
            for (int k = 16; k >= 0; k -= 8) {
                int c = BASE[i] >> k & 255;
                // Every shade stays within 0..255, so no channel carries into its neighbour. A
                // channel of 200 gives shades 100, 150, 200 and 218.
                RAMPS[i][0] |= (c >> 1) << k;
                RAMPS[i][1] |= (c * 3 >> 2) << k;
                RAMPS[i][2] |= c << k;
                RAMPS[i][3] |= (c + (255 - c) / 3) << k;
            }
        }
    }

    private GameController controller;
    private int id;
    private int width;
    private int height;
    private byte[] tiles;
    /**
     * Tiles marked blocked; they stay marked until resetBlocked or the next loadMap.
     */
    private boolean[] marks;
    /**
     * Scratch tables for findPath, one entry per tile, reallocated by loadMap.
     */
    private int[] cost;
    private int[] prev;
    private boolean[] done;
    private int offsetX;
    private int offsetY;
    // objects placed on the home lot that persist: typeId (-1 free), tileX, tileY, dir
    private int[] placed = new int[PLACED * 4];

    /**
     * reset must run before loadMap(0). A fresh placed array is all zeros, which getObjects would
     * read as eight objects of type 0 at tile (0,0).
     */
    public GameStats(GameController controller) {
        this.controller = controller;
        reset();
        loadMap(0);
    }

    public final void reset() {
        // Only each slot's typeId is set to -1. The other three ints keep their values and are
        // still saved, but getObjects skips free slots.
        for (int i = 0; i < PLACED; i++)
            placed[i << 2] = -1;
    }

    public final void load(DataInputStream in) throws IOException {
        // One signed byte per int, matching save, so -1 round-trips. TypeIds and tile coordinates
        // must stay within -128..127.
        for (int i = 0; i < placed.length; i++)
            placed[i] = in.readByte();
    }

    public final void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < placed.length; i++)
            out.writeByte(placed[i]);
    }

    public final void loadMap(int id) {
        // id must be set before getObjects below, which picks its rows by this.id.
        this.id = id;
        // Maps are square: width and height both come from SIZE.
        int w = width = height = SIZE[id];
        int n = w * w;
        String s = TILES[id];
        // All per-tile tables are allocated fresh, so marks from the previous map are dropped.
        tiles = new byte[n];
        marks = new boolean[n];
        cost = new int[n];
        prev = new int[n];
        done = new boolean[n];
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Any other character, '.' included, gives 0, which is walkable ground.
            tiles[i] = (byte) (c == '#' ? 1 : c == 'o' ? 16 : c == '+' ? 32 : 0);
        }
        int[] rows = getObjects();
        for (int r = 0; r < rows.length; r += 6) {
            // Layer-0 objects add the solid bit to their tile's own flags. On the home lot this
            // includes the placed objects.
            if (LAYER[rows[r]] == 0)
                tiles[rows[r + 2] * w + rows[r + 1]] |= 1;
        }
    }

    public final int getId() {
        return id;
    }

    // rows of 6 ints (see OBJECTS); on the home lot the placed objects follow
    public final int[] getObjects() {
        // A new array is built on every call, and placed objects are appended only on map 0.
        int[] fixed = OBJECTS[id];
        int count = 0;
        if (id == 0) {
            for (int i = 0; i < PLACED; i++) {
                if (placed[i << 2] >= 0)
                    count++;
            }
        }
        int[] rows = new int[fixed.length + count * 6];
        System.arraycopy(fixed, 0, rows, 0, fixed.length);
        int r = fixed.length;
        // On other maps count is 0 and the loop does not run, so used slots never spill past the
        // fixed rows.
        for (int i = 0; count > 0 && i < PLACED; i++) {
            if (placed[i << 2] >= 0) {
                System.arraycopy(placed, i << 2, rows, r, 4);
                // Placed objects have no owner side and no link.
                rows[r + 4] = -1;
                rows[r + 5] = -1;
                r += 6;
            }
        }
        return rows;
    }

    public final int getSpawnX() {
        // Spawn positions are tile centres in world units.
        return tileCenterX(SPAWN[id << 1]);
    }

    public final int getSpawnY() {
        return tileCenterY(SPAWN[(id << 1) + 1]);
    }

    public final int tileFlags(int tx, int ty) {
        // Anything off the map reads as solid (flag 1).
        if (tx < 0 || ty < 0 || tx >= width || ty >= height)
            return 1;
        return tiles[ty * width + tx];
    }

    public final boolean isWalkable(int x, int y) {
        return (tileFlags(toTileX(x), toTileY(y)) & 1) == 0;
    }

    public final boolean isClear(int tx, int ty) {
        // Off-map tiles fail the flag test first, so marks is never indexed out of range.
        return (tileFlags(tx, ty) & 1) == 0 && !marks[ty * width + tx];
    }

    public final void resetBlocked() {
        for (int i = 0; i < marks.length; i++)
            marks[i] = false;
    }

    public final void markBlocked(int tx, int ty) {
        // Off-map tiles are ignored.
        if (tx >= 0 && ty >= 0 && tx < width && ty < height)
            marks[ty * width + tx] = true;
    }

    // tile centres after the start's tile up to the goal's; {} = no way or already there. Mode bits: 1 avoid the
    // marked tiles, 2 prefer roads (3 per step off the road); 4 town, 8 lot need nothing more
    public final int[] findPath(int sx, int sy, int gx, int gy, int mode) {
        // Dijkstra over the tile grid with a linear scan for the next tile, O(n²) for n tiles (576
        // at most). It returns {} when either end is off the map, when the goal is unreachable, or
        // when both ends share a tile.
        int w = width;
        int tx = toTileX(sx), ty = toTileY(sy), ux = toTileX(gx), uy = toTileY(gy);
        if (tx < 0 || ty < 0 || tx >= w || ty >= height || ux < 0 || uy < 0 || ux >= w || uy >= height)
            return new int[0];
        int start = ty * w + tx, goal = uy * w + ux;
        int n = tiles.length;
        // cost and done are reset on each call; prev is not. Only the chain from the goal is read,
        // and every link on it is written during this call.
        for (int i = 0; i < n; i++) {
            cost[i] = Integer.MAX_VALUE;
            done[i] = false;
        }
        cost[start] = 0;
        int cur = start;
        while (cur != goal) {
            done[cur] = true;
            int cx = cur % w, cy = cur / w;
            for (int d = 0; d < 4; d++) {
                int nx = cx + (d == 0 ? 1 : d == 2 ? -1 : 0), ny = cy + (d == 1 ? 1 : d == 3 ? -1 : 0);
                if (nx < 0 || ny < 0 || nx >= w || ny >= height)
                    continue;
                int next = ny * w + nx;
                int f = tiles[next];
                // The goal is entered even when it is solid or marked, so a path can end on a
                // piece of furniture. Every other such tile is skipped.
                if (next != goal && ((f & 1) != 0 || (mode & 1) != 0 && marks[next]))
                    continue;
                // Entering a tile costs 1, or 3 off the road when mode bit 2 is set. Two road
                // steps cost 2; two steps off the road cost 6.
                int c = cost[cur] + ((mode & 2) != 0 && (f & 32) == 0 ? 3 : 1);
                // Only a strictly cheaper cost replaces prev, so on ties the first neighbour found
                // (+x, +y, -x, -y) keeps the link.
                if (c < cost[next]) {
                    cost[next] = c;
                    prev[next] = cur;
                }
            }
            cur = -1;
            // Ties go to the lowest tile index.
            for (int i = 0; i < n; i++) {
                if (!done[i] && cost[i] != Integer.MAX_VALUE && (cur < 0 || cost[i] < cost[cur]))
                    cur = i;
            }
            // No reachable unfinished tile is left, so the goal cannot be reached.
            if (cur < 0)
                return new int[0];
        }
        int count = 0;
        // The step count is the length of the prev chain from the goal back to the start; the
        // start tile itself is left out.
        for (int i = goal; i != start; i = prev[i])
            count++;
        int[] path = new int[count << 1];
        // The path is filled from the back, so it runs from the start side to the goal.
        for (int i = goal; count > 0; i = prev[i]) {
            count--;
            path[count << 1] = tileCenterX(i % w);
            path[(count << 1) + 1] = tileCenterY(i / w);
        }
        return path;
    }

    public static int toTileX(int x) {
        // A tile is 1 << 19 world units. The arithmetic shift gives a negative tile for a negative
        // coordinate, which the bounds checks treat as off the map.
        return x >> 19;
    }

    public static int toTileY(int y) {
        return y >> 19;
    }

    public static int tileCenterX(int tx) {
        // Half a tile on: tile 2 gives 1048576 + 262144 = 1310720.
        return (tx << 19) + (1 << 18);
    }

    public static int tileCenterY(int ty) {
        return (ty << 19) + (1 << 18);
    }

    // isometric projection: a tile is 32x16 pixels
    public final int tileDistX(int x, int y) {
        // One tile along x (1 << 19) moves 16 pixels right and 8 down. One tile along y moves 16
        // left and 8 down, which gives the 32x16 diamond.
        return (x - y) >> 15;
    }

    public final int tileDistY(int x, int y) {
        return (x + y) >> 16;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    // camera offset in pixels, set by Board
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final int kindOf(int typeId) {
        // typeId must be 0..45; these tables are not range-checked.
        return KIND[typeId];
    }

    public final int layerOf(int typeId) {
        return LAYER[typeId];
    }

    public final int[] slotsOf(int typeId) {
        // May return null (no slot). The returned array is the table's own.
        return SLOTS[typeId];
    }

    // command menu of a type; [0] is what a sim does with it by itself
    public final short[] getCommandMenu(int typeId) {
        return MENU[typeId];
    }

    // desire bits the type answers
    public final int maskFor(int typeId) {
        // & 255 undoes the sign of the stored byte, so the computer's (byte) 128 reads back as
        // 128, not -128.
        return MASK[typeId] & 255;
    }

    // a persistent slot on the home lot for an object placed at world (x,y); -1 when full
    public final int getSlotFor(int typeId, int x, int y, int dir) {
        // Takes the first free slot without checking for an existing entry. It stores tile
        // coordinates, not world ones.
        for (int i = 0; i < PLACED; i++) {
            int k = i << 2;
            if (placed[k] < 0) {
                placed[k] = typeId;
                placed[k + 1] = toTileX(x);
                placed[k + 2] = toTileY(y);
                placed[k + 3] = dir;
                return i;
            }
        }
        return -1;
    }

    // the persistent slot of a placed object of that type at world (x,y), or -1
    public final int findPlaced(int typeId, int x, int y) {
        for (int i = 0; i < PLACED; i++) {
            int k = i << 2;
            // Matches on type and tile, so any world point inside the tile finds the slot.
            if (placed[k] == typeId && placed[k + 1] == toTileX(x) && placed[k + 2] == toTileY(y))
                return i;
        }
        return -1;
    }

    public final void freeSlot(int slot) {
        // slot must be 0..7, as returned by getSlotFor and findPlaced.
        placed[slot << 2] = -1;
    }

    // body sprite of an anim; the second layer is only the sim in the tub (anim 50), drawn at the tub
    public final int getAnimFrame(int stance, int anim, boolean second) {
        if (second && anim != 50)
            return 0;
        // stance * 64 + anim keeps stances apart only for anim below 64. Stance 1 with anim 50
        // gives sprite 2114.
        return 2000 + stance * 64 + anim;
    }

    // image of a second layer: the same sprite from every direction
    public final int getImageKind(int id, int dir) {
        // dir is ignored.
        return id;
    }

    // standing (0) and walking (1) have back views 61 and 62; the others are the same both ways
    public static int directionOf(int anim, boolean front) {
        if (front || anim < 0 || anim > 1)
            return anim;
        return anim + 61;
    }

    public final int[] getColorSet(int category) {
        return COLOR_SETS[category];
    }

    // 4 shades, dark to light
    public final int[] getColors(int colorId) {
        return RAMPS[colorId];
    }

    // from = template colours (0xFF00FF = skip, category off), to = the side's chosen ramps
    public final void fillPalette(int side, int[] from, int[] to) {
        Program program = controller.getQuestManager();
        // Fills 32 entries of from and to: 8 categories of 4 shades each, starting at c * 4.
        for (int c = 0; c < 8; c++) {
            int option = program.getOption(side, OPTION_OF[c]);
            int[] ramp = RAMPS[COLOR_SETS[c][option]];
            // Sets 4 and 6 still yield a ramp for option 0 (their first entry is duplicated), but
            // the template entries become 0xFF00FF, the skip value.
            boolean off = option == 0 && (c == 4 || c == 6);
            for (int i = 0; i < 4; i++) {
                from[(c << 2) + i] = off ? 0xFF00FF : TEMPLATE_COLORS[(c << 2) + i];
                to[(c << 2) + i] = ramp[i];
            }
        }
    }

    private int item(int item, int column) {
        // Linear search; an unknown item returns 0 for every column.
        for (int i = 0; i < ITEMS.length; i += 4) {
            if (ITEMS[i] == item)
                return ITEMS[i + column];
        }
        return 0;
    }

    public final int getPrice(int item) {
        return item(item, 1);
    }

    public final int getSellPrice(int item) {
        return item(item, 2);
    }

    public final int getEatRate(int item) {
        int rate = item(item, 3);
        // 458752 is 7.0 in 16.16 (7 << 16); item 6's 655360 is 10.0.
        return rate != 0 ? rate : 458752;
    }

    // the effect kind of an item used from the stock (83..94 are their own kind)
    public final int getActionKind(int item) {
        // Identity mapping, so getActionCost(kind) is the price of the item with that id.
        return item;
    }

    public final int getActionCost(int kind) {
        return getPrice(kind);
    }
}
