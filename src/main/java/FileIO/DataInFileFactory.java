package FileIO;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.StreamFileIndex;

import FileIO.sparse.SparseStreamInFile;

import java.util.List;

/**
 * Makes the reader of a data file: a sparse reader for a channel stored sparse, a dense one
 * otherwise.
 */
public class DataInFileFactory
{
	private DataInFileFactory ()
	{
	}

	/**
	 * The file is the one of channel i of the set's group. Its storage is the one the group's
	 * metadata gives for the file, or else the channel's.
	 */
	public static DataInFileBase newDataInFile (StreamFileSet fileSet, int i, String fileBaseDir, String fileName, int dt_nS)
	{
		StreamFileIndex streamFileIndex = fileSet.getStreamFileIndex ();
		List<ChannelInfoRecord> cirs = streamFileIndex.header.getDetailsList (streamFileIndex.getGroupId ());
		ChannelInfoRecord cir = i < cirs.size () ? cirs.get (i) : null;

		boolean isSparse;
		ChannelRecord channelRecord = streamFileIndex.getRecordingMetaData ().dataFileNameToChannelRecord (fileName);
		if (channelRecord != null)
		{
			isSparse = channelRecord.storageType ().isSparse ();
		} else
		{
			isSparse = cir != null && cir.getChannelStorageType ().isSparse ();
		}

		if (isSparse && cir != null)
		{
			return new SparseStreamInFile (cir, fileBaseDir, fileName, fileSet.isLive ());
		}
		return new StreamInFile (fileBaseDir, fileName);
	}
}
