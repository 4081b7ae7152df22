package valdeTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.openRecording;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import Channels.ChannelInfoRecord;
import dataSource.StreamHeader_V2;
import application.ChartWindow;
import application.ChartWindowController;
import calculate.DataFilesReader;
import com.elsano.qc.utils.Range;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
        loadedSettings();
        startFx();
    }

    private static double[] values(File recDir)
    {
        ChannelInfoRecord v = new StreamHeader_V2(recDir.getPath()).getAllDetailsList().getFirst();
        return new DataFilesReader(recDir, List.of(v)).valuesInRange(v.grpCh(), new Range(0, 100)).toDoubleArray();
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
        assertArrayEquals(new double[]{1.5, 2.5, 3.5}, values(recordingFromCsv(exported, dir.toFile(), "back")));
    }
}
