import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and renderer.
 */
final class Game extends Canvas implements Runnable {
    static int gameMode;
    static Sprite[] sprites;
    private static int[] scratch;
    private static boolean enabled;
    static int cameraX;
    static int cameraY;
    static int minScrollX;
    static int maxScrollX;
    static int viewMinX;
    static int viewMaxX;
    static int viewMaxY;
    static int viewMinY;
    static int offsetX;
    static int offsetY;
    static boolean viewBounded;
    private static int tileLayer;
    private static int commandCapacity;
    private static int commandStateIndex;
    private static int commandParamIndex;
    private static int[][] commands;
    static int bgColor;
    private static int bgSprite;
    private static int bgFrame;
    private static long lastTime;
    static int cursorY;
    static int cursorX;
    static boolean confirmed;
    static boolean started;
    static boolean finished;
    static boolean hasFarLayer;
    static int farLayerX;
    static int farLayerSpeed;
    static int farLayerFrame;
    static int bgMode;
    static int returnState;
    private static int[] keyColors;
    private static int fadeSteps;
    private static int blurDelay;
    static int idleTimer;
    private static int fadeLevel;
    static int sketchPhase;
    private static int sketchWidth;
    private static int sketchHeight;
    static int sketchX;
    static int sketchY;
    static int sketchMinX;
    static int sketchMaxX;
    static int sketchMinY;
    static int sketchMaxY;
    private static boolean sketchReady;
    private static Image sketchImage;
    private static Graphics sketchGraphics;
    private static int[] sketchPixels;
    static int sketchFrame;

    private void paintBackground(Graphics graphics) {
        switch (bgMode) {
            case 0:
                paintLevel(graphics, 0, 34);
                return;
            case 1: {
                graphics.setClip(0, 0, 320, 224);
                paintLevel(graphics, 0, 34);
                if (isDebugFlag(16)) {
                    long previous = lastTime;
                    lastTime = System.currentTimeMillis();
                    logTiming("Bg buffer", lastTime - previous);
                }
                if (blurDelay > 0) {
                    blurDelay--;
                } else {
                    // dark scan lines over the level
                    for (int line = 0; line < 37; line++) {
                        graphics.setColor(0);
                        // 37 one-pixel black rows every 5 pixels, from y 39 to y 219.
                        graphics.fillRect(0, 5 * (line + 1) + 34, 320, 1);
                    }
                    if (fadeSteps > 0) {
                        fadeLevel += 45;
                        // Five steps of 45 raise fadeLevel by 225 before the state change.
                        if (--fadeSteps == 0) {
                            Actor.player.counters[8][0]--;
                            changeState(0);
                        }
                    } else if (gameMode != 8) {
                        // A confirmed cursor zeroes the timer, so the fade starts this same frame,
                        // as it does when the timer runs out.
                        if (cursorX >= 0 && cursorY >= 0 && confirmed) {
                            idleTimer = 0;
                        }
                        if (idleTimer > 0) {
                            idleTimer--;
                        } else {
                            fadeSteps = 5;
                        }
                    }
                }
                if (isDebugFlag(16)) {
                    long previous = lastTime;
                    lastTime = System.currentTimeMillis();
                    logTiming("blur", lastTime - previous);
                }
                break;
            }
            case 4: {
                // The first frame only paints the level and panel and draws no sketch.
                if (!sketchReady) {
                    graphics.setClip(0, 0, 320, 190);
                    paintLevel(graphics, 0, 34);
                    drawPanel(graphics, 66, 0, 224);
                    sketchReady = true;
                    return;
                }
                switch (sketchPhase) {
                    case 0:
                        if (Actor.player.action != 280) {
                            sketchPhase = 1;
                            break;
                        }
                        return;
                    case 1:
                        // Width grows first, 0 to 160 in steps of 40. Then height goes 40, 80,
                        // 120, clamped to 90. Then the phase moves on.
                        if (sketchWidth < 160) {
                            sketchWidth += 40;
                        } else if (sketchHeight < 90) {
                            sketchHeight += 40;
                        } else {
                            sketchPhase = 2;
                        }
                        sketchWidth = Math.min(sketchWidth, 160);
                        sketchHeight = Math.min(sketchHeight, 90);
                        break;
                    case 3:
                        // Shrinks height before width; 90 goes 50, 10, then -30 clamped to 0. The
                        // state changes only once both reach zero.
                        if (sketchHeight > 0) {
                            sketchHeight -= 40;
                        } else {
                            if (sketchWidth <= 0) {
                                Actor.player.setAction(54);
                                changeState(returnState);
                                releaseSketch();
                                return;
                            }
                            sketchWidth -= 40;
                        }
                        if (sketchHeight < 0) {
                            sketchHeight = 0;
                        }
                        break;
                    default:
                        break;
                }

                // Overwrites the shared view bounds and camera with the sketch's while it is open.
                if (sketchHeight > 0) {
                    viewMinX = sketchMinX;
                    viewMaxX = sketchMaxX;
                    viewMaxY = sketchMaxY;
                    viewMinY = sketchMinY;
                    offsetX = 0;
                    viewBounded = true;
                    setCamera(sketchX, sketchY);
                    updateView(false);
                    GloftSPC5.sketchAnim.draw(sketchGraphics, 0, sketchFrame);
                }

                // The clip is centred on (140, 130) with a one-pixel border. At full size 160x90
                // it is x 59, y 84, 162x92, just around the image drawn at (60, 85).
                graphics.setClip(140 - (sketchWidth >> 1) - 1, 130 - (sketchHeight >> 1) - 1, sketchWidth + 2, sketchHeight + 2);
                // Fills 160 * 90 = 14400 pixels, so sketchPixels must hold at least that many.
                sketchImage.getRGB(sketchPixels, 0, 160, 0, 0, 160, 90);
                // Shift binds after subtraction, so this is (sketchX - 160 - sketchMinX) * 2 plus
                // half the vertical offset; the stripes slide as the sketch camera moves.
                int stripeOffset = -(sketchX - 160 - sketchMinX << 1) + (sketchY - 95 - sketchMinY) / 2;
                for (int i = 0; i < sketchPixels.length; i++) {
                    // The key colour becomes 0, with alpha zero.
                    if (sketchPixels[i] == keyColors[3]) {
                        sketchPixels[i] = 0;
                    } else {
                        int x = i % 160;
                        int y = i / 160;
                        int red = sketchPixels[i] >> 16 & 0xFF;
                        int green = sketchPixels[i] >> 8 & 0xFF;
                        int blue = sketchPixels[i] & 0xFF;
                        int band;
                        // diagonal highlight stripes, the rest gets a blue tint
                        if ((band = x + y + stripeOffset) > -60 && band <= -20 || band > 50 && band <= 65 || band > 120 && band <= 155) {
                            int newRed = Math.min(255, red + 32);
                            int newGreen = Math.min(255, green + 32);
                            int newBlue = Math.min(255, blue + 32 + 32);
                            sketchPixels[i] = 0xFF000000 | newRed << 16 | newGreen << 8 | newBlue;
                        } else {
                            int newBlue = Math.min(255, blue + 32);
                            sketchPixels[i] = 0xFF000000 | red << 16 | green << 8 | newBlue;
                        }
                    }
                }
                drawRgb(graphics, sketchPixels, 0, 160, 60, 85, 160, 90, true);
                break;
            }
            default:
                break;
        }
    }

    private void paintLevel(Graphics graphics, int left, int top) {
        // The foreground scrolls 1.8 times the camera, measured from minScrollX. Camera 100 with
        // minScrollX 0 gives 180.
        int foregroundX = minScrollX + (cameraX - minScrollX) * 18 / 10;
        graphics.setClip(0, top, 320, 190);
        graphics.setColor(Palette.colors[bgColor]);
        graphics.fillRect(0, top, 320, 190);
        if (sprites[bgSprite] != null) {
            int width = sprites[bgSprite].getFrameWidth(0, 0);
            int scroll = cameraX >> 3;
            if (Scene.active && Scene.autoScroll && maxScrollX - minScrollX == -40) {
                // Addition binds before the shift: (minScrollX + maxScrollX) / 4.
                scroll = minScrollX + maxScrollX >> 2;
            }
            int offset;
            // Guards the modulo against a zero-width frame.
            if (width != 0) {
                offset = scroll % width;
            } else {
                offset = 0;
            }
            sprites[bgSprite].paintFrame(graphics, bgFrame, true, -offset, 0, 0, 0, 0);
            // A second copy covers the gap when one width falls short. Width 256 and scroll 300
            // give offset 44, so the first copy ends at 212 and the second starts there.
            if (width - offset < 320) {
                sprites[bgSprite].paintFrame(graphics, bgFrame, true, width - offset, 0, 0, false);
            }
        }
        if (isDebugFlag(16)) {
            long previous = lastTime;
            lastTime = System.currentTimeMillis();
            logTiming("Bg 2d", lastTime - previous);
        }

        if (hasFarLayer) {
            // farLayerSpeed is a percentage of camera movement.
            int x = farLayerX - cameraX * farLayerSpeed / 100;
            if (sprites[68] != null) {
                sprites[68].paintFrame(graphics, farLayerFrame, true, x, top, 0, false);
            } else {
                sprites[69].paintFrame(graphics, farLayerFrame - 1, true, x, top, 0, false);
            }
        }

        if (isDebugFlag(16)) {
            long previous = lastTime;
            lastTime = System.currentTimeMillis();
            logTiming("Bg 3d", lastTime - previous);
        }

        graphics.setClip(0, top, 320, 190);
        // Drawn after the far layer and before tile layer 1.
        Actor.drawBackLayer(graphics, cameraX, cameraY + offsetY - top);

        tileLayer = 1;
        paintTiles(graphics, cameraX, cameraY + offsetY, 320, 190, minScrollX, maxScrollX + 320, top);

        if (isDebugFlag(16)) {
            long previous = lastTime;
            lastTime = System.currentTimeMillis();
            logTiming("Bg tile", lastTime - previous);
        }

        graphics.setClip(0, top, 320, 190);
        // Actors are drawn between tile layers 1 and 2, so layer 2 covers them.
        Actor.drawActors(graphics, cameraX, cameraY + offsetY - top);

        if (isDebugFlag(16)) {
            long previous = lastTime;
            lastTime = System.currentTimeMillis();
            logTiming("actor", lastTime - previous);
        }

        tileLayer = 2;
        paintTiles(graphics, foregroundX, cameraY + offsetY, 320, 190, minScrollX, maxScrollX + 320, top);
        if (isDebugFlag(16)) {
            long previous = lastTime;
            lastTime = System.currentTimeMillis();
            logTiming("Fg tile", lastTime - previous);
        }
    }

    static void addCommand(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int state, int param) {
        // arg6 is always 0 here.
        addCommand(type, arg1, arg2, arg3, arg4, arg5, 0, state, param);
    }

    static void addCommand(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int state, int param) {
        int slot;

        // find a free slot; a new type 9 command replaces any queued one
        for (slot = 0; slot < commandCapacity - 1; slot++) {
            // A queued type 9 is freed here and, being free, is taken by the new one.
            if (type == 9 && commands[slot][0] == 9) {
                commands[slot][commandStateIndex] = 0;
            }

            if (commands[slot][commandStateIndex] == 0) {
                break;
            }
        }

        commands[slot][0] = type;
        commands[slot][1] = arg1;
        commands[slot][2] = arg2;
        commands[slot][3] = arg3;
        commands[slot][4] = arg4;
        commands[slot][5] = arg5;
        commands[slot][6] = arg6;
        commands[slot][commandStateIndex] = state;
        commands[slot][commandParamIndex] = param;

        // Type 19 preloads frame arg2 of sprite arg1 unless its state is 1.
        if (commands[slot][0] == 19 && commands[slot][commandStateIndex] != 1) {
            sprites[commands[slot][1]].preload(commands[slot][2]);
        }
    }

    private static int clearCommand(int index) {
        commands[index][commandStateIndex] = 0;
        return index;
    }
}
