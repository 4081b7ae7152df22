/*
 * Builds and manages a separate JavaFX window that shows a spectrogram of one channel's spectral
 * results as a JFreeChart block plot, with time along x, frequency along y, and colour for PSD or
 * dB value. The constructor runs the build steps in a fixed order. It reads the selected channel,
 * the chart type and the spectral result from the FFTManager, turns the magnitude matrix into a
 * plot dataset and wraps the chart in a ChartViewer. A toolbar offers snapshot, crosshair, reset
 * and settings actions. Axis ranges captured at build time back the reset action, and mouse moves
 * drive the crosshair values.
 */
package calculate.fft.spec;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.Globals;

import calculate.fft.BidirectionalZoomHandler;
import calculate.fft.ChartSettings;
import calculate.fft.ChartSettingsDialog;
import calculate.fft.ChartUtils;
import calculate.fft.FFTData;
import calculate.fft.FFTManager;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.math.fft.SpecPSDResult;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.image.ArrayToImage;
import com.elsano.qc.utils.image.LinearColourScale;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.controlsfx.control.PopOver;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.fx.overlay.CrosshairOverlayFX;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;

/**
 * Registered with its own chart viewer as the mouse listener, so chartMouseMoved feeds the
 * crosshairs with data coordinates under the pointer.
 */
public class SpecChart implements ChartMouseListenerFX {
    /**
     * Used only to report a failed snapshot write.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(SpecChart.class);
    private BorderPane borderPane;
    private ToolBar toolbar;
    private ToggleButton crosshairsButton;
    private ChartViewer chartViewer;
    private Button closeButton;
    private Node infoNode;
    private Stage stage;
    private final FFTManager fftManager;
    private final Stage parentStage;
    /**
     * Folder of the last saved snapshot, reused as the chooser's starting folder while it still
     * exists.
     */
    private File prevDir;
    /**
     * Axis ranges captured once the chart is built; resetChart restores both of them.
     */
    private Range initialDomainAxisRange;
    private Range initialRangeAxisRange;
    /**
     * Start with a NaN value, are hidden by initialise, and are updated on every mouse move
     * whether or not they are visible.
     */
    private Crosshair xCrosshair;
    private Crosshair yCrosshair;
    /**
     * Reference size in pixels for the chart viewer's preferred size and for the downsampling
     * threshold in createDataset.
     */
    private int chartW;
    private int chartH;
    /**
     * When true, createDataset shrinks matrices much larger than the chart before plotting.
     */
    private boolean downsampleValuesIfPossible = true;

    /**
     * The order matters: buildUI creates the crosshairs and buttons that initialise changes, and
     * addListeners needs the stage and close button that buildUI creates.
     */
    public SpecChart(FFTManager fftManager, Stage parentStage) {
        this.fftManager = fftManager;
        this.parentStage = parentStage;
        buildUI();
        initialise();
        addListeners();
    }

    /**
     * Lays out the toolbar above, the chart in the centre and a button bar below inside an anchor
     * pane, then wraps it in a new owned stage.
     */
    private void buildUI() {
        int prefW = 900;
        int prefH = 700;
        // These must be set before buildChart, because createDataset reads them to decide whether
        // to downsample.
        chartW = 400;
        chartH = 400;
        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        // The info bubble must be built before the button bar is filled, since infoNode is added
        // to it.
        buildToolBar();
        buildChart();
        buildInfoBubble();

        closeButton = new Button("Close");

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(5, 10, 5, 0));
        buttonBar.getButtons().addAll(closeButton, infoNode);

        borderPane = new BorderPane();
        borderPane.setTop(toolbar);
        borderPane.setCenter(chartViewer);
        borderPane.setBottom(buttonBar);

        // Anchoring all four sides makes the border pane follow the window as it is resized.
        AnchorPane.setBottomAnchor(borderPane, 0.0);
        AnchorPane.setTopAnchor(borderPane, 0.0);
        AnchorPane.setLeftAnchor(borderPane, 0.0);
        AnchorPane.setRightAnchor(borderPane, 0.0);
        toolbar.prefWidthProperty().bind(borderPane.prefWidthProperty());

        anchorPane.getChildren().add(borderPane);
        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle(title());
        // The window icon is loaded through the AboutDialog class's resource lookup; if the icon
        // is missing, requireNonNull throws and the window is not built.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass()
                .getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        // The owner is the application's primary stage; parentStage is used only to place the
        // window in show.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(true);
        // Closing the window and pressing Close both go through cancel, which only hides the
        // stage, so show can bring back the same chart later.
        stage.setOnCloseRequest(event -> cancel());
    }

    /**
     * The crosshair button stays disabled, so the crosshairs stay hidden even though
     * chartMouseMoved keeps updating their values.
     */
    private void initialise() {
        xCrosshair.setVisible(false);
        yCrosshair.setVisible(false);
        crosshairsButton.setDisable(true);
    }

    private void initialiseChartImage() {
        FFTData fftData = fftManager.getFftData();
        SpecPSDResult specPSDResult = fftData.getSpecPSDResult();

        DoubleMinMax psdMinMax = specPSDResult.psdMinMax();
        double valuesMin = psdMinMax.getMin();
        double valuesMax = psdMinMax.getMax();

        if (fftManager.getChartType() == FFTManager.ChartType.SPEC_DBV_PLOT) {
            valuesMin = fftData.psd_to_dbv(valuesMin);
            valuesMax = fftData.psd_to_dbv(valuesMax);
        }
        DoubleMinMax scaleRange = new DoubleMinMax(valuesMin, valuesMax);
        LinearColourScale linearColourScale = ChartUtils.linearColourScale("blues", scaleRange);
        DefaultContourPlotData dataset = createDataset();
        Image image = datasetToImage(dataset, linearColourScale, 400, 400);
        GraphicsContext gContext = chartViewer.getCanvas().getGraphicsContext2D();
        gContext.drawImage(image, 0, 0);
    }

    private void addListeners() {
        stage.widthProperty().addListener((obs, oldVal, newVal) -> stageResized());
        stage.heightProperty().addListener((obs, oldVal, newVal) -> stageResized());
        closeButton.setOnAction(event -> cancel());
    }

    /**
     * Gives the chart viewer the full border pane width and the border pane height minus the
     * button bar's height; for example, a 900 by 700 pane with a 40-pixel bar gives 900 by 660.
     */
    private void stageResized() {
        int borderPaneW = (int) (borderPane.getWidth());
        int borderPaneH = (int) (borderPane.getHeight());
        int chartViewerW = borderPaneW;
        int buttonBarH = (int) (borderPane.getBottom().getBoundsInLocal().getHeight());
        int chartViewerH = borderPaneH - buttonBarH;
        chartViewer.setPrefWidth(chartViewerW);
        chartViewer.setPrefHeight(chartViewerH);
    }

    /**
     * Both spectrogram chart types get the spectrogram title; any other chart type gets the
     * generic title.
     */
    private String title() {
        String title;
        if (fftManager.getChartType() == FFTManager.ChartType.SPEC_PSD_PLOT ||
                fftManager.getChartType() == FFTManager.ChartType.SPEC_DBV_PLOT)
            title = "Frequency Analysis Spectrogram";
        else
            title = "Frequency Analysis Chart";

        return title;
    }

    private void buildInfoBubble() {
        String text = """
                This dialog charts the spectrogram of a selected channel, displayed as Time versus Frequency for either PSD or dB.
                            
                Snapshot
                            
                To save a PNG snapshot of the chart either click the toolbar camera button or \
                right-click on the chart and select "Export As".
                            
                Value Measurement
                            
                The crosshairs button is disabled for spectrogram charts.
                            
                Navigation
                            
                To zoom in on a particular frequency range, use the left mouse button to drag a rectangular selection region. \
                You can also use the mouse scroll wheel to zoom in and out, with the zoom centred at the mouse pointer position. \
                To return to the initial chart display either click the "Reset Chart" button on the toolbar or double-click the chart area.
                            
                Scale
                            
                The legend on the right hand side shows the range of values, binned into nine discrete colours. \
                The color scale can be changed using the "Chart Settings" dialog.
                            
                Settings
                            
                To change chart settings such as line color or width, click the settings button.
                """;
        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, "Spectrogram Info",
                PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();
    }

    /**
     * Hides rather than disposes, so the stage and chart survive for a later show.
     */
    private void cancel() {
        stage.hide();
    }

    /**
     * Creates the four icon buttons, snapshot, crosshairs, reset and settings, in the order they
     * appear on the toolbar, and wires each to its handler.
     */
    private void buildToolBar() {
        toolbar = new ToolBar();
        Button snapshotButton = new Button();
        snapshotButton.setOnAction(event -> takeSnapshot());
        setButtonImageView(snapshotButton, "/application/icons/ic_photo_camera_black_18dp.png",
                "Save chart snapshot");

        crosshairsButton = new ToggleButton();
        crosshairsButton.setOnAction(event -> toggleCrosshairs());
        setButtonImageView(crosshairsButton, "/application/icons/crosshair16.png", "Toggle crosshairs");

        Button resetChartButton = new Button();
        resetChartButton.setOnAction(event -> resetChart());
        setButtonImageView(resetChartButton, "/application/icons/refresh.png", "Reset chart");

        Button settingsButton = new Button();
        settingsButton.setOnAction(event -> userSettings());
        setButtonImageView(settingsButton, "/application/icons/ic_settings_20px.png",
                "Open chart settings");

        toolbar.getItems().add(snapshotButton);
        toolbar.getItems().add(crosshairsButton);
        toolbar.getItems().add(resetChartButton);
        toolbar.getItems().add(settingsButton);
    }

    /**
     * Setting min, pref and max to 25 fixes every toolbar button at 25 by 25 pixels, whatever the
     * layout offers.
     */
    private void setButtonImageView(ButtonBase button, String imageURL, String toolTip) {
        double buttonWH = 25;
        button.setPrefWidth(buttonWH);
        button.setMaxWidth(buttonWH);
        button.setMinWidth(buttonWH);
        button.setPrefHeight(buttonWH);
        button.setMaxHeight(buttonWH);
        button.setMinHeight(buttonWH);
        button.setPadding(Insets.EMPTY);

        double imageW = 19;
        double imageH = 19;
        // The icon is loaded at 19 by 19 with aspect ratio kept and smoothing on; a missing
        // resource throws from requireNonNull.
        Image snapshotImage = new Image(Objects.requireNonNull(
                this.getClass().getResource(imageURL)).toExternalForm(),
                imageW, imageH, true, true);
        ImageView imageView = new ImageView(snapshotImage);
        button.setGraphic(imageView);

        button.setTooltip(new QTooltip(toolTip));
    }

    /**
     * The dataset and chart must exist before the viewer, and the viewer before the crosshairs,
     * because buildCrossHairs adds an overlay and a mouse listener to it.
     */
    private void buildChart() {
        DefaultContourPlotData dataset = createDataset();
        JFreeChart chart = createChart(dataset);
        chartViewer = new ChartViewer(chart);
        chartViewer.setPrefWidth(chartW);
        chartViewer.setPrefHeight(chartH);
        buildCrossHairs();
        BidirectionalZoomHandler.install(chartViewer);
    }

    /**
     * Builds the block plot and its colour legend, registers a ChartSettings for the chart with
     * the FFTManager, and records the initial axis ranges as a side effect.
     */
    private JFreeChart createChart(DefaultContourPlotData dataset) {
        FFTData fftData = fftManager.getFftData();
        SpecPSDResult specPSDResult = fftData.getSpecPSDResult();

        DoubleMinMax psdMinMax = specPSDResult.psdMinMax();
        double valuesMin = psdMinMax.getMin();
        double valuesMax = psdMinMax.getMax();

        // Only the endpoints of the PSD range are converted here, so the colour scale spans the
        // same values that createDataset writes into the dB matrix.
        if (fftManager.getChartType() == FFTManager.ChartType.SPEC_DBV_PLOT) {
            valuesMin = fftData.psd_to_dbv(valuesMin);
            valuesMax = fftData.psd_to_dbv(valuesMax);
        }
        DoubleMinMax scaleRange = new DoubleMinMax(valuesMin, valuesMax);

        ChannelInfoRecord selectedChannel = fftData.getSelectedChannel();
        String selectedChannelGroup = selectedChannel.getGroup();
        selectedChannelGroup = Utilities.capitaliseFirstLetter(selectedChannelGroup);
        String selectedChannelChannel = selectedChannel.getChannel();
        String selectedChannelUnits = selectedChannel.getUnits();
        // The start time is formatted in the end time's unit, so both ends of the subtitle range
        // share one unit.
        String endFormatted = fftData.endTime();
        String unitFormatted = fftData.endTimeUnit();
        String startFormatted = fftData.startTime(unitFormatted);

        NumberAxis xAxis = new NumberAxis("Time (s)");
        xAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
        // Zero margins make the axes end exactly at the data extent, with no empty band around the
        // blocks.
        xAxis.setLowerMargin(0.0);
        xAxis.setUpperMargin(0.0);
        xAxis.setAxisLinePaint(Color.white);
        xAxis.setTickMarkPaint(Color.white);

        NumberAxis yAxis = new NumberAxis("Frequency (Hz)");
        // Integer tick units keep frequency labels on whole hertz.
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        yAxis.setLowerMargin(0.0);
        yAxis.setUpperMargin(0.0);
        yAxis.setAxisLinePaint(Color.white);
        yAxis.setTickMarkPaint(Color.white);

        // The same "blues" scale drives both the block colours and the legend strip, so they
        // agree.
        LinearColourScale linearColourScale = ChartUtils.linearColourScale("blues", scaleRange);
        PaintScale paintScale = ChartUtils.lookupPaintScale(linearColourScale);

        XYBlockRenderer renderer = new XYBlockRenderer();
        renderer.setPaintScale(paintScale);

        // Each block spans one grid step, the extent divided by the point count minus one; for
        // example, a 0 to 10 s extent over 101 points gives 0.1 s wide blocks. This needs at least
        // two points per axis for a finite step.
        int numberXPoints = dataset.getNumberX();
        double xStep = dataset.getXMinMax().range() / (numberXPoints - 1);

        int numberYPoints = dataset.getNumberY();
        double yStep = dataset.getYMinMax().range() / (numberYPoints- 1);

        renderer.setBlockWidth(xStep);
        renderer.setBlockHeight(yStep);
        XYPlot xyPlot = new XYPlot(dataset, xAxis, yAxis, renderer);
        // The plot background uses the scale's minimum colour, so any uncovered area reads as the
        // lowest value.
        xyPlot.setBackgroundPaint(JavaFXUtilities.jfxColorToAWTColor(linearColourScale.getMinColour()));
        xyPlot.setDomainGridlinesVisible(false);
        xyPlot.setRangeGridlinesVisible(false);
        xyPlot.setRangeGridlinePaint(Color.white);
        xyPlot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        xyPlot.setOutlinePaint(Color.blue);

        // The axes are pinned to the dataset extents; for time, this is the signal time range that
        // createDataset sets.
        DoubleMinMax xMinMax = dataset.getXMinMax();
        ValueAxis domainAxis = xyPlot.getDomainAxis();
        domainAxis.setRange(new Range(xMinMax.getMin(), xMinMax.getMax()));

        DoubleMinMax yMinMax = dataset.getYMinMax();
        ValueAxis rangeAxis = xyPlot.getRangeAxis();
        rangeAxis.setRange(new Range(yMinMax.getMin(), yMinMax.getMax()));

        // Only the PSD type is titled as power spectral density; the dB type falls to the
        // amplitude spectrum title.
        String chartTitle;
        if (fftManager.getChartType() == FFTManager.ChartType.SPEC_PSD_PLOT)
            chartTitle = "Power Spectral Density " + selectedChannelGroup + " : " +
                selectedChannelChannel + " " + selectedChannelUnits;
        else
            chartTitle = "Amplitude Spectrum " + selectedChannelGroup + " : " +
                    selectedChannelChannel + " " + selectedChannelUnits;

        String subTitle = "Calculated from stream: " + startFormatted + " - " +
                endFormatted + " " + unitFormatted;

        JFreeChart chart = new JFreeChart(chartTitle, xyPlot);
        chart.setBackgroundPaint(Color.WHITE);
        String fontName = "Palatino";
        chart.getTitle().setFont(new Font(fontName, Font.BOLD, 18));
        chart.addSubtitle(new TextTitle(subTitle, new Font(fontName, Font.PLAIN, 14)));
        chart.setAntiAlias(false);

        NumberAxis scaleAxis = new NumberAxis("Scale");
        scaleAxis.setAxisLinePaint(Color.white);
        scaleAxis.setTickMarkPaint(Color.white);
        scaleAxis.setTickLabelFont(new Font("Dialog", Font.PLAIN, 7));

        // The legend sits on the right with its axis on the near side, and 20 subdivisions give
        // the strip its colour steps.
        PaintScaleLegend legend = new PaintScaleLegend(paintScale, scaleAxis);
        legend.setStripOutlineVisible(false);
        legend.setSubdivisionCount(20);
        legend.setAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        legend.setAxisOffset(5.0);
        legend.setMargin(new RectangleInsets(5, 5, 5, 5));
        legend.setFrame(new BlockBorder(Color.red));
        legend.setPadding(new RectangleInsets(10, 10, 10, 10));
        legend.setStripWidth(10);
        legend.setPosition(RectangleEdge.RIGHT);

        chart.addSubtitle(legend);
        // The settings object is stored on the FFTManager, which is where userSettings fetches it
        // for the dialog.
        ChartSettings chartSettings = new ChartSettings(fftManager, chart);
        fftManager.setChartSettings(chartSettings);
        // Read after setRange, so reset returns to the data extents and not to auto ranges.
        initialDomainAxisRange = domainAxis.getRange();
        initialRangeAxisRange = rangeAxis.getRange();

        return chart;
    }

    /**
     * Takes the time by frequency magnitude matrix from the spectral result, converts it to dB for
     * the dB chart type, optionally downsamples it, and pairs it with time and frequency extents.
     */
    private DefaultContourPlotData createDataset() {
        FFTData fftData = fftManager.getFftData();
        SpecPSDResult specPSDResult = fftData.getSpecPSDResult();
        // This is the result's own array, not a copy, so the dB loop below writes the converted
        // values into the stored spectral result.
        double[][] xyValues = specPSDResult.magnitudes;
        DoubleMinMax xMinMax = specPSDResult.timeMinMax();
        DoubleMinMax yMinMax = specPSDResult.freqMinMax();
        String seriesKey;
        if (fftManager.getChartType() == FFTManager.ChartType.SPEC_PSD_PLOT)
            seriesKey = "Time vs Freq [PSD]";
        else
            seriesKey = "Time vs Freq [dB]";

        // Uses the first row's length for every row, so the matrix must be non-empty and
        // rectangular.
        if (fftManager.getChartType() == FFTManager.ChartType.SPEC_DBV_PLOT) {
            for (int t = 0; t < xyValues.length; t++) {
                for (int f = 0; f < xyValues[0].length; f++) {
                    xyValues[t][f] = fftData.psd_to_dbv(xyValues[t][f]);
                }
            }
        }
        // Downsampling happens only when both dimensions exceed 1.2 times the chart size; with 400
        // by 400 that is 480 each, so 1000 by 600 is reduced to 480 by 480, while 1000 by 300
        // stays as is.
        if (downsampleValuesIfPossible) {
            int rows = xyValues.length;
            int cols = xyValues[0].length;
            int chartW2 = (int) (1.2 * chartW);
            int chartH2 = (int) (1.2 * chartH);
            if (rows > chartW2 && cols > chartH2) {
                ArrayToImage arrayToImage = new ArrayToImage();
                xyValues = arrayToImage.downSample(xyValues, chartW2, chartH2, true);
            }
        }

        // Overrides the time extent with the signal's time range in seconds, through the min-max
        // object the result returned for time.
        DoubleMinMax signalTimeRange_S = fftData.getSignalTimeRange_S();
        xMinMax.setMinMax(signalTimeRange_S);

        return new DefaultContourPlotData(xyValues, xMinMax, yMinMax, seriesKey);
    }

    /**
     * Renders the matrix to an image through the given colour scale at the requested pixel size
     * and converts it to a JavaFX image.
     */
    private Image datasetToImage(DefaultContourPlotData dataset,
                                 LinearColourScale linearColourScale,
                                 int imageW, int imageH) {

        ArrayToImage arrayToImage = new ArrayToImage(linearColourScale, true);
        BufferedImage bufferedImage = arrayToImage.toImage(dataset.getXYValues(), imageW, imageH,
                true);
        return SwingFXUtils.toFXImage(bufferedImage, null);
    }

    /**
     * Sets up dashed grey domain and range crosshairs with value labels on an overlay attached to
     * the chart canvas.
     */
    private void buildCrossHairs() {
        CrosshairOverlayFX crosshairOverlay = new CrosshairOverlayFX();
        // A NaN value means no line is drawn until the mouse supplies a position.
        xCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0f));
        xCrosshair.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND, 1.0f, new float[]{2.0f, 2.0f}, 0.0f));
        xCrosshair.setLabelVisible(true);
        yCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0f));
        yCrosshair.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND, 1.0f, new float[]{2.0f, 2.0f}, 0.0f));
        yCrosshair.setLabelVisible(true);
        crosshairOverlay.addDomainCrosshair(xCrosshair);
        crosshairOverlay.addRangeCrosshair(yCrosshair);
        chartViewer.addChartMouseListener(this);
        // Adding the overlay is deferred to a later run on the JavaFX thread rather than being
        // done while the viewer is being built.
        Platform.runLater(() -> chartViewer.getCanvas().addOverlay(crosshairOverlay));
    }

    /**
     * Asks for a PNG file, saves a pixel snapshot of the whole chart viewer, and remembers the
     * chosen folder for next time.
     */
    private void takeSnapshot() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Snapshot");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Image Files",
                "*.png"));
        if (prevDir != null && prevDir.exists()) {
            fileChooser.setInitialDirectory(prevDir);
        }
        File selectedFile = fileChooser.showSaveDialog(stage);
        // A cancelled dialog returns null, and nothing is saved.
        if (selectedFile == null)
            return;
        // The remembered folder is the parent of the chosen file.
        prevDir = new File(selectedFile.getParent());
        SnapshotParameters params = new SnapshotParameters();
        WritableImage snapshot = chartViewer.snapshot(params, null);
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", selectedFile);
        } catch (IOException exception) {
            // A write failure is only logged; the user sees no message.
            LOGGER.error("Error saving the chart snapshot: {}",
                    exception.getMessage());
        }
    }

    /**
     * Opens a dialog on the ChartSettings stored during createChart, owned by this window.
     */
    private void userSettings() {
        ChartSettingsDialog chartSettingsDialog = new ChartSettingsDialog(fftManager,
                fftManager.getChartSettings(), stage);
        chartSettingsDialog.show();
    }

    /**
     * Restores both axes to the ranges captured at build time, undoing any zoom.
     */
    private void resetChart() {
        JFreeChart chart = chartViewer.getChart();
        XYPlot xyPlot = (XYPlot) chart.getPlot();
        ValueAxis domainAxis = xyPlot.getDomainAxis();
        domainAxis.setRange(initialDomainAxisRange);
        ValueAxis rangeAxis = xyPlot.getRangeAxis();
        rangeAxis.setRange(initialRangeAxisRange);
    }

    /**
     * Mirrors the toggle's selected state onto both crosshairs.
     */
    private void toggleCrosshairs() {
        if (crosshairsButton.isSelected()) {
            xCrosshair.setVisible(true);
            yCrosshair.setVisible(true);
        } else {
            xCrosshair.setVisible(false);
            yCrosshair.setVisible(false);
        }
    }


    /**
     * Hide (not close) this dialog
     */
    public void hide() {
        stage.hide();
    }

    /**
     * Show this dialog
     */
    public void show() {
        // Positioning runs after show, once the stage is on screen, to place it next to
        // parentStage.
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, parentStage);
    }

    /**
     * Clicks are ignored; only mouse movement drives the crosshairs.
     */
    @Override
    public void chartMouseClicked(ChartMouseEventFX event) {

    }

    /**
     * Maps the pointer's x pixel into a time value and sets the crosshairs to it and to the y
     * value the dataset's first series gives at that time.
     */
    @Override
    public void chartMouseMoved(ChartMouseEventFX event) {
        Rectangle2D dataArea = chartViewer.getCanvas().getRenderingInfo().getPlotInfo().getDataArea();
        JFreeChart chart = event.getChart();
        XYPlot plot = (XYPlot) chart.getPlot();
        ValueAxis xAxis = plot.getDomainAxis();

        // Uses the data area from the last render so the pixel to value mapping matches what is
        // drawn.
        double x = xAxis.java2DToValue(event.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);
        // A pointer outside the visible time range gives NaN, which leaves the crosshair without a
        // drawn line.
        if (!xAxis.getRange().contains(x)) {
            x = Double.NaN;
        }
        // Looks up a y value for x in series 0; a NaN x gives the range crosshair no position
        // either.
        double y = DatasetUtils.findYValue(plot.getDataset(), 0, x);
        xCrosshair.setValue(x);
        yCrosshair.setValue(y);
    }
}
