package valdeTor;

import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Checks that a recording can be opened: it has a readable data000 index, every index file reads,
 * and every data file the index files list is there.
 */
public class ArchiveValidation
{
	private final File recDir;
	private final List<String> problems = new ArrayList<> ();

	public ArchiveValidation (String recDir)
	{
		this.recDir = new File (recDir);
	}

	public boolean validate ()
	{
		problems.clear ();
		QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir (recDir);
		if (!qpsIndexFiles.isData000IndexFile ()) problems.add ("The index file data000.dat is missing.");

		File[] idxFiles = qpsIndexFiles.recDirIndexFiles ();
		if (idxFiles == null) idxFiles = new File[0];
		for (File idxFile : idxFiles)
		{
			RecordingMetaData rmd = new RecordingMetaData (idxFile);
			if (!rmd.read ())
			{
				problems.add ("The index file " + idxFile.getName () + " cannot be read.");
				continue;
			}
			for (String fileName : rmd.fileNames)
			{
				File dataFile = new File (recDir, rmd.fileName + File.separator + fileName);
				if (!dataFile.exists ()) problems.add ("The data file " + rmd.fileName + File.separator + fileName + " is missing.");
			}
		}
		return problems.isEmpty ();
	}

	/**
	 * Tells the user what is wrong and asks whether to open the recording anyway; true for yes.
	 */
	public boolean showAndWaitAlert ()
	{
		Alert alert = new Alert (Alert.AlertType.CONFIRMATION);
		alert.setHeaderText ("Invalid Recording");
		alert.setContentText ("The recording " + recDir.getName () + " has problems:\n\n" + String.join ("\n", problems)
				+ "\n\nOpen it anyway?");
		alert.getButtonTypes ().setAll (ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> selection = alert.showAndWait ();
		return selection.isPresent () && selection.get () == ButtonType.YES;
	}
}
