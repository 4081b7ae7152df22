package valdeTor.dsconverter.sparseconverter;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import valdeTor.dsconverter.DenseToSparseFileConversion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Brings a recording's user channels (data001) to the sparse format: each user channel still
 * stored dense is rewritten as a sparse file of doubles, in place, and its index entry updated.
 */
public class ArchiveSparseConverter
{
	private final File recDir;
	private String errorMsg = "OK";

	public ArchiveSparseConverter (String recDir)
	{
		this.recDir = new File (recDir);
	}

	public String getErrorMsg ()
	{
		return errorMsg;
	}

	/**
	 * True when there was nothing to convert or every dense user channel was converted.
	 */
	public boolean convert ()
	{
		File datFile = new File (recDir, "data001.dat");
		if (!datFile.exists ()) return true;
		RecordingMetaData rmd = new RecordingMetaData (datFile);
		if (!rmd.read ())
		{
			errorMsg = rmd.errorMsg;
			return false;
		}
		boolean changed = false;
		for (ChannelRecord channelRecord : rmd.channelRecords)
		{
			if (!channelRecord.storageType ().isDense () || channelRecord.index >= rmd.fileNames.size ()) continue;
			File denseFile = new File (recDir, rmd.fileName + File.separator + rmd.fileNames.get (channelRecord.index));
			File sparseFile = new File (denseFile.getPath () + ".sparse");
			sparseFile.delete ();
			DenseToSparseFileConversion conversion = new DenseToSparseFileConversion (null, denseFile, sparseFile,
					new ChannelDataType (channelRecord.getDataType ()), ChannelDataType.makeDouble (), true, null,
					rmd.firstRecordNumber);
			if (!conversion.convert ())
			{
				errorMsg = "Error converting " + denseFile.getAbsolutePath ();
				if (changed) rmd.write ();
				return false;
			}
			try
			{
				Files.move (sparseFile.toPath (), denseFile.toPath (), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e)
			{
				errorMsg = "Error replacing " + denseFile.getAbsolutePath () + ": " + e.getMessage ();
				if (changed) rmd.write ();
				return false;
			}
			channelRecord.setDataType (ChannelDataType.makeDouble ().dataTypeString ());
			channelRecord.setToSparseStorageType ();
			changed = true;
		}
		if (changed && !rmd.write ())
		{
			errorMsg = rmd.errorMsg;
			return false;
		}
		return true;
	}
}
