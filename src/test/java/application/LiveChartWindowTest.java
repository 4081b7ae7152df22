package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.await;
import static testsupport.FxTestSupport.openRecording;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import IOCommand.CmdStruct;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.base.TabManager;

import breaker.model.support.BreakerSupport;

import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferListErrorCode;

import deviceUI.ChartMode;
import deviceUI.Device;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeView;

import norroRen.DataPollEntry;
import norroRen.DeviceUIController;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.ConfigManager;

import qis.StandInQis;

import utils.CommonFiles;

import valdeTor.ValdeTor;

import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * A device's live view against the QIS stand-in, opened the way qpsMainController.openDeviceView
 * does: it gets its tabs, and an output mode picked in the Output tab reaches the device.
 */
public class LiveChartWindowTest
{
    // the label texts under a node, also inside titled and scroll panes (whose content is no child until skinned)
    static Stream<String> labelTexts(Node node)
    {
        Stream<Node> inner = node instanceof TitledPane t ? Stream.of(t.getContent())
                : node instanceof ScrollPane p ? Stream.of(p.getContent())
                : node instanceof Parent p ? p.getChildrenUnmodifiable().stream() : Stream.empty();
        return Stream.concat(node instanceof Label l ? Stream.of(l.getText()) : Stream.empty(),
                inner.filter(Objects::nonNull).flatMap(LiveChartWindowTest::labelTexts));
    }

    // a channel control's voltage and limit as shown
    static List<Object> spinnerValues(TitledPane channelControl)
    {
        return ((Parent) channelControl.getContent()).getChildrenUnmodifiable().stream()
                .filter(node -> node instanceof Spinner).map(node -> (Object) ((Spinner<?>) node).getValue()).toList();
    }

    /** Opens a device's live view the way qpsMainController.openDeviceView does. */
    public static ChartWindow openLiveView(VirtualDevice virtualDevice) throws Exception
    {
        // the main controller's device, as openDeviceView sets it (the recording tab reads its configuration)
        qpsMainController mainController = new qpsMainController();
        Device device = new Device(virtualDevice);
        device.getDeviceConfiguration().build(device.addPower());
        Field deviceField = qpsMainController.class.getDeclaredField("device");
        deviceField.setAccessible(true);
        deviceField.set(mainController, device);
        mainController.setArchiveConfig(device.getInitialConfig());
        Globals.qpsMainController = mainController;
        Platform.setImplicitExit(false);

        AtomicReference<ChartWindow> window = new AtomicReference<>();
        runFx(() -> {
            String raw = virtualDevice.getDeviceConnection().getRawDeviceName();
            window.set(new ChartWindow(new TreeDeviceEntry(raw, raw.substring(raw.indexOf("::") + 2)), new ChartWindowPersistentData()));
            ChartWindowController controller = window.get().getChartWindowController();
            controller.setVirtualDevice(virtualDevice);
            virtualDevice.layoutChartWindowTabs(controller);
            controller.initRHSTabs();
        });
        return window.get();
    }

    public static VirtualDevice openDevice() throws Exception
    {
        return new VirtualDevice(StandInQis.DEVICE, new DeviceUIController(StandInQis.server()),
                CommonFiles.getApplicationDeviceConfigPath(), "QTL1999.xml", ChartMode.LiveIdle);
    }

    /** The power analysis module, built from the definition it reports as the main controller builds it. */
    static VirtualDevice openPam() throws Exception
    {
        String pam = "TCP::QTL1998-01-001";
        CmdStruct definition = new CmdStruct(pam + " config:supports?");
        StandInQis.server().executeCommand(definition);
        return new VirtualDevice(pam, new DeviceUIController(StandInQis.server()),
                String.join("", definition.response.subList(0, definition.response.size() - 1)), ChartMode.LiveIdle);
    }

    public static void close(ChartWindow window, VirtualDevice virtualDevice) throws Exception
    {
        runFx(() -> { if (window != null) window.shutdown(); });
        virtualDevice.shutdown();
        Globals.qpsMainController = null;
    }

    @Test
    void liveViewOpensWithItsTabsAndOutputModeReachesTheDevice() throws Exception
    {
        VirtualDevice virtualDevice = openDevice();
        ChartWindow window = null;
        try
        {
            window = openLiveView(virtualDevice);
            TabManager tabManager = window.getChartWindowController().getTabManager();
            assertEquals(List.of("Output", "Recording", "Patterns", "Triggering", "Breaker"),
                    tabManager.getTabPane(TabManager.TabLocation.LEFT).getTabs().stream().map(Tab::getText).toList());
            assertEquals(List.of("Statistics"),
                    tabManager.getTabPane(TabManager.TabLocation.RIGHT).getTabs().stream().map(Tab::getText).toList());
            // a tab's context menu moves it to the other side; Reset Tab Positions puts it back
            runFx(() -> tabManager.getTab(tabManager.recordingTabPane()).getContextMenu().getItems().getFirst().fire());
            assertEquals(List.of("Statistics", "Recording"),
                    tabManager.getTabPane(TabManager.TabLocation.RIGHT).getTabs().stream().map(Tab::getText).toList());
            runFx(tabManager::resetTabPositions);
            assertEquals("Recording", tabManager.getTabPane(TabManager.TabLocation.LEFT).getTabs().get(1).getText());

            OutputTabPane output = (OutputTabPane) tabManager.getTabContents().getFirst();
            ChoiceBox<String> outputMode = output.getMasterPowerControl().getOutputModeChoiceBoxControl().getChoiceBox();
            // the control shows the device's mode first, then takes the user's pick to the device
            await(() -> outputMode.getValue() != null);
            String other = outputMode.getValue().equalsIgnoreCase("5V") ? "3V3" : "5V";
            // the hidden channel's output changed meanwhile (as Zero Outputs does for every channel)
            ExecuteCommand.executeCommand(virtualDevice, "sig:" + other + ":volt 1200");
            TreeView<?> recordChannels = (TreeView<?>) tabManager.recordingTabPane().getRecordEnableControl().getTitledPane().getContent();
            AtomicReference<List<Object>> recordTree = new AtomicReference<>();
            runFx(() -> {
                outputMode.setValue(other);
                recordTree.set(recordChannels.getRoot().getChildren().stream().map(item -> (Object) item.getValue()).toList());
            });
            await(() -> other.equalsIgnoreCase(ExecuteCommand.executeCommand(virtualDevice, "CONFig:OUTput:MODE?").responseString));
            // the mode shows its channel's control in place of the other one, with the device's voltage,
            // and the recording tab's channels follow the mode just chosen
            assertTrue(output.getChannelControls().get(other.toUpperCase()).isVisible());
            assertEquals(1200, spinnerValues(output.getChannelControls().get(other.toUpperCase())).getFirst());
            assertEquals(List.of("12V", other.toUpperCase()), recordTree.get());
            // 3V3 is streamed in the group of its physical channel, 5V: its tick is that group's
            CheckBoxTreeItem<?> switched = (CheckBoxTreeItem<?>) recordChannels.getRoot().getChildren().get(1);
            runFx(() -> switched.setSelected(false));
            assertFalse(tabManager.recordingTabPane().getRecordEnableControl().isChannelEnabled("5V"));
            runFx(() -> switched.setSelected(true));

            // a channel's voltage reaches the device and reads back
            runFx(() -> output.getChannelControls().get("12V").setOutputVoltage(11000, false));
            await(() -> "11000".equals(ExecuteCommand.executeCommand(virtualDevice, "sig:12V:volt?").responseString));
            // and so does its limit, which caps the voltage
            runFx(() -> output.getChannelControls().get("12V").getOutputLimitSpinner().setValue(10000));
            await(() -> "10000".equals(ExecuteCommand.executeCommand(virtualDevice, "CONFig:OUTput:LIMit:12V:VOLTage?").responseString)
                    && "10000".equals(ExecuteCommand.executeCommand(virtualDevice, "sig:12V:volt?").responseString));

            // a group's sample time set in the sample times popover reaches the device
            ChartWindowController controller = window.getChartWindowController();
            runFx(() -> controller.getMultiratePopOver().comboBoxes().get(1).setValue("100mS"));
            assertEquals("100mS", ExecuteCommand.executeCommand(virtualDevice, "stream:avg:1?").responseString);

            // Device > Default State (the controls' one-off background reads, long done in use, held back):
            // the channel controls show the device's reset values
            virtualDevice.getDeviceConnection().getDeviceDataPoll().setPollEnable(false);
            new Device(virtualDevice).resetToDefaultState();
            await(() -> spinnerValues(output.getChannelControls().get("12V")).equals(List.of(12000, 14000)));
            // and its output mode, with that channel's control and record channels, and its sample times
            String mode = ExecuteCommand.executeCommand(virtualDevice, "CONFig:OUTput:MODE?").responseString.toUpperCase();
            await(() -> mode.equalsIgnoreCase(outputMode.getValue()) && output.getChannelControls().get(mode).isVisible()
                    && "1mS / 10mS".equals(controller.getSampleTimeLabel().getText()));
            assertEquals(List.of("12V", mode), recordChannels.getRoot().getChildren().stream().map(item -> (Object) item.getValue()).toList());
            assertEquals("10mS", controller.getMultiratePopOver().comboBoxes().get(1).getValue());

            // Zero Outputs reaches every channel while the poll thread is busy (here for a second)
            DataPollEntry busy = new DataPollEntry();
            busy.setDataPoll(commandInterface -> { try { Thread.sleep(1000); } catch (InterruptedException e) { } });
            virtualDevice.getDeviceConnection().getDeviceDataPoll().addAsInteractive(busy);
            Button zero = (Button) output.getMasterPowerControl().getTitledPane().getContent().lookupAll(".button").stream()
                    .filter(node -> ((Button) node).getText().startsWith("Zero")).findFirst().orElseThrow();
            runFx(zero::fire);
            await(() -> Stream.of("12V", "5V", "3V3")
                    .allMatch(channel -> "0".equals(ExecuteCommand.executeCommand(virtualDevice, "sig:" + channel + ":volt?").responseString)));
        }
        finally
        {
            close(window, virtualDevice);
        }
    }

    @Test
    void pamRecordingTabOffersOnePowerChannelPerPhysicalChannel() throws Exception
    {
        VirtualDevice pam = openPam();
        ChartWindow window = null;
        try
        {
            window = openLiveView(pam);
            // each physical channel has a current and a voltage fixture channel, but one power entry
            assertEquals(List.of("12V Power", "5V Power"), window.getChartWindowController().getTabManager().recordingTabPane()
                    .getSyntheticChannelsControl().getEntries().stream().map(entry -> entry.name).toList());
        }
        finally
        {
            close(window, pam);
        }
    }

    @Test
    void recordingTabShowsTheSyntheticChannelsTheRecordingWasMadeWith(@TempDir Path dir) throws Exception
    {
        startFx();
        File recDir = recordingFromCsv(dir, "Time uS,12V Voltage V\n0,12\n1000,12.5\n");
        Files.writeString(recDir.toPath().resolve("recordingConfiguration.xml"),
                "<RecordingConfiguration><SyntheticChannel name=\"12V Power\" expression=\"12V_V * 12V_I\" units=\"W\" enabled=\"true\"/></RecordingConfiguration>");
        // opened as qpsMainController.openRecordingView opens it: the tabs are laid out for its directory
        qpsMainController mainController = new qpsMainController();
        Field recordingDirectory = qpsMainController.class.getDeclaredField("recordingDirectory");
        recordingDirectory.setAccessible(true);
        recordingDirectory.set(mainController, recDir.getPath());
        Globals.qpsMainController = mainController;
        ChartWindow window = openRecording(recDir.getPath());
        try
        {
            runFx(() -> window.getChartWindowController().initRHSTabs());
            assertTrue(labelTexts(window.getChartWindowController().getTabManager().recordingTabPane().getContentNode())
                    .anyMatch("Synthetic channels recorded: 1"::equals));
        }
        finally
        {
            runFx(window::shutdown);
            Globals.qpsMainController = null;
        }
    }

    @Test
    void breakerMeasureViewStreamsTheBreakersMeasurements() throws Exception
    {
        // a breaker-only device with measurements, opened as openDeviceView opens it
        VirtualDevice breaker = new BreakerMeasureDevice("TCP::QTL2999-01-001", new DeviceUIController(StandInQis.server()),
                ChartMode.LiveIdle, BreakerSupport.ofBreakerOnlyDevice("QTL2999.xml"));
        ChartWindow window = null;
        try
        {
            window = openLiveView(breaker);
            ChartWindowController controller = window.getChartWindowController();
            runFx(() -> controller.getRecordButton().fire());
            // the stream is the breaker's measurements, one record each 200 ms
            await(() -> controller.getMainChart2dCanvas().getTraceKeys().containsAll(List.of("Breaker-12V Voltage", "Breaker-Self Voltage"))
                    && controller.lastRecordNumber() > 5);
            runFx(() -> controller.getRecordButton().fire());
            await(() -> !controller.getIsStreamRunningProperty().get());
        }
        finally
        {
            close(window, breaker);
        }
    }

    @Test
    void recordStreamsIntoTheChartAndTheRecordingOpensAgain(@TempDir Path dir) throws Exception
    {
        VirtualDevice virtualDevice = openDevice();
        ConfigManager.getInstance().getUserConfigManager().setArchiveRoot(dir.toString());
        ChartWindow window = null;
        try
        {
            window = openLiveView(virtualDevice);
            ChartWindowController controller = window.getChartWindowController();
            // before Record there is no recording to report on
            assertEquals(List.of("Fail: No recording open", ">"),
                    new QPSCommandHandler(null).handleCommand("$report generate \"" + dir.resolve("report") + "\""));
            // the 5V channel unticked in the recording tab is left out of the stream's view
            TreeView<?> recordChannels = (TreeView<?>) controller.getTabManager().recordingTabPane().getRecordEnableControl().getTitledPane().getContent();
            runFx(() -> recordChannels.getRoot().getChildren().stream().filter(item -> "5V".equals(item.getValue()))
                    .forEach(item -> ((CheckBoxTreeItem<?>) item).setSelected(false)));
            runFx(() -> controller.getRecordButton().fire());
            await(() -> !controller.getMainChart2dCanvas().getTraceKeys().isEmpty() && controller.lastRecordNumber() > 500);
            assertTrue(controller.getTimelineCanvas().getTraceKeys().contains("12V-Voltage"));
            assertTrue(controller.getTimelineCanvas().getTraceKeys().stream().noneMatch(key -> key.startsWith("5V-")));
            // the statistics tab shows the figures of the shown range (the 12 V sine: 11.5 V to 12.5 V)
            await(() -> labelTexts(controller.getStatsTabPane().getContentNode()).anyMatch(text -> text.matches("1[12](\\.\\d+)?V")));
            runFx(() -> controller.getRecordButton().fire());
            await(() -> !controller.getIsStreamRunningProperty().get());
            // after the stop the timeline reaches the last record written
            assertEquals(controller.lastRecordNumber() * controller.getTimelineCanvas().getSamplePeriod_nS(), controller.getTimelineCanvas().getWindowDuration_nS());
            String path = controller.recordingPath();
            // the unticked 5V group is not written: its index holds no records
            assertTrue(Files.readAllLines(Path.of(path, "data101.dat")).contains("numberRecords=0"));
            // the stream's file writes are timed for the performance window
            assertTrue(controller.getWriteStats().getCount() > 0);
            assertTrue(ExecuteCommand.executeCommand(virtualDevice, "stream?").responseString.startsWith("Stopped"));

            // a second recording is shown from its own data, past the end of the first; with only the
            // slower 5V group ticked, the main chart draws it
            runFx(() -> recordChannels.getRoot().getChildren().forEach(item -> ((CheckBoxTreeItem<?>) item).setSelected("5V".equals(item.getValue()))));
            long firstLast = controller.lastRecordNumber();
            Thread.sleep(1000); // a recording's folder is named by its second: the second one gets its own
            runFx(() -> controller.getRecordButton().fire());
            await(() -> controller.lastRecordNumber() > firstLast + 1000);
            await(() -> controller.getMainChart2dCanvas().getTraceKeys().contains("5V-Voltage"));
            GroupedSourceDataBufferLists second = controller.readStats(controller.getChannelManager().enabledChannels(), firstLast + 500, firstLast + 900);
            assertTrue(second != null && second.errorCode == SourceDataBufferListErrorCode.Ok && ((BufferDataStatsFull) second.getGroupedList().getFirst().bufferList.getFirst().bufferDataStats).getCount() > 0);
            runFx(() -> controller.getRecordButton().fire());
            await(() -> !controller.getIsStreamRunningProperty().get());

            // opening the live view's own recording (as the connection screen lists it) keeps its files
            String current = controller.recordingPath();
            runFx(() -> ValdeTor.openRecording(current, null));
            Thread.sleep(500); // deletions run in the background
            assertTrue(new File(current, "data000.dat").isFile());

            // the recording opens in the recorded view with the streamed channels
            ChartWindow recorded = openRecording(path);
            ChartWindowController recordedController = recorded.getChartWindowController();
            assertTrue(recordedController.lastRecordNumber() > 500);
            assertTrue(recordedController.getTimelineCanvas().getTraceKeys().contains("12V-Voltage"));
            assertTrue(recordedController.getChannelManager().knownChannels().stream().noneMatch(cir -> cir.getGroup().equals("5V")));
            runFx(recorded::shutdown);
        }
        finally
        {
            close(window, virtualDevice);
        }
    }
}
