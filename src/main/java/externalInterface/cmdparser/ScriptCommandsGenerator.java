package externalInterface.cmdparser;

import appBase.AppVersion;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Generates a summary file of script commands for QPS.
 * Uses the QPSCommandHandler to generate the command information.
 */
public class ScriptCommandsGenerator {

    /**
     * Main entry point for the script commands generator.
     *
     * @param args Command line arguments. Expects one argument: the output file path.
     * @throws IllegalArgumentException If the number of arguments is incorrect.
     * @throws IllegalStateException    If the output directory doesn't exist or file writing fails.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: ScriptCommandsGenerator <output file path>");
        }

        String outputFile = args[0];

        // Validate file path
        File parentDir = new File(outputFile).getAbsoluteFile().getParentFile();
        // A missing directory is reported here with its path, before the handler is asked to
        // write.
        if (parentDir != null && !parentDir.exists()) {
            throw new IllegalStateException("Output directory does not exist: " + parentDir);
        }

        // Generate script commands summary
        QPSCommandHandler qpsCommandHandler = new QPSCommandHandler(null);
        // toFile reports failure through its boolean result rather than an exception, so the
        // result is turned into an exception below.
        boolean outputOK = qpsCommandHandler.toFile(outputFile, fileHeader(), true, true);

        if (!outputOK) {
            throw new IllegalStateException("Failed to write script commands summary to: " + outputFile);
        }
    }

    /**
     * Generate the file header for the script commands summary.
     *
     * @return The formatted header string.
     */
    private static String fileHeader() {
        // The date uses the UK medium style, day before an abbreviated month.
        final Date today = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK).getTime();
        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.UK);

        StringBuilder sb = new StringBuilder();
        sb.append("QPS Command Summary\n");
        sb.append("Copyright (c) Acmetric Instruments\n");

        String qpsVersion = AppVersion.getQualifiedAppVersion();
        sb.append("QPS " + qpsVersion + "\n");

        sb.append("Generated: " + df.format(today));
        sb.append("\n");

        // The header ends with a blank line, separating it from the command summary that follows.
        sb.append("\n");

        return sb.toString();
    }
}
