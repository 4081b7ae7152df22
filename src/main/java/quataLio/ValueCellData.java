package quataLio;

/**
 * A statistic of a channel over a region, shown with its units to a number of decimal places.
 */
public class ValueCellData extends CellDataBase
{
    private final double value;
    private final String units;
    private final int decimalPlaces;

    public ValueCellData(double value, String units, int decimalPlaces)
    {
        this.value = value;
        this.units = units == null ? "" : units;
        this.decimalPlaces = Math.max(0, decimalPlaces);
    }

    @Override
    public double getValue()
    {
        return value;
    }

    @Override
    public String getText()
    {
        if (!Double.isFinite(value))
            return "---";
        return String.format("%." + decimalPlaces + "f", value) + (units.isEmpty() ? "" : " " + units);
    }
}
