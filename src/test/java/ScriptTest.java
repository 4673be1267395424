/*
 * Plays level 5's scripted events in order from the left, each test walking on from where the
 * previous one stopped, so the fixed name order is needed; e_ also depends on the alarm raised in
 * b_. Game fields such as phase, activeSound, battleState and bossPhase serve as the state each
 * event shows. The helpers walkUntil and pressUntil bound their key presses before a final wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 20: level 5's scripted parts, met from the left: a dialog band and a key prompt that hold until their keys, a
 * conversation whose replies page, pick, chain and raise the alarm, a tutorial name-plate, and a cutscene that the right
 * soft key skips; then the level again with the tutorials off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * These are the character codes of '4', '5' and '6'.
     */
    static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(5);
    }

    static int playerX() throws Exception {
        return GameHost.num("Actor.player.posX");
    }

    /** Walks right in short steps until the condition holds. */
    static void walkUntil(String what, GameHost.Condition c) throws Exception {
        // Takes up to 40 steps of 200 ms, checking before each. The closing waitFor fails with the
        // message if the condition never came, or waits for one still on its way.
        for (int i = 0; i < 40 && !c.holds(); i++) {
            GameHost.hold(KEY_6, 200);
        }
        GameHost.waitFor(what, c);
    }

    /** Presses the key until the condition holds: 5 first shows the whole page, then turns it. */
    static void pressUntil(int key, String what, GameHost.Condition c) throws Exception {
        // Makes at most four presses, each only while the condition still fails, then a waitFor
        // gives the last one time to take effect.
        for (int i = 0; i < 4 && !c.holds(); i++) {
            GameHost.press(key);
        }
        GameHost.waitFor(what, c);
    }

    @Test
    public void a_theBandAndTheKeyPromptHoldUntilTheirKeys() throws Exception {
        assertEquals("the dialog band holds play", 3, GameHost.num("Game.phase"));
        GameHost.press(KEY_6);
        // A wrong key is checked at once after its press, while 5 needs a wait for the band to
        // close.
        assertEquals("other keys leave it", 3, GameHost.num("Game.phase"));
        GameHost.press(KEY_5);
        GameHost.waitFor("5 to close the band", () -> GameHost.num("Game.phase") == 0);

        assertEquals("the key prompt holds the player", 2, GameHost.num("Game.activeSound"));
        int x = playerX();
        // 4 is held for 400 ms, as long as the later walk on 6, so a freed player would have
        // moved.
        GameHost.hold(KEY_4, 400);
        assertEquals("another key is not the shown one", 2, GameHost.num("Game.activeSound"));
        assertEquals("the player stays", x, playerX());
        GameHost.press(KEY_6);
        GameHost.waitFor("the shown key to free the player", () -> GameHost.num("Game.activeSound") == -1);
        GameHost.hold(KEY_6, 400);
        assertTrue("the player walks again", playerX() > x);
    }

    @Test
    public void b_theConversationPagesPicksAndChainsToASpeakerWhoRaisesTheAlarm() throws Exception {
        walkUntil("the speaker", () -> GameHost.get("Game.dialogOpen2").equals(true));
        assertEquals("speaker 4 speaks", 4, GameHost.num("Game.actorIndex"));
        assertEquals(1, GameHost.num("Game.battleState"));
        pressUntil(KEY_5, "the replies", () -> GameHost.num("Game.battleState") == 2);
        assertEquals("three replies", 3, GameHost.num("Game.flagList[4]"));
        GameHost.press(GameHost.UP);
        // With three replies (0 to 2), up from 0 wraps to 2. Down then up must end on 2 again,
        // which needs down to wrap from 2 to 0.
        assertEquals("up from the first reply wraps to the last", 2, GameHost.num("Game.doorIndex"));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.UP);
        assertEquals(2, GameHost.num("Game.doorIndex"));
        // Picking reply 2 here is what chains to speaker 6 and leads to the alarm; the first
        // reply, picked in e_, does neither.
        pressUntil(KEY_5, "the chained speaker", () -> GameHost.num("Game.actorIndex") == 6);
        assertEquals("it speaks in the same dialog", true, GameHost.get("Game.dialogOpen2"));
        assertEquals(0, GameHost.num("Game.dropCount"));
        pressUntil(KEY_5, "the dialog to close", () -> GameHost.get("Game.dialogOpen2").equals(false));
        assertEquals("its line ends in the alarm", true, GameHost.get("Game.introDone"));
        assertTrue(GameHost.num("Game.dropCount") > 0);
    }

    @Test
    public void c_theTutorialNamePlateHoldsPlayUntil5() throws Exception {
        walkUntil("the name-plate", () -> GameHost.num("Game.phase") == 1);
        GameHost.waitFor("its demo to loop", () -> GameHost.num("Game.phase") == 2);
        int x = playerX();
        // A 400 ms hold of 6 that leaves posX unchanged shows that the plate still holds play.
        GameHost.hold(KEY_6, 400);
        assertEquals("play holds", x, playerX());
        GameHost.press(KEY_5);
        GameHost.waitFor("5 to close it", () -> GameHost.num("Game.phase") == 0);
        assertEquals("it does not come back", 4, GameHost.num("Actor.sprites[7].phase2"));
    }

    @Test
    public void d_theCutscenePlaysInTheBarsAndTheRightSoftKeySkipsIt() throws Exception {
        walkUntil("the cutscene", () -> GameHost.num("Game.bossPhase") == 0);
        assertEquals("it holds the player in the letterbox bars", true, GameHost.get("Game.gameOver"));
        assertEquals("and offers the skip", 1, GameHost.num("Game.cameraTargetX"));
        int camera = GameHost.num("Game.cameraX");
        // The camera moving more than 40 pixels left, with bossHealth counting the script's step
        // between 0 and 40, shows the script running before it is skipped.
        GameHost.waitFor("the camera to pan with the script's steps", () -> GameHost.num("Game.cameraX") < camera - 40);
        int step = GameHost.num("Game.bossHealth");
        assertTrue("the script is under way", step > 0 && step < 40);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the skip", () -> GameHost.num("Game.bossPhase") == -1);
        // cameraTargetX goes from 1 (skip offered) to 2 after the skip, while e_ shows it stays 1
        // when the script ends by itself.
        assertEquals("the skip ran the script to its end", 2, GameHost.num("Game.cameraTargetX"));
        assertEquals("its trigger is spent", true, GameHost.get("Actor.sprites[8].acted"));
        assertEquals("the player is free again", false, GameHost.get("Game.gameOver"));
    }

    @Test
    public void e_withTheTutorialsOffTheNamePlateDoesNotShowAndTheCutscenePlaysToItsEnd() throws Exception {
        // the alarm the third speaker raised brings the guard down on the player
        GameHost.waitFor("the guard's blows to down the player", () -> GameHost.num("Game.subState") == 3 && GameHost.num("Game.selectedIndex") >= 46);
        // On the death screen the right soft key goes back to the main menu. From there, options
        // row 2 toggles the tutorials, and byte 51 becomes 1.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the main menu", () -> GameHost.num("Game.gameState") == 3 && GameHost.num("Game.nextScreen") == 4);
        GameHost.cursorTo(GameHost.DOWN, 2);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the options", () -> GameHost.num("Game.nextScreen") == 5);
        GameHost.cursorTo(GameHost.DOWN, 2);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the tutorials off", () -> GameHost.num("Game.flagBytes[51]") == 1);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the main menu", () -> GameHost.num("Game.nextScreen") == 4);
        GameHost.cursorTo(GameHost.UP, 0);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the level select", () -> GameHost.num("Game.nextScreen") == 18);
        // The wait lets the level rows settle before the cursor is moved to row 5.
        Thread.sleep(1000);
        GameHost.cursorTo(GameHost.DOWN, 5);
        GameHost.press(GameHost.SELECT);
        GameHost.startPlay();

        // 5 closes the opening band and 6 answers the key prompt, as in a_, before walking on.
        GameHost.press(KEY_5);
        GameHost.press(KEY_6);
        walkUntil("the speaker", () -> GameHost.get("Game.dialogOpen2").equals(true));
        pressUntil(KEY_5, "the replies", () -> GameHost.num("Game.battleState") == 2);
        pressUntil(KEY_5, "the first reply to close the dialog", () -> GameHost.get("Game.dialogOpen2").equals(false));
        assertEquals("without a chain", 4, GameHost.num("Game.actorIndex"));
        assertEquals("or an alarm", 0, GameHost.num("Game.dropCount"));

        // Each 200 ms step checks phase at once, so the plate showing at any point on the walk
        // fails the test.
        for (int i = 0; i < 40 && GameHost.num("Game.bossPhase") != 0; i++) {
            GameHost.hold(KEY_6, 200);
            assertEquals("the name-plate does not show", 0, GameHost.num("Game.phase"));
        }
        assertEquals("the cutscene starts", 0, GameHost.num("Game.bossPhase"));
        assertEquals("past the name-plate, which is spent", 4, GameHost.num("Actor.sprites[7].phase2"));
        assertEquals("the new script offers the skip again", 1, GameHost.num("Game.cameraTargetX"));
        GameHost.waitFor("the script to end by itself", () -> GameHost.num("Game.bossPhase") == -1);
        assertEquals("unskipped", 1, GameHost.num("Game.cameraTargetX"));
        assertEquals("the bars go", false, GameHost.get("Game.gameOver"));
    }
}
