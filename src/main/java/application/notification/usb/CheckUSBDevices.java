package application.notification.usb;

import IOCommand.CmdStruct;

import application.userMessages.UserMessageDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import qis.QISIOServer;
import qis.QISManager;

/**
 * At start-up, asks QIS which USB devices it found but could not open ($scanerrors) and warns the
 * user about them (a device in use by another program, or without permission or driver).
 */
public class CheckUSBDevices {

    private static final Logger LOGGER = LogManager.getLogger();

    public CheckUSBDevices() {
    }

    public void check() {
        if (!QISManager.isInstanceCreated()) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            QISIOServer server = QISManager.getInstance().getQISIOServer();
            if (server == null || !server.isConnected()) {
                return;
            }
            CmdStruct cmd = new CmdStruct("$scanerrors");
            server.executeCommand(cmd);
            List<String> problems = usbProblems(cmd.response);
            if (!problems.isEmpty()) {
                UserMessageDialog.showWarning("USB Devices", "These USB devices could not be opened:\n\n" + String.join("\n", problems));
            }
        });
    }

    /** "device: error" for each USB device of a $scanerrors reply (a JSON object of error lists). */
    static List<String> usbProblems(List<String> response) {
        List<String> problems = new ArrayList<>();
        StringBuilder json = new StringBuilder();
        for (String line : response) {
            if (!line.trim().startsWith(">")) {
                json.append(line);
            }
        }
        try {
            JsonElement element = JsonParser.parseString(json.toString().trim());
            if (!element.isJsonObject()) {
                return problems;
            }
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getKey().toUpperCase().startsWith("USB") && entry.getValue().isJsonArray()) {
                    for (JsonElement error : entry.getValue().getAsJsonArray()) {
                        problems.add(entry.getKey() + ": " + error.getAsString());
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.debug("No scan errors read: {}", e.getMessage());
        }
        return problems;
    }
}
