/*
 * Runs enemy actors of kind 9. setupInitialState derives damage, range, speed, palette and a
 * starting phase from params and the current level. Each updateAi call advances the animation,
 * usually refreshes the target, dispatches on mode (passive, alert, combat, busy) and phase, and
 * then calls moveWithCollision. Phase changes go through setPhase, which resets counter and sets
 * the entry animation and velocity; in phase 70 it refuses every change until forceState or the
 * get-up code writes phase directly. Hits arrive through onInteract, events through onSignal, and
 * all enemies share one static on-screen indicator that is claimed by priority.
 */
import javax.microedition.lcdui.Graphics;

final class Enemy extends Actor {
    // AI behavior modes
    static final int MODE_PASSIVE = 0;   // wander, no target
    static final int MODE_ALERT = 1;     // searching or tracking, not attacking
    static final int MODE_COMBAT = 2;    // actively fighting
    static final int MODE_BUSY = 3;      // scripted sequence
    /**
     * Changed mostly through setMode, but setPhase(70), goHome and loadState also write it
     * directly. setMode's indicator release runs only when the mode actually changes to alert or
     * combat.
     */
    int mode;

    /**
     * Set by updateTargetFlag to the player when isInRange accepts it, and to null otherwise. Most
     * alert and combat phases branch on whether it is null.
     */
    Fighter target;
    /**
     * isInRange latches this to 1 when the player shows a bubble icon and another actor in state 5
     * playing action 6 overlaps this enemy's area. Nothing in this class sets it back.
     */
    private int alertFlag;

    // Tuning vars set in setupInitialState() from the enemy type.
    private int range;        // how far they can attack from
    private int jitter;       // random variance in attack timing
    private int damage;       // base damage
    /**
     * Used as a velX value with 8 fractional bits: 1024 shifted right by 8 is 4 whole pixels, and
     * 1800 is 7.
     */
    private int speed;        // movement speed

    // On-screen indicator shared by all enemies; only one enemy owns it at a time
    private static int indicatorPriority = -1;
    /**
     * When all four indicator fields hold their reset values (-1, -1, 0, -1), there is no owner.
     * Because claimIndicator accepts any priority at least equal to indicatorPriority, a free
     * indicator takes any claim of 0 or more.
     */
    private static int indicatorIcon = -1;
    /**
     * The owner's updateAi counts this down, and resetIndicator runs when it reaches 0.
     */
    private static int indicatorTimer = 0;
    /**
     * Holds the owner's index; updateAi and releaseIndicator compare it with this.index.
     */
    private static int indicatorOwner = -1;

    /**
     * Set in onInteract on the first knockout, and every addScore call there checks it first.
     * saveState and loadState keep it across a save.
     */
    private boolean scored;
    /**
     * Recorded during the fall animations 23 and 43 when the enemy overlaps an actor in state 68
     * or 99 while tile 64 is under one of its three foot probes.
     */
    Actor blockSprite;

    /** Init stats based on type and level */
    final void setupInitialState() {
        super.setupInitialState();
        // Only actors in state 9 get enemy tuning; any other state keeps only the superclass
        // set-up.
        switch (state) {
            case 9: {
                // flags works as health: onInteract subtracts 100 per hit, so a fresh enemy is
                // knocked out by its first hit.
                flags = 100;
                this.scored = false;
                // The palette base is 0 after a load and 3 otherwise. The level list decides
                // whether params[3] adds to it, and 10 there means a pick from Game.randomRange(1,
                // 2). Example: Game.loaded false, params[3] = 2, level 1 gives variant 5.
                int base = Game.loaded ? 0 : 3;
                if (Game.currentLevel != 4 && Game.currentLevel != 8 && Game.currentLevel != 9 && Game.currentLevel != 10 && Game.currentLevel != 11 && Game.currentLevel != 12) {
                    if (this.params[3] == 10) {
                        this.variant = base + Game.randomRange(1, 2);
                    } else {
                        this.variant = base + this.params[3];
                    }
                } else {
                    this.variant = base;
                }
                applyVariant();
                setMode(MODE_PASSIVE);
                this.dead = this.facingLeft;

                // Fill in AI tuning vars based on enemy type.
                boolean useDefaultState = true;
                // useDefaultState stays true for types that idle in phase 0. Types that force
                // their own idle phase clear it, so forceState(0) below does not overwrite their
                // choice.
                switch (this.params[0]) {
                    case 0:
                    case 9:
                        this.damage = 10; this.range = 320; this.speed = 1024;
                        break;
                    case 1:
                        this.damage = 10; this.range = 100; this.speed = 1800;
                        break;
                    case 3:
                        // Type 3 has range 0 and idles in phase 252, which only watches for a
                        // target and then chases it in 253.
                        useDefaultState = false; this.range = 0; this.idlePhase = 252;
                        forceState(252);
                        break;
                    case 4:
                        this.damage = 40; this.range = 320; this.speed = 1024;
                        // Type 4 keeps the default idle state unless its current animation is one
                        // of 60..64; those same animations also widen its sight in isInRange.
                        if (this.action != 60 && this.action != 61 && this.action != 62 && this.action != 63 && this.action != 64) {
                            break;
                        }
                        useDefaultState = false; this.idlePhase = 251;
                        forceState(251);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // isHeavy reports these four types. Phase 90 cuts their 10000 damage to 10
                        // unless the player's choiceCount is 2.
                        this.damage = 10000; this.range = 320; this.speed = 1024;
                        break;
                    // Every type without its own case, type 2 included, idles in phase 251 and
                    // plays the animation from getType(2). For type 2, phase 251 also narrows
                    // sight to 90 in isInRange.
                    default:
                        this.damage = 10;
                        useDefaultState = false;
                        this.range = 100; this.speed = 1800;
                        this.idlePhase = 251;
                        forceState(251);
                        break;
                }
                // Every type except 3 loses a random 0 to 40 from its range. A type 0 enemy
                // therefore ends with a range between 280 and 320, so enemies of one type stop at
                // differing distances.
                if (this.idlePhase != 252) {
                    this.range -= Game.randomRange(0, 40);
                }
                if (useDefaultState) {
                    this.idlePhase = 0;
                    forceState(0);
                }
                // Type 9 takes the default state first and is then moved to 259, where it waits
                // for itself and the player to be on screen.
                if (this.params[0] == 9) {
                    forceState(259);
                }

                // Types 4, 5 and 7 start on layer 70 and type 6 on layer 30; all other types keep
                // the layer the superclass gave them.
                if (this.params[0] == 4 || this.params[0] == 5 || this.params[0] == 7) {
                    setLayer(70);
                } else if (this.params[0] == 6) {
                    setLayer(30);
                }

                // The path is loaded and snapped to before home is recorded. homeX/homeY are
                // therefore the snapped position, which goHome returns to when pathId is -1.
                loadPath(1);
                snapToPath();
                this.homeX = this.posX;
                this.homeY = this.posY;
                setPosition(this.posX, this.posY);
                break;
            }
            default:
                break;
        }
    }

    /** AI state machine: handles idle/alert/combat transitions. */
    final void updateAi() {
        // The animation advances first, so animDone reflects this call. A queued nextState is
        // applied only once the current animation has finished.
        advanceFrame();
        if (nextState != -1 && animDone) {
            setAction(nextState);
            nextState = -1;
        }
        updateScreenBounds();
        // Every break update leaves this labeled switch, not the method, so moveWithCollision at
        // the end still runs on every path.
        update:
        switch (state) {
            case 9: {
                Enemy en = this;
                Actor other = null;
                // This first pass handles targeting. Phases 70, 250, 252 and 253 skip it but still
                // reach the indicator and mode code below; 259 and 261 skip everything until
                // moveWithCollision.
                switch (en.phase) {
                    case 70:
                    case 250:
                    case 252:
                    case 253:
                        break;
                    case 259: {
                        // Phase 259 moves to phase 0 once this enemy and the player are both
                        // inside the view at (cameraX, scrollY). The release is held back only
                        // while bossHealth and bossPhase are both non-negative and gameOver is
                        // set. performAction releases 259 the same way.
                        if (en.isInScreen(Game.cameraX, Game.scrollY) && Actor.player.isInScreen(Game.cameraX, Game.scrollY)
                                && (!(Game.bossHealth >= 0 && Game.bossPhase >= 0) || !Game.gameOver)) {
                            en.setPhase(0);
                        }
                        break update;
                    }
                    case 261:
                        break update;
                    default: {
                        // Busy mode, entered by phases 262 to 264, skips target handling entirely,
                        // which also leaves other null for the alert phases.
                        if (en.mode != MODE_BUSY) {
                            // Alarm raised: switch to combat
                            if (en.phase != 230 && (en.mode == MODE_PASSIVE || en.phase != 11) && en.phase != 83 && en.phase != 241 && en.phase != 254 && en.phase != 256 && en.phase != 257 && Game.introDone) {
                                // Once Game.introDone is set, every enemy outside the listed
                                // phases records its own position as the target point and enters
                                // combat. It goes to phase 100 unless it is already in 90 or 100.
                                en.targetX2 = (short) en.posX;
                                en.targetY = (short) en.posY;
                                if (en.mode != MODE_COMBAT) {
                                    en.setMode(MODE_COMBAT);
                                }
                                if (en.phase != 90 && en.phase != 100) {
                                    en.setPhase(100);
                                }
                            }
                            // A heavy enemy touching the player enters combat at once, whatever
                            // the sight checks say, when the player's choiceCount is 2 and both
                            // are on the same layer.
                            if (en.isHeavy() && en.phase != 70 && en.collidesWith(Actor.player) && Actor.player.choiceCount == 2 && en.isOnPlayerLayer()) {
                                en.engagePlayer();
                            }
                            en.updateTargetFlag();
                            // Resetting counter here keeps the passive state-11 turn-around
                            // from firing while the player is in zone 21 or stance 2.
                            if (en.target == null && (Actor.player.bubbleIcon == 21 || Actor.player.choiceCount == 2) && !Game.isTimerFull() && en.mode == MODE_PASSIVE) {
                                en.counter = 0;
                            }
                            // A target with flags 0 or less sends the enemy to phase 261.
                            // Otherwise the code below picks either combat or cautious tracking.
                            if (en.target != null) {
                                if (en.target.flags <= 0) {
                                    en.setPhase(261);
                                    break update;
                                }
                                // Combat follows unless the player shows bubble icon 21 or has
                                // choiceCount 2, and a full timer forces combat even then.
                                // Otherwise the enemy tracks in alert phase 258 without attacking.
                                if (Actor.player.bubbleIcon != 21 && Actor.player.choiceCount != 2 || Game.isTimerFull()) {
                                    // An enemy leaving the helping phase 241 clears special flag
                                    // 256 on the ally it finds, so findNearestAlly can offer that
                                    // ally again.
                                    if (en.phase == 241) {
                                        Actor ally;
                                        if ((ally = en.findNearestAlly()) != null) {
                                            ally.clearSpecialFlag(256);
                                        }
                                        other = null;
                                    }
                                    // Phase 40 is entered only when coming from passive or alert;
                                    // an enemy already in combat keeps its phase.
                                    if (en.mode < MODE_COMBAT) {
                                        en.setMode(MODE_COMBAT);
                                        en.setPhase(40);
                                    }
                                    en.targetX2 = (short) en.target.posX;
                                    en.targetY = (short) en.target.posY;
                                    break;
                                }
                                // Calling setPhase(258) again would reset counter to 13, so an
                                // enemy already tracking in 258 is left alone.
                                if (en.phase == 258 && en.mode == MODE_ALERT) {
                                    break;
                                }
                                en.setMode(MODE_ALERT);
                                en.setPhase(258);
                                en.targetX2 = (short) en.target.posX;
                                en.targetY = (short) en.target.posY;
                                break;
                            }
                            // No target: look for a visible ally to move toward
                            if (en.isInScreen(Game.cameraX, Game.scrollY) && (other = en.findNearestAlly()) != null) {
                                if (en.phase != 83 && en.phase != 241) {
                                    en.setMode(MODE_ALERT);
                                    en.setPhase(83);
                                    // On first entry to 83, velocities and distance are cleared.
                                    // Each later call only refreshes the ally's position in
                                    // targetX2/targetY.
                                    en.velY = 0;
                                    en.velX = 0;
                                    en.distance = 0;
                                }
                                en.targetX2 = (short) other.posX;
                                en.targetY = (short) other.posY;
                            }
                        }
                        break;
                    }
                }

                // Draw the indicator above this enemy while it owns it
                int px = en.posX;
                int py = en.posY;
                // Only the owner draws the indicator. It gives the indicator up as soon as
                // isVulnerable is false: knocked down, in phase 70 or 250, or while the game timer
                // runs.
                if (indicatorOwner == en.index) {
                    if (!en.isVulnerable()) {
                        en.releaseIndicator();
                    } else if (indicatorTimer > 0) {
                        indicatorTimer--;
                        // Draws indicatorIcon 65 pixels above the enemy in screen space. The +34
                        // is the same vertical offset that every queueCommand position in this
                        // class carries.
                        Game.queueCommand(4, indicatorIcon, px - Game.cameraX, py - Game.scrollY - 65 + 34, 65, 0, 1, 1);
                        if (indicatorTimer == 0) {
                            resetIndicator();
                        }
                    }
                }
                // The second dispatch acts on mode and phase after targeting may have changed
                // both.
                switch (en.mode) {
                    case MODE_PASSIVE: {
                        // A captured enemy does nothing in passive mode, and skips updateFollow,
                        // except in phase 70, where its knock-down animations still play out.
                        if (en.phase != 70 && en.captured) {
                            break;
                        }
                        switch (en.phase) {
                            // In passive phase 11 the enemy reverses facing whenever counter
                            // passes 5, that is every 6 calls.
                            case 11:
                                en.counter++;
                                if (en.counter > 5) {
                                    en.facingLeft = !en.facingLeft;
                                    en.counter = 0;
                                }
                                break update;
                            // Phase 70 is the knocked-out state. Each time an animation ends, the
                            // switch below picks the next one, giving chains such as 44, 41, 8 or
                            // 43, 24, 95.
                            case 70: {
                                if (en.animDone) {
                                    switch (en.action) {
                                        // These are resting animations; the enemy stays in them
                                        // until something else changes its action.
                                        case 8:
                                        case 14:
                                        case 45:
                                        case 95:
                                            break;
                                        case 22:
                                            en.setAction(23);
                                            en.visible = false;
                                            // The enemy jumps to the hit position stored in targetX2
                                            // by onInteract, and fixedX is updated to match it.
                                            en.posX = en.targetX2;
                                            en.fixedX = en.posX << 8;
                                            en.targetY = en.posY;
                                            break;
                                        case 23:
                                        case 43: {
                                            // A fall starts at velY 4096, 16 pixels once shifted
                                            // by 8, but only if the enemy is not already moving
                                            // vertically.
                                            if (en.velY == 0) {
                                                en.velX = 0;
                                                en.velY = 4096;
                                                en.accelX = 0;
                                                en.accelY = 0;
                                            }
                                            int ledgeY;
                                            // findNearbyHit is probed at the head offset
                                            // -bodyBox[1]. When it returns a height, an effect
                                            // from sprite set 11 is queued only while velY is
                                            // still 4096, which is the first pass. accelY -2048
                                            // then slows the drop until velY reaches 0, where the
                                            // enemy stops in animation 24.
                                            if ((ledgeY = en.findNearbyHit(-en.bodyBox[1])) != -1) {
                                                if (en.velY == 4096) {
                                                    int frameCount = Game.sprites[11].getFrameCount(11);
                                                    Game.queueCommand(19, 11, 11, en.posX - Game.cameraX, ledgeY - Game.scrollY + 34, 0, frameCount, 2);
                                                }
                                                en.accelY = -2048;
                                                if (en.velY <= 0) {
                                                    en.setAction(24);
                                                    en.accelY = 0;
                                                    en.accelX = 0;
                                                    en.velY = 0;
                                                    en.velX = 0;
                                                }
                                            }
                                            // Any state-9 actor this enemy touches whose posY is
                                            // more than 20 below its own is hit with type 1, which
                                            // onInteract turns into animation 65.
                                            for (int i = 0; i < Actor.count; i++) {
                                                Actor actor;
                                                if ((actor = Actor.sprites[i]).state == 9 && en.collidesWith(actor) && actor.posY > en.posY + 20) {
                                                    actor.onInteract(en, 1, 100);
                                                }
                                                if ((actor.state == 68 || actor.state == 99) && en.collidesWith(actor) && (en.getTileAt(en.bodyBox[2] + en.bodyBox[0] >> 1, en.bodyBox[3] + 2) == 64 || en.getTileAt(en.bodyBox[2], en.bodyBox[3] + 2) == 64 || en.getTileAt(en.bodyBox[0], en.bodyBox[3] + 2) == 64)) {
                                                    en.blockSprite = actor;
                                                }
                                            }
                                            // Probes the middle and both edges of the feet, 2
                                            // pixels down. While none of the three tiles has a bit
                                            // above the low six set, the fall continues, so the
                                            // landing code below runs only on contact.
                                            if ((en.getTileAt(en.bodyBox[2] + en.bodyBox[0] >> 1, en.bodyBox[3] + 2) & -64) == 0 && (en.getTileAt(en.bodyBox[2], en.bodyBox[3] + 2) & -64) == 0 && (en.getTileAt(en.bodyBox[0], en.bodyBox[3] + 2) & -64) == 0) {
                                                break;
                                            }
                                            // A found ledge gives animation 24. Otherwise a drop
                                            // of less than 140 below targetY gives 45 and a longer
                                            // one gives 8; flags -1, set by animation 41, also
                                            // forces 8. Example: targetY 100, landing at posY 230,
                                            // 130 down, gives 45.
                                            if (ledgeY != -1) {
                                                en.setAction(24);
                                            } else {
                                                if (en.posY - en.targetY < 140 && en.flags != -1) {
                                                    en.setAction(45);
                                                } else {
                                                    en.setAction(8);
                                                }
                                                en.visible = true;
                                                // Moves the enemy 20 pixels down, snaps x to the
                                                // grid and sets Game.bobOffset to -5.
                                                en.setPosition(en.posX, en.posY + 20);
                                                en.snapXToGrid();
                                                Game.bobOffset = -5;
                                            }
                                            en.accelY = 0;
                                            en.accelX = 0;
                                            en.velY = 0;
                                            en.velX = 0;
                                            break;
                                        }
                                        // Animation 24 replays with velY -384 while
                                        // findNearbyHit(7) still finds something, then settles in
                                        // 95.
                                        case 24: {
                                            en.visible = false;
                                            if (en.findNearbyHit(7) != -1) {
                                                en.velY = -384;
                                                en.setAction(24);
                                                break;
                                            }
                                            en.velY = 0;
                                            en.setAction(95);
                                            break;
                                        }
                                        // Animation 36 leads into the slide of 38, which ends in
                                        // 37 and then in 26.
                                        case 36:
                                            en.setAction(38);
                                            en.snapForward(true);
                                            break;
                                        case 37:
                                            en.setAction(26);
                                            break;
                                        case 38:
                                            // The slide speed is 12 pixels after the shift, in the
                                            // direction opposite to facing: facingLeft gives +12.
                                            en.velX = en.facingLeft ? 12 : -12;
                                            en.velX <<= 8;
                                            en.velY = 0;
                                            // The slide continues while both probes 12 pixels past
                                            // bodyBox[0], at foot and head height, find no solid
                                            // tile. Either solid probe ends it in 37. Sliding left
                                            // without solid ground under bodyBox[0] also moves the
                                            // enemy 20 pixels left and snaps it forward.
                                            if ((en.getTileAt(en.bodyBox[0] - 12, en.bodyBox[3]) & -64) == 0) {
                                                if ((en.getTileAt(en.bodyBox[0] - 12, en.bodyBox[1]) & -64) == 0) {
                                                    break;
                                                }
                                                en.setAction(26);
                                                if (en.velX < 0 && (en.getTileAt(en.bodyBox[0], en.bodyBox[3]) & -64) == 0) {
                                                    en.posX -= 20;
                                                    en.snapForward(true);
                                                }
                                                en.velX = 0;
                                                en.setAction(37);
                                                break;
                                            } else {
                                                en.setAction(26);
                                                if (en.velX < 0 && (en.getTileAt(en.bodyBox[0], en.bodyBox[3]) & -64) == 0) {
                                                    en.posX -= 20;
                                                    en.snapForward(true);
                                                }
                                                en.velX = 0;
                                                en.setAction(37);
                                                break;
                                            }
                                        // Animation 41 ends by turning round and marking flags -1
                                        // so that landing picks 8. It then checks 18 pixels below
                                        // the feet. If the tile 8 pixels left of centre is neither
                                        // 2 nor solid, the enemy tips over in 43 and is nudged 8
                                        // pixels toward the edge.
                                        case 41: {
                                            en.velX = 0;
                                            en.facingLeft = !en.facingLeft;
                                            en.setAction(8);
                                            en.flags = -1;
                                            int tileLeft = en.getTileAt((en.bodyBox[0] + en.bodyBox[2] >> 1) - 8, en.bodyBox[3] + 20 - 2);
                                            int tileCenter = en.getTileAt(en.bodyBox[0] + en.bodyBox[2] >> 1, en.bodyBox[3] + 20 - 2);
                                            if (tileLeft != 2 && (tileLeft & -64) == 0) {
                                                en.setAction(43);
                                                if ((tileCenter & -64) != 0) {
                                                    en.setPosition(en.posX + (en.facingLeft ? 8 : -8), en.posY);
                                                }
                                                en.slideToCenter();
                                                en.setPosition(en.facingLeft ? en.posX - 8 : en.posX + 8, en.posY);
                                                break;
                                            } else {
                                                break;
                                            }
                                        }
                                        // Animation 42 starts a fall in 43, with targetY recording
                                        // the starting height.
                                        case 42:
                                            en.targetY = en.posY;
                                            en.setAction(43);
                                            break;
                                        // Animation 44 continues into the knock-back of 41, moving
                                        // 4 pixels per shifted step away from the player.
                                        case 44:
                                            en.setAction(41);
                                            en.velX = en.posX < Actor.player.posX ? -4 : 4;
                                            en.velX <<= 8;
                                            break;
                                        // Getting up restores health to 100. The direct write of
                                        // phase 0 lifts the phase-70 lock so setPhase(240) can
                                        // take effect. Phase 240 then looks around for up to 30
                                        // calls before goHome.
                                        case 48:
                                            en.flags = 100;
                                            en.phase = 0;
                                            en.setMode(MODE_ALERT);
                                            en.setPhase(240);
                                            break;
                                        // 56, 65 and 86 call stopEffects and then fall through to
                                        // the default, ending in lying animation 45 with no
                                        // horizontal speed.
                                        case 56:
                                        case 65:
                                        case 86:
                                            en.stopEffects();
                                        default:
                                            en.setAction(45);
                                            en.velX = 0;
                                            break;
                                        // 73 and 74 settle in 74 and hand over to resetMode(70).
                                        case 73:
                                        case 74:
                                            en.setAction(74);
                                            en.resetMode(70);
                                            break;
                                        case 90:
                                        case 91:
                                            en.setAction(91);
                                            break;
                                    }
                                    // The lying animations 8, 24, 95 and 45 call slideToCenter; 26
                                    // does not.
                                    if (!en.captured) {
                                        if ((en.action == 8 || en.action == 24 || en.action == 95 || en.action == 45 || en.action == 26) && en.action != 26 && !en.captured) {
                                            en.slideToCenter();
                                        }
                                        // An enemy lying on a tile with no floor under it starts
                                        // falling again through animation 43, with targetY set as
                                        // the fall's starting height.
                                        if ((en.action == 8 || en.action == 45) && (en.getTileAt(en.bodyBox[2] + en.bodyBox[0] >> 1, en.bodyBox[3] + 2) & -64) == 0 && !en.hasOpenSidesAt(en.bodyBox[2] + en.bodyBox[0] >> 1, en.bodyBox[3] + 2)) {
                                            en.targetY = en.posY;
                                            en.setAction(43);
                                        }
                                    }
                                }
                                break update;
                            }
                            // Phase 86 walks toward the point goHome set. When isBlocked(6) or a
                            // non-strict isBlockedAhead reports true, the enemy stops and enters
                            // the idlePhase chosen in setupInitialState.
                            case 86: {
                                if (!en.isBlocked(6) && !en.isBlockedAhead(false)) {
                                    break update;
                                }
                                en.velY = 0;
                                en.velX = 0;
                                en.setPhase(en.idlePhase);
                                break update;
                            }
                            // onStepStart enters phase 250. In animation 49 the enemy is knocked
                            // down with hit type 14 if there is no floor under it; otherwise it
                            // moves to animation 50 when 49 ends.
                            case 250: {
                                if (en.action == 49) {
                                    if ((en.getTileAt(en.bodyBox[2] + en.bodyBox[0] >> 1, en.bodyBox[3] + 2) & -64) == 0 && !en.hasOpenSidesAt(en.bodyBox[2] + en.bodyBox[0] >> 1, en.bodyBox[3] + 2)) {
                                        en.onInteract(Actor.player, 14, 100);
                                        break update;
                                    }
                                    if (en.animDone) {
                                        en.counter = 0;
                                        en.setAction(50);
                                    }
                                    break update;
                                } else if (en.action == 50) {
                                    // counter is compared before it is incremented, so
                                    // startAction(51) fires on the 22nd call in animation 50 and
                                    // moves the enemy into combat phase 256.
                                    if (en.counter++ > 20) {
                                        en.counter = 0;
                                        en.startAction(51);
                                        break update;
                                    } else {
                                        break update;
                                    }
                                } else {
                                    break update;
                                }
                            }
                            case 251: {
                                // Only type 2 leaves its idle phase 251 this way; other types stay
                                // in it.
                                if (en.params[0] == 2) {
                                    en.resetMode(70);
                                }
                                break update;
                            }
                            // Phase 252 is type 3's idle: it only watches for a target and then
                            // switches to chasing in 253.
                            case 252: {
                                en.updateTargetFlag();
                                if (en.target != null) {
                                    en.setPhase(253);
                                }
                                break update;
                            }
                            // Phase 253 walks at 512, 2 pixels after the shift, toward the target.
                            // Touching the player sets Game.textId 69, requests sound 4 and sets
                            // Game.subState to 5. Losing the target sends the enemy home. Both
                            // paths fall through to updateFollow.
                            case 253: {
                                en.updateTargetFlag();
                                if (en.target != null) {
                                    en.targetX2 = (short) en.target.posX;
                                    en.targetY = (short) en.target.posY;
                                    en.velX = en.targetX2 > en.posX ? 512 : -512;
                                    en.facingLeft = en.velX < 0;
                                    en.setAction(34);
                                    if (en.collidesWith(Actor.player)) {
                                        Game.textId = 69;
                                        Game.requestSound(4, 1);
                                        Game.subState = 5;
                                    }
                                    break;
                                }
                                en.goHome(false);
                                break;
                            }
                            // A captured enemy sent home passes through 260 and then walks in 86
                            // on the next call.
                            case 260: {
                                en.setPhase(86);
                                break update;
                            }
                            default: {
                                break;
                            }
                        }
                        // updateFollow is reached only from phase 253 and from passive phases with
                        // no case of their own.
                        en.updateFollow();
                        break;
                    }
                    case MODE_ALERT: {
                        switch (en.phase) {
                            // Without a target, alert phase 11 aims using the same angle bands as
                            // pickAttackAnim: above 30 and below 150 gives 17, above 210 and below
                            // 330 gives 18, anything else gives 12.
                            case 11: {
                                if (en.target == null) {
                                    int anim;
                                    int dir;
                                    if ((dir = Game.computeAngle(en.posX - Actor.player.posX, en.posY - Actor.player.posY)) > 30 && dir < 150) {
                                        anim = 17;
                                    } else if (dir > 210 && dir < 330) {
                                        anim = 18;
                                    } else {
                                        anim = 12;
                                    }
                                    en.setAction(anim);
                                    // When the player is more than 100 pixels away vertically, the
                                    // enemy flips facing every 16 calls; otherwise it faces the
                                    // player.
                                    if (Math.abs(en.posY - Actor.player.posY) > 100) {
                                        if (++en.counter > 15) {
                                            en.facingLeft = !en.facingLeft;
                                            en.counter = 0;
                                        }
                                    } else {
                                        en.facingLeft = Actor.player.posX < en.posX;
                                    }
                                    if (!Game.introDone) {
                                        en.goHome(true);
                                    }
                                    break;
                                }
                                en.setMode(MODE_COMBAT);
                                en.setPhase(90);
                                break;
                            }
                            // Phase 40 searches. The reported alert level falls from 40 as counter
                            // rises; for example, it is 30 when counter is 10. Facing flips every
                            // 10 calls, and goHome runs once counter passes 40.
                            case 40: {
                                Game.setAlertLevel(40 - en.counter);
                                if (en.target != null) {
                                    en.setPhase(220);
                                    break;
                                }
                                if (++en.counter % 10 == 0) {
                                    en.facingLeft = !en.facingLeft;
                                }
                                if (en.counter > 40) {
                                    en.goHome(false);
                                }
                                break;
                            }
                            // onSignal's signal 49 enters phase 80 and sets targetX2/targetY to a
                            // point near the noise.
                            case 80: {
                                if (en.target != null) {
                                    Game.refreshAlarm();
                                    en.setAction(11);
                                    en.velX = 0;
                                    break;
                                }
                                // Look around for a while, then walk to the noise
                                if (en.counter++ < 20) {
                                    en.setAction(11);
                                    en.velX = 0;
                                    en.facingLeft = en.targetX2 < en.posX;
                                    break;
                                }
                                // Walking stops, and phase 84 starts, when isNear with tolerance 5
                                // holds for the point, when the way ahead is blocked, or when
                                // isNear(targetX2, posY, 5) holds while the y gap is 20 or more.
                                if (!en.isNear(en.targetX2, en.targetY, 5) && !en.isBlockedAhead(true)
                                        && (!en.isNear(en.targetX2, en.posY, 5) || Math.abs(en.targetY - en.posY) < 20)) {
                                    en.setAction(34);
                                    en.velX = en.targetX2 > en.posX ? 512 : -512;
                                    break;
                                }
                                en.setPhase(84);
                                break;
                            }
                            // Phase 83 walks to the ally found earlier in this call.
                            // isBlockedAhead is tested while facing the ally, and the facing is
                            // restored afterwards.
                            case 83: {
                                if (en.target != null) {
                                    en.setPhase(220);
                                    break;
                                }
                                if (other == null) {
                                    en.goHome(false);
                                    break;
                                }
                                boolean savedFacing = en.facingLeft;
                                en.facingLeft = other.posX < en.posX;
                                boolean blockedAhead = en.isBlockedAhead(true);
                                en.facingLeft = savedFacing;
                                // While blocked, the enemy waits. After 21 calls it either helps a
                                // lying ally (action 45, not yet flagged 256, isBlocked(20) true)
                                // in phase 241 and puts that ally back on the layer saved in
                                // subMode, or it flags the ally and goes home. Flag 256 hides the
                                // ally from other enemies' findNearestAlly.
                                if (en.isBlocked(20) || blockedAhead) {
                                    en.setAction(11);
                                    en.velX = 0;
                                    if (++en.counter > 20) {
                                        en.counter = 0;
                                        if (other.action == 45 && !other.hasSpecialFlag(256) && en.isBlocked(20)) {
                                            other.setSpecialFlag(256);
                                            en.facingLeft = other.posX < en.posX;
                                            en.setPhase(241);
                                            other.setLayer(other.subMode);
                                        } else {
                                            other.setSpecialFlag(256);
                                            en.goHome(false);
                                        }
                                    }
                                } else {
                                    en.setAction(6);
                                    en.velX = en.targetX2 > en.posX ? en.speed : -en.speed;
                                    // Walking toward an ally claims the indicator with icon 93 at
                                    // priority 170.
                                    en.claimIndicator(93, 30, 170, en.posX, en.posY);
                                }
                                break;
                            }
                            // Phase 84 stands looking around, and goHome runs when counter reaches
                            // 75.
                            case 84: {
                                en.velX = 0;
                                en.setAction(11);
                                en.counter++;
                                if (en.counter % 75 == 0) {
                                    en.facingLeft = !en.facingLeft;
                                }
                                if (en.counter >= 75) {
                                    en.goHome(false);
                                    break;
                                }
                                break;
                            }
                            // Phase 220 faces the target and, from the 14th call on, refreshes the
                            // alarm on every call.
                            case 220: {
                                if (en.target == null) {
                                    en.goHome(false);
                                    break;
                                }
                                en.faceToward(en.target);
                                if (++en.counter > 13) {
                                    Game.refreshAlarm();
                                }
                                break;
                            }
                            // Phase 230 follows a lost target. It walks toward the player's x at
                            // 256 while more than 20 pixels away and not busy; otherwise it drops
                            // into alert phase 11 to aim and look.
                            case 230: {
                                if (en.target == null) {
                                    if (Math.abs(Actor.player.posX - en.posX) > 20 && !en.isBusy()) {
                                        en.setAction(34);
                                        en.velX = Actor.player.posX > en.posX ? 256 : -256;
                                        if (en.isBlockedAhead(true)) {
                                            en.setAction(11);
                                            en.velX = 0;
                                        }
                                    } else {
                                        en.setPhase(11);
                                    }
                                    if (!Game.introDone) {
                                        en.goHome(true);
                                    }
                                    break;
                                }
                                en.setMode(MODE_COMBAT);
                                en.setPhase(90);
                                break;
                            }
                            // Phase 240 follows getting up. It flips facing every 10 calls and
                            // goes home after 30 unless a target appears.
                            case 240: {
                                en.setAction(11);
                                if (en.target != null) {
                                    en.setPhase(220);
                                    break;
                                }
                                en.counter++;
                                if (en.counter % 10 == 0) {
                                    en.facingLeft = !en.facingLeft;
                                }
                                if (en.counter > 30) {
                                    en.goHome(false);
                                }
                                break;
                            }
                            case 241: {
                                // When this animation ends, the ally is given animation 48, which
                                // onInteract and the passive code treat as getting up.
                                if (en.animDone && other != null) {
                                    other.setAction(48);
                                    en.goHome(false);
                                }
                                break;
                            }
                            // Phase 258 tracks without attacking and reports counter as the alert
                            // level. Without a target it walks to the last target point and gives
                            // up when counter, which starts at 13, counts down to 0, after 13
                            // calls.
                            case 258: {
                                if (!Game.isPaused) {
                                    Game.setAlertLevel(en.counter);
                                    if (en.target == null) {
                                        if (Math.abs(en.targetX2 - en.posX) > 20) {
                                            en.setAction(1);
                                            en.velX = en.targetX2 > en.posX ? 256 : -256;
                                            if (en.isBlockedAhead(true)) {
                                                en.setAction(11);
                                                en.velX = 0;
                                            }
                                        } else {
                                            en.velX = 0;
                                            en.setAction(11);
                                        }
                                        if (--en.counter <= 0) {
                                            en.goHome(false);
                                        }
                                    } else {
                                        // With a target it creeps up at 128. engagePlayer follows
                                        // in two cases: it is not touching the player while the
                                        // player has choiceCount 2 and the target has something
                                        // pending, or it is touching a target with choiceCount 2
                                        // on the same layer.
                                        en.faceToward(en.target);
                                        if (!en.collidesWith(Actor.player)) {
                                            if (Actor.player.choiceCount == 2 && en.target.pending != null) {
                                                en.engagePlayer();
                                            } else {
                                                // Shuffle toward the target slowly
                                                en.setAction(1);
                                                en.velX = en.targetX2 > en.posX ? 128 : -128;
                                                if (en.isBlockedAhead(true)) {
                                                    en.setAction(11);
                                                    en.velX = 0;
                                                }
                                            }
                                        } else if (en.target.choiceCount == 2 && en.isOnPlayerLayer()) {
                                            en.engagePlayer();
                                        }
                                        // counter started at 13, so about 27 frames of watching
                                        // the target end in combat.
                                        if (++en.counter > 40) {
                                            en.engagePlayer();
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case MODE_COMBAT: {
                        // In combat the enemy faces the player on every call, except in attack
                        // phase 90 (which faces separately) and scripted phase 257.
                        if (en.phase != 90 && en.phase != 257) {
                            en.faceToward(Actor.player);
                        }
                        switch (en.phase) {
                            case 40: {
                                Game.refreshAlarm();
                                break;
                            }
                            // Phase 90 attacks; when the enemy's area is off camera it retreats
                            // toward the screen centre instead.
                            case 90: {
                                if (!Actor.rectsOverlap(en.areaBounds, Game.cameraRect)) {
                                    en.retreat();
                                    break;
                                }
                                int attackAnim = en.pickAttackAnim(true);
                                if (en.target != null && (!(Game.bossHealth >= 0 && Game.bossPhase >= 0) || !Game.gameOver)) {
                                    int hitDamage;
                                    // hitDamage starts as damage, and 10000 becomes 10 unless the
                                    // player's choiceCount is 2. It doubles when the target faces
                                    // the same way as the enemy, unless it is 40 or 50. A target
                                    // in an attack state always takes 50. Example: type 0 (10)
                                    // facing the same way gives 20; type 4 (40) never doubles.
                                    if ((hitDamage = en.damage) == 10000 && Actor.player.choiceCount != 2) {
                                        hitDamage = 10;
                                    }
                                    if (hitDamage != 50 && hitDamage != 40 && en.target.facingLeft == en.facingLeft) {
                                        hitDamage <<= 1;
                                    }
                                    if (en.target.isAttackState()) {
                                        hitDamage = 50;
                                    }
                                    Game.refreshAlarm();
                                    if (en.target.flags > 0) {
                                        // Move into range
                                        en.velX = 0;
                                        en.velY = 0;
                                        boolean inPosition = true;
                                        boolean checkBlocked = true;
                                        // Movement is planned only when the attack animation is
                                        // not mid-play and the enemy is not busy.
                                        if ((en.action != attackAnim || en.animDone) && !en.isBusy()) {
                                            int reach = en.computeChaseDistance();
                                            int dx;
                                            // Closer than reach, the enemy backs off toward goalX,
                                            // reach pixels from the target on the side it faces
                                            // from. Farther away, moveTowardTarget closes in.
                                            if (((dx = en.posX - en.target.posX) > 0 ? dx : -dx) < reach) {
                                                // If the way behind is blocked and a traceProjectile
                                                // 60 pixels ahead of the front edge returns 0, the
                                                // enemy turns round first.
                                                if (en.isBlockedBehind()) {
                                                    int edge = en.facingLeft ? -en.bodyBox[2] : en.bodyBox[2];
                                                    int look = en.facingLeft ? -60 : 60;
                                                    if (Actor.traceProjectile(en.posX + edge, en.posY, en.posX + (look + edge), en.posY, -64) == 0) {
                                                        en.facingLeft = !en.facingLeft;
                                                    }
                                                }
                                                int goalX = en.facingLeft ? en.target.posX + reach : en.target.posX - reach;
                                                int maxRange = en.range;
                                                boolean reached;
                                                // Busy enemies hold still. Otherwise backing off
                                                // with action 7 at full speed needs isNear-free
                                                // distance of at least 5 to goalX, a clear way
                                                // behind and a Game.scaleFixed value within range.
                                                // In any other case the enemy stops and counts as in
                                                // position.
                                                if (en.isBusy()) {
                                                    en.velX = 0;
                                                    reached = true;
                                                } else if (Math.abs(en.posX - goalX) >= 5 && !en.isBlockedBehind()
                                                        && Game.scaleFixed(en.posX - en.target.posX, en.posY - en.target.posY) <= maxRange) {
                                                    en.setAction(7);
                                                    en.velX = goalX > en.posX ? en.speed : -en.speed;
                                                    int feetY = en.target.posY + en.target.bodyBox[3];
                                                    int headY = en.target.posY + en.target.bodyBox[1] + 20;
                                                    // The step is cancelled when both traces fail (from
                                                    // the next x at head height to the target's head
                                                    // point, bodyBox[1] + 20, and to its feet) or when
                                                    // the next x would leave range.
                                                    if (Actor.traceProjectile(en.posX + (en.velX >> 8), en.posY + en.bodyBox[1], en.target.posX, headY, 100) != 0
                                                            && Actor.traceProjectile(en.posX + (en.velX >> 8), en.posY + en.bodyBox[1], en.target.posX, feetY, 100) != 0
                                                            || Game.scaleFixed((en.fixedX + en.velX >> 8) - en.target.posX, en.posY - en.target.posY) > maxRange) {
                                                        en.velX = 0;
                                                        reached = true;
                                                    } else {
                                                        reached = false;
                                                    }
                                                } else {
                                                    en.velX = 0;
                                                    reached = true;
                                                }
                                                inPosition = reached;
                                                checkBlocked = false;
                                            } else {
                                                inPosition = en.moveTowardTarget(reach);
                                            }
                                            // Only the approach path through moveTowardTarget gets
                                            // this extra wall check; the backing-off branch clears
                                            // checkBlocked.
                                            if (checkBlocked && !inPosition && en.isBlockedAhead(true)) {
                                                en.setAction(11);
                                                en.velX = 0;
                                            }
                                        }
                                        if (inPosition) {
                                            en.faceToward(Actor.player);
                                            // A target that has something pending and faces the
                                            // enemy sends it into the pause of phase 100 instead
                                            // of an attack.
                                            if (en.target.pending != null && en.target.facingLeft == !en.facingLeft) {
                                                en.setPhase(100);
                                                break;
                                            }
                                            // Type 1 aims for 20 frames before each attack;
                                            // distance is reset when entering state 90.
                                            if (en.params[0] == 1 && ++en.distance < 20) {
                                                if (attackAnim == 4) {
                                                    en.setAction(17);
                                                    break;
                                                }
                                                if (attackAnim == 5) {
                                                    en.setAction(18);
                                                    break;
                                                }
                                                en.setAction(12);
                                                break;
                                            }
                                            // Frame 0 plays sound 14. Frame 1 delivers hit type 5
                                            // and queues effect 21 at the middle of attackBox,
                                            // mirrored when flipped. The last frame moves to phase
                                            // 100.
                                            en.setAction(attackAnim);
                                            if (en.animFrame == 0) {
                                                Game.playSound(14);
                                            } else if (en.animFrame == 1) {
                                                en.target.onInteract(en, 5, hitDamage);
                                                en.fillOffsetBounds();
                                                int hitX = en.posX + en.mirrorIfFlipped((en.attackBox[0] + en.attackBox[2]) / 2);
                                                int hitY = en.posY + (en.attackBox[1] + en.attackBox[3]) / 2;
                                                Game.queueCommand(19, 21, 0, hitX - Game.cameraX, hitY - Game.scrollY + 34, 0, 1, 2);
                                            } else if (en.animFrame == en.animator.getFrameCount(attackAnim) - 1) {
                                                en.setPhase(100);
                                            }
                                        }
                                    } else {
                                        // A target whose flags have dropped to 0 or less ends the
                                        // fight in phase 261.
                                        en.setPhase(261);
                                    }
                                } else if (Game.introDone) {
                                    // With no target the enemy pauses in 100 once introDone is
                                    // set; before that it goes home and claims the indicator.
                                    en.setPhase(100);
                                } else {
                                    en.goHome(true);
                                }
                                // A final guard stops any movement in the facing direction into a
                                // blocked way. It uses idle action 11 after introDone and 0
                                // before.
                                if (en.velX != 0 && en.facingLeft == en.velX < 0 && en.isBlockedAhead(true)) {
                                    en.velX = 0;
                                    en.setAction(Game.introDone ? 11 : 0);
                                }
                                break;
                            }
                            // Phase 100 is the pause between attacks. With a target the next
                            // attack starts when counter passes 15 + jitter, and jitter is drawn
                            // from -5 to 5 on entry; for example, jitter -3 resumes at counter 13.
                            // Without a target the enemy switches to alert 230 after 20 + jitter.
                            case 100: {
                                en.counter++;
                                if (!Actor.rectsOverlap(en.areaBounds, Game.cameraRect)) {
                                    en.retreat();
                                    break;
                                }
                                if (en.target != null) {
                                    Game.refreshAlarm();
                                    if (en.moveTowardTarget(en.computeChaseDistance())) {
                                        en.velX = 0;
                                        en.setAction(en.pickAttackAnim(false));
                                    }
                                }
                                if (en.counter > (en.target != null ? 15 + en.jitter : 20 + en.jitter)) {
                                    if (en.target != null) {
                                        en.setPhase(90);
                                    } else {
                                        en.setMode(MODE_ALERT);
                                        en.setPhase(230);
                                    }
                                }
                                break;
                            }
                            // Phase 254, entered from startAction(69), moves the enemy back 20
                            // pixels (mirrored by facing) when its animation ends, then starts
                            // searching in 40.
                            case 254: {
                                if (en.animDone) {
                                    en.setPosition(en.posX - en.mirrorIfFlipped(20), en.posY);
                                    en.setPhase(40);
                                }
                                break;
                            }
                            // Phases 256 and 257 make the enemy visible at the end of their
                            // animation and start searching in 40.
                            case 256:
                            case 257: {
                                if (en.animDone) {
                                    en.visible = true;
                                    en.setPhase(40);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // Busy phases 262 and 263 pin the enemy to the player's position and facing.
                    // 264 ends by facing away from the player's facing and returning to combat in
                    // phase 0.
                    case MODE_BUSY: {
                        switch (en.phase) {
                            case 262: {
                                en.facingLeft = Actor.player.facingLeft;
                                en.setPosition(Actor.player.posX, Actor.player.posY);
                                break;
                            }
                            case 263: {
                                en.facingLeft = Actor.player.facingLeft;
                                en.setPosition(Actor.player.posX, Actor.player.posY);
                                break;
                            }
                            case 264: {
                                if (en.animDone) {
                                    en.facingLeft = !Actor.player.facingLeft;
                                    en.setPhase(0);
                                    en.setMode(MODE_COMBAT);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Physics and collision run after every AI path, including those left early with break
        // update.
        super.moveWithCollision();
    }

    final void moveWithCollision() {
        super.moveWithCollision();
    }

    final boolean isDead() {
        return super.isDead();
    }

    final int saveState() {
        // The superclass writes its slots first and returns the next free index. Three enemy slots
        // follow, and the advanced index is returned.
        int index = super.saveState();
        // The order must match loadState: mode, scored, layer.
        savedState[index++] = mode;
        savedState[index++] = scored ? 1 : 0;
        savedState[index++] = super.mode;
        return index;
    }

    final int loadState() {
        int index = super.loadState();
        mode = savedState[index++];
        setMode(mode);
        scored = savedState[index++] == 1;
        super.mode = savedState[index++];
        // However they were saved, loaded enemies start uncaptured and visible.
        captured = false;
        visible = true;
        // blockSprite is kept only for the lying-down animations 8 and 45.
        if (action != 8 && action != 45) {
            blockSprite = null;
        }
        return index;
    }

    final void performAction() {
        // Phase 259 is the only phase that responds to an action; it is released to phase 0, as
        // updateAi does once both actors are on screen.
        switch (phase) {
            case 259: {
                setPhase(0);
                break;
            }
            default:
                break;
        }
    }

    /** Compares this enemy's layer with the player's layer. */
    public final boolean isOnPlayerLayer() {
        // True when peekMode is 70 and the player's mode is 1, or when peekMode is not 70 and the
        // player's mode is not 1.
        return peekMode() == 70 && ((Actor) Actor.player).mode == 1 || peekMode() != 70 && ((Actor) Actor.player).mode != 1;
    }

    private void setMode(int newMode) {
        // Setting the current mode again changes nothing. Entering alert or combat drops this
        // enemy's claim on the indicator; passive and busy leave the claim in place.
        if (this.mode == newMode) {
            return;
        }
        this.mode = newMode;
        switch (newMode) {
            case MODE_ALERT: {
                releaseIndicator();
                return;
            }
            case MODE_COMBAT: {
                releaseIndicator();
                return;
            }
            default: return;
        }
    }

    /** Force enemy into a new AI state, bypassing the guard on state 70 */
    private void forceState(int newState) {
        // Clearing state to 0 first lets setPhase run even when the current state is 70, since
        // setPhase refuses to leave 70 on its own.
        this.phase = 0;
        setPhase(newState);
    }

    /** The variant picks the palette render draws with (targetIndex). */
    private void applyVariant() {
        this.targetIndex = this.variant;
    }

    // Called when animations 56, 65 and 86 end; its callers ask nothing more of it.
    private void stopEffects() {
    }

    /** Assign AI state and set up its movement and animation. */
    final void setPhase(int newState) {
        // State 70 is sticky: once set, every later setPhase call is ignored until forceState or a
        // direct write to state clears it.
        if (this.phase == 70) {
            return;
        }
        this.phase = newState;
        // Every accepted phase change restarts counter at 0, so the counts in updateAi are
        // measured from entry; phase 258 then sets it to 13.
        this.counter = 0;
        switch (newState) {
            case 0: {
                this.velX = 0;
                this.velY = 0;
                setAction(0);
                return;
            }
            case 11: {
                this.velX = 0;
                this.velY = 0;
                setAction(0);
                return;
            }
            case 40: {
                this.velY = 0;
                this.velX = 0;
                setAction(11);
                return;
            }
            case 70: {
                // Phase 70 only forces passive mode; onInteract and the knock-down chain in
                // updateAi choose the animations.
                this.mode = MODE_PASSIVE;
                return;
            }
            case 86: {
                // When isNear(targetX2, targetY, 2) already holds, the enemy just stands.
                // Otherwise it walks toward targetX2 at 512 with action 1.
                if (isNear(this.targetX2, this.targetY, 2)) {
                    this.velY = 0;
                    this.velX = 0;
                    setAction(0);
                    return;
                }
                this.velX = this.targetX2 > this.posX ? 512 : -512;
                this.facingLeft = this.velX < 0;
                setAction(1);
                return;
            }
            case 90: {
                this.velY = 0;
                this.velX = 0;
                // distance is type 1's aiming count in phase 90, so each entry to 90 restarts the
                // 20-call aim.
                this.distance = 0;
                return;
            }
            case 100: {
                this.velY = 0;
                this.velX = 0;
                // The pause pose matches the attack just played: 4 gives 17, 5 gives 18, and
                // anything else gives 12. These are the same pairs pickAttackAnim uses for aiming.
                if (this.action == 4) {
                    setAction(17);
                } else if (this.action == 5) {
                    setAction(18);
                } else {
                    setAction(12);
                }
                this.jitter = Game.randomRange(-5, 5);
                return;
            }
            case 220: {
                this.velY = 0;
                this.velX = 0;
                setAction(11);
                return;
            }
            case 240: {
                // Clearing special flag 256 on getting up lets findNearestAlly offer this enemy to
                // others again.
                clearSpecialFlag(256);
                setAction(11);
                return;
            }
            case 241: {
                this.velY = 0;
                this.velX = 0;
                setAction(57);
                return;
            }
            case 251: {
                this.velY = 0;
                this.velX = 0;
                setAction(getType(2));
                return;
            }
            case 252: {
                this.velY = 0;
                this.velX = 0;
                setAction(0);
                return;
            }
            case 258: {
                // This runs after the shared reset, so 258 starts counting at 13 rather than 0.
                this.counter = 13;
                this.velY = 0;
                this.velX = 0;
                setAction(11);
                return;
            }
            case 260: {
                setAction(0);
                return;
            }
            case 261: {
                this.velY = 0;
                this.velX = 0;
                setAction(35);
                return;
            }
            case 262: {
                // 262 to 264 are scripted: each copies the player's facing, stops the enemy and
                // switches to busy mode.
                setMode(MODE_BUSY);
                this.velY = 0;
                this.velX = 0;
                this.facingLeft = Actor.player.facingLeft;
                setAction(14);
                return;
            }
            case 263: {
                setMode(MODE_BUSY);
                this.velY = 0;
                this.velX = 0;
                this.facingLeft = Actor.player.facingLeft;
                setAction(102);
                return;
            }
            case 264: {
                setMode(MODE_BUSY);
                this.facingLeft = Actor.player.facingLeft;
                this.velY = 0;
                this.velX = 0;
                setAction(72);
                break;
            }
            default:
                break;
        }
    }

    final void applyActionType() {
        // After the superclass handles actionType, type 0 walks toward targetX2 at 512 with action
        // 1 and type 2 runs at 1024 with action 6, both facing targetX2. The other listed types
        // play a fixed animation standing still. Unlisted types keep their current animation and
        // speed.
        super.applyActionType();
        switch (actionType) {
            case 0: {
                this.facingLeft = this.posX > this.targetX2;
                setAction(1);
                this.velX = this.facingLeft ? -512 : 512;
                return;
            }
            case 2: {
                this.facingLeft = this.posX > this.targetX2;
                setAction(6);
                this.velX = this.facingLeft ? -1024 : 1024;
                return;
            }
            case 4: {
                setAction(25);
                this.velX = 0;
                return;
            }
            case 5: {
                setAction(19);
                this.velX = 0;
                return;
            }
            case 6: {
                setAction(29);
                this.velX = 0;
                return;
            }
            case 7: {
                setAction(20);
                this.velX = 0;
                return;
            }
            case 8: {
                setAction(30);
                this.velX = 0;
                return;
            }
            case 9: {
                setAction(31);
                this.velX = 0;
                return;
            }
            case 10: {
                setAction(39);
                this.velX = 0;
                break;
            }
            case 12: {
                setAction(35);
                this.velX = 0;
                return;
            }
            default:
                break;
        }
    }

    /** Render the enemy, shifting the vertical position for types 7 and 8 */
    final void render(Graphics graphics, int camX, int camY) {
        // posY changes only for the draw and is restored right after, so collision and AI keep the
        // true position. Type 7 is drawn 20 pixels higher and type 8 20 pixels lower.
        int savedY = this.posY;
        if (this.params[0] == 7) {
            this.posY -= 20;
        } else if (this.params[0] == 8) {
            this.posY -= -20;
        }
        super.render(graphics, camX, camY);
        this.posY = savedY;
    }

    /** Render effects and the alert icon above the enemy */
    final void paint(Graphics graphics, int camX, int camY) {
        // Action 44 overlays an effect from sprite set 16, drawn with palette -1 after a load and
        // 0 otherwise. internalCounter advances once per paint.
        if (this.action == 44) {
            Sprite effect;
            (effect = Game.sprites[16]).setPalette(Game.loaded ? -1 : 0);
            // internalCounter is wrapped before drawing, so it stays in range even if the frame count
            // changes.
            this.internalCounter %= effect.getFrameCount(0);
            effect.drawFrame(graphics, 0, this.internalCounter, this.posX - camX, this.posY - camY, this.facingLeft ? 1 : 0, 0, 0);
            this.internalCounter++;
        }
        // A status icon is drawn above the head while flags is positive and the action is not 49.
        // Alert mode uses frame set 9. Combat uses 10 while fighting, and 9 in phase 230 or in
        // phase 100 without a target.
        if (this.flags > 0 && this.action != 49) {
            if (this.mode == MODE_ALERT) {
                animator.drawFrame(graphics, 9, 0, this.posX - camX - 1, this.posY - camY + this.bodyBox[1] - 3, 0, 0, 0);
                return;
            }
            if (this.mode == MODE_COMBAT) {
                int icon;
                if (this.phase != 230 && (this.phase != 100 || this.target != null)) {
                    icon = 10;
                } else {
                    icon = 9;
                }
                animator.drawFrame(graphics, icon, 0, this.posX - camX - 1, this.posY - camY + this.bodyBox[1] - 3, 0, 0, 0);
            }
        }
    }

    final void startAnimation(int value) {
        // Starting any animation this way gives up the shared indicator if this enemy owns it.
        super.startAnimation(value);
        releaseIndicator();
    }

    final boolean isVulnerable() {
        // Returns false in phases 70 and 250, in any isKnockedDown animation, and while
        // Game.isTimerRunning reports true. An owner loses the indicator whenever this is false.
        if (this.phase == 70 || isKnockedDown() || this.phase == 250 || Game.isTimerRunning()) {
            return false;
        }
        return true;
    }

    /** True while playing one of the falling/landing/knocked-down animations */
    final boolean isKnockedDown() {
        // The same list also makes isVulnerable false.
        if (this.action == 8 || this.action == 24 || this.action == 95 || this.action == 26 || this.action == 45 || this.action == 74 || this.action == 91) {
            return true;
        }
        return false;
    }

    /** Raise the alarm and start fighting the player */
    private void engagePlayer() {
        // Does nothing while the player's flags are 0 or less, so a knocked-out player is never
        // engaged.
        if (Actor.player.flags > 0) {
            Game.raiseAlarm();
            setMode(MODE_COMBAT);
            setPhase(90);
            Game.playSound(10);
        }
    }

    /** Move back toward the middle of the screen */
    private void retreat() {
        // 160 is taken as the horizontal middle of a 320-wide view, the same width used by
        // isBlockedBehind.
        this.facingLeft = this.posX > Game.cameraX + 160;
        setAction(6);
        this.velX = this.facingLeft ? -this.speed : this.speed;
        int dx;
        // Stops when blocked or when closer to the centre than twice the whole-pixel speed. Speed
        // 1024 gives 4, so the enemy stops inside 8 pixels; 1800 gives 14.
        if (isBlockedAhead(true) || ((dx = this.posX - (Game.cameraX + 160)) > 0 ? dx : -dx) < this.speed >> 8 << 1) {
            setAction(11);
            this.velX = 0;
        }
        // Before introDone, goHome runs afterwards, and its phase 86 replaces the retreat.
        if (!Game.introDone) {
            goHome(false);
        }
    }

    /** Move toward the target. Return whether close enough. */
    private boolean moveTowardTarget(int reach) {
        // Beyond range, as measured by Game.scaleFixed, the enemy walks toward the target. It
        // returns true, stopped, only when its next x lies within reach of the target's x. Within
        // range it returns true without moving. A busy enemy beyond range returns false and keeps
        // its velocity.
        if (Game.scaleFixed(this.posX - this.target.posX, this.posY - this.target.posY) > this.range) {
            if (!isBusy()) {
                this.facingLeft = this.posX > this.target.posX;
                int prevAnim = this.action;
                setAction(6);
                // A walk that starts fresh, from any action other than 6, begins at a frame chosen
                // by Game.randomRange(0, 3).
                if (prevAnim != 6) {
                    this.animFrame = Game.randomRange(0, 3);
                }
                this.velX = this.facingLeft ? -this.speed : this.speed;
                int dist;
                if (((dist = (this.fixedX + this.velX >> 8) - this.target.posX) > 0 ? dist : -dist) <= reach) {
                    this.velX = 0;
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** Pick an attack (or aim) animation from the angle to the target */
    private int pickAttackAnim(boolean melee) {
        int angle = 0;
        if (this.target != null) {
            // Within isNear tolerance 10, the angle is 270 for a jumping target (giving 5 or 18)
            // and 0 otherwise (3 or 12). With no target the angle stays 0. The bands are: above 30
            // and below 150 gives 4/17, above 210 and below 330 gives 5/18, and the rest gives
            // 3/12.
            angle = isNear(this.target.posX, this.target.posY, 10) ? (this.target.isJumpState() ? 270 : 0) : Game.computeAngle(this.posX - this.target.posX, this.posY - this.target.posY);
        }
        int anim;
        if (melee) {
            anim = angle > 30 && angle < 150 ? 4 : (angle > 210 && angle < 330 ? 5 : 3);
        } else {
            anim = angle > 30 && angle < 150 ? 17 : (angle > 210 && angle < 330 ? 18 : 12);
        }
        return anim;
    }

    /** Horizontal distance to keep from the target */
    private int computeChaseDistance() {
        // Stays at 20 while the vertical gap is at most 20. Beyond that it scales the gap by
        // 364/1000; for example, a gap of 100 gives (25600 × 364 / 1000) >> 8 = 36. A random -3 to
        // 5 is then added. Callers only use it while target is non-null.
        int dist = 20;
        int dy;
        if (((dy = this.posY - this.target.posY) > 0 ? dy : -dy) > 20) {
            int absDy;
            dist = (((absDy = this.posY - this.target.posY) > 0 ? absDy : -absDy) << 8) * 364 / 1000 >> 8;
        }
        return dist + Game.randomRange(-3, 5);
    }

    /** Claim the shared indicator if this enemy is on screen and has the highest priority */
    private void claimIndicator(int icon, int duration, int priority, int px, int py) {
        // cameraRect is read as left, top, right, bottom; a position outside it cannot claim the
        // indicator.
        if (px < Game.cameraRect[0] || px > Game.cameraRect[2] || py < Game.cameraRect[1] || py > Game.cameraRect[3]) {
            return;
        }
        // Ties go to the later caller, and a successful claim always restarts the timer at 30.
        if (priority >= indicatorPriority) {
            indicatorIcon = icon;
            indicatorTimer = 30;
            indicatorPriority = priority;
            indicatorOwner = this.index;
        }
    }

    /** Release this enemy's claim on the indicator if it currently holds it */
    private void releaseIndicator() {
        if (indicatorOwner != this.index) return;
        resetIndicator();
    }

    private static void resetIndicator() {
        indicatorTimer = 0; indicatorIcon = -1;
        indicatorPriority = -1;
        indicatorOwner = -1;
    }

    /** Return home or continue along the patrol path */
    private void goHome(boolean recallHome) {
        if (recallHome) {
            int dx;
            // A recall claims icon 77 with priority 160 minus the distance from the view's centre.
            // For example, an enemy 100 pixels right of cameraX is 60 from centre and claims at
            // 100, so enemies near the centre outrank those near the edges.
            claimIndicator(77, 30, 160 - ((dx = this.posX - Game.cameraX - 160) >= 0 ? dx : -dx), this.posX, this.posY);
        }
        this.mode = MODE_PASSIVE;
        // With a path, the enemy resumes from the next waypoint when nextWaypointIndex finds one.
        // Otherwise it heads for the current node's coordinates in Game.mapBytes.
        if (this.pathId != -1) {
            if (nextWaypointIndex() != -1) {
                setWaypoint(this.pathIndex);
                this.distance = 0;
                this.blocked = false;
                this.hasArmor = true;
            } else {
                byte[] bytes = Game.mapBytes[this.pathId];
                // pathIndex << 3 is the byte offset of the node, so node 3 starts at byte 24.
                int at = this.pathIndex << 3;
                // Each coordinate is a signed big-endian 16-bit value: the high byte keeps its
                // sign, and the low byte is masked to 0..255.
                this.targetX2 = (short) (bytes[at] << 8 | bytes[at + 1] & 255);
                this.targetY = (short) (bytes[at + 2] << 8 | bytes[at + 3] & 255);
            }
        } else {
            this.targetX2 = (short) this.homeX;
            this.targetY = (short) this.homeY;
        }
        // A captured enemy goes through 260 before walking; every other enemy walks home in 86 at
        // once.
        if (this.captured) {
            setPhase(260);
            return;
        }
        setPhase(86);
    }

    public final boolean isHeavy() {
        if (this.params[0] == 7 || this.params[0] == 5 || this.params[0] == 8 || this.params[0] == 6) {
            return true;
        }
        return false;
    }

    private boolean isBusy() {
        // Busy enemies skip movement in phases 90, 100 and 230, and isBlockedAhead(true) always
        // reports them blocked.
        if ((this.params[0] == 4 && this.mode != MODE_PASSIVE) || (isHeavy() && this.mode == MODE_COMBAT)) {
            return true;
        }
        return false;
    }

    /** Wall or gap ahead. Some types always count as blocked. */
    private boolean isBlockedAhead(boolean strict) {
        // A strict check always reports type 4, and heavy types in combat, as blocked, so callers
        // that test it stop them.
        if (strict && (this.params[0] == 4 || (isHeavy() && this.mode == MODE_COMBAT))) {
            return true;
        }
        // Wall in front
        boolean blocked = getTileAt(this.bodyBox[2] + 8, this.bodyBox[3] - 2) == 16
                || (getTileAt(this.bodyBox[2] + 8, this.bodyBox[1]) & -64) != 0
                || (getTileAt(this.bodyBox[2] + 8, this.bodyBox[3]) & -64) != 0;
        // No floor in front
        int tile = getTileAt(this.bodyBox[2] + 8, this.bodyBox[3] + 8);
        // Type 4 while the player's choiceCount is 1, and type 7 while it is 2, also treat tile 0
        // ahead as floor. All types treat tile 2 as floor.
        if ((this.params[0] == 4 && Actor.player.choiceCount == 1) || (this.params[0] == 7 && Actor.player.choiceCount == 2)) {
            blocked |= (tile & -64) == 0 && tile != 2 && tile != 0;
        } else {
            blocked |= (tile & -64) == 0 && tile != 2;
        }
        return blocked;
    }

    /** Wall, gap or screen edge behind the enemy */
    private boolean isBlockedBehind() {
        // Behind means past bodyBox[0]. Besides walls and gaps, it also counts as blocked when a
        // point 4 pixels inside that side falls outside cameraX to cameraX + 320.
        int tile = getTileAt(this.bodyBox[0] - 8, this.bodyBox[3]);
        int edgeX = this.facingLeft ? this.posX - this.bodyBox[0] + 4 : this.posX + this.bodyBox[0] - 4;
        boolean off = (getTileAt(this.bodyBox[0] - 8, this.bodyBox[1]) & -64) != 0
                   || (tile & -64) != 0
                   || tile == 16
                   || edgeX < Game.cameraX || edgeX > Game.cameraX + 320;
        int floorTile = getTileAt(this.bodyBox[0] - 8, this.bodyBox[3] + 8);
        off |= (floorTile & -64) == 0 && floorTile != 2;
        return off;
    }

    /** Find a visible enemy nearby to move toward */
    private Actor findNearestAlly() {
        // Returns the first match in Actor.sprites order, not the closest. A match is an unstunned
        // state-9 actor, not flagged 256 unless this enemy is in phase 241, with posY no less than
        // this.posY - 40, and on screen. It must also be in front or touching, unless introDone is
        // set.
        for (int i = 0; i < Actor.count; i++) {
            Actor other;
            if ((other = Actor.sprites[i]).state == 9 && !other.isStunned()) {
                if (other.hasSpecialFlag(256) && this.phase != 241) {
                    continue;
                }
                if (other.posY < this.posY - 40) {
                    continue;
                }
                boolean inRange;
                if (!other.isStunned() && ((this.isInFrontOf(other) || this.collidesWith(other)) || Game.introDone) && other.isInScreen(Game.cameraX, Game.scrollY)) {
                    // Type 5 pairs only with type 5. Other pairs need a traceProjectile returning
                    // 0 from this enemy's head height to either side of the other's body.
                    if ((this.params[0] == 5 || other.params[0] == 5) && this.params[0] != other.params[0]) {
                        inRange = false;
                    } else {
                        inRange = Actor.traceProjectile(this.posX, this.posY + this.bodyBox[1], other.posX + other.bodyBox[0], other.posY, 100) == 0
                               || Actor.traceProjectile(this.posX, this.posY + this.bodyBox[1], other.posX + other.bodyBox[2], other.posY, 100) == 0;
                    }
                } else {
                    inRange = false;
                }
                if (inRange) {
                    return other;
                }
            }
        }
        return null;
    }

    /** Update this actor's target */
    final void updateTargetFlag() {
        if (isInRange(Actor.player)) {
            this.target = Actor.player;
            return;
        }
        this.target = null;
    }

    /** Whether the fighter can be noticed and targeted */
    final boolean isInRange(Fighter fighter) {
        boolean ok;
        // Before introDone, noticing depends on sight. Afterwards every fighter qualifies unless
        // one of the vetoes at the end applies.
        if (!Game.introDone) {
            boolean facing;
            if (this.action == 27) {
                facing = true;
            } else {
                facing = isInFrontOf(fighter);
            }
            // Type 4 notices only through the fighter's allySprite. It must face the fighter, or
            // be in animation 60 to 64, and it must touch that sprite.
            if (this.params[0] == 4) {
                if (fighter.allySprite != null) {
                    if (this.action != 60 && this.action != 61 && this.action != 62 && this.action != 63 && this.action != 64 && !facing) {
                        return false;
                    }
                    if (collidesWith(fighter.allySprite)) {
                        return true;
                    }
                }
                return false;
            }
            if (canSee(fighter)) {
                return false;
            }
            // Sight is 400 for type 1, 90 for type 2 idling in 251 (even when facing away), 110
            // for heavy types and 310 for the rest. A heavy enemy on another layer ignores a
            // fighter that is in action 50 or 39 and has an allySprite.
            int sightRange;
            if (this.params[0] == 1) {
                sightRange = 400;
            } else if (this.params[0] == 2 && this.phase == 251) {
                facing = true;
                sightRange = 90;
            } else if (isHeavy()) {
                if ((fighter.action == 50 || fighter.action == 39) && !isOnPlayerLayer() && fighter.allySprite != null) {
                    return false;
                }
                if (fighter.pending == null) {
                    sightRange = 110;
                } else {
                    sightRange = 110;
                }
            } else {
                sightRange = 310;
            }
            // canReachWithin gives the base answer; each rule after it can only turn the answer to
            // false.
            ok = canReachWithin(facing, sightRange, fighter);
            if (this.phase != 83 && (fighter.action == 110 || fighter.action == 111 || fighter.action == 112)) {
                ok = false;
            }
            if (Math.abs(this.posY - Actor.player.posY) > 120) {
                ok = false;
            }
            if (Actor.player.disguised || fighter.action == 107 || fighter.action == 109) {
                ok = false;
            }
            // The scan runs only while the latch is unset, and stops at the first overlapping
            // state-5 actor in action 6.
            if (Actor.player.bubbleIcon != -1 && alertFlag != 1) {
                for (int i = 0; i < Actor.count; i++) {
                    Actor other;
                    if (i != this.index && (other = Actor.sprites[i]).state == 5 && other.action == 6 && Actor.rectsOverlap(this.areaBounds, other.bounds)) {
                        alertFlag = 1;
                        break;
                    }
                }
            }
            // While the player shows bubble 21 or the latch is set, an enemy whose area is off
            // camera cannot notice.
            if ((Actor.player.bubbleIcon == 21 || alertFlag == 1) && !Actor.rectsOverlap(this.areaBounds, Game.cameraRect)) {
                ok = false;
            }
        } else {
            ok = true;
        }
        // Open overlays, gameState 1 and Game flag 8 block noticing in every case. The result is
        // whatever checkAndShoot returns for ok.
        if (Game.isAnyOverlayOpen()) {
            ok = false;
        }
        if (Game.gameState == 1) {
            ok = false;
        }
        if (Game.hasFlag(8)) {
            ok = false;
        }
        return checkAndShoot(ok, fighter);
    }

    /** Set the animation; falling animations also shift the position and may move to layer 70. */
    final void setAction(int anim) {
        // Switching into 45 or 8 first refreshes the bounds, from the last frame of the finished
        // animation if it ended. It then shifts x by the body box's midpoint, mirrored by facing
        // and reversed when coming from 41 or 86.
        if ((anim == 45 || anim == 8) && anim != this.action) {
            if (!this.animDone) {
                updateScreenBounds();
            } else {
                updateBoundsForFrame(this.animAction, this.animator.getFrameCount(this.animAction) - 1);
            }
            int shift = mirrorIfFlipped(this.bodyBox[2] + this.bodyBox[0] >> 1);
            if (this.action == 41 || this.action == 86) {
                shift = -shift;
            }
            setPosition(this.posX + shift, this.posY);
        }
        super.setAction(anim);
        // If either diagonal trace across the area to 20 pixels below it returns non-zero for mask
        // 2, the current layer is saved in subMode and the enemy moves to layer 70. Phase 83 later
        // restores subMode with setLayer.
        if ((anim == 45 || anim == 8) && (Actor.traceProjectile(this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3] + 20, 2) != 0 || Actor.traceProjectile(this.areaBounds[2], this.areaBounds[1], this.areaBounds[0], this.areaBounds[3] + 20, 2) != 0)) {
            this.subMode = super.mode;
            setLayer(70);
        }
    }

    final void onStepStart(int anim) {
        // Stops the enemy, plays anim and hands control to phase 250, which handles animations 49
        // and 50.
        this.velY = 0;
        this.velX = 0;
        setAction(anim);
        setMode(MODE_PASSIVE);
        setPhase(250);
    }

    final void startAction(int anim) {
        this.velY = 0;
        this.velX = 0;
        setAction(anim);
        setMode(MODE_COMBAT);
        // Always enters combat mode. Animations 0, 55, 67, 72, 78 and 101 raise the alarm and wait
        // in 257; 51 uses 256 and 69 uses 254. Each of these phases moves to 40 when its animation
        // ends. Any other animation restores health first.
        switch (anim) {
            case 0:
            case 55:
            case 67:
            case 72:
            case 78:
            case 101: {
                Game.raiseAlarm();
                setPhase(257);
                return;
            }
            case 51: {
                setPhase(256);
                return;
            }
            case 69: {
                setPhase(254);
                return;
            }
            default: {
                this.flags = 100;
                setPhase(40);
                return;
            }
        }
    }

    /** Take a hit and pick the knock-down animation */
    final void onInteract(Actor attacker, int hitType, int amount) {
        // A further hit on an enemy lying in 45 only turns it into 8, with no damage or score.
        if (this.action == 45) {
            setAction(8);
            return;
        }
        // Hits on an enemy without health are ignored unless it is in action 14 or 48.
        if (this.action != 14 && this.action != 48 && this.flags <= 0) {
            return;
        }
        if (this.flags > 0) {
            // Each hit costs 100, so an enemy at the starting 100 is knocked out by any single
            // hit.
            this.flags -= 100;
        }
        Game.clearPhaseWait();
        this.distance = 0;
        this.velY = 0;
        this.velX = 0;
        // Hit types without a case of their own use animation 2.
        int nextAnim = 2;
        switch (hitType) {
            case 1: {
                this.facingLeft = Actor.player.facingLeft;
                nextAnim = 65;
                break;
            }
            case 4: {
                nextAnim = 36;
                break;
            }
            case 5:
            case 29: {
                // A knockout by type 5 or 29 scores 3 here and 1 more below before scored is set,
                // 4 in all. The knock-back moves 16 pixels per shifted step with player weapon 5,
                // otherwise 4, away from the attacker.
                if (!this.scored) {
                    Game.addScore(3);
                }
                if (this.flags <= 0) {
                    nextAnim = 41;
                    this.facingLeft = !this.facingLeft;
                    if (Actor.player.weaponIndex == 5) {
                        this.velX = this.posX < attacker.posX ? -16 : 16;
                    } else {
                        this.velX = this.posX < attacker.posX ? -4 : 4;
                    }
                    this.velX <<= 8;
                    break;
                }
                // A hit that leaves health makes the enemy fight back from phase 40.
                setMode(MODE_COMBAT);
                setPhase(40);
                break;
            }
            case 8: {
                nextAnim = 73;
                break;
            }
            // Type 31 turns the enemy round if the attacker is in front and then falls through to
            // type 12's animation 22. Only type 12 runs the landing test below.
            case 31: {
                if (isInFrontOf(attacker)) {
                    this.facingLeft = !this.facingLeft;
                }
            }
            case 12: {
                nextAnim = 22;
                this.targetX2 = (short) attacker.posX;
                break;
            }
            case 14: {
                nextAnim = 42;
                if (this.flags <= 0) {
                    updateBoundsForFrame(43, 0);
                    int step;
                    // Steps out in 5-pixel moves up to 25, probing getTileAt(step, bodyBox[2]) and
                    // stopping at the first value 0; if none is found, step ends at 30. Example: a
                    // first 0 at 15 moves the enemy 15 pixels in its facing direction before it
                    // turns round.
                    for (step = 5; step <= 25 && getTileAt(step, this.bodyBox[2]) != 0; step += 5) {
                    }
                    setPosition(this.posX + (this.facingLeft ? -step : step), this.posY);
                    updateScreenBounds();
                    this.velX = 0;
                    this.facingLeft = !this.facingLeft;
                }
                break;
            }
            case 18: {
                nextAnim = 28;
                break;
            }
            case 33: {
                if (!this.scored) {
                    Game.addScore(2);
                }
                nextAnim = 86;
                break;
            }
            case 35: {
                nextAnim = 87;
                // Queues command 21 and an effect from sprite set 19, animation 1, at the enemy's
                // head height.
                Game.queueCommand(21, 0, 0, 0, 0, 0, 1, 2);
                Game.sprites[19].reset();
                int frames = Game.sprites[19].getAnimLength(1);
                Game.queueCommand(19, 19, 1, this.posX - Game.cameraX, this.posY - Game.scrollY + 34 + this.bodyBox[1], 0, frames, 2);
                break;
            }
            case 36: {
                nextAnim = 56;
                break;
            }
            case 37: {
                nextAnim = 54;
                break;
            }
            case 38: {
                if (!this.scored) {
                    Game.addScore(2);
                }
                nextAnim = 54;
                break;
            }
            case 40: {
                if (!this.scored) {
                    Game.addScore(3);
                }
                nextAnim = 44;
                Game.playSound(11);
                // If the player holds this enemy as pending, the player receives hit type 48 from
                // it.
                if (Actor.player.pending == this) {
                    Actor.player.onInteract(this, 48, -1);
                }
                break;
            }
            case 41: {
                nextAnim = 68;
                break;
            }
            case 42: {
                nextAnim = 77;
                break;
            }
            case 43: {
                nextAnim = 90;
                break;
            }
            case 44: {
                nextAnim = 93;
                break;
            }
            case 45: {
                nextAnim = 85;
                break;
            }
            case 46: {
                if (!this.scored) {
                    Game.addScore(2);
                }
                nextAnim = 92;
                break;
            }
            default:
                break;
        }
        // Only a knocked-out enemy changes animation here; a hit that leaves health keeps the
        // current one.
        if (this.flags <= 0) {
            // The scored flag makes sure score is given only once for each enemy.
            if (!this.scored) {
                Game.addScore(1);
            }
            this.scored = true;
            setAction(nextAnim);
            // For type 12 the landing spot is tested in advance. The enemy is placed at the
            // attacker's x with animation 23's bounds, turns round if the tile under its centre
            // there is solid, and is then put back with its old animation. The real move happens
            // when animation 22 ends in updateAi.
            if (hitType == 12) {
                this.targetX2 = (short) attacker.posX;
                if (isInFrontOf(attacker)) {
                    this.facingLeft = !this.facingLeft;
                }
                int savedX = this.posX;
                int savedAnim = this.action;
                setPosition(this.targetX2, this.posY);
                setAction(23);
                this.targetY = this.posY;
                if ((getTileAt(this.bodyBox[0] + this.bodyBox[2] >> 1, this.bodyBox[3]) & -64) != 0) {
                    this.facingLeft = !this.facingLeft;
                }
                setPosition(savedX, this.posY);
                setAction(savedAnim);
            }
            setMode(MODE_PASSIVE);
            // setPhase(70) locks the phase until getting up, animation 48, writes phase 0.
            setPhase(70);
        }
    }

    /** Respond to a game event such as a noise */
    final void onSignal(int signal, int x, int y, int senderIndex) {
        // Knocked-out enemies ignore every signal except 30, unless they are in action 14.
        if (signal != 30 && this.phase == 70 && this.action != 14) {
            return;
        }
        switch (signal) {
            // Signals 1 and 60, and signal 50 within isNear tolerance 60 of its source, go
            // straight to the final check. That check sends a stunned enemy that is neither in
            // combat nor in phase 80 into search phase 40.
            case 1:
            case 60:
                break;
            case 2:
            case 10: {
                this.facingLeft = x < this.posX;
                return;
            }
            // Signal 8 resets the enemy to passive phase 0.
            case 8: {
                setMode(MODE_PASSIVE);
                setPhase(0);
                return;
            }
            case 15: {
                if (this.mode != MODE_COMBAT) {
                    setMode(MODE_COMBAT);
                    this.facingLeft = x < this.posX;
                    setPhase(40);
                    return;
                }
                return;
            }
            case 30: {
                setAction(9);
                return;
            }
            // Signal 49 makes the enemy investigate a noise through phase 80.
            case 49: {
                setMode(MODE_ALERT);
                setPhase(80);
                // Walk to a point near the noise, at most 10 pixels off
                int dx;
                int absDx = (dx = this.posX - x) > 0 ? dx : -dx;
                // Example: an enemy at x 200 and a noise at 150 give absDx 50, so the offset comes
                // from Game.randomRange(0, 10) and targetX2 lies that far from 150 on the enemy's
                // side.
                this.targetX2 = (short) (x + (this.posX > x ? 1 : -1) * Game.randomRange(0, absDx < 10 ? absDx : 10));
                this.targetY = (short) y;
                return;
            }
            case 50: {
                if (isNear(x, y, 60)) {
                    break;
                }
                return;
            }
            default:
                return;
        }
        if (isStunned() && this.mode != MODE_COMBAT && this.phase != 80) {
            setMode(MODE_ALERT);
            setPhase(40);
        }
    }
}
