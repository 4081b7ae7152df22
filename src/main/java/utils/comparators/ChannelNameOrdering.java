package utils.comparators;

/**
 * How ChannelNameComparator orders channel names.
 */
public enum ChannelNameOrdering
{
    /** Natural order of the whole text, ignoring letter case ("ch2" before "ch10"). */
    NATURAL_ORDERING,
    /**
     * Labels of the form "name ~ group": by group, then by name, each in natural order, so that a
     * device's channels stay together.
     */
    DEVICE_ORDERING
}
