package unnamed;

// A thing on the lot: the base of Unit and every object (fridge, seat, TV, door, marker...).
// World units are 16.16 fixed point, one tile = 8.0 = 1 << 19.
public class Entity {
    public Board board;
    public GameController controller;
    public int[] scratch = new int[3];
    public boolean flipped;
    // desk <-> chair, set both ways by Board from the map rows
    public Entity link;

    int x;
    int y;
    int dir;
    int type;
    int side;
    int kind;
    int layer;
    int eflags;
    // use slots as tile offsets {dx0,dy0, dx1,dy1..}, for an object facing direction 0
    int[] slots;
    // bit i set = slot i reserved
    int reserved;
    // object frame of sprite 3000 + type: 0 idle/off, 1 on, 2 in use, 3 open/full; -1 held (hidden)
    int objState;
    // ms left of a door opening, a tub filling or a hold
    int objTimer;
    int effect = -1;
    int pose;
    boolean removed;
    private final Button[] buttons = { new Button(), new Button(), new Button() };

    public Entity(Board board) {
        this.board = board;
        controller = GameController.instance;
    }

    public void reset(int x, int y, int dir, int type, int side) {
        this.x = x;
        this.y = y;
        // Keeps the direction in 0..3 for any int, so 5 becomes 1 and -1 becomes 3.
        this.dir = dir & 3;
        this.type = type;
        this.side = side;
        // The map data comes from the controller's GameStats, not from the board field.
        GameStats map = board();
        kind = map.kindOf(type);
        layer = map.layerOf(type);
        slots = map.slotsOf(type);
    }

    public final void clearState() {
        eflags = 0;
        reserved = 0;
        objState = 0;
        objTimer = 0;
        // The "no effect" value is -1, not 0, matching the field's initial value.
        effect = -1;
        pose = 0;
        removed = false;
    }

    public final int x() { return x; }

    public final int y() { return y; }

    public final int side() { return side; }

    public final int typeId() { return type; }

    public final int getKind() { return kind; }

    public final int layer() { return layer; }

    public final Program program() { return controller.getQuestManager(); }

    public final GameStats board() { return controller.getGameStats(); }

    public final boolean hasFlag(int mask) { return (eflags & mask) != 0; }

    public final void setFlag(int mask) { eflags |= mask; }

    public final void clearFlag(int mask) { eflags &= ~mask; }

    public final int getDirection() { return dir; }

    public final void setDirection(int d) { dir = d & 3; }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // face along the dominant axis of (dx, dy); (0, 0) keeps the direction
    public final void faceDirection(int dx, int dy) {
        if (dx == 0 && dy == 0)
            return;
        // A tie goes to the x axis, so (-3, 3) faces 2.
        if (Math.abs(dx) >= Math.abs(dy))
            dir = dx > 0 ? 0 : 2;
        else
            dir = dy > 0 ? 1 : 3;
    }

    // face e
    public final void face(Entity e) {
        faceDirection(e.x - x, e.y - y);
    }

    // Button 0 body animation, 1 effect overlay, 2 Unit's bubble / progress bar
    public final Button getButton(int i) { return buttons[i]; }

    public final void resetButton(int i) { buttons[i].stop(); }

    // body animation: loops while flag 128 is set, else plays once
    public final void setFrame(int anim) {
        Button body = buttons[0];
        body.setAnimation(anim, 20);
        // The animation is set first, then either looped or set to play once (mode 1).
        if (hasFlag(128))
            body.enableLoop();
        else
            body.mode = 1;
    }

    public final void playEffect(int sprite, int speed) { buttons[1].setAnimation(sprite, speed); }

    public final void resetEffect() { buttons[1].stop(); }

    // persistent effect sprite drawn by Board over the entity, -1 none
    public final void setEffect(int id) { effect = id; }

    public final int getEffect() { return effect; }

    // depth bias for Board's drawing order
    public final void setPose(int p) { pose = p; }

    public final int getPose() { return pose; }

    public final void advance(int dt) {
        buttons[0].update(dt);
        buttons[1].update(dt);
        // This fires once, on the step that takes the timer to zero or below. After that it stays
        // non-positive and does not fire again.
        if (objTimer > 0 && (objTimer -= dt) <= 0) {
            // A door (kind 10) closes: flag 64 is cleared and the frame falls back to 0.
            if (kind == 10) {
                clearFlag(64);
                updateState();
            } else if (objState == 2) {
                objState = 3;
            }
        }
    }

    public final boolean canAct() { return !board.isPaused(); }

    public final boolean isStunned() { return buttons[0].isActive(); }

    public final boolean isSelected() { return board.getSelectedEntity() == this; }

    // Board drops removed entities
    public final void remove() { removed = true; }

    public final boolean isRemoved() { return removed; }

    public void render(MediaHost g, boolean flipped) {
        // An object held by a sim (-1) is not drawn.
        if (objState < 0)
            return;
        GameStats map = board();
        Gfx.drawIcon(g, 3000 + type, objState,
                map.getOffsetX() + map.tileDistX(x, y), map.getOffsetY() + map.tileDistY(x, y), flipped);
    }

    // projected position without the camera offset
    public final void fillScreenPos(int[] pos) {
        GameStats map = board();
        pos[0] = map.tileDistX(x, y);
        pos[1] = map.tileDistY(x, y);
    }

    // ---- slots: where a sim stands to use this object or to meet this sim

    public final boolean hasSlots() { return slots != null && slots.length > 0; }

    // nearest slot to (px, py), -1 none; a sim's slots must be on walkable floor
    public final int findSlot(int px, int py, boolean onlyFree, Unit who) {
        int best = -1;
        int bestDist = 0;
        // This shares scratch, so a call overwrites scratch[0] and scratch[1].
        int[] pos = scratch;
        // Slots are read as (dx, dy) pairs. A trailing odd value is ignored.
        for (int i = 0, n = hasSlots() ? slots.length >> 1 : 0; i < n; i++) {
            if (onlyFree && (reserved & 1 << i) != 0)
                continue;
            fillSlotPos(pos, i);
            // Only a sim's slots are checked for walkable floor. An object's slots are taken as
            // they are.
            if (this instanceof Unit && !board().isWalkable(pos[0], pos[1]))
                continue;
            int d = Math.abs(pos[0] - px) + Math.abs(pos[1] - py);
            // Distance is Manhattan, in world units. On a tie the lower slot index wins.
            if (best == -1 || d < bestDist) {
                best = i;
                bestDist = d;
            }
        }
        return best;
    }

    // world position of slot i, -1 = own position; an object's slots turn with it
    public final void fillSlotPos(int[] pos, int i) {
        int dx = 0, dy = 0;
        if (i >= 0) {
            dx = slots[i << 1];
            dy = slots[(i << 1) + 1];
            if (!(this instanceof Unit)) {
                // Each step turns (dx, dy) a quarter turn to (-dy, dx). For example, slot (1, 0)
                // becomes (0, 1) at direction 1 and (-1, 0) at direction 2.
                for (int r = dir; r > 0; r--) {
                    int t = dx;
                    dx = -dy;
                    dy = t;
                }
            }
        }
        // Tile offsets become world units: one tile is 1 << 19, so dx = -1 adds -524288.
        pos[0] = x + (dx << 19);
        pos[1] = y + (dy << 19);
    }

    /**
     * Returns false if the slot is already taken, so two callers cannot both hold one slot. The
     * holder frees it with releaseSlot.
     */
    public final boolean reserve(int i) {
        if ((reserved & 1 << i) != 0)
            return false;
        reserved |= 1 << i;
        return true;
    }

    public final void releaseSlot(int i) { reserved &= ~(1 << i); }

    // ---- object behaviours (Unit overrides the three it needs for sims)

    // a finished command on this object; 171 = a walker opens the door
    public void queueCommand(int cmd, Entity who) {
        if (cmd == 171) {
            // Flag 64 keeps the door open until advance clears it after 1500 ms.
            setFlag(64);
            objState = 3;
            objTimer = 1500;
        }
    }

    // a sim sits on / gets into it
    public void onTargetChanged(Entity who) { objState = 2; }

    // the sim left it
    public void attachTo(Entity who) { updateState(); }

    // frame from on/off (64) and channel (32768 = channel B)
    public final void updateState() {
        // With flag 64 off the frame is 0, whatever the channel. On with 32768 gives 2, and on
        // without it gives 1.
        objState = !hasFlag(64) ? 0 : hasFlag(32768) ? 2 : 1;
    }

    // switch on / off
    public final void switchOn() {
        setFlag(64);
        updateState();
    }

    public final void switchOff() {
        clearFlag(64);
        updateState();
    }

    // "in use" around a phase (shop, sell, fridge, shower, sink, phases 78/81/82), then back
    public final void enterAnim() { objState = 2; }

    public final void stopCombat() { updateState(); }

    public final void startTrade() { objState = 2; }

    public final void stopTrade() { updateState(); }

    public final void pause() { objState = 2; }

    public final void unpause() { updateState(); }

    public final void resume() { objState = 2; }

    public final void stopHeal() { updateState(); }

    public final void drop() { objState = 2; }

    public final void dropItem() { updateState(); }

    public final void fire() { objState = 2; }

    public final void ceaseFire() { updateState(); }

    public final void hit() { objState = 2; }

    public final void ceaseHit() { updateState(); }

    public final void miss() { objState = 2; }

    public final void ceaseMiss() { updateState(); }

    // tub: fill for 2 s, full, drain
    public final void startFill() {
        objState = 2;
        objTimer = 2000;
    }

    public final boolean isFull() { return objState == 3; }

    public final void drain() { updateState(); }

    // phase 69: busy for 10 s, then done
    public final void hold() {
        objState = 2;
        objTimer = 10000;
    }

    public final boolean isFinished() { return objState == 3; }

    public final void releaseHold() { updateState(); }

    // carried by a sim: not drawn until put back
    public final void grab() { objState = -1; }

    public final void release() { updateState(); }

    public final boolean isMovable() { return kind == 6; }

    /**
     * Toggles bit 0 of the frame, so 0 and 1 swap, and 2 and 3 swap.
     */
    public final void shootFlag() { objState ^= 1; }

    public final void shootFlag2() { objState ^= 2; }

    // one step towards full (phases 14, 66)
    public final void fillStep() {
        // Stops at 3, so extra steps keep it full.
        if (objState < 3)
            objState++;
    }

    // takes item i (phase 65): full
    public final void consume(int i) { objState = 3; }

    /**
     * Both this and getLeader return link, since Board sets the desk-chair pair both ways.
     */
    public final Entity getFollower() { return link; }

    public final Entity getLeader() { return link; }

    // map flag bit set after sleeping here off-home
    public final int getHealth() { return 1; }
}
