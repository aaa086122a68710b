/*
 * Implements the MIDlet lifecycle. The constructor stores itself in instance, and startApp creates
 * one GameCanvas and makes it current. Later startApp calls reuse that canvas. destroyApp saves
 * records, clears the display and nulls the static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSMNP extends MIDlet {
   public static GloftSMNP instance = null;
   public static GameCanvas gcanvas = null;
   static Display display;

   public GloftSMNP() {
      instance = this;
   }

   public final void startApp() {
      display = Display.getDisplay(this);
      if (gcanvas == null) {
         gcanvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(gcanvas);
      }
   }

   public final void pauseApp() {
      this.notifyPaused();
   }

   public final void destroyApp(boolean unconditional) {
      GameCanvas.saveRecords(true);
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
      gcanvas = null;
      instance = null;
   }
}
