import javax.microedition.lcdui.Image;

public final class BackgroundDrawer
  implements Runnable
{
  static boolean loading = false;
  static int mode = 0; 

  static int stage;

  /**
   * loading is true only while drawBackground runs on this thread; caught exceptions still let it
   * reset.
   */
  public final void run()
  {
    loading = true;
    drawBackground(); 
    loading = false;
  }

  /**
   * Mode 0 draws the menu background, and modes 1 and 2 stack two images. Any exception stops the
   * drawing silently and leaves the flags as set so far.
   */
  static void drawBackground() {
    try {
      // This is cleared in every mode, so only mode 0 for rounds 0, 11 and 14 ends with a compere
      // sprite.
      GameCanvas.compereSprite = null;

      if (mode == 0) {

        Game.questionBgDrawn = false;

        Image menubg = Image.createImage("/menubg.png");
                GameCanvas.backGraphics.drawImage(
                    menubg, 0, 0, 0);

          {
          // The question overlay goes on top only in game state 7, for rounds 4, 7, 8, 9 and 10.
          if ((Game.roundType == 7 || Game.roundType == 4 || Game.roundType == 9 || Game.roundType == 8 || Game.roundType == 10) && GameCanvas.gameState == 7) {
            Image questionbg = Image.createImage("/questionbg.png");
            GameCanvas.backGraphics.drawImage(
                questionbg, 0, 0, 0);
            Game.questionBgDrawn = true;
          }

          // Rounds 4, 7 and 8 get no light sprite. The others rebuild its cache from the part
          // sprite, which is then dropped.
          if (Game.roundType != 4 && Game.roundType != 7 && Game.roundType != 8) {
            GameCanvas.lightSprite = null;
            GameCanvas.lightSprite = GameCanvas.loadSprite("/light_02.bsprite");
            GameCanvas.lightSpritePart = GameCanvas.loadSprite("/light_02_1.bsprite");
            GameCanvas.lightSprite.buildCache(0, 0, -1, GameCanvas.lightSpritePart);
            GameCanvas.lightSprite.freeModuleData();
            GameCanvas.lightSpritePart = null;
          }
            if (GameCanvas.compereSprite == null && (Game.roundType == 0 || Game.roundType == 14 || Game.roundType == 11)) {
              GameCanvas.compereSprite = GameCanvas.loadSprite("/compere_l.bsprite");
            }
          }
          System.gc();

      }

      else if (mode == 1) {

        Image questionbg = Image.createImage("/questionbg.png");
                GameCanvas.backGraphics.drawImage(
                    questionbg, 0, 0, 0);

        int h_questionbg = questionbg.getHeight();

        // the lower half is drawn right below the upper one
        Image questionbg_1 = Image.createImage("/questionbg_1.png");
                GameCanvas.backGraphics.drawImage(
                    questionbg_1, 0, h_questionbg, 0);
        Game.questionBgDrawn = true;

        System.gc();

      }

      else if (mode == 2) {

        Image childbg_1 = Image.createImage("/childbg_1.png");
                GameCanvas.backGraphics.drawImage(
                    childbg_1, 0, 0, 0);

        // A first image 80 pixels tall puts the second one at y 80.
        int h_childbg_1 = childbg_1.getHeight();

        Image childbg_2 = Image.createImage("/childbg_2.png");
                GameCanvas.backGraphics.drawImage(
                    childbg_2, 0, h_childbg_1, 0);
        Game.questionBgDrawn = false;

        System.gc();

      }

    }
    catch (Exception e) {}
  }
}
