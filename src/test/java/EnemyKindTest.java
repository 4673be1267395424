/*
 * Walks level 4 into the room of each enemy kind and checks how that kind senses the player and
 * the harm it does. Every test first calls toRoom, which clears a failed-mission or death screen
 * with play again, restarts the level except on the very first visit, and goes through the hall
 * door and the room's door. Mode 2 on an enemy marks that it sees the player, the player's flags
 * hold his health, and his choiceCount 2 marks stance 2. The static fresh flag ties the tests
 * together, so they run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 34: the enemy kinds (Enemy params[0]) no other level places, on level 4 behind its right wall: a door by the
 * start (x 70) leads to a hall (x 1000), and a door in the hall (x 1040 + 40 i) to the room of each kind, met from its
 * door at the room's left end; the view locks to the map's 280 px columns, and each room starts at one. 9 waits (259)
 * facing it in the next view, its wide box reaching into the first; 3 (252) faces it from the next view; 1 patrols
 * 2720-2920, away from it and back; 2 (251) stands with its back to it; 4 (animation 60: 251) with its back to a plane
 * switch it overlaps, right of a stance-2 zone; 5, 7 and 8 patrol beyond a stance-2 zone, 5 and 7 (layer 70) with a
 * plane switch at the zone's left end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyKindTest {
    static final String PLAYER = "Actor.player.";
    static final int KEY_5 = 53;
    /** The rooms' doors, in the order of the hall's doors: kinds 9, 3, 1, 2, 4, 5, 7, 8. */
    static final int[] ROOM_DOOR = {1440, 2000, 2560, 3120, 3400, 3680, 3960, 4240};
    /**
     * True only until the first toRoom, because boot already leaves the player at the level's
     * start and no restart is needed.
     */
    static boolean fresh = true;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(4);
    }

    @Test
    public void a_kindNineWaitsUntilItAndThePlayerAreOnScreen() throws Exception {
        // Room 0 holds kind 9, at sprite slot 17.
        toRoom(0);
        String e = "Actor.sprites[17].";
        assertEquals("it starts waiting (259)", 259, num(e + "phase"));
        boolean waited = false;
        // He steps right in 60 ms holds, up to 60 of them, while the enemy stays in 259.
        for (int i = 0; i < 60 && num(e + "phase") == 259; i++) {
            GameHost.hold(GameHost.RIGHT, 60);
            // its box in view steps it, while its centre, facing him, is still off screen
            waited |= GameHost.get(e + "active").equals(true) && num(e + "phase") == 259 && num(e + "posX") > num("Game.cameraX") + 320;
        }
        // An enemy counts as off screen when its x lies right of cameraX + 320.
        assertTrue("stepped off screen it waits in 259", waited);
        assertTrue("it leaves 259 on screen", num(e + "phase") != 259 && num(e + "posX") <= num("Game.cameraX") + 320);
        GameHost.waitFor("facing him it sees him", () -> num(e + "mode") == 2);
    }

    @Test
    public void b_kindThreeWalksAtThePlayerAndCatchingHimFailsTheMission() throws Exception {
        // Room 1 holds kind 3, at sprite slot 20.
        toRoom(1);
        String e = "Actor.sprites[20].";
        assertEquals("it starts standing (252)", 252, num(e + "phase"));
        // Steps of 80 ms, up to 40 of them, until the enemy leaves 252.
        for (int i = 0; i < 40 && num(e + "phase") == 252; i++) {
            GameHost.hold(GameHost.RIGHT, 80);
        }
        assertEquals("facing him it sees him (253)", 253, num(e + "phase"));
        assertTrue("within a guard's sight (310)", num(e + "posX") - num(PLAYER + "posX") <= 310);
        // A velX of -512 moves it left, toward him.
        GameHost.waitFor("it walks at him (512)", () -> num(e + "velX") == -512);
        // subState 5 is the failed mission, shown with textId 69.
        GameHost.waitFor("catching him fails the mission", () -> num("Game.subState") == 5);
        assertEquals("spotted", 69, num("Game.textId"));
        // His health is still the full 100.
        assertEquals("with no range it never struck", 100, num(PLAYER + "flags"));
    }

    @Test
    public void c_kindOneSeesFartherRunsFasterAndAimsBeforeItsBlow() throws Exception {
        toRoom(2); // he stands at its door, 360 px from its path's far end
        String e = "Actor.sprites[23].";
        GameHost.waitFor("coming back it sees him", () -> num(e + "mode") == 2);
        // The distance is taken when mode 2 is first seen.
        int seen = num(e + "posX") - num(PLAYER + "posX");
        assertTrue("from beyond a guard's sight (310), within its own (400): " + seen, seen > 310 && seen <= 400);
        // Compare kind 3's -512.
        GameHost.waitFor("it runs at him (1800)", () -> num(e + "velX") == -1800);
        int hp = num(PLAYER + "flags");
        // The array lets the lambda keep the largest distance read while the enemy aims (phase 90,
        // action 12).
        int[] aimed = {0};
        GameHost.waitFor("its blow", () -> {
            if (num(e + "phase") == 90 && num(e + "action") == 12) aimed[0] = Math.max(aimed[0], num(e + "distance"));
            return num(PLAYER + "flags") < hp;
        });
        assertEquals("face to face its blow takes 10", 10, hp - num(PLAYER + "flags"));
        // 18 rather than 20 allows for reads missing the last frames of the aim.
        assertTrue("in reach it aimed (12) 20 frames first: " + aimed[0], aimed[0] >= 18);
        assertTrue("from its range (100)", num(e + "posX") - num(PLAYER + "posX") <= 100);
    }

    @Test
    public void d_kindTwoSeesAllRoundWithinNinety() throws Exception {
        // Room 3 holds kind 2, at sprite slot 26.
        toRoom(3);
        String e = "Actor.sprites[26].";
        assertEquals("it starts standing (251)", 251, num(e + "phase"));
        int unseen = 0;
        // While it has not seen him, each step asserts it still faces right, away from him, and
        // notes the gap before stepping.
        for (int i = 0; i < 60 && num(e + "mode") == 0; i++) {
            assertEquals("its back to him", false, GameHost.get(e + "facingLeft"));
            unseen = num(e + "posX") - num(PLAYER + "posX");
            GameHost.hold(GameHost.RIGHT, 60);
        }
        int seen = num(e + "posX") - num(PLAYER + "posX");
        assertEquals("it sees him behind it (combat)", 2, num(e + "mode"));
        // The gap before the last step must exceed the one where it saw him, which must be 90 or
        // less.
        assertTrue("unseen at " + unseen + ", seen within 90: " + seen, unseen > seen && seen <= 90);
        EnemyTest.blow("turned to him, its blow takes 10", 10);
    }

    @Test
    public void e_kindFourSeesThePlayerAtTheSwitchBehindItAndStrikesForty() throws Exception {
        // Room 4 holds kind 4, at sprite slot 31.
        toRoom(4);
        String e = "Actor.sprites[31].";
        assertEquals("its animation 60", 60, num(e + "action"));
        assertEquals("starts it in 251", 251, num(e + "phase"));
        toStanceTwo();
        GameHost.waitFor("in stance 2 at the switch it overlaps, its back to him, it sees him and watches (258)", () -> num(e + "phase") == 258);
        // introDone turning true is taken as the alarm.
        GameHost.waitFor("watching him ends in the alarm", () -> GameHost.get("Game.introDone").equals(true));
        // Stepping left out of the zone ends stance 2, so the blow lands out of it.
        for (int i = 0; i < 20 && num(PLAYER + "choiceCount") == 2; i++) {
            GameHost.hold(GameHost.LEFT, 80);
        }
        EnemyTest.blow("out of stance 2 in the alarm, its blow takes 40", 40);
    }

    @Test
    public void f_kindsFiveSevenAndEightKillAPlayerInStanceTwoAtOneBlow() throws Exception {
        killedInStanceTwo(7, "Actor.sprites[45].", false); // 8, off layer 70: on his plane on the floor
        killedInStanceTwo(5, "Actor.sprites[36].", true); // 5 and 7, on layer 70: on his plane on the switch (1)
        // Room 6 is kind 7's, by the order of ROOM_DOOR.
        killedInStanceTwo(6, "Actor.sprites[41].", true);
    }

    /**
     * Kills the player in stance 2 in the given room; when up is set, he first climbs to plane 1
     * at the switch so that he shares the enemy's plane.
     */
    static void killedInStanceTwo(int room, String e, boolean up) throws Exception {
        toRoom(room);
        toStanceTwo();
        if (up) {
            // Up to 5 presses of UP, each followed by 1 s of polling for plane 1.
            for (int i = 0; i < 5 && num(PLAYER + "mode") != 1; i++) {
                GameHost.press(GameHost.UP);
                for (int t = 0; t < 20 && num(PLAYER + "mode") != 1; t++) Thread.sleep(50);
            }
            assertEquals("up at the switch: plane 1", 1, num(PLAYER + "mode"));
        }
        int[] last = {num(PLAYER + "flags"), 0, 0, 0}; // health, health before the last blow, stance then, 258 seen
        try {
            GameHost.waitFor("it walks up to him and strikes", () -> {
                int hp = num(PLAYER + "flags");
                // On a drop in health, the health before it is kept. Otherwise the stance is
                // recorded, so last[2] is his stance just before the killing blow.
                if (hp < last[0]) {
                    last[1] = last[0];
                } else {
                    last[2] = num(PLAYER + "choiceCount");
                }
                // Phase 258 is latched, since the enemy may leave it before he dies.
                last[3] |= num(e + "phase") == 258 ? 1 : 0;
                last[0] = hp;
                return hp <= 0;
            });
        } catch (AssertionError x) {
            // The timeout is rethrown with the enemy's and player's state appended.
            throw new AssertionError(x.getMessage() + ": " + num(e + "posX") + " " + num(e + "phase") + " " + num(e + "mode") + ", he at " + num(PLAYER + "posX")
                + " " + num(PLAYER + "action") + " " + num(PLAYER + "choiceCount") + " " + num(PLAYER + "mode") + " " + num(PLAYER + "flags") + " " + last[3]);
        }
        assertEquals("it watched him (258)", 1, last[3]);
        assertEquals("he was in stance 2", 2, last[2]);
        // More than 20 health before the last blow shows that one blow took it all.
        assertTrue("one blow took all his health (" + last[1] + ")", last[1] > 20);
    }

    /** Walks right into the room's stance-2 zone. */
    static void toStanceTwo() throws Exception {
        // Steps of 80 ms, up to 40 of them, until choiceCount reads 2.
        for (int i = 0; i < 40 && num(PLAYER + "choiceCount") != 2; i++) {
            GameHost.hold(GameHost.RIGHT, 80);
        }
        GameHost.waitFor("stance 2 (50)", () -> num(PLAYER + "action") == 50);
    }

    /** From anywhere on level 4, the level played again from its start, through the doors to the room. */
    static void toRoom(int i) throws Exception {
        if (num("Game.subState") != 1) { // the mission failed or he died: play again
            // On the death screen, this waits for selectedIndex 46 so that the 5 press is read.
            GameHost.waitFor("the screen's keys", () -> num("Game.subState") != 3 || num("Game.selectedIndex") >= 46);
            GameHost.press(KEY_5);
            GameHost.waitFor("play again", () -> num("Game.gameState") == 7 && num("Game.subState") == 1);
        }
        if (!fresh) EnemyTest.restart();
        fresh = false;
        // The door by the start leads to the hall at 1000.
        throughDoor(1000);
        // The hall's doors are 40 px apart; for example, room 2's door is at 1120.
        EnemyTest.walkTo(1040 + 40 * i);
        throughDoor(ROOM_DOOR[i]);
    }

    static void throughDoor(int x) throws Exception {
        GameHost.waitFor("standing", () -> num(PLAYER + "action") == 54);
        // Up to three UP presses, each followed by up to 2 s of polling for the door's x.
        for (int i = 0; i < 3 && num(PLAYER + "posX") != x; i++) {
            GameHost.press(GameHost.UP); // a press on a frame that does not read the keys is lost
            for (int t = 0; t < 40 && num(PLAYER + "posX") != x; t++) Thread.sleep(50);
        }
        GameHost.waitFor("through the door to " + x, () -> num(PLAYER + "posX") == x);
        // Waits to stand again, so the next walk or wait starts from rest.
        GameHost.waitFor("standing", () -> num(PLAYER + "action") == 54);
    }

    static int num(String path) throws Exception {
        return GameHost.num(path);
    }

}
