/**
 * Each actor's per-frame behaviour is chosen by state in updateAi. The actor lists, counts and
 * player are shared through static fields.
 */
class Actor {
   int typeId;
   int subType;
   private boolean initialized;
   private static int frameCounter;
   static int totalCount;
   static Actor[] sprites;
   private static short[][] frameTable;
   static Actor[] enemies;
   static int enemyCount;
   static Actor[] enemies2;
   static int spawnCount;
   private static Actor[] projectiles;
   private static int layer10Count;
   private static Actor[] items;
   private static Actor[] effects;
   private static int cameraX2;
   private static Actor[] bullets;
   private static int dropCount;
   private static Actor[] bullets2;
   private static byte[] flagTable;
   private static byte[] animTable;
   private static byte[] frameDataC;
   static Fighter player;
   private static int dataWidth = 9;
   int index;
   int state;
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
   private int holdTimer;
   int targetIndex = -1;
   int[] bounds2 = new int[4];
   boolean acted;
   int statusFlags;
   boolean active2;
   boolean visible = true;
   int phase;
   int variant;
   boolean dead;
   int homeX;
   int homeY;
   int counter;
   private int animIndex;
   private int delayCount = 0;
   int collisionFlags;
   int[] bounds3 = new int[4];
   int[] areaBounds = new int[4];
   private static int[][] directionTable = {{0, 15, 12}, {1, 16, 13}};
   private int activeSlot;
   private int animEnd;
   private static int[][] edgeTable = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
   boolean captured = false;
   int parentId = -1;
   int childId = -1;
   int targetX2;
   int targetY;
   private int distance;
   int spawnDelay;
   int ownerId = -1;
   private int allyTargetId;
   static int lastX;
   static int lastY;
   static int lastState;
   private boolean paused = false;
   private static int[] capturedIds = new int[10];
   private static int capturedCount;
   private int attackTimer;
   private static int[] stepTable = {0, 6, 3, 6, 5, 6, 6, 6};
   private int cooldown;
   private int stepCount;

   /**
    * Runs once per frame: advances the animation, applies a pending action, then runs the
    * behaviour for this state.
    */
   void updateAi() {
      this.advanceFrame();
      // A pending action is applied only once active2 is set. -1 means nothing is pending.
      if (this.nextState != -1 && this.active2) {
         this.setAction2(this.nextState);
         this.nextState = -1;
      }

      switch (this.state) {
         case 4:
            this.tryStartCapture();
            return;
         case 5:
            this.updateRetreat();
            return;
         case 6: {
            if (Fighter.cameraEnabled) {
               int px = player.posX;
               int py = player.posY;
               // Inclusive on all four edges: a player exactly on the border counts as inside.
               if (this.bounds[2] >= px && this.bounds[0] <= px && this.bounds[3] >= py && this.bounds[1] <= py) {
                  int left = this.bounds[0];
                  int top = this.bounds[1];
                  // Right and bottom are stored reduced by 320 and 190, so bounds right 1000 gives
                  // 680.
                  int right = this.bounds[2] - 320;
                  int bottom = this.bounds[3] - 190;
                  int flag = this.params[0];
                  Game.ammo = left;
                  Game.boundRight = right;
                  Game.boundBottom = bottom;
                  Game.boundTop = top;
                  Game.focusOffset = flag;
                  Fighter.soundEnabled = false;
               }
            }

            return;
         }
         case 7:
            return;
         case 10:
         case 11:
            if (this.variant == 1) {
               this.setDelay(70);
            }

            switch (this.phase) {
               case 2:
                  if (this.isNearScreen(Game.cameraX2, Game.scrollY, 20)) {
                     this.setAction2(0);
                     // Before the move, facing flips if the tile 8 pixels past the right edge of
                     // bounds3, at its vertical middle, has any bit above the low six set.
                     if ((this.getTileAt(this.bounds3[2] + 8, (this.bounds3[1] + this.bounds3[3]) / 2) & -64) != 0) {
                        this.facingLeft = !this.facingLeft;
                     }

                     this.velX = (this.facingLeft ? -1 : 1) * 3600;
                     break;
                  }

                  // Outside the 20 pixel screen margin the actor marks itself acted and resets
                  // instead of moving.
                  this.acted = true;
                  this.resetState2();
                  break;
               default:
                  this.resetPhase();
                  break;
            }

            this.moveWithCollision();
            return;
         case 12:
            this.updateBehavior3();
            return;
         case 14:
         case 15:
         case 16:
         case 19:
         case 20:
         case 22:
         case 29:
            switch (this.phase) {
               case 0:
                  if (rectsOverlap(player.areaBounds, this.bounds)) {
                     this.setAction2(1);
                     return;
                  }

                  this.setAction2(0);
                  break;
               default:
                  break;
            }

            return;
         case 21:
            switch (this.phase) {
               case 0:
                  if (rectsOverlap(player.areaBounds, this.bounds)) {
                     this.setAction2(1);
                  } else {
                     this.setAction2(0);
                  }
                  return;
               case 1:
                  switch (this.action) {
                     case 0:
                     case 2:
                        if (this.nextState != -1 && this.active2) {
                           this.setAction2(this.nextState);
                           this.nextState = -1;
                           return;
                        }

                        if (this.nextState == -1 && this.active2) {
                           this.setAction2(0);
                        }
                        return;
                     default:
                        return;
                  }
               default:
                  break;
            }

            return;
         case 23:
         case 25:
         case 26:
         case 30:
            switch (this.phase) {
               case 0:
                  if (rectsOverlap(player.areaBounds, this.bounds)) {
                     this.setAction2(1);
                     return;
                  }

                  this.setAction2(0);
                  return;
               case 1:
                  switch (this.action) {
                     case 2:
                     case 3:
                     case 5:
                        if (this.nextState != -1 && this.active2) {
                           this.setAction2(this.nextState);
                           this.nextState = -1;
                           return;
                        }

                        if (this.nextState == -1 && this.active2) {
                           this.setAction2(0);
                        }
                        return;
                     default:
                        return;
                  }
               default:
                  break;
            }

            return;
         case 46:
            this.updateHunt();
            return;
         case 47: {
            // The action's row in directionTable picks the branch. On trigger the action becomes
            // the same column of row 1, for example 15 becomes 16, and notifyNeighbors is called.
            switch (findRowOf(this.action, directionTable)) {
               case 0:
                  boolean triggered = rectsOverlap(player.areaBounds, this.bounds) || this.acted;
                  if (triggered) {
                     this.setAction2(directionTable[1][findColumnOf(this.action, directionTable)]);
                     this.notifyNeighbors(60, 2);
                  }
                  break;
               case 1:
                  if (this.active2) {
                     this.clearFlag(-2147483644);
                     this.setFlag(-2147483646);
                     this.clearFlag(-2147483640);
                  }
                  break;
               default:
                  break;
            }

            // Checked every frame in any row: a ready actor touching the player on side 2 marks
            // the goal and the cleared state.
            if (this.isReady() && this.contactSide(player, 2) != -1) {
               player.goalReached = true;
               Game.setCleared(true);
            }

            return;
         }
         case 48:
         case 49:
            this.updateAttack();
            return;
         case 52:
            switch (this.phase) {
               case 0: {
                  boolean canCapture = false;
                  // capturedCount is reset only here, so phase 3 releases exactly the actors
                  // collected on the frame this phase ended.
                  capturedCount = 0;
                  // allyTargetId -1 captures with no check. The player's index needs the player
                  // colliding, within 10 pixels horizontally, stunned and not attacking3. Any
                  // other id needs that sprite stunned; if it is not, the target falls back to the
                  // player while the timer allows it.
                  if (this.allyTargetId == -1) {
                     canCapture = true;
                  } else if (this.allyTargetId == ((Actor) player).index) {
                     if (this.collidesWith(player) && Math.abs(this.posX - player.posX) < 10 && player.isStunned() && !player.attacking3
                        && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                        canCapture = true;
                     }
                  } else {
                     Actor target = sprites[this.allyTargetId];
                     if (!target.isStunned()) {
                        if (!Game.isTimerRunning() || countTargets(1) == 0) {
                           this.allyTargetId = ((Actor) player).index;
                        }
                     } else if (this.collidesWith(target) && Math.abs(this.posX - target.posX) < 10 && !((Enemy) target).isAttacking() && !player.attacking3) {
                        canCapture = true;
                     }
                  }

                  if (canCapture) {
                     // A second stunned-state enemy that overlaps, is not attacking and is not the
                     // chosen target blocks the whole capture for this frame.
                     for (int i = 0; i < enemyCount; i++) {
                        Actor otherEnemy = enemies[i];
                        if (otherEnemy.state == 9 && this.collidesWith(otherEnemy) && !((Enemy) otherEnemy).isAttacking() && this.allyTargetId != otherEnemy.index) {
                           canCapture = false;
                           break;
                        }
                     }
                  }

                  if (canCapture) {
                     if (this.collidesWith(player) && Math.abs(this.posX - player.posX) < 10) {
                        capturedIds[capturedCount++] = ((Actor) player).index;
                        player.captured = true;
                        player.visible = false;
                        player.velX = 0;
                        player.setAction2(107);
                        player.facingLeft = !this.facingLeft;
                        player.setPosition(this.posX, this.posY - 20);
                        player.slideToCenter();
                     }

                     if (player.action == 110 || player.action == 112) {
                        capturedIds[capturedCount++] = ((Actor) player).index;
                        player.captured = true;
                        player.visible = false;
                     }

                     for (int i = 0; i < enemyCount; i++) {
                        Actor capture = enemies[i];
                        if (capture.state == 9 && this.collidesWith(capture)) {
                           if (Math.abs(this.posX - capture.posX) >= 10) {
                              // Enemies 10 or more pixels away are put 60 pixels on the side
                              // opposite this actor's facing and 20 up, then dropped to the
                              // ground. Closer ones are taken in and hidden.
                              capture.setPosition(this.posX - (this.facingLeft ? -60 : 60), this.posY - 20);

                              // drop the enemy until it stands on ground
                              for (int y = capture.bounds3[0] + capture.bounds3[2] >> 1;
                                    capture.getTileAtFacing(y, 1, true) != -127 && (capture.getTileAt(y, 1) != 2 || capture.getTileAt(y, 0) != 0 && capture.getTileAt(y, 0) != 16);
                                    capture.posY++
                              ) {
                              }

                              // The drop loop changed only posY, so the fixed-point copies (pixel
                              // << 8, for example 100 becomes 25600) are rebuilt to match the new
                              // pixel position.
                              capture.fixedX = capture.posX << 8;
                              capture.fixedY = capture.posY << 8;
                           } else {
                              capturedIds[capturedCount++] = capture.index;
                              capture.setPosition(this.posX, this.posY - 5);
                              capture.captured = true;
                              capture.visible = false;
                           }

                           if (capture.isStunned()) {
                              capture.velX = 0;
                              capture.setAction2(0);
                              capture.facingLeft = !this.facingLeft;
                           }
                        }
                     }

                     // A column of tiles on the facing side is flagged 64: one tile per 20 pixels
                     // of height plus one, so a 60 pixel tall box marks 4 tiles. Phase 3 clears a
                     // fixed 5 tiles starting 100 above posY.
                     Game.setTileFlags(
                        this.posX - (this.facingLeft ? -20 : 20),
                        this.homeY - this.posY + this.bounds[1],
                        (this.bounds[3] - this.bounds[1]) / 20 + 1,
                        1,
                        (byte)64
                     );
                     this.setAction(1);
                     this.updateFollowers();
                  }
                  break;
               }
               case 1:
                  // The pre-increment means counter must pass 15 before the actor moves on to
                  // phase 2.
                  if (++this.counter > 15) {
                     this.setAction(2);
                  }
                  break;
               case 2:
                  this.updateFollowers();
                  // Within 5 pixels of the target the position snaps exactly onto it, and only
                  // then is the player's captured flag cleared.
                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.setPosition(this.targetX2, this.targetY);
                     player.captured = false;
                     this.setAction(3);
                  }
                  break;
               case 3:
                  if (this.active2 && this.action == 2) {
                     this.setAction2(1);
                     if (player.action == 107) {
                        player.setAction2(54);
                     }

                     for (int i = 0; i < capturedCount; i++) {
                        if (capturedIds[i] != -1) {
                           Actor capture = sprites[capturedIds[i]];
                           capture.captured = false;
                           capture.visible = true;
                        }
                     }

                     Game.setTileFlags(this.posX - (this.facingLeft ? -20 : 20), this.posY - 100, 5, 1, (byte)0);
                  }

                  if (this.action == 1) {
                     boolean allReleased = true;

                     for (int i = 0; i < capturedCount; i++) {
                        // Release completes only when no captured actor still overlaps this one
                        // while stunned. Entries of -1 are skipped.
                        if (capturedIds[i] != -1 && this.collidesWith(sprites[capturedIds[i]]) && sprites[capturedIds[i]].isStunned()) {
                           allReleased = false;
                           break;
                        }
                     }

                     if (allReleased) {
                        this.setAction(0);
                        this.resetPhase();
                        // With no further target the actor goes to action 4, and a player still
                        // held in action 107 is returned to 54.
                        if (this.findTargetIndex() == -1) {
                           if (player.action == 107) {
                              player.setAction2(54);
                           }

                           this.setAction(4);
                        }
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 54:
         case 55:
            this.updateScreenBounds();
            this.fillOffsetBounds();
            switch (this.phase) {
               case 1:
                  if (this.active2) {
                     for (int i = 0; i < enemyCount; i++) {
                        Actor enemy = enemies[i];
                        // Only states 56 and 78 receive the interaction, and only on the frame
                        // active2 is set.
                        if (enemy.state == 56 || enemy.state == 78) {
                           enemy.onInteract(this, 39, 110);
                        }
                     }

                     this.setAction2(2);
                     this.setAction(2);
                     this.acted = true;
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 56:
            this.updateScreenBounds();
            switch (this.phase) {
               case 0:
                  if (this.action == 1) {
                     this.onInteract(this, 39, 110);
                  }
                  break;
               case 1:
                  if (this.collidesWith(player)) {
                     player.onInteract(this, 48, -1);
                     this.setAction(2);
                  }

                  for (int i = 0; i < enemyCount; i++) {
                     Actor enemy = enemies[i];
                     if (enemy.state == 9 && this.collidesWith(enemy)) {
                        enemy.onInteract(this, 40, 110);
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 57:
            this.resetLists();
            return;
         case 58:
            switch (this.phase) {
               case -1:
                  // Rise-in: each frame counter drops by one and the actor moves up by the new
                  // value, so from counter 5 it rises 4+3+2+1+0 = 10 pixels before switching to
                  // action 0.
                  if (this.counter > 0) {
                     this.counter--;
                     this.setPosition(this.posX, this.posY - this.counter);
                     if (this.counter == 0) {
                        this.setAction(0);
                     }
                  }
                  break;
               case 0:
                  // Pickup rule matches state 77: given only when counters[9][0] is 0, recording
                  // this index in counters[9][3]. Otherwise the item just switches action.
                  if (this.action == 2 && player.counters[9][0] == 0 && (this.collidesWith(player) || this.counter == 0)) {
                     if (this.hasFlag(-2147483640)) {
                        Game.queueCommand(14, 85, 0, 0, 0, 0, 27, 1);
                        Game.playSfx(13);
                     }

                     player.counters[9][3] = this.index;
                     player.counters[9][0] = 1;
                     this.setAction2(3);
                     this.setAction(1);
                     this.acted = true;
                  } else if (player.counters[9][0] > 0 && this.action == 2) {
                     this.setAction2(3);
                     this.setAction(1);
                     this.acted = true;
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 63:
            switch (this.phase) {
               case 1:
                  this.setAction2(0);
                  break;
               case 2:
                  if (this.action == 0) {
                     this.setAction(1);
                  }
                  break;
               case 3:
                  if (this.action == this.params[3]) {
                     if (this.nextState != -1 && this.active2) {
                        this.setAction2(this.nextState);
                        this.nextState = -1;
                     }
                  } else if (this.nextState == -1 && this.active2) {
                     this.setAction2(0);
                     this.setAction(1);
                  }
               default:
                  break;
            }

            return;
         case 68: {
            // Fixed positions from before this frame's movement; their difference after
            // moveWithCollision is the distance riding enemies are carried.
            int oldX = this.fixedX;
            int oldY = this.fixedY;
            this.updateScreenBounds();
            this.fillOffsetBounds();
            switch (this.phase) {
               case 0:
                  // A grab starts only when this block overlaps at offset 2 and the player either
                  // has no blocker, or has another blocker that is not in offset-2-only contact.
                  if (player.blocker != null && (player.blocker == this || player.blocker.collidesWithOffset(2) && !player.blocker.collidesWithOffset(1))
                     || !this.collidesWithOffset(2)) {
                     break;
                  }

                  player.startGrab(this);
                  this.setAction(1);
                  break;
               case 1:
                  if (player.blocker == this) {
                     if (!this.collidesWithOffset(2)) {
                        this.setAction(0);
                     } else {
                        this.velX = 0;
                        if (player.action == 192) {
                           this.setAction(8);
                        }
                     }
                  } else {
                     this.phase = 0;
                  }
                  break;
               case 2:
                  this.velX = 0;
                  if (player.action == 30 || player.action == 27) {
                     this.setAction(2);
                  } else {
                     this.setAction(3);
                  }
                  break;
               case 4:
                  // Counts down one per frame, queueing the command with the remaining count, then
                  // goes on to phase 5.
                  Game.queueCommand(6, this.posX - Game.cameraX2, this.posY - Game.scrollY, 30, this.counter, 0, 1, 1);
                  this.counter--;
                  if (this.counter == 0) {
                     this.setAction(5);
                  }
                  break;
               case 5:
                  if (this.collidesWith(player)) {
                     player.onInteract(this, 35, 100);
                  }

                  for (int i = 0; i < enemyCount; i++) {
                     Actor enemy = enemies[i];
                     if (enemy.state == 9
                        && this.posX + this.bounds2[0] < enemy.posX + enemy.bounds3[2]
                        && this.posX + this.bounds2[2] > enemy.posX + enemy.bounds3[0]
                        && this.posY + this.bounds2[1] < enemy.posY + enemy.bounds3[3]
                        && this.posY + this.bounds2[3] + 40 > enemy.posY + enemy.bounds3[1]) {
                        enemy.onInteract(this, 35, 100);
                     }
                  }

                  // Bit 0 is set once, only while the low byte of statusFlags is still zero and
                  // the block is below Game.textOffset (when that is positive).
                  if (Game.textOffset > 0 && this.posY > Game.textOffset && (this.statusFlags & 255) == 0) {
                     this.statusFlags |= 1;
                  }

                  // The low byte of flags chooses the action pair on landing. Bit 256 is added
                  // only on the tile 6 landing.
                  if (this.getTileAtFacing(0, this.bounds2[3] + 1, true) == 6 && this.getTileAtFacing(0, this.bounds2[1] + 1, true) == 6) {
                     if ((this.flags & 255) == 2) {
                        this.flags |= 256;
                        this.setAction2(6);
                        this.nextState = 8;
                     } else if ((this.flags & 255) == 1) {
                        this.flags |= 256;
                        this.setAction2(5);
                        this.nextState = 7;
                     }

                     this.snapToGrid();
                     this.setAction(3);
                  } else if ((this.getTileAtFacing(0, 1, true) & -64) != 0) {
                     if ((this.flags & 255) == 3) {
                        this.setAction2(11);
                        this.nextState = 12;
                     } else if ((this.flags & 255) == 2) {
                        this.setAction2(4);
                        this.nextState = 1;
                     } else if ((this.flags & 255) == 4) {
                        this.setAction2(22);
                        this.nextState = 19;
                     } else if ((this.flags & 255) == 1) {
                        this.setAction2(10);
                        this.nextState = 0;
                     }

                     this.snapToGrid();
                     Game.dropFlag = -5;
                     this.clearFlag(-2147483644);
                     this.setAction(3);
                  }
                  break;
               case 6:
                  if (this.collidesWithOffset(1)) {
                     player.attachBlocker(this);
                  } else if (player.blocker == this) {
                     player.blocker = null;
                  }

                  // Within 5 pixels of the target, distance is reset and the block moves on to
                  // phase 7.
                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.distance = 0;
                     this.setAction(7);
                  }
                  break;
               case 8:
                  // An edge drop takes priority. Otherwise phase 3 follows once walking is allowed
                  // toward the player, or after counter reaches 6.
                  if (this.checkEdgeDrop()) {
                     this.setAction(5);
                  } else if (this.canWalkFrom(
                     player.posX > this.posX ? 1 : (player.posX < this.posX ? -1 : 0),
                     this.velX > 0 ? 1 : (this.velX < 0 ? -1 : 0)
                  )) {
                     this.setAction(3);
                  } else if (++this.counter >= 6) {
                     this.setAction(3);
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();

            // carry enemies that stand on this block
            for (int i = 0; i < enemyCount; i++) {
               Actor enemy = enemies[i];
               if (enemy.state == 9 && ((Enemy)enemy).prey == this) {
                  // Carried by the same fixed-point delta the block moved: a block going from 2560
                  // to 2816 moves each riding enemy 256, that is 1 pixel.
                  enemy.setFixedPosition(enemy.fixedX + (this.fixedX - oldX), enemy.fixedY + (this.fixedY - oldY));
               }
            }

            return;
         }
         case 71:
            if (this.activeSlot == -1) {
               this.activeSlot = this.evaluateTrigger(this.params[1], this.params[0], this.params[4]);
            }

            if (this.animEnd == -1) {
               this.animEnd = this.evaluateTrigger(this.params[3], this.params[2], this.params[6]);
            }

            // Both slots must be armed together: if only one evaluateTrigger call produced a
            // delay, both go back to -1 and are re-evaluated next frame.
            if (this.activeSlot == -1 && this.animEnd != -1 || this.activeSlot != -1 && this.animEnd == -1) {
               this.activeSlot = this.animEnd = -1;
            }

            // Each slot counts down once per frame, fires its activation at 0 and is then parked
            // at -2. A slot armed with 2 fires on the third frame. Once both are -2 this actor
            // marks itself with phase2 = 4.
            if (this.activeSlot != -1 && this.animEnd != -1) {
               if (this.activeSlot == 0) {
                  if (this.params[5] >= 0) {
                     Actor slotSprite = sprites[this.params[5]];
                     slotSprite.activate(this.params[8], this);
                  }

                  this.activeSlot = -2;
               } else if (this.activeSlot != -2) {
                  this.activeSlot--;
               }

               if (this.animEnd == 0) {
                  if (this.params[7] >= 0) {
                     Actor slotSprite = sprites[this.params[7]];
                     slotSprite.activate(this.params[9], this);
                  }

                  this.animEnd = -2;
               } else if (this.animEnd != -2) {
                  this.animEnd--;
               }

               if (this.activeSlot == -2 && this.animEnd == -2) {
                  this.phase2 = 4;
                  this.clearFlag(-2147483644);
               }
            }

            return;
         case 73:
            switch (this.phase) {
               case -1:
                  // Same rise-in as the state 58 item: the total climb is the sum of counter-1
                  // down to 0.
                  if (this.counter > 0) {
                     this.counter--;
                     this.setPosition(this.posX, this.posY - this.counter);
                     if (this.counter == 0) {
                        this.setAction(0);
                     }
                  }
                  break;
               case 0:
               case 3: {
                  int counterIndex = -1;
                  if (this.action == 0) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setAction(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setAction2(2);
                        this.setAction(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (player.counters[1][0] == 0) {
                           player.weaponIndex = 1;
                        }

                        // This test reads counters[1][0] before the += below, so the message
                        // choice and the weaponIndex switch see the count from before the pickup.
                        if (Game.cheatState == 0 && this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, player.counters[1][0] == 0 ? 81 : 87, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        counterIndex = 1;
                        player.counters[1][0] += 10;
                        player.counters[1][1] = 320;
                     }
                  } else if (this.action == 5) {
                     if (this.collidesWith(player)) {
                        counterIndex = 2;
                        player.weaponIndex = 2;
                        player.counters[player.weaponIndex][0] += 10;
                        player.counters[player.weaponIndex][1] = 320;
                        this.setAction2(2);
                        this.setAction(1);
                        if (this.params[0] != -1) {
                           player.anchor = sprites[this.params[0]];
                        }

                        if (this.params[1] != -1) {
                           player.companionSprite = sprites[this.params[1]];
                        }

                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        Game.queueCommand(14, 75, 0, 0, 0, 0, 27, 1);
                        Game.playSfx(13);
                     }
                  } else if (this.action == 1) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY - 20);
                        this.setAction(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        // Capped so cameraTargetX never goes past 6 from these pickups.
                        if (Game.cameraTargetX < 6) {
                           Game.cameraTargetX++;
                        }

                        this.setAction2(2);
                        this.setAction(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, 172, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }
                     }
                  } else if (this.action == 3) {
                     // When counter reaches 0 the game state changes even without player contact.
                     // Contact while the player is in action 98 starts the puzzle instead.
                     this.counter--;
                     if (this.counter == 0) {
                        this.counter = 0;
                        Game.gridY = 70;
                        Game.subState = 5;
                        Game.requestSound(4, 1);
                     } else if (player.action == 98 && this.collidesWith(player)) {
                        player.nextState = 54;
                        Game.startPuzzle(2, 0);
                        this.setAction(2);
                        if (this.params[0] != -1) {
                           if (sprites[this.params[0]].params[0] == 1) {
                              Game.flagBytes[49] = 1;
                           } else {
                              Game.flagBytes[49] = 0;
                           }
                        }
                     }
                  } else if (this.action == 8) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setAction(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        counterIndex = 8;
                        player.counters[8][0]++;
                        this.setAction2(2);
                        this.setAction(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, 86, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }
                     }
                  } else if (this.action == 9) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setAction(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setAction2(2);
                        this.setAction(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (player.counters[6][0] == 0) {
                           player.weaponIndex = 6;
                        }

                        if (Game.cheatState == 0 && this.hasFlag(-2147483640)) {
                           // The message id is chosen on the pre-pickup count; the addition comes
                           // after, so these lines must stay above it.
                           Game.queueCommand(14, player.counters[6][0] == 0 ? 82 : 88, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        counterIndex = 6;
                        player.counters[6][0] += 30;
                        player.counters[6][1] = 320;
                     }
                  } else if (this.action == 10) {
                     if (this.params[0] != -1 && this.phase == 0) {
                        Actor source = sprites[this.params[0]];
                        this.setPosition(source.posX, source.posY);
                        this.setAction(3);
                     }

                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setAction2(2);
                        this.setAction(1);
                        this.phase2 = 4;
                        this.clearFlag(-2147483644);
                        if (player.counters[5][0] == 0) {
                           player.weaponIndex = 5;
                        }

                        if (Game.cheatState == 0 && this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, player.counters[5][0] == 0 ? 83 : 89, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        counterIndex = 5;
                        player.counters[5][0] += 8;
                        player.counters[5][1] = 240;
                     }
                  }

                  // Only the counter touched this frame is clamped, for example 95 + 10 becomes
                  // 99. The action 3 path sets no counterIndex, so nothing is clamped for it.
                  if (counterIndex != -1 && player.counters[counterIndex][0] > 99) {
                     player.counters[counterIndex][0] = 99;
                  }
                  break;
               }
               default:
                  break;
               case 2:
                  if (Game.fadeLevel == 0) {
                     if (!this.acted) {
                        Game.playMenuSound();
                     }

                     this.acted = true;
                     this.setAction2(4);
                  }
            }

            return;
         case 76:
            switch (this.phase) {
               case 0:
                  if (this.collidesWith(player)) {
                     this.setAction(1);
                     if (this.params[1] == 1) {
                        player.facingLeft = this.facingLeft;
                        player.setAction2(54);
                        player.slideToCenter();
                        this.active2 = true;
                        Game.activeSound = this.index;
                        Game.updateState();
                     }

                     this.acted = true;
                  }
                  break;
               case 2:
                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.velY = 0;
                     this.velX = 0;
                     this.setAction(3);
                  } else {
                     for (int i = 0; i < enemyCount; i++) {
                        Actor enemy = enemies[i];
                        if (enemy.state == 68) {
                           if (this.collidesWith(enemy)) {
                              // Enemies in state 68 also get the two queued commands, placed at
                              // the enemy's box centre relative to the camera plus 34 vertically.
                              // Stunned-state enemies get only the interaction.
                              Game.queueCommand(21, 0, 0, 0, 0, 0, 1, 2);
                              int sndId = Game.sprites[19].nextValue(1);
                              Game.queueCommand(
                                 19,
                                 19,
                                 1,
                                 enemy.posX - Game.cameraX2 + (enemy.bounds3[0] + enemy.bounds3[2]) / 2,
                                 enemy.posY - Game.scrollY + 34 + (enemy.bounds3[1] + enemy.bounds3[3]) / 2,
                                 0,
                                 sndId,
                                 2
                              );
                              enemy.onInteract(this, 4, 100);
                           }
                        } else if (enemy.state == 9 && this.collidesWith(enemy)) {
                           enemy.onInteract(this, 4, 100);
                        }
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 77:
            switch (this.phase) {
               case -1:
                  // Same rise-in as state 58: from counter 4 the actor rises 3+2+1 = 6 pixels.
                  if (this.counter > 0) {
                     this.counter--;
                     this.setPosition(this.posX, this.posY - this.counter);
                     if (this.counter == 0) {
                        this.setAction(0);
                     }
                  }
                  break;
               case 0:
                  if (this.action != 3 && this.action != 4 && this.params[2] < 0) {
                     // Pickup is given only when the player holds none (counters[4][0] == 0). The
                     // slot records this actor's index in counters[4][3]. If one is already held,
                     // the item only switches action without giving anything.
                     if ((this.action == 0 || this.action == 1) && player.counters[4][0] == 0 && (this.collidesWith(player) || this.counter == 0)) {
                        if (this.hasFlag(-2147483640)) {
                           Game.queueCommand(14, 80, 0, 0, 0, 0, 27, 1);
                           Game.playSfx(13);
                        }

                        player.counters[4][3] = this.index;
                        player.counters[4][0] = 1;
                        this.setAction2(2);
                        this.setAction(1);
                        this.acted = true;
                     } else if (player.counters[4][0] > 0 && (this.action == 0 || this.action == 1)) {
                        this.setAction2(2);
                        this.setAction(1);
                        this.acted = true;
                     }
                  } else {
                     // Cleared every frame and set again only on contact or when counter is 0, so
                     // the flag and player.hitY = 4 last just for those frames.
                     player.hitY = 0;
                     this.clearFlag(-2147483644);
                     if (this.collidesWith(player) || this.counter == 0) {
                        this.setFlag(-2147483644);
                        player.hitY = 4;
                     }
                  }
                  break;
               default:
                  break;
            }

            this.moveWithCollision();
            return;
         case 78:
            this.updateScreenBounds();
            this.fillOffsetBounds();
            switch (this.phase) {
               case 1:
                  this.acted = true;
                  this.notifyAllies(this.flags);
                  if (this.active2) {
                     this.setAction2(3);
                     this.setAction(2);

                     for (int i = 0; i < enemyCount; i++) {
                        Actor enemy = enemies[i];
                        if (enemy.state == 9 && enemy.isInScreen(Game.cameraX2, Game.scrollY)) {
                           enemy.onSignal(49, this.posX, this.posY, this.index);
                        }
                     }
                  }
               default:
                  return;
            }
         case 84:
            this.wander();
            return;
         case 85:
            switch (this.phase) {
               case 1:
                  if (this.params[0] > 0) {
                     if (player.action != 184 && player.action != 98) {
                        break;
                     }

                     Game.startPuzzle(this.params[0], this.params[1]);
                     this.setAction(2);
                     return;
                  }

                  Game.queueCommand(6, this.posX - Game.cameraX2, this.posY - Game.scrollY, 30, this.counter, 0, 1, 1);
                  this.counter--;
                  if (this.counter == 0) {
                     this.setAction(2);
                     return;
                  }
                  break;
               case 2:
                  if (Game.fadeLevel == 0) {
                     if (!this.acted) {
                        Game.playMenuSound();
                     }

                     this.acted = true;
                     return;
                  }

                  this.setAction2(0);
                  break;
               default:
                  return;
            }

            return;
         case 86:
            switch (this.phase) {
               case 1:
                  return;
               case 2:
                  if (this.active2) {
                     this.setAction2(3);
                     this.acted = true;
                  }
               default:
                  return;
            }
         case 87:
            switch (this.phase) {
               case 0:
                  if (this.anyTargetNear()) {
                     this.setAction(2);
                     return;
                  }
                  break;
               case 1:
                  if (this.active2) {
                     this.setAction(0);
                     return;
                  }
                  break;
               case 2:
                  if (!this.anyTargetNear()) {
                     this.setAction(1);
                  }
               default:
                  return;
            }

            return;
         case 89:
            this.updateSwing();
            return;
         case 92:
            this.updateState2();
            return;
         case 95:
            this.updateBehaviorX();
            return;
         case 99: {
            int oldX = this.fixedX;
            int oldY = this.fixedY;
            this.updateScreenBounds();
            this.counter++;
            switch (this.phase) {
               case 0:
                  // The ?1:0 wrapper equals the plain condition: the break happens only when both
                  // boss values are non-negative and bossHealth is 0.
                  if ((Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0) != 0 && Game.bossHealth == 0) {
                     break;
                  }

                  // Rewritten each frame: the tile flags are cleared and then set to 64, unless
                  // the boss check above stops it.
                  Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte)0);
                  Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte)64);
                  return;
               case 1:
                  // Tile flags at the old position are cleared before moving and set again at the
                  // new one afterwards, so the marked tiles follow the platform.
                  Game.setTileFlags(this.posX - 40 - 3, this.posY - 20 - 3, 1, 6, (byte)0);
                  this.resetPhase();
                  this.moveWithCollision();
                  if (this.isNear(this.targetX2, this.targetY, 5)) {
                     this.distance = 0;
                     this.setPosition(this.targetX2, this.targetY);
                     Game.setTileFlags(this.posX - 40 - 3, this.posY - 20 - 3, 1, 6, (byte)0);
                     this.setAction(0);
                     Game.setTileFlags(this.posX - 40 + 3, this.posY - 20 - 3, 1, 4, (byte)64);
                     // On arrival the player is carried by the last step's delta whether riding or
                     // not, and is then detached if this was its platform.
                     player.setFixedPosition(player.fixedX + (this.fixedX - oldX), player.fixedY + (this.fixedY - oldY));
                     if (player.platform == this) {
                        player.platform = null;
                     }
                     return;
                  }

                  Game.setTileFlags(this.posX - 40 - 3, this.posY - 20 - 3, 1, 6, (byte)64);
                  // While moving, the player is carried only if standing on this platform. Enemies
                  // use their prey link instead.
                  if (player.platform == this) {
                     player.setFixedPosition(player.fixedX + (this.fixedX - oldX), player.fixedY + (this.fixedY - oldY));
                  }

                  for (int i = 0; i < enemyCount; i++) {
                     Actor enemy = enemies[i];
                     if (enemy.state == 9 && ((Enemy)enemy).prey == this) {
                        enemy.setFixedPosition(enemy.fixedX + (this.fixedX - oldX), enemy.fixedY + (this.fixedY - oldY));
                     }
                  }
                  break;
               default:
                  break;
            }

            return;
         }
         case 101:
            this.updateState3();
            return;
         case 102:
            this.updateBehavior4();
            return;
         case 103:
            this.updatePath();
            return;
         case 118:
            Game.cameraLocked = true;
            Game.cameraX = this.posX;
            Game.cameraZoom = this.params[4];
            // The assignment and test are combined: params[2] is copied into Game.level, and 0
            // becomes 1.
            if ((Game.level = this.params[2]) == 0) {
               Game.level = 1;
            }
            return;
         case 119:
            this.updateState4();
            return;
         case 120:
            // The boss-state route needs Game.mode other than 2 and this actor on screen. The
            // other route needs the player inside bounds and either facingLeft or no running
            // timer. Both routes need the dialog closed and the player stunned.
            if (((Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0) != 0 && Game.mode != 2 && this.isInScreen(Game.cameraX2, Game.scrollY)
                  || (Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0) == 0 && player.overlapsBox(this.bounds) && (this.facingLeft || !Game.isTimerRunning()))
               && !Game.dialogOpen2
               && player.isStunned()) {
               this.acted = true;
               this.phase2 = 4;
               this.clearFlag(-2147483644);
               Game.dialogOpen2 = true;
               Game.doorId = this.index;
               Game.battleState = 0;

               // Resets the first 5 entries of Game.flagList and the related Game fields each time
               // the dialog opens.
               for (int i = 0; i < 5; i++) {
                  Game.flagList[i] = 0;
               }

               Game.firstFrame = 0;
               Game.bottomPanel = 0;
               Game.doorIndex = 0;
               Game.hasMap = false;
               Game.confirmed = false;
               Game.highlight[0] = 94;
               Game.highlight[1] = 1;
            }
            return;
         case 121:
            // This combination resets the actor at once and skips every other step.
            if (this.params[0] == 6 && Game.cheatState == 1 && this.params[1] == 58) {
               this.resetState2();
               return;
            }

            if (this.phase == 0) {
               this.setAction(1);
               if (this.params[0] == 2) {
                  Game.phase = 3;
               } else if (this.params[0] == 6 && Game.flagBytes[51] == 0) {
                  Game.phase = 1;
                  Game.animFrame2 = 0;
               }
            }

            if (this.params[0] != 2 && this.params[0] != 6) {
               // A params[2] of 0 or -1 means no timed reset, so the actor stays as it is.
               if (this.params[2] == 0 || this.params[2] == -1) {
                  return;
               }

               if (this.params[0] == 0 && this.params[6] != -1) {
                  Actor sprite = sprites[this.params[6]];
                  if (!sprite.canAct()) {
                     // When the followed sprite can no longer act, this pushes counter past
                     // params[2] so the expiry below fires this frame.
                     this.counter = this.params[2] + 1;
                  }

                  this.setFlag(-2147483644);
                  this.posX = sprite.posX;
                  // Follows the sprite in params[6], placed 65 pixels above it.
                  this.posY = sprite.posY - 65;
               }

               // Post-increment compares the old value, so with params[2] = 3 and counter starting
               // at 0 the reset fires on the fifth call (4 > 3). Setting counter to params[2] + 1
               // above forces it on the next check.
               if (this.counter++ > this.params[2]) {
                  this.resetState2();
                  Game.sprites[18].update();
               }
            } else {
               if (this.params[0] == 6 && Game.flagBytes[51] == 1) {
                  Game.phase = 0;
               }

               if (this.phase == 1 && Game.phase == 0) {
                  this.resetState2();
                  return;
               }
            }
            return;
         default:
            break;
      }
   }

}
