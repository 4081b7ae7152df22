/*
 * Drives the main window: it wires the menu bar, runs the connection screen or the -open/-connect
 * command-line paths, and swaps the centre of the main BorderPane between a live device view and a
 * recording view, or hides the stage for a breaker-only window. Opening a recording goes through
 * the Globals.selectedArchive listener to newArchiveSelected and openRecordingView. Connecting
 * goes from showCCS through connectionVerification and checkCCSData to sourceSelected, then to
 * openDeviceView or openBreakerStandaloneWindow. The device field, the two entry lists and the
 * performance and breaker windows are shared state that closeWindows and the view switches tear
 * down before a new view is built. Each view clears the menu bindings with removeMenuItemBinds
 * before setting or rebinding item states.
 */
package application;

import Channels.ChannelInfoRecord;

import CommonConnectionScreen.CommonConnectionScreenData;
import CommonConnectionScreen.CommonConnectionScreen_2;
import CommonConnectionScreen.DeviceRecover;

import FileIO.FileDeletionManager;

import IOCommand.CmdStruct;
import IOCommand.DeviceResponseObject;

import annotations.Annotation;

import appBase.AboutDialog;
import appBase.AppVersion;
import appBase.AppVersionChecker;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.performance.DevicePerformanceControlsWindow;
import application.chartWindow.tabPanes.controls.performance.DeviceStreamValidationWindow;
import application.chartWindow.tabPanes.controls.performance.PerformanceControlsWindow;
import application.logging.LogViewerDialog;
import application.mac.MacApplicationMenu;
import application.notification.usb.CheckUSBDevices;
import application.userMessages.UserMessageDialog;

import valdeTor.ValdeTor;
import valdeTor.dsconverter.batchconverter.BatchDataStorageConverterDialog;
import valdeTor.edit.DeleteChannelsDialog_SameProject;

import breaker.controller.ErrorListener;
import breaker.controller.HardwareBreakerController;
import breaker.model.support.BreakerSupport;
import breaker.view.standalone.BreakerOnlyMain;

import calculate.channel.ExpressionChannelDialog;
import calculate.cursors.CalculateAtCursorsDialog;
import calculate.fft.FFTDialog;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.files.sparse.SparseDataStorage;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;
import com.elsano.qps.reports.ReportConfigurationDialog;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;
import csvUtils.importer.recording.csvfiles.CSVsRecordingImporter;
import csvUtils.importer.user.CSVUserDataImporter;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.DeviceChannels;
import dataSource.LoopRecordingManager;

import deviceUI.ChartMode;
import deviceUI.Device;
import deviceUI.DeviceConfigurationArchive;
import deviceUI.RecordingProperties;
import deviceUI.StreamProperties;

import norroRen.DeviceCommandInterface;
import norroRen.DeviceInfoBase;
import norroRen.DeviceUIController;

import docs.DocsUtil;

import externalInterface.TelnetServer;

import fixtures.Fixture;
import fixtures.FixtureProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppState;
import properties.ConfigManager;
import properties.StatsGridProperties;

import qis.QISIOServer;
import qis.QISManager;

import zenteRix.virtualDevice.ArchivedDevice;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.VirtualDevice;

import tools.realign.RealignDialog;

import utils.CommonFiles;
import utils.DebugUtil;
import utils.FileUtils;
import utils.FrameRateMeter;
import utils.stats.CacheConfig;
import utils.stats.CacheStats;

public class qpsMainController
{
    private static final Logger LOGGER = LoggerFactory.getLogger ( qpsMainController.class );

    @FXML
    private Menu subMenuImport;
    @FXML
    private Menu subMenuExport;
    @FXML
    private AnchorPane mainAnchorPane;
    @FXML
    private Pane splitRightPane;
    @FXML
    private VBox vbLoadingDisplay;
    @FXML
    private BorderPane mainBorderPane;
    @FXML
    protected MenuBar tbMenuBar;
    @FXML
    private MenuItem mnuNew;
    @FXML
    private MenuItem mnuSave;
    @FXML
    private MenuItem mnuSaveAndOpen;
    @FXML
    private MenuItem mnuExportToCSV;
    @FXML
    private MenuItem mnuIExportCSV_WT;
    @FXML
    private MenuItem mnuIExportTrace_CS;
    @FXML
    private MenuItem mnuIExportCSV_CS;
    @FXML
    private MenuItem mnuIExportReport;
    @FXML
    private MenuItem mnuIImportCSV_NewRecordingSingleFile;
    @FXML
    private MenuItem mnuIImportCSV_NewRecordingMultipleFiles;
    @FXML
    private MenuItem mnuIImportCSV_CustomChs;
    @FXML
    private MenuItem mnuOpen;
    @FXML
    private Menu mnuRecentRecordings;
    @FXML
    private MenuItem mnuPreferences;
    @FXML
    private MenuItem mnuClose;
    @FXML
    private Menu mnuWindows;
    @FXML
    private MenuItem mnuStatsGridWin;
    @FXML
    private MenuItem mnuQISTerminal;
    @FXML
    private ImageView ivLoadingImage;
    @FXML
    private Label ivLoadingLabel;
    /**
     * Folder of the recording that openRecordingView last opened; layoutTabs builds its
     * ArchivedDevice from it, so it stays empty until a recording view has been created.
     */
    private String recordingDirectory = "";

    // Display Menu controls
    @FXML
    private Menu mnuDisplay;
    /**
     * Handed to DisplayMenuManager in initMenus together with the chart and timeline items; this
     * class does not read it itself.
     */
    @FXML
    private CheckMenuItem hoverHighlightMenuItem;
    @FXML
    private MenuItem resetTabPositions;

    @FXML
    private Menu mnuChart;
    @FXML
    private Menu mnuChartAnnotate;
    @FXML
    private MenuItem mnuChartAddAnnotation;
    @FXML
    private MenuItem mnuChartAddComment;
    @FXML
    private Menu mnuChartScale;
    @FXML
    private Menu mnuChartZoom;
    @FXML
    private Menu mnuChartAxes;

    @FXML
    private Menu mnuTimeline;
    @FXML
    private Menu mnuTimelineAnnotate;
    @FXML
    private MenuItem mnuTimelineAddAnnotation;
    @FXML
    private MenuItem mnuTimelineAddComment;
    @FXML
    private MenuItem mnuTimelineBetweenTimes;
    @FXML
    private MenuItem mnuTimelineSaveRegionAs;
    @FXML
    private MenuItem mnuTimelineExportToCSV;

    @FXML
    private Menu mnuDevice;
    @FXML
    private MenuItem mnuDeviceDefaultState;
    @FXML
    private MenuItem mnuDeviceDefaultFactory;
    @FXML
    private MenuItem mnuDeviceResetFaults;
    @FXML
    private MenuItem mnuRecoverDevice;
    @FXML
    private Menu mnuProperties;
    @FXML
    private MenuItem mnuDeviceProperties;
    @FXML
    private MenuItem mnuRecordingProperties;
    @FXML
    private MenuItem mnuStreamProperties;

    // Tools menu
    @FXML
    private Menu toolsMenu;
    @FXML
    private MenuItem toolsRecordingsConverterMenuItem;
    @FXML
    private MenuItem toolsImportCSVNewRecordingSingleFileMenuItem;
    @FXML
    private MenuItem toolsImportCSVNewRecordingMultipleFilesMenuItem;

    // Calculate Menu
    @FXML
    private Menu calculateMenu;
    @FXML
    private MenuItem calculateAtCursorsMenuItem;
    @FXML
    private MenuItem expressionChannelMenuItem;
    @FXML
    private MenuItem calculateDFTMenuItem;

    // Edit Recording Menu
    @FXML
    private Menu editRecordingMenu;
    @FXML
    private MenuItem deleteChannelsMenuItem;

    // Align menu
    @FXML
    private MenuItem realignChannelsMenuItem;

    // Help menu
    @FXML
    private MenuItem menuHelpAbout;
    @FXML
    private MenuItem menuHelpWhatsNew;
    @FXML
    private MenuItem menuHelpUpdates;
    @FXML
    private MenuItem menuHelpOpenDocQPSAutomationManual;
    @FXML
    private MenuItem menuHelpOpenDocCommandReference;
    @FXML
    private MenuItem mnuRealTimeLogViewer;
    @FXML
    private MenuItem mnuLogDir;
    @FXML
    private MenuItem mnuKeyboardShortcuts;

    @FXML
    private MenuItem debugPerformanceMenuItem;
    @FXML
    private MenuItem devicePerformanceMenuItem;
    @FXML
    private MenuItem deviceStreamValidationMenuItem;
    @FXML
    private Menu debugMenu;

    /**
     * Built with no owner in initialise; showCCS builds one owned by the primary stage only when
     * this is null, and the poll in showCCS sets it back to null once the screen has closed, so
     * each later showCCS gets a fresh screen.
     */
    private CommonConnectionScreen_2 ccs = null;

    /**
     * Each device view adds one entry; closeWindows shuts down each entry's window and empties the
     * list before the next view is opened.
     */
    private final List<TreeDeviceEntry> newDeviceList = new LinkedList<>();
    /**
     * Same role as newDeviceList for recording views; newArchiveSelected adds to it and
     * closeWindows empties it.
     */
    private final List<TreeFileEntry> newArchiveList = new LinkedList<>();

    /**
     * Live device wrapper, set by openDeviceView or createDevice. When it is set, a later switch
     * to another device, a recording or a breaker window shuts down its virtual device and sends
     * it "close" first, and the Device menu actions call it directly.
     */
    private Device device;
    /**
     * Holds the device's initial configuration in a device view and the ArchivedDevice's
     * configuration after layoutTabs in a recording view.
     */
    private DeviceConfigurationArchive configArchive;
    private PerformanceControlsWindow performanceControlsWindow;
    /**
     * While this is non-null, checkCCSData does not shut the application down on an exit request
     * with the primary stage hidden, since this window is still up.
     */
    private BreakerOnlyMain breakerOnlyMain; // View for breaker when no stream is available
    private QISTerminal qisTerminal;
    private RecentRecordings recentRecordings;
    /**
     * Becomes true from the primary stage's onShown handler set in initialise and never goes back
     * to false here.
     */
    private boolean isShown = false;
    protected MacApplicationMenu macApplicationMenu;
    private DevicePerformanceControlsWindow devicePerformanceControlsWindow;
    private DeviceStreamValidationWindow deviceStreamValidationWindow;
    /**
     * The last block passed to sourceSelected; restartConnection replays it after device recovery.
     */
    private SourceInfoBlock lastSourceSelected = null;


    /**
     * Must run before any recording is selected: initMenus creates recentRecordings, which the
     * selection listener uses, and macApplicationMenu, which is reset at the end of this method.
     */
    @FXML
    protected void initialise ()
    {
        // One listener serves both width and height, so any resize re-centres the loading display
        // through window_SizeChanged.
        ChangeListener <Number> resizeListener = ( observable, oldValue, newValue ) -> window_SizeChanged ();

        mainAnchorPane.widthProperty ().addListener ( resizeListener );
        mainAnchorPane.heightProperty ().addListener ( resizeListener );

        // The loading image and label start hidden; nothing in this class shows them again.
        ivLoadingImage.setVisible ( false );
        ivLoadingLabel.setVisible ( false );

        // Builds the Mac menu and the recent-recordings menu, both of which later steps here
        // depend on.
        initMenus ();

        //Listen for recordings being selected for opening
        Globals.selectedArchive.addListener ( new ChangeListener <String> ()
        {
            @Override
            public void changed ( ObservableValue <? extends String> observable, String oldValue, String qpsRecordingFilePath )
            {
                // The path may be the .qps file or its recording folder. Any path containing
                // ".qps" is cut to its parent, so "/data/rec1/rec1.qps" becomes "/data/rec1",
                // while "/data/rec1" is used as given.
                String archive = qpsRecordingFilePath;
                if ( qpsRecordingFilePath != null && qpsRecordingFilePath.contains ( ".qps" ) )
                {
                    //the file passed is the qps, extract just the parent recording directory
                    File f = new File ( qpsRecordingFilePath );
                    archive = f.getParent ();
                }

                // Null or empty stops here. This matters because the listener itself sets the
                // property back to null below, which fires this method again and must do nothing.
                if ( archive == null || archive.isEmpty () ) return;

                //disable delete on close
                if ( Globals.chartWindowClass != null && Globals.chartWindowClass.getStreamSource () != null )
                {
                    ChartWindowController chartWindowController = Globals.chartWindowClass;
                    // This clears the current stream source's delete-on-close flag before
                    // newArchiveSelected closes its window (a live view that never recorded has none).
                    chartWindowController.getStreamSource ().setDeleteOnClose ( false );
                }

                // Check if the recording needs converting to the current format
                ValdeTor.checkAndConvertOldRecording ( new File ( qpsRecordingFilePath ) );

                // New archive selected
                newArchiveSelected ( archive );

                // New recording has been opened
                Globals.selectedArchive.set ( null );

                //add the opened recording, to the top of the list of recent recordings
                if ( recentRecordings != null )
                {
                    // Resolves the .qps file inside the opened folder; when none is found, the
                    // recent list is left unchanged.
                    QPSFile qpsFile = QPSFile.fromQPSDir ( archive );

                    if ( qpsFile != null )
                    {
                        // The recent list stores the absolute path of the .qps file, not of the
                        // folder, and updateMenu rebuilds the menu so the new entry shows at once.
                        recentRecordings.add ( qpsFile.getQPSFile ().getAbsolutePath () );
                        recentRecordings.updateMenu ();
                    }
                }

            }
        } );

        // Shows Common Connection Screen on Startup if hideCCS parameter inactive
        ccs = new CommonConnectionScreen_2 ( null, CommonConnectionScreenData.getInstance () );
        // With hideCCS set, no screen is shown at startup, but ccs already exists, so a later
        // showCCS reuses this ownerless instance.
        if ( !Globals.hideCCS )
        {
            // MAIN marks the startup launch; File > New and the breaker window's new-connection
            // action use NEW_CONNECTION instead.
            CommonConnectionScreenData.getInstance ().launchType = CommonConnectionScreenData.LaunchType.MAIN;
            showCCS ();
        }

        // The flag is read through getIsShown by code that needs to know whether the main stage
        // has appeared yet.
        Globals.primaryStage.setOnShown ( event -> isShown = true );

        // The terminal is tied to its menu item here and stopped by shutdownQIS during shutdown
        // tasks.
        qisTerminal = new QISTerminal ( mnuQISTerminal );

        // Revert menu name back to app name at launch.
        macApplicationMenu.resetMenuName ();

    }

    /**
     * Opens the selected archive: closes the open windows, creates a TreeFileEntry for it,
     * adds it to the archive list and opens the recording view.
     */
    private void newArchiveSelected ( String newArchive )
    {
        // Closing first makes sure the previous device or recording windows have handed back their
        // data before the new entry is created and opened.
        closeWindows ();

        try
        {
            // Short pause after closing the old windows; an interruption is only logged and the
            // archive is still opened.
            Thread.sleep ( 100 );
        }
        catch ( InterruptedException e1 )
        {
            LOGGER.error ( "Interrupted during new archive selected", e1 );
        }

        TreeFileEntry tfe;
        // openRecordingView reads this entry's alias as the recording folder and creates its
        // ChartWindow when win is still null.
        tfe = new TreeFileEntry ( newArchive );

        // Kept in the list so that the next closeWindows shuts this recording's window down.
        newArchiveList.add ( tfe );

        // The title is app name, qualified version and folder, for example "<name> <version> :
        // /data/rec1"; sourceSelected builds the same form with the device's user string.
        Globals.windowTitleBase = AppVersion.getAppName () + " " + AppVersion.getQualifiedAppVersion () +
                                  " : " + newArchive;
        Globals.primaryStage.setTitle ( Globals.windowTitleBase );

        // The recording view shuts down any live device before it builds the chart window.
        openRecordingView ( tfe );
    }

    /**
     * Handles the -open and -connect command line arguments, otherwise shows the Common Connection Screen,
     * then processes the selection once the screen has closed.
     */
    public void showCCS ()
    {
        // Clears values from last CCS instance if again launched
        CommonConnectionScreenData.getInstance ().clear ();

        // Reuses the screen made in initialise when it is still present; after an earlier screen
        // has closed, a new one is created with the primary stage as owner.
        if ( ccs == null )
            ccs = new CommonConnectionScreen_2 ( Globals.primaryStage, CommonConnectionScreenData.getInstance () );

        //Check for --open argument
        if ( CommandLineArgs.getInstance ().contains_open () )
        {
            //check if the command argument is valid
            if ( CommandLineArgs.getInstance ().isValidOpen () )
            {
                //then call into the CommandLineArgs class to process the action
                boolean openOK = CommandLineArgs.getInstance ().openArchive ();
                // A failed open is only reported on stderr; the poll below still runs and hands
                // whatever the screen data holds to checkCCSData.
                if ( !openOK ) System.err.println ( "Error opening file." );
            }
            else
            {
                System.err.println ( "Invalid path and file specified with the -open command line argument." );
            }
            // Cleared so that a later showCCS, for example from File > New, shows the connection
            // screen instead of repeating the open.
            CommandLineArgs.getInstance ().setContainsOpen ( false );
        }

        //Check for --connect argument
        else if ( CommandLineArgs.getInstance ().contains_connect () )
        {
            //check if the command parameter for -connect is valid
            if ( CommandLineArgs.getInstance ().isValidConnect () )
            {
                // as the connection screen's choice does: a breaker-only device gets its breaker window
                Globals.standaloneBreakerSupport = BreakerSupport.ofBreakerOnlyDevice ( new DeviceInfoBase (
                        CommandLineArgs.getInstance ().getConnectDeviceString (), null ).getXMLFileName () );
                // The connection is made only once the QIS IO server reports ready, so this runs
                // later, off this call; the breaker support above is already set when checkCCSData
                // reads it.
                QISManager.getInstance ().getQISIOServerReadyFuture ().thenRun ( () ->
                {
                    String connectDeviceString = CommandLineArgs.getInstance ().getConnectDeviceString ();

                    // The empty value first makes the second call a change from whatever was
                    // stored, so connecting to the same device string again is still seen as a new
                    // value.
                    Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice ( "" );  //need to set back to first
                    Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice ( connectDeviceString );

                    // Both the flag and the string are cleared after use so the -connect argument
                    // acts only once per run.
                    CommandLineArgs.getInstance ().setContainsConnect ( false );
                    CommandLineArgs.getInstance ().setConnectDeviceString ( "" );
                } );
            }
            else
            {
                // An invalid -connect string is reported and dropped, and no interactive screen is
                // shown on this call.
                System.err.println ( "Invalid device connection string specified with the -connect command line argument." );
                CommandLineArgs.getInstance ().setContainsConnect ( false );
            }
        }

        else
        {
            // Only the interactive path checks for a newer version, clears old user messages and
            // scans USB devices before the modal screen opens.
            AppVersionChecker versionChecker = new AppVersionChecker ( this );
            versionChecker.checkLatestVersion ();

            // Clears all the User Message Dialog Notifications of Data if Previously used
            UserMessageDialog.getInstance ().clearAll ();

            // Checks devices connected by USB interface
            CheckUSBDevices checkUSBDevices = new CheckUSBDevices ();
            // The USB scan runs before the modal screen so its results are ready when the user
            // chooses a device.
            checkUSBDevices.check ();

            //Show the UI for connect, newRec and openRec - may return this connect data if a connection was made
            connectionVerification ();
        }
        /*
         * After the users device selection, CCS is shown first and if connected to a device/recording, then this
         * will use the connected resource/recording to create a new streaming/recording WindowApp View
         */
        Platform.runLater ( new Runnable ()
        {
            // The loop sleeps in 100 ms steps until the connection screen reports it is not
            // showing; with the -open and -connect paths the screen was never shown, so the loop
            // ends on its first pass. checkCCSData then reads the choice, and ccs is dropped so
            // the next showCCS builds a new screen.
            @Override
            public void run ()
            {
                boolean quit = false;
                while ( !quit )
                {
                    if ( ccs != null )
                    {
                        quit = !ccs.isShowing ();
                    }
                    try
                    {
                        Thread.sleep ( 100 );
                    }
                    catch ( InterruptedException e )
                    {
                        e.printStackTrace ();
                    }
                }
                // Used to check that some selection has occurred,
                checkCCSData ();
                ccs = null;
            }
        } );
    }

    /**
     * Connection to the device is verified, if it's invalid on the verification result, the device need not be used further
     */
    private void connectionVerification ()
    {
        // Repeats until the user accepts a connection or the verification needs no prompt;
        // answering No clears the choice and shows the screen again.
        boolean keepValidating = true;
        while ( keepValidating )
        {
            // showModal blocks until the screen closes and returns the verification result of the
            // chosen connection.
            ConnectionVerification validLaunch = ccs.showModal ();
            if ( validLaunch.isValid () )
            {
                keepValidating = false;
            }
            else
            {
                String errorMsg = validLaunch.getErrorMessage ();
                ConnectionVerification.Verification verification = validLaunch.getVerification ();
                String contentTitle, contentText;
                // FAIL and CONNECTION_ERROR give the same title and text, including the fault
                // message, and both ask whether to connect anyway.
                if ( verification == ConnectionVerification.Verification.FAIL )
                {
                    contentTitle = "Device Error";
                    contentText = "This device has failed a verification test.\n" +
                                  "Fault message:\n" + errorMsg + "\n" +
                                  "Do you still want to connect?";
                }
                else if ( verification == ConnectionVerification.Verification.PAST_FAIL )
                {
                    // PAST_FAIL returns without a prompt and leaves the chosen recording and
                    // device strings in place.
                    return;
                }
                else if ( verification == ConnectionVerification.Verification.TIMEOUT )
                {
                    // A timeout has no fault message, so the text only says that the device did
                    // not answer.
                    contentTitle = "Connection Timeout";
                    contentText = "The device did not respond to commands.\n";
                    contentText += "Do you still want to connect?";
                }
                else if ( verification == ConnectionVerification.Verification.CONNECTION_ERROR )
                {
                    contentTitle = "Device Error";
                    contentText = "This device has failed a verification test.\n" +
                                  "Fault message:\n" + errorMsg + "\n" +
                                  "Do you still want to connect?";
                }
                else
                {
                    // Any other verification value also returns without a prompt, keeping the
                    // selection as it is.
                    return;
                }
                // An error alert with Yes and No buttons; the title and text come from the branch
                // above.
                Alert alert = new Alert ( Alert.AlertType.ERROR, contentText, ButtonType.YES, ButtonType.NO );
                Button yesButton = ( ( Button ) alert.getDialogPane ().lookupButton ( ButtonType.YES ) );
                // No is made the default button so that pressing Enter declines the connection.
                yesButton.setDefaultButton ( false );
                Button noButton = ( ( Button ) alert.getDialogPane ().lookupButton ( ButtonType.NO ) );
                noButton.setDefaultButton ( true );
                alert.initOwner ( ccs.getStage () );
                alert.setTitle ( contentTitle );
                alert.setHeaderText ( "Error found while establishing a connection" );
                // Once shown, the alert's window is brought to the front so it stays above the
                // connection screen that owns it.
                alert.setOnShown ( event -> ( ( Stage ) alert.getDialogPane ().getScene ().getWindow () ).toFront () );
                Optional <ButtonType> userSelection = alert.showAndWait ();
                // The alert only offers Yes and No, and showAndWait blocks until it is dismissed.
                ButtonType selection = userSelection.get ();
                if ( ButtonType.YES.equals ( selection ) )
                {
                    // This recording can stay open, as we'll be keeping the
                    // connection here.
                    keepValidating = false;
                }
                else
                {
                    // Declining clears the recording, both device strings and the connection type,
                    // so checkCCSData finds no device if the user then leaves the screen.
                    CommonConnectionScreenData.getInstance ().recording = null;
                    Globals.STREAM_CONTROL_PROPERTIES.setUserDeviceString ( null );
                    Globals.STREAM_CONTROL_PROPERTIES.setRawDeviceString ( null );
                    CommonConnectionScreenData.getInstance ().setConnectionType ( null );
                }
            }
        }
    }

    public boolean getIsShown ()
    {
        return this.isShown;
    }

    public MenuBar getTbMenuBar ()
    {
        return tbMenuBar;
    }

    public CommonConnectionScreen_2 getCCS ()
    {
        return ccs;
    }

    /**
     * Checks the User Selection / Input within the CCS, If nothing has been selected the information is lost and the main application must be terminated
     */
    public void checkCCSData ()
    {
        // A source is opened only when neither the connection screen nor the application asked to
        // exit. getQISIOServerBlocking waits for the QIS server. When exit was requested and the
        // primary stage is already closed, with no standalone breaker window up, the app shuts
        // down. When exit was requested while either is still showing, nothing happens here.
        if ( !CommonConnectionScreenData.getInstance ().exitRequested && !Globals.exitRequested )
        {
            // The block gathers the QIS server (waiting until it is available), the chosen
            // recording, the user and raw device strings and any breaker-only support, and
            // sourceSelected decides from these which view to open.
            sourceSelected ( new SourceInfoBlock ( QISManager.getInstance ().getQISIOServerBlocking (),
                                                   CommonConnectionScreenData.getInstance ().recording,
                                                   Globals.STREAM_CONTROL_PROPERTIES.getUserDeviceString (),
                                                   Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString (),
                                                   Globals.standaloneBreakerSupport
            ) );
        }
        else if ( !Globals.primaryStage.isShowing () && breakerOnlyMain == null )
        {
            // Marks the exit globally before shutdown so other code sees that the application is
            // ending.
            Globals.exitRequested = true;
            // Exit requested and we've already closed the stage, just shutdown
            shutdown ();
        }
    }

    public MacApplicationMenu getMacApplicationMenu ()
    {
        return macApplicationMenu;
    }

    /**
     * @param sib the selected source; when it names a device, a device view or a standalone breaker window is opened for it
     */
    public void sourceSelected ( SourceInfoBlock sib )
    {
        // A null raw device string means no device was chosen; only the stage is shown, and any
        // recording is opened through the selectedArchive listener instead.
        if ( sib.deviceRaw != null )
        {

            BreakerSupport standaloneBreakerSupport = sib.standaloneBreakerSupport;

            boolean supportsBreakerMeasurementStream = false;
            if ( standaloneBreakerSupport != null )
            {
                // A breaker has a measurement stream when any listed measurement has a type other
                // than "selfvoltage", case ignored. A breaker listing only "SelfVoltage" gives
                // false and gets the standalone window, while one that also lists a current
                // measurement gives true.
                supportsBreakerMeasurementStream = standaloneBreakerSupport.getMeasurementsAsList ().stream ()
                                                                           .anyMatch ( measurement -> !measurement.getType ().equalsIgnoreCase ( "selfvoltage" ) );
            }

            // The main stage is shown for a plain device or a breaker with a stream; a
            // breaker-only device keeps it hidden, since it gets its own window.
            if ( standaloneBreakerSupport == null || supportsBreakerMeasurementStream )
            {
                // show the stage
                Globals.primaryStage.show ();
                UserMessageDialog.bringToFrontIfShowing ();
            }

            // Also closes an earlier breaker-only window and the performance windows, so each
            // branch below starts from a clean state.
            closeWindows ();

            try
            {
                // Same 100 ms pause after closing as in newArchiveSelected; an interruption is
                // only logged.
                Thread.sleep ( 100 );
            }
            catch ( InterruptedException e1 )
            {
                LOGGER.error ( "Interrupted during source selected", e1 );
            }

            // Set in every device branch, but written to the stage title only in the two that show
            // the main window.
            Globals.windowTitleBase = AppVersion.getAppName () + " " + AppVersion.getQualifiedAppVersion () +
                                      " : " + sib.deviceUser;

            if ( standaloneBreakerSupport == null )
            {
                // Plain device: the entry carries the raw and user device strings, and
                // openDeviceView builds its virtual device from the live configuration or the XML
                // file.
                TreeDeviceEntry tde = new TreeDeviceEntry ( sib.deviceRaw, sib.deviceUser );
                newDeviceList.add ( tde );

                Globals.primaryStage.setTitle ( Globals.windowTitleBase );

                openDeviceView ( tde );

            }
            else if ( supportsBreakerMeasurementStream )
            {
                Globals.primaryStage.setTitle ( Globals.windowTitleBase );

                // A breaker with a measurement stream opens the normal device view, but these two
                // fields make createVirtualDevice build a BreakerMeasureDevice around the given
                // breaker support.
                TreeDeviceEntry tde = new TreeDeviceEntry ( sib.deviceRaw, sib.deviceUser );
                tde.isBreakerMeasureDevice = true;
                tde.standaloneBreakerSupport = standaloneBreakerSupport;
                newDeviceList.add ( tde );
                openDeviceView ( tde );

            }
            else
            {
                // This device has a breaker but doesn't have a measurement
                // stream, so just show a dummy view with the breaker; a main window left from an
                // earlier device is hidden.
                Globals.primaryStage.hide ();
                // The breaker window talks to the device through the QIS server carried in the
                // block, using the raw device string.
                openBreakerStandaloneWindow ( sib.qisIO, sib.deviceRaw, standaloneBreakerSupport );
            }
        }
        else
        {
            // show the stage
            Globals.primaryStage.show ();
            UserMessageDialog.bringToFrontIfShowing ();
        }

        // Stored even when no device was chosen, so restartConnection always replays the most
        // recent selection.
        lastSourceSelected = sib;
        // Launch whats new modal, it will check if it has already been shown
        WhatsNewWindow.showWhatsNewNotification ();

    }

    private void restartConnection ()
    {
        // Used as the completion callback of device recovery; with no earlier selection it does
        // nothing.
        if ( lastSourceSelected != null )
        {
            sourceSelected ( lastSourceSelected );
        }
    }

    /**
     * Keeps the loading display centred when the window is resized
     */
    private void window_SizeChanged ()
    {
        // The loading box is placed so its centre matches the pane's: for an 800 x 600 pane and a
        // 200 x 100 box it goes to x 300, y 250.
        double centreX = mainAnchorPane.getWidth () / 2;
        double centreY = mainAnchorPane.getHeight () / 2;

        double halfTotalWidth = vbLoadingDisplay.getBoundsInParent ().getWidth () / 2;
        double halfTotalHeight = vbLoadingDisplay.getBoundsInParent ().getHeight () / 2;

        vbLoadingDisplay.setLayoutX ( centreX - halfTotalWidth );
        vbLoadingDisplay.setLayoutY ( centreY - halfTotalHeight );
    }

    /**
     * Starts the frame-rate meter from FrameRateMeter; whether it actually measures is decided
     * inside that class.
     */
    private void buildFPSTimer ()
    {
        // Will not initialise by default
        FrameRateMeter.startFrameRateMeter ();
    }

    public void shutdown ()
    {
        // The shutdown phase is marked first, before any state is saved or closed.
        AppState.getInstance ().setToComplete ( AppState.AppPhase.SHUTTING_DOWN );

        LOGGER.info ( "QPS is shutting down" );
        // Recording is told to stop before the configuration is saved and the data windows are
        // closed.
        Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording ( false, false );

        // Configuration is saved before the windows close, so it includes the window placement
        // that the Close menu action stores before calling here.
        saveConfiguration ();
        saveCacheStatsRange ();
        closeWindows ();
        // Ends the JVM directly; doShutdownTasks is not called from this method.
        System.exit ( 0 ); // Shuts down the JVM
    }

    /**
     * Order matters: closeConnection needs the QIS server still connected to send "close", so it
     * must run before shutdownQIS, or it would return without sending anything.
     */
    public void doShutdownTasks ()
    {
        //Shutdown any Telnet servers
        TelnetServer.shutdown ();

        // Saves the configuration again in this shutdown path, independent of saveConfiguration.
        ConfigManager.getInstance ().save ();

        closeConnection ();

        // stop the QIS Server
        shutdownQIS ();

        //Shutdown the deletion manager
        FileDeletionManager.getInstance ().shutdown ();

        // Platform.exit ends the JavaFX application once the servers and deletion manager have
        // been stopped.
        Platform.exit ();
    }

    public boolean closeConnection ()
    {
        // Results: true when QIS is not connected (nothing to send) or when the device answers
        // "close" with success; false with no device, with an empty reply, or with a failed reply.
        boolean disconnected = false;
        // No point in sending a command if we don't have a connection defined.
        if ( device != null )
        {
            // Also no point sending a command if qis is not connected
            boolean isQisConnected = QISManager.getInstance ().isServerConnected ();
            if ( !isQisConnected )
            {
                return true;
            }

            // Sends "close" through the device's virtual device; openDeviceView and the other view
            // switches call this right after that virtual device's shutdown.
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand ( device.getVirtualDevice (), "close" );
            // Without any reply lines nothing is logged and the result stays false.
            if ( devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty () )
            {
                if ( devResObj.isSUCCESS )
                {
                    disconnected = true;
                }
                // Only the first reply line is logged, at debug level.
                String msg = "Closing connection; Cmd: " + devResObj.command +
                             ", Res: " + devResObj.rawDeviceResponse.getFirst ();
                LOGGER.debug ( msg );
            }
        }

        return disconnected;
    }


    public void shutdownQIS ()
    {
        // The terminal may be absent if initialise never ran; the QIS manager is stopped in either
        // case.
        if ( qisTerminal != null )
        {
            qisTerminal.shutdown ();
        }

        QISManager.getInstance ().stop ();
    }

    public void closeWindows ()
    {
        // This only closes the data windows, not the main window
        for ( TreeDeviceEntry te : newDeviceList )
        {
            // The entry keeps the persistent data its window returns on shutdown, before the lists
            // are emptied below.
            if ( te.win != null )
                te.chartWindowPersistentData = te.win.shutdown ();
        }
        // Emptied so the next view's entry is the only one the next closeWindows will handle.
        newDeviceList.clear ();

        for ( TreeFileEntry te : newArchiveList )
        {
            if ( te.win != null )
                te.chartWindowPersistentData = te.win.shutdown ();
        }
        newArchiveList.clear ();

        // Each tool window is shut down and set to null, so setupDebugMenu builds new ones for the
        // next view and nothing keeps the old chart window's properties.
        if ( performanceControlsWindow != null )
        {
            performanceControlsWindow.shutdown ();
            performanceControlsWindow = null;
        }

        if ( devicePerformanceControlsWindow != null )
        {
            devicePerformanceControlsWindow.onShutdown ();
            devicePerformanceControlsWindow = null;
        }

        if ( deviceStreamValidationWindow != null )
        {
            deviceStreamValidationWindow.onShutdown ();
            deviceStreamValidationWindow = null;
        }

        // Setting this to null lets checkCCSData shut the application down on a later exit request
        // once the main stage is closed.
        if ( breakerOnlyMain != null )
        {
            breakerOnlyMain.close ();
            breakerOnlyMain = null;
        }

    }

    protected void saveConfiguration ()
    {
        ConfigManager.getInstance ().save ();
    }

    protected void saveCacheStatsRange ()
    {
        // Cache statistics are written only when enabled; openDeviceView disables them for live
        // views, so in that case nothing is saved.
        if ( CacheStats.getInstance ().isEnabled () )
        {
            // Calls into CacheStats to store the cache stats range file
            CacheStats.getInstance ().saveCacheStatsRangeFile ();
        }
    }

    private void initMenus ()
    {
        // Created first because initialise calls resetMenuName on it after this method returns.
        macApplicationMenu = new MacApplicationMenu ( this );
        macApplicationMenu.initialiseMenu ();

        // File > New marks the launch as a new connection and runs the same connection-screen flow
        // as startup.
        mnuNew.setOnAction ( event ->
                             {
                                 CommonConnectionScreenData.getInstance ().launchType = CommonConnectionScreenData.LaunchType.NEW_CONNECTION;
                                 showCCS ();
                             } );

        // saveAllData returns the saved recording path or null; only a non-null path is added to
        // the recent list.
        mnuSave.setOnAction ( event ->
                              {
                                  if ( Globals.saveClass != null )
                                  {
                                      String savedRec = Globals.saveClass.saveAllData ();
                                      if ( savedRec != null && recentRecordings != null )
                                      {
                                          recentRecordings.add ( savedRec );
                                          recentRecordings.updateMenu ();
                                      }
                                  }

                              } );

        mnuSaveAndOpen.setOnAction ( event ->
                                     {
                                         // The save and export actions check their global target
                                         // for null, so they do nothing until a chart window has
                                         // set those globals.
                                         if ( Globals.saveClass != null ) Globals.saveClass.saveAndOpen ();
                                     } );

        // Exports everything through the global CSV exporter, when one is set.
        mnuIExportCSV_WT.setOnAction ( event ->
                                       {
                                           if ( Globals.exportToCSVClass != null ) Globals.exportToCSVClass.exportAllToCSV ();
                                       } );

        mnuIExportTrace_CS.setOnAction ( event ->
                                         {
                                             // Both timeline actions use the global timeline menu
                                             // object; the Trace item saves the timeline range and
                                             // the CSV item exports it.
                                             if ( Globals.timelineMenuClass != null ) Globals.timelineMenuClass.saveTimelineRangeAction ();
                                         } );

        mnuIExportCSV_CS.setOnAction ( event ->
                                       {
                                           if ( Globals.timelineMenuClass != null ) Globals.timelineMenuClass.exportTimelineRangeAction ();
                                       } );

        // Each click builds a new importer dialog, so no importer state carries over between uses.
        mnuIImportCSV_NewRecordingSingleFile.setOnAction ( event ->
                                                           {
                                                               CSVRecordingImporter csvImporter = new CSVRecordingImporter ();
                                                               csvImporter.show ();
                                                           } );

        mnuIImportCSV_NewRecordingMultipleFiles.setOnAction ( event ->
                                                               {
                                                                   CSVsRecordingImporter csvImporter = new CSVsRecordingImporter ();
                                                                   csvImporter.show ();
                                                               } );

        mnuIImportCSV_CustomChs.setOnAction ( event ->
                                              {
                                                  // Custom channel data import; openDeviceView binds
                                                  // this item to chart data being available, and
                                                  // openRecordingView enables it.
                                                  CSVUserDataImporter csvSparseDataImporter = new CSVUserDataImporter ();
                                                  csvSparseDataImporter.show ();
                                              } );

        // A new report dialog owned by the primary stage is built on each click.
        mnuIExportReport.setOnAction ( event -> new ReportConfigurationDialog ( Globals.primaryStage ).show () );

        mnuOpen.setOnAction ( event ->
                              {
                                  // selectValdeTor returns the opened recording's path or null;
                                  // only a path is added to the recent list.
                                  String openedRec = ValdeTor.selectValdeTor ( Globals.primaryStage, true );
                                  if ( openedRec != null && recentRecordings != null )
                                  {
                                      recentRecordings.add ( openedRec );
                                      recentRecordings.updateMenu ();
                                  }
                              } );

        // The recent-recordings menu is bound to the primary stage; the selection listener and the
        // save and open actions add to it.
        recentRecordings = new RecentRecordings ( mnuRecentRecordings, true, Globals.primaryStage );
        mnuRecentRecordings.setVisible ( true );

        mnuPreferences.setOnAction ( event -> PreferencesWindow.showWindow () );

        // The window position and size are stored before shutdown, so the configuration save
        // inside shutdown includes them.
        mnuClose.setOnAction ( event ->
                               {
                                   //save snapshot of window position / size
                                   ConfigManager.getInstance ().getAppConfigManager ()
                                                .setClosingWindowProperties ( Globals.primaryStage );
                                   // The stage is captured before shutdown and closed after it
                                   // returns.
                                   Stage ourStage = Globals.primaryStage;
                                   shutdown ();
                                   ourStage.close ();
                               } );

        // Published globally so code outside this class can reach the stats grid menu item.
        Globals.mnuStatsGridWin = mnuStatsGridWin;

        mnuQISTerminal.setOnAction ( event -> qisTerminal.show () );

        // Display
        Globals.mnuDisplayChart = mnuChart;
        // The chart and timeline menus are published globally alongside the display menu wiring
        // below.
        Globals.mnuDisplayTimeline = mnuTimeline;

        // Built only for its wiring of the display items; no reference to it is kept.
        new DisplayMenuManager ( mnuDisplay,
                                 mnuChartAddAnnotation,
                                 mnuChartAddComment,
                                 mnuChartScale,
                                 mnuChartZoom,
                                 mnuChartAxes,
                                 mnuTimelineAddAnnotation,
                                 mnuTimelineAddComment,
                                 mnuTimelineBetweenTimes,
                                 mnuTimelineSaveRegionAs,
                                 mnuTimelineExportToCSV,
                                 hoverHighlightMenuItem,
                                 resetTabPositions );

        //Device
        mnuDeviceDefaultState.setOnAction ( event -> device.resetToDefaultState () );
        // The Device menu actions call the device field directly; openDeviceView enables these
        // items and openRecordingView disables them, so they run only while a live device is set.
        mnuDeviceDefaultFactory.setOnAction ( event -> device.resetToFactoryState () );
        // Reset Faults works on the current chart window and its stream source.
        mnuDeviceResetFaults.setOnAction ( event -> {
            ChartWindowController chartWindowController = Globals.chartWindowClass;
            // The reset-faults handler gets both the chart window and its stream source; handle
            // runs the reset at once.
            final ResetFaults resetFaults = new ResetFaults ( chartWindowController,
                                                              chartWindowController.getStreamSource () );
            resetFaults.handle ();
        } );

        // Recovery runs on the current device's raw name; when it completes, restartConnection
        // replays the last source selection to reconnect.
        mnuRecoverDevice.setOnAction ( event -> {

            // Show the recovery dialog and then on completion restart
            // The connection.
            final DeviceRecover deviceRecover = new DeviceRecover ( Globals.primaryStage );
            deviceRecover.onRecoverDevice (
                    false,
                    this.getDevice ().getVirtualDevice ().getDeviceConnection ().getRawDeviceName (),
                    this::restartConnection
            );
        } );

        // Device properties are shown by the live device wrapper.
        mnuDeviceProperties.setOnAction ( event -> device.deviceProperties () );

        // Recording properties are read from the current chart window; openRecordingView enables
        // this item and openDeviceView disables it.
        mnuRecordingProperties.setOnAction ( event -> {
            ChartWindowController chartWindowController = Globals.chartWindowClass;
            RecordingProperties recordingProperties = new RecordingProperties ( chartWindowController );
            recordingProperties.show ();
        } );

        // Stream properties work the same way on the current chart window;
        // mnuStreamProperties(boolean) lets other code toggle this item.
        mnuStreamProperties.setOnAction ( event ->
                                          {
                                              ChartWindowController chartWindowController = Globals.chartWindowClass;
                                              StreamProperties streamProperties = new StreamProperties ( chartWindowController );
                                              streamProperties.show ();
                                          } );

        // Tools menu
        toolsRecordingsConverterMenuItem.setOnAction ( event ->
                                                       {
                                                           // Recordings Converter window
                                                           BatchDataStorageConverterDialog batchConverter = new BatchDataStorageConverterDialog ();
                                                           // Each click opens a new batch converter dialog.
                                                           batchConverter.show ();
                                                       } );

        // The two Tools import items mirror the File > Import ones and are grouped with them in
        // opensAnotherRecording.
        toolsImportCSVNewRecordingSingleFileMenuItem.setOnAction ( event -> {
            CSVRecordingImporter csvImporter = new CSVRecordingImporter ();
            csvImporter.show ();
        } );

        // Multiple-file import into a new recording, as with the File > Import counterpart.
        toolsImportCSVNewRecordingMultipleFilesMenuItem.setOnAction ( event -> {
            CSVsRecordingImporter csvImporter = new CSVsRecordingImporter ();
            csvImporter.show ();
        } );

        // Check if developer tools are shown.
        if ( !DebugUtil.isShowDevTools () )
        {
            // Developer menu
            // hide the items which should be developer features
            calculateAtCursorsMenuItem.setVisible ( false );
            // Without dev tools these developer items stay hidden even though their actions are
            // still set below.
            expressionChannelMenuItem.setVisible ( false );
            // Hiding the whole Edit Recording menu also hides its Delete Channels item.
            editRecordingMenu.setVisible ( false );
            // Realign is hidden with the other developer items when dev tools are off.
            realignChannelsMenuItem.setVisible ( false );
        }

        // Calculate Menu -> Calculate At Cursor Dialog
        calculateAtCursorsMenuItem.setOnAction ( event -> {
            // Each calculate dialog works on the current chart window's device channels.
            ChartWindowController chartWindowController = Globals.chartWindowClass;
            ChannelManager channelManager = chartWindowController.getChannelManager ();
            DeviceChannels deviceChannels = channelManager.getDeviceChannels ();
            ObservableList <ChannelInfoRecord> deviceChannelsList = deviceChannels.getObservableList ();
            // A copy of the observable channel list is passed, so the dialog gets a fixed snapshot
            // of the channels as they were on the click.
            List <ChannelInfoRecord> channels = new ArrayList <> ( deviceChannelsList );
            CalculateAtCursorsDialog calculateAtCursorsDialog = new CalculateAtCursorsDialog ( channels );
            calculateAtCursorsDialog.show ();
        } );

        // Calculate Menu -> User Expression Dialog
        expressionChannelMenuItem.setOnAction ( event ->
                                                {
                                                    ChartWindowController chartWindowController = Globals.chartWindowClass;
                                                    ChannelManager channelManager = chartWindowController.getChannelManager ();
                                                    DeviceChannels deviceChannels = channelManager.getDeviceChannels ();
                                                    ObservableList <ChannelInfoRecord> deviceChannelsList = deviceChannels.getObservableList ();
                                                    // Same snapshot of the device channels as the
                                                    // calculate-at-cursors action, passed to the
                                                    // expression dialog.
                                                    List <ChannelInfoRecord> channels = new ArrayList <> ( deviceChannelsList );
                                                    ExpressionChannelDialog expressionChannelDialog = new ExpressionChannelDialog ( channels );
                                                    expressionChannelDialog.show ();
                                                } );

        calculateDFTMenuItem.setOnAction ( event ->
                                           {
                                               ChartWindowController chartWindowController = Globals.chartWindowClass;
                                               ChannelManager channelManager = chartWindowController.getChannelManager ();
                                               DeviceChannels deviceChannels = channelManager.getDeviceChannels ();
                                               ObservableList <ChannelInfoRecord> deviceChannelsList = deviceChannels.getObservableList ();
                                               // The DFT dialog also receives a copied list of the
                                               // current device channels.
                                               List <ChannelInfoRecord> channels = new ArrayList <> ( deviceChannelsList );
                                               FFTDialog fftDialog = new FFTDialog ( channels );
                                               fftDialog.show ();
                                           } );

        // Edit Recording Menu -> Delete Channels Dialog
        deleteChannelsMenuItem.setOnAction ( event -> {
            // Delete Channels opens its own dialog without any channel list from this class.
            DeleteChannelsDialog_SameProject deleteChannelsDialog = new DeleteChannelsDialog_SameProject ();
            deleteChannelsDialog.show ();
        } );

        // Developer menu -> Realign Dialog
        realignChannelsMenuItem.setOnAction ( event -> {
            ChartWindowController chartWindowController = Globals.chartWindowClass;
            ChannelManager channelManager = chartWindowController.getChannelManager ();
            DeviceChannels deviceChannels = channelManager.getDeviceChannels ();
            ObservableList <ChannelInfoRecord> deviceChannelsList = deviceChannels.getObservableList ();
            // The realign dialog gets a snapshot of the current device channels, as the calculate
            // dialogs do.
            List <ChannelInfoRecord> channels = new ArrayList <> ( deviceChannelsList );
            RealignDialog realignDialog = new RealignDialog ( channels );
            realignDialog.show ();
        } );

        // Help menu items
        // 1)
        menuHelpAbout.setOnAction ( event -> AboutDialog.showWindow () );

        // 2)
        menuHelpWhatsNew.setOnAction ( event -> WhatsNewWindow.showWindow () );

        // 3)
        menuHelpOpenDocQPSAutomationManual.setOnAction ( event -> {
            // A missing manual file only shows a warning; no browser is started.
            try
            {
                File manualHtmlFile = CommonFiles.getUserManualHtmlFile ();
                if ( !manualHtmlFile.exists () )
                {
                    UserMessageDialog.showWarning ( "Manual Not Found", "The QPS Automation Manual could not be found." );
                    return;
                }
                // The local file is turned into a URI and then a URL string for the browser.
                String urlString = manualHtmlFile.toURI ().toURL ().toString ();

                // Open the html file in a browser.
                OSErrorPair <Boolean> response = WebUtilities.startBrowser ( urlString );
                // On error, the message is split at its first colon: "Browser Error: not started"
                // gives the header "Browser Error" and the content "not started".
                if ( response.isError () )
                {
                    String responseError = response.getQ ();
                    String header = responseError.substring ( 0, responseError.indexOf ( ":" ) ).trim ();
                    String content = responseError.substring ( responseError.indexOf ( ":" ) + 1 ).trim ();
                    UserMessageDialog.showWarning ( header, content );
                }
            }
            catch ( MalformedURLException exception )
            {
                // A URL that cannot be built is only logged; no dialog is shown.
                LOGGER.error ( "Error extracting reference url", exception );
            }
        } );

        // Command Reference
        menuHelpOpenDocCommandReference.setOnAction ( event -> DocsUtil.menuHelpOpenDocCommandReference ( menuHelpOpenDocCommandReference ) );

        // Check for Updates
        menuHelpUpdates.setOnAction ( event -> CheckForUpdatesDialog.showWindow () );

        // Real time Log Viewer
        mnuRealTimeLogViewer.setOnAction ( event -> LogViewerDialog.showWindow () );

        // Open Log Directory.
        mnuLogDir.setOnAction ( event -> FileUtils.openLogDirectoryInExplorer () );

        // Keyboard Shortcuts
        mnuKeyboardShortcuts.setOnAction ( event -> new KeyboardShortcutsDialog ().show () );
    }

    /** The menu items that import CSV files into a new recording and open it. */
    private List <MenuItem> opensAnotherRecording ()
    {
        // The four items that import CSV data into a new recording: two under File > Import and
        // two under Tools. removeMenuItemBinds unbinds them, and openDeviceView binds them to the
        // stream running. The list is built on each call and cannot be changed.
        return List.of ( mnuIImportCSV_NewRecordingSingleFile, mnuIImportCSV_NewRecordingMultipleFiles,
                         toolsImportCSVNewRecordingSingleFileMenuItem, toolsImportCSVNewRecordingMultipleFilesMenuItem );
    }

    private void removeMenuItemBinds ()
    {
        // JavaFX refuses setDisable on a property that is still bound, so each view switch unbinds
        // all these items before setting or rebinding them.
        mnuSave.disableProperty ().unbind ();
        mnuSaveAndOpen.disableProperty ().unbind ();
        mnuStatsGridWin.disableProperty ().unbind ();
        mnuExportToCSV.disableProperty ().unbind ();
        mnuIExportCSV_WT.disableProperty ().unbind ();
        mnuIExportTrace_CS.disableProperty ().unbind ();
        mnuIExportCSV_CS.disableProperty ().unbind ();
        mnuIImportCSV_CustomChs.disableProperty ().unbind ();

        // New and Open are unbound too, since openDeviceView binds them to the stream running and
        // openRecordingView sets them directly.
        mnuNew.disableProperty ().unbind ();
        mnuOpen.disableProperty ().unbind ();
        // The CSV new-recording imports are unbound together through the shared list.
        opensAnotherRecording ().forEach ( item -> item.disableProperty ().unbind () );
        subMenuExport.disableProperty ().unbind ();
        subMenuImport.disableProperty ().unbind ();

        // Calculate menu
        calculateMenu.disableProperty ().unbind ();
        calculateAtCursorsMenuItem.disableProperty ().unbind ();
        expressionChannelMenuItem.disableProperty ().unbind ();
        editRecordingMenu.disableProperty ().unbind ();
        calculateDFTMenuItem.disableProperty ().unbind ();
        deleteChannelsMenuItem.disableProperty ().unbind ();
        realignChannelsMenuItem.disableProperty ().unbind ();
    }

    private String getLiveConfigurationXML ( DeviceCommandInterface deviceCommandInterface, DeviceInfoBase dib )
    {
        // Returns the device's configuration XML, or null when the device info has no raw name or
        // the reply is too short.
        String retVal = null;

        String rawDeviceName = dib.getRawDeviceName ();
        if ( rawDeviceName != null )
        {
            CmdStruct cmd = new CmdStruct ();
            // The command is the raw device name, a space, and "config:supports?".
            cmd.command = dib.getRawDeviceName () + " " + "config:supports?";

            deviceCommandInterface.executeCommand ( cmd );

            if ( cmd.response.size () > 2 )
            {
                StringBuilder sb = new StringBuilder ();
                // An XML declaration is added in front unless the first line already starts the
                // document with "<?".
                if ( !cmd.response.getFirst ().contains ( "<?" ) )
                {
                    sb.append ( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" );
                }

                for ( int i = 0; i < cmd.response.size () - 1; i++ )
                {
                    sb.append ( cmd.response.get ( i ) );
                }
                retVal = sb.toString ();
            }

            // The config signature here, since it can be quite long, only include a few markers of success or failure
            String summaryString = getConfigSupportsSummaryString ( cmd.command, retVal != null ? retVal : "" );
            // Only the summary is logged, because the full XML can be long.
            LOGGER.debug ( summaryString );
        }
        return retVal;
    }

    private String getConfigSupportsSummaryString ( String command, String response )
    {
        // Reports the first match of Class, Part and FwVersion. A reply holding only
        // <Class>X</Class> gives "Cmd: c, Res: Device: X - Part: N/A - FwVersion: N/A"; an empty
        // reply gives N/A for all three.
        StringBuilder builder = new StringBuilder ( "Cmd: " + command + ", Res: " );

        // Each marker that is not found is reported as N/A

        // 1) Device
        Pattern classPattern = Pattern.compile ( "<Class>(?<value>.*?)</Class>" );
        // The non-greedy group takes the text up to the first closing tag, and it is trimmed
        // before being appended.
        Matcher classMatcher = classPattern.matcher ( response );
        if ( classMatcher.find () )
        {
            String value = classMatcher.group ( "value" ).trim ();
            builder.append ( "Device: " ).append ( value );
        }
        else
        {
            builder.append ( "Device: N/A" );
        }

        // 2) Part
        Pattern partPattern = Pattern.compile ( "<Part>(?<value>.*?)</Part>" );
        Matcher partMatcher = partPattern.matcher ( response );
        if ( partMatcher.find () )
        {
            String value = partMatcher.group ( "value" ).trim ();
            builder.append ( " - Part: " ).append ( value );
        }
        else
        {
            builder.append ( " - Part: N/A" );
        }

        // 3) FwVersion
        Pattern fwVersionPattern = Pattern.compile ( "<FwVersion>(?<value>.*?)</FwVersion>" );
        Matcher fwVersionMatcher = fwVersionPattern.matcher ( response );
        if ( fwVersionMatcher.find () )
        {
            String value = fwVersionMatcher.group ( "value" ).trim ();
            // A firmware version found is followed by " ..." in the summary.
            builder.append ( " - FwVersion: " ).append ( value + " ..." );
        }
        else
        {
            builder.append ( " - FwVersion: N/A" );
        }
        return builder.toString ();
    }

    public Device getDevice ()
    {
        return device;
    }

    public void createDevice ( VirtualDevice virtualDevice )
    {
        // Sets the device field directly from a given virtual device, so closeConnection and the
        // Device menu act on this wrapper afterwards.
        this.device = new Device ( virtualDevice );
    }

    public void mnuStreamProperties ( boolean disable )
    {
        // Lets other code disable or enable the Stream Properties item;
        // isStreamPropertiesMenuEnabled reads the same state back.
        mnuStreamProperties.setDisable ( disable );
    }

    public boolean isStreamPropertiesMenuEnabled ()
    {
        return !mnuStreamProperties.isDisable ();
    }

    /**
     * We need to be able to store the StatsGrid state, namely the decimal places for differing stats types. So if it's been selecetd
     * we should honour that, and then create the associated StatsGridProperties.
     * <p>
     * If anyone than adds to this list in the future then it should be extended to the other ChartWindowPersistent* types.
     *
     * @param tbe
     */
    private void checkPersistentData ( TreeBaseEntry tbe )
    {
        // Only fills an entry with no data yet, so an entry that already has data, such as one
        // returned by a window's shutdown, keeps its own values.
        if ( tbe.chartWindowPersistentData == null )
        {
            tbe.chartWindowPersistentData = new ChartWindowPersistentData ();
            // Copy the configured stats grid properties into the persistent data
            final StatsGridProperties statsGridProperties = new StatsGridProperties ();
            // The window gets a new StatsGridProperties filled from the configured one, rather
            // than the configuration's own instance.
            statsGridProperties.deepCopy ( ConfigManager.getInstance ()
                                                        .getUserConfigManager ()
                                                        .getStatsGridConfigManager ()
                                                        .getStatsGridProperties () );
            tbe.chartWindowPersistentData.setStatsGridProperties ( statsGridProperties );
        }
    }

    /**
     * Open the View for the Device represented by the TreeDeviceEntry (tde)
     */
    private void openDeviceView ( TreeDeviceEntry tde )
    {
        // stage the global app state event.
        AppState.getInstance ().setToDeviceView ();

        // Work out the state change
        QPSStateChange qpsStateChange = QPSStateChange.NEW_CONNECTION;
        // Leaving any archive state (not the initial one) for a device is recorded as
        // CHANGING_ARCHIVE_TO_CONNECTION; otherwise the local value stays NEW_CONNECTION.
        if ( !Globals.qpsStateChange.isInitial () &&
             ( Globals.qpsStateChange.isChangingArchive () ||
               Globals.qpsStateChange.isNewArchive () ||
               Globals.qpsStateChange.isChangingFromConnectionToArchive () ) )
        {
            qpsStateChange = QPSStateChange.CHANGING_ARCHIVE_TO_CONNECTION;
            Globals.qpsStateChange = QPSStateChange.CHANGING_ARCHIVE_TO_CONNECTION;
        }

        // Explicitly shutdown the device and close the connection, as the gc might be slow.
        if ( device != null )
        {
            // Set the qps state change, as we're changing the connection here.
            qpsStateChange = QPSStateChange.CHANGING_CONNECTION;
            // An existing device overrides the choice above with CHANGING_CONNECTION, both locally
            // and globally.
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION;

            // We should close the connection here.
            final VirtualDevice virtualDevice = device.getVirtualDevice ();
            // The old virtual device is shut down and sent "close" before the new one is built for
            // the same QIS server.
            virtualDevice.shutdown ();
            closeConnection ();
        }

        // Initialise the global QPS properties
        if ( tde.win == null )
        {
            // Create a new DeviceUIController
            DeviceUIController deviceUIController = new DeviceUIController ( QISManager.getInstance ().getQISIOServerBlocking () );

            // Breaker-measure entries get a BreakerMeasureDevice; otherwise the device's live
            // configuration is asked for first, with the XML file as fallback.
            VirtualDevice virtualDevice = createVirtualDevice ( tde, deviceUIController );

            // Load or data for qps persistent data before the window is
            // created. the windows will be initialised against this.
            checkPersistentData ( tde );

            //Create ChartWindow.
            tde.win = new ChartWindow ( tde, tde.chartWindowPersistentData );
            // The controller is taken from the new window so the virtual device can be attached
            // and its tabs laid out below.
            ChartWindowController chartWindowController = tde.win.getChartWindowController ();

            // The field now points at the new wrapper, which the Device menu and later view
            // switches use.
            device = new Device ( virtualDevice );
            // The device configuration is built with the power value from addPower before its
            // initial configuration is stored as the archive configuration.
            device.getDeviceConfiguration ().build ( device.addPower () );

            // We need to force this initial field, otherwise when we take a
            // diff from a defaults
            // the loaded qps is wrong as we have not captured the initial
            // values that we should!
            setArchiveConfig ( device.getInitialConfig () );

            // Attach the virtual device to the chart window controller and lay out its tabs.
            chartWindowController.setVirtualDevice ( virtualDevice );
            // The tabs are laid out only after the virtual device is attached to the controller.
            virtualDevice.layoutChartWindowTabs ( chartWindowController );

            // The new chart window replaces whatever was in the centre of the main layout.
            mainBorderPane.setCenter ( tde.win.pane );  //The ChartWindow content window
            // Forces a layout pass at once so the new content is sized before the rest of the
            // setup.
            mainBorderPane.layout ();

            // Menu enable and disable
            // Clear every binding on all the menu items.
            removeMenuItemBinds ();

            // Save, Save and Open, Export, Calculate, Edit Recording, Delete Channels and Realign
            // all follow saveClass.canSave while this view is up; without a saveClass they are
            // left unbound.
            if ( Globals.saveClass != null )
            {
                mnuSave.disableProperty ().bind ( Globals.saveClass.canSave () );
                mnuSaveAndOpen.disableProperty ().bind ( Globals.saveClass.canSave () );
                subMenuExport.disableProperty ().bind ( Globals.saveClass.canSave () );
                calculateMenu.disableProperty ().bind ( Globals.saveClass.canSave () );
                editRecordingMenu.disableProperty ().bind ( Globals.saveClass.canSave () );
                deleteChannelsMenuItem.disableProperty ().bind ( Globals.saveClass.canSave () );
                realignChannelsMenuItem.disableProperty ().bind ( Globals.saveClass.canSave () );
            }

            // These items are unbound again before being set below, since setDisable would fail on
            // a bound property.
            mnuStatsGridWin.disableProperty ().unbind ();

            mnuIExportCSV_WT.disableProperty ().unbind ();
            mnuIExportTrace_CS.disableProperty ().unbind ();
            mnuIExportCSV_CS.disableProperty ().unbind ();
            // Importing CSV into a new recording is allowed from a device view, subject to the
            // stream binding further down.
            mnuIImportCSV_NewRecordingSingleFile.setDisable ( false );
            mnuIImportCSV_NewRecordingMultipleFiles.setDisable ( false );
            mnuIImportCSV_CustomChs.disableProperty ().unbind ();

            // Stats grid, exports and custom channel import start disabled and stay so unless the
            // bindings below replace this.
            mnuStatsGridWin.setDisable ( true );

            // The three export items start disabled until chart data is available.
            mnuIExportCSV_WT.setDisable ( true );
            mnuIExportTrace_CS.setDisable ( true );
            mnuIExportCSV_CS.setDisable ( true );
            mnuIImportCSV_CustomChs.setDisable ( true );

            // Check if Globals.exportToCSVClass is initialized
            if ( Globals.exportToCSVClass != null )
            {
                // csvExportDisabledProperty follows the export item's disabled state, and the item
                // follows chart data being unavailable, so both are disabled while there is no
                // chart data.
                Globals.csvExportDisabledProperty.bind ( mnuIExportCSV_WT.disableProperty () );
                // Each of these items is disabled while the streaming interface reports no chart
                // data.
                mnuIExportCSV_WT.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsChartDataAvailableProperty ().not () );
                mnuIExportTrace_CS.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsChartDataAvailableProperty ().not () );
                mnuIExportCSV_CS.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsChartDataAvailableProperty ().not () );
                mnuIImportCSV_CustomChs.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsChartDataAvailableProperty ().not () );
                mnuStatsGridWin.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsChartDataAvailableProperty ().not () );
            }

            // In case we're streaming then lock the new / open menu items
            if ( Globals.streamingInterfaceClass != null )
            {
                // New and Open are locked while a stream is running.
                mnuNew.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsStreamRunningProperty () );
                mnuOpen.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsStreamRunningProperty () );
            }

            // The Device menu items are enabled for a live device, while Recording Properties is
            // disabled.
            mnuDeviceDefaultState.setDisable ( false );
            mnuDeviceDefaultFactory.setDisable ( false );
            mnuDeviceResetFaults.setDisable ( false );
            mnuRecoverDevice.setDisable ( false );
            mnuDeviceProperties.setDisable ( false );
            mnuRecordingProperties.setDisable ( true );
            mnuStreamProperties.setDisable ( false );
            // The Tools import items are enabled here and then bound to the stream state just
            // below.
            toolsImportCSVNewRecordingSingleFileMenuItem.setDisable ( false );
            toolsImportCSVNewRecordingMultipleFilesMenuItem.setDisable ( false );
            // Opening another recording (a CSV import's; a recent one: RecentRecordings) ends the
            // stream and drops its recording, so those items are locked while streaming too, as Open is.
            if ( Globals.streamingInterfaceClass != null )
            {
                // All four new-recording import items are bound together, so they lock and unlock
                // with the stream.
                for ( MenuItem item : opensAnotherRecording () )
                    item.disableProperty ().bind ( Globals.streamingInterfaceClass.getIsStreamRunningProperty () );
            }

            // The data format version is taken from DataStorage and initialised before the caches
            // and storage are set up for live data.
            DataFormatVersion dfVersion = DataStorage.getInstance ().getDataFormatVersion ();

            dfVersion.initialise ();

            // Disable the cache and set it to live mode.
            CacheStats.getInstance ().setEnabled ( false );
            // Cache statistics are switched to live mode; since they were just disabled,
            // saveCacheStatsRange writes nothing for this view.
            CacheStats.getInstance ().setLive ( true );
            boolean isLiveCaching = CacheConfig.isLiveCaching ();
            CacheConfig.setIsLiveCaching ( isLiveCaching );

            // Loop recording and data storage are attached to this chart window so they follow its
            // stream state.
            LoopRecordingManager.getInstance ().initialiseChartWindowController ( chartWindowController );
            DataStorage.getInstance ().registerStreamStateEvents ( chartWindowController );

            // Sparse data storage is initialised for every device view; recording views do so only
            // for versions 2.1 and 2.2.
            SparseDataStorage.getInstance ().initialise ();

            //PAM devices do not have the simple stats window
            if ( virtualDevice.getIdentity ().isPAM () )
                tde.getDeviceInfo ().setHasSimpleStatsWindow ( false );

            //Create/Initialise the whole of the Right Hand Side.
            chartWindowController.initRHSTabs ();

            // The debug menu is set up after the right-hand tabs, using the controller whose
            // virtual device was attached above.
            setupDebugMenu ( chartWindowController );

            // Check the fixture and warn if there is no valid connection.

            if ( virtualDevice.getIdentity ().isPAM () && !virtualDevice.getIdentity ().isPPM_PAM () )
            {
                // Only PAM devices that are not PPM_PAM have their fixture checked; an invalid
                // connection raises the no-fixture alert but the view still opens.
                final Fixture fixture = virtualDevice.getFixture ();
                final FixtureProperties fixtureProperties = fixture.getFixtureProperties ();
                if ( !fixtureProperties.isValidConnection () )
                {
                    Fixture.noFixtureAlert ( virtualDevice );
                }
            }

            if ( virtualDevice.supportsBreaker () )
            {
                // Breaker annotations are added only while the stream runs; otherwise the
                // configuration is dropped.
                virtualDevice.getBreakerController ().setAnnotationConsumer ( config -> {
                    //only allow annotations at this point if we are actually streaming
                    boolean streaming = chartWindowController.getIsStreamRunningProperty ().get ();
                    if ( streaming )
                    {
                        WindowLocationManager locationManager = chartWindowController.getTimelineWindowLocationManager ();
                        // The annotation sits at the record number of the timeline's current
                        // maximum extent, with start and end equal, so it marks a single point.
                        long recordNumber = locationManager.toRecordNumber ( locationManager.getMaximumExtent () );
                        Annotation annotation = new Annotation ( config.getAnnotationType (), recordNumber, recordNumber, config.getAnnotationString () );
                        annotation.setyPosition ( config.getVerticalPosition () );
                        // The marker is optional; without one the annotation keeps its default
                        // user type.
                        if ( config.getMarker () != null ) annotation.setUserType ( config.getMarker () );
                        Globals.annotations.add ( annotation );
                    }
                } );
            }

            //set the recording directory to the archive root
            RecordingDirControl.getInstance ().setRecordingDir ( ConfigManager.getInstance ().getUserConfigManager ().getArchiveRoot (), true );

        }
    }

    private VirtualDevice createVirtualDevice ( TreeDeviceEntry tde, DeviceUIController deviceUIController )
    {
        VirtualDevice virtualDevice;

        // The flag set in sourceSelected chooses the breaker-measure device, built with the
        // breaker support stored on the entry.
        if ( tde.isBreakerMeasureDevice )
        {
            virtualDevice = new BreakerMeasureDevice ( tde.device, deviceUIController, ChartMode.LiveIdle, tde.standaloneBreakerSupport );
        }
        else
        {
            // Use the live config, and fall back to the XML file if it does not exist.
            String liveConfigXML = getLiveConfigurationXML ( QISManager.getInstance ().getQISIOServerBlocking (), tde.getDeviceInfo () );

            // A live XML reply builds the device from that XML; null falls back to the XML file
            // named by the device info in the application device config folder.
            if ( liveConfigXML != null )
            {
                virtualDevice = new VirtualDevice ( tde.device, deviceUIController, liveConfigXML, ChartMode.LiveIdle );
            }
            else
            {
                final String xmlFileName = tde.getDeviceInfo ().getXMLFileName ();
                virtualDevice = new VirtualDevice ( tde.device, deviceUIController, CommonFiles.getApplicationDeviceConfigPath (), xmlFileName,
                                                    ChartMode.LiveIdle );
            }
        }
        return virtualDevice;
    }

    @SuppressWarnings( "unused" )
    private void restart ( boolean isDeviceConnection, QPSStateChange qpsStateChange )
    {
        // A device restart is chosen when changing connection or moving from archive to
        // connection; an archive restart when changing archive or moving from connection to
        // archive.
        boolean restart = false;

        if ( isDeviceConnection )
        {
            if ( qpsStateChange.isChangingConnection () ||
                 qpsStateChange.isChangingFromArchiveToConnection () )
            {
                restart = true;
            }
        }
        else
        {
            if ( qpsStateChange.isChangingArchive () ||
                 qpsStateChange.isChangingFromConnectionToArchive () )
            {
                restart = true;
            }
        }

        if ( restart )
        {
            // Restart qps.
            final RestartQPS restartQPS;
            if ( isDeviceConnection )
            {
                // A device restart passes the current raw device string and an empty list of VM
                // arguments.
                final String deviceString = Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString ();
                final List <String> vmArgs = new ArrayList <> ();
                restartQPS = new RestartQPS ( this, deviceString, vmArgs );
            }
            else
            {
                // An archive restart reopens the .qps file found in the previous user directory.
                final String recDir = ConfigManager.getInstance ().getUserConfigManager ().getPreviousUserDirectory ();
                final QPSFile recFile = QPSFile.fromQPSDir ( recDir );
                final List <String> vmArgs = new ArrayList <> ();
                restartQPS = new RestartQPS ( this, recFile.getQPSFile (), vmArgs );
            }
            // The restart is run only when one of the state changes above applies.
            restartQPS.restart ();
        }
    }

    private void openBreakerStandaloneWindow ( QISIOServer qisIO, String rawDeviceString, BreakerSupport breakerSupport )
    {

        // Close any existing device connection first
        if ( device != null )
        {
            // We should close the connection here.
            final VirtualDevice virtualDevice = device.getVirtualDevice ();
            // Any live device is shut down and sent "close" before the breaker controller takes
            // the device.
            virtualDevice.shutdown ();
            closeConnection ();
        }

        // Create command executor function
        Function <String, DeviceResponseObject> commandExecutor = command -> {
            CmdStruct cmdStruct = new CmdStruct ( rawDeviceString + " " + command );
            qisIO.executeCommand ( cmdStruct );
            return new DeviceResponseObject ( cmdStruct );
        };

        // Create error listener
        ErrorListener breakerErrorListener = error -> {
            // Breaker errors go to a dialog that replaces an earlier duplicate and is always
            // shown.
            UserMessageDialog.showError (
                    "Breaker Error",
                    error,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
                    UserMessageDialog.NotificationBehaviour.ACTIVE
            );
        };

        // Create controller
        HardwareBreakerController breakerController = new HardwareBreakerController (
                rawDeviceString,
                breakerSupport,
                breakerErrorListener
        );

        // Initialize controller
        CompletableFuture.runAsync ( () -> {
            try
            {
                // Initialisation runs off the FX thread; a failure is only logged and the breaker
                // window is still shown.
                breakerController.initialize ();
            }
            catch ( Exception e )
            {
                LOGGER.error ( "Failed to initialize breaker controller",
                               e );
            }
        } );

        // Create and show breaker-only window
        breakerOnlyMain = new BreakerOnlyMain (
                breakerController,
                () -> {
                    // Show the connection screen for a new connection
                    CommonConnectionScreenData.getInstance ().launchType = CommonConnectionScreenData.LaunchType.NEW_CONNECTION;
                    // The window's new-connection action reopens the connection screen as a new
                    // connection.
                    showCCS ();
                },
                () -> {
                    // Shut down on the FX thread
                    JavaFXUtilities.runOnFxThread ( () -> {
                        try
                        {
                            // The quit action runs shutdown on the FX thread and logs any
                            // exception.
                            shutdown ();
                        }
                        catch ( Exception e )
                        {
                            LOGGER.error ( "Error during shutdown", e );
                        }
                    } );
                }
        );
        // Shown after being stored in breakerOnlyMain, so closeWindows can close it on the next
        // source selection.
        breakerOnlyMain.show ();

    }

    private void openRecordingView ( TreeFileEntry tfe )
    {
        // stage the global app state event.
        AppState.getInstance ().setToArchiveView ();

        // Work out the state change
        QPSStateChange qpsStateChange = Globals.qpsStateChange;
        // Starts from the current global state; leaving any connection state other than the
        // initial one is recorded as CHANGING_CONNECTION_TO_ARCHIVE.
        if ( !Globals.qpsStateChange.isInitial () &&
             ( Globals.qpsStateChange.isChangingConnection () ||
               Globals.qpsStateChange.isNewConnection () ||
               Globals.qpsStateChange.isChangingFromArchiveToConnection () ) )
        {
            qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
        }

        // Explicitly shutdown the device and close the connection, as the gc
        // might be slow.
        if ( device != null )
        {
            // Set the qps state change, as we're changing the connection here.
            qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
            // With a live device the state is always CHANGING_CONNECTION_TO_ARCHIVE, and that
            // device is shut down before the recording opens.
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;

            // We should close the connection here.
            final VirtualDevice virtualDevice = device.getVirtualDevice ();
            // Shutting the virtual device down before closeConnection means the device stops
            // before "close" is sent.
            virtualDevice.shutdown ();
            closeConnection ();
        }

        // Set up the time period for loop recording
        if ( LoopRecordingManager.getInstance ().isEnabled () ) LoopRecordingManager.getInstance ().resetTimeline ();

        // The data storage version decides whether sparse storage must be set up before the window
        // is built.
        DataFormatVersion dfVersion = DataStorage.getInstance ().getDataFormatVersion ();

        double versionNumber = dfVersion.getDataStorageVersion ();
        // Only versions exactly 2.1 and 2.2 get sparse storage initialised and their intervals
        // read from the folder's data files; other versions skip this step.
        if ( versionNumber == 2.1 || versionNumber == 2.2 )
        {
            SparseDataStorage.getInstance ().initialise ();

            // The entry's alias is the recording folder passed to newArchiveSelected.
            File recDir = new File ( tfe.alias );
            List <DataFileProperties> dataFiles = ValdeTor.dataFiles ( recDir );

            // The intervals are filled from the folder, the version number and the data files that
            // ValdeTor found in it.
            SparseDataStorage.getInstance ().populateIntervals ( recDir, versionNumber, dataFiles );
        }

        if ( tfe.win == null )
        {
            // Load persistent QPS configuration here first (i.e. blank do-nothing or user-defined).
            // Then later after constructing the new ChartWindow the configuration is *applied*.
            checkPersistentData ( tfe );

            // The window is created from the persistent data that checkPersistentData just ensured
            // exists.
            tfe.win = new ChartWindow ( tfe, tfe.chartWindowPersistentData );

            // The recording window replaces the previous centre content of the main layout.
            mainBorderPane.setCenter ( tfe.win.pane );
            // Forces an immediate layout of the new content.
            mainBorderPane.layout ();

            // Bindings from a previous device view are cleared so the setDisable calls below do
            // not fail.
            removeMenuItemBinds ();

            // In a recording view, the stats grid, exports and custom channel import are enabled,
            // while importing into a new recording is off.
            mnuStatsGridWin.setDisable ( false );
            mnuIExportCSV_WT.setDisable ( false );
            mnuIExportTrace_CS.setDisable ( false );
            mnuIExportCSV_CS.setDisable ( false );
            mnuIImportCSV_CustomChs.setDisable ( false );
            mnuIImportCSV_NewRecordingSingleFile.setDisable ( true );
            mnuIImportCSV_NewRecordingMultipleFiles.setDisable ( true );
            // The Import and Export submenus are enabled as wholes for recordings.
            subMenuImport.setDisable ( false );
            subMenuExport.setDisable ( false );

            // Save is off for a recording view, and New and Open are always on because no stream
            // can run here.
            mnuSave.setDisable ( true );
            mnuSaveAndOpen.setDisable ( true );
            mnuNew.setDisable ( false );
            mnuOpen.setDisable ( false );

            // Device actions are off and Recording Properties is on, the reverse of the device
            // view.
            mnuDeviceDefaultState.setDisable ( true );
            mnuDeviceDefaultFactory.setDisable ( true );
            mnuDeviceResetFaults.setDisable ( true );
            mnuRecoverDevice.setDisable ( true );
            mnuDeviceProperties.setDisable ( true );
            mnuRecordingProperties.setDisable ( false );
            mnuStreamProperties.setDisable ( true );
            // The Tools imports into a new recording are disabled, matching the File > Import
            // ones.
            toolsImportCSVNewRecordingSingleFileMenuItem.setDisable ( true );
            toolsImportCSVNewRecordingMultipleFilesMenuItem.setDisable ( true );

            // Calculate and Edit Recording are enabled directly here, instead of following canSave
            // as in the device view.
            calculateMenu.setDisable ( false );
            calculateAtCursorsMenuItem.setDisable ( false );
            expressionChannelMenuItem.setDisable ( false );
            calculateDFTMenuItem.setDisable ( false );

            editRecordingMenu.setDisable ( false );
            // Delete Channels and Realign are enabled for the recording, though without dev tools
            // they remain hidden.
            deleteChannelsMenuItem.setDisable ( false );
            realignChannelsMenuItem.setDisable ( false );

            // The controller is used for the right-hand tabs and the debug menu; no virtual device
            // is attached until layoutTabs runs.
            ChartWindowController chartWindowController = tfe.win.getChartWindowController ();

            //Create/Initialise the whole of the Right Hand Side.
            chartWindowController.initRHSTabs ();
            // Since no virtual device is attached yet, setupDebugMenu removes the device tool
            // items for this view.
            setupDebugMenu ( chartWindowController );

            String recordingDir = tfe.alias;
            // Kept for layoutTabs, which builds the ArchivedDevice from this folder.
            recordingDirectory = recordingDir;

            // Read the recording's stats file.
            ValdeTor.readStatsFile ( recordingDir );

            // Stage the state change
            AppState.getInstance ().setToComplete ( AppState.AppPhase.TRACE_LOADING_STARTING );

            // Set the recording dir.
            RecordingDirControl.getInstance ().setRecordingDir ( recordingDir, false );

            // Logged after the trace-loading phase has been marked in AppState and the recording
            // directory has been set.
            LOGGER.info ( "Trace loading starting" );
        }
    }

    public void layoutTabs ()
    {
        // Completes a recording view: it relies on recordingDirectory having been set by
        // openRecordingView and on Globals.chartWindowClass being the recording's chart window.
        ChartWindowController chartWindowController = Globals.chartWindowClass;
        ArchivedDevice archivedDevice = new ArchivedDevice ( recordingDirectory, ChartMode.Archive );
        // The archive configuration comes from the recording, replacing any device configuration
        // stored earlier.
        setArchiveConfig ( archivedDevice.getArchiveConfig () );
        chartWindowController.setVirtualDevice ( archivedDevice );
        // Only the left-hand tabs are laid out here; openRecordingView has already initialised the
        // right-hand ones.
        archivedDevice.layoutLHSTabs ( chartWindowController );
    }

    public DeviceConfigurationArchive getArchiveConfig ()
    {
        return configArchive;
    }

    public void setArchiveConfig ( DeviceConfigurationArchive configArchive )
    {
        this.configArchive = configArchive;
    }

    /**
     * The performance window is built only when performance controls are enabled. The device
     * performance and validation items are offered only for a live PAM device with dev tools on
     * (put back if an earlier view removed them); otherwise they are removed from the debug menu.
     */
    private void setupDebugMenu ( ChartWindowController chartWindowController )
    {
        // The debug menu is visible when either dev tools or performance controls are on.
        final boolean showDebugMenu = DebugUtil.isShowDevTools () || DebugUtil.isShowPerformanceControls ();
        if ( DebugUtil.isShowPerformanceControls () )
        {
            // A new performance window is built on each call from the chart window's read, delay
            // and statistics properties; closeWindows shuts down the previous one.
            this.performanceControlsWindow = new PerformanceControlsWindow ( chartWindowController.updateMinDelayPeriodSecondsProperty (),
                                                                             chartWindowController.pauseAllReadsProperty (),
                                                                             chartWindowController.pauseMainChartReadsProperty (),
                                                                             chartWindowController.mainChartReadMinDelayMsProperty (),
                                                                             chartWindowController.pauseTimelineReadsProperty (),
                                                                             chartWindowController.timelineReadMinDelayMsProperty (),
                                                                             chartWindowController.allowSimultaneousReadsProperty (),
                                                                             chartWindowController.statSampleCountProperty (),
                                                                             chartWindowController.getMainChartUIStats (),
                                                                             chartWindowController.getTimelineChartUIStats (),
                                                                             chartWindowController.getOverallUpdateLoop (),
                                                                             chartWindowController.getWriteStats (),
                                                                             chartWindowController.isLiveConnection (),
                                                                             chartWindowController.getIsStreamRunningProperty () );
            // The menu action opens the window built for this chart window.
            this.debugPerformanceMenuItem.setOnAction ( event -> performanceControlsWindow.show () );
        }

        final VirtualDevice virtualDevice = chartWindowController.getVirtualDevice ();
        // The device tools are offered only with dev tools on, for a live (non-archived) virtual
        // device identified as PAM.
        if ( DebugUtil.isShowDevTools () && virtualDevice != null && !( virtualDevice instanceof ArchivedDevice ) && virtualDevice.getIdentity ().isPAM () )
        {
            devicePerformanceControlsWindow = new DevicePerformanceControlsWindow ( chartWindowController );
            devicePerformanceMenuItem.setOnAction ( event -> devicePerformanceControlsWindow.show () );

            deviceStreamValidationWindow = new DeviceStreamValidationWindow ( chartWindowController );
            deviceStreamValidationMenuItem.setOnAction ( event -> deviceStreamValidationWindow.show () );
            // The contains check keeps the two items from being added twice when consecutive views
            // qualify.
            if ( !debugMenu.getItems ().contains ( devicePerformanceMenuItem ) )
                debugMenu.getItems ().addAll ( devicePerformanceMenuItem, deviceStreamValidationMenuItem );
        }
        else
        {
            // Otherwise (no dev tools, archived or non-PAM device) remove these menu items
            debugMenu.getItems ().remove ( devicePerformanceMenuItem );
            // Removing items that are not in the menu has no effect, so this branch can run on
            // every view.
            debugMenu.getItems ().remove ( deviceStreamValidationMenuItem );
        }
        // Visibility is set last, after the items for this view are in place.
        debugMenu.setVisible ( showDebugMenu );
    }

}
