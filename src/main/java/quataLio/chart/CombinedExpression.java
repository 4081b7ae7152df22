package quataLio.chart;

/**
 * The expression of a combined data set, written "name[units] = formula" (units optional), the
 * formula using the data set keys (A, B, ...), e.g. "P[W] = A * B".
 */
public class CombinedExpression
{
    private String expression = "";

    public CombinedExpression()
    {
        super();
    }

    public CombinedExpression(String expression)
    {
        setExpression(expression);
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression == null ? "" : expression.trim();
    }

    /** The name of the result: the text before '=', without its units; "" when there is no '='. */
    public String lhs()
    {
        int equals = expression.indexOf('=');
        if (equals < 0)
            return "";
        String lhs = expression.substring(0, equals).trim();
        int bracket = lhs.indexOf('[');
        return bracket < 0 ? lhs : lhs.substring(0, bracket).trim();
    }

    /** The units written in brackets after the name, "" when none. */
    public String getUnits()
    {
        int equals = expression.indexOf('=');
        String lhs = equals < 0 ? "" : expression.substring(0, equals);
        int open = lhs.indexOf('['), close = lhs.indexOf(']');
        return open >= 0 && close > open ? lhs.substring(open + 1, close).trim() : "";
    }
}
