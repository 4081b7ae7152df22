package application.chartWindow.tabPanes.validators;

/**
 * Accepts a number between a minimum and a maximum (both included).
 */
public class DoubleValueTextFieldValidator implements TextFieldValidator
{
    private final double minimum;
    private final double maximum;

    public DoubleValueTextFieldValidator(double minimum, double maximum)
    {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /** The trimmed input when it is a number in range, else null (also for null or empty input). */
    @Override
    public String validateUserInput(String input)
    {
        if (input == null)
        {
            return null;
        }
        String trimmed = input.trim();
        try
        {
            double value = Double.parseDouble(trimmed);
            return value >= minimum && value <= maximum ? trimmed : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
