// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Small numeric, string and file helpers.
 */
public final class Utilities {

    private Utilities() {
    }

    public static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Negative values become 0. */
    public static long clampToZero(long value) {
        return Math.max(0L, value);
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** "group1.dat" gives "group1" (a directory part is kept); a name without a dot is returned unchanged. */
    public static String filenameNoExtension(String fileName) {
        int nameStart = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1;
        int dot = fileName.lastIndexOf('.');
        if (dot <= nameStart) return fileName;
        return fileName.substring(0, dot);
    }

    /** The extension of the last path element without the dot, e.g. "png" for "/a/chart.png". */
    public static Optional<String> extension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) return Optional.empty();
        return Optional.of(name.substring(dot + 1));
    }

    /** Deletes a directory and everything below it. Returns false if something could not be deleted. */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) return true;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            });
            return true;
        } catch (IOException | UncheckedIOException exception) {
            return false;
        }
    }

    /** Total size of the regular files below dir, 0 if it can't be read. */
    public static long dirSizeBytes(File dir) {
        if (dir == null || !dir.exists()) return 0L;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            return walk.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        } catch (IOException | UncheckedIOException exception) {
            return 0L;
        }
    }

    /** 1536 bytes with 3 digits gives "1.5 KB" (1024-based units). */
    public static String readableFileSize(long bytes, int digits) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return formatValue(value, digits) + " " + units[unit];
    }

    public static double[] toDoubleArray(List<Double> values) {
        double[] array = new double[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /** At most precision decimal places, trailing zeros removed: (2.50, 3) gives "2.5". */
    public static String formatValue(double value, int precision) {
        if (!Double.isFinite(value)) return String.valueOf(value);
        BigDecimal bd = BigDecimal.valueOf(value).setScale(Math.max(0, precision), RoundingMode.HALF_UP).stripTrailingZeros();
        if (bd.signum() == 0) return "0";
        return bd.toPlainString();
    }

    public static String capitaliseFirstLetter(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** The integer value of text (trimmed), or null when it isn't an integer. */
    public static Integer toInteger(String text) {
        if (text == null) return null;
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Shortens a path to at most maxLength characters by replacing its middle with "...",
     * keeping the start and the file name end.
     */
    public static String reducedFilePath(String path, int maxLength) {
        if (path == null || path.length() <= maxLength) return path;
        String dots = "...";
        if (maxLength <= dots.length()) return path.substring(path.length() - maxLength);
        int keep = maxLength - dots.length();
        int head = keep / 2;
        int tail = keep - head;
        return path.substring(0, head) + dots + path.substring(path.length() - tail);
    }

    /** Pads text on the left with pad up to width characters: ("7", 3, '0') gives "007". */
    public static String padLeft(String text, int width, char pad) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            sb.append(pad);
        }
        return sb.append(text).toString();
    }
}
