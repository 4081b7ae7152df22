/*
 * Builds and runs the standalone breaker window. The constructor loads the FXML layout into a new
 * non-modal stage owned by the primary stage, adds the stylesheets, and then fills it in order:
 * the four-column grid of breaker panels, the status bar, and the menu handlers. All of these read
 * the layout controller taken from the loader. Every panel gets the same BreakerController, and
 * measurements start both during construction and again in show(). The window close request and
 * the Exit menu both go through shutdown(), which calls close() and then runs the close runnable
 * on a background thread.
 */
package breaker.view.standalone;

import appBase.AboutDialog;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.Globals;
import application.chartWindow.tabPanes.TabTitleBox;
import application.qpsMain;
import application.userMessages.UserMessageDialog;
import application.userMessages.UserMessageIndicatorButton;

import breaker.controller.BreakerController;
import breaker.view.BreakerControlsWindow;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.hotswap.HotSwapPanel;
import breaker.view.lane.LanePanel;
import breaker.view.measurement.MeasurementPanel;
import breaker.view.powerinject.PowerInjectionSyncPanel;
import breaker.view.signals.SourcesPanel;
import breaker.view.triggering.TriggeringPanel;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import docs.DocsUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;
import utils.FileUtils;
import utils.javafx.QTooltip;

/**
 * The <code>BreakerOnlyMain</code> class controls the interaction between
 * the main layout for the standalone breaker application and the content displayed
 * in the main panel.
 *
 */
public class BreakerOnlyMain {
    private static final Logger LOGGER = LoggerFactory.getLogger(BreakerOnlyMain.class);

    /**
     * Applied to both the FXML root pane and the grid built in initMainUI. The colour is a
     * looked-up CSS colour, so it resolves only if a stylesheet on the scene or an ancestor
     * defines it.
     */
    private static final String BACKGROUND_STYLE = "-fx-background-color : -fx-elsano-color-002;";

    /**
     * Assigned inside the constructor's try block. If loading fails, the constructor throws, so no
     * half-built window object escapes.
     */
    private final Stage       stage;
    /**
     * The controller object created by the FXMLLoader. It supplies the scroll area, the bottom
     * tool bar and every menu item wired below.
     */
    private final BreakerOnlyMainLayout layout;
    private final BreakerController     breakerController;

    /**
     * Kept as a field rather than a local because the config-button handler reads this.tabTitleBox
     * when clicked, to anchor the settings popover to its button.
     */
    private TabTitleBox tabTitleBox;

    /**
     * Run synchronously on the FX thread by the New Connection menu item, unlike the close
     * runnable.
     */
    private final Runnable    onNewConnectionRunnable;
    /**
     * Run only through shutdown(), off the FX thread. Calling close() by itself never runs it.
     */
    private final Runnable       onCloseRunnable;

    /**
     * Kept so that show() and close() can start and stop the measurement cycle that initMainUI
     * begins.
     */
    private MeasurementPanel     measurementPanel;

    /**
     * One instance is shared by the sources and hot-swap panels, and close() closes it together
     * with this stage.
     */
    private BreakerControlsWindow breakerControlsWindow;

    /**
     * Constructor for the Breaker-Only-Main Controller.
     * Provide the controller and a runnable to be executed on close.
     * {@link #onCloseRunnable}
     * @param breakerController     Breaker controller to interact with
     * @param onNewConnectionRunnable The runnable to be executed when
     *                           'New Connection' is selected.
     * @param onCloseRunnable Executable to run once the window has been closed.
     */
    public BreakerOnlyMain(BreakerController breakerController, Runnable onNewConnectionRunnable, Runnable onCloseRunnable){
        this.breakerController = breakerController;
        this.onNewConnectionRunnable = onNewConnectionRunnable;
        this.onCloseRunnable = onCloseRunnable;

        // Initialise the basic UI elements using the FXML document. //

        final URL url = BreakerOnlyMain.class.getResource("/breaker/view/standalone/BreakerOnlyMainLayout.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();

        // A default class loader is installed only when none is set yet, so the FXML types resolve
        // through this class's loader without replacing one chosen elsewhere.
        if( FXMLLoader.getDefaultClassLoader() == null ){
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }

        // The location is set even though loading reads from a stream, so relative references
        // inside the FXML resolve against the file's URL.
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        final AnchorPane pane;

        try
        {
            pane = fxmlLoader.load(url.openStream());

            final Scene scene = new Scene(pane);

            // Each relative resource name resolves against the package of the class it is called
            // on. The three sheets therefore come from the packages of AboutDialog and qpsMain.
            scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

            // Style stage.
            this.stage = new Stage();
            this.stage.getIcons().addAll(Globals.applicationIcons);
            if( Globals.windowTitleBase != null ){
                this.stage.setTitle(Globals.windowTitleBase);
            }
            this.stage.setScene(scene);
            // Owner and modality can only be set before a stage is first shown, which is why they
            // are fixed here. NONE means the owner window stays usable.
            this.stage.initOwner(Globals.primaryStage);
            this.stage.initModality(Modality.NONE);
            this.stage.setWidth(1200);
            this.stage.setHeight(600);

            // Valid only after load() has run. It returns the controller instance the FXML
            // declared, whose fields the init methods use.
            this.layout = fxmlLoader.getController();
        }catch (IOException e){
            LOGGER.error("Failed to get layout for BreakerControls", e);
            // The IOException is logged with its stack trace, but the thrown exception carries
            // only a message and not the cause.
            throw new IllegalStateException("Could not create Breaker Controls window");
        }

        // Routes the window's own close button through shutdown(), so closing the window also runs
        // the close runnable.
        this.stage.setOnCloseRequest(event -> shutdown());

        // Set up style sheet
        String stylesheet = this.getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
        // Added only to the scroll pane, so these tab styles reach just the main content subtree
        // and not the menu or status bar.
        this.layout.mainContentScroll.getStylesheets().add(stylesheet);

        // Set content background.
        pane.setStyle(BACKGROUND_STYLE);
        // A solid white border using the default widths, drawn around the whole root pane.
        pane.setBorder(new Border( new BorderStroke( Color.WHITE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS )));

        // Initialise the main panels on the main GUI.
        initMainUI();

        //  Initialise the bottom status area.
        initStatusBar();

        // Initialise the menu bar components.
        initMenuBar();
    }

    //=====================================================
    // Private Methods

    /**
     * Initialise the main UI layout components.
     */
    private void initMainUI(){
        // Create main pane and style.
        final GridPane mainPane = new GridPane(  );
        mainPane.setPadding( new Insets( 10, 10, 10, 10 ) );
        mainPane.setHgap( 10.0 );
        mainPane.setVgap( 10.0 );
        mainPane.setStyle(BACKGROUND_STYLE);

        // The row stays 0, giving a single row. The column index advances after each column is
        // placed, so it ends at 4 and also sizes the constraint loop below.
        int row = 0;
        int column = 0;

        // Initialise the Breaker Controls Window.
        breakerControlsWindow = new BreakerControlsWindow(breakerController, stage);

        /*************************
         * First Column of UI.
         *************************/

        // Signals and Sources panel.
        final SourcesPanel sourcesPanel = new SourcesPanel(breakerController, breakerControlsWindow);
        final TitledPane sourcesTitledPane = new TitledPane("Signals and Sources", sourcesPanel.getPane());
        sourcesTitledPane.setAnimated( false );
        // With animation off and collapsing disabled, every titled pane below stays permanently
        // expanded and acts only as a labelled frame.
        sourcesTitledPane.setCollapsible( false );

        // Hot-Swap Panel.
        final HotSwapPanel hotSwapPanel = new HotSwapPanel(breakerController, breakerControlsWindow, true);
        final TitledPane hotSwapTitledPane = new TitledPane("Hot-Swap", hotSwapPanel.getPane());
        hotSwapTitledPane.setAnimated( false );
        hotSwapTitledPane.setCollapsible( false );

        // Add content to the vbox.
        final VBox firstColumnVBox = new VBox(sourcesTitledPane, hotSwapTitledPane);
        firstColumnVBox.setSpacing( 10.0 );
        // Each column is a VBox of two titled panes spaced 10 px apart, placed at the current
        // column of row 0.
        mainPane.add(firstColumnVBox, column, row);
        column++;

        /*************************
         * Second Column of UI.
         *************************/

        // Glitching Panel.
        final GlitchingPanel glitchingPanel = new GlitchingPanel(breakerController);
        final TitledPane glitchingTitledPane = new TitledPane("Signal Glitching", glitchingPanel.getPane());
        glitchingTitledPane.setAnimated( false );
        glitchingTitledPane.setCollapsible( false );

        // Lane width panel.
        final LanePanel lanePanel = new LanePanel(breakerController);
        final TitledPane laneTitledPane = new TitledPane("Lane Width", lanePanel.getPane());
        laneTitledPane.setAnimated( false );
        laneTitledPane.setCollapsible( false );

        // Add content to the vbox.
        final VBox secondColumnVBox = new VBox(glitchingTitledPane, laneTitledPane);
        secondColumnVBox.setSpacing( 10.0 );
        mainPane.add(secondColumnVBox, column, row);
        column++;

        /*************************
         * Third Column of UI.
         *************************/

        // Triggering Panel.
        final TriggeringPanel triggeringPanel = new TriggeringPanel(breakerController);
        final TitledPane triggeringTitledPane = new TitledPane("Triggering", triggeringPanel.getPane());
        triggeringTitledPane.setAnimated( false );
        triggeringTitledPane.setCollapsible( false );

        // Power Injection Sync Panel.
        final PowerInjectionSyncPanel powerInjectionSyncPanel = new PowerInjectionSyncPanel(breakerController);
        final TitledPane powerInjectSyncTitledPane = new TitledPane("Power Injection Sync", powerInjectionSyncPanel.getPane());
        powerInjectSyncTitledPane.setAnimated( false );
        powerInjectSyncTitledPane.setCollapsible( false );

        // Add content to the vbox.
        final VBox thirdColumnVBox = new VBox(triggeringTitledPane, powerInjectSyncTitledPane);
        thirdColumnVBox.setSpacing( 10.0 );
        mainPane.add(thirdColumnVBox, column, row);
        column++;

        /*************************
         * Fourth Column of UI.
         *************************/

        // Measurement Panel.
        this.measurementPanel = new MeasurementPanel(breakerController, null);
        // The title is empty and the two strings are descriptive texts. The handler opens the
        // measurement popover beside the box's config button and returns null as its result.
        this.tabTitleBox = new TabTitleBox("",
                                "View basic measurements from the breaker",
                        "Breaker measurement settings",
                event -> {
                    this.measurementPanel.getMeasurementPanelPopOver().show( this.tabTitleBox.getConfigButton() );
                    return null;
                });

        // Put content onto a vbox with the other settings button.
        final VBox innerMeasurePanel = new VBox(tabTitleBox.titleBorderPane(), measurementPanel.getNode());
        innerMeasurePanel.setSpacing( 10.0 );

        final TitledPane measurementTitledPane = new TitledPane("Breaker Measurements", innerMeasurePanel);
        measurementTitledPane.setAnimated( false );
        measurementTitledPane.setCollapsible( false );

        // Add content to the vbox.
        final VBox fourthColumnVBox = new VBox(measurementTitledPane);
        fourthColumnVBox.setSpacing( 10.0 );
        mainPane.add(fourthColumnVBox, column, row);

        // Start the measurements.
        measurementPanel.onChangeVisible( true );
        column++;

        // Set the column constraints for the grid.
        for (int i = 0; i < column; i++){
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setMinWidth( 250.0 );
            columnConstraints.setHgrow( Priority.ALWAYS );
            mainPane.getColumnConstraints().add( columnConstraints );
        }

        // Add the main panel to the scrollbar.
        layout.mainContentScroll.setContent( mainPane );
    }

    /**
     * Initialise the status bar at the bottom of the stage.
     */
    private void initStatusBar(){
        // Initialise buttons

        final ToolBar bottomBar = layout.bottomButtonBar;

        // The connection type is fixed to USB, and the matching icon is loaded below.
        final String      conType = "USB";
        // The icon is scaled to fit 20×20, keeping its aspect ratio and using smooth filtering.
        final Image connectionTypeImage = new Image(this.getClass().getResource("/application/icons/usb-icon.png").toExternalForm(),
                20,
                20,
                true,
                true);
        final ImageView connectionTypeImageView = new ImageView(connectionTypeImage);
        final Button connectionTypeButton = new Button();
        connectionTypeButton.setGraphic(connectionTypeImageView);
        connectionTypeButton.setOnAction(event -> {});
        connectionTypeButton.setTooltip(new QTooltip( "Device Connected Over: " + conType ));
        // The button has an empty handler and is disabled, so it only shows the connection type
        // and never acts.
        connectionTypeButton.setDisable(true);
        bottomBar.getItems().add(connectionTypeButton);

        // User messages
        final UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createInstance();
        // The indicator comes from the class's own factory method, and only its node is added to
        // the bar.
        bottomBar.getItems().add(userMessageIndicatorButton.getNode());
    }

    /**
     * Attaches every menu action to the FXML menu items and disables the Device Properties item.
     */
    private void initMenuBar(){
        // Disable Device Properties.
        layout.mnuDeviceProperties.setDisable( true );

        layout.mnuNewConnection.setOnAction(event -> onNewConnectionRunnable.run());
        // Exit takes the same path as the window close request, so both run the close runnable.
        layout.mnuExit.setOnAction(event -> shutdown());

        layout.mnuPreferences.setOnAction( event -> PreferencesWindow.showWindow() );

        layout.menuHelpAbout.setOnAction(event -> AboutDialog.showWindow() );

        layout.menuHelpOpenDocQPSAutomationManual.setOnAction(event -> {
            try {
                File manualHtmlFile = CommonFiles.getUserManualHtmlFile();

                // When the manual file is absent, the user gets a warning and no browser is
                // started.
                if (!manualHtmlFile.exists()) {
                    UserMessageDialog.showWarning("Manual Not Found", "The QPS Automation Manual could not be found.");
                    return;
                }

                String urlString = manualHtmlFile.toURI().toURL().toString();

                // Start the browser.
                OSErrorPair<Boolean> response = WebUtilities.startBrowser(urlString);

                if (response.isError()) {

                    String responseError = response.getQ();
                    // The error text is split at its first colon. For example, "Browser Error: not
                    // found" becomes the header "Browser Error" and the content "not found".
                    String header = responseError.substring(0, responseError.indexOf(":")).trim();
                    String content = responseError.substring(responseError.indexOf(":") + 1).trim();

                    UserMessageDialog.showWarning(header, content);
                }
            } catch (MalformedURLException exception) {
                // A malformed file URL is only logged. The user sees no message in that case.
                LOGGER.error("Error extracting reference url", exception);
            }
        });


        // The same page as the main window's item: the built manual at its command reference.
        layout.menuHelpOpenDocCommandReference.setOnAction(event -> DocsUtil.menuHelpOpenDocCommandReference(layout.menuHelpOpenDocCommandReference));

        // Opens the whats new window
        layout.menuHelpWhatsNew.setOnAction(event -> WhatsNewWindow.showWindow());

        // Opens the check for updates dialog
        layout.menuHelpUpdates.setOnAction(event -> CheckForUpdatesDialog.showWindow());

        layout.mnuLogDir.setOnAction(event -> FileUtils.openLogDirectoryInExplorer());

        // Both reset items first ask for confirmation in a dialog owned by this stage before
        // calling the controller.
        layout.mnuResetDeviceDefault.setOnAction(event -> onDeviceResetDefault());
        layout.mnuResetDeviceFactory.setOnAction(event -> onDeviceResetFactory());
    }

    /**
     * Show the stage and set measurements running.
     */
    public void show(){
        // The window is centred, shown and raised, and then measurements resume, reversing what
        // close() stops.
        this.stage.centerOnScreen();
        this.stage.show();
        this.stage.toFront();
        measurementPanel.onChangeVisible( true );
    }

    /**
     * Close the stage and stop measurements being run.
     */
    public void close(){
        // The steps run in this order: the controls window closes, measurements are hidden and
        // their cycle stopped, and only then does the stage close.
        breakerControlsWindow.close();
        measurementPanel.onChangeVisible( false );
        measurementPanel.doStopCycle();
        this.stage.close();
    }

    /**
     * Close the window and shutdown the application by
     * executing the close runnable.
     */
    public void shutdown(){
        close();

        // Runs on the common fork-join pool, so shutdown() returns at once and the close runnable
        // never runs on the FX thread.
        CompletableFuture.runAsync(onCloseRunnable);
    }

    /**
     * Shows a dialogue to confirm the reset.
     */
    private void onDeviceResetDefault() {

        // Build alert.
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // Owned by this stage, so the dialog is placed relative to the breaker window rather than
        // the primary stage.
        alert.initOwner(this.stage);
        alert.setTitle("Confirm Resetting of the Device to Default State");
        alert.setHeaderText("Confirm the resetting of the device.");
        alert.setContentText("Are you sure you want to reset the device?");

        // Build buttons.
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        // Make 'No' the default button.
        final Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        // No is made the default button so that pressing Enter cannot confirm a reset by accident.
        yesButton.setDefaultButton(false);
        final Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);

        // Display window and get response.
        Optional<ButtonType> option = alert.showAndWait();

        // showAndWait blocks until the dialog closes. Any outcome other than Yes, including no
        // result at all, leaves the device untouched.
        if (option.isPresent() && option.get() == ButtonType.YES) {
            breakerController.resetDeviceDefaultState();
        }
    }

    /**
     * Shows a dialogue to confirm the reset.
     */
    private void onDeviceResetFactory() {

        // Build alert.
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(this.stage);
        alert.setTitle("Confirm Resetting of the Device to Factory Settings");
        alert.setHeaderText("Confirm the resetting of the device.");
        // Same flow as the default reset, but the message adds a note that LAN settings may need
        // resetting afterwards.
        alert.setContentText("Are you sure you want to reset the device?\n\n" +
                "Note that resetting the device to factory settings may require the LAN settings to be reset.");

        // Build buttons.
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        // Make 'No' the default button.
        final Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        final Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        // As in the default reset, No is the default button so that Enter declines the factory
        // reset.
        noButton.setDefaultButton(true);

        // Display window and get response.
        Optional<ButtonType> option = alert.showAndWait();

        // Only an explicit Yes leads to the factory-state reset on the controller.
        if(option.isPresent() && option.get() == ButtonType.YES){
            breakerController.resetDeviceFactoryState();
        }
    }
}
