/*
 * Stores a list of double values together with a running min/max pair. DoubleMinMax.updateMinMax()
 * refreshes that pair for each value added through the list constructor, addDataValue() or
 * setDataValues().
 */
package quataLio.chart;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.util.ArrayList;
import java.util.List;

public class DataValues
{
    protected List<Double> dataValues;
    protected DoubleMinMax minMax;

    public DataValues()
    {
        super();

        dataValues = new ArrayList<Double>();
        // The starting pair sets min to the largest double and max to the most negative one; for
        // an empty list the pair keeps these values.
        minMax = new DoubleMinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
    }

    public DataValues(List<Double> dataValues)
    {
        super();

        // The given list is kept, not copied, so later changes the caller makes through it don't
        // update minMax.
        this.dataValues = dataValues;
        minMax = new DoubleMinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

        for (Double dataValue : dataValues)
            minMax.updateMinMax(dataValue);
    }

    public void addDataValue(double value)
    {
        dataValues.add(value);
        minMax.updateMinMax(value);
    }

    public void addDataValues(double ... values)
    {
        for (double value : values)
            addDataValue(value);
    }

    public int numberDataValues()
    {
        return dataValues.size();
    }

    public List<Double> getDataValues()
    {
        // Returns the live list; edits made through it bypass minMax.
        return dataValues;
    }

    public double dataValue(int index)
    {
        return dataValues.get(index);
    }

    public void setDataValues(List<Double> dataValues)
    {
        this.dataValues = dataValues;
        minMax = new DoubleMinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

        for (Double dataValue : dataValues)
            minMax.updateMinMax(dataValue);
    }

    public DoubleMinMax getMinMax()
    {
        return minMax;
    }
}
