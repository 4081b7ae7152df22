package utils.javafx;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;

/**
 * Keeps key presses typed into a field from reaching the window's own key handling (e.g. chart
 * navigation keys).
 */
public class KeyEventUtils
{
    /** The field still handles its keys; they just stop bubbling up to its parents. */
    public void consumeKeyEvents(Node node)
    {
        node.addEventHandler(KeyEvent.ANY, Event::consume);
    }
}
