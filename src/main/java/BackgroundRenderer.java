/*
 * Paints one of three backgrounds into GameCanvas.backBuffer, chosen by the static mode, either on
 * a worker thread through run or by calling drawBackground directly. Each branch sets
 * QuestionState.compact to record whether the question panel image was drawn.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BackgroundRenderer implements Runnable {

    /**
     * Set only while run is executing, so other code can poll whether a background paint is in
     * progress.
     */
    static boolean rendering = false;
    static int mode = 0;
    static int frame = 0;

    public final void run() {
        rendering = true;

        drawBackground();

        rendering = false;
    }

    static void drawBackground() {
        // Redraw flags are raised before any image loads, so a redraw is still requested if
        // loading throws and the exception is swallowed.
        GameCanvas.redrawFrame = true;
        GameCanvas.redrawNeeded = true;
        Image bg;
        try {
            if (mode == 0) {
                QuestionState.compact = false;
                bg = Image.createImage("/menubg.png");
                GameCanvas.backBuffer.drawImage(bg, 0, 0, 0);
                // The question panel overlays the menu background only when GameCanvas is in state
                // 7 and the question state is 4, 7, 8, 9 or 10.
                if ((QuestionState.state == 7 || QuestionState.state == 4 || QuestionState.state == 9 || QuestionState.state == 8 || QuestionState.state == 10) && GameCanvas.state == 7) {
                    Image array = Image.createImage("/questionbg.png");
                    // mirrored copy on the right half, original on the left
                    GameCanvas.backBuffer.drawRegion(array, 0, 0, array.getWidth(), array.getHeight(), Sprite.TRANS_MIRROR, 104, 0, 0);
                    GameCanvas.backBuffer.drawImage(array, 0, 0, 0);
                    QuestionState.compact = true;
                }
                System.gc();
            } else if (mode == 1) {
                bg = Image.createImage("/questionbg_1.png");
                // Bottom-aligns the image on a 208-pixel-high area: a 60-pixel image is drawn at y
                // 148.
                int yPos = 208 - bg.getHeight();
                GameCanvas.backBuffer.drawImage(bg, 0, yPos, 0);

                Image array = Image.createImage("/questionbg.png");
                GameCanvas.backBuffer.drawRegion(array, 0, 0, array.getWidth(), array.getHeight(), Sprite.TRANS_MIRROR, 104, 0, 0);
                GameCanvas.backBuffer.drawImage(array, 0, 0, 0);
                QuestionState.compact = true;
                System.gc();
            } else if (mode == 2) {
                bg = Image.createImage("/childbg_1.png");
                GameCanvas.backBuffer.drawImage(bg, 0, 0, 0);

                // The second half is stacked directly below the first, starting at the first
                // image's height.
                int y = bg.getHeight();
                bg = Image.createImage("/childbg_2.png");
                GameCanvas.backBuffer.drawImage(bg, 0, y, 0);

                QuestionState.compact = false;
                System.gc();
            }
        } catch (Exception ex) {
        }
    }
}
