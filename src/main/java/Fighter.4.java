/**
 * Player character: sets velocities when the action changes, runs scripted
 * move-to sequences and grabs or rides stunned enemies.
 */
final class Fighter extends Actor {
    private Actor carriedSprite;
    Actor pending;
    Actor allySprite;
    Actor blocker;
    private Actor door;
    private Actor wall;
    private Actor attached;
    private Actor companion;
    final void onActionChanged(int act) {
        // The sign is taken from the facing at entry, so facing changes made by the first switch
        // do not affect the mirroring at the end of this call.
        int facingSign = facingLeft ? -1 : 1;

        // Actions 188, 187, 131 and 130 keep their current motion and are also excluded from the
        // final mirroring.
        if (act != 188 && act != 187 && act != 131 && act != 130) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
        }

        switch (act) {
        case 54:
        case 23:
            walkAlongEdges((byte) 0);
            break;

        case 84:
            mode = 4;
            break;

        case 225:
        case 246:
            facingLeft = wall.facingLeft;
            setPosition(wall.posX, posY);
            break;

        case 233:
        case 228:
            facingLeft = false;
            setPosition(allySprite.posX, posY);
            break;
        }

        switch (act) {
        case 132:
            velX = 4320;
            velY = -2880;
            accelY = 360;
            break;

        case 202:
        case 203:
            if (player.allySprite == null || allySprite.state != 14) {
                break;
            }
            allySprite.setAction2(0);
            break;

        case 36:
        case 37:
            if (player.allySprite != null) {
                if (allySprite.state == 22 || allySprite.state == 16) {
                    allySprite.setAction2(0);
                } else if (allySprite.state == 21) {
                    player.allySprite.setAction2(2);
                    player.allySprite.nextState = 0;
                }
            }
            if (act == 37) {
                Game.setCutscene(false);
                mode = 2;
            }
            break;

        case 93:
            if (player.allySprite != null
                    && (player.allySprite.state == 25 || player.allySprite.state == 23
                    || player.allySprite.state == 26 || player.allySprite.state == 30)
                    && (player.allySprite.action == 0 || player.allySprite.action == 1)) {
                player.allySprite.setAction2(2);
                player.allySprite.nextState = 3;
            }
            setPosition(allySprite.posX, posY);
            facingLeft = false;
            break;

        case 95:
            if (player.allySprite != null
                    && (player.allySprite.state == 25 || player.allySprite.state == 23
                    || player.allySprite.state == 26 || player.allySprite.state == 30)) {
                if (player.allySprite.action == 0 || player.allySprite.action == 1) {
                    player.allySprite.setAction2(2);
                    player.allySprite.nextState = 3;
                }
                if (player.allySprite.state == 25) {
                    attacking2 = !attacking2;
                    if (attacking2) {
                        bonus = 0;
                    }
                }
            }
            facingLeft = true;
            break;

        case 185:
        case 186:
            if (allySprite != null && (allySprite.state == 19 || allySprite.state == 20)) {
                allySprite.setAction2(0);
            }
            break;

        case 134:
            setPosition(allySprite.posX, posY);
            facingLeft = false;
            break;

        // These actions also appear in the first switch; both switches run, so the fighter is
        // repositioned and the charge is counted.
        case 233:
        case 228:
            charge++;
            break;

        case 117:
            velX = 768;
            break;

        case 53:
        case 155:
            velX = 768;
            break;

        case 137:
            velX = 640;
            break;

        case 96:
        case 97:
        case 189:
        case 190:
            // Release the partner held by the player.
            if (player.anchor2 != null) {
                player.anchor2.setPhase(3);
                player.anchor2.setAction2(player.anchor2.params[3]);
                player.anchor2.nextState = player.anchor2.params[4];
                player.anchor = null;
                player.activeItemSlot = 0;
                player.hitCount = 0;
            }
            facingLeft = false;
            break;

        case 55:
        case 108:
            velX = 864;
            break;

        case 220:
            velX = 1170;
            break;

        case 213:
            velX = 864;
            break;
        case 40:
            velX = 2430;
            break;

        case 195:
            velX = 4320;
            velY = -6300;
            accelY = 1728;
            break;

        case 196:
            velX = 4608;
            break;

        case 198:
            velX = 3888;
            velY = 3456;
            accelY = 288;
            break;

        case 197:
            velX = 4320;
            break;

        case 82:
            velX = 864;
            break;

        case 4:
            velY = -1152;
            break;

        case 24:
            velY = -1280;
            break;

        case 35:
        case 277:
            velX = 576;
            break;

        case 1:
            velY = 2880;
            break;

        case 16:
            velY = 2304;
            break;
        case 31:
            velY = 7200;
            accelY = 922;
            break;

        case 128:
            velY = 4320;
            break;

        case 52:
            velX = 1008;
            break;

        case 39:
            velX = 1555;
            accelX = 921;
            break;

        case 9:
            velX = 864;
            break;

        case 175:
            velX = 3888;
            velY = 5760;
            accelY = 922;
            break;

        case 292:
            velX = 768;
            break;
        case 13:
            velX = 720;
            break;
        }

        // Velocities above are written for a right-facing fighter; this turns them toward the
        // facing at entry.
        if (act != 188 && act != 187 && act != 131 && act != 130) {
            velX *= facingSign;
            accelX = facingSign * accelX;
        }
    }

    private int charge;

    private int finalState;
    int activeItemSlot;
    private int anchorX;
    private boolean active3 = true;
    boolean attacking;
    private boolean boostChanged = false;
    private boolean blocked2;
    int bonus;
    private int flashTimerC;
    private int flashTimerB;
    private int flashTimerA;
    boolean attacking2;
    private int hitCount = 0;
    private Actor anchor2;
    private boolean dead2;
    Actor anchor;

    private boolean startMoveTo(int destX, int destY, int moveAnim, int finalAnim, boolean snapX) {
        // While attacking2 is set the move uses animation 55 instead of 40.
        if (attacking2 && moveAnim == 40) {
            moveAnim = 55;
        }

        flashTimerA = destX;
        flashTimerB = destY;
        flashTimerC = moveAnim;
        finalState = finalAnim;

        dead2 = true;
        action = -1;
        facingLeft = (flashTimerA < posX);

        setAction2(flashTimerC);
        // Makes velX point toward the destination whatever sign the animation set.
        if (velX * (flashTimerA - posX) < 0) {
            velX = -velX;
        }

        // Takes the first step immediately, so a fighter already at the target finishes this
        // frame.
        continueMove();
        return true;
    }

    private void resetPathState() {
        setAction2(36 + 2);
        nextState = 50 + 4;

        // The pending actor must be set; its params[2] names the allies to notify, and 0 means
        // none.
        pending.onInteract(this, 15 + 3, 100);

        int notifyId = pending.params[4 - 2];

        if (notifyId != 0) {
            notifyAllies(notifyId);
        }

        pending = null;
    }

    private boolean continueMove() {
        if (!dead2) {
            return false;
        }

        advanceFrame();

        boolean arrived = false;

        // This counts as arrived only when both axes are within 5 px.
        if (Math.abs(posX - flashTimerA) < 5 && Math.abs(posY - flashTimerB) < 5) {
            arrived = true;
        }

        // A velocity pointing away from the remaining distance means the target was passed. For
        // example, with target 100, posX 103 and velX +768, the product is negative.
        if (velX * (flashTimerA - posX) < 0) {
            arrived = true;
        }

        if (velY * (flashTimerB - posY) < 0) {
            arrived = true;
        }

        if (arrived) {
            // Only X is snapped; Y keeps wherever the move left it.
            setPosition(flashTimerA, posY);
            dead2 = false;
            velX = 0;
            Game.barsVisible = false;
            setAction2(finalState);
            nextState = -1;
            return false;
        } else {
            facingLeft = (flashTimerA < posX);

            setAction2(flashTimerC);
            moveWithCollision();
            return true;
        }

    }

    final boolean canMove() {
        // These actions finish a pending grab, and moving is refused for that frame.
        if (action == 35 || action == 33 || action == 275 || action == 279 || action == 276 || action == 278 || action == 277) {
            resetPathState();
            return false;
        } else if (action == 38 || action == 31 || action == 25 || action == -2 || action == 81 || flags <= 0) {
            return false;
        } else {
            return true;
        }
    }

    final int mirrorIfFlipped(int value) {
        // Action 62 is never mirrored.
        if (action == 62) {
            return value;
        }
        return facingLeft ? -value : value;
    }

    final void handleEvent(int messageId, Actor source) {
        if (flags <= 0) {
            return;
        }

        switch (messageId) {
        case 3:
            startMoveTo(source.posX, posY, 40, 54, true);
            // The bars are cleared again when continueMove reports arrival.
            Game.barsVisible = true;
            break;
        }
    }

    private boolean tryInteract() {
        if (hasLinkedSprites()) {
            return false;
        }

        for (int i = 0; i < enemyCount; i++) {
            Actor e = enemies[i];
            // Only enemies in state 9 that are stunned are considered.
            switch (e.state) {
            default:
                continue;

            case 9:
                break;
            }

            if (!e.isStunned()) {
                continue;
            }

            int targetAction = -1;
            if (action == 40) {
                // Probe 10 px ahead for an enemy within grab reach.
                boolean inReach = false;
                // The shift is undone right after the test, so the probe leaves posX unchanged.
                posX += mirrorIfFlipped(10);
                if (collidesWith(e)) {
                    inReach = true;
                }
                posX -= mirrorIfFlipped(10);

                if (inReach && e.action != 49 && e.action != 50 && e.action != 51 && Math.abs(e.posY - posY) <= 5) {
                    setAction2(91);
                    nextState = 54;
                    e.facingLeft = facingLeft;
                    e.setPosition(posX, e.posY);
                    e.onStepStart(49);

                    // The grab is completed later by resetPathState once canMove sees a finishing
                    // action.
                    pending = e;
                    Game.toggleMusic();
                    return true;
                }
            } else {
                switch (action) {
                case 15:
                case 31:
                case 133:
                    targetAction = 1;
                    break;

                case 175:
                    targetAction = 44;
                    break;

                case 1:
                case 112:
                    targetAction = 41;
                    break;

                case 89:
                    targetAction = 16;
                    break;

                case 66:
                    targetAction = 31;
                    break;
                }
            }

            if (targetAction == -1) {
                continue;
            }

            // First probe 30 px lower.
            posY += 30;

            if (collidesWith(e)) {
                posY -= 30;

                if (action == 15 || action == 31) {
                    if (anchorX > e.posY + e.bounds3[1]) {
                        return false;
                    }

                    // Three probe columns must be free of solid tiles.
                    int probeOrigin = 0;
                    // The columns are read before the bounds switch, so the deep check below uses
                    // the same columns.
                    int probeLeft = bounds3[0];
                    int probeRight = bounds3[2];
                    int preCheckY = 20;
                    // A tile counts as blocking when any bit above the low six is set.
                    if ((getTileAt(probeOrigin, preCheckY) & ~0x3f) != 0 ||
                        (getTileAt(probeLeft, preCheckY) & ~0x3f) != 0 ||
                        (getTileAt(probeRight, preCheckY) & ~0x3f) != 0) {
                        return false;
                    }

                    // Repeat the probe with the bounds of action 251.
                    updateScreenBoundsAt(251, 0);

                    int deepY = e.posY - posY - 20;
                    if ((getTileAt(probeOrigin, deepY) & ~0x3f) != 0 ||
                        (getTileAt(probeLeft, deepY) & ~0x3f) != 0 ||
                        (getTileAt(probeRight, deepY) & ~0x3f) != 0) {
                        // The normal bounds are restored on both exits.
                        updateScreenBounds();
                        return false;
                    }
                    updateScreenBounds();

                    boolean canRollStand =
                        action != 31 || posY - anchorX < 180 + e.bounds3[1] && flags > 0;
                    if (canRollStand) {
                        setAction2(251);
                        setPosition(posX, posY - 40);
                        slideToCenter();

                        int mid = (e.bounds3[1] + e.bounds3[3]) / 2;
                        int midY = e.posY + mid;
                        // A hit within 40 px left of the enemy at mid height turns the fighter
                        // right. Otherwise a hit on the right turns it left; with neither, the
                        // facing stays.
                        if (Actor.traceProjectile(e.posX, midY, e.posX - 40, midY, -64) != 0) {
                            facingLeft = false;
                        } else if (Actor.traceProjectile(e.posX, midY, e.posX + 40, midY, -64) != 0) {
                            facingLeft = true;
                        }

                        findOverlapRow(e, 251);
                        Game.bobOffset = -5;
                        return true;
                    }

                    if (!isOverHole()) {
                        return false;
                    }

                    // Clearing flags makes canMove and handleEvent refuse until it is set again;
                    // targetAction 41 then goes to the contact test below.
                    flags = 0;
                    setAction2(19 + 6);
                    nextState = -2;
                    targetAction = 15 + 26;
                    Game.bobOffset = -5;
                }
            } else {
                // posY is restored on both paths before the contact test below.
                posY -= 30;
            }

            if (collidesWith(e)) {
                if (action == 175) {
                    if (!willLeavePlatform(true)) {
                        // The enemy is pushed to the front edge of the fighter's box instead of
                        // being carried.
                        e.setPosition(posX + mirrorIfFlipped(bounds3[2]), e.posY);
                        return false;
                    }
                    setAction2(176);
                    nextState = 54;

                    // Place the fighter on the carried sprite's slope at the row below it.
                    int slopeRise = carriedSprite.bounds3[3] - carriedSprite.bounds3[1] << 8;
                    int slopeRun = carriedSprite.bounds3[2] - carriedSprite.bounds3[0] << 8;
                    // Snaps the carried sprite's bottom edge down to a 20 px grid and takes the
                    // last pixel above it. For example, a bottom edge at 127 gives 120 - 1 = 119.
                    int rowY = (carriedSprite.posY + carriedSprite.bounds3[3]) / 20 * 20 - 1;
                    // Offsets the fixed-point X along the slope by the vertical distance between
                    // fixedY and that row, mirrored by the carried sprite's facing. The result is
                    // shifted back to pixels when placed.
                    int fixedPosX = carriedSprite.mirrorIfFlipped((carriedSprite.fixedY - (rowY << 8)) * slopeRise / slopeRun)
                            + carriedSprite.fixedX;
                    setPosition(fixedPosX >> 8, (carriedSprite.posY + carriedSprite.bounds3[3]) / 20 * 20 - 1);
                    slideToCenter();
                } else if (action == 31 && anchorX > e.posY + e.bounds3[1]) {
                    return false;
                }

                // Only the first matching enemy is used.
                e.onInteract(this, targetAction, 100);
                return true;
            }
        }

        return false;
    }
}
