/*
 * Takes one channel and a plot choice from the user, and turns that channel's samples over the
 * span shown in the main chart window into either a periodogram or a spectrogram. The constructor
 * builds the controls, sets the Calculate button state and then wires the listeners. The channel
 * selector calls back through notifyChanged, which keeps Calculate disabled while no channel is
 * selected. On Calculate, the span is converted to record numbers and size-checked, then the
 * samples and timestamps are read. The result goes into the dialog's FFTManager, and a chart
 * window of the matching kind opens with that manager.
 */
package calculate.fft;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;

import calculate.DataFilesReader;
import calculate.fft.spec.SpecChart;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.math.fft.Detrend;
import com.elsano.qc.math.fft.FreqPSDResult;
import com.elsano.qc.math.fft.SpecPSDResult;
import com.elsano.qc.math.fft.Spectrogram;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.arrays.DenseArray;
import com.elsano.qc.utils.triples.GrpChUnit;

import dataSource.DeviceChannels;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import location.WindowLocationManager;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.controls.ChannelSelectionChangeListener;
import utils.javafx.controls.ChannelSelector;

/*
 * Display a dialog allowing the user to select parameters for FFT Calculations.
 */

public class FFTDialog implements ChannelSelectionChangeListener {

    private final Logger LOGGER = LoggerFactory.getLogger(( FFTDialog.class));

    private ChannelSelector channelSelector;

    private TitledPane plotTypeTitledPane;

    private ToggleGroup analysisToggleGroup;
    private ToggleGroup chartToggleGroup;
    private RadioButton psdRadioButton;
    private RadioButton dbvRadioButton;
    private RadioButton specRadioButton;
    private RadioButton freqRadioButton;

    private Button calculateButton;
    private Button closeButton;

    private Node infoNode;

    private Stage stage;

    private ProgressIndicator progressIndicator;

    /**
     * The pool the channel selector offers; the user picks exactly one entry from it.
     */
    private final List<ChannelInfoRecord> allChannels;
    /**
     * Captured once at construction, so a later change to Globals.chartWindowClass is not seen by
     * this dialog.
     */
    private final ChartWindowController chartWindowController;
    /**
     * One manager per dialog, reused for every calculation; each run overwrites its chart type and
     * data before a chart is built with it.
     */
    private final FFTManager fftManager;

    public FFTDialog(final List<ChannelInfoRecord> channels) {

        allChannels = channels;
        // The global chart window's location managers and device channels drive every calculation.
        chartWindowController = Globals.chartWindowClass;
        fftManager = new FFTManager();

        // Order matters: initialise and addListeners use the button and selector that buildUI
        // creates.
        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI() {

        final int prefW = 420;
        final int prefH = 540;

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth( prefW );
        anchorPane.setPrefHeight( prefH );

        VBox vbox = new VBox();
        vbox.setPadding( new Insets( 10, 10, 10, 10 ) );
        vbox.setPrefWidth( prefW );
        vbox.setPrefHeight( prefH );

        // Build the channel selector controls

        final boolean includeKeys = false;
        final boolean includeUnit = true;
        // Leaves room for the VBox's 10-pixel padding on each side: 420 - 20 = 400.
        final int containerW = prefW - 20;
        final int containerH = 360;
        channelSelector = new ChannelSelector( allChannels, includeKeys, includeUnit, containerW, containerH );
        // Single selection is what lets calculate treat the first selected record as the chosen
        // channel.
        channelSelector.setToSingleSelection();

        final TitledPane channelsTitledPane = new TitledPane( "Channels", channelSelector.getGridPaneContainer() );
        channelsTitledPane.setCollapsible( false );
        channelsTitledPane.setExpanded( true );
        channelsTitledPane.setAnimated( false );
        channelsTitledPane.setPadding( new Insets( 5, 0, 5, 0 ) );

        // Build the Plot Type Options controls

        buildPlotTypeGrid();

        // Build the button bar

        progressIndicator = new ProgressIndicator();
        final int progressIndicatorWH = 20;
        progressIndicator.setPrefWidth( progressIndicatorWH );
        progressIndicator.setPrefHeight( progressIndicatorWH );
        progressIndicator.setVisible( false );

        // Must run before the button bar is filled, because infoNode is added to it below.
        buildInfoBubble();

        calculateButton = new Button( "Calculate" );
        closeButton = new Button( "Close" );

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth( prefW - 20 );
        buttonBar.setPadding( new Insets( 5, 10, 0, 0 ) );
        buttonBar.getButtons().addAll( progressIndicator, calculateButton, closeButton, infoNode );

        // Assemble the dialog controls

        vbox.getChildren().add( channelsTitledPane );
        vbox.getChildren().add( plotTypeTitledPane );
        vbox.getChildren().add( progressIndicator );
        vbox.getChildren().add( buttonBar );

        anchorPane.getChildren().add( vbox );

        Scene scene = new Scene( anchorPane );

        stage = new Stage();
        stage.setTitle( "Frequency Analysis" );

        // Build the title bar icon image

        stage.getIcons().add( new Image( Objects.requireNonNull( AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png")) ) );
        stage.setScene( scene );
        stage.initOwner( Globals.primaryStage );
        stage.setResizable( false );

        // Closing the window goes through the same close() as the Close button, so both only hide
        // the stage.
        stage.setOnCloseRequest( windowEvent -> close() );

        // Runs after buildPlotTypeGrid, which creates the radio buttons these tooltips attach to.
        addToolTips();
    }

    private void initialise() {
        // Calculate starts disabled until a channel is picked.
        calculateButtonState();
    }

    private void addListeners() {

        // The dialog registers itself, so notifyChanged re-evaluates the Calculate button on every
        // selection change.
        channelSelector.addChannelSelectionChangeListener( this );

        calculateButton.setOnAction( actionEvent -> calculate() );

        closeButton.setOnAction( actionEvent -> close() );
    }

    private void addToolTips() {
        psdRadioButton.setTooltip( new Tooltip( "Power Spectral Density" ) );
        dbvRadioButton.setTooltip( new Tooltip( "Amplitude Spectrum" ) );
        specRadioButton.setTooltip( new Tooltip( "Spectrogram plot" ) );
        freqRadioButton.setTooltip( new Tooltip( "Frequency chart" ));
    }

    private void buildInfoBubble() {

        String text;

        text = """
                This feature allows you to analyse the frequency data of a selected channel and displays \
                it as either a Frequency versus dB chart, or as a spectrogram over time.
                                
                Channel Selection
                
                Select the channel to use as input for calculating the frequency data. \
                Channel selection is limited to a single channel.
                
                Plot Type
                
                Amplitude Spectrum: Displays the magnitude of individual frequency components in your original measurement units (e.g., V or A), making it ideal for pinpointing pure single-tone peaks and harmonic amplitudes.

                Power Spectral Density (PSD): Displays the signal's power normalized per unit of frequency bandwidth (e.g., V^2 / Hz), making it ideal for evaluating broad-spectrum noise and continuous random signals independent of FFT bin width.
                                        
                Display Type
                                
                Frequency Chart: Display as a simple line chart of frequency against amplitude, which is good for spotting frequency peaks.
                                
                Spectrogram: Display as a 2D color chart of time against frequency, for viewing frequency trends over time.
                                
                Calculate
                
                To generate the frequency chart click the \"Calculate\" button. \
                On completion the analysis will be displayed in a separate chart window.
                """;

        InfoCircle infoCircle;

        infoCircle = new InfoCircle( text, 8, 300, 340, " Frequency Analysis Info", PopOver.ArrowLocation.BOTTOM_LEFT );
        infoNode = infoCircle.createNode();
    }

    private void buildPlotTypeGrid() {

        analysisToggleGroup = new ToggleGroup();
        chartToggleGroup = new ToggleGroup();

        // Two independent groups: the left column picks PSD or amplitude, the right picks
        // spectrogram or frequency chart, and calculate combines them into one of four chart
        // types.
        psdRadioButton = new RadioButton( "PSD" );
        psdRadioButton.setToggleGroup( analysisToggleGroup );
        psdRadioButton.setSelected( true );
        dbvRadioButton = new RadioButton( "Amplitude Spectrum" );
        dbvRadioButton.setToggleGroup( analysisToggleGroup );

        specRadioButton = new RadioButton( "Spectrogram" );
        specRadioButton.setToggleGroup( chartToggleGroup );
        specRadioButton.setSelected( true );
        freqRadioButton = new RadioButton( "Frequency Chart" );
        freqRadioButton.setToggleGroup( chartToggleGroup );

        GridPane plotTypeGrid = new GridPane();
        plotTypeGrid.setPrefWidth( 340 );
        plotTypeGrid.setMaxWidth( 340 );
        plotTypeGrid.setVgap( 5 );

        plotTypeGrid.add( psdRadioButton, 0, 0 );
        plotTypeGrid.add( dbvRadioButton, 0, 1 );
        plotTypeGrid.add( specRadioButton, 1, 0 );
        plotTypeGrid.add( freqRadioButton, 1, 1 );

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth( 50 );

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth( 50 );

        plotTypeGrid.getColumnConstraints().addAll( col1, col2 );

        VBox vbox = new VBox();
        vbox.getChildren().add( plotTypeGrid );

        plotTypeTitledPane = new TitledPane( "Plot Type", vbox );
        plotTypeTitledPane.setCollapsible( false );
        plotTypeTitledPane.setExpanded( true );
        plotTypeTitledPane.setAnimated( false );
        plotTypeTitledPane.setPadding( new Insets( 5, 0, 5, 0 ) );
    }

    private void calculateButtonState() {

        boolean disabled = false;

        if ( ! channelSelector.isChannelSelected() ) {
            disabled = true;
        }

        calculateButton.setDisable( disabled );
    }

    private void calculate() {

        // Calculate is only enabled with a channel selected, and selection is single, so the first
        // record is the chosen channel; an empty list would make getFirst throw.
        final ChannelInfoRecord selectedChannel = channelSelector.selectedChannelInfoRecords().getFirst();

        final Duration chartWindowStartTime = chartWindowController.getMainChartWindowLocationManager().getWindowStartTime();
        final Duration chartWindowEndTime = chartWindowController.getMainChartWindowLocationManager().getCurrentWindowLocation().getEndTime();

        // The times come from the main chart manager; the record numbers are the selected
        // channel's own, at its group's sample time.
        final WindowLocationManager windowLocationManager = new WindowLocationManager( selectedChannel.getSampleTime_nS() );
        final long chartWindowStartRecordNumber = windowLocationManager.toRecordNumber( chartWindowStartTime );
        final long chartWindowEndRecordNumber = windowLocationManager.toRecordNumber( chartWindowEndTime );

        final Range signalRecordRange = new Range( chartWindowStartRecordNumber, chartWindowEndRecordNumber );
        final Range signalTimeRange_nS = new Range( chartWindowStartTime.toNanos(), chartWindowEndTime.toNanos() );

        // On failure performChecks has already shown its own alert, so the method just returns.
        boolean checksOK = performChecks( selectedChannel, signalRecordRange );

        // Return if any checks have failed

        if ( ! checksOK ) {
            return;
        }

        // Fixed value handed to FFTData for both plot kinds.
        final double resolutionBandwidth = 10.0;

        // Example: Spectrogram with PSD gives SPEC_PSD_PLOT; Frequency Chart with Amplitude
        // Spectrum gives DBV_PLOT.
        FFTManager.ChartType chartType;
        if ( specRadioButton.isSelected() ) {
            if ( psdRadioButton.isSelected() ) {
                chartType = FFTManager.ChartType.SPEC_PSD_PLOT;
            } else {
                chartType = FFTManager.ChartType.SPEC_DBV_PLOT;
            }
        } else {
            if ( psdRadioButton.isSelected() ) {
                chartType = FFTManager.ChartType.PSD_PLOT;
            } else {
                chartType = FFTManager.ChartType.DBV_PLOT;
            }
        }
        fftManager.setChartType( chartType );
        // Timestamps are derived from the nanosecond span and samples from the record span, so the
        // two arrays are built separately.
        double[] times_nS = chartWindowTimes_nS( selectedChannel.grpChUnit(), signalTimeRange_nS );

        double[] channelSignal = chartWindowSignal( selectedChannel.grpChUnit(), signalRecordRange );

        double dt_nS = selectedChannel.getSampleTime_nS();
        // 1,000,000,000 still fits in an int, so the product does not overflow. Example: dt of
        // 1,000,000 nS gives 0.001 s and fs of 1000 Hz.
        double dt_S = dt_nS / (1000 * 1000 * 1000); // Convert from nS to S
        double fs = 1.0 / dt_S;

        // FFT window size depends on the signal length; consecutive windows overlap by half
        int windowSize = windowSize( channelSignal.length );
        int hopSize = windowSize / 2;

        // Applies to both plot types, though only the spectrogram uses the window; since
        // windowSize never drops below 256, any signal shorter than 256 samples stops here.
        if ( channelSignal.length < windowSize ) {

            Alert alert = new Alert( Alert.AlertType.ERROR );
            alert.initOwner( stage );
            alert.setTitle( "Spectrogram Error" );
            alert.setHeaderText( "Signal Length Error" );

            String message = "The signal length must be greater than the FFT window size.\nIncrease the selected chart width region and repeat the calculation.";

            alert.setContentText( message );
            alert.showAndWait();

            return;
        }

        // Disabled while computing and re-enabled once the result is stored, whether or not it is
        // valid.
        calculateButton.setDisable( true );

        progressIndicator.setVisible( true );

        // Calculate periodogram or spectrogram. Will be one or the other, not both

        boolean calculateOK;
        FFTData fftData;

        // chartType was set just above, so a Frequency Chart selection takes this branch and a
        // Spectrogram selection takes the other.
        if ( fftManager.isPeriodogram() ) {

            // The periodogram is computed on the samples as read, with no detrending.
            Detrend.DetrendType detrendType = Detrend.DetrendType.NONE;
            FFTSolver fftSolver = new FFTSolver( channelSignal, fs, detrendType, FFTSolver.FFTMethod.PERIODOGRAM );
            FreqPSDResult freqPSDResult = fftSolver.calculate();

            calculateOK = freqPSDResult.isValid;

            fftData = new FFTData( selectedChannel, signalRecordRange,
                    signalTimeRange_nS, times_nS,
                    channelSignal,
                    freqPSDResult,
                    resolutionBandwidth );
        }
        else {

            Spectrogram spectrogram = new Spectrogram();
            // The hop of half a window gives consecutive frames a 50% overlap.
            SpecPSDResult specPSDResult = spectrogram.compute( channelSignal, windowSize, hopSize, fs );

            calculateOK = specPSDResult.isValid;

            fftData = new FFTData( selectedChannel, signalRecordRange,
                    signalTimeRange_nS, times_nS,
                    channelSignal,
                    specPSDResult,
                    resolutionBandwidth );
        }

        // Stored before the validity check, so an invalid result still replaces the previous data
        // in the manager.
        fftManager.setFftData( fftData );

        calculateButton.setDisable( false );

        if ( ! calculateOK ) {

            Alert alert = new Alert( Alert.AlertType.ERROR );
            alert.initOwner( stage );
            alert.setTitle( "DFT Calculation Error" );
            alert.setHeaderText( "Error Calculating Channel DFT" );

            String message = "An error occurred calculating the channel DFT";

            alert.setContentText( message );
            alert.showAndWait();

            // The indicator is hidden on this path and after the chart opens; the earlier returns
            // happen before it is shown.
            progressIndicator.setVisible( false );

            return;
        }

        if ( fftManager.isPeriodogram() ) {
            // Each chart is built with the shared manager and this dialog's stage.
            FFTChart fftChart = new FFTChart( fftManager, stage );
            fftChart.show();
        } else {
            SpecChart specChart = new SpecChart( fftManager, stage );
            specChart.show();
        }

        progressIndicator.setVisible( false );
    }

    /**
     * Picks the largest of 1024, 512 or 256 that fits the signal, and stays at 256 even when that
     * does not fit. Examples: 5000 samples give 1024, 700 give 512, 300 give 256, and 100 give 256
     * and are then rejected by the length check in calculate.
     */
    private int windowSize( int signalLength ) {

        int windowSize = 1024;

        if ( signalLength < windowSize ) {
            windowSize = 512;
        }
        if ( signalLength < windowSize ) {
            windowSize = 256;
        }
        return windowSize;
    }

    private double[] chartWindowTimes_nS( GrpChUnit selectedChannel, Range signalTimeRange_nS ) {

        DeviceChannels deviceChannels = chartWindowController.getDeviceChannelsRef();

        // Looks the channel up again in the chart window's device channels to get its sample time.
        ChannelInfoRecord cir = deviceChannels.getByGroupAndName( selectedChannel.getGroup(), selectedChannel.getChannel() );
        long dt_nS = cir.getSampleTime_nS();

        long start_nS = signalTimeRange_nS.getStart();

        long number_nS = signalTimeRange_nS.numberElements();

        // Integer division drops a trailing partial sample period. Example: a span of 10,000,000
        // ns with dt 1,000,000 ns gives 10 timestamps, at offsets 0, 1,000,000 … 9,000,000 ns from
        // start.
        int numberElements = (int) ( number_nS / dt_nS );

        double[] times = new double[ numberElements ];

        for ( int i = 0; i < numberElements; i++ ) {
            // i is widened to long for the multiply, and the result is stored as a double in
            // nanoseconds.
            long t = start_nS + ( i * dt_nS );
            times[i] = t;
        }

        return times;
    }

    private double[] chartWindowSignal( GrpChUnit selectedChannel, Range signalRecordRange ) {

        DeviceChannels deviceChannels = chartWindowController.getDeviceChannelsRef();

        // A new reader is made on every call; it returns the channel's values for the given record
        // span.
        DataFilesReader dataFilesReader = new DataFilesReader( deviceChannels );
        DenseArray denseArray = dataFilesReader.valuesInRange( selectedChannel.toGrpCh(), signalRecordRange );

        double[] channelSignal = denseArray.toDoubleArray();

        return channelSignal;
    }

    private boolean performChecks( ChannelInfoRecord selectedChannel, Range signalRecordRange ) {
        // Check if number of samples to use in the chart exceeds limit

        final int maxNumberRecords = 10_000_000;

        // Exactly 10,000,000 records pass; only more fail.
        if ( signalRecordRange.numberElements() > maxNumberRecords ) {

            String maxNumberRecords_Str = String.format( "%,d", maxNumberRecords );

            double dt_nS = selectedChannel.getSampleTime_nS();
            double dt_S = dt_nS / (1000 * 1000 * 1000); // Convert from nS to S
            // Example: at 1 ms per sample the limit is 10,000 seconds; the int cast drops any
            // fraction.
            int max_t_S = (int) ( dt_S * maxNumberRecords );
            String max_t_S_Str = String.format( "%,d", max_t_S );

            Alert alert = new Alert( Alert.AlertType.ERROR );
            alert.initOwner( stage );
            alert.setTitle( "DFT Calculation Error" );
            alert.setHeaderText( "Maximum Chart Selection Window Exceeded" );

            String message = "The (Frequency vs PSD) calculation is restricted to a " + maxNumberRecords_Str + " sample size.\n";
            message += "At the selected channel sample rate this equates to approximately " + max_t_S_Str + " seconds.\n";
            message += "Reduce the time extent of the selected chart region and repeat the calculation.";

            alert.setContentText( message );
            alert.showAndWait();

            return false;
        }

        return true;
    }

    private void close() {
        // Only hides the stage, so show can redisplay it with its last selections.
        stage.hide();
    }

    public void hide() {
        stage.hide();
    }

    public void show() {
        stage.show();
        // Positioned after show, beside the primary stage.
        JavaFXUtilities.positionAlongsideOwner( stage, Globals.primaryStage );
    }

    @Override
    public void notifyChanged() {
        // Called by ChannelSelector on each selection change.
        calculateButtonState();
    }
}
