package valdeTor.dsconverter.batchconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.settings;
import static testsupport.FxTestSupport.startFx;

import FileIndex.RecordingMetaData;

import dataSource.DataStorage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The recordings converter converts each recording of a folder, narrowing its data types. */
class BatchDataStorageConverterDialogTest {

    @BeforeAll
    static void setUp() {
        settings();
        startFx();
        DataStorage.getInstance().getDataFormatVersion().initialise();
    }

    @Test
    void convertsEachRecordingOfAFolder(@TempDir Path dir) throws Exception {
        File recordings = dir.resolve("recordings").toFile();
        recordings.mkdirs();
        for (String name : List.of("one", "two")) {
            File csv = dir.resolve(name + ".csv").toFile();
            Files.writeString(csv.toPath(), "Time mS,v power V\n0,1\n1,2\n2,3\n3,4\n");
            recordingFromCsv(csv, recordings, name);
        }
        File out = dir.resolve("out").toFile();
        out.mkdirs();
        BatchDataStorageConverterDialog dialog = onFx(() -> {
            BatchDataStorageConverterDialog d = new BatchDataStorageConverterDialog();
            d.sourceList.getItems().addAll(BatchDataStorageConverterDialog.recordingsIn(recordings));
            d.destinationField.setText(out.getPath());
            d.convert();
            return d;
        });
        String results = "";
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(50);
            results = onFx(dialog.resultsArea::getText);
        }
        assertEquals(2, results.lines().filter(line -> line.startsWith("Converted ")).count(), results);
        RecordingMetaData rmd = new RecordingMetaData(new File(new File(out, "one"), "data000.dat"));
        assertTrue(rmd.read());
        assertNotEquals("DOUBLE", rmd.channelRecords.getFirst().getDataType());
    }
}
