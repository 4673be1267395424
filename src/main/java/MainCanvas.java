import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game as a state machine on gameState: 0 init, 1 splash and menu loading, 3 menu, 4 menu
 * teardown, 6 level loading, 7 play, 8 pause, 9 level reset, 10 info screen, 12 publisher logo, 13
 * menu update only. All drawing uses a fixed 320 × 224 layout.
 */
final class MainCanvas extends Canvas implements Runnable {
    private static int runningTime;
    static int gameState;
    static int gameSubState;
    private static Graphics currentGraphics;
    static boolean isRunning;
    static boolean soundEnabled;
    static Sprite[] sprites;
    private static Sprite titleFont;
    public static Sprite mainFont;
    private static Sprite smallFont;
    private static byte[] configBytes;
    private static int configRowCount;
    private static int configColumnCount;
    private static int configValueCount;
    private static int[][] configTable;
    private static int[] configValues;
    private static int menuCursor;
    private static int menuTop;
    private static boolean soundPromptDone;
    private static int currentTrack;
    private static int pendingTrack;
    private static int trackRepeatCount;
    private static boolean stopSoundsPending;
    private static boolean forceTrackUpdate;
    private static boolean pendingRepaint;
    static int keyCode;
    static DataInputStream resourceStream;
    private static int loadProgress;
    private static boolean loadingDone;
    static int nextState;
    static int previousState;
    static int menuSelectionIndex;
    static int menuItemTotal;
    static boolean gameStarted;
    static byte[][] levelData;
    static boolean overlayActive;
    private static int objectCount;
    static int currentLevel;
    static int cameraX;
    static int savedProgress;
    private static int initStep;
    private static int initPhase;
    private static int splashTimer;
    private static Image splashImage;
    private static Image publisherLogo;
    private static byte[] fontMetrics;
    private static byte[] fontGlyphs;
    private static int menuOffset;
    private static int textScroll;
    private static int fadeAlpha;
    private static int returnMenu;
    private static int returnItem;
    private static int splashStep;
    private static Image[] iconImages;
    private static Random random;
    private static int[] angleTable;
    private static int[] sineTable;
    private static boolean pendingInit;
    private static int[] coreResources;
    private static int[] menuResources;
    private static long logoStartTime;
    static long playTime;
    private static boolean portraitMode;
    static int scriptIndex;
    static int scriptStep;
    static int scriptParam;
    static boolean scriptTargetsPlayer;
    static boolean scriptSkipped;
    private static int scriptCount;
    private static short[] scriptLengths;
    private static byte[] scriptFlags;
    private static short[][] scripts;
    static int scriptTimer;
    static int dialogState;
    static int cameraY;
    private static int debugFlags;
    private static int debugCounter;
    static int introY;
    static int introX;
    static int introTimer;
    private static int introCharacter;
    private static int scrollDelay;
    private static Image backBuffer;
    static int saveVersion;
    static byte[] saveData;
    static int selectedSlot;
    static boolean timerFrozen;
    static int[] scoreTable;
    private static int[] gradientColors;
    private static int[] gradientPixels;
    private static Graphics screenGraphics = null;
    static boolean soundMuted;
    private static MIDlet midlet;
    private static int frameTime;
    static int blinkCounter;
    private static InputStream packStream;
    private static int packOffset;
    private static boolean packInMemory;
    private static byte[] packBuffer;
    private static int bytesRead = 0;

    private void updateAndPaint() {
        runningTime += frameTime;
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
            screenGraphics.setClip(0, 0, width, height);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, width, height);
            screenGraphics.setColor(16777215);
            int centerX = width >> 1;
            int centerY = height >> 1;
            // Anchor 17 is Graphics.HCENTER | TOP. The tops of the six lines are 30 px apart and
            // symmetric about centerY, from -75 to +75.
            screenGraphics.drawString(line1, centerX, centerY - 75, 17);
            screenGraphics.drawString(line2, centerX, centerY - 45, 17);
            screenGraphics.drawString(line3, centerX, centerY - 15, 17);
            screenGraphics.drawString(line4, centerX, centerY + 15, 17);
            screenGraphics.drawString(line5, centerX, centerY + 45, 17);
            screenGraphics.drawString(line6, centerX, centerY + 75, 17);
            return;
        }
        if (portraitMode) {
            portraitMode = false;
            hideNotify();
            showNotify();
        }
        // the play timer runs only while the player is in control, capped at 99:59
        if (gameState == 7 && gameSubState == 1 && (!(scriptStep >= 0 && scriptIndex >= 0) || !scriptTargetsPlayer)
                && !timerFrozen && !overlayActive && dialogState == 0) {
            // A script counts as running only when scriptIndex and scriptStep are both 0 or more.
            // A running script stops the timer only if scriptTargetsPlayer is set.
            playTime += (long) frameTime;
            // 5999000 ms is 5999 s, that is 99 minutes and 59 seconds.
            if (playTime > 5999000L) {
                playTime = 5999000L;
            }
        }
        Graphics graphics = screenGraphics;
        currentGraphics = graphics;
        if (hasDebugFlag(16)) {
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
                                    loadProgress++;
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
                                        configColumnCount = resourceStream.readByte();
                                        configValueCount = resourceStream.readByte();
                                        configBytes = new byte[configRowCount = resourceStream.readByte()];
                                        configValues = new int[configValueCount];
                                        configTable = new int[configRowCount][configColumnCount];
                                        resourceStream.read(configBytes);
                                        for (int row = 0; row < configRowCount; row++) {
                                            for (int column = 0; column < configTable[row].length; column++) {
                                                configTable[row][column] = resourceStream.readInt();
                                            }
                                        }
                                        Actor.loadConfig();
                                        openResource(null);
                                        initStep = 3;
                                        loadProgress++;
                                        break;
                                    }
                                case 3:
                                    random.setSeed(System.currentTimeMillis());
                                    openResource("/Math");
                                    // /Math holds 91 ints for sineTable followed by 90 for
                                    // angleTable, and the two loops must keep that order.
                                    for (int index = 0; index < 91; index++) {
                                        sineTable[index] = resourceStream.readInt();
                                    }
                                    for (int index = 0; index < 90; index++) {
                                        angleTable[index] = resourceStream.readInt();
                                    }
                                    openResource(null);
                                    initStep = 4;
                                    loadProgress++;
                                    break;
                                case 4:
                                    loadProgress++;
                                    initDone = true;
                                    break;
                                default:
                                    break;
                            }
                        } while (!initDone);
                        initPhase = 5;
                        // Core resources load in a tight loop within this one frame, unlike the
                        // menu resources in state 1, which take one call per frame.
                        while (!loadResources(0, coreResources)) {}
                        loadTexts("/EN", 0);
                        System.gc();
                        openResource("/mf");
                        // The leading short is skipped. Each metric takes 4 bytes and each glyph
                        // 8, so 20 metrics and 96 glyphs give arrays of 80 and 768 bytes. Both
                        // counts are signed bytes.
                        resourceStream.readShort();
                        byte metricCount = resourceStream.readByte();
                        byte glyphCount = resourceStream.readByte();
                        fontMetrics = new byte[metricCount << 2];
                        fontGlyphs = new byte[glyphCount << 3];
                        resourceStream.read(fontMetrics);
                        resourceStream.read(fontGlyphs);
                        openResource(null);
                        openPack("/1");
                        openPackEntry(0);
                        // bytesRead is zeroed so that, when the pack is read as a stream, what it
                        // gathers during readPackData belongs to this entry alone; adding it to
                        // packOffset keeps the offset in step with the stream.
                        bytesRead = 0;
                        Object paletteData;
                        if (packInMemory) {
                            byte[] entry = readPackEntry(0);
                            paletteData = readPackData(new ByteArrayInputStream(entry));
                        } else {
                            paletteData = readPackData(packStream);
                            packOffset += bytesRead;
                        }
                        // The first entry of pack /1 must decode to an int[]; any other type
                        // throws here, and state 0 starts over next frame.
                        int[] palette = (int[]) paletteData;
                        closePack();
                        Sprite.setSharedPalette(palette);
                        try {
                            RecordStore store;
                            // The store is created if absent. Record 1 is copied into saveData
                            // from offset 0. An empty store, a buffer too short, or any other
                            // failure leaves saveData as it was.
                            if ((store = RecordStore.openRecordStore("/SC5.save", true)).getNumRecords() != 0) {
                                store.getRecord(1, saveData, 0);
                            }
                            store.closeRecordStore();
                        } catch (Throwable ignored) {}
                        // This runs whether or not a record was loaded, so saveData must already
                        // hold at least 51 bytes.
                        savedProgress = saveData[50];
                        // render the gradient column once and keep its pixels
                        Image image = Image.createImage(1, gradientColors.length);
                        Graphics imageGraphics = image.getGraphics();
                        imageGraphics.setClip(0, 0, 1, gradientColors.length);
                        drawRgb(imageGraphics, gradientColors, 0, 1, 0, 0, 1, gradientColors.length, false);
                        gradientPixels = new int[gradientColors.length];
                        // Reading back through getRGB gives the colors as the image stored them,
                        // which can differ from the requested ones on displays with fewer colors.
                        image.getRGB(gradientPixels, 0, 1, 0, 0, 1, gradientColors.length);
                        // From here on state 0 must not run again, because the block above reads
                        // gradientColors.length.
                        gradientColors = null;
                        // 320 × 224 is the same fixed size every state draws to.
                        InfoScreen.init(midlet, GloftSPC5.display, 320, 224);
                        pendingInit = true;
                        initMenuScreen();
                        menuCursor = 1;
                        menuTop = 0;
                        setGameState(1);
                        break;
                    }
                case 1:
                    {
                        boolean logoShown = sprites[1] != null;
                        if (logoShown) {
                            // This is refreshed on every frame the logo is drawn, so the wait
                            // further down counts from the last logo frame rather than the first.
                            logoStartTime = System.currentTimeMillis();
                            currentGraphics.setClip(0, 0, 320, 224);
                            currentGraphics.setColor(16777215);
                            currentGraphics.fillRect(0, 0, 320, 224);
                            sprites[1].paintAnimation(currentGraphics, 1, true, 160, 112, 0, 0, 0);
                            pendingInit = false;
                        } else {
                            currentGraphics.setClip(0, 0, 320, 224);
                            if (splashImage != null) {
                                currentGraphics.drawImage(splashImage, 0, 0, 0);
                            } else {
                                fadeAlpha = 255;
                            }
                            // fadeAlpha << 24 puts the value in the top byte with zero RGB bits,
                            // so 255 gives 0xFF000000. Only rows 0 to 207 are covered; the bar
                            // below fills rows 208 to 223.
                            fillTranslucentRect(currentGraphics, 0, 0, 320, 208, fadeAlpha << 24);
                            // fadeAlpha drops by 16 per frame and stops at 81. From 255 it reaches
                            // 95 after ten frames; the next step would give 79, so it is clamped
                            // to 81. Without a splash image it is forced back to 255 every frame.
                            if (fadeAlpha > 81 && (fadeAlpha -= 16) < 81) {
                                fadeAlpha = 81;
                            }
                            drawGradientBar(currentGraphics, 0, 208, 320, 16, 594964, 8, 7, 926242, 0);
                            currentGraphics.setClip(0, 0, 320, 224);
                            mainFont.drawText(screenGraphics, getText(291), 160, 206, 320, 33);
                        }
                        boolean splashReady;
                        // One step runs per frame, so the screen is redrawn between slow loads.
                        // Step 3 repeats until loadResources reports the menu resources complete.
                        switch (splashStep) {
                            case 1:
                                splashStep = 2;
                                splashReady = false;
                                break;
                            case 2:
                                if (splashImage == null) {
                                    splashImage = Image.createImage("/spn");
                                }
                                splashStep = 3;
                                splashReady = false;
                                break;
                            case 3:
                                if (loadResources(0, menuResources)) {
                                    splashStep = 4;
                                    // titleFont and mainFont are the same sprite, so spacing set
                                    // on one applies to the other.
                                    titleFont = sprites[4];
                                    mainFont = sprites[4];
                                    smallFont = sprites[3];
                                }
                                splashReady = false;
                                break;
                            case 4:
                                splashTimer = 1;
                                smallFont.setCharSpacing(1);
                                smallFont.setSpaceWidth(5);
                                titleFont.setCharSpacing(-1);
                                titleFont.setSpaceWidth(5);
                                mainFont.setCharSpacing(-1);
                                mainFont.setSpaceWidth(5);
                                splashStep = 5;
                                splashReady = false;
                                break;
                            case 5:
                                // With sound on, the first pass opens menu 0 and marks the prompt
                                // done without starting music; later passes open menu 1 and start
                                // track 8.
                                if (soundEnabled) {
                                    if (soundPromptDone) {
                                        openMenu(1);
                                        playMusic(8, -1, true);
                                    } else {
                                        soundPromptDone = true;
                                        openMenu(0);
                                    }
                                } else {
                                    openMenu(1);
                                }
                                splashStep = 6;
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
                                    if (System.currentTimeMillis() - logoStartTime < 3000L) {
                                        try {
                                            Thread.sleep(3000L - (System.currentTimeMillis() - logoStartTime));
                                        } catch (Exception ignored) {}
                                    }
                                    setGameState(12);
                                }
                            } else {
                                if (!soundEnabled) {
                                    playMusic(8, -1, true);
                                }
                                setGameState(3);
                            }
                        }
                        loadProgress++;
                        break;
                    }
                case 2:
                    break;
                case 3:
                    updateMenuInput();
                    updateMenu();
                    break;
                case 4:
                    if (splashImage != null) {
                        splashImage = null;
                    }
                    unloadMenu();
                    clearImages();
                    prepareLoading();
                    setGameState(6);
                    break;
                case 6:
                    {
                        stopSounds();
                        // Sounds are stopped on every loading frame.
                        boolean levelLoaded = loadLevelStep(currentLevel) >= 200;
                        if (levelLoaded) {
                            finishLoading();
                        }
                        // loadProgress counts half percents, so 150 shows 75%.
                        int percent = loadProgress >> 1;
                        if (pendingInit) {
                            finishLoading();
                        }
                        int textBase = levelStringBase(currentLevel);
                        currentGraphics.setColor(463378);
                        currentGraphics.fillRect(0, 31, 320, 110);
                        currentGraphics.setClip(0, 35, 320, 70);
                        // The text starts at y 105, the bottom edge of the 70 px clip that begins
                        // at 35, and moves up one pixel per frame. Once it has moved textHeight +
                        // 70 pixels it has fully left the top, and it restarts at the bottom. A
                        // negative scrollDelay pauses the scroll for that many frames.
                        int textHeight = mainFont.getTextHeight(getText(textBase + 276), 300);
                        mainFont.drawText(currentGraphics, getText(textBase + 276), 160, 105 - textScroll, 300, 17);
                        if (scrollDelay < 0) {
                            scrollDelay++;
                        } else {
                            textScroll++;
                            scrollDelay = 0;
                        }
                        if (textScroll > textHeight + 70) {
                            textScroll = 0;
                        }
                        currentGraphics.setClip(0, 31, 320, 110);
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
                                            drawPortrait(currentGraphics, 97 + (introCharacter << 1), introX + 40, 81, 0, 0);
                                        } else {
                                            drawPortrait(currentGraphics, 97 + (introCharacter << 1) + 1, introX - 40, 81, 0, 0);
                                        }
                                    }
                                } else if (percent < 70) {
                                    leftAnimation = 54;
                                    leftFlip = 0;
                                    rightAnimation = 12;
                                    introX = 160;
                                    if (percent < 50) {
                                        drawPortrait(currentGraphics, 97 + (introCharacter << 1), introX + 40, 81, 0, 0);
                                    } else {
                                        drawPortrait(currentGraphics, 97 + (introCharacter << 1) + 1, introX - 40, 81, 0, 0);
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
                            sprites[8].paintAnimation(currentGraphics, leftAnimation, true, introX - 40, 140, leftFlip != 0 ? 1 : 0, 0, 0);
                            sprites[9].paintAnimation(currentGraphics, rightAnimation, true, introX + 40, 140, 1, 0, 0);
                        }
                        if (percent < 100) {
                            currentGraphics.setClip(220, 162, 100, 47);
                            currentGraphics.setColor(463378);
                            currentGraphics.fillRect(220, 162, 100, 47);
                            mainFont.drawText(currentGraphics, new StringBuffer().append(percent).append("%").toString(), 290, 169, 320, 10);
                            if (sprites != null && sprites[0] != null) {
                                // The frame scales percent over the animation: with 9 frames, 50%
                                // gives (9 - 1) × 50 / 100 = 4.
                                int frame = (sprites[0].getFrameCount(0) - 1) * percent / 100;
                                sprites[0].paintFrame(currentGraphics, 0, frame, 270, 183, 0, 0, 0);
                                sprites[0].advanceFrame(1);
                            }
                        }
                        if (levelLoaded) {
                            // Once loaded, the level starts on any key, and the break skips the
                            // blinking prompt for that frame.
                            if (anyKeyPressed()) {
                                gameStarted = true;
                                introTimer = 0;
                                introX = 0;
                                startLevel();
                                setSoftkeys(9);
                                setGameState(7);
                                gameSubState = 1;
                                break;
                            }
                            currentGraphics.setClip(0, 0, 320, 224);
                            // The prompt is drawn while blinkCounter % 10 is 0 to 4, which is five
                            // frames in ten.
                            if (blinkCounter % 10 < 5) {
                                mainFont.drawText(graphics, getText(260), 160, 216, 320, 33);
                            }
                            // sprites[0] must be loaded once the level is.
                            sprites[0].paintAnimation(currentGraphics, 1, false, 270, 183, 0, 0, 0);
                        }
                        break;
                    }
                case 7:
                    drawPlaying(graphics);
                    break;
                case 8:
                    {
                        updatePaused();
                        // updatePaused can change gameState, so the state is tested again after
                        // it.
                        if (gameState == 7 && gameSubState == 4) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 224);
                        } else {
                            drawGame(graphics);
                        }
                        drawPauseOverlay();
                        break;
                    }
                // This case changes no state itself; it resets the level and every object each
                // time it runs.
                case 9:
                    clearImages();
                    Actor.resetLevel();
                    for (int index = 0; index < objectCount; index++) {
                        initObject(index);
                    }
                    stopSounds();
                    break;
                case 10:
                    if (InfoScreen.isActive()) {
                        int key = 0;
                        // Menu keys are mapped to the codes InfoScreen.handleKey takes. 5 and 18
                        // give the same code, 19 also resets menuOffset, and any other key passes
                        // 0.
                        switch (readMenuKey()) {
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
                                menuOffset = 0;
                                key = 26;
                                break;
                            default:
                                break;
                        }
                        if (InfoScreen.handleKey(key)) {
                            returnMenu = 3;
                            returnItem = 6;
                            initMenuScreen();
                            setGameState(1);
                            break;
                        }
                        InfoScreen.paint(graphics);
                    }
                    break;
                case 12:
                    {
                        currentGraphics.setClip(0, 0, 320, 224);
                        currentGraphics.setColor(463378);
                        currentGraphics.fillRect(0, 0, 320, 224);
                        boolean logoDone;
                        // Frames 0 to 49 show the logo with text 0, frames 50 to 99 show text 2
                        // alone, and at 100 the menu begins.
                        if (splashTimer < 50) {
                            currentGraphics.drawImage(publisherLogo, 162, 92, 3);
                            titleFont.setPalette(0);
                            titleFont.drawText(currentGraphics, getText(0), 160, 147, 320, 3);
                            splashTimer++;
                            logoDone = false;
                        } else if (splashTimer >= 100) {
                            logoDone = true;
                        } else {
                            titleFont.drawText(currentGraphics, getText(2), 160, 112, 240, 3);
                            splashTimer++;
                            logoDone = false;
                        }
                        if (logoDone) {
                            splashTimer = 0;
                            publisherLogo = null;
                            if (!soundEnabled) {
                                playMusic(8, -1, true);
                            }
                            setGameState(3);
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
            if (soundMuted) {
                stopSounds();
            } else if (forceTrackUpdate || !SoundPlayer.isPlaying(0)) {
                forceTrackUpdate = false;
                boolean restart = false;
                if (stopSoundsPending) {
                    stopSoundsPending = false;
                    stopSounds();
                }
                // a track that ended is played again while it still has repeats left
                if (currentTrack >= 0 && currentTrack <= 8) {
                    // A count of -1 repeats forever. Otherwise a count of n gives n plays in all:
                    // with 3, the track is replayed as the count drops to 2 and then to 1, and the
                    // third end clears pendingTrack.
                    if (trackRepeatCount == -1) {
                        pendingTrack = currentTrack;
                        restart = true;
                    } else if (trackRepeatCount > 1) {
                        trackRepeatCount--;
                        pendingTrack = currentTrack;
                        restart = true;
                    } else {
                        pendingTrack = -1;
                    }
                }
                // A track equal to the current one is started only when restart is set, so queuing
                // the track that is already playing does nothing.
                if (pendingTrack >= 0 && (restart || pendingTrack != currentTrack)) {
                    SoundPlayer.play(0, pendingTrack, 1, 100, 0);
                    currentTrack = pendingTrack;
                    pendingTrack = -1;
                }
            }
        } catch (Throwable ignored) {}
        if (hasDebugFlag(16)) {
            // A frameTime of 0 is raised to 1 so that 1000 / frameTime never divides by zero; 40
            // ms shows 25. This also changes the amount added to runningTime next frame.
            if (frameTime == 0) {
                frameTime++;
            }
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 30, 18);
            currentGraphics.setColor(16744192);
            currentGraphics.drawString(new StringBuffer().append("").append(1000 / frameTime).toString(), 1, 0, 20);
        }
        if ((debugFlags & 0x10) != 0) {
            DebugOverlay.paint(currentGraphics);
        }
    }

    /**
     * Returns the position of the first script whose element 0 equals scriptId, or -1. Only the
     * first scriptCount entries are searched.
     */
    static int findScript(int scriptId) {
        for (int index = 0; index < scriptCount; index++) {
            if (scripts[index][0] == scriptId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * scriptTargetsPlayer becomes true when the player's areaId appears anywhere in the script,
     * element 0 included. Actor.player must be an Actor.
     */
    static void startScript() {
        Actor.beginScript(scripts[scriptIndex], scriptFlags[scriptIndex]);
        int areaId = ((Actor) Actor.player).areaId;
        short[] script = scripts[scriptIndex];
        boolean found = false;
        for (int index = 0; index < script.length; index++) {
            if (areaId == script[index]) {
                found = true;
                break;
            }
        }
        scriptTargetsPlayer = found;
        scriptTimer = 0;
        scriptSkipped = false;
    }

    /**
     * Sets index, step and param to -1, the no-script state that stepScript and the play timer
     * test for.
     */
    static void endScript(boolean flag) {
        Actor.finishScript(scripts[scriptIndex], scriptFlags[scriptIndex], flag);
        scriptStep = -1;
        scriptIndex = -1;
        scriptParam = -1;
    }

    /**
     * scriptSkipped is set first, so it is already true while Actor.finishScript runs.
     */
    static void skipScript() {
        scriptSkipped = true;
        endScript(false);
    }

    /**
     * This is called once per update while scriptIndex >= 0. With scriptStep at -1 it starts the
     * script, and each later call runs one step. A length of 3 gives startScript and then three
     * runScript calls, after which scriptStep reaches 3 and endScript runs. A length of 0 ends the
     * script in the same call that starts it.
     */
    private static void stepScript(int x, int y) {
        if (scriptIndex >= 0) {
            int startIndex = scriptIndex;
            if (scriptStep >= 0) {
                Actor.runScript(x, y, scripts[scriptIndex], scriptFlags[scriptIndex]);
            } else {
                startScript();
            }
            // the script may have been replaced while it ran
            if (startIndex == scriptIndex && ++scriptStep >= scriptLengths[scriptIndex]) {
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

    static String getString(int id) {
        return getText(id);
    }

    private static String getLevelString(int id) {
        // Level texts start one page past levelStringBase, and each page holds 2^pageShift texts.
        // With pageShift 8, level 4 has base 6, so id 3 maps to 7 × 256 + 3 = 1795.
        return getText(id + (levelStringBase(currentLevel) + 1) * (1 << TextConfig.pageShift));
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
}
