package utils.pairs;

/**
 * A key and a value, both text.
 */
public class StringPair
{
    private final String key;
    private final String value;

    public StringPair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return key + ": " + value;
    }
}
