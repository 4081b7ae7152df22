/*
 * Shows at most one uncaught-exception toast at a time, using a ControlsFX notification in the
 * bottom-right corner of the primary stage's screen. A flag blocks new toasts while one is up, and
 * a task on a Timer clears the flag once the hide delay has passed. Clicking the toast runs
 * UncaughtExceptionNotificationAction, which clears the flag and replaces the timer itself. A
 * single instance is created lazily through a double-checked lock.
 */
package application.notification.exceptions;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Timer;
import java.util.TimerTask;

import javafx.geometry.Pos;
import javafx.stage.Screen;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

import utils.stats.CacheStats;

public class NotificationHandler {
    /**
     * The field is volatile so that the unlocked first check in getInstance sees a fully
     * constructed instance.
     */
    static private volatile NotificationHandler notificationHandler = null;

    /**
     * The flag is written by the calling thread, by the timer thread and by the click handler.
     */
    private boolean isNotificationShowing = false;
    private Timer notificationTimer = new Timer();

    /**
     * The first check skips the lock once the instance exists, and the second check inside the
     * lock stops two racing threads from each creating one.
     */
    static public NotificationHandler getInstance() {
        if (notificationHandler == null) {
            synchronized (CacheStats.class) {
                if (notificationHandler == null) {
                    notificationHandler = new NotificationHandler();
                }
            }
        }
        return notificationHandler;
    }

    public enum NotificationType {
        Log,
        UNCAUGHT_EXCEPTION
    }

    public enum ShowType {
        SHOW,
        SHOW_WARNING,
        SHOW_INFORMATION,
        SHOW_ERROR,
        SHOW_CONFIRM
    }

    private NotificationHandler() { }

    public void showUncaughtExceptionNotification(String title,
                                                  String text,
                                                  Duration hideAfter,
                                                  ShowType showType,
                                                  Thread thread,
                                                  Throwable exception) {

        // While a toast is up, later calls are dropped, so a burst of exceptions produces a single
        // toast.
        if (isNotificationShowing)
            return;

        // The toast takes the primary stage's screen as its owner, so it appears on the same
        // monitor as the application.
        Screen appScreen = JavaFXUtilities.stageScreen(Globals.primaryStage);

        Notifications notifications = Notifications.create()
                .title(title)
                .text(text)
                .position(Pos.BOTTOM_RIGHT)
                .hideAfter(hideAfter)
                .darkStyle()
                .hideCloseButton()
                .owner(appScreen);

        // The action gets this handler so that a click can reset the flag and the timer.
        NotificationAction action = new UncaughtExceptionNotificationAction(this, notifications, thread, exception);

        notifications.onAction(action);

        // Must be on FX thread to show the notification.
        JavaFXUtilities.runOnFxThread(() -> {
            if (showType == ShowType.SHOW_WARNING)
                notifications.showWarning();
            else if (showType == ShowType.SHOW_INFORMATION)
                notifications.showInformation();
            else if (showType == ShowType.SHOW_ERROR)
                notifications.showError();
            else if (showType == ShowType.SHOW_CONFIRM)
                notifications.showConfirm();
            else
                notifications.show();
        });

        // The flag is set on the calling thread straight away, not inside the FX runnable, so a
        // call arriving before the toast is drawn is already blocked.
        isNotificationShowing = true;

        // For example, a five-second hideAfter becomes 5000 ms, after which the flag clears to
        // match the toast's own hide; the cast drops fractional milliseconds.
        notificationTimer.schedule(new NotificationTimerTask(), (long) hideAfter.toMillis());
    }

    public boolean isNotificationShowing() {
        return isNotificationShowing;
    }

    public void setIsNotificationShowing(boolean isNotificationShowing) {
        this.isNotificationShowing = isNotificationShowing;
    }

    /**
     * Cancelling discards the pending task, so it cannot fire during a later toast and clear that
     * toast's flag early.
     */
    public void cancelNotificationTimer() {
        notificationTimer.cancel();
        // A cancelled Timer cannot schedule again, so replace it for later notifications.
        notificationTimer = new Timer();
    }

    /**
     * This is an inner class, not a static nested one, so run can reach the handler's flag.
     */
    class NotificationTimerTask extends TimerTask {

        public NotificationTimerTask() { }

        @Override
        public void run() {
            isNotificationShowing = false;
        }
    }
}
