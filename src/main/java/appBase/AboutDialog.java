package appBase;

import application.Globals;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.io.IOException;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

/**
 * The About window: application name and version, the QIS version it expects, and on Details the
 * Java, JavaFX and system details and where settings and logs are kept. Built on AboutDialog.fxml
 * and its AboutController.
 */
public class AboutDialog
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AboutDialog.class);

    static final String SUPPORT_EMAIL = "support@vendor.example";

    private static AboutDialog instance;

    Stage stage;
    AboutController controller;
    private boolean detailsShown = false;

    private AboutDialog()
    {
    }

    public static synchronized AboutDialog getInstance()
    {
        if (instance == null)
        {
            instance = new AboutDialog();
        }
        return instance;
    }

    /** Shows the About window (call on the FX thread). */
    public static void showWindow()
    {
        AboutDialog dialog = getInstance();
        if (dialog.stage == null && !dialog.build())
        {
            return;
        }
        dialog.fillText(false);
        dialog.stage.show();
        dialog.stage.toFront();
    }

    private boolean build()
    {
        FXMLLoader loader = new FXMLLoader(AboutDialog.class.getResource("AboutDialog.fxml"));
        Parent root;
        try
        {
            root = loader.load();
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to load the About window", e);
            return false;
        }
        controller = loader.getController();

        ImageView icon = new ImageView(new Image(Objects.requireNonNull(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png")),
                                                 64, 64, true, true));
        controller.splitPaneLHS.getChildren().add(icon);

        controller.btnOK.setOnAction(event -> stage.hide());
        controller.btnDetails.setOnAction(event -> fillText(!detailsShown));

        controller.hlEmail.setText(SUPPORT_EMAIL);
        controller.hlEmail.setOnAction(event -> showIfError(WebUtilities.startEmail(SUPPORT_EMAIL, AppVersion.getAppName() + " - Support", "")));
        // the user manual that ships with the application
        String manual = CommonFiles.getUserManualHtmlFile().toURI().toString();
        controller.hlWebsite.setText("User Manual");
        controller.hlWebsite.setOnAction(event -> showIfError(WebUtilities.startBrowser(manual)));

        Scene scene = new Scene(root);
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        stage = new Stage();
        stage.setTitle("About " + AppVersion.getAppName());
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.initModality(Modality.APPLICATION_MODAL);
        if (Globals.primaryStage != null)
        {
            stage.initOwner(Globals.primaryStage);
        }
        stage.setResizable(false);
        stage.setScene(scene);
        return true;
    }

    private void fillText(boolean withDetails)
    {
        detailsShown = withDetails;
        controller.btnDetails.setText(withDetails ? "Less" : "Details");

        Text name = new Text(AppVersion.getAppName() + "\n");
        name.setFont(Font.font(null, FontWeight.BOLD, 16));
        Text version = new Text("Version " + AppVersion.getQualifiedAppVersion() + "\n"
                                + "Requires QIS " + AppVersion.getExpectedQisVersion() + "\n");
        controller.textFlowRHS.getChildren().setAll(name, version);

        if (withDetails)
        {
            Text details = new Text("\nJava " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                                    + "JavaFX " + System.getProperty("javafx.runtime.version") + "\n"
                                    + System.getProperty("os.name") + " " + System.getProperty("os.version")
                                    + " (" + System.getProperty("os.arch") + ")\n"
                                    + "Settings: " + CommonFiles.getConfigurationDirectory() + "\n"
                                    + "Logs: " + CommonFiles.getLoggingDirectory() + "\n");
            controller.textFlowRHS.getChildren().add(details);
        }
        if (stage != null)
        {
            stage.sizeToScene();
        }
    }

    private static void showIfError(OSErrorPair<Boolean> result)
    {
        if (result.isError())
        {
            UserMessageDialog.showInfo("About", result.getQ());
        }
    }
}
