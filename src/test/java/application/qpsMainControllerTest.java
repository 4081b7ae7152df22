package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import Channels.ChannelInfoRecord;
import FileIndex.RecordingMetaData;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.Scene;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import properties.ConfigManager;
import qis.QISIOServer;
import qis.StandInQis;
import utils.CommonFiles;
import testsupport.FxTestSupport;
import valdeTor.StartUpFile;
import zenteRix.virtualDevice.VirtualDevice;

/**
 * The start's join: the main window's FXML loads bound to qpsMainController as qpsMain loads it, and
 * initialise() gives each menu item its action (only the stats grid and debug items are left to the
 * chart window and the debug setup); the debug setup offers a PAM's device windows, whatever view
 * came before; -open opens a recording as File > Open does; the items that open another recording
 * are locked while recording; closing the main window ends the program as File > Exit does.
 */
class qpsMainControllerTest
{
    @BeforeAll
    static void setUp()
    {
        loadedSettings();
        startFx();
    }

    private static void collectWithoutAction(Menu menu, Set<String> ids)
    {
        for (MenuItem item : menu.getItems())
        {
            if (item instanceof Menu sub) collectWithoutAction(sub, ids);
            // a check item may act through its selected state instead
            else if (!(item instanceof javafx.scene.control.CheckMenuItem) && item.getId() != null && item.isVisible() && item.getOnAction() == null) ids.add(item.getId());
        }
    }

    @Test
    void initialiseGivesEachMenuItemItsAction() throws Exception
    {
        Set<String> withoutAction = new TreeSet<>();
        AtomicReference<qpsMainController> controller = new AtomicReference<>();
        onFx(() -> {
            try
            {
                Globals.hideCCS = true;
                Globals.primaryStage = new Stage();
                FXMLLoader loader = new FXMLLoader(qpsMain.class.getResource("qpsMain.fxml"));
                loader.load();
                controller.set(loader.getController());
                controller.get().initialise();
                controller.get().getTbMenuBar().getMenus().forEach(menu -> collectWithoutAction(menu, withoutAction));
            }
            finally
            {
                Globals.hideCCS = false;
            }
            return null;
        });

        assertEquals(Set.of("mnuStatsGridWin", "debugPerformanceMenuItem", "devicePerformanceMenuItem", "deviceStreamValidationMenuItem"),
                withoutAction);
        assertSame(Globals.mnuStatsGridWin.getParentMenu(), controller.get().getTbMenuBar().getMenus().stream()
                .filter(menu -> menu.getItems().contains(Globals.mnuStatsGridWin)).findFirst().orElseThrow());
    }

    @Test
    void aPamViewAfterAnotherDeviceOffersTheDeviceDebugWindows() throws Exception
    {
        // dev tools on: a power module's view, then File > New Connection to the PAM, each set up as openDeviceView does
        System.setProperty("qps.dev.tools", "true");
        qpsMainController controller = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(qpsMain.class.getResource("qpsMain.fxml"));
            loader.load();
            return loader.getController();
        });
        Method setupDebugMenu = qpsMainController.class.getDeclaredMethod("setupDebugMenu", ChartWindowController.class);
        setupDebugMenu.setAccessible(true);
        Menu debug = controller.getTbMenuBar().getMenus().stream().filter(menu -> "Debug".equals(menu.getText())).findFirst().orElseThrow();
        List<List<String>> offered = new ArrayList<>();
        try
        {
            for (VirtualDevice device : List.of(LiveChartWindowTest.openDevice(), LiveChartWindowTest.openPam()))
            {
                ChartWindow window = LiveChartWindowTest.openLiveView(device);
                offered.add(onFx(() -> {
                    setupDebugMenu.invoke(controller, window.getChartWindowController());
                    return debug.getItems().stream().map(MenuItem::getId).toList();
                }));
                runFx(controller::closeWindows);
                LiveChartWindowTest.close(window, device);
            }
        }
        finally
        {
            System.clearProperty("qps.dev.tools");
        }
        assertEquals(List.of(List.of("debugPerformanceMenuItem"),
                List.of("debugPerformanceMenuItem", "devicePerformanceMenuItem", "deviceStreamValidationMenuItem")), offered);
    }

    @Test
    void openArgumentRepairsTheRecordingAndAppliesItsPendingDeletions(@TempDir Path dir) throws Exception
    {
        // a recording of three records whose index claims one, with channel b marked for deletion
        File recDir = recordingFromCsv(dir, "Time uS,a x V,b x V\n0,1,2\n1000,3,4\n2000,5,6\n");
        RecordingMetaData index = new RecordingMetaData(new File(recDir, "data000.dat"));
        assertTrue(index.read());
        index.numberRecords = 1;
        index.lastRecordNumber = 0;
        assertTrue(index.write());
        ChannelInfoRecord b = new ChannelInfoRecord();
        b.setGroup("x");
        b.setChannel("b");
        assertTrue(new StartUpFile(recDir).saveChannelsToDelete(List.of(b)));

        // what showCCS does with -open at the start
        CommandLineArgs.getInstance().parse(new String[] {"-open", recDir.getPath()});
        assertTrue(onFx(() -> CommandLineArgs.getInstance().openArchive()));

        RecordingMetaData opened = new RecordingMetaData(new File(recDir, "data000.dat"));
        assertTrue(opened.read());
        assertEquals(3, opened.numberRecords);
        assertNull(opened.groupChannelChannelRecord("x", "b"));
    }

    @Test
    void itemsOpeningAnotherRecordingAreLockedWhileRecording(@TempDir Path dir) throws Exception
    {
        ConfigManager.getInstance().getUserConfigManager().setArchiveRoot(dir.toString());
        // a recording listed under Recent Recordings (kept under this test's home)
        System.setProperty("user.home", dir.toString());
        File listed = Files.createFile(dir.resolve("listed.qps")).toFile();
        Files.createDirectories(CommonFiles.getConfigurationDirectory().toPath());
        Files.writeString(new File(CommonFiles.getConfigurationDirectory(), RecentRecordings.FILE_NAME).toPath(), listed.getPath());
        QISIOServer server = StandInQis.server();
        qpsMainController controller = onFx(() -> {
            Globals.hideCCS = true;
            Globals.primaryStage = new Stage();
            FXMLLoader loader = new FXMLLoader(qpsMain.class.getResource("qpsMain.fxml"));
            Globals.primaryStage.setScene(new Scene(loader.load()));
            qpsMainController main = loader.getController();
            main.initialise();
            Globals.hideCCS = false;
            // as qpsMain.start sets it
            Globals.qpsMainController = main;
            return main;
        });
        List<MenuItem> items = controller.getTbMenuBar().getMenus().stream().flatMap(menu -> Stream.concat(Stream.of(menu), menu.getItems().stream()))
                .flatMap(item -> item instanceof Menu sub ? Stream.concat(Stream.of(sub), sub.getItems().stream()) : Stream.of(item))
                .filter(item -> item.getId() != null && List.of("mnuRecentRecordings", "mnuIImportCSV_NewRecordingSingleFile", "toolsImportCSVNewRecordingSingleFileMenuItem").contains(item.getId()))
                .distinct().toList();
        assertEquals(3, items.size());
        // the device's view, as the connection screen's choice opens it, then Record
        runFx(() -> controller.sourceSelected(new SourceInfoBlock(server, null, "QTL1999-02-001", StandInQis.DEVICE, null)));
        ChartWindowController view = (ChartWindowController) Globals.streamingInterfaceClass;
        try
        {
            assertTrue(items.stream().noneMatch(MenuItem::isDisable));
            runFx(() -> view.getStreamControlProperties().onToggleRecording(true, true));
            FxTestSupport.await(() -> view.getIsStreamRunningProperty().get());
            // the File menu (Recent Recordings' parent, first in the list) opened
            runFx(() -> Event.fireEvent(items.getFirst().getParentMenu(), new Event(Menu.ON_SHOWING)));
            assertTrue(items.stream().allMatch(MenuItem::isDisable));
        }
        finally
        {
            runFx(() -> view.getStreamControlProperties().onToggleRecording(false, true));
            runFx(controller::closeWindows);
        }
    }

    @Test
    void mainWindowCloseEndsTheProgramAsFileExitDoes() throws Exception
    {
        // File > Exit's shutdown() closes the views and ends the JVM (kept from it here)
        AtomicBoolean shutDown = new AtomicBoolean();
        qpsMainController controller = new qpsMainController()
        {
            @Override
            public void shutdown() { shutDown.set(true); }

            @Override
            public void doShutdownTasks() { }
        };
        qpsMain main = new qpsMain();
        Field field = qpsMain.class.getDeclaredField("controller");
        field.setAccessible(true);
        field.set(main, controller);

        // what JavaFX calls once the main window, its last, is closed
        runFx(main::stop);
        assertTrue(shutDown.get());
    }
}
