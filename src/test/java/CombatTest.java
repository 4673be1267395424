/*
 * Plays stealth fights on levels 1 and 4 through the emulated MIDlet, each test going on from
 * where the last one left the player, so the name-sorted order matters. Keys are sent as MIDP key
 * codes. Outcomes are read from the player's and enemies' fields: action and phase numbers, flags
 * as health, and posX and posY. walkTo, backTo and pressUntil retry steps and presses, since a
 * press on a frame that does not read the keys is lost and a step may move more or less than
 * asked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 17 on level 1: ammo for weapons 6 and 5 by the start, a hiding place at x 110, a guard at 170, the enemy
 * patrolling the platform above, then a guard who talks (a quick-time fight) at 620, a guard at 780 and one who talks at
 * 860, all with their backs to the player, then a block with a shelf out from its top and a guard under it (1052),
 * then a second block and shelf and in a dip past its end a guard (1295), a third block with a guard at its edge (1555) and
 * on a step beside it a guard (1575), and one who talks (1680).
 * The tests go on from where the last one left the player; the guard at 860, alone in his room, is grabbed and held as a shield;
 * then level 4's hiding place on a patrol's round, and level 1 again on the third difficulty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Field paths into level 1's actors, by their place in Actor.sprites; tests on other actors
     * build their own.
     */
    static final String PLAYER = "Actor.player.", LOCKER = "Actor.sprites[1].", GUARD = "Actor.sprites[2].",
            UPPER = "Actor.sprites[6].", TARGET = "Actor.sprites[7].", TALKER = "Actor.sprites[5].";
    /**
     * MIDP key codes are the characters' codes: 48 is '0' and 35 is '#'.
     */
    static final int KEY_0 = 48, KEY_2 = 50, KEY_5 = 53, KEY_8 = 56, KEY_9 = 57, HASH = 35;

    @BeforeClass
    public static void boot() throws Exception {
        // Boots the MIDlet, reaches the main menu with select, and starts level 1, once for all
        // the tests.
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(1);
    }

    @Test
    public void a_twoHidesInTheLockerAndTwoLeavesIt() throws Exception {
        // The hiding place at 110.
        walkTo(110);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        // 2 hides the player while he stands at the hiding place; pressed again, it lets him out.
        GameHost.press(KEY_2);
        GameHost.waitFor("hidden (94)", () -> GameHost.num(PLAYER + "action") == 94);
        assertEquals("the hidden player is drawn behind the scenery", 1, GameHost.num(PLAYER + "mode"));
        // The locker's own action returns to 0 once it has closed behind him.
        GameHost.waitFor("the locker closed", () -> GameHost.num(LOCKER + "action") == 0);
        GameHost.press(KEY_2);
        GameHost.waitFor("out again (95, then 54)", () -> GameHost.num(PLAYER + "action") == 54);
        assertEquals("drawn in front again", 2, GameHost.num(PLAYER + "mode"));
    }

    @Test
    public void b_hashCyclesTheWeaponsAndFiveShootsTheGuard() throws Exception {
        // Back over the pickups by the start, then to 100, short of the guard at 170.
        walkTo(60);
        walkTo(100);
        EnemyTest.face(false); // a step past 100 and back leaves him facing left
        int[][] c = counters();
        // counters[w][0] holds the rounds for weapon w.
        assertEquals("the loadout's weapon 1", 10, c[1][0]);
        assertEquals("weapon 6 picked up", 30, c[6][0]);
        assertEquals("weapon 5 picked up, and taken", 8, c[5][0]);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        for (int w : new int[] {6, 1, 5}) {
            int before = GameHost.num(PLAYER + "weaponIndex");
            // Up to three presses per weapon, stopping as soon as the index changes.
            for (int i = 0; i < 3 && GameHost.num(PLAYER + "weaponIndex") == before; i++) {
                GameHost.press(HASH); // a press on the frame a step ends is not read
            }
            assertEquals("# cycles 1 -> 5 -> 6 " + GameHost.num(PLAYER + "action") + " " + GameHost.num("Game.phase") + " " + GameHost.get(PLAYER + "disguised"), w, GameHost.num(PLAYER + "weaponIndex"));
        }
        // 0 draws the weapon the last '#' chose, weapon 5.
        GameHost.press(KEY_0);
        GameHost.waitFor("the weapon drawn (0)", () -> GameHost.num(PLAYER + "action") == 0);
        // Held for 1.5 s, 2 aims up until it stops at 30; 8 then aims down, past level at 90, to
        // 150.
        GameHost.hold(KEY_2, 1500);
        assertEquals("up aims to 30 degrees at most", 30, GameHost.num(PLAYER + "aimAngle"));
        GameHost.hold(KEY_8, 2500);
        assertEquals("down aims to 150 at most", 150, GameHost.num(PLAYER + "aimAngle"));
        GameHost.press(KEY_0);
        GameHost.waitFor("the weapon put away", () -> GameHost.num(PLAYER + "action") == 54);
        // Drawing the weapon again resets the aim to level, 90.
        GameHost.press(KEY_0);
        GameHost.waitFor("drawn again, level on the guard", () -> GameHost.num(PLAYER + "action") == 0);
        assertEquals("level", 90, GameHost.num(PLAYER + "aimAngle"));
        int shots = 0;
        // flags is the guard's health; shots go one second apart, at most 8 of them, until it is
        // gone.
        for (; shots < 8 && GameHost.num(GUARD + "flags") > 0; shots++) {
            GameHost.press(KEY_5);
            Thread.sleep(1000);
        }
        assertTrue("the guard is hit: one hit takes all its health", GameHost.num(GUARD + "flags") <= 0);
        assertTrue("rounds spent", counters()[5][0] < 8);
        // The shot is heard: the enemy on the platform above leaves mode 0.
        GameHost.waitFor("the enemy above is alerted (1, then in combat 2)", () -> GameHost.num(UPPER + "mode") != 0);
        // 0 is pressed only while the weapon is still drawn, for up to 10 s.
        for (int i = 0; i < 20 && GameHost.num(PLAYER + "action") != 54; i++) {
            if (GameHost.num(PLAYER + "action") == 0) GameHost.press(KEY_0); // read only once the shot is over
            Thread.sleep(500);
        }
        assertEquals("the weapon put away", 54, GameHost.num(PLAYER + "action"));
        GameHost.waitFor("the enemy above back on its round", () -> GameHost.num(UPPER + "mode") == 0);
    }

    @Test
    public void c_fiveOnAGuardWhoTalksStartsAQuickTimeFightTheRightKeyWins() throws Exception {
        backTo(TALKER);
        // Behind the talking guard at 620, 5 opens the fight.
        pressUntil(KEY_5, "the fight (270, then its window 100)", () -> GameHost.num(PLAYER + "action") == 270 || GameHost.num(PLAYER + "action") == 100);
        GameHost.waitFor("the window: the key prompted, the countdown running", () -> GameHost.num(PLAYER + "action") == 100
            && GameHost.num(PLAYER + "comboPhase") == 0);
        // comboKeys[0] is the key prompted for the first step.
        assertEquals("on the first difficulty the prompt is always 5 (comboKeys 0)", 0, ((int[]) GameHost.get(PLAYER + "comboKeys"))[0]);
        int rounds = counters()[5][0];
        // Up to six holds of 60 ms while the window is open.
        for (int i = 0; i < 6 && GameHost.num(PLAYER + "action") == 100; i++) {
            GameHost.hold(KEY_5, 60); // a press is read only on a frame that reads the keys
        }
        assertEquals("the right key wins the step (101)", 101, GameHost.num(PLAYER + "action"));
        // The guard goes down before the player's fight ends and he stands again.
        GameHost.waitFor("the guard down", () -> GameHost.num(TALKER + "flags") <= 0);
        GameHost.waitFor("the fight over", () -> GameHost.num(PLAYER + "action") == 54);
        assertEquals("he talked: 8 rounds for weapon 5 (notifyAllies 1)", rounds + 8, counters()[5][0]);
        int frames = GameHost.num("Game.animTick");
        // Waits past 10 frames so that the next step starts with the flash gone.
        GameHost.waitFor("the frames the won key's flash was drawn on are over", () -> GameHost.num("Game.animTick") > frames + 10);
        walkTo(260); // into the first room (Fighter.checkEdgeDrop: rooms 280 wide)
        assertTrue("in the first room: at " + GameHost.num(PLAYER + "posX") + ", action " + GameHost.num(PLAYER + "action") + ", health " + GameHost.num(PLAYER + "flags")
            + ", the enemy above in mode " + GameHost.num(UPPER + "mode"), GameHost.num(PLAYER + "posX") < 280);
        // Both read 0 once a whole frame has been drawn with him in the first room.
        GameHost.waitFor("the view follows him: each frame is drawn to its end (Game.minX, set after paintGame)",
            () -> GameHost.num("Game.minX") == 0 && GameHost.num("Game.boundLeft") == 0);
    }

    @Test
    public void d_fiveWithAnUnawareGuardAtTheBackTakesHimDown() throws Exception {
        // The guard at 780.
        backTo(TARGET); // his back to the guard: checkInteractions takes down (113) one that collides behind the player
        pressUntil(KEY_5, "the takedown (113)", () -> GameHost.num(PLAYER + "action") == 113);
        // flags at 0 or below means down.
        GameHost.waitFor("the guard down", () -> GameHost.num(TARGET + "flags") <= 0);
    }

    @Test
    public void da_aWalkIntoAGuardsBackGrabsHimFiveHoldsHimAsAShieldZeroShootsAndFiveThrowsHim() throws Exception {
        String shield = "Actor.sprites[8].";
        // 60 px short of him, so that the walk into his back is what grabs him.
        walkTo(GameHost.num(shield + "posX") - 60); // the guard by the exit, alone in his room
        // Holding right walks him into the guard's back; no key does the grab.
        MovementTest.holdUntil(GameHost.RIGHT, "the walk into his back grabs him (91)", () -> GameHost.num(PLAYER + "action") == 91);
        assertTrue("he reels (49, 250), turned the player's way", GameHost.num(shield + "action") == 49 && GameHost.num(shield + "phase") == 250
            && GameHost.get(shield + "facingLeft").equals(false));
        // 32 passes quickly into 33, so either one counts.
        pressUntil(KEY_5, "5 takes hold of him (32)", () -> GameHost.num(PLAYER + "action") == 32 || GameHost.num(PLAYER + "action") == 33);
        GameHost.waitFor("holding him (33)", () -> GameHost.num(PLAYER + "action") == 33);
        // pending holds the very actor object found in Actor.sprites[8], compared by reference.
        assertTrue("he is held", GameHost.get(PLAYER + "pending") == GameHost.get("Actor.sprites[8]"));
        // 0 draws weapon 1 over the held guard.
        pressUntil(KEY_0, "0 aims over him (275)", () -> GameHost.num(PLAYER + "action") == 275);
        assertEquals("with weapon 1", 1, GameHost.num(PLAYER + "weaponIndex"));
        // The shot can be over before a poll sees 276, so a running cooldown also proves it was
        // fired.
        pressUntil(KEY_5, "5 fires (276)", () -> GameHost.num(PLAYER + "action") == 276 || GameHost.num(PLAYER + "cooldown") > 0);
        pressUntil(KEY_0, "0 lowers it, still holding (33)", () -> GameHost.num(PLAYER + "action") == 33);
        // On the floor, 5 throws him; at a block's edge it sets him down instead, as dca_ shows.
        pressUntil(KEY_5, "5 on the floor throws him (34)", () -> GameHost.num(PLAYER + "action") == 34);
        GameHost.waitFor("let go", () -> GameHost.get(PLAYER + "pending") == null && GameHost.num(PLAYER + "action") == 54);
        // He lands at the player's own x.
        GameHost.waitFor("thrown down at his feet (70)", () -> GameHost.num(shield + "flags") <= 0 && GameHost.num(shield + "phase") == 70
            && GameHost.num(shield + "posX") == GameHost.num(PLAYER + "posX"));
    }

    @Test
    public void db_hangingFromALedgeFiveTakesDownTheGuardBelow() throws Exception {
        String under = "Actor.sprites[12]."; // in the dip under the shelf, facing the block
        // Short of the first block.
        walkTo(900);
        MovementTest.holdUntil(GameHost.RIGHT, "bumping into the block (166)", () -> GameHost.num(PLAYER + "action") == 166);
        GameHost.waitFor("against it (58)", () -> GameHost.num(PLAYER + "action") == 58);
        // posY 139 is the top of the block.
        pressUntil(KEY_2, "climbed onto it", () -> GameHost.num(PLAYER + "posY") == 139 && GameHost.num(PLAYER + "action") == 54);
        walkTo(1020);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        // Crouched, a tap moves a few pixels, fine enough to stop at the edge.
        pressUntil(KEY_8, "crouched (-3)", () -> GameHost.num(PLAYER + "action") == -3);
        for (int i = 0; i < 20 && GameHost.num(PLAYER + "posX") < 1041; i++) { // 19 px on is past the shelf's end (1059)
            GameHost.hold(GameHost.RIGHT, 40);
            // 600 ms apart, so that two taps are not read as a roll.
            Thread.sleep(600);
        }
        // At the edge, 8 hangs him; 46 may pass before a poll sees it, so either counts.
        pressUntil(KEY_8, "8 at the edge hangs him from it (46, -29)", () -> GameHost.num(PLAYER + "action") == 46 || GameHost.num(PLAYER + "action") == -29);
        GameHost.waitFor("hanging (-29)", () -> GameHost.num(PLAYER + "action") == -29);
        assertTrue("57 px lower, turned to the shelf", GameHost.num(PLAYER + "posY") == 196 && (Boolean) GameHost.get(PLAYER + "facingLeft"));
        // The guard may be down before a poll sees 66, so either proves the takedown.
        pressUntil(KEY_5, "the takedown from the ledge (66)", () -> GameHost.num(PLAYER + "action") == 66 || GameHost.num(under + "flags") <= 0);
        GameHost.waitFor("the guard down", () -> GameHost.num(under + "flags") <= 0);
        GameHost.waitFor("hanging again", () -> GameHost.num(PLAYER + "action") == -29);
        // 2 climbs back to the top, posY 139, and stands.
        pressUntil(KEY_2, "2 climbs back up (47)", () -> GameHost.num(PLAYER + "posY") == 139 && GameHost.num(PLAYER + "action") == 54);
    }

    @Test
    public void dc_aFallOnAGuardFromAboveTakesHimDown() throws Exception {
        String below = "Actor.sprites[9]."; // in the dip past the second shelf's end, his back to it
        // posY 199 is the floor below the shelf.
        MovementTest.holdUntil(GameHost.RIGHT, "off the first shelf's end", () -> GameHost.num(PLAYER + "posY") == 199);
        walkTo(1120);
        // The bump, 166, settles into standing against the block, 58, from where 2 climbs.
        MovementTest.holdUntil(GameHost.RIGHT, "bumping into the second block (166)", () -> GameHost.num(PLAYER + "action") == 166);
        GameHost.waitFor("against it (58)", () -> GameHost.num(PLAYER + "action") == 58);
        pressUntil(KEY_2, "climbed onto it", () -> GameHost.num(PLAYER + "posY") == 139 && GameHost.num(PLAYER + "action") == 54);
        // Walking off the shelf's end drops him onto the guard below.
        MovementTest.holdUntil(GameHost.RIGHT, "off the shelf's end (69, 31)", () -> GameHost.num(PLAYER + "posY") > 139);
        // 251 passes into the window 122, so either counts.
        GameHost.waitFor("the fall onto him (251)", () -> GameHost.num(PLAYER + "action") == 251 || GameHost.num(PLAYER + "action") == 122);
        GameHost.waitFor("its window (122): the key prompted", () -> GameHost.num(PLAYER + "action") == 122 && GameHost.num(PLAYER + "comboPhase") == 0);
        for (int i = 0; i < 6 && GameHost.num(PLAYER + "action") == 122; i++) {
            GameHost.hold(KEY_5, 60);
        }
        assertEquals("the right key wins the step (124)", 124, GameHost.num(PLAYER + "action"));
        GameHost.waitFor("the guard down", () -> GameHost.num(below + "flags") <= 0);
    }

    @Test
    public void dca_fiveAtTheBlocksEdgeSetsTheHeldGuardDownOverItAndHisFallDownsTheGuardBelow() throws Exception {
        String held = "Actor.sprites[14].", below = "Actor.sprites[15]."; // at the third block's edge; on the step beside it
        // Short of the third block.
        walkTo(1440);
        pressUntil(KEY_2, "climbed onto the third block", () -> GameHost.num(PLAYER + "posY") == 139 && GameHost.num(PLAYER + "action") == 54);
        EnemyTest.crouchTo(GameHost.num(held + "posX") - 14, false); // as near the edge as his back allows: 5 sets down only where the tile 10 px past the front is free
        // Behind him, 5 takes hold, as in da_.
        pressUntil(KEY_5, "5 at his back takes hold of him (32)", () -> GameHost.num(PLAYER + "action") == 32 || GameHost.num(PLAYER + "action") == 33);
        GameHost.waitFor("holding him (33)", () -> GameHost.num(PLAYER + "action") == 33);
        pressUntil(KEY_5, "5 with the tile ahead free sets him down over the edge (42, then his fall 43), not thrown (22)",
            () -> GameHost.num(held + "action") == 42 || GameHost.num(held + "action") == 43);
        // The dropped guard's fall takes down the one on the step: phase 70, as in da_.
        GameHost.waitFor("his fall downs the guard below (65, 70)", () -> GameHost.num(below + "flags") <= 0 && GameHost.num(below + "phase") == 70);
    }

    @Test
    public void dd_withNoKeyInAQuickTimeWindowTheStepIsLost() throws Exception {
        String talker = "Actor.sprites[13].";
        // The next guard who talks, further on.
        backTo(talker);
        pressUntil(KEY_5, "the fight (270, then its window 100)", () -> GameHost.num(PLAYER + "action") == 270 || GameHost.num(PLAYER + "action") == 100);
        GameHost.waitFor("the window: the key prompted", () -> GameHost.num(PLAYER + "action") == 100 && GameHost.num(PLAYER + "comboPhase") == 0);
        // flags is the player's health too.
        int health = GameHost.num(PLAYER + "flags");
        // No key is pressed, so the window runs out.
        GameHost.waitFor("the countdown out: the step lost (comboPhase 1)", () -> GameHost.num(PLAYER + "comboPhase") == 1);
        assertTrue("he is hit", GameHost.num(PLAYER + "flags") < health);
        assertTrue("the guard is not down", GameHost.num(talker + "flags") > 0);
    }

    @Test
    public void e_fiveFromHidingTakesDownTheEnemyPassing() throws Exception {
        // level 4: a guard at 440, his back to the player; a hiding place at 540 on the round of the heavy guard (520-580)
        GameHost.quitToMenu();
        GameHost.selectLevel(4);
        String guard = "Actor.sprites[1].", patrol = "Actor.sprites[2].";
        // Stops 40 px short of the guard at 440.
        walkTo(400);
        // its back to him from when it leaves its left node until it has waited at the right one (255 frames)
        GameHost.waitFor("the patrol walking away", () -> GameHost.get(patrol + "facingLeft").equals(false) && GameHost.num(patrol + "posX") < 560);
        EnemyTest.takedown(guard);
        // To the hiding place at 540, on the patrol's round.
        walkTo(540);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        // 2 hides him again, here at 540.
        pressUntil(KEY_2, "hidden (94)", () -> GameHost.num(PLAYER + "action") == 94);
        GameHost.waitFor("the patrol comes by", () -> Math.abs(GameHost.num(patrol + "posX") - 540) < 10);
        // Hidden, 5 on the passing patrol opens a quick-time fight, 151.
        pressUntil(KEY_5, "the fight from hiding (151)", () -> GameHost.num(PLAYER + "action") == 151);
        GameHost.waitFor("its window (152): the key prompted", () -> GameHost.num(PLAYER + "action") == 152 && GameHost.num(PLAYER + "comboPhase") == 0);
        for (int i = 0; i < 6 && GameHost.num(PLAYER + "action") == 152; i++) {
            GameHost.hold(KEY_5, 60);
        }
        assertEquals("the right key wins the step (153)", 153, GameHost.num(PLAYER + "action"));
        GameHost.waitFor("the enemy down", () -> GameHost.num(patrol + "flags") <= 0);
        // introDone stays false: the alarm was never raised.
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
    }

    @Test
    public void f_onTheThirdDifficultyAWrongKeyInAQuickTimeWindowLosesTheStep() throws Exception {
        GameHost.quitToMenu();
        // Row 1 of the main menu opens the difficulty menu, screen 6.
        GameHost.cursorTo(GameHost.UP, 1);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor("the difficulty menu", () -> GameHost.num("Game.nextScreen") == 6);
        Thread.sleep(1000); // the rows slide in before the cursor moves
        GameHost.cursorTo(GameHost.DOWN, 2); // open with the code typed at the start (Game.getTileState, code 3)
        GameHost.press(GameHost.SELECT);
        // A new game asks before overwriting the save, on screen 7; row 0 confirms.
        GameHost.waitFor("the save's overwrite asked", () -> GameHost.num("Game.nextScreen") == 7);
        // The confirm rows slide in too.
        Thread.sleep(1000);
        GameHost.cursorTo(GameHost.UP, 0);
        GameHost.press(GameHost.SELECT);
        GameHost.startPlay();
        // selectedTab counts difficulties from 0.
        assertEquals("the third difficulty", 2, GameHost.num("Game.selectedTab"));
        // Back to the menu to pick level 1 on the new difficulty.
        GameHost.quitToMenu();
        GameHost.selectLevel(1);
        backTo(GUARD); // taken down without a sound, as d_ does
        pressUntil(KEY_5, "the takedown (113)", () -> GameHost.num(PLAYER + "action") == 113);
        GameHost.waitFor("the guard down", () -> GameHost.num(GUARD + "flags") <= 0);
        backTo(TALKER);
        // Then the fight with the talker at 620, up again on this new game.
        pressUntil(KEY_5, "the fight (270, then its window 100)", () -> GameHost.num(PLAYER + "action") == 270 || GameHost.num(PLAYER + "action") == 100);
        GameHost.waitFor("the window: the key prompted", () -> GameHost.num(PLAYER + "action") == 100 && GameHost.num(PLAYER + "comboPhase") == 0);
        // animTick counts frames, so the window's start can be compared with the moment the step
        // is lost.
        int opened = GameHost.num("Game.animTick");
        GameHost.hold(KEY_9, 60); // never a prompt: those are 5, up, left, right and down
        GameHost.waitFor("the step lost (comboPhase 1)", () -> GameHost.num(PLAYER + "comboPhase") == 1);
        // Under 20 frames, well before the window's 25 run out.
        assertTrue("at once, not when the window's 25 frames run out", GameHost.num("Game.animTick") - opened < 20);
        // A lost step leaves the guard standing.
        assertTrue("the guard is not down", GameHost.num(TALKER + "flags") > 0);
    }

    /** As EnemyTest.walkTo, with more steps: on a loaded machine a step of 80 ms may move the player a pixel or two. */
    static void walkTo(int x) throws Exception {
        // Up to 300 steps of 80 ms, stopping within 6 px on either side, so walkTo(260) ends
        // between 254 and 266.
        for (int i = 0; i < 300 && Math.abs(GameHost.num(PLAYER + "posX") - x) > 6; i++) {
            GameHost.hold(GameHost.num(PLAYER + "posX") < x ? GameHost.RIGHT : GameHost.LEFT, 80);
        }
    }

    /**
     * Walks to just left of the enemy, who faces on to the right, and turns his back to him: crouched, a tap moves him 3
     * or 4 px and a turn none, so he stops 7 to 10 px behind him: in reach, and out of his view (up to 5 px behind counts
     * as in front, Actor.isInFrontOf), where a walking step of 9 or 10 px may end.
     */
    static void backTo(String e) throws Exception {
        int x = GameHost.num(e + "posX");
        // 40 px short and standing, then crouched for fine steps.
        walkTo(x - 40);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        pressUntil(KEY_8, "crouched (-3)", () -> GameHost.num(PLAYER + "action") == -3);
        // Taps right until within 10 px of him, at most 40 taps.
        for (int i = 0; i < 40 && GameHost.num(PLAYER + "posX") < x - 10; i++) {
            GameHost.hold(GameHost.RIGHT, 40); // now and then one falls between two reads of the keys
            Thread.sleep(600); // two taps close together roll him (39)
        }
        // A turn costs no movement, so the gap stays.
        EnemyTest.face(true);
        // Up stands him again, 54.
        pressUntil(GameHost.UP, "standing up (54)", () -> GameHost.num(PLAYER + "action") == 54);
        // At least 6 px behind, beyond the 5 px that still count as in front.
        assertTrue("his back to him at " + GameHost.num(PLAYER + "posX") + " by " + x + ", health " + GameHost.num(PLAYER + "flags"),
            (Boolean) GameHost.get(PLAYER + "facingLeft") && x - GameHost.num(PLAYER + "posX") >= 6);
    }

    /** Presses the key again while the state has not come: a press on a frame that does not read the keys is lost. */
    static void pressUntil(int key, String what, GameHost.Condition c) throws Exception {
        // Up to five presses, each followed by up to 1.5 s of polling every 50 ms.
        for (int i = 0; i < 5 && !c.holds(); i++) {
            GameHost.press(key);
            for (int t = 0; t < 30 && !c.holds(); t++) Thread.sleep(50);
        }
        // The message carries the state the game was in, to show why the wait failed.
        assertTrue(what + " (action " + GameHost.num(PLAYER + "action") + " at " + GameHost.num(PLAYER + "posX") + ", alarm meter " + GameHost.num("Game.dropCount")
            + ", the enemy above in mode " + GameHost.num(UPPER + "mode") + ")", c.holds());
    }

    static int[][] counters() throws Exception {
        // Indexed by weapon; entry 0 holds its rounds.
        return (int[][]) GameHost.get("Actor.player.counters");
    }
}
