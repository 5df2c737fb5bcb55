import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// STAND-IN for the outside "more games" promotion (advertising) library, which is not part of
// this game and is not rebuilt. It shows a plain page with the game's title; back, fire or a
// tap returns to the main menu. It has no licence and never fetches or shows any promotion.
public final class DeviceProfile {
    private static int width = 240;
    private static int height = 260;
    private static String title = "";
    private static boolean leave;

    public static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    public static void setLanguage(String gameName, int languageCode) {
        title = gameName;
        leave = false;
    }

    public static int getVariant() {
        return 0;
    }

    public static boolean hasSoftKeys() {
        return true;
    }

    public static boolean isLicensed() {
        return false;
    }

    // Key events from GameCanvas: 25 fire or left soft key, 26 back. True leaves the page.
    public static boolean handleKey(int event) {
        if (leave || event == 25 || event == 26) {
            leave = false;
            return true;
        }
        return false;
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    public static void onPointerPressed(int x, int y) {
    }

    public static void onPointerDragged(int x, int y) {
    }

    public static void onPointerReleased(int x, int y) {
        leave = true;
    }
}
