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
            CalculateAtCursorsDialog dialog = applyAtCursors(controller, "(a + b) / 2", "V", 1, 4);
            assertEquals("4.000 V", onFx(dialog.aValueLabel::getText).replace(",", ""));
            assertEquals("10.000 V", onFx(dialog.bValueLabel::getText).replace(",", ""));
            // moving cursor B updates its value
            runFx(() -> controller.getMainChart2dCanvas().getXYCursors().getXCursors().get(1).placeAt(5));
            assertTrue(onFx(dialog.bValueLabel::getText).startsWith("12.0"));
            // an expression that does not build is reported and stays open for editing
            assertTrue(onFx(applyAtCursors(controller, "(a + b", "V", 1, 4)::isEditMode));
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
            CalculateAtCursorsDialog dialog = applyAtCursors(controller, "a + b", null, 2, 4);
            assertEquals("33.000", onFx(dialog.aValueLabel::getText));
            assertEquals("55.000", onFx(dialog.bValueLabel::getText));
        } finally {
            onFx(window::shutdown);
        }
    }

    /** The dialog over every channel of the recording, with the expression (and units, if any) applied at cursors a and b. */
    private static CalculateAtCursorsDialog applyAtCursors(ChartWindowController controller, String expression, String units, long a, long b) throws Exception {
        List<ChannelInfoRecord> channels = new ArrayList<>(controller.getChannelManager().getDeviceChannels().getObservableList());
        return onFx(() -> {
            CalculateAtCursorsDialog d = new CalculateAtCursorsDialog(channels);
            ((javafx.scene.control.ScrollPane) d.channelSelector.getGridPaneContainer()).getContent().lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(true));
            d.expressionEditor.setExpression(expression);
            if (units != null) d.unitsField.setText(units);
            List<XWidget> cursors = controller.getMainChart2dCanvas().getXYCursors().getXCursors();
            cursors.get(0).placeAt(a);
            cursors.get(1).placeAt(b);
            d.apply();
            return d;
        });
    }
}
