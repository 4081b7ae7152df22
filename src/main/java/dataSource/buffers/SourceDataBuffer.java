package dataSource.buffers;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import dataSource.BufferDataStats;

import java.util.Arrays;

/**
 * The values of one channel over a run of records, with the presentation details the chart needs
 * (zoom, stripe layout, time per record). Values are held as doubles whatever the channel's stored
 * type; the typed getters and setters convert, mapping each type's no-value marker to and from the
 * double no-value marker.
 */
public abstract class SourceDataBuffer
{
	protected double[] data;
	private int numberElements;
	private int validDataElementLen;

	private ChannelInfoRecord chanelDefinition;
	private long startRecNumber;
	private long endRecNumber = -1;
	private long diskReadByteCount;

	private double zoomLevel = 1.0;
	private long minDisplayTimeNanos;
	private long maxDisplayTimeNanos;
	private boolean allowStretchToFill;
	private long calculatedEnd = -1;
	private long timePerCount_nS;
	private boolean multiRate;
	private double[] dataToChart;

	public BufferDataStats bufferDataStats;
	/** output values per pixel stripe (4 for min/max reduced data) */
	public int pixelStripeLength = 1;
	/** records folded into one pixel stripe */
	public double dataPerPixelStripe = 1;
	/** the buffer's position in its list, used by parallel reductions */
	public int tag;

	protected SourceDataBuffer(long startRecNumber, int numberElements)
	{
		this.startRecNumber = startRecNumber;
		this.numberElements = Math.max(0, numberElements);
		this.validDataElementLen = this.numberElements;
		this.data = new double[this.numberElements];
	}

	/*============================================================
	 * data
	 */
	public boolean hasData()
	{
		return data != null && validDataElementLen > 0;
	}

	public void setDataToNull()
	{
		data = null;
		validDataElementLen = 0;
	}

	public double[] getDataDouble()
	{
		return data;
	}

	private void ensureCapacity(int required)
	{
		if (data == null)
		{
			data = new double[Math.max(required, numberElements)];
		}
		else if (data.length < required)
		{
			data = Arrays.copyOf(data, required);
		}
		if (required > numberElements)
		{
			numberElements = required;
		}
	}

	public void setData(double[] src, int dstOffset, int len)
	{
		ensureCapacity(dstOffset + len);
		System.arraycopy(src, 0, data, dstOffset, len);
	}

	public void setData(float[] src, int dstOffset, int len)
	{
		ensureCapacity(dstOffset + len);
		for (int i = 0; i < len; i++)
			data[dstOffset + i] = ChannelDataType.isNoValueAvailable(src[i]) ? ChannelDataType.doubleNoValueAvailable() : src[i];
	}

	public void setData(long[] src, int dstOffset, int len)
	{
		ensureCapacity(dstOffset + len);
		for (int i = 0; i < len; i++)
			data[dstOffset + i] = ChannelDataType.isNoValueAvailable(src[i]) ? ChannelDataType.doubleNoValueAvailable() : src[i];
	}

	public void setData(int[] src, int dstOffset, int len)
	{
		ensureCapacity(dstOffset + len);
		for (int i = 0; i < len; i++)
			data[dstOffset + i] = ChannelDataType.isNoValueAvailable(src[i]) ? ChannelDataType.doubleNoValueAvailable() : src[i];
	}

	public void setData(short[] src, int dstOffset, int len)
	{
		ensureCapacity(dstOffset + len);
		for (int i = 0; i < len; i++)
			data[dstOffset + i] = ChannelDataType.isNoValueAvailable(src[i]) ? ChannelDataType.doubleNoValueAvailable() : src[i];
	}

	public void setData(byte[] src, int dstOffset, int len)
	{
		ensureCapacity(dstOffset + len);
		for (int i = 0; i < len; i++)
			data[dstOffset + i] = ChannelDataType.isNoValueAvailable(src[i]) ? ChannelDataType.doubleNoValueAvailable() : src[i];
	}

	private boolean isNAV(double d)
	{
		return Double.isNaN(d) || ChannelDataType.isNoValueAvailable(d);
	}

	// The typed getters return a new array of getNumberElements() entries; entries past the valid
	// length are zero.
	public float[] getDataFloat()
	{
		float[] out = new float[numberElements];
		for (int i = 0; i < validLen(); i++)
			out[i] = isNAV(data[i]) ? ChannelDataType.floatNoValueAvailable() : (float) data[i];
		return out;
	}

	public long[] getDataLong()
	{
		long[] out = new long[numberElements];
		for (int i = 0; i < validLen(); i++)
			out[i] = isNAV(data[i]) ? ChannelDataType.longNoValueAvailable() : Math.round(data[i]);
		return out;
	}

	public int[] getDataInt()
	{
		int[] out = new int[numberElements];
		for (int i = 0; i < validLen(); i++)
			out[i] = isNAV(data[i]) ? ChannelDataType.intNoValueAvailable() : (int) Math.round(data[i]);
		return out;
	}

	public short[] getDataShort()
	{
		short[] out = new short[numberElements];
		for (int i = 0; i < validLen(); i++)
			out[i] = isNAV(data[i]) ? ChannelDataType.shortNoValueAvailable() : (short) Math.round(data[i]);
		return out;
	}

	public byte[] getDataByte()
	{
		byte[] out = new byte[numberElements];
		for (int i = 0; i < validLen(); i++)
			out[i] = isNAV(data[i]) ? ChannelDataType.byteNoValueAvailable() : (byte) Math.round(data[i]);
		return out;
	}

	private int validLen()
	{
		if (data == null) return 0;
		return Math.min(validDataElementLen, Math.min(data.length, numberElements));
	}

	/*============================================================
	 * sizes and record range
	 */
	public int getNumberElements()
	{
		return numberElements;
	}

	public int getValidDataElementLen()
	{
		return validDataElementLen;
	}

	public void setValidDataElementLen(int validDataElementLen)
	{
		this.validDataElementLen = validDataElementLen;
	}

	public long getStartRecNumber()
	{
		return startRecNumber;
	}

	public void setStartRecNumber(long startRecNumber)
	{
		this.startRecNumber = startRecNumber;
	}

	public long getEndRecNumber()
	{
		return endRecNumber;
	}

	public void setEndRecNumber(long endRecNumber)
	{
		this.endRecNumber = endRecNumber;
	}

	public long getDiskReadByteCount()
	{
		return diskReadByteCount;
	}

	public void setDiskReadByteCount(long diskReadByteCount)
	{
		this.diskReadByteCount = diskReadByteCount;
	}

	public ChannelInfoRecord getChanelDefinition()
	{
		return chanelDefinition;
	}

	public void setChanelDefinition(ChannelInfoRecord chanelDefinition)
	{
		this.chanelDefinition = chanelDefinition;
	}

	/*============================================================
	 * presentation
	 */
	public double getZoomLevel()
	{
		return zoomLevel;
	}

	public void setZoomLevel(double zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	public long getMinDisplayTimeNanos()
	{
		return minDisplayTimeNanos;
	}

	public void setMinDisplayTimeNanos(long minDisplayTimeNanos)
	{
		this.minDisplayTimeNanos = minDisplayTimeNanos;
	}

	public long getMaxDisplayTimeNanos()
	{
		return maxDisplayTimeNanos;
	}

	public void setMaxDisplayTimeNanos(long maxDisplayTimeNanos)
	{
		this.maxDisplayTimeNanos = maxDisplayTimeNanos;
	}

	public boolean isAllowStretchToFill()
	{
		return allowStretchToFill;
	}

	public void setAllowStretchToFill(boolean allowStretchToFill)
	{
		this.allowStretchToFill = allowStretchToFill;
	}

	public long getCalculatedEnd()
	{
		return calculatedEnd;
	}

	public void setCalculatedEnd(long calculatedEnd)
	{
		this.calculatedEnd = calculatedEnd;
	}

	public long getTimePerCount_nS()
	{
		return timePerCount_nS;
	}

	public void setTimePerCount_nS(long timePerCount_nS)
	{
		this.timePerCount_nS = timePerCount_nS;
	}

	public void setTimePerCount_uS(long timePerCount_uS)
	{
		this.timePerCount_nS = timePerCount_uS * 1000L;
	}

	public boolean isMultiRate()
	{
		return multiRate;
	}

	public void setMultiRate(boolean multiRate)
	{
		this.multiRate = multiRate;
	}

	/** chart coordinates mapped from the data; null when they must be mapped again */
	public double[] getDataToChart()
	{
		return dataToChart;
	}

	public void setDataToChart(double[] dataToChart)
	{
		this.dataToChart = dataToChart;
	}
}
