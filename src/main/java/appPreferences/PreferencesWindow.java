package appPreferences;

import appBase.AboutDialog;

import application.Globals;

import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import properties.ConfigManager;

/**
 * File > Preferences: a tab for each preference pane. OK keeps the values (each pane checks its
 * own) and saves the settings; Cancel and closing the window undo the changes; Defaults restores
 * the shown pane's defaults.
 */
public class PreferencesWindow
{
    private static PreferencesWindow instance;

    final Stage stage = new Stage();
    final TabPane tabPane = new TabPane();
    final List<PreferencePane> panes;
    final Button btnOK = new Button("OK");
    final Button btnCancel = new Button("Cancel");
    final Button btnDefaults = new Button("Defaults");

    private PreferencesWindow()
    {
        panes = List.of(new ExportPrefs());
        for (PreferencePane pane : panes)
        {
            Tab tab = new Tab(pane.getTitle(), pane);
            tab.setClosable(false);
            tabPane.getTabs().add(tab);
        }

        btnOK.setDefaultButton(true);
        btnOK.setOnAction(event -> ok());
        btnCancel.setCancelButton(true);
        btnCancel.setOnAction(event -> cancel());
        btnDefaults.setOnAction(event -> selectedPane().onDefault());

        HBox buttons = new HBox(10, btnDefaults, btnCancel, btnOK);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));

        BorderPane root = new BorderPane(tabPane);
        root.setBottom(buttons);

        Scene scene = new Scene(root, 560, 300);
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        stage.setScene(scene);
        stage.setTitle("Preferences");
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.initModality(Modality.APPLICATION_MODAL);
        if (Globals.primaryStage != null)
        {
            stage.initOwner(Globals.primaryStage);
        }
        stage.setOnCloseRequest(event -> cancel());
    }

    static synchronized PreferencesWindow getInstance()
    {
        if (instance == null)
        {
            instance = new PreferencesWindow();
        }
        return instance;
    }

    /** Opens the window with the panes showing the current settings (call on the FX thread). */
    public static void showWindow()
    {
        PreferencesWindow window = getInstance();
        window.panes.forEach(PreferencePane::onShow);
        window.stage.show();
        window.stage.toFront();
    }

    private PreferencePane selectedPane()
    {
        return (PreferencePane) tabPane.getSelectionModel().getSelectedItem().getContent();
    }

    /** Keeps the values when every pane accepts its own; else shows the first refusal and stays open. */
    void ok()
    {
        for (int i = 0; i < panes.size(); i++)
        {
            PreferencePane pane = panes.get(i);
            if (!pane.onClose())
            {
                tabPane.getSelectionModel().select(i);
                Alert alert = new Alert(Alert.AlertType.ERROR, pane.getErrorMsg());
                alert.initOwner(stage);
                alert.setTitle("Preferences");
                alert.setHeaderText(pane.getTitle() + ": invalid value");
                alert.show();
                return;
            }
        }
        ConfigManager.getInstance().save();
        stage.hide();
    }

    void cancel()
    {
        panes.forEach(PreferencePane::onCancel);
        stage.hide();
    }
}
