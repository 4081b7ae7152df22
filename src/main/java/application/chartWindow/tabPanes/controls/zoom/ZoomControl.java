/*
 * Builds an editable combo box of durations, placed inside an FXML-loaded anchor pane, for
 * choosing the chart's horizontal window width. Each edit of the editor text is parsed with
 * DurationUtils.fromText, and text that does not parse gets an error style class. Parsable text
 * becomes the box value when the mouse leaves the box. A value change is parsed again and passed
 * to the consumer on the FX thread. refreshCurrentValue reads the supplier and shows its duration,
 * using a shared flag so that this update does not reach the consumer.
 */
package application.chartWindow.tabPanes.controls.zoom;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import location.WindowLocation;

import properties.ConfigManager;

import utils.DurationUtils;
import utils.javafx.QTooltip;

public class ZoomControl {

	private static final List<String> FIXED_VALUES = Arrays.asList("50mS", "100mS", "200mS", "500mS", "1S", "2S",
			"5S" );

	private static final String VALIDATION_ERROR_INPUT_STYLE = "validationErrorInput";
	private static final Logger LOGGER = Logger.getLogger(ZoomControl.class.getName());

	private final ComboBox<String> valueChoice;
	private final AnchorPane pane;
	private final Supplier<Duration> currentDurationSupplier;
	private final Consumer<Duration> selectedDurationConsumer;
	/**
	 * Set only while refreshCurrentValue writes the value, so the value listener skips doApply and
	 * a refresh from the supplier is not sent back to the consumer.
	 */
	private boolean blockValuePropagation = false;

	public ZoomControl(Supplier<Duration> currentDurationSupplier, Consumer<Duration> selectedDurationConsumer) {
		this.currentDurationSupplier = currentDurationSupplier;
		this.selectedDurationConsumer = selectedDurationConsumer;

		URL url = ZoomControlLayout.class
				.getResource("/application/chartWindow/tabPanes/controls/zoom/ZoomControlLayout.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		if (FXMLLoader.getDefaultClassLoader() == null)
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		ZoomControlLayout layout;
		try {
			this.pane = fxmlLoader.load();
			layout = fxmlLoader.getController();
		} catch (IOException e) {
			LOGGER.severe("Failed to get layout for ZoomControl");
			// Throwing here means the final pane field is never left unassigned, and no half-built
			// control is returned.
			throw new IllegalStateException("Failed to get layout for ZoomControl");
		}

		valueChoice = new ComboBox<>();
		valueChoice.getItems().addAll(FIXED_VALUES);
		valueChoice.setEditable(true);
		TextField valueChoiceEditor = valueChoice.getEditor();
		ConfigManager.getInstance().getAppConfigManager().getKeyEventUtils().consumeKeyEvents(valueChoiceEditor);
		// The style is toggled on every text change; the contains check stops the class being
		// added twice when two bad edits come in a row.
		valueChoiceEditor.textProperty().addListener((observable, oldValue, newValue) -> {
			ObservableList<String> styleClass = valueChoice.getStyleClass();
			Duration duration = DurationUtils.fromText(newValue);
			if (duration != null) {
				styleClass.remove(VALIDATION_ERROR_INPUT_STYLE);
			} else if (!styleClass.contains(VALIDATION_ERROR_INPUT_STYLE)) {
				styleClass.add(VALIDATION_ERROR_INPUT_STYLE);
			}
		});
		
		// Set before the value listener is attached, so this initial value is not passed to the
		// consumer.
		valueChoice.setValue("200mS");
		valueChoice.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (!blockValuePropagation) {
				doApply();
			}
		});
		// Typed text is committed only when the pointer leaves the control and only if it parses;
		// bad text stays in the editor with its error style while the value keeps the last good
		// entry.
		valueChoice.addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
			String newValue = valueChoiceEditor.getText();
			Duration duration = DurationUtils.fromText(newValue);
			if (duration != null) {
				valueChoice.setValue(newValue);
			}
		});
		valueChoice.setPrefHeight(25);
		valueChoice.setMaxHeight(25);
		valueChoice.setMinHeight(25);
		valueChoice.setPrefWidth(100);
		valueChoice.setTooltip(new QTooltip("Sets the horizontal zoom of the chart view to the selected duration, maintaining the same center point."));
		layout.spinnerContainer.getChildren().add(valueChoice);
	}

	private void doApply() {
		String rawValue = valueChoice.getValue();
		Duration duration = DurationUtils.fromText(rawValue);
		// A null result means the text did not parse, so nothing is sent to the consumer.
		if (duration == null) {
			return;
		}

		Platform.runLater(() -> {
			// consume the new window size on the fx thread
			selectedDurationConsumer.accept(duration);
		});
	}

	public void refreshCurrentValue(WindowLocation location) {
		Duration duration = currentDurationSupplier.get();
		String value = DurationUtils.toText(duration);

		// Property listeners run synchronously inside setValue, so the flag is already cleared
		// again once the listener has seen it; if the text equals the current value, no change
		// event fires at all.
		blockValuePropagation = true;
		valueChoice.setValue(value);
		blockValuePropagation = false;
	}

	public AnchorPane getPane() {
		return pane;
	}

}
