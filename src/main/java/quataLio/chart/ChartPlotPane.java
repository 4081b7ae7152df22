/*
 * Turns the Chart model into a JFreeChart inside a JavaFX ChartViewer. Each selected data set gets
 * its own x and y axis pair and a points dataset, and depending on the chart attributes a spline
 * curve and a polynomial best fit drawn on that same pair. buildChart assembles everything from
 * chart.chartAttributes, chart.selectedDataSets and chart.selectedDataSetsRanges, and records the
 * range it gave each axis both in builtRanges and inside the BuiltRangePlot. update rebuilds and
 * carries user zoom over by comparing live axis ranges with those records, while resetZoom and
 * non-positive zoom factors restore them. Best fits add a coloured dot annotation whose chart
 * entity drives a hover popup.
 */
package quataLio.chart;

import com.elsano.qc.math.poly.CubicSplineInterpolation;
import com.elsano.qc.math.poly.PolynomialLeastSquareFit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.Range;

/*
 * Renders a Chart using JFreeChart.
 */

public class ChartPlotPane {

   // Semi-transparent black gridlines
   private static final Color GRIDLINE_COLOUR = new Color(0, 0, 0, 128);

   // Number of sample points of the spline curves and best fit curves
   private static final int SPLINE_SAMPLES = 100;
   private static final int FIT_SAMPLES = 100;

   private final Chart chart;
   private final ChartViewer viewer;
   /**
    * Replaced, not cleared, by each buildChart, so update can keep hold of the previous map while
    * a new one is built; the stored ranges include the axis margin.
    */
   private Map<Integer, Range[]> builtRanges = new HashMap<>();  // axis Ranges of last rebuild per data set ID

   public ChartPlotPane(Chart chart) {
      this.chart = chart;
      // buildChart runs before the viewer exists and fills builtRanges for the first time;
      // addFitDotPopup must come after because it registers listeners on the viewer.
      this.viewer = new ChartViewer(buildChart());
      addFitDotPopup();
   }

   // Shows the fit information as JavaFX popup next to the fit info dots
   private void addFitDotPopup() {
      // One label and popup are created here and reused for every hover, only their text and
      // position change.
      Label label = new Label();
      label.setStyle("-fx-background-color: white; -fx-border-color: #808080; "
            + "-fx-padding: 4 8 4 8;");
      Popup popup = new Popup();
      popup.getContent().add(label);
      viewer.addChartMouseListener(new ChartMouseListenerFX() {
         public void chartMouseClicked(ChartMouseEventFX event) {
         }

         public void chartMouseMoved(ChartMouseEventFX event) {
            // A FitDotEntity is only found if FitInfoDot.draw registered it during the last paint.
            if (event.getEntity() instanceof FitDotEntity dotEntity) {
               label.setText(dotEntity.text);
               MouseEvent trigger = event.getTrigger();
               // Shown once per hover; while the viewer is not in a scene there is no window to
               // own the popup, so it stays hidden.
               if (!popup.isShowing() && viewer.getScene() != null) {
                  popup.show(viewer.getScene().getWindow());
               }
               // Puts the popup's right edge 12 pixels left of the cursor and its top 8 pixels
               // below, e.g. cursor at (500, 300) with a 120 pixel label gives (368, 308).
               popup.setX(trigger.getScreenX() - label.getWidth() - 12);
               popup.setY(trigger.getScreenY() + 8);
            } else {
               popup.hide();
            }
         }
      });
      // Also hides the popup when the pointer leaves the viewer, not only when it moves onto
      // something other than a fit dot.
      viewer.addEventHandler(MouseEvent.MOUSE_EXITED, e -> popup.hide());
   }

   public ChartViewer getNode() {
      return viewer;
   }

   // Rebuilds the chart, keeping user-zoomed axis ranges per data set
   public void update() {
      Map<Integer, Range[]> zoomed = new HashMap<>();
      // Must be captured before buildChart, which replaces builtRanges with the new build's
      // ranges.
      Map<Integer, Range[]> previousBuilt = builtRanges;
      JFreeChart current = viewer.getChart();
      // The old plot's axes are matched by the IDs recorded when it was built, not by the current
      // selection order.
      if (current != null && current.getPlot() instanceof BuiltRangePlot plot) {
         // Keys are data set IDs and values the axis indices they had in the old plot.
         for (Map.Entry<Integer, Integer> e : plot.axisById.entrySet()) {
            Range[] built = previousBuilt.get(e.getKey());
            if (built == null) {
               continue;                              // data set not in the previous build
            }
            Range x = plot.getDomainAxis(e.getValue()).getRange();
            Range y = plot.getRangeAxis(e.getValue()).getRange();
            // Range.equals compares bounds exactly, so any pan or zoom counts, e.g. built x
            // -0.5..10.5 zoomed to 2..4.
            if (!x.equals(built[0]) || !y.equals(built[1])) {
               zoomed.put(e.getKey(), new Range[] {x, y});   // differs from the built ranges
            }
         }
      }
      JFreeChart rebuilt = buildChart();
      XYPlot plot = rebuilt.getXYPlot();
      // Indices follow the current selection order, the same order buildChart just used for the
      // new plot.
      for (Map.Entry<Integer, Integer> e : axisIndexById(plot).entrySet()) {
         Range[] zoom = zoomed.get(e.getKey());
         Range[] before = previousBuilt.get(e.getKey());
         Range[] now = builtRanges.get(e.getKey());
         // Zoom is reapplied only for a data set that was zoomed before and whose built ranges did
         // not change. A colour change keeps a zoom of x 2..4, but new data that moves the min or
         // max changes the built range and the zoom is dropped.
         if (zoom != null && before != null && now != null && before[0].equals(now[0])
               && before[1].equals(now[1])) {
            plot.getDomainAxis(e.getValue()).setRange(zoom[0]);
            plot.getRangeAxis(e.getValue()).setRange(zoom[1]);
         }
      }
      // The old chart and its BuiltRangePlot records are discarded here.
      viewer.setChart(rebuilt);
   }

   // Resets user-zoomed axis ranges to the built ranges
   public void resetZoom() {
      // Restores domain and range axes in one call, unlike the separate zoom overrides; does
      // nothing when no BuiltRangePlot is shown.
      JFreeChart current = viewer.getChart();
      if (current != null && current.getPlot() instanceof BuiltRangePlot plot) {
         plot.builtDomain.forEach((i, r) -> {
            if (plot.getDomainAxis(i) != null) {
               plot.getDomainAxis(i).setRange(r);
            }
         });
         plot.builtRange.forEach((i, r) -> {
            if (plot.getRangeAxis(i) != null) {
               plot.getRangeAxis(i).setRange(r);
            }
         });
      }
   }

   // Axis index of each data set ID in the given plot
   private Map<Integer, Integer> axisIndexById(XYPlot plot) {
      // Stops at the smallest of the selection size and the two axis counts and skips indices with
      // a null axis, so IDs without a full axis pair are left out.
      Map<Integer, Integer> map = new HashMap<>();
      SelectedDataSets selected = chart.selectedDataSets;
      for (int i = 0; i < selected.numberDataSets() && i < plot.getDomainAxisCount()
            && i < plot.getRangeAxisCount(); i++) {
         if (plot.getDomainAxis(i) != null && plot.getRangeAxis(i) != null) {
            map.put(selected.getSelectedDataSetByIndex(i).dataSetID, i);
         }
      }
      return map;
   }

   // Builds the JFreeChart of the full Chart state
   private JFreeChart buildChart() {
      ChartAttributes attrs = chart.chartAttributes;

      // Configures the plot of the chart
      BuiltRangePlot plot = new BuiltRangePlot();
      plot.setBackgroundPaint(ChartUtilities.jfxColorToAWTColor(attrs.canvasColour));
      plot.setOutlinePaint(Color.BLACK);
      plot.setAxisOffset(RectangleInsets.ZERO_INSETS);  // Axes collapse onto the plot area
      plot.setDomainGridlinesVisible(attrs.showGridlines);
      plot.setRangeGridlinesVisible(attrs.showGridlines);
      plot.setDomainGridlinePaint(GRIDLINE_COLOUR);
      plot.setRangeGridlinePaint(GRIDLINE_COLOUR);
      plot.setDomainGridlineStroke(new BasicStroke(1.0f));
      plot.setRangeGridlineStroke(new BasicStroke(1.0f));

      // Creates an axis, dataset, renderer and optional helper lines for each selected data set
      SelectedDataSets selected = chart.selectedDataSets;
      int n = selected.numberDataSets();
      Map<Integer, Range[]> built = new HashMap<>();
      // Data set i owns axis pair i and dataset i, fits use n + i and splines 2n + i, so the
      // blocks never overlap: with n = 3, data set 1 uses indices 1, 4 and 7.
      for (int i = 0; i < n; i++) {
         SelectedDataSet sds = selected.getSelectedDataSetByIndex(i);
         SelectedDataSetAttributes dataSetAttributes = sds.selectedDataSetAttributes;
         AxesRanges ranges = chart.selectedDataSetsRanges.getAxesRanges(sds.dataSetID);
         plot.setDomainAxis(i, buildAxis(sds.xDataSetName(), sds.getXDataSet().getUnits(),
               ranges.getXAxisMin(), ranges.getXAxisMax(), attrs.numberXAxisTicks,
               attrs.xAxisLabelFormat, dataSetAttributes));
         plot.setRangeAxis(i, buildAxis(sds.yDataSetName(), sds.yDataSetUnits(),
               ranges.getYAxisMin(), ranges.getYAxisMax(), attrs.numberYAxisTicks,
               attrs.yAxisLabelFormat, dataSetAttributes));
         plot.setDomainAxisLocation(i, AxisLocation.BOTTOM_OR_LEFT);
         plot.setRangeAxisLocation(i, AxisLocation.BOTTOM_OR_LEFT);
         // Read back after buildAxis set them, so these include the margin and are exactly what
         // update compares against and resetZoom restores.
         built.put(sds.dataSetID, new Range[] {plot.getDomainAxis(i).getRange(),
               plot.getRangeAxis(i).getRange()});
         plot.builtDomain.put(i, plot.getDomainAxis(i).getRange());
         plot.builtRange.put(i, plot.getRangeAxis(i).getRange());
         plot.axisById.put(sds.dataSetID, i);

         SelectedDataSetXYDataset dataset = new SelectedDataSetXYDataset(sds);
         plot.setDataset(i, dataset);
         // The renderer index matches the dataset index, so each renderer draws only its own data
         // set.
         plot.setRenderer(i, buildRenderer(dataSetAttributes, attrs.lineSegmentFitting));
         plot.mapDatasetToDomainAxis(i, i);
         plot.mapDatasetToRangeAxis(i, i);

         // With line segment fitting off the data renderer draws no lines, so a spline curve
         // replaces them; it needs more than two points.
         if (!attrs.lineSegmentFitting && dataSetAttributes.showLines
               && dataset.getItemCount(0) > 2) {
            addSplineCurve(plot, 2 * n + i, i, dataset, dataSetAttributes);
         }
         // A degree d polynomial has d + 1 coefficients, so more than d points are needed, e.g.
         // degree 2 needs at least 3.
         if (attrs.bestFitPolynomials && dataSetAttributes.showDataSet
               && dataset.getItemCount(0) > attrs.bestFitPolynomialsDegree) {
            addBestFit(plot, n + i, i, dataset, attrs.bestFitPolynomialsDegree, dataSetAttributes);
         }
      }
      // Published only after the loop, so a failing build leaves the previous ranges in place.
      builtRanges = built;

      // No title and no legend.
      JFreeChart jfc = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
      jfc.setBackgroundPaint(Color.WHITE);  // Area outside the plot
      double pad = attrs.chartPadding;
      jfc.setPadding(new RectangleInsets(pad, pad, pad, pad));
      return jfc;
   }

   // Builds a number axis with units and exponent in its label
   private NumberAxis buildAxis(String name, String units, double min, double max, int numTicks,
         DecimalFormat labelFormat, SelectedDataSetAttributes dataSetAttributes) {
      // With a non-zero exponent the label gets a suffix, e.g. name "Time", units "s", exponent 3
      // gives "Time (s) x E3", and tick labels are scaled to match.
      int exponent = ScaledNumberFormat.exponentFor(min, max);
      String label = name;
      if (units != null && !units.isEmpty()) {
         label += " (" + units + ")";
      }
      if (exponent != 0) {
         label += " x E" + exponent;
      }
      NumberAxis axis = new NumberAxis(label);
      axis.setAutoRange(false);  // Fixed ranges, no automatic include zero
      // Avoids a zero size range when min and max are identical
      double upper = (max > min) ? max : min + 1;
      // The margin is a fraction of the span: min 0, max 10 and a fraction of 0.05 give 0.5, so
      // the axis shows -0.5 to 10.5; with min = max = 5 the span is taken as 5 to 6.
      double margin = (upper - min) * chart.chartAttributes.axisRangeMargin;
      axis.setRange(min - margin, upper + margin);  // Data ranges themselves stay unchanged
      // Ticks come from the unpadded span and only the spacing of the first two labels is used,
      // e.g. labels 0, 2, 4 give tick unit 2; without two increasing labels the axis keeps its
      // default tick unit.
      double[] ticks = AxisUtils.calculateLinearLabels(min, upper, numTicks, true);
      if (ticks.length > 1 && ticks[1] > ticks[0]) {
         axis.setTickUnit(new NumberTickUnit(ticks[1] - ticks[0]));
      }
      axis.setNumberFormatOverride(exponent != 0
            ? new ScaledNumberFormat(exponent, labelFormat) : labelFormat);
      // Axis line, ticks and labels take the data set's line colour so each axis can be matched to
      // its data.
      java.awt.Color colour = ChartUtilities.jfxColorToAWTColor(dataSetAttributes.lineColour);
      axis.setAxisLinePaint(colour);
      axis.setAxisLineStroke(new BasicStroke(dataSetAttributes.axisThickness));
      axis.setTickMarkPaint(colour);
      axis.setTickLabelPaint(colour);
      axis.setLabelPaint(colour);
      return axis;
   }

   // Provides the renderer of a data set
   private XYLineAndShapeRenderer buildRenderer(SelectedDataSetAttributes dataSetAttributes,
         boolean lineSegments) {
      XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
      r.setSeriesVisible(0, dataSetAttributes.showDataSet);
      // Lines are drawn here only with line segment fitting; otherwise addSplineCurve supplies the
      // line.
      r.setSeriesLinesVisible(0, dataSetAttributes.showLines && lineSegments);
      r.setSeriesPaint(0, ChartUtilities.jfxColorToAWTColor(dataSetAttributes.lineColour));
      r.setSeriesStroke(0, new BasicStroke(dataSetAttributes.lineThickness));
      r.setSeriesShapesVisible(0, dataSetAttributes.showPoints);
      double d = dataSetAttributes.pointDiameter;
      // Centred on the data point: a diameter of 6 gives an ellipse from -3 to 3 on both axes.
      r.setSeriesShape(0, new Ellipse2D.Double(-d / 2, -d / 2, d, d));
      // Points are drawn solid (fill and outline)
      r.setUseFillPaint(true);
      r.setSeriesFillPaint(0, ChartUtilities.jfxColorToAWTColor(dataSetAttributes.pointColour));
      r.setUseOutlinePaint(true);
      r.setSeriesOutlinePaint(0, ChartUtilities.jfxColorToAWTColor(dataSetAttributes.pointColour));
      // Tool tips show the point coordinates with one decimal
      DecimalFormat f = new DecimalFormat("0.0");
      // {1} and {2} are the item's x and y, giving tips such as (2.0, 3.5).
      r.setDefaultToolTipGenerator(new StandardXYToolTipGenerator("({1}, {2})", f, f));
      return r;
   }

   // Cubic spline interpolation over the data set
   private void addSplineCurve(XYPlot plot, int index, int axisIndex, SelectedDataSetXYDataset data,
         SelectedDataSetAttributes dataSetAttributes) {
      double[] xs = data.xValues();
      CubicSplineInterpolation spline = new CubicSplineInterpolation(xs, data.yValues());
      // x0 and x1 are the first and last x values; the clamp below uses min and max, so their
      // order does not matter there.
      double x0 = xs[0];
      double x1 = xs[xs.length - 1];
      double[] cx = new double[SPLINE_SAMPLES];
      double[] cy = new double[SPLINE_SAMPLES];
      for (int k = 0; k < SPLINE_SAMPLES; k++) {
         // 100 evenly spaced samples with step (x1 - x0) / 99, e.g. 0..9.9 gives 0, 0.1, ..., 9.9.
         cx[k] = x0 + (x1 - x0) * k / (SPLINE_SAMPLES - 1);
         // Floating point rounding in the step above can land a sample marginally past an end of
         // the range; the clamp pulls it back.
         cx[k] = Math.min(Math.max(cx[k], Math.min(x0, x1)), Math.max(x0, x1)); // clamped to the data x range
         cy[k] = spline.interpolate(cx[k]);
      }
      // Mapped to the data set's own axis pair so the curve shares its scale.
      plot.setDataset(index, new SelectedDataSetXYDataset("curve", cx, cy));
      plot.mapDatasetToDomainAxis(index, axisIndex);
      plot.mapDatasetToRangeAxis(index, axisIndex);
      // Lines only, no point shapes; the curve is hidden together with its data set.
      XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(true, false);
      r.setSeriesVisible(0, dataSetAttributes.showDataSet);
      r.setSeriesPaint(0, ChartUtilities.jfxColorToAWTColor(dataSetAttributes.lineColour));
      r.setSeriesStroke(0, new BasicStroke(dataSetAttributes.lineThickness));
      plot.setRenderer(index, r);
   }

   // Polynomial least-square best fit, tool tip shows the polynomial
   private void addBestFit(XYPlot plot, int index, int axisIndex, SelectedDataSetXYDataset data,
         int degree, SelectedDataSetAttributes dataSetAttributes) {
      double[] xs = data.xValues();
      PolynomialLeastSquareFit plf = new PolynomialLeastSquareFit(xs, data.yValues(), degree);
      double x0 = xs[0];
      double x1 = xs[xs.length - 1];
      double[] fitX = new double[FIT_SAMPLES];
      double[] fitY = new double[FIT_SAMPLES];
      for (int k = 0; k < FIT_SAMPLES; k++) {
         // Same sampling as the spline; the polynomial is evaluated at each sample without
         // clamping.
         fitX[k] = x0 + (x1 - x0) * k / (FIT_SAMPLES - 1);
         fitY[k] = plf.evaluate(fitX[k]);
      }
      plot.setDataset(index, new SelectedDataSetXYDataset("fit", fitX, fitY));
      plot.mapDatasetToDomainAxis(index, axisIndex);
      plot.mapDatasetToRangeAxis(index, axisIndex);
      XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(true, false);
      // Colour comes from colourLookup by axis index, not from the data set's line colour, so the
      // fit stands apart from its points.
      r.setSeriesPaint(0, ChartUtilities
            .jfxColorToAWTColor(ChartUtilities.colourLookup(axisIndex)));
      r.setSeriesStroke(0, new BasicStroke(dataSetAttributes.lineThickness));
      String poly = polynomialText(plf.getCoefficients());
      // Every item on the fit curve shows the same one-line polynomial as tool tip.
      XYToolTipGenerator tip = (dataset, series, item) -> poly;
      r.setDefaultToolTipGenerator(tip);
      plot.setRenderer(index, r);
      // The row is the axis index, so dots for data sets 0 and 2 sit 40 pixels apart; the dot
      // carries the multi-line popup form of the polynomial.
      plot.addAnnotation(new FitInfoDot(axisIndex, ChartUtilities.colourLookup(axisIndex),
            polynomialPopupText(plf.getCoefficients())));
   }

   // Polynomial coefficients as "p(x) =\n<c0>\n<c1> * x\n<c2> * x^2\n..." (popup format)
   private static String polynomialPopupText(double[] c) {
      // Pattern "#.000" gives three decimals and no leading zero: c = {1, 2.5, -0.25} yields the
      // lines "1.000", "2.500 * x" and "-.250 * x^2".
      DecimalFormat df = new DecimalFormat("#.000");
      StringBuilder sb = new StringBuilder("p(x) =");
      for (int i = 0; i < c.length; i++) {
         sb.append("\n").append(df.format(c[i]));
         if (i == 1) {
            sb.append(" * x");
         } else if (i > 1) {
            sb.append(" * x^").append(i);
         }
      }
      return sb.toString();
   }

   // Polynomial coefficients as readable text, e.g. "p(x) = c0 + c1 x + c2 x^2"
   private static String polynomialText(double[] c) {
      DecimalFormat df = new DecimalFormat("#.000");
      // Same format on one line: c = {1, 2.5, -0.25} gives "p(x) = 1.000 + 2.500 x + -.250 x^2",
      // negative terms keep the " + " joiner.
      StringBuilder sb = new StringBuilder("p(x) = ").append(df.format(c[0]));
      for (int i = 1; i < c.length; i++) {
         sb.append(" + ").append(df.format(c[i]))
               .append(i == 1 ? " x" : " x^" + i);
      }
      return sb.toString();
   }

   // Tiny dot in the top right area of the canvas, shows the fit text when hovered
   private static class FitInfoDot extends AbstractXYAnnotation {

      /**
       * In Java2D units, which are pixels on screen.
       */
      private static final double DIAMETER = 10;

      private final int row;  // Vertical position in line of the fit (stacks multiple fits)
      private final javafx.scene.paint.Color colour;

      FitInfoDot(int row, javafx.scene.paint.Color colour, String toolTip) {
         this.row = row;
         this.colour = colour;
         setToolTipText(toolTip);
      }

      @Override
      public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis,
            ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
         // Centre is 20 pixels in from the right edge and 20 below the top, plus 20 per row, so
         // row 1 sits at top + 40.
         double cx = dataArea.getMaxX() - 20;
         double cy = dataArea.getMinY() + 20 + row * 20;
         Ellipse2D dot = new Ellipse2D.Double(cx - DIAMETER / 2, cy - DIAMETER / 2,
               DIAMETER, DIAMETER);
         g2.setPaint(ChartUtilities.jfxColorToAWTColor(colour));
         g2.fill(dot);
         // Registers a chart entity so that hovering the dot shows the fit text
         if (info != null && info.getOwner() != null) {
            EntityCollection entities = info.getOwner().getEntityCollection();
            if (entities != null) {
               // The entity area is the drawn ellipse itself, so hover hit tests match the visible
               // dot.
               entities.add(new FitDotEntity(dot, getToolTipText()));
            }
         }
      }
   }

   // Chart entity of a fit info dot, text is shown as JavaFX popup next to the dot
   private static class FitDotEntity extends ChartEntity {

      /**
       * Read by the mouse listener in addFitDotPopup as the popup text.
       */
      final String text;

      FitDotEntity(Shape area, String text) {
         super(area);
         this.text = text;
      }
   }

   // Plot that remembers the built domain and range ranges of all data set axes. Zoom
   // actions with a factor <= 0 reset the axes to these built ranges.
   private static class BuiltRangePlot extends XYPlot {

      /**
       * Both maps are keyed by axis index and hold the ranges set at build time, margin included.
       */
      final Map<Integer, Range> builtDomain = new HashMap<>();
      final Map<Integer, Range> builtRange = new HashMap<>();
      /**
       * Lets update find the old axes of a data set even after the selection order has changed.
       */
      final Map<Integer, Integer> axisById = new HashMap<>();  // axis index per data set ID at build

      @Override
      public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source,
            boolean useAnchor) {
         // Positive factors zoom as usual; a factor of 0 or below restores the recorded domain
         // ranges instead of being passed to XYPlot.
         if (factor > 0) {
            super.zoomDomainAxes(factor, info, source, useAnchor);
         } else {
            // Indices whose axis is no longer present are skipped.
            builtDomain.forEach((i, r) -> {
               if (getDomainAxis(i) != null) {
                  getDomainAxis(i).setRange(r);
               }
            });
         }
      }

      @Override
      public void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source,
            boolean useAnchor) {
         // Mirrors zoomDomainAxes for the y axes, restoring builtRange on a factor of 0 or below.
         if (factor > 0) {
            super.zoomRangeAxes(factor, info, source, useAnchor);
         } else {
            builtRange.forEach((i, r) -> {
               if (getRangeAxis(i) != null) {
                  getRangeAxis(i).setRange(r);
               }
            });
         }
      }
   }
}
