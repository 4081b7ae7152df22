/*
 * Sends text commands over a QIS socket connection and turns each reply into a
 * DeviceResponseObject, with blocking, background and JavaFX-thread variants of the same call.
 * Every async overload ends in the private recursive sendCommand, run on a virtual-thread
 * executor; the UI variants pass their consumers to runOnFxThread. Failed replies go to an error
 * consumer, and a busy reply is retried a bounded number of times. A reply containing "Device
 * Communication Fault" raises a dialog. When polling is enabled, a single-thread scheduler
 * refreshes an observable device list and a per-device scan-error map once a second. The
 * constructor blocks until the version query finishes.
 */
package qis;

import IOCommand.CmdStruct;
import IOCommand.DeviceResponseObject;

import application.userMessages.UserMessageDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elsano.qc.jfxutils.JavaFXUtilities;

import norroRen.DeviceCommandInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its DeviceCommandInterface methods pass a caller's CmdStruct straight to the connection, while
 * the sendCommand family builds its own CmdStruct and classifies the reply.
 */
public class QISIOServer implements DeviceCommandInterface {

    private final static Logger LOGGER = LoggerFactory.getLogger(QISIOServer.class);
    /**
     * Retries run while attempt < 4 and attempt starts at 0, so a busy command is sent at most
     * five times. The waits between sends total 2000 + 3 × 1000 = 5000 ms.
     */
    private static final int MAX_COMMAND_ATTEMPTS = 4;

    private final QISSocketConnection connection;

    /**
     * Used only for device polling. Each tick just dispatches two async commands, so it returns
     * quickly.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Changed only inside refreshDeviceList's consumer, which runs through runOnFxThread, so
     * listeners see changes from that path.
     */
    private final ObservableList<String> deviceList = FXCollections.observableArrayList();
    /**
     * Maps a device name to the error strings from the last "$scanerrors" reply. It is updated
     * through runOnFxThread like deviceList.
     */
    private final ObservableMap<String, List<String>> scanErrors = FXCollections.observableHashMap();
    /**
     * Gives each async command its own virtual thread. Because sendCommand is synchronized, the
     * commands still reach the connection one at a time.
     */
    private final ExecutorService offUIExecutor;

    /**
     * Null while polling is off. It is set and cleared only by enableDevicePolling.
     */
    private ScheduledFuture<?> devicePollFuture;

    /**
     * Stays empty if the version query fails or returns no lines.
     */
    private String version = "";

    public QISIOServer(QISSocketConnection connection) {
        this.connection = connection;
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.offUIExecutor = Executors.newVirtualThreadPerTaskExecutor();

        // Any failure of this query is only logged, so a server that cannot report its version
        // still constructs.
        CompletableFuture<Boolean> versionFuture = sendCommandAsync("$version", deviceResponseObject -> {
            List<String> lines = deviceResponseObject.getTrimmedResponseLines();
            // Takes the first trimmed reply line. An empty reply leaves the version as "".
            this.version = lines.isEmpty() ? "" : lines.getFirst().trim();
        }, error -> LOGGER.warn("Failed to get QIS version: {}", error));
        try {
            // Blocks construction until the query finishes. The inner consumers catch processing
            // errors, so a failed query usually completes the future with false rather than
            // exceptionally.
            versionFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            // Construction carries on with the version still "".
            LOGGER.error("Failed to get QIS version");
        }
    }

    /**
     * Skipped when disconnected. A failure here goes to the default error dialog, so a disconnect
     * between the check and the send shows a dialog on that tick.
     */
    private void refreshDeviceList() {
        if(isConnected()) {
            sendCommandAsyncUIResponse("$list details extended", deviceResponseObject -> {
                List<String> entries = deviceResponseObject.getTrimmedResponseLines();
                // Compares element by element and rewrites the list only when it differs, so list
                // listeners are not fired every second for an unchanged device set.
                if (!deviceList.equals(entries)) {
                    deviceList.clear();
                    deviceList.addAll(entries);
                }
            });
        }
    }

    /**
     * Mirrors the JSON object from "$scanerrors" into scanErrors: keys missing from the reply are
     * removed and keys present are replaced.
     */
    private void refreshScanErrors() {
        if(isConnected()) {
            sendJsonObjectCommandAsyncUIResponse("$scanerrors", parsed -> {

                // Iterates over a copy of the keys, so removing entries does not modify the set
                // being looped over.
                Set<String> existingDeviceErrors = new HashSet<>(scanErrors.keySet());
                existingDeviceErrors.forEach(e -> {
                    if(!parsed.has(e)){
                        scanErrors.remove(e);
                    }
                });

                // Each value is read as a JSON array of strings, and put replaces any earlier
                // list. For example, with keys {A, B} and the reply {"A":["e1"]}, B is removed and
                // A becomes ["e1"].
                parsed.entrySet().forEach(e -> {
                    String device = e.getKey();
                    List<String> errors = new ArrayList<>();
                    e.getValue().getAsJsonArray().forEach(a -> errors.add(a.getAsString()));
                    scanErrors.put(device, errors);
                });
            });
        }
    }

    /**
     * Fire-and-forget: the reply is ignored, and an error shows the default "Command Error"
     * dialog.
     */
    public void showQISTerminal() {
        if(isConnected()) {
            sendCommandAsync("$showterminal", object -> {
            });
        }
    }

    /**
     * Sends the given text after a single space, e.g. "ls" becomes "$showterminal ls".
     */
    public void showQISTerminal(String command) {
        if(isConnected()) {
            sendCommandAsync("$showterminal " + command, object -> {
            });
        }
    }

    public void hideQISTerminal() {
        if(isConnected()) {
            sendCommandAsync("$hideterminal", object -> {});
        }
    }

    /**
     * Runs on the caller's thread and waits for the shared lock. The reply is accepted as success
     * whatever it holds, and errors are dropped.
     */
    public void shutdownQIS() {
        if(isConnected()) {
            sendCommand("$shutdown", object -> true, s -> {});
        }
    }

    /**
     * Polling is cancelled before the socket closes, so no new tick sends on a closing connection.
     * The executors are then shut down, which stops them accepting new tasks.
     */
    public void shutdown() {
        enableDevicePolling(false);
        connection.forceClose();
        scheduledExecutorService.shutdown();
        offUIExecutor.shutdown();
    }

    /**
     * Both checks must hold. A valid connection with a closed socket counts as disconnected.
     */
    public boolean isConnected() {
        return connection.isValid() && connection.socketIsOpen();
    }

    /**
     * Enabling twice is harmless, because a new task is scheduled only when none exists or the old
     * one was cancelled. The first tick runs at once, then one runs every second.
     */
    public void enableDevicePolling(boolean enable) {
        if(enable) {
            if (devicePollFuture == null || devicePollFuture.isCancelled()) {
                devicePollFuture = scheduledExecutorService.scheduleAtFixedRate(() -> {
                    refreshDeviceList();
                    refreshScanErrors();
                }, 0L, 1L, TimeUnit.SECONDS);
            }
        }else{
            if (devicePollFuture != null) {
                // false lets a tick already running finish instead of interrupting it.
                devicePollFuture.cancel(false);
                devicePollFuture = null;
            }
        }

    }

    /**
     * Synchronized on the same monitor as sendCommand, so these commands never interleave with
     * queued async commands on the connection.
     */
    @Override
    public synchronized void executeCommand(CmdStruct cmd) {
        if(!isConnected()) {
            // The failure line ends with the prompt so callers parse it like a real reply.
            cmd.response.add("Fail: No QIS connection found\r\n>");
            return;
        }
        connection.executeCommand(cmd);
        if(!cmd.response.isEmpty()) {
            // Every response line is scanned, and one match is enough to show the dialog.
            // SHOW_IF_NOT_DUPLICATE is passed for repeated faults.
            boolean deviceCommsFault = cmd.response.stream().anyMatch(s -> s.contains("Device Communication Fault"));
            if (deviceCommsFault) {
                LOGGER.warn("Device Communication Fault detected in response");
                UserMessageDialog.showError("Device Communication Fault", "A fault occurred while communicating with the device.\n\n" +
                                "This may be due to a physical connection fault, a network issue or a problem with the device itself.\n" +
                                "QPS may no longer reflect the correct state of the device.\n\n" +
                                "Attempting to reconnect to the device might resolve the issue," +
                                " but if the problem persists please check the device and its connections.\n",
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                        UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        }
    }

    /**
     * Uses the same lock and disconnect handling as executeCommand but skips the fault scan.
     */
    public synchronized void executeBulkDataCommand(CmdStruct cmd) {
        if(!isConnected()) {
            cmd.response.add("Fail: No QIS connection found\r\n>");
            return;
        }
        connection.executeBulkDataCommand(cmd);
    }

    /**
     * Returns the live list that polling updates, for binding or listening, not a snapshot.
     */
    public ObservableList<String> getDeviceList(){
        return deviceList;
    }

    /**
     * Returns the live map that polling updates.
     */
    public ObservableMap<String, List<String>> getScanErrors() {
        return scanErrors;
    }

    /**
     * Joins device and command with one space, e.g. device "D1" and "set x" give "D1 set x".
     */
    public CompletableFuture<Boolean> sendCommandAsyncUIResponse(String device, String command,
                                                                 Consumer<DeviceResponseObject> responseConsumer) {
        return sendCommandAsyncUIResponse(device + " " + command, responseConsumer);
    }

    /**
     * Its default error handler shows a "Command Error" dialog, reached through runOnFxThread.
     */
    public CompletableFuture<Boolean> sendCommandAsyncUIResponse(String command,
                                                                 Consumer<DeviceResponseObject> responseConsumer) {
        return sendCommandAsyncUIResponse(command, responseConsumer, (error) ->
                UserMessageDialog.showError("Command Error", error,
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                        UserMessageDialog.NotificationBehaviour.ACTIVE));
    }

    public CompletableFuture<Boolean> sendCommandAsyncUIResponse(String device, String command,
                                                                 Consumer<DeviceResponseObject> responseConsumer,
                                                                 Consumer<String> errorConsumer) {
        return sendCommandAsyncUIResponse(device + " " + command, responseConsumer, errorConsumer);
    }

    /**
     * Both consumers are handed to runOnFxThread. The future's true means the reply was accepted
     * and handed off, not that the consumer has already run.
     */
    public CompletableFuture<Boolean> sendCommandAsyncUIResponse(String command,
                                                                 Consumer<DeviceResponseObject> responseConsumer,
                                                                 Consumer<String> errorConsumer) {
        return sendCommandAsync(command, deviceResponseObject -> {
                            JavaFXUtilities.runOnFxThread(() -> responseConsumer.accept(deviceResponseObject));
                        },
                error -> JavaFXUtilities.runOnFxThread(() -> errorConsumer.accept(error)));
    }

    /**
     * Runs the consumer on the executor's thread. Use the UI variants when the consumer touches
     * JavaFX state.
     */
    public CompletableFuture<Boolean> sendCommandAsync(String command,
                                                       Consumer<DeviceResponseObject> responseConsumer) {
        return sendCommandAsync(command, responseConsumer, (error) ->
                UserMessageDialog.showError("Command Error", error,
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                        UserMessageDialog.NotificationBehaviour.ACTIVE));
    }

    /**
     * Turns a Consumer into a Boolean function: a thrown exception is logged and gives false, so
     * consumer errors never escape the future.
     */
    public CompletableFuture<Boolean> sendCommandAsync(String command,
                                                       Consumer<DeviceResponseObject> responseConsumer,
                                                       Consumer<String> errorConsumer) {
        return sendCommandAsync(command, (response) -> {
            try {
                responseConsumer.accept(response);
            } catch (Exception e) {
                LOGGER.error("Failed to process response to command {}", command, e);
                return false;
            }
            return true;
        }, errorConsumer);
    }

    public CompletableFuture<Boolean> sendCommandAsync(String device, String command,
                                                       Function<DeviceResponseObject, Boolean> responseConsumer,
                                                       Consumer<String> errorConsumer) {
        return sendCommandAsync(device + " " + command, responseConsumer, errorConsumer);
    }

    /**
     * The future yields sendCommand's result: false on any failure, otherwise whatever the
     * response function returns.
     */
    public CompletableFuture<Boolean> sendCommandAsync(String command,
                                                       Function<DeviceResponseObject, Boolean> responseConsumer,
                                                       Consumer<String> errorConsumer) {
        return CompletableFuture.supplyAsync(() ->
                sendCommand(command, responseConsumer, errorConsumer), offUIExecutor);
    }

    /**
     * JSON is parsed on the worker thread, and only the consumer runs through runOnFxThread. A
     * non-JSON or unparseable reply returns false after logging, without calling the error dialog.
     */
    public CompletableFuture<Boolean> sendJsonObjectCommandAsyncUIResponse(String command,
                                                                           Consumer<JsonObject> responseConsumer) {
        return CompletableFuture.supplyAsync(() ->
                sendCommand(command, response -> {
                    if (response.isJson) {
                        try {
                            // getAsJsonObject throws if the top level is an array or primitive.
                            // The catch below turns that into false.
                            JsonObject jsonResponse = JsonParser.parseString(response.responseJsonRaw).getAsJsonObject();
                            JavaFXUtilities.runOnFxThread(() -> responseConsumer.accept(jsonResponse));
                            return true;
                        } catch (Exception e) {
                            LOGGER.error("Failed to parse JSON response to command {}", command, e);
                            return false;
                        }
                    } else {
                        LOGGER.error("Command {} did not return a JSON response", command);
                        return false;
                    }
                }, error ->
                        UserMessageDialog.showError("Command Error", error,
                                UserMessageDialog.DuplicateBehaviour.REPLACE,
                                UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                                UserMessageDialog.NotificationBehaviour.ACTIVE)
                ), offUIExecutor);
    }

    /**
     * Like the object variant, but it accepts any JSON value, including arrays and primitives.
     */
    public CompletableFuture<Boolean> sendJsonElementCommandAsyncUIResponse(String command,
                                                                            Consumer<JsonElement> responseConsumer) {
        return CompletableFuture.supplyAsync(() ->
                sendCommand(command, response -> {
                    if (response.isJson) {
                        try {
                            JsonElement jsonResponse = JsonParser.parseString(response.responseJsonRaw);
                            JavaFXUtilities.runOnFxThread(() -> responseConsumer.accept(jsonResponse));
                            return true;
                        } catch (Exception e) {
                            LOGGER.error("Failed to parse JSON response to command {}", command, e);
                            return false;
                        }
                    } else {
                        LOGGER.error("Command {} did not return a JSON response", command);
                        return false;
                    }
                }, error ->
                        UserMessageDialog.showError("Command Error", error,
                                UserMessageDialog.DuplicateBehaviour.REPLACE,
                                UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                                UserMessageDialog.NotificationBehaviour.ACTIVE)
                ), offUIExecutor);
    }

    private synchronized boolean sendCommand(String command,
                                             Function<DeviceResponseObject, Boolean> responseConsumer,
                                             Consumer<String> errorConsumer) {
        // Starts the attempt count at 0, which the busy-retry limit counts from.
        return sendCommand(command, responseConsumer, errorConsumer, 0);
    }

    /**
     * Synchronized and recursive, so the lock is held through every retry and sleep, and other
     * commands wait until this one finishes.
     */
    private synchronized boolean sendCommand(String command,
                                             Function<DeviceResponseObject, Boolean> responseConsumer,
                                             Consumer<String> errorConsumer, int attempt) {
        CmdStruct cmdStruct = new CmdStruct(command);
        // When disconnected, a failure line is added instead, so the same parsing path below
        // reports the failure.
        if(!isConnected()) {
            cmdStruct.response.add("Fail: No QIS connection found\r\n>");
        }else {
            this.connection.executeCommand(cmdStruct);
        }
        if(!cmdStruct.response.isEmpty()) {
            boolean deviceCommsFault = cmdStruct.response.stream().anyMatch(s -> s.contains("Device Communication Fault"));
            if (deviceCommsFault) {
                LOGGER.warn("Device Communication Fault detected in response");
                UserMessageDialog.showError("Device Communication Fault", "A fault occurred while communicating with the device.\n\n" +
                                "This may be due to a physical connection fault, a network issue or a problem with the device itself.\n" +
                                "QPS may no longer reflect the correct state of the device.\n\n" +
                                "Attempting to reconnect to the device might resolve the issue," +
                                " but if the problem persists please check the device and its connections.\n",
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                        UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        }
        // Parsing the CmdStruct sets the status flags, error code and raw text tested below.
        DeviceResponseObject response = new DeviceResponseObject(cmdStruct);
        // Anything that is not a recognised successful response is treated as a failure
        if(!response.isSUCCESS && !response.isXML && !response.isOK &&
                !response.isJson && ((!response.isMultilineResponse || response.isFAIL || response.isTIMEOUT) &&
                (!response.isTwoLineResponse || response.isFAIL || response.isTIMEOUT))) {

            if(response.isFAIL) {
                // Only this code, which the log calls a busy response, is retried. Every other
                // FAIL, and a busy reply once attempt reaches 4, falls through to the error
                // branch.
                if (response.errorCode.equals("0x61") && attempt < MAX_COMMAND_ATTEMPTS){
                    LOGGER.error("Busy response while sending command " + command +
                            ", retrying: " + response.errorCode + " -> " + response.errorDescription);
                    // The first retry waits 2000 ms and later ones 1000 ms. Sends at attempts 0 to
                    // 4 wait 2000, 1000, 1000, 1000.
                    long delay = (attempt == 0) ? 2000 : 1000;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        LOGGER.error("Error while waiting to resend command " +
                                command + " failed with error: " + e.getMessage(), e);
                        String error = "An error occurred while waiting to resend a rejected command";
                        errorConsumer.accept(error);
                        return false;
                    }
                    // The retry returns the same kind of result, so the caller sees only the final
                    // attempt's outcome.
                    return sendCommand(command, responseConsumer, errorConsumer, attempt + 1);
                } else {
                    // The log keeps the device's error code and description. The error consumer
                    // gets only a generic message.
                    LOGGER.error("Command " + command + " failed with error: " +
                            response.errorCode + " -> " + response.errorDescription);
                    String error = "An error occurred while sending commands to the device";
                    errorConsumer.accept(error);
                    return false;
                }
            } else if(response.isTIMEOUT) {
                // The timeout branch is checked after FAIL, so a reply flagged as both is handled
                // as a FAIL.
                LOGGER.error("Command " + command + " failed with timeout");
                String error = "A timeout occurred while sending commands to the device";
                errorConsumer.accept(error);
                return false;
            } else {
                // The raw text can be null, so it is logged only when present.
                if(response.rawDeviceResponse != null) {
                    LOGGER.error("Command " + command + " failed with response: " + response.rawDeviceResponse);
                } else {
                    LOGGER.error("Command " + command + " failed");
                }
                String error = "An error occurred while sending commands to the device";
                errorConsumer.accept(error);
                return false;
            }

        }
        // Reached only for a recognised success. The response function's Boolean becomes the
        // method's result.
        return responseConsumer.apply(response);
    }

    /**
     * Stays "" until the constructor's version query succeeds.
     */
    public String getVersion() {
        return version;
    }
}
