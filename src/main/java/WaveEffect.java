/*
 * Draws an image region with a rippling distortion, optionally flipped upside down. It paints the
 * region one screen row at a time through a one-pixel-high clip, and each row samples a source row
 * shifted by a sine-based offset. The phase field advances by one on each call, so repeated calls
 * animate the wave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveEffect {
    private static final int[] SINE_TABLE;
    private long phase;

    static {
        SINE_TABLE = new int[] { 0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024 };
    }

    // sine of an angle in degrees, in 9-degree steps, scaled to 1024
    private static int sineLookup(final long angle) {
        // For angle 90 the index is 10, and the second branch returns table entry 9. Negative
        // angles give -1 to -39, and adding 39 moves them into 38 down to 0.
        int index = (int)(angle % 360L / 9L);
        if (index < 0) {
            index += 39;
        }
        if (index < 10) {
            return WaveEffect.SINE_TABLE[index];
        }
        if (index < 20) {
            return WaveEffect.SINE_TABLE[19 - index];
        }
        if (index < 30) {
            return -WaveEffect.SINE_TABLE[index - 20];
        }
        return -WaveEffect.SINE_TABLE[39 - index];
    }

    public final void drawRipple(final Graphics graphics, final Image image, final boolean mirrored, final int amplitude, final int srcX, final int srcY, final int width, final int height, final int posX, final int posY, final int anchor) throws IllegalArgumentException {
        // Accepts the nine Graphics anchor combinations of one horizontal flag (LEFT, HCENTER,
        // RIGHT) with one vertical flag (TOP, VCENTER, BOTTOM); any other anchor throws.
        switch (anchor) {
            case 3:
            case 6:
            case 10:
            case 17:
            case 20:
            case 24:
            case 33:
            case 36:
            case 40: {
                if (amplitude < 0 || amplitude > 10) {
                    throw new IllegalArgumentException();
                }
                if (srcX < 0 || srcY < 0 || width < 0 || height < 0 || srcX + width > image.getWidth() || srcY + height > image.getHeight()) {
                    throw new IllegalArgumentException();
                }
                // Wave strength grows with height; a 64-pixel region gives speed 8.
                final int speed = height >> 3;
                // RIGHT moves the region left by its full width and HCENTER by half. With width 40
                // and anchor 17 (HCENTER | TOP), anchorX is -20 and anchorY is 0.
                final int anchorX = -((anchor & 0x8) != 0x0 ? width : ((anchor & 0x1) != 0x0) ? (width >> 1) : 0);
                final int anchorY = -((anchor & 0x20) != 0x0 ? height : ((anchor & 0x2) != 0x0) ? (height >> 1) : 0);
                // The caller's clip bounds every row and is put back at the end.
                final int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
                this.phase += 1L;
                for (int y = 0; y < height; ++y) {
                    // The sine angle is (speed * (height - y) / (y + 1) + phase) * 64, because the
                    // shift binds after the addition. The final >> 13 scales the product down, and
                    // amplitude 0 leaves every row unshifted.
                    int shiftY = speed * (y + 20) * sineLookup(speed * (height - y) / (y + 1) + this.phase << 6) / height * amplitude >> 13;
                    // keep the sampled row inside the source region
                    if (y + shiftY < 0) {
                        shiftY = -y;
                    } else if (y + shiftY >= height) {
                        shiftY = height - y - 1;
                    }
                    // A one-row clip lets the whole image be drawn per row. Only source row y +
                    // shiftY shows, or height - 1 - y - shiftY when mirrored.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.clipRect(posX + anchorX, posY + anchorY + y, width, 1);
                    if (mirrored) {
                        // Anchor 20 is TOP | LEFT, since the chosen anchor was already applied by
                        // hand through anchorX and anchorY.
                        graphics.drawImage(image, posX + anchorX - srcX, posY + anchorY - srcY - height + 1 + (y << 1) + shiftY, 20);
                    }
                    else {
                        graphics.drawImage(image, posX + anchorX - srcX, posY + anchorY - srcY - shiftY, 20);
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }
}
