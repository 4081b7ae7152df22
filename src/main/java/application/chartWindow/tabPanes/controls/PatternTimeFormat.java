package application.chartWindow.tabPanes.controls;

import java.util.regex.Pattern;

/**
 * Validates pattern time tokens such as {@code 100uS}, {@code 2mS}, or
 * {@code 1S}. Valid tokens contain one to nine digits, an ASCII-case-insensitive
 * unit from {@code us}, {@code ms}, or {@code s}, and no surrounding
 * whitespace.
 */
public final class PatternTimeFormat {
    /**
     * matches() must cover the whole string, so "2ms " and "1.5ms" fail, while "10MS" passes
     * because the pattern ignores case.
     */
    private static final Pattern VALID_TIME =
            Pattern.compile("\\d{1,9}(us|ms|s)", Pattern.CASE_INSENSITIVE);

    private PatternTimeFormat() {}

    public static boolean isValid(String time) {
        return time != null && VALID_TIME.matcher(time).matches();
    }
}
