package dataSource;

import Channels.ChannelDataType;

import com.elsano.qc.utils.pairs.DoubleMinMax;

/**
 * The data storage version in use: the version new recordings are written in (CURRENT) or, once a
 * recording has been opened, that recording's version. 1.0 stores every channel as dense doubles;
 * 2.0 dense typed values; 2.1 every channel sparse; 2.2 user channels and, by preference, digital
 * channels sparse.
 */
public class DataFormatVersion
{
	private static final String CURRENT = "2.2";
	private static final String MIN_ACCEPTABLE = "2.0";
	private static final String MAX_ACCEPTABLE = "2.2";

	private String dataStorageVersionString = CURRENT;

	/**
	 * Back to the version new recordings are written in.
	 */
	public synchronized void initialise ()
	{
		dataStorageVersionString = CURRENT;
	}

	public synchronized double getDataStorageVersion ()
	{
		return Double.parseDouble (dataStorageVersionString);
	}

	public synchronized String getDataStorageVersionString ()
	{
		return dataStorageVersionString;
	}

	public String getMaxAcceptableDataStorageVersionString ()
	{
		return MAX_ACCEPTABLE;
	}

	/**
	 * Takes a recording's dsVersion; false, leaving the version held unchanged, when it is missing
	 * or not a number.
	 */
	public synchronized boolean setDataStorageVersion (String dsVersion)
	{
		if (dsVersion == null) return false;
		try
		{
			Double.parseDouble (dsVersion.trim ());
		} catch (NumberFormatException e)
		{
			return false;
		}
		dataStorageVersionString = dsVersion.trim ();
		return true;
	}

	/**
	 * True for the versions this program reads: 2.0 up to the maximum acceptable one.
	 */
	public synchronized boolean isValidDataStorageVersion ()
	{
		double version = getDataStorageVersion ();
		return version >= Double.parseDouble (MIN_ACCEPTABLE) && version <= Double.parseDouble (MAX_ACCEPTABLE);
	}

	/**
	 * The type a device channel is stored in: doubles for version 1, bytes for digital channels
	 * otherwise, doubles for the rest.
	 */
	public ChannelDataType dataTypeFromGroup (String group)
	{
		if (getDataStorageVersion () < 2.0) return ChannelDataType.makeDouble ();
		if ("Digital".equalsIgnoreCase (group)) return ChannelDataType.makeByte ();
		return ChannelDataType.makeDouble ();
	}

	/**
	 * The smaller float type when both limits lie within its range, double otherwise.
	 */
	public static ChannelDataType dataTypeFromMinMaxValues (DoubleMinMax minMax)
	{
		double largest = Math.max (Math.abs (minMax.getMin ()), Math.abs (minMax.getMax ()));
		if (largest <= Float.MAX_VALUE) return ChannelDataType.makeFloat ();
		return ChannelDataType.makeDouble ();
	}
}
