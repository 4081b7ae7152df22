// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.channelFunctions.evalex;

import com.ezylang.evalex.config.ExpressionConfiguration;

/**
 * The EvalEx configuration used for channel expressions: EvalEx's standard operators, functions
 * and constants (each Expression gets its own mutable copy of the constants).
 */
public class QExpressionConfiguration {

    private final ExpressionConfiguration configuration = ExpressionConfiguration.defaultConfiguration();

    public ExpressionConfiguration getConfiguration() {
        return configuration;
    }
}
