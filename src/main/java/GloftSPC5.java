import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPC5 extends MIDlet {
    static MIDlet instance;
    static Display display;
    static Game sketchAnim;

    protected void startApp() {
        if (sketchAnim == null) {
            instance = this;
            // The phone plays sound, so the game asks for it at each start (screen 0) and keeps the
            // two switches in its live fields; Game leaves this field open to the MIDlet alone.
            Game.useAltLabels = true;
            display = Display.getDisplay(this);
            sketchAnim = new Game(this, display);
            // MIDP lets a later setCurrent supersede a pending one; MicroEmulator runs both and hides
            // the canvas after showing it, so the thread (run() sets it current again) starts once it is shown.
            display.callSerially(new Runnable() {
                public void run() {
                    sketchAnim.startGame();
                }
            });
        } else {
            sketchAnim.showNotify();
        }
    }

    protected void pauseApp() {
        sketchAnim.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
