package calculate.fft.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.FxTestSupport.*;

import Channels.ChannelInfoRecord;
import application.ChartWindow;
import calculate.fft.FFTDialog;
import dataSource.DataStorage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.jfree.chart.fx.ChartViewer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calculate DFT menu: the dialog's default (PSD spectrogram) of a recorded sine. */
class SpecChartTest {

    @Test
    void spectrogramOfARecordedSinePeaksAtItsFrequency(@TempDir Path dir) throws Exception {
        loadedSettings();
        startFx();
        DataStorage.getInstance().getDataFormatVersion().initialise();
        StringBuilder csv = new StringBuilder("Time mS,s power V\n");
        for (int i = 0; i < 4096; i++) // 1 kHz sampling, 125 Hz sine
            csv.append(i).append(',').append(2 + Math.sin(2 * Math.PI * 125 * i / 1000.0)).append('\n');
        ChartWindow window = openRecording(recordingFromCsv(dir, csv.toString()).getPath());
        try {
            List<ChannelInfoRecord> channels = new ArrayList<>(window.getChartWindowController().getChannelManager().getDeviceChannels().getObservableList());
            DefaultContourPlotData data = onFx(() -> {
                window.getChartWindowController().showAll(); // the dialog takes the main chart's span
                new FFTDialog(channels).show(); // as calculateDFTMenuItem does
                Parent dialog = stage("Frequency Analysis").getScene().getRoot();
                dialog.lookupAll(".check-box").stream().map(n -> (CheckBox) n)
                        .filter(c -> c.getText().startsWith("s ~")).findFirst().orElseThrow().setSelected(true);
                dialog.lookupAll(".button").stream().map(n -> (Button) n)
                        .filter(b -> "Calculate".equals(b.getText())).findFirst().orElseThrow().fire();
                Stage spec = stage("Frequency Analysis Spectrogram");
                ChartViewer viewer = (ChartViewer) spec.getScene().getRoot().lookupAll("*").stream()
                        .filter(n -> n instanceof ChartViewer).findFirst().orElseThrow();
                return (DefaultContourPlotData) viewer.getChart().getXYPlot().getDataset();
            });
            // 4096 samples in 1024-sample windows every 512: 7 frames of bins 0..fs/2
            assertEquals(7, data.getNumberX());
            assertEquals(513, data.getNumberY());
            double[] frame = data.getXYValues()[data.getNumberX() / 2];
            int peak = 0;
            for (int k = 1; k < frame.length; k++)
                if (frame[k] > frame[peak]) peak = k;
            assertEquals(125.0, data.getYMinMax().getMin() + peak * data.getYMinMax().range() / (data.getNumberY() - 1), 1.0);
        } finally {
            runFx(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w instanceof Stage s && ("" + s.getTitle()).startsWith("Frequency Analysis")).forEach(Window::hide));
            onFx(window::shutdown);
        }
    }

    @Test
    void spectrogramOfASlowerGroupsChannelTakesTheChartsSpan(@TempDir Path dir) throws Exception {
        loadedSettings();
        startFx();
        DataStorage.getInstance().getDataFormatVersion().initialise();
        StringBuilder csv = new StringBuilder("Time mS,f power V,s slow V\n");
        for (int i = 0; i < 4096; i++) // s every 2 mS: 2048 of its own records
            csv.append(i).append(",1,").append(i % 2 == 0 ? "" + Math.sin(2 * Math.PI * 50 * i / 1000.0) : "").append('\n');
        ChartWindow window = openRecording(recordingFromCsv(dir, csv.toString()).getPath());
        try {
            List<ChannelInfoRecord> channels = new ArrayList<>(window.getChartWindowController().getChannelManager().getDeviceChannels().getObservableList());
            DefaultContourPlotData data = onFx(() -> {
                window.getChartWindowController().getMainChart2dCanvas().setWindow(0, 2_048_000_000L); // the first half
                new FFTDialog(channels).show();
                Parent dialog = stage("Frequency Analysis").getScene().getRoot();
                dialog.lookupAll(".check-box").stream().map(n -> (CheckBox) n)
                        .filter(c -> c.getText().startsWith("s ~")).findFirst().orElseThrow().setSelected(true);
                dialog.lookupAll(".button").stream().map(n -> (Button) n)
                        .filter(b -> "Calculate".equals(b.getText())).findFirst().orElseThrow().fire();
                return (DefaultContourPlotData) ((ChartViewer) stage("Frequency Analysis Spectrogram").getScene().getRoot().lookupAll("*")
                        .stream().filter(n -> n instanceof ChartViewer).findFirst().orElseThrow()).getChart().getXYPlot().getDataset();
            });
            // s's records 0..1024 of the first half: one 1024-sample frame, not three of all 2048
            assertEquals(1, data.getNumberX());
        } finally {
            runFx(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w instanceof Stage s && ("" + s.getTitle()).startsWith("Frequency Analysis")).forEach(Window::hide));
            onFx(window::shutdown);
        }
    }

    private static Stage stage(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle()))
                .map(w -> (Stage) w).findFirst().orElseThrow();
    }
}
