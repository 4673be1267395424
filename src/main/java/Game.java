import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;

/**
 * Game draws a 320x224 screen in a fixed order: the base screen, then the timed command table in
 * three layers, then the HUD strip, then the letterbox bars.
 */
/**
 * Game canvas and renderer.
 */
/**
 * Canvas and game loop for a fixed 320x224 screen; nearly all state is static, so there is one
 * shared game. Drawing helpers often reset the clip to the full screen, so callers must not expect
 * their own clip to survive a call.
 */
// Reads packed resource chunks and blocks, decodes compressed data, and keeps string tables.
/**
 * Almost all state is static and shared by every instance. The constructor points instance at the
 * newest one.
 */
/**
 * Runs the game as a state machine on gameState: 0 init, 1 splash and menu loading, 3 menu, 4 menu
 * teardown, 6 level loading, 7 play, 8 pause, 9 level reset, 10 info screen, 12 publisher logo, 13
 * menu update only. All drawing uses a fixed 320 × 224 layout.
 */
final class Game extends Canvas implements Runnable {

    private static int[] buffer;
    private static byte[] cacheBytes;
    private static int runningTime;
    static int gameState;
    static int startMode;
    static boolean autoTargetOff;
    static boolean gameOver;
    static Sprite[] sprites;
    public static Sprite bigFont;
    private static byte[] configData;
    static int spriteCount;
    static int loadedCount;
    private static int[][] mapData;
    private static int[] currentSpriteIds;
    private static boolean leftSlotFilled;
    private static boolean canPlayAudio;
    private static boolean inputLocked;
    private static boolean resumePending;
    static DataInputStream dataStream;
    private static int gameRunning;
    private static int loadIndex;
    private static int entryCount;
    private static int[] entryOffsets;
    private static byte[] entryGroups;
    private static int currentGroup;
    private static boolean dirty;
    static int cameraX;
    static int scrollY;
    static int minX;
    static int maxX;
    static int maxY;
    static int minY;
    static int boundLeft;
    static int boundRight;
    static int boundBottom;
    static int boundTop;
    static int focusOffset;
    static int bobOffset;
    static int[] cameraRect;
    static int cursorPos;
    static int scrollVelocity;
    static int unloadStep;
    private static int bgX;
    private static int loadStage;
    static int bgWidth;
    private static int mapLoadStep;
    static int bgColor;
    static int sceneLoadStep;
    static byte[][] mapBytes;
    static boolean barsVisible;
    private static int eventCount;
    static int timeLimit;
    static int currentLevel;
    static int collectedCount;
    private static int hudY;
    private static byte[] cellData;
    static int bonusTimer;
    private static int bgTimer;
    static int layerCount;
    private static int[] mapCols;
    static int[] mapRows;
    static int[] mapWidths;
    static int[] mapHeights;
    private static byte[][] altTiles;
    private static short[][] tileMap;
    private static int[] frameCounts;
    private static int[] sceneIds;
    private static byte[][] objectData;
    private static Image[] tileImages;
    private static int bgSprite;
    static int bgFrame;
    private static boolean needsRedraw;
    private static int[] fallTable;
    static long elapsedMillis;
    static int bossPhase;
    static int bossHealth;
    static boolean debugMode;
    static int cameraTargetX;
    private static int scriptCount;
    private static short[] frameLengths;
    private static byte[] seqLengths;
    private static short[][] frameSeqs;
    static byte[][] objectCodes;
    static byte[][][] animations;
    static int phase;
    static boolean alarmPlayed;
    static int animFrame2;
    static int animTimer;
    private static Image logoImage2;
    static int focusIndex;
    static int doorIndex;
    static boolean confirmed;
    private static boolean dialogOpen;
    static boolean dialogOpen2;
    static int fadeLevel;
    static int bonusCount;
    static int exitCode;
    static int deaths;
    static int ammoReserve;
    static boolean exitRequested;
    private static int totalFrames;
    private static Random random;
    static int subState;
    private static Graphics screenGraphics;
    public static Sprite textFont2;
    public static Sprite textFont;
    private static int activeColumn;     // commandTable column holding a command's remaining frames
    private static int extraColumn;      // commandTable column holding a command's draw layer
       /**
        * Each row is one timed draw command. Column 0 holds the command type and the following
        * columns hold its arguments.
        */
    private static int[][] commandTable;
    static int[] historyStack;
    static long frameStartMillis;
    private static int[] fillSizes;
    static boolean debugMode2;
    static boolean doubleJump;
    private static int chargeStep;
    static int bestScore;
    static int dropCount;
    private static Graphics drawTarget = null;
    static int animTick;
    static boolean continueFlag;
    static boolean ammoCounted;
    static boolean ammoToggled;
    static boolean hasFarLayer;
    static int farLayerX;
    static int farLayerSpeed;
    static int farLayerFrame;
    static int sketchRow;
    static int actorIndex;
    static int introX;
    static int bottomPanel;
    private static int introCharacter;
    private static int puzzleTimer;
    private static int prevMinX;
    private static int prevMaxX;
    private static int prevMaxY;
    private static int pieceCount;
    static int[] bannerColors;
    private static int fadeSteps;
    private static int scrollDelay;
    static int sketchPhase;
    private static int sketchWidth;
    static int anchorX;
    static int anchorY;
    static int sketchMinX;
    static int sketchMaxX;
    static int sketchMinY;
    static int sketchMaxY;
    private static boolean sketchReady;
    private static Image sketchImage;
    private static Graphics inventoryGraphics;
    private static int[] sketchPixels;
    static int sketchFrame;
    private static int[] scaleTable;
    static Game current;
    static boolean loaded;
    static boolean useAltLabels;
    private static boolean active;
    static int activeSound;
    private static long startTime;
    private static int prevMinY;
    static int textId;
    static int selectedTab;
    static int cheatState;
    private static boolean drawFlag;
    static int difficulty;
    private static boolean needRedraw;
    private static int[] itemCounts;
    private static Image logoImage;
    static int selectedIndex;
    private static int animPhase;
    private static int phaseTimer;
    private static int[] jumpTable;
    static int cursorSlot;
    private static String[] entryNames;
    static byte[] flagBytes;
    static boolean introDone;
    static int alarmsLeft;
    static int chaseSpeed;
    static int battleState;
    static boolean hasMap;
    static int firstFrame;
    private static int platformX;
    private static int bodyColor;
    private static int accentColor;
    private static int hintColor;
    private static int platformSpeed;
    static int bottomColor;
    private static int[][] levelStats;
    private static int[] statPoints;
    private static int lavaLevel;
    private int[][] collisionGrid;
    private boolean[]   buttonStates;     // Whether each slot (1-9) is occupied
    private int cursorCol;
    private int cursorCol2;
    private int         selectStep;   // 0=choosing, 1=moving
    private int         cursorIndex;  // Currently selected slot (0-8)
    private int         firstEmpty;   // First unused slot index
    private int code;
    private int colorCode;
    private int codeCol;
    private int codeRow;
    private int pointerState;
    private static short[] inventoryCosts;
    private static boolean newBest;
    private static byte[] rc_buffer;
    private static int loadState;
    private static int soundLoadIndex;
    private static boolean keyPending;
    private static int scrollOffset;
    static int nextScreen;
    private static int screenType;
    private static int baseRow;
    private static int listCount;
    private static int listTotal;
    static int backdropAlpha;
    private static int menuTick;
    private static int bulletLife;
    private static int actionState;
    private static byte[] screenTable;
    private static int selectedItem;
    static int[] highlight;
    private static int slideX;
    private static int slideY;
    private static int slideStepX;
    private static int slideStepY;
    private static int bulletSpeed;
    private static int[][] layerMasks;
    private static int[] colorMap;
    private static Random rangeRandom;
    private static int[] sineTable;
    /**
     * -1 means none. requestMusic ignores a request equal to this value, and stopMusic resets it
     * to -1.
     */
    private static int backupScreen;
    private static int screenId;
    static int scrollTarget;
    private static int[] angleTable;
    private static long bootTime;
    static boolean screenPrimed;
    private long lastFrameTime;
    private static long lastPaintTime;
    static boolean isPaused;
    static int timerValue;
    static int aimState;
    private static Image tileImage;
    static boolean portraitMode;
    static boolean cheatToggle;
    private static int cheatFlags;
    private static int codeInput;
    private static int codeLimit;
    private static int unlockFlags;
    private static Image backBuffer;
    static boolean isLoaded;
    private static boolean stateFlag;
    static int lastFireKey;
    static int[] numbers;
    static int[] targetValues;
    static int boundsWidth;
    private static int[] levelStatOffsets;
    private static int titleColor;
    static int animY;
    private static int sketchHeight;
    private static StringBuffer numberBuffer;
    private static Display activeDisplay;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private static int dtMs;
    private static int elapsedTotal;
    static int inputMask;
    static int heldBits;
    private static int lastKeys;
    private static int heldKeys;
    private static int pendingPressed;
    private static int pendingReleased;
    private static int inputLockTime;
    private static Hashtable numericKeyMap;
    private static Hashtable directionKeyMap;
    private static String assetFileName;
    private static InputStream assetMap;
    private static short fixedSize;
    private static short currentSize;
    private static short[] rc_probs;
    private static int streamBytesRead;
    private static byte[][] chunkData;
    private static byte[] byteBuffer;
    private static int[] scaleFactors;
    static int configRowCount;
    static long lastTickTime;
    static int frameCounter2;
    private static int assetIndex;
    private static int[] pos;
    private static short[] tableStarts;
    private static int tableIndex;
    private static int lcLpPbProp;
    private static boolean entryIsLzma;
    private static byte[] skipBuffer;
    private static byte[][] stringTable;
    private static int rc_bufferSize;
    private static long rc_range;
    private static long rc_code;
    private static byte[] lzmaOutput;
    private static int rc_bufferPos;
    private static String encoding = "UTF-8";
    private static int[] files;
    private static int[] entryCounts;
    private static int[][] chunkOffsets;
    private static String[][] cachedStrings;
    private static int pendingTrack;
    private static int trackRepeatCount;
    private static int nextFireFrame;
    static int scrollSpeed;
    static int scrollPosition;
    static int scrollBias;
    static int waterLevel;
    private static int tileDepth;
    private static int hudX;
    private static int splashTimer;
    private static Image publisherLogo;
    static int dialogIndex;
    private static int[] stepTable;
    static int retryCount;
    private static short[] frameDurations;
    private static byte[] frameFlags;
    private static short[][] animFrames;
    static byte[][] levelBytes;
    static byte[][][] levelLayers;
    private static int[] tileColors;
    private static int[] entryValues;
    static int ammoReserve_230;
    static int sketchCenterY;
    static int sketchCenterX;
    private static Image introImage;
    static int puzzleCols;
    static int saveVersion;
    static boolean introDrawn;
    private static int fadeStep;
    private static int[] ammoTable;
    private static int[] palette1;
    static boolean timerFrozen;
    private static boolean menuOpen;
    private static boolean soundPrompt;
    static boolean showHud;
    static int cursorX;
    static int cursorY;
    static boolean levelCleared;
    static int score;
    static int lives;
    static int[] flagList;
    private static int lavaLevel_256;
    private static int warpX;
    private static int warpY;
    private static int warpTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    static boolean codeEntered;
    static int dragDistance;
    private static int[] gradientColors;
    private static int bannerX;
    private static int bannerY;
    private static int menuTop;
    static int shopIndex;
    static int shopPage;
    private static Image menuImage = null;
    private static Graphics menuGraphics = null;
    private static boolean needsFullRepaint = true;
    private static int frameDelta;
    private static Game instance;
    private static int keyRepeat2;
    private static int textureSize = 4096;
    private static int fixedPointOne = 2048;
    private static boolean useCache = false;
    private static boolean useSound = false;
    private static int[][] cacheGrid = null;
    private static Image cacheImage = null;
    private static Graphics cacheGraphics = null;
    private static int cacheHits = 0;
    private static int cacheMisses = 0;
    static boolean overlayActive;
    private static int initStep;
    private static int debugCounter;

	static final void updateCamera(boolean smooth) {
		minX = boundLeft;
		maxX = boundRight;
		maxY = boundBottom;
		minY = boundTop;

		// The cursor sits at the centre of the 320 by 190 view, so the camera's top-left lies 160
		// and 95 pixels back.
		int targetX = scrollTarget - 160;
		int targetY = scrollSpeed - 95;

		if (targetX < minX) targetX = minX;
		if (targetX > maxX) targetX = maxX;
		if (targetY < minY) targetY = minY;
		if (targetY > maxY) targetY = maxY;

		// Clamp camera to map pixel bounds
		if (targetX < 0) targetX = 0;
		// Layer 0's pixel width less the 320-pixel view; x is kept strictly below this, while y
		// may equal its own limit.
		int maxPixelX = mapWidths[0] - 320;
		if (targetX >= maxPixelX) targetX = maxPixelX - 1;

		if (targetY < 0) targetY = 0;
		int maxPixelY = mapHeights[0] - 190;
		if (targetY > maxPixelY) targetY = maxPixelY;

		if (smooth) {
			int dx = targetX - cameraX;
			int dy = targetY - scrollY;
			int absDx = dx >= 0 ? dx : -dx;
			int absDy = dy >= 0 ? dy : -dy;
			int ratio;
			// Limit the step along the longer axis to 30 pixels, keeping the direction
			if (absDx > absDy) {
				if (absDx > 30) {
					// The slope is kept in 8.8 fixed point; e.g. dx=90, dy=45 gives ratio 128, the
					// step becomes dx=30, dy=30*128>>8=15, and the camera then moves half of that,
					// 15 and 7.
					ratio = (dy << 8) / dx;
					dx = dx > 0 ? 30 : -30;
					dy = dx * ratio >> 8;
				}
			} else if (absDx < absDy) {
				if (absDy > 30) {
					ratio = (dx << 8) / dy;
					dy = dy > 0 ? 30 : -30;
					dx = dy * ratio >> 8;
				}
			}
			cameraX += dx / 2;
			// A step of 1 would halve to 0 and leave the camera stuck one pixel short of the
			// target, so it moves the whole pixel instead.
			if (dy == 1) scrollY++;
			else scrollY += dy / 2;
		} else {
			cameraX = targetX;
			scrollY = targetY;
			// Snapping also moves the cursor to the centre of the clamped view.
			scrollTarget = targetX + 160;
			scrollSpeed = targetY + 95;
		}

		// Halved on every call, so a nonzero value decays to zero; e.g. 8 becomes 4, 2, 1, 0.
		if (bobOffset != 0) bobOffset = bobOffset / 2;

		// Left, top, right and bottom of the visible area in map pixels.
		cameraRect[0] = cameraX;
		cameraRect[1] = scrollY;
		cameraRect[2] = cameraX + 320;
		cameraRect[3] = scrollY + 190;
	}

	static void setState(int state) {
		if (state == 6) {
			stopMusic();
		}
		gameState = state;
		// elapsedTime counts from entry into the new state.
		runningTime = 0;

		if (gameState == 7 && exitCode == 4) {
			Actor.player.setPhase(54);
			setScreen(deaths);
			exitRequested = false;
		}
	}

	final void startGame() {
		// Start the worker thread only once
		if (totalFrames < 0) {
			long now = System.currentTimeMillis();
			if (random == null) {
				random = new Random(now);
			} else {
				random.setSeed(now);
			}
			totalFrames = 0;
			new Thread(this).start();
		}

		gameRunning = 0;
		resetInputState();
	}

	// Frees the previous level's data in steps; returns true when done.
	private static boolean unloadAssets() {
		switch (unloadStep) {
			case 1:
				unloadStep = 2;
				break;
			case 2:
				for (int i = loadedCount; i < spriteCount; i++) {
					// Slot 5 and every slot below loadedCount survive the unload.
					if (sprites[i] != null && i != 5) {
						sprites[i].release();
						sprites[i].free();
						sprites[i] = null;
					}
				}
				unloadStep = 3;
				break;
			case 3:
				mapCols = null;
				mapRows = null;
				mapWidths = null;
				mapHeights = null;
				clearShortTable(tileMap);
				tileMap = null;
				altTiles = null;
				frameCounts = null;
				sceneIds = null;
				clearByteTable((byte[][]) null);
				objectData = null;
				{
					Image[] images;
					if ((images = tileImages) != null) {
						for (int i = 0; i < images.length; i++) {
							if (images[i] != null) {
								images[i] = null;
							}
						}
					}
				}
				tileImages = null;
				unloadStep = 4;
				break;
			case 4:
				tileImages = null;
				unloadStep = 5;
				break;
			case 5:
				Actor.releaseSprites();
				frameLengths = null;
				seqLengths = null;
				clearShortTable(frameSeqs);
				frameSeqs = null;
				clearByteTable(objectCodes);
				objectCodes = null;
				if (animations != null) {
					for (int i = 0; i < animations.length; i++) {
						clearByteTable(animations[i]);
					}
					animations = null;
				}
				logoImage2 = null;
				mapBytes = null;
				releaseChunk(1 + currentLevel);
				unloadStep = 6;
				break;
			case 6:
				return true;
			default:
				break;
		}
		System.gc();
		return false;
	}

	// Resets the level state and places the camera in steps; returns true when done.
	private static boolean initLevelStep() {

		switch (bgX) {
			case 1: {
				ammoReserve = 0;
				setScreen(0);
				releaseSketch();
				logoImage2 = Image.createImage(40, 25);
				logoImage2.getGraphics();

				bossPhase = -1;
				bossHealth = -1;
				barsVisible = false;

				resetState();
				confirmed = false;
				dialogOpen = false;
				fadeLevel = 0;
				bonusCount = 0;
				phase = 0;
				collectedCount = 0;
				dialogOpen2 = false;
				timeLimit = 0;
				elapsedMillis = 0L;
				focusIndex = -1;
				doorIndex = 0;
				for (int i = 0; i < eventCount; i++) clearCommand(i);
				bgX = 2;
				break;
			}

			case 2: {
				Actor.applyData();
				loadIndex = 0;
				bgX = 3;
				break;
			}

			case 3: {
				// One empty step per sprite, so this stage only adds to the load progress count.
				if (loadIndex < spriteCount) {
					loadIndex++;
				} else {
					bgX = 4;
				}
				break;
			}

			case 4: {
				Actor.serializeAll();
				Fighter.cameraEnabled = true;
				// The camera range spans 0 up to the map size less the 320 by 190 view.
				int maxX = mapWidths[0] - 320;
				int maxY = mapHeights[0] - 190;
				boundLeft = 0;
				boundRight = maxX;
				boundBottom = maxY;
				boundTop = 0;
				focusOffset = 0;
				Actor.player.checkEdgeDrop();
				// Snap without smoothing so the camera is already in place before the first sprite
				// updates.
				updateCamera(false);
				Actor.updateSprites(cameraX, scrollY);
				Actor.runUpdate();
				Actor.updateSprites(cameraX, scrollY);
				Actor.runUpdate();
				bgX = 5;
				break;
			}

			case 5: {
				return true;
			}

			default:
				break;
		}

		return false;
	}

	private static void beginLoad() {
		introX = 390;
		introCharacter = randomRange(0, 1);
		bgTimer = 0;
		gameRunning = 0;
		if (sprites[8] != null) {
			sprites[8].setMapping(-1);
			sprites[8].setPalette(0);
		}
		if (sprites[9] != null) {
			int col = currentLevel;
			if (col == 4 || col == 8 || col == 9 || col == 10 || col == 11 || col == 12) {
				sprites[9].setMapping(0);
			} else {
				sprites[9].setMapping(-1);
			}
		}
		needsRedraw = true;
		// Unload step 1 with load stage 0 makes the next advanceLoad call begin by freeing the
		// previous level.
		unloadStep = 1;
		loadStage = 0;
	}

	// Advances level loading by one step; returns the progress, 200 when finished.
	private static int advanceLoad(int spriteIndex) {

		// A throw inside a step is caught below and leaves loadStage unchanged, so the same stage
		// runs again on the next call.
		try {
			// Stages run 0 unload, 2 sprites, 3 map, 4 tiles, 1 loadNextStep, 5 scene, 6 level
			// init, 7 done; the sprite, map, tile, scene and init stages start from a step counter
			// of 1 set by the stage before them.
			switch (loadStage) {
				case 0:
					if (unloadAssets()) {
						unloadUnused(fallTable);
						bgWidth = 1;

						loadStage = 2;
					} else {
						gameRunning++;
					}
					break;
				case 1:
					if (loadResources(currentLevel, null)) {
						sceneLoadStep = 1;

						loadStage = 5;
					} else {
						gameRunning++;
					}
					break;
				case 2:
					if (loadSprites(spriteIndex)) {
						mapLoadStep = 1;

						loadStage = 3;
					} else {
						gameRunning++;
					}
					break;
				case 3: {
					int entry = spriteIndex;
					boolean done = false;
					switch (mapLoadStep) {
						case 1:
							openResource("/Map");
							mapLoadStep = 2;

							break;
						case 2: {
							readResourceIndex();
							readResourceFlags();
							openResource(new StringBuffer().append("/Map_").append(entryGroups[configData[entry]]).toString());
							int firstOffset = 0;
							for (int g = 0; g < entryCount; g++) {
								if (entryGroups[g] == entryGroups[configData[entry]]) {
									firstOffset = entryOffsets[g];
									break;
								}
							}
							// Index offsets run across all group files, so the position inside
							// this group's file is the map's offset minus that of the group's
							// first entry; e.g. 1300 - 1000 skips 300 bytes.
							int skip = entryOffsets[configData[entry]] - firstOffset;
							dataStream.skipBytes(skip);
							mapLoadStep = 3;

							break;
						}
						case 3: {
							// The first byte is the layer count; the byte after it is read only to
							// advance the stream.
							layerCount = dataStream.readByte();
							dataStream.readByte();
							mapCols = new int[layerCount];
							mapRows = new int[layerCount];
							mapWidths = new int[layerCount];
							mapHeights = new int[layerCount];
							altTiles = new byte[layerCount][];
							tileMap = new short[layerCount][];
							frameCounts = new int[layerCount];
							sceneIds = new int[layerCount];
							mapLoadStep = 4;
							loadIndex = 0;

							break;
						}
						case 4: {
							int slot;
							if ((slot = loadIndex) < layerCount) {
								sceneIds[slot] = dataStream.readByte();
								mapCols[slot] = dataStream.readShort();
								mapRows[slot] = dataStream.readShort();
								// Layer sizes are read in cells and kept in pixels at 20 per cell;
								// e.g. 16 by 10 cells gives 320 by 200 pixels and 160 tile reads.
								mapWidths[slot] = mapCols[slot] * 20;
								mapHeights[slot] = mapRows[slot] * 20;
								int cellCount = mapCols[slot] * mapRows[slot];
								if (currentLevel != 3) {
									tileMap[slot] = new short[cellCount];
									for (int c = 0; c < cellCount; c++) {
										tileMap[slot][c] = dataStream.readShort();
									}
								} else {
									altTiles[slot] = new byte[cellCount];
									for (int c = 0; c < cellCount; c++) {
										short readShort = dataStream.readShort();
										altTiles[slot][c] = (byte) readShort;
									}
								}
								loadIndex++;

							} else {
								mapLoadStep = 5;

							}
							break;
						}
						case 5:
							openResource((String) null);
							done = true;

							break;
						default:
							break;
					}
					if (done) {
						bgColor = 1;

						loadStage = 4;
					} else {
						gameRunning++;
					}
					break;
				}
				case 4:
					if (loadTiles()) {
						hudY = 5;

						loadStage = 1;
					} else {
						gameRunning++;
					}
					break;
				case 5:
					if (loadScene(spriteIndex)) {
						bgX = 1;

						loadStage = 6;
					} else {
						gameRunning++;
					}
					break;
				case 6:
					if (initLevelStep()) {
						loadStage = 7;
					} else {
						gameRunning++;
					}
					break;
				case 7:
					gameRunning = 200;
					break;
				default:
					break;
			}
		} catch (Throwable e) {
		}

		// Progress is capped at 199 until the last stage, so 200 always means loading has
		// finished; each unfinished step adds one.
		if (loadStage != 7) {
			int col = gameRunning;
			gameRunning = 199 < col ? 199 : col;
		}
		return gameRunning;
	}

	private static boolean loadSprites(int entry) throws IOException, InterruptedException {
		switch (bgWidth) {
			case 1:
				openResource("/Spriteb");
				bgWidth = 2;

				break;
			case 2:
				readResourceIndex();
				readResourceFlags();
				loadIndex = 0;

				bgWidth = 3;
				break;
			case 3: {
				// Open a group's file only when one of its sprites is used by this level
				if (loadIndex == 0 || currentGroup != entryGroups[loadIndex]) {
					currentGroup = entryGroups[loadIndex];
					boolean load = false;
					int slot;
					if ((slot = loadIndex) + loadedCount < spriteCount) {
						for (; entryGroups[slot] == currentGroup; slot++) {
							if (slot + loadedCount >= spriteCount) {
								load = false;
								break;
							}
							if (mapData[entry][slot + loadedCount] != 0) {
								load = true;
								break;
							}
						}
					}
					if (load) {
						openResource(new StringBuffer().append("/Spriteb_").append(entryGroups[loadIndex]).toString());
					}
					dirty = !load;
				}
				int pos;
				// Sprites below loadedCount are not released by unloadAssets and are not reloaded
				// here.
				if ((pos = loadedCount + loadIndex) < spriteCount) {
					// Each entry's byte size is the gap to the next offset, so the offset after
					// the last entry read must exist.
					int size = entryOffsets[loadIndex + 1] - entryOffsets[loadIndex];
					int value;
					if ((value = mapData[entry][pos]) != 0) {
						loadSprite(pos, size, value);
					} else if (!dirty) {
						dataStream.skipBytes(size);
					}
					loadIndex++;

				} else {
					Sprite.activeSprite = null;
					bgWidth = 4;

				}
				System.gc();
				break;
			}
			case 4:
				openResource((String) null);
				cacheBytes = null;
				return true;
			default:
				break;
		}
		return false;
	}

	private static int findSceneIndex(int id) {
		int length = sceneIds.length;
		for (int index = 0; index < length; index++) {
			if (sceneIds[index] == id) {
				return index;
			}
		}
		return -1;
	}

	private static boolean loadTiles() {
		try {
			switch (bgColor) {
				case 1:
					openResource("/Tile");
					bgColor = 2;

					break;
				case 2:
					readResourceIndex();
					readResourceFlags();
					bgColor = 3;

					break;
				case 3:
					tileImages = new Image[layerCount];
					loadIndex = 0;
					bgColor = 4;

					break;
				case 4: {
					if (loadIndex == 0 || currentGroup != entryGroups[loadIndex]) {
						currentGroup = entryGroups[loadIndex];
						boolean load = false;
						for (int slot = loadIndex; entryGroups[slot] == currentGroup && slot < entryCount; slot++) {
							// A tile set is needed only when some map layer names it by scene id.
							if (findSceneIndex(slot) != -1) {
								load = true;
								break;
							}
						}
						if (load) {
							openResource(new StringBuffer().append("/Tile_").append(entryGroups[loadIndex]).toString());
						}
						dirty = !load;
					}
					int slot;
					if ((slot = loadIndex) < entryCount) {
						int tileIndex = findSceneIndex(slot);
						int size = entryOffsets[slot + 1] - entryOffsets[slot];
						if (tileIndex != -1) {
							byte readByte = dataStream.readByte();
							byte[] data;
							// The first byte is a format flag; the remaining size-1 bytes are
							// always read so the stream stays aligned, but only flag 0 becomes an
							// image.
							byte[] bytes = data = new byte[size - 1];
							dataStream.readFully(bytes);
							if (readByte == 0) {
								tileImages[tileIndex] = Image.createImage(data, 0, size - 1);
								// Tile frames are 20 pixels wide; e.g. a 100-pixel strip gives 5
								// frames.
								frameCounts[tileIndex] = tileImages[tileIndex].getWidth() / 20;
							}
						} else if (!dirty) {
							dataStream.skipBytes(size);
						}
						loadIndex++;

					} else {
						Sprite.activeSprite = null;
						bgColor = 5;

					}
					break;
				}
				case 5:
					openResource((String) null);
					return true;
				default:
					break;
			}
			return false;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static boolean loadScene(int entry) throws IOException {
		switch (sceneLoadStep) {
			case 1:
				openResource("/Scene");
				sceneLoadStep = 2;

				break;
			case 2: {
				readResourceIndex();
				readResourceFlags();
				openResource(new StringBuffer().append("/Scene_").append(entryGroups[entry]).toString());
				int firstOffset = 0;
				for (int g = 0; g < entryCount; g++) {
					if (entryGroups[g] == entryGroups[entry]) {
						firstOffset = entryOffsets[g];
						break;
					}
				}
				// Same offset arithmetic as for the map: skip from the start of the group's file
				// to this entry.
				int skip = entryOffsets[entry] - firstOffset;
				dataStream.skipBytes(skip);
				sceneLoadStep = 3;

				break;
			}
			case 3: {
				// These header fields are read only to reach the background sprite index.
				dataStream.readInt();
				dataStream.readShort();
				dataStream.readShort();
				bgSprite = dataStream.readShort();
				bgFrame = ammoTable[currentLevel];
				sceneLoadStep = 4;

				break;
			}
			case 4:
				Actor.loadSprites();

				sceneLoadStep = 5;
				break;
			case 5: {
				byte rowCount;
				mapBytes = new byte[rowCount = dataStream.readByte()][];
				for (int row = 0; row < rowCount; row++) {
					// Each row holds eight bytes per counted unit plus one; e.g. a count of 3
					// gives 25 bytes.
					int size = (dataStream.readByte() << 3) + 1;
					mapBytes[row] = new byte[size];
					dataStream.readFully(mapBytes[row]);
				}
				frameLengths = new short[scriptCount = dataStream.readByte()];

				seqLengths = new byte[scriptCount];
				frameSeqs = new short[scriptCount][];
				objectCodes = new byte[scriptCount][];
				animations = new byte[scriptCount][][];
				for (int row = 0; row < scriptCount; row++) {
					frameLengths[row] = dataStream.readShort();
					byte frameCount = dataStream.readByte();
					seqLengths[row] = frameCount;
					frameSeqs[row] = new short[frameCount];
					objectCodes[row] = new byte[frameCount];
					animations[row] = new byte[frameCount][];
					for (int col = 0; col < frameCount; col++) {
						frameSeqs[row][col] = dataStream.readShort();
						byte unitCount = dataStream.readByte();
						objectCodes[row][col] = unitCount;
						// Same eight-bytes-per-unit rule without the extra byte; e.g. a count of 2
						// gives 16 bytes.
						animations[row][col] = new byte[unitCount << 3];
						dataStream.readFully(animations[row][col]);
					}
				}
				sceneLoadStep = 6;

				break;
			}
			case 6:
				loadBlock("/EN", entry + 1);

				sceneLoadStep = 7;
				break;
			case 7:
				sceneLoadStep = 8;
				break;
			case 8:
				openResource((String) null);

				return true;
			default:
				break;
		}
		return false;
	}

   private void paintGame(final Graphics graphics) {
         int currentLayer;
         int layer;

         // Standard draw routine
         graphics.setClip(0, 0, 320, 224 );
         // subState 6 draws nothing at all, not even the HUD or the bars.
         if ( subState == 6 ) {
            return;
         }
         drawScreen( graphics );
         // exitCode 4 skips the command table, but the HUD and bars are still drawn.
         if ( exitCode != 4 ) {
            // Three passes over the table give a fixed stacking order of layer 0, then 1, then 2,
            // whatever the row order. Inside one layer, rows are drawn in table order.
            for ( layer = 0; layer < 3; layer++ ) {
               for ( currentLayer = 0; currentLayer < eventCount; currentLayer++ ) {
                  // A row draws only on the pass matching its layer, and only while its frame
                  // count is nonzero.
                  if ( commandTable[ currentLayer ][ extraColumn ] == layer && commandTable[ currentLayer ][ activeColumn ] != 0 ) {

                     switch ( commandTable[ currentLayer ][ 0 ] ) {
                        case 21: // Fill Block Pattern
                           // The play area starts 34 px down, below the HUD strip. Clipping to it
                           // keeps world drawing off the HUD.
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           fillPatternRect( screenGraphics, 0, 34, 320, 224 - 34, 0x66FFFFFF );
                           break;

                        case 20: // Fill Block Solid
                           fillPatternRect( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ] );
                           break;

                        case 15: // Segmented Border Decor
                           drawSegmentRing( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ] );
                           break;

                        case 2: // Line
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           screenGraphics.setColor( commandTable[ currentLayer ][ 1 ] );
                           // World coordinates map to the screen by subtracting the camera and
                           // adding the 34 px HUD offset.
                           screenGraphics.drawLine( commandTable[ currentLayer ][ 2 ] - cameraX, commandTable[ currentLayer ][ 3 ] - scrollY + 34, commandTable[ currentLayer ][ 4 ] - cameraX, commandTable[ currentLayer ][ 5 ] - scrollY + 34 );
                           screenGraphics.setClip( 0, 0, 320, 224 );
                           break;

                        case 6: // Progress Bar
                           drawBar( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ] );
                           break;

                        case 19: // Sprite
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           Sprite currentSprite = sprites[ commandTable[ currentLayer ][ 1 ] ];
                           // Column 2 is an animation, played on (Enemy's splash times it by its length); column 5 is the flip.
                           currentSprite.drawFrame( screenGraphics, commandTable[ currentLayer ][ 2 ], false, commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ], 0, 0 );
                           screenGraphics.setClip( 0, 0, 320, 224 );
                           break;

                        case 18: // Sprite (Static)
                           screenGraphics.setClip( 0, 34, 320, 224 - 34 );
                           currentSprite = sprites[ commandTable[ currentLayer ][ 1 ] ];
                           currentSprite.drawFrame( screenGraphics, commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ], commandTable[ currentLayer ][ 6 ], 0, 0 );
                           break;

                        case 9: // Blinking centered text
                           // The text is visible on 7 of every 10 frames: a count of 23 gives 3
                           // and shows, while 21 gives 1 and hides.
                           if ( commandTable[ currentLayer ][ activeColumn ] % 10 >= 3 ) {
                              textFont.drawTextAnchored( screenGraphics, getTextById( commandTable[ currentLayer ][ 1 ] ), 160, 112, 3 );
                           }
                           break;

                        case 12: // Message Box
                           drawMessageBox( screenGraphics );
                           break;

                        case 4: // Bubble
                           drawBubble( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ], commandTable[ currentLayer ][ 4 ], commandTable[ currentLayer ][ 5 ] );
                           break;

                        case 5: // Text Bubble (Dialog box)
                           drawDialogTitle( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ 2 ], commandTable[ currentLayer ][ 3 ] );
                           break;

                        case 16: // Dialog Name Plate
                           if ( gameState != 8 && ( gameState != 7 || subState != 4 ) ) {
                              screenGraphics.setClip( 0, 0, 320, 224 );
                              String dialogText = new StringBuffer().append( getTextById( 55 ) ).append( "|" ).append( getTextById( commandTable[ currentLayer ][ 1 ] ) ).toString();
                              // raiseY is capped at 60 before the 12 px margin is added, so it
                              // stays at 72 once opening ends, even while animFrame2 keeps
                              // counting.
                              int raiseY = animFrame2 > 60 ? 60 : animFrame2;

                              raiseY += 12;
                              drawDivider( screenGraphics, 112, raiseY, true );
                              // Below 60 the plate is still opening in steps of 15, which takes
                              // four frames from 0. On reaching 60 the helper sprites restart, so
                              // their animations begin with the fully open plate.
                              if ( animFrame2 < 60 ) {
                                 animFrame2 += 15;
                                 if ( animFrame2 >= 60 ) {
                                    animFrame2 = 60;
                                    animTimer = 30;
                                    sprites[ 8 ].reset();
                                    sprites[ 15 ].reset();
                                    if ( sprites[ 59 ] != null ) {
                                       sprites[ 59 ].reset();
                                    }
                                 }
                              } else {
                                 // From 60 on, animFrame2 is a frame clock for the per-label
                                 // animation. Each branch loops by setting it back to 60 and
                                 // setting phase to 2, which enables the sprite 12 marker drawn
                                 // below.
                                 animFrame2++;
                                 switch ( commandTable[ currentLayer ][ 1 ] ) {
                                    case 57: {
                                       int frame = 56;
                                       if ( animFrame2 < 83 ) {
                                          frame = 126;
                                       } else if ( animFrame2 > 98 ) {
                                          sprites[ 8 ].reset();
                                          animFrame2 = 60;
                                          frame = 126;
                                          phase = 2;
                                       }

                                       screenGraphics.setClip( 0, 112 + 13, 320, 70 );
                                       sprites[ 8 ].drawFrame( screenGraphics, frame, false, 160, 184, 0, 0, 0 );
                                       sprites[ 65 ].drawFrame( screenGraphics, 4, true, 160 + 5, 184, 0, 0, 0 );
                                       break;
                                    }
                                    case 56: {
                                       int frame;
                                       boolean flipped = false;
                                       int offsetX = -60;
                                       if ( animFrame2 < 84 ) {
                                          frame = 29;
                                          flipped = true;
                                       } else if ( animFrame2 < 92 ) {
                                          frame = 11;
                                          flipped = true;
                                       } else if ( animFrame2 < 100 ) {
                                          frame = 11;
                                       } else {
                                          if ( animFrame2 >= 120 ) {
                                             sprites[ 8 ].reset();
                                             sprites[ 15 ].reset();
                                             animFrame2 = 60;
                                             phase = 2;
                                             // Leaving here skips drawing the characters for this
                                             // one frame, since the clock has just been set back
                                             // to 60.
                                             break;
                                          }
                                          frame = 34;
                                          // Shift binds looser than subtraction, so this is -60 +
                                          // (animFrame2 - 90) * 2. That gives -40 at 100 and -2 at
                                          // 119.
                                          offsetX = -60 + ( animFrame2 - 90 << 1 );
                                       }

                                       screenGraphics.setClip( 0, 112 + 13, 320, 70 );
                                       sprites[ 9 ].drawFrame( screenGraphics, frame, true, 160 + offsetX, 184, ( flipped ? 1 : 0 ), 0, 0 );
                                       int helperFrame = 0;
                                       if ( animFrame2 < 82 ) {
                                          helperFrame = 9;
                                       }

                                       sprites[ 15 ].drawFrame( screenGraphics, helperFrame, true, 160 + 40, 184, 0, 0, 0 );
                                       break;
                                    }
                                    case 58:
                                       drawGauge( screenGraphics );
                                       break;
                                    case 59: {
                                       int frame;
                                       if ( animFrame2 < 76 ) {
                                          frame = 280;
                                       } else if ( animFrame2 < 84 ) {
                                          frame = 281;
                                       } else {
                                          sprites[ 8 ].reset();
                                          animFrame2 = 60;
                                          frame = 280;
                                          phase = 2;
                                       }

                                       screenGraphics.setClip( 0, 112 + 13, 320, 70 );
                                       sprites[ 59 ].drawFrame( screenGraphics, 0, true, 155, 184, 0, 0, 0 );
                                       sprites[ 8 ].drawFrame( screenGraphics, frame, false, 160, 184, 0, 0, 0 );
                                       break;
                                    }
                                    case 60: {
                                       int step = 0;
                                       if ( animFrame2 < 66 ) {
                                          step = animFrame2 - 60;
                                       } else if ( animFrame2 < 74 ) {
                                          step = 6;
                                       } else if ( animFrame2 < 78 ) {
                                          step = animFrame2 - 60;
                                       } else {
                                          sprites[ 8 ].reset();
                                          animFrame2 = 60;
                                          phase = 2;
                                       }

                                       screenGraphics.setClip( 0, 125, 320, 70 );
                                       sprites[ 8 ].drawFrame( screenGraphics, 287, step, 160, 184, 0, 0, 0 );
                                       break;
                                    }
                                    default:
                                       drawGauge( screenGraphics );
                                 }
                              }

                              // The text clip is centred on y 112 and is 2 * raiseY tall, so the
                              // plate opens outward as raiseY grows. At the full 72 it spans y 40
                              // to 184.
                              screenGraphics.setClip( 0, 112 - raiseY, 320, raiseY << 1 );
                              textFont.setPalette( 0 );
                              textFont.drawText( screenGraphics, dialogText, 160, 55, 290, 3 );
                              // The second line's label id is 5 more than the title's id; 57 reads
                              // label 62.
                              dialogText = getTextById( commandTable[ currentLayer ][ 1 ] - 56 + 61 );
                              textFont.drawText( screenGraphics, dialogText, 160, 100, 290, 3 );
                              if ( phase == 2 ) {
                                 sprites[ 12 ].drawFrame( screenGraphics, 76, true, 310, raiseY + 112 - 10, 0, 0, 0 );
                              }

                              screenGraphics.setClip( 0, 0, 320, 224 );
                           }
                           break;

                        case 10: // Trajectory preview
                           screenGraphics.setClip( 0, 34, 320, 190 );
                           int currentIndex = Actor.player.counters[ 3 ][ 3 ];
                           // A value of -1 in counters[3][3] means no actor is linked, so nothing
                           // is plotted.
                           if ( currentIndex != -1 ) {
                              Actor linkedActor = Actor.sprites[ currentIndex ];
                              if ( linkedActor.phase == 4 ) {
                                 Actor.player.prepareMove();

                                 // Step the actor forward and plot a dot at each position
                                 int alpha = 20;
                                 // Simulates up to 20 steps of the actor indexed by the player's
                                 // counters[3][3] and plots each position. It stops early once
                                 // both velocities and the vertical acceleration are zero, so a
                                 // resting actor leaves no dotted tail.
                                 while ( alpha > 0 && ( linkedActor.velX != 0 || linkedActor.velY != 0 || linkedActor.accelY != 0 ) ) {
                                    linkedActor.updateAction();
                                    // With t = (alpha + animTick) % 20, the colour runs from blue
                                    // at t 0 toward red at t 19; t = 10 gives (127, 0, 128).
                                    // Adding animTick makes the gradient crawl along the path each
                                    // frame.
                                    screenGraphics.setColor( 0 - -255 * ( ( alpha + Game.animTick ) % 20 ) / 20, 0 - 0 * ( ( alpha + Game.animTick ) % 20 ) / 20, 255 - 255 * ( ( alpha + Game.animTick ) % 20 ) / 20 );
                                    screenGraphics.fillRect( linkedActor.posX - cameraX, linkedActor.posY - scrollY + 34, 3, 3 );
                                    alpha--;
                                 }
                              }
                           }
                           break;

                        case 14: // Sidebars
                           // This is the slide offset for the bars. While the count is above 20 it
                           // is count - 20, over the last 7 frames it is 7 - count, and it is 0 in
                           // between; 25 gives 5, 10 gives 0 and 3 gives 4.
                           if ( commandTable[ currentLayer ][ activeColumn ] > 20 ) {
                              drawLabelBar( screenGraphics, commandTable[ currentLayer ][ 1 ], commandTable[ currentLayer ][ activeColumn ] - 20, 224 );
                           } else if ( commandTable[ currentLayer ][ activeColumn ] < 7 ) {
                              drawLabelBar( screenGraphics, commandTable[ currentLayer ][ 1 ], 7 - commandTable[ currentLayer ][ activeColumn ], 224 );
                           } else {
                              drawLabelBar( screenGraphics, commandTable[ currentLayer ][ 1 ], 0, 224 );
                           }
                           break;

                        case 8: // Title / Flash
                           int titleId = commandTable[ currentLayer ][ 1 ];
                           int titleX = commandTable[ currentLayer ][ 2 ];
                           int titleY = commandTable[ currentLayer ][ 3 ] + 34;
                           int flashIndex = commandTable[ currentLayer ][ 4 ];
                           int titleFrame = commandTable[ currentLayer ][ 6 ];

                           Sprite sprite = sprites[ 18 ];
                           // titleId -1 skips the top strip entirely, but sprite 18 frame 0 is
                           // still drawn at the row's position.
                           if ( titleId != -1 ) {
                              screenGraphics.setClip( 0, 0, 320, 224 );
                              screenGraphics.setColor( 0 );
                              screenGraphics.fillRect( 0, 0, 320, 34 );
                              if ( flashIndex < 0 ) {
                                 // Negative flash indices count from -1: -1 picks size pair 0 and
                                 // -4 picks pair 3. fillSizes holds width and height pairs at even
                                 // and odd slots. The rectangle is centred on (160, 17), the
                                 // middle of the 34 px strip.
                                 int sizeIndex = -flashIndex - 1;
                                 screenGraphics.setColor( 0xFFFFFF );
                                 screenGraphics.fillRect( 160 - fillSizes[ sizeIndex << 1 ] / 2, 17 - fillSizes[( sizeIndex << 1 ) + 1] / 2, fillSizes[sizeIndex << 1], fillSizes[( sizeIndex << 1 ) + 1] );
                              } else if ( flashIndex >= 4 ) {
                                 if ( flashIndex < 8 ) {
                                    screenGraphics.setColor( 0xFFFFFF );
                                    screenGraphics.fillRect( 160 - fillSizes[flashIndex - 4 << 1] / 2, 17 - fillSizes[( flashIndex - 4 << 1 ) + 1] / 2, fillSizes[flashIndex - 4 << 1], fillSizes[( flashIndex - 4 << 1 ) + 1] );
                                 } else {
                                    sprite.drawFrame( screenGraphics, titleFrame, false, 160, 0, 0, 0, 0 );
                                    String logoText = getTextById( titleId );

                                    bigFont.setPalette( 0 );
                                    bigFont.drawText( screenGraphics, logoText, 160 - 95, 17, 120, 6 );
                                 }
                              }
                           }

                           sprite.drawFrame( screenGraphics, 0, true, titleX, titleY, 0, 0, 0 );
                           break;
                     }

                     // The count drops once per painted frame and is held while gameState is 8, so
                     // commands stay up unchanged in that state. A row that reaches 0 is no longer
                     // drawn.
                     if ( gameState != 8 ) {
                        commandTable[ currentLayer ][ activeColumn ]--;
                     }
                  }
               }
            }
         }

         // The HUD is skipped in state 8, and while dialogOpen2 or the bars are set. It is also
         // skipped when a boss is active (health and phase both non-negative) and gameOver is set,
         // and that case forces the bars on below.
         if ( gameState != 8 && ( ( bossHealth < 0 || bossPhase < 0 ) || !gameOver ) && !dialogOpen2 && !barsVisible ) {
            screenGraphics.setClip( 0, 0, 320, 224 );
            Sprite sprite = sprites[ 13 ];

            int ammo = 100;
            int aX = Game.dropCount;

            sprite.drawFrame( screenGraphics, 3, 160, 224, 0, 0, 0 );
            // There are four meter modes. 100 shows dropCount out of 80, 101 shows bestScore out
            // of 40, 102 draws no bar, and 104 (any ammoReserve) overrides the others with a scale
            // of 150. Full scale is 74 px, so a dropCount of 40 gives 37 px.
            if ( Game.dropCount <= 0 ) {
               if ( Game.bestScore <= 0 && Game.doubleJump ) {
                  ammo = 102;
                  aX = 0;
               } else {
                  ammo = 101;
                  aX = Game.bestScore;
               }
            }

            if ( ammoReserve > 0 ) {
               ammo = 104;
               aX = ammoReserve;
            }

            // The sound plays once on entering mode 100. It is re-armed only after another mode
            // has been shown, so it does not repeat every frame.
            if ( ammo == 100 && !alarmPlayed ) {
               alarmPlayed = true;
               playSoundEffect( 1, 9, 1, true );
            }
            if ( ammo != 100 ) {
               alarmPlayed = false;
            }

            sprite.drawFrame( screenGraphics, 7, true, 160, 224, 0, 0, 0 );
            // Math.abs keeps the bob offset non-negative, so HUD parts only ever move down from
            // their base position.
            sprite.drawFrame( screenGraphics, 18, 0, 4 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            switch ( ammo ) {
               case 100:
                  fillGradient( screenGraphics, 240, 17, aX * 74 / 80, 10, -7142114, -1636015 );
                  if ( aX > 1 ) {
                     textFont2.setPalette( 1 );
                     textFont2.drawTextAnchored( drawTarget, getTextById( 73 ), 277, 22, 3 );
                  }
                  break;
               case 101:
                  fillGradient( screenGraphics, 240, 17, aX * 74 / 40, 10, -1603831, -1722873 );
                  break;
               case 104:
                  fillGradient( screenGraphics, 240, 17, aX * 74 / 150, 10, -13487566, -5395541 );
                  break;
            }

            sprite.drawFrame( screenGraphics, 110, 0, 4 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            // Without a time limit the clock counts elapsed seconds up. With one it counts down
            // from timeLimit and stops at 0; for example, a limit of 90 with 25400 ms elapsed
            // leaves 65 s, shown as 01:05.
            int remaining = (int) ( Game.elapsedMillis / 1000L );
            if ( Game.timeLimit > 0 ) {
               remaining = Game.timeLimit - (int) ( Game.elapsedMillis / 1000L );
               if ( remaining < 0 ) {
                  remaining = 0;
               }
            }

            int minutes = remaining / 60;
            int seconds = remaining % 60;

            // These clamps guard the display against a negative elapsed time.
            if ( minutes < 0 ) {
               minutes = 0;
            }
            if ( seconds < 0 ) {
               seconds = 0;
            }
            if ( Game.timeLimit > 0 ) {
               // Pulse the timer bar's alpha back and forth
               if ( Game.highlight[ 4 ] < 56 || Game.highlight[ 4 ] > 94 ) {
                  Game.highlight[ 5 ] = -Game.highlight[ 5 ];
               }

               Game.highlight[ 4 ] -= Game.highlight[ 5 ] * 6;
               // Multiply and divide bind before the shift, so the percentage becomes the top
               // alpha byte (80 gives 204) and the constant supplies the colour. The bar width is
               // remaining * 42 / timeLimit, which is 42 px when full; timeLimit is above 0 here,
               // so the division is always defined.
               int intensity = ( 255 * Game.highlight[ 4 ] / 100 << 24 ) + 12128272;
               fillPatternRect( screenGraphics, 3, 9 + Math.abs( Game.bobOffset ), remaining * 42 / Game.timeLimit, 19, intensity );
            }

            sprite.drawFrame( screenGraphics, 111, 0, 4 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            drawNumber( sprite, 5, 12, minutes, 2, false );
            sprite.drawFrame( screenGraphics, 54, 23, 12 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            drawNumber( sprite, 29, 12, seconds, 2, false );

            // Energy from 1 to 99 shows its own bar. Otherwise the flags + score bar is drawn
            // first and the flags bar over it, so score shows as the part beyond flags.
            if ( Actor.player.energy > 0 && Actor.player.energy < 100 ) {
               sprite.drawFrame( screenGraphics, 5, true, 160, 224, 0, 0, 0 );
               fillGradient( screenGraphics, 240, 8, Actor.player.energy * 74 / 100, 6, -16565919, -16343859 );
            } else {
               sprite.drawFrame( screenGraphics, 6, true, 160, 224, 0, 0, 0 );
               fillGradient( screenGraphics, 240, 8, ( Actor.player.flags + Actor.player.score ) * 74 / 100, 6, -16752550, -15159152 );
               fillGradient( screenGraphics, 240, 8, Actor.player.flags * 74 / 100, 6, -16752550, -15159152 );
            }

            // A counters[slot][0] value above 0 means the item is held. The slot equal to
            // activeItemSlot gets the highlighted frame.
            if ( Actor.player.counters[ 4 ][ 0 ] > 0 ) {
               sprite.drawFrame( screenGraphics, 8, true, 67, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
            }

            if ( Actor.player.counters[ 3 ][ 0 ] > 0 ) {
               int partnerIndex = Actor.getPartnerIndex();
               if ( Actor.player.activeItemSlot == 3 ) {
                  if ( partnerIndex == 1 ) {
                     sprite.drawFrame( screenGraphics, 26, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
                  } else {
                     sprite.drawFrame( screenGraphics, 11, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
                  }
               } else if ( partnerIndex == 1 ) {
                  sprite.drawFrame( screenGraphics, 25, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               } else {
                  sprite.drawFrame( screenGraphics, 9, true, 94, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               }
            }

            if ( Actor.player.counters[ 9 ][ 0 ] > 0 ) {
               if ( Actor.player.activeItemSlot == 9 ) {
                  sprite.drawFrame( screenGraphics, 12, true, 118, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               } else {
                  sprite.drawFrame( screenGraphics, 10, true, 118, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               }
            }

            if ( Actor.player.counters[ 8 ][ 0 ] > 0 ) {
               if ( Actor.player.activeItemSlot == 8 ) {
                  sprite.drawFrame( screenGraphics, 14, true, 145, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               } else {
                  sprite.drawFrame( screenGraphics, 13, true, 145, 17 + Math.abs( Game.bobOffset ), 0, 0, 0 );
               }
               // The count is drawn only above 1.
               if ( Actor.player.counters[ 8 ][ 0 ] > 1 ) {
                  textFont.drawTextAnchored( screenGraphics, new StringBuffer().append( "" ).append( Actor.player.counters[ 8 ][ 0 ] ).toString(), 156, 17 + Math.abs( Game.bobOffset ), 6 );
               }
            }

         if ( Game.bonusTimer > 0 ) {
            int w = Actor.player.weaponIndex;
            int previous = Actor.player.previousWeapon;
            // Some previousWeapon and weaponIndex pairs have their own frames, 15 to 23. All other
            // pairs fall back to the weapon icon.
            if ( previous == 1 && w == 6 ) {
               sprite.drawFrame( screenGraphics, 15, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 1 && w == 5 ) {
               sprite.drawFrame( screenGraphics, 16, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 6 && w == 1 ) {
               sprite.drawFrame( screenGraphics, 17, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 6 && w == 5 ) {
               sprite.drawFrame( screenGraphics, 18, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 5 && w == 1 ) {
               sprite.drawFrame( screenGraphics, 19, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 5 && w == 6 ) {
               sprite.drawFrame( screenGraphics, 20, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 6 && w == 7 ) {
               sprite.drawFrame( screenGraphics, 21, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 7 && w == 1 ) {
               sprite.drawFrame( screenGraphics, 22, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else if ( previous == 1 && w == 7 ) {
               sprite.drawFrame( screenGraphics, 23, true, 185, Math.abs( Game.bobOffset ), 0, 0, 0 );
            } else {
               drawIcon( sprite, w );
            }

            // bonusTimer counts down once per frame the HUD is drawn.
            Game.bonusTimer--;
            drawStatusIcon( sprite, Actor.player.weaponIndex );
         } else if ( Actor.player.counters[ Actor.player.weaponIndex ][ 0 ] > 0 ) {
            drawIcon( sprite, Actor.player.weaponIndex );
            drawStatusIcon( sprite, Actor.player.weaponIndex );
         }

         if ( Game.bonusCount > 0 ) {
            sprite.drawFrame( screenGraphics, 3, true, 10, 35, 0, 0, 0 );
            textFont.drawTextAnchored( screenGraphics, new StringBuffer().append( " x " ).append( Game.bonusCount ).toString(), 20, 35, 20 );
         }

      }

      // Each profiling entry records the milliseconds since the previous mark and then moves the
      // mark to now.
      if ( hasFlag( 16 ) ) {
         long previousMillis = Game.frameStartMillis;
         Game.frameStartMillis = System.currentTimeMillis();
         logTiming( "HUD", Game.frameStartMillis - previousMillis );
      }
      if ( hasFlag( 16 ) ) {
         long previousMillis = Game.frameStartMillis;
         Game.frameStartMillis = System.currentTimeMillis();
         logTiming( "Eff", Game.frameStartMillis - previousMillis );
      }

      graphics.setClip( 0, 0, 320, 224 );
      if ( Game.debugMode2 ) {
         textFont.drawTextAnchored( graphics, "*", 0, 0, 20 );
      }

      boolean barsVisible = Game.barsVisible;
      // An active boss with gameOver set forces the letterbox bars. The same condition kept the
      // HUD from being drawn above.
      if ( ( Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0 ) != 0 && Game.gameOver ) {
         barsVisible = true;
      }

      if ( barsVisible ) {
         // Draw letterbox bars
         graphics.setColor( 0x0B1B1B );
         // The bars fill the top 35 px and bottom 19 px of the screen, edged by white lines at y
         // 35 and 205.
         graphics.setClip( 0, 0, 320, 35 );
         graphics.fillRect( 0, 0, 320, 35 );
         graphics.setClip( 0, 205, 320, 224 - 205 );
         graphics.fillRect( 0, 205, 320, 224 - 205 );
         graphics.setClip( 0, 0, 320, 224 );

         graphics.setColor( 0xFFFFFF );
         graphics.drawLine( 0, 35, 320, 35 );
         graphics.drawLine( 0, 205, 320, 205 );
      }

      // Soft key labels appear only while a boss is active and cameraTargetX is 1.
      if ( ( Game.bossHealth >= 0 && Game.bossPhase >= 0 ? 1 : 0 ) != 0 && Game.cameraTargetX == 1 ) {
         drawSoftKeys( 182, 187, 1 );
      }

   }

    private void drawScreen(Graphics graphics) {
        switch (exitCode) {
            case 0:
                paintLevel(graphics, 0, 34);
                return;
            case 1: {
                graphics.setClip(0, 0, 320, 224);
                paintLevel(graphics, 0, 34);
                if (hasFlag(16)) {
                    long previous = frameStartMillis;
                    frameStartMillis = System.currentTimeMillis();
                    logTiming("Bg buffer", frameStartMillis - previous);
                }
                if (scrollDelay > 0) {
                    scrollDelay--;
                } else {
                    // dark scan lines over the level
                    for (int line = 0; line < 37; line++) {
                        graphics.setColor(0);
                        // 37 one-pixel black rows every 5 pixels, from y 39 to y 219.
                        graphics.fillRect(0, 5 * (line + 1) + 34, 320, 1);
                    }
                    if (fadeSteps > 0) {
                        // Five frames before the state change. fadeLevel is the open puzzle (drawPlaying
                        // runs the code grid for any value but 1), so the fade does not step it.
                        if (--fadeSteps == 0) {
                            Actor.player.counters[8][0]--;
                            setScreen(0);
                        }
                    } else if (gameState != 8) {
                        // A confirmed cursor zeroes the timer, so the fade starts this same frame,
                        // as it does when the timer runs out.
                        if (bossHealth >= 0 && bossPhase >= 0 && gameOver) {
                            ammoReserve = 0;
                        }
                        if (ammoReserve > 0) {
                            ammoReserve--;
                        } else {
                            fadeSteps = 5;
                        }
                    }
                }
                if (hasFlag(16)) {
                    long previous = frameStartMillis;
                    frameStartMillis = System.currentTimeMillis();
                    logTiming("blur", frameStartMillis - previous);
                }
                break;
            }
            case 4: {
                // The first frame only paints the level and panel and draws no sketch.
                if (!sketchReady) {
                    graphics.setClip(0, 0, 320, 190);
                    paintLevel(graphics, 0, 34);
                    drawLabelBar(graphics, 66, 0, 224);
                    sketchReady = true;
                    return;
                }
                switch (sketchPhase) {
                    case 0:
                        if (Actor.player.action != 280) {
                            sketchPhase = 1;
                            break;
                        }
                        return;
                    case 1:
                        // Width grows first, 0 to 160 in steps of 40. Then height goes 40, 80,
                        // 120, clamped to 90. Then the phase moves on.
                        if (sketchWidth < 160) {
                            sketchWidth += 40;
                        } else if (sketchHeight < 90) {
                            sketchHeight += 40;
                        } else {
                            sketchPhase = 2;
                        }
                        sketchWidth = Math.min(sketchWidth, 160);
                        sketchHeight = Math.min(sketchHeight, 90);
                        break;
                    case 3:
                        // Shrinks height before width; 90 goes 50, 10, then -30 clamped to 0. The
                        // state changes only once both reach zero.
                        if (sketchHeight > 0) {
                            sketchHeight -= 40;
                        } else {
                            if (sketchWidth <= 0) {
                                Actor.player.setPhase(54);
                                setScreen(sketchRow);
                                releaseSketch();
                                return;
                            }
                            sketchWidth -= 40;
                        }
                        if (sketchHeight < 0) {
                            sketchHeight = 0;
                        }
                        break;
                    default:
                        break;
                }

                // Overwrites the shared view bounds and camera with the sketch's while it is open.
                if (sketchHeight > 0) {
                    boundLeft = sketchMinX;
                    boundRight = sketchMaxX;
                    boundBottom = sketchMaxY;
                    boundTop = sketchMinY;
                    focusOffset = 0;
                    continueFlag = true;
                    setCamera(anchorX, anchorY);
                    updateCamera(false);
                    GloftSPC5.game.paintLevel(inventoryGraphics, 0, sketchFrame);
                }

                // The clip is centred on (140, 130) with a one-pixel border. At full size 160x90
                // it is x 59, y 84, 162x92, just around the image drawn at (60, 85).
                graphics.setClip(140 - (sketchWidth >> 1) - 1, 130 - (sketchHeight >> 1) - 1, sketchWidth + 2, sketchHeight + 2);
                // Fills 160 * 90 = 14400 pixels, so sketchPixels must hold at least that many.
                sketchImage.getRGB(sketchPixels, 0, 160, 0, 0, 160, 90);
                // Shift binds after subtraction, so this is (anchorX - 160 - sketchMinX) * 2 plus
                // half the vertical offset; the stripes slide as the sketch camera moves.
                int stripeOffset = -(anchorX - 160 - sketchMinX << 1) + (anchorY - 95 - sketchMinY) / 2;
                for (int i = 0; i < sketchPixels.length; i++) {
                    // The key colour becomes 0, with alpha zero.
                    if (sketchPixels[i] == bannerColors[3]) {
                        sketchPixels[i] = 0;
                    } else {
                        int x = i % 160;
                        int y = i / 160;
                        int red = sketchPixels[i] >> 16 & 0xFF;
                        int green = sketchPixels[i] >> 8 & 0xFF;
                        int blue = sketchPixels[i] & 0xFF;
                        int band;
                        // diagonal highlight stripes, the rest gets a blue tint
                        if ((band = x + y + stripeOffset) > -60 && band <= -20 || band > 50 && band <= 65 || band > 120 && band <= 155) {
                            int newRed = Math.min(255, red + 32);
                            int newGreen = Math.min(255, green + 32);
                            int newBlue = Math.min(255, blue + 32 + 32);
                            sketchPixels[i] = 0xFF000000 | newRed << 16 | newGreen << 8 | newBlue;
                        } else {
                            int newBlue = Math.min(255, blue + 32);
                            sketchPixels[i] = 0xFF000000 | red << 16 | green << 8 | newBlue;
                        }
                    }
                }
                drawRgb(graphics, sketchPixels, 0, 160, 60, 85, 160, 90, true);
                break;
            }
            default:
                break;
        }
    }

    private void paintLevel(Graphics graphics, int left, int top) {
        // The foreground scrolls 1.8 times the camera, measured from minX. Camera 100 with
        // minX 0 gives 180.
        int foregroundX = minX + (cameraX - minX) * 18 / 10;
        graphics.setClip(0, top, 320, 190);
        graphics.setColor(palette1[currentLevel]);
        graphics.fillRect(0, top, 320, 190);
        if (sprites[bgSprite] != null) {
            int width = sprites[bgSprite].getFrameWidth(0, 0);
            int scroll = cameraX >> 3;
            if (Scene.active && Scene.autoScroll && maxX - minX == -40) {
                // Addition binds before the shift: (minX + maxX) / 4.
                scroll = minX + maxX >> 2;
            }
            int offset;
            // Guards the modulo against a zero-width frame.
            if (width != 0) {
                offset = scroll % width;
            } else {
                offset = 0;
            }
            sprites[bgSprite].drawFrame(graphics, bgFrame, true, -offset, 0, 0, 0, 0);
            // A second copy covers the gap when one width falls short. Width 256 and scroll 300
            // give offset 44, so the first copy ends at 212 and the second starts there.
            if (width - offset < 320) {
                sprites[bgSprite].paintFrame(graphics, bgFrame, true, width - offset, 0, 0, false);
            }
        }
        if (hasFlag(16)) {
            long previous = frameStartMillis;
            frameStartMillis = System.currentTimeMillis();
            logTiming("Bg 2d", frameStartMillis - previous);
        }

        if (hasFarLayer) {
            // farLayerSpeed is a percentage of camera movement.
            int x = farLayerX - cameraX * farLayerSpeed / 100;
            if (sprites[68] != null) {
                sprites[68].paintFrame(graphics, farLayerFrame, true, x, top, 0, false);
            } else {
                sprites[69].paintFrame(graphics, farLayerFrame - 1, true, x, top, 0, false);
            }
        }

        if (hasFlag(16)) {
            long previous = frameStartMillis;
            frameStartMillis = System.currentTimeMillis();
            logTiming("Bg 3d", frameStartMillis - previous);
        }

        graphics.setClip(0, top, 320, 190);
        // Drawn after the far layer and before tile layer 1.
        Actor.drawLayer100(graphics, cameraX, scrollY + bobOffset - top);

        bgX = 1;
        paintTiles(graphics, cameraX, scrollY + bobOffset, 320, 190, minX, maxX + 320, top);

        if (hasFlag(16)) {
            long previous = frameStartMillis;
            frameStartMillis = System.currentTimeMillis();
            logTiming("Bg tile", frameStartMillis - previous);
        }

        graphics.setClip(0, top, 320, 190);
        // Actors are drawn between tile layers 1 and 2, so layer 2 covers them.
        Actor.drawLayers(graphics, cameraX, scrollY + bobOffset - top);

        if (hasFlag(16)) {
            long previous = frameStartMillis;
            frameStartMillis = System.currentTimeMillis();
            logTiming("actor", frameStartMillis - previous);
        }

        bgX = 2;
        paintTiles(graphics, foregroundX, scrollY + bobOffset, 320, 190, minX, maxX + 320, top);
        if (hasFlag(16)) {
            long previous = frameStartMillis;
            frameStartMillis = System.currentTimeMillis();
            logTiming("Fg tile", frameStartMillis - previous);
        }
    }

    static void queueCommand(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int state, int param) {
        // arg6 is always 0 here.
        queueCommand(type, arg1, arg2, arg3, arg4, arg5, 0, state, param);
    }

    static void queueCommand(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int state, int param) {
        int slot;

        // find a free slot; a new type 9 command replaces any queued one
        for (slot = 0; slot < eventCount - 1; slot++) {
            // A queued type 9 is freed here and, being free, is taken by the new one.
            if (type == 9 && commandTable[slot][0] == 9) {
                commandTable[slot][activeColumn] = 0;
            }

            if (commandTable[slot][activeColumn] == 0) {
                break;
            }
        }

        commandTable[slot][0] = type;
        commandTable[slot][1] = arg1;
        commandTable[slot][2] = arg2;
        commandTable[slot][3] = arg3;
        commandTable[slot][4] = arg4;
        commandTable[slot][5] = arg5;
        commandTable[slot][6] = arg6;
        commandTable[slot][activeColumn] = state;
        commandTable[slot][extraColumn] = param;

        // Type 19 preloads frame arg2 of sprite arg1 unless its state is 1.
        if (commandTable[slot][0] == 19 && commandTable[slot][activeColumn] != 1) {
            sprites[commandTable[slot][1]].setFrame(commandTable[slot][2]);
        }
    }

    private static int clearCommand(int index) {
        commandTable[index][activeColumn] = 0;
        return index;
    }

  // Per-state update and drawing of one frame.
  private void drawPlaying(Graphics g)
  {
    switch (this.subState)
    {
    case 1:
      int pageDone;
      String titleText;
      if (phase == 0)
      {
        // The counter drains by 10 per frame while introDone is unset and by 1 otherwise. Reaching
        // zero clears both introDone and bestScore.
        if ((dropCount > 0) && (!introDone)) {
          dropCount -= 10;
        } else if (dropCount > 0) {
          dropCount -= 1;
        }
        if (dropCount <= 0)
        {
          dropCount = 0;
          introDone = false;
        }
        if (dropCount <= 0) {
          bestScore = 0;
        }
        switch (chaseSpeed)
        {
        case 0:
          if (isTimerRunning())
          {
            alarmsLeft -= 1;
            if (alarmsLeft <= 0)
            {
              textId = 91;
              requestMusic(4, 1, true);
              this.subState = 5;
            }
            chaseSpeed = 1;
          }
          else
          {
            chaseSpeed = 2;
          }
          break;
        case 1:
          if (dropCount <= 0) {
            chaseSpeed = 2;
          }
          break;
        }
      }
      // timeLimit is compared in whole seconds. With a limit of 120 the level ends once
      // elapsedMillis reaches 121000, since 120 - 121 < 0.
      if ((timeLimit > 0) && (timeLimit - (int)(elapsedMillis / 1000L) < 0))
      {
        requestMusic(4, 1, true);
        textId = 70;
        this.subState = 5;
        return;
      }
      if (dialogOpen2)
      {
        do
        {
          int max;
          switch (battleState)
          {
          case 0:
            Actor speaker = Actor.sprites[actorIndex];

            firstFrame = getIconCoords(speaker.params[0]);
            // Packs two 16-bit params. params[2] goes in the high half as the text id, and
            // params[3] goes in the low half to pick what follows the last page: 0 shows a reply
            // with choices, 1 closes, 2 closes and skips ahead. For example, 5 and 1 give
            // 0x00050001.
            flagList[0] = (speaker.params[3] & 0xFFFF | (speaker.params[2] & 0xFFFF) << 16);
            if (speaker.params[10] == 1) {
              hasMap = true;
            }
            textFont.setPalette(0);

            platformSpeed = 0;
            battleState = 1;
            platformX = 0;
            accentColor = 1;

            break;
          case 1:
            if ((hasMap) && (!confirmed) && (isKeyDown(19)))
            {
              confirmed = true;
              break;
            }
            if ((isKeyDown(5)) || (confirmed))
            {
              pageDone = 0;
              int finished = 0;

              titleText = buildText(flagList[0] >> 16 & 0xFFFF);
              max = textFont.countChars(titleText, 230, platformX, 3);
              if (accentColor < max) {
                accentColor = max;
              } else {
                pageDone = 1;
              }
              if (pageDone != 0)
              {
                int lineCount = textFont.countLines(titleText, 230);
                platformX += 3;
                // Text pages are three lines each, and platformX holds the first line of the
                // current page. With 7 lines the last page starts at 6; (7+3-1)/3-1 = 2, so
                // stepping to 9 gives 9/3 = 3 > 2 and the text counts as finished.
                if ((lineCount <= 3) || (platformX / 3 > (lineCount + 3 - 1) / 3 - 1)) {
                  finished = 1;
                }
                if ((finished == 0) && (textFont.moreLines))
                {
                  textFont.moreLines = false;
                  platformSpeed = 1;
                }
                textFont.setPalette(0);
              }
              if (finished != 0)
              {
                // Steps back to the last page start so the final page stays on screen while the
                // dialog ends or moves on.
                platformX -= 3;
                if ((flagList[0] & 0xFFFF) == 1)
                {
                  dialogOpen2 = false;
                }
                else if ((flagList[0] & 0xFFFF) == 2)
                {
                  dialogOpen2 = false;
                  raiseAlarm();
                  playSoundEffect(1, 10, 1, false);
                }
                else if ((flagList[0] & 0xFFFF) == 0)
                {
                  textFont.setPalette(0);

                  bottomColor = 0;
                  battleState = 2;
                  bodyColor = 0;
                  hintColor = 1;

                  Actor reply = Actor.sprites[actorIndex];

                  bottomPanel = getIconCoords(reply.params[1]);
                  // Each choice packs a text id in the high half and a target actor index in the
                  // low half. When both halves are 65535 the word is -1, which marks an absent
                  // choice for the count below.
                  flagList[1] = (reply.params[5] & 0xFFFF | (reply.params[4] & 0xFFFF) << 16);
                  flagList[2] = (reply.params[7] & 0xFFFF | (reply.params[6] & 0xFFFF) << 16);
                  flagList[3] = (reply.params[9] & 0xFFFF | (reply.params[8] & 0xFFFF) << 16);
                  flagList[4] = 1;
                  if (flagList[2] != -1) {
                    flagList[4] += 1;
                  }
                  if (flagList[3] != -1) {
                    flagList[4] += 1;
                  }
                  doorIndex = 0;
                  // A reply with no text (high half 65535) but with a target actor jumps straight
                  // to that actor instead of showing choices.
                  if ((flagList[1] >> 16 & 0xFFFF) == 65535)
                  {
                    if ((flagList[1] & 0xFFFF) != 65535)
                    {
                      flagList[4] = 0;

                      actorIndex = (flagList[1] & 0xFFFF);
                      // An actor in state 120 restarts the loop at state 0 with that actor as the
                      // speaker. Any other actor gets event 0 and the dialog closes.
                      if (Actor.sprites[actorIndex].state == 120)
                      {
                        battleState = 0;

                        break;
                      }
                      Actor.sprites[actorIndex].handleEvent(0, null);
                      dialogOpen2 = false;
                    }
                  }
                }
              }
            }
            else
            {
              titleText = buildText(flagList[0] >> 16 & 0xFFFF);
              max = textFont.countChars(titleText, 230, platformX, 3);
              if (accentColor < max) {
                accentColor += 3;
              }
            }
            break;
          case 2:
            if ((hasMap) && (!confirmed) && (isKeyDown(19)))
            {
              confirmed = true;
              break;
            }
            if (isKeyDown(1))
            {
              // Adding count - 1 before the modulo keeps the result non-negative; with 3 choices,
              // index 0 moves to 2.
              doorIndex = ((doorIndex + flagList[4] - 1) % flagList[4]);
              break;
            }
            if (isKeyDown(2))
            {
              doorIndex = ((doorIndex + 1) % flagList[4]);
              break;
            }
            if ((isKeyDown(5)) || (confirmed))
            {
              pageDone = 0;
              int finished = 0;

              titleText = buildText(flagList[1] >> 16 & 0xFFFF);
              max = textFont.countChars(titleText, 230, bodyColor, 3);
              if (hintColor < max) {
                hintColor = max;
              } else {
                pageDone = 1;
              }
              if (flagList[4] > 1) {
                pageDone = 1;
              }
              if (pageDone != 0)
              {
                if (flagList[4] == 1)
                {
                  int lineCount = textFont.countLines(titleText, 230);
                  bodyColor += 3;
                  if ((lineCount <= 3) || (bodyColor / 3 > (lineCount + 3 - 1) / 3 - 1)) {
                    finished = 1;
                  }
                }
                else
                {
                  finished = 1;
                }
                if ((finished == 0) && (textFont.moreLines))
                {
                  textFont.moreLines = false;
                  bottomColor = 1;
                }
                textFont.setPalette(0);
              }
              if (finished != 0)
              {
                bodyColor -= 3;
                // doorIndex 0..2 selects flagList[1..3]. A low half of 65535 means the choice has
                // no follow-up actor.
                if ((flagList[(doorIndex + 1)] & 0xFFFF) != 65535)
                {
                  actorIndex = (flagList[(doorIndex + 1)] & 0xFFFF);
                  if (Actor.sprites[actorIndex].state == 120)
                  {
                    battleState = 0;

                    break;
                  }
                  Actor.sprites[actorIndex].handleEvent(0, null);
                }
                dialogOpen2 = false;
              }
            }
            else
            {
              titleText = buildText(flagList[1] >> 16 & 0xFFFF);
              max = textFont.countChars(titleText, 230, bodyColor, 3);
              if (hintColor < max) {
                hintColor += 3;
              }
            }
            break;
          }
          // Without confirmation this loop runs once per frame, so the player advances one step at
          // a time. Once key 19 has set confirmed, it keeps stepping within the same frame until
          // the dialog closes.
          if ((!confirmed) && (dialogOpen2))
          {
            continue;
          }
          textFont.moreLines = false;
          textFont.setPalette(0);
          stopMusic();
        }
        while ((confirmed) && (dialogOpen2));
        paintGame(g);
        drawMessageBox(g);
      }
      else if ((bossHealth >= 0) && (bossPhase >= 0))
      {
        if (cameraTargetX == 2)
        {
          try
          {
            // Mode 2 runs the whole sequence inside one frame. An exception ends the run, and the
            // camera is still updated once afterwards.
            while ((bossHealth >= 0) && (bossPhase >= 0)) {
              stepSequence(cameraX, scrollY);
              updateCamera(false);
            }
          }
          catch (Exception ex)
          {
          }
          updateCamera(false);
        }
        else
        {
          if (phase > 0) {
            if (((phase == 3) && (isKeyDown(5))) || ((phase == 2) && ((isKeyDown(5)) || (flagBytes[51] == 1)))) {
              phase = 0;
              resetInputState();
            }
          }
          stepSequence(cameraX, scrollY);
          updateCamera(false);
          paintGame(g);
        }
      }
      else if (phase > 0)
      {
        if (((phase == 3) && (isKeyDown(5))) || ((phase == 2) && ((isKeyDown(5)) || (flagBytes[51] == 1)))) {
          phase = 0;
          resetInputState();
        }
        paintGame(g);
      }
      else if (fadeLevel > 0)
      {
        if (fadeLevel == 1)
        {
          // Number grid puzzle: every full row and column has to add up to 15.
          int pos;
          int retry;
          int k;
          int limit;
          int pick;
          switch (lavaLevel)
          {
          case 0:
            // With bonusCount below puzzleCols the puzzle is not built. State 4 shows text 176 and
            // waits for key 5.
            if (bonusCount < pieceCount) {
              lavaLevel = 4;
            } else {
              // Fills the grid with distinct values 1..9 by rejection sampling, and redraws the
              // whole grid until isGridSolved accepts it.
              do
              {
                for (k = 0; k < 9; k++) {
                  buttonStates[k] = false;
                }
                for (k = 0; k < 3; k++) {
                  for (limit = 0; limit < 3; limit++)
                  {
                    do
                    {
                      pick = randomRange(0, 8);
                    }
                    while (buttonStates[pick]);
                    buttonStates[pick] = true;

                    collisionGrid[k][limit] = (pick + 1);
                  }
                }
              } while (!isGridSolved());
              // Marks 9 - puzzleCols cells that stay as given values; every other cell is blanked
              // for the player.
              do
              {
                retry = 0;

                for (pos = 0; pos < 9; pos++) {
                  buttonStates[pos] = false;
                }
                for (pos = 0; pos < 9 - pieceCount; pos++)
                {
                  do
                  {
                    k = randomRange(0, 8);
                  }
                  while (buttonStates[k]);
                  buttonStates[k] = true;
                }
                // With more than three blanks, no full row or column may consist only of givens,
                // so every line still has a cell to fill.
                if (pieceCount > 3) {
                  if ((buttonStates[0] && buttonStates[1] && buttonStates[2]) || (buttonStates[3] && buttonStates[4] && buttonStates[5]) || (buttonStates[6] && buttonStates[7] && buttonStates[8]) || (buttonStates[0] && buttonStates[3] && buttonStates[6]) || (buttonStates[1] && buttonStates[4] && buttonStates[7]) || (buttonStates[2] && buttonStates[5] && buttonStates[8])) {
                    retry = 1;
                  }
                }
              } while (retry != 0);
              for (k = 0; k < 9; k++)
              {
                if (buttonStates[k])
                {
                  // The grid is indexed [column][row], so k = 5 is column 2, row 1.
                  int[] column = collisionGrid[(k % 3)];
                  int row = (k / 3);

                  // Givens are stored negated, so they are drawn with other frames and are not
                  // editable.
                  column[row] = (-column[row]);
                }
                buttonStates[k] = false;
              }
              // Values held by givens are marked as used, and every other cell is cleared to 0.
              for (k = 0; k < 3; k++) {
                for (limit = 0; limit < 3; limit++) {
                  if (collisionGrid[limit][k] < 0) {
                    buttonStates[(-collisionGrid[limit][k] - 1)] = true;
                  } else {
                    collisionGrid[limit][k] = 0;
                  }
                }
              }
              cursorCol = 1;
              cursorCol2 = 1;
              selectStep = 0;

              for (k = 0; k < 9; k++) {
                if (!buttonStates[k])
                {
                  firstEmpty = k;

                  break;
                }
              }
              puzzleTimer = 500;
              lavaLevel = 1;
            }
            break;
          case 1:
            puzzleTimer -= 1;
            if (puzzleTimer <= 0)
            {
              lavaLevel = 3;
              break;
            }
            if (selectStep == 0)
            {
              if (isKeyDown(1))
              {
                cursorCol2 = ((cursorCol2 + 3 - 1) % 3);
                break;
              }
              if (isKeyDown(2))
              {
                cursorCol2 = ((cursorCol2 + 1) % 3);
                break;
              }
              if (isKeyDown(3))
              {
                cursorCol = ((cursorCol + 3 - 1) % 3);
                break;
              }
              if (isKeyDown(4))
              {
                cursorCol = ((cursorCol + 1) % 3);
                break;
              }
              // Only non-negative cells can be edited. A filled cell is cleared and its value
              // freed; an empty cell opens value selection.
              if ((isKeyDown(5)) && (collisionGrid[cursorCol][cursorCol2] >= 0))
              {
                if (collisionGrid[cursorCol][cursorCol2] > 0)
                {
                  buttonStates[(collisionGrid[cursorCol][cursorCol2] - 1)] = false;
                  collisionGrid[cursorCol][cursorCol2] = 0;
                  for (pos = 0; pos < 9; pos++) {
                    if (!buttonStates[pos])
                    {
                      firstEmpty = pos;

                      break;
                    }
                  }
                  break;
                }
                selectStep = 1;

                cursorIndex = firstEmpty;

                // with only one value left it is placed right away
                int freeCount = 0;
                for (k = 0; k < buttonStates.length; k++)
                {
                  if (!buttonStates[k]) {
                    freeCount++;
                  }
                  if (freeCount > 1) {
                    break;
                  }
                }
                // k reaches the array length only when the loop never broke, which means at most
                // one value is still free.
                if (k == buttonStates.length) {
                  placeCursorValue();
                }
              }
            }
            else if (isKeyDown(3))
            {
              cursorIndex = findPrevFree(cursorIndex, cursorIndex);
            }
            else if (isKeyDown(4))
            {
              cursorIndex = findNextFree(cursorIndex, cursorIndex);
            }
            else if (isKeyDown(5))
            {
              placeCursorValue();
            }
            break;
          case 2:
            fadeLevel = 0;

            break;
          case 3:
            if (isKeyDown(5))
            {
              raiseAlarm();
              fadeLevel = -1;

              break;
            }
            break;
          case 4:
            if (isKeyDown(5))
            {
              stopMusic();
              fadeLevel = -1;

              break;
            }
            break;
          }
          Graphics puzzleG = g;

          puzzleG.setClip(0, 0, 320, 224);
          switch (lavaLevel)
          {
          case 1:
          case 2:
            drawPuzzleScreen(puzzleG, true);

            Sprite cellFrame = sprites[75];
            for (int row = 0; row < 3; row++) {
              for (int col = 0; col < 3; col++) {
                if (collisionGrid[col][row] > 0) {
                  cellFrame.drawFrame(puzzleG, 3 + collisionGrid[col][row] - 1, true, 104 + col * 48, 75 + row * 34, 0, 0, 0);
                }
                else if (collisionGrid[col][row] < 0) {
                  cellFrame.drawFrame(puzzleG, 14 + Math.abs(collisionGrid[col][row]) - 1, true, 104 + col * 48, 75 + row * 34, 0, 0, 0);
                }
              }
            }
            for (int line = 0; line < 3; line++)
            {
              // The first check tests a column and marks it above the grid; the second tests a row
              // and marks it on the right. A mark appears only when all three cells are filled:
              // frame 1 for a sum of 15, frame 2 otherwise. Math.abs lets negative givens count.
              if ((Math.abs(collisionGrid[line][0]) > 0) && (Math.abs(collisionGrid[line][1]) > 0) && (Math.abs(collisionGrid[line][2]) > 0))
              {
                if (Math.abs(collisionGrid[line][0]) + Math.abs(collisionGrid[line][1]) + 
                  Math.abs(collisionGrid[line][2]) == 15) {
                  cellFrame.drawFrame(puzzleG, 1, true, 103 + line * 48, 56, 0, 0, 0);
                } else {
                  cellFrame.drawFrame(puzzleG, 2, true, 103 + line * 48, 56, 0, 0, 0);
                }
              }
              if ((Math.abs(collisionGrid[0][line]) > 0) && (Math.abs(collisionGrid[1][line]) > 0) && (Math.abs(collisionGrid[2][line]) > 0))
              {
                if (Math.abs(collisionGrid[0][line]) + Math.abs(collisionGrid[1][line]) + 
                  Math.abs(collisionGrid[2][line]) == 15) {
                  cellFrame.drawFrame(puzzleG, 1, true, 225, 75 + line * 34, 0, 0, 0);
                } else {
                  cellFrame.drawFrame(puzzleG, 2, true, 225, 75 + line * 34, 0, 0, 0);
                }
              }
            }
            if (selectStep == 0) {
              cellFrame.drawFrame(puzzleG, 12, true, 104 + cursorCol * 48, 75 + cursorCol2 * 34, 0, 0, 0);
            }
            puzzleG.setColor(13731112);
            // puzzleTimer counts frames down from 500 against a 140 px bar, so 250 frames left
            // draw 70 px.
            puzzleG.fillRect(90, 34, puzzleTimer * 140 / 500, 5);
            puzzleG.setColor(65280);
            puzzleG.drawRect(90, 34, 140, 5);

            break;
          case 3:
            drawPuzzleScreen(puzzleG, true);
            drawDialogTitle(puzzleG, 71, -1, -1);

            break;
          case 4:
            drawPuzzleScreen(puzzleG, false);
            drawDialogTitle(puzzleG, 176, -1, -1);
          }
        }
        else
        {
          switch (lavaLevel)
          {
          case 0:
            pointerState = 0;
            puzzleTimer = 450;

            // code holds column * 100 + row, so 107 means column 1, row 7. The cursor rows run
            // 0..10.
            code = (randomRange(0, 2) * 100 + randomRange(0, 10));

            // Holds one byte per column, with the byte for column c at bits c * 8. Each byte
            // offsets the marker frame drawn in that column.
            colorCode = ((randomRange(0, 8) & 0xFF) << 16 | (randomRange(0, 8) & 0xFF) << 8 | randomRange(0, 8) & 0xFF);

            codeCol = 0;
            codeRow = 0;

            lavaLevel = 1;
            break;
          case 1:
            puzzleTimer -= 1;
            if (puzzleTimer <= 0)
            {
              textId = 70;
              lavaLevel = 3;
              break;
            }
            if (isFireReady(1))
            {
              codeRow = ((codeRow + 11 - 1) % 11);
              break;
            }
            if (isFireReady(2))
            {
              codeRow = ((codeRow + 1) % 11);
              break;
            }
            if (isFireReady(3))
            {
              codeCol = ((codeCol + 3 - 1) % 3);
              break;
            }
            if (isFireReady(4))
            {
              codeCol = ((codeCol + 1) % 3);
              break;
            }
            if (isKeyDown(5))
            {
              if ((codeCol == code / 100) && (codeRow == code % 100))
              {
                // pointerState keeps one bit per solved column, and 7 means all three are solved.
                pointerState |= 1 << codeCol;
                if (pointerState == 7) {
                  lavaLevel = 2;
                } else {
                  // The next target is always in the following column, with a new random row.
                  code = ((code / 100 + 1) % 3 * 100 + randomRange(0, 10));
                }
              }
              else
              {
                // A wrong pick ends the puzzle with text 72.
                textId = 72;
                lavaLevel = 3;
              }
            }
            break;
          case 2:
            fadeLevel = 0;

            break;
          case 3:
            requestMusic(4, 1, true);
            this.subState = 5;
            fadeLevel = -1;

            break;
          }
          Graphics puzzleG = g;

          puzzleG.setClip(0, 0, 320, 224);
          switch (lavaLevel)
          {
          case 1:
          case 2:
            fillGradient(puzzleG, 0, 0, 320, 54, -15850974, -16182252);
            fillGradient(puzzleG, 0, 204, 320, 20, -16182252, -15850974);
            puzzleG.setColor(1395274);
            puzzleG.drawLine(0, 54, 320, 54);
            puzzleG.drawLine(0, 204, 320, 204);
            textFont.setPalette(0);
            titleText = getTextById(177);
            textFont.drawText(puzzleG, titleText, 160, 13, 320, 3);
            puzzleG.setColor(14850);

            puzzleG.fillRect(85, 58, 180, 160);
            Sprite codeFrame = sprites[76];
            codeFrame.drawFrame(puzzleG, 0 + (lavaLevel == 2 ? 1 : 0), true, 75, 56, 0, 0, 0);
            for (int slot = 0; slot < 3; slot++) {
              codeFrame.drawFrame(puzzleG, slot + 2, animTick % 3, 125 + slot * 43, 76, 0, 0, 0);
            }
            puzzleG.setColor(13731112);
            // The timer bar is 105 px for 450 frames; 225 frames left draw 225*105/450 = 52 px.
            puzzleG.fillRect(124, 69, puzzleTimer * 105 / 450, 5);
            puzzleG.setColor(65280);
            puzzleG.drawRect(124, 69, 105, 5);
            for (int slot = 0; slot < 3; slot++) {
              if ((pointerState >> slot & 0x1) == 1)
              {
                puzzleG.setColor(14850);

                puzzleG.fillRect(125 + slot * 43, 76, 18, 132);
                for (int digit = 0; digit < 11; digit++) {
                  codeFrame.drawFrame(puzzleG, 5 + (colorCode >> (slot << 3) & 0xFF), true, 125 + slot * 43, 76 + digit * 12, 0, 0, 0);
                }
              }
            }
            puzzleG.setColor(14850);

            puzzleG.fillRect(125 + code / 100 * 43, 76 + code % 100 * 12, 18, 8);
            codeFrame.drawFrame(puzzleG, 5 + (colorCode >> (code / 100 << 3) & 0xFF), true, 125 + code / 100 * 43, 76 + code % 100 * 12, 0, 0, 0);

            puzzleG.setColor(16711680);
            puzzleG.drawRect(125 + codeCol * 43, 76 + codeRow * 12 - 1, 18, 9);
            titleText = getTextById(178);
            textFont.drawText(puzzleG, titleText, 160, 38, 320, 3);
          }
        }
        sprites[13].drawFrame(g, 27, 0, 224, 0, 0, 0);
      }
      else
      {
        updateMenuInput();
        if (hasFlag(16))
        {
          bonusTimer = 0;
          frameStartMillis = System.currentTimeMillis();
        }
        Actor.updateSprites(cameraX, scrollY);
        Actor.runUpdate();
        if (hasFlag(16)) {
          frameStartMillis = System.currentTimeMillis();
        }
        paintGame(g);

        minX = boundLeft;
        maxX = boundRight;
        maxY = boundBottom;
        minY = boundTop;
        boolean boundsChanged = false;
        // This frame's bounds are compared with last frame's copies, and updateCamera is told
        // whether they changed. Flag 8 forces the changed path.
        if ((minX != prevMinX) || (maxX != prevMaxX) || (maxY != prevMaxY) || (minY != prevMinY)) {
          boundsChanged = true;
        }
        if (hasFlag(8)) {
          boundsChanged = true;
        }
        updateCamera(!boundsChanged);

        // Kept for the comparison on the next frame.
        prevMinX = minX;
        prevMaxX = maxX;
        prevMaxY = maxY;
        prevMinY = minY;
        if (hasFlag(16))
        {
          for (int line = 0; line < bonusTimer; line++)
          {
            screenGraphics.setColor(16744192);
            screenGraphics.drawString(entryNames[line] + " : " + entryValues[line], 1, line * 20 + 20, 20);
          }

          bonusTimer = 0;
        }
      }
      // Key 18 leaves for state 8 only with no dialog open and the bars hidden. It is also blocked
      // while gameOver is set and bossHealth and bossPhase are both non-negative.
      drawFlag = (((bossHealth < 0) || (bossPhase < 0) || (!gameOver)) && (!dialogOpen2) && (!barsVisible));
      if ((drawFlag) && (isKeyDown(18)))
      {
        resetInputState();
        stopMusic();
        setState(8);
        changeScreen(19);
        return;
      }
      break;
    case 2:
      stopMusic();
      beginLoad();
      setState(6);
      return;
    case 3:
      selectedIndex += 1;
      if (selectedIndex <= 1)
      {
        Actor.player.setAction(56);
        paintGame(g);
      }
      else
      {
        // Over frames 2..10 the overlay alpha rises in tenths; frame 6 gives 5*255/10 = 127, i.e.
        // 0x7F000000. From frame 11 the screen is filled solid and alpha is 0xFF000000.
        int fadeAlpha = (selectedIndex - 1) * 255 / 10 << 24;
        if (selectedIndex >= 11)
        {
          fadeAlpha = -16777216;

          g.setColor(463378);
          g.fillRect(0, 0, 320, 224);
        }
        else
        {
          paintGame(g);
          queueCommand(20, 0, 0, 320, 224, fadeAlpha, 0, 1, 2);
        }
        fillGradient(screenGraphics, 0, 9, 320, 23, 0x0 | fadeAlpha, 0xB21010 | fadeAlpha);

        screenGraphics.setColor(1395274);
        screenGraphics.drawLine(0, 9, 320, 9);
        screenGraphics.drawLine(0, 32, 320, 32);

        textFont.setPalette(0);
        titleText = getTextById(94);
        textFont.drawWrappedText(screenGraphics, titleText, 160, 20, 320, 0, textFont.countLines(titleText, 320), selectedIndex - 1 + 1, 3, 2);
        if (selectedIndex < 11)
        {
          int startX = Actor.player.posX - cameraX;
          int startY = Actor.player.posY - scrollY + 34;

          // Across the same ten frames the player sprite slides linearly from its screen position
          // to (160, 100).
          animFrame2 = (startX + (160 - startX) * (selectedIndex - 1) / 10);
          animTimer = (startY + (100 - startY) * (selectedIndex - 1) / 10);
        }
        else
        {
          animFrame2 = 160;
          animTimer = 100;
          titleText = getTextById(96);
          textFont.drawWrappedText(screenGraphics, titleText, 160, 122, 200, 0, textFont.countLines(titleText, 200), selectedIndex - 11 + 1, 3, 2);
        }
        // The closing text and soft keys appear only from frame 46, and input is read only from
        // then on.
        if (selectedIndex >= 46)
        {
          textFont.drawText(screenGraphics, getTextById(95), 160, 270, 200, 3);
          drawSoftKeys(184, 185, 1);
        }
      }
      sprites[8].setMapping(-1);
      sprites[8].setPalette(0);
      sprites[8].drawFrame(screenGraphics, 81, false, animFrame2, animTimer, Actor.player.facingLeft ? 1 : 0, 0, 0);
      if (selectedIndex >= 46)
      {
        if ((isKeyDown(5)) || (isKeyDown(18)))
        {
          sprites[8].reset();
          addScore(8);
          setState(9);
          return;
        }
        if (isKeyDown(19))
        {
          animPhase = 3;
          phaseTimer = 6;
          setState(7);
          this.subState = 4;
          bgWidth = 1;
          return;
        }
      }
      break;
    case 4:
      // Repeats until unloadAssets reports completion.
      while (!unloadAssets()) {}
      unloadUnused(jumpTable);
      resetCounters();
      setState(1);

      break;
    case 5:
      paintGame(g);

      g.setClip(0, 0, 320, 224);
      drawMenuBackground();
      drawDivider(g, 112, 28, true);

      textFont.setPalette(0);
      textFont.drawText(g, getTextById(textId), 160, 112, 320, 3);

      sprites[12].drawFrame(g, 76, true, 313, 125, 0, 0, 0);
      if (isKeyDown(5))
      {
        addScore(8);
        resetInputState();
        Actor.resetLevel();

        stopMusic();

        return;
      }
      break;
    case 6:
    {
      // on the first frame the totals are only added up and stored, nothing is drawn
      int tallyOnly = 0;

      g.setClip(0, 0, 320, 224);
      g.setColor(463378);

      g.fillRect(0, 0, 320, 224);

      int titleWidth = textFont.measureWidth(getTextById(261), 320);
      int barHeight = titleWidth + 4;
      fillStripedRect(screenGraphics, 0, 3, 320, barHeight, 926242, 1, barHeight, 1853255, 0);

      textFont.setPalette(0);
      textFont.drawTextAnchored(g, getTextById(261), 160, 5, 17);

      textFont.drawTextAnchored(g, getTextById(262), 160, 20, 17);

      bigFont.setPalette(0);
      if (selectedIndex == 0) {
        tallyOnly = 1;
      }
      int total = 0;
      // selectedIndex counts frames, and each line gets 18 of them: the label appears at once, the
      // value after 6 frames and the points after 12. At frame 40, lines 0 and 1 are drawn, and
      // line 1 still hides its value because 40 % 18 = 4.
      for (int line = 0; (line < 11) && ((line < selectedIndex / 18) || (tallyOnly != 0)); line++)
      {
        if (tallyOnly == 0)
        {
          if ((line & 0x1) == 0) {
            fillStripedRect(screenGraphics, 5, 36 + line * 14 - 2, 310, 12, 1853255, 1, 19, 926242, 0);
          } else {
            fillStripedRect(screenGraphics, 5, 36 + line * 14 - 2, 310, 12, 926242, 1, 19, 1853255, 0);
          }
          bigFont.drawTextAnchored(g, getTextById(263 + line), 11, 36 + line * 14 + 2, 20);
          if ((selectedIndex % 18 < 6) && (line >= selectedIndex / 18 - 1)) {
            continue;
          }
          if (line == 9)
          {
            // The stored value is split by 60 into mm:ss, so 125 is shown as "02:05"; negative
            // parts are clamped to 0.
            int minutes = levelStats[line][0] / 60;
            int seconds = levelStats[line][0] % 60;
            if (minutes < 0) {
              minutes = 0;
            }
            if (seconds < 0) {
              seconds = 0;
            }
            String timeText = (minutes < 10 ? "0" + minutes : new StringBuffer().append("").append(minutes).toString()) + ":" + (seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString());

            bigFont.drawTextAnchored(g, timeText, 220, 164, 24);
          }
          else if (line == 10)
          {
            bigFont.drawTextAnchored(g, new StringBuffer().append("").append(collectedCount).append("/").append(levelStats[10][0]).toString(), 220, 178, 24);
          }
          else if (line < 10)
          {
            bigFont.drawTextAnchored(g, new StringBuffer().append("").append(levelStats[line][0]).toString(), 220, 38 + line * 14, 24);
          }
        }
        if ((selectedIndex % 18 < 12) && (line >= selectedIndex / 18 - 1) && (tallyOnly == 0)) {
          continue;
        }
        if (line < 9)
        {
          if (tallyOnly == 0) {
            bigFont.drawTextAnchored(g, formatNumber(statPoints[line] * levelStats[line][0], false), 300, 38 + line * 14, 24);
          }
          total += statPoints[line] * levelStats[line][0];
        }
        else if (line == 9)
        {
          // The time bonus starts at 8000, shifts by statPoints[9] per unit of the stored time
          // value, and is clamped at 0.
          int timeBonus = 8000 + statPoints[9] * levelStats[9][0];
          if (timeBonus < 0) {
            timeBonus = 0;
          }
          if (tallyOnly == 0) {
            bigFont.drawTextAnchored(g, formatNumber(timeBonus, false), 300, 164, 24);
          }
          total += timeBonus;
        }
        else
        {
          if (tallyOnly == 0) {
            bigFont.drawTextAnchored(g, new StringBuffer().append("").append(statPoints[line] * collectedCount).toString(), 300, 178, 24);
          }
          total += statPoints[10] * collectedCount;
        }
      }
      // The grand total is never saved or ranked below zero.
      if (total < 0) {
        total = 0;
      }
      if (tallyOnly == 0)
      {
        bigFont.drawTextAnchored(g, getTextById(274), 11, 190, 20);
        bigFont.drawTextAnchored(g, formatNumber(total, false), 300, 190, 24);
      }
      else
      {
        selectedIndex = 0;

        if (cheatState == 1) {
          selectedTab = 4;
        }
        // Each rank row holds 15 thresholds, three per tab. The rank is 0..3, counting how many
        // thresholds the total reaches.
        int rankBase = levelStringBase(currentLevel) * 15 + selectedTab * 3;
        int rank = total >= inventoryCosts[rankBase + 2] ? 3 : total >= inventoryCosts[rankBase + 1] ? 2 : total >= inventoryCosts[rankBase] ? 1 : 0;
        int rankSlot = 0 + currentLevel * 5 + selectedTab;
        // The rank is saved only when it beats the stored one, and newBest records whether it did.
        if (flagBytes[rankSlot] < rank)
        {
          flagBytes[rankSlot] = ((byte)rank);
          newBest = true;
        }
        else
        {
          newBest = false;
        }
        saveRecord();
      }
      // 216 frames is 12 * 18, by which every line, including line 10, has shown its points. Key 5
      // jumps straight there.
      if (selectedIndex < 216)
      {
        if (selectedIndex == 0)
        {
          // The best total is stored big-endian in two bytes and read back unsigned; 1234 is
          // stored as 0x04 and 0xD2.
          if (total > ((flagBytes[100 + currentLevel * 10 + (selectedTab << 1)] & 0xFF) << 8 | flagBytes[(100 + currentLevel * 10 + (selectedTab << 1) + 1)] & 0xFF))
          {
            flagBytes[(100 + currentLevel * 10 + (selectedTab << 1))] = ((byte)(total >> 8));
            flagBytes[(100 + currentLevel * 10 + (selectedTab << 1) + 1)] = ((byte)total);
          }
          if (currentLevel + 1 > flagBytes[190 + (selectedTab << 1)]) {
            flagBytes[190 + (selectedTab << 1)] = ((byte)(currentLevel + 1));
          }
          if (currentLevel + 2 > flagBytes[45]) {
            flagBytes[45] = ((byte)(currentLevel + 2));
          }
          // Items found per level and tab; the count is capped at the level's item total before it
          // is saved.
          int slot = 55 + 9 * selectedTab + currentLevel;
          if (collectedCount > flagBytes[slot])
          {
            if (collectedCount > itemCounts[currentLevel]) {
              collectedCount = itemCounts[currentLevel];
            }
            flagBytes[slot] = ((byte)collectedCount);
          }
          // On tab 1, collecting 26 or more items across all nine levels sets animFrame to 26.
          // needRedraw records whether that changes the saved value.
          if (selectedTab == 1)
          {
            int sum = 0;
            for (int level = 0; level < 9; level++) {
              sum += flagBytes[(55 + 9 * selectedTab + level)];
            }
            if (sum >= 26)
            {
              difficulty = 26;

              needRedraw = flagBytes[50] != difficulty;
            }
          }
          flagBytes[50] = ((byte)difficulty);
          saveRecord();
        }
        selectedIndex += 1;
        if (isKeyDown(5))
        {
          selectedIndex = 216;

          return;
        }
      }
      else
      {
        if (newBest)
        {
          drawRank(screenGraphics, getRecordRank(currentLevel, selectedTab), 160, 198, false);
        }
        if (animTick % 10 < 5) {
          textFont.drawText(g, getTextById(260), 160, 218, 320, 3);
        }
        if (isAnyKeyDown())
        {
          currentLevel += 1;
          // Keeps the level index from going negative after the increment.
          if (currentLevel < 0) {
            currentLevel = 0;
          }
          while (!unloadAssets()) {}
          // After the ninth level the end screens are queued; otherwise the next level loads.
          if (currentLevel >= 9)
          {
            setState(13);
            changeScreen(4);
            if (Achievements.isUnlocked()) {
              changeScreen(24);
            }
            changeScreen(15);
            if ((selectedTab > 0) && (selectedTab < 3) && (flagBytes[47] < selectedTab + 1))
            {
              changeScreen(16);
              flagBytes[47] = ((byte)(selectedTab + 1));
              saveRecord();
            }
            if (needRedraw)
            {
              changeScreen(25);

              needRedraw = false;
            }
            // The logo image is loaded only once, and a failed load leaves it null.
            try
            {
              if (logoImage == null) {
                logoImage = Image.createImage("/spn");
              }
            }
            catch (Exception ex) {}
          }
          else
          {
            stopMusic();
            if (needRedraw)
            {
              try
              {
                if (logoImage == null) {
                  logoImage = Image.createImage("/spn");
                }
              }
              catch (Exception ex) {}

              setState(13);

              changeScreen(25);

              needRedraw = false;
            }
            else
            {
              beginLoad();
              setState(6);
            }
            return;
          }
        }
      }
    }
    }
  }

    // Loads the sprite pack one step per call; returns true once loading is finished.
    private static boolean loadResources(int level, int[] wanted) throws IOException, InterruptedException {
        // hudY is the loader's step: 5 opens the pack, 6 reads its header and table, 7 handles one
        // entry per call, and 8 ends the pass and resets to 5 for the next one.
        switch (hudY) {
            case 5:
                openResource("/Spritea");
                if (sprites == null) {
                    sprites = new Sprite[spriteCount];
                }
                hudY = 6;
                break;
            case 6:
                readResourceIndex();
                readResourceFlags();
                hudY = 7;
                loadIndex = 0;
                break;
            case 7:
                // The group file is reopened only for the first entry and whenever the group
                // changes. Entries of one group must therefore be consecutive in the table, or a
                // group file would be reopened and read from its start again.
                if (loadIndex == 0 || currentGroup != entryGroups[loadIndex]) {
                    currentGroup = entryGroups[loadIndex];
                    openResource(new StringBuffer().append("/Spritea_").append(entryGroups[loadIndex]).toString());
                }
                if (loadIndex < loadedCount) {
                    // The offsets table must hold loadedCount + 1 values, since each entry's size
                    // is the gap to the next offset.
                    int size = entryOffsets[loadIndex + 1] - entryOffsets[loadIndex];
                    int spriteId = mapData[level][loadIndex];
                    // An entry is reloaded only when the level maps it to a different id than the
                    // one loaded, and, when wanted is given, only if it is listed.
                    if (spriteId != currentSpriteIds[loadIndex] && (wanted == null || contains(loadIndex, wanted))) {
                        if (sprites[loadIndex] != null) {
                            sprites[loadIndex].free();
                            sprites[loadIndex] = null;
                        }
                        loadSprite(loadIndex, size, spriteId);
                        currentSpriteIds[loadIndex] = spriteId;
                    } else {
                        // Entries that are not reloaded are still skipped by their byte size. This
                        // keeps the stream positioned at the start of the next entry.
                        dataStream.skipBytes(size);
                    }
                    // The pass stops once the last element of wanted is reached. That element must
                    // be the highest listed index, or listed entries after it are never loaded.
                    if (wanted != null && loadIndex == wanted[wanted.length - 1]) {
                        hudY = 8;
                    }
                    loadIndex++;
                } else {
                    hudY = 8;
                }
                System.gc();
                break;
            case 8:
                openResource((String) null);
                hudY = 5;
                cacheBytes = null;
                return true;
            default:
                break;
        }
        return false;
    }

    // Frees every sprite that is not listed in keep (all of them when keep is null).
    private static void unloadUnused(int[] keep) {
        // Entries listed in keep stay loaded and keep their recorded ids.
        for (int index = 0; index < loadedCount; index++) {
            if (keep == null || !contains(index, keep)) {
                // A zero id makes the next loadSpritesStep see a mismatch and reload this entry. A
                // level that maps an entry to id 0 is therefore never loaded for it.
                currentSpriteIds[index] = 0;
                if (sprites[index] != null) {
                    sprites[index].free();
                }
                sprites[index] = null;
            }
        }
        System.gc();
    }

    private static Sprite loadSprite(int index, int size, int cacheMode) throws IOException, InterruptedException {
        // With a nonzero currentLevel, entry 68 is never created and null is returned. The caller
        // still records its id as loaded.
        if (currentLevel != 0 && index == 68) {
            return null;
        }
        sprites[index] = null;
        sprites[index] = new Sprite();
        if (cacheBytes == null) {
            // A single 150000-byte read buffer is allocated lazily and reused for every sprite, so
            // no entry may exceed 150000 bytes. loadSpritesStep drops it at the end of a pass.
            cacheBytes = new byte[150000];
        }
        if (dataStream != null) {
            dataStream.readFully(cacheBytes, 0, size);
            sprites[index].load(cacheBytes, 0, size);
        }
        boolean listed = false;
        for (int k = 0; k < buffer.length; k++) {
            if (buffer[k] == index) {
                listed = true;
                break;
            }
        }
        // Frames are cached unless the index is listed in buffer. Index 5 is always cached while
        // gameState is 1 or currentLevel is 0.
        if (!listed || gameState == 1 && index == 5 || currentLevel == 0 && index == 5) {
            // Retry a few times, freeing the cache and waiting whenever memory runs out
            int attempt = 0;
            // At most 20 attempts with a 250 ms pause each, about 5 seconds in the worst case. If
            // every attempt fails, the sprite is returned without cached frames.
            while (attempt < 20) {
                try {
                    sprites[index].cacheFrames(cacheMode);
                    break;
                } catch (OutOfMemoryError e) {
                    sprites[index].release();
                    Thread.sleep(250L);
                    attempt++;
                }
            }
        }
        return sprites[index];
    }

    private static void resetCounters() {
        loadState = 1;
        soundLoadIndex = 0;
        bulletLife = 1;
        gameRunning = 0;
    }

    private void updateMenu() {
        // State is advanced before drawing, so each frame shows the latest state.
        stepState();
        drawFrame();
    }

    private static int getEntryTextId(int entry) {
        // Each cellData row is 8 bytes, and bytes 0 and 1 form an unsigned little-endian text id.
        // For example, bytes 0x2C, 0x01 give 300.
        return 0xff & cellData[entry << 3] | (0xff & cellData[(entry << 3) + 1]) << 8;
    }

    private void drawFrame() {
        // Nothing is drawn while gameState is 10.
        if (gameState == 10) {
            return;
        }
        // menuTick counts drawn frames and drives the staggered slide-in and reveal of list
        // entries.
        menuTick++;
        // The full 320x224 screen is cleared to black each frame; the strip at y 208 to 224 is the
        // soft-key band.
        screenGraphics.setClip(0, 0, 320, 224);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, 224);
        if (logoImage != null && nextScreen != 0) {
            screenGraphics.drawImage(logoImage, 0, 0, 0);
        }
        fillStripedRect(screenGraphics, 0, 208, 320, 16, 594964, 8, 7, 926242, 0);
        if (hasFlag(32)) {
            textFont.drawTextAnchored(screenGraphics, "*", 0, 0, 20);
        }
        switch (screenType) {
            case 0: {
                int visibleRows = 8;
                int rowHeight = 20;
                if (nextScreen == 18) {
                    visibleRows = 3;
                    rowHeight = 25;
                }
                int row = 0;
                // The block is centred on y 142 as (rows * rowHeight) / 2, evaluated left to
                // right. For example, 5 entries give 142 - 50 = 92, and 8 or more give 62.
                int top = 142 - Math.min(listTotal, visibleRows) * rowHeight / 2;
                // The list is not drawn until backdropAlpha reaches 81. Steps of 16 take six frames
                // from 0 (16, 32, 48, 64, 80, then clamped to 81). Soft keys are still set during
                // the fade.
                if (backdropAlpha < 81) {
                    if ((backdropAlpha += 16) > 81) {
                        backdropAlpha = 81;
                    }
                    break;
                }
                for (int entry = scrollOffset; entry < listCount; entry++) {
                    // Entries in tile state above 1 are hidden and use no row. entry < menuTick
                    // reveals one more entry per frame.
                    if (getTileState(baseRow + entry, 4) <= 1 && entry < menuTick) {
                        int x;
                        if (nextScreen == 4) {
                            x = 85;
                        } else if (nextScreen == 18) {
                            x = 160;
                        } else {
                            // Rows are staggered diagonally, 10 px left per row. With 5 entries,
                            // row 0 is at x 180 and row 4 at x 140.
                            x = 160 + ((listCount - 1) * 10 >> 1);
                        }
                        if (nextScreen != 18) {
                            x -= row * 10;
                        }
                        int y = top - 22 + row * rowHeight;
                        if (nextScreen != 8) {
                            if (nextScreen == 18) {
                                if (row == cursorPos - scrollOffset) {
                                    if (actionState > 0) {
                                        sprites[5].paintFrame(screenGraphics, 18, true, 160, top - 20 + row * rowHeight, 0, true);
                                    } else {
                                        sprites[5].paintFrame(screenGraphics, 18, false, 160, top - 20 + row * rowHeight, 0, true);
                                    }
                                } else {
                                    sprites[5].paintFrame(screenGraphics, 17, false, 160, top - 20 + row * rowHeight, 0, true);
                                }
                            } else if (menuTick - 1 < listCount + sprites[5].getFrameCount(13)) {
                                // Buttons are still sliding in
                                if (menuTick - 1 < entry + sprites[5].getFrameCount(13)) {
                                    // Each entry's slide-in is delayed by its index, so the
                                    // buttons arrive one after another.
                                    sprites[5].drawFrame(screenGraphics, 13, menuTick - entry - 1, x, y, 0, 0, 0);
                                } else {
                                    sprites[5].paintFrame(screenGraphics, 14, false, x, y, 0, true);
                                }
                            } else if (row == cursorPos - scrollOffset) {
                                if (actionState > 0) {
                                    sprites[5].paintFrame(screenGraphics, 16, true, x, y, 0, true);
                                } else {
                                    sprites[5].paintFrame(screenGraphics, 15, false, x, y, 0, true);
                                }
                            } else {
                                sprites[5].paintFrame(screenGraphics, 14, false, x, y, 0, true);
                            }
                        }
                        int textId = getEntryTextId(baseRow + entry);
                        String label = getTextById(textId);
                        // Texts 237..249 get the entry's name (text entry + 224) prefixed, the
                        // same names used in the records table.
                        if (textId >= 237 && textId <= 249) {
                            label = new StringBuffer().append(getTextById(entry + 224)).append(label).toString();
                        } else if (textId == 211) {
                            if (useAltLabels) {
                                // Texts 211 to 214 get text 193 or 194 appended. useAltLabels
                                // selects the live fields for 211 and 212; otherwise, and always
                                // for 213 and 214, a zero flag byte selects 193.
                                label = new StringBuffer().append(label).append(" ").append(getTextById(leftSlotFilled ? 193 : 194))
                                        .toString();
                            } else {
                                label = new StringBuffer().append(label).append(" ")
                                        .append(getTextById(flagBytes[53] == 0 ? 193 : 194)).toString();
                            }
                        } else if (textId == 212) {
                            if (useAltLabels) {
                                label = new StringBuffer().append(label).append(" ").append(getTextById(canPlayAudio ? 193 : 194))
                                        .toString();
                            } else {
                                label = new StringBuffer().append(label).append(" ")
                                        .append(getTextById(flagBytes[54] == 0 ? 193 : 194)).toString();
                            }
                        } else if (textId == 213) {
                            label = new StringBuffer().append(label).append(" ")
                                    .append(getTextById(flagBytes[51] == 0 ? 193 : 194)).toString();
                        } else if (textId == 214) {
                            label = new StringBuffer().append(label).append(" ")
                                    .append(getTextById(flagBytes[52] == 0 ? 193 : 194)).toString();
                        }
                        if (nextScreen == 18) {
                            if (row == cursorPos - scrollOffset) {
                                byte[] offsetX = {0, 0, -1, -1};
                                byte[] offsetY = {0, 0, -1, -2};
                                // The frame read from currentFrames indexes four-entry offset tables,
                                // so it must be 0..3. The label follows the highlighted button
                                // image.
                                int frame = sprites[5].currentFrames[18];
                                textFont2.drawLine(screenGraphics, new StringBuffer().append("").append(label).toString(),
                                        top - 20 + row * rowHeight + offsetY[frame]);
                                drawRank(screenGraphics, getRecordRank(entry, flagBytes[46]), 150, top - 20 + row * rowHeight + offsetY[frame], false);
                            } else {
                                textFont2.drawLine(screenGraphics, new StringBuffer().append("").append(label).toString(), top - 20 + row * rowHeight);
                                drawRank(screenGraphics, getRecordRank(entry, flagBytes[46]), 150, top - 20 + row * rowHeight, false);
                            }
                        } else if (nextScreen == 8) {
                            fillGradient(screenGraphics, 0, 56, 320, 112, -16313838, 463378);
                            textFont2.drawText(screenGraphics, new StringBuffer().append("").append(label).toString(), x, y, 290, 3);
                        } else if (menuTick >= entry + sprites[5].getFrameCount(13)) {
                            if (row == cursorPos - scrollOffset) {
                                byte[] offsetX = {0, 0, -1, -1};
                                byte[] offsetY = {0, 0, -1, -1};
                                int frame;
                                if (actionState > 1) {
                                    // actionState above 1 selects offset frame actionState - 2, so
                                    // it must stay at most 5.
                                    frame = actionState - 2;
                                } else {
                                    frame = sprites[5].currentFrames[15];
                                }
                                textFont2.drawText(screenGraphics, new StringBuffer().append("").append(label).toString(), x + 68 + offsetX[frame],
                                        y + offsetY[frame], 290, 10);
                            } else {
                                textFont2.drawText(screenGraphics, new StringBuffer().append("").append(label).toString(), x + 68, y, 290,
                                        10);
                            }
                        }
                        if (Achievements.isEnabled() && textId == 208 && flagBytes[48] == 0) {
                            sprites[2].paintFrame(screenGraphics, 0, true, x + 68 + 13, top - 22 + row * rowHeight, 0, true);
                        }
                        if (getTileState(baseRow + entry, 4) == 1) {
                            if (menuTick >= entry + sprites[5].getFrameCount(13)) {
                                sprites[2].paintFrame(screenGraphics, 1, true, x + 68 + 15, y, 0, true);
                            }
                            if (selectedIndex == entry) {
                                // Description text is textId + 54, placed at the bottom centre.
                                // For example, text 208 shows text 262.
                                textFont2.drawText(screenGraphics, getTextById(textId + 257 - 203), 160, 204, 290, 33);
                            }
                        }
                        if (++row >= visibleRows) {
                            break;
                        }
                    }
                }
                if (nextScreen == 18) {
                    sprites[5].paintFrame(screenGraphics, 14, false, 160, 194, 0, true);
                    // Text 201 + n is the name of tab n, here the tab held in flagBytes[46].
                    textFont2.drawText(screenGraphics, new StringBuffer().append("").append(getTextById(201 + flagBytes[46])).toString(), 160, 194,
                            290, 3);
                }
                if (nextScreen == 18) {
                    if (listTotal > visibleRows) {
                        sprites[5].paintFrame(screenGraphics, 20, true, 160, top - 41, 0, true);
                        sprites[5].paintFrame(screenGraphics, 21, true, 160, top + (visibleRows - 1) * rowHeight + 41 - 40, 0, true);
                    }
                    break;
                }
                if (scrollOffset > 0) {
                    sprites[5].paintFrame(screenGraphics, 20, true, 40, top - 6, 0, true);
                }
                if (scrollOffset < listTotal - visibleRows) {
                    sprites[5].paintFrame(screenGraphics, 21, true, 40, top + 173, 0, true);
                }
                break;
            }
            case 1:
                if (nextScreen == 1) {
                    // The prompt blinks, visible 5 ticks in every 10, and only for animPhase 1 or
                    // 2.
                    if (animTick % 10 < 5 && animPhase < 3 && animPhase != 0) {
                        textFont2.drawTextAnchored(screenGraphics, getTextById(186), 160, 221, 33);
                    }
                    sprites[5].paintFrame(screenGraphics, 4, false, 160, 206, 0, false);
                }
                return;
            case 3: {
                String text = getTextById(getEntryTextId(baseRow));
                int versionAt;
                // Replace the "x.x.x" placeholder with the application version
                if ((versionAt = text.indexOf("x.x.x")) > 0) {
                    String version = GloftSPC5.instance.getAppProperty("MIDlet-Version");
                    text = new StringBuffer().append(text.substring(0, versionAt)).append(version)
                            .append(text.substring(versionAt + 5, text.length())).toString();
                }
                fillGradient(screenGraphics, 0, 0, 320, 80, -16313838, 463378);
                fillGradient(screenGraphics, 0, 128, 320, 80, 463378, -16313838);
                // Clipping to 208 keeps the scrolling text off the bottom band.
                screenGraphics.setClip(0, 0, 320, 208);
                int textHeight = textFont2.measureText(text, 290);
                // The text starts at y 224 and moves up as bgTimer grows, wrapping after it passes
                // the top. With textHeight 400 the period is 624 and y runs from 224 down to -399.
                textFont2.drawText(screenGraphics, text, 160, 224 - bgTimer % (textHeight + 224), 290, 17);
                break;
            }
            case 4: {
                int row = 0;
                String text = getTextById(getEntryTextId(baseRow));
                fillGradient(screenGraphics, 0, 0, 320, 104, 1711276032, -16777216);
                fillGradient(screenGraphics, 0, 104, 320, 104, -16777216, 1711276032);
                // The text must contain '|' (124): the title comes before it and the body after.
                // Without one, split is -1 and substring throws.
                int split = text.indexOf(124);
                int titleHeight = textFont2.measureText(text.substring(0, split), 290);
                int halfHeight = titleHeight / 2 + 2;
                int bandHeight = titleHeight + 4;
                fillStripedRect(screenGraphics, 0, 58 - halfHeight, 320, bandHeight, 463378, 1, bandHeight, 859678, 0);
                textFont2.drawText(screenGraphics, new StringBuffer().append("").append(text.substring(0, split)).toString(), 160, 53, 290,
                        17);
                for (int line = 0; line < (listCount - scrollOffset > 6 ? 6 : listCount - scrollOffset); line++) {
                    if ((row & 1) == 0) {
                        fillStripedRect(screenGraphics, 4, 85 + row * 19, 312, 15, 926242, 1, 19, 1853255, 0);
                    } else {
                        fillStripedRect(screenGraphics, 4, 85 + row * 19, 312, 15, 1853255, 1, 19, 926242, 0);
                    }
                    row++;
                }
                String body = text.substring(split + 1);
                // textFont2 is shared, so the wider spacing for this page is set back to 5 right
                // after drawing.
                textFont2.setLineSpacing(9);
                textFont2.drawTextLines(screenGraphics, new StringBuffer().append("").append(body).toString(), 309, 87, 290, scrollOffset, 6, -1, 24);
                textFont2.setLineSpacing(5);
                if (scrollOffset > 0) {
                    sprites[5].paintFrame(screenGraphics, 20, true, 160, 85, 0, true);
                }
                if (scrollOffset < listTotal - 6) {
                    sprites[5].paintFrame(screenGraphics, 21, true, 160, 194, 0, true);
                }
                break;
            }
            case 5: {
                int row = 0;
                String text = getTextById(getEntryTextId(baseRow));
                // Keys are read from byte 3 of the row, (baseRow + selectedIndex) << 3 parses as
                // (baseRow + selectedIndex) * 8, so selectedIndex picks a row relative to baseRow.
                // The high nibble gives the first soft key and the low nibble the second. A
                // selected entry in tile state 1 gets text 182 as its first key instead.
                fillGradient(screenGraphics, 0, 0, 320, 104, 1711276032, -16777216);
                fillGradient(screenGraphics, 0, 104, 320, 105, -16777216, 1711276032);
                int titleHeight = textFont2.measureText(text, 290);
                int halfHeight = titleHeight / 2 + 2;
                int bandHeight = titleHeight + 4;
                fillStripedRect(screenGraphics, 0, 35 - halfHeight, 320, bandHeight, 463378, 1, bandHeight, 859678, 0);
                textFont2.drawText(screenGraphics, new StringBuffer().append("").append(text).toString(), 160, 30, 290, 17);
                textFont2.drawText(screenGraphics, new StringBuffer().append("").append(getTextById(201 + selectedTab)).toString(), 160, 55, 290, 17);
                if (listCount != 0) {
                    sprites[5].drawModule(screenGraphics, 0, 292, 70, 0, 0, 0);
                    for (int entry = scrollOffset; entry < listCount; entry++) {
                        if ((row & 1) == 0) {
                            fillStripedRect(screenGraphics, 8, 80 + row * 14, 304, 14, 926242, 1, 14, 1853255, 0);
                        } else {
                            fillStripedRect(screenGraphics, 8, 80 + row * 14, 304, 14, 1853255, 1, 14, 926242, 0);
                        }
                        // Each entry keeps 10 bytes of big-endian 16-bit scores from offset 100,
                        // two bytes per tab. For example, entry 2 on tab 1 reads bytes 122 and
                        // 123.
                        int score = (flagBytes[100 + entry * 10 + (selectedTab << 1)] & 0xff) << 8
                                | flagBytes[100 + entry * 10 + (selectedTab << 1) + 1] & 0xff;
                        String name = getTextById(entry + 224);
                        // Progress counts are stored 9 entries per tab from offset 55, matching
                        // the 9 visible rows.
                        String progress = new StringBuffer().append("").append(flagBytes[55 + 9 * selectedTab + entry]).append("/")
                                .append(itemCounts[entry]).toString();
                        textFont2.drawText(screenGraphics, name, 20, 83 + row * 14, 290, 20);
                        textFont2.drawText(screenGraphics, formatNumber(score, false), 270, 83 + row * 14, 290, 24);
                        textFont2.drawText(screenGraphics, progress, 300, 83 + row * 14, 290, 24);
                        drawRank(screenGraphics, getRecordRank(entry, selectedTab), 160, 80 + row * 14, true);
                        if (++row >= 9) {
                            break;
                        }
                    }
                } else {
                    textFont2.drawText(screenGraphics, getTextById(195), 160, 112, 290, 17);
                }
                if (scrollOffset > 0) {
                    sprites[5].paintFrame(screenGraphics, 20, true, 160, 75, 0, true);
                }
                if (scrollOffset < listTotal - 9) {
                    sprites[5].paintFrame(screenGraphics, 21, true, 160, 207, 0, true);
                }
                sprites[5].paintFrame(screenGraphics, 23, true, 59, 60, 0, true);
                sprites[5].paintFrame(screenGraphics, 22, true, 261, 60, 0, true);
                byte keys = cellData[(baseRow << 3) + 3];
                drawSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0xf), 2);
                // Returns here so the shared soft-key code after the switch, which uses
                // selectedIndex, is not run.
                return;
            }
            case 7:
            case 8:
            case 9: {
                int row = 0;
                String text;
                int centerY;
                if (screenType == 8) {
                    text = new StringBuffer().append(getTextById(289)).append(" ").append(getTextById(201 + flagBytes[47])).toString();
                    centerY = 112;
                } else {
                    // Case 8 uses title 289 plus the tab name. Cases 8 and 9 are centred at 112
                    // and raised by half the text height. Case 7 sits above its two buttons, as 82
                    // - (min(listTotal, 8) * 23) / 2.
                    centerY = screenType == 9 ? 112 : 82 - Math.min(listTotal, 8) * 23 / 2;
                    text = getTextById(getEntryTextId(baseRow));
                }
                int textHeight = textFont2.measureText(text, 290);
                if (screenType == 8 || screenType == 9) {
                    centerY -= textHeight >> 1;
                }
                int textY = centerY - 22;
                int bandTop = textY - (textHeight >> 1) - 2;
                int bandHeight = textHeight + 4;
                fillStripedRect(screenGraphics, 0, bandTop, 320, bandHeight, 463378, 1, bandHeight, 859678, 0);
                textFont2.setPalette(0);
                textFont2.drawText(screenGraphics, new StringBuffer().append("").append(text).toString(), 160, textY, 290, 3);
                byte keys = cellData[(baseRow << 3) + 3];
                drawSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0xf), 2);
                // Only case 7 draws the two option buttons, texts 184 and 185.
                if (screenType != 8 && screenType != 9) {
                    int buttonsTop = centerY + (bandHeight + 23);
                    for (int option = 0; option < 2; option++) {
                        int y = buttonsTop - 22 + row * 23;
                        int x = 160 - row * 10;
                        if (row == cursorPos - scrollOffset) {
                            if (actionState > 0) {
                                sprites[5].paintFrame(screenGraphics, 16, true, x, y, 0, true);
                            } else {
                                sprites[5].paintFrame(screenGraphics, 15, false, x, y, 0, true);
                            }
                        } else {
                            sprites[5].paintFrame(screenGraphics, 14, true, x, y, 0, true);
                        }
                        if (row == cursorPos) {
                            byte[] offsetX = {0, 0, -1, -1};
                            byte[] offsetY = {0, 0, -1, -1};
                            int frame = sprites[5].currentFrames[15];
                            textFont2.drawText(screenGraphics, getTextById(option == 0 ? 184 : 185), x + 68 + offsetX[frame], y + offsetY[frame], 290, 10);
                        } else {
                            textFont2.drawText(screenGraphics, getTextById(option == 0 ? 184 : 185), x + 68, y, 290, 10);
                        }
                        row++;
                    }
                    return;
                }
                return;
            }
            default:
                return;
        }
        byte keys = cellData[(baseRow + selectedIndex << 3) + 3];
        if (getTileState(baseRow + selectedIndex, 4) == 1) {
            drawSoftKeys(182, softKeyTextId(keys & 0xf), 2);
            return;
        }
        drawSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0xf), 2);
    }

   private void stepState() {
      // A confirmed choice is delayed: actionState counts up from 1 on each call, and only the
      // call that finds it at 5 or more acts on it.
      if (actionState > 0) {
         if (actionState >= 5) {
            actionState = 0;
            // Each cell owns 8 bytes of cellData, and "+" binds tighter than "<<", so this is
            // (baseRow + selectedIndex) * 8. Byte 6 holds the target screen when the cell's
            // layer-7 state is 2; otherwise byte 5 does.
            int screen = cellData[(baseRow + selectedIndex << 3) + (getTileState(baseRow + selectedIndex, 7) == 2 ? 6 : 5)];
            changeScreen(screen);
            if (baseRow + selectedIndex != 50) {
               this.playSoundEffect(1, 17, 1, false);
            }

            if (screenType == 6) {
               this.onAction();
            }
            return;
         }
         actionState++;
         return;
      }

      switch (screenType) {
         case 0:
         case 4:
         case 5:
            if (screenType == 5) {
               if (this.isKeyDown(3)) {
                  // Adding 5 - 1 before the modulo keeps the result non-negative, so tab 0 wraps
                  // to 4.
                  selectedTab = (selectedTab + 5 - 1) % 5;
                  this.resetCursor();
               } else if (this.isKeyDown(4)) {
                  selectedTab = (selectedTab + 1) % 5;
                  this.resetCursor();
               } else if (this.isPressedBit(1)) {
                  // Type 5 shows 9 rows, so scrolling only happens past 9 entries and stops at
                  // listCount - 9. Type 4 below uses 6.
                  if (listTotal > 9 && scrollOffset > 0) {
                     scrollOffset--;
                  }
               } else if (this.isPressedBit(2)) {
                  if (listTotal > 9 && scrollOffset < listCount - 9) {
                     scrollOffset++;
                  }
               }
            } else if (screenType == 4) {
               if (this.isPressedBit(1)) {
                  if (listTotal > 6 && scrollOffset > 0) {
                     scrollOffset--;
                  }
               } else if (this.isPressedBit(2)) {
                  if (listTotal > 6 && scrollOffset < listCount - 6) {
                     scrollOffset++;
                  }
               }
            } else if (listTotal > 1) {
               if (this.isPressedBit(1)) {
                  this.moveCursor(-1);
               } else if (this.isPressedBit(2)) {
                  this.moveCursor(1);
               }
            }

            // high nibble: marker for the select keys, low nibble: marker for the back key (11 = disabled)
            byte selectA = cellData[(baseRow + selectedIndex << 3) + 3];
            // Without a select press, or with the select marker set to 11, only the back key is
            // considered.
            if ((selectA & 240) >> 4 == 11 || (!this.isKeyDown(18) && !this.isKeyDown(5))) {
               if ((selectA & 15) != 11 && this.isKeyDown(19)) {
                  if (baseRow == 39) {
                     // Leaving from row 39 goes straight to state 7, with music only when
                     // fadeLevel is positive, and clears the history.
                     if (fadeLevel > 0) {
                        this.requestMusic(3, -1, true);
                     } else {
                        this.stopMusic();
                     }

                     this.setState(7);
                     selectedItem = 0;
                     return;
                  }

                  this.popScreen();
               }

               return;
            }

            if (getTileState(baseRow + selectedIndex, 4) == 1) {
               return;
            }
            break;
         case 1:
            switch (animPhase) {
               case 0:
                  phaseTimer = 0;
                  slideX = 105728;
                  slideY = 55552;
                  slideStepX = -5461;
                  slideStepY = 0;
                  animPhase = 1;
                  return;
               case 1:
                  slideX += slideStepX;
                  slideY += slideStepY;
                  phaseTimer++;
                  if (this.isAnyKeyDown()) {
                     phaseTimer = 0;
                     animPhase = 2;
                     // Per-frame step that would cover the remaining distance to 160 (and 25
                     // below) in six frames. The shift applies to the difference, because "-"
                     // binds tighter than "<<".
                     slideStepX = ((160 - (slideX >> 8) << 8) / 6);
                     slideStepY = ((25 - (slideY >> 8) << 8) / 6);
                     this.playSoundEffect(1, 17, 1, false);
                  }

                  // Phase 1 lasts at most 15 frames, even without a selectable level.
                  if (phaseTimer >= 15) {
                     animPhase = 2;
                  }
                  break;
               case 2:
                  // Positions are 8.8 fixed point: 23808 is 93 << 8. Phase 3 adds 2858 six times
                  // (17148) to reach about 40956, then snaps to 40960 (160 << 8).
                  slideX = 23808;
                  slideY = 55552;
                  if (!this.isKeyDown(5)) {
                     break;
                  }

                  phaseTimer = 0;
                  slideStepX = 2858;
                  // -8192 over six frames takes slideY from 55552 (217 << 8) down to 6400
                  // (25 << 8).
                  slideStepY = -8192;
                  animPhase = 3;
                  this.playSoundEffect(1, 17, 1, false);
                  break;
               case 3:
                  phaseTimer++;
                  slideX += slideStepX;
                  slideY += slideStepY;
                  if (phaseTimer >= 6) {
                     slideX = 40960;
                     slideY = 6400;
                     animPhase = 4;
                     changeScreen(cellData[(baseRow << 3) + 5]);
                     if (screenType == 6) {
                        this.onAction();
                     }

                     animPhase = 0;
                  }
                  break;
               default:
                  return;
            }
            return;
         case 3:
            if (this.isKeyActive(2)) {
               bgTimer += 9;
            } else if (!this.isKeyActive(1)) {
               bgTimer += 3;
            }

            byte selectB = cellData[(baseRow + selectedIndex << 3) + 3];
            if ((selectB & 15) == 11 || !this.isKeyDown(19)) {
               if ((selectB & 240) >> 4 == 11 || !this.isKeyDown(18)) {
                  return;
               }

               actionState = 1;
               return;
            }

            actionState = 1;
            return;
         case 7:
            if (this.isPressedBit(1)) {
               this.moveCursor(-1);
            } else if (this.isPressedBit(2)) {
               this.moveCursor(1);
            } else {
               byte selectC = cellData[(baseRow << 3) + 3];
               if ((this.isKeyDown(18) || this.isKeyDown(5)) && selectedIndex == 0) {
                  changeScreen(cellData[(baseRow << 3) + 5]);
                  if (screenType == 6) {
                     this.onAction();
                  }
               } else if ((selectC & 15) != 11 && this.isKeyDown(19)
                     || (this.isKeyDown(18) || this.isKeyDown(5)) && selectedIndex == 1) {
                  if (nextScreen == 0) {
                     changeScreen(31);
                  } else {
                     this.popScreen();
                  }

                  this.resetInputState();
               }
            }
            return;
         case 8:
            if (!this.isKeyDown(18)) {
               return;
            }
            break;
         case 9:
            if (!this.isKeyDown(18) && !this.isKeyDown(5)) {
               return;
            }
            break;
         default:
            return;
      }

      actionState = 1;
      return;
   }

   // 30 toggles an option of the current entry, 31 goes back, anything else opens that screen
   private static void changeScreen(int screen) {
      menuTick = (screen == 30 ? 673 : 0);
      switch (nextScreen) {
         case 0:
            if (screen != 31) {
               if (useAltLabels) {
                  leftSlotFilled = true;
                  canPlayAudio = true;
               } else {
                  // A 0 in flagBytes[53] or [54] means that sound channel is on. Under
                  // useAltLabels the two boolean fields hold these switches instead, with true
                  // meaning on, and nothing is saved.
                  flagBytes[53] = 0;
                  flagBytes[54] = 0;
               }

               requestMusic(8, -1, true);
            } else if (useAltLabels) {
               leftSlotFilled = false;
               canPlayAudio = false;
            } else {
               flagBytes[53] = 1;
               flagBytes[54] = 1;
            }

            // Leaving screen 0 always opens screen 1, even on back (31). Back only turns both
            // sound switches off; any other choice turns them on and starts music.
            screen = 1;
            break;
         case 6:
            animFrame2 = cursorPos;
            if (flagBytes[45] == 0) {
               cheatState = (animFrame2 == 4 ? 1 : 0);
               currentLevel = 0;
               selectedTab = animFrame2;
               flagBytes[45] = (byte) (currentLevel + 1);
               flagBytes[46] = (byte) selectedTab;

               for (int index = 0; index < 10; index++) {
                  flagBytes[index + 200] = 0;
               }

               saveRecord();
            }
            break;
         case 7:
            cheatState = (animFrame2 == 4 ? 1 : 0);
            currentLevel = 0;
            selectedTab = animFrame2;
            flagBytes[45] = (byte) (currentLevel + 1);
            flagBytes[46] = (byte) selectedTab;
            saveRecord();
            break;
         case 17:
            currentLevel = 0;

            // Reset clears every saved byte except 48, 51 and 52, plus the sound switches 53 and
            // 54 when they live in flagBytes. getTileState type 6 checks the same set, so keep the
            // two lists matching.
            for (int i = 0; i < 210; i++) {
               if (useAltLabels) {
                  if (i != 48 && i != 52 && i != 51) {
                     flagBytes[i] = 0;
                  }
               } else if (i != 48 && i != 52 && i != 51 && i != 53 && i != 54) {
                  flagBytes[i] = 0;
               }
            }

            saveRecord();
            break;
         case 18:
            currentLevel = cursorPos;
            if (flagBytes[46] == 4) {
               cheatState = 1;
               selectedTab = 2;
            } else {
               cheatState = 0;
               selectedTab = flagBytes[46];
            }
      }

      if (screen == 30) {
         int cell = baseRow + selectedIndex;
         if (cell != 19 && cell != 49) {
            if (cell == 20 || cell == 50) {
               if (useAltLabels) {
                  canPlayAudio = !canPlayAudio;
                  if (canPlayAudio) {
                     if (cell == 20) {
                        requestMusic(8, -1, true);
                     } else {
                        // For this one call, the effect switch takes the music switch's value,
                        // which is true here; it is restored right after.
                        boolean savedSlot = leftSlotFilled;
                        leftSlotFilled = canPlayAudio;
                        playSoundEffect(1, 17, 1, false);
                        leftSlotFilled = savedSlot;
                     }
                  } else {
                     stopMusic();
                  }
               } else {
                  flagBytes[54] = (byte) (1 - flagBytes[54]);
                  saveRecord();
                  if (flagBytes[54] == 0) {
                     if (cell == 20) {
                        requestMusic(8, -1, true);
                     } else {
                        byte savedFlag = flagBytes[53];
                        flagBytes[53] = 0;
                        playSoundEffect(1, 17, 1, false);
                        flagBytes[53] = savedFlag;
                     }
                  } else {
                     stopMusic();
                  }
               }
            } else if (cell != 21 && cell != 51) {
               if (cell == 22 || cell == 52) {
                  flagBytes[52] = (byte) (1 - flagBytes[52]);
                  saveRecord();
                  if (useAltLabels) {
                     loadScreenData();
                  }
               }
            } else {
               flagBytes[51] = (byte) (1 - flagBytes[51]);
               if (flagBytes[51] != 0) {
                  phase = 0;
               }

               saveRecord();
               if (useAltLabels) {
                  loadScreenData();
               }
            }
         } else if (useAltLabels) {
            leftSlotFilled = !leftSlotFilled;
            if (leftSlotFilled) {
               playSoundEffect(1, 17, 1, false);
            }
         } else {
            flagBytes[53] = (byte) (1 - flagBytes[53]);
            saveRecord();
            if (flagBytes[53] == 0) {
               playSoundEffect(1, 17, 1, false);
            }
         }
      } else if (screen == 31) {
         popScreen();
      } else {
         // historyStack holds (screen, selectedIndex) pairs at selectedItem * 2. A negative
         // selectedItem skips recording, and the array must have room for two ints per level of
         // depth.
         if (selectedItem >= 0) {
            historyStack[selectedItem << 1] = nextScreen;
            historyStack[(selectedItem << 1) + 1] = selectedIndex;
            selectedItem++;
         }

         nextScreen = screen;
         selectedIndex = 0;
         if (screen == 4) {
            // bulletSpeed remembers a row of screen 4 to return to. If that row is not available,
            // the selection goes one row past it, while cursorPos stays on it.
            if (bulletSpeed > 0) {
               if (getTileState(baseRow + bulletSpeed, 4) == 0) {
                  selectedIndex = cursorPos = bulletSpeed;
               } else {
                  cursorPos = bulletSpeed;
                  selectedIndex = bulletSpeed + 1;
               }
            }

            bulletSpeed = 0;
         }

         loadScreenData();

         if (screen == 13) {
            selectedTab = 0;
            resetCursor();
            return;
         }

         if (screen == 12) {
            scrollOffset = 0;
            cursorPos = 0;
            selectedIndex = 0;

            // Screen 12 is a text page: the count is the number of laid-out lines at width 290,
            // minus one.
            listTotal = (
               listCount = textFont2.drawTextLines(screenGraphics, getTextById(getEntryTextId(baseRow)), -1, -1, 290, -1, -1, 17, 3) - 1
            );
         }
      }
   }

   private static void popScreen() {
      menuTick = 0;
      // At depth 0 this re-reads entry 0 instead of going below it.
      if (selectedItem > 0) {
         selectedItem--;
      }

      nextScreen = historyStack[selectedItem << 1];
      selectedIndex = historyStack[(selectedItem << 1) + 1];
      loadScreenData();
      // Returning to the options (screen 5) with hidden entries, as after a reset hid its own
      // row, restarts the cursor at the top.
      if (nextScreen == 5 && listCount != listTotal) {
         cursorPos = 0;
         selectedIndex = 0;
      }
   }

   private static void loadScreenData() {
      // screenTable has 4 bytes per screen: byte 1 is the screen type, byte 2 is the first cellData
      // row, byte 3 is the number of rows.
      screenType = screenTable[(nextScreen << 2) + 1];
      baseRow = screenTable[(nextScreen << 2) + 2];
      listCount = screenTable[(nextScreen << 2) + 3];
      if ((screenType == 0 || screenType == 7)) {
         // cursorPos is the visible position, so each hidden entry before the selection moves it
         // up by one.
         cursorPos = selectedIndex;
         listTotal = listCount;

         for (int i = 0; i < listCount; i++) {
            if (getTileState(baseRow + i, 4) == 2) {
               listTotal--;
               if (i < selectedIndex) {
                  cursorPos--;
               }

               // A hidden first entry pushes the selection on by exactly one row.
               if (i == 0 && selectedIndex == 0) {
                  selectedIndex++;
               }
            }
         }

         if (cursorPos < 0) {
            cursorPos = 0;
         }

         if (listTotal > 8) {
            if (selectedIndex >= 8) {
               // Jumps to the page containing the selection. For example, selectedIndex 13 gives
               // scrollOffset 8 and cursorPos 5.
               scrollOffset = selectedIndex / 8 << 3;
               cursorPos = selectedIndex % 8;
            }
         } else {
            scrollOffset = 0;
         }

         // Type 7 is a fixed two-entry list, with the second entry preselected.
         if (screenType == 7) {
            scrollOffset = 0;
            cursorPos = 1;
            selectedIndex = 1;
            listTotal = 2;
            listCount = 2;
         }

         if (gameState != 8) {
            for (int index = 0; index < highlight.length; index++) {
               highlight[index] = 0;
            }

            highlight[selectedIndex] = 94;
            bgTimer = 1;
         }
      }
   }

   private static void moveCursor(int dir) {
      if (listCount <= 1) {
         return;
      }

      int visibleRows = 8;
      if (nextScreen == 18) {
         visibleRows = 3;
      }

      int step = dir;
      // Moving past either end wraps the visible position. The scroll code below tests for step ==
      // 1 and step == -1 to tell a plain move from a wrap.
      if (dir == -1 && cursorPos == 0) {
         step = listTotal - 1;
      } else if (dir == 1 && cursorPos == listTotal - 1) {
         step = -(listTotal - 1);
      }

      // skip entries that are hidden
      boolean hidden;
      // This repeats while the entry's state is 2. At least one entry in the list must have
      // another state, or the loop never ends.
      do {
         hidden = true;
         selectedIndex += dir;
         if (selectedIndex >= listCount) {
            selectedIndex = 0;
         }

         if (selectedIndex < 0) {
            selectedIndex = listCount - 1;
         }

         if (getTileState(baseRow + selectedIndex, 4) == 2) {
            hidden = false;
         }
      } while(!hidden);

      if (listTotal > visibleRows) {
         if (cursorPos + 1 >= scrollOffset + visibleRows) {
            if (step == 1) {
               scrollOffset++;
               if (scrollOffset > listTotal - visibleRows) {
                  scrollOffset = 0;
               }
            } else if (step < 0 && selectedIndex < scrollOffset) {
               scrollOffset = selectedIndex;
            }
         } else if (cursorPos - 1 < scrollOffset) {
            if (step == -1) {
               scrollOffset--;
               if (scrollOffset < 0) {
                  scrollOffset = listTotal - visibleRows;
               }
            } else if (step > 0 && selectedIndex >= scrollOffset + visibleRows) {
               scrollOffset = selectedIndex - visibleRows + 1;
            }
         }
      }

      // step is the change in visible position, already wrapped. For example, with listTotal 5 and
      // cursorPos 0 moving up, step is 4, so (0 + 5 + 4) % 5 = 4, the last row.
      cursorPos = (cursorPos + listTotal + step) % listTotal;
      if (gameState != 8) {
         highlight[selectedIndex] = 94;
         bgTimer = 1;
      }

      sprites[5].setFrame(15);
      sprites[5].setFrame(18);
   }

   private static void resetCursor() {
      scrollOffset = 0;
      cursorPos = 0;
      selectedIndex = 0;
      // List sizes per tab are stored at flagBytes[190 + tab * 2]; tabs 0..4 use bytes 190..198.
      listCount = listTotal = flagBytes[190 + (selectedTab << 1)];
   }

   // 0 = available, 1 = shown but locked, 2 = hidden
   private static int getTileState(int cell, int layer) {
      // Type 7 screens treat every row as available. Rule codes 0, 2, 3 and 4 are all opened by
      // hasFlag(32), and unknown codes count as available.
      if (screenType == 7) {
         return 0;
      } else if (cellData[(cell << 3) + layer] == 0) {
         if (hasFlag(32)) {
            return 0;
         } else {
            return flagBytes[45] > 0 ? 0 : 2;
         }
      } else if (cellData[(cell << 3) + layer] == 2) {
         if (hasFlag(32)) {
            return 0;
         } else {
            // Code 2 unlocks rows by their offset within the screen: flagBytes[45] = 3 shows
            // offsets 0..2.
            return flagBytes[45] > cell - baseRow ? 0 : 2;
         }
      } else if (cellData[(cell << 3) + layer] == 3) {
         if (hasFlag(32)) {
            return 0;
         } else {
            return flagBytes[47] >= cell - baseRow ? 0 : 1;
         }
      } else if (cellData[(cell << 3) + layer] == 4) {
         if (hasFlag(32)) {
            return 0;
         } else {
            return flagBytes[50] >= 26 ? 0 : 1;
         }
      } else if (cellData[(cell << 3) + layer] == 5) {
         return Achievements.isAvailable() ? 0 : 2;
      } else if (cellData[(cell << 3) + layer] == 7) {
         return Achievements.hasPending() ? 0 : 2;
      } else if (cellData[(cell << 3) + layer] == 6) {
         boolean found = false;

         // Type 6 rows appear only when some progress byte is nonzero, checked over the same set
         // that the reset in changeScreen clears.
         for (int index = 0; index < 210; index++) {
            if (useAltLabels) {
               if (index != 48 && index != 52 && index != 51 && flagBytes[index] != 0) {
                  found = true;
                  break;
               }
            } else if (index != 48
                  && index != 52
                  && index != 51
                  && index != 53
                  && index != 54
                  && flagBytes[index] != 0) {
               found = true;
               break;
            }
         }

         return found ? 0 : 2;
      } else {
         return 0;
      }
   }

   /**
    * Slots 0 and 1 both map to 183, slots 2..10 map to 182 + slot, and any other slot maps to 182.
    */
   private static int softKeyTextId(int slot) {
      int index = 182;
      switch (slot) {
         case 0:
         case 1:
            index = 183;
            break;
         case 2:
            index = 184;
            break;
         case 3:
            index = 185;
            break;
         case 4:
            index = 186;
            break;
         case 5:
            index = 187;
            break;
         case 6:
            index = 188;
            break;
         case 7:
            index = 189;
            break;
         case 8:
            index = 190;
            break;
         case 9:
            index = 191;
            break;
         case 10:
            index = 192;
      }

      return index;
   }

   private void onAction() {
      switch (nextScreen) {
         case 2:
            this.stopMusic();
            selectedIndex = 0;
            bulletSpeed = 0;
            this.setState(4);
            break;
         case 3:
            totalFrames = -1;
            break;
         case 9:
            if (Achievements.isAvailable()) {
               try {
                  bgWidth = 1;
                  unloadAssets();
                  unloadUnused(jumpTable);
               } catch (Exception e) {
               }

               this.setState(10);
               Achievements.show(getTextById(291), 0);
               bulletSpeed = cursorPos;
               this.stopMusic();
               flagBytes[48] = 1;
               saveRecord();
            } else {
               // Retries until unloadAssets reports success.
               while (!unloadAssets()) {
               }

               unloadUnused(jumpTable);
               resetCounters();
               this.setState(1);
            }
            break;
         case 10:
            if (Achievements.hasPending()) {
               Achievements.openPending();
               this.setState(10);
               bulletSpeed = cursorPos;
               this.stopMusic();
            }
            break;
         case 26:
            if (fadeLevel > 0) {
               this.requestMusic(3, -1, true);
            } else {
               this.stopMusic();
            }

            this.setState(7);
            break;
         case 27:
            if (Actor.player.isDefeated()) {
               this.addScore(8);
            }

            this.setState(9);
            break;
         case 28:
            if (Actor.player.isDefeated()) {
               this.addScore(8);
            }

            this.setState(7);
            subState = 2;
            break;
         case 29:
            animPhase = 3;
            phaseTimer = 6;
            this.setState(7);
            subState = 4;
            bgWidth = 1;
            break;
         default:
            break;
      }

      // Every action empties the history, so back cannot return into the finished menu.
      selectedItem = 0;
   }

   /**
    * Nulls each element but keeps the array and its length. A null array is ignored.
    */
   static void clearShortTable(short[][] tables) {
      if (tables == null) {
         return;
      }

      for (int index = 0; index < tables.length; index++) {
         if (tables[index] != null) {
            tables[index] = null;
         }
      }
   }

   private static void clearByteTable(byte[][] tables) {
      if (tables == null) {
         return;
      }

      for (int index = 0; index < tables.length; index++) {
         if (tables[index] != null) {
            tables[index] = null;
         }
      }
   }

   static void clearIntTable(int[][] tables) {
      if (tables == null) {
         return;
      }

      for (int index = 0; index < tables.length; index++) {
         if (tables[index] != null) {
            tables[index] = null;
         }
      }
   }

   static void clearObjectTable(Actor[] actors) {
      if (actors == null) {
         return;
      }

      for (int index = 0; index < actors.length; index++) {
         if (actors[index] != null) {
            actors[index] = null;
         }
      }
   }

   // columns at or beyond wrapEnd repeat the span between wrapStart and wrapEnd
   private static void paintTiles(Graphics g, int clipX, int clipY, int unusedX, int unusedY, int wrapStart, int wrapEnd, int top) {
      // Columns whose pixel x reaches wrapEnd + 160 repeat. For example, with wrapStart 200 and an
      // adjusted wrapEnd of 600, column 35 (x 700) draws map column (200 + 500 % 400) / 20 = 15.
      wrapEnd += 160;
      int startX = clipX / 20;
      // Tiles are 20 px: 16 columns and 9 rows fill the view, plus one more for the partly
      // scrolled edge. Both ends are clamped to the map size below.
      int endCol = clipX / 20 + 16 + 1;
      int startY = clipY / 20;
      int endRow = clipY / 20 + 9 + 1;
      if (startX < 0) {
         startX = 0;
      }

      if (startY < 0) {
         startY = 0;
      }

      if (endCol >= mapCols[0]) {
         endCol = mapCols[0] - 1;
      }

      if (endRow >= mapRows[0]) {
         endRow = mapRows[0] - 1;
      }

      int layers = layerCount;
      int offsetY = -(clipY % 20) + top;
      g.setClip(0, top, 320, 190);

      for (int row = startY; row <= endRow; row++) {
         int offsetX = -(clipX % 20);

         for (int col = startX; col <= endCol; col++) {
            int mapCol = col;
            if (col * 20 >= wrapEnd) {
               mapCol = (wrapStart + (col * 20 - wrapStart) % (wrapEnd - wrapStart)) / 20;
            }

            for (int layer = 0; layer < layers; layer++) {
               if ((hasFlag(4) || layer != 2) && contains(layer, layerMasks[bgX])) {
                  // mapCols[layer] is that layer's row length in cells.
                  int index = mapCols[layer] * row + mapCol;
                  int transform = 0;
                  int value;
                  if (currentLevel != 3) {
                     value = tileMap[layer][index];
                  } else {
                     value = altTiles[layer][index];
                  }

                  // top two bits hold the flip flags, the rest the tile number
                  if ((value & 0x8000) != 0) {
                     // Bit 15 gives TRANS_MIRROR (2) and bit 14 gives TRANS_MIRROR_ROT180 (1);
                     // together they make TRANS_ROT180 (3).
                     transform = 2;
                  }

                  if ((value & 0x4000) != 0) {
                     transform |= 1;
                  }

                  // 16383 (all 14 tile bits set) marks an empty cell.
                  if ((value &= 16383) != 16383) {
                     // Layer 2 is solid colour from colorMap, drawn only when hasFlag(4) is set.
                     // Numbers past the table draw 0x00FFFF.
                     if (layer == 2) {
                        if (value >= colorMap.length) {
                           g.setColor(65535);
                        } else {
                           g.setColor(colorMap[value]);
                        }

                        g.fillRect(offsetX, offsetY, 20, 20);
                     } else {
                        // Tile sheets are frameCounts[layer] tiles wide, so tile 7 in a 5-wide
                        // sheet is at (40, 20).
                        int ty = value / frameCounts[layer] * 20;
                        int tx = value % frameCounts[layer] * 20;
                        g.drawRegion(tileImages[layer], tx, ty, 20, 20, transform, offsetX, offsetY, 20);
                     }
                  }
               }
            }

            offsetX += 20;
         }

         offsetY += 20;
      }
   }

   static int randomRange(int min, int max) {
      if (min == max) {
         return min;
      } else {
         if (max < min) {
            int swap = min;
            min = max;
            max = swap;
         }

         // Both ends are inclusive: (3, 5) yields 3, 4 or 5. The arguments may be passed in either
         // order.
         return Math.abs(rangeRandom.nextInt()) % (max - min + 1) + min;
      }
   }

   /**
    * Newton's method on |value|, stopping once a step is within ±1, so the result can be off by
    * one. For 100: 50, 26, 15, 11, 10. Inputs 1..3 return 1.
    */
   static int isqrt(int value) {
      if (value == 0) {
         return 0;
      } else {
         if (value < 0) {
            value = -value;
         }

         int i = value / 2;

         int delta;
         do {
            if (i == 0) {
               return 1;
            }

            delta = (value / i - i) / 2;
            i += delta;
         } while (delta > 1 || delta < -1);

         return i;
      }
   }

   // looks up sine (or cosine) from a table covering 0..90 degrees
   static int getTrig(int angle, boolean useSine) {
      int sign = 1;
      // Exactly ±360 skips the modulo, but the steps below still fold it into range.
      if (angle > 360 || angle < -360) {
         angle %= 360;
      }

      if (angle < 0) {
         angle += 360;
      }

      int value;
      if (useSine) {
         if (angle > 180) {
            angle -= 180;
            sign = -1;
         }

         if (angle > 90) {
            angle = 180 - angle;
         }

         value = sineTable[angle];
      } else {
         if (angle > 180) {
            angle = 360 - angle;
         }

         if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
         }

         value = sineTable[90 - angle];
      }

      return value * sign;
   }

    // Angle in degrees (0..359) of the vector (dx, dy), looked up in a 16.16 fixed-point tangent table.
    static int computeAngle(int dx, int dy) {
        boolean negDx = false;
        boolean negDy = false;
        if (dx < 0) {
            dx = 0 - dx;
            negDx = true;
        }
        if (dy < 0) {
            dy = 0 - dy;
            negDy = true;
        }
        if (dx == 0) {
            return negDy ? 270 : 90;
        }
        if (dy == 0) {
            return negDx ? 180 : 0;
        }
        // Slope as 16.16 fixed point, e.g. dx=4, dy=2 gives (2<<16)/4 = 32768, i.e. 0.5.
        int ratio = (dy << 16) / dx;
        int angle;
        // If no entry exceeds the ratio, angle ends at 90.
        for (angle = 1; angle < 90; angle++) {
            if (ratio < angleTable[angle]) {
                break;
            }
        }
        // Mirror the first-quadrant angle by the original signs, e.g. 30 becomes 150 for negative
        // dx and 330 for negative dy.
        if (!negDx) {
            if (!negDy) {
                return angle;
            }
            return 360 - angle;
        }
        if (!negDy) {
            return 180 - angle;
        }
        return angle + 180;
    }

    public final void hideNotify() {
        // Taken before the flag is set, so the cleanup below runs only on the first of repeated
        // hide calls.
        boolean wasRunning = !exitRequested;

        if (!exitRequested) {
            exitRequested = true;
            SoundPlayer.pauseAll();
        }

        if (gameState == 10) {
            Achievements.setPaused(true);
        }

        if (wasRunning) {
            resetInputState();
            System.gc();
            // screenId ends as the value backupScreen held before stopMusic, whatever stopMusic
            // does to it.
            int saved = backupScreen;
            stopMusic();
            screenId = saved;
        }

        try {
            Thread.sleep(200L);
        } catch (Exception ignored) {
        }
        needsRedraw = true;
    }

    public final void showNotify() {
        // Read before exitRequested is cleared; the resume work below depends on it.
        boolean wasExit = exitRequested;

        if (gameState == 10) {
            Achievements.setPaused(false);
        }

        if (exitRequested) {
            // All three timestamps restart together, so the hidden period is not counted as
            // elapsed time.
            bootTime = System.currentTimeMillis();
            lastPaintTime = bootTime;
            lastFrameTime = bootTime;
            exitRequested = false;
            enterFullScreen();
            if (!screenPrimed) {
                repaint();
            }
            resetInputState();
        }

        if (wasExit) {
            resetInputState();
            System.gc();
            // Screens above 8 get no music on resume; screens 4 and 5 pass 1 where the others pass
            // -1.
            if (gameState == 7 && subState == 1) {
                if (drawFlag) {
                    stopMusic();
                    setState(8);
                    changeScreen(19);
                } else if (screenId <= 8) {
                    if (screenId != 5 && screenId != 4) {
                        requestMusic(screenId, -1, true);
                    } else {
                        requestMusic(screenId, 1, true);
                    }
                }
            } else if (gameState != 8 && subState != 3 && screenId <= 8) {
                if (screenId != 5 && screenId != 4) {
                    requestMusic(screenId, -1, true);
                } else {
                    requestMusic(screenId, 1, true);
                }
            }

            // These screens return to the first entry and reload their data.
            if (screenType == 20 || screenType == 21 || screenType == 22 || screenType == 5
                    || screenType == 17 || screenType == 7) {
                focusIndex = 1;
                cursorPos = 1;
                bulletSpeed = 0;
                loadScreenData();
            }
        }
        needsRedraw = true;
    }

    // ── Tile / map queries ────────────────────────────────────────────────────

    // Flags of the layer-2 tile under a pixel position (20-pixel tiles); -1 outside the map.
    static byte getTileAt(int pixelX, int pixelY) {
        int cols = mapCols[2];
        int rows = mapRows[2];
        int col = pixelX / 20;
        int row = pixelY / 20;
        // The explicit negative checks are needed because division truncates toward zero, so
        // -1..-19 would yield index 0.
        if (col >= cols || pixelX < 0) {
            return -1;
        }
        if (row >= rows || pixelY < 0) {
            return -1;
        }
        byte flag;
        if (currentLevel != 3) {
            // Only the low 8 bits of the short entry are kept.
            flag = (byte) tileMap[2][row * cols + col];
        } else {
            flag = altTiles[2][row * cols + col];
        }
        // Raw values 1 and 7 map to -127 and -125, the same codes setTileFlags turns back into 1
        // and 7.
        switch (flag) {
            case -1:
                flag = 0;
                break;
            case 1:
                flag = -127;
                break;
            case 7:
                flag = -125;
                break;
            case 8:
                flag = 5;
                break;
            case 9:
                flag = 1;
                break;
            case 11:
                flag = -126;
                break;
        }
        return flag;
    }

    /**
     * Writes a block of count rows by rowLen tiles, starting at the tile under (startX, startY).
     * For example, (45, 30) starts at column 2, row 1. Indexes are not bounds-checked. Flags other
     * than those listed leave tiles unchanged.
     */
    static void setTileFlags(int startX, int startY, int count, int rowLen, byte flag) {
        int rowStride = mapCols[2];
        int col = startX / 20;
        int row = startY / 20;
        int base = row * rowStride + col;
        for (int r = 0; r < count; r++) {
            int cur = base;
            for (int c = 0; c < rowLen; c++) {
                if (currentLevel != 3) {
                    // 64 sets bit 0x40, turning an empty tile (-1) into 0 first so the OR starts
                    // from no bits.
                    if (flag == 64) {
                        if (tileMap[2][cur] == -1) {
                            tileMap[2][cur] = 0;
                        }
                        tileMap[2][cur] |= flag;
                    } else if (flag == 0 && tileMap[2][cur] != -1) {
                        tileMap[2][cur] &= -65;
                        if (tileMap[2][cur] == 0) {
                            tileMap[2][cur] = -1;
                        }
                    } else if (flag == -3 && tileMap[2][cur] != -1) {
                        tileMap[2][cur] = -1;
                    } else if (flag == -125 && tileMap[2][cur] != 7) {
                        tileMap[2][cur] = 7;
                    } else if (flag == -127 && tileMap[2][cur] != 1) {
                        tileMap[2][cur] = 1;
                    } else if (flag == -4 && tileMap[2][cur] != -1) {
                        // 126 keeps only bits 1..6, and a tile left with no bits becomes empty.
                        tileMap[2][cur] &= 126;
                        if (tileMap[2][cur] == 0) {
                            tileMap[2][cur] = -1;
                        }
                    }
                } else if (flag == 64) {
                    if (altTiles[2][cur] == -1) {
                        altTiles[2][cur] = 0;
                    }
                    altTiles[2][cur] |= flag;
                } else if (flag == 0 && altTiles[2][cur] != -1) {
                    altTiles[2][cur] &= -65;
                    if (altTiles[2][cur] == 0) {
                        altTiles[2][cur] = -1;
                    }
                } else if (flag == -3 && altTiles[2][cur] != -1) {
                    altTiles[2][cur] = -1;
                } else if (flag == -125 && altTiles[2][cur] != 7) {
                    altTiles[2][cur] = 7;
                } else if (flag == -127 && altTiles[2][cur] != 1) {
                    altTiles[2][cur] = 1;
                } else if (flag == -4 && altTiles[2][cur] != -1) {
                    altTiles[2][cur] &= 126;
                    if (altTiles[2][cur] == 0) {
                        altTiles[2][cur] = -1;
                    }
                }
                cur++;
            }
            base += rowStride;
        }
    }

    // Clears bit 0x40 on every layer-2 tile; tiles left with no flags become empty (-1).
    static void clearTileFlag() {
        int len;
        if (currentLevel != 3) {
            for (len = tileMap[2].length - 1; len >= 0; len--) {
                // Empty tiles are skipped because -1 & -65 would give -65, not empty.
                if (tileMap[2][len] != -1) {
                    tileMap[2][len] &= -65;
                    if (tileMap[2][len] == 0) {
                        tileMap[2][len] = -1;
                    }
                }
            }
            return;
        }
        for (len = altTiles[2].length - 1; len >= 0; len--) {
            if (altTiles[2][len] != -1) {
                altTiles[2][len] &= -65;
                if (altTiles[2][len] == 0) {
                    altTiles[2][len] = -1;
                }
            }
        }
    }

    // Speech bubble with a tail pointing at (x, y); placed below the target when there is no room above.
    private static void drawBubble(Graphics g, int stringID, int x, int y, int height, int style) {
        String text = getTextById(stringID);
        // Long strings get a wider wrap so the bubble stays short, e.g. 40 chars wrap at 120 px
        // and 80 chars at 160 px.
        int wrap = text.length() < 60 ? 120 : 160;
        // Height and width add 6 and 18 px of padding around the text. The width is then raised to
        // at least 40 so the tail, which sits 6 px in from an edge and is 9 px wide, still fits.
        int h = bigFont.measureText(text, wrap) + 2 + 4;
        int w = bigFont.measureWidth(text, wrap) + 2 + 16;

        if  (w < 40) {
            w = 40;
        }

        // Clamp the bubble into [0, 319]. For example, x=300 with w=68 gives left=251, not 266.
        int left = x - (w >> 1);

        if  (left < 0) {
            left = 0;
        } else if (left + w + 1 > 320) {
            left = 320 - w - 1;
        }

        // The 9 px gap leaves room for the tail.
        int top = y - h - 9;
        boolean below = false;

        // No room above row 19: flip below the target and point the tail up. If the bubble fits
        // above but would cross the bottom edge (224), nothing is drawn.
        if  (top < 19) {
            below = true;
            top = y + height + 9 - 30;
        } else if (top + h > 224) {
            return;
        }

        int color = 0x808080;

        if  (style == 0) {
            color = 0xffffff;
        }

        g.setColor(color);
        g.fillRoundRect(left, top, w, h, 5, 5);
        g.setColor(0);
        g.drawRoundRect(left, top, w, h, 5, 5);
        bigFont.setPalette(1);
        bigFont.drawText(g, text, left + (w >> 1), top + (h >> 1) + 2, wrap, 3);

        if  (style == 0) {
            int tailX, cornerX, baseY, tipY;

            // The tail goes on the side facing the screen centre. A bubble centred left of 160
            // hangs its tail right of x; otherwise it hangs left of x, always kept 6 px inside the
            // bubble.
            if  (left + (w >> 1) < 160) {
                tailX = x;
                if  (x < left + 6) {
                    tailX = left + 6;
                }
                cornerX = tailX + 9;
                if  (!below) {
                    baseY = top + h;
                    tipY = top + h + 9;
                } else {
                    baseY = top;
                    tipY = top - 9;
                }
            } else {
                tailX = x;
                if  (x > left + w - 6) {
                    tailX = left + w - 6;
                }
                cornerX = tailX - 9;
                if  (!below) {
                    baseY = top + h;
                    tipY = top + h + 9;
                } else {
                    baseY = top;
                    tipY = top - 9;
                }
            }

            g.setColor(color);
            g.fillTriangle(tailX, baseY, cornerX, baseY, tailX, tipY);
            g.setColor(0);
            g.drawLine(tailX, baseY, tailX, tipY);
            g.drawLine(cornerX, baseY, tailX, tipY);
        }
    }

    // Dialog band with an optional actor portrait (actorIndex -1 means none).
    private static void drawDialogTitle(Graphics g, int stringID, int actorIndex, int frame) {
        // No dialog in state 8, or in state 7 with sub state 4.
        if  (gameState == 8) {
            return;
        }
        if  (gameState == 7 && subState == 4) {
            return;
        }

        g.setClip(0, 0, 320, 224);

        String text = getTextById(stringID);
        // The band is centred on row 124 and is text height/2 + 10 high on each side. Text starts
        // at x=49 to clear a portrait, or at x=30 without one.
        int halfHeight = textFont.measureText(text, 260) / 2 + 10;
        int textX = 49;

        if  (actorIndex == -1) {
            textX = 30;
            halfHeight = textFont.measureText(text, 260) / 2 + 10;
        }

        drawDivider(g, 124, halfHeight, true);

        if  (actorIndex > -1) {
            // frame is 1-based; the sprite call takes frame - 1.
            Actor.sprites[actorIndex].animator.drawFrame(g, frame - 1, true, 24, 121, 0, 0, 0);
        }

        textFont.setPalette(0);

        try {
            textFont.drawText(g, text, textX, 121, 260, 6);
        } catch (Exception e) { }

        // The marker sits 10 px above the band's lower edge (124 + halfHeight).
        sprites[12].drawFrame(g, 76, true, 310, halfHeight + 112 + 2, 0, 0, 0);
    }

    private static void drawGauge(Graphics g) {
        int frame = 0;
        int anim;

        // Phases by aimTimer: below 80 the needle sweeps 3 degrees per call; 80..89 shows anim 43
        // with every fourth tick one frame ahead; 90..94 holds it. From 95 on, everything resets
        // to timer 60, angle 30 and aimState 2.
        if  (animFrame2 < 80) {
            anim = 0;
            // (angle - 20) / 20: angle 33 gives frame 0, angle 60 gives frame 2.
            frame = ((animTimer += 3) - 30 + 10) / 20;
        } else if (animFrame2 < 90) {
            anim = 43;
            frame = (animTimer - 30 + 10) / 10 + animFrame2 % 4 / 3;
        } else if (animFrame2 < 95) {
            anim = 43;
            frame = (animTimer - 30 + 10) / 10;
        } else {
            sprites[8].reset();
            animFrame2 = 60;
            anim = 0;
            animTimer = 30;
            aimState = 2;
        }

        // The clip keeps the gauge inside rows 125..194.
        g.setClip(0, 125, 320, 70);
        sprites[8].drawFrame(g, anim, frame, 160, 184, 0, 0, 0);

        if  (animFrame2 < 80) {
            int bounds[] = new int[4];

            sprites[8].getFrameBounds(bounds, anim, frame, false);
            g.setColor(0x00ff00);

            int x = 160 + bounds[0];
            // The line starts at the frame's bounds origin. The sine term is negated because
            // screen y grows downward.
            int y = 184 + bounds[1];

            // aim line of length 50; trig values are 8.8 fixed point
            g.drawLine(x, y, x + (getTrig(animTimer, true) * 50 >> 8), y + (-getTrig(animTimer, false) * 50 >> 8));
        }
    }

    static void drawBar(Graphics g, int x, int y, int length, int value, int vertical) {
        g.setClip(0, 0, 320, 224);

        // Cap at length - 1 so the fill stays inside the 1 px outline. Vertical bars fill upward
        // from the bottom and horizontal bars fill rightward; both are centred on the given x or
        // y.
        if  (value > length - 1) {
            value = length - 1;
        }

        if  (vertical == 1) {
            g.setColor(0x0000ff);
            g.drawRect(x, y - length / 2, 5, length);
            g.setColor(0xff0000);
            g.fillRect(x + 1, y + length / 2 - value, 4, value);
            return;
        }

        g.setColor(0x0000ff);
        g.drawRect(x - length / 2, y, length, 5);
        g.setColor(0xff0000);
        g.fillRect(x - length / 2 + 1, y + 1, value, 4);
    }

    // Twelve-segment meter drawn from sprite modules 135..146 over the frame module 147.
    private static void drawSegmentRing(Graphics g, int x, int y, int max, int value) {
        g.setClip(0, 0, 320, 224);
        sprites[12].drawModule(g, 147, x, y, 0, 0, 0);

        for(int i = 0; i < 12; i++) {
            // Lit segments = value*12/max, filled from index 11 down. For example, max 100 and
            // value 50 lights 6 segments (i = 6..11). Values at or above max light all 12, and
            // value 0 also draws all 12. max must not be 0 unless value is 0.
            if  (value * 12 / max > 11 - i || value == 0) {
                sprites[12].drawModule(g, i + 135, x, y, 0, 0, 0);
            }
        }
    }

    private static void drawDivider(Graphics g, int centerY, int halfHeight, boolean framed) {
        // Translucent body, then for each edge a 5 px white strip, 3 px grey inside it and a 1 px
        // darker centre line.
        fillPatternRect(g, 0, centerY - halfHeight, 320, halfHeight << 1, 0x99ffffff);
        g.setColor(0xffffff);
        g.fillRect(0, centerY - halfHeight - 5, 320, 5);
        g.fillRect(0, centerY + halfHeight, 320, 5);
        g.setColor(0xa9a9a9);
        g.fillRect(0, centerY - halfHeight - 4, 320, 3);
        g.fillRect(0, centerY + halfHeight + 1, 320, 3);
        g.setColor(0x8b8b8b);
        g.drawLine(0, centerY - halfHeight - 3, 320, centerY - halfHeight - 3);
        g.drawLine(0, centerY + halfHeight + 2, 320, centerY + halfHeight + 2);
    }

    // Message that slides up from the bottom edge; step counts down from 7 to 0.
    private static void drawLabelBar(Graphics g, int stringID, int step, int unused) {
        String text = getTextById(stringID);
        // Revealed height grows from 0 at step 7 to full at step 0. For example, text height 20 at
        // step 3 gives 4*26/7 = 14 px. The clip cuts the text to the revealed part.
        int h = (7 - step) * (textFont.measureText(text, 320) + 6) / 7;

        fillGradient(g, 0, 224 - h, 320, h, 0x99007800, 0x99000000);
        g.setClip(0, 224 - h, 320, h);
        g.setColor(0xffffff);
        g.drawLine(0, 224 - h, 320, 224 - h);
        textFont.drawText(g, text, 160, 224 - h + 3, 320, 17);
        g.setClip(0, 0, 320, 224);
    }

    // Fills with the per-channel average of two ARGB colours.
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2) {
        // Alpha uses >>> so the top byte is not sign-extended. + binds tighter than >> and <<, so
        // each channel is (a + b) >> 1. For example, 0x99007800 and 0x99000000 give 0x99003c00.
        fillPatternRect(g, x, y, w, h,
                (color1 >>> 24) + (color2 >>> 24) >> 1 << 24 | (color1 >> 16 & 0xff) + (color2 >> 16 & 0xff) >> 1 << 16
                | (color1 >> 8 & 0xff) + (color2 >> 8 & 0xff) >> 1 << 8 | (color1 & 0xff) + (color2 & 0xff) >> 1);
    }

    // Tiles a 16x16 ARGB image over the area to get alpha blending.
    static void fillPatternRect(Graphics g, int x, int y, int w, int h, int argb) {
        // Skips areas that lie wholly off screen.
        if  (x < 320 && y < 224 && x + w > 0 && y + h > 0) {
            // The 256-entry tile (16x16) is refilled only when the colour changes; tileColors must
            // hold at least 256 ints.
            if  (titleColor != argb) {
                for(int i = 0; i < 256; i++) {
                    tileColors[i] = argb;
                    titleColor = argb;
                }
            }

            // One extra column and row cover the remainder and the clip trims the overflow. For
            // example, w=40 draws 3 tiles (48 px) clipped to 40.
            int cols = (w >> 4) + 1;
            int rows = (h >> 4) + 1;
            int tx = x;
            int ty = y;

            g.setClip(x, y, w, h);
            tileImage = Image.createRGBImage(tileColors, 16, 16, true);

            for(int row = 0; row < rows; row++) {
                for(int col = 0; col < cols; col++) {
                    g.drawImage(tileImage, tx, ty, 0);
                    tx += 16;
                }
                tx = x;
                ty += 16;
            }

            g.setClip(0, 0, 320, 224);
        }
    }

    private static void fillStripedRect(Graphics g, int x, int y, int w, int h, int bgColor, int stripeHeight, int gap, int stripeColor, int unused) {
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        g.setColor(stripeColor);

        // Each stripe starts stripeHeight + gap below the last. With gap >= h only one stripe, at
        // the top, is drawn.
        int step = stripeHeight + gap;

        for(int i = 0; i < h; i += step) {
            g.fillRect(x, y + i, w, stripeHeight);
        }
    }

    static boolean hasFlag(int mask) {
        if  ((cheatFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void resetCodeInput() {
        codeInput = 0;
        // codeLimit becomes 1000, so codes keep their last four digits.
        codeLimit = 1;

        for(int i = 1; i < 4; i++) {
            codeLimit *= 10;
        }
    }

    // Digit keys append to a four-digit code; key 17 confirms it.
    private static void updateMenuInput() {
        // codeLimit stays 0 until resetCodeInput runs, which keeps input off until then.
        if  (codeLimit == 0) {
            return;
        }
        if  (isKeyDown(6)) {
            // Keys 6..15 enter digits 0..9, at most one per call. For example, 1234 followed by 5
            // becomes 2345.
            codeInput = codeInput % codeLimit * 10;
            return;
        }
        if  (isKeyDown(7)) {
            codeInput = codeInput % codeLimit * 10 + 1;
            return;
        }
        if  (isKeyDown(8)) {
            codeInput = codeInput % codeLimit * 10 + 2;
            return;
        }
        if  (isKeyDown(9)) {
            codeInput = codeInput % codeLimit * 10 + 3;
            return;
        }
        if  (isKeyDown(10)) {
            codeInput = codeInput % codeLimit * 10 + 4;
            return;
        }
        if  (isKeyDown(11)) {
            codeInput = codeInput % codeLimit * 10 + 5;
            return;
        }
        if  (isKeyDown(12)) {
            codeInput = codeInput % codeLimit * 10 + 6;
            return;
        }
        if  (isKeyDown(13)) {
            codeInput = codeInput % codeLimit * 10 + 7;
            return;
        }
        if  (isKeyDown(14)) {
            codeInput = codeInput % codeLimit * 10 + 8;
            return;
        }
        if  (isKeyDown(15)) {
            codeInput = codeInput % codeLimit * 10 + 9;
            return;
        }
        if  (isKeyDown(17)) {
            // Codes are matched as four-digit values. codeInput is cleared after confirm whether
            // or not it matched.
            switch(codeInput) {
                case 1133:
                    cheatFlags ^= 8;
                    break;
                case 1379:
                    if  (gameState == 7) {
                        cheatToggle = !cheatToggle;
                        if  (Actor.player.mode == 0) {
                            Actor.player.mode = 1;
                        }
                        Actor.player.counters[1][0] = 99;
                        Actor.player.counters[1][1] = 320;
                        Actor.player.counters[5][0] = 99;
                        Actor.player.counters[5][1] = 320;
                        Actor.player.counters[6][0] = 99;
                        Actor.player.counters[6][1] = 320;
                        Actor.player.counters[9][0] = 1;
                        Actor.player.counters[8][0] = 9;
                    }
                    break;
                case 1937:
                    cheatFlags ^= 0x20;
                    unlockFlags |= 1;
                    if  (gameState == 3) {
                        loadScreenData();
                    }
                    break;
                case 3311:
                    cheatFlags ^= 4;
                    break;
                case 7799:
                    unlockFlags ^= 0x10;
                    break;
                default:
                    break;
            }
            codeInput = 0;
        }
    }

    private void logTiming(String name, long value) {
        // The cast keeps only the low 32 bits. entryNames and entryValues must have room at
        // entryIndex.
        int intValue = (int) value;

        entryNames[bonusTimer] = name;
        entryValues[bonusTimer] = intValue;
        bonusTimer++;
    }

    private static void drawIcon(Sprite sprite, int kind) {
        // Only kinds 1, 2, 5 and 6 use module kind + 8; kind 7 reuses module 10, the same as kind
        // 2. The y offset follows the shake.
        if  (kind != 1 && kind != 2 && kind != 5 && kind != 6) {
            if  (kind == 7) {
                sprite.drawModule(screenGraphics, 10, 185, Math.abs(bobOffset) + 5, 0, 0, 0);
            }
            return;
        }
        sprite.drawModule(screenGraphics, kind + 8, 185, Math.abs(bobOffset) + 5, 0, 0, 0);
    }

    private static void drawStatusIcon(Sprite sprite, int slot) {
        if  (timeLimit == 0 && (slot == 5 || slot == 6 || slot == 7)) {
            drawNumber(sprite, 198, 20, Actor.player.counters[slot][0], 2, false);
        }
    }

    // Two-digit number from digit modules 31..40, left-padded with zeros.
    private static void drawNumber(Sprite sprite, int x, int y, int value, int digits, boolean unused) {
        String s = Integer.toString(value);
        int length = s.length();
        // Always two digits whatever digits says. For example, 7 is drawn as modules 31 and 38
        // ("07"), and values of 100 or more show only their first two digits.
        int pad = 2 > length ? 2 - length : 0;

        for(int i = 0; i < 2; i++) {
            int charIndex = i - pad;

            if  (charIndex < 0) {
                sprite.drawModule(screenGraphics, 31, x + 7 * i, y + Math.abs(bobOffset), 0, 0, 0);
            } else {
                int digit = s.charAt(charIndex) - 48;
                sprite.drawModule(screenGraphics, digit + 31, x + i * 7, y + Math.abs(bobOffset), 0, 0, 0);
            }
        }
    }

    // String id 182 leaves a soft key label empty.
    private static void drawSoftKeys(int leftID, int rightID, int fontType) {
        // Soft keys are hidden in state 7 during event 29.
        if  (gameState == 7 && nextScreen == 29) {
            return;
        }

        Sprite font;

        if  (fontType == 1) {
            font = textFont;
        } else {
            font = textFont2;
        }

        screenGraphics.setClip(0, 0, 320, 224);
        font.setPalette(0);

        if  (leftID != 182) {
            String text = getTextById(leftID);
            font.drawTextAnchored(screenGraphics, text, 30, 220, 33);
        }
        if  (rightID != 182) {
            String text = getTextById(rightID);
            font.drawTextAnchored(screenGraphics, text, 295, 220, 40);
        }
    }

    private static void drawPage() {
        int category = levelStringBase(currentLevel);

        screenGraphics.setClip(0, 0, 320, 224);
        screenGraphics.setColor(0x71212);
        screenGraphics.fillRect(0, 0, 320, 224);
        textFont.setPalette(0);

        // Braces become spaces and the first double space is collapsed. The title is the text
        // before '~', so string 224 + currentLevel must contain '~'.
        String title = getTextById(224 + currentLevel).replace('{', ' ').replace('}', ' ');

        if  (title.indexOf("  ") > -1) {
            title = title.substring(0, title.indexOf("  ")) + title.substring(title.indexOf("  ") + 1, title.length());
        }

        textFont.drawTextAnchored(screenGraphics, title.substring(0, title.indexOf("~")).trim(), 22, 10, 6);
        textFont.drawTextAnchored(screenGraphics, getTextById(category + 237), 298, 10, 10);
        textFont.drawText(screenGraphics, getTextById(category + 158), 2, 148, 155, 20);

        screenGraphics.setColor(0xe2222);
        screenGraphics.fillRect(0, 20, 320, 1);
        fillStripedRect(screenGraphics, 0, 141, 320, 5, 0xe2222, 1, 4, 0x154a4a, 0);
        fillStripedRect(screenGraphics, 0, 208, 320, 16, 0x91414, 8, 7, 0xe2222, 0);
        needsRedraw = false;
    }

    private static void drawMenuBackground() {
        if  (subState != 4) {
            sprites[13].drawModule(screenGraphics, 111, 0, 4, 0, 0, 0);
        }
        // Averaging with opaque black gives 0xa1000000, which darkens whatever was drawn before.
        fillGradient(screenGraphics, 0, 0, 320, 224, 0x44000000, 0xff000000);
        fillStripedRect(screenGraphics, 0, 208, 320, 16, 0x91414, 8, 7, 0xe2222, 0);
    }

	private void drawPauseOverlay() {
		screenGraphics.setClip(0, 0, 320, 224);
		drawMenuBackground();

		switch(screenType) {
			case 0: {
				menuTick++;

				int row = 0;
				// Up to 8 rows of 20 px are centred on row 142. For example, listTotal 5 gives
				// y=92.
				int y = 142 - Math.min(listTotal, 8)*20/2;

				for(int i = scrollOffset; i < listCount; i++) {
					// Entries with a nonzero tile state are skipped and do not use up a visible
					// row.
					if  (getTileState(baseRow+i, 4) != 0)
						continue;

					// Rows step 10 px left as they go down, so the list slants.
					int x = 160 + ((listCount-1)*10 >> 1) - row*10, _y = y-22+row*20;
					int stringID = getEntryTextId(baseRow+i);
					String text = getTextById(stringID);

					if  (stringID == 211)
						text += ' '+getTextById(useAltLabels ? (leftSlotFilled ? 193 : 194) : (((flagBytes[53] == 0) ? 193 : 194)));
					else if (stringID == 212) {
						text += ' '+getTextById(useAltLabels ? (canPlayAudio ? 193 : 194) : (((flagBytes[54] == 0) ? 193 : 194)));
					}
					else if (stringID == 213) {
						text += ' '+getTextById(((flagBytes[51] == 0) ? 193 : 194));
					}
					else if (stringID == 214) {
						text += ' '+getTextById(((flagBytes[52] == 0) ? 193 : 194));
					}

					if  (listTotal > 1) {
						// Intro: entry i starts animation 13 i ticks late, then idles on 14. The
						// cursor animation (16 while actionState > 0) starts only after every
						// intro has finished.
						if  (menuTick-1 < listCount+sprites[5].getFrameCount(13)) {
							if  (menuTick-1 < i+sprites[5].getFrameCount(13)) {
								int frame = menuTick-i-1;

								if  (frame >= 0) {
									sprites[5].drawFrame(screenGraphics, 13, frame, x, _y, 0, 0, 0);
								}
							}
							else {
								sprites[5].paintFrame(screenGraphics, 14, false, x, _y, 0, true);
							}
						}
						else {
							if  (row == cursorPos) {
								if  (actionState > 0) {
									sprites[5].paintFrame(screenGraphics, 16, false, x, _y, 0, true);
								} else {
									sprites[5].paintFrame(screenGraphics, 15, false, x, _y, 0, true);
								}
							} else {
								sprites[5].paintFrame(screenGraphics, 14, false, x, _y, 0, true);
							}
						}
					}

					// An entry's text appears once its own intro has ended.
					if  (menuTick >= i+sprites[5].getFrameCount(13)) {
						if  (row == cursorPos) {
							byte offsets[] = { 0, 0, -1, -1 }, offsetY[] = { 0, 0, -1, -1 };
							// currentFrames[15] must be 0..3 to index the nudge tables.
							int index = sprites[5].currentFrames[15];

							textFont2.drawText(screenGraphics, ""+text, x+68+offsets[index], _y+offsetY[index], 290, 10);
						} else {
							textFont2.drawText(screenGraphics, ""+text, x+68, _y, 290, 10);
						}
					}

					row++;
					if  (row >= 8) {
						break;
					}
				}

				screenGraphics.setColor(0xff0000);

				if  (scrollOffset > 0) {
					screenGraphics.fillTriangle(157, y-6, 163, y-6, 160, y-6-6);
				}
				// The down arrow shows while entries remain past the 8 visible rows.
				if  (scrollOffset < listCount-8) {
					screenGraphics.fillTriangle(157, y+173, 163, y+173, 160, y+173+6);
				}
				break;
			}
			case 4:
				drawFrame();
				break;
			case 7: {
				menuTick++;

				int j = 0;
				int y = 82 - Math.min(listTotal, 8)*20/2;

				String title = getTextById(getEntryTextId(baseRow));

				// The title band is titleHeight + 4 tall with a single 1 px stripe on top, since the
				// gap equals the height.
				int titleHeight = textFont2.measureText(title, 290), titleY = y-22, bandTop = titleY-titleHeight/2-2;

				fillStripedRect(screenGraphics, 0, bandTop, 320, titleHeight+4, 0x71212, 1, titleHeight+4, 0xd1e1e, 0);

				textFont2.drawText(screenGraphics, ""+title, 160, titleY, 290, 3);

				// The two options (184, 185) start 23 px below the title band and are spaced 23 px
				// apart.
				y += titleHeight+4+23;

				for(int i = 0; i < 2; i++) {
					int x = 160 - j*10;

					if  (j == cursorPos) {
						if  (actionState > 0) {
							sprites[5].paintFrame(screenGraphics, 16, false, x, y-22+j*23, 0, true);
						} else {
							sprites[5].paintFrame(screenGraphics, 15, false, x, y-22+j*23, 0, true);
						}
					} else {
						sprites[5].paintFrame(screenGraphics, 14, true, x, y-22+j*23, 0, true);
					}

					if  (j == cursorPos) {
						byte offsets[] = { 0, 0, -1, -1 }, offsetY[] = { 0, 0, -1, -1 };
						int index = sprites[5].currentFrames[15];

						textFont2.drawText(screenGraphics, getTextById(((i == 0) ? 184 : 185)), x+68+offsets[index], y-22+j*23+offsetY[index], 290, 10);
					} else {
						textFont2.drawText(screenGraphics, getTextById(((i == 0) ? 184 : 185)), x+68, y-22+j*23, 290, 10);
					}

					j++;
				}

				// cellData holds 8 bytes per row. Byte 3 packs the left soft key slot in its high
				// nibble and the right one in its low nibble.
				byte keys = cellData[(baseRow<<3)+3];

				drawSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0x0f), 2);
				return;
			}
			default:
				break;
		}

		// + binds before <<, so this reads row baseRow + selectedIndex.
		byte keys = cellData[(baseRow+selectedIndex<<3)+3];

		drawSoftKeys(softKeyTextId((keys & 0xf0) >> 4), softKeyTextId(keys & 0x0f), 2);
	}

	static void saveRecord() {
		try {
			RecordStore record = RecordStore.openRecordStore("/SC5.save", true);
			if (record.getNumRecords() == 0)
				record.addRecord(flagBytes, 0, flagBytes.length);
			else
				record.setRecord(1, flagBytes, 0, flagBytes.length);
			record.closeRecordStore();
		} catch (Throwable e) {
		}
	}

	static void resetState() {
		introDone  = false;
		dropCount    = 0;
		alarmsLeft    = 5;
		chaseSpeed     = 2;
	}

	static void setAlertLevel(int record) {
		if (record > bestScore)
			bestScore = record;
	}

	static boolean isTimerRunning() {
		return dropCount > 0;
	}

	static boolean isTimerFull() {
		return dropCount >= '\u0050';
	}

	static void refreshAlarm() {
		chargeStep = '\u0018';
		if (dropCount < '\u0050') {
			dropCount += chargeStep;
			if (dropCount > '\u0050') dropCount = '\u0050';
		}
		if (!introDone && dropCount >= '\u0050') {
			introDone = true;
			addScore(4);
			stopMusic();
			playSoundEffect(1, 10, 1, false);
			highlight[2] = 0;
			highlight[3] = 1;
		}
	}

	static void raiseAlarm() {
		if (!introDone) {
			introDone = true;
			addScore(4);
			stopMusic();
			highlight[2] = 0;
			highlight[3] = 1;
		}
		dropCount = '\u0050' + 1;
	}

	static void clearPhaseWait() {
		if (chaseSpeed == '\u0002') chaseSpeed = 0;
	}

	static void setMusicEnabled(boolean val) {
		if (val && isTimerFull() && Actor.countTargets(0) != 0) return;
		confirmed = val;
	}

	static void setAmmoCounted(boolean val) {
		ammoCounted = val;
	}

	static void toggleAmmoCount(boolean val) {
		ammoToggled = val;
	}

	static boolean isAnyOverlayOpen() {
		return (confirmed | ammoCounted | ammoToggled);
	}

	private static void drawMessageBox(Graphics g) {
		g.setClip(0, 0, 320, 224);
		textFont2.setLineSpacing(6);

		// Compute total dialog height from all options
		int totalHeight = 0;
		if (flagList[4] == 1) {
			totalHeight = 68;
		} else {
			for (int i = 0; i < flagList[4]; i++) {
				int idx = flagList[i + 1] >> 16 & 0xFFFF;
				String line = buildText(idx);
				int colon = line.indexOf("}");
				String txt = line.substring(colon + 1).trim();
				totalHeight += textFont2.measureText(txt, 240) + 6;
			}
			totalHeight += 6;
			if (totalHeight < 68) totalHeight = 68;
		}
		fillGradient(g, 0, 224 - totalHeight, 320, totalHeight, 0xFF0E2222, 0xFF091414);
		g.setColor(0xFFFFFF);
		g.drawLine(0, 224 - totalHeight, 320, 224 - totalHeight);

		if (dialogOpen2 && bottomPanel != 0 && flagList[4] > 0) {
			int eyeTexId = bottomPanel >> 16 & 0xFFFF;
			int eyeFrame = bottomPanel & 0xFFFF;
			if (eyeTexId != 0 && sprites[eyeTexId] != null && flagList[4] == 1) {
				sprites[eyeTexId].drawFrame(g, eyeFrame, false, 320, 224, 0, 0, 0);
			}
			textFont2.setPalette(bottomColor);
			if (flagList[4] == 1) {
				// Single entry: wrapped body text
				String raw = buildText(flagList[1] >> 16 & 0xFFFF);
				textFont2.drawTextLines(g, raw, 10, 222 - (totalHeight + 8) / 2, 230, bodyColor, 3, hintColor, 6);
				if (battleState == 2) sprites[12].drawFrame(g, 76, true, 123, 215, 0, 17, 0);
			} else {
				// Multi-option vertical list, each entry split at "}"
				int yA = 6;
				int boxTop = 226 - totalHeight;
				int hlBoxH = 0, hlBoxW = 0;
				int hlY = 0;
				for (int i = 0; i < flagList[4]; i++) {
					int idx = flagList[i + 1] >> 16 & 0xFFFF;
					String line = buildText(idx);
					int colon = line.indexOf("}");
					textFont2.drawText(g, line.substring(0, colon + 1), 30,
						boxTop + yA, 240, 24);
					String txt = line.substring(colon + 1).trim();
					textFont2.drawText(g, txt, 35, boxTop + yA, 240, 20);
					int txtH = textFont2.measureText(txt, 240);
					int txtW = textFont2.measureWidth(txt, 240) + 15;
					if (i == doorIndex) {
						hlY = yA - 3;
						hlBoxW = txtW + 6;
						hlBoxH = txtH + 6 - 3;
						// Marker beside the selected option
						sprites[5].drawFrame(screenGraphics, 9, true, 3, boxTop + 4 + yA, 0, 0, 0);
					}
					yA += txtH + 6;
				}
				// Pulsing highlight box around the selected option
				if (highlight[0] < 56 || highlight[0] > 94) highlight[1] = -highlight[1];
				highlight[0] -= highlight[1] * 6;
				int val = 255 * highlight[0] / 100;
				g.setColor(val << 8);
				g.drawRect(16, boxTop + hlY, hlBoxW, hlBoxH);
			}
			if (battleState == 1) {
				fillPatternRect(g, 0, 224 - totalHeight, 320, 224, 0xAA000000);
				g.setClip(0, 0, 320, 224);
			}
		}

		// Header box at the top of the screen
		if (firstFrame != 0) {
			int headTexId = firstFrame >> 16 & 0xFFFF;
			int headFrame = firstFrame & 0xFFFF;
			fillGradient(g, 0, 0, 320, 64, 0xFF091414, 0xFF0E2222);
			g.setColor(0xFFFFFF);
			g.drawLine(0, 64, 320, 64);
			if (headTexId != 0 && sprites[headTexId] != null)
				sprites[headTexId].drawFrame(g, headFrame, false, 0, 64, 1, 0, 0);
			textFont2.setPalette(platformSpeed);
			if (battleState != 0 && dialogOpen2) {
				String head = buildText(flagList[0] >> 16 & 0xFFFF);
				textFont2.drawTextLines(g, head, 55, 28, 230, platformX, 3, accentColor, 6);
				if (battleState == 1) sprites[12].drawFrame(g, 76, true, 308, 55, 0, 17, 0);
				else if (battleState == 2 && flagList[4] == 1) {
					fillPatternRect(g, 0, 0, 320, 64, 0xAA000000);
					g.setClip(0, 0, 320, 224);
				}
			}
		}
		if (hasMap) drawSoftKeys(182, 187, 1);
	}

	// Packs an icon's sprite index (high 16 bits) and frame (low 16 bits)
	private static int getIconCoords(int type) {
		int texId, frame;
		switch (type) {
			case 0:  texId = 18; frame = 6; break;
			case 1:  texId = 18; frame = 5; break;
			case 2:  texId = 87; frame = 0; break;
			case 3:  texId = 20; frame = 0; break;
			case 5:  texId = 88; frame = 0; break;
			case 6:  texId = 89; frame = 0; break;
			case 7:  texId = 83; frame = 0; break;
			case 8:  texId = 86; frame = 0; break;
			case 9:  texId = 18; frame = 2; break;
			case 10:
				if (flagBytes[49] != 1) { texId = 20; frame = 0; break; }
			default: texId = 0;  frame = 1; break;
			case 11: texId = 85; frame = 0; break;
			case 12: texId = 84; frame = 0; break;
		}
		return frame & 0xFFFF | (texId & 0xFFFF) << 16;
	}

	private static void clearStatCounters() {
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 2; j++) {
				levelStats[i][j] = 0;
			}
		}
	}

	static void addScore(int statIndex) {
		switch (statIndex) {
			case 8:
				levelStats[8][0]++;
				break;
			case 9:
				elapsedMillis = 0L;
				levelStats[9][0] = 0;
				break;
			case 11: // end of level: tally actors and finalize counters
				for (int i = 0; i < Actor.sprites.length; i++) {
					Actor actor = Actor.sprites[i];
					if (actor.state == 9 && actor.isStunned()) {
						levelStats[0][0]++;
					} else if (actor.state == 84 && actor.phase == 0) {
						levelStats[5][0]++;
					} else if (actor.state == 46) {
						levelStats[10][0]++;
					}
				}
				levelStats[9][0] = (int)(elapsedMillis / 1000L);
				levelStats[1][0] -= (levelStats[2][0] + levelStats[3][0]);
				levelStats[4][0] -= levelStatOffsets[currentLevel];
				if (levelStats[4][0] < 0) levelStats[4][0] = 0;
				break;
			default:
				levelStats[statIndex][1]++;
		}
	}

	static void commitStats() {
		for (int i = 0; i < 11; i++) {
			levelStats[i][0] += levelStats[i][1];
			levelStats[i][1] = 0;
		}
	}

	static void clearFrameStats() {
		for (int i = 0; i < 11; i++) {
			levelStats[i][1] = 0;
		}
	}

	private boolean isGridSolved() {
		boolean ok = false;
		for (int r = 0; r < 3; r++) {
			int sum = Math.abs(collisionGrid[r][0]) + Math.abs(collisionGrid[r][1]) + Math.abs(collisionGrid[r][2]);
			if (sum == 15) ok = true; else { ok = false; break; }
		}
		if (ok) {
			for (int c = 0; c < 3; c++) {
				int sum = Math.abs(collisionGrid[0][c]) + Math.abs(collisionGrid[1][c]) + Math.abs(collisionGrid[2][c]);
				if (sum == 15) { ok = true; } else { ok = false; break; }
			}
		}
		return ok;
	}

	private int findNextFree(int start, int stop) {
		for (int i = start; (i = i < buttonStates.length - 1 ? i + 1 : 0) != stop; ) {
			if (!buttonStates[i]) return i;
		}
		return -1;
	}

	private int findPrevFree(int start, int stop) {
		for (int i = start; (i = i > 0 ? i - 1 : buttonStates.length - 1) != stop; ) {
			if (!buttonStates[i]) return i;
		}
		return -1;
	}

	private void placeCursorValue() {
		if (!buttonStates[cursorIndex] && collisionGrid[cursorCol][cursorCol2] >= 0) {
			if (collisionGrid[cursorCol][cursorCol2] > 0) {
				buttonStates[collisionGrid[cursorCol][cursorCol2] - 1] = false;
			}
			buttonStates[cursorIndex] = true;
			collisionGrid[cursorCol][cursorCol2] = cursorIndex + 1;
			selectStep = 0;
			if (cursorIndex == firstEmpty) firstEmpty = findNextFree(cursorIndex, cursorIndex);
		}
		if (isGridSolved()) {
			lavaLevel = 2;
		}
	}

	private void drawPuzzleScreen(Graphics g, boolean isEdit) {
		// Background: dark border strip at top and bottom
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 224);
		fillGradient(g, 0, 0, 320, 33, 0xFF0E2222, 0xFF091414);
		fillGradient(g, 0, 224 - 48, 320, 48, 0xFF091414, 0xFF0E2222);
		g.setColor(0x154A4A);
		g.drawLine(0, 33, 320, 33);
		g.drawLine(0, 224 - 48, 320, 224 - 48);
		textFont2.setPalette(0);

		StringBuffer sb_ = new StringBuffer();
		String pHdr = sb_.append(lookupString(173)).append(" ").append(pieceCount).append(" ")
						.append(lookupString(174)).toString();
		Sprite spr = sprites[75];

		if (isEdit) {
			String editTitle = lookupString(171);
			textFont2.drawText(g, editTitle, 160, 16, 300, 3);
			// Row of the pieces not yet placed, centered
			int x;
			int cursorX = x = (320 - (pieceCount - 1 << 5)) / 2;
			for (int i = 0; i < 9; i++) {
				if (!buttonStates[i]) {
					if (i == cursorIndex) cursorX = x;
					spr.drawFrame(g, i + 3, true, x, 204, 0, 0, 0);
					x += 32;
				}
			}
			if (1 == selectStep) {
				spr.drawFrame(g, 13, true, cursorX, 204, 0, 0, 0);
			}
		} else {
			textFont2.drawText(g, pHdr, 160, 190, 300, 3);

			String matchHint = lookupString(175);
			if (bonusCount == 0) matchHint += "--";
			textFont2.drawTextAnchored(g, matchHint, 160 - (bonusCount * 15) / 2, 207, 17);

			Sprite cursorSpr = sprites[13];
			int hintW = textFont2.measureWidth(matchHint, 320) + 10;
			for (int i = 0; i < bonusCount; i++) {
				cursorSpr.drawFrame(screenGraphics, 19, 160 - (bonusCount * 15) / 2 + hintW / 2 + i * 15, 207, 0, 0, 0);
			}
		}

		spr.drawFrame(g, 0, true, 67, 34, 0, 0, 0);
	}

	static void startPuzzle(int level, int cols) {
		fadeLevel = level;
		pieceCount = cols;
		lavaLevel = 0;
		requestMusic(3, -1, true);
	}

	static void setScreen(int screen) {
		if (exitCode != screen) {
			switch (screen) {
				case 1:
					queueCommand(21, 0, 0, 0, 0, 0, 2, 2);
					animY = 110;
					deaths = 1;
					ammoReserve = 150;
					break;
				case 4: // off-screen image for this screen
					sketchReady = false;
					sketchImage = Image.createImage(160, 90);
					inventoryGraphics = sketchImage.getGraphics();
					sketchPixels = new int[14400]; // 160×90 pixels
					inventoryGraphics.setColor(0x000000);
					inventoryGraphics.fillRect(0, 0, 160, 90);
					sketchWidth = 0;
					sketchHeight = 0;
					sketchPhase = 0;
					break;
				default:
					break;
			}
			sketchRow = exitCode;
			exitCode = screen;
		}
	}

	static void releaseSketch() {
		inventoryGraphics = null;
		sketchImage = null;
		sketchPixels = null;
	}

	static void markSketchDone() {
		sketchPhase = 3;
	}

	private static int getRecordRank(int levelIdx, int rowIdx) {
		return flagBytes[0 + levelIdx * 5 + rowIdx];
	}

	private static void drawRank(Graphics g, int id, int x, int y, boolean pulse) {
		if (id == 0) return;
		if (pulse) id += 3;
		sprites[5].drawFrame(g, id + 26 - 1, true, x, y, 0, 0, 0);
	}

	// Formats a number with "," as thousands separator
	private static String formatNumber(int value, boolean always2) {
		if (numberBuffer == null) numberBuffer = new StringBuffer();
		numberBuffer.setLength(0);
		String prefix = "", sep = ",", suffix = "";
		if (value < 0) {
			value = Math.abs(value);
			numberBuffer.append("-" + prefix);
		} else {
			numberBuffer.append(prefix);
		}
		String s = "" + value;
		if (s.length() > 3) {
			int j = 0;
			if (s.length() > 6) {
				j = s.length() - 6;
				numberBuffer.append(s.substring(0, j) + sep);
			}
			if (s.length() > 3) {
				numberBuffer.append(s.substring(j, s.length() - 3));
				j = s.length() - 3;
			}
			if (j < s.length()) numberBuffer.append(sep + s.substring(j, s.length()));
		} else {
			numberBuffer.append(value);
		}
		numberBuffer.append(suffix);
		return numberBuffer.toString();
	}

	// Draws an RGB block clipped to the 320x224 screen; pixel data is read from index 0
	public static void drawRgb(Graphics g, int[] data, int offset, int scanline, int x, int y, int width, int height, boolean alpha) {
		if (x < 0 || y < 0 || width > 320 - x || height > 224 - y) {
			int px = x, py = y;
			if (x < 0) { width += x; x = 0; }
			if (x + width > 320) width = 320 - x;
			if (y < 0) { height += y; y = 0; }
			if (y + height > 224) height = 224 - y;
			if (width <= 0 || height <= 0) return;
			// Adjust data offset for clipped pixels
			int dataOffset = 0 + ((y - py) * scanline + (x - px));
			if (dataOffset < data.length && dataOffset >= 0) {
				g.drawRGB(data, dataOffset, scanline, x, y, width, height, alpha);
			}
			return;
		}
		g.drawRGB(data, 0, scanline, x, y, width, height, alpha);
	}

	public final void sizeChanged(int w, int h) {
	}

	private void enterFullScreen() {
		if (activeDisplay != null && activeDisplay.getCurrent() != this)
			activeDisplay.setCurrent(this);
		setFullScreenMode(true);
	}

	public final void run() {
		try {
			enterFullScreen();
			screenPrimed = false;

			while (totalFrames >= 0) {
				if (exitRequested) {
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1);
				} else {
					repaint();
					serviceRepaints();
					long now = System.currentTimeMillis();
					lastFrameTime = Math.min(lastFrameTime, now);
					Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
					lastFrameTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			totalFrames = -1;
		}
		chunkData = null;
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics g) {

		// Skip while paused or while a frame is still being drawn
		if (exitRequested || screenPrimed) return;
		screenPrimed = true;

		// Snapshot input for this frame
		inputMask = pendingPressed;
		heldBits = pendingReleased;
		lastKeys = heldKeys;
		pendingPressed = 0;
		pendingReleased = 0;

		// Input lock countdown
		if (inputLockTime > 0) {
			if (inputLockTime != Integer.MAX_VALUE) inputLockTime -= dtMs;
			resetInputState();
		}

		// Compute delta time from wall clock
		dtMs = (int)((bootTime = System.currentTimeMillis()) - lastPaintTime);
		if (dtMs < 0) dtMs = 0;
		if (dtMs > 1000) dtMs = 1000;
		lastPaintTime = bootTime;
		elapsedTotal += dtMs;
		animTick++;

		try {
			drawTarget = g;
			updateAndPaint();
		} catch (Exception e) {
			totalFrames = -1;
		}
		screenPrimed = false;
	}

	// Looks the key up in the primary map, then in the secondary one
	private static byte lookupByte(int value) {
		Integer k = new Integer(value);
		byte result = 0;
		if (numericKeyMap == null) return result;
		Integer val = (Integer) numericKeyMap.get(k);
		if (val != null) result = val.byteValue();
		else {
			val = (Integer) directionKeyMap.get(k);
			if (val != null) result = val.byteValue();
		}
		return result;
	}

	private static void resetInputState() {
		inputMask = heldBits = lastKeys = heldKeys = pendingPressed = pendingReleased = 0;
	}

	private static boolean isPressedBit(int bit) {
		return (lastKeys & 1 << bit) != 0;
	}

	private static int highestPressedBit() {
		if (inputMask == 0) return -1;
		for (int bit = 24; --bit >= 0; ) {
			if ((inputMask & 1 << bit) != 0) return bit;
		}
		return -1;
	}

	private static boolean isHeldBit(int bit) {
		return (heldBits & 1 << bit) != 0;
	}

	static int randomPercent(int low, int high) {
		int n = random.nextInt();
		if (n < 0) n = -n;
		return 0 + n % 100;
	}

	private static void loadResource(String name) {
		if (assetFileName != null && name.compareTo(assetFileName) == 0) return;
		closeMap();
		assetFileName = name;
		assetMap = openStream(name);
		fixedSize = (short) readStreamShort();
		currentSize = (short) readStreamShort();
		tableStarts = new short[currentSize];
		for (int i = 0; i < currentSize; i++)
			tableStarts[i] = (short) readStreamShort();
		tableIndex = 0;
		initSubPos();
	}

	private static InputStream openStream(String path) {
		return "".getClass().getResourceAsStream(path);
	}

    private static void initSubPos() {
        int count;
        // The last table runs up to the total uint16; any other runs up to the next table's start.
        // Starts 0, 10, 25 with total 30 give table 2 five entries and six offsets.
        if (tableIndex == currentSize - 1) {
            count = fixedSize - tableStarts[tableIndex];
        } else {
            count = tableStarts[tableIndex + 1] - tableStarts[tableIndex];
        }
        pos = new int[count + 1];
        int n = 0;
        while (n < count + 1) {
            // Java evaluates operands left to right, so the first byte read is the lowest: the
            // offsets are little-endian.
            pos[n] = (readByte_fromMap() & 0xff) | ((readByte_fromMap() & 0xff) << 8) | ((readByte_fromMap() & 0xff) << 16) | ((readByte_fromMap() & 0xff) << 24);
            n++;
        }
    }

    /**
     * Close errors are ignored. assetIndex returns to 0 because a reopened stream starts at its
     * first byte.
     */
    private static void closeMap() {
        if (assetMap != null) {
            try {
                assetMap.close();
            } catch (Exception e) {
            }
            assetMap = null;
        }
        assetIndex = 0;
    }

    // Positions the asset stream at the given entry and returns the size of its payload.
    private static int goToMapPosition(int index) {
        int table = currentSize - 1;
        while (true) {
            if (table < 0 || tableStarts[table] <= index) {
                break;
            }
            table--;
        }
        if (tableIndex != table) {
            tableIndex = table;
            closeMap();
            if (tableIndex == 0) {
                String fileName = assetFileName;
                assetFileName = null;
                loadResource(fileName);
            } else {
                assetMap = openStream(assetFileName + "." + tableIndex);
                // initSubPos reads the offset table from the start of the file, advancing
                // assetIndex, so offsets in pos are measured from the file start including that
                // table.
                initSubPos();
            }
        } else if (assetMap == null) {
            if (tableIndex == 0) {
                String fileName = assetFileName;
                assetFileName = null;
                loadResource(fileName);
            } else {
                assetMap = openStream(assetFileName + "." + tableIndex);
            }
        }
        int entry = index - tableStarts[tableIndex];
        int offset = pos[entry];
        int size = pos[entry + 1] - pos[entry];
        // The map stream only moves forward: a lower target reopens the file (closeMap resets
        // assetIndex to 0) and skips from the start. At position 100, an entry at 40 means reopen
        // and skip 40; an entry at 160 means skip 60.
        if (assetIndex != offset) {
            if (assetIndex > offset) {
                closeMap();
                if (tableIndex == 0) {
                    assetMap = openStream(assetFileName);
                } else {
                    assetMap = openStream(assetFileName + "." + tableIndex);
                }
            } else {
                offset -= assetIndex;
            }
            skipBytes(offset);
        }
        // A non-empty entry starts with one flag byte: 127 or more marks LZMA data and the excess
        // is kept in lcLpPbProp. The returned size excludes this byte; an empty entry reads
        // nothing and stays uncompressed.
        entryIsLzma = false;
        if (size > 0) {
            if ((lcLpPbProp = readByte_fromMap() & 0xff) >= 127) {
                lcLpPbProp -= 127;
                entryIsLzma = true;
            }
            size--;
        }
        return size;
    }

    private static byte[] readMapEntry(int index) {
        int entrySize = goToMapPosition(index);
        byte[] result = null;
        if (entryIsLzma) {
            try {
                InputStream inputStream = assetMap;
                // The 13-byte header gives the property byte at 0 and the unpacked size,
                // little-endian, at bytes 5 to 8.
                byte[] header = new byte[13];
                byte[] packed = new byte[entrySize - 13];
                readFully(inputStream, header, 0, 13);
                readFully(inputStream, packed, 0, entrySize - 13);
                int[] props = new int[5];
                for (int n = 0; n < 5; n++) {
                    props[n] = header[n] & 0xff;
                }
                int outSize = 0;
                for (int n = 0; n < 4; n++) {
                    outSize += (header[n + 5] & 0xff) << (n << 3);
                }
                int propByte = props[0];
                // The property byte packs (pb * 5 + lp) * 9 + lc; for example 93 gives pb 2, rest
                // 3, lp 0, lc 3.
                int pb = propByte / 45;
                int rest = propByte % 45;
                int lp = rest / 9;
                int lc = rest % 9;
                // The shift binds looser than the addition, so this is 768 << (lc + lp): with lc 3
                // and lp 0 that is 1846 + 6144 = 7990 probabilities, 1846 fixed ones followed by
                // one 768-entry literal table per context.
                int probCount = 1846 + (768 << lc + lp);
                lzmaOutput = new byte[outSize];
                rc_probs = new short[probCount];
                int probBytes = probCount << 1;
                int packedLength = packed.length;
                int numProbs = 1846 + (768 << lc + lp);
                int state = 0;
                int prevMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probBytes >= numProbs << 1) {
                    for (int n = 0; n < numProbs; n++) {
                        rc_probs[n] = 1024;
                    }
                    rc_buffer = packed;
                    rc_bufferSize = packedLength;
                    rc_bufferPos = 0;
                    rc_code = 0L;
                    rc_range = 4294967295L;
                    for (int n = 0; n < 5; n++) {
                        rc_code = rc_code << 8 | readByte();
                    }
                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // Literal byte
                            int probBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match the literal is coded against the byte rep0 back;
                            // matchBit + 1 selects one of two 256-entry halves until a decoded bit
                            // differs, then the rest use the plain tree.
                            if (prevMatch != 0) {
                                byte matchByte = lzmaOutput[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {
                                        }
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                prevMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {
                                }
                                prevByte = symbol & 0xff;
                            }
                            lzmaOutput[outPos++] = (byte) prevByte;
                            continue;
                        }
                        prevMatch = 1;
                        int len;
                        if (decodeBit(state + 192) == 1) {
                            // Repeated match
                            if (decodeBit(state + 204) == 0) {
                                // A zero here copies one byte from rep0 and keeps the same
                                // distance.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = lzmaOutput[outPos - rep0] & 0xff;
                                    lzmaOutput[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int dist;
                                if (decodeBit(state + 216) == 0) {
                                    dist = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        dist = rep2;
                                    } else {
                                        dist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = dist;
                            }
                            // The result is used as a length: 0 to 271, then 2 to 273 after the
                            // +2.
                            len = decodeDistance(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // New match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeDistance(818, posState);
                            int posSlot;
                            // The 6-bit slot tree is chosen by min(len, 3), with len still before
                            // the +2.
                            if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                // Slots 4 and up give a base and a count of extra bits: slot 4 has
                                // 1 bit and base 4, slot 13 has 5 bits and base 96.
                                int numDirectBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = base + decodeBitTree(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    // Slots from 14 take fixed-probability direct bits on local
                                    // copies of range and code. These must be stored back before
                                    // decodeBitTree reads the four low aligned bits.
                                    long range = rc_range;
                                    long code = rc_code;
                                    int direct = 0;
                                    for (int n = numDirectBits - 4; n > 0; n--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | readByte();
                                        }
                                    }
                                    rc_range = range;
                                    rc_code = code;
                                    rep0 = base + (direct << 4) + decodeBitTree(802, 4);
                                }
                            } else {
                                // Slots 0 to 3 are the distance itself.
                                rep0 = posSlot;
                            }
                            // Distances are kept one-based, so rep0 1 copies the byte just
                            // written; this is also why the reps start at 1.
                            rep0++;
                        }
                        len += 2;
                        // The copy goes byte by byte because source and target may overlap,
                        // repeating a short pattern. It stops at outSize even if len runs further.
                        do {
                            prevByte = lzmaOutput[outPos - rep0] & 0xff;
                            lzmaOutput[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outSize);
                    }
                }
                rc_probs = null;
                rc_buffer = null;
                // The packed bytes were read through the InputStream overload of readFully, which
                // counts streamBytesRead, so assetIndex is advanced here to stay equal to the map
                // stream's real position.
                assetIndex += entrySize;
                result = lzmaOutput;
                lzmaOutput = null;
            } catch (Exception e) {
            }
        } else {
            result = new byte[entrySize];
            readFully(result, 0, result.length);
        }
        return result;
    }

    /**
     * A 256-byte buffer is reused; a count of 0 reads nothing.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        int remaining = count;
        while (remaining > 256) {
            readFully(skipBuffer, 0, 256);
            remaining -= 256;
        }
        if (remaining > 0) {
            readFully(skipBuffer, 0, remaining);
        }
    }

    private static int readByte_fromMap() {
        int value = 0;
        try {
            value = assetMap.read();
        } catch (Exception e) {
        }
        assetIndex++;
        return value;
    }

    private static int readStreamShort() {
        return (readByte_fromMap() & 0xff) | ((readByte_fromMap() & 0xff) << 8);
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int remaining = length;
        int done = 0;
        try {
            while (remaining > 0) {
                int read = assetMap.read(buffer, done, remaining);
                remaining -= read;
                done += read;
            }
        } catch (Exception e) {
        }
        // assetIndex advances by the full requested length.
        assetIndex += length;
        return length;
    }

    /**
     * An index past the end or bytes that fail to decode give "".
     */
    static String getString(int index) {
        if (index >= stringTable.length) {
            return "";
        }
        try {
            return new String(stringTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An equal string already present returns its index; otherwise the table grows by one, keeping
     * the existing arrays, and the new index is returned.
     */
    private static int internString(String text, boolean flag) {
        for (int n = 0; n < stringTable.length; n++) {
            if (getString(n).compareTo(text) == 0) {
                return n;
            }
        }
        int length = stringTable.length;
        byte[][] grown = new byte[length + 1][];
        int n = 0;
        while (n < length) {
            grown[n] = stringTable[n];
            n++;
        }
        try {
            grown[length] = text.getBytes("UTF-8");
        } catch (Exception e) {
        }
        stringTable = grown;
        return length;
    }

    // Next compressed input byte; 0xff once the buffer is exhausted.
    private static int readByte() {
        // Past the end it yields 0xff instead of throwing, so decoding always runs until outSize
        // bytes are produced.
        if (rc_bufferPos == rc_bufferSize) {
            return 255;
        }
        return rc_buffer[rc_bufferPos++] & 0xff;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // Probabilities are 11-bit, with 1024 meaning one half; range and code are longs so
        // unsigned 32-bit values stay non-negative.
        long bound = (rc_range >> 11) * rc_probs[index];
        if (rc_code < bound) {
            rc_range = bound;
            // This parses as (2048 - p) >> 5, moving p one 32nd toward 2048: 1024 becomes 1056.
            // The 1 branch moves it toward 0.
            rc_probs[index] += 2048 - rc_probs[index] >> 5;
            // Once range drops below 2^24 one input byte is shifted in, keeping the top 8 bits of
            // precision.
            if (rc_range < 16777216L) {
                rc_code = (rc_code << 8) | readByte();
                rc_range <<= 8;
            }
            return 0;
        }
        rc_range -= bound;
        rc_code -= bound;
        rc_probs[index] -= rc_probs[index] >> 5;
        if (rc_range < 16777216L) {
            rc_code = (rc_code << 8) | readByte();
            rc_range <<= 8;
        }
        return 1;
    }

    /**
     * This walks a tree most significant bit first; 3 bits yield 0 to 7.
     */
    private static int decodeBits(int base, int numBits) {
        int symbol = 1;
        for (int n = numBits; n > 0; n--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << numBits);
    }

    /**
     * Two choice bits select 0 to 7, 8 to 15 or 16 to 271; the two short ranges depend on
     * posState.
     */
    private static int decodeDistance(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    /**
     * This walks the same tree, but the result is built least significant bit first.
     */
    private static int decodeBitTree(int base, int numBits) {
        int index = 1;
        int result = 0;
        for (int n = 0; n < numBits; n++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << n;
        }
        return result;
    }

    private static Object readPackData(InputStream inputStream) {
        Object result = null;
        try {
            int header = readUnsignedByte(inputStream);
            // The high nibble is the element size code, bit 3 selects a 16-bit count, and the low
            // 3 bits the kind. Header 0x1A gives an int[] with a 16-bit count of sign-extended
            // 16-bit values.
            int elementSize = header >> 4;
            int kind = header & 7;
            boolean wideCount = (header & 8) != 0;
            int count = wideCount ? readUnsignedShort(inputStream) : readUnsignedByte(inputStream);
            int arrayType = kind & 3;
            switch (kind) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int n = 0; n < count; n++) {
                        bytes[n] = (byte) readUnsignedByte(inputStream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (elementSize == 0) {
                        for (int n = 0; n < count; n++) {
                            shorts[n] = (byte) readUnsignedByte(inputStream);
                        }
                    } else {
                        for (int n = 0; n < count; n++) {
                            shorts[n] = (short) readUnsignedShort(inputStream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (elementSize == 0) {
                        for (int n = 0; n < count; n++) {
                            ints[n] = (byte) readUnsignedByte(inputStream);
                        }
                    } else if (elementSize == 1) {
                        for (int n = 0; n < count; n++) {
                            ints[n] = (short) readUnsignedShort(inputStream);
                        }
                    } else {
                        for (int n = 0; n < count; n++) {
                            ints[n] = readInt(inputStream);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    // For kinds 3 to 7, kind & 3 picks the element type, and size code 2 means one
                    // nesting level, otherwise two; each element is read recursively. Any
                    // exception leaves this level null.
                    Object[] nested = arrayType == 0
                            ? (elementSize == 2 ? (Object[]) new byte[count][] : (Object[]) new byte[count][][])
                            : arrayType == 1
                                    ? (elementSize == 2 ? (Object[]) new short[count][] : (Object[]) new short[count][][])
                                    : (elementSize == 2 ? (Object[]) new int[count][] : (Object[]) new int[count][][]);
                    for (int n = 0; n < count; n++) {
                        nested[n] = readPackData(inputStream);
                    }
                    result = nested;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readUnsignedByte(InputStream inputStream) throws IOException {
        int read = inputStream.read();
        if (read >= 0) {
            streamBytesRead++;
        }
        return read;
    }

    private static int readUnsignedShort(InputStream inputStream) throws IOException {
        return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 8);
    }

    private static int readInt(InputStream inputStream) throws IOException {
        return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 8) | ((readUnsignedByte(inputStream) & 0xff) << 16) | ((readUnsignedByte(inputStream) & 0xff) << 24);
    }

    private static int readFully(InputStream inputStream, byte[] buffer, int offset, int length) {
        int remaining = length;
        int done = 0;
        try {
            while (remaining > 0) {
                int read = inputStream.read(buffer, done, remaining);
                remaining -= read;
                done += read;
            }
        } catch (Exception e) {
        }
        streamBytesRead += length;
        return length;
    }

    /**
     * The layout is a slot byte, an entry count, and count end offsets, with offset 0 implied.
     * Offsets 5, 9, 12 give entries of 5, 4 and 3 bytes in 12 data bytes. The slot comes from the
     * data, not from the caller.
     */
    private static int loadChunk(InputStream inputStream) {
        int slot = 0;
        try {
            slot = readUnsignedByte(inputStream);
            entryCounts[slot] = readInt(inputStream);
            // The cap keeps entry numbers within the 10 bits getTextById uses.
            if (entryCounts[slot] > 1024) {
                entryCounts[slot] = 1024;
            }
            chunkOffsets[slot] = new int[entryCounts[slot] + 1];
            for (int n = 1; n < entryCounts[slot] + 1; n++) {
                chunkOffsets[slot][n] = readInt(inputStream);
            }
            chunkData[slot] = new byte[chunkOffsets[slot][entryCounts[slot]]];
            readFully(inputStream, chunkData[slot], 0, chunkData[slot].length);
        } catch (Exception e) {
            new StringBuffer().append("exception during loading ").append(e);
        }
        return slot;
    }

    /**
     * The old slot is released before loading. The shared tables hold 14 slots and are created on
     * first use. LZMA entries are unpacked whole before parsing; plain ones are parsed straight
     * from the map stream.
     */
    private static void loadBlock(String name, int index) {
        releaseChunk(index);
        loadResource(name);
        goToMapPosition(index);
        if (files == null) {
            files = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
            chunkData = new byte[files.length][];
            chunkOffsets = new int[files.length][];
            entryCounts = new int[files.length];
            cachedStrings = new String[files.length][];
        }
        if (!entryIsLzma) {
            files[index] = loadChunk(assetMap);
        } else {
            byte[] entry = readMapEntry(index);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(entry);
            files[index] = loadChunk(byteArrayInputStream);
        }
        closeMap();
        // The stream is closed first; caching then turns the chunk into strings and drops its raw
        // bytes.
        cacheStrings(files[index]);
    }

    /**
     * This handles 1 to 3 byte sequences; C3 A9 gives U+00E9. Any other lead byte or a truncated
     * sequence makes the whole result "".
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int count = 0;
        int p = offset;
        int end = offset + length;
        while (p < end) {
            if ((bytes[p] & 0x80) == 0) {
                chars[count++] = (char) bytes[p++];
                continue;
            }
            if ((bytes[p] & 0xe0) == 224 && p + 2 < end && (bytes[p + 1] & 0xc0) == 128 && (bytes[p + 2] & 0xc0) == 128) {
                chars[count++] = (char) (((bytes[p] & 0xf) << 12) | ((bytes[p + 1] & 0x3f) << 6) | (bytes[p + 2] & 0x3f));
                p += 3;
                continue;
            }
            if ((bytes[p] & 0xc0) != 192 || p + 1 >= end || (bytes[p + 1] & 0xc0) != 128) {
                return "";
            }
            chars[count++] = (char) (((bytes[p] & 0x1f) << 6) | (bytes[p + 1] & 0x3f));
            p += 2;
        }
        return new String(chars, 0, count);
    }

    /**
     * Ids are chunk * 1024 + entry, so 2050 is chunk 2, entry 2. A cached list wins; a zero-length
     * entry gives null, not "".
     */
    private static String getTextById(int id) {
        int chunk = id >> pageShift;
        int entry = id & 1023;
        if (cachedStrings != null && cachedStrings[chunk] != null) {
            return cachedStrings[chunk][entry];
        }
        try {
            int len = chunkOffsets[chunk][entry + 1] - chunkOffsets[chunk][entry];
            if (len == 0) {
                return null;
            }
            String charset = encoding;
            if (!charset.equals("UTF-8")) {
                return new String(chunkData[chunk], chunkOffsets[chunk][entry], len, charset);
            }
            return decodeUtf8(chunkData[chunk], chunkOffsets[chunk][entry], len);
        } catch (Exception e) {
            return null;
        }
    }

    private static void cacheStrings(int slot) {
        if (entryCounts[slot] == 0) {
            return;
        }
        String[] strings = new String[entryCounts[slot]];
        for (int n = 0; n < entryCounts[slot]; n++) {
            strings[n] = getTextById((slot << pageShift) + n);
        }
        // The list is assigned only after the loop: while cachedStrings[slot] is null, getTextById
        // decodes from the raw data this method then frees.
        cachedStrings[slot] = strings;
        chunkOffsets[slot] = null;
        chunkData[slot] = null;
    }

    /**
     * This clears the slot recorded for this index and resets it to -1, so a second call returns
     * at once.
     */
    private static void releaseChunk(int index) {
        if (files == null) {
            return;
        }
        int slot = files[index];
        if (slot == -1) {
            return;
        }
        String[] strings = cachedStrings[slot];
        if (strings != null) {
            for (int n = 0; n < entryCounts[slot]; n++) {
                strings[n] = null;
            }
            cachedStrings[slot] = null;
        }
        chunkOffsets[slot] = null;
        chunkData[slot] = null;
        entryCounts[slot] = 0;
        files[index] = -1;
    }

    // Approximates the length of the vector (value, scale) with lookup tables.
    public static int scaleFixed(int value, int scale) {
        // Worked example: (3, 4) gives larger = 4 and smaller = 3, so quotient = 1 and
        // tenths = 13, which selects index 3. Then 3 * 107487 + (112752 - 107487) * (40 - 39)
        // = 327726, and 327726 >>> 16 = 5. Results are truncated, not rounded.
        int larger = value;
        int smaller = scale;

        if (larger < 0) {
            larger = -larger;
        }
        if (smaller < 0) {
            smaller = -smaller;
        }

        if (larger < smaller) {
            int temp = larger;
            larger = smaller;
            smaller = temp;
        }

        int finalResult;

        if (smaller == 0) {
            finalResult = larger << 16;
        } else {
            int quotient = larger / smaller;
            int tenths = larger * 10 / smaller;

            // Ratios of 10 or more have no next entry to interpolate with. Those fall back to
            // larger plus a small correction chosen by quotient / 10. From 110 up, or when smaller
            // is 0, the result is larger alone.
            if (tenths - 10 + 1 >= scaleTable.length) {
                if (quotient / 10 >= scaleFactors.length) {
                    finalResult = larger << 16;
                } else {
                    finalResult = (larger << 16) + scaleFactors[quotient / 10] * larger;
                }
            } else {
                int index = tenths - 10;
                // This interpolates linearly between adjacent entries, which are one tenth of the
                // ratio larger/smaller apart. Entry 0 is a ratio of exactly 1.0, so entry 90 is
                // 10.0.
                // The second factor is the leftover of larger * 10 beyond the table step, measured
                // in units of smaller.
                finalResult = smaller * scaleTable[index] + (scaleTable[index + 1] - scaleTable[index]) * (larger * 10 - smaller * tenths);
            }
        }

        // The unsigned shift lets larger << 16 use the sign bit, so magnitudes up to 65535 survive
        // on the fallback paths. The interpolation path multiplies smaller by entries of up to
        // 658629, so it overflows much earlier, with the smaller input in the low thousands.
        return finalResult >>> 16;
    }

    /**
     * lastFrameTime starts equal to lastPaintTime, so the first frame's elapsed time is measured
     * from construction.
     */
    public Game(Object midletObject, Object displayObject) {
        super();
        instance = this;
        totalFrames = -1;
        screenPrimed = true;
        midlet = (MIDlet) midletObject;
        activeDisplay = (Display) displayObject;
        enterFullScreen();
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
        lastPaintTime = System.currentTimeMillis();
        lastFrameTime = lastPaintTime;
        collisionGrid = new int[3][3];
        buttonStates = new boolean[9];
    }

    private static boolean isSplashDone() {
        switch (loadState) {
            case 1:
                String path = "/0";
                // The string table is read only once. Later passes through state 1 skip the read
                // but still reinitialise the sound player and reload "/2". assetMap is saved
                // and restored so that a stream another reader has open is not replaced.
                if (stringTable == null) {
                    InputStream prev = assetMap;

                    assetMap = openStream(path);
                    // Format: a length for the number of entries, then each entry as its own
                    // length followed by that many bytes.
                    stringTable = new byte[readStreamShort()][];

                    for (int i = 0; i < stringTable.length; i++) {
                        int length = readStreamShort();
                        stringTable[i] = new byte[length];
                        readFully(stringTable[i], 0, length);
                    }

                    try {
                        assetMap.close();
                    } catch (Exception e) {
                    }

                    assetMap = prev;
                }

                SoundPlayer.init(26);
                loadResource("/2");
                loadState = 2;
                break;

            case 2:
                // Only one sound is loaded per call, so each call does bounded work between
                // frames. Ids 0 to 8 are loaded as MIDI and 9 to 25 as WAV. soundLoadIndex is never
                // reset here, so loading resumes where it stopped.
                if (soundLoadIndex < 26) {
                    byte[] data = readMapEntry(soundLoadIndex);
                    int id = soundLoadIndex;
                    String type;

                    if (id <= 8) {
                        type = "audio/midi";
                    } else {
                        type = "audio/x-wav";
                    }

                    SoundPlayer.load(data, internString(type, true), id, false);
                    soundLoadIndex++;
                } else {
                    closeMap();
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
            pendingTrack = id;
            trackRepeatCount = 1;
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

    static void playSound(int id) {
        playSoundEffect(0, id, 1, true);
    }

    static void playMenuSound() {
        playSoundEffect(1, 20, 1, false);
    }

    static void toggleMusic() {
        // The id is chosen from isVisible before it is flipped: 21 when it was true and 22 when it
        // was false.
        playSoundEffect(0, inputLocked ? 21 : 22, 1, true);
        inputLocked = !inputLocked;
    }

    static void playSoundEffect(int channel, int id, int loops, boolean flag) {
        if (useAltLabels) {
            if (!leftSlotFilled || id < 0) {
                return;
            }
        } else if (flagBytes[53] != 0 || id < 0) {
            return;
        }

        try {
            int loopCount = loops;

            if (loopCount < 0) {
                loopCount = 0;
            }

            // With flag set, the channel is stopped before playing, so a repeat restarts the sound
            // instead of layering it. On channel 0 this also stops whatever stopMusic would stop.
            if (flag) {
                SoundPlayer.stop(channel);
            }

            SoundPlayer.play(channel, id, loopCount, 100, 0);
        } catch (Throwable th) {
        }
    }

    static void updateState() {
        resetInputState();
    }

    static boolean isKeyActive(int key) {
        return isPressedBit(key);
    }

    static boolean isAnyKeyDown() {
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

    static boolean isConfirmPressed() {
        return isKeyDown(5) || isKeyDown(18);
    }

    static boolean isAnyKeyTapped() {
        return lastKeys != 0;
    }

    static void startCameraPan() {
        setScreen(4);
    }

    static void flushEffects() {
        // Each frame of a fight's impact spark (Fighter, after the flash and the spark frame are
        // queued) shakes the view and the HUD, as the other impacts set bobOffset.
        bobOffset = -5;
    }

    static void refreshHud() {
        // A fight's second window opens after a won step; the lost step's branch beside its
        // caller opens the same window with sound 16.
        playSound(16);
    }

    static boolean isKeyReleased(int key) {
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
        cacheBytes = null;
        gameState = 0;
        leftSlotFilled = true;
        canPlayAudio = true;
        backupScreen = -1;
        pendingTrack = -1;
        trackRepeatCount = -1;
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
        commandTable = new int[eventCount][tileDepth];
        itemCounts = GameTables.itemCounts;
        levelStatOffsets = GameTables.levelStatOffsets;
        historyStack = new int[20];
        nextScreen = -1;
        highlight = new int[16];
        bgTimer = 1;
        slideX = 105728;
        slideY = 55552;
        layerMasks = new int[][]{{0}, {0, 1, 2}, {3}};
        colorMap = new int[]{16777215, 65280, 16776960, 0, 65535, 31575, 255, 13304573, 8947200, 16711680, 33280, 7477665, 9869737, 16750892, 6996735, 8092539};
        rangeRandom = new Random();
        angleTable = new int[90];
        sineTable = new int[91];
        stepTable = new int[]{1};
        jumpTable = new int[]{0, 2, 3, 4, 4, 5, 8, 9};
        fallTable = new int[]{0, 3, 4, 4, 8, 9};
        lastTickTime = 0L;
        dialogOpen2 = true;
        retryCount = -1;
        fillSizes = new int[]{8, 8, 20, 20, 108, 2, 186, 20};
        tileColors = new int[256];
        backBuffer = null;
        titleColor = 0;
        entryNames = new String[15];
        entryValues = new int[15];
        ammoReserve = 0;
        palette1 = new int[]{-16578808, -12441842, -13684688, -13296623, -10509852, -15531512, -15529213, -11108950, -11108950, -16446458, -9923376, -16711408, -16775152};
        int[] palette2 = new int[]{-16247784, -7903942, -10065816, -10801380, -7293736, -14548981, -14016749, -13158597, -13158597, -15459307, -10970920, -16250856, -16774120};
        int[] palette3 = new int[]{-1791345608, -1790955496, -1793187294, -1790765797, -1792465892, -1793785849, -1790495712, -1791609544, -1791609544, -1795160822, -1792465892, -1793913848, -1794373626};
        dialogOpen = false;
        sketchMinY = 0;
        flagBytes = new byte[210];
        ammoTable = new int[]{1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 2, 2};
        flagList = new int[5];
        levelStats = new int[11][2];
        statPoints = new int[]{200, 150, -200, -200, -100, 100, 20, -20, -200, -10, 100};
        codeEntered = false;
        gradientColors = new int[]{-12562320, -10457968, -8879968, -16712704};
        inventoryCosts = new short[]{1, 5200, 7200, 4200, 6200, 8200, 5200, 7200, 9200, 6200, 8200, 10200, 6200, 8200, 10200, 1, 2500, 5100, 2100, 4100, 6100, 3100, 5100, 7100, 4100, 6100, 8100, 4100, 6100, 8100, 1, 3000, 7200, 4200, 6200, 8200, 5200, 7200, 9200, 6200, 8200, 10200, 6200, 8200, 10200, 1, 3500, 7400, 4400, 6400, 8400, 5400, 7400, 9400, 6400, 8400, 10400, 6400, 8400, 10400, 1, 3500, 6100, 3100, 5100, 7100, 4100, 6100, 8100, 5100, 7100, 9100, 5100, 7100, 9100, 1, 3500, 7350, 3350, 6350, 9350, 5350, 8350, 11350, 7500, 10350, 13500, 7500, 10350, 13500, 1, 3500, 5700, 2700, 4700, 6700, 3700, 5700, 7700, 4700, 6700, 8700, 4700, 6700, 8700, 1, 3500, 7000, 4000, 6000, 8000, 5000, 7000, 9000, 6000, 8000, 10000, 6000, 8000, 10000, 1, 3500, 6500, 3500, 5500, 7500, 4500, 6500, 8500, 5500, 7500, 9500, 5500, 7500, 9500, 1, 3500, 5200, 2200, 4200, 6200, 3200, 5200, 7200, 4200, 6200, 8200, 4200, 6200, 8200, 1, 3500, 4600, 1600, 3600, 5600, 2600, 4600, 6600, 3600, 5600, 7600, 3600, 5600, 7600, 1, 3500, 6200, 3200, 5200, 7200, 4200, 6200, 8200, 5200, 7200, 9200, 5200, 7200, 9200, 1, 3500, 2500, 3500, 2500, 1500, 2500, 3500, 4500, 3500, 4500, 5500, 3500, 4500, 5500};
    }

    private void updateAndPaint() {
        runningTime += dtMs;
        // The portrait check runs every frame before any state update. While the display is taller
        // than wide, only this message is drawn and the method returns, so the game state and play
        // timer stand still, although runningTime has already advanced. hideNotify and showNotify
        // are called on every such frame and once more on returning to landscape.
        if (getWidth() < getHeight()) {
            portraitMode = true;
            hideNotify();
            showNotify();
            String line1 = "The game is";
            String line2 = "not supported in";
            String line3 = "portrait mode.";
            String line4 = "Please turn";
            String line5 = "your handset to";
            String line6 = "landscape view.";
            int width = getWidth();
            int height = getHeight();
            drawTarget.setClip(0, 0, width, height);
            drawTarget.setColor(0);
            drawTarget.fillRect(0, 0, width, height);
            drawTarget.setColor(16777215);
            int centerX = width >> 1;
            int centerY = height >> 1;
            // Anchor 17 is Graphics.HCENTER | TOP. The tops of the six lines are 30 px apart and
            // symmetric about centerY, from -75 to +75.
            drawTarget.drawString(line1, centerX, centerY - 75, 17);
            drawTarget.drawString(line2, centerX, centerY - 45, 17);
            drawTarget.drawString(line3, centerX, centerY - 15, 17);
            drawTarget.drawString(line4, centerX, centerY + 15, 17);
            drawTarget.drawString(line5, centerX, centerY + 45, 17);
            drawTarget.drawString(line6, centerX, centerY + 75, 17);
            return;
        }
        if (portraitMode) {
            portraitMode = false;
            hideNotify();
            showNotify();
        }
        // the play timer runs only while the player is in control, capped at 99:59
        if (gameState == 7 && subState == 1 && (!(bossHealth >= 0 && bossPhase >= 0) || !gameOver)
                && !timerFrozen && !overlayActive && actorIndex == 0) {
            // A script counts as running only when scriptIndex and scriptStep are both 0 or more.
            // A running script stops the timer only if scriptTargetsPlayer is set.
            elapsedMillis += (long) dtMs;
            // 5999000 ms is 5999 s, that is 99 minutes and 59 seconds.
            if (elapsedMillis > 5999000L) {
                elapsedMillis = 5999000L;
            }
        }
        Graphics graphics = drawTarget;
        screenGraphics = graphics;
        if (hasFlag(16)) {
            debugCounter = 0;
        }
        // Any Throwable from a state's update is dropped at the end of this try, and gameState
        // keeps its value, so the same state runs again next frame. A failure anywhere in state 0
        // therefore restarts the whole initialisation from step 1 on the next frame.
        try {
            switch (gameState) {
                case 0:
                    {
                        System.gc();
                        initStep = 1;
                        boolean initDone;
                        do {
                            initDone = false;
                            switch (initStep) {
                                case 1:
                                    gameRunning++;
                                    initStep = 2;
                                    break;
                                case 2:
                                    {
                                        openResource("/Config");
                                        // /Config holds column count, value count and row count as
                                        // single bytes, then one byte per row, then rows × columns
                                        // ints, row by row. With 3 rows and 4 columns that is 3
                                        // bytes and then 12 ints. readByte is signed, so each
                                        // count must be 0 to 127; a larger value comes back
                                        // negative and the array allocation throws.
                                        spriteCount = dataStream.readByte();
                                        loadedCount = dataStream.readByte();
                                        configData = new byte[configRowCount = dataStream.readByte()];
                                        currentSpriteIds = new int[loadedCount];
                                        mapData = new int[configRowCount][spriteCount];
                                        dataStream.readFully(configData);
                                        for (int row = 0; row < configRowCount; row++) {
                                            for (int column = 0; column < mapData[row].length; column++) {
                                                mapData[row][column] = dataStream.readInt();
                                            }
                                        }
                                        Actor.loadTables();
                                        openResource(null);
                                        initStep = 3;
                                        gameRunning++;
                                        break;
                                    }
                                case 3:
                                    rangeRandom.setSeed(System.currentTimeMillis());
                                    openResource("/Math");
                                    // /Math holds 91 ints for sineTable followed by 90 for
                                    // angleTable, and the two loops must keep that order.
                                    for (int index = 0; index < 91; index++) {
                                        sineTable[index] = dataStream.readInt();
                                    }
                                    for (int index = 0; index < 90; index++) {
                                        angleTable[index] = dataStream.readInt();
                                    }
                                    openResource(null);
                                    initStep = 4;
                                    gameRunning++;
                                    break;
                                case 4:
                                    gameRunning++;
                                    initDone = true;
                                    break;
                                default:
                                    break;
                            }
                        } while (!initDone);
                        hudY = 5;
                        // Core resources load in a tight loop within this one frame, unlike the
                        // menu resources in state 1, which take one call per frame.
                        while (!loadResources(0, stepTable)) {}
                        loadBlock("/EN", 0);
                        System.gc();
                        openResource("/mf");
                        // The leading short is skipped. Each menu screen takes 4 bytes and each
                        // cell 8, so 20 screens and 96 cells give arrays of 80 and 768 bytes. Both
                        // counts are signed bytes.
                        dataStream.readShort();
                        byte screenCount = dataStream.readByte();
                        byte cellCount = dataStream.readByte();
                        screenTable = new byte[screenCount << 2];
                        cellData = new byte[cellCount << 3];
                        dataStream.readFully(screenTable);
                        dataStream.readFully(cellData);
                        openResource(null);
                        loadResource("/1");
                        goToMapPosition(0);
                        // bytesRead is zeroed so that, when the pack is read as a stream, what it
                        // gathers during readPackData belongs to this entry alone; adding it to
                        // packOffset keeps the offset in step with the stream.
                        streamBytesRead = 0;
                        Object paletteData;
                        if (entryIsLzma) {
                            byte[] entry = readMapEntry(0);
                            paletteData = readPackData(new ByteArrayInputStream(entry));
                        } else {
                            paletteData = readPackData(assetMap);
                            assetIndex += streamBytesRead;
                        }
                        // The first entry of pack /1 must decode to an int[]; any other type
                        // throws here, and state 0 starts over next frame.
                        int[] palette = (int[]) paletteData;
                        closeMap();
                        Sprite.setSharedPalette(palette);
                        try {
                            RecordStore store;
                            // The store is created if absent. Record 1 is copied into flagBytes
                            // from offset 0. An empty store, a buffer too short, or any other
                            // failure leaves flagBytes as it was.
                            if ((store = RecordStore.openRecordStore("/SC5.save", true)).getNumRecords() != 0) {
                                store.getRecord(1, flagBytes, 0);
                            }
                            store.closeRecordStore();
                        } catch (Throwable ignored) {}
                        // This runs whether or not a record was loaded, so flagBytes must already
                        // hold at least 51 bytes.
                        difficulty = flagBytes[50];
                        // render the gradient column once and keep its pixels
                        Image image = Image.createImage(1, gradientColors.length);
                        Graphics imageGraphics = image.getGraphics();
                        imageGraphics.setClip(0, 0, 1, gradientColors.length);
                        drawRgb(imageGraphics, gradientColors, 0, 1, 0, 0, 1, gradientColors.length, false);
                        bannerColors = new int[gradientColors.length];
                        // Reading back through getRGB gives the colors as the image stored them,
                        // which can differ from the requested ones on displays with fewer colors.
                        image.getRGB(bannerColors, 0, 1, 0, 0, 1, gradientColors.length);
                        // From here on state 0 must not run again, because the block above reads
                        // gradientColors.length.
                        gradientColors = null;
                        // 320 × 224 is the same fixed size every state draws to.
                        InfoScreen.init(midlet, GloftSPC5.display, 320, 224);
                        needsRedraw = true;
                        resetCounters();
                        loadState = 1;
                        soundLoadIndex = 0;
                        setState(1);
                        break;
                    }
                case 1:
                    {
                        boolean logoShown = sprites[1] != null;
                        if (logoShown) {
                            // This is refreshed on every frame the logo is drawn, so the wait
                            // further down counts from the last logo frame rather than the first.
                            frameStartMillis = System.currentTimeMillis();
                            screenGraphics.setClip(0, 0, 320, 224);
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 320, 224);
                            sprites[1].drawFrame(screenGraphics, 1, true, 160, 112, 0, 0, 0);
                            needsRedraw = false;
                        } else {
                            screenGraphics.setClip(0, 0, 320, 224);
                            if (logoImage != null) {
                                screenGraphics.drawImage(logoImage, 0, 0, 0);
                            } else {
                                backdropAlpha = 255;
                            }
                            // backdropAlpha << 24 puts the value in the top byte with zero RGB
                            // bits, so 255 gives 0xFF000000. Only rows 0 to 207 are covered; the
                            // bar below fills rows 208 to 223.
                            fillPatternRect(screenGraphics, 0, 0, 320, 208, backdropAlpha << 24);
                            // backdropAlpha drops by 16 per frame and stops at 81. From 255 it
                            // reaches 95 after ten frames; the next step would give 79, so it is
                            // clamped to 81. Without a splash image it is forced back to 255 every
                            // frame.
                            if (backdropAlpha > 81 && (backdropAlpha -= 16) < 81) {
                                backdropAlpha = 81;
                            }
                            fillStripedRect(screenGraphics, 0, 208, 320, 16, 594964, 8, 7, 926242, 0);
                            screenGraphics.setClip(0, 0, 320, 224);
                            textFont.drawText(drawTarget, getTextById(291), 160, 206, 320, 33);
                        }
                        boolean splashReady;
                        // One step runs per frame, so the screen is redrawn between slow loads.
                        // Step 3 repeats until loadResources reports the menu resources complete.
                        switch (bulletLife) {
                            case 1:
                                bulletLife = 2;
                                splashReady = false;
                                break;
                            case 2:
                                if (logoImage == null) {
                                    logoImage = Image.createImage("/spn");
                                }
                                bulletLife = 3;
                                splashReady = false;
                                break;
                            case 3:
                                if (loadResources(0, jumpTable)) {
                                    bulletLife = 4;
                                    // titleFont and mainFont are the same sprite, so spacing set
                                    // on one applies to the other.
                                    textFont2 = sprites[4];
                                    textFont = sprites[4];
                                    bigFont = sprites[3];
                                }
                                splashReady = false;
                                break;
                            case 4:
                                splashTimer = 1;
                                bigFont.setCharSpacing(1);
                                bigFont.setSpaceWidth(5);
                                textFont2.setCharSpacing(-1);
                                textFont2.setSpaceWidth(5);
                                textFont.setCharSpacing(-1);
                                textFont.setSpaceWidth(5);
                                bulletLife = 5;
                                splashReady = false;
                                break;
                            case 5:
                                // With sound on, the first pass opens menu 0 and marks the prompt
                                // done without starting music; later passes open menu 1 and start
                                // track 8.
                                if (useAltLabels) {
                                    if (stateFlag) {
                                        changeScreen(1);
                                        requestMusic(8, -1, true);
                                    } else {
                                        stateFlag = true;
                                        changeScreen(0);
                                    }
                                } else {
                                    changeScreen(1);
                                }
                                bulletLife = 6;
                                // fall through
                            case 6:
                                splashReady = true;
                                break;
                            default:
                                splashReady = false;
                                break;
                        }
                        if (splashReady) {
                            if (logoShown) {
                                // The logo is left only after runningTime exceeds 6000 ms and
                                // isSplashDone is true. The logo sprite is released before the
                                // publisher image is loaded.
                                if (runningTime > 6000 && isSplashDone()) {
                                    sprites[1].release();
                                    sprites[1] = null;
                                    publisherLogo = Image.createImage("/ubi");
                                    splashTimer = 0;
                                    // keep the logo on screen for at least three seconds
                                    if (System.currentTimeMillis() - frameStartMillis < 3000L) {
                                        try {
                                            Thread.sleep(3000L - (System.currentTimeMillis() - frameStartMillis));
                                        } catch (Exception ignored) {}
                                    }
                                    setState(12);
                                }
                            } else {
                                if (!useAltLabels) {
                                    requestMusic(8, -1, true);
                                }
                                setState(3);
                            }
                        }
                        gameRunning++;
                        break;
                    }
                case 2:
                    break;
                case 3:
                    updateMenuInput();
                    updateMenu();
                    break;
                case 4:
                    if (logoImage != null) {
                        logoImage = null;
                    }
                    resetCodeInput();
                    releaseSketch();
                    beginLoad();
                    setState(6);
                    break;
                case 6:
                    {
                        stopMusic();
                        // Sounds are stopped on every loading frame.
                        boolean levelLoaded = advanceLoad(currentLevel) >= 200;
                        if (levelLoaded) {
                            drawPage();
                        }
                        // loadProgress counts half percents, so 150 shows 75%.
                        int percent = gameRunning >> 1;
                        if (needsRedraw) {
                            drawPage();
                        }
                        int textBase = levelStringBase(currentLevel);
                        screenGraphics.setColor(463378);
                        screenGraphics.fillRect(0, 31, 320, 110);
                        screenGraphics.setClip(0, 35, 320, 70);
                        // The text starts at y 105, the bottom edge of the 70 px clip that begins
                        // at 35, and moves up one pixel per frame. Once it has moved textHeight +
                        // 70 pixels it has fully left the top, and it restarts at the bottom. A
                        // negative scrollDelay pauses the scroll for that many frames.
                        int textHeight = textFont.measureText(getTextById(textBase + 276), 300);
                        textFont.drawText(screenGraphics, getTextById(textBase + 276), 160, 105 - bgTimer, 300, 17);
                        if (scrollDelay < 0) {
                            scrollDelay++;
                        } else {
                            bgTimer++;
                            scrollDelay = 0;
                        }
                        if (bgTimer > textHeight + 70) {
                            bgTimer = 0;
                        }
                        screenGraphics.setClip(0, 31, 320, 110);
                        int leftAnimation = 40;
                        int rightAnimation = 6;
                        int leftFlip = 1;
                        if (sprites != null && sprites[8] != null && sprites[9] != null && gameState != 4) {
                            // The intro follows percent. Below 1, the pair stands at introX. Up to
                            // 30, they walk in at 7 px per frame until introX reaches 160. From 31
                            // to 69 they face each other at the center with a portrait. From 70
                            // they walk out to -160.
                            if (percent >= 1) {
                                if (percent < 31) {
                                    leftAnimation = 40;
                                    leftFlip = 1;
                                    rightAnimation = 6;
                                    if (introX > 160) {
                                        introX -= 7;
                                    } else {
                                        leftAnimation = 54;
                                        leftFlip = 0;
                                        rightAnimation = 12;
                                        introX = 160;
                                        if (percent < 50) {
                                            // Each intro character has two portraits, 97 + 2 ×
                                            // introCharacter and the one after it, so character 2
                                            // uses 101 and 102. The first is drawn at introX + 40
                                            // before 50%, and the second at introX - 40 from 50%.
                                            drawPortrait(screenGraphics, 97 + (introCharacter << 1), introX + 40, 81, 0, 0);
                                        } else {
                                            drawPortrait(screenGraphics, 97 + (introCharacter << 1) + 1, introX - 40, 81, 0, 0);
                                        }
                                    }
                                } else if (percent < 70) {
                                    leftAnimation = 54;
                                    leftFlip = 0;
                                    rightAnimation = 12;
                                    introX = 160;
                                    if (percent < 50) {
                                        drawPortrait(screenGraphics, 97 + (introCharacter << 1), introX + 40, 81, 0, 0);
                                    } else {
                                        drawPortrait(screenGraphics, 97 + (introCharacter << 1) + 1, introX - 40, 81, 0, 0);
                                    }
                                } else {
                                    leftAnimation = 40;
                                    leftFlip = 1;
                                    rightAnimation = 6;
                                    if (introX > -160) {
                                        introX -= 7;
                                    }
                                }
                            }
                            // The two sprites stay 80 px apart, at introX - 40 and introX + 40.
                            sprites[8].drawFrame(screenGraphics, leftAnimation, true, introX - 40, 140, leftFlip != 0 ? 1 : 0, 0, 0);
                            sprites[9].drawFrame(screenGraphics, rightAnimation, true, introX + 40, 140, 1, 0, 0);
                        }
                        if (percent < 100) {
                            screenGraphics.setClip(220, 162, 100, 47);
                            screenGraphics.setColor(463378);
                            screenGraphics.fillRect(220, 162, 100, 47);
                            textFont.drawText(screenGraphics, new StringBuffer().append(percent).append("%").toString(), 290, 169, 320, 10);
                            if (sprites != null && sprites[0] != null) {
                                // The frame scales percent over the animation: with 9 frames, 50%
                                // gives (9 - 1) × 50 / 100 = 4.
                                int frame = (sprites[0].getFrameCount(0) - 1) * percent / 100;
                                sprites[0].drawFrame(screenGraphics, 0, frame, 270, 183, 0, 0, 0);
                                sprites[0].advanceFrame(1);
                            }
                        }
                        if (levelLoaded) {
                            // Once loaded, the level starts on any key, and the break skips the
                            // blinking prompt for that frame.
                            if (isAnyKeyDown()) {
                                continueFlag = true;
                                bottomPanel = 0;
                                introX = 0;
                                clearStatCounters();
                                setSoftkeys(9);
                                setState(7);
                                subState = 1;
                                break;
                            }
                            screenGraphics.setClip(0, 0, 320, 224);
                            // The prompt is drawn while blinkCounter % 10 is 0 to 4, which is five
                            // frames in ten.
                            if (animTick % 10 < 5) {
                                textFont.drawText(graphics, getTextById(260), 160, 216, 320, 33);
                            }
                            // sprites[0] must be loaded once the level is.
                            sprites[0].drawFrame(screenGraphics, 1, false, 270, 183, 0, 0, 0);
                        }
                        break;
                    }
                case 7:
                    drawPlaying(graphics);
                    break;
                case 8:
                    {
                        stepState();
                        // updatePaused can change gameState, so the state is tested again after
                        // it.
                        if (gameState == 7 && subState == 4) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 224);
                        } else {
                            paintGame(graphics);
                        }
                        drawPauseOverlay();
                        break;
                    }
                // This case changes no state itself; it resets the level and clears every queued
                // command each time it runs.
                case 9:
                    releaseSketch();
                    Actor.resetLevel();
                    for (int index = 0; index < eventCount; index++) {
                        clearCommand(index);
                    }
                    stopMusic();
                    break;
                case 10:
                    if (InfoScreen.isActive()) {
                        int key = 0;
                        // Menu keys are mapped to the codes InfoScreen.handleKey takes. 5 and 18
                        // give the same code, 19 also resets menuOffset, and any other key passes
                        // 0.
                        switch (highestPressedBit()) {
                            case 1:
                                key = 21;
                                break;
                            case 2:
                                key = 32;
                                break;
                            case 3:
                                key = 23;
                                break;
                            case 4:
                                key = 24;
                                break;
                            case 5:
                            case 18:
                                key = 25;
                                break;
                            case 19:
                                selectedItem = 0;
                                key = 26;
                                break;
                            default:
                                break;
                        }
                        if (InfoScreen.handleKey(key)) {
                            animPhase = 3;
                            phaseTimer = 6;
                            resetCounters();
                            setState(1);
                            break;
                        }
                        InfoScreen.paint(graphics);
                    }
                    break;
                case 12:
                    {
                        screenGraphics.setClip(0, 0, 320, 224);
                        screenGraphics.setColor(463378);
                        screenGraphics.fillRect(0, 0, 320, 224);
                        boolean logoDone;
                        // Frames 0 to 49 show the logo with text 0, frames 50 to 99 show text 2
                        // alone, and at 100 the menu begins.
                        if (splashTimer < 50) {
                            screenGraphics.drawImage(publisherLogo, 162, 92, 3);
                            textFont2.setPalette(0);
                            textFont2.drawText(screenGraphics, getTextById(0), 160, 147, 320, 3);
                            splashTimer++;
                            logoDone = false;
                        } else if (splashTimer >= 100) {
                            logoDone = true;
                        } else {
                            textFont2.drawText(screenGraphics, getTextById(2), 160, 112, 240, 3);
                            splashTimer++;
                            logoDone = false;
                        }
                        if (logoDone) {
                            splashTimer = 0;
                            publisherLogo = null;
                            if (!useAltLabels) {
                                requestMusic(8, -1, true);
                            }
                            setState(3);
                        }
                        break;
                    }
                case 13:
                    updateMenu();
                    break;
                default:
                    // This exception is caught by the catch just below, so an unknown state only
                    // skips that frame's update and drawing.
                    throw new Exception(new StringBuffer().append("Illegal Game State: ").append(gameState).toString());
            }
        } catch (Throwable ignored) {}
        try {
            if (exitRequested) {
                stopMusic();
            } else if (active || !SoundPlayer.isPlaying(0)) {
                active = false;
                boolean restart = false;
                if (keyPending) {
                    keyPending = false;
                    stopMusic();
                }
                // a track that ended is played again while it still has repeats left
                if (backupScreen >= 0 && backupScreen <= 8) {
                    // A count of -1 repeats forever. Otherwise a count of n gives n plays in all:
                    // with 3, the track is replayed as the count drops to 2 and then to 1, and the
                    // third end clears pendingTrack.
                    if (trackRepeatCount == -1) {
                        pendingTrack = backupScreen;
                        restart = true;
                    } else if (trackRepeatCount > 1) {
                        trackRepeatCount--;
                        pendingTrack = backupScreen;
                        restart = true;
                    } else {
                        pendingTrack = -1;
                    }
                }
                // A track equal to the current one is started only when restart is set, so queuing
                // the track that is already playing does nothing.
                if (pendingTrack >= 0 && (restart || pendingTrack != backupScreen)) {
                    SoundPlayer.play(0, pendingTrack, 1, 100, 0);
                    backupScreen = pendingTrack;
                    pendingTrack = -1;
                }
            }
        } catch (Throwable ignored) {}
        if (hasFlag(16)) {
            // A frameTime of 0 is raised to 1 so that 1000 / frameTime never divides by zero; 40
            // ms shows 25. This also changes the amount added to runningTime next frame.
            if (dtMs == 0) {
                dtMs++;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 30, 18);
            screenGraphics.setColor(16744192);
            screenGraphics.drawString(new StringBuffer().append("").append(1000 / dtMs).toString(), 1, 0, 20);
        }
        if ((unlockFlags & 0x10) != 0) {
            DebugOverlay.paint(screenGraphics);
        }
    }

    /**
     * Returns the position of the first script whose element 0 equals scriptId, or -1. Only the
     * first scriptCount entries are searched.
     */
    static int findSeqIndex(int scriptId) {
        for (int index = 0; index < scriptCount; index++) {
            if (frameSeqs[index][0] == scriptId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * scriptTargetsPlayer becomes true when the player's areaId appears anywhere in the script,
     * element 0 included. Actor.player must be an Actor.
     */
    static void loadSequence() {
        Actor.setFrames(frameSeqs[bossPhase], seqLengths[bossPhase]);
        int areaId = ((Actor) Actor.player).index;
        short[] script = frameSeqs[bossPhase];
        boolean found = false;
        for (int index = 0; index < script.length; index++) {
            if (areaId == script[index]) {
                found = true;
                break;
            }
        }
        gameOver = found;
        cameraTargetX = 0;
        debugMode = false;
    }

    /**
     * Sets index, step and param to -1, the no-script state that stepScript and the play timer
     * test for.
     */
    static void endScript(boolean flag) {
        Actor.setStates(frameSeqs[bossPhase], seqLengths[bossPhase], flag);
        bossHealth = -1;
        bossPhase = -1;
        cursorSlot = -1;
    }

    /**
     * scriptSkipped is set first, so it is already true while Actor.finishScript runs.
     */
    static void skipScript() {
        debugMode = true;
        endScript(false);
    }

    /**
     * This is called once per update while scriptIndex >= 0. With scriptStep at -1 it starts the
     * script, and each later call runs one step. A length of 3 gives startScript and then three
     * runScript calls, after which scriptStep reaches 3 and endScript runs. A length of 0 ends the
     * script in the same call that starts it.
     */
    private static void stepSequence(int x, int y) {
        if (bossPhase >= 0) {
            int startIndex = bossPhase;
            if (bossHealth >= 0) {
                Actor.updateFromMap(x, y, frameSeqs[bossPhase], seqLengths[bossPhase]);
            } else {
                loadSequence();
            }
            // the script may have been replaced while it ran
            if (startIndex == bossPhase && ++bossHealth >= frameLengths[bossPhase]) {
                endScript(false);
            }
        }
    }

    /**
     * Linear search; returns false for an empty array.
     */
    private static boolean contains(int value, int[] values) {
        for (int index = 0; index < values.length; index++) {
            if (value == values[index]) {
                return true;
            }
        }
        return false;
    }

    static String lookupString(int id) {
        return getTextById(id);
    }

    static String buildText(int id) {
        // Level texts start one page past levelStringBase, and each page holds 2^pageShift texts.
        // With pageShift 10, level 4 has base 6, so id 3 maps to 7 × 1024 + 3 = 7171.
        return getTextById(id + (levelStringBase(currentLevel) + 1) * (1 << pageShift));
    }

    /**
     * Levels 0 to 2 map to themselves, 3 and above to level + 2 (3 gives 5, 7 gives 9), and 8
     * gives 12 instead of 10.
     */
    static int levelStringBase(int level) {
        if (level == 8) {
            return 12;
        }
        if (level >= 3) {
            return level + 2;
        }
        return level;
    }

    private static final int pageShift = 10;

    private static RuntimeException rethrow(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
    }

    private static void setCamera(int x, int y) {
        scrollTarget = x;
        scrollSpeed = y;
    }

    static void setCleared(boolean v) {
        levelCleared = v;
    }

    // The high nibble of id is the left soft key's slot, the low nibble the right one's, as in
    // the menu rows' byte 3; 9 gives 183 and 191.
    private static void setSoftkeys(int id) {
        drawSoftKeys(softKeyTextId((id & 0xf0) >> 4), softKeyTextId(id & 0xf), 1);
    }

    // The intro characters' portraits are animations of sprite 8, played over the one speaking.
    private static void drawPortrait(Graphics g, int frame, int x, int y, int flags, int anchor) {
        sprites[8].drawFrame(g, frame, false, x, y, flags, anchor, 0);
    }
}
