/*
 * Plays level 5 in one shared session, after its scripted parts, and checks the caption, the
 * props' render layers, the camera zone with its slower far layer, each hiding place, and a
 * guard's takedown. The tests run in name order. Each test starts where the previous one left the
 * player, further right along the room. boot reaches the level through GameHost, then takes the
 * scripted parts in the order ScriptTest meets them. Paths to the player, the caption
 * (sprites[19]) and the guard (sprites[27]) are built from prefixes, and walking and key helpers
 * are borrowed from the other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 35 on level 5, past its scripted parts (see ScriptTest), in the room widened to 1800: a far background (118,
 * speed 50 %), the scenery props 8, 13, 39, 98, 113 and 114 at x 600-800 and a caption (122) above them at 800; a camera
 * zone (6) over 840-1680 with the hiding places 14 (x 900), 15 (980), 16 (1060) and 21 (1180), each 50 wide, 29 (1260)
 * and 30 (1340) in it, and 19 (1540) on the round of a heavy guard patrolling 1520-1580; the exit at 1740.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HidingTest {
    /**
     * Each prefix ends in a dot so that a field name can be appended: PLAYER + "posX" gives
     * "Actor.player.posX".
     */
    static final String PLAYER = "Actor.player.", CAPTION = "Actor.sprites[19].", GUARD = "Actor.sprites[27].";
    /**
     * Character codes of the digit keys: '2' is 50, '5' is 53, '6' is 54 and '9' is 57.
     */
    static final int KEY_2 = 50, KEY_5 = 53, KEY_6 = 54, KEY_9 = 57;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.boot();
        GameHost.toMainMenu(GameHost.SELECT);
        GameHost.toLevel(5);
        // the scripted parts as ScriptTest meets them: the band, the key prompt, the speaker, the name-plate, the cutscene
        ScriptTest.pressUntil(KEY_5, "the band closed", () -> GameHost.num("Game.phase") == 0);
        ScriptTest.pressUntil(KEY_6, "the key prompt answered", () -> GameHost.num("Game.activeSound") == -1);
        ScriptTest.walkUntil("the speaker", () -> GameHost.get("Game.dialogOpen2").equals(true));
        ScriptTest.pressUntil(KEY_5, "the replies", () -> GameHost.num("Game.battleState") == 2);
        ScriptTest.pressUntil(KEY_5, "the first reply to close the dialog", () -> GameHost.get("Game.dialogOpen2").equals(false));
        ScriptTest.walkUntil("the name-plate", () -> GameHost.num("Game.phase") == 1);
        GameHost.waitFor("its demo", () -> GameHost.num("Game.phase") == 2);
        ScriptTest.pressUntil(KEY_5, "the name-plate closed", () -> GameHost.num("Game.phase") == 0);
        ScriptTest.walkUntil("the cutscene", () -> GameHost.num("Game.bossPhase") == 0);
        // The right soft key skips the cutscene, after which the player is in free play for the
        // tests.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("the skip", () -> GameHost.num("Game.bossPhase") == -1);
    }

    static int playerX() throws Exception {
        return GameHost.num(PLAYER + "posX");
    }

    /** Whether the actor is among the first count entries of the static list: a render bucket of this frame. */
    static boolean inBucket(int actor, String bucket, String count) throws Exception {
        // The list is read whole, but only its first count entries belong to this frame, so the
        // loop stops at n. It also stops at the array's length in case the count is larger.
        // Matching is by identity with the actor's sprite slot.
        Object[] list = (Object[]) GameHost.get("Actor." + bucket);
        int n = GameHost.num("Actor." + count);
        for (int i = 0; i < n && i < list.length; i++) {
            if (list[i] == GameHost.get("Actor.sprites[" + actor + "]")) return true;
        }
        return false;
    }

    @Test
    public void a_theCaptionShowsForItsFramesAndGoesAndThePropsAreDrawnOnTheirLayers() throws Exception {
        // 570 is just past the props' room's left edge at 560 (the room runs 560-840), so the
        // caption comes on screen.
        MovementTest.holdUntil(GameHost.RIGHT, "the props' room", () -> playerX() >= 570);
        // A frameCounter2 below 90 shows the countdown has begun, so the caption is now on
        // display.
        GameHost.waitFor("the caption on screen counts its frames down", () -> GameHost.num(CAPTION + "frameCounter2") < 90);
        // Bit 8 of flagBits is treated as the drawn flag. It is checked set here and clear once
        // phase2 reaches 4.
        assertEquals("shown (drawn, phase2 not 4)", 8, GameHost.num(CAPTION + "flagBits") & 8);
        GameHost.waitFor("the caption gone after 91 frames", () -> GameHost.num(CAPTION + "phase2") == 4);
        assertEquals("no longer drawn", 0, GameHost.num(CAPTION + "flagBits") & 8);

        CombatTest.walkTo(700);
        // 8 on level 5 and 113, 114 in bucket 70 (drawn in front of a hidden player), 13 in 90 behind everything, 98 and 39
        // in the default 50 (39 queues its frame as overlay command 18)
        GameHost.waitFor("8 in bucket 70", () -> inBucket(13, "layer70Sprites", "layer70Count"));
        GameHost.waitFor("13 in bucket 90", () -> inBucket(14, "layer90Sprites", "layer90Count"));
        GameHost.waitFor("39 in bucket 50", () -> inBucket(15, "layer50Sprites", "layer50Count"));
        GameHost.waitFor("98 in bucket 50", () -> inBucket(16, "layer50Sprites", "layer50Count"));
        GameHost.waitFor("113 in bucket 70", () -> inBucket(17, "layer70Sprites", "layer70Count"));
        GameHost.waitFor("114 in bucket 70", () -> inBucket(18, "layer70Sprites", "layer70Count"));
        assertEquals("98 with params[0] 3 takes no palette while the bomb flag is not set", -1, GameHost.num("Actor.sprites[16].targetIndex"));
    }

    @Test
    public void b_inTheCameraZoneTheViewKeepsToItsBoundsAndTheFarLayerScrollsSlower() throws Exception {
        assertEquals("the far layer is on", true, GameHost.get("Game.hasFarLayer"));
        // slot 68 only on level 0 (Game.loadSprite never makes it on another level): off it the layer draws slot 69
        assertTrue("its sprite off level 0", GameHost.get("Game.sprites[68]") == null && GameHost.get("Game.sprites[69]") != null);
        assertEquals(50, GameHost.num("Game.farLayerSpeed"));
        assertEquals("before the zone the view is locked to the room (560-840)", 520, GameHost.num("Game.cameraX"));
        CombatTest.walkTo(900);
        // 1360 is the zone's right end less the 320-wide view: 1680 − 320 = 1360.
        GameHost.waitFor("the zone's bounds (840-1680, less the view)",
            () -> GameHost.num("Game.boundLeft") == 840 && GameHost.num("Game.boundRight") == 1360 && GameHost.num("Game.focusOffset") == 40);
        GameHost.waitFor("the room lock off", () -> GameHost.get("Fighter.roomLock").equals(false));
        // Both readings are taken after the room lock is off, so the later movement is measured
        // inside the zone.
        int camera = GameHost.num("Game.cameraX"), far = farX();
        assertTrue("the view within the zone, not the room's lock (800): " + camera, camera >= 840 && camera <= 1360);
        // ahead of the player by the lead, it moves on once he passes its dead band (Game.updateScroll)
        MovementTest.holdUntil(GameHost.RIGHT, "the view to follow the player", () -> GameHost.num("Game.cameraX") > camera + 100);
        int moved = GameHost.num("Game.cameraX") - camera;
        // At speed 50 the far layer's offset changes by −moved × 50 / 100. For example, a camera
        // move of 120 expects −60. The tolerance of 1 covers integer truncation.
        assertEquals("the far layer moves half as far, the other way", -moved / 2, farX() - far, 1);
    }

    static int farX() throws Exception {
        // Integer division truncates. For example, cameraX 845 at speed 50 subtracts 422, not
        // 422.5.
        return GameHost.num("Game.farLayerX") - GameHost.num("Game.cameraX") * GameHost.num("Game.farLayerSpeed") / 100;
    }

    static int action() throws Exception {
        return GameHost.num(PLAYER + "action");
    }

    /** Hidden: drawn behind the scenery (mode 1), and the enemies do not see him (Game.confirmed). */
    static boolean hidden() throws Exception {
        // Both conditions must hold. Place 29 keeps mode 2, so its test checks only confirmed.
        return GameHost.num(PLAYER + "mode") == 1 && GameHost.get("Game.confirmed").equals(true);
    }

    /** Standing (54), or in its idle turn (86) a while after. */
    static boolean standing() throws Exception {
        return action() == 54 || action() == 86;
    }

    static void outAgain(String what) throws Exception {
        // Key 2 is pressed repeatedly until the player stands, then the draw mode and detection
        // must return to normal.
        CombatTest.pressUntil(KEY_2, "out of " + what + " (54)", HidingTest::standing);
        GameHost.waitFor("in front again, seen", () -> GameHost.num(PLAYER + "mode") == 2 && GameHost.get("Game.confirmed").equals(false));
    }

    /**
     * Each hiding place is entered from a standing player, so to waits for standing after the
     * walk.
     */
    static void to(int x) throws Exception {
        CombatTest.walkTo(x);
        GameHost.waitFor("standing", HidingTest::standing);
    }

    @Test
    public void c_eachHidingPlaceHidesThePlayerAndLetsHimOut() throws Exception {
        to(900);
        // Each place is entered with key 2 and is recognised by the action it puts the player in.
        // The action numbers in the messages are those the code checks.
        CombatTest.pressUntil(KEY_2, "walked into 14 (202), hidden on its frame 3 (204)", () -> action() == 204 && hidden());
        outAgain("14 (203)");

        to(980);
        CombatTest.pressUntil(KEY_2, "walked into 15 (134), hidden (136)", () -> action() == 136 && hidden());
        outAgain("15 (135)");

        to(1060);
        CombatTest.pressUntil(KEY_2, "into 16 (36), crouched hidden (-3)", () -> action() == -3 && hidden());
        // The position is taken once he is hidden, so the crouch-walk shows as movement of more
        // than 5 px from it.
        int x = playerX();
        MovementTest.holdUntil(GameHost.RIGHT, "the crouch-walk in it", () -> playerX() > x + 5);
        // Holding 1.5 s is meant to reach the box's end. A further 0.6 s must then leave him where
        // he stopped.
        GameHost.hold(GameHost.RIGHT, 1500);
        int edge = playerX();
        GameHost.hold(GameHost.RIGHT, 600);
        assertEquals("stopped at its box's right end (1085)", edge, playerX());
        // His right edge is taken as posX + 10. For example, edge 1075 gives 1085, which is inside
        // the limit of 1086.
        assertTrue("his edge at it: " + edge, edge + 10 <= 1086);
        assertTrue("still hidden, crouched", hidden() && action() == -3);
        outAgain("16 (37)");

        to(1165);
        CombatTest.pressUntil(KEY_2, "walked to the centre of 21, crouched hidden (-3)", () -> action() == -3 && hidden());
        // He starts at 1165 and ends exactly at 1180, so entering 21 moves him to its centre.
        assertEquals("at its centre", 1180, playerX());
        // sprites[24] is place 21 here. Its return to action 0 with prevAction 2 shows it played
        // action 2 on entry.
        GameHost.waitFor("21 played its action 2 and is back at 0", () -> GameHost.num("Actor.sprites[24].action") == 0);
        assertEquals(2, GameHost.num("Actor.sprites[24].prevAction"));
        outAgain("21 (37)");

        to(1260);
        // Place 29 hides him without changing his draw mode, so only confirmed is checked, and any
        // key (9 here) takes him out.
        CombatTest.pressUntil(KEY_2, "walked into 29 (228), hidden (232)", () -> action() == 232 && GameHost.get("Game.confirmed").equals(true));
        assertEquals("drawn as before", 2, GameHost.num(PLAYER + "mode"));
        CombatTest.pressUntil(KEY_9, "any key out of 29 (54)", HidingTest::standing);
        assertEquals("seen again", false, GameHost.get("Game.confirmed"));

        to(1340);
        CombatTest.pressUntil(KEY_2, "walked into 30 (93), hidden (94)", () -> action() == 94 && hidden());
        outAgain("30 (95)");
    }

    @Test
    public void ca_aKeyOutWhileThe30IsStillClosingLeavesHimInItAndTheGameGoesOn() throws Exception {
        // by the 30 (sprites[25]) as c_ left him: the key out that the 30 refuses while it closes (3) is no 29's to take
        String thirty = "Actor.sprites[25].";
        // The test starts only once the 30 has finished the closing it played when c_ let him out.
        GameHost.waitFor("the 30 open (0)", () -> GameHost.num(thirty + "action") == 0);
        CombatTest.pressUntil(KEY_2, "walked into 30 (93), hidden (94)", () -> action() == 94 && hidden());
        // The key is held until pendingPressed returns to 0, which marks the frame on which the
        // game read it.
        MovementTest.holdUntil(KEY_2, "2 again, read on the next frame", () -> GameHost.num("Game.pendingPressed") == 0);
        // The key was read while the 30 was still in action 3, the case this test is about.
        assertEquals("read while the 30 still closed (3)", 3, GameHost.num(thirty + "action"));
        // Half a second lets any late effect of the refused key show before he is checked to be
        // still inside.
        Thread.sleep(500);
        assertTrue("still in it, hidden", action() == 94 && hidden() && GameHost.get(PLAYER + "allySprite") != null);
        LevelFlowTest.pauseRow(0); // the pause key opens the menu, its first row resumes
        GameHost.waitFor("play again", () -> GameHost.num("Game.gameState") == 7);
        // Once play resumes and the 30 has returned to action 0, key 2 is expected to take him out
        // as usual.
        GameHost.waitFor("the 30 closed (0)", () -> GameHost.num(thirty + "action") == 0);
        outAgain("30 (95)");
    }

    @Test
    public void d_aGuardWalkingIntoThePlayerHiddenStandingIn19IsTakenDown() throws Exception {
        // At 1400 he waits clear of the guard's round, which runs 1520-1580.
        CombatTest.walkTo(1400);
        // his back to the player from when he leaves his left node until he has waited at the right one (255 frames)
        GameHost.waitFor("the guard walking away", () -> GameHost.get(GUARD + "facingLeft").equals(false)
            && GameHost.num(GUARD + "posX") > 1520 && GameHost.num(GUARD + "posX") < 1560);
        to(1540);
        CombatTest.pressUntil(KEY_2, "hidden standing in 19 (185, then 54)", () -> standing() && hidden());
        // The guard counts as having walked into him once the guard is within 10 px of 1540.
        GameHost.waitFor("the guard walks into him", () -> Math.abs(GameHost.num(GUARD + "posX") - 1540) < 10);
        CombatTest.pressUntil(KEY_5, "the takedown (144)", () -> action() == 144);
        GameHost.waitFor("its window (145): the key prompted", () -> action() == 145 && GameHost.num(PLAYER + "comboPhase") == 0);
        // At most six short presses of 5. The loop ends as soon as the action leaves 145, so a
        // result of 147 is checked right after.
        for (int i = 0; i < 6 && action() == 145; i++) {
            GameHost.hold(KEY_5, 60);
        }
        assertEquals("the right key wins the step (147)", 147, action());
        // A flags value of 0 or less is taken as the guard being down.
        GameHost.waitFor("the guard down", () -> GameHost.num(GUARD + "flags") <= 0);
        assertEquals("no alarm", false, GameHost.get("Game.introDone"));
    }
}
