package application.notification.exceptions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.controlsfx.control.Notifications;

/**
 * What acting on a notification does; it knows the handler that raised it and the notification.
 */
public abstract class NotificationAction implements EventHandler<ActionEvent> {
    protected final NotificationHandler notificationHandler;
    protected final Notifications notifications;

    protected NotificationAction(NotificationHandler notificationHandler, Notifications notifications) {
        this.notificationHandler = notificationHandler;
        this.notifications = notifications;
    }
}
