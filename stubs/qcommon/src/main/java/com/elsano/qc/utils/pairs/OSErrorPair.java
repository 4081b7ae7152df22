// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.pairs;

/**
 * The result of an operating-system request: a value (P) and, on failure, an error message (Q)
 * of the form "Header: details".
 */
public class OSErrorPair<P> {

    private final P p;
    private final String q;
    private final boolean error;

    private OSErrorPair(P p, String q, boolean error) {
        this.p = p;
        this.q = q;
        this.error = error;
    }

    public static <P> OSErrorPair<P> ok(P value) {
        return new OSErrorPair<>(value, "", false);
    }

    public static <P> OSErrorPair<P> error(P value, String message) {
        return new OSErrorPair<>(value, message, true);
    }

    public boolean isError() {
        return error;
    }

    public P getP() {
        return p;
    }

    public String getQ() {
        return q;
    }
}
