// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.image;

import java.awt.image.BufferedImage;

import javafx.scene.paint.Color;

/**
 * Turns a 2D array of values, indexed [x][y], into an image through a colour scale, and shrinks
 * such arrays.
 */
public class ArrayToImage {

    private final LinearColourScale colourScale;
    private final boolean smooth;

    /** For downSample only. */
    public ArrayToImage() {
        this(null, false);
    }

    /** smooth: pixels between array cells take bilinearly interpolated values. */
    public ArrayToImage(LinearColourScale colourScale, boolean smooth) {
        this.colourScale = colourScale;
        this.smooth = smooth;
    }

    /**
     * Shrinks values to w x h ([x][y]). average: each output cell is the mean of the block of
     * cells it covers; otherwise the nearest cell is taken.
     */
    public double[][] downSample(double[][] values, int w, int h, boolean average) {
        int rows = values.length;
        int cols = rows == 0 ? 0 : values[0].length;
        double[][] out = new double[w][h];
        for (int i = 0; i < w; i++) {
            int r0 = (int) ((long) i * rows / w);
            int r1 = Math.max(r0 + 1, (int) ((long) (i + 1) * rows / w));
            for (int j = 0; j < h; j++) {
                int c0 = (int) ((long) j * cols / h);
                int c1 = Math.max(c0 + 1, (int) ((long) (j + 1) * cols / h));
                if (!average) {
                    out[i][j] = values[Math.min(rows - 1, r0)][Math.min(cols - 1, c0)];
                    continue;
                }
                double sum = 0;
                int n = 0;
                for (int r = r0; r < r1 && r < rows; r++) {
                    for (int c = c0; c < c1 && c < cols; c++) {
                        sum += values[r][c];
                        n++;
                    }
                }
                out[i][j] = n == 0 ? Double.NaN : sum / n;
            }
        }
        return out;
    }

    /**
     * A w x h image of values: x runs left to right; yUp puts y index 0 at the bottom row.
     */
    public BufferedImage toImage(double[][] values, int w, int h, boolean yUp) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int rows = values.length;
        int cols = rows == 0 ? 0 : values[0].length;
        if (rows == 0 || cols == 0) return image;
        for (int px = 0; px < w; px++) {
            for (int py = 0; py < h; py++) {
                int yRow = yUp ? h - 1 - py : py;
                double value;
                if (smooth) {
                    double fx = Math.max(0, (px + 0.5) * rows / w - 0.5);
                    double fy = Math.max(0, (yRow + 0.5) * cols / h - 0.5);
                    int x0 = Math.min(rows - 1, (int) fx);
                    int y0 = Math.min(cols - 1, (int) fy);
                    int x1 = Math.min(rows - 1, x0 + 1);
                    int y1 = Math.min(cols - 1, y0 + 1);
                    double tx = fx - x0;
                    double ty = fy - y0;
                    double top = values[x0][y0] + (values[x1][y0] - values[x0][y0]) * tx;
                    double bottom = values[x0][y1] + (values[x1][y1] - values[x0][y1]) * tx;
                    value = top + (bottom - top) * ty;
                } else {
                    value = values[Math.min(rows - 1, px * rows / w)][Math.min(cols - 1, yRow * cols / h)];
                }
                image.setRGB(px, py, argb(colourScale.colourFor(value)));
            }
        }
        return image;
    }

    private static int argb(Color c) {
        int a = (int) Math.round(c.getOpacity() * 255);
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
