// The debug overlay, on while Game's debug flag 0x10 (set by the code 7799) is set: drawn last in every frame,
// over the game, it shows the frame rate and the heap in use, in the colours of Game's frame-rate box.
import javax.microedition.lcdui.Graphics;

final class DebugOverlay {
    // when the last frame was drawn; the frame rate is taken between two calls
    static long lastPaint;

    static void paint(Graphics g) {
        long now = System.currentTimeMillis();
        // Two paints in the same millisecond, or a clock that goes back, count as 1 ms, so the
        // division never meets zero; paints 50 ms apart show 20 fps.
        long frameTime = now > lastPaint ? now - lastPaint : 1;
        Runtime runtime = Runtime.getRuntime();

        lastPaint = now;
        // Resets the clip to the whole screen, so a clip left by earlier drawing cannot hide the
        // box.
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 222, 120, 18);
        g.setColor(16744192);
        g.drawString(new StringBuffer().append(1000 / frameTime).append(" fps ")
                .append((runtime.totalMemory() - runtime.freeMemory()) >> 10).append(" kB").toString(), 1, 222, 20);
    }
}
