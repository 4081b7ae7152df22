// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

public final class AreaIntegrator {

    private AreaIntegrator() {
    }

    /** Trapezoid area of one step from y0 to y1 over dt_S seconds. */
    public static double dArea(double y0, double y1, double dt_S) {
        return 0.5 * (y0 + y1) * dt_S;
    }
}
