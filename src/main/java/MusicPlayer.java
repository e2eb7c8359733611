import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource at a time through the MIDP media API. Every failure to create or start a
 * player (a phone or machine without sound) is caught, and the game goes on without music.
 */
public final class MusicPlayer {
    public Player player;
    /** Whether the current track loops without end. */
    public boolean loop;

    /**
     * Closes any previous player and prepares the resource at path for play.
     */
    public final void load(String path) {
        this.stop();
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            this.player.prefetch();
        } catch (Exception e) {
            System.out.println("music_path" + path);
        }
    }

    /**
     * Starts the loaded resource, looping without end (loop count -1) or playing it once.
     */
    public final void play(boolean loop) {
        this.loop = loop;
        try {
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.start();
        } catch (Exception e) {}
    }

    /**
     * Loads path and plays it once; setLoop may follow to keep it looping.
     */
    public final void play(String path) {
        this.load(path);
        this.play(false);
    }

    /**
     * A started player cannot change its loop count, so it is stopped, set and started again.
     */
    public final void setLoop(boolean loop) {
        try {
            this.player.stop();
        } catch (Exception e) {}
        this.play(loop);
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.close();
            } catch (Exception e) {}
            this.player = null;
        }
    }
}
