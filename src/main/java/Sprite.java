/*
 * Reads one sprite sheet from a big-endian buffer and draws it with MIDP Graphics. A frame places
 * modules, and an animation lists frames with their durations and moves. Every module is a
 * rectangle filled with a colour, taken through the current mapping and palette. Each animation
 * keeps its current frame and tick count, which step moves on as the animation is drawn. The same
 * modules serve as a proportional font: wrap breaks text into lines by pixel width, and the text
 * methods align, clip and draw those lines.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite sheet: modules (flat-colour rectangles), frames (module placements with their boxes),
// animations (frames with durations and moves), palettes, module mappings, and a bitmap font in
// which character c is module c - 32. The data layout is read by load().
final class Sprite {
    // The sprite loaded last; the level loader clears it when a pass ends.
    static Sprite activeSprite;
    // Palette -1 reads its colours from here (the /1 pack's entry 0).
    private static int[] sharedPalette;

    /**
     * Each entry is a 32-bit colour with alpha in the top byte, which drawModule tests.
     */
    private int[][] palettes;
    private short[] moduleW;
    private short[] moduleH;
    private short[] moduleColor;
    // per frame: module, x, y for each part
    private short[][] frameParts;
    // per frame: left, top, right, bottom for each box (0 body, 1 attack)
    private short[][] frameBoxes;
    // per animation: frame, duration, dx, dy for each of its frames
    private short[][] anims;
    // per mapping: the module drawn in place of each module
    private short[][] mappings;
    /**
     * The row of mappings in use, or null to draw every module as itself.
     */
    private short[] mapping;
    /**
     * Starts at 0; -1 selects the shared palette.
     */
    private int palette;
    /**
     * One image per module, or null so that drawModule fills the rectangles itself.
     */
    private Image[] cache;

    // Current frame of each animation, and the ticks it has been shown.
    public int[] currentFrames;
    private int[] animTicks;
    // Set when a page of text leaves lines below it; the callers clear it.
    public boolean moreLines;

    private int charSpacing;
    private int spaceWidth;
    private int lineSpacing;

    private byte[] data;
    private int pos;

    static void setSharedPalette(int[] colors) {
        sharedPalette = colors;
    }

    /**
     * Advances pos first, then joins the two bytes before it, high byte first, sign-extended: 0x01
     * 0x02 gives 258, and 0xFF 0xFE gives -2.
     */
    private int readShort() {
        pos += 2;
        return (short) ((data[pos - 2] << 8) | (data[pos - 1] & 0xff));
    }

    private short[] readShorts(int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = (short) readShort();
        }
        return values;
    }

    // Big-endian: s16 P, s16 K, s32 colour[P*K]; s16 M, M x {s16 w, h, colour index};
    // s16 F, F x {s16 n, n x {s16 module, x, y}, s16 b, b x {s16 left, top, right, bottom}};
    // s16 A, A x {s16 n, n x {s16 frame, duration, dx, dy}}; s16 T, T x {M x s16 module}.
    void load(byte[] buf, int offset, int length) {
        data = buf;
        pos = offset;
        int count = readShort();
        // The count is read before the second readShort, so every palette gets the same length K.
        palettes = new int[count][readShort()];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                // The low half is masked so its sign does not spread into the high half: 0xFF00
                // and 0x8000 give 0xFF008000.
                palettes[p][c] = readShort() << 16 | readShort() & 0xffff;
            }
        }
        count = readShort();
        moduleW = new short[count];
        moduleH = new short[count];
        moduleColor = new short[count];
        for (int m = 0; m < count; m++) {
            moduleW[m] = (short) readShort();
            moduleH[m] = (short) readShort();
            moduleColor[m] = (short) readShort();
        }
        count = readShort();
        frameParts = new short[count][];
        frameBoxes = new short[count][];
        for (int f = 0; f < count; f++) {
            // The inner readShort runs first and gives the part count, and each part is three
            // shorts; the box count follows the parts.
            frameParts[f] = readShorts(readShort() * 3);
            frameBoxes[f] = readShorts(readShort() * 4);
        }
        count = readShort();
        anims = new short[count][];
        for (int a = 0; a < count; a++) {
            anims[a] = readShorts(readShort() * 4);
        }
        count = readShort();
        mappings = new short[count][];
        for (int t = 0; t < count; t++) {
            // Each mapping has one entry per module, so its length comes from the module count,
            // not from the data.
            mappings[t] = readShorts(moduleW.length);
        }
        // The buffer is dropped so the sheet does not keep it alive.
        data = null;
        currentFrames = new int[anims.length];
        animTicks = new int[anims.length];
        // Module 0 is the space character (32 - 32), so its width is the default space.
        spaceWidth = moduleW[0];
        activeSprite = this;
    }

    // Builds one image per module in the current palette; the mode is not used.
    void cacheFrames(int mode) {
        // Mutable images start opaque and hold no transparency, so drawModule tests alpha before
        // it reaches the cache.
        cache = new Image[moduleW.length];
        for (int m = 0; m < cache.length; m++) {
            cache[m] = Image.createImage(moduleW[m], moduleH[m]);
            Graphics g = cache[m].getGraphics();
            g.setColor(color(m));
            g.fillRect(0, 0, moduleW[m], moduleH[m]);
        }
    }

    void release() {
        cache = null;
    }

    /**
     * After this, every drawing or query reads null tables, so the sprite must be loaded again
     * before use.
     */
    void free() {
        cache = null;
        palettes = null;
        moduleW = moduleH = moduleColor = null;
        frameParts = frameBoxes = anims = mappings = null;
        mapping = null;
    }

    // -1 is the shared palette; numbers past the sprite's palettes wrap around.
    void setPalette(int p) {
        // Rebuilds the cache only when the number changes and a cache exists, so setting the same
        // palette each frame costs nothing.
        if (p != palette) {
            palette = p;
            if (cache != null) {
                cacheFrames(0);
            }
        }
    }

    // -1, or a number the sprite has no mapping for, draws every module as itself.
    void setMapping(int m) {
        // load must have run, since mappings is read here.
        mapping = m < 0 || m >= mappings.length ? null : mappings[m];
    }

    private int color(int module) {
        int index = moduleColor[module];
        // The shared palette serves -1 only when it is set and holds the index; otherwise -1 falls
        // back to the sprite's palette 0.
        if (palette < 0 && sharedPalette != null && index < sharedPalette.length) {
            return sharedPalette[index];
        }
        // With two palettes, palette 5 reads palette 1.
        return palettes[(palette < 0 ? 0 : palette) % palettes.length][index];
    }

    // Flag 1 mirrors the module to the left of x, flag 2 above y. Colours with alpha 0 draw nothing.
    void drawModule(Graphics g, int module, int x, int y, int flags, int hx, int hy) {
        if (mapping != null) {
            // The replacement module supplies the size and the colour as well, not only the image.
            module = mapping[module];
        }
        x += hx;
        y += hy;
        // The anchor becomes the right edge: a module 10 wide at x 50 covers 40 to 49.
        if ((flags & 1) != 0) {
            x -= moduleW[module];
        }
        if ((flags & 2) != 0) {
            y -= moduleH[module];
        }
        if (color(module) >>> 24 == 0) {
            return;
        }
        // The cached image already holds the colour of the palette it was built in.
        if (cache != null) {
            g.drawImage(cache[module], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(color(module));
            g.fillRect(x, y, moduleW[module], moduleH[module]);
        }
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        short[] parts = frameParts[frame];
        x += hx;
        y += hy;
        // Parts are module, x, y triples. A mirrored part's offset is subtracted, and drawModule
        // then moves it left by its own width: a part 8 wide at offset 2 covers 2 to 9 unmirrored
        // and -10 to -3 mirrored. hx and hy were already added, so zeros are passed on.
        for (int i = 0; i < parts.length; i += 3) {
            drawModule(g, parts[i], (flags & 1) != 0 ? x - parts[i + 1] : x + parts[i + 1],
                    (flags & 2) != 0 ? y - parts[i + 2] : y + parts[i + 2], flags, 0, 0);
        }
    }

    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, frameIndex(anim, aframe), x, y, flags, hx, hy);
    }

    // isFrame: id is a frame; otherwise id is an animation, drawn at its current frame and then
    // played on by one tick, looping.
    void drawFrame(Graphics g, int id, boolean isFrame, int x, int y, int flags, int hx, int hy) {
        if (isFrame) {
            drawFrame(g, id, x, y, flags, hx, hy);
        } else {
            // The current frame is drawn before step runs, so a restarted animation shows its
            // frame 0 first.
            drawFrame(g, frameIndex(id, currentFrames[id]), x, y, flags, hx, hy);
            step(id, true);
        }
    }

    // As above; an animation that is not looped stays on its last frame.
    void paintFrame(Graphics g, int id, boolean isFrame, int x, int y, int flags, boolean loop) {
        if (isFrame) {
            drawFrame(g, id, x, y, flags, 0, 0);
        } else {
            drawFrame(g, frameIndex(id, currentFrames[id]), x, y, flags, 0, 0);
            step(id, loop);
        }
    }

    private void step(int anim, boolean loop) {
        // With a duration of 3, the frame shows on three calls and the third call moves on; a
        // duration of 0 or 1 moves on at every call.
        if (++animTicks[anim] < getFrameDuration(anim, currentFrames[anim])) {
            return;
        }
        animTicks[anim] = 0;
        if (currentFrames[anim] + 1 < getFrameCount(anim)) {
            currentFrames[anim]++;
        } else if (loop) {
            currentFrames[anim] = 0;
        }
    }

    // Plays every animation on by the given number of ticks.
    void advanceFrame(int ticks) {
        for (int a = 0; a < anims.length; a++) {
            for (int t = 0; t < ticks; t++) {
                step(a, true);
            }
        }
    }

    // Restarts one animation.
    void setFrame(int anim) {
        currentFrames[anim] = 0;
        animTicks[anim] = 0;
    }

    // Restarts every animation.
    void reset() {
        for (int a = 0; a < anims.length; a++) {
            setFrame(a);
        }
    }

    int getFrameCount(int anim) {
        return anims[anim].length / 4;
    }

    int frameIndex(int anim, int aframe) {
        return anims[anim][aframe * 4];
    }

    int getFrameDuration(int anim, int aframe) {
        return anims[anim][aframe * 4 + 1];
    }

    // Ticks the whole animation lasts.
    int getAnimLength(int anim) {
        // Durations 3, 2 and 5 give 10.
        int ticks = 0;
        for (int i = 0; i < getFrameCount(anim); i++) {
            ticks += getFrameDuration(anim, i);
        }
        return ticks;
    }

    // Frame of the animation shown at the given tick; the last one from its end on.
    int frameAt(int anim, int tick) {
        int i = 0;
        // With durations 3, 2 and 5, tick 4 passes frame 0 and stops in frame 1 with 1 tick left;
        // tick 12 stops at frame 2, the last.
        while (i < getFrameCount(anim) - 1 && tick >= getFrameDuration(anim, i)) {
            tick -= getFrameDuration(anim, i);
            i++;
        }
        return i;
    }

    // A frame's move is made once, on its first tick; flag 1 mirrors it.
    int getMoveX(int anim, int aframe, int tick, int flags) {
        // On any later tick the move is 0, so adding it on every tick moves the actor once per
        // frame.
        if (tick != 0) {
            return 0;
        }
        return (flags & 1) != 0 ? -anims[anim][aframe * 4 + 2] : anims[anim][aframe * 4 + 2];
    }

    int getMoveY(int anim, int aframe, int tick, int flags) {
        if (tick != 0) {
            return 0;
        }
        return (flags & 2) != 0 ? -anims[anim][aframe * 4 + 3] : anims[anim][aframe * 4 + 3];
    }

    // Boxes are given as stored, facing right: the callers mirror them.
    void getBox(int box, int[] rect, int anim, int aframe, boolean flip) {
        short[] boxes = frameBoxes[frameIndex(anim, aframe)];
        for (int i = 0; i < 4; i++) {
            // A box the frame does not store reads as zeros: box 1 on a frame with only a body box
            // gives 0, 0, 0, 0.
            rect[i] = box * 4 + i < boxes.length ? boxes[box * 4 + i] : 0;
        }
    }

    void getBodyBox(int[] rect, int anim, int aframe, boolean flip) {
        getBox(0, rect, anim, aframe, flip);
    }

    void getAttackBox(int[] rect, int anim, int aframe, boolean flip) {
        getBox(1, rect, anim, aframe, flip);
    }

    // Left, top, right, bottom around the frame's modules.
    void getFrameBounds(int[] rect, int anim, int aframe, boolean flip) {
        bounds(rect, frameIndex(anim, aframe));
        if (flip) {
            // Mirrors around x 0: left 2 and right 18 become -18 and -2.
            int left = rect[0];
            rect[0] = -rect[2];
            rect[2] = -left;
        }
    }

    private void bounds(int[] rect, int frame) {
        short[] parts = frameParts[frame];
        rect[0] = rect[1] = Integer.MAX_VALUE;
        rect[2] = rect[3] = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i += 3) {
            rect[0] = Math.min(rect[0], parts[i + 1]);
            rect[1] = Math.min(rect[1], parts[i + 2]);
            // Right and bottom are one past the last pixel, so right minus left is the width.
            rect[2] = Math.max(rect[2], parts[i + 1] + moduleW[parts[i]]);
            rect[3] = Math.max(rect[3], parts[i + 2] + moduleH[parts[i]]);
        }
    }

    int frameWidth(int frame) {
        int[] rect = new int[4];
        bounds(rect, frame);
        return rect[2] - rect[0];
    }

    int getFrameWidth(int anim, int aframe) {
        return frameWidth(frameIndex(anim, aframe));
    }

    void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    void setSpaceWidth(int width) {
        spaceWidth = width;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    private int charWidth(char c) {
        // Characters outside the module range, and the space, take spaceWidth with no charSpacing.
        if (c == ' ' || c - 32 < 0 || c - 32 >= moduleW.length) {
            return spaceWidth;
        }
        return moduleW[c - 32] + charSpacing;
    }

    private int lineWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    // Module 0 (the space) is as high as a line.
    private int textHeight(int lines) {
        // Spacing falls only between lines: height 12, spacing 2 and three lines give 3 * 14 - 2 =
        // 40.
        return lines > 0 ? lines * (moduleH[0] + lineSpacing) - lineSpacing : 0;
    }

    // Breaks at '\n' or '|' (the texts' line break: help's title|body, the name plate's two
    // lines) and, past the width, at the last space (or before the character).
    private Vector wrap(String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A break ends the line even when it is empty, and resets the width and the last
            // space.
            if (c == '\n' || c == '|') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += charWidth(c);
            // i > start keeps at least one character on each line, so a character wider than the
            // whole width still gets placed.
            if (w > width && i > start) {
                int cut = space > start ? space : i;
                lines.addElement(s.substring(start, cut));
                // A cut at a space drops the space; a cut before the character starts the next
                // line with that character.
                start = cut == space ? cut + 1 : cut;
                space = -1;
                // With width 30, characters 8 wide and a space 4 wide, in 'ab cd' the d reaches
                // 36; the line is cut to 'ab', and the next line starts at 'cd', 16 wide.
                w = lineWidth(s.substring(start, i + 1));
            }
        }
        // The rest is always added, so an empty string gives one empty line, and a trailing break
        // gives an empty last line.
        lines.addElement(s.substring(start));
        return lines;
    }

    private static int alignX(int x, int width, int anchor) {
        // HCENTER wins over RIGHT, and LEFT is the default: a width of 50 centred on 160 starts at
        // 135.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private static int alignY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - height : y;
    }

    private void drawChars(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && c - 32 >= 0 && c - 32 < moduleW.length) {
                drawModule(g, c - 32, x, y, 0, 0, 0);
            }
            x += charWidth(c);
        }
    }

    // One line, not wrapped.
    void drawTextAnchored(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s, alignX(x, lineWidth(s), anchor), alignY(y, textHeight(1), anchor));
    }

    // One line centred on the 320-pixel screen.
    void drawLine(Graphics g, String s, int y) {
        drawTextAnchored(g, s, 160, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    void drawText(Graphics g, String s, int x, int y, int width, int anchor) {
        drawTextLines(g, s, x, y, width, 0, -1, -1, anchor);
    }

    // Draws lines first .. first + count - 1 of the text wrapped at width (all from first when
    // count < 0, none when first < 0), showing at most maxChars characters (all when < 0). The
    // anchor places the block vertically and each line horizontally. Returns the line count.
    int drawTextLines(Graphics g, String s, int x, int y, int width, int first, int count, int maxChars, int anchor) {
        Vector lines = wrap(s, width);
        // A negative first only measures: nothing is drawn, and the line count is returned.
        if (first < 0) {
            return lines.size();
        }
        int last = count < 0 || first + count > lines.size() ? lines.size() : first + count;
        // moreLines is only ever set here, never cleared.
        if (last < lines.size()) {
            moreLines = true;
        }
        // The block is aligned on the lines drawn, not on the whole text.
        y = alignY(y, textHeight(last - first), anchor);
        // maxChars counts down across lines, so text can appear a character at a time: 7 over
        // 'hello' and 'world' draws 'hello' and 'wo', then stops.
        for (int i = first; i < last && maxChars != 0; i++) {
            String line = (String) lines.elementAt(i);
            // Taken from the whole line before clipping, so a line being typed out does not shift
            // as it grows.
            int lineX = alignX(x, lineWidth(line), anchor);
            if (maxChars > 0 && line.length() > maxChars) {
                line = line.substring(0, maxChars);
            }
            drawChars(g, line, lineX, y);
            if (maxChars > 0) {
                maxChars -= line.length();
            }
            y += moduleH[0] + lineSpacing;
        }
        return lines.size();
    }

    // The same with one more argument, which is not used.
    void drawWrappedText(Graphics g, String s, int x, int y, int width, int first, int count, int maxChars, int anchor, int unused) {
        drawTextLines(g, s, x, y, width, first, count, maxChars, anchor);
    }

    // Height in pixels of the text wrapped at width.
    int measureText(String s, int width) {
        return textHeight(wrap(s, width).size());
    }

    // Number of lines of the text wrapped at width.
    int countLines(String s, int width) {
        return wrap(s, width).size();
    }

    // Width of the widest line of the text wrapped at width.
    int measureWidth(String s, int width) {
        Vector lines = wrap(s, width);
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            widest = Math.max(widest, lineWidth((String) lines.elementAt(i)));
        }
        return widest;
    }

    // Characters on lines first .. first + count - 1 of the text wrapped at width.
    int countChars(String s, int width, int first, int count) {
        Vector lines = wrap(s, width);
        int chars = 0;
        // Stops at the end of the text. Break characters, and spaces dropped at cuts, are not
        // counted, just as with drawTextLines' maxChars.
        for (int i = first; i < first + count && i < lines.size(); i++) {
            chars += ((String) lines.elementAt(i)).length();
        }
        return chars;
    }
}
