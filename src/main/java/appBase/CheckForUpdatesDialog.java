package appBase;

import application.Globals;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Help > Check for Updates: asks the update location for the latest version and tells the user
 * whether a newer one exists, or that the location could not be reached.
 */
public class CheckForUpdatesDialog
{
    private CheckForUpdatesDialog()
    {
    }

    /** Shows the dialog at once ("Checking...") and fills in the answer when it arrives. */
    public static void showWindow()
    {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.OK);
        alert.setTitle("Check for Updates");
        alert.setHeaderText("Checking for updates...");
        alert.setContentText("Asking the update location for the latest version.");
        if (Globals.primaryStage != null && Globals.primaryStage.getScene() != null)
        {
            alert.initOwner(Globals.primaryStage);
        }
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().addAll(Globals.applicationIcons);
        alert.show();

        CompletableFuture.supplyAsync(LatestVersion::check).thenAccept(result -> Platform.runLater(() -> showResult(alert, result)));
    }

    static void showResult(Alert alert, LatestVersion.Result result)
    {
        String current = AppVersion.getAppVersion();
        if (result.isError())
        {
            alert.setAlertType(Alert.AlertType.WARNING);
            alert.setHeaderText("Unable to check for updates");
            alert.setContentText(result.error() + "\n\nUpdate location: " + result.url() + "\nThis version: " + current);
        }
        else if (result.isNewer())
        {
            alert.setHeaderText("A newer version is available");
            alert.setContentText("Version " + result.latestVersion() + " is available; this is version " + current + ".");
        }
        else
        {
            alert.setHeaderText("You are up to date");
            alert.setContentText("Version " + current + " is the latest version.");
        }
        // the content label keeps the width it was made with (360); the address and version lines need theirs
        ((Region) alert.getDialogPane().lookup(".content.label")).setPrefWidth(Region.USE_COMPUTED_SIZE);
        alert.getDialogPane().getScene().getWindow().sizeToScene();
    }
}
