/*
 * Builds one HTML reference page for every command that a CommandParser supplies. writeHtml sorts
 * the commands and wraps each in a FormattedCommand, which works out its anchor and index entry up
 * front. It records every anchor in knownAnchors, then writes the header, an index of all
 * commands, and the detail blocks for non-deprecated commands. It finishes with a separate
 * deprecated section holding a summary table and detail blocks. The FormattedCommand builders
 * return each block as a string and pass most displayed text through handleEscapes; appendSeeAlso
 * links an item only when its anchor is already in knownAnchors, so that set must be filled before
 * any content is generated. writeToFile and main only open a file writer around writeHtml.
 */
package externalInterface.cmdparser;

import appBase.AppVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Generates an HTML reference documentation file for QPS commands.
 * Creates a comprehensive HTML document with command details, arguments, returns, and examples.
 */
public class HTMLRefDocGenerator {

    /**
     * Source of the command list; created once in the constructor and read on each writeHtml call.
     */
    private final CommandParser commandParser;
    /**
     * Holds the anchors of all formatted commands. appendSeeAlso checks it to decide whether a
     * see-also entry becomes a link or stays plain text.
     */
    private final Set<String> knownAnchors = new HashSet<>();

    public HTMLRefDocGenerator() {
        commandParser = new CommandParser();
    }

    /**
     * Write the HTML to the given writer.
     * Note: You must close the writer after this.
     */
    public void writeHtml(BufferedWriter writer) throws IOException {
        // Defines the CSS classes that the builders below emit, such as version, content-item,
        // backlink and the various title classes. Renaming a class in a builder means changing it
        // here too, or the styling is silently lost.
        final String head = """
            <head>
            <style>
            body {
                font-family: "Roboto", sans-serif;
            }
            h1, h2 {
                color: #1a94c6;
            }
            table {
              border-collapse: collapse;
              border: 2px solid #1a94c6;
              text-align: left;
            }
            th,
            td {
              border: 1px solid #1a94c6;
              padding: 8px 10px;
              vertical-align: top;
            }
            th {
              background: #1a94c6;
              color: white;
            }
            .backlink {
                font-size: x-small;
            }
            .outer-container {
                padding-left: 5%;
                padding-right: 5%;
            }
            .version {
                font-weight: light;
                font-style: italic;
                font-size: small;
                color: #1a94c6;
            }
            .arguments-title, .returns-title, .notes-title, .examples-title, .default-title, .acceptable-title, .see-also-title {
                font-style: italic;
                color: #1a94c6;
            }
            .default-title, .acceptable-title, .see-also-title {
                font-size: small;
            }
            .see-also {
                font-size: small;
            }
            .content-item {
                padding-top: 30px;
                padding-bottom: 30px;
            }
            </style>
            <title>Acmetric Power Studio Command Reference</title>
            </head>
            """;

        // Sorts the returned list itself with CommandComparator; that order fixes the order of the
        // index, the detail blocks and the deprecated table alike.
        List<Command> rawCommands = commandParser.getCommands().getCommands();
        rawCommands.sort(new CommandComparator());

        // Uses the current instant, formatted below as a medium-length UK-style date for the
        // Generated line.
        final Date today = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK).getTime();
        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.UK);

        final List<FormattedCommand> formattedCommands = rawCommands.stream().map(command -> new FormattedCommand(command)).toList();
        // Every anchor is collected before any generateContent call, so a see-also entry that
        // names a command appearing later in the page still resolves to a link.
        formattedCommands.stream().map(formattedCommand -> formattedCommand.anchor).forEach(knownAnchors::add);

        writer.write("<html>");
        writer.newLine();
        writer.write(head);
        writer.write("<body>");
        writer.newLine();

        writer.write("<div class=\"outer-container\">");
        writer.newLine();

        writer.write("<h1 id=\"command-reference\">");
        // This named anchor is the target of each block's Back to index link.
        writer.write("<a name=\"index\">");
        writer.write("Acmetric Power Studio Command Reference");
        writer.write("</a>");
        writer.write("</h1>");
        writer.newLine();

        writer.write("<p>");
        writer.write("Copyright (c) Acmetric Instruments");
        writer.write("</p>");

        writer.write("<p>");
        writer.write("QPS " + AppVersion.getQualifiedAppVersion());
        writer.write("</p>");

        writer.write("<p>Generated: ");
        writer.write(df.format(today));
        writer.write("</p>");

        writer.write("<p>");
        // The doubled backslashes inside the text block put the literal characters \r\n on the
        // page, rather than real carriage return and line feed characters.
        writer.write("""
                This document lists the commands that can be sent to QPS over the TCP interface. By default
                QPS will open port 9822. Commands may be sent as UTF-8 text with the standard line terminator \\r\\n
                 denoting the end of a command.
                """);
        writer.write("</p>");

        // Add link to deprecated section
        writer.write("<p style=\"margin-top: 20px; font-size: 1.1em;\">");
        // Points at the deprecated-section anchor, which is only written when at least one
        // deprecated command exists.
        writer.write("<b><a href=\"#deprecated-section\">&#x2193; Jump to Deprecated Commands Reference</a></b>");
        writer.write("</p>");

        writer.write("<ul>");
        writer.newLine();
        // Generate index list
        for (FormattedCommand formattedCommand : formattedCommands) {
            // The index lists deprecated commands too, in the same sorted order, so their links
            // jump into the deprecated section further down.
            writer.write(formattedCommand.indexListItem);
        }
        writer.write("</ul>");
        writer.newLine();
        writer.write("<hr/>");
        writer.newLine();

        // Generate content for non-deprecated commands
        for (FormattedCommand formattedCommand : formattedCommands) {
            // Deprecated commands are skipped here and written later, so each command's detail
            // block appears exactly once on the page.
            if (!formattedCommand.command.isDeprecated()) {
                writer.write(formattedCommand.generateContent());
                writer.newLine();
                writer.write("<hr/>");
                writer.newLine();
            }
        }

        // Generate deprecated commands section
        List<FormattedCommand> deprecatedCommands = formattedCommands.stream()
            .filter(fc -> fc.command.isDeprecated())
            .toList();

        // When no command is deprecated, the whole section is left out, including its heading,
        // table and anchor.
        if (!deprecatedCommands.isEmpty()) {
            writer.write("<br/><br/><br/><br/><br/><br/>");
            writer.write("<hr style=\"border-top: 6px dashed #d9534f;\"/>");
            writer.newLine();
            writer.write("<div class=\"deprecated-commands-section\">");
            writer.newLine();
            writer.write("<a name=\"deprecated-section\"></a>");
            writer.write("<h1 style=\"color: #d9534f; padding-top: 30px;\">Deprecated Commands Reference</h1>");
            writer.write("<p style=\"color: #d9534f;\"><em>The commands in this section are no longer recommended for use and are preserved here for legacy support.</em></p>");
            writer.newLine();
            
            // Add table with deprecated commands
            writer.write("<h2>Deprecated Commands Table</h2>");
            writer.newLine();
            writer.write("<table>");
            writer.newLine();
            writer.write("<thead>");
            writer.newLine();
            writer.write("<tr>");
            writer.write("<th>Command</th>");
            writer.write("<th>Description</th>");
            writer.write("<th>Version</th>");
            writer.write("<th>Version 2 Command Reference</th>");
            writer.write("</tr>");
            writer.newLine();
            writer.write("</thead>");
            writer.newLine();
            writer.write("<tbody>");
            writer.newLine();
            
            // Each row links to the same anchor as that command's detail block, which is written
            // further down in this section.
            for (FormattedCommand formattedCommand : deprecatedCommands) {
                writer.write(formattedCommand.generateDeprecatedTableRow());
                writer.newLine();
            }
            
            writer.write("</tbody>");
            writer.newLine();
            writer.write("</table>");
            writer.newLine();
            writer.write("<br/><hr/><br/>");
            writer.newLine();

            // Add detailed documentation for each deprecated command
            writer.write("<h2 style=\"color: #d9534f;\">Deprecated Commands Details</h2>");
            writer.newLine();
            for (FormattedCommand formattedCommand : deprecatedCommands) {
                writer.write(formattedCommand.generateContent());
                writer.newLine();
                writer.write("<hr/>");
                writer.newLine();
            }
            writer.write("</div>");
            writer.newLine();
        }

        // Closes the outer-container div that wraps the whole body content.
        writer.write("</div>");
        writer.newLine();
        writer.write("</body>");
        writer.newLine();
        writer.write("</html>");
        writer.newLine();
    }

    public void writeToFile(File file) {
        // try-with-resources closes, and so flushes, the writer once writeHtml returns, which
        // meets writeHtml's requirement that the caller close it.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writeHtml(writer);
        } catch (IOException e) {
            // Wrapping the IOException in an unchecked exception lets writeToFile and main avoid
            // declaring checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Non-static inner class, so appendSeeAlso can read the enclosing generator's knownAnchors.
     */
    private class FormattedCommand {
        private final Command command;
        private final String anchor;
        private final String indexListItem;

        public FormattedCommand(Command command) {
            this.command = command;
            // anchor must be assigned before indexListItem, because generateIndexListItem reads
            // it.
            this.anchor = generateAnchor();
            this.indexListItem = generateIndexListItem();
        }

        private String generateAnchor() {
            return generateAnchorString(command.fullCommandString());
        }

        /**
         * Drops every dollar sign and whitespace character. For example, "A $b c" becomes "A b c"
         * and then "Abc". Two names that differ only in those characters therefore share an
         * anchor.
         */
        private static String generateAnchorString(String value) {
            return value
                .replace("$", "")
                .replaceAll("\\s", "");
        }

        private String generateIndexListItem() {
            String name = command.fullCommandString();

            StringBuilder itemBuilder = new StringBuilder();
            itemBuilder.append("<li>\n");

            itemBuilder.append("<a href=\"#").append(anchor).append("\">");

            itemBuilder.append(name);

            itemBuilder.append("</a>");

            itemBuilder.append("</li>\n");

            return itemBuilder.toString();
        }

        private String generateContent() {
            StringBuilder contentBuilder = new StringBuilder();

            contentBuilder.append("<div class=\"content-item\">");

            contentBuilder.append("<h2>");
            // Uses the same anchor string as the index link, the deprecated table row and any
            // matching see-also link.
            contentBuilder.append("<a name=\"").append(anchor).append("\">");
            contentBuilder.append(HTMLRefDocGenerator.handleEscapes(command.fullCommandString()));
            if (command.isDeprecated()) {
                contentBuilder.append(" (DEPRECATED)");
            }
            contentBuilder.append("</a></h2>");

            contentBuilder.append("<p class=\"version\">Version ");
            contentBuilder.append(command.getVersion());
            contentBuilder.append("</p>");

            contentBuilder.append("<p>");
            contentBuilder.append(HTMLRefDocGenerator.handleEscapes(command.getDescription()));
            contentBuilder.append("</p>");

            // Only the arguments held by lastCommandArguments are tabulated.
            appendArguments(command.lastCommandArguments().getArguments(), contentBuilder);

            String returns = command.getReturns();
            // The Returns line is omitted when the string is empty; a null from getReturns would
            // throw here.
            if (!returns.isEmpty()) {
                contentBuilder.append("<span class=\"returns-title\">Returns:&nbsp;</span>");
                contentBuilder.append(HTMLRefDocGenerator.handleEscapes(returns));
                // The empty paragraph only adds vertical space after the inline Returns text.
                contentBuilder.append("<p>");
                contentBuilder.append("</p>");
            }

            appendNotes(command.getNotes(), contentBuilder);

            appendExamples(command.getExamples(), contentBuilder);

            appendSeeAlso(command.getSeeAlso(), contentBuilder);

            contentBuilder.append("<p class=\"backlink\"><a href=\"#index\">Back to index</a></p>");

            contentBuilder.append("</div>");

            return contentBuilder.toString();
        }

        private String generateDeprecatedTableRow() {
            StringBuilder rowBuilder = new StringBuilder();

            rowBuilder.append("<tr>");
            
            // Command column with link to detailed content
            rowBuilder.append("<td><a href=\"#").append(anchor).append("\">")
                .append(HTMLRefDocGenerator.handleEscapes(command.fullCommandString()))
                .append("</a></td>");
            
            // Description column
            rowBuilder.append("<td>")
                .append(HTMLRefDocGenerator.handleEscapes(command.getDescription()))
                .append("</td>");
            
            // Version column
            rowBuilder.append("<td>Version ")
                .append(command.getVersion())
                .append("</td>");
            
            // Version 2 Command Reference column
            String version2CommandRef = command.getVersion2CommandReference();
            // A null or empty reference both produce N/A in this column.
            if (version2CommandRef != null && !version2CommandRef.isEmpty()) {
                rowBuilder.append("<td>")
                    .append(HTMLRefDocGenerator.handleEscapes(version2CommandRef))
                    .append("</td>");
            } else {
                rowBuilder.append("<td>N/A</td>");
            }
            
            rowBuilder.append("</tr>");

            return rowBuilder.toString();
        }

        private void appendArguments(List<Argument> arguments, StringBuilder contentBuilder) {
            // The Arguments heading is always written, with a "No arguments" paragraph standing in
            // for an empty list.
            contentBuilder.append("<div class=\"arguments-title\">Arguments</div>");
            contentBuilder.append("<p></p>");
            if (arguments.isEmpty()) {
                contentBuilder.append("<p>No arguments</p>");
            } else {
                // Add table
                contentBuilder.append("<table>");

                // header row
                contentBuilder.append("<thead>");
                contentBuilder.append("<tr>");
                contentBuilder.append("<th>#</th>"); // index
                contentBuilder.append("<th>Argument</th>"); // name
                contentBuilder.append("<th>Type</th>");
                contentBuilder.append("<th>Description</th>");
                contentBuilder.append("</tr>");
                contentBuilder.append("</thead>");

                // other rows
                contentBuilder.append("<tbody>");

                for (Argument argument : arguments) {

                    contentBuilder.append("<tr>");

                    // The displayed number is getIndex plus one, so an index of 0 is shown as 1.
                    contentBuilder.append("<td><code>").append(argument.getIndex() + 1).append("</code></td>");

                    contentBuilder.append("<td><code>");
                    contentBuilder.append(HTMLRefDocGenerator.handleEscapes(argument.getName()));
                    contentBuilder.append("</code></td>");

                    contentBuilder.append("<td><code>").append(argument.getType()).append("</code></td>");

                    // The description goes into the cell as raw HTML, unlike the default and
                    // acceptable values below, which pass through handleEscapes.
                    StringBuilder descriptionCell = new StringBuilder(argument.getDescription());

                    if (argument.hasDefaultValue()) {
                        descriptionCell.append("<p>")
                            .append("<span class=\"default-title\">Default:&nbsp;</span>")
                            .append("<code>");
                        descriptionCell.append(HTMLRefDocGenerator.handleEscapes(argument.getDefaultValue()));
                        descriptionCell.append("</code></p>");
                    }

                    // The acceptable-values list is nested inside this paragraph and ends up in
                    // the same cell as the description and default.
                    if (argument.hasAcceptableValues()) {
                        descriptionCell.append("<p>");
                        descriptionCell.append("<span class=\"acceptable-title\">Acceptable Values</span>");

                        descriptionCell.append("<ul>");
                        for (String acceptableValue : argument.getAcceptableValues()) {
                            descriptionCell.append("<li><code>");
                            // Spaces become &nbsp; so a multi-word value such as "a b" stays on
                            // one line inside the narrow cell.
                            descriptionCell.append(HTMLRefDocGenerator.handleEscapes(acceptableValue, true));
                            descriptionCell.append("</code></li>");
                        }
                        descriptionCell.append("</ul>");

                        descriptionCell.append("</p>");
                    }

                    contentBuilder.append("<td>").append(descriptionCell).append("</td>");

                    contentBuilder.append("</tr>");
                }

                contentBuilder.append("</tbody>");
                // end table
                contentBuilder.append("</table>");
                // The line break adds spacing between the table and whatever section follows.
                contentBuilder.append("<br/>");
            }
        }

        private void appendNotes(List<String> notes, StringBuilder contentBuilder) {
            // The Notes heading and paragraphs appear only when there is at least one note.
            if (!notes.isEmpty()) {
                contentBuilder.append("<div class=\"notes-title\">Notes</div>");
                for (String note : notes) {
                    contentBuilder.append("<p>");
                    contentBuilder.append(HTMLRefDocGenerator.handleEscapes(note));
                    contentBuilder.append("</p>");
                }
            }
        }

        private void appendExamples(List<String> examples, StringBuilder contentBuilder) {
            // As with notes, an empty list leaves out the Examples heading entirely; each example
            // goes in its own code-styled paragraph.
            if (!examples.isEmpty()) {
                contentBuilder.append("<div class=\"examples-title\">Examples</div>");
                for (String example : examples) {
                    contentBuilder.append("<p>");
                    contentBuilder.append("<code>");
                    contentBuilder.append(HTMLRefDocGenerator.handleEscapes(example));
                    contentBuilder.append("</code>");
                    contentBuilder.append("</p>");
                }
            }
        }

        private void appendSeeAlso(List<String> seeAlso, StringBuilder contentBuilder) {
            // An empty see-also list produces no heading and no list.
            if (!seeAlso.isEmpty()) {
                contentBuilder.append("<div class=\"see-also-title\">See also</div>");
                contentBuilder.append("<div class=\"see-also\">");
                contentBuilder.append("<ul>");
                for (String item : seeAlso) {
                    contentBuilder.append("<li>");
                    // Uses the same stripping rule as command anchors. For example, "GET x"
                    // becomes "GETx" and is linked only if some command produced that anchor;
                    // otherwise the text is shown unlinked.
                    String anchorString = generateAnchorString(item);
                    if (knownAnchors.contains(anchorString)) {
                        contentBuilder.append("<a href=\"#").append(anchorString).append("\">");
                        contentBuilder.append(HTMLRefDocGenerator.handleEscapes(item));
                        contentBuilder.append("</a>");
                    } else {
                        contentBuilder.append(HTMLRefDocGenerator.handleEscapes(item));
                    }
                    contentBuilder.append("</li>");
                }
                contentBuilder.append("</ul>");
                contentBuilder.append("</div>");
            }
        }
    }

    /**
     * Do some HTML processing for text to display.
     */
    private static String handleEscapes(String value) {
        // Escapes angle brackets and tabs but keeps spaces as ordinary breakable spaces.
        return handleEscapes(value, false);
    }

    /**
     * Do some HTML processing for text to display.
     */
    private static String handleEscapes(String value, boolean substituteSpaces) {
        // A tab is shown as the two characters backslash and t. For example, "a<b>" followed by a
        // tab and "c" becomes "a&lt;b&gt;\tc". Ampersands are left unchanged.
        value = value.replace("\t", "\\t");

        // escape angle brackets so tags are shown as text
        value = value.replace("<", "&lt;");
        // Each bracket becomes exactly one entity, so "<b>" becomes "&lt;b&gt;".
        value = value.replace(">", "&gt;");

        if (substituteSpaces) {
            // Applied after bracket escaping, so "x <y>" ends up as "x&nbsp;&lt;y&gt;".
            value = value.replace(" ", "&nbsp;");
        }
        return value;
    }

    /**
     * Main method for command-line usage.
     */
    public static void main(String[] args) {
        // Exactly one argument is accepted; zero or several stop the run before any file is
        // touched.
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: HTMLRefDocGenerator <output file path>");
        }

        // A relative path is resolved against the process working directory, as java.io.File does.
        File targetFile = new File(args[0]);

        HTMLRefDocGenerator gen = new HTMLRefDocGenerator();
        // Any write failure surfaces as the RuntimeException from writeToFile and ends the run.
        gen.writeToFile(targetFile);
    }
}
