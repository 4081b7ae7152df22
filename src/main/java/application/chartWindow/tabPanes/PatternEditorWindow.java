package application.chartWindow.tabPanes;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;

import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;

/**
 * A non-modal window, holding the pattern table editors laid out side by
 * side and a live preview of the patterns.  The stage itself is only
 * created the first time the window is shown.
 */

public class PatternEditorWindow {
    private PatternEditorWindowUI controller;
    private Label runningNotice;
    private Stage stage;

    //the pattern tables to lay out side by side in the window
    private final List<Node> tableNodes = new ArrayList<>();

    /**
     * The layout is loaded here rather than when the window is shown, because PatternDisplay takes
     * the preview pane from getController() before the window opens.
     */
    public PatternEditorWindow() {
        //get our layout to load, and create it
        URL url = PatternEditorWindow.class.getResource("/application/chartWindow/tabPanes/PatternEditorWindowUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        //set the default classloader, if none is set
        if (fxmlLoader.getDefaultClassLoader() == null) fxmlLoader.setDefaultClassLoader(getClass().getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        //now load our controls and get their controller
        try {
            // A missing layout resource gives a null URL and fails here. A read error comes out as
            // a RuntimeException.
            fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
        }catch (IOException ioe) {
            throw new RuntimeException(ioe) ;
        }

        //set up the buttons
        controller.patternSaveBtn.setTooltip(new QTooltip("Save the output patterns to a pattern file"));
        controller.patternLoadBtn.setTooltip(new QTooltip("Load output patterns from a pattern file, replacing the current patterns"));
        controller.showRepeatsCB.setTooltip(new QTooltip("Show the pattern repeated in the display, as set by the Repeat Mode and Repeat Count"));

        //the running notice, advising that editing is disabled whilst patterns run
        runningNotice = new Label("Pattern running - editing disabled");
        runningNotice.setStyle("-fx-text-fill: orange;");
        HBox.setMargin(runningNotice, new Insets(0, 0, 0, 10));
        // While hidden and unmanaged, the notice takes no toolbar space, until
        // setRunningNoticeVisible turns both on.
        runningNotice.setVisible(false);
        runningNotice.setManaged(false);
        controller.toolbarHBox.getChildren().add(runningNotice);

        //and the info circle, with a few words about running patterns
        Region toolbarSpacer = new Region();
        // The growing spacer pushes the info circle to the right end of the toolbar, so it must
        // stay between the notice and the circle.
        HBox.setHgrow(toolbarSpacer, Priority.ALWAYS);
        controller.toolbarHBox.getChildren().addAll(
                toolbarSpacer,
                new InfoCircle("Patterns run relative to the rail voltage when the pattern begins.  " +
                        "For example, to create a ramp up, you need to set the rail voltage to zero in the output tab first.  " +
                        "To end at the same voltage you started at, the last pattern point must be a zero.", 8, 360, 120, "Patterns", PopOver.ArrowLocation.TOP_RIGHT).createNode()
        );
    }

    /** Create the Stage the first time the window is shown */
    private void buildStage() {
        // rootVBox can belong to only one Scene, so this runs once; show() calls it only while
        // stage is null.
        Scene scene = new Scene(controller.rootVBox);
        //add the css
        scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

        //create the window itself - resizable and non-modal
        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Edit Patterns");
        stage.setScene(scene);
        // The owner and modality must be set before the stage is first shown.
        stage.initOwner(Globals.primaryStage);
        stage.initModality(Modality.NONE);
        stage.setResizable(true);
        stage.setMinWidth(500);
        stage.setMinHeight(560);
    }

    /**
     * Set the pattern table UIs to lay out side by side in the window
     * @param nodes: the pattern table UIs
     */
    public void setTableNodes(List<? extends Node> nodes) {
        tableNodes.clear();
        tableNodes.addAll(nodes);
        populateTables();
    }

    private void populateTables() {
        // setAll replaces any earlier tables in the row.
        controller.tablesHBox.getChildren().setAll(tableNodes);
        //let each table share the available width equally
        for (Node node : tableNodes) HBox.setHgrow(node, Priority.ALWAYS);
    }

    /**
     * Set the pattern preview, and bind it to the size of the preview pane
     * @param patternDisplay: the pattern preview
     */
    public void setPreview(PatternDisplay patternDisplay) {
        // Unmanaged, the canvas is not sized by the pane's layout; its size follows the pane
        // through the bindings instead.
        patternDisplay.setManaged(false);
        patternDisplay.widthProperty().bind(controller.previewPane.widthProperty());
        patternDisplay.heightProperty().bind(controller.previewPane.heightProperty());
        controller.previewPane.getChildren().setAll(patternDisplay);
    }

    /**
     * Show or hide the 'pattern running' notice, for when editing is disabled
     * @param visible: true to show the notice
     */
    public void setRunningNoticeVisible(boolean visible) {
        runningNotice.setVisible(visible);
        runningNotice.setManaged(visible);
    }

    public PatternEditorWindowUI getController() {
        return controller;
    }

    /**
     * The Window to use as the owner for dialogs raised from the pattern
     * editor contents, so that they display in front of the editor window.
     * @return: the pattern editor window, or the main window if not showing
     */
    public Window getDialogOwner() {
        // While the editor is hidden, dialogs go to the main window.
        return isShowing() ? stage : Globals.primaryStage;
    }

    public boolean isShowing() {
        return stage != null && stage.isShowing();
    }

    public void show() {
        if (stage == null) buildStage();
        stage.show();
        // Brings an already open window back in front.
        stage.toFront();
    }

    public void hide() {
        if (stage != null) stage.hide();
    }

    /**
     * Only hides: the stage and its contents are kept and can be shown again.
     */
    public void shutdown() {
        hide();
    }
}
