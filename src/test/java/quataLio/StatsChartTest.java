package quataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.runFx;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quataLio.chart.Chart;
import quataLio.chart.DataSet;
import quataLio.chart.DataSetType;

import testsupport.FxTestSupport;

/**
 * The stats grid holds figures per region and channel; the statistics chart opens on them, one data
 * set per statistic of the ticked channels, region times on the X axis.
 */
class StatsChartTest
{
    @BeforeAll
    static void startFx()
    {
        FxTestSupport.startFx();
    }

    @Test
    void statsChartOpensOnTheGridFigures() throws Exception
    {
        ChannelInfoRecord current = new ChannelInfoRecord("current", "A", "power", 0, ChannelSourceType.MAINSTREAM, false, 1000);
        ChannelInfoRecord voltage = new ChannelInfoRecord("voltage", "V", "power", 1, ChannelSourceType.MAINSTREAM, false, 1000);
        AtomicReference<Chart> chart = new AtomicReference<>();
        runFx(() -> {
            StatsGridController grid = new StatsGridController(null);
            grid.addRegionRow("Recording", "", 0, 1000, 1000, Map.of(current, new double[] {0.1, 0.9, 0.5, 0.6}, voltage, new double[] {3.2, 3.4, 3.3, 3.3}));
            grid.addRegionRow("Annotation", "step", 200, 400, 1000, Map.of(current, new double[] {0.2, 0.8, 0.7, 0.72}, voltage, new double[] {3.25, 3.35, 3.31, 3.31}));
            // the voltage channel is left out of the chart
            grid.statsColumnFromStatsKey("Power:Voltage").setSelected(false);

            chart.set(new StatsChart(grid).buildChart());
            chart.get().show();
        });

        DataSet mean = chart.get().getDataSets().getDataSetFromDataSetName("power:current:mean");
        assertEquals(List.of(0.5, 0.7), mean.getDataValues().getDataValues());
        assertEquals("A", mean.getUnits());
        assertEquals(DataSetType.Y_AXIS_DATASET, mean.getDataSetType());
        DataSet duration = chart.get().getDataSets().getDataSetFromDataSetName("region:duration");
        assertEquals(DataSetType.X_AXIS_DATASET, duration.getDataSetType());
        assertEquals(List.of(1_000_000.0, 200_000.0), duration.getDataValues().getDataValues());
        assertNull(chart.get().getDataSets().getDataSetFromDataSetName("power:voltage:mean"));
        assertFalse(chart.get().getDataSets().isDataSet("region:text"));
        assertTrue(chart.get().getStage().isShowing());
        runFx(() -> chart.get().hide());
    }
}
