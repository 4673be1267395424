/*
 * Creates the Game once, on the first startApp, and hands its start to the display's serial queue.
 * Later startApp calls resume it through showNotify, and pauseApp hides it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPC5 extends MIDlet {
    static MIDlet instance;
    static Display display;
    static Game game;

    protected void startApp() {
        // Null only before the first start; MIDP calls startApp again after each pauseApp, and
        // those calls must resume the game, not rebuild it.
        if (game == null) {
            instance = this;
            // The phone plays sound, so the game asks for it at each start (screen 0) and keeps the
            // two switches in its live fields; Game leaves this field open to the MIDlet alone.
            Game.useAltLabels = true;
            display = Display.getDisplay(this);
            game = new Game(this, display);
            // MIDP lets a later setCurrent supersede a pending one; MicroEmulator runs both and hides
            // the canvas after showing it, so the thread (run() sets it current again) starts once it is shown.
            display.callSerially(new Runnable() {
                public void run() {
                    game.startGame();
                }
            });
        } else {
            game.showNotify();
        }
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
