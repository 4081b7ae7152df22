package application;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Help, Keyboard Shortcuts: the accelerators of the main window's menus.
 */
public class KeyboardShortcutsDialog {

    private final Stage stage;

    public KeyboardShortcutsDialog() {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(6);
        grid.setPadding(new Insets(12));
        List<String[]> shortcuts = shortcuts();
        for (int row = 0; row < shortcuts.size(); row++) {
            Label key = new Label(shortcuts.get(row)[0]);
            key.setStyle("-fx-font-weight: bold;");
            grid.addRow(row, key, new Label(shortcuts.get(row)[1]));
        }
        stage = new Stage();
        stage.setTitle("Keyboard Shortcuts");
        stage.setScene(new Scene(grid));
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
    }

    /** The shortcut and the menu item of each item of the main window's menu bar that has one. */
    static List<String[]> shortcuts() {
        java.util.List<String[]> list = new java.util.ArrayList<>();
        if (Globals.primaryStage == null || Globals.primaryStage.getScene() == null) {
            return list;
        }
        Globals.primaryStage.getScene().getRoot().lookupAll(".menu-bar").forEach(node -> {
            if (node instanceof javafx.scene.control.MenuBar menuBar) {
                for (javafx.scene.control.Menu menu : menuBar.getMenus()) {
                    addItems(menu, menu.getText(), list);
                }
            }
        });
        return list;
    }

    private static void addItems(javafx.scene.control.Menu menu, String path, List<String[]> list) {
        for (javafx.scene.control.MenuItem item : menu.getItems()) {
            if (item instanceof javafx.scene.control.Menu sub) {
                addItems(sub, path + " > " + sub.getText(), list);
            } else if (item.getAccelerator() != null && item.isVisible()) {
                list.add(new String[]{item.getAccelerator().getDisplayText(), path + " > " + item.getText()});
            }
        }
    }

    public void show() {
        stage.show();
    }
}
