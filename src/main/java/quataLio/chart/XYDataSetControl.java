package quataLio.chart;

import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Panel for one X-Y pair of data sets: an X axis and a Y axis combo box ("None" until chosen), and
 * the show/hide, attributes, axes and delete buttons. Once both axes are chosen the pair is plotted.
 */
public class XYDataSetControl extends DataSetControl
{
    protected ComboBox<String> xAxisCombo = new ComboBox<>();
    protected ComboBox<String> yAxisCombo = new ComboBox<>();

    private final ToggleButton showHideButton = new ToggleButton("");
    private final Button attributesPopupButton = new Button();
    private final Button axesPopupButton = new Button();
    private final Button deleteButton = new Button();

    public XYDataSetControl(ChartControl chartControl, int dataSetID)
    {
        super(chartControl, dataSetID);

        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI()
    {
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 5, 5, 5));
        vbox.setStyle("-fx-border-color: black;\n-fx-border-insets: 2;\n-fx-border-width: 1;\n-fx-border-style: solid;\n");

        ChartUtilities.assignButtonImageTooltip(showHideButton, "view.png", "Show or hide the data set", true);
        ChartUtilities.assignButtonImageTooltip(attributesPopupButton, "gear.png", "Edit dataset chart attributes");
        ChartUtilities.assignButtonImageTooltip(deleteButton, "trash-can.png", "Delete dataset");
        ChartUtilities.assignButtonImageTooltip(axesPopupButton, "chart.png", "Edit axes ranges");

        GridPane buttonGridPane = new GridPane();
        buttonGridPane.setHgap(5);
        buttonGridPane.setVgap(5);
        buttonGridPane.add(showHideButton, 0, 0, 1, 1);
        buttonGridPane.add(attributesPopupButton, 1, 0, 1, 1);
        buttonGridPane.add(axesPopupButton, 0, 1, 1, 1);
        buttonGridPane.add(deleteButton, 1, 1, 1, 1);

        getChildren().add(vbox);
        vbox.getChildren().addAll(xAxisCombo, yAxisCombo, buttonGridPane);
    }

    // X data sets in the X combo, Y data sets in the Y combo (XY data sets in both), sorted, after "None"
    private void initialise()
    {
        SortedSet<String> xNames = new TreeSet<>();
        SortedSet<String> yNames = new TreeSet<>();
        DataSets dataSets = chartControl.chartBorderPane.chart.dataSets;
        for (int i = 0; i < dataSets.numberDataSets(); i++)
        {
            DataSet dataSet = dataSets.getDataSet(i);
            DataSetType type = dataSet.getDataSetType();
            if (type.isXAxisDataSet() || type.isXYAxesDataSet())
                xNames.add(dataSet.dataSetName);
            if (type.isYAxisDataSet() || type.isXYAxesDataSet())
                yNames.add(dataSet.dataSetName);
        }
        xAxisCombo.getItems().setAll("None");
        xAxisCombo.getItems().addAll(xNames);
        yAxisCombo.getItems().setAll("None");
        yAxisCombo.getItems().addAll(yNames);
        xAxisCombo.getSelectionModel().select("None");
        yAxisCombo.getSelectionModel().select("None");
    }

    private void addListeners()
    {
        xAxisCombo.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> chartControl.xyAxisSelected(dataSetID));
        yAxisCombo.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> chartControl.xyAxisSelected(dataSetID));
        showHideButton.selectedProperty().addListener((o, was, now) -> showHide(now));
        attributesPopupButton.setOnAction(e -> new DataSetAttributesPopup(this).show(attributesPopupButton));
        axesPopupButton.setOnAction(e -> { if (selectedDataSet() != null) new DataSetAxesPopup(this).show(axesPopupButton); });
        deleteButton.setOnAction(e ->
        {
            chartControl.removeDataSetControl(dataSetID);
            chartControl.chartBorderPane.chart.selectedDataSetsRanges.remove(dataSetID);
            chartControl.chartBorderPane.chart.update();
        });
    }

    private void showHide(boolean show)
    {
        SelectedDataSet selectedDataSet = selectedDataSet();
        if (selectedDataSet != null)
        {
            selectedDataSet.selectedDataSetAttributes.showDataSet = show;
            chartControl.chartBorderPane.chart.update();
        }
        ImageView imageView = new ImageView(new Image(Objects.requireNonNull(
                DataSetControl.class.getResourceAsStream(show ? "view.png" : "hide.png"))));
        imageView.setPreserveRatio(true);
        imageView.setFitHeight(15);
        imageView.setFitWidth(15);
        showHideButton.setGraphic(imageView);
    }

    @Override
    public String xAxisDataSetName()
    {
        return xAxisCombo.getSelectionModel().getSelectedItem();
    }

    @Override
    public String yAxisDataSetName()
    {
        return yAxisCombo.getSelectionModel().getSelectedItem();
    }
}
