/*
 * Stand-in for the maker's cross-promotion ("more games") screen, an ad service that is not
 * rebuilt. It reports itself available, paints a plain page titled with the text given to open(),
 * is done on the back key (26), and on fire (25) queues the game's own URL-IGE link, when that
 * property is set, for GameCanvas.run() to open.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class PromoScreen {
    static boolean available;
    static String pendingUrl;
    private static MIDlet midlet;
    private static String title;

    static void init(MIDlet owner) {
        midlet = owner;
        available = true;
    }

    static void open(String text, int page) {
        title = text;
    }

    static boolean handleKey(int key) {
        if (key == 25) {
            pendingUrl = midlet.getAppProperty("URL-IGE");
        }
        return key == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0);
        g.drawString(title == null ? "" : title, 64, 4, Graphics.TOP | Graphics.HCENTER);
    }
}
