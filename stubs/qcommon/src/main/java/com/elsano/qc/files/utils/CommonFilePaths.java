// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.files.utils;

import com.elsano.qc.utils.OS;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.filechooser.FileSystemView;

public final class CommonFilePaths {

    private CommonFilePaths() {
    }

    /**
     * The user's Documents folder: the shell's default folder on Windows, ~/Documents elsewhere
     * (the home folder when that doesn't exist).
     */
    public static Path getUserDocumentsPath() {
        if (OS.isWindows()) {
            return FileSystemView.getFileSystemView().getDefaultDirectory().toPath();
        }
        Path home = Path.of(System.getProperty("user.home"));
        Path documents = home.resolve("Documents");
        return Files.isDirectory(documents) ? documents : home;
    }
}
