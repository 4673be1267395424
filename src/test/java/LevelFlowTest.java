/*
 * Plays level 0 on the second difficulty through its checkpoint, a death, both pause restarts and
 * its exit, then levels 6, 8 and 4 for the timer, ending and alarm cases. The tests run in name
 * order in one session. Each test relies on the level and screen the previous one left, and some
 * start from the state an earlier failure left. The save is checked through the MIDP record store
 * as well as in memory. The static unlocked remembers that the level code has been typed, because
 * typing it again toggles it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 15: a level played to its end. The shipped levels hold a checkpoint at x 200 and the exit at x 540 (on level 8
 * 1960 and 2300, right of the start at 1819: see DogBossTest); level 0
 * a fatal trigger on the step by the left wall, level 6 a timer trigger by the start; level 4 (see EnemyTest) a
 * locker at x 380, guards, a camera at x 820 and weapon 5's ammo under it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {
    /**
     * CHECKPOINT is the sprite slot whose acted flag shows whether the checkpoint has been taken.
     */
    static final int KEY_0 = 48, KEY_2 = 50, KEY_5 = 53, CHECKPOINT = 2;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.waitFor("the sound prompt", () -> num("Game.gameState") == 3 && num("Game.nextScreen") == 0);
        // Row 0 of the sound prompt is the answer that turns music on. flagBytes[54] being 0 is
        // then checked as music on.
        GameHost.cursorTo(GameHost.DOWN, 0); // yes: the music plays
        GameHost.toMainMenu(GameHost.SELECT);
        assertEquals("music on", 0, ((byte[]) GameHost.get("Game.flagBytes"))[54]);
    }

    static int num(String path) throws Exception {
        return GameHost.num(path);
    }

    /** The save as the record store holds it. */
    static byte[] stored() throws Exception {
        // false means the store is not created if it is missing, so a run without a save fails
        // here. Record ids start at 1, so getRecord(1) is the first record.
        RecordStore store = RecordStore.openRecordStore("/SC5.save", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int playerX() throws Exception {
        return num("Actor.player.posX");
    }

    /** Walks right until the player passes x. */
    static void walkRightTo(int x) throws Exception {
        // Stops after 20 holds (6 s) or once play ends, for example at the results, so that keys
        // do not spill into the next screen.
        for (int i = 0; i < 20 && playerX() < x && num("Game.subState") == 1; i++) {
            GameHost.hold(GameHost.RIGHT, 300);
        }
    }

    /** Walks to the step by the left wall and climbs it onto the fatal trigger: the death screen. */
    static void dieOnTheStep() throws Exception {
        // Three seconds of LEFT is taken as enough to reach the wall, and key 2 then climbs the
        // step.
        GameHost.hold(GameHost.LEFT, 3000);
        GameHost.press(KEY_2);
        GameHost.waitFor("the death screen", () -> num("Game.subState") == 3 && num("Game.selectedIndex") >= 46);
    }

    /**
     * The cursor moves down from the first row. Row 0 resumes, row 1 restarts from the checkpoint
     * and row 2 restarts the level.
     */
    static void pauseRow(int row) throws Exception {
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("the pause menu", () -> num("Game.gameState") == 8 && num("Game.nextScreen") == 19);
        GameHost.cursorTo(GameHost.DOWN, row);
        GameHost.press(GameHost.SELECT);
    }

    /**
     * Shared by every test that calls playLevel, so the code is typed only once in the session.
     */
    static boolean unlocked;

    /** From the main menu through the level select (opened by the code 1937, typed once: it toggles) to play on level n. */
    static void playLevel(int n) throws Exception {
        Thread.sleep(1000); // the menu rows slide in
        if (!unlocked) {
            for (int k : new int[] {'1', '9', '3', '7', '#'}) GameHost.press(k);
            unlocked = true;
        }
        GameHost.selectLevel(n);
    }

    @Test
    public void a_loadShowsTheBriefingAndAnyKeyStartsPlay() throws Exception {
        GameHost.cursorTo(GameHost.UP, 1);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the difficulty menu", () -> num("Game.nextScreen") == 6);
        GameHost.cursorTo(GameHost.DOWN, 1); // the second difficulty: its end unlocks the third
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the load", () -> num("Game.gameState") == 6);
        // The walk-in is checked before the pair reaches x 160.
        assertTrue("the pair walks in from the right", num("Game.introX") > 160);
        // The two portraits sit at consecutive frame indexes. For example, introCharacter 1 gives
        // frames 99 and 100.
        int portrait = 97 + 2 * num("Game.introCharacter");
        GameHost.waitFor("the pair faces each other", () -> num("Game.introX") == 160 && num("Game.gameRunning") >= 100);
        int[] played = (int[]) GameHost.get("Game.sprites[8].currentFrames");
        // The array reference taken above is polled, and an entry above 0 is taken to mean its
        // frame has been played.
        GameHost.waitFor("the second portrait", () -> played[portrait + 1] > 0);
        assertTrue("the first portrait played", played[portrait] > 0);
        GameHost.startPlay();
        // The level starts the player at x 59, and e_ checks the same value after a restart.
        assertEquals("the player at the start", 59, playerX());
    }

    @Test
    public void b_checkpointSnapshotsTheLevel() throws Exception {
        walkRightTo(230);
        assertTrue("the checkpoint fired", (Boolean) GameHost.get("Actor.sprites[" + CHECKPOINT + "].acted"));
        int[][] commands = (int[][]) GameHost.get("Game.commandTable");
        boolean text = false;
        // Every command row is checked and the results are ORed, so any matching row passes
        // wherever it sits in the table.
        for (int[] c : commands) text |= c[0] == 14 && c[1] == 67;
        assertTrue("its text is queued", text);
    }

    @Test
    public void c_deathRetriesFromTheCheckpoint() throws Exception {
        // The retry count is read before dying, so exactly one added retry can be checked.
        int retries = ((int[][]) GameHost.get("Game.levelStats"))[8][0];
        dieOnTheStep();
        // On the death screen, 5 retries from the checkpoint; h_ shows the right soft key quitting
        // instead.
        GameHost.press(KEY_5);
        GameHost.waitFor("play again", () -> num("Game.gameState") == 7 && num("Game.subState") == 1);
        assertTrue("back at the checkpoint", playerX() > 150 && playerX() < 230);
        assertTrue("the checkpoint stays taken", (Boolean) GameHost.get("Actor.sprites[" + CHECKPOINT + "].acted"));
        assertEquals("a retry counted", retries + 1, ((int[][]) GameHost.get("Game.levelStats"))[8][0]);
    }

    @Test
    public void d_pauseRestartsFromTheCheckpoint() throws Exception {
        // c_ left him at the checkpoint, so this position is where the restart should return him.
        int x = playerX();
        GameHost.hold(GameHost.RIGHT, 1000);
        assertTrue(playerX() > x + 50);
        pauseRow(1);
        GameHost.waitFor("play again", () -> num("Game.gameState") == 7 && num("Game.subState") == 1);
        assertEquals("back at the checkpoint", x, playerX());
    }

    @Test
    public void e_pauseRestartsTheLevel() throws Exception {
        pauseRow(2);
        // Restarting the whole level goes through the load and briefing again, so startPlay is
        // needed.
        GameHost.startPlay();
        assertEquals("the level", 0, num("Game.currentLevel"));
        assertEquals("the player at the start", 59, playerX());
        assertEquals("the checkpoint not yet taken", false, GameHost.get("Actor.sprites[" + CHECKPOINT + "].acted"));
    }

    @Test
    public void f_exitShowsTheResultsAndLoadsTheNextLevel() throws Exception {
        // 560 is past the level 0 exit at 540.
        walkRightTo(560);
        GameHost.waitFor("the results", () -> num("Game.subState") == 6 && num("Game.selectedIndex") > 0);
        assertEquals("the results music", 5, num("Game.backupScreen"));
        GameHost.press(KEY_5);
        // selectedIndex reaching 216 is taken as every results line being shown.
        GameHost.waitFor("every line shown", () -> num("Game.selectedIndex") == 216);
        assertEquals("a new best: its medal is drawn", true, GameHost.get("Game.newBest"));
        byte[] save = stored();
        assertTrue("a medal saved for level 0 on the second difficulty", save[1] > 0);
        // Bytes 102 and 103 form a big-endian 16-bit score. For example, 0x01 and 0x2C give 300.
        // Masking with 0xFF stops a negative byte from sign-extending.
        assertTrue("the best score saved", ((save[102] & 0xFF) << 8 | save[103] & 0xFF) > 0);
        assertEquals("level 1 opened", 2, save[45]);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the next level loads", () -> num("Game.gameState") == 6);
        assertEquals(1, num("Game.currentLevel"));
        GameHost.startPlay();
        // Ends on the main menu, where g_ types the level code.
        GameHost.quitToMenu();
    }

    @Test
    public void g_timeRunningOutFailsTheMission() throws Exception {
        playLevel(6);
        walkRightTo(230);
        // The limit is read after the walk past the checkpoint.
        assertEquals("the time limit", 10, num("Game.timeLimit"));
        GameHost.waitFor("mission failed", () -> num("Game.subState") == 5);
        assertEquals("the time text", 70, num("Game.textId"));
        GameHost.press(KEY_5);
        GameHost.waitFor("play again", () -> num("Game.subState") == 1);
        assertTrue("back at the checkpoint", playerX() > 150 && playerX() < 230);
        // Retrying from the checkpoint keeps the same limit of 10.
        assertEquals("the time limit stays", 10, num("Game.timeLimit"));
    }

    @Test
    public void h_deathRightSoftKeyQuitsToTheMenus() throws Exception {
        dieOnTheStep();
        // The right soft key on the death screen leaves for the main menu, not a retry.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the main menu", () -> num("Game.gameState") == 3 && num("Game.nextScreen") == 4);
    }

    @Test
    public void i_lastLevelEndsWithTheEndScreens() throws Exception {
        playLevel(8);
        // past its 26 collectibles: 5 closes each one's note
        for (int i = 0; i < 80 && num("Game.subState") == 1; i++) {
            if (num("Game.phase") == 3) GameHost.press(KEY_5);
            GameHost.hold(GameHost.RIGHT, 300);
        }
        GameHost.waitFor("the results", () -> num("Game.subState") == 6 && num("Game.selectedIndex") > 0);
        GameHost.press(KEY_5);
        GameHost.waitFor("every line shown", () -> num("Game.selectedIndex") == 216);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the post-level menu", () -> num("Game.gameState") == 13);
        // With all 26 items collected, the post-level menu opens on screen 25. stored()[50] then
        // holds the same count.
        assertEquals("26 items: the bonus", 25, num("Game.nextScreen"));
        assertEquals("and saved", 26, stored()[50]);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("the next screen", () -> num("Game.nextScreen") != 25);
        // The next left soft press moves from the bonus screen to screen 16. stored()[47] becomes
        // 2.
        assertEquals("the next difficulty unlocked", 16, num("Game.nextScreen"));
        assertEquals("and saved", 2, stored()[47]);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("the end screen", () -> num("Game.nextScreen") == 15);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("the main menu", () -> num("Game.nextScreen") == 4);
    }

    @Test
    public void j_theCameraSeesThroughTheDisguiseAndFailsTheMission() throws Exception {
        playLevel(4);
        EnemyTest.walkTo(380);
        GameHost.waitFor("standing", () -> num("Actor.player.action") == 54);
        GameHost.press(KEY_2);
        // Key 2 at the locker at 380 puts him inside; he must wait for the locker to close before
        // he can leave.
        GameHost.waitFor("in the locker (94)", () -> num("Actor.player.action") == 94);
        GameHost.waitFor("the locker closed", () -> num("Actor.sprites[4].action") == 0);
        // Up to three presses of 2, each followed by up to 1 s of watching for the action to
        // change.
        for (int i = 0; i < 3 && num("Actor.player.action") == 94; i++) {
            GameHost.press(KEY_2);
            for (int t = 0; t < 20 && num("Actor.player.action") == 94; t++) Thread.sleep(50);
        }
        GameHost.waitFor("out again", () -> num("Actor.player.action") == 54);
        assertEquals("the locker changed the clothes", true, GameHost.get("Actor.player.disguised"));
        EnemyTest.walkTo(840); // the guards do not see the disguise
        // Subsystem state 5 is the failed mission, and textId 69 names the camera as the cause.
        GameHost.waitFor("the ray fills the alarm meter: spotted", () -> num("Game.subState") == 5);
        assertEquals("the spotted text", 69, num("Game.textId"));
        GameHost.press(KEY_5);
        GameHost.waitFor("play again", () -> num("Game.subState") == 1);
        assertTrue("back at the checkpoint", playerX() > 150 && playerX() < 230);
    }

    @Test
    public void k_aRoundSpentInEachOfFiveAlarmsFailsTheMission() throws Exception {
        // Both guards are taken down first, so the camera's alarms are the only ones raised.
        EnemyTest.downBoth();
        for (int alarm = 1; num("Game.subState") == 1; alarm++) {
            // alarmsLeft starts at 5, so alarm n expects 6 − n before it and 5 − n after. For
            // example, alarm 1 expects 5 left, then 4.
            assertEquals("alarms left", 6 - alarm, num("Game.alarmsLeft"));
            EnemyTest.walkTo(880); // the ammo for weapon 5 (taken) under the camera
            GameHost.waitFor("the camera's alarm", () -> num("Game.dropCount") > 0);
            // Key 0 is pressed until the action is 0, with up to five tries because a press can be
            // lost.
            for (int i = 0; i < 5 && num("Actor.player.action") != 0; i++) {
                GameHost.press(KEY_0); // the stop's frame now and then swallows a press
                for (int t = 0; t < 20 && num("Actor.player.action") != 0; t++) Thread.sleep(50);
            }
            // rounds is the array held in counters[5]. The loop below polls it directly and
            // assumes the game updates this same array.
            int[] rounds = ((int[][]) GameHost.get("Actor.player.counters"))[5];
            int left = rounds[0];
            for (int i = 0; i < 3 && rounds[0] == left; i++) {
                GameHost.press(KEY_5);
                for (int t = 0; t < 20 && rounds[0] == left; t++) Thread.sleep(50);
            }
            assertTrue("a round spent in the alarm", rounds[0] < left && num("Game.dropCount") > 0);
            int after = 5 - alarm;
            GameHost.waitFor("counted", () -> num("Game.alarmsLeft") == after);
            // The fifth alarm is not walked out of; the mission is expected to fail from it.
            if (alarm == 5) break;
            GameHost.press(KEY_0);
            GameHost.waitFor("the weapon put away", () -> num("Actor.player.action") == 54);
            // Walking back to 680, away from the camera, lets dropCount fall to 0 before the next
            // alarm.
            EnemyTest.walkTo(680);
            GameHost.waitFor("the alarm over", () -> num("Game.dropCount") == 0);
        }
        GameHost.waitFor("the fifth alarm fails the mission", () -> num("Game.subState") == 5);
        assertEquals("the too-many-alarms text", 91, num("Game.textId"));
        GameHost.press(KEY_5);
        GameHost.waitFor("play again", () -> num("Game.subState") == 1);
        // A retry resets the count to 5.
        assertEquals("the count starts again", 5, num("Game.alarmsLeft"));
    }
}
