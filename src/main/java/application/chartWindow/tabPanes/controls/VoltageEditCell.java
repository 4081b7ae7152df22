/*
 * Table edit cell for integer voltages. It accepts digits with an optional leading minus while
 * typing, and it rewrites the text in canonical integer form when isFullyValid succeeds.
 */
package application.chartWindow.tabPanes.controls;

import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

class VoltageEditCell<S, T> extends EditCell<S, T> {

    public VoltageEditCell(StringConverter<T> converter) {
        super(converter);
        validateOnCommit = true;
    }

    @Override
    public void testVetoTextChange(String oldValue, String newValue) {
        boolean fisrtCharNegative = false;
        for (int i = 0; i < newValue.length(); i++) {
            if (!Character.isDigit(newValue.charAt(i))) {
                //We allow a negative sign at the front.
                if (i != 0 || newValue.charAt(i) != '-') {
                    setTextFieldText(oldValue);
                    notifyBadCharacter(false);
                    return;
                }
                fisrtCharNegative = true;

            }
        }
        setTextFieldText(newValue);
    }

    @Override
    public boolean isFullyValid() {
        String value = getTextField().getText();
        // An empty field counts as valid.
        if (value.isEmpty()) return true;
        int i;
        try {
            // Parsing normalizes the text, for example "007" becomes "7" and "-0" becomes "0". A
            // lone "-" or a number outside int range fails.
            i = Integer.parseInt(value);
            String str = Integer.toString(i);
            setTextFieldText(str);
            return true;
        } catch (Exception e) {
            // On failure the typed text is kept and a bad character is reported.
            setTextFieldText(value);
            notifyBadCharacter(false);
            return false;
        }
    }

    public static <S> VoltageEditCell<S, String> createStringEditCell() {
        return new VoltageEditCell<>(new DefaultStringConverter());
    }
}
