package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One command line as sent by a client, split into tokens: whitespace separates tokens except
 * inside double quotes. The command is the longest run of leading tokens that names a command of
 * the command set (ignoring case); the tokens after it are the arguments.
 */
public class CommandString {

    private static final Pattern FIRST_WORD = Pattern.compile("\\$?[A-Za-z][A-Za-z0-9_]*");
    private static final Pattern WORD = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private final String cmdString;

    public CommandString(String cmdString) {
        this.cmdString = cmdString == null ? "" : cmdString;
    }

    /**
     * The tokens as typed, quotes kept.
     */
    private static List<String> rawTokens(String s) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                current.append(ch);
            } else if (Character.isWhitespace(ch) && !inQuotes) {
                if (!current.isEmpty()) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(ch);
            }
        }
        if (!current.isEmpty()) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * The tokens, with the quotes taken off a token that is quoted as a whole ("a b" gives a b);
     * a named value keeps its quotes (name="a b"), which Command removes.
     */
    public String[] preparedTokens() {
        List<String> tokens = rawTokens(cmdString);
        String[] prepared = new String[tokens.size()];
        for (int i = 0; i < prepared.length; i++) {
            String token = tokens.get(i);
            if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
                token = token.substring(1, token.length() - 1);
            }
            prepared[i] = token;
        }
        return prepared;
    }

    /**
     * The command part of a command line in lower case, its words joined by single spaces: the
     * longest command of the set that the line starts with, else the leading run of word tokens
     * (an unknown command); null when the line does not start with a word.
     */
    public static String extractCommand(String cmdString) {
        if (cmdString == null) {
            return null;
        }
        List<String> tokens = rawTokens(cmdString);
        String known = null;
        for (String commandString : CommandParser.knownCommandStrings()) {
            String[] names = commandString.split(" ");
            if (names.length > tokens.size() || (known != null && names.length <= known.split(" ").length)) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < names.length && same; i++) {
                same = names[i].equalsIgnoreCase(tokens.get(i));
            }
            if (same) {
                known = commandString;
            }
        }
        if (known != null) {
            return known;
        }
        List<String> words = new ArrayList<>();
        for (String token : tokens) {
            Pattern pattern = words.isEmpty() ? FIRST_WORD : WORD;
            if (!pattern.matcher(token).matches()) {
                break;
            }
            words.add(token.toLowerCase());
        }
        return words.isEmpty() ? null : String.join(" ", words);
    }
}
