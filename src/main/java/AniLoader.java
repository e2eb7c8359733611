import java.io.InputStream;

/**
 * Opens the animation files (*.ani), which lie at the root of the resources. One file is open at a
 * time: read closes the one before, and close ends the last.
 */
public final class AniLoader {
    /** The pack letter and entry count the callers give ('b', 30); kept as given, nothing reads them. */
    public char pack;
    public int capacity;
    private InputStream in;

    public AniLoader(char pack, int capacity) {
        this.pack = pack;
        this.capacity = capacity;
    }

    /**
     * Returns the file's stream for AniData.load, or null after logging the name when it is
     * missing.
     */
    public final InputStream read(String name) {
        this.close();
        this.in = this.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString());
        if (this.in == null) {
            System.out.println("ani_path" + name);
        }
        return this.in;
    }

    public final void close() {
        try {
            if (this.in != null) {
                this.in.close();
            }
        } catch (Exception e) {}
        this.in = null;
    }
}
