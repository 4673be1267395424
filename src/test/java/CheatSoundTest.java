/*
 * Drives the game through the emulated MIDlet in a fixed order, each test going on from the screen
 * the last one left. In turn it covers the sound prompt and menu music, the music option, a phone
 * interrupt in the menus, cheat codes in play, the debug overlay, an interrupt in play, and a
 * level's music. Sound is checked through SoundPlayer.requested, which records each request even
 * without a sound device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue 21: cheat codes, music and sound effects through SoundPlayer, and the phone's interrupts (pauseApp / startApp). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatSoundTest {
    /**
     * Runs once for the whole class; the name-sorted order set above is what lets each test rely
     * on the one before it.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
    }

    static int requested(int channel) throws Exception {
        return ((int[]) GameHost.get("SoundPlayer.requested"))[channel];
    }

    /**
     * Digits, then '#', the way codes are typed.
     */
    static void code(String digits) throws Exception {
        for (char c : digits.toCharArray()) GameHost.press(c);
        GameHost.press('#');
    }

    static int cheats() throws Exception {
        return GameHost.num("Game.cheatFlags");
    }

    /** The phone hides the MIDlet and brings it back, as the host does when its window is iconified and restored. */
    static void interrupt() throws Exception {
        // Goes through the emulator's own lifecycle calls, so the MIDlet sees the same pauseApp
        // and startApp a phone sends.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertEquals("hidden", true, GameHost.get("Game.exitRequested"));
        assertEquals("the music is stopped", -1, requested(0));
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
    }

    @Test
    public void a_yesToTheSoundPromptPlaysTheMenuMusicAndSelectsPlayAnEffect() throws Exception {
        // gameState 3 with nextScreen 0 is the screen the MIDlet's first start asks for.
        GameHost.waitFor("the sound prompt", () -> GameHost.num("Game.gameState") == 3 && GameHost.num("Game.nextScreen") == 0);
        // yes: a held key moves the cursor on every frame, so a tap about a frame long moves it once
        for (int i = 0; i < 20 && GameHost.num("Game.selectedIndex") != 0; i++) GameHost.hold(GameHost.UP, 60);
        assertEquals("yes", 0, GameHost.num("Game.selectedIndex"));
        GameHost.toMainMenu(GameHost.SELECT);
        // Answering yes turns the sound on, so the main menu asks channel 0 for track 8.
        GameHost.waitFor("menu music 8", () -> requested(0) == 8);
        assertEquals("the title's select plays effect 17", 17, requested(1));
    }

    @Test
    public void b_theMusicOptionStopsAndRestartsTheMusic() throws Exception {
        GameHost.cursorTo(GameHost.DOWN, 2);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the options submenu", () -> GameHost.num("Game.nextScreen") == 5);
        GameHost.cursorTo(GameHost.DOWN, 1);
        GameHost.press(GameHost.SELECT);
        // The option switches the music off; selecting it again turns the music back on.
        GameHost.waitFor("the music to stop", () -> requested(0) == -1);
        assertEquals(false, GameHost.get("Game.canPlayAudio"));
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the menu music again", () -> requested(0) == 8);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the main menu", () -> GameHost.num("Game.nextScreen") == 4);
    }

    @Test
    public void c_anInterruptInTheMenusStopsTheMusicAndResumesIt() throws Exception {
        interrupt();
        GameHost.waitFor("the menu music resumed", () -> requested(0) == 8);
        assertEquals("still the main menu", 4, GameHost.num("Game.nextScreen"));
    }

    @Test
    public void d_codesWaitForALevelThenNoclipAndCollisionInPlay() throws Exception {
        code("1937");
        // Typed in the menus before any level has loaded, so no bit may be set.
        assertEquals("code input is off until a level has loaded", 0, cheats());

        GameHost.newGame();
        GameHost.hold(GameHost.RIGHT, 1500); // away from level 0's fatal step: the codes' 1 and 3 are diagonal jumps
        code("1133");
        // Each code toggles its own bit: 8 for noclip, 4 for the collision view, 0x20 for every
        // level open.
        assertEquals("1133: noclip", 8, cheats() & 8);
        int y = GameHost.num("Actor.player.posY");
        GameHost.hold(GameHost.UP, 500);
        assertTrue("noclip flies up", GameHost.num("Actor.player.posY") < y);
        code("3311");
        assertEquals("3311: the collision view", 4, cheats() & 4);
    }

    @Test
    public void e_fullAmmoFillsTheCountersAndPlayGoesOn() throws Exception {
        code("1379");
        int[][] counters = (int[][]) GameHost.get("Actor.player.counters");
        assertEquals(99, counters[1][0]);
        assertEquals(99, counters[5][0]);
        assertEquals(320, counters[6][1]);
        Thread.sleep(300);
        // gameState stays 7, so the '#' that ends the code did not pause the game.
        assertEquals("no pause menu", 7, GameHost.num("Game.gameState"));
    }

    @Test
    public void f_theDebugCodeDrawsTheOverlayEachFrameUntilTypedAgain() throws Exception {
        code("7799");
        // lastPaint moves on at each frame the overlay is drawn, so a later value proves it is
        // still being drawn.
        long first = (Long) GameHost.get("DebugOverlay.lastPaint");
        GameHost.waitFor("the overlay drawn again", () -> (Long) GameHost.get("DebugOverlay.lastPaint") > first);
        code("7799");
        long last = (Long) GameHost.get("DebugOverlay.lastPaint");
        Thread.sleep(300);
        // Typed again, the code clears the flag, and lastPaint stays where the last drawn frame
        // left it.
        assertEquals("off again", last, GameHost.get("DebugOverlay.lastPaint"));
    }

    @Test
    public void g_anInterruptInPlayOpensThePauseMenu() throws Exception {
        interrupt();
        // Back in play, an interrupt pauses instead of resuming: gameState 8, with the pause menu
        // on screen 19.
        GameHost.waitFor("the pause menu", () -> GameHost.num("Game.gameState") == 8 && GameHost.num("Game.nextScreen") == 19);
        // Row 4 of the pause menu leads back to the main menu, where the music returns.
        GameHost.cursorTo(GameHost.UP, 4);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the main menu and its music", () -> GameHost.num("Game.nextScreen") == 4 && requested(0) == 8);
        code("1937");
        // Codes typed in the main menu count once a level has been loaded.
        assertEquals("1937: every level open", 0x20, cheats() & 0x20);
    }

    @Test
    public void h_aLevelPlaysItsMusicAndItsResultsPlayTrack5() throws Exception {
        code("1133"); // noclip off again
        GameHost.cursorTo(GameHost.UP, 0);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the level select", () -> GameHost.num("Game.nextScreen") == 18);
        Thread.sleep(1000); // the rows slide in
        GameHost.press(GameHost.SELECT); // level 0
        GameHost.startPlay();
        GameHost.waitFor("level 0's music actor asks for track 1", () -> requested(0) == 1);
        // Walks right in 300 ms steps, up to 20 times, while subState stays 1, the level in play.
        for (int i = 0; i < 20 && GameHost.num("Game.subState") == 1; i++) GameHost.hold(GameHost.RIGHT, 300);
        // subState 6 is the results screen.
        GameHost.waitFor("the results and their music 5", () -> GameHost.num("Game.subState") == 6 && requested(0) == 5);
    }
}
