package application.chartWindow.tabPanes.controls.shunt;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;

/**
 * The recording tab's shunt editor: one field per fixture channel with its external shunt (ohms);
 * a value is sent when Enter is pressed or the field loses focus, and restored if the device
 * refuses it.
 */
public class ShuntEditor {

	private final FixtureShuntController controller;
	private final TitledPane titledPane = new TitledPane();
	private final GridPane grid = new GridPane();

	public ShuntEditor(FixtureShuntController controller) {
		this.controller = controller;
		grid.setHgap(10);
		grid.setVgap(5);
		grid.setPadding(new Insets(5));
		int row = 0;
		for (var entry : controller.getShunts().entrySet()) {
			String channel = entry.getKey();
			TextField field = new TextField(entry.getValue());
			field.setPrefColumnCount(8);
			Runnable commit = () -> {
				String value = field.getText().trim();
				if (value.equals(controller.getShunts().get(channel))) return;
				if (controller.setShunt(channel, value) != null) {
					field.setText(controller.getShunts().get(channel));
				}
			};
			field.setOnAction(e -> commit.run());
			field.focusedProperty().addListener((obs, was, focused) -> { if (!focused) commit.run(); });
			grid.addRow(row++, new Label(channel + " shunt (ohms)"), field);
		}
		titledPane.setText("Shunts");
		titledPane.setAnimated(false);
		titledPane.setContent(grid);
	}

	public TitledPane getTitledPane() {
		return titledPane;
	}

	public void toggleControlsDisabled(boolean disabled) {
		grid.setDisable(disabled);
	}
}
