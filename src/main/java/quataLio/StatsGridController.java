package quataLio;

import Channels.ChannelInfoRecord;

import annotations.Annotation;

import application.ChartWindowController;
import application.Globals;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

/**
 * The stats grid window: one row per region of the source (the whole recording, the main chart's
 * view, each annotation that spans a range), one column per enabled channel with its min, max,
 * mean and rms over the region, and the region's start, end and duration. "Chart" plots the grid's
 * columns against each other (StatsChart).
 * <p>
 * Cell keys: "region", "region:text", "region:start", "region:end", "region:duration" and
 * "group:channel:stat" (lower case).
 */
public class StatsGridController
{
    public static final List<String> STATS = List.of("min", "max", "mean", "rms");
    private static final int DEFAULT_DECIMAL_PLACES = 4;

    private final ChartWindowController chartWindowController;
    private final TableView<Map<String, CellDataBase>> tableViewMainGrid = new TableView<>();
    private final Map<String, StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>> channelColumns = new LinkedHashMap<>();
    private Stage stage;

    public StatsGridController(ChartWindowController chartWindowController)
    {
        this.chartWindowController = chartWindowController;
        addColumn(tableViewMainGrid.getColumns(), "Region", "region");
        addColumn(tableViewMainGrid.getColumns(), "Text", "region:text");
        addColumn(tableViewMainGrid.getColumns(), "Start", "region:start");
        addColumn(tableViewMainGrid.getColumns(), "End", "region:end");
        addColumn(tableViewMainGrid.getColumns(), "Duration", "region:duration");
    }

    public TableView<Map<String, CellDataBase>> getTableViewMainGrid()
    {
        return tableViewMainGrid;
    }

    /** The column of a channel by its "group:channel" key (any case); null when the grid has none. */
    public StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> statsColumnFromStatsKey(String groupChannelKey)
    {
        return channelColumns.get(groupChannelKey.toLowerCase());
    }

    /** The grid's window (created on first use). */
    public Stage getParentStage()
    {
        if (stage == null)
        {
            Button refreshButton = new Button("Refresh");
            refreshButton.setOnAction(e -> refresh());
            Button chartButton = new Button("Chart");
            chartButton.setOnAction(e -> new StatsChart(this).buildChart().show());
            HBox buttons = new HBox(10, refreshButton, chartButton);
            VBox root = new VBox(5, buttons, tableViewMainGrid);
            root.setPadding(new Insets(5));
            VBox.setVgrow(tableViewMainGrid, Priority.ALWAYS);
            stage = new Stage();
            stage.setTitle("Stats Grid");
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setScene(new Scene(root, 900, 400));
            stage.setWidth(900);
            stage.setHeight(400);
        }
        return stage;
    }

    public void show()
    {
        refresh();
        getParentStage().show();
        getParentStage().toFront();
    }

    /** Rebuilds the rows from the chart window's source. */
    public void refresh()
    {
        tableViewMainGrid.getItems().clear();
        List<ChannelInfoRecord> channels = chartWindowController.getChannelManager().enabledChannels();
        long period = chartWindowController.getMainChart2dCanvas().getSamplePeriod_nS();
        long last = chartWindowController.lastRecordNumber();
        if (channels.isEmpty() || last <= 0)
            return;
        addRegion("Recording", "", chartWindowController.firstRecordNumber(), last, period, channels);
        long windowStart_nS = chartWindowController.getMainChart2dCanvas().getWindowStart_nS();
        long viewStart = windowStart_nS / period;
        long viewEnd = Math.min(last, (windowStart_nS + chartWindowController.getMainChart2dCanvas().getWindowDuration_nS()) / period);
        addRegion("View", "", viewStart, viewEnd, period, channels);
        for (Annotation annotation : new ArrayList<>(Globals.annotations))
        {
            if (annotation.getEndRecordNumber() > annotation.getStartRecordNumber())
                addRegion(annotation.getType(), annotation.getText(), annotation.getStartRecordNumber(),
                        Math.min(last, annotation.getEndRecordNumber()), period, channels);
        }
    }

    private void addRegion(String name, String text, long start, long end, long period, List<ChannelInfoRecord> channels)
    {
        GroupedSourceDataBufferLists stats = chartWindowController.readStats(channels, start, end);
        Map<ChannelInfoRecord, double[]> values = new LinkedHashMap<>();
        if (stats != null)
        {
            for (SourceDataBufferList list : stats.getGroupedList())
            {
                if (list == null) continue;
                for (SourceDataBuffer buffer : list.bufferList)
                {
                    BufferDataStats bufferDataStats = buffer.bufferDataStats;
                    if (buffer.getChanelDefinition() != null && bufferDataStats instanceof BufferDataStatsFull full)
                        values.put(buffer.getChanelDefinition(), new double[] {full.getMeasuredDataMin(), full.getMeasuredDataMax(), full.getMean(), full.getRMS()});
                }
            }
        }
        addRegionRow(name, text, start, end, period, values);
    }

    /** Adds a row: the region and, per channel, its min, max, mean and rms. */
    void addRegionRow(String name, String text, long startRecord, long endRecord, long samplePeriod_nS, Map<ChannelInfoRecord, double[]> channelStats)
    {
        Map<String, CellDataBase> row = new LinkedHashMap<>();
        row.put("region", new TextCellData(name));
        row.put("region:text", new TextCellData(text));
        row.put("region:start", new RegionCellData(startRecord, samplePeriod_nS));
        row.put("region:end", new RegionCellData(endRecord, samplePeriod_nS));
        row.put("region:duration", new RegionCellData(endRecord - startRecord, samplePeriod_nS));
        channelStats.forEach((cir, stats) ->
        {
            String key = (cir.getGroup() + ":" + cir.getName()).toLowerCase();
            channelColumn(key, cir);
            for (int i = 0; i < STATS.size() && i < stats.length; i++)
                row.put(key + ":" + STATS.get(i), new ValueCellData(stats[i], cir.getUnits(), decimalPlaces(STATS.get(i))));
        });
        tableViewMainGrid.getItems().add(row);
    }

    private int decimalPlaces(String stat)
    {
        StatsGridProperties properties = chartWindowController == null || chartWindowController.getPersistentData() == null ? null
                : chartWindowController.getPersistentData().getStatsGridProperties();
        return properties == null ? DEFAULT_DECIMAL_PLACES : properties.getDecimalPlaces(stat, DEFAULT_DECIMAL_PLACES);
    }

    private void channelColumn(String key, ChannelInfoRecord cir)
    {
        if (channelColumns.containsKey(key))
            return;
        StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> column =
                new StatsGridTableColumn<>(new ChannelPropertyRecord(cir.getGroup(), cir.getName(), cir.getUnits()));
        for (String stat : STATS)
            addColumn(column.getColumns(), stat, key + ":" + stat);
        channelColumns.put(key, column);
        tableViewMainGrid.getColumns().add(column);
    }

    private static void addColumn(List<TableColumn<Map<String, CellDataBase>, ?>> columns, String title, String key)
    {
        TableColumn<Map<String, CellDataBase>, CellDataBase> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().get(key)));
        column.setCellFactory(c -> new TableCell<>()
        {
            @Override
            protected void updateItem(CellDataBase item, boolean empty)
            {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getText());
            }
        });
        columns.add(column);
    }
}
