// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class FileUtilities {

    private FileUtilities() {
    }

    /**
     * Copies each file into dstDir under its own name, replacing an existing file. Returns false
     * if any copy failed (the others are still attempted).
     */
    public static boolean copyFiles(List<File> files, File dstDir) {
        boolean allOK = true;
        for (File file : files) {
            try {
                Files.copy(file.toPath(), new File(dstDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                allOK = false;
            }
        }
        return allOK;
    }
}
