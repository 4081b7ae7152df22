/*
 * Evaluates a text formula over named Y data sets, index by index, to give the Y values and axis
 * ranges of a combined data set. The constructor parses the formula once: text up to an '=' is
 * dropped, data set keys are freed from the configured constants, and the variables the formula
 * uses are recorded. yDataValue binds each used variable to its data set's value at one index and
 * evaluates, returning NaN and setting errorMsg on any failure. numberDataValues, yAxisRange and
 * unknownKeys all build on that same variable set.
 */
package quataLio.chart;

import com.ezylang.evalex.EvaluationException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.parser.ParseException;
import com.elsano.qc.channelFunctions.evalex.QExpressionConfiguration;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CombinedDataSetEvaluator {

  protected SelectedXCombinedYDataSet selectedXCombinedYDataSet;

  protected String originalExpression;
  protected String evalExpression;
  /**
   * Status of the most recent operation, "OK" or a message; each yDataValue call overwrites it, so
   * after a range scan it describes the last index only.
   */
  protected String errorMsg;

  private Expression expression;
  /**
   * Kept apart from errorMsg so a parse failure is reported again on every later yDataValue call.
   */
  private String parseErrorMsg;
  /**
   * Stays empty until a parse succeeds, so with a bad or empty formula every variable loop runs
   * zero times.
   */
  private Set<String> usedVariables = Collections.emptySet();

  public CombinedDataSetEvaluator(SelectedXCombinedYDataSet selectedXCombinedYDataSet) {
    this.selectedXCombinedYDataSet = selectedXCombinedYDataSet;
    this.originalExpression = selectedXCombinedYDataSet.expression == null ? null
        : selectedXCombinedYDataSet.expression.getExpression();
    prepareExpression();
  }

  public DoubleMinMax xAxisRange() {
    DoubleMinMax x = selectedXCombinedYDataSet.xDataSet.dataSetMinMax();

    return new DoubleMinMax(x.getMin(), x.getMax());
  }

  public DoubleMinMax yAxisRange() {
    // Starting from the extremes lets any single number replace both bounds. Example: values NaN,
    // 2, 5 give 2..5; if every value is NaN, yMin stays above yMax and 0..1 is returned.
    double yMin = Double.MAX_VALUE;
    double yMax = -Double.MAX_VALUE;

    int numberDataValues = numberDataValues();

    for (int i = 0; i < numberDataValues; i++) {
      double yValue = yDataValue(i);

      if (!Double.isNaN(yValue)) {
        yMin = Math.min(yMin, yValue);
        yMax = Math.max(yMax, yValue);
      }
    }

    if (yMin > yMax) {
      return new DoubleMinMax(0.0, 1.0);
    }

    return new DoubleMinMax(yMin, yMax);
  }

  /**
   * The count is the shortest of the X data set and every resolvable used Y data set; unknown keys
   * do not shorten it. Example: X has 100 values, a has 80, b has 120, giving 80.
   */
  public int numberDataValues() {
    int n = selectedXCombinedYDataSet.xDataSet.numberDataValues();

    for (String variable : usedVariables) {
      DataSet yDataSet = yDataSetFromKey(variable);

      if (yDataSet != null) {
        n = Math.min(n, yDataSet.numberDataValues());
      }
    }

    return n;
  }

  public double yDataValue(int index) {
    if (expression == null) {
      errorMsg = parseErrorMsg;
      return Double.NaN;
    }

    errorMsg = "OK";

    for (String variable : usedVariables) {
      DataSet yDataSet = yDataSetFromKey(variable);

      if (yDataSet == null) {
        errorMsg = "Unknown data set key: " + variable;
        return Double.NaN;
      }

      if (index >= yDataSet.numberDataValues()) {
        errorMsg = "No value for " + variable + " at index " + index;
        return Double.NaN;
      }

      double value = yDataSet.getDataValues().dataValue(index);

      // A stored NaN or infinity makes the whole point NaN instead of passing it into the formula.
      if (!Double.isFinite(value)) {
        errorMsg = "No value for " + variable + " at index " + index;
        return Double.NaN;
      }

      // The same Expression is reused across indices; with() overwrites each variable's value left
      // from the previous index.
      expression.with(variable, value);
    }

    try {
      return expression.evaluate().getNumberValue().doubleValue();
    } catch (EvaluationException | ParseException | ArithmeticException exception) {
      // Any evaluation failure yields NaN, which yAxisRange then skips.
      errorMsg = "Error evaluating the expression: " + exception.getMessage();
      return Double.NaN;
    }
  }

  /**
   * Lists used variables that match no Y data set key, in the variables' iteration order; empty
   * when parsing failed.
   */
  public Set<String> unknownKeys() {
    Set<String> unknown = new LinkedHashSet<>();

    for (String variable : usedVariables) {
      if (yDataSetFromKey(variable) == null) {
        unknown.add(variable);
      }
    }

    return unknown;
  }

  private void prepareExpression() {
    errorMsg = "OK";
    parseErrorMsg = null;
    expression = null;

    if (originalExpression == null || originalExpression.trim().isEmpty()) {
      parseErrorMsg = "Empty expression";
      errorMsg = parseErrorMsg;
      return;
    }

    evalExpression = originalExpression.trim();

    // Only text after the first '=' is evaluated, so "c = a + b" becomes "a + b".
    int equalsIndex = evalExpression.indexOf('=');
    if (equalsIndex >= 0) {
      evalExpression = evalExpression.substring(equalsIndex + 1).trim();
    }

    try {
      Expression parsed = new Expression(evalExpression, new QExpressionConfiguration().getConfiguration());

      // Removing each data set key from the constants lets a key that shares a constant's name be
      // read as a variable bound per index.
      for (DataSet yDataSet : selectedXCombinedYDataSet.yDataSets) {
        if (yDataSet.dataSetNameKey != null) {
          parsed.getConstants().remove(yDataSet.dataSetNameKey);
        }
      }

      // validate throws ParseException on malformed text, leaving expression null and
      // usedVariables empty.
      parsed.validate();

      usedVariables = parsed.getUsedVariables();
      expression = parsed;
    } catch (ParseException exception) {
      parseErrorMsg = "Invalid expression: " + exception.getMessage();
      errorMsg = parseErrorMsg;
      usedVariables = Collections.emptySet();
    }
  }

  private DataSet yDataSetFromKey(String dataSetNameKey) {
    List <DataSet> yDataSets = selectedXCombinedYDataSet.yDataSets;

    for (DataSet yDataSet : yDataSets) {
      String key = yDataSet.dataSetNameKey;

      // Matching ignores case and the first matching data set wins; data sets without a key never
      // match.
      if (key != null && key.equalsIgnoreCase(dataSetNameKey)) {
        return yDataSet;
      }
    }

    return null;
  }
}
