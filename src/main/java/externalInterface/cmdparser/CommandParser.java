package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The command set of the automation interface, and the parsing of a command line against it.
 * Each parser holds its own commands, whose arguments take the values of the last line parsed.
 */
public class CommandParser {

    /**
     * The commands of the set, in definition order (the list is mutable: the generators sort it).
     */
    public static class Commands {
        private final List<Command> commands = new ArrayList<>();

        public List<Command> getCommands() {
            return commands;
        }
    }

    private static volatile List<String> knownCommandStrings;

    private final Commands commands = new Commands();
    private String errorMsg = "OK";
    private String stdErrorMsg = "OK";

    public CommandParser() {
        defineCommands();
    }

    public Commands getCommands() {
        return commands;
    }

    public String getErrorMsg() { return errorMsg; }

    public String getStdErrorMsg() { return stdErrorMsg; }

    /**
     * The full command strings of the set, lower case.
     */
    static List<String> knownCommandStrings() {
        if (knownCommandStrings == null) {
            knownCommandStrings = new CommandParser().commands.getCommands().stream()
                    .map(c -> c.fullCommandString().toLowerCase()).toList();
        }
        return knownCommandStrings;
    }

    /**
     * Finds the command a line names and puts the line's argument values into it. Returns null
     * when the line is not a valid command; getStdErrorMsg() and getErrorMsg() then say why.
     */
    public Command parse(String commandLine) {
        errorMsg = "OK";
        stdErrorMsg = "OK";
        String commandOnly = CommandString.extractCommand(commandLine);
        if (commandOnly == null) {
            stdErrorMsg = "Fail: Command did not process correctly";
            errorMsg = "No command found";
            return null;
        }
        Command found = null;
        for (Command command : commands.getCommands()) {
            if (command.isSameCommand(commandLine)) {
                found = command;
                break;
            }
        }
        if (found == null) {
            stdErrorMsg = "Fail: Unknown command";
            errorMsg = "Unknown command " + commandOnly + " (send $help for the list of commands)";
            return null;
        }
        if (!found.isSameArguments(commandLine)) {
            stdErrorMsg = found.getStdErrorMsg();
            errorMsg = found.getErrorMsg();
            return null;
        }
        found.extractArgumentValues(commandLine);
        for (Argument argument : found.lastCommandArguments().getArguments()) {
            String value = argument.getValue();
            if (value == null) {
                stdErrorMsg = "Fail: Missing argument";
                errorMsg = "Argument " + argument.getName() + " must be given";
                return null;
            }
            if (!argument.isAcceptableValue(value)) {
                stdErrorMsg = "Fail: Invalid argument value";
                errorMsg = value + " is not an acceptable value for " + argument.getName() + " ("
                        + argument.acceptableValuesAsString(false) + ")";
                return null;
            }
        }
        return found;
    }

    private Command define(QPSCommand job, String fullName, String description, String returns, Argument... arguments) {
        String[] names = fullName.split(" ");
        Command command = new Command(names[0]);
        Command last = command;
        for (int i = 1; i < names.length; i++) {
            last = last.subCmd(names[i]);
        }
        for (Argument argument : arguments) {
            last.arg(argument);
        }
        command.setQPSCommand(job);
        command.description = description;
        command.returns = returns;
        commands.getCommands().add(command);
        return command;
    }

    private void defineCommands() {
        Command help = define(QPSCommand.HELP, "$help",
                "Lists the commands, or describes one command",
                "One line per command (command ~ description), or the summary of the given command",
                new Argument("command", "string", "The command to describe, or all", "all"));
        help.examples.add("$help");
        help.examples.add("$help \"$stream import\"");

        Command create = define(QPSCommand.STREAM_CREATE_CHANNEL, "$stream create channel",
                "Creates a custom channel in the open recording, to take values from $stream import",
                "OK, or Fail: and the reason",
                new Argument("group", "string", "Group of the new channel; must differ from the device's groups", null),
                new Argument("channel", "string", "Name of the new channel", null),
                new Argument("units", "string", "Base units of the channel's values", null),
                new Argument("prefix", "string", "Whether values are shown with a unit prefix (m, u, ...)", "yes", "yes", "no"));
        create.examples.add("$stream create channel user temp C");
        create.seeAlso.add("$stream import");

        Command importCmd = define(QPSCommand.STREAM_IMPORT, "$stream import",
                "Imports values from a CSV file into custom channels of the open recording",
                "OK, or Fail: and the reason",
                new Argument("file", "path", "The CSV file. Its header is a time column named by a word and a time unit (Time mS), then one column per channel named by channel, group and unit (temp user C)", null),
                new Argument("delimiter", "string", "Separator of the values in the data lines", ","),
                new Argument("min", "time", "Earliest time imported", "0nS"),
                new Argument("max", "time", "Latest time imported; -1nS for no limit", "-1nS"),
                new Argument("offset", "time", "Time added to each row's time", "0nS"),
                new Argument("time", "string", "How the time column counts: from the recording start (elapsed), or unix seconds", "elapsed", "elapsed", "unix"),
                new Argument("channels", "string", "all, or the channels to import as group:channel[,group:channel...]", "all"));
        importCmd.notes.add("The channels must exist: create them with $stream create channel");
        importCmd.notes.add("A value of endSeq ends a sequence; an empty value logs nothing");
        importCmd.examples.add("$stream import /data/values.csv");
        importCmd.examples.add("$stream import file=\"/data/my values.csv\" channels=user:temp offset=10mS");
        importCmd.seeAlso.add("$stream create channel");

        Command generate = define(QPSCommand.REPORT_GENERATE, "$report generate",
                "Starts writing a PDF report of the open recording into a directory",
                "OK once started, or Fail: and the reason; $report status tells when it is done",
                new Argument("directory", "path", "Directory of the report (created if absent)", null),
                new Argument("description", "string", "Description shown in the report's summary", ""));
        generate.examples.add("$report generate /reports/run1 description=\"first run\"");
        generate.seeAlso.add("$report status");

        Command status = define(QPSCommand.REPORT_STATUS, "$report status",
                "Reports the state of the last report generation",
                "A JSON object: outputPath, startTime, done, success, endTime (ms since 1970), errors");
        status.seeAlso.add("$report generate");
    }
}
