import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable {
  private static int[] gameSurface;
  static int subState;
  private static Graphics screenGraphics;
  static Game instance;
  static boolean loaded;
  static boolean useAltLabels;
  static Sprite[] sprites;
  private static Sprite textFont2;
  public static Sprite textFont;
  private static Sprite bigFont;
  private static byte[] configData;
  private static int[] currentSpriteIds;
  private static boolean leftSlotFilled;
  private static boolean active;
  private static boolean inputLocked;
  static int activeSound;
  private static long startTime;
  static DataInputStream dataStream;
  private static int[] entryOffsets;
  private static boolean dirty;
  static int cameraX;
  static int scrollY;
  private static int prevViewX;
  private static int prevViewY;
  private static int dragX;
  private static int dragY;
  static int minX;
  static int maxX;
  static int currentZoom;
  static int currentRotation;
  static int ammo;
  static int boundRight;
  static int boundBottom;
  static int boundTop;
  static int[] cameraRect;
  static boolean continueFlag;
  static int fadeLevel3;
  static boolean barsVisible;
  static int timeLimit;
  static int textId;
  static int bgColorIndex;
  static int selectedTab;
  static int cheatState;
  private static boolean drawFlag;
  static int animTick3;
  static int animFrame;
  private static boolean needRedraw;
  private static int[] itemCounts;
  private static Image logoImage;
  static int selectedIndex;
  private static int animPhase;
  private static int animTimer2;
  private static int[] jumpTable;
  static long elapsedMillis;
  private static long frameStartMillis;
  static int bossPhase;
  static int bossHealth;
  static int cursorSlot;
  static boolean gameOver;
  static boolean debugMode;
  static int cameraTargetX;
  static int phase;
  private static String[] entryNames;
  private static int[] entryValues;
  private static int debugLines;
  static int animFrame2;
  static int animTimer;
  private static Image logoImage2;
  static int focusIndex;
  static byte[] flagBytes;
  static boolean introDone;
  static boolean doubleJump;
  static int bestScore;
  static int dropCount;
  private static int chaseRange;
  private static int chaseSpeed;
  static boolean dialogOpen2;
  static int battleState;
  static int doorIndex;
  static boolean hasMap;
  static boolean confirmed;
  static int actorIndex;
  static int firstFrame;
  static int bottomPanel;
  static int[] flagList;
  private static int platformX;
  private static int bodyColor;
  private static int accentColor;
  private static int hintColor;
  private static int platformSpeed;
  private static int bottomColor;
  private static int[][] portalPairs;
  private static int[] gravityTable;
  private static int lavaLevel;
  static int fadeLevel;
  private static int puzzleCols;
  private static int puzzleTimer;
  static int bonusCount;
  private int[][] collisionGrid;
  private boolean[] buttonStates;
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
  private static short[] inventoryCosts;
  private static boolean newBest;
  static int animTick;
  private static byte[] decodeBuffer;

  // Per-state update and drawing of one frame.
  private void drawFrame(Graphics g)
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
            chaseRange -= 1;
            if (chaseRange <= 0)
            {
              textId = 91;
              startQueuedMusic(4, 1, true);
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
        startQueuedMusic(4, 1, true);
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

            firstFrame = resolveEntry(speaker.params[0]);
            // Packs two 16-bit params. params[2] goes in the high half as the text id, and
            // params[3] goes in the low half to pick what follows the last page: 0 shows a reply
            // with choices, 1 closes, 2 closes and skips ahead. For example, 5 and 1 give
            // 0x00050001.
            flagList[0] = (speaker.params[3] & 0xFFFF | (speaker.params[2] & 0xFFFF) << 16);
            if (speaker.params[10] == 1) {
              hasMap = true;
            }
            textFont.setMode(0);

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
              max = textFont.fitHeight(titleText, 230, platformX, 3);
              if (accentColor < max) {
                accentColor = max;
              } else {
                pageDone = 1;
              }
              if (pageDone != 0)
              {
                int lineCount = textFont.measureHeight(titleText, 230);
                platformX += 3;
                // Text pages are three lines each, and platformX holds the first line of the
                // current page. With 7 lines the last page starts at 6; (7+3-1)/3-1 = 2, so
                // stepping to 9 gives 9/3 = 3 > 2 and the text counts as finished.
                if ((lineCount <= 3) || (platformX / 3 > (lineCount + 3 - 1) / 3 - 1)) {
                  finished = 1;
                }
                if ((finished == 0) && (textFont.touched))
                {
                  textFont.touched = false;
                  platformSpeed = 1;
                }
                textFont.setMode(0);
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
                  skipIntro();
                  playSoundEffect(1, 10, 1, false);
                }
                else if ((flagList[0] & 0xFFFF) == 0)
                {
                  textFont.setMode(0);

                  bottomColor = 0;
                  battleState = 2;
                  bodyColor = 0;
                  hintColor = 1;

                  Actor reply = Actor.sprites[actorIndex];

                  bottomPanel = resolveEntry(reply.params[1]);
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
              max = textFont.fitHeight(titleText, 230, platformX, 3);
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
              max = textFont.fitHeight(titleText, 230, bodyColor, 3);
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
                  int lineCount = textFont.measureHeight(titleText, 230);
                  bodyColor += 3;
                  if ((lineCount <= 3) || (bodyColor / 3 > (lineCount + 3 - 1) / 3 - 1)) {
                    finished = 1;
                  }
                }
                else
                {
                  finished = 1;
                }
                if ((finished == 0) && (textFont.touched))
                {
                  textFont.touched = false;
                  bottomColor = 1;
                }
                textFont.setMode(0);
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
              max = textFont.fitHeight(titleText, 230, bodyColor, 3);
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
          textFont.touched = false;
          textFont.setMode(0);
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
            if (bonusCount < puzzleCols) {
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
                for (pos = 0; pos < 9 - puzzleCols; pos++)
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
                if (puzzleCols > 3) {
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
              skipIntro();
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
                  cellFrame.draw(puzzleG, 3 + collisionGrid[col][row] - 1, true, 104 + col * 48, 75 + row * 34, 0, 0, 0);
                }
                else if (collisionGrid[col][row] < 0) {
                  cellFrame.draw(puzzleG, 14 + Math.abs(collisionGrid[col][row]) - 1, true, 104 + col * 48, 75 + row * 34, 0, 0, 0);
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
                  cellFrame.draw(puzzleG, 1, true, 103 + line * 48, 56, 0, 0, 0);
                } else {
                  cellFrame.draw(puzzleG, 2, true, 103 + line * 48, 56, 0, 0, 0);
                }
              }
              if ((Math.abs(collisionGrid[0][line]) > 0) && (Math.abs(collisionGrid[1][line]) > 0) && (Math.abs(collisionGrid[2][line]) > 0))
              {
                if (Math.abs(collisionGrid[0][line]) + Math.abs(collisionGrid[1][line]) + 
                  Math.abs(collisionGrid[2][line]) == 15) {
                  cellFrame.draw(puzzleG, 1, true, 225, 75 + line * 34, 0, 0, 0);
                } else {
                  cellFrame.draw(puzzleG, 2, true, 225, 75 + line * 34, 0, 0, 0);
                }
              }
            }
            if (selectStep == 0) {
              cellFrame.draw(puzzleG, 12, true, 104 + cursorCol * 48, 75 + cursorCol2 * 34, 0, 0, 0);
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
            startQueuedMusic(4, 1, true);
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
            fillGreenBar(puzzleG, 0, 0, 320, 54, -15850974, -16182252);
            fillGreenBar(puzzleG, 0, 204, 320, 20, -16182252, -15850974);
            puzzleG.setColor(1395274);
            puzzleG.drawLine(0, 54, 320, 54);
            puzzleG.drawLine(0, 204, 320, 204);
            textFont.setMode(0);
            titleText = textAt(177);
            textFont.drawText(puzzleG, titleText, 160, 13, 320, 3);
            puzzleG.setColor(14850);

            puzzleG.fillRect(85, 58, 180, 160);
            Sprite codeFrame = sprites[76];
            codeFrame.draw(puzzleG, 0 + (lavaLevel == 2 ? 1 : 0), true, 75, 56, 0, 0, 0);
            for (int slot = 0; slot < 3; slot++) {
              codeFrame.drawCycled(puzzleG, slot + 2, animTick % 3, 125 + slot * 43, 76, 0, 0, 0);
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
                  codeFrame.draw(puzzleG, 5 + (colorCode >> (slot << 3) & 0xFF), true, 125 + slot * 43, 76 + digit * 12, 0, 0, 0);
                }
              }
            }
            puzzleG.setColor(14850);

            puzzleG.fillRect(125 + code / 100 * 43, 76 + code % 100 * 12, 18, 8);
            codeFrame.draw(puzzleG, 5 + (colorCode >> (code / 100 << 3) & 0xFF), true, 125 + code / 100 * 43, 76 + code % 100 * 12, 0, 0, 0);

            puzzleG.setColor(16711680);
            puzzleG.drawRect(125 + codeCol * 43, 76 + codeRow * 12 - 1, 18, 9);
            titleText = textAt(178);
            textFont.drawText(puzzleG, titleText, 160, 38, 320, 3);
          }
        }
        sprites[13].drawAt(g, 27, 0, 224, 0, 0, 0);
      }
      else
      {
        readInputDigit();
        if (hasFlag(16))
        {
          debugLines = 0;
          frameStartMillis = System.currentTimeMillis();
        }
        Actor.updateSprites(cameraX, scrollY);
        Actor.runUpdate();
        if (hasFlag(16)) {
          frameStartMillis = System.currentTimeMillis();
        }
        paintGame(g);

        minX = ammo;
        maxX = boundRight;
        currentZoom = boundBottom;
        currentRotation = boundTop;
        boolean flag1 = false;
        // This frame's bounds are compared with last frame's copies, and updateCamera is told
        // whether they changed. Flag 8 forces the changed path.
        if ((minX != prevViewX) || (maxX != prevViewY) || (currentZoom != dragX) || (currentRotation != dragY)) {
          flag1 = true;
        }
        if (hasFlag(8)) {
          flag1 = true;
        }
        updateCamera(!flag1);

        // Kept for the comparison on the next frame.
        prevViewX = minX;
        prevViewY = maxX;
        dragX = currentZoom;
        dragY = currentRotation;
        if (hasFlag(16))
        {
          for (int line = 0; line < debugLines; line++)
          {
            screenGraphics.setColor(16744192);
            screenGraphics.drawString(entryNames[line] + " : " + entryValues[line], 1, line * 20 + 20, 20);
          }

          debugLines = 0;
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
        Actor.player.setAction2(56);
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
        fillGreenBar(screenGraphics, 0, 9, 320, 23, 0x0 | fadeAlpha, 0xB21010 | fadeAlpha);

        screenGraphics.setColor(1395274);
        screenGraphics.drawLine(0, 9, 320, 9);
        screenGraphics.drawLine(0, 32, 320, 32);

        textFont.setMode(0);
        titleText = textAt(94);
        textFont.drawWrappedText(screenGraphics, titleText, 160, 20, 320, 0, textFont.measureHeight(titleText, 320), selectedIndex - 1 + 1, 3, 2);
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
          titleText = textAt(96);
          textFont.drawWrappedText(screenGraphics, titleText, 160, 122, 200, 0, textFont.measureHeight(titleText, 200), selectedIndex - 11 + 1, 3, 2);
        }
        // The closing text and soft keys appear only from frame 46, and input is read only from
        // then on.
        if (selectedIndex >= 46)
        {
          textFont.drawText(screenGraphics, textAt(95), 160, 270, 200, 3);
          drawSoftKeys(184, 185, 1);
        }
      }
      sprites[8].setAnimation(-1);
      sprites[8].setMode(0);
      sprites[8].draw(screenGraphics, 81, false, animFrame2, animTimer, Actor.player.facingLeft ? 1 : 0, 0, 0);
      if (selectedIndex >= 46)
      {
        if ((isKeyDown(5)) || (isKeyDown(18)))
        {
          sprites[8].stop();
          updateStat(8);
          setState(9);
          return;
        }
        if (isKeyDown(19))
        {
          animPhase = 3;
          animTimer2 = 6;
          setState(7);
          this.subState = 4;
          fadeLevel3 = 1;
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
      drawBackground();
      drawDivider(g, 112, 28, true);

      textFont.setMode(0);
      textFont.drawText(g, textAt(textId), 160, 112, 320, 3);

      sprites[12].draw(g, 76, true, 313, 125, 0, 0, 0);
      if (isKeyDown(5))
      {
        updateStat(8);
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

      int titleWidth = textFont.measureWidth(textAt(261), 320);
      int barHeight = titleWidth + 4;
      fillStripedBar(screenGraphics, 0, 3, 320, barHeight, 926242, 1, barHeight, 1853255, 0);

      textFont.setMode(0);
      textFont.drawTextAnchored(g, textAt(261), 160, 5, 17);

      textFont.drawTextAnchored(g, textAt(262), 160, 20, 17);

      bigFont.setMode(0);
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
            fillStripedBar(screenGraphics, 5, 36 + line * 14 - 2, 310, 12, 1853255, 1, 19, 926242, 0);
          } else {
            fillStripedBar(screenGraphics, 5, 36 + line * 14 - 2, 310, 12, 926242, 1, 19, 1853255, 0);
          }
          bigFont.drawTextAnchored(g, textAt(263 + line), 11, 36 + line * 14 + 2, 20);
          if ((selectedIndex % 18 < 6) && (line >= selectedIndex / 18 - 1)) {
            continue;
          }
          if (line == 9)
          {
            // The stored value is split by 60 into mm:ss, so 125 is shown as "02:05"; negative
            // parts are clamped to 0.
            int col1 = portalPairs[line][0] / 60;
            int col2 = portalPairs[line][0] % 60;
            if (col1 < 0) {
              col1 = 0;
            }
            if (col2 < 0) {
              col2 = 0;
            }
            String col = (col1 < 10 ? "0" + col1 : new StringBuffer().append("").append(col1).toString()) + ":" + (col2 < 10 ? new StringBuffer().append("0").append(col2).toString() : new StringBuffer().append("").append(col2).toString());

            bigFont.drawTextAnchored(g, col, 220, 164, 24);
          }
          else if (line == 10)
          {
            bigFont.drawTextAnchored(g, new StringBuffer().append("").append(animTick3).append("/").append(portalPairs[10][0]).toString(), 220, 178, 24);
          }
          else if (line < 10)
          {
            bigFont.drawTextAnchored(g, new StringBuffer().append("").append(portalPairs[line][0]).toString(), 220, 38 + line * 14, 24);
          }
        }
        if ((selectedIndex % 18 < 12) && (line >= selectedIndex / 18 - 1) && (tallyOnly == 0)) {
          continue;
        }
        if (line < 9)
        {
          if (tallyOnly == 0) {
            bigFont.drawTextAnchored(g, formatNumber(gravityTable[line] * portalPairs[line][0], false), 300, 38 + line * 14, 24);
          }
          total += gravityTable[line] * portalPairs[line][0];
        }
        else if (line == 9)
        {
          // The time bonus starts at 8000, shifts by gravityTable[9] per unit of the stored time
          // value, and is clamped at 0.
          int timeBonus = 8000 + gravityTable[9] * portalPairs[9][0];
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
            bigFont.drawTextAnchored(g, new StringBuffer().append("").append(gravityTable[line] * animTick3).toString(), 300, 178, 24);
          }
          total += gravityTable[10] * animTick3;
        }
      }
      // The grand total is never saved or ranked below zero.
      if (total < 0) {
        total = 0;
      }
      if (tallyOnly == 0)
      {
        bigFont.drawTextAnchored(g, textAt(274), 11, 190, 20);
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
        int rankBase = rankRow(bgColorIndex) * 15 + selectedTab * 3;
        int rank = total >= inventoryCosts[rankBase + 2] ? 3 : total >= inventoryCosts[rankBase + 1] ? 2 : total >= inventoryCosts[rankBase] ? 1 : 0;
        int rankSlot = 0 + bgColorIndex * 5 + selectedTab;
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
          if (total > ((flagBytes[100 + bgColorIndex * 10 + (selectedTab << 1)] & 0xFF) << 8 | flagBytes[(100 + bgColorIndex * 10 + (selectedTab << 1) + 1)] & 0xFF))
          {
            flagBytes[(100 + bgColorIndex * 10 + (selectedTab << 1))] = ((byte)(total >> 8));
            flagBytes[(100 + bgColorIndex * 10 + (selectedTab << 1) + 1)] = ((byte)total);
          }
          if (bgColorIndex + 1 > flagBytes[190 + (selectedTab << 1)]) {
            flagBytes[190 + (selectedTab << 1)] = ((byte)(bgColorIndex + 1));
          }
          if (bgColorIndex + 2 > flagBytes[45]) {
            flagBytes[45] = ((byte)(bgColorIndex + 2));
          }
          // Items found per level and tab; the count is capped at the level's item total before it
          // is saved.
          int slot = 55 + 9 * selectedTab + bgColorIndex;
          if (animTick3 > flagBytes[slot])
          {
            if (animTick3 > itemCounts[bgColorIndex]) {
              animTick3 = itemCounts[bgColorIndex];
            }
            flagBytes[slot] = ((byte)animTick3);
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
              animFrame = 26;

              needRedraw = flagBytes[50] != animFrame;
            }
          }
          flagBytes[50] = ((byte)animFrame);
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
          drawSpriteIcon(screenGraphics, readSaveByte(bgColorIndex, selectedTab), 160, 198, false);
        }
        if (animTick % 10 < 5) {
          textFont.drawText(g, textAt(260), 160, 218, 320, 3);
        }
        if (isLevelSelectable())
        {
          bgColorIndex += 1;
          // Keeps the level index from going negative after the increment.
          if (bgColorIndex < 0) {
            bgColorIndex = 0;
          }
          while (!unloadAssets()) {}
          // After the ninth level the end screens are queued; otherwise the next level loads.
          if (bgColorIndex >= 9)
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
}
