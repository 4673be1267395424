import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable {
	private static int[] buffer;
	private static byte[] cacheBytes;
	private static int elapsedTime;
	static int gameState;
	static boolean gameOver;
	static Sprite[] sprites;
	public static Sprite currentSprite;
	private static byte[] configData;
	private static int spriteCount;
	private static int loadedCount;
	private static int[][] mapData;
	private static int[] valueTable;
	private static boolean ready;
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
	static int cameraY;
	static int minX;
	static int maxX;
	static int currentZoom;
	static int currentRotation;
	static int ammo;
	static int boundRight;
	static int boundBottom;
	static int boundTop;
	static int focusOffset;
	static int gamePhase;
	static int[] cameraRect;
	static int cursorPos;
	static int cursorPos2;
	static int fadeLevel3;
	private static int bgX;
	private static int bgY;
	private static int bgWidth;
	private static int bgHeight;
	private static int bgColor;
	private static int bgAlpha;
	static byte[][] mapBytes;
	static boolean barsVisible;
	private static int eventCount;
	static int timeLimit;
	static int bgColorIndex;
	static int animTick3;
	private static int hudY;
	private static byte[] spareBytes;
	static int bonusTimer;
	private static int bgTimer;
	private static int blastDamage;
	private static int[] enemyX;
	static int[] mapRows;
	static int[] enemyType;
	static int[] enemyState;
	private static byte[][] altTiles;
	private static short[][] tileMap;
	private static int[] frameCounts;
	private static int[] sceneIds;
	private static byte[][] objectData;
	private static Image[] tileImages;
	private static int bgSpriteIndex;
	private static int bgFrame;
	private static boolean needsRedraw;
	private static int[] fallTable;
	static long elapsedMillis;
	static int bossPhase;
	static int bossHealth;
	static boolean gameOver2;
	private static int entryCount2;
	private static short[] frameLengths;
	private static byte[] keyMap;
	private static short[][] frameSeqs;
	static byte[][] objectCodes;
	static byte[][][] animations;
	static int phase;
	static boolean debugMode;
	static int animFrame2;
	private static int hudOffset;
	private static Image logoImage2;
	static int focusIndex;
	static int focusCount;
	static boolean autoFire;
	private static boolean dialogOpen;
	static boolean dialogOpen2;
	static int fadeLevel;
	static int bonusCount;
	static int exitCode;
	static int deaths;
	static int ammoReserve;
	private static boolean introDrawn;
	private static int threadCounter;
	private static Random random;

	static final void updateCamera(boolean smooth) {
		minX = ammo;
		maxX = boundRight;
		currentZoom = boundBottom;
		currentRotation = boundTop;

		// The cursor sits at the centre of the 320 by 190 view, so the camera's top-left lies 160
		// and 95 pixels back.
		int targetX = cursorPos - 160;
		int targetY = cursorPos2 - 95;

		if (targetX < minX) targetX = minX;
		if (targetX > maxX) targetX = maxX;
		if (targetY < currentRotation) targetY = currentRotation;
		if (targetY > currentZoom) targetY = currentZoom;

		// Clamp camera to map pixel bounds
		if (targetX < 0) targetX = 0;
		// Layer 0's pixel width less the 320-pixel view; x is kept strictly below this, while y
		// may equal its own limit.
		int maxPixelX = enemyType[0] - 320;
		if (targetX >= maxPixelX) targetX = maxPixelX - 1;

		if (targetY < 0) targetY = 0;
		int maxPixelY = enemyState[0] - 190;
		if (targetY > maxPixelY) targetY = maxPixelY;

		if (smooth) {
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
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
			if (dy == 1) cameraY++;
			else cameraY += dy / 2;
		} else {
			cameraX = targetX;
			cameraY = targetY;
			// Snapping also moves the cursor to the centre of the clamped view.
			cursorPos = targetX + 160;
			cursorPos2 = targetY + 95;
		}

		// Halved on every call, so a nonzero value decays to zero; e.g. 8 becomes 4, 2, 1, 0.
		if (gamePhase != 0) gamePhase = gamePhase / 2;

		// Left, top, right and bottom of the visible area in map pixels.
		cameraRect[0] = cameraX;
		cameraRect[1] = cameraY;
		cameraRect[2] = cameraX + 320;
		cameraRect[3] = cameraY + 190;
	}

	static void setState(int state) {
		if (state == 6) {
			stopMusic();
		}
		gameState = state;
		// elapsedTime counts from entry into the new state.
		elapsedTime = 0;

		if (gameState == 7 && exitCode == 4) {
			Actor.player.setAction(54);
			setScreen(deaths);
			introDrawn = false;
		}
	}

	final void startGame() {
		Game game = this;

		// Start the worker thread only once
		if (threadCounter < 0) {
			long now = System.currentTimeMillis();
			if (random == null) {
				random = new Random(now);
			} else {
				random.setSeed(now);
			}
			threadCounter = 0;
			new Thread(game).start();
		}

		gameRunning = 0;
		resetInput();
	}

	// Frees the previous level's data in steps; returns true when done.
	private static boolean unloadAssets() {
		switch (fadeLevel3) {
			case 1:
				fadeLevel3 = 2;
				break;
			case 2:
				for (int i = loadedCount; i < spriteCount; i++) {
					// Slot 5 and every slot below loadedCount survive the unload.
					if (sprites[i] != null && i != 5) {
						sprites[i].release();
						sprites[i].dispose();
						sprites[i] = null;
					}
				}
				fadeLevel3 = 3;
				break;
			case 3:
				enemyX = null;
				mapRows = null;
				enemyType = null;
				enemyState = null;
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
				fadeLevel3 = 4;
				break;
			case 4:
				tileImages = null;
				fadeLevel3 = 5;
				break;
			case 5:
				Actor.releaseSprites();
				frameLengths = null;
				keyMap = null;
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
				freeLevelData(1 + bgColorIndex);
				fadeLevel3 = 6;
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
				int w = 40;
				int h = 25;
				logoImage2 = Image.createImage(w, h);
				logoImage2.getGraphics();

				bossPhase = -1;
				bossHealth = -1;
				barsVisible = false;

				resetState();
				autoFire = false;
				dialogOpen = false;
				fadeLevel = 0;
				bonusCount = 0;
				phase = 0;
				animTick3 = 0;
				dialogOpen2 = false;
				timeLimit = 0;
				elapsedMillis = 0L;
				focusIndex = -1;
				focusCount = 0;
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
				int maxX = enemyType[0] - 320;
				int maxY = enemyState[0] - 190;
				int minX = maxX;
				ammo = 0;
				boundRight = minX;
				boundBottom = maxY;
				boundTop = 0;
				focusOffset = 0;
				Actor.player.checkEdgeDrop();
				// Snap without smoothing so the camera is already in place before the first sprite
				// updates.
				updateCamera(false);
				Actor.updateSprites(cameraX, cameraY);
				Actor.runUpdate();
				Actor.updateSprites(cameraX, cameraY);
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
		animFrame2 = 390;
		hudOffset = randomRange(0, 1);
		bgTimer = 0;
		gameRunning = 0;
		if (sprites[8] != null) {
			sprites[8].setSequence(-1);
			sprites[8].setFrame(0);
		}
		if (sprites[9] != null) {
			int col = bgColorIndex;
			if (col == 4 || col == 8 || col == 9 || col == 10 || col == 11 || col == 12) {
				sprites[9].setSequence(0);
			} else {
				sprites[9].setSequence(-1);
			}
		}
		needsRedraw = true;
		// Unload step 1 with load stage 0 makes the next advanceLoad call begin by freeing the
		// previous level.
		fadeLevel3 = 1;
		bgY = 0;
	}

	// Advances level loading by one step; returns the progress, 200 when finished.
	private static int advanceLoad(int spriteIndex) {

		// A throw inside a step is caught below and leaves bgY unchanged, so the same stage runs
		// again on the next call.
		try {
			// Stages run 0 unload, 2 sprites, 3 map, 4 tiles, 1 loadNextStep, 5 scene, 6 level
			// init, 7 done; the sprite, map, tile, scene and init stages start from a step counter
			// of 1 set by the stage before them.
			switch (bgY) {
				case 0:
					if (unloadAssets()) {
						unloadUnused(fallTable);
						bgWidth = 1;

						bgY = 2;
					} else {
						gameRunning++;
					}
					break;
				case 1:
					if (loadNextStep(bgColorIndex, null)) {
						bgAlpha = 1;

						bgY = 5;
					} else {
						gameRunning++;
					}
					break;
				case 2:
					if (loadSprites(spriteIndex)) {
						bgHeight = 1;

						bgY = 3;
					} else {
						gameRunning++;
					}
					break;
				case 3: {
					int entry = spriteIndex;
					boolean done = false;
					switch (bgHeight) {
						case 1:
							openResource("/Map");
							bgHeight = 2;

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
							// this group's file is the entry's offset minus that of the group's
							// first entry; e.g. 1300 - 1000 skips 300 bytes.
							int skip = entryOffsets[entry] - firstOffset;
							dataStream.skipBytes(skip);
							bgHeight = 3;

							break;
						}
						case 3: {
							// The first byte is the layer count; the byte after it is read only to
							// advance the stream.
							blastDamage = dataStream.readByte();
							dataStream.readByte();
							enemyX = new int[blastDamage];
							mapRows = new int[blastDamage];
							enemyType = new int[blastDamage];
							enemyState = new int[blastDamage];
							altTiles = new byte[blastDamage][];
							tileMap = new short[blastDamage][];
							frameCounts = new int[blastDamage];
							sceneIds = new int[blastDamage];
							bgHeight = 4;
							loadIndex = 0;

							break;
						}
						case 4: {
							int slot;
							if ((slot = loadIndex) < blastDamage) {
								sceneIds[slot] = dataStream.readByte();
								enemyX[slot] = dataStream.readShort();
								mapRows[slot] = dataStream.readShort();
								// Layer sizes are read in cells and kept in pixels at 20 per cell;
								// e.g. 16 by 10 cells gives 320 by 200 pixels and 160 tile reads.
								enemyType[slot] = enemyX[slot] * 20;
								enemyState[slot] = mapRows[slot] * 20;
								int cellCount = enemyX[slot] * mapRows[slot];
								if (bgColorIndex != 3) {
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
								bgHeight = 5;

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

						bgY = 4;
					} else {
						gameRunning++;
					}
					break;
				}
				case 4:
					if (loadTiles()) {
						hudY = 5;

						bgY = 1;
					} else {
						gameRunning++;
					}
					break;
				case 5:
					if (loadScene(spriteIndex)) {
						bgX = 1;

						bgY = 6;
					} else {
						gameRunning++;
					}
					break;
				case 6:
					if (initLevelStep()) {
						bgY = 7;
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
		if (bgY != 7) {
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
							if (slot >= spriteCount) {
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
					tileImages = new Image[blastDamage];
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
							dataStream.read(bytes);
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
		switch (bgAlpha) {
			case 1:
				openResource("/Scene");
				bgAlpha = 2;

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
				bgAlpha = 3;

				break;
			}
			case 3: {
				// These header fields are read only to reach the background sprite index.
				dataStream.readInt();
				dataStream.readShort();
				dataStream.readShort();
				bgSpriteIndex = dataStream.readShort();
				bgFrame = Palette.bgFrameTable[bgColorIndex];
				bgAlpha = 4;

				break;
			}
			case 4:
				Actor.loadSprites();

				bgAlpha = 5;
				break;
			case 5: {
				byte rowCount;
				mapBytes = new byte[rowCount = dataStream.readByte()][];
				for (int row = 0; row < rowCount; row++) {
					// Each row holds eight bytes per counted unit plus one; e.g. a count of 3
					// gives 25 bytes.
					int size = (dataStream.readByte() << 3) + 1;
					mapBytes[row] = new byte[size];
					byte[] bytes = mapBytes[row];
					dataStream.read(bytes);
				}
				frameLengths = new short[entryCount2 = dataStream.readByte()];

				keyMap = new byte[entryCount2];
				frameSeqs = new short[entryCount2][];
				objectCodes = new byte[entryCount2][];
				animations = new byte[entryCount2][][];
				for (int row = 0; row < entryCount2; row++) {
					frameLengths[row] = dataStream.readShort();
					byte readByte1 = dataStream.readByte();
					keyMap[row] = (byte) readByte1;
					frameSeqs[row] = new short[readByte1];
					objectCodes[row] = new byte[readByte1];
					animations[row] = new byte[readByte1][];
					for (int col = 0; col < readByte1; col++) {
						frameSeqs[row][col] = dataStream.readShort();
						byte readByte2 = dataStream.readByte();
						objectCodes[row][col] = readByte2;
						// Same eight-bytes-per-unit rule without the extra byte; e.g. a count of 2
						// gives 16 bytes.
						animations[row][col] = new byte[readByte2 << 3];
						byte[] bytes = animations[row][col];
						dataStream.read(bytes);
					}
				}
				bgAlpha = 6;

				break;
			}
			case 6:
				addEntry("/EN", entry + 1);

				bgAlpha = 7;
				break;
			case 7:
				bgAlpha = 8;
				break;
			case 8:
				openResource((String) null);

				return true;
			default:
				break;
		}
		return false;
	}
}
