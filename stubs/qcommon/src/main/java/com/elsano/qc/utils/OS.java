// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import java.util.Locale;

/**
 * The operating system the program runs on, from the os.name property.
 */
public final class OS {

    private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OS() {
    }

    public static boolean isWindows() {
        return NAME.contains("win");
    }

    public static boolean isMac() {
        return NAME.contains("mac") || NAME.contains("darwin");
    }

    public static boolean isUnix() {
        return NAME.contains("nix") || NAME.contains("nux") || NAME.contains("aix") || NAME.contains("bsd")
                || NAME.contains("sunos");
    }
}
