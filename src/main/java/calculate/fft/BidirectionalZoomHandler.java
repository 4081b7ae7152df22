/*
 * Replaces the chart canvas's built-in "zoom" mouse handler with one that draws a box and zooms
 * both the X and Y axes to it, and adds a double-click that auto-ranges both axes. A press inside
 * the plot data area records the start point and sets the dragging flag. Each drag redraws the
 * zoom rectangle from that start point. Release hides the rectangle, clamps it to the data area,
 * converts its pixel corners to axis values and sets both axis ranges. The three mouse callbacks
 * share only the start coordinates and the dragging flag.
 */
package calculate.fft;

import java.awt.geom.Rectangle2D;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.AbstractMouseHandlerFX;
import org.jfree.chart.fx.interaction.MouseHandlerFX;
import org.jfree.chart.plot.XYPlot;

/**
 * A mouse handler that supports box zoom in both the X and Y axis directions.
 */
public class BidirectionalZoomHandler extends AbstractMouseHandlerFX {

    private final ChartViewer viewer;

    private double startX;
    private double startY;
    private boolean dragging;

    public BidirectionalZoomHandler(ChartViewer viewer) {
        super("bidirectionalZoom", false, false, false, false);
        this.viewer = viewer;
    }

    public static void install(ChartViewer viewer) {
        ChartCanvas canvas = viewer.getCanvas();
        // The handler registered under "zoom" is removed first, so it and this one do not both
        // react to the same drag; if none is registered, this handler is simply added.
        MouseHandlerFX builtIn = canvas.getMouseHandler("zoom");
        if (builtIn != null) {
            canvas.removeMouseHandler(builtIn);
        }
        canvas.addMouseHandler(new BidirectionalZoomHandler(viewer));

        // double-clicking restores the default view by auto-ranging both axes
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY
                    && e.getClickCount() == 2
                    && canvas.getChart().getPlot() instanceof XYPlot) {
                XYPlot plot = (XYPlot) canvas.getChart().getPlot();
                plot.getDomainAxis().setAutoRange(true);
                plot.getRangeAxis().setAutoRange(true);
            }
        });
    }

    /**
     * The rendering info is null until the chart has been drawn, and callers treat a null area as
     * "nothing to zoom".
     */
    private static Rectangle2D dataArea(ChartCanvas canvas) {
        if (canvas.getRenderingInfo() == null) {
            return null;
        }
        return canvas.getRenderingInfo().getPlotInfo().getDataArea();
    }

    @Override
    public void handleMousePressed(ChartCanvas canvas, MouseEvent e) {
        Rectangle2D area = dataArea(canvas);
        // A drag starts only with the primary button inside the data area; any other press
        // releases the canvas from this live handler.
        if (e.getButton() == MouseButton.PRIMARY && area != null && area.contains(e.getX(), e.getY())) {
            this.startX = e.getX();
            this.startY = e.getY();
            this.dragging = true;
        } else {
            canvas.clearLiveHandler();
        }
    }

    @Override
    public void handleMouseDragged(ChartCanvas canvas, MouseEvent e) {
        if (!this.dragging) {
            return;
        }
        // Min and abs normalise the rectangle so dragging up or left still gives a positive width
        // and height, e.g. start (200,150) and pointer (120,180) give x 120, y 150, width 80,
        // height 30.
        this.viewer.showZoomRectangle(Math.min(this.startX, e.getX()), Math.min(this.startY, e.getY()),
                Math.abs(e.getX() - this.startX), Math.abs(e.getY() - this.startY));
    }

    @Override
    public void handleMouseReleased(ChartCanvas canvas, MouseEvent e) {
        if (!this.dragging) {
            return;
        }
        // The flag is cleared and the rectangle hidden before any early return below, so an
        // abandoned zoom leaves nothing drawn.
        this.dragging = false;
        this.viewer.hideZoomRectangle();
        canvas.clearLiveHandler();

        Rectangle2D area = dataArea(canvas);
        if (area == null || !(canvas.getChart().getPlot() instanceof XYPlot)) {
            return;
        }

        // clamp the released rectangle to the plot data area
        Rectangle2D r = area.createIntersection(new Rectangle2D.Double(
                Math.min(this.startX, e.getX()), Math.min(this.startY, e.getY()),
                Math.abs(e.getX() - this.startX), Math.abs(e.getY() - this.startY)));
        // A clamped box narrower or shorter than 10 pixels is ignored, so a plain click or a thin
        // drag does not zoom.
        if (r.getWidth() < 10.0 || r.getHeight() < 10.0) {
            return;
        }

        XYPlot plot = (XYPlot) canvas.getChart().getPlot();
        ValueAxis xAxis = plot.getDomainAxis();
        ValueAxis yAxis = plot.getRangeAxis();
        double x1 = xAxis.java2DToValue(r.getMinX(), area, plot.getDomainAxisEdge());
        double x2 = xAxis.java2DToValue(r.getMaxX(), area, plot.getDomainAxisEdge());
        // Screen y grows downward, so the bottom pixel edge gives the lower value. The min/max
        // calls that follow order each pair whatever the axis orientation.
        double y1 = yAxis.java2DToValue(r.getMaxY(), area, plot.getRangeAxisEdge());
        double y2 = yAxis.java2DToValue(r.getMinY(), area, plot.getRangeAxisEdge());
        xAxis.setRange(Math.min(x1, x2), Math.max(x1, x2));
        yAxis.setRange(Math.min(y1, y2), Math.max(y1, y2));
    }
}
