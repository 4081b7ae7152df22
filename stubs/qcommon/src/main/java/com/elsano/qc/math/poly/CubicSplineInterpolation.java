// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.math.poly;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Natural cubic spline through the points (xs[i], ys[i]). Points are sorted by x; of points with
 * the same x the first is kept. Outside the data range the end cubic pieces are extended.
 */
public class CubicSplineInterpolation {

    private final double[] x;
    private final double[] y;
    private final double[] m; // second derivatives at the knots

    public CubicSplineInterpolation(double[] xs, double[] ys) {
        int n = Math.min(xs.length, ys.length);
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingDouble(i -> xs[i]));
        double[] sx = new double[n];
        double[] sy = new double[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            double xi = xs[order[i]];
            if (k > 0 && xi == sx[k - 1]) continue;
            sx[k] = xi;
            sy[k] = ys[order[i]];
            k++;
        }
        x = Arrays.copyOf(sx, k);
        y = Arrays.copyOf(sy, k);
        m = new double[k];
        if (k < 3) return;
        // tridiagonal system for the natural spline (m[0] = m[k-1] = 0)
        double[] a = new double[k];
        double[] b = new double[k];
        double[] c = new double[k];
        double[] d = new double[k];
        for (int i = 1; i < k - 1; i++) {
            double h0 = x[i] - x[i - 1];
            double h1 = x[i + 1] - x[i];
            a[i] = h0;
            b[i] = 2 * (h0 + h1);
            c[i] = h1;
            d[i] = 6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0);
        }
        for (int i = 2; i < k - 1; i++) {
            double w = a[i] / b[i - 1];
            b[i] -= w * c[i - 1];
            d[i] -= w * d[i - 1];
        }
        for (int i = k - 2; i >= 1; i--) {
            m[i] = (d[i] - (i + 1 < k - 1 ? c[i] * m[i + 1] : 0)) / b[i];
        }
    }

    public double interpolate(double xv) {
        int n = x.length;
        if (n == 0) return Double.NaN;
        if (n == 1) return y[0];
        int i = Arrays.binarySearch(x, xv);
        if (i < 0) i = -i - 2;
        i = Math.max(0, Math.min(n - 2, i));
        double h = x[i + 1] - x[i];
        double t0 = x[i + 1] - xv;
        double t1 = xv - x[i];
        return m[i] * t0 * t0 * t0 / (6 * h) + m[i + 1] * t1 * t1 * t1 / (6 * h)
                + (y[i] / h - m[i] * h / 6) * t0 + (y[i + 1] / h - m[i + 1] * h / 6) * t1;
    }
}
