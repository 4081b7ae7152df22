package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.await;
import static testsupport.FxTestSupport.runFx;

import Channels.ChannelInfoRecord;

import application.ChartWindow;
import application.ChartWindowController;
import application.Globals;
import application.LiveChartWindowTest;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import application.chartWindow.tabPanes.triggering.TriggeringTable;

import application.chartWindow.tabPanes.controls.MultiRecordingStreamSampling;
import application.chartWindow.tabPanes.controls.MultirateLivePopOver;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;

import deviceUI.Device;

import fixtures.FixtureChannel;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.ConfigManager;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * The live view's pattern and triggering tabs against the QIS stand-in: a pattern runs and stops
 * on the device, trigger settings reach it, and a trigger crossing in the stream adds an
 * annotation.
 */
class LiveTabsTest
{
    private static String ask(VirtualDevice virtualDevice, String query)
    {
        return ExecuteCommand.executeCommand(virtualDevice, query).responseString;
    }

    @Test
    void patternRunsAndStopsAndTriggersReachTheDevice(@TempDir Path dir) throws Exception
    {
        VirtualDevice virtualDevice = LiveChartWindowTest.openDevice();
        ConfigManager.getInstance().getUserConfigManager().setArchiveRoot(dir.toString());
        ChartWindow window = null;
        try
        {
            window = LiveChartWindowTest.openLiveView(virtualDevice);
            ChartWindowController controller = window.getChartWindowController();
            TabManager tabManager = controller.getTabManager();

            // a pattern point is added on the device, run in CYCLE mode from the Run button, then stopped
            PatternsTabPane patterns = tabManager.patternsTabPane();
            PatternsTabPaneUI ui = patterns.getController();
            assertEquals(null, patterns.patternAdd("12V", new PatternEntry("100mS,500mV,0").asCmdString()));
            // an edited point (the table sends DELete, then ADD, and reloads) keeps its place in time
            assertEquals(null, patterns.patternAdd("12V", new PatternEntry("200mS,0mV,0").asCmdString()));
            TableView<PatternEntry> table = patterns.getPatternTables().getPatternTables().get("12V").getTable();
            runFx(() -> {
                patterns.getPatternTables().getPatternTables().get("12V").queryDevice();
                @SuppressWarnings("unchecked")
                TableColumn<PatternEntry, String> mV = (TableColumn<PatternEntry, String>) table.getColumns().get(2);
                mV.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, mV), TableColumn.editCommitEvent(), "700"));
            });
            assertEquals(List.of(100_000L, 200_000L), table.getItems().stream().map(PatternEntry::getTimeUS).toList());
            assertEquals("700", table.getItems().getFirst().getVoltage());
            // COUNT sends the Repeat Count shown
            runFx(() -> ui.patternRepeatCountSpin.getValueFactory().setValue(3));
            assertEquals("3", patterns.literalToCountNumber("COUNT"));
            runFx(() -> ui.patternRepeatModeCB.setValue("CYCLE"));
            await(() -> "65535".equals(ask(virtualDevice, "PATtern:REPeat?")));
            runFx(() -> ui.patternRunPatternBtn.fire());
            assertEquals("RUNNING", ask(virtualDevice, "RUN:PATtern?"));
            runFx(() -> ui.patternStopNowBtn.fire());
            assertEquals("STOPPED", ask(virtualDevice, "RUN:PATtern?"));

            // trigger out and a threshold trigger reach the device
            TriggeringTabPane triggering = tabManager.triggeringTabPane();
            assertTrue(triggering.getController().triggerOutActionCB.getItems().contains("RECORD"));
            runFx(() -> triggering.getController().triggerOutActionCB.setValue("RECORD"));
            await(() -> "RECORD".equals(ask(virtualDevice, "TRIGger:OUT:MODE?")));
            assertTrue(new TriggeringTable(virtualDevice).apply("12V", "RISING", "12"));
            assertEquals("RISING", ask(virtualDevice, "trig:12V:polarity?"));

            // recording tab: pre-trigger and record trigger reach the device; a maximum time of 2 s is set
            RecordingTabPaneUI recording = tabManager.recordingTabPane().controller;
            assertTrue(recording.recordTriggerSelectorCB.getItems().contains("EXT"));
            runFx(() -> {
                recording.preTriggerSpin.getValueFactory().setValue(25);
                recording.recordTriggerSelectorCB.getSelectionModel().select("EXT");
                recording.cbSetMaxRecordingTime.setSelected(true);
                recording.tfRecordingTime.setText("2");
                recording.tfRecordingTime.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            });
            await(() -> "25".equals(ask(virtualDevice, "record:trigger:pre?")) && "EXT".equals(ask(virtualDevice, "record:trigger:MODE?")));

            // the maximum time stops a recording by itself
            runFx(() -> controller.getStreamControlProperties().onToggleRecording(true, true));
            await(() -> controller.getIsStreamRunningProperty().get());
            await(() -> !controller.getIsStreamRunningProperty().get());

            // auto-annotation, chosen in the triggering tab before the next recording: the 5V sine (the
            // slower group, 10 mS or 100 mS) crossing 5.03 V upwards just after 0.1 s adds an annotation
            // there (at chart record 110 or 200, 1 mS each) while recording
            Globals.annotations.clear();
            GridPane autoAnno = (GridPane) triggering.getController().titledPanesVBox.getChildren().stream()
                    .filter(node -> node instanceof TitledPane pane && pane.getText().equals("Auto Annotation"))
                    .map(node -> ((TitledPane) node).getContent()).findFirst().orElseThrow();
            @SuppressWarnings("unchecked")
            ChoiceBox<ChannelInfoRecord> channel = (ChoiceBox<ChannelInfoRecord>) autoAnno.getChildren().stream().filter(ChoiceBox.class::isInstance).findFirst().orElseThrow();
            TextField level = (TextField) autoAnno.getChildren().stream().filter(TextField.class::isInstance).findFirst().orElseThrow();
            await(() -> !channel.getItems().isEmpty());
            runFx(() -> {
                channel.setValue(channel.getItems().stream().filter(c -> c.getGroup().equals("5V") && c.getName().equals("Voltage")).findFirst().orElseThrow());
                level.setText("5.03");
                level.fireEvent(new ActionEvent());
                ((CheckBox) autoAnno.getChildren().getFirst()).setSelected(true);
            });
            runFx(() -> controller.getStreamControlProperties().onToggleRecording(true, true));
            await(() -> !Globals.annotations.isEmpty());
            long at = Globals.annotations.getFirst().getStartRecordNumber();
            assertTrue(at >= 100 && at <= 200, "annotation at record " + at);
            assertEquals("5V Voltage", channel.getConverter().toString(channel.getValue()));
            await(() -> !controller.getIsStreamRunningProperty().get());

            // a pattern voltage cleared after the point left the device is refused, and the row keeps its voltage
            ask(virtualDevice, "SIGnal:12V:PATtern:CLEAR");
            runFx(() -> {
                @SuppressWarnings("unchecked")
                TableColumn<PatternEntry, String> mV = (TableColumn<PatternEntry, String>) table.getColumns().get(2);
                mV.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, mV), TableColumn.editCommitEvent(), ""));
            });
            assertEquals("700", table.getItems().getFirst().getVoltage());
        }
        finally
        {
            LiveChartWindowTest.close(window, virtualDevice);
        }
    }

    @Test
    void anOutputVoltageSetInTheOutputTabIsWherePatternsStartInThePreview() throws Exception
    {
        VirtualDevice virtualDevice = LiveChartWindowTest.openDevice();
        ChartWindow window = null;
        try
        {
            window = LiveChartWindowTest.openLiveView(virtualDevice);
            TabManager tabManager = window.getChartWindowController().getTabManager();
            OutputTabPane output = (OutputTabPane) tabManager.getTabContents().getFirst();
            PatternDisplay preview = tabManager.patternsTabPane().patternDisplay;
            // the device's channel is "5V"; the patterns tab posts the voltage under "5v"
            runFx(() -> output.getChannelControls().get("5V").setOutputVoltage(4500, false));
            await(() -> preview.getPatternDisplayData("5V").baseVoltage == 4500);
            // a reset's value read back is where they start then
            new Device(virtualDevice).resetToDefaultState();
            await(() -> preview.getPatternDisplayData("5V").baseVoltage == 5000);
        }
        finally
        {
            LiveChartWindowTest.close(window, virtualDevice);
        }
    }

    @Test
    void multirateLivePopOverChangesTheSampleTimeOfAGroup() throws Exception
    {
        VirtualDevice virtualDevice = LiveChartWindowTest.openDevice();
        try
        {
            // two device groups, as SampleTimeState gives them for a multi-rate fixture
            Map<Integer, RecordingStreamSampling> controls = new HashMap<>();
            Map<Integer, List<FixtureChannel>> channels = new HashMap<>();
            for (int group = 0; group < 2; group++)
            {
                controls.put(group, new MultiRecordingStreamSampling(virtualDevice, group));
                channels.put(group, List.of(new FixtureChannel(group == 0 ? "12V" : "5V", "Voltage")));
            }
            AtomicReference<MultirateLivePopOver> popOver = new AtomicReference<>();
            Label sampleTimes = new Label();
            runFx(() -> popOver.set(new MultirateLivePopOver(new Button(), sampleTimes, controls, channels, List.of("Power", "Aux"))));
            assertEquals(2, popOver.get().comboBoxes().size());
            runFx(() -> popOver.get().comboBoxes().get(1).setValue("100mS"));
            assertEquals("100mS", ask(virtualDevice, "stream:avg:1?"));
            assertEquals("1mS", ask(virtualDevice, "stream:avg:0?"));
            // the label beside the button shows the groups' new times
            assertEquals("1mS / 100mS", sampleTimes.getText());
        }
        finally
        {
            virtualDevice.shutdown();
        }
    }
}
