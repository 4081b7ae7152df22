package utils.javafx.controls;

/**
 * Told when the channels selected in a ChannelSelector change.
 */
public interface ChannelSelectionChangeListener
{
    void notifyChanged();
}
