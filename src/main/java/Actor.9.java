class Actor {

    int kind;
    int subKind;
    private boolean marked;
    private static int frameCounter;

    static Actor[] sprites;
    private static short[][] frameTable;
    static Actor[] enemies;
    static int enemyCount;
    static Actor[] enemies2;
    static int spawnCount;
    private static Actor[] projectiles;
    private static Actor[] items;
    private static int activeCount;
    private static int cameraX2;
    private static Actor[] bullets;
    private static Actor[] bullets2;
    private static byte[] flagTable;
    private static byte[] animTable;
    private static byte[] frameDataC;
    static Fighter player;
    int index;

    int state;

    int action;
    int nextState;

    int posX;
    int posY;
    int[] params;
    int velX;
    int velY;
    int accelY;
    int flags;
    boolean facingLeft;
    private int holdTimer;
    int[] bounds2 = new int[4];
    int[] animFrames;

    private int[] holdData;

    boolean acted;
    Sprite animator;
    int statusFlags;
    boolean active2;
    int phase;
    int variant;
    int homeX;
    int homeY;
    int counter;
    int[] bounds3 = new int[4];
    int targetX2;
    int targetY;
    private int distance;

    private int allyTargetId;

    boolean blocked;

    static int cameraX, cameraY;
    static int cameraZoom;

    private boolean canFire = false;

    private static int[] capturedIds = new int[10];
    private static int capturedCount;

    private int chaseRange;

    private int attackRange;
    private static int[] angleTable = {0, 6, 3, 6, 5, 6, 6, 6};
    private int boxWidth;

    private int blinkTimer;

    final void updateAction() {
        updateScreenBounds();
        switch (phase) {
            case -1:
                // counter falls by one each frame and the actor rises by the new value. From 5 it
                // moves 4+3+2+1+0 = 10 pixels, then switches to action 0.
                if (counter > 0) {
                    counter--;
                    setPosition(posX, posY - counter);
                    if (counter == 0) {
                        setAction(0);
                    }
                }
                break;
            case 0:
            case 3:
                // Phase 3 reacts only to touching the player. Phase 0 also reacts when counter is
                // already 0.
                if (collidesWith(player) || (counter == 0 && phase == 0)) {
                    if (hasFlag(-2147483640)) {
                        if (variant == 1) {
                            Game.queueCommand(14, 79, 0, 0, 0, 0, 27, 1);
                        } else {
                            Game.queueCommand(14, 78, 0, 0, 0, 0, 27, 1);
                        }
                    }
                    // counters[3][3] holds the index of the actor the player holds, with -1
                    // meaning none. The other methods index sprites with it directly.
                    Actor.player.counters[3][3] = index;
                    Actor.player.counters[3][0] = 1;
                    Game.playSfx(13);
                    setAction(1);
                }
                break;
            case 2:
                {
                    int hitY;
                    // canFire is cleared after one spawn, so the effect is queued at most once
                    // each time it is set true. findNearbyHit returns -1 when nothing is found.
                    if ((hitY = findNearbyHit(-bounds3[1])) != -1 && canFire) {
                        Sprite sprite;
                        int j = (sprite = Game.sprites[11]).getFrame(10);
                        Game.queueCommand(19, 11, 10, posX - Game.cameraX, hitY - Game.scrollY + 34, 0, j, 2);
                        canFire = false;
                    }
                }
                // 繼續執行 case 4 的碰撞反彈
            case 4:
                // A tile blocks when any bit above its low six is set; the low six bits never
                // count. Every probe in this class uses the same mask.
                if (velX != 0 && (getTileAtFacing(bounds3[2] + 1, 0, true) & 0xffffffc0) != 0) {
                    // Bouncing off a wall reverses velX and keeps a third of it, so 900 becomes
                    // -300. Integer division rounds toward zero, so small speeds fall to 0.
                    velX /= -3;
                }
                if ((velY > 0 && (getTileAtFacing(0, bounds3[3] + 1, true) & 0xffffffc0) != 0) || (velY < 0 && (getTileAtFacing(0, bounds3[1] - 1, true) & 0xffffffc0) != 0)) {
                    if (phase == 2 && velY > 0) {
                        statusFlags = 2;
                        if (action != 7 && action != 8) {
                            Game.playSfx(24);
                        }
                    }
                    // Floor and ceiling hits reverse velY at a quarter, so 1000 becomes -250, and
                    // cut velX to a third as friction.
                    velY /= -4;
                    velX /= 3;
                }
                // Once both components are within ±256 the actor counts as at rest. It stops,
                // snaps to centre, and from phase 2 becomes the player's held actor.
                if (velX <= 256 && velX >= -256 && velY <= 256 && velY >= -256) {
                    accelY = 0;
                    velY = 0;
                    velX = 0;
                    slideToCenter();
                    if (phase == 2) {
                        Actor.player.counters[3][3] = index;
                        setAction(3);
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
     * Returns false when nothing is held. The -1 check must come before prepareMove, which indexes
     * sprites with that slot. The slot is cleared only when the launch tile is free; otherwise
     * this actor goes to action 3 and the slot stays.
     */
    final boolean tryMoveToTarget() {
        if (player.counters[3][3] == -1) {
            return false;
        }
        prepareMove();
        Actor actor;
        if (((actor = sprites[player.counters[3][3]]).getTileAtFacing(0, 0, true) & 0xffffffc0) == 0) {
            actor.setAction(2);
            int i = 1;
            switch (actor.variant) {
                default:
                    break;
                case 1:
                    i = 8;
                    break;
            }
            actor.setAction2(i);
            player.counters[3][3] = -1;
        } else {
            setAction(3);
        }
        return true;
    }

    /**
     * Requires counters[3][3] to be a valid index. On a blocked tile nothing is changed and false
     * is returned.
     */
    static boolean moveTargetTo(int i, int j) {
        Actor actor = sprites[player.counters[3][3]];
        if ((Game.getTileAt(i, j) & 0xffffffc0) == 0) {
            actor.homeX = i;
            actor.homeY = j;
            actor.facingLeft = player.facingLeft;
            actor.setAction(4);
            return true;
        }
        return false;
    }

    final void prepareMove() {
        Actor actor;
        (actor = sprites[player.counters[3][3]]).setPosition(actor.homeX, actor.homeY);
        // Launch speed is 8 times the aim trig value, with x mirrored when flipped. accelY 512
        // then pulls the shot down.
        int j = 8 * mirrorIfFlipped(Game.getTrig(player.aimAngle, false));
        actor.velX = j;
        int i = 8 * Game.getTrig(player.aimAngle, true);
        actor.velY = i;
        actor.accelY = 512;
    }

    /**
     * Followers with an index at or below this one ride 9 above the foot line when rising and 1
     * below when falling. All others, and the player, sit 4 above it. Slots holding -1 are
     * skipped.
     */
    private void updateFollowers() {
        for (int i = 0; i < capturedCount; i++) {
            if (capturedIds[i] == -1) {
                continue;
            }
            Actor actor;
            if ((actor = sprites[capturedIds[i]]) != player && actor.index <= index) {
                if (velY < 0) {
                    actor.setPosition(posX, posY - 9 + bounds3[3]);
                    continue;
                }
                if (velY > 0) {
                    actor.setPosition(posX, posY + 1 + bounds3[3]);
                    continue;
                }
            }
            actor.setPosition(posX, posY - 4 + bounds3[3]);
        }
    }

    /**
     * A zero-size hit box hits nothing. holdData[0] names one actor index that is never hit. The
     * player is tested separately because it is not in enemies.
     */
    private void notifyAllies(int i) {
        refreshHitBox();
        if (bounds2[2] == bounds2[0] && bounds2[3] == bounds2[1]) {
            return;
        }
        for (int k = 0; k < enemyCount; k++) {
            Actor actor;
            if ((actor = enemies[k]) == this || !collidesWithOffset(actor)) {
                continue;
            }
            if (holdData[0] != actor.index) {
                actor.onHitBy(this, 29, i);
            }
        }

        if (collidesWithOffset((Actor) (player))) {
            player.onHitBy(this, 29, i);
        }
    }

    private void wander() {
        if (phase == 1) {
            return;
        }
        statusFlags = 0;
        targetY = -1;
        targetX2 = -1;
        int hit = 0;
        // chaseRange is an angle with 4 fraction bits. It sweeps by attackRange and turns back
        // past params[0] << 4, so params[0] = 40 gives ±640, about ±40.
        chaseRange += attackRange;
        if (Math.abs(chaseRange) > Math.abs(params[0] << 4)) {
            attackRange = -attackRange;
        }
        int abs;
        int step;
        // The angle picks a step: 35 and up gives 3, 25–34 gives 2, 15–24 gives 1, otherwise 0.
        // Each step reads an (x, y) pair from angleTable as the ray start offset.
        if ((abs = Math.abs(chaseRange >> 4)) >= 35) {
            setAction2(1);
            step = 3;
        } else if (abs >= 25 && abs < 35) {
            setAction2(2);
            step = 2;
        } else if (abs >= 15 && abs < 25) {
            setAction2(3);
            step = 1;
        } else {
            setAction2(4);
            step = 0;
        }
        facingLeft = chaseRange >> 4 < 0;
        // The ray is 380 long. The trig values carry 8 fraction bits, hence the >> 8, and castRay
        // takes coordinates shifted up by 8.
        int endX = posX + (380 * Game.getTrig(chaseRange >> 4, true) >> 8);
        int endY = posY + (380 * Game.getTrig(chaseRange >> 4, false) >> 8);
        int startX = posX + (facingLeft ? -angleTable[step << 1] : angleTable[step << 1]);
        int startY = posY + angleTable[(step << 1) + 1];
        castRay(startX << 8, startY << 8, endX << 8, endY << 8);
        if (cameraZoom == ((Actor) player).index && ((Actor) player).kind != 1) {
            hit = 1;
        }
        // The ray end is brought back to whole units and cut to 16 bits.
        targetX2 = (short) (cameraX >> 8);
        targetY = (short) (cameraY >> 8);
        // Either the ray reaching the player, when the player's kind is not 1, or a target near
        // the start triggers detection. The result is forced to 0 when debugMode is 1.
        int k = (hit | (findTarget(10, startX, startY) != -1 ? 1 : 0)) & (Game.debugMode != 1 ? 1 : 0);
        Game.queueCommand(2, 16711680, startX, startY, targetX2, targetY, 1, 0);
        if (k != 0) {
            Game.skipIntro();
        }
    }

    private void startAlert() {
        setAction(1);
        acted = true;
    }

    private void clearAlert() {
        phase = 0;
        acted = false;
    }

    private boolean anyTargetNear() {
        boolean flag = false;
        for (int i = 0; i < enemyCount; i++) {
            Actor actor;
            boolean flag1 = (actor = enemies[i]).state == 9 || (actor.state == 12 || actor.state == 68 || actor.state == 10 || actor.state == 11);
            if (flag1 && actor.isInScreen(Game.cameraX, Game.scrollY) && collidesWith(actor)) {
                flag = true;
            }
        }

        if (collidesWith(player)) {
            flag = true;
        }
        return flag;
    }

    private void updateState() {
        switch (phase) {
            case 1:
                if (active2) {
                    setFlag(-2147483644);
                    setAction(2);
                }
                if (player.flags <= 0) {
                    setAction(6);
                }
                break;
            case 2:
                if (player.action == 231) {
                    setAction(3);
                } else if (player.action == 230 && (Game.isKeyDown(3) && !facingLeft || Game.isKeyDown(4) && facingLeft)) {
                    facingLeft = !facingLeft;
                }

                if (player.flags <= 0) {
                    setAction(6);
                }
                break;
            case 3:
                if (active2) {
                    setAction(4);
                }
                break;
            case 4:
                if (velX != 0
                        && ((getTileAtFacing(bounds3[2] + 1, 0, true) & 0xffffffc0) != 0 || (getTileAtFacing(bounds3[2] + 1, bounds3[1], true) & 0xffffffc0) != 0 || (getTileAtFacing(bounds3[2] + 1, bounds3[3], true) & 0xffffffc0) != 0)) {
                    velX = 0;
                    setAction(5);
                } else if (velY <= 0
                        && ((getTileAtFacing(bounds3[2], bounds3[1] - 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(0, bounds3[1] - 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(bounds3[0], bounds3[1] - 1, true) & 0xffffffc0) != 0)) {
                    velX = 0;
                    setAction(5);
                }
                // This landing test follows the wall and ceiling tests, so it still runs in a
                // frame where one of them called setAction(5).
                if (velY >= 0
                        && ((getTileAtFacing(bounds3[2], bounds3[3] + 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(0, bounds3[3] + 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(bounds3[0], bounds3[3] + 1, true) & 0xffffffc0) != 0)) {
                    velY = 0;
                    accelY = 0;
                    setAction(6);
                }
                int j;
                if ((j = findTarget(12, 0, 0)) != -1) {
                    Enemy enemy;
                    (enemy = (Enemy) enemies2[j]).onHitBy(this, 35, 100);
                    setAction(5);
                }
                break;
            case 5:
                if (((getTileAtFacing(0, bounds3[3] + 1, true) & 0xffffffc0) != 0) || (getTileAtFacing(bounds3[2], bounds3[3] + 1, true) & 0xffffffc0) != 0 || (getTileAtFacing(bounds3[0], bounds3[3] + 1, true) & 0xffffffc0) != 0) {
                    velY = 0;
                    accelY = 0;
                    setAction(6);
                }
                break;
            case 6:
                clearFlag(-2147483644);
                // Gravity of 3000 applies unless all three probes under the feet are solid; one
                // open probe is enough to fall.
                if (((getTileAtFacing(bounds3[2], bounds3[3] + 1, true) & 0xffffffc0) != 0) && (getTileAtFacing(0, bounds3[3] + 1, true) & 0xffffffc0) != 0 && (getTileAtFacing(bounds3[0], bounds3[3] + 1, true) & 0xffffffc0) != 0) {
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

    private void updateBehavior3() {
        updateTargetFlag();
        counter++;
        switch (phase) {
            case 0:
                if (collidesWith(player)) {
                    if ((getTileAtFacing(0, (bounds3[1] + bounds3[3]) / 2, true) & 0xffffffc0) == 0) {
                        setAction(3);
                    }
                }
                if (holdData[0] != 0) {
                    if (collidesWith(player)) {
                        setAction(3);
                    } else {
                        setAction(1);
                    }
                } else {
                    for (int k = 0; k < enemyCount; k++) {
                        Actor actor;
                        // Every matching actor overwrites holdData[1], so the last one in enemies
                        // wins. traceProjectile returning 0 means a clear line.
                        if ((actor = enemies[k]) == this || actor.state != 57 || actor.variant != 1 || actor.phase != 3 || traceProjectile(posX, posY + (bounds3[1] + bounds3[3]) / 2, actor.posX, actor.posY, 100) != 0) {
                            continue;
                        }
                        holdData[1] = actor.index;
                        targetX2 = actor.posX;
                        targetY = actor.posY;
                        setAction(4);
                    }
                    clearFlag(-2147483644);
                }
                break;
            case 1:
                if (holdData[0] != 0) {
                    if (collidesWith(player)) {
                        setAction(3);
                    } else {
                        faceToward(player);
                        // After 13 frames the actor rechecks every frame. The decrement cancels
                        // the increment above, so counter stays put until the player is level.
                        if (counter > 13) {
                            if (isNear(player)) {
                                setAction(2);
                            } else {
                                counter--;
                            }
                        }
                    }
                } else {
                    setAction(0);
                }
                break;
            case 2:
                if (holdData[0] != 0 && collidesWith(player)) {
                    setAction(3);
                } else if (holdData[0] == 0 || isNear(player) || Math.abs(player.posY - posY) < Math.abs(player.posX - posX)) {
                    if ((getTileAtFacing(bounds3[2] + 8, (bounds3[1] + bounds3[3]) / 2, true) & 0xffffffc0) != 0 || (getTileAtFacing(bounds3[2] + 8, bounds3[3] - 10, true) & 0xffffffc0) != 0) {
                        setAction(0);
                    }
                } else {
                    setAction(1);
                }
                break;
            case 4:
                {
                    if (holdData[0] != 0 && isNear(player)) {
                        setAction(1);
                    }
                    // Phase 4 is entered only after holdData[1] was set in phase 0, so it is a
                    // valid index here.
                    Actor actor = sprites[holdData[1]];
                    if (collidesWith(actor)) {
                        if (actor.variant == 1) {
                            setAction(5);
                        } else {
                            setAction(0);
                        }
                    }
                    break;
                }
            case 5:
                if (active2) {
                    if (holdData[1] != -1) {
                        Actor actor1;
                        (actor1 = sprites[holdData[1]]).setAction(1);
                    }
                    holdData[1] = -1;
                    setAction(0);
                }
                break;
            default:
                break;
        }
        moveWithCollision();
    }

    void updateTargetFlag() {
        if (collidesWithOffset(player)) {
            holdData[0] = 1;
        } else {
            holdData[0] = 0;
        }
    }

    /**
     * Only vertical distance counts, inclusive: dy = -10 is near, 11 is not.
     */
    private boolean isNear(Actor actor) {
        int j = actor.posY - posY;
        int i = 10;
        int k = 0;
        if ((((k = j) > 0) ? k : -j) <= i) {
            return true;
        }
        return false;
    }

    final boolean canSee(Fighter fighter) {
        // Too close, under 10, or any time introDone is set, means not seen.
        if (Game.introDone || Game.scaleFixed(fighter.posX - posX, fighter.posY - posY) < 10) {
            return false;
        }
        int j = fighter.posY - posY;
        int l = 0;
        if ((((l = j) > 0) ? l : -j) < 10 || ((l = fighter.posY + fighter.bounds3[1] - posY) > 0 ? l : -l) < 10) {
            return false;
        }
        int k;
        // Sight is a near-vertical line within 15 of 90 or of 270, from this actor's top to the
        // fighter's feet or from its bottom to the fighter's top.
        if (Math.abs((k = Game.computeAngle(fighter.posX - posX, fighter.posY + fighter.bounds3[3] - (posY + bounds3[1]))) - 90) < 15) {
            return true;
        }
        if (Math.abs((k = Game.computeAngle(fighter.posX - posX, fighter.posY + fighter.bounds3[1] - (posY + bounds3[3]))) - 270) < 15) {
            return true;
        }
        return false;
    }

    /**
     * Both the fighter's top and its feet must be within i of this actor's top.
     */
    final boolean canReachWithin(boolean flag, int i, Fighter fighter) {
        return flag
                && Game.scaleFixed(posX - fighter.posX, (posY + bounds3[1]) - (fighter.posY + fighter.bounds3[1])) <= i
                && Game.scaleFixed(posX - fighter.posX, (posY + bounds3[1]) - (fighter.posY + fighter.bounds3[3])) <= i;
    }

    final boolean checkAndShoot(boolean flag, Fighter fighter) {
        int i = fighter.posY + fighter.bounds3[3];
        int j = (fighter.posY + fighter.bounds3[1]) + 10;
        // During action -29 with the timer running, the upper aim point moves up 40.
        if (fighter.action == -29 && Game.isTimerRunning()) {
            j -= 40;
        }
        flag = flag && (traceProjectile(posX, posY + bounds3[1], fighter.posX, i, 100) == 0 || traceProjectile(posX, posY + bounds3[1], fighter.posX, j, 100) == 0);
        // The trace is repeated only to draw the line of fire while flag 4 is set; it does not
        // change the result.
        if (flag && Game.hasFlag(4)) {
            if (traceProjectile(posX, posY + bounds3[1], fighter.posX, i, 100) == 0) {
                Game.queueCommand(2, 16711680, posX, posY + bounds3[1], fighter.posX, i, 1, 1);
            } else if (traceProjectile(posX, posY + bounds3[1], fighter.posX, j, 100) == 0) {
                Game.queueCommand(2, 16711680, posX, posY + bounds3[1], fighter.posX, j, 1, 1);
            }
        }
        return flag;
    }

    boolean isInRange(Fighter fighter) {
        int i = 0;
        switch (state) {
            // State 12 has range 620. Other states use 0, so they pass only at zero distance.
            case 12:
                i = 620;
                break;
            default:
                break;
        }
        boolean flag = canReachWithin(isInFrontOf(fighter), i, fighter);
        // An open overlay forces false. checkAndShoot still runs but draws nothing.
        if (Game.isAnyOverlayOpen()) {
            flag = false;
        }
        flag = checkAndShoot(flag, fighter);
        return flag;
    }

    private void updateHunt() {
        switch (phase) {
            case -1:
                if (counter > 0) {
                    counter--;
                    setPosition(posX, posY - counter);
                    if (counter == 0) {
                        setAction(0);
                    }
                }
                break;
            case 0:
                if (collidesWith(player) || counter == 0) {
                    Game.queueCommand(14, 84, 0, 0, 0, 0, 27, 1);
                    Game.playSfx(13);
                    // Only the first trigger, while Game.animFrame is 0, starts the Game.phase 3
                    // sequence. Later triggers go straight to action 1. animTick3 counts all
                    // triggers.
                    if (Game.animFrame == 0) {
                        Game.animFrame = 1;
                        Game.phase = 3;
                        setAction2(1);
                        setAction(2);
                    } else {
                        setAction(1);
                        resetState2();
                        acted = true;
                    }
                    Game.animTick3++;
                }
                break;
            case 2:
                // Waits until Game.phase returns to 0 before settling.
                if (Game.phase == 0) {
                    setAction(1);
                    resetState2();
                    acted = true;
                }
                break;
            default:
                break;
        }
        moveWithCollision();
    }

}
