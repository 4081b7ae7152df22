package application.notification.exceptions;

import appBase.AppVersion;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import utils.CommonFiles;

/**
 * The report of one uncaught exception: application and system details, the thread and the stack
 * trace, followed by the last entries of the application's newest log file.
 */
public class UncaughtExceptionLog {
    static final int LOG_LINES = 200;

    private final Thread thread;
    private final Throwable exception;
    private final File logDirectory;

    private String reportTextMinusLogEntries = "";
    private String reportText = "";

    public UncaughtExceptionLog(Thread thread, Throwable exception) {
        this(thread, exception, CommonFiles.getLoggingDirectory());
    }

    UncaughtExceptionLog(Thread thread, Throwable exception, File logDirectory) {
        this.thread = thread;
        this.exception = exception;
        this.logDirectory = logDirectory;
    }

    /**
     * Builds the report.
     *
     * @param timestamp when the report was asked for (shown in it)
     * @return false when there is no exception to report or the report cannot be built
     */
    public boolean generate(String timestamp) {
        if (exception == null) {
            return false;
        }
        try {
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));

            String header = AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion() + " - Uncaught Exception Report\n"
                    + "Time: " + timestamp + "\n"
                    + "Thread: " + (thread == null ? "unknown" : thread.getName()) + "\n"
                    + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + " (" + System.getProperty("os.arch") + ")\n"
                    + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                    + "JavaFX: " + System.getProperty("javafx.runtime.version") + "\n"
                    + "Expected QIS: " + AppVersion.getExpectedQisVersion() + "\n"
                    + "\nException:\n" + stackTrace;

            reportTextMinusLogEntries = header;
            reportText = header + "\n" + logEntries();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public String getReportText() {
        return reportText;
    }

    /** The report without the log entries (what goes to the clipboard). */
    public String getReportTextMinusLogEntries() {
        return reportTextMinusLogEntries;
    }

    private String logEntries() {
        File[] logFiles = logDirectory.listFiles((dir, name) -> name.endsWith(".log"));
        Optional<File> newest = logFiles == null ? Optional.empty()
                : Arrays.stream(logFiles).max(Comparator.comparingLong(File::lastModified));
        if (newest.isEmpty()) {
            return "Log entries: no log file in " + logDirectory + "\n";
        }
        try {
            List<String> lines = Files.readAllLines(newest.get().toPath(), StandardCharsets.UTF_8);
            List<String> last = lines.subList(Math.max(0, lines.size() - LOG_LINES), lines.size());
            return "Log entries (last " + last.size() + " lines of " + newest.get() + "):\n" + String.join("\n", last) + "\n";
        } catch (IOException e) {
            return "Log entries: could not read " + newest.get() + " (" + e.getMessage() + ")\n";
        }
    }
}
