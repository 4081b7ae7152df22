package quataLio;

/**
 * A text cell of the stats grid (a region's name or annotation text); it has no numeric value.
 */
public class TextCellData extends CellDataBase
{
    private final String text;

    public TextCellData(String text)
    {
        this.text = text == null ? "" : text;
    }

    @Override
    public double getValue()
    {
        return Double.NaN;
    }

    @Override
    public String getText()
    {
        return text;
    }
}
