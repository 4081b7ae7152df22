package application.chartWindow.tabPanes.controls.autoanno;

import Channels.ChannelInfoRecord;

import annotations.AutoAnnotationManager;

import application.chartWindow.tabPanes.triggering.TriggeringTabPane;

import com.elsano.channels.ChannelManager;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import zenteRix.controller.CommonController;

/**
 * The Triggering tab's "Auto Annotation" pane: while a stream runs, an annotation is added each
 * time the chosen channel crosses the level in the chosen direction. The settings go to the chart
 * window's auto-annotation manager.
 */
public class TriggerAutoAnnoControl {

	private final AutoAnnotationManager autoAnnotationManager;
	private final ObservableValue<Boolean> isStreamRunning;
	private final CheckBox enableCB = new CheckBox("Annotate on trigger");
	private final ChoiceBox<ChannelInfoRecord> channelCB = new ChoiceBox<>();
	private final ChoiceBox<AutoAnnotationManager.Polarity> polarityCB =
			new ChoiceBox<>(FXCollections.observableArrayList(AutoAnnotationManager.Polarity.values()));
	private final TextField levelTF = new TextField("0");
	private final TextField textTF = new TextField("Trigger");
	private final Label errorLabel = new Label();
	private ChannelInfoRecord chosen;

	public TriggerAutoAnnoControl(TriggeringTabPane triggeringTabPane, boolean showControl, boolean allowChannelValueControls,
			boolean allowTextEdit, ChannelManager channelManager, AutoAnnotationManager autoAnnotationManager,
			ObservableValue<Boolean> isStreamRunning, CommonController commonController) {
		this.autoAnnotationManager = autoAnnotationManager;
		this.isStreamRunning = isStreamRunning;

		channelCB.setConverter(new StringConverter<>() {
			@Override
			public String toString(ChannelInfoRecord cir) {
				return cir == null ? "" : cir.getGroup() + " " + cir.getName();
			}

			@Override
			public ChannelInfoRecord fromString(String s) {
				return null;
			}
		});
		fillChannels(channelManager.knownChannels());
		channelManager.addKnownChannelChangeListener(list -> javafx.application.Platform.runLater(() -> fillChannels(list)));
		polarityCB.setValue(AutoAnnotationManager.Polarity.RISING);
		levelTF.setPrefColumnCount(6);
		textTF.setEditable(allowTextEdit);
		errorLabel.setStyle("-fx-text-fill: red;");

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(5);
		grid.setPadding(new Insets(5));
		int row = 0;
		grid.add(enableCB, 0, row++, 2, 1);
		if (allowChannelValueControls) {
			grid.addRow(row++, new Label("Channel"), channelCB);
			grid.addRow(row++, new Label("Direction"), polarityCB);
			grid.addRow(row++, new Label("Level"), levelTF);
		}
		grid.addRow(row++, new Label("Text"), textTF);
		grid.add(errorLabel, 0, row, 2, 1);

		enableCB.selectedProperty().addListener((obs, was, now) -> apply());
		channelCB.valueProperty().addListener((obs, was, now) -> apply());
		polarityCB.valueProperty().addListener((obs, was, now) -> apply());
		levelTF.setOnAction(e -> apply());
		levelTF.focusedProperty().addListener((obs, was, focused) -> { if (!focused) apply(); });
		textTF.setOnAction(e -> apply());

		if (showControl) {
			TitledPane pane = new TitledPane("Auto Annotation", grid);
			pane.setAnimated(false);
			triggeringTabPane.getController().titledPanesVBox.getChildren().add(pane);
		}
	}

	// a new stream brings new channel objects (the list empties first): the choice is kept by group and channel
	private void fillChannels(List<ChannelInfoRecord> channels) {
		if (channelCB.getValue() != null) chosen = channelCB.getValue();
		channelCB.setItems(FXCollections.observableArrayList(channels));
		if (chosen != null) channels.stream().filter(cir -> cir.isSameGroupChannel(chosen)).findFirst().ifPresent(channelCB::setValue);
	}

	// hands the settings to the manager; a level that is not a number leaves it switched off
	private void apply() {
		errorLabel.setText("");
		double level;
		try {
			level = Double.parseDouble(levelTF.getText().trim());
		} catch (NumberFormatException e) {
			errorLabel.setText("The level must be a number");
			autoAnnotationManager.setEnabled(false);
			return;
		}
		autoAnnotationManager.configure(channelCB.getValue(), level, polarityCB.getValue(), textTF.getText().trim());
		autoAnnotationManager.setEnabled(enableCB.isSelected() && channelCB.getValue() != null);
	}

	public boolean getIsStreaming() {
		Boolean running = isStreamRunning.getValue();
		return running != null && running;
	}
}
