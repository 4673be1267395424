final class Fighter extends Actor {

    private Actor carriedSprite;
    Actor allySprite;
    private Actor attached;
    Actor blocker;
    Actor pending;
    private Actor anchor2;
    private Actor bombSprite;
    Actor blockSprite;
    private Actor door;
    Actor anchor;
    Actor companionSprite;
    private Actor wall;
    private Actor dialogRef;
    private Actor extraSprite;

    private int idleFrames;
    private int fallFrames;
    private int fireX;
    private int columnIndex;

    private int effectX;
    private int anchorX;
    private int airStartY;
    int aimAngle = 90;
    private int aimSpeed = 2;
    int hitCount;
    private int carryOffset;
    private int flickTimer;
    private int charge=0;

    // Per-weapon state, indexed by weapon id; slot 3 starts at -1
    int[][] counters = new int[10][4];
    int[][] prevItemCounts = new int[10][4];
    int weaponIndex;

    int jumpCount;
    int activeItemSlot;
    int hitY;
    private int cooldown;
    private int dragStartY;
    private int dragDeltaX;
    private int dragDeltaY;
    private int savedW;
    private int endTick;

    int energy;
    boolean attacking;

    // Starting loadout per row: pairs of {weapon id, first counter value}
    private static byte[][] actionParams = {{0, 0}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10}, {1, 10, 8, 1}, {1, 10, 8, 1},
            {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10, 8, 1}, {1, 10}};
    private static int[] sharedTable;

    int score;
    boolean attacking2;
    boolean attacking3;
    private boolean blocked2;

    int bubbleIcon = -1;
    int choiceCount = 0;
    private int blinkCount = -1;
    private boolean active3 = true;
    private int comboCount;
    private int bonus;

    private int[] counters2 = new int[4];
    private boolean dead2;
    private int flashTimerA;
    private int flashTimerB;
    private int flashTimerC;
    private int finalState;

    static boolean soundEnabled = true;
    static boolean cameraEnabled = true;

    private int boostLevel = 0;
    private int boostDirection = 0;
    private boolean boostChanged = false;

    private int[] puckerColors = new int[5];
    private int[] secondaryColors = new int[5];
    private int stepTimer;
    private int stepPhase;
    private boolean bumped;
    private int[] history = new int[20];
    private int trailIndex;
    private int trailLength;
    private int selectedIndex = -1;
    private int offsetX;
    private int offsetY;

    private void clearReferences() {
        carriedSprite = null;
        allySprite = null;
        attached = null;
        blocker = null;
        pending = null;
        anchor2 = null;
        carriedSprite = null;
        bombSprite = null;
        blockSprite = null;
        door = null;
        anchor = null;
        companionSprite = null;
        wall = null;
        dialogRef = null;
    }

    final void resetState() {
        super.resetState();
        flags = 100;
        energy = 100;
        attacking = false;
        blocked2 = false;
        score = 0;
        attacking3 = false;
        comboCount = 0;
        attacking2 = false;
        bumped = false;
        bonus = 0;
        activeItemSlot = 0;
        hitY = 0;
        boostLevel = 0;
        boostDirection = 0;
        boostChanged = false;

        // Reset weapon/item state
        weaponIndex = 0;
        // New arrays are allocated rather than cleared, so anything still holding the old arrays
        // keeps the old counts.
        counters = new int[10][4];
        prevItemCounts = new int[10][4];
        // Fresh int arrays start at zero, so slot 3 of every weapon has to be set to -1 here by
        // hand.
        for (int k = 0; k < counters.length; k++) {
            counters[k][3] = -1;
            prevItemCounts[k][3] = -1;
        }
        // Apply the starting loadout for the current row
        int rowIdx = Game.loadoutRow(Game.selectedMode);
        // Rows hold {weapon id, first counter} pairs, hence the step of 2; loadoutRow must return
        // 0..12 or this indexing throws.
        for (int k = 0; k < actionParams[rowIdx].length; k += 2) {
            byte wpnId = actionParams[rowIdx][k];
            counters[wpnId][0] = actionParams[rowIdx][k + 1];
            // Weapon 8 gets its count but never becomes the current weapon, so a row such as {1,
            // 10, 8, 1} leaves weaponIndex at 1, with counters[1][0] = 10 and counters[8][0] = 1.
            if (wpnId != 8) {
                weaponIndex = wpnId;
                // Weapon 5 starts at 240 and every other weapon at 320.
                counters[wpnId][1] = (wpnId == 5 ? 240 : 320);
            }
        }
        Fighter me = this;
        dead2 = false;
        if (Game.startMode!=0) {
            onLevelStart();
        }

        // From world 2 on, both flags are forced to 1, and progress is committed only when one of
        // them changed, so repeated resets don't commit again.
        if (Game.worldIndex>= 2 && (Game.progressFlags[51]!=1||Game.progressFlags[52]!=1)) {
            Game.progressFlags[51]=1;
            Game.progressFlags[52]=1;
            Game.commitProgress();
        }
        setAction2(action);
        if (isWalkingState()) refreshMotion();
        clearReferences();
        mode = 2;
    }

}
