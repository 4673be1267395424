import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game draws a 320x224 screen in a fixed order: the base screen, then the timed command table in
 * three layers, then the HUD strip, then the letterbox bars.
 */
final class Game extends Canvas implements Runnable {

	   static int gameState;
	   static int subState;

       private static Graphics screenGraphics;
       static Sprite[] sprites;
       private static Sprite textFont2;
       public static Sprite textFont;
       private static Sprite bigFont;
       private static int[] currentSpriteIds;
       static DataInputStream dataStream;
       static int cameraX, scrollY, bobOffset;
       static boolean barsVisible;
       private static int eventCount;
       private static int activeColumn;     // commandTable column holding a command's remaining frames
       private static int extraColumn;      // commandTable column holding a command's draw layer
       /**
        * Each row is one timed draw command. Column 0 holds the command type and the following
        * columns hold its arguments.
        */
       private static int[][] commandTable;
       static int timeLimit;
       static int[] cropRect;
       static long elapsedMillis;
       private static long frameStartMillis;
   	   static int bossPhase;
   	   static int bossHealth;
       static boolean gameOver;
       static boolean debugMode;
       static int cameraTargetX;
       static int phase;
       private static int[] fillSizes;
       static boolean debugMode2;
	   static int bonusTimer;

	   private static boolean alarmPlayed;
	   
	   static int animFrame2;
	   static int animTimer;
	   private static Image logoImage2;

	   static boolean doubleJump;
	   static int bestScore, dropCount;
	   static boolean dialogOpen2;
	   static int bonusCount;

	   static int exitCode, ammoReserve;

	   private static Graphics drawTarget = null;
       static int animTick;
   private void paintGame(final Graphics graphics) {
         int currentLayer;
         int layer;

         // Standard draw routine
         graphics.setClip(0, 0, 320, 224 );
         // subState 6 draws nothing at all, not even the HUD or the bars.
         if ( subState == 6 ) {
            return;
         }
         drawScreen( graphics );
         // exitCode 4 skips the command table, but the HUD and bars are still drawn.
         if ( exitCode != 4 ) {
            // Three passes over the table give a fixed stacking order of layer 0, then 1, then 2,
            // whatever the row order. Inside one layer, rows are drawn in table order.
            for ( layer = 0; layer < 3; layer++ ) {
               for ( currentLayer = 0; currentLayer < eventCount; currentLayer++ ) {
                  // A row draws only on the pass matching its layer, and only while its frame
                  // count is nonzero.
                  if ( commandTable[ currentLayer ][ extraColumn ] == layer && commandTable[ currentLayer ][ activeColumn ] != 0 ) {

                     switch ( commandTable[ currentLayer ][ 0 ] ) {
                        case 21: // Fill Block Pattern
                           // The play area starts 34 px down, below the HUD strip. Clipping to it
                           // keeps world drawing off the HUD.
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           fillPatternRect( screenGraphics, 0, 34, 320, 224 - 34, 0x66FFFFFF );
                           break;

                        case 20: // Fill Block Solid
                           fillPatternRect( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ] );
                           break;

                        case 15: // Segmented Border Decor
                           drawSegmentRing( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ] );
                           break;

                        case 2: // Line
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           screenGraphics.setColor( commandTable[ currentLayer ][ 1 ] );
                           // World coordinates map to the screen by subtracting the camera and
                           // adding the 34 px HUD offset.
                           screenGraphics.drawLine( commandTable[ currentLayer ][ 2 ] - cameraX, commandTable[ currentLayer ][ 3 ] - scrollY + 34, commandTable[ currentLayer ][ 4 ] - cameraX, commandTable[ currentLayer ][ 5 ] - scrollY + 34 );
                           screenGraphics.setClip( 0, 0, 320, 224 );
                           break;

                        case 6: // Progress Bar
                           drawProgressBar( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ] );
                           break;

                        case 19: // Sprite
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           Sprite currentSprite = sprites[ commandTable[ currentLayer ][ 1 ] ];
                           // The flip flag is true only when column 5 is 0.
                           currentSprite.drawFrame( screenGraphics, commandTable[ currentLayer ][ 2 ], ( commandTable[ currentLayer ][ 5 ] == 0 ), commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ], 0, 0 );
                           screenGraphics.setClip( 0, 0, 320, 224 );
                           break;

                        case 18: // Sprite (Static)
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           currentSprite = sprites[ commandTable[ currentLayer ][ 1 ] ];
                           currentSprite.drawFrame( screenGraphics, commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ], commandTable[ currentLayer ][ 6 ], 0, 0 );
                           break;

                        case 9: // Blinking centered text
                           // The text is visible on 7 of every 10 frames: a count of 23 gives 3
                           // and shows, while 21 gives 1 and hides.
                           if ( commandTable[ currentLayer ][ activeColumn ] % 10 >= 3 ) {
                              textFont.drawText( screenGraphics, labelText( commandTable[ currentLayer ][ 1 ] ), 160, 112, 3 );
                           }
                           break;

                        case 12: // Message Box
                           drawMessageBox( screenGraphics );
                           break;

                        case 4: // Bubble
                           drawBubble( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ] );
                           break;

                        case 5: // Text Bubble (Dialog box)
                           drawDialogTitle( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ] );
                           break;

                        case 16: // Dialog Name Plate
                           if ( gameState != 8 && ( gameState != 7 || subState != 4 ) ) {
                              screenGraphics.setClip( 0, 0, 320, 224 );
                              String dialogText = new StringBuffer().append( labelText( 55 ) ).append( "|" ).append( labelText( commandTable[ currentLayer ][ 1 ] ) ).toString();
                              // raiseY is capped at 60 before the 12 px margin is added, so it
                              // stays at 72 once opening ends, even while animFrame2 keeps
                              // counting.
                              int raiseY = animFrame2 > 60 ? 60 : animFrame2;

                              raiseY += 12;
                              drawDivider( screenGraphics, 112, raiseY, true );
                              // Below 60 the plate is still opening in steps of 15, which takes
                              // four frames from 0. On reaching 60 the helper sprites restart, so
                              // their animations begin with the fully open plate.
                              if ( animFrame2 < 60 ) {
                                 animFrame2 += 15;
                                 if ( animFrame2 >= 60 ) {
                                    animFrame2 = 60;
                                    animTimer = 30;
                                    sprites[ 8 ].reset();
                                    sprites[ 15 ].reset();
                                    if ( sprites[ 59 ] != null ) {
                                       sprites[ 59 ].reset();
                                    }
                                 }
                              } else {
                                 // From 60 on, animFrame2 is a frame clock for the per-label
                                 // animation. Each branch loops by setting it back to 60 and
                                 // setting phase to 2, which enables the sprite 12 marker drawn
                                 // below.
                                 animFrame2++;
                                 switch ( commandTable[ currentLayer ][ 1 ] ) {
                                    case 57: {
                                       int frame = 56;
                                       if ( animFrame2 < 83 ) {
                                          frame = 126;
                                       } else if ( animFrame2 > 98 ) {
                                          sprites[ 8 ].reset();
                                          animFrame2 = 60;
                                          frame = 126;
                                          phase = 2;
                                       }

                                       screenGraphics.setClip( 0, 112 + 13, 320, 70 );
                                       sprites[ 8 ].drawFrame( screenGraphics, frame, false, 160, 184, 0, 0, 0 );
                                       sprites[ 65 ].drawFrame( screenGraphics, 4, true, 160 + 5, 184, 0, 0, 0 );
                                       break;
                                    }
                                    case 56: {
                                       int frame;
                                       boolean flipped = false;
                                       int offsetX = -60;
                                       if ( animFrame2 < 84 ) {
                                          frame = 29;
                                          flipped = true;
                                       } else if ( animFrame2 < 92 ) {
                                          frame = 11;
                                          flipped = true;
                                       } else if ( animFrame2 < 100 ) {
                                          frame = 11;
                                       } else {
                                          if ( animFrame2 >= 120 ) {
                                             sprites[ 8 ].reset();
                                             sprites[ 15 ].reset();
                                             animFrame2 = 60;
                                             phase = 2;
                                             // Leaving here skips drawing the characters for this
                                             // one frame, since the clock has just been set back
                                             // to 60.
                                             break;
                                          }
                                          frame = 34;
                                          // Shift binds looser than subtraction, so this is -60 +
                                          // (animFrame2 - 90) * 2. That gives -40 at 100 and -2 at
                                          // 119.
                                          offsetX = -60 + ( animFrame2 - 90 << 1 );
                                       }

                                       screenGraphics.setClip( 0, 112 + 13, 320, 70 );
                                       sprites[ 9 ].drawFrame( screenGraphics, frame, true, 160 + offsetX, 184, ( flipped ? 1 : 0 ), 0, 0 );
                                       int helperFrame = 0;
                                       if ( animFrame2 < 82 ) {
                                          helperFrame = 9;
                                       }

                                       sprites[ 15 ].drawFrame( screenGraphics, helperFrame, true, 160 + 40, 184, 0, 0, 0 );
                                       break;
                                    }
                                    case 58:
                                       drawGauge( screenGraphics );
                                       break;
                                    case 59: {
                                       int frame;
                                       if ( animFrame2 < 76 ) {
                                          frame = 280;
                                       } else if ( animFrame2 < 84 ) {
                                          frame = 281;
                                       } else {
                                          sprites[ 8 ].reset();
                                          animFrame2 = 60;
                                          frame = 280;
                                          phase = 2;
                                       }

                                       screenGraphics.setClip( 0, 112 + 13, 320, 70 );
                                       sprites[ 59 ].drawFrame( screenGraphics, 0, true, 155, 184, 0, 0, 0 );
                                       sprites[ 8 ].drawFrame( screenGraphics, frame, false, 160, 184, 0, 0, 0 );
                                       break;
                                    }
                                    case 60: {
                                       int step = 0;
                                       if ( animFrame2 < 66 ) {
                                          step = animFrame2 - 60;
                                       } else if ( animFrame2 < 74 ) {
                                          step = 6;
                                       } else if ( animFrame2 < 78 ) {
                                          step = animFrame2 - 60;
                                       } else {
                                          sprites[ 8 ].reset();
                                          animFrame2 = 60;
                                          phase = 2;
                                       }

                                       screenGraphics.setClip( 0, 125, 320, 70 );
                                       sprites[ 8 ].drawFrame( screenGraphics, 287, step, 160, 184, 0, 0, 0 );
                                       break;
                                    }
                                    default:
                                       drawGauge( screenGraphics );
                                 }
                              }

                              // The text clip is centred on y 112 and is 2 * raiseY tall, so the
                              // plate opens outward as raiseY grows. At the full 72 it spans y 40
                              // to 184.
                              screenGraphics.setClip( 0, 112 - raiseY, 320, raiseY << 1 );
                              textFont.setStyle( 0 );
                              textFont.drawText( screenGraphics, dialogText, 160, 55, 290, 3 );
                              // The second line's label id is 5 more than the title's id; 57 reads
                              // label 62.
                              dialogText = labelText( commandTable[ currentLayer ][ 1 ] - 56 + 61 );
                              textFont.drawText( screenGraphics, dialogText, 160, 100, 290, 3 );
                              if ( phase == 2 ) {
                                 sprites[ 12 ].drawFrame( screenGraphics, 76, true, 310, raiseY + 112 - 10, 0, 0, 0 );
                              }

                              screenGraphics.setClip( 0, 0, 320, 224 );
                           }
                           break;

                        case 10: // Trajectory preview
                           screenGraphics.setClip( 0, 34, 320, 190 );
                           int currentIndex = Actor.player.counters[ 3 ][ 3 ];
                           // A value of -1 in counters[3][3] means no actor is linked, so nothing
                           // is plotted.
                           if ( currentIndex != -1 ) {
                              Actor actor2 = Actor.sprites[ currentIndex ];
                              if ( actor2.phase == 4 ) {
                                 Actor.player.prepareMove();

                                 // Step the actor forward and plot a dot at each position
                                 int alpha = 20;
                                 // Simulates up to 20 steps of the actor indexed by the player's
                                 // counters[3][3] and plots each position. It stops early once
                                 // both velocities and the vertical acceleration are zero, so a
                                 // resting actor leaves no dotted tail.
                                 while ( alpha > 0 && ( actor2.velX != 0 || actor2.velY != 0 || actor2.accelY != 0 ) ) {
                                    actor2.updateAction();
                                    // With t = (alpha + animTick) % 20, the colour runs from blue
                                    // at t 0 toward red at t 19; t = 10 gives (127, 0, 128).
                                    // Adding animTick makes the gradient crawl along the path each
                                    // frame.
                                    screenGraphics.setColor( 0 - -255 * ( ( alpha + Game.animTick ) % 20 ) / 20, 0 - 0 * ( ( alpha + Game.animTick ) % 20 ) / 20, 255 - 255 * ( ( alpha + Game.animTick ) % 20 ) / 20 );
                                    screenGraphics.fillRect( actor2.posX - cameraX, actor2.posY - scrollY + 34, 3, 3 );
                                    alpha--;
                                 }
                              }
                           }
                           break;

                        case 14: // Sidebars
                           // This is the slide offset for the bars. While the count is above 20 it
                           // is count - 20, over the last 7 frames it is 7 - count, and it is 0 in
                           // between; 25 gives 5, 10 gives 0 and 3 gives 4.
                           if ( commandTable[ currentLayer ][ activeColumn ] > 20 ) {
                              drawLabelBar( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ activeColumn ] - 20, 224 );
                           } else if ( commandTable[ currentLayer ][ activeColumn ] < 7 ) {
                              drawLabelBar( screenGraphics, commandTable[ currentLayer ][ 1 ], 7 - commandTable[ currentLayer ][ activeColumn ], 224 );
                           } else {
                              drawLabelBar( screenGraphics, commandTable[ currentLayer ][ 1 ], 0, 224 );
                           }
                           break;

                        case 8: // Title / Flash
                           int titleId = commandTable[ currentLayer ][ 1 ];
                           int titleX = commandTable[ currentLayer ][ 2 ];
                           int titleY = commandTable[ currentLayer ][ 3 ] + 34;
                           int flashIndex = commandTable[ currentLayer ][ 4 ];
                           int titleFrame = commandTable[ currentLayer ][ 6 ];

                           Sprite sprite = sprites[ 18 ];
                           // titleId -1 skips the top strip entirely, but sprite 18 frame 0 is
                           // still drawn at the row's position.
                           if ( titleId != -1 ) {
                              screenGraphics.setClip( 0, 0, 320, 224 );
                              screenGraphics.setColor( 0 );
                              screenGraphics.fillRect( 0, 0, 320, 34 );
                              if ( flashIndex < 0 ) {
                                 // Negative flash indices count from -1: -1 picks size pair 0 and
                                 // -4 picks pair 3. fillSizes holds width and height pairs at even
                                 // and odd slots. The rectangle is centred on (160, 17), the
                                 // middle of the 34 px strip.
                                 int sizeIndex = -flashIndex - 1;
                                 screenGraphics.setColor( 0xFFFFFF );
                                 screenGraphics.fillRect( 160 - fillSizes[ sizeIndex << 1 ] / 2, 17 - fillSizes[( sizeIndex << 1 ) + 1] / 2, fillSizes[sizeIndex << 1], fillSizes[( sizeIndex << 1 ) + 1] );
                              } else if ( flashIndex >= 4 ) {
                                 if ( flashIndex < 8 ) {
                                    screenGraphics.setColor( 0xFFFFFF );
                                    screenGraphics.fillRect( 160 - fillSizes[flashIndex - 4 << 1] / 2, 17 - fillSizes[( flashIndex - 4 << 1 ) + 1] / 2, fillSizes[flashIndex - 4 << 1], fillSizes[( flashIndex - 4 << 1 ) + 1] );
                                 } else {
                                    sprite.drawFrame( screenGraphics, titleFrame, false, 160, 0, 0, 0, 0 );
                                    String logoText = labelText( titleId );

                                    bigFont.setStyle( 0 );
                                    bigFont.drawText( screenGraphics, logoText, 160 - 95, 17, 120, 6 );
                                 }
                              }
                           }

                           sprite.drawFrame( screenGraphics, 0, true, titleX, titleY, 0, 0, 0 );
                           break;
                     }

                     // The count drops once per painted frame and is held while gameState is 8, so
                     // commands stay up unchanged in that state. A row that reaches 0 is no longer
                     // drawn.
                     if ( gameState != 8 ) {
                        commandTable[ currentLayer ][ activeColumn ]--;
                     }
                  }
               }
            }
         }

         // The HUD is skipped in state 8, and while dialogOpen2 or the bars are set. It is also
         // skipped when a boss is active (health and phase both non-negative) and gameOver is set,
         // and that case forces the bars on below.
         if ( gameState != 8 && ( ( bossHealth < 0 || bossPhase < 0 ) || !gameOver ) && !dialogOpen2 && !barsVisible ) {
            screenGraphics.setClip( 0, 0, 320, 224 );
            Sprite sprite = sprites[ 13 ];

            int ammo = 100;
            int aX = Game.dropCount;

            sprite.drawFrame( screenGraphics, 3, 160, 224, 0, 0, 0 );
            // There are four meter modes. 100 shows dropCount out of 80, 101 shows bestScore out
            // of 40, 102 draws no bar, and 104 (any ammoReserve) overrides the others with a scale
            // of 150. Full scale is 74 px, so a dropCount of 40 gives 37 px.
            if ( Game.dropCount <= 0 ) {
               if ( Game.bestScore <= 0 && Game.doubleJump ) {
                  ammo = 102;
                  aX = 0;
               } else {
                  ammo = 101;
                  aX = Game.bestScore;
               }
            }

            if ( ammoReserve > 0 ) {
               ammo = 104;
               aX = ammoReserve;
            }

            // The sound plays once on entering mode 100. It is re-armed only after another mode
            // has been shown, so it does not repeat every frame.
            if ( ammo == 100 && !alarmPlayed ) {
               alarmPlayed = true;
               playSoundEffect( 1, 9, 1, true );
            }
            if ( ammo != 100 ) {
               alarmPlayed = false;
            }

            sprite.drawFrame( screenGraphics, 7, true, 160, 224, 0, 0, 0 );
            // Math.abs keeps the bob offset non-negative, so HUD parts only ever move down from
            // their base position.
            sprite.drawFrame( screenGraphics, 18, 0, 4 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            switch ( ammo ) {
               case 100:
                  drawProgressBar( screenGraphics, 240, 17, aX * 74 / 80, 10, -7142114, -1636015 );
                  if ( aX > 1 ) {
                     textFont2.setStyle( 1 );
                     textFont2.drawText( drawTarget, labelText( 73 ), 277, 22, 3 );
                  }
                  break;
               case 101:
                  drawProgressBar( screenGraphics, 240, 17, aX * 74 / 40, 10, -1603831, -1722873 );
                  break;
               case 104:
                  drawProgressBar( screenGraphics, 240, 17, aX * 74 / 150, 10, -13487566, -5395541 );
                  break;
            }

            sprite.drawFrame( screenGraphics, 110, 0, 4 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            // Without a time limit the clock counts elapsed seconds up. With one it counts down
            // from timeLimit and stops at 0; for example, a limit of 90 with 25400 ms elapsed
            // leaves 65 s, shown as 01:05.
            int remaining = (int) ( Game.elapsedMillis / 1000L );
            if ( Game.timeLimit > 0 ) {
               remaining = Game.timeLimit - (int) ( Game.elapsedMillis / 1000L );
               if ( remaining < 0 ) {
                  remaining = 0;
               }
            }

            int minutes = remaining / 60;
            int seconds = remaining % 60;

            // These clamps guard the display against a negative elapsed time.
            if ( minutes < 0 ) {
               minutes = 0;
            }
            if ( seconds < 0 ) {
               seconds = 0;
            }
            if ( Game.timeLimit > 0 ) {
               // Pulse the timer bar's alpha back and forth
               if ( Game.cropRect[ 4 ] < 56 || Game.cropRect[ 4 ] > 94 ) {
                  Game.cropRect[ 5 ] = -Game.cropRect[ 5 ];
               }

               Game.cropRect[ 4 ] -= Game.cropRect[ 5 ] * 6;
               // Multiply and divide bind before the shift, so the percentage becomes the top
               // alpha byte (80 gives 204) and the constant supplies the colour. The bar width is
               // remaining * 42 / timeLimit, which is 42 px when full; timeLimit is above 0 here,
               // so the division is always defined.
               int intensity = ( 255 * Game.cropRect[ 4 ] / 100 << 24 ) + 12128272;
               fillPatternRect( screenGraphics, 3, 9 + Math.abs( Game.bobOffset ), remaining * 42 / Game.timeLimit, 19, intensity );
            }

            sprite.drawFrame( screenGraphics, 111, 0, 4 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            drawNumber( sprite, 5, 12, minutes, 2, false );
            sprite.drawFrame( screenGraphics, 54, 23, 12 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            drawNumber( sprite, 29, 12, seconds, 2, false );

            // Energy from 1 to 99 shows its own bar. Otherwise the flags + score bar is drawn
            // first and the flags bar over it, so score shows as the part beyond flags.
            if ( Actor.player.energy > 0 && Actor.player.energy < 100 ) {
               sprite.drawFrame( screenGraphics, 5, true, 160, 224, 0, 0, 0 );
               drawProgressBar( screenGraphics, 240, 8, Actor.player.energy * 74 / 100, 6, -16565919, -16343859 );
            } else {
               sprite.drawFrame( screenGraphics, 6, true, 160, 224, 0, 0, 0 );
               drawProgressBar( screenGraphics, 240, 8, ( Actor.player.flags + Actor.player.score ) * 74 / 100, 6, -16752550, -15159152 );
               drawProgressBar( screenGraphics, 240, 8, Actor.player.flags * 74 / 100, 6, -16752550, -15159152 );
            }

            // A counters[slot][0] value above 0 means the item is held. The slot equal to
            // activeItemSlot gets the highlighted frame.
            if ( Actor.player.counters[ 4 ][ 0 ] > 0 ) {
               sprite.drawFrame( screenGraphics, 8, true, 67, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            }

            if ( Actor.player.counters[ 3 ][ 0 ] > 0 ) {
               int partnerIndex = Actor.getPartnerIndex();
               if ( Actor.player.activeItemSlot == 3 ) {
                  if ( partnerIndex == 1 ) {
                     sprite.drawFrame( screenGraphics, 26, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
                  } else {
                     sprite.drawFrame( screenGraphics, 11, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
                  }
               } else if ( partnerIndex == 1 ) {
                  sprite.drawFrame( screenGraphics, 25, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               } else {
                  sprite.drawFrame( screenGraphics, 9, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               }
            }

            if ( Actor.player.counters[ 9 ][ 0 ] > 0 ) {
               if ( Actor.player.activeItemSlot == 9 ) {
                  sprite.drawFrame( screenGraphics, 12, true, 118, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               } else {
                  sprite.drawFrame( screenGraphics, 10, true, 118, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               }
            }

            if ( Actor.player.counters[ 8 ][ 0 ] > 0 ) {
               if ( Actor.player.activeItemSlot == 8 ) {
                  sprite.drawFrame( screenGraphics, 14, true, 145, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               } else {
                  sprite.drawFrame( screenGraphics, 13, true, 145, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               }
               // The count is drawn only above 1.
               if ( Actor.player.counters[ 8 ][ 0 ] > 1 ) {
                  textFont.drawText( screenGraphics, new StringBuffer().append( "" ).append( Actor.player.counters[ 8 ][ 0 ] ).toString(), 156, 17 + Math.abs( Game.bobOffset ), 6 );
               }
            }

         if ( Game.bonusTimer > 0 ) {
            int w = Actor.player.weaponIndex;
            int jumps = Actor.player.jumpCount;
            // Some jumpCount and weaponIndex pairs have their own frames, 15 to 23. All other
            // pairs fall back to the weapon icon.
            if ( jumps == 1 && w == 6 ) {
               sprite.drawFrame( screenGraphics, 15, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 1 && w == 5 ) {
               sprite.drawFrame( screenGraphics, 16, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 6 && w == 1 ) {
               sprite.drawFrame( screenGraphics, 17, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 6 && w == 5 ) {
               sprite.drawFrame( screenGraphics, 18, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 5 && w == 1 ) {
               sprite.drawFrame( screenGraphics, 19, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 5 && w == 6 ) {
               sprite.drawFrame( screenGraphics, 20, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 6 && w == 7 ) {
               sprite.drawFrame( screenGraphics, 21, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 7 && w == 1 ) {
               sprite.drawFrame( screenGraphics, 22, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( jumps == 1 && w == 7 ) {
               sprite.drawFrame( screenGraphics, 23, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else {
               drawIcon( sprite, w );
            }

            // bonusTimer counts down once per frame the HUD is drawn.
            Game.bonusTimer--;
            drawStatusIcon( sprite, Actor.player.weaponIndex );
         } else if ( Actor.player.counters[ Actor.player.weaponIndex ][ 0 ] > 0 ) {
            drawIcon( sprite, Actor.player.weaponIndex );
            drawStatusIcon( sprite, Actor.player.weaponIndex );
         }

         if ( Game.bonusCount > 0 ) {
            sprite.drawFrame( screenGraphics, 3, true, 10, 35, 0, 0, 0 );
            textFont.drawText( screenGraphics, new StringBuffer().append( " x " ).append( Game.bonusCount ).toString(), 20, 35, 20 );
         }

      }

      // Each profiling entry records the milliseconds since the previous mark and then moves the
      // mark to now.
      if ( hasFlag( 16 ) ) {
         long previousMillis = Game.frameStartMillis;
         Game.frameStartMillis = System.currentTimeMillis();
         addEntry( "HUD", Game.frameStartMillis - previousMillis );
      }
      if ( hasFlag( 16 ) ) {
         long previousMillis = Game.frameStartMillis;
         Game.frameStartMillis = System.currentTimeMillis();
         addEntry( "Eff", Game.frameStartMillis - previousMillis );
      }

      graphics.setClip( 0, 0, 320, 224 );
      if ( Game.debugMode2 ) {
         textFont.drawText( graphics, "*", 0, 0, 20 );
      }

      boolean barsVisible = Game.barsVisible;
      // An active boss with gameOver set forces the letterbox bars. The same condition kept the
      // HUD from being drawn above.
      if ( ( Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0 ) != 0 && Game.gameOver ) {
         barsVisible = true;
      }

      if ( barsVisible ) {
         // Draw letterbox bars
         graphics.setColor( 0x0B1B1B );
         // The bars fill the top 35 px and bottom 19 px of the screen, edged by white lines at y
         // 35 and 205.
         graphics.setClip( 0, 0, 320, 35 );
         graphics.fillRect( 0, 0, 320, 35 );
         graphics.setClip( 0, 205, 320, 224 - 205 );
         graphics.fillRect( 0, 205, 320, 224 - 205 );
         graphics.setClip( 0, 0, 320, 224 );

         graphics.setColor( 0xFFFFFF );
         graphics.drawLine( 0, 35, 320, 35 );
         graphics.drawLine( 0, 205, 320, 205 );
      }

      // Soft key labels appear only while a boss is active and cameraTargetX is 1.
      if ( ( Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0 ) != 0 && Game.cameraTargetX == 1 ) {
         drawSoftKeys( 182, 187, 1 );
      }

   }

}
