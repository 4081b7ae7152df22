package valdeTor.edit;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * deletes the selected channels from a recording dir by removing each channel's data file,
 * renumbering the files after it and rewriting the group's .dat index, then tidies the dir and
 * drops the cache dirs
 */
public class ChannelsDeletor {

    private final Logger LOGGER = LoggerFactory.getLogger(ChannelsDeletor.class);

    private final File recDir;
    private final List<ChannelInfoRecord> selectedChannels;

    public ChannelsDeletor(File recDir, List<ChannelInfoRecord> selectedChannels) {
        this.recDir = recDir;
        this.selectedChannels = selectedChannels;
    }

    /**
     * stops at the first failed channel with no rollback, so channels deleted before it stay
     * deleted; an IOException while tidying is only logged, and the cache dirs are still removed
     */
    public boolean delete() {
        if (selectedChannels.isEmpty()) return true; //nothing to do

        //check if data files are free to delete
        if (!isDataFilesFree()) return false;

        for (ChannelInfoRecord selectedChannel : selectedChannels) {
            boolean deleteOK = deleteChannel(selectedChannel);
            if (!deleteOK) return false;
        }

        boolean deleteOK;
        try {
            boolean tidyOK = tidyUp();
            if (!tidyOK) return false;
        } catch (IOException exception) {
            LOGGER.error("Error tidying up the recording directory", exception);
        }
        //delete the cache file dirs
        deleteOK = deleteCacheFileDirs();
        if (!deleteOK) return false;

        return true;
    }

    /**
     * a file that can be renamed to "<name>.probe" and back is taken as not held open; every
     * in-use name is gathered before returning so the log lists them all, and each data dir is
     * checked once even when several channels share it
     */
    private boolean isDataFilesFree() { //if can rename, then can delete
        List<String> inUse = new ArrayList<>();
        List<File> checkedDirs = new ArrayList<>();
        for (ChannelInfoRecord selectedChannel : selectedChannels) {
            File dataDir = dataDir(selectedChannel);
            if (dataDir == null) continue;
            if (checkedDirs.contains(dataDir)) continue;
            checkedDirs.add(dataDir);
            File[] files = dataDir.listFiles(File::isFile);
            if (files == null) continue;
            for (File file : files) {
                File probe = new File(file.getPath() + ".probe");
                if (file.renameTo(probe)) {
                    if (!probe.renameTo(file)) {
                        LOGGER.error("Unable to rename {} back to {}", probe, file);
                        return false;
                    }
                } else {
                    inUse.add(file.getName());
                }
            }
        }
        if (!inUse.isEmpty()) {
            LOGGER.warn("Unable to delete channels in {}, files still in use: {}", recDir, inUse);
            return false;
        }
        return true;
    }

    private boolean deleteChannel(ChannelInfoRecord selectedChannel) {

        //files where data is stored
        File dataDir = dataDir(selectedChannel);
        File datFile = datFile(selectedChannel);
        File dataFile = dataFile(selectedChannel);
        int dataFileIndex = dataFileIndex(selectedChannel);
        // -1 marks a channel with no record in its group's metadata
        if (dataDir == null || datFile == null || dataFile == null || dataFileIndex == -1) return false;

        //delete the data file
        boolean deleteOK = deleteDataFile(dataFile);
        if (!deleteOK) return false;

        //reorder data files by renaming them
        deleteOK = updateDataDirFollowingDeletedDataFile(dataDir, dataFileIndex, selectedChannel);
        if (!deleteOK) return false;

        //remove channel from dat file list and reorder index
        deleteOK = updateDatFileFollowingDeletedDataFile(dataDir, datFile, dataFileIndex, selectedChannel);
        if (!deleteOK) return false;

        return true;
    }

    private boolean deleteDataFile(File dataFile) {
        try {
            //test we can actually open this file
            FileInputStream f = new FileInputStream(dataFile);
            f.close();

            FileUtils.forceDelete(dataFile);

            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    private boolean updateDataDirFollowingDeletedDataFile(File dataDir,
                                                          int dataFileIndex,
                                                          ChannelInfoRecord selectedChannel) {
        File[] dirFiles = dataDir.listFiles(File::isFile);
        if (dirFiles == null) return false;

        //sort the dir files, so sequential as they are labelled in the dir (with data000, data001 etc)
        Arrays.sort(dirFiles);

        //now we go through and rename the remaining files in data dir
        //shifting everything down by one
        int numberFiles = dirFiles.length;
        // with the deleted file gone from the listing, dirFiles[dataFileIndex] is the file that
        // followed it; this assumes a file's position in the sorted listing equals its index.
        // Ascending order keeps each target name free, e.g. with 000, 002, 003 left, 002 becomes
        // 001 and then 003 becomes 002
        for (int i = dataFileIndex; i < numberFiles; i++) {
            File dataFile = dirFiles[i];

            String dataFileName = dataFile.getName();

            // the file number sits between the first and second underscore, e.g. "a_012_b" becomes
            // "a_011_b"
            int firstUnderscoreIndex = dataFileName.indexOf("_");
            int secondUnderscoreIndex = dataFileName.indexOf("_", firstUnderscoreIndex + 1);

            String fileNumberStr = dataFileName.substring(firstUnderscoreIndex + 1, secondUnderscoreIndex);
            int fileNumber = Integer.parseInt(fileNumberStr, 10);

            int newFileNumber = fileNumber - 1;
            // keeping three digits keeps the sorted order in line with the indexes
            String newFileNumberStr = String.format("%03d", newFileNumber);

            String preName = dataFileName.substring(0, firstUnderscoreIndex);
            String postName = dataFileName.substring(secondUnderscoreIndex + 1);

            String newDataFileName = preName + "_" + newFileNumberStr + "_" + postName;

            File newDataFile = new File(dataDir + File.separator + newDataFileName);

            boolean renameOK = dataFile.renameTo(newDataFile);
            if (!renameOK) {
                return false;
            }
        }

        return true;
    }

    private boolean updateDatFileFollowingDeletedDataFile(File dataDir,
                                                          File datFile,
                                                          int dataFileIndex,
                                                          ChannelInfoRecord selectedChannel) {
        //read the current properties of the data group
        RecordingMetaData rmdOriginal = recordingMetaData(selectedChannel);
        if (rmdOriginal == null) return false;

        //construct the new group properties
        RecordingMetaData rmdNew = new RecordingMetaData(rmdOriginal);
        rmdNew.idxFile = datFile.getAbsolutePath();

        //decrement number of channels in group
        rmdNew.numChannelDescriptors = rmdOriginal.numChannelDescriptors - 1;

        //remove the file record of the deleted file and decrement the index of the remaining file following
        List<ChannelRecord> newChannelRecords = new ArrayList<>();
        for (int i = 0; i < rmdOriginal.channelRecords.size(); i++) {
            ChannelRecord oldChannelRecord = rmdOriginal.channelRecords.get(i);
            // the record whose index equals dataFileIndex matches neither condition and so is
            // dropped
            if (oldChannelRecord.index < dataFileIndex) {
                //not part of the moved file, so copy across
                newChannelRecords.add(oldChannelRecord);
            } if (oldChannelRecord.index > dataFileIndex) {
                //has been moved down
                //changed index
                ChannelRecord newChannelRecord = new ChannelRecord(oldChannelRecord);
                newChannelRecord.index--;
                newChannelRecords.add(newChannelRecord);
            }
        }
        rmdNew.channelRecords = newChannelRecords;

        //file names are same but with updated ordering
        File[] dirFiles = dataDir.listFiles(File::isFile);
        if (dirFiles == null) return false;

        //sort the dir files, so sequential as they are labelled in the dir (with data000, data001 etc)
        Arrays.sort(dirFiles);
        List<String> newFileNames = new ArrayList<>();
        for (File dirFile : dirFiles) {
            String newFileName = dirFile.getName();
            newFileNames.add(newFileName);
        }
        rmdNew.fileNames = newFileNames;

        //delete original idx file and write new
        boolean deleteOK = datFile.delete();
        if (!deleteOK) return false;
        boolean writeOK = rmdNew.write();
        if (!writeOK) return false;

        return true;
    }

    //HELPER FUNCTIONS
    //functions used over and over again
    private RecordingMetaData recordingMetaData(ChannelInfoRecord selectedChannel) {
        return RecordingMetaData.channelRMD(recDir, selectedChannel);
    }

    private File dataDir(ChannelInfoRecord selectedChannel) {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null) return null;
        return new File(recDir.getAbsolutePath() + File.separator + rmd.fileName);
    }

    private File datFile(ChannelInfoRecord selectedChannel) {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null) return null;
        return new File(recDir.getAbsolutePath() + File.separator + rmd.fileName + ".dat");
    }

    private File dataFile(ChannelInfoRecord selectedChannel) {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null) return null;
        File dataDir = dataDir(selectedChannel);
        if (dataDir == null) return null;

        ChannelRecord channelRecord = rmd.groupChannelChannelRecord(selectedChannel.getGroup(),
                selectedChannel.getChannel());
        if (channelRecord == null) return null;
        int index = channelRecord.index;
        // fileNames is indexed by the channel record index
        String dataFileName = rmd.fileNames.get(index);

        return new File(dataDir.getAbsolutePath() + File.separator + dataFileName);
    }

    private int dataFileIndex(ChannelInfoRecord selectedChannel) {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null) return -1;
        File dataDir = dataDir(selectedChannel);
        if (dataDir == null) return -1;

        ChannelRecord channelRecord = rmd.groupChannelChannelRecord(selectedChannel.getGroup(),
                selectedChannel.getChannel());
        if (channelRecord == null) return -1;
        return channelRecord.index;
    }

    /**
     * always returns true, whether or not either dir existed
     */
    private boolean deleteCacheFileDirs() {
        //delete stats dir if it exists
        File statsDir = new File(recDir + File.separator + "stats");
        if (statsDir.exists()) {
            Utilities.deleteDir(statsDir);
        }

        //delete timeline dir if it exists
        File timelineDir = new File(recDir + File.separator + "timeline");
        if (timelineDir.exists()) {
            Utilities.deleteDir(timelineDir);
        }

        return true;
    }

    //TIDY UP FUNCTIONS
    private boolean tidyUp() throws IOException {
        //delete any empty data dirs
        boolean tidyOK = tidyEmptyDataDirs();
        if (!tidyOK) return false;

        //should always be a data000 directory/idx
        tidyOK = tidyData000Present();
        if (!tidyOK) return false;

        //should have groupID same as the position of the idx file
        tidyOK = tidyGroupIds();
        if (!tidyOK) return false;

        return true;
    }

    private boolean tidyGroupIds() {
        File[] datFiles = QPSIndexFiles.fromRecDir(recDir).recDirIndexFiles();
        if (datFiles == null) return false;

        for (int position = 0; position < datFiles.length; position++) {
            File datFile = datFiles[position];
            RecordingMetaData rmd = new RecordingMetaData(datFile);
            if (!rmd.read()) {
                LOGGER.error("Error reading {}: {}", datFile.getAbsolutePath(), rmd.errorMsg);
                return false;
            }
            // a deviceHeaderVersion of -1 is treated as multi-rate, and for those
            // deviceChannelsInfo is kept equal to the group position
            boolean isMultiRate = rmd.deviceHeaderVersion == -1;
            // a .dat is only rewritten when its ids differ from its position
            if (rmd.groupId != position || (isMultiRate && rmd.deviceChannelsInfo != position)) {
                LOGGER.info("Renumbering {} from group {} to group {}", datFile.getName(), rmd.groupId, position);
                rmd.setIdxFile(datFile.getAbsolutePath());
                rmd.groupId = position;
                if (isMultiRate) {
                    rmd.deviceChannelsInfo = position;
                }
                if (!rmd.write()) {
                    LOGGER.error("Error writing {}: {}", datFile.getAbsolutePath(), rmd.errorMsg);
                    return false;
                }
            }
        }

        return true;
    }

    private boolean tidyEmptyDataDirs() throws IOException {
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] dataDirs = qpsIndexFiles.recDirDataDirs();
        for (File dataDir : dataDirs) {
            // an empty data dir is removed together with its .dat, and a failure on either stops
            // the tidy
            if (FileUtils.isEmptyDirectory(dataDir)) {
                boolean deleteOK = dataDir.delete();
                if (!deleteOK) return false;
                //also delete the dat file of the dir
                String dataDirName = dataDir.getName();
                File datFile = new File(recDir.getAbsolutePath() + File.separator + dataDirName + ".dat");
                deleteOK = datFile.delete();
                if (!deleteOK) return false;
            }
        }

        return true;
    }

    private boolean tidyData000Present() throws IOException {
        boolean isData000Present = false;
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] dataDirs = qpsIndexFiles.recDirDataDirs();
        Arrays.sort(dataDirs);

        //is there a data000 dir?
        for (File dataDir : dataDirs) {
            String dataDirName = dataDir.getName();
            if (dataDirName.equals("data000")) {
                isData000Present = true;
                break;
            }
        }

        if (isData000Present) return true; //we are good, we have data000, and no clean up is required from here on

        //if no data000, find a data dir to make into data000, preferring any dir other than data001
        List<File> dataDirsToTidy = new ArrayList<>();
        for (File dataDir : dataDirs) {
            String dataDirName = dataDir.getName();
            if (!dataDirName.equals("data001")) dataDirsToTidy.add(dataDir);
        }
        if (dataDirsToTidy.isEmpty() && dataDirs.length == 1) {
            //if data001 is the only data dir, use it
            File dataDir = dataDirs[0];
            String dataDirName = dataDir.getName();
            if (dataDirName.equals("data001")) dataDirsToTidy.add(dataDir);
        }

        if (dataDirsToTidy.isEmpty()) return false; //no data dir to make into data000

        File firstDataDirToTidy = dataDirsToTidy.getFirst();
        boolean renameOK = renameDataDirToData000(firstDataDirToTidy);
        if (!renameOK) return false;
        File datFile = new File(recDir + File.separator + firstDataDirToTidy.getName() + ".dat");
        renameOK = renameDatFileToData000(datFile);
        if (!renameOK) return false;

        return true;
    }

    /**
     * the files are renamed before the dir, while their paths still use the old dir name
     */
    private boolean renameDataDirToData000(File dataDir) {
        String dataDirName = dataDir.getName();
        String data000Name = "data000";

        //first, rename the data files in the data dir
        File[] dataFiles = dataDir.listFiles(File::isFile);
        if (dataFiles == null) return false;
        for (File dataFile : dataFiles) {
            String dataFileName = dataFile.getName();
            // every occurrence of the dir name in the file name is replaced, e.g. "data002_001_x"
            // becomes "data000_001_x"
            String newDataFileName = dataFileName.replace(dataDirName, data000Name);
            File newDataFile = new File(dataDir + File.separator + newDataFileName);
            boolean renameOK = dataFile.renameTo(newDataFile);
            if (!renameOK) return false;
        }
        //then rename the data directory
        File newDataDir = new File(recDir + File.separator + data000Name);
        boolean renameOK = dataDir.renameTo(newDataDir);
        if (!renameOK) return false;

        return true;
    }

    private boolean renameDatFileToData000(File datFile) {
        //things that change from the existing data*.dat idx file
        //rewrite all filenames with data000 name
        //change the pointed to data dir (to data000)
        //change the idx file name to data000.dat
        //set groupId to 0
        //delete the original *.dat file and write out the new one

        String datFilePathOriginal = datFile.getAbsolutePath();
        String datFileNameOriginal = datFile.getName();
        String dataDirName = Utilities.filenameNoExtension(datFileNameOriginal);

        //read the file, load into a new recording metadata object
        RecordingMetaData rmdOriginal = new RecordingMetaData(datFile);
        boolean readOK = rmdOriginal.read();
        if (!readOK) return false;

        RecordingMetaData rmdNew = new RecordingMetaData(rmdOriginal);
        // the old name is replaced wherever it occurs in the full path
        rmdNew.idxFile = datFilePathOriginal.replace(datFileNameOriginal, "data000.dat");
        rmdNew.fileName = "data000";
        rmdNew.groupId = 0;

        //change to the file names
        List<String> fileNamesOriginal = rmdOriginal.fileNames;
        List<String> fileNamesNew = new ArrayList<>();
        for (String fileNameOriginal : fileNamesOriginal) {
            String fileNameNew = fileNameOriginal.replace(dataDirName, "data000");
            fileNamesNew.add(fileNameNew);
        }
        rmdNew.fileNames = fileNamesNew;

        // as with a single channel, the old .dat is deleted before the new one is written
        boolean deleteOK = datFile.delete();
        if (!deleteOK) return false;
        boolean writeOK = rmdNew.write();
        if (!writeOK) return false;

        return true;
    }

}
