/*
 * Drives the running game through the extra area under level 2's floor. The tests run in name
 * order, each starting where the previous one left the player, so none can run alone or reordered.
 * They press and hold keys through GameHost, then poll player, sprite and Game fields by name
 * until an action code, position or flag reaches the expected value. MovementTest supplies the
 * walking and waiting helpers. Catwalk, pipe column, crate leap, wall, crate and pool, overhead
 * pipes, cutscene script, rumble and tint, and guard barrier are covered in turn. The last test
 * starts the level anew to replay a leap from the crate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 36: the moves on the tile kinds, the triggers and the script keys no level used, under level 2's floor (see
 * MovementTest): a catwalk (raw 7) in the floor at x 720-779 over a landing (y 279) with a deadly strip (raw 9) at its
 * left end (x 620-659); past the landing's right end a pipe column (raw 5, x 840-859, bent over the landing's end) down to
 * the basement floor (y 419); a climbable wall (raw 11, x 920) up to a shelf (y 319) with a crate (68) at its end, its top
 * (y 279) 60 px under the ceiling, over a pool of float cells (raw 6, x 1020-1139, three deep) and a dip under the shelf
 * (y 439) level with the crate afloat; an overhead pipe (raw 4) at head height (x 1240-1339) and one a jump above the
 * head (x 1360-1479); a cutscene trigger (4, x 1580) whose script shakes the camera across (5) and up and down (6), jumps
 * it to its target (7), ends its track (flag 4) and finishes the player's (flag 8), who faces left (flag 1); a rumble
 * (trigger action 2, x 1660) and a red tint (action 11, x 1700); a guard (x 1945, who closes in to strike) facing a guard
 * barrier (raw 16, x 1760) between him and the way in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TileTest {
    /**
     * Prefixes that are joined with a field name for GameHost.num and GameHost.get. Sprite slots 9
     * to 11 are the crate, guard and camera that the tests watch.
     */
    static final String P = "Actor.player.", CRATE = "Actor.sprites[9].", GUARD = "Actor.sprites[10].", CAMERA = "Actor.sprites[11].";
    /**
     * These are the character codes of the digits 5, 6 and 8, sent as key codes.
     */
    static final int KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    @BeforeClass
    public static void boot() throws Exception {
        // Order matters: the game boots, reaches the main menu, then enters level 2. Every test
        // depends on this starting state.
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(2);
    }

    static int num(String field) throws Exception {
        return GameHost.num(P + field);
    }

    static int action() throws Exception {
        return num("action");
    }

    /** Presses the key until the condition holds: a press on a frame that does not read the keys is lost. */
    static void pressUntil(int key, String what, GameHost.Condition c) throws Exception {
        // The condition is checked before each press, so no press is sent once it holds. At most 5
        // presses are made, 300 ms apart, and the final wait is left to MovementTest.until.
        for (int i = 0; i < 5 && !c.holds(); i++) {
            GameHost.press(key);
            Thread.sleep(300);
        }
        MovementTest.until(what, c);
    }

    /** From the floor above, through the catwalk (hanging, then letting go) to the landing. */
    static void downToTheLanding() throws Exception {
        MovementTest.walkTo(750);
        // Each step waits on the action code before pressing again, because a press made mid-move
        // may be lost.
        MovementTest.until("standing on the catwalk", () -> action() == 54);
        pressUntil(KEY_8, "hanging under it", () -> action() == 83);
        pressUntil(KEY_8, "let go, on the landing", () -> action() == 54 && num("posY") == 279);
    }

    @Test
    public void a_hangsUnderTheCatwalkShimmiesAndClimbsOnTop() throws Exception {
        MovementTest.walkTo(750);
        // y 199 is standing on the catwalk; y 253 is hanging under it.
        MovementTest.until("standing on the catwalk", () -> action() == 54 && num("posY") == 199);
        pressUntil(KEY_8, "8 drops through to hang under it (168, 83)", () -> action() == 83 && num("posY") == 253);
        int x = num("posX");
        MovementTest.holdUntil(GameHost.RIGHT, "6 shimmies along it (82)", () -> action() == 82);
        MovementTest.until("to its end", () -> action() == 83);
        // The 10 px margin makes sure the shimmy actually moved him, not just a jitter in place.
        assertTrue("shimmied right: " + x + " to " + num("posX"), num("posX") > x + 10);
        pressUntil(GameHost.UP, "2 climbs on top (84)", () -> num("posY") < 253);
        MovementTest.until("standing on it", () -> action() == 54 && num("posY") == 199);
    }

    @Test
    public void b_fromBelowAJumpTakesHoldOfTheCatwalk() throws Exception {
        // Starts on top of the catwalk, where the previous test ended.
        pressUntil(KEY_8, "hanging under it", () -> action() == 83);
        pressUntil(KEY_8, "8 lets go: on the landing", () -> action() == 54 && num("posY") == 279);
        pressUntil(GameHost.UP, "2 jumps up (62) to hang under it", () -> action() == 83 && num("posY") == 260);
        pressUntil(KEY_8, "and lets go again", () -> action() == 54 && num("posY") == 279);
    }

    @Test
    public void c_theDeadlyStripKillsAtOnce() throws Exception {
        // Holds left off the landing until flags reads 0. The window to 670 allows the body to
        // reach 10 px past the strip's right end at 659.
        MovementTest.holdUntil(GameHost.LEFT, "the body over the strip: health gone at once", () -> num("flags") == 0);
        assertTrue("over the strip: " + num("posX"), num("posX") >= 620 && num("posX") < 670);
        MovementTest.until("the death screen", () -> GameHost.num("Game.subState") == 3 && GameHost.num("Game.selectedIndex") >= 46);
        // Play resumes from the checkpoint, which is why the next test starts with
        // downToTheLanding.
        pressUntil(KEY_5, "play again from the checkpoint", () -> GameHost.num("Game.gameState") == 7 && GameHost.num("Game.subState") == 1);
    }

    @Test
    public void d_thePipeColumnIsTakenClimbedAndLeft() throws Exception {
        downToTheLanding();
        MovementTest.holdUntil(GameHost.RIGHT, "off the landing's end, falling onto the pipe, he takes hold (14, 18)", () -> action() == 18);
        // x 850 lies inside the column's span of 840-859, so the hold snapped him onto it.
        assertEquals("on the pipe column", 850, num("posX"));
        pressUntil(KEY_8, "8 slides down to its foot (16, 17)", () -> action() == 17);
        pressUntil(KEY_8, "and gets off at the floor (15)", () -> action() == 54 && num("posY") == 419);
        // beside it, facing it: the hold puts him on the column 10 to 20 px ahead, so he walks back to 870-879 (a step is
        // about 19 px, so one that went past the spot walks back to 898 for another)
        MovementTest.walkTo(898);
        // Up to 12 rounds of the following: if he is left of 870 he walks back to 898, then a
        // short left hold turns him and steps him toward the column. The loop ends once he faces
        // left at 870-879.
        for (int i = 0; i < 12 && (num("posX") < 870 || num("posX") >= 880 || GameHost.get(P + "facingLeft").equals(false)); i++) {
            if (num("posX") < 870) MovementTest.walkTo(898);
            GameHost.hold(GameHost.LEFT, 80);
            Thread.sleep(300);
        }
        MovementTest.until("facing it 10 to 20 px away", () -> action() == 54 && num("posX") >= 870 && num("posX") < 880);
        pressUntil(GameHost.UP, "2 beside it takes hold (21, 18)", () -> action() == 18 || action() == 19);
        assertEquals("on the pipe column", 850, num("posX"));
        MovementTest.until("holding on", () -> action() == 18);
        // The y is captured so that any upward move counts as a climb, whatever the step size.
        int y = num("posY");
        pressUntil(GameHost.UP, "2 climbs (19)", () -> num("posY") < y);
        pressUntil(GameHost.UP, "and at the bend gets off sideways onto the landing (79)", () -> action() == 54 && num("posY") == 279);
        // Left of 830 means he got off onto the landing, clear of the column at 840.
        assertTrue("on the landing: " + num("posX"), num("posX") < 830);
    }

    /** From the landing's right end, facing right, 2 leaps onto the crate on the shelf. */
    static void leapOntoTheCrate() throws Exception {
        MovementTest.walkTo(798);
        MovementTest.turnRight();
        // This holds as soon as the action leaves both 54 and 86, that is, once the leap has
        // started.
        pressUntil(GameHost.UP, "2 leaps over the pipe column and the wall (194)", () -> action() != 54 && action() != 86);
        MovementTest.until("onto the crate (44), standing (54)", () -> action() == 54);
    }

    @Test
    public void da_aLeapFromTheLandingTakesHimOntoTheCrateWithRoomToStand() throws Exception {
        leapOntoTheCrate();
        // y 279 is the crate's top; with his top 50 up he clears the ceiling row.
        assertEquals("on the crate's top, his top (50 up) under the ceiling (y 200-219)", 279, num("posY"));
        assertTrue("on the crate: " + num("posX"), Math.abs(num("posX") - GameHost.num(CRATE + "posX")) <= 20);
        // Two holds: the first until the shelf at y 319, then on to the floor at y 419.
        MovementTest.holdUntil(GameHost.LEFT, "walked off it onto the shelf", () -> num("posY") == 319);
        MovementTest.holdUntil(GameHost.LEFT, "and on off the wall's top to the floor", () -> num("posY") == 419);
    }

    @Test
    public void e_theWallIsClimbed() throws Exception {
        // Starts on the floor at y 419, where the previous test ended.
        MovementTest.holdUntil(GameHost.RIGHT, "walking into the wall starts the cling (23, -34)", () -> action() == -34);
        // Either the over-the-top action or any y above 350 ends the hold.
        MovementTest.holdUntil(GameHost.UP, "2 climbs (24) and over the top (22)", () -> action() == 22 || num("posY") < 350);
        MovementTest.until("on the shelf at its top", () -> action() == 54 && num("posY") == 319);
    }

    @Test
    public void f_theCrateFallsIntoThePoolFloatsAndIsPushedAlong() throws Exception {
        // hitCount reaching 1 is taken as contact with the crate.
        MovementTest.holdUntil(GameHost.RIGHT, "by the crate", () -> num("hitCount") == 1);
        int x0 = GameHost.num(CRATE + "posX");
        // Up to three long holds of 5, stopping as soon as the crate's x changes.
        for (int i = 0; i < 3 && GameHost.num(CRATE + "posX") == x0; i++) {
            GameHost.hold(KEY_5, 1500); // toppled, it slides off the shelf's end
            Thread.sleep(1000);
        }
        MovementTest.until("it fell into the float cells and floats (flag 0x100, 8/7)",
            () -> (GameHost.num(CRATE + "flags") & 256) != 0 && GameHost.num(CRATE + "phase") != 5);
        assertEquals("afloat level with the floor under the shelf", 439, GameHost.num(CRATE + "posY"));
        int x = GameHost.num(CRATE + "posX");
        // x 1035 is over the pool, so walking there drops him from the shelf onto the floating
        // crate at y 399.
        MovementTest.walkTo(1035);
        MovementTest.until("off the shelf onto it", () -> num("posY") == 399);
        MovementTest.holdUntil(GameHost.LEFT, "off it onto the floor under the shelf", () -> num("posY") == 439);
        MovementTest.holdUntil(GameHost.RIGHT, "against it", () -> num("hitCount") == 1 && (action() == 58 || action() == 166));
        pressUntil(KEY_5, "5 holds it (29)", () -> action() == 29);
        // Waits for a push of exactly 20 px from the x taken before pushing.
        pressUntil(KEY_6, "6 pushes it along the pool", () -> GameHost.num(CRATE + "posX") == x + 20);
        assertEquals("still afloat", 439, GameHost.num(CRATE + "posY"));
    }

    @Test
    public void g_theOverheadPipesAreTakenMovedAlongAndLeft() throws Exception {
        // out of the pool past the crate: up onto it when by it, 2 (a jump forward) when in the pool
        for (int i = 0; i < 20 && !(num("posY") == 419 && num("posX") > 1140); i++) {
            if (num("posY") == 399) GameHost.hold(GameHost.RIGHT, 300);
            else GameHost.press(GameHost.UP);
            Thread.sleep(600);
        }
        MovementTest.walkTo(1290);
        MovementTest.until("standing under the pipe", () -> action() == 54);
        // y 365 is hanging from the head-height pipe; the higher pipe below gives y 320.
        pressUntil(GameHost.UP, "2 under it takes hold (8, 12)", () -> action() == 12 && num("posY") == 365);
        MovementTest.holdUntil(GameHost.RIGHT, "6 moves along it (13) to its end", () -> action() == 13 && num("posX") >= 1320);
        // Either 12 or -9 counts as hanging at the end, as long as he is still short of the pipe's
        // end at 1340.
        MovementTest.until("hanging at its end", () -> (action() == 12 || action() == -9) && num("posX") < 1340);
        pressUntil(KEY_8, "8 drops (7)", () -> action() == 54 && num("posY") == 419);
        MovementTest.walkTo(1420);
        MovementTest.until("standing under the higher pipe", () -> action() == 54);
        pressUntil(GameHost.UP, "2 jumps (62) to take hold of it (11, 12)", () -> action() == 12 && num("posY") == 320);
        int x2 = num("posX");
        MovementTest.holdUntil(GameHost.LEFT, "4 moves along it (13)", () -> action() == 13 && num("posX") < x2 - 10);
        pressUntil(KEY_8, "8 drops (6, 31)", () -> action() == 54 && num("posY") == 419);
    }

    @Test
    public void h_theScriptShakesTheCameraAcrossAndUpAndDownAndJumpsIt() throws Exception {
        // bossPhase 0 is taken as the script running; it goes to -1 at the script's end.
        MovementTest.holdUntil(GameHost.RIGHT, "the cutscene trigger starts the script", () -> GameHost.num("Game.bossPhase") == 0);
        // The script's current step is read from Game.bossHealth, which the key checks below
        // compare against.
        MovementTest.until("key 0: the camera (1) and the player turned left (flag 1)",
            () -> GameHost.num("Game.bossHealth") > 0 && GameHost.get(P + "facingLeft").equals(true));
        // Steps 11-24 cover the sideways shake and 26-39 the vertical one. Each array holds min x,
        // max x, min y and max y.
        int[] across = spread(11, 24), upAndDown = spread(26, 39);
        // The sideways shake must move x by at least 4 px while y stays fixed; the next check is
        // the same with the axes swapped.
        assertTrue("key 10: 5 shakes the view across: x " + across[0] + " to " + across[1], across[1] - across[0] >= 4 && across[2] == across[3]);
        assertTrue("key 25: 6 shakes it up and down: y " + upAndDown[2] + " to " + upAndDown[3], upAndDown[3] - upAndDown[2] >= 4 && upAndDown[0] == upAndDown[1]);
        // The target is read before step 40, then compared to the camera sprite's position within
        // 6 px once the jump has happened.
        int targetX = GameHost.num("Game.scrollTarget"), targetY = GameHost.num("Game.scrollSpeed");
        MovementTest.until("key 40", () -> GameHost.num("Game.bossHealth") > 40);
        assertEquals("7 jumps the camera to its target", targetX, GameHost.num(CAMERA + "posX"), 6);
        assertEquals(targetY, GameHost.num(CAMERA + "posY"), 6);
        MovementTest.until("key 50", () -> GameHost.num("Game.bossHealth") > 50);
        assertEquals("its track ended there (flag 4)", -1, GameHost.num(CAMERA + "animIndex"));
        // gameOver still false, with bossPhase 0, is read as the player freed while the script
        // still runs.
        assertEquals("the player's finished (flag 8): free before the script's end", false, GameHost.get("Game.gameOver"));
        assertEquals(0, GameHost.num("Game.bossPhase"));
        MovementTest.until("the script's end", () -> GameHost.num("Game.bossPhase") == -1);
    }

    /** The least and the most the view's x and y take while the script runs the steps from to to. */
    static int[] spread(int from, int to) throws Exception {
        MovementTest.until("step " + from, () -> GameHost.num("Game.bossHealth") >= from);
        // The MAX and MIN starting values are replaced by the first sample.
        int[] r = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        // Samples every 10 ms until the step passes to; the view's x comes from cameraX and its y
        // from scrollY.
        while (GameHost.num("Game.bossHealth") <= to) {
            int x = GameHost.num("Game.cameraX"), y = GameHost.num("Game.scrollY");
            r[0] = Math.min(r[0], x);
            r[1] = Math.max(r[1], x);
            r[2] = Math.min(r[2], y);
            r[3] = Math.max(r[3], y);
            Thread.sleep(10);
        }
        return r;
    }

    @Test
    public void i_theRumbleShakesTheViewAndTheTintIsRed() throws Exception {
        MovementTest.walkTo(1688);
        MovementTest.until("standing in the tint trigger's box", () -> action() == 54);
        // The pause lets any shake from landing die out, so a nonzero bobOffset afterwards comes
        // from the rumble.
        Thread.sleep(500); // no landing's shake left
        MovementTest.until("the rumble (action 2) shakes the view", () -> GameHost.num("Game.bobOffset") != 0);
        MovementTest.until("the tint (action 11): a red fill over the view", () -> {
            for (int[] c : (int[][]) GameHost.get("Game.commandTable")) {
                // Looks for a command row of kind 20 whose sixth column, masked to RGB, is pure
                // red.
                if (c[0] == 20 && (c[5] & 0xffffff) == 0xff0000) return true;
            }
            return false;
        });
    }

    @Test
    public void j_theGuardsChaseStopsAtTheBarrier() throws Exception {
        // mode 2 is read as the guard having seen the player.
        MovementTest.until("the guard sees the player", () -> GameHost.num(GUARD + "mode") == 2);
        MovementTest.until("and comes at him", () -> GameHost.num(GUARD + "posX") < 1900);
        // Three seconds give the chase time to settle against the barrier.
        Thread.sleep(3000);
        int x = GameHost.num(GUARD + "posX");
        // He must stop right of the barrier's last column at 1779 and within 1810.
        assertTrue("closing in (90) he stopped at the barrier (x 1760-1779), out of his reach of the player: " + x, x > 1779 && x < 1810);
        // flags still at 100 means the player took no damage.
        assertEquals("unhurt", 100, num("flags"));
    }

    @Test
    public void k_aLeapThatEndsUnderThePipeAtHeadHeightHangsFromIt() throws Exception {
        // Starts the level anew, so the crate is back on its shelf before the leap is replayed.
        LevelFlowTest.pauseRow(2); // the level anew: the crate back on its shelf
        GameHost.startPlay();
        downToTheLanding();
        leapOntoTheCrate();
        pressUntil(GameHost.UP, "2 leaps over the pool", () -> action() != 54 && action() != 86);
        MovementTest.until("the fall ends hanging from the pipe (11, 12), not in the floor under it", () -> action() == 12);
        // y 360 is the top of the pipe's row, so he hangs from it instead of standing in the
        // floor.
        assertEquals("hanging from the pipe's row (y 360-379)", 360, num("posY"));
        assertTrue("under the pipe: " + num("posX"), num("posX") >= 1240 && num("posX") < 1340);
        pressUntil(KEY_8, "8 drops to the floor", () -> action() == 54 && num("posY") == 419);
        MovementTest.holdUntil(GameHost.RIGHT, "and he walks on past the pipe", () -> num("posX") > 1360);
    }
}
