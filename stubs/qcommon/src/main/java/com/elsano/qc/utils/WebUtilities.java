// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.OSErrorPair;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Opens the system browser or mail client. Failures come back in the pair (message
 * "Header: details"), never as exceptions.
 */
public final class WebUtilities {

    private WebUtilities() {
    }

    public static OSErrorPair<Boolean> startBrowser(String url) {
        try {
            URI uri = new URI(url);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return OSErrorPair.ok(true);
            }
            return openWithCommand(uri.toString(), "Browser Error");
        } catch (Exception exception) {
            return OSErrorPair.error(false, "Browser Error: unable to open " + url + " (" + exception.getMessage() + ")");
        }
    }

    public static OSErrorPair<Boolean> startEmail(String to, String subject, String body) {
        try {
            String mailto = "mailto:" + encode(to) + "?subject=" + encode(subject) + "&body=" + encode(body);
            URI uri = new URI(mailto);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                Desktop.getDesktop().mail(uri);
                return OSErrorPair.ok(true);
            }
            return openWithCommand(mailto, "Email Error");
        } catch (Exception exception) {
            return OSErrorPair.error(false, "Email Error: unable to start the email client (" + exception.getMessage() + ")");
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Falls back to the desktop's opener command when java.awt.Desktop can't do it. */
    private static OSErrorPair<Boolean> openWithCommand(String target, String header) throws IOException {
        String[] command;
        if (OS.isWindows()) {
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
        } else if (OS.isMac()) {
            command = new String[]{"open", target};
        } else if (OS.isUnix()) {
            command = new String[]{"xdg-open", target};
        } else {
            return OSErrorPair.error(false, header + ": no way to open " + target + " on this operating system");
        }
        new ProcessBuilder(command).start();
        return OSErrorPair.ok(true);
    }
}
