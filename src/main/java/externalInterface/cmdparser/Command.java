package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple nested command structure to represent single-line commands. Supports recursive subcommands.
 *
 * A command chain may have a single set of arguments at the "end" of the chain, held by the last command.
 */
public final class Command extends CommandComponent {

    /**
     * With the no-argument constructor this stays null.
     */
    private final String commandName;
    private Command subCommand;
    private Arguments arguments;
    private QPSCommand qpsCommand;

    private String errorMsg;
    private String stdErrorMsg;

    public Command() {
        super();
        commandName = null;
        subCommand = null;
        // Every command starts with its own empty Arguments, but only the last command's arguments
        // are read when parsing or documenting.
        arguments = new Arguments();
    }

    public Command(String commandName) {
        super();
        this.commandName = commandName;
        subCommand = null;
        arguments = new Arguments();
    }

    public String getCommandName() { return commandName; }

    public Command getSubCommand() { return subCommand; }

    public Arguments getArguments() {
        return arguments;
    }

    public QPSCommand getQPSCommand() {
        return qpsCommand;
    }

    public void setQPSCommand(QPSCommand qpsCommand) {
        this.qpsCommand = qpsCommand;
    }

    public String getErrorMsg() { return errorMsg; }

    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }

    public String getStdErrorMsg() { return stdErrorMsg; }

    public void setStdErrorMsg(String stdErrorMsg) { this.stdErrorMsg = stdErrorMsg; }

    /**
     * Return the first command in the chain.
     * @return command
     */
    public Command firstCommand() {
        return this;
    }

    /**
     * Return the last command in the chain, i.e. the first one with a null subcommand.
     * If this command has no subcommand then this command is returned.
     *
     * @return Command
     */
    public Command lastCommand() {
        Command prevCmd = this;
        Command nextCmd = subCommand;
        while (nextCmd != null) {
            prevCmd = nextCmd;
            nextCmd = nextCmd.subCommand;
        }
        Command lastCmd = prevCmd;
        return lastCmd;
    }

    /**
     * Return the arguments for the last command in the chain.
     *
     * @return command arguments
     */
    public Arguments lastCommandArguments() {
        Command lastCommand = lastCommand();
        return lastCommand.arguments;
    }

    /**
     * Return a String representing the full command, which includes all subcommands but
     * no arguments. The command names are separated by single spaces.
     *
     * @return String
     */
    public String fullCommandString() {
        // Names are joined from this command downward, e.g. "get" followed by "status" gives "get
        // status".
        List<String> commandNames = new ArrayList<>();

        commandNames.add(commandName);
        Command nextCmd = subCommand;
        while (nextCmd != null) {
            commandNames.add(nextCmd.commandName);
            nextCmd = nextCmd.subCommand;
        }

        return String.join(" ", commandNames);
    }

    /**
     * Return true if the specified command string matches the full command that
     * is generated from the configuration command structure.
     *
     * @param cmdString - command string
     * @return true if the command string matches, false otherwise
     */

    public boolean isSameCommand(String cmdString) {
        String cmdStringCommandOnly = CommandString.extractCommand(cmdString);
        // A string with no extractable command never matches.
        if (cmdStringCommandOnly == null) { return false; }

        String fullCommandString = fullCommandString();
        if (cmdStringCommandOnly.equals(fullCommandString)) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the arguments are properly configured for the command.
     *
     * @param cmdString the command string to validate the configuration command with
     * @return true if the arguments are properly configured, false otherwise
     */
    public boolean isSameArguments(String cmdString) {
        // Both messages are reset on every call so results from an earlier validation do not carry
        // over.
        this.errorMsg = "OK";
        this.stdErrorMsg = "OK";
        int commandDepth = commandDepth();
        Command lastCommand = this.lastCommand();
        int maxNumArgs = lastCommand.arguments.numberArguments();

        // Return false if the number of tokens after extracting command is greater than number of arguments
        CommandString commandString = new CommandString(cmdString);
        String[] preparedTokens = commandString.preparedTokens();

        // The prepared tokens start with one token per command in the chain, and the rest are
        // arguments. With depth 2 and 3 allowed arguments, 6 tokens means 4 arguments, which is
        // rejected with "Expected 3 arguments but received 4".
        if (preparedTokens.length > commandDepth + maxNumArgs) {
            stdErrorMsg = "Fail: Too many arguments specified";
            errorMsg = "Expected " + maxNumArgs + " arguments but received " + (preparedTokens.length - commandDepth);
            return false;
        }

        // return true if no remaining arguments
        int numArgs = preparedTokens.length - commandDepth;
        // Fewer arguments than the maximum are accepted. The missing ones are not checked here.
        if (numArgs == 0) { return true; }

        // Extract the remaining arguments from the string as individual arguments
        String[] preparedTokenArgs = new String[numArgs];
        for (int i = 0; i<numArgs; i++) {
            preparedTokenArgs[i] = preparedTokens[commandDepth+i];
        }

        // Check that there are no repeated named arguments
        Set<String> namedArgs = new HashSet<String>();
        // The duplicate check compares the raw text before "=" and runs before names are
        // validated.
        for (int i = 0; i<preparedTokenArgs.length; i++) {
            String argToken = preparedTokenArgs[i];
            int equalsIndex = argToken.indexOf('=');
            if (equalsIndex != -1) {
                String namedArg = argToken.substring(0, equalsIndex);
                if (namedArgs.contains(namedArg)) {
                    stdErrorMsg = "Fail: Command did not process correctly";
                    errorMsg = "Named argument " + namedArg + " occurs more than once in the argument list";
                    return false;
                }
                namedArgs.add(namedArg);
            }
        }

        // Step through these individual arguments and determine if they are properly configured
        for (int i = 0; i<numArgs; i++) {
            String preparedTokenArg = preparedTokenArgs[i];

            int equalsIndex = preparedTokenArg.indexOf("=");
            if (equalsIndex != -1) {
                String argName = preparedTokenArg.substring(0,equalsIndex);
                // Only named tokens are checked against the argument names. Positional tokens are
                // not validated here.
                boolean isArgName = lastCommand.arguments.isNamedArgument(argName);
                if (!isArgName) {
                    stdErrorMsg = "Fail: Command did not process correctly";
                    errorMsg = "Unknown argument name " + argName;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Extract argument values from cmdString and place the values in the arguments.
     * @param cmdString the command string to take the argument values from
     */
    public void extractArgumentValues(String cmdString) {
        int commandDepth = commandDepth();
        Command lastCommand = lastCommand();

        // Reset the values to their defaults
        lastCommand.arguments.setValuesToDefault();

        CommandString commandString = new CommandString(cmdString);
        String[] preparedTokens = commandString.preparedTokens();

        // The string must contain at least commandDepth tokens. Fewer gives a negative count, and
        // the array allocation below throws.
        int numArgs = preparedTokens.length - commandDepth;
        if (numArgs == 0) { return; }

        // Extract the remaining arguments from the string as individual arguments
        String[] preparedTokenArgs = new String[numArgs];
        for (int i = 0; i<numArgs; i++) {
            preparedTokenArgs[i] = preparedTokens[commandDepth+i];
        }

        // Step through these individual arguments and extract the values
        for (int i = 0; i<preparedTokenArgs.length; i++) {
            String preparedTokenArg = preparedTokenArgs[i];
            boolean isNamedArg = false;
            int equalsIndex = -1;
            String argName = null;

            // determine if argument is named
            equalsIndex = preparedTokenArg.indexOf("=");
            if (equalsIndex != -1) {
                isNamedArg = true;
                argName = preparedTokenArg.substring(0, equalsIndex);
                argName = argName.trim();
            }

            // determine if argument contains double quotes
            boolean hasDoubleQuotes = false;
            // A value counts as quoted only when there are two quote characters. When no quote is
            // found, the second search starts at index 0 and also returns -1.
            int firstQuoteIndex = preparedTokenArg.indexOf("\"");
            int secondQuoteIndex = preparedTokenArg.indexOf("\"",firstQuoteIndex+1);
            if (firstQuoteIndex != -1 && secondQuoteIndex != -1) {
                hasDoubleQuotes = true;
            }

            // determine argument value
            String value;
            if (isNamedArg) {
                if (!hasDoubleQuotes) {
                    int lastValueCharIndex = -1;
                    for (int j=equalsIndex+1; j<preparedTokenArg.length(); j++) {
                        char ch = preparedTokenArg.charAt(j);
                        if (Character.isWhitespace(ch)) {
                            lastValueCharIndex = j-1;
                            break;
                        }
                    }
                    // With no whitespace after "=", the value is the rest of the token, so count=5
                    // gives "5".
                    if (lastValueCharIndex == -1) {
                        value = preparedTokenArg.substring(equalsIndex+1);
                    }
                    else {
                        value = preparedTokenArg.substring(equalsIndex+1,lastValueCharIndex+1);
                    }

                }
                else {
                    // The quotes are dropped: name="a b" gives a b.
                    value = preparedTokenArg.substring(firstQuoteIndex+1,secondQuoteIndex);
                }

                // set argument value in config
                Argument argument = lastCommand.arguments.getArgument(argName);
                argument.setValue(value);
            }
            else {
                // set argument value in config
                Argument argument = lastCommand.arguments.getArgument(i);
                argument.setValue(preparedTokenArg);
            }
        }
    }

    /**
     * Walk down the command chain and count the commands in it.
     * This returns the total number of commands in the chain.
     *
     * @return number of commands
     */
    public int commandDepth() {
        // Starts at 1 to count this command itself.
        int counter = 1;

        Command nextCmd = subCommand;
        while (nextCmd != null) {
            counter++;
            nextCmd = nextCmd.subCommand;
        }
        return counter;
    }

    //******************* METHODS TO SET VALUES ********
    public Command subCmd(String name) {
        // Replaces any existing subcommand and returns the new one, so a chained arg() call
        // attaches to the deeper command. new Command("a").subCmd("b").arg(x) gives x to "b".
        subCommand = new Command(name);
        return subCommand;
    }

    public Command subCmd(Command subCommand) {
        this.subCommand = subCommand;
        return this.subCommand;
    }

    /**
     * Returns this command rather than a subcommand, so several arg() calls can be chained at the
     * same level.
     */
    public Command arg(Argument argument) {
        arguments.addArgument(argument);
        return this;
    }

    //*********** Map for the arguments ***********
    public Map<String, String> argumentValueMap() {
        Map<String, String> argValMap = new HashMap<String, String>();
        Arguments args = lastCommandArguments();

        int numArgs = args.numberArguments();
        for (int i = 0; i<numArgs; i++) {
            Argument arg = args.getArgument(i);
            String argName = arg.getName();
            String defVal = arg.getDefaultValue();
            String val = arg.getValue();
            String argVal = null;
            // A set value overrides the default. If neither is present, the name maps to null.
            // Arguments with the same name overwrite each other in the map.
            if (defVal != null) {
                argVal = defVal;
            }
            if (val != null) {
                argVal = val;
            }
            argValMap.put(argName, argVal);
        }
        return argValMap;
    }


    /**
     * Set the arguments. Allow chaining.
     * @param arguments the arguments to use
     * @return the Command
     */
    public Command args(Arguments arguments) {
        // Replaces the whole argument set, including any arguments added earlier with arg().
        this.arguments = arguments;
        return this;
    }

    public String toString_Definition() {
        StringBuilder sb = new StringBuilder();
        sb.append("Cmd");
        sb.append("[");
        String commandChain = fullCommandString();
        sb.append("name: ").append(commandChain);
        Command lastCmd = lastCommand();
        sb.append(", args: [");
        int numArguments = lastCmd.arguments.numberArguments();
        // "NONE" marks an empty argument list so the brackets are never left empty.
        if (numArguments == 0) {sb.append("NONE");}
        for (int i=0; i<numArguments; i++) {
            Argument argument = lastCmd.arguments.getArgument(i);
            sb.append(argument.toString_Definition());
            if (i != numArguments-1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        sb.append("]");
        return sb.toString();
    }

    public String toString_Evaluated() {
        StringBuilder sb = new StringBuilder();
        sb.append("Cmd");
        sb.append("[");
        String commandChain = fullCommandString();
        sb.append("name: ").append(commandChain);
        Command lastCmd = lastCommand();
        sb.append(", args: [");
        int numArguments = lastCmd.arguments.numberArguments();
        if (numArguments == 0) {sb.append("NONE");}
        for (int i=0; i<numArguments; i++) {
            Argument arg = lastCmd.arguments.getArgument(i);
            String argString = arg.toString_Evaluated();
            sb.append(argString);
            if (i != numArguments-1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        sb.append("]");
        return sb.toString();
    }

    public String commandIndex() {
        StringBuilder sb = new StringBuilder();
        String fullCommandName = fullCommandString();
        sb.append(fullCommandName).append(" ~ ").append(description).append("\n");
        String s = sb.toString();
        return s;
    }

    public String fullCommandSummary() {
        StringBuilder sb = new StringBuilder();
        String fullCommandName = fullCommandString();
        sb.append("Command: " + fullCommandName).append("\n");
        sb.append("Description: " + description).append("\n");
        sb.append("Version: " + version).append("\n");
        if (!seeAlso.isEmpty()) {
            sb.append("See also: " + getSeeAlsoAsString()).append("\n");
        }

        Arguments args = lastCommandArguments();
        int numArgs = args.numberArguments();
        if (numArgs != 0) {
            sb.append("Arguments").append("\n");
            for (int i = 0; i < numArgs; i++) {
                Argument arg = args.getArgument(i);
                String argFullSummary = arg.fullArgumentSummary();
                sb.append(argFullSummary);
                sb.append("\n");
            }
        }

        // Written whenever the value is non-null, even if it is empty.
        if (returns != null) {
            sb.append("Returns: ");
            sb.append(returns);
            sb.append("\n");
        }

        if (!notes.isEmpty()) {
            sb.append("Notes:").append("\n");
            for (String note : notes) {
                sb.append(note);
                sb.append("\n");
            }

        }
        if (!examples.isEmpty()) {
            sb.append("Examples:").append("\n");
            for (String example : examples) {
                sb.append(example);
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    public static List<String> fullCommandSummaryAsList(String fullCommandSummary, boolean appendFinalTerminalCharacter) {
        List<String> list = new ArrayList<String>();
        // split drops trailing empty strings, so "a\nb\n" gives ["a", "b"]. With the flag set, ">"
        // is added as the last line.
        String tokens[] = fullCommandSummary.split("\n");
        for (String x : tokens) {
            list.add(x);
        }
        if (appendFinalTerminalCharacter) {
            list.add(">");
        }
        return list;
    }
}
