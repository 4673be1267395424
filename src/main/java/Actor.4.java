import javax.microedition.lcdui.Graphics;

/**
 * Shared game object. A single class covers many kinds, told apart by state. The static arrays
 * hold the live object pools that every instance reads.
 */
class Actor {
    static Actor[] sprites;
    static Actor[] enemies;
    static int enemyCount;
    static Actor[] enemies2;
    static int spawnCount;
    private static Actor[] projectiles;
    private static Actor[] items;
    private static int activeCount;
    private static int cameraX2;
    private static Actor[] bullets;
    private static int dropCount;
    private static byte[] flagTable;
    private static byte[] animTable;
    static Fighter player;
    private static int dataWidth = 9;
    int index;
    int mode;
    int state;
    int action;
    int nextState;
    int posX;
    int posY;
    int[] bounds = new int[4];
    int[] params;
    int phase2;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int flags;
    boolean facingLeft;
    int targetIndex = -1;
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
    int animAction;
    int animFrame;
    int[] bounds3 = new int[4];
    int targetX2;
    int targetY;
    private boolean active;
    private int distance;
    int actionType = -1;
    private boolean canFire = false;
    /**
     * Ten capture slots, where -1 marks an empty slot. State 52 phase 0 resets them all to -1.
     */
    private static int[] capturedIds = new int[10];
    private static int capturedCount;
    private static int frameCounter;

    /**
     * Stores the new phase before dispatching on state, so handlers that read or overwrite phase
     * see the new value. The overlap chain in the grouped states depends on this ordering to stop
     * recursing.
     */
    void setAction(final int action) {
        this.phase = action;
        switch (this.state) {
            case 12: {
                final int action4 = action;
                final Actor a3 = this;
                a3.counter = 0;
                switch (action4) {
                    case 0: {
                        a3.clearFlag(-2147483644);
                        a3.setAction2(2);
                        break;
                    }
                    case 1: {
                        a3.setFlag(-2147483644);
                        a3.setAction2(4);
                        a3.faceToward(Actor.player);
                        Game.playSfx(25);
                        break;
                    }
                    case 2: {
                        a3.setFlag(-2147483644);
                        a3.faceToward(Actor.player);
                        a3.setAction2(10);
                        break;
                    }
                    case 3: {
                        a3.facingLeft = (Actor.player.posX < a3.posX);
                        Actor.player.onInteract(a3, 29, 10000);
                        a3.setAction2(6);
                        break;
                    }
                    case 4: {
                        a3.setFlag(-2147483644);
                        a3.facingLeft = (a3.targetX2 < a3.posX);
                        a3.setAction2(9);
                        break;
                    }
                    case 5: {
                        a3.setAction2(7);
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
                final int action5 = action;
                final Actor a5 = this;
                if (action5 == 1) {
                    for (int j = 0; j < Actor.enemyCount; ++j) {
                        Actor other;
                        // Passes phase 1 on to every other enemy of the same state whose bounds
                        // overlap this one. Because setAction writes phase first, a neighbour that
                        // is already in phase 1 is skipped, which ends the chain instead of
                        // bouncing back and forth between two overlapping enemies.
                        if ((other = Actor.enemies[j]) != a5 && other.state == a5.state && rectsOverlap(other.bounds, a5.bounds) && other.phase != 1) {
                            other.setAction(1);
                        }
                    }
                    a5.setAction2(0);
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
                        this.setAction2(3);
                        this.nextState = 0;
                        break;
                    }
                    case 2: {
                        this.counter = 0;
                        // Moves toward targetY at 1280 (5 units in 8-bit fixed point). When posY
                        // already equals targetY, velY keeps whatever value it had.
                        if (this.posY > this.targetY) {
                            this.velY = -1280;
                        }
                        else if (this.posY < this.targetY) {
                            this.velY = 1280;
                        }
                        // Captured actors copy this actor's vertical speed so they ride along with
                        // it. Slots holding -1 are skipped.
                        for (int l = 0; l < Actor.capturedCount; ++l) {
                            if (Actor.capturedIds[l] != -1) {
                                Actor other2;
                                (other2 = Actor.sprites[Actor.capturedIds[l]]).velY = this.velY;
                            }
                        }
                        this.setFlag(-2147483644);
                        break;
                    }
                    case 3: {
                        this.setAction2(2);
                        this.velX = 0;
                        this.velY = 0;
                        for (int i = 0; i < Actor.capturedIds.length; ++i) {
                            if (Actor.capturedIds[i] != -1) {
                                Actor other2;
                                (other2 = Actor.sprites[Actor.capturedIds[i]]).velY = 0;
                                // Each released actor is lifted 20 units before slideToCenter
                                // runs.
                                other2.posY -= 20;
                                other2.slideToCenter();
                            }
                        }
                        this.clearFlag(-2147483644);
                        break;
                    }
                }
                break;
            }
            case 57: {
                final int action6 = action;
                final Actor a6 = this;
                switch (action6) {
                    case 1: {
                        a6.acted = true;
                        a6.canFire = true;
                        a6.setAction2(2);
                        break;
                    }
                    case 3: {
                        int actionValue = 0;
                        switch (a6.variant) {
                            case 1: {
                                actionValue = 7;
                                break;
                            }
                        }
                        a6.setAction2(actionValue);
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
                        // The low byte of flags selects the block size. Size 3 covers 3x2 tiles
                        // with its top 60 units up. The other sizes here cover 2x2 tiles with the
                        // top 40 up. The tile marks are cleared before the block can move away.
                        if ((this.flags & 0xFF) == 0x3) {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 60 + 1, 3, 2, (byte)0);
                        }
                        else {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)0);
                        }
                        // When the block drops off an edge, the player is released and sent to
                        // action 87, then 86, and the block switches to falling (phase 5).
                        if (this.checkEdgeDrop()) {
                            Actor.player.blocker = null;
                            Actor.player.hitCount = 0;
                            Actor.player.setAction2(87);
                            Actor.player.nextState = 86;
                            this.setAction(5);
                            break;
                        }
                        // Passes the sign of the player's side (-1, 0 or 1) and the sign of velX.
                        // If the move is accepted, the block settles in phase 3.
                        if (this.canWalkFrom((Actor.player.posX > this.posX) ? 1 : ((Actor.player.posX < this.posX) ? -1 : 0), (this.velX > 0) ? 1 : ((this.velX < 0) ? -1 : 0))) {
                            this.setAction(3);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velX = 0;
                        if ((this.flags & 0xFF) == 0x3) {
                            this.setAction2(12);
                        }
                        else if ((this.flags & 0xFF) == 0x1) {
                            // Bits 0xF00 equal to 0x100 choose the alternate action for the same
                            // block size.
                            if ((this.flags & 0xF00) == 0x100) {
                                this.setAction2(7);
                            }
                            else {
                                this.setAction2(0);
                            }
                        }
                        else if ((this.flags & 0xFF) == 0x2) {
                            if ((this.flags & 0xF00) == 0x100) {
                                this.setAction2(8);
                            }
                            else {
                                this.setAction2(1);
                            }
                        }
                        if (this.checkEdgeDrop()) {
                            Actor.player.blocker = null;
                            Actor.player.hitCount = 0;
                            Actor.player.setAction2(87);
                            Actor.player.nextState = 86;
                            this.setAction(5);
                            break;
                        }
                        this.velY = 0;
                        // Once landed, the covered tiles are marked with 64. Size 4 covers 3x4
                        // tiles with its top-left 40 units left and 60 up.
                        if ((this.flags & 0xFF) == 0x3) {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 60 + 1, 3, 2, (byte)64);
                        }
                        else if ((this.flags & 0xFF) == 0x4) {
                            Game.setTileFlags(this.posX - 40 + 1, this.posY - 60 + 1, 3, 4, (byte)64);
                        }
                        else {
                            Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)64);
                        }
                        // Drops back to phase 0 after settling, overriding the 3 that setAction
                        // stored.
                        this.phase = 0;
                        break;
                    }
                    case 4: {
                        this.counter = 30;
                        break;
                    }
                    case 5: {
                        // Tile marks are cleared before the fall so the old spot stops counting as
                        // occupied.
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
                        // Falls straight down at 4000 (about 15.6 units per step in 8-bit fixed
                        // point).
                        this.velY = 4000;
                        if ((this.flags & 0xFF) == 0x1) {
                            this.setAction2(0);
                        }
                        else if ((this.flags & 0xFF) == 0x2) {
                            // A size-2 block landing on the player while in actions 54, -3 or 51,
                            // or with nextState -3, forces the player into action 69 and then 31.
                            if (this.collidesWith(Actor.player) && (Actor.player.action == 54 || Actor.player.action == -3 || Actor.player.action == 51 || Actor.player.nextState == -3)) {
                                Actor.player.setAction2(69);
                                Actor.player.nextState = 31;
                            }
                            this.setAction2(1);
                        }
                        else if ((this.flags & 0xFF) == 0x3) {
                            this.setAction2(12);
                        }
                        this.setFlag(-2147483644);
                        break;
                    }
                    case 7: {
                        if (this.params[1] > -1) {
                            this.updateFollow();
                            // With no waypoint left, the block stops, aligns to the grid, re-marks
                            // its tiles and returns to phase 0.
                            if (this.nextWaypointIndex() == -1) {
                                this.velX = 0;
                                this.velY = 0;
                                this.snapToGrid();
                                Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)64);
                                this.setAction(0);
                                break;
                            }
                            // This yields a unit direction scaled by 256. For example, dx 30 over
                            // distance 50 gives 30*256/50 = 153. Action type 39 keeps its current
                            // velocity, and distance 0 is skipped to avoid dividing by zero.
                            if (this.distance > 0 && this.actionType != 39) {
                                this.velX = (this.targetX2 - this.posX << 8) / this.distance;
                                this.velY = (this.targetY - this.posY << 8) / this.distance;
                                if (this.velX != 0) {
                                    Game.setTileFlags(this.posX - 20 + 1, this.posY - 40 + 1, 2, 2, (byte)0);
                                }
                            }
                            this.setAction(6);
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
                        // Pushes away from the player at 2560, which is 10 units in 8-bit fixed
                        // point. The player's hold on the block is released first.
                        this.velX = 256 * 10 * ((Actor.player.posX - this.posX > 0) ? -1 : 1);
                        this.counter = 0;
                        Actor.player.blocker = null;
                        if (this.canWalkFrom((Actor.player.posX > this.posX) ? 1 : ((Actor.player.posX < this.posX) ? -1 : 0), (this.velX > 0) ? 1 : ((this.velX < 0) ? -1 : 0))) {
                            this.snapToGrid();
                            this.setAction(3);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 69: {
                final Actor a7 = this;
                switch (a7.phase) {
                    case 1: {
                        if (a7.action == 0) {
                            a7.setAction2(1);
                        }
                        else {
                            a7.setAction2(3);
                        }
                        a7.acted = true;
                        // Phase is set to 2 so that a second call in phase 1 cannot act again.
                        a7.phase = 2;
                        int id;
                        // Only ids above 0 name a linked actor. That actor is moved onto this one,
                        // reset through event 0, and parked in phase -1 with counter 8.
                        if ((id = a7.params[0]) > 0) {
                            final Actor a8 = Actor.sprites[id];
                            a8.setPosition(a7.posX, a7.posY);
                            a8.handleEvent(0, (Actor) null);
                            a8.setAction(-1);
                            a8.counter = 8;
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
                            // 200 is the full count that paint divides by when drawing the
                            // progress bar for action 3.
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
                        this.setPosition(this.targetX2, this.targetY);
                        this.setAction2(2);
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
                final int action7 = action;
                final Actor a9 = this;
                switch (action7) {
                    case 1: {
                        a9.setAction2(3);
                        a9.setAction2(0);
                        a9.notifyAllies(a9.flags);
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
                        // The player's next state depends on whether it is in action 184.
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
                final Actor a10 = this;
                switch (a10.phase) {
                    case 2: {
                        a10.setAction2(2);
                        break;
                    }
                    case 1: {
                        break;
                    }
                }
                break;
            }
            case 87: {
                final Actor a11 = this;
                switch (a11.phase) {
                    case 0: {
                        a11.setAction2(0);
                        if (a11.params[0] >= 0) {
                            final Actor a12 = Actor.sprites[a11.params[0]];
                            a12.performAction();
                            break;
                        }
                        break;
                    }
                    case 1: {
                        a11.setAction2(1);
                        break;
                    }
                    case 2: {
                        a11.setAction2(2);
                        if (a11.params[0] >= 0) {
                            final Actor a12 = Actor.sprites[a11.params[0]];
                            a12.performAction();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 95: {
                final Actor a13 = this;
                a13.phase = action;
                switch (a13.phase) {
                    case 0: {
                        a13.index = -70;
                        a13.visible = true;
                        break;
                    }
                    case 1: {
                        // Each variant owns a block of 8 actions. For example, variant 2 in phase
                        // 1 plays action 1 + 16 = 17.
                        a13.setAction2(1 + (a13.variant << 3));
                        a13.index = -30;
                        a13.acted = true;
                        a13.visible = false;
                        break;
                    }
                    case 2: {
                        a13.setAction2(2 + (a13.variant << 3));
                        break;
                    }
                    case 3: {
                        a13.setAction2(3 + (a13.variant << 3));
                        a13.index = -70;
                        break;
                    }
                    case 4: {
                        a13.visible = true;
                        // Launch speed is 6320 horizontally, signed by facing, with an upward
                        // start of -1000 and gravity 1000.
                        a13.velX = (a13.facingLeft ? -1 : 1) * 6320;
                        a13.velY = -1000;
                        a13.accelY = 1000;
                        // Holds the current action on its last frame group.
                        a13.setFlag2(a13.action, a13.animator.getNumFrameGroups(a13.action) - 1);
                        // Moves to the middle of bounds3, since (left + right) >> 1 is their
                        // midpoint. For example, -10 and 30 shift posX by 10.
                        a13.setPosition(a13.posX + (a13.bounds3[2] + a13.bounds3[0] >> 1), a13.posY + (a13.bounds3[3] + a13.bounds3[1] >> 1));
                        a13.setAction2(4 + (a13.variant << 3));
                        break;
                    }
                    case 5: {
                        a13.setAction2(5 + (a13.variant << 3));
                        a13.velX = 0;
                        break;
                    }
                    case 6: {
                        a13.velX = 0;
                        a13.velY = 0;
                        a13.accelY = 0;
                        a13.setAction2(6 + (a13.variant << 3));
                        a13.nextState = 7 + (a13.variant << 3);
                        a13.setPosition(a13.posX, a13.posY - 20);
                        a13.slideToCenter();
                        break;
                    }
                }
                a13.counter = 0;
                break;
            }
            case 99: {
                final int action8 = action;
                final Actor a15 = this;
                switch (action8) {
                    case 1: {
                        a15.updateFollow();
                        if (a15.distance > 0) {
                            a15.velX = (a15.targetX2 - a15.posX << 8) / a15.distance;
                            a15.velY = (a15.targetY - a15.posY << 8) / a15.distance;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 102: {
                final int action9 = action;
                final Actor a16 = this;
                switch (action9) {
                    case 1: {
                        a16.setFlag(-2147483644);
                        a16.holdData[0] = 1;
                        break;
                    }
                    case 2: {
                        a16.velX = 0;
                        a16.holdData[1] = 0;
                        a16.setAction2(8);
                        a16.counter = 0;
                        break;
                    }
                    case 3: {
                        a16.setAction2(8);
                        a16.velX = 0;
                        a16.counter = 0;
                        break;
                    }
                    case 4: {
                        a16.setAction2(12);
                        // Stores the frame-group count of action 12. Paint draws the overlay only
                        // while statusFlags is above 0.
                        a16.statusFlags = a16.animator.getNumFrameGroups(12);
                        a16.velX = 0;
                        a16.counter = 0;
                        break;
                    }
                }
                break;
            }
            case 103: {
                final int action10 = action;
                final Actor a17 = this;
                switch (action10) {
                    case 0: {
                        a17.clearFlag(-2147483644);
                        a17.clearFlag(-2147483640);
                        a17.velY = 0;
                        a17.velX = 0;
                        break;
                    }
                    case 1: {
                        a17.setFlag(-2147483644);
                        a17.setFlag(-2147483640);
                        a17.setAction2(0);
                        a17.counter = 0;
                        break;
                    }
                    case 2:
                    case 4: {
                        a17.setFlag(-2147483644);
                        a17.setFlag(-2147483640);
                        a17.counter = 0;
                        // Slots 0, 3, 6 and 9 are set to 4, and slots 12 to 15 are used as well,
                        // so holdData must have at least 16 entries.
                        for (int n2 = 0; n2 < 4; ++n2) {
                            a17.holdData[n2 * 3] = 4;
                        }
                        a17.holdData[12] = a17.posX;
                        a17.holdData[13] = a17.posY;
                        a17.holdData[14] = Game.randomRange2(0, 1);
                        // A result of 0 becomes -1, so slot 14 is never 0.
                        if (a17.holdData[14] == 0) {
                            a17.holdData[14] = -1;
                        }
                        a17.holdData[15] = Game.randomRange2(10, 20);
                        int n3;
                        // A zero length is replaced by 1 so the divisions below cannot divide by
                        // zero when already at the target.
                        if ((n3 = Game.scaleFixed(a17.targetX2 - a17.posX, a17.targetY - a17.posY)) == 0) {
                            n3 = 1;
                        }
                        // The shift by 9 doubles the scale used in the other states. Acceleration
                        // starts equal to velocity.
                        a17.velX = (a17.targetX2 - a17.posX << 9) / n3;
                        a17.velY = (a17.targetY - a17.posY << 9) / n3;
                        a17.accelX = (a17.targetX2 - a17.posX << 9) / n3;
                        a17.accelY = (a17.targetY - a17.posY << 9) / n3;
                        int actionValue2 = 0;
                        if (a17.params[0] != -1) {
                            // params[0] must not be -1 before it is used as an index into sprites.
                            if (Actor.sprites[a17.params[0]].state == 102) {
                                actionValue2 = a17.directionFor(a17.targetX2 - a17.posX, a17.targetY - a17.posY);
                            }
                            else if (action10 == 4) {
                                switch (Actor.player.action) {
                                    case 42:
                                    case 73: {
                                        actionValue2 = 9;
                                        break;
                                    }
                                    case 43:
                                    case 75: {
                                        if (Actor.player.animFrame == 0) {
                                            actionValue2 = 6;
                                            break;
                                        }
                                        // This equals 12 - (animFrame - 1) / 2. For example, frame
                                        // 5 gives 12 - 2 = 10, and frame 0 is handled above as 6.
                                        actionValue2 = 6 - (Actor.player.animFrame - 1) / 2 + 6;
                                        break;
                                    }
                                }
                            }
                            else {
                                // Mirrors the player's frame. For example, frame 3 gives action
                                // 12.
                                actionValue2 = Actor.player.animFrame + 9;
                            }
                        }
                        a17.setAction2(actionValue2);
                        break;
                    }
                    case 3: {
                        a17.velY = 0;
                        a17.velX = 0;
                        a17.accelY = 0;
                        a17.accelX = 0;
                        a17.counter = 0;
                        a17.setAction2(1);
                        // Hands params[0] to the actor in params[1], which is placed here with
                        // flags 25 and started in phase 1.
                        if (a17.params[1] != -1) {
                            final Actor a18 = Actor.sprites[a17.params[1]];
                            a18.setFlag(-2147483644);
                            a18.holdData[0] = a17.params[0];
                            a18.flags = 25;
                            a18.setPosition(a17.posX, a17.posY);
                            a18.setAction(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private void resetState2() {
        this.phase2 = 4;
        this.clearFlag(-2147483644);
        this.setFlag(-2147483646);
        this.clearFlag(-2147483640);
    }

    /**
     * Screen position equals world position minus camera. States 73 and 102 read the global camera
     * instead of the parameters.
     */
    void paint(final Graphics graphics, final int cameraX, final int cameraY) {
        switch (this.state) {
            case 48:
            case 49: {
                final Actor a = this;
                if (a.params[1] != -1) {
                    Game.textBox.setStyle(0);
                    // The text is offset to the left or right of the actor depending on facing.
                    Game.textBox.drawText(graphics, Game.textForId(a.params[1]), a.posX - cameraX + (a.facingLeft ? -78 : 29), a.posY - cameraY - 45, 320, 20);
                    break;
                }
                break;
            }
            case 57: {
                if (this.statusFlags > 0) {
                    // statusFlags counts down once per paint, so the frame argument 2 -
                    // statusFlags rises as it runs out.
                    Game.queueCommand(18, 15, 6, 2 - this.statusFlags, this.posX - cameraX, this.posY - cameraY, 1, 2);
                    --this.statusFlags;
                    break;
                }
                break;
            }
            case 68: {
                // low byte holds the current effect frame, bit 0x100 an extra overlay
                int frameNum;
                // A low byte of 0 means no effect. Frame numbers are stored one higher than the
                // frame drawn.
                if ((frameNum = (this.statusFlags & 0xFF)) > 0 && Game.textOffset > 0) {
                    // Keeps only the overlay bit while the frame count advances.
                    this.statusFlags &= 0x100;
                    final Sprite sprite = Game.sprites[11];
                    sprite.render(graphics, 11, frameNum - 1, this.posX - cameraX, Game.textOffset - cameraY, 0, 0, 0);
                    // Once past the last frame group, the count resets to 0, which ends the
                    // effect.
                    if (++frameNum > sprite.getNumFrameGroups(11)) {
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
                    // Bar width is counter*30/200, so a counter of 100 draws 15 of 30.
                    Game.drawProgressBar(graphics, this.posX - Game.cameraX, this.posY - Game.scrollY, 30, this.counter * 30 / 200, 0);
                    break;
                }
                break;
            }
            case 84: {
                // Counts down while above 1. At 1 the second frame keeps being drawn without
                // decrementing.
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
                    final int n = this.animator.getOffsetY(this.animAction, 0, 0, 0);
                    final int numFrameGroups = Game.sprites[7].getNumFrameGroups(9);
                    // counter modulo the group count loops the overlay animation.
                    Game.sprites[7].render(graphics, 9, this.counter % numFrameGroups, this.posX - Game.cameraX, this.posY - Game.scrollY + 34 - n, 0, 0, 0);
                    break;
                }
                break;
            }
        }
    }

    boolean hasFlag() {
        // Bit 0 of the per-state table entry. state must be a valid index into flagTable.
        return (Actor.flagTable[this.state] & 0x1) != 0x0;
    }

    final void turnAround() {
        this.facingLeft = !this.facingLeft;
        // Taking the absolute value before applying the sign makes velocity and acceleration
        // always point the way the actor now faces, whatever their earlier signs.
        this.velX = Math.abs(this.velX) * (this.facingLeft ? -1 : 1);
        this.accelX = Math.abs(this.accelX) * (this.facingLeft ? -1 : 1);
    }

    // Reads the big-endian 16-bit value at offset 3 as 8-bit fixed point.
    private static int readHighWord(final byte[] array, final int n, final boolean b) {
        // The high byte is not masked, so the 16-bit value is signed (-32768 to 32767). For
        // example, bytes 0x01 0x2C give 300, returned as 76800.
        final int n2 = array[3 + n] << 8 | (array[3 + n + 1] & 0xFF);
        return n2 << 8;
    }

    // Reads the big-endian 16-bit value at offset 5 as 8-bit fixed point.
    private static int readLowWord(final byte[] array, final int n, final boolean b) {
        // Signed the same way as readHighWord. Bytes 0xFF 0xFF give -1, returned as -256.
        final int n2 = array[5 + n] << 8 | (array[5 + n + 1] & 0xFF);
        return n2 << 8;
    }
}
