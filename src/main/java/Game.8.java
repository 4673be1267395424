import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop for a fixed 320x224 screen; nearly all state is static, so there is one
 * shared game. Drawing helpers often reset the clip to the full screen, so callers must not expect
 * their own clip to survive a call.
 */
final class Game extends Canvas implements Runnable {
    static int                  gameState;
    static int                  subState;
    private static Graphics     screenGraphics;
    static boolean              useAltLabels;
    static Sprite[]             sprites;
    private static Sprite       textFont2;
    public static Sprite        mainFont;
    private static Sprite       bubbleFont;
    private static int          entryOffsets[];
    private static boolean      leftSlotFilled;
    private static boolean      canPlayAudio;
    static DataInputStream      dataStream;
    private static int          dataTable[];
    static int                  loadProgress;
    static int                  shakeOffset;
    static boolean              isPaused;
    static int                  pageIndex;
    static int                  hudMode;
    static int                  zoneIndex;
    private static byte         cellData[];
    private static int          scrollOffset;
    private static int          eventId;
    private static int          actMode;
    private static int          baseRow;
    private static int          listCount;
    private static int          listTotal;
    static int                  selectedIndex;
    private static int          cursorPos;
    private static int          animTick2;
    private static int          actionState;
    private static boolean      pageDirty;
    static int                  frameCounter;
    static int                  tickCounter;
    static boolean              isActive;
    static int                  timerValue;
    static int                  aimState;
    private static int          tileColors[];
    private static Image        tileImage;
    private static int          tileColor;
    static int                  stepCounter;
    static boolean              cheatToggle;
    private static int          cheatFlags;
    private static int          codeInput;
    private static int          codeLimit;
    private static int          unlockFlags;
    private static String       entryNames[];
    private static int          entryValues[];
    private static int          entryIndex;
    static int                  aimTimer;
    static int                  aimAngle;
    private static Image        backBuffer;
    static byte                 flagBytes[];
    static boolean              isLoaded;

    // Speech bubble with a tail pointing at (x, y); placed below the target when there is no room above.
    private static void drawSpeechBubble(Graphics g, int stringID, int x, int y, int height, int style) {
        String text = getString(stringID);
        // Long strings get a wider wrap so the bubble stays short, e.g. 40 chars wrap at 120 px
        // and 80 chars at 160 px.
        int wrap = text.length() < 60 ? 120 : 160;
        // Height and width add 6 and 18 px of padding around the text. The width is then raised to
        // at least 40 so the tail, which sits 6 px in from an edge and is 9 px wide, still fits.
        int h = bubbleFont.measureText(text, wrap) + 2 + 4;
        int w = bubbleFont.measureWidth(text, wrap) + 2 + 16;

        if  (w < 40) {
            w = 40;
        }

        // Clamp the bubble into [0, 319]. For example, x=300 with w=68 gives left=251, not 266.
        int left = x - (w >> 1);

        if  (left < 0) {
            left = 0;
        } else if (left + w + 1 > 320) {
            left = 320 - w - 1;
        }

        // The 9 px gap leaves room for the tail.
        int top = y - h - 9;
        boolean below = false;

        // No room above row 19: flip below the target and point the tail up. If the bubble fits
        // above but would cross the bottom edge (224), nothing is drawn.
        if  (top < 19) {
            below = true;
            top = y + height + 9 - 30;
        } else if (top + h > 224) {
            return;
        }

        int color = 0x808080;

        if  (style == 0) {
            color = 0xffffff;
        }

        g.setColor(color);
        g.fillRoundRect(left, top, w, h, 5, 5);
        g.setColor(0);
        g.drawRoundRect(left, top, w, h, 5, 5);
        bubbleFont.setPalette(1);
        bubbleFont.drawText(g, text, left + (w >> 1), top + (h >> 1) + 2, wrap, 3);

        if  (style == 0) {
            int tailX, cornerX, baseY, tipY;

            // The tail goes on the side facing the screen centre. A bubble centred left of 160
            // hangs its tail right of x; otherwise it hangs left of x, always kept 6 px inside the
            // bubble.
            if  (left + (w >> 1) < 160) {
                tailX = x;
                if  (x < left + 6) {
                    tailX = left + 6;
                }
                cornerX = tailX + 9;
                if  (!below) {
                    baseY = top + h;
                    tipY = top + h + 9;
                } else {
                    baseY = top;
                    tipY = top - 9;
                }
            } else {
                tailX = x;
                if  (x > left + w - 6) {
                    tailX = left + w - 6;
                }
                cornerX = tailX - 9;
                if  (!below) {
                    baseY = top + h;
                    tipY = top + h + 9;
                } else {
                    baseY = top;
                    tipY = top - 9;
                }
            }

            g.setColor(color);
            g.fillTriangle(tailX, baseY, cornerX, baseY, tailX, tipY);
            g.setColor(0);
            g.drawLine(tailX, baseY, tailX, tipY);
            g.drawLine(cornerX, baseY, tailX, tipY);
        }
    }

    // Dialog band with an optional actor portrait (actorIndex -1 means none).
    private static void drawDialog(Graphics g, int stringID, int actorIndex, int frame) {
        // No dialog in state 8, or in state 7 with sub state 4.
        if  (gameState == 8) {
            return;
        }
        if  (gameState == 7 && subState == 4) {
            return;
        }

        g.setClip(0, 0, 320, 224);

        String text = getString(stringID);
        // The band is centred on row 124 and is text height/2 + 10 high on each side. Text starts
        // at x=49 to clear a portrait, or at x=30 without one.
        int halfHeight = mainFont.measureText(text, 260) / 2 + 10;
        int textX = 49;

        if  (actorIndex == -1) {
            textX = 30;
            halfHeight = mainFont.measureText(text, 260) / 2 + 10;
        }

        drawBand(g, 124, halfHeight, true);

        if  (actorIndex > -1) {
            // frame is 1-based; the sprite call takes frame - 1.
            Actor.actors[actorIndex].sprite.drawAnimationFrame(g, frame - 1, true, 24, 121, 0, 0, 0);
        }

        mainFont.setPalette(0);

        try {
            mainFont.drawText(g, text, textX, 121, 260, 6);
        } catch (Exception e) { }

        // The marker sits 10 px above the band's lower edge (124 + halfHeight).
        sprites[12].drawAnimationFrame(g, 76, true, 310, halfHeight + 112 + 2, 0, 0, 0);
    }

    private static void drawAimGauge(Graphics g) {
        int frame = 0;
        int anim;

        // Phases by aimTimer: below 80 the needle sweeps 3 degrees per call; 80..89 shows anim 43
        // with every fourth tick one frame ahead; 90..94 holds it. From 95 on, everything resets
        // to timer 60, angle 30 and aimState 2.
        if  (aimTimer < 80) {
            anim = 0;
            // (angle - 20) / 20: angle 33 gives frame 0, angle 60 gives frame 2.
            frame = ((aimAngle += 3) - 30 + 10) / 20;
        } else if (aimTimer < 90) {
            anim = 43;
            frame = (aimAngle - 30 + 10) / 10 + aimTimer % 4 / 3;
        } else if (aimTimer < 95) {
            anim = 43;
            frame = (aimAngle - 30 + 10) / 10;
        } else {
            sprites[8].resetAnimation();
            aimTimer = 60;
            anim = 0;
            aimAngle = 30;
            aimState = 2;
        }

        // The clip keeps the gauge inside rows 125..194.
        g.setClip(0, 125, 320, 70);
        sprites[8].draw(g, anim, frame, 160, 184, 0, 0, 0);

        if  (aimTimer < 80) {
            int bounds[] = new int[4];

            sprites[8].getFrameBounds(bounds, anim, frame, false);
            g.setColor(0x00ff00);

            int x = 160 + bounds[0];
            // The line starts at the frame's bounds origin. The sine term is negated because
            // screen y grows downward.
            int y = 184 + bounds[1];

            // aim line of length 50; trig values are 8.8 fixed point
            g.drawLine(x, y, x + (trig(aimAngle, true) * 50 >> 8), y + (-trig(aimAngle, false) * 50 >> 8));
        }
    }

    static void drawBar(Graphics g, int x, int y, int length, int value, int vertical) {
        g.setClip(0, 0, 320, 224);

        // Cap at length - 1 so the fill stays inside the 1 px outline. Vertical bars fill upward
        // from the bottom and horizontal bars fill rightward; both are centred on the given x or
        // y.
        if  (value > length - 1) {
            value = length - 1;
        }

        if  (vertical == 1) {
            g.setColor(0x0000ff);
            g.drawRect(x, y - length / 2, 5, length);
            g.setColor(0xff0000);
            g.fillRect(x + 1, y + length / 2 - value, 4, value);
            return;
        }

        g.setColor(0x0000ff);
        g.drawRect(x - length / 2, y, length, 5);
        g.setColor(0xff0000);
        g.fillRect(x - length / 2 + 1, y + 1, value, 4);
    }

    // Twelve-segment meter drawn from sprite modules 135..146 over the frame module 147.
    private static void drawMeter(Graphics g, int x, int y, int max, int value) {
        g.setClip(0, 0, 320, 224);
        sprites[12].drawModule(g, 147, x, y, 0, 0, 0);

        for(int i = 0; i < 12; i++) {
            // Lit segments = value*12/max, filled from index 11 down. For example, max 100 and
            // value 50 lights 6 segments (i = 6..11). Values at or above max light all 12, and
            // value 0 also draws all 12. max must not be 0 unless value is 0.
            if  (value * 12 / max > 11 - i || value == 0) {
                sprites[12].drawModule(g, i + 135, x, y, 0, 0, 0);
            }
        }
    }

    private static void drawBand(Graphics g, int centerY, int halfHeight, boolean framed) {
        // Translucent body, then for each edge a 5 px white strip, 3 px grey inside it and a 1 px
        // darker centre line.
        fillTranslucent(g, 0, centerY - halfHeight, 320, halfHeight << 1, 0x99ffffff);
        g.setColor(0xffffff);
        g.fillRect(0, centerY - halfHeight - 5, 320, 5);
        g.fillRect(0, centerY + halfHeight, 320, 5);
        g.setColor(0xa9a9a9);
        g.fillRect(0, centerY - halfHeight - 4, 320, 3);
        g.fillRect(0, centerY + halfHeight + 1, 320, 3);
        g.setColor(0x8b8b8b);
        g.drawLine(0, centerY - halfHeight - 3, 320, centerY - halfHeight - 3);
        g.drawLine(0, centerY + halfHeight + 2, 320, centerY + halfHeight + 2);
    }

    // Message that slides up from the bottom edge; step counts down from 7 to 0.
    private static void drawSlidingMessage(Graphics g, int stringID, int step, int unused) {
        String text = getString(stringID);
        // Revealed height grows from 0 at step 7 to full at step 0. For example, text height 20 at
        // step 3 gives 4*26/7 = 14 px. The clip cuts the text to the revealed part.
        int h = (7 - step) * (mainFont.measureText(text, 320) + 6) / 7;

        fillBlended(g, 0, 224 - h, 320, h, 0x99007800, 0x99000000);
        g.setClip(0, 224 - h, 320, h);
        g.setColor(0xffffff);
        g.drawLine(0, 224 - h, 320, 224 - h);
        mainFont.drawText(g, text, 160, 224 - h + 3, 320, 17);
        g.setClip(0, 0, 320, 224);
    }

    // Fills with the per-channel average of two ARGB colours.
    private static void fillBlended(Graphics g, int x, int y, int w, int h, int color1, int color2) {
        // Alpha uses >>> so the top byte is not sign-extended. + binds tighter than >> and <<, so
        // each channel is (a + b) >> 1. For example, 0x99007800 and 0x99000000 give 0x99003c00.
        fillTranslucent(g, x, y, w, h,
                (color1 >>> 24) + (color2 >>> 24) >> 1 << 24 | (color1 >> 16 & 0xff) + (color2 >> 16 & 0xff) >> 1 << 16
                | (color1 >> 8 & 0xff) + (color2 >> 8 & 0xff) >> 1 << 8 | (color1 & 0xff) + (color2 & 0xff) >> 1);
    }

    // Tiles a 16x16 ARGB image over the area to get alpha blending.
    static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        // Skips areas that lie wholly off screen.
        if  (x < 320 && y < 224 && x + w > 0 && y + h > 0) {
            // The 256-entry tile (16x16) is refilled only when the colour changes; tileColors must
            // hold at least 256 ints.
            if  (tileColor != argb) {
                for(int i = 0; i < 256; i++) {
                    tileColors[i] = argb;
                    tileColor = argb;
                }
            }

            // One extra column and row cover the remainder and the clip trims the overflow. For
            // example, w=40 draws 3 tiles (48 px) clipped to 40.
            int cols = (w >> 4) + 1;
            int rows = (h >> 4) + 1;
            int tx = x;
            int ty = y;

            g.setClip(x, y, w, h);
            tileImage = Image.createRGBImage(tileColors, 16, 16, true);

            for(int row = 0; row < rows; row++) {
                for(int col = 0; col < cols; col++) {
                    g.drawImage(tileImage, tx, ty, 0);
                    tx += 16;
                }
                tx = x;
                ty += 16;
            }

            g.setClip(0, 0, 320, 224);
        }
    }

    private static void fillStripedRect(Graphics g, int x, int y, int w, int h, int bgColor, int stripeHeight, int gap, int stripeColor, int unused) {
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        g.setColor(stripeColor);

        // Each stripe starts stripeHeight + gap below the last. With gap >= h only one stripe, at
        // the top, is drawn.
        int step = stripeHeight + gap;

        for(int i = 0; i < h; i += step) {
            g.fillRect(x, y + i, w, stripeHeight);
        }
    }

    static boolean hasCheat(int mask) {
        if  ((cheatFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void resetCodeInput() {
        codeInput = 0;
        // codeLimit becomes 1000, so codes keep their last four digits.
        codeLimit = 1;

        for(int i = 1; i < 4; i++) {
            codeLimit *= 10;
        }
    }

    // Digit keys append to a four-digit code; key 17 confirms it.
    private static void handleCodeInput() {
        // codeLimit stays 0 until resetCodeInput runs, which keeps input off until then.
        if  (codeLimit == 0) {
            return;
        }
        if  (isKeyPressed(6)) {
            // Keys 6..15 enter digits 0..9, at most one per call. For example, 1234 followed by 5
            // becomes 2345.
            codeInput = codeInput % codeLimit * 10;
            return;
        }
        if  (isKeyPressed(7)) {
            codeInput = codeInput % codeLimit * 10 + 1;
            return;
        }
        if  (isKeyPressed(8)) {
            codeInput = codeInput % codeLimit * 10 + 2;
            return;
        }
        if  (isKeyPressed(9)) {
            codeInput = codeInput % codeLimit * 10 + 3;
            return;
        }
        if  (isKeyPressed(10)) {
            codeInput = codeInput % codeLimit * 10 + 4;
            return;
        }
        if  (isKeyPressed(11)) {
            codeInput = codeInput % codeLimit * 10 + 5;
            return;
        }
        if  (isKeyPressed(12)) {
            codeInput = codeInput % codeLimit * 10 + 6;
            return;
        }
        if  (isKeyPressed(13)) {
            codeInput = codeInput % codeLimit * 10 + 7;
            return;
        }
        if  (isKeyPressed(14)) {
            codeInput = codeInput % codeLimit * 10 + 8;
            return;
        }
        if  (isKeyPressed(15)) {
            codeInput = codeInput % codeLimit * 10 + 9;
            return;
        }
        if  (isKeyPressed(17)) {
            // Codes are matched as four-digit values. codeInput is cleared after confirm whether
            // or not it matched.
            switch(codeInput) {
                case 1133:
                    cheatFlags ^= 8;
                    break;
                case 1379:
                    if  (gameState == 7) {
                        cheatToggle = !cheatToggle;
                        if  (Actor.player.mode == 0) {
                            Actor.player.mode = 1;
                        }
                        Actor.player.items[1][0] = 99;
                        Actor.player.items[1][1] = 320;
                        Actor.player.items[5][0] = 99;
                        Actor.player.items[5][1] = 320;
                        Actor.player.items[6][0] = 99;
                        Actor.player.items[6][1] = 320;
                        Actor.player.items[9][0] = 1;
                        Actor.player.items[8][0] = 9;
                    }
                    break;
                case 1937:
                    cheatFlags ^= 0x20;
                    unlockFlags |= 1;
                    if  (gameState == 3) {
                        applyUnlocks();
                    }
                    break;
                case 3311:
                    cheatFlags ^= 4;
                    break;
                case 7799:
                    unlockFlags ^= 0x10;
                    break;
                default:
                    break;
            }
            codeInput = 0;
        }
    }

    private void addEntry(String name, long value) {
        // The cast keeps only the low 32 bits. entryNames and entryValues must have room at
        // entryIndex.
        int intValue = (int) value;

        entryNames[entryIndex] = name;
        entryValues[entryIndex] = intValue;
        entryIndex++;
    }

    private static void drawIcon(Sprite sprite, int kind) {
        // Only kinds 1, 2, 5 and 6 use module kind + 8; kind 7 reuses module 10, the same as kind
        // 2. The y offset follows the shake.
        if  (kind != 1 && kind != 2 && kind != 5 && kind != 6) {
            if  (kind == 7) {
                sprite.drawModule(screenGraphics, 10, 185, Math.abs(shakeOffset) + 5, 0, 0, 0);
            }
            return;
        }
        sprite.drawModule(screenGraphics, kind + 8, 185, Math.abs(shakeOffset) + 5, 0, 0, 0);
    }

    private static void drawItemCount(Sprite sprite, int slot) {
        if  (hudMode == 0 && (slot == 5 || slot == 6 || slot == 7)) {
            drawNumber(sprite, 198, 20, Actor.player.items[slot][0], 2, false);
        }
    }

    // Two-digit number from digit modules 31..40, left-padded with zeros.
    private static void drawNumber(Sprite sprite, int x, int y, int value, int digits, boolean unused) {
        String s = Integer.toString(value);
        int length = s.length();
        // Always two digits whatever digits says. For example, 7 is drawn as modules 31 and 38
        // ("07"), and values of 100 or more show only their first two digits.
        int pad = 2 > length ? 2 - length : 0;

        for(int i = 0; i < 2; i++) {
            int charIndex = i - pad;

            if  (charIndex < 0) {
                sprite.drawModule(screenGraphics, 31, x + 7 * i, y + Math.abs(shakeOffset), 0, 0, 0);
            } else {
                int digit = s.charAt(charIndex) - 48;
                sprite.drawModule(screenGraphics, digit + 31, x + i * 7, y + Math.abs(shakeOffset), 0, 0, 0);
            }
        }
    }

    // String id 182 leaves a soft key label empty.
    private static void drawSoftKeys(int leftID, int rightID, int fontType) {
        // Soft keys are hidden in state 7 during event 29.
        if  (gameState == 7 && eventId == 29) {
            return;
        }

        Sprite font;

        if  (fontType == 1) {
            font = mainFont;
        } else {
            font = textFont2;
        }

        screenGraphics.setClip(0, 0, 320, 224);
        font.setPalette(0);

        if  (leftID != 182) {
            String text = getString(leftID);
            font.drawString(screenGraphics, text, 30, 220, 33);
        }
        if  (rightID != 182) {
            String text = getString(rightID);
            font.drawString(screenGraphics, text, 295, 220, 40);
        }
    }

    private static void drawPage() {
        int category = categoryOf(pageIndex);

        screenGraphics.setClip(0, 0, 320, 224);
        screenGraphics.setColor(0x71212);
        screenGraphics.fillRect(0, 0, 320, 224);
        mainFont.setPalette(0);

        // Braces become spaces and the first double space is collapsed. The title is the text
        // before '~', so string 224 + pageIndex must contain '~'.
        String title = getString(224 + pageIndex).replace('{', ' ').replace('}', ' ');

        if  (title.indexOf("  ") > -1) {
            title = title.substring(0, title.indexOf("  ")) + title.substring(title.indexOf("  ") + 1, title.length());
        }

        mainFont.drawString(screenGraphics, title.substring(0, title.indexOf("~")).trim(), 22, 10, 6);
        mainFont.drawString(screenGraphics, getString(category + 237), 298, 10, 10);
        mainFont.drawText(screenGraphics, getString(category + 158), 2, 148, 155, 20);

        screenGraphics.setColor(0xe2222);
        screenGraphics.fillRect(0, 20, 320, 1);
        fillStripedRect(screenGraphics, 0, 141, 320, 5, 0xe2222, 1, 4, 0x154a4a, 0);
        fillStripedRect(screenGraphics, 0, 208, 320, 16, 0x91414, 8, 7, 0xe2222, 0);
        pageDirty = false;
    }

    private static void drawMenuBackground() {
        if  (subState != 4) {
            sprites[13].drawModule(screenGraphics, 111, 0, 4, 0, 0, 0);
        }
        // Averaging with opaque black gives 0xa1000000, which darkens whatever was drawn before.
        fillBlended(screenGraphics, 0, 0, 320, 224, 0x44000000, 0xff000000);
        fillStripedRect(screenGraphics, 0, 208, 320, 16, 0x91414, 8, 7, 0xe2222, 0);
    }

	private void paintScreen() {
		screenGraphics.setClip(0, 0, 320, 224);
		drawMenuBackground();

		switch(actMode) {
			case 0: {
				animTick2++;

				int row = 0;
				// Up to 8 rows of 20 px are centred on row 142. For example, listTotal 5 gives
				// y=92.
				int y = 142 - Math.min(listTotal, 8)*20/2;

				for(int i = scrollOffset; i < listCount; i++) {
					// Entries with a nonzero tile state are skipped and do not use up a visible
					// row.
					if  (getTileState(baseRow+i, 4) != 0)
						continue;

					// Rows step 10 px left as they go down, so the list slants.
					int x = 160 + ((listCount-1)*10 >> 1) - row*10, _y = y-22+row*20;
					int stringID = readShort(baseRow+i);
					String text = getString(stringID);

					if  (stringID == 211)
						text += ' '+getString(useAltLabels ? (leftSlotFilled ? 193 : 194) : (((flagBytes[53] == 0) ? 193 : 194)));
					else if (stringID == 212) {
						text += ' '+getString(useAltLabels ? (canPlayAudio ? 193 : 194) : (((flagBytes[54] == 0) ? 193 : 194)));
					}
					else if (stringID == 213) {
						text += ' '+getString(((flagBytes[51] == 0) ? 193 : 194));
					}
					else if (stringID == 214) {
						text += ' '+getString(((flagBytes[52] == 0) ? 193 : 194));
					}

					if  (listTotal > 1) {
						// Intro: entry i starts animation 13 i ticks late, then idles on 14. The
						// cursor animation (16 while actionState > 0) starts only after every
						// intro has finished.
						if  (animTick2-1 < listCount+sprites[5].frameCount(13)) {
							if  (animTick2-1 < i+sprites[5].frameCount(13)) {
								int frame = animTick2-i-1;

								if  (frame >= 0) {
									sprites[5].draw(screenGraphics, 13, frame, x, _y, 0, 0, 0);
								}
							}
							else {
								sprites[5].drawAnimation(screenGraphics, 14, false, x, _y, 0, true);
							}
						}
						else {
							if  (row == cursorPos) {
								if  (actionState > 0) {
									sprites[5].drawAnimation(screenGraphics, 16, false, x, _y, 0, true);
								} else {
									sprites[5].drawAnimation(screenGraphics, 15, false, x, _y, 0, true);
								}
							} else {
								sprites[5].drawAnimation(screenGraphics, 14, false, x, _y, 0, true);
							}
						}
					}

					// An entry's text appears once its own intro has ended.
					if  (animTick2 >= i+sprites[5].frameCount(13)) {
						if  (row == cursorPos) {
							byte offsets[] = { 0, 0, -1, -1 }, offsetY[] = { 0, 0, -1, -1 };
							// chunkTable[15] must be 0..3 to index the nudge tables.
							int index = sprites[5].chunkTable[15];

							textFont2.drawText(screenGraphics, ""+text, x+68+offsets[index], _y+offsetY[index], 290, 10);
						} else {
							textFont2.drawText(screenGraphics, ""+text, x+68, _y, 290, 10);
						}
					}

					row++;
					if  (row >= 8) {
						break;
					}
				}

				screenGraphics.setColor(0xff0000);

				if  (scrollOffset > 0) {
					screenGraphics.fillTriangle(157, y-6, 163, y-6, 160, y-6-6);
				}
				// The down arrow shows while entries remain past the 8 visible rows.
				if  (scrollOffset < listCount-8) {
					screenGraphics.fillTriangle(157, y+173, 163, y+173, 160, y+173+6);
				}
				break;
			}
			case 4:
				drawFrame();
				break;
			case 7: {
				animTick2++;

				int j = 0;
				int y = 82 - Math.min(listTotal, 8)*20/2;

				String text3 = getString(readShort(baseRow));

				// The title band is hh + 4 tall with a single 1 px stripe on top, since the gap
				// equals the height.
				int hh = textFont2.measureText(text3, 290), titleY = y-22, sl = titleY-hh/2-2;

				fillStripedRect(screenGraphics, 0, sl, 320, hh+4, 0x71212, 1, hh+4, 0xd1e1e, 0);

				textFont2.drawText(screenGraphics, ""+text3, 160, titleY, 290, 3);

				// The two options (184, 185) start 23 px below the title band and are spaced 23 px
				// apart.
				y += hh+4+23;

				for(int i = 0; i < 2; i++) {
					int x = 160 - j*10;

					if  (j == cursorPos) {
						if  (actionState > 0) {
							sprites[5].drawAnimation(screenGraphics, 16, false, x, y-22+j*23, 0, true);
						} else {
							sprites[5].drawAnimation(screenGraphics, 15, false, x, y-22+j*23, 0, true);
						}
					} else {
						sprites[5].drawAnimation(screenGraphics, 14, true, x, y-22+j*23, 0, true);
					}

					if  (j == cursorPos) {
						byte offsets[] = { 0, 0, -1, -1 }, offsetY[] = { 0, 0, -1, -1 };
						int index = sprites[5].chunkTable[15];

						textFont2.drawText(screenGraphics, getString(((i == 0) ? 184 : 185)), x+68+offsets[index], y-22+j*23+offsetY[index], 290, 10);
					} else {
						textFont2.drawText(screenGraphics, getString(((i == 0) ? 184 : 185)), x+68, y-22+j*23, 290, 10);
					}

					j++;
				}

				// cellData holds 8 bytes per row. Byte 3 packs the left soft key slot in its high
				// nibble and the right one in its low nibble.
				byte keys = cellData[(baseRow<<3)+3];

				drawSoftKeys(getSlotIndex((keys & 0xf0) >> 4), getSlotIndex(keys & 0x0f), 2);
				return;
			}
			default:
				break;
		}

		// + binds before <<, so this reads row baseRow + selectedIndex.
		byte keys = cellData[(baseRow+selectedIndex<<3)+3];

		drawSoftKeys(getSlotIndex((keys & 0xf0) >> 4), getSlotIndex(keys & 0x0f), 2);
	}

}
