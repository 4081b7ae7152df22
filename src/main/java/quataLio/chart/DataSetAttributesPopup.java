package quataLio.chart;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

import org.controlsfx.control.PopOver;

/**
 * How a data set is drawn: lines (colour, thickness), points (colour, diameter) and the axis
 * thickness. Each change redraws the chart.
 */
public class DataSetAttributesPopup
{
    private final DataSetControl dataSetControl;
    private PopOver popOver;

    public DataSetAttributesPopup(DataSetControl dataSetControl)
    {
        this.dataSetControl = dataSetControl;
    }

    public void show(Button owner)
    {
        SelectedDataSet selectedDataSet = dataSetControl.selectedDataSet();
        if (selectedDataSet == null)
            return;    // no data set chosen yet on this row
        SelectedDataSetAttributes attributes = selectedDataSet.selectedDataSetAttributes;
        Chart chart = dataSetControl.chartControl.chartBorderPane.chart;

        CheckBox showLines = new CheckBox();
        showLines.setSelected(attributes.showLines);
        showLines.selectedProperty().addListener((o, was, now) -> { attributes.showLines = now; chart.update(); });
        ColorPicker lineColour = new ColorPicker(attributes.lineColour);
        lineColour.valueProperty().addListener((o, was, now) -> { attributes.lineColour = now; chart.update(); });
        Spinner<Integer> lineThickness = new Spinner<>(1, 10, attributes.lineThickness);
        lineThickness.valueProperty().addListener((o, was, now) -> { attributes.lineThickness = now; chart.update(); });

        CheckBox showPoints = new CheckBox();
        showPoints.setSelected(attributes.showPoints);
        showPoints.selectedProperty().addListener((o, was, now) -> { attributes.showPoints = now; chart.update(); });
        ColorPicker pointColour = new ColorPicker(attributes.pointColour);
        pointColour.valueProperty().addListener((o, was, now) -> { attributes.pointColour = now; chart.update(); });
        Spinner<Integer> pointDiameter = new Spinner<>(1, 20, attributes.pointDiameter);
        pointDiameter.valueProperty().addListener((o, was, now) -> { attributes.pointDiameter = now; chart.update(); });

        Spinner<Integer> axisThickness = new Spinner<>(1, 10, attributes.axisThickness);
        axisThickness.valueProperty().addListener((o, was, now) -> { attributes.axisThickness = now; chart.update(); });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 10, 5, 10));
        int row = 0;
        grid.addRow(row++, new Label("Show lines"), showLines);
        grid.addRow(row++, new Label("Line colour"), lineColour);
        grid.addRow(row++, new Label("Line thickness"), lineThickness);
        grid.addRow(row++, new Label("Show points"), showPoints);
        grid.addRow(row++, new Label("Point colour"), pointColour);
        grid.addRow(row++, new Label("Point diameter"), pointDiameter);
        grid.addRow(row, new Label("Axis thickness"), axisThickness);

        popOver = new PopOver(grid);
        popOver.setTitle("Data Set Attributes");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setAutoHide(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.show(owner);
    }
}
