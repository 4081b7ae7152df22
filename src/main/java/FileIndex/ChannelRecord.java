package FileIndex;

import Channels.ChannelDataType;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;

/**
 * One channel line of a group's .dat index file: the channel's data file index, its names and the
 * type and storage of its values. All fields but the index are kept as the strings in the file.
 */
public class ChannelRecord
{
	public static final String DENSE = "DENSE";
	public static final String SPARSE = "SPARSE";

	public int index;
	private final String group;
	private final String channel;
	private final String units;
	private final String usePrefix;
	private String maxValue;
	private String dataType;
	private String storageType;

	public ChannelRecord (int index, String group, String channel, String units, String usePrefix, String maxValue,
						  String dataType, String storageType)
	{
		this.index = index;
		this.group = group;
		this.channel = channel;
		this.units = units;
		this.usePrefix = usePrefix;
		this.maxValue = maxValue;
		this.dataType = dataType;
		this.storageType = storageType;
	}

	public ChannelRecord (ChannelRecord other)
	{
		this (other.index, other.group, other.channel, other.units, other.usePrefix, other.maxValue, other.dataType,
				other.storageType);
	}

	public String getGroup ()
	{
		return group;
	}

	public String getChannel ()
	{
		return channel;
	}

	public String getUnits ()
	{
		return units;
	}

	public boolean isUsePrefix ()
	{
		return Boolean.parseBoolean (usePrefix);
	}

	public String getMaxValue ()
	{
		return maxValue;
	}

	public void setMaxValue (String maxValue)
	{
		this.maxValue = maxValue;
	}

	public String getDataType ()
	{
		return dataType;
	}

	public void setDataType (String dataType)
	{
		this.dataType = dataType;
	}

	public DataType dataType ()
	{
		return new ChannelDataType (dataType).getDataType ();
	}

	/**
	 * "SPARSE" and "DENSE" are matched ignoring case; anything else is UNKNOWN.
	 */
	public StorageType storageType ()
	{
		if (SPARSE.equalsIgnoreCase (storageType)) return StorageType.SPARSE;
		if (DENSE.equalsIgnoreCase (storageType)) return StorageType.DENSE;
		return StorageType.UNKNOWN;
	}

	public void setToDenseStorageType ()
	{
		storageType = DENSE;
	}

	public void setToSparseStorageType ()
	{
		storageType = SPARSE;
	}

	/**
	 * Decided by the group name alone, as ChannelInfoRecord does.
	 */
	public boolean isDigital ()
	{
		return "Digital".equalsIgnoreCase (group);
	}

	/**
	 * The fields in file order, tab separated.
	 */
	String toLine ()
	{
		return String.join ("\t", String.valueOf (index), group, channel, units, usePrefix, maxValue, dataType, storageType);
	}

	/**
	 * Returns null when the line does not hold the eight fields or the index is not a number.
	 */
	static ChannelRecord fromLine (String line)
	{
		String[] f = line.split ("\t", -1);
		if (f.length != 8) return null;
		try
		{
			return new ChannelRecord (Integer.parseInt (f[0].trim ()), f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
		} catch (NumberFormatException e)
		{
			return null;
		}
	}
}
