package deviceUI;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.Globals;

import com.elsano.qc.utils.ValueUnit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** The window of the recording and stream properties: name/value rows, then the channels. */
class PropertiesTable {

    final Map<String, String> rows = new LinkedHashMap<>();
    final StringBuilder channels = new StringBuilder();

    void add(String name, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            rows.put(name, value.toString());
        }
    }

    static String time_nS(long time_nS) {
        return ValueUnit.humanReadable(time_nS, "nS");
    }

    /** One line per channel: group, name, units and sample time. */
    void addChannels(Collection<ChannelInfoRecord> channelInfoRecords) {
        add("Channels", channelInfoRecords.size());
        for (ChannelInfoRecord cir : channelInfoRecords) {
            channels.append(cir.getGroup()).append(" : ").append(cir.getName());
            if (cir.getUnits() != null && !cir.getUnits().isEmpty()) {
                channels.append(" (").append(cir.getUnits()).append(")");
            }
            if (cir.getSampleTime_nS() > 0) {
                channels.append(", sample time ").append(time_nS(cir.getSampleTime_nS()));
            }
            channels.append("\n");
        }
    }

    void show(String title) {
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(5);
        int row = 0;
        for (Map.Entry<String, String> entry : rows.entrySet()) {
            Label value = new Label(entry.getValue());
            value.setWrapText(true);
            grid.addRow(row++, new Label(entry.getKey()), value);
        }
        VBox vbox = new VBox(10, grid);
        if (channels.length() > 0) {
            TextArea channelsArea = new TextArea(channels.toString());
            channelsArea.setEditable(false);
            channelsArea.setPrefRowCount(10);
            vbox.getChildren().add(channelsArea);
        }
        Stage stage = new Stage();
        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> stage.close());
        vbox.getChildren().add(new HBox(closeButton));
        vbox.setPadding(new Insets(10));

        stage.setTitle(title);
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(new Scene(new ScrollPane(vbox), 560, 480));
        if (Globals.primaryStage != null) {
            stage.initOwner(Globals.primaryStage);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        stage.show();
    }
}
