package appPreferences;

import application.Globals;

import com.elsano.qc.utils.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.UserConfigManager;

import utils.FileUtils;
import utils.javafx.InfoCircle;

/**
 * Preference pane - views/sets default CSV directory and preferred snapshot image format.
 */
public class ExportPrefs extends PreferencePane
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ExportPrefs.class);

  private final ChoiceBox<String> cbImageFormat = new ChoiceBox<>();

  private final TextField tfDefaultCSVDirectory = new TextField();
  private final Button btnDefaultCSVDirectoryBrowse = new Button("...");

  /**
   * Both managers are fetched once, when the pane is constructed.
   */
  private final AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();
  private final UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

  private String originalDefaultCSVDir;
  private String originalImageFormatStr;

  /**
   * Constructor which initialises the PreferencePage which is shown within the Preferences dialog as a tabbed view to
   * the user.
   */
  public ExportPrefs()
  {
    super("Export");

    addTitleRow("Recording Profile", false);

    tfDefaultCSVDirectory.setPrefWidth(289);
    btnDefaultCSVDirectoryBrowse.setOnAction(event -> handleBrowseForDirectory());

    HBox csvDirContainer = new HBox(10, tfDefaultCSVDirectory, btnDefaultCSVDirectoryBrowse,
            createTooltipLabel());

    csvDirContainer.setAlignment(Pos.CENTER);
    addComponentRow("Default CSV Directory", csvDirContainer);

    addTitleRow("Save Snapshot", true);
    
    // The chosen format is saved as soon as it is selected, not on close. That is why onCancel
    // restores originalImageFormatStr. A null selection is never written.
    cbImageFormat.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
    {
      if (newValue != null)
      {
        userProperties.setImageFormatStr(newValue);
      }
    });
    cbImageFormat.setTooltip(new Tooltip("Select the preferred file format for image snapshots."));

    addComponentRow("Preferred File Format", cbImageFormat);
  }

  /**
   * Creates a tooltip label node for indicating the default behavior to users.
   *
   * @return the tooltip description (with an icon) as a label node to be added to the UI
   */
  private Node createTooltipLabel()
  {
    String tooltipText = "If a path is not specified, the stream's default folder will be used.";

    // Create the InfoCircle
    InfoCircle labelInCircle = new InfoCircle(tooltipText);

    // Return the InfoCircle's node
    return labelInCircle.createNode();
  }

  /**
   * Handles the action of browsing for a directory through a directory chooser dialog.
   * This method allows the user to select a new default CSV directory, which is
   * updated in the configuration and reflected in the UI.
   */
  private void handleBrowseForDirectory()
  {
    // Get the current directory, defaulting to the user's home directory
    String currentPath = appProperties.getDefaultCSVDirectory();

    // A null or empty setting opens the chooser in the user's home directory.
    if (currentPath == null || currentPath.isEmpty())
    {
      currentPath = System.getProperty("user.home");
    }

    File initialDir = new File(currentPath);

    // Create the directory if it doesn't exist
    if (!initialDir.exists())
    {
      try
      {
        Files.createDirectories(initialDir.toPath());
      }
      catch (IOException | SecurityException e)
      {
        LOGGER.warn("Unable to create directory [" + initialDir.getAbsolutePath() + "].", e);
      }
    }

    DirectoryChooser directoryChooser = new DirectoryChooser();
    directoryChooser.setInitialDirectory(FileUtils.resolveInitialDirectory(currentPath));
    directoryChooser.setTitle("Select Default CSV Directory");

    // Show the DirectoryChooser dialog
    File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);

    // Handle the selected directory
    if (selectedDirectory != null)
    {
      // An unwritable choice is rejected with an alert, and neither the setting nor the field
      // changes.
      if (selectedDirectory.canWrite())
      {
        String absolutePath = selectedDirectory.getAbsolutePath();
        // The new directory is saved at once, before onClose validates it. onCancel relies on
        // originalDefaultCSVDir to undo this.
        appProperties.setDefaultCSVDirectory(absolutePath);
        tfDefaultCSVDirectory.setText(absolutePath);
      }
      else
      {
        // Inform the user if the selected directory is not writable
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText("Cannot Write to Selected Directory");
        alert.setContentText("The application does not have the necessary permissions to write " +
            "to [" + selectedDirectory.getAbsolutePath() + "].");
        alert.showAndWait();
      }
    }
  }

  /**
   * Implements the onShow() method.
   *
   * We load from properties.
   */
  @Override
  public void onShow()
  {
    // store the original value for invalid value reset
    originalDefaultCSVDir = appProperties.getDefaultCSVDirectory();
    // Both originals are captured on every show, so Cancel reverts to the values the pane opened
    // with, not the values at startup.
    originalImageFormatStr = userProperties.getImageFormatStr();
    
    // A null setting is shown as an empty field.
    tfDefaultCSVDirectory.setText(originalDefaultCSVDir == null ? "" : originalDefaultCSVDir);
    updateImageFormatOptions(originalImageFormatStr);
  }

  /**
   * Implements the onCancel() method.
   *
   * If a cancellation is requested, then we discard the results and revert to whatever was
   * previously stored in our {@code AppProperties}.
   */
  @Override
  public void onCancel()
  {
    // roll back the default CSV directory entry to eliminate any changes made
    appProperties.setDefaultCSVDirectory(originalDefaultCSVDir);
    userProperties.setImageFormatStr(originalImageFormatStr);
  }

  /**
   * Implements the onClose() method.
   *
   * If a commit is requested, then we examine the stored value for the default CSV directory.
   * If it is valid, then we save it to AppProperties. If not, we return false.
   *
   * @return true if {@code AppProperties} now contains a valid value.
   */
  @Override
  public boolean onClose()
  {
    // Whitespace-only text counts as empty.
    String dirPathStr = tfDefaultCSVDirectory.getText().trim();

    // allow this to be an empty string.
    if (dirPathStr.isEmpty())
    {
      // Empty is stored as "" rather than null. The tooltip says the stream's default folder is
      // then used.
      appProperties.setDefaultCSVDirectory("");
      return true;
    }

    Path dirPath = Path.of(dirPathStr);

    // notExists is false when existence cannot be determined, so that case falls through to the
    // checks below.
    if (Files.notExists(dirPath))
    {
      // Returning false marks the value as invalid, and errorMsg carries the reason.
      errorMsg = "The specified default CSV directory does not exist.";
      return false;
    }

    if (!Files.isDirectory(dirPath))
    {
      errorMsg = "The specified path is a file, not a directory.";
      return false;
    }

    if (!Files.isReadable(dirPath))
    {
      errorMsg = "The default CSV directory is not readable.";
      return false;
    }

    if (!Files.isWritable(dirPath))
    {
      errorMsg = "The default CSV directory is not writable.";
      return false;
    }

    // Path.of drops redundant separators. For example, "/data/csv/" becomes "/data/csv". A ".."
    // segment is not resolved.
    String normalizedPath = dirPath.toString();

    appProperties.setDefaultCSVDirectory(normalizedPath);
    // Writing the path back keeps the field identical to the stored value.
    tfDefaultCSVDirectory.setText(normalizedPath);

    return true;
  }

  /**
   * Implements the onDefault() method.
   *
   * No defaults are restored for this pane.
   */
  @Override
  public void onDefault()
  {
  }
  
  /**
   * Updates the image format options in the choice box and sets the selected one.
   * @param selectedFormat is the image format to select
   */
  public void updateImageFormatOptions(String selectedFormat) {
    // Create an ObservableList from the list of options
    ObservableList<String> imageFormats = FXCollections.observableList(ImageFormat.getAllAsStringList());

    // Set the items of the choice box
    cbImageFormat.setItems(imageFormats);
    
    // Set the selected value
    cbImageFormat.setValue(selectedFormat);
  }
}
