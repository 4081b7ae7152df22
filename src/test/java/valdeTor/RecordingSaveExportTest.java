package valdeTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;
import dataSource.StreamHeader_V2;
import application.ChartWindow;
import application.ChartWindowController;
import application.ChartWindowPersistentData;
import application.TreeFileEntry;
import calculate.DataFilesReader;
import com.elsano.qc.utils.Range;
import csvUtils.importer.recording.csvfile.CSVRecordingImporter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import properties.ConfigManager;

/** File, Export, whole trace to CSV: the CSV written for an open recording imports back with the same values. */
class RecordingSaveExportTest
{
    @BeforeAll
    static void setUp()
    {
        ConfigManager.getInstance().initialiseToUnitTestFiles();
        ConfigManager.getInstance().initialise();
        ConfigManager.getInstance().load();
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
    }

    private static void runFx(Runnable runnable) throws Exception
    {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try
            {
                runnable.run();
            }
            catch (Throwable t)
            {
                failure.set(t);
            }
            latch.countDown();
        });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    private static File importCSV(File csv, File dir, String name)
    {
        CSVRecordingImporter importer = new CSVRecordingImporter();
        File recDir = importer.importFiles(List.of(csv), dir, name);
        assertNotNull(recDir, importer.getErrorMsg());
        return recDir;
    }

    private static double[] values(File recDir)
    {
        ChannelInfoRecord v = new StreamHeader_V2(recDir.getPath()).getAllDetailsList().getFirst();
        return new DataFilesReader(recDir, List.of(v)).valuesInRange(v.grpCh(), new Range(0, 100)).toDoubleArray();
    }

    @Test
    void wholeTraceExportImportsBackTheSame(@TempDir Path dir) throws Exception
    {
        File csv = dir.resolve("in.csv").toFile();
        Files.writeString(csv.toPath(), "Time uS,v supply V\n0,1.5\n1000,2.5\n2000,3.5\n");
        File recDir = importCSV(csv, dir.toFile(), "rec");
        File outDir = Files.createDirectory(dir.resolve("out")).toFile();
        ConfigManager.getInstance().getAppConfigManager().setDefaultCSVDirectory(outDir.getPath());

        AtomicReference<ChartWindow> window = new AtomicReference<>();
        runFx(() -> {
            window.set(new ChartWindow(new TreeFileEntry(recDir.getPath()), new ChartWindowPersistentData()));
            ChartWindowController controller = window.get().getChartWindowController();
            controller.initRHSTabs();
            new RecordingSaveExport(controller).exportAllToCSV();
        });
        runFx(() -> window.get().shutdown());

        File exported = new File(outDir, "rec_1000uS.csv");
        assertTrue(exported.exists());
        assertArrayEquals(new double[]{1.5, 2.5, 3.5}, values(importCSV(exported, dir.toFile(), "back")));
    }
}
