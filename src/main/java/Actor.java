/*
 * Holds every level object as one Actor record whose integer state picks its behaviour;
 * loadSprites makes a Fighter for the player kind and an Enemy for the enemy kind. loadSprites and
 * loadTables read the level stream, and applyData copies each descriptor row into live fields and
 * calls setupInitialState. Each frame, updateSprites or updateFromMap rebuild the shared active
 * and render lists, updateAi or update step the actors, and drawLayers and drawLayer100 draw them.
 * setPhase and setAction drive each state machine, and positions are kept both in pixels and in
 * 8.8 fixed point. saveState, loadState and resetLevel snapshot and restore the level.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Shared game object. A single class covers many kinds, told apart by state. The static arrays
 * hold the live object pools that every instance reads.
 * Each actor's per-frame behaviour is chosen by state in updateAi. The actor lists, counts and
 * player are shared through static fields.
 */
class Actor {
    /**
     * Only the low byte of any flag argument reaches flagBits in hasFlag, setFlag and clearFlag,
     * so this value works as bit 1. setupInitialState copies it into facingLeft, and updateHitBox
     * mirrors the hit box whenever the current facing differs from it. The other large negative
     * flag values in this class reduce the same way: -2147483644 to bit 4, -2147483646 to bit 2
     * and -2147483640 to bit 8.
     */
    private static final int FLAG_FACING = -2147483647;
    /**
     * Named copies of state codes that other methods also test as bare numbers. loadSprites builds
     * a Fighter for type 7 and an Enemy for type 9 and sets state from that type, so STATE_GUARD
     * marks the player and STATE_ATTACK marks enemies.
     */
    private static final int STATE_ATTACK = 9;
    private static final int STATE_GUARD = 7;
    private static final int STATE_HOLD = 4;
    private static final int STATE_INSIDE = 10;
    private static final int STATE_INSIDE2 = 11;
    private static final int STATE_JUMP_OUT = 12;
    /** Render-order mode; 0 means "use the default from defaultModes", negative values are sticky. */
    int mode;
    int subMode;
    /**
     * Set true by addActive and false by deactivate; deactivate returns early when it is already
     * false.
     */
    private boolean active;
    /**
     * Same value as count after loadSprites. applyData loops up to it, and releaseSprites zeroes
     * both.
     */
    private static int frameCounter;
    /** Number of actors read from the level data. */
    static int count;
    /**
     * Every actor of the level in stream order, so sprites[a.index] is a. Parameters, path bytes
     * and capturedIds refer to actors by this index, for example params[5] in state 71 or
     * allyTargetId in state 52.
     */
    static Actor[] sprites;
    /** Spawn-time descriptor row of each actor, dataWidth shorts per actor. */
    private static short[][] spawnRows;
    /** Every actor that is active this frame. */
    static Actor[] enemies;
    /**
     * Number of filled slots at the front of enemies. resetLists sets it to 0 and addActive raises
     * it. The array has room for 100, so at most 100 actors may be active in one rebuild. The
     * player is never added, because isVisibleNow rejects state 7 and updateFromMap skips it.
     */
    static int enemyCount;
    /** Active actors that can be targeted. */
    static Actor[] enemies2;
    /**
     * Number of filled slots at the front of enemies2, counted alongside enemyCount by addActive.
     */
    static int spawnCount;
    /** Render bucket for mode 10. */
    private static Actor[] layer10Sprites;
    private static int layer10Count;
    /** Render bucket for mode 30 and any unknown mode. */
    private static Actor[] layer30Sprites;
    private static int layer30Count;
    /** Render bucket for mode 50. */
    private static Actor[] layer50Sprites;
    private static int layer50Count;
    /** Render bucket for mode 70. */
    private static Actor[] layer70Sprites;
    private static int layer70Count;
    /** Render bucket for mode 90. */
    private static Actor[] layer90Sprites;
    private static int layer90Count;
    /** Render bucket for mode 100. */
    private static Actor[] layer100Sprites;
    private static int layer100Count;
    /**
     * Per-state byte table read by loadTables; hasStateFlag reads its bit 0, indexed by state.
     */
    private static byte[] flagTable;
    private static byte[] animTable;
    /** Default render-order mode per actor state. */
    private static byte[] defaultModes;
    /** Length of each of the three per-state tables. */
    private static int bufferSize;
    static Fighter player;
    /** Number of shorts in one descriptor row. */
    private static int dataWidth = 9;
    /**
     * Position of this actor in sprites, fixed by loadSprites; it also selects the actor's row in
     * spawnRows.
     */
    int index;
    /**
     * Kind code from the level stream. Setup, per-frame and event methods switch on it, and
     * setupInitialState rewrites 59 to 67 into 63.
     */
    int state;
    /**
     * Flag byte loaded from descriptor column 0 and handled through hasFlag, setFlag and
     * clearFlag. Bit 1 gives the spawn facing, bit 2 keeps the actor out of the active lists, bit
     * 4 keeps it in them even off camera, and bit 8 lets render draw it. Bit 0x100 belongs to the
     * special-flag methods.
     */
    int flagBits;
    /**
     * Index into Game.sprites of the animation set; setupInitialState binds animator only when it
     * is not -1.
     */
    private int animatorIndex;
    /**
     * Current animation action; setAction keeps animAction in step with it, except that values of
     * 300 and above become 56.
     */
    int action;
    /**
     * The action before the last setAction. setAction also reads it to decide whether an animation
     * resumes, and updateBoundsForFrame uses it for a negative anim.
     */
    int prevAction;
    /**
     * Action queued for when the current animation ends; updateAi applies it once animDone is set.
     * setAction resets it to -1, so callers assign it after their setAction call. Values below -1
     * make advanceFrame hold the last frame instead of looping.
     */
    int nextState;
    /**
     * Pixel position. fixedX and fixedY hold the same point in 8.8 fixed point (pixels << 8).
     * setPosition derives the fixed values from pixels and setFixedPosition does the reverse, so
     * code that writes one pair directly must update the other, as the grid-snapping helpers do.
     */
    int posX;
    int fixedX;
    int posY;
    int fixedY;
    /**
     * World-space rectangle (left, top, right, bottom) built from hitBox by updateHitBox; used for
     * camera visibility and for trigger areas.
     */
    int[] bounds = new int[4];
    /** Bounding box taken from the descriptor row. */
    int[] hitBox = new int[4];
    /**
     * Per-actor parameters from the level stream, 0 to 127 of them. Their meaning depends on
     * state, and many entries are sprite indices where -1 means none.
     */
    int[] params;
    /**
     * Activity level read by shouldStep. 4 drops the actor from the active lists; 1 and 3 keep it
     * stepping and let shouldStep set bit 4 for some states; 2 keeps it stepping with no flag
     * change. setupInitialState starts every actor at 1, and resetState2 and several other retire
     * paths set 4.
     */
    int phase2;
    /**
     * Velocity and acceleration in 8.8 fixed point per step. moveWithCollision adds velocity to
     * fixedX and fixedY, then adds acceleration to velocity. For example, 3600 moves about 14
     * pixels a step.
     */
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * Value whose meaning depends on state: a footprint kind in the low byte for state 68, a
     * health count starting at 110 for state 102, a swing strength for state 92, a button-mash
     * count for states 48 and 49, and the hit amount for state 78. isStunned reports any positive
     * value.
     */
    int flags;
    boolean facingLeft;
    int holdTimer;
    /**
     * Passed to animator.setPalette in render; several states set it from a parameter minus one.
     */
    int targetIndex = -1;
    /**
     * Attack box relative to the actor, filled by fillOffsetBounds from the current frame.
     * collidesWithOffset and the state 68 block logic read it.
     */
    int[] attackBox = new int[4];
    /**
     * Snapshot buffer written by saveState and read by loadState. loadSprites sizes it 30 for the
     * player, 26 for enemies and 25 for the rest, more than the 21 slots this class writes.
     */
    int[] savedState;
    /**
     * Scratch array whose length and layout depend on state, allocated in setupInitialState: two
     * entries for states 12 and 102, one for state 78, four path-cache entries for state 47, and
     * sixteen trail and wobble entries for state 103.
     */
    private int[] holdData;
    /**
     * Set when the actor has done its one-shot job. Several states test it so they act only once,
     * and updateSprite skips its setup once it is set.
     */
    boolean acted;
    Sprite animator;
    /**
     * Value whose meaning depends on state: for example, a splash frame plus bit 0x100 for state
     * 68, and countdowns that paint draws for states 57, 84 and 102.
     */
    int statusFlags;
    /**
     * Ticks spent on the current animation frame; advanceFrame compares it with the frame's
     * duration.
     */
    int frameTicks;
    /**
     * Set by advanceFrame when the last frame of the action has played, and cleared when setAction
     * starts a new action.
     */
    boolean animDone;
    boolean visible = true;
    /**
     * Sub-state within the current state. setPhase writes it and then runs that state's entry
     * actions for the new phase.
     */
    int phase;
    /**
     * Choice between two forms of the same state. States 57 and 95 pick their actions with it, and
     * state 10 and 11 actors with variant 1 are forced into render mode 70 each frame.
     */
    int variant;
    /**
     * States 10 and 11 copy their spawn facing into it. State 92 uses it as the swing direction,
     * counting up when true and down when false.
     */
    boolean dead;
    /**
     * Anchor point saved by setup code. State 92 hangs from (homeX, homeY - 100), and state 68
     * keeps its snapped grid position here.
     */
    int homeX;
    int homeY;
    /**
     * General step counter whose use depends on state: a countdown, a rising offset, or a tick
     * count compared with thresholds.
     */
    int counter;
    /**
     * Scripted sequence this actor follows in update(), as an index into Game.animations for the
     * current Game.bossPhase; -1 means no script.
     */
    private int animIndex;
    /**
     * Keyframe cursor inside the scripted sequence; update() reads the keyframe at byte offset
     * delayCount * 8.
     */
    private int delayCount = 0;
    /** Scratch rectangle: left, top, right, bottom. */
    private static int[] segmentBox = new int[4];
    /**
     * Action and frame actually drawn and used for box lookups; setAction and advanceFrame keep
     * them current.
     */
    int animAction;
    int animFrame;
    /**
     * Draw flags for animator.drawFrame and getMoveX. render and moveWithCollision rebuild it with
     * bit 0 set when the actor faces left.
     */
    int collisionFlags;
    /**
     * Body box relative to posX and posY, filled from the animator by updateScreenBounds. Code
     * that places it in the world mirrors it by facingLeft: left becomes -right and right becomes
     * -left.
     */
    int[] bodyBox = new int[4];
    /**
     * World-space copy of bodyBox after mirroring, refreshed by updateScreenBounds and
     * updateBoundsForFrame.
     */
    int[] areaBounds = new int[4];
    /**
     * Used by state 47 and notifyNeighbors. Row 0 lists the waiting actions and row 1 the actions
     * that replace them, matched by column, so action 0 becomes 1 and 15 becomes 16.
     */
    private static int[][] directionTable = {{0, 15, 12}, {1, 16, 13}};
    /**
     * Two countdown slots for state 71. Each is -1 while its trigger has not passed, a frame count
     * while waiting, and -2 once its event has been sent.
     */
    private int activeSlot;
    private int animEnd;
    // Rows select the turn case handled in performAction, columns the action variant.
    private static int[][] bossPatterns = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    /**
     * Offset for the scripted camera actor, set by keyframe actions in update() and clamped to 0
     * through 14 by updateMovement.
     */
    private int attackOffset;
    /**
     * While true, updateFollow returns at once and the actor does not walk its path.
     */
    boolean captured = false;
    /**
     * Path being followed, as an index into Game.mapBytes, and the current record in it; both are
     * -1 when there is no path.
     */
    int pathId = -1;
    int pathIndex = -1;
    /**
     * Point the actor is heading for: the next waypoint, a sighted target or a ray end point,
     * depending on state.
     */
    int targetX2;
    int targetY;
    /**
     * Wait count from byte 5 of the current waypoint, counted down by updateFollow. Several
     * setPhase cases also divide by it so the target is reached in that many steps.
     */
    int distance;
    int idlePhase;
    /**
     * Byte 4 of the current waypoint; applyActionType turns it into an action and a speed.
     */
    int actionType = -1;
    /**
     * Byte 7 of the current waypoint, read as a signed byte. For state 52 it is the sprite that
     * must be ready before the lift starts; -1 means no condition.
     */
    private int allyTargetId;
    /**
     * Set by nextWaypointIndex when the path ends with -1; updateFollow then stops advancing.
     */
    boolean blocked;
    /**
     * False until updateFollow finds the actor within 6 pixels of the path's first point and snaps
     * it there; after that, updateFollow walks the path.
     */
    boolean hasArmor = false;
    /**
     * Results of traceProjectile and castRay: the stop point and, for castRay, the index of the
     * actor hit, or -1.
     */
    static int traceX;
    static int traceY;
    static int traceHitIndex;
    /**
     * Set when a state 57 object is thrown. The first nearby hit in updateAction plays its effect
     * and clears it.
     */
    private boolean canFire = false;
    /**
     * Indices of actors carried by a state 52 lift, shared by all such lifts; -1 marks an empty
     * slot. setPhase(0) of state 52 fills it with -1, and capturedCount counts the slots used.
     */
    private static int[] capturedIds = new int[10];
    private static int capturedCount;
    /**
     * Current angle and per-step change of the state 84 sweep, taken from params[0] and params[1]
     * at setup.
     */
    private int sweepAngle;
    private int sweepStep;
    /**
     * Pairs of x and y offsets for the ray start in wander, selected by step * 2.
     */
    private static int[] angleTable = {0, 6, 3, 6, 5, 6, 6, 6};
    /**
     * Size of the state 122 text box, taken from hitBox at setup; render centres the text on the
     * actor with half of each.
     */
    private int boxWidth;
   private int boxHeight;
    /**
     * Remaining frames of a state 122 label. render counts it down and retires the actor once it
     * goes below 0.
     */
    private int frameCounter2;
    int internalCounter;


    /**
     * Reads the actor section of the level stream: the actor count, one skipped short, then for
     * each actor a type short, a parameter-count byte, dataWidth descriptor shorts and the
     * parameters, and finally one more skipped short. The count byte is signed, so each actor has
     * 0 to 127 parameters. sprites is sized to the count, while each pooled list gets room for
     * 100.
     */
    static void loadSprites() throws IOException {
        count = frameCounter = Game.dataStream.readShort();
        Game.dataStream.readShort();
        spawnRows = new short[count][dataWidth];
        sprites = new Actor[count];
        enemies = new Actor[100];
        enemies2 = new Actor[100];
        layer30Sprites = new Actor[100];
        layer50Sprites = new Actor[100];
        layer70Sprites = new Actor[100];
        layer90Sprites = new Actor[100];
        layer10Sprites = new Actor[100];
        layer100Sprites = new Actor[100];
        // Type 7 is the player, type 9 an enemy, everything else a plain actor.
        for (int spriteIndex = 0; spriteIndex < frameCounter; spriteIndex++) {
            Actor actor;
            short type;
            // The type picks the Java class as well as the starting state, so later casts to Enemy
            // rely on every state 9 actor having been created here.
            switch (type = Game.dataStream.readShort()) {
                case 7:
                    actor = player = new Fighter();
                    break;
                case 9:
                    actor = new Enemy();
                    break;
                default:
                    actor = new Actor();
                    break;
            }
            sprites[spriteIndex] = actor;
            actor.index = spriteIndex;
            actor.state = type;
            byte paramCount = Game.dataStream.readByte();
            // Descriptor row: frame, anim, action, x, y and the 4-entry bounding box.
            for (int col = 0; col < dataWidth; col++) {
                spawnRows[actor.index][col] = Game.dataStream.readShort();
            }
            actor.params = new int[paramCount];
            for (int col = 0; col < paramCount; col++) {
                actor.params[col] = Game.dataStream.readShort();
            }
        }
        Game.dataStream.readShort();
        // A second pass sizes savedState by state once every actor exists.
        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            switch (sprites[spriteIndex].state) {
                case 7:
                    sprites[spriteIndex].savedState = new int[30];
                    continue;
                case 9:
                    sprites[spriteIndex].savedState = new int[26];
                    continue;
            }
            sprites[spriteIndex].savedState = new int[25];
        }
    }

    /**
     * Drops every pool and table so they can be collected, clearing the player's counter tables
     * before letting go of it. resetLists runs last to zero every count and restore the camera
     * defaults.
     */
    static void releaseSprites() {
        Game.clearObjectTable(sprites);
        sprites = null;
        Game.clearShortTable(spawnRows);
        spawnRows = null;
        Game.clearObjectTable(enemies);
        enemies = null;
        Game.clearObjectTable(enemies2);
        enemies2 = null;
        Game.clearObjectTable(layer30Sprites);
        layer30Sprites = null;
        Game.clearObjectTable(layer50Sprites);
        layer50Sprites = null;
        Game.clearObjectTable(layer70Sprites);
        layer70Sprites = null;
        Game.clearObjectTable(layer90Sprites);
        layer90Sprites = null;
        if (player != null) {
            Game.clearIntTable(player.counters);
            Game.clearIntTable(player.prevItemCounts);
            player = null;
        }
        Game.clearObjectTable(layer10Sprites);
        layer10Sprites = null;
        Game.clearObjectTable(layer100Sprites);
        layer100Sprites = null;
        count = 0;
        frameCounter = 0;
        resetLists();
    }

    /**
     * Rebuilds the active lists: every actor that is on screen and allowed to
     * step is registered, the others are dropped.
     */
    static void updateSprites(int cameraRight, int cameraBottom) {
        // The camera arguments are not read; visibility comes from Game.cameraRect.
        resetLists();
        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            Actor actor;
            // isVisibleNow runs first and refreshes bounds. shouldStep runs only for visible
            // actors, and any bit 4 it sets here makes isVisibleNow accept the actor in later
            // rebuilds even off camera.
            if ((actor = sprites[spriteIndex]).isVisibleNow() && actor.shouldStep()) {
                addActive(actor);
            } else {
                actor.deactivate();
            }
        }
    }

    static void loadTables() throws IOException {
        // The table length is read as a signed byte, so it must be 0 to 127. Every actor state
        // used with defaultModes must be below it.
        animTable = new byte[bufferSize = Game.dataStream.readByte()];
        defaultModes = new byte[bufferSize];
        flagTable = new byte[bufferSize];
        Game.dataStream.read(animTable);
        Game.dataStream.read(defaultModes);
        Game.dataStream.read(flagTable);
    }

    /**
     * Returns the render-order mode. A positive mode is used once and then
     * cleared; a negative one stays and is returned as its absolute value.
     */
    int consumeMode() {
        // A positive mode is spent here, and addActive is the caller during each rebuild. A
        // one-shot mode therefore places the actor in one bucket for one rebuild, and the next
        // rebuild falls back to defaultModes.
        if (mode == 0) {
            return defaultModes[state];
        } else {
            if (mode < 0) {
                return -mode;
            } else {
                int tmp = mode;
                mode = 0;
                return tmp;
            }
        }
    }

    /** Returns the current mode without modifying it. */
    int peekMode() {
        if (mode == 0) {
            return defaultModes[state];
        } else {
            int tmp;
            if ((tmp = mode) > 0) {
                return tmp;
            } else {
                return -tmp;
            }
        }
    }

    /** Sets the mode to 70; the argument is ignored. */
    final void resetMode(int n) {
        mode = 70;
    }

    /** Stores the given mode negated, so that consumeMode keeps returning it. */
    final void setLayer(int layer) {
        mode = -layer;
    }

    /**
     * Steps the active actors in list order, then the player, which never enters enemies. The
     * lists are whatever the last updateSprites or updateFromMap left, so a rebuild should come
     * first.
     */
    static void runUpdate() {
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            (enemies[enemyIndex]).updateAi();
        }
        player.updateAi();
    }

    /**
     * Draws only the mode 100 bucket. drawLayers leaves this bucket out, so the caller chooses
     * where this pass falls in the frame.
     */
    static void drawLayer100(Graphics graphics, int cameraX, int cameraY) {
        for (int spriteIndex = 0; spriteIndex < layer100Count; spriteIndex++) {
            layer100Sprites[spriteIndex].render(graphics, cameraX, cameraY);
        }
    }

    /** Draws the render buckets back to front, placing the player by its mode. */
    static void drawLayers(Graphics graphics, int cameraX, int cameraY) {
        for (int spriteIndex = 0; spriteIndex < layer90Count; spriteIndex++) {
            layer90Sprites[spriteIndex].render(graphics, cameraX, cameraY);
        }
        // The player is never in a bucket, so its raw mode field decides where it is drawn between
        // buckets. A mode outside 1 to 4 means this method does not draw the player.
        if (((Actor) player).mode == 1) {
            player.render(graphics, cameraX, cameraY);
        }
        for (int bulletIndex = 0; bulletIndex < layer70Count; bulletIndex++) {
            layer70Sprites[bulletIndex].render(graphics, cameraX, cameraY);
        }
        if (((Actor) player).mode == 2) {
            player.render(graphics, cameraX, cameraY);
        }
        for (int effectIndex = 0; effectIndex < layer50Count; effectIndex++) {
            layer50Sprites[effectIndex].render(graphics, cameraX, cameraY);
        }
        if (((Actor) player).mode == 3) {
            player.render(graphics, cameraX, cameraY + (player.action != 156 && player.action != 155 ? 0 : 0));
        }
        for (int itemIndex = 0; itemIndex < layer30Count; itemIndex++) {
            layer30Sprites[itemIndex].render(graphics, cameraX, cameraY);
        }
        if (((Actor) player).mode == 4) {
            player.render(graphics, cameraX, cameraY);
        }
        for (int spriteIndex = 0; spriteIndex < layer10Count; spriteIndex++) {
            layer10Sprites[spriteIndex].render(graphics, cameraX, cameraY);
        }
    }

    /**
     * Copies each actor's descriptor row into its live fields and counts the
     * actors of state 69, then lets every actor enter its state.
     */
    static void applyData() {
        for (int spriteIndex = 0; spriteIndex < frameCounter; spriteIndex++) {
            Actor actor = sprites[spriteIndex];

            actor.flagBits = spawnRows[actor.index][0];
            actor.animatorIndex = spawnRows[actor.index][1];
            actor.animAction = actor.action = spawnRows[actor.index][2];
            actor.posX = spawnRows[actor.index][3];
            actor.posY = spawnRows[actor.index][4];
            actor.setPosition(actor.posX, actor.posY);
            actor.hitBox[0] = spawnRows[actor.index][5];
            actor.hitBox[1] = spawnRows[actor.index][6];
            actor.hitBox[2] = spawnRows[actor.index][7];
            actor.hitBox[3] = spawnRows[actor.index][8];

            // Each state 69 actor adds one to Game.doorIndex, and the first one found becomes
            // Game.focusIndex while that is still -1.
            if (actor.state == 69) {
                if (Game.focusIndex == -1) {
                    Game.focusIndex = spriteIndex;
                }
                Game.doorIndex++;
            }
        }

        // A separate pass, so every actor has its position and hit box before any
        // setupInitialState runs. For example, the state 5 action 7 setup reads the positions of
        // all other actors.
        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            sprites[spriteIndex].setupInitialState();
        }
    }

    /**
     * Looks for the first targetable enemy that matches the given criteria.
     * @param criteria 10 = line from the source point to this actor's target crosses the enemy,
     *                 11 = enemy position inside this actor's bounds, 12 = overlapping enemy,
     *                 13 = enemy waiting in phase 253, 14 = on-screen enemy in front and level with this actor
     * @return index into enemies2, or -1
     */
    final int findTarget(int criteria, int sourceX, int sourceY) {
        int bestIndex = -1;
        for (int i = 0; i < spawnCount; i++) {
            Enemy enemy;
            // The cast relies on loadSprites having created every state 9 actor as an Enemy.
            if ((enemy = (Enemy) enemies2[i]).state == 9) {
                switch (criteria) {
                    case 10:
                        // Only enemies in phase 250 can be found by the line test.
                        if (enemy.phase == 250) {
                            int targetX = targetX2;
                            int targetY = this.targetY;
                            int[] rectBounds = enemy.areaBounds;
                            boolean anyIntersect;
                            if (pointInRect(sourceX, sourceY, rectBounds) ||
                                    pointInRect(targetX, targetY, rectBounds)) {
                                anyIntersect = true;
                            } else {
                                // Bounding box of the segment first, then the side of the line each corner lies on.
                                segmentBox[0] = sourceX < targetX ? sourceX : targetX;
                                segmentBox[1] = sourceY < targetY ? sourceY : targetY;
                                segmentBox[2] = sourceX > targetX ? sourceX : targetX;
                                segmentBox[3] = sourceY > targetY ? sourceY : targetY;
                                if (!rectsOverlap(segmentBox, rectBounds)) {
                                    anyIntersect = false;
                                } else {
                                    // Each value is the cross product of the segment direction
                                    // with one rect corner, and its sign tells which side of the
                                    // line that corner lies on. Example: source (0, 0), target
                                    // (10, 0) and rect (4, -2, 6, 2) give 20 for both top corners
                                    // and -20 for both bottom ones, so the signs are mixed and the
                                    // line crosses the rect.
                                    int e12 = (targetY - sourceY) * (rectBounds[0] - sourceX) - (targetX - sourceX) * (rectBounds[1] - sourceY);
                                    int e13 = (targetY - sourceY) * (rectBounds[0] - sourceX) - (targetX - sourceX) * (rectBounds[3] - sourceY);
                                    int e24 = (targetY - sourceY) * (rectBounds[2] - sourceX) - (targetX - sourceX) * (rectBounds[1] - sourceY);
                                    int e34 = (targetY - sourceY) * (rectBounds[2] - sourceX) - (targetX - sourceX) * (rectBounds[3] - sourceY);
                                    // The result is false only when all four values are strictly
                                    // positive or all strictly negative, meaning every corner lies
                                    // on one side. A zero counts as touching.
                                    anyIntersect =
                                            e12 <= 0 || e13 <= 0 || e24 <= 0 || e34 <= 0 ?
                                                    e12 >= 0 || e13 >= 0 || e24 >= 0 || e34 >= 0 : false;
                                }
                            }
                            if (anyIntersect) bestIndex = i;
                        }
                        break;
                    case 11:
                        if (pointInRect(enemy.posX, enemy.posY, bounds) && enemy.phase == 70) {
                            bestIndex = i;
                        }
                        break;
                    case 12:
                        if (collidesWith(enemy) && enemy.phase != 70) {
                            bestIndex = i;
                        }
                        break;
                    case 13:
                        if (enemy.mode == Enemy.MODE_PASSIVE && enemy.phase == 253) {
                            bestIndex = i;
                        }
                        break;
                    case 14: {
                        int vDist;
                        // The parenthesised ternary is the absolute vertical distance, so the
                        // enemy must be within 10 pixels of this actor's posY.
                        if (rectsOverlap(Game.cameraRect, enemy.areaBounds) && enemy.phase != 70 && enemy.action != 50
                                && ((vDist = enemy.posY - posY) > 0 ? vDist : -vDist) <= 10 && isInFrontOf(enemy)) {
                            bestIndex = i;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // The first match in enemies2 order ends the search, and the result indexes enemies2,
            // not sprites.
            if (bestIndex != -1) {
                break;
            }
        }
        return bestIndex;
    }

    /**
     * Counts the on-screen targetable enemies that match a criteria:
     * 0 = not in phase 70 and holding a target, 1 = not in phase 70, 2 = in phase 70.
     */
    static int countTargets(int criteria) {
        Actor actor;
        int hitCount = 0;
        for (int i = 0; i < spawnCount; i++) {
            if ((actor = enemies2[i]).state != 9) {
                continue;
            }
            boolean hit = false;
            switch (criteria) {
                case 0:
                    // The cast to Enemy holds because only state 9 actors reach the switch.
                    if (rectsOverlap(Game.cameraRect, actor.areaBounds) && actor.phase != 70 && ((Enemy) actor).target != null) {
                        hit = true;
                    }
                    break;
                case 1:
                    if (rectsOverlap(Game.cameraRect, actor.bounds) && actor.phase != 70) {
                        hit = true;
                    }
                    break;
                case 2:
                    if (rectsOverlap(Game.cameraRect, actor.bounds) && actor.phase == 70) {
                        hit = true;
                    }
            }
            if (hit) hitCount++;
        }
        return hitCount;
    }

    /** Registers an actor as active and puts it in the render bucket of its mode. */
    private static void addActive(Actor actor) {
        actor.active = true;
        enemies[enemyCount++] = actor;
        if (actor.isTargetable()) {
            enemies2[spawnCount++] = actor;
        }
        switch (actor.consumeMode()) {

            case 10:
                layer10Sprites[layer10Count++] = actor;
                return;

            case 30:
                layer30Sprites[layer30Count++] = actor;
                return;

            case 50:
                layer50Sprites[layer50Count++] = actor;
                return;

            case 70:
                layer70Sprites[layer70Count++] = actor;
                return;

            case 90:
                layer90Sprites[layer90Count++] = actor;
                return;

            case 100:
                layer100Sprites[layer100Count++] = actor;
                return;
            default:
                layer30Sprites[layer30Count++] = actor;
        }
    }

    /**
     * Besides emptying every list, this restores Fighter.roomLock, Fighter.cameraEnabled and
     * Game.overlayActive to their defaults. An actor that changes them must do so again on every
     * update after each rebuild, as state 6 does for roomLock.
     */
    private static void resetLists() {
        enemyCount = 0;
        spawnCount = 0;
        layer10Count = 0;
        layer30Count = 0;
        layer90Count = 0;
        layer50Count = 0;
        layer70Count = 0;
        layer100Count = 0;
        Fighter.roomLock = true;
        Fighter.cameraEnabled = true;
        Game.overlayActive = false;
    }

    /**
     * Rebuilds the active lists like updateSprites, but actors listed in
     * levelIndices that have an animation are always active and get the full
     * update; the others get the AI update.
     */
    static void updateFromMap(int cameraX, int cameraY, short[] levelIndices, byte levelCount) {
        resetLists();

        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            Actor actor;
            // The player is stepped separately at the end.
            if ((actor = sprites[spriteIndex]).state == 7) {
                continue;
            }

            // An actor counts as scripted only if it is listed and setFrames has given it a
            // sequence.
            boolean inLevel = containsIndex(levelIndices, levelCount, spriteIndex) && actor.animIndex != -1;

            // update() sets Game.cameraTargetX to 2 when key 19 is pressed during a script. A
            // listed state 120 actor then retires instead of being added.
            if (inLevel && actor.state == 120 && Game.cameraTargetX == 2) {
                actor.acted = true;
                actor.phase2 = 4;
                actor.clearFlag(-2147483644);
            } else {
                boolean activate = false;
                // Unlisted actors follow the updateSprites rule, except that state 4 actors are
                // never activated this way.
                if (!inLevel) {
                    if (actor.isVisibleNow() && actor.shouldStep()) {
                        if (actor.state != 4) {
                            activate = true;
                        }
                    } else {
                        actor.deactivate();
                    }
                }

                // updateHitBox refreshes bounds here because listed actors never pass through
                // isVisibleNow, which refreshes bounds for the rest.
                if (inLevel || activate) {
                    actor.updateHitBox();
                    addActive(actor);
                }
            }
        }

        // Scripted actors run update(), which plays their keyframes; the rest run their usual
        // updateAi.
        for (int activeIndex = 0; activeIndex < enemyCount; activeIndex++) {
            Actor actor = Actor.enemies[activeIndex];
            boolean inLevel = containsIndex(levelIndices, levelCount, actor.index) && actor.animIndex != -1;

            if (inLevel) {
                actor.update();
            } else {
                actor.updateAi();
            }
        }

        // When Game.gameOver is set, the player plays its own script through update() instead.
        if (!Game.gameOver) {
            player.updateAi();
        } else {
            player.update();
        }
    }

    /** Starts the animation of every listed actor, passing its position in the list. */
    static void setFrames(short[] spriteIds, byte idCount) {
        for (int slot = 0; slot < idCount; slot++) {
            short spriteId = spriteIds[slot];
            Actor.sprites[spriteId].startAnimation(slot);
        }
    }

    /**
     * Ends the script of each listed actor through finishAction without running its AI. With init
     * true, finishAction stops after clearing the script and skips the per-state wrap-up.
     */
    static void setStates(short[] spriteIds, byte idCount, boolean init) {
        for (int slot = 0; slot < idCount; slot++) {
            short spriteId = spriteIds[slot];
            sprites[spriteId].finishAction(false, init);
        }
    }

    /** Scans the first len entries of lst for val. */
    private static boolean containsIndex(short[] lst, int len, int val) {
        boolean found = false;
        for (int i = 0; i < len; i++) {
            if (lst[i] != val) {
                continue;
            }
            found = true;
            break;
        }
        return found;
    }

    /**
     * Decides camera-driven activity in priority order: the player is never listed, bit 4 forces
     * the actor in, bit 2 forces it out, and otherwise its bounds must overlap Game.cameraRect.
     * bounds is refreshed first so the test uses the current position.
     */
    private boolean isVisibleNow() {
        updateHitBox();
        if (state == 7) {
            return false;
        }
        if (hasFlag(-2147483644)) {
            return true;
        }
        if (hasFlag(-2147483646)) {
            return false;
        }
        if (rectsOverlap(Game.cameraRect, bounds)) {
            return true;
        }

        return false;
    }

    /**
     * Reports whether an actor may step this frame. For phase2 1 or 3 it also sets bit 4 for some
     * states so they stay active off camera, so the call has side effects; handleEvent calls it
     * after each event to bring bit 4 up to date.
     */
    private boolean shouldStep() {
        if (phase2 == 4) {
            return false;
        }
        if (phase2 == 1 || phase2 == 3) {
            switch (state) {
                case 4: {
                    setFlag(-2147483644);
                    return true;
                }
                // For state 5, actions 3 and 11, and any action not listed, step without setting
                // bit 4.
                case 5: {
                    switch (action) {
                        case 1:
                            setFlag(-2147483644);
                            break;
                        case 2:
                            setFlag(-2147483644);
                            break;
                        case 3:
                        case 11:
                            break;
                        case 4:
                            setFlag(-2147483644);
                            break;
                        case 5:
                            setFlag(-2147483644);
                            break;
                        case 6:
                        case 7:
                        case 8:
                            setFlag(-2147483644);
                            break;
                        default:
                            break;
                    }

                    return true;
                }

                case 9:
                case 12:
                    setFlag(-2147483644);
                    return true;

                case 10:
                case 11:
                    setFlag(-2147483644);
                    return true;

                case 53:
                    updateScreenBounds();
                    return true;

                // State 68 sets bit 4 only when params[1] is set, then falls into the default
                // return.
                case 68:
                    if (params[1] > -1) {
                        setFlag(-2147483644);
                    }
                default:
                    return true;
            }
        } else if (phase2 == 2) {
            return true;
        } else {
            return false;
        }
    }

    private void deactivate() {
        if (!active) {
            return;
        }
        active = false;
    }



   /**
    * Per-frame behaviour selected by state. The animation advances first so animDone reflects this
    * frame, a finished animation hands over to any queued nextState, and then the state's case
    * runs. Most moving cases end with moveWithCollision.
    */
   void updateAi() {
      this.advanceFrame();
      // A pending action is applied only once animDone is set. -1 means nothing is pending.
      if (this.nextState != -1 && this.animDone) {
         this.setAction(this.nextState);
         this.nextState = -1;
      }

      switch (this.state) {
         case 4:
            this.tryStartCapture();
            return;
         case 5:
            this.applyActionCase();
            return;
         case 6: {
            // The Game.bound values limit the camera to this room while the player stands inside
            // bounds. The right and bottom limits subtract the 320 by 190 view, so a room spanning
            // 0 to 840 lets the camera's left edge go up to 520.
            if (Fighter.cameraEnabled) {
               int px = player.posX;
               int py = player.posY;
               if (this.bounds[2] >= px && this.bounds[0] <= px && this.bounds[3] >= py && this.bounds[1] <= py) {
                  int left = this.bounds[0];
                  int top = this.bounds[1];
                  int right = this.bounds[2] - 320;
                  int bottom = this.bounds[3] - 190;
                  int focusOffset = this.params[0];
                  Game.boundLeft = left;
                  Game.boundRight = right;
                  Game.boundBottom = bottom;
                  Game.boundTop = top;
                  Game.focusOffset = focusOffset;
                  // resetLists sets roomLock back to true on every rebuild, so the room stays
                  // unlocked only while some state 6 actor keeps reporting the player inside.
                  Fighter.roomLock = false;
               }
            }

            return;
         }
         case 7:
            return;
         case 10:
         case 11:
            // resetMode stores a positive, one-shot mode, so it is renewed every frame to keep
            // these actors in the 70 bucket.
            if (this.variant == 1) {
               this.resetMode(70);
            }

            switch (this.phase) {
               case 2:
                  // The test passes only from the camera corner to 20 pixels past the far edges,
                  // so an actor left of or above the camera retires instead of moving.
                  if (this.isNearScreen(Game.cameraX, Game.scrollY, 20)) {
                     this.setAction(0);
                     // Before the move, facing flips if the tile 8 pixels past the right edge of
                     // bodyBox, at its vertical middle, has any bit above the low six set.
                     if ((this.getTileAt(this.bodyBox[2] + 8, (this.bodyBox[1] + this.bodyBox[3]) / 2) & -64) != 0) {
                        this.facingLeft = !this.facingLeft;
                     }

                     // 3600 in 8.8 fixed point is about 14 pixels a step, in the facing direction.
                     this.velX = (this.facingLeft ? -1 : 1) * 3600;
                     break;
                  }

                  this.acted = true;
                  this.resetState2();
                  break;
               // Every other phase goes through resetPhase, which moves phase 0 to 1, and phase 1
               // back to 0 at the home point.
               default:
                  this.resetPhase();
                  break;
            }

            this.moveWithCollision();
            return;
         case 12:
            this.updateBehavior3();
            return;
         case 14:
         case 15:
         case 16:
         case 19:
         case 20:
         case 22:
         case 29:
            // Phase 0 tracks the player each frame: action 1 while the player's body touches
            // bounds, action 0 otherwise. setupInitialState chooses phase 0 only when the spawn
            // action was 1.
            switch (this.phase) {
               case 0:
                  if (rectsOverlap(player.areaBounds, this.bounds)) {
                     this.setAction(1);
                     return;
                  }

                  this.setAction(0);
                  break;
               default:
                  break;
            }

            return;
         case 21:
            switch (this.phase) {
               case 0:
                  if (rectsOverlap(player.areaBounds, this.bounds)) {
                     this.setAction(1);
                  } else {
                     this.setAction(0);
                  }
                  return;
               case 1:
                  // When action 0 or 2 ends, a queued action runs; with none queued, the actor
                  // returns to action 0.
                  switch (this.action) {
                     case 0:
                     case 2:
                        if (this.nextState != -1 && this.animDone) {
                           this.setAction(this.nextState);
                           this.nextState = -1;
                           return;
                        }

                        if (this.nextState == -1 && this.animDone) {
                           this.setAction(0);
                        }
                        return;
                     default:
                        return;
                  }
               default:
                  break;
            }

            return;
         case 23:
         case 25:
         case 26:
         case 30:
            switch (this.phase) {
               case 0:
                  if (rectsOverlap(player.areaBounds, this.bounds)) {
                     this.setAction(1);
                     return;
                  }

                  this.setAction(0);
                  return;
               case 1:
                  // Same return-to-idle rule as state 21, for actions 2, 3 and 5.
                  switch (this.action) {
                     case 2:
                     case 3:
                     case 5:
                        if (this.nextState != -1 && this.animDone) {
                           this.setAction(this.nextState);
                           this.nextState = -1;
                           return;
                        }

                        if (this.nextState == -1 && this.animDone) {
                           this.setAction(0);
                        }
                        return;
                     default:
                        return;
                  }
               default:
                  break;
            }

            return;
         case 46:
            this.updateHunt();
            return;
         case 47: {
            // The row of the current action in directionTable shows whether the actor is still
            // waiting (row 0) or has been triggered (row 1).
            switch (findRowOf(this.action, directionTable)) {
               case 0:
                  boolean triggered = rectsOverlap(player.areaBounds, this.bounds) || this.acted;
                  if (triggered) {
                     // Switches to the row 1 action in the same column and sends signal 60 to
                     // on-camera enemies that are not busy.
                     this.setAction(directionTable[1][findColumnOf(this.action, directionTable)]);
                     this.notifyNeighbors(60, 2);
                  }
                  break;
               case 1:
                  // When the triggered animation ends, the actor is no longer kept active, is
                  // marked out of the lists with bit 2, and stops being drawn.
                  if (this.animDone) {
                     this.clearFlag(-2147483644);
                     this.setFlag(-2147483646);
                     this.clearFlag(-2147483640);
                  }
                  break;
               default:
                  break;
            }

            // Checked every frame in any row: a ready actor touching the player on side 2 puts
            // the player under water (Fighter.updateBreath), hidden from sight.
            if (this.canBeTargeted() && this.findOverlapRow(player, 2) != -1) {
               player.underwater = true;
               Game.toggleAmmoCount(true);
            }

            return;
         }
         case 48:
         case 49:
            this.updateBehavior2();
            return;
         case 52:
            switch (this.phase) {
               case 0: {
                  boolean canCapture = false;
                  capturedCount = 0;
                  // allyTargetId -1 captures with no check. The player's index needs the player
                  // colliding, within 10 pixels horizontally, stunned and not inCombo. Any
                  // other id needs that sprite stunned; if it is not, the target falls back to the
                  // player while the timer allows it.
                  if (this.allyTargetId == -1) {
                     canCapture = true;
                  } else if (this.allyTargetId == ((Actor) player).index) {
                     if (this.collidesWith(player) && Math.abs(this.posX - player.posX) < 10 && player.isStunned() && !player.inCombo
                        && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                        canCapture = true;
                     }
                  } else {
                     Actor target = sprites[this.allyTargetId];
                     if (!target.isStunned()) {
                        if (!Game.isTimerRunning() || countTargets(1) == 0) {
                           this.allyTargetId = ((Actor) player).index;
                        }
                     } else if (this.collidesWith(target) && Math.abs(this.posX - target.posX) < 10 && !((Enemy) target).isKnockedDown() && !player.inCombo) {
                        canCapture = true;
                     }
                  }

                  // Any other enemy touching the lift that is not knocked down and is not the
                  // awaited sprite blocks the start.
                  if (canCapture) {
                     for (int i = 0; i < enemyCount; i++) {
                        Actor otherEnemy = enemies[i];
                        if (otherEnemy.state == 9 && this.collidesWith(otherEnemy) && !((Enemy) otherEnemy).isKnockedDown() && this.allyTargetId != otherEnemy.index) {
                           canCapture = false;
                           break;
                        }
                     }
                  }

                  // The player rides only when within 10 pixels of the lift horizontally. It is
                  // hidden, stopped, faced against the lift and set 20 pixels above it before
                  // dropping to the ground.
                  if (canCapture) {
                     if (this.collidesWith(player) && Math.abs(this.posX - player.posX) < 10) {
                        capturedIds[capturedCount++] = ((Actor) player).index;
                        player.captured = true;
                        player.visible = false;
                        player.velX = 0;
                        player.setAction(107);
                        player.facingLeft = !this.facingLeft;
                        player.setPosition(this.posX, this.posY - 20);
                        player.slideToCenter();
                     }

                     // Player actions 110 and 112 make the player a rider even when it is not
                     // close.
                     if (player.action == 110 || player.action == 112) {
                        capturedIds[capturedCount++] = ((Actor) player).index;
                        player.captured = true;
                        player.visible = false;
                     }

                     for (int i = 0; i < enemyCount; i++) {
                        Actor capture = enemies[i];
                        if (capture.state == 9 && this.collidesWith(capture)) {
                           // Enemies that touch the lift but are 10 or more pixels off its centre
                           // are pushed 60 pixels ahead of it instead of riding.
                           if (Math.abs(this.posX - capture.posX) >= 10) {
                              capture.setPosition(this.posX - (this.facingLeft ? -60 : 60), this.posY - 20);

                              // drop the enemy until it stands on ground
                              for (int y = capture.bodyBox[0] + capture.bodyBox[2] >> 1;
                                    capture.getTileAtFacing(y, 1, true) != -127 && (capture.getTileAt(y, 1) != 2 || capture.getTileAt(y, 0) != 0 && capture.getTileAt(y, 0) != 16);
                                    capture.posY++
                              ) {
                              }

                              capture.fixedX = capture.posX << 8;
                              capture.fixedY = capture.posY << 8;
                           } else {
                              capturedIds[capturedCount++] = capture.index;
                              capture.setPosition(this.posX, this.posY - 5);
                              capture.captured = true;
                              capture.visible = false;
                           }

                           if (capture.isStunned()) {
                              capture.velX = 0;
                              capture.setAction(0);
                              capture.facingLeft = !this.facingLeft;
                           }
                        }
                     }

                     // Writes 64 over a one-tile-wide column beside the lift, one tile taller than
                     // its bounds in 20-pixel tiles, so bounds 60 tall cover 4 tiles.
                     // getCollisionTile lets bit 0x40 tiles through for every mover except the
                     // player, so this value stops only the player.
                     Game.setTileFlags(
                        this.posX - (this.facingLeft ? -20 : 20),
                        this.homeY - this.posY + this.bounds[1],
                        (this.bounds[3] - this.bounds[1]) / 20 + 1,
                        1,
                        (byte)64
                     );
                     this.setPhase(1);
                     this.updateFollowers();
                  }
                  break;
               }
               case 1:
                  // setPhase(1) zeroed counter, so the lift waits 16 steps before rising.
                  if (++this.counter > 15) {
                     this.setPhase(2);
                  }
                  break;
               case 2:
                  this.updateFollowers();
                  // Riders move with the lift each step. Within 5 pixels of the target it snaps
                  // there and releases the player's captured mark.
                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.setPosition(this.targetX2, this.targetY);
                     player.captured = false;
                     this.setPhase(3);
                  }
                  break;
               case 3:
                  // setPhase(3) starts action 2. When that action ends, riders are shown again and
                  // the tile column above the lift is cleared, five tiles from 100 pixels up.
                  if (this.animDone && this.action == 2) {
                     this.setAction(1);
                     if (player.action == 107) {
                        player.setAction(54);
                     }

                     for (int i = 0; i < capturedCount; i++) {
                        if (capturedIds[i] != -1) {
                           Actor capture = sprites[capturedIds[i]];
                           capture.captured = false;
                           capture.visible = true;
                        }
                     }

                     Game.setTileFlags(this.posX - (this.facingLeft ? -20 : 20), this.posY - 100, 5, 1, (byte)0);
                  }

                  // The lift waits in action 1 until no rider is still touching it while stunned.
                  if (this.action == 1) {
                     boolean allReleased = true;

                     for (int i = 0; i < capturedCount; i++) {
                        if (capturedIds[i] != -1 && this.collidesWith(sprites[capturedIds[i]]) && sprites[capturedIds[i]].isStunned()) {
                           allReleased = false;
                           break;
                        }
                     }

                     // setPhase(0) empties capturedIds, and resetPhase then moves phase 0 on to 1.
                     // If the path has no next waypoint, the lift parks in phase 4, which no case
                     // handles.
                     if (allReleased) {
                        this.setPhase(0);
                        this.resetPhase();
                        if (this.nextWaypointIndex() == -1) {
                           if (player.action == 107) {
                              player.setAction(54);
                           }

                           this.setPhase(4);
                        }
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 54:
         case 55:
            // Both boxes are refreshed every frame because the animation changes them and other
            // actors' tests read them.
            this.updateScreenBounds();
            this.fillOffsetBounds();
            switch (this.phase) {
               case 1:
                  if (this.animDone) {
                     for (int i = 0; i < enemyCount; i++) {
                        Actor enemy = enemies[i];
                        // Only states 56 and 78 receive the interaction, and only on the frame
                        // animDone is set.
                        if (enemy.state == 56 || enemy.state == 78) {
                           enemy.onInteract(this, 39, 110);
                        }
                     }

                     this.setAction(2);
                     this.setPhase(2);
                     this.acted = true;
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 56:
            this.updateScreenBounds();
            switch (this.phase) {
               case 0:
                  // In phase 0, action 1 triggers the actor on itself through onInteract, which
                  // plays a sound and moves it to phase 1.
                  if (this.action == 1) {
                     this.onInteract(this, 39, 110);
                  }
                  break;
               case 1:
                  // In phase 1 the effect hits the player with interaction 48 and moves on to
                  // phase 2. It also hits touching enemies with interaction 40 on each step it
                  // spends in phase 1.
                  if (this.collidesWith(player)) {
                     player.onInteract(this, 48, -1);
                     this.setPhase(2);
                  }

                  for (int i = 0; i < enemyCount; i++) {
                     Actor enemy = enemies[i];
                     if (enemy.state == 9 && this.collidesWith(enemy)) {
                        enemy.onInteract(this, 40, 110);
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 57:
            this.updateAction();
            return;
         case 58:
            switch (this.phase) {
               // Phase -1 is a rise started by a state 69 container with counter 8. Each step
               // counter drops by one and the actor moves up by the new value, 7 + 6 + ... + 0 =
               // 28 pixels, and phase 0 then begins with counter at 0.
               case -1:
                  if (this.counter > 0) {
                     this.counter--;
                     this.setPosition(this.posX, this.posY - this.counter);
                     if (this.counter == 0) {
                        this.setPhase(0);
                     }
                  }
                  break;
               case 0:
                  // counter is 1 from setup and reaches 0 only after that rise, so a pickup
                  // released from a container is taken without being touched. When counters[9][0]
                  // is already positive, the pickup still plays action 3 and leaves, but nothing
                  // is counted.
                  if (this.action == 2 && player.counters[9][0] == 0 && (this.collidesWith(player) || this.counter == 0)) {
                     if (this.hasFlag(-2147483640)) {
                        Game.queueCommand(14, 85, 0, 0, 0, 0, 27, 1);
                        Game.playSfx(13);
                     }

                     // counters[9][3] remembers which actor was picked up.
                     player.counters[9][3] = this.index;
                     player.counters[9][0] = 1;
                     this.setAction(3);
                     this.setPhase(1);
                     this.acted = true;
                  } else if (player.counters[9][0] > 0 && this.action == 2) {
                     this.setAction(3);
                     this.setPhase(1);
                     this.acted = true;
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 63:
            // Phase 1 holds action 0, phase 2 waits for action 0 before moving to phase 1, and
            // phase 3 plays params[3] and then returns to idle.
            switch (this.phase) {
               case 1:
                  this.setAction(0);
                  break;
               case 2:
                  if (this.action == 0) {
                     this.setPhase(1);
                  }
                  break;
               case 3:
                  if (this.action == this.params[3]) {
                     if (this.nextState != -1 && this.animDone) {
                        this.setAction(this.nextState);
                        this.nextState = -1;
                     }
                  } else if (this.nextState == -1 && this.animDone) {
                     this.setAction(0);
                     this.setPhase(1);
                  }
               default:
                  break;
            }

            return;
         case 68: {
            // Fixed position before this step's movement; after moveWithCollision, riding enemies
            // are carried by the same change.
            int oldX = this.fixedX;
            int oldY = this.fixedY;
            this.updateScreenBounds();
            this.fillOffsetBounds();
            switch (this.phase) {
               case 0:
                  // Phase 0 starts a grab when the player is against this block at level 2. It
                  // does not start one if the player already holds this block, or holds another
                  // block that still counts at level 2 but not level 1.
                  if (player.blocker != null && (player.blocker == this || player.blocker.isHittingPlayer(2) && !player.blocker.isHittingPlayer(1))
                     || !this.isHittingPlayer(2)) {
                     break;
                  }

                  player.startGrab(this);
                  this.setPhase(1);
                  break;
               case 1:
                  // While grabbed, the block stays still. Losing contact drops it back to phase 0,
                  // and player action 192 pushes it away through phase 8.
                  if (player.blocker == this) {
                     if (!this.isHittingPlayer(2)) {
                        this.setPhase(0);
                     } else {
                        this.velX = 0;
                        if (player.action == 192) {
                           this.setPhase(8);
                        }
                     }
                  } else {
                     // Another block has the player, so this one returns to phase 0 without
                     // running the phase 0 entry code.
                     this.phase = 0;
                  }
                  break;
               // Phase 2 re-enters itself while the player is in action 30 or 27, so its entry
               // checks for a drop or a slide run each step; otherwise the block settles through
               // phase 3.
               case 2:
                  this.velX = 0;
                  if (player.action == 30 || player.action == 27) {
                     this.setPhase(2);
                  } else {
                     this.setPhase(3);
                  }
                  break;
               case 4:
                  // Phase 4 starts with counter 30 from setPhase. Each step it queues command 6
                  // with the remaining count and counts down, then the block falls in phase 5.
                  Game.queueCommand(6, this.posX - Game.cameraX, this.posY - Game.scrollY, 30, this.counter, 0, 1, 1);
                  this.counter--;
                  if (this.counter == 0) {
                     this.setPhase(5);
                  }
                  break;
               case 5:
                  // While falling, the block hits the player and enemies with interaction 35. The
                  // enemy test uses attackBox with 40 extra pixels below.
                  if (this.collidesWith(player)) {
                     player.onInteract(this, 35, 100);
                  }

                  for (int i = 0; i < enemyCount; i++) {
                     Actor enemy = enemies[i];
                     if (enemy.state == 9
                        && this.posX + this.attackBox[0] < enemy.posX + enemy.bodyBox[2]
                        && this.posX + this.attackBox[2] > enemy.posX + enemy.bodyBox[0]
                        && this.posY + this.attackBox[1] < enemy.posY + enemy.bodyBox[3]
                        && this.posY + this.attackBox[3] + 40 > enemy.posY + enemy.bodyBox[1]) {
                        enemy.onInteract(this, 35, 100);
                     }
                  }

                  // Bit 0 is set once, only while the low byte of statusFlags is still zero and
                  // the block is below Game.waterLevel (when that is positive).
                  if (Game.waterLevel > 0 && this.posY > Game.waterLevel && (this.statusFlags & 255) == 0) {
                     this.statusFlags |= 1;
                  }

                  // Tile 6 under both the bottom and the top of attackBox ends the fall. Footprint
                  // kinds 2 and 1 then set bit 0x100 in flags and queue their follow-up action.
                  if (this.getTileAtFacing(0, this.attackBox[3] + 1, true) == 6 && this.getTileAtFacing(0, this.attackBox[1] + 1, true) == 6) {
                     if ((this.flags & 255) == 2) {
                        this.flags |= 256;
                        this.setAction(6);
                        this.nextState = 8;
                     } else if ((this.flags & 255) == 1) {
                        this.flags |= 256;
                        this.setAction(5);
                        this.nextState = 7;
                     }

                     this.snapToGrid();
                     this.setPhase(3);
                  } else if ((this.getTileAtFacing(0, 1, true) & -64) != 0) {
                     if ((this.flags & 255) == 3) {
                        this.setAction(11);
                        this.nextState = 12;
                     } else if ((this.flags & 255) == 2) {
                        this.setAction(4);
                        this.nextState = 1;
                     } else if ((this.flags & 255) == 4) {
                        this.setAction(22);
                        this.nextState = 19;
                     } else if ((this.flags & 255) == 1) {
                        this.setAction(10);
                        this.nextState = 0;
                     }

                     this.snapToGrid();
                     Game.bobOffset = -5;
                     this.clearFlag(-2147483644);
                     this.setPhase(3);
                  }
                  break;
               case 6:
                  // Phase 6 follows a path. A player in contact at level 1 is pushed along, and on
                  // arrival within 5 pixels phase 7 loads the next waypoint.
                  if (this.isHittingPlayer(1)) {
                     player.startAttack(this);
                  } else if (player.blocker == this) {
                     player.blocker = null;
                  }

                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.distance = 0;
                     this.setPhase(7);
                  }
                  break;
               case 8:
                  // Phase 8 slides away from the player. With nothing below, the block falls;
                  // otherwise the slide ends when canWalkFrom reports true or once counter passes
                  // 5.
                  if (this.checkEdgeDrop()) {
                     this.setPhase(5);
                  } else if (this.canWalkFrom(
                     player.posX > this.posX ? 1 : (player.posX < this.posX ? -1 : 0),
                     this.velX > 0 ? 1 : (this.velX < 0 ? -1 : 0)
                  )) {
                     this.setPhase(3);
                  } else if (++this.counter >= 6) {
                     this.setPhase(3);
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();

            // carry enemies that stand on this block
            for (int i = 0; i < enemyCount; i++) {
               Actor enemy = enemies[i];
               if (enemy.state == 9 && ((Enemy)enemy).blockSprite == this) {
                  enemy.setFixedPosition(enemy.fixedX + (this.fixedX - oldX), enemy.fixedY + (this.fixedY - oldY));
               }
            }

            return;
         }
         case 71:
            if (this.activeSlot == -1) {
               // evaluateTrigger returns the delay to use when its condition holds, and -1
               // otherwise. A slot is evaluated only while it is -1.
               this.activeSlot = this.evaluateTrigger(this.params[1], this.params[0], this.params[4]);
            }

            if (this.animEnd == -1) {
               this.animEnd = this.evaluateTrigger(this.params[3], this.params[2], this.params[6]);
            }

            // Both triggers must hold in the same frame; if only one does, both are cleared and
            // evaluated again next frame.
            if (this.activeSlot == -1 && this.animEnd != -1 || this.activeSlot != -1 && this.animEnd == -1) {
               this.activeSlot = this.animEnd = -1;
            }

            // A slot at 0 sends its event to the linked sprite and becomes -2, and a larger value
            // counts down one per frame. Example: delays 0 and 3 send the first event at once and
            // the second on the fourth frame. Once both slots are -2, the actor retires.
            if (this.activeSlot != -1 && this.animEnd != -1) {
               if (this.activeSlot == 0) {
                  if (this.params[5] >= 0) {
                     Actor slotSprite = sprites[this.params[5]];
                     slotSprite.handleEvent(this.params[8], this);
                  }

                  this.activeSlot = -2;
               } else if (this.activeSlot != -2) {
                  this.activeSlot--;
               }

               if (this.animEnd == 0) {
                  if (this.params[7] >= 0) {
                     Actor slotSprite = sprites[this.params[7]];
                     slotSprite.handleEvent(this.params[9], this);
                  }

                  this.animEnd = -2;
               } else if (this.animEnd != -2) {
                  this.animEnd--;
               }

               if (this.activeSlot == -2 && this.animEnd == -2) {
                  this.phase2 = 4;
                  this.clearFlag(-2147483644);
               }
            }

            return;
         case 73:
            switch (this.phase) {
               case -1:
                  if (this.counter > 0) {
                     this.counter--;
                     this.setPosition(this.posX, this.posY - this.counter);
                     if (this.counter == 0) {
                        this.setPhase(0);
                     }
                  }
                  break;
               case 0:
               case 3: {
                  // counterIndex records which player counter a pickup raised, so the shared cap
                  // below applies to it.
                  int counterIndex = -1;
                  if (this.action == 0) {
                     // In phase 0, a set params[0] first moves the pickup onto that sprite and
                     // switches to phase 3, which skips this move on later frames.
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setPhase(3);
                     }

                     // A pickup collected here stops stepping (phase2 4) and loses the kept-active
                     // bit. If the player had none of this weapon, it becomes the selected weapon.
                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setAction(2);
                        this.setPhase(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (player.counters[1][0] == 0) {
                           player.weaponIndex = 1;
                        }

                        if (Game.cheatState == 0 && this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, player.counters[1][0] == 0 ? 81 : 87, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        counterIndex = 1;
                        player.counters[1][0] += 10;
                        player.counters[1][1] = 320;
                     }
                  } else if (this.action == 5) {
                     if (this.collidesWith(player)) {
                        counterIndex = 2;
                        player.weaponIndex = 2;
                        player.counters[player.weaponIndex][0] += 10;
                        player.counters[player.weaponIndex][1] = 320;
                        this.setAction(2);
                        this.setPhase(1);
                        if (this.params[0] != -1) {
                           player.anchor = sprites[this.params[0]];
                        }

                        if (this.params[1] != -1) {
                           player.secondProjectile = sprites[this.params[1]];
                        }

                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        Game.queueCommand(14, 75, 0, 0, 0, 0, 27, 1);
                        Game.playSfx(13);
                     }
                  } else if (this.action == 1) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY - 20);
                        this.setPhase(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        // Capped so bonusCount never goes past 6 from these pickups.
                        if (Game.bonusCount < 6) {
                           Game.bonusCount++;
                        }

                        this.setAction(2);
                        this.setPhase(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, 172, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }
                     }
                  } else if (this.action == 3) {
                     // Action 3 runs a countdown from 200, set by setPhase(0), which paint draws
                     // as a 30-pixel bar, so 100 left shows 15 pixels. At 0 it sets Game.textId 70
                     // and Game.subState 5. Before that, the player in action 98 touching it
                     // starts puzzle 2 and moves it to phase 2.
                     this.counter--;
                     if (this.counter == 0) {
                        this.counter = 0;
                        Game.textId = 70;
                        Game.subState = 5;
                        Game.requestSound(4, 1);
                     } else if (player.action == 98 && this.collidesWith(player)) {
                        player.nextState = 54;
                        Game.startPuzzle(2, 0);
                        this.setPhase(2);
                        if (this.params[0] != -1) {
                           // Game.flagBytes[49] records whether the linked sprite's params[0] is
                           // 1; the state 98 setup reads it.
                           if (sprites[this.params[0]].params[0] == 1) {
                              Game.flagBytes[49] = 1;
                           } else {
                              Game.flagBytes[49] = 0;
                           }
                        }
                     }
                  } else if (this.action == 8) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setPhase(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        counterIndex = 8;
                        player.counters[8][0]++;
                        this.setAction(2);
                        this.setPhase(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, 86, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }
                     }
                  } else if (this.action == 9) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setPhase(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setAction(2);
                        this.setPhase(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (player.counters[6][0] == 0) {
                           player.weaponIndex = 6;
                        }

                        if (Game.cheatState == 0 && this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, player.counters[6][0] == 0 ? 82 : 88, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        counterIndex = 6;
                        player.counters[6][0] += 30;
                        player.counters[6][1] = 320;
                     }
                  } else if (this.action == 10) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setPhase(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setAction(2);
                        this.setPhase(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (player.counters[5][0] == 0) {
                           player.weaponIndex = 5;
                        }

                        if (Game.cheatState == 0 && this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, player.counters[5][0] == 0 ? 83 : 89, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        counterIndex = 5;
                        player.counters[5][0] += 8;
                        player.counters[5][1] = 240;
                     }
                  }

                  // Counts are capped at 99, so 95 plus 10 gives 99. Actions 1 and 3 set no
                  // counterIndex and skip the cap.
                  if (counterIndex != -1 && player.counters[counterIndex][0] > 99) {
                     player.counters[counterIndex][0] = 99;
                  }
                  break;
               }
               default:
                  break;
               // Phase 2 waits for Game.fadeLevel to reach 0, plays the menu sound on the first
               // such frame and switches to action 4.
               case 2:
                  if (Game.fadeLevel == 0) {
                     if (!this.acted) {
                        Game.playMenuSound();
                     }

                     this.acted = true;
                     this.setAction(4);
                  }
            }

            return;
         case 76:
            switch (this.phase) {
               case 0:
                  // Touching the player moves the actor to phase 1. With params[1] equal to 1, the
                  // player is also set to action 54, faced the same way and dropped to the ground,
                  // and this actor becomes Game.activeSound.
                  if (this.collidesWith(player)) {
                     this.setPhase(1);
                     if (this.params[1] == 1) {
                        player.facingLeft = this.facingLeft;
                        player.setAction(54);
                        player.slideToCenter();
                        this.animDone = true;
                        Game.activeSound = this.index;
                        Game.updateState();
                     }

                     this.acted = true;
                  }
                  break;
               case 2:
                  // Phase 2 travels toward the target and stops within 5 pixels. On the way it
                  // hits touching state 68 blocks and enemies with interaction 4, and queues an
                  // effect as long as action 1 of Game.sprites[19] at each block.
                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.velY = 0;
                     this.velX = 0;
                     this.setPhase(3);
                  } else {
                     for (int i = 0; i < enemyCount; i++) {
                        Actor enemy = enemies[i];
                        if (enemy.state == 68) {
                           if (this.collidesWith(enemy)) {
                              Game.queueCommand(21, 0, 0, 0, 0, 0, 1, 2);
                              int animLength = Game.sprites[19].getAnimLength(1);
                              Game.queueCommand(
                                 19,
                                 19,
                                 1,
                                 enemy.posX - Game.cameraX + (enemy.bodyBox[0] + enemy.bodyBox[2]) / 2,
                                 enemy.posY - Game.scrollY + 34 + (enemy.bodyBox[1] + enemy.bodyBox[3]) / 2,
                                 0,
                                 animLength,
                                 2
                              );
                              enemy.onInteract(this, 4, 100);
                           }
                        } else if (enemy.state == 9 && this.collidesWith(enemy)) {
                           enemy.onInteract(this, 4, 100);
                        }
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 77:
            switch (this.phase) {
               case -1:
                  if (this.counter > 0) {
                     this.counter--;
                     this.setPosition(this.posX, this.posY - this.counter);
                     if (this.counter == 0) {
                        this.setPhase(0);
                     }
                  }
                  break;
               case 0:
                  // Actions 0 and 1 with a negative params[2] act as a pickup for counters[4],
                  // with the same auto-collect after a rise as state 58. Actions 3 and 4, or any
                  // non-negative params[2], make a contact zone instead: bit 4 and player.hitY 4
                  // while touching or once counter is 0, and player.hitY 0 otherwise.
                  if (this.action != 3 && this.action != 4 && this.params[2] < 0) {
                     if ((this.action == 0 || this.action == 1) && player.counters[4][0] == 0 && (this.collidesWith(player) || this.counter == 0)) {
                        if (this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, 80, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        player.counters[4][3] = this.index;
                        player.counters[4][0] = 1;
                        this.setAction(2);
                        this.setPhase(1);
                        this.acted = true;
                     } else if (player.counters[4][0] > 0 && (this.action == 0 || this.action == 1)) {
                        this.setAction(2);
                        this.setPhase(1);
                        this.acted = true;
                     }
                  } else {
                     player.hitY = 0;
                     this.clearFlag(-2147483644);
                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setFlag(-2147483644);
                        player.hitY = 4;
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 78:
            this.updateScreenBounds();
            this.fillOffsetBounds();
            switch (this.phase) {
               case 1:
                  // Phase 1 keeps applying its hit through notifyAllies with flags as the amount.
                  // When the animation ends, it switches to action 3 and phase 2 and sends signal
                  // 49 with its position to on-camera enemies.
                  this.acted = true;
                  this.notifyAllies(this.flags);
                  if (this.animDone) {
                     this.setAction(3);
                     this.setPhase(2);

                     for (int i = 0; i < enemyCount; i++) {
                        Actor enemy = enemies[i];
                        if (enemy.state == 9 && enemy.isInScreen(Game.cameraX, Game.scrollY)) {
                           enemy.onSignal(49, this.posX, this.posY, this.index);
                        }
                     }
                  }
               default:
                  return;
            }
         case 84:
            this.wander();
            return;
         case 85:
            switch (this.phase) {
               case 1:
                  // With params[0] above 0, the actor waits for player action 184 or 98 and then
                  // starts that puzzle. Without it, a countdown from 30 (set by setPhase(1)) runs
                  // before phase 2.
                  if (this.params[0] > 0) {
                     if (player.action != 184 && player.action != 98) {
                        break;
                     }

                     Game.startPuzzle(this.params[0], this.params[1]);
                     this.setPhase(2);
                     return;
                  }

                  Game.queueCommand(6, this.posX - Game.cameraX, this.posY - Game.scrollY, 30, this.counter, 0, 1, 1);
                  this.counter--;
                  if (this.counter == 0) {
                     this.setPhase(2);
                     return;
                  }
                  break;
               case 2:
                  // Phase 2 plays the menu sound on its first frame after the fade ends; while the
                  // fade is still running it holds action 0.
                  if (Game.fadeLevel == 0) {
                     if (!this.acted) {
                        Game.playMenuSound();
                     }

                     this.acted = true;
                     return;
                  }

                  this.setAction(0);
                  break;
               default:
                  return;
            }

            return;
         case 86:
            switch (this.phase) {
               case 1:
                  return;
               case 2:
                  // Phase 2 switches to action 3 and marks the actor acted once its animation
                  // ends.
                  if (this.animDone) {
                     this.setAction(3);
                     this.acted = true;
                  }
               default:
                  return;
            }
         case 87:
            switch (this.phase) {
               case 0:
                  // Phase 0 goes to phase 2 while anything touches the actor. Phase 2 drops to
                  // phase 1 once nothing does, and phase 1 returns to phase 0 when its animation
                  // ends. setPhase triggers the linked sprite on entering phases 0 and 2.
                  if (this.anyTargetNear()) {
                     this.setPhase(2);
                     return;
                  }
                  break;
               case 1:
                  if (this.animDone) {
                     this.setPhase(0);
                     return;
                  }
                  break;
               case 2:
                  if (!this.anyTargetNear()) {
                     this.setPhase(1);
                  }
               default:
                  return;
            }

            return;
         case 89:
            this.updateAttack();
            return;
         case 92:
            this.updateSwing();
            return;
         case 95:
            this.updateState();
            return;
         case 99: {
            int oldX = this.fixedX;
            int oldY = this.fixedY;
            this.updateScreenBounds();
            this.counter++;
            switch (this.phase) {
               case 0:
                  // Phase 0 leaves the tile strip alone while a script is running with
                  // Game.bossHealth at 0. Otherwise it clears the four-tile strip and writes 64
                  // over it every frame.
                  if ((Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0) != 0 && Game.bossHealth == 0) {
                     break;
                  }

                  Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte)0);
                  Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte)64);
                  return;
               case 1:
                  // Phase 1 clears the six-tile strip before moving and writes 64 over it again
                  // after the move, or, on arrival, returns to the four-tile strip.
                  Game.setTileFlags(this.posX - 40 - 3, this.posY - 20 - 3, 1, 6, (byte)0);
                  this.updateFollowers();
                  this.moveWithCollision();
                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.distance = 0;
                     this.setPosition(this.targetX2, this.targetY);
                     Game.setTileFlags(this.posX - 40 - 3, this.posY - 20 - 3, 1, 6, (byte)0);
                     this.setPhase(0);
                     Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte)64);
                     // On arrival a player riding this platform is carried by the last step's delta
                     // and is then detached.
                     if (player.blockSprite == this) {
                        player.setFixedPosition(player.fixedX + (this.fixedX - oldX), player.fixedY + (this.fixedY - oldY));
                        player.blockSprite = null;
                     }
                     return;
                  }

                  Game.setTileFlags(this.posX - 40 - 3, this.posY - 20 - 3, 1, 6, (byte)64);
                  // While moving, the player is carried only if standing on this platform. Enemies
                  // use their own blockSprite instead.
                  if (player.blockSprite == this) {
                     player.setFixedPosition(player.fixedX + (this.fixedX - oldX), player.fixedY + (this.fixedY - oldY));
                  }

                  for (int i = 0; i < enemyCount; i++) {
                     Actor enemy = enemies[i];
                     if (enemy.state == 9 && ((Enemy)enemy).blockSprite == this) {
                        enemy.setFixedPosition(enemy.fixedX + (this.fixedX - oldX), enemy.fixedY + (this.fixedY - oldY));
                     }
                  }
                  break;
               default:
                  break;
            }

            return;
         }
         case 101:
            this.playSoundOnce();
            return;
         case 102:
            this.updateBehavior();
            return;
         case 103:
            this.updatePath();
            return;
         case 118:
            // State 118 publishes its position and params[4] as the far background layer's
            // settings every frame.
            Game.hasFarLayer = true;
            Game.farLayerX = this.posX;
            Game.farLayerSpeed = this.params[4];
            // The assignment and test are combined: params[2] is copied into Game.farLayerFrame, and 0
            // becomes 1.
            if ((Game.farLayerFrame = this.params[2]) == 0) {
               Game.farLayerFrame = 1;
            }
            return;
         case 119:
            this.updateAction();
            return;
         case 120:
            // The boss-state route needs Game.cursorSlot other than 2 and this actor on screen. The
            // other route needs the player inside bounds and either facingLeft or no running
            // timer. Both routes need the dialog closed and the player stunned.
            if (((Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0) != 0 && Game.cursorSlot != 2 && this.isInScreen(Game.cameraX, Game.scrollY)
                  || (Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0) == 0 && player.overlapsBox(this.bounds) && (this.facingLeft || !Game.isTimerRunning()))
               && !Game.dialogOpen2
               && player.isStunned()) {
               this.acted = true;
               this.phase2 = 4;
               this.clearFlag(-2147483644);
               Game.dialogOpen2 = true;
               Game.actorIndex = this.index;
               Game.battleState = 0;

               // Clears the five Game.flagList entries and resets the dialog fields before the
               // dialog opens.
               for (int i = 0; i < 5; i++) {
                  Game.flagList[i] = 0;
               }

               Game.firstFrame = 0;
               Game.bottomPanel = 0;
               Game.doorIndex = 0;
               Game.hasMap = false;
               Game.confirmed = false;
               Game.highlight[0] = 94;
               Game.highlight[1] = 1;
            }
            return;
         case 121:
            // Kind 6 retires at once when Game.cheatState is 1 and params[1] is 58.
            if (this.params[0] == 6 && Game.cheatState == 1 && this.params[1] == 58) {
               this.resetState2();
               return;
            }

            // On its first frame the actor moves to phase 1. For kinds 2 and 6 it also sets
            // Game.phase, and it ends once Game.phase is 0 again.
            if (this.phase == 0) {
               this.setPhase(1);
               if (this.params[0] == 2) {
                  Game.phase = 3;
               } else if (this.params[0] == 6 && Game.flagBytes[51] == 0) {
                  Game.phase = 1;
                  Game.animFrame2 = 0;
               }
            }

            // Other kinds retire once counter passes params[2], also resetting Game.sprites[18]; a
            // params[2] of 0 or -1 sets no limit. Kind 0 with params[6] follows that sprite 65
            // pixels above it, and jumps the counter past the limit when that sprite cannot act.
            if (this.params[0] != 2 && this.params[0] != 6) {
               if (this.params[2] == 0 || this.params[2] == -1) {
                  return;
               }

               if (this.params[0] == 0 && this.params[6] != -1) {
                  Actor sprite = sprites[this.params[6]];
                  if (!sprite.canAct()) {
                     this.counter = this.params[2] + 1;
                  }

                  this.setFlag(-2147483644);
                  this.posX = sprite.posX;
                  this.posY = sprite.posY - 65;
               }

               if (this.counter++ > this.params[2]) {
                  this.resetState2();
                  Game.sprites[18].reset();
               }
            } else {
               if (this.params[0] == 6 && Game.flagBytes[51] == 1) {
                  Game.phase = 0;
               }

               if (this.phase == 1 && Game.phase == 0) {
                  this.resetState2();
                  return;
               }
            }
            return;
         default:
            break;
      }
   }



    /**
     * Draws the actor's frame at its camera-relative position, plus state-specific extras, then
     * lets paint add overlays. Only actors with bit 8 are drawn, apart from the extra rectangle of
     * targetable state 47 actors.
     */
    void render(Graphics g, int camX, int camY) {
        if (!this.hasFlag(-2147483640)) {
            if (this.state != 47 || !this.canBeTargeted()) {
                return;
            }
        }
        // When Game.flagBytes[52] is set, state 49 is hidden, and so is state 48 in three action
        // ranges.
        if (Game.flagBytes[52] != 0 && (this.state == 48 && (this.action >= 15 && this.action <= 22 || this.action >= 72 && this.action <= 75 || this.action >= 48 && this.action <= 57) || this.state == 49)) {
            return;
        }
        final int dx = this.posX - camX;
        final int dy = this.posY - camY;
        switch (this.state) {
            case 27: {
                if (this.action != 0 && this.action != 1 && this.action != 2) {
                    break;
                }
                this.updateScreenBounds();
                // The width comes from bodyBox but the height from areaBounds, so both boxes must
                // be current; updateScreenBounds runs first for that reason.
                Game.fillPatternRect(g, this.bodyBox[0] + this.posX - camX, this.bodyBox[1] + this.posY - camY, this.bodyBox[2] - this.bodyBox[0], this.areaBounds[3] - this.areaBounds[1], 2130729334);
                break;
            }
            case 46: {
                if (this.phase == 2) {
                    Game.queueCommand(5, 19, this.index, 1, 0, 0, 1, 2);
                    break;
                }
                break;
            }
            case 47: {
                if (this.canBeTargeted()) {
                    this.updatePathCache();
                    final int delta = this.holdData[1] - this.posY;
                    Game.fillPatternRect(g, this.posX - camX - this.holdData[0] / 2, this.posY - camY, this.holdData[0], delta, 2130729334);
                }
                if (!this.hasFlag(-2147483640)) {
                    return;
                }
                break;
            }
            case 92: {
                // State 92 draws 17 links from (homeX, homeY - 100) to its position. With homeX
                // 100 and posX 132, the links are 2 pixels apart horizontally.
                final int countX = this.posX - this.homeX;
                final int countY = this.posY - (this.homeY - 100);
                int i = 0;
                while (i <= 16) {
                    final int lineY = this.homeY - 100 + i * countY / 16;
                    final int lineX = this.homeX + i * countX / 16;
                    this.animator.drawFrame(g, 1, 0, lineX - camX, lineY - camY, 0, 0, 0);
                    ++i;
                }
                break;
            }
            case 122: {
                --this.frameCounter2;
                if (this.frameCounter2 < 0) {
                    this.resetState2();
                    break;
                }
                // The text is centred on the actor using half the box size taken from hitBox.
                Game.textFont.drawTextAnchored(g, Game.buildText(this.params[0]), this.posX - camX - (this.boxWidth >> 1), this.posY - camY - (this.boxHeight >> 1), 3);
                break;
            }
            case 121: {
                if (this.params[0] == 4) {
                    // Kind 4 queues command 6 with counter * 40 / params[2], so halfway through it
                    // passes 20.
                    Game.queueCommand(6, this.posX - Game.cameraX, this.posY - Game.scrollY + 34, 40, this.counter * 40 / this.params[2], 0, 1, 1);
                    break;
                }
                if (this.params[0] == 3 || this.params[0] == 7) {
                    // Kinds 3 and 7 retire once their linked sprite leaves phase 259.
                    if (this.params[6] != -1 && Actor.sprites[this.params[6]].phase != 259) {
                        this.resetState2();
                        break;
                    }
                    int frame;
                    if ((frame = this.counter) == 1 && this.params[1] != -1) {
                        Game.playSfx(19);
                    }
                    // In the last four steps the frame index goes negative: with params[2] 20,
                    // counter 18 gives -3.
                    if (frame > this.params[2] - 4) {
                        frame = frame - this.params[2] - 1;
                    }
                    int drawX = this.posX;
                    // A non-zero params[3] pins the drawing 15 pixels inside the nearer screen
                    // edge, judged against the view's middle at 160 pixels.
                    if (this.params[3] != 0) {
                        if (this.posX > Game.cameraX + 160) {
                            drawX = Game.cameraX + 320 - 15;
                        }
                        else {
                            drawX = Game.cameraX + 15;
                        }
                    }
                    if (this.params[0] == 7) {
                        Game.queueCommand(8, this.params[1], drawX - Game.cameraX, this.posY - Game.scrollY, frame, 0, 3, 1, 1);
                        break;
                    }
                    Game.queueCommand(8, this.params[1], drawX - Game.cameraX, this.posY - Game.scrollY, frame, 0, 7, 1, 1);
                    break;
                }
                if (this.params[1] != -1) {
                    if (this.params[0] == 2) {
                        Game.queueCommand(5, this.params[1], this.params[4], this.params[5], 0, 0, 1, 2);
                        break;
                    }
                    if (this.params[0] == 6) {
                        if (Game.flagBytes[51] == 0) {
                            Game.queueCommand(16, this.params[1], 0, 0, 0, 0, 1, 2);
                        }
                        break;
                    }
                    if (this.params[0] == 5) {
                        Game.queueCommand(13, this.params[1], 230, 252, 0, 0, 1, 1);
                        break;
                    }
                    // Drawing is skipped once the actor is at or above the top of the view, or,
                    // when params[6] is set, more than 65 pixels above it.
                    if (this.posY - Game.scrollY <= 0 && (this.params[6] == -1 || this.posY - Game.scrollY < -65)) {
                        break;
                    }
                    Game.queueCommand(4, this.params[1], this.posX - Game.cameraX, this.posY - Game.scrollY + 34, 97, this.params[0], 1, 1);
                }
                break;
            }
        }
        // collisionFlags is rebuilt for each draw, and bit 0 mirrors the frame for a left-facing
        // actor.
        this.collisionFlags = 0;
        this.addCollisionFlags(this.facingLeft ? 1 : 0);
        switch (this.state) {
            case 39: {
                // State 39 is drawn through the command queue instead of straight to g.
                Game.queueCommand(18, this.animatorIndex, this.animAction, this.animFrame, dx, dy, this.collisionFlags, 1, 2);
                break;
            }
            default: {
                if (this.animator != null) {
                    this.animator.setMapping(0);
                    this.animator.setPalette(this.targetIndex);
                    this.animator.drawFrame(g, this.animAction, this.animFrame, dx, dy, this.collisionFlags, 0, 0);
                    // Debug outline of bodyBox in cyan, mirrored around dx when facing left, plus
                    // a dot at the origin. With bodyBox[0] = -5 and bodyBox[2] = 15, the box
                    // starts at dx - 5 facing right and at dx - 15 facing left.
                    if (Game.hasFlag(4)) {
                        g.setColor(65535);
                        if (this.facingLeft) {
                            g.drawRect(dx - (this.bodyBox[0] + (this.bodyBox[2] - this.bodyBox[0])), dy + this.bodyBox[1], this.bodyBox[2] - this.bodyBox[0], this.bodyBox[3] - this.bodyBox[1]);
                        }
                        else {
                            g.drawRect(dx + this.bodyBox[0], dy + this.bodyBox[1], this.bodyBox[2] - this.bodyBox[0], this.bodyBox[3] - this.bodyBox[1]);
                        }
                        g.setColor(0);
                        g.fillRect(dx, dy, 1, 1);
                    }
                    break;
                }
                break;
            }
        }
        // paint runs for every actor that reaches this point, after the main frame.
        this.paint(g, camX, camY);
    }

    /**
     * Brings an actor to its spawn condition after applyData: binds the animator, clears motion
     * and bookkeeping, takes facing from flag bit 1, then runs the setup for its state.
     */
    void setupInitialState() {
        if (this.animatorIndex != -1) {
            this.animator = Game.sprites[this.animatorIndex];
            // Frame and frameTicks are reset only when the action changes, so re-entering the same
            // action keeps its animation position.
            if (this.action != this.animAction) {
                this.animAction = this.action;
                this.animFrame = 0;
                this.frameTicks = 0;
            }
        }
        // phase2 1 lets shouldStep keep the actor stepping.
        this.phase2 = 1;
        this.facingLeft = this.hasFlag(FLAG_FACING);
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.flags = 0;
        this.acted = false;
        this.statusFlags = 0;
        // animIndex -1 means no script until setFrames assigns one.
        this.animIndex = -1;
        this.holdTimer = 0;
        this.nextState = -1;
        switch (this.state) {
            case 4: {
                break;
            }
            case 5: {
                switch (this.action) {
                    case 4:
                    case 11: {
                        break;
                    }
                    case 7: {
                        // Gives variant 1 to every state 10 or 11 actor whose position lies inside
                        // this trigger's bounds; updateAi turns that into render mode 70.
                        for (int i = 0; i < Actor.count; ++i) {
                            final Actor actor = Actor.sprites[i];
                            this.updateHitBox();
                            if (pointInRect(actor.posX, actor.posY, this.bounds)) {
                                switch (actor.state) {
                                    case 10:
                                    case 11: {
                                        actor.variant = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // Snap to the centre of the 280x240 cell and cover params[1] x params[2] cells.
                this.posX = this.posX - this.posX % 280 + 140;
                this.posY = this.posY - this.posY % 240 + 120;
                this.hitBox[0] = -140;
                this.hitBox[1] = -120;
                // With params[1] at 2, the right edge is 420 from the centre, so the room spans
                // 560 pixels across.
                this.hitBox[2] = 140 + (this.params[1] - 1) * 280;
                this.hitBox[3] = 120 + (this.params[2] - 1) * 240;
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                this.targetIndex = 0;
                this.holdTimer = 0;
                if (Game.currentLevel == 5) {
                    // On level 5 a negative mode keeps state 8 permanently in the 70 bucket.
                    this.mode = -70;
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                this.snapXToGrid();
                final boolean facingLeft = this.facingLeft;
                // dead keeps the spawn facing for later use.
                this.dead = facingLeft;
                // The path comes from params[0]. snapToPath moves the actor onto the first point
                // if it is within 6 pixels, and that point becomes home.
                this.loadPath(0);
                this.snapToPath();
                this.homeX = this.posX;
                this.homeY = this.posY;
                if (this.state == 10) {
                    this.targetIndex = this.params[1] - 1;
                    break;
                }
                if (this.state == 11) {
                    this.targetIndex = this.params[1] - 1;
                    break;
                }
                break;
            }
            case 12: {
                // holdData[0] is the player-sensed flag written by updateTargetFlag, and
                // holdData[1] the sprite being followed, -1 for none.
                this.targetIndex = (Game.loaded ? -1 : 0);
                (this.holdData = new int[2])[1] = -1;
                break;
            }
            case 13: {
                this.mode = -90;
                break;
            }
            case 102: {
                this.mode = -100;
                this.visible = false;
                this.flags = 110;
                this.holdData = new int[2];
                this.statusFlags = 0;
                break;
            }
            case 103: {
                this.setPhase(0);
                // Sixteen entries: a four-entry trail of age, x and y, then the launch point, a
                // wobble sign and a wobble size, filled by setPhase(2) or setPhase(4).
                this.holdData = new int[16];
                break;
            }
            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 29:
            case 30: {
                if (this.action == 1) {
                    this.setPhase(0);
                }
                else {
                    this.setPhase(1);
                }
                this.setAction(0);
                break;
            }
            case 46: {
                this.phase = 0;
                this.counter = 1;
                break;
            }
            case 47: {
                if (this.canBeTargeted()) {
                    this.holdData = new int[4];
                    // A cached position of -1 makes updatePathCache compute on its first call.
                    this.holdData[2] = -1;
                    this.holdData[3] = -1;
                    break;
                }
                break;
            }
            case 48:
            case 49: {
                Game.activeSound = -1;
                this.counter = 0;
                this.flags = 0;
                this.setPhase(0);
                break;
            }
            case 52: {
                this.visible = false;
                Actor.capturedCount = 0;
                this.homeX = this.posX;
                this.homeY = this.posY;
                this.updateScreenBounds();
                this.fillOffsetBounds();
                this.loadPath(0);
                this.setPhase(0);
                this.updateFollow();
                if (this.nextWaypointIndex() == -1) {
                    this.setPhase(4);
                    break;
                }
                break;
            }
            case 54:
            case 55: {
                this.phase = 0;
                break;
            }
            case 56: {
                this.visible = false;
                this.phase = 0;
                break;
            }
            case 57: {
                switch (this.action) {
                    case 0:
                    case 1: {
                        this.variant = 0;
                        break;
                    }
                    case 7:
                    case 8: {
                        this.variant = 1;
                        break;
                    }
                }
                this.setPhase(0);
                this.statusFlags = 0;
                this.counter = 1;
                break;
            }
            case 58: {
                this.phase = 0;
                this.counter = 1;
                break;
            }
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67: {
                // States 59 to 67 all become 63 before setPhase runs, so every later switch, and
                // the defaultModes lookup, sees 63.
                this.state = 63;
                if (this.action == 4) {
                    this.setPhase(2);
                    break;
                }
                this.setPhase(1);
                break;
            }
            case 68: {
                this.resetState();
                break;
            }
            case 69: {
                this.phase = 0;
                break;
            }
            case 71: {
                this.resetAnimState();
                break;
            }
            case 72: {
                this.updateScreenBounds();
                this.setPhase(0);
                break;
            }
            case 73: {
                this.updateScreenBounds();
                this.setPhase(0);
                break;
            }
            case 76: {
                this.loadPath(0);
                this.updateScreenBounds();
                this.setPhase(0);
                break;
            }
            case 77: {
                this.phase = 0;
                this.counter = 1;
                break;
            }
            case 78: {
                this.phase = 0;
                this.flags = 110;
                (this.holdData = new int[1])[0] = -1;
                break;
            }
            case 84: {
                this.sweepAngle = this.params[0] << 4;
                this.sweepStep = this.params[1];
                this.setPhase(0);
                break;
            }
            case 85: {
                this.clearAlert();
                break;
            }
            case 86: {
                this.phase = 0;
                break;
            }
            case 87: {
                this.phase = 0;
                break;
            }
            case 89: {
                // Snaps to the centre of a 20-pixel column and to the last pixel row before a row
                // boundary: posX 47 becomes 50 and posY 47 becomes 39.
                this.posX = this.posX / 20 * 20 + 10;
                this.posY = (this.posY + 10) / 20 * 20 - 1;
                this.fixedX = this.posX << 8;
                this.fixedY = this.posY << 8;
                this.markTiles();
                break;
            }
            case 92: {
                this.homeX = this.posX;
                this.homeY = this.posY;
                this.visible = false;
                this.phase = 0;
                break;
            }
            case 95: {
                switch (this.action) {
                    case 0: {
                        this.variant = 0;
                        break;
                    }
                    case 8: {
                        this.variant = 1;
                        break;
                    }
                }
                this.phase = 0;
                break;
            }
            case 98: {
                // Kind 3 uses palette 0 only when a state 73 puzzle has set Game.flagBytes[49];
                // other kinds use params[0] - 1.
                if (this.params[0] == 3) {
                    this.targetIndex = -1;
                    if (Game.flagBytes[49] == 1) {
                        this.targetIndex = 0;
                    }
                }
                else {
                    this.targetIndex = this.params[0] - 1;
                }
                break;
            }
            case 99: {
                this.visible = true;
                // With a path in params[0], the platform starts hidden and keeps its spawn point
                // as home.
                if (this.params[0] > -1) {
                    this.visible = false;
                    this.homeX = this.posX;
                    this.homeY = this.posY;
                    this.loadPath(0);
                    break;
                }
                break;
            }
            case 113:
            case 114: {
                this.mode = -70;
                break;
            }
            case 120: {
                break;
            }
            case 121: {
                this.resetAimState();
                break;
            }
            case 122: {
                this.boxHeight = this.hitBox[3] - this.hitBox[1];
                this.boxWidth = this.hitBox[2] - this.hitBox[0];
                this.frameCounter2 = this.params[1];
                break;
            }
            default: {}
        }
    }

    /**
     * Delivers an event from another actor or a script. Type 0 wakes the actor, type 1 retires it
     * and type 2 runs performAction, with states 5 and 68 handled separately. The closing
     * shouldStep call brings bit 4 up to date for the new phase2.
     */
    void handleEvent(int type, Actor other) {
        switch (this.state) {
            case 5: {
                // For state 5, only type 1 on action 10 differs: it clears Game.timeLimit. Every
                // other event runs the trigger's effect.
                if (type == 1 && this.action == 10) {
                    Game.timeLimit = 0;
                    break;
                }
                this.advanceToNextState();
                break;
            }
            case 68: {
                // checkEdgeDrop may snap the block to the grid before it retires.
                this.checkEdgeDrop();
                this.phase2 = 4;
                this.clearFlag(-2147483644);
                this.setFlag(-2147483646);
                this.acted = true;
                break;
            }
            default: {
                if (type == 2) {
                    this.performAction();
                    break;
                }
                if (type == 0) {
                    if (this.hasFlag(-2147483646)) {
                        this.clearFlag(-2147483646);
                    }
                    // A retired actor comes back at phase2 3, which shouldStep treats like 1.
                    if (this.phase2 == 4) {
                        this.phase2 = 3;
                    }
                    if (this.state == 48 || this.state == 49) {
                        // A state 48 or 49 prompt with a button mode becomes Game.activeSound at
                        // once.
                        if (this.params[0] > 0) {
                            Game.activeSound = this.index;
                            Game.updateState();
                            break;
                        }
                    }
                    else if (this.state == 71) {
                        this.resetAnimState();
                    }
                    else if (this.state == 4) {
                        this.tryStartCapture();
                    }
                    else if (this.state == 85) {
                        this.clearAlert();
                    }
                    else if (this.state == 121) {
                        if (!this.hasFlag(-2147483640)) {
                            this.setFlag(-2147483640);
                        }
                        this.resetAimState();
                    }
                    break;
                }
                // Type 1 retires only actors that are not already marked out with bit 2.
                if (type == 1 && !this.hasFlag(-2147483646)) {
                    this.phase2 = 4;
                    this.clearFlag(-2147483644);
                    this.setFlag(-2147483646);
                    break;
                }
                break;
            }
        }
        this.shouldStep();
    }

    /**
     * Runs the state's response to a type 2 event or a linked trigger.
     */
    void performAction() {
        switch (this.state) {
            case 4: {
                // The script is skipped only while the boss values are non-negative and the boss
                // phase matches this actor's sequence index.
                if (Game.bossHealth >= 0 && Game.bossPhase >= 0 && Game.bossPhase == Game.findSeqIndex(this.index)) {
                    Game.skipScript();
                    break;
                }
                break;
            }
            case 84: {
                this.startAlert();
                break;
            }
            case 89: {
                // bossPatterns rows 0 and 1 are the two resting actions, row 2 the move from row 0
                // to row 1, and row 3 the move back, matched by column. A trigger at rest starts
                // the move, and a trigger during a move reverses it.
                final int row = findRowOf(this.action, Actor.bossPatterns);
                final int col = findColumnOf(this.action, Actor.bossPatterns);
                final int oldFrame = this.animFrame;
                final int frameCount = this.animator.getFrameCount(this.action);
                switch (row) {
                    case 0: {
                        this.setAction(Actor.bossPatterns[2][col]);
                        this.nextState = Actor.bossPatterns[1][col];
                        break;
                    }
                    case 1: {
                        this.setAction(Actor.bossPatterns[3][col]);
                        this.nextState = Actor.bossPatterns[0][col];
                        break;
                    }
                    case 2: {
                        this.setAction(Actor.bossPatterns[3][col]);
                        // frameCount belongs to the action being left, so reversing from frame 3
                        // of an 8-frame move starts the new action at frame 5.
                        this.animFrame = frameCount - oldFrame;
                        this.nextState = Actor.bossPatterns[0][col];
                        break;
                    }
                    case 3: {
                        this.setAction(Actor.bossPatterns[2][col]);
                        this.animFrame = frameCount - oldFrame;
                        this.nextState = Actor.bossPatterns[1][col];
                        break;
                    }
                }
                break;
            }
            case 92: {
                this.resetPhase();
                break;
            }
            default: {
                break;
            }
        }
    }

    void onStepStart(int action) {
    }

    void startAction(int action) {
    }

    /**
     * Receives a hit or touch from other; interaction is its kind and param an amount. Only the
     * states listed react.
     */
    void onInteract(Actor other, int interaction, int param) {
        switch (this.state) {
            case 54:
            case 55: {
                if (this.phase == 0) {
                    this.setAction(1);
                    this.setPhase(1);
                    break;
                }
                break;
            }
            case 56: {
                if (this.phase == 0 && interaction == 39) {
                    Game.playSfx(11);
                    this.setAction(1);
                    this.setPhase(1);
                    break;
                }
                break;
            }
            case 68: {
                // Only interactions 4, 5 and 29 knock the block down, and 25 starts the phase 4
                // countdown. A block already falling ignores further hits.
                if (!this.isVulnerable()) {
                    break;
                }
                if (interaction != 5 && interaction != 4 && interaction != 29) {
                    if (interaction == 25) {
                        this.setPhase(4);
                    }
                    break;
                }
                if (this.phase == 5) {
                    break;
                }
                // Footprint kinds 2 and 4 also show the extra overlay that paint draws for bit
                // 0x100.
                if ((this.flags & 0xFF) == 0x2 || (this.flags & 0xFF) == 0x4) {
                    this.statusFlags |= 0x100;
                }
                if ((this.flags & 0xFF) == 0x4) {
                    this.setAction(21);
                    this.nextState = 19;
                }
                else {
                    this.setAction(3);
                    this.nextState = 1;
                }
                this.setPhase(5);
                break;
            }
            case 72: {
                // Interaction 29 counts only when the source stands inside this actor's
                // areaBounds.
                if (this.phase != 0 || (interaction == 29 && !pointInRect(other.posX, other.posY, this.areaBounds))) {
                    break;
                }
                this.acted = true;
                this.clearFlag(-2147483644);
                this.setAction(1);
                this.setPhase(1);
                break;
            }
            case 78: {
                if (this.phase == 0) {
                    this.setPhase(1);
                    break;
                }
                break;
            }
            case 84: {
                if (this.phase == 0) {
                    this.startAlert();
                    // statusFlags becomes the length of animation 5, which paint counts down.
                    this.statusFlags = this.animator.getAnimLength(5);
                    break;
                }
                break;
            }
            case 102: {
                // Interaction 5 costs one point and any other costs param, so from 110 a param of
                // 100 leaves 10.
                if (interaction == 5) {
                    --this.flags;
                    break;
                }
                this.flags -= param;
                break;
            }
        }
    }



    /**
     * Stores the new phase and runs the entry actions of the current state. phase is written
     * first, so entry code and nested setPhase calls see the new value; some cases overwrite it
     * again.
     */
    void setPhase(final int action) {
        this.phase = action;
        switch (this.state) {
            case 12: {
                this.counter = 0;
                switch (action) {
                    case 0: {
                        this.clearFlag(-2147483644);
                        this.setAction(2);
                        break;
                    }
                    case 1: {
                        this.setFlag(-2147483644);
                        this.setAction(4);
                        // Phases 1, 2 and 4 keep the actor active with bit 4; phases 1 and 2 face
                        // the player, and phase 3 hits it with interaction 29 and amount 10000.
                        // Phase 0 drops bit 4.
                        this.faceToward(Actor.player);
                        Game.playSfx(25);
                        break;
                    }
                    case 2: {
                        this.setFlag(-2147483644);
                        this.faceToward(Actor.player);
                        this.setAction(10);
                        break;
                    }
                    case 3: {
                        this.facingLeft = (Actor.player.posX < this.posX);
                        Actor.player.onInteract(this, 29, 10000);
                        this.setAction(6);
                        break;
                    }
                    case 4: {
                        this.setFlag(-2147483644);
                        this.facingLeft = (this.targetX2 < this.posX);
                        this.setAction(9);
                        break;
                    }
                    case 5: {
                        this.setAction(7);
                        break;
                    }
                }
                break;
            }
            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 29:
            case 30: {
                if (action == 1) {
                    for (int j = 0; j < Actor.enemyCount; ++j) {
                        Actor other;
                        // Passes phase 1 on to every other enemy of the same state whose bounds
                        // overlap this one. Because setPhase writes phase first, a neighbour that
                        // is already in phase 1 is skipped, which ends the chain instead of
                        // bouncing back and forth between two overlapping enemies.
                        if ((other = Actor.enemies[j]) != this && other.state == this.state && rectsOverlap(other.bounds, this.bounds) && other.phase != 1) {
                            other.setPhase(1);
                        }
                    }
                    this.setAction(0);
                    break;
                }
                break;
            }
            case 52: {
                switch (action) {
                    case 0: {
                        for (int k = 0; k < Actor.capturedIds.length; ++k) {
                            Actor.capturedIds[k] = -1;
                        }
                        break;
                    }
                    case 1: {
                        this.counter = 0;
                        this.setAction(3);
                        this.nextState = 0;
                        break;
                    }
                    case 2: {
                        this.counter = 0;
                        if (this.posY > this.targetY) {
                            // 1280 in 8.8 fixed point is 5 pixels a step toward targetY, and every
                            // rider gets the same speed.
                            this.velY = -1280;
                        }
                        else if (this.posY < this.targetY) {
                            this.velY = 1280;
                        }
                        for (int l = 0; l < Actor.capturedCount; ++l) {
                            if (Actor.capturedIds[l] != -1) {
                                Actor.sprites[Actor.capturedIds[l]].velY = this.velY;
                            }
                        }
                        this.setFlag(-2147483644);
                        break;
                    }
                    case 3: {
                        this.setAction(2);
                        this.velX = 0;
                        this.velY = 0;
                        // Riders are stopped, moved up 20 pixels and dropped to the ground under
                        // their body centre.
                        for (int i = 0; i < Actor.capturedIds.length; ++i) {
                            if (Actor.capturedIds[i] != -1) {
                                Actor rider;
                                (rider = Actor.sprites[Actor.capturedIds[i]]).velY = 0;
                                rider.posY -= 20;
                                rider.slideToCenter();
                            }
                        }
                        this.clearFlag(-2147483644);
                        break;
                    }
                }
                break;
            }
            case 57: {
                switch (action) {
                    case 1: {
                        this.acted = true;
                        // canFire arms the first-hit effect in updateAction for this throw.
                        this.canFire = true;
                        this.setAction(2);
                        break;
                    }
                    case 3: {
                        int newAction = 0;
                        switch (this.variant) {
                            case 1: {
                                newAction = 7;
                                break;
                            }
                        }
                        this.setAction(newAction);
                        break;
                    }
                }
                break;
            }
            case 68: {
                switch (action) {
                    case 0: {
                        this.velX = 0;
                        Actor.player.blocker = null;
                        break;
                    }
                    case 2: {
                        if ((this.flags & 0xFF) == 0x3) {
                            // Leaving its cell, the block clears its footprint tiles: three by two
                            // from 60 pixels up for kind 3, two by two from 40 up otherwise.
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 60 + 1, 3, 2, (byte)0);
                        }
                        else {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)0);
                        }
                        // With nothing under it, the block falls at once and the player's hold is
                        // broken; otherwise it settles when canWalkFrom reports true.
                        if (this.checkEdgeDrop()) {
                            Actor.player.blocker = null;
                            Actor.player.hitCount = 0;
                            Actor.player.setAction(87);
                            Actor.player.nextState = 86;
                            this.setPhase(5);
                            break;
                        }
                        if (this.canWalkFrom((Actor.player.posX > this.posX) ? 1 : ((Actor.player.posX < this.posX) ? -1 : 0), (this.velX > 0) ? 1 : ((this.velX < 0) ? -1 : 0))) {
                            this.setPhase(3);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velX = 0;
                        if ((this.flags & 0xFF) == 0x3) {
                            this.setAction(12);
                        }
                        else if ((this.flags & 0xFF) == 0x1) {
                            // For kinds 1 and 2, bit 0x100 of flags picks the alternative resting
                            // action.
                            if ((this.flags & 0xF00) == 0x100) {
                                this.setAction(7);
                            }
                            else {
                                this.setAction(0);
                            }
                        }
                        else if ((this.flags & 0xFF) == 0x2) {
                            if ((this.flags & 0xF00) == 0x100) {
                                this.setAction(8);
                            }
                            else {
                                this.setAction(1);
                            }
                        }
                        if (this.checkEdgeDrop()) {
                            Actor.player.blocker = null;
                            Actor.player.hitCount = 0;
                            Actor.player.setAction(87);
                            Actor.player.nextState = 86;
                            this.setPhase(5);
                            break;
                        }
                        this.velY = 0;
                        // The footprint is rewritten as 64 at the settled spot: 3 by 2 for kind 3,
                        // 3 by 4 from 40 pixels left for kind 4, and 2 by 2 otherwise.
                        if ((this.flags & 0xFF) == 0x3) {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 60 + 1, 3, 2, (byte)64);
                        }
                        else if ((this.flags & 0xFF) == 0x4) {
                            Game.setTileFlags(this.posX - 40 + 1, this.posY - 60 + 1, 3, 4, (byte)64);
                        }
                        else {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)64);
                        }
                        // Drops back to phase 0 after settling, overriding the 3 that setPhase
                        // stored.
                        this.phase = 0;
                        break;
                    }
                    case 4: {
                        this.counter = 30;
                        break;
                    }
                    case 5: {
                        if ((this.flags & 0xFF) == 0x3) {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 60 + 1, 3, 2, (byte)0);
                        }
                        else if ((this.flags & 0xFF) == 0x4) {
                            Game.setTileFlags(this.posX - 40 + 1, this.posY - 60 + 1, 3, 4, (byte)0);
                        }
                        else {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)0);
                        }
                        this.velX = 0;
                        // 4000 in 8.8 fixed point is about 15.6 pixels a step downward, and bit 4
                        // keeps the falling block active off camera.
                        this.velY = 4000;
                        if ((this.flags & 0xFF) == 0x1) {
                            this.setAction(0);
                        }
                        else if ((this.flags & 0xFF) == 0x2) {
                            // A kind 2 block landing on a player in action 54, -3 or 51, or with
                            // -3 queued, sends the player to action 69 and then 31.
                            if (this.collidesWith(Actor.player) && (Actor.player.action == 54 || Actor.player.action == -3 || Actor.player.action == 51 || Actor.player.nextState == -3)) {
                                Actor.player.setAction(69);
                                Actor.player.nextState = 31;
                            }
                            this.setAction(1);
                        }
                        else if ((this.flags & 0xFF) == 0x3) {
                            this.setAction(12);
                        }
                        this.setFlag(-2147483644);
                        break;
                    }
                    case 7: {
                        // Phase 7 follows the path in params[1]. At its end the block stops on the
                        // grid, rewrites its footprint and returns to phase 0.
                        if (this.params[1] > -1) {
                            this.updateFollow();
                            if (this.nextWaypointIndex() == -1) {
                                this.velX = 0;
                                this.velY = 0;
                                this.snapToGrid();
                                Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)64);
                                this.setPhase(0);
                                break;
                            }
                            if (this.distance > 0 && this.actionType != 39) {
                                // The speed arrives in distance steps: 100 pixels over 20 steps
                                // gives 1280, or 5 pixels a step.
                                this.velX = (this.targetX2 - this.posX << 8) / this.distance;
                                this.velY = (this.targetY - this.posY << 8) / this.distance;
                                if (this.velX != 0) {
                                    Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)0);
                                }
                            }
                            this.setPhase(6);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if ((this.flags & 0xFF) == 0x3) {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 60 + 1, 3, 2, (byte)0);
                        }
                        else {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)0);
                        }
                        // 2560 is 10 pixels a step, directed away from the player.
                        this.velX = 256 * 10 * ((Actor.player.posX - this.posX > 0) ? -1 : 1);
                        this.counter = 0;
                        Actor.player.blocker = null;
                        if (this.canWalkFrom((Actor.player.posX > this.posX) ? 1 : ((Actor.player.posX < this.posX) ? -1 : 0), (this.velX > 0) ? 1 : ((this.velX < 0) ? -1 : 0))) {
                            this.snapToGrid();
                            this.setPhase(3);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 69: {
                // State 69 switches on the phase already stored. Entering phase 1 opens it once:
                // phase becomes 2 at once, and the sprite in params[0] is woken at this position
                // and made to rise for 8 steps.
                switch (this.phase) {
                    case 1: {
                        if (this.action == 0) {
                            this.setAction(1);
                        }
                        else {
                            this.setAction(3);
                        }
                        this.acted = true;
                        this.phase = 2;
                        int id;
                        if ((id = this.params[0]) > 0) {
                            final Actor linked = Actor.sprites[id];
                            linked.setPosition(this.posX, this.posY);
                            linked.handleEvent(0, (Actor) null);
                            linked.setPhase(-1);
                            linked.counter = 8;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 73: {
                switch (action) {
                    case 0: {
                        if (this.action == 3) {
                            // Action 3 counts down from 200; other actions use 1.
                            this.counter = 200;
                            break;
                        }
                        this.counter = 1;
                        break;
                    }
                }
                break;
            }
            case 76: {
                switch (action) {
                    case 0: {
                        this.updateFollow();
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        // Entering phase 2 puts the actor on its current target, loads the next
                        // waypoint through updateFollow and aims at it with a speed that arrives
                        // in distance steps.
                        this.setPosition(this.targetX2, this.targetY);
                        this.setAction(2);
                        this.updateFollow();
                        if (this.distance > 0) {
                            this.velX = (this.targetX2 - this.posX << 8) / this.distance;
                            this.velY = (this.targetY - this.posY << 8) / this.distance;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 78: {
                switch (action) {
                    case 1: {
                        this.setAction(3);
                        this.setAction(0);
                        this.notifyAllies(this.flags);
                        Game.playSfx(12);
                        break;
                    }
                }
                break;
            }
            case 85: {
                switch (action) {
                    case 1: {
                        this.counter = 30;
                        break;
                    }
                    case 2: {
                        // The player leaves with action 130 after action 184, and with action 54
                        // otherwise.
                        if (Actor.player.action == 184) {
                            Actor.player.nextState = 130;
                            break;
                        }
                        Actor.player.nextState = 54;
                        break;
                    }
                }
                break;
            }
            case 86: {
                switch (this.phase) {
                    case 2: {
                        this.setAction(2);
                        break;
                    }
                    case 1: {
                        break;
                    }
                }
                break;
            }
            case 87: {
                switch (this.phase) {
                    case 0: {
                        this.setAction(0);
                        // Entering phase 0 or phase 2 triggers the sprite in params[0] through
                        // performAction, once per transition.
                        if (this.params[0] >= 0) {
                            final Actor linked = Actor.sprites[this.params[0]];
                            linked.performAction();
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.setAction(1);
                        break;
                    }
                    case 2: {
                        this.setAction(2);
                        if (this.params[0] >= 0) {
                            final Actor linked = Actor.sprites[this.params[0]];
                            linked.performAction();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 95: {
                // variant << 3 gives each variant its own block of eight actions, so variant 1 in
                // phase 2 plays action 10.
                this.phase = action;
                switch (this.phase) {
                    case 0: {
                        this.mode = -70;
                        this.visible = true;
                        break;
                    }
                    case 1: {
                        this.setAction(1 + (this.variant << 3));
                        this.mode = -30;
                        this.acted = true;
                        this.visible = false;
                        break;
                    }
                    case 2: {
                        this.setAction(2 + (this.variant << 3));
                        break;
                    }
                    case 3: {
                        this.setAction(3 + (this.variant << 3));
                        this.mode = -70;
                        break;
                    }
                    case 4: {
                        this.visible = true;
                        // 6320 is about 24.7 pixels a step forward. velY -1000 with accelY 1000
                        // rises about 3.9 pixels on the first step, then falls faster each step.
                        this.velX = (this.facingLeft ? -1 : 1) * 6320;
                        this.velY = -1000;
                        this.accelY = 1000;
                        this.updateBoundsForFrame(this.action, this.animator.getFrameCount(this.action) - 1);
                        // Moves to the middle of bodyBox, since (left + right) >> 1 is their
                        // midpoint. For example, -10 and 30 shift posX by 10.
                        this.setPosition(this.posX + (this.bodyBox[2] + this.bodyBox[0] >> 1), this.posY + (this.bodyBox[3] + this.bodyBox[1] >> 1));
                        this.setAction(4 + (this.variant << 3));
                        break;
                    }
                    case 5: {
                        this.setAction(5 + (this.variant << 3));
                        this.velX = 0;
                        break;
                    }
                    case 6: {
                        this.velX = 0;
                        this.velY = 0;
                        this.accelY = 0;
                        this.setAction(6 + (this.variant << 3));
                        this.nextState = 7 + (this.variant << 3);
                        this.setPosition(this.posX, this.posY - 20);
                        this.slideToCenter();
                        break;
                    }
                }
                this.counter = 0;
                break;
            }
            case 99: {
                switch (action) {
                    case 1: {
                        this.updateFollow();
                        if (this.distance > 0) {
                            this.velX = (this.targetX2 - this.posX << 8) / this.distance;
                            this.velY = (this.targetY - this.posY << 8) / this.distance;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 102: {
                switch (action) {
                    case 1: {
                        this.setFlag(-2147483644);
                        // holdData[0] at 1 makes phase 1 of updateBehavior walk toward the player.
                        this.holdData[0] = 1;
                        break;
                    }
                    case 2: {
                        this.velX = 0;
                        this.holdData[1] = 0;
                        this.setAction(8);
                        this.counter = 0;
                        break;
                    }
                    case 3: {
                        this.setAction(8);
                        this.velX = 0;
                        this.counter = 0;
                        break;
                    }
                    case 4: {
                        this.setAction(12);
                        // statusFlags is the frame count of action 12, and paint draws the extra
                        // effect while it is positive.
                        this.statusFlags = this.animator.getFrameCount(12);
                        this.velX = 0;
                        this.counter = 0;
                        break;
                    }
                }
                break;
            }
            case 103: {
                switch (action) {
                    case 0: {
                        this.clearFlag(-2147483644);
                        this.clearFlag(-2147483640);
                        this.velY = 0;
                        this.velX = 0;
                        break;
                    }
                    case 1: {
                        this.setFlag(-2147483644);
                        this.setFlag(-2147483640);
                        this.setAction(0);
                        this.counter = 0;
                        break;
                    }
                    case 2:
                    case 4: {
                        this.setFlag(-2147483644);
                        this.setFlag(-2147483640);
                        this.counter = 0;
                        for (int i = 0; i < 4; ++i) {
                            // Age 4 marks every trail entry unused; updatePath draws and ages only
                            // entries below 4.
                            this.holdData[i * 3] = 4;
                        }
                        this.holdData[12] = this.posX;
                        this.holdData[13] = this.posY;
                        this.holdData[14] = Game.randomRange(0, 1);
                        if (this.holdData[14] == 0) {
                            this.holdData[14] = -1;
                        }
                        this.holdData[15] = Game.randomRange(10, 20);
                        int length;
                        // The length normalises the direction, and 0 becomes 1 so a projectile
                        // launched at its own position does not divide by zero.
                        if ((length = Game.scaleFixed(this.targetX2 - this.posX, this.targetY - this.posY)) == 0) {
                            length = 1;
                        }
                        // Velocity and acceleration share the same direction scaled by 512, so the
                        // projectile speeds up along its line every step.
                        this.velX = (this.targetX2 - this.posX << 9) / length;
                        this.velY = (this.targetY - this.posY << 9) / length;
                        this.accelX = (this.targetX2 - this.posX << 9) / length;
                        this.accelY = (this.targetY - this.posY << 9) / length;
                        int newAction = 0;
                        // The projectile's action follows the shooter. A state 102 source uses
                        // directionFor. Launch mode 4 maps player actions 42 and 73 to 9, and
                        // actions 43 and 75 to 12 - (frame - 1) / 2 for frames above 0, so frame 3
                        // gives 11. The other launch mode uses the player's frame plus 9.
                        if (this.params[0] != -1) {
                            if (Actor.sprites[this.params[0]].state == 102) {
                                newAction = this.directionFor(this.targetX2 - this.posX, this.targetY - this.posY);
                            }
                            else if (action == 4) {
                                switch (Actor.player.action) {
                                    case 42:
                                    case 73: {
                                        newAction = 9;
                                        break;
                                    }
                                    case 43:
                                    case 75: {
                                        if (Actor.player.animFrame == 0) {
                                            newAction = 6;
                                            break;
                                        }
                                        newAction = 6 - (Actor.player.animFrame - 1) / 2 + 6;
                                        break;
                                    }
                                }
                            }
                            else {
                                newAction = Actor.player.animFrame + 9;
                            }
                        }
                        this.setAction(newAction);
                        break;
                    }
                    case 3: {
                        this.velY = 0;
                        this.velX = 0;
                        this.accelY = 0;
                        this.accelX = 0;
                        this.counter = 0;
                        this.setAction(1);
                        if (this.params[1] != -1) {
                            // On impact, the sprite in params[1] takes over here: it is kept
                            // active, given the shooter in holdData[0] and flags 25, and started
                            // in phase 1.
                            final Actor linked = Actor.sprites[this.params[1]];
                            linked.setFlag(-2147483644);
                            linked.holdData[0] = this.params[0];
                            linked.flags = 25;
                            linked.setPosition(this.posX, this.posY);
                            linked.setPhase(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Retires the actor: it stops stepping, loses bit 4, gains bit 2 so isVisibleNow rejects it,
     * and loses bit 8 so it is no longer drawn.
     */
    private void resetState2() {
        this.phase2 = 4;
        this.clearFlag(-2147483644);
        this.setFlag(-2147483646);
        this.clearFlag(-2147483640);
    }

    /**
     * Draws per-state overlays after the main frame; several cases also count a statusFlags timer
     * down as they draw.
     */
    void paint(final Graphics graphics, final int cameraX, final int cameraY) {
        switch (this.state) {
            case 48:
            case 49: {
                if (this.params[1] != -1) {
                    Game.textFont.setPalette(0);
                    // The prompt text sits 78 pixels left of the actor when it faces left, 29
                    // pixels right otherwise, and 45 above.
                    Game.textFont.drawText(graphics, Game.buildText(this.params[1]), this.posX - cameraX + (this.facingLeft ? -78 : 29), this.posY - cameraY - 45, 320, 20);
                    break;
                }
                break;
            }
            case 57: {
                if (this.statusFlags > 0) {
                    // statusFlags counts from 2 to 1, giving overlay frames 0 and 1.
                    Game.queueCommand(18, 15, 6, 2 - this.statusFlags, this.posX - cameraX, this.posY - cameraY, 1, 2);
                    --this.statusFlags;
                    break;
                }
                break;
            }
            case 68: {
                // low byte holds the current effect frame, bit 0x100 an extra overlay
                int frameNum;
                // The low byte is a splash frame number plus one. It climbs each draw and returns
                // to 0 past the frame count: with 4 frames, frames 0 to 3 are drawn and then the
                // splash stops. updateAi sets it to 1 when the block falls below Game.waterLevel.
                if ((frameNum = (this.statusFlags & 0xFF)) > 0 && Game.waterLevel > 0) {
                    this.statusFlags &= 0x100;
                    final Sprite sprite = Game.sprites[11];
                    sprite.drawFrame(graphics, 11, frameNum - 1, this.posX - cameraX, Game.waterLevel - cameraY, 0, 0, 0);
                    if (++frameNum > sprite.getFrameCount(11)) {
                        frameNum = 0;
                    }
                    this.statusFlags |= (frameNum & 0xFF);
                }
                if ((this.statusFlags & 0x100) != 0x0) {
                    Game.queueCommand(19, 61, 9, this.homeX - cameraX, this.homeY - cameraY, 0, 1, 2);
                    break;
                }
                break;
            }
            case 73: {
                if (this.action == 3) {
                    Game.drawBar(graphics, this.posX - Game.cameraX, this.posY - Game.scrollY, 30, this.counter * 30 / 200, 0);
                    break;
                }
                break;
            }
            case 84: {
                // A countdown above 1 draws frame 5 and decreases; at 1 it stays, drawing frame 6
                // each time.
                if (this.statusFlags > 1) {
                    Game.queueCommand(19, 70, 5, this.posX - cameraX, this.posY - cameraY, 0, 1, 2);
                    --this.statusFlags;
                    break;
                }
                if (this.statusFlags > 0) {
                    Game.queueCommand(19, 70, 6, this.posX - cameraX, this.posY - cameraY, 0, 1, 2);
                    break;
                }
                break;
            }
            case 102: {
                if (this.statusFlags > 0) {
                    // The effect is lifted by the action's vertical move value and cycles through
                    // action 9 of Game.sprites[7] by counter.
                    final int moveY = this.animator.getMoveY(this.animAction, 0, 0, 0);
                    final int numFrameGroups = Game.sprites[7].getFrameCount(9);
                    Game.sprites[7].drawFrame(graphics, 9, this.counter % numFrameGroups, this.posX - Game.cameraX, this.posY - Game.scrollY + 34 - moveY, 0, 0, 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Bit 0 of flagTable for this state; evaluateTrigger treats actors with this bit as Enemy.
     */
    boolean hasStateFlag() {
        return (Actor.flagTable[this.state] & 0x1) != 0x0;
    }

    /**
     * Reverses facing and sets horizontal velocity and acceleration to the same size in the new
     * direction.
     */
    final void turnAround() {
        this.facingLeft = !this.facingLeft;
        this.velX = Math.abs(this.velX) * (this.facingLeft ? -1 : 1);
        this.accelX = Math.abs(this.accelX) * (this.facingLeft ? -1 : 1);
    }

    // Reads a keyframe's x, the big-endian 16-bit value at offset 3, as 8-bit fixed point.
    private static int readKeyframeX(final byte[] array, final int offset, final boolean b) {
        // array[3 + offset] is a signed byte, so the word is a signed 16-bit value. Bytes 0x01 and
        // 0x2C give 300 pixels, returned as 76800.
        final int word = array[3 + offset] << 8 | (array[3 + offset + 1] & 0xFF);
        return word << 8;
    }

    // Reads a keyframe's y, the big-endian 16-bit value at offset 5, as 8-bit fixed point.
    private static int readKeyframeY(final byte[] array, final int offset, final boolean b) {
        // Signed the same way as readKeyframeX. Bytes 0xFF 0xFF give -1, returned as -256.
        final int word = array[5 + offset] << 8 | (array[5 + offset + 1] & 0xFF);
        return word << 8;
    }



    /**
     * Plays a scripted sequence while animIndex is set, using Game.bossHealth as the script clock.
     * When the clock equals the current keyframe's time, that keyframe is applied and the next one
     * becomes the target; on other ticks up to the last keyframe, the actor moves by the velocity
     * computed then.
     */
    void update() {
        this.advanceFrame();
        if (this.animIndex != -1) {
            int stage = Game.bossPhase;
            // Keyframes are 8 bytes each: time, action, parameter, ..., flags at offset 7.
            byte[] frames = Game.animations[stage][this.animIndex];
            byte frameCount = Game.objectCodes[stage][this.animIndex];
            int offset = this.delayCount << 3;
            // Keyframe flag bits: 1 faces left, 2 hides the actor by clearing bit 8 (otherwise it
            // is shown), 4 ends the script and retires the actor, 8 ends the script and runs
            // updateAi, 0x10 keeps the current position, and 0x20 wakes the actor with a type 0
            // event.
            byte frameFlags = frames[offset + 7];
            int startTime = frames[offset] & 0xff;
            // frameCount - 1 << 3 parses as (frameCount - 1) << 3, the offset of the last
            // keyframe.
            int endTime = frames[frameCount - 1 << 3] & 0xff;
            int finishMode = -1;
            if (Game.bossHealth == startTime) {
                if ((frameFlags & 2) != 0) {
                    this.clearFlag(-2147483640);
                } else {
                    this.setFlag(-2147483640);
                }
                boolean flip = (frameFlags & 1) != 0;
                int newAction = frames[offset + 1] & 0xff;
                this.setAction(newAction);
                int param;
                // For state 121, byte 2 replaces params[1] unless it is 255.
                if (this.state == 121 && (param = frames[offset + 2] & 0xff) != 255) {
                    this.params[1] = param;
                }
                if ((frameFlags & 0x10) == 0) {
                    this.fixedX = readKeyframeX(frames, offset, true);
                    this.fixedY = readKeyframeY(frames, offset, true);
                } else if (this.state == 4 && Game.bossPhase == Game.findSeqIndex(this.index)) {
                    // A state 4 actor whose sequence is the current one goes to the view centre,
                    // 160 and 95 pixels from the camera corner.
                    this.setFixedPosition(Game.cameraX + 160 << 8, Game.scrollY + 95 << 8);
                }
                // The last keyframe has no successor, so its own values serve as the target.
                int nextOffset = startTime < endTime ? offset + 8 : offset;
                byte nextFlags = frames[nextOffset + 7];
                int nextTime = frames[nextOffset] & 0xff;
                int targetX = this.fixedX;
                int targetY = this.fixedY;
                if ((nextFlags & 0x10) == 0) {
                    targetX = readKeyframeX(frames, nextOffset, true);
                    targetY = readKeyframeY(frames, nextOffset, true);
                }
                if ((frameFlags & 0x20) != 0) {
                    this.handleEvent(0, (Actor) null);
                }
                if (this.state == 4 && Game.bossPhase == Game.findSeqIndex(this.index)) {
                    switch (this.action) {
                        case 0:
                        case 1:
                            this.attackOffset = 0;
                            this.setFixedPosition(this.fixedX, this.fixedY);
                            break;
                        case 2:
                            this.attackOffset = 14;
                            this.setFixedPosition(this.fixedX, this.fixedY);
                            break;
                        case 3:
                            this.attackOffset = 0;
                            this.setFixedPosition(this.fixedX, this.fixedY);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            this.attackOffset = 14;
                            this.setFixedPosition(this.fixedX, this.fixedY);
                            break;
                        case 7:
                            this.setFixedPosition(Game.scrollTarget << 8, Game.scrollSpeed << 8);
                            break;
                        default:
                            break;
                    }
                }
                // Spread the move to the next keyframe evenly over the ticks between them.
                if (nextTime > startTime) {
                    // Example: from 0 at time 10 to 100 pixels (25600 fixed) at time 20 gives
                    // 2560, or 10 pixels a tick.
                    this.velX = (targetX - this.fixedX) / (nextTime - startTime);
                    this.velY = (targetY - this.fixedY) / (nextTime - startTime);
                } else {
                    this.velX = 0;
                    this.velY = 0;
                }
                this.facingLeft = flip;
                this.setFixedPosition(this.fixedX, this.fixedY);
                // The cursor stops on the last keyframe instead of running past it.
                if (this.delayCount < frameCount - 1) {
                    this.delayCount++;
                }
                if ((frameFlags & 4) != 0) {
                    this.animIndex = -1;
                    this.phase2 = 4;
                    this.clearFlag(-2147483644);
                    finishMode = 0;
                }
                if ((frameFlags & 8) != 0) {
                    finishMode = 1;
                }
            }
            if (Game.bossHealth <= endTime) {
                if (Game.bossHealth != startTime) {
                    this.setFixedPosition(this.fixedX + this.velX, this.fixedY + this.velY);
                }
                if (this.state == 4 && Game.bossPhase == Game.findSeqIndex(this.index)) {
                    this.updateMovement();
                } else if (this.state == 5 && this.action == 5) {
                    this.applyActionCase();
                } else if (this.state == 48 || this.state == 49) {
                    this.updateBehavior2();
                }
            }
            // finishAction comes last so that the keyframe's motion and state logic run before the
            // script is dropped.
            if (finishMode >= 0) {
                this.finishAction(finishMode == 1, false);
            }
        }
        if (Game.cameraTargetX == 1 && Game.isKeyDown(19)) {
            Game.cameraTargetX = 2;
        }
    }

    /**
     * Starts sequence newAnim from its first keyframe. setFrames passes list positions, so the nth
     * listed actor plays sequence n. A few states need immediate placement or tile changes.
     */
    void startAnimation(int newAnim) {
        this.animIndex = newAnim;
        this.delayCount = 0;
        if (this.state == 4 && newAnim == 0) {
            byte[] frame = Game.animations[Game.bossPhase][this.animIndex];
            if ((frame[7] & 16) == 0) {
                this.fixedX = readKeyframeX(frame, 0, true);
                this.fixedY = readKeyframeY(frame, 0, true);
            } else if (Game.bossPhase == Game.findSeqIndex(this.index)) {
                this.setFixedPosition(Game.cameraX + 160 << 8, Game.scrollY + 95 << 8);
            }
            this.setFixedPosition(this.fixedX, this.fixedY);
            this.updateMovement();
        } else if (this.state == 68) {
            // drawBody clears the block's footprint tiles before it moves.
            this.drawBody();
        } else if (this.state == 99) {
            Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte) 0);
        }
    }

    /**
     * Ends the current script and does nothing when none is running. skipEvent ends it without the
     * per-state wrap-up, and runAi steps the actor once more at the end.
     */
    private void finishAction(boolean runAi, boolean skipEvent) {
        if (this.animIndex == -1) {
            return;
        }
        this.animIndex = -1;
        this.delayCount = 0;
        if (skipEvent) {
            return;
        } else if (this.state == STATE_HOLD) {
            acted = true;
        } else if (this.state == 68) {
            this.resetState();
        } else if (this.state == 52) {
            this.updateFollow();
        } else if (this.state == STATE_GUARD) {
            // The player's wrap-up is skipped in Game.debugMode.
            if (!Game.debugMode) {
                Game.gameOver = false;
                player.hitCount = 0;
                player.blocker = null;
                if (player.canBeTargeted()) {
                    player.anyTargetNear();
                } else {
                    this.slideToCenter();
                }
            }
        } else if (this.state == STATE_ATTACK) {
            this.snapXToGrid();
            // An enemy ending a script in action 8 is put into phase 70 with flags 0.
            if (this.action == 8) {
                Enemy enemy = ((Enemy) this);
                enemy.setPhase(70);
                enemy.setAction(8);
                enemy.flags = 0;
            }
        } else if (this.state == STATE_JUMP_OUT) {
            this.setPhase(0);
        }
        if (runAi) {
            this.updateAi();
        }
    }

    final boolean hasFlag(int flag) {
        if ((this.flagBits & flag & 255) != 0) {
            return true;
        }
        return false;
    }

    void setFlag(int flag) {
        this.flagBits |= (flag & 255);
    }

    /**
     * The mask keeps only the low byte, so every clearFlag call also clears bit 0x100 and anything
     * above it. For example, clearFlag(-2147483644) ANDs flagBits with 0xFB.
     */
    void clearFlag(int flag) {
        this.flagBits &= (~flag & 255);
    }

    /**
     * Tests bit 0x100 of flagBits, which setSpecialFlag and clearSpecialFlag manage.
     */
    final boolean hasSpecialFlag(int bit) {
        if ((this.flagBits & 0x100) != 0)
            return true;
        return false;
    }

    final void setSpecialFlag(int bit) {
        this.flagBits |= 0x100;
    }

    final void clearSpecialFlag(int bit) {
        this.flagBits &= (~0x100 & 0xFFFFF);
    }

    void onActionChanged(int newAction) {
    }

    /**
     * Starts a new action: records prevAction, restarts the animation unless it can resume,
     * refreshes the body box and cancels any queued nextState, so a follow-up must be assigned
     * after this call.
     */
    void setAction(int newAction) {
        if (this.animator == null) {
            this.prevAction = this.action;
            this.action = newAction;
            this.animAction = newAction;
            return;
        }
        // Repeating the current action keeps its frame running and only refreshes the boxes.
        if (this.action == newAction) {
            this.updateScreenBounds();
            this.nextState = -1;
            return;
        }
        int oldAction = this.prevAction;
        this.prevAction = this.action;
        this.action = newAction;
        if (this.action >= 0) {
            // Actions of 300 or more fall back to action 56.
            if (this.action >= 300) {
                this.animAction = 56;
                this.action = 56;
            } else {
                this.animAction = this.action;
            }
            // The frame survives only when the new action is the one before the previous, animDone
            // is set and the frame is in range; the animation then advances one tick instead of
            // restarting.
            if (oldAction != this.action || !this.animDone || this.animFrame >= this.animator.getFrameCount(this.action)) {
                this.animFrame = 0;
            } else if (this.animFrame != 0) {
                this.advanceFrame();
            }
            this.updateScreenBounds();
            this.onActionChanged(newAction);
            // frameTicks counts the ticks spent on the current frame and starts again with each new
            // action.
            this.frameTicks = 0;
            this.animDone = false;
        } else {
            this.animDone = true;
        }
        this.nextState = -1;
    }

    /**
     * Moves the animation one tick. After the current frame's duration it steps to the next frame,
     * and past the last frame it sets animDone and loops to frame 0, or stays on the last frame
     * when nextState is below -1.
     */
    final void advanceFrame() {
        if (this.action >= 0 && this.animator != null) {
            this.frameTicks++;
            if (this.frameTicks < this.animator.getFrameDuration(this.action, this.animFrame)) {
                return;
            }
            this.animFrame++;
            if (this.animFrame >= this.animator.getFrameCount(this.action)) {
                this.animDone = true;
                if (this.nextState < -1) {
                    this.animFrame--;
                } else {
                    this.animFrame = 0;
                }
            }
            // For the player, a finished animation does not refresh the body box.
            if (this.state == STATE_GUARD) {
                if (this.animDone) {
                    this.frameTicks = 0;
                    return;
                }
            }
            this.updateScreenBounds();
            this.frameTicks = 0;
        } else {
            return;
        }
    }

    final boolean isStunned() {
        if (this.flags > 0) {
            return true;
        }
        return false;
    }

    /**
     * Edges are inclusive, so rectangles that only share an edge, such as 0..10 and 10..20,
     * overlap.
     */
    static final boolean rectsOverlap(int[] r1, int[] r2) {
        if (r1[2] < r2[0]) return false;
        else if (r1[0] > r2[2]) return false;
        else if (r1[3] < r2[1]) return false;
        else if (r1[1] > r2[3]) return false;
        return true;
    }

    private static boolean pointInRect(int x, int y, int[] r) {
        if (x < r[0]) return false;
        else if (x > r[2]) return false;
        else if (y < r[1]) return false;
        else if (y > r[3]) return false;
        return true;
    }

    /**
     * Tests the position point against a 320 by 190 view with its corner at (sx, sy), edges
     * included.
     */
    final boolean isInScreen(int sx, int sy) {
        if (this.posX >= sx
                && this.posX <= sx + 320
                && this.posY >= sy
                && this.posY <= sy + 190) {
            return true;
        }
        return false;
    }

    // The margin is fixed at 20; the third argument is not used.
    private boolean isNearScreen(int x, int y, int ignored) {
        if (this.posX >= x
                && this.posX <= x + 320 + 20
                && this.posY >= y
                && this.posY <= y + 190 + 20) {
            return true;
        }
        return false;
    }

    final boolean collidesWith(Actor other) {
        // bodyBox is relative to the actor's position. Facing left mirrors a box [l, r] to [-r,
        // -l], a shift of -(l + r): [-5, 15] becomes [-15, 5].
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        if (this.facingLeft) {
            dx -= -(this.bodyBox[2] + this.bodyBox[0]);
        }
        if (other.facingLeft) {
            dx -= other.bodyBox[2] + other.bodyBox[0];
        }
        if (this.bodyBox[2] < other.bodyBox[0] + dx) {
            return false;
        }
        if (this.bodyBox[0] > other.bodyBox[2] + dx) {
            return false;
        }
        if (this.bodyBox[3] < other.bodyBox[1] + dy) {
            return false;
        }
        if (this.bodyBox[1] > other.bodyBox[3] + dy) {
            return false;
        }
        return true;
    }

    final boolean collidesWithOffset(Actor other) {
        // Compares this actor's attackBox box with the other's bodyBox body box, each mirrored by
        // its own facing.
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        if (this.facingLeft) {
            dx -= -(this.attackBox[2] + this.attackBox[0]);
        }
        if (other.facingLeft) {
            dx -= other.bodyBox[2] + other.bodyBox[0];
        }
        if (this.attackBox[2] < other.bodyBox[0] + dx) {
            return false;
        }
        if (this.attackBox[0] > other.bodyBox[2] + dx) {
            return false;
        }
        if (this.attackBox[3] < other.bodyBox[1] + dy) {
            return false;
        }
        if (this.attackBox[1] > other.bodyBox[3] + dy) {
            return false;
        }
        return true;
    }

    /**
     * The argument is not used. spawnRows starts null and must be filled before this is called.
     */
    final int getType(int ignored) {
        // Returns column 2 of the descriptor row, the spawn action.
        return spawnRows[this.index][2];
    }

    /**
     * Row of the first cell equal to target, scanning row by row, or -1 when absent. findColumnOf
     * uses the same scan, so the two results name the same cell.
     */
    private static int findRowOf(int target, int[][] table) {
        for (int i = 0; i < table.length; ++i) {
            for (int j = 0; j < table[i].length; ++j) {
                if (table[i][j] == target) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int findColumnOf(int target, int[][] table) {
        for (int i = 0; i < table.length; ++i) {
            for (int j = 0; j < table[i].length; ++j) {
                if (table[i][j] == target) {
                    return j;
                }
            }
        }
        return -1;
    }

    final void faceToward(Actor target) {
        this.facingLeft = (target.posX < this.posX);
    }

    /**
     * False only for state 10 and 11 actors in phase 2.
     */
    boolean canAct() {
        boolean result = true;
        if (this.state == STATE_INSIDE || this.state == STATE_INSIDE2) {
            if (this.phase == 2) {
                result = false;
            }
        }
        return result;
    }

    final void addCollisionFlags(int flags) {
        this.collisionFlags |= flags;
    }

    final void clearCollisionFlags() {
        this.collisionFlags = 0;
    }

    final void fillFrameBounds(int animId, int[] results) {
        if (this.animator == null) return;
        // Fills results with box kind 2 of the frame currently drawn.
        this.animator.getBox(2, results, this.animAction, this.animFrame, this.facingLeft);
    }

    final void fillOffsetBounds() {
        if (this.animator == null) return;
        this.animator.getAttackBox(this.attackBox, this.animAction, this.animFrame, this.facingLeft);
    }

    private void updateHitBox() {
        this.bounds[1] = this.posY + this.hitBox[1];
        this.bounds[3] = this.posY + this.hitBox[3];
        // The hit box is mirrored when the facing differs from flag bit 1 of flagBits.
        if (this.facingLeft == this.hasFlag(FLAG_FACING)) {
            this.bounds[0] = this.posX + this.hitBox[0];
            this.bounds[2] = this.posX + this.hitBox[2];
        } else {
            this.bounds[0] = this.posX - this.hitBox[2];
            this.bounds[2] = this.posX - this.hitBox[0];
        }
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so fixed -1 gives pixel -1.
     */
    final void syncPixelPosition() {
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
    }

    final void updateBoundsForFrame(int anim, int frame) {
        if (anim < 0) {
            anim = this.prevAction;
        }
        if (this.animator == null) {
            return;
        }
        this.animator.getBodyBox(this.bodyBox, anim, frame, this.facingLeft);
        this.areaBounds[1] = this.bodyBox[1] + this.posY;
        this.areaBounds[3] = this.bodyBox[3] + this.posY;
        this.areaBounds[0] = (this.facingLeft ? -this.bodyBox[2] : this.bodyBox[0]) + this.posX;
        this.areaBounds[2] = (this.facingLeft ? -this.bodyBox[0] : this.bodyBox[2]) + this.posX;
    }

    /**
     * Refreshes bodyBox from the drawn frame and builds areaBounds, mirrored for a left-facing
     * actor. bodyBox -5..15 at posX 100 facing left gives 85..105.
     */
    final void updateScreenBounds() {
        if (this.animator == null) {
            return;
        }
        this.animator.getBodyBox(this.bodyBox, this.animAction, this.animFrame, this.facingLeft);
        this.areaBounds[1] = this.bodyBox[1] + this.posY;
        this.areaBounds[3] = this.bodyBox[3] + this.posY;
        this.areaBounds[0] = (this.facingLeft ? -this.bodyBox[2] : this.bodyBox[0]) + this.posX;
        this.areaBounds[2] = (this.facingLeft ? -this.bodyBox[0] : this.bodyBox[2]) + this.posX;
    }

    // Type 64 lets tiles with bit 0x40 through; any other type lets only tiles of exactly that value through.
    final byte getCollisionTile(int tile, byte ignoreType) {
        byte value = (byte) tile;
        if (ignoreType == 64) {
            if ((value & 0x40) == 0) {
                return value;
            }
            return 0;
        }
        if (value == ignoreType) {
            return 0;
        }
        return value;
    }

    /**
     * Returns true when a falling actor should stop: a blocking tile under either bottom corner,
     * or tile 2 under its centre with tile 0 one tile above. It returns false when both corners
     * are clear and that tile 2 test fails.
     */
    boolean isPathClear(byte ignoreType) {
        if ((getCollisionTile(getTileAtFacing(this.bodyBox[0], this.bodyBox[3], true), ignoreType) & ~0x3f) == 0) {
            if ((getCollisionTile(getTileAtFacing(this.bodyBox[2], this.bodyBox[3], true), ignoreType) & ~0x3f) == 0) {
                if (getTileAtFacing(0, this.bodyBox[3], true) == 2) {
                    if (getTileAtFacing(0, this.bodyBox[3] - 20, true) == 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the actor by its velocity plus this frame's animation motion. Visible actors move at
     * most one 20-pixel tile at a time on each axis and stop against blocking tiles; invisible
     * ones move freely. Acceleration is added after the move, and facing then follows horizontal
     * velocity except for the listed states and actions.
     */
    void moveWithCollision() {
        if (this.action < 0) {
            return;
        }
        this.collisionFlags = 0;
        this.addCollisionFlags(this.facingLeft ? 1 : 0);
        // Animation motion is added for this move only and taken out again after acceleration is
        // applied, so it never builds up in velX or velY.
        int animMoveX = this.animator.getMoveX(this.animAction, this.animFrame, this.frameTicks, this.collisionFlags) << 8;
        this.velX += animMoveX;
        int animMoveY = this.animator.getMoveY(this.animAction, this.animFrame, this.frameTicks, 0) << 8;
        this.velY += animMoveY;
        if (this.visible) {
            // Through getCollisionTile, the player collides with bit 0x40 tiles while other movers
            // pass through them.
            int ignoreType = 0;
            if (this.state != STATE_GUARD) {
                ignoreType = 64;
            }
            int check;
            // Move at most one 20-pixel tile per step so walls are not skipped.
            for (check = 0; this.velX > 0 ? check < this.velX : check > this.velX; ) {
                int delta = 20 * 256;
                if (this.velX < 0) {
                    delta = -20 * 256;
                }
                check += delta;
                if (this.velX > 0 ? check > this.velX : check < this.velX) {
                    this.fixedX += this.velX - (check - delta);
                    check = this.velX;
                } else {
                    this.fixedX += delta;
                }
                this.posX = this.fixedX >> 8;
                this.syncPixelPosition();
                // Distance to the first probe column; it becomes 20 when the edge is a multiple of
                // 20. With bodyBox[2] at 47 the probes fall at 0, 7, 27 and 47.
                int blockCol = this.bodyBox[2] % 20;
                if (blockCol == 0) {
                    blockCol = 20;
                }
                int firstStep = this.velX > 0 ? blockCol : -blockCol;
                int colStep = this.velX > 0 ? 20 : -20;
                int checkWidth = this.velX > 0 ? this.bodyBox[2] : -this.bodyBox[2];
                // When the body spans a tile-column boundary, several columns across it are
                // probed; otherwise only the leading edge is.
                if (this.posX / 20 != (this.posX + checkWidth) / 20) {
                    for (int i = 0; this.velX > 0 ? i <= checkWidth : i >= checkWidth; i += (i == 0 ? firstStep : colStep)) {
                        if ((getCollisionTile(getTileAtFacing(i, this.bodyBox[1], false), (byte) ignoreType) & ~0x3f) != 0
                                || (getCollisionTile(getTileAtFacing(i, this.bodyBox[1] + this.bodyBox[3] >> 1, false), (byte) ignoreType) & ~0x3f) != 0
                                || (getCollisionTile(getTileAtFacing(i, this.bodyBox[3], false), (byte) ignoreType) & ~0x3f) != 0) {
                            if (this.velX > 0) {
                                this.moveToPrevTile(true);
                                break;
                            }
                            if (this.velX < 0) {
                                this.snapForward(true);
                                break;
                            }
                        }
                    }
                    continue;
                }
                if ((getCollisionTile(getTileAtFacing(checkWidth, this.bodyBox[1], false), (byte) ignoreType) & ~0x3f) != 0
                        || (getCollisionTile(getTileAtFacing(checkWidth, this.bodyBox[1] + this.bodyBox[3] >> 1, false), (byte) ignoreType) & ~0x3f) != 0
                        || (getCollisionTile(getTileAtFacing(checkWidth, this.bodyBox[3], false), (byte) ignoreType) & ~0x3f) != 0) {
                    if (this.velX > 0) {
                        this.moveToPrevTile(true);
                        break;
                    }
                    if (this.velX < 0) {
                        this.snapForward(true);
                        break;
                    }
                }
            }
            // State 57 objects and the player skip walkAlongEdges, which pushes other stationary
            // actors out of side walls.
            if (this.state != 57) {
                if (this.state != STATE_GUARD) {
                    if (this.velX == 0) {
                        this.syncPixelPosition();
                        this.walkAlongEdges((byte) ignoreType);
                    }
                }
            }
            this.syncPixelPosition();
            for (check = 0; this.velY > 0 ? check < this.velY : check > this.velY; ) {
                int rowStep = this.velY > 0 ? 20 * 256 : -(20 * 256);
                check += rowStep;
                if (this.velY > 0 ? check > this.velY : check < this.velY) {
                    this.fixedY += this.velY - (check - rowStep);
                    check = this.velY;
                } else {
                    this.fixedY += rowStep;
                }
                this.syncPixelPosition();
                if (this.velY > 0) {
                    if (this.isPathClear((byte) ignoreType)) {
                        // Landing puts the bottom on the last pixel row of the tile above. posY 45
                        // with bodyBox[3] 20 puts the bottom at 65, so posY is reduced by 6 to 39
                        // and the bottom sits at 59.
                        this.posY -= (this.bodyBox[3] + this.posY) % 20 + 1;
                        this.fixedY = this.posY << 8;
                        break;
                    }
                } else if (this.velY < 0) {
                    if ((getCollisionTile(this.getTileAtFacing(this.bodyBox[2], this.bodyBox[1], true), (byte) ignoreType) & ~0x3f) != 0
                            || (getCollisionTile(this.getTileAtFacing(this.bodyBox[0], this.bodyBox[1], true), (byte) ignoreType) & ~0x3f) != 0) {
                        // Move out of the collision area
                        if (this.bodyBox[1] + this.posY > 0) {
                            // With the top at 47 this moves down 14, to 61, just below the row
                            // boundary at 60. A top at or above 0 is put at 0 instead, for a
                            // negative bodyBox[1].
                            this.posY += 20 - (this.bodyBox[1] + this.posY) % 20 + 1;
                        } else {
                            this.posY = Math.abs(this.bodyBox[1]);
                        }
                        this.fixedY = this.posY << 8;
                        break;
                    }
                }
            }
        } else {
            this.fixedX += this.velX;
            this.posX = this.fixedX >> 8;
            this.fixedY += this.velY;
            this.posY = this.fixedY >> 8;
        }
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.velX -= animMoveX;
        this.velY -= animMoveY;
        // Enemies in these actions keep their facing whatever their velocity.
        if (this.state == STATE_ATTACK
                && (this.action == 23 || this.action == 38 || this.action == 37
                || this.action == 26 || this.action == 41 || this.action == 2)) {
            return;
        }
        // An enemy held in the player's combo faces the same way as the player.
        if (this.state == STATE_ATTACK && player.inCombo && player.pending == this) {
            this.facingLeft = player.facingLeft;
        } else {
            if (this.state == STATE_GUARD
                    && (this.action == 29 || this.action == 30 || this.action == 26
                    || this.action == 27 || this.action == 130 || this.action == 131
                    || this.action == 62 || this.action == 187 || this.action == 188)) {
                return;
            }
            if (this.state == 68 || this.state == 99) {
                return;
            }
            if (this.velX > 0) {
                this.facingLeft = false;
            } else if (this.velX < 0) {
                this.facingLeft = true;
            }
            // Enemy action 7 faces against its motion.
            if (this.state == STATE_ATTACK && this.action == 7)
                this.facingLeft = !this.facingLeft;
        }
    }

    final boolean isInFrontOf(Actor target) {
        // A 5-pixel allowance behind still counts as in front: facing right, a target at posX - 4
        // qualifies.
        if (!this.facingLeft && target.posX > this.posX - 5 || this.facingLeft && target.posX < this.posX + 5) {
            return true;
        }
        return false;
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
    }

    final void setFixedPosition(int x, int y) {
        this.fixedX = x;
        this.fixedY = y;
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
    }

    final int getTileAt(int dx, int dy) {
        return getTileAtFacing(dx, dy, true);
    }

    /**
     * With checkFacing, a left-facing actor looks at -dx, so offsets point in the actor's own
     * forward direction.
     */
    final int getTileAtFacing(int dx, int dy, boolean checkFacing) {
        int checkX = this.posX;
        int checkY = this.posY;
        if (checkFacing && this.facingLeft) {
            checkX -= dx;
        } else {
            checkX += dx;
        }
        return Game.getTileAt(checkX, checkY + dy);
    }

    /**
     * Returns {@code true} if the tile at the given position is 2 and at least one
     * of the tiles 20 px to the left or right has a bit above {@code 0x3f} set.
     *
     * @param x  horizontal pixel coordinate to test
     * @param y  vertical pixel coordinate to test
     * @return {@code true} if a neighbouring side is blocked, {@code false} otherwise
     */
    final boolean hasOpenSidesAt(int x, int y) {
        if (getTileAtFacing(x, y, true) == 2)
            return (getTileAtFacing(x - 20, y, true) & 0xFFFFFFC0) != 0
                    || (getTileAtFacing(x + 20, y, true) & 0xFFFFFFC0) != 0;
        return false;
    }

    /**
     * Scans tiles from {@code startX} to {@code endX} along row {@code y} and
     * returns the first X position where the tile matches {@code tileValue}.
     * When {@code tileValue == 64} (0x40) the check uses a bitwise-AND mask instead
     * of equality.
     *
     * @return absolute X position of the first matching tile, or {@code -1} if none found
     */
    final int findTileAlong(int startX, int endX, int y, int tileValue, boolean isArgFlag) {
        // The count covers every 20-pixel column from startX to endX at this position: startX 0,
        // endX 45 and posX 10 give three probes, at 0, 20 and 40.
        int step = ((endX + posX) / 20 - (startX + posX) / 20) + 1;
        for (int idx = 0; idx < step; idx++) {
            int cx = startX + idx * 20;
            if (cx > endX) cx = endX;
            if ((tileValue != 64 && getTileAtFacing(cx, y, false) == tileValue)
                    || (tileValue == 64 && (getTileAtFacing(cx, y, false) & tileValue) != 0)) {
                return cx + posX;
            }
        }
        return -1;
    }

    /**
     * Advances {@code posX} to the next tile grid boundary, optionally skipping
     * extra full tiles.
     *
     * @param skipExtra {@code true} to also skip {@code bodyBox[2] / 20} additional tiles
     */
    final void snapForward(boolean skipExtra) {
        int extra = 0;
        if (skipExtra) {
            extra = bodyBox[2] / 20;
        }
        if ((-bodyBox[2]) + posX >= 0) {
            // Java's % keeps the sign of the dividend, so this branch runs only when the shifted
            // position is non-negative. Example: bodyBox[2] = 10 and posX = 45 give 35 % 20 = 15,
            // so posX becomes 50 and posX - 10 = 40 lies on the grid.
            posX += 20 - ((-bodyBox[2] + posX) % 20) + (extra * 20);
        } else {
            // A negative shifted position would give a negative remainder, so posX is clamped to
            // bodyBox[2] instead, which puts the shifted position at 0.
            posX = bodyBox[2];
        }
        fixedX = posX << 8;
    }

    /**
     * Moves {@code posX} back to the previous tile grid boundary.
     *
     * @param skipExtra {@code true} to also skip {@code bodyBox[2] / 20} additional tiles
     */
    final void moveToPrevTile(boolean skipExtra) {
        int extra = 0;
        if (skipExtra) {
            extra = bodyBox[2] / 20;
        }
        // The leading edge ends on the last pixel of the previous column. Example: bodyBox[2] = 10
        // and posX = 45 give 55 % 20 = 15, so posX -= 16 gives 29, and 29 + 10 = 39 is the last
        // pixel of column 20..39.
        posX -= (1 + ((bodyBox[2] + posX) % 20)) + (extra * 20);
        fixedX = posX << 8;
    }

    /**
     * Pushes the actor out of a solid tile found at the left or right edge of its
     * box (at mid height) by snapping its position one way or the other, depending
     * on the facing direction.
     */
    final void steerVertically() {
        if ((getTileAtFacing(bodyBox[0], (bodyBox[3] + bodyBox[1]) >> 1, true) & 0xFFFFFFC0) != 0 && (getTileAtFacing(bodyBox[0], (bodyBox[3] + bodyBox[1]) >> 1, true) & 64) == 0) {
            if (!facingLeft) {
                snapForward(true);
            } else {
                moveToPrevTile(true);
            }
        } else if ((getTileAtFacing(bodyBox[2], (bodyBox[3] + bodyBox[1]) >> 1, true) & 0xFFFFFFC0) != 0 && (getTileAtFacing(bodyBox[2], (bodyBox[3] + bodyBox[1]) >> 1, true) & 64) == 0) {
            if (facingLeft) {
                snapForward(true);
            } else {
                moveToPrevTile(true);
            }
        }
    }

    /**
     * Walks across the actor's box one tile column at a time; wherever a column
     * is blocked while the opposite edge of the box is clear, the actor is moved
     * by one tile away from the blocked side.
     *
     * @param dir value passed on to the collision-tile lookup
     */
    final void walkAlongEdges(byte dir) {
        for (int i = bodyBox[2]; i > 0; i -= 20) {
            if (((getCollisionTile(getTileAtFacing(i, bodyBox[1], true), dir) & 0xFFFFFFC0) != 0 || (getCollisionTile(getTileAtFacing(i, bodyBox[3], true), dir) & 0xFFFFFFC0) != 0)
                    && (getCollisionTile(getTileAtFacing(bodyBox[0], bodyBox[1], true), dir) & 0xFFFFFFC0) == 0
                    && (getCollisionTile(getTileAtFacing(bodyBox[0], bodyBox[3], true), dir) & 0xFFFFFFC0) == 0) {
                if (!facingLeft) {
                    moveToPrevTile(false);
                } else {
                    snapForward(false);
                }
            }
        }
        for (int i = bodyBox[0]; i < 0; i += 20) {
            if (((getCollisionTile(getTileAtFacing(i, bodyBox[1], true), dir) & 0xFFFFFFC0) != 0 || (getCollisionTile(getTileAtFacing(i, bodyBox[3], true), dir) & 0xFFFFFFC0) != 0)
                    && (getCollisionTile(getTileAtFacing(bodyBox[2], bodyBox[1], true), dir) & 0xFFFFFFC0) == 0
                    && (getCollisionTile(getTileAtFacing(bodyBox[2], bodyBox[3], true), dir) & 0xFFFFFFC0) == 0) {
                if (facingLeft) {
                    moveToPrevTile(false);
                } else {
                    snapForward(false);
                }
            }
        }
    }

    /**
     * Conditionally negates {@code value} when the actor is facing left, producing
     * mirrored movement or offset coordinates.
     *
     * @param value the value to (optionally) negate
     * @return {@code -value} if {@code facingLeft}, otherwise {@code value}
     */
    int mirrorIfFlipped(int value) {
        if (facingLeft) {
            return -value;
        }
        return value;
    }

    /**
     * Drops the actor onto the ground at horizontal offset 0.
     */
    final void resetSlide() {
        slideUntilBlocked(0);
    }

    /**
     * Drops the actor onto the ground at the horizontal midpoint of the current
     * bounding box.
     */
    final void slideToCenter() {
        if (bodyBox != null) {
            slideUntilBlocked((bodyBox[0] + bodyBox[2]) >> 1);
        }
    }

    /**
     * Moves the actor down one pixel at a time until the tile at offset
     * {@code (x, 1)} is solid, or is tile 2 with tile 0 or 16 at offset
     * {@code (x, 0)}, then syncs the 8.8 fixed-point position to
     * {@code posX}/{@code posY}.
     *
     * @param x the horizontal offset to scan at
     */
    private void slideUntilBlocked(int x) {
        while ((getTileAtFacing(x, 1, true) & 0xFFFFFFC0) == 0
                && (getTileAtFacing(x, 1, true) != 2 || (getTileAtFacing(x, 0, true) != 0 && getTileAtFacing(x, 0, true) != 16))) {
            posY++;
        }
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    /**
     * Snaps the actor's integer position to the nearest tile grid intersection by
     * rounding {@code (posX + 10) / 20 * 20 - 1} and {@code (posY + 10) / 20 * 20 - 1},
     * then recalculates the corresponding fixed-point values.
     */
    private void snapToGrid() {
        // For example, posX 47 becomes 39 and 52 becomes 59.
        posX = (((posX + 10) / 20) * 20) - 1;
        posY = (((posY + 10) / 20) * 20) - 1;
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    /**
     * Snaps {@code posY} alone to the nearest tile boundary, preserving the
     * current X position.
     */
    final void snapXToGrid() {
        posY = (((posY + 10) / 20) * 20) - 1;
        fixedY = posY << 8;
    }

    /**
     * Snaps {@code posX} to the edge of the current tile column, preserving the
     * current Y position. Uses {@link #mirrorIfFlipped(int)} to mirror
     * {@code bodyBox[2]} so the projection point tracks the leading edge of the actor.
     */
    final void snapYToGrid() {
        // Example facing right with bodyBox[2] = 10 and posX = 45: (55 / 20) * 20 - 10 = 30, then
        // +19 gives 49, so the edge at 59 is the last pixel of column 40..59. Facing left mirrors
        // the offset, so 45 gives 30 and the edge at 20 is the first pixel of its column.
        posX = (((mirrorIfFlipped(bodyBox[2]) + posX) / 20) * 20) - mirrorIfFlipped(bodyBox[2]);
        if (!facingLeft) {
            posX += 19;
        }
        fixedX = posX << 8;
    }

    /**
     * Traces a straight line from {@code (x, y)} to {@code (x2, y2)} in steps of
     * about half a tile and returns {@code tile} on the first matching tile, or 0
     * if no match is found. The step count is {@code 2 * max(|dx|/20, |dy|/20) + 1}.
     *
     * <p>Tile matching uses an exact equality check against {@code tile} OR,
     * when {@code tile == -64}, matches any tile with a bit above {@code 0x3f} set.
     * When {@code tile == 100}, a point matches if it is solid, or is tile 2 with
     * tile 0 or 16 one tile above.
     *
     * <p>As a side-effect, {@link #traceX} and {@link #traceY} are set to the
     * pixel position of the hit.
     *
     * @param x    start X in pixels
     * @param y    start Y in pixels
     * @param x2   end X in pixels
     * @param y2   end Y in pixels
     * @param tile target tile value to search for
     * @return {@code tile} if a matching tile was found, {@code 0} otherwise
     */
    static int traceProjectile(int x, int y, int x2, int y2, int tile) {
        int sx = x2 - x;
        int sy = y2 - y;
        // Two samples per 20-pixel tile along the longer axis, plus one: dx 100 and dy 30 give 11
        // samples. The first sample is one step past the start, so the start point itself is not
        // tested.
        int steps = Math.max(Math.abs(sx) / 20, Math.abs(sy) / 20) << 1;
        steps++;
        int step_x = ((sx) << 12) / steps;
        int step_y = ((sy) << 12) / steps;
        int tx = ((x) << 12) + step_x;
        int ty = ((y) << 12) + step_y;

        // Mode 100 matches a blocking tile, or tile 2 with tile 0 or 16 one tile above it.
        if (tile == 100) {
            int tl = Game.getTileAt(tx >> 12, ty >> 12);
            int tr = Game.getTileAt(tx >> 12, (ty >> 12) - 20);
            if ((tl & 0xFFFFFFC0) != 0 || (tl == 2 && (tr == 0 || tr == 16))) {
                traceX = tx >> 12;
                traceY = ty >> 12;
                return tile;
            }
            for (int k = 0; k < steps - 1; k++) {
                tx += step_x;
                ty += step_y;
                int tileX0 = tx >> 12;
                int tileY0 = ty >> 12;
                tl = Game.getTileAt(tileX0, tileY0);
                tr = Game.getTileAt(tileX0, tileY0 - 20);
                if ((tl & 0xFFFFFFC0) != 0 || (tl == 2 && (tr == 0 || tr == 16))) {
                    traceX = tileX0;
                    traceY = tileY0;
                    return tile;
                }
            }
        } else {
            if (Game.getTileAt(tx >> 12, ty >> 12) == tile || (tile == -64 && (Game.getTileAt(tx >> 12, ty >> 12) & 0xFFFFFFC0) != 0)) {
                traceX = tx >> 12;
                traceY = ty >> 12;
                return tile;
            }
            for (int k = 0; k < steps - 1; k++) {
                tx += step_x;
                ty += step_y;
                int tileX0 = tx >> 12;
                int tileY0 = ty >> 12;
                if (Game.getTileAt(tileX0, tileY0) == tile || (tile == -64 && (Game.getTileAt(tileX0, tileY0) & 0xFFFFFFC0) != 0)) {
                    traceX = tileX0;
                    traceY = tileY0;
                    return tile;
                }
            }
        }
        return 0;
    }

    /**
     * Returns {@code true} if this actor is currently in a state/action that makes it
     * a valid target for {@link #findNearbyHit(int)}.
     * Only state 47 actors in actions 3–5, 14, 22, 23, or 24 qualify.
     */
    boolean canBeTargeted() {
        if (state == 47 && (action == 3 || action == 4 || action == 5 || action == 14 || action == 22 || action == 23 || action == 24)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether actor {@code p} lies within the column area below this actor
     * that is covered by its cached path, using an extra vertical offset {@code clearance}.
     * Also updates {@link Game#waterLevel} to this actor's vertical position when
     * it lies horizontally over the player.
     *
     * @param clearance extra vertical clearance
     * @return this actor's {@code posY} if an overlap is detected, {@code -1} otherwise
     */
    private int findOverlapRow(Actor p, int clearance) {
        updatePathCache();
        int left = posX - (holdData[0] >> 1);
        int right = posX + (holdData[0] >> 1);
        if ((p == player) && posX + bodyBox[2] >= player.posX && posX + bodyBox[0] <= player.posX) {
            Game.waterLevel = posY;
        }
        // Horizontally this allows the half-width plus one tile (20 px) of margin each side.
        // Vertically p's top, lowered by clearance, must be below posY, and p's bottom must be
        // above the lowest floor row plus a tile.
        if (p.posX > left - 20 && p.posX < right + 20 && (p.posY + p.bodyBox[1]) + clearance > posY && (p.posY + p.bodyBox[3]) < holdData[1] + 20) {
            return posY;
        }
        return -1;
    }

    /**
     * Iterates over all active enemies and returns the y of the first target-eligible
     * enemy whose area overlaps with this actor expanded by {@code clearance}.
     * Delegates the actual overlap check to {@link #findOverlapRow(Actor, int)}.
     *
     * @param clearance vertical tolerance expansion
     * @return y pixel of the overlapping enemy, or -1 if none
     */
    final int findNearbyHit(int clearance) {
        int row;
        Actor other;
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            if ((other = enemies[enemyIndex]) != this && other.canBeTargeted() && (row = other.findOverlapRow(this, clearance)) != -1) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Scans from the actor's row downward to find the first solid tile (or tile 2)
     * under each column within the current frame's width. The width and the lowest
     * such row are stored into {@code holdData[0..1]}, the position into
     * {@code holdData[2..3]}. Skips re-computation when the actor has not moved
     * since the last call.
     */
    private void updatePathCache() {
        if (posX != holdData[2] || posY != holdData[3]) {
            int frame = animator.frameIndex(animAction, animFrame);
            int width = animator.frameWidth(frame);
            int top;
            // top is the first pixel row below the tile boundary. Example: posY = 45 gives 41.
            // floorRow starts there, so holdData[1] is never above the actor's row.
            int floorRow = top = posY - (posY % 20) + 1;
            // Columns are sampled every 20 pixels across the frame width, centred on posX.
            for (int x = posX - (width / 2); x < posX + (width / 2); x += 20) {
                int row = top;
                // The downward scan is bounded by Game.mapRows[2] * 20 px. A column with
                // nothing below adds no floor row.
                while (row < Game.mapRows[2] * 20) {
                    byte tileStatus;
                    if (((tileStatus = Game.getTileAt(x, row)) & 0xFFFFFFC0) == 0 && tileStatus != 2) {
                        row += 20;
                        continue;
                    }
                    if (row > floorRow) {
                        floorRow = row;
                    }
                    break;
                }
            }
            holdData[0] = width;
            holdData[1] = floorRow;
            holdData[2] = posX;
            holdData[3] = posY;
        }
    }

    /**
     * Resets the active slot and end position (set to -1 for both).
     */
    private void resetAnimState() {
        activeSlot = -1;
        animEnd = -1;
    }

    /**
     * Evaluates a trigger condition.
     *
     * <p>Each {@code type} case tests a different condition and returns the input
     * {@code value} if the condition passes, or {@code -1} to signal failure.
     * Condition types:
     * <ul>
     *   <li><b>0</b> – always true</li>
     *   <li><b>1</b> – the area of sprite {@code arg} overlaps this actor's bounds</li>
     *   <li><b>2</b> – the shared timer is currently running</li>
     *   <li><b>3</b> – sprite {@code arg} is an enemy in phase 70 that is attacking, or
     *       otherwise has acted or has {@code phase2 == 4}</li>
     *   <li><b>4</b> – sprite {@code arg} is one of the enemies</li>
     *   <li><b>5</b> – as 1, and key 5 is down</li>
     *   <li><b>6</b> – an overlay is open</li>
     *   <li><b>7</b> – no overlay is open</li>
     *   <li><b>8</b> – player weapon index is non-zero</li>
     *   <li><b>9</b> – player weapon index is zero</li>
     *   <li><b>10</b> – exit code is 1</li>
     *   <li><b>11</b> – exit code is not 1</li>
     * </ul>
     */
    private int evaluateTrigger(int type, int arg, int value) {
        switch (type) {
            case 0:
                return value;
            case 1: {
                Actor target = sprites[arg];
                target.updateScreenBounds();
                if (rectsOverlap(target.areaBounds, bounds)) {
                    return value;
                }
                break;
            }
            case 2:
                if (Game.isTimerRunning()) {
                    return value;
                }
                break;
            case 3: {
                Actor target = sprites[arg];
                if (target.hasStateFlag()) {
                    // The cast assumes any target whose hasStateFlag() is true is an Enemy. Any
                    // other class would throw ClassCastException.
                    Enemy enemy = (Enemy) target;
                    if (enemy.phase == 70 && enemy.isKnockedDown()) {
                        return value;
                    }
                    break;
                }
                if (!target.acted && target.phase2 != 4) {
                    break;
                }
                return value;
            }
            case 4: {
                Actor target = sprites[arg];
                for (int i = 0; i < enemies.length; i++) {
                    if (target == enemies[i]) {
                        return value;
                    }
                }
                break;
            }
            case 5: {
                Actor target = sprites[arg];
                target.updateScreenBounds();
                if (rectsOverlap(target.areaBounds, bounds) && Game.isKeyDown(5)) {
                    return value;
                }
                break;
            }
            case 6:
                if (Game.isAnyOverlayOpen()) {
                    return value;
                }
                break;
            case 7:
                if (!Game.isAnyOverlayOpen()) {
                    return value;
                }
                break;
            case 8:
                if (player.weaponIndex != 0) {
                    return value;
                }
                break;
            case 9:
                if (player.weaponIndex == 0) {
                    return value;
                }
                break;
            case 10:
                if (Game.exitCode == 1) {
                    return value;
                }
                break;
            case 11:
                if (Game.exitCode != 1) {
                    return value;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Sets this actor back to action 0 and resets the {@link #counter}.
     */
    private void resetAimState() {
        setPhase(0);
        counter = 0;
    }

    /**
     * Once, while the game state is 7, marks this actor as acted and issues the
     * sound command given by {@code params}: stop for negative ids and id 26,
     * a sound request for ids up to 8, a sound effect otherwise.
     */
    private void playSoundOnce() {
        int id, delay;
        if (!acted && Game.gameState == 7) {
            acted = true;
            id = params[0];
            delay = params[1];
            if (id < 0) {
                Game.stopMusic();
                return;
            }
            if (id == 26) {
                Game.stopMusic();
                return;
            }
            if (id <= 8) {
                Game.requestSound(id, delay <= 0 ? -1 : delay);
                return;
            }
            Game.playSoundEffect(1, id, delay <= 0 ? -1 : delay, false);
        }
    }

    /**
     * Per-frame check of a state 5 trigger zone, by action. Most actions fire advanceToNextState
     * when the player's box overlaps bounds.
     */
    private void applyActionCase() {
        switch (action) {
            case 1:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 2:
                // Action 2 sets Game.bobOffset to -2 on ticks 0, 2 and 4 of every 39.
                if (Game.animTick % 39 > 4 || Game.animTick % 2 != 0) {
                    return;
                } else {
                    Game.bobOffset = -2;
                    return;
                }
            case 3:
                if (Game.animTick % 2 > 0) {
                    return;
                }
                return;
            case 4:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 5:
                Actor other;
                for (int i = 0; i < enemyCount; i++) {
                    other = enemies[i];
                    // Action 5 sends state 90 actors in action 3 inside bounds to action 9 and
                    // then 12, with a sound, and starts the left move of state 27 actors inside.
                    if (other.state != 90 || other.action != 3) {
                        if (other.state == 27) {
                            other.updateScreenBounds();
                            if (rectsOverlap(other.areaBounds, bounds)) {
                                other.startBlockLeft();
                            }
                        }
                    } else {
                        other.updateScreenBounds();
                        if (rectsOverlap(other.areaBounds, bounds)) {
                            other.setAction(9);
                            other.nextState = 12;
                            Game.playSoundEffect(1, 7, 1, true);
                        }
                    }
                }
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 6:
                // Action 6 fires while the player is inside; otherwise it drops bit 4.
                if (!player.overlapsBox(bounds)) {
                    clearFlag(-2147483644);
                    player.updateHitBox();
                    return;
                }
                advanceToNextState();
                return;
            case 7:
            case 8:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                // Outside the zone, actions 7 and 8 drop bit 4 and call resetState2 on the player.
                clearFlag(-2147483644);
                player.resetState2();
                return;
            case 9:
            default:
                return;
            case 10:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 11:
                // Action 11 pulses a full-view overlay: the tick folds to 0..10 and back, and (t *
                // 12 + 2) goes into the top byte of the colour value, from 2 up to 122.
                int animTickModulo = Game.animTick % 20;
                if (animTickModulo > 10) {
                    animTickModulo = 20 - animTickModulo;
                }
                Game.queueCommand(20, 0, 34, 320, 190, ((animTickModulo * 12) + 2) << 24 | 16711680, 0, 1, 2);
                return;
        }
    }

    /**
     * Alerts every sprite in state 10 or 11 whose position lies inside this actor's
     * bounds, then marks this actor as done.
     */
    private void alertNearbyUnits() {
        int i;
        Actor sprite;
        for (i = 0; i < count; i++) {
            sprite = sprites[i];
            updateHitBox();
            if (pointInRect(sprite.posX, sprite.posY, bounds)) {
                switch (sprite.state) {
                    case 10:
                    case 11:
                        // Phase 2 makes them start moving once they are near the screen.
                        sprite.setPhase(2);
                        break;
                }
            }
        }
        player.updateHitBox();
        acted = true;
        phase2 = 4;
        clearFlag(-2147483644);
        setFlag(-2147483646);
    }

    /**
     * Runs the effect of this actor's {@link #action} once its trigger has fired.
     * Most actions mark the actor as done ({@code acted}, {@code phase2 = 4});
     * actions 1 (when the player cannot move), 2 and 11 finish by calling
     * {@code setFlag(-2147483646)}.
     */
    final void advanceToNextState() {
        switch (action) {
            case 1:
                if (player.canMove()) {
                    acted = true;
                    phase2 = 4;
                    clearFlag(-2147483644);
                    serializeAll();
                    Game.queueCommand(14, 67, 0, 0, 0, 0, 27, 1);
                    return;
                }
                break;
            case 2:
            case 11:
                break;
            case 3:
                return;
            case 4:
                Game.requestSound(5, 1);
                Game.addScore(11);
                Game.commitStats();
                Game.subState = 6;
                Game.unloadStep = 1;
                Game.selectedIndex = 0;
                acted = true;
                phase2 = 4;
                clearFlag(-2147483644);
                return;
            case 5:
                player.onInteract(this, 49, -1);
                acted = true;
                phase2 = 4;
                clearFlag(-2147483644);
                return;
            case 6:
                // Action 6 snaps the player to the grid unless it is firing or a timer runs. In
                // those cases it alerts units when a timer runs, an enemy stands in bounds or the
                // player has a pending enemy.
                if (!player.isFiring() && !Game.isTimerRunning()) {
                    player.snapToGrid();
                    return;
                }
                boolean targetFound = findTarget(11, 0, 0) != -1;
                if (Game.isTimerRunning() || targetFound || player.pending != null) {
                    alertNearbyUnits();
                }
                return;
            case 7:
                if (!player.reachedTargetX()) {
                    player.setPendingAction(1);
                    return;
                }
                return;
            case 8:
                if (!player.reachedTargetX()) {
                    player.setPendingAction(2);
                    if (facingLeft) {
                        ((Actor) player).mode = 1;
                        return;
                    }
                }
                return;
            case 9:
            default:
                return;
            case 10:
                Game.elapsedMillis = 0L;
                Game.timeLimit = params[0];
                Game.highlight[4] = 94;
                Game.highlight[5] = 1;
                acted = true;
                phase2 = 4;
                clearFlag(-2147483644);
                return;
        }
        setFlag(-2147483646);
    }

    /**
     * Saves the state of every sprite into its {@link #savedState} array.
     */
    static void serializeAll() {
        for (int i = 0; i < count; i++) {
            sprites[i].saveState();
        }
    }

    /**
     * Writes this actor's state fields into {@link #savedState}, one per slot,
     * and returns the number of slots written.
     */
    int saveState() {
        // The layout has 14 common slots (0..13). State 71 adds activeSlot and animEnd and returns
        // 16. Every other state adds 7 motion and status slots and returns 21. savedState must
        // hold at least that many entries.
        int slot = 0;
        savedState[slot++] = animAction;
        savedState[slot++] = animFrame;
        savedState[slot++] = flagBits;
        savedState[slot++] = facingLeft ? 1 : 0;
        savedState[slot++] = posX;
        savedState[slot++] = posY;
        savedState[slot++] = phase2;
        savedState[slot++] = phase;
        savedState[slot++] = pathId;
        savedState[slot++] = pathIndex;
        savedState[slot++] = ((hasArmor ? 1 : 0) << 1) + (blocked ? 1 : 0);
        savedState[slot++] = flags;
        savedState[slot++] = acted ? 1 : 0;
        savedState[slot++] = counter;
        switch (state) {
            case 71:
                savedState[slot++] = activeSlot;
                savedState[slot++] = animEnd;
                return slot;
            default:
                savedState[slot++] = velX;
                savedState[slot++] = velY;
                savedState[slot++] = accelX;
                savedState[slot++] = accelY;
                savedState[slot++] = statusFlags;
                savedState[slot++] = nextState;
                savedState[slot++] = visible ? 1 : 0;
                return slot;
        }
    }


    /**
     * Restores the level from its snapshot: tile flags and game state are reset, any running
     * script ends, every actor reloads savedState, the camera bounds cover the whole map again,
     * and two rebuild-and-update passes run before play resumes in Game state 7.
     */
    static void resetLevel() {
        Game.clearTileFlag();
        Game.resetState();
        if ( (Game.bossHealth >= 0) && (Game.bossPhase >= 0) ) {
            Game.endScript(true);
        }
        for ( int i  =  0; i < count; i++ ) {
            sprites[i].loadState();
        }
        Fighter.cameraEnabled  =  true;
        // The camera may range over the whole first map, less the 320 by 190 view.
        int startX  =  Game.mapWidths[0] - 320;
        int startY  =  Game.mapHeights[0] - 190;

        int left  =  startX;
        Game.boundLeft  =  0;
        Game.boundRight  =  left;
        Game.boundBottom  =  startY;
        Game.boundTop  =  0;
        Game.focusOffset  =  0;
        Game.activeSound  =  -1;
        Game.fadeLevel  =  0;
        Game.dialogOpen2  =  false;

        resetLists();
        player.checkEdgeDrop();
        Game.updateCamera(false);
        updateSprites(Game.cameraX, Game.scrollY);
        runUpdate();
        updateSprites(Game.cameraX, Game.scrollY);
        runUpdate();

        Game.setState(7);
        Game.subState  =  1;
    }

    /**
     * Reverses saveState slot by slot and returns the slot count, 16 for state 71 and 21
     * otherwise. Sub-pixel position is lost, since setPosition rebuilds the fixed values from
     * pixels, and setPhase runs its entry actions again during the restore.
     */
    int loadState() {
        int actionId  =  savedState[0];
        int frameValue  =  savedState[1];
        flagBits  =  savedState[2];
        facingLeft  =  savedState[3] == 1;
        posX  =  savedState[4];
        posY  =  savedState[5];
        setPosition(posX, posY);
        phase2  =  savedState[6];
        phase  =  savedState[7];
        // phase goes through setPhase first, and animFrame is assigned after setAction so the
        // saved frame value is the one that stays.
        setPhase(phase);
        pathId  =  savedState[8];
        pathIndex  =  savedState[9];
        int armorBits  =  savedState[10];
        hasArmor  =  (armorBits & 2) != 0;
        blocked  =  (armorBits & 1) != 0;
        if ( pathId != -1 ) {
            // Reloading the waypoint restores targetX2, targetY, distance and the other waypoint
            // fields, which are not in the snapshot.
            setWaypoint(pathIndex);
        }
        flags  =  savedState[11];
        acted  =  savedState[12] == 1;
        counter  =  savedState[13];

        setAction(actionId);
        animFrame  =  frameValue;

        switch ( state ) {
        default:
            break;

        case 68:
            // State 68 reapplies its footprint tiles through updateSprite, which does nothing once
            // acted is set.
            updateSprite();
            break;

        case 71:
            activeSlot  =  savedState[14];
            animEnd  =  savedState[15];
            return 16;
        }

        velX  =  savedState[14];
        velY  =  savedState[15];
        accelX  =  savedState[16];
        accelY  =  savedState[17];
        statusFlags  =  savedState[18];
        nextState  =  savedState[19];
        visible  =  savedState[20] == 1;
        return 21;
    }

    /**
     * Writes the tile strip for the current bossPatterns row: one value for row 1, another for
     * rows 0 and 3, and nothing for row 2.
     */
    private void markTiles() {
        switch ( findRowOf(action, bossPatterns) ) {
        case 1:
            Game.setTileFlags(posX - 1, posY - 60 - -1, 3, 1, (byte) -4);
            break;

        case 0:
        case 3:
            Game.setTileFlags(posX - 1, posY - 60 - -1, 3, 1, (byte) -127);
            break;

        case 2:
        }
    }

    /**
     * Each frame for state 89, the tile strip follows the row, and during row 3 actions the attack
     * box hurts the player with interaction 29 and amount 110.
     */
    private void updateAttack() {
        markTiles();

        if ( findRowOf(action, bossPatterns) == 3 ) {
            fillOffsetBounds();
            if ( collidesWithOffset(player) ) {
                player.onInteract(this, 29, 110);
            }
        }
    }

    private void tryStartCapture() {
        if ( (player.overlapsBox(bounds)) && (player.isStunned()) &&
                (player.canMove()) ) {
            startCapture();
        }
    }

    /**
     * Starts the script for this actor's sequence. Game.bossPhase selects it, Game.bossHealth
     * restarts at 0 as the clock read by update(), and the actor leaves normal stepping.
     */
    final void startCapture() {
        Game.bossPhase  =  Game.findSeqIndex(index);
        Game.cursorSlot  =  index;
        Game.bossHealth  =  0;
        Game.loadSequence();
        phase2  =  4;
        clearFlag(-2147483644);
    }

    /**
     * Drives the camera from a state 4 script. Actions 5 and 6 shake it 6 pixels back and forth on
     * alternate ticks, and the action sets attackOffset and whether the fighter controls the
     * camera.
     */
    private void updateMovement() {
        int dx  =  0;
        int dy  =  0;
        if ( action == 5 ) {
            if ( Game.animTick % 2 > 0 ) {
                dx  =  6;
            } else {
                dx  =  -6;
            }
        } else if ( action == 6 ) {
            if ( Game.animTick % 2 > 0 ) {
                dy  =  6;
            } else {
                dy  =  -6;
            }
        }

        switch ( action ) {
        case 7:
        case 0:
            Fighter.cameraEnabled  =  true;
            attackOffset  =  0;
            break;

        case 3:
            attackOffset++;
            if ( attackOffset > 14 ) {
                attackOffset  =  14;
            }
            break;

        case 4:
        case 5:
        case 6:
            // The shakes keep the camera as 1 does: resetLists gives it back every frame.
            Fighter.cameraEnabled  =  false;
            attackOffset  =  14;
            break;

        case 2:
            attackOffset--;
            if ( attackOffset < 0 ) {
                attackOffset  =  0;
            }
            break;

        case 1:
            Fighter.cameraEnabled  =  false;
            attackOffset  =  0;
            int startX  =  Game.mapWidths[0] - 320;
            int startY  =  Game.mapHeights[0] - 190;

            int left  =  startX;
            Game.boundLeft  =  0;
            Game.boundRight  =  left;
            Game.boundBottom  =  startY;
            Game.boundTop  =  0;
            Game.focusOffset  =  0;

        default:

        }

        Game.continueFlag  =  true;
        Game.updateScroll(posX + dx, posY + dy);
        // params[1] at 1 arms the key 19 skip that update() checks.
        if ( params[1] == 1 ) {
            if ( Game.cameraTargetX == 0 ) {
                Game.cameraTargetX  =  1;
            }
        }
    }

    /**
     * Swings a state 92 weight on a 100-pixel rope hung from (homeX, homeY - 100).
     */
    private void updateSwing() {
        switch ( phase ) {
        default:
            break;

        case 0:
            break;

        case 1:
            // power is the horizontal offset: 40 * flags / 100, scaled by Game.getTrig of 10 *
            // counter and shifted down by 8.
            int power  =  40 * flags / 100 * Game.getTrig(10 * counter, true) >>
                8;
            if ( params[0] == 1 ) {
                // With params[0] at 1, the swing loses one point of strength each time the offset
                // changes sign between this step and the next. At 0 it stops and returns home.
                if ( (40 * flags / 100 *
                    Game.getTrig(10 * (counter + 1), true) >> 8) * power <= 0 ) {
                    flags--;
                }
                if ( flags <= 0 ) {
                    power  =  0;
                    resetPhase();
                }
            }
            // sway completes the rope length, so power squared plus sway squared stays near 10000;
            // power 60 gives sway 80.
            int sway  =  Game.isqrt(10000 - power * power);

            setPosition(homeX + power, homeY - 100 + sway);
            if ( dead ) {
                counter++;
            } else {
                counter--;
            }
        }
    }

    final void setCharging(boolean dead) {
        counter  =  0;
        this.dead  =  dead;
    }

    /**
     * Toggles a swinging or bouncing actor: phase 0 starts phase 1 with strength 100, and phase 1
     * returns home and stops all motion.
     */
    final void resetPhase() {
        switch ( phase ) {
        default:
            break;

        case 0:
            phase  =  1;
            flags  =  100;
            break;

        case 1:
            phase  =  0;
            setPosition(homeX, homeY);
            velX  =  0;
            accelY  =  0;
            velY  =  0;
            accelX  =  0;
        }
    }

    private void updateAlert() {
        Game.setTileFlags(posX - 10, posY, 1, 1, (byte) -125);

        switch ( phase ) {
        default:
            break;

        case 0: {
            Game.setTileFlags(posX - 10, posY, 1, 1, (byte) -125);

            if ( (collidesWith(player)) && (player.posX > areaBounds[0]) &&
                    (player.posX < areaBounds[2]) ) {
                setAction(1);
                phase  =  1;
                counter  =  0;
            }
            break;
        }

        case 1: {
            if ( (!collidesWith(player)) ||
                    (player.posX <= areaBounds[0]) ||
                    (player.posX >= areaBounds[2]) ) {

                setAction(0);
                phase  =  0;
                counter  =  0;
                return;
            }
            counter++;
            if ( counter > 16 ) {
                setAction(2);
                nextState  =  3;

                phase  =  3;
                int markerX  =  posX - 10;

                int slotX  =  markerX - markerX % 20;

                slotX +=  40;

                boolean above  =  player.posY <= posY;

                player.counter  =  0;
                int playerY  =  player.posY;
                if ( above ) {
                    int edgeY  =  posY - posY % 20;

                    player.setAction(82);
                    playerY  =  edgeY - (player.bodyBox[1] - 4);
                }

                player.setAction(148);
                player.setPosition(slotX, playerY);
                player.nextState  =  149;
                return;
            }
            break;
        }

        case 3: {
            Game.setTileFlags(posX - 10, posY, 1, 1, (byte) -3);
        }
        }
    }

    /**
     * Walks at 3600, about 14 pixels a step, toward the player, and reports arrival once within 18
     * pixels or past it, clearing holdData[0].
     */
    private boolean reachedTargetX() {
        if ( player.posX > posX ) {
            velX  =  60 * 60;
        } else {
            velX  =  -60 * 60;
        }

        setAction(2);
        int dist;

        if ( (((dist  =  player.posX - posX) > 0 ? dist : -dist) >= 18) &&
                (velX * (player.posX - posX) > 0) ) {
            return false;
        }

        velX  =  0;
        holdData[0]  =  0;
        return true;
    }

    /**
     * State 102 behaviour: approaches the player, launches the sprites in params[0] to params[2],
     * rests, and dies once flags reaches 0. A params[0] of -1 leaves it idle.
     */
    private void updateBehavior() {
        if ( params[0] == -1 ) {
            return;
        }

        if ( (flags <= 0) && (phase != 4) ) {
            setPhase(4);
        }
        switch ( phase ) {
        default:
            break;

        case 0:
            setPhase(1);
            break;

        case 1:
            if ( holdData[0] != 0 ) {
                if ( reachedTargetX() ) {
                    setAction(7);
                    nextState  =  8;
                }
            } else if ( action == 8 ) {
                setPhase(2);
            }
            break;

        case 2:
            counter++;
            int dist;

            // Beyond 160 pixels horizontally the actor starts walking again.
            if ( ((dist  =  player.posX - posX) > 0 ? dist : -dist) < 160 ) {
            } else {
                holdData[0]  =  1;
            }
            if ( holdData[0] != 0 ) {
                if ( reachedTargetX() ) {
                    setAction(7);
                    nextState  =  8;
                }
            } else if ( (action == 8) && (holdData[1] == 1) ) {
                setPhase(3);
            }
            for ( int i  =  0; i < 3; i++ ) {
                if ( params[i] != -1 ) {
                    // Launch i happens at counter 24, 48 and 72, from this actor toward the
                    // player's position. After the third, holdData[1] stops the marker drawn at
                    // the player.
                    if ( counter == 24 * (i + 1) ) {
                        Actor other;

                        (other  =  sprites[params[i]]).setPosition(posX, posY);
                        other.targetX2  =  player.posX;
                        other.targetY  =  player.posY;
                        other.setPhase(1);
                        if ( i == 2 ) {
                            holdData[1]  =  1;
                        }
                    }
                }

                if ( holdData[1] == 1 ) {
                    continue;
                }
                Game.queueCommand(18, 6, 14, counter % 24, player.posX -
                    Game.cameraX, player.posY - Game.scrollY + 34 - 15, 0, 1, 2);
            }

            break;

        case 3:
            counter++;
            if ( counter > 50 ) {
                setPhase(0);
            }
            break;

        case 4:
            counter++;
            if ( animDone ) {
                statusFlags  =  0;
                acted  =  true;
                clearFlag(-2147483644);
                setFlag(-2147483646);
                clearFlag(-2147483640);
            } else {
                Game.playSoundEffect(1, 12, 1,
                    Game.randomPercent(0, 100) < 50);
            }
        }
        moveWithCollision();
        if ( (phase != 4) && (params[0] != -1) ) {
            // Queues a bar as a percentage of the starting 110, so 55 shows 50.
            Game.queueCommand(6, 300, 92, 100, flags * 100 / 110, 1, 1, 1);
        }

    }

    /**
     * Moves a state 103 projectile with a short trail. It stops on walls and floors, and, when
     * fired by the player, on the state 102 actor or on stunned enemies.
     */
    private void updatePath() {
        updateScreenBounds();

        // only phases 2 and 4 go on to the trail, collision and movement steps
        pathStep: {
            switch ( phase ) {
            default:
                break pathStep;

            case 0:
                break pathStep;

            case 1:
                if ( animDone ) {
                    setPhase(2);
                }
                break pathStep;

            case 2:
                break;

            case 3:
                counter++;
                if ( counter > 5 ) {
                    setPhase(0);
                }
                break pathStep;

            case 4:
                // Phase 4 keeps flying while it is 5 or more away and still heading toward the
                // target. Otherwise it snaps onto the target and ends, either silently if off the
                // 320 by 190 view (20-pixel side margin) or with setPhase(3).
                if ( ((Math.abs(posX - targetX2) >= 5) ||
                        (Math.abs(posY - targetY) >= 5)) && (velX * (targetX2 -
                            posX) >= 0) && (velY * (targetY - posY) >= 0) ) {
                    break;
                }

                setPosition(targetX2, targetY);
                if ( (posX < Game.cameraX - 20) || (posX > Game.cameraX + 320 + 20) ||
                        (posY < Game.scrollY) || (posY > Game.scrollY + 190) ) {
                    setPhase(0);
                    break;
                }

                setPhase(3);
            }

            // trail of four entries (age, x, y); the oldest one is reused
            int slot  =  0;

            for ( int i  =  1; i < 4; i++ ) {
                // The largest age is the oldest entry, so that slot takes the newest point with
                // age -1.
                if ( holdData[i * 3] > holdData[slot * 3] ) {
                    slot  =  i;
                }
            }

            holdData[slot * 3]  =  -1;
            holdData[slot * 3 + 1]  =  posX;
            holdData[slot * 3 + 2]  =  posY;
            for ( int i  =  0; i < 4; i++ ) {
                // Ages below 4 are drawn and aged; -1 marks the point just written, which becomes
                // 0 and is drawn from the next step on.
                if ( holdData[i * 3] < 4 ) {
                    if ( holdData[i * 3] != -1 ) {
                        Game.queueCommand(18, 6, 1, holdData[i * 3],
                            holdData[i * 3 + 1] - Game.cameraX, holdData[i * 3 + 2] -
                            Game.scrollY + 34, 0, 1, 2);
                    }

                    holdData[i * 3]++;
                }
            }

            horizontal: {
                if ( velX != 0 ) {
                    int edgeX  =  bodyBox[2] + 1;
                    int edgeY  =  (bodyBox[1] + bodyBox[3]) / 2;
                    if ( (getTileAtFacing(edgeX, edgeY, true) & ~0x3f) != 0 ) {
                        setPhase(3);
                        break horizontal;
                    }
                }
                int edgeX  =  bodyBox[2] + 1;
                int edgeY  =  bodyBox[1];
                if ( (getTileAtFacing(edgeX, edgeY, true) & ~0x3f) == 0 ) {
                    edgeX  =  bodyBox[2] + 1;
                    edgeY  =  bodyBox[3];
                    if ( (getTileAtFacing(edgeX, edgeY, true) & ~0x3f) != 0 ) {
                        setPhase(3);
                    }
                } else {
                    setPhase(3);
                }
            }

            vertical: {
                if ( velY > 0 ) {
                    int edgeY  =  bodyBox[3] + 1;
                    int tileX  =  0;
                    if ( (getTileAtFacing(tileX, edgeY, true) & ~0x3f) != 0 ) {
                        setPhase(3);
                        break vertical;
                    }
                }
                if ( velY < 0 ) {
                    int edgeY  =  bodyBox[1] - 2;
                    int tileX  =  0;
                    if ( (getTileAtFacing(tileX, edgeY, true) & ~0x3f) != 0 ) {
                        setPhase(3);
                    }
                }
            }

            if ( sprites[params[0]] == player ) {
                for ( int i  =  0; i < enemyCount; i++ ) {
                    Actor other;

                    if ( (other  =  enemies[i]).collidesWith(this) ) {
                        if ( other.state == 102 ) {
                            setPhase(3);
                            continue;
                        }
                        if ( (other.state == 9) && (other.isStunned()) ) {
                            setPhase(3);
                        }
                    }
                }
            }
            int oldX  =  posX;
            int oldY  =  posY;
            moveWithCollision();
            if ( (params[0] != -1) &&
                    (sprites[params[0]].state == 102) ) {
                // A shot from a state 102 source wobbles sideways on Game.getTrig of its progress
                // from launch toward the target: halfway down, the angle is 180.
                int span  =  targetY - holdData[13];

                int dy;
                int angle  =  (dy  =  posY - holdData[13]) * 360 / span;

                int offset  =
                    holdData[14] *
                    (Game.getTrig(angle, true) * holdData[15] >> 8);

                setPosition(posX + offset, posY);
                setAction(directionFor(posX - oldX, posY - oldY));
                if ( posX - oldX > 0 ) {
                    facingLeft  =  false;
                } else if ( posX - oldX < 0 ) {
                    facingLeft  =  true;
                }
            }
        }
        if ( ((phase == 1) || (phase == 2)) &&
                (sprites[params[0]].state == 102) ) {
            Game.queueCommand(18, 6, 15, Game.animTick % 2, targetX2 - Game.cameraX,
                targetY - Game.scrollY + 34 - 15, 0, 1, 2);
        }
    }

    /**
     * Picks an action from a direction: dx * 4 / dy gives 0 to 3 for actions 2 to 5, and anything
     * flatter gives 5. Example: dx 10 and dy 20 give 2, so action 4. dy 0 keeps the current
     * action.
     */
    private int directionFor(int dx, int dy) {
        if ( dy == 0 ) {
            return action;
        }

        int dir  =  5;

        int quotient;
        int magnitude  =  (quotient  =  (dx << 2) / dy) > 0 ?
            quotient : -quotient;

        for ( int step  =  0; step < 4; step++ ) {
            if ( magnitude <= step ) {
                dir  =  step + 2;
                break;
            }

        }

        return dir;
    }

    /**
     * Resets path state and, when params[slot] is not -1, starts that path at record 0.
     */
    final void loadPath(int slot) {
        captured  =  false;
        pathId  =  -1;
        pathIndex  =  -1;
        blocked  =  false;
        hasArmor  =  false;
        actionType  =  -1;
        if ( params[slot] != -1 ) {
            pathId  =  params[slot];
            pathIndex  =  0;
            setWaypoint(pathIndex);
            blocked  =  false;
        }
    }

    /**
     * Loads record step: action type, wait and ally id come from it, and the target x and y from
     * the next record, left unchanged when the path has ended.
     */
    final void setWaypoint(int step) {
        // each waypoint record is 8 bytes; x and y are big-endian shorts
        byte[] path  =  Game.mapBytes[pathId];
        int offset  =  step << 3;

        int nextIndex;
        if ( (nextIndex  =  nextWaypointIndex()) != -1 ) {
            int nextOffset  =  nextIndex << 3;

            targetX2  =  (short) ((path[nextOffset] << 8) |
                    (path[nextOffset + 1] & 0xff));

            targetY  =  (short) ((path[nextOffset + 2] << 8) |
                    (path[nextOffset + 3] & 0xff));

        }

        actionType  =  (short) (path[offset + 4] & 0xff);
        distance  =  (short) (path[offset + 5] & 0xff);
        allyTargetId  =  path[offset + 7];
    }

    /**
     * Reports arrival: moving away from the target on either axis, or within range of it.
     */
    final boolean isBlocked(int range) {
        if ( velX * (targetX2 - posX) < 0 ) {
return true;
        }

        if ( velY * (targetY - posY) < 0 ) {
return true;
        }

        if ( isNear(targetX2, targetY, range) ) {
return true;
        }

return false;
    }

    /**
     * Advances along the path each step. First the actor waits to come within 6 pixels of record 0
     * and snaps there. After that, once the wait has run out and it has reached or passed the
     * target, it takes the next waypoint.
     */
    final void updateFollow() {
        if ( captured ) {
            return;
        }

        boolean reached  =  false;
        if ( pathId != -1 ) {
            if ( !hasArmor ) {
                int idx  =  pathId;

                if ( isNear((short) ((Game.mapBytes[idx][0] << 8) |
                            (Game.mapBytes[idx][1] & 0xff)),
                            (short) ((Game.mapBytes[idx][2] << 8) |
                         (Game.mapBytes[idx][3] & 0xff)), 6) ) {
                    setPosition((short) ((Game.mapBytes[pathId][pathIndex << 3] <<
                                8) | (Game.mapBytes[pathId][(pathIndex << 3) + 1] &
                                0xff)), (short) ((Game.mapBytes[pathId][(pathIndex <<
                                                3) + 2] << 8) |
                            (Game.mapBytes[pathId][(pathIndex << 3) + 3] & 0xff)));

                    applyActionType();
                    hasArmor  =  true;
                }
                return;
            }

            // blocked stops advancing once the path has ended; while a wait is running, distance
            // counts down one per step instead.
            if ( reached  =
                ((distance == 0) && (!blocked &&
                    (reached  =  isBlocked(6)))) ) {
                setPosition(targetX2, targetY);

                pathIndex  =  nextWaypointIndex();
                if ( pathIndex != -1 ) {
                    setWaypoint(pathIndex);
                }

                if ( pathIndex != -1 ) {
                    applyActionType();
                } else {
                    return;
                }

            } else {
                if ( distance != 0 ) {
                    if ( distance > 0 ) {
                        distance--;
                    }
                }
            }
        }
    }

    /**
     * Starts the waypoint's movement: 31 walks at 2 pixels a step toward the target, 33 at 4, 34
     * and 37 stand still, and 11 covers the whole horizontal gap with one step's velocity.
     */
    void applyActionType() {
        switch ( actionType ) {
        default:
            break;

        case 31:
            facingLeft  =  posX > targetX2;
            setAction(2);
            velX  =  facingLeft ? -512 : 512;
            break;

        case 33:
            facingLeft  =  posX > targetX2;
            setAction(0);
            velX  =  facingLeft ? -1024 : 1024;
            break;

        case 34:
            setAction(1);
            velX  =  0;
            break;

        case 11:
            velX  =  targetX2 - posX << 8;
            break;

        case 37:
            setAction(3);
            velX  =  0;
            break;
        }
    }

    /**
     * Returns the record after pathIndex. Past the last full 8-byte record it reads one trailing
     * byte: -1 ends the path and sets blocked, any other value is the record to jump back to. With
     * 3 records plus that byte (25 bytes), pathIndex 2 gives next 3, which reads path[24].
     */
    final int nextWaypointIndex() {
        byte[] path  =  Game.mapBytes[pathId];
        int next;

        // path.length / 8 counts only whole records, so a trailer byte is needed for
        // path[next << 3] to be inside the array.
        if ( (next  =  pathIndex + 1) >= path.length / 8 ) {
            if ( path[next << 3] == -1 ) {
                blocked  =  true;
                return -1;
            } else {
                return path[next << 3];
            }
        }
        return next;
    }

    final boolean isNear(int tx, int ty, int range) {
        if ( Game.scaleFixed(posX - tx, posY - ty) <= range ) {
return true;
        }

return false;
    }

    /**
     * Snaps to record 0 only when already within 6 pixels of it.
     */
    final void snapToPath() {
        if ( (pathId != -1) &&
                (isNear((short) ((Game.mapBytes[pathId][0] << 8) |
                     (Game.mapBytes[pathId][1] & 0xff)),
                         (short) ((Game.mapBytes[pathId][2] << 8) |
                          (Game.mapBytes[pathId][3] & 0xff)), 6)) ) {
            posX  =  (short) ((Game.mapBytes[pathId][0] << 8) |
                    (Game.mapBytes[pathId][1] & 0xff));
            posY  =  (short) ((Game.mapBytes[pathId][2] << 8) |
                    (Game.mapBytes[pathId][3] & 0xff));
        }
    }

    /**
     * A state 27 actor moves only once. Actions 0 and 3, 1 and 4, and 2 and 5 map to 6, 7 and 8,
     * each followed by 12, 13 and 14. startBlockRight uses 9 to 11 instead.
     */
    final void startBlockLeft() {
        if ( acted ) {
            return;
        }

        acted  =  true;
        if ( state == 27 ) {
            if ( (action == 0) || (action == 3) ) {
                setAction(6);
                nextState  =  12;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 1) || (action == 4) ) {
                setAction(7);
                nextState  =  13;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 2) || (action == 5) ) {
                setAction(8);
                nextState  =  14;
                Game.playSoundEffect(1, 7, 1, true);
            }
        }
    }

    final void startBlockRight() {
        if ( acted ) {
            return;
        }

        acted  =  true;
        if ( state == 27 ) {
            if ( (action == 3) || (action == 0) ) {
                setAction(9);
                nextState  =  12;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 4) || (action == 1) ) {
                setAction(10);
                nextState  =  13;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 5) || (action == 2) ) {
                setAction(11);
                nextState  =  14;
                Game.playSoundEffect(1, 7, 1, true);
            }
        }
    }



    /**
     * Input prompt for states 48 and 49. It retires after params[2] steps when that is set,
     * releases Game.activeSound when off screen, and in phase 0 waits for the matching key.
     */
    private void updateBehavior2() {
        counter++;

        if (params[2] != -1 && counter > params[2]) {
            resetState2();

            return;
        }

        if (!isInScreen(Game.cameraX, Game.scrollY)) {
            if (Game.activeSound == index)
                Game.activeSound = -1;

            return;
        }

        switch (phase) {
        case 0:
            if (Game.isKeyDown(19) || Game.isKeyDown(18))
                return;

            if ((action == 14) || (action == 44)) {
                if (Game.activeSound == index) {
                    setPhase(1);

                    Game.activeSound = -1;

                }

                return;
            }

            if (params[0] > 0) {
                int slotIndex = -1;

                if (player.action == 137)
                    player.setAction(57);

                Game.activeSound = index;

                // slotIndex maps the prompt action to a key number for Game.isKeyDown; actions 2
                // to 13 and 23 to 33 map in order from key 6.
                switch (action) {
                case 4:
                case 25:
                case 48:
                    slotIndex = 1;

                    break;
                case 6:
                case 27:
                case 54:
                case 57:
                    slotIndex = 3;

                    break;
                case 7:
                case 28:
                    slotIndex = 5;

                    break;
                case 8:
                case 29:
                case 50:
                case 56:
                    slotIndex = 4;

                    break;
                case 10:
                case 31:
                case 52:
                    slotIndex = 2;

                    break;
                case 49:
                    slotIndex = 9;

                    break;
                case 51:
                    slotIndex = 15;

                    break;
                case 53:
                    slotIndex = 13;

                    break;
                case 55:
                    slotIndex = 7;

                    break;
                default:
                    if ((action >= 2) && (action <= 13))
                        slotIndex = 6 + ((action - 2));
                    else if ((action >= 23) && (action <= 33))
                        slotIndex = 6 + ((action - 23));
                }

                if (params[0] == 1) {
                    // A single press counts only when no other key bit is down in Game.inputMask.
                    if (Game.isKeyDown(slotIndex)
                            && ((Game.inputMask & (~(1 << slotIndex))) == 0)) {
                        Game.activeSound = -1;
                    } else
                        Game.updateState();


                } else if (params[0] == 2) {
                    if (Game.isKeyDown(slotIndex)
                            && ((Game.inputMask & (~(1 << slotIndex))) == 0)) {
                        // Mashing adds 5 for each step the key is held and decays by 1 otherwise.
                        // Going above 20, which takes 5 held steps from 0, completes the prompt.
                        flags += 5;

                        if (flags > 20) {
                            flags = -1;

                            Game.activeSound = -1;

                        }
                    } else {
                        if (flags > 0) flags--;

                        Game.updateState();
                    }

                    Game.queueCommand(6, posX - Game.cameraX,
                            posY - Game.scrollY, 20, flags, 0, 1, 1);
                }

                if (Game.activeSound == -1) {
                    setAction(14);

                    setPhase(1);

                    acted = true;

                }
            } else if ((action >= 2) && (action <= 13)
                    && (Game.isKeyDown(6 + ((action - 2)))
                    || ((action == 7) && Game.isKeyDown(5))
                    || ((action == 4) && Game.isKeyDown(1))
                    || ((action == 6) && Game.isKeyDown(3))
                    || ((action == 8) && Game.isKeyDown(4))
                    || ((action == 10) && Game.isKeyDown(2)))) {
                // Prompts without a button mode finish on their own key or, for actions 4, 6, 7, 8
                // and 10, on a second key.
                setAction(14);

                setPhase(1);

                acted = true;

            }
        }
    }

    // Steps along the segment in fixed point; the stop point ends up in traceX/traceY
    // and the index of an actor that was hit, if any, in traceHitIndex.
    final void castRay(int startX, int startY, int endX, int endY) {
        int incX = 0;
        int incY = 0;
        int prevX = -1;
        int prevY = -1;

        // A player ray also stops at the view edges and at tile 2 with tile 0 above. A state 84
        // ray stops only at blocking tiles and that tile 2 case. Any other ray stops at blocking
        // tiles and view edges, and can hit the player.
        int useBlockClip = ((state) == 7 ? 1 : 0);

        traceHitIndex = -1;

        // One sample per two pixels of the longer axis: 100 pixels (25600 fixed) give 50 steps.
        int steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) / 2 >> 8;

        if (steps > 0) {
            incX = (endX - startX) / steps;
            incY = (endY - startY) / steps;

        }

        traceX = endX;
        traceY = endY;

        for (int j = 0; j < steps; j++) {
            int newX = (startX >> 8) / 20;
            int newY = (startY >> 8) / 20;

            // Tiles are checked only when the ray enters a new 20-pixel cell.
            if ((newX != prevX) || (newY != prevY)) {
                if (useBlockClip != 0) {
                    if (((Game.getTileAt(startX >> 8,
                            startY >> 8) & (~(63))) != 0) || ((startX
                            >> 8) <= (Game.cameraX - 20)) || ((startX >> 8) >= (Game.cameraX + 320 + 20)) || ((startY
                            >> 8) <= Game.scrollY) || ((startY
                            >> 8) >= (Game.scrollY + 190)) || ((Game.getTileAt(startX >> 8,
                            startY >> 8) == 2) && (Game.getTileAt(startX
                            >> 8,
                            (startY >> 8) - 20) == 0))) {
                        break;
                    }
                } else if (state == 84) {
                    if (((Game.getTileAt(startX >> 8,
                            startY >> 8) & (~(63))) != 0) || ((Game.getTileAt(startX >> 8,
                            startY >> 8) == 2) && (Game.getTileAt(startX
                            >> 8,
                            (startY >> 8) - 20) == 0))) {
                        break;
                    }
                } else if (((Game.getTileAt(startX >> 8,
                        startY >> 8) & (~(63))) != 0) || ((startX
                        >> 8) <= (Game.cameraX - 20)) || ((startX >> 8) >= (Game.cameraX + 320 + 20)) || ((startY
                        >> 8) <= Game.scrollY) || ((startY >> 8) >= (Game.scrollY + 190))) {
                    break;
                }

                prevX = newX;
                prevY = newY;

            }

            if (useBlockClip != 0) {
                if (findActorAt(startX, startY)) {
                    break;
                }
            } else {
                Fighter p = player;

                if (p.mode != 1) {
                    int bx = p.fixedX;
                    int by = p.fixedY;

                    if (p.action == 195) bx += p.mirrorIfFlipped(8) << 8;

                    // The box is mirrored when facing left, so the x range runs from bx minus
                    // bodyBox[2] to bx minus bodyBox[0]. The bottom edge includes one extra pixel.
                    if (p.facingLeft ? ((startX
                            >= (bx - (p.bodyBox[2] << 8))) && (startX
                            <= (bx - (p.bodyBox[0] << 8))))
                            : (startX >= (bx + (p.bodyBox[0] << 8))) && (startX <= (bx + (p.bodyBox[2] << 8))))
                        if ((startY >= (by + (p.bodyBox[1] << 8))) && (startY <= (by + (p.bodyBox[3]
                                + 1 << 8)))) {
                            traceHitIndex = p.index;

                            break;
                        }
                }

                if (findActorAt(startX, startY)) {
                    break;
                }
            }

            startX += incX;
            startY += incY;
        }

        traceX = startX;
        traceY = startY;
    }

    /**
     * This returns true on the first enemy, in array order, whose state qualifies and whose
     * mirrored bodyBox box holds the point, and it stores that enemy's index in traceHitIndex. States
     * 68 and 92 qualify for any caster; the others qualify only when this actor is in state 7.
     */
    private boolean findActorAt(int x0, int y0) {
        boolean result = false;

        int useBlockClip = ((state) == 7 ? 1 : 0);

        for (int i = 0; i < enemyCount; i++) {
            Actor enemy = enemies[i];

            if ((((useBlockClip != 0)
                    && (((enemy.state == 9) && (enemy.animIndex
                    == -1))
                    || (enemy.state == 68)
                    || (enemy.state == 54)
                    || (enemy.state == 55)
                    || (enemy.state == 72)
                    || ((enemy.state == 78) && (enemy.phase == 0))
                    || (enemy.state == 84)
                    || (enemy.state == 102)))
                    || (enemy.state == 68) || (enemy.state == 92))
                    && (enemy.facingLeft ? ((x0
                    >= (enemy.fixedX - (enemy.bodyBox[2]
                    << 8))) && (x0
                    <= (enemy.fixedX - (enemy.bodyBox[0] << 8))))
                    : (x0 >= (enemy.fixedX + (enemy.bodyBox[0]
                    << 8))) && (x0
                    <= (enemy.fixedX + (enemy.bodyBox[2] << 8))))
                    && ((y0 >= (enemy.fixedY + (enemy.bodyBox[1]
                    << 8))) && (y0
                    <= (enemy.fixedY + (enemy.bodyBox[3] + 1 << 8))))) {
                traceHitIndex = enemy.index;

                result = true;

                break;
            }
        }

        return result;
    }

    /**
     * Receives broadcasts. Signal 1 alerts a state 5 action 6 trigger. Signal 49 sends a state 12
     * actor toward (x, y) when traceProjectile finds the line clear, unless it senses the player
     * within 10 pixels vertically.
     */
    void onSignal(int event, int x, int y, int senderIndex) {
        switch (event) {
        case 1:
            if ((state != 5) || (action != 6)) break;

            alertNearbyUnits();

            return;
        case 49:
            if (state == 12) {
                if (holdData[0] != 0) {
                    if (isNear(player)) break;
                }

                if (traceProjectile(posX, posY
                        + (bodyBox[1] + bodyBox[3]) / 2, x, y,
                        100) == 0) {
                    holdData[1] = senderIndex;

                    targetX2 = x;

                    targetY = y;

                    setPhase(4);
                }
            }
            return;
        default:
            return;
        }


    }

    /**
     * Sends signal to each other active actor that can take it and whose bounds overlap the
     * camera. Signal 1 also marks waiting state 47 actors on camera as acted.
     */
    public final void notifyNeighbors(int signal, int param) {
        for (int k = 0; k < enemyCount; k++) {
            Actor other;

            if ((other = enemies[k]) == this) {
                continue;

            }

            switch (signal) {
            case 1:
                if ((((other.state == 9)
                        && (((Enemy) other).mode != Enemy.MODE_BUSY))
                        || ((other.state == 5)
                        && (other.action == 6)))) {
                    if ((rectsOverlap(Game.cameraRect, other.bounds))) {
                        other.onSignal(signal, posX, posY, index);
                    }
                }

                if (other.state == 47) {
                    if (findRowOf(other.action, directionTable) == 0) {
                        if ((rectsOverlap(Game.cameraRect,
                                other.bounds))) {
                            other.acted = true;

                        }
                    }
                }
                break;
            case 49:
                if (((other.state == 12)
                        || (((other.state == 9)
                        && (((Enemy) other).mode != Enemy.MODE_BUSY))))) {
                    if ((rectsOverlap(Game.cameraRect, other.bounds))) {
                        other.onSignal(signal, posX, posY, index);
                    }
                }
                break;
            case 60:
                if ((other.state == 9)
                        && (((Enemy) other).mode != Enemy.MODE_BUSY)) {
                    if ((rectsOverlap(Game.cameraRect, other.bounds))) {
                        other.onSignal(signal, posX, posY, index);
                    }
                }
                break;
            default:
            }
        }
    }

    /**
     * Sets up a state 68 block: snaps it to the grid, keeps that spot as home, applies its
     * footprint and palette, and uses render mode 30 for actions 19 to 22.
     */
    void resetState() {
        snapToGrid();

        homeX = posX;
        homeY = posY;

        updateSprite();

        targetIndex = params[2] - 1;

        if ((action == 19) || (action == 20)
                || (action == 21)
                || (action == 22)) {
            mode = -30;
        }
    }

    /**
     * Derives the footprint kind in the low byte of flags from the action (2 for actions 1, 2 and
     * 8; 3 for 12; 4 for 20; 1 otherwise) and sets bit 0x100 for actions 7 and 8. A block with a
     * path starts hidden at home and follows it; otherwise params[0] 1 marks its footprint tiles.
     */
    private void updateSprite() {
        if (acted) return;

        flags = 0;

        switch (action) {
        case 1:
        case 2:
        case 8:
            flags |= 2;
            break;
        case 12:
            flags |= 3;
            break;
        case 20:
            flags |= 4;
            break;
        default:
            flags |= 1;
        }

        if ((action == 7) || (action == 8))
            flags |= 256;

        statusFlags = 0;
        visible = true;

        if (params[1] > -1) {
            visible = false;

            posX = homeX;
            posY = homeY;

            loadPath(1);

            Game.setTileFlags(posX - 20 + 1, posY - 40 + 1, 2, 2,
                    (byte) 64);

            setPhase(7);

            return;
        }

        if (params[0] == 1)
            if ((flags & 255) == 3)
                Game.setTileFlags(posX - 20 + 1, posY - 60 + 1, 3,
                        2, (byte) 64);
            else if ((flags & 255) == 4)
                Game.setTileFlags(posX - 40 + 1, posY - 60 + 1, 3,
                        4, (byte) 64);
            else
                Game.setTileFlags(posX - 20 + 1, posY - 40 + 1, 2,
                        2, (byte) 64);


        // A block restored in phase 2 settles through phase 3.
        if (phase == 2) {
            setPhase(3);

            return;
        }

        setPhase(0);
    }

    private void drawBody() {
        if ((flags & 255) == 3)
            Game.setTileFlags(posX - 20 + 1, posY - 60 + 1, 3, 2,
                    (byte) 0);
        else if ((flags & 255) == 4)
            Game.setTileFlags(posX - 40 + 1, posY - 60 + 1, 3, 4,
                    (byte) 0);
        else
            Game.setTileFlags(posX - 20 + 1, posY - 40 + 1, 2, 2,
                    (byte) 0);


    }

    final boolean canWalkFrom(int dir, int moveDir) {
        int reach = 0;

        boolean result = false;

        // Unless in phase 8, the slope comes from the current action
        if (phase != 8) {
            if ((action == 13) || (action == 17)
                    || (action == 15)) {
                moveDir = 1;
            } else if ((action == 14) || (action == 18)
                    || (action == 16)) {
                moveDir = -1;
            } else {
                moveDir = 0;
            }
        }

        // reach is how far ahead to probe: 42 when dir and moveDir agree, 4 or 2 when they differ,
        // and 0 when dir is 0.
        if (dir == 1) {
            if (moveDir == 1) {
                reach = 42;
            } else if (moveDir == -1) {
                reach = 4;
            }
        } else if (dir == -1) {
            if (moveDir == 1) {
                reach = 2;
            } else if (moveDir == -1) {
                reach = 42;
            }
        }

        // When moveDir is 0, neither branch runs and the result is false.
        if (moveDir == 1) {
            result = (getTileAtFacing(attackBox[2] + reach / 2,
                    attackBox[3] + 2, true) == 0) && (dir == 1);
            if (!result) {
                result = ((getTileAtFacing(attackBox[2] + reach / 2,
                        attackBox[3] + 20 + 2, true)
                        & (~(63))) == 0) && (dir == 1)
                        && ((flags & 3840) == 256);

                if (!result) {
                    result = (getTileAtFacing(attackBox[2] + reach / 2,
                            -42, true) & (~(63))) != 0;
                    if (!result) {
                        result = (getTileAtFacing(attackBox[2] + reach / 2,
                                attackBox[3] - 2, true) & (~(63))) != 0;
                    }

                }

                if (!result) {
                    if (reach <= 20) {
                        reach += 40;
                    }

                    for (int k = 0; k < enemyCount; k++) {
                        Actor object;

                        if (((object
                                = enemies[k]).state == 53)
                                || (object.state == 52)) {
                            if ((object.state != 53) || (posY >= object.posY))
                            {
                                if (pointInRect(
                                        (((posX + attackBox[2] + reach / 2)
                                                / 20 + 1) * 20),
                                        (posY + attackBox[3] - 2),
                                        object.areaBounds)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } else if (moveDir == -1) {
            result = (getTileAtFacing(attackBox[0] - reach / 2,
                    attackBox[3] + 2, true) == 0) && (dir == -1);
            if (!result) {
                result = ((getTileAtFacing(attackBox[0] - reach / 2,
                        attackBox[3] + 20 + 2, true)
                        & (~(63))) == 0) && (dir == -1)
                        && ((flags & 3840) == 256);

                if (!result) {
                    result = (getTileAtFacing(attackBox[0] - reach / 2,
                            -42, true) & (~(63))) != 0;
                    if (!result) {
                        result = (getTileAtFacing(attackBox[0] - reach / 2,
                                attackBox[3] - 2, true) & (~(63))) != 0;
                    }

                }

                if (!result) {
                    if (reach <= 20) {
                        reach += 40;
                    }

                    for (int k = 0; k < enemyCount; k++) {
                        Actor object;

                        if (((object
                                = enemies[k]).state == 53)
                                || (object.state == 52)) {
                            if ((object.state != 53) || (posY >= object.posY))
                            {
                                if (pointInRect(
                                        (((posX + attackBox[0] - reach / 2)
                                                / 20) * 20),
                                        (posY + attackBox[3] - 2),
                                        object.areaBounds)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * True when this block is on the player's row, within 40 pixels ahead of where the player
     * faces, and in a resting action; actions 7 and 8 also need a blocking tile 41 pixels below.
     */
    final boolean isAbovePlayer() {
        if ((posY <= player.posY)
                && ((posY + 20 + 1) > player.posY)) {
            if ((Math.abs(posX - player.posX) >= 40) || !(((!player.facingLeft)
                    && (posX > player.posX))
                    || ((player.facingLeft) && (posX
                    < player.posX)))) {
                return false;
            }

            if ((action == 0) || (action == 1)
                    || (action == 12)) {
                return true;
            }

            if ((action == 7) || (action == 8))
                return ((getTileAtFacing(0, 41, true)
                        & (~(63))) != 0);
        }
        return false;
    }

    /**
     * Tests contact with the player. Level 0 works only in actions 2 and 20 and checks standing on
     * top and pushing from the side. Level 1 checks the same two cases in any action, and level 2
     * adds side contact on the same row.
     */
    final boolean isHittingPlayer(int level) {
        // Footprint kinds 3 and 4 are 60 pixels tall; the other kinds are 40.
        int height = ((flags & 255) == 3 || (flags & 255) == 4 ? 60 : 40);

        if ((level == 0)
                && (action != 2) && (action != 20)) {
            return false;
        }

        // The player stands on top when this posY is height or height + 1 below the player's posY
        // and the two are within 20 pixels sideways.
        if (((posY - player.posY - height) == 0)
                || ((posY - player.posY - height) == 1)) {
            if ((Math.abs(posX - player.posX) < 20)) {
                return true;
            }
        }

        if (((player.posY + player.bodyBox[3]) > (posY + attackBox[1]))
                && ((player.posY + player.bodyBox[1]) < (posY + attackBox[3])))
            if ((player.action == 48) || (player.action == 47)
                    || (player.action == 46) || (player.action == -29)) {
                if ((!player.facingLeft)
                        && (Math.abs((posX - 20) - (player.posX
                        + player.bodyBox[2])) < 10)) {
                    return true;
                }
                if ((player.facingLeft)
                        && (Math.abs((player.posX - player.bodyBox[2])
                        - (posX + 20)) < 10)) {
                    return true;
                }
            }

        if (level == 0)
            return false;

        if (level <= 1)
            return false;

        if ((!player.facingLeft) && (posY
                <= player.posY) && ((posY + 20 + 1)
                > player.posY)) {
            if ((Math.abs((posX - 20) - (player.posX + player.bodyBox[2]))
                    < 10)) {
                return true;
            }
        }

        if ((player.facingLeft) && (posY
                <= player.posY) && ((posY + 20 + 1)
                > player.posY)) {
            if ((Math.abs((player.posX - player.bodyBox[2]) - (posX + 20))
                    < 10)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports that the block should fall: not in actions 7 or 8, no tile 6 under either bottom
     * corner, no vertical motion, and no blocking tile under either corner. A true result also
     * snaps the block to the grid.
     */
    private boolean checkEdgeDrop() {
        if ((action == 7) || (action == 8)) return false;

        if (((getTileAtFacing(attackBox[0] + 1, attackBox[3]
                + 1, true) == 6)
                || (getTileAtFacing(attackBox[2] - 1,
                attackBox[3] + 1, true) == 6))) {
            return false;
        }

        if ((velY == 0) && ((getTileAtFacing(
                attackBox[0] + 1,
                attackBox[3] + 1, true) & (~(63))) == 0)
                && ((getTileAtFacing(
                attackBox[2] - 1
                        - 1, attackBox[3]
                + 1, true) & (~(63))) == 0)) {
            snapToGrid();

            return true;
        }

        return false;
    }

    /**
     * Variant of the actor held in the player's counters[3][3], or -1 when nothing is held.
     */
    static int getPartnerIndex() {
        int action = -1;

        if ((player.counters[3][3] >= 0)) {
            action = sprites[player.counters[3][3]].variant;
        }

        return action;
    }



    /**
     * Throwable object: picked up on touch, then thrown, bouncing until it is slow.
     */
    final void updateAction() {
        updateScreenBounds();
        switch (phase) {
            case -1:
                if (counter > 0) {
                    counter--;
                    setPosition(posX, posY - counter);
                    if (counter == 0) {
                        setPhase(0);
                    }
                }
                break;
            case 0:
            case 3:
                // A touch, or a finished rise that leaves counter at 0 in phase 0, hands the
                // object to the player through counters[3].
                if (collidesWith(player) || (counter == 0 && phase == 0)) {
                    if (hasFlag(-2147483640)) {
                        if (variant == 1) {
                            Game.queueCommand(14, 79, 0, 0, 0, 0, 27, 1);
                        } else {
                            Game.queueCommand(14, 78, 0, 0, 0, 0, 27, 1);
                        }
                    }
                    Actor.player.counters[3][3] = index;
                    Actor.player.counters[3][0] = 1;
                    Game.playSfx(13);
                    setPhase(1);
                }
                break;
            case 2:
                {
                    int hitY;
                    if ((hitY = findNearbyHit(-bodyBox[1])) != -1 && canFire) {
                        int animLength = Game.sprites[11].getAnimLength(10);
                        Game.queueCommand(19, 11, 10, posX - Game.cameraX, hitY - Game.scrollY + 34, 0, animLength, 2);
                        canFire = false;
                    }
                }
                // Falls through to the wall and floor bounce of case 4.
            case 4:
                if (velX != 0 && (getTileAtFacing(bodyBox[2] + 1, 0, true) & 0xffffffc0) != 0) {
                    // Hitting a wall reverses horizontal speed and cuts it to a third: 3000
                    // becomes -1000.
                    velX /= -3;
                }
                if ((velY > 0 && (getTileAtFacing(0, bodyBox[3] + 1, true) & 0xffffffc0) != 0) || (velY < 0 && (getTileAtFacing(0, bodyBox[1] - 1, true) & 0xffffffc0) != 0)) {
                    if (phase == 2 && velY > 0) {
                        statusFlags = 2;
                        if (action != 7 && action != 8) {
                            Game.playSfx(24);
                        }
                    }
                    // A floor or ceiling reverses vertical speed and cuts it to a quarter, and
                    // cuts horizontal speed to a third.
                    velY /= -4;
                    velX /= 3;
                }
                // Below one pixel a step on both axes (256 fixed), the object stops and drops to
                // the ground. If it was thrown, it can be collected again and sends signal 49.
                if (velX <= 256 && velX >= -256 && velY <= 256 && velY >= -256) {
                    accelY = 0;
                    velY = 0;
                    velX = 0;
                    slideToCenter();
                    if (phase == 2) {
                        Actor.player.counters[3][3] = index;
                        setPhase(3);
                        notifyNeighbors(49, 2);
                    }
                }
                break;
            default:
                break;
        }
        moveWithCollision();
    }

    /**
     * Throws the object in counters[3][3] from its home along the player's aim. If the start tile
     * blocks, this actor enters phase 3 instead. Returns false when nothing is held.
     */
    final boolean tryMoveToTarget() {
        if (player.counters[3][3] == -1) {
            return false;
        }
        prepareMove();
        Actor actor;
        if (((actor = sprites[player.counters[3][3]]).getTileAtFacing(0, 0, true) & 0xffffffc0) == 0) {
            actor.setPhase(2);
            int newAction = 1;
            switch (actor.variant) {
                default:
                    break;
                case 1:
                    newAction = 8;
                    break;
            }
            actor.setAction(newAction);
            player.counters[3][3] = -1;
        } else {
            setPhase(3);
        }
        return true;
    }

    /**
     * Places the held object at (x, y), faced with the player, and starts its phase 4, unless that
     * tile blocks.
     */
    static boolean moveTargetTo(int x, int y) {
        Actor actor = sprites[player.counters[3][3]];
        if ((Game.getTileAt(x, y) & 0xffffffc0) == 0) {
            actor.homeX = x;
            actor.homeY = y;
            actor.facingLeft = player.facingLeft;
            actor.setPhase(4);
            return true;
        }
        return false;
    }

    /**
     * Launch speed is 8 times the aim angle's trig values, mirrored for facing, with gravity 512.
     */
    final void prepareMove() {
        Actor actor;
        (actor = sprites[player.counters[3][3]]).setPosition(actor.homeX, actor.homeY);
        actor.velX = 8 * mirrorIfFlipped(Game.getTrig(player.aimAngle, false));
        actor.velY = 8 * Game.getTrig(player.aimAngle, true);
        actor.accelY = 512;
    }

    /**
     * Keeps riders on a lift. Riders other than the player with a lower index are offset by the
     * direction of travel; the others sit 4 pixels above the lift's bottom edge.
     */
    private void updateFollowers() {
        for (int i = 0; i < capturedCount; i++) {
            if (capturedIds[i] == -1) {
                continue;
            }
            Actor actor;
            if ((actor = sprites[capturedIds[i]]) != player && actor.index <= index) {
                if (velY < 0) {
                    actor.setPosition(posX, posY - 9 + bodyBox[3]);
                    continue;
                }
                if (velY > 0) {
                    actor.setPosition(posX, posY + 1 + bodyBox[3]);
                    continue;
                }
            }
            actor.setPosition(posX, posY - 4 + bodyBox[3]);
        }
    }

    /**
     * Hits every active actor and the player that the attack box touches, with interaction 29 and
     * the given amount, sparing the index in holdData[0]. An empty attack box hits nothing.
     */
    private void notifyAllies(int amount) {
        updateHitBox();
        if (attackBox[2] == attackBox[0] && attackBox[3] == attackBox[1]) {
            return;
        }
        for (int k = 0; k < enemyCount; k++) {
            Actor actor;
            if ((actor = enemies[k]) == this || !collidesWithOffset(actor)) {
                continue;
            }
            if (holdData[0] != actor.index) {
                actor.onInteract(this, 29, amount);
            }
        }

        if (collidesWithOffset((Actor) (player))) {
            player.onInteract(this, 29, amount);
        }
    }

    /**
     * State 84 sweep: each step the angle moves and reverses past params[0], the action follows
     * how far the sensor leans, and a 380-pixel ray is cast. Seeing the player, or a phase 250
     * enemy crossed by the line, raises the alarm unless Game.debugMode is set.
     */
    private void wander() {
        if (phase == 1) {
            return;
        }
        statusFlags = 0;
        targetY = -1;
        targetX2 = -1;
        int hit = 0;
        // sweepAngle is an angle with 4 fraction bits. It sweeps by sweepStep and turns back
        // past params[0] << 4, so params[0] = 40 gives ±640, about ±40.
        sweepAngle += sweepStep;
        if (Math.abs(sweepAngle) > Math.abs(params[0] << 4)) {
            sweepStep = -sweepStep;
        }
        int abs;
        int step;
        // A lean of 35 or more uses action 1, 25 to 34 action 2, 15 to 24 action 3, and less than
        // 15 action 4. step picks the ray start offset.
        if ((abs = Math.abs(sweepAngle >> 4)) >= 35) {
            setAction(1);
            step = 3;
        } else if (abs >= 25 && abs < 35) {
            setAction(2);
            step = 2;
        } else if (abs >= 15 && abs < 25) {
            setAction(3);
            step = 1;
        } else {
            setAction(4);
            step = 0;
        }
        facingLeft = sweepAngle >> 4 < 0;
        int endX = posX + (380 * Game.getTrig(sweepAngle >> 4, true) >> 8);
        int endY = posY + (380 * Game.getTrig(sweepAngle >> 4, false) >> 8);
        int startX = posX + (facingLeft ? -angleTable[step << 1] : angleTable[step << 1]);
        int startY = posY + angleTable[(step << 1) + 1];
        castRay(startX << 8, startY << 8, endX << 8, endY << 8);
        if (traceHitIndex == ((Actor) player).index && ((Actor) player).mode != 1) {
            hit = 1;
        }
        targetX2 = (short) (traceX >> 8);
        targetY = (short) (traceY >> 8);
        int detected = (hit | (findTarget(10, startX, startY) != -1 ? 1 : 0)) & (!Game.debugMode ? 1 : 0);
        Game.queueCommand(2, 16711680, startX, startY, targetX2, targetY, 1, 0);
        if (detected != 0) {
            Game.raiseAlarm();
        }
    }

    private void startAlert() {
        setPhase(1);
        acted = true;
    }

    private void clearAlert() {
        phase = 0;
        acted = false;
    }

    /**
     * True if this actor touches the player, or an on-camera actor of state 9, 10, 11, 12 or 68.
     */
    boolean anyTargetNear() {
        boolean near = false;
        for (int i = 0; i < enemyCount; i++) {
            Actor actor;
            boolean isCandidate = (actor = enemies[i]).state == 9 || (actor.state == 12 || actor.state == 68 || actor.state == 10 || actor.state == 11);
            if (isCandidate && actor.isInScreen(Game.cameraX, Game.scrollY) && collidesWith(actor)) {
                near = true;
            }
        }

        if (collidesWith(player)) {
            near = true;
        }
        return near;
    }

    /**
     * State 95 steps. Phases 1 and 2 follow player actions and drop to phase 6 when player.flags
     * reaches 0, and phase 3 waits for its animation. Phase 4 flies until a wall, ceiling, floor
     * or enemy, phase 5 falls to the floor, and phase 6 rests with gravity 3000 unless all three
     * floor probes block.
     */
    private void updateState() {
        switch (phase) {
            case 1:
                if (animDone) {
                    setFlag(-2147483644);
                    setPhase(2);
                }
                if (player.flags <= 0) {
                    setPhase(6);
                }
                break;
            case 2:
                if (player.action == 231) {
                    setPhase(3);
                } else if (player.action == 230 && (Game.isKeyDown(3) && !facingLeft || Game.isKeyDown(4) && facingLeft)) {
                    facingLeft = !facingLeft;
                }

                if (player.flags <= 0) {
                    setPhase(6);
                }
                break;
            case 3:
                if (animDone) {
                    setPhase(4);
                }
                break;
            case 4:
                if (velX != 0
                        && ((getTileAtFacing(bodyBox[2] + 1, 0, true) & 0xffffffc0) != 0 || (getTileAtFacing(bodyBox[2] + 1, bodyBox[1], true) & 0xffffffc0) != 0 || (getTileAtFacing(bodyBox[2] + 1, bodyBox[3], true) & 0xffffffc0) != 0)) {
                    velX = 0;
                    setPhase(5);
                } else if (velY <= 0
                        && ((getTileAtFacing(bodyBox[2], bodyBox[1] - 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(0, bodyBox[1] - 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(bodyBox[0], bodyBox[1] - 1, true) & 0xffffffc0) != 0)) {
                    velX = 0;
                    setPhase(5);
                }
                // This landing test follows the wall and ceiling tests, so it still runs in a
                // frame where one of them called setPhase(5).
                if (velY >= 0
                        && ((getTileAtFacing(bodyBox[2], bodyBox[3] + 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(0, bodyBox[3] + 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(bodyBox[0], bodyBox[3] + 1, true) & 0xffffffc0) != 0)) {
                    velY = 0;
                    accelY = 0;
                    setPhase(6);
                }
                int hitIndex;
                // An enemy hit in flight takes interaction 35 with amount 100.
                if ((hitIndex = findTarget(12, 0, 0)) != -1) {
                    Enemy enemy;
                    (enemy = (Enemy) enemies2[hitIndex]).onInteract(this, 35, 100);
                    setPhase(5);
                }
                break;
            case 5:
                if (((getTileAtFacing(0, bodyBox[3] + 1, true) & 0xffffffc0) != 0) || (getTileAtFacing(bodyBox[2], bodyBox[3] + 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(bodyBox[0], bodyBox[3] + 1, true) & 0xffffffc0) != 0) {
                    velY = 0;
                    accelY = 0;
                    setPhase(6);
                }
                break;
            case 6:
                clearFlag(-2147483644);
                if (((getTileAtFacing(bodyBox[2], bodyBox[3] + 1, true) & 0xffffffc0) != 0) && (getTileAtFacing(0, bodyBox[3] + 1, true) & 0xffffffc0) != 0 && (getTileAtFacing(bodyBox[0], bodyBox[3] + 1, true) & 0xffffffc0) != 0) {
                    accelY = 0;
                } else {
                    accelY = 3000;
                }
                break;
            default:
                break;
        }
        counter++;
        moveWithCollision();
    }

    /**
     * State 12 watcher: it senses the player with its attack box, turns to it and chases it, and
     * in phase 0 heads for a visible variant 1 state 57 object in phase 3.
     */
    private void updateBehavior3() {
        updateTargetFlag();
        counter++;
        switch (phase) {
            case 0:
                if (collidesWith(player)) {
                    if ((getTileAtFacing(0, (bodyBox[1] + bodyBox[3]) / 2, true) & 0xffffffc0) == 0) {
                        setPhase(3);
                    }
                }
                if (holdData[0] != 0) {
                    if (collidesWith(player)) {
                        setPhase(3);
                    } else {
                        setPhase(1);
                    }
                } else {
                    for (int k = 0; k < enemyCount; k++) {
                        Actor actor;
                        if ((actor = enemies[k]) == this || actor.state != 57 || actor.variant != 1 || actor.phase != 3 || traceProjectile(posX, posY + (bodyBox[1] + bodyBox[3]) / 2, actor.posX, actor.posY, 100) != 0) {
                            continue;
                        }
                        holdData[1] = actor.index;
                        targetX2 = actor.posX;
                        targetY = actor.posY;
                        setPhase(4);
                    }
                    clearFlag(-2147483644);
                }
                break;
            case 1:
                if (holdData[0] != 0) {
                    if (collidesWith(player)) {
                        setPhase(3);
                    } else {
                        faceToward(player);
                        if (counter > 13) {
                            // The chase starts after 13 steps, and only when the player is within
                            // 10 pixels vertically; otherwise the counter is held.
                            if (isNear(player)) {
                                setPhase(2);
                            } else {
                                counter--;
                            }
                        }
                    }
                } else {
                    setPhase(0);
                }
                break;
            case 2:
                if (holdData[0] != 0 && collidesWith(player)) {
                    setPhase(3);
                } else if (holdData[0] == 0 || isNear(player) || Math.abs(player.posY - posY) < Math.abs(player.posX - posX)) {
                    if ((getTileAtFacing(bodyBox[2] + 8, (bodyBox[1] + bodyBox[3]) / 2, true) & 0xffffffc0) != 0 || (getTileAtFacing(bodyBox[2] + 8, bodyBox[3] - 10, true) & 0xffffffc0) != 0) {
                        setPhase(0);
                    }
                } else {
                    setPhase(1);
                }
                break;
            case 4:
                {
                    if (holdData[0] != 0 && isNear(player)) {
                        setPhase(1);
                    }
                    Actor actor = sprites[holdData[1]];
                    if (collidesWith(actor)) {
                        if (actor.variant == 1) {
                            setPhase(5);
                        } else {
                            setPhase(0);
                        }
                    }
                    break;
                }
            case 5:
                if (animDone) {
                    if (holdData[1] != -1) {
                        sprites[holdData[1]].setPhase(1);
                    }
                    holdData[1] = -1;
                    setPhase(0);
                }
                break;
            default:
                break;
        }
        moveWithCollision();
    }

    void updateTargetFlag() {
        // The dog's attack box is the box it senses the player with; as for the others that read
        // attackBox, it is taken from the current frame first.
        fillOffsetBounds();
        if (collidesWithOffset(player)) {
            holdData[0] = 1;
        } else {
            holdData[0] = 0;
        }
    }

    /**
     * Only vertical distance counts: within 10 pixels up or down.
     */
    private boolean isNear(Actor actor) {
        int dy = actor.posY - posY;
        int range = 10;
        int dist = 0;
        if ((((dist = dy) > 0) ? dist : -dy) <= range) {
            return true;
        }
        return false;
    }

    /**
     * True when the fighter is at least 10 pixels away and more than 10 pixels off this actor's
     * height at both its feet and its top, and Game.computeAngle puts it within 15 of 90 or 270.
     */
    final boolean canSee(Fighter fighter) {
        if (Game.introDone || Game.scaleFixed(fighter.posX - posX, fighter.posY - posY) < 10) {
            return false;
        }
        int dy = fighter.posY - posY;
        int dist = 0;
        if ((((dist = dy) > 0) ? dist : -dy) < 10 || ((dist = fighter.posY + fighter.bodyBox[1] - posY) > 0 ? dist : -dist) < 10) {
            return false;
        }
        int angle;
        if (Math.abs((angle = Game.computeAngle(fighter.posX - posX, fighter.posY + fighter.bodyBox[3] - (posY + bodyBox[1]))) - 90) < 15) {
            return true;
        }
        if (Math.abs((angle = Game.computeAngle(fighter.posX - posX, fighter.posY + fighter.bodyBox[1] - (posY + bodyBox[3]))) - 270) < 15) {
            return true;
        }
        return false;
    }

    /**
     * Both the fighter's top and its feet must be within range of this actor's top.
     */
    final boolean canReachWithin(boolean inFront, int range, Fighter fighter) {
        return inFront
                && Game.scaleFixed(posX - fighter.posX, (posY + bodyBox[1]) - (fighter.posY + fighter.bodyBox[1])) <= range
                && Game.scaleFixed(posX - fighter.posX, (posY + bodyBox[1]) - (fighter.posY + fighter.bodyBox[3])) <= range;
    }

    /**
     * Confirms a shot when a line from this actor's top to the fighter's feet, or to 10 pixels
     * below its top, is clear. For fighter action -29 with a timer running, the upper aim point
     * moves 40 pixels higher. With Game flag 4 set, the clear line is queued for drawing.
     */
    final boolean checkAndShoot(boolean canShoot, Fighter fighter) {
        int lowerY = fighter.posY + fighter.bodyBox[3];
        int upperY = (fighter.posY + fighter.bodyBox[1]) + 10;
        if (fighter.action == -29 && Game.isTimerRunning()) {
            upperY -= 40;
        }
        canShoot = canShoot && (traceProjectile(posX, posY + bodyBox[1], fighter.posX, lowerY, 100) == 0 || traceProjectile(posX, posY + bodyBox[1], fighter.posX, upperY, 100) == 0);
        if (canShoot && Game.hasFlag(4)) {
            if (traceProjectile(posX, posY + bodyBox[1], fighter.posX, lowerY, 100) == 0) {
                Game.queueCommand(2, 16711680, posX, posY + bodyBox[1], fighter.posX, lowerY, 1, 1);
            } else if (traceProjectile(posX, posY + bodyBox[1], fighter.posX, upperY, 100) == 0) {
                Game.queueCommand(2, 16711680, posX, posY + bodyBox[1], fighter.posX, upperY, 1, 1);
            }
        }
        return canShoot;
    }

    /**
     * State 12 reaches 620 and other states 0. An open overlay blocks the shot, and the line check
     * decides the rest.
     */
    boolean isInRange(Fighter fighter) {
        int range = 0;
        switch (state) {
            case 12:
                range = 620;
                break;
            default:
                break;
        }
        boolean inRange = canReachWithin(isInFrontOf(fighter), range, fighter);
        if (Game.isAnyOverlayOpen()) {
            inRange = false;
        }
        inRange = checkAndShoot(inRange, fighter);
        return inRange;
    }

    /**
     * State 46 pickup: the same rise as other pickups, then a touch or a finished rise collects
     * it.
     */
    private void updateHunt() {
        switch (phase) {
            case -1:
                if (counter > 0) {
                    counter--;
                    setPosition(posX, posY - counter);
                    if (counter == 0) {
                        setPhase(0);
                    }
                }
                break;
            case 0:
                if (collidesWith(player) || counter == 0) {
                    Game.queueCommand(14, 84, 0, 0, 0, 0, 27, 1);
                    Game.playSfx(13);
                    // Only the first trigger, while Game.difficulty is 0, starts the Game.phase 3
                    // sequence. Later triggers go straight to action 1. collectedCount counts all
                    // triggers.
                    if (Game.difficulty == 0) {
                        Game.difficulty = 1;
                        Game.phase = 3;
                        setAction(1);
                        setPhase(2);
                    } else {
                        setPhase(1);
                        resetState2();
                        acted = true;
                    }
                    Game.collectedCount++;
                }
                break;
            case 2:
                if (Game.phase == 0) {
                    setPhase(1);
                    resetState2();
                    acted = true;
                }
                break;
            default:
                break;
        }
        moveWithCollision();
    }

    /**
     * addActive puts actors into enemies2 when this is true; here that is only state 9.
     */
    boolean isTargetable() {
        return state == 9;
    }

    boolean isVulnerable() {
        return true;
    }

    boolean isDead() {
        return false;
    }
}
