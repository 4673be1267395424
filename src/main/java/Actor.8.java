class Actor {

    int mode;

    private boolean active;

    static int count;
    static Actor[] sprites;

    private static short[][] frameTable;
    static Actor[] enemies;
    static int enemyCount;
    private static Actor[] projectiles;
    private static Actor[] items;
    private static int activeCount;
    private static int cameraX2;
    private static Actor[] bullets;
    private static int cursor;
    private static Actor[] bullets2;
    private static byte[] frameDataC;
    static Fighter player;

    private static int dataWidth = 9;

    int index;
    int state;
    int action;

    int posX;

    int fixedX;

    int posY;
    int fixedY;

    int[] bounds = new int[4];
    int[] params;

    int velY;
    int flags;

    boolean facingLeft;

    int targetIndex = -1;

    int[] bounds2 = new int[4];
    private int[] holdData;

    boolean acted;
    Sprite animator;
    int statusFlags;
    boolean visible = true;
    int phase;
    int variant;

    int homeX;
    int homeY;

    int counter;

    private int animIndex;
    private int delayCount = 0;

    int[] bounds3 = new int[4];

    int[] areaBounds = new int[4];

    private static int[][] directionTable = {{0, 15, 12}, {1, 16, 13}};

    private int activeSlot;

    private int animEnd;

    private int attackOffset;

    boolean captured = false;

    int targetX2;

    int targetY;

    /**
     * castRay writes its stop point here; this is not the view position, which is Game.cameraX and
     * Game.scrollY.
     */
    static int cameraX;
    static int cameraY;

    static int cameraZoom;

    private void updateBehavior2() {
        counter++;

        // params[2] is a frame limit on counter, and -1 disables it.
        if (params[2] != -1 && counter > params[2]) {
            resetState2();

            return;
        }

        // Off screen, the actor gives up Game.activeSound if it holds it, so another actor can
        // claim it.
        if (!isInScreen(Game.cameraX, Game.scrollY)) {
            if (Game.activeSound == index)
                Game.activeSound = -1;

            return;
        }

        switch (phase) {
        case 0:
            // While key 18 or 19 is held, the prompt does nothing this frame.
            if (Game.isKeyDown(19) || Game.isKeyDown(18))
                return;

            if ((action == 14) || (action == 44)) {
                if (Game.activeSound == index) {
                    setAction(1);

                    Game.activeSound = -1;

                }

                return;
            }

            if (params[0] > 0) {
                int slotIndex = -1;

                if (player.action == 137)
                    player.setAction2(57);

                Game.activeSound = index;

                // This maps the action to the input slot that must be pressed. The explicit cases
                // take precedence over the ranges below, which map actions 2 to 13 to slots 6 to
                // 17 and actions 23 to 33 to slots 6 to 16.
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
                    // This passes only when the slot key is the sole bit in Game.inputMask, so any
                    // other key held at the same time counts as a miss.
                    if (Game.isKeyDown(slotIndex)
                            && ((Game.inputMask & (~(1 << slotIndex))) == 0)) {
                        Game.activeSound = -1;
                    } else
                        Game.updateState();


                } else if (params[0] == 2) {
                    if (Game.isKeyDown(slotIndex)
                            && ((Game.inputMask & (~(1 << slotIndex))) == 0)) {
                        // flags acts as a fill meter here. It gains 5 per frame held and loses 1
                        // per frame missed, and it completes above 20, so from 0 it takes five
                        // clean frames to reach 25.
                        flags += 5;

                        if (flags > 20) {
                            // A value of -1 marks the meter done, and releasing activeSound
                            // triggers the finish below.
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

                // A released activeSound means the input was completed, so the actor moves to its
                // finished actions and is marked acted.
                if (Game.activeSound == -1) {
                    setAction2(14);

                    setAction(1);

                    acted = true;

                }
            } else if ((action >= 2) && (action <= 13)
                    && (Game.isKeyDown(6 + ((action - 2)))
                    || ((action == 7) && Game.isKeyDown(5))
                    || ((action == 4) && Game.isKeyDown(1))
                    || ((action == 6) && Game.isKeyDown(3))
                    || ((action == 8) && Game.isKeyDown(4))
                    || ((action == 10) && Game.isKeyDown(2)))) {
                // When params[0] is 0 or less, the same keys as the slot table finish the action
                // at once, without claiming activeSound.
                setAction2(14);

                setAction(1);

                acted = true;

            }
        }
    }

    // Steps along the segment in fixed point; the stop point ends up in cameraX/cameraY
    // and the index of an actor that was hit, if any, in cameraZoom.
    final void castRay(int startX, int startY, int endX, int endY) {
        int incX = 0;
        int incY = 0;
        int prevX = -1;
        int prevY = -1;

        // A ray cast by a state 7 actor never tests the player, and it accepts a wider set of
        // enemy states in findActorAt.
        int useBlockClip = ((state) == 7 ? 1 : 0);

        cameraZoom = -1;

        // Positions are fixed point with 8 fraction bits, and the ray takes one step per 2 pixels
        // of its longer axis. A 100 pixel run is 25600, which gives 25600 / 2 >> 8 = 50 steps of
        // 512 (2 pixels) each. A run under 2 pixels gives 0 steps, so the ray stops at its start.
        int steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) / 2 >> 8;

        if (steps > 0) {
            incX = (endX - startX) / steps;
            incY = (endY - startY) / steps;

        }

        cameraX = endX;
        cameraY = endY;

        for (int j = 0; j < steps; j++) {
            int newX = (startX >> 8) / 20;
            int newY = (startY >> 8) / 20;

            // Tiles are 20 pixels, so terrain is tested only when the ray enters a new cell, while
            // actors are tested at every step.
            if ((newX != prevX) || (newY != prevY)) {
                if (useBlockClip != 0) {
                    // Any bit above the low six blocks. State 7 also stops 20 pixels past either
                    // side of the view, at the top and bottom of the 190 pixel view, and on tile 2
                    // when the tile 20 pixels above is 0.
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
                    // bounds3[2] to bx minus bounds3[0]. The bottom edge includes one extra pixel.
                    if (p.facingLeft ? ((startX
                            >= (bx - (p.bounds3[2] << 8))) && (startX
                            <= (bx - (p.bounds3[0] << 8))))
                            : (startX >= (bx + (p.bounds3[0] << 8))) && (startX <= (bx + (p.bounds3[2] << 8))))
                        if ((startY >= (by + (p.bounds3[1] << 8))) && (startY <= (by + (p.bounds3[3]
                                + 1 << 8)))) {
                            cameraZoom = p.index;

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

        // This replaces the end point set above with where the loop stopped. After all steps it
        // can fall short of the end by the division remainder: a run of 25601 still moves only 50
        // * 512 = 25600.
        cameraX = startX;
        cameraY = startY;
    }

    /**
     * This returns true on the first enemy, in array order, whose state qualifies and whose
     * mirrored bounds3 box holds the point, and it stores that enemy's index in cameraZoom. States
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
                    >= (enemy.fixedX - (enemy.bounds3[2]
                    << 8))) && (x0
                    <= (enemy.fixedX - (enemy.bounds3[0] << 8))))
                    : (x0 >= (enemy.fixedX + (enemy.bounds3[0]
                    << 8))) && (x0
                    <= (enemy.fixedX + (enemy.bounds3[2] << 8))))
                    && ((y0 >= (enemy.fixedY + (enemy.bounds3[1]
                    << 8))) && (y0
                    <= (enemy.fixedY + (enemy.bounds3[3] + 1 << 8))))) {
                cameraZoom = enemy.index;

                result = true;

                break;
            }
        }

        return result;
    }

    void onSignal(int event, int param, int x, int y) {
        switch (event) {
        case 1:
            if ((state != 5) || (action != 6)) break;

            alertNearbyUnits();

            return;
        case 49:
            if (state == 12) {
                // When holdData[0] is set, a receiver near the player ignores the signal.
                if (holdData[0] != 0) {
                    if (isNear(player)) break;
                }

                // A state 12 receiver reacts only when traceProjectile returns 0 from its mid
                // height to the sender's position. It then keeps the sender's index and position
                // and switches to action 4.
                if (traceProjectile(posX, posY
                        + (bounds3[1] + bounds3[3]) / 2, param, x,
                        100) == 0) {
                    holdData[1] = y;

                    targetX2 = param;

                    targetY = x;

                    setAction(4);
                }
            }
            return;
        default:
            return;
        }


    }

    public final void notifyNeighbors(int signal, int param) {
        for (int k = 0; k < enemyCount; k++) {
            Actor other;

            if ((other = enemies[k]) == this) {
                continue;

            }

            switch (signal) {
            case 1:
                // The cast requires every state 9 actor in enemies to be an Enemy, or it throws
                // ClassCastException.
                if ((((other.state == 9)
                        && (((Enemy) other).aiMode != 3))
                        || ((other.state == 5)
                        && (other.action == 6)))) {
                    // Only neighbours whose bounds overlap Game.cameraRect are told.
                    if ((rectsOverlap(Game.cameraRect, other.bounds))) {
                        // The arguments arrive shifted: onSignal gets this actor's posX as param,
                        // posY as x and index as y.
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
                        && (((Enemy) other).aiMode != 3))))) {
                    if ((rectsOverlap(Game.cameraRect, other.bounds))) {
                        other.onSignal(signal, posX, posY, index);
                    }
                }
                break;
            case 60:
                if ((other.state == 9)
                        && (((Enemy) other).aiMode != 3)) {
                    if ((rectsOverlap(Game.cameraRect, other.bounds))) {
                        other.onSignal(signal, posX, posY, index);
                    }
                }
                break;
            default:
            }
        }
    }

    private void resetState() {
        snapToGrid();

        homeX = posX;
        homeY = posY;

        updateSprite();

        // The value is stored one lower, so a params[2] of 0 yields -1, the no-target value
        // targetIndex starts with.
        targetIndex = params[2] - 1;

        if ((action == 19) || (action == 20)
                || (action == 21)
                || (action == 22)) {
            // Actions 19 to 22 start with mode -30.
            mode = -30;
        }
    }

    private void updateSprite() {
        // Once acted is set, the footprint and action are left as they are.
        if (acted) return;

        flags = 0;

        // The low byte of flags picks the footprint written to the tile map. drawBody clears the
        // same rectangles with 0, so the two must change together.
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

        // Bit 256 marks actions 7 and 8, and canWalkFrom tests it through flags & 3840 == 256.
        if ((action == 7) || (action == 8))
            flags |= 256;

        statusFlags = 0;
        visible = true;

        // A params[1] above -1 hides the actor at its home position and marks only the 2 by 2
        // rectangle, whatever the footprint kind.
        if (params[1] > -1) {
            visible = false;

            posX = homeX;
            posY = homeY;

            loadPath(1);

            Game.setTileFlags(posX - 20 + 1, posY - 40 + 1, 2, 2,
                    (byte) 64);

            setAction(7);

            return;
        }

        // Only a params[0] of 1 writes the footprint into the tile map.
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


        if (phase == 2) {
            setAction(3);

            return;
        }

        setAction(0);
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

    final boolean canWalkFrom(int dir, int dir2) {
        int dir3 = 0;

        boolean result = false;

        // Unless in phase 8, the slope comes from the current action
        if (phase != 8) {
            if ((action == 13) || (action == 17)
                    || (action == 15)) {
                dir2 = 1;
            } else if ((action == 14) || (action == 18)
                    || (action == 16)) {
                dir2 = -1;
            } else {
                dir2 = 0;
            }
        }

        // dir3 is how far ahead to probe: 42 when dir and dir2 agree, 4 or 2 when they differ, and
        // 0 when dir is 0.
        if (dir == 1) {
            if (dir2 == 1) {
                dir3 = 42;
            } else if (dir2 == -1) {
                dir3 = 4;
            }
        } else if (dir == -1) {
            if (dir2 == 1) {
                dir3 = 2;
            } else if (dir2 == -1) {
                dir3 = 42;
            }
        }

        // When dir2 is 0, neither branch runs and the result is false.
        if (dir2 == 1) {
            result = (getTileAtFacing(bounds2[2] + dir3 / 2,
                    bounds2[3] + 2, true) == 0) && (dir == 1);
            if (!result) {
                result = ((getTileAtFacing(bounds2[2] + dir3 / 2,
                        bounds2[3] + 20 + 2, true)
                        & (~(63))) == 0) && (dir == 1)
                        && ((flags & 3840) == 256);

                if (!result) {
                    result = (getTileAtFacing(bounds2[2] + dir3 / 2,
                            -42, true) & (~(63))) != 0;
                    if (!result) {
                        result = (getTileAtFacing(bounds2[2] + dir3 / 2,
                                bounds2[3] - 2, true) & (~(63))) != 0;
                    }

                }

                if (!result) {
                    // Offsets of 20 or less get 40 added before the platform test.
                    if (dir3 > 20) {
                    } else
                        dir3 += 40;

                    for (int k = 0; k < enemyCount; k++) {
                        Actor object;

                        if (((object
                                = enemies[k]).state == 53)
                                || (object.state == 52)) {
                            // A state 53 platform counts only when this actor is not above it,
                            // while state 52 always counts.
                            if ((object.state != 53) || (posY >= object.posY))
                            {
                                if (pointInRect(
                                        (((posX + bounds2[2] + dir3 / 2)
                                                / 20 + 1) * 20),
                                        (posY + bounds2[3] - 2),
                                        object.areaBounds)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } else if (dir2 == -1) {
            result = (getTileAtFacing(bounds2[0] - dir3 / 2,
                    bounds2[3] + 2, true) == 0) && (dir == -1);
            if (!result) {
                result = ((getTileAtFacing(bounds2[0] - dir3 / 2,
                        bounds2[3] + 20 + 2, true)
                        & (~(63))) == 0) && (dir == -1)
                        && ((flags & 3840) == 256);

                if (!result) {
                    result = (getTileAtFacing(bounds2[0] - dir3 / 2,
                            -42, true) & (~(63))) != 0;
                    if (!result) {
                        result = (getTileAtFacing(bounds2[0] - dir3 / 2,
                                bounds2[3] - 2, true) & (~(63))) != 0;
                    }

                }

                if (!result) {
                    if (dir3 > 20) {
                    } else
                        dir3 += 40;

                    for (int k = 0; k < enemyCount; k++) {
                        Actor object1;

                        if (((object1
                                = enemies[k]).state == 53)
                                || (object1.state == 52)) {
                            if ((object1.state != 53) || (posY >= object1.posY))
                            {
                                if (pointInRect(
                                        (((posX + bounds2[0] - dir3 / 2)
                                                / 20) * 20),
                                        (posY + bounds2[3] - 2),
                                        object1.areaBounds)) {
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

    final boolean isAbovePlayer() {
        // The actor must be 0 to 20 pixels above the player, under 40 pixels away horizontally,
        // and on the side the player faces.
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

    final boolean isHittingPlayer(int level) {
        // Footprint kind 4 is 60 pixels tall; the other kinds are 40.
        int height = ((flags & 255) == 4 ? 60 : 40);

        // At level 0 only actions 2 and 20 can hit.
        if ((level == 0)
                && (action != 2) && (action != 20)) {
            return false;
        }

        // The player stands on top when exactly height or height + 1 pixels above posY and within
        // 20 pixels horizontally.
        if (((posY - player.posY - height) == 0)
                || ((posY - player.posY - height) == 1)) {
            if ((Math.abs(posX - player.posX) < 20)) {
                return true;
            }
        }

        if (((player.posY + player.bounds3[3]) > (posY + bounds2[1]))
                && ((player.posY + player.bounds3[1]) < (posY + bounds2[3])))
            if ((player.action == 48) || (player.action == 47)
                    || (player.action == 46) || (player.action == -29)) {
                if ((!player.facingLeft)
                        && (Math.abs((posX - 20) - (player.posX
                        + player.bounds3[2])) < 10)) {
                    return true;
                }
                if ((player.facingLeft)
                        && (Math.abs((player.posX - player.bounds3[2])
                        - (posX + 20)) < 10)) {
                    return true;
                }
            }

        // Levels 0 and 1 stop here. Level 2 and up also test plain side contact in the same row,
        // whatever the player's action.
        if (level == 0)
            return false;

        if (level <= 1)
            return false;

        if ((!player.facingLeft) && (posY
                <= player.posY) && ((posY + 20 + 1)
                > player.posY)) {
            if ((Math.abs((posX - 20) - (player.posX + player.bounds3[2]))
                    < 10)) {
                return true;
            }
        }

        if ((player.facingLeft) && (posY
                <= player.posY) && ((posY + 20 + 1)
                > player.posY)) {
            if ((Math.abs((player.posX - player.bounds3[2]) - (posX + 20))
                    < 10)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkEdgeDrop() {
        if ((action == 7) || (action == 8)) return false;

        // Tile 6 under either bottom corner keeps the actor in place.
        if (((getTileAtFacing(bounds2[0] + 1, bounds2[3]
                + 1, true) == 6)
                || (getTileAtFacing(bounds2[2] - 1,
                bounds2[3] + 1, true) == 6))) {
            return false;
        }

        // The actor drops only when it has no vertical speed and neither corner has a blocking bit
        // below it, and it is snapped to the grid first. The right probe sits 2 pixels in and the
        // left probe 1 pixel in.
        if ((velY == 0) && ((getTileAtFacing(
                bounds2[0] + 1,
                bounds2[3] + 1, true) & (~(63))) == 0)
                && ((getTileAtFacing(
                bounds2[2] - 1
                        - 1, bounds2[3]
                + 1, true) & (~(63))) == 0)) {
            snapToGrid();

            return true;
        }

        return false;
    }

    /**
     * This returns the partner's variant, not its slot, or -1 when player.counters[3][3] is
     * negative.
     */
    static int getPartnerIndex() {
        int action = -1;

        if ((player.counters[3][3] >= 0)) {
            Actor partner;

            action = (partner = sprites[player.counters[3][3]]).variant;
        }

        return action;
    }
}
