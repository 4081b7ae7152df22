package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * One argument of a command: given by position or as name=value. An argument without a default
 * value must be given.
 */
public class Argument {

    private final String name;
    private final String type;
    private final String description;
    private final String defaultValue;
    private final List<String> acceptableValues;
    private String value;
    private int index;

    public Argument(String name, String type, String description, String defaultValue, String... acceptableValues) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.defaultValue = defaultValue;
        this.acceptableValues = new ArrayList<>(List.of(acceptableValues));
        this.value = defaultValue;
        this.index = -1;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public String getDefaultValue() { return defaultValue; }

    public boolean hasDefaultValue() { return defaultValue != null; }

    /** Position in the argument list, from 0; set when the argument is added to Arguments. */
    public int getIndex() { return index; }

    void setIndex(int index) { this.index = index; }

    public String getType() { return type; }

    public String getDescription() { return description; }

    public boolean hasAcceptableValues() { return !acceptableValues.isEmpty(); }

    public Iterable<String> getAcceptableValues() { return acceptableValues; }

    /** True when the value is one of the acceptable values (ignoring case), or any value is accepted. */
    public boolean isAcceptableValue(String candidate) {
        return acceptableValues.isEmpty() || acceptableValues.stream().anyMatch(v -> v.equalsIgnoreCase(candidate));
    }

    /**
     * @param codeFormat true to mark each value as code (between backticks)
     */
    public String acceptableValuesAsString(boolean codeFormat) {
        List<String> values = new ArrayList<>();
        for (String v : acceptableValues) {
            values.add(codeFormat ? "`" + v + "`" : v);
        }
        return String.join(", ", values);
    }

    public String toString_Definition() {
        return "Arg[name: " + name + ", type: " + type + ", default: " + defaultValue
                + (hasAcceptableValues() ? ", values: " + acceptableValuesAsString(false) : "") + "]";
    }

    public String toString_Evaluated() {
        return name + "=" + value;
    }

    public String fullArgumentSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("  ").append(index + 1).append(". ").append(name).append(" (").append(type).append("): ").append(description);
        if (hasDefaultValue()) {
            sb.append("\n     Default: ").append(defaultValue);
        }
        if (hasAcceptableValues()) {
            sb.append("\n     Acceptable values: ").append(acceptableValuesAsString(false));
        }
        return sb.toString();
    }
}
