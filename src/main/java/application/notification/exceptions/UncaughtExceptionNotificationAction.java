/*
 * Handles a click on the uncaught-exception toast. It shortens the toast to one second, clears the
 * handler's showing flag and timer so a new toast can appear, then opens ViewReportDialog2 for the
 * failing thread and its throwable.
 */
package application.notification.exceptions;

import javafx.event.ActionEvent;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

public class UncaughtExceptionNotificationAction extends NotificationAction {
    /**
     * The thread and throwable from the original failure are kept only to build the report.
     */
    private final Thread thread;
    private final Throwable exception;

    public UncaughtExceptionNotificationAction(NotificationHandler notificationHandler,
                                               Notifications notifications,
                                               Thread thread,
                                               Throwable exception) {
        super(notificationHandler, notifications);
        this.thread = thread;
        this.exception = exception;
    }

    @Override
    public void handle(ActionEvent event) {
        notifications.hideAfter(Duration.seconds(1.0));
        notificationHandler.setIsNotificationShowing(false);
        notificationHandler.cancelNotificationTimer();

        ViewReportDialog2 viewUncaughtExceptionDialog = new ViewReportDialog2(thread, exception);
        viewUncaughtExceptionDialog.show();
    }
}
