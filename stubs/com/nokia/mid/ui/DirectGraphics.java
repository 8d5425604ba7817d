// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
// only the members the game uses.
package com.nokia.mid.ui;

public interface DirectGraphics {

    // each short is one pixel, four bits each of alpha, red, green and blue
    int TYPE_USHORT_4444_ARGB = 4444;

    // manipulation 0 draws the pixels as they are
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
