package FileIO;

import java.io.File;

/**
 * Whole-recording file operations.
 */
public class StreamFile
{
	private StreamFile ()
	{
	}

	/**
	 * Deletes a recording directory and everything in it. The caller has closed its own files; the
	 * deletion runs in the background (see FileDeletionManager).
	 */
	public static void closeAndDeleteFiles (String recordingDir)
	{
		File dir = new File (recordingDir);
		if (dir.exists ()) FileDeletionManager.getInstance ().delete (dir);
	}
}
