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
	private Actor companion;
	private int idleFrames;
	private int fallFrames;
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

	// Per-slot item counters; index 0 of a slot holds the amount available
	int[][] counters = new int[10][4];
	int[][] prevItemCounts = new int[10][4];
	int weaponIndex;
	int jumpCount;
	int activeItemSlot;
	private int cooldown;
	private int dragStartY;
	boolean attacking;
	int choiceCount = 0;
	private boolean active3 = true;
	private int bonus;
	private boolean dead2;
	boolean attacking2;
	private boolean boostChanged = false;

	private static byte[][] actionParams = {
			{0, 0}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10}
	};

	boolean attacking3;


	private void updateAttack() {
		switch (action) {
			case 0x24:
				if (skipBuffer) {
					setAction2(-3);
					game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0x25:
				if (skipBuffer) {
					setAction2(0x36);
					game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
				}
				return;

			case 0x5d:
				// This case reads allySprite without a null check, so allySprite must be set while
				// the fighter is in this action.
				if (allySprite.action == 3) {
					game.setMusicEnabled(true);
					mode = 1;
				}
				if (skipBuffer) {
					setAction2(0x5e);
					setPosition(allySprite.posX, posY);
					game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0x5f:
				if (allySprite.action == 3) {
					game.setMusicEnabled(false);
					mode = 2;
				}
				if (skipBuffer) {
					setAction2(0x36);
					game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0x86:
				if (skipBuffer) {
					allySprite.setAction2(0);
					setAction2(0x88);
					game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0x87:
				if (skipBuffer) {
					setAction2(0x36);
					game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0xb9:
				if (skipBuffer) {
					setAction2(0x36);
					game.setMusicEnabled(true);
					mode = 1;
					return;
				}
				return;

			case 0xba:
				if (skipBuffer) {
					setAction2(0x36);
					game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0xca:
				// Mode and music can switch on subPhase alone, before skipBuffer ends the action.
				if (subPhase == 3) {
					mode = 1;
					game.setMusicEnabled(true);
				}
				if (skipBuffer) {
					setAction2(0xcc);
					game.setMusicEnabled(true);
					return;
				}
				return;

			case 0xcb:
				if (subPhase == 2) {
					mode = 2;
					game.setMusicEnabled(false);
				}
				if (skipBuffer) {
					setAction2(0x36);
					game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
					return;
				}
				return;

			case 0xcc:
				return;

			case 0xe4:
			case 0xe9:
				if (skipBuffer) {
					// 0xe4 and 0xe9 share this body, so the current action decides which follow-up
					// action starts when skipBuffer is set.
					if (action == 0xe9) {
						setAction2(0xea);
						break;
					}
					setAction2(0xe8);
				}
				break;

			case 0xe8:
			case 0xea:
				break;

			default:
				return;
		}
		// Show the overlay frame for the first 25 ticks
		if (counter++ < 25) {
			int frame = 0x4c;
			if (bonus >= 4) {
				frame = 0x44;
			}
			game.queueCommand(4, frame, posX - game.cameraX, posY - game.scrollY - 65 + 34, 65, 0, 1, 1);
		}
		// On every tick that reaches here, music is switched on, whether or not the overlay was
		// queued.
		game.setMusicEnabled(true);
	}

	private void tryStartCapture() {
		if (mode != 1) {
			return;
		}
		switch (action) {
			case -0x05:
			case 0x36:
			case 0x37:
			case 0x3a:
			case 0x56:
			case 0x5c:
				if (game.isKeyDown(1) || game.isTimerFull()) {
					tryEngage(false);
					return;
				} else if (game.isKeyDown(5)) {
					checkInteractions();
				}
				return;

			case -0x03:
			case 0x31:
			case 0x34:
				if (game.isKeyDown(1) || game.isTimerFull()) {
					tryEngage(false);
					return;
				} else if (game.isKeyDown(5)) {
					checkInteractions();
					return;
				} else if (game.isKeyDown(16)) {
					// Cycles activeItemSlot 0 → 3 → 9 → 8 → 0, skipping any slot whose count at
					// index 0 is zero. From 0, slot 3 takes priority, and if it cannot be aimed
					// nothing changes.
					if (activeItemSlot == 0 && counters[3][0] > 0) {
						if (counters[3][3] != -1) {
							activeItemSlot = 3;
							aimAngle = 0x37;
							if (Actor.moveTargetTo(posX + mirrorIfFlipped(bounds3[2]), posY + bounds3[1] / 2)) {
								setAction2(0x79);
								return;
							}
						}
					} else if (activeItemSlot == 0 && counters[9][0] > 0) {
						activeItemSlot = 9;
						return;
					} else if ((activeItemSlot == 0 || activeItemSlot == 9) && counters[8][0] > 0) {
						activeItemSlot = 8;
						return;
					} else if (activeItemSlot != 0) {
						activeItemSlot = 0;
						return;
					}
				} else {
					if (!tryLedgeClimb(0x31)) {
						chooseTransition(0x3c, 0x34, 0x31);
						return;
					}
				}
				return;

			case 0x5e:
			case 0x126:
				if (game.isKeyDown(1) || game.isTimerFull()) {
					tryEngage(false);
				}
				if (allySprite.state != 0x17 && allySprite.state != 30) {
					return;
				}
				if (allySprite.action == 0 || allySprite.action == 1) {
					if (game.isKeyDown(5)) {
						checkInteractions();
					}
				}
				return;

			case 0x88:
			case 0xcc:
				if (game.isKeyDown(1) || game.isTimerFull()) {
					tryEngage(false);
					return;
				} else if (game.isKeyDown(5)) {
					checkInteractions();
					return;
				}
				return;
		}
	}

	/**
	 * Returns mode without changing it, the same as peekMode.
	 */
	final int consumeMode() {
		return mode;
	}

	final int peekMode() {
		return mode;
	}

	final void resetState2() {
		choiceCount = 0;
	}

	/**
	 * True for any positive choiceCount, not only the values 1 and 2.
	 */
	final boolean reachedTargetX() {
		return choiceCount > 0;
	}

	final void setPendingAction(int v) {
		choiceCount = v;
	}


	/**
	 * choiceCount 1 always forces mode 3. Choice 2 keeps mode 1 and turns any other mode into 3.
	 */
	private boolean startPendingAction() {
		if (choiceCount == 1) {
			mode = 3;
			setAction2(0x9c);
			return true;
		}
		if (choiceCount == 2) {
			if (mode != 1) {
				mode = 3;
			}
			setAction2(0xaa);
			nextState = 50;
			return true;
		}
		return false;
	}


	private void updateMovement() {
		switch (action) {
			case 0x32:
			case 0x35:
				if (!tryLedgeClimb(0x32)) {
					if (game.isKeyJustPressed(3) || game.isKeyJustPressed(4)) {
						// Flips facing so that facingLeft ends up equal to whether key 3 was
						// tapped.
						if (facingLeft != game.isKeyTapped(3)) {
							facingLeft = !facingLeft;
						}
						setAction2(0x27);
					} else if (game.isKeyDown(13)) {
						facingLeft = true;
						setAction2(0x27);
					} else if (game.isKeyDown(15)) {
						facingLeft = false;
						setAction2(0x27);
					} else if (game.isKeyTapped(3) || game.isKeyTapped(4)) {
						if (facingLeft != game.isKeyTapped(3)) {
							facingLeft = !facingLeft;
						} else {
							setAction2(0x35);
						}
					} else if (action == 0x35) {
						setAction2(0x32);
					}
				}
				if (game.isKeyDown(1)) {
					if (allySprite != null && allySprite.state == 0x18) {
						// Breaking here leaves the switch, so the key-5 interaction check below is
						// also skipped.
						break;
					}
					if (allySprite == null) {
						// When several candidates qualify, the last one in enemies[] wins.
						for (int i = 0; i < Actor.enemyCount; i++) {
							Actor candidate = Actor.enemies[i];
							if (candidate.state == 0x12 || candidate.state == 0x11) {
								// The fighter's x must lie inside the candidate's area
								if (collidesWith(candidate) && posX > candidate.areaBounds[0] && posX < candidate.areaBounds[2]) {
									allySprite = candidate;
								}
							}
						}
					}
					if (allySprite != null) {
						if (mode == 3) {
							setAction2(0xac);
						} else if (mode == 1) {
							setAction2(0xad);
						}
						nextState = 50;
					}
				}
				if (game.isKeyDown(5)) {
					checkInteractions();
				}
				break;

			case 0x9b:
			case 0x9c:
				if (game.isKeyDown(5) && checkInteractions()) {
					break;
				}
				if (!tryLedgeClimb(0x9c)) {
					if (game.isKeyTapped(3) || game.isKeyTapped(4)) {
						if (game.isKeyTapped(3)) {
							facingLeft = true;
							// Forces the sign of velX to match the new facing while keeping its
							// magnitude.
							velX = -Math.abs(velX);
						} else if (game.isKeyTapped(4)) {
							facingLeft = false;
							velX = Math.abs(velX);
						}
						setAction2(0x9b);
					} else if (action == 0x9b) {
						setAction2(0x9c);
					}
				}
				if (game.isKeyDown(2)) {
					if (getTileAt(bounds3[2], 1) == -0x7d && getTileAt(bounds3[0], 1) == -0x7d) {
						setAction2(0xa8);
						nextState = 83;
						return;
					}
					break;
				}
				if (game.isKeyDown(1) && !tryPickUpSprite()) {
					// Traces 60 pixels upward from both lower corners of bounds3. Both traces must
					// return -0x7d.
					if (((Actor.traceProjectile(posX + bounds3[0], posY + bounds3[1], posX + bounds3[0], posY + bounds3[1] - 60, -0x7d) == -0x7d && Actor.traceProjectile(posX + bounds3[2], posY + bounds3[1], posX + bounds3[2], posY + bounds3[1] - 60, -0x7d) == -0x7d) || (Actor.traceProjectile(posX + bounds3[0], posY + bounds3[1], posX + bounds3[0], posY + bounds3[1] - 60, -0x7d) == -0x7d && Actor.traceProjectile(posX + bounds3[2], posY + bounds3[1], posX + bounds3[2], posY + bounds3[1] - 60, -0x7d) == -0x7d))) {
						fireX = posX;
						// Snaps cameraY to the centre of its 20-pixel cell, then lifts it by
						// bounds3[1]. For example, cameraY 47 gives 40 + 10 = 50.
						columnIndex = (Actor.cameraY / 0x14) * 0x14 + 0xa - bounds3[1];
						setAction2(0xa9);
						nextState = 83;
						break;
					}
					int column = findTileAlong(bounds3[0] - 5, bounds3[2] + 5, bounds3[1], 2, false);
					if (column != -1) {
						setAction2(0x46);
						nextState = -8;
						// Centres posX on the 20-wide tile. Column 47 gives 50, and fixedX becomes
						// 50 << 8 = 12800, so the 8-bit fixed-point copy stays in step with posX.
						posX = column / 0x14 * 0x14 + 0xa;
						fixedX = posX << 8;
					}
					return;
				}
				break;

			default:
				break;
		}
	}

	private void updateSwing() {
		if (attacking2) {
			if (game.isTimerFull()) {
				game.requestSound(4, 1);
				game.gridY = 0x45;
				game.subState = 5;
			} else {
				game.setMusicEnabled(true);
			}
		}
		// doubleJump is cleared on every call, then set again by attacking, an open overlay, or
		// the choice checks below.
		game.doubleJump = false;
		if (attacking) {
			game.doubleJump = true;
		}
		if (game.isAnyOverlayOpen()) {
			game.doubleJump = true;
		}
		if (choiceCount == 2) {
			allySprite = null;
			// A held pending actor leaves allySprite null and skips the search.
			if (pending != null) {
				return;
			}
			int count = 0;
			for (int i = 0; i < Actor.enemyCount; i++) {
				Actor candidate = Actor.enemies[i];
				if (candidate.state == 0x12 || candidate.state == 0x11 || candidate.state == 0x18) {
					if (collidesWith(candidate)) {
						count++;
						// The last colliding candidate is kept, and the containment test below
						// applies only when exactly one collides.
						allySprite = candidate;
					}
				}
			}
			if (count == 1) {
				// Drop the only candidate unless one area lies within the other
				if ((areaBounds[0] > allySprite.areaBounds[0] && areaBounds[2] >= allySprite.areaBounds[2]) || (areaBounds[0] <= allySprite.areaBounds[0] && areaBounds[2] < allySprite.areaBounds[2])) {
					allySprite = null;
				}
			}
			if (allySprite != null) {
				game.doubleJump = true;
			}
		} else if (choiceCount == 1) {
			companion = null;
			allySprite = null;
			for (int i = 0; i < Actor.enemyCount; i++) {
				Actor candidate = Actor.enemies[i];
				if ((candidate.state == 0x1b || candidate.state == 0x1c) && (candidate.action == 0 || candidate.action == 1 || candidate.action == 2 || candidate.action == 12 || candidate.action == 13 || candidate.action == 14)) {
					if (collidesWith(candidate)) {
						allySprite = candidate;
					}
				}
				// companion is searched independently of allySprite, so both can be set from the
				// same candidate.
				if (candidate.state == 0x1b && (candidate.action == 0 || candidate.action == 1 || candidate.action == 2 || candidate.action == 3 || candidate.action == 4 || candidate.action == 5)) {
					if (collidesWith(candidate)) {
						companion = candidate;
					}
				}
			}
			if (allySprite == null) {
				game.doubleJump = true;
			}
		}
	}

	private boolean tryPickUpSprite() {
		// Fail when already holding something
		if ((attached != null || blocker != null || pending != null || bombSprite != null || anchor2 != null) ? true : false) {
			return false;
		}
		for (int i = 0; i < Actor.enemyCount; i++) {
			Actor acct = Actor.enemies[i];
			if (acct.state != 0x3f) {
				continue;
			}
			acct.updateScreenBounds();
			if (collidesWith(acct)) {
				int key;
				// params[0] == 0 picks key 5, and any other value picks key 1.
				switch (acct.params[0]) {
					case 0:
						key = 5;
						break;
					default:
						key = 1;
						break;
				}
				if (game.isKeyDown(key) || game.isKeyDown(5)) {
					// Too far apart vertically
					int dy = acct.posY - posY;
					// Rejects the pickup when the vertical gap exceeds 10 pixels either way.
					if ((dy > 0 ? dy : -dy) > 10) {
						return false;
					}
					if (acct.phase == 2 || acct.phase == 1) {
						if (acct.findTileAlong(acct.bounds3[0], acct.bounds3[2], 0, 0x40, false) != -1) {
							return false;
						}
						if (acct.params[10] == 1 && game.isKeyDown(5)) {
							// && binds tighter than ||, so deaths == 1 is enough on its own when
							// the other two counts are positive.
							if (counters[9][0] > 0 && activeItemSlot == 9 && (game.dropCount <= 0 && game.bestScore <= 0 || game.deaths == 1)) {
								Actor target = Actor.sprites[acct.params[1]];
								// Centres on the target, then clamps the centre at least 160 in x
								// and 95 in y from the edges of enemyType[0] and enemyState[0].
								game.armor = target.posX + 0x28;
								game.stamina = target.posY + 0x30;
								game.armor = Math.min(game.enemyType[0] - 0xa0, Math.max(0xa0, game.armor));
								game.stamina = Math.min(game.enemyState[0] - 0x5f, Math.max(0x5f, game.stamina));
								// cropX..cropWidth spans 120 either side of armor - 160. It is
								// then held to the target's 280-wide column and 240-tall row, and
								// finally to 0..enemyType[0] - 320. For example, target.posX 600
								// gives armor 640 and a raw span of 360..600. The column starts at
								// 560, so the span becomes 560..600.
								game.cropX = game.armor - 0xa0 - 0x78;
								game.cropWidth = game.armor - 0xa0 + 0x78;
								game.cropY = game.stamina - 0x5f - 100;
								game.agility = game.stamina - 0x5f + 10;
								game.cropX = Math.max(target.posX / 0x118 * 0x118, game.cropX);
								game.cropWidth = Math.min(target.posX / 0x118 * 0x118 + 0x78, game.cropWidth);
								game.cropY = Math.max(target.posY / 0xf0 * 0xf0, game.cropY);
								game.cropX = Math.min(game.enemyType[0] - 0x140, Math.max(0, game.cropX));
								game.cropWidth = Math.min(game.enemyType[0] - 0x140, Math.max(0, game.cropWidth));
								game.cropY = Math.min(game.enemyState[0] - 0xbe, Math.max(0, game.cropY));
								game.agility = Math.min(game.enemyState[0] - 0xbe, Math.max(0, game.agility));
								// The pan anchor is kept inside the crop window, offset by half
								// the view, 160 by 95.
								game.anchorX = Math.min(game.cropWidth + 160, Math.max(game.cropX + 160, game.armor));
								game.anchorY = Math.min(game.agility + 95, Math.max(game.cropY + 95, game.stamina));
								int viewTop = game.anchorY - 95;
								int targetTop = target.posY - 0x4b;
								// Goes negative by how far the view top sits above the target top
								// minus 75. Otherwise it is 0.
								if (viewTop < targetTop) {
									game.inventoryCursor = viewTop - targetTop;
								} else {
									game.inventoryCursor = 0;
								}
								setAction2(0x118);
								nextState = 0x119;
								game.startCameraPan();
							}
							// Returns false even when the pan started, so callers go on to their
							// next check.
							return false;
						}
						if (game.isKeyDown(key)) {
							facingLeft = acct.posX < posX;
							attached = acct;
							attached.setAction(1);
							if (action == 0x9c || action == 0x9b) {
								// params[6] - 1 is passed through as startMoveTo's fourth
								// argument. Climbing actions 0x9b and 0x9c reuse 0x9b, and all
								// others use 40.
								startMoveTo(acct.posX, posY, 0x9b, acct.params[6] - 1, true);
							} else {
								startMoveTo(acct.posX, posY, 40, acct.params[6] - 1, true);
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	private void updateAlert() {
		int platformBeat = 0;
		if (weaponIndex == 2 && anchor != null) {
			setAction2(0xdb);
			platformBeat = 1;
		}
		if (platformBeat != 0) {
			return;
		}
		if (blockSprite != null) {
			return;
		}
		if (allySprite != null) {
			if ((allySprite.state == 0x13 || allySprite.state == 0x14) && mode == 1) {
				if ((areaBounds[2] > allySprite.bounds[2] || areaBounds[0] < allySprite.bounds[0])
						&& !collidesWith(allySprite)) {
					game.setMusicEnabled(false);
					mode = 2;
					allySprite = null;
				} else {
					tryStartCapture();
					if (attacking3) {
						return;
					}
					if (action != 0x36 || skipBuffer) {
						if (!tryLedgeClimb(0x36)) {
							chooseTransition(0x3b, 0x37, -5);
						}
					}
					return;
				}
			}
		}
		// Short-circuits: the first of pickup, pending action, fuse and catch to succeed ends the
		// tick. updateBehavior checks the pending action before the pickup.
		if (tryPickUpSprite() || startPendingAction() || tickFuse() || tryCatch()) {
			return;
		}
		if (action != 0x36 || skipBuffer) {
			if (tryStandOnLedge(-1)) {
				chooseTransition(0x3b, 0x37, -5);
			} else if (!game.autoTargetOff && findTarget(14, 0, 0) != -1) {
				chooseTransition(0x3b, 0x124, -5);
			} else {
				chooseTransition(0x3b, 40, -6);
			}
		}
		// Runs after the transition chosen above and can override it on the same tick.
		if (game.isKeyJustPressed(3) || game.isKeyJustPressed(4)) {
			chooseTransition(0x3b, 40, 0x36);
		}
		if (game.isKeyDown(2)) {
			if (attacking2) {
				return;
			}
			setAction2(0x33);
			nextState = -3;
			int column = findTileAlong(bounds3[0] - 5, bounds3[2] + 5, 1, 2, false);
			if (column == -1) {
				if (getTileAt(bounds3[2], 1) == -0x7d && getTileAt(bounds3[0], 1) == -0x7d) {
					setAction2(0x55);
					nextState = 83;
				}
			} else {
				column = (column / 0x14) * 0x14 + 0xa;
				// The mask leaves nothing only when the tile value lies in 0..63.
				if ((game.getTileAt(column, posY - 10) & 0xffffffc0) == 0) {
					setAction2(0x2);
					nextState = -8;
					posX = column;
					fixedX = posX << 8;
				}
			}
			return;
		} else if (handleKeyInput()) {
			return;
		} else if (game.isKeyDown(13)) {
			if (attacking2) {
				return;
			}
			// 0 only when the fighter is already facing left in action 0x3a and tile (0,0) is not
			// 5. That chooses nextState -3; otherwise 39 is used.
			int startRun = (facingLeft && action == 0x3a && getTileAt(0, 0) != 5) ? 0 : 1;
			facingLeft = true;
			setAction2(0x33);
			if (startRun == 0) {
				nextState = -3;
			} else {
				nextState = 39;
			}
		} else if (game.isKeyDown(15)) {
			if (attacking2) {
				return;
			}
			int startRun = (!facingLeft && action == 0x3a && getTileAt(0, 0) != 5) ? 0 : 1;
			facingLeft = false;
			setAction2(0x33);
			if (startRun == 0) {
				nextState = -3;
			} else {
				nextState = 39;
			}
		} else if (game.isKeyDown(16)) {
			// hitCount 6 or exitCode 1 blocks item switching entirely.
			if (attacking2 || hitCount == 6 || game.exitCode == 1) {
				return;
			}
			// Here a slot-3 entry of -1 falls through to slot 9. In the other handlers, slot 0
			// with slot-3 items stays put.
			if (activeItemSlot == 0 && counters[3][0] > 0 && counters[3][3] != -1) {
				activeItemSlot = 3;
				aimAngle = -0x1e;
				if (Actor.moveTargetTo(posX + mirrorIfFlipped(bounds3[2]), posY + bounds3[1] / 2)) {
					setAction2(0x78);
					return;
				}
			} else if (activeItemSlot == 0 && counters[9][0] > 0) {
				activeItemSlot = 9;
				setAction2(0x36);
				return;
			} else if ((activeItemSlot == 0 || activeItemSlot == 9) && counters[8][0] > 0) {
				activeItemSlot = 8;
				return;
			} else if (activeItemSlot != 0) {
				activeItemSlot = 0;
				setAction2(0x36);
				return;
			}
		} else if (game.isKeyDown(5) || (weaponIndex == 6 && game.isKeyActive(5) && animAction == 0x2a)) {
			if (hitCount == 6) {
				return;
			}
			if (checkInteractions()) {
				return;
			}
			if (!attacking2) {
				if (tryStartChase()) {
					return;
				}
				if (tryFallbackMove(0x36)) {
					return;
				}
			}
			if (!attacking2 && counters[weaponIndex][0] > 0) {
				aimAngle = 90;
				clearFlag(0x36);
			}
		} else if (game.isKeyDown(6)) {
			if (attacking2 || hitCount == 6) {
				return;
			}
			// Weapon 8 cannot be used with key 6, and nothing happens without ammo in
			// counters[weaponIndex][0].
			if (counters[weaponIndex][0] > 0 && weaponIndex != 8) {
				aimAngle = 90;
				setAction2(77);
				nextState = 0;
			}
		} else if (game.isKeyDown(17)) {
			slideUntilBlocked(-1);
			return;
		}
	}


	private void updateBehavior() {
		if (startPendingAction()) {
			return;
		}
		if (tryPickUpSprite()) {
			return;
		}
		if (allySprite != null) {
			if ((allySprite.state == 0x16 || allySprite.state == 0x10 || allySprite.state == 0x15) && mode == 1) {
				tryStartCapture();
				return;
			}
		}
		if (game.isKeyJustPressed(3) || game.isKeyJustPressed(4)) {
			chooseTransition(60, 39, 0x31);
		} else {
			if (!tryLedgeClimb(0x31) || hitCount == 6) {
				chooseTransition(60, 0x34, 0x31);
			}
		}
		if (game.isKeyDown(7)) {
			boolean wasFacingLeft = facingLeft;
			facingLeft = true;
			if (checkClearance()) {
				if (findLedge()) {
					setAction2(0x3e);
					nextState = 48;
				} else if (wasFacingLeft && action == 0x31 && getTileAt(0, 0) != 5) {
					setAction2(0x3a);
				} else {
					setAction2(0x36);
					nextState = 0xc2;
				}
			}
		} else if (game.isKeyDown(9)) {
			boolean wasFacingLeft = facingLeft;
			facingLeft = false;
			if (checkClearance()) {
				if (findLedge()) {
					setAction2(0x3e);
					nextState = 48;
				} else if (wasFacingLeft || action != 0x31 || getTileAt(0, 0) == 5) {
					setAction2(0x36);
					nextState = 0xc2;
				} else {
					setAction2(0x3a);
				}
			}
		} else if (game.isKeyTapped(13)) {
			facingLeft = true;
			setAction2(0x27);
			nextState = -3;
		} else if (game.isKeyTapped(15)) {
			facingLeft = false;
			setAction2(0x27);
			nextState = -3;
		} else if (game.isKeyDown(1)) {
			tryInteract();
			checkClearance();
		} else if (game.isKeyDown(2)) {
			int column = findTileAlong(bounds3[0] - 5, bounds3[2] + 5, 1, 2, false);
			if (column == -1) {
				// Falls to action 0x55 below only when both lower tiles read -0x7d.
				if (getTileAt(bounds3[2], 1) != -0x7d || getTileAt(bounds3[0], 1) != -0x7d) {
					boolean blocked;
					// Both lower tiles have bit 0x40 set. The fighter then tries to step toward a
					// side whose neighbouring tile value is 0..63, and returns if neither side
					// qualifies.
					if (((getTileAt(bounds3[2], 1) & 0x40) != 0) && ((getTileAt(bounds3[0], 1) & 0x40) != 0)) {
						blocked = true;
						if (((getTileAtFacing(0x14, 1, false) & 0x40) != 0) && ((getTileAtFacing(-0x14, 1, false) & 0x40) == 0)) {
							if ((getTileAtFacing(-0x14, 1, false) & 0xffffffc0) == 0) {
								facingLeft = true;
								blocked = false;
							}
						} else if ((getTileAtFacing(0x14, 1, false) & 0xffffffc0) == 0) {
							facingLeft = false;
							blocked = false;
						}
						if (blocked) {
							return;
						} else if (facingLeft) {
							moveToPrevTile(true);
						} else {
							snapForward(true);
						}
						setPosition(posX, posY);
						if ((getTileAt(bounds3[2] + 1, 0) & 0xffffffc0) != 0) {
							return;
						} else {
							if ((getTileAt(bounds3[2] + 1, 41) & 0xffffffc0) == 0 || (getTileAt(bounds3[2] + 1, 40) & 0xffffffc0) != 0) {
								setAction2(0x45);
								nextState = 31;
							} else {
								setAction2(0x2d);
								nextState = 54;
							}
							return;
						}
					} else {
						tryLedgeGrab(false);
						return;
					}
				}
				setAction2(0x55);
				nextState = 83;
				return;
			}
			column = (column / 0x14) * 0x14 + 0xa;
			if ((game.getTileAt(column, posY - 10) & 0xffffffc0) == 0) {
				setAction2(0x2);
				nextState = -8;
				posX = column;
				fixedX = posX << 8;
			}
		} else if (game.isKeyDown(16)) {
			if (attacking2 || hitCount == 6) {
				return;
			}
			if (activeItemSlot == 0 && counters[3][0] > 0) {
				if (counters[3][3] != -1) {
					activeItemSlot = 3;
					aimAngle = 0x37;
					if (Actor.moveTargetTo(posX + mirrorIfFlipped(bounds3[2]), posY + bounds3[1] / 2)) {
						setAction2(0x79);
						return;
					}
				}
			} else if (activeItemSlot == 0 && counters[9][0] > 0) {
				activeItemSlot = 9;
				return;
			} else if ((activeItemSlot == 0 || activeItemSlot == 9) && counters[8][0] > 0) {
				activeItemSlot = 8;
				return;
			} else if (activeItemSlot != 0) {
				activeItemSlot = 0;
				return;
			} else {
				return;
			}
		} else if (game.isKeyDown(5) || (weaponIndex == 6 && game.isKeyActive(5) && animAction == 0x49)) {
			if (hitCount == 6) {
				return;
			}
			if (checkInteractions()) {
				return;
			} else if (tryStartChase()) {
				return;
			} else if (tryFallbackMove(0x31)) {
				return;
			}
			if (counters[weaponIndex][0] > 0) {
				aimAngle = 90;
				clearFlag(0x31);
			}
		} else if (game.isKeyDown(6)) {
			if (attacking2 || hitCount == 6) {
				return;
			}
			if (counters[weaponIndex][0] > 0 && weaponIndex != 8) {
				aimAngle = 90;
				setAction2(78);
				nextState = 74;
			}
		} else if (game.isKeyDown(17)) {
			slideUntilBlocked(-1);
			return;
		}
	}

	/**
	 * The set of actions that count as jumping. Callers rely on exactly these five values.
	 */
	final boolean isJumpState() {
		return action == 0x33 || action == -3 || action == 0x34 || action == 60 || action == 0x31;
	}

}
