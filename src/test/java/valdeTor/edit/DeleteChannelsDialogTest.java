package valdeTor.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.openRecording;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.startFx;

import Channels.ChannelInfoRecord;

import application.ChartWindow;

import dataSource.DataStorage;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valdeTor.StartUpFile;

/** Channels marked in the delete dialog are gone when the recording is opened again. */
class DeleteChannelsDialogTest {

    @BeforeAll
    static void setUp() {
        loadedSettings();
        startFx();
        DataStorage.getInstance().getDataFormatVersion().initialise();
    }

    @Test
    void markedChannelsAreGoneOnReopen(@TempDir Path dir) throws Exception {
        File recDir = recordingFromCsv(dir, "Time mS,a power V,b power V,c power V\n0,1,2,3\n1,4,5,6\n");
        ChartWindow window = openRecording(recDir.getPath());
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
