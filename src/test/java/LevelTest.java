/*
 * Starts a new game and drives its level through GameHost, checking game fields read by dotted
 * paths. It samples the enemy for about four seconds, then crouches, stands and walks the player,
 * and finally pauses, resumes and quits to the menu. Each step waits for the state the previous
 * one reached, so the order is fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: a new game loads the level and plays it: the player walks and crouches, the enemy patrols, pause resumes and quits. */
public class LevelTest {
    /**
     * Each code is the character code of its digit: 50 is '2', 54 is '6' and 56 is '8'.
     */
    static final int KEY_2 = 50, KEY_6 = 54, KEY_8 = 56;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
    }

    @Test
    public void newGamePlaysTheLevel() throws Exception {
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.newGame();

        // the enemy walks its path on the platform and turns at its ends
        Set<Object> facing = new HashSet<>();
        int x0 = GameHost.num("Actor.sprites[1].posX");
        boolean moved = false;
        // Forty samples are taken 100 ms apart. The set reaches size 2 only when both facingLeft
        // values were seen, that is, when the enemy turned at least once in about four seconds.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            facing.add(GameHost.get("Actor.sprites[1].facingLeft"));
            moved |= GameHost.num("Actor.sprites[1].posX") != x0;
        }
        assertTrue("the enemy moves along its path", moved);
        assertEquals("the enemy turns", 2, facing.size());

        GameHost.press(KEY_8);
        GameHost.waitFor("the crouch", () -> GameHost.num("Actor.player.action") == -3);
        GameHost.press(KEY_2);
        GameHost.waitFor("standing up", () -> GameHost.num("Actor.player.action") == 54);

        int x = GameHost.num("Actor.player.posX");
        GameHost.hold(KEY_6, 2200);
        assertTrue("the player walks right", GameHost.num("Actor.player.posX") > x + 250);
        assertTrue("the camera follows", GameHost.num("Game.cameraX") > 0);

        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("the pause menu", () -> GameHost.num("Game.gameState") == 8 && GameHost.num("Game.nextScreen") == 19);
        GameHost.press(GameHost.SELECT); // resume
        GameHost.waitFor("play again", () -> GameHost.num("Game.gameState") == 7);

        GameHost.quitToMenu();
    }
}
