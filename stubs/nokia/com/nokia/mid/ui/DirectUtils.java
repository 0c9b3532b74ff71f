/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package
 * registry serves. getDirectGraphics wraps a MIDP Graphics in a DirectGraphics that
 * converts ARGB 4444 pixels to ARGB 8888 and draws their visible runs inside the clip with
 * Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // Only ARGB 4444 and a horizontal flip are handled here; Nokia's drawPixels also
                // accepts other formats, vertical flips and rotations.
                if (format != TYPE_USHORT_4444_ARGB) {
                    throw new IllegalArgumentException("pixel format " + format);
                }
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        int argb = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                                | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                        rgb[row * width + (flip ? width - 1 - col : col)] = argb;
                    }
                }
                // The host's drawRGB ignores alpha and the clip: draw each row's runs of visible
                // pixels inside the clip only.
                int left = Math.max(0, g.getClipX() - x);
                int right = Math.min(width, g.getClipX() + g.getClipWidth() - x);
                for (int row = Math.max(0, g.getClipY() - y);
                     row < Math.min(height, g.getClipY() + g.getClipHeight() - y); row++) {
                    int col = left;
                    while (col < right) {
                        while (col < right && rgb[row * width + col] >>> 24 == 0) {
                            col++;
                        }
                        int start = col;
                        while (col < right && rgb[row * width + col] >>> 24 != 0) {
                            col++;
                        }
                        if (col > start) {
                            g.drawRGB(rgb, row * width + start, width, x + start, y + row, col - start, 1, transparency);
                        }
                    }
                }
            }
        };
    }
}
