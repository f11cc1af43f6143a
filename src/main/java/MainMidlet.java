/*
 * Entry point that owns the shared PngSheet, the StringTable and the GameView canvas. startApp
 * creates the sheet and a full-screen canvas on first run, shows the canvas and starts it.
 * pauseApp passes the pause to the canvas as hideNotify, and shutdown stops and frees everything
 * before telling the platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    private GameView canvas;
    public PngSheet resources;
    public StringTable strings;

    public void startApp() {
        // Only the first start creates these, so a resume after pauseApp reuses them.
        if (this.resources == null) {
            this.resources = new PngSheet(this);
        }
        if (this.canvas == null) {
            this.canvas = new GameView(this);
            this.canvas.enterFullScreen(true);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }

    public void onLoad() {
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void shutdown() {
        onExit();
        this.canvas.stop();
        this.canvas.releaseCurrentScreen();
        if (this.resources != null) {
            this.resources.reset();
            this.resources = null;
        }
        if (this.strings != null) {
            this.strings.reset();
            this.strings = null;
        }
        destroyApp(false);
        notifyDestroyed();
        this.canvas.collectGarbage();
        this.canvas = null;
    }

    public void onExit() {
    }

    public final GameView getCanvas() {
        return this.canvas;
    }

    public final void setStrings(StringTable strings) {
        this.strings = strings;
        if (this.canvas != null) {
            this.canvas.setLabelProvider(this.strings);
        }
    }
}
