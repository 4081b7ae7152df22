package utils.javafx;

import javafx.scene.control.TextFormatter;

/**
 * Lets only letters, digits, '.', '-' and '+' into a text field (no spaces or other symbols).
 */
public class AlphaNumericTextFormatter extends TextFormatter<String>
{
    public AlphaNumericTextFormatter()
    {
        super(change -> change.getText().matches("[\\p{Alnum}.+\\-]*") ? change : null);
    }
}
