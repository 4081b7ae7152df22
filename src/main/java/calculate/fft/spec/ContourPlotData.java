/*
 * Exposes a grid of values indexed [x][y] to JFreeChart as a one-series XYZ dataset without
 * copying it into per-item arrays. Each item number is split into a column and a row index. The x
 * and y values are computed on demand from those indices and the stored ranges, while z is read
 * straight from the grid. The grid needs at least one row, and every row must be as long as the
 * first.
 */
package calculate.fft.spec;

import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYZDataset;

public class ContourPlotData implements XYZDataset {

    private final double[][] xyValues;
    private final String seriesKey;
    private final int numberX, numberY;
    private final DoubleMinMax xMinMax, yMinMax;

    public ContourPlotData(double[][] xyValues, DoubleMinMax xMinMax, DoubleMinMax yMinMax, String seriesKey) {
        this.xyValues = xyValues;
        this.seriesKey = seriesKey;
        this.xMinMax = xMinMax;
        this.yMinMax = yMinMax;
        this.numberX = xyValues.length;
        // Row 0 sets the y count for the whole grid, so an empty outer array throws here.
        this.numberY = xyValues[0].length;
    }

    public DoubleMinMax getXMinMax() {
        return xMinMax;
    }

    public DoubleMinMax getYMinMax() {
        return yMinMax;
    }

    public int getNumberX() {
        return numberX;
    }

    public int getNumberY() {
        return numberY;
    }

    public double[][] getXYValues() {
        return xyValues;
    }

    public String getSeriesKey() {
        return seriesKey;
    }

    // Items are laid out row by row, with the x index varying fastest
    public int index1D(int xIndex, int yIndex) {
        return yIndex * numberX + xIndex;
    }

    /**
     * With numberX 4, item 6 gives yIndex 6 / 4 = 1 and xIndex 6 - 4 = 2.
     */
    public int xIndex(int index1D) {
        int yIndex = yIndex(index1D);
        return index1D - (yIndex*numberX);
    }

    public int yIndex(int index1D) {
        return index1D / numberX;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public int getItemCount(int i) {
        return numberX * numberY;
    }

    @Override
    public Number getX(int series, int item) {
        return getXValue(series, item);
    }

    @Override
    public double getXValue(int series, int item) {
        int xIndex = xIndex(item);
        // The fraction t runs from 0 at the first column to 1 at the last; with numberX 4, column
        // 2 gives t = 2/3 of the way through the x range.
        double t = (double)xIndex / (numberX-1);
        return Utilities.lerp(xMinMax.getMin(), xMinMax.getMax(), t);
    }

    @Override
    public Number getY(int series, int item) {
        return getYValue(series, item);
    }

    @Override
    public double getYValue(int series, int item) {
        int yIndex = yIndex(item);
        double t = (double)yIndex / (numberY-1);
        return Utilities.lerp(yMinMax.getMin(), yMinMax.getMax(), t);
    }

    @Override
    public Number getZ(int series, int item) {
        return getZValue(series, item);
    }

    @Override
    public double getZValue(int series, int item) {
        // The grid is stored [x][y], while items run with x fastest, so both indices are derived
        // before the lookup.
        int xIndex = xIndex(item);
        int yIndex = yIndex(item);
        return xyValues[xIndex][yIndex];
    }

    /**
     * Listeners are not recorded, so a chart is never told about later edits to the shared grid
     * array.
     */
    @Override
    public void addChangeListener(DatasetChangeListener datasetChangeListener) {

    }

    @Override
    public void removeChangeListener(DatasetChangeListener datasetChangeListener) {

    }

    @Override
    public DatasetGroup getGroup() {
        return null;
    }

    @Override
    public void setGroup(DatasetGroup datasetGroup) {

    }

    @Override
    public Comparable<String> getSeriesKey(int i) {
        return seriesKey;
    }

    /**
     * Any key maps to series 0, because there is only one series.
     */
    @Override
    public int indexOf(Comparable comparable) {
        return 0;
    }

    @Override
    public DomainOrder getDomainOrder() {
        // The x values restart at the minimum on each row of items, so they are not sorted.
        return DomainOrder.NONE;
    }
}
