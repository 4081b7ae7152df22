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
import annotations.Annotation;
import dataSource.StreamHeader_V2;
import application.ChartWindow;
import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import calculate.DataFilesReader;
import com.elsano.qc.utils.Range;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.LongStream;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import properties.ConfigManager;

/**
 * File, Export, whole trace to CSV: the CSV written for an open recording imports back with the same values;
 * File, Save Recording and the region saves: the copy and the path that lists it.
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

    /** File > Save Recording (or a region save) of the recording into dir/out; the returned path once the copy is saved. */
    private static File save(File recDir, boolean allRecords, Range range) throws Exception
    {
        File parent = Files.createDirectories(recDir.toPath().resolveSibling("out")).toFile();
        ChartWindow window = openRecording(recDir.getPath());
        CountDownLatch saved = new CountDownLatch(1);
        String path = onFx(() -> new RecordingSaveExport(window.getChartWindowController()).saveIn(parent, allRecords, range, dst -> saved.countDown()));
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
        runFx(() -> {
            ChartWindowController controller = window.getChartWindowController();
            controller.initRHSTabs();
            new RecordingSaveExport(controller).exportAllToCSV();
        });
        runFx(window::shutdown);

        File exported = new File(outDir, "rec_1000uS.csv");
        assertTrue(exported.exists());
        assertArrayEquals(new double[]{1.5, 2.5, 3.5}, values(recordingFromCsv(exported, dir.toFile(), "back"), 0));
    }

    @Test
    void savedRecordingIsListedByItsQpsFile(@TempDir Path dir) throws Exception
    {
        File recDir = recordingFromCsv(dir, "Time uS,v supply V\n0,1.5\n1000,2.5\n2000,3.5\n");

        File saved = save(recDir, true, null);

        // the path File > Save Recording puts on the recent list opens as a recording
        assertTrue(saved.isFile() && QPSFile.endsWithExt(saved), saved::getPath);
        assertArrayEquals(new double[]{1.5, 2.5, 3.5}, values(saved.getParentFile(), 0));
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
        File copy = save(recDir, false, new Range(20, 59)).getParentFile();

        assertArrayEquals(LongStream.rangeClosed(20, 59).asDoubleStream().toArray(), values(copy, 0));
        assertArrayEquals(new double[]{2.5, 3.5, 4.5, 5.5}, values(copy, 1));
        assertEquals(List.of("in"), Annotation.read(copy).stream().map(Annotation::getText).toList());
    }
}
