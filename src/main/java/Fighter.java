/*
 * Drives the player-controlled fighter one frame at a time. updateAi checks the debug fly mode and
 * the sketch view first. It then lets a scripted walk (startMoveTo and continueMove) take the
 * frame, or applies the queued nextState once the animation ends, runs the per-action handlers,
 * reads input through updatePath, and finishes with collision, ramps and the camera. Every
 * setAction call reaches onActionChanged, which zeroes velocities and sets that action's speeds
 * mirrored by facing. Linked actors such as pending, allySprite, blocker, wall and ropeAnchor
 * carry state between the grab, combo, struggle, push and rope code. saveState and loadState share
 * one fixed slot order, and counters holds each weapon's stock and shot length.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player-controlled fighter: per-frame input and action transitions, the velocities set when
 * the action changes, scripted move-to sequences, grabs, rides on stunned enemies and combos.
 */
final class Fighter extends Actor {
    /**
     * Set by findRamp to an overlapping state-53 actor and cleared when none overlaps.
     * snapToGround, atRampEnd and the 175 landing read its bodyBox as a slope. Ledge grabs, ledge
     * climbs and falls are refused while it is set.
     */
    Actor carriedSprite;
    /**
     * The actor the fighter is currently working with, chosen by the interaction searches. render
     * picks the icon shown above the fighter from its state. In mode 1, moveWithCollision stops
     * the fighter leaving its bounds when its state is 16, 21 or 22.
     */
    Actor allySprite;
    /**
     * A state-63 actor picked up by tryPickUpSprite. When actions 96 or 190 finish, it is replaced
     * by the actor its params[1] indexes, so a chain of linked actors can be followed.
     */
    private Actor attached;
    /**
     * Set by startGrab with hitCount 1 or by startAttack with hitCount 6. updateBehavior2 reads it
     * every frame and sets it to null when the hold, push or ride ends.
     */
    Actor blocker;
    /**
     * The enemy held during a grab, carry, struggle or combo. The handlers for those actions call
     * methods on it directly, so it must be non-null for as long as they run. Each of those
     * interactions sets it back to null when it ends.
     */
    Actor pending;
    /**
     * The state-77 actor chosen by tryStartRope. params[0] is the rope length in 20-pixel rows,
     * params[1] the highest boost level, and params[2] a sprite index that selects the beam action
     * 193.
     */
    private Actor ropeAnchor;
    /**
     * The state-92 actor the fighter rides in action 200. resetIdleState sets it on contact and
     * clears it once no state-92 actor overlaps the fighter.
     */
    private Actor bombSprite;
    /**
     * The state-99 actor being pushed. moveWithCollision zeroes any x step that would carry the
     * fighter's area past this actor's area.
     */
    Actor blockSprite;
    /**
     * The state-100 actor that the disguised fighter lines up with. placeCompanion keeps it beside
     * the fighter, facing the same way, during actions 213 and 214.
     */
    Actor door;
    /**
     * The projectile actor: a free weapon-7 cursor sprite after a shot, or the first projectile
     * launched from action 222. Releasing a rope sets it to null.
     */
    Actor anchor;
    /**
     * Launched from action 222 in place of anchor whenever anchor's phase is not 0.
     */
    Actor secondProjectile;
    /**
     * The state-69 or state-86 actor used by actions 225 and 246. Their handlers set its phase
     * when they finish and then drop the reference.
     */
    private Actor wall;
    /**
     * Set by updateSwing while choiceCount is 1, to a colliding state-27 actor in actions 0 to 5.
     * Being hit makes it block right, and action 291 makes it block left.
     */
    private Actor companion;
    Actor extraSprite;
    /**
     * Counts frames spent in action 55, or in action 3 while velY is positive; any other action
     * resets it to 0. A down tap in action -8 drops straight off once it is above 5.
     */
    private int idleFrames;
    /**
     * Counts frames spent in action 54, and in action -5 on any frame but 3. Above 32, updatePath
     * starts one of the idle actions 86 to 88.
     */
    private int fallFrames;
    /**
     * Target x for the climb actions 62 and 169. findLedge, the ceiling traces and the water exit
     * set it to a cell centre.
     */
    private int climbX;
    private int climbY;
    /**
     * X position at which the byte-1 effect of effectFrames is drawn. It is set from posX when the
     * fighter jumps off the bomb sprite.
     */
    private int effectX;
    /**
     * Holds a y coordinate: the height at which the current fall or hang began. Landing code
     * measures posY - anchorX, where 140 or more costs 80 health and 180 or more is fatal.
     */
    private int anchorX;
    /**
     * Height at which the fighter left the ground, used by the water-surface splash checks in
     * updateAi. A splash sets it to 0 so the same crossing is not counted twice.
     */
    private int airStartY;
    /**
     * Aim angle in degrees, as passed to Game.getTrig. The standing and crouching aim keeps it in
     * 30..150 and maps it to animFrame (aimAngle - 30 + 10) / 20, so 90 gives frame 3.
     */
    int aimAngle = 90;
    /**
     * Signed change per frame while an aim key is held. adjustAim keeps it between -6 and 6.
     */
    private int aimSpeed = 2;
    /**
     * Selects what updateBehavior2 does with blocker: 1 after startGrab, 2 while pushing, 4 after
     * the blocker hit the fighter, 6 after startAttack and 7 after the push-through. A value of 5
     * or 6 also skips checkWallAhead.
     */
    int hitCount;
    /**
     * Horizontal draw offset taken from the blocker's bodyBox while it hits the fighter.
     * updateBehavior2 clears it first on every call.
     */
    private int carryOffset;
    /**
     * Vertical draw offset, the difference between the blocker's two insets. updateBehavior2
     * clears it first on every call.
     */
    private int flickTimer;
    /**
     * Counts frames in which the fighter presses toward a blocker it cannot walk past; 3 or more
     * starts the push. Key 5 sets it straight to 4.
     */
    private int charge=0;
    /**
     * One row per weapon or item slot, indexed by its id. Column 0 is its count, read as stock
     * before use (styles 5, 6 and 7 spend their shots from it), column 1 a weapon's shot length,
     * the length of the aim ray, and column 3 starts at -1. tryStartRope reads row 4, entries 0
     * and 3.
     */
    int[][] counters = new int[10][4];
    // Copy of counters kept for saving and restoring.
    int[][] prevItemCounts = new int[10][4];
    /**
     * Row of counters for the selected weapon; 0 means no weapon. The ammo search only picks rows
     * 1, 5, 6 and 7.
     */
    int weaponIndex;
    /**
     * The weapon held before the last switch. The ammo search and the carry aim compare against it
     * to see whether a switch happened.
     */
    int previousWeapon;
    /**
     * Selected item row: 0 for none, 3, 8 or 9. Key 16 cycles through 3, 9 and 8 according to
     * their stock.
     */
    int activeItemSlot;
    /**
     * tryStartRope acts only while this is 4. Setup and loadState set it to 0.
     */
    int hitY;
    /**
     * Frames left before fireWeapon may fire again. updateAi lowers it by one per frame.
     */
    private int cooldown;
    /**
     * Sprite index returned by the last shot's trace (Actor.traceHitIndex); a negative value means
     * the shot hit nothing.
     */
    private int struckIndex;
    /**
     * Pixel point where the last shot started.
     */
    private int shotStartX;
    private int shotStartY;
    /**
     * Fixed-point end point of the last shot, as Actor.traceX and traceY returned it. The climb
     * code in updateMovement also uses these two fields.
     */
    private int targetPosX;
    private int targetPosY;
    /**
     * Breath from 0 to 100. updateBreath drains it under water and refills it by 20 per frame out
     * of water.
     */
    int energy;
    /**
     * While set, findLedge reaches one row instead of three and updateSwing sets Game.doubleJump.
     */
    boolean attacking;
    // Starting loadout per row: pairs of {weapon id, first counter value}
    private static byte[][] actionParams = {{0, 0}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10, 8, 1}, {1, 10, 8, 1},
            {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10}};
    /**
     * Up to three indices of state-103 sprites that belong to the player, filled by resetWeapons.
     * Weapon 7 shots launch the first of them whose phase is 0.
     */
    private static int[] cursorIndices;
    /**
     * Damage trail: onInteract adds each hit's amount and handleDeath drains it by 1 (level 0) or
     * 2 per frame down to 0.
     */
    int score;
    /**
     * While set, the fighter is drawn with sprite 78's overlay. Most input stops, state-85 actors
     * are the only interaction targets, and the timer check in updateSwing can end the level.
     */
    boolean disguised;
    /**
     * Set by startCombo and cleared when a combo's last stage finishes. While set, the fighter is
     * hidden and updateAlert returns early.
     */
    boolean inCombo;
    /**
     * Set when a hit knocks the fighter off a hang. resetIdleState skips its landing checks while
     * it is set.
     */
    private boolean knockedOff;
    /**
     * Icon and timer state: -1 means none, -2 a request, 0 to 20 a countdown and 21 after action
     * 115 has started. render shows icon 182 while it is not -1.
     */
    int bubbleIcon = -1;
    /**
     * Set by setPendingAction. A value of 1 or 2 selects alternative actions in many handlers, and
     * reachedTargetX reports true while it is above 0.
     */
    int choiceCount = 0;
    /**
     * A value of -1 means no struggle is running; several interactions start one at 10.
     */
    private int struggleTimer = -1;
    /**
     * True when the last attacker stood left of the fighter. paint mirrors the hit flash with it.
     */
    private boolean hitFromLeft = true;
    // Three packed effect frame counters, one per byte.
    private int effectFrames;
    /**
     * Reset to 0 when a disguise starts and when a state-29 hold ends at 4 or more. Once it
     * reaches 4, the hold overlay uses frame 68 instead of 76.
     */
    int bonus;
    /**
     * Bounds of animation frame 2, filled by fillFrameBounds, used to place the muzzle flash for
     * weapons 5 and 6.
     */
    private int[] muzzleBounds = new int[4];
    /**
     * True while a scripted walk started by startMoveTo is running; continueMove clears it on
     * arrival.
     */
    private boolean moving;
    /**
     * Destination of the scripted walk.
     */
    private int moveTargetX;
    private int moveTargetY;
    /**
     * Action played on every frame of the walk.
     */
    private int moveAction;
    /**
     * Action started on arrival.
     */
    private int finalState;
    /**
     * When true, checkEdgeDrop limits the camera to the 280 by 240 room that holds the fighter.
     */
    static boolean roomLock = true;
    /**
     * When false, checkEdgeDrop leaves the camera where it is.
     */
    static boolean cameraEnabled = true;
    /**
     * Rope boost level, at most 10 and at most ropeAnchor.params[1]. Each level adds 500 to the
     * swing speed.
     */
    private int boostLevel = 0;
    /**
     * Swing direction: -1, 0 or 1. It is cleared when the boost drops back to 0.
     */
    private int boostDirection = 0;
    /**
     * Marks a boost change not yet applied. The change is applied on the next frame with velY 0,
     * which then clears this flag.
     */
    boolean boostChanged = false;
    private int[] puckerColors = new int[5];
    private int[] secondaryColors = new int[5];
    private int stepTimer;
    private int stepPhase;
    /**
     * Set when a left or right tap leaves a ladder in action -8; setup and load clear it.
     */
    private boolean bumped;
    /**
     * Holds fighter action and ally reaction pairs, read by the combo stages at indices 0, 2, 4,
     * 5, 6, 8, 9, 10, 12, 16 and 17.
     */
    private int[] comboMoves = new int[20];
    /**
     * Combo prompt stage: -1 before the first window, 0 waiting for a key, 1 showing a success, 2
     * showing the pressed key, 3 finished.
     */
    private int comboPhase;
    /**
     * The enemy's params[2] when a combo of kind 270 starts. When that combo ends with attackStyle
     * 1, notifyAllies turns it into ammo.
     */
    private int comboStep;
    /**
     * Frame of the three-frame impact spark, or -1 when none is showing.
     */
    private int sparkFrame = -1;
    /**
     * Spark position relative to the fighter, taken from a one-pixel attackBox.
     */
    private int sparkX;
    private int sparkY;
    /**
     * Set by weaponSprite to -1 for weapon 5 and 1 for weapon 6.
     */
    private int shotDirection;
    private Actor markerActor;
    /**
     * True for a frame in which the fighter is in water. updateBreath drains breath while it is
     * set and then clears it.
     */
    boolean underwater;
    /**
     * Cleared at the end of every updateAi call.
     */
    boolean frameFlag;
    /**
     * While set, the up-key actions are refused and chooseTransition uses the slow turn and walk
     * actions 59, 55 and -5.
     */
    boolean encumbered;
    /**
     * One expected key code per combo step, indexed by comboIndex.
     */
    private int[] comboKeys = new int[5];
    /**
     * Five-frame animation counters for each step's prompt. Entry 4 is the success burst shown in
     * comboPhase 1.
     */
    private int[] comboFrames = new int[5];
    /**
     * Number of key steps beyond the first that a combo expects, 1 or 2. The comboMoves[6] stage
     * raises it by one.
     */
    private int attackStyle;
    /**
     * Index into comboKeys of the key expected next. Each accepted key raises it by one.
     */
    private int comboIndex;
	/**
	 * X where the run sequence 194 to 198 began.
	 */
	private int		runStartX;
	/**
	 * Y where the current run or jump arc started. updateMovement measures the drop from it.
	 */
	private int		fallStartY;
	/**
	 * Y recorded at the start of a climb or a run.
	 */
	private int		lastGroundY;
	/**
	 * Frame counter for the current action; no code here reads or writes it.
	 */
	int				actionTimer;
	/**
	 * While set, updateMovement skips all jump and climb handling.
	 */
	private boolean	disabled;
	/**
	 * While set, a jump does not grab a ladder it passes; updateMovement clears it on any action
	 * outside 194 to 198.
	 */
	private boolean	ladderBlocked;
    /**
     * Sets the linked-actor references to null. setupInitialState and loadState call it last, so
     * no interaction can carry over into the new state.
     */
    private void clearReferences() {
        carriedSprite = null;
        allySprite = null;
        attached = null;
        blocker = null;
        pending = null;
        ropeAnchor = null;
        carriedSprite = null;
        bombSprite = null;
        blockSprite = null;
        door = null;
        anchor = null;
        secondProjectile = null;
        wall = null;
        companion = null;
    }
    /**
     * Puts the fighter in its level-start state: health (flags) and breath (energy) at 100,
     * transient flags and boost cleared, and the weapon table rebuilt from the level's row of
     * actionParams. The current action is then re-applied so onActionChanged sets its speeds, the
     * linked actors are dropped and the mode becomes 2.
     */
    final void setupInitialState() {
        super.setupInitialState();
        flags = 100;
        energy = 100;
        attacking = false;
        knockedOff = false;
        score = 0;
        inCombo = false;
        effectFrames = 0;
        disguised = false;
        bumped = false;
        bonus = 0;
        activeItemSlot = 0;
        hitY = 0;
        boostLevel = 0;
        boostDirection = 0;
        boostChanged = false;

        // Reset weapon/item state
        weaponIndex = 0;
        // Both tables are replaced. Column 3 of every row is set to -1, the value that
        // tryStartRope and the item keys read as not available.
        counters = new int[10][4];
        prevItemCounts = new int[10][4];
        for (int k = 0; k < counters.length; k++) {
            counters[k][3] = -1;
            prevItemCounts[k][3] = -1;
        }
        // Apply the starting loadout for the current row
        int rowIdx = Game.levelStringBase(Game.currentLevel);
        // Rows hold {weapon id, first counter} pairs, hence the step of 2; levelStringBase must return
        // 0..12 or this indexing throws.
        for (int k = 0; k < actionParams[rowIdx].length; k += 2) {
            // For example, row 6, {1, 10, 8, 1}, gives slot 1 a count of 10 and shot length 320
            // and makes it weaponIndex. Slot 8 then gets a count of 1 and leaves weaponIndex and
            // its own shot length unchanged.
            byte wpnId = actionParams[rowIdx][k];
            counters[wpnId][0] = actionParams[rowIdx][k + 1];
            if (wpnId != 8) {
                weaponIndex = wpnId;
                // Weapon 5 gets a 240-pixel shot and every other weapon 320. notifyAllies and
                // resetWeapons use the same two lengths.
                counters[wpnId][1] = (wpnId == 5 ? 240 : 320);
            }
        }
        moving = false;
        // A non-zero Game.startMode calls onLevelStart, whose body is empty.
        if (Game.startMode!=0) {
            onLevelStart();
        }

        // On tab 2 or higher, flag bytes 51 and 52 are set to 1. saveRecord runs only when either
        // byte was not already 1, so a restart does not write the record again.
        if (Game.selectedTab>= 2 && (Game.flagBytes[51]!=1||Game.flagBytes[52]!=1)) {
            Game.flagBytes[51]=1;
            Game.flagBytes[52]=1;
            Game.saveRecord();
        }
        // Re-entering the current action runs onActionChanged again, which zeroes velocity and
        // applies that action's speeds for the current facing.
        setAction(action);
        if (isWalkingState()) slideToCenter();
        clearReferences();
        // Mode 2 is the mode the fighter returns to whenever an ally or capture interaction ends.
        mode = 2;
    }
    /**
     * One frame of the fighter, in this order. The debug fly mode and the sketch view can end the
     * frame early. A running scripted walk replaces the frame. Then animation and timers advance,
     * a queued nextState is applied, the per-action handlers run and updatePath reads input.
     * Movement, ramp snapping, the swing flags, breath and the camera come last.
     */
    final void updateAi()
    {
        // Flag 64 turns cheats on once: cheatState becomes 2, so the check fails from then on, and
        // resetWeapons fills every weapon with 99.
        if (Game.hasFlag(64) && Game.cheatState == 0) {
            Game.cheatState = 2;
            resetWeapons();
        }
        // Flag 8 is a free-fly mode. The fighter is hidden, held in action 54, moved only by
        // Actor's collision and followed by the camera, and the rest of the frame is skipped.
        if (Game.hasFlag(8)) {
            // A fresh press sets the speed to ±2175 (velocities are 8-bit fixed point, so about
            // 8.5 pixels per frame). While the key stays held, Game.difficulty is applied first
            // and then changed by 128. Holding up gives -2175 on the press frame, then -2175,
            // -2303, -2431. All four directions share Game.difficulty.
            if (Game.isKeyDown(1)) {
                velY = -2175;
                velX = 0;
                Game.difficulty = -2175;
            } else if (Game.isKeyDown(2)) {
                velY = 2175;
                velX = 0;
                Game.difficulty = 2175;
            } else if (Game.isKeyDown(3)) {
                velX = -2175;
                velY = 0;
                Game.difficulty = -2175;
            } else if (Game.isKeyDown(4)) {
                velX = 2175;
                velY = 0;
                Game.difficulty = 2175;
            } else if (Game.isKeyActive(1)) {
                velY = Game.difficulty;
                velX = 0;
                Game.difficulty -= 128;
            } else if (Game.isKeyActive(2)) {
                velY = Game.difficulty;
                velX = 0;
                Game.difficulty += 128;
            } else if (Game.isKeyActive(3)) {
                velX = Game.difficulty;
                velY = 0;
                Game.difficulty -= 128;
            } else if (Game.isKeyActive(4)) {
                velX = Game.difficulty;
                velY = 0;
                Game.difficulty += 128;
            } else {
                velY = 0;
                velX = 0;
            }
            visible = false;
            setAction(54);
            // super.moveWithCollision bypasses this class's override, so allies, block sprites and
            // the tile snapping do not affect the flight.
            super.moveWithCollision();
            checkEdgeDrop();
            return;
        }
        switch (Game.exitCode) {
            case 4:
                if (Game.sketchPhase == 2) {
                    // The view can be moved only while both Game.dropCount and Game.bestScore are
                    // 0 or below. Otherwise the sketch ends on its first frame.
                    if (Game.dropCount <= 0 && Game.bestScore <= 0) {
                        // Key 5 ends the sketch. Each direction breaks out after moving, so at
                        // most one direction applies per frame, tested in the order up, down,
                        // left, right.
                        if (Game.isKeyDown(5)) {
                            Game.markSketchDone();
                            break;
                        }
                        if (Game.isKeyActive(1)) {
                            // Each direction steps 5 pixels and clamps: up stops at
                            // minY + 95, down at maxY + 95, left at minX + 160,
                            // right at maxX + 160. The inner -= or += result is replaced by the
                            // clamped value.
                            Game.anchorY = Math.max(Game.anchorY -= 5, Game.minY + 95);
                            break;
                        }
                        if (Game.isKeyActive(2)) {
                            Game.anchorY = Math.min(Game.anchorY += 5, Game.maxY + 95);
                            break;
                        }
                        if (Game.isKeyActive(3)) {
                            Game.anchorX = Math.max(Game.anchorX -= 5, Game.minX + 160);
                            break;
                        }
                        if (Game.isKeyActive(4)) {
                            Game.anchorX = Math.min(Game.anchorX += 5, Game.maxX + 160);
                        }
                        break;
                    }
                    Game.markSketchDone();
                }
                break;
            default:
                break;
        }
        // A positive Game.phase freezes the fighter once the debug and sketch handling is done.
        if (Game.phase > 0)
            return;
        boolean handled;
        // continueMove returns true while the scripted walk is still under way. That frame then
        // only moves the fighter and updates the camera.
        if (handled = continueMove())
            checkEdgeDrop();
        if (handled)
            return;
        // Animation, bounds and pixel position are refreshed before the checks below read
        // animFrame, bodyBox, posX and posY.
        advanceFrame();
        updateScreenBounds();
        syncPixelPosition();
        // updateTimers runs handleDeath here, so the damage drain and the start of a death come
        // before the follow-up is chosen.
        updateTimers();
        // Follow-ups fire when the animation has ended (animDone) or on the listed frames. That
        // is every frame for 0, 74 and 222, even frames for 43, 75 and 276, and every sixth frame
        // for 223. A nextState of -1 means nothing is queued.
        if ((animDone || action == 9 && animFrame == 5 ||
                action == 13 && animFrame == 3 ||
                action == 4 && animFrame == 3 ||
                action == 24 && animFrame == 4 ||
                action == 0 || action == 74 ||
                action == 43 && animFrame % 2 == 0 ||
                action == 75 && animFrame % 2 == 0 ||
                action == 276 && animFrame % 2 == 0 ||
                action == 222 || action == 223 && animFrame % 6 == 0)
                && nextState != -1) {
            // The turn actions 59 and 60 flip facing when they finish. A negative nextState is
            // replaced by 54 after 59 and by 49 after 60. 59 also tries a ledge climb into the
            // chosen follow-up.
            if (action == 59) {
                turnAround();
                if (nextState < 0)
                    nextState = 54;
                tryLedgeClimb(nextState);
            } else if (action == 60) {
                turnAround();
                if (nextState < 0)
                    nextState = 49;
            } else if (action == 90 || action == 279) {
                turnAround();
            }
            // actionSet: the case already chose the follow-up action itself
            boolean actionSet;
            // break resolve jumps past actionSet = false. A plain break falls through to it, so
            // the queued nextState is still applied after the switch, even when a case already
            // called setAction.
            resolve: {
                switch (action) {
                    case 2:
                    case 3:
                        // A climb out that continues onto a ladder (nextState -8) or a rope (83)
                        // restarts the climb action and moves posY by the top offset bodyBox[1].
                        // The same nextState is then applied again after the switch.
                        if (nextState == -8) {
                            setAction(4);
                            nextState = -8;
                            posY -= bodyBox[1];
                            break;
                        }
                        if (nextState == 83) {
                            setAction(82);
                            nextState = 83;
                            posY -= bodyBox[1];
                            break;
                        }
                        // checkClearance ends in 54 when the head is free and in 49 otherwise.
                        checkClearance();
                        break;
                    case 6:
                    case 8:
                        // Drops from a hang: nextState 12 lifts the fighter 60 pixels. nextState
                        // 31 (fall) moves it 12 lower and records where the fall starts.
                        if (nextState == 12) {
                            posY -= 60;
                            break;
                        }
                        if (nextState == 31) {
                            posY += 12;
                            // airStartY and anchorX record the height at which hanging starts. Case 48
                            // measures the climb from anchorX, and the waterLevel checks use airStartY.
                            airStartY = anchorX = posY;
                        }
                        break;
                    case 14:
                        // Snaps to the centre of the cell 40 pixels ahead. For example, posX 100
                        // facing right gives (140 / 20) * 20 + 10 = 150, and then 46 lower.
                        posX = (posX + mirrorIfFlipped(40)) / 20 * 20 + 10;
                        posY += 46;
                        setAction(16);
                        nextState = 18;
                        break;
                    case 15:
                        // Action 15 ends standing, centred on its tile.
                        setAction(54);
                        slideToCenter();
                        break;
                    case 19:
                        posY -= 13;
                        // break resolve keeps action 31 with nextState 31, so setAction is not
                        // called a second time below.
                        break;
                    case 20:
                        // Moves 30 down and starts 16, which returns to 18 when it ends.
                        posY += 30;
                        setAction(16);
                        nextState = 18;
                        break;
                    case 21:
                        // Action 21 finishes 59 pixels higher.
                        posY -= 59;
                        break;
                    case 22:
                        // Steps 41 pixels forward and falls. airStartY and anchorX mark the start
                        // so the landing can measure the drop.
                        posX += mirrorIfFlipped(41);
                        setAction(31);
                        nextState = 31;
                        airStartY = anchorX = posY;
                        actionSet = true;
                        break resolve;
                    case 23:
                        // Action 23 continues into the wall climb 24 only when it was queued to
                        // reach -34.
                        if (nextState == -34) {
                            setAction(24);
                            nextState = -34;
                        }
                        break;
                    case 25:
                        // Death animation finished: switch to 81 and give Game the fighter's
                        // screen x (bobOffset) and y (scrollTarget). Screen y in this class is
                        // always posY - scrollY + 34. Sub-state 3 and sound 4 follow.
                        setAction(81);
                        Game.bobOffset = posX - Game.cameraX;
                        Game.scrollTarget = posY - Game.scrollY + 34;
                        Game.selectedIndex = 0;
                        Game.subState = 3;
                        Game.unloadStep = 1;
                        Game.requestSound(4, 1);
                        break;
                    case 31:
                        // Re-entering the fall resets the recorded start height to the current
                        // one.
                        airStartY = anchorX = posY;
                        break;
                    case 39:
                        // Landing from jump 39: with choiceCount 2 it lands into 50, otherwise
                        // into 49 with -3 queued. tryLedgeClimb takes priority in both.
                        if (choiceCount == 2) {
                            if (!tryLedgeClimb(50)) {
                                if (mode != 1)
                                    mode = 3;
                                setAction(50);
                            }
                        } else if (!tryLedgeClimb(49)) {
                            setAction(49);
                            nextState = -3;
                            mode = 2;
                        }
                        tryLedgeGrab(true);
                        actionSet = true;
                        break resolve;
                    case 42:
                    case 43:
                    case 73:
                    case 75:
                    case 276:
                        // Weapon 7 does not hit directly: it launches a cursor sprite from the
                        // muzzle towards the traced end point with phase 4.
                        if (weaponIndex == 7) {
                            // Chooses the first cursor sprite with phase 0, or the last one if
                            // all are busy. An empty cursorIndices leaves anchor unchanged.
                            for (int idx = 0; idx < cursorIndices.length; idx++) {
                                if (Actor.sprites[cursorIndices[idx]].phase == 0 || idx == cursorIndices.length - 1) {
                                    anchor = Actor.sprites[cursorIndices[idx]];
                                    break;
                                }
                            }
                            if (anchor != null) {
                                anchor.setPosition(shotStartX, shotStartY);
                                // targetPosX and targetPosY are 8-bit fixed point, so >> 8 gives pixels,
                                // e.g. 25600 becomes 100.
                                anchor.targetX2 = targetPosX >> 8;
                                anchor.targetY = targetPosY >> 8;
                                anchor.setPhase(4);
                            }
                            break;
                        }
                        // A non-negative struckIndex is the index of the sprite struck. Otherwise
                        // an effect is queued at the target point instead.
                        if (struckIndex >= 0) {
                            Actor.sprites[struckIndex].onInteract(this, 5, 100);
                            // Weapon 5 also hits every other enemy within 60 of the struck one (by
                            // Game.scaleFixed) on the same side of the player. The product of
                            // their x offsets from the player is positive only when both offsets
                            // share a sign: 40 times 70 passes, 40 times -10 does not.
                            if (weaponIndex == 5) {
                                for (int idx = 0; idx < Actor.spawnCount; idx++) {
                                    Enemy enemy;
                                    if ((enemy = (Enemy) Actor.enemies2[idx]) != Actor.sprites[struckIndex]
                                            && Game.scaleFixed(Actor.sprites[struckIndex].posX - enemy.posX,
                                                    Actor.sprites[struckIndex].posY - enemy.posY) <= 60
                                            && (Actor.sprites[struckIndex].posX - Actor.player.posX)
                                                    * (enemy.posX - Actor.player.posX) > 0) {
                                        enemy.onInteract(this, 5, 100);
                                    }
                                }
                            }
                        } else {
                            // On a miss, sprite 19 animation 2 is queued at the traced end point,
                            // on screen, for its full frame count.
                            int frames = Game.sprites[19].getFrameCount(2);
                            Game.queueCommand(19, 19, 2, (targetPosX >> 8) - Game.cameraX,
                                    (targetPosY >> 8) - Game.scrollY + 34, collisionFlags, frames, 2);
                        }
                        // Shots are spent only without cheats, and only for styles 5, 6 and 7.
                        // Weapon 1's count is not lowered here.
                        if (Game.cheatState == 0 && (weaponIndex == 5 || weaponIndex == 6 || weaponIndex == 7)) {
                            Game.clearPhaseWait();
                            counters[weaponIndex][0]--;
                            if (counters[weaponIndex][0] == 0) {
                                // previousWeapon keeps the emptied style so the search can tell whether
                                // it found another one. The loop starts at that slot, which is now
                                // zero, and tries ten slots in all.
                                previousWeapon = weaponIndex;
                                // pick the previous style that still has ammunition, wrapping around
                                for (int style = weaponIndex; style > weaponIndex - counters.length; style--) {
                                    // For example, if weapon 6 runs out, the search tries 6, 5, 4,
                                    // 3, 2, 1, 0, then -1, -2 and -3, which wrap to slots 9, 8 and
                                    // 7. Slot 5 is taken first if it still has shots.
                                    int slot = style < 0 ? style + counters.length : style;
                                    if (counters[slot][0] > 0 && (slot == 1 || slot == 5 || slot == 6 || slot == 7)) {
                                        weaponIndex = slot;
                                        break;
                                    }
                                }
                                // No other style has stock, so the fighter is left with weapon 0.
                                if (weaponIndex == previousWeapon)
                                    weaponIndex = 0;
                                // With the last shot spent, the fighter rests in the pose it fired
                                // from: 49 after crouched shots (73, 75), 33 after the carry shot
                                // (276) and 54 otherwise.
                                if (action != 75 && action != 73) {
                                    if (action == 276) {
                                        setAction(33);
                                        break;
                                    }
                                    setAction(54);
                                } else {
                                    setAction(49);
                                }
                            }
                        }
                        break;
                    case 44:
                        // Vault 44 finished: 21 forward and 40 up puts the fighter on top.
                        // checkClearance then chooses 54 or 49, and slideToCenter aligns to the
                        // tile.
                        posX += mirrorIfFlipped(21);
                        posY -= 40;
                        checkClearance();
                        slideToCenter();
                        actionSet = true;
                        break resolve;
                    case 45:
                        // Action 45 ends 20 ahead and 40 lower.
                        posX += mirrorIfFlipped(20);
                        posY += 40;
                        break;
                    case 47:
                        // Climbing out of a hang moves 20 forward and 57 up. If the tile at the
                        // head's front edge is open, one more pixel is added. The fighter slides
                        // to centre when the ground 20 below is solid.
                        if (nextState != -29) {
                            posX += mirrorIfFlipped(20);
                            posY -= 57;
                            if ((getTileAt(bodyBox[2], 0) & 0xFFFFFFC0) == 0)
                                posX += mirrorIfFlipped(1);
                            checkClearance();
                            if ((getTileAt(0, 20) & 0xFFFFFFC0) != 0)
                                slideToCenter();
                        } else {
                            setAction(48);
                            nextState = -29;
                        }
                        actionSet = true;
                        break resolve;
                    case 48:
                        // The climb becomes a vault only if the fighter has risen no more than 10
                        // pixels from anchorX and the space 80 above the front edge is open. A
                        // ladder top there (tile 2) is accepted only when the next column is open
                        // too, and tile 4 is refused.
                        if (anchorX - posY <= 10 && (getTileAt(bodyBox[2] + 1, -80) & 0xFFFFFFC0) == 0
                                && (getTileAt(bodyBox[2] + 1, -80) != 2
                                        || (getTileAt(bodyBox[2] + 20 + 1, -80) & 0xFFFFFFC0) == 0)
                                && getTileAt(bodyBox[2] + 1, -80) != 4) {
                            // Snaps to one pixel above the row, for example posY 137 becomes 119.
                            posY = posY / 20 * 20 - 1;
                            setPosition(posX, posY);
                            setAction(44);
                            nextState = 54;
                            actionSet = true;
                            break resolve;
                        }
                        break;
                    case 62:
                    case 169:
                        // Climb actions 62 and 169 end exactly at the chosen climb target.
                        setPosition(climbX, climbY);
                        break;
                    case 64:
                        // Action 64 goes back to the ladder (-8) or otherwise onto the rope, 82
                        // followed by 83.
                        if (nextState == -8) {
                            setAction(63);
                            nextState = -8;
                            break;
                        }
                        setAction(82);
                        nextState = 83;
                        break;
                    case 66:
                        // Action 66 hangs again: 48 with -29 queued.
                        setAction(48);
                        nextState = -29;
                        break;
                    case 69:
                        // Stepping off a ledge moves 21 forward and 20 down. Tile 1 at the feet is
                        // fatal (flags 0), and solid ground at 1 below turns the fall into
                        // standing.
                        posX += mirrorIfFlipped(21);
                        posY += 20;
                        airStartY = anchorX = posY;
                        if (getTileAt(0, 0) == 1) {
                            flags = 0;
                            break;
                        }
                        if ((getTileAt(0, 1) & 0xFFFFFFC0) != 0)
                            nextState = 54;
                        break;
                    case 70:
                        if (nextState == -8) {
                            setAction(4);
                            nextState = -8;
                        }
                        break;
                    case 79:
                        // Action 79 climbs 40 forward and 43 up and then stands.
                        posX += mirrorIfFlipped(40);
                        posY -= 43;
                        checkClearance();
                        slideToCenter();
                        break;
                    case 84:
                    case 167:
                        checkClearance();
                        break;
                    case 85:
                        // No break: after setting mode 2, action 85 also runs the check for 168.
                        mode = 2;
                    case 168:
                        // Unless the fighter was queued to stand, it goes onto the rope with 82
                        // then 83, and posY moves by the top offset less 4.
                        if (nextState != 54) {
                            setAction(82);
                            nextState = 83;
                            posY -= bodyBox[1] - 4;
                        }
                        break;
                    case 89:
                        if (nextState == 54) {
                            // Leaving 89 to stand moves 20 forward first.
                            posX += mirrorIfFlipped(20);
                            slideToCenter();
                        }
                        break;
                    case 91:
                        // The walk grab 91 is over, so pending is released.
                        pending = null;
                        break;
                    case 102:
                        // Action 102 ends 20 behind and standing.
                        setPosition(posX - mirrorIfFlipped(20), posY);
                        setAction(54);
                        actionSet = true;
                        break resolve;
                    case 104:
                        // Action 104 kills the fighter and starts the death action 25, which
                        // queues -2.
                        flags = 0;
                        setAction(25);
                        nextState = -2;
                        actionSet = true;
                        break resolve;
                    case 112:
                        slideToCenter();
                        break;
                    case 113:
                        // Action 113 ends with the fighter turned.
                        facingLeft = !facingLeft;
                        break;
                    case 126:
                        // The rope drop 126 ends 70 ahead and 100 lower. 127 then sinks 10 more.
                        posX += mirrorIfFlipped(70);
                        posY += 100;
                        break;
                    case 127:
                        posY += 10;
                        break;
                    case 132:
                        // Leaving the rope actions 132, 133 and 193 drops the rope reference.
                        ropeAnchor = null;
                        break;
                    case 133:
                        // Letting go in 133 moves 30 back, turns, and falls from the current
                        // height.
                        posX -= mirrorIfFlipped(30);
                        turnAround();
                        ropeAnchor = null;
                        setAction(31);
                        airStartY = anchorX = posY;
                        break;
                    case 193:
                        ropeAnchor = null;
                        break;
                    case 199:
                        // Landing 199 starts its queued action directly, skipping the chain rules
                        // below.
                        setAction(nextState);
                        actionSet = true;
                        break resolve;
                    case 201:
                    case 229:
                    case 230:
                    case 231:
                        updateState();
                        break;
                    case 224:
                        clearAlert();
                        break;
                    case 274:
                        posX += mirrorIfFlipped(21);
                        posY -= 20;
                        checkClearance();
                        slideToCenter();
                        actionSet = true;
                        break resolve;
                    case 282:
                        // Action 282 shifts posY by the top offset bodyBox[1].
                        posY -= bodyBox[1];
                        break;
                    case 291:
                        // Action 291 makes the companion block left and raises the alarm.
                        if (companion != null)
                            companion.startBlockLeft();
                        Game.raiseAlarm();
                        break;
                    default:
                        break;
                }
                actionSet = false;
            }
            // The cases above changed posX and posY directly, so the fixed-point position is
            // rebuilt from them.
            fixedX = posX << 8;
            fixedY = posY << 8;
            if (!actionSet && nextState != -1) {
                setAction(nextState);
                // The run chain 195 to 198 queues its next step, 48 queues the hang -29, and 127
                // queues 128.
                if (action == 195)
                    nextState = 196;
                else if (action == 196)
                    nextState = 197;
                else if (action == 197)
                    nextState = 198;
                else if (action == 48)
                    nextState = -29;
                else if (action != 83 && action == 127)
                    nextState = 128;
            }
        }
        // While Game.activeSound is not -1, the rest of the frame is skipped: the handlers, input,
        // movement and the camera.
        if (Game.activeSound != -1)
            return;
        // waterLevel is compared as a y coordinate. The low byte of effectFrames records a vertical
        // crossing, which also clears airStartY. Bit 16 records a sideways move under the listed tile
        // test. Each is set at most once while its bits are clear.
        if (Game.waterLevel > 0) {
            if (velY < 0 && (effectFrames & 0xff) == 0 && airStartY + Actor.player.bodyBox[1] + 20 > Game.waterLevel
                    && posY + Actor.player.bodyBox[1] < Game.waterLevel - 2) {
                airStartY = 0;
                effectFrames |= 1;
            }
            if (velY > 0 && (effectFrames & 0xff) == 0 && airStartY > 0
                    && airStartY + Actor.player.bodyBox[1] < Game.waterLevel - 2 && posY > Game.waterLevel) {
                airStartY = 0;
                effectFrames |= 1;
            }
            if (velX != 0 && (effectFrames & 0xff0000) == 0 && posY + Actor.player.bodyBox[1] < Game.waterLevel
                    && posY > Game.waterLevel
                    && (getTileAt(0, Actor.player.bodyBox[1] - 10) & 0xFFFFFFC0) == 0)
                effectFrames |= 0x10000;
        }
        boolean grabbed = false;
        // Attacking grabs the first colliding type-100 object in action 4. It aligns the fighter's
        // bodyBox[2] edge with the object's bodyBox[0] edge and starts a move there with 55 and
        // 214. The search stops at that object.
        if (disguised && action != 213 && action != 214) {
            search:
            for (int idx = 0; idx < Actor.count; idx++) {
                Actor candidate = Actor.sprites[idx];
                switch (candidate.state) {
                    case 100:
                        if (collidesWith(candidate) && candidate.action == 4) {
                            candidate.updateScreenBounds();
                            int offset = candidate.mirrorIfFlipped(candidate.bodyBox[0] - bodyBox[2]);
                            door = candidate;
                            startMoveTo(candidate.posX + offset, posY, 55, 214, true);
                            grabbed = true;
                            break search;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (!grabbed) {
            switch (action) {
                case 16:
                    // When the tile 85 below the feet is solid, action 16 becomes 17. The fighter
                    // is lifted 86 and the start height recorded.
                    if ((getTileAt(0, 85) & 0xFFFFFFC0) != 0) {
                        airStartY = anchorX = posY;
                        setAction(17);
                        slideToCenter();
                        setPosition(posX, posY - 86);
                    }
                    break;
                case 25:
                    // Sound 15 plays on the first frame of the death action, unless the fighter
                    // drowned with no breath left.
                    if (animFrame == 0 && (!underwater || energy > 0))
                        Game.playSound(15);
                    break;
                case 31:
                case 62:
                case 128:
                case 169:
                case 194:
                case 195:
                case 196:
                case 197:
                case 198:
                    updateMovement();
                    break;
                case 33:
                case 35:
                case 50:
                case 53:
                case 155:
                case 156:
                case 172:
                case 173:
                case 275:
                case 276:
                case 277:
                case 279:
                    switch (action) {
                        case 33:
                        case 35:
                        case 275:
                        case 276:
                        case 277:
                        case 279:
                            // reachedTargetX reports whether choiceCount is above 0. Once it is 0,
                            // the carry actions fall back to mode 2 and so does the carried actor.
                            if (!reachedTargetX()) {
                                mode = 2;
                                pending.mode = 2;
                            }
                            break;
                        case 50:
                        case 53:
                            // With choiceCount 0, the actions 50 and 53 end through 171 into
                            // standing and drop the ally.
                            if (!reachedTargetX()) {
                                setAction(171);
                                nextState = 54;
                                mode = 2;
                                allySprite = null;
                            }
                            break;
                        case 155:
                        case 156:
                            if (!reachedTargetX()) {
                                setAction(54);
                                mode = 2;
                                allySprite = null;
                            }
                            break;
                        case 172:
                        case 173:
                            // On frame 3 of 172 and 173 the mode swaps between 1 and 3.
                            if (animFrame == 3) {
                                if (mode == 3)
                                    mode = 1;
                                else if (mode == 1)
                                    mode = 3;
                            }
                            if (!reachedTargetX()) {
                                setAction(54);
                                mode = 2;
                                allySprite = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 36:
                case 37:
                case 93:
                case 94:
                case 95:
                case 134:
                case 135:
                case 136:
                case 185:
                case 186:
                case 202:
                case 203:
                case 204:
                case 228:
                case 232:
                case 233:
                case 234:
                case 294:
                    updateAttack();
                    break;
                case 39:
                    if (choiceCount == 2) {
                        nextState = 50;
                        break;
                    }
                    nextState = 49;
                    mode = 2;
                    break;
                case 57:
                case 137:
                    if (Game.exitCode != 1 && !tryCatch())
                        setAction(54);
                    break;
                case 65:
                case 285:
                    // updateFollowers raises struggleTimer by 5 for each key-5 press, and it falls
                    // by 1 every second animTick below. Above 20 the fighter wins, and at 0 it
                    // loses 10 health through interaction 6 while pending starts action 69. Both
                    // outcomes set it to -1. From 10, three presses reach 25 and win.
                    if (struggleTimer > 20) {
                        if (choiceCount == 1) {
                            setAction(284);
                            nextState = 156;
                            // Winning with choiceCount 1 moves pending to layer 30 and plays 284
                            // into 156.
                            pending.setLayer(30);
                        } else {
                            // prevAction is read before setAction runs, so the action held before
                            // 64 is queued to resume.
                            int previous = prevAction;
                            setAction(64);
                            nextState = previous;
                        }
                        pending.onInteract(this, 12, 100);
                        pending = null;
                        struggleTimer = -1;
                    }
                    if (struggleTimer == 0) {
                        counter = 0;
                        if (choiceCount == 1) {
                            setAction(282);
                            nextState = 283;
                        } else {
                            setAction(148);
                            nextState = 149;
                        }
                        onInteract(pending, 6, 10);
                        pending.startAction(69);
                        pending = null;
                        struggleTimer = -1;
                    }
                    if (struggleTimer > 0) {
                        // The command draws the struggle meter above the fighter, sized by twice
                        // the timer.
                        Game.queueCommand(6, posX - Game.cameraX + 20, posY - Game.scrollY - 40, 40,
                                struggleTimer << 1, 1, 1, 1);
                        if (Game.animTick % 2 == 0)
                            struggleTimer--;
                    }
                    break;
                case 66:
                case 89:
                    tryInteract();
                    break;
                case 67:
                    if (animDone)
                        setAction(54);
                    break;
                case 84:
                    if (animFrame == 5)
                        mode = 2;
                    break;
                case 85:
                    if (animFrame == 2)
                        mode = 4;
                    break;
                case 96:
                case 97:
                case 189:
                case 190:
                    switch (action) {
                        case 96:
                        case 190:
                            // During 96 and 190, mode 1 starts once the attached actor reaches the
                            // action in its params[4].
                            if (attached.action == attached.params[4])
                                mode = 1;
                            if (animDone) {
                                // When the animation ends, the next actor in the chain is found
                                // through params[1]. State 4 is captured, state 5 advanced, and
                                // for state 63 the fighter moves to it and plays its params[7] -
                                // 1, still in mode 1.
                                attached = Actor.sprites[attached.params[1]];
                                switch (attached.state) {
                                    case 4:
                                        attached.startCapture();
                                        attached = null;
                                        mode = 2;
                                        setAction(56);
                                        break;
                                    case 5:
                                        attached.advanceToNextState();
                                        attached = null;
                                        mode = 2;
                                        setAction(56);
                                        break;
                                    case 63:
                                        setPosition(attached.posX, attached.posY);
                                        setAction(attached.params[7] - 1);
                                        mode = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 97:
                        case 189:
                            // During 97 and 189 the fighter returns to mode 2 once the attached
                            // actor reaches its params[4]. The end of the animation stands the
                            // fighter up and drops the reference.
                            if (attached.action == attached.params[4])
                                mode = 2;
                            if (animDone) {
                                setAction(54);
                                if (isWalkingState())
                                    slideToCenter();
                                Game.setMusicEnabled(false);
                                mode = 2;
                                attached = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 99:
                case 100:
                case 101:
                case 102:
                case 122:
                case 123:
                case 124:
                case 144:
                case 145:
                case 146:
                case 147:
                case 151:
                case 152:
                case 153:
                case 154:
                case 157:
                case 158:
                case 159:
                case 160:
                case 161:
                case 162:
                case 163:
                case 164:
                case 165:
                case 177:
                case 178:
                case 179:
                case 251:
                case 270:
                case 272:
                case 273:
                    // fillOffsetBounds fills attackBox for the current frame before the spark test
                    // reads it.
                    fillOffsetBounds();
                    // a one-pixel hit box marks the spot where the impact spark starts
                    if (attackBox[0] != 0 && attackBox[1] != 0 && attackBox[2] - attackBox[0] == 1
                            && attackBox[3] - attackBox[1] == 1 && sparkFrame == -1 && !animDone) {
                        sparkFrame = 0;
                        sparkX = attackBox[0];
                        sparkY = attackBox[1];
                    } else if (sparkFrame == 2) {
                        sparkFrame = -1;
                    } else if (sparkFrame >= 0) {
                        sparkFrame++;
                    }
                    if (sparkFrame >= 0) {
                        if (sparkFrame == 0)
                            Game.queueCommand(21, 0, 0, 0, 0, 0, 1, 2);
                        Game.queueCommand(18, 19, 0, sparkFrame, posX - Game.cameraX + mirrorIfFlipped(sparkX),
                                posY - Game.scrollY + 34 + sparkY, 1, 2);
                    }
                    if (sparkFrame >= 0)
                        Game.flushEffects();
                    // In comboMoves, even entries are fighter actions and the odd entry after
                    // each is the ally's matching reaction. Each input window sets counter to
                    // 25, and the waiting actions count it down once per frame until the step
                    // resolves.
                    if (action == comboMoves[0]) {
                        if (animDone) {
                            comboPhase = 0;
                            counter = 25;
                            setAction(comboMoves[2]);
                            pending.onStepStart(comboMoves[3]);
                        }
                    } else if (action == comboMoves[2]) {
                        counter--;
                        if (counter <= 0) {
                            counter = 0;
                            Game.playSfx(7);
                            comboPhase = 1;
                            // With attackStyle 1 the ally gets a final reaction and the combo ends
                            // after entry 10. Otherwise another window opens.
                            if (attackStyle == 1) {
                                onInteract(pending, 47, 7);
                                setAction(comboMoves[10]);
                                pending.startAction(comboMoves[11]);
                            } else {
                                comboIndex++;
                                counter = 25;
                                onInteract(pending, 47, 7);
                                setAction(comboMoves[10]);
                                pending.onStepStart(comboMoves[11]);
                            }
                        }
                    } else if (action == comboMoves[4]) {
                        if (animDone) {
                            if (attackStyle == 1) {
                                inCombo = false;
                                pending = null;
                                setAction(54);
                                if (comboStep != 0)
                                    notifyAllies(comboStep);
                            } else {
                                counter = 25;
                                setAction(comboMoves[6]);
                                pending.onStepStart(comboMoves[7]);
                                Game.refreshHud();
                            }
                        }
                    } else if (action == comboMoves[6]) {
                        counter--;
                        if (counter <= 0) {
                            counter = 0;
                            Game.playSfx(7);
                            comboPhase = 1;
                            comboIndex++;
                            attackStyle++;
                            onInteract(pending, 47, 7);
                            setAction(comboMoves[10]);
                            pending.onStepStart(comboMoves[11]);
                        }
                    } else if (action == comboMoves[8]) {
                        if (animDone) {
                            inCombo = false;
                            pending = null;
                            setAction(54);
                        }
                    } else if (action == comboMoves[10]) {
                        if (animDone) {
                            if (attackStyle == 1) {
                                inCombo = false;
                                pending = null;
                                setAction(54);
                            } else {
                                counter = 25;
                                setAction(comboMoves[12]);
                                pending.onStepStart(comboMoves[13]);
                                Game.playSound(16);
                            }
                        }
                    } else if (action == comboMoves[12]) {
                        counter--;
                        if (counter <= 0) {
                            counter = 0;
                            Game.playSfx(7);
                            comboPhase = 1;
                            comboIndex++;
                            onInteract(pending, 47, 7);
                            setAction(comboMoves[14]);
                            pending.startAction(comboMoves[15]);
                        }
                    } else if (action == comboMoves[14]) {
                        if (animDone) {
                            inCombo = false;
                            pending = null;
                            setAction(54);
                        }
                    } else if (action == comboMoves[16] && animDone) {
                        inCombo = false;
                        pending = null;
                        setAction(54);
                    }
                    // Screen position of the combo prompt: 80 above the fighter, or 30 below when
                    // 80 above would put it under y 54.
                    int screenX = posX - Game.cameraX;
                    int screenY;
                    // show the prompt below the fighter when it would leave the top of the screen
                    if ((screenY = posY - Game.scrollY + 34 - 80) < 54)
                        screenY = posY - Game.scrollY + 34 + 30;
                    // Phase 0 shows the expected key, frame 65 for code 0 or 60 plus twice the
                    // code (code 3 gives 66), and a countdown bar from counter. Phase 1 shows the
                    // last key with a five-frame success burst. After the burst, comboPhase goes
                    // back to 0, or to 3 once comboIndex is past attackStyle - 1.
                    switch (comboPhase) {
                        case 0:
                            if (comboKeys[comboIndex] == 0)
                                Game.queueCommand(19, 12, 65, screenX, screenY, 0, 1, 2);
                            else
                                Game.queueCommand(19, 12, 60 + (comboKeys[comboIndex] << 1), screenX, screenY, 0, 1, 2);
                            Game.queueCommand(15, screenX, screenY, 25, counter, 0, 1, 1);
                            break;
                        case 1:
                            if (comboIndex > 0) {
                                if (comboKeys[comboIndex - 1] == 0)
                                    Game.queueCommand(19, 12, 65, screenX, screenY, 0, 1, 2);
                                else
                                    Game.queueCommand(19, 12, 60 + (comboKeys[comboIndex - 1] << 1), screenX, screenY,
                                            0, 1, 2);
                                // comboFrames[4] counts 0 to 4 while the burst shows, then resets
                                // and clears counter.
                                if (comboFrames[4]++ < 5) {
                                    Game.queueCommand(18, 12, 44, comboFrames[4], screenX, screenY, 1, 2);
                                } else {
                                    comboFrames[4] = 0;
                                    counter = 0;
                                    if (comboIndex > attackStyle - 1)
                                        comboPhase = 3;
                                    else
                                        comboPhase = 0;
                                }
                            }
                            break;
                        case 2:
                            // Phase 2 is only set after comboIndex has been raised, so comboIndex
                            // - 1 is at least 0 here. The key code picks the animation: 39 for
                            // code 0, otherwise 34 plus twice the code.
                            if (comboFrames[comboIndex - 1]++ < 5) {
                                if (comboKeys[comboIndex - 1] == 0) {
                                    Game.queueCommand(18, 12, 39, comboFrames[comboIndex - 1], screenX, screenY, 1, 2);
                                    break;
                                }
                                Game.queueCommand(18, 12, 34 + (comboKeys[comboIndex - 1] << 1),
                                        comboFrames[comboIndex - 1], screenX, screenY, 1, 2);
                                break;
                            }
                            // The prompt leaves phase 2 only when the fighter's animation has
                            // ended as well.
                            if (animDone) {
                                if (comboIndex > attackStyle - 1)
                                    comboPhase = 3;
                                else
                                    comboPhase = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 105:
                case 106:
                    fillOffsetBounds();
                    // Actions 105 and 106 fill attackBox before tryMoveToTarget runs.
                    tryMoveToTarget();
                    break;
                case 112:
                    tryInteract();
                    break;
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                    switch (action) {
                        case 116:
                        case 117:
                            // While waiting in 116 or 117, a cleared bubbleIcon ends through 119.
                            // Confirming ends through 118 and clears the icon.
                            if (bubbleIcon == -1) {
                                setAction(119);
                                nextState = 54;
                                break;
                            }
                            if (Game.isConfirmPressed()) {
                                setAction(118);
                                nextState = 54;
                                bubbleIcon = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 133:
                    updateRelease();
                    break;
                case 175:
                    // Action 175 repeats while the fighter stands on a ramp and stands up (54)
                    // otherwise. tryInteract then checks for an enemy underfoot.
                    if (carriedSprite != null)
                        nextState = 175;
                    else
                        nextState = 54;
                    tryInteract();
                    break;
                case 180:
                    // When push 180 ends, the block sprite is set to phase 1 and the fighter
                    // stands.
                    if (animDone && blockSprite != null) {
                        setAction(54);
                        blockSprite.setPhase(1);
                    }
                    break;
                case 192:
                    nextState = 54;
                    break;
                case 193:
                    if (animFrame >= 7 && animFrame < 14) {
                        // On frames 7 to 13 of 193, a beam is drawn from the centre of attackBox
                        // to the sprite that ropeAnchor's params[2] names. On frame 11 that sprite
                        // restarts its phase and charges toward the fighter's facing.
                        Actor beamTarget = Actor.sprites[ropeAnchor.params[2]];
                        fillOffsetBounds();
                        int beamX = posX + mirrorIfFlipped((attackBox[0] + attackBox[2]) / 2);
                        int beamY = posY + (attackBox[1] + attackBox[3]) / 2;
                        if (animFrame == 11) {
                            beamTarget.resetPhase();
                            beamTarget.setCharging(facingLeft);
                        }
                        Game.queueCommand(2, 5064767, beamX, beamY, beamTarget.posX, beamTarget.posY, 1, 1);
                    }
                    break;
                case 200:
                    // While riding, the fighter stays fixed to the bomb sprite's position.
                    setPosition(bombSprite.posX, bombSprite.posY);
                    break;
                case 201:
                case 229:
                case 230:
                case 231:
                    updateState();
                    break;
                case 213:
                case 214:
                    placeCompanion();
                    break;
                case 219:
                case 220:
                case 221:
                case 222:
                case 223:
                case 224:
                    clearAlert();
                    break;
                case 225:
                    wander();
                    break;
                case 246:
                    if (animDone) {
                        // When 246 ends, the wall actor moves to phase 1 and is released.
                        wall.setPhase(1);
                        wall = null;
                        setAction(54);
                    }
                    break;
                case 281:
                    // Action 281 switches to screen 4.
                    Game.setScreen(4);
                    break;
                default:
                    break;
            }
        }
        // Falling and landing actions (1, 31, 198, 15) without a ramp check for water first, and
        // then run the landing logic.
        if ((action == 1 || action == 31 || action == 198 || action == 15) && carriedSprite == null) {
            if (isInWater() && flags > 0) {
                setAction(218);
                nextState = 216;
                return;
            }
            resetIdleState();
        }
        // The wall check runs before and after input. The action may change in between, and the
        // second check sees the new one.
        if (carriedSprite == null && hitCount != 5)
            checkWallAhead();
        switch (action) {
            case 213:
            case 214:
                placeCompanion();
                break;
            default:
                break;
        }
        // updatePath reads input only with exitCode 0 or 1.
        if (Game.exitCode == 0 || Game.exitCode == 1)
            updatePath();
        // updateBehavior2 handles the blocker only while canAct allows and the fighter is not
        // disguised.
        if (canAct() && !disguised)
            updateBehavior2();
        // Off a ramp, a walking fighter checks for a ledge every frame.
        if (!findRamp() && isWalkingState())
            tryLedgeGrab(true);
        if (carriedSprite == null && hitCount != 5)
            checkWallAhead();
        if (cooldown > 0)
            cooldown--;
        moveWithCollision();
        // The ramp is searched again after the move, and the fighter is snapped onto its surface.
        if (findRamp())
            snapToGround();
        updateSwing();
        updateBreath();
        checkEdgeDrop();
        frameFlag = false;
    }
	// Applies one frame of movement: blocks against the ally and block sprites, follows a carried sprite,
	// and snaps to the tile grid on ledge and wall actions.
	final void moveWithCollision() {
		int prevPosY = -1;
		// In mode 1 with an ally in state 16, 21 or 22, an x step (velX >> 8 pixels) that would
		// cross the ally's bounds is cancelled.
		if (super.mode == 1 && allySprite != null
				&& (allySprite.state == 22 || allySprite.state == 16 || allySprite.state == 21)
				&& ((velX > 0 && areaBounds[2] + (velX >> 8) > allySprite.bounds[2])
				|| (velX < 0 && areaBounds[0] + (velX >> 8) < allySprite.bounds[0]))) {
			velX = 0;
		}
		if (blockSprite != null
				&& ((velX > 0 && areaBounds[2] + (velX >> 8) > blockSprite.areaBounds[2])
				|| (velX < 0 && areaBounds[0] + (velX >> 8) < blockSprite.areaBounds[0]))) {
			velX = 0;
		}

		visible = true;

		// These actions set visible to false, as do capture and a running combo.
		if (action == 82 || action == 85 || action == 89 || action == 168 || action == 131 ||
			action == 187 || action == 188 || action == 44 || action == 47 || action == 30 ||
			action == 29 || action == 62 || action == 27 || action == 26 || action == 274) {
			visible = false;
		}
		if (captured)
			visible = false;
		if (inCombo)
			visible = false;

		// A vertical trace through the body's centre that stops on tile 1 sets health to 0, unless
		// the fighter is in the hang actions 47, 48 or -29.
		if (Actor.traceProjectile(posX + (bodyBox[0] + bodyBox[2]) / 2, posY + bodyBox[1],
				posX + (bodyBox[0] + bodyBox[2]) / 2, posY + bodyBox[3], 1) == 1
			&& action != 48 && action != -29 && action != 47) {
			flags = 0;
		}

		// On a ramp the fighter is hidden, except while running 194 to 198 against the ramp's
		// facing. prevPosY records the height before the move.
		if (carriedSprite != null) {
			if (facingLeft != carriedSprite.facingLeft && (action == 194 || action == 195 || action == 196 || action == 197 || action == 198)) {
				visible = true;
			} else {
				visible = false;
				prevPosY = posY;
			}
		}

		// Negative actions such as -1 during the start of a scripted walk skip Actor's movement.
		if (action >= 0) {
			super.moveWithCollision();
		}

		// When canBeTargeted is false on a ramp, the frame's velocity is taken back and the move
		// run again, visible. A fall that ends at the same height slides to centre and walks along
		// the edges.
		if (carriedSprite != null && !canBeTargeted()) {
			visible = true;
			fixedX -= velX;
			fixedY -= velY;
			super.moveWithCollision();
			if (action == 31 && prevPosY == posY) {
				slideToCenter();
				walkAlongEdges((byte) 0);
			}
			if (action == 39) {
				slideToCenter();
			}
		}

		int tile;
		// Moving along a bar (9) or rope (82) into a tile that is neither 4 nor -125 snaps back
		// into the previous cell, and the movement switches to its resting action.
		if ((action == 9 || action == 82) && velX != 0
				&& (tile = getTileAt(bodyBox[2], bodyBox[1])) != 4
				&& tile != -125 && tile != -125) {
			if (velX > 0) {
				moveToPrevTile(true);
			} else {
				snapForward(true);
			}
			if (action == 9) {
				setAction(-7);
			} else if (action == 82) {
				setAction(83);
			}
		}

		// Snap to the 20-pixel tile boundary when the leading edge meets a wall.
		if (action == 13) {
			// For example, posX 103 facing right with bodyBox[2] 8: (103 + 8) % 20 + 1 = 12, so
			// posX becomes 91 and the front edge sits at 99, one pixel inside the cell.
			int checkX;
			if (velX > 0) {
				checkX = bodyBox[2];
				if (facingLeft)
					checkX = bodyBox[0];
				if (getTileAt(checkX, bodyBox[1]) != 4) {
					int base = posX;
					base += mirrorIfFlipped(checkX);
					base %= 20;
					base += 1;
					posX -= base;
					fixedX = posX << 8;
					setAction(12);
				}
			} else if (velX < 0) {
				checkX = bodyBox[0];
				if (facingLeft)
					checkX = bodyBox[2];
				if (getTileAt(checkX, bodyBox[1]) != 4) {
					// Moving left, the fighter is pushed right up to the next multiple of 20. A
					// position left of 0 uses the absolute value instead.
					if (checkX + posX > 0) {
						posX += 20 - (mirrorIfFlipped(checkX) + posX) % 20;
					} else {
						posX += Math.abs(checkX + posX) % 20;
					}
					fixedX = posX << 8;
					setAction(12);
				}
			}
		}
	}
	/**
	 * Draws the fighter, then the icon above it. The carry and flick offsets shift only the
	 * drawing, so the real position and fixed-point position are saved first and restored at the
	 * end.
	 */
	final void render(Graphics graphics, int viewX, int viewY) {
		if (!hasFlag(0x80000008))
			return;
		int offsetX = 0;
		int offsetY = 0;
		if (carryOffset != 0) {
			offsetX += carryOffset;
		}
		if (flickTimer != 0) {
			offsetY += flickTimer;
		}
		int tempPosX = posX;
		int tempPosY = posY;
		int tempFixedX = fixedX;
		int tempFixedY = fixedY;
		setPosition(posX + offsetX, posY + offsetY);
		// Disguised, the overlay sprite 78 draws the matching animation with the fighter's frame
		// and then paints the extra effects. Actions without an overlay frame fall back to Actor's
		// render.
		if (disguised) {
			int overlayAnim;
			if (Game.sprites[78] != null) {
				switch (this.action) {
					case 54:{
						overlayAnim = 0;
						break;
					}
					case 86:{
						overlayAnim = 0;
						break;
					}
					case 58:{
						overlayAnim = 0;
						break;
					}
					case 166:{
						overlayAnim = 0;
						break;
					}
					case -5:{
						overlayAnim = 1;
						break;
					}
					case 55:{
						overlayAnim = 1;
						break;
					}
					case 29:{
						overlayAnim = 4;
						break;
					}
					case 107:{
						overlayAnim = 0;
						break;
					}
					case 93:{
						overlayAnim = 2;
						break;
					}
					case 96:{
						overlayAnim = 2;
						break;
					}
					case 95:{
						overlayAnim = 3;
						break;
					}
					case 97:{
						overlayAnim = 3;
						break;
					}
					case 98:{
						overlayAnim = 6;
						break;
					}
					case 59:{
						overlayAnim = 7;
						break;
					}
					case 213:{
						overlayAnim = 4;
						break;
					}
					case 214:{
						overlayAnim = 5;
						break;
					}
					default:{
						overlayAnim = -1;
						break;
					}
				}
			} else {
				overlayAnim = -1;
			}
			if (overlayAnim != -1) {
				// The collision flags carry the mirror bit here: 1 when facing left.
				clearCollisionFlags();
				addCollisionFlags(facingLeft ? 1 : 0);
				Game.sprites[78].drawFrame(graphics, overlayAnim, animFrame, posX - viewX, posY - viewY, collisionFlags, 0, 0);
				paint(graphics, viewX, viewY);
			} else {
				super.render(graphics, viewX, viewY);
			}
		} else {
			// For the weapon poses, weaponSprite supplies the weapon-specific animation.
			// animAction is swapped only for this call, so the animation logic keeps the plain
			// action.
			int weaponAnim = weaponSprite();
			int savedAnim = animAction;
			if (weaponAnim != -1) {
				animAction = weaponAnim;
			}
			super.render(graphics, viewX, viewY);
			animAction = savedAnim;
		}
		// Icon 182 marks a pending bubble, and 183 marks choiceCount 2 or a state 16, 21 or 22
		// ally. Facing left shifts it 12 to the left.
		if (bubbleIcon != -1) {
			Game.queueCommand(19, 8, 182, Actor.player.posX - Game.cameraX + (facingLeft ? -12 : 0),
					Actor.player.posY - Game.scrollY + 34, 0, 1, 0);
		} else if (choiceCount == 2) {
			Game.queueCommand(19, 8, 183, Actor.player.posX - Game.cameraX + (facingLeft ? -12 : 0),
					Actor.player.posY - Game.scrollY + 34, 0, 1, 0);
		} else if (allySprite != null && (allySprite.state == 22 || allySprite.state == 16
				|| allySprite.state == 21)) {
			Game.queueCommand(19, 8, 183, Actor.player.posX - Game.cameraX + (facingLeft ? -12 : 0),
					Actor.player.posY - Game.scrollY + 34, 0, 1, 0);
		} else if (allySprite != null && (allySprite.state == 25 || allySprite.state == 23
				|| allySprite.state == 26 || allySprite.state == 15
				|| allySprite.state == 30)) {
			// For state 15, 23, 25, 26 or 30 allies, the icon shows only in mode 1, at 7 left and
			// 16 up.
			if (super.mode == 1) {
				Game.queueCommand(19, 8, 182, Actor.player.posX - Game.cameraX - 7,
						Actor.player.posY - Game.scrollY + 34 - 16, 0, 1, 0);
			}
		} else if (allySprite != null && allySprite.state != 27 && allySprite.state != 28) {
			Game.queueCommand(19, 8, 182, Actor.player.posX - Game.cameraX, Actor.player.posY - Game.scrollY + 34,
					collisionFlags, 1, 0);
		}
		setPosition(tempPosX, tempPosY);
		setFixedPosition(tempFixedX, tempFixedY);
		// waterLevel is cleared after every render. The byte 0 and byte 2 effects in paint draw
		// only while it is above 0.
		Game.waterLevel = 0;
	}
	/**
	 * Draws the effects layered with the fighter: the action-104 animation, the hit flash, the
	 * three packed effects, the rope line, the muzzle flash and casing, the aim ray, and command
	 * 10 for actions 120 and 121.
	 */
	final void paint(Graphics graphics, int viewX, int viewY) {
		// In action 104, statusFlags serves as a looping frame counter for sprite 16 animation 0
		// in place of the body.
		if (action == 104) {
			Sprite sprite;
			(sprite = Game.sprites[16]).setPalette(Game.loaded ? -1 : 0);
			statusFlags %= sprite.getFrameCount(0);
			sprite.drawFrame(graphics, 0, statusFlags, posX - viewX, posY - viewY, facingLeft ? 1 : 0, 0, 0);
			statusFlags++;
			return;
		}
		// A positive statusFlags runs the hit flash, animation 3 of sprite 16, mirrored by
		// hitFromLeft. It stops when the counter reaches the animation's length.
		if (statusFlags > 0) {
			Sprite sprite;
			(sprite = Game.sprites[16]).setPalette(Game.loaded ? -1 : 0);
			sprite.drawFrame(graphics, 3, sprite.frameAt(3, statusFlags), posX - viewX, posY - viewY, hitFromLeft ? 1 : 0, 0, 0);
			statusFlags++;
			if (statusFlags == sprite.getAnimLength(3)) {
				statusFlags = 0;
			}
		}
		int frame;
		// effectFrames packs three effect counters, one per byte. 0 means idle, and n draws frame
		// n-1. A counter resets to 0 once it passes the animation's frame count: with 4 frames,
		// values 1 to 4 draw frames 0 to 3, then 5 stops it.
		if ((frame = effectFrames & 0xff) > 0 && Game.waterLevel > 0) {
			effectFrames &= 0xff00;
			Sprite sprite;
			(sprite = Game.sprites[11]).drawFrame(graphics, 9, frame - 1, posX - viewX, Game.waterLevel - viewY, 0, 0, 0);
			if (++frame > sprite.getFrameCount(9)) {
				frame = 0;
			}
			effectFrames |= frame & 0xff;
		}
		if ((frame = (effectFrames >> 8) & 0xff) > 0) {
			effectFrames &= 0xff;
			Sprite sprite;
			(sprite = Game.sprites[16]).setPalette(Game.loaded ? -1 : 0);
			sprite.drawFrame(graphics, 4, frame - 1, effectX - viewX, anchorX - viewY, 0, 0, 0);
			if (++frame > sprite.getFrameCount(4)) {
				frame = 0;
			}
			effectFrames |= (frame & 0xff) << 8;
		}
		if ((frame = (effectFrames >> 16) & 0xff) > 0 && Game.waterLevel > 0) {
			effectFrames &= 0xffff;
			Sprite sprite = Game.sprites[11];
			sprite.drawFrame(graphics, 10, frame - 1, posX - viewX, Game.waterLevel - viewY, 0, 0, 0);
			if (++frame > sprite.getFrameCount(10))
				frame = 0;
			effectFrames |= (frame & 0xff) << 16;
		}
		if (action == 128 || action == 129 || action == 130 || action == 131 || action == 187
				|| action == 188 || action == 133 || action == 184) {
			fillOffsetBounds();
			if (attackBox[1] != 0 && attackBox[2] != 0 && ropeAnchor != null) {
				graphics.setColor(0);
				int halfWidth = ropeAnchor.params[0] / 2;
				int startX = ropeAnchor.posX - viewX;
				int endX = ropeAnchor.posX + ropeAnchor.mirrorIfFlipped(70) - viewX;
				// Facing left, the endpoints swap and the half width comes off the far end, so the
				// line still runs left to right.
				if (startX > endX) {
					int swap = endX;
					endX = startX - halfWidth;
					startX = swap;
				} else
					startX += halfWidth;
				// The rope hangs from the top of the row under the anchor. For example, an anchor
				// at posY 95 gives 80 + 20 = 100, before viewY is subtracted.
				int segY = (ropeAnchor.posY / 20) * 20 + 20 - viewY;
				int span = endX - startX;
				// For a span of 70, step starts at 10. Before the midpoint each segment rises by
				// step, which then shrinks by 2 (10, 8, 6 ...). After the midpoint it falls by
				// step, which then grows by 2. The last segment returns to baseY.
				int step = span / 7;
				int midX = startX + (span >> 1);
				int nextY = segY;
				int baseY = segY;
				// Draw the line in 7-pixel segments bending around the midpoint, then a straight line to the fighter.
				while (true) {
					if (startX < midX) {
						nextY -= step;
						step -= 2;
					} else if (startX > midX) {
						nextY += step;
						step += 2;
					}
					int segEndX;
					if (startX + 7 >= endX) {
						segEndX = endX;
						nextY = baseY;
					} else {
						segEndX = startX + 7;
					}
					graphics.drawLine(startX, segY, segEndX, nextY);
					segY = nextY;
					if (segEndX == endX) {
						// A straight line then joins the fighter's attackBox corner to the rope
						// end.
						graphics.drawLine(posX + mirrorIfFlipped(attackBox[2]) - viewX, posY + attackBox[1] - viewY,
								ropeAnchor.posX + ropeAnchor.mirrorIfFlipped(70) - viewX,
								(ropeAnchor.posY / 20) * 20 + 20 - viewY);
						break;
					}
					startX += 7;
				}
			}
		}
		int aimLine = 0;
		// The aiming poses draw the aim ray; the firing poses spawn a muzzle flash.
		if (action == 0 || action == 74 || action == 222 || action == 275 || action == 277) {
			aimLine = 1;
		}
		int firing = 0;
		if (action == 43 || action == 75 || (action == 42 && animFrame != 0) || (action == 73 && animFrame != 0)
				|| action == 276) {
			firing = 1;
		}
		// Repeating shots (43, 75, 276) flash on odd frames, and single shots (42, 73) on frame 2.
		if (firing != 0 && ((action == 43 || action == 75 || action == 276) && (animFrame % 2) == 1 ||
				(action == 42 || action == 73) && animFrame == 2)) {
			int flashX = -1;
			int flashY = -1;
			if (weaponIndex == 1) {
				fillOffsetBounds();
				flashX = posX + mirrorIfFlipped((attackBox[0] + attackBox[2]) / 2);
				flashY = posY + (attackBox[1] + attackBox[3]) / 2;
			} else if (weaponIndex == 5 || weaponIndex == 6) {
				fillFrameBounds(2, muzzleBounds);
				flashX = posX + mirrorIfFlipped((muzzleBounds[0] + muzzleBounds[2]) / 2);
				flashY = posY + (muzzleBounds[1] + muzzleBounds[3]) / 2;
			}
			if (flashX != -1 && flashY != -1) {
				Game.queueCommand(19, 21, 0, flashX - Game.cameraX, flashY - Game.scrollY + 34, 0, 1, 2);
			}
			// Every weapon except 7 also queues animation 5 of sprite 16 at the fighter for its
			// full length.
			if (weaponIndex != 7) {
				Sprite sprite;
				(sprite = Game.sprites[16]).setPalette(Game.loaded ? -1 : 0);
				int animLength = sprite.getAnimLength(5);
				Game.queueCommand(19, 16, 5, posX - Game.cameraX, posY - Game.scrollY + 34, collisionFlags, animLength, 2);
			}
		}
		if (aimLine != 0 || firing != 0) {
			fillOffsetBounds();
			int originX = posX + mirrorIfFlipped((attackBox[0] + attackBox[2]) / 2);
			int originY = posY + (attackBox[1] + attackBox[3]) / 2;
			// The ray is cast only when its origin is in an open tile.
			if ((Game.getTileAt(originX, originY) & 0xffffffc0) == 0) {
				int trigX = Game.getTrig(aimAngle, true);
				int trigY = Game.getTrig(aimAngle, false);
				// getTrig values are scaled by 256, as the >> 8 after multiplying by the shot
				// length shows. If getTrig returned 256, a length of 320 would put the end 320
				// pixels out. castRay leaves the hit point in Actor.traceX and traceY.
				castRay(originX << 8, originY << 8,
						originX + ((mirrorIfFlipped(trigX) * counters[weaponIndex][1]) >> 8) << 8,
						originY + ((-trigY * counters[weaponIndex][1]) >> 8) << 8);
				graphics.setColor(0xff00);
				// The green line is drawn only while aiming, not while firing.
				if (firing == 0 && aimLine != 0)
					graphics.drawLine(originX - viewX, originY - viewY, (Actor.traceX >> 8) - viewX, (Actor.traceY >> 8) - viewY);
			}
		}
		if (action == 120 || action == 121) {
			Game.queueCommand(10, 0, 0, 0, 0, 0, 1, 1);
		}
	}
	/**
	 * Signals are ignored once flags reaches 0. Signal 0x34 moves to x, then sets action 54
	 * followed by 107.
	 */
	final void onSignal(int signal, int x, int y, int senderIndex) {
		if (flags <= 0) {
			return;
		}
		if (signal == 8) {
			setAction(54);
		} else if (signal == 0x34) {
			posX = x;
			fixedX = posX << 8;
			setAction(54);
			setAction(107);
		}
	}
	/**
	 * True in the death actions 25, -2, 81 and 104. onInteract ignores hits then, and handleDeath
	 * reports the fighter as down.
	 */
	final boolean isDefeated() {
		if (action == 25 || action == -2 || action == 81 || action == 104) {
			return true;
		}
		return false;
	}
	/** Drains the damage score and starts the death animation once health is gone; returns true when down. */
	private boolean handleDeath() {
		boolean down = false;
		if (isDefeated()) {
			down = true;
			return down;
		}
		// For example, a trail of 7 on level 0 takes seven frames to drain.
		if (score > 0) {
			score -= Game.currentLevel == 0 ? 1 : 2;
			if (score < 0)
				score = 0;
		}
		if (flags <= 0) {
			score = 0;
			// A dead fighter on the ground, or captured, starts the death action 25. In the air it
			// falls (31) and dies on landing.
			if (isOverHole() || captured) {
				setAction(25);
				nextState = -2;
			} else {
				if (action != 31) {
					setAction(31);
					airStartY = anchorX = posY;
				}
			}
			// A combo, struggle or carry in progress is ended and the held actor released to
			// action 0.
			if (inCombo || struggleTimer > 0 || (pending != null && pending.action == 14)) {
				inCombo = false;
				struggleTimer = 0;
				if (pending != null)
					pending.startAction(0);
				pending = null;
			}
			down = true;
		}
		return down;
	}
	/**
	 * Applies a hit. Codes 48 and 49 kill at once. Other codes scale the amount by level, add it
	 * to the damage trail, subtract it from health and start the hit flash, then pick a reaction:
	 * knocked off a hang, death, a standing or jumping flinch, or releasing a busy held enemy.
	 */
	final void onInteract(Actor partner, int attackCode, int amount) {
		if (isDefeated())
			return;
		if (flags <= 0 || Game.debugMode2) {
			return;
		}
		// Code 48 is a kill with its own animation 104, which queues 25.
		if (attackCode == 48) {
			slideToCenter();
			flags = 0;
			setAction(104);
			nextState = 25;
			Game.playLoopingSfx(11);
			return;
		}
		// Code 49 zeroes the player's health and lets handleDeath start the death.
		if (attackCode == 49) {
			Actor.player.flags = 0;
			handleDeath();
			return;
		}

		// The damage scales with the level.
		if (Game.currentLevel == 0) {
			// For example, 25 becomes 12 on level 0 and 17 on level 1, and 20 becomes 30 on level
			// 3; other levels take the full amount.
			amount /= 2;
		} else if (Game.currentLevel == 1) {
			amount = amount * 7 / 10;
		} else if (Game.currentLevel == 3) {
			amount = amount * 15 / 10;
		}

		if (companion != null) {
			companion.startBlockRight();
		}
		score += amount;
		flags -= amount;
		// Sound 16 plays unless the fighter is attacking with no breath.
		if (attacking == false || energy > 0) {
			Game.playLoopingSfx(16);
		}
		hitFromLeft = partner.posX < posX ? true: false;
		// Code 26 (drowning damage from updateBreath) and action 110 do not start the hit flash.
		if (attackCode != 26 && action != 110) {
			statusFlags = 1;
		}
		flags = Math.max(0, flags);
		// A hang or bar action hit by code 5 knocks the fighter off when the columns 60 below both
		// edges are open, measured with the fall's bounds. It drops 2 from the bar-hang poses and
		// 60 from the others.
		if (isAttackState() && attackCode == 5) {
			if (flags <= 0) {
				setAction(31);
				airStartY = anchorX = posY;
			} else {
				updateBoundsForFrame(31, 0);
				if ((getTileAt(bodyBox[2], 60) & 0xffffffc0) == 0 && (getTileAt(bodyBox[0], 60) & 0xffffffc0) == 0) {
					if (action == -7 || action == 9 || action == 11 || action == 8 || action == 6) {
						setPosition(posX, posY + 2);
					} else {
						setPosition(posX, posY + 60);
					}
					setAction(31);
					knockedOff = true;
					airStartY = anchorX = posY;
				}
				updateScreenBounds();
				return;
			}
		}
		if (handleDeath()) {
			return;
		}
		// Standing, a code-5 hit plays 250 when the fighter faces the side the hit came from and
		// 271 otherwise.
		if (((action == 54 || action == 55 || action == -5 || action == 40 || action == -6) && attackCode == 5)) {
			if ((hitFromLeft && facingLeft) || (hitFromLeft == false && facingLeft == false)) {
				setAction(250);
			} else {
				setAction(271);
			}
			nextState = 54;
			return;
		}
		if (isJumpState()) {
			setAction(76);
			nextState = 49;
			return;
		}
		// When the held enemy's mode is Enemy.MODE_BUSY, the fighter flinches (271), the enemy
		// moves to phase 264 beside the player, 10 pixels to its facing side, and is released.
		if (pending != null && ((Enemy) pending).mode == Enemy.MODE_BUSY) {
			setAction(271);
			nextState = 54;
			pending.setPhase(264);
			int offsetX = 10;
			if (pending.facingLeft) {
				offsetX = -10;
			}
			pending.setPosition(player.posX + offsetX, player.posY);
			pending = null;
			return;
		}
	}
	/**
	 * The slot order must match loadState exactly. Both return the number of slots used, 15.
	 */
	final int saveState() {
		int slot = 0;
		savedState[slot++] = super.flagBits;
		savedState[slot++] = facingLeft ? 1 : 0;
		savedState[slot++] = posX;
		savedState[slot++] = posY;
		savedState[slot++] = super.mode;
		savedState[slot++] = phase2;
		savedState[slot++] = counter;
		savedState[slot++] = Game.bonusCount;
		savedState[slot++] = Game.collectedCount;
		savedState[slot++] = Game.timeLimit;
		savedState[slot++] = (int) (Game.elapsedMillis / 1000);
		savedState[slot++] = disguised ? 1 : 0;
		savedState[slot++] = Game.confirmed ? 1 : 0;
		savedState[slot++] = weaponIndex;
		savedState[slot++] = Game.phase;
		for (int i = 0; i < counters.length; i++) {
			for (int j = 0; j < counters[i].length; j++) {
				prevItemCounts[i][j] = counters[i][j];
			}
		}
		Game.commitStats();
		return slot;
	}
	/**
	 * Reads the same 15 slots, puts the fighter standing at the saved place, restores counters
	 * from prevItemCounts and clears all health, timer and transient state.
	 */
	final int loadState() {
		int slot = 0;
		super.flagBits = savedState[slot++];
		facingLeft = savedState[slot++] == 1;
		posX = savedState[slot++];
		posY = savedState[slot++];
		super.mode = savedState[slot++];
		phase2 = savedState[slot++];
		counter = savedState[slot++];
		Game.bonusCount = savedState[slot++];
		Game.collectedCount = savedState[slot++];
		Game.timeLimit = savedState[slot++];
		Game.elapsedMillis = savedState[slot++];
		// At least 10 seconds stay on a running clock. For example, timeLimit 120 with 115 saved
		// becomes 110. The value is then converted to milliseconds, 110000.
		if (Game.timeLimit > 0 && Game.timeLimit - Game.elapsedMillis < 10) {
			Game.elapsedMillis = Game.timeLimit - 10;
		}
		Game.elapsedMillis *= 1000;
		disguised = savedState[slot++] == 1;
		Game.confirmed = savedState[slot++] == 1;
		weaponIndex = savedState[slot++];
		Game.phase = savedState[slot++];
		setPosition(posX, posY);
		setAction(54);
		Game.ammoReserve = 0;
		Game.setScreen(0);
		Game.releaseSketch();
		flags = 100;
		energy = 100;
		attacking = false;
		knockedOff = false;
		score = 0;
		inCombo = false;
		bumped = false;
		effectFrames = 0;
		bonus = 0;
		activeItemSlot = 0;
		hitY = 0;
		boostLevel = 0;
		boostDirection = 0;
		boostChanged = false;
		captured = false;
		visible = true;
		hitCount = 0;
		flickTimer = 0;
		carryOffset = 0;
		charge = 0;
		for (int i = 0; i < counters.length; i++) {
			for (int j = 0; j < counters[i].length; j++) {
				counters[i][j] = prevItemCounts[i][j];
			}
		}
		Game.clearFrameStats();
		if (isWalkingState()) {
			slideToCenter();
		}
		clearReferences();
		bubbleIcon = -1;
		choiceCount = 0;
		moving = false;
		return slot;
	}
	/**
	 * After Actor's update, the camera follows the fighter.
	 */
	final void update() {
		super.update();
		checkEdgeDrop();
	}
	/** Moves the camera to follow the fighter, optionally locking it to the current 280x240 room. */
	final void checkEdgeDrop() {
		// The lead is 50 ahead on the bomb (200) and 50 behind in 57 and 137, turned around when
		// facing left. Some grab poses raise the view by 10 and the rope poses by 70.
		if (!cameraEnabled)
			return;
		int scrollOffset = 0;
		int yOffset = -70;
		if (action == 200) {
			scrollOffset += 50;
		}
		if (action == 156 || action == 155 || action == 286 || action == 282 || action == 283 || action == 284
				|| action == 285) {
			yOffset += 10;
		}
		if (action == 83 || action == 82) {
			yOffset += 70;
		}
		if (action == 137 || action == 57) {
			scrollOffset -= 50;
		}
		if (facingLeft) {
			scrollOffset = -scrollOffset;
		}
		scrollOffset += Game.focusOffset;
		// Room locking depends on roomLock, and it consumes focusOffset for the next frame.
		if (roomLock) {
			// For example, posX 700 gives roomX 700 - 700 % 280 = 560, so the left bound is 560
			// and the right 520.
			int roomX = posX - posX % 280;
			int roomY = posY - posY % 240;
			Game.boundLeft = roomX;
			Game.boundRight = roomX + 280 - 320;
			Game.boundBottom = roomY + 240 - 190;
			Game.boundTop = roomY;
			Game.focusOffset = 0;
		}
		int scrollX;
		if (scrollOffset != 0) {
			scrollX = posX + scrollOffset;
		} else {
			// With no lead, the camera pans proportionally across the room. For example, with
			// the left bound Game.boundLeft at 560 and boundRight 520, posX 560 gives 720 and posX 700
			// gives 700.
			scrollX = scrollOffset + ((posX - Game.boundLeft) * (Game.boundRight - Game.boundLeft)
					/ (Game.boundRight + 320 - Game.boundLeft) + (Game.boundLeft + 160));
		}
		Game.updateScroll(scrollX, posY + yOffset);
		// scrollBias records how far the camera centre is from the fighter.
		Game.scrollBias = scrollX - posX;
	}
	/** Tests whether the fighter's area overlaps the given box. */
	final boolean overlapsBox(int box[]) {
		updateScreenBounds();
		return Actor.rectsOverlap(box, areaBounds);
	}
	/** Returns true while any of the linked actor references is set. */
	private boolean hasLinkedSprites() {
		return allySprite != null || attached != null || blocker != null || pending != null
				|| bombSprite != null || ropeAnchor != null;
	}
    /**
     * Runs whenever setAction changes the action. Velocities and acceleration are zeroed, except
     * for the rope-swing actions 130, 131, 187 and 188, which keep their momentum. The new
     * action's speeds are then set, in 8-bit fixed point (864 is 3.375 pixels per frame), and
     * mirrored by facing.
     */
    final void onActionChanged(int act) {
        int facingSign = facingLeft ? -1 : 1;

        if (act != 188 && act != 187 && act != 131 && act != 130) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
        }

        switch (act) {
        case 54:
        case 23:
            walkAlongEdges((byte) 0);
            break;

        case 84:
            mode = 4;
            break;

        case 225:
        case 246:
            // Actions 225 and 246 copy the wall actor's facing and x, so wall must already be set.
            facingLeft = wall.facingLeft;
            setPosition(wall.posX, posY);
            break;

        // Actions 228 and 233 face right and stand at the ally's x, so allySprite must be set.
        case 233:
        case 228:
            facingLeft = false;
            setPosition(allySprite.posX, posY);
            break;
        }

        switch (act) {
        case 132:
            velX = 4320;
            velY = -2880;
            accelY = 360;
            break;

        case 202:
        case 203:
            // Starting 202 or 203 resets a state-14 ally to action 0.
            if (player.allySprite == null || allySprite.state != 14) {
                break;
            }
            allySprite.setAction(0);
            break;

        case 36:
        case 37:
            // Starting 36 or 37 sends a state 16 or 22 ally to action 0, and a state-21 ally
            // through action 2 to 0. 37 also turns music off and sets mode 2.
            if (player.allySprite != null) {
                if (allySprite.state == 22 || allySprite.state == 16) {
                    allySprite.setAction(0);
                } else if (allySprite.state == 21) {
                    player.allySprite.setAction(2);
                    player.allySprite.nextState = 0;
                }
            }
            if (act == 37) {
                Game.setMusicEnabled(false);
                mode = 2;
            }
            break;

        case 93:
            // Starting 93 moves a state 23, 25, 26 or 30 ally that is in action 0 or 1 into action
            // 2 with 3 queued. The fighter moves to the ally's x, facing right.
            if (player.allySprite != null
                    && (player.allySprite.state == 25 || player.allySprite.state == 23
                    || player.allySprite.state == 26 || player.allySprite.state == 30)
                    && (player.allySprite.action == 0 || player.allySprite.action == 1)) {
                player.allySprite.setAction(2);
                player.allySprite.nextState = 3;
            }
            setPosition(allySprite.posX, posY);
            facingLeft = false;
            break;

        case 95:
            if (player.allySprite != null
                    && (player.allySprite.state == 25 || player.allySprite.state == 23
                    || player.allySprite.state == 26 || player.allySprite.state == 30)) {
                if (player.allySprite.action == 0 || player.allySprite.action == 1) {
                    player.allySprite.setAction(2);
                    player.allySprite.nextState = 3;
                }
                // With a state-25 ally, 95 toggles the disguise, and turning it on clears the
                // bonus.
                if (player.allySprite.state == 25) {
                    disguised = !disguised;
                    if (disguised) {
                        bonus = 0;
                    }
                }
            }
            facingLeft = true;
            break;

        case 185:
        case 186:
            if (allySprite != null && (allySprite.state == 19 || allySprite.state == 20)) {
                allySprite.setAction(0);
            }
            break;

        case 134:
            setPosition(allySprite.posX, posY);
            facingLeft = false;
            break;

        case 233:
        case 228:
            charge++;
            break;

        case 117:
            velX = 768;
            break;

        case 53:
        case 155:
            velX = 768;
            break;

        case 137:
            velX = 640;
            break;

        case 96:
        case 97:
        case 189:
        case 190:
            // Release the partner held by the player.
            if (player.ropeAnchor != null) {
                player.ropeAnchor.setPhase(3);
                player.ropeAnchor.setAction(player.ropeAnchor.params[3]);
                player.ropeAnchor.nextState = player.ropeAnchor.params[4];
                player.anchor = null;
                player.activeItemSlot = 0;
                player.hitCount = 0;
            }
            facingLeft = false;
            break;

        case 55:
        case 108:
            velX = 864;
            break;

        case 220:
            velX = 1170;
            break;

        case 213:
            velX = 864;
            break;
        case 40:
            velX = 2430;
            break;

        // The run arc 195 to 198 sets speed and gravity per stage. accelY gives the fall its
        // curve.
        case 195:
            velX = 4320;
            velY = -6300;
            accelY = 1728;
            break;

        case 196:
            velX = 4608;
            break;

        case 198:
            velX = 3888;
            velY = 3456;
            accelY = 288;
            break;

        case 197:
            velX = 4320;
            break;

        case 82:
            velX = 864;
            break;

        case 4:
            velY = -1152;
            break;

        case 24:
            velY = -1280;
            break;

        case 35:
        case 277:
            velX = 576;
            break;

        case 1:
            velY = 2880;
            break;

        case 16:
            velY = 2304;
            break;
        // Fall 31 starts at 7200 down with 922 gravity.
        case 31:
            velY = 7200;
            accelY = 922;
            break;

        case 128:
            velY = 4320;
            break;

        case 52:
            velX = 1008;
            break;

        // Jump 39 starts at 1555 forward and gains 921 per frame.
        case 39:
            velX = 1555;
            accelX = 921;
            break;

        case 9:
            velX = 864;
            break;

        case 175:
            velX = 3888;
            velY = 5760;
            accelY = 922;
            break;

        case 292:
            velX = 768;
            break;
        case 13:
            velX = 720;
            break;
        }

        // Speeds above are written for facing right. The same set of actions that kept momentum at
        // the top is left unmirrored.
        if (act != 188 && act != 187 && act != 131 && act != 130) {
            velX *= facingSign;
            accelX = facingSign * accelX;
        }
    }
    /**
     * Starts a scripted walk to destX. The fighter faces the target, plays moveAnim every frame
     * and switches to finalAnim on arrival. continueMove takes the first step right away, and the
     * method returns true.
     */
    private boolean startMoveTo(int destX, int destY, int moveAnim, int finalAnim, boolean snapX) {
        // While disguised is set the move uses animation 55 instead of 40.
        if (disguised && moveAnim == 40) {
            moveAnim = 55;
        }

        moveTargetX = destX;
        moveTargetY = destY;
        moveAction = moveAnim;
        finalState = finalAnim;

        moving = true;
        action = -1;
        facingLeft = (moveTargetX < posX);

        setAction(moveAction);
        // onActionChanged has already mirrored velX by facing. This flips it if it still points
        // away from the target.
        if (velX * (moveTargetX - posX) < 0) {
            velX = -velX;
        }

        continueMove();
        return true;
    }
    /**
     * Ends a carry: action 38 then 54, and the held enemy takes interaction 18. A non-zero
     * params[2] on it awards ammo through notifyAllies.
     */
    private void finishGrab() {
        setAction(36 + 2);
        nextState = 50 + 4;

        pending.onInteract(this, 15 + 3, 100);

        int notifyId = pending.params[4 - 2];

        if (notifyId != 0) {
            notifyAllies(notifyId);
        }

        pending = null;
    }
    /**
     * Steps a scripted walk. It arrives within 4 pixels on both axes, or as soon as a velocity
     * points away from what is left of the distance. For example, with velX 864 and the target 2
     * pixels behind, the product is negative. On arrival x snaps to the target, the bars hide and
     * the final action starts with nothing queued; the method then returns false.
     */
    private boolean continueMove() {
        if (!moving) {
            return false;
        }

        advanceFrame();

        boolean arrived = false;

        if (Math.abs(posX - moveTargetX) < 5 && Math.abs(posY - moveTargetY) < 5) {
            arrived = true;
        }

        if (velX * (moveTargetX - posX) < 0) {
            arrived = true;
        }

        if (velY * (moveTargetY - posY) < 0) {
            arrived = true;
        }

        if (arrived) {
            setPosition(moveTargetX, posY);
            moving = false;
            velX = 0;
            Game.barsVisible = false;
            setAction(finalState);
            nextState = -1;
            return false;
        } else {
            facingLeft = (moveTargetX < posX);

            setAction(moveAction);
            moveWithCollision();
            return true;
        }

    }
    /**
     * Carry actions finish their grab here and report false, and death, falls, jumps and no health
     * report false. All other actions report true.
     */
    final boolean canMove() {
        if (action == 35 || action == 33 || action == 275 || action == 279 || action == 276 || action == 278 || action == 277) {
            finishGrab();
            return false;
        } else if (action == 38 || action == 31 || action == 25 || action == -2 || action == 81 || flags <= 0) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Action 62 uses offsets as written, whatever the facing.
     */
    final int mirrorIfFlipped(int value) {
        if (action == 62) {
            return value;
        }
        return facingLeft ? -value : value;
    }
    /**
     * Message 3 walks the fighter to the sender's x and then stands. Once health is 0, messages
     * are ignored.
     */
    final void handleEvent(int messageId, Actor source) {
        if (flags <= 0) {
            return;
        }

        switch (messageId) {
        case 3:
            // The bars are cleared again when continueMove reports arrival, on this frame too.
            Game.barsVisible = true;
            startMoveTo(source.posX, posY, 40, 54, true);
            break;
        }
    }
    /**
     * Looks for a stunned state-9 enemy to act on. Walking (40) grabs one 10 pixels ahead at the
     * same height. Falls and other poses send it an interaction code chosen by the current action;
     * a fall can also start combo 251 or a fatal drop. While any linked actor is set, it returns
     * false at once.
     */
    private boolean tryInteract() {
        if (hasLinkedSprites()) {
            return false;
        }

        for (int i = 0; i < enemyCount; i++) {
            Actor enemy = enemies[i];
            switch (enemy.state) {
            default:
                continue;

            case 9:
                break;
            }

            if (!enemy.isStunned()) {
                continue;
            }

            int targetAction = -1;
            if (action == 40) {
                // Probe 10 px ahead for an enemy within grab reach.
                boolean inReach = false;
                posX += mirrorIfFlipped(10);
                if (collidesWith(enemy)) {
                    inReach = true;
                }
                posX -= mirrorIfFlipped(10);

                // The enemy must not be in 49, 50 or 51 and must stand within 5 pixels of the
                // fighter's height.
                if (inReach && enemy.action != 49 && enemy.action != 50 && enemy.action != 51 && Math.abs(enemy.posY - posY) <= 5) {
                    setAction(91);
                    nextState = 54;
                    enemy.facingLeft = facingLeft;
                    enemy.setPosition(posX, enemy.posY);
                    // The enemy starts 49 at the fighter's x, facing the same way.
                    enemy.onStepStart(49);

                    // The grab is completed later by finishGrab once canMove sees a finishing
                    // action.
                    pending = enemy;
                    Game.toggleMusic();
                    return true;
                }
            } else {
                // Interaction code sent to the enemy: 1 for falls (15, 31, 133), 44 off a ramp
                // (175), 41 from 1 and 112, 16 from 89 and 31 from 66.
                switch (action) {
                case 15:
                case 31:
                case 133:
                    targetAction = 1;
                    break;

                case 175:
                    targetAction = 44;
                    break;

                case 1:
                case 112:
                    targetAction = 41;
                    break;

                case 89:
                    targetAction = 16;
                    break;

                case 66:
                    targetAction = 31;
                    break;
                }
            }

            if (targetAction == -1) {
                continue;
            }

            // First probe 30 px lower.
            posY += 30;

            if (collidesWith(enemy)) {
                posY -= 30;

                if (action == 15 || action == 31) {
                    // Falls that began below the enemy's top are not stomps.
                    if (anchorX > enemy.posY + enemy.bodyBox[1]) {
                        return false;
                    }

                    // Three probe columns must be free of solid tiles.
                    int probeOrigin = 0;
                    int probeLeft = bodyBox[0];
                    int probeRight = bodyBox[2];
                    int preCheckY = 20;
                    if ((getTileAt(probeOrigin, preCheckY) & ~0x3f) != 0 ||
                        (getTileAt(probeLeft, preCheckY) & ~0x3f) != 0 ||
                        (getTileAt(probeRight, preCheckY) & ~0x3f) != 0) {
                        return false;
                    }

                    // Repeat the probe with the bounds of action 251.
                    updateBoundsForFrame(251, 0);

                    int deepY = enemy.posY - posY - 20;
                    if ((getTileAt(probeOrigin, deepY) & ~0x3f) != 0 ||
                        (getTileAt(probeLeft, deepY) & ~0x3f) != 0 ||
                        (getTileAt(probeRight, deepY) & ~0x3f) != 0) {
                        updateScreenBounds();
                        return false;
                    }
                    updateScreenBounds();

                    // The fall must be shorter than 180 plus the enemy's top offset, with health
                    // left. Other actions always pass.
                    boolean canRollStand =
                        action != 31 || posY - anchorX < 180 + enemy.bodyBox[1] && flags > 0;
                    if (canRollStand) {
                        setAction(251);
                        setPosition(posX, posY - 40);
                        slideToCenter();

                        int mid = (enemy.bodyBox[1] + enemy.bodyBox[3]) / 2;
                        int midY = enemy.posY + mid;
                        // The fighter faces away from a wall within 40 pixels on either side of
                        // the enemy.
                        if (Actor.traceProjectile(enemy.posX, midY, enemy.posX - 40, midY, -64) != 0) {
                            facingLeft = false;
                        } else if (Actor.traceProjectile(enemy.posX, midY, enemy.posX + 40, midY, -64) != 0) {
                            facingLeft = true;
                        }

                        startCombo(enemy, 251);
                        Game.bobOffset = -5;
                        return true;
                    }

                    if (!isOverHole()) {
                        return false;
                    }

                    // A fall too long to land on the enemy kills the fighter with 25 and makes the
                    // enemy take code 41.
                    flags = 0;
                    setAction(19 + 6);
                    nextState = -2;
                    targetAction = 15 + 26;
                    Game.bobOffset = -5;
                }
            } else {
                posY -= 30;
            }

            if (collidesWith(enemy)) {
                // On a ramp, the enemy is pushed ahead of the fighter until atRampEnd reports the
                // end is near. Then the fighter plays 176 at the foot.
                if (action == 175) {
                    if (!atRampEnd(true)) {
                        enemy.setPosition(posX + mirrorIfFlipped(bodyBox[2]), enemy.posY);
                        return false;
                    }
                    setAction(176);
                    nextState = 54;

                    // Place the fighter on the carried sprite's slope at the row below it.
                    int slopeRise = carriedSprite.bodyBox[3] - carriedSprite.bodyBox[1] << 8;
                    int slopeRun = carriedSprite.bodyBox[2] - carriedSprite.bodyBox[0] << 8;
                    int rowY = (carriedSprite.posY + carriedSprite.bodyBox[3]) / 20 * 20 - 1;
                    int fixedPosX = carriedSprite.mirrorIfFlipped((carriedSprite.fixedY - (rowY << 8)) * slopeRise / slopeRun)
                            + carriedSprite.fixedX;
                    // The y is the row just above the ramp's bottom edge.
                    setPosition(fixedPosX >> 8, (carriedSprite.posY + carriedSprite.bodyBox[3]) / 20 * 20 - 1);
                    slideToCenter();
                } else if (action == 31 && anchorX > enemy.posY + enemy.bodyBox[1]) {
                    return false;
                }

                enemy.onInteract(this, targetAction, 100);
                return true;
            }
        }

        return false;
    }
   // Scans the actors for one the fighter can interact with right now and starts the matching action.
   private boolean checkInteractions() {
      // This pass runs before the main scan, so a qualifying state-68 actor ends the search before
      // any other actor is looked at; like the main scan, it skips them while disguised is set or
      // targets are on screen.
      for (int index = 0; index < enemyCount; index++) {
         Actor candidate = enemies[index];
         if (candidate.state == 68 && !this.disguised && countTargets(1) == 0) {
            if (candidate.isHittingPlayer(2) && !candidate.isHittingPlayer(1)) {
               return true;
            }

            if (this.hitCount == 6 && candidate.velX == 0) {
               return true;
            }
         }
      }

      for (int index = 0; index < enemyCount; index++) {
         Actor candidate = enemies[index];
         // While disguised is set, only state-85 actors are handled.
         if (!this.disguised || candidate.state == 85) {
            switch(candidate.state) {
               case 9:
                  // A stunned state-9 enemy counts only while no other enemy is held, attached or
                  // blocking, and it is not captured.
                  if (candidate.isStunned() && this.attached == null && this.blocker == null && this.pending == null && !candidate.captured) {
                     if (this.action != 155 && this.action != 156) {
                        if (this.action != 83 && this.action != -8 && this.action != 82) {
                           // From the hang -29, an enemy in reach of attackBox pulls the fighter
                           // back with 66.
                           if (this.action == -29) {
                              this.fillOffsetBounds();
                              if (this.collidesWithOffset(candidate)) {
                                 this.setAction(66);
                                 this.nextState = -29;
                                 return true;
                              }

                              break;
                           }

                           // In action 94 (mode 1), the ally is dismissed into 5 then 6 and combo
                           // 151 starts on the enemy.
                           if (this.action == 94) {
                              if (super.mode == 1 && this.collidesWith(candidate)) {
                                 this.allySprite.setAction(5);
                                 this.allySprite.nextState = 6;
                                 this.allySprite = null;
                                 this.startCombo(candidate, 151);
                              }

                              break;
                           }

                           if (this.action == 294) {
                              if (super.mode == 1 && this.collidesWith(candidate)) {
                                 this.allySprite.setAction(2);
                                 this.allySprite = null;
                                 this.startCombo(candidate, 151);
                              }

                              break;
                           }

                           // Outside 136 and the mode-1 poses with a state 19 or 20 ally, the
                           // fighter acts on the enemy directly. Action 136 and those poses start
                           // combos 99 or 144 below.
                           if (this.action != 136 && (this.action != 54 && this.action != 55 && this.action != -5 && this.action != 58 && this.action != 92 && this.action != 86 || this.allySprite == null || this.allySprite.state != 19 && this.allySprite.state != 20 || super.mode != 1)) {
                              if (this.action != -3 && this.action != 49 && this.action != 52 && this.action != 204) {
                                 // This needs an unobstructed line (mask -64) between the two
                                 // bodies' vertical midpoints. Each midpoint is posY plus the mean
                                 // of bodyBox[1] and bodyBox[3]; with -40 and 0 that point is 20
                                 // above posY.
                                 if (traceProjectile(this.posX, this.posY + (this.bodyBox[1] + this.bodyBox[3]) / 2, candidate.posX, candidate.posY + (candidate.bodyBox[1] + candidate.bodyBox[3]) / 2, -64) == 0) {
                                    // Touching an enemy behind the fighter either starts combo 270
                                    // for an enemy with params[2] set (the fighter turns to face
                                    // it) or sends it code 36 with action 113.
                                    if (this.collidesWith(candidate) && (this.facingLeft && candidate.posX > this.posX || !this.facingLeft && candidate.posX < this.posX)) {
                                       // A heavy enemy that is not on the player's layer cannot be
                                       // handled. True is returned so no other action starts.
                                       if (((Enemy)candidate).isHeavy() && !((Enemy)candidate).isOnPlayerLayer()) {
                                          return true;
                                       }

                                       if (((Enemy)candidate).params[2] != 0) {
                                          this.facingLeft = !this.facingLeft;
                                          this.startCombo(candidate, 270);
                                          this.comboStep = ((Enemy)candidate).params[2];
                                          this.targetIndex = this.comboStep == 1 ? -1 : 1;
                                       } else {
                                          this.setAction(113);
                                          this.nextState = 54;
                                          candidate.onInteract(this, 36, 100);
                                          Game.playMenuSound();
                                       }

                                       return true;
                                    }

                                    boolean inReach = false;
                                    boolean canGrab;
                                    // When no timer is running and the fighter is not walking, an
                                    // enemy 10 pixels ahead is grabbed into the carry 32 then 33.
                                    // Otherwise reach is 10 or 35 pixels and the enemy is fought.
                                    if (!Game.isTimerRunning() && this.action != 40) {
                                       canGrab = true;
                                    } else {
                                       canGrab = false;
                                    }

                                    // Probe a little ahead of the fighter, further when not grabbing.
                                    if (canGrab) {
                                       this.posX += this.mirrorIfFlipped(10);
                                       if (this.collidesWith(candidate)) {
                                          inReach = true;
                                       }

                                       this.posX -= this.mirrorIfFlipped(10);
                                    } else {
                                       this.posX += this.mirrorIfFlipped(10);
                                       if (this.collidesWith(candidate)) {
                                          inReach = true;
                                       }

                                       this.posX -= this.mirrorIfFlipped(10);
                                       if (!inReach) {
                                          this.posX += this.mirrorIfFlipped(35);
                                          if (this.collidesWith(candidate)) {
                                             inReach = true;
                                          }

                                          this.posX -= this.mirrorIfFlipped(35);
                                       }
                                    }

                                    if (inReach && Math.abs(candidate.posY - this.posY) <= 5) {
                                       if (canGrab) {
                                          if (((Enemy)candidate).isHeavy() && !((Enemy)candidate).isOnPlayerLayer()) {
                                             return true;
                                          }

                                          this.setAction(32);
                                          this.nextState = 33;
                                          candidate.setPhase(262);
                                          this.pending = candidate;
                                          return true;
                                       }

                                       // Enemies not in 50 or 51 start combo 270 or 157. Those in
                                       // 50 or 51 start combo 270, or take code 46 with action
                                       // 181.
                                       if (candidate.action != 50 && candidate.action != 51) {
                                          if (((Enemy)candidate).isHeavy() && !((Enemy)candidate).isOnPlayerLayer()) {
                                             return true;
                                          }

                                          if (((Enemy)candidate).params[2] != 0) {
                                             this.startCombo(candidate, 270);
                                             this.comboStep = ((Enemy)candidate).params[2];
                                             this.targetIndex = this.comboStep == 1 ? -1 : 1;
                                             return true;
                                          }

                                          this.startCombo(candidate, 157);
                                          return true;
                                       }

                                       if (((Enemy)candidate).params[2] != 0) {
                                          this.startCombo(candidate, 270);
                                          this.comboStep = ((Enemy)candidate).params[2];
                                          this.targetIndex = this.comboStep == 1 ? -1 : 1;
                                          return true;
                                       }

                                       this.setAction(181);
                                       this.nextState = 54;
                                       candidate.facingLeft = this.facingLeft;
                                       candidate.setPosition(this.posX, candidate.posY);
                                       candidate.onInteract(this, 46, 100);
                                       Game.playMenuSound();
                                       return true;
                                    }
                                 }

                                 break;
                              }

                              if (super.mode == 1 && this.collidesWith(candidate)) {
                                 this.allySprite = null;
                                 this.startCombo(candidate, 99);
                              }

                              break;
                           }

                           if (super.mode == 1 && this.collidesWith(candidate)) {
                              this.allySprite = null;
                              this.facingLeft = false;
                              this.startCombo(candidate, 144);
                           }

                           break;
                        }

                        // On a rope or ladder the check runs 10 pixels higher and needs the enemy
                        // more than 20 above. It starts the struggle 65 with the enemy in 58 then
                        // 59. Mode 3 refuses it.
                        if (super.mode == 3) {
                           return false;
                        }

                        this.posY -= 10;
                        if (this.collidesWith(candidate) && candidate.posY < this.posY - 20) {
                           this.setAction(65);
                           this.struggleTimer = 10;
                           candidate.setPosition(this.posX, candidate.posY);
                           candidate.startAction(58);
                           candidate.nextState = 59;
                           this.pending = candidate;
                           this.posY += 10;
                           return true;
                        }

                        this.posY += 10;
                        break;
                     }

                     // From 155 or 156, a companion that has not acted starts 291 into 156.
                     if (this.companion != null && !this.companion.acted) {
                        this.setAction(291);
                        this.nextState = 156;
                        return true;
                     }

                     if (this.allySprite == null) {
                        return false;
                     }

                     // A state 27 or 28 ally in action 12, 13 or 14 lets the fighter wrestle the
                     // enemy in 285, with the enemy set 5 pixels ahead at the fighter's height.
                     if (this.collidesWith(candidate) && (this.allySprite.state == 27 || this.allySprite.state == 28) && (this.allySprite.action == 12 || this.allySprite.action == 13 || this.allySprite.action == 14)) {
                        this.setAction(285);
                        this.struggleTimer = 10;
                        candidate.setPosition(candidate.posX + (this.facingLeft ? -1 : 1) * 5, this.posY);
                        candidate.startAction(58);
                        candidate.nextState = 59;
                        this.pending = candidate;
                        return true;
                     }
                  }
                  break;
               case 68:
                  if (countTargets(1) == 0) {
                     if (candidate.isHittingPlayer(2) && !candidate.isHittingPlayer(1)) {
                        return true;
                     }

                     if (this.hitCount == 6 && candidate.velX == 0) {
                        return true;
                     }
                  }
                  break;
               case 69:
                  // An unused state-69 actor with no tile-64 flag at its edges is entered by
                  // walking to its x and playing 246. Only standing poses start the walk, but
                  // touching it returns true either way.
                  if (!candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     if ((this.getTileAt(candidate.bodyBox[0], 0) & 64) != 0 || (this.getTileAt(candidate.bodyBox[2], 0) & 64) != 0) {
                        return false;
                     }

                     if (this.action == 54 || this.action == 58 || this.action == -5 || this.action == 86 || this.action == 49) {
                        this.wall = candidate;
                        this.startMoveTo(candidate.posX, this.posY, 40, 246, true);
                     }

                     return true;
                  }
                  break;
               case 73:
                  // A state-73 actor in action 3 is walked to and entered with 98.
                  if (candidate.action == 3 && !candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     this.facingLeft = candidate.posX < this.posX;
                     this.startMoveTo(candidate.posX, this.posY, 40, 98, true);
                     return true;
                  }
                  break;
               case 76:
                  // A phase-1 state-76 actor is used with 125 when its params[1] is 0 or no sound
                  // is playing.
                  if (candidate.phase == 1 && this.collidesWith(candidate) && (candidate.params[1] == 0 || Game.activeSound == -1)) {
                     this.facingLeft = candidate.facingLeft;
                     this.setAction(125);
                     this.nextState = 54;
                     candidate.setPhase(2);
                     return true;
                  }
                  break;
               case 85:
                  if (!candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     // A state-85 actor can be entered from the rope (130, into 184), from water
                     // (216, into 98 at its position) or by walking to it from a standing pose. In
                     // each case it goes through actions 1 then 2 and phase 1.
                     if (this.action != 54 && this.action != 58 && this.action != -5 && this.action != 86 && this.action != -3 && this.action != 49) {
                        if (this.action == 130) {
                           this.facingLeft = candidate.posX < this.posX;
                           candidate.setAction(1);
                           candidate.nextState = 2;
                           this.setAction(184);
                           candidate.setPhase(1);
                        } else if (this.action == 216) {
                           this.facingLeft = candidate.posX < this.posX;
                           candidate.setAction(1);
                           candidate.nextState = 2;
                           this.setAction(98);
                           this.setPosition(candidate.posX, candidate.posY);
                           candidate.setPhase(1);
                        }
                     } else {
                        this.facingLeft = candidate.posX < this.posX;
                        candidate.setAction(1);
                        candidate.nextState = 2;
                        this.startMoveTo(candidate.posX, this.posY, 40, 98, true);
                        candidate.setPhase(1);
                     }

                     return true;
                  }
                  break;
               case 86:
                  if (!candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     // A state-86 actor is entered from water with 225 at its position, or by
                     // walking to it when its floor has no tile-64 flag. Both start a struggle at
                     // 10.
                     if (this.action != 54 && this.action != 58 && this.action != -5 && this.action != 86 && this.action != -3 && this.action != 49) {
                        if (this.action == 216) {
                           this.wall = candidate;
                           this.facingLeft = candidate.facingLeft;
                           this.setAction(225);
                           this.setPosition(candidate.posX, candidate.posY);
                        }
                     } else {
                        if (candidate.findTileAlong(candidate.bodyBox[0], candidate.bodyBox[2], 0, 64, false) != -1) {
                           return false;
                        }

                        this.wall = candidate;
                        this.startMoveTo(candidate.posX, this.posY, 40, 225, true);
                     }

                     candidate.setPhase(1);
                     this.struggleTimer = 10;
                     return true;
                  }
                  break;
               case 95:
                  // A state-95 actor in phase 0 is taken over in 229 then 230 while no other
                  // linked actor is set. The actor moves to the fighter and faces the same way.
                  if (candidate.phase == 0 && !this.hasLinkedSprites() && this.collidesWith(candidate)) {
                     this.setPosition(candidate.posX, this.posY);
                     this.setAction(229);
                     this.nextState = 230;
                     candidate.facingLeft = this.facingLeft;
                     candidate.setPosition(this.posX, this.posY);
                     candidate.setPhase(1);
                     return true;
                  }
                  break;
               case 99:
                  // A state-99 block is pushed from a standing pose when the fighter is more than
                  // 20 above its origin. With room beside it, the fighter first walks to its edge
                  // and pushes with 180. Otherwise the push starts on the spot, facing toward it.
                  if (this.collidesWith(candidate) && candidate.params[0] > -1 && (this.action == 54 || this.action == 58 || this.action == -5 || this.action == 86) && this.posY < candidate.posY - 20) {
                     if ((this.getTileAt(this.bodyBox[2] + 1, this.bodyBox[1] + this.bodyBox[3] / 2) & -64) == 0 && (this.posX > candidate.posX + candidate.bodyBox[0] + 20 || (candidate.getTileAtFacing(candidate.bodyBox[0] - 10, candidate.bodyBox[1], false) & -64) == 0) && (this.posX < candidate.posX + candidate.bodyBox[2] - 20 || (candidate.getTileAtFacing(candidate.bodyBox[2] + 10, candidate.bodyBox[1], false) & -64) == 0)) {
                        this.blockSprite = candidate;
                        if ((candidate.getTileAtFacing(candidate.bodyBox[0] - 10, candidate.bodyBox[1], false) & -64) != 0) {
                           this.startMoveTo(candidate.posX + candidate.bodyBox[0] + 20, this.posY, 40, 180, true);
                        } else if ((candidate.getTileAtFacing(candidate.bodyBox[2] + 10, candidate.bodyBox[1], false) & -64) != 0) {
                           this.startMoveTo(candidate.posX + candidate.bodyBox[2] - 20, this.posY, 40, 180, true);
                        }

                        return true;
                     }

                     this.facingLeft = this.posX < candidate.posX;
                     this.blockSprite = candidate;
                     this.setAction(180);
                     this.nextState = 54;
                     this.blockSprite.setPhase(1);
                     return true;
                  }
                  break;
               default:
                  break;
            }
         }
      }

      return false;
   }
   // Looks for a ledge in front of (or, while running, behind) the fighter and starts the matching climb or drop.
   private boolean tryLedgeGrab(boolean skipStep) {
      // A ledge is ahead when the tile under the front edge is open, unless it is a ladder top (2)
      // with floor at the feet.
      boolean ledgeAhead = (this.getTileAt(this.bodyBox[2], 1) & -64) == 0 && (this.getTileAt(this.bodyBox[2], 1) != 2 || this.getTileAt(this.bodyBox[2], 0) != 0);
      boolean dropClear = false;
      // Action 30 also needs an empty tile 16 pixels inside the front edge.
      if (this.action == 30 && ledgeAhead) {
         ledgeAhead = this.getTileAt(this.bodyBox[2] - 16, 1) == 0;
      }

      if (this.carriedSprite != null) {
         return false;
      } else if (this.blocker != null && this.hitCount == 6) {
         return false;
      } else {
         int tile;
         boolean pathClear;
         if (!skipStep) {
            // Without skipStep, a clear drop 9 pixels ahead (open for 70 down, with no ladder or
            // rope tile) moves the fighter there.
            pathClear = traceProjectile(this.posX + this.mirrorIfFlipped(this.bodyBox[2] + 9), this.posY - 10, this.posX + this.mirrorIfFlipped(this.bodyBox[2] + 9), this.posY + 60, -64) == 0;
            tile = this.getTileAt(this.bodyBox[2] + 9, 1);
            dropClear = pathClear && tile != 2 && tile != -125 && tile != -125 && tile != -1;
            if (dropClear) {
               this.posX += this.mirrorIfFlipped(9);
               ledgeAhead = true;
            } else if (this.action == -3 || this.action == 49 || this.action == 52) {
               pathClear = traceProjectile(this.posX + this.mirrorIfFlipped(this.bodyBox[0] - 9), this.posY, this.posX + this.mirrorIfFlipped(this.bodyBox[0] - 9), this.posY + 60, -64) == 0;
               tile = this.getTileAt(this.bodyBox[0] - 9, 1);
               dropClear = pathClear && tile != 2 && tile != -125 && tile != -125 && tile != -1;
               if (!dropClear) {
                  return false;
               }

               this.posX -= this.mirrorIfFlipped(9);
               ledgeAhead = true;
               this.turnAround();
            }
         }

         if (ledgeAhead) {
            if (!dropClear) {
               pathClear = traceProjectile(this.posX + this.mirrorIfFlipped(this.bodyBox[2]), this.posY, this.posX + this.mirrorIfFlipped(this.bodyBox[2]), this.posY + 100, -64) == 0;
               tile = this.getTileAt(this.bodyBox[2] + 9, 1);
               boolean clearAhead = pathClear && tile != 2 && tile != -125 && tile != -125 && tile != -1;
               tile = this.getTileAt(this.bodyBox[2], 1);
               dropClear = clearAhead && tile != 2 && tile != -125 && tile != -125 && tile != -1;
            }

            // The fighter snaps to the grid and steps back 20 before deciding, so the checks below
            // read the edge from on top.
            this.snapYToGrid();
            this.setPosition(this.posX - this.mirrorIfFlipped(20), this.posY);
            tile = this.getTileAt(this.bodyBox[2] + 1, 1);
            if (tile == 5) {
               this.setAction(14);
               this.nextState = 18;
            } else if (dropClear) {
               // Walking off starts the drop 69. Standing or crouching at a drop with skipStep
               // false turns the fighter around and lowers it into the hang 46, 20 ahead and 57
               // down.
               if (skipStep || this.action != 54 && this.action != 49) {
                  this.setAction(69);
                  this.nextState = 31;
               } else {
                  this.setPosition(this.posX + this.mirrorIfFlipped(20), this.posY + 57);
                  this.turnAround();
                  this.setAction(46);
                  this.nextState = -29;
               }
            } else if ((this.getTileAt(this.bodyBox[2] + 1, 0) & -64) == 0) {
               // A floor 41 below but open 40 below is a single step down (45). Otherwise the
               // fighter drops (69).
               if ((this.getTileAt(this.bodyBox[2] + 1, 41) & -64) != 0 && (this.getTileAt(this.bodyBox[2] + 1, 40) & -64) == 0) {
                  this.setAction(45);
                  this.nextState = 54;
               } else {
                  this.setAction(69);
                  this.nextState = 31;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }
   private boolean isWalkingState() {
      boolean walking;
      return walking = this.action == 55 || this.action == 54 || this.action == 40 || this.action == 61 || this.action == 52 || this.action == 49 || this.action == 39 || this.action == 116 || this.action == 292 || this.action == 0 || this.action == 77 || this.action == 262 || this.action == 42 || this.action == 263 || this.action == 43 || this.action == 264 || this.action == 73 || this.action == 265 || this.action == 74 || this.action == 266 || this.action == 75 || this.action == 267 || this.action == 268 || this.action == 78 || this.action == 269 || this.action == 30 || this.action == -5;
   }
   /**
    * Landing and falling checks for the falling actions. The fighter can land on an enemy, catch a
    * pole or bar, or ride a bomb. Ground under the feet then ends the fall by height, with death
    * at 180, 80 damage at 140, or one of the landing actions.
    */
   private void resetIdleState() {
      if (!this.tryInteract()) {
         // A fall drifting slower than one pixel per frame stops sideways.
         if (this.action == 31 && Math.abs(this.velX) < 256) {
            this.velX = 0;
            this.accelX = 0;
            this.walkAlongEdges((byte)0);
         }

         if (this.flags > 0 && !this.knockedOff && (this.action == 31 || this.action == 198)) {
            // A trace of mask 5 across the fighter that finds open space around the pole catches
            // it (20 into 18).
            if (traceProjectile(this.posX + this.bodyBox[0] - 20, this.posY, this.posX + this.bodyBox[2] + 20, this.posY, 5) == 5 && (Game.getTileAt(traceX, this.posY + 20) & -64) == 0 && (Game.getTileAt(traceX + 20, this.posY + 20) & -64) == 0 && (Game.getTileAt(traceX - 20, this.posY + 20) & -64) == 0) {
               // This snaps x to the middle of the 20-unit cell under traceX. For example, 137
               // gives 6 * 20 + 10 = 130.
               this.posX = traceX / 20 * 20 + 10;
               this.setPosition(this.posX, this.posY - 8);
               this.setAction(20);
               this.nextState = 18;
            } else if (this.getTileAt(this.bodyBox[2], this.bodyBox[1]) == 4 && this.getTileAt(this.bodyBox[0], this.bodyBox[1]) == 4) {
               // This aligns the top bound to a cell centre. For posY 100 and bodyBox[1] -45: 55 /
               // 20 * 20 + 10 = 60, and subtracting -45 gives 105.
               this.posY = (this.posY + this.bodyBox[1]) / 20 * 20 + 10;
               this.setAction(54);
               // bodyBox[1] is read again after setAction(54), so the subtraction uses whatever
               // bounds that action leaves.
               this.posY -= this.bodyBox[1];
               this.fixedY = this.posY << 8;
               this.setAction(11);
            }

            boolean found = false;
            int index;
            Actor candidate;

            for(index = 0; index < enemyCount; index++) {
               candidate = enemies[index];
               // A state-92 actor not already ridden is mounted. A phase-0 one starts charging the
               // fighter's way.
               if (candidate.state == 92 && this.bombSprite != candidate && this.collidesWith(candidate)) {
                  this.bombSprite = candidate;
                  found = true;
                  break;
               }
            }

            if (found) {
               if (this.bombSprite.phase == 0) {
                  this.bombSprite.setCharging(!this.facingLeft);
                  this.bombSprite.resetPhase();
               }

               this.setAction(200);
               this.setPosition(this.bombSprite.posX, this.bombSprite.posY);
            } else {
               boolean released = true;
               // A ridden sprite is kept while any state-92 actor still overlaps the fighter.
               if (this.bombSprite != null) {
                  for(index = 0; index < enemyCount; index++) {
                     candidate = enemies[index];
                     if (candidate.state == 92 && this.collidesWith(candidate)) {
                        released = false;
                     }
                  }
               }

               if (released) {
                  this.bombSprite = null;
               }
            }
         }

         if (this.action != 251 && this.action != 15 && this.action != 20 && this.action != 11 && this.isOverHole()) {
            boolean longFall = false;
            // Landing with a tile-1 trace through the body kills the fighter.
            if (this.flags > 0 && traceProjectile(this.posX, this.posY + this.bodyBox[1], this.posX, this.posY + this.bodyBox[3], 1) == 1) {
               this.flags = 0;
            } else if (this.action == 31 && this.posY - this.anchorX >= 180) {
               longFall = true;
               this.flags = 0;
            } else if (this.action == 31 && this.posY - this.anchorX >= 140) {
               longFall = true;
               this.flags -= 80;
            }

            if (this.action == 31 && this.flags <= 0) {
               this.flags = 0;
               this.setAction(25);
               this.nextState = -2;
               if (longFall) {
                  Game.bobOffset = -5;
               }

            } else {
               // Ground that is a ladder top with open space above lands in 199.
               if (this.getTileAt(0, this.bodyBox[3] + 1) == 2 && (this.getTileAt(0, this.bodyBox[3] + 1 - 20) & -64) == 0) {
                  this.setAction(199);
                  this.nextState = 54;
               } else if ((this.getTileAt(this.bodyBox[0], this.bodyBox[3] + 1) & -64) != 0 && (this.getTileAt(0, this.bodyBox[3] + 1) & -64) == 0) {
                  this.snapYToGrid();
                  this.setPosition(this.posX + this.mirrorIfFlipped(1), this.posY);
               } else if ((this.getTileAt(this.bodyBox[2], this.bodyBox[3] + 1) & -64) != 0 && (this.getTileAt(0, this.bodyBox[3] + 1) & -64) == 0) {
                  if ((this.getTileAt(this.bodyBox[2], 0) & -64) == 0 && (this.getTileAt(0, 40) & -64) == 0) {
                     this.snapYToGrid();
                     this.posX -= this.mirrorIfFlipped(20);
                     this.posY += 40;
                     this.setPosition(this.posX, this.posY);
                     this.setAction(44);
                     this.nextState = 54;
                  } else {
                     this.steerVertically();
                  }
               } else if (this.action != 69) {
                  if ((this.getTileAt(this.bodyBox[2], this.bodyBox[3] + 1) & -64) == 0) {
                     this.tryLedgeClimb(54);
                  } else if ((this.getTileAt(this.bodyBox[0], this.bodyBox[3] + 1) & -64) == 0) {
                     this.snapYToGrid();
                     this.setPosition(this.posX + this.mirrorIfFlipped(1), this.posY);
                  }

                  // A fall of 140 or more lands with the hard 72. Other falls land with 199.
                  if (longFall) {
                     Game.bobOffset = -5;
                     this.setAction(72);
                     this.nextState = 54;
                  } else {
                     this.setAction(199);
                     this.nextState = 54;
                  }
               }
            }
         }
      }
   }
   /**
    * True when a ramp is carrying the fighter, or solid tile bits lie one pixel below the bottom
    * edge. The edges count only while health is above 0. A ladder top (2) with open space at the
    * feet also counts.
    */
   private boolean isOverHole() {
      if (this.carriedSprite != null) {
         return true;
      } else {
         boolean overHole;
         if (this.flags > 0) {
            overHole = (this.getTileAt(0, this.bodyBox[3] + 1) & -64) != 0 || (this.getTileAt(this.bodyBox[0], this.bodyBox[3] + 1) & -64) != 0 || (this.getTileAt(this.bodyBox[2], this.bodyBox[3] + 1) & -64) != 0 || this.getTileAt(0, 1) == 2 && this.getTileAt(0, 0) == 0;
         } else {
            overHole = (this.getTileAt(0, this.bodyBox[3] + 1) & -64) != 0 || this.getTileAt(0, 1) == 2 && this.getTileAt(0, 0) == 0;
         }

         return overHole;
      }
   }
   /**
    * This has the same shape as isOverHole, but probes at the bottom bound itself and after
    * getCollisionTile. With flags above zero, only the two edges are probed, not the centre.
    */
   final boolean isPathClear(byte mask) {
      boolean clear;
      if (this.flags > 0) {
         clear = (this.getCollisionTile(this.getTileAt(this.bodyBox[0], this.bodyBox[3]), mask) & -64) != 0 || (this.getCollisionTile(this.getTileAt(this.bodyBox[2], this.bodyBox[3]), mask) & -64) != 0 || this.getTileAt(0, this.bodyBox[3]) == 2 && this.getTileAt(0, this.bodyBox[3] - 20) == 0;
      } else {
         clear = (this.getCollisionTile(this.getTileAt(0, this.bodyBox[3]), mask) & -64) != 0 || this.getTileAt(0, this.bodyBox[3]) == 2 && this.getTileAt(0, this.bodyBox[3] - 20) == 0;
      }

      return clear;
   }
   /**
    * With row 4 stocked and usable, and hitY 4, grabs the first overlapping state-77 actor: action
    * 193 when it names a beam target in params[2], otherwise the rope drop 126. With row 4 empty
    * and hitY 4, a message is queued instead, and true is still returned.
    */
   private boolean tryStartRope() {
      if (this.counters[4][0] > 0 && this.counters[4][3] != -1 && this.hitY == 4) {
         this.activeItemSlot = 0;

         boolean found = false;
         for(int index = 0; index < enemyCount; index++) {
            Actor candidate = enemies[index];
            if (candidate.state == 77 && (candidate.action == 3 || candidate.params[2] >= 0) && this.collidesWith(candidate)) {
               this.facingLeft = candidate.facingLeft;
               this.setPosition(candidate.posX, this.posY);
               // With a beam target, the fighter faces the target.
               if (candidate.params[2] >= 0) {
                  this.facingLeft = this.posX > sprites[candidate.params[2]].posX;
                  this.setAction(193);
                  this.nextState = 54;
               } else {
                  this.setAction(126);
                  this.nextState = 127;
                  this.boostLevel = 0;
                  candidate.setAction(4);
               }

               this.ropeAnchor = candidate;
               this.ropeAnchor.acted = true;
               found = true;
               break;
            }
         }

         return found;
      } else if (this.counters[4][0] <= 0 && this.hitY == 4) {
         Game.queueCommand(9, 92, 0, 0, 0, 0, 40, 1);
         return true;
      } else {
         return false;
      }
   }
   // Searches the rows above the fighter for a free tile next to a solid edge and stores its position.
   private boolean findLedge() {
      int reach = 60;
      // Attacking and the swim actions 215 to 218 limit the search to one row. Otherwise three
      // rows are searched.
      boolean shortReach = this.attacking || this.action == 215 || this.action == 216 || this.action == 217 || this.action == 218;
      if (shortReach) {
         reach = 20;
      }

      for(int row = 0; row < reach / 20; row++) {
         int tileRow = (this.posY - 40) / 20 - row;

         for(int offset = 0; offset < 3; offset++) {
            // Three columns are tried per row, from behind to ahead of the fighter: open at the
            // fighter's row, solid ahead, open above that, and open two rows below, which must not
            // be a ladder top.
            int column = this.posX / 20 + this.mirrorIfFlipped(offset - 1);
            if ((Game.getTileAt(column * 20, tileRow * 20) & -64) == 0 && (Game.getTileAt((column + this.mirrorIfFlipped(1)) * 20, tileRow * 20) & -64) != 0 && (Game.getTileAt((column + this.mirrorIfFlipped(1)) * 20, (tileRow - 1) * 20) & -64) == 0 && (Game.getTileAt(column * 20, (tileRow + 2) * 20) & -64) == 0 && Game.getTileAt(column * 20, (tileRow + 2) * 20) != 2) {
               // For example, posX 130 and posY 200 at offset 0 in the first row give column 6,
               // climbX 130, tileRow 8 and climbY 216.
               this.climbX = column * 20 + 10;
               this.climbY = tileRow * 20 + 56;
               this.anchorX = this.posY;
               this.airStartY = this.anchorX;
               return true;
            }
         }
      }

      return false;
   }
	/**
	 * Per-frame motion for falls, the run arc, climbs and the rope drop. In a run or a short
	 * forward fall it grabs ledges and ladders, moves the climb 62 toward its target, and stops
	 * the rope drop at the rope's length.
	 */
	private void updateMovement()
	{
		if (flags > 0 && !disabled)
		{
			switch (action)
			{
				case 31:
				case 194:
				case 195:
				case 196:
				case 197:
				case 198:
				{
					// A fall is handled only while moving forward and no more than 80 below where
					// it started.
					if (action == 31 && (mirrorIfFlipped(velX) <= 0 || posY > fallStartY + 80))
					{
						break;
					}
					if (action != 198 && action != 31)
					{
						nextState = action + 1;
					}
					if (action == 194)
					{
						lastGroundY = fallStartY = posY;
					}
					else if (action == 195)
					{
						// The take-off of the run starts the byte-1 effect when solid tile bits
						// lie 10 below.
						if ((effectFrames & 0xff00) == 0 && (getTileAt(0, 10) & ~0x3f) != 0)
						{
							effectFrames |= 0x100;
						}
						runStartX = posX;
						lastGroundY = fallStartY = posY;
					}
					// When 198 ends, the fighter falls with 5100 down, 2048 forward and 128 of
					// slowdown.
					if (action == 198 && animDone)
					{
						setAction(31);
						velY = 5100;
						velX = mirrorIfFlipped(2048);
						accelX = mirrorIfFlipped(-128);
					}
					if (action != 31)
					{
						// Since + binds tighter than <<, both limits are (fallStartY + 4096) << 8
						// plus 1536 or 5632. Past the first, the speed is set to 5376. Past the
						// second, the run becomes a fall.
						if (fixedY > (fallStartY + 4096 << 8) + 1536)
						{
							velY = 5376;
						}
						if (fixedY > (fallStartY + 4096 << 8) + 1536 + 4096)
						{
							setAction(31);
							lastGroundY = fallStartY = posY;
							velY = 3072;
							velX = mirrorIfFlipped(2048);
							accelX = -mirrorIfFlipped(-256);
						}
					}
					// free space above and in front: look for a ledge to grab
					int canGrab = (getTileAt(0, bodyBox[1]) & ~0x3f) == 0 && (getTileAt(bodyBox[0], bodyBox[1]) & ~0x3f) == 0 ? 1 : 0;
					// On a ramp facing its own direction, ledges are not grabbed.
					if (carriedSprite != null && facingLeft == carriedSprite.facingLeft)
					{
						canGrab = 0;
					}
					int dropY = 0;
					int hangOnly = 0;
					if (canGrab != 0)
					{
						// A grab at head height needs the tile 20 above open and the head tile
						// ahead solid. It also needs open space behind that edge or at the centre,
						// no ladder top behind it, and no tile 4 two rows up. If the head tile
						// behind is solid, the fighter only hangs and takes no 9-pixel step.
						if ((getTileAt(bodyBox[2] + 9, bodyBox[1] - 20) & ~0x3f) == 0 && (getTileAt(bodyBox[2] + 9, bodyBox[1]) & ~0x3f) != 0
						        && ((getTileAt(bodyBox[2] + 9 - 20, bodyBox[1]) & ~0x3f) == 0
						                || (getTileAt((bodyBox[0] + bodyBox[2]) / 2, bodyBox[1]) & ~0x3f) == 0)
						        && getTileAt(bodyBox[2] + 9 - 20, bodyBox[1]) != 2 && getTileAt(bodyBox[2] + 9, bodyBox[1] - 40) != 4)
						{
							canGrab = 1;
							if ((getTileAt(bodyBox[2] + 9 - 20, bodyBox[1]) & ~0x3f) != 0)
							{
								hangOnly = 1;
							}
						}
						else if ((getTileAt(bodyBox[2] + 9, bodyBox[1]) & ~0x3f) == 0
						        && (getTileAt(bodyBox[2] + 9, bodyBox[1] + 20) & ~0x3f) != 0 && ((getTileAt(bodyBox[2] + 9 - 20,
						                bodyBox[1] + 20) & ~0x3f) == 0 || (getTileAt((bodyBox[0] + bodyBox[2]) / 2, bodyBox[1] + 20) & ~0x3f) == 0)
						        && getTileAt(bodyBox[2] + 9 - 20, bodyBox[1] + 20) != 2 && getTileAt(bodyBox[2] + 9, bodyBox[1] - 20) != 4
						        && getTileAt(bodyBox[2] + 9, bodyBox[1] - 20) == 0)
						{
							canGrab = 1;
							dropY = 20;
							if ((getTileAt(bodyBox[2] + 9 - 20, bodyBox[1] + 20) & ~0x3f) != 0)
							{
								hangOnly = 1;
							}
						}
						else
						{
							canGrab = 0;
						}
					}
					if (canGrab != 0)
					{
						posY += dropY;
						if (hangOnly == 0)
						{
							posX += mirrorIfFlipped(9);
						}
						snapYToGrid();
						posX -= mirrorIfFlipped(20);
						// The hang height is one pixel above the row of the top bound.
						posY = (posY + bodyBox[1]) / 20 * 20 - 1;
						setPosition(posX, posY);
						// Solid above the ledge (a low ceiling) starts the climb 62. A floor 50
						// below turns it into the vault 44. Otherwise the fighter hangs (48 into
						// -29), 57 lower.
						if ((getTileAt(bodyBox[2] + 1, -bodyBox[1]) & ~0x3f) != 0)
						{
							setAction(62);
							if ((getTileAt(0, 50) & ~0x3f) != 0)
							{
								snapXToGrid();
								setAction(44);
								nextState = 54;
								break;
							}
							posY += 57;
							fixedY = posY << 8;
							setAction(48);
							nextState = -29;
							break;
						}
						// With open space above, 89 plays into the hang 48, 57 lower.
						setAction(89);
						nextState = 48;
						posY += 57;
						fixedY = posY << 8;
						break;
					}
					// A ladder (tile 2) across the body is grabbed with 70 into -8, centred on its
					// column and lifted 20 if solid ground is at the feet.
					if (!ladderBlocked && Actor.traceProjectile(posX - bodyBox[2], posY, posX + bodyBox[2], posY, 2) == 2)
					{
						setAction(70);
						nextState = -8;
						// Centres on the ladder's 20-unit column. With the traced x, Actor.traceX, at 47 this gives 40 +
						// 10 = 50.
						posX = Actor.traceX / 20 * 20 + 10;
						if ((getTileAt(0, 1) & ~0x3f) != 0)
						{
							posY -= 20;
						}
						setPosition(posX, posY);
					}
					break;
				}
				case 62:
					lastGroundY = fallStartY = posY;
					// With nothing queued, the climb snaps to the first open ledge at head height,
					// one row up or two rows up, and hangs with 48.
					if (nextState == -1)
					{
						if ((getTileAt(bodyBox[2] + 1, bodyBox[1]) & ~0x3f) == 0 && (getTileAt(bodyBox[2] + 1, bodyBox[1] + 20) & ~0x3f) != 0)
						{
							targetPosY = (posY + bodyBox[1]) / 20 * 20 + 20 - 1 + 57;
							targetPosX = posX;
						}
						else if ((getTileAt(bodyBox[2] + 1, bodyBox[1] - 20) & ~0x3f) == 0 && (getTileAt(bodyBox[2] + 1, bodyBox[1]) & ~0x3f) != 0)
						{
							targetPosY = (posY + bodyBox[1] - 20) / 20 * 20 + 20 - 1 + 57;
							targetPosX = posX;
						}
						else
						{
							targetPosY = (posY + bodyBox[1] - 40) / 20 * 20 + 20 - 1 + 57;
							targetPosX = posX;
						}
						setPosition(targetPosX, targetPosY);
						setAction(48);
						nextState = -29;
						break;
					}
					if (animFrame < 3)
					{
						velY = 0;
						velX = 0;
						break;
					}
					// From frame 3 the climb covers half the remaining distance each frame. 40
					// pixels left gives 20, then 10, then 5.
					velX = (climbX - posX << 8) / 2;
					velY = (climbY - posY << 8) / 2;
					break;
				case 128:
					// The rope drop stops at ropeAnchor.params[0] rows below the anchor and hangs
					// with 129 into 130.
					if (posY - ropeAnchor.posY >= ropeAnchor.params[0] * 20)
					{
						snapXToGrid();
						setPosition(posX, ropeAnchor.posY + ropeAnchor.params[0] * 20);
						setAction(129);
						nextState = 130;
					}
					break;
				case 169:
					if (animFrame == 1)
					{
						setPosition(climbX, climbY);
						velY = 0;
						velX = 0;
					}
					break;
				default:
					break;
			}
			switch (action)
			{
				case 194:
				case 195:
				case 196:
				case 197:
				case 198:
					return;
				default:
					// Leaving the run arc lets ladders be grabbed again.
					ladderBlocked = false;
					return;
			}
		}
	}
	/**
	 * Reads the up and the two side-up keys. handleSpecial always returns false, so input is
	 * always read. Up tries, in order: an interaction, a ladder, a step vault, a bar, a rope, a
	 * ledge and a ramp, then a pole or a run jump. The side keys face that way and then try a
	 * pole, a ledge or a run jump.
	 */
	private boolean handleKeyInput()
	{
		boolean handled = false;
		if (handleSpecial())
		{
			return true;
		}
		if (Game.isKeyDown(1))
		{
			handled = true;
			// tryInteract(true) takes priority. While encumbered, up does nothing more but still
			// counts as handled.
			if (!tryInteract(true))
			{
				if (encumbered)
				{
					return true;
				}
				lastGroundY = posY;
				int ladderX;
				// A ladder tile within 5 pixels of the body's sides at the feet is climbed (70
				// into -8), centred on its column.
				if ((ladderX = findTileAlong(bodyBox[0] - 5, bodyBox[2] + 5, bodyBox[3], 2, false)) != -1)
				{
					setAction(70);
					nextState = -8;
					posX = ladderX / 20 * 20 + 10;
					fixedX = posX << 8;
				}
				else if ((getTileAt(bodyBox[2] + 9, -40) & ~0x3f) == 0 && (getTileAt(bodyBox[2] + 9, -20) & ~0x3f) != 0
				        && (getTileAt(bodyBox[2] + 9, 0) & ~0x3f) != 0 && (getTileAt(bodyBox[2] + 9 - 20, 0) & ~0x3f) == 0
				        && getTileAt(bodyBox[2] + 9, -60) != 4 && (getTileAt(bodyBox[2] + 9, -60) & ~0x3f) == 0)
				{
					// A blocker less than 20 below the fighter's y puts the fighter in front of it
					// before the vault.
					if (blocker != null && blocker.posY < posY + 20)
					{
						setPosition(blocker.posX - mirrorIfFlipped(20 + bodyBox[2]), posY);
					}
					else
					{
						setPosition(posX - mirrorIfFlipped(1), posY);
						snapYToGrid();
					}
					setAction(44);
					nextState = 54;
				}
				else if (getTileAt(bodyBox[2], bodyBox[1]) == 4)
				{
					// A bar (tile 4) at head height is grabbed with 8 into 12. The fighter hangs
					// 65 below the row top.
					posY = (posY + bodyBox[1]) / 20 * 20 + 5 + 60;
					setAction(8);
					nextState = 12;
					fixedY = posY << 8;
				}
				else if (Actor.traceProjectile(posX + bodyBox[2], posY + bodyBox[1], posX + bodyBox[2], posY + bodyBox[1] - 60, 4) == 4
				        && Actor.traceProjectile(posX + bodyBox[0], posY + bodyBox[1], posX + bodyBox[0], posY + bodyBox[1] - 60, 4) == 4)
				{
					climbX = posX;
					climbY = Actor.traceY / 20 * 20 + 10 - bodyBox[1];
					setAction(62);
					nextState = 11;
				}
				else if (Actor.traceProjectile(posX + bodyBox[0], posY + bodyBox[1], posX + bodyBox[0], posY + bodyBox[1] - 60, -125) == -125
				        && Actor.traceProjectile(posX + bodyBox[2], posY + bodyBox[1], posX + bodyBox[2], posY + bodyBox[1] - 60, -125) == -125 || Actor.traceProjectile(posX + bodyBox[0],
				                posY + bodyBox[1], posX + bodyBox[0], posY + bodyBox[1] - 60, -125) == -125
				                && Actor.traceProjectile(posX + bodyBox[2], posY + bodyBox[1], posX + bodyBox[2], posY + bodyBox[1] - 60, -125) == -125)
				{
					climbX = posX;
					climbY = Actor.traceY / 20 * 20 + 10 - bodyBox[1];
					setAction(62);
					nextState = 83;
				}
				else if (findLedge())
				{
					setAction(62);
					nextState = 48;
				}
				else
				{
					int onRamp;
					// On a ramp, facing up it, away from its end, the fighter runs up (174 into
					// 175).
					if (findRamp() && facingLeft != carriedSprite.facingLeft && !atRampEnd(false))
					{
						setAction(174);
						nextState = 175;
						onRamp = 1;
					}
					else
					{
						onRamp = 0;
					}
					if (onRamp == 0)
					{
						// A pole tile (5) at the feet or 20 ahead is entered centred on its cell
						// with 21 into 18.
						if (getTileAt(20, 0) == 5 || getTileAt(0, 0) == 5)
						{
							setPosition((posX + mirrorIfFlipped(bodyBox[2])) / 20 * 20 + mirrorIfFlipped(10), posY);
							snapXToGrid();
							setAction(21);
							nextState = 18;
							return true;
						}
						// Otherwise the run jump 194 into 195 starts. From 58 a short hop 166
						// returns to 58.
						if (action != 58)
						{
							runStartX = posX;
							setAction(194);
							nextState = 195;
						}
						else if (action == 58)
						{
							setAction(166);
							nextState = 58;
						}
					}
				}
			}
		}
		else if (Game.isKeyDown(7))
		{
			handled = true;
			if (encumbered)
			{
				return true;
			}
			// The fighter jumps only when it was not already facing left in 58. Otherwise it hops
			// in place.
			int startRun = facingLeft && action == 58 ? 0 : 1;
			facingLeft = true;
			if (getTileAt(20, 0) == 5 || getTileAt(0, 0) == 5)
			{
				setPosition((posX + mirrorIfFlipped(bodyBox[2])) / 20 * 20 + mirrorIfFlipped(10), posY);
				snapXToGrid();
				setAction(21);
				nextState = 18;
				return true;
			}
			if (findLedge())
			{
				setAction(62);
				nextState = 48;
			}
			else if (startRun != 0)
			{
				setAction(194);
				nextState = 195;
			}
			else if (facingLeft && action == 58)
			{
				setAction(166);
				nextState = 58;
			}
		}
		else if (Game.isKeyDown(9))
		{
			handled = true;
			if (encumbered)
			{
				return true;
			}
			int startRun = !facingLeft && action == 58 ? 0 : 1;
			facingLeft = false;
			if (getTileAt(20, 0) == 5 || getTileAt(0, 0) == 5)
			{
				setPosition((posX + mirrorIfFlipped(bodyBox[2])) / 20 * 20 + mirrorIfFlipped(10), posY);
				snapXToGrid();
				setAction(21);
				nextState = 18;
				return true;
			}
			if (findLedge())
			{
				setAction(62);
				nextState = 48;
			}
			else if (startRun != 0)
			{
				setAction(194);
				nextState = 195;
			}
			else if (!facingLeft && action == 58)
			{
				setAction(166);
				nextState = 58;
			}
		}
		return handled;
	}
	/**
	 * Stops walking into walls ahead. A -126 wall tile at the front, while facing right, starts
	 * the wall climb 23 into -34. Solid tiles stop a walk with the bump 166 into 58. A crouch walk
	 * stops in 49, and a blocked-free 49 goes back to -3.
	 */
	private void checkWallAhead()
	{
		if (!facingLeft && (getTileAt(bodyBox[2] + 1, bodyBox[1]) == -126 || getTileAt(bodyBox[2] + 1, (bodyBox[1] + bodyBox[3]) / 2) == -126
		        || getTileAt(bodyBox[2] + 1, bodyBox[3]) == -126))
		{
			if (action == 55 || action == 54 || action == 40)
			{
				setAction(23);
				nextState = -34;
				return;
			}
			if (action == 52 || action == -3)
			{
				setAction(49);
				return;
			}
		}
		else if (carriedSprite == null && (getTileAt(bodyBox[2] + 1, bodyBox[1]) & ~0x3f) != 0
		        || (getTileAt(bodyBox[2] + 1, bodyBox[1] + bodyBox[3] / 2) & ~0x3f) != 0 || (getTileAt(bodyBox[2] + 1, bodyBox[3]) & ~0x3f) != 0)
		{
			if (action == 55 || action == 54)
			{
				setAction(166);
				nextState = 58;
				return;
			}
			if (action == 40)
			{
				setAction(166);
				nextState = 58;
				return;
			}
			if (action == 52 || action == -3)
			{
				setAction(49);
				return;
			}
		}
		else if (action == 49)
		{
			setAction(-3);
		}
	}
	/**
	 * When the tile at the head equals tile and the fighter holds left or right toward another
	 * such tile, the fighter faces that way and starts turnState into next.
	 */
	private void turnAndTransition(int turnState, int next, int tile)
	{
		if (getTileAt(0, bodyBox[1]) != tile)
		{
			return;
		}
		if (Game.isKeyActive(3) || Game.isKeyActive(4))
		{
			facingLeft = Game.isKeyActive(3);
			if (getTileAt(bodyBox[2] + 1, bodyBox[1]) == tile)
			{
				setAction(turnState);
				this.nextState = next;
			}
		}
	}
	/**
	 * Hanging from a bar, left or right moves along it with 13 into -9 when the edge on that side
	 * is open or another bar tile (4). velX takes the sign of the key.
	 */
	private void reverseOnKeys(int turnState, int walkState, int next)
	{
		if (Game.isKeyActive(3))
		{
			int edgeX = bodyBox[0] - 1;
			if (facingLeft)
			{
				edgeX = bodyBox[2] + 1;
			}
			if ((getTileAt(edgeX, bodyBox[1]) & ~0x3f) == 0 || getTileAt(edgeX, bodyBox[1]) == 4)
			{
				setAction(13);
				velX = -Math.abs(velX);
				nextState = -9;
			}
			return;
		}
		if (Game.isKeyActive(4))
		{
			int edgeX = bodyBox[2] + 1;
			if (facingLeft)
			{
				edgeX = bodyBox[0] - 1;
			}
			if ((getTileAt(edgeX, bodyBox[1]) & ~0x3f) == 0 || getTileAt(edgeX, bodyBox[1]) == 4)
			{
				setAction(13);
				velX = Math.abs(velX);
				nextState = -9;
			}
		}
	}
	/**
	 * Finds the first state-53 ramp the fighter overlaps, when the fighter is near its top or on
	 * its low side, and stores it in carriedSprite. The hang actions skip the search. With no ramp
	 * found, carriedSprite is cleared and false returned.
	 */
	final boolean findRamp()
	{
		if (action != 48 && action != -29 && action != 47)
		{
			for (int i = 0; i < Actor.count; i++)
			{
				Actor other;
				if ((other = Actor.sprites[i]).state == 53 && collidesWith(other) && (posY <= other.posY + 10 || (other.facingLeft ? posX >= other.posX : posX <= other.posX)))
				{
					carriedSprite = other;
					return true;
				}
			}
		}
		if (carriedSprite != null)
		{
			carriedSprite = null;
		}
		return false;
	}
	/**
	 * Holds the fighter on the ramp surface. The surface y is the ramp's fixedY plus the mirrored
	 * x distance from the ramp's origin, scaled by width / height. It is clamped between the rows
	 * of its top and bottom. A landing fall or run ends with 199 or the ramp run 175.
	 */
	final void snapToGround()
	{
		if (carriedSprite != null)
		{
			int clamped = 0;
			int height = carriedSprite.bodyBox[3] - carriedSprite.bodyBox[1] << 8;
			int width = carriedSprite.bodyBox[2] - carriedSprite.bodyBox[0] << 8;
			int topY = (carriedSprite.posY + carriedSprite.bodyBox[1]) / 20 * 20 + 20 - 1;
			int bottomY = (carriedSprite.posY + carriedSprite.bodyBox[3]) / 20 * 20 - 1;
			int surfaceY;
			// height of the ramp surface under the current x, clamped to its ends
			if ((surfaceY = carriedSprite.mirrorIfFlipped(carriedSprite.fixedX - fixedX) * width / height + carriedSprite.fixedY) >> 8 > bottomY)
			{
				clamped = 1;
				surfaceY = bottomY << 8;
			}
			else if (surfaceY >> 8 < topY)
			{
				surfaceY = topY << 8;
			}
			// Only feet within 40 of the surface count. Standing poses snap when not moving
			// vertically; more than 48 below the surface leaves the ramp.
			if (posY + bodyBox[3] >= (surfaceY >> 8) - 40)
			{
				if (action != 31 && action != 194 && action != 195 && action != 196 && action != 197 && action != 198 && action != 174 && action != 175)
				{
					if (velY == 0)
					{
						if (fixedY >> 8 < (surfaceY >> 8) + 48)
						{
							fixedY = surfaceY;
							posY = fixedY >> 8;
						}
						else
						{
							carriedSprite = null;
						}
					}
				}
				else if (fixedY > surfaceY)
				{
					if (fixedY >> 8 < (surfaceY >> 8) + 48)
					{
						fixedY = surfaceY;
						posY = fixedY >> 8;
						if (action == 31 || action == 194 || action == 195 || action == 196 || action == 197 || action == 198)
						{
							if (facingLeft == carriedSprite.facingLeft)
							{
								setAction(199);
								nextState = 54;
							}
							else
							{
								setAction(175);
							}
						}
					}
					else
					{
						carriedSprite = null;
					}
				}
			}
			// Reaching the bottom clamp in 175 queues standing.
			if (clamped != 0 && action == 175)
			{
				nextState = 54;
			}
		}
	}
	/**
	 * True when the surface under the fighter, plus one frame's x travel scaled by the slope when
	 * ahead is set, reaches the ramp's bottom row.
	 */
	private boolean atRampEnd(boolean ahead)
	{
		if (carriedSprite != null)
		{
			int height = carriedSprite.bodyBox[3] - carriedSprite.bodyBox[1] << 8;
			int width = carriedSprite.bodyBox[2] - carriedSprite.bodyBox[0] << 8;
			int bottomY = (carriedSprite.posY + carriedSprite.bodyBox[3]) / 20 * 20 - 1;
			int surfaceY = carriedSprite.mirrorIfFlipped(carriedSprite.fixedX - fixedX) * width / height + carriedSprite.fixedY;
			int lookAhead = 0;
			if (ahead)
			{
				lookAhead = (Math.abs(velX) >> 8) * width / height;
			}
			if ((surfaceY >> 8) + lookAhead >= bottomY)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Stands the fighter, then checks the head tiles 3 pixels inside both edges. It stays standing
	 * (true) when they are open and crouches (49, false) otherwise.
	 */
	private boolean checkClearance()
	{
		setAction(54);
		if ((getTileAt(bodyBox[2] - 3, bodyBox[1]) & ~0x3f) == 0 && (getTileAt(bodyBox[0] + 3, bodyBox[1]) & ~0x3f) == 0)
		{
			return true;
		}
		setAction(49);
		return false;
	}
	/**
	 * At an edge, with solid ground underfoot and an open tile (not a ladder top) under the front
	 * edge, snaps to the grid and 20 back. If that position is not where the last step came from,
	 * the fighter has just passed the edge and starts edgeState. Otherwise it is put back.
	 */
	private boolean tryLedgeClimb(int edgeState)
	{
		if (carriedSprite != null)
		{
			return false;
		}
		if ((getTileAt(0, 1) & ~0x3f) == 0)
		{
			return false;
		}
		if ((getTileAt(bodyBox[2], 1) & ~0x3f) == 0 && getTileAt(bodyBox[2], 1) != 2)
		{
			int savedX = this.fixedX;
			snapYToGrid();
			setPosition(posX - mirrorIfFlipped(20), posY);
			// Where the fighter stood before this frame: the current fixedX less this frame's
			// velocity and the animation's move for the previous frame.
			if (savedX - (velX + (animator.getMoveX(animAction, animFrame - 1, frameTicks, collisionFlags) << 8)) != this.fixedX)
			{
				setAction(edgeState);
				return true;
			}
			this.fixedX = savedX;
			posX = savedX >> 8;
		}
		return false;
	}
	/**
	 * True when a gap at least two rows deep lies under the front edge or one column further.
	 * gapState is started unless it is -1, so tryFall(-1) only tests.
	 */
	private boolean tryFall(int gapState)
	{
		if (carriedSprite != null)
		{
			return false;
		}
		if ((getTileAt(0, 1) & ~0x3f) == 0)
		{
			return false;
		}
		if ((getTileAt(bodyBox[2], 1) & ~0x3f) == 0 && getTileAt(bodyBox[2], 1) != 2 && (getTileAt(bodyBox[2], 21) & ~0x3f) == 0
		        && getTileAt(bodyBox[2], 21) != 2 || (getTileAt(bodyBox[2] + 20, 1) & ~0x3f) == 0 && getTileAt(bodyBox[2] + 20, 1) != 2
		        && (getTileAt(bodyBox[2] + 20, 21) & ~0x3f) == 0 && getTileAt(bodyBox[2] + 20, 21) != 2)
		{
			if (gapState != -1)
			{
				setAction(gapState);
			}
			return true;
		}
		return false;
	}
	/**
	 * Picks the next walk action from the side keys. Toward the facing walks, away turns
	 * (turnState into next), and with no key the walk rests. While encumbered, the slow set 59, 55
	 * and -5 is used.
	 */
	private void chooseTransition(int turnState, int walkState, int next)
	{
		if (encumbered)
		{
			turnState = 59;
			walkState = 55;
			next = -5;
		}
		if (Game.isKeyActive(3) && facingLeft || Game.isKeyActive(4) && !facingLeft)
		{
			setAction(walkState);
			return;
		}
		if (Game.isKeyActive(3) && !facingLeft || Game.isKeyActive(4) && facingLeft)
		{
			setAction(turnState);
			this.nextState = next;
			return;
		}
		// A crouch -3 reached from anything but a shot 73 settles into 49. A -5 reached from
		// anything but 42 settles into 54.
		if (action == -3 && prevAction != 73)
		{
			setAction(49);
			return;
		}
		if (action == -5 && prevAction != 42)
		{
			setAction(54);
			return;
		}
		if (action == 55)
		{
			setAction(54);
			return;
		}
		if (action == walkState)
		{
			setAction(next);
		}
	}
	/**
	 * Breath. Under water it falls 2 of every 3 ticks, and at 0 deals 3 drowning damage (code 26)
	 * each frame; a full 100 lasts about 150 ticks. Out of water it refills by 20 per frame and
	 * the ammo counter is hidden. underwater is cleared at the end, so it holds only for frames in
	 * which it is set again before this runs.
	 */
	private void updateBreath()
	{
		// When isStunned reports false, breath is set to 0 and nothing else runs.
		if (!isStunned())
		{
			energy = 0;
			return;
		}
		if (underwater)
		{
			if (Game.animTick % 3 != 0)
			{
				energy--;
			}
			if (energy <= 0)
			{
				energy = 0;
				onInteract(this, 26, 3);
			}
		}
		else if (energy < 100)
		{
			energy += 20;
			if (energy >= 100)
			{
				energy = 100;
			}
		}
		if (!underwater)
		{
			Game.toggleAmmoCount(false);
		}
		underwater = false;
	}
	/**
	 * True in water outside the swim actions 215 to 218, which triggers the switch into swimming.
	 */
	private boolean isInWater()
	{
		if (underwater && action != 215 && action != 216 && action != 217 && action != 218)
		{
			return true;
		}
		return false;
	}
	/**
	 * Starts a swim stroke: 215 with open water 20 beyond both sides at three heights, returning
	 * false. Otherwise 218 into 216, returning true.
	 */
	private boolean startSwimStroke()
	{
		if ((getTileAtFacing(-bodyBox[2] - 20, (bodyBox[3] + bodyBox[1]) / 2, false) & ~0x3f) == 0
		        && (getTileAtFacing(bodyBox[2] + 20, (bodyBox[3] + bodyBox[1]) / 2, false) & ~0x3f) == 0
		        && (getTileAtFacing(-bodyBox[2] - 20, bodyBox[1] + 1, false) & ~0x3f) == 0 && (getTileAtFacing(bodyBox[2] + 20, bodyBox[1] + 1, false) & ~0x3f) == 0
		        && (getTileAtFacing(-bodyBox[2] - 20, bodyBox[3] - 1, false) & ~0x3f) == 0 && (getTileAtFacing(bodyBox[2] + 20, bodyBox[3] - 1, false) & ~0x3f) == 0)
		{
			setAction(215);
			return false;
		}
		setAction(218);
		nextState = 216;
		return true;
	}
	/**
	 * Keeps the door actor beside the fighter: same facing, with its bodyBox[0] edge on the
	 * fighter's bodyBox[2] edge.
	 */
	private void placeCompanion()
	{
		facingLeft = door.facingLeft;
		int offset = door.mirrorIfFlipped(door.bodyBox[0] - bodyBox[2]);
		door.setPosition(posX - offset, posY);
	}
	/**
	 * Searches for an ally to start (begin, from a key press) or finish (release) an interaction
	 * with, by state. Starting sets the ally's phase to 1 and usually walks to it; finishing
	 * starts the leave action. With begin, any linked actor or a full timer refuses it.
	 */
	private boolean tryInteract(boolean begin)
	{
		if (begin && (hasLinkedSprites() || Game.isTimerFull()))
		{
			return false;
		}
		for (int i = 0; i < Actor.count; i++)
		{
			Actor other;
			switch ((other = Actor.sprites[i]).state)
			{
				// State 14: walk to it and start 202; the release plays 203. Refused while
				// encumbered.
				case 14:
					if (encumbered)
					{
						return false;
					}
					other.updateScreenBounds();
					if (collidesWith(other))
					{
						if (begin)
						{
							facingLeft = other.posX < posX;
							allySprite = other;
							allySprite.setPhase(1);
							startMoveTo(other.posX, posY, 40, 202, true);
							return true;
						}
						allySprite = other;
						setAction(203);
						return true;
					}
					break;
				// State 15: walk to it and start 134; the release plays 135.
				case 15:
					other.updateScreenBounds();
					if (collidesWith(other))
					{
						facingLeft = other.posX < posX;
						if (begin)
						{
							allySprite = other;
							allySprite.setPhase(1);
							startMoveTo(other.posX, posY, 40, 134, true);
							return true;
						}
						allySprite = other;
						setAction(135);
						return true;
					}
					break;
				// States 16 and 22 start 36 and release with 37 on the spot.
				case 16:
				case 22:
					other.updateScreenBounds();
					if (collidesWith(other))
					{
						if (begin)
						{
							allySprite = other;
							allySprite.setPhase(1);
							setAction(36);
							return true;
						}
						allySprite = other;
						setAction(37);
						return true;
					}
					break;
				case 19:
				case 20:
					if (!encumbered)
					{
						other.updateScreenBounds();
						if (collidesWith(other))
						{
							if (begin)
							{
								allySprite = other;
								allySprite.setPhase(1);
								setAction(185);
								return true;
							}
							allySprite = other;
							setAction(186);
							return true;
						}
					}
					break;
				// State 21: walk to it (40) into 36, or for the release walk with 52 into 37.
				case 21:
					other.updateScreenBounds();
					if (collidesWith(other))
					{
						facingLeft = other.posX < posX;
						if (begin)
						{
							allySprite = other;
							allySprite.setPhase(1);
							startMoveTo(other.posX, posY, 40, 36, true);
							return true;
						}
						allySprite = other;
						startMoveTo(other.posX, posY, 52, 37, true);
						return true;
					}
					break;
				case 23:
				case 25:
				case 26:
				case 30:
					other.updateScreenBounds();
					// States 23, 25, 26 and 30 need the ally in action 0 or 1 and no tile-64 flag
					// along its floor. Walk to it into 93, or release with 95.
					if (collidesWith(other) && (other.action == 0 || other.action == 1))
					{
						facingLeft = other.posX < posX;
						if (other.findTileAlong(other.bodyBox[0], other.bodyBox[2], 0, 64, false) != -1)
						{
							return false;
						}
						if (begin)
						{
							allySprite = other;
							allySprite.setPhase(1);
							startMoveTo(other.posX, posY, 40, 93, true);
							return true;
						}
						allySprite = other;
						setAction(95);
						return true;
					}
					break;
				case 29:
					if (begin)
					{
						other.updateScreenBounds();
						if (collidesWith(other))
						{
							allySprite = other;
							allySprite.setPhase(1);
							// From 116 or 117 the walk uses 117 and ends in 233. Otherwise it
							// walks and ends in 228. holdTimer restarts at 0.
							switch (action)
							{
								case 116:
								case 117:
								{
									startMoveTo(other.posX, posY, 117, 233, true);
									break;
								}
								default:
								{
									startMoveTo(other.posX, posY, 40, 228, true);
									break;
								}
							}
							holdTimer = 0;
							return true;
						}
						break;
					}
					// releasing the held object
					if (allySprite == other)
					{
						allySprite = null;
						switch (action)
						{
							case 232:
								setAction(54);
								break;
							case 234:
								setAction(116);
								break;
							default:
								break;
						}
						if (bonus >= 4)
						{
							bonus = 0;
						}
						Game.setMusicEnabled(false);
						return true;
					}
					break;
				default:
					break;
			}
		}
		return false;
	}
	/**
	 * Advances the ally actions. Each start action (36, 93, 134, 185, 202) sets mode 1 and music
	 * on. Each finish action (37, 95, 135, 186, 203) stands the fighter, sets mode 2, music off
	 * and drops the ally. The hold actions 228 and 233 lead to 232 and 234, and draw the hold
	 * overlay.
	 */
	private void updateAttack() {
		switch (action) {
			case 0x24:
				if (animDone) {
					setAction(-3);
					Game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0x25:
				if (animDone) {
					setAction(0x36);
					Game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
				}
				return;

			case 0x5d:
				// 93 may enter mode 1 as soon as the ally reaches action 3. The end of the
				// animation continues into 94 at the ally's x.
				if (allySprite.action == 3) {
					Game.setMusicEnabled(true);
					mode = 1;
				}
				if (animDone) {
					setAction(0x5e);
					setPosition(allySprite.posX, posY);
					Game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0x5f:
				if (allySprite.action == 3) {
					Game.setMusicEnabled(false);
					mode = 2;
				}
				if (animDone) {
					setAction(0x36);
					Game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0x86:
				if (animDone) {
					allySprite.setAction(0);
					setAction(0x88);
					Game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0x87:
				if (animDone) {
					setAction(0x36);
					Game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0xb9:
				if (animDone) {
					setAction(0x36);
					Game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0xba:
				if (animDone) {
					setAction(0x36);
					Game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0xca:
				// Mode and music can switch on frame 3 alone, before animDone ends the action.
				if (animFrame == 3) {
					mode = 1;
					Game.setMusicEnabled(true);
				}
				if (animDone) {
					setAction(0xcc);
					Game.setMusicEnabled(true);
					return;
				}
				return;

			case 0xcb:
				if (animFrame == 2) {
					mode = 2;
					Game.setMusicEnabled(false);
				}
				if (animDone) {
					setAction(0x36);
					Game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0xcc:
				return;

			case 0xe4:
			case 0xe9:
				if (animDone) {
					// 0xe4 and 0xe9 share this body, so the current action decides which follow-up
					// action starts when animDone is set.
					if (action == 0xe9) {
						setAction(0xea);
						break;
					}
					setAction(0xe8);
				}
				break;

			case 0xe8:
			case 0xea:
				break;

			default:
				return;
		}
		// Show the overlay frame for the first 25 ticks
		if (counter++ < 25) {
			int frame = 0x4c;
			if (bonus >= 4) {
				frame = 0x44;
			}
			Game.queueCommand(4, frame, posX - Game.cameraX, posY - Game.scrollY - 65 + 34, 65, 0, 1, 1);
		}
		Game.setMusicEnabled(true);
	}
	/**
	 * Input while holding an ally in mode 1. Up releases or switches ally, and key 5 checks for
	 * interactions. Crouched, key 16 cycles the item slots 3, 9 and 8 and can aim item 3 (121).
	 * With no key, the crouch walk continues.
	 */
	private void tryStartCapture() {
		if (mode != 1) {
			return;
		}
		switch (action) {
			case -0x05:
			case 0x36:
			case 0x37:
			case 0x3a:
			case 0x56:
			case 0x5c:
				if (Game.isKeyDown(1) || Game.isTimerFull()) {
					tryInteract(false);
					return;
				} else if (Game.isKeyDown(5)) {
					checkInteractions();
				}
				return;

			case -0x03:
			case 0x31:
			case 0x34:
				if (Game.isKeyDown(1) || Game.isTimerFull()) {
					tryInteract(false);
					return;
				} else if (Game.isKeyDown(5)) {
					checkInteractions();
					return;
				} else if (Game.isKeyDown(16)) {
					if (activeItemSlot == 0 && counters[3][0] > 0) {
						if (counters[3][3] != -1) {
							activeItemSlot = 3;
							aimAngle = 0x37;
							// The item aims only when Actor.moveTargetTo accepts the point ahead
							// of the fighter at half its height.
							if (Actor.moveTargetTo(posX + mirrorIfFlipped(bodyBox[2]), posY + bodyBox[1] / 2)) {
								setAction(0x79);
								return;
							}
						}
					} else if (activeItemSlot == 0 && counters[9][0] > 0) {
						activeItemSlot = 9;
						return;
					} else if ((activeItemSlot == 0 || activeItemSlot == 9) && counters[8][0] > 0) {
						activeItemSlot = 8;
						return;
					} else if (activeItemSlot != 0) {
						activeItemSlot = 0;
						return;
					}
				} else {
					if (!tryLedgeClimb(0x31)) {
						chooseTransition(0x3c, 0x34, 0x31);
						return;
					}
				}
				return;

			case 0x5e:
			case 0x126:
				if (Game.isKeyDown(1) || Game.isTimerFull()) {
					tryInteract(false);
				}
				// In 94 and 294, key 5 is handled only with a state 23 or 30 ally in action 0 or
				// 1.
				if (allySprite.state != 0x17 && allySprite.state != 30) {
					return;
				}
				if (allySprite.action == 0 || allySprite.action == 1) {
					if (Game.isKeyDown(5)) {
						checkInteractions();
					}
				}
				return;

			case 0x88:
			case 0xcc:
				if (Game.isKeyDown(1) || Game.isTimerFull()) {
					tryInteract(false);
					return;
				} else if (Game.isKeyDown(5)) {
					checkInteractions();
					return;
				}
				return;
		}
	}
	/**
	 * Both accessors return mode unchanged.
	 */
	final int consumeMode() {
		return mode;
	}
	final int peekMode() {
		return mode;
	}
	final void resetState2() {
		choiceCount = 0;
	}
	final boolean reachedTargetX() {
		return choiceCount > 0;
	}
	final void setPendingAction(int choice) {
		choiceCount = choice;
	}
	/**
	 * Starts the choice actions. choiceCount 1 sets mode 3 and 156. choiceCount 2 plays 170 into
	 * 50, setting mode 3 unless already 1. Otherwise returns false.
	 */
	private boolean startPendingAction() {
		if (choiceCount == 1) {
			mode = 3;
			setAction(0x9c);
			return true;
		}
		if (choiceCount == 2) {
			if (mode != 1) {
				mode = 3;
			}
			setAction(0xaa);
			nextState = 50;
			return true;
		}
		return false;
	}
	/**
	 * Input for the climbing-ally and 155/156 poses. Side keys turn, step (39) or walk, and up
	 * latches onto a state 17 or 18 ally whose area contains the fighter's x. In 155 and 156, down
	 * grabs a rope below and up climbs a rope above or a ladder.
	 */
	private void handleJumpStates() {
		switch (action) {
			case 0x32:
			case 0x35:
				if (!tryLedgeClimb(0x32)) {
					if (Game.isKeyJustPressed(3) || Game.isKeyJustPressed(4)) {
						// isKeyTapped(3) tells whether the turn is to the left, so the fighter
						// turns only when that differs from its facing.
						if (facingLeft != Game.isKeyTapped(3)) {
							facingLeft = !facingLeft;
						}
						setAction(0x27);
					} else if (Game.isKeyDown(13)) {
						facingLeft = true;
						setAction(0x27);
					} else if (Game.isKeyDown(15)) {
						facingLeft = false;
						setAction(0x27);
					} else if (Game.isKeyTapped(3) || Game.isKeyTapped(4)) {
						if (facingLeft != Game.isKeyTapped(3)) {
							facingLeft = !facingLeft;
						} else {
							setAction(0x35);
						}
					} else if (action == 0x35) {
						setAction(0x32);
					}
				}
				if (Game.isKeyDown(1)) {
					if (allySprite != null && allySprite.state == 0x18) {
						break;
					}
					if (allySprite == null) {
						for (int i = 0; i < Actor.enemyCount; i++) {
							Actor candidate = Actor.enemies[i];
							if (candidate.state == 0x12 || candidate.state == 0x11) {
								// The fighter's x must lie inside the candidate's area
								if (collidesWith(candidate) && posX > candidate.areaBounds[0] && posX < candidate.areaBounds[2]) {
									allySprite = candidate;
								}
							}
						}
					}
					if (allySprite != null) {
						// Mode 3 climbs with 172 and mode 1 with 173, both returning to 50.
						if (mode == 3) {
							setAction(0xac);
						} else if (mode == 1) {
							setAction(0xad);
						}
						nextState = 50;
					}
				}
				if (Game.isKeyDown(5)) {
					checkInteractions();
				}
				break;

			case 0x9b:
			case 0x9c:
				if (Game.isKeyDown(5) && checkInteractions()) {
					break;
				}
				if (!tryLedgeClimb(0x9c)) {
					if (Game.isKeyTapped(3) || Game.isKeyTapped(4)) {
						if (Game.isKeyTapped(3)) {
							facingLeft = true;
							velX = -Math.abs(velX);
						} else if (Game.isKeyTapped(4)) {
							facingLeft = false;
							velX = Math.abs(velX);
						}
						setAction(0x9b);
					} else if (action == 0x9b) {
						setAction(0x9c);
					}
				}
				if (Game.isKeyDown(2)) {
					// Rope tiles (-125) under both edges start the descent 168 into 83.
					if (getTileAt(bodyBox[2], 1) == -0x7d && getTileAt(bodyBox[0], 1) == -0x7d) {
						setAction(0xa8);
						nextState = 83;
						return;
					}
					break;
				}
				if (Game.isKeyDown(1) && !tryPickUpSprite()) {
					// Traces 60 pixels upward from both lower corners of bodyBox. Both traces must
					// return -0x7d.
					if (((Actor.traceProjectile(posX + bodyBox[0], posY + bodyBox[1], posX + bodyBox[0], posY + bodyBox[1] - 60, -0x7d) == -0x7d && Actor.traceProjectile(posX + bodyBox[2], posY + bodyBox[1], posX + bodyBox[2], posY + bodyBox[1] - 60, -0x7d) == -0x7d) || (Actor.traceProjectile(posX + bodyBox[0], posY + bodyBox[1], posX + bodyBox[0], posY + bodyBox[1] - 60, -0x7d) == -0x7d && Actor.traceProjectile(posX + bodyBox[2], posY + bodyBox[1], posX + bodyBox[2], posY + bodyBox[1] - 60, -0x7d) == -0x7d))) {
						climbX = posX;
						// Snaps traceY to the centre of its 20-pixel cell, then lifts it by
						// bodyBox[1]. For example, traceY 47 gives 40 + 10 = 50.
						climbY = (Actor.traceY / 0x14) * 0x14 + 0xa - bodyBox[1];
						setAction(0xa9);
						nextState = 83;
						break;
					}
					int column = findTileAlong(bodyBox[0] - 5, bodyBox[2] + 5, bodyBox[1], 2, false);
					if (column != -1) {
						setAction(0x46);
						nextState = -8;
						posX = column / 0x14 * 0x14 + 0xa;
						fixedX = posX << 8;
					}
					return;
				}
				break;

			default:
				break;
		}
	}
	/**
	 * Sets the frame's flags. Disguised, a full timer ends the level through text 69 and sub-state
	 * 5. Game.doubleJump is set while attacking, while an overlay is open, and by the choiceCount
	 * checks. For choiceCount 2 it looks for one climbable ally, and for choiceCount 1 for a state
	 * 27 or 28 ally and a companion.
	 */
	private void updateSwing() {
		if (disguised) {
			if (Game.isTimerFull()) {
				Game.requestSound(4, 1);
				Game.textId = 0x45;
				Game.subState = 5;
			} else {
				Game.setMusicEnabled(true);
			}
		}
		Game.doubleJump = false;
		if (attacking) {
			Game.doubleJump = true;
		}
		if (Game.isAnyOverlayOpen()) {
			Game.doubleJump = true;
		}
		if (choiceCount == 2) {
			allySprite = null;
			if (pending != null) {
				return;
			}
			int count = 0;
			for (int i = 0; i < Actor.enemyCount; i++) {
				Actor candidate = Actor.enemies[i];
				if (candidate.state == 0x12 || candidate.state == 0x11 || candidate.state == 0x18) {
					if (collidesWith(candidate)) {
						count++;
						allySprite = candidate;
					}
				}
			}
			// With exactly one overlapping candidate, the ally is kept only when one area contains
			// the other: for example, the fighter at 10..30 and the ally at 0..40 is kept.
			if (count == 1) {
				// Drop the only candidate unless one area lies within the other
				if ((areaBounds[0] > allySprite.areaBounds[0] && areaBounds[2] >= allySprite.areaBounds[2]) || (areaBounds[0] <= allySprite.areaBounds[0] && areaBounds[2] < allySprite.areaBounds[2])) {
					allySprite = null;
				}
			}
			if (allySprite != null) {
				Game.doubleJump = true;
			}
		} else if (choiceCount == 1) {
			companion = null;
			allySprite = null;
			for (int i = 0; i < Actor.enemyCount; i++) {
				Actor candidate = Actor.enemies[i];
				if ((candidate.state == 0x1b || candidate.state == 0x1c) && (candidate.action == 0 || candidate.action == 1 || candidate.action == 2 || candidate.action == 12 || candidate.action == 13 || candidate.action == 14)) {
					if (collidesWith(candidate)) {
						allySprite = candidate;
					}
				}
				if (candidate.state == 0x1b && (candidate.action == 0 || candidate.action == 1 || candidate.action == 2 || candidate.action == 3 || candidate.action == 4 || candidate.action == 5)) {
					if (collidesWith(candidate)) {
						companion = candidate;
					}
				}
			}
			if (allySprite == null) {
				Game.doubleJump = true;
			}
		}
	}
	/**
	 * Picks up, uses or walks to a state-63 actor under the fighter. Key 5 with the sketch item
	 * starts the camera view. The key that params[0] selects walks to the actor and plays its
	 * params[6] - 1. Any linked actor refuses it.
	 */
	private boolean tryPickUpSprite() {
		// Fail when already holding something
		if ((attached != null || blocker != null || pending != null || bombSprite != null || ropeAnchor != null) ? true : false) {
			return false;
		}
		for (int i = 0; i < Actor.enemyCount; i++) {
			Actor candidate = Actor.enemies[i];
			if (candidate.state != 0x3f) {
				continue;
			}
			candidate.updateScreenBounds();
			if (collidesWith(candidate)) {
				int key;
				switch (candidate.params[0]) {
					case 0:
						key = 5;
						break;
					default:
						key = 1;
						break;
				}
				if (Game.isKeyDown(key) || Game.isKeyDown(5)) {
					// Too far apart vertically
					int dy = candidate.posY - posY;
					// The actor must be within 10 pixels of the fighter's height.
					if ((dy > 0 ? dy : -dy) > 10) {
						return false;
					}
					if (candidate.phase == 2 || candidate.phase == 1) {
						if (candidate.findTileAlong(candidate.bodyBox[0], candidate.bodyBox[2], 0, 0x40, false) != -1) {
							return false;
						}
						if (candidate.params[10] == 1 && Game.isKeyDown(5)) {
							// The sketch item needs slot 9 stocked and selected, with dropCount
							// and bestScore both 0 or below or Game.deaths at 1. Otherwise key 5
							// does nothing here.
							if (counters[9][0] > 0 && activeItemSlot == 9 && (Game.dropCount <= 0 && Game.bestScore <= 0 || Game.deaths == 1)) {
								Actor target = Actor.sprites[candidate.params[1]];
								// Centres on the target, then clamps the centre at least 160 in x
								// and 95 in y from the edges of mapWidths[0] and mapHeights[0].
								Game.sketchCenterX = target.posX + 0x28;
								Game.sketchCenterY = target.posY + 0x30;
								Game.sketchCenterX = Math.min(Game.mapWidths[0] - 0xa0, Math.max(0xa0, Game.sketchCenterX));
								Game.sketchCenterY = Math.min(Game.mapHeights[0] - 0x5f, Math.max(0x5f, Game.sketchCenterY));
								// sketchMinX..sketchMaxX spans 120 either side of sketchCenterX - 160. It is
								// then held to the target's 280-wide column and 240-tall row, and
								// finally to 0..mapWidths[0] - 320. For example, target.posX 600
								// gives sketchCenterX 640 and a raw span of 360..600. The column starts at
								// 560, so the span becomes 560..600.
								Game.sketchMinX = Game.sketchCenterX - 0xa0 - 0x78;
								Game.sketchMaxX = Game.sketchCenterX - 0xa0 + 0x78;
								Game.sketchMinY = Game.sketchCenterY - 0x5f - 100;
								Game.sketchMaxY = Game.sketchCenterY - 0x5f + 10;
								Game.sketchMinX = Math.max(target.posX / 0x118 * 0x118, Game.sketchMinX);
								Game.sketchMaxX = Math.min(target.posX / 0x118 * 0x118 + 0x78, Game.sketchMaxX);
								Game.sketchMinY = Math.max(target.posY / 0xf0 * 0xf0, Game.sketchMinY);
								Game.sketchMinX = Math.min(Game.mapWidths[0] - 0x140, Math.max(0, Game.sketchMinX));
								Game.sketchMaxX = Math.min(Game.mapWidths[0] - 0x140, Math.max(0, Game.sketchMaxX));
								Game.sketchMinY = Math.min(Game.mapHeights[0] - 0xbe, Math.max(0, Game.sketchMinY));
								Game.sketchMaxY = Math.min(Game.mapHeights[0] - 0xbe, Math.max(0, Game.sketchMaxY));
								Game.anchorX = Math.min(Game.sketchMaxX + 160, Math.max(Game.sketchMinX + 160, Game.sketchCenterX));
								Game.anchorY = Math.min(Game.sketchMaxY + 95, Math.max(Game.sketchMinY + 95, Game.sketchCenterY));
								// The frame offset is negative when the view's top is above the
								// target's top, 75 above its y. For example, anchorY 200 with
								// target.posY 200 gives 105 - 125 = -20.
								int viewTop = Game.anchorY - 95;
								int targetTop = target.posY - 0x4b;
								if (viewTop < targetTop) {
									Game.sketchFrame = viewTop - targetTop;
								} else {
									Game.sketchFrame = 0;
								}
								setAction(0x118);
								nextState = 0x119;
								Game.startCameraPan();
							}
							return false;
						}
						if (Game.isKeyDown(key)) {
							facingLeft = candidate.posX < posX;
							attached = candidate;
							attached.setPhase(1);
							// From 155 or 156 the fighter climbs over to it (155). Otherwise it
							// walks.
							if (action == 0x9c || action == 0x9b) {
								startMoveTo(candidate.posX, posY, 0x9b, candidate.params[6] - 1, true);
							} else {
								startMoveTo(candidate.posX, posY, 40, candidate.params[6] - 1, true);
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * Input while standing (actions -5, 54, 55, 58, 86, 92, 292). Mode-1 ally holds, pickups,
	 * pending choices, the fuse and catches come first. Then walking transitions, and the keys:
	 * down crouches or climbs down, up and the diagonals jump, 16 cycles items, 5 interacts or
	 * fires, 6 aims, and 17 switches weapons.
	 */
	private void updateAlert() {
		int platformBeat = 0;
		// With weapon 2 and a projectile out, the fighter plays 219 and ignores input.
		if (weaponIndex == 2 && anchor != null) {
			setAction(0xdb);
			platformBeat = 1;
		}
		if (platformBeat != 0) {
			return;
		}
		if (blockSprite != null) {
			return;
		}
		if (allySprite != null) {
			if ((allySprite.state == 0x13 || allySprite.state == 0x14) && mode == 1) {
				// Leaving the edges of a state 19 or 20 ally ends the hold. Otherwise the hold's
				// input runs and the walk continues.
				if ((areaBounds[2] > allySprite.bounds[2] || areaBounds[0] < allySprite.bounds[0])
						&& !collidesWith(allySprite)) {
					Game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
				} else {
					tryStartCapture();
					if (inCombo) {
						return;
					}
					if (action != 0x36 || animDone) {
						if (!tryLedgeClimb(0x36)) {
							chooseTransition(0x3b, 0x37, -5);
						}
					}
					return;
				}
			}
		}
		if (tryPickUpSprite() || startPendingAction() || tickFuse() || tryCatch()) {
			return;
		}
		if (action != 0x36 || animDone) {
			// Near a gap, and on standing targets found by findTarget(14), the walk uses 55 or 292
			// in place of 40.
			if (tryFall(-1)) {
				chooseTransition(0x3b, 0x37, -5);
			} else if (!Game.autoTargetOff && findTarget(14, 0, 0) != -1) {
				chooseTransition(0x3b, 0x124, -5);
			} else {
				chooseTransition(0x3b, 40, -6);
			}
		}
		if (Game.isKeyJustPressed(3) || Game.isKeyJustPressed(4)) {
			chooseTransition(0x3b, 40, 0x36);
		}
		if (Game.isKeyDown(2)) {
			if (disguised) {
				return;
			}
			// Down crouches (51 into -3). A ladder within reach is entered centred (2 into -8)
			// when the tile 10 above the feet is open, and a rope tile under both edges starts 85.
			setAction(0x33);
			nextState = -3;
			int column = findTileAlong(bodyBox[0] - 5, bodyBox[2] + 5, 1, 2, false);
			if (column == -1) {
				if (getTileAt(bodyBox[2], 1) == -0x7d && getTileAt(bodyBox[0], 1) == -0x7d) {
					setAction(0x55);
					nextState = 83;
				}
			} else {
				column = (column / 0x14) * 0x14 + 0xa;
				if ((Game.getTileAt(column, posY - 10) & 0xffffffc0) == 0) {
					setAction(0x2);
					nextState = -8;
					posX = column;
					fixedX = posX << 8;
				}
			}
			return;
		} else if (handleKeyInput()) {
			return;
		} else if (Game.isKeyDown(13)) {
			if (disguised) {
				return;
			}
			// A diagonal jump starts with 51. It queues the jump 39, or just the crouch -3 when
			// the fighter was already in 58 facing that way and not on a pole.
			int startRun = (facingLeft && action == 0x3a && getTileAt(0, 0) != 5) ? 0 : 1;
			facingLeft = true;
			setAction(0x33);
			if (startRun == 0) {
				nextState = -3;
			} else {
				nextState = 39;
			}
		} else if (Game.isKeyDown(15)) {
			if (disguised) {
				return;
			}
			int startRun = (!facingLeft && action == 0x3a && getTileAt(0, 0) != 5) ? 0 : 1;
			facingLeft = false;
			setAction(0x33);
			if (startRun == 0) {
				nextState = -3;
			} else {
				nextState = 39;
			}
		} else if (Game.isKeyDown(16)) {
			if (disguised || hitCount == 6 || Game.exitCode == 1) {
				return;
			}
			// Item 3 is aimed with 120 at -30 degrees. Items 9 and 8 are selected, and a fourth
			// press deselects.
			if (activeItemSlot == 0 && counters[3][0] > 0 && counters[3][3] != -1) {
				activeItemSlot = 3;
				aimAngle = -0x1e;
				if (Actor.moveTargetTo(posX + mirrorIfFlipped(bodyBox[2]), posY + bodyBox[1] / 2)) {
					setAction(0x78);
					return;
				}
			} else if (activeItemSlot == 0 && counters[9][0] > 0) {
				activeItemSlot = 9;
				setAction(0x36);
				return;
			} else if ((activeItemSlot == 0 || activeItemSlot == 9) && counters[8][0] > 0) {
				activeItemSlot = 8;
				return;
			} else if (activeItemSlot != 0) {
				activeItemSlot = 0;
				setAction(0x36);
				return;
			}
		} else if (Game.isKeyDown(5) || (weaponIndex == 6 && Game.isKeyActive(5) && animAction == 0x2a)) {
			if (hitCount == 6) {
				return;
			}
			if (checkInteractions()) {
				return;
			}
			if (!disguised) {
				if (tryStartRope()) {
					return;
				}
				if (tryFallbackMove(0x36)) {
					return;
				}
			}
			// Without other uses, key 5 fires straight ahead, aim 90.
			if (!disguised && counters[weaponIndex][0] > 0) {
				aimAngle = 90;
				fireWeapon(0x36);
			}
		} else if (Game.isKeyDown(6)) {
			if (disguised || hitCount == 6) {
				return;
			}
			// Key 6 starts aiming (77 into 0) with any weapon that has stock, except row 8.
			if (counters[weaponIndex][0] > 0 && weaponIndex != 8) {
				aimAngle = 90;
				setAction(77);
				nextState = 0;
			}
		} else if (Game.isKeyDown(17)) {
			selectWeapon(-1);
			return;
		}
	}
	/**
	 * Input while crouching (-3, 49, 52), in the same shape as updateAlert: sideways crawling,
	 * jumps, the drop through the floor, items and weapons, all from the crouch.
	 */
	private void updateBehavior() {
		if (startPendingAction()) {
			return;
		}
		if (tryPickUpSprite()) {
			return;
		}
		if (allySprite != null) {
			if ((allySprite.state == 0x16 || allySprite.state == 0x10 || allySprite.state == 0x15) && mode == 1) {
				tryStartCapture();
				return;
			}
		}
		if (Game.isKeyJustPressed(3) || Game.isKeyJustPressed(4)) {
			chooseTransition(60, 39, 0x31);
		} else {
			// A ledge step (tryLedgeClimb) wins, except while a blocker ride (hitCount 6) is
			// running.
			if (!tryLedgeClimb(0x31) || hitCount == 6) {
				chooseTransition(60, 0x34, 0x31);
			}
		}
		if (Game.isKeyDown(7)) {
			boolean wasFacingLeft = facingLeft;
			facingLeft = true;
			// The side-up keys stand up (when checkClearance finds room) and then climb a ledge,
			// hop, or run-jump with 54 into 194.
			if (checkClearance()) {
				if (findLedge()) {
					setAction(0x3e);
					nextState = 48;
				} else if (wasFacingLeft && action == 0x31 && getTileAt(0, 0) != 5) {
					setAction(0x3a);
				} else {
					setAction(0x36);
					nextState = 0xc2;
				}
			}
		} else if (Game.isKeyDown(9)) {
			boolean wasFacingLeft = facingLeft;
			facingLeft = false;
			if (checkClearance()) {
				if (findLedge()) {
					setAction(0x3e);
					nextState = 48;
				} else if (wasFacingLeft || action != 0x31 || getTileAt(0, 0) == 5) {
					setAction(0x36);
					nextState = 0xc2;
				} else {
					setAction(0x3a);
				}
			}
		} else if (Game.isKeyTapped(13)) {
			facingLeft = true;
			setAction(0x27);
			nextState = -3;
		} else if (Game.isKeyTapped(15)) {
			facingLeft = false;
			setAction(0x27);
			nextState = -3;
		} else if (Game.isKeyDown(1)) {
			tryInteract();
			checkClearance();
		} else if (Game.isKeyDown(2)) {
			int column = findTileAlong(bodyBox[0] - 5, bodyBox[2] + 5, 1, 2, false);
			if (column == -1) {
				// Without a rope under both edges, an open floor below both edges steps down past
				// the edge on the open side (45 or 69). Otherwise tryLedgeGrab(false) looks behind
				// and ahead.
				if (getTileAt(bodyBox[2], 1) != -0x7d || getTileAt(bodyBox[0], 1) != -0x7d) {
					boolean blocked;
					if (((getTileAt(bodyBox[2], 1) & 0x40) != 0) && ((getTileAt(bodyBox[0], 1) & 0x40) != 0)) {
						blocked = true;
						if (((getTileAtFacing(0x14, 1, false) & 0x40) != 0) && ((getTileAtFacing(-0x14, 1, false) & 0x40) == 0)) {
							if ((getTileAtFacing(-0x14, 1, false) & 0xffffffc0) == 0) {
								facingLeft = true;
								blocked = false;
							}
						} else if ((getTileAtFacing(0x14, 1, false) & 0xffffffc0) == 0) {
							facingLeft = false;
							blocked = false;
						}
						if (blocked) {
							return;
						} else if (facingLeft) {
							moveToPrevTile(true);
						} else {
							snapForward(true);
						}
						setPosition(posX, posY);
						if ((getTileAt(bodyBox[2] + 1, 0) & 0xffffffc0) != 0) {
							return;
						} else {
							if ((getTileAt(bodyBox[2] + 1, 41) & 0xffffffc0) == 0 || (getTileAt(bodyBox[2] + 1, 40) & 0xffffffc0) != 0) {
								setAction(0x45);
								nextState = 31;
							} else {
								setAction(0x2d);
								nextState = 54;
							}
							return;
						}
					} else {
						tryLedgeGrab(false);
						return;
					}
				}
				setAction(0x55);
				nextState = 83;
				return;
			}
			column = (column / 0x14) * 0x14 + 0xa;
			if ((Game.getTileAt(column, posY - 10) & 0xffffffc0) == 0) {
				setAction(0x2);
				nextState = -8;
				posX = column;
				fixedX = posX << 8;
			}
		} else if (Game.isKeyDown(16)) {
			if (disguised || hitCount == 6) {
				return;
			}
			if (activeItemSlot == 0 && counters[3][0] > 0) {
				if (counters[3][3] != -1) {
					activeItemSlot = 3;
					aimAngle = 0x37;
					if (Actor.moveTargetTo(posX + mirrorIfFlipped(bodyBox[2]), posY + bodyBox[1] / 2)) {
						setAction(0x79);
						return;
					}
				}
			} else if (activeItemSlot == 0 && counters[9][0] > 0) {
				activeItemSlot = 9;
				return;
			} else if ((activeItemSlot == 0 || activeItemSlot == 9) && counters[8][0] > 0) {
				activeItemSlot = 8;
				return;
			} else if (activeItemSlot != 0) {
				activeItemSlot = 0;
				return;
			} else {
				return;
			}
		} else if (Game.isKeyDown(5) || (weaponIndex == 6 && Game.isKeyActive(5) && animAction == 0x49)) {
			if (hitCount == 6) {
				return;
			}
			if (checkInteractions()) {
				return;
			} else if (tryStartRope()) {
				return;
			} else if (tryFallbackMove(0x31)) {
				return;
			}
			// Fires from the crouch (73 or 75) when the weapon has stock.
			if (counters[weaponIndex][0] > 0) {
				aimAngle = 90;
				fireWeapon(0x31);
			}
		} else if (Game.isKeyDown(6)) {
			if (disguised || hitCount == 6) {
				return;
			}
			if (counters[weaponIndex][0] > 0 && weaponIndex != 8) {
				aimAngle = 90;
				setAction(78);
				nextState = 74;
			}
		} else if (Game.isKeyDown(17)) {
			selectWeapon(-1);
			return;
		}
	}
	/**
	 * True in the jump and crouch actions 51, -3, 52, 60 and 49. A hit there flinches with 76.
	 */
	final boolean isJumpState() {
		return action == 0x33 || action == -3 || action == 0x34 || action == 60 || action == 0x31;
	}
    // Handles the player's input for the current action state.
    private void updatePath() {
        Game.setAmmoCounted(false);
        done: {
            carryInput: {
                switch (action) {
                    case -34:
                        // On a wall (-34), up climbs while the wall continues above (24) and
                        // otherwise climbs over (22 into 31). Down climbs down or lands on solid
                        // ground (58).
                        if (Game.isKeyTapped(1)) {
                            if (getTileAt(bodyBox[2] + 1, bodyBox[1]) == -126) {
                                setAction(24);
                                velY = -Math.abs(velY);
                                nextState = -34;
                                break done;
                            }
                            if ((getTileAt(bodyBox[2] + 1, bodyBox[1]) & ~0x3f) == 0) {
                                setPosition(posX, posY - 20);
                                setAction(22);
                                nextState = 31;
                            }
                            break done;
                        }
                        if (Game.isKeyTapped(2)) {
                            // Both checks below run with no break between them. If both match, the
                            // later setAction(58) is the one that stays.
                            if (getTileAt(bodyBox[2] + 1, 1) == -126) {
                                setAction(24);
                                velY = Math.abs(velY);
                                nextState = -34;
                            }
                            if ((getTileAt(0, 1) & ~0x3f) != 0) {
                                setAction(58);
                            }
                        }
                        break done;
                    case -29:
                        // From the hang -29, up or toward the wall climbs out (47 into 54) when
                        // the space 80 up is open. Down or away lets go into a fall, sliding back
                        // until the front edge is clear of solid tiles.
                        if (!Game.isKeyDown(1) && (!Game.isKeyDown(3) && !Game.isKeyDown(7) || !facingLeft) && (!Game.isKeyDown(4) && !Game.isKeyDown(9) || facingLeft)) {
                            if (!Game.isKeyDown(2) && (!Game.isKeyDown(3) || facingLeft) && (!Game.isKeyDown(4) || !facingLeft)) {
                                if (Game.isKeyDown(5)) {
                                    checkInteractions();
                                }
                                break done;
                            }
                            // A tile-1 trace through the body also clears holdTimer.
                            if (holdTimer > 0 && Actor.traceProjectile(posX, posY + bodyBox[1], posX, posY + bodyBox[3], 1) == 1) {
                                holdTimer = 0;
                            }
                            setAction(31);
                            while ((getTileAt(bodyBox[2], 0) & ~0x3f) != 0) {
                                posX -= mirrorIfFlipped(1);
                            }
                            fixedX = posX << 8;
                            airStartY = anchorX = posY;
                            break done;
                        }
                        if ((getTileAt(bodyBox[2] + 1, -80) & ~0x3f) == 0
                                && (getTileAt(bodyBox[2] + 1, -80) != 2 || (getTileAt(bodyBox[2] + 20 + 1, -80) & ~0x3f) == 0)
                                && getTileAt(bodyBox[2] + 1, -80) != 4) {
                            setAction(47);
                            nextState = 54;
                        }
                        break done;
                    case -22:
                        {
                            // Action -22: a side tap turns with -19, and down queues -21, which
                            // snaps to the ground and stands.
                            int turned = 0;
                            if (Game.isKeyTapped(3)) {
                                facingLeft = true;
                                turned = 1;
                            } else if (Game.isKeyTapped(4)) {
                                facingLeft = false;
                                turned = 1;
                            } else if (Game.isKeyTapped(2)) {
                                nextState = -21;
                            }
                            if (turned != 0) {
                                setAction(-19);
                            }
                            break done;
                        }
                    case -21:
                        snapToGround();
                        setAction(54);
                        break done;
                    case -16:
                        if (Game.isKeyDown(3)) {
                            facingLeft = true;
                            setAction(54);
                            break done;
                        }
                        if (Game.isKeyDown(4)) {
                            facingLeft = false;
                            setAction(54);
                            break done;
                        }
                        if (Game.isKeyDown(2)) {
                            if (getTileAt(0, 0) == 3) {
                                setAction(54);
                            }
                            break done;
                        }
                        if (Game.isKeyDown(5)) {
                            checkInteractions();
                        }
                        break done;
                    case -9:
                    case 12:
                        // Hanging on a bar, left and right move along it, down drops, and 5
                        // interacts.
                        reverseOnKeys(13, -9, 4);
                        if (Game.isKeyDown(2)) {
                            dropThrough(true);
                            break done;
                        }
                        if (Game.isKeyDown(5)) {
                            checkInteractions();
                        }
                        break done;
                    case -8:
                        // On a ladder, up keeps climbing (4) while ladder tiles continue, or steps
                        // off the top into 3 then 54. Down slides (1) on a fresh press or after 5
                        // idle frames, otherwise climbs down. Landing gives 71.
                        if (Game.isKeyTapped(1)) {
                            if (getTileAt(0, bodyBox[1]) == 2) {
                                setAction(4);
                                velY = -Math.abs(velY);
                                nextState = -8;
                                break done;
                            }
                            if ((getTileAt(0, bodyBox[1]) & ~0x3f) == 0) {
                                facingLeft = false;
                                posY += bodyBox[1];
                                fixedY = posY << 8;
                                setAction(3);
                                snapToGround();
                                nextState = 54;
                            }
                            break done;
                        }
                        if (Game.isKeyJustPressed(2)) {
                            setAction(1);
                            break done;
                        }
                        if (Game.isKeyTapped(2)) {
                            if (idleFrames > 5) {
                                setAction(1);
                                break done;
                            }
                            if (getTileAt(0, 1) == 2) {
                                setAction(4);
                                velY = Math.abs(velY);
                                nextState = -8;
                            }
                            if ((getTileAt(0, 1) & ~0x3f) != 0) {
                                setAction(71);
                                nextState = 54;
                            }
                            break done;
                        }
                        if (Game.isKeyDown(5)) {
                            checkInteractions();
                            break done;
                        }
                        // A side step needs traceProjectile to return 0 along a vertical line 20 px to
                        // that side, from 6 px above the top down to the bottom.
                        if (Game.isKeyTapped(3) && Actor.traceProjectile(posX - 20, posY + bodyBox[1] - 6, posX - 20, posY + bodyBox[3], -64) == 0) {
                            facingLeft = true;
                            setAction(194);
                            nextState = 195;
                            bumped = true;
                            break done;
                        }
                        if (Game.isKeyTapped(4) && Actor.traceProjectile(posX + 20, posY + bodyBox[1] - 6, posX + 20, posY + bodyBox[3], -64) == 0) {
                            facingLeft = false;
                            setAction(194);
                            nextState = 195;
                            bumped = true;
                        }
                        break done;
                    case -7:
                    case 11:
                        {
                            // A hanging bar (-7, 11) turns along tile 4, and down drops into a
                            // fall.
                            turnAndTransition(9, -7, 4);
                            if (Game.isKeyDown(2)) {
                                setPosition(posX, posY + 2);
                                setAction(31);
                                airStartY = anchorX = posY;
                            }
                            // top is read from the current pose. updateBoundsForFrame(12, 0) then
                            // changes bodyBox, so the side edges tested next come from that pose.
                            // If the test fails, the real action and frame are restored.
                            int top = bodyBox[1];
                            updateBoundsForFrame(12, 0);
                            if (getTileAt(bodyBox[2], top) == 4 && getTileAt(bodyBox[0], top) == 4) {
                                setAction(8);
                                nextState = 12;
                                break done;
                            }
                            updateBoundsForFrame(action, animFrame);
                            break done;
                        }
                    case -5:
                    case 54:
                    case 55:
                    case 58:
                    case 86:
                    case 92:
                    case 292:
                        if (isInWater()) {
                            setAction(218);
                            nextState = 216;
                            return;
                        }
                        // After 32 idle frames one of 86 to 88 is chosen at random. action is then
                        // forced to 86, so the next check sees the idle pose.
                        if (fallFrames > 32) {
                            setAction(86 + Game.randomRange(0, 2));
                            action = 86;
                            nextState = 54;
                        }
                        updateAlert();
                        break done;
                    case -3:
                    case 49:
                    case 52:
                        if (isInWater()) {
                            setAction(218);
                            nextState = 216;
                            return;
                        }
                        updateBehavior();
                        break done;
                    case 0:
                    case 74:
                        if ((!Game.isKeyDown(3) && !Game.isKeyDown(7) && !Game.isKeyDown(13) || facingLeft)
                                && (!Game.isKeyDown(4) && !Game.isKeyDown(9) && !Game.isKeyDown(15) || !facingLeft)) {
                            if (Game.isKeyDown(3) && facingLeft || Game.isKeyDown(4) && !facingLeft || Game.isKeyDown(6)) {
                                if (action == 0) {
                                    setAction(54);
                                    break done;
                                }
                                if (action == 74) {
                                    setAction(49);
                                }
                                break done;
                            }
                            // Aiming keeps the angle between 30 and 150 and maps it to a frame.
                            // Key 5 fires, and weapon 6 repeats while 5 is held.
                            adjustAim(30, 150, 45, 135);
                            animFrame = (aimAngle - 30 + 10) / 20;
                            if (!Game.isKeyDown(5) && (weaponIndex != 6 || !Game.isKeyActive(5))) {
                                break done;
                            }
                            fireWeapon(action);
                            break done;
                        }
                        // Aiming toward the back turns first (59 or 60) and resumes the aim
                        // afterward.
                        if (action == 0) {
                            setAction(59);
                            nextState = 0;
                            adjustAim(30, 150, 45, 135);
                            break done;
                        }
                        if (action == 74) {
                            setAction(60);
                            nextState = 74;
                            adjustAim(30, 150, 45, 135);
                        }
                        break done;
                    case 4:
                        // While climbing, airStartY tracks the height each frame.
                        airStartY = posY;
                        if (Game.isKeyJustPressed(2)) {
                            setAction(1);
                            break done;
                        }
                        if (velY > 0 && (getTileAt(0, 1) & ~0x3f) != 0) {
                            setAction(71);
                            nextState = 54;
                            break done;
                        }
                        // Reaching the top of a ladder steps off onto the floor, facing right.
                        if (velY < 0 && getTileAt(0, bodyBox[1]) != 2) {
                            facingLeft = false;
                            posY += bodyBox[1];
                            fixedY = posY << 8;
                            setAction(3);
                            snapToGround();
                            nextState = 54;
                        }
                        break done;
                    case 17:
                        // On pole 17, down slides off (15) and up climbs (19 into 18).
                        if (Game.isKeyDown(2)) {
                            setAction(15);
                            nextState = 54;
                            break done;
                        }
                        if (Game.isKeyTapped(1)) {
                            setAction(19);
                            nextState = 18;
                        }
                        break done;
                    case 18:
                        // On pole 18, down slides or drops off near the floor, and up climbs off
                        // onto a pole tile ahead or behind (79), or keeps climbing.
                        if (Game.isKeyTapped(2)) {
                            if ((getTileAt(0, 85) & ~0x3f) != 0) {
                                setAction(17);
                                airStartY = anchorX = posY;
                                snapToGround();
                                setPosition(posX, posY - 86);
                                setAction(15);
                                nextState = 54;
                                break done;
                            }
                            setAction(16);
                            nextState = 18;
                            break done;
                        }
                        if (Game.isKeyTapped(1)) {
                            if (getTileAt(bodyBox[2], bodyBox[1]) == 5) {
                                posY = (posY + bodyBox[1]) / 20 * 20 + 40;
                                fixedY = posY << 8;
                                setAction(79);
                                nextState = 54;
                            } else if (getTileAt(bodyBox[0], bodyBox[1]) == 5) {
                                turnAround();
                                posY = (posY + bodyBox[1]) / 20 * 20 + 40;
                                fixedY = posY << 8;
                                setAction(79);
                                nextState = 54;
                            } else if ((getTileAt(0, bodyBox[1]) & ~0x3f) == 0) {
                                setAction(19);
                                nextState = 18;
                            }
                        }
                        break done;
                    case 24:
                        if (velY > 0 && (getTileAt(0, 1) & ~0x3f) != 0) {
                            setAction(58);
                            break done;
                        }
                        if (velY < 0 && (getTileAt(bodyBox[2] + 1, bodyBox[1]) & ~0x3f) == 0) {
                            setPosition(posX, posY - 20);
                            setAction(22);
                            nextState = 31;
                        }
                        break done;
                    case 33:
                        break carryInput;
                    case 35:
                        // Carrying at the edge of a gap drops the held enemy (34, code 14).
                        if (tryFall(33)) {
                            setAction(34);
                            nextState = 54;
                            pending.onInteract(this, 14, 100);
                            pending = null;
                            break done;
                        }
                        break carryInput;
                    case 40:
                        break;
                    case 50:
                    case 53:
                    case 155:
                    case 156:
                    case 172:
                    case 173:
                        handleJumpStates();
                        break done;
                    case 57:
                    case 137:
                        // Actions 57 and 137 use drawBody for their turn and step.
                        drawBody();
                        break done;
                    case 65:
                    case 149:
                    case 150:
                    case 283:
                    case 285:
                    case 286:
                        updateFollowers();
                        break done;
                    case 83:
                        turnAndTransition(82, 83, -125);
                        // The turn is tried twice so that a fighter still in 83 after the first
                        // call tries again.
                        if (action == 83) {
                            turnAndTransition(82, 83, -125);
                        }
                        if (Game.isKeyDown(2)) {
                            setPosition(posX, posY + 2);
                            setAction(31);
                            airStartY = anchorX = posY;
                            break done;
                        }
                        if (Game.isKeyDown(1)) {
                            // Up climbs from the rope onto the ledge above (84, or 167 with
                            // choiceCount 1) when the rope reaches the top tile and the space
                            // above is open.
                            if (getTileAt(0, bodyBox[1] + 1) == -125 && (getTileAt(bodyBox[0] + bodyBox[2] >> 1, bodyBox[1] - 20) & ~0x3f) == 0) {
                                // The two lines cancel, so posY is unchanged by them.
                                posY -= 40;
                                posY += 40;
                                if ((getTileAt(bodyBox[0], bodyBox[1] - 20) & ~0x3f) != 0 || (getTileAt(bodyBox[2], bodyBox[1] - 20) & ~0x3f) != 0) {
                                    posX = posX / 20 * 20 + 10;
                                    fixedX = posX << 8;
                                }
                                posY += bodyBox[1] - 20;
                                fixedY = posY << 8;
                                snapToGround();
                                if (choiceCount == 1) {
                                    setAction(167);
                                } else {
                                    setAction(84);
                                }
                                nextState = 54;
                            }
                            break done;
                        }
                        if (Game.isKeyDown(5)) {
                            checkInteractions();
                        }
                        break done;
                    case 94:
                    case 136:
                    case 204:
                    case 294:
                        tryStartCapture();
                        break done;
                    case 99:
                    case 100:
                    case 122:
                    case 144:
                    case 145:
                    case 151:
                    case 152:
                    case 157:
                    case 158:
                    case 159:
                    case 160:
                    case 161:
                    case 162:
                    case 177:
                    case 178:
                    case 251:
                    case 270:
                    case 272:
                        {
                            // The key sequence in comboKeys must be entered one by one
                            if (comboKeys[comboIndex] > -1 && comboPhase == 0) {
                                // comboKeys codes map to keys as 0 to key 5, 1 to key 1, 2 to key 3,
                                // 3 to key 4 and 4 to key 2; a value of -1 stops input. A match
                                // advances comboIndex and sets comboPhase to 2. Further keys
                                // are taken only once comboPhase is back to 0.
                                if (comboKeys[comboIndex] == 0 && Game.isKeyDown(5) || comboKeys[comboIndex] == 1 && Game.isKeyDown(1)
                                        || comboKeys[comboIndex] == 2 && Game.isKeyDown(3) || comboKeys[comboIndex] == 3 && Game.isKeyDown(4)
                                        || comboKeys[comboIndex] == 4 && Game.isKeyDown(2)) {
                                    Game.playSfx(6);
                                    comboIndex++;
                                    comboPhase = 2;
                                } else if (Game.selectedTab >= 2 && Game.isAnyKeyDown()) {
                                    counter = 0;
                                }
                            }
                            // Stage one: after the first key, the fighter moves to comboMoves[4]
                            // and the ally to comboMoves[5], as a final interaction when
                            // attackStyle is 1 and otherwise as its phase.
                            if ((action == comboMoves[0] && animDone || action == comboMoves[2]) && comboIndex > 0) {
                                setAction(comboMoves[4]);
                                if (attackStyle == 1) {
                                    pending.onInteract(this, comboMoves[5], 100);
                                    pending.visible = true;
                                    inCombo = false;
                                    pending = null;
                                    break done;
                                }
                                pending.setPhase(comboMoves[5]);
                                break done;
                            }
                            // Stage two needs two keys and ends the combo with comboMoves[8] and
                            // [9].
                            if ((action == comboMoves[4] && animDone || action == comboMoves[6]) && comboIndex > 1) {
                                setAction(comboMoves[8]);
                                pending.onInteract(this, comboMoves[9], 100);
                                pending.visible = true;
                                inCombo = false;
                                pending = null;
                                break done;
                            }
                            // Stage three waits on comboMoves 10 or 12 and needs comboIndex of at
                            // least attackStyle. It plays 16 and releases with action 17.
                            if ((action == comboMoves[10] && animDone || action == comboMoves[12]) && comboIndex > attackStyle - 1) {
                                setAction(comboMoves[16]);
                                pending.onInteract(this, comboMoves[17], 100);
                                pending.visible = true;
                                inCombo = false;
                                pending = null;
                            }
                            break done;
                        }
                    case 107:
                        // Keys 1 and 2 switch between 107 and 110, with music on at 110. Both need
                        // the actor to be neither captured nor disguised.
                        if (Game.isKeyDown(1) && !captured && !disguised) {
                            // 107 leads through 109 to 110, and 110 back through 112 to standing.
                            setAction(109);
                            nextState = 110;
                            Game.setMusicEnabled(true);
                        }
                        break done;
                    case 110:
                        if (Game.isKeyDown(2) && !captured && !disguised) {
                            setAction(112);
                            nextState = 54;
                            Game.setMusicEnabled(false);
                        }
                        break done;
                    case 116:
                    case 117:
                        updateSprite();
                        break done;
                    case 120:
                        // Aiming item 3: up and down move the angle by 2, clamped to -75..75. 5
                        // throws it (105 or 106) and spends one, and 16 switches to the next
                        // stocked item.
                        if (Game.isKeyActive(1)) {
                            aimAngle -= 2;
                            Actor.moveTargetTo(posX + mirrorIfFlipped(bodyBox[2]), posY + bodyBox[1] / 2);
                        } else if (Game.isKeyActive(2)) {
                            aimAngle += 2;
                            Actor.moveTargetTo(posX + mirrorIfFlipped(bodyBox[2]), posY + bodyBox[1] / 2);
                        } else if (Game.isKeyDown(5)) {
                            counters[3][0]--;
                            setAction(105);
                            nextState = 54;
                            activeItemSlot = 0;
                        } else if (Game.isKeyDown(16)) {
                            if (counters[9][0] > 0) {
                                activeItemSlot = 9;
                                setAction(54);
                            } else if (counters[8][0] > 0) {
                                activeItemSlot = 8;
                                setAction(54);
                            } else {
                                activeItemSlot = 0;
                                setAction(54);
                            }
                        }
                        if (aimAngle < -75) {
                            aimAngle = -75;
                        }
                        if (aimAngle > 75) {
                            aimAngle = 75;
                        }
                        break done;
                    case 121:
                        if (Game.isKeyActive(1)) {
                            aimAngle -= 2;
                            Actor.moveTargetTo(posX + mirrorIfFlipped(bodyBox[2]), posY + bodyBox[1] / 2);
                        } else if (Game.isKeyActive(2)) {
                            aimAngle += 2;
                            Actor.moveTargetTo(posX + mirrorIfFlipped(bodyBox[2]), posY + bodyBox[1] / 2);
                        } else if (Game.isKeyDown(5)) {
                            activeItemSlot = 0;
                            counters[3][0]--;
                            setAction(106);
                            nextState = 49;
                        } else if (Game.isKeyDown(16)) {
                            if (counters[9][0] > 0) {
                                activeItemSlot = 9;
                                setAction(49);
                            } else if (counters[8][0] > 0) {
                                activeItemSlot = 8;
                                setAction(49);
                            } else {
                                activeItemSlot = 0;
                                setAction(49);
                            }
                        }
                        if (aimAngle < -75) {
                            aimAngle = -75;
                        }
                        if (aimAngle > 75) {
                            aimAngle = 75;
                        }
                        break done;
                    case 126:
                        // While key 5 is held, the animation holds at frame 11 with frameTicks 0.
                        // Otherwise it steps back to 10 with frameTicks 1. The command is queued on
                        // every pass either way.
                        if (animFrame == 11) {
                            animFrame--;
                            frameTicks = 1;
                            Game.queueCommand(19, 12, 7, posX - Game.cameraX + mirrorIfFlipped(50), posY - Game.scrollY, 0, 1, 2);
                            if (Game.isKeyDown(5)) {
                                animFrame++;
                                frameTicks = 0;
                            }
                        }
                        break done;
                    case 130:
                    case 131:
                    case 187:
                    case 188:
                        if (Game.isKeyDown(5)) {
                            // On the rope, 5 interacts, down lets go (133), and the side-up keys
                            // jump off with 132 into 195 in the swing's direction. Side taps raise
                            // or lower the boost.
                            if (action == 130) {
                                checkInteractions();
                                break done;
                            }
                        } else if (Game.isKeyDown(2)) {
                            if (action == 130) {
                                setAction(133);
                                nextState = 54;
                                break done;
                            }
                        } else if (Game.isKeyDown(7)) {
                            if (action == 131 || action == 187) {
                                facingLeft = true;
                                setAction(132);
                                nextState = 195;
                                break done;
                            }
                        } else if (Game.isKeyDown(9)) {
                            if (action == 131 || action == 188) {
                                facingLeft = false;
                                setAction(132);
                                nextState = 195;
                                break done;
                            }
                        } else if (Game.isKeyTapped(3)) {
                            // The first tap picks the direction. A tap the same way raises the
                            // level up to params[1] and 10, and the opposite way lowers it.
                            if (!boostChanged) {
                                if (boostDirection == 0 && ropeAnchor.params[1] > 0) {
                                    boostLevel = 1;
                                    boostDirection = -1;
                                    boostChanged = true;
                                } else if (boostDirection > 0) {
                                    if (boostLevel > 0) {
                                        boostChanged = true;
                                        boostLevel--;
                                    }
                                } else if (boostDirection < 0 && boostLevel < ropeAnchor.params[1] && boostLevel < 10) {
                                    boostChanged = true;
                                    boostLevel++;
                                }
                            }
                        } else if (Game.isKeyTapped(4)) {
                            if (!boostChanged) {
                                if (boostDirection == 0 && ropeAnchor.params[1] > 0) {
                                    boostLevel = 1;
                                    boostDirection = 1;
                                    boostChanged = true;
                                } else if (boostDirection > 0) {
                                    if (boostLevel < ropeAnchor.params[1] && boostLevel < 10) {
                                        boostLevel++;
                                        boostChanged = true;
                                    }
                                } else if (boostDirection < 0 && boostLevel > 0) {
                                    boostLevel--;
                                    boostChanged = true;
                                }
                            }
                        } else if (!Game.isAnyKeyDown() && counter++ > 30 && !boostChanged) {
                            counter = 0;
                            if (boostLevel > 0) {
                                boostLevel--;
                                boostChanged = true;
                            }
                        }
                        // The rope pose follows the boost: 130 at rest, 187 left, 188 right, 131
                        // with no direction.
                        if (boostLevel == 0) {
                            setAction(130);
                        } else if (boostDirection < 0) {
                            setAction(187);
                        } else if (boostDirection > 0) {
                            setAction(188);
                        } else {
                            setAction(131);
                        }
                        // The boost is applied only while velY is 0. For example, level 3 to the
                        // right gives velX 1500 and accelY -150. Level 0 also clears the direction,
                        // so the next tap picks a fresh one.
                        if (velY == 0 && boostChanged) {
                            boostChanged = false;
                            if (boostLevel == 0) {
                                velX = 0;
                                accelY = 0;
                                boostDirection = 0;
                            } else {
                                velX = 500 * boostLevel * boostDirection;
                                accelY = -50 * boostLevel;
                            }
                        }
                        // When velY reaches five times accelY, the bounce reverses. With accelY -150
                        // that is at -750: subtracting accelY gives -600, negation gives 600, and
                        // velX and boostDirection flip as well.
                        if (velY != 0 && velY == accelY * 5) {
                            velY -= accelY;
                            velY = -velY;
                            velX = -velX;
                            boostDirection = -boostDirection;
                        }
                        break done;
                    case 200:
                        // On the bomb, up or the side-up keys jump off with 194 into 195, first
                        // turning toward a side key. effectX records where the jump started.
                        if (Game.isKeyDown(1) || Game.isKeyDown(7) || Game.isKeyDown(9)) {
                            if (Game.isKeyDown(7) && !facingLeft || Game.isKeyDown(9) && facingLeft) {
                                facingLeft = !facingLeft;
                            }
                            effectX = posX;
                            setAction(194);
                            nextState = 195;
                        }
                        if (Game.isKeyDown(3) && !facingLeft || Game.isKeyDown(4) && facingLeft) {
                            facingLeft = !facingLeft;
                        }
                        break done;
                    case 201:
                    case 229:
                    case 230:
                    case 231:
                        {
                            switch (action) {
                                case 230:
                                    // In 230, a side key turns, and 5 ends with 231 into standing.
                                    if (Game.isKeyDown(3) && !facingLeft || Game.isKeyDown(4) && facingLeft) {
                                        facingLeft = !facingLeft;
                                        break;
                                    }
                                    if (Game.isKeyDown(5)) {
                                        setAction(231);
                                        nextState = 54;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 213:
                    case 214:
                        {
                            // In 213 and 214, a gap ahead drops into 214. Otherwise a tap in the
                            // facing direction continues with 213, and releasing settles into 214.
                            if (!tryFall(214)) {
                                if (!Game.isKeyTapped(3) && !Game.isKeyTapped(4)) {
                                    if (action == 213) {
                                        setAction(214);
                                    }
                                } else if (facingLeft == Game.isKeyTapped(3)) {
                                    setAction(213);
                                }
                            }
                            break done;
                        }
                    case 215:
                    case 216:
                    case 217:
                    case 218:
                        {
                            // Swimming: up climbs a ladder or ledge when one is in reach, or swims
                            // up (velY -1000). Down swims down, a side tap strokes that way, 5
                            // interacts and 215 at rest settles into 217.
                            if (Game.isKeyTapped(1)) {
                                airStartY = posY;
                                int hit;
                                if ((hit = findTileAlong(bodyBox[0] - 5, bodyBox[2] + 5, bodyBox[1], 2, false)) != -1) {
                                    setAction(70);
                                    nextState = -8;
                                    posX = hit / 20 * 20 + 10;
                                    fixedX = posX << 8;
                                    break done;
                                }
                                if (findLedge()) {
                                    setAction(62);
                                    nextState = 48;
                                    break done;
                                }
                                // The top edge plus 10 is compared with Game.waterLevel. Below the
                                // surface a tap swims up; exactly at the surface the ledge test
                                // below decides whether to climb out.
                                if (posY + bodyBox[1] + 10 > Game.waterLevel) {
                                    setAction(218);
                                    nextState = 216;
                                    velY = -1000;
                                } else if (posY + bodyBox[1] + 10 == Game.waterLevel) {
                                    int column = posX / 20;
                                    int row = (posY - 40) / 20;
                                    if ((Game.getTileAt(column * 20, row * 20 - 1) & ~0x3f) == 0
                                            && (Game.getTileAt((column + mirrorIfFlipped(1)) * 20, row * 20 - 1) & ~0x3f) != 0
                                            && (Game.getTileAt((column + mirrorIfFlipped(1)) * 20, (row - 1) * 20 - 1) & ~0x3f) == 0
                                            && (Game.getTileAt(column * 20, (row + 2) * 20 - 1) & ~0x3f) == 0
                                            && Game.getTileAt(column * 20, (row + 2) * 20 - 1) != 2) {
                                        // For example, column 4 and row 6 give climbX 90 and
                                        // climbY 156.
                                        climbX = column * 20 + 10;
                                        climbY = (row - 1) * 20 + 56;
                                        airStartY = anchorX = posY;
                                        setAction(62);
                                        nextState = 48;
                                    }
                                }
                            } else if (Game.isKeyTapped(2)) {
                                setAction(218);
                                nextState = 216;
                                velY = 1000;
                            } else if (Game.isKeyTapped(3)) {
                                startSwimStroke();
                                velX = -1000;
                                velY = 0;
                                facingLeft = true;
                            } else if (Game.isKeyTapped(4)) {
                                startSwimStroke();
                                velX = 1000;
                                velY = 0;
                                facingLeft = false;
                            } else if (Game.isKeyDown(5)) {
                                checkInteractions();
                            } else if (action == 215) {
                                velY = 0;
                                velX = 0;
                                setAction(217);
                                nextState = 216;
                            }
                            if (velY < 0 && posY + bodyBox[1] + 10 < Game.waterLevel) {
                                // Rising past the surface pins the top edge plus 10 to Game.waterLevel,
                                // which puts the swimmer in the exact-surface case above.
                                setPosition(posX, Game.waterLevel - (bodyBox[1] + 10));
                                setAction(216);
                            }
                            moveWithCollision();
                            // These checks run after moveWithCollision, so they test the new position.
                            if (velY <= 0 && (getTileAt(0, bodyBox[1] - 1) & ~0x3f) != 0) {
                                velY = -1000;
                                break done;
                            }
                            if (velY >= 0 && (getTileAt(0, bodyBox[3] + 1) & ~0x3f) != 0) {
                                velY = 1000;
                            }
                            break done;
                        }
                    case 219:
                    case 220:
                    case 221:
                    case 222:
                    case 223:
                    case 224:
                        {
                            switch (action) {
                                case 219:
                                case 220:
                                    // On the ledge crawl 219 and 220, a gap drops into 219. A side
                                    // tap toward the facing crawls (220), away turns (224). Key 6
                                    // with stock aims at 45 degrees (221 into 222).
                                    if (!tryFall(219)) {
                                        if (!Game.isKeyTapped(3) && !Game.isKeyTapped(4)) {
                                            if (action == 220) {
                                                setAction(219);
                                            }
                                        } else if (facingLeft != Game.isKeyTapped(3)) {
                                            setAction(224);
                                        } else {
                                            setAction(220);
                                        }
                                    }
                                    if (Game.isKeyDown(6) && counters[weaponIndex][0] > 0) {
                                        aimAngle = 45;
                                        setAction(221);
                                        nextState = 222;
                                    }
                                    break;
                                case 222:
                                    // Aiming at 222: 30..90 degrees mapped to frames by (90 -
                                    // aimAngle + 7) / 15. Aim 45 gives frame 3, and aim 90 gives
                                    // frame 0.
                                    if ((!Game.isKeyDown(3) && !Game.isKeyDown(7) && !Game.isKeyDown(13) || facingLeft)
                                            && (!Game.isKeyDown(4) && !Game.isKeyDown(9) && !Game.isKeyDown(15) || !facingLeft)) {
                                        if (Game.isKeyDown(3) && facingLeft || Game.isKeyDown(4) && !facingLeft || Game.isKeyDown(6)) {
                                            setAction(219);
                                            break;
                                        }
                                        adjustAim(30, 90, 30, 60);
                                        animFrame = (90 - aimAngle + 7) / 15;
                                        if (Game.isKeyDown(5)) {
                                            fillOffsetBounds();
                                            // fillOffsetBounds must run first, because the shot
                                            // starts at the centre of attackBox, mirrored to the
                                            // facing side.
                                            int startX = posX + mirrorIfFlipped((attackBox[0] + attackBox[2]) / 2);
                                            int startY = posY + (attackBox[1] + attackBox[3]) / 2;
                                            // The projectile is sent to a point 250 units along
                                            // the aim, 250 times getTrig shifted down by 8.
                                            int speedX = mirrorIfFlipped(Game.getTrig(aimAngle, true)) * 250;
                                            int speedY = -Game.getTrig(aimAngle, false) * 250;
                                            int dx = speedX >> 8;
                                            int dy = speedY >> 8;
                                            // The first projectile is reused only while its
                                            // phase is 0; otherwise the second one is
                                            // launched.
                                            if (anchor != null) {
                                                if (anchor.phase == 0) {
                                                    anchor.setPosition(startX, startY);
                                                    anchor.targetX2 = startX + dx;
                                                    anchor.targetY = startY + dy;
                                                    anchor.setPhase(2);
                                                } else {
                                                    secondProjectile.setPosition(startX, startY);
                                                    secondProjectile.targetX2 = startX + dx;
                                                    secondProjectile.targetY = startY + dy;
                                                    secondProjectile.setPhase(2);
                                                }
                                            }
                                            // The aim frame is saved before setAction runs and
                                            // scaled by 6, so aim frame 2 starts the shot at frame
                                            // 12.
                                            int frame = animFrame;
                                            setAction(223);
                                            nextState = 219;
                                            animFrame = frame * 6;
                                        }
                                        break;
                                    }
                                    // A key away from the facing turns (224) back into the aim.
                                    setAction(224);
                                    nextState = 222;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 225:
                        startAlert();
                        break done;
                    case 232:
                    case 234:
                        {
                            switch (action) {
                                case 232:
                                case 234:
                                    {
                                        // In the holds 232 and 234, any key press or tap lets go
                                        // through tryInteract(false).
                                        if (!Game.isAnyKeyDown() && !Game.isAnyKeyTapped()) {
                                            break;
                                        }
                                        tryInteract(false);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 249:
                        if (!tryStep()) {
                            break;
                        }
                        break done;
                    case 275:
                        if ((!Game.isKeyDown(3) && !Game.isKeyDown(7) && !Game.isKeyDown(13) || facingLeft)
                                && (!Game.isKeyDown(4) && !Game.isKeyDown(9) && !Game.isKeyDown(15) || !facingLeft)) {
                            // Aiming while carrying: toward the facing puts the gun down (277),
                            // key 6 returns to the earlier weapon and the carry (33), and
                            // otherwise the aim moves and 5 fires.
                            if (Game.isKeyDown(3) && facingLeft || Game.isKeyDown(4) && !facingLeft) {
                                if (action == 275) {
                                    setAction(277);
                                    pending.setPhase(263);
                                }
                                break done;
                            }
                            if (Game.isKeyDown(6)) {
                                if (previousWeapon != 1) {
                                    // previousWeapon holds the weapon to go back to; selectWeapon is
                                    // skipped when it is already 1.
                                    selectWeapon(previousWeapon);
                                }
                                setAction(33);
                                pending.setPhase(262);
                                break done;
                            }
                            adjustAim(30, 150, 45, 135);
                            pending.setPhase(262);
                            animFrame = (aimAngle - 30 + 10) / 20;
                            if (!Game.isKeyDown(5) && (weaponIndex != 6 || !Game.isKeyActive(5))) {
                                break done;
                            }
                            fireWeapon(action);
                            break done;
                        }
                        if (action == 275) {
                            setAction(279);
                            nextState = 275;
                            adjustAim(30, 150, 45, 135);
                        }
                        break done;
                    case 277:
                        aimAngle = 90;
                        // In 277 a gap drops the enemy, and otherwise chooseTransition turns
                        // (279), walks (277) or aims (275).
                        if (tryFall(33)) {
                            setAction(34);
                            nextState = 54;
                            pending.onInteract(this, 14, 100);
                            pending = null;
                            break done;
                        }
                        chooseTransition(279, 277, 275);
                        break done;
                    case 287:
                    case 288:
                        // On frame 6 of the drop 287 or 288, the counts are set to 5 when
                        // positive, and the game changes to screen 1. An empty slot 8 is
                        // deselected.
                        if (animFrame == 6) {
                            Game.dropCount = Game.dropCount > 0 ? 5 : 0;
                            Game.bestScore = Game.bestScore > 0 ? 5 : 0;
                            Game.setScreen(1);
                            if (counters[8][0] <= 0) {
                                activeItemSlot = 0;
                            }
                        }
                        break done;
                    default:
                        break done;
                }
                // Walking with no catch, choice or pickup: step up onto the ledge (55), key 5
                // interacts, a key toward the facing steps or walks, away turns (59 into 40), and
                // no key rests (249 into 54).
                if (!tryCatch() && !startPendingAction() && !tryPickUpSprite()) {
                    if (!tryLedgeClimb(55)) {
                        if (Game.isKeyDown(5)) {
                            checkInteractions();
                        } else if (Game.isKeyActive(3) && facingLeft || Game.isKeyActive(4) && !facingLeft) {
                            if (!tryStep()) {
                                setAction(40);
                                startWalking();
                            }
                        } else if (Game.isKeyActive(3) && !facingLeft || Game.isKeyActive(4) && facingLeft) {
                            setAction(59);
                            nextState = 40;
                        } else {
                            setAction(249);
                            nextState = 54;
                        }
                    } else {
                        setAction(55);
                    }
                }
                break done;
            }
            // Input while carrying an object
            if (!tryFall(33)) {
                // Carrying: walk or turn with the key. 5 drops the enemy on an empty floor ahead
                // or throws it otherwise, and 6 aims weapon 1 (278 into 275) while it has stock.
                chooseTransition(90, 35, 33);
            }
            if (Game.isKeyDown(5)) {
                if (getTileAt(bodyBox[2] + 10, 1) == 0) {
                    setAction(34);
                    nextState = 54;
                    pending.onInteract(this, 14, 100);
                    pending = null;
                } else {
                    throwCarried();
                }
            } else if (Game.isKeyDown(6) && weaponIndex != 8 && counters[1][0] > 0) {
                if (weaponIndex != 1) {
                    selectWeapon(1);
                } else {
                    previousWeapon = weaponIndex;
                }
                aimAngle = 90;
                setAction(278);
                nextState = 275;
                pending.setPhase(262);
            }
        }
        // idleFrames counts frames in 55, or in 3 while moving down.
        if (action != 55 && (action != 3 || velY <= 0)) {
            idleFrames = 0;
        } else {
            idleFrames++;
        }
        if (action != 54 && (action != -5 || animFrame == 3)) {
            fallFrames = 0;
            return;
        }
        fallFrames++;
    }
    // Per-frame handling of the sprite held in blocker; hitCount selects the mode.
    private void updateBehavior2() {
        flickTimer = 0;
        carryOffset = 0;

        // With no blocker, a push in progress (hitCount 2) ends by stepping 20 back and playing 87
        // into 86.
        if (blocker == null) {
            if (hitCount == 2) {
                Game.updateState();
                snapYToGrid();
                setPosition(posX - mirrorIfFlipped(20), posY);
                setAction(87);
                nextState = 86;
            }
            hitCount = 0;
            return;
        }

        if (hitCount == 1) {
            if (blocker.isAbovePlayer()) {
                // Holding toward a blocker that cannot walk further counts charge frames, and 5
                // sets it straight to 4. Any pose but the standing, walking and swimming ones
                // clears it.
                if ((Game.isKeyActive(3) && blocker.posX < posX && !blocker.canWalkFrom(1, -1)) || (Game.isKeyActive(4) && blocker.posX > posX && !blocker.canWalkFrom(-1, 1))) {
                    charge++;
                } else if (Game.isKeyDown(5)) {
                    charge = 4;
                } else {
                    charge = 0;
                }

                if (action != 54 && action != 40 && action != 55 && action != 292 && action != 58 && action != 86 && action != 215 && action != 216 && action != 218) {
                    charge = 0;
                }

                // After three frames the push 29 starts beside the blocker and hitCount becomes 2.
                if (charge >= 3) {
                    setAction(29);
                    setPosition(blocker.posX - mirrorIfFlipped(20 + bodyBox[2]), posY);
                    snapXToGrid();
                    counter = 0;
                    nextState = 29;
                    hitCount = 2;
                    return;
                }
            } else if (blocker.isHittingPlayer(0)) {
                hitCount = 4;
                blocker.onInteract(this, 25, 100);
            }
        } else if (hitCount == 4) {
            // Once the blocker moves down, the hold ends. A strike as it goes knocks the fighter
            // into a fall with anchorX 0.
            if (blocker.velY > 0) {
                if (blocker.isHittingPlayer(1)) {
                    setAction(31);
                    anchorX = 0;
                }
                hitCount = 0;
                blocker = null;
            }
        } else if (hitCount == 2) {
            if (action == 29 && Game.isKeyActive(5)) {
                counter++;
            }

            // Holding key 5 for more than 5 frames in action 29 switches to 191. Once animDone is
            // set there, mode 7 starts.
            if (counter > 5) {
                setAction(191);
            }

            if (counter > 5) {
                if (action == 191 && animDone) {
                    counter = 0;

                    setAction(192);
                    hitCount = 7;
                    charge = 0;

                    return;
                }
            } else if (((Game.isKeyDown(5) || (!Game.isKeyActive(3) && !Game.isKeyActive(4) && charge <= 3)) && (action == 29 || Actor.player.action == 26))) {
                charge = 0;

                setAction(54);
                setPosition(blocker.posX - mirrorIfFlipped(20 + bodyBox[2]), posY);
                blocker = null;
                hitCount = 0;

                return;
            }

            // Up climbs onto a two-tile step ahead (44), ending the push.
            if (Game.isKeyDown(1)) {
                if (action != 191 && ((getTileAt(bodyBox[2] + 9, -40) & ~0x3F) == 0) && ((getTileAt(bodyBox[2] + 9, -20) & ~0x3F) != 0) && ((getTileAt(bodyBox[2] + 9, 0) & ~0x3F) != 0) && ((getTileAt(bodyBox[2] + 9 - 20, 0) & ~0x3F) == 0) && (getTileAt(bodyBox[2] + 9, -60) != 4) && ((getTileAt(bodyBox[2] + 9, -60) & ~0x3F) == 0)) {
                    setPosition(posX - mirrorIfFlipped(1), posY);
                    snapYToGrid();

                    setAction(44);
                    nextState = 54;
                    charge = 0;
                    blocker = null;
                    hitCount = 0;

                    return;
                }
            }

            // A blocker back in phase 0 ends the push.
            if (blocker.phase == 0) {
                setAction(54);
                setPosition(blocker.posX - mirrorIfFlipped(20 + bodyBox[2]), posY);
                blocker = null;
                hitCount = 0;

                return;
            }

            if (action == 29 || action == 26) {
                if (blocker != null) {
                    // Side taps push (30) or pull (27). The blocker's low byte of flags picks the
                    // animation it plays, and it takes phase 2.
                    if (!facingLeft) {
                        if (Game.isKeyTapped(3)) {
                            setAction(27);
                            nextState = 26;
                            counter = 0;
                        } else if (Game.isKeyTapped(4)) {
                            setAction(30);
                            nextState = 29;
                            counter = 0;
                        }
                    } else if (Game.isKeyTapped(4)) {
                        setAction(27);
                        nextState = 26;
                        counter = 0;
                    } else if (Game.isKeyTapped(3)) {
                        setAction(30);
                        nextState = 29;
                        counter = 0;
                    }

                    if ((action == 30 && facingLeft) || (action == 27 && !facingLeft)) {
                        if ((blocker.flags & 0xff) == 3) {
                            blocker.setAction(18);
                        } else if ((blocker.flags & 0xff) == 2) {
                            blocker.setAction(16);
                        } else {
                            blocker.setAction(14);
                        }

                        blocker.animFrame = 0;
                        blocker.setPhase(2);
                    }

                    if ((action == 30 && !facingLeft) || (action == 27 && facingLeft)) {
                        if ((blocker.flags & 0xff) == 3) {
                            blocker.setAction(17);
                        } else if ((blocker.flags & 0xff) == 2) {
                            blocker.setAction(15);
                        } else {
                            blocker.setAction(13);
                        }

                        blocker.animFrame = 0;
                        blocker.setPhase(2);
                    }
                }
            }
        } else if (hitCount == 6) {
            // Riding (hitCount 6): the fighter follows a moving blocker and is moved back one cell
            // on hitting a wall. Key 5 on a still blocker arms it (phase 7) with action 180.
            // Drifting 20 or more away ends the ride with a fall.
            if (blocker != null && Math.abs(posX - blocker.posX) < 20) {
                if (action == 54 || action == 49 || action == 51 || action == -3 || action == 59 || action == 60 || action == 86 || action == 180) {
                    if (Game.isKeyDown(5) && blocker.velX == 0) {
                        blocker.hasArmor = true;
                        blocker.actionType = 0;
                        blocker.setPhase(7);

                        if (blocker.velX > 0 && !facingLeft) {
                            turnAround();
                        }

                        setAction(180);
                        nextState = 54;
                    }

                    if (blocker.velX != 0) {
                        posX = blocker.posX;
                        setPosition(posX, posY);

                        if (Game.isKeyDown(1)) {
                            if (blocker.velX > 0 && facingLeft) {
                                turnAround();
                            }

                            handleKeyInput();
                        }
                    }

                    if ((getTileAtFacing(bodyBox[2] + 1, bodyBox[1], false) & ~0x3F) != 0 || (getTileAtFacing(bodyBox[2] + 1, bodyBox[3], false) & ~0x3F) != 0) {
                        moveToPrevTile(true);
                    }
                }
            } else if (Math.abs(posX - blocker.posX) >= 20) {
                setAction(31);
                hitCount = 0;
            }
        }

        // The offsets are applied only when the blocker strikes the fighter in a hold or ride.
        if ((hitCount == 1 || hitCount == 6) && blocker.isHittingPlayer(1)) {
            if ((blocker.action == 2 || blocker.action == 20) && blocker.bodyBox[0] + blocker.bodyBox[2] != 0) {
                carryOffset = (blocker.bodyBox[0] + blocker.bodyBox[2] >> 1);
            }

            if ((blocker.action == 7 || blocker.action == 8) && blocker.bodyBox[1] - blocker.attackBox[1] != blocker.attackBox[3] - blocker.bodyBox[3]) {
                // Top inset minus bottom inset between the two bound sets; insets of 6 and 2 give 4.
                flickTimer = (blocker.bodyBox[1] - blocker.attackBox[1]) - (blocker.attackBox[3] - blocker.bodyBox[3]);
            }
        }
    }
    /**
     * Starts a hold on the grabbed actor: hitCount 1 and the charge counter cleared.
     */
    final void startGrab(Actor grabbed) {
        blocker = grabbed;
        hitCount = 1;
        charge = 0;
    }
    /**
     * Starts a ride on the attacker: hitCount 6 and the charge counter cleared.
     */
    final void startAttack(Actor attacker) {
        blocker = attacker;
        hitCount = 6;
        charge = 0;
    }
    /**
     * Fires the current weapon unless the cooldown is running (15 frames for weapon 5, 2 for 6, 10
     * otherwise). It casts a ray of the weapon's shot length along aimAngle and saves the hit for
     * the follow-up case in updateAi. It then plays the shot pose and notifies neighbours.
     */
    private void fireWeapon(int nextAction) {
        if (cooldown > 0) {
            return;
        }

        if (weaponIndex == 5) {
            cooldown = 15;
        } else if (weaponIndex == 6) {
            cooldown = 2;
        } else {
            cooldown = 10;
        }

        Game.playLoopingSfx((weaponIndex == 1) ? 14 : 23);

        int variant = 0;

        // From standing, variant 1 means the shot follows 42 or 77. From crouching, it follows 73
        // or 78. The first shot pose uses it as its frame.
        if (nextAction == 54) {
            if (prevAction == 42 || prevAction == 77) {
                variant = 1;
            }

            setAction(0);
        } else if (nextAction == 49) {
            if (prevAction == 73 || prevAction == 78) {
                variant = 1;
            }

            setAction(74);
        }

        // The aim frame sets the bounds that the muzzle comes from. For example, aim 90 gives
        // frame 3.
        animFrame = (aimAngle - 30 + 10) / 20;

        // Take the bounds from the weapon's own sprite, then restore the animation.
        int savedAnim = animAction;
        int weaponAnim;

        if ((weaponAnim = weaponSprite()) != -1) {
            animAction = weaponAnim;
        }

        fillOffsetBounds();

        animAction = savedAnim;

        int centerX = posX + mirrorIfFlipped(attackBox[0] + attackBox[2] >> 1);
        int centerY = posY + (attackBox[1] + attackBox[3] >> 1);

        castRay(centerX << 8, centerY << 8, centerX + ((mirrorIfFlipped(Game.getTrig(aimAngle, true)) * counters[weaponIndex][1]) >> 8) << 8, centerY + ((-Game.getTrig(aimAngle, false) * counters[weaponIndex][1]) >> 8) << 8);

        if (nextAction == 0 || nextAction == 54) {
            setAction(43);
        } else if (nextAction == 74 || nextAction == 49) {
            setAction(75);
        } else if (nextAction == 275 || nextAction == 33) {
            setAction(276);
        }

        struckIndex = Actor.traceHitIndex;
        shotStartX = centerX;
        shotStartY = centerY;
        targetPosX = Actor.traceX;
        targetPosY = Actor.traceY;
        // Repeating shot poses use twice the aim frame, so aim 90 gives frame 6.
        animFrame = ((aimAngle - 30 + 10) / 20) << 1;

        // A first shot from standing or crouching plays 42 or 73 with the variant frame, and
        // returns to -5 or -3.
        if (nextAction == 54) {
            setAction(42);
            animFrame = variant;
            nextAction = -5;
        } else if (nextAction == 49) {
            setAction(73);
            animFrame = variant;
            nextAction = -3;
        }

        nextState = nextAction;

        notifyNeighbors(1, 2);
    }
    /**
     * Switches weapon: to index when it has stock (or with cheats), or to the next with -1. When
     * the current weapon holds all the stock of weapons 1, 5, 6 and 7, nothing changes. Cheats
     * cycle 1, 5, 6, 7, and without them the cycle is 1, 5, 6, skipping empty ones.
     */
    private void selectWeapon(int index) {
        int total;
        if ((total = counters[1][0] + counters[7][0] + counters[5][0] + counters[6][0]) == counters[weaponIndex][0]) {
            return;
        }

        // The bonus timer and frames 15 to 22 of sprite 13 are set before the checks, so they
        // change even when no switch follows.
        Game.bonusTimer = 6;

        for (int slot = 15; slot <= 22; slot++) {
            Game.sprites[13].setFrame(slot);
        }

        previousWeapon = weaponIndex;

        // While disguised or with weapon 0 no switch happens, but previousWeapon and the slot release
        // above have already taken effect.
        if (disguised || weaponIndex == 0) {
            return;
        }

        if (index != -1) {
            if (Game.cheatState != 0 || counters[index][0] > 0) {
                weaponIndex = index;
            }
        } else {
            if (Game.cheatState != 0) {
                if (weaponIndex == 1) {
                    weaponIndex = 5;
                } else if (weaponIndex == 5 || weaponIndex == 6) {
                    weaponIndex++;
                } else if (weaponIndex == 7) {
                    weaponIndex = 1;
                }
            } else {
                // Skip weapons without ammo.
                int nextIdx = nextWeapon(weaponIndex);

                // Weapon 7 is not in the normal cycle, so nextWeapon returns it unchanged and the
                // loop stops at once.
                while (nextIdx != weaponIndex && counters[nextIdx][0] <= 0) {
                    nextIdx = nextWeapon(nextIdx);
                }

                weaponIndex = nextIdx;
            }
        }
    }
    /**
     * Next weapon in the order 1, 5, 6, 1; any other weapon maps to itself.
     */
    private static int nextWeapon(int weapon) {
        if (weapon == 1) {
            return 5;
        }

        if (weapon == 5) {
            return 6;
        }

        if (weapon == 6) {
            return 1;
        }

        return weapon;
    }
    /**
     * Returns the weapon-specific animation for the current pose, or -1. Weapons 5 and 6 use 252
     * to 261 and weapon 7 uses 262 to 269. Only the poses 0, 42, 43, 73, 74, 75, 77 and 78 map.
     */
    private int weaponSprite() {
        if (weaponIndex == 5) {
            shotDirection = -1;
        } else if (weaponIndex == 6) {
            shotDirection = 1;
        } else if (weaponIndex == 7) {
            switch (animAction) {
                case 0:
                    return 262;
                case 42:
                    return 263;
                case 43:
                    return 264;
                case 73:
                    return 265;
                case 74:
                    return 266;
                case 75:
                    return 267;
                case 77:
                    return 268;
                case 78:
                    return 269;
            }

            return -1;
        } else {
            return -1;
        }

        switch (animAction) {
            case 0:
                return 252;
            case 42:
                return 253;
            case 43:
                return 254;
            case 73:
                return 257;
            case 74:
                return 258;
            case 75:
                return 259;
            case 77:
                return 260;
            case 78:
                return 261;
        }

        return -1;
    }
    /**
     * Cheat loadout: weapon 7 selected, and weapons 7, 5, 6 and 1 at 99 with their usual shot
     * lengths.
     */
    private void resetWeapons() {
        weaponIndex = 7;

        counters[this.weaponIndex][1] = 320;
        counters[this.weaponIndex][0] = 99;

        counters[5][1] = 240;
        counters[5][0] = 99;

        counters[6][1] = 320;
        counters[6][0] = 99;

        counters[1][1] = 320;
        counters[1][0] = 99;

        cursorIndices = new int[3];

        // Collects up to three state-103 sprites whose params[0] names the player. Entries not
        // filled stay 0.
        for (int i = 0, kept = 0; i < Actor.count; i++) {
            if (Actor.sprites[i].state == 103 && Actor.sprites[Actor.sprites[i].params[0]] == Actor.player) {
                cursorIndices[kept] = i;
                if (++kept >= 3) {
                    return;
                }
            }
        }
    }
    final void updateHitBox() {
        // Clears the bubble.
        bubbleIcon = -1;
    }
    /**
     * True while the bubble countdown is running or done (0 or more).
     */
    final boolean isFiring() {
        if (bubbleIcon >= 0) {
            return true;
        }

        return false;
    }
    /**
     * A pending request (-2) starts the countdown at 0, and any other state sets it to 20 at once.
     */
    final void snapToGrid() {
        if (bubbleIcon == -2) {
            bubbleIcon = 0;
            return;
        }

        bubbleIcon = 20;
    }
    /**
     * Input in 116 and 117: side taps walk or turn, and tryLedgeClimb wins. A state 10 or 11 enemy
     * touched with no timer running and nothing linked marks the ammo as counted. Other keys go to
     * updateAlert and may request the bubble.
     */
    private void updateSprite() {
        if (!tryLedgeClimb(116)) {
            if ((Game.isKeyTapped(3) && facingLeft) || (Game.isKeyTapped(4) && !facingLeft)) {
                setAction(117);
            } else if ((Game.isKeyTapped(3) && !facingLeft) || (Game.isKeyTapped(4) && facingLeft)) {
                facingLeft = !facingLeft;

                setAction(116);
            } else if (action == 117) {
                setAction(116);
            }
        }

        if (!hasLinkedSprites() && !Game.isTimerRunning()) {
            check:
            for (int i = 0; i < Actor.enemyCount; i++) {
                Actor candidate;

                switch ((candidate = Actor.enemies[i]).state) {
                    case 10:
                    case 11:
                        if (collidesWith(candidate)) {
                            Game.setAmmoCounted(true);
                            break check;
                        }
                }
            }
        }

        if (Game.isAnyKeyDown() && !Game.isKeyTapped(3) && !Game.isKeyTapped(4)) {
            updateAlert();

            if (attached == null && bubbleIcon != -1 && (allySprite == null || allySprite.state != 29) && action != 116 && action != 117) {
                bubbleIcon = -2;
            }
        }
    }
    // Counts bubbleIcon up to 20, then switches to action 115 once.
    private boolean tickFuse() {
        if (bubbleIcon == 20) {
            setAction(115);
            nextState = 116;
            bubbleIcon = 21;

            return true;
        }

        if (bubbleIcon < 20 && bubbleIcon >= 0) {
            bubbleIcon++;
        }

        return false;
    }
    /**
     * Turning and stepping in 57 and 137, after the ledge check.
     */
    private void drawBody() {
        if (!tryLedgeClimb(57)) {
            if ((Game.isKeyTapped(3) && facingLeft) || (Game.isKeyTapped(4) && !facingLeft)) {
                setAction(137);
            } else if (action == 137) {
                setAction(57);
            }
        }
    }
    /**
     * A findTarget(13) hit switches to 57, or keeps 57 or 137, and returns true.
     */
    private boolean tryCatch() {
        int hit;

        if ((hit = findTarget(13, 0, 0)) != -1) {
            if (action != 57 && action != 137) {
                setAction(57);
            }

            return true;
        }

        return false;
    }
    /**
     * Struggle and clamber input: 5 adds to the struggle timer. In 149 and 283, up climbs (150 or
     * 286), and down or 20 frames falls. 150 ends on a ladder or a rope, and 286 ends in 156.
     */
    private void updateFollowers() {
        if (action == 65 || action == 285) {
            if (Game.isKeyDown(5)) {
                struggleTimer += 5;
            }

            Game.queueCommand(19, 12, 7, posX - Game.cameraX, posY - Game.scrollY - 50, 0, 1, 2);

            return;
        }

        if (action == 149) {
            counter++;

            if (Game.isKeyDown(1)) {
                setAction(150);
            } else if (Game.isKeyDown(2) || counter > 20) {
                counter = 0;

                setAction(31);
                airStartY = anchorX = posY;
            }

            Game.queueCommand(6, posX - Game.cameraX, posY - Game.scrollY - 20, 20, counter, 0, 1, 1);
            Game.queueCommand(19, 12, 4, posX - Game.cameraX, posY - Game.scrollY - 50, 0, 1, 2);

            return;
        }

        if (action == 150) {
            if (animDone) {
                if (getTileAt(0, bodyBox[3]) == 2) {
                    setAction(63);
                    nextState = -8;
                } else {
                    setAction(83);
                }
            }

            return;
        }

        if (action == 283) {
            counter++;

            if (Game.isKeyDown(1)) {
                setAction(286);
                setPosition(posX, posY + bodyBox[1]);
                nextState = -1;
            } else if (Game.isKeyDown(2) || counter > 20) {
                counter = 0;

                setAction(31);
                airStartY = anchorX = posY;
            }

            Game.queueCommand(6, posX - Game.cameraX, posY - Game.scrollY - 20, 20, counter, 0, 1, 1);
            Game.queueCommand(19, 12, 4, posX - Game.cameraX, posY - Game.scrollY - 50, 0, 1, 2);

            return;
        }

        if (action == 286) {
            if (animDone) {
                setAction(156);
            }
        }
    }
    /**
     * True in the bar and hang actions 6, 8, 9, 11, 12, 13, -7 and -9, where a code-5 hit can
     * knock the fighter off.
     */
    final boolean isAttackState() {
        if (action == 9 || action == 12 || action == 13 || action == 11 || action == -7 || action == -9 || action == 8 || action == 6) {
            return true;
        }

        return false;
    }
    private void wander() {
        switch (action) {
            default:
                break;

            case 225: {
                // In action 225, struggleTimer falls by 1 per frame and startAlert adds 5 per key 5
                // press. Above 20, the wall sprite is released and action 226 plays; reaching 0
                // returns to action 54.
                if (struggleTimer > 20) {
                    wall.setPhase(2);

                    struggleTimer = -1;

                    setAction(226);
                    nextState = 54;
                    wall = null;
                }

                if (struggleTimer == 0) {
                    setAction(54);
                    wall = null;
                }

                if (struggleTimer > 0) {
                    Game.queueCommand(6, posX - Game.cameraX + 5, posY - Game.scrollY - 5, 40, struggleTimer << 1, 0, 1, 1);
                    Game.queueCommand(19, 12, 7, posX - Game.cameraX, posY - Game.scrollY - 30, 0, 1, 2);
                    struggleTimer--;
                }
            } break;
        }
    }
    private void startAlert() {
        switch (action) {
            default:
                break;

            case 225: {
                if (Game.isKeyDown(5)) {
                    struggleTimer += 5;
                }
            } break;
        }
    }
    // Drops the sprite through the floor when the tiles below allow it.
    private void dropThrough(boolean unused) {
        updateScreenBounds();

        if ((getTileAt(0, 20 + bodyBox[3]) & ~0x3F) != 0) {
            return;
        }

        updateBoundsForFrame(54, 0);

        if (
                (getTileAt(bodyBox[2], 40) & ~0x3F) == 0 &&
                        (getTileAt(bodyBox[0], 40) & ~0x3F) == 0 &&
                        (getTileAt(0, 60) & ~0x3F) != 0
        ) {
            resetSlide();

            setAction(7);
            nextState = 54;
        } else {
            updateBoundsForFrame(31, 0);

            if (
                    (getTileAt(bodyBox[2], 60) & ~0x3F) == 0 &&
                            (getTileAt(bodyBox[0], 60) & ~0x3F) == 0
            ) {
                setAction(6);
                nextState = 31;

                posY += 60;

                fixedX = posX << 8;
                fixedY = posY << 8;
            }
        }

        // Refilled because updateBoundsForFrame replaced the bounds during the tests.
        updateScreenBounds();
    }
    /**
     * Only action 224 acts here: when it ends, the fighter turns and plays its queued action, or
     * 219 with none queued, then tries a ledge step.
     */
    private void clearAlert() {
        switch (action) {
            case 219:
            case 220:
                return;

            case 221:
                return;

            case 222:
            case 223:
                return;

            case 224: {
                if (animDone) {
                    turnAround();

                    if (nextState < 0) {
                        setAction(219);
                    } else {
                        setAction(nextState);
                    }

                    tryLedgeClimb(219);
                }
            } break;

            default:
                break;
        }
    }
    // Updates the aim angle (keys 7/9 and 13/15 set it directly, keys 1/2 adjust it).
    private void adjustAim(int unused, int maxAim, int fixedAim, int snapAim) {
        if (Game.isKeyDown(7) || Game.isKeyDown(9)) {
            aimAngle = fixedAim;
        } else if (Game.isKeyDown(13) || Game.isKeyDown(15)) {
            aimAngle = snapAim;
        } else {
            if (Game.isKeyDown(1)) {
                aimAngle -= 2;
                aimSpeed = -2;
            } else if (Game.isKeyDown(2)) {
                aimAngle += 2;
                aimSpeed = 2;
            } else if (Game.isKeyActive(1)) { // accelerate while held
                aimAngle += aimSpeed;

                aimSpeed--;
                aimSpeed = Math.max(aimSpeed, -6);
            } else if (Game.isKeyActive(2)) {
                aimAngle += aimSpeed;

                aimSpeed++;
                aimSpeed = Math.min(aimSpeed, 6);
            } else if (Game.isKeyReleased(1) || Game.isKeyReleased(2)) {
                aimSpeed = 0;
            }
        }

        if (aimAngle < 30) {
            aimAngle = 30;
        }

        if (aimAngle > maxAim) {
            aimAngle = maxAim;
        }
    }
    // Sets up the action sequence in comboMoves for the given kind and attaches the partner sprite.
    private void startCombo(Actor partner, int kind) {
        int stopsMusic = 0;

        comboStep = 0;
        inCombo = true;
        attackStyle = 1;

        // Entries not used by a kind stay -1, so the stage checks in updateAi and updatePath never
        // match them.
        for (int i = 0; i < 20; i++) {
            comboMoves[i] = -1;
        }

        if (kind == 144) {
            comboMoves[0] = 144;

            comboMoves[1] = 70;
            comboMoves[2] = 145;
            comboMoves[3] = 71;
            comboMoves[4] = 147;
            comboMoves[5] = 8;

            stopsMusic = 1;

            comboMoves[10] = 146;
            comboMoves[11] = 72;
        } else if (kind == 157) {
            comboMoves[0] = 157;

            comboMoves[1] = 79;
            comboMoves[2] = 158;
            comboMoves[3] = 80;
            comboMoves[4] = 159;
            comboMoves[5] = 81;
            comboMoves[6] = 160;
            comboMoves[7] = 82;
            comboMoves[8] = 165;
            comboMoves[9] = 33;

            // attackStyle 2 goes with the sequences that fill entries up to 17. It sets how many
            // random entries comboKeys gets on tab 1.
            attackStyle = 2;

            comboMoves[10] = 161;
            comboMoves[11] = 83;
            comboMoves[12] = 162;
            comboMoves[13] = 84;
            comboMoves[14] = 163;
            comboMoves[15] = 0;
            comboMoves[16] = 164;
            comboMoves[17] = 45;
        } else if (kind == 270) {
            comboMoves[0] = 270;

            comboMoves[1] = 97;
            comboMoves[2] = 100;
            comboMoves[3] = 53;
            comboMoves[4] = 101;
            comboMoves[5] = 38;

            comboMoves[10] = 102;
            comboMoves[11] = 55;
        } else if (kind == 99) {
            comboMoves[0] = 99;

            comboMoves[1] = 52;
            comboMoves[2] = 100;
            comboMoves[3] = 53;
            comboMoves[4] = 101;
            comboMoves[5] = 37;

            stopsMusic = 1;

            comboMoves[10] = 102;
            comboMoves[11] = 55;
        } else if (kind == 251) {
            // Kind 251 gets the long two-step sequence only when a state-42 actor is within 160
            // pixels sideways and less than 224 below.
            int nearby = 0;

            for (int i = 0; i < Actor.enemyCount; i++) {
                Actor other;

                if ((other = Actor.enemies[i]).state == 42) {
                    if (Math.abs(other.posX - posX) < 160 && other.posY - posY < 224) {
                        nearby = 1;
                        break;
                    }
                }
            }

            if (nearby != 0) {
                setPosition(posX + mirrorIfFlipped(12), posY);

                comboMoves[0] = 251;

                comboMoves[1] = 96;
                comboMoves[2] = 122;
                comboMoves[3] = 66;
                comboMoves[4] = 177;
                comboMoves[5] = 88;
                comboMoves[6] = 178;
                comboMoves[7] = 89;
                comboMoves[8] = 179;
                comboMoves[9] = 43;

                attackStyle = 2;

                comboMoves[10] = 123;
                comboMoves[11] = 67;
                comboMoves[12] = 272;
                comboMoves[13] = 100;
                comboMoves[14] = 273;
                comboMoves[15] = 101;
                comboMoves[16] = 124;
                comboMoves[17] = 1;
            } else {
                comboMoves[0] = 251;

                comboMoves[1] = 96;
                comboMoves[2] = 122;
                comboMoves[3] = 66;
                comboMoves[4] = 124;
                comboMoves[5] = 1;

                comboMoves[10] = 123;
                comboMoves[11] = 67;
            }
        } else if (kind == 151) {
            comboMoves[0] = 151;

            comboMoves[1] = 75;
            comboMoves[2] = 152;
            comboMoves[3] = 76;
            comboMoves[4] = 153;
            comboMoves[5] = 42;

            stopsMusic = 1;
            comboMoves[10] = 154;
            comboMoves[11] = 78;
        }

        setAction(comboMoves[0]);

        if (stopsMusic != 0) {
            Game.setMusicEnabled(false);
            super.mode = 2;
        }

        pending = partner;

        pending.visible = false;
        pending.onStepStart(comboMoves[1]);

        pending.facingLeft = facingLeft;
        pending.setPosition(posX, pending.posY);

        Game.toggleMusic();

        for (int i = 0; i < 5; i++) {
            if (Game.selectedTab == 0) {
                comboKeys[i] = 0;
            } else if (Game.selectedTab >= 2) {
                comboKeys[i] = Game.randomRange(0, 4);
            } else {
                if (i < 1) {
                    comboKeys[i] = 0;
                } else if (i < attackStyle + 1) {
                    comboKeys[i] = Game.randomRange(1, 4);
                } else {
                    comboKeys[i] = -1;
                }
            }

            comboFrames[i] = 0;
        }

        comboIndex = 0;
        counter = 0;
        // -1 hides the prompt until the first window opens, after comboMoves[0] ends.
        comboPhase = -1;
    }
    /**
     * Awards ammo for a combo code: without cheats, 1 gives weapon 5 eight shots, 2 gives weapon 6
     * thirty, and 3 gives weapon 1 ten; an empty weapon is selected. Code 4 adds one item 8 even
     * with cheats. Each queues a message and caps the count at 99, so 95 + 8 becomes 99.
     */
    private void notifyAllies(int code) {
        int slot = -1;

        if (Game.cheatState == 0) {
            if (code == 1) {
                slot = 5;

                Game.queueCommand(14, counters[5][0] == 0 ? 83 : 89, 0, 0, 0, 0, 27, 1);

                if (counters[5][0] == 0) {
                    weaponIndex = 5;
                }

                counters[5][1] = 240;
                counters[5][0] += 8;
            } else if (code == 2) {
                slot = 6;

                Game.queueCommand(14, counters[6][0] == 0 ? 82 : 88, 0, 0, 0, 0, 27, 1);

                if (counters[6][0] == 0) {
                    weaponIndex = 6;
                }

                counters[6][1] = 320;
                counters[6][0] += 30;
            } else if (code == 3) {
                slot = 1;

                Game.queueCommand(14, counters[1][0] == 0 ? 81 : 87, 0, 0, 0, 0, 27, 1);

                if (counters[1][0] == 0) {
                    weaponIndex = 1;
                }

                counters[1][1] = 320;
                counters[1][0] += 10;
            }
        }

        if (code == 4) {
            slot = 8;
            Game.queueCommand(14, counters[8][0] == 0 ? 86 : 90, 0, 0, 0, 0, 27, 1);

            counters[8][1] = 320;
            counters[8][0]++;
        }

        // cap ammo at 99
        if (slot != -1 && counters[slot][0] > 99) {
            counters[slot][0] = 99;
        }
    }
  /**
   * In action 230, draws sprite 12 animation 58 at the centre of attackBox, cycling its frames
   * with animTick.
   */
  private void updateState()
  {
    switch (action)
    {
      case 230:
      {
        fillOffsetBounds();
        final int frameCount = Game.sprites[12].getFrameCount(58);
        // Midpoint of the attackBox box, mirrored when flipped; bounds 10 and 30 give offset 20.
        final int centerX = posX + (mirrorIfFlipped((attackBox[0] + attackBox[2]) / 2));
        final int centerY = posY + (attackBox[1] + attackBox[3]) / 2;
        Game.queueCommand(0x12, 12, 58, Game.animTick % frameCount, centerX - Game.cameraX, centerY - Game.scrollY + 34, 0, 1, 2);
        break;
      }
      default:
        break;
    }
  }
  /**
   * Uses item 8 when it is selected and stocked, with exitCode not 1. It plays 287 from standing
   * (54) or 288 otherwise, queues bombScript and starts a 15-frame cooldown.
   */
  private boolean tryFallbackMove(int bombScript)
  {
    if (counters[8][0] > 0 && activeItemSlot == 8 && Game.exitCode != 1)
    {
      cooldown = 15;
      if (bombScript == 54)
        setAction(287);
      else
        setAction(288);
      nextState = bombScript;
      Game.playLoopingSfx(18);
      return true;
    }
    return false;
  }

    /**
     * Called every frame from updateAi after the animation step.
     */
    private void updateTimers() {
        // The damage trail drains and, with no health left, the death starts (handleDeath).
        handleDeath();
    }
    private void updateRelease() {
        // Nothing each frame: the let-go is made when 133's animation ends (30 back, the turn, the fall 31).
    }
    /**
     * Always returns false, so handleKeyInput always reads the keys.
     */
    private boolean handleSpecial() {
        return false;
    }
    private boolean tryStep() {
        // A one-tile step ahead (solid at the feet, open above it) is climbed with action 274,
        // which ends 21 forward and 20 up, as the two-tile vault 44 does with 40. It is looked for
        // up to 11 px ahead, a walk frame's move (9 or 10 px) and the 1 px beyond the front edge
        // where checkWallAhead meets the wall, so the walk does not reach the wall first.
        if ((getTileAt(bodyBox[2] + 11, 0) & ~0x3f) != 0 && (getTileAt(bodyBox[2] + 11, -20) & ~0x3f) == 0
                && (getTileAt(bodyBox[2] + 11, -40) & ~0x3f) == 0 && (getTileAt(bodyBox[2] + 11 - 20, 0) & ~0x3f) == 0)
        {
            setPosition(posX - mirrorIfFlipped(1), posY);
            snapYToGrid();
            setAction(274);
            nextState = 54;
            return true;
        }
        return false;
    }
    private void startWalking() {
        // A live enemy met 10 px ahead in the walk is grabbed from behind (tryInteract's branch for 40: 91).
        tryInteract();
    }
    private void throwCarried() {
        // As the drop, but the held actor takes interaction 12, the throw that lands it at the
        // fighter's x, as the struggle's release does.
        setAction(34);
        nextState = 54;
        pending.onInteract(this, 12, 100);
        pending = null;
    }
    /**
     * Called at setup when Game.startMode is non-zero. It does nothing.
     */
    private void onLevelStart() {
    }
}
