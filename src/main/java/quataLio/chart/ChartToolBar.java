/*
 * A tool bar of five icon buttons that act on the ChartBorderPane it is given: saving a snapshot,
 * toggling grid lines, switching between line and curve segment fitting, toggling best-fit
 * polynomials, and resetting zoom. The constructor builds the controls first and wires listeners
 * second, so selection states set while building never reach the chart. Each toggle writes a flag
 * into chart.chartAttributes and then calls chart.update() to redraw. The regression toggle opens
 * an inner PopOver whose spinner sets the polynomial degree, again through chartAttributes and
 * update(). update() sizes the bar from the border pane's top-region dimensions.
 */
package quataLio.chart;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Objects;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class ChartToolBar extends ToolBar {
    /**
     * Owner pane through which every action reaches the chart (chart, chartAttributes,
     * chartPlotPane, borderPaneDimensions), so its members must exist before any button is used.
     */
    protected ChartBorderPane chartBorderPane;

    protected Button snapshotButton;
    protected ToggleButton gridlinesButton;
    protected ToggleButton pointFittingButton;
    protected ToggleButton regressionButton;
    protected Button resetChartButton;
    private RegressionFittingPopup regressionFittingPopup;

    /**
     * The order matters: addListeners uses the buttons and the popup created in buildUI.
     */
    public ChartToolBar(ChartBorderPane chartBorderPane) {
        this.chartBorderPane = chartBorderPane;

        buildUI();
        addListeners();
        initialise();
    }

    private void buildUI() {
        setHeight(50);

        snapshotButton = new Button();
        gridlinesButton = new ToggleButton();
        pointFittingButton = new ToggleButton();
        regressionButton = new ToggleButton();
        resetChartButton = new Button();

        // The toggles' starting selection (grid lines off, point fitting on, regression off) is
        // applied here, before addListeners runs. It therefore neither writes chartAttributes nor
        // redraws.
        ChartUtilities.assignButtonImageTooltip(snapshotButton, "camera.png", "Take a snapshot of the chart");
        ChartUtilities.assignButtonImageTooltip(gridlinesButton, "square.png", "Show or hide the grid lines", false);
        ChartUtilities.assignButtonImageTooltip(pointFittingButton, "line-segment.png", "Line or curve segment fitting", true);
        ChartUtilities.assignButtonImageTooltip(regressionButton, "linear-regression.png", "Best fit line/polynomial through data sets", false);
        ChartUtilities.assignButtonImageTooltip(resetChartButton, "refresh.png", "Reset chart");

        getItems().addAll(snapshotButton, gridlinesButton, pointFittingButton, regressionButton, resetChartButton);

        // Created once and reused for every open and close of the regression popup.
        regressionFittingPopup = new RegressionFittingPopup();
    }

    private void addListeners() {
        // Snapshot saves and zoom reset are one-shot actions. The three toggles react to selection
        // changes, whether they come from a click or from code.
        snapshotButton.setOnAction(event -> snapshot());
        resetChartButton.setOnAction(event -> chartBorderPane.chartPlotPane.resetZoom());
        gridlinesButton.selectedProperty().addListener((observable, oldValue, newValue) -> gridlines(newValue));
        pointFittingButton.selectedProperty().addListener((observable, oldValue, newValue) -> pointFitting(newValue));
        regressionButton.selectedProperty().addListener((observable, oldValue, newValue) -> regressionFitting(newValue));
    }

    private void initialise() {

    }

    /**
     * Captures the whole border pane, this tool bar included, with default snapshot parameters.
     * The empty path makes writeSnapshotImage open its save dialog in the working directory and
     * write PNG.
     */
    private void snapshot() {
        WritableImage image = chartBorderPane.snapshot(new SnapshotParameters(), null);
        ChartUtilities.writeSnapshotImage(chartBorderPane.chart.getStage(), image, "", true, "png");
    }

    /**
     * Stores the flag only; the chart reads it during update() to draw or omit grid lines.
     */
    private void gridlines(boolean isSelected) {
        chartBorderPane.chart.chartAttributes.showGridlines = isSelected;
        chartBorderPane.chart.update();
    }

    /**
     * Besides storing the flag, swaps the icon: the line-segment image when selected and the
     * curve-segment image when not. Each is fitted into 15 by 15 pixels like the icons set by
     * ChartUtilities.
     */
    private void pointFitting(boolean isSelected) {
        chartBorderPane.chart.chartAttributes.lineSegmentFitting = isSelected;

        if (isSelected) {
            int buttonWH = 15;
            // requireNonNull throws NullPointerException if the image is not found as a resource
            // beside DataSetControl.
            Image showButtonImage = new Image(Objects.requireNonNull(DataSetControl.class.getResourceAsStream("line-segment.png")));
            ImageView showButtonImageView = new ImageView(showButtonImage);
            showButtonImageView.setPreserveRatio(true);
            showButtonImageView.setFitHeight(buttonWH);
            showButtonImageView.setFitWidth(buttonWH);

            pointFittingButton.setGraphic(showButtonImageView);
        } else {
            int buttonWH = 15;
            Image hideButtonImage = new Image(Objects.requireNonNull(DataSetControl.class.getResourceAsStream("curve-segment.png")));
            ImageView hideButtonImageView = new ImageView(hideButtonImage);
            hideButtonImageView.setPreserveRatio(true);
            hideButtonImageView.setFitHeight(buttonWH);
            hideButtonImageView.setFitWidth(buttonWH);

            pointFittingButton.setGraphic(hideButtonImageView);
        }

        chartBorderPane.chart.update();
    }

    /**
     * Selecting sets the flag and opens the popup; the popup's show() then pushes the spinner's
     * degree and redraws. Deselecting hides the popup and redraws without polynomials.
     */
    private void regressionFitting(boolean isSelected) {
        chartBorderPane.chart.chartAttributes.bestFitPolynomials = isSelected;

        if (isSelected) {
            // The isShowing check is needed because show() closes a popup that is already open
            // instead of keeping it.
            if (!regressionFittingPopup.isShowing())
                regressionFittingPopup.show(regressionButton);
        } else {
            regressionFittingPopup.hide();
            chartBorderPane.chart.update();
        }
    }

    /**
     * Sets preferred and minimum size to the top region's width and height so layout cannot shrink
     * the bar below that space. Call it after borderPaneDimensions changes.
     */
    public void update() {
        double w = chartBorderPane.borderPaneDimensions.topW;
        double h = chartBorderPane.borderPaneDimensions.topH;

        setPrefWidth(w);
        setMinWidth(w);
        setPrefHeight(h);
        setMinHeight(h);
    }

    /**
     * Popup holding one spinner for the best-fit polynomial degree. It reads regressionButton and
     * chartBorderPane from the enclosing tool bar.
     */
    private class RegressionFittingPopup {
        private PopOver popOver;
        private Spinner<Integer> fitPolyOrderSpinner;

        public RegressionFittingPopup() {
            buildUI();
            addListeners();
            initialise();
        }

        private void buildUI() {
            VBox popOverVBox = new VBox();
            popOverVBox.setSpacing(5);
            popOverVBox.setPadding(new Insets(5, 10, 5, 10));

            fitPolyOrderSpinner = new Spinner<>();
            fitPolyOrderSpinner.setPrefWidth(52);
            // The factory limits the degree to 1 through 9.
            fitPolyOrderSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9));
            fitPolyOrderSpinner.getValueFactory().setValue(1);
            fitPolyOrderSpinner.setTooltip(new Tooltip("Polynomial order used to fit data sets"));

            GridPane gridPane = new GridPane();
            gridPane.setHgap(4);
            gridPane.setVgap(4);

            gridPane.add(new Label("Polynomial Degree"), 0, 0);
            gridPane.add(fitPolyOrderSpinner, 1, 0);

            popOverVBox.getChildren().add(gridPane);

            popOver = new PopOver(popOverVBox);
            popOver.setHeaderAlwaysVisible(false);
            popOver.setAnimated(false);
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            // The arrow sits on the left so it points back at the button, matching the position
            // computed in show().
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
            // Auto-hide closes the popup on an outside click, while the regression toggle stays
            // selected.
            popOver.setAutoHide(true);
        }

        private void addListeners() {
            fitPolyOrderSpinner.valueProperty().addListener((observable, oldValue, newValue) -> polyDegree(newValue));
        }

        private void initialise() {
            fitPolyOrderSpinner.getValueFactory().setValue(0);
        }

        /**
         * Acts only while the regression toggle is selected and chart attributes exist. Turning
         * the spinner with the toggle off leaves the chart unchanged; the value is applied when
         * show() calls this again.
         */
        private void polyDegree(int degree) {
            if (chartBorderPane.chart.chartAttributes == null || !regressionButton.isSelected())
                return;

            chartBorderPane.chart.chartAttributes.bestFitPolynomials = true;
            chartBorderPane.chart.chartAttributes.bestFitPolynomialsDegree = degree;
            chartBorderPane.chart.update();
        }

        /**
         * Toggles visibility: hides an open popup, otherwise opens it beside owner. The owner must
         * be a ToggleButton, because its size is read through that cast.
         */
        public void show(Node owner) {
            boolean isAlreadyShowing = popOver.isShowing();

            if (isAlreadyShowing)
                popOver.hide();
            else {
                Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
                double buttonX = screenBounds.getMinX();                                                                // X Screen coordinate of button
                double buttonY = screenBounds.getMinY();                                                                // Y Screen coordinate of button
                double buttonW = ((ToggleButton) owner).getWidth();                                                     // Width of button.
                double buttonH = ((ToggleButton) owner).getHeight();                                                    // Height of button.
                // Example: a button at screen point (100, 20) sized 15 by 15 gives buttonH2 =
                // ceil(7.5) = 8, so the popup goes to (100 + 15 + 6, 20 + 8 - 8) = (121, 20).
                double buttonH2 = Math.ceil(buttonH / 2.00);
                double popOverX = (buttonX + buttonW + 6);                                                              // Popover X location. 6 pixels to right of button.
                double popOverY = ((buttonY + buttonH2) - 8);                                                           // Popover Y location. 8 pixels above the button's middle.

                popOver.show(owner, popOverX, popOverY);
                // Applies the current degree at once, so a fit appears as soon as the popup opens.
                polyDegree(fitPolyOrderSpinner.getValue());
            }
        }

        public void hide() {
            popOver.hide();
        }

        public boolean isShowing() {
            return popOver.isShowing();
        }
    }
}
