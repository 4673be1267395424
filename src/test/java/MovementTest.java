/*
 * Walks the player across level 2 from left to right, one movement per test, each test starting
 * where the previous one left him, hence the fixed name order. Keys go in through GameHost; until,
 * holdUntil, walkTo and turnRight wrap its waits and key holds, and num adds the Actor.player.
 * prefix. Heights follow the floor at y 199 with 20 pixels per tile, as the one-tile step at 179
 * and the three-tile block top at 139 show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 16: the player's movement on level 2, met from the left along the floor (y 199): a fatal trigger by the left wall
 * (x 25), a bare floor to jump along, a one-tile step at x 900, a block three tiles high (x 1040-1100, top y 139), a
 * ladder at x 1210 up to a high platform (y 99) with the key item and a rope point at its end over a pit (floor y 239)
 * with a moving platform (a step up, y 219), and a pool (x 1440-1520) with its water. Breath and health are the player's energy and flags.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovementTest {
    static final String P = "Actor.player.";
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_5 = 53, KEY_8 = 56, KEY_9 = 57;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(2);
    }

    @Test
    public void a_walksRightAndLeft() throws Exception {
        int x = num("posX");
        GameHost.hold(GameHost.RIGHT, 600);
        // The walk's stop is awaited after this check so that the next reading starts from a
        // standing player.
        assertTrue("4/6 walk (40) right", num("posX") > x + 30);
        until("the stop", () -> num("action") == 54);
        x = num("posX");
        GameHost.hold(GameHost.LEFT, 1500); // turns (59), then walks
        assertTrue("and left: " + num("posX"), num("posX") < x - 20 && GameHost.get(P + "facingLeft").equals(true));
    }

    @Test
    public void b_crouchesAndCrouchWalks() throws Exception {
        until("standing", () -> num("action") == 54);
        GameHost.press(KEY_8);
        until("the crouch (-3)", () -> num("action") == -3);
        int x = num("posX");
        GameHost.hold(GameHost.RIGHT, 600);
        assertTrue("crouch-walk (52) moves slower than the walk", num("posX") > x + 10 && num("posX") < x + 60);
    }

    @Test
    public void c_doubleTapOr9Rolls() throws Exception {
        until("crouching", () -> num("action") == -3);
        int x = num("posX");
        // Two 100 ms holds in a row make the double tap. The roll must end back in the crouch,
        // more than 50 pixels on.
        GameHost.hold(GameHost.RIGHT, 100);
        GameHost.hold(GameHost.RIGHT, 100);
        until("the roll (39)", () -> num("action") == 39);
        until("back in the crouch", () -> num("action") == -3);
        assertTrue("the roll goes forward", num("posX") > x + 50);
        GameHost.press(GameHost.UP); // stands up
        until("standing", () -> num("action") == 54);
        GameHost.press(KEY_9);
        until("9 rolls too", () -> num("action") == 39);
        until("ending in the crouch", () -> num("action") == -3);
        GameHost.press(GameHost.UP);
    }

    @Test
    public void d_jumpsForwardAndDiagonally() throws Exception {
        walkTo(80);
        GameHost.press(GameHost.LEFT); // faces left
        until("standing", () -> num("action") == 54 && GameHost.get(P + "facingLeft").equals(true));
        int x = num("posX");
        GameHost.press(KEY_3);
        // A posY under 170 means he is off the floor at 199, so the check waits for the jump
        // itself before reading the facing.
        until("in the air", () -> num("posY") < 170);
        assertEquals("3 jumps to the right whatever the facing", false, GameHost.get(P + "facingLeft"));
        until("landed", () -> num("action") == 54);
        assertTrue("a long way: " + x + " to " + num("posX"), num("posX") > x + 200);
        x = num("posX");
        GameHost.press(KEY_2);
        until("in the air", () -> num("posY") < 170);
        until("landed", () -> num("action") == 54);
        assertTrue("2 jumps forward: " + x + " to " + num("posX"), num("posX") > x + 200);
    }

    @Test
    public void e_stepsUpAOneTileStep() throws Exception {
        walkTo(700);
        // Reaching y 179 means one tile (20 pixels) above the floor. The step begins at x 900, so
        // a posX past 880 confirms he rose there.
        holdUntil(GameHost.RIGHT, "walking on, up the step (274)", () -> num("posY") == 179);
        assertTrue("on the step", num("posX") > 880);
    }

    @Test
    public void f_climbsOntoALedge() throws Exception {
        walkTo(1000);
        // The key stays down until the bump registers; the wait for 58 then lets the bump finish
        // before 2 starts the climb, which ends 60 pixels up at 139.
        holdUntil(GameHost.RIGHT, "bumping into the block (166)", () -> num("action") == 166);
        until("against it (58)", () -> num("action") == 58);
        GameHost.press(KEY_2);
        until("the ledge climb (62, 48)", () -> num("action") == 48);
        until("standing on the block", () -> num("action") == 54 && num("posY") == 139);
    }

    @Test
    public void g_hangsFromTheLedgeClimbsUpAndDrops() throws Exception {
        holdUntil(GameHost.RIGHT, "off the block's far side", () -> num("posY") == 199 && num("posX") > 1100);
        holdUntil(GameHost.LEFT, "back into the block", () -> num("action") == 166);
        until("against it", () -> num("action") == 58);
        GameHost.press(KEY_2);
        until("up on the block, at its right edge", () -> num("action") == 54 && num("posY") == 139);
        // He faces left after climbing from the right side, so he is turned right to face the edge
        // before crouching at it.
        turnRight(); // to the edge
        GameHost.press(KEY_8);
        until("the crouch", () -> num("action") == -3);
        GameHost.press(KEY_8);
        until("hanging from the ledge (46, -29)", () -> num("action") == -29);
        assertTrue("below the top", num("posY") > 139);
        GameHost.press(KEY_2);
        until("climbed up (47)", () -> num("action") == 54 && num("posY") == 139);
        turnRight();
        GameHost.press(KEY_8);
        until("the crouch", () -> num("action") == -3);
        GameHost.press(KEY_8);
        until("hanging", () -> num("action") == -29);
        GameHost.press(KEY_8);
        until("dropped to the floor", () -> num("posY") == 199 && num("action") != 31);
    }

    @Test
    public void h_climbsTheLadder() throws Exception {
        walkTo(1210);
        until("standing", () -> num("action") == 54 || num("action") == 86);
        GameHost.press(GameHost.UP);
        until("on the ladder (70, -8)", () -> num("action") == -8 && num("posX") == 1210);
        // Up to 12 presses, 300 ms apart, climb while he is below y 100. The platform top is 99,
        // five tiles above the floor.
        for (int i = 0; i < 12 && num("posY") > 100; i++) {
            GameHost.press(GameHost.UP);
            Thread.sleep(300);
        }
        until("off the top, standing", () -> num("action") == 54 && num("posY") == 99);
        walkTo(1300);
        assertEquals("on the high platform", 99, num("posY"));
    }

    @Test
    public void ha_takesTheRopeDownSwingsAndLetsGo() throws Exception {
        assertEquals("the key item (77) picked up on the platform", 1, ((int[][]) GameHost.get(P + "counters"))[4][0]);
        // Steps of 60 ms move only a few pixels, so he stops on the rope point rather than walking
        // past it.
        for (int i = 0; i < 20 && num("hitY") != 4; i++) GameHost.hold(GameHost.RIGHT, 60); // short steps to the rope point
        until("standing at the rope point", () -> num("action") == 54 && num("hitY") == 4);
        // 5 is pressed at most five times and only while he still stands, so no press lands once
        // the descent has started.
        for (int i = 0; i < 5 && num("action") == 54; i++) GameHost.press(KEY_5);
        // Hanging at y 219 is six tiles of 20 below the platform at 99 (99 + 120), one tile above
        // the pit floor at 239.
        until("down the rope (126, 127, 128) to hang (130) six tiles below it", () -> num("action") == 130 && num("posY") == 219);
        GameHost.press(GameHost.RIGHT);
        until("swinging (188, 187)", () -> num("action") == 188 || num("action") == 187);
        until("the swing dies down", () -> num("action") == 130);
        for (int i = 0; i < 5 && num("action") == 130; i++) GameHost.press(KEY_8);
        until("let go (133), fallen to the pit's floor", () -> num("action") == 54 && num("posY") == 239);
    }

    @Test
    public void hb_ridesTheMovingPlatform() throws Exception {
        String q = "Actor.sprites[5]."; // the platform (99) in the pit, its bar a step up from the pit's floor
        // Walking left in 60 ms steps until he stands at y 219, left of x 1290, brings him onto
        // the platform's bar.
        for (int i = 0; i < 30 && !(num("posY") == 219 && num("posX") < 1290); i++) GameHost.hold(GameHost.LEFT, 60);
        until("standing on it", () -> num("action") == 54);
        int x = num("posX");
        // 5 is repeated only while he stands and the platform has not set off (phase 0), with half
        // a second for each press to take effect.
        for (int i = 0; i < 5 && num("action") == 54 && GameHost.num(q + "phase") == 0; i++) {
            GameHost.press(KEY_5);
            Thread.sleep(500);
        }
        until("5 sets it going along its path (180)", () -> GameHost.num(q + "phase") == 1);
        until("at the path's end", () -> GameHost.num(q + "phase") == 0);
        assertEquals(1340, GameHost.num(q + "posX"));
        assertTrue("the player went with it: " + x + " to " + num("posX"), num("posX") == 1340 && num("posY") == 219);
    }

    @Test
    public void hc_ridesTheElevator() throws Exception {
        String q = "Actor.sprites[6]."; // the elevator (52) on the pit's floor, its path up to the stop at the high platform's height
        holdUntil(GameHost.RIGHT, "walked into it, taken (107)", () -> num("action") == 107);
        // Elevator phase 2 while the player is above y 200 shows it carrying him, before the
        // release at the high platform's height, 99.
        until("carried up", () -> GameHost.num(q + "phase") == 2 && num("posY") < 200);
        until("released at the top, standing on the stop", () -> num("action") == 54 && num("posY") == 99);
        assertEquals(1410, num("posX"));
    }

    static int num(String field) throws Exception {
        return GameHost.num(P + field);
    }

    @Test
    public void i_underWaterTheBreathRunsOutAndThePlayerDrowns() throws Exception {
        walkTo(1420); // off the high platform, down to the pool's edge
        // A posY greater than 199 puts him below floor level, in the pool.
        holdUntil(GameHost.RIGHT, "into the pool", () -> num("posY") > 199 && num("action") != 31);
        walkTo(1480);
        until("swimming (218, 216)", () -> num("action") == 216);
        // energy serves as the breath: it must start draining below 90 before any health is lost.
        until("the breath drains and the HUD shows it", () -> num("energy") > 0 && num("energy") < 90);
        assertEquals("health is whole", 100, num("flags"));
        until("the breath runs out and health falls", () -> num("energy") == 0 && num("flags") < 100);
        until("drowned: the death screen", () -> GameHost.num("Game.subState") == 3 && GameHost.num("Game.selectedIndex") >= 46);
        assertEquals(0, num("flags"));
        GameHost.press(KEY_5);
        // 5 on the death screen restarts play at the checkpoint, where the next test waits for
        // health to read 100.
        until("play again from the checkpoint", () -> GameHost.num("Game.gameState") == 7 && GameHost.num("Game.subState") == 1);
    }

    @Test
    public void j_aHazardKillsAtOnce() throws Exception {
        until("full health", () -> num("flags") == 100);
        // x 60 is near the left wall, so the held left walk reaches the trigger at x 25.
        walkTo(60);
        holdUntil(GameHost.LEFT, "the fatal trigger (code 49): health gone at once", () -> num("flags") == 0);
        until("the death screen", () -> GameHost.num("Game.subState") == 3);
    }

    /** Waits for the condition; on a time-out says where the player is. */
    static void until(String what, GameHost.Condition c) throws Exception {
        // The condition waited on is unchanged; only the failure message gains the player's
        // position, action and facing.
        try {
            GameHost.waitFor(what, c);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " at " + num("posX") + "," + num("posY") + " action " + num("action")
                    + (GameHost.get(P + "facingLeft").equals(true) ? " facing left" : " facing right"));
        }
    }

    /** Holds the key down until the condition holds. */
    static void holdUntil(int key, String what, GameHost.Condition c) throws Exception {
        // GameHost's private static key method is reached by reflection so that the press and the
        // release can be sent apart, with the wait in between.
        java.lang.reflect.Method m = GameHost.class.getDeclaredMethod("key", String.class, int.class);
        m.setAccessible(true);
        m.invoke(null, "keyPressed", key);
        try {
            until(what, c);
        } finally {
            // The release sits in finally, so a failed wait never leaves the key down for the
            // tests after it.
            m.invoke(null, "keyReleased", key);
        }
    }

    /** A short press of 6 turns the player to the right without a step. */
    static void turnRight() throws Exception {
        for (int i = 0; i < 5 && GameHost.get(P + "facingLeft").equals(true); i++) {
            GameHost.hold(GameHost.RIGHT, 100);
            Thread.sleep(300);
        }
        until("facing right, standing", () -> num("action") == 54 && GameHost.get(P + "facingLeft").equals(false));
    }

    static void walkTo(int x) throws Exception {
        // Takes steps of 80 ms toward x, at most 80 of them, stopping within 6 pixels. Nothing is
        // asserted, so callers check where he ended.
        for (int i = 0; i < 80 && Math.abs(num("posX") - x) > 6; i++) {
            GameHost.hold(num("posX") < x ? GameHost.RIGHT : GameHost.LEFT, 80);
        }
    }
}
