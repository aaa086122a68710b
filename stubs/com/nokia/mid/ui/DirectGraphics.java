/*
 * Stand-in for the phone maker's DirectGraphics: only fillTriangle, which fills on the MIDP
 * Graphics it wraps with the alpha of its ARGB colour honoured, through Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the pixels whose centres lie inside the triangle; a pixel on an edge shared by two
     * triangles is filled by one of them only, so two triangles make a rectangle with no seam.
     */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int top = Math.min(y1, Math.min(y2, y3));
        int bottom = Math.max(y1, Math.max(y2, y3));
        int[] xs = {x1, x2, x3};
        int[] ys = {y1, y2, y3};
        int[] row = new int[0];
        for (int y = top; y < bottom; y++) {
            double cy = y + 0.5;
            double left = Double.MAX_VALUE;
            double right = -Double.MAX_VALUE;
            for (int e = 0; e < 3; e++) {
                int ax = xs[e], ay = ys[e], bx = xs[(e + 1) % 3], by = ys[(e + 1) % 3];
                if (ay == by || cy < Math.min(ay, by) || cy > Math.max(ay, by)) {
                    continue;
                }
                double x = ax + (cy - ay) * (bx - ax) / (by - ay);
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
            int from = (int) Math.ceil(left - 0.5);
            int to = (int) Math.ceil(right - 0.5);
            if (to <= from) {
                continue;
            }
            if (row.length < to - from) {
                row = new int[to - from];
                java.util.Arrays.fill(row, argbColor);
            }
            g.drawRGB(row, 0, to - from, from, y, to - from, 1, true);
        }
    }
}
