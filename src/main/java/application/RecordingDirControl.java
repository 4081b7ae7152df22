package application;

import application.userMessages.UserMessageDialog;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import properties.ConfigManager;

/**
 * The recording folder of the view in use. For a device view it is the root new recordings are
 * written under: the user is warned at once when recordings can't be written there. For an opened
 * recording it is the recording's own folder: it becomes the user's previous folder, where File,
 * Open starts and from which a restart reopens the recording.
 */
public class RecordingDirControl {

    private static final Logger LOGGER = LogManager.getLogger();

    private static RecordingDirControl instance;

    private RecordingDirControl() {
    }

    public static synchronized RecordingDirControl getInstance() {
        if (instance == null) {
            instance = new RecordingDirControl();
        }
        return instance;
    }

    /**
     * @param recordingDir      the folder
     * @param isRecordingsRoot  true for the root a live device records under, false for an opened
     *                          recording's folder
     */
    public void setRecordingDir(String recordingDir, boolean isRecordingsRoot) {
        if (recordingDir == null || recordingDir.isEmpty()) {
            return;
        }
        File dir = new File(recordingDir);
        if (isRecordingsRoot) {
            if ((!dir.isDirectory() && !dir.mkdirs()) || !Files.isWritable(dir.toPath())) {
                LOGGER.error("Recordings can't be written to {}", dir);
                UserMessageDialog.showWarning("Recording Folder", "Recordings can't be written to " + dir + ".");
            }
        } else {
            ConfigManager.getInstance().getUserConfigManager().setPreviousUserDirectory(dir.getPath());
        }
    }
}
