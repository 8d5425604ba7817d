// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
// Pixels are drawn through an RGB image, since MicroEmulator's drawRGB ignores clip, translation and alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                // only the part inside the clip is converted
                int left = Math.max(x, graphics.getClipX());
                int top = Math.max(y, graphics.getClipY());
                int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
                int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int[] argb = new int[(right - left) * (bottom - top)];
                int k = 0;
                for (int row = top; row < bottom; row++) {
                    int src = offset + (row - y) * scanlength + left - x;
                    for (int col = left; col < right; col++) {
                        int p = pixels[src++];
                        int alpha = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                        argb[k++] = alpha << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                    }
                }
                graphics.drawImage(Image.createRGBImage(argb, right - left, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
