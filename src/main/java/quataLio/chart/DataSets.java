/*
 * Holds an ordered list of DataSet objects, appended by addDataSet() and looked up by index or by
 * name.
 */
package quataLio.chart;

import java.util.ArrayList;
import java.util.List;

public class DataSets
{
    protected List<DataSet> dataSets;

    public DataSets()
    {
        super();

        dataSets = new ArrayList<DataSet>();
    }

    public void addDataSet(DataSet dataSet)
    {
        dataSets.add(dataSet);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..numberDataSets()-1.
     */
    public DataSet getDataSet(int index)
    {
        return dataSets.get(index);
    }

    public int numberDataSets()
    {
        return dataSets.size();
    }

    public boolean isEmpty()
    {
        return dataSets.isEmpty();
    }

    /**
     * The name match ignores case, and the first match in insertion order wins. Returns null if
     * nothing matches, including for a null name, since equalsIgnoreCase(null) is false.
     */
    public DataSet getDataSetFromDataSetName(String dataSetName)
    {
        for (DataSet dataSet : dataSets)
        {
            if (dataSet.dataSetName.equalsIgnoreCase(dataSetName))
                return dataSet;
        }

        return null;
    }

    public boolean isDataSet(String dataSetName)
    {
        for (DataSet dataSet : dataSets)
        {
            if (dataSet.dataSetName.equalsIgnoreCase(dataSetName))
                return true;
        }

        return false;
    }
}
