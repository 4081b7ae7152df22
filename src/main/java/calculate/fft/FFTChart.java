/*
 * Shows a frequency-analysis result from FFTManager in its own window as a JFreeChart XY line
 * chart, with toolbar buttons for a PNG snapshot, crosshairs, zoom reset and settings. The
 * constructor must run buildUI, initialise and addListeners in that order, since the later steps
 * use the stage, buttons and crosshairs that buildUI creates. The series is built once from the
 * manager's FFTData, as raw PSD or as dB depending on the chart type, and the axis ranges at that
 * moment are kept for resetChart. As a chart mouse listener, the class moves both crosshairs to
 * the pointer's frequency and the series value there.
 */
package calculate.fft;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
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
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.fx.overlay.CrosshairOverlayFX;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;

public class FFTChart implements ChartMouseListenerFX
{

    private final Logger LOGGER = LoggerFactory.getLogger(FFTChart.class);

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
     * Folder of the last saved snapshot, offered as the chooser's starting folder next time if it
     * still exists; null until the first save.
     */
    private File prevDir;

    /**
     * Axis ranges read right after the chart is created, before any zoom; resetChart puts both
     * axes back to these.
     */
    private Range initialDomainAxisRange;
    private Range initialRangeAxisRange;

    /**
     * Domain (x) and range (y) crosshairs drawn by the overlay; hidden at start and shown only
     * while the crosshairs toggle is selected.
     */
    private Crosshair xCrosshair;
    private Crosshair yCrosshair;

    public FFTChart(FFTManager fftManager, Stage parentStage)
    {
        this.fftManager = fftManager;
        this.parentStage = parentStage;

        buildUI();
        initialise();
        addListeners();
    }

    /**
     * Builds the scene from the top down: toolbar, chart and info bubble come first, because the
     * button bar and border pane below place the nodes those calls store in fields.
     */
    private void buildUI()
    {
        int prefW = 900;
        int prefH = 700;

        //----------------------------------------------------------------------------------

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        //----------------------------------------------------------------------------------
        // Tool bar.

        buildToolBar();

        //----------------------------------------------------------------------------------
        // Chart.

        buildChart();

        buildInfoBubble();

        //----------------------------------------------------------------------------------
        // Close button.

        closeButton = new Button("Close");

        ButtonBar buttonBar = new ButtonBar();
        // The button bar is 20 pixels narrower than the 900-pixel preferred width, so it asks for
        // 880.
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(5, 10, 5, 0));
        buttonBar.getButtons().addAll(closeButton, infoNode);

        //----------------------------------------------------------------------------------
        // Border pane.

        borderPane = new BorderPane();
        borderPane.setTop(toolbar);
        borderPane.setCenter(chartViewer);
        borderPane.setBottom(buttonBar);

        // Anchoring all four sides at zero makes the border pane fill the anchor pane as the
        // window is resized.
        AnchorPane.setBottomAnchor(borderPane, 0d);
        AnchorPane.setTopAnchor(borderPane, 0d);
        AnchorPane.setLeftAnchor(borderPane, 0d);
        AnchorPane.setRightAnchor(borderPane, 0d);

        toolbar.prefWidthProperty().bind(borderPane.prefWidthProperty());

        anchorPane.getChildren().add(borderPane);

        //----------------------------------------------------------------------------------
        // The stage and scene.

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle(title());
        // requireNonNull makes a missing icon resource fail here with a NullPointerException
        // rather than inside the Image constructor.
        stage.getIcons().add(new Image(Objects.requireNonNull(
                AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);

        // The owner is the application's primary stage, not parentStage; parentStage only decides
        // where show() places the window.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(true);

        // Closing from the window frame and pressing the Close button both end in cancel, which
        // only hides the stage.
        stage.setOnCloseRequest(event -> cancel());
    }

    private void initialise()
    {
        // The crosshairs start hidden to match the crosshairs toggle, which starts unselected.
        xCrosshair.setVisible(false);
        yCrosshair.setVisible(false);
    }

    private void addListeners()
    {
        // Any change in window width or height recomputes the chart viewer's preferred size.
        stage.widthProperty().addListener((observable, oldValue, newValue) -> stageResized());
        stage.heightProperty().addListener((observable, oldValue, newValue) -> stageResized());

        closeButton.setOnAction(event -> cancel());
    }

    /**
     * Sizes are truncated to int; for a 700-pixel-high border pane and a 40-pixel button bar, the
     * viewer asks for 660 pixels of height and the pane's full width.
     */
    private void stageResized()
    {
        int borderPaneW = (int)borderPane.getWidth();
        int borderPaneH = (int)borderPane.getHeight();

        // The chart takes the full width and the height left over by the button bar.
        int chartViewerW = borderPaneW;
        int buttonBarH   = (int)borderPane.getBottom().getBoundsInLocal().getHeight();
        int chartViewerH = borderPaneH - buttonBarH;

        chartViewer.setPrefWidth(chartViewerW);
        chartViewer.setPrefHeight(chartViewerH);
    }

    /**
     * The window title depends only on the chart type read when the stage is built, and it is set
     * once in buildUI.
     */
    private String title()
    {
        String title;

        if (fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT ||
                fftManager.getChartType() == FFTManager.ChartType.DBV_PLOT)
            title = "Frequency Analysis Chart";
        else // Any other chart type is a spectrogram.
            title = "Frequency Analysis Spectrogram";

        return title;
    }

    private void buildInfoBubble()
    {
        String text =
                "This dialog charts the Discrete Fourier Transform " +
                        "(FFT) of a selected channel, displayed as Frequency versus Power Spectral " +
                        "Density (PSD) or Frequency versus dB.\n" +
                        "\n" +
                        "Snapshot\n" +
                        "\n" +
                        "To save a PNG snapshot of the chart either click the toolbar camera button " +
                        "or right-click on the chart and select \"Export As\".\n" +
                        "\n" +
                        "Value Measurement\n" +
                        "\n" +
                        "Toggle the crosshairs button to show x/y axes crosshairs.\n" +
                        "\n" +
                        "Navigation\n" +
                        "\n" +
                        "To zoom in on a particular frequency range, use the left mouse button " +
                        "to drag a rectangular selection region. You can also use the mouse scroll wheel " +
                        "to zoom in and out, with the zoom centred at the mouse pointer position. To " +
                        "return to the initial chart display either click the \"Reset Chart\" button on " +
                        "the toolbar or double-click the chart area.\n" +
                        "\n" +
                        "Settings\n" +
                        "\n" +
                        "To change chart settings such as line color or width, click the settings button.\n";

        int delay = 8;
        int maxTextHeight = 300;
        int width = 340;
        // infoNode, created from this InfoCircle, goes into the button bar next to the Close
        // button.
        InfoCircle infoCircle = new InfoCircle(text, delay, maxTextHeight, width, "Frequency vs PSD Info", PopOver.ArrowLocation.BOTTOM_LEFT);

        infoNode = infoCircle.createNode();
    }

    /**
     * Hides rather than closes, so the same stage, chart and zoom state can be displayed again by
     * show().
     */
    private void cancel()
    {
        stage.hide();
    }

    /**
     * Each button's handler calls one private method of this class, and the buttons appear in the
     * order they are added: snapshot, crosshairs, reset, settings.
     */
    private void buildToolBar()
    {
        toolbar = new ToolBar();

        //------------------------------------------------------------------------------------
        // Snapshot button.

        Button snapshotButton = new Button();
        snapshotButton.setOnAction(event -> takeSnapshot());
        setButtonImageView(snapshotButton, "/application/icons/ic_photo_camera_black_18dp.png", "Save chart snapshot");

        //------------------------------------------------------------------------------------
        // Crosshairs control

        crosshairsButton = new ToggleButton();
        // Kept in a field because toggleCrosshairs reads its selected state to decide visibility.
        crosshairsButton.setOnAction(event -> toggleCrosshairs());
        setButtonImageView(crosshairsButton, "/application/icons/crosshair16.png", "Toggle crosshairs");

        //------------------------------------------------------------------------------------
        // Reset chart button.

        Button resetChartButton = new Button();
        resetChartButton.setOnAction(event -> resetChart());
        setButtonImageView(resetChartButton, "/application/icons/refresh.png", "Reset chart");

        //------------------------------------------------------------------------------------
        // Settings button.

        Button settingsButton = new Button();
        settingsButton.setOnAction(event -> userSettings());
        setButtonImageView(settingsButton, "/application/icons/ic_settings_20px.png", "Open chart settings");

        //------------------------------------------------------------------------------------
        // Put it all together.

        toolbar.getItems().add(snapshotButton);
        toolbar.getItems().add(crosshairsButton);
        toolbar.getItems().add(resetChartButton);
        toolbar.getItems().add(settingsButton);
    }

    /**
     * Pins the button to 25 by 25 by setting its minimum, preferred and maximum sizes, removes
     * padding, and adds a 19 by 19 icon loaded with preserved aspect ratio and smoothing, leaving
     * 3 pixels on each side; a missing icon resource throws NullPointerException.
     */
    private void setButtonImageView(ButtonBase button, String imageURL, String toolTip)
    {
        double buttonWH = 25d;

        button.setPrefWidth(buttonWH);
        button.setMaxWidth(buttonWH);
        button.setMinWidth(buttonWH);
        button.setPrefHeight(buttonWH);
        button.setMaxHeight(buttonWH);
        button.setMinHeight(buttonWH);

        button.setPadding(Insets.EMPTY);

        double imageW = 19d;
        double imageH = 19d;

        Image snapshotImage = new Image(Objects.requireNonNull(this.getClass().getResource(imageURL))
                .toExternalForm(), imageW, imageH, true, true);
        ImageView imageView = new ImageView(snapshotImage);
        button.setGraphic(imageView);
        button.setTooltip(new QTooltip(toolTip));
    }

    /**
     * The dataset and chart must exist before the viewer, and the viewer before buildCrossHairs,
     * which registers on it; 400 by 400 is only a starting preferred size until stageResized runs.
     */
    private void buildChart()
    {
        XYDataset dataset = createDataset();
        JFreeChart chart = createChart(dataset);

        chartViewer = new ChartViewer(chart);
        chartViewer.setPrefWidth(400);
        chartViewer.setPrefHeight(400);

        buildCrossHairs();

        BidirectionalZoomHandler.install(chartViewer);
    }

    /**
     * Titles come from the selected channel's group (first letter capitalised), channel name and
     * units; any type other than PSD_PLOT gets the amplitude-spectrum titles and a dB axis.
     */
    private JFreeChart createChart(XYDataset dataset)
    {
        FFTData fftData = fftManager.getFftData();
        ChannelInfoRecord selectedChannel = fftData.selectedChannel;

        String selectedChannelGroup = selectedChannel.getGroup();
        selectedChannelGroup = Utilities.capitaliseFirstLetter(selectedChannelGroup);

        String selectedChannelUnits = selectedChannel.getUnits();

        String selectedChannelChannel = selectedChannel.getChannel();

        String chartTitle;
        String endFormatted   = fftData.endTime();
        String unitFormatted  = fftData.endTimeUnit();
        // The start time is converted into the end time's unit, so both ends of the subtitle share
        // one unit label.
        String startFormatted = fftData.startTime(unitFormatted);
        String subTitle;
        String xAxisTitle;
        String yAxisTitle;

        if (fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT)
        {
            chartTitle = "Power Spectral Density " + selectedChannelGroup + " : " + selectedChannelChannel + " " + selectedChannelUnits;
            xAxisTitle = "Frequency (Hz)";
            yAxisTitle = "PSD (V\u00B2 / Hz)";
        }

        else // DBV_PLOT
        {
            chartTitle = "Amplitude Spectrum " + selectedChannelGroup + " : " + selectedChannelChannel + " " + selectedChannelUnits;
            xAxisTitle = "Frequency (Hz)";
            yAxisTitle = "dB";
        }

        subTitle = "Calculated from stream: " + startFormatted + " - " + endFormatted + " " + unitFormatted;

        // Create the chart from the data set, the titles and series name.
        JFreeChart chart = ChartFactory.createXYLineChart(chartTitle, xAxisTitle, yAxisTitle, dataset);
        String fontName = "Palatino";
        chart.getTitle().setFont(new Font(fontName, Font.BOLD, 18));
        chart.addSubtitle(new TextTitle(subTitle, new Font(fontName, Font.PLAIN, 14)));

        // ChartSettings is created with this chart and stored on the manager, where userSettings
        // later fetches it for the settings dialog.
        ChartSettings chartSettings = new ChartSettings(fftManager, chart);
        fftManager.setChartSettings(chartSettings);

        XYPlot xyPlot = chart.getXYPlot();
        ValueAxis domainAxis = xyPlot.getDomainAxis();
        ValueAxis rangeAxis = xyPlot.getRangeAxis();

        initialDomainAxisRange = domainAxis.getRange();
        initialRangeAxisRange = rangeAxis.getRange();

        return chart;
    }

    private XYDataset createDataset()
    {
        XYSeriesCollection dataSet = new XYSeriesCollection();

        XYSeries xySeries = datasetSeries();

        dataSet.addSeries(xySeries);

        return dataSet;
    }

    /**
     * Builds one point per entry of freqPSDResult.frequencies, paired with the PSD at the same
     * index, so the psd array must be at least as long; PSD_PLOT plots the PSD as is, and any
     * other type converts it with psd_to_dbv.
     */
    private XYSeries datasetSeries()
    {
        FFTData fftData = fftManager.getFftData();

        String seriesTitle;

        if (fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT)
            seriesTitle = "Freq vs PSD";
        else
            seriesTitle = "Freq vs dB";

        XYSeries xySeries = new XYSeries(seriesTitle);

        int numberPoints = fftData.freqPSDResult.frequencies.length;

        for (int i = 0; i < numberPoints; ++i)
        {
            double xPoint = fftData.freqPSDResult.frequencies[i];

            double psd = fftData.freqPSDResult.psd[i];
            double yPoint;

            if (fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT)
                yPoint = psd;
            else
            {
                yPoint = fftData.psd_to_dbv(psd);

                // psd_to_dbv floors the PSD but can still give negative infinity when its
                // bandwidth term is zero, for example with a sample rate of 0; such points are
                // plotted at -10 dB instead of an infinite value.
                if (yPoint == Double.NEGATIVE_INFINITY)
                    yPoint = -10.0;
            }

            xySeries.add(xPoint, yPoint);
        }

        return xySeries;
    }

    /**
     * Both crosshairs start at NaN and get a 1.5-pixel grey dashed line (2 on, 2 off) with value
     * labels; registering this object as a mouse listener lets chartMouseMoved move them.
     */
    private void buildCrossHairs()
    {
        CrosshairOverlayFX crosshairOverlay = new CrosshairOverlayFX();

        xCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0f));
        xCrosshair.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{2.0f, 2.0f}, 0.0f));
        xCrosshair.setLabelVisible(true);

        yCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0f));
        yCrosshair.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{2.0f, 2.0f}, 0.0f));
        yCrosshair.setLabelVisible(true);

        crosshairOverlay.addDomainCrosshair(xCrosshair);
        crosshairOverlay.addRangeCrosshair(yCrosshair);

        chartViewer.addChartMouseListener(this);

        // The overlay is attached through Platform.runLater, so it is added on the FX application
        // thread after the current work finishes rather than during construction.
        Platform.runLater(() -> chartViewer.getCanvas().addOverlay(crosshairOverlay));
    }

    /**
     * Asks for a PNG file and returns without change if the user cancels; the viewer node is
     * snapshotted at its current on-screen size, converted to an AWT image and written as PNG, and
     * an IOException is only logged, so the user sees no error.
     */
    private void takeSnapshot()
    {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Save Snapshot");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Image Files", "*.png"));

        if ((prevDir != null) && prevDir.exists())
            fileChooser.setInitialDirectory(prevDir);

        File selectedFile = fileChooser.showSaveDialog(stage);

        if (selectedFile == null)
            return;

        // Remembered before writing, so a failed write still updates the starting folder.
        prevDir = new File(selectedFile.getParent());

        SnapshotParameters params = new SnapshotParameters();
        WritableImage snapshot = chartViewer.snapshot(params, null);

        try
        {
            ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", selectedFile);
        }
        catch (IOException exception)
        {
            LOGGER.error("Error saving the chart snapshot: {}", exception.getMessage());
        }
    }

    /**
     * Opens the dialog, owned by this window, with the ChartSettings stored on the manager in
     * createChart.
     */
    private void userSettings()
    {
        ChartSettingsDialog chartSettingsDialog = new ChartSettingsDialog(fftManager, fftManager.getChartSettings(), stage);
        chartSettingsDialog.show();
    }

    /**
     * Restores both axes to the ranges captured in createChart, undoing any zoom.
     */
    private void resetChart()
    {
        JFreeChart chart = chartViewer.getChart();

        XYPlot xyPlot = (XYPlot)chart.getPlot();
        ValueAxis domainAxis = xyPlot.getDomainAxis();

        domainAxis.setRange(initialDomainAxisRange);

        ValueAxis rangeAxis = xyPlot.getRangeAxis();

        rangeAxis.setRange(initialRangeAxisRange);
    }

    /**
     * Visibility follows the button's selected state after the click, so both crosshairs appear
     * and vanish together.
     */
    private void toggleCrosshairs()
    {
        if (crosshairsButton.isSelected())
        {
            xCrosshair.setVisible(true);
            yCrosshair.setVisible(true);
        }
        else
        {
            xCrosshair.setVisible(false);
            yCrosshair.setVisible(false);
        }
    }

    public void hide()
    {
        stage.hide();
    }

    /**
     * Positioned beside parentStage only after show(), so the stage is already showing when
     * JavaFXUtilities places it.
     */
    public void show()
    {
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, parentStage);
    }

    /**
     * Clicks are ignored; only pointer movement drives the crosshairs.
     */
    @Override
    public void chartMouseClicked(ChartMouseEventFX event)
    {
    }

    /**
     * Converts the pointer's pixel x to a frequency using the data area from the last render, then
     * asks DatasetUtils.findYValue for series 0's value there, which it interpolates between
     * neighbouring points and returns as NaN outside the series' x range.
     */
    @Override
    public void chartMouseMoved(ChartMouseEventFX event)
    {
        Rectangle2D dataArea = chartViewer.getCanvas().getRenderingInfo().getPlotInfo().getDataArea();
        JFreeChart chart = event.getChart();
        XYPlot plot = (XYPlot)chart.getPlot();
        ValueAxis xAxis = plot.getDomainAxis();
        double x = xAxis.java2DToValue(event.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);

        // A pointer left or right of the visible domain makes x NaN, and that NaN is passed to
        // findYValue and to both crosshairs.
        if (!xAxis.getRange().contains(x))
            x = Double.NaN;

        double y = DatasetUtils.findYValue(plot.getDataset(), 0, x);

        xCrosshair.setValue(x);
        yCrosshair.setValue(y);
    }
}
