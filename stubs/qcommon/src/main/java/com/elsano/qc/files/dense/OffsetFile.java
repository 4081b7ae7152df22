// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.dense;

import com.elsano.qc.utils.DataType;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;

/**
 * Writes a copy of a channel data file shifted in time by offset_uS (whole records of dt_uS; a
 * positive offset moves the data later). Progress (0..1) goes to an optional property, updated
 * on the FX thread.
 */
public abstract class OffsetFile {

    protected final File srcDataFile;
    protected final File dstDataFile;
    protected final DataType dataType;
    protected final int dt_uS;
    protected final int offset_uS;
    private DoubleProperty progressState;

    protected OffsetFile(File srcDataFile, File dstDataFile, DataType dataType, int dt_uS, int offset_uS) {
        this.srcDataFile = srcDataFile;
        this.dstDataFile = dstDataFile;
        this.dataType = dataType;
        this.dt_uS = dt_uS;
        this.offset_uS = offset_uS;
    }

    public void setProgressState(DoubleProperty progressState) {
        this.progressState = progressState;
    }

    public File getSrcDataFile() {
        return srcDataFile;
    }

    /** Writes the shifted copy; false on failure. */
    public abstract boolean offset();

    /** Records to shift by: |offset| / dt, truncated. */
    protected long numberOffsetRecords() {
        return dt_uS == 0 ? 0 : Math.abs((long) offset_uS) / dt_uS;
    }

    protected void progress(double fraction) {
        DoubleProperty property = progressState;
        if (property == null) return;
        if (Platform.isFxApplicationThread()) {
            property.set(fraction);
        } else {
            try {
                Platform.runLater(() -> property.set(fraction));
            } catch (IllegalStateException exception) {
                // FX toolkit not running: set directly
                property.set(fraction);
            }
        }
    }
}
