package application.chartWindow.tabPanes.controls;

import fixtures.FixtureChannel;

import guiUtility.QFontMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

import utils.comparators.ChannelNameComparator;
import utils.comparators.ChannelNameOrdering;

/**
 * The PopOver live multi-rate widget with one time box for each device group
 * 
 */
public class MultirateLivePopOver extends MultiratePopOver {

    // one record controller for each recording stream
    private Map<Integer, RecordingStreamSampling> controlsRecording; // of group index to sampling update-control
    private Button defaultsButton;

    private Map<Integer, ListView<String>> groupListViews;
    private Map<Integer, ComboBox<String>> comboBoxes;

    private final Map<Integer, List<FixtureChannel>> groupFixtureChannels;
    private final List<String> deviceGroups;

    /**
     * Create a live multi-rate PopOver.
     * 
     * @param settingsButton
     *        the button attached to the PopOver
     * @param groupSampleTimesLabel
     *        the report display label
     * @param controls
     *        the sampling control for each group
     * @param groupFixtureChannels
     *        the channels from each group
     * @param deviceGroups
     *        the group names
     */
    public MultirateLivePopOver(Button settingsButton, Label groupSampleTimesLabel,
            Map<Integer, RecordingStreamSampling> controls, Map<Integer, List<FixtureChannel>> groupFixtureChannels,
            List<String> deviceGroups) {
        // The parent receives the settings button and label before any UI is built, because
        // buildUI reads settingsButton and groupSampleTimesLabel.
        super(settingsButton, groupSampleTimesLabel);

        this.controlsRecording = controls;
        this.groupFixtureChannels = groupFixtureChannels;
        this.deviceGroups = deviceGroups;
        // All three maps and the group list must already be assigned, since building the UI reads
        // every one of them.
        initialise();
    }

    private void initialise() {
        buildUI();
    }


    private void buildUI() {
        groupListViews = new HashMap<>();
        comboBoxes = new HashMap<>();

        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 10, 5, 10));

        HBox defaultsHBox = createDefaultButtonHBox();
        vbox.getChildren().add(defaultsHBox);

        // One row per key of controlsRecording, in that map's iteration order.
        List<HBox> groupHBoxes = createGroupHBoxes();
        for (HBox groupHBox : groupHBoxes)
            vbox.getChildren().add(groupHBox);

        buildGroupSampleTimesLabel();

        popOver = new PopOver(vbox);
        popOver.setTitle("Multi-Rate Sampling Settings");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.setAutoHide(true);
    }

    private HBox createDefaultButtonHBox() {
        HBox defaultsButtonHBox = new HBox();
        defaultsButtonHBox.setSpacing(5);
        defaultsButtonHBox.setAlignment(Pos.CENTER_LEFT);
        defaultsButton = new Button("Defaults");

        return defaultsButtonHBox;
    }


    /**
     * Create a line-for-line set of GUI components.
     * 
     * @return a list of HBoxes, one for each group
     */
    private List<HBox> createGroupHBoxes() {

        List<HBox> grpHBoxes = new ArrayList<>();
        // Group keys come from controlsRecording. Each key must also be a key of
        // groupFixtureChannels and a valid index into deviceGroups, or groupHBox throws.
        for (Map.Entry<Integer, RecordingStreamSampling> entry : controlsRecording.entrySet()) {

            int grpNumber = entry.getKey();
            HBox groupHBox = groupHBox(grpNumber);

            grpHBoxes.add(groupHBox);
        }


        return grpHBoxes;
    }

    private HBox groupHBox(int grpNumber) {
        HBox groupHBox = new HBox();
        // With no channels at all, the row stays empty. No list view or combo box is registered,
        // so comboBoxes() leaves that group out.
        if (groupFixtureChannels.isEmpty())
            return groupHBox;

        // add the accordion title
        Accordion accordion = new Accordion();
        // deviceGroups is indexed by group number. For example, key 2 gives "Group 2 (" followed
        // by deviceGroups.get(2) and ")".
        String accordionTitle = "Group " + grpNumber + " (" + deviceGroups.get(grpNumber) + ")";

        // iterate over the (correctly ordered) fixture-channels
        List<String> listViewItems = new ArrayList<>();

        for (FixtureChannel groupFixtureChannel : groupFixtureChannels.get(grpNumber)) { // one group at a time
            String chName = groupFixtureChannel.name;
            String chGroup = groupFixtureChannel.typeToChannelGroup();
            String label = chName + " ~ " + chGroup;
            listViewItems.add(label);
        }

        // list-view to contain channel name & group text
        listViewItems.sort(new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING));


        // for every group add a list view
        ListView<String> listView = new ListView<>();
        for (String listViewItem : listViewItems)
            listView.getItems().add(listViewItem);

        // The widest channel name across all groups, in the default font, plus 100 pixels for the
        // " ~ group" suffix. Every group's list view therefore gets the same width.
        double listViewWidth = maxChannelNameWidth() + 100;
        listView.setPrefWidth(listViewWidth);
        listView.setMaxWidth(listViewWidth);
        // Roughly one button height per row, so it follows button resizes. For example, a 25 px
        // button and 4 channels give 100 px.
        listView.prefHeightProperty().bind(settingsButton.heightProperty().multiply(listViewItems.size()));

        groupListViews.put(grpNumber, listView);

        TitledPane titledPane = new TitledPane(accordionTitle, listView);
        accordion.getPanes().add(titledPane);

        groupHBox.getChildren().add(accordion);


        // create a simple time box
        RecordingStreamSampling recordingStreamSampling = controlsRecording.get(grpNumber);
        int preferredWidth = 100;
        String initialSampleAveraging = recordingStreamSampling.sampleAveraging();
        ComboBox<String> comboBox = new ComboBox<>();
        // Only comboBox is kept. The wrapper is constructed for its effect on comboBox.
        new SampleAveragingComboBox(comboBox, preferredWidth, initialSampleAveraging, recordingStreamSampling);
        comboBox.getSelectionModel().select(initialSampleAveraging);
        groupHBox.getChildren().add(comboBox);
        comboBoxes.put(grpNumber, comboBox);
        // the box has sent (or undone) the choice first, so the label shows the groups' times as the device has them
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> buildGroupSampleTimesLabel());

        return groupHBox;
    }

    /**
     * Scan through the sampling controls and see how many different values they hold.
     */
    private void buildGroupSampleTimesLabel() {
        int numGroups = controlsRecording.size();
        // A single group shows no times. Zero groups also end with an empty label, through the
        // else branch over an empty map.
        if (numGroups == 1) {
            groupSampleTimesLabel.setText("");
            return;
        }

        // scan to see how many different strings the sampling controls hold
        TreeSet<String> uniqueSet = new TreeSet<>(); // unique sample-averaging times
        boolean isAllGroupsSameTime = false;

        for (Map.Entry<Integer, RecordingStreamSampling> entry : controlsRecording.entrySet()) {
            String initialSampleAveraging = entry.getValue().sampleAveraging();
            uniqueSet.add(initialSampleAveraging);
        }

        if (uniqueSet.size() == 1)
            isAllGroupsSameTime = true;


        StringBuilder labelText = new StringBuilder();

        // show no times if all groups have the same time
        if (isAllGroupsSameTime) {
            labelText = new StringBuilder();
        }

        // add each time text if they are different
        else {
            // Values are joined in map order, duplicates included. For example, values a, b, a
            // give "a / b / a".
            for (Map.Entry<Integer, RecordingStreamSampling> entry : controlsRecording.entrySet()) {
                String initialSampleAveraging = entry.getValue().sampleAveraging();
                if (!labelText.isEmpty()) // do not include the separator before first time is added
                    labelText.append(" / ");

                labelText.append(initialSampleAveraging);

            }
        }

        groupSampleTimesLabel.setText(labelText.toString());

    }

    private double maxChannelNameWidth() {
        Font defaultFont = Font.getDefault();


        // Starting at the lowest double lets the first measured width always replace it.
        double maxChNameStringWidth = -Double.MAX_VALUE;
        for (Map.Entry<Integer, List<FixtureChannel>> entry : groupFixtureChannels.entrySet()) {

            List<FixtureChannel> groupFixtureChannels = entry.getValue(); // temp list
            for (FixtureChannel groupFixtureChannel : groupFixtureChannels) {
                String chName = groupFixtureChannel.name;
                double stringWidth = QFontMetrics.computeStringWidth(defaultFont, chName);
                maxChNameStringWidth = Math.max(maxChNameStringWidth, stringWidth);
            }
        }


        return maxChNameStringWidth;
    }


    @Override
    public List<ComboBox<String>> comboBoxes() {

        // The order follows the HashMap, not necessarily group number.
        List<ComboBox<String>> list = new ArrayList<>();
        for (Map.Entry<Integer, ComboBox<String>> entry : comboBoxes.entrySet())
            list.add(entry.getValue());

        return list;
    }

    /**
     * This returns the held map itself, not a copy.
     */
    public Map<Integer, RecordingStreamSampling> getControls() {
        return this.controlsRecording;
    }


    public Map<Integer, ListView<String>> getGroupListViews() {
        return groupListViews;
    }

    /**
     * @param controls
     *        the controls to set
     */
    public void setControls(Map<Integer, RecordingStreamSampling> controls) {
        // Only the reference changes. The list views, combo boxes and label built in the
        // constructor are not rebuilt.
        this.controlsRecording = controls;
    }
}
