package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import properties.ConfigManager;

/**
 * The start's join: the main window's FXML loads bound to qpsMainController as qpsMain loads it, and
 * initialise() gives each menu item its action (only the stats grid and debug items are left to the
 * chart window and the debug setup).
 */
class qpsMainControllerTest
{
    @BeforeAll
    static void setUp()
    {
        ConfigManager.getInstance().initialiseToUnitTestFiles();
        ConfigManager.getInstance().initialise();
        ConfigManager.getInstance().load();
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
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
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Set<String> withoutAction = new TreeSet<>();
        AtomicReference<qpsMainController> controller = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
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
            catch (Throwable t)
            {
                failure.set(t);
            }
            finally
            {
                Globals.hideCCS = false;
            }
            latch.countDown();
        });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        if (failure.get() != null) throw new AssertionError(failure.get());

        assertEquals(Set.of("mnuStatsGridWin", "debugPerformanceMenuItem", "devicePerformanceMenuItem", "deviceStreamValidationMenuItem"),
                withoutAction);
        assertSame(Globals.mnuStatsGridWin.getParentMenu(), controller.get().getTbMenuBar().getMenus().stream()
                .filter(menu -> menu.getItems().contains(Globals.mnuStatsGridWin)).findFirst().orElseThrow());
    }
}
