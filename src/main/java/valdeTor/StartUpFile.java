/*
 * Applies pending start-up work to a recording directory through a startUp.properties file kept in
 * it. Callers record work with saveChannelsToDelete or saveDataDirToReplace, each of which writes
 * the whole in-memory Properties to the file. load later reads the file, deletes the listed
 * channels, then swaps the data directory contents. It removes each step's keys and rewrites the
 * file as soon as that step succeeds, and deletes the file once no keys remain. The contains
 * methods read only the in-memory Properties and also require the file to exist.
 */
package valdeTor;

import Channels.ChannelInfoRecord;

import valdeTor.edit.ChannelsDeletor;

import com.google.common.collect.Lists;
import com.elsano.qc.utils.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class StartUpFile {
  private final File recDir;
  /**
   * In-memory copy of the start-up keys, shared by every save and load; it starts empty and is
   * filled only by load or the save methods.
   */
  private final Properties properties;
  private final File propertiesFile;

  public StartUpFile (File recDir) {
    this.recDir = recDir;
    properties = new Properties();
    propertiesFile = new File(recDir.getAbsolutePath() + File.separator + "startUp.properties");
  }

  public StartUpFile (String recDir) {
    this(new File(recDir));
  }

  public boolean isStartUpFilePresent() {
    return propertiesFile.exists();
  }

  /**
   * Both conditions are needed: a key set in memory counts only once the file exists, and a file
   * on disk counts only after load has read it.
   */
  public boolean containsChannelsToDelete() {
    if (!isStartUpFilePresent()) {
      return false;
    }
    String channelsToDelete = properties.getProperty("channelsToDelete");
    if (channelsToDelete == null) {
      return false;
    }
    return true;
  }

  public boolean saveChannelsToDelete(List<ChannelInfoRecord> selectedChannels) {
    String value = "";
    for(int i=0; i<selectedChannels.size(); i++) {
      ChannelInfoRecord selectedChannel = selectedChannels.get(i);
      String group = selectedChannel.getGroup();
      String channel = selectedChannel.getChannel();
      // Each record becomes group:channel, joined by commas with none after the last; groups A and
      // B with channels x and y give A:x,B:y.
      value += group + ":" + channel;
      if (i != selectedChannels.size()-1) {
        value += ",";
      }
    }

    properties.setProperty("channelsToDelete", value);
    try {
      // Writes every key currently held, so keys saved earlier or read by load are kept alongside
      // the new one; any IOException from opening or storing gives false.
      FileWriter fw = new FileWriter(propertiesFile);
      properties.store(fw, null);
      fw.close();
      return true;
    } catch (IOException exception) {
      return false;
    }
  }

  public boolean containsDataDirToReplace() {
    if (!isStartUpFilePresent()) {
      return false;
    }
    String dataDirToReplace = properties.getProperty("dataDirToReplace");
    if (dataDirToReplace == null) {
      return false;
    }
    return true;
  }

  public boolean saveDataDirToReplace(String dataDirToReplace,
      String dataDirReplacement) {
    // Both names are directory names relative to recDir; replaceDataDir needs both keys and does
    // nothing while either is missing.
    properties.setProperty("dataDirToReplace", dataDirToReplace);
    properties.setProperty("dataDirReplacement", dataDirReplacement);
    try {
      FileWriter fw = new FileWriter(propertiesFile);
      properties.store(fw, null);
      fw.close();
      return true;
    } catch (IOException exception) {
      return false;
    }
  }

  public boolean load() {
    // Returns true unless an error occurred.
    if (!isStartUpFilePresent()) {
      // No file means no pending work, which counts as success.
      return true;
    }
    try {
      FileInputStream fis = new FileInputStream(propertiesFile);
      properties.load(fis);
      fis.close();
    } catch (IOException exception) {
      return false;
    }

    // Channel deletion runs before the data directory swap; a failure in either returns false at
    // once, leaving the unfinished step's keys in the file for the next load.
    if (containsChannelsToDelete()) {
      boolean deleteOK = deleteChannels();
      if (!deleteOK) {
        return false;
      }
    }

    if (containsDataDirToReplace()) {
      boolean replaceOK = replaceDataDir();
      if (!replaceOK) {
        return false;
      }
    }

    // Both steps remove their keys only on success, so the file is deleted only when every pending
    // task has finished and no other keys are left.
    if (properties.isEmpty()) {
      // Delete the properties file;
      try {
        // Open and close the file before deleting it.
        FileInputStream f = new FileInputStream(propertiesFile);
        f.close();
        FileUtils.forceDelete(propertiesFile);
      } catch (IOException exception) {
        return false;
      }
    }
    return true;
  }

  private boolean deleteChannels() {
    String channelsToDelete = properties.getProperty("channelsToDelete");
    if (channelsToDelete == null) {
      return true;
    }
    List<ChannelInfoRecord> selectedChannels = new ArrayList<>();
    // Splits on commas, then on the first colon of each token, so a channel name may contain
    // colons but a group name may not; A:x,B:y:z yields group B with channel y:z.
    String[] tokens = channelsToDelete.split(",");
    for(String token:tokens) {
      int colonIndex = token.indexOf(":");
      String group = token.substring(0, colonIndex);
      String channel = token.substring(colonIndex+1);
      ChannelInfoRecord selectedChannel = new ChannelInfoRecord();
      selectedChannel.setGroup(group);
      selectedChannel.setChannel(channel);
      selectedChannels.add(selectedChannel);
    }
    ChannelsDeletor channelsDeletor = new ChannelsDeletor(recDir, selectedChannels);
    boolean deleteOK = channelsDeletor.delete();
    if (!deleteOK) {
      return false;
    }
    // The key is removed and the file rewritten only after ChannelsDeletor reports success, so a
    // failed deletion is retried on the next load.
    Object keyRemoved = properties.remove("channelsToDelete");
    if (keyRemoved == null) {
      return false;
    }
    try {
      FileWriter fw = new FileWriter(propertiesFile);
      properties.store(fw, null);
      fw.close();
      return true;
    } catch (IOException exception) {
      return false;
    }
  }

  private boolean replaceDataDir() {
    String dataDirToReplace = properties.getProperty("dataDirToReplace");
    String dataDirReplacement = properties.getProperty("dataDirReplacement");
    if (dataDirToReplace == null || dataDirReplacement == null) {
      return true;
    }
    File currentDataDir = new File(recDir + File.separator + dataDirToReplace);
    File replacementDataDir = new File(recDir + File.separator + dataDirReplacement);
    // When either directory is missing this returns true without removing the keys, so the file
    // keeps them and load tries again next time.
    if (!currentDataDir.exists() || !replacementDataDir.exists()) {
      return true;
    }

    // Delete all existing files from the current datadir.
    try {
      // cleanDirectory empties currentDataDir but keeps the directory itself, so the copied files
      // land in the same place.
      FileUtils.cleanDirectory(currentDataDir);
    } catch (IOException exception) {
      return false;
    }

    // Copy all files from the replacement data dir to the current
    // datadir.
    File[] replacementDataFiles = replacementDataDir.listFiles();
    if (replacementDataFiles == null) {
      return false;
    }
    List<File> replacementDataFilesList = Lists.newArrayList(replacementDataFiles);
    FileUtilities.copyFiles(replacementDataFilesList, currentDataDir);

    // Remove the dataDirToReplace and dataDirReplacement
    // properties.
    Object keyRemoved = properties.remove("dataDirToReplace");
    if (keyRemoved == null) {
      return false;
    }
    keyRemoved = properties.remove("dataDirReplacement");
    if (keyRemoved == null) {
      return false;
    }
    try {
      FileWriter fw = new FileWriter(propertiesFile);
      properties.store(fw, null);
      fw.close();
      return true;
    } catch (IOException exception) {
      return false;
    }
  }
}
