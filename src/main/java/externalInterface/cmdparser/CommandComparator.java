package externalInterface.cmdparser;

import java.util.Comparator;

/**
 * Orders commands alphabetically by their full command string, ignoring case and the leading '$'.
 */
public class CommandComparator implements Comparator<Command> {

    @Override
    public int compare(Command c1, Command c2) {
        String s1 = c1.fullCommandString().replace("$", "");
        String s2 = c2.fullCommandString().replace("$", "");
        return s1.compareToIgnoreCase(s2);
    }
}
