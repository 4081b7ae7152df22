package calculate.cursors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.openRecording;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import Channels.ChannelInfoRecord;

import application.ChartWindow;
import application.ChartWindowController;

import dataSource.DataStorage;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QControls.XWidget;

/** Calculate at cursors: an expression (here the mean of two channels) evaluated at cursors A and B. */
class CalculateAtCursorsDialogTest {

    @BeforeAll
    static void setUp() {
        loadedSettings();
        startFx();
        DataStorage.getInstance().getDataFormatVersion().initialise();
    }

    @Test
    void valuesOfTheExpressionFollowTheCursors(@TempDir Path dir) throws Exception {
        File recDir = recordingFromCsv(dir, "Time mS,a power V,b power V\n0,1,3\n1,2,6\n2,3,9\n3,4,12\n4,5,15\n5,6,18\n");
        ChartWindow window = openRecording(recDir.getPath());
        ChartWindowController controller = window.getChartWindowController();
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
            runFx(() -> controller.getMainChart2dCanvas().getXYCursors().getXCursors().get(1).placeAt(5));
            assertTrue(onFx(dialog.bValueLabel::getText).startsWith("12.0"));
        } finally {
            onFx(window::shutdown);
        }
    }

    @Test
    void aSlowerGroupsChannelIsReadAtTheCursorsTime(@TempDir Path dir) throws Exception {
        // b is sampled every 2 mS (its own records 0, 1, 2), a every 1 mS
        File recDir = recordingFromCsv(dir, "Time mS,a power V,b slow V\n0,1,10\n1,2,\n2,3,30\n3,4,\n4,5,50\n5,6,\n");
        ChartWindow window = openRecording(recDir.getPath());
        ChartWindowController controller = window.getChartWindowController();
        try {
            List<ChannelInfoRecord> channels = new ArrayList<>(controller.getChannelManager().getDeviceChannels().getObservableList());
            CalculateAtCursorsDialog dialog = onFx(() -> {
                CalculateAtCursorsDialog d = new CalculateAtCursorsDialog(channels);
                ((javafx.scene.control.ScrollPane) d.channelSelector.getGridPaneContainer()).getContent().lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(true));
                d.expressionEditor.setExpression("a + b");
                List<XWidget> cursors = controller.getMainChart2dCanvas().getXYCursors().getXCursors();
                cursors.get(0).placeAt(2);
                cursors.get(1).placeAt(4);
                d.apply();
                return d;
            });
            assertEquals("33.000", onFx(dialog.aValueLabel::getText));
            assertEquals("55.000", onFx(dialog.bValueLabel::getText));
        } finally {
            onFx(window::shutdown);
        }
    }
}
