/*
 * Plays level 8 as a chain of tests that each read game state by field path and drive the player
 * with held or pressed keys, asserting on sprite phases, actions and health. The name-ascending
 * order is required: each test starts wherever the previous one left the player, so one run alone
 * starts in the wrong place. The level is booted once for the whole class, and the path prefixes
 * name fixed sprite slots whose numeric fields `num` reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 33 on level 8, walking left from the start (x 1819): a bait (the throwable 57, variant 1) at 1600 and a guard
 * dog at 1400 facing the start, a hand-carried charge at 1000 and two guards at 940 and 860 with their backs to it, ammo
 * for weapon 6, and over the far end the gunship boss with its three missiles and their alarm boxes, over a roof (x
 * 280-419) that its missiles strike, with more ammo under its left end. The tests go on
 * from where the last one left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DogBossTest {
    /**
     * Sprite slots 30-35 are fixed for this level; the missiles' alarm boxes are read directly as
     * slots 39-41 in the boss tests.
     */
    static final String PLAYER = "Actor.player.", DOG = "Actor.sprites[30].", BAIT = "Actor.sprites[31].",
            CHARGE = "Actor.sprites[32].", GUARD = "Actor.sprites[33].", BACK = "Actor.sprites[34].", BOSS = "Actor.sprites[35].";
    /**
     * Key codes as characters: '0', '5' and '*'.
     */
    static final int KEY_0 = 48, KEY_5 = 53, STAR = 42;

    /**
     * Runs once, because the tests share one play-through rather than starting fresh.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(8);
    }

    static int num(String path) throws Exception {
        return GameHost.num(path);
    }

    /** Walks left until the player is at or left of x. */
    static void walkLeftTo(int x) throws Exception {
        // The test is at-or-left-of, so a walk that overshoots x still ends; the label only names
        // the wait in a failure message.
        MovementTest.holdUntil(GameHost.LEFT, "at " + x, () -> num(PLAYER + "posX") <= x);
    }

    @Test
    public void a_theDogSensesThePlayerBarksChasesHimAndItsBiteKills() throws Exception {
        // the bait on screen with it: its update no longer empties the active list, so the dog after it updates
        MovementTest.holdUntil(GameHost.LEFT, "the player in the box it senses with: alerted, it barks (1, 4)",
            () -> num(DOG + "phase") == 1);
        // Action 4 is the bark that goes with phase 1.
        assertEquals("barking", 4, num(DOG + "action"));
        // A gap of over 30 px shows the dog was alerted from a distance, not by contact.
        assertTrue("alerted before it is touched: " + num(PLAYER + "posX"), num(PLAYER + "posX") - num(DOG + "posX") > 30);
        GameHost.waitFor("it chases him (2, 10)", () -> num(DOG + "phase") == 2);
        // The dog's x is taken before the bite, so a larger x afterwards proves the chase carried
        // it right, toward the player.
        int x = num(DOG + "posX");
        GameHost.waitFor("its bite (3)", () -> num(DOG + "phase") == 3);
        assertTrue("the chase moved it to him", num(DOG + "posX") > x);
        // The player's flags hold his health; 0 means the bite killed him.
        assertEquals("the bite kills", 0, num(PLAYER + "flags"));
        // Waits until the death screen's selectedIndex reaches 46, so the key press below is not
        // lost.
        GameHost.waitFor("the death screen", () -> num("Game.subState") == 3 && num("Game.selectedIndex") >= 46);
        GameHost.press(KEY_5);
        GameHost.waitFor("play again", () -> num("Game.gameState") == 7 && num("Game.subState") == 1);
        // Play again puts him back at the start, where the next test begins.
        assertEquals("from the start", 1819, num(PLAYER + "posX"));
    }

    @Test
    public void b_theBaitPickedUpAndThrownNearTheDogDrawsItAndWhileItEatsThePlayerPasses() throws Exception {
        // This stops just past the bait at 1600 so that it is picked up.
        walkLeftTo(1590);
        GameHost.waitFor("the bait picked up (1)", () -> num(BAIT + "phase") == 1);
        // Row 3, column 3 of the player's counters holds the slot of the carried item, here the
        // bait's 31.
        assertEquals("it is the one held", 31, ((int[][]) GameHost.get(PLAYER + "counters"))[3][3]);
        assertEquals("the dog has not sensed him", 0, num(DOG + "phase"));
        walkLeftTo(1560);
        // The throw below starts from a standstill (action 54).
        GameHost.waitFor("standing", () -> num(PLAYER + "action") == 54);
        EnemyTest.face(true);
        // '*' is pressed until the active item slot is the throwable's, 3.
        CombatTest.pressUntil(STAR, "aiming the throwable", () -> num(PLAYER + "activeItemSlot") == 3);
        CombatTest.pressUntil(KEY_5, "thrown (2)", () -> num(BAIT + "phase") == 2);
        GameHost.waitFor("it lands (3) as the bait (7)", () -> num(BAIT + "phase") == 3);
        assertEquals("as the bait", 7, num(BAIT + "action"));
        int bait = num(BAIT + "posX");
        // The landing must lie between the dog at 1400 and the thrower near 1560, so its noise
        // reaches the dog.
        assertTrue("ahead of the dog: " + bait, bait > 1400 && bait < 1540);
        GameHost.waitFor("its noise sends the dog to it (4)", () -> num(DOG + "phase") == 4);
        GameHost.waitFor("and it eats it (5)", () -> num(DOG + "phase") == 5);
        // This ends 50 px left of the dog, on the far side of it.
        walkLeftTo(num(DOG + "posX") - 50);
        assertEquals("he passed it while it ate", 5, num(DOG + "phase"));
        GameHost.waitFor("the bait eaten (1)", () -> num(BAIT + "phase") == 1);
        GameHost.waitFor("the dog done (0)", () -> num(DOG + "phase") == 0);
        // After a second, the dog facing the start still has phase 0, showing the player behind it
        // goes unsensed.
        Thread.sleep(1000);
        assertEquals("he is behind it: not sensed", 0, num(DOG + "phase"));
    }

    @Test
    public void c_theChargeCarriedAndThrownDownsTheFirstGuardItMeets() throws Exception {
        // The charge lies at 1000.
        CombatTest.walkTo(1000);
        GameHost.waitFor("standing", () -> num(PLAYER + "action") == 54);
        EnemyTest.face(true);
        // Action 229 is the brief pick-up, so the test waits for the carried action 230.
        CombatTest.pressUntil(KEY_5, "5 picks it up (229, then carried 230)", () -> num(PLAYER + "action") == 230);
        assertEquals("carried (2)", 2, num(CHARGE + "phase"));
        // At least phase 3 is accepted, since the charge may already be past the throw when it is
        // read.
        CombatTest.pressUntil(KEY_5, "5 throws it (231)", () -> num(CHARGE + "phase") >= 3);
        GameHost.waitFor("in flight (4)", () -> num(CHARGE + "phase") >= 4);
        GameHost.waitFor("the first guard it meets is down (interaction 35: 70)", () -> num(GUARD + "phase") == 70);
        // The downed guard's flags, its health, are zero or less.
        assertTrue("blown down", num(GUARD + "flags") <= 0);
        GameHost.waitFor("it lies spent (6)", () -> num(CHARGE + "phase") == 6);
        // Only the first guard in the charge's path goes down; the one behind the player stays up.
        assertTrue("the guard behind him is up", num(BACK + "flags") > 0 && num(BACK + "phase") != 70);
    }

    @Test
    public void d_theBossHoversToThePlayerItsMissilesStrikeAndSetOffTheirBoxesAndAShotTakesOne() throws Exception {
        // the guard behind, his back to the player: grabbed (91), held (33) and thrown down (34)
        CombatTest.walkTo(920); // past the guard down, by steps: held on, the walk over him does not grab the next
        // Holding left until action 91 walks him into the turned guard's back.
        MovementTest.holdUntil(GameHost.LEFT, "the walk into his back grabs him (91)", () -> num(PLAYER + "action") == 91);
        // Action 32 may pass within one read, so either 32 or 33 ends the presses.
        CombatTest.pressUntil(KEY_5, "5 takes hold of him", () -> num(PLAYER + "action") == 32 || num(PLAYER + "action") == 33);
        GameHost.waitFor("holding him (33)", () -> num(PLAYER + "action") == 33);
        CombatTest.pressUntil(KEY_5, "5 throws him (34)", () -> num(PLAYER + "action") == 34);
        GameHost.waitFor("thrown down (70)", () -> num(BACK + "phase") == 70);
        walkLeftTo(520); // over the ammo for weapon 6
        // The boss reaches phase 2 only after hovering to him and stopping.
        GameHost.waitFor("the boss hovers to him and stops (7, then 8)", () -> num(BOSS + "phase") == 2);
        // Stopping "over him" means within 18 px of his x.
        assertTrue("over him", Math.abs(num(BOSS + "posX") - num(PLAYER + "posX")) < 18);
        assertEquals("weapon 6 with the ammo", 6, num(PLAYER + "weaponIndex"));
        int health = num(PLAYER + "flags");
        // Slot 39 is the first missile's alarm box; phase 2 means set off.
        GameHost.waitFor("its first missile strikes (3) and sets off its alarm box (1, then 2) where it struck", () -> num("Actor.sprites[39].phase") == 2);
        assertEquals("on the floor", 199, num("Actor.sprites[39].posY"));
        // The box's holdData[0] is 35, the boss's own slot, which the assertion ties to sparing
        // its owner.
        assertEquals("the box's blast spares its owner", 35, ((int[]) GameHost.get("Actor.sprites[39].holdData"))[0]);
        GameHost.waitFor("a blast hurts the player standing at his mark", () -> num(PLAYER + "flags") < health);
        // Any multiple of 25 passes, since more than one blast may hit before this read.
        assertEquals("by the missile's 25 a blast", 0, (health - num(PLAYER + "flags")) % 25);
        assertEquals("the boss untouched", 110, num(BOSS + "flags"));
        // Rounds of weapon 6 are in counters[6][0]; they are read before firing so the boss's loss
        // can be compared with the shots spent.
        int rounds = ((int[][]) GameHost.get(PLAYER + "counters"))[6][0];
        CombatTest.pressUntil(KEY_0, "the weapon drawn (0)", () -> num(PLAYER + "action") == 0);
        // Up to ten 300 ms holds, stopping at the first loss of boss health from 110.
        for (int i = 0; i < 10 && num(BOSS + "flags") == 110; i++) {
            GameHost.hold(KEY_5, 300); // weapon 6 fires while 5 is held
        }
        int spent = rounds - ((int[][]) GameHost.get(PLAYER + "counters"))[6][0], lost = 110 - num(BOSS + "flags");
        // Each round takes at most 1 health, so the loss can't exceed the rounds spent, and some
        // round must have hit.
        assertTrue("a shot takes 1: " + lost + " for " + spent + " rounds", lost > 0 && lost <= spent);
        int[][] commands = (int[][]) GameHost.get("Game.commandTable");
        boolean bar = false;
        // The HUD is found as a command-table row of 6, 300 and 92.
        for (int[] c : commands) bar |= c[0] == 6 && c[1] == 300 && c[2] == 92;
        assertTrue("its health on the HUD bar", bar);
    }

    @Test
    public void e_underTheRoofItsMissilesStrikeTheRoofAndShotsTakeItToZeroAndItsEnd() throws Exception {
        // Under the roof the boss follows him, so its missiles hit the roof instead of him.
        CombatTest.walkTo(350); // under the roof (x 280-419) the boss follows him to
        // His health is kept to show at the end that no blast under the roof hurt him.
        int health = num(PLAYER + "flags");
        boolean refilled = false;
        // At most 200 rounds of firing, ending early once either the boss or the player is at 0.
        for (int i = 0; i < 200 && num(BOSS + "flags") > 0 && num(PLAYER + "flags") > 0; i++) {
            // A single refill from the ammo under the roof's left end, taken once fewer than 10
            // rounds remain.
            if (!refilled && ((int[][]) GameHost.get(PLAYER + "counters"))[6][0] < 10) {
                CombatTest.walkTo(295); // the ammo under the roof's left end
                CombatTest.walkTo(350);
                refilled = true;
            }
            // He is turned toward the boss each round because it moves; true faces left when the
            // boss is left of him.
            EnemyTest.face(num(BOSS + "posX") < num(PLAYER + "posX"));
            // He must be in action 0 with the weapon drawn before holding 5 fires it.
            if (num(PLAYER + "action") != 0) GameHost.press(KEY_0);
            GameHost.hold(KEY_5, 500);
        }
        // The clamp to 0 lets the boss's health go below zero and still pass.
        assertEquals("shot down to 0", 0, Math.max(0, num(BOSS + "flags")));
        GameHost.waitFor("its end (4: 12, then done)", () -> GameHost.get(BOSS + "acted").equals(true));
        boolean roof = false;
        // A box set off above y 150 is on the roof, not on the floor at y 199, as in the earlier
        // strike.
        for (int b = 39; b <= 41; b++) roof |= num("Actor.sprites[" + b + "].posY") < 150 && num("Actor.sprites[" + b + "].phase") == 2;
        assertTrue("its missiles struck the roof and set off their boxes there", roof);
        assertEquals("and none hurt him", health, num(PLAYER + "flags"));
    }
}
