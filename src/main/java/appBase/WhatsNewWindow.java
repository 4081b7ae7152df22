package appBase;

import application.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;

/**
 * Help > What's New: the notes of this version (whatsnew.txt beside this class). Also shown by
 * itself once after each new version is first used.
 */
public class WhatsNewWindow
{
    private static final Logger LOGGER = LoggerFactory.getLogger(WhatsNewWindow.class);

    private static Stage stage;

    private WhatsNewWindow()
    {
    }

    public static void showWindow()
    {
        if (stage == null)
        {
            stage = build();
        }
        stage.show();
        stage.toFront();
    }

    /** Shows the window unless it was already shown for this version (remembered in the settings). */
    public static void showWhatsNewNotification()
    {
        AppConfigManager appConfig = ConfigManager.getInstance().getAppConfigManager();
        String version = AppVersion.getAppVersion();
        if (version.equals(appConfig.getWhatsNewShownVersion()))
        {
            return;
        }
        appConfig.setWhatsNewShownVersion(version);
        showWindow();
    }

    private static String notesText()
    {
        try (InputStream in = WhatsNewWindow.class.getResourceAsStream("whatsnew.txt"))
        {
            return in == null ? "No notes for this version." : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to read the What's New notes", e);
            return "No notes for this version.";
        }
    }

    private static Stage build()
    {
        TextArea notes = new TextArea(notesText());
        notes.setEditable(false);
        notes.setWrapText(true);

        Stage window = new Stage();
        Button closeButton = new Button("Close");
        closeButton.setDefaultButton(true);
        closeButton.setOnAction(event -> window.hide());
        HBox buttons = new HBox(closeButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));

        BorderPane root = new BorderPane(notes);
        root.setPadding(new Insets(10, 10, 0, 10));
        root.setBottom(buttons);

        Scene scene = new Scene(root, 560, 400);
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        window.setScene(scene);
        window.setTitle("What's New in " + AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion());
        window.getIcons().addAll(Globals.applicationIcons);
        window.initModality(Modality.APPLICATION_MODAL);
        if (Globals.primaryStage != null && Globals.primaryStage.isShowing())
        {
            window.initOwner(Globals.primaryStage);
        }
        return window;
    }
}
