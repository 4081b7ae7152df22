/*
 * Builds an AsciiDoc command reference from the commands a CommandParser supplies, and writes it
 * to a writer or a file. writeAsciiDoc sorts the commands and wraps each one in a
 * FormattedCommand, which works out its anchor and index entry up front. Every anchor is recorded
 * in knownAnchors before any section is rendered, so see-also links are checked against the full
 * set. The output runs in this order: header, an optional jump link, an index of all commands,
 * details of active commands, then a deprecated table and deprecated details. Text taken from
 * commands, except version and type values, passes through escape before it is written.
 */
package externalInterface.cmdparser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates an AsciiDoc command reference document from a {@link CommandParser}.
 * <p>
 * Special characters are escaped explicitly so that the generated text does not break AsciiDoc attributes or
 * table structure.
 */
public class AsciiDocRefDocGenerator {

    private final CommandParser commandParser;

    /**
     * Holds the anchor of every formatted command; appendSeeAlso makes an item a link only when
     * its derived anchor is in this set.
     */
    private final Set<String> knownAnchors = new HashSet<>();

    public AsciiDocRefDocGenerator() {
        commandParser = new CommandParser();
    }

    public void writeAsciiDoc(BufferedWriter writer) throws IOException {
        List<Command> rawCommands = commandParser.getCommands().getCommands();
        // The index and both listing sections follow this CommandComparator order, because the
        // later loops read formattedCommands, which is built from the sorted list.
        rawCommands.sort(new CommandComparator());
        List<FormattedCommand> formattedCommands = rawCommands.stream().map(FormattedCommand::new).toList();
        // This must finish before any generateContent call, because appendSeeAlso looks up anchors
        // here. Without it, a see-also naming a command later in the sort order would render as
        // plain text instead of a link.
        formattedCommands.stream().map(fc -> fc.anchor).forEach(knownAnchors::add);

        // Top-level header
        writer.write("[[command-reference]]");
        writer.newLine();
        writer.write("== Command Reference");
        writer.newLine();
        writer.newLine();

        // The doubled backslashes put the literal characters \r\n into the document rather than
        // real line breaks.
        writer.write("This section lists the commands that can be sent to QPS over the TCP interface. By default\n" +
                "QPS will open port 9822. Commands may be sent as UTF-8 text with the standard line terminator \\r\\n\n" +
                "denoting the end of a command.\n");
        writer.newLine();

        // Index
        List<FormattedCommand> deprecatedCommands = formattedCommands.stream()
                .filter(fc -> fc.command.isDeprecated()).toList();
        // The jump link is written only when the deprecated section below will also be written, so
        // its target anchor always exists.
        if (!deprecatedCommands.isEmpty()) {
            writer.write("<<deprecated-commands-reference,Jump to Deprecated Commands Reference>>");
            writer.newLine();
            writer.newLine();
        }
        // The index lists every command, deprecated ones included, as a bullet linking to that
        // command's anchor.
        for (FormattedCommand formattedCommand : formattedCommands) {
            writer.write(formattedCommand.indexListItem);
            writer.newLine();
        }
        writer.newLine();

        // Active command listings
        for (FormattedCommand formattedCommand : formattedCommands) {
            if (!formattedCommand.command.isDeprecated()) {
                writer.write(formattedCommand.generateContent());
                writer.newLine();
            }
        }

        // Deprecated command listings
        if (!deprecatedCommands.isEmpty()) {
            writer.write("[[deprecated-commands-reference]]");
            writer.newLine();
            writer.write("=== Deprecated Commands Reference");
            writer.newLine();
            writer.newLine();
            writer.write("_The commands in this section are no longer recommended for use and are preserved here for " +
                    "legacy support._");
            writer.newLine();
            writer.newLine();

            writer.write("==== Deprecated Commands Table");
            writer.newLine();
            writer.newLine();
            // Four equal columns match the header row; each row from generateDeprecatedTableRow
            // supplies exactly four cells.
            writer.write("[cols=\"1,1,1,1\"]");
            writer.newLine();
            writer.write("|===");
            writer.newLine();
            writer.write("| Command | Description | Version | Version 2 Command Reference");
            writer.newLine();
            writer.newLine();
            for (FormattedCommand formattedCommand : deprecatedCommands) {
                writer.write(formattedCommand.generateDeprecatedTableRow());
                writer.newLine();
                writer.newLine();
            }
            writer.write("|===");
            writer.newLine();
            writer.newLine();

            writer.write("==== Deprecated Commands Details");
            writer.newLine();
            writer.newLine();
            for (FormattedCommand formattedCommand : deprecatedCommands) {
                writer.write(formattedCommand.generateContent());
                writer.newLine();
            }
        }
    }

    /**
     * try-with-resources closes, and so flushes, the writer even when writing fails. An
     * IOException is rethrown unchecked with the absolute path in its message.
     */
    public void writeToFile(File file) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writeAsciiDoc(writer);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write AsciiDoc command reference to file: " + file.getAbsolutePath(),
                    e);
        }
    }

    private class FormattedCommand {

        private final Command command;
        private final String anchor;
        private final String indexListItem;

        public FormattedCommand(Command command) {
            this.command = command;
            this.anchor = generateAnchorString(command.fullCommandString());
            this.indexListItem = generateIndexListItem();
        }

        /**
         * Every "$" and all whitespace are removed: "get $X value" becomes "get X value", then
         * "getXvalue", giving "cmd-getXvalue". appendSeeAlso uses the same rule, so see-also text
         * equal to a full command string maps to that command's anchor.
         */
        private static String generateAnchorString(String value) {
            return "cmd-" + value.replace("$", "").replaceAll("\\s", "");
        }

        private String generateIndexListItem() {
            String name = command.fullCommandString();
            // Only the display text is escaped; the anchor has already had "$" and whitespace
            // removed.
            return "* <<" + anchor + "," + escape(name) + ">>";
        }

        private String generateContent() {
            StringBuilder contentBuilder = new StringBuilder();

            // Command section anchor and title
            contentBuilder.append("[[").append(anchor).append("]]\n");
            // Deprecated commands carry a marker in their title, because they are listed in a
            // separate section.
            contentBuilder.append("=== ").append(escape(command.fullCommandString()));
            if (command.isDeprecated()) {
                contentBuilder.append(" (DEPRECATED)");
            }
            contentBuilder.append("\n\n");

            // Version and description
            contentBuilder.append("_Version ").append(command.getVersion()).append("_\n\n");
            contentBuilder.append(escape(command.getDescription())).append("\n\n");

            // Arguments are read from the last command in the chain, which is where
            // lastCommandArguments finds them.
            appendArguments(command.lastCommandArguments().getArguments(), contentBuilder);

            String returns = command.getReturns();
            // A null or empty returns value skips the section, rather than printing an empty
            // "Returns:" line.
            if (returns != null && !returns.isEmpty()) {
                contentBuilder.append("*Returns:* ").append(escape(returns)).append("\n\n");
            }

            appendNotes(command.getNotes(), contentBuilder);
            appendExamples(command.getExamples(), contentBuilder);
            appendSeeAlso(command.getSeeAlso(), contentBuilder);

            // Command section footer
            contentBuilder.append("<<command-reference,Back to index>>\n\n");
            // Three apostrophes form an AsciiDoc thematic break that separates one command from
            // the next.
            contentBuilder.append("'''").append("\n\n");

            return contentBuilder.toString();
        }

        private String generateDeprecatedTableRow() {
            StringBuilder rowBuilder = new StringBuilder();
            rowBuilder.append("| <<").append(anchor).append(",")
                    .append(escape(command.fullCommandString())).append(">>\n");
            rowBuilder.append("| ").append(escape(command.getDescription())).append("\n");
            rowBuilder.append("| Version ").append(command.getVersion()).append("\n");
            String version2CommandRef = command.getVersion2CommandReference();
            // When the reference is null or empty, the fourth cell reads "N/A", so the row keeps
            // its four cells.
            if (version2CommandRef != null && !version2CommandRef.isEmpty()) {
                rowBuilder.append("| ").append(escape(version2CommandRef));
            } else {
                rowBuilder.append("| N/A");
            }

            return rowBuilder.toString();
        }

        private void appendArguments(List<Argument> arguments, StringBuilder contentBuilder) {
            contentBuilder.append("*Arguments*\n\n");
            if (arguments.isEmpty()) {
                contentBuilder.append("No arguments.\n\n");
            } else {
                // The description column gets four times the width of each of the other three.
                contentBuilder.append("[cols=\"1,1,1,4\"]\n");
                contentBuilder.append("|===\n");
                contentBuilder.append("| # | Argument | Type | Description").append("\n\n");
                for (Argument argument : arguments) {
                    // The shown number is getIndex() + 1, so index 0 appears as 1. The type cell
                    // below is not escaped.
                    contentBuilder.append("| `").append(argument.getIndex() + 1).append("`\n");
                    contentBuilder.append("| `").append(escape(argument.getName())).append("`\n");
                    contentBuilder.append("| `").append(argument.getType()).append("`\n");

                    StringBuilder descriptionCell = new StringBuilder(escape(argument.getDescription()));
                    // Default value
                    if (argument.hasDefaultValue()) {
                        // " +" before a newline is an AsciiDoc hard line break, which puts the
                        // default on its own line inside the same cell.
                        descriptionCell.append(" +\n_Default:_ `")
                                .append(escape(argument.getDefaultValue())).append("`");
                    }
                    // Acceptable values
                    if (argument.hasAcceptableValues()) {
                        descriptionCell.append(" +\n_Acceptable Values:_ ");
                        descriptionCell.append(escape(argument.acceptableValuesAsString(true)));
                    }
                    // Write descriptionCell to contentBuilder
                    contentBuilder.append("| ").append(descriptionCell).append("\n\n");
                }
                contentBuilder.append("|===").append("\n\n");
            }
        }

        private void appendNotes(List<String> notes, StringBuilder contentBuilder) {
            if (!notes.isEmpty()) {
                contentBuilder.append("*Notes*\n\n");
                for (String note : notes) {
                    contentBuilder.append(escape(note)).append("\n\n");
                }
            }
        }

        private void appendExamples(List<String> examples, StringBuilder contentBuilder) {
            if (!examples.isEmpty()) {
                contentBuilder.append("*Examples*\n\n");
                for (String example : examples) {
                    // Each example is wrapped in backticks to render as monospace, and the
                    // escaping still applies inside.
                    contentBuilder.append("`").append(escape(example)).append("`\n\n");
                }
            }
        }

        private void appendSeeAlso(List<String> seeAlso, StringBuilder contentBuilder) {
            if (!seeAlso.isEmpty()) {
                contentBuilder.append("*See also*: ");
                List<String> items = new ArrayList<>();
                for (String item : seeAlso) {
                    // The anchor is derived with the same rule as command anchors. A match becomes
                    // a link; an unknown reference is written as escaped plain text. Items are
                    // joined with ", ".
                    String anchorString = generateAnchorString(item);
                    if (knownAnchors.contains(anchorString)) {
                        items.add("<<" + anchorString + "," + escape(item) + ">>");
                    } else {
                        items.add(escape(item));
                    }
                }
                contentBuilder.append(String.join(", ", items)).append("\n\n");
            }
        }
    }

    /**
     * Escape special characters in AsciiDoc text.
     *
     * @param value the String to escape
     * @return the escaped {@link String}, or an empty String if value is null
     */
    private static String escape(String value) {
        // Null becomes an empty string, so missing descriptions or names render as nothing instead
        // of "null".
        if (value == null) {
            return "";
        }
        // Backslashes must be doubled first, or the backslashes added for "{" and "|" would be
        // doubled as well. For example, "a|b" becomes "a\|b", whereas doing this step last would
        // give "a\\|b".
        return value.replace("\\", "\\\\")  // Top priority: "\" to "\\"
                .replace("{", "\\{")        // "{" to "\{" to prevent attributes
                .replace("|", "\\|");        // | to \| to preserve AsciiDoc table structure
    }

    /**
     * Main method for running AsciiDocRefDocGenerator from command line.
     * @param args must be a single argument specifying the file path to write the AsciiDoc reference to
     */
    public static void main(String[] args) {
        // Exactly one argument, the output path, is accepted; anything else aborts before a file
        // is opened.
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: AsciiDocRefDocGenerator <output file path>");
        }
        File targetFile = new File(args[0]);
        new AsciiDocRefDocGenerator().writeToFile(targetFile);
    }
}
