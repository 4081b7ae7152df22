/*
 * Reads the top of a CSV recording and derives what is needed to import it: the fast device
 * group's channels and, for multi-rate files, the slow group's channels, each group's sample
 * period in nanoseconds, and the record count per group. Callers construct it and then call build.
 * build reads the file, takes rates and channel groups from the first rows, counts the file's data
 * lines and finally fills the sample times and record counts, which depend on that count. Results
 * are kept in protected fields; on failure build returns false and getErrorMsg holds the reason.
 */
package csvUtils.importer.recording.csvfile;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVConfig
    {
    private final Logger LOGGER = LoggerFactory.getLogger(CSVConfig.class);

    protected File csvFile = null;
    protected List<String> selectedChannels;
    protected File qpsParentDir = null;
    protected String qpsFilename = null;

    protected boolean isMultiRate = false;
    protected Set<String> deviceGroup0Channels = new HashSet<>();
    protected Set<String> deviceGroup1Channels = new HashSet<>();
    /**
     * Sample periods in nanoseconds. -1 means not yet derived, and group 1 stays -1 for
     * single-rate recordings.
     */
    protected long deviceGroup0_dt_nS = -1;
    protected long deviceGroup1_dt_nS = -1;
    protected Map<String, DoubleMinMax> channelMinMaxValues = new HashMap<>();

    /**
     * Stays -1 until build counts the data lines; AnalyseCSVFile also returns -1 to signal
     * failure.
     */
    protected int numberDataLinesInFile = -1;

    protected String timeUnits;
    protected String sampleTimeUnits;
    /**
     * One entry per device group, with index 0 the fast group; filled by extractSampleTimes.
     */
    protected long[] sampleTimes_nS;
    protected int[] numberRecords;

    /**
     * Number of data rows at the top of the file that the reader loads for analysis; both
     * constructors set it to 100.
     */
    protected int numberTopDataRowsToRead;

    protected CSVReader csvReader;


    protected String errorMsg;


    public CSVConfig(File csvFile, List<String> selectedChannels, File qpsParentDir, String qpsFilename)
        {
        this.csvFile = csvFile;
        this.selectedChannels = selectedChannels;
        this.qpsParentDir = qpsParentDir;
        this.qpsFilename = qpsFilename;

        numberTopDataRowsToRead = 100;
        csvReader = new CSVReader(numberTopDataRowsToRead);
        }


    /**
     * Leaves selectedChannels null, so build selects every channel the header allows.
     */
    public CSVConfig(File csvFile, File qpsParentDir, String qpsFilename)
        {
        this.csvFile = csvFile;
        this.qpsParentDir = qpsParentDir;
        this.qpsFilename = qpsFilename;

        numberTopDataRowsToRead = 100;
        csvReader = new CSVReader(numberTopDataRowsToRead);
        }


    public boolean build()
        {
        // Reset so that a successful build reports OK even after an earlier failed one.
        errorMsg = "OK";

        // Loads the header and the top data rows; on failure the reader's own message is kept.
        boolean ok = csvReader.readFile(csvFile.getAbsolutePath());
        if ( ! ok)
            {
            errorMsg = csvReader.getErrorMsg();
            return false;
            }

        CSVHeader csvHeader = csvReader.getHeader();
        csvReader.getDataRows();

        // A channel list supplied by the caller is kept as it is.
        if (selectedChannels == null)
            {
            selectedChannels = csvHeader.getAllowedChannels();
            }

        boolean extractOK = extractRecordingProperties();
        if ( ! extractOK)
            {
            errorMsg = "An error occurred extracting the recording properties of the .csv file";
            return false;
            }

        AnalyseCSVFile analyseCSVFile = new AnalyseCSVFile(null, csvFile);
        // Counts every data line in the file, not only the rows loaded above.
        numberDataLinesInFile = analyseCSVFile.numberDataLinesInFile();
        if (numberDataLinesInFile == -1)
            {
            errorMsg = "An error occurred extracting the recording properties of the .csv file";
            return false;
            }

        // Must run after the line count above, since the record counts are derived from it.
        extractSampleTimes();

        return true;
        }


    private boolean extractRecordingProperties()
        {
        deviceGroup0Channels.clear();
        deviceGroup1Channels.clear();

        CSVHeader csvHeader = csvReader.getHeader();
        CSVDataRows dataRows = csvReader.getDataRows();

        // At least two data rows must have been read. The gap between their first values, which
        // form the time column, is the fastest time step.
        CSVDataRow dataRow0 = dataRows.get(0);
        CSVDataRow dataRow1 = dataRows.get(1);

        double dataRow0_nS = csvHeader.timeIn_nS((Double) dataRow0.getValues().getFirst());
        double dataRow1_nS = csvHeader.timeIn_nS((Double) dataRow1.getValues().getFirst());

        dataRows.extractProperties(csvHeader);

        // determine if the recording is multi-rate, the number of slow rate rows
        // between fast rate rows and the index of the first slow rate row
        // in the file dataRows list object
        isMultiRate = dataRows.isMultiRate();
        int numberMissingValuesRows = dataRows.getNumberMissingValuesRows();
        int multiRateRowIndex = dataRows.getMultiRateRowIndex();

        extractRecordingProperties_sample_rates(numberMissingValuesRows, dataRow0_nS, dataRow1_nS);
        extractRecordingProperties_device_group_channels(multiRateRowIndex);

        return true;
        }


    private void extractRecordingProperties_sample_rates(int numberMissingValuesRows, double dataRow0_nS, double dataRow1_nS)
        {
        double fastestTimeStep_nS = dataRow1_nS - dataRow0_nS;

        // isMultiRate is set here from the missing-row count, replacing the value read from
        // dataRows. For example, rows at 0 and 1,000,000 ns with 4 missing-value rows give a fast
        // period of 1,000,000 ns and a slow period of 5,000,000 ns.
        if (numberMissingValuesRows == 0)
            {
            isMultiRate = false;
            // The cast truncates any fractional nanoseconds.
            deviceGroup0_dt_nS = (long)fastestTimeStep_nS;
            deviceGroup1_dt_nS = -1;
            }
        else
            {
            isMultiRate = true;
            deviceGroup0_dt_nS = (long)fastestTimeStep_nS;
            deviceGroup1_dt_nS = deviceGroup0_dt_nS * (numberMissingValuesRows + 1);
            }
        }


    private void extractRecordingProperties_device_group_channels(int multiRateRowIndex)
        {
        CSVHeader csvHeader = csvReader.getHeader();
        String header = csvHeader.getLine(true);
        // Headers and values are matched by column position, and column 0, the time column, is
        // skipped in every loop below.
        String[] columnHeaders = header.split(",");

        CSVDataRows dataRows = csvReader.getDataRows();

        if (isMultiRate)
            {
            // In the row at multiRateRowIndex, channels that hold a value go into group 0, and
            // every other channel goes into group 1.
            CSVDataRow group0DataRow = dataRows.get(multiRateRowIndex);
            String line = group0DataRow.getLine();
            // The -1 limit keeps trailing empty fields, so an empty last column still yields an
            // empty value instead of a shorter array.
            String[] lineValues = line.split(",", -1);

            for (int i = 1; i < lineValues.length; i++)
                {
                String columnHeader = columnHeaders[i];
                String lineValue = lineValues[i];

                // if value is empty then can not be a device group 0 channel
                if ( ! lineValue.isEmpty() && csvHeader.isChannel(columnHeader))
                    {
                    deviceGroup0Channels.add(columnHeader);
                    }
                }

            // add channels not already classed as device group 0 to device group 1
            for (int i = 1; i < columnHeaders.length; i++)
                {
                String columnHeader = columnHeaders[i];
                boolean isGroup0 = deviceGroup0Channels.contains(columnHeader);
                if ( ! isGroup0 && csvHeader.isChannel(columnHeader))
                    {
                    deviceGroup1Channels.add(columnHeader);
                    }
                }
            }
        else
            {
            // not multi-rate so just check the first row for the channels
            CSVDataRow group0DataRow = dataRows.getFirst();
            String line = group0DataRow.getLine();
            String[] lineValues = line.split(",", -1);

            for (int i = 1; i < lineValues.length; i++)
                {
                String columnHeader = columnHeaders[i];
                if (csvHeader.isChannel(columnHeader))
                    {
                    deviceGroup0Channels.add(columnHeader);
                    }
                }
            }
        }


    private void extractSampleTimes()
        {
        timeUnits = csvReader.getHeader().getTimeUnits();
        // A units string of exactly two space-separated words supplies the sample units from its
        // second word; any other form leaves sampleTimeUnits unchanged.
        String[] tokens = timeUnits.split(" ");
        if (tokens.length == 2)
            {
            sampleTimeUnits = tokens[1];
            }

        if (isMultiRate)
            {
            sampleTimes_nS = new long[2];
            sampleTimes_nS[0] = deviceGroup0_dt_nS;
            sampleTimes_nS[1] = deviceGroup1_dt_nS;

            numberRecords = new int[2];
            numberRecords[0] = numberDataLinesInFile;

            // skip equals the missing-row count plus one. For example, 1,003 data lines with skip
            // 5 give 200 slow records, because integer division drops the remainder.
            int skip = (int)(sampleTimes_nS[1] / sampleTimes_nS[0]);
            numberRecords[1] = numberRecords[0] / skip;
            }
        else
            {
            sampleTimes_nS = new long[1];
            sampleTimes_nS[0] = deviceGroup0_dt_nS;

            numberRecords = new int[1];
            numberRecords[0] = numberDataLinesInFile;
            }
        }


    public String getErrorMsg()
        {
        return errorMsg;
        }
    }
