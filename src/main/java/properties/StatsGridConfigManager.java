package properties;

import java.util.Map;

/**
 * The stats grid settings of the recording in use (its stats-grid.properties file), held as
 * StatsGridProperties.
 */
public class StatsGridConfigManager extends PropertiesConfig
{
    private static final String DECIMAL_PLACES_PREFIX = "decimal.places.";

    private final StatsGridProperties statsGridProperties = new StatsGridProperties();

    public StatsGridConfigManager()
    {
        super(null);
    }

    @Override
    public void load()
    {
        super.load();
        statsGridProperties.clear();
        for (String key : properties.stringPropertyNames())
        {
            if (key.startsWith(DECIMAL_PLACES_PREFIX))
            {
                int places = getInt(key, -1);
                if (places >= 0)
                {
                    statsGridProperties.setDecimalPlaces(key.substring(DECIMAL_PLACES_PREFIX.length()), places);
                }
            }
        }
    }

    @Override
    public void save()
    {
        properties.clear();
        for (Map.Entry<String, Integer> entry : statsGridProperties.getDecimalPlaces().entrySet())
        {
            set(DECIMAL_PLACES_PREFIX + entry.getKey(), entry.getValue());
        }
        super.save();
    }

    public StatsGridProperties getStatsGridProperties()
    {
        return statsGridProperties;
    }
}
