/*
 * Builds and runs a fixed-size JavaFX window in which the user picks one sample-rate group of the
 * current recording's channels, enters a non-zero integer time offset with a unit, and realigns
 * that group. The constructor fixes the call order: buildUI creates every control, initialise
 * groups channels by sample period and fills the combo box and list, and addListeners wires events
 * only afterwards. Pressing Realign resolves the group's .dat file and the offset in microseconds,
 * disables the controls, and hands a Realign instance to RunRealign on a new thread. postRealign
 * takes the resulting pair and, on success, rewrites the start-up file so the group's data
 * directory points at its tmp copy, hides the window and restarts QPS on the same recording.
 */
package tools.realign;

import Channels.ChannelInfoRecord;

import FileIndex.RecordingMetaData;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.QPSIndexFiles;
import application.RestartQPS;

import valdeTor.StartUpFile;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.ValueUnit;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;

public class RealignDialog
{
    private final Logger LOGGER = LoggerFactory.getLogger(RealignDialog.class);

    /**
     * Items are formatted sample-period labels. They serve as keys into dtGroupedChannels and are
     * parsed back to microseconds by selectedGroup_uS.
     */
    private ComboBox<String> sampleRateCB;
    private ListView<String> channelsListView;
    private TextField offsetTF;
    /**
     * Unit applied to the value in offsetTF; one of nS, uS, mS or S, with mS as the default.
     */
    private ChoiceBox<String> offsetUnitsCB;

    /**
     * Disabled as a whole while a realign runs, so the group and offset cannot change mid-run.
     */
    private GridPane controlContainerGrid;
    protected HBox hBoxProgressBar;
    protected Label progressBarLabel;
    /**
     * Its progressProperty is passed to Realign, which is how the running realign reaches the bar.
     */
    protected ProgressBar progressBar;
    private Button realignButton;
    private Button cancelButton;
    /**
     * Created by buildInfoBubble and placed in the button bar, so buildInfoBubble must run before
     * the bar is filled.
     */
    private Node infoNode;

    private Stage stage;

    /**
     * Channels as passed to the constructor; initialise only reads them to derive the groups.
     */
    private final List<ChannelInfoRecord> allChannels;
    /**
     * TreeMap keyed by formatted period label, so keys iterate in string order of the labels. Each
     * value lists that period's channels in the order they appear in allChannels.
     */
    private Map<String, List<ChannelInfoRecord>> dtGroupedChannels;

    //----------------------------------------------------------------------------------------------
    //                              constructor

    public RealignDialog(List<ChannelInfoRecord> channels)
    {
        // The caller's list is assigned directly rather than copied.
        allChannels = channels;

        // Order matters: initialise fills controls that buildUI creates. Listeners are added last,
        // so filling and selecting in the combo box during initialise does not fire
        // groupSelectionChanged.
        buildUI();
        initialise();
        addListeners();
    }

    //----------------------------------------------------------------------------------------------
    //                              buildUI

    private void buildUI()
    {
        // Preferred size in pixels, shared by the anchor pane and vbox and used to size the grid
        // and the button bar.
        int prefW = 460;
        int prefH = 360;

        AnchorPane anchorPane = new AnchorPane();

        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        // Channels top-level container
        buildContainerGrid(prefW, prefH);

        // Progress bar

        hBoxProgressBar = new HBox();
        hBoxProgressBar.setPadding(new Insets(20.0, 0.0, 0.0, 0.0));
        hBoxProgressBar.setAlignment(Pos.CENTER_LEFT);
        progressBar = new ProgressBar();
        progressBarLabel = new Label("");
        progressBarLabel.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
        hBoxProgressBar.getChildren().addAll(progressBar,  progressBarLabel);

        // Info Bubble

        buildInfoBubble();

        // Button bar

        realignButton = new Button("Realign");
        cancelButton = new Button("Cancel");

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(5.0, 10.0, 0.0, 0.0));
        // infoNode was created by the buildInfoBubble call above, so it is non-null here.
        buttonBar.getButtons().addAll(realignButton, cancelButton, infoNode);

        // Add nodes to vbox

        vbox.getChildren().add(controlContainerGrid);
        vbox.getChildren().add(hBoxProgressBar);
        vbox.getChildren().add(buttonBar);

        // Add vbox to anchorpane

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        // Stage for this dialog

        stage = new Stage();
        stage.setTitle("Realign Channels");
        // requireNonNull turns a missing icon resource into a NullPointerException while the
        // dialog is being built.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass()
                .getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        // The dialog is owned by the main window; show later positions it beside that owner.
        stage.initOwner(Globals.primaryStage);

        stage.setResizable(false);
        // The window's close button goes through cancel, which only hides the stage, so the same
        // instance can be shown again.
        stage.setOnCloseRequest(event -> cancel());
    }

    //----------------------------------------------------------------------------------------------
    //                              initialise

    private void initialise()
    {
        // Get the sample rates used in this recording and sort into ascending order
        List<Long> dts_nS = new ArrayList<>();

        // Collects each distinct sample period in nanoseconds once; List.contains compares the
        // boxed Long values with equals, so equal periods merge.
        for (ChannelInfoRecord cir : allChannels)
        {
            long cir_dt = cir.getSampleTime_nS();
            if (!dts_nS.contains(cir_dt)) dts_nS.add(cir_dt);
        }

        Collections.sort(dts_nS);  // By default this is ascending order

        // Get time units for the slowest channel group
        long slowest_dt_nS = dts_nS.getLast();
        // The largest period picks one display unit through TimeUnit.formattedUnit, and every
        // group label is expressed in that unit. getLast throws when there are no channels.
        TimeUnit tu = new TimeUnit(slowest_dt_nS, UnitConverter.Unit.nS);
        String dtUnit = tu.formattedUnit();

        dtGroupedChannels = new TreeMap<>();

        for (long dt_nS : dts_nS)
        {
            // Each period is converted from nS into the shared unit and formatted with it; that
            // text becomes both the map key and the combo box item.
            UnitConverter uc = new UnitConverter(dtUnit);
            double t = uc.convertToBaseUnits_ValueOnly(dt_nS, UnitConverter.Unit.nS);
            ValueUnit vu = new ValueUnit(t, dtUnit);
            String dtFormatted = vu.formattedValueUnit();
            List<ChannelInfoRecord> dtGroup = new ArrayList<>();

            // Get the channels associated with this group
            for (ChannelInfoRecord cir : allChannels)
            {
                long cir_dt = cir.getSampleTime_nS();
                // Grouping uses exact nanosecond equality, so each channel lands in exactly one
                // group.
                if (cir_dt == dt_nS) dtGroup.add(cir);
            }

            // Update the structure
            dtGroupedChannels.put(dtFormatted, dtGroup);
        }

        // Add the sample rate items to the combo box in sort order
        boolean isFirst = true;
        String initiallySelected = null;

        // Items are added in the map's key order, and the first key is remembered as the initial
        // selection.
        for (String dt : dtGroupedChannels.keySet())
        {
            sampleRateCB.getItems().add(dt);
            if (isFirst)
            {
                initiallySelected = dt;
                isFirst = false;
            }
        }

        // Select the first item in the combo box and add the associated channels to the list view
        sampleRateCB.getSelectionModel().select(0);

        // The selection listener is not attached yet, so the first group's channels are listed
        // here directly, using the same "channel : group" text as groupSelectionChanged.
        List<ChannelInfoRecord> cirs = dtGroupedChannels.get(initiallySelected);

        for (ChannelInfoRecord cir : cirs)
        {
            String channel = cir.getChannel();
            String group = cir.getGroup();
            String text = channel + " : " + group;
            channelsListView.getItems().add(text);
        }

        progressBar.setProgress(0.0);
        progressBarLabel.setText("");
        // Starts disabled because offsetTF is empty; updateRealignButtonState enables it once text
        // is entered.
        realignButton.setDisable(true);
    }

    //----------------------------------------------------------------------------------------------
    //                              addListeners

    private void addListeners()
    {
        // Each change of the selected group refills the channel list.
        sampleRateCB.getSelectionModel().selectedItemProperty().
                addListener((observable, oldValue, newValue) -> groupSelectionChanged(newValue));

        // The button state is recomputed on every edit of the offset text.
        offsetTF.textProperty().addListener((observable, oldValue, newValue) -> updateRealignButtonState());

        realignButton.setOnAction(event -> realign());
        cancelButton.setOnAction(event -> cancel());
    }

    //----------------------------------------------------------------------------------------------
    //                              buildContainerGrid

    private void buildContainerGrid(int parentW, int parentH)
    {
        // Fixed width in pixels for the combo box, list, text field and unit chooser.
        int controlW = 300;

        sampleRateCB = new ComboBox<>();
        sampleRateCB.setPrefWidth(controlW);

        channelsListView = new ListView<>();
        channelsListView.setPrefWidth(controlW);
        channelsListView.setPrefHeight(220);

        offsetTF = new TextField();
        offsetTF.setPrefWidth(controlW);

        offsetUnitsCB = new ChoiceBox<>();
        offsetUnitsCB.setPrefWidth(controlW);
        // These unit strings are passed as-is to UnitConverter in offset_uS.
        offsetUnitsCB.getItems().addAll("nS", "uS", "mS", "S");
        offsetUnitsCB.setValue("mS");

        controlContainerGrid = new GridPane();

        controlContainerGrid.setHgap(5.0);
        controlContainerGrid.setVgap(5.0);

        controlContainerGrid.setPrefWidth(parentW - 10);
        controlContainerGrid.setMaxWidth(parentW - 10);
        controlContainerGrid.setPrefHeight(parentH - 40);
        controlContainerGrid.setMaxHeight(parentH - 40);

        // Labels go in column 0, controls in column 1, and the unit chooser in column 2 beside the
        // offset field.
        controlContainerGrid.add(new Label("Group Selection"), 0, 0);
        controlContainerGrid.add(sampleRateCB, 1, 0);
        controlContainerGrid.add(new Label("Affected Channels"), 0, 1);
        controlContainerGrid.add(channelsListView, 1, 1);
        controlContainerGrid.add(new Label("Realign Offset"), 0, 2);
        controlContainerGrid.add(offsetTF, 1, 2);
        controlContainerGrid.add(offsetUnitsCB, 2, 2);

        // Define column constraints for % grid width control - labels, controls, units
        ColumnConstraints col1 = new ColumnConstraints();
        // The 25/50/25 percent widths add up to the full grid width.
        col1.setPercentWidth(25);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(25);

        controlContainerGrid.getColumnConstraints().addAll(col1, col2, col3);
    }

    //----------------------------------------------------------------------------------------------
    //                              buildInfoBubble

    private void buildInfoBubble()
    {
        // Help text for the popover. It describes the restart that postRealign performs after a
        // successful realign.
        String text =
                """
                        This dialog realigns all channels in a group by a specified time offset.

                        Group Selection

                        Channels are grouped by their sample rate. Use the group selection combo box to select the required group for realigning.

                        Affected Channels

                        This section lists the channels associated with the selected group that will be realigned.

                        Realign Offset

                        In this section, specify the offset time in either nS, uS, mS or S. The offset can be a non-zero positive or negative time.

                        Realign

                        Click the "Realign" button to perform the group channels realignment. After the selected channels have been re-aligned then QPS will be re-opened.

                        Tip

                        Make use of the "Cursors" Tab tools on the right hand side to determine the delta offset.
                        """;

        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340,
                "Realign Channels Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();
    }

    //----------------------------------------------------------------------------------------------
    //                              cancel

    private void cancel()
    {
        // Only hides the stage; a realign thread that has already started keeps running.
        stage.hide();
    }

    //----------------------------------------------------------------------------------------------
    //                              hide

    public void hide()
    {
        stage.hide();
    }

    //----------------------------------------------------------------------------------------------
    //                              show

    public void show()
    {
        stage.show();
        // Positioning runs after show, relative to the main stage.
        JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
    }

    //----------------------------------------------------------------------------------------------
    //                              groupSelectionChanged

    private void groupSelectionChanged(String selectedSampleRate)
    {
        // Cleared first, so the list shows only the newly selected group.
        channelsListView.getItems().clear();

        // Labels come from the map's own keys, so each selectable item has an entry.
        List<ChannelInfoRecord> groupChannels = dtGroupedChannels.get(selectedSampleRate);

        for (ChannelInfoRecord cir : groupChannels)
        {
            String channel = cir.getChannel();
            String group = cir.getGroup();
            String text = channel + " : " + group;
            channelsListView.getItems().add(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    //                              updateRealignButtonState

    private void updateRealignButtonState()
    {
        // Enabled for any non-blank text. Whether the text is a valid non-zero integer is checked
        // only when Realign is pressed, in offset_uS.
        realignButton.setDisable(false);

        String offset = offsetTF.getText().trim();

        if (offset.isEmpty()) realignButton.setDisable(true);
    }

    //----------------------------------------------------------------------------------------------
    //                              datFileFromSampleRate
    //
    // Looks for the data file belonging to the specified group using the group sample rate
    //
    //----------------------------------------------------------------------------------------------

    private File datFileFromSampleRate(int dt_uS)
    {
        // Look for the data file belonging to the specified group using the group sample rate
        File recDir = new File(recordingPath());
        // Same search as Realign's private method, except that the recording directory comes from
        // the chart window's current recording path.
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] datFiles = qpsIndexFiles.recDirIndexFiles();
        for (File datFile : datFiles)
        {
            RecordingMetaData rmd = new RecordingMetaData(datFile);

            boolean readOK = rmd.read();
            if (!readOK) return null;

            if (rmd.deviceSamplePeriod_uS == dt_uS)
            {
                return datFile;
            }
        }

        return null;  // datFile not located
    }

    //----------------------------------------------------------------------------------------------
    //                              recordingPath
    //
    // Returns the path of the current recording.
    //
    //----------------------------------------------------------------------------------------------

    protected String recordingPath()
    {
        ChartWindowController chartWindowController = Globals.chartWindowClass;
        // Read from the global chart window controller on every call, so it follows whichever
        // recording that controller currently holds.
        return chartWindowController.recordingPath();
    }

    //----------------------------------------------------------------------------------------------
    //                              selectedGroup_uS
    //
    // Return the selected group sample rate in uS.
    //
    //----------------------------------------------------------------------------------------------

    private int selectedGroup_uS()
    {
        // The selected label carries both a value and a unit. UnitConverter turns it into
        // microseconds, and the int cast drops any fraction.
        String dtUnit = sampleRateCB.getSelectionModel().getSelectedItem();
        UnitConverter uc = new UnitConverter("uS");
        return (int) uc.convertToBaseUnits_ValueOnly(dtUnit);
    }

    //----------------------------------------------------------------------------------------------
    //                              offset_uS

    private ObjectObjectPair<Integer, String> offset_uS()
    {
        // Parse the entered offset
        String offsetStr = offsetTF.getText().trim();
        int offset;

        try
        {
            // Only plain integers parse; text such as "1.5" or "2 mS" takes the error path below.
            offset = Integer.parseInt(offsetStr);
        }
        catch (NumberFormatException exception)
        {
            // Integer.MIN_VALUE marks failure for realign, which compares getP against it; the
            // string is the alert text.
            return new ObjectObjectPair<>(Integer.MIN_VALUE, "An invalid offset was entered. Enter a valid numerical value");
        }

        // Convert offset value into uS
        String offsetUnit = offsetUnitsCB.getValue();
        UnitConverter uc = new UnitConverter("uS");
        // The entered integer is converted from the chosen unit to microseconds and truncated to
        // int.
        int offset_uS = (int) uc.convertToBaseUnits_ValueOnly(offset, offsetUnit);

        // The zero test uses the entered value, not the converted one.
        if (offset == 0)
        {
            return new ObjectObjectPair<>(Integer.MIN_VALUE, "A zero offset was entered. Enter either " +
                    "positive or negative non-zero numerical value");
        }

        return new ObjectObjectPair<>(offset_uS, "OK");
    }

    //----------------------------------------------------------------------------------------------
    //                              realign
    //
    // Realign the selected group.   After the data files have been aligned and offset then QPS will
    // be restarted so that these changes take effect.
    //
    // RunRealign - this class runs the realign as a separate thread.
    //
    //----------------------------------------------------------------------------------------------

    private void realign()
    {
        File recDir = new File(recordingPath());

        // Locate the dat file for the selected group
        int dt_uS = selectedGroup_uS();
        // Without the group's .dat file no Realign can be built, so an error alert is shown and
        // the method returns with nothing changed.
        File datFile = datFileFromSampleRate(dt_uS);

        if (datFile == null)
        {
            Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);

            exceptionAlert.initOwner(stage);
            exceptionAlert.setTitle("Realign Channels Error");
            exceptionAlert.setHeaderText("Realign Channels Error");
            exceptionAlert.setContentText("An error occurred locating the selected group .dat file");
            exceptionAlert.showAndWait();
            return;
        }

        ObjectObjectPair<Integer, String> offset_uS = offset_uS();

        // The MIN_VALUE sentinel means parsing or the zero check failed; the paired message is
        // shown unchanged.
        if (offset_uS.getP() == Integer.MIN_VALUE)
        {
            Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);

            exceptionAlert.initOwner(stage);
            exceptionAlert.setTitle("Realign Channels Error");
            exceptionAlert.setHeaderText("Realign Channels Error");
            exceptionAlert.setContentText(offset_uS.getQ());
            exceptionAlert.showAndWait();
            return;
        }

        // Prepare for realign
        realignButton.setDisable(true);
        // The controls stay disabled until postRealign re-enables them, so the group and offset
        // stay as chosen during the run.
        controlContainerGrid.setDisable(true);
        progressBar.setProgress(0);
        // The bar's progressProperty is handed over so Realign can report progress to it.
        Realign realign = new Realign(recDir, datFile, dt_uS, offset_uS.getP(), progressBar.progressProperty());
        // The realign runs on a new thread through RunRealign, off the JavaFX thread, so the
        // window keeps responding while files are written.
        new Thread(new RunRealign(this, realign)).start();
    }

    //----------------------------------------------------------------------------------------------
    //                              postRealign

    public void postRealign(ObjectObjectPair<Boolean, String> realignOK)
    {
        // Controls are re-enabled before the result is checked, so they are usable again after a
        // failure.
        realignButton.setDisable(false);
        controlContainerGrid.setDisable(false);

        // A failed realign shows Realign's own message, and neither the start-up file change nor
        // the restart follows.
        if (!realignOK.getP())
        {
            Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);

            exceptionAlert.initOwner(stage);
            exceptionAlert.setTitle("Realign Channels Error");
            exceptionAlert.setHeaderText("Realign Channels Error");
            exceptionAlert.setContentText(realignOK.getQ());
            exceptionAlert.showAndWait();
            return;
        }

        // Reset the qps start up file fileName
        boolean saveOK = saveStartUp();

        // A failed start-up update also stops here, before the window is hidden or QPS is
        // restarted.
        if (!saveOK)
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);

            alert.initOwner(stage);
            alert.setTitle("Realign Channels Error");

            String message = "An error occurred realigning the selected channels";

            alert.setContentText(message);
            alert.showAndWait();

            return;
        }

        hide();

        // Restart QPS
        File recDir = new File(recordingPath());
        // The restart reopens the same recording, found from its directory, with an empty list of
        // VM arguments.
        QPSFile recFile = QPSFile.fromQPSDir(recDir);
        List<String> vmArgs = new ArrayList<>();
        RestartQPS restartQPS = new RestartQPS(Globals.qpsMainController, recFile.getQPSFile(), vmArgs);
        restartQPS.restart();
    }

    //----------------------------------------------------------------------------------------------
    //                              saveStartUp

    private boolean saveStartUp()
    {
        // Locate the dat file of the group that has been realigned
        File recDir = new File(recordingPath());
        // The group is read again from the current combo selection and its .dat file is found with
        // the same lookup that realign used.
        int dt_uS = selectedGroup_uS();
        File datFile = datFileFromSampleRate(dt_uS);
        String dataFileName = datFile.getName();
        String dataDirToReplace = Utilities.filenameNoExtension(dataFileName);
        // The replacement path is relative: the group's directory name prefixed by tmp, e.g.
        // <base> becomes tmp/<base>, which matches the directory Realign writes to.
        String dataDirReplacement = "tmp" + File.separator + dataDirToReplace;

        // Update the start up fileName tree to point to the realigned channels folder
        StartUpFile startUpFile = new StartUpFile(recDir);
        // Returns the StartUpFile's success flag, which postRealign uses to decide whether to
        // restart.
        return startUpFile.saveDataDirToReplace(dataDirToReplace, dataDirReplacement);
    }
}
