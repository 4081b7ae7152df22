package csvUtils.importer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the header and the first data rows of a CSV recording.
 */
public class CSVReader {

    private final int numberDataRowsToRead;
    private CSVHeader header;
    private CSVDataRows dataRows;
    private String errorMsg = "OK";

    public CSVReader(int numberDataRowsToRead) {
        this.numberDataRowsToRead = numberDataRowsToRead;
    }

    /**
     * Returns false (errorMsg says why) for a bad header, a bad data line, or fewer than two data
     * lines.
     */
    public boolean readFile(String filePath) {
        errorMsg = "OK";
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            header = CSVHeader.parse(reader.readLine(), msg -> errorMsg = msg);
            if (header == null) {
                return false;
            }
            int numberColumns = header.getAllowedChannels().size() + 1;
            dataRows = new CSVDataRows();
            String line;
            int lineNumber = 1;
            while (dataRows.size() < numberDataRowsToRead && (line = reader.readLine()) != null) {
                lineNumber++;
                if (line.isBlank()) {
                    continue;
                }
                try {
                    dataRows.add(CSVDataRow.parse(line, numberColumns));
                } catch (NumberFormatException e) {
                    errorMsg = "Invalid data on line " + lineNumber + ": " + e.getMessage();
                    return false;
                }
            }
            if (dataRows.size() < 2) {
                errorMsg = "The file needs at least two data lines";
                return false;
            }
            return true;
        } catch (IOException e) {
            errorMsg = e.getMessage();
            return false;
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public CSVHeader getHeader() {
        return header;
    }

    public CSVDataRows getDataRows() {
        return dataRows;
    }
}
