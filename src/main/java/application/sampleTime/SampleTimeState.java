/*
 * Holds the sample-time settings for one view and picks live or archive mode at construction,
 * depending on whether a VirtualDevice was supplied. In both modes it records the group numbers
 * and whether there is one rate or several. Live mode also builds one sampling control per fixture
 * group. Combo-box listeners send each edit through handleCentralLogic, which clamps the value for
 * its group, writes it back into the boxes and sends it to the device on a background task. The
 * isUpdating and isProgrammaticUpdate flags stop the listeners reacting to the code's own writes
 * to the boxes, and lastSentValues drops repeated values per group. In archive mode the live
 * control maps stay null.
 */
package application.sampleTime;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import application.chartWindow.tabPanes.controls.MultiRecordingStreamSampling;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.ValueUnit;

import dataSource.FileSource;
import dataSource.StreamSource;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.VirtualDevice;

public class SampleTimeState {

    private final Logger LOGGER = LoggerFactory.getLogger(SampleTimeState.class);

    public enum SampleTimeMode { SINGLE_RATE, MULTI_RATE;}
    public enum DataSourceType { LIVE, ARCHIVE, COMPLEX_ARCHIVE; }
    /**
     * MULTI_RATE only when more than one group is found; a failed archive read leaves this null.
     */
    private SampleTimeMode sampleTimeMode;
    private DataSourceType dataSourceType;
    /**
     * Keys for controls and lastSentValues. In archive mode these are positions 0..n-1; in live
     * mode they are the fixture groups' own numbers.
     */
    private List<Integer> grpNumbers;
    private Fixture fixture;
    private final VirtualDevice virtualDevice;
    private final StreamSource streamSource;
    private boolean isBreakerDevice;
    /**
     * Re-entrancy guard for handleCentralLogic, which sets it while it writes into combo boxes so
     * the listeners those writes fire return at once.
     */
    private boolean isUpdating;

    // -----------------------------------------------------------------------
    // Live Mode Variables (Null in Archive Mode)
    // -----------------------------------------------------------------------
    private Map<Integer, RecordingStreamSampling> controls;
    private Map<Integer, List<FixtureChannel>> groupFixtureChannelsMap;
    private List<String> deviceGroups;

    // Map to track the last sample time sent to each group
    private final Map<Integer, String> lastSentValues = new ConcurrentHashMap<>();

    // Flag to silence listeners during programmatic updates
    private boolean isProgrammaticUpdate = false;

    /**
     * Only the single-box listener reads this flag; the per-group listeners rely on isUpdating.
     */
    public void setIgnoreListeners(boolean ignore) {
        this.isProgrammaticUpdate = ignore;
    }


    // Constructor
    public SampleTimeState(VirtualDevice virtualDevice, StreamSource streamSource){
        this.LOGGER.info("Initializing SampleTimeState...");
        this.virtualDevice = virtualDevice;
        this.streamSource = streamSource;
        this.isUpdating = false;

        // Runs after both final fields are set, because the mode chosen depends on virtualDevice
        // and archive setup reads streamSource.
        initialize();
    }

    private void initialize(){
        // Created before either branch so both modes can append group numbers to it.
        grpNumbers = new ArrayList<>();
        if (virtualDevice == null) {
            LOGGER.info("No VirtualDevice detected. initializing in ARCHIVE mode.");
            initializeArchiveMode();
        }else {
            LOGGER.info("VirtualDevice detected. Initializing in LIVE mode.");
            initializeLiveMode();
        }
    }

    private void initializeArchiveMode(){
        this.dataSourceType = DataSourceType.ARCHIVE;
        this.isBreakerDevice = false;

        // Any failure is only logged, leaving grpNumbers empty and sampleTimeMode null;
        // isMultiRate then reports false.
        try {
            FileSource fileSource = streamSource.getRwFileSource();
            StreamFileSet streamFileSet = fileSource.fileSet;
            List<List<ChannelInfoRecord>> grpChannels = streamFileSet.groupSampleTimeChannels();
            int numberGroups =  grpChannels.size();

            LOGGER.debug("Found {} channel groups in archive source.", numberGroups);

            for (int i = 0; i < numberGroups; i++) {
                // Archive groups are numbered by position; three channel groups give [0, 1, 2] and
                // MULTI_RATE.
                grpNumbers.add(i);
            }
            this.sampleTimeMode = (numberGroups > 1) ? SampleTimeMode.MULTI_RATE : SampleTimeMode.SINGLE_RATE;
            LOGGER.info("Archive Mode initialized. Mode: {}", sampleTimeMode);

        }catch (Exception e){
            LOGGER.error("Failed to initialize Archive Mode", e);
        }
    }

    private void initializeLiveMode(){
        this.dataSourceType = DataSourceType.LIVE;
        // Decided once from the device's runtime type.
        this.isBreakerDevice = virtualDevice instanceof BreakerMeasureDevice;
        LOGGER.debug("Is Breaker Device: {}", isBreakerDevice);

        this.fixture = virtualDevice.getFixture();

        if (fixture != null) {
            Queue<FixtureGroup> fixtureGroups = fixture.getFixtureGroups().getFixtureGroups();
            LOGGER.debug("Found {} fixture groups.", fixtureGroups.size());

            // With an empty queue, group 0 is added as a fallback; the loop below then adds
            // nothing, and the size check recomputes SINGLE_RATE, leaving grpNumbers as [0].
            if (fixtureGroups.isEmpty()) {
                LOGGER.warn("No fixture groups found in the fixture.");
                // Fallback
                this.sampleTimeMode = SampleTimeMode.SINGLE_RATE;
                this.grpNumbers.add(0);
            }

            //load groups
            for (FixtureGroup fg : fixtureGroups) {
                grpNumbers.add(fg.getNumber());
            }

            // Uses the queue size, not grpNumbers, so the fallback group 0 never counts toward
            // MULTI_RATE.
            this.sampleTimeMode = (fixtureGroups.size() > 1) ? SampleTimeMode.MULTI_RATE : SampleTimeMode.SINGLE_RATE;

        } else {
            // grpNumbers stays empty here, so initializeControls builds empty maps and never reads
            // the null fixture.
            LOGGER.warn("No fixture found on VirtualDevice. Defaulting to SINGLE_RATE.");
            this.sampleTimeMode = SampleTimeMode.SINGLE_RATE;
        }

        LOGGER.info("Live Mode initialized. Mode: {}", sampleTimeMode);
        // Must run after grpNumbers is filled, since one control, channel list and group name are
        // created per entry.
        initializeControls();
    }

    private void initializeControls() {
        controls = new HashMap<>();
        groupFixtureChannelsMap = new HashMap<>();
        deviceGroups = new ArrayList<>();
        for (int groupNumber : grpNumbers) {
            // deviceGroups runs parallel to grpNumbers, in the same order.
            deviceGroups.add(fixture.getFixtureChannels().groupName(groupNumber));
            groupFixtureChannelsMap.put(groupNumber, fixture.getFixtureChannels().groupFixtureChannels(groupNumber));

            // Initialize RecordingStreamSampling control for this group
            RecordingStreamSampling streamSampling = new MultiRecordingStreamSampling(virtualDevice, groupNumber);
            // Every control is told the total group count, including the fallback group.
            streamSampling.setNumberFixtureGroups(grpNumbers.size());
            controls.put(groupNumber, streamSampling);
        }
        LOGGER.debug("Controls initialized for groups: {}", grpNumbers);
    }


    /**
     * Listens to both the selection and the editor text, so each keystroke also runs
     * handleCentralLogic. Index 0 is the master box, index 1 the box that also drives the master,
     * and higher indexes are independent groups; comboBoxes must be keyed by these same indexes.
     */
    public void registerCentralListener(int index, ComboBox<String> comboBox, Map<Integer, TaggedComboBox> comboBoxes, Label groupSampleTimesLabel) {
        LOGGER.trace("Registering listener for ComboBox Index: {}", index);

        // 1. Selection Listener
        comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                handleCentralLogic(index, comboBox, comboBoxes, newValue, "SELECTION", groupSampleTimesLabel);
            }
        });

        // 2. Text Listener
        comboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                handleCentralLogic(index, comboBox, comboBoxes, newValue, "TEXT", groupSampleTimesLabel);
            }
        });
    }


    /**
     * Single-box variant: every accepted change goes to group 0 with no clamping.
     */
    public void registerCentralListener(ComboBox<String> comboBox) {
        comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            // CRITICAL: Block circular updates
            if (isProgrammaticUpdate || newValue == null || newValue.equals(oldValue)) return;

            // FOCUS CHECK:
            // If the dropdown is neither showing nor focused, this change came from a Focus Loss/Commit, NOT the user.
            boolean isHuman = comboBox.isShowing() || comboBox.isFocused();

            // The change counts as a user edit only if the popup is open or the box has focus.
            if (isHuman) {
                sendSampleTimeUpdateToDevice(0, newValue);
            }else{
                LOGGER.warn("Ghost update detected (Focus Loss) from '{}' to '{}'. Reverting UI...", oldValue, newValue);

                // The flag is raised before runLater and cleared in the runnable's finally, so the
                // event fired by restoring oldValue hits the guard above and no revert is sent to
                // the device.
                isProgrammaticUpdate = true;
                Platform.runLater(() -> {
                    try {
                        comboBox.setValue(oldValue);
                    } finally {
                        isProgrammaticUpdate = false;
                    }
                });
            }
        });
    }


    private void handleCentralLogic(int index, ComboBox<String> source, Map<Integer, TaggedComboBox> comboBoxes, String value, String type, Label groupSampleTimesLabel) {
        // The select and setText calls below fire this method again through the listeners;
        // returning here stops that recursion.
        if (isUpdating) return;
        isUpdating = true;
        LOGGER.trace("Handling update. Source Index: {}, Type: {}, Value: {}", index, type, value);

        try {
            if (index == 0) {
                // --- MASTER BOX LOGIC ---
                // Push VALUE to all boxes (clamping is done per group)
                updateSampleTimeForAllGroups(value, comboBoxes);

            } else if (index == 1) {
                // --- GUARDIAN BOX LOGIC (Group 1) ---
                // Order: Clamp -> Reflect to Master -> Sync UI -> Send

                // 1. Clamp
                String groupValue = clampForGroup(comboBoxes.get(index).groupNumber, value);

                // 2. Update Master UI (So Group 1 controls global)
                TaggedComboBox masterCombo = comboBoxes.get(0);
                if (masterCombo != null) {
                    // The master box takes the clamped value, while the group box below keeps the
                    // raw text until the snapback.
                    masterCombo.comboBox.getSelectionModel().select(groupValue);
                    masterCombo.comboBox.getEditor().textProperty().set(groupValue);
                }

                // 3. Update Self UI (To show what was typed)
                source.getSelectionModel().select(value);
                source.getEditor().textProperty().set(value);

                // 4. Send Command (Clamped)
                sendSampleTimeUpdateToDevice(comboBoxes.get(index).groupNumber, groupValue);

                // 5. Async UI Snapback (If Clamped)
                if (!groupValue.equals(value)) {
                    Platform.runLater(() -> {
                        isUpdating = true;
                        try {
                            source.getSelectionModel().select(groupValue);
                            source.getEditor().setText(groupValue);
                        } finally {
                            isUpdating = false;
                        }
                    });
                }

            } else {
                // --- SLAVE BOX LOGIC (Groups 2+) ---
                // Just Clamp -> Sync UI -> Send. Do not touch Master.

                // 1. Clamp
                String groupValue = clampForGroup(comboBoxes.get(index).groupNumber, value);

                // 2. Update Self UI
                source.getSelectionModel().select(value);
                source.getEditor().textProperty().set(value);

                // 3. Send Command (Clamped)
                sendSampleTimeUpdateToDevice(comboBoxes.get(index).groupNumber, groupValue);

                // 4. Async UI Snapback (If Clamped)
                if (!groupValue.equals(value)) {
                    Platform.runLater(() -> {
                        isUpdating = true;
                        try {
                            source.getSelectionModel().select(groupValue);
                            source.getEditor().setText(groupValue);
                        } finally {
                            isUpdating = false;
                        }
                    });
                }
            }

        } finally {
            // In finally so the label is rebuilt after every handled event, even when clamping or
            // sending throws.
            buildGroupSampleTimesLabel(groupSampleTimesLabel);
            isUpdating = false;
        }
    }

    /**
     * Each box, including the master, gets the value clamped for its own group and one send
     * attempt; groups whose clamped value matches their last send are skipped inside
     * sendSampleTimeUpdateToDevice.
     */
    public void updateSampleTimeForAllGroups(String newValue, Map<Integer, TaggedComboBox> comboBoxesMap) {
        LOGGER.trace("Broadcasting sample time update to all groups: {}", newValue);

        for (TaggedComboBox tagged : comboBoxesMap.values()) {
            int groupNumber = tagged.groupNumber();
            String groupValue = clampForGroup(groupNumber, newValue);

            // These writes fire the box listeners; when called from handleCentralLogic, isUpdating
            // is already true, so those listener calls return immediately.
            tagged.comboBox().getSelectionModel().select(groupValue);
            tagged.comboBox().getEditor().setText(groupValue);

            sendSampleTimeUpdateToDevice(groupNumber, groupValue);
        }
    }

    /**
     * Returns the input unchanged when the group has no control or the text fails validation. When
     * clampTime returns exactly the trimmed text, the original, untrimmed value is returned;
     * otherwise the result is rebuilt as shown below.
     */
    private String clampForGroup(int groupNumber,String value) {
        RecordingStreamSampling sampling = controls.get(groupNumber);
        if(sampling != null) {
            if(validateSampleTimeInput(value)){

                String trimmed = value.trim();
                String number = UnitConverter.removeUnits(trimmed);
                String units = UnitConverter.removeNumber(trimmed);

                // Strict Micro
                String clamped = sampling.clampTime(number,units,true);

                if (clamped.equals(trimmed)) return value;

                // The clamped text is converted to microseconds and reformatted, so the result may
                // use a different unit from the one typed.
                double us = new UnitConverter("uS").convertToBaseUnits(clamped).getP();
                return ValueUnit.humanReadable(us, "uS");
            }
        }
        return value;
    }

    /**
     * Checks run in order: control exists, text is valid, value differs from the last send. Each
     * failure is only logged or skipped, and nothing is thrown to the caller.
     */
    public void sendSampleTimeUpdateToDevice(int groupNumber, String sampleTime)  {
        RecordingStreamSampling recordingStreamSampling = controls.get(groupNumber);
        if (recordingStreamSampling != null) {

            if (validateSampleTimeInput(sampleTime)) {
                String lastSent = lastSentValues.get(groupNumber);
                if (sampleTime.equals(lastSent)) {
                    LOGGER.trace("Duplicate sample time update for Group {} ({}). Ignoring.", groupNumber, sampleTime);
                    return;
                }
                // Stored before the task is queued, so a second identical call made while the
                // first is still running is already treated as a duplicate.
                lastSentValues.put(groupNumber, sampleTime);

                // The device call runs on the common ForkJoin pool, off the JavaFX thread.
                // Failures are logged and reported through a dialog rather than passed back.
                CompletableFuture.runAsync(() -> {
                    LOGGER.debug("Sending valid sample time '{}' to Group {}", sampleTime, groupNumber);
                    recordingStreamSampling.setStreamResampleForSpecificGroup(sampleTime,groupNumber);
                }).exceptionally(ex ->{
                    LOGGER.error("Failed to update sample time for Group {}", groupNumber, ex);
                    UserMessageDialog.showError("Sample Time Error", "Failed to update sample time for Group " + groupNumber);
                    return null;
                });
            }else {
                LOGGER.warn("Invalid sample time input rejected: {}", sampleTime);
            }
        }else{
            LOGGER.warn("No recording control found for groupNumber: {}", groupNumber);
        }
    }

    /**
     * Null or blank input fails at once. Otherwise the number part must be parsable by NumberUtils
     * and the unit part must be a time unit.
     */
    private boolean validateSampleTimeInput(String value) {
        if (value == null || value.trim().isEmpty()) return false;

        String numStr = UnitConverter.removeUnits(value);
        String unitStr = UnitConverter.removeNumber(value);

        // 1. Check Number Format
        boolean isValidNumber = NumberUtils.isParsable(numStr);
        if (!isValidNumber) {
            LOGGER.trace("Validation failed: '{}' is not a parsable number.", numStr);
            return false;
        }

        // 2. Check Valid Time Unit
        UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
        UnitConverter unitConverter = new UnitConverter(unit);
        boolean isTime = unitConverter.isTime(unit);

        if (!isTime) {
            LOGGER.trace("Validation failed: '{}' is not a recognized time unit.", unitStr);
        }

        return isTime;

    }

    /**
     * The label stays empty when there are zero or one controls, or when every control reports the
     * same averaging. Otherwise the values are joined with " / " in the map's iteration order, for
     * example "1 mS / 10 uS".
     */
    private void buildGroupSampleTimesLabel(Label groupSampleTimesLabel) {
        int numGroups = controls.size();

        if (numGroups == 1){
            groupSampleTimesLabel.setText("");
            return;
        }
        // The TreeSet is used only to count distinct values.
        TreeSet<String> uniqueSet = new TreeSet<>();
        boolean isAllGroupsSameTime = false;

        for (Map.Entry<Integer, RecordingStreamSampling> entry : controls.entrySet()) {
            String initialSampleAveraging = entry.getValue().sampleAveraging();
            uniqueSet.add(initialSampleAveraging);
        }

        if (uniqueSet.size() == 1){
            isAllGroupsSameTime = true;
        }

        StringBuilder labelText = new StringBuilder();

        if (isAllGroupsSameTime) {
            labelText = new StringBuilder();
        }else{
            for (Map.Entry<Integer, RecordingStreamSampling> entry : controls.entrySet()) {
                String initialSampleAveraging = entry.getValue().sampleAveraging();
                if (!labelText.isEmpty()) {
                    labelText.append(" / ");
                }
                labelText.append(initialSampleAveraging);
            }
        }
        groupSampleTimesLabel.setText(labelText.toString());
    }


    public Fixture getFixture(){ return fixture; }

    public boolean isBreakerDevice(){ return isBreakerDevice; }

    /**
     * Compares against MULTI_RATE, so a null mode gives false rather than null.
     */
    public Boolean isMultiRate(){ return sampleTimeMode == SampleTimeMode.MULTI_RATE; }

    public Boolean isLive() { return dataSourceType == DataSourceType.LIVE; }

    public SampleTimeMode getSampleTimeMode() { return sampleTimeMode; }

    public DataSourceType getDataSourceType() { return dataSourceType; }

    public List<Integer> getGrpNumbers() { return grpNumbers; }

    public Map<Integer, List<FixtureChannel>> getGroupFixtureChannelsMap() { return groupFixtureChannelsMap; }

    public Map<Integer, RecordingStreamSampling> getControls() { return controls; }

    public List<String> getDeviceGroups() { return deviceGroups; }

    public VirtualDevice getVirtualDevice() { return virtualDevice; }

    public StreamSource getStreamSource() { return streamSource; }

    /**
     * Pairs a box with the group it drives; the box's index in the maps passed to the listeners is
     * kept separately from groupNumber.
     */
    public record TaggedComboBox(int groupNumber, ComboBox<String> comboBox){ }
}
