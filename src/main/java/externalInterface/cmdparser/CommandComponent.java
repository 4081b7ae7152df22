package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The documentation part of a command: what the reference generators and the help command show.
 */
public class CommandComponent {

    protected String description;
    protected String version;
    protected String returns;
    protected final List<String> notes;
    protected final List<String> examples;
    protected final List<String> seeAlso;
    protected boolean deprecated;
    protected String version2CommandReference;

    public CommandComponent() {
        description = "";
        version = "1.0";
        returns = "";
        notes = new ArrayList<>();
        examples = new ArrayList<>();
        seeAlso = new ArrayList<>();
        deprecated = false;
        version2CommandReference = null;
    }

    public String getDescription() { return description; }

    public String getVersion() { return version; }

    public String getReturns() { return returns; }

    public List<String> getNotes() { return notes; }

    public List<String> getExamples() { return examples; }

    public List<String> getSeeAlso() { return seeAlso; }

    public boolean isDeprecated() { return deprecated; }

    public String getVersion2CommandReference() { return version2CommandReference; }

    public String getSeeAlsoAsString() {
        return String.join(", ", seeAlso);
    }
}
