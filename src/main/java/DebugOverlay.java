// Written from its one caller (Game, debug flag 0x10 set by a cheat code): a debug overlay that draws nothing.
import javax.microedition.lcdui.Graphics;

final class DebugOverlay {
    static void paint(Graphics g) {
    }
}
