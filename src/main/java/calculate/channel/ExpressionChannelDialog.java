package calculate.channel;

import Channels.ChannelInfoRecord;

import application.Globals;

import calculate.CalculateDependentChannel;
import calculate.DataFilesReader;
import calculate.ExpressionEditor;

import com.elsano.qc.channelFunctions.DependentChannel;
import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.channelFunctions.SynChExpression;

import csvUtils.importer.user.UserChannelHandler;

import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import utils.javafx.controls.ChannelSelector;

/**
 * Calculate, Expression Channel: a new custom channel of the open recording whose values are an
 * expression over selected channels (named by their keys), evaluated at each record of the first
 * selected channel.
 */
public class ExpressionChannelDialog {

    private final ChannelSelector channelSelector;
    private final ExpressionEditor expressionEditor = new ExpressionEditor("e.g. vdd * idd");
    private final TextField groupField = new TextField("expression");
    private final TextField nameField = new TextField();
    private final TextField unitsField = new TextField();
    private final Label statusLabel = new Label();
    private final Button addButton = new Button("Add Channel");
    private final Stage stage = new Stage();

    public ExpressionChannelDialog(List<ChannelInfoRecord> channels) {
        channelSelector = new ChannelSelector(channels, true, true, 360, 180);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.addRow(0, new Label("Group"), groupField);
        grid.addRow(1, new Label("Name"), nameField);
        grid.addRow(2, new Label("Units"), unitsField);
        Button closeButton = new Button("Close");
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(addButton, closeButton);
        VBox vbox = new VBox(8, new TitledPane("Channels", channelSelector.getGridPaneContainer()), expressionEditor.getNode(), grid,
                statusLabel, buttonBar);
        vbox.setPadding(new Insets(10));
        addButton.setOnAction(event -> add());
        closeButton.setOnAction(event -> stage.close());
        stage.setTitle("Expression Channel");
        stage.setScene(new Scene(vbox));
        stage.initOwner(Globals.primaryStage);
    }

    public void show() {
        stage.show();
    }

    private void add() {
        String group = groupField.getText().trim();
        String name = nameField.getText().trim();
        String units = unitsField.getText().trim();
        String expression = expressionEditor.getExpression();
        List<ChannelInfoRecord> selected = channelSelector.selectedChannelInfoRecords();
        List<String> keys = channelSelector.selectedKeys();
        addButton.setDisable(true);
        statusLabel.setText("Calculating...");
        Thread thread = new Thread(() -> {
            String outcome;
            try {
                outcome = addChannel(group, name, units, expression, selected, keys, new DataFilesReader(selected));
            } catch (RuntimeException e) {
                outcome = "Error: " + e.getMessage();
            }
            String result = outcome;
            Platform.runLater(() -> {
                statusLabel.setText(result.equals("OK") ? "Added " + name + " ~ " + group : result);
                addButton.setDisable(false);
            });
        }, "Expression channel");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Creates the custom channel and logs the expression's value at each record. Returns "OK" or
     * the reason for the failure.
     */
    static String addChannel(String group, String name, String units, String expression, List<ChannelInfoRecord> channels,
                             List<String> keys, DataFilesReader reader) {
        if (channels.isEmpty() || expression.isEmpty() || group.isEmpty() || name.isEmpty()) {
            return "Select channels and give the expression, group and name";
        }
        List<CalculateDependentChannel> dependentChannels = new ArrayList<>();
        String remapped = expression;
        for (int i = 0; i < channels.size(); i++) {
            ChannelInfoRecord cir = channels.get(i);
            CalculateDependentChannel dependent = new CalculateDependentChannel(cir.getGroup(), cir.getChannel(), cir.getUnits(), reader);
            dependentChannels.add(dependent);
            // whole-word replacement of the key by the name the expression evaluator expects
            remapped = remapped.replaceAll("\\b" + java.util.regex.Pattern.quote(keys.get(i)) + "\\b", "ch" + i);
        }
        SynChExpression synChExpression = new SynChExpression(ExpEvaluatorType.JANINO, remapped,
                dependentChannels.toArray(new DependentChannel[0]));
        synChExpression.setApplyUnitMultipliers(true);
        if (!synChExpression.build()) {
            return "Invalid expression: " + synChExpression.getErrorMsg();
        }
        UserChannelHandler handler = new UserChannelHandler(group, name, units, true);
        if (!handler.createChannel()) {
            return handler.getErrorMsg();
        }
        StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
        ChannelInfoRecord newChannel = streamSource.channelInfoRecord(group, name);
        long period_nS = channels.getFirst().getSampleTime_nS();
        long lastRecord = streamSource.getLastRecordNumber();
        for (long recNo = Math.max(0, streamSource.getFirstRecordNumber()); recNo <= lastRecord; recNo++) {
            for (int i = 0; i < dependentChannels.size(); i++) {
                dependentChannels.get(i).setRecordNumber(recNo * period_nS / channels.get(i).getSampleTime_nS());
            }
            double value = synChExpression.evaluate();
            if (Double.isFinite(value) && !streamSource.logValueAt_nS(newChannel, recNo * period_nS, value)) {
                return "Error logging value";
            }
        }
        if (Globals.chartWindowClass != null) Globals.chartWindowClass.refreshCharts();
        return "OK";
    }
}
