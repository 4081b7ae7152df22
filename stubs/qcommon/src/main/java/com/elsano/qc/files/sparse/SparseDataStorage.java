// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.sparse;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.arrays.SparseArray;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the sparse channel files of the open recording, each with its value intervals
 * (the pairs: a value holds from its record number up to the next pair's).
 */
public final class SparseDataStorage {

    private static final SparseDataStorage INSTANCE = new SparseDataStorage();

    private final Map<File, SparseArray> intervals = new LinkedHashMap<>();

    private SparseDataStorage() {
    }

    public static SparseDataStorage getInstance() {
        return INSTANCE;
    }

    /** Forgets the previous recording. */
    public synchronized void initialise() {
        intervals.clear();
    }

    /**
     * Reads the intervals of every sparse file in dataFiles (files of recording recDir, data
     * format dataFormatVersion); unreadable files are skipped.
     */
    public synchronized void populateIntervals(File recDir, double dataFormatVersion, List<DataFileProperties> dataFiles) {
        for (DataFileProperties properties : dataFiles) {
            if (!properties.getStorageType().isSparse() || properties.getValueType().isUnknown()) continue;
            SparseFile sparseFile = new SparseFile(properties.getFile());
            if (!sparseFile.open()) continue;
            try {
                SparseArray array = new SparseArray(properties.getValueType());
                CombinedSparseFileReader reader = new CombinedSparseFileReader(sparseFile, properties.getValueType());
                while (reader.hasNext()) {
                    array.add(reader.next());
                }
                intervals.put(properties.getFile(), array);
            } catch (UncheckedIOException exception) {
                // skip a file that can't be read
            } finally {
                sparseFile.close();
            }
        }
    }

    /** The intervals of one sparse file, or null when it isn't registered. */
    public synchronized SparseArray intervals(File dataFile) {
        return intervals.get(dataFile);
    }
}
