/*
 * Abstract pairing of an X dataset with Y data plus its display attributes, identified by
 * dataSetID. The name, units and value accessors here delegate to the subclass's getXDataSet() and
 * getYDataSet(). Subclasses supply yDataValue().
 */
package quataLio.chart;

public abstract class SelectedDataSet
{
    protected int dataSetID;
    protected SelectedDataSetAttributes selectedDataSetAttributes;

    public SelectedDataSet(int dataSetID)
    {
        super();

        this.dataSetID = dataSetID;

        selectedDataSetAttributes = new SelectedDataSetAttributes();
    }

    public String xDataSetName()
    {
        return getXDataSet().dataSetName;
    }

    public String yDataSetName()
    {
        return getYDataSet().dataSetName;
    }

    public String yDataSetUnits()
    {
        return getYDataSet().getUnits();
    }

    public int numberDataValues()
    {
        return getXDataSet().getDataValues().numberDataValues(); // getYDataSet can have < number of data values than getXDataSet!!
    }

    public double xDataValue(int index)
    {
        return getXDataSet().getDataValues().dataValue(index);
    }

    public abstract double yDataValue(int index);

    public abstract DataSet getXDataSet();

    public abstract void setXDataSet(DataSet xDataSet);

    public abstract DataSet getYDataSet();

    public abstract void setYDataSet(DataSet yDataSet);

    public abstract DataSet getYDataSet(int datasetIndex);

    public abstract void setYDataSet(DataSet yDataSet, int datasetIndex);

    // =================================

    public boolean isSame(SelectedDataSet other)
    {
        // Identity is the dataSetID alone, so two instances with the same ID but different
        // datasets count as the same.
        return dataSetID == other.dataSetID;
    }
}
