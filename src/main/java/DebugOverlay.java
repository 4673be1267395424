import javax.microedition.lcdui.Graphics;

final class DebugOverlay {
    static void paint(Graphics g) {
    }
}
