// Stand-in for the outside promotion service's screen (menu "more games", game state 10); the service itself is not part of the game.
// It paints a plain screen and any key returns to the menu.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class InfoScreen {
    private static int width;
    private static int height;

    static void init(Object midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    static boolean isActive() {
        return true;
    }

    static boolean handleKey(int key) {
        return key != 0;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }
}
