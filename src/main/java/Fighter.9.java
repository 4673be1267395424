final class Fighter extends Sprite {
    private Sprite carriedSprite;
    Sprite allySprite;
    private Sprite attached;
    Sprite blocker;
    Sprite pending;
    Sprite blockSprite;
    private Sprite door;
    Sprite anchor;
    private Sprite wall;
    private Sprite companion;
    private int fireX;
    private int columnIndex;
    private int effectX;
    private int anchorX;
    private int airStartY;
    int aimAngle = 90;
    private int aimSpeed = 2;
    int hitCount;
    private int carryOffset;
    private int flickTimer;
    private int charge = 0;
    int[][] counters = new int[10][4]; // per weapon: [0] = ammo, [1] = shot length.
    int weaponIndex;
    int jumpCount;
    int hitY;
    private int cooldown;
    private int dragStartY;
    private int dragDeltaX;
    private int dragDeltaY;
    private int savedW;
    private int endTick;
    private boolean blocked2;
    int bubbleIcon = -1;
    private int blinkCount = -1;
    private boolean active3 = true;
    private boolean dead2;
    static boolean soundEnabled = true;
    boolean attacking2;
    private boolean boostChanged = false;
    private static int[] cursorIndices;
    private int[] bufferA = new int[5];
    private int[] bufferB = new int[5];
    private int attackStyle;
    private int attackCount;
    boolean attacking3;
    private int[] comboMoves = new int[20];
    private int comboCooldown;
    private int comboStep;

    // Per-frame handling of the sprite held in blocker; hitCount selects the mode.
    private void updateBehavior2() {
        // Cleared every frame, so these hold a value only when the checks at the end set them.
        flickTimer = 0;
        carryOffset = 0;

        // Modes seen here: 1 after startGrab, 6 after startAttack, 2 and 4 entered from mode 1,
        // and 7 entered from mode 2 but not handled in this method.
        if (blocker == null) {
            // Losing the sprite in mode 2 snaps Y, steps 20 back against the facing and plays
            // action 87 before 86.
            if (hitCount == 2) {
                Game.updateState();
                snapYToGrid();
                setPosition(posX - mirrorIfFlipped(20), posY);
                setAction2(87);
                nextState = 86;
            }
            hitCount = 0;
            return;
        }

        if (hitCount == 1) {
            if (blocker.isAbovePlayer()) {
                // charge counts frames spent pushing toward the sprite on a side where it cannot
                // move. Key 5 down sets 4, which passes the threshold at once.
                if ((Game.isKeyActive(3) && blocker.posX < posX && !blocker.canWalkFrom(1, -1)) || (Game.isKeyActive(4) && blocker.posX > posX && !blocker.canWalkFrom(-1, 1))) {
                    charge++;
                } else if (Game.isKeyDown(5)) {
                    charge = 4;
                } else {
                    charge = 0;
                }

                // Outside these actions the push never builds up.
                if (action != 54 && action != 40 && action != 55 && action != 292 && action != 58 && action != 86 && action != 215 && action != 216 && action != 218) {
                    charge = 0;
                }

                // Three frames of pushing start mode 2, placing the fighter 20 plus its right
                // bound away from the sprite's X on the facing side.
                if (charge >= 3) {
                    setAction2(29);
                    setPosition(blocker.posX - mirrorIfFlipped(20 + bounds3[2]), posY);
                    resetMotion();
                    counter = 0;
                    nextState = 29;
                    hitCount = 2;
                    return;
                }
            } else if (blocker.isHittingPlayer(0)) {
                hitCount = 4;
                blocker.onInteract(this, 25, 100);
            }
        } else if (hitCount == 4) {
            if (blocker.velY > 0) {
                if (blocker.isHittingPlayer(1)) {
                    setAction2(31);
                    anchorX = 0;
                }
                hitCount = 0;
                blocker = null;
            }
        } else if (hitCount == 2) {
            if (action == 29 && Game.isKeyActive(5)) {
                counter++;
            }

            // Holding key 5 for more than 5 frames in action 29 switches to 191. Once active2 is
            // set there, mode 7 starts.
            if (counter > 5) {
                setAction2(191);
            }

            if (counter > 5) {
                if (action == 191 && active2) {
                    counter = 0;

                    setAction2(192);
                    hitCount = 7;
                    charge = 0;

                    return;
                }
            } else if (((Game.isKeyDown(5) || (!Game.isKeyActive(3) && !Game.isKeyActive(4) && charge <= 3)) && (action == 29 || Sprite.player.action == 26))) {
                charge = 0;

                setAction2(54);
                setPosition(blocker.posX - mirrorIfFlipped(20 + bounds3[2]), posY);
                blocker = null;
                hitCount = 0;

                return;
            }

            if (Game.isKeyDown(1)) {
                // The low six bits of each tile are masked off. The climb needs these tiles one
                // column ahead: free at -40, occupied at -20 and 0, and free and not exactly 4 at
                // -60. It also needs a free tile 20 px back at 0.
                if (action != 191 && ((getTileAt(bounds3[2] + 9, -40) & ~0x3F) == 0) && ((getTileAt(bounds3[2] + 9, -20) & ~0x3F) != 0) && ((getTileAt(bounds3[2] + 9, 0) & ~0x3F) != 0) && ((getTileAt(bounds3[2] + 9 - 20, 0) & ~0x3F) == 0) && (getTileAt(bounds3[2] + 9, -60) != 4) && ((getTileAt(bounds3[2] + 9, -60) & ~0x3F) == 0)) {
                    setPosition(posX - mirrorIfFlipped(1), posY);
                    snapYToGrid();

                    setAction2(44);
                    nextState = 54;
                    charge = 0;
                    blocker = null;
                    hitCount = 0;

                    return;
                }
            }

            // phase 0 on the sprite ends the hold at once.
            if (blocker.phase == 0) {
                setAction2(54);
                setPosition(blocker.posX - mirrorIfFlipped(20 + bounds3[2]), posY);
                blocker = null;
                hitCount = 0;

                return;
            }

            if (action == 29 || action == 26) {
                if (blocker != null) {
                    if (!facingLeft) {
                        if (Game.isKeyTapped(3)) {
                            setAction2(27);
                            nextState = 26;
                            counter = 0;
                        } else if (Game.isKeyTapped(4)) {
                            setAction2(30);
                            nextState = 29;
                            counter = 0;
                        }
                    } else if (Game.isKeyTapped(4)) {
                        setAction2(27);
                        nextState = 26;
                        counter = 0;
                    } else if (Game.isKeyTapped(3)) {
                        setAction2(30);
                        nextState = 29;
                        counter = 0;
                    }

                    // The sprite's animation follows the low byte of its flags: 3, 2 or anything
                    // else select 18, 16 or 14 for this direction and 17, 15 or 13 for the other.
                    if ((action == 30 && facingLeft) || (action == 27 && !facingLeft)) {
                        if ((blocker.flags & 0xff) == 3) {
                            blocker.setAction2(18);
                        } else if ((blocker.flags & 0xff) == 2) {
                            blocker.setAction2(16);
                        } else {
                            blocker.setAction2(14);
                        }

                        blocker.animFrame = 0;
                        blocker.setAction(2);
                    }

                    if ((action == 30 && !facingLeft) || (action == 27 && facingLeft)) {
                        if ((blocker.flags & 0xff) == 3) {
                            blocker.setAction2(17);
                        } else if ((blocker.flags & 0xff) == 2) {
                            blocker.setAction2(15);
                        } else {
                            blocker.setAction2(13);
                        }

                        blocker.animFrame = 0;
                        blocker.setAction(2);
                    }
                }
            }
        } else if (hitCount == 6) {
            // Mode 6 acts only within 20 px horizontally. Further away it ends with action 31.
            if (blocker != null && Math.abs(posX - blocker.posX) < 20) {
                if (action == 54 || action == 49 || action == 51 || action == -3 || action == 59 || action == 60 || action == 86 || action == 180) {
                    // Only while the sprite is at rest.
                    if (Game.isKeyDown(5) && blocker.velX == 0) {
                        blocker.hasArmor = true;
                        blocker.actionType = 0;
                        blocker.setAction(7);

                        if (blocker.velX > 0 && !facingLeft) {
                            turnAround();
                        }

                        setAction2(180);
                        nextState = 54;
                    }

                    if (blocker.velX != 0) {
                        // While the sprite moves, the fighter is carried to its X.
                        posX = blocker.posX;
                        setPosition(posX, posY);

                        if (Game.isKeyDown(1)) {
                            if (blocker.velX > 0 && facingLeft) {
                                turnAround();
                            }

                            handleKeyInput();
                        }
                    }

                    // A blocked tile at the top or bottom of the facing edge moves the fighter
                    // back a tile.
                    if ((getTileAtFacing(bounds3[2] + 1, bounds3[1], false) & ~0x3F) != 0 || (getTileAtFacing(bounds3[2] + 1, bounds3[3], false) & ~0x3F) != 0) {
                        moveToPrevTile(true);
                    }
                }
            } else if (Math.abs(posX - blocker.posX) >= 20) {
                setAction2(31);
                hitCount = 0;
            }
        }

        // blocker is never null here: the null case returned at the top, and mode 4 sets hitCount
        // to 0 when it clears it.
        if ((hitCount == 1 || hitCount == 6) && blocker.isHittingPlayer(1)) {
            if ((blocker.action == 2 || blocker.action == 20) && blocker.bounds3[0] + blocker.bounds3[2] != 0) {
                // Midpoint of the sprite's left and right bounds; -10 and 30 give 10.
                carryOffset = (blocker.bounds3[0] + blocker.bounds3[2] >> 1);
            }

            if ((blocker.action == 7 || blocker.action == 8) && blocker.bounds3[1] - blocker.bounds2[1] != blocker.bounds2[3] - blocker.bounds3[3]) {
                // Top inset minus left inset between the two bound sets; insets of 6 and 2 give 4.
                flickTimer = (blocker.bounds3[1] - blocker.bounds2[1]) - (blocker.bounds3[0] - blocker.bounds2[0]);
            }
        }
    }

    final void startGrab(Sprite grabbed) {
        blocker = grabbed;
        hitCount = 1;
        charge = 0;
    }

    final void startAttack(Sprite attacker) {
        blocker = attacker;
        hitCount = 6;
        charge = 0;
    }

    private void clearFlag(int nextAction) {
        // While cooldown runs, a fire request is dropped entirely, with no sound or action change.
        // Weapon 5 then waits 15, weapon 6 waits 2 and the rest wait 10.
        if (cooldown > 0) {
            return;
        }

        if (weaponIndex == 5) {
            cooldown = 15;
        } else if (weaponIndex == 6) {
            cooldown = 2;
        } else {
            cooldown = 10;
        }

        Game.playLoopingSfx((weaponIndex == 1) ? 14 : 23);

        int variant = 0;

        // variant becomes 1 when the previous action was 42 or 77 (or 73 or 78 for 49). It is used
        // as the frame of action 42 or 73 at the end.
        if (nextAction == 54) {
            if (prevAction == 42 || prevAction == 77) {
                variant = 1;
            }

            setAction2(0);
        } else if (nextAction == 49) {
            if (prevAction == 73 || prevAction == 78) {
                variant = 1;
            }

            setAction2(74);
        }

        // Maps the aim to 20-degree steps from 30, rounded to the nearest: aimAngle 90 gives (90 -
        // 30 + 10) / 20 = 3, 39 gives 0 and 40 gives 1.
        animFrame = (aimAngle - 30 + 10) / 20;

        // Take the bounds from the weapon's own sprite, then restore the animation.
        int savedN = animAction;
        int newN;

        if ((newN = weaponSprite()) != -1) {
            animAction = newN;
        }

        fillOffsetBounds();

        // Restored before the actions change below, so the weapon sprite affects only the bounds
        // just filled.
        animAction = savedN;

        int centerX = posX + mirrorIfFlipped(bounds2[0] + bounds2[2] >> 1);
        int centerY = posY + (bounds2[1] + bounds2[3] >> 1);

        // Coordinates are passed shifted left by 8. The end point is the center plus the aim
        // direction times the weapon's shot length from counters[weaponIndex][1], with the product
        // shifted right by 8 first. The Y part is negated, so a positive trig value moves the end
        // point to a smaller Y.
        setProjHitBox(centerX << 8, centerY << 8, centerX + ((mirrorIfFlipped(Game.getTrig(aimAngle, true)) * counters[weaponIndex][1]) >> 8) << 8, centerY + ((-Game.getTrig(aimAngle, false) * counters[weaponIndex][1]) >> 8) << 8);

        // nextAction still holds the caller's value here; 54 and 49 only chose the stance above.
        if (nextAction == 0 || nextAction == 54) {
            setAction2(43);
        } else if (nextAction == 74 || nextAction == 49) {
            setAction2(75);
        } else if (nextAction == 275 || nextAction == 33) {
            setAction2(276);
        }

        dragStartY = Sprite.cameraZoom;
        dragDeltaX = centerX;
        dragDeltaY = centerY;
        savedW = Sprite.cameraX;
        endTick = Sprite.cameraY;
        // Same step doubled for the shot action, so aimAngle 90 selects frame 6.
        animFrame = ((aimAngle - 30 + 10) / 20) << 1;

        // 54 and 49 are replaced by -5 and -3 before being stored in nextState.
        if (nextAction == 54) {
            setAction2(42);
            animFrame = variant;
            nextAction = -5;
        } else if (nextAction == 49) {
            setAction2(73);
            animFrame = variant;
            nextAction = -3;
        }

        nextState = nextAction;

        notifyNeighbors(1, 2);
    }

    private void slideUntilBlocked(int index) {
        int total;
        // Returns when the current weapon holds all the ammo counted over weapons 1, 5, 6 and 7.
        // For example, weapon 5 with 8 and the rest at 0 gives a total of 8. With no negative
        // counts, that means no other weapon has ammo to switch to.
        if ((total = counters[1][0] + counters[7][0] + counters[5][0] + counters[6][0]) == counters[weaponIndex][0]) {
            return;
        }

        Game.bonusTimer = 6;

        // Slots 15 to 22 are released whenever another weapon has ammo, even if no switch happens
        // below.
        for (int slot = 15; slot <= 22; slot++) {
            Game.sprites[13].releaseSlot(slot);
        }

        jumpCount = weaponIndex;

        // In attacking2 or with weapon 0 no switch happens, but jumpCount and the slot release
        // above have already taken effect.
        if (attacking2 || weaponIndex == 0) {
            return;
        }

        if (index != -1) {
            // An explicit index is taken only if it has ammo, unless cheatState is set.
            if (Game.cheatState != 0 || counters[index][0] > 0) {
                weaponIndex = index;
            }
        } else {
            // With cheatState set the cycle is 1, 5, 6, 7, 1 regardless of ammo, and any other
            // weapon stays unchanged.
            if (Game.cheatState != 0) {
                if (weaponIndex == 1) {
                    weaponIndex = 5;
                } else if (weaponIndex == 5 || weaponIndex == 6) {
                    weaponIndex++;
                } else if (weaponIndex == 7) {
                    weaponIndex = 1;
                }
            } else {
                // Skip weapons without ammo.
                int nextIdx = nextWeapon(weaponIndex);

                // Terminates because nextWeapon cycles 1, 5, 6 back to the start and maps every
                // other weapon to itself. If all the others are empty, the current weapon is kept.
                while (nextIdx != weaponIndex && counters[nextIdx][0] <= 0) {
                    nextIdx = nextWeapon(nextIdx);
                }

                weaponIndex = nextIdx;
            }
        }
    }

    private static int nextWeapon(int weapon) {
        if (weapon == 1) {
            return 5;
        }

        if (weapon == 5) {
            return 6;
        }

        if (weapon == 6) {
            return 1;
        }

        // Weapons other than 1, 5 and 6, including 7, map to themselves, so the normal cycle never
        // reaches them.
        return weapon;
    }

    private int weaponSprite() {
        // Weapons 5 and 6 share the table below and differ only in shotDirection, set here as a
        // side effect. Weapon 7 has its own table, and every other weapon yields -1, which leaves
        // the caller's animation in place.
        if (weaponIndex == 5) {
            shotDirection = -1;
        } else if (weaponIndex == 6) {
            shotDirection = 1;
        } else if (weaponIndex == 7) {
            switch (animAction) {
                case 0:
                    return 262;
                case 42:
                    return 263;
                case 43:
                    return 264;
                case 73:
                    return 265;
                case 74:
                    return 266;
                case 75:
                    return 267;
                case 77:
                    return 268;
                case 78:
                    return 269;
            }

            return -1;
        } else {
            return -1;
        }

        switch (animAction) {
            case 0:
                return 252;
            case 42:
                return 253;
            case 43:
                return 254;
            case 73:
                return 257;
            case 74:
                return 258;
            case 75:
                return 259;
            case 77:
                return 260;
            case 78:
                return 261;
        }

        return -1;
    }

    private void resetState() {
        // All four weapons start with 99 ammo. Weapon 5's shot length is 240 and the others' is
        // 320, and weapon 7 is selected.
        weaponIndex = 7;

        counters[this.weaponIndex][1] = 320;
        counters[this.weaponIndex][0] = 99;

        counters[5][1] = 240;
        counters[5][0] = 99;

        counters[6][1] = 320;
        counters[6][0] = 99;

        counters[1][1] = 320;
        counters[1][0] = 99;

        cursorIndices = new int[3];

        // Keeps the first three objects in state 103 whose params[0] points to the player. The
        // early return keeps within the 3-entry array, and unused entries stay 0.
        for (int i = 0, enemyCount = 0; i < Sprite.count; i++) {
            if (Sprite.objects[i].state == 103 && Sprite.objects[Sprite.objects[i].params[0]] == Sprite.player) {
                cursorIndices[enemyCount] = i;
                if (++enemyCount >= 3) {
                    return;
                }
            }
        }
    }

    final void updateHitBox() {
        // bubbleIcon values: -1 idle, -2 requested by updateSprite, 0 to 20 counting in tickFuse,
        // 21 after the switch.
        bubbleIcon = -1;
    }

    final boolean isFiring() {
        if (bubbleIcon >= 0) {
            return true;
        }

        return false;
    }

    final void snapToGrid() {
        // A pending request starts the count at 0. Otherwise the count jumps to 20, so the next
        // tickFuse switches at once.
        if (bubbleIcon == -2) {
            bubbleIcon = 0;
            return;
        }

        bubbleIcon = 20;
    }

    private void updateSprite() {
        if (!tryLedgeClimb(116)) {
            if ((Game.isKeyTapped(3) && facingLeft) || (Game.isKeyTapped(4) && !facingLeft)) {
                setAction2(117);
            } else if ((Game.isKeyTapped(3) && !facingLeft) || (Game.isKeyTapped(4) && facingLeft)) {
                facingLeft = !facingLeft;

                setAction2(116);
            } else if (action == 117) {
                setAction2(116);
            }
        }

        if (!hasLinkedSprites() && !Game.isTimerRunning()) {
            check:
            for (int i = 0; i < Sprite.enemyCount; i++) {
                Sprite candidate;

                // The first overlapping enemy in state 10 or 11 opens the dialog, and the labeled
                // break ends the search there.
                switch ((candidate = Sprite.enemies[i]).state) {
                    case 10:
                    case 11:
                        if (collidesWith(candidate)) {
                            Game.setDialogOpen(true);
                            break check;
                        }
                }
            }
        }

        if (Game.isLevelSelectable() && !Game.isKeyTapped(3) && !Game.isKeyTapped(4)) {
            updateAlert();

            // A request is raised only with nothing attached, no ally in state 29 and not already
            // in action 116 or 117.
            if (attached == null && bubbleIcon != -1 && (allySprite == null || allySprite.state != 29) && action != 116 && action != 117) {
                bubbleIcon = -2;
            }
        }
    }

    // Counts bubbleIcon up to 20, then switches to action 115 once.
    private boolean tickFuse() {
        if (bubbleIcon == 20) {
            setAction2(115);
            nextState = 116;
            // 21 is outside both checks, so the switch happens only once until bubbleIcon is
            // reset.
            bubbleIcon = 21;

            return true;
        }

        if (bubbleIcon < 20 && bubbleIcon >= 0) {
            bubbleIcon++;
        }

        return false;
    }

    private void drawBody() {
        if (!tryLedgeClimb(57)) {
            if ((Game.isKeyTapped(3) && facingLeft) || (Game.isKeyTapped(4) && !facingLeft)) {
                setAction2(137);
            } else if (action == 137) {
                setAction2(57);
            }
        }
    }

    private boolean tryCatch() {
        int hit;

        if ((hit = findTarget(13, 0, 0)) != -1) {
            // Action 137 is kept, so a catch does not restart it.
            if (action != 57 && action != 137) {
                setAction2(57);
            }

            return true;
        }

        return false;
    }

    private void updateFollowers() {
        if (action == 65 || action == 285) {
            if (Game.isKeyDown(5)) {
                blinkCount += 5;
            }

            Game.queueCommand(19, 12, 7, posX - Game.viewX, posY - Game.viewY - 50, 0, 1, 2);

            return;
        }

        if (action == 149) {
            counter++;

            if (Game.isKeyDown(1)) {
                setAction2(150);
            } else if (Game.isKeyDown(2) || counter > 20) {
                counter = 0;

                setAction2(31);
                airStartY = anchorX = posY;
            }

            Game.queueCommand(6, posX - Game.viewX, posY - Game.viewY - 20, 20, counter, 0, 1, 1);
            Game.queueCommand(19, 12, 4, posX - Game.viewX, posY - Game.viewY - 50, 0, 1, 2);

            return;
        }

        if (action == 150) {
            if (active2) {
                // Tile 2 under the bottom bound leads to action 63, and anything else to 83.
                if (getTileAt(0, bounds3[3]) == 2) {
                    setAction2(63);
                    nextState = -8;
                } else {
                    setAction2(83);
                }
            }

            return;
        }

        if (action == 283) {
            counter++;

            if (Game.isKeyDown(1)) {
                setAction2(286);
                setPosition(posX, posY + bounds3[1]);
                nextState = -1;
            } else if (Game.isKeyDown(2) || counter > 20) {
                counter = 0;

                setAction2(31);
                airStartY = anchorX = posY;
            }

            Game.queueCommand(6, posX - Game.viewX, posY - Game.viewY - 20, 20, counter, 0, 1, 1);
            Game.queueCommand(19, 12, 4, posX - Game.viewX, posY - Game.viewY - 50, 0, 1, 2);

            return;
        }

        if (action == 286) {
            if (active2) {
                setAction2(156);
            }
        }
    }

    final boolean isAttackState() {
        if (action == 9 || action == 12 || action == 13 || action == 11 || action == -7 || action == -9 || action == 8 || action == 6) {
            return true;
        }

        return false;
    }

    private void wander() {
        switch (action) {
            default:
                break;

            case 225: {
                // In action 225, blinkCount falls by 1 per frame and startAlert adds 5 per key 5
                // press. Above 20, the wall sprite is released and action 226 plays; reaching 0
                // returns to action 54.
                if (blinkCount > 20) {
                    wall.setAction(2);

                    blinkCount = -1;

                    setAction2(226);
                    nextState = 54;
                    wall = null;
                }

                if (blinkCount == 0) {
                    setAction2(54);
                    wall = null;
                }

                if (blinkCount > 0) {
                    Game.queueCommand(6, posX - Game.viewX + 5, posY - Game.viewY - 5, 40, blinkCount << 1, 0, 1, 1);
                    Game.queueCommand(19, 12, 7, posX - Game.viewX, posY - Game.viewY - 30, 0, 1, 2);
                    blinkCount--;
                }
            } break;
        }
    }

    private void startAlert() {
        switch (action) {
            default:
                break;

            case 225: {
                if (Game.isKeyDown(5)) {
                    blinkCount += 5;
                }
            } break;
        }
    }

    // Drops the sprite through the floor when the tiles below allow it.
    private void dropThrough(boolean unused) {
        fillOffsetBounds2();

        // A solid tile 20 below the bottom bound leaves the fighter in place.
        if ((getTileAt(0, 20 + bounds3[3]) & ~0x3F) != 0) {
            return;
        }

        applyActionBounds(54, 0);

        // With action 54's bounds, free tiles 40 below both edges and a solid one 60 below the
        // center start action 7.
        if (
                (getTileAt(bounds3[2], 40) & ~0x3F) == 0 &&
                        (getTileAt(bounds3[0], 40) & ~0x3F) == 0 &&
                        (getTileAt(0, 60) & ~0x3F) != 0
        ) {
            resetSlide();

            setAction2(7);
            nextState = 54;
        } else {
            applyActionBounds(31, 0);

            // Otherwise, with action 31's bounds, free tiles 60 below both edges drop the fighter
            // 60 px at once as action 6.
            if (
                    (getTileAt(bounds3[2], 60) & ~0x3F) == 0 &&
                            (getTileAt(bounds3[0], 60) & ~0x3F) == 0
            ) {
                setAction2(6);
                nextState = 31;

                posY += 60;

                // The fixed-point copies, shifted by 8, are updated too, so the next motion step
                // starts from the new Y.
                fixedX = posX << 8;
                fixedY = posY << 8;
            }
        }

        // Refilled because applyActionBounds replaced the bounds during the tests.
        fillOffsetBounds2();
    }

    private void clearAlert() {
        switch (action) {
            case 219:
            case 220:
                return;

            case 221:
                return;

            case 222:
            case 223:
                return;

            case 224: {
                if (active2) {
                    turnAround();

                    // A negative nextState falls back to action 219.
                    if (nextState < 0) {
                        setAction2(219);
                    } else {
                        setAction2(nextState);
                    }

                    tryLedgeClimb(219);
                }
            } break;

            default:
                break;
        }
    }

    // Updates the aim angle (keys 7/9 and 13/15 set it directly, keys 1/2 adjust it).
    private void adjustAim(int unused, int maxAim, int fixedAim, int snapAim) {
        if (Game.isKeyDown(7) || Game.isKeyDown(9)) {
            aimAngle = fixedAim;
        } else if (Game.isKeyDown(13) || Game.isKeyDown(15)) {
            aimAngle = snapAim;
        } else {
            // A press steps by 2, and holding then accelerates. After a key 1 press the steps go
            // -2, -3, -4 and so on up to -6 per frame; key 2 mirrors this upward.
            if (Game.isKeyDown(1)) {
                aimAngle -= 2;
                aimSpeed = -2;
            } else if (Game.isKeyDown(2)) {
                aimAngle += 2;
                aimSpeed = 2;
            } else if (Game.isKeyActive(1)) { // accelerate while held
                aimAngle += aimSpeed;

                aimSpeed--;
                aimSpeed = Math.max(aimSpeed, -6);
            } else if (Game.isKeyActive(2)) {
                aimAngle += aimSpeed;

                aimSpeed++;
                aimSpeed = Math.min(aimSpeed, 6);
            } else if (Game.isKeyReleased(1) || Game.isKeyReleased(2)) {
                aimSpeed = 0;
            }
        }

        // The lower clamp runs first, so a maxAim under 30 wins.
        if (aimAngle < 30) {
            aimAngle = 30;
        }

        if (aimAngle > maxAim) {
            aimAngle = maxAim;
        }
    }

    // Sets up the action sequence in comboMoves for the given kind and attaches the partner sprite.
    private void findOverlapRow(Sprite partner, int kind) {
        int alt = 0;

        comboStep = 0;
        attacking3 = true;
        attackStyle = 1;

        // Unset entries stay -1. [0] becomes this sprite's action and [1] the partner's below, so
        // any kind not listed passes -1 to both.
        for (int i = 0; i < 20; i++) {
            comboMoves[i] = -1;
        }

        if (kind == 144) {
            comboMoves[0] = 144;

            comboMoves[1] = 70;
            comboMoves[2] = 145;
            comboMoves[3] = 71;
            comboMoves[4] = 147;
            comboMoves[5] = 8;

            alt = 1;

            comboMoves[10] = 146;
            comboMoves[11] = 72;
        } else if (kind == 157) {
            comboMoves[0] = 157;

            comboMoves[1] = 79;
            comboMoves[2] = 158;
            comboMoves[3] = 80;
            comboMoves[4] = 159;
            comboMoves[5] = 81;
            comboMoves[6] = 160;
            comboMoves[7] = 82;
            comboMoves[8] = 165;
            comboMoves[9] = 33;

            // attackStyle 2 goes with the sequences that fill entries up to 17. It sets how many
            // random entries bufferA gets on tab 1.
            attackStyle = 2;

            comboMoves[10] = 161;
            comboMoves[11] = 83;
            comboMoves[12] = 162;
            comboMoves[13] = 84;
            comboMoves[14] = 163;
            comboMoves[15] = 0;
            comboMoves[16] = 164;
            comboMoves[17] = 45;
        } else if (kind == 270) {
            comboMoves[0] = 270;

            comboMoves[1] = 97;
            comboMoves[2] = 100;
            comboMoves[3] = 53;
            comboMoves[4] = 101;
            comboMoves[5] = 38;

            comboMoves[10] = 102;
            comboMoves[11] = 55;
        } else if (kind == 99) {
            comboMoves[0] = 99;

            comboMoves[1] = 52;
            comboMoves[2] = 100;
            comboMoves[3] = 53;
            comboMoves[4] = 101;
            comboMoves[5] = 37;

            alt = 1;

            comboMoves[10] = 102;
            comboMoves[11] = 55;
        } else if (kind == 251) {
            int nearby = 0;

            for (int i = 0; i < Sprite.enemyCount; i++) {
                Sprite other;

                if ((other = Sprite.enemies[i]).state == 42) {
                    // The vertical test has no abs, so any state-42 enemy above the fighter counts
                    // when it is within 160 px horizontally.
                    if (Math.abs(other.posX - posX) < 160 && other.posY - posY < 224) {
                        nearby = 1;
                        break;
                    }
                }
            }

            if (nearby != 0) {
                setPosition(posX + mirrorIfFlipped(12), posY);

                comboMoves[0] = 251;

                comboMoves[1] = 96;
                comboMoves[2] = 122;
                comboMoves[3] = 66;
                comboMoves[4] = 177;
                comboMoves[5] = 88;
                comboMoves[6] = 178;
                comboMoves[7] = 89;
                comboMoves[8] = 179;
                comboMoves[9] = 43;

                attackStyle = 2;

                comboMoves[10] = 123;
                comboMoves[11] = 67;
                comboMoves[12] = 272;
                comboMoves[13] = 100;
                comboMoves[14] = 273;
                comboMoves[15] = 101;
                comboMoves[16] = 124;
                comboMoves[17] = 1;
            } else {
                comboMoves[0] = 251;

                comboMoves[1] = 96;
                comboMoves[2] = 122;
                comboMoves[3] = 66;
                comboMoves[4] = 124;
                comboMoves[5] = 1;

                comboMoves[10] = 123;
                comboMoves[11] = 67;
            }
        } else if (kind == 151) {
            comboMoves[0] = 151;

            comboMoves[1] = 75;
            comboMoves[2] = 152;
            comboMoves[3] = 76;
            comboMoves[4] = 153;
            comboMoves[5] = 42;

            alt = 1;
            comboMoves[10] = 154;
            comboMoves[11] = 78;
        }

        setAction2(comboMoves[0]);

        // Kinds 144, 99 and 151 also turn music off and set mode 2.
        if (alt != 0) {
            Game.setMusicEnabled(false);
            super.mode = 2;
        }

        pending = partner;

        // The partner is hidden, faces the same way and moves to this X, keeping its own Y.
        pending.visible = false;
        pending.assignAction(comboMoves[1]);

        pending.facingLeft = facingLeft;
        pending.setPosition(posX, pending.posY);

        Game.toggleMusic();

        // Tab 0 gives all zeros, and tab 2 and above give randomRange(0, 4) in every entry. Tab 1
        // gives a 0, then attackStyle values from randomRange(1, 4), then -1; attackStyle 1 yields
        // [0, r, -1, -1, -1].
        for (int i = 0; i < 5; i++) {
            if (Game.selectedTab == 0) {
                bufferA[i] = 0;
            } else if (Game.selectedTab >= 2) {
                bufferA[i] = Game.randomRange(0, 4);
            } else {
                if (i < 1) {
                    bufferA[i] = 0;
                } else if (i < attackStyle + 1) {
                    bufferA[i] = Game.randomRange(1, 4);
                } else {
                    bufferA[i] = -1;
                }
            }

            bufferB[i] = 0;
        }

        attackCount = 0;
        counter = 0;
        comboCooldown = -1;
    }

    private void notifyAllies(int code) {
        int slot = -1;

        // Codes 1 to 3 add 8, 30 and 10 to weapons 5, 6 and 1 only while cheatState is 0. Code 4
        // adds 1 to slot 8 regardless.
        if (Game.cheatState == 0) {
            if (code == 1) {
                slot = 5;

                // The queued id differs when the weapon was empty, and an empty weapon is also
                // selected.
                Game.queueCommand(14, counters[5][0] == 0 ? 83 : 89, 0, 0, 0, 0, 27, 1);

                if (counters[5][0] == 0) {
                    weaponIndex = 5;
                }

                counters[5][1] = 240;
                counters[5][0] += 8;
            } else if (code == 2) {
                slot = 6;

                Game.queueCommand(14, counters[6][0] == 0 ? 82 : 88, 0, 0, 0, 0, 27, 1);

                if (counters[6][0] == 0) {
                    weaponIndex = 6;
                }

                counters[6][1] = 320;
                counters[6][0] += 30;
            } else if (code == 3) {
                slot = 1;

                Game.queueCommand(14, counters[1][0] == 0 ? 81 : 87, 0, 0, 0, 0, 27, 1);

                if (counters[1][0] == 0) {
                    weaponIndex = 1;
                }

                counters[1][1] = 320;
                counters[1][0] += 10;
            }
        }

        if (code == 4) {
            slot = 8;
            Game.queueCommand(14, counters[8][0] == 0 ? 86 : 90, 0, 0, 0, 0, 27, 1);

            counters[8][1] = 320;
            counters[8][0]++;
        }

        // cap ammo at 99
        if (slot != -1 && counters[slot][0] > 99) {
            counters[slot][0] = 99;
        }
    }
}
