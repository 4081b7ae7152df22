// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Image file formats offered for chart snapshots.
 */
public enum ImageFormat {
    PNG,
    JPG,
    BMP,
    GIF;

    /** The lower-case names, e.g. "png", in declaration order. */
    public static List<String> getAllAsStringList() {
        List<String> list = new ArrayList<>();
        for (ImageFormat format : values()) {
            list.add(format.name().toLowerCase(Locale.ROOT));
        }
        return list;
    }
}
