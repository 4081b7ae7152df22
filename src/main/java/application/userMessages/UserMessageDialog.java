package application.userMessages;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's message list: errors, warnings and information raised anywhere in the program are
 * kept here (newest first) and shown in one window, which a status-bar button also opens.
 * Callable from any thread.
 */
public class UserMessageDialog
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UserMessageDialog.class);

    /** What happens to an earlier message with the same title and text. */
    public enum DuplicateBehaviour
    {
        /** The earlier message is removed and the new one added at the top. */
        REPLACE,
        /** Both are kept. */
        ADD
    }

    /** Whether the message window comes up for the message. */
    public enum DialogShowBehaviour
    {
        ALWAYS_SHOW,
        /** Shown unless the same message was already in the list. */
        SHOW_IF_NOT_DUPLICATE,
        DO_NOT_SHOW
    }

    /** Whether the message counts as unread on the indicator button. */
    public enum NotificationBehaviour
    {
        ACTIVE,
        NONE
    }

    public enum MessageType
    {
        ERROR,
        WARNING,
        INFO
    }

    public record UserMessage(MessageType type, String title, String content, LocalTime time)
    {
        boolean sameAs(UserMessage other)
        {
            return type == other.type && title.equals(other.title) && content.equals(other.content);
        }

        @Override
        public String toString()
        {
            return time.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "  " + type + "  " + title + ": " + content;
        }
    }

    private static UserMessageDialog instance;

    private final ObservableList<UserMessage> messages = FXCollections.observableArrayList();
    private final IntegerProperty unreadCount = new SimpleIntegerProperty(0);
    private Stage stage;

    private UserMessageDialog()
    {
    }

    public static synchronized UserMessageDialog getInstance()
    {
        if (instance == null)
        {
            instance = new UserMessageDialog();
        }
        return instance;
    }

    public static void showError(String title, String content)
    {
        showError(title, content, DuplicateBehaviour.REPLACE, DialogShowBehaviour.ALWAYS_SHOW, NotificationBehaviour.ACTIVE);
    }

    public static void showError(String title, String content, DuplicateBehaviour duplicateBehaviour,
                                 DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour)
    {
        getInstance().add(MessageType.ERROR, title, content, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    public static void showWarning(String title, String content)
    {
        showWarning(title, content, DuplicateBehaviour.REPLACE, DialogShowBehaviour.ALWAYS_SHOW, NotificationBehaviour.ACTIVE);
    }

    public static void showWarning(String title, String content, DuplicateBehaviour duplicateBehaviour,
                                   DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour)
    {
        getInstance().add(MessageType.WARNING, title, content, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    public static void showInfo(String title, String content)
    {
        showInfo(title, content, DuplicateBehaviour.REPLACE, DialogShowBehaviour.ALWAYS_SHOW, NotificationBehaviour.ACTIVE);
    }

    public static void showInfo(String title, String content, DuplicateBehaviour duplicateBehaviour,
                                DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour)
    {
        getInstance().add(MessageType.INFO, title, content, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    /** Brings the message window to the front if it is showing. */
    public static void bringToFrontIfShowing()
    {
        runOnFx(() -> {
            UserMessageDialog dialog = getInstance();
            if (dialog.stage != null && dialog.stage.isShowing())
            {
                dialog.stage.toFront();
            }
        });
    }

    /** Removes every message. */
    public void clearAll()
    {
        runOnFx(() -> {
            messages.clear();
            unreadCount.set(0);
        });
    }

    public ObservableList<UserMessage> getMessages()
    {
        return messages;
    }

    /** Messages added with NotificationBehaviour.ACTIVE since the window was last shown. */
    public IntegerProperty unreadCountProperty()
    {
        return unreadCount;
    }

    private void add(MessageType type, String title, String content, DuplicateBehaviour duplicateBehaviour,
                     DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour)
    {
        UserMessage message = new UserMessage(type, title == null ? "" : title, content == null ? "" : content, LocalTime.now());
        switch (type)
        {
            case ERROR -> LOGGER.error("{}: {}", message.title(), message.content());
            case WARNING -> LOGGER.warn("{}: {}", message.title(), message.content());
            default -> LOGGER.info("{}: {}", message.title(), message.content());
        }
        runOnFx(() -> {
            boolean duplicate = messages.stream().anyMatch(message::sameAs);
            if (duplicate && duplicateBehaviour == DuplicateBehaviour.REPLACE)
            {
                messages.removeIf(message::sameAs);
            }
            messages.addFirst(message);
            if (notificationBehaviour == NotificationBehaviour.ACTIVE)
            {
                unreadCount.set(unreadCount.get() + 1);
            }
            if (dialogShowBehaviour == DialogShowBehaviour.ALWAYS_SHOW
                || (dialogShowBehaviour == DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE && !duplicate))
            {
                show();
            }
        });
    }

    /** Shows the message window (on the FX thread). */
    public void show()
    {
        if (stage == null)
        {
            buildStage();
        }
        unreadCount.set(0);
        if (!stage.isShowing())
        {
            stage.show();
        }
        stage.toFront();
    }

    private void buildStage()
    {
        ListView<UserMessage> listView = new ListView<>(messages);
        listView.setCellFactory(view -> new ListCell<>()
        {
            @Override
            protected void updateItem(UserMessage item, boolean empty)
            {
                super.updateItem(item, empty);
                getStyleClass().removeAll("user-message-error", "user-message-warning", "user-message-info");
                if (empty || item == null)
                {
                    setText(null);
                    return;
                }
                setText(item.toString());
                setWrapText(true);
                getStyleClass().add("user-message-" + item.type().name().toLowerCase());
            }
        });
        VBox.setVgrow(listView, Priority.ALWAYS);

        Button clearButton = new Button("Clear All");
        clearButton.setOnAction(event -> clearAll());
        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> stage.hide());
        HBox buttons = new HBox(10, clearButton, closeButton);
        buttons.setPadding(new Insets(10));

        BorderPane root = new BorderPane(listView);
        root.setBottom(buttons);

        stage = new Stage();
        stage.setTitle("Messages");
        // owned by the application's main (top-level) window when one is showing, with its icons
        Window.getWindows().stream()
              .filter(window -> window instanceof Stage owner && owner.getOwner() == null && owner.isShowing())
              .findFirst()
              .ifPresent(window -> {
                  stage.initOwner(window);
                  stage.getIcons().addAll(((Stage) window).getIcons());
              });
        Scene scene = new Scene(root, 640, 320);
        scene.getStylesheets().add(UserMessageDialog.class.getResource("/appBase/AppStyleSheet.css").toExternalForm());
        stage.setScene(scene);
    }

    private static void runOnFx(Runnable runnable)
    {
        if (Platform.isFxApplicationThread())
        {
            runnable.run();
            return;
        }
        try
        {
            Platform.runLater(runnable);
        }
        catch (IllegalStateException e)
        {
            // no JavaFX toolkit (e.g. a program without a window): the message is only logged
        }
    }
}
