package csvUtils.importer.recording.csvfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.function.IntConsumer;

/**
 * Scans a whole CSV file.
 */
public class AnalyseCSVFile {

    private final IntConsumer linesCounted;
    private final File csvFile;

    /**
     * @param linesCounted told the count every 100,000 lines, or null
     */
    public AnalyseCSVFile(IntConsumer linesCounted, File csvFile) {
        this.linesCounted = linesCounted;
        this.csvFile = csvFile;
    }

    /** The number of non-blank lines after the header; -1 if the file cannot be read. */
    public int numberDataLinesInFile() {
        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            if (reader.readLine() == null) {
                return 0;
            }
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    count++;
                    if (linesCounted != null && count % 100_000 == 0) {
                        linesCounted.accept(count);
                    }
                }
            }
            return count;
        } catch (IOException e) {
            return -1;
        }
    }
}
