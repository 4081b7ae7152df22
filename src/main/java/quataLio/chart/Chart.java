/*
 * A chart window that owns its data sets, selection, per-data-set axis ranges and display
 * attributes, with a ChartBorderPane holding the UI inside its own Stage owned by the parent.
 * setDataSets replaces the data and redraws. Any width or height change of the pane reruns its
 * layout. show places the window directly right of the parent when it fits on screen and otherwise
 * centres it.
 */
package quataLio.chart;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class Chart
{
    protected DataSets dataSets;
    protected SelectedDataSets selectedDataSets;
    protected SelectedDataSetsRanges selectedDataSetsRanges;
    protected Stage parentStage;
    protected ChartBorderPane chartBorderPane;
    protected ChartAttributes chartAttributes;
    private final Stage chartStage;

    public Chart(Stage parentStage, String title, double initialW, double initialH)
    {
        this.parentStage = parentStage;
        this.dataSets = new DataSets();
        this.selectedDataSets = new SelectedDataSets();
        // The ranges object is given this chart as a back-reference.
        this.selectedDataSetsRanges = new SelectedDataSetsRanges(this);
        this.chartAttributes = new ChartAttributes();
        // The pane is 10 pixels smaller than the stage in each direction.
        this.chartBorderPane = new ChartBorderPane(this, (initialW - 10), (initialH - 10));

        chartStage = new Stage();
        chartStage.setWidth(initialW);
        chartStage.setHeight(initialH);
        // The icon is loaded from the classpath beside this class; a missing resource fails at
        // once with NullPointerException.
        chartStage.getIcons().add(new Image(Objects.requireNonNull(Chart.class.getResourceAsStream("QPS_16x16.png"))));
        chartStage.setTitle(title);
        chartStage.setScene(new Scene(chartBorderPane, initialW, initialH));
        // JavaFX requires the owner to be set before the stage is first shown.
        chartStage.initOwner(parentStage);

        // The cast picks the invalidation overload, so each size change recomputes the layout
        // without redrawing the plot.
        chartBorderPane.widthProperty().addListener((InvalidationListener) it -> chartBorderPane.updateLayout());
        chartBorderPane.heightProperty().addListener((InvalidationListener) it -> chartBorderPane.updateLayout());
    }

    public ChartAttributes getChartAttributes()
    {
        return chartAttributes;
    }


    public DataSets getDataSets()
    {
        return dataSets;
    }

    public void setDataSets(DataSets dataSets)
    {
        this.dataSets = dataSets;

        this.update();          // Force update of UI
    }

    public Stage getStage()
    {
        return chartStage;
    }

    public void update()
    {
        // Skips the redraw while no pane is set.
        if(chartBorderPane != null)
            chartBorderPane.update();
    }

    public void show()
    {
        chartStage.show();

        if(parentStage != null)
        {
            // parentScreenW becomes the right edge of the parent's screen in desktop coordinates
            // by adding the widths of all lower-indexed screens, e.g. two 1920-wide screens with
            // the parent on index 1 give 3840.
            Screen parentScreen = JavaFXUtilities.stageScreen(parentStage);
            double parentScreenW = parentScreen.getBounds().getWidth();
            int parentScreenIndex = JavaFXUtilities.screenIndex(parentScreen);
            ObservableList<Screen> screens = Screen.getScreens();
            for(int i = 0; i < parentScreenIndex; i++)
            {
                Screen screen = screens.get(i);
                parentScreenW += screen.getBounds().getWidth();
            }

            double parentStageX = parentStage.getX();
            double parentStageY = parentStage.getY();
            double parentStageW = parentStage.getWidth();
            double chartStageW = chartStage.getWidth();
            double chartStageH = chartStage.getHeight();

            // Free width between the parent window's right edge and that screen edge.
            double rhsW = (parentScreenW - parentStageX - parentStageW);
            if (chartStageW < rhsW)
            {
                // Immediately to the right of the parentStage
                double thisX = parentStageX + parentStageW;

                chartStage.setX(thisX);
                chartStage.setY(parentStageY);
            }
            else
                // To the immediate right of parentStage will not fit so just centre the frame
                JavaFXUtilities.centreStage(chartStage, chartStageW, chartStageH, parentStage.getScene());
        }
    }

    public void hide()
    {
        chartStage.hide();
    }
}
