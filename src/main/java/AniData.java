import java.io.InputStream;

/**
 * One animation file: the frame images it names and, for each action, the image shown on each of
 * its frames. The file is plain text of whitespace-separated tokens: the image count and the image
 * names, the action count, then for each action its frame count and one image index per frame.
 */
public final class AniData {
    public int imageCount;
    public String[] imageNames;
    /** frames[action][frame] is an index into imageNames. */
    public int[][] frames;

    public final void load(InputStream in) {
        try {
            this.imageCount = Integer.parseInt(token(in));
            this.imageNames = new String[this.imageCount];
            for (int i = 0; i < this.imageCount; ++i) {
                this.imageNames[i] = token(in);
            }
            this.frames = new int[Integer.parseInt(token(in))][];
            for (int a = 0; a < this.frames.length; ++a) {
                this.frames[a] = new int[Integer.parseInt(token(in))];
                for (int f = 0; f < this.frames[a].length; ++f) {
                    this.frames[a][f] = Integer.parseInt(token(in));
                }
            }
        } catch (Exception e) {
            System.out.println("ani_load" + e);
        }
    }

    // The next run of characters above ' ', or "" at the end of the stream
    private static String token(InputStream in) throws java.io.IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c > ' ') {
                sb.append((char)c);
            } else if (sb.length() > 0) {
                break;
            }
        }
        return sb.toString();
    }
}
