final class Fighter extends Actor
{
	private Actor	ramp;
	Actor			heldObject;
	Actor			ledgeActor;
	Actor			partner;
	private Actor	rope;
	private Actor	companion;
	Actor			target;
	private int		targetX;
	private int		targetY;
	private int		runStartX;
	private int		fallStartY;
	private int		lastGroundY;
	int				actionTimer;
	int				breath;
	boolean			underwater;
	private boolean	disabled;
	private int		hintFlags;
	private int		grabCount;
	boolean			encumbered;
	private boolean	ladderBlocked;
	boolean			pendingTurn;

	private void updateMovement()
	{
		if (health > 0 && !disabled)
		{
			switch (state)
			{
				case 31:
				case 194:
				case 195:
				case 196:
				case 197:
				case 198:
				{
					// In state 31 the ledge and ladder checks are skipped once mirrored velX is no
					// longer forward or the fighter is more than 80 below fallStartY.
					if (state == 31 && (mirrorX(velX) <= 0 || posY > fallStartY + 80))
					{
						break;
					}
					// States 194 to 197 each advance to the next state; 198 and 31 hold.
					if (state != 198 && state != 31)
					{
						nextState = state + 1;
					}
					if (state == 194)
					{
						lastGroundY = fallStartY = posY;
					}
					else if (state == 195)
					{
						if ((hintFlags & 0xff00) == 0 && (tileAt(0, 10) & ~0x3f) != 0)
						{
							hintFlags |= 0x100;
						}
						runStartX = posX;
						lastGroundY = fallStartY = posY;
					}
					if (state == 198 && grounded)
					{
						setState(31);
						velY = 5100;
						velX = mirrorX(2048);
						accelX = mirrorX(-128);
					}
					if (state != 31)
					{
						// The sum is built before the shift, so this is ((fallStartY + 4096) << 8)
						// + 1536 in 8-bit fixed point. With fallStartY 100 that is 1074176 + 1536,
						// i.e. 6 px past 4196; the second test adds 16 px more.
						if (fixedY > (fallStartY + 4096 << 8) + 1536)
						{
							velY = 5376;
						}
						if (fixedY > (fallStartY + 4096 << 8) + 1536 + 4096)
						{
							setState(31);
							lastGroundY = fallStartY = posY;
							velY = 3072;
							velX = mirrorX(2048);
							accelX = -mirrorX(-256);
						}
					}
					// free space above and in front: look for a ledge to grab
					int canGrab = (tileAt(0, bounds[1]) & ~0x3f) == 0 && (tileAt(bounds[0], bounds[1]) & ~0x3f) == 0 ? 1 : 0;
					if (ramp != null && facingLeft == ramp.facingLeft)
					{
						canGrab = 0;
					}
					int dropY = 0;
					int hangOnly = 0;
					if (canGrab != 0)
					{
						if ((tileAt(bounds[2] + 9, bounds[1] - 20) & ~0x3f) == 0 && (tileAt(bounds[2] + 9, bounds[1]) & ~0x3f) != 0
						        && ((tileAt(bounds[2] + 9 - 20, bounds[1]) & ~0x3f) == 0
						                || (tileAt((bounds[0] + bounds[2]) / 2, bounds[1]) & ~0x3f) == 0)
						        && tileAt(bounds[2] + 9 - 20, bounds[1]) != 2 && tileAt(bounds[2] + 9, bounds[1] - 40) != 4)
						{
							canGrab = 1;
							if ((tileAt(bounds[2] + 9 - 20, bounds[1]) & ~0x3f) != 0)
							{
								hangOnly = 1;
							}
						}
						else if ((tileAt(bounds[2] + 9, bounds[1]) & ~0x3f) == 0
						        && (tileAt(bounds[2] + 9, bounds[1] + 20) & ~0x3f) != 0 && ((tileAt(bounds[2] + 9 - 20,
						                bounds[1] + 20) & ~0x3f) == 0 || (tileAt((bounds[0] + bounds[2]) / 2, bounds[1] + 20) & ~0x3f) == 0)
						        && tileAt(bounds[2] + 9 - 20, bounds[1] + 20) != 2 && tileAt(bounds[2] + 9, bounds[1] - 20) != 4
						        && tileAt(bounds[2] + 9, bounds[1] - 20) == 0)
						{
							canGrab = 1;
							dropY = 20;
							if ((tileAt(bounds[2] + 9 - 20, bounds[1] + 20) & ~0x3f) != 0)
							{
								hangOnly = 1;
							}
						}
						else
						{
							canGrab = 0;
						}
					}
					if (canGrab != 0)
					{
						posY += dropY;
						if (hangOnly == 0)
						{
							posX += mirrorX(9);
						}
						resetMotion();
						posX -= mirrorX(20);
						// Snaps the top edge to the last row of its 20-unit cell. With posY +
						// bounds[1] = 147 this gives 140 - 1 = 139.
						posY = (posY + bounds[1]) / 20 * 20 - 1;
						setPosition(posX, posY);
						if ((tileAt(bounds[2] + 1, -bounds[1]) & ~0x3f) != 0)
						{
							setState(62);
							if ((tileAt(0, 50) & ~0x3f) != 0)
							{
								halt();
								setState(44);
								nextState = 54;
								break;
							}
							// fixedY is rewritten after every direct posY change; otherwise the
							// stale fixed-point value would move the fighter back on the next
							// update.
							posY += 57;
							fixedY = posY << 8;
							setState(48);
							nextState = -29;
							break;
						}
						setState(89);
						nextState = 48;
						posY += 57;
						fixedY = posY << 8;
						break;
					}
					if (!ladderBlocked && Actor.findTile(posX - bounds[2], posY, posX + bounds[2], posY, 2) == 2)
					{
						setState(70);
						nextState = -8;
						// Centres on the ladder's 20-unit column. With foundX 47 this gives 40 +
						// 10 = 50.
						posX = Actor.foundX / 20 * 20 + 10;
						if ((tileAt(0, 1) & ~0x3f) != 0)
						{
							posY -= 20;
						}
						setPosition(posX, posY);
					}
					break;
				}
				case 62:
					lastGroundY = fallStartY = posY;
					if (nextState == -1)
					{
						if ((tileAt(bounds[2] + 1, bounds[1]) & ~0x3f) == 0 && (tileAt(bounds[2] + 1, bounds[1] + 20) & ~0x3f) != 0)
						{
							// Targets the row below the one holding the top edge, 57 lower than
							// its last line. The branches below target one or two rows higher.
							targetY = (posY + bounds[1]) / 20 * 20 + 20 - 1 + 57;
							targetX = posX;
						}
						else if ((tileAt(bounds[2] + 1, bounds[1] - 20) & ~0x3f) == 0 && (tileAt(bounds[2] + 1, bounds[1]) & ~0x3f) != 0)
						{
							targetY = (posY + bounds[1] - 20) / 20 * 20 + 20 - 1 + 57;
							targetX = posX;
						}
						else
						{
							targetY = (posY + bounds[1] - 40) / 20 * 20 + 20 - 1 + 57;
							targetX = posX;
						}
						setPosition(targetX, targetY);
						setState(48);
						nextState = -29;
						break;
					}
					if (frame < 3)
					{
						velY = 0;
						velX = 0;
						break;
					}
					// Each step covers half the remaining distance in fixed point. With 10 px to
					// go this is 2560 / 2 = 1280, i.e. 5 px.
					velX = (targetX - posX << 8) / 2;
					velY = (targetY - posY << 8) / 2;
					break;
				case 128:
					if (posY - rope.posY >= rope.size[0] * 20)
					{
						halt();
						setPosition(posX, rope.posY + rope.size[0] * 20);
						setState(129);
						nextState = 130;
					}
					break;
				case 169:
					if (frame == 1)
					{
						setPosition(targetX, targetY);
						velY = 0;
						velX = 0;
					}
					break;
				default:
					break;
			}
			// ladderBlocked survives only while in states 194 to 198; any other state clears it
			// after this update.
			switch (state)
			{
				case 194:
				case 195:
				case 196:
				case 197:
				case 198:
					return;
				default:
					ladderBlocked = false;
					return;
			}
		}
	}

	private boolean handleJumpKeys()
	{
		boolean handled = false;
		if (handleSpecial())
		{
			return true;
		}
		if (Game.isKeyPressed(1))
		{
			handled = true;
			if (!tryInteract(true))
			{
				if (encumbered)
				{
					return true;
				}
				// Every branch below starts from a fresh lastGroundY, even when none of them
				// changes state.
				lastGroundY = posY;
				int ladderX;
				if ((ladderX = scanTiles(bounds[0] - 5, bounds[2] + 5, bounds[3], 2, false)) != -1)
				{
					setState(70);
					nextState = -8;
					posX = ladderX / 20 * 20 + 10;
					fixedX = posX << 8;
				}
				else if ((tileAt(bounds[2] + 9, -40) & ~0x3f) == 0 && (tileAt(bounds[2] + 9, -20) & ~0x3f) != 0
				        && (tileAt(bounds[2] + 9, 0) & ~0x3f) != 0 && (tileAt(bounds[2] + 9 - 20, 0) & ~0x3f) == 0
				        && tileAt(bounds[2] + 9, -60) != 4 && (tileAt(bounds[2] + 9, -60) & ~0x3f) == 0)
				{
					if (ledgeActor != null && ledgeActor.posY < posY + 20)
					{
						setPosition(ledgeActor.posX - mirrorX(20 + bounds[2]), posY);
					}
					else
					{
						setPosition(posX - mirrorX(1), posY);
						resetMotion();
					}
					setState(44);
					nextState = 54;
				}
				else if (tileAt(bounds[2], bounds[1]) == 4)
				{
					posY = (posY + bounds[1]) / 20 * 20 + 5 + 60;
					setState(8);
					nextState = 12;
					fixedY = posY << 8;
				}
				else if (Actor.findTile(posX + bounds[2], posY + bounds[1], posX + bounds[2], posY + bounds[1] - 60, 4) == 4
				        && Actor.findTile(posX + bounds[0], posY + bounds[1], posX + bounds[0], posY + bounds[1] - 60, 4) == 4)
				{
					targetX = posX;
					targetY = Actor.foundY / 20 * 20 + 10 - bounds[1];
					setState(62);
					nextState = 11;
				}
				else if (Actor.findTile(posX + bounds[0], posY + bounds[1], posX + bounds[0], posY + bounds[1] - 60, -125) == -125
				        && Actor.findTile(posX + bounds[2], posY + bounds[1], posX + bounds[2], posY + bounds[1] - 60, -125) == -125 || Actor.findTile(posX + bounds[0],
				                posY + bounds[1], posX + bounds[0], posY + bounds[1] - 60, -125) == -125
				                && Actor.findTile(posX + bounds[2], posY + bounds[1], posX + bounds[2], posY + bounds[1] - 60, -125) == -125)
				{
					targetX = posX;
					targetY = Actor.foundY / 20 * 20 + 10 - bounds[1];
					setState(62);
					nextState = 83;
				}
				else if (canClimbUp())
				{
					setState(62);
					nextState = 48;
				}
				else
				{
					Fighter self = this;
					int onRamp;
					if (findRamp() && self.facingLeft != self.ramp.facingLeft && !self.atRampEnd(false))
					{
						self.setState(174);
						self.nextState = 175;
						onRamp = 1;
					}
					else
					{
						onRamp = 0;
					}
					if (onRamp == 0)
					{
						if (tileAt(20, 0) == 5 || tileAt(0, 0) == 5)
						{
							setPosition((posX + mirrorX(bounds[2])) / 20 * 20 + mirrorX(10), posY);
							halt();
							setState(21);
							nextState = 18;
							return true;
						}
						if (state != 58)
						{
							runStartX = posX;
							setState(194);
							nextState = 195;
						}
						else if (state == 58)
						{
							setState(166);
							nextState = 58;
						}
					}
				}
			}
		}
		else if (Game.isKeyPressed(7))
		{
			handled = true;
			if (encumbered)
			{
				return true;
			}
			// startRun must be read before facingLeft is overwritten, or a fighter already in
			// state 58 facing left would be treated as turning.
			int startRun = facingLeft && state == 58 ? 0 : 1;
			facingLeft = true;
			if (tileAt(20, 0) == 5 || tileAt(0, 0) == 5)
			{
				setPosition((posX + mirrorX(bounds[2])) / 20 * 20 + mirrorX(10), posY);
				halt();
				setState(21);
				nextState = 18;
				return true;
			}
			if (canClimbUp())
			{
				setState(62);
				nextState = 48;
			}
			else if (startRun != 0)
			{
				setState(194);
				nextState = 195;
			}
			else if (facingLeft && state == 58)
			{
				setState(166);
				nextState = 58;
			}
		}
		else if (Game.isKeyPressed(9))
		{
			handled = true;
			if (encumbered)
			{
				return true;
			}
			int startRun = !facingLeft && state == 58 ? 0 : 1;
			facingLeft = false;
			if (tileAt(20, 0) == 5 || tileAt(0, 0) == 5)
			{
				setPosition((posX + mirrorX(bounds[2])) / 20 * 20 + mirrorX(10), posY);
				halt();
				setState(21);
				nextState = 18;
				return true;
			}
			if (canClimbUp())
			{
				setState(62);
				nextState = 48;
			}
			else if (startRun != 0)
			{
				setState(194);
				nextState = 195;
			}
			else if (!facingLeft && state == 58)
			{
				setState(166);
				nextState = 58;
			}
		}
		return handled;
	}

	private void checkWallAhead()
	{
		// The && binds tighter than the ||, so ramp == null only gates the first tile test of this
		// branch.
		if (!facingLeft && (tileAt(bounds[2] + 1, bounds[1]) == -126 || tileAt(bounds[2] + 1, (bounds[1] + bounds[3]) / 2) == -126
		        || tileAt(bounds[2] + 1, bounds[3]) == -126))
		{
			if (state == 55 || state == 54 || state == 40)
			{
				setState(23);
				nextState = -34;
				return;
			}
			if (state == 52 || state == -3)
			{
				setState(49);
				return;
			}
		}
		else if (ramp == null && (tileAt(bounds[2] + 1, bounds[1]) & ~0x3f) != 0
		        || (tileAt(bounds[2] + 1, bounds[1] + bounds[3] / 2) & ~0x3f) != 0 || (tileAt(bounds[2] + 1, bounds[3]) & ~0x3f) != 0)
		{
			if (state == 55 || state == 54)
			{
				setState(166);
				nextState = 58;
				return;
			}
			if (state == 40)
			{
				setState(166);
				nextState = 58;
				return;
			}
			if (state == 52 || state == -3)
			{
				setState(49);
				return;
			}
		}
		else if (state == 49)
		{
			setState(-3);
		}
	}

	/**
	 * facingLeft follows the held key even when the tile ahead does not match and no turn starts.
	 */
	private void turnOnTile(int turnState, int next, int tile)
	{
		if (tileAt(0, bounds[1]) != tile)
		{
			return;
		}
		if (Game.isKeyHeld(3) || Game.isKeyHeld(4))
		{
			facingLeft = Game.isKeyHeld(3);
			if (tileAt(bounds[2] + 1, bounds[1]) == tile)
			{
				setState(turnState);
				this.nextState = next;
			}
		}
	}

	/**
	 * Key 3 forces velX negative and key 4 forces it positive; the magnitude is kept.
	 */
	private void reverseOnKeys(int turnState, int walkState, int next)
	{
		if (Game.isKeyHeld(3))
		{
			int edgeX = bounds[0] - 1;
			if (facingLeft)
			{
				edgeX = bounds[2] + 1;
			}
			if ((tileAt(edgeX, bounds[1]) & ~0x3f) == 0 || tileAt(edgeX, bounds[1]) == 4)
			{
				setState(13);
				velX = -Math.abs(velX);
				nextState = -9;
			}
			return;
		}
		if (Game.isKeyHeld(4))
		{
			int edgeX = bounds[2] + 1;
			if (facingLeft)
			{
				edgeX = bounds[0] - 1;
			}
			if ((tileAt(edgeX, bounds[1]) & ~0x3f) == 0 || tileAt(edgeX, bounds[1]) == 4)
			{
				setState(13);
				velX = Math.abs(velX);
				nextState = -9;
			}
		}
	}

	final boolean findRamp()
	{
		// No ramp search runs in states 48, -29 and 47, so the ramp reference is dropped there.
		if (state != 48 && state != -29 && state != 47)
		{
			for (int i1 = 0; i1 < Actor.actorCount; i1++)
			{
				Actor other;
				// The first matching actor of type 53 wins. It must overlap, and the fighter must
				// be no more than 10 below its y or on the side its facing selects.
				if ((other = Actor.actors[i1]).type == 53 && overlaps(other) && (posY <= other.posY + 10 || (other.facingLeft ? posX >= other.posX : posX <= other.posX)))
				{
					ramp = other;
					return true;
				}
			}
		}
		if (ramp != null)
		{
			ramp = null;
		}
		return false;
	}

	final void snapToRamp()
	{
		if (ramp != null)
		{
			int clamped = 0;
			int height = ramp.bounds[3] - ramp.bounds[1] << 8;
			int width = ramp.bounds[2] - ramp.bounds[0] << 8;
			int topY = (ramp.posY + ramp.bounds[1]) / 20 * 20 + 20 - 1;
			int bottomY = (ramp.posY + ramp.bounds[3]) / 20 * 20 - 1;
			int surfaceY;
			// height of the ramp surface under the current x, clamped to its ends
			if ((surfaceY = ramp.mirrorX(ramp.fixedX - fixedX) * width / height + ramp.fixedY) >> 8 > bottomY)
			{
				clamped = 1;
				surfaceY = bottomY << 8;
			}
			else if (surfaceY >> 8 < topY)
			{
				surfaceY = topY << 8;
			}
			if (posY + bounds[3] >= (surfaceY >> 8) - 40)
			{
				if (state != 31 && state != 194 && state != 195 && state != 196 && state != 197 && state != 198 && state != 174 && state != 175)
				{
					// Outside the jump and ramp states the fighter snaps only while not moving
					// vertically. If it is 48 px or more below the surface, it loses the ramp.
					if (velY == 0)
					{
						if (fixedY >> 8 < (surfaceY >> 8) + 48)
						{
							fixedY = surfaceY;
							posY = fixedY >> 8;
						}
						else
						{
							ramp = null;
						}
					}
				}
				else if (fixedY > surfaceY)
				{
					if (fixedY >> 8 < (surfaceY >> 8) + 48)
					{
						fixedY = surfaceY;
						posY = fixedY >> 8;
						if (state == 31 || state == 194 || state == 195 || state == 196 || state == 197 || state == 198)
						{
							if (facingLeft == ramp.facingLeft)
							{
								setState(199);
								nextState = 54;
							}
							else
							{
								setState(175);
							}
						}
					}
					else
					{
						ramp = null;
					}
				}
			}
			// Reaching the clamped bottom end while in state 175 queues state 54.
			if (clamped != 0 && state == 175)
			{
				nextState = 54;
			}
		}
	}

	private boolean atRampEnd(boolean ahead)
	{
		if (ramp != null)
		{
			int height = ramp.bounds[3] - ramp.bounds[1] << 8;
			int width = ramp.bounds[2] - ramp.bounds[0] << 8;
			int bottomY = (ramp.posY + ramp.bounds[3]) / 20 * 20 - 1;
			int surfaceY = ramp.mirrorX(ramp.fixedX - fixedX) * width / height + ramp.fixedY;
			int lookAhead = 0;
			if (ahead)
			{
				// The look-ahead adds the horizontal speed in whole pixels, scaled by the ramp
				// slope, so a fast fighter counts as at the end earlier.
				lookAhead = (Math.abs(velX) >> 8) * width / height;
			}
			if ((surfaceY >> 8) + lookAhead >= bottomY)
			{
				return true;
			}
		}
		return false;
	}

	private boolean canStand()
	{
		// State 54 is set before the test, and state 49 on failure, so a call always changes
		// state.
		setState(54);
		if ((tileAt(bounds[2] - 3, bounds[1]) & ~0x3f) == 0 && (tileAt(bounds[0] + 3, bounds[1]) & ~0x3f) == 0)
		{
			return true;
		}
		setState(49);
		return false;
	}

	private boolean stepOffEdge(int edgeState)
	{
		if (ramp != null)
		{
			return false;
		}
		if ((tileAt(0, 1) & ~0x3f) == 0)
		{
			return false;
		}
		if ((tileAt(bounds[2], 1) & ~0x3f) == 0 && tileAt(bounds[2], 1) != 2)
		{
			// The fighter is moved back one cell as a probe. If the result differs from where this
			// frame's motion would have left it, the edge state starts; otherwise fixedX and posX
			// are restored.
			int savedX = this.fixedX;
			resetMotion();
			setPosition(posX - mirrorX(20), posY);
			if (savedX - (velX + (Motion.frameShift(anim, frame - 1, animSet, animScale) << 8)) != this.fixedX)
			{
				setState(edgeState);
				return true;
			}
			this.fixedX = savedX;
			posX = savedX >> 8;
		}
		return false;
	}

	private boolean hasGapAhead(int gapState)
	{
		if (ramp != null)
		{
			return false;
		}
		if ((tileAt(0, 1) & ~0x3f) == 0)
		{
			return false;
		}
		// Reports a gap when either the cell under the front edge or the next one ahead is open at
		// both depths, ignoring tile value 2.
		if ((tileAt(bounds[2], 1) & ~0x3f) == 0 && tileAt(bounds[2], 1) != 2 && (tileAt(bounds[2], 21) & ~0x3f) == 0
		        && tileAt(bounds[2], 21) != 2 || (tileAt(bounds[2] + 20, 1) & ~0x3f) == 0 && tileAt(bounds[2] + 20, 1) != 2
		        && (tileAt(bounds[2] + 20, 21) & ~0x3f) == 0 && tileAt(bounds[2] + 20, 21) != 2)
		{
			if (gapState != -1)
			{
				setState(gapState);
			}
			return true;
		}
		return false;
	}

	private void handleTurnKeys(int turnState, int walkState, int next)
	{
		if (encumbered)
		{
			// Encumbered movement always uses states 59 and 55 with -5, whatever the caller
			// passed.
			turnState = 59;
			walkState = 55;
			next = -5;
		}
		if (Game.isKeyHeld(3) && facingLeft || Game.isKeyHeld(4) && !facingLeft)
		{
			setState(walkState);
			return;
		}
		if (Game.isKeyHeld(3) && !facingLeft || Game.isKeyHeld(4) && facingLeft)
		{
			setState(turnState);
			this.nextState = next;
			return;
		}
		// States -3 and -5 fall back to 49 and 54 unless they were entered from 73 and 42.
		if (state == -3 && prevState != 73)
		{
			setState(49);
			return;
		}
		if (state == -5 && prevState != 42)
		{
			setState(54);
			return;
		}
		if (state == 55)
		{
			setState(54);
			return;
		}
		if (state == walkState)
		{
			setState(next);
		}
	}

	private void updateBreath()
	{
		if (!isAlive())
		{
			breath = 0;
			return;
		}
		if (underwater)
		{
			// Breath drops on two of every three ticks, so a full 100 lasts about 150 ticks. Out
			// of water it refills by 20 per call, 5 calls from empty.
			if (Game.tick % 3 != 0)
			{
				breath--;
			}
			if (breath <= 0)
			{
				breath = 0;
				damage(this, 26, 3);
			}
		}
		else if (breath < 100)
		{
			breath += 20;
			if (breath >= 100)
			{
				breath = 100;
			}
		}
		if (!underwater)
		{
			Game.showBreathMeter(false);
		}
		// The flag is cleared on every call, so it must be set again before the next call to keep
		// counting down.
		underwater = false;
	}

	private boolean isSwimming()
	{
		if (underwater && state != 215 && state != 216 && state != 217 && state != 218)
		{
			return true;
		}
		return false;
	}

	private boolean checkSwimSpace()
	{
		if ((probeTile(-bounds[2] - 20, (bounds[3] + bounds[1]) / 2, false) & ~0x3f) == 0
		        && (probeTile(bounds[2] + 20, (bounds[3] + bounds[1]) / 2, false) & ~0x3f) == 0
		        && (probeTile(-bounds[2] - 20, bounds[1] + 1, false) & ~0x3f) == 0 && (probeTile(bounds[2] + 20, bounds[1] + 1, false) & ~0x3f) == 0
		        && (probeTile(-bounds[2] - 20, bounds[3] - 1, false) & ~0x3f) == 0 && (probeTile(bounds[2] + 20, bounds[3] - 1, false) & ~0x3f) == 0)
		{
			setState(215);
			return false;
		}
		setState(218);
		nextState = 216;
		return true;
	}

	private void placeCompanion()
	{
		facingLeft = companion.facingLeft;
		int offset = companion.mirrorX(companion.bounds[0] - bounds[2]);
		companion.setPosition(posX - offset, posY);
	}

	private boolean tryInteract(boolean begin)
	{
		// Only starting an interaction is refused while busy or with input locked; releasing still
		// goes through.
		if (begin && (isBusy() || Game.isInputLocked()))
		{
			return false;
		}
		// The first overlapping actor of a handled type decides the result; later actors are not
		// checked.
		for (int i1 = 0; i1 < Actor.actorCount; i1++)
		{
			Actor other;
			switch ((other = Actor.actors[i1]).type)
			{
				case 14:
					if (encumbered)
					{
						return false;
					}
					other.updateBounds();
					if (overlaps(other))
					{
						if (begin)
						{
							facingLeft = other.posX < posX;
							heldObject = other;
							heldObject.setHeldState(1);
							approach(other.posX, posY, 40, 202, true);
							return true;
						}
						heldObject = other;
						setState(203);
						return true;
					}
					break;
				case 15:
					other.updateBounds();
					if (overlaps(other))
					{
						facingLeft = other.posX < posX;
						if (begin)
						{
							heldObject = other;
							heldObject.setHeldState(1);
							approach(other.posX, posY, 40, 134, true);
							return true;
						}
						heldObject = other;
						setState(135);
						return true;
					}
					break;
				case 16:
				case 22:
					other.updateBounds();
					if (overlaps(other))
					{
						if (begin)
						{
							heldObject = other;
							heldObject.setHeldState(1);
							setState(36);
							return true;
						}
						heldObject = other;
						setState(37);
						return true;
					}
					break;
				case 19:
				case 20:
					if (!encumbered)
					{
						other.updateBounds();
						if (overlaps(other))
						{
							if (begin)
							{
								heldObject = other;
								heldObject.setHeldState(1);
								setState(185);
								return true;
							}
							heldObject = other;
							setState(186);
							return true;
						}
					}
					break;
				case 21:
					other.updateBounds();
					if (overlaps(other))
					{
						facingLeft = other.posX < posX;
						if (begin)
						{
							heldObject = other;
							heldObject.setHeldState(1);
							approach(other.posX, posY, 40, 36, true);
							return true;
						}
						heldObject = other;
						approach(other.posX, posY, 52, 37, true);
						return true;
					}
					break;
				case 23:
				case 25:
				case 26:
				case 30:
					other.updateBounds();
					if (overlaps(other) && (other.state == 0 || other.state == 1))
					{
						facingLeft = other.posX < posX;
						// Types 23, 25, 26 and 30 cannot be taken while their scan finds a match;
						// facingLeft has already been turned toward them.
						if (other.scanTiles(other.bounds[0], other.bounds[2], 0, 64, false) != -1)
						{
							return false;
						}
						if (begin)
						{
							heldObject = other;
							heldObject.setHeldState(1);
							approach(other.posX, posY, 40, 93, true);
							return true;
						}
						heldObject = other;
						setState(95);
						return true;
					}
					break;
				case 29:
					if (begin)
					{
						other.updateBounds();
						if (overlaps(other))
						{
							heldObject = other;
							heldObject.setHeldState(1);
							switch (state)
							{
								case 116:
								case 117:
								{
									approach(other.posX, posY, 117, 233, true);
									break;
								}
								default:
								{
									approach(other.posX, posY, 40, 228, true);
									break;
								}
							}
							holdTimer = 0;
							return true;
						}
						break;
					}
					// releasing the held object
					if (heldObject != null)
					{
						heldObject = null;
						switch (state)
						{
							case 232:
								setState(54);
								break;
							case 234:
								setState(116);
								break;
							default:
								break;
						}
						if (grabCount >= 4)
						{
							grabCount = 0;
						}
						Game.setGrabHint(false);
						return true;
					}
					break;
				default:
					break;
			}
		}
		return false;
	}
}
