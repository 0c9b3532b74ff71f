/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no package
 * registry serves. It holds only the member the game calls: drawPixels for 16-bit
 * ARGB 4444 pixels, drawn through MIDP 2.0's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Mirror the pixels left to right. */
    int FLIP_HORIZONTAL = 8192;

    /** 4 bits each of alpha, red, green and blue in one short. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
