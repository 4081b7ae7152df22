package com.elsano.qps.reports;

import application.Globals;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xhtmlrenderer.pdf.ITextRenderer;

import utils.pairs.StringPair;

/**
 * Builds a PDF report (report.pdf in the report directory): a summary of the trace, then each
 * section added, rendered from XHTML with flying-saucer.
 */
public class ReportBuilder {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final String REPORT_FILE_NAME = "report.pdf";

    protected final File reportDirectory;
    private final boolean openPdf;
    private final String description;
    private final List<ReportSection> sections = new ArrayList<>();

    private File originalTracePath;
    private Date captureDateTime;
    private String traceFileFormatVersion;
    private String captureQPSProgramVersion;
    protected Duration traceStartTime;
    protected Duration traceDuration;
    protected Duration traceEndTime;
    protected Duration chartStartTime;
    protected Duration chartDuration;
    protected Duration chartEndTime;

    public ReportBuilder(File reportDirectory, boolean openPdf, String description) {
        this.reportDirectory = reportDirectory;
        this.openPdf = openPdf;
        this.description = description;
    }

    /** The folder of the recording open in the chart window. */
    protected String recordingPath() {
        return Globals.chartWindowClass.recordingPath();
    }

    public void setOriginalTracePath(File originalTracePath) { this.originalTracePath = originalTracePath; }

    public void setCaptureDateTime(Date captureDateTime) { this.captureDateTime = captureDateTime; }

    public void setTraceFileFormatVersion(String version) { this.traceFileFormatVersion = version; }

    public void setCaptureQPSProgramVersion(String version) { this.captureQPSProgramVersion = version; }

    public void setTraceStartTime(Duration time) { this.traceStartTime = time; }

    public void setTraceDuration(Duration time) { this.traceDuration = time; }

    public void setTraceEndTime(Duration time) { this.traceEndTime = time; }

    public void setChartStartTime(Duration time) { this.chartStartTime = time; }

    public void setChartDuration(Duration time) { this.chartDuration = time; }

    public void setChartEndTime(Duration time) { this.chartEndTime = time; }

    public void addSection(ReportSection section) {
        sections.add(section);
    }

    static String formatDuration(Duration duration) {
        if (duration == null) {
            return "";
        }
        return String.format("%.6f s", duration.toNanos() / 1e9);
    }

    private String summaryHtml() {
        List<StringPair> rows = new ArrayList<>();
        rows.add(new StringPair("Recording", originalTracePath == null ? "" : originalTracePath.getAbsolutePath()));
        rows.add(new StringPair("Captured", captureDateTime == null ? "Unknown" : captureDateTime.toString()));
        rows.add(new StringPair("Data format version", String.valueOf(traceFileFormatVersion)));
        rows.add(new StringPair("Captured with QPS", String.valueOf(captureQPSProgramVersion)));
        rows.add(new StringPair("Trace start", formatDuration(traceStartTime)));
        rows.add(new StringPair("Trace end", formatDuration(traceEndTime)));
        rows.add(new StringPair("Trace duration", formatDuration(traceDuration)));
        rows.add(new StringPair("Chart start", formatDuration(chartStartTime)));
        rows.add(new StringPair("Chart end", formatDuration(chartEndTime)));
        rows.add(new StringPair("Chart duration", formatDuration(chartDuration)));
        if (description != null && !description.isBlank()) {
            rows.add(new StringPair("Description", description));
        }
        return "<h2>Summary</h2>" + ReportSection.table(null, rows.stream().map(p -> new String[]{p.getKey(), p.getValue()}).toList());
    }

    /** The report as XHTML. */
    String html(Consumer<String> errorConsumer) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>QPS Report</title>");
        sb.append("<style>body { font-family: sans-serif; font-size: 10pt; } h1, h2 { color: #1a94c6; } ");
        sb.append("table { border-collapse: collapse; margin-bottom: 10pt; } th, td { border: 1px solid #1a94c6; padding: 2pt 4pt; } ");
        sb.append("th { background: #1a94c6; color: white; } img { width: 100%; }</style></head><body>");
        sb.append("<h1>QPS Report</h1>");
        sb.append(summaryHtml());
        for (ReportSection section : sections) {
            sb.append(section.html(errorConsumer));
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Writes the PDF; returns false (after telling errorConsumer) when it cannot.
     */
    public boolean build(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
        if (!reportDirectory.exists() && !reportDirectory.mkdirs()) {
            errorConsumer.accept("Cannot create the report directory");
            return false;
        }
        statusConsumer.accept("Building report...");
        String html = html(errorConsumer);
        File pdf = new File(reportDirectory, REPORT_FILE_NAME);
        statusConsumer.accept("Writing PDF...");
        try (OutputStream out = new FileOutputStream(pdf)) {
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocumentFromString(html, reportDirectory.toURI().toString());
            renderer.layout();
            renderer.createPDF(out);
        } catch (Exception e) {
            LOGGER.error("Cannot write the report {}", pdf, e);
            errorConsumer.accept("Error writing the report: " + e.getMessage());
            return false;
        }
        statusConsumer.accept("Report written");
        if (openPdf && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(pdf);
            } catch (Exception e) {
                LOGGER.warn("Cannot open {}", pdf, e);
            }
        }
        return true;
    }
}
