/*
 * Checks that sprites read from the packed /Spritea resource paint their modules where the data
 * places them: drawn directly and after frame caching, mirrored about the draw point, and as
 * proportional text. A one-time setup installs an emulated J2SE device so MIDP Image and Graphics
 * work off a phone. load reads the index and the entry's bytes; canvas gives a 100x60 image filled
 * with BG. Each test compares the painted pixels against expected, which fills the same rectangles
 * on a fresh canvas with plain fillRect, so both arrays come from the same pixel pipeline.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

// Issue 6: Sprite loaded from the shipped /Spritea pack paints its modules where the data puts them.
public class SpriteTest {
    /**
     * A colour used by no module, so any pixel a sprite did not paint reads back as BG.
     */
    private static final int BG = 0x102030;
    // slot 0 (spinner) palette 0: module j has colour j % 2
    private static final int C0 = 0x5082BE;
    private static final int C1 = 0xB1BFE3;

    @BeforeClass
    public static void device() throws Exception {
        // MIDP Image/Graphics need a device: Headless's emulator context on a J2SE device.
        Field f = Headless.class.getDeclaredField("context");
        f.setAccessible(true);
        J2SEDevice device = new J2SEDevice();
        device.init((EmulatorContext) f.get(new Headless()));
        DeviceFactory.setDevice(device);
    }

    // As Game's loader: index file (s16 N, s32 end[1..N], s8 group[N]), then the entry's
    // group file read up to it, its bytes into a buffer at 0, and Sprite.load on them.
    private static Sprite load(String pack, int entry) throws Exception {
        DataInputStream in = new DataInputStream(SpriteTest.class.getResourceAsStream(pack));
        // end[0] stays 0, so entry 0 spans offsets 0 to end[1], and entry k spans end[k] to
        // end[k+1].
        int n = in.readShort();
        int[] end = new int[n + 1];
        for (int i = 1; i <= n; i++) {
            end[i] = in.readInt();
        }
        // One group byte per entry follows the offsets, so skipping entry bytes lands on this
        // entry's group. For example, entry 3 skips three bytes.
        in.skipBytes(entry);
        int group = in.readByte();
        in.close();
        in = new DataInputStream(SpriteTest.class.getResourceAsStream(pack + "_" + group));
        // end[entry] serves as the entry's start offset inside its group file.
        in.skipBytes(end[entry]);
        // A fixed 150000-byte buffer: an entry longer than that makes readFully throw instead of
        // truncating.
        byte[] buf = new byte[150000];
        in.readFully(buf, 0, end[entry + 1] - end[entry]);
        in.close();
        Sprite s = new Sprite();
        // Sprite.load is given the entry's own length, not the buffer's size.
        s.load(buf, 0, end[entry + 1] - end[entry]);
        return s;
    }

    private static Image canvas() {
        Image img = Image.createImage(100, 60);
        Graphics g = img.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, 100, 60);
        return img;
    }

    private static int[] pixels(Image img) {
        int[] px = new int[100 * 60];
        // The pixels come back as ARGB, which is why the single-pixel checks mask with 0xFFFFFF.
        // The whole-array checks compare both images unmasked.
        img.getRGB(px, 0, 100, 0, 0, 100, 60);
        return px;
    }

    // The reference: the given rectangles {x, y, w, h, colour} filled on the background.
    private static int[] expected(int[][] rects) {
        Image img = canvas();
        Graphics g = img.getGraphics();
        for (int[] r : rects) {
            g.setColor(r[4]);
            g.fillRect(r[0], r[1], r[2], r[3]);
        }
        return pixels(img);
    }

    @Test
    public void frameModulesAtTheDataPlacesAndMirrored() throws Exception {
        // slot 0, frame 2: modules 0, 1, 2 (4x8) at (-25,-4), (-20,-4), (-15,-4) from the point
        for (int cached = 0; cached < 2; cached++) {
            // The sprite is reloaded on each pass, so caching in the second pass cannot leak into
            // the uncached first pass.
            Sprite s = load("/Spritea", 0);
            if (cached == 1) {
                s.cacheFrames(0);
            }
            Image img = canvas();
            // Drawn at point (50,20), the offsets give module x 25, 30 and 35 and y 16. Each
            // module is 4 wide, so column 29 falls in the gap and stays BG.
            s.drawFrame(img.getGraphics(), 2, true, 50, 20, 0, 0, 0);
            int[] px = pixels(img);
            assertEquals(C0, px[22 * 100 + 25] & 0xFFFFFF);
            assertEquals(C1, px[22 * 100 + 33] & 0xFFFFFF);
            assertEquals(BG, px[22 * 100 + 29] & 0xFFFFFF);
            assertArrayEquals("cached " + cached, expected(new int[][] {
                {25, 16, 4, 8, C0}, {30, 16, 4, 8, C1}, {35, 16, 4, 8, C0}}), px);

            // flag 1 mirrors about the point: part x becomes -x - w
            img = canvas();
            // Mirrored about x 50: module 0 at -25 becomes 25 - 4 = 21, so x 71; module 1 at -20
            // gives 66; module 2 at -15 gives 61. The y is 40 - 4 = 36.
            s.drawFrame(img.getGraphics(), 2, true, 50, 40, 1, 0, 0);
            assertArrayEquals("mirrored, cached " + cached, expected(new int[][] {
                {71, 36, 4, 8, C0}, {66, 36, 4, 8, C1}, {61, 36, 4, 8, C0}}), pixels(img));
        }
    }

    @Test
    public void textGlyphsAdvanceByTheirWidths() throws Exception {
        // slot 3 font: glyphs 8 high, white in palette 0; H 5 wide, i and l 2, m 7, space 4
        Sprite s = load("/Spritea", 3);
        s.cacheFrames(0);
        s.setCharSpacing(1);
        Image img = canvas();
        // Each advance is the glyph width plus the spacing of 1: H at 10 gives 16, i gives 19, l
        // ends at 22. The expected m at 26 is 4 past 22, so the space adds its width alone and
        // paints nothing.
        s.drawText(img.getGraphics(), "Hil m", 10, 20, 100, Graphics.LEFT | Graphics.TOP);
        assertArrayEquals(expected(new int[][] {
            {10, 20, 5, 8, 0xFFFFFF}, {16, 20, 2, 8, 0xFFFFFF}, {19, 20, 2, 8, 0xFFFFFF},
            {26, 20, 7, 8, 0xFFFFFF}}), pixels(img));
    }
}
