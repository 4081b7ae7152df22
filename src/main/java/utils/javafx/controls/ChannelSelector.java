package utils.javafx.controls;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * A scrollable list of channels, one row each: a check box (channel ~ group), optionally the key
 * the channel goes by in an expression (its channel name unless edited), optionally its units.
 */
public class ChannelSelector
{
    private final List<ChannelInfoRecord> channels;
    private final List<CheckBox> checkBoxes = new ArrayList<>();
    private final List<TextField> keyFields = new ArrayList<>();
    private final List<ChannelSelectionChangeListener> listeners = new ArrayList<>();
    private final ScrollPane gridPaneContainer;
    private boolean singleSelection = false;
    private boolean clearing = false;

    public ChannelSelector(List<ChannelInfoRecord> channels, boolean includeKeys, boolean includeUnit, int containerW, int containerH)
    {
        this.channels = new ArrayList<>(channels);

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(4);
        gridPane.setPadding(new Insets(6));

        for (int row = 0; row < this.channels.size(); row++)
        {
            ChannelInfoRecord cir = this.channels.get(row);
            CheckBox checkBox = new CheckBox(cir.getChannel() + " ~ " + cir.getGroup());
            checkBox.selectedProperty().addListener((observable, oldValue, selected) -> selectionChanged(checkBox, selected));
            checkBoxes.add(checkBox);
            gridPane.add(checkBox, 0, row);

            TextField keyField = new TextField(cir.getChannel());
            keyField.setPrefColumnCount(6);
            keyFields.add(keyField);
            int column = 1;
            if (includeKeys)
            {
                gridPane.add(keyField, column++, row);
            }
            if (includeUnit)
            {
                gridPane.add(new Label(cir.getUnits()), column, row);
            }
        }

        gridPaneContainer = new ScrollPane(gridPane);
        gridPaneContainer.setPrefSize(containerW, containerH);
        gridPaneContainer.setFitToWidth(true);
    }

    /** From now on selecting a channel clears the others. */
    public void setToSingleSelection()
    {
        singleSelection = true;
        boolean first = true;
        for (CheckBox checkBox : checkBoxes)
        {
            if (checkBox.isSelected() && !first)
            {
                checkBox.setSelected(false);
            }
            first &= !checkBox.isSelected();
        }
    }

    public Node getGridPaneContainer()
    {
        return gridPaneContainer;
    }

    public void addChannelSelectionChangeListener(ChannelSelectionChangeListener listener)
    {
        listeners.add(listener);
    }

    public boolean isChannelSelected()
    {
        return checkBoxes.stream().anyMatch(CheckBox::isSelected);
    }

    /** The selected channels, in the selector's order. */
    public List<ChannelInfoRecord> selectedChannelInfoRecords()
    {
        List<ChannelInfoRecord> selected = new ArrayList<>();
        for (int i = 0; i < checkBoxes.size(); i++)
        {
            if (checkBoxes.get(i).isSelected())
            {
                selected.add(channels.get(i));
            }
        }
        return selected;
    }

    /** The keys of the selected channels, in the same order as selectedChannelInfoRecords(). */
    public List<String> selectedKeys()
    {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < checkBoxes.size(); i++)
        {
            if (checkBoxes.get(i).isSelected())
            {
                keys.add(keyFields.get(i).getText().trim());
            }
        }
        return keys;
    }

    private void selectionChanged(CheckBox changed, boolean selected)
    {
        if (clearing)
        {
            return;
        }
        if (singleSelection && selected)
        {
            clearing = true;
            checkBoxes.stream().filter(checkBox -> checkBox != changed).forEach(checkBox -> checkBox.setSelected(false));
            clearing = false;
        }
        for (ChannelSelectionChangeListener listener : listeners)
        {
            listener.notifyChanged();
        }
    }
}
