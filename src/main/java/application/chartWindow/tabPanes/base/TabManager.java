package application.chartWindow.tabPanes.base;

import application.chartWindow.tabPanes.EnableType;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * The chart window's tab panes (left: device controls, right: views such as statistics) and the
 * panes placed in them. A tab's context menu moves it to the other side; resetTabPositions puts every
 * tab back on its own side, in creation order.
 */
public class TabManager {

	public enum TabLocation {
		LEFT,
		RIGHT
	}

	private final Map<TabLocation, TabPane> tabPanes = new EnumMap<>(TabLocation.class);
	private final Map<TabContent, Tab> tabs = new LinkedHashMap<>();
	private final Map<TabContent, TabLocation> homes = new LinkedHashMap<>();

	public TabManager() {
		for (TabLocation location : TabLocation.values()) {
			TabPane tabPane = new TabPane();
			tabPane.getStyleClass().add("chartWindowTabPane");
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			tabPane.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> {
				tabs.forEach((content, tab) -> {
					if (tab == was) content.onTabSelected(false);
					if (tab == now) content.onTabSelected(true);
				});
			});
			tabPanes.put(location, tabPane);
		}
	}

	public TabPane getTabPane(TabLocation location) {
		return tabPanes.get(location);
	}

	public Tab createTab(TabLocation location, TabContent content) {
		ScrollPane scrollPane = new ScrollPane(content.getContentNode());
		scrollPane.setFitToWidth(true);
		Tab tab = new Tab(content.getName(), scrollPane);
		tab.getStyleClass().add("chartWindowTab");
		MenuItem move = new MenuItem("Move to Other Side");
		move.setOnAction(e -> moveTab(content, tab.getTabPane() == tabPanes.get(TabLocation.LEFT) ? TabLocation.RIGHT : TabLocation.LEFT));
		tab.setContextMenu(new ContextMenu(move));
		tabs.put(content, tab);
		homes.put(content, location);
		tabPanes.get(location).getTabs().add(tab);
		if (tabPanes.get(location).getTabs().size() == 1) {
			content.onTabSelected(true);
		}
		return tab;
	}

	public List<TabContent> getTabContents() {
		return new ArrayList<>(tabs.keySet());
	}

	public Tab getTab(TabContent content) {
		return tabs.get(content);
	}

	public void selectTab(TabContent content) {
		Tab tab = tabs.get(content);
		if (tab != null && tab.getTabPane() != null) {
			tab.getTabPane().getSelectionModel().select(tab);
		}
	}

	/** Moves a tab to the other side (or the same side), at the end. */
	public void moveTab(TabContent content, TabLocation location) {
		Tab tab = tabs.get(content);
		if (tab == null) return;
		if (tab.getTabPane() != null) tab.getTabPane().getTabs().remove(tab);
		tabPanes.get(location).getTabs().add(tab);
	}

	public void resetTabPositions() {
		tabPanes.values().forEach(p -> p.getTabs().clear());
		tabs.forEach((content, tab) -> tabPanes.get(homes.get(content)).getTabs().add(tab));
	}

	public RecordingTabPane recordingTabPane() {
		return find(RecordingTabPane.class);
	}

	public PatternsTabPane patternsTabPane() {
		return find(PatternsTabPane.class);
	}

	public TriggeringTabPane triggeringTabPane() {
		return find(TriggeringTabPane.class);
	}

	public StatsTabPane statsTabPane() {
		return find(StatsTabPane.class);
	}

	private <T> T find(Class<T> type) {
		for (TabContent content : tabs.keySet()) {
			if (type.isInstance(content)) return type.cast(content);
		}
		return null;
	}

	public void onControlsDisable(EnableType enableType, boolean disabled) {
		tabs.keySet().forEach(c -> c.onControlsDisable(enableType, disabled));
	}

	public void onSetToDefaultState() {
		tabs.keySet().forEach(TabContent::onSetToDefaultState);
	}

	/** Shuts every pane down and removes the tabs. */
	public void shutdown() {
		tabs.keySet().forEach(TabContent::shutdown);
		tabs.clear();
		homes.clear();
		tabPanes.values().forEach(p -> p.getTabs().clear());
	}
}
