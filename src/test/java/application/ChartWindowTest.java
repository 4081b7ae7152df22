package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.openChartWindow;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import FileIO.IndexedFileSet;
import FileIO.StreamOutFile;

import FileIndex.StreamFileIndexType;

import QChart.FXChart2d;

import annotations.Annotation;

import dataSource.DataStorage;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.ComboBox;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chart window: a recording opens in the recorded view with its channels and timeline, the zoom
 * control changes the span the main chart shows, and annotations appear on the chart.
 */
class ChartWindowTest
{
    private ChartWindow window;

    @BeforeAll
    static void setUp()
    {
        loadedSettings();
        startFx();
    }

    @AfterEach
    void closeWindow() throws Exception
    {
        runFx(() -> {
            if (window != null) window.shutdown();
            Globals.annotations.clear();
        });
    }

    private ChartWindowController open(TreeBaseEntry entry) throws Exception
    {
        window = openChartWindow(entry);
        return window.getChartWindowController();
    }

    // a device view before any device is attached or stream started
    private ChartWindowController openDeviceView() throws Exception
    {
        return open(new TreeDeviceEntry("USB::QTL0000-01-001", "QTL0000-01-001"));
    }

    @Test
    void zoomChangesTheShownSpan() throws Exception
    {
        ChartWindowController controller = openDeviceView();
        assertEquals(Duration.ofMillis(200), controller.getMainChartDuration());

        runFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> zoom = (ComboBox<String>) controller.getZoomControl().getPane().lookup(".combo-box");
            zoom.setValue("2S");
        });
        runFx(() -> { });  // the zoom control hands the value on in a later pulse

        assertEquals(2_000_000_000L, controller.getMainChart2dCanvas().getWindowDuration_nS());
        assertEquals(Duration.ofSeconds(2), controller.getMainChartWindowLocationManager().getWindowDuration());
        assertEquals(Duration.ofSeconds(2), window.shutdown().getMainChartDuration());
        window = null;
    }

    @Test
    void recordingOpensInTheRecordedViewWithItsChannels(@TempDir Path dir) throws Exception
    {
        DataStorage.getInstance().getDataFormatVersion().initialise();
        File rec = new File(dir.toFile(), "rec");
        StreamHeader_V2 header = new StreamHeader_V2(List.of("version=2", "group=0,1000000", "Current,I1,mA", "Voltage,V1,V"));
        IndexedFileSet writer = new IndexedFileSet(rec.getPath() + File.separator, "data", header, 0, StreamFileIndexType.BUFFER, n -> { });
        SourceDataBufferList list = new SourceDataBufferList(header.getDetailsList(0), 0, 1000);
        double[] i1 = new double[1000];
        double[] v1 = new double[1000];
        for (int k = 0; k < 1000; k++)
        {
            i1[k] = k * 0.25;
            v1[k] = k < 500 ? 3.5 : 5.0;
        }
        list.getSourceDataBuffer(0).setData(i1, 0, 1000);
        list.getSourceDataBuffer(1).setData(v1, 0, 1000);
        writer.writeDataList(list);
        writer.closeIndexRecord();
        for (StreamOutFile outFile : writer.getOutFiles()) outFile.closeRW();
        writer.getStreamFileIndex().close();
        QPSFile.fromQPSFile(new File(rec, "rec.qps")).update(Map.of("dsVersion", "2.2", "State", "TEMP"));

        ChartWindowController controller = open(new TreeFileEntry(rec.getPath()));
        runFx(controller::initRHSTabs);

        assertFalse(controller.isLiveConnection());
        assertEquals(rec.getPath(), controller.recordingPath());
        assertEquals(List.of("I1", "V1"), controller.getChannelManager().knownChannels().stream().map(c -> c.getName()).toList());
        assertEquals(999L * 1_000_000L, controller.getTimelineCanvas().getWindowDuration_nS());
        assertEquals(2, controller.getMainChart2dCanvas().getTraceKeys().size());
        assertTrue(controller.getStatsTabPane() != null);
        // Highlight on Hover: the trace under the pointer is drawn thicker
        FXChart2d chart = controller.getMainChart2dCanvas();
        runFx(() -> {
            chart.resize(400, 200);
            chart.setHoverHighlight(true);
        });
        List<Integer> thin = traceRows(chart, 200);
        runFx(() -> chart.fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, 200, thin.getFirst(), 200, thin.getFirst(), MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null)));
        assertTrue(traceRows(chart, 200).size() > thin.size());

        // the Stats Grid's View row covers the records of the view at 345.67-412.34 mS, as the stats panel does
        runFx(() -> {
            controller.getMainChart2dCanvas().setWindow(345_670_000, 66_670_000);
            controller.getStatsGridController().refresh();
        });
        Map<String, quataLio.CellDataBase> view = controller.getStatsGridController().getTableViewMainGrid().getItems().get(1);
        assertEquals(List.of(345.0, 412.0), List.of(view.get("region:start").getValue(), view.get("region:end").getValue()));
    }

    @Test
    void wideZoomOfAnOpenedRecordingGivesEachValueAtItsTime(@TempDir Path dir) throws Exception
    {
        // each value is its record number
        File rec = recordingFromCsv(dir, "Time mS,v power V\n" + IntStream.range(0, 21000).mapToObj(k -> k + "," + k + "\n").collect(Collectors.joining()));
        ChartWindowController controller = open(new TreeFileEntry(rec.getPath()));
        FXChart2d chart = controller.getMainChart2dCanvas();
        testsupport.FxTestSupport.await(() -> !chart.getTraceKeys().isEmpty());  // its first read, at 200 mS

        // the main chart's read at 10S: 10000 records over 2000 points, stripes of four values per five records
        SourceDataBuffer buffer = chart.mainView.read("mainChart", controller.getChannelManager().enabledChannels(), 0, 9999, 2000, false)
                .get(0).getSourceDataBuffer(0);
        assertEquals(5.0, buffer.getZoomLevel());
        double[] values = buffer.getDataDouble();
        for (int i = 0; i < buffer.getValidDataElementLen(); i++)
            assertEquals(i * 5 / 4.0, values[i], 5.0, "value " + i);

        // Show All, 10.5 records a stripe: the trace reaches the chart's right edge
        runFx(() -> chart.resize(400, 200));
        runFx(controller::showAll);
        runFx(controller::refreshCharts);
        runFx(() -> { });  // the read refreshCharts queues
        assertFalse(traceRows(chart, 385).isEmpty());
    }

    // the rows of the chart's column x drawn in a trace colour
    private static List<Integer> traceRows(FXChart2d chart, int x) throws Exception
    {
        WritableImage image = onFx(() -> chart.snapshot(null, null));
        return IntStream.range(0, (int) image.getHeight()).filter(y -> image.getPixelReader().getColor(x, y).getSaturation() > 0.3).boxed().toList();
    }

    @Test
    void annotationAppearsOnTheChart() throws Exception
    {
        ChartWindowController controller = openDeviceView();
        AtomicReference<Annotation> comment = new AtomicReference<>();
        runFx(() -> {
            // a breaker-style annotation added to the global list, and a comment from the Display menu's path
            Globals.annotations.add(new Annotation("Breaker", 10, 10, "tripped"));
            comment.set(controller.addChartAnnotation(Annotation.COMMENT, "look here"));
        });

        assertTrue(controller.getMainChart2dCanvas().shownAnnotations().stream().anyMatch(a -> a.getText().equals("tripped")));
        assertTrue(controller.getMainChart2dCanvas().shownAnnotations().contains(comment.get()));
        assertTrue(controller.getTimelineCanvas().shownAnnotations().contains(comment.get()));
    }

    @Test
    void annotationsStayWithTheirRecording(@TempDir Path dir) throws Exception
    {
        File csv = dir.resolve("r.csv").toFile();
        Files.writeString(csv.toPath(), "Time uS,v s V\n0,1\n1000,2\n2000,3\n");
        File recA = recordingFromCsv(csv, dir.toFile(), "a");
        File recB = recordingFromCsv(csv, dir.toFile(), "b");
        ChartWindowController a = open(new TreeFileEntry(recA.getPath()));
        runFx(() -> a.addChartAnnotation(Annotation.COMMENT, "on a"));
        runFx(window::shutdown);

        open(new TreeFileEntry(recB.getPath()));
        assertTrue(Globals.annotations.isEmpty());
        runFx(window::shutdown);

        open(new TreeFileEntry(recA.getPath()));
        assertEquals(List.of("on a"), Globals.annotations.stream().map(Annotation::getText).toList());
    }

    @Test
    void valuesImportedIntoTheOpenRecordingAreDrawnAtOnce(@TempDir Path dir) throws Exception
    {
        File rec = recordingFromCsv(dir, "Time mS,v power V\n0,1\n1,2\n2,3\n3,4\n4,5\n");
        ChartWindowController controller = open(new TreeFileEntry(rec.getPath()));
        runFx(controller::initRHSTabs);
        File values = dir.resolve("values.csv").toFile();
        Files.writeString(values.toPath(), "Time mS,mark user V,other env V,none user V\n1,5.0,9.0,\n3,7.0,,\nx,8.0,,\n");
        QPSCommandHandler handler = new QPSCommandHandler(null);
        // made in another order than the groups are shown in
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream create channel user mark V no"));
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream create channel env other V no"));
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream create channel user none V no"));
        // the values before a bad line are kept
        assertEquals(List.of("Fail: Error parsing the time value on line number 4", ">"),
                handler.handleCommand("$stream import \"" + values.getPath() + "\""));
        // drawn without a zoom, scroll or reopening; the statistics cover the values present, none where there are none
        testsupport.FxTestSupport.await(() -> controller.getTimelineCanvas().getTraceKeys().contains("user-mark"));
        testsupport.FxTestSupport.await(() -> String.join(" ", LiveChartWindowTest.labelTexts(controller.getStatsTabPane().getContentNode()).toList())
                .matches("(?=.*mark Min 5V )(?=.*none Min --- )(?=.*other Min 9V).*"));
    }
}
