package application.chartWindow.tabPanes.validators;

/**
 * Checks what the user typed into a text field.
 */
public interface TextFieldValidator
{
    /** The input as it is to be used when valid, or null when not. */
    String validateUserInput(String input);
}
