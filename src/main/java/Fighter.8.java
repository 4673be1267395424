final class Fighter extends Actor {
    private Actor anchor2;
    Actor carriedSprite;
    Actor allySprite;
    Actor heldActor;
    private Actor supplySprite;
    Actor blockSprite;
    private Actor spareSprite;
    Actor projectile;
    Actor secondProjectile;
    private int idleFrames;
    private int fallFrames;
    private int fireX;
    private int columnIndex;
    private int effectX;
    private int anchorX;
    private int airStartY;
    int aimAngle = 90;
    private int carryOffset;
    /**
     * The row is a weapon or item slot; column 0 is its count, read as stock before use.
     */
    int[][] counters = new int[10][4];
    int weaponIndex;
    int jumpCount;
    int activeItemSlot;
    int choiceCount = 0;
    private boolean active3 = true;
    private boolean dead2;
    boolean attacking2;
    private int boostLevel = 0;
    private int boostDirection = 0;
    private boolean boostChanged = false;
    private boolean bumped;
    /**
     * One expected key code per combo step, indexed by attackCount.
     */
    private int[] bufferA = new int[5];
    private int attackStyle;
    private int attackCount;
    boolean attacking3;
    /**
     * Read by the combo stages at indices 0, 2, 4, 5, 6, 8, 9, 10, 12, 16 and 17.
     */
    private int[] comboMoves = new int[20];
    private int comboCooldown;

    // Handles the player's input for the current action state.
    private void updatePath() {
        game.setDialogOpen(false);
        // Control flow uses two labels. "break done" skips to the frame counters at the end.
        // "break carryInput" skips the generic ground input and runs the carrying input. A plain
        // "break" only leaves the switch, so the generic ground input after it still runs.
        done: {
            carryInput: {
                switch (action) {
                    case -34:
                        if (game.isKeyTapped(1)) {
                            if (getTileAt(bounds3[2] + 1, bounds3[1]) == -126) {
                                setAction2(24);
                                // Math.abs forces the climb upward whatever sign velY had before.
                                velY = -Math.abs(velY);
                                nextState = -34;
                                break done;
                            }
                            // Only bits above the low six decide this test; a tile value below 64
                            // counts as open here.
                            if ((getTileAt(bounds3[2] + 1, bounds3[1]) & ~0x3f) == 0) {
                                setPosition(posX, posY - 20);
                                setAction2(22);
                                nextState = 31;
                            }
                            break done;
                        }
                        if (game.isKeyTapped(2)) {
                            // Both checks below run with no break between them. If both match, the
                            // later setAction2(58) is the one that stays.
                            if (getTileAt(bounds3[2] + 1, 1) == -126) {
                                setAction2(24);
                                velY = Math.abs(velY);
                                nextState = -34;
                            }
                            if ((getTileAt(0, 1) & ~0x3f) != 0) {
                                setAction2(58);
                            }
                        }
                        break done;
                    case -29:
                        // This is true when key 1 is up and no key toward the facing side is held
                        // (3 or 7 when facing left, 4 or 9 when facing right). Otherwise the code
                        // falls to the ledge test below.
                        if (!game.isKeyDown(1) && (!game.isKeyDown(3) && !game.isKeyDown(7) || !facingLeft) && (!game.isKeyDown(4) && !game.isKeyDown(9) || facingLeft)) {
                            if (!game.isKeyDown(2) && (!game.isKeyDown(3) || facingLeft) && (!game.isKeyDown(4) || !facingLeft)) {
                                if (game.isKeyDown(5)) {
                                    performAction();
                                }
                                break done;
                            }
                            if (holdTimer > 0 && Actor.checkLine(posX, posY + bounds3[1], posX, posY + bounds3[3], 1) == 1) {
                                holdTimer = 0;
                            }
                            setAction2(31);
                            // Steps back one pixel at a time, against the facing side, until the
                            // front edge no longer meets a tile with any bit above the low six
                            // set.
                            while ((getTileAt(bounds3[2], 0) & ~0x3f) != 0) {
                                posX -= mirrorIfFlipped(1);
                            }
                            // fixedX holds position with 8 fractional bits and must match posX
                            // after a direct move; posX 37 gives 9472.
                            fixedX = posX << 8;
                            airStartY = anchorX = posY;
                            break done;
                        }
                        if ((getTileAt(bounds3[2] + 1, -80) & ~0x3f) == 0
                                && (getTileAt(bounds3[2] + 1, -80) != 2 || (getTileAt(bounds3[2] + 20 + 1, -80) & ~0x3f) == 0)
                                && getTileAt(bounds3[2] + 1, -80) != 4) {
                            setAction2(47);
                            nextState = 54;
                        }
                        break done;
                    case -22:
                        {
                            int turned = 0;
                            if (game.isKeyTapped(3)) {
                                facingLeft = true;
                                turned = 1;
                            } else if (game.isKeyTapped(4)) {
                                facingLeft = false;
                                turned = 1;
                            } else if (game.isKeyTapped(2)) {
                                nextState = -21;
                            }
                            if (turned != 0) {
                                setAction2(-19);
                            }
                            break done;
                        }
                    case -21:
                        snapToGround();
                        setAction2(54);
                        break done;
                    case -16:
                        if (game.isKeyDown(3)) {
                            facingLeft = true;
                            setAction2(54);
                            break done;
                        }
                        if (game.isKeyDown(4)) {
                            facingLeft = false;
                            setAction2(54);
                            break done;
                        }
                        if (game.isKeyDown(2)) {
                            if (getTileAt(0, 0) == 3) {
                                setAction2(54);
                            }
                            break done;
                        }
                        if (game.isKeyDown(5)) {
                            performAction();
                        }
                        break done;
                    case -9:
                    case 12:
                        reverseTransition(13, -9, 4);
                        if (game.isKeyDown(2)) {
                            standUp(true);
                            break done;
                        }
                        if (game.isKeyDown(5)) {
                            performAction();
                        }
                        break done;
                    case -8:
                        if (game.isKeyTapped(1)) {
                            if (getTileAt(0, bounds3[1]) == 2) {
                                setAction2(4);
                                velY = -Math.abs(velY);
                                nextState = -8;
                                break done;
                            }
                            if ((getTileAt(0, bounds3[1]) & ~0x3f) == 0) {
                                facingLeft = false;
                                posY += bounds3[1];
                                setAction2(3);
                                snapToGround();
                                nextState = 54;
                            }
                            break done;
                        }
                        // The double tap is tested before the single tap, so it takes precedence.
                        if (game.isKeyDoubleTapped(2)) {
                            setAction2(1);
                            break done;
                        }
                        if (game.isKeyTapped(2)) {
                            if (idleFrames > 5) {
                                setAction2(1);
                                break done;
                            }
                            if (getTileAt(0, 1) == 2) {
                                setAction2(4);
                                velY = Math.abs(velY);
                                nextState = -8;
                            }
                            if ((getTileAt(0, 1) & ~0x3f) != 0) {
                                setAction2(71);
                                nextState = 54;
                            }
                            break done;
                        }
                        if (game.isKeyDown(5)) {
                            performAction();
                            break done;
                        }
                        // A side step needs checkLine to return 0 along a vertical line 20 px to
                        // that side, from 6 px above the top down to the bottom.
                        if (game.isKeyTapped(3) && Actor.checkLine(posX - 20, posY + bounds3[1] - 6, posX - 20, posY + bounds3[3], -64) == 0) {
                            facingLeft = true;
                            setAction2(194);
                            nextState = 195;
                            bumped = true;
                            break done;
                        }
                        if (game.isKeyTapped(4) && Actor.checkLine(posX + 20, posY + bounds3[1] - 6, posX + 20, posY + bounds3[3], -64) == 0) {
                            facingLeft = false;
                            setAction2(194);
                            nextState = 195;
                            bumped = true;
                        }
                        break done;
                    case -7:
                    case 11:
                        {
                            turnAndTransition(9, -7, 4);
                            if (game.isKeyDown(2)) {
                                setPosition(posX, posY + 2);
                                setAction2(31);
                                airStartY = anchorX = posY;
                            }
                            // top is read from the current pose. setActionFrame(12, 0) then
                            // changes bounds3, so the side edges tested next come from that pose.
                            // If the test fails, the real action and frame are restored.
                            int top = bounds3[1];
                            setActionFrame(12, 0);
                            if (getTileAt(bounds3[2], top) == 4 && getTileAt(bounds3[0], top) == 4) {
                                setAction2(8);
                                nextState = 12;
                                break done;
                            }
                            setActionFrame(action, animFrame);
                            break done;
                        }
                    case -5:
                    case 54:
                    case 55:
                    case 58:
                    case 86:
                    case 92:
                    case 292:
                        // Entering water returns instead of breaking, so the frame counters at the
                        // end are not touched.
                        if (isInWater()) {
                            setAction2(218);
                            nextState = 216;
                            return;
                        }
                        // After more than 32 frames of standing, a random variant starting at 86
                        // is shown, while action itself is forced to 86. Since that is no longer
                        // 54, the counter at the end resets, so this fires once per 33 frames.
                        if (fallFrames > 32) {
                            setAction2(86 + game.randomRange(0, 2));
                            action = 86;
                            nextState = 54;
                        }
                        handleIdleStates();
                        break done;
                    case -3:
                    case 49:
                    case 52:
                        if (isInWater()) {
                            setAction2(218);
                            nextState = 216;
                            return;
                        }
                        handleWalkStates();
                        break done;
                    case 0:
                    case 74:
                        // This test is true unless a key pointing away from the facing side is
                        // held (3, 7 or 13 when facing right; 4, 9 or 15 when facing left). If one
                        // is held, the else branch turns around and returns to the same action.
                        if ((!game.isKeyDown(3) && !game.isKeyDown(7) && !game.isKeyDown(13) || facingLeft)
                                && (!game.isKeyDown(4) && !game.isKeyDown(9) && !game.isKeyDown(15) || !facingLeft)) {
                            // Pressing toward the facing side, or key 6, leaves the aiming state:
                            // 0 goes to 54 and 74 goes to 49.
                            if (game.isKeyDown(3) && facingLeft || game.isKeyDown(4) && !facingLeft || game.isKeyDown(6)) {
                                if (action == 0) {
                                    setAction2(54);
                                    break done;
                                }
                                if (action == 74) {
                                    setAction2(49);
                                }
                                break done;
                            }
                            adjustAim(30, 150, 45, 135);
                            // This rounds the aim to 20 degree steps: 30 gives frame 0, 90 gives
                            // frame 3 and 150 gives frame 6. The +10 rounds to the nearest step
                            // rather than down.
                            animFrame = (aimAngle - 30 + 10) / 20;
                            // The shot fires on key 5 down, or for weaponIndex 6 while key 5 is
                            // still active.
                            if (!game.isKeyDown(5) && (weaponIndex != 6 || !game.isKeyActive(5))) {
                                break done;
                            }
                            fireWeapon(action);
                            break done;
                        }
                        if (action == 0) {
                            setAction2(59);
                            nextState = 0;
                            adjustAim(30, 150, 45, 135);
                            break done;
                        }
                        if (action == 74) {
                            setAction2(60);
                            nextState = 74;
                            adjustAim(30, 150, 45, 135);
                        }
                        break done;
                    case 4:
                        airStartY = posY;
                        if (game.isKeyDoubleTapped(2)) {
                            setAction2(1);
                            break done;
                        }
                        if (velY > 0 && (getTileAt(0, 1) & ~0x3f) != 0) {
                            setAction2(71);
                            nextState = 54;
                            break done;
                        }
                        if (velY < 0 && getTileAt(0, bounds3[1]) != 2) {
                            facingLeft = false;
                            posY += bounds3[1];
                            setAction2(3);
                            snapToGround();
                            nextState = 54;
                        }
                        break done;
                    case 17:
                        if (game.isKeyDown(2)) {
                            setAction2(15);
                            nextState = 54;
                            break done;
                        }
                        if (game.isKeyTapped(1)) {
                            setAction2(19);
                            nextState = 18;
                        }
                        break done;
                    case 18:
                        if (game.isKeyTapped(2)) {
                            if ((getTileAt(0, 85) & ~0x3f) != 0) {
                                setAction2(17);
                                airStartY = anchorX = posY;
                                snapToGround();
                                setPosition(posX, posY - 86);
                                setAction2(15);
                                nextState = 54;
                                break done;
                            }
                            setAction2(16);
                            nextState = 18;
                            break done;
                        }
                        if (game.isKeyTapped(1)) {
                            if (getTileAt(bounds3[2], bounds3[1]) == 5) {
                                // Snaps to the 20 px grid, 40 px below the row holding the top
                                // edge. With posY 130 and top -75 this gives 80. Integer division
                                // rounds negative sums toward zero.
                                posY = (posY + bounds3[1]) / 20 * 20 + 40;
                                fixedY = posY << 8;
                                setAction2(79);
                                nextState = 54;
                            } else if (getTileAt(bounds3[0], bounds3[1]) == 5) {
                                // Turning first makes the climb use the side where the tile was
                                // found.
                                turnAround();
                                posY = (posY + bounds3[1]) / 20 * 20 + 40;
                                fixedY = posY << 8;
                                setAction2(79);
                                nextState = 54;
                            } else if ((getTileAt(0, bounds3[1]) & ~0x3f) == 0) {
                                setAction2(19);
                                nextState = 18;
                            }
                        }
                        break done;
                    case 24:
                        if (velY > 0 && (getTileAt(0, 1) & ~0x3f) != 0) {
                            setAction2(58);
                            break done;
                        }
                        if (velY < 0 && (getTileAt(bounds3[2] + 1, bounds3[1]) & ~0x3f) == 0) {
                            setPosition(posX, posY - 20);
                            setAction2(22);
                            nextState = 31;
                        }
                        break done;
                    case 33:
                        break carryInput;
                    case 35:
                        // A fall while carrying drops the held actor and clears the reference, so
                        // later carry code does not see it.
                        if (tryFall(33)) {
                            setAction2(34);
                            nextState = 54;
                            heldActor.releaseFrom(this, 14, 100);
                            heldActor = null;
                            break done;
                        }
                        break carryInput;
                    case 40:
                        // A plain break leaves the switch and runs the generic ground input below.
                        break;
                    case 50:
                    case 53:
                    case 155:
                    case 156:
                    case 172:
                    case 173:
                        handleJumpStates();
                        break done;
                    case 57:
                    case 137:
                        handleClimbStates();
                        break done;
                    case 65:
                    case 149:
                    case 150:
                    case 283:
                    case 285:
                    case 286:
                        handleSwimStates();
                        break done;
                    case 83:
                        turnAndTransition(82, 83, -125);
                        if (action == 83) {
                            turnAndTransition(82, 83, -125);
                        }
                        if (game.isKeyDown(2)) {
                            setPosition(posX, posY + 2);
                            setAction2(31);
                            airStartY = anchorX = posY;
                            break done;
                        }
                        if (game.isKeyDown(1)) {
                            // + binds tighter than >>, so this is the midpoint between the two
                            // side edges.
                            if (getTileAt(0, bounds3[1] + 1) == -125 && (getTileAt(bounds3[0] + bounds3[2] >> 1, bounds3[1] - 20) & ~0x3f) == 0) {
                                posY -= 40;
                                posY += 40;
                                if ((getTileAt(bounds3[0], bounds3[1] - 20) & ~0x3f) != 0 || (getTileAt(bounds3[2], bounds3[1] - 20) & ~0x3f) != 0) {
                                    // Centres posX in its 20 px column, so 47 becomes 50.
                                    posX = posX / 20 * 20 + 10;
                                    fixedX = posX << 8;
                                }
                                posY += bounds3[1] - 20;
                                snapToGround();
                                if (choiceCount == 1) {
                                    setAction2(167);
                                } else {
                                    setAction2(84);
                                }
                                nextState = 54;
                            }
                            break done;
                        }
                        if (game.isKeyDown(5)) {
                            performAction();
                        }
                        break done;
                    case 94:
                    case 136:
                    case 204:
                    case 294:
                        handleToolStates();
                        break done;
                    case 99:
                    case 100:
                    case 122:
                    case 144:
                    case 145:
                    case 151:
                    case 152:
                    case 157:
                    case 158:
                    case 159:
                    case 160:
                    case 161:
                    case 162:
                    case 177:
                    case 178:
                    case 251:
                    case 270:
                    case 272:
                        {
                            Fighter self = this;
                            // The key sequence in bufferA must be entered one by one
                            if (bufferA[self.attackCount] > -1 && self.comboCooldown == 0) {
                                // bufferA codes map to keys as 0 to key 5, 1 to key 1, 2 to key 3,
                                // 3 to key 4 and 4 to key 2; a value of -1 stops input. A match
                                // advances attackCount and sets comboCooldown to 2. Further keys
                                // are taken only once comboCooldown is back to 0.
                                if (self.bufferA[self.attackCount] == 0 && game.isKeyDown(5) || self.bufferA[self.attackCount] == 1 && game.isKeyDown(1)
                                        || self.bufferA[self.attackCount] == 2 && game.isKeyDown(3) || self.bufferA[self.attackCount] == 3 && game.isKeyDown(4)
                                        || self.bufferA[self.attackCount] == 4 && game.isKeyDown(2)) {
                                    game.playEffect(6);
                                    self.attackCount++;
                                    self.comboCooldown = 2;
                                } else if (game.inputCount >= 2 && game.isAnyKeyDown()) {
                                    self.idleTicks = 0;
                                }
                            }
                            // Stage one reads comboMoves 0 or 2 as the waiting action, 4 as the
                            // next action and 5 as the held actor's action. The held actor is
                            // released only when attackStyle is 1; otherwise it is kept and given
                            // the new action.
                            if ((self.action == self.comboMoves[0] && self.animFinished || self.action == self.comboMoves[2]) && self.attackCount > 0) {
                                self.setAction2(self.comboMoves[4]);
                                if (self.attackStyle == 1) {
                                    self.heldActor.releaseFrom(self, self.comboMoves[5], 100);
                                    self.heldActor.released = true;
                                    self.attacking3 = false;
                                    self.heldActor = null;
                                    break done;
                                }
                                self.heldActor.setAction(self.comboMoves[5]);
                                break done;
                            }
                            // Stage two needs a second accepted key, waits on comboMoves 4 or 6,
                            // plays 8, and always releases the held actor with action 9.
                            if ((self.action == self.comboMoves[4] && self.animFinished || self.action == self.comboMoves[6]) && self.attackCount > 1) {
                                self.setAction2(self.comboMoves[8]);
                                self.heldActor.releaseFrom(self, self.comboMoves[9], 100);
                                self.heldActor.released = true;
                                self.attacking3 = false;
                                self.heldActor = null;
                                break done;
                            }
                            // Stage three waits on comboMoves 10 or 12 and needs attackCount of at
                            // least attackStyle. It plays 16 and releases with action 17.
                            if ((self.action == self.comboMoves[10] && self.animFinished || self.action == self.comboMoves[12]) && self.attackCount > self.attackStyle - 1) {
                                self.setAction2(self.comboMoves[16]);
                                self.heldActor.releaseFrom(self, self.comboMoves[17], 100);
                                self.heldActor.released = true;
                                self.attacking3 = false;
                                self.heldActor = null;
                            }
                            break done;
                        }
                    case 107:
                        // Keys 1 and 2 switch between 107 and 110, with music on at 110. Both need
                        // the actor to be neither captured nor attacking2.
                        if (game.isKeyDown(1) && !captured && !attacking2) {
                            setAction2(109);
                            nextState = 110;
                            game.setMusicEnabled(true);
                        }
                        break done;
                    case 110:
                        if (game.isKeyDown(2) && !captured && !attacking2) {
                            setAction2(112);
                            nextState = 54;
                            game.setMusicEnabled(false);
                        }
                        break done;
                    case 116:
                    case 117:
                        handleHangStates();
                        break done;
                    case 120:
                        // Keys 1 and 2 move the aim 2 degrees per frame, and the clamp below keeps
                        // it within -75 to 75. The redraw point is the front edge, half the top
                        // offset up.
                        if (game.isKeyActive(1)) {
                            aimAngle -= 2;
                            Actor.markDirty(posX + mirrorIfFlipped(bounds3[2]), posY + bounds3[1] / 2);
                        } else if (game.isKeyActive(2)) {
                            aimAngle += 2;
                            Actor.markDirty(posX + mirrorIfFlipped(bounds3[2]), posY + bounds3[1] / 2);
                        } else if (game.isKeyDown(5)) {
                            counters[3][0]--;
                            setAction2(105);
                            nextState = 54;
                            activeItemSlot = 0;
                        } else if (game.isKeyDown(16)) {
                            if (counters[9][0] > 0) {
                                activeItemSlot = 9;
                                setAction2(54);
                            } else if (counters[8][0] > 0) {
                                activeItemSlot = 8;
                                setAction2(54);
                            } else {
                                activeItemSlot = 0;
                                setAction2(54);
                            }
                        }
                        if (aimAngle < -75) {
                            aimAngle = -75;
                        }
                        if (aimAngle > 75) {
                            aimAngle = 75;
                        }
                        break done;
                    case 121:
                        if (game.isKeyActive(1)) {
                            aimAngle -= 2;
                            Actor.markDirty(posX + mirrorIfFlipped(bounds3[2]), posY + bounds3[1] / 2);
                        } else if (game.isKeyActive(2)) {
                            aimAngle += 2;
                            Actor.markDirty(posX + mirrorIfFlipped(bounds3[2]), posY + bounds3[1] / 2);
                        } else if (game.isKeyDown(5)) {
                            activeItemSlot = 0;
                            counters[3][0]--;
                            setAction2(106);
                            nextState = 49;
                        } else if (game.isKeyDown(16)) {
                            if (counters[9][0] > 0) {
                                activeItemSlot = 9;
                                setAction2(49);
                            } else if (counters[8][0] > 0) {
                                activeItemSlot = 8;
                                setAction2(49);
                            } else {
                                activeItemSlot = 0;
                                setAction2(49);
                            }
                        }
                        if (aimAngle < -75) {
                            aimAngle = -75;
                        }
                        if (aimAngle > 75) {
                            aimAngle = 75;
                        }
                        break done;
                    case 126:
                        // While key 5 is held, the animation holds at frame 11 with damage 0.
                        // Otherwise it steps back to 10 with damage 1. The command is queued on
                        // every pass either way.
                        if (animFrame == 11) {
                            animFrame--;
                            damage = 1;
                            // Subtracting the camera gives screen coordinates, 50 px ahead on the
                            // facing side.
                            game.queueCommand(19, 12, 7, posX - game.cameraX + mirrorIfFlipped(50), posY - game.cameraY, 0, 1, 2);
                            if (game.isKeyDown(5)) {
                                animFrame++;
                                damage = 0;
                            }
                        }
                        break done;
                    case 130:
                    case 131:
                    case 187:
                    case 188:
                        if (game.isKeyDown(5)) {
                            if (action == 130) {
                                performAction();
                                break done;
                            }
                        } else if (game.isKeyDown(2)) {
                            if (action == 130) {
                                setAction2(133);
                                nextState = 54;
                                break done;
                            }
                        } else if (game.isKeyDown(7)) {
                            if (action == 131 || action == 187) {
                                facingLeft = true;
                                setAction2(132);
                                nextState = 195;
                                break done;
                            }
                        } else if (game.isKeyDown(9)) {
                            if (action == 131 || action == 188) {
                                facingLeft = false;
                                setAction2(132);
                                nextState = 195;
                                break done;
                            }
                        } else if (game.isKeyTapped(3)) {
                            // boostLevel stays within 0 to min(itemCounts[1], 10). Pressing along
                            // boostDirection raises it and pressing against it lowers it.
                            // boostChanged allows one change until it is applied on the ground
                            // below.
                            if (!boostChanged) {
                                if (boostDirection == 0 && supplySprite.itemCounts[1] > 0) {
                                    boostLevel = 1;
                                    boostDirection = -1;
                                    boostChanged = true;
                                } else if (boostDirection > 0) {
                                    if (boostLevel > 0) {
                                        boostChanged = true;
                                        boostLevel--;
                                    }
                                } else if (boostDirection < 0 && boostLevel < supplySprite.itemCounts[1] && boostLevel < 10) {
                                    boostChanged = true;
                                    boostLevel++;
                                }
                            }
                        } else if (game.isKeyTapped(4)) {
                            if (!boostChanged) {
                                if (boostDirection == 0 && supplySprite.itemCounts[1] > 0) {
                                    boostLevel = 1;
                                    boostDirection = 1;
                                    boostChanged = true;
                                } else if (boostDirection > 0) {
                                    if (boostLevel < supplySprite.itemCounts[1] && boostLevel < 10) {
                                        boostLevel++;
                                        boostChanged = true;
                                    }
                                } else if (boostDirection < 0 && boostLevel > 0) {
                                    boostLevel--;
                                    boostChanged = true;
                                }
                            }
                        } else if (!game.isAnyKeyDown() && idleTicks++ > 30 && !boostChanged) {
                            idleTicks = 0;
                            if (boostLevel > 0) {
                                boostLevel--;
                                boostChanged = true;
                            }
                        }
                        // The action follows the boost: 130 at level 0, 187 going left, 188 going
                        // right, and 131 otherwise.
                        if (boostLevel == 0) {
                            setAction2(130);
                        } else if (boostDirection < 0) {
                            setAction2(187);
                        } else if (boostDirection > 0) {
                            setAction2(188);
                        } else {
                            setAction2(131);
                        }
                        // The boost is applied only while velY is 0. For example, level 3 to the
                        // right gives velX 1500 and landY -150. Level 0 also clears the direction,
                        // so the next tap picks a fresh one.
                        if (velY == 0 && boostChanged) {
                            boostChanged = false;
                            if (boostLevel == 0) {
                                velX = 0;
                                landY = 0;
                                boostDirection = 0;
                            } else {
                                velX = 500 * boostLevel * boostDirection;
                                landY = -50 * boostLevel;
                            }
                        }
                        // When velY reaches five times landY, the bounce reverses. With landY -150
                        // that is at -750: subtracting landY gives -600, negation gives 600, and
                        // velX and boostDirection flip as well.
                        if (velY != 0 && velY == landY * 5) {
                            velY -= landY;
                            velY = -velY;
                            velX = -velX;
                            boostDirection = -boostDirection;
                        }
                        break done;
                    case 200:
                        // Key 7 or 9 can reverse the facing before the move starts. The turn test
                        // below still runs on the same frame.
                        if (game.isKeyDown(1) || game.isKeyDown(7) || game.isKeyDown(9)) {
                            if (game.isKeyDown(7) && !facingLeft || game.isKeyDown(9) && facingLeft) {
                                facingLeft = !facingLeft;
                            }
                            effectX = posX;
                            setAction2(194);
                            nextState = 195;
                        }
                        if (game.isKeyDown(3) && !facingLeft || game.isKeyDown(4) && facingLeft) {
                            facingLeft = !facingLeft;
                        }
                        break done;
                    case 201:
                    case 229:
                    case 230:
                    case 231:
                        {
                            Actor actor = this;
                            switch (action) {
                                case 230:
                                    if (game.isKeyDown(3) && !actor.facingLeft || game.isKeyDown(4) && actor.facingLeft) {
                                        actor.facingLeft = !actor.facingLeft;
                                        break;
                                    }
                                    if (game.isKeyDown(5)) {
                                        actor.setAction2(231);
                                        actor.nextState = 54;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 213:
                    case 214:
                        {
                            Actor actor = this;
                            if (!tryFall(214)) {
                                if (!game.isKeyTapped(3) && !game.isKeyTapped(4)) {
                                    if (actor.action == 213) {
                                        actor.setAction2(214);
                                    }
                                } else if (actor.facingLeft == game.isKeyTapped(3)) {
                                    actor.setAction2(213);
                                }
                            }
                            break done;
                        }
                    case 215:
                    case 216:
                    case 217:
                    case 218:
                        {
                            Fighter self = this;
                            if (game.isKeyTapped(1)) {
                                self.airStartY = self.posY;
                                int hit;
                                // Searches the width plus 5 px on each side, at the top edge, for
                                // tile 2. The hit X is then centred in its column, so 47 becomes
                                // 50.
                                if ((hit = self.findTileAlong(self.bounds3[0] - 5, self.bounds3[2] + 5, self.bounds3[1], 2, false)) != -1) {
                                    self.setAction2(70);
                                    self.nextState = -8;
                                    self.posX = hit / 20 * 20 + 10;
                                    self.fixedX = self.posX << 8;
                                    break done;
                                }
                                if (self.canClimbOut()) {
                                    self.setAction2(62);
                                    self.nextState = 48;
                                    break done;
                                }
                                // The top edge plus 10 is compared with waterLevel. Below the
                                // surface a tap swims up; exactly at the surface the ledge test
                                // below decides whether to climb out.
                                if (self.posY + self.bounds3[1] + 10 > game.waterLevel) {
                                    self.setAction2(218);
                                    self.nextState = 216;
                                    self.velY = -1000;
                                } else if (self.posY + self.bounds3[1] + 10 == game.waterLevel) {
                                    int column = self.posX / 20;
                                    int row = (self.posY - 40) / 20;
                                    // The cells are read at the last pixel of the row above. This
                                    // column must be open, the cell ahead solid with an open cell
                                    // over it, and the cell at row + 2 open and not tile 2.
                                    if ((game.getTileAt(column * 20, row * 20 - 1) & ~0x3f) == 0
                                            && (game.getTileAt((column + self.mirrorIfFlipped(1)) * 20, row * 20 - 1) & ~0x3f) != 0
                                            && (game.getTileAt((column + self.mirrorIfFlipped(1)) * 20, (row - 1) * 20 - 1) & ~0x3f) == 0
                                            && (game.getTileAt(column * 20, (row + 2) * 20 - 1) & ~0x3f) == 0
                                            && game.getTileAt(column * 20, (row + 2) * 20 - 1) != 2) {
                                        // For example, column 4 and row 6 give fireX 90 and
                                        // columnIndex 156.
                                        self.fireX = column * 20 + 10;
                                        self.columnIndex = (row - 1) * 20 + 56;
                                        self.airStartY = self.anchorX = self.posY;
                                        self.setAction2(62);
                                        self.nextState = 48;
                                    }
                                }
                            } else if (game.isKeyTapped(2)) {
                                self.setAction2(218);
                                self.nextState = 216;
                                self.velY = 1000;
                            } else if (game.isKeyTapped(3)) {
                                self.startSwimStroke();
                                self.velX = -1000;
                                self.velY = 0;
                                self.facingLeft = true;
                            } else if (game.isKeyTapped(4)) {
                                self.startSwimStroke();
                                self.velX = 1000;
                                self.velY = 0;
                                self.facingLeft = false;
                            } else if (game.isKeyDown(5)) {
                                self.performAction();
                            } else if (self.action == 215) {
                                self.velY = 0;
                                self.velX = 0;
                                self.setAction2(217);
                                self.nextState = 216;
                            }
                            if (self.velY < 0 && self.posY + self.bounds3[1] + 10 < game.waterLevel) {
                                // Rising past the surface pins the top edge plus 10 to waterLevel,
                                // which puts the swimmer in the exact-surface case above.
                                self.setPosition(self.posX, game.waterLevel - (self.bounds3[1] + 10));
                                self.setAction2(216);
                            }
                            self.applyVelocity();
                            // These checks run after applyVelocity, so they test the new position.
                            if (self.velY <= 0 && (self.getTileAt(0, self.bounds3[1] - 1) & ~0x3f) != 0) {
                                self.velY = -1000;
                                break done;
                            }
                            if (self.velY >= 0 && (self.getTileAt(0, self.bounds3[3] + 1) & ~0x3f) != 0) {
                                self.velY = 1000;
                            }
                            break done;
                        }
                    case 219:
                    case 220:
                    case 221:
                    case 222:
                    case 223:
                    case 224:
                        {
                            Fighter self = this;
                            switch (action) {
                                case 219:
                                case 220:
                                    if (!self.tryFall(219)) {
                                        if (!game.isKeyTapped(3) && !game.isKeyTapped(4)) {
                                            if (self.action == 220) {
                                                self.setAction2(219);
                                            }
                                        } else if (self.facingLeft != game.isKeyTapped(3)) {
                                            self.setAction2(224);
                                        } else {
                                            self.setAction2(220);
                                        }
                                    }
                                    // Aiming needs ammunition in the current weapon's counters row
                                    // and always starts at 45 degrees.
                                    if (game.isKeyDown(6) && self.counters[self.weaponIndex][0] > 0) {
                                        self.aimAngle = 45;
                                        self.setAction2(221);
                                        self.nextState = 222;
                                    }
                                    break;
                                case 222:
                                    if ((!game.isKeyDown(3) && !game.isKeyDown(7) && !game.isKeyDown(13) || self.facingLeft)
                                            && (!game.isKeyDown(4) && !game.isKeyDown(9) && !game.isKeyDown(15) || !self.facingLeft)) {
                                        if (game.isKeyDown(3) && self.facingLeft || game.isKeyDown(4) && !self.facingLeft || game.isKeyDown(6)) {
                                            self.setAction2(219);
                                            break;
                                        }
                                        self.adjustAim(30, 90, 30, 60);
                                        // This rounds the aim to 15 degree steps measured down
                                        // from 90: 90 gives frame 0, 60 gives 2 and 30 gives 4.
                                        self.animFrame = (90 - self.aimAngle + 7) / 15;
                                        if (game.isKeyDown(5)) {
                                            Fighter shooter = self;
                                            self.updateBounds2();
                                            // updateBounds2 must run first, because the shot
                                            // starts at the centre of bounds2, mirrored to the
                                            // facing side.
                                            int startX = shooter.posX + shooter.mirrorIfFlipped((shooter.bounds2[0] + shooter.bounds2[2]) / 2);
                                            int startY = shooter.posY + (shooter.bounds2[1] + shooter.bounds2[3]) / 2;
                                            // Speed is the trig value times 250. The shift by 8
                                            // divides by 256 rounding toward minus infinity, so
                                            // -300 becomes -2, not -1.
                                            int speedX = shooter.mirrorIfFlipped(game.getTrig(shooter.aimAngle, true)) * 250;
                                            int speedY = -game.getTrig(shooter.aimAngle, false) * 250;
                                            int dx = speedX >> 8;
                                            int dy = speedY >> 8;
                                            // The first projectile is reused only while its
                                            // flightState is 0; otherwise the second one is
                                            // launched.
                                            if (shooter.projectile != null) {
                                                if (shooter.projectile.flightState == 0) {
                                                    shooter.projectile.setPosition(startX, startY);
                                                    shooter.projectile.targetX = startX + dx;
                                                    shooter.projectile.targetY = startY + dy;
                                                    shooter.projectile.setMode(2);
                                                } else {
                                                    shooter.secondProjectile.setPosition(startX, startY);
                                                    shooter.secondProjectile.targetX = startX + dx;
                                                    shooter.secondProjectile.targetY = startY + dy;
                                                    shooter.secondProjectile.setMode(2);
                                                }
                                            }
                                            // The aim frame is saved before setAction2 runs and
                                            // scaled by 6, so aim frame 2 starts the shot at frame
                                            // 12.
                                            int frame = shooter.animFrame;
                                            shooter.setAction2(223);
                                            shooter.nextState = 219;
                                            shooter.animFrame = frame * 6;
                                        }
                                        break;
                                    }
                                    self.setAction2(224);
                                    self.nextState = 222;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 225:
                        handleRideState();
                        break done;
                    case 232:
                    case 234:
                        {
                            Fighter self = this;
                            switch (action) {
                                case 232:
                                case 234:
                                    {
                                        // Any key held or tapped ends the cutscene.
                                        if (!game.isAnyKeyDown() && !game.isAnyKeyTapped()) {
                                            break;
                                        }
                                        self.endCutscene(false);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 249:
                        if (!tryStep()) {
                            // If the step fails, the code falls through to the generic ground
                            // input; a successful step skips it.
                            break;
                        }
                        break done;
                    case 275:
                        if ((!game.isKeyDown(3) && !game.isKeyDown(7) && !game.isKeyDown(13) || facingLeft)
                                && (!game.isKeyDown(4) && !game.isKeyDown(9) && !game.isKeyDown(15) || !facingLeft)) {
                            if (game.isKeyDown(3) && facingLeft || game.isKeyDown(4) && !facingLeft) {
                                if (action == 275) {
                                    setAction2(277);
                                    heldActor.setMode(263);
                                }
                                break done;
                            }
                            if (game.isKeyDown(6)) {
                                if (jumpCount != 1) {
                                    // jumpCount holds the weapon to go back to; selectWeapon is
                                    // skipped when it is already 1.
                                    selectWeapon(jumpCount);
                                }
                                setAction2(33);
                                heldActor.setMode(262);
                                break done;
                            }
                            adjustAim(30, 150, 45, 135);
                            heldActor.setMode(262);
                            animFrame = (aimAngle - 30 + 10) / 20;
                            if (!game.isKeyDown(5) && (weaponIndex != 6 || !game.isKeyActive(5))) {
                                break done;
                            }
                            fireWeapon(action);
                            break done;
                        }
                        if (action == 275) {
                            setAction2(279);
                            nextState = 275;
                            adjustAim(30, 150, 45, 135);
                        }
                        break done;
                    case 277:
                        aimAngle = 90;
                        if (tryFall(33)) {
                            setAction2(34);
                            nextState = 54;
                            heldActor.releaseFrom(this, 14, 100);
                            heldActor = null;
                            break done;
                        }
                        chooseTransition(279, 277, 275);
                        break done;
                    case 287:
                    case 288:
                        if (animFrame == 6) {
                            // Each value becomes 5 if it was positive, otherwise 0.
                            game.dropCount = game.dropCount > 0 ? 5 : 0;
                            game.bestScore = game.bestScore > 0 ? 5 : 0;
                            game.setScreen(1);
                            // The active slot is kept only while slot 8 still has stock.
                            if (counters[8][0] <= 0) {
                                activeItemSlot = 0;
                            }
                        }
                        break done;
                    default:
                        break done;
                }
                // Generic ground input, reached only by a plain break out of the switch (cases 40
                // and 249). The three try calls short-circuit, so the first one that succeeds wins
                // and the rest are not attempted.
                if (!tryClimbStart() && !tryInteractStart() && !tryPickUpStart()) {
                    if (!isUnsupported(55)) {
                        if (game.isKeyDown(5)) {
                            performAction();
                        } else if (game.isKeyActive(3) && facingLeft || game.isKeyActive(4) && !facingLeft) {
                            if (!tryStep()) {
                                setAction2(40);
                                startWalking();
                            }
                        } else if (game.isKeyActive(3) && !facingLeft || game.isKeyActive(4) && facingLeft) {
                            setAction2(59);
                            nextState = 40;
                        } else {
                            setAction2(249);
                            nextState = 54;
                        }
                    } else {
                        setAction2(55);
                    }
                }
                break done;
            }
            // Input while carrying an object
            if (!tryFall(33)) {
                chooseTransition(90, 35, 33);
            }
            if (game.isKeyDown(5)) {
                // A tile value of exactly 0, 10 px beyond the front edge at foot level, sets the
                // object down. Any other value throws it.
                if (getTileAt(bounds3[2] + 10, 1) == 0) {
                    setAction2(34);
                    nextState = 54;
                    heldActor.releaseFrom(this, 14, 100);
                    heldActor = null;
                } else {
                    throwCarried();
                }
            } else if (game.isKeyDown(6) && weaponIndex != 8 && counters[1][0] > 0) {
                if (weaponIndex != 1) {
                    selectWeapon(1);
                } else {
                    jumpCount = weaponIndex;
                }
                aimAngle = 90;
                setAction2(278);
                nextState = 275;
                heldActor.setMode(262);
            }
        }
        // idleFrames grows only on frames that end in action 55, or in action 3 while moving down.
        // Every other frame resets it, so the idleFrames > 5 test in case -8 needs six such frames
        // in a row.
        if (action != 55 && (action != 3 || velY <= 0)) {
            idleFrames = 0;
        } else {
            idleFrames++;
        }
        // fallFrames counts consecutive frames ending in action 54, or in -5 at any frame but 3.
        // The water-entry returns above skip this and the reset, so both counters keep their old
        // values on those frames.
        if (action != 54 && (action != -5 || animFrame == 3)) {
            fallFrames = 0;
            return;
        }
        fallFrames++;
    }
}
