package guiUtility;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;

/**
 * A canvas that takes part in layout and redraws itself (draw()) whenever its size changes. Its
 * owner sizes it, e.g. by binding its width and height to the pane it is shown in.
 */
public abstract class ResizableCanvas extends Canvas
{
    protected final Pane parentPane;

    protected ResizableCanvas(Pane parentPane)
    {
        this.parentPane = parentPane;
        widthProperty().addListener(observable -> draw());
        heightProperty().addListener(observable -> draw());
    }

    public abstract void draw();

    @Override
    public boolean isResizable()
    {
        return true;
    }

    @Override
    public double prefWidth(double height)
    {
        return getWidth();
    }

    @Override
    public double prefHeight(double width)
    {
        return getHeight();
    }
}
