// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;

import java.io.File;

/**
 * What is known about one channel data file: its value type, storage type, digital flag and,
 * once analysed, value stats, whether any value is not an integer, and how sparse it is (the
 * percentage of records that repeat the previous record's value).
 */
public class DataFileProperties {

    private File file;
    private DataType valueType = DataType.UNKNOWN;
    private StorageType storageType = StorageType.UNKNOWN;
    private boolean digital;
    private final DataFileStats stats = new DataFileStats();
    private boolean containsNonIntegerValues;
    private double sparsenessPercentage;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public DataType getValueType() {
        return valueType;
    }

    public void setValueType(DataType valueType) {
        this.valueType = valueType;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    public boolean isDigital() {
        return digital;
    }

    public void setDigital(boolean digital) {
        this.digital = digital;
    }

    public DataFileStats getStats() {
        return stats;
    }

    public boolean isContainsNonIntegerValues() {
        return containsNonIntegerValues;
    }

    public void setContainsNonIntegerValues(boolean containsNonIntegerValues) {
        this.containsNonIntegerValues = containsNonIntegerValues;
    }

    public double getSparsenessPercentage() {
        return sparsenessPercentage;
    }

    public void setSparsenessPercentage(double sparsenessPercentage) {
        this.sparsenessPercentage = sparsenessPercentage;
    }

    /** Adds one value to the stats and the non-integer flag; no-value markers are skipped. */
    public void addValue(double value) {
        if (!Double.isFinite(value)) return;
        stats.addValue(value);
        if (value != Math.rint(value)) containsNonIntegerValues = true;
    }
}
