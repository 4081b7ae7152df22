package FileIO.sparse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.StreamOutFile;

import com.elsano.qc.utils.StorageType;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel's sparse data file: pairs of an 8-byte record number and a value of the channel's type,
 * big-endian, in record order. Values logged one at a time are written as given. Dense data
 * written as a block keeps only the changes: a value is written where it differs from the one
 * before, preceded by the old value at the record before the change, so both held and
 * interpolated reads give back the dense values; the last record is written on close.
 */
public class SparseStreamOutFile extends StreamOutFile
{
	private static final Logger LOGGER = LoggerFactory.getLogger (SparseStreamOutFile.class);

	private final ChannelInfoRecord channelInfoRecord;
	private final ChannelDataType channelDataType;

	/** Dense blocks: the record number of the next value, and the last value seen. */
	private long nextRecNo = 0;
	private double lastValue;
	private long lastWrittenRecNo = -1;

	public SparseStreamOutFile (ChannelInfoRecord cir, String fileBaseDir, String baseFileName, int fileIndex, int fileNumber)
	{
		super (fileBaseDir, baseFileName, fileIndex, fileNumber);
		this.channelInfoRecord = cir;
		ChannelDataType dataType = cir.getChannelDataType ();
		this.channelDataType = dataType.isUnknown () ? ChannelDataType.makeDouble () : dataType;
		cir.setChannelStorageType (StorageType.SPARSE);
	}

	public ChannelInfoRecord getchannelInfoRecord ()
	{
		return channelInfoRecord;
	}

	/**
	 * Writes the value at the record number.
	 */
	public synchronized void write (long recNo, double value) throws IOException
	{
		ByteBuffer pair = ByteBuffer.allocate (8 + channelDataType.dataSizeBytes ());
		pair.putLong (recNo);
		if (channelDataType.isByte ()) pair.put ((byte) value);
		else if (channelDataType.isShort ()) pair.putShort ((short) value);
		else if (channelDataType.isInt ()) pair.putInt ((int) value);
		else if (channelDataType.isLong ()) pair.putLong ((long) value);
		else if (channelDataType.isFloat ()) pair.putFloat ((float) value);
		else pair.putDouble (value);
		pair.flip ();
		super.write (pair);
		lastWrittenRecNo = recNo;
	}

	/**
	 * Takes a block of dense values of the channel's type, continuing from the previous block.
	 */
	@Override
	public synchronized void write (ByteBuffer buff) throws IOException
	{
		while (buff.remaining () >= channelDataType.dataSizeBytes ())
		{
			double value;
			if (channelDataType.isByte ()) value = buff.get ();
			else if (channelDataType.isShort ()) value = buff.getShort ();
			else if (channelDataType.isInt ()) value = buff.getInt ();
			else if (channelDataType.isLong ()) value = buff.getLong ();
			else if (channelDataType.isFloat ()) value = buff.getFloat ();
			else value = buff.getDouble ();

			long recNo = nextRecNo++;
			if (recNo == 0 || Double.compare (value, lastValue) != 0)
			{
				if (recNo > 0 && lastWrittenRecNo < recNo - 1) write (recNo - 1, lastValue);
				write (recNo, value);
			}
			lastValue = value;
		}
	}

	@Override
	public synchronized void closeRW ()
	{
		if (isOpen && nextRecNo > 0 && lastWrittenRecNo < nextRecNo - 1)
		{
			try
			{
				write (nextRecNo - 1, lastValue);
			} catch (IOException e)
			{
				LOGGER.error ("Error writing the last record of {}", file (), e);
			}
		}
		super.closeRW ();
	}
}
