/*
 * Drives the running game through GameHost key presses and reads its actors' fields by dotted
 * path, checking how the level 4 and level 6 enemies react to takedowns, shots, thrown noise, the
 * camera and the player's stances. The tests run in name order in one game session booted once.
 * Several of them depend on the state the previous test leaves behind: d_ leaves the player facing
 * the guard with the alarm running for da_, e_ leaves him in the shadow for ea_, and f_ loads
 * level 6 for g_. The helpers retry key input a bounded number of times, because a press can fall
 * between two reads of the keys. restart replays the level through the pause menu, so the next
 * test starts from the level's start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 19: the enemies on level 4 (a guard standing on a one-node path at x 440, a heavy guard patrolling 520-580
 * beside it, a shadow at 570-650, a security camera at x 820, a throwable by the start): knockdown, revive and the way
 * home, a shot's noise and the search meter, a thrown noise (80 -> 84), the camera's ray, sight and the alarm, the
 * shadow that turns sight into suspicion and, with the alarm on, wakes the sleeper in its box; on level 6 the heavy
 * guard blind to stance 2 on the other plane.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    /**
     * These are prefixes for GameHost's dotted field paths, and each test appends a field name to
     * one. Sprite 1 is the guard that stands at 440, sprite 2 is the heavy guard whose path has
     * nodes at 520 and 580, and the last prefix is the player's own fields.
     */
    static final String GUARD = "Actor.sprites[1].", PATROL = "Actor.sprites[2].", PLAYER = "Actor.player.";
    /**
     * These are the character codes of '5' and '*'. The tests use 5 as the action key and * to
     * cycle the gadgets.
     */
    static final int KEY_5 = 53, STAR = 42;

    /**
     * The game boots once for the whole class, so every test continues in the same session. No
     * test may assume a fresh level unless the test before it called restart.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(4);
    }

    @Test
    public void a_eachEnemyDrawsWithItsVariant() throws Exception {
        // level 4 keeps every enemy on the base variant, which is 3 outside the classic mode
        for (String e : new String[] {GUARD, PATROL}) {
            // The expected variant is chosen at run time from Game.loaded: true expects 0 and
            // anything else expects 3. The same assertion therefore holds in either mode the
            // session booted into.
            assertEquals("the variant", GameHost.get("Game.loaded").equals(true) ? 0 : 3, GameHost.num(e + "variant"));
            // targetIndex must equal whatever variant the sprite holds. A palette chosen apart
            // from the variant fails here even when the variant itself is right.
            assertEquals("the palette it draws with", GameHost.num(e + "variant"), GameHost.num(e + "targetIndex"));
        }
    }

    @Test
    public void b_oneHitDownsTheGuardAndItsAllyRevivesIt() throws Exception {
        // The patrol must be waiting at its right node with its back turned before the takedown
        // starts; downBoth's retry shows that a turned patrol sees the player and fights.
        toPatrolTurnedAway();
        takedown(GUARD);
        // flags is treated as health. A value of zero or below after one takedown means the whole
        // amount went in a single hit.
        assertTrue("one hit takes all its health", GameHost.num(GUARD + "flags") <= 0);
        GameHost.waitFor("the knockdown ends lying (45)", () -> GameHost.num(GUARD + "action") == 45);

        // the heavy guard (sight 110) comes back, sees its downed ally in front and walks to it
        walkTo(365);
        GameHost.waitFor("the patrol goes to its ally (83)", () -> GameHost.num(PATROL + "phase") == 83);
        walkTo(330);
        GameHost.waitFor("the revive (241)", () -> GameHost.num(PATROL + "phase") == 241);
        GameHost.waitFor("the guard gets up and looks around (240)", () -> GameHost.num(GUARD + "phase") == 240);
        // A revive restores health to exactly 100.
        assertEquals("its health is back", 100, GameHost.num(GUARD + "flags"));
        GameHost.waitFor("the reviver walks home (86)", () -> GameHost.num(PATROL + "phase") == 86);
        // targetX2 holds the x the reviver is heading for. Either end of its 520-580 path is
        // accepted as home.
        int to = GameHost.num(PATROL + "targetX2");
        assertTrue("home is a node of its path: " + to, to == 520 || to == 580);
        // The level restarts so that the next test meets both enemies back at their starting
        // places.
        restart();
    }

    @Test
    public void c_theCameraRayRaisesTheAlarm() throws Exception {
        // Both enemies are downed first, so neither can see the player on his way to the camera at
        // 820. That leaves the ray as the only thing that can set the alarm.
        downBoth();
        // Game.introDone is read as the alarm flag throughout these tests.
        assertEquals("no alarm yet", false, GameHost.get("Game.introDone"));
        walkTo(820);
        GameHost.waitFor("the ray meets the player", () -> GameHost.get("Game.introDone").equals(true));
        // Game.dropCount is read as the alarm meter, and a value above zero means it is running.
        assertTrue("the alarm meter runs", GameHost.num("Game.dropCount") > 0);
        restart();
    }

    @Test
    public void d_aGuardThatSeesThePlayerRaisesTheAlarmAndAttacks() throws Exception {
        // At 400 the player stands left of the guard at 440, behind it, so its mode stays 0 until
        // he crouches past it.
        walkTo(400);
        assertEquals("behind the guard the player is not seen", 0, GameHost.num(GUARD + "mode"));
        crouchTo(480, false); // his back to the guard
        // Mode 2 is the fighting mode that fighting() checks for.
        GameHost.waitFor("the guard sees the player", () -> GameHost.num(GUARD + "mode") == 2);
        GameHost.waitFor("the alarm", () -> GameHost.get("Game.introDone").equals(true));
        // Both enemies must show mode 2 together with phase 100 or 90.
        GameHost.waitFor("every enemy on screen fights", () -> fighting(GUARD) && fighting(PATROL));
        // the patrol on his right strikes him face to face (10): a blow of 20 is the guard's
        blow("from behind (both facing the same way) a blow takes twice the guard's damage (20)", 20);
        // Health and the frame counter are read together, so the damage can be measured over
        // exactly three frames.
        int health = GameHost.num(PLAYER + "flags"), frames = GameHost.num("Game.animTick");
        GameHost.waitFor("three frames on", () -> GameHost.num("Game.animTick") >= frames + 3);
        // A drop below 20 over three frames shows the swing landed once. Two blows of 20 would
        // take 40.
        assertTrue("a swing hits once (its frame 1 lasts a tick), then pauses (100)", health - GameHost.num(PLAYER + "flags") < 20);
        restart();
        // under blows the player cannot turn, so he turns to face the guard before it sees him
        crouchTo(480, true);
        // now the patrol strikes his back (20): a blow of 10 is the guard's
        blow("face to face it takes the guard's damage (10)", 10);
    }

    @Test
    public void da_duringTheAlarmFiveAtTheGuardInReachStartsAFightOfTwoSteps() throws Exception {
        // d_ leaves him facing the guard, the alarm running: 5 no longer takes hold (Fighter.checkInteractions, 157)
        CombatTest.pressUntil(KEY_5, "the fight (157, then its first window 158)", () -> GameHost.num(PLAYER + "action") == 157 || GameHost.num(PLAYER + "action") == 158);
        // Each pass handles one window: it waits for the prompt, presses until the window closes,
        // then checks the step was won.
        for (int window : new int[] {158, 160}) { // the second opens when the first step is won (159)
            // The wait needs both the window's action and comboPhase 0, so that no press lands
            // before the prompt.
            GameHost.waitFor("window " + window + ": the key prompted", () -> GameHost.num(PLAYER + "action") == window && GameHost.num(PLAYER + "comboPhase") == 0);
            // There are up to six holds of 5, stopping as soon as the action leaves the window. A
            // missed press is repeated without the loop running on into the next window.
            for (int i = 0; i < 6 && GameHost.num(PLAYER + "action") == window; i++) {
                GameHost.hold(KEY_5, 60);
            }
            // comboPhase 2 after the window closes is taken as the step won, and any other value
            // fails the test.
            assertEquals("the right key wins the step", 2, GameHost.num(PLAYER + "comboPhase"));
        }
        // Phase 70 is the knockdown that takedown also waits for, and health must be zero or
        // below.
        GameHost.waitFor("the guard down", () -> GameHost.num(GUARD + "flags") <= 0 && GameHost.num(GUARD + "phase") == 70);
    }

    @Test
    public void e_aGuardThatSeesThePlayerHiddenInTheShadowOnlyShufflesCloser() throws Exception {
        // d_ and da_ end with the alarm on, so the level starts again.
        restart();
        toPatrolTurnedAway();
        takedown(GUARD);
        crouchTo(562, false); // behind the patrol, in the shadow
        GameHost.waitFor("standing still there he hides (116, zone 21)",
            () -> GameHost.num(PLAYER + "action") == 116 && GameHost.num(PLAYER + "bubbleIcon") == 21);
        // The patrol must stand exactly at 580 while he hides. The steps that follow rely on it
        // facing away there.
        assertEquals("the patrol waits at its node, facing away", 580, GameHost.num(PATROL + "posX"));
        // There are at most 15 presses right, stopping on phase 258. Each press moves him a step
        // in front of the patrol until it notices him.
        for (int i = 0; i < 15 && GameHost.num(PATROL + "phase") != 258; i++) {
            GameHost.press(GameHost.RIGHT); // a step in the hiding pose, in front of the patrol
        }
        // Phase 258 together with mode 1, and not the fighting mode 2, shows that sight became
        // only suspicion.
        assertEquals("the patrol sees him and only shuffles closer (258)", 258, GameHost.num(PATROL + "phase"));
        assertEquals("suspicious, not fighting", 1, GameHost.num(PATROL + "mode"));
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
    }

    @Test
    public void ea_theAlarmWakesTheSleeperInTheShadowsBox() throws Exception {
        // he is still in the shadow's box, the patrol watching him; the shadow wakes the units in its box (state 10/11,
        // action 2) only while the alarm runs, a downed enemy lies in the box or he holds someone
        String sleeper = "Actor.sprites[9].";
        // The sleeper is checked as still asleep only while the alarm meter is at zero. Once the
        // meter runs, the sleeper may already be awake.
        if (GameHost.num("Game.dropCount") == 0) {
            assertTrue("asleep while he only hides", GameHost.num(sleeper + "phase") != 2);
        }
        // No key is pressed here, so the patrol's continued watching is what has to start the
        // alarm meter.
        GameHost.waitFor("watching him ends in the alarm", () -> GameHost.num("Game.dropCount") > 0);
        GameHost.waitFor("the sleeper wakes (2)", () -> GameHost.num(sleeper + "phase") == 2);
        // Leaving its starting x of 640 shows that it moved after waking.
        GameHost.waitFor("and runs off", () -> GameHost.num(sleeper + "posX") != 640);
    }

    @Test
    public void f_aGuardThatSeesThePlayerInStanceTwoWatchesHimBeforeItFights() throws Exception {
        // level 6: a stance-2 zone (trigger action 8) at 320-360, a heavy guard (sight 110) patrolling 400-430 beyond it
        GameHost.quitToMenu();
        // Level 6 is reached through the menu's level select, so f_ and g_ run there and not on
        // level 4.
        GameHost.selectLevel(6);
        // On level 6 the heavy guard is sprite 7, so the level 4 prefixes do not apply.
        String guard = "Actor.sprites[7].";
        // choiceCount 2 is read as stance 2. There are up to 80 holds right, stopping once he is
        // in it.
        for (int i = 0; i < 80 && GameHost.num(PLAYER + "choiceCount") != 2; i++) {
            GameHost.hold(GameHost.RIGHT, 80); // in while the guard walks away
        }
        GameHost.waitFor("stance 2 (170, then 50 in mode 3)", () -> GameHost.num(PLAYER + "action") == 50 && GameHost.num(PLAYER + "mode") == 3);
        GameHost.waitFor("coming back the guard sees him and only watches (258)", () -> GameHost.num(guard + "phase") == 258);
        assertEquals("suspicious, not fighting", 1, GameHost.num(guard + "mode"));
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
        GameHost.waitFor("watching him a while ends in the alarm", () -> GameHost.get("Game.introDone").equals(true));
        // He is still in stance 2 after the alarm, so the alarm came from the guard watching him
        // and not from a change of stance.
        assertEquals("he is still in stance 2", 2, GameHost.num(PLAYER + "choiceCount"));
    }

    @Test
    public void g_theHeavyGuardIsBlindToStanceTwoOnTheOtherPlaneByItsSwitch() throws Exception {
        // level 6: at the zone's left end a plane switch (17); up in stance 2 steps onto it (172), to plane 1
        restart();
        String guard = "Actor.sprites[7].";
        walkTo(280);
        // The guard must face right and be left of 420, walking away, so that the player's way
        // into the zone goes unseen.
        GameHost.waitFor("the guard walks away", () -> !GameHost.get(guard + "facingLeft").equals(true) && GameHost.num(guard + "posX") < 420);
        for (int i = 0; i < 20 && GameHost.num(PLAYER + "choiceCount") != 2; i++) {
            GameHost.hold(GameHost.RIGHT, 80);
        }
        GameHost.waitFor("stance 2", () -> GameHost.num(PLAYER + "action") == 50);
        // There are up to five UP presses. After each one, action 50 is polled for up to a second,
        // because a press can be lost.
        for (int i = 0; i < 5 && GameHost.num(PLAYER + "action") == 50; i++) {
            GameHost.press(GameHost.UP);
            for (int t = 0; t < 20 && GameHost.num(PLAYER + "action") == 50; t++) Thread.sleep(50);
        }
        // Mode 1 with a non-null allySprite, while still in action 50, shows he stands in stance 2
        // on plane 1 by way of the switch.
        GameHost.waitFor("stance 2 on plane 1 by the switch",
            () -> GameHost.num(PLAYER + "action") == 50 && GameHost.num(PLAYER + "mode") == 1 && GameHost.get(PLAYER + "allySprite") != null);
        // if it saw him on the way (172), it has lost him and gone home
        GameHost.waitFor("the guard patrols", () -> GameHost.num(guard + "phase") == 0 && GameHost.num(guard + "mode") == 0);
        // Facing left at 420 or less, the guard has the zone at 320-360 within its sight of 110.
        // For example, from 420 it sees to 310.
        GameHost.waitFor("it comes back facing him, within its sight (110)",
            () -> GameHost.get(guard + "facingLeft").equals(true) && GameHost.num(guard + "posX") <= 420);
        boolean seen = false;
        // The loop polls every 20 ms for 60 game frames, counted on Game.animTick rather than wall
        // time, so a slow machine still gives the guard the full 60 frames.
        for (int from = GameHost.num("Game.animTick"); GameHost.num("Game.animTick") - from < 60; Thread.sleep(20)) {
            // Any sampled frame with phase 258 or a nonzero mode counts as seen, so a suspicion
            // that has already ended still fails the test.
            seen |= GameHost.num(guard + "phase") == 258 || GameHost.num(guard + "mode") != 0;
        }
        assertTrue("the guard never sees him", !seen && GameHost.num(guard + "mode") == 0);
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
    }

    /** Waits for a blow that takes exactly this much of the player's health. */
    static void blow(String what, int size) throws Exception {
        // A one-element array lets the lambda carry the previous reading from one poll to the
        // next.
        int[] last = {GameHost.num(PLAYER + "flags")};
        GameHost.waitFor(what, () -> {
            int now = GameHost.num(PLAYER + "flags");
            // Only a drop of exactly size between two polls matches. With size 20, 100 then 80
            // passes and 100 then 90 does not. Two blows landing between polls, 100 then 60, also
            // do not match.
            boolean hit = last[0] - now == size;
            last[0] = now;
            return hit;
        });
    }

    @Test
    public void c1_aShotDownsTheGuardItsAllySearchesAndGoesHome() throws Exception {
        // From 330, left of the guard at 440, a level shot while standing (action 54) reaches it.
        walkTo(330);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        GameHost.press(KEY_5);
        GameHost.waitFor("the shot downs the guard", () -> GameHost.num(GUARD + "phase") == 70);
        boolean meter = false, lying = false;
        // There are up to 400 polls of 20 ms, about eight seconds, ending early once the patrol
        // heads home (86). The two flags record states that last only part of that time.
        for (int i = 0; i < 400 && GameHost.num(PATROL + "phase") != 86; i++) {
            // the shot's noise sets the patrol searching (40), which fills the HUD's search meter while no alarm runs
            meter |= GameHost.num(PATROL + "phase") == 40 && GameHost.num("Game.bestScore") > 0 && GameHost.num("Game.dropCount") == 0;
            // Action 8 with health of exactly -1 needs to show on only one sampled poll.
            lying |= GameHost.num(GUARD + "action") == 8 && GameHost.num(GUARD + "flags") == -1;
            Thread.sleep(20);
        }
        assertTrue("the search fills the search meter", meter);
        assertTrue("the shot's knockdown chain: knocked back (41), the guard lies (8) marked with health -1", lying);
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
        int to = GameHost.num(PATROL + "targetX2");
        assertTrue("home is a node of its path: " + to, to == 520 || to == 580);
        GameHost.waitFor("there it patrols again (0)", () -> GameHost.num(PATROL + "phase") == 0);
        // The patrol must be within 20 of the node it was sent to.
        assertTrue("from its node", Math.abs(GameHost.num(PATROL + "posX") - to) <= 20);
        restart();
    }

    @Test
    public void c2_aThrownNoiseLeadsTheGuardToItAndHomeAgain() throws Exception {
        walkTo(400);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        face(false); // walkTo's last step may have turned him: the throw goes the way he faces
        GameHost.press(STAR);
        // activeItemSlot 3 is the throwable, the first slot that * selects.
        GameHost.waitFor("aiming the throwable", () -> GameHost.num(PLAYER + "activeItemSlot") == 3);
        GameHost.press(KEY_5);
        GameHost.waitFor("the guard goes to the noise (80)", () -> GameHost.num(GUARD + "phase") == 80);
        int noise = GameHost.num(GUARD + "targetX2");
        // A noise beyond 400 lies on the guard's side, away from the left way out that the player
        // then takes.
        assertTrue("thrown ahead of him, away from the way out: " + noise, noise > 400);
        // There are at most ten holds of 500 ms, stopping once he is left of 150.
        for (int i = 0; i < 10 && GameHost.num(PLAYER + "posX") > 150; i++) {
            GameHost.hold(GameHost.LEFT, 500); // a held key walks on without the taps' pauses: out of its sight before it looks round
        }
        walkTo(100);
        // If the wait times out, the failure message is rebuilt with the guard's, the patrol's and
        // the player's state, to show why phase 84 never came.
        try {
            GameHost.waitFor("at the noise it looks around (84)", () -> GameHost.num(GUARD + "phase") == 84);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": guard " + GameHost.num(GUARD + "phase") + " at " + GameHost.num(GUARD + "posX") + ", patrol "
                + GameHost.num(PATROL + "phase") + ", player at " + GameHost.num(PLAYER + "posX") + ", alarm " + GameHost.get("Game.introDone"));
        }
        // The guard must stop within 10 of the noise's x.
        assertTrue("it walked to the noise: " + GameHost.num(GUARD + "posX"), Math.abs(GameHost.num(GUARD + "posX") - noise) <= 10);
        GameHost.waitFor("then it goes home (86)", () -> GameHost.num(GUARD + "phase") == 86);
        GameHost.waitFor("and stands at its node", () -> GameHost.num(GUARD + "phase") == 0);
        // The guard must be back within 6 of 440, the single node of its path.
        assertTrue("home: " + GameHost.num(GUARD + "posX"), Math.abs(GameHost.num(GUARD + "posX") - 440) <= 6);
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
        restart();
    }

    @Test
    public void c3_aShotSetsOffTheAlarmBoxWhoseNoiseDrawsTheGuard() throws Exception {
        String box = "Actor.sprites[3]."; // on the wall at 380, above a level shot; the guard at 440 on screen with it
        walkTo(330);
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        face(false);
        // KEY_0 draws the weapon, and the wait for action 0 makes sure the aim that follows
        // applies to it.
        GameHost.press(CombatTest.KEY_0);
        GameHost.waitFor("the weapon drawn (0)", () -> GameHost.num(PLAYER + "action") == 0);
        GameHost.hold(CombatTest.KEY_2, 1500); // aimed up as far as it goes (30): over the guard's head, into the box
        GameHost.hold(KEY_5, 60);
        // The loop polls every 10 ms for up to 300 tries, because phase 80 may last only a frame
        // or two. The targetX2 check, within 10 of 380, ties the lure to the box and not to some
        // other noise.
        boolean drawn = false; // in 80 for a frame or two: on his way he turns to the player and sees him
        for (int i = 0; i < 300 && !drawn; i++, Thread.sleep(10)) {
            drawn = GameHost.num(GUARD + "phase") == 80 && Math.abs(GameHost.num(GUARD + "targetX2") - 380) <= 10;
        }
        assertTrue("the box's noise sends the guard to it (80)", drawn);
        // The box's phase must be 2.
        assertEquals("the shot set the box off (1, then 2)", 2, GameHost.num(box + "phase"));
        restart();
    }

    /** Takes the guard down from behind, then a shot in its back downs the patrol. */
    static void downBoth() throws Exception {
        // on a loaded machine the patrol's wait at its node now and then ends before the shot: he turns, sees the
        // player and fights (100); the level starts again for a second try
        for (int attempt = 0; attempt < 2 && GameHost.num(PATROL + "phase") != 70; attempt++) {
            // Only a second attempt restarts the level. If the patrol is already down, the loop
            // does not run at all.
            if (attempt > 0) restart();
            toPatrolTurnedAway();
            takedown(GUARD);
            // With the guard down, 500 is left of the patrol at 580, which gives a shot into its
            // back.
            walkTo(500);
            GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
            face(false); // a walk past 506 steps back and faces away: the missed shot's noise turns the patrol
            // There are up to three shots, each followed by up to two seconds of polling for phase
            // 70. If the patrol starts fighting, the attempt ends early.
            for (int i = 0; i < 3 && GameHost.num(PATROL + "phase") != 70 && !fighting(PATROL); i++) {
                GameHost.press(KEY_5);
                for (int t = 0; t < 40 && GameHost.num(PATROL + "phase") != 70; t++) Thread.sleep(50);
            }
        }
        // The message is built when this line runs, so it reports positions as they were when the
        // wait began.
        GameHost.waitFor("a shot in its back downs the patrol: " + GameHost.num(PATROL + "posX") + " " + GameHost.num(PATROL + "phase")
            + ", the player at " + GameHost.num(PLAYER + "posX") + " facing left " + GameHost.get(PLAYER + "facingLeft"),
            () -> GameHost.num(PATROL + "phase") == 70);
    }

    static boolean fighting(String e) throws Exception {
        int phase = GameHost.num(e + "phase");
        // Mode 2 alone is not enough; the phase must also be 100 or 90.
        return GameHost.num(e + "mode") == 2 && (phase == 100 || phase == 90);
    }

    /** Walks until the patrol has just reached its right node, where it waits facing away. */
    static void toPatrolTurnedAway() throws Exception {
        walkTo(400);
        // The patrol's posX must be exactly 580, its right node.
        GameHost.waitFor("the patrol at its right node", () -> GameHost.num(PATROL + "posX") == 580);
    }

    /** From behind the enemy: the player stands just left of it with its back to it and presses 5. */
    static void takedown(String e) throws Exception {
        // true makes him face left. Standing 14 left of the enemy, his back is then toward it.
        crouchTo(GameHost.num(e + "posX") - 14, true); // a walk into his back grabs him (91)
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        // on a loaded machine a press now and then falls between two reads of the keys: press again
        for (int i = 0; i < 3 && GameHost.num(e + "phase") != 70; i++) {
            GameHost.press(KEY_5);
            for (int t = 0; t < 40 && GameHost.num(e + "phase") != 70; t++) Thread.sleep(50);
        }
        // This final wait fails the test if all three presses were missed.
        GameHost.waitFor("the knockdown", () -> GameHost.num(e + "phase") == 70);
    }

    static void walkTo(int x) throws Exception {
        // There are at most 80 holds of 80 ms, stopping within 6 of x. If x is never reached it
        // returns without failing, so callers wait on the position themselves where it matters.
        for (int i = 0; i < 80 && Math.abs(GameHost.num(PLAYER + "posX") - x) > 6; i++) {
            // The direction is chosen again on each step, so an overshoot is walked back.
            GameHost.hold(GameHost.num(PLAYER + "posX") < x ? GameHost.RIGHT : GameHost.LEFT, 80);
        }
    }

    /** Crouched on to x, as a walk into a guard's back grabs him (91), turned the way and up again. */
    static void crouchTo(int x, boolean left) throws Exception {
        GameHost.waitFor("standing", () -> GameHost.num(PLAYER + "action") == 54);
        // KEY_8 is pressed until the action is -3, the crouch.
        CombatTest.pressUntil(CombatTest.KEY_8, "crouched (-3)", () -> GameHost.num(PLAYER + "action") == -3);
        // Only RIGHT is held, so x must lie right of where he starts.
        MovementTest.holdUntil(GameHost.RIGHT, "crouched on", () -> GameHost.num(PLAYER + "posX") >= x);
        face(left);
        // The code waits for -3 again after turning, so that the UP press falls in the crouch.
        GameHost.waitFor("the crawl over (-3)", () -> GameHost.num(PLAYER + "action") == -3);
        // in a shadow up to its pose (115); a blow taken in the crouch (76) goes back to it
        CombatTest.pressUntil(GameHost.UP, "up from the crouch", () -> GameHost.num(PLAYER + "action") != -3 && GameHost.num(PLAYER + "action") != 76);
    }

    /** Taps the way until he faces it: a press on the frame a step ends is not read. */
    static void face(boolean left) throws Exception {
        // There are at most five taps of 40 ms, each followed by a 300 ms pause, so the step ends
        // before the next tap.
        for (int i = 0; i < 5 && !GameHost.get(PLAYER + "facingLeft").equals(left); i++) {
            GameHost.hold(left ? GameHost.LEFT : GameHost.RIGHT, 40);
            Thread.sleep(300);
        }
    }

    /** The pause menu's third row plays the level again from its start. */
    static void restart() throws Exception {
        GameHost.press(GameHost.LEFT_SOFT);
        // gameState 8 together with nextScreen 19 identifies the pause menu.
        GameHost.waitFor("the pause menu", () -> GameHost.num("Game.gameState") == 8 && GameHost.num("Game.nextScreen") == 19);
        // Two steps down reach the third row.
        GameHost.cursorTo(GameHost.DOWN, 2);
        GameHost.press(GameHost.SELECT);
        // GameHost.startPlay is called after SELECT, before the next step of the test runs.
        GameHost.startPlay();
    }
}
