/*
 * Shows one channel's pattern as an editable table inside a titled pane, with Add, Delete and
 * Clear buttons, and keeps it in step with the device through PatternsTabPane commands. Each edit
 * is sent to the device first. The table changes only when the device reports no error, and most
 * successful changes reload the whole channel through queryChannel so the shown indices match the
 * device. After any change the pattern display is redrawn. The constructor builds the pane, then
 * the columns and handlers, then loads the channel if the device responds.
 */
package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternDisplay;
import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.PatternsTabPane;

import com.elsano.qc.utils.UnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import zenteRix.virtualDevice.VirtualDevice;

import utils.javafx.QTooltip;

public class PatternTableControl {
    protected TitledPane titledPane;

    protected Button addButton;
    protected Button deleteButton;
    protected Button clearButton;
    protected TableView<PatternEntry> table;
    private static final int indexField = 0;
    private static final int timeField = 1;
    private static final int timeUnitsField = 2;
    private static final int voltageField = 3;
    private static final int interpolateField = 4;

    protected PatternTableChannelNodes nodes;
    protected PatternTableColumns columns;
    protected PatternsTabPane patternsTabPane;

    /**
     * Backing list for entryListObv; the table's items are this list, so queryChannel's setAll and
     * the button handlers all change it through the observable wrapper.
     */
    private final List<PatternEntry> entryList = new LinkedList<>();
    private final ObservableList<PatternEntry> entryListObv
            = FXCollections.observableList(entryList);

    private String channel;
    private String channelType;
    private boolean isAlias = false;
    private String alternateChannel;
    private final VirtualDevice virtualDevice;

    // These parameters define column widths for the tables
    private final int[] columnWidths = {40, 120, 120, 80};

    /**
     * buildUI must run before buildTable, because buildTable reads the buttons and the table that
     * buildUI creates.
     */
    public PatternTableControl(PatternsTabPane patternsTabPane, String channel,
                               String channelType, boolean isAlias,
                               String alternateChannel,
                               boolean initiallyExpanded) {
        // The device is taken once from the tab pane and only checked here, to decide whether to
        // load the pattern at startup.
        virtualDevice = patternsTabPane.getVirtualDevice();
        this.patternsTabPane = patternsTabPane;
        this.channel = channel;
        this.channelType = channelType;
        this.isAlias = isAlias;
        this.alternateChannel = alternateChannel;
        buildUI(channel, initiallyExpanded);
        buildTable(channel);
    }

    private void buildUI(String channel, boolean initiallyExpanded) {
        titledPane = new TitledPane();
        titledPane.setAnimated(false);
        titledPane.setCollapsible(false);
        Rectangle colourBlock = new Rectangle(14, 14,
                PatternDisplay.railColour(channel));
        titledPane.setGraphic(colourBlock);
        titledPane.setText(channel.toUpperCase() + " Pattern");

        GridPane gridPane = new GridPane(5.0, 5.0);

        int row = 0;

        // Three equal, growing, centred columns; the button bar and the table each span all three.
        for (int i = 0; i < 3; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setHgrow(Priority.ALWAYS);
            cc.setHalignment(HPos.CENTER);
            gridPane.getColumnConstraints().add(cc);
        }

        titledPane.setContent(gridPane);

        addButton = new Button("Add");
        deleteButton = new Button("Delete");
        clearButton = new Button("Clear");
        // Fixing min, preferred and max width to the same 64 pixels keeps the three buttons the
        // same size whatever their labels.
        int buttonWidth = 64;
        addButton.setMinWidth(buttonWidth);
        addButton.setPrefWidth(buttonWidth);
        addButton.setMaxWidth(buttonWidth);
        deleteButton.setMinWidth(buttonWidth);
        deleteButton.setPrefWidth(buttonWidth);
        deleteButton.setMaxWidth(buttonWidth);
        clearButton.setMinWidth(buttonWidth);
        clearButton.setPrefWidth(buttonWidth);
        clearButton.setMaxWidth(buttonWidth);

        addButton.setTooltip(new QTooltip("Add a new entry to the end of the "
                + channel.toUpperCase() + " pattern"));
        deleteButton.setTooltip(new QTooltip("Delete the selected entry from the "
                + channel.toUpperCase() + " pattern"));
        clearButton.setTooltip(new QTooltip("Delete all entries from the "
                + channel.toUpperCase() + " pattern"));

        // The growing spacer pushes Clear to the right edge, apart from Add and Delete.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox buttonBar = new HBox(5.0, addButton, deleteButton, spacer, clearButton);
        buttonBar.setAlignment(Pos.CENTER_LEFT);

        gridPane.add(buttonBar, 0, row, 3, 1);
        row++;

        table = new TableView<>();
        table.setEditable(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        table.setPrefHeight(200);
        table.setMinHeight(200);

        gridPane.add(table, 0, row, 3, 1);

        titledPane.setExpanded(true);
    }

    private void validateBeforeExitEdit(KeyEvent event) {
        event.consume();
    }

    /**
     * Gathers the controls into a PatternTableChannelNodes bundle that the column and button setup
     * read from, then binds the items and loads data only when the device is responding.
     */
    private void buildTable(String channel) {
        nodes = new PatternTableChannelNodes();
        nodes.channelID = channel;
        nodes.btnAdd = addButton;
        nodes.btnDelete = deleteButton;
        nodes.btnClear = clearButton;
        nodes.tableView = table;

        buildNodesColumns(channel);
        columns = nodes.tableColumns;
        createCellFactories(table, nodes.channelID, columns);
        // Set up channel button functionality
        createChannelButtonHandlers(nodes);
        table.setItems(entryListObv);

        // With no responding device the table starts empty until queryDevice is called.
        if(virtualDevice.isDeviceResponding()) {
            queryDevice();
        }
    }

    private void buildNodesColumns(String channel) {
        TableColumn<PatternEntry, Integer> idxCol = new TableColumn<>("#");
        TableColumn<PatternEntry, String> timeCol
                = new TableColumn<>("Time");
        TableColumn<PatternEntry, String> voltageCol
                = new TableColumn<>("mV");
        TableColumn<PatternEntry, Boolean> interpolatedCol
                = new TableColumn<>("Interp.");

        idxCol.setMinWidth(columnWidths[0]);
        idxCol.setPrefWidth(columnWidths[0]);
        timeCol.setMinWidth(columnWidths[1]);
        timeCol.setPrefWidth(columnWidths[1]);
        voltageCol.setMinWidth(columnWidths[2]);
        voltageCol.setPrefWidth(columnWidths[2]);
        interpolatedCol.setMinWidth(columnWidths[3]);
        interpolatedCol.setPrefWidth(columnWidths[3]);

        PatternTableColumns columns = new PatternTableColumns();
        columns.idx = idxCol;
        columns.time = timeCol;
        columns.voltage = voltageCol;
        columns.interpolate = interpolatedCol;
        nodes.tableColumns = columns;
        // The order added here sets the on-screen column order and matches the order of
        // columnWidths.
        table.getColumns().addAll(Arrays.asList(idxCol,
                timeCol, voltageCol, interpolatedCol));
    }

    public TitledPane getTitledPane() {
        return titledPane;
    }

    public void clearTable() {
        table.getItems().clear();
    }

    /**
     * Sends the run-pattern query before the channel dump; both go through the tab pane, and the
     * dump's result replaces every row.
     */
    public void queryDevice() {
        patternsTabPane.cmdGetRunPattern();
        queryChannel(nodes.channelID, nodes.tableView);
    }

    /**
     * Rebuilds the rows from the device's dump. Lines that fail to parse are dropped without
     * notice, and the update is moved onto the FX thread when needed.
     */
    private void queryChannel(String channelID, TableView<PatternEntry> tableView) {

        String[] pats = patternsTabPane.cmdPatternDump(channelID);

        // A reply whose first line starts with FAIL, in any case, leaves the table as it is.
        if(pats.length > 0 && pats[0].toUpperCase().startsWith("FAIL")) {
            // The device reported a failure
            return;
        }

        List<PatternEntry> entries = new ArrayList<>();

        // Two lines or fewer means the dump has only its framing lines, so the table is cleared to
        // an empty list.
        if (pats.length > 2) {
            /* first and last lines are junk */
            for (int i = 1; i < pats.length - 1; i++) {
                // Skipped lines still use up an index number, since the index comes from the line
                // position. For example, a reply of header, "", point, footer gives that point
                // index 1.
                if(pats[i].isEmpty() || pats[i].equals(">")
                        || pats[i].equals("NO POINTS")) {
                    continue;
                }

                try {
                    PatternEntry pe = new PatternEntry(pats[i]);
                    // The index is the line position less one. So for a reply of header, point,
                    // point, footer the two points get indices 0 and 1.
                    pe.setIndex(i - 1); // i starts at 1
                    entries.add(pe);
                } catch (RuntimeException ignored) {
                }
            }
        }

        // The list is built off the FX thread if need be, and only this closure touches the table
        // and the display.
        Runnable apply = () -> {
            tableView.getItems().setAll(entries);
            PatternDisplay patternDisplay = patternsTabPane.getPatternDisplay();
            if(patternDisplay != null) {
                patternDisplay.updateDisplay();
            }
        };

        if (Platform.isFxApplicationThread()) {
            apply.run();
        } else {
            Platform.runLater(apply);
        }
    }

    private void createChannelButtonHandlers(PatternTableChannelNodes cN) {
        // The device is asked first, and the row is added only after patternAdd returns null, so a
        // refused point never shows up in the table.
        cN.btnAdd.setOnAction(event -> {
            /*
            generate the next entry and add to pattern
             */
            PatternEntry pe = generateNextEntry(cN.tableView);

            String error = patternsTabPane.patternAdd(cN.channelID,
                    pe.asCmdString());

            if(error != null) {
                patternsTabPane.showPatternError("Unable to add a "
                                + "point to the " + channel.toUpperCase()
                                + " pattern", error);

                return;
            }

            cN.tableView.getItems().add(pe);
            // Unlike queryChannel, this call does not check for a null pattern display.
            patternsTabPane.getPatternDisplay().updateDisplay();
        });

        cN.btnDelete.setOnAction(event -> {
            // The selected index is the row position. The device is then given the entry's own
            // index field, which can differ from the row position when dump lines were skipped.
            int selected = cN.tableView.getSelectionModel().getSelectedIndex();

            if (selected != -1) {
                PatternEntry pe = cN.tableView.getItems().get(selected);

                String error = patternsTabPane.patternDelete(cN.channelID,
                        Integer.toString(pe.getIndex()));

                if(error != null) {
                    patternsTabPane.showPatternError("Unable to delete "
                                    + "the point from the " + channel.toUpperCase()
                                    + " pattern", error);

                    return;
                }

                cN.tableView.getItems().remove(selected);
                // Reloads the channel from the device, which renumbers the rows after the delete.
                // setAll there also replaces the row removed just above.
                updateTableIndices(cN.tableView, cN.channelID);
                cN.tableView.refresh();
                patternsTabPane.getPatternDisplay().updateDisplay();
            }
        });

        cN.btnClear.setOnAction(event -> {

            // The rows are cleared only after the device has accepted the clear.
            String error = patternsTabPane.patternClear(cN.channelID);

            if(error != null) {
                patternsTabPane.showPatternError("Unable to clear the "
                                + channel.toUpperCase() + " pattern",
                        error);

                return;
            }

            cN.tableView.getItems().clear();
            patternsTabPane.getPatternDisplay().updateDisplay();
        });
    }

    /**
     * Builds a point that follows the last row. For example, a last row with index 3 and time
     * "5mS" gives index 4, time "6mS" and voltage "0". An empty table gives index 0 at "1mS".
     */
    private PatternEntry generateNextEntry(TableView<PatternEntry> tableView) {
        if (tableView.getItems().size() == 0) {
            PatternEntry pe = new PatternEntry(0, "1mS", "mS", "0", false);
            return pe;
        }

        PatternEntry lastPe = tableView.getItems().get(tableView.getItems().size() - 1);
        PatternEntry pe = new PatternEntry(lastPe);

        // The number and unit are split from the combined time text, and the unit is kept as
        // written for the next point.
        String lastTime = UnitConverter.removeUnits(pe.getTime());
        String lastTimeUnit = UnitConverter.removeNumber(pe.getTime());

        int lastTimeInt;

        try {
            lastTimeInt = Integer.parseInt(lastTime);
        } catch(NumberFormatException e) {
            // A time whose number is not a plain int falls back to "1mS" at the next index and
            // does not copy the last row.
            return new PatternEntry(lastPe.getIndex() + 1, "1mS", "mS",
                    "0", false);
        }

        int nextTimeInt = lastTimeInt + 1;

        String nextTime = String.valueOf(nextTimeInt) + lastTimeUnit;

        pe.setTime(nextTime);
        pe.setIndex(pe.getIndex() + 1);
        pe.setVoltage("0");

        return pe;
    }

    /**
     * The channelID is passed on to queryChannel, which replaces every row from the device dump.
     * The refresh then redraws the cells.
     */
    private void updateTableIndices(TableView<PatternEntry> tableView,
                                    String channelID) {
        queryChannel(channelID, tableView);
        tableView.refresh();
    }

    /**
     * Sets up the cell value factories, edit handlers and cell factories of
     * the pattern table columns.
     *
     * @param columns a set of TableColumn<PatternEntry, X> columns
     *                on the current tab.
     */
    private void createCellFactories(TableView<PatternEntry> table,
                                     String chanId,
                                     PatternTableColumns columns) {

        // Create field 1 (index)
        columns.idx.setCellValueFactory(
                new PropertyValueFactory<>("index"));
        // The index comes from the device and cannot be edited in the table.
        columns.idx.setEditable(false);
        columns.idx.setStyle( "-fx-alignment: CENTER-RIGHT;");

        // Time column
        columns.time.setCellValueFactory(
                new PropertyValueFactory<>("time"));
        columns.time.setOnEditCommit(event -> {
            // The commit handler checks that there are rows before it reads the row under the edit
            // position.
            if(event.getTableView().getItems().isEmpty()) {
                // Nothing to edit in an empty table
                return;
            }

            TablePosition<PatternEntry, String> pos
                    = event.getTablePosition();
            int row = pos.getRow();

            String time = event.getNewValue();

            // A null or rejected time changes nothing. The refresh puts the old text back into the
            // cell.
            if(time == null || !TimeEditCell.validate(time)) {
                // Invalid input, show the current value again
                event.getTableView().refresh();

            } else {
                // Update the entry
                PatternEntry pat = event.getTableView().getItems().get(row);
                // A copy is kept before the change so that entryUpdated can delete the old point
                // by index and put its values back if the device refuses.
                PatternEntry old = new PatternEntry(pat);
                pat.setTime(time);
                // The unit field is set from the same text as the time, so "250uS" stores the unit
                // "uS".
                pat.setTimeUnits(UnitConverter.removeNumber(time));

                entryUpdated(table, chanId, old, pat, timeField);
            }
        });
        columns.time.setEditable(true);
        columns.time.setStyle( "-fx-alignment: CENTER-RIGHT;");

        columns.time.setCellFactory(
                column -> TimeEditCell.createStringEditCell());

        // Voltage
        columns.voltage.setCellValueFactory(
                new PropertyValueFactory<>("voltage"));
        columns.voltage.setOnEditCommit(event -> {
            if(event.getTableView().getItems().isEmpty()) {
                // Nothing to edit in an empty table
                return;
            }

            TablePosition<PatternEntry, String> pos
                    = event.getTablePosition();
            int row = pos.getRow();

            String voltage = event.getNewValue();

            if(voltage == null) {
                // Invalid input, show the current value again
                event.getTableView().refresh();
                return;
            }

            PatternEntry pat = event.getTableView().getItems().get(row);
            PatternEntry old = new PatternEntry(pat);

            // An empty voltage becomes "0". The refresh shows that at once, before the device has
            // answered.
            if(voltage.isEmpty()) {
                // An empty value is treated as 0
                voltage = "0";
                event.getTableView().getItems().get(row).setVoltage("0");
                event.getTableView().refresh();
            }

            pat.setVoltage(voltage);

            entryUpdated(table, chanId, old, pat, voltageField);
        });
        columns.voltage.setEditable(true);
        columns.voltage.setStyle( "-fx-alignment: CENTER-RIGHT;");
        columns.voltage.setCellFactory(
                column -> VoltageEditCell.createStringEditCell());

        // Interpolate column
        columns.interpolate.setEditable(true);
        // A new property is made each time the factory is called, starting from the entry's flag.
        // When the check box flips it, the listener sends the change through entryUpdated.
        columns.interpolate.setCellValueFactory(
                new Callback<>() {

                    @Override
                    public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<PatternEntry, Boolean> param) {
                        PatternEntry pat = param.getValue();
                        SimpleBooleanProperty booleanProp =
                                new SimpleBooleanProperty(pat.isInterpolate());
                        booleanProp.addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                // The copy is taken before setInterpolate, so it still holds the
                                // previous flag for the delete and for any rollback.
                                PatternEntry old = new PatternEntry(pat);
                                pat.setInterpolate(newValue);
                                entryUpdated(table, chanId, old, pat, interpolateField);
                            }
                        });
                        return booleanProp;
                    }
                });
        columns.interpolate.setCellFactory(
                new Callback<>() {
                    @Override
                    public TableCell<PatternEntry, Boolean>
                    call(TableColumn<PatternEntry, Boolean> p) {
                        // CheckBoxTableCell edits the property returned by the value factory
                        // above, and that is what fires the listener.
                        CheckBoxTableCell<PatternEntry, Boolean> cell = new CheckBoxTableCell<>();
                        cell.setAlignment(Pos.CENTER);
                        return cell;
                    }
                });
    }

    /**
     * Replaces one point on the device by deleting the old index and then adding the new point. On
     * failure it puts the old values back into the row object and shows an error. The fieldId
     * argument is not read in this method.
     */
    final void entryUpdated(TableView<PatternEntry> table, String chanId,
                            PatternEntry oldPe, PatternEntry newPe,
                            int fieldId) {
        boolean deviceChanged = false;
        // If the delete itself fails, the device is untouched and deviceChanged stays false, so no
        // reload follows.
        String error = patternsTabPane.patternDelete(chanId, Integer.toString(oldPe.getIndex()));

        if(error == null) {
            deviceChanged = true;
            error = patternsTabPane.patternAdd(chanId, newPe.asCmdString());

            if(error != null) {
                // The add failed after a successful delete, so the old point is sent back. Any
                // second failure is appended to the first error message.
                String restoreError = patternsTabPane.patternAdd(chanId, oldPe.asCmdString());

                if(restoreError != null) {
                    error += "\n\nThe previous point could not be restored: "
                            + restoreError;
                }
            }
        }

        if(error != null) {
            // Restore the previous point

            newPe.setTime(oldPe.getTime());
            newPe.setTimeUnits(oldPe.getTimeUnits());
            newPe.setVoltage(oldPe.getVoltage());
            newPe.setInterpolate(oldPe.isInterpolate());

            table.refresh();

            // Once the delete has gone through, the device may hold the old point again or no
            // point at all, so the rows are reloaded to show its real state.
            if(deviceChanged) {
                // We deleted a pattern point from the device, and possibly
                // created a new item. Synchronize to the GUI.
                queryChannel(chanId, table);
            }

            patternsTabPane.getPatternDisplay().updateDisplay();


            patternsTabPane.showPatternError("The " + chanId.toUpperCase()
                            + " pattern was not changed",
                   "The device did not accept the change:" + "\n"
                            + error + "\n\nThe previous value has been kept.");

            return;
        }

        // On success the rows are reloaded rather than patched, so the table shows the indices the
        // device has given the points.
        queryChannel(chanId, table);
        patternsTabPane.getPatternDisplay().updateDisplay();
    }

    public TableView<PatternEntry> getTable() {
        return table;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * This changes only the name used in the button error messages. Device commands keep using
     * nodes.channelID, which was set when the table was built.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public boolean isAlias() {
        return isAlias;
    }

    public void setAlias(boolean alias) {
        isAlias = alias;
    }

    public String getAlternateChannel() {
        return alternateChannel;
    }

    public void setAlternateChannel(String alternateChannel) {
        this.alternateChannel = alternateChannel;
    }

    /**
     * This changes only the title text; the colour block and the tooltips keep the channel given
     * at construction.
     */
    public void setTitledPaneChannel(String newChannel) {
        titledPane.setText(newChannel.toUpperCase() + " Pattern");
    }

    /**
     * A plain holder for one channel's controls and id, so the setup methods can pass them as one
     * argument.
     */
    public class PatternTableChannelNodes{
        public String channelID;
        public Button btnAdd;
        public Button btnDelete;
        public Button btnClear;
        public TableView<PatternEntry> tableView;
        public PatternTableColumns tableColumns;
    }

    /**
     * A holder for the four typed columns, filled by buildNodesColumns.
     */
    public class PatternTableColumns {
        public TableColumn<PatternEntry, Integer> idx;
        public TableColumn<PatternEntry, String> time;
        public TableColumn<PatternEntry, String> voltage;
        public TableColumn<PatternEntry, Boolean> interpolate;
    }

    /**
     * A string converter whose null result marks input that is not a whole number followed by a
     * time unit. Valid text is returned unchanged.
     */
    class CustomTimeConverter extends DefaultStringConverter {
        private final DefaultStringConverter converter;

        public CustomTimeConverter() {
            super();
            converter = new DefaultStringConverter();
        }

        @Override
        public String toString(String value) {
            try {
                return converter.toString(value);
            } catch(NumberFormatException e) {
                return null;
            }
        }

        /**
         * For example, "12mS" splits into "12" and "mS". The number parses, and the text is
         * returned only if the unit counts as a time unit.
         */
        @Override
        public String fromString(String value) {
            try {
                String timeStr = UnitConverter.removeUnits(value);
                String unitStr = UnitConverter.removeNumber(value);

                try {
                    Integer.parseInt(timeStr);
                } catch(NumberFormatException e) {
                    return null;
                }

                UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
                UnitConverter unitConverter = new UnitConverter(unit);
                boolean isTimeUnit = unitConverter.isTime(unit);

                if (!isTimeUnit) {
                    return null;
                }

                return converter.fromString(value);
            } catch(NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Accepts only text that Integer.parseInt takes. So "-5" and "300" are kept as they are, while
     * "1.5" or "" give null.
     */
    class CustomVoltageConverter extends DefaultStringConverter {
        private final DefaultStringConverter converter;

        public CustomVoltageConverter() {
            super();
            converter = new DefaultStringConverter();
        }

        @Override
        public String toString(String value) {
            try {
                return converter.toString(value);
            } catch(NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String fromString(String value) {
            try {
                Integer.parseInt(value);
                return converter.fromString(value);
            } catch(NumberFormatException e) {
                return null;
            }
        }
    }
}
