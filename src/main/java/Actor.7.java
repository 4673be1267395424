class Actor {
    int mode;
    private boolean active;
    static int count;
    static Actor[] sprites;
    static Actor[] enemies;
    static int enemyCount;
    static Actor[] enemies2;
    static int spawnCount;
    private static Actor[] items;
    private static int cameraX2;
    private static Actor[] bullets;
    private static int dropCount;
    private static Actor[] bullets2;
    private static byte[] flagTable;
    private static byte[] animTable;
    private static byte[] frameDataC;
    static Fighter player;
    int index;
    int state;
    int animFrame2;
    int action;
    int nextState;
    int posX;
    int posY;

    int[] bounds  =  new int[4];

    int[] params;
    int phase2;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int flags;
    boolean facingLeft;
    private int holdTimer;
    int targetIndex  =  -1;

    int[] animFrames;

    private int[] holdData;
    boolean acted;
    int statusFlags;
    int damage;
    boolean active2;
    boolean visible  =  true;
    int phase;
    int variant;
    boolean dead;
    int homeX;
    int homeY;
    int counter;

    private int animIndex;

    int animFrame;

    int[] bounds3  =  new int[4];
    int[] areaBounds  =  new int[4];

    private int activeSlot;

    private int animEnd;

    private static int[][] directionTable2  =  {
        { 4, 8, 0 },
        { 7, 11, 3 },
        { 5, 9, 1 },
        { 6, 10, 2 }
    };
    private int attackOffset;
    boolean captured  =  false;
    int targetX  =  -1;

    int pathIndex  =  -1;

    int targetX2;
    int targetY;

    private int distance;
    int dirIndex;
    int actionType  =  -1;
    private int allyTargetId;
    boolean blocked;
    boolean hasArmor  =  false;
    static int cameraX;
    static int cameraY;
    static int cameraZoom;
    private int frameCounter2;
    static void resetLevel() {
        Game.clearTileFlag();
        Game.resetState();
        if ( (Game.bossHealth >= 0) && (Game.bossPhase >= 0) ) {
            Game.resetSequence(true);
        }
        for ( int i  =  0; i < count; i++ ) {
            sprites[i].loadFrame();
        }
        Fighter.cameraEnabled  =  true;
        // The right and bottom camera bounds are the level extent less one 320 by 190 screen.
        int startX  =  Game.enemyType[0] - 320;
        int startY  =  Game.enemyState[0] - 190;

        int left  =  startX;
        Game.ammo  =  0;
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

    int loadFrame() {
        int actionId  =  animFrames[0];
        int frameValue  =  animFrames[1];
        animFrame2  =  animFrames[2];
        facingLeft  =  animFrames[3] == 1;
        posX  =  animFrames[4];
        posY  =  animFrames[5];
        setPosition(posX, posY);
        phase2  =  animFrames[6];
        phase  =  animFrames[7];
        // phase goes through setAction first, and animFrame is assigned after setAction2 so the
        // saved frame value is the one that stays.
        setAction(phase);
        targetX  =  animFrames[8];
        pathIndex  =  animFrames[9];
        // Bit 1 restores hasArmor and bit 0 restores blocked.
        int flagBits  =  animFrames[10];
        hasArmor  =  (flagBits & 2) != 0;
        blocked  =  (flagBits & 1) != 0;
        if ( targetX != -1 ) {
            setWaypoint(pathIndex);
        }
        flags  =  animFrames[11];
        acted  =  animFrames[12] == 1;
        counter  =  animFrames[13];

        setAction2(actionId);
        animFrame  =  frameValue;

        // Returns how many ints the record used: 16 for state 71, which stores its own two extra
        // values, and 21 otherwise.
        switch ( state ) {
        default:
            break;

        case 68:
            updateSprite();
            break;

        case 71:
            activeSlot  =  animFrames[14];
            animEnd  =  animFrames[15];
            return 16;
        }

        velX  =  animFrames[14];
        velY  =  animFrames[15];
        accelX  =  animFrames[16];
        accelY  =  animFrames[17];
        statusFlags  =  animFrames[18];
        nextState  =  animFrames[19];
        visible  =  animFrames[20] == 1;
        return 21;
    }

    private void drawIndicator() {
        int row;

        switch ( row = findRowOf(action, directionTable2) ) {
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

    private void updateAttack() {
        drawIndicator();

        int row;
        if ( (row = findRowOf(action, directionTable2)) == 3 ) {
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

    final void startCapture() {
        Game.bossPhase  =  Game.findSeqIndex(index);
        Game.cursorSlot  =  index;
        Game.bossHealth  =  0;
        Game.loadSequence();
        phase2  =  4;
        clearFlag(-2147483644);
    }

    private void updateMovement() {
        int dx  =  0;
        int dy  =  0;
        if ( action == 5 ) {
            // Actions 5 and 6 shake the view by 6 pixels, flipping each tick.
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
            // attackOffset ramps by one per call between 0 and 14.
            attackOffset++;
            if ( attackOffset > 14 ) {
                attackOffset  =  14;
            }
            break;

        case 4:
        case 5:
        case 6:
            attackOffset  =  14;
            break;

        case 2:
            attackOffset--;
            if ( attackOffset < 0 ) {
                attackOffset  =  0;
            }
            break;

        // Falls through into the empty default, so the scroll update below still runs.
        case 1:
            Fighter.cameraEnabled  =  false;
            attackOffset  =  0;
            int startX  =  Game.enemyType[0] - 320;
            int startY  =  Game.enemyState[0] - 190;

            int left  =  startX;
            Game.ammo  =  0;
            Game.boundRight  =  left;
            Game.boundBottom  =  startY;
            Game.boundTop  =  0;
            Game.focusOffset  =  0;

        default:

        }

        Game.continueFlag  =  true;
        Game.updateScroll(posX + dx, posY + dy);
        if ( params[1] == 1 ) {
            // Only sets cameraTargetX when it is 0, so a non-zero value already there is kept.
            if ( Game.cameraTargetX == 0 ) {
                Game.cameraTargetX  =  1;
            }
        }
    }

    private void updateSwing() {
        switch ( phase ) {
        default:
            break;

        case 0:
            break;

        case 1:
            // The shift applies to the whole product, since >> binds weaker than * and /.
            int power  =  40 * flags / 100 * Game.getTrig(10 * counter, true) >>
                8;
            // Amplitude (flags) drops by one each time the swing changes sign between this step
            // and the next; at 0 the swing stops and resetPhase puts the actor back home.
            if ( params[0] == 1 ) {
                int next;

                if ( (next  =  40 * flags / 100 *
                    Game.getTrig(10 * (counter + 1), true) >> 8) * power <= 0 ) {
                    flags--;
                }
                if ( flags <= 0 ) {
                    power  =  0;
                    resetPhase();
                }
            }
            // Keeps the point on a circle of radius 100 hung from (homeX, homeY - 100). |power|
            // must stay at or below 100 or the argument turns negative.
            int sway  =  Game.isqrt(10000 - power * power);

            setPosition(homeX + power, homeY - 100 + sway);
            // dead picks the direction the swing angle runs.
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
     * Toggles the swing: phase 0 starts it at full amplitude 100, phase 1 stops it and clears all
     * motion.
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
        int alertX;

        Game.setTileFlags(alertX  =  posX - 10, posY, 1, 1, (byte) -125);

        switch ( phase ) {
        default:
            break;

        case 0: {
            int markerX;

            Game.setTileFlags(markerX  =  posX - 10, posY, 1, 1, (byte) -125);

            if ( (collidesWith(player)) && (player.posX > areaBounds[0]) &&
                    (player.posX < areaBounds[2]) ) {
                setAction2(1);
                phase  =  1;
                counter  =  0;
            }
            break;
        }

        case 1: {
            if ( (!collidesWith(player)) ||
                    (player.posX <= areaBounds[0]) ||
                    (player.posX >= areaBounds[2]) ) {

                setAction2(0);
                phase  =  0;
                counter  =  0;
                return;
            }
            counter++;
            // The player must stay in range for 17 calls in a row before the grab starts.
            if ( counter > 16 ) {
                setAction2(2);
                nextState  =  3;

                phase  =  3;
                int markerX  =  posX - 10;

                // Snaps to the 20-pixel grid, then moves two cells right: posX 57 gives markerX
                // 47, then 40, then 80.
                int slotX  =  markerX - markerX % 20;

                slotX +=  40;

                boolean above  =  player.posY <= posY;

                player.counter  =  0;
                int targetY2  =  player.posY;
                if ( above ) {
                    // posY rounded down to a multiple of 20.
                    int edgeY  =  posY - posY % 20;

                    player.setAction2(82);
                    targetY2  =  edgeY - (player.bounds3[1] - 4);
                }

                player.setAction2(148);
                player.setPosition(slotX, targetY2);
                player.nextState  =  149;
                return;
            }
            break;
        }

        case 3: {
            int markerX;

            Game.setTileFlags(markerX  =  posX - 10, posY, 1, 1, (byte) -3);
        }
        }
    }

    /**
     * velX was just aimed at the player, so this returns true only once the horizontal gap is
     * under 18. It then stops the actor and clears the chase flag in holdData[0].
     */
    private boolean reachedTargetX() {
        if ( player.posX > posX ) {
            velX  =  60 * 60;
        } else {
            velX  =  -60 * 60;
        }

        setAction2(2);
        int dist;

        if ( (((dist  =  player.posX - posX) > 0 ? dist : -dist) >= 18) &&
                (velX * (player.posX - posX) > 0) ) {
            return false;
        }

        velX  =  0;
        holdData[0]  =  0;
        return true;
    }

    private void updateBehavior() {
        if ( params[0] == -1 ) {
            return;
        }

        if ( (flags <= 0) && (phase != 4) ) {
            setAction(4);
        }
        switch ( phase ) {
        default:
            break;

        case 0:
            setAction(1);
            break;

        case 1:
            if ( holdData[0] != 0 ) {
                if ( reachedTargetX() ) {
                    setAction2(7);
                    nextState  =  8;
                }
            } else if ( action == 8 ) {
                setAction(2);
            }
            break;

        case 2:
            counter++;
            int dist;

            // A player 160 or more away starts the chase.
            if ( ((dist  =  player.posX - posX) > 0 ? dist : -dist) < 160 ) {
            } else {
                holdData[0]  =  1;
            }
            if ( holdData[0] != 0 ) {
                if ( reachedTargetX() ) {
                    setAction2(7);
                    nextState  =  8;
                }
            } else if ( (action == 8) && (holdData[1] == 1) ) {
                setAction(3);
            }
            // params[0..2] hold sprite indices or -1. Each one is launched at the player at
            // counter 24, 48 and 72; after the third, holdData[1] lets action 8 move on to phase
            // 3.
            for ( int i  =  0; i < 3; i++ ) {
                if ( params[i] != -1 ) {
                    if ( counter == 24 * (i + 1) ) {
                        Actor other;

                        (other  =  sprites[params[i]]).setPosition(posX, posY);
                        other.targetX2  =  player.posX;
                        other.targetY  =  player.posY;
                        other.setAction(1);
                        if ( i == 2 ) {
                            holdData[1]  =  1;
                        }
                    }
                }

                if ( holdData[1] == 1 ) {
                    continue;
                }
                Game.fillStripedRect(18, 6, 14, counter % 24, player.posX -
                    Game.cameraX, player.posY - Game.scrollY + 34 - 15, 0, 1, 2);
            }

            break;

        case 3:
            counter++;
            if ( counter > 50 ) {
                setAction(0);
            }
            break;

        case 4:
            counter++;
            if ( active2 ) {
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
            // Scales flags by 100/110; flags 55 sends 50.
            Game.queueCommand(6, 300, 92, 100, flags * 100 / 110, 1, 1, 1);
        }

    }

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
                if ( active2 ) {
                    setAction(2);
                }
                break pathStep;

            case 2:
                break;

            case 3:
                counter++;
                if ( counter > 5 ) {
                    setAction(0);
                }
                break pathStep;

            case 4:
                // Phase 4 keeps flying while it is 5 or more away and still heading toward the
                // target. Otherwise it snaps onto the target and ends, either silently if off the
                // 320 by 190 view (20-pixel side margin) or with setAction(3).
                if ( ((Math.abs(posX - targetX2) >= 5) ||
                        (Math.abs(posY - targetY) >= 5)) && (velX * (targetX2 -
                            posX) >= 0) && (velY * (targetY - posY) >= 0) ) {
                    break;
                }

                setPosition(targetX2, targetY);
                if ( (posX < Game.cameraX - 20) || (posX > Game.cameraX + 320 + 20) ||
                        (posY < Game.scrollY) || (posY > Game.scrollY + 190) ) {
                    setAction(0);
                    break;
                }

                setAction(3);
            }

            // trail of four entries (age, x, y); the oldest one is reused
            int slot  =  0;

            // The largest age in holdData[0], [3], [6], [9] marks the oldest entry.
            for ( int i  =  1; i < 4; i++ ) {
                if ( holdData[i * 3] > holdData[slot * 3] ) {
                    slot  =  i;
                }
            }

            // Age -1 is bumped to 0 in the loop below without drawing, so a new point first shows
            // on the next call. Ages stop growing at 4, and only ages 0 to 3 are drawn.
            holdData[slot * 3]  =  -1;
            holdData[slot * 3 + 1]  =  posX;
            holdData[slot * 3 + 2]  =  posY;
            for ( int i  =  0; i < 4; i++ ) {
                if ( holdData[i * 3] < 4 ) {
                    if ( holdData[i * 3] != -1 ) {
                        Game.fillStripedRect(18, 6, 1, holdData[i * 3],
                            holdData[i * 3 + 1] - Game.cameraX, holdData[i * 3 + 2] -
                            Game.scrollY + 34, 0, 1, 2);
                    }

                    holdData[i * 3]++;
                }
            }

            horizontal: {
                if ( velX != 0 ) {
                    int edgeX  =  bounds3[2] + 1;
                    int edgeY  =  (bounds3[1] + bounds3[3]) / 2;
                    int tileX  =  edgeX;
                    Actor self  =  this;
                    // Any tile bit above the low six stops the shot. The right edge is tested at
                    // mid height while moving, then at the top and bottom corners.
                    if ( (getTileAtFacing(tileX, edgeY, true) & ~0x3f) != 0 ) {
                        setAction(3);
                        break horizontal;
                    }
                }
                int edgeX  =  bounds3[2] + 1;
                int edgeY  =  bounds3[1];
                int tileX  =  edgeX;
                Actor self  =  this;
                if ( (getTileAtFacing(tileX, edgeY, true) & ~0x3f) == 0 ) {
                    edgeX  =  bounds3[2] + 1;
                    edgeY  =  bounds3[3];
                    tileX  =  edgeX;
                    self  =  this;
                    if ( (getTileAtFacing(tileX, edgeY, true) & ~0x3f) != 0 ) {
                        setAction(3);
                    }
                } else {
                    setAction(3);
                }
            }

            vertical: {
                if ( velY > 0 ) {
                    int edgeY  =  bounds3[3] + 1;
                    int tileX  =  0;
                    Actor self  =  this;
                    if ( (getTileAtFacing(tileX, edgeY, true) & ~0x3f) != 0 ) {
                        setAction(3);
                        break vertical;
                    }
                }
                if ( velY < 0 ) {
                    int edgeY  =  bounds3[1] - 2;
                    int tileX  =  0;
                    Actor self  =  this;
                    if ( (getTileAtFacing(tileX, edgeY, true) & ~0x3f) != 0 ) {
                        setAction(3);
                    }
                }
            }

            // Shots fired by the player also stop on enemies in state 102 and on stunned enemies
            // in state 9.
            if ( sprites[params[0]] == player ) {
                for ( int i  =  0; i < enemyCount; i++ ) {
                    Actor other;

                    if ( (other  =  enemies[i]).collidesWith(this) ) {
                        if ( other.state == 102 ) {
                            setAction(3);
                            continue;
                        }
                        if ( (other.state == 9) && (other.isStunned()) ) {
                            setAction(3);
                        }
                    }
                }
            }
            int oldX  =  posX;
            int oldY  =  posY;
            moveWithCollision();
            if ( (params[0] != -1) &&
                    (((Actor) sprites[params[0]]).state == 102) ) {
                // Adds a sideways wave scaled by distance travelled from holdData[13] toward
                // targetY; a full 360-degree cycle spans that distance. Start 100, target 200 and
                // posY 150 give angle 180. targetY must differ from holdData[13].
                int span  =  targetY - holdData[13];

                int dy;
                int angle  =  (dy  =  posY - holdData[13]) * 360 / span;

                int offset  =
                    holdData[14] *
                    (Game.getTrig(angle, true) * holdData[15] >> 8);

                setPosition(posX + offset, posY);
                setAction2(directionFor(posX - oldX, posY - oldY));
                if ( posX - oldX > 0 ) {
                    facingLeft  =  false;
                } else if ( posX - oldX < 0 ) {
                    facingLeft  =  true;
                }
            }
        }
        if ( ((phase == 1) || (phase == 2)) &&
                (((Actor) sprites[params[0]]).state == 102) ) {
            Game.fillStripedRect(18, 6, 15, Game.animTick % 2, targetX2 - Game.cameraX,
                targetY - Game.scrollY + 34 - 15, 0, 1, 2);
        }
    }

    /**
     * Picks a direction from the slope |4 * dx / dy|: 0 gives 2, 1 gives 3, 2 gives 4, 3 or more
     * gives 5. dx 1, dy 4 gives 3. A dy of 0 keeps the current action and avoids dividing by zero.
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
     * -1 in params[slot] leaves the actor with no path after the reset.
     */
    final void loadPath(int slot) {
        Actor self  =  this;

        captured  =  false;
        self.targetX  =  -1;
        self.pathIndex  =  -1;
        self.blocked  =  false;
        self.hasArmor  =  false;
        self.actionType  =  -1;
        if ( params[slot] != -1 ) {
            targetX  =  params[slot];
            pathIndex  =  0;
            setWaypoint(pathIndex);
            blocked  =  false;
        }
    }

    final void setWaypoint(int step) {
        // each waypoint record is 8 bytes; x and y are big-endian shorts
        byte[] bs  =  Game.mapBytes[targetX];
        // Byte offset of the current record; step 3 gives offset 24.
        int offset  =  step << 3;

        // targetX2/targetY come from the following record, not this one; at the path end they keep
        // their previous values. This call may also set blocked.
        int nextIndex;
        if ( (nextIndex  =  nextWaypointIndex()) != -1 ) {
            int nextOffset  =  nextIndex << 3;

            targetX2  =  (short) ((bs[nextOffset] << 8) |
                    (bs[nextOffset + 1] & 0xff));

            targetY  =  (short) ((bs[nextOffset + 2] << 8) |
                    (bs[nextOffset + 3] & 0xff));

        }

        // Bytes 4 and 5 are read unsigned (0..255); byte 7 keeps its sign.
        actionType  =  (short) (bs[offset + 4] & 0xff);
        distance  =  (short) (bs[offset + 5] & 0xff);
        allyTargetId  =  bs[offset + 7];
    }

    /**
     * True once the actor has passed the target on either axis (velocity points away from it) or
     * is within range. With velX 512, target x 100 and posX 110, 512 * -10 < 0 gives true.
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
     * Until hasArmor is set, the actor only waits to come within 6 of the first record's point and
     * moves no further that call.
     */
    final void updateFollow() {
        if ( captured ) {
            return;
        }

        boolean reached  =  false;
        if ( targetX != -1 ) {
            if ( !hasArmor ) {
                int idx  =  targetX;

                if ( isNear((short) ((Game.mapBytes[idx][0] << 8) |
                            (Game.mapBytes[idx][1] & 0xff)),
                            (short) ((Game.mapBytes[idx][2] << 8) |
                         (Game.mapBytes[idx][3] & 0xff)), 6) ) {
                    setPosition((short) ((Game.mapBytes[targetX][pathIndex << 8] <<
                                8) | (Game.mapBytes[targetX][(pathIndex << 8) + 1] &
                                0xff)), (short) ((Game.mapBytes[targetX][(pathIndex <<
                                                8) + 2] << 8) |
                            (Game.mapBytes[targetX][(pathIndex << 8) + 3] & 0xff)));

                    applyActionType();
                    hasArmor  =  true;
                }
                return;
            }

            Actor self  =  this;

            // A waypoint counts as reached only when its wait (distance) has run down to 0, the
            // path has not ended and isBlocked(6) holds; otherwise distance counts down by one per
            // call.
            if ( reached  =
                ((distance == 0) && (!self.blocked &&
                    (reached  =  self.isBlocked(6)))) ) {
                setPosition(targetX2, targetY);

                Actor self2  =  this;

                pathIndex  =  self2.nextWaypointIndex();
                if ( self2.pathIndex != -1 ) {
                    self2.setWaypoint(self2.pathIndex);
                }

                if ( pathIndex != -1 ) {
                    applyActionType();
                } else {
                    return;
                }

            } else {
                Actor self2  =  this;
                if ( distance != 0 ) {
                    if ( self2.distance > 0 ) {
                        self2.distance--;
                    }
                }
            }
        }
    }

    void applyActionType() {
        switch ( actionType ) {
        default:
            break;

        case 31:
            facingLeft  =  posX > targetX2;
            setAction2(2);
            velX  =  facingLeft ? -512 : 512;
            break;

        case 33:
            facingLeft  =  posX > targetX2;
            setAction2(0);
            velX  =  facingLeft ? -1024 : 1024;
            break;

        case 34:
            setAction2(1);
            velX  =  0;
            break;

        case 11:
            velX  =  targetX2 - posX << 8;
            break;

        case 37:
            setAction2(3);
            velX  =  0;
            break;
        }
    }

    /**
     * Returns the record after pathIndex. Past the last full 8-byte record it reads one trailing
     * byte: -1 ends the path and sets blocked, any other value is the record to jump back to. With
     * 3 records plus that byte (25 bytes), pathIndex 2 gives next 3, which reads bs[24].
     */
    final int nextWaypointIndex() {
        byte[] bs  =  Game.mapBytes[targetX];
        int next;

        // bs.length / 8 counts only whole records, so a trailer byte is needed for bs[next << 3]
        // to be inside the array.
        if ( (next  =  pathIndex + 1) >= bs.length / 8 ) {
            if ( bs[next << 3] == -1 ) {
                blocked  =  true;
                return -1;
            } else {
                return bs[next << 3];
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
     * Snaps only when already within 6 of the first waypoint.
     */
    final void snapToPath() {
        if ( (targetX != -1) &&
                (isNear((short) ((Game.mapBytes[targetX][0] << 8) |
                     (Game.mapBytes[targetX][1] & 0xff)),
                         (short) ((Game.mapBytes[targetX][2] << 8) |
                          (Game.mapBytes[targetX][3] & 0xff)), 6)) ) {
            posX  =  (short) ((Game.mapBytes[targetX][0] << 8) |
                    (Game.mapBytes[targetX][1] & 0xff));
            posY  =  (short) ((Game.mapBytes[targetX][2] << 8) |
                    (Game.mapBytes[targetX][3] & 0xff));
        }
    }

    /**
     * acted is set even when state is not 27, so every later call returns at once. Actions 0/3,
     * 1/4 and 2/5 choose the three block animations.
     */
    final void startBlockLeft() {
        if ( acted ) {
            return;
        }

        acted  =  true;
        if ( state == 27 ) {
            if ( (action == 0) || (action == 3) ) {
                setAction2(6);
                nextState  =  12;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 1) || (action == 4) ) {
                setAction2(7);
                nextState  =  13;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 2) || (action == 5) ) {
                setAction2(8);
                nextState  =  14;
                Game.playSoundEffect(1, 7, 1, true);
            }
        }
    }

    /**
     * Same as startBlockLeft, with animations 9 to 11 in place of 6 to 8.
     */
    final void startBlockRight() {
        if ( acted ) {
            return;
        }

        acted  =  true;
        if ( state == 27 ) {
            if ( (action == 3) || (action == 0) ) {
                setAction2(9);
                nextState  =  12;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 4) || (action == 1) ) {
                setAction2(10);
                nextState  =  13;
                Game.playSoundEffect(1, 7, 1, true);
            } else if ( (action == 5) || (action == 2) ) {
                setAction2(11);
                nextState  =  14;
                Game.playSoundEffect(1, 7, 1, true);
            }
        }
    }
}
