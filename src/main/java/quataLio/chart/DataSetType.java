/*
 * Marks whether a dataset feeds the X axis, the Y axis or both. Each constant carries an int code,
 * and each is...() test compares this constant's code with the matching constant's code.
 */
package quataLio.chart;

public enum DataSetType
{
    X_AXIS_DATASET(0),
    Y_AXIS_DATASET(1),
    XY_AXES_DATASET(2);

    final int axisDataType;

    DataSetType(int axisDataType) {
        this.axisDataType = axisDataType;
    }

    public boolean isXAxisDataSet()
    {
        return axisDataType == X_AXIS_DATASET.axisDataType;
    }

    public boolean isYAxisDataSet()
    {
        return axisDataType == Y_AXIS_DATASET.axisDataType;
    }

    public boolean isXYAxesDataSet()
    {
        return axisDataType == XY_AXES_DATASET.axisDataType;
    }
}
