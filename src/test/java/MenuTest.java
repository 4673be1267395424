import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 8: the MIDlet starts in the host, boots through the logos to the title, and the keys drive the menus. */
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
    }

    @Test
    public void bootReachesTheMainMenuAndTheKeysMoveThroughIt() throws Exception {
        GameHost.waitFor("the title", () -> GameHost.num("Game.gameState") == 3 && GameHost.num("Game.nextScreen") == 1);
        Thread.sleep(2000); // the title's intro plays before select is read
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the main menu", () -> GameHost.num("Game.nextScreen") == 4);

        int row = GameHost.num("Game.selectedIndex");
        GameHost.press(GameHost.DOWN);
        assertNotEquals("down moves the cursor", row, GameHost.num("Game.selectedIndex"));
        for (int i = 0; i < 20 && GameHost.num("Game.selectedIndex") != 2; i++) {
            GameHost.press(GameHost.DOWN);
        }
        assertEquals("the cursor reaches the options row", 2, GameHost.num("Game.selectedIndex"));

        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the options submenu", () -> GameHost.num("Game.nextScreen") == 5);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the main menu again", () -> GameHost.num("Game.nextScreen") == 4);
        assertEquals("back restores the cursor", 2, GameHost.num("Game.selectedIndex"));
        assertEquals(3, GameHost.num("Game.gameState"));
    }
}
