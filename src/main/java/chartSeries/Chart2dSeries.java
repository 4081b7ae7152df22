package chartSeries;

import Channels.ChannelInfoRecord;

import dataSource.BufferDataStatsMinMax;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

/**
 * A series drawn on a 2D chart: one channel's values, its colour, its y min/max and the statistics
 * shown for it.
 */
public abstract class Chart2dSeries
{
	/** number of points the series holds */
	public int capacity;
	/** y min/max of the values shown; null until calcYMinMax has run */
	public BufferDataStatsMinMax minMax;
	public ChannelInfoRecord chanelInfoRecord;
	public final SeriesStatistics seriesStatistics = new SeriesStatistics();
	public final ObjectProperty<Color> color;

	protected Chart2dSeries(ObjectProperty<Color> color)
	{
		this.color = color;
	}

	public ObjectProperty<Color> colorProperty()
	{
		return color;
	}

	public abstract void calcYMinMax();

	public abstract boolean isEmpty();
}
