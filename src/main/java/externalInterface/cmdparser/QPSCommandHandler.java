package externalInterface.cmdparser;

import IOCommand.CmdStruct;

import application.Globals;
import application.QPSFile;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qps.reports.ChartWindowReportBuilder;
import com.elsano.qps.reports.RemoteGenerateStatus;
import com.elsano.qps.reports.ReportBuilder;
import com.elsano.qps.reports.ReportUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import csvUtils.importer.user.UserChannelHandler;

import externalInterface.CSVImporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers the commands of the automation interface for one client (the TelnetServer gives each
 * connection its own handler; with a null client it only documents the command set). Every reply
 * is a list of lines whose last line is ">".
 */
public class QPSCommandHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Object client;
    private final CommandParser commandParser;

    /**
     * @param client the connection served (used in log messages), or null
     */
    public QPSCommandHandler(Object client) {
        this.client = client;
        this.commandParser = new CommandParser();
    }

    /**
     * Runs one command line and returns the reply lines, ending with ">".
     */
    public List<String> handleCommand(String commandLine) {
        LOGGER.info("Command from {}: {}", client, commandLine);
        Command command = commandParser.parse(commandLine);
        if (command == null) {
            return reply(commandParser.getStdErrorMsg(), commandParser.getErrorMsg());
        }
        Map<String, String> args = command.argumentValueMap();
        try {
            return switch (command.getQPSCommand()) {
                case HELP -> help(args.get("command"));
                case STREAM_CREATE_CHANNEL -> createChannel(args);
                case STREAM_IMPORT -> importCSV(args);
                case REPORT_GENERATE -> generateReport(args);
                case REPORT_STATUS -> reportStatus();
            };
        } catch (RuntimeException e) {
            LOGGER.error("Command failed: {}", commandLine, e);
            return reply("Fail: Command did not process correctly", String.valueOf(e.getMessage()));
        }
    }

    private static List<String> reply(String... lines) {
        List<String> list = new ArrayList<>();
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                list.add(line);
            }
        }
        list.add(">");
        return list;
    }

    private List<String> help(String commandName) {
        List<Command> commands = new ArrayList<>(commandParser.getCommands().getCommands());
        commands.sort(new CommandComparator());
        if (commandName == null || commandName.isBlank() || commandName.equalsIgnoreCase("all")) {
            StringBuilder sb = new StringBuilder();
            for (Command command : commands) {
                sb.append(command.commandIndex());
            }
            return Command.fullCommandSummaryAsList(sb.toString(), true);
        }
        for (Command command : commands) {
            if (command.fullCommandString().equalsIgnoreCase(commandName.trim())) {
                return Command.fullCommandSummaryAsList(command.fullCommandSummary(), true);
            }
        }
        return reply("Fail: Unknown command", commandName);
    }

    private static boolean hasStreamSource() {
        return Globals.STREAM_CONTROL_PROPERTIES.getStreamSource() != null;
    }

    private List<String> createChannel(Map<String, String> args) {
        UserChannelHandler handler = new UserChannelHandler(args.get("group"), args.get("channel"), args.get("units"),
                args.get("prefix").toLowerCase());
        if (!handler.createChannel()) {
            return reply("Fail: " + handler.getErrorMsg());
        }
        return reply("OK");
    }

    private List<String> importCSV(Map<String, String> args) {
        if (!hasStreamSource()) {
            return reply("Fail: No attached data source");
        }
        boolean isElapsedTime = args.get("time").equalsIgnoreCase("elapsed");
        String[] groupChannels = args.get("channels").split(",");
        CSVImporter importer = new CSVImporter(args.get("file"), args.get("delimiter"), args.get("min"), args.get("max"),
                args.get("offset"), isElapsedTime, groupChannels);
        CmdStruct result = importer.importFile();
        List<String> lines = new ArrayList<>(result.response);
        if (!lines.isEmpty() && !lines.getFirst().equals("OK") && !lines.getFirst().equals(">")) {
            lines.set(0, "Fail: " + lines.getFirst());
        }
        return lines;
    }

    private List<String> generateReport(Map<String, String> args) {
        if (Globals.chartWindowClass == null || QPSFile.fromQPSDir(Globals.chartWindowClass.recordingPath()) == null) {
            return reply("Fail: No recording open");
        }
        File directory = new File(args.get("directory"));
        List<String> invalid = new ArrayList<>();
        if (!ReportUtils.validateOutputFile(directory, invalid::add)) {
            return reply("Fail: " + String.join("; ", invalid));
        }
        String description = args.get("description");
        String reportDescription = description == null || description.isBlank() ? null : description.trim();
        RemoteGenerateStatus.reset(new Date(), directory.getAbsolutePath());
        CompletableFuture.runAsync(() -> {
            List<String> errors = Collections.synchronizedList(new ArrayList<>());
            boolean ok;
            try {
                ReportBuilder builder = new ChartWindowReportBuilder(directory, false, reportDescription);
                ok = builder.build(error -> {
                    if (error != null && !error.isEmpty()) {
                        errors.add(error);
                    }
                }, status -> LOGGER.debug("Report: {}", status));
            } catch (RuntimeException e) {
                LOGGER.error("Report generation failed", e);
                errors.add(String.valueOf(e.getMessage()));
                ok = false;
            }
            if (!ok && errors.isEmpty()) {
                errors.add("Report generation failed");
            }
            RemoteGenerateStatus.complete(new Date(), new ArrayList<>(errors));
        });
        return reply("OK");
    }

    private List<String> reportStatus() {
        RemoteGenerateStatus status = RemoteGenerateStatus.getLastResult();
        if (status == null) {
            return reply("Fail: No report generation started");
        }
        JsonObject json = new JsonObject();
        json.addProperty("outputPath", status.getOutputPath());
        json.addProperty("startTime", status.getStartTime().getTime());
        json.addProperty("done", status.isDone());
        json.addProperty("success", status.isSuccess());
        if (status.getEndTime() != null) {
            json.addProperty("endTime", status.getEndTime().getTime());
        }
        JsonArray errors = new JsonArray();
        status.getErrors().forEach(errors::add);
        json.add("errors", errors);
        return reply(new Gson().toJson(json));
    }

    /**
     * Writes the command summary: the header, then (if asked) the index of commands, then (if
     * asked) each command's full summary. Returns false if the file could not be written.
     */
    public boolean toFile(String filePath, String header, boolean includeIndex, boolean includeSummaries) {
        List<Command> commands = new ArrayList<>(commandParser.getCommands().getCommands());
        commands.sort(new CommandComparator());
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            if (header != null) {
                writer.write(header);
            }
            if (includeIndex) {
                for (Command command : commands) {
                    writer.write(command.commandIndex());
                }
                writer.write("\n");
            }
            if (includeSummaries) {
                for (Command command : commands) {
                    writer.write(command.fullCommandSummary());
                    writer.write("\n");
                }
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("Cannot write the command summary to {}", filePath, e);
            return false;
        }
    }

    /**
     * Decodes a time to microseconds. Formats: "unix" (time since 1 Jan 1970 UTC, in seconds, or
     * in milliseconds when isMilliseconds) and "elapsed" (a value with a time unit, "250mS"; no
     * unit means microseconds). Throws NumberFormatException on a bad time or format.
     */
    public static long decodeTimeString_uS(String timeString, String format, boolean isMilliseconds) {
        String time = timeString.trim().replace("\"", "");
        switch (format.toLowerCase()) {
            case "unix":
                double value = Double.parseDouble(time);
                return (long) (isMilliseconds ? value * 1_000.0 : value * 1_000_000.0);
            case "elapsed":
                return (long) new UnitConverter("uS").convertToBaseUnits_ValueOnly(time);
            default:
                throw new NumberFormatException("Unknown time format: " + format);
        }
    }
}
