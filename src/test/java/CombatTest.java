import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 17 on level 1: a locker at x 110, a guard at 170 with its back to the player, ammo for weapons 6 and 5 under it,
 * the enemy patrolling the platform above.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static final String PLAYER = "Actor.player.", LOCKER = "Actor.sprites[1].", GUARD = "Actor.sprites[2].",
            UPPER = "Actor.sprites[5].";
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
        EnemyTest.restart();
    }

    @Test
    public void b_hashCyclesTheWeaponsAndFiveShootsTheGuard() throws Exception {
        walkTo(150);
        int[][] c = counters();
        assertEquals("the loadout's weapon 1", 10, c[1][0]);
        assertEquals("weapon 6 picked up", 30, c[6][0]);
        assertEquals("weapon 5 picked up, and taken", 8, c[5][0]);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        for (int w : new int[] {6, 1, 5}) {
            GameHost.press(HASH);
            assertEquals("# cycles 1 -> 5 -> 6", w, GameHost.num(PLAYER + "weaponIndex"));
        }
        GameHost.press(KEY_0);
        GameHost.waitFor("the weapon drawn (0)", () -> GameHost.num(PLAYER + "action") == 0);
        GameHost.hold(KEY_2, 1500);
        assertEquals("up aims to 30 degrees at most", 30, GameHost.num(PLAYER + "aimAngle"));
        GameHost.hold(KEY_8, 2500);
        assertEquals("down aims to 150 at most", 150, GameHost.num(PLAYER + "aimAngle"));
        GameHost.hold(KEY_2, 130); // back towards level, on the guard
        GameHost.waitFor("aim level", () -> {
            if (GameHost.num(PLAYER + "aimAngle") > 94) GameHost.hold(KEY_2, 30);
            return GameHost.num(PLAYER + "aimAngle") <= 94;
        });
        GameHost.press(KEY_5);
        GameHost.waitFor("the guard is hit", () -> GameHost.num(GUARD + "phase") == 70);
        assertEquals("one round spent", 7, counters()[5][0]);
        EnemyTest.restart();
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
