package appPreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import java.nio.file.Path;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.ConfigManager;

class PreferencesWindowTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        loadedSettings();
        startFx();
    }

    private static TextField csvDirectoryField(ExportPrefs pane)
    {
        return (TextField) pane.lookupAll(".text-field").iterator().next();
    }

    @Test
    void opensWithExportPaneAndChangedDirectorySurvivesSaveAndReload(@TempDir Path csvDir) throws Exception
    {
        runFx(PreferencesWindow::showWindow);
        PreferencesWindow window = PreferencesWindow.getInstance();
        assertTrue(window.stage.isShowing());
        assertEquals("Export", window.tabPane.getTabs().getFirst().getText());
        ExportPrefs pane = (ExportPrefs) window.tabPane.getTabs().getFirst().getContent();

        runFx(() -> {
            csvDirectoryField(pane).setText(csvDir.toString());
            window.btnOK.fire();
        });
        assertFalse(window.stage.isShowing());

        // the value was saved to the settings file: a change held only in memory is replaced on reload
        ConfigManager.getInstance().getAppConfigManager().setDefaultCSVDirectory("not saved");
        ConfigManager.getInstance().load();
        assertEquals(csvDir.toString(), ConfigManager.getInstance().getAppConfigManager().getDefaultCSVDirectory());
    }

    @Test
    void missingDirectoryIsRefusedAndWindowStaysOpen(@TempDir Path dir) throws Exception
    {
        ConfigManager.getInstance().getAppConfigManager().setDefaultCSVDirectory(dir.toString());
        runFx(PreferencesWindow::showWindow);
        PreferencesWindow window = PreferencesWindow.getInstance();
        ExportPrefs pane = (ExportPrefs) window.panes.getFirst();

        runFx(() -> {
            csvDirectoryField(pane).setText(dir.resolve("missing").toString());
            window.btnOK.fire();
        });
        assertTrue(window.stage.isShowing());
        assertEquals("The specified default CSV directory does not exist.", pane.getErrorMsg());
        assertEquals(dir.toString(), ConfigManager.getInstance().getAppConfigManager().getDefaultCSVDirectory());

        runFx(window.btnCancel::fire);
        assertFalse(window.stage.isShowing());
    }
}
