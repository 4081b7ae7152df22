/*
 * Binds a chart series to one source buffer of y values and derives the series min/max statistics
 * from that buffer on demand. The constructor creates the first buffer, and setYData can replace
 * it. calcYMinMax then fills the inherited minMax field, either from stats the buffer already
 * holds or by computing them from the buffer's double data.
 */
package chartSeries;

import dataSource.BufferDataStatsFull;
import dataSource.BufferDataStatsMinMax;
import dataSource.buffers.DoubleSourceDataBuffer;
import dataSource.buffers.SourceDataBuffer;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

public class Chart2dSeries_double extends Chart2dSeries {

  private SourceDataBuffer yData;   //the source data for this series
  public double[] mappedData;  //the mapped data for this series


  public Chart2dSeries_double(int capacity, ObjectProperty<Color> color)
  {
    super(color);

    // The same capacity sizes the initial buffer created below.
    this.capacity = capacity;

    setYData(new DoubleSourceDataBuffer(-1, capacity));
  }

  public void setYData(SourceDataBuffer yData)
  {
    this.yData = yData;
    // The cached min/max belonged to the previous buffer, so it is dropped here.
    minMax = null;
  }



  public SourceDataBuffer getYData()
  {
    return yData;
  }


  public void setDataToNull()
  {
    yData.setDataToNull();
  }


  @Override
  public void calcYMinMax()
  {
    /* use the buffer's own stats directly when present and not preset,
       otherwise reuse completed stats or calculate them from the data
     */
    if (yData.bufferDataStats != null && !yData.bufferDataStats.isPreSet)
    {
      // The cast requires the buffer's stats object to be a BufferDataStatsMinMax; any other type
      // throws ClassCastException.
      minMax = (BufferDataStatsMinMax) yData.bufferDataStats;
    }
    else
    {
      if (yData.bufferDataStats == null)
        minMax = new BufferDataStatsMinMax();
      else
        minMax = (BufferDataStatsMinMax) yData.bufferDataStats;


      // Stats already marked complete are kept as they are, so repeated calls do not rescan the
      // data.
      if (minMax.isCalcComplete())
        minMax.setCalcComplete(true);
      else
      {
        // With no data, or at zoom level 0.0, the stats stay cleared and are not marked complete,
        // so the next call tries again.
        minMax.clearStats();

        // Any nonzero zoom above 4, for example 5, passes true to calcStats. Zoom 4, 1 or a
        // negative value passes false.
        if (yData.hasData() && yData.getZoomLevel() != 0.0)
        {
          //check if full detail or not

          if (yData.getZoomLevel() > 4)
            minMax.calcStats(true, yData.getDataDouble(), yData.getValidDataElementLen(), chanelInfoRecord.getSampleTime_nS());
          else
            minMax.calcStats(false, yData.getDataDouble(), yData.getValidDataElementLen(), chanelInfoRecord.getSampleTime_nS());

          minMax.setCalcComplete(true);
        }
      }
    }
  }


  public void setStats(BufferDataStatsFull bufferDataStats)
  {
    seriesStatistics.setStats(bufferDataStats);
  }


  public double getMappedData(int idx)
  {
    // Any failure reading the array, such as a null array or an index of -1 or past the end,
    // yields -1.0. Callers cannot tell this apart from a stored -1.0.
    try
    {
      return mappedData[idx];
    }
    catch (Exception ignored) {}

    return -1.0d;
  }


  public void invalidateDataMap()
  {
    // With no buffer set, nothing happens.
    if (yData != null)
      yData.setDataToChart(null);
  }

  @Override
  public boolean isEmpty()
  {
    // Emptiness is judged only by a negative start record number, not by hasData.
    return yData.getStartRecNumber() < 0;
  }









}
