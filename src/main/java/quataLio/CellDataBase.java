package quataLio;

/**
 * A cell of the stats grid: its numeric value (NaN when it has none) and the text shown for it.
 */
public abstract class CellDataBase
{
    public abstract double getValue();

    public abstract String getText();

    @Override
    public String toString()
    {
        return getText();
    }
}
