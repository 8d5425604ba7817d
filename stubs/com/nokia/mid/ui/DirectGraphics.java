// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
// only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    // format 4444: each short is ARGB4444; manipulation 0 draws the pixels as they are
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
