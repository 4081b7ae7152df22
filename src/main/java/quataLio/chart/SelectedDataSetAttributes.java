/*
 * Mutable per-dataset display settings held in public fields. The constructor sets the defaults:
 * dataset, lines and points shown, axis and line thickness 1, point diameter 4, and black lines
 * and points.
 */
package quataLio.chart;

import javafx.scene.paint.Color;

public class SelectedDataSetAttributes
{
    public boolean showDataSet;
    public int axisThickness;
    public int lineThickness;
    public Color lineColour;
    public boolean showLines;
    public int pointDiameter;
    public Color pointColour;
    public boolean showPoints;

    public SelectedDataSetAttributes()
    {
        super();

        initialiseDefaults();
    }

    private void initialiseDefaults()
    {
        showDataSet = true;
        axisThickness = 1;
        lineThickness = 1;
        lineColour = Color.BLACK;
        showLines = true;
        pointDiameter = 4;
        pointColour = Color.BLACK;
        showPoints = true;
    }
}
