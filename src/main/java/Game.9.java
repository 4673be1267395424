import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class Game extends Canvas implements Runnable {
	private static int[] intTable;
	private static Graphics screenGraphics;
	static Sprite[] sprites;
	public static Sprite canvasGraphics;
	private static int[] indexTable;
	private static boolean stateFlag;
	private static boolean updateFlag;
	static int counter;
	private static long timestamp;
	static DataInputStream dataStream;
	private static int[] valueTable;
	static int offsetX;
	static int offsetY;
	static int extentX;
	static int extentY;
	static int[] numbers;
	static byte[][] byteTables;
	static int currentLevel;
	private static Image backgroundImage;
	static int[] pulseState;
	static int[] sourceValues;
	static int[] targetValues;
	private static byte[][] mapLayers;
	private static short[][] shortTables;
	private static byte[][] dataBlocks;
	private static int[][] intGrid;
	static long elapsedMillis;
	static int mode;
	static boolean activeFlag;
	static boolean visibleFlag;
	static int markerX;
	static int markerY;
	static int markerType;
	private static Image overlayImage;
	static int boundsWidth;
	static int boundsHeight;
	static byte[] unlockData;
	static boolean sessionPaused;
	static boolean pendingFlag;
	private static int chargeStep;
	static int totalStars;
	static int chargeLevel;
	private static int[] levelStatOffsets;
	private static int chargeTimer;
	private static int chargeMode;
	static boolean autoFire;
	private static boolean ammoCounted;
	private static boolean ammoToggled;
	static boolean dialogVisible;
	static int dialogState;
	static int selectedOption;
	static boolean softKeysShown;
	static int headerIcon;
	static int activeOverlay;
	static int[] dialogEntries;
	private static int colHeader;
	private static int bodyTextColor;
	private static int titleColor;
	private static int bodyShadowColor;
	private static int lineColor;
	private static int accentColor;
	private static int[][] portalPairs;
	private static int lavaLevel;
	static int fadeLevel;
	private static int pieceCount;
	static int bonusCount;
	private int[][]      gridOrder;
	private boolean[]   slotUsed;     // Whether each slot (1-9) is occupied
	private int gridRow;
	private int gridColumn;
	private int         selectStep;   // 0=choosing, 1=moving
	private int         cursorIndex;  // Currently selected slot (0-8)
	private int         firstEmpty;   // First unused slot index
	static int exitCode;
	static int sketchRow;
	private static int animDir;
	static int ammoReserve;
	private static int animY;
	static int speed;
	private static int burstCount;
	private static int burstDelay;
	private static boolean sketchDone;
	private static Image sketchImage;
	private static Graphics inventoryGraphics;
	private static int[] inventoryCounts;
	private static StringBuffer numberBuffer;
	private static Graphics paintGraphics = null;
	static boolean sleepRequested;
	private static int totalFrames;
	private static long qpsWindowStart;
	private static Display activeDisplay;
	private static boolean screenPrimed;
	private static MIDlet midlet;
	private static int frameDelay = 66;
	private long lastFrameTime;
	private static int dtMs;
	private static long qpsCounter;
	private static int elapsedTotal;
	static int frameCount;
	static int inputMask;
	private static int heldBits;
	private static int lastKeys;
	private static int heldKeys;
	private static int pendingPressed;
	private static int pendingReleased;
	private static int inputLockTime;
	private static Hashtable keyMap;
	private static Hashtable altKeyMap;
	private static Random random;
	private static String currentFileName;
	private static InputStream resourceInStream;
	private static short fixedSize;
	private static short currentSize;
	private static short[] strHeader;
	private static int streamPosition;
	private static byte[][] bufferPages;
	private static byte[] byteBuffer;

	static void savePlayerData() {
		try {
			RecordStore record = RecordStore.openRecordStore("/SC5.save", true);
			if (record.getNumRecords() == 0)
				record.addRecord(unlockData, 0, unlockData.length);
			else
				record.setRecord(1, unlockData, 0, unlockData.length);
			record.closeRecordStore();
		} catch (Throwable e) {
		}
	}

	static void sleepLevelResetState() {
		sessionPaused  = false;
		chargeLevel    = 0;
		chargeTimer    = 5;
		chargeMode     = 2;
	}

	static void submitLevelRecord(int record) {
		if (record > totalStars)
			totalStars = record;
	}

	static boolean isAutoLockLevel() {
		return chargeLevel > 0;
	}

	static boolean isSuperCharged() {
		return chargeLevel >= '\u0050';
	}

	static void postLevelAccumulate() {
		chargeStep = '\u0018';
		if (chargeLevel < '\u0050') {
			chargeLevel += chargeStep;
			if (chargeLevel > '\u0050') chargeLevel = '\u0050';
		}
		if (!sessionPaused && chargeLevel >= '\u0050') {
			sessionPaused = true;
			addPlayerStat(4);
			stopMusic();
			playSoundEffect(1, 10, 1, false);
			pulseState[2] = 0;
			pulseState[3] = 1;
		}
	}

	static void postLevelPlusBomb() {
		if (!sessionPaused) {
			sessionPaused = true;
			addPlayerStat(4);
			stopMusic();
			pulseState[2] = 0;
			pulseState[3] = 1;
		}
		chargeLevel = '\u0050' + 1;
	}

	static void cancelAutoFire() {
		if (chargeMode == '\u0002') chargeMode = 0;
	}

	static void setAutoFire(boolean val) {
		if (val && isSuperCharged() && Actor.countAvailableAmmo2(0) != 0) return;
		autoFire = val;
	}

	static void setAmmoCounted(boolean val) {
		ammoCounted = val;
	}

	static void toggleAmmoCount(boolean val) {
		ammoToggled = val;
	}

	static boolean isAnyAmmoGone() {
		return (autoFire | ammoCounted | ammoToggled);
	}

	private static void drawMessageBox(Graphics g) {
		g.setClip(0, 0, 320, 224);
		canvasGraphics.setFont(6);

		// Compute total dialog height from all options
		int totalHeight = 0;
		if (dialogEntries[4] == 1) {
			totalHeight = 68;
		} else {
			for (int i = 0; i < dialogEntries[4]; i++) {
				int idx = dialogEntries[i + 1] >> 16 & 0xFFFF;
				String line = buildText(idx);
				int colon = line.indexOf("}");
				String txt = line.substring(colon + 1).trim();
				totalHeight += canvasGraphics.getTextHeight(txt, 240) + 6;
			}
			totalHeight += 6;
			if (totalHeight < 68) totalHeight = 68;
		}
		drawBlendedRect(g, 0, 224 - totalHeight, 320, totalHeight, 0xFF0E2222, 0xFF091414);
		g.setColor(0xFFFFFF);
		g.drawLine(0, 224 - totalHeight, 320, 224 - totalHeight);

		if (dialogVisible && activeOverlay != 0 && dialogEntries[4] > 0) {
			int eyeTexId = activeOverlay >> 16 & 0xFFFF;
			int eyeFrame = activeOverlay & 0xFFFF;
			if (eyeTexId != 0 && sprites[eyeTexId] != null && dialogEntries[4] == 1) {
				sprites[eyeTexId].drawFrame(g, eyeFrame, false, 320, 224, 0, 0, 0);
			}
			canvasGraphics.setStyle(accentColor);
			if (dialogEntries[4] == 1) {
				// Single entry: wrapped body text
				String raw = buildText(dialogEntries[1] >> 16 & 0xFFFF);
				canvasGraphics.drawOutlinedText(g, raw, 10, 222 - (totalHeight + 8) / 2, 230, bodyTextColor, 3, bodyShadowColor, 6);
				if (dialogState == 2) sprites[12].drawFrame(g, 76, true, 123, 215, 0, 17, 0);
			} else {
				// Multi-option vertical list, each entry split at "}"
				int yA = 6;
				int boxTop = 226 - totalHeight;
				int hlBoxH = 0, hlBoxW = 0;
				int hlY = 0;
				for (int i = 0; i < dialogEntries[4]; i++) {
					int idx = dialogEntries[i + 1] >> 16 & 0xFFFF;
					String line = buildText(idx);
					int colon = line.indexOf("}");
					canvasGraphics.drawText(g, line.substring(0, colon + 1), 30,
						boxTop + yA, 240, 24);
					String txt = line.substring(colon + 1).trim();
					canvasGraphics.drawText(g, txt, 35, boxTop + yA, 240, 20);
					int txtH = canvasGraphics.getTextHeight(txt, 240);
					int txtW = canvasGraphics.getTextWidth(txt, 240) + 15;
					if (i == selectedOption) {
						hlY = yA - 3;
						hlBoxW = txtW + 6;
						hlBoxH = txtH + 6 - 3;
						// Marker beside the selected option
						sprites[5].drawFrame(screenGraphics, 9, true, 3, boxTop + 4 + yA, 0, 0, 0);
					}
					yA += txtH + 6;
				}
				// Pulsing highlight box around the selected option
				if (pulseState[0] < 56 || pulseState[0] > 94) pulseState[1] = -pulseState[1];
				pulseState[0] -= pulseState[1] * 6;
				int val = 255 * pulseState[0] / 100;
				g.setColor(val << 8);
				g.drawRect(16, boxTop + hlY, hlBoxW, hlBoxH);
			}
			if (dialogState == 1) {
				fillPatternRect(g, 0, 224 - totalHeight, 320, 224, 0xAA000000);
				g.setClip(0, 0, 320, 224);
			}
		}

		// Header box at the top of the screen
		if (headerIcon != 0) {
			int headTexId = headerIcon >> 16 & 0xFFFF;
			int headFrame = headerIcon & 0xFFFF;
			drawBlendedRect(g, 0, 0, 320, 64, 0xFF091414, 0xFF0E2222);
			g.setColor(0xFFFFFF);
			g.drawLine(0, 64, 320, 64);
			if (headTexId != 0 && sprites[headTexId] != null)
				sprites[headTexId].drawFrame(g, headFrame, false, 0, 64, 1, 0, 0);
			canvasGraphics.setStyle(lineColor);
			if (dialogState != 0 && dialogVisible) {
				String head = buildText(dialogEntries[0] >> 16 & 0xFFFF);
				canvasGraphics.drawOutlinedText(g, head, 55, 28, 230, colHeader, 3, titleColor, 6);
				if (dialogState == 1) sprites[12].drawFrame(g, 76, true, 308, 55, 0, 17, 0);
				else if (dialogState == 2 && dialogEntries[4] == 1) {
					fillPatternRect(g, 0, 0, 320, 64, 0xAA000000);
					g.setClip(0, 0, 320, 224);
				}
			}
		}
		if (softKeysShown) drawSoftKeys(182, 187, 1);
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
				if (unlockData[49] != 1) { texId = 20; frame = 0; break; }
			default: texId = 0;  frame = 1; break;
			case 11: texId = 85; frame = 0; break;
			case 12: texId = 84; frame = 0; break;
		}
		return frame & 0xFFFF | (texId & 0xFFFF) << 16;
	}

	private static void clearStatCounters() {
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 2; j++) {
				portalPairs[i][j] = 0;
			}
		}
	}

	static void addPlayerStat(int statIndex) {
		switch (statIndex) {
			case 8:
				portalPairs[8][0]++;
				break;
			case 9:
				elapsedMillis = 0L;
				portalPairs[9][0] = 0;
				break;
			case 11: // end of level: tally actors and finalize counters
				for (int i = 0; i < Actor.act3.length; i++) {
					Actor obj = Actor.act3[i];
					if (obj.state == 9 && obj.isStunned()) {
						portalPairs[0][0]++;
					} else if (obj.state == 84 && obj.phase == 0) {
						portalPairs[5][0]++;
					} else if (obj.state == 46) {
						portalPairs[10][0]++;
					}
				}
				portalPairs[9][0] = (int)(elapsedMillis / 1000L);
				portalPairs[1][0] -= (portalPairs[2][0] + portalPairs[3][0]);
				portalPairs[4][0] -= levelStatOffsets[currentLevel];
				if (portalPairs[4][0] < 0) portalPairs[4][0] = 0;
				break;
			default:
				portalPairs[statIndex][1]++;
		}
	}

	static void commitStats() {
		for (int i = 0; i < 11; i++) {
			portalPairs[i][0] += portalPairs[i][1];
			portalPairs[i][1] = 0;
		}
	}

	static void clearFrameStats() {
		for (int i = 0; i < 11; i++) {
			portalPairs[i][1] = 0;
		}
	}

	private boolean isGridSolved() {
		boolean ok = false;
		for (int r = 0; r < 3; r++) {
			int sum = Math.abs(gridOrder[r][0]) + Math.abs(gridOrder[r][1]) + Math.abs(gridOrder[r][2]);
			if (sum == 15) ok = true; else { ok = false; break; }
		}
		if (ok) {
			for (int c = 0; c < 3; c++) {
				int sum = Math.abs(gridOrder[0][c]) + Math.abs(gridOrder[1][c]) + Math.abs(gridOrder[2][c]);
				if (sum == 15) { ok = true; } else { ok = false; break; }
			}
		}
		return ok;
	}

	private int findNextFree(int start, int stop) {
		for (int i = start; (i = i < slotUsed.length - 1 ? i + 1 : 0) != stop; ) {
			if (!slotUsed[i]) return i;
		}
		return -1;
	}

	private int findPrevFree(int start, int stop) {
		for (int i = start; (i = i > 0 ? i - 1 : slotUsed.length - 1) != stop; ) {
			if (!slotUsed[i]) return i;
		}
		return -1;
	}

	private void placeCursorValue() {
		if (!slotUsed[cursorIndex] && gridOrder[gridRow][gridColumn] >= 0) {
			if (gridOrder[gridRow][gridColumn] > 0) {
				slotUsed[gridOrder[gridRow][gridColumn] - 1] = false;
			}
			slotUsed[cursorIndex] = true;
			gridOrder[gridRow][gridColumn] = cursorIndex + 1;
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
		drawBlendedRect(g, 0, 0, 320, 33, 0xFF0E2222, 0xFF091414);
		drawBlendedRect(g, 0, 224 - 48, 320, 48, 0xFF091414, 0xFF0E2222);
		g.setColor(0x154A4A);
		g.drawLine(0, 33, 320, 33);
		g.drawLine(0, 224 - 48, 320, 224 - 48);
		canvasGraphics.setStyle(0);

		StringBuffer sb_ = new StringBuffer();
		String pHdr = sb_.append(lookupString(173)).append(" ").append(pieceCount).append(" ")
						.append(lookupString(174)).toString();
		Sprite spr = sprites[75];

		if (isEdit) {
			String editTitle = lookupString(171);
			canvasGraphics.drawText(g, editTitle, 160, 16, 300, 3);
			// Row of the pieces not yet placed, centered
			int x;
			int cursorX = x = (320 - (pieceCount - 1 << 5)) / 2;
			for (int i = 0; i < 9; i++) {
				if (!slotUsed[i]) {
					if (i == cursorIndex) cursorX = x;
					spr.drawFrame(g, i + 3, true, x, 204, 0, 0, 0);
					x += 32;
				}
			}
			if (1 == selectStep) {
				spr.drawFrame(g, 13, true, cursorX, 204, 0, 0, 0);
			}
		} else {
			canvasGraphics.drawText(g, pHdr, 160, 190, 300, 3);

			String matchHint = lookupString(175);
			if (bonusCount == 0) matchHint += "--";
			canvasGraphics.drawTextLine(g, matchHint, 160 - (bonusCount * 15) / 2, 207, 17);

			Sprite cursorSpr = sprites[13];
			int hintW = canvasGraphics.getTextWidth(matchHint, 320) + 10;
			for (int i = 0; i < bonusCount; i++) {
				cursorSpr.drawFrameAt(screenGraphics, 19, 160 - (bonusCount * 15) / 2 + hintW / 2 + i * 15, 207, 0, 0, 0);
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
					animDir = 1;
					ammoReserve = 150;
					break;
				case 4: // off-screen image for this screen
					sketchDone = false;
					sketchImage = Image.createImage(160, 90);
					inventoryGraphics = sketchImage.getGraphics();
					inventoryCounts = new int[14400]; // 160×90 pixels
					inventoryGraphics.setColor(0x000000);
					inventoryGraphics.fillRect(0, 0, 160, 90);
					burstCount = 0;
					burstDelay = 0;
					speed = 0;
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
		inventoryCounts = null;
	}

	static void markSketchDone() {
		speed = 3;
	}

	private static int readSaveByte(int levelIdx, int rowIdx) {
		return unlockData[0 + levelIdx * 5 + rowIdx];
	}

	private static void drawSpriteIcon(Graphics g, int id, int x, int y, boolean pulse) {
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
	public static void drawClippedRgb(Graphics g, int[] data, int offset, int scanline, int x, int y, int width, int height, boolean alpha) {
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
				if (sleepRequested) {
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
		bufferPages = null;
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics g) {
		Graphics g1 = g;
		Game game = this;

		// Skip while paused or while a frame is still being drawn
		if (sleepRequested || screenPrimed) return;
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
		dtMs = (int)((qpsWindowStart = System.currentTimeMillis()) - qpsCounter);
		if (dtMs < 0) dtMs = 0;
		if (dtMs > 1000) dtMs = 1000;
		qpsCounter = qpsWindowStart;
		elapsedTotal += dtMs;
		frameCount++;

		try {
			paintGraphics = g1;
			game.render();
		} catch (Exception e) {
			totalFrames = -1;
		}
		screenPrimed = false;
	}

	// Looks the key up in the primary map, then in the secondary one
	private static byte lookupByte(int value) {
		Integer k = new Integer(value);
		byte result = 0;
		if (keyMap == null) return result;
		Integer val = (Integer) keyMap.get(k);
		if (val != null) result = val.byteValue();
		else {
			val = (Integer) altKeyMap.get(k);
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
		if (currentFileName != null && name.compareTo(currentFileName) == 0) return;
		closeResourceStream();
		currentFileName = name;
		resourceInStream = openResource2(name);
		fixedSize = (short) readStreamShort();
		currentSize = (short) readStreamShort();
		strHeader = new short[currentSize];
		for (int i = 0; i < currentSize; i++)
			strHeader[i] = (short) readStreamShort();
		streamPosition = 0;
		readStreamTables();
	}

	private static InputStream openResource2(String path) {
		InputStream in = "".getClass().getResourceAsStream(path);
		return in;
	}
}
