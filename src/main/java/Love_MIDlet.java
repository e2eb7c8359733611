import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It builds the GameCanvas once, shows it, and ends the game when the
 * main menu's last entry calls exitGame.
 */
public final class Love_MIDlet extends MIDlet {
    public GameCanvas canvas;

    /**
     * startApp also runs when the host resumes the MIDlet, so the canvas is created only the first
     * time and shown again afterwards.
     */
    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {}

    /**
     * Stops the canvas loop, so its thread ends with the MIDlet.
     */
    protected final void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.bStart = false;
        }
    }

    public final void exitGame() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
