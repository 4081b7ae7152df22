package quataLio;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;

import properties.ChannelPropertyRecord;

/**
 * The stats grid column of one channel (its statistics are sub-columns), with a tick in its header
 * that says whether the channel goes into the statistics chart.
 */
public class StatsGridTableColumn<S, T> extends TableColumn<S, T>
{
    private final ChannelPropertyRecord channelPropertyRecord;
    private final CheckBox selectedCheckBox = new CheckBox();

    public StatsGridTableColumn(ChannelPropertyRecord channelPropertyRecord)
    {
        this.channelPropertyRecord = channelPropertyRecord;
        selectedCheckBox.setSelected(true);
        setGraphic(new HBox(4, selectedCheckBox, new Label(channelPropertyRecord.getGroup() + " " + channelPropertyRecord.getChannel())));
    }

    public boolean isSelected()
    {
        return selectedCheckBox.isSelected();
    }

    public void setSelected(boolean selected)
    {
        selectedCheckBox.setSelected(selected);
    }

    public ChannelPropertyRecord getChannelPropertyRecord()
    {
        return channelPropertyRecord;
    }
}
