package unnamed;

// The game screen: a lot (or the town map) with its sims and objects, the cursor, the HUD, the
// messages and the dialogs. World units are 16.16, a tile is 8.0 = 1 << 19.
public class Board extends MenuScreen {
    // palette scratch of the body sheets (GameStats.fillPalette: template colours, the side's colours)
    public int[] pathX = new int[32];
    /**
     * Unit sprite palettes are filled into these by addUnit before the body sheets load.
     */
    public int[] pathY = new int[32];

    // texts: a command's name is NAME + cmd; the other texts sit in ids no menu command uses
    private static final int NAME = 2500;
    private static final int T_DAY = 2501;
    private static final int T_NEED = 2502;     // 2502..2507 hunger, energy, bladder, hygiene, social, fun
    private static final int T_NEEDS = 80;
    private static final int T_ITEMS = 2509;
    private static final int T_SAVE = 2510;
    private static final int T_LET_IN = 2511;
    private static final int T_SEND_AWAY = 2512;
    private static final int T_DOOR = 2513;
    private static final int T_TOWN = 2514;
    private static final int T_MONEY = 2515;
    private static final int T_JOB = 2516;
    private static final int T_FRIENDS = 2517;
    private static final int T_LIKES = 2518;
    private static final int T_COMING = 2519;
    private static final int T_BOUGHT = 2520;
    private static final int T_SOLD = 2522;
    private static final int T_NOTHING = 2523;
    private static final int T_ITEM = 2530;     // names of ITEMS, in their order
    // a type's name (GameStats' range): TYPE_NAME + typeId; a lot's name is its town marker's
    private static final int TYPE_NAME = 2300;

    // stock keys the shop sells (GameStats' item table)
    private static final int[] ITEMS = { 3, 4, 6, 36, 52, 53, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94 };
    // desire bit of each need: hunger 2, energy 4, bladder 8, hygiene 16, social 32, fun 64
    private static final int[] NEED_BIT = { 2, 4, 8, 16, 32, 64 };
    // what an NPC at home wants now and then (tired only at night: a bed means sleep till morning)
    private static final int[] NPC_BIT = { 2, 8, 16, 32, 64 };

    // Board's own dialogs beside Unit's 0..6
    private static final int ACTIONS = 7, GAME_MENU = 8, DOOR = 9, NEEDS = 10, PICK = 11;
    /**
     * Dialog rows beyond ROWS are dropped by addRow. rows[0] is the row count and rows[2] the
     * highlighted row, as addRow and handleInput read them.
     */
    private static final int ROWS = 24;

    private GameStats map;
    private Program program;
    private boolean town;
    private int mapW, mapH;
    private Unit[] units = new Unit[0];
    private Entity[] objects = new Entity[0];
    private Entity[] drawList = new Entity[0];
    private Entity cursor;
    private Entity selected;
    private Entity cameraTarget;
    private Entity gift;
    private int camX, camY;
    private int ms;
    private int idleMs;
    private int desireMs;
    private boolean fastForward;
    // game minute the player's absence (phase 44) ends, -1 none
    private int awayUntil = -1;
    private boolean accident;
    // next visit: game minute (-1 none) and side (0 = any)
    private int visitAt = -1;
    private int visitSide;
    private int[] arrived = new int[Program.SIDES];
    // a visitor waiting at the door for an answer, -1 none
    private int doorSide = -1;
    // argA of the player's last command issued here (the item of a buy / sell)
    private int item;

    // messages: shown one after another, MESSAGE_MS each
    private static final int MESSAGE_MS = 2500;
    private TextBuffer[] queue = new TextBuffer[8];
    private int queued;
    private int messageMs;
    private short[] lines = new short[6];
    // the HUD's fast-forward mark
    private static final TextBuffer FAST = new TextBuffer(">>");

    // floating "-§c" texts and short effects at world points
    private int[] floatX = new int[4], floatY = new int[4], floatMs = new int[4];
    private TextBuffer[] floatText = new TextBuffer[4];
    private Button[] floatFx = { new Button(), new Button(), new Button(), new Button() };

    // the open dialog: a list (rows as GameController lays them out, each row a command and an argument) or a text
    private int dialog = -1;
    private Entity dialogEntity;
    private boolean textBox;
    private short[] rows = new short[5 + ROWS];
    private TextBuffer[] labels = new TextBuffer[ROWS];
    private int[] rowCmd = new int[ROWS], rowArg = new int[ROWS];

    public Board(GameController game) {
        super(game);
    }

    // ---- the screen

    // param -1 from the main menu, 0 after travel; GameController's lot index says where:
    // >= 0 that lot (0 home) with the player at its spawn, -1 the town map from its source point
    public final void open(int param) {
        map = game.getGameStats();
        program = game.getQuestManager();
        int level = game.getLotIndex();
        town = level < 0;
        map.loadMap(town ? 2 : level);
        // The lot's size is the bounding box of tiles without flag 1 in the 64×64 grid, so
        // painting and the cursor stay inside it.
        mapW = mapH = 0;
        for (int ty = 0; ty < 64; ty++) {
            for (int tx = 0; tx < 64; tx++) {
                if ((map.tileFlags(tx, ty) & 1) == 0) {
                    mapW = Math.max(mapW, tx + 1);
                    mapH = Math.max(mapH, ty + 1);
                }
            }
        }
        int[] r = map.getObjects();
        // Six ints per object: [0] type, [1] and [2] tile, [3] direction, [4] passed on to reset,
        // [5] index of its linked object or negative for none.
        objects = new Entity[r.length / 6];
        for (int i = 0; i < objects.length; i++) {
            int k = i * 6;
            Entity e = new Entity(this);
            e.reset(GameStats.tileCenterX(r[k + 1]), GameStats.tileCenterY(r[k + 2]), r[k + 3], r[k], r[k + 4]);
            objects[i] = e;
        }
        // A second pass, because a link may point to a record further on.
        for (int i = 0; i < objects.length; i++) {
            if (r[i * 6 + 5] >= 0)
                objects[i].link = objects[r[i * 6 + 5]];
        }
        units = new Unit[0];
        selected = cameraTarget = gift = null;
        dialog = doorSide = awayUntil = visitAt = -1;
        fastForward = false;
        // an accident comes when the bladder runs out, not when it was already out
        accident = program.getLevel(2) == 0;
        queued = 0;
        cursor = new Entity(this);
        int x = town ? game.getSourceX() : map.getSpawnX();
        int y = town ? game.getSourceY() : map.getSpawnY();
        cursor.setPosition(x, y);
        // The player is always side 0 and the first unit added.
        Unit player = addUnit(x, y, 1, 0, 0);
        if (town) {
            Entity marker = findType(game.getTargetId());
            // On the town map the player heads for the marker of the travel target.
            if (marker != null)
                player.issueCommand(246, marker);
        } else {
            Entity door = findEntity(10);
            for (int s = 1; s < Program.SIDES; s++) {
                // Sims living on this lot start beside the door: its slot 0, moved to a free tile.
                if (program.getHomeMap(s) == level && door != null) {
                    int[] pos = scratch();
                    door.fillSlotPos(pos, 0);
                    pos = freeTile(pos[0], pos[1]);
                    addUnit(pos[0], pos[1], 1, 1, s);
                }
            }
            // The action chosen before travel runs once on arrival, aimed at the door.
            if (game.getPendingAction() >= 0)
                player.issueCommand(game.getPendingAction(), door);
            game.setPendingAction(-1);
            if (level == 0)
                visitAt = program.getTime() + 20;
        }
        game.setSoftKeys(8, 1024);
        // follow(1000) snaps the camera onto the cursor at once.
        updateCamera();
    }

    public final void close() {
        // the units leave the lot as if they walked off it: a visitor's welcome ends with the visit
        for (int i = 0; i < units.length; i++)
            units[i].remove();
        // dropRemoved also clears each visitor's welcome bit and releases its sprite images.
        dropRemoved();
        objects = new Entity[0];
        dialog = -1;
        game.releaseImages(0, 1023 | 261120, -1);
    }

    public final void resume() {
        game.setSoftKeys(dialog == -1 ? 8 : textBox ? 0 : 4, dialog == -1 ? 1024 : textBox ? 128 : 16);
    }

    public final void handleInput(int keys, int soft) {
        // Nothing is set up until open() has added the player.
        if (units.length == 0)
            return;
        // An open game menu takes all input; once it closes, resume() restores this screen's soft
        // keys.
        if (game.getMenuState() != -1) {
            game.handleMenuAction(keys, soft);
            if (game.getMenuState() == -1)
                resume();
            return;
        }
        if (keys != 0)
            idleMs = 0;
        if (dialog != -1) {
            if (textBox) {
                if (pressed(keys, soft, 4128, 128 | 4))
                    closeDialog();
            } else if (!game.handleVerticalNav(rows, keys)) {
                if (pressed(keys, soft, 4128, 16))
                    choose(rows[2]);
                else if (soft == 4)
                    back();
            }
            return;
        }
        Unit player = getPlayer();
        if (pressed(keys, soft, 8196, 0))
            moveCursor(0, -1);
        else if (pressed(keys, soft, 16640, 0))
            moveCursor(0, 1);
        else if (pressed(keys, soft, 32784, 0))
            moveCursor(-1, 0);
        else if (pressed(keys, soft, 65600, 0))
            moveCursor(1, 0);
        else if (pressed(keys, soft, 4128, 0))
            select(player);
        else if (soft == 1024)
            openGameMenu();
        else if (soft == 8 && !player.isAway())
            player.cancel();
    }

    public final void update(int dt) {
        if (units.length == 0)
            return;
        ms += dt;
        if (queued > 0 && (messageMs += dt) > MESSAGE_MS) {
            messageMs = 0;
            // The front message is dropped after MESSAGE_MS and the rest move up.
            System.arraycopy(queue, 1, queue, 0, --queued);
        }
        for (int i = 0; i < 4; i++) {
            if (floatMs[i] > 0)
                floatMs[i] -= dt;
            floatFx[i].update(dt);
        }
        // A visitor's ring is answered only when no dialog or menu is open.
        if (dialog == -1 && doorSide != -1 && game.getMenuState() == -1)
            openDoorPrompt();
        if (!isPaused()) {
            idleMs += dt;
            // Fast-forward runs game time 60 times faster than real time.
            program.update(fastForward ? dt * 60 : dt);
            // asked again by the sleeper each frame (requestAction); the absence runs fast to its end
            fastForward = getPlayer().isAway();
            for (int i = 0; i < units.length; i++) {
                Unit u = units[i];
                u.tick(dt);
                // an idle sim on its feet holds no slot (a finished command leaves its target's slot taken)
                if (u.getCommand() == 0 && u.getAction() == 0)
                    u.isTargetable(null);
                // two sims walking to meet each other chase each other's free side for ever: the later one waits
                Unit c = u.getChaseUnit();
                if (c != null && u.getPhase() == 16 && c.getPhase() == 16 && c.getChaseTarget() == u && u.side() > c.side())
                    u.issueCommand(0, null);
            }
            for (int i = 0; i < objects.length; i++)
                objects[i].advance(dt);
            // After the ticks, so sims removed this frame leave the list now.
            dropRemoved();
            live(dt);
        }
        // The camera keeps following while paused.
        follow(dt);
    }

    // the camera closes on a followed sim (the cursor takes its tile), else on the cursor; dt >= 167 closes the gap
    private void follow(int dt) {
        Entity t = cameraTarget != null ? cameraTarget : cursor;
        if (t != cursor)
            cursor.setPosition(GameStats.tileCenterX(GameStats.toTileX(t.x())), GameStats.tileCenterY(GameStats.toTileY(t.y())));
        // The camera is 16.16. ((w >> 1) - screen offset) is shifted as a whole: width 240 and
        // offset 40 aim at 80 << 16.
        camX = approach(camX, (game.canvas.getWidth() >> 1) - map.tileDistX(t.x(), t.y()) << 16, dt, 6);
        camY = approach(camY, (game.canvas.getHeight() >> 1) - map.tileDistY(t.x(), t.y()) << 16, dt, 6);
        map.setOffset(camX >> 16, camY >> 16);
    }

    // the player's absence, fast-forward, desires, visits and accidents
    private void live(int dt) {
        Unit player = getPlayer();
        int time = program.getTime();
        if (!player.isAway()) {
            awayUntil = -1;
        } else if (awayUntil < 0) {
            // An absence lasts 480 game minutes from when it is first seen.
            awayUntil = time + 480;
        } else if (time >= awayUntil) {
            awayUntil = -1;
            player.finishPhase();
        }
        // Desires are handed out once per 5000 ms of unpaused play.
        if ((desireMs += dt) >= 5000) {
            desireMs = 0;
            boolean night = program.isNight();
            for (int i = 0; i < units.length; i++) {
                Unit u = units[i];
                int side = u.side();
                if (side == 0) {
                    for (int n = 0; n < 6 && game.isVibrateOn(); n++) {
                        // Levels are 16.16 on a 0..100 scale: below 30 raises that need's desire.
                        if (program.getLevel(n) < 30 << 16)
                            u.addFlags(NEED_BIT[n]);
                    }
                } else if (program.getHomeMap(side) == map.getId()) {
                    // One desire tick in four, so about every 20 s.
                    if ((ms / 5000 & 3) == 0)
                        u.addFlags(NPC_BIT[GameController.randomRange(0, 4)]);
                    if (night)
                        u.addFlags(4);
                } else if (night || time - arrived[side] >= 120) {
                    // A visitor is told to leave at night or 120 game minutes after arriving.
                    u.addFlags(1);
                }
            }
        }
        if (!town && visitAt >= 0 && time >= visitAt && units.length < 4 && !player.isAway() && !fastForward
                && !program.isNight()) {
            int side = visitSide;
            // With no side asked for, the first side whose counter 2 is 0 comes.
            for (int s = 1; side == 0 && s < Program.SIDES; s++) {
                if (program.getCounter(s, 2) == 0)
                    side = s;
            }
            Entity gate = findEntity(4);
            if (side > 0 && getUnitById(side) == null && gate != null) {
                int[] pos = freeTile(gate.x(), gate.y());
                Unit v = addUnit(pos[0], pos[1], 3, 1, side);
                v.addFlags(32);
                arrived[side] = time;
                showNotice(T_COMING, program.getSimName(side));
            }
            // The visit time is cleared even when nobody could come, so it is not retried every
            // frame.
            visitAt = -1;
            visitSide = 0;
        }
        if (program.getLevel(2) > 0) {
            accident = false;
        } else if (!town && !accident && !player.isAway()) {
            accident = true;
            player.issueCommand(4, null);
        }
    }

    private void dropRemoved() {
        // Kept units are packed to the front in order; the array is trimmed only if one went.
        int n = 0;
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            if (!u.isRemoved()) {
                units[n++] = u;
                continue;
            }
            // A leaving sim frees the slot it held.
            u.isTargetable(null);
            int side = u.side();
            if (selected == u)
                selected = null;
            if (cameraTarget == u)
                cameraTarget = null;
            if (program.getHomeMap(side) != map.getId()) {
                // the welcome of a visitor lasts one visit
                program.bits[side] &= ~1;
                if (map.getId() == 0)
                    visitAt = program.getTime() + 240;
            }
            if (!town)
                game.releaseImages(0, 1023, u.getSpriteId());
        }
        if (n < units.length) {
            Unit[] list = new Unit[n];
            System.arraycopy(units, 0, list, 0, n);
            units = list;
        }
    }

    public final void paint(MediaHost g) {
        int w = game.canvas.getWidth(), h = game.canvas.getHeight();
        g.setColor(0x202A20);
        g.fillRect(0, 0, w, h);
        if (units.length == 0)
            return;
        int ox = map.getOffsetX(), oy = map.getOffsetY();
        for (int ty = 0; ty < mapH; ty++) {
            for (int tx = 0; tx < mapW; tx++) {
                int cx = GameStats.tileCenterX(tx), cy = GameStats.tileCenterY(ty);
                int sx = ox + map.tileDistX(cx, cy), sy = oy + map.tileDistY(cx, cy);
                // Tiles are 32×16 diamonds; those entirely off screen are skipped.
                if (sx < -16 || sx > w + 16 || sy < -8 || sy > h + 8)
                    continue;
                int f = map.tileFlags(tx, ty);
                g.setColor((f & 16) != 0 ? 0xC8B58A : (f & 32) != 0 ? 0x8C8C8C
                        : (f & 1) != 0 && objectAt(tx, ty, -1) == null ? 0x6B4A3A : 0x6DA34D);
                g.fillTriangle(sx - 16, sy, sx + 16, sy, sx, sy - 8);
                g.fillTriangle(sx - 16, sy, sx + 16, sy, sx, sy + 8);
            }
        }
        int cx = ox + map.tileDistX(cursor.x(), cursor.y()), cy = oy + map.tileDistY(cursor.x(), cursor.y());
        g.setColor(0xFFFF40);
        g.drawLine(cx - 16, cy, cx, cy - 8);
        g.drawLine(cx, cy - 8, cx + 16, cy);
        g.drawLine(cx + 16, cy, cx, cy + 8);
        g.drawLine(cx, cy + 8, cx - 16, cy);
        // floor things first, then furniture and sims back to front
        int n = 0;
        // Grows with 4 spare places so a sim or gift added later does not force a new array at
        // once.
        if (drawList.length < objects.length + units.length)
            drawList = new Entity[objects.length + units.length + 4];
        for (int i = 0; i < objects.length; i++) {
            // Objects on layers other than 0 are drawn at once, under everything sorted.
            if (objects[i].layer() != 0)
                objects[i].render(g, flip(objects[i]));
            else
                drawList[n++] = objects[i];
        }
        for (int i = 0; i < units.length; i++)
            drawList[n++] = units[i];
        // Insertion sort by depth: stable, and cheap when the order barely changes between frames.
        for (int i = 1; i < n; i++) {
            Entity e = drawList[i];
            int j = i;
            for (; j > 0 && depth(drawList[j - 1]) > depth(e); j--)
                drawList[j] = drawList[j - 1];
            drawList[j] = e;
        }
        for (int i = 0; i < n; i++)
            drawList[i].render(g, flip(drawList[i]));
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            u.renderOutline(g, flip(u));
            int sx = ox + map.tileDistX(u.x(), u.y()), sy = oy + map.tileDistY(u.x(), u.y());
            int fx = u.getEffect();
            if (fx != -1)
                Gfx.drawSprite(g, fx, ms / 150 % Gfx.getFrameCount(fx), sx, sy);
            if (u.getButton(1).isActive())
                Gfx.drawButton(g, u.getButton(1), sx, sy);
        }
        for (int i = 0; i < 4; i++) {
            int sx = ox + map.tileDistX(floatX[i], floatY[i]), sy = oy + map.tileDistY(floatX[i], floatY[i]);
            if (floatMs[i] > 0)
                game.drawTextBlock(floatText[i], 0, sx, sy - 40 - (1500 - floatMs[i]) / 50, 33);
            if (floatFx[i].isActive())
                Gfx.drawButton(g, floatFx[i], sx, sy);
        }
        paintStatus(g, w, h);
        // Only one overlay is drawn: the game menu, else the text box, else the list.
        if (game.getMenuState() != -1)
            game.renderMenu(g);
        else if (dialog != -1 && textBox)
            paintDialog(g);
        else if (dialog != -1)
            paintMenu(g, rows, 1, labels);
        game.paintHud(g);
    }

    // the HUD (clock, money, needs), the name under the cursor and the message shown
    private void paintStatus(MediaHost g, int w, int h) {
        g.setColor(0x23467E);
        g.fillRect(0, 0, w, 30);
        game.drawTextBlock(clockText(), 0, 4, 2, 20);
        TextBuffer money = game.allocText();
        game.appendIntWithSep(program.getGold());
        game.drawTextBlock(money, 0, w - 4, 2, 24);
        if (fastForward)
            game.drawTextBlock(FAST, 0, w >> 1, 2, 17);
        // Six bars across the top. Width 240 gives bw = 39: bars 35 px long, a level of 50 fills
        // 17 px.
        int bw = (w - 4) / 6;
        for (int i = 0; i < 6; i++) {
            int level = program.getLevel(i) >> 16;
            g.setColor(0x101010);
            g.fillRect(4 + i * bw, 21, bw - 4, 6);
            g.setColor(level < 30 ? 0xD03020 : level < 60 ? 0xE0C020 : 0x40C040);
            g.fillRect(4 + i * bw, 21, (bw - 4) * level / 100, 6);
        }
        Entity e = dialog == -1 ? entityAt(GameStats.toTileX(cursor.x()), GameStats.toTileY(cursor.y())) : null;
        // The player under the cursor shows the slot text instead of a name.
        if (e != null && e.side() == 0 && e instanceof Unit)
            game.drawTextBlock(game.getSlotText(), 0, w >> 1, 33, 17);
        else if (e != null)
            game.drawText(nameOf(e), 0, w >> 1, 33, 17);
        if (queued > 0) {
            TextBuffer t = queue[0];
            // getLineSpacing sets font 1 for the wrapping and the lines
            int lh = game.getLineSpacing(1);
            Assets.wrapText(t, lines, w - 24);
            int bh = lines[0] * lh + 8;
            // The message panel sits 21 px above the bottom edge.
            int y = h - 15 - 6 - bh;
            paintPanel(g, 6, y, w - 12, bh);
            Assets.prepareText();
            Assets.drawLines(t, lines, 1, lines[0], 12, y + 4, 20);
        }
    }

    private TextBuffer clockText() {
        int t = program.getTime();
        TextBuffer b = game.allocText();
        game.appendText(T_DAY);
        b.append(" ");
        // Time is in game minutes, 1440 a day, and days count from 1.
        game.appendInt(t / 1440 + 1);
        b.append(" ");
        game.appendTime(t % 1440);
        return b;
    }

    private static boolean flip(Entity e) {
        return e.getDirection() == 1 || e.getDirection() == 2;
    }

    private static int depth(Entity e) {
        // The integer part of x + y orders entities back to front; pose breaks ties between
        // entities on the same spot.
        return (e.x() + e.y() >> 16) + e.getPose();
    }

    // ---- the cursor and the player's choices

    private void moveCursor(int dx, int dy) {
        int tx = GameStats.toTileX(cursor.x()) + dx, ty = GameStats.toTileY(cursor.y()) + dy;
        // The cursor stays inside the map's bounding box. Moving it by hand stops following a sim.
        if (tx >= 0 && ty >= 0 && tx < mapW && ty < mapH) {
            cameraTarget = null;
            cursor.setPosition(GameStats.tileCenterX(tx), GameStats.tileCenterY(ty));
        }
    }

    // fire: an interaction menu for the sim or object under the cursor, else walk there
    private void select(Unit player) {
        if (player.isAway())
            return;
        int tx = GameStats.toTileX(cursor.x()), ty = GameStats.toTileY(cursor.y());
        Entity e = entityAt(tx, ty);
        if (e != null) {
            openActions(e);
        } else if (map.isWalkable(cursor.x(), cursor.y())) {
            // A free tile only counts when it is walkable.
            player.startCommand(1, null, cursor.x(), cursor.y());
        }
    }

    private void openActions(Entity e) {
        short[] menu = map.getCommandMenu(e.typeId());
        openList(ACTIONS, e, nameOf(e));
        for (int i = 0; i < menu.length; i++) {
            if (offered(menu[i]))
                addRow(game.getText(NAME + menu[i]).copy(), menu[i], 0);
        }
        // With no command to offer, no menu opens and nothing is selected.
        if (rows[0] == 0) {
            closeDialog();
            return;
        }
        selected = e;
    }

    // the job commands that fit: join (240-242) without a job, quit and shift (243, 244) with one,
    // go to work (245) when off duty
    private boolean offered(int cmd) {
        // Counter (0, 0) is -1 while the player has no job.
        boolean employed = program.getCounter(0, 0) != -1;
        return cmd == 245 ? getPlayer().isOffDuty() : cmd >= 240 && cmd <= 242 ? !employed
                : cmd == 243 || cmd == 244 ? employed : true;
    }

    // the list of what goes with a command: items to buy, sell or use, friends to invite
    private void openPick(int cmd, Entity e, int title) {
        openList(PICK, e, title);
        // Invite lists only sims not already on this lot.
        if (cmd == 257) {
            for (int s = 1; s < Program.SIDES; s++) {
                if (getUnitById(s) == null)
                    addRow(game.getText(program.getSimName(s)).copy(), cmd, s);
            }
        }
        // Buy lists every item at its price. Sell lists owned items at their sell price. Other
        // picks list owned items with keys from 83 up, by name.
        for (int i = 0; i < ITEMS.length && cmd != 257; i++) {
            int it = ITEMS[i];
            if (cmd == 248)
                addRow(priced(it, map.getPrice(it)), cmd, it);
            else if (program.getCount(it) > 0 && (cmd == 249 || it >= 83))
                addRow(cmd == 249 ? priced(it, map.getSellPrice(it)) : game.getText(T_ITEM + i).copy(), cmd, it);
        }
        if (rows[0] == 0)
            openText(PICK, game.getText(T_NOTHING).copy(), title);
    }

    private TextBuffer priced(int it, int price) {
        TextBuffer b = game.getText(itemName(it)).copy();
        b.append(" ");
        // Makes b the text appendIntWithSep writes into.
        game.setCurrentText(b);
        game.appendIntWithSep(price);
        return b;
    }

    private static int itemName(int it) {
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i] == it)
                return T_ITEM + i;
        }
        return T_NOTHING;
    }

    private void openGameMenu() {
        openList(GAME_MENU, null, 17);
        addRow(game.getText(27).copy(), 0, 0);
        addRow(game.getText(T_NEEDS).copy(), 1, 0);
        addRow(game.getText(T_ITEMS).copy(), 2, 0);
        addRow(game.getText(44).copy(), 3, 0);
        addRow(game.getText(T_SAVE).copy(), 4, 0);
    }

    private void openDoorPrompt() {
        Unit v = getUnitById(doorSide);
        // Cleared first so the prompt opens once. A visitor who already left gets none.
        doorSide = -1;
        if (v == null)
            return;
        openList(DOOR, v, T_DOOR);
        int name = program.getSimName(v.side());
        addRow(game.getText(T_LET_IN).format(game.getText(name)), 1, v.side());
        addRow(game.getText(T_SEND_AWAY).format(game.getText(name)), 0, v.side());
        selected = v;
    }

    private void openList(int id, Entity e, int title) {
        dialog = id;
        dialogEntity = e;
        textBox = false;
        // Resets the list, so rows[0] counts from 0 again.
        GameController.setRowHeader(rows, title, 8);
        game.setSoftKeys(4, 16);
    }

    private void addRow(TextBuffer label, int cmd, int arg) {
        int i = rows[0];
        if (i < ROWS) {
            labels[i] = label;
            rowCmd[i] = cmd;
            rowArg[i] = arg;
            GameController.appendRowValue(rows, i);
        }
    }

    private void openText(int id, TextBuffer body, int title) {
        dialog = id;
        textBox = true;
        game.setStringRegRaw(-12, body);
        setDialog(-12, title);
        game.setSoftKeys(0, 128);
    }

    private void closeDialog() {
        dialog = -1;
        dialogEntity = null;
        selected = null;
        game.setSoftKeys(8, 1024);
    }

    // back out of a dialog: a visitor not answered is sent away
    private void back() {
        // Row 1 is "send away".
        if (dialog == DOOR)
            choose(1);
        else
            closeDialog();
    }

    private void choose(int row) {
        int id = dialog, cmd = rowCmd[row], arg = rowArg[row];
        Entity e = dialogEntity;
        // Fields are read before the dialog closes, so the choice may open a new dialog.
        closeDialog();
        Unit player = getPlayer();
        switch (id) {
            case 0:
                if (cmd == 1) {
                    // item is the argument of the command that opened this confirmation.
                    int price = map.getPrice(item);
                    program.addGold(-price);
                    program.addCount(item, 1);
                    spendAt(player.x(), player.y(), price);
                    showNotice(T_BOUGHT, itemName(item));
                }
                break;
            case 5:
                if (cmd == 1) {
                    program.addCount(item, -1);
                    program.addGold(map.getSellPrice(item));
                    showNotice(T_SOLD, itemName(item));
                }
                break;
            case 6:
                if (cmd == 1)
                    travel(arg);
                break;
            case DOOR:
                if (cmd == 1) {
                    // welcome: the door opens and the visitor walks in, two tiles past the door so as not
                    // to stand on the one tile through which the doorway is reached from inside
                    program.setBits(arg, 1);
                    Entity door = findEntity(10);
                    if (door != null) {
                        door.queueCommand(171, e);
                        int[] pos = scratch();
                        door.fillSlotPos(pos, 0);
                        ((Unit) e).startCommand(1, null, 2 * pos[0] - door.x(), 2 * pos[1] - door.y());
                    }
                } else {
                    ((Unit) e).addFlags(256);
                }
                break;
            case GAME_MENU:
                if (cmd == 1)
                    openNeeds();
                else if (cmd == 2)
                    openPick(259, null, NAME + 259);
                else if (cmd == 3)
                    game.setMenuState(1);
                else if (cmd == 4) {
                    // close() must run before flushProgress, or an unanswered visitor's welcome
                    // would be saved.
                    close(); // the units leave first, so no visitor's welcome is saved
                    game.flushProgress();
                    game.setPending(1, -1);
                }
                break;
            default:
                if ((cmd == 248 || cmd == 249 || cmd == 257) && id == ACTIONS) {
                    openPick(cmd, e, NAME + cmd);
                } else if (cmd > 1) {
                    // Command 141 spends one of item 6 when one is owned.
                    if (cmd == 141 && program.getCount(6) > 0) {
                        arg = 6;
                        program.addCount(6, -1);
                    } else if (cmd == 255) {
                        arg = 4;
                    }
                    item = arg;
                    // Aimed at self, the command gets no target. Going to work (245) targets the
                    // gate (kind 4).
                    player.startCommand(cmd, e == player ? null : cmd == 245 ? findEntity(4) : e, arg, 0);
                }
                break;
        }
    }

    private void openNeeds() {
        TextBuffer b = new TextBuffer();
        game.setCurrentText(b);
        for (int n = 0; n < 6; n++) {
            b.append(game.getText(T_NEED + n));
            b.append(" ");
            // Levels are 16.16; the integer part is shown.
            game.appendInt(program.getLevel(n) >> 16);
            b.append("\n");
        }
        openText(NEEDS, b, T_NEEDS);
    }

    // leave this lot for the town map (dest -1) or, through it, for lot dest: the player starts
    // at this lot's town marker (the cursor's place is GameController's source) and drives to dest's
    private void travel(int dest) {
        int here = map.getId();
        // Reads the town map only for its markers, then reloads this lot. The target is null if
        // dest has no marker.
        map.loadMap(2);
        int[] r = map.getObjects();
        Entity to = null;
        for (int k = 0; k < r.length; k += 6) {
            int lot = r[k] - GameStats.LOT_MARKER;
            int x = GameStats.tileCenterX(r[k + 1]), y = GameStats.tileCenterY(r[k + 2]);
            if (lot == here)
                cursor.setPosition(x, y);
            if (lot == dest) {
                to = new Entity(this);
                to.reset(x, y, r[k + 3], r[k], r[k + 4]);
            }
        }
        map.loadMap(here);
        game.setTarget(to);
        game.setPending(2, 0);
    }

    // ---- what Unit calls

    public static int cellsFor(int stance) {
        // Bit mask of the image cells for a stance: stance 2 gives 4.
        return 1 << stance;
    }

    public final Entity getCursor() {
        return cursor;
    }

    // a gift (type 20) next to the player: the target of command 222
    public final Entity spawnGift() {
        // Only one gift exists at a time: a new one replaces the old.
        if (gift != null)
            detach(gift);
        Unit p = getPlayer();
        // One tile (8.0 = 1 << 19) east of the player, or the nearest free tile to that.
        int[] pos = freeTile(p.x() + (1 << 19), p.y());
        gift = new Entity(this);
        gift.reset(pos[0], pos[1], 0, 20, 0);
        attach(gift);
        return gift;
    }

    public final boolean isTownMap() {
        return town;
    }

    public final Entity findEntity(int kind) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].getKind() == kind)
                return objects[i];
        }
        return null;
    }

    public final Entity getSelectedEntity() {
        return selected;
    }

    // the player has not pressed a key for 10 s
    public final boolean isPlayerIdle() {
        return idleMs > 10000;
    }

    public final Unit getUnitById(int side) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].side() == side)
                return units[i];
        }
        return null;
    }

    public final Unit[] getUnits() {
        return units;
    }

    // an object answering desire bit b, one with a free slot first
    public final Entity findEntityFlag(int b) {
        Entity found = null;
        for (int i = 0; i < objects.length; i++) {
            Entity e = objects[i];
            if ((map.maskFor(e.typeId()) & b) != 0) {
                if (e.findSlot(e.x(), e.y(), true, null) != -1)
                    return e;
                if (found == null)
                    found = e;
            }
        }
        return found;
    }

    public final boolean isBlocked(int layer, int x, int y) {
        return objectAt(GameStats.toTileX(x), GameStats.toTileY(y), layer) != null;
    }

    // the player's HUD images of stance st (-1 none)
    public final void loadHudImages(int st) {
        if (st >= 0)
            game.loadImagesAll(0, 1 << 10 + st, null, null, 0);
    }

    public final Entity getCameraTarget() {
        return cameraTarget;
    }

    public final void setCameraTarget(Entity e) {
        cameraTarget = e;
    }

    public final void updateCamera() {
        follow(1000);
    }

    // 2: text t about side's sim; 3: side's sim likes the player
    public final void postEvent(int type, int t, int side) {
        showNotice(type == 3 ? T_LIKES : t, program.getSimName(side));
    }

    public final void setMessage(int t) {
        push(game.getText(t).copy());
    }

    public final boolean isPaused() {
        return dialog != -1 || game.getMenuState() != -1;
    }

    public final boolean hasCommandPending() {
        return isPaused() || selected != null;
    }

    // fast-forward while the player sleeps or is away
    public final void requestAction() {
        // update() resets fastForward each frame, so this must be called every frame to keep it
        // on.
        fastForward = true;
    }

    public final boolean isBattleOver() {
        return false;
    }

    // the plumbob over the player's head
    public final void drawPlumbob(MediaHost g, int x, int y) {
        paintMarker(g, x, y - 10);
    }

    public final Unit getPlayer() {
        return getUnitById(0);
    }

    public final boolean isFreeMode() {
        return !town;
    }

    public final void placeBuilding(int type, int x, int y, int dir, int slot) {
        Entity e = new Entity(this);
        e.reset(x, y, dir, type, -1);
        attach(e);
    }

    // told by Unit; nothing on this screen depends on it
    public final void unlockAll() {
    }

    // a visitor rang: ask the player
    public final void setFollower(int side) {
        doorSide = side;
    }

    // the player picked e up (mop, pick up, put away): it goes, its type into the stock
    public final void attachEntity(Entity e) {
        detach(e);
        // At home the object's placement record is freed too, so it is not placed again.
        int slot = map.getId() == 0 ? map.findPlaced(e.typeId(), e.x(), e.y()) : -1;
        if (slot >= 0)
            map.freeSlot(slot);
        program.addCount(e.typeId(), 1);
    }

    // told by Unit; nothing on this screen depends on them
    public final void broadcast() {
    }

    public final void setStatus(int s) {
    }

    // 27: the relationship of a sim and the source passed 50
    public final void onEvent(int type, Unit source, Entity e) {
        if (type == 27) {
            TextBuffer[] two = { game.getText(program.getSimName(source.side())), game.getText(program.getSimName(e.side())) };
            push(game.getText(T_FRIENDS).format(two));
        }
    }

    public final void placeEffect(int x, int y, int fx, int unused) {
        int i = freeFloat();
        floatX[i] = x;
        floatY[i] = y;
        floatFx[i].setAnimation(fx, 20);
    }

    public final void queueChange(int t, int v) {
        push(game.getText(t).copy());
    }

    public final void openDialog(int id, Entity e) {
        switch (id) {
            case 0:
            case 5:
                openList(id, e, id == 0 ? 28 : 29);
                addRow(priced(item, id == 0 ? map.getPrice(item) : map.getSellPrice(item)), 1, 0);
                addRow(game.getText(20).copy(), 0, 0);
                break;
            case 1:
                openList(1, e, NAME + 247);
                for (int cmd = 240; cmd <= 245; cmd++) {
                    if (offered(cmd))
                        addRow(game.getText(NAME + cmd).copy(), cmd, 0);
                }
                addRow(game.getText(31).copy(), 0, 0);
                break;
            case 2: {
                TextBuffer b = game.getText(T_MONEY).copy();
                b.append(" ");
                game.setCurrentText(b);
                game.appendIntWithSep(program.getGold());
                b.append("\n");
                b.append(game.getText(T_JOB));
                b.append(" ");
                int job = program.getCounter(0, 0);
                b.append(game.getText(job == -1 ? 1221 : program.jobNames[job]));
                if (job != -1) {
                    b.append(", ");
                    b.append(game.getText(program.getRankName(program.getRank(0))));
                }
                b.append("\n");
                b.append(clockText());
                openText(2, b, NAME + 250);
                break;
            }
            case 3:
                openPick(248, e, NAME + 251);
                break;
            case 4:
                openPick(259, null, NAME + 252);
                break;
            case 6:
                // On the town map a lot's marker travels straight there. A lot other than home
                // queues action 174 for arrival.
                if (town) {
                    int lot = e.typeId() - GameStats.LOT_MARKER;
                    game.setLotIndex(lot);
                    game.setPendingAction(lot != 0 ? 174 : -1);
                    game.setPending(2, 0);
                    break;
                }
                openList(6, e, NAME + 246);
                addRow(game.getText(T_TOWN).copy(), 1, -1);
                // Only lots 0 and 1 are offered, never the current one.
                for (int lot = 0; lot < 2; lot++) {
                    if (lot != map.getId())
                        addRow(game.getText(TYPE_NAME + GameStats.LOT_MARKER + lot).copy(), 1, lot);
                }
                addRow(game.getText(31).copy(), 0, 0);
                break;
        }
    }

    // text t with the value v (money) for %1
    public final void showMessage(int t, int v) {
        TextBuffer value = game.allocText();
        game.appendIntWithSep(v);
        push(game.getText(t).format(value));
    }

    // visit of side a, asked for on the phone
    public final void setFollowerKind(int cmd, int a) {
        visitSide = a;
        // The asked-for visit comes 30 game minutes later.
        visitAt = program.getTime() + 30;
        showNotice(T_COMING, program.getSimName(a));
    }

    // told by Unit; nothing on this screen depends on it
    public final void setSlotAction(int slot, int amount, boolean on) {
    }

    // a floating "-§c" over the payer
    public final void spendAt(int x, int y, int c) {
        int i = freeFloat();
        floatX[i] = x;
        floatY[i] = y;
        floatMs[i] = 1500;
        floatText[i] = game.allocText();
        game.appendIntWithSep(-c);
        // The float keeps its own copy of the text.
        floatText[i] = floatText[i].copy();
    }

    public final void selectEntity(Entity e) {
        selected = e;
    }

    public final void clearSelection() {
        selected = null;
    }

    // clears the selection and brings the cursor back to the player
    public final void resetSelection() {
        selected = null;
        cameraTarget = null;
        Unit p = getPlayer();
        cursor.setPosition(GameStats.tileCenterX(GameStats.toTileX(p.x())), GameStats.tileCenterY(GameStats.toTileY(p.y())));
    }

    // text t with the name nameT for %1
    public final void showNotice(int t, int nameT) {
        push(game.getText(t).format(game.getText(nameT)));
    }

    public final boolean hasBoost() {
        return false;
    }

    // told by Unit; nothing on this screen depends on it
    public final void setCarried(Entity e) {
    }

    // ---- helpers

    private void push(TextBuffer t) {
        if (queued == queue.length) {
            // When full the oldest message goes and the timer restarts, so the new front is shown
            // for a full MESSAGE_MS.
            System.arraycopy(queue, 1, queue, 0, --queued);
            messageMs = 0;
        }
        queue[queued++] = t;
    }

    private int freeFloat() {
        for (int i = 0; i < 4; i++) {
            if (floatMs[i] <= 0 && !floatFx[i].isActive())
                return i;
        }
        // With every slot busy, a slot picked by the clock is taken over.
        return ms & 3;
    }

    private int[] scratch() {
        // The cursor's shared array: each call returns the same one, so callers read it before
        // calling again.
        return cursor.scratch;
    }

    private Unit addUnit(int x, int y, int dir, int type, int side) {
        Unit u = new Unit(this);
        u.reset(x, y, dir, type, side);
        Unit[] list = new Unit[units.length + 1];
        System.arraycopy(units, 0, list, 0, units.length);
        list[units.length] = u;
        units = list;
        if (!town) {
            // the first free palette slot, the body sheets of its stance recoloured into it
            int k = 0;
            // The lowest sprite id no other unit holds. The scan restarts on each hit: ids 0, 2, 1
            // in use give 3.
            for (int i = 0; i < units.length - 1; i++) {
                if (units[i].getSpriteId() == k) {
                    k++;
                    i = -1;
                }
            }
            u.setSpriteId(k);
            // The slot's old images go before the recoloured ones load.
            game.releaseImages(0, 1023, k);
            map.fillPalette(side, pathX, pathY);
            game.loadImagesAll(0, cellsFor(u.stance), pathX, pathY, k);
        }
        return u;
    }

    private void attach(Entity e) {
        Entity[] list = new Entity[objects.length + 1];
        System.arraycopy(objects, 0, list, 0, objects.length);
        list[objects.length] = e;
        objects = list;
    }

    private void detach(Entity e) {
        // An entity not in the list is ignored.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == e) {
                Entity[] list = new Entity[objects.length - 1];
                System.arraycopy(objects, 0, list, 0, i);
                System.arraycopy(objects, i + 1, list, i, list.length - i);
                objects = list;
                return;
            }
        }
    }

    private Entity findType(int type) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].typeId() == type)
                return objects[i];
        }
        return null;
    }

    // an object on tile (tx, ty) of that layer (-1 any)
    private Entity objectAt(int tx, int ty, int layer) {
        for (int i = 0; i < objects.length; i++) {
            Entity e = objects[i];
            if (GameStats.toTileX(e.x()) == tx && GameStats.toTileY(e.y()) == ty && (layer < 0 || e.layer() == layer))
                return e;
        }
        return null;
    }

    // another sim, else an object, else the player (who may stand on the object)
    private Entity entityAt(int tx, int ty) {
        Entity player = null;
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            if (GameStats.toTileX(u.x()) == tx && GameStats.toTileY(u.y()) == ty && !u.isAway()) {
                if (u.side() != 0)
                    return u;
                player = u;
            }
        }
        Entity e = objectAt(tx, ty, -1);
        return e != null ? e : player;
    }

    private int nameOf(Entity e) {
        return e instanceof Unit ? program.getSimName(e.side()) : TYPE_NAME + e.typeId();
    }

    // the nearest walkable tile centre to (x, y) without a sim on it
    private int[] freeTile(int x, int y) {
        int[] pos = scratch();
        int tx = GameStats.toTileX(x), ty = GameStats.toTileY(y);
        // Squares of radius 0 to 3 around the tile, the tile itself first. If none is free, (x, y)
        // is returned unchanged.
        for (int r = 0; r < 4; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    int cx = GameStats.tileCenterX(tx + dx), cy = GameStats.tileCenterY(ty + dy);
                    boolean free = map.isWalkable(cx, cy);
                    for (int i = 0; i < units.length && free; i++)
                        free = GameStats.toTileX(units[i].x()) != tx + dx || GameStats.toTileY(units[i].y()) != ty + dy;
                    if (free) {
                        pos[0] = cx;
                        pos[1] = cy;
                        return pos;
                    }
                }
            }
        }
        pos[0] = x;
        pos[1] = y;
        return pos;
    }
}
