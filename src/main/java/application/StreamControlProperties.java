/*
 * Holds the shared stream-control state: the current stream source, an observable start/stop
 * state, the connected device string split into its user-facing part and validity flags, a
 * scripted recording path and name, a GUI-initialised latch, and the callback that starts or stops
 * streaming. The scripted recording path overrides the user config's next recording root path. A
 * later clearScriptedRecordingPath puts the saved root path back, so the two calls are meant to be
 * used as a pair. onToggleRecording reads the state property to pick start or stop and hands the
 * choice to whatever callback setOnToggleStream installed.
 */
package application;

import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import properties.ConfigManager;
import properties.UserConfigManager;

public class StreamControlProperties {

    /**
     * Observable holder for the current source; createDataView polls it until a valid source
     * appears.
     */
    private final ObjectProperty<StreamSource> streamSourceProperty = new SimpleObjectProperty<>();

    /**
     * Starts as STOPPED, so the first onToggleRecording without an explicit flag asks the callback
     * to start.
     */
    private final ObjectProperty<StreamControlState> streamControlState = new SimpleObjectProperty<>(
            StreamControlState.STOPPED);

    private StringProperty connectedDeviceProperty = new SimpleStringProperty();
    private String scriptRecordingPath = "";
    private String lastScriptedRecordingPath = "";
    private String scriptRecordingName = "";
    private String lastScriptedRecordingName = "";
    /**
     * Null means no root path has been saved. The first setNextScriptRecordingPath fills it, and
     * clearScriptedRecordingPath restores it and sets it back to null.
     */
    private String preScriptRWPath = null;
    private boolean externalStreamStart = false;
    private String userDeviceString;
    private String rawDeviceString;
    /**
     * Stays true until a non-empty device string is set; it goes back to true when an empty string
     * is set.
     */
    private boolean nullDevice = true;
    private boolean validDevice = false;

    /**
     * One-shot latch whose count of zero means the GUI has finished initialising;
     * resetGuiInitialiseComplete replaces it rather than re-arming it.
     */
    private CountDownLatch guiInitialiseCompleteLatch = new CountDownLatch(1);
    /**
     * Defaults to a no-op, so toggling before setOnToggleStream is called does nothing.
     */
    private BiConsumer<Boolean, Boolean> onToggleStream = (b, b1) -> { };

    public ObjectProperty<StreamSource> getStreamSourceProperty() {
        return streamSourceProperty;
    }

    /**
     * Waits up to about 2 seconds for a source that is non-null and valid, then returns its view
     * 0, or null if none became valid in time. The sleep comes before the first check, so even a
     * ready source costs at least 100 ms.
     */
    public StreamSourceView createDataView() {
        StreamSourceView retVal = null;

        // Wait for stream source to initialise (if not immediately available)
        int timeout = 20;
        boolean proceed = false;

        // Post-decrement lets the loop run at most 20 times (timeout 20 down to 1), each preceded
        // by a 100 ms sleep.
        while (!proceed && timeout-- > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (getStreamSource() != null) {
                proceed = getStreamSource().isValid();
            }
        }

        // Checked again because the loop can end by running out of time as well as by finding a
        // valid source.
        if ((getStreamSource() != null) && getStreamSource().isValid()) {
            retVal = getStreamSource().createView(0);
        }
        return retVal;
    }

    public StreamSource getStreamSource() {
        return streamSourceProperty.get();
    }

    public void setStreamSource(StreamSource streamSource) {
        this.streamSourceProperty.set(streamSource);
    }

    public String getConnectedDevice() {
        return getConnectedDeviceProperty().get();
    }

    /**
     * connectedDevice must not be null, since isEmpty is called on it. An empty string only marks
     * a null device and keeps the user, raw and valid values from the previous device.
     */
    public void setConnectedDevice(String connectedDevice) {
        if (!connectedDevice.isEmpty()) {
            decodeDeviceString(connectedDevice);
            setNullDevice(false);
        } else {
            setNullDevice(true);
        }
        // The property is set last, so its listeners see the flags and decoded strings already
        // updated.
        getConnectedDeviceProperty().set(connectedDevice);
    }

    public boolean isConnectedDeviceVirtualDevice() {
        return false;
    }

    public String deviceSerialNumber() {
        return getUserDeviceString();
    }

    /**
     * A valid string has exactly two parts around "::". For example, "abc::123" gives user string
     * "123" and valid, while "abc" or "a::b::c" is invalid. Because split drops trailing empty
     * parts, "abc::" is also invalid.
     */
    private void decodeDeviceString(String connectedDevice) {
        setRawDeviceString(connectedDevice);
        String[] sa = connectedDevice.split("::");
        if (sa.length == 2) {
            setUserDeviceString(sa[1]);
            setValidDevice(true);
        } else {
            setUserDeviceString("Bad Device String Format");
            setValidDevice(false);
        }
    }

    /**
     * Applies the same two-part rule as decodeDeviceString but changes no state.
     */
    public boolean isValidDeviceString(String deviceString) {
        String[] sa = deviceString.split("::");
        if (sa.length == 2) {
            return true;
        }
        return false;
    }

    public StringProperty getConnectedDeviceProperty() {
        return connectedDeviceProperty;
    }

    public void setConnectedDeviceProperty(StringProperty connectedDeviceProperty) {
        this.connectedDeviceProperty = connectedDeviceProperty;
    }

    public String getUserDeviceString() {
        return userDeviceString;
    }

    public void setUserDeviceString(String userDeviceString) {
        this.userDeviceString = userDeviceString;
    }

    public String getRawDeviceString() {
        return rawDeviceString;
    }

    public void setRawDeviceString(String rawDeviceString) {
        this.rawDeviceString = rawDeviceString;
    }

    public boolean isNullDevice() {
        return nullDevice;
    }

    private void setNullDevice(boolean nullDevice) {
        this.nullDevice = nullDevice;
    }

    public boolean isValidDevice() {
        return validDevice;
    }

    private void setValidDevice(boolean validDevice) {
        this.validDevice = validDevice;
    }

    public String getScriptRecordingPath() {
        return scriptRecordingPath;
    }

    public String getScriptRecordingName() {
        return scriptRecordingName;
    }

    public boolean hasNextScriptRecordingPath() {
        return !scriptRecordingPath.isEmpty() && !scriptRecordingName.isEmpty();
    }

    /**
     * The last* copies are kept after clearScriptedRecordingPath, so the most recent scripted path
     * and name stay readable.
     */
    public void setNextScriptRecordingPath(String recordingPath, String recordingName) {
        scriptRecordingPath = recordingPath;
        lastScriptedRecordingPath = recordingPath;
        scriptRecordingName = recordingName;
        lastScriptedRecordingName = recordingName;

        //record current mainline recording path- this will be restored
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        // Saves the root path before overwriting it, so clear can restore it. Two calls without a
        // clear keep the path saved by the first call, so the original path is what gets restored.
        if (preScriptRWPath == null) {
            preScriptRWPath = userProperties.getNextRecordingRootPath();
        }
        userProperties.setNextRecordingRootPath(recordingPath);
    }

    /**
     * The root path is restored only when the saved path is non-empty. The saved path is reset to
     * null in every case, so the next scripted path saves afresh.
     */
    public void clearScriptedRecordingPath() {
        scriptRecordingPath = "";
        scriptRecordingName = "";

        if (preScriptRWPath != null && !preScriptRWPath.isEmpty()) {
            ConfigManager.getInstance().getUserConfigManager().setNextRecordingRootPath(preScriptRWPath);
        }
        preScriptRWPath = null;
    }

    public String getLastScriptedRecordingPath() {
        return lastScriptedRecordingPath;
    }

    public String getLastScriptedRecordingName() {
        return lastScriptedRecordingName;
    }

    public boolean isExternalStreamStart() {
        return externalStreamStart;
    }

    public void setExternalStreamStart(boolean externalStreamStart) {
        this.externalStreamStart = externalStreamStart;
    }

    public boolean isGuiInitialiseComplete() {
        return guiInitialiseCompleteLatch.getCount() == 0;
    }

    public void setGuiInitialiseComplete() {
        guiInitialiseCompleteLatch.countDown();
    }

    /**
     * resetGuiInitialiseComplete swaps in a new latch, so a reference fetched before the reset
     * keeps its old count of zero.
     */
    public CountDownLatch getGuiInitialiseCompleteLatch() {
        return guiInitialiseCompleteLatch;
    }

    /**
     * The latch is only replaced once it has reached zero. A still-pending latch is kept, so
     * threads already waiting on it are released by the next setGuiInitialiseComplete.
     */
    public void resetGuiInitialiseComplete() {
        if (isGuiInitialiseComplete()) {
            guiInitialiseCompleteLatch = new CountDownLatch(1);
        }
    }

    /**
     * STOPPED or STOPPING means start; every other state means stop.
     */
    public void onToggleRecording(boolean userInteractionExcepted) {
        boolean start;
        switch(streamControlState.get()) {
            case STOPPED:
            case STOPPING:
                start = true;
                break;
            default:
                start = false;
                break;
        }
        onToggleRecording(userInteractionExcepted, start);
    }

    public void onToggleRecording(boolean userInteractionExcepted, boolean start) {
        onToggleStream.accept(userInteractionExcepted, start);
    }

    public void setOnToggleStream(BiConsumer<Boolean, Boolean> onToggleStream) {
        this.onToggleStream = onToggleStream;
    }

    public StreamControlState getStreamControlState() {
        return streamControlState.get();
    }

    public ObjectProperty<StreamControlState> streamControlStateProperty() {
        return streamControlState;
    }

    public void setStreamControlState(StreamControlState state) {
        this.streamControlState.set(state);
    }

}
