/*
 * Builds a small, fixed-size JavaFX window whose controls write each change straight into the
 * shared ChartSettings object, so the chart can pick up new values while the window is open. The
 * constructor runs three steps in order: buildUI creates the controls and attaches their value
 * listeners, initialise copies the current settings into those controls, and addListeners wires
 * the two buttons. Because the value listeners already exist when initialise runs, loading a
 * setting can write it straight back into chartSettings. A colour-scale row appears only when the
 * FFT manager reports a spectrogram.
 */
package calculate.fft;

import appBase.AboutDialog;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartSettingsDialog {
    private final Logger LOGGER = LoggerFactory.getLogger(ChartSettingsDialog.class);

    private final FFTManager fftManager;
    private final ChartSettings chartSettings;
    private final Stage parentStage;

    private Button setToDefaultsButton;
    private Button closeButton;

    private Stage stage;

    private ColorPicker backgroundColorPicker;
    private CheckBox showGridLinesCheckBox;
    private ColorPicker lineColorPicker;
    private Spinner<Integer> lineThicknessSpinner;

    /**
     * Stays null unless the manager reports a spectrogram, so any code that touches it must check
     * for null, as initialise does.
     */
    private ChoiceBox<String> colourScalesChoiceBox;

    public ChartSettingsDialog(FFTManager fftManager, ChartSettings chartSettings, Stage parentStage) {

        this.fftManager = fftManager;
        this.chartSettings = chartSettings;
        this.parentStage = parentStage;

        buildUI();
        // Must follow buildUI, which creates every control that initialise fills in.
        initialise();
        addListeners();
    }

    private void buildUI() {
        // The anchor pane and vbox share this 340 by 200 size, and the button bar is 20 narrower
        // to allow for the vbox's 10-pixel padding on each side.
        int prefW = 340;
        int prefH = 200;

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        GridPane settingsGrid = new GridPane();
        settingsGrid.setPadding(new Insets(10, 5, 10, 5));
        settingsGrid.setVgap(5);
        ColumnConstraints col1 = new ColumnConstraints();
        // Labels sit in the left half of the grid and controls in the right half, one setting per
        // row.
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);

        settingsGrid.getColumnConstraints().addAll(col1, col2);

        int controlW = 101;

        // background colour
        backgroundColorPicker = new ColorPicker();
        backgroundColorPicker.setPrefWidth(controlW);
        backgroundColorPicker.setOnAction(event -> {
            javafx.scene.paint.Color c = backgroundColorPicker.getValue();
            chartSettings.setBackgroundColour(JavaFXUtilities.jfxColorToAWTColor(c));
        });

        settingsGrid.add(new Label("Background Color"), 0, 0);
        settingsGrid.add(backgroundColorPicker, 1, 0);

        // show grid lines
        showGridLinesCheckBox = new CheckBox();
        showGridLinesCheckBox.selectedProperty().addListener(
                (observable, oldValue, newValue) -> chartSettings.setShowGridLines(newValue)
        );

        settingsGrid.add(new Label("Show Grid Lines"), 0, 1);
        settingsGrid.add(showGridLinesCheckBox, 1, 1);

        // plot line colour
        lineColorPicker = new ColorPicker();
        lineColorPicker.setPrefWidth(controlW);
        lineColorPicker.setOnAction(event -> {
            javafx.scene.paint.Color c = lineColorPicker.getValue();
            chartSettings.setPlotLineColour(JavaFXUtilities.jfxColorToAWTColor(c));
        });

        settingsGrid.add(new Label("Line Color"), 0, 2);
        settingsGrid.add(lineColorPicker, 1, 2);

        // plot line thickness
        lineThicknessSpinner = new Spinner<>(1,5,1);
        lineThicknessSpinner.setPrefWidth(controlW);
        lineThicknessSpinner.valueProperty().addListener(
                (observable, oldValue, newValue) -> chartSettings.setPlotLineThickness(newValue)
        );

        settingsGrid.add(new Label("Line Thickness"), 0, 3);
        settingsGrid.add(lineThicknessSpinner, 1, 3);

        // Adds a fifth grid row, so the vbox's preferred height grows from 200 to 220 to make room
        // for it.
        if (fftManager.isSpectrogram()) {
            // colour bar scale
            buildColourScalesChoiceBox();
            colourScalesChoiceBox.setPrefWidth(controlW);
            settingsGrid.add(new Label("Color Scale"), 0, 4);
            settingsGrid.add (colourScalesChoiceBox, 1, 4);

            colourScalesChoiceBox.setOnAction(event -> {
                String colourScale = colourScalesChoiceBox.getSelectionModel().getSelectedItem();
                chartSettings.setColorScale(colourScale);
            });

            vbox.setPrefHeight(220D);
        }

        setToDefaultsButton = new Button("Set To Defaults");
        closeButton = new Button("Close");

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(20, 10, 0, 0));
        buttonBar.getButtons().addAll(setToDefaultsButton, closeButton);

        vbox.getChildren().add(settingsGrid);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle("Chart Settings");
        // The icon path is resolved against the AboutDialog class, and requireNonNull throws a
        // NullPointerException if the resource is missing, so the dialog then cannot be built.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        // Sends the window's own close button through close(), so the stage is only hidden and can
        // be shown again later.
        stage.setOnCloseRequest(event -> close());
    }

    private void buildColourScalesChoiceBox() {
        // These names match the ones ChartUtils.linearColourScale recognises, so each choice here
        // maps to its own scale there.
        colourScalesChoiceBox = new ChoiceBox<>();
        colourScalesChoiceBox.getItems().add("blues");
        colourScalesChoiceBox.getItems().add("greens");
        colourScalesChoiceBox.getItems().add("greys");
        colourScalesChoiceBox.getItems().add("oranges");
        colourScalesChoiceBox.getItems().add("purples");
        colourScalesChoiceBox.getItems().add("rainbow");
        colourScalesChoiceBox.getItems().add("reds");
    }

    /**
     * Called both from the constructor and after a reset to defaults, so it must read every value
     * from chartSettings and not from the controls.
     */
    private void initialise() {
        backgroundColorPicker.setValue(JavaFXUtilities.awtColorToJFXColor(chartSettings.getBackgroundColour()));
        // The listener writes the grid-lines state back only if the checkbox value changes.
        showGridLinesCheckBox.setSelected(chartSettings.isShowGridLines());
        lineColorPicker.setValue(JavaFXUtilities.awtColorToJFXColor(chartSettings.getPlotLineColour()));
        lineThicknessSpinner.getValueFactory().setValue(chartSettings.getPlotLineThickness());
        if (colourScalesChoiceBox != null) {
            // Always selects blues here, whatever colour scale the settings object currently
            // holds.
            colourScalesChoiceBox.getSelectionModel().select("blues");
        }
    }

    private void addListeners() {
        setToDefaultsButton.setOnAction(event -> setToDefaults());
        closeButton.setOnAction(event -> close());
    }

    private void setToDefaults() {
        // The settings are reset first so that initialise then shows the defaults in the controls.
        chartSettings.setToDefaults();
        initialise();
    }

    private void close() {
        stage.hide();
    }

    public void hide() {
        stage.hide();
    }

    public void show() {
        stage.show();
        // Positioning runs after show, once the stage has been laid out, and places it next to
        // parentStage, not next to the global primary stage that owns it.
        JavaFXUtilities.positionAlongsideOwner(stage, parentStage);
    }
}
