class Actor {
    private static final int FLAG_FACING = -2147483647;
    private static final int STATE_ATTACK = 9;
    private static final int STATE_GUARD = 7;
    private static final int STATE_HOLD = 4;
    private static final int STATE_INSIDE = 10;
    private static final int STATE_INSIDE2 = 11;
    private static final int STATE_JUMP_OUT = 12;

    int originX;
    int phase2;
    private boolean active;
    static Actor[] sprites;
    private static short[][] frameTable = (short[][]) null;
    static Actor[] enemies;
    static Actor[] enemies2;
    static int spawnCount;
    private static Actor[] projectiles;
    private static int layer10Count;
    private static Actor[] items;
    private static int activeCount;
    private static int cameraX2;
    private static Actor[] bullets;
    private static Actor[] bullets2;
    private static byte[] flagTable;
    private static byte[] animTable;
    private static byte[] frameDataC;
    private static int bufferSize;
    static Fighter player;
    int index;
    int state;
    int animFrame2;
    int action;
    int prevAction;
    int nextState;
    int posX;
    int fixedX;
    int posY;
    int fixedY;
    int[] bounds = new int[4];
    private int[] hitBox = new int[4];
    int[] params;
    int mode;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int flags;
    boolean facingLeft;
    int pendingAction = -1;
    int[] bounds2 = new int[4];
    boolean acted;
    Sprite animator;
    int damage;
    boolean active2;
    boolean visible = true;
    int phase;
    boolean dead;
    private int animIndex;
    private int delayCount = 0;
    int animAction;
    int animFrame;
    int collisionFlags;
    int[] bounds3 = new int[4];
    int[] areaBounds = new int[4];
    private int activeSlot;
    private int attackOffset;
    int targetIndex = -1;
    static int cameraX;

    void update() {
        this.advanceFrame();
        if (this.animIndex != -1) {
            int stage = Game.bossPhase;
            // Keyframes are 8 bytes each: time, action, parameter, ..., flags at offset 7.
            byte[] frames = Game.animations[stage][this.animIndex];
            byte frameCount = Game.animationLengths[stage][this.animIndex];
            // Keyframes are 8 bytes and delayCount is the keyframe index, so keyframe 3 starts at
            // byte 24.
            int offset = this.delayCount << 3;
            byte frameFlags = frames[offset + 7];
            int startTime = frames[offset] & 0xff;
            // Shift binds looser than subtraction, so this is (frameCount - 1) << 3; with 5
            // keyframes it reads the time at byte 32.
            int endTime = frames[frameCount - 1 << 3] & 0xff;
            int finishMode = -1;
            if (Game.frameCounter == startTime) {
                if ((frameFlags & 2) != 0) {
                    this.clearFlag(-2147483640);
                } else {
                    this.setFlag(-2147483640);
                }
                boolean flip = (frameFlags & 1) != 0;
                int newAction = frames[offset + 1] & 0xff;
                this.setAction2(newAction);
                int param;
                // A parameter byte of 255 leaves params[1] unchanged.
                if (this.state == 121 && (param = frames[offset + 2] & 0xff) != 255) {
                    this.params[1] = param;
                }
                if ((frameFlags & 0x10) == 0) {
                    this.fixedX = readHighWord(frames, offset, true);
                    this.fixedY = readLowWord(frames, offset, true);
                } else if (this.state == 4 && Game.bossPhase == Game.findSeqIndex(this.index)) {
                    // 160 and 95 are half of the 320 by 190 area that isInScreen tests, and the
                    // sum is shifted as a whole into 8.8 fixed point.
                    this.setFixedPosition(Game.cameraX + 160 << 8, Game.scrollY + 95 << 8);
                }
                // Once the current keyframe's time is at or past the last one, the next keyframe
                // is this same one, so nextTime equals startTime and the velocity below is zero.
                int nextOffset = startTime < endTime ? offset + 8 : offset;
                byte nextFlags = frames[nextOffset + 7];
                int nextTime = frames[nextOffset] & 0xff;
                int targetX = this.fixedX;
                int targetY = this.fixedY;
                // Bit 0x10 marks a keyframe with no position; the target then stays at the current
                // one and no drift is produced.
                if ((nextFlags & 0x10) == 0) {
                    targetX = readHighWord(frames, nextOffset, true);
                    targetY = readLowWord(frames, nextOffset, true);
                }
                if ((frameFlags & 0x20) != 0) {
                    this.triggerEvent(0, (Actor) null);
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
                            this.setFixedPosition(Game.targetX << 8, Game.targetY << 8);
                            break;
                        default:
                            break;
                    }
                }
                // Spread the move to the next keyframe evenly over the ticks between them.
                if (nextTime > startTime) {
                    // Fixed point 8.8: going from 2560 (10 px) to 7680 (30 px) over 10 ticks gives
                    // 512, or 2 px per tick. Division truncates, so a keyframe that carries a
                    // position lands exactly on it when its time comes.
                    this.velX = (targetX - this.fixedX) / (nextTime - startTime);
                    this.velY = (targetY - this.fixedY) / (nextTime - startTime);
                } else {
                    this.velX = 0;
                    this.velY = 0;
                }
                this.facingLeft = flip;
                this.setFixedPosition(this.fixedX, this.fixedY);
                // The index stops at the last keyframe so the offset never runs past the table.
                if (this.delayCount < frameCount - 1) {
                    this.delayCount++;
                }
                if ((frameFlags & 4) != 0) {
                    this.animIndex = -1;
                    this.mode = 4;
                    this.clearFlag(-2147483644);
                    finishMode = 0;
                }
                if ((frameFlags & 8) != 0) {
                    finishMode = 1;
                }
            }
            // On a keyframe tick the position was just set above, so the per-tick step is added
            // only on the ticks in between, and never after the last keyframe.
            if (Game.frameCounter <= endTime) {
                if (Game.frameCounter != startTime) {
                    this.setFixedPosition(this.fixedX + this.velX, this.fixedY + this.velY);
                }
                if (this.state == 4 && Game.bossPhase == Game.findSeqIndex(this.index)) {
                    this.updateMovement();
                } else if (this.state == 5 && this.action == 5) {
                    this.tickScriptedAction();
                } else if (this.state == 48 || this.state == 49) {
                    this.tickScriptedGroup();
                }
            }
            // This runs after the step so that the last tick still moves.
            if (finishMode >= 0) {
                this.finishAction(finishMode == 1, false);
            }
        }
        if (Game.introState == 1 && Game.isEventSet(19)) {
            Game.introState = 2;
        }
    }

    void startAnimation(int newAnim) {
        this.animIndex = newAnim;
        this.delayCount = 0;
        if (this.state == 4 && newAnim == 0) {
            // Starting the boss script places it at the first keyframe at once, without waiting
            // for that keyframe's tick.
            byte[] frame = Game.animations[Game.bossPhase][this.animIndex];
            if ((frame[7] & 16) == 0) {
                this.fixedX = readHighWord(frame, 0, true);
                this.fixedY = readLowWord(frame, 0, true);
            } else if (Game.bossPhase == Game.findSeqIndex((int) this.index)) {
                this.setFixedPosition(Game.cameraX + 160 << 8, Game.scrollY + 95 << 8);
            }
            this.setFixedPosition(this.fixedX, this.fixedY);
            this.updateMovement();
        } else if (this.state == 68) {
            this.drawBody();
        } else if (this.state == 99) {
            Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte) 0);
        }
    }

    private void finishAction(boolean flag, boolean skipEvent) {
        if (this.animIndex == -1) {
            return;
        }
        this.animIndex = -1;
        this.delayCount = 0;
        // Clears the script without any of the state reactions or the AI update.
        if (skipEvent) {
            return;
        } else if (this.state == STATE_HOLD) {
            acted = true;
        } else if (this.state == 68) {
            this.resetState();
        } else if (this.state == 52) {
            this.updateFollow();
        } else if (this.state == STATE_GUARD) {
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
            if (this.action == 8) {
                // In this state with action 8 the actor must be an Enemy, or the cast throws.
                Enemy e = ((Enemy) this);
                e.setAction(70);
                e.setAction2(8);
                e.flags = 0;
            }
        } else if (this.state == STATE_JUMP_OUT) {
            this.setAction(0);
        }
        // Runs the AI update once the state reaction has been applied.
        if (flag) {
            this.updateAi();
        }
    }

    final boolean hasFlag(int f) {
        if ((this.animFrame2 & f & 255) != 0) {
            return true;
        }
        return false;
    }

    private void setFlag(int flag) {
        // Only the low byte is kept, so -2147483640 sets 8, -2147483644 sets 4 and FLAG_FACING
        // sets 1.
        this.animFrame2 |= (flag & 255);
    }

    private void clearFlag(int flag) {
        // The mask is at most 255, so this also zeros every bit above the low byte, including
        // 0x100.
        this.animFrame2 &= (~flag & 255);
    }

    /**
     * The argument is not used; this always tests 0x100.
     */
    final boolean hasSpecialFlag(int bit) {
        if ((this.animFrame2 & 0x100) != 0)
            return true;
        return false;
    }

    final void setSpecialFlag(int bit) {
        this.animFrame2 |= 0x100;
    }

    final void clearSpecialFlag(int bit) {
        // Besides 0x100 this drops every bit from 0x100000 up.
        this.animFrame2 &= (~0x100 & 0xFFFFF);
    }

    void onActionChanged(int newAction) {
    }

    void setAction2(int newAction) {
        // Without an animator only the action fields are recorded; bounds, tick counter and frame
        // stay as they are.
        if (this.animator == null) {
            this.prevAction = this.action;
            this.action = newAction;
            this.animAction = newAction;
            return;
        }
        // Asking for the current action again does not restart it.
        if (this.action == newAction) {
            this.updateScreenBounds();
            this.nextState = -1;
            return;
        }
        int oldAction = this.prevAction;
        this.prevAction = this.action;
        this.action = newAction;
        if (this.action >= 0) {
            // Actions 300 and up are all played as action 56.
            if (this.action >= 300) {
                this.animAction = 56;
                this.action = 56;
            } else {
                this.animAction = this.action;
            }
            // The frame is kept only when returning to the action before the previous one, the
            // previous one has finished, and the frame still fits; otherwise it restarts at 0.
            if (oldAction != this.action || !this.active2 || this.animFrame >= this.animator.getFrameCount(this.action)) {
                this.animFrame = 0;
            } else if (this.animFrame != 0) {
                this.advanceFrame();
            }
            this.updateScreenBounds();
            this.onActionChanged(newAction);
            // damage counts the ticks spent on the current frame and starts again with each new
            // action.
            this.damage = 0;
            this.active2 = false;
        } else {
            // A negative action counts as finished at once and leaves animAction and the frame
            // unchanged.
            this.active2 = true;
        }
        this.nextState = -1;
    }

    final void advanceFrame() {
        if (this.action >= 0 && this.animator != null) {
            this.damage++;
            if (this.damage < this.animator.getFrameDuration(this.action, this.animFrame)) {
                return;
            }
            this.animFrame++;
            if (this.animFrame >= this.animator.getFrameCount(this.action)) {
                this.active2 = true;
                // A nextState below -1 holds the last frame; otherwise the animation loops to
                // frame 0.
                if (this.nextState < -1) {
                    this.animFrame--;
                } else {
                    this.animFrame = 0;
                }
            }
            if (this.state == STATE_GUARD) {
                // A finished guard animation keeps its bounds from the last frame drawn.
                if (this.active2) {
                    this.damage = 0;
                    return;
                }
            }
            this.updateScreenBounds();
            this.damage = 0;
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
     * Boxes are {left, top, right, bottom} with inclusive edges, so boxes that only touch count as
     * overlapping.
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

    final boolean isInScreen(int sx, int sy) {
        // The 320 by 190 area starts at (sx, sy) and includes all four edges.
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
        // bounds3 is relative to the actor's position. Facing left mirrors a box [l, r] to [-r,
        // -l], a shift of -(l + r): [-5, 15] becomes [-15, 5].
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        if (this.facingLeft) {
            dx -= -(this.bounds3[2] + this.bounds3[0]);
        }
        if (other.facingLeft) {
            dx -= other.bounds3[2] + other.bounds3[0];
        }
        if (this.bounds3[2] < other.bounds3[0] + dx) {
            return false;
        }
        if (this.bounds3[0] > other.bounds3[2] + dx) {
            return false;
        }
        if (this.bounds3[3] < other.bounds3[1] + dy) {
            return false;
        }
        if (this.bounds3[1] > other.bounds3[3] + dy) {
            return false;
        }
        return true;
    }

    final boolean collidesWithOffset(Actor other) {
        // Compares this actor's bounds2 box with the other's bounds3 body box, each mirrored by
        // its own facing.
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        if (this.facingLeft) {
            dx -= -(this.bounds2[2] + this.bounds2[0]);
        }
        if (other.facingLeft) {
            dx -= other.bounds3[2] + other.bounds3[0];
        }
        if (this.bounds2[2] < other.bounds3[0] + dx) {
            return false;
        }
        if (this.bounds2[0] > other.bounds3[2] + dx) {
            return false;
        }
        if (this.bounds2[3] < other.bounds3[1] + dy) {
            return false;
        }
        if (this.bounds2[1] > other.bounds3[3] + dy) {
            return false;
        }
        return true;
    }

    /**
     * The argument is not used. frameTable starts null and must be filled before this is called.
     */
    final int getType(int ignored) {
        return frameTable[this.index][2];
    }

    /**
     * Scans row by row and returns the first match; -1 when nothing matches or the table is empty.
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
        this.animator.getBox(2, results, this.animAction, this.animFrame, this.facingLeft);
    }

    final void fillOffsetBounds() {
        if (this.animator == null) return;
        this.animator.getAttackBox(this.bounds2, this.animAction, this.animFrame, this.facingLeft);
    }

    private void updateHitBox() {
        this.bounds[1] = this.posY + this.hitBox[1];
        this.bounds[3] = this.posY + this.hitBox[3];
        // The hit box is mirrored when the facing differs from flag bit 1 of animFrame2.
        if (this.facingLeft == this.hasFlag(FLAG_FACING)) {
            this.bounds[0] = this.posX + this.hitBox[0];
            this.bounds[2] = this.posX + this.hitBox[2];
        } else {
            this.bounds[0] = this.posX - this.hitBox[2];
            this.bounds[2] = this.posX - this.hitBox[0];
        }
    }

    final void syncPixelPosition() {
        // Arithmetic shift rounds toward negative infinity, so -1 in fixed point is pixel -1, not
        // 0.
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
        this.animator.getBodyBox(this.bounds3, anim, frame, this.facingLeft);
        this.areaBounds[1] = this.bounds3[1] + this.posY;
        this.areaBounds[3] = this.bounds3[3] + this.posY;
        this.areaBounds[0] = (this.facingLeft ? -this.bounds3[2] : this.bounds3[0]) + this.posX;
        this.areaBounds[2] = (this.facingLeft ? -this.bounds3[0] : this.bounds3[2]) + this.posX;
    }

    final void updateScreenBounds() {
        if (this.animator == null) {
            return;
        }
        this.animator.getBodyBox(this.bounds3, this.animAction, this.animFrame, this.facingLeft);
        this.areaBounds[1] = this.bounds3[1] + this.posY;
        this.areaBounds[3] = this.bounds3[3] + this.posY;
        this.areaBounds[0] = (this.facingLeft ? -this.bounds3[2] : this.bounds3[0]) + this.posX;
        this.areaBounds[2] = (this.facingLeft ? -this.bounds3[0] : this.bounds3[2]) + this.posX;
    }

    // Type 64 lets tiles with bit 0x40 through; any other type lets only tiles of exactly that value through.
    final byte getCollisionTile(int tile, byte ignoreType) {
        // Only the low 8 bits of the tile take part, as a signed byte.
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

    boolean isPathClear(byte ignoreType) {
        // After filtering, a tile is solid when any bit above 0x3f is set, which includes negative
        // bytes. It returns true when either bottom corner is solid; with both corners clear, it
        // is true only when the tile under the origin is 2 and the one 20 px above it is 0.
        if ((getCollisionTile(getTileAtFacing(this.bounds3[0], this.bounds3[3], true), ignoreType) & ~0x3f) == 0) {
            if ((getCollisionTile(getTileAtFacing(this.bounds3[2], this.bounds3[3], true), ignoreType) & ~0x3f) == 0) {
                if (getTileAtFacing(0, this.bounds3[3], true) == 2) {
                    if (getTileAtFacing(0, this.bounds3[3] - 20, true) == 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    void moveWithCollision() {
        if (this.action < 0) {
            return;
        }
        this.collisionFlags = 0;
        this.addCollisionFlags(this.facingLeft ? 1 : 0);
        // The animation's own move is added for this step only and taken back out at the end. An
        // animator is required whenever action is not negative.
        int accelX = this.animator.getMoveX(this.animAction, this.animFrame, this.damage, this.collisionFlags) << 8;
        this.velX += accelX;
        int accelY = this.animator.getMoveY(this.animAction, this.animFrame, this.damage, 0) << 8;
        this.velY += accelY;
        if (this.visible) {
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
                    this.fixedX += mirrorIfFlipped(20 * 256);
                }
                this.posX = this.fixedX >> 8;
                this.syncPixelPosition();
                // Distance to the first probe column; it becomes 20 when the edge is a multiple of
                // 20. With bounds3[2] at 47 the probes fall at 0, 7, 27 and 47.
                int blockCol = this.bounds3[2] % 20;
                if (blockCol == 0) {
                    blockCol = 20;
                }
                int firstStep = this.velX > 0 ? blockCol : -blockCol;
                int colStep = this.velX > 0 ? 20 : -20;
                int checkWidth = this.velX > 0 ? this.bounds3[2] : -this.bounds3[2];
                // When the body spans more than one tile column, every column is probed; otherwise
                // only the leading edge is.
                if (this.posX / 20 != (this.posX + checkWidth) / 20) {
                    for (int i = 0; this.velX > 0 ? i <= checkWidth : i >= checkWidth; i += (i == 0 ? firstStep : colStep)) {
                        // Probes sit at top, middle and bottom. The + binds before >>, so the
                        // middle is (top + bottom) >> 1.
                        if ((getCollisionTile(getTileAtFacing(i, this.bounds3[1], false), (byte) ignoreType) & ~0x3f) != 0
                                || (getCollisionTile(getTileAtFacing(i, this.bounds3[1] + this.bounds3[3] >> 1, false), (byte) ignoreType) & ~0x3f) != 0
                                || (getCollisionTile(getTileAtFacing(i, this.bounds3[3], false), (byte) ignoreType) & ~0x3f) != 0) {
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
                if ((getCollisionTile(getTileAtFacing(checkWidth, this.bounds3[1], false), (byte) ignoreType) & ~0x3f) != 0
                        || (getCollisionTile(getTileAtFacing(checkWidth, this.bounds3[1] + this.bounds3[3] >> 1, false), (byte) ignoreType) & ~0x3f) != 0
                        || (getCollisionTile(getTileAtFacing(checkWidth, this.bounds3[3], false), (byte) ignoreType) & ~0x3f) != 0) {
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
                int step2Y = this.velY > 0 ? 20 * 256 : -(20 * 256);
                check += step2Y;
                if (this.velY > 0 ? check > this.velY : check < this.velY) {
                    this.fixedY += this.velY - (check - step2Y);
                    check = this.velY;
                } else {
                    this.fixedY += step2Y;
                }
                this.syncPixelPosition();
                if (this.velY > 0) {
                    if (this.isPathClear((byte) ignoreType)) {
                        // Landing lifts the body so its bottom is one pixel above the tile row:
                        // posY 100 with bottom 15 gives bottom 115, 115 % 20 = 15, so posY becomes
                        // 84.
                        this.posY -= (this.bounds3[3] + this.posY) % 20 + 1;
                        this.fixedY = this.posY << 8;
                        break;
                    }
                } else if (this.velY < 0) {
                    if ((getCollisionTile(this.getTileAtFacing(this.bounds3[2], this.bounds3[1], true), (byte) ignoreType) & ~0x3f) != 0
                            || (getCollisionTile(this.getTileAtFacing(this.bounds3[0], this.bounds3[1], true), (byte) ignoreType) & ~0x3f) != 0) {
                        // Move out of the collision area
                        if (this.bounds3[1] + this.posY > 0) {
                            // With the top at 47 this moves down 14, to 61, just below the row
                            // boundary at 60. A top at or above 0 is put at 0 instead, for a
                            // negative bounds3[1].
                            this.posY += 20 - (this.bounds3[1] + this.posY) % 20 + 1;
                        } else {
                            this.posY = Math.abs(this.bounds3[1]);
                        }
                        this.fixedY = this.posY << 8;
                        break;
                    }
                }
            }
        } else {
            // Actors that are not visible move with no tile checks.
            this.fixedX += this.velX;
            this.posX = this.fixedX >> 8;
            this.fixedY += this.velY;
            this.posY = this.fixedY >> 8;
        }
        // The constant acceleration carries over; the animation's move is removed again.
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.velX -= accelX;
        this.velY -= accelY;
        // These actions keep their facing whatever the velocity.
        if (this.state == STATE_ATTACK
                && (this.action == 23 || this.action == 38 || this.action == 37
                || this.action == 26 || this.action == 41 || this.action == 2)) {
            return;
        }
        if (this.state == STATE_ATTACK && player.attacking3 && player.pending == this) {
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
            // Facing follows the horizontal velocity and is left alone when it is zero.
            if (this.velX > 0) {
                this.facingLeft = false;
            } else if (this.velX < 0) {
                this.facingLeft = true;
            }
            if (this.state == STATE_ATTACK && this.action == 7)
                this.facingLeft = !this.facingLeft;
        }
    }

    final boolean isInFrontOf(Actor target) {
        // A target up to 5 px behind still counts as in front.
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

    final int getTileAtFacing(int dx, int dy, boolean checkFacing) {
        int checkX = this.posX;
        int checkY = this.posY;
        // Only dx is mirrored by facing; dy never is.
        if (checkFacing && this.facingLeft) {
            checkX -= dx;
        } else {
            checkX += dx;
        }
        return Game.getTileAt(checkX, checkY + dy);
    }
}
