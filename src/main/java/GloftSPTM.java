import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it creates the one GameCanvas and hands it the display.
public final class GloftSPTM extends MIDlet {
    public static GloftSPTM instance;
    public static Display appDisplay;
    public static GameCanvas canvas;
    // Set only by GameCanvas.start(), so that a second startApp does not start again.
    public static boolean started;
    private boolean destroyed;

    public GloftSPTM() {
        instance = this;
    }

    protected void startApp() {
        // Only the first startApp builds the display and canvas; a later one reuses them.
        if (canvas == null) {
            appDisplay = Display.getDisplay(this);
            canvas = new GameCanvas();
        }
        canvas.start();
    }

    protected void pauseApp() {
    }

    // No throws clause: GameCanvas.run() calls it when its loop ends.
    public void destroyApp(boolean unconditional) {
        // Guarded so notifyDestroyed runs once, whether the platform or GameCanvas.run() calls
        // first.
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameCanvas.quitRequested = true;
        notifyDestroyed();
    }
}
