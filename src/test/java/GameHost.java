/*
 * Runs the game in a headless MicroEmulator and steers it the way the tests need. boot starts the
 * emulator and keeps the MIDlet's class loader, which every later state read depends on. The
 * navigation helpers each press keys and then poll the game's static fields with waitFor, so each
 * one expects the screen the previous helper left. Keys reach the game through reflective calls to
 * the current canvas's keyPressed and keyReleased, with fixed sleeps between them. State is read
 * by dotted paths that are resolved one field at a time. boot must run before any other call.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/**
 * Boots the MIDlet in MicroEmulator as the phone does (its own class loader, which serves the jar's
 * resources), presses the phone's keys on the canvas and reads the game's static state.
 */
final class GameHost {
    /**
     * These negative codes go to the canvas unchanged. Digit keys are passed as their character
     * codes elsewhere, so '1' is 49 and '#' is 35.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Set once by boot. get loads classes by name through this loader so that the fields it reads
     * belong to the game the emulator is running.
     */
    static ClassLoader loader;

    static void boot() throws Exception {
        // Starts the emulator with an in-memory record store and a resizable device sized 320 by
        // 240.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240", "GloftSPC5"});
        // The MIDlet and its canvas are polled for, not assumed to exist, because they may not be
        // ready when main returns.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas", () -> canvas() != null);
    }

    /** From the boot, through the logos, the sound prompt (answered with the key) and the title, to the main menu (screen 4). */
    static void toMainMenu(int promptKey) throws Exception {
        waitFor("the sound prompt", () -> num("Game.gameState") == 3 && num("Game.nextScreen") == 0);
        // The key given here answers the sound prompt; LevelFlowTest moves the cursor before
        // calling this.
        press(promptKey);
        waitFor("the title", () -> num("Game.nextScreen") == 1);
        // the title's intro plays before select is read, longer on a loaded machine: select until the main menu shows
        for (int i = 0; i < 40 && num("Game.nextScreen") != 4; i++) {
            press(SELECT);
            Thread.sleep(1500);
        }
        waitFor("the main menu", () -> num("Game.nextScreen") == 4);
    }

    /** From the main menu: a new game on the first difficulty, to play on level 0. */
    static void newGame() throws Exception {
        // Row 1 of the main menu opens the difficulty menu (screen 6). The bare SELECT that
        // follows takes the row the cursor stands on there.
        cursorTo(UP, 1);
        press(SELECT);
        waitFor("the difficulty menu", () -> num("Game.nextScreen") == 6);
        press(SELECT);
        startPlay();
    }

    /** The loading level's briefing: waits for the load, then any key starts play. */
    static void startPlay() throws Exception {
        // State 6 is the load and its briefing. The key is held back until gameRunning reaches
        // 200. Play is state 7 with subState 1.
        waitFor("the level to load", () -> num("Game.gameState") == 6 && num("Game.gameRunning") >= 200);
        press(SELECT);
        waitFor("play", () -> num("Game.gameState") == 7 && num("Game.subState") == 1);
    }

    /** From play: the pause menu's last row quits to the main menu. */
    static void quitToMenu() throws Exception {
        press(LEFT_SOFT);
        waitFor("the pause menu", () -> num("Game.gameState") == 8 && num("Game.nextScreen") == 19);
        cursorTo(UP, 4);
        press(SELECT);
        waitFor("the main menu", () -> num("Game.gameState") == 3 && num("Game.nextScreen") == 4);
    }

    /** From the main menu to play on level n: the code 1937 (typed after a level has loaded once) opens every level. */
    static void toLevel(int n) throws Exception {
        // The level code is only read once a level has loaded, so one game is started and quit
        // before it is typed.
        newGame();
        quitToMenu();
        Thread.sleep(1000); // the rows slide in before the keys are read
        // The keys are the character codes of the digits and '#'.
        for (int k : new int[] {'1', '9', '3', '7', '#'}) press(k);
        selectLevel(n);
    }

    /** From the main menu, once the code has opened the levels, through the level select to play on level n. */
    static void selectLevel(int n) throws Exception {
        Thread.sleep(1000); // the rows slide in before the keys are read
        cursorTo(UP, 0);
        press(SELECT);
        waitFor("the level select", () -> num("Game.nextScreen") == 18);
        Thread.sleep(1000); // the rows slide in before the cursor moves
        cursorTo(DOWN, n);
        press(SELECT);
        startPlay();
        // cursorTo checks only selectedIndex, so this assert confirms that the level actually
        // started is the requested one.
        org.junit.Assert.assertEquals("the level", n, num("Game.currentLevel"));
    }

    /** Moves the menu cursor with the key until it stands on the row. */
    static void cursorTo(int key, int row) throws Exception {
        // the menus move the cursor on every frame the key is held, so short presses, retried, stop on the row
        for (int i = 0; i < 60 && num("Game.selectedIndex") != row; i++) {
            // Each try is a 40 ms hold plus the 150 ms pause in hold. Sixty tries bound the loop
            // at about 60 × 190 = 11.4 s.
            hold(key, 40);
        }
        org.junit.Assert.assertEquals("the cursor reaches row " + row, row, num("Game.selectedIndex"));
    }

    /**
     * Returns null until the MIDlet exists, and while no displayable is current, which lets boot
     * poll it.
     */
    static Object canvas() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** A static field of a game class, or a field of the object a static field holds: "Game.gameState", "Actor.sprites[1].posX". */
    static Object get(String path) throws Exception {
        // Example: "Actor.sprites[1].posX" splits into "Actor", "sprites[1]" and "posX". Class
        // Actor is loaded through loader, then sprites is read statically with a null owner,
        // element 1 is taken, and posX is read from that element.
        String[] part = path.split("\\.");
        Object owner = null;
        Class<?> type = Class.forName(part[0], true, loader);
        for (int i = 1; i < part.length; i++) {
            // Splitting "sprites[1]" on the brackets gives "sprites" and "1". A plain name gives a
            // single part and no index.
            String[] name = part[i].split("[\\[\\]]");
            owner = field(type, name[0]).get(owner);
            if (name.length > 1) owner = java.lang.reflect.Array.get(owner, Integer.parseInt(name[1]));
            // Later names are looked up on the value's runtime class, so fields declared in a
            // subclass are found.
            if (owner != null) type = owner.getClass();
        }
        return owner;
    }

    static int num(String path) throws Exception {
        // The value must be a Number. A null or any other type throws instead of giving a number.
        return ((Number) get(path)).intValue();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the fields a class declares itself, so the search walks the
        // superclasses. setAccessible opens private fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Presses, holds for millis, releases, then waits 150 ms. The pause keeps at least that gap
     * between consecutive keys.
     */
    static void hold(int key, long millis) throws Exception {
        key("keyPressed", key);
        Thread.sleep(millis);
        key("keyReleased", key);
        Thread.sleep(150);
    }

    static void press(int key) throws Exception {
        hold(key, 150);
    }

    private static void key(String event, int key) throws Exception {
        // getDeclaredMethod finds only methods declared on the canvas's own class, not inherited
        // ones.
        Method m = canvas().getClass().getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        // Polls every 50 ms for up to 60 s. The AssertionError names what was awaited, so a stall
        // fails the test with that name.
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
