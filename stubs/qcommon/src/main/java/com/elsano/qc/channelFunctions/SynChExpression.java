// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.channelFunctions;

import com.elsano.qc.channelFunctions.evalex.QExpressionConfiguration;

import com.ezylang.evalex.EvaluationException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.parser.ParseException;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A synthetic-channel expression over dependent channels (variables ch0, ch1, ... or their keys),
 * evaluated with EvalEx at the channels' current record.
 */
public class SynChExpression {

    private static final Pattern JAVA_MATH = Pattern.compile("\\bMath\\.([a-zA-Z0-9]+)\\s*\\(");
    private static final Map<String, String> JAVA_FUNCTIONS = Map.of(
            "sin", "SINR", "cos", "COSR", "tan", "TANR",
            "asin", "ASINR", "acos", "ACOSR", "atan", "ATANR", "atan2", "ATAN2R");

    private final ExpEvaluatorType evaluatorType;
    private final String expressionText;
    private final DependentChannel[] dependentChannels;
    private boolean applyUnitMultipliers;
    private Expression expression;
    private String errorMsg = "OK";

    public SynChExpression(ExpEvaluatorType evaluatorType, String expression, DependentChannel[] dependentChannels) {
        this.evaluatorType = evaluatorType;
        this.expressionText = expression;
        this.dependentChannels = dependentChannels;
        for (int i = 0; i < dependentChannels.length; i++) {
            if (dependentChannels[i].getKey() == null) dependentChannels[i].setKey("ch" + i);
        }
    }

    /** When true a channel value is converted to its base units first (uV values times 1e-6). */
    public void setApplyUnitMultipliers(boolean applyUnitMultipliers) {
        this.applyUnitMultipliers = applyUnitMultipliers;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** Parses the expression; false (see getErrorMsg) if it is invalid or uses unknown variables. */
    public boolean build() {
        try {
            String text = evaluatorType == ExpEvaluatorType.JANINO ? fromJava(expressionText) : expressionText;
            Expression parsed = new Expression(text, new QExpressionConfiguration().getConfiguration());
            for (DependentChannel dependent : dependentChannels) {
                parsed.getConstants().remove(dependent.getKey());
            }
            parsed.validate();
            for (String variable : parsed.getUsedVariables()) {
                if (!isKey(variable)) {
                    errorMsg = "Unknown variable in expression: " + variable;
                    return false;
                }
            }
            expression = parsed;
            errorMsg = "OK";
            return true;
        } catch (ParseException exception) {
            errorMsg = "Invalid expression: " + exception.getMessage();
            expression = null;
            return false;
        }
    }

    /** The value at the dependent channels' current record; NaN if not built or not computable. */
    public double evaluate() {
        if (expression == null) return Double.NaN;
        try {
            Map<String, Object> values = new LinkedHashMap<>();
            for (DependentChannel dependent : dependentChannels) {
                double value = dependent.value();
                if (!Double.isFinite(value)) return Double.NaN;
                if (applyUnitMultipliers) value *= dependent.unitMultiplier();
                values.put(dependent.getKey(), BigDecimal.valueOf(value));
            }
            BigDecimal result = expression.withValues(values).evaluate().getNumberValue();
            return result == null ? Double.NaN : result.doubleValue();
        } catch (EvaluationException | ParseException | ArithmeticException exception) {
            errorMsg = "Error evaluating expression: " + exception.getMessage();
            return Double.NaN;
        }
    }

    private boolean isKey(String variable) {
        for (DependentChannel dependent : dependentChannels) {
            if (dependent.getKey().equalsIgnoreCase(variable)) return true;
        }
        return false;
    }

    /** Java-style text to EvalEx: Math.f( becomes the EvalEx function (radian trig functions). */
    private static String fromJava(String text) {
        Matcher m = JAVA_MATH.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String mapped = JAVA_FUNCTIONS.getOrDefault(name, name.toUpperCase(Locale.ROOT));
            m.appendReplacement(sb, Matcher.quoteReplacement(mapped + "("));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
