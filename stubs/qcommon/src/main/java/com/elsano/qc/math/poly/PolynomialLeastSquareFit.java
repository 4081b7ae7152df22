// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.math.poly;

/**
 * Least-squares polynomial of a given degree through (xs[i], ys[i]). Coefficients run from the
 * constant term up: c0 + c1 x + ... + cn x^n. The degree is lowered when there are too few points.
 */
public class PolynomialLeastSquareFit {

    private final double[] coefficients;

    public PolynomialLeastSquareFit(double[] xs, double[] ys, int degree) {
        int n = Math.min(xs.length, ys.length);
        int d = Math.max(0, Math.min(degree, n - 1));
        int size = d + 1;
        // x is centred and scaled to keep the normal equations well conditioned
        double mean = 0;
        for (int i = 0; i < n; i++) mean += xs[i];
        mean = n == 0 ? 0 : mean / n;
        double spread = 0;
        for (int i = 0; i < n; i++) spread = Math.max(spread, Math.abs(xs[i] - mean));
        if (spread == 0) spread = 1;

        double[][] a = new double[size][size + 1];
        for (int i = 0; i < n; i++) {
            double u = (xs[i] - mean) / spread;
            double[] pow = new double[2 * size];
            pow[0] = 1;
            for (int p = 1; p < pow.length; p++) pow[p] = pow[p - 1] * u;
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) a[r][c] += pow[r + c];
                a[r][size] += pow[r] * ys[i];
            }
        }
        double[] scaled = solve(a, size);
        coefficients = unscale(scaled, mean, spread);
    }

    public double evaluate(double x) {
        double y = 0;
        for (int i = coefficients.length - 1; i >= 0; i--) y = y * x + coefficients[i];
        return y;
    }

    public double[] getCoefficients() {
        return coefficients.clone();
    }

    /** Gaussian elimination with partial pivoting on the augmented matrix a. */
    private static double[] solve(double[][] a, int size) {
        for (int col = 0; col < size; col++) {
            int pivot = col;
            for (int r = col + 1; r < size; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }
            double[] t = a[col]; a[col] = a[pivot]; a[pivot] = t;
            if (a[col][col] == 0) continue;
            for (int r = col + 1; r < size; r++) {
                double f = a[r][col] / a[col][col];
                for (int c = col; c <= size; c++) a[r][c] -= f * a[col][c];
            }
        }
        double[] s = new double[size];
        for (int r = size - 1; r >= 0; r--) {
            double v = a[r][size];
            for (int c = r + 1; c < size; c++) v -= a[r][c] * s[c];
            s[r] = a[r][r] == 0 ? 0 : v / a[r][r];
        }
        return s;
    }

    /** Turns coefficients in u = (x - mean) / spread into coefficients in x. */
    private static double[] unscale(double[] b, double mean, double spread) {
        int size = b.length;
        double[] c = new double[size];
        for (int k = 0; k < size; k++) {
            // b[k] * ((x - mean) / spread)^k, expanded binomially
            double factor = b[k] / Math.pow(spread, k);
            double binom = 1;
            for (int j = 0; j <= k; j++) {
                c[j] += factor * binom * Math.pow(-mean, k - j);
                binom = binom * (k - j) / (j + 1);
            }
        }
        return c;
    }
}
