/*
 * Shows min, max, mean and RMS values for each visible channel, grouped into collapsible titled
 * panes under a title bar with a settings pop-over. The constructor loads the FXML layout, builds
 * the title bar and pop-over, reads the selected stats from the app config and starts a repaint
 * timer. It also subscribes to channel manager changes, each of which calls refresh. refresh
 * rebuilds the grids from the channel manager's ordered visible map and then fills them, both on
 * the FX thread. The timer only re-runs drawGrids, using whatever buffer list setStats last
 * stored. A group's expanded state survives rebuilds because it is kept by lowercase group name
 * outside the rebuilt grid objects.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.Utilities;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.javafx.QAnimationTimer;

// ********************************************************************
// Statistics tab pane
// ********************************************************************

public final class StatsTabPane implements TabContent
{
	private final ChartWindowController chartWindowController;
	private final ChannelManager channelManager;

	private final StatsTabPaneUI controller;
	private final Map<String, GroupChannelGrids> groupChannelGrids;

	// group name (lowercase) -> should be expanded
	private final Map<String, ExpandedState> groupChannelGridsExpanded;

	/**
	 * Created and started by initialiseTimer, stopped by shutdown; its interval is later adjusted
	 * in buildGrids.
	 */
	private QAnimationTimer displayUpdateTimer = null;
	/**
	 * Stays null until setStats is called; drawGrids then shows "---" for every channel instead of
	 * failing.
	 */
	private GroupedSourceDataBufferLists dataBufferList;

	private final VBox gridsVBox;
	private final TabTitleBox tabTitleBox;
	private final StatsTabPopOver statsTabPopOver;

	/**
	 * A TreeSet, so iteration follows the enum order; the constructor fills it from config and the
	 * pop-over checkboxes add to and remove from it.
	 */
	private Set<StatsTabStat> selectedStats;

	public StatsTabPane(final ChartWindowController chartWindowController)
	{
		this.chartWindowController = chartWindowController;
		this.channelManager = chartWindowController.getChannelManager();

		URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/StatsTabPaneUI.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();

		// Sets the default class loader only when none is set yet, so the loader can resolve the
		// controller class named in the FXML.
		if(FXMLLoader.getDefaultClassLoader() == null)
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try
		{
			//load the FXML layout
			fxmlLoader.load();
			// The controller created from the FXML owns anchorPaneVBox, which receives the title
			// box and the grids box and is returned as the tab's content node.
			this.controller = fxmlLoader.getController();
		}
		catch(IOException e)
		{
			// Wraps the IOException unchecked, so a missing or unreadable layout makes the
			// constructor throw.
			throw new RuntimeException(e);
		}

		// Must exist before the timer starts, because drawGrids reads its autoButton on every
		// tick.
		this.statsTabPopOver = new StatsTabPopOver();

		// Main VBox
		final VBox titleVBox = new VBox();
		{
			final ConfigButtonCallback configButtonCallback = new ConfigButtonCallback();
			this.tabTitleBox = new TabTitleBox(
					"Data-View Statistics",
					"View basic statistics for the currently selected view",
					"Statistics settings",
					configButtonCallback
			);

			titleVBox.setSpacing(3.0);

			final BorderPane borderPane = tabTitleBox.titleBorderPane();

			titleVBox.getChildren().add(borderPane);
			this.gridsVBox = new VBox();
			this.gridsVBox.setSpacing(3.0);
			// The title box sits above gridsVBox; buildGrids clears only gridsVBox, so the title
			// bar is kept across rebuilds.
			controller.anchorPaneVBox.getChildren().addAll(titleVBox, gridsVBox);

			controller.initialiseAnchorPane();
		}

		// Insertion-ordered so the group panes appear in the order of the channel manager's
		// ordered map.
		this.groupChannelGrids = new LinkedHashMap<>();
		// Never cleared, unlike groupChannelGrids, so expand and collapse choices outlive each
		// rebuild.
		this.groupChannelGridsExpanded = new HashMap<>();

		// Must run before initialiseTimer, since drawGrids reads selectedStats as soon as the
		// timer fires.
		initialiseSelectedStats();
		initialiseTimer();

		// Every listener triggers a full rebuild; refresh moves the work onto the FX thread, so
		// these callbacks may arrive from any thread.
		channelManager.addKnownChannelChangeListener((List<ChannelInfoRecord> records) ->
		{
			refresh();
		});
		channelManager.addOrderChangeListener((Map<String, List<ChannelInfoRecord>> map) ->
		{
			refresh();
		});

		channelManager.addChannelEnabledChangeListener((record) ->
			{
				refresh();
			});
	}

	private void initialiseSelectedStats()
	{
		selectedStats = new TreeSet<>();

		// Slots 0 to 3 hold min, max, mean and RMS, the same mapping getStatState and setStatState
		// use, so the array needs at least four entries.
		boolean[] min_max_mean_rms = ConfigManager.getInstance().getAppConfigManager().getStatsTabStatsState();

		if(min_max_mean_rms[0])
			selectedStats.add(StatsTabStat.MIN);

		if(min_max_mean_rms[1])
			selectedStats.add(StatsTabStat.MAX);

		if(min_max_mean_rms[2])
			selectedStats.add(StatsTabStat.MEAN);

		if(min_max_mean_rms[3])
			selectedStats.add(StatsTabStat.RMS);
	}

	@Override
	public void shutdown()
	{
		if(displayUpdateTimer != null)
			displayUpdateTimer.stop();
	}

	private void buildGrids()
	{
		// Each rebuild makes fresh grid objects; only the expanded flags carry over from
		// groupChannelGridsExpanded.
		groupChannelGrids.clear();
		gridsVBox.getChildren().clear();

		final Map<String, List<ChannelInfoRecord>> orderedVisibleGroupChannelMap = channelManager.getOrderedVisibleGroupChannelMap();

		orderedVisibleGroupChannelMap.forEach((group, channelInfoRecords) ->
				{
					final GroupChannelGrids grids =
							groupChannelGrids.computeIfAbsent(group, (s) ->
								{
									// Unseen groups start expanded. The lookup uses the lowercase
									// name, so "Power" and "power" share one flag.
									ExpandedState expandedState =
											groupChannelGridsExpanded.computeIfAbsent(group.toLowerCase(), (s1) -> new ExpandedState(true));
									return new GroupChannelGrids(group, expandedState.isExpanded());
								});

					// A grid is made for every record, enabled or not; the filter below decides
					// which are shown, but drawGrids updates them all.
					channelInfoRecords.stream()
							.map(channelInfoRecord -> new StatsChannelGrid(channelInfoRecord, chartWindowController))
							.forEach(grids::addGrid);
				});

		groupChannelGrids.forEach((s, groupChannelGrids) ->
			{
				gridsVBox.getChildren().add(groupChannelGrids.getGroupTitledPane());

				final TitledPane groupTitledPane = groupChannelGrids.getGroupTitledPane();
				// The cast holds because GroupChannelGrids always sets a VBox as the pane's
				// content.
				final VBox groupVBox = (VBox)groupTitledPane.getContent();

				groupVBox.getChildren().clear();
				groupVBox.setPadding(new Insets(5, 5, 0, 5));

				groupChannelGrids.getChannelGrids().stream().filter(StatsChannelGrid::enabled).forEach(statsChannelGrid ->
				{
				final GridPane gridPane = statsChannelGrid.getGridPane();
					groupVBox.getChildren().add(gridPane);
				});
			});

		double updateIntervalS = ConfigManager.getInstance().getUserConfigManager().getDisplayUpdateInterval();
		// The timer starts at 0.5 s; the user's configured interval is applied here on each
		// rebuild, and only when it differs.
		if(displayUpdateTimer != null && !displayUpdateTimer.isSameTimeInterval(updateIntervalS))
			displayUpdateTimer.setTimeInterval(updateIntervalS);
	}

	private void drawGrids()
	{
		// With no enabled channels the previous values are left as they are.
		if(!channelManager.hasEnabledChannels())
			return;

		boolean autoRange = statsTabPopOver.autoButton.isSelected();
		Map<String, ChannelInfoRecord> cirs = new HashMap<>();
		Map<String, BufferDataStats> bds = new HashMap<>();
		if (dataBufferList != null) {
			for (SourceDataBufferList sdbl : dataBufferList.getGroupedList()) {
				for (SourceDataBuffer sdb : sdbl.bufferList) {
					ChannelInfoRecord cir = sdb.getChanelDefinition();
					// The key joins the lowercase group and name with "-", so group "Power" and
					// channel "V1" give "power-v1". If two buffers share a key, the later one
					// wins.
					cirs.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(), cir);
					bds.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(), sdb.bufferDataStats);
				}
			}
		}
		for (Map.Entry<String, GroupChannelGrids> entry : groupChannelGrids.entrySet()) {
			GroupChannelGrids groupGrids = entry.getValue();
			for (StatsChannelGrid statsChannelGrid : groupGrids.getChannelGrids()) {
				final ChannelInfoRecord gridRecord = statsChannelGrid.getChannelInfoRecord();
				ChannelInfoRecord cir = cirs.get(gridRecord.getGroup().toLowerCase() + "-" + gridRecord.getName().toLowerCase());
				BufferDataStats bufferDataStats = bds.get(gridRecord.getGroup().toLowerCase() + "-" + gridRecord.getName().toLowerCase());
				// A null here, whether the channel has no buffer or its stats are null, falls
				// through to the "---" branch, as do stats that hold no value. When it is non-null,
				// cir was stored under the same key.
				BufferDataStatsFull bdsf = (BufferDataStatsFull) bufferDataStats;

				// A count of zero means no samples yet, which gives the same "---" placeholders as
				// a missing buffer.
				if(bdsf != null && bdsf.getCount() > 0){
					double min = bdsf.getMeasuredDataMin();
					double max = bdsf.getMeasuredDataMax();
					double mean = bdsf.getMean();
					double rms = bdsf.getRMS();

					// Read on every draw, so a precision change takes effect on the next tick
					// without a rebuild.
					int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
					// If channel is digital then override value precision to 0
					String minToDisplay, maxToDisplay, meanToDisplay, rmsToDisplay;

					// For digital channels only min and max are forced to zero decimals, because
					// the mean and RMS of whole values can be fractional.
					if(cir.isDigital()){
						minToDisplay = formatValue(min, cir, autoRange, 0);
						maxToDisplay = formatValue(max, cir, autoRange, 0);
						meanToDisplay = formatValue(mean, cir, autoRange, valuePrecision);
						rmsToDisplay = formatValue(rms, cir, autoRange, valuePrecision);
					}
					else{
						minToDisplay = formatValue(min, cir, autoRange, valuePrecision);
						maxToDisplay = formatValue(max, cir, autoRange, valuePrecision);
						meanToDisplay = formatValue(mean, cir, autoRange, valuePrecision);
						rmsToDisplay = formatValue(rms, cir, autoRange, valuePrecision);
					}

					// Only the selected stats are put in, and the TreeMap keeps them in enum
					// order.
					TreeMap<StatsTabStat, String> valueMap = new TreeMap<>();

					if(selectedStats.contains(StatsTabStat.MIN))
						valueMap.put(StatsTabStat.MIN, minToDisplay);

					if(selectedStats.contains(StatsTabStat.MAX))
						valueMap.put(StatsTabStat.MAX, maxToDisplay);

					if(selectedStats.contains(StatsTabStat.MEAN))
						valueMap.put(StatsTabStat.MEAN, meanToDisplay);

					// DO NOT DISPLAY RMS if it is disabled
					if(selectedStats.contains(StatsTabStat.RMS) && ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS())
						valueMap.put(StatsTabStat.RMS, rmsToDisplay);

					statsChannelGrid.updateValues(valueMap);
				}
				else
				{
					// Same selection rules as the branch above, with "---" in place of each value.
					TreeMap<StatsTabStat, String> valueMap = new TreeMap<>();

					if(selectedStats.contains(StatsTabStat.MIN))
						valueMap.put(StatsTabStat.MIN, "---");

					if(selectedStats.contains(StatsTabStat.MAX))
						valueMap.put(StatsTabStat.MAX, "---");

					if(selectedStats.contains(StatsTabStat.MEAN))
						valueMap.put(StatsTabStat.MEAN, "---");

					// DO NOT DISPLAY RMS if it is disabled
					if(selectedStats.contains(StatsTabStat.RMS) && ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS())
						valueMap.put(StatsTabStat.RMS, "---");

					statsChannelGrid.updateValues(valueMap);
				}
			}
		}
	}

	/**
	 * With auto range on and an analogue channel, the value is divided by 1000 raised to the
	 * modifier and the units for that modifier are appended. For example, a modifier of -1 turns
	 * 0.0042 into 4.2. Math.abs lets negative values scale the same way as positive ones. Digital
	 * values are never scaled and get no units.
	 */
	static private String formatValue(double rawValue, final ChannelInfoRecord cir, boolean autoRange, int valuePrecision)
	{
		if(autoRange && !cir.isDigital()) {
			int modifier = ScalableUnits.getUnitModifier(Math.abs(rawValue));
			double value = rawValue / (Math.pow(1000, modifier));
			ScalableUnits scalableUnits = cir.getScalableUnits();
			String units = scalableUnits.getUnitsStringFor(modifier);
			return Utilities.formatValue(value, valuePrecision) + units;
		}
		else{
			String units = cir.getScalableUnits().getUnits();
			if(cir.isDigital())
				units = "";
			return Utilities.formatValue(rawValue, valuePrecision) + units;
		}
	}

	/**
	 * Only stores the reference; the next timer tick or refresh draws it.
	 */
	public void setStats(GroupedSourceDataBufferLists dataBufferList) {
		this.dataBufferList = dataBufferList;
	}

	public void refresh()
	{
		// Building and then drawing in one FX task means new grids show values at once instead of
		// blank until the next tick.
		JavaFXUtilities.runOnFxThread(() ->
		{
			buildGrids();
			drawGrids();
		});
	}

	@Override
	public String getName()
	{
		return "Statistics";
	}

	@Override
	public Node getContentNode()
	{
		return controller.anchorPaneVBox;
	}

	@Override
	public void onSetToDefaultState()
	{
	}

	@Override
	public void onTabSelected(boolean selected)
	{
		// Only selecting the tab refreshes; the timer keeps redrawing whether or not the tab is
		// selected.
		if (selected)
			refresh();
	}

	@Override
	public void onControlsDisable(EnableType enableType, boolean disabled)
	{
	}

	@Override
	public void disableAll() {}

	private void initialiseTimer()
	{
		// The 0.5 s is a starting interval that buildGrids later replaces with the configured one;
		// each tick only redraws values and never rebuilds the layout.
		displayUpdateTimer = new QAnimationTimer(0.5)
		{
			@Override
			public void handleUpdate(long nowNS) {
				StatsTabPane.this.drawGrids();
			}
		};

		displayUpdateTimer.start();
	}

	/**
	 * Non-static because the pane's expand listener writes to the outer groupChannelGridsExpanded
	 * map.
	 */
	private class GroupChannelGrids
	{
		private final TitledPane groupTitledPane;
		private final List<StatsChannelGrid> channelGrids;

		public GroupChannelGrids(String groupName, boolean expanded)
		{
			this.channelGrids = new ArrayList<>();

			final String groupNameLowercase = groupName.toLowerCase();

			groupTitledPane = new TitledPane();

			groupTitledPane.setText(Utilities.capitaliseFirstLetter(groupName));
			groupTitledPane.setAnimated(false);
			groupTitledPane.setCollapsible(true);
			groupTitledPane.setExpanded(expanded);

			final VBox groupVBox = new VBox();

			groupVBox.setStyle("-fx-background-color: -fx-elsano-color-002;");

			groupTitledPane.setContent(groupVBox);

			// Records each user expand or collapse under the lowercase name, so the next
			// buildGrids re-creates the pane in the same state; computeIfAbsent covers a name with
			// no entry yet.
			groupTitledPane.expandedProperty().addListener((value, oldValue, nowExpanded) ->
			{
				groupChannelGridsExpanded.
						computeIfAbsent(groupNameLowercase, (s) -> new ExpandedState(true)).
						setExpanded(nowExpanded);
			});
		}

		public void addGrid(StatsChannelGrid channelGrid)
		{
			this.channelGrids.add(channelGrid);
		}

		public TitledPane getGroupTitledPane()
		{
			return groupTitledPane;
		}

		public List<StatsChannelGrid> getChannelGrids()
		{
			return channelGrids;
		}
	}

	/**
	 * A mutable holder, so the listener can update the map entry in place and later rebuilds read
	 * the new value.
	 */
	private static class ExpandedState
	{
		private boolean isExpanded;

		public ExpandedState( boolean isExpanded)
		{
			this.isExpanded = isExpanded;
		}

		public boolean isExpanded()
		{
			return isExpanded;
		}

		public void setExpanded(boolean expanded)
		{
			this.isExpanded = expanded;
		}
	}

	private class ConfigButtonCallback implements Callback<ActionEvent, Void>
	{
		public ConfigButtonCallback()
		{
		}

		@Override
		public Void call(ActionEvent param)
		{
			// Anchors the pop-over to the title bar's config button; the null return satisfies the
			// Void result type.
			statsTabPopOver.show(tabTitleBox.getConfigButton());

			return null;
		}
	}

	private class StatsTabPopOver
	{
		protected PopOver popOver;
		/**
		 * Starts selected, so auto range is on until the user clears it; drawGrids reads it on
		 * every tick.
		 */
		protected CheckBox autoButton;

		public StatsTabPopOver()
		{
			buildUI();
		}

		private void buildUI()
		{
			final GridPane popOverGrid = new GridPane();

			popOverGrid.setHgap(10.0);
			popOverGrid.setVgap(10.0);
			popOverGrid.setPadding(new Insets(5, 10, 5, 10));

			int row = 0;

			final Label autoLabel = new Label("Auto Range");
			autoButton = new CheckBox();
			autoButton.setSelected(true);
			popOverGrid.addRow(row, autoLabel, autoButton);
			row++;
			final Label selectStatsLabel = new Label("Select Stats");
			selectStatsLabel.setStyle("-fx-font-weight: bold;");

			popOverGrid.add(selectStatsLabel, 0, row, 2, 1);
			row++;
			ArrayList<CheckBox> statCheckboxes = new ArrayList<>();

			// Add stats with checkbox that reflect saved state
			for(StatsTabStat stat : StatsTabStat.values())
			{
				// The RMS row is added only if standard RMS is shown when the pop-over is built.
				// drawGrids re-checks that setting on every draw, so RMS can still be hidden
				// later.
				if(stat != StatsTabStat.RMS || ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS())
				{
					Label statLabel = new Label(stat.getDisplayName());

					CheckBox statCheckBox = new CheckBox();
					boolean statInitialState = getStatState(stat);
					statCheckBox.setSelected(statInitialState);

					// Each toggle updates both the in-memory selection, which is used from the
					// next draw, and the saved config.
					statCheckBox.selectedProperty().addListener((value, oldValue, nowSelected) ->
							{
								if(nowSelected)
								{
									selectedStats.add(stat);
									setStatState(stat, true);
								}
								else
								{
									selectedStats.remove(stat);
									setStatState(stat, false);
								}
							});

					popOverGrid.addRow(row, statLabel, statCheckBox);

					statCheckboxes.add(statCheckBox);
					row++;
				}
			}

			final Button selectAllButton = new Button("Select All");

			// Selects every checkbox, which fires the listener only on those that change; it never
			// clears any.
			selectAllButton.setOnAction((event) -> {statCheckboxes.forEach((checkBox) -> {checkBox.setSelected(true);});});

			popOverGrid.add(selectAllButton, 0, row, 2, 1);
			popOver = new PopOver(popOverGrid);
			popOver.setTitle("");
			popOver.setHeaderAlwaysVisible(true);
			popOver.setAnimated(false);
			popOver.setHideOnEscape(true);
			popOver.setDetachable(true);
			popOver.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);
			// Auto-hide and escape close the pop-over; because it is detachable, it can also be
			// dragged out as a separate window.
			popOver.setAutoHide(true);
		}

		// Get saved state from stats tab state
		private boolean getStatState(StatsTabStat stat)
		{
			// Stats other than the four handled below default to selected.
			boolean[] min_max_mean_rms = ConfigManager.getInstance().getAppConfigManager().getStatsTabStatsState();

			if(stat == StatsTabStat.MIN)
				return min_max_mean_rms[0];
			else if(stat == StatsTabStat.MAX)
				return min_max_mean_rms[1];
			else if(stat == StatsTabStat.MEAN)
				return min_max_mean_rms[2];
			else if(stat == StatsTabStat.RMS)
				return min_max_mean_rms[3];
			else
				return true;
		}

		// Set state of selected stat in config so it is kept
		private void setStatState(StatsTabStat stat, boolean enabled)
		{
			// Reads the saved array, changes one slot and writes the whole array back, so the
			// other three flags keep their saved values.
			boolean[] min_max_mean_rms = ConfigManager.getInstance().getAppConfigManager().getStatsTabStatsState();

			if(stat == StatsTabStat.MIN)
				min_max_mean_rms[0] = enabled;
			else if(stat == StatsTabStat.MAX)
				min_max_mean_rms[1] = enabled;
			else if(stat == StatsTabStat.MEAN)
				min_max_mean_rms[2] = enabled;
			else if(stat == StatsTabStat.RMS)
				min_max_mean_rms[3] = enabled;

			ConfigManager.getInstance().getAppConfigManager().setStatsTabStatsState(min_max_mean_rms);
		}

		public void show(Node owner)
		{
			popOver.show(owner);
		}
	}
}
