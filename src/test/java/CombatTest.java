import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 17 on level 1: ammo for weapons 6 and 5 by the start, a hiding place at x 110, guards at 170 and 420 with their
 * backs to the player, the enemy patrolling the platform above. The tests go on from where the last one left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static final String PLAYER = "Actor.player.", LOCKER = "Actor.sprites[1].", GUARD = "Actor.sprites[2].",
            SECOND = "Actor.sprites[5].", UPPER = "Actor.sprites[6].";
    static final int KEY_0 = 48, KEY_2 = 50, KEY_5 = 53, KEY_8 = 56, HASH = 35;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(1);
    }

    @Test
    public void a_twoHidesInTheLockerAndTwoLeavesIt() throws Exception {
        walkTo(110);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        GameHost.press(KEY_2);
        GameHost.waitFor("hidden (94)", () -> GameHost.num(PLAYER + "action") == 94);
        assertEquals("the hidden player is drawn behind the scenery", 1, GameHost.num(PLAYER + "mode"));
        GameHost.waitFor("the locker closed", () -> GameHost.num(LOCKER + "action") == 0);
        GameHost.press(KEY_2);
        GameHost.waitFor("out again (95, then 54)", () -> GameHost.num(PLAYER + "action") == 54);
        assertEquals("drawn in front again", 2, GameHost.num(PLAYER + "mode"));
    }

    @Test
    public void b_hashCyclesTheWeaponsAndFiveShootsTheGuard() throws Exception {
        walkTo(60);
        walkTo(100); // facing right, at the guard
        int[][] c = counters();
        assertEquals("the loadout's weapon 1", 10, c[1][0]);
        assertEquals("weapon 6 picked up", 30, c[6][0]);
        assertEquals("weapon 5 picked up, and taken", 8, c[5][0]);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        for (int w : new int[] {6, 1, 5}) {
            int before = GameHost.num(PLAYER + "weaponIndex");
            for (int i = 0; i < 3 && GameHost.num(PLAYER + "weaponIndex") == before; i++) {
                GameHost.press(HASH); // a press on the frame a step ends is not read
            }
            assertEquals("# cycles 1 -> 5 -> 6 " + GameHost.num(PLAYER + "action") + " " + GameHost.num("Game.phase") + " " + GameHost.get(PLAYER + "attacking2"), w, GameHost.num(PLAYER + "weaponIndex"));
        }
        GameHost.press(KEY_0);
        GameHost.waitFor("the weapon drawn (0)", () -> GameHost.num(PLAYER + "action") == 0);
        GameHost.hold(KEY_2, 1500);
        assertEquals("up aims to 30 degrees at most", 30, GameHost.num(PLAYER + "aimAngle"));
        GameHost.hold(KEY_8, 2500);
        assertEquals("down aims to 150 at most", 150, GameHost.num(PLAYER + "aimAngle"));
        GameHost.press(KEY_0);
        GameHost.waitFor("the weapon put away", () -> GameHost.num(PLAYER + "action") == 54);
        GameHost.press(KEY_0);
        GameHost.waitFor("drawn again, level on the guard", () -> GameHost.num(PLAYER + "action") == 0);
        assertEquals("level", 90, GameHost.num(PLAYER + "aimAngle"));
        GameHost.press(KEY_5);
        System.out.println("DBG " + GameHost.get(PLAYER + "facingLeft") + " " + GameHost.num(PLAYER + "posX") + " " + GameHost.num(PLAYER + "dragStartY") + " " + GameHost.num(PLAYER + "dragDeltaX") + " " + GameHost.num(PLAYER + "dragDeltaY") + " " + (GameHost.num(PLAYER + "savedW") >> 8) + " " + (GameHost.num(PLAYER + "endTick") >> 8) + " " + GameHost.num("Game.scrollY") + " " + GameHost.num("Game.cameraX") + " " + GameHost.num(GUARD + "animIndex") + " " + GameHost.num(GUARD + "posX") + " " + GameHost.num(GUARD + "state"));
        GameHost.waitFor("the guard is hit", () -> GameHost.num(GUARD + "phase") == 70);
        assertEquals("one round spent", 7, counters()[5][0]);
        GameHost.waitFor("the enemy above is alerted", () -> GameHost.num(UPPER + "mode") == 1);
        GameHost.press(KEY_0);
        GameHost.waitFor("the weapon put away", () -> GameHost.num(PLAYER + "action") == 54);
    }

    @Test
    public void c_fiveWithTheGuardBehindTakesItDownSilently() throws Exception {
        walkTo(410);
        GameHost.press(GameHost.LEFT);
        GameHost.waitFor("the turn", () -> GameHost.num(PLAYER + "action") == 54 && GameHost.get(PLAYER + "facingLeft").equals(true));
        GameHost.press(KEY_5);
        GameHost.waitFor("the silent takedown (113)", () -> GameHost.num(PLAYER + "action") == 113);
        GameHost.waitFor("the guard goes down", () -> GameHost.num(SECOND + "phase") == 70);
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
    }

    static void walkTo(int x) throws Exception {
        EnemyTest.walkTo(x);
    }

    static int[][] counters() throws Exception {
        return (int[][]) GameHost.get("Actor.player.counters");
    }

    static boolean canTarget(String enemy) throws Exception {
        Object e = GameHost.get(enemy.substring(0, enemy.length() - 1));
        java.lang.reflect.Method m = e.getClass().getDeclaredMethod("canTarget", GameHost.get("Actor.player").getClass());
        m.setAccessible(true);
        return (Boolean) m.invoke(e, GameHost.get("Actor.player"));
    }
}
