/*
 * Plays level 3 and then level 7 through GameHost key presses, checking item counters, gadget
 * selection, both terminal puzzles, a door, a switch, a hook and a crate. The tests run in name
 * order in one booted session and build on each other. a_ collects the items that b_ and c_ use,
 * the player keeps walking right from one test to the next, and g_ ends on the mission failed
 * screen that h_ leaves through toLevel7. The puzzles' own fields are read from the canvas object
 * by reflection through game and gameNum. setGame writes a static Game field to set up a starting
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 18 on level 3: pickups along the floor, the gadgets on *, and the terminals' two puzzles solved and failed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GadgetTest {
    /**
     * These are the character codes of '4', '5', '6' and '*'. The tests walk left with 4 and right
     * with 6.
     */
    static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, STAR = 42;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(3);
    }

    /** A field of the game's canvas (the puzzles keep theirs there). */
    static Object game(String name) throws Exception {
        // getDeclaredField finds only fields declared on the canvas's own class, not inherited
        // ones. setAccessible lets private fields be read.
        java.lang.reflect.Field f = GameHost.canvas().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameHost.canvas());
    }

    static int gameNum(String name) throws Exception {
        // The cast to Integer throws ClassCastException for a field that does not hold an Integer,
        // and unboxing throws NullPointerException for a null one.
        return (Integer) game(name);
    }

    /** Sets a static field of Game (a state the test starts from). */
    static void setGame(String name, Object value) throws Exception {
        // Game is loaded through GameHost's class loader, so the field being set is the running
        // game's. null is the target because the field is static.
        java.lang.reflect.Field f = Class.forName("Game", true, GameHost.loader).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int[][] counters() throws Exception {
        // counters is indexed by slot first. Entry 0 is the count the tests check, and b_ reads
        // entry 3 of slot 3 as the throwable's sprite index.
        return (int[][]) GameHost.get("Actor.player.counters");
    }

    /** Walks right until the player reaches x, or a collectible's note stops him. */
    static void walkTo(int x) throws Exception {
        // There are at most 40 holds of 200 ms. Game.phase 3, the collectible's note, stops the
        // walk so the caller can dismiss it with 5.
        for (int i = 0; i < 40 && GameHost.num("Actor.player.posX") < x && GameHost.num("Game.phase") != 3; i++) {
            GameHost.hold(KEY_6, 200);
        }
        Thread.sleep(800); // the step ends before the next key is read
    }

    @Test
    public void a_pickupsAddTheItems() throws Exception {
        // Ammo is set to 95 before walking, so the pickup would take it past 99 and the cap can be
        // checked.
        counters()[1][0] = 95;
        walkTo(330);
        int[][] c = counters();
        assertEquals("the throwable", 1, c[3][0]);
        assertEquals("the camera", 1, c[9][0]);
        assertEquals("the key", 1, c[4][0]);
        assertEquals("the pulse charge", 1, c[8][0]);
        assertEquals("ammo is capped at 99", 99, c[1][0]);
        assertEquals("two intel", 2, GameHost.num("Game.bonusCount"));
        assertEquals("the first collectible", 1, GameHost.num("Game.collectedCount"));
        assertEquals("its note waits for 5", 3, GameHost.num("Game.phase"));
        // Pressing 5 dismisses the note, so walking can go on.
        GameHost.press(KEY_5);
        walkTo(390);
        assertEquals("the second collectible", 2, GameHost.num("Game.collectedCount"));
        int placed = 0;
        // Every sprite whose state is 46 is counted, and that count must equal itemCounts[3].
        for (int i = 0; i < GameHost.num("Actor.count"); i++) {
            if (GameHost.num("Actor.sprites[" + i + "].state") == 46) placed++;
        }
        assertEquals("the records' item total is the level's", placed, ((int[]) GameHost.get("GameTables.itemCounts"))[3]);
    }

    @Test
    public void b_starCyclesTheGadgetsAndTheThrowDrawsTheEnemy() throws Exception {
        // The throwable's sprite index is read before any press.
        int throwable = counters()[3][3];
        // Each * press moves on to the next slot: 3, then 9, then 8, then none.
        GameHost.press(STAR);
        assertEquals("slot 3", 3, GameHost.num("Actor.player.activeItemSlot"));
        assertEquals("aiming", 120, GameHost.num("Actor.player.action"));
        assertEquals("the throwable shows its trajectory", 4, GameHost.num("Actor.sprites[" + throwable + "].phase"));
        GameHost.press(STAR);
        assertEquals("slot 9", 9, GameHost.num("Actor.player.activeItemSlot"));
        GameHost.press(STAR);
        assertEquals("slot 8", 8, GameHost.num("Actor.player.activeItemSlot"));
        GameHost.press(STAR);
        assertEquals("no gadget", 0, GameHost.num("Actor.player.activeItemSlot"));

        // * selects slot 3 again, and 5 throws.
        GameHost.press(STAR);
        GameHost.press(KEY_5);
        GameHost.waitFor("the throwable lands", () -> GameHost.num("Actor.sprites[" + throwable + "].phase") == 3);
        assertEquals("thrown", 0, counters()[3][0]);
        // Sprite 15's phase 80 is the go-to-the-noise phase that EnemyTest also waits for.
        assertEquals("the enemy goes to the noise", 80, GameHost.num("Actor.sprites[15].phase"));
    }

    @Test
    public void c_pulseCutsTheAlertMeters() throws Exception {
        // After b_'s throw, two * presses must reach slot 8, as the assertion checks.
        GameHost.press(STAR);
        GameHost.press(STAR);
        assertEquals("slot 8", 8, GameHost.num("Actor.player.activeItemSlot"));
        GameHost.press(KEY_5);
        // The wait is for frame 5 of action 287, before the pulse fires, so the meter is set just
        // before it goes off.
        GameHost.waitFor("the pulse winds up", () -> GameHost.num("Actor.player.action") == 287 && GameHost.num("Actor.player.animFrame") == 5);
        setGame("dropCount", 80); // a full alarm meter, that drains by 10 a frame while no alarm is raised
        GameHost.waitFor("the pulse goes off", () -> GameHost.num("Game.exitCode") == 1);
        // The meter must fall from 80 to 5 or less by the time exitCode reads 1.
        assertTrue("the alarm meter is cut", GameHost.num("Game.dropCount") <= 5);
        GameHost.waitFor("the pulse ends", () -> GameHost.num("Game.exitCode") == 0);
        assertEquals("its charge used", 0, counters()[8][0]);
    }

    @Test
    public void d_terminalMagicSquareSolved() throws Exception {
        walkTo(430);
        GameHost.press(KEY_5);
        // fadeLevel 1 with lavaLevel 1 marks the magic square as open.
        GameHost.waitFor("the magic square", () -> GameHost.num("Game.fadeLevel") == 1 && GameHost.num("Game.lavaLevel") == 1);
        // The square is indexed [col][row]. A cell holding 0 is blank, and a given number is
        // stored negated, which is why used takes -grid and solve sums absolute values.
        int[][] grid = (int[][]) game("collisionGrid");
        int[] blank = new int[9];
        int blanks = 0;
        boolean[] used = new boolean[10];
        // Cells are numbered k = col + 3 * row. For example, k 5 is column 2, row 1.
        for (int k = 0; k < 9; k++) {
            if (grid[k % 3][k / 3] == 0) blank[blanks++] = k;
            else used[-grid[k % 3][k / 3]] = true;
        }
        // solved[b] holds the value for the cell blank[b], in the same order.
        int[] solved = solve(grid, blank, blanks, 0, used);
        for (int b = 0; b < blanks; b++) {
            int col = blank[b] % 3, row = blank[b] / 3;
            // The cursor moves only right and down, up to three presses each. cursorCol2 holds the
            // row.
            for (int i = 0; i < 3 && gameNum("cursorCol") != col; i++) GameHost.press(GameHost.RIGHT);
            for (int i = 0; i < 3 && gameNum("cursorCol2") != row; i++) GameHost.press(GameHost.DOWN);
            GameHost.press(KEY_5);
            // A value is picked only for a cell that still reads 0. cursorIndex counts from 0, so
            // value v sits at index v - 1.
            if (grid[col][row] == 0) {
                for (int i = 0; i < 9 && gameNum("cursorIndex") != solved[b] - 1; i++) GameHost.press(GameHost.RIGHT);
                GameHost.press(KEY_5);
            }
        }
        GameHost.waitFor("solved", () -> GameHost.num("Game.fadeLevel") == 0);
        GameHost.waitFor("the terminal done", () -> (Boolean) GameHost.get("Actor.sprites[10].acted"));
    }

    /** The values for the blank cells that make every row and column add up to 15. */
    static int[] solve(int[][] grid, int[] blank, int blanks, int b, boolean[] used) {
        // Once every blank is filled, each row and column must sum to 15. For example, a row
        // holding -2 and -7 passes only with 6 in its blank.
        if (b == blanks) {
            for (int i = 0; i < 3; i++) {
                if (Math.abs(grid[i][0]) + Math.abs(grid[i][1]) + Math.abs(grid[i][2]) != 15) return null;
                if (Math.abs(grid[0][i]) + Math.abs(grid[1][i]) + Math.abs(grid[2][i]) != 15) return null;
            }
            int[] values = new int[blanks];
            for (int i = 0; i < blanks; i++) values[i] = grid[blank[i] % 3][blank[i] / 3];
            return values;
        }
        // Each unused value from 1 to 9 is tried in turn and undone after the recursive call. grid
        // and used therefore end as they started, whether or not a solution is found.
        for (int v = 1; v <= 9; v++) {
            if (used[v]) continue;
            used[v] = true;
            grid[blank[b] % 3][blank[b] / 3] = v;
            int[] values = solve(grid, blank, blanks, b + 1, used);
            grid[blank[b] % 3][blank[b] / 3] = 0;
            used[v] = false;
            if (values != null) return values;
        }
        // null means that no assignment works from this blank onward.
        return null;
    }

    /** Moves the code grid's cursor to the cell and picks it. */
    static void pick(int col, int row) throws Exception {
        // The cursor moves only right and down, with at most 3 presses for the column and 11 for
        // the row, then 5 picks the cell.
        for (int i = 0; i < 3 && gameNum("codeCol") != col; i++) GameHost.press(GameHost.RIGHT);
        for (int i = 0; i < 11 && gameNum("codeRow") != row; i++) GameHost.press(GameHost.DOWN);
        GameHost.press(KEY_5);
    }

    @Test
    public void e_terminalCodeGridSolved() throws Exception {
        walkTo(500);
        GameHost.press(KEY_5);
        GameHost.waitFor("the code grid", () -> GameHost.num("Game.fadeLevel") == 2 && GameHost.num("Game.lavaLevel") == 1);
        // Each of the three rounds reads the current code and picks column code / 100, row code %
        // 100. For example, 207 picks column 2, row 7.
        for (int i = 0; i < 3; i++) {
            int code = gameNum("code");
            pick(code / 100, code % 100);
        }
        GameHost.waitFor("solved", () -> GameHost.num("Game.fadeLevel") == 0);
        GameHost.waitFor("the terminal done", () -> (Boolean) GameHost.get("Actor.sprites[11].acted"));
    }

    @Test
    public void f_cameraPeeksUnderTheDoorAndTheDoorLeadsToItsPartner() throws Exception {
        // short steps, so the player stops inside the door's box (x 525-565) and not past it
        for (int i = 0; i < 30 && GameHost.num("Actor.player.posX") < 535; i++) GameHost.hold(KEY_6, 60);
        Thread.sleep(800);
        // There are up to four * presses to reach slot 9.
        for (int i = 0; i < 4 && GameHost.num("Actor.player.activeItemSlot") != 9; i++) GameHost.press(STAR);
        assertEquals("the camera", 9, GameHost.num("Actor.player.activeItemSlot"));
        // exitCode 4 is the pannable view. Opening it is tried up to three times, each followed by
        // up to two seconds of polling.
        for (int i = 0; i < 3 && GameHost.num("Game.exitCode") != 4; i++) {
            GameHost.press(KEY_5); // a press on the frame a step ends is not read
            for (int t = 0; t < 40 && GameHost.num("Game.exitCode") != 4; t++) Thread.sleep(50);
        }
        GameHost.waitFor("the pannable view at " + GameHost.num("Actor.player.posX"), () -> GameHost.num("Game.exitCode") == 4);
        GameHost.waitFor("the view closes", () -> GameHost.num("Game.exitCode") == 0);
        // A pause after the view closes lets the UP press be read, and UP then takes him through
        // the door to its partner at 605.
        Thread.sleep(500);
        GameHost.press(GameHost.UP);
        GameHost.waitFor("through the door", () -> GameHost.num("Actor.player.posX") == 605);
    }

    @Test
    public void g_wrongCodeFailsTheMission() throws Exception {
        Thread.sleep(1000);
        // KEY_4 walks him left from 605 until he is at 590 or less.
        for (int i = 0; i < 10 && GameHost.num("Actor.player.posX") > 590; i++) GameHost.hold(KEY_4, 150);
        Thread.sleep(800);
        GameHost.press(KEY_5);
        GameHost.waitFor("the code grid", () -> GameHost.num("Game.fadeLevel") == 2 && GameHost.num("Game.lavaLevel") == 1);
        int code = gameNum("code");
        // The row is off by one and wraps at 11. With code 310, the pick is column 3, row 0
        // instead of row 10.
        pick(code / 100, (code % 100 + 1) % 11);
        GameHost.waitFor("mission failed", () -> GameHost.num("Game.subState") == 5);
        // textId must be 72.
        assertEquals("wrong code", 72, GameHost.num("Game.textId"));
    }

    /** From the mission failed on level 3, back to the menu and through its level select to play on level 7. */
    static void toLevel7() throws Exception {
        // 5 on the failure screen leads to subState 1, and from there the test quits to the menu.
        GameHost.press(KEY_5);
        GameHost.waitFor("play again", () -> GameHost.num("Game.subState") == 1);
        GameHost.quitToMenu();
        GameHost.selectLevel(7);
    }

    @Test
    public void h_bombDefusedByTheCodeGrid() throws Exception {
        toLevel7();
        walkTo(395);
        GameHost.press(KEY_5);
        GameHost.waitFor("the code grid", () -> GameHost.num("Game.fadeLevel") == 2 && GameHost.num("Game.lavaLevel") == 1);
        for (int i = 0; i < 3; i++) {
            int code = gameNum("code");
            pick(code / 100, code % 100);
        }
        GameHost.waitFor("solved", () -> GameHost.num("Game.fadeLevel") == 0);
        GameHost.waitFor("the bomb (73) defused", () -> (Boolean) GameHost.get("Actor.sprites[4].acted"));
    }

    @Test
    public void i_switchSendsItsLoadAlongItsPath() throws Exception {
        walkTo(440);
        // Phase 1 on sprite 11 means the switch is within reach, and the loop below presses until
        // that phase changes.
        assertEquals("the switch (76) in reach", 1, GameHost.num("Actor.sprites[11].phase"));
        for (int i = 0; i < 5 && GameHost.num("Actor.sprites[11].phase") == 1; i++) {
            GameHost.press(KEY_5); // a press on a frame that does not read the keys is lost
            Thread.sleep(500);
        }
        GameHost.waitFor("its load at the path's end", () -> GameHost.num("Actor.sprites[11].phase") == 3);
        // The load must stop at exactly 480.
        assertEquals("there", 480, GameHost.num("Actor.sprites[11].posX"));
    }

    @Test
    public void j_theKeyItemsHookStartsTheSwing() throws Exception {
        assertEquals("the key item (77) picked up", 1, counters()[4][0]);
        // Short holds of 60 ms stop him around 494, on the hook, rather than past it.
        for (int i = 0; i < 20 && GameHost.num("Actor.player.posX") < 494; i++) GameHost.hold(KEY_6, 60); // short steps onto it
        Thread.sleep(800);
        GameHost.press(KEY_5);
        GameHost.waitFor("the swing (92) goes", () -> GameHost.num("Actor.sprites[10].phase") == 1);
    }

    static int crateX() throws Exception {
        // Sprite 5 is the crate.
        return GameHost.num("Actor.sprites[5].posX");
    }

    static boolean byTheCrate() throws Exception {
        int a = GameHost.num("Actor.player.action");
        // hitCount 1 together with action 54 or 58 is read as standing by the crate.
        return GameHost.num("Actor.player.hitCount") == 1 && (a == 54 || a == 58);
    }

    static void holdCrate() throws Exception {
        GameHost.waitFor("by the crate", GadgetTest::byTheCrate);
        // 5 grabs the crate, and action 29 means he is holding it.
        GameHost.press(KEY_5);
        GameHost.waitFor("holding the crate", () -> GameHost.num("Actor.player.action") == 29);
    }

    @Test
    public void k_crateIsPushedPulledAndToppled() throws Exception {
        walkTo(625);
        if (GameHost.num("Game.phase") == 3) { // the collectible's note on the way
            GameHost.press(KEY_5);
            walkTo(625);
        }
        // The crate's starting x is kept so that each move can be measured in tiles of 20.
        int x = crateX();
        holdCrate();
        GameHost.press(KEY_6);
        // One push moves the crate exactly one tile, from x to x + 20.
        GameHost.waitFor("pushed a tile", () -> crateX() == x + 20);
        holdCrate();
        GameHost.press(KEY_4);
        GameHost.waitFor("pulled back a tile", () -> crateX() == x);
        GameHost.waitFor("by the crate", GadgetTest::byTheCrate);
        // Holding 5 for 1.5 s, rather than tapping it, topples the crate. It must then slide
        // beyond two tiles from where it started.
        GameHost.hold(KEY_5, 1500);
        GameHost.waitFor("toppled, it slides away", () -> crateX() > x + 40);
    }
}
