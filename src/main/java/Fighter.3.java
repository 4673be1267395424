import javax.microedition.lcdui.Graphics;

final class Fighter extends Actor {

	private Actor carriedSprite;
	Actor allySprite;
	private Actor attached;
	Actor blocker;
	Actor pending;
	private Actor anchor2;
	private Actor bombSprite;
	Actor blockSprite;
	private Actor door;
	Actor anchor;
	private Actor wall;
	private Actor companion;
	private int fireX;
	private int effectX;
	private int anchorX;
	private int airStartY;

	int aimAngle = 90;

	int hitCount;

	private int carryOffset;

	private int flickTimer;

	private int charge = 0;

	// Per-weapon stats; [weapon][1] is the length of the aim ray.
	int[][] counters = new int[10][4];
	// Copy of counters kept for saving and restoring.
	int[][] prevItemCounts = new int[10][4];

	int weaponIndex;

	int activeItemSlot;

	int hitY;

	int energy;

	boolean attacking;
	private boolean blocked2;

	int score;

	int bubbleIcon = -1;

	int choiceCount = 0;

	private int blinkCount = -1;

	private boolean active3 = true;

	// Three packed effect frame counters, one per byte.
	private int comboCount;
	private int bonus;

	private int[] counters2 = new int[4];
	private boolean dead2;

	static boolean soundEnabled = true;
	static boolean cameraEnabled = true;
	boolean attacking2;

	private int boostLevel = 0;
	private int boostDirection = 0;
	private boolean boostChanged = false;
	private boolean bumped;
	boolean attacking3;

	// Applies one frame of movement: blocks against the ally and block sprites, follows a carried sprite,
	// and snaps to the tile grid on ledge and wall actions.
	final void moveWithCollision() {
		int prevPosY = -1;
		// velX has 8 fractional bits. Horizontal motion is cancelled if it would carry the area's
		// edge past the ally's bounds while in mode 1 with the ally in state 22, 16 or 21.
		if (super.mode == 1 && allySprite != null
				&& (((Actor)allySprite).state == 22 || ((Actor)allySprite).state == 16 || ((Actor)allySprite).state == 21)
				&& ((velX > 0 && areaBounds[2] + (velX >> 8) > allySprite.bounds[2])
				|| (velX < 0 && areaBounds[0] + (velX >> 8) < allySprite.bounds[0]))) {
			velX = 0;
		}
		// The same edge test against blockSprite's area bounds.
		if (blockSprite != null
				&& ((velX > 0 && areaBounds[2] + (velX >> 8) > blockSprite.areaBounds[2])
				|| (velX < 0 && areaBounds[0] + (velX >> 8) < blockSprite.areaBounds[0]))) {
			velX = 0;
		}

		visible = true;

		if (action == 82 || action == 85 || action == 89 || action == 168 || action == 131 ||
			action == 187 || action == 188 || action == 44 || action == 47 || action == 30 ||
			action == 29 || action == 62 || action == 27 || action == 26 || action == 274) {
			visible = false;
		}
		if (captured)
			visible = false;
		if (attacking3)
			visible = false;

		// A vertical probe through the body's centre that returns 1 sets flags to 0, except in
		// actions 48, -29 and 47.
		if (Actor.traceProjectile(posX + (bounds3[0] + bounds3[2]) / 2, posY + bounds3[1],
				posX + (bounds3[0] + bounds3[2]) / 2, posY + bounds3[3], 1) == 1
			&& action != 48 && action != -29 && action != 47) {
			flags = 0;
		}

		if (carriedSprite != null) {
			if (facingLeft != carriedSprite.facingLeft && (action == 194 || action == 195 || action == 196 || action == 197 || action == 198)) {
				visible = true;
			} else {
				visible = false;
				// prevPosY stays -1 unless the carried sprite hides the fighter. That lets the
				// action 31 check below tell whether the second move changed posY.
				prevPosY = posY;
			}
		}

		// Negative actions skip the base movement.
		if (action >= 0) {
			super.moveWithCollision();
		}

		if (carriedSprite != null && !canBeTargeted()) {
			visible = true;
			// Takes one velocity step back out of the fixed position before running the base
			// movement a second time.
			fixedX -= velX;
			fixedY -= velY;
			super.moveWithCollision();
			if (action == 31 && prevPosY == posY) {
				slideToCenter();
				walkAlongEdges((byte) 0);
			}
			if (action == 39) {
				slideToCenter();
			}
		}

		int tile;
		if ((action == 9 || action == 82) && velX != 0
				&& (tile = getTileAt(bounds3[2], bounds3[1])) != 4
				&& tile != -125 && tile != -125) {
			if (velX > 0) {
				moveToPrevTile(true);
			} else {
				snapForward(true);
			}
			if (action == 9) {
				setAction2(-7);
			} else if (action == 82) {
				setAction2(83);
			}
		}

		// Snap to the 20-pixel tile boundary when the leading edge meets a wall.
		if (action == 13) {
			int checkX;
			if (velX > 0) {
				checkX = bounds3[2];
				if (facingLeft)
					checkX = bounds3[0];
				if (getTileAt(checkX, bounds3[1]) != 4) {
					int base = posX;
					base += mirrorIfFlipped(checkX);
					// Snaps back to just before the 20-pixel column. For example, posX 105 with a
					// mirrored edge of 10 gives (115 % 20) + 1 = 16, so posX becomes 89.
					base %= 20;
					base += 1;
					posX -= base;
					// fixedX carries 8 fractional bits, so it is rebuilt from posX after every
					// snap to keep the two in step.
					fixedX = posX << 8;
					setAction2(12);
				}
			} else if (velX < 0) {
				checkX = bounds3[0];
				if (facingLeft)
					checkX = bounds3[2];
				if (getTileAt(checkX, bounds3[1]) != 4) {
					// Java's % keeps the dividend's sign, so a negative edge position takes the
					// abs branch. Otherwise it moves forward to the next column: an edge at 95
					// gives 20 - 15 = 5.
					if (checkX + posX > 0) {
						posX += 20 - (mirrorIfFlipped(checkX) + posX) % 20;
					} else {
						posX += Math.abs(checkX + posX) % 20;
					}
					fixedX = posX << 8;
					setAction2(12);
				}
			}
		}
	}

	final void render(Graphics graphics, int viewX, int viewY) {
		if (!isVisibleNow(0x80000008))
			return;
		int side = 0;
		int aiType = 0;
		if (carryOffset != 0) {
			side += carryOffset;
		}
		if (flickTimer != 0) {
			aiType += flickTimer;
		}
		// Position is shifted by carryOffset and flickTimer only while drawing. Both the integer
		// and fixed positions are restored at the end, so no early return may be added in between.
		int tempPosX = posX;
		int tempPosY = posY;
		int tempFixedX = fixedX;
		int tempFixedY = fixedY;
		setPosition(posX + side, posY + aiType);
		if (attacking2) {
			int overlayAnim;
			if (game.sprites[78] != null) {
				switch (this.action) {
					case 54:{
						overlayAnim = 0;
						break;
					}
					case 86:{
						overlayAnim = 0;
						break;
					}
					case 58:{
						overlayAnim = 0;
						break;
					}
					case 166:{
						overlayAnim = 0;
						break;
					}
					case -5:{
						overlayAnim = 1;
						break;
					}
					case 55:{
						overlayAnim = 1;
						break;
					}
					case 29:{
						overlayAnim = 4;
						break;
					}
					case 107:{
						overlayAnim = 0;
						break;
					}
					case 93:{
						overlayAnim = 2;
						break;
					}
					case 96:{
						overlayAnim = 2;
						break;
					}
					case 95:{
						overlayAnim = 3;
						break;
					}
					case 97:{
						overlayAnim = 3;
						break;
					}
					case 98:{
						overlayAnim = 6;
						break;
					}
					case 59:{
						overlayAnim = 7;
						break;
					}
					case 213:{
						overlayAnim = 4;
						break;
					}
					case 214:{
						overlayAnim = 5;
						break;
					}
					default:{
						overlayAnim = -1;
						break;
					}
				}
			} else {
				overlayAnim = -1;
			}
			if (overlayAnim != -1) {
				clearCollisionFlags();
				addCollisionFlags(facingLeft ? 1 : 0);
				game.sprites[78].drawFrame(graphics, overlayAnim, animFrame, posX - viewX, posY - viewY, collisionFlags, 0, 0);
				paint(graphics, viewX, viewY);
			} else {
				super.render(graphics, viewX, viewY);
			}
		} else {
			int weaponAnim = weaponSprite();
			int weaponId = animAction;
			if (weaponAnim != -1) {
				// The weapon sprite's animation is swapped in only for the base render, then
				// animAction is restored.
				animAction = weaponAnim;
			}
			super.render(graphics, viewX, viewY);
			animAction = weaponId;
		}
		// Only one bubble is queued per frame: the icon first, then choiceCount 2, then the ally's
		// state.
		if (bubbleIcon != -1) {
			game.queueCommand(19, 8, 182, Actor.player.posX - game.cameraX + (facingLeft ? -12 : 0),
					Actor.player.posY - game.scrollY + 34, 0, 1, 0);
		} else if (choiceCount == 2) {
			game.queueCommand(19, 8, 183, Actor.player.posX - game.cameraX + (facingLeft ? -12 : 0),
					Actor.player.posY - game.scrollY + 34, 0, 1, 0);
		} else if (allySprite != null && (((Actor) allySprite).state == 22 || ((Actor) allySprite).state == 16
				|| ((Actor) allySprite).state == 21)) {
			game.queueCommand(19, 8, 183, Actor.player.posX - game.cameraX + (facingLeft ? -12 : 0),
					Actor.player.posY - game.scrollY + 34, 0, 1, 0);
		} else if (allySprite != null && (((Actor) allySprite).state == 25 || ((Actor) allySprite).state == 23
				|| ((Actor) allySprite).state == 26 || ((Actor) allySprite).state == 15
				|| ((Actor) allySprite).state == 30)) {
			if (super.mode == 1) {
				game.queueCommand(19, 8, 182, Actor.player.posX - game.cameraX - 7,
						Actor.player.posY - game.scrollY + 34 - 16, 0, 1, 0);
			}
		} else if (allySprite != null && ((Actor) allySprite).state != 27 && ((Actor) allySprite).state != 28) {
			game.queueCommand(19, 8, 182, Actor.player.posX - game.cameraX, Actor.player.posY - game.scrollY + 34,
					collisionFlags, 1, 0);
		}
		setPosition(tempPosX, tempPosY);
		setFixedPosition(tempFixedX, tempFixedY);
		// textOffset is cleared after every render. The byte 0 and byte 2 effects in paint draw
		// only while it is above 0.
		game.textOffset = 0;
	}

	final void paint(Graphics graphics, int viewX, int viewY) {
		if (action == 104) {
			Sprite sprite;
			(sprite = game.sprites[16]).setPalette(game.loaded ? -1 : 0);
			// Wraps statusFlags so action 104 loops its animation.
			statusFlags %= sprite.getFrameCount(0);
			sprite.drawFrame(graphics, 0, statusFlags, posX - viewX, posY - viewY, facingLeft ? 1 : 0, 0, 0);
			statusFlags++;
			return;
		}
		if (statusFlags > 0) {
			Sprite sprite;
			(sprite = game.sprites[16]).setPalette(game.loaded ? -1 : 0);
			sprite.drawFrame(graphics, 3, sprite.frameAt(3, statusFlags), posX - viewX, posY - viewY, active3 ? 1 : 0, 0, 0);
			statusFlags++;
			if (statusFlags == sprite.getAnimLength(3)) {
				statusFlags = 0;
			}
		}
		int frame;
		// comboCount packs three effect counters, one per byte. 0 means idle, and n draws frame
		// n-1. A counter resets to 0 once it passes the animation's frame count: with 4 frames,
		// values 1 to 4 draw frames 0 to 3, then 5 stops it.
		if ((frame = comboCount & 0xff) > 0 && game.textOffset > 0) {
			comboCount &= 0xff00;
			Sprite sprite;
			(sprite = game.sprites[11]).drawFrame(graphics, 9, frame - 1, posX - viewX, game.textOffset - viewY, 0, 0, 0);
			if (++frame > sprite.getFrameCount(9)) {
				frame = 0;
			}
			comboCount |= frame & 0xff;
		}
		if ((frame = (comboCount >> 8) & 0xff) > 0) {
			comboCount &= 0xff;
			Sprite sprite;
			(sprite = game.sprites[16]).setPalette(game.loaded ? -1 : 0);
			sprite.drawFrame(graphics, 4, frame - 1, effectX - viewX, anchorX - viewY, 0, 0, 0);
			if (++frame > sprite.getFrameCount(4)) {
				frame = 0;
			}
			comboCount |= (frame & 0xff) << 8;
		}
		if ((frame = (comboCount >> 16) & 0xff) > 0 && game.textOffset > 0) {
			comboCount &= 0xffff;
			Sprite sprite = game.sprites[11];
			sprite.drawFrame(graphics, 10, frame - 1, posX - viewX, game.textOffset - viewY, 0, 0, 0);
			if (++frame > sprite.getFrameCount(10))
				frame = 0;
			comboCount |= (frame & 0xff) << 16;
		}
		if (action == 128 || action == 129 || action == 130 || action == 131 || action == 187
				|| action == 188 || action == 133 || action == 184) {
			fillOffsetBounds();
			if (bounds2[1] != 0 && bounds2[2] != 0 && anchor2 != null) {
				graphics.setColor(0);
				int halfWidth = anchor2.params[0] / 2;
				int startX = anchor2.posX - viewX;
				int endX = anchor2.posX + anchor2.mirrorIfFlipped(70) - viewX;
				// Orders the ends so the walk runs left to right, trimming half of params[0] off
				// the anchor side.
				if (startX > endX) {
					int swap = endX;
					endX = startX - halfWidth;
					startX = swap;
				} else
					startX += halfWidth;
				// The anchor's line hangs from the bottom of its 20-pixel tile row. For example,
				// posY 47 gives 40 + 20 = 60.
				int segY = (anchor2.posY / 20) * 20 + 20 - viewY;
				int span = endX - startX;
				int step = span / 7;
				int midX = startX + (span >> 1);
				int nextY = segY;
				int baseY = segY;
				// Draw the line in 7-pixel segments bending around the midpoint, then a straight line to the fighter.
				while (true) {
					if (startX < midX) {
						nextY -= step;
						step -= 2;
					} else if (startX > midX) {
						nextY += step;
						step += 2;
					}
					int segEndX;
					// The last segment is clamped to endX and returns to baseY, so the curve ends
					// level before the straight line to the fighter is drawn.
					if (startX + 7 >= endX) {
						segEndX = endX;
						nextY = baseY;
					} else {
						segEndX = startX + 7;
					}
					graphics.drawLine(startX, segY, segEndX, nextY);
					segY = nextY;
					if (segEndX == endX) {
						graphics.drawLine(posX + mirrorIfFlipped(bounds2[2]) - viewX, posY + bounds2[1] - viewY,
								anchor2.posX + anchor2.mirrorIfFlipped(70) - viewX,
								(anchor2.posY / 20) * 20 + 20 - viewY);
						break;
					}
					startX += 7;
				}
			}
		}
		int aimLine = 0;
		if (action == 0 || action == 74 || action == 222 || action == 275 || action == 277) {
			aimLine = 1;
		}
		int firing = 0;
		if (action == 43 || action == 75 || (action == 42 && animFrame != 0) || (action == 73 && animFrame != 0)
				|| action == 276) {
			firing = 1;
		}
		// The muzzle flash fires on odd frames of continuous fire, and on frame 2 of actions 42
		// and 73.
		if (firing != 0 && ((action == 43 || action == 75 || action == 276) && (animFrame % 2) == 1 ||
				(action == 42 || action == 73) && animFrame == 2)) {
			int flashX = -1;
			int flashY = -1;
			if (weaponIndex == 1) {
				fillOffsetBounds();
				flashX = posX + mirrorIfFlipped((bounds2[0] + bounds2[2]) / 2);
				flashY = posY + (bounds2[1] + bounds2[3]) / 2;
			} else if (weaponIndex == 5 || weaponIndex == 6) {
				fillFrameBounds(2, counters2);
				flashX = posX + mirrorIfFlipped((counters2[0] + counters2[2]) / 2);
				flashY = posY + (counters2[1] + counters2[3]) / 2;
			}
			if (flashX != -1 && flashY != -1) {
				game.queueCommand(19, 21, 0, flashX - game.cameraX, flashY - game.scrollY + 34, 0, 1, 2);
			}
			if (weaponIndex != 7) {
				Sprite sprite;
				(sprite = game.sprites[16]).setPalette(game.loaded ? -1 : 0);
				int animLength = sprite.getAnimLength(5);
				game.queueCommand(19, 16, 5, posX - game.cameraX, posY - game.scrollY + 34, collisionFlags, animLength, 2);
			}
		}
		if (aimLine != 0 || firing != 0) {
			fillOffsetBounds();
			int originX = posX + mirrorIfFlipped((bounds2[0] + bounds2[2]) / 2);
			int originY = posY + (bounds2[1] + bounds2[3]) / 2;
			// The ray is cast only when the tile flags have no bits above the low six set.
			if ((game.tileFlagsAt(originX, originY) & 0xffffffc0) == 0) {
				int trigX = game.getTrig(aimAngle, true);
				int trigY = game.getTrig(aimAngle, false);
				// The aim ray runs from the body centre for counters[weaponIndex][1] pixels. The
				// trig values are shifted down by 8. Y is negated so that the angle rises up the
				// screen, and both ends are shifted up by 8 for castRay.
				castRay(originX << 8, originY << 8,
						originX + ((mirrorIfFlipped(trigX) * counters[weaponIndex][1]) >> 8) << 8,
						originY + ((-trigY * counters[weaponIndex][1]) >> 8) << 8);
				graphics.setColor(0xff00);
				if (firing == 0 && aimLine != 0)
					graphics.drawLine(originX - viewX, originY - viewY, (Actor.rayHitX >> 8) - viewX, (Actor.rayHitY >> 8) - viewY);
			}
		}
		if (action == 120 || action == 121) {
			game.queueCommand(10, 0, 0, 0, 0, 0, 1, 1);
		}
	}

	/**
	 * Signals are ignored once flags reaches 0. Signal 0x34 moves to newX, then sets action 54
	 * followed by 107.
	 */
	final void onSignal(int signal, int newX, int extra1, int extra2) {
		if (flags <= 0) {
			return;
		}
		if (signal == 8) {
			setAction2(54);
		} else if (signal == 0x34) {
			posX = newX;
			fixedX = posX << 8;
			setAction2(54);
			setAction2(107);
		}
	}

	final boolean isDefeated() {
		if (action == 25 || action == -2 || action == 81 || action == 104) {
			return true;
		}
		return false;
	}

	/** Drains the damage score and starts the death animation once health is gone; returns true when down. */
	private boolean handleDeath() {
		boolean down = false;
		if (isDefeated()) {
			down = true;
			return down;
		}
		if (score > 0) {
			// score drains 1 per call on level 0 and 2 otherwise, never going below 0.
			score -= game.level == 0 ? 1 : 2;
			if (score < 0)
				score = 0;
		}
		if (flags <= 0) {
			score = 0;
			if (isOverHole() || captured) {
				setAction2(25);
				nextState = -2;
			} else {
				if (action != 31) {
					setAction2(31);
					// Marks where the fall started.
					airStartY = anchorX = posY;
				}
			}
			if (attacking3 || blinkCount > 0 || (pending != null && pending.action == 14)) {
				attacking3 = false;
				blinkCount = 0;
				pending.onStepEnd(0);
				pending = null;
			}
			down = true;
		}
		return down;
	}

	final void onInteract(Actor partner, int attackCode, int b) {
		if (isDefeated())
			return;
		if (flags <= 0 || game.debugMode2) {
			return;
		}
		if (attackCode == 48) {
			slideToCenter();
			flags = 0;
			setAction2(104);
			nextState = 25;
			game.playLoopingSfx(11);
			return;
		}
		if (attackCode == 49) {
			Actor.player.flags = 0;
			handleDeath();
			return;
		}

		// ---- Level-based damage scaling ----
		if (game.level == 0) {
			b /= 2;
		} else if (game.level == 1) {
			b = b * 7 / 10;
		} else if (game.level == 3) {
			b = b * 15 / 10;
		}

		if (companion != null) {
			companion.startBlockRight();
		}
		score += b;
		flags -= b;
		if (attacking == false || energy > 0) {
			game.playLoopingSfx(16);
		}
		// Records which side the hit came from. It mirrors the hurt effect and chooses between
		// actions 250 and 271.
		active3 = partner.posX < posX ? true: false;
		if (attackCode != 26 && action != 110) {
			statusFlags = 1;
		}
		// flags acts as health, and it is floored at 0 after the hit.
		flags = Math.max(0, flags);
		if (isAttackState() && attackCode == 5) {
			if (flags <= 0) {
				setAction2(31);
				airStartY = anchorX = posY;
			} else {
				updateScreenBoundsAt(31, 0);
				if ((getTileAt(bounds3[2], 60) & 0xffffffc0) == 0 && (getTileAt(bounds3[0], 60) & 0xffffffc0) == 0) {
					if (action == -7 || action == 9 || action == 11 || action == 8 || action == 6) {
						setPosition(posX, posY + 2);
					} else {
						setPosition(posX, posY + 60);
					}
					setAction2(31);
					blocked2 = true;
					airStartY = anchorX = posY;
				}
				updateScreenBounds();
				return;
			}
		}
		// handleDeath also drains score, so it runs on every hit that reaches here.
		if (handleDeath()) {
			return;
		}
		if (((action == 54 || action == 55 || action == -5 || action == 40 || action == -6) && attackCode == 5)) {
			if ((active3 && facingLeft) || (active3 == false && facingLeft == false)) {
				setAction2(250);
			} else {
				setAction2(271);
			}
			nextState = 54;
			return;
		}
		if (isJumpState()) {
			setAction2(76);
			nextState = 49;
			return;
		}
		if (pending != null && ((Enemy) pending).grabState == 3) {
			setAction2(271);
			nextState = 54;
			pending.setAction(264);
			int h = 10;
			if (pending.facingLeft) {
				h = -10;
			}
			pending.setPosition(player.posX + h, player.posY);
			pending = null;
			return;
		}
	}

	/**
	 * The slot order must match loadFrame exactly. Both return the number of slots used, 15.
	 */
	final int saveState() {
		int c = 0;
		animFrames[c++] = super.animFrame2;
		animFrames[c++] = facingLeft ? 1 : 0;
		animFrames[c++] = posX;
		animFrames[c++] = posY;
		animFrames[c++] = super.mode;
		animFrames[c++] = phase2;
		animFrames[c++] = counter;
		animFrames[c++] = game.bonusCount;
		animFrames[c++] = game.animTick3;
		animFrames[c++] = game.timeLimit;
		animFrames[c++] = (int) (game.elapsedMillis / 1000);
		animFrames[c++] = attacking2 ? 1 : 0;
		animFrames[c++] = game.autoFire ? 1 : 0;
		animFrames[c++] = weaponIndex;
		animFrames[c++] = game.phase;
		// counters is snapshotted here and copied back on load.
		for (int i = 0; i < counters.length; i++) {
			for (int j = 0; j < counters[i].length; j++) {
				prevItemCounts[i][j] = counters[i][j];
			}
		}
		game.commitStats();
		return c;
	}

	final int loadFrame() {
		int c = 0;
		super.animFrame2 = animFrames[c++];
		facingLeft = animFrames[c++] == 1;
		posX = animFrames[c++];
		posY = animFrames[c++];
		super.mode = animFrames[c++];
		phase2 = animFrames[c++];
		counter = animFrames[c++];
		game.bonusCount = animFrames[c++];
		game.animTick3 = animFrames[c++];
		game.timeLimit = animFrames[c++];
		game.elapsedMillis = animFrames[c++];
		// A restore always leaves at least 10 time units before the limit.
		if (game.timeLimit > 0 && game.timeLimit - game.elapsedMillis < 10) {
			game.elapsedMillis = game.timeLimit - 10;
		}
		// Time is saved in whole seconds and converted back to milliseconds only after the clamp.
		// With a timeLimit of 120 and 115 saved, the clamp gives 110, which becomes 110000.
		game.elapsedMillis *= 1000;
		attacking2 = animFrames[c++] == 1;
		game.autoFire = animFrames[c++] == 1;
		weaponIndex = animFrames[c++];
		game.phase = animFrames[c++];
		setPosition(posX, posY);
		setAction2(54);
		game.ammoReserve = 0;
		game.setScreen(0);
		game.releaseSketch();
		// A load always restarts with flags and energy at 100 and all transient combat state
		// cleared.
		flags = 100;
		energy = 100;
		attacking = false;
		blocked2 = false;
		score = 0;
		attacking3 = false;
		bumped = false;
		comboCount = 0;
		bonus = 0;
		activeItemSlot = 0;
		hitY = 0;
		boostLevel = 0;
		boostDirection = 0;
		boostChanged = false;
		captured = false;
		visible = true;
		hitCount = 0;
		flickTimer = 0;
		carryOffset = 0;
		charge = 0;
		for (int i = 0; i < counters.length; i++) {
			for (int j = 0; j < counters[i].length; j++) {
				counters[i][j] = prevItemCounts[i][j];
			}
		}
		game.clearFrameStats();
		if (isWalkingState()) {
			slideToCenter();
		}
		clearReferences();
		bubbleIcon = -1;
		choiceCount = 0;
		dead2 = false;
		return c;
	}

	final void update() {
		super.update();
		checkEdgeDrop();
	}

	/** Moves the camera to follow the fighter, optionally locking it to the current 280x240 room. */
	final void checkEdgeDrop() {
		if (!cameraEnabled)
			return;
		int scrollOffset = 0;
		int yOffset = -70;
		if (action == 200) {
			scrollOffset += 50;
		}
		if (action == 156 || action == 155 || action == 286 || action == 282 || action == 283 || action == 284
				|| action == 285) {
			yOffset += 10;
		}
		if (action == 83 || action == 82) {
			yOffset += 70;
		}
		if (action == 137 || action == 57) {
			scrollOffset -= 50;
		}
		// The lead distance is mirrored when facing left.
		if (facingLeft) {
			scrollOffset = -scrollOffset;
		}
		scrollOffset += game.focusOffset;
		// Room locking depends on soundEnabled, and it consumes focusOffset for the next frame.
		if (soundEnabled) {
			// Rooms are 280 by 240. posX 650 gives roomX 560, and boundRight subtracts the
			// 320-pixel view width.
			int roomX = posX - posX % 280;
			int roomY = posY - posY % 240;
			game.boundLeft = roomX;
			game.boundRight = roomX + 280 - 320;
			game.boundBottom = roomY + 240 - 190;
			game.boundTop = roomY;
			game.focusOffset = 0;
		}
		int scrollX;
		if (scrollOffset != 0) {
			scrollX = posX + scrollOffset;
		} else {
			// With no lead, the camera pans proportionally across the room. For example, with
			// boundLeft 560 and boundRight 520, posX 560 gives 720 and posX 700 gives 700.
			scrollX = scrollOffset + ((posX - game.boundLeft) * (game.boundRight - game.boundLeft)
					/ (game.boundRight + 320 - game.boundLeft) + (game.boundLeft + 160));
		}
		game.updateScroll(scrollX, posY + yOffset);
		// Stores how far the camera target leads the fighter.
		game.scrollLead = scrollX - posX;
	}

	/** Tests whether the fighter's area overlaps the given box. */
	final boolean overlapsBox(int ai[]) {
		// Refreshes areaBounds before the overlap test so it reflects the current position.
		updateScreenBounds();
		return Actor.rectsOverlap(ai, areaBounds);
	}

	/** Returns true while any of the linked actor references is set. */
	private boolean hasLinkedSprites() {
		return allySprite != null || attached != null || blocker != null || pending != null
				|| bombSprite != null || anchor2 != null;
	}

}
