package csvUtils.importer;

import com.elsano.qc.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The header line of a CSV recording: "Time <unit>" then one "<channel> <group> <unit>" column per
 * channel (quotes around columns are allowed).
 */
public class CSVHeader {

    private final String line;
    private final String[] columns;
    private final String timeUnit;

    private CSVHeader(String line, String[] columns, String timeUnit) {
        this.line = line;
        this.columns = columns;
        this.timeUnit = timeUnit;
    }

    /**
     * The header of a line, or null when the line is not a valid header (errors.accept says why).
     */
    public static CSVHeader parse(String line, java.util.function.Consumer<String> errors) {
        if (line == null || line.isBlank()) {
            errors.accept("The file has no header line");
            return null;
        }
        String[] columns = line.replace("\"", "").split(",");
        if (columns.length < 2) {
            errors.accept("The header has no channel columns");
            return null;
        }
        String[] time = columns[0].trim().split(" ");
        UnitConverter.Unit unit = time.length == 2 ? UnitConverter.Unit.makeUnit(time[1]) : null;
        if (unit == null || !new UnitConverter("S").isTime(unit)) {
            errors.accept("The first header column must be the time and its unit, e.g. \"Time uS\"");
            return null;
        }
        for (int i = 1; i < columns.length; i++) {
            if (!isChannelColumn(columns[i])) {
                errors.accept("Invalid header column " + (i + 1) + " not of form [channel <space> group <space> unit]: " + columns[i]);
                return null;
            }
        }
        return new CSVHeader(line, columns, time[1]);
    }

    private static boolean isChannelColumn(String column) {
        return column.trim().split(" ").length == 3 && column.equals(column.trim());
    }

    /** The channel columns, in file order. */
    public List<String> getAllowedChannels() {
        List<String> channels = new ArrayList<>();
        for (int i = 1; i < columns.length; i++) {
            channels.add(columns[i]);
        }
        return channels;
    }

    public boolean isChannel(String column) {
        return getAllowedChannels().contains(column);
    }

    /** A time of the time column, in nanoseconds (to the nearest: 100 uS is 100000, not 99999.99...). */
    public double timeIn_nS(Double time) {
        return Math.rint(new UnitConverter("nS").convertToBaseUnits_ValueOnly(time, timeUnit));
    }

    /**
     * @param removeQuotes true for the line without its double quotes
     */
    public String getLine(boolean removeQuotes) {
        return removeQuotes ? line.replace("\"", "") : line;
    }

    /** The time column's header, "Time <unit>". */
    public String getTimeUnits() {
        return columns[0].trim();
    }
}
