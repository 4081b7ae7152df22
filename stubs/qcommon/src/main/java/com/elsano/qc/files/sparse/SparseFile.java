// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.sparse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * A handle on one sparse data file: a headerless run of pairs, each an 8-byte record number
 * followed by one value of the channel's data type (big-endian), record numbers ascending.
 * Opened for reading.
 */
public class SparseFile {

    private final File file;
    private RandomAccessFile randomAccessFile;
    private FileChannel fileChannel;

    public SparseFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** Returns false if the file can't be opened. Opening an open file does nothing. */
    public boolean open() {
        try {
            openOrThrow();
            return true;
        } catch (FileNotFoundException exception) {
            return false;
        }
    }

    void openOrThrow() throws FileNotFoundException {
        if (isOpen()) return;
        randomAccessFile = new RandomAccessFile(file, "r");
        fileChannel = randomAccessFile.getChannel();
    }

    public boolean isOpen() {
        return fileChannel != null && fileChannel.isOpen();
    }

    public boolean close() {
        if (randomAccessFile == null) return true;
        try {
            randomAccessFile.close();
            return true;
        } catch (IOException exception) {
            return false;
        } finally {
            randomAccessFile = null;
            fileChannel = null;
        }
    }

    public RandomAccessFile getRandomAccessFile() {
        return randomAccessFile;
    }

    public FileChannel getFileChannel() {
        return fileChannel;
    }

    /** The open channel, opening the file first if needed. */
    FileChannel channel() throws IOException {
        openOrThrow();
        return fileChannel;
    }
}
