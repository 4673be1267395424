/*
 * Boots to the main menu and counts the non-null entries of SoundPlayer.sounds. It then opens row
 * 6 with select and returns with select, recognising the promotion screen by gameState 10 and the
 * menu by gameState 3 with nextScreen 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 7: the boot loads every sound through SoundPlayer, and "more games" opens the promotion screen and returns. */
public class MoreGamesTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
    }

    @Test
    public void soundsLoadAndMoreGamesOpensItsScreenAndReturns() throws Exception {
        GameHost.toMainMenu(GameHost.SELECT);
        Object[] sounds = (Object[]) GameHost.get("SoundPlayer.sounds");
        int loaded = 0;
        // Null slots are skipped, so the array's length does not enter the count.
        for (Object sound : sounds) {
            if (sound != null) loaded++;
        }
        assertEquals("sounds loaded by the boot", 26, loaded);

        GameHost.cursorTo(GameHost.UP, 6);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the promotion screen (state 10)", () -> GameHost.num("Game.gameState") == 10);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the main menu again", () -> GameHost.num("Game.gameState") == 3 && GameHost.num("Game.nextScreen") == 4);
    }
}
