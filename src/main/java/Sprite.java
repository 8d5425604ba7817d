/*
 * Decodes a palette-indexed sprite from one of three resource byte arrays into 16-bit 4444 ARGB
 * pixels. It draws the sprite, or a sub-rectangle of it, through the Nokia DirectGraphics API. The
 * constructor reads a big-endian width and height, a palette, then either 4-bit or 8-bit pixel
 * indices, and stores rows padded to an even width.
 */
import com.nokia.mid.ui.DirectGraphics;

public class Sprite {
    public StuntmanMIDlet game;
    public short[] pixels;
    public int width;
    public int height;

    public Sprite(StuntmanMIDlet game, int offs, int len) {
        this.game = game;

        byte[] bytes;
        int i;

        // One offset space spans three arrays: below 12116 it reads resourceData[2], below 38034
        // it reads resourceData[0] from offset - 12116, and otherwise resourceData[1] from offset
        // - 38034.
        if (offs < 12116) {
            bytes = game.resourceData[2];
            i = offs;
        } else if (offs < 38034) {
            bytes = game.resourceData[0];
            i = offs - 12116;
        } else {
            bytes = game.resourceData[1];
            i = offs - 38034;
        }

        int rawWidth = (bytes[i++] & 0xff) << 24 | (bytes[i++] & 0xff) << 16 | (bytes[i++] & 0xff) << 8 | bytes[i++] & 0xff;
        int rawHeight = (bytes[i++] & 0xff) << 24 | (bytes[i++] & 0xff) << 16 | (bytes[i++] & 0xff) << 8 | bytes[i++] & 0xff;
        // Stored rows are rounded up to an even width; for example, 7 becomes 8.
        this.width = rawWidth + 1 & ~1;
        this.height = rawHeight;
        int colorCount = bytes[i++] & 0xff;
        short[] paletteColors = new short[colorCount];

        for (int c = 0; c < colorCount; ++c) {
            paletteColors[c] = (short) (((bytes[i++] & 0xff) << 8) + (bytes[i++] & 0xff));
            if (game.emulator) {
                // In emulator mode the top (alpha) nibble becomes 15 minus itself, so 0xF turns
                // into 0x0 and back, while the low 12 bits are kept.
                paletteColors[c] = (short) (61440 - (paletteColors[c] & 0xf000) | paletteColors[c] & 0xfff);
            }
        }

        this.pixels = new short[this.width * this.height];
        if (colorCount <= 16) {
            // Two pixels per byte, low nibble first; odd rows are padded with the last pixel
            int b = 0;
            // readByte is not reset for each row, so with an odd width rows do not start on a byte
            // boundary. With width 3, row 1 begins in the high nibble of byte 1.
            boolean readByte = true;
            int j = 0;

            for (int y = 0; y < rawHeight; ++y) {
                for (int x = 0; x < rawWidth; ++x) {
                    if (readByte) {
                        b = bytes[i++] & 0xff;
                    } else {
                        b >>= 4;
                    }

                    this.pixels[j] = paletteColors[b & 0xf];
                    readByte = !readByte;
                    ++j;
                }

                if ((rawWidth & 1) == 1) {
                    this.pixels[j] = paletteColors[b & 0xf];
                    ++j;
                }
            }
            return;
        }

        int j = 0;
        for (int y = 0; y < rawHeight; ++y) {
            for (int x = 0; x < rawWidth; ++x) {
                this.pixels[j] = paletteColors[bytes[i++] & 0xff];
                ++j;
            }

            // Skips the padding column, which keeps the array's default value of 0.
            j += rawWidth & 1;
        }
    }

    /**
     * Draws the sub-rectangle (clipX, clipY, clipWidth, clipHeight) of the sprite where it would
     * sit if the whole sprite were at x, y. The result is trimmed to the area 0..176 by 0..208.
     */
    public final void drawClipped(DirectGraphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (x + clipX + clipWidth >= 0 && y + clipY + clipHeight >= 0) {
            if (x + clipX < 176) {
                if (y + clipY < 208) {
                    int width = clipWidth;
                    int height = clipHeight;
                    int offset = clipX;
                    int rowOffset = clipY;
                    if (x + clipX + clipWidth > 176) {
                        width -= x + clipX + clipWidth - 176;
                    }

                    if (y + clipY + clipHeight > 208) {
                        height -= y + clipY + clipHeight - 208;
                    }

                    // Trimming the left side moves the source offset right by the same amount.
                    // Example: x -5, clipX 0 and width 20 give width 15 and offset 5, drawn at 0.
                    if (x + clipX < 0) {
                        width += x + clipX;
                        offset -= x + clipX;
                        x = -clipX;
                    }

                    if (y + clipY < 0) {
                        height += y + clipY;
                        rowOffset -= y + clipY;
                        y = -clipY;
                    }

                    if (height > 0 && width > 0) {
                        // The source starts at offset + rowOffset × width, with the sprite width
                        // as the scan length; true makes alpha count.
                        g.drawPixels(this.pixels, true, offset + rowOffset * this.width, this.width, x + clipX, y + clipY,
                            width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }

                }
            }
        }
    }

    public final void draw(DirectGraphics g, int x, int y) {
        this.drawClipped(g, x, y, 0, 0, this.width, this.height);
    }
}
