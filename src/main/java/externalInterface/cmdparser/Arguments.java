package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered arguments of the last command in a chain. Names match ignoring case.
 */
public class Arguments {

    private final List<Argument> arguments = new ArrayList<>();

    public Arguments() {
    }

    public void addArgument(Argument argument) {
        argument.setIndex(arguments.size());
        arguments.add(argument);
    }

    public int numberArguments() {
        return arguments.size();
    }

    public boolean isNamedArgument(String name) {
        return getArgument(name) != null;
    }

    public Argument getArgument(String name) {
        for (Argument argument : arguments) {
            if (argument.getName().equalsIgnoreCase(name)) {
                return argument;
            }
        }
        return null;
    }

    public Argument getArgument(int index) {
        return arguments.get(index);
    }

    public void setValuesToDefault() {
        for (Argument argument : arguments) {
            argument.setValue(argument.getDefaultValue());
        }
    }

    public List<Argument> getArguments() {
        return arguments;
    }
}
