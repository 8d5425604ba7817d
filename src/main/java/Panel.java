/*
 * Holds one drawable piece of a menu layout; its kind decides how it is sized and painted. The
 * kinds are plain text lines (1), a copy kept in an off-screen image (2), text inside a frame
 * built from spriteSheet pieces and edge tiles (3), text inside a white outline (4), and a
 * vertical strip 10 or 12 px wide and extent px tall (5 and 6). Text panels keep shared character
 * data, per-line offsets and widths, and a font index per line into game.fonts. getContentWidth
 * and getContentHeight give the size that paint fills. The setImage and fillSolid methods draw
 * into the panel's own image through one cached Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Panel {
    public StuntmanMIDlet game;
    /**
     * Selects the layout used by paint, getContentWidth and getContentHeight. Values outside 1 to
     * 6 paint nothing and measure 0.
     */
    public int kind;
    public Image image;
    public int imageWidth;
    public int imageHeight;
    public int textWidth;
    /**
     * Line i is the chars between charOffsets[i] and charOffsets[i + 1], where each offset marks a
     * separator that is skipped. charOffsets therefore has one more entry than fonts.
     */
    public char[] chars;
    public int[] charOffsets;
    public int[] charWidths;
    public byte[] fonts;
    public int color;
    /**
     * Compared with 4 and 1, the Graphics.LEFT and HCENTER values; any other value aligns lines to
     * the right edge of textWidth.
     */
    public int align;
    public int padding;
    /**
     * Height of the strip kinds 5 and 6.
     */
    public int extent;
    public Graphics graphics;

    public Panel(StuntmanMIDlet game, int width, int height) {
        this.game = game;
        // An image is made only for a nonzero area. setImage and fillSolid draw into it through
        // getGraphics, so they need a panel built with a nonzero size.
        if (width * height != 0) {
            image = game.createFilledImage(width, height, 0);
        }
    }

    public final void setImage(Panel source) {
        kind = source.kind;
        textWidth = source.textWidth;
        // Text arrays are shared with source, not copied. Pixels are drawn into this panel's own
        // image. If source has no image, imageWidth and imageHeight keep their old values.
        chars = source.chars;
        charOffsets = source.charOffsets;
        charWidths = source.charWidths;
        fonts = source.fonts;
        color = source.color;
        align = source.align;
        padding = source.padding;
        if (source.image != null) {
            imageWidth = source.imageWidth;
            imageHeight = source.imageHeight;
            Graphics g = getGraphics();
            // Clips to the new size because the cached Graphics keeps the clip left by earlier
            // calls.
            g.setClip(0, 0, imageWidth, imageHeight);
            g.drawImage(source.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setImage(Image img) {
        kind = 2;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        Graphics g = getGraphics();
        g.setClip(0, 0, imageWidth, imageHeight);
        g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void fillSolid(int width, int height, int color) {
        kind = 2;
        imageWidth = width;
        imageHeight = height;
        Graphics g = getGraphics();
        g.setClip(0, 0, imageWidth, imageHeight);
        g.setColor(color);
        g.fillRect(0, 0, imageWidth, imageHeight);
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        // Cases 1, 3 and 4 share the text loop below; kinds 3 and 4 first draw their border and
        // move x and y inside it.
        switch (kind) {
            case 1:

            case 3:

            case 4:
                if (kind == 3) {
                    // Calculate total panel dimensions
                    int panelWidth = this.getContentWidth();
                    int panelHeight = this.getContentHeight();

                    // Calculate total text height
                    int textHeight = 0;
                    for (int line = 0; line < this.fonts.length; ++line) {
                        textHeight += this.game.fonts[this.fonts[line]].getHeight();
                    }

                    // Draw background rectangle
                    g.setColor(0x744d25);
                    g.fillRect(x, y, panelWidth, panelHeight);

                    // Draw top-left corner decoration
                    g.clipRect(x, y, 6, 7);
                    g.drawImage(this.game.spriteSheet, x - 0, y - 0, Graphics.TOP | Graphics.LEFT);
                    // Each piece restores the saved clip before the next clipRect, because
                    // clipRect only narrows the current clip.
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Draw top-right corner decoration
                    g.clipRect(x + panelWidth - 3, y, 3, 7);
                    g.drawImage(this.game.spriteSheet, x + panelWidth - 3 - 14, y - 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Draw bottom-left corner decoration
                    g.clipRect(x, y + panelHeight - 5, 6, 5);
                    g.drawImage(this.game.spriteSheet, x - 0, y + panelHeight - 5 - 15, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Draw bottom-right corner decoration
                    g.clipRect(x + panelWidth - 3, y + panelHeight - 5, 3, 5);
                    g.drawImage(this.game.spriteSheet, x + panelWidth - 3 - 14, y + panelHeight - 5 - 15, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Draw top border
                    g.clipRect(x + 6, y, panelWidth - 6 - 3, 7);
                    g.drawImage(this.game.topBarTile, x + 6, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Draw bottom border
                    g.clipRect(x + 6, y + panelHeight - 5, panelWidth - 6 - 3, 5);
                    g.drawImage(this.game.topBarShadowTile, x + 6, y + panelHeight - 5, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Draw left border
                    g.clipRect(x, y + 7, 6, panelHeight - 7 - 5);
                    g.drawImage(this.game.railTile, x, y + 7, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Draw right border
                    g.clipRect(x + panelWidth - 3, y + 7, 3, panelHeight - 7 - 5);
                    g.drawImage(this.game.rightEdgeTile, x + panelWidth - 3, y + 7, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    // Adjust position for text content (skip past decorative edges)
                    x += 6;
                    // The spare height beyond the 14 px of borders, twice the padding and the text
                    // is halved and added, then 9 + padding. Heights from getContentHeight leave
                    // no spare unless raised to the 12 px minimum, so with padding 2 the text
                    // starts 11 px down.
                    y += ((panelHeight - textHeight - 2 - 7 - 5 - (this.padding << 1)) >> 1) + (7 + 2) + this.padding;
                } else if (kind == 4) {
                    // Draw simple border
                    g.setColor(0xffffff);
                    g.drawRect(x, y, this.getContentWidth() - 1, this.getContentHeight() - 1);
                    x += 2;
                    y += 4;
                }

                // Draw text content
                g.setColor(this.color);
                for (int line = 0; line < this.fonts.length; ++line) {
                    g.setFont(this.game.fonts[this.fonts[line]]);
                    // Each line starts at x plus the spare width times 0, 1/2 or 1. Example:
                    // textWidth 100 and a 60 px line, centered, give (40 × 1) >> 1 = 20.
                    g.drawChars(
                        this.chars,
                        this.charOffsets[line] + 1,
                        this.charOffsets[line + 1] - this.charOffsets[line] - 1,
                        x + (((this.textWidth - this.charWidths[line]) *
                            (this.align == 4 ? 0 : this.align == 1 ? 1 : 2)) >> 1),
                        y,
                        Graphics.TOP | Graphics.LEFT);
                    y += this.game.fonts[this.fonts[line]].getHeight();
                }
                break;

            case 2:

                g.clipRect(x, y, imageWidth, imageHeight);
                g.drawImage(image, x, y, anchor);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                break;

            case 5:

                // Draw top end
                g.clipRect(x + 0, y, 10, 7);
                // The top end, bottom end and middle each come from their own source, clipped 10
                // px wide; the middle is extent - 14 px tall.
                g.drawImage(this.game.spriteSheet, x - 27, y - 8, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                // Draw bottom end
                g.clipRect(x + 0, y + this.extent - 7, 10, 7);
                g.drawImage(this.game.spriteSheet, x - 17, y + this.extent - 7 - 13, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                // Draw middle tile
                g.clipRect(x + 0, y + 7, 10, this.extent - 7 - 7);
                g.drawImage(this.game.leftEdgeTile, x, y + 7, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                break;

            case 6:

                // Draw top end
                g.clipRect(x + 0, y, 12, 3);
                // Same pattern as case 5, but 12 px wide with ends of 3 px and 4 px, leaving
                // extent - 7 px for the middle.
                g.drawImage(this.game.spriteSheet, x - 27, y - 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                // Draw bottom end
                g.clipRect(x + 0, y + this.extent - 4, 12, 4);
                g.drawImage(this.game.spriteSheet, x - 27, y + this.extent - 4 - 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                // Draw middle tile
                g.clipRect(x + 0, y + 3, 12, this.extent - 3 - 4);
                g.drawImage(this.game.rightEdgeShadowTile, x, y + 3, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }

    }

    public final int getContentHeight() {
        int height = 0;
        int i;
        switch (kind) {
            case 1:

            case 3:

            case 4:
                if (kind == 3) {
                    // The frame adds 7 + 5 px of borders, 2 px and twice the padding, and is never
                    // shorter than 12 px; the outline kind adds 5 px.
                    height += 14 + (this.padding << 1);
                } else if (kind == 4) {
                    height += 5;
                }

                for (i = 0; i < this.fonts.length; ++i) {
                    height += this.game.fonts[this.fonts[i]].getHeight();
                }

                if (kind == 3 && height < 12) {
                    height = 12;
                }
                break;

            case 2:

                height = imageHeight;
                break;

            case 5:

            case 6:
                height = extent;
        }

        return height;
    }

    public final int getContentWidth() {
        int width = 0;
        switch (kind) {
            case 1:
                width = textWidth;
                break;

            case 2:
                width = imageWidth;
                break;

            case 3:
                // The frame adds 6 px on the left and 3 px on the right; the outline adds 2 px on
                // each side.
                width = textWidth + 6 + 3;
                break;

            case 4:
                width = textWidth + 4;
                break;

            case 5:

                width = 10;
                break;

            case 6:
                width = 12;
        }

        return width;
    }

    public final Graphics getGraphics() {
        // Created once and reused, so every method that draws through it sets its own clip first.
        if (graphics == null) {
            graphics = image.getGraphics();
        }

        return graphics;
    }
}
