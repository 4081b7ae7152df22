package calculate.cursors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import application.ChartWindow;
import application.ChartWindowController;
import application.ChartWindowPersistentData;
import application.TreeFileEntry;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;

import dataSource.DataStorage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.ConfigManager;

import QControls.XWidget;

/** Calculate at cursors: an expression (here the mean of two channels) evaluated at cursors A and B. */
class CalculateAtCursorsDialogTest {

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
    void valuesOfTheExpressionFollowTheCursors(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("rec.csv").toFile();
        Files.writeString(csv.toPath(), "Time mS,a power V,b power V\n0,1,3\n1,2,6\n2,3,9\n3,4,12\n4,5,15\n5,6,18\n");
        File recDir = new CSVRecordingImporter().importFiles(List.of(csv), dir.toFile(), "rec");
        assertNotNull(recDir);
        AtomicReference<ChartWindow> window = new AtomicReference<>();
        ChartWindowController controller = onFx(() -> {
            window.set(new ChartWindow(new TreeFileEntry(recDir.getPath()), new ChartWindowPersistentData()));
            return window.get().getChartWindowController();
        });
        try {
            List<ChannelInfoRecord> channels = new ArrayList<>(controller.getChannelManager().getDeviceChannels().getObservableList());
            CalculateAtCursorsDialog dialog = onFx(() -> {
                CalculateAtCursorsDialog d = new CalculateAtCursorsDialog(channels);
                ((javafx.scene.control.ScrollPane) d.channelSelector.getGridPaneContainer()).getContent().lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(true));
                d.expressionEditor.setExpression("(a + b) / 2");
                d.unitsField.setText("V");
                List<XWidget> cursors = controller.getMainChart2dCanvas().getXYCursors().getXCursors();
                cursors.get(0).placeAt(1);
                cursors.get(1).placeAt(4);
                d.apply();
                return d;
            });
            assertEquals("4.000 V", onFx(dialog.aValueLabel::getText).replace(",", ""));
            assertEquals("10.000 V", onFx(dialog.bValueLabel::getText).replace(",", ""));
            // moving cursor B updates its value
            onFx(() -> {
                controller.getMainChart2dCanvas().getXYCursors().getXCursors().get(1).placeAt(5);
                return null;
            });
            assertTrue(onFx(dialog.bValueLabel::getText).startsWith("12.0"));
        } finally {
            onFx(() -> window.get().shutdown());
        }
    }
}
