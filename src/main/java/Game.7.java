import javax.microedition.lcdui.Canvas;

final class Game extends Canvas implements Runnable {

    static int gameState;
    static int subState;
    public static Sprite textFont;
    private static int[] currentSpriteIds;
    private static int backupScreen;
    private static int screenId;
    static int nextState;
    static int nextScreen;
    static int bgColorIndex;
    private static boolean drawFlag;
    static int selectedIndex;
    private static byte[] cellData;
    private static int scrFlag;
    static int focusIndex;
    private static int cursorPos;
    private static int listOffset;
    private static int[] enemyX;
    static int[] cursorPos2;
    private static byte[][] altTiles;
    private static short[][] tileMap;
    private static int[] angleTable;
    private static boolean needsRedraw;
    static int cameraX;
    static int animTimer;
    static boolean exitRequested;
    private static long bootTime;
    private static boolean isActive;
    private long lastFrameTime;
    private static long lastTickTime2;

    // Angle in degrees (0..359) of the vector (dx, dy), looked up in a 16.16 fixed-point tangent table.
    static int computeAngle(int dx, int dy) {
        boolean negDx = false;
        boolean negDy = false;
        if (dx < 0) {
            dx = 0 - dx;
            negDx = true;
        }
        if (dy < 0) {
            dy = 0 - dy;
            negDy = true;
        }
        if (dx == 0) {
            return negDy ? 270 : 90;
        }
        if (dy == 0) {
            return negDx ? 180 : 0;
        }
        // Slope as 16.16 fixed point, e.g. dx=4, dy=2 gives (2<<16)/4 = 32768, i.e. 0.5.
        int ratio = (dy << 16) / dx;
        int angle;
        // If no entry exceeds the ratio, angle ends at 90.
        for (angle = 1; angle < 90; angle++) {
            if (ratio < angleTable[angle]) {
                break;
            }
        }
        // Mirror the first-quadrant angle by the original signs, e.g. 30 becomes 150 for negative
        // dx and 330 for negative dy.
        if (!negDx) {
            if (!negDy) {
                return angle;
            }
            return 360 - angle;
        }
        if (!negDy) {
            return 180 - angle;
        }
        return angle + 180;
    }

    public final void hideNotify() {
        // Taken before the flag is set, so the cleanup below runs only on the first of repeated
        // hide calls.
        boolean wasRunning = !exitRequested;

        if (!exitRequested) {
            exitRequested = true;
            SoundPlayer.pauseAll();
        }

        if (gameState == 10) {
            Achievements.setPaused(true);
        }

        if (wasRunning) {
            resetInputState();
            System.gc();
            // screenId ends as the value backupScreen held before stopMusic, whatever stopMusic
            // does to it.
            int saved = backupScreen;
            stopMusic();
            screenId = saved;
        }

        try {
            Thread.sleep(200L);
        } catch (Exception ignored) {
        }
        needsRedraw = true;
    }

    public final void showNotify() {
        // Read before exitRequested is cleared; the resume work below depends on it.
        boolean wasExit = exitRequested;

        if (gameState == 10) {
            Achievements.setPaused(false);
        }

        if (exitRequested) {
            // All three timestamps restart together, so the hidden period is not counted as
            // elapsed time.
            bootTime = System.currentTimeMillis();
            lastTickTime2 = bootTime;
            lastFrameTime = bootTime;
            exitRequested = false;
            enterFullScreen();
            if (!isActive) {
                repaint();
            }
            resetInputState();
        }

        if (wasExit) {
            resetInputState();
            System.gc();
            // Screens above 8 get no music on resume; screens 4 and 5 pass 1 where the others pass
            // -1.
            if (gameState == 7 && subState == 1) {
                if (drawFlag) {
                    stopMusic();
                    setState(8);
                    changeScreen(19);
                } else if (screenId <= 8) {
                    if (screenId != 5 && screenId != 4) {
                        requestMusic(screenId, -1, true);
                    } else {
                        requestMusic(screenId, 1, true);
                    }
                }
            } else if (gameState != 8 && subState != 3 && screenId <= 8) {
                if (screenId != 5 && screenId != 4) {
                    requestMusic(screenId, -1, true);
                } else {
                    requestMusic(screenId, 1, true);
                }
            }

            // These screens return to the first entry and reload their data.
            if (scrFlag == 20 || scrFlag == 21 || scrFlag == 22 || scrFlag == 5
                    || scrFlag == 17 || scrFlag == 7) {
                focusIndex = 1;
                cursorPos = 1;
                listOffset = 0;
                loadScreenData();
            }
        }
        needsRedraw = true;
    }

    // ── Tile / map queries ────────────────────────────────────────────────────

    // Flags of the layer-2 tile under a pixel position (20-pixel tiles); -1 outside the map.
    static byte getTileAt(int pixelX, int pixelY) {
        int cols = enemyX[2];
        int rows = cursorPos2[2];
        int col = pixelX / 20;
        int row = pixelY / 20;
        // The explicit negative checks are needed because division truncates toward zero, so
        // -1..-19 would yield index 0.
        if (col >= cols || pixelX < 0) {
            return -1;
        }
        if (row >= rows || pixelY < 0) {
            return -1;
        }
        byte flag;
        if (bgColorIndex != 3) {
            // Only the low 8 bits of the short entry are kept.
            flag = (byte) tileMap[2][row * cols + col];
        } else {
            flag = altTiles[2][row * cols + col];
        }
        // Raw values 1 and 7 map to -127 and -125, the same codes setTileFlags turns back into 1
        // and 7.
        switch (flag) {
            case -1:
                flag = 0;
                break;
            case 1:
                flag = -127;
                break;
            case 7:
                flag = -125;
                break;
            case 8:
                flag = 5;
                break;
            case 9:
                flag = 1;
                break;
            case 11:
                flag = -126;
                break;
        }
        return flag;
    }

    /**
     * Writes a block of count rows by rowLen tiles, starting at the tile under (startX, startY).
     * For example, (45, 30) starts at column 2, row 1. Indexes are not bounds-checked. Flags other
     * than those listed leave tiles unchanged.
     */
    static void setTileFlags(int startX, int startY, int count, int rowLen, byte flag) {
        int rowStride = enemyX[2];
        int col = startX / 20;
        int row = startY / 20;
        int base = row * rowStride + col;
        for (int r = 0; r < count; r++) {
            int cur = base;
            for (int c = 0; c < rowLen; c++) {
                if (bgColorIndex != 3) {
                    // 64 sets bit 0x40, turning an empty tile (-1) into 0 first so the OR starts
                    // from no bits.
                    if (flag == 64) {
                        if (tileMap[2][cur] == -1) {
                            tileMap[2][cur] = 0;
                        }
                        tileMap[2][cur] |= flag;
                    } else if (flag == 0 && tileMap[2][cur] != -1) {
                        tileMap[2][cur] &= -65;
                        if (tileMap[2][cur] == 0) {
                            tileMap[2][cur] = -1;
                        }
                    } else if (flag == -3 && tileMap[2][cur] != -1) {
                        tileMap[2][cur] = -1;
                    } else if (flag == -125 && tileMap[2][cur] != 7) {
                        tileMap[2][cur] = 7;
                    } else if (flag == -127 && tileMap[2][cur] != 1) {
                        tileMap[2][cur] = 1;
                    } else if (flag == -4 && tileMap[2][cur] != -1) {
                        // 126 keeps only bits 1..6, and a tile left with no bits becomes empty.
                        tileMap[2][cur] &= 126;
                        if (tileMap[2][cur] == 0) {
                            tileMap[2][cur] = -1;
                        }
                    }
                } else if (flag == 64) {
                    if (altTiles[2][cur] == -1) {
                        altTiles[2][cur] = 0;
                    }
                    altTiles[2][cur] |= flag;
                } else if (flag == 0 && altTiles[2][cur] != -1) {
                    altTiles[2][cur] &= -65;
                    if (altTiles[2][cur] == 0) {
                        altTiles[2][cur] = -1;
                    }
                } else if (flag == -3 && altTiles[2][cur] != -1) {
                    altTiles[2][cur] = -1;
                } else if (flag == -125 && altTiles[2][cur] != 7) {
                    altTiles[2][cur] = 7;
                } else if (flag == -127 && altTiles[2][cur] != 1) {
                    altTiles[2][cur] = 1;
                } else if (flag == -4 && altTiles[2][cur] != -1) {
                    altTiles[2][cur] &= 126;
                    if (altTiles[2][cur] == 0) {
                        altTiles[2][cur] = -1;
                    }
                }
                cur++;
            }
            base += rowStride;
        }
    }

    // Clears bit 0x40 on every layer-2 tile; tiles left with no flags become empty (-1).
    static void clearTileFlag() {
        int len;
        if (bgColorIndex != 3) {
            for (len = tileMap[2].length - 1; len >= 0; len--) {
                // Empty tiles are skipped because -1 & -65 would give -65, not empty.
                if (tileMap[2][len] != -1) {
                    tileMap[2][len] &= -65;
                    if (tileMap[2][len] == 0) {
                        tileMap[2][len] = -1;
                    }
                }
            }
            return;
        }
        for (len = altTiles[2].length - 1; len >= 0; len--) {
            if (altTiles[2][len] != -1) {
                altTiles[2][len] &= -65;
                if (altTiles[2][len] == 0) {
                    altTiles[2][len] = -1;
                }
            }
        }
    }
}
