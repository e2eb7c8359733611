/*
 * Calls GameScreen's static drawing helpers, WaveEffect.drawRipple and SaveStore directly, drawing
 * on a 240 by 320 image and reading pixels back. sheet gives every pixel a colour made from its
 * position, so a pixel read back names the source pixel it came from. clear paints the screen
 * black before each drawing check, so anything not drawn reads 0. The SaveStore test works on its
 * own record store name.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's drawing calls, WaveEffect.drawRipple and SaveStore, on the emulator's images and store. */
public class CallsTest {
    static Image screen;
    static Graphics g;

    @BeforeClass
    public static void boot() {
        Phone.start();
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /** A w x h image whose pixel (x, y) has colour 0x010000 * (y + 1) + x + 1. */
    static Image sheet(int w, int h) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; ++i) {
            // Full alpha keeps each pixel opaque. The +1 on row and column keeps every colour
            // above 0, so it never matches the black of clear. For example, (2, 1) is 0x020003.
            rgb[i] = 0xFF000000 | 0x010000 * (i / w + 1) + i % w + 1;
        }
        return Image.createRGBImage(rgb, w, h, false);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static void clear() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    @Test
    public void digitsDrawEachGlyphFromTheStrip() {
        clear();
        // On a 10 by 1 strip, digit d is pixel d with colour 0x010000 + d + 1. So 407 draws
        // 0x010005, 0x010001 and 0x010008 one pixel apart.
        GameScreen.drawDigits(g, sheet(10, 1), 407, 5, 5, GameScreen.countDigits(407));
        assertEquals(0x010005, pixel(screen, 5, 5));
        assertEquals(0x010001, pixel(screen, 6, 5));
        assertEquals(0x010008, pixel(screen, 7, 5));
        assertEquals("nothing past the last digit", 0, pixel(screen, 8, 5));
        assertEquals("the clip is reset", 240, g.getClipWidth());
        // Expected counts: -5 counts as one digit, and both 100000000 and Integer.MAX_VALUE give
        // 9.
        int[][] counts = {{-5, 1}, {9, 1}, {10, 2}, {999, 3}, {1000, 4}, {99999999, 8}, {100000000, 9}, {Integer.MAX_VALUE, 9}};
        for (int[] c : counts) {
            assertEquals("" + c[0], c[1], GameScreen.countDigits(c[0]));
        }
    }

    @Test
    public void clippedImageShowsOnlyItsWindow() {
        clear();
        // Only source pixel (2, 1), colour 0x020003, may reach (10, 10). Its neighbours stay
        // black.
        GameScreen.drawClippedImage(g, sheet(4, 2), 10, 10, 2, 1, 1, 1);
        assertEquals(0x020003, pixel(screen, 10, 10));
        assertEquals(0, pixel(screen, 11, 10));
        assertEquals(0, pixel(screen, 10, 11));
        assertEquals(240, g.getClipWidth());
    }

    @Test
    public void cropMirrorsAndCachesByKey() {
        Image source = sheet(4, 1);
        // Cutting x 1 to 2 gives 0x010002 and 0x010003, and the test expects them reversed. A
        // second crop under the same key returns the cached image even for another region, while a
        // new key cuts a new one.
        Image cut = GameScreen.crop(source, 1, 0, 2, 1, "calls");
        assertEquals(2, cut.getWidth());
        assertEquals(0x010003, pixel(cut, 0, 0));
        assertEquals(0x010002, pixel(cut, 1, 0));
        assertSame(cut, GameScreen.crop(source, 0, 0, 4, 1, "calls"));
        assertNotSame(cut, GameScreen.crop(source, 0, 0, 4, 1, "other"));
    }

    @Test
    public void rippleCopiesTheRegionRowByRowMirroredOrNot() {
        Image image = sheet(4, 8);
        WaveEffect wave = new WaveEffect();
        clear();
        // With amplitude 0, row y lands at column 20 unshifted, showing source row y. Mirrored, it
        // shows source row 7 - y.
        wave.drawRipple(g, image, false, 0, 0, 0, 4, 8, 20, 20, Graphics.TOP | Graphics.LEFT);
        for (int y = 0; y < 8; ++y) {
            assertEquals(0x010000 * (y + 1) + 1, pixel(screen, 20, 20 + y));
        }
        clear();
        wave.drawRipple(g, image, true, 0, 0, 0, 4, 8, 20, 20, Graphics.TOP | Graphics.LEFT);
        for (int y = 0; y < 8; ++y) {
            assertEquals(0x010000 * (8 - y) + 1, pixel(screen, 20, 20 + y));
        }
        clear();
        // A 22-pixel clip must stop row 22 from being drawn, and drawRipple must restore that clip
        // afterwards.
        g.setClip(0, 0, 240, 22);
        wave.drawRipple(g, image, false, 0, 0, 0, 4, 8, 20, 20, Graphics.TOP | Graphics.LEFT);
        assertEquals("the caller's clip holds", 0, pixel(screen, 20, 22));
        assertEquals("and is put back", 22, g.getClipHeight());
    }

    @Test
    public void rippleRefusesBadAnchorsAmplitudesAndRegions() {
        Image image = sheet(4, 8);
        WaveEffect wave = new WaveEffect();
        // Anchor 20 is TOP | LEFT. The rejected calls use anchor 0, TOP | BOTTOM, amplitudes 11
        // and -1, and regions running past the 4 by 8 image on the left edge, top or bottom.
        int[][] bad = {
            // amplitude, srcX, srcY, width, height, anchor
            {3, 0, 0, 4, 8, 0},
            {3, 0, 0, 4, 8, Graphics.TOP | Graphics.BOTTOM},
            {11, 0, 0, 4, 8, 20},
            {-1, 0, 0, 4, 8, 20},
            {3, 1, 0, 4, 8, 20},
            {3, 0, -1, 4, 8, 20},
            {3, 0, 0, 4, 9, 20},
        };
        for (int[] b : bad) {
            try {
                wave.drawRipple(g, image, true, b[0], b[1], b[2], b[3], b[4], 0, 0, b[5]);
                fail(java.util.Arrays.toString(b));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void saveStoreKeepsOneRecordAndReadsDefaultsWhenEmpty() throws Exception {
        // An empty store reads false and zeros. Two saves leave one record holding the second, and
        // a new SaveStore on the same name reads it back.
        SaveStore store = new SaveStore("CallsTest");
        assertFalse(store.readFlag());
        assertEquals(0, store.readFirstValue() + store.readSecondValue() + store.readThirdValue());
        assertArrayEquals(new int[2], store.readValues());
        store.saveRecord(true, 1, 2, 3, new int[] {4, -5});
        store.saveRecord(true, 6, 7, 8, new int[] {9, 10});
        assertTrue(store.readFlag());
        assertEquals(6, store.readFirstValue());
        assertEquals(7, store.readSecondValue());
        assertEquals(8, store.readThirdValue());
        assertArrayEquals(new int[] {9, 10}, store.readValues());
        assertEquals(1, RecordStore.openRecordStore("CallsTest", false).getNumRecords());
        assertEquals("the saved values read back in a new store", 6, new SaveStore("CallsTest").readFirstValue());
    }
}
