/*
 * Drives the main menu and its sub-screens through GameHost and checks each change against two
 * copies of the save: the in-memory bytes in Game.flagBytes and record 1 of the record store. The
 * tests run in name order and share one game and one store, so each one leaves the menu and the
 * save as the next one expects. i_ even ends with a level loading, which j_ finishes. Screens are
 * recognised by Game.nextScreen, with 4 as the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Issue 14: the main menu's jobs and the save in the record store "/SC5.save": new game and its overwrite confirm,
 * options (main and pause menu), records, help, about, exit and a second start of the MIDlet on the same store, which
 * reads the save back, then level select and reset on the kept save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {
    static final int OK = GameHost.SELECT, BACK = GameHost.RIGHT_SOFT, UP = GameHost.UP, DOWN = GameHost.DOWN;
    // main menu rows: 0 play (level select), 1 new game, 2 options, 3 help, 4 records, 5 about, 8 exit
    static final int PLAY = 0, NEW_GAME = 1, OPTIONS = 2, HELP = 3, RECORDS = 4, ABOUT = 5, EXIT = 8;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(BACK);
    }

    /** A short press moves the cursor at most one row (the menu moves it on every frame the key is held). */
    static void rowTo(int key, int row) throws Exception {
        // Holds the key 40 ms at a time and re-reads the cursor before each hold, so the loop
        // stops on the first hold that lands on the row. After 60 holds without reaching it, the
        // assertion fails rather than looping on.
        for (int i = 0; i < 60 && GameHost.num("Game.selectedIndex") != row; i++) {
            GameHost.hold(key, 40);
        }
        assertEquals("the cursor reaches row " + row, row, GameHost.num("Game.selectedIndex"));
    }

    /**
     * Only the down key is used, so the row must be reachable going down from where the cursor
     * stands. The wait then ends once nextScreen shows the screen given.
     */
    static void open(int row, int screen) throws Exception {
        rowTo(DOWN, row);
        GameHost.press(OK);
        GameHost.waitFor("screen " + screen, () -> GameHost.num("Game.nextScreen") == screen);
    }

    static void back(int screen) throws Exception {
        GameHost.press(BACK);
        GameHost.waitFor("screen " + screen, () -> GameHost.num("Game.nextScreen") == screen);
    }

    static byte[] stored() throws Exception {
        // false opens the store without creating it, so this throws until a save exists. Record 1
        // holds the whole save; it is read and the store is closed again.
        RecordStore store = RecordStore.openRecordStore("/SC5.save", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int save(int i) throws Exception {
        // This is the in-memory copy of the same byte, so comparing it with stored() shows whether
        // a change has reached the record store yet. The byte is sign-extended, so values above
        // 127 come back negative.
        return ((byte[]) GameHost.get("Game.flagBytes"))[i];
    }

    static void typeCode() throws Exception {
        for (int k : new int[] {'1', '9', '3', '7', '#'}) GameHost.press(k);
    }

    @Test
    public void a_newGameWithNoProgressStartsAtOnce() throws Exception {
        assertEquals("with no progress the play row is hidden", 7, GameHost.num("Game.listTotal"));
        open(NEW_GAME, 6);
        rowTo(DOWN, 2);
        GameHost.press(OK);
        // A locked row gives no screen change to wait for, so the test sleeps and then checks that
        // screen 6 is still showing.
        Thread.sleep(700);
        assertEquals("the third difficulty is locked", 6, GameHost.num("Game.nextScreen"));
        rowTo(DOWN, 0);
        GameHost.press(OK);
        GameHost.startPlay();
        assertEquals("the progress is saved", 1, stored()[45]);
        GameHost.quitToMenu();
    }

    @Test
    public void b_optionsFromTheMainMenuSaveTheTutorialSwitch() throws Exception {
        open(OPTIONS, 5);
        int tutorials = save(51);
        rowTo(DOWN, 2);
        GameHost.press(OK);
        GameHost.waitFor("the tutorials switch", () -> save(51) != tutorials);
        GameHost.waitFor("saved at once, on the options screen", () -> stored()[51] == save(51)); // the write follows the switch
        back(4);
    }

    @Test
    public void c_recordsChangeTheirTabWithLeftAndRight() throws Exception {
        open(RECORDS, 13);
        assertEquals(0, GameHost.num("Game.selectedTab"));
        GameHost.press(GameHost.LEFT);
        // From tab 0, left wraps to 4. The two presses right then go 4 to 0 and 0 to 1, so the
        // next assertion also proves that right wraps from the last tab to the first.
        assertEquals("left wraps to the last tab", 4, GameHost.num("Game.selectedTab"));
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameHost.num("Game.selectedTab"));
        assertEquals("the rows of the tab come from the save", stored()[192], GameHost.num("Game.listCount"));
        back(4);
    }

    @Test
    public void d_helpCountsTheLinesOfItsPageAndBackReturns() throws Exception {
        open(HELP, 12);
        int top = GameHost.num("Game.scrollOffset"), lines = GameHost.num("Game.listTotal");
        GameHost.press(DOWN);
        int scrolled = GameHost.num("Game.scrollOffset");
        // Back runs before the assertions so that a failure still leaves the main menu showing for
        // the tests after this one.
        back(4);
        assertEquals("the page opens at its top", 0, top);
        assertEquals("one body line: the title before '|' is a line of its own", 1, lines);
        assertEquals("up/down scroll only a text longer than the page's 6 lines", 0, scrolled);
        assertEquals("back returns to the help row", HELP, GameHost.num("Game.selectedIndex"));
    }

    @Test
    public void e_aboutScrollsByItselfAndDownSpeedsItUp() throws Exception {
        open(ABOUT, 14);
        // bgTimer counts the scroll: the first second gives the idle rate, and the held second
        // must more than double it, e.g. 20 and then above 40.
        int t0 = GameHost.num("Game.bgTimer");
        Thread.sleep(1000);
        int t1 = GameHost.num("Game.bgTimer");
        assertTrue("the credits scroll", t1 > t0);
        GameHost.hold(DOWN, 1000);
        int t2 = GameHost.num("Game.bgTimer");
        assertTrue("down scrolls faster: " + (t1 - t0) + " then " + (t2 - t1), t2 - t1 > 2 * (t1 - t0));
        back(4);
    }

    @Test
    public void f_newGameAsksBeforeOverwritingAndSavesTheDifficulty() throws Exception {
        typeCode(); // opens every difficulty
        open(NEW_GAME, 6);
        rowTo(DOWN, 1);
        GameHost.press(OK);
        GameHost.waitFor("the overwrite confirm", () -> GameHost.num("Game.nextScreen") == 7);
        assertEquals("no is preselected", 1, GameHost.num("Game.selectedIndex"));
        byte[] before = stored();
        GameHost.press(OK);
        GameHost.waitFor("the difficulties again", () -> GameHost.num("Game.nextScreen") == 6);
        assertArrayEquals("no keeps the progress", before, stored());

        rowTo(DOWN, 4);
        GameHost.press(OK);
        GameHost.waitFor("the overwrite confirm", () -> GameHost.num("Game.nextScreen") == 7);
        rowTo(UP, 0);
        GameHost.press(OK);
        GameHost.startPlay();
        assertEquals("the chosen difficulty is saved", 4, stored()[46]);
        assertEquals("difficulty 4 spends no shots", 1, GameHost.num("Game.cheatState"));
        GameHost.quitToMenu();
    }

    @Test
    public void g_exitEndsTheMidletAndASecondStartReadsTheSave() throws Exception {
        byte[] saved = stored();
        open(EXIT, 21);
        rowTo(UP, 0);
        GameHost.press(OK);
        GameHost.waitFor("the emulator to close the MIDlet", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSPC5"));
        assertEquals("the loop ended", -1, GameHost.num("Game.totalFrames"));

        // start the MIDlet again on the same record store, as the emulator's launcher does
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        GameHost.waitFor("the second start", () -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSPC5"));
        ClassLoader first = GameHost.loader;
        // From here GameHost.loader names the restarted MIDlet's class loader, which the next
        // assertion requires to differ from the first. The game's classes and statics are
        // therefore new, while the save is not.
        GameHost.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        assertNotEquals("a new instance of the game", first, GameHost.loader);
        GameHost.waitFor("the canvas", () -> GameHost.canvas() != null);
        GameHost.toMainMenu(BACK);
        assertArrayEquals("the save is read back", saved, (byte[]) GameHost.get("Game.flagBytes"));
        assertEquals("progress, difficulty and tutorial switch kept", "1 4 1", saved[45] + " " + saved[46] + " " + saved[51]);
        GameHost.waitFor("the play row shows", () -> GameHost.num("Game.listTotal") == 8); // the rows are counted after the screen is set
    }

    @Test
    public void h_levelSelectLoadsAnOpenLevelAndPausedOptionsSaveAtOnce() throws Exception {
        open(PLAY, 18);
        assertEquals("the levels open in the save", 1, GameHost.num("Game.listTotal"));
        GameHost.press(OK);
        GameHost.startPlay();
        assertEquals("level 0", 0, GameHost.num("Game.currentLevel"));
        assertEquals("on the saved difficulty 4", 1, GameHost.num("Game.cheatState"));

        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("the pause menu", () -> GameHost.num("Game.gameState") == 8 && GameHost.num("Game.nextScreen") == 19);
        open(3, 20);
        int hints = save(52);
        rowTo(DOWN, 3);
        GameHost.press(OK);
        GameHost.waitFor("the hints switch", () -> save(52) != hints);
        GameHost.waitFor("saved at once, on the options screen", () -> stored()[52] == save(52));
        back(19);
        rowTo(UP, 0);
        GameHost.press(OK); // resume
        GameHost.waitFor("play", () -> GameHost.num("Game.gameState") == 7);
        GameHost.quitToMenu();
    }

    @Test
    public void i_resetClearsTheProgressOnlyWhenConfirmed() throws Exception {
        open(OPTIONS, 5);
        assertEquals("the reset row shows with progress", 5, GameHost.num("Game.listTotal"));
        byte[] before = stored();
        open(4, 17);
        GameHost.press(OK); // no
        GameHost.waitFor("the options again", () -> GameHost.num("Game.nextScreen") == 5);
        assertArrayEquals("cancel clears nothing", before, stored());

        open(4, 17);
        rowTo(UP, 0);
        GameHost.press(OK);
        GameHost.waitFor("the options again", () -> GameHost.num("Game.nextScreen") == 5);
        byte[] after = stored();
        // A confirmed reset zeroes the record except bytes 48, 51 and 52, which keep their values,
        // so the tutorial and hints switches set earlier survive.
        for (int i = 0; i < after.length; i++) {
            assertEquals("byte " + i, i == 48 || i == 51 || i == 52 ? before[i] : 0, after[i]);
        }
        assertEquals("the reset row is hidden", 4, GameHost.num("Game.listTotal"));
        // Hiding the reset row drops the count from 5 to 4, and the cursor, left on row 4 by open,
        // goes back to 0.
        assertEquals("the cursor leaves the hidden row", 0, GameHost.num("Game.selectedIndex"));
        back(4);

        // no progress: a new game starts at once, on the difficulty chosen, not the last one played
        open(NEW_GAME, 6);
        rowTo(DOWN, 1);
        GameHost.press(OK);
        // No confirm shows now, so row 1 goes straight to loading (gameState 6). The test ends
        // there, and j_ completes that start with startPlay.
        GameHost.waitFor("the level to load", () -> GameHost.num("Game.gameState") == 6);
        assertEquals("shots are spent again", 0, GameHost.num("Game.cheatState"));
    }

    @Test
    public void j_levelSelectAndRecordsShowWhatAPlayedLevelSaved() throws Exception {
        GameHost.startPlay();
        GameHost.quitToMenu();
        typeCode(); // opens every level
        open(PLAY, 18);
        Thread.sleep(1000); // the rows slide in
        rowTo(DOWN, 3);
        GameHost.press(OK);
        GameHost.startPlay();
        // level 3 to its exit, past its two collectibles (5 closes each one's note), then over the traps in one walk: a
        // stop on the pressure plate would open the trapdoor under him
        for (int i = 0; i < 40 && (GameHost.num("Actor.player.posX") < 400 || GameHost.num("Game.phase") == 3); i++) {
            if (GameHost.num("Game.phase") == 3) GameHost.press('5');
            GameHost.hold(GameHost.RIGHT, 300);
        }
        // The right key stays down until subState leaves 1, so he never stops on the plate. The
        // results then count selectedIndex up, and 5 makes them run on to 216.
        MovementTest.holdUntil(GameHost.RIGHT, "the exit", () -> GameHost.num("Game.subState") != 1);
        GameHost.waitFor("the results", () -> GameHost.num("Game.subState") == 6 && GameHost.num("Game.selectedIndex") > 0);
        GameHost.press('5');
        GameHost.waitFor("every line shown", () -> GameHost.num("Game.selectedIndex") == 216);
        byte[] save = stored();
        assertEquals("played on the second difficulty", 1, save[46]);
        // Level 3's bytes: the medal is at 3*5+1 = 16 and the items at 55+9+3 = 67. The best score
        // sits in bytes 132 and 133, read high byte first; each byte is masked with 0xFF so that
        // 0xC8 counts as 200 and not -56 (0x01, 0xC8 gives 456).
        assertTrue("level 3's medal on it", save[3 * 5 + 1] > 0);
        assertTrue("its best score", ((save[130 + 2] & 0xFF) << 8 | save[130 + 3] & 0xFF) > 0);
        assertEquals("its items: both", 2, save[55 + 9 + 3]);
        GameHost.press(OK);
        GameHost.startPlay(); // level 4
        GameHost.quitToMenu();
        typeCode(); // the levels open again only as the save has them

        open(PLAY, 18);
        // save was taken at level 3's results, and its byte 45, the count of open levels, is what
        // the list must show: 5 rows for levels 0 to 4.
        assertEquals("the rows are the levels open in the save, 0 to 4", save[45], GameHost.num("Game.listTotal"));
        back(4);
        open(RECORDS, 13);
        assertEquals("nothing played on the first difficulty", 0, GameHost.num("Game.listCount"));
        GameHost.press(GameHost.RIGHT);
        assertEquals("the second difficulty's rows: levels 0 to 3", 4, GameHost.num("Game.listCount"));
        assertArrayEquals("the rows' score, items and medal are the save's", save, (byte[]) GameHost.get("Game.flagBytes"));
        back(4);
    }
}
