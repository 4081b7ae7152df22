package valdeTor.dsconverter;

import com.elsano.qc.utils.DataType;

/**
 * Sizes shared by the file conversions. A sparse pair is an 8-byte record number and a value.
 */
public class FileConversion
{
	/** Pairs read per buffer. */
	protected static final int PAIRS_PER_BUFFER = 1024;

	protected int pairSizeBytes (DataType dataType)
	{
		return 8 + dataType.dataSizeBytes ();
	}

	/**
	 * A whole number of pairs, so a read never splits one.
	 */
	protected int bufferSizeBytes (DataType dataType)
	{
		return PAIRS_PER_BUFFER * pairSizeBytes (dataType);
	}
}
