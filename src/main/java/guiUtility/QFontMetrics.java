package guiUtility;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Text measurement.
 */
public class QFontMetrics
{
    private QFontMetrics()
    {
    }

    /** The width the string takes in the font (pixels). */
    public static double computeStringWidth(Font font, String str)
    {
        Text text = new Text(str);
        text.setFont(font);
        return text.getLayoutBounds().getWidth();
    }
}
