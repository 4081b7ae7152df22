package utils;

/**
 * File names made safe on every system.
 */
public class FileNameUtils
{
    private FileNameUtils()
    {
    }

    /**
     * Replaces each character that is not allowed in a file name (path separators, control
     * characters and {@code <>:"|?*}) with the replacement, and trims spaces and dots at the ends.
     * For example "dev:1/a" gives "dev_1_a".
     */
    public static String sanitize(String name, String replacement)
    {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement);
        return safe.replaceAll("^[\\s.]+|[\\s.]+$", "");
    }
}
