import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static and shared by every instance. The constructor points instance at the
 * newest one.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static int[] scaleTable;
    private static int[] scaleFactors;
    private static int[] buffer;
    private static byte[] stringTable;
    private static int menuOffset;
    static int frameCount;
    static int viewHeight;
    private static Graphics screenGraphics;
    static GameCanvas current;
    static boolean paused;
    static boolean useAltLabels;
    static SpriteData[] sprites;
    private static SpriteData textFont2;
    public static SpriteData textFont;
    private static SpriteData bigFont;
    private static byte[] cacheBytes;
    private static int mapRows;
    private static int spriteCount;
    private static int loadedCount;
    private static int[][] mapData;
    private static int[] currentSpriteIds;
    private static int loadState;
    private static int loadIndex2;
    private static boolean loadFailed;
    private static boolean leftSlotFilled;
    private static boolean canPlayAudio;
    /**
     * -1 means none. requestMusic ignores a request equal to this value, and stopMusic resets it
     * to -1.
     */
    private static int backupScreen;
    private static int pendingKey;
    private static int keyRepeat;
    private static boolean keyPending;
    private static boolean active;
    private static int screenId;
    private static boolean isVisible;
    static int activeSound;
    private static int lastFireKey;
    private static long startTime;
    private static int nextFireFrame;
    static DataInputStream dataStream;
    private static int entryCursor;
    private static int loadIndex;
    private static int entryCount;
    private static int[] entryOffsets;
    private static byte[] entryGroups;
    private static int currentGroup;
    private static boolean ready;
    static int scrollY;
    static int cameraX;
    private static int prevViewX;
    private static int prevViewY;
    private static int dragX;
    private static int dragY;
    static int minX;
    static int maxX;
    static int currentZoom;
    static int currentRotation;
    static int boundLeft;
    static int boundRight;
    static int boundBottom;
    static int ammo;
    static int focusOffset;
    static int bobOffset;
    static int[] cameraRect;
    static int scrollTarget;
    static int scrollSpeed;
    private static int scrollPosition;
    private static int scrollVelocity;
    static int scrollBias;
    static boolean continueFlag;
    static int phase;
    private static int bgX;
    private static int bgY;
    private static int bgWidth;
    private static int bgHeight;
    private static int bgColor;
    private static int bgAlpha;
    static byte[][] sceneData;
    private static int textOffset;
    static int cameraTargetX;
    static boolean dirty;
    private static int eventCount;
    private static int activeColumn;
    private static int extraColumn;
    private static int tileDepth;
    private static int[][] chunkTable;
    static int fadeLevel;
    static int fadeLevel2;
    static int fadeLevel3;
    static int selectedTab;
    static int selectedIndex;
    private static boolean debugMode;
    static int dropCount;
    static int difficulty;
    private static boolean debugMode2;
    private static int[] itemCounts;
    private static int hudX;
    private static int hudY;
    private static int selectedItem;
    private static Image logoImage;
    private static Image loadingImage;
    private static byte[] mapData2;
    private static byte[] cellData;
    private static int fadeTimer;
    private static int[] historyStack;
    private static int scrollOffset;
    private static int nextScreen;
    private static int baseRow;
    private static int listCount;
    private static int listTotal;
    private static int cursorPos;
    static int dialogIndex;
    private static int anchorY;
    static int[] highlight;
    private static int bgTimer;
    private static int animPhase;
    private static int animTimer2;
    private static int gridY;
    private static int fogDistance;
    private static int lightDistance;
    private static int spawnDelay;
    private static int spawnCount;
    private static int animTick2;
    private static int bulletSpeed;
    private static int bulletLife;
    private static int actionState;
    private static int blastDamage;
    private static int[] enemyX;
    static int[] enemyY;
    static int[] enemyState;
    static int[] enemyHealth;
    private static byte[][] altTiles;
    private static short[][] tileMap;
    private static int[] frameCounts;
    private static int[] sceneIds;
    private static byte[][] objectData;
    private static Image[] tileImages;
    private static int bgSpriteIndex;
    private static int bgFrame;
    private static int[][] layerMasks;
    private static int[] colorMap;
    private static Random random;
    private static int[] angleTable;
    private static int[] animTable2;
    private static boolean needsRedraw;
    private static int[] stepTable;
    private static int[] jumpTable;
    private static int[] fallTable;
    private static long lastTickTime;
    static long elapsedMillis2;
    private static long pauseTime;
    private static boolean firstFrame2;
    static int battleState;
    static int doorIndex;
    static int retryCount;
    static boolean hasMap;
    static boolean autoFire;
    private static int fillIndex;
    private static short[] frameDurations;
    private static byte[] frameFlags;
    private static short[][] animFrames;
    static byte[][] levelBytes;
    static byte[][][] levelLayers;
    static int firstFrame;
    static int bottomPanel;
    private static int[] fillSizes;
    private static int[] tileColors;
    private static Image backBuffer;
    private static int lastTileColor;
    static int focusIndex;
    static boolean doubleJump;
    private static int platformX;
    private static int bodyColor;
    private static int accentColor;
    private static int hintColor;
    private static String[] entryNames;
    private static int[] textOffsets2;
    private static int hudPulse;
    static int ammoReserve;
    private static boolean dialogOpen;
    static int stamina;
    static int anchorX;
    private static int cropWidth;
    private static int cropY;
    private static Image introImage;
    static int puzzleCols;
    static int puzzleTimer;
    static byte[] flagBytes;
    static boolean hintOpen;
    static boolean introDrawn;
    private static int fadeStep;
    static int chaseRange;
    static int chaseSpeed;
    private static int[] ammoTable;
    private static int platformSpeed;
    private static int bottomColor;
    static boolean drawFlag;
    private static boolean menuOpen;
    private static boolean soundPrompt;
    static boolean showHud;
    static int cursorX;
    static int cursorY;
    static boolean levelCleared;
    static boolean gameOver;
    static int score;
    static int bestScore;
    static int lives;
    static int[] flagList;
    private static int lavaLevel;
    private static int warpX;
    private static int warpY;
    private static int warpTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int[][] portalPairs;
    private static int[] gravityTable;
    private static int gravity;
    static int windForce;
    private static int comboCount;
    private static int comboTimer;
    static int stageIndex;
    private int[][] collisionGrid;
    private boolean[] keyStates;
    private int cursorCol;
    private int cursorCol2;
    private int selectStep;
    private int cursorIndex;
    private int firstEmpty;
    private int code;
    private int colorCode;
    private int codeCol;
    private int codeRow;
    private int pointerState;
    static boolean codeEntered;
    static int pointerX1;
    static int pointerY1;
    static int pointerX2;
    static int pointerY2;
    static int dragDistance;
    private static int[] bannerColors;
    private static int[] bannerOffsets;
    private static int bannerX;
    private static int bannerY;
    static int menuIndex;
    private static int menuScroll;
    static int menuCount;
    private static int menuTop;
    private static int menuHeight;
    static int shopIndex;
    static int shopPage;
    static int coins;
    static int gems;
    static int upgradeLevel;
    static int weaponLevel;
    static int armorLevel;
    static int speedLevel;
    private static boolean shopOpen;
    private static Image inventoryImage;
    private static Graphics inventoryGraphics;
    private static int[] inventoryCursor;
    static int inventoryCount;
    private static short[] inventoryCosts;
    private static boolean newBest;
    private static StringBuffer logBuffer;
    private static Graphics drawTarget = null;
    static boolean exitRequested;
    private static int pendingState;
    private static long pauseStart;
    private static Display display;
    private static boolean started;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long lastFrameTime;
    private static int pendingRoute = -1;
    private static Image menuImage = null;
    private static Graphics menuGraphics = null;
    private static boolean needsFullRepaint = true;
    private static int frameDelta;
    private static long lastTickTime2;
    private static int sessionId;
    static int animTick;
    private static GameCanvas instance;
    static int inputMask;
    private static int lastKeys;
    private static int heldBits;
    private static int heldKeys;
    private static int pendingPressed;
    private static int pendingReleased;
    private static int lastKeyCode = -9999;
    private static int keyRepeat2;
    private static Hashtable numericKeyMap;
    private static Hashtable directionKeyMap;
    private static int textureSize = 4096;
    private static Random random2;
    private static int fixedPointOne = 2048;
    private static int seed = 12867;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int readPos;
    private static short headerValue;
    private static int[] animTable;
    private static short lastDamage;
    private static short[] damageTable;
    private static int tableCursor;
    private static int phaseCount;
    private static boolean isSuspended;
    private static byte[] compressedBuffer;
    private static byte[][] stringTable1;
    private static byte[] decodeBuffer;
    private static int decodeOffset;
    private static long prevTime;
    private static long nowTime;
    private static byte[] blockBuffer;
    private static int hashSeed;
    private static short[] scoreTable;
    private static int readOffset = 0;
    private static String encodingName = "UTF-8";
    private static int[] hashBuffer;
    private static byte[][] bufferPages;
    private static int[] chunkOffsets;
    private static int[][] chunkTable1;
    private static String[][] textTables;
    private static boolean useCache = false;
    private static boolean useSound = false;
    private static int[][] cacheGrid = null;
    private static Image cacheImage = null;
    private static Graphics cacheGraphics = null;
    private static int cacheHits = 0;
    private static int cacheMisses = 0;

    // Approximates the length of the vector (value, scale) with lookup tables.
    public static int scaleFixed(int value, int scale) {
        // Worked example: (3, 4) gives num1 = 4 and num2 = 3, so quotient = 1 and remainder = 13,
        // which selects index 3. Then 3 * 107487 + (112752 - 107487) * (40 - 39) = 327726, and
        // 327726 >>> 16 = 5. Results are truncated, not rounded.
        int num1 = value;
        int num2 = scale;

        if (num1 < 0) {
            num1 = -num1;
        }
        if (num2 < 0) {
            num2 = -num2;
        }

        if (num1 < num2) {
            int temp = num1;
            num1 = num2;
            num2 = temp;
        }

        int finalResult;

        if (num2 == 0) {
            finalResult = num1 << 16;
        } else {
            int quotient = num1 / num2;
            int remainder = num1 * 10 / num2;

            // Ratios of 10 or more have no next entry to interpolate with. Those fall back to num1
            // plus a small correction chosen by quotient / 10. From 110 up, or when num2 is 0, the
            // result is num1 alone.
            if (remainder - 10 + 1 >= scaleTable.length) {
                if (quotient / 10 >= scaleFactors.length) {
                    finalResult = num1 << 16;
                } else {
                    finalResult = (num1 << 16) + scaleFactors[quotient / 10] * num1;
                }
            } else {
                int index = remainder - 10;
                // This interpolates linearly between adjacent entries, which are one tenth of the
                // ratio num1/num2 apart. Entry 0 is a ratio of exactly 1.0, so entry 90 is 10.0.
                // The second factor is the leftover of num1 * 10 beyond the table step, measured
                // in units of num2.
                finalResult = num2 * scaleTable[index] + (scaleTable[index + 1] - scaleTable[index]) * (num1 * 10 - num2 * remainder);
            }
        }

        // The unsigned shift lets num1 << 16 use the sign bit, so magnitudes up to 65535 survive
        // on the fallback paths. The interpolation path multiplies num2 by entries of up to
        // 658629, so it overflows much earlier, with the smaller input in the low thousands.
        return finalResult >>> 16;
    }

    /**
     * lastFrameTime starts equal to lastTickTime2, so the first frame's elapsed time is measured
     * from construction.
     */
    public GameCanvas(Object midletObject, Object displayObject) {
        super();
        instance = this;
        pendingState = -1;
        started = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        initCanvas();
        directionKeyMap = new Hashtable();
        // Key codes ('0'-'9', '#', '*', soft keys) mapped to game actions.
        numericKeyMap = new Hashtable();
        numericKeyMap.put(new Integer(48), new Integer(6));
        numericKeyMap.put(new Integer(49), new Integer(7));
        numericKeyMap.put(new Integer(50), new Integer(1));
        numericKeyMap.put(new Integer(51), new Integer(9));
        numericKeyMap.put(new Integer(52), new Integer(3));
        numericKeyMap.put(new Integer(53), new Integer(5));
        numericKeyMap.put(new Integer(54), new Integer(4));
        numericKeyMap.put(new Integer(55), new Integer(13));
        numericKeyMap.put(new Integer(56), new Integer(2));
        numericKeyMap.put(new Integer(57), new Integer(15));
        numericKeyMap.put(new Integer(35), new Integer(17));
        numericKeyMap.put(new Integer(42), new Integer(16));
        numericKeyMap.put(new Integer(-6), new Integer(18));
        numericKeyMap.put(new Integer(-7), new Integer(19));
        directionKeyMap.put(new Integer(-5), new Integer(5));
        directionKeyMap.put(new Integer(-1), new Integer(1));
        directionKeyMap.put(new Integer(-2), new Integer(2));
        directionKeyMap.put(new Integer(-3), new Integer(3));
        directionKeyMap.put(new Integer(-4), new Integer(4));
        lastTickTime2 = System.currentTimeMillis();
        lastFrameTime = lastTickTime2;
        collisionGrid = new int[3][3];
        keyStates = new boolean[9];
    }

    private static boolean advanceLoad() {
        switch (loadState) {
            case 1:
                String path = "/0";
                // The string table is read only once. Later passes through state 1 skip the read
                // but still reinitialise the sound player and reload "/2". resourceStream is saved
                // and restored so that a stream another reader has open is not replaced.
                if (stringTable1 == null) {
                    InputStream prev = resourceStream;

                    resourceStream = openResource2(path);
                    // Format: a length for the number of entries, then each entry as its own
                    // length followed by that many bytes.
                    stringTable1 = new byte[readLength()][];

                    for (int i = 0; i < stringTable1.length; i++) {
                        int length = readLength();
                        stringTable1[i] = new byte[length];
                        readFully(stringTable1[i], 0, length);
                    }

                    try {
                        resourceStream.close();
                    } catch (Exception e) {
                    }

                    resourceStream = prev;
                }

                SoundPlayer.init(26);
                loadResource("/2");
                loadState = 2;
                break;

            case 2:
                // Only one sound is loaded per call, so each call does bounded work between
                // frames. Ids 0 to 8 are loaded as MIDI and 9 to 25 as WAV. loadIndex2 is never
                // reset here, so loading resumes where it stopped.
                if (loadIndex2 < 26) {
                    byte[] midiData = readBlock(loadIndex2);
                    int id = loadIndex2;
                    byte[] data = midiData;
                    String type;

                    if (id <= 8) {
                        type = "audio/midi";
                    } else {
                        type = "audio/x-wav";
                    }

                    SoundPlayer.load(data, openBlock(type, true), id, false);
                    loadIndex2++;
                } else {
                    finishLoad();
                    loadState = 3;
                }
                break;

            case 3:
                return true;

            // State 0, or any unknown state, does nothing and returns false. Loading only starts
            // once loadState is set to 1.
            default:
                break;
        }

        return false;
    }

    static void requestSound(int id, int delay) {
        requestMusic(id, delay, true);
    }

    private static void requestMusic(int id, int delay, boolean flag) {
        try {
            if (useAltLabels) {
                // Both gates drop the request silently. Alternate-label mode checks canPlayAudio,
                // and otherwise a non-zero flagBytes[54] disables music. Negative ids are always
                // ignored.
                if (!canPlayAudio || id < 0) {
                    return;
                }
            } else if (flagBytes[54] != 0 || id < 0) {
                return;
            }

            // Asking for the id held in backupScreen is a no-op, so the track already recorded is
            // not restarted.
            if (id == backupScreen) {
                return;
            }

            // The request is only queued here, and nothing is played in this method. The delay and
            // flag parameters are not read.
            pendingKey = id;
            keyRepeat = 1;
            keyPending = true;
            active = true;
        } catch (Throwable th) {
        }
    }

    static void stopMusic() {
        try {
            // backupScreen at -1 means nothing to stop. Channel 0 is the one stopped here.
            if (backupScreen >= 0) {
                SoundPlayer.stop(0);
                backupScreen = -1;
            }

            if (exitRequested) {
                screenId = -1;
            }
        } catch (Throwable th) {
        }
    }

    static void playSfx(int id) {
        playSoundEffect(1, id, 1, false);
    }

    static void playLoopingSfx(int id) {
        playSoundEffect(1, id, 1, true);
    }

    static void playSfxOnce(int id) {
        playSoundEffect(0, id, 1, true);
    }

    static void playMenuSound() {
        playSoundEffect(1, 20, 1, false);
    }

    static void toggleMusic() {
        // The id is chosen from isVisible before it is flipped: 21 when it was true and 22 when it
        // was false.
        playSoundEffect(0, isVisible ? 21 : 22, 1, true);
        isVisible = !isVisible;
    }

    static void playSoundEffect(int channel, int id, int volume, boolean flag) {
        if (useAltLabels) {
            if (!leftSlotFilled || id < 0) {
                return;
            }
        } else if (flagBytes[53] != 0 || id < 0) {
            return;
        }

        try {
            int vol = volume;

            if (vol < 0) {
                vol = 0;
            }

            // With flag set, the channel is stopped before playing, so a repeat restarts the sound
            // instead of layering it. On channel 0 this also stops whatever stopMusic would stop.
            if (flag) {
                SoundPlayer.stop(channel);
            }

            SoundPlayer.play(channel, id, vol, 100, 0);
        } catch (Throwable th) {
        }
    }

    static void updateState() {
        resetInputState();
    }

    static boolean isKeyActive(int key) {
        return isPressedBit(key);
    }

    static boolean isLevelSelectable() {
        return highestPressedBit() >= 1 && highestPressedBit() <= 19;
    }

    static boolean isKeyJustPressed(int key) {
        if (isKeyDown(key)) {
            // Despite the name, this returns true only on the second press of the same key within
            // 400 ms. The first press just records the key and its time. A matching second press
            // clears the record, so a third press begins a new pair. For example, presses at 0,
            // 300 and 500 ms give false, true, false.
            if (key == lastFireKey && System.currentTimeMillis() - startTime <= 400L) {
                lastFireKey = -1;
                startTime = 0L;
                return true;
            }

            lastFireKey = key;
            startTime = System.currentTimeMillis();
        }

        return false;
    }

    static boolean isKeyDown(int key) {
        // key must be 0..31. A larger value wraps around to a lower bit, since Java masks the
        // shift count.
        return (inputMask & 1 << key) != 0;
    }

    static boolean isKeyPressedNow(int key) {
        return isHeldBit(key);
    }

    private static boolean isFireReady(int key) {
        if (isKeyDown(key)) {
            nextFireFrame = animTick + 4;
            return true;
        }

        // This is auto-repeat. A fresh press fires at once and sets nextFireFrame to animTick + 4.
        // A held key then fires once animTick - nextFireFrame exceeds 5. For a press at tick 0,
        // the repeats come at 10, 16, 22 and so on, every 6 ticks.
        if (isPressedBit(key) && animTick - nextFireFrame > 5) {
            nextFireFrame = animTick;
            return true;
        }

        return false;
    }

    static boolean isKeyTapped(int key) {
        if (!isKeyDown(key) && !isPressedBit(key)) {
            return false;
        }

        return true;
    }

    protected final void keyPressed(int keyCode) {
        int bit = 1 << lookupByte(keyCode);

        // Presses and releases go into separate accumulators, in addition to the live heldKeys. A
        // press and a release that both land between two frames therefore both stay recorded, even
        // though heldKeys ends up clear. lookupByte must return 0..31, because Java takes shift
        // counts mod 32.
        pendingPressed |= bit;
        heldKeys |= bit;
    }

    protected final void keyReleased(int keyCode) {
        int bit = 1 << lookupByte(keyCode);

        pendingReleased |= bit;
        heldKeys &= ~bit;
    }

    private static void openResource(String name) throws IOException {
        if (dataStream != null) {
            dataStream.close();
            // The previous stream is always closed first, so passing null just closes it.
            dataStream = null;
        }

        if (name != null) {
            // Absolute names resolve from the archive root. A missing resource makes
            // getResourceAsStream return null, and the failure then shows up only on the first
            // read.
            dataStream = new DataInputStream("".getClass().getResourceAsStream(name));
        }
    }

    private static void readResourceIndex() throws IOException {
        loadIndex = 0;
        // readShort is signed, so a stored count above 32767 reads as negative. Slot 0 holds a
        // fixed 0 ahead of the stored ints, which gives entryCount + 1 boundaries.
        entryCount = dataStream.readShort();
        entryOffsets = new int[entryCount + 1];
        entryOffsets[0] = 0;

        for (int i = 1; i < entryCount + 1; i++) {
            entryOffsets[i] = dataStream.readInt();
        }
    }

    private static void readResourceFlags() throws IOException {
        // This must follow readResourceIndex, which sets entryCount. entryGroups is fixed at 128
        // bytes, so a larger count throws.
        for (int i = 0; i < entryCount; i++) {
            entryGroups[i] = dataStream.readByte();
        }
    }

    static final void updateScroll(int target, int velocity) {
        // The scroll target snaps straight to the new position on the first call, because
        // continueFlag starts true, and on any jump of more than 40 from the last recorded
        // position. Otherwise it moves only when the gap to scrollTarget passes 106, shifted by
        // scrollBias.
        if (continueFlag || Math.abs(scrollPosition - target) > 40) {
            scrollTarget = target;
            continueFlag = false;
        } else if (target - scrollTarget > 106 + scrollBias && scrollPosition < target) {
            scrollTarget = target + 160;
        } else if (target < scrollTarget && scrollPosition > target && scrollTarget > target + 106 - scrollBias) {
            scrollTarget = target;
        }

        // The position and velocity are recorded on every call, whichever branch ran, so the next
        // call measures its jump from here.
        scrollPosition = target;
        scrollVelocity = velocity;
        scrollSpeed = velocity;
    }

    static {
        scaleTable = new int[]{92682, 97426, 102371, 107487, 112752, 118147, 123653, 129257, 134947, 140712, 146543, 152433, 158375, 164363, 170394, 176461, 182562, 188694, 194853, 201036, 207243, 213470, 219717, 225980, 232260, 238555, 244863, 251183, 257516, 263859, 270212, 276574, 282946, 289325, 295712, 302106, 308507, 314914, 321327, 327746, 334169, 340598, 347032, 353469, 359911, 366357, 372807, 379260, 385717, 392177, 398640, 405106, 411574, 418046, 424520, 430996, 437474, 443955, 450438, 456923, 463410, 469898, 476389, 482881, 489374, 495870, 502367, 508865, 515365, 521866, 528368, 534872, 541377, 547883, 554390, 560898, 567407, 573917, 580428, 586941, 593454, 599968, 606482, 612998, 619515, 626032, 632550, 639068, 645588, 652108, 658629};
        // This is indexed by quotient / 10, which is at least 1 on the path that reads it, so
        // entry 0 is never used.
        scaleFactors = new int[]{327, 327, 82, 36, 20, 13, 9, 7, 5, 4, 3};
        buffer = new int[]{3, 4, 7, 0, 29, 61, 49, 18, 82, 57, 55, 34, 77, 79, 22, 23, 81, 78, 24, 33, 51};
        stringTable = null;
        frameCount = 0;
        leftSlotFilled = true;
        canPlayAudio = true;
        backupScreen = -1;
        pendingKey = -1;
        keyRepeat = -1;
        screenId = -1;
        activeSound = -1;
        entryGroups = new byte[128];
        currentGroup = -1;
        cameraRect = new int[4];
        scrollTarget = 160;
        scrollSpeed = 95;
        scrollPosition = 0;
        scrollVelocity = 0;
        scrollBias = 0;
        continueFlag = true;
        eventCount = 40;
        activeColumn = 7;
        extraColumn = 8;
        tileDepth = 9;
        // This must stay after the assignments to eventCount and tileDepth, because it reads them.
        // The table is sized once at 40 x 9, and later changes to those fields do not resize it.
        chunkTable = new int[eventCount][tileDepth];
        itemCounts = GameTables.itemCounts;
        historyStack = new int[20];
        nextScreen = -1;
        highlight = new int[16];
        bgTimer = 1;
        fogDistance = 105728;
        lightDistance = 55552;
        layerMasks = new int[][]{{0}, {0, 1, 2}, {3}};
        colorMap = new int[]{16777215, 65280, 16776960, 0, 65535, 31575, 255, 13304573, 8947200, 16711680, 33280, 7477665, 9869737, 16750892, 6996735, 8092539};
        random = new Random();
        angleTable = new int[90];
        animTable2 = new int[91];
        stepTable = new int[]{1};
        jumpTable = new int[]{0, 2, 3, 4, 4, 5, 8, 9};
        fallTable = new int[]{0, 3, 4, 4, 8, 9};
        lastTickTime = 0L;
        firstFrame2 = true;
        retryCount = -1;
        fillSizes = new int[]{8, 8, 20, 20, 108, 2, 186, 20};
        tileColors = new int[256];
        backBuffer = null;
        lastTileColor = 0;
        entryNames = new String[15];
        textOffsets2 = new int[15];
        hudPulse = 0;
        int[] palette1 = new int[]{-16578808, -12441842, -13684688, -13296623, -10509852, -15531512, -15529213, -11108950, -11108950, -16446458, -9923376, -16711408, -16775152};
        int[] palette2 = new int[]{-16247784, -7903942, -10065816, -10801380, -7293736, -14548981, -14016749, -13158597, -13158597, -15459307, -10970920, -16250856, -16774120};
        int[] palette3 = new int[]{-1791345608, -1790955496, -1793187294, -1790765797, -1792465892, -1793785849, -1790495712, -1791609544, -1791609544, -1795160822, -1792465892, -1793913848, -1794373626};
        dialogOpen = false;
        cropY = 0;
        flagBytes = new byte[210];
        ammoTable = new int[]{1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 2, 2};
        flagList = new int[5];
        portalPairs = new int[11][2];
        gravityTable = new int[]{200, 150, -200, -200, -100, 100, 20, -20, -200, -10, 100};
        codeEntered = false;
        bannerColors = new int[]{-12562320, -10457968, -8879968, -16712704};
        inventoryCosts = new short[]{1, 5200, 7200, 4200, 6200, 8200, 5200, 7200, 9200, 6200, 8200, 10200, 6200, 8200, 10200, 1, 2500, 5100, 2100, 4100, 6100, 3100, 5100, 7100, 4100, 6100, 8100, 4100, 6100, 8100, 1, 3000, 7200, 4200, 6200, 8200, 5200, 7200, 9200, 6200, 8200, 10200, 6200, 8200, 10200, 1, 3500, 7400, 4400, 6400, 8400, 5400, 7400, 9400, 6400, 8400, 10400, 6400, 8400, 10400, 1, 3500, 6100, 3100, 5100, 7100, 4100, 6100, 8100, 5100, 7100, 9100, 5100, 7100, 9100, 1, 3500, 7350, 3350, 6350, 9350, 5350, 8350, 11350, 7500, 10350, 13500, 7500, 10350, 13500, 1, 3500, 5700, 2700, 4700, 6700, 3700, 5700, 7700, 4700, 6700, 8700, 4700, 6700, 8700, 1, 3500, 7000, 4000, 6000, 8000, 5000, 7000, 9000, 6000, 8000, 10000, 6000, 8000, 10000, 1, 3500, 6500, 3500, 5500, 7500, 4500, 6500, 8500, 5500, 7500, 9500, 5500, 7500, 9500, 1, 3500, 5200, 2200, 4200, 6200, 3200, 5200, 7200, 4200, 6200, 8200, 4200, 6200, 8200, 1, 3500, 4600, 1600, 3600, 5600, 2600, 4600, 6600, 3600, 5600, 7600, 3600, 5600, 7600, 1, 3500, 6200, 3200, 5200, 7200, 4200, 6200, 8200, 5200, 7200, 9200, 5200, 7200, 9200, 1, 3500, 2500, 3500, 2500, 1500, 2500, 3500, 4500, 3500, 4500, 5500, 3500, 4500, 5500};
    }
}
