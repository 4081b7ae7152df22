package appBase;

import application.qpsMainController;
import application.userMessages.UserMessageDialog;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The quiet update check at start: when the update location names a newer version, the user is
 * told in the main window's messages; when it cannot be reached, that is noted in the messages
 * without bringing them up.
 */
public class AppVersionChecker
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AppVersionChecker.class);

    private final qpsMainController mainController;

    public AppVersionChecker(qpsMainController mainController)
    {
        this.mainController = mainController;
    }

    /** Runs in the background; returns at once. */
    public void checkLatestVersion()
    {
        CompletableFuture.supplyAsync(LatestVersion::check).thenAccept(this::report);
    }

    private void report(LatestVersion.Result result)
    {
        if (result.isError())
        {
            LOGGER.info("Update check: {}", result.error());
            UserMessageDialog.showInfo("Update Check", result.error(),
                                       UserMessageDialog.DuplicateBehaviour.REPLACE,
                                       UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW,
                                       UserMessageDialog.NotificationBehaviour.NONE);
        }
        else if (result.isNewer())
        {
            LOGGER.info("Update check: version {} is available", result.latestVersion());
            // the messages come up only over a main window already shown, else they wait in the list
            UserMessageDialog.showInfo("Update Available",
                                       "Version " + result.latestVersion() + " of " + AppVersion.getAppName()
                                       + " is available; this is version " + AppVersion.getAppVersion() + ".",
                                       UserMessageDialog.DuplicateBehaviour.REPLACE,
                                       mainController.getIsShown() ? UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW
                                                                   : UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW,
                                       UserMessageDialog.NotificationBehaviour.ACTIVE);
        }
    }
}
