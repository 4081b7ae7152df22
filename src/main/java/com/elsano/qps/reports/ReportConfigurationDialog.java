/*
 * Builds and drives a modal dialog in which the user picks a report output file and an optional
 * description, then runs report generation off the JavaFX thread. Both the typed path and a
 * file-chooser pick pass through validateAndSetSelectedFile, which accepts a file only when
 * ReportUtils validates it and may rewrite the field with a shortened path. The enableListener
 * flag mutes the text listener during those rewrites. onGenerate disables the listed controls,
 * rechecks selectedFile, builds a ChartWindowReportBuilder asynchronously, and routes its messages
 * back to the FX thread.
 */
package com.elsano.qps.reports;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ReportConfigurationDialog {

    /**
     * Width shared by the path field and the description area.
     */
    public static final int PREF_COLUMN_COUNT = 50;

    private final TextField outputDirectoryField;
    private final Stage stage;
    private final Label errorLabel;
    private final Label statusLabel;
    private final GridPane pane;
    private final TextArea descriptionTextArea;

    /**
     * Holds the last accepted file. The String validation path resets it to null on failure, while
     * a rejected chooser pick leaves the previous value in place.
     */
    private File selectedFile = null;
    /**
     * False while the code itself writes the field text, so the text listener does not revalidate
     * that text. The written text may be a shortened path that names no real file.
     */
    private final AtomicBoolean enableListener = new AtomicBoolean(true);

    private final List<Node> controls;

    /**
     * Default constructor.
     * @param owner The parent stage.
     */
    public ReportConfigurationDialog(Stage owner) {
        pane = new GridPane(10, 10);
        pane.setPadding(new Insets(10));
        Scene scene = new Scene(pane);
        // requireNonNull makes a missing stylesheet fail construction with a NullPointerException
        // instead of silently loading no style.
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Export Report");
        stage.setScene(scene);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);
        // Closing from the window frame goes through hide, the same as Cancel.
        stage.setOnCloseRequest((WindowEvent event) -> hide());

        // Create the output directory field
        int row = 0;
        outputDirectoryField = new TextField();
        outputDirectoryField.setPrefColumnCount(PREF_COLUMN_COUNT);
        // On focus gain, a shortened display is swapped back to the full absolute path for
        // editing. On focus loss, the typed text is revalidated and, if valid, shortened again.
        outputDirectoryField.focusedProperty().addListener((observable, oldFocused, focused) -> {
            if (focused) {
                if (selectedFile != null) {
                    enableListener.set(false);
                    outputDirectoryField.setText(selectedFile.getAbsolutePath());
                    enableListener.set(true);
                }
            } else {
                validateAndSetSelectedFile(outputDirectoryField.getText(), true);
            }
        });
        // Each keystroke revalidates, so selectedFile is cleared and an error shown until the text
        // names an acceptable file.
        outputDirectoryField.textProperty().addListener((observable, oldText, newText) -> {
            if (enableListener.get()) {
                // Validate while typing without truncating the displayed path
                validateAndSetSelectedFile(newText, false);
            }
        });

        // Create the select file button
        Button selectFileButton = new Button();
        // A missing icon resource fails construction here rather than showing a blank button.
        ImageView imageView = new ImageView(Objects.requireNonNull(getClass().getResource("/application/icons/ic_file.png")).toExternalForm());
        imageView.setFitWidth(18);
        imageView.setPreserveRatio(true);
        selectFileButton.setGraphic(imageView);
        selectFileButton.setContentDisplay(ContentDisplay.CENTER);
        selectFileButton.setOnAction((ActionEvent event) -> onSelectFile());
        pane.addRow(row, createTitleLabel("Output Directory"), outputDirectoryField, selectFileButton);
        row++;  // Should always be last for each row, automatic increment.

        // Create the description text area
        descriptionTextArea = new TextArea();
        descriptionTextArea.setPrefRowCount(10);
        descriptionTextArea.setPrefColumnCount(PREF_COLUMN_COUNT);
        descriptionTextArea.setWrapText(true);
        descriptionTextArea.setPromptText("An optional description to include in the summary section of the report.");
        pane.addRow(row, new Label("Description (Optional)"), descriptionTextArea);
        row++;

        // Create the error label
        errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorLabel.setTextFill(Color.RED);
        errorLabel.setVisible(false);
        // The error and status labels span all three grid columns under the path row.
        pane.add(errorLabel, 0, row, 3, 1);
        row++;  // Should always be last for each row, automatic increment.

        // Create the status label
        statusLabel = new Label();
        statusLabel.setWrapText(true);
        pane.add(statusLabel, 0, row, 3, 1);
        row++;  // Should always be last for each row, automatic increment.

        // Create the generate and cancel buttons
        ButtonBar buttonBar = new ButtonBar();
        Button generateButton = new Button("Generate Report");
        generateButton.setOnAction((ActionEvent event) -> onGenerate());
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction((ActionEvent event) -> hide());
        buttonBar.getButtons().addAll(generateButton, cancelButton);
        pane.add(buttonBar, 0, row, 3, 1);
        row++;  // Should always be last for each row, automatic increment.

        // The controls listed here are disabled together during generation; the labels are not
        // included.
        controls = List.of(
                outputDirectoryField,
                descriptionTextArea,
                selectFileButton,
                generateButton,
                cancelButton
        );
    }

    public void show() {
        // Each showing clears old messages and replaces any earlier selection with the default
        // path. If the default path is rejected, the selection becomes null.
        setStatus("", false);
        setError("", false);
        validateAndSetSelectedFile(ReportUtils.defaultFilePath(), true);
        stage.show();
    }

    private void setError(String errorText, boolean visible) {
        errorLabel.setText(errorText);
        errorLabel.setVisible(visible);
    }

    private void setStatus(String statusText, boolean visible) {
        statusLabel.setText(statusText);
        statusLabel.setVisible(visible);
    }

    public void hide() {
        stage.hide();
    }

    private void onGenerate() {

        // Disable the UI and set wait cursor
        toggleAllControls(true);
        pane.setCursor(Cursor.WAIT);

        // Ensure the selected file is valid
        boolean valid = selectedFile != null && validateAndSetSelectedFile(selectedFile, true);

        // Attempt to generate the report
        if (valid) {
            // Blank or whitespace-only text becomes null; anything else is passed on trimmed.
            String rawDescription = null;
            if (descriptionTextArea.getText() != null && !descriptionTextArea.getText().trim().isEmpty()) {
                rawDescription = descriptionTextArea.getText().trim();
            }
            // Copied into an effectively final local so the async lambda can capture it.
            String description = rawDescription;
            // runAsync without an executor runs on the common ForkJoinPool, keeping the dialog
            // responsive. JavaFX labels may only be changed on the FX thread, hence the
            // runOnFxThread wrappers in the callbacks.
            CompletableFuture.runAsync(() -> {
                ReportBuilder reportBuilder = new ChartWindowReportBuilder(selectedFile, true, description);

                // A null or empty message hides the label instead of showing blank text. Each new
                // error replaces the previous one.
                boolean success = reportBuilder.build(error -> JavaFXUtilities.runOnFxThread(() -> {
                    if (error != null && !error.isEmpty()) {
                        setError(error, true);
                    } else {
                        setError("", false);
                    }
                }), status -> JavaFXUtilities.runOnFxThread(() -> {
                    if (status != null && !status.isEmpty()) {
                        setStatus(status, true);
                    } else {
                        setStatus("", false);
                    }
                }));

                // Close the dialog if successful
                JavaFXUtilities.runOnFxThread(() -> {
                    // On failure the dialog stays open with the last error shown; the controls are
                    // re-enabled in either case.
                    if (success) {
                        stage.hide();
                    }
                    // Re-enable the UI and restore the cursor
                    toggleAllControls(false);
                    pane.setCursor(Cursor.DEFAULT);
                });
            });
        } else {
            // Re-enable the UI and restore the cursor
            toggleAllControls(false);
            pane.setCursor(Cursor.DEFAULT);
        }
    }

    private void toggleAllControls(boolean disable) {
        controls.forEach(control -> control.setDisable(disable));
    }

    private static Label createTitleLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight : bold;");
        label.setWrapText(true);
        return label;
    }

    /**
     * Opens a file chooser dialog to select the output directory or file.
     */
    private void onSelectFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Specify Report File");
        // The chooser starts in the parent of the current selection if that folder exists.
        // Otherwise it uses ReportUtils' default parent directory, or the user's home directory
        // when that default is null.
        if (selectedFile != null && selectedFile.getParentFile() != null && selectedFile.getParentFile().exists()) {
            fileChooser.setInitialDirectory(selectedFile.getParentFile());
        } else {
            String defaultDirPath = ReportUtils.defaultParentDirectory();
            if (defaultDirPath == null) {
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
            } else {
                fileChooser.setInitialDirectory(new File(defaultDirPath));
            }
        }

        // showSaveDialog blocks until the chooser closes and returns null on cancel, which leaves
        // the selection unchanged.
        File nextFile = fileChooser.showSaveDialog(stage);
        if (nextFile != null) {
            validateAndSetSelectedFile(nextFile, true);
        }
    }

    private boolean validateAndSetSelectedFile(String rawFilePath, boolean truncate) {
        // The previous error is cleared first, so only this attempt's message is shown.
        setError("", false);
        // Null, empty or whitespace-only input is rejected before any File is built.
        if (rawFilePath == null || rawFilePath.trim().isEmpty()) {
            selectedFile = null;
            setError("Selected file may not be empty", true);
            return false;
        }
        File nextFile = new File(rawFilePath);
        boolean valid = validateAndSetSelectedFile(nextFile, truncate);
        // Unlike the File overload, a rejected typed path also clears the previous selection.
        if (!valid) {
            selectedFile = null;
        }
        return valid;
    }

    /**
     * Validates the supplied file as a valid output file and updates the UI accordingly.
     *
     * @param nextFile The file to validate and set as the selected file.(include the file name)
     * @param truncate Whether to truncate the displayed paths if they are too long.
     * @return True if the file is valid for use, false otherwise.
     */
    private boolean validateAndSetSelectedFile(File nextFile, boolean truncate) {
        // The error is cleared here too, because the chooser and onGenerate call this overload
        // directly.
        setError("", false);

        // First ensure that the file exists (or it's parent can be created)
        boolean valid = ReportUtils.validateOutputFile(nextFile, errorMessage -> setError(errorMessage, true));

        if (!valid) {
            return false;
        }

        // Valid selection
        selectedFile = nextFile;

        // With truncate set, the field text is replaced. Paths over 100 characters go through
        // Utilities.reducedFilePath with that limit: a 140-character path is reduced, while an
        // 80-character one is shown unchanged.
        if (truncate) {
            // Muting the listener stops the shortened text from being revalidated as if it were
            // the real path.
            enableListener.set(false);
            String filePath = selectedFile.getPath();
            int truncateLength = 100;
            if (filePath.length() > truncateLength) {
                String shortenedFilePath = Utilities.reducedFilePath(filePath, truncateLength);
                outputDirectoryField.setText(shortenedFilePath);
            } else {
                outputDirectoryField.setText(filePath);
            }
            enableListener.set(true);
        }

        return true;
    }


}
