package application.userMessages;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

/**
 * Status-bar button that shows how many messages arrived since the message window was last
 * shown, and opens that window.
 */
public class UserMessageIndicatorButton
{
    private static final String UNREAD_STYLE = "user-messages-unread";

    private final Button button = new Button();

    private UserMessageIndicatorButton()
    {
        UserMessageDialog dialog = UserMessageDialog.getInstance();
        button.setTooltip(new Tooltip("Show messages"));
        button.setOnAction(event -> dialog.show());
        button.getStyleClass().add("user-messages-button");
        update(dialog.unreadCountProperty().get());
        dialog.unreadCountProperty().addListener((observable, oldValue, newValue) -> update(newValue.intValue()));
    }

    public static UserMessageIndicatorButton createInstance()
    {
        return new UserMessageIndicatorButton();
    }

    public Node getNode()
    {
        return button;
    }

    private void update(int unread)
    {
        button.setText(unread > 0 ? "Messages (" + unread + ")" : "Messages");
        button.getStyleClass().remove(UNREAD_STYLE);
        if (unread > 0)
        {
            button.getStyleClass().add(UNREAD_STYLE);
        }
    }
}
