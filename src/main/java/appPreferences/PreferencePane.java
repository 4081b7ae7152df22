package appPreferences;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * One page of the Preferences window: rows of a label and a control under section titles.
 * Subclasses load their values in onShow, check and keep them in onClose (false with errorMsg set
 * when a value is not acceptable), undo changes in onCancel and restore defaults in onDefault.
 */
public abstract class PreferencePane extends GridPane
{
    private final String title;
    private int nextRow = 0;

    /** Why onClose refused the values; shown to the user. */
    protected String errorMsg = "";

    protected PreferencePane(String title)
    {
        this.title = title;
        setHgap(10);
        setVgap(8);
        setPadding(new Insets(12));
        ColumnConstraints labels = new ColumnConstraints();
        labels.setHalignment(HPos.RIGHT);
        ColumnConstraints controls = new ColumnConstraints();
        controls.setHgrow(Priority.ALWAYS);
        getColumnConstraints().addAll(labels, controls);
        getStyleClass().add("preference-pane");
    }

    public String getTitle()
    {
        return title;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * Adds a section title across both columns.
     *
     * @param separatorAbove true to draw a line above the title (between sections)
     */
    protected void addTitleRow(String text, boolean separatorAbove)
    {
        if (separatorAbove)
        {
            add(new Separator(), 0, nextRow++, 2, 1);
        }
        Label label = new Label(text);
        label.getStyleClass().add("preference-title");
        add(label, 0, nextRow++, 2, 1);
    }

    /** Adds a labelled control. */
    protected void addComponentRow(String text, Node component)
    {
        add(new Label(text), 0, nextRow);
        add(component, 1, nextRow++);
    }

    /** Loads the settings into the controls each time the window opens. */
    public abstract void onShow();

    /** Undoes any setting changed since onShow. */
    public abstract void onCancel();

    /** Checks and keeps the values; false (with errorMsg) when one is not acceptable. */
    public abstract boolean onClose();

    /** Restores this page's default values. */
    public abstract void onDefault();
}
