package utils.javafx;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/**
 * A small "i" in a circle that shows a help text in a pop-over when the pointer is over it (or it
 * is clicked).
 */
public class InfoCircle
{
    private static final double RADIUS = 7;

    private final String text;
    private final int delay;
    private final int maxTextHeight;
    private final int width;
    private final String title;
    private final PopOver.ArrowLocation arrowLocation;

    public InfoCircle(String text)
    {
        this(text, 8, 200, 300, "Info", PopOver.ArrowLocation.TOP_LEFT);
    }

    /**
     * @param text            the help text
     * @param delay           seconds the pop-over stays up after the pointer leaves the circle
     * @param maxTextHeight the tallest the text area grows before it scrolls (pixels)
     * @param width           width of the text (pixels)
     * @param title           the pop-over's title
     * @param arrowLocation   where the pop-over's arrow sits
     */
    public InfoCircle(String text, int delay, int maxTextHeight, int width, String title, PopOver.ArrowLocation arrowLocation)
    {
        this.text = text;
        this.delay = delay;
        this.maxTextHeight = maxTextHeight;
        this.width = width;
        this.title = title;
        this.arrowLocation = arrowLocation;
    }

    public Node createNode()
    {
        Circle circle = new Circle(RADIUS);
        circle.getStyleClass().add("info-circle");
        Text letter = new Text("i");
        letter.getStyleClass().add("info-circle-text");
        StackPane node = new StackPane(circle, letter);
        node.getStyleClass().add("info-circle-node");

        Label label = new Label(text);
        label.setWrapText(true);
        label.setPrefWidth(width);
        label.setPadding(new Insets(8));
        ScrollPane content = new ScrollPane(label);
        content.setFitToWidth(true);
        content.setPrefViewportWidth(width);
        content.setMaxHeight(maxTextHeight);

        PopOver popOver = new PopOver(content);
        popOver.setTitle(title);
        popOver.setHeaderAlwaysVisible(title != null && !title.isBlank());
        popOver.setArrowLocation(arrowLocation);
        popOver.setDetachable(false);
        popOver.setAutoHide(true);

        PauseTransition hideLater = new PauseTransition(Duration.seconds(delay));
        hideLater.setOnFinished(event -> popOver.hide());

        node.setOnMouseEntered(event -> {
            hideLater.stop();
            if (!popOver.isShowing())
            {
                popOver.show(node);
            }
        });
        node.setOnMouseExited(event -> hideLater.playFromStart());
        content.setOnMouseEntered(event -> hideLater.stop());
        content.setOnMouseExited(event -> hideLater.playFromStart());
        node.setOnMouseClicked(event -> {
            if (popOver.isShowing())
            {
                popOver.hide();
            }
            else
            {
                popOver.show(node);
            }
        });
        return node;
    }
}
