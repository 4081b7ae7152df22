/*
 * Opens the bundled user manual at its command-reference section in the system browser. It first
 * checks that the manual's HTML file exists, then builds a file URI with a "#command-reference"
 * fragment. On Windows and macOS the browser is given a temporary HTML page that redirects to that
 * URI; on Unix it gets the URI directly. Browser failures are shown in a warning dialog, while I/O
 * errors from writing the redirect page are only logged.
 */
package docs;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

public class DocsUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DocsUtil.class);

    public static void menuHelpOpenDocCommandReference(MenuItem menuItem) {
        File manualHtmlFile = CommonFiles.getUserManualHtmlFile();
        if (!manualHtmlFile.exists()) {
            UserMessageDialog.showWarning("Manual Not Found", "The QPS Automation Manual could not be found.");
            return;
        }

        try {
            String target = manualHtmlFile.toPath().toUri() + "#command-reference";
            String url;
            if (OS.isWindows()) {
                url = createRedirectPage(target).toUri().toString();
            } else if (OS.isMac()) {
                url = createRedirectPage(target).toUri().toString();
            } else if (OS.isUnix()) {
                url = target;
            } else {
                UserMessageDialog.showWarning("Browser Error", "Unable to open the Command Reference on this operating system.");
                return;
            }

            OSErrorPair<Boolean> response = WebUtilities.startBrowser(url);
            // startBrowser reports failure through the pair rather than by throwing. getQ holds
            // "Header: details"; the details are shown under the title.
            if (response.isError()) {
                // If the message has no colon, indexOf returns -1, so the substring starts at 0
                // and the whole message is shown.
                UserMessageDialog.showWarning("Browser Error", response.getQ().substring(response.getQ().indexOf(":") + 1).trim());
            }
        } catch (IOException exception) {
            LOGGER.error("Error opening command reference", exception);
        }
    }

    /**
     * Writes a temporary HTML file that sends the browser to target in three ways: a zero-delay
     * meta refresh, a script calling location.replace, and a plain link as the last fallback.
     */
    private static Path createRedirectPage(String target) throws IOException {
        Path redirect = Files.createTempFile("qps-command-reference", ".html");
        // The temp file is removed only when the JVM exits normally, so each call adds one file
        // that lasts until then.
        redirect.toFile().deleteOnExit();
        Files.writeString(redirect,
                "<!DOCTYPE html>" +
                "<html><head><meta charset=\"utf-8\">" +
                "<meta http-equiv=\"refresh\" content=\"0; url=" + target + "\">" +
                "<script>location.replace(\"" + target + "\");</script>" +
                "</head><body>" +
                "<a href=\"" + target + "\">Command Reference</a>" +
                "</body></html>");
        return redirect;
    }
}
