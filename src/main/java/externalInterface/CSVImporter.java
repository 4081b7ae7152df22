/*
 * Imports time-stamped channel values from a delimited text file into the current stream source.
 * importFile reads the file twice. locateColumns parses the header, takes the time unit from the
 * first column and maps the requested channels to column indices. readValues then parses each data
 * row, converts its time to microseconds, drops rows outside the min/max window and logs each
 * non-empty value to its channel. The two passes share the column maps and errorMsg, so readValues
 * relies on locateColumns having filled them. The result is a CmdStruct whose responses are the
 * error text or "OK", followed by ">".
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import IOCommand.CmdStruct;

import application.Globals;
import application.QPSFile;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import csvUtils.importer.user.CSVImportTask;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import utils.stats.CacheStats;

public class CSVImporter {
    private final String filePath;
    private final String delimiter;
    private final String minTimeStr;
    private final String maxTimeStr;
    private final String offsetTimeStr;
    private final boolean isElapsedTime;
    private final String[] group_channels;
    private final CSVImportTask progressTask;
    /**
     * Starts as "OK" and is overwritten by the first failure, which also ends the import.
     */
    private String errorMsg;
    private String timeUnit;
    /**
     * Stays -1 until a valid header is read; after that it is always 0, because the time must be
     * the first column.
     */
    private int timeColIndex;
    /**
     * In "all" mode the key is the lowercased group and channel joined as "group:channel". In the
     * explicit mode the key is the request string exactly as the caller gave it.
     */
    private final Map<String, Integer> groupChannelColumnIndices;
    /**
     * Maps a column index to {channel, group, unit}, all lowercased. Its key set decides which
     * columns readValues reads.
     */
    private final Map<Integer, String[]> columnIndicesChannelGroupUnit;

    /**
     * With no progress task, readValues reports no line counts.
     */
    public CSVImporter(String filePath, String delimiter, String minTime, String maxTime, String offsetTime, boolean isElapsedTime, String[] group_channels) {
        this(filePath, delimiter, minTime, maxTime, offsetTime, isElapsedTime, group_channels, null);
    }

    public CSVImporter(String filePath, String delimiter, String minTime, String maxTime, String offsetTime, boolean isElapsedTime, String[] group_channels, CSVImportTask progressTask) {
        this.filePath = filePath;
        this.delimiter = delimiter;
        this.minTimeStr = minTime;
        this.maxTimeStr = maxTime;
        this.offsetTimeStr = offsetTime;
        this.isElapsedTime =isElapsedTime;
        this.group_channels = group_channels;
        this.progressTask = progressTask;

        this.errorMsg = "OK";
        this.timeColIndex = -1;
        this.timeUnit = "";
        groupChannelColumnIndices = new HashMap<>();
        columnIndicesChannelGroupUnit = new HashMap<>();
    }

    public String getErrorMsg(){
        return this.errorMsg;
    }


    /**
     * Returns the live map, which is filled only once importFile has run locateColumns.
     */
    public Map<Integer, String[]> getColumnIndicesChannelGroupUnit(){
        return columnIndicesChannelGroupUnit;
    }

    public CmdStruct importFile(){
        String command = "$stream import";

        boolean ok = locateColumns();
        if(!ok){
            return createCmdResponse(command, errorMsg);
        }

        ok = readValues();
        // Charts are refreshed even when reading fails, because values logged before the failing
        // line remain in the stream.
        if (Globals.chartWindowClass != null) Globals.chartWindowClass.refreshCharts();
        if(!ok){
            return createCmdResponse(command, errorMsg);
        }

        return createCmdResponse(command, "OK");
    }

    private boolean locateColumns() {
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            // Read the header line
            String header = br.readLine();

            if (header == null) {
                errorMsg = "No time - group/channel column header specified";
                return false;
            }

            //split the header and check validity: a header with commas is comma-separated, one
            // without takes the data lines' delimiter
            String[] columns = header.contains(",") ? header.split(",") : header.split(delimiter);

            // The length is 0 only when the header is nothing but separators, such as ",,",
            // because split drops trailing empty strings. An empty header gives one empty column
            // and fails the next check instead.
            if (columns.length == 0) {
                errorMsg = "No comma-separated columns specified";
                return false;
            } else if (columns.length == 1) {
                errorMsg = "No channel/group columns specified";
                return false;
            }

            //remove quotes and store header strings
            for (int i = 0; i < columns.length; i++) {
                columns[i] = columns[i].replace("\"", "");
            }

            //extract the time column
            String timeColumn = columns[0];
            // "Time mS" splits to ["Time", "mS"], so the unit is "mS". Both "Time" and "Elapsed
            // time mS" fail, since each space separates tokens.
            String[] time_unit = timeColumn.split(" ");

            if (time_unit.length != 2) {
                errorMsg = "No time unit column specified";
                return false;
            }

            //set the time column index and unit
            timeColIndex = 0;
            timeUnit = time_unit[1];

            int num_group_channels = group_channels.length;
            // A single request of "all", in any letter case, imports every column after the time
            // column.
            if((num_group_channels == 1) && group_channels[0].equalsIgnoreCase("all")){
                //use all imported group channel columns
                for (int j = 1; j < columns.length; j++) {
                    String column = columns[j].toLowerCase();
                    String[] columnTokens = column.split(" ");
                    // A double space between words adds an empty token, so the column is rejected.
                    if (columnTokens.length != 3) {
                        errorMsg = "Invalid header column detected not of form [channel <space> group <space> unit]";
                        return false;
                    }

                    String channel = columnTokens[0].toLowerCase();
                    String group = columnTokens[1].toLowerCase();
                    String unit = columnTokens[2];

                    groupChannelColumnIndices.put(group + ":" + channel, j);
                    columnIndicesChannelGroupUnit.put(j, new String[]{channel, group, unit});
                }

                return true;

            } else {
                //use the user-specified set of columns
                for (int i = 0; i < num_group_channels; i++) {
                    String group_channel = group_channels[i];
                    String[] tokens = group_channel.split(":");
                    if (tokens.length != 2) {
                        errorMsg = "Invalid group:channel detected";
                        return false;
                    }

                    String group = tokens[0].toLowerCase();
                    String channel = tokens[1].toLowerCase();

                    // Requests are "group:channel" but header columns put the channel first, hence
                    // the swap. The channel and group must be whole words, so "vdd 12v" does not
                    // match a column "vdd 12v5 mA".
                    String searchString = channel + " " + group + " ";

                    //check all header columns of the form [channel] [group] [unit]
                    int colIndex = -1;
                    String unit = "";
                    for (int j = 1; j < columns.length; j++) {
                        String column = columns[j].toLowerCase();
                        // The first matching column wins; any later column with the same channel
                        // and group is ignored.
                        if (column.startsWith(searchString)) {
                            String[] columnTokens = column.split(" ");
                            if (columnTokens.length != 3) {
                                errorMsg = "Invalid header column detected not of form [channel <space> group <space> unit]";
                                return false;
                            }

                            unit = columnTokens[2];
                            colIndex = j;
                            break;
                        }
                    }

                    if (colIndex == -1) {
                        errorMsg = group_channel + " not located in the CSV header";
                        return false;
                    }

                    groupChannelColumnIndices.put(group_channel, colIndex);
                    // If two requests resolve to the same column, this entry is overwritten and
                    // that column is read only once.
                    columnIndicesChannelGroupUnit.put(colIndex, new String[]{channel, group, unit});
                }

                return true;
            }
        } catch (IOException exception) {
            errorMsg = exception.getMessage();
            return false;
        }
    }

    private boolean readValues(){
        //set up the list of column indices of importance
        int[] requestedColIndices = new int[columnIndicesChannelGroupUnit.size()];
        int arrayIndex = 0;
        int maxColIndex = 0;
        for(int colIndex : columnIndicesChannelGroupUnit.keySet()){
            requestedColIndices[arrayIndex++] = colIndex;
            maxColIndex = Math.max(maxColIndex, colIndex);
        }

        //process the min, max and time offset values
        UnitConverter uc_time_us = new UnitConverter("uS");  //base unit used by QPS converted to nS by stream implementations

        long minTime_uS, maxTime_uS, offsetTime_uS;

        try {
            // Only these exact default strings skip parsing. An equivalent value such as "0uS" is
            // parsed and converted instead.
            if (minTimeStr.equals("0nS")) { //default value
                minTime_uS = 0;
            } else {
                ObjectObjectPair<Double, UnitConverter.Unit> vu = UnitConverter.valueUnit(minTimeStr);
                if(vu == null){
                    errorMsg = "Error extracting the minimum time";
                    return false;
                }
                // Values are converted into microseconds, the converter's base unit, and rounded
                // to whole microseconds.
                minTime_uS = Math.round(uc_time_us.convertToBaseUnits_ValueOnly(vu.getP(), vu.getQ()));
            }

            if (maxTimeStr.equals("-1nS")) { //default value
                // Long.MAX_VALUE means the window has no upper bound.
                maxTime_uS = Long.MAX_VALUE;
            } else {
                ObjectObjectPair<Double, UnitConverter.Unit> vu = UnitConverter.valueUnit(maxTimeStr);
                if(vu == null){
                    errorMsg = "Error extracting the maximum time";
                    return false;
                }
                maxTime_uS = Math.round(uc_time_us.convertToBaseUnits_ValueOnly(vu.getP(), vu.getQ()));
            }

            if (offsetTimeStr.equals("0nS")) { //default value
                offsetTime_uS = 0;
            } else {
                ObjectObjectPair<Double, UnitConverter.Unit> vu = UnitConverter.valueUnit(offsetTimeStr);
                if(vu == null){
                    errorMsg = "Error extracting the offset time";
                    return false;
                }
                offsetTime_uS = Math.round(uc_time_us.convertToBaseUnits_ValueOnly(vu.getP(), vu.getQ()));
            }
        } catch (NumberFormatException exception){
            errorMsg = "Error parsing the minimum / maximum / offset time values";
            return false;
        }

        // a unix time counts from the recording's start (its Started_nS)
        long recordingStart_uS = isElapsedTime ? 0 : QPSFile.fromQPSDir(Globals.STREAM_CONTROL_PROPERTIES.getStreamSource()
                .getRwFileSource().getFullArchivePath()).startedTime_nS() / 1000;

        // A second, independent read of the file; its header line is skipped unparsed.
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            //skip past the header
            br.readLine();

            //read the remaining lines
            String line;
            int lineCounter = 1;  //1 for the header line
            while ((line = br.readLine()) != null) {
                lineCounter++;  // the file line number of this line, skipped rows counted too
                //keep trailing empty values so they are treated as missing
                String[] lineValues = line.split(delimiter, -1);
                // A line needs at least the time field plus one field per requested column,
                // reaching as far as the highest requested column.
                if (lineValues.length < requestedColIndices.length + 1 || lineValues.length <= maxColIndex) {
                    errorMsg = "Invalid line detected on line number " + lineCounter;
                    return false;
                }

                //grab the time, convert to uS
                double time;
                try{
                    // The time is parsed as a double even in unix mode, so a non-numeric unix time
                    // string fails here.
                    time = Double.parseDouble(lineValues[timeColIndex]);
                } catch (NumberFormatException exception){
                    errorMsg = "Error parsing the time value on line number " + lineCounter;
                    return false;
                }
                long time_uS;

                if(isElapsedTime) {
                    // The elapsed time is read in the unit taken from the header, for example
                    // "mS".
                    time_uS = Math.round(uc_time_us.convertToBaseUnits_ValueOnly(time, timeUnit));
                } else {
                    time_uS = QPSCommandHandler.decodeTimeString_uS(lineValues[timeColIndex], "unix", false) - recordingStart_uS;
                }

                // The offset is added before the window check, so min and max apply to the shifted
                // time.
                if(offsetTime_uS != 0) {
                    time_uS += offsetTime_uS;
                }

                // Both bounds are inclusive. A skipped row still advances lineCounter, but its
                // progress is not reported.
                if((time_uS < minTime_uS) || (time_uS > maxTime_uS)){
                    continue;
                }

                //grab the specified values and log
                for(int i = 0; i < requestedColIndices.length; i++){
                    int valueColIndex = requestedColIndices[i];

                    String valueString = lineValues[valueColIndex];
                    boolean isMissingValue = false;
                    // An empty field logs nothing for that channel at this time; the other columns
                    // of the row are still processed.
                    if(valueString.isEmpty()){
                        isMissingValue = true;
                    }

                    if(isMissingValue){
                        continue;
                    }

                    boolean isEndSeq = false;
                    // The match is case-sensitive. The marker is logged as positive infinity.
                    if(valueString.equals("endSeq")){
                        isEndSeq = true;
                    }

                    double value;
                    if(isEndSeq){
                        value = Double.POSITIVE_INFINITY;
                    } else {
                        try {
                            value = Double.parseDouble(lineValues[valueColIndex]);

                        } catch (NumberFormatException exception) {
                            errorMsg = "Error parsing the value on line number " + lineCounter;
                            return false;
                        }
                    }

                    String[] channelGroupUnit = columnIndicesChannelGroupUnit.get(valueColIndex);
                    String channel = channelGroupUnit[0];
                    String group = channelGroupUnit[1];

                    // The lookup uses the lowercased channel and group names from the header.
                    ChannelInfoRecord cir = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().channelInfoRecord(group, channel);
                    if(cir == null) {
                        errorMsg = "Channel [" + channel + ", " + group + "] not found";
                        return false;
                    }

                    boolean ok = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().logValueAt_nS(cir, time_uS * 1000, value);
                    if(!ok) {
                        errorMsg = "Error logging value";
                        return false;
                    }

                    if(CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised()) {
                        long time_nS = time_uS * 1000;
                        long dt = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getSamplePeriod_nS();
                        // With a time of 2500 uS (2,500,000 nS) and a sample period of 1,000,000
                        // nS, integer division gives record 2.
                        long recNo = time_nS / dt;

                        boolean endMarker = false;
                        // Any infinite value counts as an end marker, including "Infinity" or
                        // "-Infinity" parsed from the file, not just "endSeq".
                        if(Double.isInfinite(value)){
                            endMarker = true;
                        }

                        CacheStats.getInstance().addValue(cir, recNo, value, endMarker);
                    }
                }

                if(progressTask != null) {
                    // The count includes the header line, so after the first data row it is 2.
                    progressTask.setNumberLinesProcessed(lineCounter);
                }
            }

            return true;
        } catch (IOException exception) {
            errorMsg = exception.getMessage();
            return false;
        }
    }

    private CmdStruct createCmdResponse(String cmdStr, String response){
        CmdStruct retVal = new CmdStruct(cmdStr);
        return appendCmdResponse(retVal, response);
    }

    /**
     * Null or empty text is left out, but ">" is always appended last.
     */
    private CmdStruct appendCmdResponse(CmdStruct cmd, String response){
        if((response != null) && (!response.isEmpty())) {
            cmd.response.add(response);
        }
        cmd.response.add(">");
        return cmd;
    }
}
