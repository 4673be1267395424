/*
 * Boots the MIDlet through GameHost to the main menu, answering the sound prompt with the right
 * soft key. It then moves the cursor, opens options at row 2, toggles the first switch there and
 * goes back, checking Game fields after each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 8: the MIDlet starts in the host, boots through the logos and the sound prompt to the title, and the keys drive the menus. */
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
    }

    @Test
    public void bootReachesTheMainMenuAndTheKeysMoveThroughIt() throws Exception {
        GameHost.toMainMenu(GameHost.RIGHT_SOFT);
        assertEquals("no to the sound prompt turns the music off", false, GameHost.get("Game.canPlayAudio"));

        int row = GameHost.num("Game.selectedIndex");
        GameHost.press(GameHost.DOWN);
        assertNotEquals("down moves the cursor", row, GameHost.num("Game.selectedIndex"));
        GameHost.cursorTo(GameHost.DOWN, 2);

        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the options submenu", () -> GameHost.num("Game.nextScreen") == 5);
        assertEquals("and the sound effects", false, GameHost.get("Game.leftSlotFilled"));
        // The first select on the options screen flips leftSlotFilled, and the wait lets the
        // change land on a later frame.
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the effects switch to turn on", () -> GameHost.get("Game.leftSlotFilled").equals(true));
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the main menu again", () -> GameHost.num("Game.nextScreen") == 4);
        assertEquals("back restores the cursor", 2, GameHost.num("Game.selectedIndex"));
        assertEquals(3, GameHost.num("Game.gameState"));
    }
}
