// Player-controlled fighter: per-frame input, action transitions, grabs and combo handling.
final class Fighter extends Actor
{
    private Actor carriedSprite;
    Actor companionSprite;
    private Actor pending;
    Actor boundActor;
    Actor allySprite;
    private Actor anchor2;
    private Actor followTarget;
    Actor dialogRef;
    private Actor targetObject;
    Actor anchor;
    Actor spawnedActor;
    private Actor thrownItem;
    private Actor markerActor;
    private Actor companion;
    private int spawnX;
    private int spawnY;
    private int fireX;
    private int columnIndex;
    private int anchorX;
    private int air2;
    private int aimSpeed = 2;
    int hitCount;
    private int swingTimer;
    private int swingPhase = 0;
    /**
     * There is one row per attack style. Column 0 holds the shots spent by styles 5, 6 and 7.
     */
    int[][] counters = new int[10][4];
    int attackStyle;
    int jumpCount;
    int comboStep;
    private int idleFrames;
    private int attackCount;
    private int mouseX;
    private int mouseY;
    private int targetX;
    private int endTick;
    int bonusCount;
    boolean isScripted;
    private boolean frameFlag;
    /**
     * A value of -1 means no bubble icon is shown.
     */
    int bubbleIcon = -1;
    int choiceCount = 0;
    /**
     * A value of -1 means no struggle is running.
     */
    private int struggleTimer = -1;
    private boolean active3 = true;
    private int crossFlags;
    private boolean isCutscene;
    boolean isAttacking;
    private boolean isFiring = false;
    private static byte[][] actionFrames = { { 0, 0 }, { 1, 10 }, { 1, 10 }, { 1, 10 }, { 1, 10 }, { 1, 10 },
            { 1, 10, 8, 1 }, { 1, 10, 8, 1 }, { 1, 10, 8, 1 }, { 1, 10, 8, 1 }, { 1, 10, 8, 1 }, { 1, 10, 8, 1 },
            { 1, 10 } };
    private static int[] cursorIndices;
    private int[] comboKeys = new int[5];
    private int[] comboFrames = new int[5];
    private int comboLength;
    private int comboIndex;
    boolean inCombo;
    /**
     * Holds fighter action and ally reaction pairs, read at indices 0 to 16 by the combo code.
     */
    private int[] comboActions = new int[20];
    private int comboPhase;
    private int comboReward;
    /**
     * A value of -1 means no impact spark is playing.
     */
    private int sparkFrame = -1;
    private int sparkX;
    private int sparkY;

    final void updateAi()
    {
        // cheatState moves from 0 to 2 here, so resetState runs once when flag 64 appears.
        if (Game.hasFlag(64) && Game.cheatState == 0) {
            Game.cheatState = 2;
            resetState();
        }
        if (Game.hasFlag(8)) {
            // In this mode only one axis moves at a time, checked in the order up, down, left,
            // right. A fresh press sets speed 2175 and stores it in Game.difficulty. Holding the
            // key reuses the stored value and then grows it by 128, so holding up gives -2175,
            // -2175, -2303, -2431.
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
            // This branch skips all action handling below and forces action 54 every frame.
            accelY = false;
            setAction2(54);
            super.moveWithCollision();
            checkEdgeDrop();
            return;
        }
        switch (Game.exitCode) {
            case 4:
                if (Game.ownerId == 2) {
                    // Panning works only while dropCount and bestScore are both zero or less.
                    // Otherwise, and on key 5, the screen is popped. Only one direction is applied
                    // per frame, in the order up, down, left, right.
                    if (Game.dropCount <= 0 && Game.bestScore <= 0) {
                        if (Game.isKeyDown(5)) {
                            Game.popScreen();
                            break;
                        }
                        if (Game.isKeyActive(1)) {
                            // Each direction steps 5 pixels and clamps: up stops at
                            // currentRotation + 95, down at currentZoom + 95, left at minX + 160,
                            // right at maxX + 160. The inner -= or += result is replaced by the
                            // clamped value.
                            Game.anchorY = Math.max(Game.anchorY -= 5, Game.currentRotation + 95);
                            break;
                        }
                        if (Game.isKeyActive(2)) {
                            Game.anchorY = Math.min(Game.anchorY += 5, Game.currentZoom + 95);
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
                    Game.popScreen();
                }
                break;
            default:
                break;
        }
        // While Game.phase is positive the fighter is frozen before any animation advances.
        if (Game.phase > 0)
            return;
        boolean handled;
        // When continueMove reports the frame handled, only the edge check runs and everything
        // else is skipped.
        if (handled = continueMove())
            checkEdgeDrop();
        if (handled)
            return;
        // Animation, bounds and pixel position are refreshed before the checks below read
        // animFrame, bounds3, posX and posY.
        advanceFrame();
        updateScreenBounds();
        syncPixelPosition();
        updateTimers();
        // Follow-ups fire when the animation has ended (skipBuffer) or on the listed frames. That
        // is every frame for 0, 74 and 222, even frames for 43, 75 and 276, and every sixth frame
        // for 223. A nextState of -1 means nothing is queued.
        if ((skipBuffer || action == 9 && animFrame == 5 ||
                action == 13 && animFrame == 3 ||
                action == 4 && animFrame == 3 ||
                action == 24 && animFrame == 4 ||
                action == 0 || action == 74 ||
                action == 43 && animFrame % 2 == 0 ||
                action == 75 && animFrame % 2 == 0 ||
                action == 276 && animFrame % 2 == 0 ||
                action == 222 || action == 223 && animFrame % 6 == 0)
                && nextState != -1) {
            // Action 59 turns around and, with nothing specific queued (a negative value),
            // defaults to 54 and first tries a ledge climb toward it. Action 60 defaults to 49
            // without a climb.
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
            // Cases leave this block in one of two ways. A break resolve comes after setting
            // actionSet, which keeps the follow-up the case chose. A plain break falls to
            // actionSet = false, so the queued nextState is applied below.
            resolve: {
                switch (action) {
                    case 2:
                    case 3:
                        if (nextState == -8) {
                            setAction2(4);
                            nextState = -8;
                            posY -= bounds3[1];
                            break;
                        }
                        if (nextState == 83) {
                            setAction2(82);
                            nextState = 83;
                            posY -= bounds3[1];
                            break;
                        }
                        checkClearance();
                        break;
                    case 6:
                    case 8:
                        if (nextState == 12) {
                            posY -= 60;
                            break;
                        }
                        if (nextState == 31) {
                            posY += 12;
                            // air2 and anchorX record the height at which hanging starts. Case 48
                            // measures the climb from anchorX, and the textOffset checks use air2.
                            air2 = anchorX = posY;
                        }
                        break;
                    case 14:
                        // Snaps x to the middle of a 20-pixel column ahead: with an offset of 40
                        // and posX 95, 135 / 20 * 20 + 10 = 130.
                        posX = (posX + mirrorIfFlipped(40)) / 20 * 20 + 10;
                        posY += 46;
                        setAction2(16);
                        nextState = 18;
                        break;
                    case 15:
                        setAction2(54);
                        slideToCenter();
                        break;
                    case 19:
                        posY -= 13;
                        // break resolve keeps action 31 with nextState 31, so setAction2 is not
                        // called a second time below.
                        break;
                    case 20:
                        posY += 30;
                        setAction2(16);
                        nextState = 18;
                        break;
                    case 21:
                        posY -= 59;
                        break;
                    case 22:
                        posX += mirrorIfFlipped(41);
                        setAction2(31);
                        nextState = 31;
                        air2 = anchorX = posY;
                        actionSet = true;
                        break resolve;
                    case 23:
                        if (nextState == -34) {
                            setAction2(24);
                            nextState = -34;
                        }
                        break;
                    case 25:
                        setAction2(81);
                        Game.bobOffset = posX - Game.cameraX;
                        Game.scrollTarget = posY - Game.scrollY + 34;
                        Game.selectedIndex = 0;
                        Game.subState = 3;
                        Game.fadeLevel3 = 1;
                        Game.requestSound(4, 1);
                        break;
                    case 31:
                        air2 = anchorX = posY;
                        break;
                    case 39:
                        if (choiceCount == 2) {
                            if (!tryLedgeClimb(50)) {
                                if (mode != 1)
                                    mode = 3;
                                setAction2(50);
                            }
                        } else if (!tryLedgeClimb(49)) {
                            setAction2(49);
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
                        if (attackStyle == 7) {
                            // Chooses the first cursor sprite with busyState 0, or the last one if
                            // all are busy. An empty cursorIndices leaves anchor unchanged.
                            for (int idx = 0; idx < cursorIndices.length; idx++) {
                                if (Actor.sprites[cursorIndices[idx]].busyState == 0 || idx == cursorIndices.length - 1) {
                                    anchor = Actor.sprites[cursorIndices[idx]];
                                    break;
                                }
                            }
                            if (anchor != null) {
                                anchor.setPosition(mouseX, mouseY);
                                // targetX and endTick are 8-bit fixed point, so >> 8 gives pixels,
                                // e.g. 25600 becomes 100.
                                anchor.targetX2 = targetX >> 8;
                                anchor.targetY = endTick >> 8;
                                anchor.setAction(4);
                            }
                            break;
                        }
                        // A non-negative attackCount is the index of the sprite struck. Otherwise
                        // an effect is queued at the target point instead.
                        if (attackCount >= 0) {
                            Actor.sprites[attackCount].onInteract(this, 5, 100);
                            if (attackStyle == 5) {
                                for (int idx = 0; idx < Actor.spawnCount; idx++) {
                                    Enemy enemy;
                                    // Style 5 also hits every other enemy within 60 of the struck
                                    // one that lies on the same side of the player. The product is
                                    // positive only when both x offsets share a sign, so an enemy
                                    // level with the player is skipped.
                                    if ((enemy = (Enemy) Actor.enemies2[idx]) != Actor.sprites[attackCount]
                                            && Game.scaleFixed(Actor.sprites[attackCount].posX - enemy.posX,
                                                    Actor.sprites[attackCount].posY - enemy.posY) <= 60
                                            && (Actor.sprites[attackCount].posX - Actor.player.posX)
                                                    * (enemy.posX - Actor.player.posX) > 0) {
                                        enemy.onInteract(this, 5, 100);
                                    }
                                }
                            }
                        } else {
                            int frames = Game.sprites[19].getFrameCount(2);
                            Game.queueCommand(19, 19, 2, (targetX >> 8) - Game.cameraX,
                                    (endTick >> 8) - Game.scrollY + 34, collisionFlags, frames, 2);
                        }
                        if (Game.cheatState == 0 && (attackStyle == 5 || attackStyle == 6 || attackStyle == 7)) {
                            Game.clearPhaseWait();
                            // Shots are spent only with cheatState 0 and only for styles 5, 6 and
                            // 7. counters[style][0] holds the shots left for that style.
                            counters[attackStyle][0]--;
                            if (counters[attackStyle][0] == 0) {
                                // jumpCount keeps the emptied style so the search can tell whether
                                // it found another one. The loop starts at that slot, which is now
                                // zero, and tries ten slots in all.
                                jumpCount = attackStyle;
                                // pick the previous style that still has ammunition, wrapping around
                                for (int style = attackStyle; style > attackStyle - counters.length; style--) {
                                    // Negative styles wrap into 0..9. From style 5 the search
                                    // visits 5, 4, 3, 2, 1 and stops at 1 if it has shots. From
                                    // style 1 it goes 1, 0, 9, 8, 7.
                                    int slot = style < 0 ? style + counters.length : style;
                                    if (counters[slot][0] > 0 && (slot == 1 || slot == 5 || slot == 6 || slot == 7)) {
                                        attackStyle = slot;
                                        break;
                                    }
                                }
                                // No other eligible slot (1, 5, 6 or 7) had shots left, so the
                                // style falls back to 0.
                                if (attackStyle == jumpCount)
                                    attackStyle = 0;
                                // These are plain breaks, so the queued nextState is still applied
                                // after this action change.
                                if (action != 75 && action != 73) {
                                    if (action == 276) {
                                        setAction2(33);
                                        break;
                                    }
                                    setAction2(54);
                                } else {
                                    setAction2(49);
                                }
                            }
                        }
                        break;
                    case 44:
                        posX += mirrorIfFlipped(21);
                        posY -= 40;
                        checkClearance();
                        slideToCenter();
                        actionSet = true;
                        break resolve;
                    case 45:
                        posX += mirrorIfFlipped(20);
                        posY += 40;
                        break;
                    case 47:
                        if (nextState != -29) {
                            posX += mirrorIfFlipped(20);
                            posY -= 57;
                            // A tile value passes the & 0xFFFFFFC0 == 0 test only when nothing
                            // above the low six bits is set, i.e. 0 to 63.
                            if ((getTileAt(bounds3[2], 0) & 0xFFFFFFC0) == 0)
                                posX += mirrorIfFlipped(1);
                            checkClearance();
                            if ((getTileAt(0, 20) & 0xFFFFFFC0) != 0)
                                slideToCenter();
                        } else {
                            setAction2(48);
                            nextState = -29;
                        }
                        actionSet = true;
                        break resolve;
                    case 48:
                        // The climb happens only if the fighter is no more than 10 pixels above
                        // the recorded anchorX and the tile ahead at -80 passes the low-bits test.
                        // Value 2 also needs the next column to pass, and value 4 blocks.
                        if (anchorX - posY <= 10 && (getTileAt(bounds3[2] + 1, -80) & 0xFFFFFFC0) == 0
                                && (getTileAt(bounds3[2] + 1, -80) != 2
                                        || (getTileAt(bounds3[2] + 20 + 1, -80) & 0xFFFFFFC0) == 0)
                                && getTileAt(bounds3[2] + 1, -80) != 4) {
                            // Snaps to one pixel above the 20-pixel row, e.g. posY 87 becomes 79.
                            posY = posY / 20 * 20 - 1;
                            setPosition(posX, posY);
                            setAction2(44);
                            nextState = 54;
                            actionSet = true;
                            break resolve;
                        }
                        break;
                    case 62:
                    case 169:
                        setPosition(fireX, columnIndex);
                        break;
                    case 64:
                        if (nextState == -8) {
                            setAction2(63);
                            nextState = -8;
                            break;
                        }
                        setAction2(82);
                        nextState = 83;
                        break;
                    case 66:
                        setAction2(48);
                        nextState = -29;
                        break;
                    case 69:
                        posX += mirrorIfFlipped(21);
                        posY += 20;
                        air2 = anchorX = posY;
                        if (getTileAt(0, 0) == 1) {
                            flags = 0;
                            break;
                        }
                        if ((getTileAt(0, 1) & 0xFFFFFFC0) != 0)
                            nextState = 54;
                        break;
                    case 70:
                        if (nextState == -8) {
                            setAction2(4);
                            nextState = -8;
                        }
                        break;
                    case 79:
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
                        // Falls through: 85 also sets mode 2 before sharing the 168 handling.
                        mode = 2;
                    case 168:
                        if (nextState != 54) {
                            setAction2(82);
                            nextState = 83;
                            posY -= bounds3[1] - 4;
                        }
                        break;
                    case 89:
                        if (nextState == 54) {
                            posX += mirrorIfFlipped(20);
                            slideToCenter();
                        }
                        break;
                    case 91:
                        allySprite = null;
                        break;
                    case 102:
                        setPosition(posX - mirrorIfFlipped(20), posY);
                        setAction2(54);
                        actionSet = true;
                        break resolve;
                    case 104:
                        flags = 0;
                        setAction2(25);
                        nextState = -2;
                        actionSet = true;
                        break resolve;
                    case 112:
                        slideToCenter();
                        break;
                    case 113:
                        // Only facing flips here; the queued follow-up is still applied.
                        isFacingLeft = !isFacingLeft;
                        break;
                    case 126:
                        posX += mirrorIfFlipped(70);
                        posY += 100;
                        break;
                    case 127:
                        posY += 10;
                        break;
                    case 132:
                        anchor2 = null;
                        break;
                    case 133:
                        posX -= mirrorIfFlipped(30);
                        turnAround();
                        anchor2 = null;
                        setAction2(31);
                        air2 = anchorX = posY;
                        break;
                    case 193:
                        anchor2 = null;
                        break;
                    case 199:
                        // The queued action is applied directly, and the chained follow-ups below
                        // are skipped.
                        setAction2(nextState);
                        actionSet = true;
                        break resolve;
                    case 201:
                    case 229:
                    case 230:
                    case 231:
                        updateSwing();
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
                        posY -= bounds3[1];
                        break;
                    case 291:
                        if (companion != null)
                            companion.startBlockLeft();
                        Game.skipIntro();
                        break;
                    default:
                        break;
                }
                actionSet = false;
            }
            // Pixel moves made in the cases above are copied into the 8-bit fixed-point position,
            // e.g. posX 130 becomes 33280. Any fraction the old fixed value held is dropped.
            fixedX = posX << 8;
            fixedY = posY << 8;
            // Some actions chain automatically: 195, 196 and 197 each queue the next one up to
            // 198, 48 queues -29, and 127 queues 128.
            if (!actionSet && nextState != -1) {
                setAction2(nextState);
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
        if (Game.activeSound != -1)
            return;
        // textOffset is compared as a y coordinate. The low byte of crossFlags records a vertical
        // crossing, which also clears air2. Bit 16 records a sideways move under the listed tile
        // test. Each is set at most once while its bits are clear.
        if (Game.textOffset > 0) {
            if (velY < 0 && (crossFlags & 0xff) == 0 && air2 + Actor.player.bounds3[1] + 20 > Game.textOffset
                    && posY + Actor.player.bounds3[1] < Game.textOffset - 2) {
                air2 = 0;
                crossFlags |= 1;
            }
            if (velY > 0 && (crossFlags & 0xff) == 0 && air2 > 0
                    && air2 + Actor.player.bounds3[1] < Game.textOffset - 2 && posY > Game.textOffset) {
                air2 = 0;
                crossFlags |= 1;
            }
            if (velX != 0 && (crossFlags & 0xff0000) == 0 && posY + Actor.player.bounds3[1] < Game.textOffset
                    && posY > Game.textOffset
                    && (getTileAt(0, Actor.player.bounds3[1] - 10) & 0xFFFFFFC0) == 0)
                crossFlags |= 0x10000;
        }
        boolean grabbed = false;
        // Attacking grabs the first colliding type-100 object in action 4. It aligns the fighter's
        // bounds3[2] edge with the object's bounds3[0] edge and starts a move there with 55 and
        // 214. The search stops at that object.
        if (isAttacking && action != 213 && action != 214) {
            search:
            for (int idx = 0; idx < Actor.objectCount; idx++) {
                Actor obj = Actor.objects[idx];
                switch (obj.typeId) {
                    case 100:
                        if (collidesWith(obj) && obj.action == 4) {
                            obj.updateScreenBounds();
                            int offset = obj.mirrorIfFlipped(obj.bounds3[0] - bounds3[2]);
                            targetObject = obj;
                            startMoveTo(obj.posX + offset, posY, 55, 214, true);
                            grabbed = true;
                            break search;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // A grab this frame skips the per-action updates.
        if (!grabbed) {
            switch (action) {
                case 16:
                    if ((getTileAt(0, 85) & 0xFFFFFFC0) != 0) {
                        air2 = anchorX = posY;
                        setAction2(17);
                        slideToCenter();
                        setPosition(posX, posY - 86);
                    }
                    break;
                case 25:
                    if (animFrame == 0 && (!isScripted || bonusCount > 0))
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
                    updateHanging();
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
                            if (!isGripHeld()) {
                                mode = 2;
                                allySprite.mode = 2;
                            }
                            break;
                        case 50:
                        case 53:
                            if (!isGripHeld()) {
                                setAction2(171);
                                nextState = 54;
                                mode = 2;
                                companionSprite = null;
                            }
                            break;
                        case 155:
                        case 156:
                            if (!isGripHeld()) {
                                setAction2(54);
                                mode = 2;
                                companionSprite = null;
                            }
                            break;
                        case 172:
                        case 173:
                            if (animFrame == 3) {
                                if (mode == 3)
                                    mode = 1;
                                else if (mode == 1)
                                    mode = 3;
                            }
                            if (!isGripHeld()) {
                                setAction2(54);
                                mode = 2;
                                companionSprite = null;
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
                    updateStance();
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
                    if (Game.exitCode != 1 && !isHoldingAim())
                        setAction2(54);
                    break;
                case 65:
                case 285:
                    // A struggleTimer of -1 means no struggle. Above 20, allySprite is released
                    // with interaction 12. At exactly 0 it gets final reaction 69 instead. Either
                    // path resets the timer to -1 and drops allySprite.
                    if (struggleTimer > 20) {
                        if (choiceCount == 1) {
                            setAction2(284);
                            nextState = 156;
                            allySprite.stun(30);
                        } else {
                            // lastAction is read before setAction2 runs, so the action held before
                            // 64 is queued to resume.
                            int previous = lastAction;
                            setAction2(64);
                            nextState = previous;
                        }
                        allySprite.onInteract(this, 12, 100);
                        allySprite = null;
                        struggleTimer = -1;
                    }
                    if (struggleTimer == 0) {
                        countdown = 0;
                        if (choiceCount == 1) {
                            setAction2(282);
                            nextState = 283;
                        } else {
                            setAction2(148);
                            nextState = 149;
                        }
                        onInteract(allySprite, 6, 10);
                        allySprite.setFinalReaction(69);
                        allySprite = null;
                        struggleTimer = -1;
                    }
                    // The value drawn is twice the timer, and the timer drops only on even
                    // animTick. Starting from 20, it takes about 40 ticks to reach 0.
                    if (struggleTimer > 0) {
                        Game.queueCommand(6, posX - Game.cameraX + 20, posY - Game.scrollY - 40, 40,
                                struggleTimer << 1, 1, 1, 1);
                        if (Game.animTick % 2 == 0)
                            struggleTimer--;
                    }
                    break;
                case 66:
                case 89:
                    updateCarry();
                    break;
                case 67:
                    if (skipBuffer)
                        setAction2(54);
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
                            // mode follows whether pending has reached its params[4] action. At
                            // animation end, pending is replaced by the sprite at its params[1]
                            // and handled by that sprite's type.
                            if (pending.action == pending.params[4])
                                mode = 1;
                            if (skipBuffer) {
                                pending = Actor.sprites[pending.params[1]];
                                switch (pending.typeId) {
                                    case 4:
                                        pending.startCapture();
                                        pending = null;
                                        mode = 2;
                                        setAction2(56);
                                        break;
                                    case 5:
                                        pending.advanceToNextState();
                                        pending = null;
                                        mode = 2;
                                        setAction2(56);
                                        break;
                                    case 63:
                                        setPosition(pending.posX, pending.posY);
                                        setAction2(pending.params[7] - 1);
                                        mode = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 97:
                        case 189:
                            if (pending.action == pending.params[4])
                                mode = 2;
                            if (skipBuffer) {
                                setAction2(54);
                                if (isWalkingState())
                                    slideToCenter();
                                Game.setInputLocked(false);
                                mode = 2;
                                pending = null;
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
                    fillOffsetBounds();
                    // a one-pixel hit box marks the spot where the impact spark starts
                    if (hitBox[0] != 0 && hitBox[1] != 0 && hitBox[2] - hitBox[0] == 1
                            && hitBox[3] - hitBox[1] == 1 && sparkFrame == -1 && !skipBuffer) {
                        // sparkFrame runs 0, 1, 2 and then back to -1, so a spark draws three
                        // frames. A new spark starts only when idle and the animation is not
                        // ending.
                        sparkFrame = 0;
                        sparkX = hitBox[0];
                        sparkY = hitBox[1];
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
                    // In comboActions, even entries are fighter actions and the odd entry after
                    // each is the ally's matching reaction. Each input window sets countdown to
                    // 25, and the waiting actions count it down once per frame until the step
                    // resolves.
                    if (action == comboActions[0]) {
                        if (skipBuffer) {
                            comboPhase = 0;
                            countdown = 25;
                            setAction2(comboActions[2]);
                            allySprite.setReaction(comboActions[3]);
                        }
                    } else if (action == comboActions[2]) {
                        countdown--;
                        if (countdown <= 0) {
                            countdown = 0;
                            Game.playSfx(7);
                            comboPhase = 1;
                            // With comboLength 1 the ally gets a final reaction and the combo ends
                            // after entry 10. Otherwise another window opens.
                            if (comboLength == 1) {
                                onInteract(allySprite, 47, 7);
                                setAction2(comboActions[10]);
                                allySprite.setFinalReaction(comboActions[11]);
                            } else {
                                comboIndex++;
                                countdown = 25;
                                onInteract(allySprite, 47, 7);
                                setAction2(comboActions[10]);
                                allySprite.setReaction(comboActions[11]);
                            }
                        }
                    } else if (action == comboActions[4]) {
                        if (skipBuffer) {
                            if (comboLength == 1) {
                                inCombo = false;
                                allySprite = null;
                                setAction2(54);
                                if (comboReward != 0)
                                    grantReward(comboReward);
                            } else {
                                countdown = 25;
                                setAction2(comboActions[6]);
                                allySprite.setReaction(comboActions[7]);
                                Game.refreshHud();
                            }
                        }
                    } else if (action == comboActions[6]) {
                        countdown--;
                        if (countdown <= 0) {
                            countdown = 0;
                            Game.playSfx(7);
                            comboPhase = 1;
                            comboIndex++;
                            // This branch also lengthens the combo by one step.
                            comboLength++;
                            onInteract(allySprite, 47, 7);
                            setAction2(comboActions[10]);
                            allySprite.setReaction(comboActions[11]);
                        }
                    } else if (action == comboActions[8]) {
                        if (skipBuffer) {
                            inCombo = false;
                            allySprite = null;
                            setAction2(54);
                        }
                    } else if (action == comboActions[10]) {
                        if (skipBuffer) {
                            if (comboLength == 1) {
                                inCombo = false;
                                allySprite = null;
                                setAction2(54);
                            } else {
                                countdown = 25;
                                setAction2(comboActions[12]);
                                allySprite.setReaction(comboActions[13]);
                                Game.playSound(16);
                            }
                        }
                    } else if (action == comboActions[12]) {
                        countdown--;
                        if (countdown <= 0) {
                            countdown = 0;
                            Game.playSfx(7);
                            comboPhase = 1;
                            comboIndex++;
                            onInteract(allySprite, 47, 7);
                            setAction2(comboActions[14]);
                            allySprite.setFinalReaction(comboActions[15]);
                        }
                    } else if (action == comboActions[14]) {
                        if (skipBuffer) {
                            inCombo = false;
                            allySprite = null;
                            setAction2(54);
                        }
                    } else if (action == comboActions[16] && skipBuffer) {
                        inCombo = false;
                        allySprite = null;
                        setAction2(54);
                    }
                    int screenX = posX - Game.cameraX;
                    int screenY;
                    // show the prompt below the fighter when it would leave the top of the screen
                    if ((screenY = posY - Game.scrollY + 34 - 80) < 54)
                        screenY = posY - Game.scrollY + 34 + 30;
                    // comboPhase 0 shows the key prompt with the remaining countdown. Phases 1 and
                    // 2 play a five-frame flash for the key just used. Phase 3 draws nothing.
                    switch (comboPhase) {
                        case 0:
                            // Key 0 uses frame 65, and key k uses 60 + 2k, so key 2 shows frame
                            // 64.
                            if (comboKeys[comboIndex] == 0)
                                Game.queueCommand(19, 12, 65, screenX, screenY, 0, 1, 2);
                            else
                                Game.queueCommand(19, 12, 60 + (comboKeys[comboIndex] << 1), screenX, screenY, 0, 1, 2);
                            Game.queueCommand(15, screenX, screenY, 25, countdown, 0, 1, 1);
                            break;
                        case 1:
                            if (comboIndex > 0) {
                                if (comboKeys[comboIndex - 1] == 0)
                                    Game.queueCommand(19, 12, 65, screenX, screenY, 0, 1, 2);
                                else
                                    Game.queueCommand(19, 12, 60 + (comboKeys[comboIndex - 1] << 1), screenX, screenY,
                                            0, 1, 2);
                                // comboFrames[4] counts the phase-1 flash, drawing frames 1 to 5.
                                // It then resets and moves to phase 3 once comboIndex has passed
                                // the last step, else back to phase 0.
                                if (comboFrames[4]++ < 5) {
                                    Game.queueCommand(18, 12, 44, comboFrames[4], screenX, screenY, 1, 2);
                                } else {
                                    comboFrames[4] = 0;
                                    countdown = 0;
                                    if (comboIndex > comboLength - 1)
                                        comboPhase = 3;
                                    else
                                        comboPhase = 0;
                                }
                            }
                            break;
                        case 2:
                            // Phase 2 draws frame 39 for key 0 or 34 + 2k for key k, and after
                            // five frames waits for the animation to end.
                            if (comboFrames[comboIndex - 1]++ < 5) {
                                if (comboKeys[comboIndex - 1] == 0) {
                                    Game.queueCommand(18, 12, 39, comboFrames[comboIndex - 1], screenX, screenY, 1, 2);
                                    break;
                                }
                                Game.queueCommand(18, 12, 34 + (comboKeys[comboIndex - 1] << 1),
                                        comboFrames[comboIndex - 1], screenX, screenY, 1, 2);
                                break;
                            }
                            if (skipBuffer) {
                                if (comboIndex > comboLength - 1)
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
                    updateCharge();
                    break;
                case 112:
                    updateCarry();
                    break;
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                    switch (action) {
                        case 116:
                        case 117:
                            // A bubbleIcon of -1 means no bubble is shown, so the fighter leaves
                            // through 119. Confirm leaves through 118 and clears the icon.
                            if (bubbleIcon == -1) {
                                setAction2(119);
                                nextState = 54;
                                break;
                            }
                            if (Game.isConfirmPressed()) {
                                setAction2(118);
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
                    // Action 175 repeats while something is carried, then returns to 54.
                    if (carriedSprite != null)
                        nextState = 175;
                    else
                        nextState = 54;
                    updateCarry();
                    break;
                case 180:
                    if (skipBuffer && dialogRef != null) {
                        setAction2(54);
                        dialogRef.setAction(1);
                    }
                    break;
                case 192:
                    nextState = 54;
                    break;
                case 193:
                    // The beam is drawn from the hit box centre to the target on frames 7 to 13.
                    // The target is activated and turned to the fighter's facing on frame 11.
                    if (animFrame >= 7 && animFrame < 14) {
                        Actor beamTarget = Actor.sprites[anchor2.params[2]];
                        fillOffsetBounds();
                        int beamX = posX + mirrorIfFlipped((hitBox[0] + hitBox[2]) / 2);
                        int beamY = posY + (hitBox[1] + hitBox[3]) / 2;
                        if (animFrame == 11) {
                            beamTarget.activate();
                            beamTarget.setFacing(isFacingLeft);
                        }
                        Game.queueCommand(2, 5064767, beamX, beamY, beamTarget.posX, beamTarget.posY, 1, 1);
                    }
                    break;
                case 200:
                    setPosition(followTarget.posX, followTarget.posY);
                    break;
                case 201:
                case 229:
                case 230:
                case 231:
                    updateSwing();
                    break;
                case 213:
                case 214:
                    drawIndicator();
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
                    updateThrow();
                    break;
                case 246:
                    if (skipBuffer) {
                        thrownItem.setAction(1);
                        thrownItem = null;
                        setAction2(54);
                    }
                    break;
                case 281:
                    Game.triggerEvent(4);
                    break;
                default:
                    break;
            }
        }
        // These actions move only when nothing is carried. Over a hazard with positive flags the
        // fighter switches to 218 and the frame ends early, skipping collision and status updates.
        if ((action == 1 || action == 31 || action == 198 || action == 15) && carriedSprite == null) {
            if (isOverHazard() && flags > 0) {
                setAction2(218);
                nextState = 216;
                return;
            }
            updateMovement();
        }
        if (carriedSprite == null && hitCount != 5)
            alertNearbyUnits();
        switch (action) {
            case 213:
            case 214:
                drawIndicator();
                break;
            default:
                break;
        }
        if (Game.exitCode == 0 || Game.exitCode == 1)
            updatePath();
        if (canAct() && !isAttacking)
            updateBehavior2();
        if (!canBeTargeted() && isWalkingState())
            tryLedgeGrab(true);
        if (carriedSprite == null && hitCount != 5)
            alertNearbyUnits();
        if (idleFrames > 0)
            idleFrames--;
        moveWithCollision();
        if (canBeTargeted())
            updateTargeting();
        updateStatus();
        updateEffects();
        checkEdgeDrop();
        // frameFlag is cleared only on frames that reach the end; the early returns above leave it
        // unchanged.
        frameFlag = false;
    }
}
