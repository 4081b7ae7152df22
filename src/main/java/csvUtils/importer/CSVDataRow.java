package csvUtils.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * One data line of a CSV recording: the time (a Double) then each column's value (a Double, or
 * null where the line leaves it empty).
 */
public class CSVDataRow {

    private final String line;
    private final List<Object> values;

    private CSVDataRow(String line, List<Object> values) {
        this.line = line;
        this.values = values;
    }

    /** Throws NumberFormatException on a value that is not a number. */
    static CSVDataRow parse(String line, int numberColumns) {
        String[] fields = line.split(",", -1);
        if (fields.length != numberColumns) {
            throw new NumberFormatException("expected " + numberColumns + " values but found " + fields.length);
        }
        List<Object> values = new ArrayList<>();
        values.add(Double.parseDouble(fields[0].trim()));
        for (int i = 1; i < fields.length; i++) {
            String field = fields[i].trim();
            values.add(field.isEmpty() ? null : Double.parseDouble(field));
        }
        return new CSVDataRow(line, values);
    }

    public List<Object> getValues() {
        return values;
    }

    public String getLine() {
        return line;
    }

    boolean hasMissingValues() {
        return values.contains(null);
    }
}
