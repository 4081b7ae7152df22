/*
 * Builds a detachable ControlsFX pop-over that shows and checks the X and Y axis ranges of one
 * selected dataset. The constructor builds the controls and fills the min/max fields from the
 * chart's range cache for the owning control's dataSetID. It then wires the reset button. Reset
 * drops that cached entry, refills the fields from the recomputed ranges and redraws the chart.
 * hide() closes the pop-over only once validate() accepts both ranges.
 */
package quataLio.chart;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.controlsfx.control.PopOver;

public class DataSetAxesPopup
{
    /**
     * Gives access to the dataset ID and, through chartControl, to the chart whose range cache
     * this pop-over reads and clears.
     */
    protected final DataSetControl dataSetControl;

    private PopOver popOver;
    protected AxisRange xAxisRange;
    protected AxisRange yAxisRange;
    protected Button resetAxesRangesButton;
    protected Label userFeedbackLabel;

    public DataSetAxesPopup(DataSetControl dataSetControl)
    {
        super();
        this.dataSetControl = dataSetControl;
        // Order matters: buildUI() creates the AxisRange text fields that initialise() fills and
        // the button that addListeners() wires.
        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI()
    {
        VBox popOverVBox = new VBox();

        popOverVBox.setSpacing(5.0);
        popOverVBox.setPadding(new Insets(5.0, 10.0, 5.0, 10.0));

        Label xAxisLabel = new Label("X Axis");
        xAxisRange = new AxisRange(this, true, "X Axis");
        Label yAxisLabel = new Label("Y Axis");
        yAxisRange = new AxisRange(this, false, "Y Axis");
        resetAxesRangesButton = new Button();
        userFeedbackLabel = new Label();

        ChartUtilities.assignButtonImageTooltip(resetAxesRangesButton, "expand-arrows.png", "Reset axes ranges to dataset");

        popOverVBox.getChildren().addAll(xAxisLabel, xAxisRange.hbox, yAxisLabel, yAxisRange.hbox, resetAxesRangesButton, userFeedbackLabel);

        popOver = new PopOver(popOverVBox);

        popOver.setTitle("DataSet Axes Editor");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        // A left-side arrow matches show(), which places the pop-over just to the right of the
        // owner button.
        popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
        popOver.setAutoHide(true);
    }

    private void addListeners()
    {
        resetAxesRangesButton.setOnAction(event -> resetAxesRanges());
    }

    private void initialise()
    {
        showRanges();
    }

    private void showRanges()
    {
        int dataSetID = dataSetControl.dataSetID;

        AxesRanges axesRanges = dataSetControl.chartControl.chartBorderPane.chart.selectedDataSetsRanges.getAxesRanges(dataSetID);

        xAxisRange.minTextField.setText(String.valueOf(axesRanges.getXAxisMin()));
        xAxisRange.maxTextField.setText(String.valueOf(axesRanges.getXAxisMax()));
        yAxisRange.minTextField.setText(String.valueOf(axesRanges.getYAxisMin()));
        yAxisRange.maxTextField.setText(String.valueOf(axesRanges.getYAxisMax()));
    }

    private void resetAxesRanges()
    {
        Chart chart = dataSetControl.chartControl.chartBorderPane.chart;
        // Dropping the cached entry makes the getAxesRanges() call in showRanges() recompute the
        // ranges from the dataset data, which discards any edited limits.
        chart.selectedDataSetsRanges.remove(dataSetControl.dataSetID);
        showRanges();
        userFeedbackLabel.setVisible(false);

        // Redraws so the chart picks up the recomputed ranges.
        chart.update();
    }

    // ================= public methods ==================

    public boolean isShowing()
    {
        return popOver.isShowing();
    }

    public void show(Node owner)
    {
        // Acts as a toggle: a second call while the pop-over is showing hides it without going
        // through validate().
        boolean isAlreadyShowing = popOver.isShowing();

        if (isAlreadyShowing)
        {
            popOver.hide();
        }
        else
        {
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner); // where to show pop-over -> right of source button

            double buttonX = screenBounds.getMinX();
            double buttonY = screenBounds.getMinY();
            // owner must be a Button, or these casts throw ClassCastException.
            double buttonW = ((Button)owner).getWidth();
            double buttonH = ((Button)owner).getHeight();
            double buttonH2 = Math.ceil(buttonH / 2.0);

            // E.g. a 24x24 button at screen (100, 200) gives buttonH2 = 12, so the pop-over opens
            // at (100+24+6, 200+12-8) = (130, 204).
            double popOverX = buttonX + buttonW + 6;
            double popOverY = buttonY + buttonH2 - 8;

            popOver.show(owner, popOverX, popOverY);
        }
    }

    public void hide()
    {
        // If a range is invalid, the pop-over stays open and shows the red message set by
        // validate().
        boolean isValid = validate();

        if (!isValid)
            return;

        popOver.hide();
    }

    private boolean validate()
    {
        // Cleared first so that a message from an earlier failed check doesn't stay visible once
        // the values are corrected.
        userFeedbackLabel.setVisible(false);

        Double xMin = xAxisRange.getMinValue();
        Double xMax = xAxisRange.getMaxValue();

        // A null value fails the same check as an inverted range, and equal bounds fail too (e.g.
        // min 5, max 5). X is checked before Y, so only the first failing axis is reported.
        if (xMin == null || xMax == null || xMin >= xMax)
        {
            userFeedbackLabel.setText("X-axis minimum >= maximum");
            userFeedbackLabel.setTextFill(Color.RED);
            userFeedbackLabel.setVisible(true);
            return false;
        }

        Double yMin = yAxisRange.getMinValue();
        Double yMax = yAxisRange.getMaxValue();

        if (yMin == null || yMax == null || yMin >= yMax)
        {
            userFeedbackLabel.setText("Y-axis minimum >= maximum");
            userFeedbackLabel.setTextFill(Color.RED);
            userFeedbackLabel.setVisible(true);
            return false;
        }

        return true;
    }
}
