package FileIO;

import Channels.ChannelInfoRecord;

import FileIndex.StreamFileIndex;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of data files, one per channel: the files open for reading and writing, the directory of
 * each, and the stream file index that says what they hold.
 */
public class FileSet
{
	public static final String fileSeparator = File.separator;

	protected List<DataInFileBase> inFiles = new ArrayList<> ();
	protected List<StreamOutFile> outFiles = new ArrayList<> ();
	/** The directory of file i, ending with a separator. */
	protected List<String> fileBaseDir = new ArrayList<> ();
	protected StreamFileIndex streamFileIndex;

	public StreamFileIndex getStreamFileIndex ()
	{
		return streamFileIndex;
	}

	public void setStreamFileIndex (StreamFileIndex streamFileIndex)
	{
		this.streamFileIndex = streamFileIndex;
	}

	public List<DataInFileBase> getInFiles ()
	{
		return inFiles;
	}

	public List<StreamOutFile> getOutFiles ()
	{
		return outFiles;
	}

	public List<String> getFileBaseDir ()
	{
		return fileBaseDir;
	}

	/**
	 * A new buffer of exactly numBytes for one read of file fileIdx: sparse files take its capacity
	 * as the length asked for, and reads of several files run at once.
	 */
	public ByteBuffer fileReadByteBuffer (int fileIdx, int numBytes)
	{
		return ByteBuffer.allocate (numBytes);
	}

	public ByteBuffer fileWriteByteBuffer (int fileIdx, int numBytes)
	{
		return ByteBuffer.allocate (numBytes);
	}

	/**
	 * Bytes per value of channel i of the file group groupId.
	 */
	public int getDataByteLength (int i, int groupId)
	{
		List<ChannelInfoRecord> cirs = streamFileIndex.header.getDetailsList (groupId);
		return cirs.get (i).getChannelDataType ().dataSizeBytes ();
	}
}
