/*
 * Copies a grid of values indexed [x][y] into JFreeChart's default XYZ dataset as a single series.
 * Evenly spaced x and y coordinates are computed from the given ranges, and the z range is
 * recorded during the same copy. All the work happens in the constructor, so later edits to the
 * grid array do not reach the series, even though getXYValues still returns that array.
 */
package calculate.fft.spec;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import org.jfree.data.xy.DefaultXYZDataset;

public class DefaultContourPlotData extends DefaultXYZDataset {

    private final double[][] xyValues;
    private final String seriesKey;
    private final int numberX, numberY;
    private final DoubleMinMax xMinMax, yMinMax, zMinMax;

    public DefaultContourPlotData(double[][] xyValues, DoubleMinMax xMinMax, DoubleMinMax yMinMax, String seriesKey) {
        super();
        this.xyValues = xyValues;
        this.seriesKey = seriesKey;
        this.xMinMax = xMinMax;
        this.yMinMax = yMinMax;
        this.numberX = xyValues.length;
        this.numberY = xyValues[0].length;
        // initialise fills zMinMax, so it must be created before that call.
        this.zMinMax = new DoubleMinMax();
        initialise();
    }

    private void initialise() {
        double[] xs = new double[numberX*numberY];
        double[] ys = new double[numberX*numberY];
        double[] zs = new double[numberX*numberY];

        double xMin = xMinMax.getMin();
        double xMax = xMinMax.getMax();
        double yMin = yMinMax.getMin();
        double yMax = yMinMax.getMax();
        // A range from 0 to 10 with 5 columns gives a step of 2.5, which places the columns at 0,
        // 2.5, 5, 7.5 and 10.
        double xStep = (xMax - xMin) / (numberX - 1);
        double yStep = (yMax - yMin) / (numberY - 1);
        // These extremes make the first z value replace both bounds.
        double zMin = Double.MAX_VALUE;
        double zMax = -Double.MAX_VALUE;

        int idx = 0;
        // Unlike ContourPlotData, items here run column by column with y fastest, so item i *
        // numberY + j holds column i and row j.
        for(int i=0; i < numberX; i++) {
            double x = xMin + i * xStep;
            for(int j=0; j < numberY; j++) {
                double y = yMin + j * yStep;
                double z = xyValues[i][j];
                xs[idx] = x;
                ys[idx] = y;
                zs[idx] = z;

                zMin = Math.min(zMin, z);
                zMax = Math.max(zMax, z);

                idx++;
            }
        }
        zMinMax.setMinMax(zMin, zMax);
        addSeries(seriesKey, new double[][]{xs, ys, zs});
    }

    public DoubleMinMax getXMinMax() {
        return xMinMax;
    }

    public DoubleMinMax getYMinMax() {
        return yMinMax;
    }

    public DoubleMinMax getZMinMax() { return zMinMax; }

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
}
