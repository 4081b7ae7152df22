/*
 * Collects channel descriptions for one recording directory by reading each index file that
 * QPSIndexFiles finds there, and offers lookups over that selection. The one-argument constructor
 * turns every channel record of every index file into an enabled ChannelInfoRecord, while the
 * two-argument one takes the caller's list as given. The grouping methods work on the current
 * selection. cirDataFile and recordingMetaData re-read the index files on every call instead of
 * caching them, so they reflect the directory as it is then.
 */
package utils.analyse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Analyse
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Analyse.class);

    protected File recDir;
    /**
     * Held by reference: the getter returns this same list and the setter swaps it, so changes
     * made by callers show through here.
     */
    protected List<ChannelInfoRecord> selectedChannels;

    public Analyse(File recDir, List<ChannelInfoRecord> selectedChannels)
    {
        this.recDir = recDir;
        this.selectedChannels = selectedChannels;
    }

    public Analyse(File recDir)
    {
        this.recDir = recDir;
        this.selectedChannels = new ArrayList<>();

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();
        for(File recDirIndexFile : recDirIndexFiles)
        {
            RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
            boolean readOK = rmd.read();
            // A failed read is only logged; the loop below still walks rmd.channelRecords,
            // whatever that holds after the failure.
            if (readOK == false)
            {
                LOGGER.error("Error reading .dat file: " + recDirIndexFile.getAbsolutePath());
            }
            List<ChannelRecord> channelRecords = rmd.channelRecords;
            for (ChannelRecord channelRecord : channelRecords)
            {
                // populate ChannelInfoRecord
                String group = channelRecord.getGroup();
                String channel = channelRecord.getChannel();
                String units = channelRecord.getUnits();
                boolean usePrefix = channelRecord.isUsePrefix();
                boolean enabled = true;
                DataType dataType = channelRecord.dataType();
                StorageType storageType = channelRecord.storageType();

                // Sparse storage marks a channel as user data; any other storage type stays
                // mainstream.
                ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
                if (storageType.isSparse())  channelSourceType = ChannelSourceType.USER_DATA;

                // create ChannelInfoRecord
                int deviceSamplePeriod_uS = rmd.deviceSamplePeriod_uS;
                // The channel name fills both of the first two arguments. Every record is enabled
                // and takes the sample period of the index file it came from, so channels from
                // different files may differ.
                ChannelInfoRecord cir = new ChannelInfoRecord(channel, channel, units, group, enabled, channelSourceType, usePrefix, deviceSamplePeriod_uS);
                cir.setChannelDataType(new ChannelDataType(dataType));
                cir.setChannelStorageType(storageType);
                selectedChannels.add(cir);
            }
        }
    }

    public File getRecDir()
    {
        return recDir;
    }

    public void setRecDir(File recDir)
    {
        this.recDir = recDir;
    }

    public List<ChannelInfoRecord> getSelectedChannels()
    {
        return selectedChannels;
    }

    public void setSelectedChannels(List<ChannelInfoRecord> selectedChannels)
    {
        this.selectedChannels = selectedChannels;
    }

    public Set<String> selectedChannelGroups()
    {
        // A set, so each group appears once however many channels share it.
        Set<String> selectedChannelGroups = new HashSet<>();
        for(ChannelInfoRecord cir : selectedChannels)
        {
            selectedChannelGroups.add(cir.getGroup());
        }
        return selectedChannelGroups;
    }

    public Map<String, List<ChannelInfoRecord>> selectedChannelsByGroup()
    {
        // Built in two passes: every group first gets an empty list, so the get in the second pass
        // never returns null. Channels keep their selection order within each group.
        Map<String, List<ChannelInfoRecord>> selectedChannelsByGroup = new HashMap<>();
        Set<String> groups = selectedChannelGroups();
        for(String group : groups)
        {
            selectedChannelsByGroup.put(group, new ArrayList<>());
        }
        for(ChannelInfoRecord cir : selectedChannels)
        {
            List<ChannelInfoRecord> groupChs = selectedChannelsByGroup.get(cir.getGroup());
            groupChs.add(cir);
        }
        return selectedChannelsByGroup;
    }

    /**
     * Builds the first data file of the given channel from the recording's index files.
     * @param cir the channel to look up
     * @return the channel's first data file, or null if no index file lists the channel
     */
    public File cirDataFile(ChannelInfoRecord cir)
    {
        // Index files are scanned in the order returned, and the first record matching the
        // channel's group and name wins.
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();
        for(File recDirIndexFile : recDirIndexFiles)
        {
            RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
            boolean readOK = rmd.read();
            if (readOK == false)
            {
                LOGGER.error("Error reading .dat file: " + recDirIndexFile.getAbsolutePath());
            }
            String fileNameExt = recDirIndexFile.getName();
            // Each index file's data folder shares its name minus the extension, e.g. rec1.dat →
            // rec1.
            String dataDir = Utilities.filenameNoExtension(fileNameExt);
            List<ChannelRecord> channelRecords = rmd.channelRecords;
            for (ChannelRecord channelRecord : channelRecords)
            {
                // channel data file name
                String group = channelRecord.getGroup();
                String channel = channelRecord.getChannel();
                GrpCh grpCh = new GrpCh(group, channel);
                if (grpCh.isSame(cir.grpCh()))
                {
                    int dataFileIndex = channelRecord.index;
                    String indexStr = String.valueOf(dataFileIndex);
                    String paddedToLeft = Utilities.padLeft(indexStr, 3,'0');
                    // Worked example: dataDir "rec1" and record index 7 give "007" after
                    // left-padding to three digits, so the name is rec1_007_000000000 with the
                    // fixed suffix always the same.
                    String fileName = dataDir + "_" + paddedToLeft + "_000000000";
                    // Resolved as recDir/rec1/rec1_007_000000000.
                    return new File(recDir.getAbsolutePath() + File.separator + dataDir + File.separator + fileName);
                }
            }
        }
        // Reached when no index file lists the channel, including when the directory has no index
        // files at all.
        return null;
    }

    public List<RecordingMetaData> recordingMetaData()
    {
        List<RecordingMetaData> recordingMetaData = new ArrayList<>();

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();
        for(File recDirIndexFile : recDirIndexFiles)
        {
            RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
            boolean readOK = rmd.read();
            if (readOK == false)
            {
                LOGGER.error("Error reading .dat file: " + recDirIndexFile.getAbsolutePath());
                // Unlike the constructor and cirDataFile, one unreadable index file makes the
                // whole call return null and drops the records already read. Callers must handle
                // both null and an empty list, the latter when there are no index files.
                return null;
            }
            recordingMetaData.add(rmd);
        }
        return recordingMetaData;
    }

}
