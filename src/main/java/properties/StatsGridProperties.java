package properties;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stats grid's display state: the decimal places chosen for each stats type.
 */
public class StatsGridProperties
{
    private final Map<String, Integer> decimalPlaces = new TreeMap<>();

    public StatsGridProperties()
    {
    }

    /** Makes this a copy of other (later changes to either do not reach the other). */
    public void deepCopy(StatsGridProperties other)
    {
        decimalPlaces.clear();
        decimalPlaces.putAll(other.decimalPlaces);
    }

    /** The decimal places chosen for a stats type, or defaultPlaces when none was chosen. */
    public int getDecimalPlaces(String statsType, int defaultPlaces)
    {
        return decimalPlaces.getOrDefault(statsType, defaultPlaces);
    }

    public void setDecimalPlaces(String statsType, int places)
    {
        decimalPlaces.put(statsType, places);
    }

    Map<String, Integer> getDecimalPlaces()
    {
        return Collections.unmodifiableMap(decimalPlaces);
    }

    void clear()
    {
        decimalPlaces.clear();
    }
}
