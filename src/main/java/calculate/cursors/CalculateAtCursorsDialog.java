package calculate.cursors;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.Globals;

import calculate.ExpressionEditor;

import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import utils.javafx.controls.ChannelSelector;

/**
 * Evaluates an expression over the selected channels at the main chart's cursors A and B; the
 * values follow the cursors. Edit mode (while the expression is changed) stops the updates until
 * Apply.
 */
public class CalculateAtCursorsDialog {

    final ExpressionEditor expressionEditor;
    final ChannelSelector channelSelector;
    private final CursorsCalculator cursorsCalculator;
    final TextField unitsField = new TextField();
    private final Label aTimeLabel = new Label();
    final Label aValueLabel = new Label();
    private final Label bTimeLabel = new Label();
    final Label bValueLabel = new Label();
    private final Button editButton = new Button("Edit");
    private final Button applyButton = new Button("Apply");
    private final Stage stage;
    private boolean editMode = true;

    public CalculateAtCursorsDialog(List<ChannelInfoRecord> channels) {
        channelSelector = new ChannelSelector(channels, true, true, 360, 180);
        expressionEditor = new ExpressionEditor("e.g. ch1 * ch2");
        unitsField.setPromptText("units of the result");
        cursorsCalculator = new CursorsCalculator(this, channelSelector);

        GridPane values = new GridPane();
        values.setHgap(10);
        values.setVgap(4);
        values.addRow(0, new Label(""), new Label("Time"), new Label("Value"));
        values.addRow(1, new Label("Cursor A"), aTimeLabel, aValueLabel);
        values.addRow(2, new Label("Cursor B"), bTimeLabel, bValueLabel);

        Button closeButton = new Button("Close");
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(editButton, applyButton, closeButton);

        VBox vbox = new VBox(8, new TitledPane("Channels", channelSelector.getGridPaneContainer()), expressionEditor.getNode(),
                new VBox(4, new Label("Units"), unitsField), values, buttonBar);
        vbox.setPadding(new Insets(10));

        stage = new Stage();
        stage.setTitle("Calculate at Cursors");
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(new Scene(vbox));
        stage.initOwner(Globals.primaryStage);

        editButton.setOnAction(event -> setEditMode(true));
        applyButton.setOnAction(event -> apply());
        closeButton.setOnAction(event -> stage.close());
        setEditMode(true);
    }

    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        expressionEditor.setEditable(editMode);
        unitsField.setEditable(editMode);
        editButton.setDisable(editMode);
        applyButton.setDisable(!editMode);
    }

    /** Builds the expression over the selected channels and shows its values at the cursors. */
    void apply() {
        if (!channelSelector.isChannelSelected() || expressionEditor.getExpression().isEmpty()) {
            return;
        }
        // An expression that does not build is reported and stays open for editing.
        if (!cursorsCalculator.updateExpressionAndSelectedChannels()) {
            return;
        }
        setEditMode(false);
        cursorsCalculator.updateCursorValues();
    }

    public void show() {
        stage.show();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String expressionChannelBaseUnits() {
        return unitsField.getText() == null ? "" : unitsField.getText().trim();
    }

    public void updateCursorTimesValues(String aTime, String aValue, String bTime, String bValue) {
        aTimeLabel.setText(aTime);
        aValueLabel.setText(aValue);
        bTimeLabel.setText(bTime);
        bValueLabel.setText(bValue);
    }
}
