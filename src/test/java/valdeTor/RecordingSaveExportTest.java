package valdeTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.openRecording;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import Channels.ChannelInfoRecord;
import FileIndex.RecordingMetaData;
import annotations.Annotation;
import dataSource.StreamHeader_V2;
import deviceUI.RecordingProperties;
import externalInterface.cmdparser.QPSCommandHandler;
import application.ChartWindow;
import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.RecentRecordings;
import calculate.DataFilesReader;
import com.elsano.qc.utils.Range;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import properties.ConfigManager;

/**
 * File, Export, whole trace to CSV: the CSV written for an open recording imports back with the same values;
 * File, Save Recording, Save and Open and the region saves: the copy, the path that lists it, the copy opened.
 */
class RecordingSaveExportTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        loadedSettings();
        startFx();
        // the save's progress dialog sits over the main window
        runFx(() -> Globals.primaryStage = new Stage());
    }

    private static double[] values(File recDir, int channel)
    {
        ChannelInfoRecord v = new StreamHeader_V2(recDir.getPath()).getAllDetailsList().get(channel);
        return new DataFilesReader(recDir, List.of(v)).valuesInRange(v.grpCh(), new Range(0, 100)).toDoubleArray();
    }

    /**
     * File > Save Recording (or a region save) of the recording into dir/out; listed gets the returned path as the
     * save starts, onSaved the copy once saved; the returned path once the copy is saved.
     */
    private static File save(File recDir, boolean allRecords, Range range, Consumer<String> listed, Consumer<String> onSaved) throws Exception
    {
        File parent = Files.createDirectories(recDir.toPath().resolveSibling("out")).toFile();
        ChartWindow window = openRecording(recDir.getPath());
        CountDownLatch saved = new CountDownLatch(1);
        String path = onFx(() -> {
            String qps = new RecordingSaveExport(window.getChartWindowController()).saveIn(parent, allRecords, range, onSaved.andThen(dst -> saved.countDown()));
            listed.accept(qps);
            return qps;
        });
        assertTrue(saved.await(20, TimeUnit.SECONDS));
        runFx(window::shutdown);
        return new File(path);
    }

    @Test
    void wholeTraceExportImportsBackTheSame(@TempDir Path dir) throws Exception
    {
        File recDir = recordingFromCsv(dir, "Time uS,v supply V\n0,1.5\n1000,2.5\n2000,3.5\n");
        File outDir = Files.createDirectory(dir.resolve("out")).toFile();
        ConfigManager.getInstance().getAppConfigManager().setDefaultCSVDirectory(outDir.getPath());

        ChartWindow window = openRecording(recDir.getPath());
        // a user channel with its first value at 2 mS
        File values = dir.resolve("values.csv").toFile();
        Files.writeString(values.toPath(), "Time uS,mark user V\n2000,7.0\n");
        QPSCommandHandler handler = new QPSCommandHandler(null);
        handler.handleCommand("$stream create channel user mark V no");
        assertEquals(List.of("OK", ">"), handler.handleCommand("$stream import \"" + values.getPath() + "\""));
        runFx(() -> {
            ChartWindowController controller = window.getChartWindowController();
            controller.initRHSTabs();
            new RecordingSaveExport(controller).exportAllToCSV();
        });
        runFx(window::shutdown);

        File exported = new File(outDir, "rec_1000uS.csv");
        assertTrue(exported.exists());
        // where the user channel has no value yet its cell is empty
        assertEquals("0,1.5,", Files.readAllLines(exported.toPath()).get(1));
        assertArrayEquals(new double[]{1.5, 2.5, 3.5}, values(recordingFromCsv(exported, dir.toFile(), "back"), 0));
    }

    @Test
    void savedRecordingIsListedByItsQpsFile(@TempDir Path dir) throws Exception
    {
        File recDir = recordingFromCsv(dir, "Time uS,v supply V\n0,1.5\n1000,2.5\n2000,3.5\n");
        // File > Recent Recordings of a fresh home
        System.setProperty("user.home", dir.toString());
        Menu recent = new Menu();
        Menu fileMenu = new Menu("File", null, recent);
        RecentRecordings recentRecordings = onFx(() -> new RecentRecordings(recent, true, null));

        // the menu item lists the path at once, while the copy is still being written
        File saved = save(recDir, true, null, path -> {
            recentRecordings.add(path);
            recentRecordings.updateMenu();
        }, dst -> {});

        // the path File > Save Recording puts on the recent list opens as a recording
        assertTrue(saved.isFile() && QPSFile.endsWithExt(saved), saved::getPath);
        assertArrayEquals(new double[]{1.5, 2.5, 3.5}, values(saved.getParentFile(), 0));
        // and is in Recent Recordings when the File menu next opens
        runFx(() -> Event.fireEvent(fileMenu, new Event(Menu.ON_SHOWING)));
        assertEquals(List.of(saved.getAbsolutePath()), recent.getItems().stream().map(MenuItem::getText).toList());
    }

    @Test
    void saveAndOpenOpensTheCopyAsFileOpenDoes(@TempDir Path dir) throws Exception
    {
        File recDir = recordingFromCsv(dir, "Time uS,v supply V\n0,1.5\n1000,2.5\n2000,3.5\n");

        File copy = save(recDir, true, null, path -> {}, RecordingSaveExport.OPEN_COPY).getParentFile();

        assertEquals(copy.getPath(), Globals.selectedArchive.get());
        // File > Open points the stats grid at the recording's own settings file
        assertTrue(new File(copy, "stats-grid.properties").isFile());
    }

    @Test
    void regionSaveKeepsEachGroupsRecordsAndTheAnnotationsInside(@TempDir Path dir) throws Exception
    {
        // a fast group at 1 ms (values 0..99) and a slow one at 10 ms (values 0.5..9.5)
        StringBuilder csv = new StringBuilder("Time uS,f fast V,s slow V\n");
        for (int k = 0; k < 100; k++)
            csv.append(k * 1000).append(',').append(k).append(',').append(k % 10 == 0 ? String.valueOf(k / 10 + 0.5) : "").append('\n');
        File recDir = recordingFromCsv(dir, csv.toString());
        Annotation.write(recDir, List.of(new Annotation(Annotation.COMMENT, 30, 30, "in"), new Annotation(Annotation.COMMENT, 70, 70, "out")));

        // records 20..59 of the fastest group: 20 ms .. 59 ms
        File copy = save(recDir, false, new Range(20, 59), path -> {}, dst -> {}).getParentFile();

        assertArrayEquals(LongStream.rangeClosed(20, 59).asDoubleStream().toArray(), values(copy, 0));
        assertArrayEquals(new double[]{2.5, 3.5, 4.5, 5.5}, values(copy, 1));
        assertEquals(List.of("in"), Annotation.read(copy).stream().map(Annotation::getText).toList());
    }

    @Test
    void lateRegionCopyOpensAtItsFirstRecordWithEachGroupAndItsTimes(@TempDir Path dir) throws Exception
    {
        // 3 s of a fast group at 1 ms and a slow one at 10 ms; the copy keeps 2.5 s .. 2.999 s
        File copy = save(recordingFromCsv(dir, twoRateCsv(3000)), false, new Range(2500, 2999), path -> {}, dst -> {}).getParentFile();
        File outDir = Files.createDirectory(dir.resolve("csv")).toFile();
        ConfigManager.getInstance().getAppConfigManager().setDefaultCSVDirectory(outDir.getPath());

        ChartWindow window = openRecording(copy.getPath());
        ChartWindowController controller = window.getChartWindowController();
        runFx(() -> new RecordingSaveExport(controller).exportAllToCSV());
        long openedAt_nS = controller.getMainChart2dCanvas().getWindowStart_nS();
        runFx(controller::showAll);
        runFx(() -> new RecordingProperties(controller).show());
        List<String> properties = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && "Recording Properties".equals(s.getTitle()))
                .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream()).map(n -> ((Label) n).getText()).toList());
        runFx(window::shutdown);

        // the main chart starts at the copy's first record (opened and after Show All), the timeline (and the report) span the copy with each group
        assertEquals(Duration.ofMillis(2500).toNanos(), openedAt_nS);
        assertEquals(Duration.ofMillis(2500).toNanos(), controller.getMainChart2dCanvas().getWindowStart_nS());
        assertEquals(Duration.ofMillis(2500), controller.getTimelineWindowLocationManager().getMinimumExtent());
        assertEquals(List.of("fast-f", "slow-s"), controller.getTimelineCanvas().getTraceKeys().stream().sorted().toList());
        // the whole-trace CSV gives the copy's times
        assertEquals("2500000,2500.0", Files.readAllLines(new File(outDir, copy.getName() + "_1000uS.csv").toPath()).get(1));
        // Recording Properties counts the copy's own records
        assertEquals("500", properties.get(properties.indexOf("Records") + 1));
    }

    @Test
    void regionPastTheLastRecordIndexesOnlyTheRecordsKept(@TempDir Path dir) throws Exception
    {
        // 100 ms of a fast group at 1 ms and a slow one at 10 ms; the main chart's window runs on to 149 ms
        File copy = save(recordingFromCsv(dir, twoRateCsv(100)), false, new Range(50, 149), path -> {}, dst -> {}).getParentFile();
        assertEquals(List.of("10000: 5 from 5 to 9", "1000: 50 from 50 to 99"), indexed(copy));

        // a region of that copy from before its first record (20 ms .. 79 ms) keeps and indexes 50 ms .. 79 ms
        File copyOfCopy = save(copy, false, new Range(20, 79), path -> {}, dst -> {}).getParentFile();
        assertEquals(List.of("10000: 3 from 5 to 7", "1000: 30 from 50 to 79"), indexed(copyOfCopy));
    }

    private static List<String> indexed(File recDir)
    {
        return Stream.of(recDir.listFiles((d, name) -> name.endsWith(".dat"))).map(RecordingMetaData::new).filter(RecordingMetaData::read)
                .map(rmd -> rmd.deviceSamplePeriod_uS + ": " + rmd.numberRecords + " from " + rmd.firstRecordNumber + " to " + rmd.lastRecordNumber).sorted().toList();
    }

    /** A CSV of records ms: f = its record number every 1 ms, s = 1 every 10 ms. */
    private static String twoRateCsv(int records)
    {
        StringBuilder csv = new StringBuilder("Time uS,f fast V,s slow V\n");
        for (int k = 0; k < records; k++)
            csv.append(k * 1000).append(',').append(k).append(',').append(k % 10 == 0 ? "1" : "").append('\n');
        return csv.toString();
    }
}
