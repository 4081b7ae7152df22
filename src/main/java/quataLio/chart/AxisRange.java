/*
 * Builds a min/max text field row for one axis inside a DataSetAxesPopup and pushes every edit
 * into the chart's per-data-set ranges. Each text change is parsed. Unparseable text, or a minimum
 * not below its maximum, shows a red message in the popup's feedback label; otherwise the chart is
 * redrawn. The getters return null for text that does not parse.
 */
package quataLio.chart;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

public class AxisRange
{
    private final DataSetAxesPopup dataSetAxesPopup;
    /**
     * Chooses whether edits go to the X or the Y setters of the selected data set's ranges.
     */
    protected boolean isXAxis;
    protected String axisLabel;
    /**
     * Holds, in order, the "min:" label, min field, "max:" label and max field.
     */
    protected HBox hbox;
    protected TextField minTextField;
    protected TextField maxTextField;

    public AxisRange(DataSetAxesPopup dataSetAxesPopup, boolean isXAxis, String axisLabel)
    {
        this.dataSetAxesPopup = dataSetAxesPopup;
        this.isXAxis = isXAxis;
        this.axisLabel = axisLabel;

        // buildUI must run first because the listeners attach to the fields it creates.
        buildUI();
        addListeners();
    }

    private void buildUI()
    {
        hbox = new HBox();
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setSpacing(5);

        hbox.getChildren().add(new Label("min:"));

        minTextField = new TextField();
        minTextField.setPrefWidth(75);

        hbox.getChildren().add(minTextField);

        hbox.getChildren().add(new Label("max:"));

        maxTextField = new TextField();
        maxTextField.setPrefWidth(75);

        hbox.getChildren().add(maxTextField);
    }

    private void addListeners()
    {
        // Fires on every keystroke, so partial input such as "-" or "1e" takes the parse-error
        // path until complete.
        minTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            minMaxValueChanged(true, newValue);
        });

        maxTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            minMaxValueChanged(false, newValue);
        });
    }

    private void minMaxValueChanged(boolean isMin, String valueStr)
    {
        // Hidden first so an earlier error disappears once the input is valid.
        dataSetAxesPopup.userFeedbackLabel.setVisible(false);

        double value;
        try
        {
            value = Double.parseDouble(valueStr.trim());
        }
        catch (NumberFormatException exception)
        {
            dataSetAxesPopup.userFeedbackLabel.setText("Error parsing entered value");
            dataSetAxesPopup.userFeedbackLabel.setTextFill(Color.RED);
            dataSetAxesPopup.userFeedbackLabel.setVisible(true);
            return;
        }

        SelectedDataSet selectedDataSet = dataSetAxesPopup.dataSetControl.selectedDataSet();
        SelectedDataSetsRanges selectedDataSetsRanges = dataSetAxesPopup.dataSetControl.chartControl.chartBorderPane.chart.selectedDataSetsRanges;

        int dataSetID = selectedDataSet.dataSetID;
        if(isXAxis)
        {
            // The value is stored before the min/max check, so an inverted range is kept but the
            // chart is not redrawn until it is corrected.
            if(isMin)
                selectedDataSetsRanges.setXMin(dataSetID, value);
            else
                selectedDataSetsRanges.setXMax(dataSetID, value);
        }
        else
        {
            if(isMin)
                selectedDataSetsRanges.setYMin(dataSetID, value);
            else
                selectedDataSetsRanges.setYMax(dataSetID, value);
        }

        AxesRanges axesRanges = selectedDataSetsRanges.getAxesRanges(dataSetID);
        // Both axes are checked, so a bad range on the other axis also blocks the redraw.
        if(axesRanges.getXAxisMin() >= axesRanges.getXAxisMax() ||
           axesRanges.getYAxisMin() >= axesRanges.getYAxisMax())
        {
            dataSetAxesPopup.userFeedbackLabel.setText("Minimum must be less than maximum");
            dataSetAxesPopup.userFeedbackLabel.setTextFill(Color.RED);
            dataSetAxesPopup.userFeedbackLabel.setVisible(true);
            return;
        }

        dataSetAxesPopup.dataSetControl.chartControl.chartBorderPane.chart.update();
    }

    /**
     * Empty or non-numeric text gives null instead of an exception.
     */
    public Double getMinValue()
    {
        try
        {
            return Double.parseDouble(minTextField.getText().trim());
        }
        catch (NumberFormatException exception)
        {
            return null;
        }
    }

    /**
     * Setting the text fires the text listener, so this also writes the value into the selected
     * data set's range and may redraw the chart.
     */
    public void setMinValue(double minValue)
    {
        String minValueStr = String.valueOf(minValue);
        minTextField.setText(minValueStr);
    }

    public Double getMaxValue()
    {
        try
        {
            return Double.parseDouble(maxTextField.getText().trim());
        }
        catch (NumberFormatException exception)
        {
            return null;
        }
    }

    public void setMaxValue(double maxValue)
    {
        String maxValueStr = String.valueOf(maxValue);
        maxTextField.setText(maxValueStr);
    }
}
