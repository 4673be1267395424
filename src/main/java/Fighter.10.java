final class Fighter extends Actor
{
  private Actor door;
  Actor anchor;
  private int charge = 0;
  int[][] counters = new int[10][4];
  int activeItemSlot;
  private int cooldown;
  private void updateState()
  {
    switch (state)
    {
      case 230:
      {
        fillOffsetBounds();
        final int l = Game.sprites[12].getFrameLength(58);
        // Midpoint of the bounds2 box, mirrored when flipped; bounds 10 and 30 give offset 20.
        final int dx = posX + (mirrorIfFlipped((bounds2[0] + bounds2[2]) / 2));
        final int dy = posY + (bounds2[1] + bounds2[3]) / 2;
        // The modulo wraps the tick by the frame length so the animation loops.
        Game.queueCommand(0x12, 12, 58, Game.animTick % l, dx - Game.cameraX, dy - Game.scrollY + 34, 0, 1, 2);
        break;
      }
      default:
        break;
    }
  }


  private boolean tryActivate(int bombScript)
  {
    // Needs a charge in counters[8][0] and slot 8 selected; otherwise returns false and changes
    // nothing.
    if (counters[8][0] > 0 && activeItemSlot == 8 && Game.exitCode != 1)
    {
      cooldown = 15;
      if (bombScript == 54)
        setAction2(287);
      else
        setAction2(288);
      nextState = bombScript;
      Game.playLoopingSfx(18);
      return true;
    }
    return false;
  }
}
