/*
 * Paints one of three full-screen backgrounds into GameCanvas.backGraphics, chosen by the static
 * mode, and sets QuestionState.wideText to match the picture drawn. run() lets the drawing happen
 * on its own thread and holds loading true while it lasts. Mode 0 also reloads the shine sprite
 * and, in some question states, the left compere sprite. Any Exception is swallowed, so a missing
 * image just leaves the drawing unfinished.
 */
import javax.microedition.lcdui.Image;

public final class BackgroundDrawer
  implements Runnable
{
  /**
   * Reset after drawBackground even when an image fails, because drawBackground catches every
   * Exception itself.
   */
  static boolean loading = false;
  /**
   * 0 draws the menu picture, 1 the two-part question picture, 2 the two-part child picture; any
   * other value draws nothing.
   */
  static int mode = 0; 

  static int stage;

  public final void run()
  {
    loading = true;
    drawBackground(); 
    loading = false;
  }

  static void drawBackground() {
    try {
      // Cleared on every call, so only mode 0, in states 0, 11 and 14, ends with a compere sprite
      // loaded.
      GameCanvas.compereLeftSprite = null;

      if (mode == 0) {

        QuestionState.wideText = false;

        GameCanvas.backGraphics.drawImage(Image.createImage("/menubg.png"), 0, 0, 0);

          {
          // During gameState 7 in question states 4, 7, 8, 9 or 10 the question picture covers the
          // menu one, and wideText is set back to true.
          if ((QuestionState.state == 7 || QuestionState.state == 4 || QuestionState.state == 9 || QuestionState.state == 8 || QuestionState.state == 10) && GameCanvas.gameState == 7) {
            GameCanvas.backGraphics.drawImage(Image.createImage("/questionbg.png"), 0, 0, 0);
            QuestionState.wideText = true;
          }

          if (QuestionState.state != 4 && QuestionState.state != 7 && QuestionState.state != 8) {
            GameCanvas.shineSprite = null;
            GameCanvas.shineSprite = GameCanvas.loadSprite("/light_02.bsprite");
            // The overlay must be loaded before buildCache uses it; after that both raw data and
            // the overlay reference are dropped to free memory.
            GameCanvas.shineOverlay = GameCanvas.loadSprite("/light_02_1.bsprite");
            GameCanvas.shineSprite.buildCache(0, 0, -1, GameCanvas.shineOverlay);
            GameCanvas.shineSprite.releaseData();
            GameCanvas.shineOverlay = null;
          }
            if (GameCanvas.compereLeftSprite == null && (QuestionState.state == 0 || QuestionState.state == 14 || QuestionState.state == 11)) {
              GameCanvas.compereLeftSprite = GameCanvas.loadSprite("/compere_l.bsprite");
            }
          }
          System.gc();

      }

      else if (mode == 1) {

        Image questionbg = Image.createImage("/questionbg.png");
                GameCanvas.backGraphics.drawImage(
                    questionbg, 0, 0, 0);

        // the lower half is drawn right below the upper one
        GameCanvas.backGraphics.drawImage(Image.createImage("/questionbg_1.png"), 0, questionbg.getHeight(), 0);
        QuestionState.wideText = true;

        System.gc();

      }

      else if (mode == 2) {

        Image childbg_1 = Image.createImage("/childbg_1.png");
                GameCanvas.backGraphics.drawImage(
                    childbg_1, 0, 0, 0);

        // The upper half's height places the lower half, as in mode 1.
        GameCanvas.backGraphics.drawImage(Image.createImage("/childbg_2.png"), 0, childbg_1.getHeight(), 0);
        QuestionState.wideText = false;

        System.gc();

      }

    }
    catch (Exception e) {}
  }
}
