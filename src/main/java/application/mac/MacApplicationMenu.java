package application.mac;

import appBase.AboutDialog;
import appBase.AppVersion;

import appPreferences.PreferencesWindow;

import application.qpsMainController;

import com.elsano.qc.utils.OS;

import de.jangassen.MenuToolkit;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * The macOS application menu (About, Preferences, Hide, Quit) named after the program. On other
 * systems it does nothing: the main window's own menu bar holds those items.
 */
public class MacApplicationMenu {

    private final qpsMainController mainController;
    private final MenuToolkit menuToolkit;
    private Menu applicationMenu;

    public MacApplicationMenu(qpsMainController mainController) {
        this.mainController = mainController;
        this.menuToolkit = OS.isMac() ? MenuToolkit.toolkit() : null;
    }

    public boolean isActive() {
        return menuToolkit != null;
    }

    public void initialiseMenu() {
        if (menuToolkit == null) {
            return;
        }
        String appName = AppVersion.getAppName();
        applicationMenu = new Menu(appName);
        MenuItem about = menuToolkit.createAboutMenuItem(appName, event -> AboutDialog.showWindow());
        MenuItem preferences = new MenuItem("Preferences...");
        preferences.setOnAction(event -> PreferencesWindow.showWindow());
        MenuItem quit = new MenuItem("Quit " + appName);
        quit.setOnAction(event -> mainController.shutdown());
        applicationMenu.getItems().addAll(about, new SeparatorMenuItem(), preferences, new SeparatorMenuItem(),
                menuToolkit.createHideMenuItem(appName), menuToolkit.createHideOthersMenuItem(),
                menuToolkit.createUnhideAllMenuItem(), new SeparatorMenuItem(), quit);
        menuToolkit.setApplicationMenu(applicationMenu);
    }

    /** Puts the program's name back on the application menu (JavaFX may rename it). */
    public void resetMenuName() {
        if (menuToolkit != null && applicationMenu != null) {
            applicationMenu.setText(AppVersion.getAppName());
            menuToolkit.setApplicationMenu(applicationMenu);
        }
    }
}
