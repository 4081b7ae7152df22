package properties;

/**
 * The display properties of one channel: its group, name and default units.
 */
public class ChannelPropertyRecord
{
    private final String group;
    private final String channel;
    private final String defaultUnitsStr;

    public ChannelPropertyRecord(String group, String channel, String defaultUnitsStr)
    {
        this.group = group;
        this.channel = channel;
        this.defaultUnitsStr = defaultUnitsStr;
    }

    public String getGroup()
    {
        return group;
    }

    public String getChannel()
    {
        return channel;
    }

    public String getDefaultUnitsStr()
    {
        return defaultUnitsStr;
    }
}
