import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Runnable {
    private static int[]        buffer;
    private static byte[]       cacheBytes;
    static int                  gameState;
    private static Graphics     screenGraphics;
    static boolean              useAltLabels;
    static Sprite[]             sprites;
    private static Sprite       textFont2;
    public static Sprite        textFont;
    private static int          spriteCount;
    private static int          loadedCount;
    private static int[][]      mapData;
    private static int[]        currentSpriteIds;
    private static int          loadState;
    private static int          loadIndex2;
    private static boolean      leftSlotFilled;
    private static boolean      canPlayAudio;
    private static boolean      keyPending;
    private static boolean      inputLocked;
    static DataInputStream      dataStream;
    private static int          frameCounter;
    private static int          loadIndex;
    private static int[]        entryOffsets;
    private static byte[]       entryGroups;
    private static int          currentGroup;
    private static boolean      dirty;
    static int                  maxX;
    static int[]                cameraRect;
    static int                  bgColorIndex;
    static int                  selectedTab;
    private static int[]        itemCounts;
    private static int          hudY;
    private static Image        logoImage;
    private static byte[]       cellData;
    private static int          scrollOffset;
    private static int          nextScreen;
    private static int          bestScore2;
    private static int          baseRow;
    private static int          listCount;
    private static int          listTotal;
    static int                  selectedIndex;
    private static int          cursorPos;
    private static int          bgTimer;
    private static int          fadeLevel2;
    private static int          animPhase;
    private static int          animTick2;
    private static int          bulletLife;
    private static int          actionState;
    static boolean              debugMode;
    private static Image        logoImage2;
    static byte[]               flagBytes;
    static boolean              introDone;
    static int                  animTick;

    // Loads the sprite pack one step per call; returns true once loading is finished.
    private static boolean loadSpritesStep(int level, int[] wanted) throws IOException, InterruptedException {
        // hudY is the loader's step: 5 opens the pack, 6 reads its header and table, 7 handles one
        // entry per call, and 8 ends the pass and resets to 5 for the next one.
        switch (hudY) {
            case 5:
                openResource("/Spritea");
                if (sprites == null) {
                    sprites = new Sprite[spriteCount];
                }
                hudY = 6;
                break;
            case 6:
                readPackHeader();
                readPackTable();
                hudY = 7;
                loadIndex = 0;
                break;
            case 7:
                // The group file is reopened only for the first entry and whenever the group
                // changes. Entries of one group must therefore be consecutive in the table, or a
                // group file would be reopened and read from its start again.
                if (loadIndex == 0 || currentGroup != entryGroups[loadIndex]) {
                    currentGroup = entryGroups[loadIndex];
                    openResource(new StringBuffer().append("/Spritea_").append(entryGroups[loadIndex]).toString());
                }
                if (loadIndex < loadedCount) {
                    // The offsets table must hold loadedCount + 1 values, since each entry's size
                    // is the gap to the next offset.
                    int size = entryOffsets[loadIndex + 1] - entryOffsets[loadIndex];
                    int spriteId = mapData[level][loadIndex];
                    // An entry is reloaded only when the level maps it to a different id than the
                    // one loaded, and, when wanted is given, only if it is listed.
                    if (spriteId != currentSpriteIds[loadIndex] && (wanted == null || contains(loadIndex, wanted))) {
                        if (sprites[loadIndex] != null) {
                            sprites[loadIndex].free();
                            sprites[loadIndex] = null;
                        }
                        loadSprite(loadIndex, size, spriteId);
                        currentSpriteIds[loadIndex] = spriteId;
                    } else {
                        // Entries that are not reloaded are still skipped by their byte size. This
                        // keeps the stream positioned at the start of the next entry.
                        dataStream.skipBytes(size);
                    }
                    // The pass stops once the last element of wanted is reached. That element must
                    // be the highest listed index, or listed entries after it are never loaded.
                    if (wanted != null && loadIndex == wanted[wanted.length - 1]) {
                        hudY = 8;
                    }
                    loadIndex++;
                } else {
                    hudY = 8;
                }
                System.gc();
                break;
            case 8:
                openResource((String) null);
                hudY = 5;
                cacheBytes = null;
                return true;
            default:
                break;
        }
        return false;
    }

    // Frees every sprite that is not listed in keep (all of them when keep is null).
    private static void releaseSprites(int[] keep) {
        // Entries listed in keep stay loaded and keep their recorded ids.
        for (int index = 0; index < loadedCount; index++) {
            if (keep == null || !contains(index, keep)) {
                // A zero id makes the next loadSpritesStep see a mismatch and reload this entry. A
                // level that maps an entry to id 0 is therefore never loaded for it.
                currentSpriteIds[index] = 0;
                if (sprites[index] != null) {
                    sprites[index].free();
                }
                sprites[index] = null;
            }
        }
        System.gc();
    }

    private static Sprite loadSprite(int index, int size, int cacheMode) throws IOException, InterruptedException {
        // With a nonzero bgColorIndex, entry 68 is never created and null is returned. The caller
        // still records its id as loaded.
        if (bgColorIndex != 0 && index == 68) {
            return null;
        }
        sprites[index] = null;
        sprites[index] = new Sprite();
        if (cacheBytes == null) {
            // A single 150000-byte read buffer is allocated lazily and reused for every sprite, so
            // no entry may exceed 150000 bytes. loadSpritesStep drops it at the end of a pass.
            cacheBytes = new byte[150000];
        }
        if (dataStream != null) {
            dataStream.read(cacheBytes, 0, size);
            sprites[index].load(cacheBytes, 0, size);
        }
        boolean listed = false;
        for (int k = 0; k < buffer.length; k++) {
            if (buffer[k] == index) {
                listed = true;
                break;
            }
        }
        // Frames are cached unless the index is listed in buffer. Index 5 is always cached while
        // gameState is 1 or bgColorIndex is 0.
        if (!listed || gameState == 1 && index == 5 || bgColorIndex == 0 && index == 5) {
            // Retry a few times, freeing the cache and waiting whenever memory runs out
            int attempt = 0;
            // At most 20 attempts with a 250 ms pause each, about 5 seconds in the worst case. If
            // every attempt fails, the sprite is returned without cached frames.
            while (attempt < 20) {
                try {
                    sprites[index].cacheFrames(cacheMode);
                    break;
                } catch (OutOfMemoryError e) {
                    sprites[index].freeCache();
                    Thread.sleep(250L);
                    attempt++;
                }
            }
        }
        return sprites[index];
    }

    private static void resetCounters() {
        loadState = 1;
        loadIndex2 = 0;
        bulletLife = 1;
        frameCounter = 0;
    }

    private void tick() {
        // State is advanced before drawing, so each frame shows the latest state.
        stepState();
        drawFrame();
    }

    private static int getEntryTextId(int entry) {
        // Each cellData row is 8 bytes, and bytes 0 and 1 form an unsigned little-endian text id.
        // For example, bytes 0x2C, 0x01 give 300.
        return 0xff & cellData[entry << 3] | (0xff & cellData[(entry << 3) + 1]) << 8;
    }

    private void drawFrame() {
        // Nothing is drawn while gameState is 10.
        if (gameState == 10) {
            return;
        }
        // animTick2 counts drawn frames and drives the staggered slide-in and reveal of list
        // entries.
        animTick2++;
        // The full 320x224 screen is cleared to black each frame; the strip at y 208 to 224 is the
        // soft-key band.
        screenGraphics.setClip(0, 0, 320, 224);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, 224);
        if (logoImage != null && nextScreen != 0) {
            screenGraphics.drawImage(logoImage, 0, 0, 0);
        }
        drawStripedRect(screenGraphics, 0, 208, 320, 16, 594964, 8, 7, 926242, 0);
        if (hasFlag(32)) {
            textFont.drawString(screenGraphics, "*", 0, 0, 20);
        }
        switch (bestScore2) {
            case 0: {
                int visibleRows = 8;
                int rowHeight = 20;
                if (nextScreen == 18) {
                    visibleRows = 3;
                    rowHeight = 25;
                }
                int row = 0;
                // The block is centred on y 142 as (rows * rowHeight) / 2, evaluated left to
                // right. For example, 5 entries give 142 - 50 = 92, and 8 or more give 62.
                int top = 142 - Math.min(listTotal, visibleRows) * rowHeight / 2;
                // The list is not drawn until fadeLevel2 reaches 81. Steps of 16 take six frames
                // from 0 (16, 32, 48, 64, 80, then clamped to 81). Soft keys are still set during
                // the fade.
                if (fadeLevel2 < 81) {
                    if ((fadeLevel2 += 16) > 81) {
                        fadeLevel2 = 81;
                    }
                    break;
                }
                for (int entry = scrollOffset; entry < listCount; entry++) {
                    // Entries in tile state above 1 are hidden and use no row. entry < animTick2
                    // reveals one more entry per frame.
                    if (getTileState(baseRow + entry, 4) <= 1 && entry < animTick2) {
                        int x;
                        if (nextScreen == 4) {
                            x = 85;
                        } else if (nextScreen == 18) {
                            x = 160;
                        } else {
                            // Rows are staggered diagonally, 10 px left per row. With 5 entries,
                            // row 0 is at x 180 and row 4 at x 140.
                            x = 160 + ((listCount - 1) * 10 >> 1);
                        }
                        if (nextScreen != 18) {
                            x -= row * 10;
                        }
                        int y = top - 22 + row * rowHeight;
                        if (nextScreen != 8) {
                            if (nextScreen == 18) {
                                if (row == cursorPos - scrollOffset) {
                                    if (actionState > 0) {
                                        sprites[5].paintFrame(screenGraphics, 18, true, 160, top - 20 + row * rowHeight, 0, true);
                                    } else {
                                        sprites[5].paintFrame(screenGraphics, 18, false, 160, top - 20 + row * rowHeight, 0, true);
                                    }
                                } else {
                                    sprites[5].paintFrame(screenGraphics, 17, false, 160, top - 20 + row * rowHeight, 0, true);
                                }
                            } else if (animTick2 - 1 < listCount + sprites[5].getAnimLength(13)) {
                                // Buttons are still sliding in
                                if (animTick2 - 1 < entry + sprites[5].getAnimLength(13)) {
                                    // Each entry's slide-in is delayed by its index, so the
                                    // buttons arrive one after another.
                                    sprites[5].paintAnimFrame(screenGraphics, 13, animTick2 - entry - 1, x, y, 0, 0, 0);
                                } else {
                                    sprites[5].paintFrame(screenGraphics, 14, false, x, y, 0, true);
                                }
                            } else if (row == cursorPos - scrollOffset) {
                                if (actionState > 0) {
                                    sprites[5].paintFrame(screenGraphics, 16, true, x, y, 0, true);
                                } else {
                                    sprites[5].paintFrame(screenGraphics, 15, false, x, y, 0, true);
                                }
                            } else {
                                sprites[5].paintFrame(screenGraphics, 14, false, x, y, 0, true);
                            }
                        }
                        int textId = getEntryTextId(baseRow + entry);
                        String label = getTextById(textId);
                        // Texts 237..249 get the entry's name (text entry + 224) prefixed, the
                        // same names used in the records table.
                        if (textId >= 237 && textId <= 249) {
                            label = new StringBuffer().append(getTextById(entry + 224)).append(label).toString();
                        } else if (textId == 211) {
                            if (useAltLabels) {
                                // Texts 211 to 214 get text 193 or 194 appended. useAltLabels
                                // selects the live fields for 211 and 212; otherwise, and always
                                // for 213 and 214, a zero flag byte selects 193.
                                label = new StringBuffer().append(label).append(" ").append(getTextById(leftSlotFilled ? 193 : 194))
                                        .toString();
                            } else {
                                label = new StringBuffer().append(label).append(" ")
                                        .append(getTextById(flagBytes[53] == 0 ? 193 : 194)).toString();
                            }
                        } else if (textId == 212) {
                            if (useAltLabels) {
                                label = new StringBuffer().append(label).append(" ").append(getTextById(canPlayAudio ? 193 : 194))
                                        .toString();
                            } else {
                                label = new StringBuffer().append(label).append(" ")
                                        .append(getTextById(flagBytes[54] == 0 ? 193 : 194)).toString();
                            }
                        } else if (textId == 213) {
                            label = new StringBuffer().append(label).append(" ")
                                    .append(getTextById(flagBytes[51] == 0 ? 193 : 194)).toString();
                        } else if (textId == 214) {
                            label = new StringBuffer().append(label).append(" ")
                                    .append(getTextById(flagBytes[52] == 0 ? 193 : 194)).toString();
                        }
                        if (nextScreen == 18) {
                            if (row == cursorPos - scrollOffset) {
                                byte[] offsetX = {0, 0, -1, -1};
                                byte[] offsetY = {0, 0, -1, -2};
                                // The frame read from chunkTable indexes four-entry offset tables,
                                // so it must be 0..3. The label follows the highlighted button
                                // image.
                                int frame = sprites[5].chunkTable[18];
                                textFont2.drawLine(screenGraphics, new StringBuffer().append("").append(label).toString(),
                                        top - 20 + row * rowHeight + offsetY[frame]);
                                drawRank(screenGraphics, getRecordRank(entry, flagBytes[46]), 150, top - 20 + row * rowHeight + offsetY[frame], false);
                            } else {
                                textFont2.drawLine(screenGraphics, new StringBuffer().append("").append(label).toString(), top - 20 + row * rowHeight);
                                drawRank(screenGraphics, getRecordRank(entry, flagBytes[46]), 150, top - 20 + row * rowHeight, false);
                            }
                        } else if (nextScreen == 8) {
                            fillGradient(screenGraphics, 0, 56, 320, 112, -16313838, 463378);
                            textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(label).toString(), x, y, 290, 3);
                        } else if (animTick2 >= entry + sprites[5].getAnimLength(13)) {
                            if (row == cursorPos - scrollOffset) {
                                byte[] offsetX = {0, 0, -1, -1};
                                byte[] offsetY = {0, 0, -1, -1};
                                int frame;
                                if (actionState > 1) {
                                    // actionState above 1 selects offset frame actionState - 2, so
                                    // it must stay at most 5.
                                    frame = actionState - 2;
                                } else {
                                    frame = sprites[5].chunkTable[15];
                                }
                                textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(label).toString(), x + 68 + offsetX[frame],
                                        y + offsetY[frame], 290, 10);
                            } else {
                                textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(label).toString(), x + 68, y, 290,
                                        10);
                            }
                        }
                        if (Achievements.isEnabled() && textId == 208 && flagBytes[48] == 0) {
                            sprites[2].paintFrame(screenGraphics, 0, true, x + 68 + 13, top - 22 + row * rowHeight, 0, true);
                        }
                        if (getTileState(baseRow + entry, 4) == 1) {
                            if (animTick2 >= entry + sprites[5].getAnimLength(13)) {
                                sprites[2].paintFrame(screenGraphics, 1, true, x + 68 + 15, y, 0, true);
                            }
                            if (selectedIndex == entry) {
                                // Description text is textId + 54, placed at the bottom centre.
                                // For example, text 208 shows text 262.
                                textFont2.drawWrapped(screenGraphics, getTextById(textId + 257 - 203), 160, 204, 290, 33);
                            }
                        }
                        if (++row >= visibleRows) {
                            break;
                        }
                    }
                }
                if (nextScreen == 18) {
                    sprites[5].paintFrame(screenGraphics, 14, false, 160, 194, 0, true);
                    // Text 201 + n is the name of tab n, here the tab held in flagBytes[46].
                    textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(getTextById(201 + flagBytes[46])).toString(), 160, 194,
                            290, 3);
                }
                if (nextScreen == 18) {
                    if (listTotal > visibleRows) {
                        sprites[5].paintFrame(screenGraphics, 20, true, 160, top - 41, 0, true);
                        sprites[5].paintFrame(screenGraphics, 21, true, 160, top + (visibleRows - 1) * rowHeight + 41 - 40, 0, true);
                    }
                    break;
                }
                if (scrollOffset > 0) {
                    sprites[5].paintFrame(screenGraphics, 20, true, 40, top - 6, 0, true);
                }
                if (scrollOffset < listTotal - visibleRows) {
                    sprites[5].paintFrame(screenGraphics, 21, true, 40, top + 173, 0, true);
                }
                break;
            }
            case 1:
                if (nextScreen == 1) {
                    // The prompt blinks, visible 5 ticks in every 10, and only for animPhase 1 or
                    // 2.
                    if (animTick % 10 < 5 && animPhase < 3 && animPhase != 0) {
                        textFont2.drawString(screenGraphics, getTextById(186), 160, 221, 33);
                    }
                    sprites[5].paintFrame(screenGraphics, 4, false, 160, 206, 0, false);
                }
                return;
            case 3: {
                String text = getTextById(getEntryTextId(baseRow));
                int versionAt;
                // Replace the "x.x.x" placeholder with the application version
                if ((versionAt = text.indexOf("x.x.x")) > 0) {
                    String version = ((MIDlet) GloftSPC5.instance).getAppProperty("MIDlet-Version");
                    text = new StringBuffer().append(text.substring(0, versionAt)).append(version)
                            .append(text.substring(versionAt + 5, text.length())).toString();
                }
                fillGradient(screenGraphics, 0, 0, 320, 80, -16313838, 463378);
                fillGradient(screenGraphics, 0, 128, 320, 80, 463378, -16313838);
                // Clipping to 208 keeps the scrolling text off the bottom band.
                screenGraphics.setClip(0, 0, 320, 208);
                int textHeight = textFont2.measureHeight(text, 290);
                // The text starts at y 224 and moves up as bgTimer grows, wrapping after it passes
                // the top. With textHeight 400 the period is 624 and y runs from 224 down to -399.
                textFont2.drawWrapped(screenGraphics, text, 160, 224 - bgTimer % (textHeight + 224), 290, 17);
                break;
            }
            case 4: {
                int row = 0;
                String text = getTextById(getEntryTextId(baseRow));
                fillGradient(screenGraphics, 0, 0, 320, 104, 1711276032, -16777216);
                fillGradient(screenGraphics, 0, 104, 320, 104, -16777216, 1711276032);
                // The text must contain '|' (124): the title comes before it and the body after.
                // Without one, split is -1 and substring throws.
                int split = text.indexOf(124);
                int titleHeight = textFont2.measureHeight(text.substring(0, split), 290);
                int halfHeight = titleHeight / 2 + 2;
                int bandHeight = titleHeight + 4;
                drawStripedRect(screenGraphics, 0, 58 - halfHeight, 320, bandHeight, 463378, 1, bandHeight, 859678, 0);
                textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(text.substring(0, split)).toString(), 160, 53, 290,
                        17);
                for (int line = 0; line < (listCount - scrollOffset > 6 ? 6 : listCount - scrollOffset); line++) {
                    if ((row & 1) == 0) {
                        drawStripedRect(screenGraphics, 4, 85 + row * 19, 312, 15, 926242, 1, 19, 1853255, 0);
                    } else {
                        drawStripedRect(screenGraphics, 4, 85 + row * 19, 312, 15, 1853255, 1, 19, 926242, 0);
                    }
                    row++;
                }
                String body = text.substring(split + 1);
                // textFont2 is shared, so the wider spacing for this page is set back to 5 right
                // after drawing.
                textFont2.setLineSpacing(9);
                textFont2.drawWrappedPage(screenGraphics, new StringBuffer().append("").append(body).toString(), 309, 87, 290, scrollOffset, 6, -1, 24);
                textFont2.setLineSpacing(5);
                if (scrollOffset > 0) {
                    sprites[5].paintFrame(screenGraphics, 20, true, 160, 85, 0, true);
                }
                if (scrollOffset < listTotal - 6) {
                    sprites[5].paintFrame(screenGraphics, 21, true, 160, 194, 0, true);
                }
                break;
            }
            case 5: {
                int row = 0;
                String text = getTextById(getEntryTextId(baseRow));
                // Keys are read from byte 3 of the row, (baseRow + selectedIndex) << 3 parses as
                // (baseRow + selectedIndex) * 8, so selectedIndex picks a row relative to baseRow.
                // The high nibble gives the first soft key and the low nibble the second. A
                // selected entry in tile state 1 gets text 182 as its first key instead.
                fillGradient(screenGraphics, 0, 0, 320, 104, 1711276032, -16777216);
                fillGradient(screenGraphics, 0, 104, 320, 105, -16777216, 1711276032);
                int titleHeight = textFont2.measureHeight(text, 290);
                int halfHeight = titleHeight / 2 + 2;
                int bandHeight = titleHeight + 4;
                drawStripedRect(screenGraphics, 0, 35 - halfHeight, 320, bandHeight, 463378, 1, bandHeight, 859678, 0);
                textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(text).toString(), 160, 30, 290, 17);
                textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(getTextById(201 + selectedTab)).toString(), 160, 55, 290, 17);
                if (listCount != 0) {
                    sprites[5].paintModule(screenGraphics, 0, 292, 70, 0, 0, 0);
                    for (int entry = scrollOffset; entry < listCount; entry++) {
                        if ((row & 1) == 0) {
                            drawStripedRect(screenGraphics, 8, 80 + row * 14, 304, 14, 926242, 1, 14, 1853255, 0);
                        } else {
                            drawStripedRect(screenGraphics, 8, 80 + row * 14, 304, 14, 1853255, 1, 14, 926242, 0);
                        }
                        // Each entry keeps 10 bytes of big-endian 16-bit scores from offset 100,
                        // two bytes per tab. For example, entry 2 on tab 1 reads bytes 122 and
                        // 123.
                        int score = (flagBytes[100 + entry * 10 + (selectedTab << 1)] & 0xff) << 8
                                | flagBytes[100 + entry * 10 + (selectedTab << 1) + 1] & 0xff;
                        String name = getTextById(entry + 224);
                        // Progress counts are stored 9 entries per tab from offset 55, matching
                        // the 9 visible rows.
                        String progress = new StringBuffer().append("").append(flagBytes[55 + 9 * selectedTab + entry]).append("/")
                                .append(itemCounts[entry]).toString();
                        textFont2.drawWrapped(screenGraphics, name, 20, 83 + row * 14, 290, 20);
                        textFont2.drawWrapped(screenGraphics, formatNumber(score, false), 270, 83 + row * 14, 290, 24);
                        textFont2.drawWrapped(screenGraphics, progress, 300, 83 + row * 14, 290, 24);
                        drawRank(screenGraphics, getRecordRank(entry, selectedTab), 160, 80 + row * 14, true);
                        if (++row >= 9) {
                            break;
                        }
                    }
                } else {
                    textFont2.drawWrapped(screenGraphics, getTextById(195), 160, 112, 290, 17);
                }
                if (scrollOffset > 0) {
                    sprites[5].paintFrame(screenGraphics, 20, true, 160, 75, 0, true);
                }
                if (scrollOffset < listTotal - 9) {
                    sprites[5].paintFrame(screenGraphics, 21, true, 160, 207, 0, true);
                }
                sprites[5].paintFrame(screenGraphics, 23, true, 59, 60, 0, true);
                sprites[5].paintFrame(screenGraphics, 22, true, 261, 60, 0, true);
                byte keys = cellData[(baseRow << 3) + 3];
                setSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0xf), 2);
                // Returns here so the shared soft-key code after the switch, which uses
                // selectedIndex, is not run.
                return;
            }
            case 7:
            case 8:
            case 9: {
                int row = 0;
                String text;
                int centerY;
                if (bestScore2 == 8) {
                    text = new StringBuffer().append(getTextById(289)).append(" ").append(getTextById(201 + flagBytes[47])).toString();
                    centerY = 112;
                } else {
                    // Case 8 uses title 289 plus the tab name. Cases 8 and 9 are centred at 112
                    // and raised by half the text height. Case 7 sits above its two buttons, as 82
                    // - (min(listTotal, 8) * 23) / 2.
                    centerY = bestScore2 == 9 ? 112 : 82 - Math.min(listTotal, 8) * 23 / 2;
                    text = getTextById(getEntryTextId(baseRow));
                }
                int textHeight = textFont2.measureHeight(text, 290);
                if (bestScore2 == 8 || bestScore2 == 9) {
                    centerY -= textHeight >> 1;
                }
                int textY = centerY - 22;
                int bandTop = textY - (textHeight >> 1) - 2;
                int bandHeight = textHeight + 4;
                drawStripedRect(screenGraphics, 0, bandTop, 320, bandHeight, 463378, 1, bandHeight, 859678, 0);
                textFont2.setPalette(0);
                textFont2.drawWrapped(screenGraphics, new StringBuffer().append("").append(text).toString(), 160, textY, 290, 3);
                byte keys = cellData[(baseRow << 3) + 3];
                setSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0xf), 2);
                // Only case 7 draws the two option buttons, texts 184 and 185.
                if (bestScore2 != 8 && bestScore2 != 9) {
                    int buttonsTop = centerY + (bandHeight + 23);
                    for (int option = 0; option < 2; option++) {
                        int y = buttonsTop - 22 + row * 23;
                        int x = 160 - row * 10;
                        if (row == cursorPos - scrollOffset) {
                            if (actionState > 0) {
                                sprites[5].paintFrame(screenGraphics, 16, true, x, y, 0, true);
                            } else {
                                sprites[5].paintFrame(screenGraphics, 15, false, x, y, 0, true);
                            }
                        } else {
                            sprites[5].paintFrame(screenGraphics, 14, true, x, y, 0, true);
                        }
                        if (row == cursorPos) {
                            byte[] offsetX = {0, 0, -1, -1};
                            byte[] offsetY = {0, 0, -1, -1};
                            int frame = sprites[5].chunkTable[15];
                            textFont2.drawWrapped(screenGraphics, getTextById(option == 0 ? 184 : 185), x + 68 + offsetX[frame], y + offsetY[frame], 290, 10);
                        } else {
                            textFont2.drawWrapped(screenGraphics, getTextById(option == 0 ? 184 : 185), x + 68, y, 290, 10);
                        }
                        row++;
                    }
                    return;
                }
                return;
            }
            default:
                return;
        }
        byte keys = cellData[(baseRow + selectedIndex << 3) + 3];
        if (getTileState(baseRow + selectedIndex, 4) == 1) {
            setSoftKeys(182, softKeyTextId(keys & 0xf), 2);
            return;
        }
        setSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0xf), 2);
    }

}
