package utils.javafx;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * The program's tooltip: wraps long text and comes up a little faster than the default.
 */
public class QTooltip extends Tooltip
{
    private static final double MAX_WIDTH = 400;

    public QTooltip(String text)
    {
        super(text);
        setWrapText(true);
        setMaxWidth(MAX_WIDTH);
        setShowDelay(Duration.millis(500));
        setShowDuration(Duration.seconds(20));
    }
}
