package quataLio.chart;

import com.elsano.qc.utils.pairs.DoubleMinMax;

/**
 * A named column of values that can be plotted on an axis of the chart, with its units, the axes it
 * may go on, and the short key (A, B, ...) that combined expressions use for it.
 */
public class DataSet
{
    protected String dataSetName = "";
    /** The expression key of this data set (A, B, ... AA ...); set when combined expressions list the data sets. */
    protected String dataSetNameKey;
    protected String units = "";
    protected DataValues dataValues = new DataValues();
    protected DataSetType dataSetType = DataSetType.Y_AXIS_DATASET;

    public DataSet()
    {
        super();
    }

    public String getDataSetName()
    {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName)
    {
        this.dataSetName = dataSetName;
    }

    public String getUnits()
    {
        return units;
    }

    public void setUnits(String units)
    {
        this.units = units == null ? "" : units;
    }

    public DataValues getDataValues()
    {
        return dataValues;
    }

    public void setDataValues(DataValues dataValues)
    {
        this.dataValues = dataValues;
    }

    public DataSetType getDataSetType()
    {
        return dataSetType;
    }

    public void setDataSetType(DataSetType dataSetType)
    {
        this.dataSetType = dataSetType;
    }

    public DoubleMinMax dataSetMinMax()
    {
        return dataValues.getMinMax();
    }

    public int numberDataValues()
    {
        return dataValues.numberDataValues();
    }
}
