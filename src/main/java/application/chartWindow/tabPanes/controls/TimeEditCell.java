/*
 * Table edit cell for time text. While typing it accepts only digits and the letters u, m and s in
 * either case, and a rejected keystroke restores the old text and reports a bad character. The
 * complete string is checked against PatternTimeFormat when isFullyValid is called.
 */
package application.chartWindow.tabPanes.controls;

import java.util.Arrays;
import java.util.List;

import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

public class TimeEditCell<S,T> extends EditCell<S,T> {

    private static final List<String> validTimeSpecifiers = Arrays.asList("us", "ms", "s");
    /**
     * Letters are compared lower-cased on both sides, so "MS" and "Us" pass the keystroke filter.
     */
    private static final List<Character> validTimeAlphaChars = Arrays.asList('u', 'm', 's');
    private final int defaultTimeSpecifierIndex = 1;

    public TimeEditCell(StringConverter<T> converter) {
        super(converter);
        validateOnCommit = true;
    }

    @Override
    public void testVetoTextChange(String oldValue, String newValue) {
        //Allow:
        // -numbers change
        // -Time specifiers as std. form (us,ms,s)
        for (int i = 0; i < newValue.length(); i++) {
            // For example "10ms" or "sm5" pass here, but "10x" restores the old text. Order and
            // spelling of units are left to validate.
            if (!Character.isDigit(newValue.charAt(i))) {
                boolean charOkay = false;
                for (Character ch : validTimeAlphaChars) {
                    if (Character.toLowerCase(ch) == Character.toLowerCase(newValue.charAt(i))) {
                        charOkay = true;
                        break;
                    }
                }
                if (!charOkay) {
                    setTextFieldText(oldValue);
                    notifyBadCharacter(false);
                    return;
                }
            }
        }
        setTextFieldText(newValue);
    }

    @Override
    public boolean isFullyValid() {
        return fullValidateTimeSpecifier();
    }

    private boolean fullValidateTimeSpecifier() {
        return validate(getTextField().getText());
    }

    /**
     * Builds a cell for String columns, where DefaultStringConverter passes text through
     * unchanged.
     */
    public static <S> TimeEditCell<S, String> createStringEditCell() {
        return new TimeEditCell<>(new DefaultStringConverter());
    }

    public static boolean validate(String time) {
       return PatternTimeFormat.isValid(time);
    }
}
