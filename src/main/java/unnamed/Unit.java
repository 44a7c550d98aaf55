/*
 * Drives one character on a Board: each tick advances it according to its mode (idle choices, pose
 * changes, path walking, timed waits, waits on a partner, hidden), and renders it with a
 * stance-dependent appearance. A command is started by startCommand, which reads its phase list
 * from Program; runPhase performs one phase, usually by switching mode or calling enterWait, and
 * endPhase undoes that phase's side effects and moves stepIndex on until the list is used up, when
 * finishCommand applies the command's results. The current command, its target, its two arguments,
 * phase and stepIndex are shared by all of these methods, and so are the slot reservation held
 * through isTargetable and the conversation link with another unit through linkedSlot. A command
 * that cannot start yet is kept in the queued fields and started by finishCommand once the unit's
 * new command is static.
 */
package unnamed;

public final class Unit extends Entity {

    /**
     * Resolved animation id. setStance sets it to -1 for a moment so that setAnimation cannot skip
     * reapplying the same id, and value 50 hides the body in render and draws the outline at the
     * chase target instead.
     */
    private int animId;

    /**
     * -1 makes render draw nothing. Otherwise it is the tint passed to Gfx and the key used when
     * setStance releases and reloads images.
     */
    private int spriteId = -1;

    /**
     * Selects the branch of tick; setMode changes it and zeroes modeTicks, so modeTicks measures
     * time spent in the current mode.
     */
    private int mode;
    private int modeTicks;

    /**
     * Appearance index set only through setStance: 0 to 7 off the town map (even values use
     * palette 763 and odd ones 656 in drawBody), 8 on the town map, and 9 while riding on a road
     * tile.
     */
    public int stance;

    /**
     * Current pose, 0 to 7. Mode 2 steps it towards nextAction one transition per tick, following
     * the table in setMode.
     */
    private int action;

    private int nextAction;

    /**
     * Entity the unit is posed with or holds. Leaving mode 2 with action 0 hands it back through
     * attachTo and clears it.
     */
    private Entity poseObject;

    /**
     * command is the running command id, stepIndex the position in its phase list, and phase the
     * phase being run. reset uses phase 15, which startCommand treats as having nothing to end.
     */
    private int command;
    private int stepIndex;
    private int phase;

    /**
     * Target and two arguments of the current command. argA and argB are the destination point
     * when there is no target, and they carry item, price and action indexes in several phases.
     */
    private Entity chaseTarget;
    private int argA;

    private int argB;

    /**
     * Command held back until it can start; -1 means none. queueCommand and moveTowards fill it,
     * and finishCommand starts it once the new command is static.
     */
    private int queuedCommand;
    private Entity queuedTarget;

    private int queuedArgA;

    private int queuedArgB;

    /**
     * Unit-local bit set, separate from the Entity flags read by hasFlag and setFlag. It holds the
     * desire bits scanned in idle mode (2, 4, 8, 16, 64), the link bit 32 and the away bits 256
     * and 512.
     */
    private int flags;

    /**
     * Counts up in idle mode; once it passes 2500 and canAct allows, one idle choice is tried and
     * the count restarts.
     */
    private int idleTicks;

    /**
     * Entity on which this unit holds a reserved slot, and the slot index; -1 means none. Only
     * isTargetable takes or releases a reservation.
     */
    private Entity blocker;

    private int blockSlot;
    /**
     * Set by moveTowards from map.isClear on the tile of the chosen goal point.
     */
    private boolean pathFound;

    public final boolean isPathFound() { return pathFound; }

    /**
     * Waypoint the unit is walking to in mode 3; reset sets it to the unit's own position.
     */
    private int goalX;
    private int goalY;

    /**
     * Flattened waypoints, where pair i is path[2i], path[2i+1]; pathIndex is the pair the unit is
     * heading for.
     */
    private int[] path;
    private int pathIndex;

    /**
     * Position of chaseTarget when the path was planned; mode 3 plans again if the target has
     * moved since.
     */
    private int targetX;
    private int targetY;

    /**
     * Side of the unit this one is linked to, -1 for none; the link is dropped after linkTicks
     * passes 20000.
     */
    private int linkedSlot;

    private int linkTicks;
    /**
     * -1 means no cooldown. unlinkTarget sets it to 0, tick counts it up and sets it back to -1
     * after 20000, and idle socialising needs it at -1.
     */
    private int chatCooldownTicks;

    /**
     * Animation played in mode 4; -1 makes setMode look it up with program.getWaitAnim for the
     * command.
     */
    private int waitAnim;

    /**
     * When true, mode 4 ends on the timer; when false it ends once the body animation is no longer
     * active.
     */
    private boolean timedMode;

    /**
     * When true, timer holds an absolute program time to wait for rather than a countdown.
     */
    private boolean delayed;
    private int timer;
    /**
     * Animation for progress bar button 2 in mode 4; -1 stops the bar. slowFlag scales the bar's
     * height with MathUtil.ratio over the remaining timer.
     */
    private int followUp;
    private boolean slowFlag;
    private int iconId;

    /**
     * One-shot override read by the next updateStance, which clears it after use; phase 12 sets it
     * on the partner.
     */
    private boolean forceJob2Outfit;

    /**
     * Scan order for idle desires. Their sum is 4+2+8+16+64 = 94, the mask tested in idle mode.
     */
    private static final int[] DESIRE_BITS = { 4, 2, 8, 16, 64 };

    public Unit(Board board) {
        super(board);
    }

    /**
     * Restores the unit to a fresh state at (x, y) and ends in idle mode. A slotMode of 0 also
     * applies the modifiers stored in the 16 program slots.
     */
    public final void reset(int x, int y, int direction, int type, int slotMode) {
        super.reset(x, y, direction, type, slotMode);
        clearState();
        mode = 0;
        modeTicks = 0;
        action = 0;
        nextAction = 0;
        poseObject = null;
        command = 0;
        stepIndex = 0;
        phase = 15;
        chaseTarget = null;
        argA = 0;
        argB = 0;
        queuedCommand = -1;
        queuedTarget = null;
        queuedArgA = 0;
        queuedArgB = 0;
        flags = 0;
        idleTicks = 0;
        blocker = null;
        blockSlot = -1;
        // Goal equals the current position, so a walk started before a new path is planned has
        // nowhere to move.
        goalX = x();
        goalY = y();
        path = null;
        pathIndex = 0;
        targetX = 0;
        targetY = 0;
        linkedSlot = -1;
        linkTicks = 0;
        chatCooldownTicks = -1;
        waitAnim = -1;
        timedMode = true;
        timer = 0;
        slowFlag = false;
        iconId = -1;
        resetButton(2);
        resetButton(1);

        // stance -1 differs from every real stance, so updateStance is sure to run setStance,
        // which re-resolves animation 0 through setAnimation.
        stance = -1;
        animId = 0;

        Program program = program();
        updateStance();

        // On the town map updateStance has just set spriteId from program.getTile; anywhere else
        // it is cleared, so render draws nothing until setSpriteId is called.
        if (!board.isTownMap())
            spriteId = -1;

        // Program slots holding -1 are empty and skipped; the others turn on speed and effect
        // flags through applyFlagsOn.
        if (slotMode == 0) {
            for (int i = 0; i < 16; i++) {
                int modifier;
                if ((modifier = program.slotAt(i)) != -1)
                    applyFlagsOn(modifier);
            }
        }

        // A unit that resets while its job 1 is active gets the job effect back straight away.
        if (hasMoveOrder())
            startJobEffect();

        setMode(1);
    }

    /**
     * Works out the stance from the side's job counters and switches to it. On the town map it is
     * 8. Elsewhere counter 0 gives the job (0, 1, other) and counter 2 > 0 means active, which
     * picks the pair 2/3, 4/5 or 6/7; an inactive unit or one without a job uses 0/1. Option 0
     * equal to 0 takes the even member. Example: job 1, active, option 0 = 0 gives stance 4.
     */
    private void updateStance() {
        Program program = program();
        int side = side();
        boolean isOff = (program.getOption(side, 0) == 0);
        int newStance;
        int tmp;
        if (board.isTownMap()) {
            spriteId = program.getTile(side);
            tmp = 8;
            newStance = tmp;
        } else {
            int dir;
            // forceJob2Outfit skips both counter checks and behaves as job 2 active, whatever the
            // counters hold.
            if ((dir = forceJob2Outfit ? 2 : program.getCounter(side, 0)) != -1
                    && (forceJob2Outfit || program.getCounter(side, 2) > 0)) {
                if (dir == 0) {
                    newStance = isOff ? 2 : 3;
                } else if (dir == 1) {
                    newStance = isOff ? 4 : 5;
                } else {
                    newStance = isOff ? 6 : 7;
                }
            } else {
                tmp = isOff ? 0 : 1;
                newStance = tmp;
            }
        }
        setStance(newStance);
        // Only side 0 drives the HUD, so only its stance change reloads HUD images; stance 8
        // passes -1.
        if (side == 0) {
            controller.releaseImages(0, 261120, 0);
            board.loadHudImages(newStance == 8 ? -1 : newStance);
        }
        forceJob2Outfit = false;
    }

    /**
     * Advances the unit by amount ticks: link and cooldown timers first, then the branch for the
     * current mode.
     */
    public final void tick(int amount) {
        // Capped so that a unit waiting very long cannot overflow the counter.
        if (modeTicks < 3000000)
            modeTicks += amount;

        // While linked only the link timer runs; the chat cooldown counts only when there is no
        // link.
        if (linkedSlot != -1) {
            linkTicks += amount;
            if (linkTicks > 20000)
                unlinkTarget();
        } else if (chatCooldownTicks >= 0) {
            chatCooldownTicks += amount;
            if (chatCooldownTicks > 20000)
                chatCooldownTicks = -1;
        }
        // Mode 1, idle: each check below may start a command and return, so their order sets
        // priority; the job toggle at the end runs only if none of them returned.
        switch (mode) {
            case 1: {
                int dt = amount;
                Unit self = this;
                advance(dt);

                self.idleTicks += dt;
                // Type 0 units react to marker 28 after 3000 ticks and to mood once idle and
                // standing. 4915200 is 75 × 65536 and -3276800 is -50 × 65536.
                if (self.typeId() == 0) {
                    if (self.modeTicks > 3000 && self.program().findMarker(28) != -1) {
                        self.issueCommand(3, null);
                        return;
                    }
                    if (self.modeTicks > 3500 && self.action == 0) {
                        int value;
                        if ((value = self.program().getMood()) > 4915200) {
                            self.issueCommand(5, null);
                            return;
                        }
                        if (value < -3276800) {
                            self.issueCommand(6, null);
                            return;
                        }
                    }
                }

                Entity found;
                // Sitting (action 1) on a kind 9 object while entity 23 has flag 64 starts command
                // 16, or 15 when that entity also has flag 32768.
                if (self.action == 1 && self.poseObject.getKind() == 9
                        && (found = self.board.findEntity(23)) != null
                        && found.hasFlag(64)
                        && self.modeTicks > 1000) {
                    int kind = 16;
                    if (found.hasFlag(32768))
                        kind = 15;
                    self.issueCommand(kind, null);
                    if (self.side() == 0)
                        self.program().addEvent(55);
                    return;
                }

                Entity other;
                // Standing idle for over 5000 ticks near an active entity 18, measured as tile
                // Manhattan distance under 8, starts command 17.
                if (self.action == 0 && self.modeTicks > 5000
                        && (other = self.board.findEntity(18)) != null
                        && other.hasFlag(64)) {
                    int fx = GameStats.toTileX(other.x());
                    int gy = GameStats.toTileY(other.y());
                    int ux = GameStats.toTileX(self.x());
                    int uy = GameStats.toTileY(self.y());
                    if (Math.abs(ux - fx) + Math.abs(uy - gy) < 8) {
                        self.issueCommand(17, null);
                        return;
                    }
                }

                // Labelled block: a handled social choice breaks out and skips the desire scan,
                // while the job toggle code after the block still runs.
                idle: {
                    if (self.idleTicks > 2500 && self.canAct()) {
                        self.idleTicks = 0;
                        Unit actor = self;
                        GameController ctl = self.controller;
                        int p;
                        // p keeps the flags as they were here and is used by the desire scan
                        // below. Bit 0x101 covers 1 and 256; 256 is set further down for away
                        // units that have stayed too long.
                        if (((p = actor.flags) & 0x101) != 0) {
                            actor.issueCommand(187, actor.board.findEntity(4));
                        } else if (actor.board.getSelectedEntity() != actor
                                && (actor.typeId() != 0 || actor.board.getSelectedEntity() == null)) {
                            // Socialising needs no running cooldown, link bit 32, and either a
                            // non-player unit or side 0 with vibration on and the player idle;
                            // non-player units must also lack bit 4.
                            if (actor.chatCooldownTicks == -1 && (actor.flags & 32) != 0
                                    && (actor.side() != 0 || ctl.isVibrateOn() && actor.board.isPlayerIdle())
                                    && (actor.side() == 0 || (actor.flags & 4) == 0)) {
                                Unit seeker = actor;
                                GameController seekerCtl = actor.controller;
                                Program program = seeker.program();
                                Unit target = null;
                                // A still-linked partner is preferred, if canTarget still accepts
                                // it.
                                if (seeker.linkedSlot != -1) {
                                    target = seeker.board.getUnitById(seeker.linkedSlot);
                                    if (!seeker.canTarget(target))
                                        target = null;
                                }

                                int side = seeker.side();
                                boolean handled;
                                choose: {
                                    // Away from its home map (and not exempt through
                                    // checkFlag(side, 1)), the unit summons entity 10 once with
                                    // command 173 and marks bit 512. A later pass for a non-player
                                    // sets bit 256 after 30000 mode ticks, and the next idle pass
                                    // turns that into command 187.
                                    if (program.getHomeMap(side) != seeker.board().getId()
                                            && !program.checkFlag(side, 1)
                                            && (side != 0 || seekerCtl.isVibrateOn())) {
                                        if ((seeker.flags & 512) != 0) {
                                            if (side != 0) {
                                                if (seeker.modeTicks > 30000)
                                                    seeker.flags |= 256;
                                            } else {
                                                seeker.flags &= ~512;
                                            }
                                            handled = true;
                                            break choose;
                                        }
                                        Entity guard;
                                        if ((guard = seeker.board.findEntity(10)) != null) {
                                            seeker.issueCommand(173, guard);
                                            seeker.flags |= 512;
                                            handled = true;
                                            break choose;
                                        }
                                    } else {
                                        seeker.flags &= ~512;
                                    }
                                    // Random starting index, then one wrap over all units. With 4
                                    // units and a start of 2 it tries 2, 3, 0, 1 and takes the
                                    // first that canTarget accepts.
                                    if (target == null) {
                                        Unit[] units;
                                        int length = (units = seeker.board.getUnits()).length;
                                        int cursor = GameController.randomRange(0, length - 1);
                                        for (int i = 0; i < length; i++) {
                                            Unit candidate = units[cursor];
                                            cursor = (cursor + 1) % units.length;
                                            if (seeker.canTarget(candidate)) {
                                                target = candidate;
                                                break;
                                            }
                                        }
                                    }
                                    if (target != null) {
                                        int roll;
                                        // A roll under 30 picks command 67, under 70 picks 97,
                                        // anything else picks 80.
                                        seeker.issueCommand((roll = GameController.randomPercent()) < 30 ? 67 : roll < 70 ? 97 : 80, target);
                                        handled = true;
                                    } else {
                                        handled = false;
                                    }
                                }
                                if (handled)
                                    break idle;
                            }

                            // Desire scan over DESIRE_BITS from a random position, or from
                            // GameController.indexOfFour when bit 4 is set. The first bit that is
                            // set in p and has a matching entity is acted on; a break taken there
                            // ends the scan without clearing any bits.
                            if ((p & 94) != 0) {
                                int cursor = GameController.randomRange(0, DESIRE_BITS.length - 1);
                                if ((p & 4) != 0)
                                    cursor = GameController.indexOfFour(DESIRE_BITS);
                                for (int i = 0; i < DESIRE_BITS.length; i++) {
                                    int priority = DESIRE_BITS[cursor];
                                    Entity candidate;
                                    if ((p & priority) != 0 && (candidate = actor.board.findEntityFlag(priority)) != null) {
                                        GameStats map = actor.board();
                                        int kind = candidate.typeId();
                                        // The command used is the first entry of the command menu
                                        // for the found entity's type.
                                        short skill = map.getCommandMenu(kind)[0];

                                        if (kind == 45) {
                                            if (actor.program().getCount(36) <= 0) {
                                                break;
                                            }
                                            actor.issueCommand(skill, candidate);
                                        } else if (priority == 2 && actor.hasMoveOrder() && actor.controller.getGameStats().getId() == 0) {
                                            if (actor.program().getCount(53) <= 0 || candidate.getKind() != 13) {
                                                break;
                                            }
                                            actor.issueCommand(140, candidate);
                                        } else {
                                            actor.issueCommand(skill, candidate);
                                        }
                                        // Clears every desire bit that the map links to this
                                        // entity type, so the same desire is not taken up again at
                                        // once.
                                        int mask = map.maskFor(kind);
                                        actor.flags &= ~mask;
                                        break;
                                    }
                                    cursor = (cursor + 1) % DESIRE_BITS.length;
                                }
                            }
                        }
                    }
                }

                // Job timing for non-player sides that have a job: the job turns on by day and off
                // at night. The code toggles counter 2 only when it is on at night or off by day,
                // then refreshes the stance; for job 1 it also starts or stops the job effect.
                Program quests = self.controller.getQuestManager();

                int side = self.side();
                int counter = quests.getCounter(side, 0);
                if (side == 0 || counter == -1)
                    return;

                boolean night = quests.isNight();
                int flag = quests.getCounter(side, 2) > 0 ? 1 : 0;
                if (!((night && flag != 0) || (!night && flag == 0)))
                    return;
                int toggled = (flag == 0) ? 1 : 0;
                quests.setCounter(side, 2, toggled != 0 ? 1 : 0);
                self.updateStance();
                if (counter == 1) {
                    if (toggled != 0) {
                        self.startJobEffect();
                        return;
                    }
                    self.stopJobEffect();
                }
                return;
            }
            // Mode 2, pose change: each tick applies at most one transition through setMode(2)
            // until action reaches nextAction, then the phase ends. Example: from action 4 towards
            // 0, the first step goes to 1 and the next to 0.
            case 2: {
                int dt = amount;
                Unit self = this;
                advance(dt);
                if (self.isStunned())
                    return;
                // Steps back from a kind 6 object once standing. Candidates A and B lie 524288 (8
                // × 65536) to either side across the facing direction and step units behind; B
                // wins unless A is walkable and B is either blocked or not walkable.
                if (self.action == 0 && self.poseObject != null && self.poseObject.getKind() == 6) {
                    int step = 131072;
                    int dx = 0, dy = 0;
                    switch (self.getDirection()) {
                        case 1: dy = 1; break;
                        case 2: dx = -1; break;
                        case 3: dy = -1; break;
                        default: dx = 1; break;
                    }
                    Entity pushed;
                    // Flag 131072 marks an object the pose change pushed forward by 196608; it is
                    // moved back here, and the unit then backs off only 131072 instead of 327680.
                    if ((pushed = self.poseObject).hasFlag(131072)) {
                        pushed.clearFlag(131072);
                        pushed.setPosition(pushed.x() + dx * 196608, pushed.y() + dy * 196608);
                    } else {
                        step = 327680;
                    }
                    GameStats map = self.board();
                    int ax = self.x() + dy * 524288 + dx * -step;
                    int ay = self.y() + dx * 524288 + dy * -step;
                    boolean okA = map.isWalkable(ax, ay);
                    int bx = self.x() + dy * -524288 + dx * -step;
                    int by = self.y() + dx * -524288 + dy * -step;
                    boolean okB = map.isWalkable(bx, by);
                    boolean blockedB = self.board.isBlocked(0, bx, by);
                    if (!okA || (!blockedB && okB)) {
                        self.setPosition(bx, by);
                    } else {
                        self.setPosition(ax, ay);
                    }
                }
                if (self.action == self.nextAction) {
                    self.endPhase(false);
                    return;
                }
                self.setMode(2);
                return;
            }
            // Mode 3, walking: x is closed first, and y only once x matches. The step is speed ×
            // dt, clamped to the waypoint so it cannot overshoot. Example: 100000 units to go with
            // speed 2048 and dt 60 gives 122880, clamped to 100000.
            case 3: {
                // walks one step towards the current path node
                int dt = amount;
                Unit self = this;
                GameStats map = board();
                int ex = self.x();
                int ey = self.y();
                int sx = self.goalX;
                int sy = self.goalY;
                int startFlags = map.tileFlags(GameStats.toTileX(ex), GameStats.toTileY(ey));
                int dirX, dirY;
                int curSpeed;
                dirX = MathUtil.sign(sx - ex);
                if (dirX != 0) {
                    dirY = 0;
                } else {
                    dirY = MathUtil.sign(sy - ey);
                }
                curSpeed = 2048;
                int slow = 1024;
                // Entity flag 2048 raises the speeds (2621/1310) and 4096 lowers them (1638/786);
                // the second value of each pair is the town map speed.
                if (self.hasFlag(2048)) {
                    curSpeed = 2621;
                    slow = 1310;
                } else if (self.hasFlag(4096)) {
                    curSpeed = 1638;
                    slow = 786;
                }
                if (self.board.isTownMap()) {
                    curSpeed = slow;
                    // A unit with a vehicle on the town map moves at full speed and takes stance 9
                    // while on road tiles (flag 32). Past the centre of the tile it checks the
                    // next tile in its direction, before the centre the previous one.
                    if (self.hasVehicle()) {
                        int tx = GameStats.toTileX(ex);
                        int ty = GameStats.toTileY(ey);
                        boolean onRoad;
                        int nextFlags;
                        if ((onRoad = (map.tileFlags(tx, ty) & 32) != 0)) {
                            if (dirY == 0) {
                                int centerX = GameStats.tileCenterX(tx);
                                if ((dirX < 0 && ex <= centerX) || (dirX > 0 && ex >= centerX)) {
                                    nextFlags = map.tileFlags(tx + dirX, ty);
                                } else {
                                    nextFlags = map.tileFlags(tx - dirX, ty);
                                }
                            } else {
                                int centerY = GameStats.tileCenterY(ty);
                                if ((dirY < 0 && ey <= centerY) || (dirY > 0 && ey >= centerY)) {
                                    nextFlags = map.tileFlags(tx, ty + dirY);
                                } else {
                                    nextFlags = map.tileFlags(tx, ty - dirY);
                                }
                            }
                            onRoad = (nextFlags & 32) != 0;
                        }
                        if (onRoad) {
                            curSpeed = 2048;
                            self.setStance(9);
                        } else {
                            self.setStance(8);
                        }
                    }
                }
                int step = curSpeed * dt;
                int nx = ex + dirX * step;
                int ny = ey + dirY * step;
                if ((dirX > 0 && nx > sx) || (dirX < 0 && nx < sx)) {
                    nx = sx;
                }
                if ((dirY > 0 && ny > sy) || (dirY < 0 && ny < sy)) {
                    ny = sy;
                }
                self.faceDirection(dirX, dirY);
                self.setPosition(nx, ny);
                Entity guard;
                // Off the town map, stepping from a tile without flag 32 onto one with it asks
                // entity 10 to run command 171 on this unit, unless that entity has flag 64.
                if (!self.board.isTownMap()) {
                    int endFlags = map.tileFlags(GameStats.toTileX(nx), GameStats.toTileY(ny));
                    if ((startFlags & 32) == 0 && (endFlags & 32) != 0
                            && (guard = self.board.findEntity(10)) != null
                            && !guard.hasFlag(64)) {
                        guard.queueCommand(171, self);
                    }
                }
                self.advance(dt);
                // At the waypoint: a unit that cannot act (other than type 0) aborts, and a chase
                // target that has moved since planning makes it plan again from here.
                if (nx == sx && ny == sy) {
                    if (!self.canAct() && self.typeId() != 0) {
                        self.abort(true);
                        return;
                    }
                    if (self.chaseTarget != null && (self.chaseTarget.x() != self.targetX || self.chaseTarget.y() != self.targetY)) {
                        self.moveTowards(self.chaseTarget, 0, 0);
                        return;
                    }
                    int blockedFlag;
                    boolean noTarget = (blockedFlag = !self.isTargetable(self.chaseTarget) ? 1 : 0) != 0;
                    int[] currentPath;
                    int remaining;
                    // remaining counts waypoint pairs still ahead. With 5 pairs and pathIndex 1 it
                    // is 4, and since 4 & 3 is 0 a chasing unit plans again here; it also does so
                    // whenever fewer than 4 remain.
                    remaining = (currentPath = self.path) != null ? (currentPath.length >> 1) - self.pathIndex : -1;
                    // With no reserved slot the walk stops one waypoint earlier and then waits in
                    // phase 24 to reserve one.
                    if (remaining > (noTarget ? 2 : 1)) {
                        if (self.chaseTarget != null && ((remaining & 3) == 0 || remaining < 4)) {
                            if (blockedFlag == 0) {
                                // Drops the reservation and takes a new one from the current
                                // position, so findSlot can choose again before the next path is
                                // planned.
                                self.isTargetable(null);
                                self.isTargetable(self.chaseTarget);
                            }
                            self.moveTowards(self.chaseTarget, 0, 0);
                            return;
                        }
                        self.pathIndex = self.pathIndex + 1;
                        self.goalX = currentPath[self.pathIndex << 1];
                        self.goalY = currentPath[(self.pathIndex << 1) + 1];
                        return;
                    }
                    self.path = null;
                    if (blockedFlag != 0) {
                        self.runPhase(24);
                        return;
                    }
                    self.endPhase(false);
                }
                return;
            }
            // Mode 4, timed wait: frame changes of the body button fire command-specific events,
            // then the wait is checked for completion.
            case 4: {
                int dt = amount;
                Unit self = this;
                int oldFrame = getButton(0).frame;
                self.advance(dt);
                int newFrame = self.getButton(0).frame;
                Button body = self.getButton(0);
                if (oldFrame != newFrame) {
                    if (self.command == 168 && newFrame == 2) {
                        self.chaseTarget.face(self);
                        Program program;
                        (program = self.program()).addEvent(56);
                        program.setEntityFlags(self.board().getId(), 16);
                        program.setEntityFlags(self.board().getId(), 4096);
                    }
                    if (self.command == 104 && newFrame == 2 && (self.side() == 0
                            || (self.getChaseUnit() != null && self.getChaseUnit().side() == 0))) {
                        self.controller.tick();
                    }
                    // The frame counted as the hit for command 88 is 3 when facing direction 2 or
                    // 3, and 2 otherwise.
                    int hitFrame = (self.getDirection() != 0 && self.getDirection() != 1) ? 3 : 2;
                    if (self.command == 88 && self.animId == 41 && newFrame == hitFrame) {
                        self.board.postEvent(2, 812, self.chaseTarget.side());
                    }
                    if (self.command == 4 && newFrame == 15 && GameController.randomPercent() < 5) {
                        self.board.setMessage(826);
                    }
                }
                self.getButton(2).update(dt);
                boolean done;
                // A delayed wait ends when program time reaches timer; a countdown does not run
                // while the board is paused; an untimed wait ends when the body animation stops.
                if (self.timedMode) {
                    if (self.delayed) {
                        done = self.timer <= self.program().getTime();
                    } else {
                        if (!self.board.isPaused()) {
                            self.timer -= dt;
                        }
                        done = self.timer <= 0;
                    }
                } else {
                    done = !body.isActive();
                }
                if (self.phase == 69 && self.chaseTarget.isFinished()) {
                    self.endPhase(false);
                    return;
                }
                // The wait state is reset before endPhase so that the next phase starts from clean
                // fields.
                if (done) {
                    self.waitAnim = -1;
                    self.timer = -1;
                    self.timedMode = true;
                    self.endPhase(false);
                    return;
                }
                // A player sleeping in phase 38 for over 4000 ticks, with more than 60 time units
                // left, asks the board for an action if none is pending.
                if (self.side() == 0 && self.phase == 38 && self.modeTicks > 4000 && self.delayed
                        && self.timer - self.program().getTime() > 60
                        && self.canAct() && !self.board.hasCommandPending()) {
                    self.board.requestAction();
                }
                // A kind 3 target that has filled up during phase 35 switches to animation 50,
                // which hides the body and draws the outline at the target.
                if (self.phase == 35 && self.chaseTarget.getKind() == 3
                        && self.animId != 50 && self.chaseTarget.isFull()) {
                    if (self.side() == 0) {
                        self.program().setRate(3, 655360);
                    }
                    self.setAnimation(50);
                }
                return;
            }
            // Mode 5: waits for the partner to become static, then has the partner run command 2
            // towards this unit. It gives up after 4000 ticks, or when the partner is more than
            // 524288 away (not checked for command 106).
            case 5: {
                int dt = amount;
                Unit self = this;
                advance(dt);

                Unit other = self.getChaseUnit();
                if (self.command != 106) {
                    int dx = other.x() - self.x();
                    int dy = other.y() - self.y();
                    if (Math.abs(dx) + Math.abs(dy) > 524288) {
                        self.abort(false);
                        return;
                    }
                }
                if (self.modeTicks > 4000) {
                    self.abort(false);
                    return;
                }
                if (other.isStatic()) {
                    other.issueCommand(2, self);
                    self.endPhase(false);
                }
                return;
            }
            // Mode 6: keeps trying to reserve a slot on the chase target for up to 4000 ticks,
            // then goes back to phase 16 to walk there.
            case 6: {
                int dt = amount;
                Unit self = this;
                advance(dt);

                if (self.modeTicks > 4000) {
                    self.abort(false);
                    return;
                }
                if (self.isTargetable(self.chaseTarget)) {
                    self.runPhase(16);
                }
                return;
            }
            // Mode 7: waits while the partner is busy. A partner with flag 1024 costs program slot
            // 15 the first time (marked by entity flag 262144); when that slot is empty, the
            // partner is cancelled and command 14 starts on it, with argA 34 if slot 16 was held.
            case 7: {
                int dt = amount;
                Unit self = this;
                advance(dt);

                Unit chase;
                if ((chase = self.getChaseUnit()) != null && !chase.isStatic()) {
                    if (chase != null && chase.hasFlag(1024)) {
                        Program program;
                        if ((program = self.program()).findSlot(self.side(), 15) != -1) {
                            if (!self.hasFlag(262144)) {
                                program.clearSlot(self.side(), 15);
                                self.setFlag(262144);
                                return;
                            }
                        } else {
                            chase.cancel();
                            self.unlinkTarget();
                            int extra = 0;
                            if (program.findSlot(self.side(), 16) != -1) {
                                extra = 34;
                                program.clearSlot(self.side(), 16);
                                program.setSlots(self.side(), -1, -1);
                            }
                            self.startCommand(14, chase, extra, 0);
                        }
                    }
                    return;
                }
                self.endPhase(false);
                return;
            }
            // Mode 8, hidden: command 187 never ends here; otherwise a delayed timer ends on
            // program time and a positive countdown ends when it reaches 0. A timer of -1 waits
            // for some other call.
            case 8: {
                int dt = amount;
                Unit self = this;
                if (command != 187) {
                    if (self.delayed) {
                        if (self.timer <= self.program().getTime()) {
                            self.endPhase(false);
                            return;
                        }
                        break;
                    }
                    if (self.timer > 0) {
                        self.timer -= dt;
                        if (self.timer <= 0) {
                            self.endPhase(false);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the shadow, body and partner outline, then the progress bar. Nothing is drawn in mode
     * 8 or without a sprite.
     */
    public final void render(MediaHost canvas, boolean flipped) {
        if (mode == 8 || spriteId == -1)
            return;

        GameStats map = board();
        this.flipped = flipped;
        int tx = map.getOffsetX(), ty = map.getOffsetY();
        int sx = tx + map.tileDistX(x(), y());
        int sy = ty + map.tileDistY(x(), y());

        if (animId != 50) {
            // The shadow icon is drawn only off the town map, before the battle is over, while
            // standing or in pose 6.
            if (!board.isTownMap() && !board.isBattleOver() && (action == 0 || action == 6)) {
                Gfx.drawIcon(canvas, 44, 0, sx, sy, flipped);
            }

            Gfx.setTint(spriteId);

            Button body;
            int index = (body = getButton(0)).index;
            int side = side();

            if (!board.isTownMap()) {
                drawBody(canvas, index, body.frame, sx, sy, flipped);
            } else {
                body.paint(canvas, sx, sy, flipped);
                if (side == 0) {
                    board.drawPlumbob(canvas, sx, sy - 16);
                }
            }

            // The partner is outlined only while it has no pose object.
            if (getChaseUnit() != null && getChaseUnit().poseObject == null) {
                getChaseUnit().renderOutline(canvas, flipped);
            }

            Gfx.setTint(0);
        }

        Button bar = getButton(2);

        if (timer > 0 && bar.isActive()) {
            int[] offset = scratch;
            int barHeight = controller.canvas.getHeight() < 320 ? 6 : 10;
            int lift = controller.canvas.getHeight() < 320 ? 50 : 60;
            // Without slowFlag the factor 65536 × barHeight >> 16 equals barHeight, so the bar
            // sits lift above the sprite. Example: canvas under 320 high, off the town map: barY =
            // sy + 6 - 50 - 6 = sy - 50.
            int barY = sy + ((slowFlag ? MathUtil.ratio(1000, 2000, timer) : 65536) * barHeight >> 16) - (board.isTownMap() ? 10 : lift) - barHeight;
            Gfx.drawButton(canvas, bar, sx, barY);
            if (phase == 20) {
                bar.getAnchor(offset, 0);
                Gfx.drawSprite(canvas, iconId, 0, sx + offset[0], barY + offset[1]);
            }
        }
    }

    /**
     * Draws the body image only, at the unit's tile or, for animation 50, at the chase target's
     * screen position. It returns early when the stance and animation have no frame or the image
     * kind is 234.
     */
    public final void renderOutline(MediaHost canvas, boolean flipped) {
        GameStats map;
        int frame;
        int imageKind;
        if ((frame = (map = board()).getAnimFrame(stance, animId, true)) == 0 || (imageKind = map.getImageKind(frame, getDirection())) == 234)
            return;

        int offsetX = map.getOffsetX(), offsetY = map.getOffsetY();
        int px, py;
        if (animId == 50) {
            int[] pos = scratch;
            chaseTarget.fillScreenPos(pos);
            px = offsetX + pos[0];
            py = offsetY + pos[1];
        } else {
            px = offsetX + map.tileDistX(x(), y());
            py = offsetY + map.tileDistY(x(), y());
        }
        int bodyFrame = getButton(0).frame;

        Gfx.setTint(spriteId);
        drawBody(canvas, imageKind, bodyFrame, px, py, flipped);
        Gfx.setTint(0);
    }

    /**
     * Draws the body with a palette chosen by stance parity (stances 8 and 9 keep -1) and a level
     * of option 2 + 1. For side 0 it also gets the anchor point and puts the plumbob there when
     * the sprite was drawn.
     */
    private void drawBody(MediaHost canvas, int image, int frame, int px, int py, boolean flipped) {
        int palette = -1;
        switch (stance) {
            case 0: case 2: case 4: case 6:
                palette = 763;
                break;
            case 1: case 3: case 5: case 7:
                palette = 656;
                break;
        }
        int level = program().getOption(side(), 2) + 1;
        int[] anchor = null;
        boolean isPlayer;
        if (isPlayer = (side() == 0))
            anchor = scratch;

        boolean drawn = Gfx.drawSprite(canvas, image, frame, px, py, palette, level, anchor, flipped);

        if (isPlayer && drawn)
            board.drawPlumbob(canvas, anchor[0], anchor[1]);
    }

    public final int getRank() { return program().getSimName(side()); }

    /**
     * Switching stance off the town map releases the old images and loads those of the new stance,
     * keyed by spriteId. The current animation is then re-resolved for the new stance.
     */
    private final void setStance(int newStance) {
        int side = side();
        if (stance != newStance) {
            int spr;
            if (!board.isTownMap() && (spr = spriteId) != -1) {
                controller.releaseImages(0, 1023, spr);
                board().fillPalette(side, this.board.pathX, this.board.pathY);
                controller.loadImagesAll(0, Board.cellsFor(newStance), this.board.pathX, this.board.pathY, spr);
            }
            stance = newStance;
            int oldAnim = animId;
            animId = -1;
            setAnimation(oldAnim);
        }
    }

    /**
     * Maps the animation through GameStats.directionOf using whether the unit faces direction 0 or
     * 1. A negative result or an unchanged id leaves the frame alone.
     */
    public final void setAnimation(int anim) {
        int resolved = GameStats.directionOf(anim, (getDirection() == 0 || getDirection() == 1));
        if (animId != resolved && resolved >= 0) {
            animId = resolved;
            setFrame(board().getAnimFrame(stance, resolved, false));
        }
    }

    public final void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
    }

    public final int getSpriteId() { return spriteId; }

    /**
     * First runs exit work for the old mode, then sets entity flag 128 and zeroes modeTicks, then
     * runs entry work for the new one. Entry into mode 2 and, when untimed, mode 4 clears flag 128
     * again.
     */
    private final void setMode(int newMode) {
        Board current = this.board;
        switch (mode) {
            case 2:
                // Leaving a pose change while standing hands the pose object back and forgets it.
                if (poseObject != null && this.action == 0) {
                    poseObject.attachTo(this);
                    poseObject = null;
                }
                break;
            case 3:
                // On the town map, leaving the walk resets the stance to 8 and releases the camera
                // if it was following this unit.
                if (newMode != 3 && current.isTownMap()) {
                    setStance(8);
                    if (current.getCameraTarget() == this) {
                        current.setCameraTarget(null);
                    }
                }
                break;
            default:
                break;
        }
        setFlag(128);
        int previous = mode;
        mode = newMode;
        modeTicks = 0;
        switch (newMode) {
            case 1:
                // Idle animation per pose: 4→15, 5→54, 1 and 2→19, 3→28, 6→43, 7→36, otherwise 0.
                setAnimation(this.action == 4 ? 15
                        : this.action == 5 ? 54
                        : this.action == 1 ? 19
                        : this.action == 2 ? 19 : this.action == 3 ? 28 : this.action == 6 ? 43 : this.action == 7 ? 36 : 0);
                return;
            case 2: {
                int anim = -1;
                int newAction = this.action;
                Entity target = this.chaseTarget;
                // One transition step per call: poses 2, 3, 6 and 7 return to 0, poses 4 and 5
                // return to 1, and pose 1 goes to 0, 4 or 5 as nextAction asks. Standing (0) goes
                // to 7 (grabbing the target), 3, 6, 1/4/5 as pose 1 with the target, or 2 by
                // lining up against the target.
                switch (this.action) {
                    case 1:
                        if (nextAction == 0) {
                            anim = 18;
                            newAction = 0;
                            break;
                        }
                        if (nextAction == 4) {
                            anim = 17;
                            newAction = 4;
                            break;
                        }
                        if (nextAction == 5) {
                            anim = 53;
                            newAction = 5;
                        }
                        break;
                    case 2:
                        anim = 18;
                        newAction = 0;
                        break;
                    case 3:
                        anim = 30;
                        newAction = 0;
                        break;
                    case 4:
                        anim = 16;
                        newAction = 1;
                        break;
                    case 5:
                        anim = 55;
                        newAction = 1;
                        break;
                    case 6:
                        anim = 42;
                        newAction = 0;
                        break;
                    case 7:
                        anim = 35;
                        newAction = 0;
                        poseObject.release();
                        break;
                    default:
                        if (nextAction == 7) {
                            anim = 34;
                            newAction = 7;
                            poseObject = target;
                            target.grab();
                            break;
                        }
                        if (nextAction == 3) {
                            anim = 27;
                            newAction = 3;
                            break;
                        }
                        if (nextAction != 1 && nextAction != 4 && nextAction != 5) {
                            if (nextAction == 6) {
                                anim = 44;
                                newAction = 6;
                                break;
                            }
                            target.onTargetChanged(this);
                            poseObject = target;
                            // Lining up for pose 2: an 524288 offset in the facing direction, then
                            // the unit turns to the target's direction and both shift by
                            // 131072/196608. Example: facing 0 with target direction 1 gives an
                            // offset of (524288, 131072), plus 196608 more on y if the target
                            // cannot move.
                            int offX = 0;
                            int offY = 0;
                            switch (getDirection()) {
                                case 1:
                                    offY = 524288;
                                    break;
                                case 2:
                                    offX = -524288;
                                    break;
                                case 3:
                                    offY = -524288;
                                    break;
                                default:
                                    offX = 524288;
                                    break;
                            }
                            int targetDir = target.getDirection();
                            setDirection(targetDir);
                            int pushX = 0;
                            int pushY = 0;
                            switch (targetDir) {
                                case 1:
                                    pushY = -196608;
                                    offY += 131072;
                                    break;
                                case 2:
                                    pushX = 196608;
                                    offX -= 131072;
                                    break;
                                case 3:
                                    pushY = 196608;
                                    offY -= 131072;
                                    break;
                                default:
                                    pushX = -196608;
                                    offX += 131072;
                                    break;
                            }
                            // A movable target is pushed and flagged 131072 so mode 2 can move it
                            // back later; otherwise the unit absorbs the push itself.
                            if (target.isMovable()) {
                                target.setPosition(target.x() + pushX, target.y() + pushY);
                                target.setFlag(131072);
                            } else {
                                offX -= pushX;
                                offY -= pushY;
                            }
                            setPosition(x() + offX, y() + offY);
                            anim = 20;
                            newAction = 2;
                            break;
                        }
                        poseObject = target;
                        target.onTargetChanged(this);
                        anim = 20;
                        newAction = 1;
                        break;
                }
                this.action = newAction;
                clearFlag(128);
                setAnimation(anim);
                return;
            }
            case 3:
                // Walking uses animation 1; on the town map a player unit becomes the camera
                // target when starting a walk unless it is selected.
                setAnimation(1);
                if (side() == 0 && current.isTownMap()) {
                    if (!isSelected() && previous != 3) {
                        current.setCameraTarget(this);
                    }
                    current.updateCamera();
                    return;
                }
                break;
            case 4: {
                // Wait entry sets up the progress bar, the wait animation and, for interaction
                // commands, the partner's reaction animation.
                Program program = program();
                if (followUp != -1) {
                    getButton(2).setAnimation(followUp, 20);
                    if (phase == 20) {
                        iconId = Program.iconFor(command);
                    }
                } else {
                    getButton(2).stop();
                }
                if (waitAnim == -1) {
                    waitAnim = program.getWaitAnim(command);
                }
                Unit partner = getChaseUnit();
                // Commands 87, 209, 210, 99 and 88 try an interaction: success gives the partner
                // animation 38 and this unit 41, failure 40 and 39. Command 104 only sets the
                // partner's animation to 32, and 89 posts an event when it succeeds.
                if (command != 87 && command != 209 && command != 210 && command != 99 && command != 88) {
                    if (command == 104) {
                        partner.clearFlag(128);
                        partner.setAnimation(32);
                    } else if (command == 89) {
                        int partnerSide = partner.side();
                        if (program.tryInteract(side(), partnerSide, command)) {
                            current.postEvent(3, -1, partnerSide);
                        }
                    }
                } else if (program.tryInteract(side(), partner.side(), command)) {
                    if (command == 210) {
                        program.addEvent(112);
                    } else if (command == 99) {
                        program.addEvent(105);
                    }
                    partner.clearFlag(128);
                    if (command == 209) {
                        program.addEvent(113);
                        if (!program.hasEvent(37)) {
                            program.markEvent(37);
                        }
                    }
                    partner.setAnimation(38);
                    waitAnim = 41;
                } else {
                    partner.clearFlag(128);
                    partner.setAnimation(40);
                    waitAnim = 39;
                }
                if (!timedMode) {
                    clearFlag(128);
                }
                setAnimation(waitAnim);
                return;
            }
            case 5:
            case 6:
                setAnimation(0);
                return;
            case 7: {
                face(this.chaseTarget);
                int anim = 7;
                // Facing the partner, the wait animation is 7, or 0 if the partner is running
                // command 87 or 88.
                if (getChaseUnit() != null && (getChaseUnit().command == 87 || getChaseUnit().command == 88)) {
                    anim = 0;
                }
                setAnimation(anim);
                return;
            }
            case 8:
                return;
            case 9:
                remove();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the wait parameters and enters mode 4. A negative duration means waiting for the
     * animation to end, and untilTime makes duration an absolute program time.
     */
    private final void enterWait(int anim, int duration, int icon, boolean slow, boolean untilTime) {
        waitAnim = anim;
        timedMode = (duration >= 0);
        timer = duration;
        followUp = icon;
        slowFlag = slow;
        delayed = untilTime;
        setMode(4);
    }

    public final int getAction() {
        return action;
    }

    /**
     * Plans a walk to a slot on target, or to (destX, destY) when target is null, and enters mode
     * 3. It can also hand over to phase 50, 24 or command 174, end the phase, or abort.
     */
    private final void moveTowards(Entity target, int destX, int destY) {
        GameStats map = board();
        boolean unreachable = false;
        int goalPosX = destX, goalPosY = destY;
        if (target != null) {
            unreachable = !isTargetable(target);
            int slot;
            // The reserved slot is used when there is one; otherwise the slot nearest the unit,
            // without reserving it.
            if ((slot = blockSlot) == -1)
                slot = target.findSlot(x(), y(), false, null);
            int[] pos = scratch;
            target.fillSlotPos(pos, slot);
            goalPosX = pos[0];
            goalPosY = pos[1];
            targetX = target.x();
            targetY = target.y();
        }
        pathFound = map.isClear(GameStats.toTileX(goalPosX), GameStats.toTileY(goalPosY));
        int tileX = GameStats.tileCenterX(GameStats.toTileX(goalPosX));
        int tileY = GameStats.tileCenterY(GameStats.toTileY(goalPosY));
        // A posed unit must stand first: stepIndex is stepped back and phase 50 runs, and when
        // that phase ends endPhase steps forward again and reruns this move phase.
        if (tileX != x() || tileY != y()) {
            if (action != 0) {
                stepIndex--;
                runPhase(50);
                return;
            }
        }
        // In free mode on a map other than 0, a player walking from a tile without flag 16 onto
        // one with it is stopped. The current command is saved in the queue and command 174 goes
        // to entity 10; once it succeeds, entity flag 32 lets the next move through, since it is
        // cleared just below.
        if (board.isFreeMode() && map.getId() != 0 && side() == 0 && command != 174 && !hasFlag(32) && !program().checkFlag(0, 1)) {
            int fromX = GameStats.toTileX(x());
            int fromY = GameStats.toTileY(y());
            int toX = GameStats.toTileX(tileX);
            int toY = GameStats.toTileY(tileY);
            if ((map.tileFlags(fromX, fromY) & 16) == 0 && (map.tileFlags(toX, toY) & 16) != 0) {
                queuedCommand = command;
                queuedTarget = chaseTarget;
                queuedArgA = argA;
                queuedArgB = argB;
                setFlag(16);
                issueCommand(174, board.findEntity(10));
                return;
            }
        }
        clearFlag(32);
        int searchMode;
        // Search mode 2 for a vehicle and 4 on foot on the town map; elsewhere 8, or 9 after the
        // tiles of the other units are marked blocked.
        if (board.isTownMap()) {
            if (hasVehicle()) {
                searchMode = 2;
            } else {
                searchMode = 4;
            }
        } else {
            searchMode = 8;
            Unit[] units;
            if ((units = board.getUnits()).length > 1) {
                map.resetBlocked();
                for (int i = 0; i < units.length; i++) {
                    Entity other;
                    if ((other = units[i]) != this) {
                        map.markBlocked(GameStats.toTileX(other.x()), GameStats.toTileY(other.y()));
                    }
                }
                searchMode = 9;
            }
        }
        int startX = x(), startY = y();
        int[] found;
        // With a target that cannot be reserved and a result of at most one waypoint, the unit
        // waits in phase 24 instead of walking.
        if ((found = map.findPath(startX, startY, tileX, tileY, searchMode)).length <= 2 && unreachable) {
            runPhase(24);
            return;
        }
        if (found.length >= 2) {
            path = found;
            pathIndex = 0;
            goalX = found[pathIndex << 1];
            goalY = found[(pathIndex << 1) + 1];
            setMode(3);
            return;
        }
        // With no waypoints returned, a goal within 524288 is walked to directly and a goal
        // already reached ends the phase; a goal further away aborts.
        int distance;
        if ((distance = Math.abs(startX - tileX) + Math.abs(startY - tileY)) <= 524288) {
            if (distance != 0) {
                path = found;
                pathIndex = 0;
                goalX = tileX;
                goalY = tileY;
                setMode(3);
                return;
            } else {
                endPhase(false);
            }
        } else {
            abort(false);
        }
    }

    public final int getBlockCount() {
        return timer;
    }

    public final int getCommand() {
        return command;
    }

    public final int getPhase() {
        return phase;
    }

    public final Entity getChaseTarget() {
        return chaseTarget;
    }

    public final Unit getChaseUnit() {
        if (chaseTarget instanceof Unit) {
            return (Unit) chaseTarget;
        }
        return null;
    }

    /**
     * True when bit 2 of the current command's first item flags word is set; finishCommand and
     * mode 5 use this to tell when a unit can take a new command.
     */
    public final boolean isStatic() {
        if ((program().getItemFlags(command)[0] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A unit accepts a queued command straight away when its command is static or it is walking or
     * waiting for a slot or partner (phases 16, 23, 24).
     */
    public final boolean isInteractive() {
        if (!isStatic() && phase != 23 && phase != 24 && phase != 16) {
            return false;
        }
        return true;
    }

    public final boolean isAway() {
        if (phase == 44) {
            return true;
        }
        return false;
    }

    /**
     * True only while seated (action 4) during command 135, 136 or 177; tryApply and canTarget
     * reject such units.
     */
    public final boolean isImmune() {
        if (command != 135 && command != 136 && command != 177 || action != 4) {
            return false;
        }
        return true;
    }

    /**
     * Starts the command now if isInteractive allows; otherwise it replaces any queued command,
     * with both arguments zeroed.
     */
    public final void queueCommand(int cmd, Entity target) {
        if (isInteractive()) {
            startCommand(cmd, target, 0, 0);
            return;
        }
        this.queuedCommand = cmd;
        this.queuedTarget = target;
        queuedArgA = 0;
        queuedArgB = 0;
    }

    public final void issueCommand(int cmd, Entity target) {
        startCommand(cmd, target, 0, 0);
    }

    /**
     * Ends the running phase as interrupted (its cleanup runs but no further phase does), clears
     * entity flags 2 and 262144 (262146 together), and stores the new command.
     */
    public final void startCommand(int cmd, Entity target, int first, int second) {
        Program program = program();
        if (phase != 15) {
            endPhase(true);
        }
        clearFlag(262146);
        // Command 133 becomes 134 half the time for even stances.
        if (cmd == 133 && (stance == 0 || stance == 2 || stance == 4 || stance == 6) && GameController.randomPercent() < 50) {
            cmd = 134;
        }
        this.command = cmd;
        this.chaseTarget = target;
        argA = first;
        this.argB = second;
        // Reserves a slot on the target; command 118 also runs this with a null target, which only
        // releases the old reservation.
        if (target != null || cmd == 118) {
            isTargetable(target);
        }

        Unit partner;
        // Commands with item flag bit 1 aimed at a unit link both units to each other's side, stop
        // their cooldowns and set bit 32 on both.
        if ((partner = getChaseUnit()) != null && (program.getItemFlags(cmd)[0] & 1) != 0) {
            Unit other = partner;
            Unit self = this;
            linkedSlot = other.side();
            self.chatCooldownTicks = -1;
            self.addFlags(32);

            other.linkedSlot = self.side();
            other.chatCooldownTicks = -1;
            other.addFlags(32);
        }
        // stepIndex must be 0 before the first phase runs, since endPhase and moveTowards step it
        // from there.
        int firstPhase = program.getPhaseAt(cmd, 0);
        stepIndex = 0;
        runPhase(firstPhase);
    }

    /**
     * When another entity takes this unit while it is linked, the link is dropped if it points at
     * side 0 or at the player's current partner.
     */
    public final void onTargetChanged(Entity source) {
        if (source != this && (flags & 0x20) != 0) {
            Entity player = board.getPlayer().getChaseUnit();
            if (linkedSlot == 0 || player != null && linkedSlot == player.side()) {
                unlinkTarget();
            }
        }
    }

    /**
     * Manages the single slot reservation. It returns true when the candidate already holds it, or
     * for null after releasing it. Otherwise it releases the old slot and reserves a new one: on a
     * kind 10 entity slot 0 from a flag 16 tile and slot 1 from elsewhere, on other entities the
     * one findSlot picks. It returns false for itself or when nothing could be reserved.
     */
    public final boolean isTargetable(Entity candidate) {
        if (candidate != this) {
            if (candidate == blocker) {
                return true;
            }
            if (blocker != null) {
                blocker.releaseSlot(blockSlot);
                blocker = null;
                blockSlot = -1;
            }
            if (candidate == null) {
                return true;
            }
            if (candidate.hasSlots()) {
                int slot;
                if (candidate.getKind() == 10) {
                    if ((board().tileFlags(GameStats.toTileX(x()), GameStats.toTileY(y())) & 16) != 0) {
                        slot = 0;
                    } else {
                        slot = 1;
                    }
                } else {
                    slot = candidate.findSlot(x(), y(), true, this);
                }
                if (slot != -1) {
                    if (candidate.reserve(slot)) {
                        blocker = candidate;
                        blockSlot = slot;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the results of the command that has just ended. State is read first, because
     * issueCommand(0, null) replaces the command and target. Entity flag 4 marks an abort;
     * clearing mask 12 removes flags 4 and 8.
     */
    private final void finishCommand() {
        boolean aborted = hasFlag(4);
        Program program = program();
        clearFlag(12);
        int cmd = this.command;
        Entity chase = this.chaseTarget;
        Unit partner = getChaseUnit();
        boolean isPlayer = side() == 0;
        issueCommand(0, null);

        int[] itemFlags = program.getItemFlags(cmd);
        // A completed partner command releases both reservations and is applied to the partner; a
        // true result from applyCommand ends the link. Player-side events follow per command.
        if (!aborted && partner != null && (itemFlags[0] & 1) != 0) {
            isTargetable(null);
            partner.isTargetable(null);
            if (partner.applyCommand(cmd, this)) {
                unlinkTarget();
            }

            if (isPlayer) {
                int partnerSide = partner.side();
                if (cmd == 104) {
                    program.addEvent(34);
                    program.setBits(partnerSide, 32);
                    program.setBits(partnerSide, 2048);
                    if (program.getCounter(partnerSide, 0) == 0) {
                        program.addEvent(16);
                    }
                } else if (cmd == 80 || cmd == 81 || cmd == 82) {
                    if (program.getCounter(partnerSide, 0) == 2) {
                        program.addEvent(18);
                    }
                } else if (cmd == 224) {
                    program.addEvent(20);
                } else if (cmd == 226) {
                    program.addEvent(21);
                } else if (cmd == 117) {
                    program.setBits(partnerSide, 256);
                }
            }
        } else if (!aborted) {
            switch (cmd) {
                case 4:
                    if (isPlayer) {
                        program.addAmount(3, -6553600);
                    }
                    if (!board.isBlocked(1, x(), y())) {
                        int slot = -1;
                        if (board().getId() == 0) {
                            slot = board().getSlotFor(9, x(), y(), getDirection());
                        }
                        board.placeBuilding(9, x(), y(), getDirection(), slot);
                    }
                    break;
                case 164:
                    board.unlockAll();
                    break;
                case 173:
                    if (!isPlayer) {
                        modeTicks = 0;
                        board.setFollower(side());
                    }
                    break;
                case 130:
                case 131:
                    if (isPlayer && !aborted && program.getCounter(0, 0) == 0
                            && program.getCounter(0, 2) > 0
                            && !program.hasEvent(36)) {
                        program.markEvent(36);
                    }
                    break;
                case 186:
                    program.addEvent(36);
                    program.addAmount(0, 2621440);
                    break;
                case 177:
                    program.addEvent(15);
                    flags &= ~4;
                    break;
                case 135:
                case 136:
                    flags &= ~4;
                    break;
                case 183:
                case 184:
                case 203:
                    board.attachEntity(chase);
                    break;
                case 119:
                    board.broadcast();
                    break;
                case 125:
                case 127:
                    board.setStatus(4);
                    break;
                case 122:
                    board.setStatus(5);
                    break;
            }
        }

        // Command 174 clears flag 16. On success it sets flag 32 so that the next moveTowards may
        // cross into the flagged area; on abort the command it was guarding is dropped from the
        // queue.
        if (cmd == 174) {
            clearFlag(16);
            if (aborted) {
                queuedCommand = -1;
                queuedTarget = null;
            } else {
                setFlag(32);
            }
        }

        // A completed command on a target that is not a unit is passed on to that entity to run
        // towards this unit.
        if (chase != null && partner == null && !aborted) {
            chase.queueCommand(cmd, this);
            if (isPlayer) {
                program.rememberKind(chase.typeId());
            }
        }
        // The queued command starts only if the command 0 just set up counts as static.
        if (queuedCommand != -1 && isStatic()) {
            int queued = queuedCommand;
            Entity target = queuedTarget;
            queuedCommand = -1;
            queuedTarget = null;
            startCommand(queued, target, queuedArgA, queuedArgB);
        }
    }

    /**
     * Applies cmd from source to this unit using Program.computeCommand, which returns flags, a
     * reaction command and an effect. The results are copied out of scratch before startCommand
     * runs. It returns true when result bit 0x20 is set, which makes finishCommand drop the link.
     */
    public final boolean applyCommand(int cmd, Unit source) {
        Program program = program();
        int sourceSide = source.side(), ownSide = side();
        int[] result = scratch;
        program.computeCommand(result, sourceSide, ownSide, cmd);
        int resultFlags = result[0], reaction = result[1], effect = result[2];
        if ((resultFlags & 0x40) != 0) {
            board.onEvent(27, source, this);
        }
        if (cmd == 115 || cmd == 110) {
            issueCommand(0, null);
            addFlags(256);
        } else if (reaction != -1) {
            // The reaction keeps the source as its target only for linked commands (item flag bit
            // 1) or command 118.
            if ((program.getItemFlags(reaction)[0] & 1) == 0 && reaction != 118) {
                source = null;
            }
            if (sourceSide == 0 && reaction == 13) {
                program.addEvent(30);
                program.setBits(ownSide, 8192);
            }
            startCommand(reaction, source, resultFlags, 0);
            if (effect != -1) {
                board.placeEffect(x(), y(), effect, 0);
            }
        }
        if ((resultFlags & 0x20) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Offers cmd to this unit; a reaction from computeCommand cancels the current command and
     * queues the reaction towards the item (result bit 32768) or the source. Entity flag 8 then
     * keeps canTarget from picking the unit until finishCommand clears it.
     */
    public final boolean tryApply(int cmd, Unit source, Entity item) {
        Program program = program();
        if (isImmune()) {
            return false;
        }
        if (cmd == 27 && program.getOwnerType(side()) != item.side()) {
            return false;
        }
        int[] result = scratch;
        program.computeCommand(result, source.side(), side(), cmd);
        int reaction;
        if ((reaction = result[1]) != -1) {
            Entity target;
            if ((result[0] & 32768) != 0) {
                target = item;
            } else {
                target = source;
            }
            cancel();
            queueCommand(reaction, target);
            if (cmd == 27 && source.side() == 0) {
                program.addEvent(75);
            }
            setFlag(8);
            return true;
        }
        return false;
    }

    public final int getPhaseIndex() {
        return phase;
    }

    /**
     * Unlocks program flags 0 through 17 plus 36 and 37.
     */
    public final void resetAllFlags() {
        Program program;
        (program = program()).unlockFlag(36);
        program.unlockFlag(37);
        program.unlockFlag(0);
        program.unlockFlag(1);
        program.unlockFlag(2);
        program.unlockFlag(3);
        program.unlockFlag(6);
        program.unlockFlag(7);
        program.unlockFlag(8);
        program.unlockFlag(9);
        program.unlockFlag(14);
        program.unlockFlag(15);
        program.unlockFlag(16);
        program.unlockFlag(17);
        program.unlockFlag(5);
        program.unlockFlag(4);
        program.unlockFlag(10);
        program.unlockFlag(11);
        program.unlockFlag(12);
        program.unlockFlag(13);
    }

    /**
     * Makes the side join job 0: counter 0 holds the job, counters 2, 4 and 5 reset to 0 and
     * counter 1 to 1, and message 1263 announces it. Its two siblings differ only in the job index
     * and in the event the player gets.
     */
    private void joinJob0() {
        int side = side();
        Program program;
        (program = program()).setCounter(side, 0, 0);
        program.setCounter(side, 4, 0);
        program.setCounter(side, 2, 0);
        program.setCounter(side, 1, 1);
        program.setCounter(side, 5, 0);

        TextBuffer who = (side == 0) ? controller.getSlotText() : controller.getText(program.getSimName(side));
        TextBuffer what = controller.getText(program.jobNames[0]);
        controller.joinStrings(-12, 1263, who, what);
        board.queueChange(-12, -1);

        if (side == 0) {
            program.addEvent(103);
            program.addEvent(3);
        }
    }

    private void joinJob1() {
        int side = side();
        Program program;
        (program = program()).setCounter(side, 0, 1);
        program.setCounter(side, 4, 0);
        program.setCounter(side, 2, 0);
        program.setCounter(side, 1, 1);
        program.setCounter(side, 5, 0);

        TextBuffer who = (side == 0) ? controller.getSlotText() : controller.getText(program.getSimName(side));
        TextBuffer what = controller.getText(program.jobNames[1]);
        controller.joinStrings(-12, 1263, who, what);
        board.queueChange(-12, -1);

        if (side == 0) {
            program.addEvent(103);
            program.addEvent(5);
        }
    }

    private void joinJob2() {
        int side = side();
        Program program;
        (program = program()).setCounter(side, 0, 2);
        program.setCounter(side, 4, 0);
        program.setCounter(side, 2, 0);
        program.setCounter(side, 1, 1);
        program.setCounter(side, 5, 0);

        TextBuffer who = (side == 0) ? controller.getSlotText() : controller.getText(program.getSimName(side));
        TextBuffer what = controller.getText(program.jobNames[2]);
        controller.joinStrings(-12, 1263, who, what);
        board.queueChange(-12, -1);

        if (side == 0) {
            program.addEvent(103);
            program.addEvent(4);
        }
    }

    /**
     * Ends the side's job. The stance is refreshed and the job 1 effect stopped while counter 0
     * still holds the job, and only then is counter 0 set to -1.
     */
    private void quitJob() {
        int side = side();
        Program program = program();
        if (side == 0) resetAllFlags();

        program.setCounter(side, 2, 0);
        updateStance();
        if (program.getCounter(side, 0) == 1)
            stopJobEffect();

        program.setCounter(side, 0, -1);
        TextBuffer who = (side == 0) ? controller.getSlotText() : controller.getText(program.getSimName(side));
        TextBuffer what = controller.getText(1221);
        controller.joinStrings(-12, 1263, who, what);
        board.queueChange(-12, -1);
        if (side == 0)
            finishAction();
    }

    /**
     * Performs one phase of the current command. Phases that finish at once call endPhase, the
     * others switch mode or start a wait and end later from tick or abort. Afterwards announce can
     * raise event 24, and entity flag 2 (set by cancel) aborts the command silently.
     */
    private void runPhase(int newPhase) {
        Board current = this.board;
        Program program = program();
        GameStats map = board();
        int side = side();
        phase = newPhase;
        int cmd = command;
        Entity chase = chaseTarget;
        Unit partner = getChaseUnit();
        int first = argA;
        int second = argB;
        boolean isPlayer;
        if ((isPlayer = (side == 0)) && partner != null)
            program.setActive(partner.side());
        boolean announce = false;
        switch (newPhase) {
            case 9: {
                program.addEvent(109);
                endPhase(false);
                break;
            }
            case 10: case 11: case 12: {
                if (newPhase == 12) {
                    partner.forceJob2Outfit = true;
                    partner.updateStance();
                }
                program.addEvent(108);
                endPhase(false);
                break;
            }
            case 13: {
                // About a third of the rolls start gift command 222 after this command moves on;
                // the others halve stat 3 or 5 when it is above 3276800 and otherwise add 3276800
                // to it (stat 3 also adds 1 gold).
                int pct = GameController.randomPercent();
                int bonus = -1;
                if (pct <= 33)
                    bonus = 222;
                else if (pct <= 66) {
                    if (program.getLevel(3) > 3276800)
                        program.addAmount(3, -program.getLevel(3) / 2);
                    else {
                        program.addAmount(3, 3276800);
                        program.addGold(1);
                    }
                } else if (program.getLevel(5) > 3276800)
                    program.addAmount(5, -program.getLevel(5) / 2);
                else
                    program.addAmount(5, 3276800);
                endPhase(false);
                if (bonus != -1)
                    issueCommand(bonus, controller.getPauseMenu().spawnGift());
                break;
            }
            case 14: {
                this.chaseTarget.fillStep();
                this.chaseTarget.fillStep();
                program.addEvent(110);
                endPhase(false);
                break;
            }
            case 15: {
                // Poses 6 and 7 first return to standing through phase 50, with stepIndex stepped
                // back so that this phase runs again afterwards.
                if (action != 7 && action != 6) {
                    setMode(1);
                } else {
                    stepIndex--;
                    runPhase(50);
                }
                break;
            }
            case 16: {
                moveTowards(chase, first, second);
                break;
            }
            case 17: case 18: {
                if (chase != null)
                    face(chase);
                else
                    faceDirection(first - x(), second - y());
                if (newPhase == 18) {
                    // Phase 18 turns to face the opposite way: (d + 2) & 3 maps 0↔2 and 1↔3.
                    setDirection(getDirection() + 2 & 3);
                }
                endPhase(false);
                break;
            }
            case 19: {
                setDirection(chase.getDirection());
                endPhase(false);
                break;
            }
            case 20: case 21: case 22: {
                int waitPhase = newPhase, waitCmd = cmd;
                Unit self = this;
                Program selfProgram = program();
                Entity guard;
                // Command 173 skips its wait when entity 10 is already active (flag 64).
                if (waitCmd == 173 && (guard = self.board.findEntity(10)) != null
                        && guard.hasFlag(64)) {
                    self.endPhase(false);
                } else {
                    int icon = -1;
                    if (waitPhase == 20) {
                        icon = (self.getDirection() == 3 || self.getDirection() == 0)
                                ? 1391 : 1392;
                    }
                    boolean slow = false;
                    // A nonzero argA shows its own icon with a scaled bar, except for commands 152
                    // to 155 and 125.
                    if (!(waitCmd == 152 || waitCmd == 154 || waitCmd == 155 || waitCmd == 153
                            || waitCmd == 125) && self.argA != 0) {
                        icon = Program.animOf(self.argA);
                        slow = true;
                    }
                    // Phase 22 waits for the animation; the others last 2000, or 5000 for command
                    // 17.
                    int duration = (waitPhase == 22) ? -1 : 2000;
                    if (waitCmd == 17) {
                        duration = 5000;
                    }
                    self.enterWait(-1, duration, icon, slow, false);
                    if (self.side() == 0) {
                        if (waitCmd == 169) {
                            selfProgram.setRate(3, -1310720);
                        } else if (waitCmd == 15 || waitCmd == 16) {
                            selfProgram.setRate(5, 196608);
                        } else if (waitCmd == 17) {
                            selfProgram.setRate(5, 196608);
                        }
                    }
                }
                announce = true;
                break;
            }
            case 23: {
                setMode(5);
                break;
            }
            case 24: {
                setMode(6);
                break;
            }
            case 25: {
                getChaseUnit().cancel();
                endPhase(false);
                break;
            }
            case 26: {
                setMode(7);
                break;
            }
            case 27: {
                // Dialog phases 27 to 30 and 32 open only when Program allows; otherwise abort
                // shows the matching message. Phase 31 just ends when it cannot open.
                if (program.canSpend(first)) {
                    current.openDialog(0, chase);
                    chase.enterAnim();
                    enterWait(4, 1000, -1, false, false);
                } else {
                    abort(false);
                }
                break;
            }
            case 28: {
                if (program.canOpen()) {
                    current.openDialog(1, chase);
                    if (chase.typeId() == 5) {
                        setDirection(0);
                    } else {
                        setDirection(1);
                    }
                    setPose(20);
                    enterWait(24, 1000, -1, false, false);
                } else {
                    abort(false);
                }
                break;
            }
            case 29: {
                if (program.isFadeReady()) {
                    current.openDialog(2, chase);
                    enterWait(4, 1000, -1, false, false);
                } else {
                    abort(false);
                }
                break;
            }
            case 30: {
                if (program.canBuy()) {
                    current.openDialog(3, chase);
                    enterWait(4, 1000, -1, false, false);
                } else {
                    abort(false);
                }
                break;
            }
            case 31: {
                if (program.canUse()) {
                    current.openDialog(4, chase);
                } else {
                    endPhase(false);
                }
                break;
            }
            case 32: {
                if (program.canSell(first)) {
                    program.addEvent(6);
                    current.openDialog(5, chase);
                    chase.startTrade();
                    enterWait(4, 1000, -1, false, false);
                } else {
                    abort(false);
                }
                break;
            }
            case 33: {
                // Buys action argA. Kind 94 is refused, 87 needs job 1, 83 to 85 need no job and
                // 86 needs one; other kinds are allowed. One count of the kind is spent before its
                // effect.
                int actionKind = board().getActionKind(first);
                boolean allowed = true;
                int counter = program.getCounter(side, 0);
                switch (actionKind) {
                    case 94:
                        allowed = false;
                        break;
                    case 87:
                        allowed = (counter == 1);
                        break;
                    case 83: case 84: case 85:
                        allowed = (counter == -1);
                        break;
                    case 86:
                        allowed = (counter != -1);
                        break;
                }
                if (allowed) {
                    int event = -1;
                    program.addCount(actionKind, -1);
                    int message = 1260;
                    switch (actionKind) {
                        case 83:
                            joinJob0();
                            break;
                        case 84:
                            joinJob2();
                            break;
                        case 85:
                            joinJob1();
                            break;
                        case 86:
                            quitJob();
                            break;
                        case 87:
                            event = 31;
                            break;
                        case 88:
                            event = 32;
                            break;
                        case 89:
                            event = 33;
                            break;
                        case 90:
                            program.addAmount(1, 13107200);
                            break;
                        case 91:
                            event = 34;
                            break;
                        case 92:
                            program.addAmount(5, 13107200);
                            break;
                        case 93:
                            event = 35;
                            break;
                        default:
                            message = -1;
                            break;
                    }
                    if (event > 0 && !program.hasEvent(event)) {
                        program.markEvent(event);
                    }
                    // finishCommand is called directly, so any later phases of the command are
                    // skipped, and the message with the cost appears after it.
                    finishCommand();
                    if (message >= 0) {
                        int cost = map.getActionCost(actionKind);
                        this.board.showMessage(message, cost);
                    }
                } else {
                    abort(false);
                }
                break;
            }
            case 34: {
                int stock = program.getCount(53);
                // A player using command 140 needs item 53 in stock; otherwise a rate is set
                // (458752, or the map's eat rate for command 141).
                if (isPlayer && cmd == 140 && stock <= 0) {
                    this.board.showMessage(1047, 1046);
                    abort(false);
                } else {
                    if (isPlayer) {
                        if (cmd == 140 && stock > 0) {
                            program.notify(23);
                            program.addEvent(111);
                            program.addCount(53, -1);
                        } else {
                            int rate = 458752;
                            if (cmd == 141)
                                rate = board().getEatRate(first);
                            program.setRate(0, rate);
                        }
                    }
                    int duration = 5000;
                    // A kind 13 target is paused for a shorter wait of 3500, and it is unpaused in
                    // endPhase.
                    if (chase.getKind() == 13) {
                        chase.pause();
                        duration = 3500;
                    }
                    int anim = 4;
                    if (action == 2 || action == 1)
                        anim = 60;
                    enterWait(anim, duration, -1, false, false);
                    announce = true;
                    if (cmd == 141 && first == 6) {
                        program.addEvent(104);
                    }
                }
                break;
            }
            case 35: {
                int kind;
                // Kind 17 uses hidden mode 8 with a 5000 countdown, kind 3 an 8000 wait that tick
                // can switch to animation 50, and kind 2 a 1500 wait.
                if ((kind = chase.getKind()) == 17) {
                    if (isPlayer) {
                        program.setRate(3, 655360);
                    }
                    chase.resume();
                    Unit self = this;
                    timer = 5000;
                    self.delayed = false;
                    self.setMode(8);
                    announce = true;
                } else if (kind == 3) {
                    chase.startFill();
                    chase.onTargetChanged(this);
                    enterWait(4, 8000, -1, false, false);
                    announce = true;
                } else if (kind == 2) {
                    if (isPlayer && !hasFlag(1024))
                        program.setRate(3, 655360);
                    chase.drop();
                    enterWait(4, 1500, -1, false, false);
                }
                break;
            }
            case 36: {
                if (isPlayer)
                    program.setRate(2, 3276800);
                enterWait(cmd == 133 ? 28 : 29, 2000, -1, false, false);
                break;
            }
            case 37: case 38: {
                int restPhase = newPhase;
                Unit self = this;
                Program selfProgram;
                // Sleeps until the side's wake time; phase 37 caps it at now + 120. Example: now
                // 500 and wake 700 give an end time of 620 for phase 37 and 700 for phase 38.
                int now = (selfProgram = program()).getTime();
                int end = selfProgram.getWakeTime(self.side());
                if (restPhase == 37)
                    end = Math.min(end, now + 120);
                int span = end - now;
                if (self.side() == 0) {
                    selfProgram.setSleeping(true);
                    selfProgram.setRate(1, 65536);
                }
                self.resetEffect();
                self.setEffect(self.getDirection() == 0 ? 47 : 46);
                self.enterWait(15, now + span, -1, false, true);
                announce = true;
                break;
            }
            case 39: {
                chase.switchOn();
                endPhase(false);
                announce = true;
                break;
            }
            case 40: {
                chase.switchOff();
                endPhase(false);
                announce = true;
                break;
            }
            case 41: {
                if (isPlayer)
                    program.addEvent(55);
                if (cmd == 147) {
                    chase.clearFlag(16384);
                    chase.setFlag(32768);
                    chase.updateState();
                } else if (cmd == 146) {
                    chase.setFlag(16384);
                    chase.clearFlag(32768);
                    chase.updateState();
                }
                Entity helper;
                // Starts a new command from inside this phase: 165 towards entity 9 when there is
                // one, otherwise 118 on the same target.
                if ((helper = current.findEntity(9)) != null) {
                    startCommand(165, helper, 0, 0);
                } else {
                    startCommand(118, chase, 0, 0);
                }
                announce = true;
                break;
            }
            case 42: {
                Entity found;
                if ((found = current.findEntityFlag(128)) != null) {
                    this.chaseTarget = found;
                    endPhase(false);
                } else {
                    abort(false);
                }
                break;
            }
            case 43: {
                if (isPlayer)
                    program.setRate(5, 196608);
                enterWait(58, 10000, -1, false, false);
                break;
            }
            case 44: {
                // The player is hidden in mode 8; timer -1 means case 8 never ends it, so the
                // phase waits for some other call.
                if (isPlayer) {
                    // hidden until Board ends the absence: no timer left from an earlier wait
                    timer = -1;
                    delayed = false;
                    setMode(8);
                    current.requestAction();
                } else {
                    // Other units leave the board; with exactly two units and no time lock a
                    // notice names them first.
                    if (current.getUnits().length == 2 && !program.isTimeLocked()) {
                        current.showNotice(788, program.getSimName(side));
                    }
                    setMode(9);
                }
                break;
            }
            case 45: {
                if (isPlayer) {
                    current.openDialog(6, chase);
                    enterWait(4, 1000, -1, false, false);
                } else {
                    if (current.getUnits().length == 2 && !program.isTimeLocked()) {
                        current.showNotice(788, program.getSimName(side()));
                    }
                    setMode(9);
                }
                break;
            }
            case 46: {
                quitJob();
                endPhase(false);
                break;
            }
            case 47: {
                if (isPlayer && first != 0) {
                    current.setFollowerKind(cmd, first);
                }
                endPhase(false);
                break;
            }
            case 48: {
                int slot = program.indexOf(chase);
                current.setSlotAction(slot, program.getAmount(slot), true);
                endPhase(false);
                break;
            }
            case 49: {
                if (cmd == 21) {
                    current.showNotice(787, 785);
                } else {
                    current.showNotice(786, 785);
                }
                endPhase(false);
                break;
            }
            // Pose phases: 50→0, 52→1, 53→2, 54→3, 55→4, 56→5, 57→6, 58→7. Phase 51 becomes 53
            // against a kind 6 target, or turns the unit round and becomes 52. An unchanged pose
            // ends the phase at once.
            case 50: case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58: {
                int movePhase = newPhase;
                int wanted;
                Unit self = this;
                if (movePhase == 51) {
                    if (self.chaseTarget.getKind() == 6) {
                        movePhase = 53;
                    } else {
                        self.setDirection(self.getDirection() + 2 & 3);
                        movePhase = 52;
                    }
                }
                wanted = movePhase == 50 ? 0
                        : movePhase == 52 ? 1
                        : movePhase == 53 ? 2
                        : movePhase == 54 ? 3
                        : movePhase == 57 ? 6
                        : movePhase == 55 ? 4
                        : movePhase == 56 ? 5
                        : 7;
                if (self.action != wanted) {
                    self.nextAction = wanted;
                    self.setMode(2);
                    break;
                } else {
                    self.endPhase(false);
                }
                break;
            }
            case 59: {
                if (isPlayer) {
                    int cost;
                    Unit self = this;
                    Program selfProgram = program();
                    cost = selfProgram.getCostOf(self.command);
                    // The player pays the command's gold cost, spent at the unit's position, or
                    // the command aborts.
                    if (selfProgram.getGold() >= cost) {
                        selfProgram.addGold(-cost);
                        self.board.spendAt(self.x(), self.y(), cost);
                        self.endPhase(false);
                    } else {
                        self.abort(false);
                    }
                } else {
                    endPhase(false);
                }
                break;
            }
            case 60: {
                if (isPlayer) {
                    Unit self = this;
                    Program selfProgram = program();
                    // The player aborts when alone: a single unit, side 0 stance not 4, and no
                    // time lock.
                    boolean alone = true;
                    if (self.board.getUnits().length > 1) {
                        alone = false;
                    } else if (selfProgram.getStance(0) == 4) {
                        alone = false;
                    } else if (selfProgram.isTimeLocked()) {
                        alone = false;
                    }
                    if (alone) {
                        self.abort(false);
                    } else {
                        self.endPhase(false);
                    }
                } else {
                    endPhase(false);
                }
                break;
            }
            case 61: {
                if (isPlayer) {
                    Unit self = this;
                    Program selfProgram = program();
                    if (selfProgram.findMarker(30) == -1 && selfProgram.findMarker(29) == -1) {
                        self.endPhase(false);
                    } else {
                        int next = 7;
                        if (GameController.randomPercent() < 50) {
                            next = 14;
                        }
                        self.issueCommand(next, self.chaseTarget);
                    }
                } else {
                    endPhase(false);
                }
                break;
            }
            case 62: {
                current.selectEntity(chase);
                endPhase(false);
                break;
            }
            case 63: {
                current.clearSelection();
                endPhase(false);
                break;
            }
            case 64: {
                current.resetSelection();
                endPhase(false);
                break;
            }
            case 65: {
                Unit self = this;
                Program selfProgram = program();
                int item = self.argA;
                // Uses up one of item argA on the target, or aborts when there is none.
                if (selfProgram.getCount(item) > 0) {
                    selfProgram.addCount(item, -1);
                    self.chaseTarget.consume(item);
                    self.endPhase(false);
                } else {
                    self.abort(false);
                }
                break;
            }
            case 66: {
                Unit self = this;
                Program selfProgram = program();
                if (selfProgram.getCount(3) > 0 && selfProgram.getCount(4) > 0) {
                    selfProgram.addCount(4, -1);
                    self.chaseTarget.fillStep();
                    self.endPhase(false);
                } else {
                    self.abort(false);
                }
                break;
            }
            case 67: {
                chase.shootFlag();
                endPhase(false);
                break;
            }
            case 68: {
                chase.shootFlag2();
                endPhase(false);
                break;
            }
            case 69: {
                chase.hold();
                enterWait(0, 60000, -1, false, false);
                announce = true;
                break;
            }
            case 70: {
                if (isPlayer) {
                    program.setRate(2, -327680);
                    program.setRate(1, 655360);
                }
                enterWait(4, 2000, -1, false, false);
                break;
            }
            case 71: {
                Entity follower = chase.getFollower();
                this.chaseTarget = follower;
                face(follower);
                runPhase(51);
                break;
            }
            case 72: {
                int stock = program.getCount(36);
                if (isPlayer && cmd == 162 && stock <= 0) {
                    this.board.showMessage(1210, 1209);
                    abort(false);
                } else {
                    if (isPlayer) {
                        program.setRate(5, 393216);
                    }
                    this.chaseTarget = this.chaseTarget.getLeader();
                    this.chaseTarget.switchOn();
                    enterWait(60, 15000, -1, false, false);
                }
                break;
            }
            // Phase 77 does nothing while counter 2 of side 0 is positive; otherwise it falls
            // through into 73.
            case 77:
                if (program.getCounter(0, 2) > 0) {
                    endPhase(false);
                    break;
                }
            case 73: {
                if (side == 0)
                    resetAllFlags();
                int stanceKind;
                // Toggles the job's active counter and records the time in counter 3. Turning it
                // on notifies the player (phase 77 always boosted, 73 boosted if the board has a
                // boost) and marks the returned event once; turning it off stops the job 1 effect
                // and restores the player's effects.
                if ((stanceKind = program.getCounter(side, 0)) != -1) {
                    boolean enable = !(program.getCounter(side, 2) > 0);
                    program.setCounter(side, 2, enable ? 1 : 0);
                    updateStance();
                    program.setCounter(side, 3, program.getTime());
                    if (enable) {
                        int event;
                        if (side == 0 && (event = notifyStance(stanceKind, program.getCounter(side, 1), newPhase != 73 ? true : this.board.hasBoost())) != -1
                                && !program.hasEvent(event)) {
                            program.markEvent(event);
                        }
                    } else {
                        if (stanceKind == 1)
                            stopJobEffect();
                        if (side == 0)
                            finishAction();
                    }
                }
                announce = true;
                endPhase(false);
                break;
            }
            case 74: {
                joinJob0();
                endPhase(false);
                break;
            }
            case 75: {
                joinJob1();
                endPhase(false);
                break;
            }
            case 76: {
                joinJob2();
                endPhase(false);
                break;
            }
            case 78: {
                if (chase != null) {
                    chase.fire();
                }
                enterWait(4, 2000, -1, false, false);
                announce = true;
                break;
            }
            case 79: {
                if (isPlayer)
                    program.notify(24);
                enterWait(4, 5000, -1, false, false);
                break;
            }
            case 80: {
                if (isPlayer)
                    program.notify(25);
                enterWait(12, 5000, -1, false, false);
                break;
            }
            case 81: {
                if (chase != null) {
                    chase.hit();
                }
                enterWait(4, 5000, -1, false, false);
                announce = true;
                break;
            }
            case 82: {
                if (chase != null) {
                    chase.miss();
                }
                enterWait(4, 5000, -1, false, false);
                announce = true;
                break;
            }
        }
        // Only phases that set announce and commands with item flag 0x100000 raise event 24, and
        // only for the player.
        if (isPlayer && announce && (program.getItemFlags(cmd)[0] & 0x100000) != 0) {
            current.onEvent(24, this, this.chaseTarget);
        }
        if (hasFlag(2)) {
            abort(true);
        }
    }

    public final void finishPhase() {
        endPhase(false);
    }

    /**
     * Undoes what the current phase set up (rates, dialogs, holds, effects). Unless interrupted,
     * it then runs the next phase of the command or, after the last of getDuration steps,
     * finishCommand. Example: with 3 steps, finishing index 2 calls finishCommand.
     */
    private final void endPhase(boolean interrupted) {
        Program program = program();
        int mapId = board().getId();
        int steps = program.getDuration(command);
        boolean isPlayer = (side() == 0);
        Entity chase = chaseTarget;
        switch (phase) {
            // Resets the wait fields to their untimed values and clears the rate that phases 20 to
            // 22 set for commands 169, 15, 16 and 17.
            case 20: case 21: case 22: {
                Unit self = this;
                waitAnim = -1;
                self.timedMode = false;
                self.timer = -1;
                self.followUp = -1;
                self.slowFlag = false;
                self.delayed = true;
                if (isPlayer) {
                    if (command == 169) {
                        program.setRate(3, 0);
                        break;
                    }
                    if (command != 15 && command != 16 && command != 17) {
                        break;
                    }
                    program.setRate(5, 0);
                }
                break;
            }
            case 27:
                chase.stopCombat();
                break;
            case 28: case 31:
                setPose(0);
                break;
            case 32:
                chase.stopTrade();
                break;
            case 34:
                if (isPlayer) program.setRate(0, 0);
                if (chase != null && chase.getKind() == 13)
                    chase.unpause();
                break;
            case 35:
                if (isPlayer) program.setRate(3, 0);
                if (chase != null) {
                    int kind;
                    if ((kind = chase.getKind()) == 17) {
                        chase.stopHeal();
                        if (isPlayer && mapId != 0) {
                            program.addEvent(58);
                            program.setEntityFlags(mapId, 8);
                        }
                    } else if (kind == 2) {
                        chase.dropItem();
                    } else if (kind == 3) {
                        chase.drain();
                        chase.attachTo(this);
                        if (isPlayer && mapId != 0) program.setEntityFlags(mapId, 8);
                    }
                }
                break;
            case 36:
                if (isPlayer) {
                    program.setRate(2, 0);
                    if (mapId != 0) {
                        program.addEvent(59);
                        program.setEntityFlags(mapId, 4);
                    }
                }
                break;
            case 37: case 38:
                if (isPlayer) {
                    program.setRate(1, 0);
                    program.setSleeping(false);
                    if (phase == 38 && mapId != 0) {
                        program.addEvent(57);
                        program.setEntityFlags(mapId, chase.getHealth());
                    }
                }
                setEffect(-1);
                finishAction();
                break;
            case 43:
                if (isPlayer) program.setRate(5, 0);
                break;
            case 69:
                if (chase != null) chase.releaseHold();
                break;
            case 70:
                if (isPlayer) {
                    program.setRate(2, 0);
                    program.setRate(1, 0);
                }
                break;
            case 72:
                if (isPlayer) program.setRate(5, 0);
                chase.switchOff();
                break;
            case 78:
                if (chase != null) chase.ceaseFire();
                if (isPlayer) program.notify(26);
                break;
            case 81:
                if (chase != null) chase.ceaseHit();
                if (isPlayer) program.notify(43);
                break;
            case 82:
                if (chase != null) chase.ceaseMiss();
                if (isPlayer) program.notify(44);
                break;
        }
        if (!interrupted) {
            if (stepIndex < steps - 1) {
                stepIndex++;
                runPhase(program.getPhaseAt(command, stepIndex));
                return;
            }
            finishCommand();
        }
    }

    /**
     * For a linked command without item flag 0x80000 the partner is cancelled too. Flag 2 then
     * makes abort silent here and also aborts a phase that runRhase starts afterwards.
     */
    public final void cancel() {
        int itemFlags;
        if (((itemFlags = program().getItemFlags(command)[0]) & 1) != 0 && (itemFlags & 0x80000) == 0
                && getChaseUnit() != null) {
            getChaseUnit().cancel();
        }
        setFlag(2);
        abort(true);
    }

    /**
     * Ends the command early with entity flag 4, which finishCommand reads as aborted. Waiting
     * phases run their cleanup and finishCommand; phases 35 to 38 and 72 end normally and move to
     * the next phase; message phases show their message to the player unless silent, then finish.
     * Other phases get flag 4 only.
     */
    public final void abort(boolean silent) {
        setFlag(4);
        int message = -1;
        int value = 300;
        switch (phase) {
            case 16:
                message = 0x131;
                break;
            case 20: case 21: case 22: case 23: case 24: case 26: case 34: case 39: case 40:
            case 41: case 43: case 48:
                endPhase(true);
                finishCommand();
                break;
            case 69: case 70: case 78: case 79: case 80: case 81: case 82:
                endPhase(true);
                finishCommand();
                break;
            case 27:
                message = 0x320;
                value = board().getPrice(argA);
                break;
            case 28:
                message = 0x16b;
                break;
            case 29:
                message = 0x136;
                break;
            case 30:
                message = 0x134;
                break;
            case 31:
                message = 0x3de;
                break;
            case 32:
                message = 0x320;
                value = board().getSellPrice(argA);
                break;
            case 60:
                message = 0x15e;
                break;
            case 65:
                message = 0x138;
                break;
            case 66:
                message = 315;
                break;
            case 35: case 36: case 37: case 38: case 72:
                endPhase(false);
                break;
            case 42:
                if (command == 167) {
                    message = 0x156;
                    break;
                }
                message = 0x148;
                break;
            case 59:
                message = 0x146;
                break;
            // A refused action purchase shows a message for the action kind, along with its cost.
            case 33: {
                GameStats map;
                int actionKind = (map = board()).getActionKind(argA);
                value = map.getActionCost(actionKind);
                switch (actionKind) {
                    case 83:
                    case 84:
                    case 85:
                        message = 1255;
                        break;
                    case 86:
                        message = 1256;
                        break;
                    case 87:
                        message = 1257;
                        break;
                    case 94:
                        message = 1258;
                        break;
                    default:
                        message = 1259;
                        break;
                }
                break;
            }
        }
        if (message != -1) {
            if (!silent && side() == 0) {
                board.showMessage(message, value);
            }
            finishCommand();
        }
    }

    /**
     * A unit may be picked for socialising when it is neither this unit nor the selected one, is
     * not a player unit while something is selected, is not immune, is unlinked or linked to this
     * side, lacks flag 8, and either lacks flag 1024 or this side holds program slot 15.
     */
    private final boolean canTarget(Unit candidate) {
        boolean result;
        if (candidate != this && candidate != null) {
            Entity selected = board.getSelectedEntity();
            if (candidate != selected && (candidate.side() != 0 || selected == null) && !candidate.isImmune() && (candidate.linkedSlot == -1 || candidate.linkedSlot == side())
                    && !candidate.hasFlag(8) && (!candidate.hasFlag(1024) || program().findSlot(side(), 15) != -1)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public final void clearFlagsAll() {
        flags = 0;
    }

    public final void addFlags(int mask) {
        flags |= mask;
    }

    /**
     * True only for job 1 (counter 0) while active (counter 2 positive).
     */
    public final boolean hasMoveOrder() {
        Program program = program();
        int side = side();
        if (program.getCounter(side, 0) != 1 || program.getCounter(side, 2) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Shows job effect 55 off the town map, except on a player with flag 1024, which keeps the
     * effect set by applyFlagsOn.
     */
    private void startJobEffect() {
        if (!board.isTownMap() && (side() != 0 || !hasFlag(1024))) {
            setEffect(55);
            playEffect(51, 20);
        }
    }

    private void stopJobEffect() {
        setEffect(-1);
        resetEffect();
    }

    /**
     * Program modifiers set entity flags: 27 sets 1024 and shows effect 54 off the town map, 24
     * sets the speed flag 2048, and 22, 23 and 25 set the slow flag 4096.
     */
    public final void applyFlagsOn(int modifier) {
        switch (modifier) {
            case 27:
                setFlag(1024);
                if (!board.isTownMap()) {
                    setEffect(54);
                    playEffect(51, 20);
                    return;
                }
                break;
            case 24:
                setFlag(2048);
                return;
            case 22: case 23: case 25:
                setFlag(4096);
                break;
        }
    }

    /**
     * Removing modifier 27 off the town map clears its effect and brings back the job 1 effect
     * when active.
     */
    public final void applyFlagsOff(int modifier) {
        switch (modifier) {
            case 25: case 22: case 23:
                clearFlag(4096);
                break;
            case 27:
                clearFlag(1024);
                if (!board.isTownMap()) {
                    setEffect(-1);
                    resetEffect();
                    if (hasMoveOrder()) {
                        startJobEffect();
                        return;
                    }
                }
                break;
            case 24:
                clearFlag(2048);
                return;
        }
    }

    /**
     * Restores effects after sleeping or after a job ends: the flag 1024 effect, then the job 1
     * effect.
     */
    private void finishAction() {
        if (hasFlag(1024)) {
            applyFlagsOn(27);
        }
        if (hasMoveOrder()) {
            startJobEffect();
        }
    }

    /**
     * Drops the link on both units and starts both chat cooldowns at 0.
     */
    private final void unlinkTarget() {
        Unit partner;
        if ((partner = board.getUnitById(linkedSlot)) != null) {
            partner.flags &= ~32;
            partner.linkedSlot = -1;
            partner.linkTicks = 0;
            partner.chatCooldownTicks = 0;
        }
        flags &= ~32;
        linkedSlot = -1;
        linkTicks = 0;
        chatCooldownTicks = 0;
    }

    /**
     * A vehicle is counted from the side's stance item flags, from a type 0 unit holding item 52,
     * or from program.isStanceMoving.
     */
    private final boolean hasVehicle() {
        Program program;
        int stanceId;
        if ((stanceId = (program = program()).getStance(side())) == -1
                || !((program.getItemFlags2(stanceId, program.getStanceIndex(side())) & 1) != 0)) {
            if (typeId() == 0 && program.getCount(52) != 0)
                return true;
            return program.isStanceMoving(side());
        }
        return true;
    }

    /**
     * Seats the unit on vehicle: reserves a slot, moves there, turns away from the vehicle, sets
     * pose 4 and starts command 136, which isImmune checks for.
     */
    public final void attachTo(Entity vehicle) {
        isTargetable(vehicle);
        int[] pos = scratch;
        vehicle.fillSlotPos(pos, blockSlot);
        setPosition(pos[0], pos[1]);
        face(vehicle);
        setDirection((getDirection() + 2) % 4);
        action = 4;
        nextAction = 4;
        this.poseObject = vehicle;
        vehicle.onTargetChanged(this);
        if (side() == 0) {
            board.setCarried(vehicle);
        }
        issueCommand(136, vehicle);
    }

    /**
     * True when the side has a job (counter 0 not -1) that is not active (counter 2 is 0).
     */
    final boolean isOffDuty() {
        int side = side();
        Program program;
        int kind, active;
        kind = (program = program()).getCounter(side, 0);
        active = program.getCounter(side, 2);
        if (kind != -1 && active == 0) {
            return true;
        }
        return false;
    }

    /**
     * Sends the job-level notice for group 0, 1 or 2 and level 1 to 4, using the boosted id when
     * asked, and returns the matching event index or -1. Group 0 also adds event 106 and group 1
     * starts the job effect.
     */
    public final int notifyStance(int group, int level, boolean boosted) {
        int result = -1;
        Program program = program();
        if (group == 0) {
            switch (level) {
                case 1:
                    program.notify(boosted ? 0x4 : 0);
                    result = 0;
                    break;
                case 2:
                    program.notify(boosted ? 0x5 : 1);
                    result = 1;
                    break;
                case 3:
                    program.notify(boosted ? 0x6 : 2);
                    result = 2;
                    break;
                case 4:
                    program.notify(boosted ? 0x7 : 3);
                    result = 3;
                    break;
            }
            program.addEvent(106);
        } else if (group == 1) {
            startJobEffect();
            switch (level) {
                case 1:
                    program.notify(boosted ? 18 : 14);
                    result = 6;
                    break;
                case 2:
                    program.notify(boosted ? 19 : 15);
                    result = 7;
                    break;
                case 3:
                    program.notify(boosted ? 20 : 16);
                    result = 8;
                    break;
                case 4:
                    program.notify(boosted ? 21 : 17);
                    result = 9;
                    break;
            }
        } else if (group == 2) {
            switch (level) {
                case 1:
                    program.notify(boosted ? 39 : 35);
                    result = 14;
                    break;
                case 2:
                    program.notify(boosted ? 40 : 36);
                    result = 15;
                    break;
                case 3:
                    program.notify(boosted ? 41 : 37);
                    result = 16;
                    break;
                case 4:
                    program.notify(boosted ? 42 : 38);
                    result = 17;
                    break;
            }
        }
        return result;
    }

}
