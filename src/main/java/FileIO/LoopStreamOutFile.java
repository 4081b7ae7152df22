package FileIO;

import Channels.ChannelInfoRecord;

import dataSource.LoopRecordingManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A dense data file for loop recording: it holds the last loop's worth of records only, as a ring.
 * Record k is at (k mod loopRecords) times the value size; LoopRecordingManager.save puts a saved
 * copy back in record order.
 */
public class LoopStreamOutFile extends StreamOutFile
{
	private final ChannelInfoRecord channelInfoRecord;
	private final long loopBytes;
	private long writePos = 0;

	public LoopStreamOutFile (ChannelInfoRecord cir, String fileBaseDir, String baseFileName, int fileIndex, int fileNumber, int dt_nS)
	{
		super (fileBaseDir, baseFileName, fileIndex, fileNumber);
		this.channelInfoRecord = cir;
		long loopRecords = LoopRecordingManager.getInstance ().loopRecords (dt_nS);
		this.loopBytes = loopRecords * cir.getChannelDataType ().dataSizeBytes ();
	}

	public ChannelInfoRecord getchannelInfoRecord ()
	{
		return channelInfoRecord;
	}

	@Override
	public synchronized void write (ByteBuffer buff) throws IOException
	{
		while (buff.hasRemaining ())
		{
			int chunk = (int) Math.min (buff.remaining (), loopBytes - writePos);
			ByteBuffer part = buff.slice (buff.position (), chunk);
			fileChannel.write (part, writePos);
			buff.position (buff.position () + chunk);
			writePos = (writePos + chunk) % loopBytes;
		}
	}
}
