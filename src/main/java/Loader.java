/*
 * Draws a screen background into GameCanvas.backGraphics, chosen by the static mode, and sets
 * QuestionState.wideText to match. In mode 0 it also loads the overlay sprite. run wraps load so
 * that loading stays true while it works. Callers set mode, and read QuestionState state, before
 * starting it.
 */
import javax.microedition.lcdui.Image;

public final class Loader implements Runnable {
   static boolean loading = false;
   static int mode;
   static int phase;

   public final void run() {
      loading = true;
      load();
      loading = false;
   }

   static void load() {
      try {
         GameCanvas.overlaySprite = null;
         if (mode == 0) {
            QuestionState.wideText = false;
            Image menuImage = Image.createImage("/menubg.png");
            GameCanvas.backGraphics.drawImage(menuImage, 0, 0, 0);
            // The question background covers the menu image only for these question states, and
            // only while screenState is 7.
            if ((QuestionState.state == 7 || QuestionState.state == 4 || QuestionState.state == 9 || QuestionState.state == 8 || QuestionState.state == 10) && GameCanvas.screenState == 7) {
               Image questionImage = Image.createImage("/questionbg.png");
               GameCanvas.backGraphics.drawImage(questionImage, 0, 0, 0);
               QuestionState.wideText = true;
            }

            // Skipping this for states 4, 7 and 8 also skips Sprite.reset for them.
            if (QuestionState.state != 4 && QuestionState.state != 7 && QuestionState.state != 8) {
               GameCanvas.overlaySprite = GameCanvas.loadSprite("/flash.bsprite");
               Sprite.reset();
            }

            // Covers states 4, 7 and 8, where the earlier load was skipped, so the overlay is
            // loaded in every mode-0 path.
            if (GameCanvas.overlaySprite == null) {
               GameCanvas.overlaySprite = GameCanvas.loadSprite("/flash.bsprite");
            }

            System.gc();
         } else if (mode == 1) {
            // background is drawn in two stacked halves
            Image image = Image.createImage("/questionbg.png");
            GameCanvas.backGraphics.drawImage(image, 0, 0, 0);
            // The second half is drawn just below the first, starting at the first image's height.
            int height = image.getHeight();
            image = Image.createImage("/questionbg_1.png");
            GameCanvas.backGraphics.drawImage(image, 0, height, 0);
            QuestionState.wideText = true;
            System.gc();
         } else if (mode == 2) {
            Image image = Image.createImage("/childbg_1.png");
            GameCanvas.backGraphics.drawImage(image, 0, 0, 0);
            int height = image.getHeight();
            image = Image.createImage("/childbg_2.png");
            GameCanvas.backGraphics.drawImage(image, 0, height, 0);
            QuestionState.wideText = false;
            System.gc();
         }
      } catch (Exception e) {
      }

   }
}
