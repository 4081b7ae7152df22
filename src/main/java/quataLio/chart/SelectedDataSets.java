/*
 * Keeps the ordered list of SelectedDataSet entries, with lookup and removal by index, by X/Y
 * dataset name pair or by dataSetID. Name lookups compare both names case-sensitively and act on
 * the first match only. isSame() and isMember() compare entries by dataSetID and ignore order.
 * containsDuplicateDataSet() compares entries by name pair.
 */
package quataLio.chart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectedDataSets
{
    protected List<SelectedDataSet> selectedDataSets;

    public SelectedDataSets()
    {
        super();

        selectedDataSets = new ArrayList<SelectedDataSet>();
    }

    public void addSelectedDataSet(SelectedDataSet selectedDataSet)
    {
        selectedDataSets.add(selectedDataSet);
    }

    public void clear()
    {
        selectedDataSets.clear();
    }

    public int numberDataSets()
    {
        return selectedDataSets.size();
    }

    public boolean isEmpty()
    {
        return selectedDataSets.isEmpty();
    }

    public SelectedDataSet getSelectedDataSetByIndex(int index)
    {
        // An out-of-range index gives null instead of the list's IndexOutOfBoundsException.
        if (index < 0 || index >= selectedDataSets.size())
            return null;

        return selectedDataSets.get(index);
    }

    public SelectedDataSet getSelectedDataSetByName(String xDataSetName, String yDataSetName)
    {
        for (SelectedDataSet selectedDataSet : selectedDataSets)
        {
            if (selectedDataSet.getXDataSet().dataSetName.equals(xDataSetName) && selectedDataSet.getYDataSet().dataSetName.equals(yDataSetName))
                return selectedDataSet;
        }

        return null;
    }

    public void removeSelectedDataSetByName(String xDataSetName, String yDataSetName)
    {
        // An index loop is used so the match can be removed by position. Returning straight after
        // the removal stops the loop over the shifted list, so only the first match is removed.
        for (int i = 0; i < selectedDataSets.size(); i++)
        {
            SelectedDataSet selectedDataSet = selectedDataSets.get(i);

            if (selectedDataSet.getXDataSet().dataSetName.equals(xDataSetName) && selectedDataSet.getYDataSet().dataSetName.equals(yDataSetName))
            {
                selectedDataSets.remove(i);
                return;
            }
        }
    }

    public SelectedDataSet getSelectedDataSetByDataSetID(int dataSetID)
    {
        for (SelectedDataSet selectedDataSet : selectedDataSets)
        {
            if (selectedDataSet.dataSetID == dataSetID)
                return selectedDataSet;
        }

        return null;
    }

    public void removeSelectedDataSetByDataSetID(int dataSetID)
    {
        // Same pattern as the name-based removal: only the first entry with this ID is removed,
        // and an unknown ID leaves the list unchanged.
        for (int i = 0; i < selectedDataSets.size(); i++)
        {
            SelectedDataSet selectedDataSet = selectedDataSets.get(i);

            if (selectedDataSet.dataSetID == dataSetID)
            {
                selectedDataSets.remove(i);
                return;
            }
        }
    }

    // =====================

    public boolean isSame(SelectedDataSets other)
    {
        // Sizes must match first. Then every entry here needs an entry with the same dataSetID in
        // other, e.g. IDs [1, 2] and [2, 1] count as the same.
        if (numberDataSets() != other.numberDataSets())
            return false;

        for (SelectedDataSet selectedDataSet : selectedDataSets)
        {
            if (!other.isMember(selectedDataSet))
                return false;
        }

        return true;
    }

    public boolean isMember(SelectedDataSet selectedDataSet)
    {
        for (SelectedDataSet thisSet : selectedDataSets)
        {
            if (thisSet.isSame(selectedDataSet))
                return true;
        }

        return false;
    }

    public boolean containsDuplicateDataSet()
    {
        Set<String> tempSet = new HashSet<>();

        for (SelectedDataSet thisSet : selectedDataSets)
        {
            // The key is the name pair, so two entries with different dataSetIDs but the same X
            // and Y datasets count as duplicates, e.g. "Time ~ Temp" twice.
            String s = thisSet.getXDataSet().dataSetName + " ~ " + thisSet.getYDataSet().dataSetName;

            if (tempSet.contains(s))
                return true;

            tempSet.add(s);
        }

        return false;
    }

    public void set(SelectedDataSets other)
    {
        // Replaces the contents with other's entries. The list is new but the SelectedDataSet
        // objects in it are shared with other.
        selectedDataSets.clear();
        selectedDataSets.addAll(other.selectedDataSets);
    }
}
