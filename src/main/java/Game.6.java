import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable {
    private static int[] buffer;
    static int gameState;
    static int subState;
    private static Graphics screenGraphics;
    static boolean loaded;
    static boolean useAltLabels;
    static Sprite[] sprites;
    private static Sprite textFont2;
    private static byte[] configData;
    private static int[] currentSpriteIds;
    private static boolean leftSlotFilled;
    private static boolean canPlayAudio;
    private static boolean inputLocked;
    static int cameraX;
    static int maxX;
    static int currentZoom;
    static int currentRotation;
    static int fadeLevel3;
    private static int dialogIndex;
    static int bgColorIndex;
    static int selectedTab;
    static int cheatState;
    static int animTick3;
    static int animFrame;
    private static byte[] mapData2;
    private static byte[] cellData;
    private static int selectedItem;
    private static int[] historyStack;
    private static int scrollOffset;
    private static int nextScreen;
    private static int bestScore2;
    private static int baseRow;
    private static int listCount;
    private static int listTotal;
    static int selectedIndex;
    private static int cursorPos;
    static int[] highlight;
    private static int bgTimer;
    private static int animPhase;
    private static int animTimer2;
    private static int fogDistance;
    private static int lightDistance;
    private static int spawnDelay;
    private static int spawnCount;
    private static int animTick2;
    private static int bulletSpeed;
    private static int actionState;
    private static int blastDamage;
    private static int[] enemyX;
    static int[] cursorPos2;
    private static byte[][] altTiles;
    private static short[][] tileMap;
    private static int[] frameCounts;
    private static Image[] tileImages;
    private static int[][] layerMasks;
    private static int[] colorMap;
    private static Random random;
    private static int[] animTable2;
    private static int[] jumpTable;
    static boolean debugMode;
    static int phase;
    static int animFrame2;
    private static Image logoImage2;
    static int focusIndex;
    static byte[] flagBytes;
    static boolean introDone;
    static int[] flagList;
    static int fadeLevel;
    private static int focusIndex2;

   private void stepState() {
      // A confirmed choice is delayed: actionState counts up from 1 on each call, and only the
      // call that finds it at 5 or more acts on it.
      if (actionState > 0) {
         if (actionState >= 5) {
            actionState = 0;
            // Each cell owns 8 bytes of cellData, and "+" binds tighter than "<<", so this is
            // (baseRow + selectedIndex) * 8. Byte 6 holds the target screen when the cell's
            // layer-7 state is 2; otherwise byte 5 does.
            int screen = cellData[(baseRow + selectedIndex << 3) + (getTileState(baseRow + selectedIndex, 7) == 2 ? 6 : 5)];
            changeScreen(screen);
            if (baseRow + selectedIndex != 50) {
               this.playSoundEffect(1, 17, 1, false);
            }

            if (bestScore2 == 6) {
               this.onAction();
            }
            return;
         }
         actionState++;
         return;
      }

      switch (bestScore2) {
         case 0:
         case 4:
         case 5:
            if (bestScore2 == 5) {
               if (this.isKeyDown(3)) {
                  // Adding 5 - 1 before the modulo keeps the result non-negative, so tab 0 wraps
                  // to 4.
                  selectedTab = (selectedTab + 5 - 1) % 5;
                  this.resetCursor();
               } else if (this.isKeyDown(4)) {
                  selectedTab = (selectedTab + 1) % 5;
                  this.resetCursor();
               } else if (this.isPressedBit(1)) {
                  // Type 5 shows 9 rows, so scrolling only happens past 9 entries and stops at
                  // listCount - 9. Type 4 below uses 6.
                  if (listTotal > 9 && scrollOffset > 0) {
                     scrollOffset--;
                  }
               } else if (this.isPressedBit(2)) {
                  if (listTotal > 9 && scrollOffset < listCount - 9) {
                     scrollOffset++;
                  }
               }
            } else if (bestScore2 == 4) {
               if (this.isPressedBit(1)) {
                  if (listTotal > 6 && scrollOffset > 0) {
                     scrollOffset--;
                  }
               } else if (this.isPressedBit(2)) {
                  if (listTotal > 6 && scrollOffset < listCount - 6) {
                     scrollOffset++;
                  }
               }
            } else if (listTotal > 1) {
               if (this.isPressedBit(1)) {
                  this.moveCursor(-1);
               } else if (this.isPressedBit(2)) {
                  this.moveCursor(1);
               }
            }

            // high nibble: marker for the select keys, low nibble: marker for the back key (11 = disabled)
            byte selectA = cellData[(baseRow + selectedIndex << 3) + 3];
            // Without a select press, or with the select marker set to 11, only the back key is
            // considered.
            if ((selectA & 240) >> 4 == 11 || (!this.isKeyDown(18) && !this.isKeyDown(5))) {
               if ((selectA & 15) != 11 && this.isKeyDown(19)) {
                  if (baseRow == 39) {
                     // Leaving from row 39 goes straight to state 7, with music only when
                     // fadeLevel is positive, and clears the history.
                     if (fadeLevel > 0) {
                        this.requestMusic(3, -1, true);
                     } else {
                        this.stopMusic();
                     }

                     this.setState(7);
                     selectedItem = 0;
                     return;
                  }

                  this.popScreen();
               }

               return;
            }

            if (getTileState(baseRow + selectedIndex, 4) == 1) {
               return;
            }
            break;
         case 1:
            switch (animPhase) {
               case 0:
                  animTimer2 = 0;
                  fogDistance = 105728;
                  lightDistance = 55552;
                  spawnDelay = -5461;
                  spawnCount = 0;
                  animPhase = 1;
                  return;
               case 1:
                  fogDistance += spawnDelay;
                  lightDistance += spawnCount;
                  animTimer2++;
                  if (this.isLevelSelectable()) {
                     animTimer2 = 0;
                     animPhase = 2;
                     // Per-frame step that would cover the remaining distance to 160 (and 25
                     // below) in six frames. The shift applies to the difference, because "-"
                     // binds tighter than "<<".
                     spawnDelay = ((160 - (fogDistance >> 8) << 8) / 6);
                     spawnCount = ((25 - (lightDistance >> 8) << 8) / 6);
                     this.playSoundEffect(1, 17, 1, false);
                  }

                  // Phase 1 lasts at most 15 frames, even without a selectable level.
                  if (animTimer2 >= 15) {
                     animPhase = 2;
                  }
                  break;
               case 2:
                  // Positions are 8.8 fixed point: 23808 is 93 << 8. Phase 3 adds 2858 six times
                  // (17148) to reach about 40956, then snaps to 40960 (160 << 8).
                  fogDistance = 23808;
                  lightDistance = 55552;
                  if (!this.isKeyDown(5)) {
                     break;
                  }

                  animTimer2 = 0;
                  spawnDelay = 2858;
                  // -8192 over six frames takes lightDistance from 55552 (217 << 8) down to 6400
                  // (25 << 8).
                  spawnCount = -8192;
                  animPhase = 3;
                  this.playSoundEffect(1, 17, 1, false);
                  break;
               case 3:
                  animTimer2++;
                  fogDistance += spawnDelay;
                  lightDistance += spawnCount;
                  if (animTimer2 >= 6) {
                     fogDistance = 40960;
                     lightDistance = 6400;
                     animPhase = 4;
                     changeScreen(cellData[(baseRow << 3) + 5]);
                     if (bestScore2 == 6) {
                        this.onAction();
                     }

                     animPhase = 0;
                  }
                  break;
               default:
                  return;
            }
            return;
         case 3:
            if (this.isKeyHeld(2)) {
               bgTimer += 9;
            } else if (!this.isKeyHeld(1)) {
               bgTimer += 3;
            }

            byte selectB = cellData[(baseRow + selectedIndex << 3) + 3];
            if ((selectB & 15) == 11 || !this.isKeyDown(19)) {
               if ((selectB & 240) >> 4 == 11 || !this.isKeyDown(18)) {
                  return;
               }

               actionState = 1;
               return;
            }

            actionState = 1;
            return;
         case 7:
            if (this.isPressedBit(1)) {
               this.moveCursor(-1);
            } else if (this.isPressedBit(2)) {
               this.moveCursor(1);
            } else {
               byte selectC = cellData[(baseRow << 3) + 3];
               if ((this.isKeyDown(18) || this.isKeyDown(5)) && selectedIndex == 0) {
                  changeScreen(cellData[(baseRow << 3) + 5]);
                  if (bestScore2 == 6) {
                     this.onAction();
                  }
               } else if ((selectC & 15) != 11 && this.isKeyDown(19)
                     || (this.isKeyDown(18) || this.isKeyDown(5)) && selectedIndex == 1) {
                  if (nextScreen == 0) {
                     changeScreen(31);
                  } else {
                     this.popScreen();
                  }

                  this.resetInputState();
               }
            }
            return;
         case 8:
            if (!this.isKeyDown(18)) {
               return;
            }
            break;
         case 9:
            if (!this.isKeyDown(18) && !this.isKeyDown(5)) {
               return;
            }
            break;
         default:
            return;
      }

      actionState = 1;
      return;
   }

   // 30 toggles an option of the current entry, 31 goes back, anything else opens that screen
   private static void changeScreen(int screen) {
      animTick2 = (screen == 30 ? 673 : 0);
      switch (nextScreen) {
         case 0:
            if (screen != 31) {
               if (useAltLabels) {
                  leftSlotFilled = true;
                  canPlayAudio = true;
               } else {
                  // A 0 in flagBytes[53] or [54] means that sound channel is on. Under
                  // useAltLabels the two boolean fields hold these switches instead, with true
                  // meaning on, and nothing is saved.
                  flagBytes[53] = 0;
                  flagBytes[54] = 0;
               }

               requestMusic(8, -1, true);
            } else if (useAltLabels) {
               leftSlotFilled = false;
               canPlayAudio = false;
            } else {
               flagBytes[53] = 1;
               flagBytes[54] = 1;
            }

            // Leaving screen 0 always opens screen 1, even on back (31). Back only turns both
            // sound switches off; any other choice turns them on and starts music.
            screen = 1;
            break;
         case 6:
            animFrame2 = cursorPos;
            if (flagBytes[45] == 0) {
               bgColorIndex = 0;
               selectedTab = animFrame2;
               flagBytes[45] = (byte) (bgColorIndex + 1);
               flagBytes[46] = (byte) selectedTab;

               for (int index = 0; index < 10; index++) {
                  flagBytes[index + 200] = 0;
               }

               saveRecord();
            }
            break;
         case 7:
            cheatState = (animFrame2 == 4 ? 1 : 0);
            bgColorIndex = 0;
            selectedTab = animFrame2;
            flagBytes[45] = (byte) (bgColorIndex + 1);
            flagBytes[46] = (byte) selectedTab;
            saveRecord();
            break;
         case 17:
            bgColorIndex = 0;

            // Reset clears every saved byte except 48, 51 and 52, plus the sound switches 53 and
            // 54 when they live in flagBytes. getTileState type 6 checks the same set, so keep the
            // two lists matching.
            for (int i = 0; i < 210; i++) {
               if (useAltLabels) {
                  if (i != 48 && i != 52 && i != 51) {
                     flagBytes[i] = 0;
                  }
               } else if (i != 48 && i != 52 && i != 51 && i != 53 && i != 54) {
                  flagBytes[i] = 0;
               }
            }

            saveRecord();
            break;
         case 18:
            bgColorIndex = cursorPos;
            if (flagBytes[46] == 4) {
               cheatState = 1;
               selectedTab = 2;
            } else {
               cheatState = 0;
               selectedTab = flagBytes[46];
            }
      }

      if (screen == 30) {
         int cell = baseRow + selectedIndex;
         if (cell != 19 && cell != 49) {
            if (cell == 20 || cell == 50) {
               if (useAltLabels) {
                  canPlayAudio = !canPlayAudio;
                  if (canPlayAudio) {
                     if (cell == 20) {
                        requestMusic(8, -1, true);
                     } else {
                        // For this one call, the effect switch takes the music switch's value,
                        // which is true here; it is restored right after.
                        boolean savedSlot = leftSlotFilled;
                        leftSlotFilled = canPlayAudio;
                        playSoundEffect(1, 17, 1, false);
                        leftSlotFilled = savedSlot;
                     }
                  } else {
                     stopMusic();
                  }
               } else {
                  flagBytes[54] = (byte) (1 - flagBytes[54]);
                  saveRecord();
                  if (flagBytes[54] == 0) {
                     if (cell == 20) {
                        requestMusic(8, -1, true);
                     } else {
                        byte savedFlag = flagBytes[53];
                        flagBytes[53] = 0;
                        playSoundEffect(1, 17, 1, false);
                        flagBytes[53] = savedFlag;
                     }
                  } else {
                     stopMusic();
                  }
               }
            } else if (cell != 21 && cell != 51) {
               if (cell == 22 || cell == 52) {
                  flagBytes[52] = (byte) (1 - flagBytes[52]);
                  saveRecord();
                  if (useAltLabels) {
                     loadScreenData();
                  }
               }
            } else {
               flagBytes[51] = (byte) (1 - flagBytes[51]);
               if (flagBytes[51] != 0) {
                  phase = 0;
               }

               saveRecord();
               if (useAltLabels) {
                  loadScreenData();
               }
            }
         } else if (useAltLabels) {
            leftSlotFilled = !leftSlotFilled;
            if (leftSlotFilled) {
               playSoundEffect(1, 17, 1, false);
            }
         } else {
            flagBytes[53] = (byte) (1 - flagBytes[53]);
            saveRecord();
            if (flagBytes[53] == 0) {
               playSoundEffect(1, 17, 1, false);
            }
         }
      } else if (screen == 31) {
         popScreen();
      } else {
         // historyStack holds (screen, selectedIndex) pairs at selectedItem * 2. A negative
         // selectedItem skips recording, and the array must have room for two ints per level of
         // depth.
         if (selectedItem >= 0) {
            historyStack[selectedItem << 1] = nextScreen;
            historyStack[(selectedItem << 1) + 1] = selectedIndex;
            selectedItem++;
         }

         nextScreen = screen;
         selectedIndex = 0;
         if (screen == 4) {
            // bulletSpeed remembers a row of screen 4 to return to. If that row is not available,
            // the selection goes one row past it, while cursorPos stays on it.
            if (bulletSpeed > 0) {
               if (getTileState(baseRow + bulletSpeed, 4) == 0) {
                  selectedIndex = cursorPos = bulletSpeed;
               } else {
                  cursorPos = bulletSpeed;
                  selectedIndex = bulletSpeed + 1;
               }
            }

            bulletSpeed = 0;
         }

         loadScreenData();

         if (screen == 13) {
            selectedTab = 0;
            resetCursor();
            return;
         }

         if (screen == 12) {
            scrollOffset = 0;
            cursorPos = 0;
            selectedIndex = 0;

            // Screen 12 is a text page: the count is the number of laid-out lines at width 290,
            // minus one.
            listTotal = (
               listCount = textFont2.layoutText(screenGraphics, getText(readShort(baseRow)), -1, -1, 290, -1, -1, 17, 3) - 1
            );
         }
      }
   }

   private static void popScreen() {
      animTick2 = 0;
      // At depth 0 this re-reads entry 0 instead of going below it.
      if (selectedItem > 0) {
         selectedItem--;
      }

      nextScreen = historyStack[selectedItem << 1];
      selectedIndex = historyStack[(selectedItem << 1) + 1];
      loadScreenData();
      // Returning to screen 11 with hidden entries restarts the cursor at the top.
      if (nextScreen == 11 && listCount != listTotal) {
         cursorPos = 0;
         selectedIndex = 0;
      }
   }

   private static void loadScreenData() {
      // mapData2 has 4 bytes per screen: byte 1 is the screen type, byte 2 is the first cellData
      // row, byte 3 is the number of rows.
      bestScore2 = mapData2[(nextScreen << 2) + 1];
      baseRow = mapData2[(nextScreen << 2) + 2];
      listCount = mapData2[(nextScreen << 2) + 3];
      if ((bestScore2 == 0 || bestScore2 == 7)) {
         // cursorPos is the visible position, so each hidden entry before the selection moves it
         // up by one.
         cursorPos = selectedIndex;
         listTotal = listCount;

         for (int i = 0; i < listCount; i++) {
            if (getTileState(baseRow + i, 4) == 2) {
               listTotal--;
               if (i < selectedIndex) {
                  cursorPos--;
               }

               // A hidden first entry pushes the selection on by exactly one row.
               if (i == 0 && selectedIndex == 0) {
                  selectedIndex++;
               }
            }
         }

         if (cursorPos < 0) {
            cursorPos = 0;
         }

         if (listTotal > 8) {
            if (selectedIndex >= 8) {
               // Jumps to the page containing the selection. For example, selectedIndex 13 gives
               // scrollOffset 8 and cursorPos 5.
               scrollOffset = selectedIndex / 8 << 3;
               cursorPos = selectedIndex % 8;
            }
         } else {
            scrollOffset = 0;
         }

         // Type 7 is a fixed two-entry list, with the second entry preselected.
         if (bestScore2 == 7) {
            scrollOffset = 0;
            cursorPos = 1;
            selectedIndex = 1;
            listTotal = 2;
            listCount = 2;
         }

         if (gameState != 8) {
            for (int index = 0; index < highlight.length; index++) {
               highlight[index] = 0;
            }

            highlight[selectedIndex] = 94;
            bgTimer = 1;
         }
      }
   }

   private static void moveCursor(int dir) {
      if (listCount <= 1) {
         return;
      }

      int visibleRows = 8;
      if (nextScreen == 18) {
         visibleRows = 3;
      }

      int step = dir;
      // Moving past either end wraps the visible position. The scroll code below tests for step ==
      // 1 and step == -1 to tell a plain move from a wrap.
      if (dir == -1 && cursorPos == 0) {
         step = listTotal - 1;
      } else if (dir == 1 && cursorPos == listTotal - 1) {
         step = -(listTotal - 1);
      }

      // skip entries that are hidden
      boolean hidden;
      // This repeats while the entry's state is 2. At least one entry in the list must have
      // another state, or the loop never ends.
      do {
         hidden = true;
         selectedIndex += dir;
         if (selectedIndex >= listCount) {
            selectedIndex = 0;
         }

         if (selectedIndex < 0) {
            selectedIndex = listCount - 1;
         }

         if (getTileState(baseRow + selectedIndex, 4) == 2) {
            hidden = false;
         }
      } while(!hidden);

      if (listTotal > visibleRows) {
         if (cursorPos + 1 >= scrollOffset + visibleRows) {
            if (step == 1) {
               scrollOffset++;
               if (scrollOffset > listTotal - visibleRows) {
                  scrollOffset = 0;
               }
            } else if (step < 0 && selectedIndex < scrollOffset) {
               scrollOffset = selectedIndex;
            }
         } else if (cursorPos - 1 < scrollOffset) {
            if (step == -1) {
               scrollOffset--;
               if (scrollOffset < 0) {
                  scrollOffset = listTotal - visibleRows;
               }
            } else if (step > 0 && selectedIndex >= scrollOffset + visibleRows) {
               scrollOffset = selectedIndex - visibleRows + 1;
            }
         }
      }

      // step is the change in visible position, already wrapped. For example, with listTotal 5 and
      // cursorPos 0 moving up, step is 4, so (0 + 5 + 4) % 5 = 4, the last row.
      cursorPos = (cursorPos + listTotal + step) % listTotal;
      if (gameState != 8) {
         highlight[selectedIndex] = 94;
         bgTimer = 1;
      }

      sprites[5].setFrame(15);
      sprites[5].setFrame(18);
   }

   private static void resetCursor() {
      scrollOffset = 0;
      cursorPos = 0;
      selectedIndex = 0;
      // List sizes per tab are stored at flagBytes[190 + tab * 2]; tabs 0..4 use bytes 190..198.
      listCount = listTotal = flagBytes[190 + (selectedTab << 1)];
   }

   // 0 = available, 1 = shown but locked, 2 = hidden
   private static int getTileState(int cell, int layer) {
      // Type 7 screens treat every row as available. Rule codes 0, 2, 3 and 4 are all opened by
      // hasFlag(32), and unknown codes count as available.
      if (bestScore2 == 7) {
         return 0;
      } else if (cellData[(cell << 3) + layer] == 0) {
         if (hasFlag(32)) {
            return 0;
         } else {
            return flagBytes[45] > 0 ? 0 : 2;
         }
      } else if (cellData[(cell << 3) + layer] == 2) {
         if (hasFlag(32)) {
            return 0;
         } else {
            // Code 2 unlocks rows by their offset within the screen: flagBytes[45] = 3 shows
            // offsets 0..2.
            return flagBytes[45] > cell - baseRow ? 0 : 2;
         }
      } else if (cellData[(cell << 3) + layer] == 3) {
         if (hasFlag(32)) {
            return 0;
         } else {
            return flagBytes[47] >= cell - baseRow ? 0 : 1;
         }
      } else if (cellData[(cell << 3) + layer] == 4) {
         if (hasFlag(32)) {
            return 0;
         } else {
            return flagBytes[50] >= 26 ? 0 : 1;
         }
      } else if (cellData[(cell << 3) + layer] == 5) {
         return Achievements.isAvailable() ? 0 : 2;
      } else if (cellData[(cell << 3) + layer] == 7) {
         return Achievements.hasPending() ? 0 : 2;
      } else if (cellData[(cell << 3) + layer] == 6) {
         boolean found = false;

         // Type 6 rows appear only when some progress byte is nonzero, checked over the same set
         // that the reset in changeScreen clears.
         for (int index = 0; index < 210; index++) {
            if (useAltLabels) {
               if (index != 48 && index != 52 && index != 51 && flagBytes[index] != 0) {
                  found = true;
                  break;
               }
            } else if (index != 48
                  && index != 52
                  && index != 51
                  && index != 53
                  && index != 54
                  && flagBytes[index] != 0) {
               found = true;
               break;
            }
         }

         return found ? 0 : 2;
      } else {
         return 0;
      }
   }

   /**
    * Slots 0 and 1 both map to 183, slots 2..10 map to 182 + slot, and any other slot maps to 182.
    */
   private static int getSlotIndex(int slot) {
      int index = 182;
      switch (slot) {
         case 0:
         case 1:
            index = 183;
            break;
         case 2:
            index = 184;
            break;
         case 3:
            index = 185;
            break;
         case 4:
            index = 186;
            break;
         case 5:
            index = 187;
            break;
         case 6:
            index = 188;
            break;
         case 7:
            index = 189;
            break;
         case 8:
            index = 190;
            break;
         case 9:
            index = 191;
            break;
         case 10:
            index = 192;
      }

      return index;
   }

   private void onAction() {
      switch (nextScreen) {
         case 2:
            this.stopMusic();
            selectedIndex = 0;
            bulletSpeed = 0;
            this.setState(4);
            break;
         case 3:
            focusIndex2 = -1;
            break;
         case 9:
            if (Achievements.isAvailable()) {
               try {
                  fadeLevel3 = 1;
                  unloadAssets();
                  unloadUnused(jumpTable);
               } catch (Exception e) {
               }

               this.setState(10);
               Achievements.show(getText(291), 0);
               bulletSpeed = cursorPos;
               this.stopMusic();
               flagBytes[48] = 1;
               saveRecord();
            } else {
               // Retries until unloadAssets reports success.
               while (!unloadAssets()) {
               }

               unloadUnused(jumpTable);
               resetCounters();
               this.setState(1);
            }
            break;
         case 10:
            if (Achievements.hasPending()) {
               Achievements.openPending();
               this.setState(10);
               bulletSpeed = cursorPos;
               this.stopMusic();
            }
            break;
         case 26:
            if (fadeLevel > 0) {
               this.requestMusic(3, -1, true);
            } else {
               this.stopMusic();
            }

            this.setState(7);
            break;
         case 27:
            if (Actor.player.isDefeated()) {
               this.updateStat(8);
            }

            this.setState(9);
            break;
         case 28:
            if (Actor.player.isDefeated()) {
               this.updateStat(8);
            }

            this.setState(7);
            subState = 2;
            break;
         case 29:
            animPhase = 3;
            animTimer2 = 6;
            this.setState(7);
            subState = 4;
            fadeLevel3 = 1;
            break;
         default:
            break;
      }

      // Every action empties the history, so back cannot return into the finished menu.
      selectedItem = 0;
   }

   /**
    * Nulls each element but keeps the array and its length. A null array is ignored.
    */
   static void clearShortTable(short[][] tables) {
      if (tables == null) {
         return;
      }

      for (int index = 0; index < tables.length; index++) {
         if (tables[index] != null) {
            tables[index] = null;
         }
      }
   }

   private static void clearByteTable(byte[][] tables) {
      if (tables == null) {
         return;
      }

      for (int index = 0; index < tables.length; index++) {
         if (tables[index] != null) {
            tables[index] = null;
         }
      }
   }

   static void clearIntTable(int[][] tables) {
      if (tables == null) {
         return;
      }

      for (int index = 0; index < tables.length; index++) {
         if (tables[index] != null) {
            tables[index] = null;
         }
      }
   }

   static void clearObjectTable(Actor[] actors) {
      if (actors == null) {
         return;
      }

      for (int index = 0; index < actors.length; index++) {
         if (actors[index] != null) {
            actors[index] = null;
         }
      }
   }

   // columns at or beyond wrapEnd repeat the span between wrapStart and wrapEnd
   private static void drawMapTiles(Graphics g, int clipX, int clipY, int unusedX, int unusedY, int wrapStart, int wrapEnd, int top) {
      // Columns whose pixel x reaches wrapEnd + 160 repeat. For example, with wrapStart 200 and an
      // adjusted wrapEnd of 600, column 35 (x 700) draws map column (200 + 500 % 400) / 20 = 15.
      wrapEnd += 160;
      int startX = clipX / 20;
      // Tiles are 20 px: 16 columns and 9 rows fill the view, plus one more for the partly
      // scrolled edge. Both ends are clamped to the map size below.
      int endCol = clipX / 20 + 16 + 1;
      int startY = clipY / 20;
      int endRow = clipY / 20 + 9 + 1;
      if (startX < 0) {
         startX = 0;
      }

      if (startY < 0) {
         startY = 0;
      }

      if (endCol >= enemyX[0]) {
         endCol = enemyX[0] - 1;
      }

      if (endRow >= cursorPos2[0]) {
         endRow = cursorPos2[0] - 1;
      }

      int layers = blastDamage;
      int offsetY = -(clipY % 20) + top;
      g.setClip(0, top, 320, 190);

      for (int row = startY; row <= endRow; row++) {
         int offsetX = -(clipX % 20);

         for (int col = startX; col <= endCol; col++) {
            int mapCol = col;
            if (col * 20 >= wrapEnd) {
               mapCol = (wrapStart + (col * 20 - wrapStart) % (wrapEnd - wrapStart)) / 20;
            }

            for (int layer = 0; layer < layers; layer++) {
               if ((hasFlag(4) || layer != 2) && containsValue(layer, layerMasks[dialogIndex])) {
                  // enemyX[layer] is that layer's row length in cells.
                  int index = enemyX[layer] * row + mapCol;
                  int transform = 0;
                  int value;
                  if (bgColorIndex != 3) {
                     value = tileMap[layer][index];
                  } else {
                     value = altTiles[layer][index];
                  }

                  // top two bits hold the flip flags, the rest the tile number
                  if ((value & 0x8000) != 0) {
                     // Bit 15 gives TRANS_MIRROR (2) and bit 14 gives TRANS_MIRROR_ROT180 (1);
                     // together they make TRANS_ROT180 (3).
                     transform = 2;
                  }

                  if ((value & 0x4000) != 0) {
                     transform |= 1;
                  }

                  // 16383 (all 14 tile bits set) marks an empty cell.
                  if ((value &= 16383) != 16383) {
                     // Layer 2 is solid colour from colorMap, drawn only when hasFlag(4) is set.
                     // Numbers past the table draw 0x00FFFF.
                     if (layer == 2) {
                        if (value >= colorMap.length) {
                           g.setColor(65535);
                        } else {
                           g.setColor(colorMap[value]);
                        }

                        g.fillRect(offsetX, offsetY, 20, 20);
                     } else {
                        // Tile sheets are frameCounts[layer] tiles wide, so tile 7 in a 5-wide
                        // sheet is at (40, 20).
                        int ty = value / frameCounts[layer] * 20;
                        int tx = value % frameCounts[layer] * 20;
                        g.drawRegion(tileImages[layer], tx, ty, 20, 20, transform, offsetX, offsetY, 20);
                     }
                  }
               }
            }

            offsetX += 20;
         }

         offsetY += 20;
      }
   }

   static int randomRange(int min, int max) {
      if (min == max) {
         return min;
      } else {
         if (max < min) {
            int swap = min;
            min = max;
            max = swap;
         }

         // Both ends are inclusive: (3, 5) yields 3, 4 or 5. The arguments may be passed in either
         // order.
         return Math.abs(random.nextInt()) % (max - min + 1) + min;
      }
   }

   /**
    * Newton's method on |value|, stopping once a step is within ±1, so the result can be off by
    * one. For 100: 50, 26, 15, 11, 10. Inputs 1..3 return 1.
    */
   static int isqrt(int value) {
      if (value == 0) {
         return 0;
      } else {
         if (value < 0) {
            value = -value;
         }

         int i = value / 2;

         int delta;
         do {
            if (i == 0) {
               return 1;
            }

            delta = (value / i - i) / 2;
            i += delta;
         } while (delta > 1 || delta < -1);

         return i;
      }
   }

   // looks up sine (or cosine) from a table covering 0..90 degrees
   static int getTrig(int angle, boolean useSine) {
      int sign = 1;
      // Exactly ±360 skips the modulo, but the steps below still fold it into range.
      if (angle > 360 || angle < -360) {
         angle %= 360;
      }

      if (angle < 0) {
         angle += 360;
      }

      int value;
      if (useSine) {
         if (angle > 180) {
            angle -= 180;
            sign = -1;
         }

         if (angle > 90) {
            angle = 180 - angle;
         }

         value = animTable2[angle];
      } else {
         if (angle > 180) {
            angle = 360 - angle;
         }

         if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
         }

         value = animTable2[90 - angle];
      }

      return value * sign;
   }
}
