// Small replacement for the maker's library qcommon: only what the program calls.
open module qcommon {
    requires java.desktop;
    requires javafx.base;
    requires javafx.graphics;
    requires javafx.controls;
    requires javafx.swing;
    requires EvalEx;
    requires com.google.gson;

    exports com.elsano.qc.channelFunctions;
    exports com.elsano.qc.channelFunctions.evalex;
    exports com.elsano.qc.files;
    exports com.elsano.qc.files.dense;
    exports com.elsano.qc.files.sparse;
    exports com.elsano.qc.files.utils;
    exports com.elsano.qc.jfxutils;
    exports com.elsano.qc.math.fft;
    exports com.elsano.qc.math.poly;
    exports com.elsano.qc.utils;
    exports com.elsano.qc.utils.arrays;
    exports com.elsano.qc.utils.image;
    exports com.elsano.qc.utils.pairs;
    exports com.elsano.qc.utils.triples;
}
