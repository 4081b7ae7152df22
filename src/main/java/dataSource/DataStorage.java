package dataSource;

import application.ChartWindowController;
import application.QPSIndexFiles;

import java.io.File;

/**
 * Holds the data storage version in use (see DataFormatVersion).
 */
public class DataStorage
{
	private static final DataStorage instance = new DataStorage ();

	private final DataFormatVersion dataFormatVersion = new DataFormatVersion ();

	private DataStorage ()
	{
	}

	public static DataStorage getInstance ()
	{
		return instance;
	}

	public DataFormatVersion getDataFormatVersion ()
	{
		return dataFormatVersion;
	}

	/**
	 * The file group of the recording's user (data001) channels: it follows the device groups, so it
	 * is the number of data directories other than data001.
	 */
	public int userDataGroupId (File recDir)
	{
		File[] dataDirs = QPSIndexFiles.fromRecDir (recDir).recDirDataDirs ();
		if (dataDirs == null) return 0;
		int groupId = 0;
		for (File dataDir : dataDirs)
		{
			if (!dataDir.getName ().equalsIgnoreCase ("data001")) groupId++;
		}
		return groupId;
	}

	/**
	 * A stream that starts writing a new recording does so in the current version, whatever the
	 * version of a recording opened before.
	 */
	public void registerStreamStateEvents (ChartWindowController chartWindowController)
	{
		StreamSource streamSource = chartWindowController.getStreamSource ();
		if (streamSource == null) return;
		streamSource.getStreamStateProperty ().addListener ((observable, oldState, newState) ->
		{
			if (newState == StreamStates.WAITHEADER) dataFormatVersion.initialise ();
		});
	}
}
