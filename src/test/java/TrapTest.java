/*
 * Drives level 3's trap area in name order, each test starting where the previous one left the
 * player. It covers searching a cabinet, forcing a shutter, a pressure plate dropping the player
 * through a trapdoor, drowning a cellar guard, shooting a target that sets off a relay, shooting a
 * box that electrocutes a guard, and sliding down a ramp. Fields are read through GameHost by
 * name. Tiles are read by calling Game.getTileAt reflectively, and mash calls the canvas key
 * handlers directly so presses come faster than GameHost.press sends them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 32 on level 3, past the room's old right wall (x 800), met from the left: a cabinet (69) at x 860 that hides
 * ammo (73, sprite 18), a jammed shutter (86) at 960, a pressure plate (87) at 1130 on a trapdoor (89) whose column
 * (x 1120-1139) plugs the floor over a cellar (floor y 319) of shallow water (a stance-1 zone, trigger 5 action 7, and
 * its surface 27) with a guard at 1075 facing left, and a step (y 299) with a ladder at 1250 back up; a breakable
 * target (72) at 1380 watched by a relay (71) that shows hidden ammo (sprite 27) at 1340 and flips the trapdoor; an
 * electrocution box (54) at 1480 and, on a shelf (y 119) over the floor, its zone (56) around a guard at 1620; a ramp
 * (53) at 1830 up to a block two tiles high (x 1880-1999, y 159).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrapTest {
    static final String P = "Actor.player.";
    /**
     * Sprite slot indices of this level's objects, turned into field prefixes by sprite().
     */
    static final int KEY_0 = 48, KEY_5 = 53, CABINET = 19, CABINET_AMMO = 18, SHUTTER = 20, TRAPDOOR = 21, PLATE = 22,
        SURFACE = 24, CELLAR_GUARD = 25, TARGET = 26, RELAY_AMMO = 27, RELAY = 28, BOX = 29, ZONE = 30, GUARD = 31;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(3);
    }

    static int num(String field) throws Exception {
        // Names already starting with Actor. or Game. pass through unchanged; anything else is
        // read as a player field.
        return GameHost.num(field.startsWith("Actor.") || field.startsWith("Game.") ? field : P + field);
    }

    static String sprite(int i) {
        return "Actor.sprites[" + i + "].";
    }

    /** Walks right to about x: long holds while far, then short ones; a collectible's note (Game.phase 3) waits for 5. */
    static void walkTo(int x) throws Exception {
        // Stops within 4 px or after 120 holds. A hold lasts 500 ms while more than 80 px away and
        // 40 ms when closer, so a 200 px walk takes long holds until within 80 px.
        for (int i = 0; i < 120 && Math.abs(num("posX") - x) > 4; i++) {
            if (num("Game.phase") == 3) GameHost.press(KEY_5);
            int d = x - num("posX");
            GameHost.hold(d > 0 ? GameHost.RIGHT : GameHost.LEFT, Math.abs(d) > 80 ? 500 : 40);
        }
        // Always ends by waiting until he is standing, so the next step starts from rest.
        GameHost.waitFor("standing", () -> num("action") == 54);
    }

    /** Presses and releases the key every frame or so, as fast as a thumb would. */
    static void mash(int key, int times) throws Exception {
        // keyPressed and keyReleased are called reflectively on the canvas, 30 ms apart. One press
        // takes about 60 ms, so 20 presses take about 1.2 s.
        Object canvas = GameHost.canvas();
        Method down = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method up = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        for (int i = 0; i < times; i++) {
            down.invoke(canvas, key);
            Thread.sleep(30);
            up.invoke(canvas, key);
            Thread.sleep(30);
        }
    }

    @Test
    public void a_theCabinetSearchedShowsItsHiddenAmmo() throws Exception {
        walkTo(860);
        // counters[1][0] is captured before the search, so any rise shows the ammo was picked up.
        int ammo = ((int[][]) GameHost.get(P + "counters"))[1][0];
        GameHost.press(KEY_5);
        GameHost.waitFor("the search (246)", () -> num("action") == 246);
        GameHost.waitFor("the cabinet open", () -> (Boolean) GameHost.get(sprite(CABINET) + "acted"));
        GameHost.waitFor("its hidden ammo shown and picked up", () -> ((int[][]) GameHost.get(P + "counters"))[1][0] > ammo);
    }

    @Test
    public void b_theShutterGivenUpThenForcedOpen() throws Exception {
        walkTo(960);
        GameHost.press(KEY_5);
        GameHost.waitFor("forcing it (225)", () -> num("action") == 225);
        GameHost.waitFor("given up (54)", () -> num("action") == 54);
        // One press alone ends with him giving up and the shutter still shut; only the rapid
        // presses that follow force it open.
        assertEquals("still shut", false, GameHost.get(sprite(SHUTTER) + "acted"));
        GameHost.press(KEY_5);
        GameHost.waitFor("forcing it (225)", () -> num("action") == 225);
        mash(KEY_5, 20);
        GameHost.waitFor("forced open (2, then 3)", () -> (Boolean) GameHost.get(sprite(SHUTTER) + "acted"));
        assertEquals("open", 3, num(sprite(SHUTTER) + "action"));
    }

    static byte tile(int x, int y) throws Exception {
        // Game is loaded through GameHost.loader and its static getTileAt(x, y) is invoked; the
        // result comes back as a boxed Byte.
        Method m = Class.forName("Game", true, GameHost.loader).getDeclaredMethod("getTileAt", int.class, int.class);
        m.setAccessible(true);
        return (Byte) m.invoke(null, x, y);
    }

    @Test
    public void c_thePlateOpensTheTrapdoorUnderThePlayer() throws Exception {
        // y 210 is the trapdoor's top tile in the column at x 1120-1139.
        assertEquals("the trapdoor's top tile solid", -127, tile(1130, 210));
        walkTo(1100);
        // Up to 20 short steps right, stopping once the plate's phase reads 2.
        for (int i = 0; i < 20 && num(sprite(PLATE) + "phase") != 2; i++) GameHost.hold(GameHost.RIGHT, 40);
        assertEquals("the plate pressed", 2, num(sprite(PLATE) + "phase"));
        GameHost.waitFor("the trapdoor turned open (3), its tiles cleared", () -> num(sprite(TRAPDOOR) + "action") == 3 && tile(1130, 210) == 0);
        // a player standing still stays up (only the walk's ledge test drops him): a step on, as a player would take
        for (int i = 0; i < 5 && num("posY") == 199; i++, Thread.sleep(300)) if (num("action") == 54) GameHost.hold(GameHost.RIGHT, 40);
        GameHost.waitFor("the player fallen into the cellar", () -> num("posY") == 319);
        // The shutting is checked on the tile at y 250, lower in the same column.
        GameHost.waitFor("released, the plate turns it shut (2, then 0)", () -> num(sprite(TRAPDOOR) + "action") == 0 && tile(1130, 250) == -127);
        assertTrue("unhurt", num("flags") > 0);
    }

    @Test
    public void d_wadingInTheCellar5SplashesThenDrownsTheGuard() throws Exception {
        String guard = sprite(CELLAR_GUARD);
        // choiceCount reading 1 is taken as standing in the stance-1 zone.
        assertEquals("in the stance-1 zone", 1, num("choiceCount"));
        // Closes to within 18 px of the guard, who stands to the left at 1075.
        for (int i = 0; i < 20 && num("posX") - num(guard + "posX") > 18; i++) GameHost.hold(GameHost.LEFT, 40);
        GameHost.press(KEY_5);
        GameHost.waitFor("the surface splashed (12)", () -> num(sprite(SURFACE) + "action") == 12);
        CombatTest.pressUntil(KEY_5, "the guard pulled under (285)", () -> num("action") == 285);
        mash(KEY_5, 20);
        GameHost.waitFor("drowned", () -> num(guard + "flags") <= 0 && num(guard + "phase") == 70);
        // out of the cellar: the alarm the splash raised runs out, then up the step and the ladder
        GameHost.waitFor("the alarm over", () -> GameHost.get("Game.introDone").equals(false));
        MovementTest.holdUntil(GameHost.RIGHT, "up the step", () -> num("posY") == 299 && num("posX") >= 1245);
        GameHost.press(GameHost.UP);
        GameHost.waitFor("on the ladder (-8)", () -> num("action") == -8);
        // Up to 12 presses until he is above y 240; the ladder's top then leaves him at y 199.
        for (int i = 0; i < 12 && num("posY") > 240; i++) {
            GameHost.press(GameHost.UP);
            Thread.sleep(300);
        }
        GameHost.waitFor("off the top, standing", () -> num("action") == 54 && num("posY") == 199);
    }

    /** Draws the weapon and fires it to the right until the condition holds. */
    static void shootUntil(String what, GameHost.Condition c) throws Exception {
        // Turns right with at most 5 short holds, since the targets lie to the right.
        for (int i = 0; i < 5 && GameHost.get(P + "facingLeft").equals(true); i++) GameHost.hold(GameHost.RIGHT, 40);
        CombatTest.pressUntil(KEY_0, "the weapon drawn (0)", () -> num("action") == 0);
        for (int i = 0; i < 4 && !c.holds(); i++) {
            // Each try holds 5 for 60 ms, then polls for up to 1.5 s (30 polls of 50 ms); there
            // are at most 4 tries.
            GameHost.hold(KEY_5, 60); // a press on a frame that does not read the keys is lost
            for (int t = 0; t < 30 && !c.holds(); t++) Thread.sleep(50);
        }
        assertTrue(what, c.holds());
        // After the assertion, 0 is pressed again to put the weapon away.
        GameHost.press(KEY_0);
    }

    @Test
    public void e_theBrokenTargetMakesTheRelayShowAmmoAndFlipTheTrapdoor() throws Exception {
        walkTo(1300);
        shootUntil("the target broken", () -> (Boolean) GameHost.get(sprite(TARGET) + "acted"));
        GameHost.waitFor("the relay done", () -> num(sprite(RELAY) + "phase2") == 4);
        // Only bit 2 of flagBits is checked; the other bits may hold anything.
        assertEquals("its hidden ammo shown (frame bit 2 cleared)", 0, num(sprite(RELAY_AMMO) + "flagBits") & 2);
        GameHost.waitFor("the trapdoor flipped open", () -> num(sprite(TRAPDOOR) + "action") == 3 && tile(1130, 210) == 0);
        int ammo = ((int[][]) GameHost.get(P + "counters"))[1][0];
        walkTo(1345);
        GameHost.waitFor("the ammo picked up", () -> ((int[][]) GameHost.get(P + "counters"))[1][0] > ammo);
    }

    @Test
    public void f_theShotBoxElectrocutesTheGuardInItsZone() throws Exception {
        walkTo(1440);
        shootUntil("the box hit", () -> num(sprite(BOX) + "phase") > 0);
        GameHost.waitFor("the zone live (1)", () -> num(sprite(ZONE) + "phase") == 1);
        GameHost.waitFor("the guard on the shelf electrocuted (44)", () -> num(sprite(GUARD) + "action") == 44);
        assertTrue("down", num(sprite(GUARD) + "flags") <= 0);
    }

    @Test
    public void g_theRampWalkedUpAndSlidDown() throws Exception {
        walkTo(1800);
        boolean onTheSlope = false;
        // onTheSlope records any sample strictly between y 159 and y 199, that is, partway up the
        // ramp.
        for (int i = 0; i < 30 && num("posX") < 1860; i++) {
            GameHost.hold(GameHost.RIGHT, 40);
            onTheSlope |= num("posY") > 159 && num("posY") < 199;
        }
        assertTrue("up its slope", onTheSlope);
        GameHost.waitFor("at its top", () -> num("posY") == 159 && num("action") == 54);
        // turned down it, and within its reach (its box ends at 1880): up slides
        for (int i = 0; i < 10 && (GameHost.get(P + "facingLeft").equals(false) || num("posX") > 1875); i++) GameHost.hold(GameHost.LEFT, 40);
        GameHost.waitFor("standing", () -> num("action") == 54);
        // Either 174 or 175 counts as sliding.
        CombatTest.pressUntil(GameHost.UP, "sliding down (174, 175)", () -> num("action") == 174 || num("action") == 175);
        GameHost.waitFor("at its foot", () -> num("posY") == 199 && num("action") == 54);
    }
}
