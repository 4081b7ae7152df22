/*
 * Turns the rows of the statistics table into chart data and opens a chart window sized from the
 * parent stage. buildChart walks every row map and looks up the table column for each stats key
 * through the controller. Region label keys and deselected columns are skipped. Each remaining key
 * gets one DataSet the first time it is seen, and every row then appends that cell's value to it.
 * Region time keys become x-axis data sets and all others y-axis, and region cells are converted
 * from a record number to a time before being stored.
 */
package quataLio;

import quataLio.chart.Chart;
import quataLio.chart.DataSet;
import quataLio.chart.DataSetType;
import quataLio.chart.DataSets;
import quataLio.chart.DataValues;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import properties.ChannelPropertyRecord;

public class StatsChart
{
    private final StatsGridController statsGridController;

    public StatsChart(StatsGridController statsGridController)
    {
        this.statsGridController = statsGridController;
    }

    // Build a Chart
    public Chart buildChart()
    {
        DataSets dataSets = new DataSets();

        // For every column in the table view create a DataSet including values from each row
        TableView<Map<String, CellDataBase>> tvMainGrid = statsGridController.getTableViewMainGrid();
        // Iterates the table's own item list through a synchronized wrapper, so rows are read as
        // the table currently holds them.
        List<Map<String, CellDataBase>> csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems());

        for(Map<String, CellDataBase> map : csvCopyItemList)
        {
            for(Map.Entry<String, CellDataBase> entry : map.entrySet())
            {
                String statsKey = entry.getKey();
                CellDataBase cellDataBase = entry.getValue();

                // The column key is everything before the last colon, e.g. "grp:ch:mean" gives
                // "grp:ch"; a key with no colon gives "".
                String grpChKey = statsKeyToGroupChannelKey(statsKey);
                StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tableColumn = statsGridController.statsColumnFromStatsKey(grpChKey);

                boolean toBeIncluded = true;
                // Region label text is never plotted, whatever the column selection.
                if(statsKey.equalsIgnoreCase("region") || statsKey.equalsIgnoreCase("region:text"))
                    toBeIncluded = false;
                // A key with no matching column is still included; only a column that exists and
                // is deselected excludes it.
                if(tableColumn != null)
                {
                    if(tableColumn.isSelected() == false)
                        toBeIncluded = false;
                }

                if(toBeIncluded)
                {
                    // Data sets are looked up by stats key, so the first row creates each one and
                    // later rows append to it in row order.
                    DataSet dataSet = dataSets.getDataSetFromDataSetName(statsKey);
                    if(dataSet == null)
                    {
                        // Not exist so need to create it
                        dataSet = new DataSet();

                        dataSet.setDataSetName(statsKey);

                        if(tableColumn != null)
                        {
                            ChannelPropertyRecord channelPropertyRecord = tableColumn.getChannelPropertyRecord();
                            // Units come from the column's channel properties; keys without a
                            // column fall to the fixed region units.
                            String units = channelPropertyRecord.getDefaultUnitsStr();
                            dataSet.setUnits(units);
                        }
                        else
                            dataSet.setUnits("nS");               // Region

                        DataValues dataValues = new DataValues();
                        dataSet.setDataValues(dataValues);

                        // Only region duration, start and end become x-axis data; everything else
                        // is plotted against them on y.
                        boolean isStatsKeyRegionTime = isStatsKeyRegionTime(statsKey);
                        if(isStatsKeyRegionTime)
                            dataSet.setDataSetType(DataSetType.X_AXIS_DATASET);
                        else
                            dataSet.setDataSetType(DataSetType.Y_AXIS_DATASET);

                        dataSets.addDataSet(dataSet);
                    }

                    // Cells of any other type contribute 0 rather than being skipped, which keeps
                    // value counts equal across rows.
                    double value = 0;
                    if(cellDataBase instanceof ValueCellData)
                        value = cellDataBase.getValue();
                    else
                    if(cellDataBase instanceof RegionCellData)
                    {
                        // A region cell's value is a record number; it is truncated to long and
                        // converted to a time value.
                        long recNum = (long) cellDataBase.getValue();
                        value = ((RegionCellData)cellDataBase).getRecNoAsTimeLong(recNum);
                    }

                    dataSet.getDataValues().addDataValue(value);
                }
            }
        }

        Stage parentStage = statsGridController.getParentStage();

        String title = "Statistics Chart";
        double initialH = parentStage.getHeight();
        // Width is height times the golden ratio, about 1.618, e.g. a 600-high parent gives about
        // 971 wide.
        double initialW = initialH * ((1.0 + Math.sqrt(5.0)) / 2.0);
        Chart chart = new Chart(parentStage, title, initialW, initialH);
        // setDataSets also triggers a redraw of the chart.
        chart.setDataSets(dataSets);

        return chart;
    }

    /**
     * Returns the part of the key before its last colon, or "" when there is no colon.
     */
    private String statsKeyToGroupChannelKey(String statsKey)
    {
        int lastIndex = statsKey.lastIndexOf(":");
        if(lastIndex == -1)
            return "";

        return statsKey.substring(0, lastIndex);
    }


    /**
     * Case-insensitive, e.g. "Region:Start" and "region:duration" give true, "region:text" and
     * "region" give false.
     */
    private boolean isStatsKeyRegionTime(String statsKey)
    {
        int lastIndex = statsKey.lastIndexOf(":");
        if(lastIndex == -1)
            return false;

        String pre = statsKey.substring(0, lastIndex);
        String post = statsKey.substring(lastIndex + 1);

        return pre.equalsIgnoreCase("region") &&
               (post.equalsIgnoreCase("duration") || post.equalsIgnoreCase("start") || post.equalsIgnoreCase("end"));
    }
}
