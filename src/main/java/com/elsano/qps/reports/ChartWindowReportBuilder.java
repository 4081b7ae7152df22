/*
 * Assembles a report on the current chart window. It gathers recording metadata and time extents
 * from the chart window controller, adds report sections in a fixed order, and then hands off to
 * the base ReportBuilder.build. build calls setupBasicData before any section is added. The
 * section setups then read the inherited trace and chart start and end times. Several helpers
 * reopen the recording through QPSFile.fromQPSDir on recordingPath() each time they need a value.
 * The two image sections point at fixed PNG file names inside the report directory.
 */
package com.elsano.qps.reports;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.pairs.StringPair;

/**
 * Report builder for the chart window.
 *
 */
public class ChartWindowReportBuilder extends ReportBuilder {

    /**
     * Used to log read failures of the device and fixture IDN files.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowReportBuilder.class);

    /** The chart window controller that this report is for. */
    private final ChartWindowController chartWindowController;


    /**
     * Default constructor.
     *
     * @param reportDirectory The directory for the report file (either existing, or where to create it).
     * @param openPdf         Whether to open the PDF after building.
     * @param description     Optional description to be included in the summary section of the report.
     */
    public ChartWindowReportBuilder(File reportDirectory, boolean openPdf, String description) {
        super(reportDirectory, openPdf, description);
        // The controller is taken from the global when the builder is constructed.
        chartWindowController = Globals.chartWindowClass;
    }

    /**
     * Sets up the basic trace information for the report.
     *
     * @param errorConsumer The consumer to notify errors.
     * @param statusConsumer The consumer to notify status updates.
     * @return This.
     */
    private ChartWindowReportBuilder setupBasicData(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
        // One status message is sent before any metadata or times are read.
        statusConsumer.accept("Gathering data...");
        String recordingPath = recordingPath();
        setOriginalTracePath(new File(recordingPath));
        Date started = started();
        setCaptureDateTime(started);
        String fileFormatVersion = fileFormatVersion();
        setTraceFileFormatVersion(fileFormatVersion);
        String captureQPSVersion = captureVersion();
        setCaptureQPSProgramVersion(captureQPSVersion);
        // Trace times come from the timeline's location manager: its minimum extent, window
        // duration and maximum extent.
        Duration traceStartTime = chartWindowController.getTimelineWindowLocationManager().getMinimumExtent();
        setTraceStartTime(traceStartTime);
        Duration traceDuration = chartWindowController.getTimelineWindowLocationManager().getWindowDuration();
        setTraceDuration(traceDuration);
        Duration traceEndTime = chartWindowController.getTimelineWindowLocationManager().getMaximumExtent();
        setTraceEndTime(traceEndTime);
        // Chart times come from the main chart's location manager, so they describe its current
        // window rather than the whole trace.
        Duration chartWindowStartTime = chartWindowController.getMainChartWindowLocationManager().getWindowStartTime();
        setChartStartTime(chartWindowStartTime);
        Duration chartWindowDuration = chartWindowController.getMainChartWindowLocationManager().getWindowDuration();
        setChartDuration(chartWindowDuration);
        // The end time is read from the current window location, not computed as start plus
        // duration.
        Duration chartWindowEndTime = chartWindowController.getMainChartWindowLocationManager().getCurrentWindowLocation().getEndTime();
        setChartEndTime(chartWindowEndTime);
        return this;
    }

    /**
     * Gets the date/time when the recording started.
     *
     * @return The report date/time or null if unknown.
     */
    private Date started() {
        String recPath = recordingPath();
        // Each helper opens the recording anew with QPSFile.fromQPSDir; nothing is cached between
        // calls.
        QPSFile qpsFile = QPSFile.fromQPSDir(recPath);
        String started = qpsFile.saved();
        // The file creation date is the fallback when no saved value exists or when
        // startedSavedTime yields null. Otherwise the LocalDateTime becomes a java.sql.Timestamp,
        // a Date subclass, read in the system default time zone.
        if( started == null ) {
            return qpsFile.fileCreationDate();
        } else {
            LocalDateTime startedLocalDateTime = qpsFile.startedSavedTime();
            if( startedLocalDateTime == null ) {
                return qpsFile.fileCreationDate();
            } else {
                return Timestamp.valueOf(startedLocalDateTime);
            }
        }
    }

    /**
     * Gets the file format version from the file.
     *
     * @return The format version, or null if not found.
     */
    private String fileFormatVersion() {
        String recPath = recordingPath();
        QPSFile qpsFile = QPSFile.fromQPSDir(recPath);
        return qpsFile.dsVersion();
    }

    /**
     * Gets the QPS version that was used to create the trace from the disk data.
     *
     * @return The recording capture version, or null if not found.
     */
    private String captureVersion() {
        String recPath = recordingPath();
        QPSFile qpsFile = QPSFile.fromQPSDir(recPath);
        // The version string is passed through unchanged from the recording's QPSFile.
        return qpsFile.qpsCaptureAppVersion();
    }

    /**
     * Sets up the device identity section.
     *
     * @param errorConsumer The consumer to notify errors.
     * @param statusConsumer The consumer to notify status updates.
     * @return This.
     */
    private ChartWindowReportBuilder setupDeviceIdentityReportSection(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
        String recPath = recordingPath();
        // Both identity files sit in the recording's state-information folder.
        Path idnFilePath = Path.of(recPath, "state-information", "idn_info");
        Path fixtureIdnFilePath = Path.of(recPath, "state-information", "fix_idn_info");
        // Three suppliers are passed: device identity, fixture identity and connection type. Each
        // returns label/value pairs, and their bodies run only when the section invokes them, not
        // here.
        DeviceIdentityReportSection section = new DeviceIdentityReportSection(() -> {
            if (Files.exists(idnFilePath)) {
                try {
                    // Each non-blank line with a colon is split at its first colon only. For
                    // example, "Model: X:1" gives the key "Model" and the value " X:1", leading
                    // space kept. Lines without a colon are dropped.
                    return Files.readAllLines(idnFilePath, StandardCharsets.UTF_8).stream().filter(line -> !line.isBlank() && line.contains(":")).map(line -> line.split(":", 2)).map(parts -> new StringPair(parts[0], parts[1])).toList();
                } catch (IOException e) {
                    // After a read failure is logged and reported, execution falls through to the
                    // fallback pairs below.
                    LOGGER.error("Error reading IDN file: " + idnFilePath, e);
                    errorConsumer.accept("Error reading IDN file");
                }
            }
            // Reached when the IDN file is missing or unreadable. It gives the recorded device
            // name plus a note that the full IDN was not recorded.
            QPSFile qpsFile = QPSFile.fromQPSDir(recPath);
            return List.of(
                    new StringPair("Device", qpsFile.device()),
                    new StringPair("", "Full IDN not recorded")
            );
        }, () -> {
            if (Files.exists(fixtureIdnFilePath)) {
                try {
                    // Same parsing as the device IDN file: split at the first colon, lines without
                    // a colon skipped.
                    return Files.readAllLines(fixtureIdnFilePath, StandardCharsets.UTF_8).stream().filter(line -> !line.isBlank() && line.contains(":")).map(line -> line.split(":", 2)).map(parts -> new StringPair(parts[0], parts[1])).toList();
                } catch (IOException e) {
                    LOGGER.error("Error reading fixture IDN file: " + fixtureIdnFilePath, e);
                    errorConsumer.accept("Error reading fixture IDN file");
                }
            }
            // Reached when the fixture file is missing or unreadable. A null or empty fixture name
            // is shown as "Not recorded".
            QPSFile qpsFile = QPSFile.fromQPSDir(recPath);
            String fixture = qpsFile.fixture();
            if (fixture != null && ! fixture.isEmpty()) {
                return List.of(new StringPair("Fixture", fixture));
            }
            return List.of(new StringPair("Fixture", "Not recorded"));
        }, () -> {
            QPSFile qpsFile = QPSFile.fromQPSDir(recPath);
            // Only null becomes "Not recorded". An empty connection string is shown as it is,
            // unlike the fixture name.
            String connection = qpsFile.connection();
            if (connection != null) {
                return List.of(new StringPair("Connection Type", connection));
            } else {
                return List.of(new StringPair("Connection Type", "Not recorded"));
            }
        });
        addSection(section);
        return this;
    }

    /**
     * Uses the whole-trace start and end times. The range section below uses the chart window
     * times instead.
     */
    private ChartWindowReportBuilder setupOverallTraceStatsSection() {
        String recPath = recordingPath();
        File recDir = new File(recPath);
        OverallTraceStatsSection section = new OverallTraceStatsSection(recDir, chartWindowController.getChannelManager(), traceStartTime, traceEndTime);
        addSection(section);
        return this;
    }

    /**
     * The chart window's start and end times are converted to record numbers through the timeline
     * location manager. The section gets both the record range and the matching times.
     */
    private ChartWindowReportBuilder setupRangeTraceStatsSection() {
        String recPath = recordingPath();
        File recDir = new File(recPath);
        WindowLocationManager windowLocationManager = chartWindowController.getTimelineWindowLocationManager();
        long startRecordNumber = windowLocationManager.toRecordNumber(chartStartTime);
        long endRecordNumber = windowLocationManager.toRecordNumber(chartEndTime);
        Range recordRange = new Range(startRecordNumber, endRecordNumber);
        RangeTraceStatsSection section = new RangeTraceStatsSection(recDir, recordRange, chartWindowController.getChannelManager(), chartStartTime, chartEndTime);
        addSection(section);
        return this;
    }

    /**
     * Annotation stats for the whole trace, built from the controller alone.
     */
    private ChartWindowReportBuilder setupOverallAnnotationStatsSection() {
        OverallAnnotationStatsSection section = new OverallAnnotationStatsSection(chartWindowController);
        addSection(section);
        return this;
    }

    /**
     * Repeats the time-to-record conversion of the range trace stats section for the same chart
     * window.
     */
    private ChartWindowReportBuilder setupRangeAnnotationStatsSection() {
        WindowLocationManager windowLocationManager = chartWindowController.getTimelineWindowLocationManager();
        long startRecordNumber = windowLocationManager.toRecordNumber(chartStartTime);
        long endRecordNumber = windowLocationManager.toRecordNumber(chartEndTime);
        Range recordRange = new Range(startRecordNumber, endRecordNumber);
        RangeAnnotationStatsSection section = new RangeAnnotationStatsSection(chartWindowController, true, recordRange);
        addSection(section);
        return this;
    }

    /**
     * Sets up the timeline image section.
     * @return This.
     */
    private ChartWindowReportBuilder setupTimelineImageSection() {
        // The image file name is fixed, so every build into the same directory targets the same
        // overall_timeline.png path.
        String reportDir = reportDirectory.getAbsolutePath();
        String imageName = "overall_timeline.png";
        File imageFile = new File(reportDir + File.separator + imageName);
        // Uses the whole-trace times, while the chart image below uses the chart window times.
        TimelineImageSection section = new TimelineImageSection(chartWindowController, imageFile, traceStartTime, traceEndTime);
        addSection(section);
        return this;
    }

    /**
     * Sets up the chart image section.
     *
     * @return This.
     */
    private ChartWindowReportBuilder setupChartImageSection() {
        String reportDir = reportDirectory.getAbsolutePath();
        String imageName = "chart.png";
        // Fixed name chart.png in the report directory, beside the timeline image.
        File imageFile = new File(reportDir + File.separator + imageName);
        ChartImageSection section = new ChartImageSection(chartWindowController, imageFile, chartStartTime, chartEndTime);
        addSection(section);
        return this;
    }

    /**
     * Adds the comment section.
     * @return This.
     */
    private ChartWindowReportBuilder setupCommentSection() {
        // The section takes only the controller; anything else it needs is read from there.
        CommentSection section = new CommentSection(chartWindowController);
        addSection(section);
        return this;
    }

    /**
     * Sections are added in the order of the calls below. setupBasicData runs first because the
     * section setups read the trace and chart times it sets through the inherited setters.
     */
    @Override
    public boolean build(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {

        // Setup the report sections
        setupBasicData(errorConsumer, statusConsumer);
        setupDeviceIdentityReportSection(errorConsumer, statusConsumer);
        setupOverallTraceStatsSection();
        setupRangeTraceStatsSection();
        setupOverallAnnotationStatsSection();
        setupRangeAnnotationStatsSection();
        setupTimelineImageSection();
        setupChartImageSection();
        setupCommentSection();

        // Now build the report
        return super.build(errorConsumer, statusConsumer);
    }




}
