// Small replacement for the maker's library qcommon: only what the program calls.
open module qcommon {
    requires java.desktop;
    requires javafx.base;
    requires javafx.graphics;
    requires javafx.controls;
    requires javafx.swing;
    requires EvalEx;
}
