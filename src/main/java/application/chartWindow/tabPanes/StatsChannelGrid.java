package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * One channel's block in the statistics tab: the channel name over a row per shown statistic
 * (name and value).
 */
public class StatsChannelGrid {

	private final ChannelInfoRecord channelInfoRecord;
	private final GridPane gridPane = new GridPane();
	private final Label nameLabel;
	private Map<StatsTabStat, String> shown = new TreeMap<>();

	public StatsChannelGrid(ChannelInfoRecord channelInfoRecord, ChartWindowController chartWindowController) {
		this.channelInfoRecord = channelInfoRecord;
		nameLabel = new Label(channelInfoRecord.getName());
		nameLabel.setStyle("-fx-font-weight: bold;");
		gridPane.setHgap(10);
		gridPane.setVgap(2);
		gridPane.setPadding(new Insets(0, 0, 5, 0));
		ColumnConstraints names = new ColumnConstraints();
		names.setMinWidth(50);
		ColumnConstraints values = new ColumnConstraints();
		values.setHgrow(Priority.ALWAYS);
		gridPane.getColumnConstraints().addAll(names, values);
		gridPane.add(nameLabel, 0, 0, 2, 1);
	}

	/** Whether the channel is enabled (only enabled channels are placed in the tab). */
	public boolean enabled() {
		return channelInfoRecord.isEnabled();
	}

	public GridPane getGridPane() {
		return gridPane;
	}

	public ChannelInfoRecord getChannelInfoRecord() {
		return channelInfoRecord;
	}

	/** Shows these statistics (in their order) with their values; the rows are rebuilt when the set changes. */
	public void updateValues(TreeMap<StatsTabStat, String> values) {
		if (!values.keySet().equals(shown.keySet())) {
			gridPane.getChildren().retainAll(nameLabel);
			int row = 1;
			for (Map.Entry<StatsTabStat, String> entry : values.entrySet()) {
				Label value = new Label(entry.getValue());
				value.setUserData(entry.getKey());
				gridPane.addRow(row++, new Label(entry.getKey().getDisplayName()), value);
			}
		} else {
			gridPane.getChildren().forEach(node -> {
				if (node instanceof Label label && label.getUserData() instanceof StatsTabStat stat) {
					label.setText(values.get(stat));
				}
			});
		}
		shown = new TreeMap<>(values);
	}
}
