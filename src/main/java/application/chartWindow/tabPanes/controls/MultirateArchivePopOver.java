/*
 * Shows a pop-over listing a recorded stream file set's channels grouped by sample time, one row
 * per group. Each row has a collapsible list of the group's channels and a read-only combo box
 * showing its sample time. initialise reads the groups and creates the combo list before buildUI.
 * buildUI adds one combo per group, writes all the group times into the inherited summary label
 * and creates the inherited popOver. The combo boxes are returned to the base class through
 * comboBoxes().
 */
package application.chartWindow.tabPanes.controls;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import com.elsano.qc.utils.TimeUnit;

import dataSource.FileSource;
import dataSource.StreamSource;

import guiUtility.QFontMetrics;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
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

import properties.ConfigManager;

import utils.comparators.ChannelNameComparator;
import utils.comparators.ChannelNameOrdering;

public class MultirateArchivePopOver extends MultiratePopOver {
	private final StreamSource streamSource;
	/**
	 * Channel groups from the file set, one inner list per distinct sample time, as returned by
	 * groupSampleTimeChannels.
	 */
	private List<List<ChannelInfoRecord>> dtChannels;
	/**
	 * One combo box per group, in the same order as dtChannels; filled by groupHBox while the UI
	 * is built.
	 */
	private List<ComboBox<String>> comboBoxes;

	public MultirateArchivePopOver(Button settingsButton, Label groupSampleTimesLabel, StreamSource streamSource) {
		super(settingsButton, groupSampleTimesLabel);
		this.streamSource = streamSource;

		initialise();
	}

	private void initialise() {
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet streamFileSet = fileSource.fileSet;

		dtChannels = streamFileSet.groupSampleTimeChannels();
		comboBoxes = new ArrayList<>();

		buildUI();
	}

	private void buildUI() {
		// construct the vbox that will be the content of the popover
		final VBox vbox = new VBox();
		vbox.setSpacing(5);
		vbox.setPadding(new Insets(5, 10, 5, 10));

		List<HBox> groupHBoxes = groupHBoxes();
		for (HBox groupHBox : groupHBoxes) {
			vbox.getChildren().add(groupHBox);
		}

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

	private List<HBox> groupHBoxes() {
		List<HBox> grpHBoxes = new ArrayList<>();

		for (List<ChannelInfoRecord> channels : dtChannels) {
			// The first channel gives the group's sample time, so each group must be non-empty,
			// because List.getFirst throws on an empty list.
			long dt_nS = channels.getFirst().getSampleTime_nS();

			HBox groupHBox = groupHBox(dt_nS, channels);
			grpHBoxes.add(groupHBox);

		}

		return grpHBoxes;
	}

	private HBox groupHBox(long dt_nS, List<ChannelInfoRecord> channels) {
		HBox groupHBox = new HBox();

		List<String> listViewItems = new ArrayList<>();
		for (ChannelInfoRecord cir : channels) {
			String chName = cir.name;
			String chGroup = cir.getGroup();
			// Each entry reads "name ~ group", and entries are sorted with the device channel
			// ordering before display.
			String label = chName + " ~ " + chGroup;
			listViewItems.add(label);
		}
		listViewItems.sort(new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING));

		Accordion accordion = new Accordion();

		String tu = TimeUnit.timeHumanReadable(dt_nS, "nS", ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision());
		String accordionTitle = "Group " + tu;

		ListView<String> listView = new ListView<>();

		for (String listViewItem : listViewItems) {
			listView.getItems().add(listViewItem);
		}

		// The width comes from the widest channel name across all groups plus 100, so every
		// group's list has the same width. The height is tied to the settings button height times
		// the entry count; for example, 4 entries with a 25-pixel button give 100 pixels.
		double listViewWidth = maxChannelNameWidth() + 100;
		listView.setPrefWidth(listViewWidth);
		listView.setMaxWidth(listViewWidth);
		listView.prefHeightProperty().bind(settingsButton.heightProperty().multiply(listViewItems.size()));

		TitledPane titledPane = new TitledPane(accordionTitle, listView);
		accordion.getPanes().add(titledPane);

		groupHBox.getChildren().add(accordion);

		// Holds a single entry, the group's own sample time, selected and mouse-transparent, so it
		// shows the rate and the user cannot change it.
		ComboBox<String> cbSampleTime = new ComboBox<>();
		cbSampleTime.getItems().add(tu);
		cbSampleTime.setEditable(false);
		cbSampleTime.getSelectionModel().select(0);
		cbSampleTime.setMouseTransparent(true);

		groupHBox.getChildren().add(cbSampleTime);

		comboBoxes.add(cbSampleTime);

		return groupHBox;
	}

	private void buildGroupSampleTimesLabel() {
		StringBuilder labelText = new StringBuilder();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet streamFileSet = fileSource.fileSet;

		// Reads the groups again from the file set rather than using dtChannels, then joins their
		// readable sample times with " / ", for example "T1 / T2" for two groups.
		List<List<ChannelInfoRecord>> groupSampleTimeChannels = streamFileSet.groupSampleTimeChannels();

		for (List<ChannelInfoRecord> channels : groupSampleTimeChannels) {
			long dt_nS = channels.getFirst().getSampleTime_nS();

			String tu = TimeUnit.timeHumanReadable(dt_nS, "nS", ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision());
			if (!labelText.isEmpty()) {
				labelText.append(" / ");
			}
			labelText.append(tu);
		}

		groupSampleTimesLabel.setText(labelText.toString());
	}

	/**
	 * Measures only the channel names, not the "~ group" suffix, in the default font. If there
	 * were no channels at all, the result would stay at -Double.MAX_VALUE.
	 */
	private double maxChannelNameWidth() {
		Font defaultFont = Font.getDefault();
		double maxChNameStringWidth = -Double.MAX_VALUE;
		for (List<ChannelInfoRecord> channels : dtChannels) {
			for (ChannelInfoRecord cir : channels) {
				String chName = cir.name;

				double stringWidth = QFontMetrics.computeStringWidth(defaultFont, chName);
				maxChNameStringWidth = Math.max(maxChNameStringWidth, stringWidth);
			}
		}
		return maxChNameStringWidth;
	}

	@Override
	public List<ComboBox<String>> comboBoxes() {
		return comboBoxes;
	}
}
