import javax.microedition.lcdui.Graphics;

/**
 * The opening background of the logo screen: a white layer over the whole screen that zooms out
 * from the centre, one step per call, until the logo and its ripple stand clear.
 */
public final class BackgroundScene {
    /** Steps until the opening spans the screen; 40 calls of about 50 ms, within the 51-tick logo. */
    private static final int STEPS = 40;
    private int width;
    private int height;
    private int step;

    public BackgroundScene(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The opening is centred and grows by 1/STEPS of the screen per call. The four bands around it
     * are filled in white; once the opening covers the screen nothing is drawn.
     */
    public final void zoomOut(Graphics g) {
        if (this.step >= STEPS) {
            return;
        }
        this.step++;
        int w = this.width * this.step / STEPS;
        int h = this.height * this.step / STEPS;
        int x = (this.width - w) >> 1;
        int y = (this.height - h) >> 1;
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, y);
        g.fillRect(0, y + h, this.width, this.height - y - h);
        g.fillRect(0, y, x, h);
        g.fillRect(x + w, y, this.width - x - w, h);
    }
}
