/*
 * Lays out the chart window as a BorderPane with the toolbar on top, the control panel on the
 * right, the button bar at the bottom and the plot in the centre. updateLayout recomputes
 * dimensions, then refreshes toolbar and control. update does the same and then redraws the plot,
 * so it is the call to use after data changes.
 */
package quataLio.chart;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class ChartBorderPane extends BorderPane
{
    protected Chart chart;
    protected ChartToolBar chartToolBar;
    protected ChartPlotPane chartPlotPane;
    protected ChartControl chartControl;
    protected ChartButtonBar chartButtonBar;

    protected ChartBorderPaneDimensions borderPaneDimensions;


    public ChartBorderPane(Chart chart, double initialW, double initialH)
    {
        this.chart = chart;

        chartToolBar = new ChartToolBar(this);
        chartPlotPane = new ChartPlotPane(chart);
        chartControl = new ChartControl(this);
        chartButtonBar = new ChartButtonBar(this);

        borderPaneDimensions = new ChartBorderPaneDimensions(this);

        initialise(initialW, initialH);
    }

    private void initialise(double initialW, double initialH)
    {
        // The toolbar is wrapped in a VBox before being placed at the top.
        VBox toolbarVBox = new VBox();
        toolbarVBox.getChildren().addAll(new Node[]{chartToolBar});
        setTop(toolbarVBox);
        setRight(chartControl);
        setBottom(chartButtonBar);
        setCenter(chartPlotPane.getNode());
    }

    public void update()
    {
        updateLayout();
        // The plot redraws only after the layout has been recomputed.
        chartPlotPane.update();
    }

    public void updateLayout()
    {
        // Calculate dimensions
        borderPaneDimensions.calculate();

        // Manage their display
        chartToolBar.update();
        chartControl.update();
    }
}
