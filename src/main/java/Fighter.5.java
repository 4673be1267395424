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
   private int columnIndex;
   private int anchorX;
   private int airStartY;
   int hitCount;
   /**
    * tryStartChase reads row 4 of this table, entries 0 and 3.
    */
   int[][] counters = new int[10][4];
   int weaponIndex;
   int activeItemSlot;
   int hitY;
   boolean attacking;
   private boolean blocked2;
   /**
    * This starts at -1, and several interactions set it to 10.
    */
   private int blinkCount = -1;
   private boolean dead2 = true;
   private boolean latched;
   boolean attacking2;
   private int boostLevel = 0;
   private boolean boostChanged = false;
   private static byte[][] actionParams = {
      {0, 0}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10}
   };
   boolean attacking3;
   private int comboStep;

   // Scans the actors for one the fighter can interact with right now and starts the matching action.
   private boolean checkInteractions() {
      // This pass runs before the main scan and ignores attacking2, so a qualifying state-68 actor
      // ends the search before any other actor is looked at.
      for (int index = 0; index < enemyCount; index++) {
         Actor candidate = enemies[index];
         if (candidate.state == 68) {
            if (candidate.isHittingPlayer(2) && !candidate.isHittingPlayer(1)) {
               return true;
            }

            if (this.hitCount == 6 && candidate.velX == 0) {
               return true;
            }
         }
      }

      for (int index = 0; index < enemyCount; index++) {
         Actor candidate = enemies[index];
         // While attacking2 is set, only state-85 actors are handled.
         if (!this.attacking2 || candidate.state == 85) {
            switch(candidate.state) {
               case 9:
                  if (candidate.isStunned() && this.attached == null && this.blocker == null && this.pending == null && !candidate.captured) {
                     if (this.action != 155 && this.action != 156) {
                        if (this.action != 83 && this.action != -8 && this.action != 82) {
                           if (this.action == -29) {
                              this.fillOffsetBounds();
                              if (this.collidesWithOffset(candidate)) {
                                 this.setAction2(66);
                                 this.nextState = -29;
                                 return true;
                              }

                              break;
                           }

                           if (this.action == 94) {
                              if (super.mode == 1 && this.collidesWith(candidate)) {
                                 this.allySprite.setAction2(5);
                                 this.allySprite.nextState = 6;
                                 this.allySprite = null;
                                 this.findOverlapRow(candidate, 151);
                              }

                              break;
                           }

                           if (this.action == 294) {
                              if (super.mode == 1 && this.collidesWith(candidate)) {
                                 this.allySprite.setAction2(2);
                                 this.allySprite = null;
                                 this.findOverlapRow(candidate, 151);
                              }

                              break;
                           }

                           if (this.action != 136 && (this.action != 54 && this.action != 55 && this.action != -5 && this.action != 58 && this.action != 92 && this.action != 86 || this.allySprite == null || this.allySprite.state != 19 && this.allySprite.state != 20 || super.mode != 1)) {
                              if (this.action != -3 && this.action != 49 && this.action != 52 && this.action != 204) {
                                 // This needs an unobstructed line (mask -64) between the two
                                 // bodies' vertical midpoints. Each midpoint is posY plus the mean
                                 // of bounds3[1] and bounds3[3]; with -40 and 0 that point is 20
                                 // above posY.
                                 if (traceProjectile(this.posX, this.posY + (this.bounds3[1] + this.bounds3[3]) / 2, candidate.posX, candidate.posY + (candidate.bounds3[1] + candidate.bounds3[3]) / 2, -64) == 0) {
                                    if (this.collidesWith(candidate) && (this.facingLeft && candidate.posX > this.posX || !this.facingLeft && candidate.posX < this.posX)) {
                                       if (((Enemy)candidate).isClimbing() && !((Enemy)candidate).matchesPlayerDirection()) {
                                          return true;
                                       }

                                       if (((Enemy)candidate).params[2] != 0) {
                                          this.facingLeft = !this.facingLeft;
                                          this.findOverlapRow(candidate, 270);
                                          this.comboStep = ((Enemy)candidate).params[2];
                                          // comboStep 1 maps to targetIndex -1, and any other
                                          // nonzero value maps to 1.
                                          this.targetIndex = this.comboStep == 1 ? -1 : 1;
                                       } else {
                                          this.setAction2(113);
                                          this.nextState = 54;
                                          candidate.onInteract(this, 36, 100);
                                          Game.playMenuSound();
                                       }

                                       return true;
                                    }

                                    boolean inReach = false;
                                    boolean canGrab;
                                    if (!Game.isTimerRunning() && this.action != 40) {
                                       canGrab = true;
                                    } else {
                                       canGrab = false;
                                    }

                                    // Probe a little ahead of the fighter, further when not grabbing.
                                    if (canGrab) {
                                       this.posX += this.mirrorIfFlipped(10);
                                       if (this.collidesWith(candidate)) {
                                          inReach = true;
                                       }

                                       // posX is shifted only for the probe and is restored before
                                       // inReach is read, so no probe leaves the fighter moved.
                                       this.posX -= this.mirrorIfFlipped(10);
                                    } else {
                                       this.posX += this.mirrorIfFlipped(10);
                                       if (this.collidesWith(candidate)) {
                                          inReach = true;
                                       }

                                       this.posX -= this.mirrorIfFlipped(10);
                                       // The 35-unit probe runs only when the 10-unit probe missed
                                       // and grabbing is not possible.
                                       if (!inReach) {
                                          this.posX += this.mirrorIfFlipped(35);
                                          if (this.collidesWith(candidate)) {
                                             inReach = true;
                                          }

                                          this.posX -= this.mirrorIfFlipped(35);
                                       }
                                    }

                                    // The target must also lie within 5 units of the fighter
                                    // vertically.
                                    if (inReach && Math.abs(candidate.posY - this.posY) <= 5) {
                                       if (canGrab) {
                                          if (((Enemy)candidate).isClimbing() && !((Enemy)candidate).matchesPlayerDirection()) {
                                             return true;
                                          }

                                          this.setAction2(32);
                                          this.nextState = 33;
                                          candidate.setAction(262);
                                          // Setting pending makes the state-9 test above fail for
                                          // every actor until pending is cleared.
                                          this.pending = candidate;
                                          return true;
                                       }

                                       if (candidate.action != 50 && candidate.action != 51) {
                                          if (((Enemy)candidate).isClimbing() && !((Enemy)candidate).matchesPlayerDirection()) {
                                             return true;
                                          }

                                          if (((Enemy)candidate).params[2] != 0) {
                                             this.findOverlapRow(candidate, 270);
                                             this.comboStep = ((Enemy)candidate).params[2];
                                             this.targetIndex = this.comboStep == 1 ? -1 : 1;
                                             return true;
                                          }

                                          this.findOverlapRow(candidate, 157);
                                          return true;
                                       }

                                       if (((Enemy)candidate).params[2] != 0) {
                                          this.findOverlapRow(candidate, 270);
                                          this.comboStep = ((Enemy)candidate).params[2];
                                          this.targetIndex = this.comboStep == 1 ? -1 : 1;
                                          return true;
                                       }

                                       this.setAction2(181);
                                       this.nextState = 54;
                                       candidate.facingLeft = this.facingLeft;
                                       candidate.setPosition(this.posX, candidate.posY);
                                       candidate.onInteract(this, 46, 100);
                                       Game.playMenuSound();
                                       return true;
                                    }
                                 }

                                 break;
                              }

                              if (super.mode == 1 && this.collidesWith(candidate)) {
                                 this.allySprite = null;
                                 this.findOverlapRow(candidate, 99);
                              }

                              break;
                           }

                           if (super.mode == 1 && this.collidesWith(candidate)) {
                              this.allySprite = null;
                              this.facingLeft = false;
                              this.findOverlapRow(candidate, 144);
                           }

                           break;
                        }

                        // Returning here ends the whole scan, not just this actor, as do the other
                        // false returns in this method.
                        if (super.mode == 3) {
                           return false;
                        }

                        // posY is lifted 10 for the test and restored on both paths. The actor
                        // must be more than 20 above the lifted fighter, so more than 30 above its
                        // real position.
                        this.posY -= 10;
                        if (this.collidesWith(candidate) && candidate.posY < this.posY - 20) {
                           this.setAction2(65);
                           this.blinkCount = 10;
                           candidate.setPosition(this.posX, candidate.posY);
                           candidate.startAction(58);
                           candidate.nextState = 59;
                           this.pending = candidate;
                           this.posY += 10;
                           return true;
                        }

                        this.posY += 10;
                        break;
                     }

                     // This fires for any stunned state-9 actor without a collision test, as long
                     // as the companion has not acted.
                     if (this.companion != null && !this.companion.acted) {
                        this.setAction2(291);
                        this.nextState = 156;
                        return true;
                     }

                     if (this.allySprite == null) {
                        return false;
                     }

                     if (this.collidesWith(candidate) && (this.allySprite.state == 27 || this.allySprite.state == 28) && (this.allySprite.action == 12 || this.allySprite.action == 13 || this.allySprite.action == 14)) {
                        this.setAction2(285);
                        this.blinkCount = 10;
                        // The actor is moved 5 units in the fighter's facing direction and placed
                        // on the fighter's row.
                        candidate.setPosition(candidate.posX + (this.facingLeft ? -1 : 1) * 5, this.posY);
                        candidate.startAction(58);
                        candidate.nextState = 59;
                        this.pending = candidate;
                        return true;
                     }
                  }
                  break;
               case 68:
                  if (countTargets(1) == 0) {
                     if (candidate.isHittingPlayer(2) && !candidate.isHittingPlayer(1)) {
                        return true;
                     }

                     if (this.hitCount == 6 && candidate.velX == 0) {
                        return true;
                     }
                  }
                  break;
               case 69:
                  if (!candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     // A tile with bit 64 set at either of the actor's bound offsets aborts the
                     // whole scan.
                     if ((this.getTileAt(candidate.bounds3[0], 0) & 64) != 0 || (this.getTileAt(candidate.bounds3[2], 0) & 64) != 0) {
                        return false;
                     }

                     if (this.action == 54 || this.action == 58 || this.action == -5 || this.action == 86 || this.action == 49) {
                        this.wall = candidate;
                        this.startMoveTo(candidate.posX, this.posY, 40, 246, true);
                     }

                     // True is returned even when the fighter's action is not in the list, so the
                     // scan stops without starting a move.
                     return true;
                  }
                  break;
               case 73:
                  if (candidate.action == 3 && !candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     this.facingLeft = candidate.posX < this.posX;
                     this.startMoveTo(candidate.posX, this.posY, 40, 98, true);
                     return true;
                  }
                  break;
               case 76:
                  if (candidate.phase == 1 && this.collidesWith(candidate) && (candidate.params[1] == 0 || Game.activeSound == -1)) {
                     this.facingLeft = candidate.facingLeft;
                     this.setAction2(125);
                     this.nextState = 54;
                     candidate.setAction(2);
                     return true;
                  }
                  break;
               case 85:
                  if (!candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     if (this.action != 54 && this.action != 58 && this.action != -5 && this.action != 86 && this.action != -3 && this.action != 49) {
                        if (this.action == 130) {
                           this.facingLeft = candidate.posX < this.posX;
                           candidate.setAction2(1);
                           candidate.nextState = 2;
                           this.setAction2(184);
                           candidate.setAction(1);
                        } else if (this.action == 216) {
                           this.facingLeft = candidate.posX < this.posX;
                           candidate.setAction2(1);
                           candidate.nextState = 2;
                           this.setAction2(98);
                           this.setPosition(candidate.posX, candidate.posY);
                           candidate.setAction(1);
                        }
                     } else {
                        this.facingLeft = candidate.posX < this.posX;
                        candidate.setAction2(1);
                        candidate.nextState = 2;
                        this.startMoveTo(candidate.posX, this.posY, 40, 98, true);
                        candidate.setAction(1);
                     }

                     return true;
                  }
                  break;
               case 86:
                  if (!candidate.acted && this.collidesWith(candidate) && (!Game.isTimerRunning() || countTargets(1) == 0)) {
                     if (this.action != 54 && this.action != 58 && this.action != -5 && this.action != 86 && this.action != -3 && this.action != 49) {
                        if (this.action == 216) {
                           this.wall = candidate;
                           this.facingLeft = candidate.facingLeft;
                           this.setAction2(225);
                           this.setPosition(candidate.posX, candidate.posY);
                        }
                     } else {
                        if (candidate.getCollisionTile(candidate.bounds3[0], candidate.bounds3[2], 0, 64, false) != -1) {
                           return false;
                        }

                        this.wall = candidate;
                        this.startMoveTo(candidate.posX, this.posY, 40, 225, true);
                     }

                     // For state 86 this runs on every accepted path, including when the action is
                     // neither in the list nor 216.
                     candidate.setAction(1);
                     this.blinkCount = 10;
                     return true;
                  }
                  break;
               case 95:
                  if (candidate.phase == 0 && !this.hasLinkedSprites() && this.collidesWith(candidate)) {
                     this.setPosition(candidate.posX, this.posY);
                     this.setAction2(229);
                     this.nextState = 230;
                     candidate.facingLeft = this.facingLeft;
                     candidate.setPosition(this.posX, this.posY);
                     candidate.setAction(1);
                     return true;
                  }
                  break;
               case 99:
                  if (this.collidesWith(candidate) && candidate.params[0] > -1 && (this.action == 54 || this.action == 58 || this.action == -5 || this.action == 86) && this.posY < candidate.posY - 20) {
                     // The & -64 tests look at every bit above the low six. First, the tile beside
                     // the fighter must be clear. Then, on each side, the fighter must be more
                     // than 20 inside the actor's edge, or the tile beyond that edge must be
                     // clear.
                     if ((this.getTileAt(this.bounds3[2] + 1, this.bounds3[1] + this.bounds3[3] / 2) & -64) == 0 && (this.posX > candidate.posX + candidate.bounds3[0] + 20 || (candidate.getTileAtFacing(candidate.bounds3[0] - 10, candidate.bounds3[1], false) & -64) == 0) && (this.posX < candidate.posX + candidate.bounds3[2] - 20 || (candidate.getTileAtFacing(candidate.bounds3[2] + 10, candidate.bounds3[1], false) & -64) == 0)) {
                        this.blockSprite = candidate;
                        // When neither side beyond the actor is blocked, no move starts, but
                        // blockSprite is still set and true returned.
                        if ((candidate.getTileAtFacing(candidate.bounds3[0] - 10, candidate.bounds3[1], false) & -64) != 0) {
                           this.startMoveTo(candidate.posX + candidate.bounds3[0] + 20, this.posY, 40, 180, true);
                        } else if ((candidate.getTileAtFacing(candidate.bounds3[2] + 10, candidate.bounds3[1], false) & -64) != 0) {
                           this.startMoveTo(candidate.posX + candidate.bounds3[2] - 20, this.posY, 40, 180, true);
                        }

                        return true;
                     }

                     this.facingLeft = this.posX < candidate.posX;
                     this.blockSprite = candidate;
                     this.setAction2(180);
                     this.nextState = 54;
                     this.blockSprite.setAction(1);
                     return true;
                  }
                  break;
               default:
                  break;
            }
         }
      }

      return false;
   }

   // Looks for a ledge in front of (or, while running, behind) the fighter and starts the matching climb or drop.
   private boolean tryLedgeGrab(boolean skipStep) {
      boolean ledgeAhead = (this.getTileAt(this.bounds3[2], 1) & -64) == 0 && (this.getTileAt(this.bounds3[2], 1) != 2 || this.getTileAt(this.bounds3[2], 0) != 0);
      boolean dropClear = false;
      // In action 30 the ledge only counts when the tile 16 behind the front edge is exactly 0.
      if (this.action == 30 && ledgeAhead) {
         ledgeAhead = this.getTileAt(this.bounds3[2] - 16, 1) == 0;
      }

      if (this.carriedSprite != null) {
         return false;
      } else if (this.blocker != null && this.hitCount == 6) {
         return false;
      } else {
         int tile;
         boolean pathClear;
         if (!skipStep) {
            // This is a vertical trace 9 units past the front edge, from 10 above posY to 60
            // below.
            pathClear = traceProjectile(this.posX + this.mirrorIfFlipped(this.bounds3[2] + 9), this.posY - 10, this.posX + this.mirrorIfFlipped(this.bounds3[2] + 9), this.posY + 60, -64) == 0;
            tile = this.getTileAt(this.bounds3[2] + 9, 1);
            dropClear = pathClear && tile != 2 && tile != -125 && tile != -125 && tile != -1;
            if (dropClear) {
               // This 9-unit step is kept. The later pull-back of 20 applies on top of it.
               this.posX += this.mirrorIfFlipped(9);
               ledgeAhead = true;
            } else if (this.action == -3 || this.action == 49 || this.action == 52) {
               pathClear = traceProjectile(this.posX + this.mirrorIfFlipped(this.bounds3[0] - 9), this.posY, this.posX + this.mirrorIfFlipped(this.bounds3[0] - 9), this.posY + 60, -64) == 0;
               tile = this.getTileAt(this.bounds3[0] - 9, 1);
               dropClear = pathClear && tile != 2 && tile != -125 && tile != -125 && tile != -1;
               if (!dropClear) {
                  return false;
               }

               this.posX -= this.mirrorIfFlipped(9);
               ledgeAhead = true;
               this.turnAround();
            }
         }

         if (ledgeAhead) {
            if (!dropClear) {
               // If no drop was found yet, a deeper 100-unit trace at the front edge decides it.
               pathClear = traceProjectile(this.posX + this.mirrorIfFlipped(this.bounds3[2]), this.posY, this.posX + this.mirrorIfFlipped(this.bounds3[2]), this.posY + 100, -64) == 0;
               tile = this.getTileAt(this.bounds3[2] + 9, 1);
               boolean clearAhead = pathClear && tile != 2 && tile != -125 && tile != -125 && tile != -1;
               tile = this.getTileAt(this.bounds3[2], 1);
               dropClear = clearAhead && tile != 2 && tile != -125 && tile != -125 && tile != -1;
            }

            this.snapYToGrid();
            // The fighter pulls back 20 before the climb is chosen, and every later tile probe is
            // relative to this new position.
            this.setPosition(this.posX - this.mirrorIfFlipped(20), this.posY);
            tile = this.getTileAt(this.bounds3[2] + 1, 1);
            if (tile == 5) {
               this.setAction2(14);
               this.nextState = 18;
            } else if (dropClear) {
               if (skipStep || this.action != 54 && this.action != 49) {
                  this.setAction2(69);
                  this.nextState = 31;
               } else {
                  // This undoes the 20 pull-back and moves 57 down, so from the snapped position
                  // the net shift is 0 across and 57 down.
                  this.setPosition(this.posX + this.mirrorIfFlipped(20), this.posY + 57);
                  this.turnAround();
                  this.setAction2(46);
                  this.nextState = -29;
               }
            } else if ((this.getTileAt(this.bounds3[2] + 1, 0) & -64) == 0) {
               if ((this.getTileAt(this.bounds3[2] + 1, 41) & -64) != 0 && (this.getTileAt(this.bounds3[2] + 1, 40) & -64) == 0) {
                  this.setAction2(45);
                  this.nextState = 54;
               } else {
                  this.setAction2(69);
                  this.nextState = 31;
               }
            }

            // Once a ledge was seen this returns true even when no branch below set an action. The
            // snap and the 20-unit pull-back have still happened.
            return true;
         } else {
            return false;
         }
      }
   }

   private boolean isWalkingState() {
      boolean walking;
      return walking = this.action == 55 || this.action == 54 || this.action == 40 || this.action == 61 || this.action == 52 || this.action == 49 || this.action == 39 || this.action == 116 || this.action == 292 || this.action == 0 || this.action == 77 || this.action == 262 || this.action == 42 || this.action == 263 || this.action == 43 || this.action == 264 || this.action == 73 || this.action == 265 || this.action == 74 || this.action == 266 || this.action == 75 || this.action == 267 || this.action == 268 || this.action == 78 || this.action == 269 || this.action == 30 || this.action == -5;
   }

   private void resetIdleState() {
      // Nothing here runs when tryInteract has started something.
      if (!this.tryInteract()) {
         if (this.action == 31 && Math.abs(this.velX) < 256) {
            this.velX = 0;
            this.accelX = 0;
            this.walkAlongEdges((byte)0);
         }

         if (this.flags > 0 && !this.blocked2 && (this.action == 31 || this.action == 198)) {
            if (traceProjectile(this.posX + this.bounds3[0] - 20, this.posY, this.posX + this.bounds3[2] + 20, this.posY, 5) == 5 && (Game.getTileAt(cameraX, this.posY + 20) & -64) == 0 && (Game.getTileAt(cameraX + 20, this.posY + 20) & -64) == 0 && (Game.getTileAt(cameraX - 20, this.posY + 20) & -64) == 0) {
               // This snaps x to the middle of the 20-unit cell under cameraX. For example, 137
               // gives 6 * 20 + 10 = 130.
               this.posX = cameraX / 20 * 20 + 10;
               this.setPosition(this.posX, this.posY - 8);
               this.setAction2(20);
               this.nextState = 18;
            } else if (this.getTileAt(this.bounds3[2], this.bounds3[1]) == 4 && this.getTileAt(this.bounds3[0], this.bounds3[1]) == 4) {
               // This aligns the top bound to a cell centre. For posY 100 and bounds3[1] -45: 55 /
               // 20 * 20 + 10 = 60, and subtracting -45 gives 105.
               this.posY = (this.posY + this.bounds3[1]) / 20 * 20 + 10;
               this.setAction2(54);
               // bounds3[1] is read again after setAction2(54), so the subtraction uses whatever
               // bounds that action leaves.
               this.posY -= this.bounds3[1];
               // fixedY mirrors posY with 8 fractional bits, so 105 becomes 26880.
               this.fixedY = this.posY << 8;
               this.setAction2(11);
            }

            boolean found = false;
            int index;
            Actor candidate;

            for(index = 0; index < enemyCount; index++) {
               candidate = enemies[index];
               // This takes the first overlapping state-92 actor that is not already bombSprite.
               if (candidate.state == 92 && this.bombSprite != candidate && this.collidesWith(candidate)) {
                  this.bombSprite = candidate;
                  found = true;
                  break;
               }
            }

            if (found) {
               // Only an actor still in phase 0 is charged, in the direction opposite to
               // facingLeft.
               if (this.bombSprite.phase == 0) {
                  this.bombSprite.setCharging(!this.facingLeft);
                  this.bombSprite.resetPhase();
               }

               this.setAction2(200);
               this.setPosition(this.bombSprite.posX, this.bombSprite.posY);
            } else {
               // bombSprite is only released once no state-92 actor overlaps the fighter.
               boolean released = true;
               if (this.bombSprite != null) {
                  for(index = 0; index < enemyCount; index++) {
                     candidate = enemies[index];
                     if (candidate.state == 92 && this.collidesWith(candidate)) {
                        released = false;
                     }
                  }
               }

               if (released) {
                  this.bombSprite = null;
               }
            }
         }

         if (this.action != 251 && this.action != 15 && this.action != 20 && this.isOverHole()) {
            boolean longFall = false;
            if (this.flags > 0 && traceProjectile(this.posX, this.posY + this.bounds3[1], this.posX, this.posY + this.bounds3[3], 1) == 1) {
               this.flags = 0;
            } else if (this.action == 31 && this.posY - this.anchorX >= 180) {
               longFall = true;
               this.flags = 0;
            } else if (this.action == 31 && this.posY - this.anchorX >= 140) {
               longFall = true;
               this.flags -= 80;
            }

            // Landing from action 31 happens once flags are used up, and only long falls set
            // bobOffset.
            if (this.action == 31 && this.flags <= 0) {
               this.flags = 0;
               this.setAction2(25);
               this.nextState = -2;
               if (longFall) {
                  Game.bobOffset = -5;
               }

            } else {
               if (this.getTileAt(0, this.bounds3[3] + 1) == 2 && (this.getTileAt(0, this.bounds3[3] + 1 - 20) & -64) == 0) {
                  this.setAction2(199);
                  this.nextState = 54;
               } else if ((this.getTileAt(this.bounds3[0], this.bounds3[3] + 1) & -64) != 0 && (this.getTileAt(0, this.bounds3[3] + 1) & -64) == 0) {
                  this.snapYToGrid();
                  this.setPosition(this.posX + this.mirrorIfFlipped(1), this.posY);
               } else if ((this.getTileAt(this.bounds3[2], this.bounds3[3] + 1) & -64) != 0 && (this.getTileAt(0, this.bounds3[3] + 1) & -64) == 0) {
                  // When the tiles ahead and 40 below are free, the fighter steps back 20 and 40
                  // down.
                  if ((this.getTileAt(this.bounds3[2], 0) & -64) == 0 && (this.getTileAt(0, 40) & -64) == 0) {
                     this.snapYToGrid();
                     this.posX -= this.mirrorIfFlipped(20);
                     this.posY += 40;
                     this.setPosition(this.posX, this.posY);
                     this.setAction2(44);
                     this.nextState = 54;
                  } else {
                     this.steerVertically();
                  }
               } else if (this.action != 69) {
                  if ((this.getTileAt(this.bounds3[2], this.bounds3[3] + 1) & -64) == 0) {
                     this.tryLedgeClimb(54);
                  } else if ((this.getTileAt(this.bounds3[0], this.bounds3[3] + 1) & -64) == 0) {
                     this.snapYToGrid();
                     this.setPosition(this.posX + this.mirrorIfFlipped(1), this.posY);
                  }

                  if (longFall) {
                     Game.bobOffset = -5;
                     this.setAction2(72);
                     this.nextState = 54;
                  } else {
                     this.setAction2(199);
                     this.nextState = 54;
                  }
               }
            }
         }
      }
   }

   /**
    * This is always true while carrying. Otherwise it is true when the tile one unit below the
    * feet has any bit above the low six set, or when the tile at row offset 1 is 2 with row 0
    * free. With flags above zero, both bound edges are probed as well as the centre.
    */
   private boolean isOverHole() {
      if (this.carriedSprite != null) {
         return true;
      } else {
         boolean overHole;
         if (this.flags > 0) {
            overHole = (this.getTileAt(0, this.bounds3[3] + 1) & -64) != 0 || (this.getTileAt(this.bounds3[0], this.bounds3[3] + 1) & -64) != 0 || (this.getTileAt(this.bounds3[2], this.bounds3[3] + 1) & -64) != 0 || this.getTileAt(0, 1) == 2 && this.getTileAt(0, 0) == 0;
         } else {
            overHole = (this.getTileAt(0, this.bounds3[3] + 1) & -64) != 0 || this.getTileAt(0, 1) == 2 && this.getTileAt(0, 0) == 0;
         }

         return overHole;
      }
   }

   /**
    * This has the same shape as isOverHole, but probes at the bottom bound itself and after
    * maskTile. With flags above zero, only the two edges are probed, not the centre.
    */
   final boolean isPathClear(byte mask) {
      boolean clear;
      if (this.flags > 0) {
         clear = (this.maskTile(this.getTileAt(this.bounds3[0], this.bounds3[3]), mask) & -64) != 0 || (this.maskTile(this.getTileAt(this.bounds3[2], this.bounds3[3]), mask) & -64) != 0 || this.getTileAt(0, this.bounds3[3]) == 2 && this.getTileAt(0, this.bounds3[3] - 20) == 0;
      } else {
         clear = (this.maskTile(this.getTileAt(0, this.bounds3[3]), mask) & -64) != 0 || this.getTileAt(0, this.bounds3[3]) == 2 && this.getTileAt(0, this.bounds3[3] - 20) == 0;
      }

      return clear;
   }

   /**
    * This needs hitY 4, counters[4][0] above zero and counters[4][3] other than -1. activeItemSlot
    * is reset even when no actor matches.
    */
   private boolean tryStartChase() {
      if (this.counters[4][0] > 0 && this.counters[4][3] != -1 && this.hitY == 4) {
         this.activeItemSlot = 0;

         boolean found = false;
         for(int index = 0; index < enemyCount; index++) {
            Actor candidate = enemies[index];
            if (candidate.state == 77 && (candidate.action == 3 || candidate.params[2] >= 0) && this.collidesWith(candidate)) {
               this.facingLeft = candidate.facingLeft;
               this.setPosition(candidate.posX, this.posY);
               // params[2] is used as an index into sprites, and the fighter turns to face that
               // sprite.
               if (candidate.params[2] >= 0) {
                  this.facingLeft = this.posX > sprites[candidate.params[2]].posX;
                  this.setAction2(193);
                  this.nextState = 54;
               } else {
                  this.setAction2(126);
                  this.nextState = 127;
                  this.boostLevel = 0;
                  candidate.setAction2(4);
               }

               this.anchor2 = candidate;
               // Marking acted keeps checks that require !acted from picking this actor again.
               this.anchor2.acted = true;
               found = true;
               break;
            }
         }

         return found;
      } else if (this.counters[4][0] <= 0 && this.hitY == 4) {
         Game.queueCommand(9, 92, 0, 0, 0, 0, 40, 1);
         return true;
      } else {
         return false;
      }
   }

   // Searches the rows above the fighter for a free tile next to a solid edge and stores its position.
   private boolean findLedge() {
      // Rows are 20 units tall, so a reach of 60 scans three rows and the short reach of 20 only
      // one.
      int reach = 60;
      boolean shortReach = this.attacking || this.action == 215 || this.action == 216 || this.action == 217 || this.action == 218;
      if (shortReach) {
         reach = 20;
      }

      for(int row = 0; row < reach / 20; row++) {
         // The scan starts at the row 40 above posY and moves upward.
         int tileRow = (this.posY - 40) / 20 - row;

         for(int offset = 0; offset < 3; offset++) {
            // Column offsets -1, 0 and 1 are passed through mirrorIfFlipped.
            int column = this.posX / 20 + this.mirrorIfFlipped(offset - 1);
            // A match needs this cell free and the next cell in the mirrored direction solid. The
            // cell above that one must be free, and the cell two rows below must be free and not
            // tile 2.
            if ((Game.getTileAt(column * 20, tileRow * 20) & -64) == 0 && (Game.getTileAt((column + this.mirrorIfFlipped(1)) * 20, tileRow * 20) & -64) != 0 && (Game.getTileAt((column + this.mirrorIfFlipped(1)) * 20, (tileRow - 1) * 20) & -64) == 0 && (Game.getTileAt(column * 20, (tileRow + 2) * 20) & -64) == 0 && Game.getTileAt(column * 20, (tileRow + 2) * 20) != 2) {
               // For example, posX 130 and posY 200 at offset 0 in the first row give column 6,
               // fireX 130, tileRow 8 and columnIndex 216.
               this.fireX = column * 20 + 10;
               this.columnIndex = tileRow * 20 + 56;
               // resetIdleState also measures fall distance from anchorX, so finding a ledge
               // restarts that measure.
               this.anchorX = this.posY;
               this.airStartY = this.anchorX;
               return true;
            }
         }
      }

      return false;
   }

}
