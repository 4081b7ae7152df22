package valdeTor.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import application.ChartWindow;
import application.ChartWindowPersistentData;
import application.TreeFileEntry;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;

import dataSource.DataStorage;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.ConfigManager;

import valdeTor.StartUpFile;

/** Channels marked in the delete dialog are gone when the recording is opened again. */
class DeleteChannelsDialogTest {

    @BeforeAll
    static void setUp() {
        ConfigManager.getInstance().initialiseToUnitTestFiles();
        ConfigManager.getInstance().initialise();
        ConfigManager.getInstance().load();
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) { }
        Platform.setImplicitExit(false);
        DataStorage.getInstance().getDataFormatVersion().initialise();
    }

    private static <T> T onFx(Supplier<T> supplier) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(supplier.get()));
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    void markedChannelsAreGoneOnReopen(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("rec.csv").toFile();
        Files.writeString(csv.toPath(), "Time mS,a power V,b power V,c power V\n0,1,2,3\n1,4,5,6\n");
        File recDir = new CSVRecordingImporter().importFiles(List.of(csv), dir.toFile(), "rec");
        assertNotNull(recDir);
        ChartWindow window = onFx(() -> new ChartWindow(new TreeFileEntry(recDir.getPath()), new ChartWindowPersistentData()));
        try {
            boolean marked = onFx(() -> {
                DeleteChannelsDialog_SameProject dialog = new DeleteChannelsDialog_SameProject();
                ((ScrollPane) dialog.channelSelector.getGridPaneContainer()).getContent().lookupAll(".check-box").stream()
                        .map(n -> (CheckBox) n).filter(box -> box.getText().startsWith("b ")).forEach(box -> box.setSelected(true));
                return dialog.markSelected();
            });
            assertTrue(marked);
        } finally {
            onFx(window::shutdown);
        }
        // what opening the recording does first
        assertTrue(new StartUpFile(recDir).load());
        List<String> channels = new StreamHeader_V2(recDir.getPath()).getAllDetailsList().stream().map(ChannelInfoRecord::getChannel).toList();
        assertEquals(List.of("a", "c"), channels);
    }
}
