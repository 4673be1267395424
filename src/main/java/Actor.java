import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Actor {
    /** Render-order mode; 0 means "use the default from frameDataC", negative values are sticky. */
    int mode;
    int subMode;
    private boolean active;
    private static int frameCounter;
    /** Number of actors read from the level data. */
    static int count;
    static Actor[] sprites;
    /** Spawn-time descriptor row of each actor, dataWidth shorts per actor. */
    private static short[][] frameTable;
    /** Every actor that is active this frame. */
    static Actor[] enemies;
    static int enemyCount;
    /** Active actors that can be targeted. */
    static Actor[] enemies2;
    static int spawnCount;
    /** Render bucket for mode 10. */
    private static Actor[] projectiles;
    private static int layer10Count;
    /** Render bucket for mode 30 and any unknown mode. */
    private static Actor[] items;
    private static int activeCount;
    /** Render bucket for mode 50. */
    private static Actor[] effects;
    private static int dropCount;
    /** Render bucket for mode 70. */
    private static Actor[] bullets;
    private static int cursor;
    /** Render bucket for mode 90. */
    private static Actor[] layer90Sprites;
    private static int cameraX2;
    /** Render bucket for mode 100. */
    private static Actor[] bullets2;
    private static int layer100Count;
    private static byte[] flagTable;
    private static byte[] animTable;
    /** Default render-order mode per actor state. */
    private static byte[] frameDataC;
    /** Length of each of the three per-state tables. */
    private static int bufferSize;
    static Fighter player;
    /** Number of shorts in one descriptor row. */
    private static int dataWidth = 9;
    int index;
    int state;
    int animFrame2;
    private int animIndex2;
    int action;
    int prevAction;
    int nextState;
    int posX;
    int fixedX;
    int posY;
    int fixedY;
    int[] bounds = new int[4];
    /** Bounding box taken from the descriptor row. */
    private int[] spawnBounds = new int[4];
    int[] params;
    int phase2;
    int targetIndex;
    int timer;
    int counter;
    int offsetX;
    int offsetY;
    boolean flipped;
    private int holdTimer;
    int linkedIndex = -1;
    int[] bounds2 = new int[4];
    int[] animFrames;
    private int[] savedValues;
    boolean acted;
    PathNode pathNode;
    int animFrame;
    int frameDelay;
    boolean grounded;
    boolean visible = true;
    int phase;
    int actionType;
    boolean reversed;
    int moveX;
    int moveY;
    int moveSpeed;
    private int animIndex;
    private int blinkTimer = 0;
    /** Scratch rectangle: left, top, right, bottom. */
    private static int[] inputBuffer = new int[4];
    int animAction;
    int originX;
    int originY;
    int[] bounds3 = new int[4];
    int[] areaBounds = new int[4];
    private static int[][] directionTable = {{0, 15, 12}, {1, 16, 13}};
    private int activeSlot;
    private int animEnd;
    private static int[][] directionTable2 = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    private int attackOffset;
    boolean triggered = false;
    int targetX = -1;
    int targetY2 = -1;
    int targetX2;
    int targetY;
    private int distance;
    int dirIndex;
    int actionType2 = -1;
    private int allyTargetId;
    boolean finished;
    boolean captured = false;
    static int sharedX;
    static int sharedY;
    static int sharedState;
    private boolean blinking = false;
    private static int[] capturedIds = new int[10];
    private static int capturedCount;
    private int chaseRange;
    private int attackRange;
    private static int[] angleTable = {0, 6, 3, 6, 5, 6, 6, 6};
    private int boxWidth;
    private int frameCounter2;
    private int delayCount;

    static void loadSprites() throws IOException {
        // The read order is fixed: actor count, one skipped short, then per actor its type, a byte
        // holding the parameter count, dataWidth shorts of descriptor, and that many parameter
        // shorts. count and frameCounter start equal.
        count = frameCounter = Game.dataStream.readShort();
        Game.dataStream.readShort();
        frameTable = new short[count][dataWidth];
        sprites = new Actor[count];
        enemies = new Actor[100];
        enemies2 = new Actor[100];
        items = new Actor[100];
        effects = new Actor[100];
        bullets = new Actor[100];
        layer90Sprites = new Actor[100];
        projectiles = new Actor[100];
        bullets2 = new Actor[100];
        // Type 7 is the player, type 9 an enemy, everything else a plain actor.
        for (int spriteIndex = 0; spriteIndex < frameCounter; spriteIndex++) {
            Actor actor;
            short type;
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
                frameTable[actor.index][col] = Game.dataStream.readShort();
            }
            actor.params = new int[paramCount];
            for (int col = 0; col < paramCount; col++) {
                actor.params[col] = Game.dataStream.readShort();
            }
        }
        // One short between the actor records and the end is skipped.
        Game.dataStream.readShort();
        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            switch (sprites[spriteIndex].state) {
                case 7:
                    sprites[spriteIndex].animFrames = new int[30];
                    continue;
                case 9:
                    sprites[spriteIndex].animFrames = new int[26];
                    continue;
            }
            // Animation frame buffer sizes: 30 entries for the player, 26 for enemies, 25 for
            // everything else.
            sprites[spriteIndex].animFrames = new int[25];
        }
    }

    static void releaseSprites() {
        Game.clearObjectTable(sprites);
        sprites = null;
        Game.clearShortTable(frameTable);
        frameTable = null;
        Game.clearObjectTable(enemies);
        enemies = null;
        Game.clearObjectTable(enemies2);
        enemies2 = null;
        Game.clearObjectTable(items);
        items = null;
        Game.clearObjectTable(effects);
        effects = null;
        Game.clearObjectTable(bullets);
        bullets = null;
        Game.clearObjectTable(layer90Sprites);
        layer90Sprites = null;
        if (player != null) {
            Game.clearIntTable(player.counters);
            Game.unloadUnused(player.prevItemCounts);
            player = null;
        }
        Game.clearObjectTable(projectiles);
        projectiles = null;
        Game.clearObjectTable(bullets2);
        bullets2 = null;
        count = 0;
        frameCounter = 0;
        // Zeroing the list counters makes the update and draw loops over the lists iterate
        // nothing.
        resetLists();
    }

    /**
     * Rebuilds the active lists: every actor that is on screen and allowed to
     * step is registered, the others are dropped.
     */
    static void updateSprites(int cameraRight, int cameraBottom) {
        // The camera arguments are not read; visibility comes from Game.viewRect.
        resetLists();
        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            Actor actor;
            // isVisibleNow is evaluated before shouldStep. A flag that shouldStep sets this
            // rebuild therefore only forces visibility from the next rebuild on.
            if ((actor = sprites[spriteIndex]).isVisibleNow() && actor.shouldStep()) {
                addActive(actor);
            } else {
                actor.clearQueued();
            }
        }
    }

    static void loadTables() throws IOException {
        // The table length is read as a signed byte, so it must be 0 to 127. Every actor state
        // used with frameDataC must be below it.
        animTable = new byte[bufferSize = Game.dataStream.readByte()];
        frameDataC = new byte[bufferSize];
        flagTable = new byte[bufferSize];
        Game.dataStream.read(animTable);
        Game.dataStream.read(frameDataC);
        Game.dataStream.read(flagTable);
    }

    /**
     * Returns the render-order mode. A positive mode is used once and then
     * cleared; a negative one stays and is returned as its absolute value.
     */
    int consumeMode() {
        // A positive mode is spent here, and addActive is the caller during each rebuild. A
        // one-shot mode therefore places the actor in one bucket for one rebuild, and the next
        // rebuild falls back to frameDataC.
        if (mode == 0) {
            return frameDataC[state];
        } else {
            Actor actor = this;
            if (mode < 0) {
                return -actor.mode;
            } else {
                int tmp = actor.mode;
                actor.mode = 0;
                return tmp;
            }
        }
    }

    /** Returns the current mode without modifying it. */
    int peekMode() {
        // Unlike consumeMode, this leaves a one-shot mode in place, so queries do not spend it.
        if (mode == 0) {
            return frameDataC[state];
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
        // Because 70 is positive, it lasts for a single rebuild only; after that consumeMode
        // clears it back to 0.
        mode = 70;
    }

    /** Stores the given mode negated, so that consumeMode keeps returning it. */
    final void setTimer(int delay) {
        // A negative mode survives every rebuild until mode is assigned again.
        mode = -delay;
    }

    static void runUpdate() {
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            (enemies[enemyIndex]).updateAi();
        }
        // The player is never in the active lists, so it is updated separately after every active
        // actor.
        player.updateAi();
    }

    static void drawLayer100(Graphics graphics, int cameraX, int cameraY) {
        for (int bulletIndex = 0; bulletIndex < layer100Count; bulletIndex++) {
            bullets2[bulletIndex].render(graphics, cameraX, cameraY);
        }
    }

    /** Draws the render buckets back to front, placing the player by its mode. */
    static void drawLayers(Graphics graphics, int cameraX, int cameraY) {
        // Buckets are drawn in the order 90, 70, 50, 30, 10, so lower modes end up on top. Mode
        // 100 is drawn only by drawLayer100.
        for (int spriteIndex = 0; spriteIndex < cameraX2; spriteIndex++) {
            layer90Sprites[spriteIndex].render(graphics, cameraX, cameraY);
        }
        // The player is drawn only when its mode is exactly 1, 2, 3 or 4, at the matching slot
        // between buckets. Any other mode leaves it out of this pass.
        if (((Actor) player).mode == 1) {
            player.render(graphics, cameraX, cameraY);
        }
        for (int bulletIndex = 0; bulletIndex < cursor; bulletIndex++) {
            bullets[bulletIndex].render(graphics, cameraX, cameraY);
        }
        if (((Actor) player).mode == 2) {
            player.render(graphics, cameraX, cameraY);
        }
        for (int effectIndex = 0; effectIndex < dropCount; effectIndex++) {
            effects[effectIndex].render(graphics, cameraX, cameraY);
        }
        if (((Actor) player).mode == 3) {
            player.render(graphics, cameraX, cameraY + (player.action != 156 && player.action != 155 ? 0 : 0));
        }
        for (int itemIndex = 0; itemIndex < activeCount; itemIndex++) {
            items[itemIndex].render(graphics, cameraX, cameraY);
        }
        if (((Actor) player).mode == 4) {
            player.render(graphics, cameraX, cameraY);
        }
        for (int projIndex = 0; projIndex < layer10Count; projIndex++) {
            projectiles[projIndex].render(graphics, cameraX, cameraY);
        }
    }

    /**
     * Copies each actor's descriptor row into its live fields and counts the
     * actors of state 69, then lets every actor enter its state.
     */
    static void applyData() {
        for (int spriteIndex = 0; spriteIndex < frameCounter; spriteIndex++) {
            Actor actor = sprites[spriteIndex];

            actor.animFrame2 = frameTable[actor.index][0];
            actor.animIndex2 = frameTable[actor.index][1];
            actor.animAction = actor.action = frameTable[actor.index][2];
            actor.posX = frameTable[actor.index][3];
            actor.posY = frameTable[actor.index][4];
            actor.setPosition(actor.posX, actor.posY);
            actor.spawnBounds[0] = frameTable[actor.index][5];
            actor.spawnBounds[1] = frameTable[actor.index][6];
            actor.spawnBounds[2] = frameTable[actor.index][7];
            actor.spawnBounds[3] = frameTable[actor.index][8];

            // focusIndex keeps only the first state-69 actor if it was -1 on entry. focusCount is
            // only added to here, never reset.
            if (actor.state == 69) {
                if (Game.focusIndex == -1) {
                    Game.focusIndex = spriteIndex;
                }
                Game.focusCount++;
            }
        }

        // All descriptor rows and positions are applied before any enterState call, so every actor
        // starts from its spawn data.
        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            Actor actor;
            (actor = sprites[spriteIndex]).enterState();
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
        for (int ii = 0; ii < spawnCount; ii++) {
            Enemy enemy;
            // The cast comes before the state check, so every entry in enemies2 must be an Enemy.
            if ((enemy = (Enemy) enemies2[ii]).state == 9) {
                switch (criteria) {
                    case 10:
                        if (enemy.phase == 250) {
                            int targetX = targetX2;
                            int targetY = this.targetY;
                            int[] rectBounds = enemy.areaBounds;
                            int targetY1 = targetY;
                            int targetX1 = targetX;
                            int sourceY1 = sourceY;
                            int sourceX1 = sourceX;
                            boolean anyIntersect;
                            // An endpoint inside the rectangle is a hit with no further test.
                            // Otherwise the segment's bounding box must overlap the rectangle
                            // before the side test runs.
                            if (pointInRect(sourceX, sourceY1, rectBounds) ||
                                    pointInRect(targetX1, targetY1, rectBounds)) {
                                anyIntersect = true;
                            } else {
                                // Bounding box of the segment first, then the side of the line each corner lies on.
                                inputBuffer[0] = sourceX1 < targetX1 ? sourceX1 : targetX1;
                                inputBuffer[1] = sourceY1 < targetY1 ? sourceY1 : targetY1;
                                inputBuffer[2] = sourceX1 > targetX1 ? sourceX1 : targetX1;
                                inputBuffer[3] = sourceY1 > targetY1 ? sourceY1 : targetY1;
                                if (!rectsOverlap(inputBuffer, rectBounds)) {
                                    anyIntersect = false;
                                } else {
                                    // Each term is a cross product telling which side of the
                                    // source-to-target line one rectangle corner lies on: e12
                                    // top-left, e13 bottom-left, e24 top-right, e34 bottom-right.
                                    // The line meets the rectangle unless all four are strictly on
                                    // one side. For source (0,0), target (10,10) and rect
                                    // [4,0,6,2] the values are 40, 20, 60 and 40, all positive, so
                                    // there is no hit even though the bounding boxes overlap.
                                    int e12 = (targetY1 - sourceY1) * (rectBounds[0] - sourceX1) - (targetX1 - sourceX1) * (rectBounds[1] - sourceY1);
                                    int e13 = (targetY1 - sourceY1) * (rectBounds[0] - sourceX1) - (targetX1 - sourceX1) * (rectBounds[3] - sourceY1);
                                    int e24 = (targetY1 - sourceY1) * (rectBounds[2] - sourceX1) - (targetX1 - sourceX1) * (rectBounds[1] - sourceY1);
                                    int e34 = (targetY1 - sourceY1) * (rectBounds[2] - sourceX1) - (targetX1 - sourceX1) * (rectBounds[3] - sourceY1);
                                    anyIntersect =
                                            e12 <= 0 || e13 <= 0 || e24 <= 0 || e34 <= 0 ?
                                                    e12 >= 0 || e13 >= 0 || e24 >= 0 || e34 >= 0 : false;
                                }
                            }
                            if (anyIntersect) bestIndex = ii;
                        }
                        break;
                    case 11:
                        if (pointInRect(enemy.posX, enemy.posY, bounds) && enemy.phase == 70) {
                            bestIndex = ii;
                        }
                        break;
                    case 12:
                        if (collidesWith(enemy) && enemy.phase != 70) {
                            bestIndex = ii;
                        }
                        break;
                    case 13:
                        if (enemy.aiState == 0 && enemy.phase == 253) {
                            bestIndex = ii;
                        }
                        break;
                    case 14: {
                        int vDist;
                        if (rectsOverlap(Game.viewRect, enemy.areaBounds) && enemy.phase != 70 && enemy.action != 50
                                && ((vDist = enemy.posY - posY) > 0 ? vDist : -vDist) <= 10 && isInFrontOf(enemy)) {
                            bestIndex = ii;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // The scan stops at the first match, so the lowest index in enemies2 wins.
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
        for (int ii = 0; ii < spawnCount; ii++) {
            if ((actor = enemies2[ii]).state != 9) {
                continue;
            }
            boolean hit = false;
            switch (criteria) {
                case 0:
                    // Criteria 0 tests areaBounds, while 1 and 2 test bounds.
                    if (rectsOverlap(Game.viewRect, actor.areaBounds) && actor.phase != 70 && ((Enemy) actor).target != null) {
                        hit = true;
                    }
                    break;
                case 1:
                    if (rectsOverlap(Game.viewRect, actor.bounds) && actor.phase != 70) {
                        hit = true;
                    }
                    break;
                case 2:
                    if (rectsOverlap(Game.viewRect, actor.bounds) && actor.phase == 70) {
                        hit = true;
                    }
            }
            if (hit) hitCount++;
        }
        return hitCount;
    }

    /** Registers an actor as active and puts it in the render bucket of its mode. */
    private static void addActive(Actor actor) {
        Actor var1 = actor;
        actor.active = true;
        // Every bucket and list holds at most 100 entries. Registering more active actors in one
        // rebuild throws ArrayIndexOutOfBoundsException.
        enemies[enemyCount++] = var1;
        if (var1.isTargetable()) {
            enemies2[spawnCount++] = var1;
        }
        // This call consumes a one-shot mode, so each actor must be registered at most once per
        // rebuild.
        switch (var1.consumeMode()) {

            case 10:
                projectiles[layer10Count++] = var1;
                return;

            case 30:
                items[activeCount++] = var1;
                return;

            case 50:
                effects[dropCount++] = var1;
                return;

            case 70:
                bullets[cursor++] = var1;
                return;

            case 90:
                layer90Sprites[cameraX2++] = var1;
                return;

            case 100:
                bullets2[layer100Count++] = var1;
                return;
            default:
                items[activeCount++] = var1;
        }
    }

    private static void resetLists() {
        enemyCount = 0;
        spawnCount = 0;
        layer10Count = 0;
        activeCount = 0;
        cameraX2 = 0;
        dropCount = 0;
        cursor = 0;
        layer100Count = 0;
        Fighter.soundEnabled = true;
        Fighter.cameraEnabled = true;
        Game.hasOverlay = false;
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
            // State 7 is the player, which is handled after the loop.
            if ((actor = sprites[spriteIndex]).state == 7) {
                continue;
            }

            boolean inLevel = containsIndex(levelIndices, levelCount, spriteIndex) && actor.animIndex != -1;

            // A listed state-120 actor is parked instead of registered. Phase 4 makes shouldStep
            // refuse it from then on, and because it is not active it gets no update this frame.
            if (inLevel && actor.state == 120 && Game.cameraTargetX == 2) {
                actor.acted = true;
                actor.phase2 = 4;
                actor.clearFlag(-2147483644);
            } else {
                boolean activate = false;
                if (!inLevel) {
                    if (actor.isVisibleNow() && actor.shouldStep()) {
                        // A visible, stepping state-4 actor is still left inactive in this mode,
                        // unlike in updateSprites.
                        if (actor.state != 4) {
                            activate = true;
                        }
                    } else {
                        actor.clearQueued();
                    }
                }

                if (inLevel || activate) {
                    // Listed actors skip isVisibleNow, so their hit box is refreshed here before
                    // registration.
                    actor.updateHitBox();
                    addActive(actor);
                }
            }
        }

        for (int activeIndex = 0; activeIndex < enemyCount; activeIndex++) {
            Actor ap = Actor.enemies[activeIndex];
            // Membership is checked again for each active actor. Listed ones get the full update,
            // and the others only get the AI update.
            boolean inLevel = containsIndex(levelIndices, levelCount, ap.index) && ap.animIndex != -1;

            if (inLevel) {
                ap.update();
            } else {
                ap.updateAi();
            }
        }

        // The player is skipped while the lists are built and always updated last. It gets the AI
        // update normally and the full update after game over.
        if (!Game.gameOver) {
            player.updateAi();
        } else {
            player.update();
        }
    }

    /** Starts the animation of every listed actor, passing its position in the list. */
    static void setFrames(short[] level, byte levelType) {
        // Every entry must be a valid index into sprites; the slot passed is the actor's position
        // in the list.
        for (int slot = 0; slot < levelType; slot++) {
            short spriteId = level[slot];
            Actor actor;
            (actor = Actor.sprites[spriteId]).startAnimation(slot);
        }
    }

    static void setStates(short[] level, byte levelType, boolean init) {
        for (int slot = 0; slot < levelType; slot++) {
            short spriteId = level[slot];
            Actor actor;
            (actor = sprites[spriteId]).finishAction(false, init);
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

    private boolean isVisibleNow() {
        // The hit box is refreshed first so that the view-overlap test uses the current position.
        updateHitBox();
        // The player is never put in a render bucket; drawLayers places it separately through its
        // mode.
        if (state == 7) {
            return false;
        }
        // The force-visible flag is checked before the force-hidden flag, so an actor with both
        // set counts as visible.
        if (hasFlag(-2147483644)) {
            return true;
        }
        if (hasFlag(-2147483646)) {
            return false;
        }
        if (rectsOverlap(Game.viewRect, bounds)) {
            return true;
        }

        return false;
    }

    private boolean shouldStep() {
        // Phase 4 never steps, phases 1 and 3 always step, phase 2 steps, and every other phase
        // stays inactive.
        if (phase2 == 4) {
            return false;
        }
        // The states handled below also set the force-visible flag, which keeps them active off
        // screen on later rebuilds. For state 5 this happens for every action except 3, 11 and
        // unlisted ones.
        if (phase2 == 1 || phase2 == 3) {
            switch (state) {
                case 4: {
                    Actor actor = this;
                    setFlag(-2147483644);
                    return true;
                }
                case 5: {
                    Actor actor = this;
                    boolean b = true;
                    switch (actor.action) {
                        case 1:
                            actor.setFlag(-2147483644);
                            break;
                        case 2:
                            actor.setFlag(-2147483644);
                            break;
                        case 3:
                        case 11:
                            break;
                        case 4:
                            actor.setFlag(-2147483644);
                            break;
                        case 5:
                            actor.setFlag(-2147483644);
                            break;
                        case 6:
                        case 7:
                        case 8:
                            actor.setFlag(-2147483644);
                            break;
                        default:
                            b = false;
                            break;
                    }

                    boolean flagged = b;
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

                // This falls through to default, so state 68 steps whether or not the flag is set.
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

    private void clearQueued() {
        if (!active) {
            return;
        }
        // Only the active flag changes; list contents are rebuilt by the next resetLists.
        active = false;
    }

}
