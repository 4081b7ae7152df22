package appBase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import properties.ConfigManager;

class AboutDialogTest
{
    @BeforeAll
    static void setUp()
    {
        loadedSettings();
        startFx();
    }

    @Test
    void aboutShowsAppNameAndVersionFromAppversionProperties() throws Exception
    {
        Properties appversion = new Properties();
        try (InputStream in = AboutDialog.class.getResourceAsStream("/appBase/appversion.properties"))
        {
            appversion.load(in);
        }

        runFx(AboutDialog::showWindow);

        AboutDialog dialog = AboutDialog.getInstance();
        assertTrue(dialog.stage.isShowing());
        String shown = dialog.controller.textFlowRHS.getChildren().stream()
                                                    .map(node -> ((Text) node).getText())
                                                    .collect(Collectors.joining());
        assertTrue(shown.startsWith("Elsano Power Studio\n"), shown);
        assertTrue(shown.contains("Version v" + appversion.getProperty("app.version").trim()), shown);
        runFx(() -> dialog.controller.btnOK.fire());
    }

    @Test
    void unreachableUpdateLocationIsReportedToTheUser() throws Exception
    {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            freePort = socket.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("update.check.url", "http://localhost:" + freePort + "/latest-version.txt");
        try (OutputStream out = new FileOutputStream(ConfigManager.getInstance().getAppConfigManager().getPropertiesFile()))
        {
            settings.store(out, null);
        }
        ConfigManager.getInstance().load();

        LatestVersion.Result result = LatestVersion.check();
        assertTrue(result.isError());
        assertTrue(result.error().startsWith("The update location could not be reached"), result.error());

        javafx.scene.control.Alert[] alert = new javafx.scene.control.Alert[1];
        runFx(() -> {
            alert[0] = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
            CheckForUpdatesDialog.showResult(alert[0], result);
        });
        assertEquals("Unable to check for updates", alert[0].getHeaderText());
    }

    @Test
    void versionsCompareNumericallyPartByPart()
    {
        assertTrue(LatestVersion.compareVersions("1.10.0", "1.9.3") > 0);
        assertEquals(0, LatestVersion.compareVersions("v1.2", "1.2.0"));
    }
}
