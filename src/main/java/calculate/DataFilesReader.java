package calculate;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.Globals;

import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.arrays.DenseArray;
import com.elsano.qc.utils.arrays.IntermediateValueType;
import com.elsano.qc.utils.pairs.GrpCh;

import dataSource.DeviceChannels;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utils.analyse.Analyse;

/**
 * Reads channel values straight from a recording's data files (dense: big-endian values one per
 * record; sparse: index/value pairs, interpolated to one value per record).
 */
public class DataFilesReader {

    private static final Logger LOGGER = LogManager.getLogger();

    private final File recDir;
    private final List<ChannelInfoRecord> channels;

    /** Channels of the recording open in the chart window. */
    public DataFilesReader(List<ChannelInfoRecord> channels) {
        this(new File(Globals.chartWindowClass.recordingPath()), channels);
    }

    public DataFilesReader(DeviceChannels deviceChannels) {
        this(new ArrayList<>(deviceChannels));
    }

    public DataFilesReader(File recDir, List<ChannelInfoRecord> channels) {
        this.recDir = recDir;
        this.channels = new ArrayList<>(channels);
    }

    private ChannelInfoRecord channel(GrpCh grpCh) {
        for (ChannelInfoRecord cir : channels) {
            if (cir.grpCh().isSame(grpCh)) {
                return cir;
            }
        }
        return null;
    }

    /**
     * The channel's values for the records of range (both ends included, clamped to the records
     * held); an empty array when the channel or its data cannot be read.
     */
    public DenseArray valuesInRange(GrpCh grpCh, Range range) {
        ChannelInfoRecord cir = channel(grpCh);
        if (cir == null) {
            return new DenseArray(new double[0]);
        }
        RecordingMetaData rmd = RecordingMetaData.channelRMD(recDir, cir);
        if (rmd == null) {
            return new DenseArray(new double[0]);
        }
        ChannelRecord channelRecord = rmd.groupChannelChannelRecord(cir.getGroup(), cir.getChannel());
        File dataFile = new Analyse(recDir).cirDataFile(cir);
        long start = Math.max(range.getStart(), rmd.firstRecordNumber);
        long end = rmd.lastRecordNumber >= 0 ? Math.min(range.getEnd(), rmd.lastRecordNumber) : range.getEnd();
        if (dataFile == null || !dataFile.exists() || end < start) {
            return new DenseArray(new double[0]);
        }
        try {
            if (channelRecord.storageType().isDense()) {
                return new DenseArray(readDense(dataFile, channelRecord.dataType(), start - rmd.firstRecordNumber, (int) (end - start + 1)));
            }
            SparseFile sparseFile = new SparseFile(dataFile);
            CombinedSparseIndexValueFile sparse = new CombinedSparseIndexValueFile(sparseFile, channelRecord.dataType(), false);
            sparse.open();
            try {
                return new DenseArray(sparse.getDenseValuesAsDoubles(start, end, IntermediateValueType.INTERPOLATED));
            } finally {
                sparse.close();
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read {}", dataFile, e);
            return new DenseArray(new double[0]);
        }
    }

    private static double[] readDense(File file, DataType dataType, long firstIndex, int count) throws IOException {
        int size = dataType.dataSizeBytes();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long available = Math.max(0, raf.length() / size - firstIndex);
            int n = (int) Math.min(count, available);
            byte[] bytes = new byte[n * size];
            raf.seek(firstIndex * size);
            raf.readFully(bytes);
            ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            double[] values = new double[n];
            for (int i = 0; i < n; i++) {
                values[i] = switch (dataType) {
                    case BYTE -> bb.get();
                    case SHORT -> bb.getShort();
                    case INT -> bb.getInt();
                    case LONG -> bb.getLong();
                    case FLOAT -> bb.getFloat();
                    default -> bb.getDouble();
                };
            }
            return values;
        }
    }
}
