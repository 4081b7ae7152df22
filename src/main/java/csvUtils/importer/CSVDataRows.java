package csvUtils.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * The first data rows of a CSV recording and what they show of its rates: in a multi-rate file the
 * slow channels are empty on the rows between their samples.
 */
public class CSVDataRows {

    private final List<CSVDataRow> rows = new ArrayList<>();
    private boolean isMultiRate;
    private int numberMissingValuesRows;
    private int multiRateRowIndex = -1;

    void add(CSVDataRow row) {
        rows.add(row);
    }

    public int size() {
        return rows.size();
    }

    public CSVDataRow get(int index) {
        return rows.get(index);
    }

    public CSVDataRow getFirst() {
        return rows.getFirst();
    }

    /**
     * Finds the first row with missing values (multiRateRowIndex) and how many such rows come
     * between two full rows (numberMissingValuesRows).
     */
    public void extractProperties(CSVHeader header) {
        multiRateRowIndex = -1;
        numberMissingValuesRows = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).hasMissingValues()) {
                multiRateRowIndex = i;
                break;
            }
        }
        isMultiRate = multiRateRowIndex != -1;
        if (isMultiRate) {
            int count = 0;
            for (int i = multiRateRowIndex; i < rows.size() && rows.get(i).hasMissingValues(); i++) {
                count++;
            }
            numberMissingValuesRows = count;
        }
    }

    public boolean isMultiRate() {
        return isMultiRate;
    }

    public int getNumberMissingValuesRows() {
        return numberMissingValuesRows;
    }

    public int getMultiRateRowIndex() {
        return multiRateRowIndex;
    }
}
