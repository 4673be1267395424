class Actor {

    int mode;
    private boolean marked;
    private static int globalIndex;
    static int count;
    static Actor[] sprites;
    static Actor[] enemies;
    static int enemyCount;
    static Actor[] pool;
    static int poolCount;
    private static int workIndex;
    private static int workCount;
    private static Actor[] primaryBuffer;
    private static Actor[] secondaryBuffer;
    private static byte[] data;
    private static int dataPos;
    static Player player;
    private static int baseValue = 9;
    int kind;
    int state;
    int animFrame2;
    int action;
    int nextState;
    int posX;
    int fixedX;
    int posY;
    int fixedY;
    int[] bounds = new int[4];
    int[] params;
    int phase2;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int flags;
    boolean facingLeft;
    private int reservedValue;
    int[] animFrames;
    private int[] holdData;
    boolean acted;
    AnimationSet animator;
    int statusFlags;
    boolean visible = true;
    int phase;
    int counter;
    int animAction;
    int animFrame;
    int auxCounter;
    int[] bounds3 = new int[4];
    int[] areaBounds = new int[4];
    private static int[][] indexTable = {{0, 15, 12}, {1, 16, 13}};
    private int activeSlot;
    private int animEnd;
    private static int[][] mappingTable = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    int targetX = -1;
    int targetY = -1;
    int extraValue;
    boolean blocked;
    boolean hasArmor = false;
    static int cameraX;
    static int cameraY;
    private boolean toggled = false;
    private int internalCounter;

    // -------------------------------------------------------------------------
    // Wall-jump / directional movement helpers
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} if the tile at the given position is 2 and at least one
     * of the tiles 20 px to the left or right has a bit above {@code 0x3f} set.
     *
     * @param x  horizontal pixel coordinate to test
     * @param y  vertical pixel coordinate to test
     * @return {@code true} if a neighbouring side is blocked, {@code false} otherwise
     */
    final boolean hasOpenSidesAt(int x, int y) {
        // The side probes are one tile (20 px) to each side of the tested point.
        if (getTileAtFacing(x, y, true) == 2)
            return (getTileAtFacing(x - 20, y, true) & 0xFFFFFFC0) != 0
                    || (getTileAtFacing(x + 20, y, true) & 0xFFFFFFC0) != 0;
        return false;
    }

    /**
     * Scans tiles from {@code startX} to {@code endX} along row {@code y} and
     * returns the first X position where the tile matches {@code tileValue}.
     * When {@code tileValue == 64} (0x40) the check uses a bitwise-AND mask instead
     * of equality.
     *
     * @return absolute X position of the first matching tile, or {@code -1} if none found
     */
    final int findTileAlong(int startX, int endX, int y, int tileValue, boolean isArgFlag) {
        // This counts the 20 px columns touched by the absolute span, including both ends.
        // Example: posX = 30, startX = -10, endX = 25 gives 55/20 - 20/20 + 1 = 2 columns.
        int step = ((endX + posX) / 20 - (startX + posX) / 20) + 1;
        for (int idx = 0; idx < step; idx++) {
            int cx = startX + idx * 20;
            // The last sample is clamped so it never passes endX, even when the span is not a
            // multiple of 20.
            if (cx > endX) cx = endX;
            if ((tileValue != 64 && getTileAtFacing(cx, y, false) == tileValue)
                    || (tileValue == 64 && (getTileAtFacing(cx, y, false) & tileValue) != 0)) {
                // The result is in absolute pixels (offset plus posX), not an offset like the
                // arguments.
                return cx + posX;
            }
        }
        return -1;
    }

    /**
     * Advances {@code posX} to the next tile grid boundary, optionally skipping
     * extra full tiles.
     *
     * @param skipExtra {@code true} to also skip {@code bounds3[2] / 20} additional tiles
     */
    final void snapForward(boolean skipExtra) {
        int extra = 0;
        if (skipExtra) {
            extra = bounds3[2] / 20;
        }
        if ((-bounds3[2]) + posX >= 0) {
            // Java's % keeps the sign of the dividend, so this branch runs only when the shifted
            // position is non-negative. Example: bounds3[2] = 10 and posX = 45 give 35 % 20 = 15,
            // so posX becomes 50 and posX - 10 = 40 lies on the grid.
            posX += 20 - ((-bounds3[2] + posX) % 20) + (extra * 20);
        } else {
            // A negative shifted position would give a negative remainder, so posX is clamped to
            // bounds3[2] instead, which puts the shifted position at 0.
            posX = bounds3[2];
        }
        fixedX = posX << 8;
    }

    /**
     * Moves {@code posX} back to the previous tile grid boundary.
     *
     * @param skipExtra {@code true} to also skip {@code bounds3[2] / 20} additional tiles
     */
    final void moveToPrevTile(boolean skipExtra) {
        int extra = 0;
        if (skipExtra) {
            extra = bounds3[2] / 20;
        }
        // The leading edge ends on the last pixel of the previous column. Example: bounds3[2] = 10
        // and posX = 45 give 55 % 20 = 15, so posX -= 16 gives 29, and 29 + 10 = 39 is the last
        // pixel of column 20..39.
        posX -= (1 + ((bounds3[2] + posX) % 20)) + (extra * 20);
        fixedX = posX << 8;
    }

    /**
     * Pushes the actor out of a solid tile found at the left or right edge of its
     * box (at mid height) by snapping its position one way or the other, depending
     * on the facing direction.
     */
    final void steerVertically() {
        // The probe is at mid-height of the box. A tile counts only if it has a bit above 0x3f and
        // not bit 64, so tiles with bit 64 never push.
        if ((getTileAtFacing(bounds3[0], (bounds3[3] + bounds3[1]) >> 1, true) & 0xFFFFFFC0) != 0 && (getTileAtFacing(bounds3[0], (bounds3[3] + bounds3[1]) >> 1, true) & 64) == 0) {
            if (!facingLeft) {
                snapForward(true);
            } else {
                moveToPrevTile(true);
            }
        } else if ((getTileAtFacing(bounds3[2], (bounds3[3] + bounds3[1]) >> 1, true) & 0xFFFFFFC0) != 0 && (getTileAtFacing(bounds3[2], (bounds3[3] + bounds3[1]) >> 1, true) & 64) == 0) {
            if (facingLeft) {
                snapForward(true);
            } else {
                moveToPrevTile(true);
            }
        }
    }

    /**
     * Walks across the actor's box one tile column at a time; wherever a column
     * is blocked while the opposite edge of the box is clear, the actor is moved
     * by one tile away from the blocked side.
     *
     * @param dir value passed on to the collision-tile lookup
     */
    final void walkAlongEdges(byte dir) {
        // This steps one tile column at a time from the right edge toward the origin. Each blocked
        // column can move the actor a full tile, so one call may move it several times.
        for (int i = bounds3[2]; i > 0; i -= 20) {
            if (((getCollisionTile(getTileAtFacing(i, bounds3[1], true), dir) & 0xFFFFFFC0) != 0 || (getCollisionTile(getTileAtFacing(i, bounds3[3], true), dir) & 0xFFFFFFC0) != 0)
                    && (getCollisionTile(getTileAtFacing(bounds3[0], bounds3[1], true), dir) & 0xFFFFFFC0) == 0
                    && (getCollisionTile(getTileAtFacing(bounds3[0], bounds3[3], true), dir) & 0xFFFFFFC0) == 0) {
                if (!facingLeft) {
                    moveToPrevTile(false);
                } else {
                    snapForward(false);
                }
            }
        }
        // This is the same scan, from the left edge toward the origin, with the push direction
        // reversed.
        for (int i2 = bounds3[0]; i2 < 0; i2 += 20) {
            if (((getCollisionTile(getTileAtFacing(i2, bounds3[1], true), dir) & 0xFFFFFFC0) != 0 || (getCollisionTile(getTileAtFacing(i2, bounds3[3], true), dir) & 0xFFFFFFC0) != 0)
                    && (getCollisionTile(getTileAtFacing(bounds3[2], bounds3[1], true), dir) & 0xFFFFFFC0) == 0
                    && (getCollisionTile(getTileAtFacing(bounds3[2], bounds3[3], true), dir) & 0xFFFFFFC0) == 0) {
                if (facingLeft) {
                    moveToPrevTile(false);
                } else {
                    snapForward(false);
                }
            }
        }
    }

    /**
     * Conditionally negates {@code i} when the actor is facing left, producing
     * mirrored movement or offset coordinates.
     *
     * @param i the value to (optionally) negate
     * @return {@code -i} if {@code facingLeft}, otherwise {@code i}
     */
    int mirrorIfFlipped(int i) {
        if (facingLeft) {
            return -i;
        }
        return i;
    }

    /**
     * Drops the actor onto the ground at horizontal offset 0.
     */
    final void resetSlide() {
        slideUntilBlocked(0);
    }

    /**
     * Drops the actor onto the ground at the horizontal midpoint of the current
     * bounding box.
     */
    final void slideToCenter() {
        if (bounds3 != null) {
            slideUntilBlocked((bounds3[0] + bounds3[2]) >> 1);
        }
    }

    /**
     * Moves the actor down one pixel at a time until the tile at offset
     * {@code (x, 1)} is solid, or is tile 2 with tile 0 or 16 at offset
     * {@code (x, 0)}, then syncs the 8.8 fixed-point position to
     * {@code posX}/{@code posY}.
     *
     * @param x the horizontal offset to scan at
     */
    private void slideUntilBlocked(int x) {
        // This loop has no step limit. It ends only when a qualifying tile appears below, so the
        // actor must be above solid ground.
        while ((getTileAtFacing(x, 1, true) & 0xFFFFFFC0) == 0
                && (getTileAtFacing(x, 1, true) != 2 || (getTileAtFacing(x, 0, true) != 0 && getTileAtFacing(x, 0, true) != 16))) {
            posY++;
        }
        // Both fixed-point fields are rebuilt from the integer position with 8 fractional bits.
        // Example: posY 99 becomes 25344.
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    /**
     * Snaps the actor's integer position to the nearest tile grid intersection by
     * rounding {@code (posX + 10) / 20 * 20 - 1} and {@code (posY + 10) / 20 * 20 - 1},
     * then recalculates the corresponding fixed-point values.
     */
    private void snapToGrid() {
        // The position lands on the last pixel of the nearest tile. Example: 33 gives (43 / 20) *
        // 20 - 1 = 39, and 25 gives 19. Integer division truncates toward zero, so negative
        // positions do not round the same way.
        posX = (((posX + 10) / 20) * 20) - 1;
        posY = (((posY + 10) / 20) * 20) - 1;
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    /**
     * Snaps {@code posY} alone to the nearest tile boundary, preserving the
     * current X position.
     */
    final void snapXToGrid() {
        posY = (((posY + 10) / 20) * 20) - 1;
        fixedY = posY << 8;
    }

    /**
     * Snaps {@code posX} to the edge of the current tile column, preserving the
     * current Y position. Uses {@link #mirrorIfFlipped(int)} to mirror
     * {@code bounds3[2]} so the projection point tracks the leading edge of the actor.
     */
    final void snapYToGrid() {
        // Example facing right with bounds3[2] = 10 and posX = 45: (55 / 20) * 20 - 10 = 30, then
        // +19 gives 49, so the edge at 59 is the last pixel of column 40..59. Facing left mirrors
        // the offset, so 45 gives 30 and the edge at 20 is the first pixel of its column.
        posX = (((mirrorIfFlipped(bounds3[2]) + posX) / 20) * 20) - mirrorIfFlipped(bounds3[2]);
        if (!facingLeft) {
            posX += 19;
        }
        fixedX = posX << 8;
    }

    /**
     * Traces a straight line from {@code (x, y)} to {@code (x2, y2)} in steps of
     * about half a tile and returns {@code tile} on the first matching tile, or 0
     * if no match is found. The step count is {@code 2 * max(|dx|/20, |dy|/20) + 1}.
     *
     * <p>Tile matching uses an exact equality check against {@code tile} OR,
     * when {@code tile == -64}, matches any tile with a bit above {@code 0x3f} set.
     * When {@code tile == 100}, a point matches if it is solid, or is tile 2 with
     * tile 0 or 16 one tile above.
     *
     * <p>As a side-effect, {@link #cameraX} and {@link #cameraY} are set to the
     * pixel position of the hit.
     *
     * @param x    start X in pixels
     * @param y    start Y in pixels
     * @param x2   end X in pixels
     * @param y2   end Y in pixels
     * @param tile target tile value to search for
     * @return {@code tile} if a matching tile was found, {@code 0} otherwise
     */
    static int traceProjectile(int x, int y, int x2, int y2, int tile) {
        int sx = x2 - x;
        int sy = y2 - y;
        // This samples about twice per tile along the longer axis. Example: dx = 100 and dy = 30
        // give max(5, 1) << 1 = 10, then 11 steps.
        int steps = Math.max(Math.abs(sx) / 20, Math.abs(sy) / 20) << 1;
        // The +1 keeps the divisor non-zero when both deltas are under 20 px. The trace still
        // takes one sample.
        steps++;
        // Steps use 12 fractional bits. A delta of 2^19 px or more overflows the shift, so deltas
        // and coordinates must stay well under that.
        int step_x = ((sx) << 12) / steps;
        int step_y = ((sy) << 12) / steps;
        // The first sample is one step past the start, so the start point itself is never tested.
        // After steps - 1 more increments the last sample lands on the end point, up to rounding.
        int tx = ((x) << 12) + step_x;
        int ty = ((y) << 12) + step_y;

        if (tile == 100) {
            int tl = Game.getTileAt(tx >> 12, ty >> 12);
            // This is the tile 20 px above, one tile row up, matching the 'tile above' rule of
            // mode 100.
            int tr = Game.getTileAt(tx >> 12, (ty >> 12) - 20);
            if ((tl & 0xFFFFFFC0) != 0 || (tl == 2 && (tr == 0 || tr == 16))) {
                cameraX = tx >> 12;
                cameraY = ty >> 12;
                return tile;
            }
            for (int k = 0; k < steps - 1; k++) {
                tx += step_x;
                ty += step_y;
                int tileX0 = tx >> 12;
                int tileY0 = ty >> 12;
                tl = Game.getTileAt(tileX0, tileY0);
                tr = Game.getTileAt(tileX0, tileY0 - 20);
                if ((tl & 0xFFFFFFC0) != 0 || (tl == 2 && (tr == 0 || tr == 16))) {
                    cameraX = tileX0;
                    cameraY = tileY0;
                    return tile;
                }
            }
        } else {
            // -64 is the same bit pattern as the 0xFFFFFFC0 mask. In this mode any tile with a bit
            // above 0x3f counts, as well as an exact match.
            if (Game.getTileAt(tx >> 12, ty >> 12) == tile || (tile == -64 && (Game.getTileAt(tx >> 12, ty >> 12) & 0xFFFFFFC0) != 0)) {
                cameraX = tx >> 12;
                cameraY = ty >> 12;
                return tile;
            }
            for (int k2 = 0; k2 < steps - 1; k2++) {
                tx += step_x;
                ty += step_y;
                int tileX02 = tx >> 12;
                int tileY02 = ty >> 12;
                if (Game.getTileAt(tileX02, tileY02) == tile || (tile == -64 && (Game.getTileAt(tileX02, tileY02) & 0xFFFFFFC0) != 0)) {
                    cameraX = tileX02;
                    cameraY = tileY02;
                    return tile;
                }
            }
        }
        return 0;
    }

    /**
     * Returns {@code true} if this actor is currently in a state/action that makes it
     * a valid target for {@link #findNearbyHit(int)}.
     * Only state 47 actors in actions 3–5, 14, 22, 23, or 24 qualify.
     */
    private boolean canBeTargeted() {
        if (state == 47 && (action == 3 || action == 4 || action == 5 || action == 14 || action == 22 || action == 23 || action == 24)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether actor {@code p} lies within the column area below this actor
     * that is covered by its cached path, using an extra vertical offset {@code i}.
     * Also updates {@link Game#textOffset} to this actor's vertical position when
     * it lies horizontally over the player.
     *
     * @param i extra vertical clearance
     * @return this actor's {@code posY} if an overlap is detected, {@code -1} otherwise
     */
    private int findOverlapRow(Actor p, int i) {
        updatePathCache();
        int i2 = posX - (holdData[0] >> 1);
        int i3 = posX + (holdData[0] >> 1);
        // This side effect happens only for the player and does not depend on the overlap result.
        if ((p == player) && posX + bounds3[2] >= player.posX && posX + bounds3[0] <= player.posX) {
            Game.textOffset = posY;
        }
        // Horizontally this allows the half-width plus one tile (20 px) of margin each side.
        // Vertically p's top, lowered by i, must be below posY, and p's bottom must be above the
        // lowest floor row plus a tile.
        if (p.posX > i2 - 20 && p.posX < i3 + 20 && (p.posY + p.bounds3[1]) + i > posY && (p.posY + p.bounds3[3]) < holdData[1] + 20) {
            return posY;
        }
        return -1;
    }

    /**
     * Iterates over all active enemies and returns the y of the first target-eligible
     * enemy whose area overlaps with this actor expanded by {@code i}.
     * Delegates the actual overlap check to {@link #findOverlapRow(Actor, int)}.
     *
     * @param i vertical tolerance expansion
     * @return y pixel of the overlapping enemy, or -1 if none
     */
    final int findNearbyHit(int i) {
        int i2;
        Actor actorA;
        for (int i3 = 0; i3 < enemyCount; i3++) {
            // The actor skips itself, and the first eligible enemy in array order wins.
            if ((actorA = enemies[i3]) != this && actorA.canBeTargeted() && (i2 = actorA.findOverlapRow(this, i)) != -1) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Scans from the actor's row downward to find the first solid tile (or tile 2)
     * under each column within the current frame's width. The width and the lowest
     * such row are stored into {@code holdData[0..1]}, the position into
     * {@code holdData[2..3]}. Skips re-computation when the actor has not moved
     * since the last call.
     */
    private void updatePathCache() {
        // The cache is keyed only on position. A frame change without movement keeps the previous
        // width and floor.
        if (posX != holdData[2] || posY != holdData[3]) {
            int i = animator.frameIndex(animAction, animFrame);
            int c = animator.frameWidth(i);
            int top;
            // top is the first pixel row below the tile boundary. Example: posY = 45 gives 41. i4
            // starts there, so holdData[1] is never above the actor's row.
            int i4 = top = posY - (posY % 20) + 1;
            for (int i5 = posX - (c / 2); i5 < posX + (c / 2); i5 += 20) {
                int row = top;
                // The downward scan is bounded by Game.cursorPos2[2] * 20 px. A column with
                // nothing below adds no floor row.
                while (row < Game.cursorPos2[2] * 20) {
                    byte tileStatus;
                    if (((tileStatus = Game.getTileAt(i5, row)) & 0xFFFFFFC0) == 0 && tileStatus != 2) {
                        row += 20;
                        continue;
                    }
                    if (row > i4) {
                        i4 = row;
                    }
                    break;
                }
            }
            holdData[0] = c;
            holdData[1] = i4;
            holdData[2] = posX;
            holdData[3] = posY;
        }
    }

    /**
     * Resets the active slot and end position (set to -1 for both).
     */
    private void resetPathState() {
        activeSlot = -1;
        animEnd = -1;
    }

    /**
     * Evaluates a trigger condition.
     *
     * <p>Each {@code type} case tests a different condition and returns the input
     * {@code value} if the condition passes, or {@code -1} to signal failure.
     * Condition types:
     * <ul>
     *   <li><b>0</b> – always true</li>
     *   <li><b>1</b> – the area of sprite {@code arg} overlaps this actor's bounds</li>
     *   <li><b>2</b> – the shared timer is currently running</li>
     *   <li><b>3</b> – sprite {@code arg} is an enemy in phase 70 that is attacking, or
     *       otherwise has acted or has {@code phase2 == 4}</li>
     *   <li><b>4</b> – sprite {@code arg} is one of the enemies</li>
     *   <li><b>5</b> – as 1, and key 5 is down</li>
     *   <li><b>6</b> – an overlay is open</li>
     *   <li><b>7</b> – no overlay is open</li>
     *   <li><b>8</b> – player weapon index is non-zero</li>
     *   <li><b>9</b> – player weapon index is zero</li>
     *   <li><b>10</b> – exit code is 1</li>
     *   <li><b>11</b> – exit code is not 1</li>
     * </ul>
     */
    private int evaluateTrigger(int type, int arg, int value) {
        // A caller cannot tell a passing value of -1 from failure.
        switch (type) {
            case 0:
                return value;
            case 1: {
                // arg indexes sprites directly, so it must be a valid sprite index.
                Actor target = sprites[arg];
                target.updateScreenBounds();
                if (rectsOverlap(target.areaBounds, bounds)) {
                    return value;
                }
                break;
            }
            case 2:
                if (Game.isTimerRunning()) {
                    return value;
                }
                break;
            case 3: {
                Actor target = sprites[arg];
                if (target.hasFlag()) {
                    // The cast assumes any target whose hasFlag() is true is an Enemy. Any other
                    // class would throw ClassCastException.
                    Enemy enemy = (Enemy) target;
                    if (enemy.phase == 70 && enemy.isAttacking()) {
                        return value;
                    }
                    break;
                }
                if (!target.acted && target.phase2 != 4) {
                    break;
                }
                return value;
            }
            case 4: {
                Actor target = sprites[arg];
                // This scans the whole enemies array rather than only the first enemyCount
                // entries.
                for (int i2 = 0; i2 < enemies.length; i2++) {
                    if (target == enemies[i2]) {
                        return value;
                    }
                }
                break;
            }
            case 5: {
                Actor target = sprites[arg];
                target.updateScreenBounds();
                if (rectsOverlap(target.areaBounds, bounds) && Game.isKeyDown(5)) {
                    return value;
                }
                break;
            }
            case 6:
                if (Game.isAnyOverlayOpen()) {
                    return value;
                }
                break;
            case 7:
                if (!Game.isAnyOverlayOpen()) {
                    return value;
                }
                break;
            case 8:
                if (player.weaponIndex != 0) {
                    return value;
                }
                break;
            case 9:
                if (player.weaponIndex == 0) {
                    return value;
                }
                break;
            case 10:
                if (Game.exitCode == 1) {
                    return value;
                }
                break;
            case 11:
                if (Game.exitCode != 1) {
                    return value;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Sets this actor back to action 0 and resets the {@link #counter}.
     */
    private void resetIdleState() {
        setAction(0);
        counter = 0;
    }

    /**
     * Once, while the game state is 7, marks this actor as acted and issues the
     * sound command given by {@code params}: stop for negative ids and id 26,
     * a sound request for ids up to 8, a sound effect otherwise.
     */
    private void fireQueuedAction() {
        int id, delay;
        // acted makes this fire only once, and only while the game state is 7.
        if (!acted && Game.gameState == 7) {
            acted = true;
            id = params[0];
            delay = params[1];
            if (id < 0) {
                Game.stopMusic();
                return;
            }
            if (id == 26) {
                Game.stopMusic();
                return;
            }
            if (id <= 8) {
                // A delay of zero or less is passed on as -1.
                Game.requestSound(id, delay <= 0 ? -1 : delay);
                return;
            }
            Game.playSoundEffect(1, id, delay <= 0 ? -1 : delay, false);
        }
    }

    /**
     * Per-frame check for this actor's action. Actions 1, 4, 5, 6, 7, 8 and 10 call
     * advanceToNextState while the player overlaps bounds. Actions 6, 7 and 8 clear flags and
     * reset the player otherwise.
     */
    private void applyActionCase() {
        switch (action) {
            case 1:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 2:
                // Passes only on ticks 0, 2 and 4 of each 39-tick cycle, so the bob offset is set
                // on three frames per cycle.
                if (Game.animTick % 39 > 4 || Game.animTick % 2 != 0) {
                    return;
                } else {
                    Game.bobOffset = -2;
                    return;
                }
            case 3:
                if (Game.animTick % 2 > 0) {
                    return;
                }
                return;
            case 4:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 5:
                Actor actorA;
                for (int i = 0; i < enemyCount; i++) {
                    actorA = enemies[i];
                    // Enemies in state 90 with action 3 that overlap are switched to action 9 and
                    // next state 12 with a sound. Overlapping state 27 enemies are pushed with
                    // startBlockLeft.
                    if (actorA.state != 90 || actorA.action != 3) {
                        if (actorA.state == 27) {
                            actorA.updateScreenBounds();
                            if (rectsOverlap(actorA.areaBounds, bounds)) {
                                actorA.startBlockLeft();
                            }
                        }
                    } else {
                        actorA.updateScreenBounds();
                        if (rectsOverlap(actorA.areaBounds, bounds)) {
                            actorA.setAction2(9);
                            actorA.nextState = 12;
                            Game.playSoundEffect(1, 7, 1, true);
                        }
                    }
                }
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 6:
                if (!player.overlapsBox(bounds)) {
                    clearFlag(-2147483644);
                    player.updateHitBox();
                    return;
                }
                advanceToNextState();
                return;
            case 7:
            case 8:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                clearFlag(-2147483644);
                player.resetState2();
                return;
            case 9:
            default:
                return;
            case 10:
                if (player.overlapsBox(bounds)) {
                    advanceToNextState();
                    return;
                }
                return;
            case 11:
                // This folds the tick into a triangle wave 0..10..0 over 20 ticks. The alpha byte
                // (t * 12 + 2) therefore runs from 2 to 122 over pure red (0xFF0000).
                int animTickModulo = Game.animTick % 20;
                if (animTickModulo > 10) {
                    animTickModulo = 20 - animTickModulo;
                }
                Game.queueOverlay(20, 0, 34, 320, 190, ((animTickModulo * 12) + 2) << 24 | 16711680, 0, 1, 2);
                return;
        }
    }

    /**
     * Alerts every sprite in state 10 or 11 whose position lies inside this actor's
     * bounds, then marks this actor as done.
     */
    private void alertNearbyUnits() {
        int i;
        Actor actorA;
        for (i = 0; i < count; i++) {
            actorA = sprites[i];
            // This refreshes this actor's hit box on every pass. Each sprite is tested by its
            // origin point only, not its box.
            updateHitBox();
            if (pointInRect(actorA.posX, actorA.posY, bounds)) {
                switch (actorA.state) {
                    case 10:
                    case 11:
                        actorA.setAction(2);
                        break;
                }
            }
        }
        // The player's hit box is refreshed after the loop, since the loop may change other
        // sprites' actions.
        player.updateHitBox();
        acted = true;
        phase2 = 4;
        clearFlag(-2147483644);
        setFlag(-2147483646);
    }

    /**
     * Runs the effect of this actor's {@link #action} once its trigger has fired.
     * Most actions mark the actor as done ({@code acted}, {@code phase2 = 4});
     * actions 1 (when the player cannot move), 2 and 11 finish by calling
     * {@code setFlag(-2147483646)}.
     */
    final void advanceToNextState() {
        switch (action) {
            case 1:
                if (player.canMove()) {
                    acted = true;
                    phase2 = 4;
                    clearFlag(-2147483644);
                    serializeAll();
                    Game.queueCommand(14, 67, 0, 0, 0, 0, 27, 1);
                    return;
                }
                break;
            case 2:
            case 11:
                break;
            case 3:
                return;
            case 4:
                Game.requestSound(5, 1);
                Game.updateStat(11);
                Game.commitStats();
                Game.subState = 6;
                Game.fadeLevel3 = 1;
                Game.selectedIndex = 0;
                acted = true;
                phase2 = 4;
                clearFlag(-2147483644);
                return;
            case 5:
                player.onInteract(this, 49, -1);
                acted = true;
                phase2 = 4;
                clearFlag(-2147483644);
                return;
            case 6:
                if (!player.isFiring() && !Game.isTimerRunning()) {
                    player.snapToGrid();
                    return;
                }
                // Units are alerted only while firing or while the timer runs. Beyond that, a
                // target must be found, the timer must run, or the player must have a pending
                // action.
                boolean z = findTarget(11, 0, 0) != -1;
                if (Game.isTimerRunning() || z || player.pending != null) {
                    alertNearbyUnits();
                }
                return;
            case 7:
                if (!player.reachedTargetX()) {
                    player.setPendingAction(1);
                    return;
                }
                return;
            case 8:
                if (!player.reachedTargetX()) {
                    player.setPendingAction(2);
                    if (facingLeft) {
                        ((Actor) player).mode = 1;
                        return;
                    }
                }
                return;
            case 9:
            default:
                return;
            case 10:
                // The elapsed time is cleared before the new limit from params[0] is set, so the
                // limit counts from now.
                Game.elapsedMillis = 0L;
                Game.timeLimit = params[0];
                Game.highlight[4] = 94;
                Game.highlight[5] = 1;
                acted = true;
                phase2 = 4;
                clearFlag(-2147483644);
                return;
        }
        setFlag(-2147483646);
    }

    /**
     * Saves the state of every sprite into its {@link #animFrames} array.
     */
    static void serializeAll() {
        // Only the first count entries of sprites are saved.
        for (int i = 0; i < count; i++) {
            sprites[i].saveState();
        }
    }

    /**
     * Writes this actor's state fields into {@link #animFrames}, one per slot,
     * and returns the number of slots written.
     */
    int saveState() {
        // The layout has 14 common slots (0..13). State 71 adds activeSlot and animEnd and returns
        // 16. Every other state adds 7 motion and status slots and returns 21. animFrames must
        // hold at least that many entries.
        int i = 0;
        int[] iArr = animFrames;
        int i2 = i + 1;
        iArr[0] = animAction;
        int[] iArr2 = animFrames;
        int i3 = i2 + 1;
        iArr2[i2] = animFrame;
        int[] iArr3 = animFrames;
        int i4 = i3 + 1;
        iArr3[i3] = animFrame2;
        int[] iArr4 = animFrames;
        int i5 = i4 + 1;
        iArr4[i4] = facingLeft ? 1 : 0;
        int[] iArr5 = animFrames;
        int i6 = i5 + 1;
        iArr5[i5] = posX;
        int[] iArr6 = animFrames;
        int i7 = i6 + 1;
        iArr6[i6] = posY;
        int[] iArr7 = animFrames;
        int i8 = i7 + 1;
        iArr7[i7] = phase2;
        int[] iArr8 = animFrames;
        int i9 = i8 + 1;
        iArr8[i8] = phase;
        int[] iArr9 = animFrames;
        int i10 = i9 + 1;
        iArr9[i9] = targetX;
        int[] iArr10 = animFrames;
        int i11 = i10 + 1;
        iArr10[i10] = targetY;
        int[] iArr11 = animFrames;
        int i12 = i11 + 1;
        iArr11[i11] = (hasArmor ? 1 : 0) << 1 + (blocked ? 1 : 0);
        int[] iArr12 = animFrames;
        int i13 = i12 + 1;
        iArr12[i12] = flags;
        int[] iArr13 = animFrames;
        int i14 = i13 + 1;
        iArr13[i13] = acted ? 1 : 0;
        int[] iArr14 = animFrames;
        int i15 = i14 + 1;
        iArr14[i14] = counter;
        // Only state 71 stores its path slot and end instead of velocity, acceleration,
        // statusFlags, nextState and visibility.
        switch (state) {
            case 71:
                int[] iArr15 = animFrames;
                int i16 = i15 + 1;
                iArr15[i15] = activeSlot;
                int[] iArr16 = animFrames;
                int i17 = i16 + 1;
                iArr16[i16] = animEnd;
                return i17;
            default:
                int[] iArr17 = animFrames;
                int i18 = i15 + 1;
                iArr17[i15] = velX;
                int[] iArr18 = animFrames;
                int i19 = i18 + 1;
                iArr18[i18] = velY;
                int[] iArr19 = animFrames;
                int i20 = i19 + 1;
                iArr19[i19] = accelX;
                int[] iArr20 = animFrames;
                int i21 = i20 + 1;
                iArr20[i20] = accelY;
                int[] iArr21 = animFrames;
                int i22 = i21 + 1;
                iArr21[i21] = statusFlags;
                int[] iArr22 = animFrames;
                int i23 = i22 + 1;
                iArr22[i22] = nextState;
                int[] iArr23 = animFrames;
                int i24 = i23 + 1;
                iArr23[i23] = visible ? 1 : 0;
                return i24;
        }
    }

}
