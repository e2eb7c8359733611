import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Keeps the images that GameScreen.crop has cut, each under its key, for the life of the program.
 */
public final class ImageCache {
    private final Hashtable images = new Hashtable();

    /**
     * Returns null when nothing is stored under the key.
     */
    public final Object get(String key) {
        return this.images.get(key);
    }

    public final void put(Image image, String key) {
        this.images.put(key, image);
    }
}
