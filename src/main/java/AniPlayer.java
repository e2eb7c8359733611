import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the actions of one AniData with its frame images. Each update steps the current action one
 * frame on while playing, wrapping from its last frame to the first, so idle actions loop and
 * callers that wait for the last frame always reach it.
 */
public final class AniPlayer {
    public AniData data;
    public Image[] images;
    /** The number the callers give each player (50 nanren, 60 smoke, 1 boss, 80 huomiao, 20 strikes); kept as given, nothing reads it. */
    public int tag;
    public int action;
    public int frameIndex;
    public boolean playing = true;

    public AniPlayer(AniData data, Image[] images, int tag) {
        this.data = data;
        this.images = images;
        this.tag = tag;
    }

    /**
     * Starts action at frame.
     */
    public final void setAction(int action, int frame) {
        this.action = action;
        this.frameIndex = frame;
    }

    public final void update() {
        if (this.playing) {
            this.frameIndex = (this.frameIndex + 1) % this.data.frames[this.action].length;
        }
    }

    /**
     * Draws the current frame's image centred on x, y.
     */
    public final void draw(Graphics g, int x, int y) {
        g.drawImage(this.images[this.data.frames[this.action][this.frameIndex]], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
