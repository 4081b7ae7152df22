// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.channelFunctions;

/**
 * Expression syntax of a SynChExpression. JANINO takes Java-style expressions (Math.sin(ch0) in
 * radians, ...), EVALEX takes EvalEx syntax. Both are evaluated with EvalEx here.
 */
public enum ExpEvaluatorType {
    JANINO,
    EVALEX
}
