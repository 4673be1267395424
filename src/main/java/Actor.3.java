import javax.microedition.lcdui.Graphics;

class Actor {
    int mode;
    int rotation;
    private boolean lockedTarget;
    private static int attackOffset;
    static int count;
    static Actor[] sprites;
    private static short[][] frameTable;
    static Actor[] enemies;
    static int spawnCount;
    private static Actor[] projectiles;
    private static int projectileCount;
    private static Actor[] items;
    private static int itemCount;
    private static Actor[] effects;
    private static int effectCount;
    private static Actor[] pickups;
    private static int pickupCount;
    private static byte[] frameDataA;
    private static byte[] frameDataB;
    private static byte[] frameDataC;
    private static int frameCounter;
    static Fighter player;
    int index;
    int state;
    private int animIndex2;
    int action;
    int nextState;
    int posX;
    int fixedX;
    int posY;
    int fixedY;
    int[] bounds = new int[4];
    private int[] hitBox = new int[4];
    int[] params;
    int phase2;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int flags;
    boolean facingLeft;
    private int holdTimer;
    int targetIndex = -1;
    private int[] holdData;
    boolean acted;
    Sprite animator;
    int statusFlags;
    int damage;
    boolean active2;
    boolean visible = true;
    int phase;
    int variant;
    boolean dead;
    int homeX;
    int homeY;
    int counter;
    private int animIndex;
    int animAction;
    int animFrame;
    int collisionFlags;
    int[] bounds3 = new int[4];
    int[] areaBounds = new int[4];
    private int activeSlot;
    // Rows select the turn case handled in performAction, columns the action variant.
    private static int[][] bossPatterns = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    private int originX;
    int targetY;
    int actionType = -1;
    private static int capturedCount;
    private int chaseRange;
    private int attackRange;
    private int boxWidth;
    private int blinkTimer;
    private int frameCounter2;

    /**
     * Draws only when flag -2147483640 is set, or when the actor is in state 47 and targetable;
     * the second path stops again after the hold box if the flag is still clear.
     */
    void render(Graphics g, int camX, int camY) {
        if (!this.hasFlag(-2147483640)) {
            if (this.state != 47 || !this.canBeTargeted()) {
                return;
            }
        }
        // While flagBytes[52] is nonzero, state 49 and state 48 with actions 15-22, 48-57 or 72-75
        // are not drawn at all.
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
                // The width comes from bounds3 but the height from areaBounds, so both boxes must
                // be current; updateScreenBounds runs first for that reason.
                Game.fillTranslucentRect(g, this.bounds3[0] + this.posX - camX, this.bounds3[1] + this.posY - camY, this.bounds3[2] - this.bounds3[0], this.areaBounds[3] - this.areaBounds[1], 2130729334);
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
                    this.updateHoldBox();
                    // The box runs from posY down to holdData[1] and is holdData[0] wide, centred
                    // on posX.
                    final int delta = this.holdData[1] - this.posY;
                    Game.fillTranslucentRect(g, this.posX - camX - this.holdData[0] / 2, this.posY - camY, this.holdData[0], delta, 2130729334);
                }
                if (!this.hasFlag(-2147483640)) {
                    return;
                }
                break;
            }
            case 92: {
                final int countX = this.posX - this.homeX;
                final int countY = this.posY - (this.homeY - 100);
                int i = 0;
                // Draws 17 points, both ends included, on the line from (homeX, homeY - 100) to
                // (posX, posY). With homeX 0 and posX 160 they fall every 10 pixels.
                while (i <= 16) {
                    final int lineY = this.homeY - 100 + i * countY / 16;
                    final int lineX = this.homeX + i * countX / 16;
                    this.animator.draw(g, 1, 0, lineX - camX, lineY - camY, 0, 0, 0);
                    ++i;
                }
                break;
            }
            case 122: {
                // The countdown runs once per render, so the text shows for params[1] + 1 frames
                // before the actor deactivates.
                --this.frameCounter2;
                if (this.frameCounter2 < 0) {
                    this.deactivate();
                    break;
                }
                // The text is centred on the box size that enterState took from hitBox.
                Game.textFont.drawString(g, Game.textForId(this.params[0]), this.posX - camX - (this.boxWidth >> 1), this.posY - camY - (this.blinkTimer >> 1), 3);
                break;
            }
            case 121: {
                if (this.params[0] == 4) {
                    // The bar is 40 pixels at full scale and grows with counter / params[2], so
                    // params[2] must not be zero. Counter 15 of 60 gives 10.
                    Game.queueCommand(6, this.posX - Game.cameraX, this.posY - Game.scrollY + 34, 40, this.counter * 40 / this.params[2], 0, 1, 1);
                    break;
                }
                if (this.params[0] == 3 || this.params[0] == 7) {
                    // The marker is removed once its linked sprite leaves phase 259.
                    if (this.params[6] != -1 && Actor.sprites[this.params[6]].phase != 259) {
                        this.deactivate();
                        break;
                    }
                    int frame;
                    // The sound plays only on the first counted frame, and only if an image is
                    // set.
                    if ((frame = this.counter) == 1 && this.params[1] != -1) {
                        Game.playSfx(19);
                    }
                    // Near the end, the frame turns negative. With params[2] = 20 and counter 18
                    // it becomes 18 - 21 = -3.
                    if (frame > this.params[2] - 4) {
                        frame = frame - this.params[2] - 1;
                    }
                    int drawX = this.posX;
                    // When pinned, the marker sits 15 pixels inside the left or right edge of the
                    // 320-wide view, on the side of the centre the actor is on.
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
                    // Nothing is drawn above the top of the view. A linked marker (params[6] !=
                    // -1) may still show up to 65 pixels above it.
                    if (this.posY - Game.scrollY <= 0 && (this.params[6] == -1 || this.posY - Game.scrollY < -65)) {
                        break;
                    }
                    Game.queueCommand(4, this.params[1], this.posX - Game.cameraX, this.posY - Game.scrollY + 34, 97, this.params[0], 1, 1);
                }
                break;
            }
        }
        // Cleared every frame so that only this frame's facing bit reaches the draw call.
        this.collisionFlags = 0;
        this.addCollisionFlags(this.facingLeft ? 1 : 0);
        switch (this.state) {
            case 39: {
                Game.queueCommand(18, this.animIndex2, this.animAction, this.animFrame, dx, dy, this.collisionFlags, 1, 2);
                break;
            }
            default: {
                if (this.animator != null) {
                    this.animator.setDrawMode(0);
                    this.animator.setPalette(this.targetIndex);
                    this.animator.draw(g, this.animAction, this.animFrame, dx, dy, this.collisionFlags, 0, 0);
                    // Debug outline of bounds3 in cyan, mirrored around dx when facing left, plus
                    // a dot at the origin. With bounds3[0] = -5 and bounds3[2] = 15, the box
                    // starts at dx - 5 facing right and at dx - 15 facing left.
                    if (Game.hasFlag(4)) {
                        g.setColor(65535);
                        if (this.facingLeft) {
                            g.drawRect(dx - (this.bounds3[0] + (this.bounds3[2] - this.bounds3[0])), dy + this.bounds3[1], this.bounds3[2] - this.bounds3[0], this.bounds3[3] - this.bounds3[1]);
                        }
                        else {
                            g.drawRect(dx + this.bounds3[0], dy + this.bounds3[1], this.bounds3[2] - this.bounds3[0], this.bounds3[3] - this.bounds3[1]);
                        }
                        g.setColor(0);
                        g.fillRect(dx, dy, 1, 1);
                    }
                    break;
                }
                break;
            }
        }
        this.paint(g, camX, camY);
    }

    /**
     * Resets motion, timers and per-state data when an actor enters its current state; the switch
     * then sets the state's own starting values.
     */
    void enterState() {
        if (this.animIndex2 != -1) {
            this.animator = Game.sprites[this.animIndex2];
            // Frame and damage are reset only when the action changes, so re-entering the same
            // action keeps its animation position.
            if (this.action != this.animAction) {
                this.animAction = this.action;
                this.animFrame = 0;
                this.damage = 0;
            }
        }
        this.phase2 = 1;
        this.facingLeft = this.hasFlag(-2147483647);
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.flags = 0;
        this.acted = false;
        this.statusFlags = 0;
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
                        // hitBox is recomputed on every pass and each actor's position is tested
                        // against bounds. Actors in state 10 or 11 inside it get variant 1.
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
                if (Game.bgColorIndex == 5) {
                    this.mode = -70;
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                this.snapXToGrid();
                final boolean facingLeft = this.facingLeft;
                // Copies the facing taken from the flags in the step above, before the path
                // repositions the actor.
                this.dead = facingLeft;
                this.loadPath(0);
                this.snapToPath();
                this.homeX = this.posX;
                this.homeY = this.posY;
                if (this.state == 10) {
                    // params[1] counts from 1 and targetIndex from 0.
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
                // holdData[1] starts at -1 in this state.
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
                this.setAction(0);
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
                    this.setAction(0);
                }
                else {
                    this.setAction(1);
                }
                this.setAction2(0);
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
                this.setAction(0);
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
                this.setAction(0);
                this.updateFollow();
                if (this.nextWaypointIndex() == -1) {
                    this.setAction(4);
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
                this.setAction(0);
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
                // States 59-67 all collapse into 63. Action 4 maps to action 2 and every other
                // action to 1.
                this.state = 63;
                if (this.action == 4) {
                    this.setAction(2);
                    break;
                }
                this.setAction(1);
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
                this.setAction(0);
                break;
            }
            case 73: {
                this.updateScreenBounds();
                this.setAction(0);
                break;
            }
            case 76: {
                this.loadPath(0);
                this.updateScreenBounds();
                this.setAction(0);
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
                // Scaled by 16; params[0] = 5 gives a chase range of 80.
                this.chaseRange = this.params[0] << 4;
                this.attackRange = this.params[1];
                this.setAction(0);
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
                // x is snapped to the middle of a 20-pixel column, and y is rounded to the nearest
                // multiple of 20 minus one. Position 47, 55 becomes 50, 59. The fixed-point copies
                // then carry 8 fractional bits, so 50 becomes 12800.
                this.posX = this.posX / 20 * 20 + 10;
                this.posY = (this.posY + 10) / 20 * 20 - 1;
                this.fixedX = this.posX << 8;
                this.fixedY = this.posY << 8;
                this.drawIndicator();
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
                // Type 3 takes its target from flagBytes[49], either 0 or none. Other types use
                // params[0] - 1.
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
                // The hitBox size is saved here for centring the text in render. The lifetime
                // comes from params[1].
                this.blinkTimer = this.hitBox[3] - this.hitBox[1];
                this.boxWidth = this.hitBox[2] - this.hitBox[0];
                this.frameCounter2 = this.params[1];
                break;
            }
            default: {}
        }
    }

    /**
     * Reacts to event types 0, 1 and 2, then always ends with shouldStep whatever branch ran.
     */
    void handleEvent(int type, Actor other) {
        switch (this.state) {
            case 5: {
                if (type == 1 && this.action == 10) {
                    // Type 1 on action 10 zeroes the time limit instead of advancing.
                    Game.timeLimit = 0;
                    break;
                }
                this.advanceToNextState();
                break;
            }
            case 68: {
                // State 68 does the same as the type 1 branch below, with no flag check, after
                // checkEdgeDrop.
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
                    if (this.phase2 == 4) {
                        this.phase2 = 3;
                    }
                    if (this.state == 48 || this.state == 49) {
                        // Only a positive params[0] makes this actor the active sound source. The
                        // update then skips the other per-state handling.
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
                // Only the first type 1 event takes effect; while -2147483646 is set, repeats
                // leave phase2 alone.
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

    void performAction() {
        switch (this.state) {
            case 4: {
                // A reset is requested only while the boss values are non-negative and the boss
                // phase matches this actor's sequence index.
                if (Game.bossHealth >= 0 && Game.bossPhase >= 0 && Game.bossPhase == Game.findSeqIndex(this.index)) {
                    Game.requestReset();
                    break;
                }
                break;
            }
            case 84: {
                this.startAlert();
                break;
            }
            case 89: {
                // The row is the turn case and the column the variant, which stays the same. Row 0
                // plays row 2's action and then goes to row 1; row 1 plays row 3 and then goes to
                // row 0. Rows 2 and 3 reverse a turn already under way. Action 4 plays 5 and then
                // goes to 7.
                final int row = findRowOf(this.action, Actor.bossPatterns);
                final int col = findColumnOf(this.action, Actor.bossPatterns);
                final int oldFrame = this.animFrame;
                final int frameIdx = this.animator.frameCount(this.action);
                switch (row) {
                    case 0: {
                        this.setAction2(Actor.bossPatterns[2][col]);
                        this.nextState = Actor.bossPatterns[1][col];
                        break;
                    }
                    case 1: {
                        this.setAction2(Actor.bossPatterns[3][col]);
                        this.nextState = Actor.bossPatterns[0][col];
                        break;
                    }
                    case 2: {
                        this.setAction2(Actor.bossPatterns[3][col]);
                        // A turn reversed midway resumes from the mirrored frame. With 8 frames
                        // and old frame 3, playback continues at 5.
                        this.animFrame = frameIdx - oldFrame;
                        this.nextState = Actor.bossPatterns[0][col];
                        break;
                    }
                    case 3: {
                        this.setAction2(Actor.bossPatterns[2][col]);
                        this.animFrame = frameIdx - oldFrame;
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

    void onStepEnd(int action) {
    }

    void onInteract(Actor other, int interaction, int param) {
        switch (this.state) {
            case 54:
            case 55: {
                if (this.phase == 0) {
                    this.setAction2(1);
                    this.setAction(1);
                    break;
                }
                break;
            }
            case 56: {
                if (this.phase == 0 && interaction == 39) {
                    Game.playSfx(11);
                    this.setAction2(1);
                    this.setAction(1);
                    break;
                }
                break;
            }
            case 68: {
                // Hits count only while vulnerable. Interactions 4, 5 and 29 strike, 25 switches
                // to action 4, and all others are ignored.
                if (!this.isVulnerable()) {
                    break;
                }
                if (interaction != 5 && interaction != 4 && interaction != 29) {
                    if (interaction == 25) {
                        this.setAction(4);
                    }
                    break;
                }
                // Phase 5 is already the struck phase, so further hits are dropped.
                if (this.phase == 5) {
                    break;
                }
                // A low byte of 2 or 4 in flags sets bit 0x100 of statusFlags. Only 4 picks the
                // alternative animation and follow-up state.
                if ((this.flags & 0xFF) == 0x2 || (this.flags & 0xFF) == 0x4) {
                    this.statusFlags |= 0x100;
                }
                if ((this.flags & 0xFF) == 0x4) {
                    this.setAction2(21);
                    this.nextState = 19;
                }
                else {
                    this.setAction2(3);
                    this.nextState = 1;
                }
                this.setAction(5);
                break;
            }
            case 72: {
                // Interaction 29 triggers only if the other actor's position lies inside
                // areaBounds; other interactions need only phase 0.
                if (this.phase != 0 || (interaction == 29 && !pointInRect(other.posX, other.posY, this.areaBounds))) {
                    break;
                }
                this.acted = true;
                this.clearFlag(-2147483644);
                this.setAction2(1);
                this.setAction(1);
                break;
            }
            case 78: {
                if (this.phase == 0) {
                    this.setAction(1);
                    break;
                }
                break;
            }
            case 84: {
                if (this.phase == 0) {
                    this.startAlert();
                    // statusFlags is reused here to hold the length of animation 5.
                    this.statusFlags = this.animator.totalDuration(5);
                    break;
                }
                break;
            }
            case 102: {
                if (interaction == 5) {
                    // flags starts at 110 in enterState. Interaction 5 takes off 1 and others take
                    // off param, so eleven hits of 10 bring it to 0.
                    --this.flags;
                    break;
                }
                this.flags -= param;
                break;
            }
        }
    }

}
