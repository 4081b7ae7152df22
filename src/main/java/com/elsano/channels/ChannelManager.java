package com.elsano.channels;

import Channels.ChannelInfoRecord;

import dataSource.DeviceChannels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

/**
 * The chart window's view of the channels of its source (device or recording): which channels are
 * known, in which order per group they are shown, and which are enabled. Listeners hear of changes
 * to each of these.
 */
public class ChannelManager {

	private final DeviceChannels deviceChannels;

	private final List<Consumer<List<ChannelInfoRecord>>> knownChannelListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<Map<String, List<ChannelInfoRecord>>>> orderListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<ChannelInfoRecord>> enabledListeners = new CopyOnWriteArrayList<>();

	// group -> channel names in display order; a channel not named here follows in device order
	private final Map<String, List<String>> groupOrder = new LinkedHashMap<>();

	private final ChangeListener<Boolean> enabledChange;

	public ChannelManager(DeviceChannels deviceChannels) {
		this.deviceChannels = deviceChannels;

		enabledChange = (obs, was, now) -> {
			for (ChannelInfoRecord cir : knownChannels()) {
				if (cir.getEnabledProperty() == obs) {
					enabledListeners.forEach(l -> l.accept(cir));
				}
			}
		};

		deviceChannels.getObservableList().forEach(cir -> cir.getEnabledProperty().addListener(enabledChange));
		deviceChannels.getObservableList().addListener((ListChangeListener<ChannelInfoRecord>) change -> {
			while (change.next()) {
				change.getAddedSubList().forEach(cir -> cir.getEnabledProperty().addListener(enabledChange));
				change.getRemoved().forEach(cir -> cir.getEnabledProperty().removeListener(enabledChange));
			}
			List<ChannelInfoRecord> known = knownChannels();
			knownChannelListeners.forEach(l -> l.accept(known));
		});
	}

	public DeviceChannels getDeviceChannels() {
		return deviceChannels;
	}

	public List<ChannelInfoRecord> knownChannels() {
		return new ArrayList<>(deviceChannels.getObservableList());
	}

	public void addKnownChannelChangeListener(Consumer<List<ChannelInfoRecord>> listener) {
		knownChannelListeners.add(listener);
	}

	public void addOrderChangeListener(Consumer<Map<String, List<ChannelInfoRecord>>> listener) {
		orderListeners.add(listener);
	}

	public void addChannelEnabledChangeListener(Consumer<ChannelInfoRecord> listener) {
		enabledListeners.add(listener);
	}

	/** Sets the display order of a group's channels by name and tells the order listeners. */
	public void setGroupOrder(String group, List<String> channelNames) {
		groupOrder.put(group.toLowerCase(), new ArrayList<>(channelNames));
		Map<String, List<ChannelInfoRecord>> map = getOrderedVisibleGroupChannelMap();
		orderListeners.forEach(l -> l.accept(map));
	}

	public void setChannelEnabled(ChannelInfoRecord cir, boolean enabled) {
		// the enabled property's listener tells the enabled listeners
		cir.setEnabled(enabled);
	}

	/** The visible channels by group (groups in device order), each group in its display order. */
	public Map<String, List<ChannelInfoRecord>> getOrderedVisibleGroupChannelMap() {
		Map<String, List<ChannelInfoRecord>> map = new LinkedHashMap<>();
		for (ChannelInfoRecord cir : knownChannels()) {
			if (cir.isVisible()) {
				map.computeIfAbsent(cir.getGroup(), g -> new ArrayList<>()).add(cir);
			}
		}
		map.forEach((group, list) -> {
			List<String> order = groupOrder.get(group.toLowerCase());
			if (order != null) {
				list.sort((a, b) -> Integer.compare(position(order, a.getName()), position(order, b.getName())));
			}
		});
		return map;
	}

	public boolean hasEnabledChannels() {
		for (ChannelInfoRecord cir : knownChannels()) {
			if (cir.isEnabled()) return true;
		}
		return false;
	}

	public List<ChannelInfoRecord> enabledChannels() {
		List<ChannelInfoRecord> list = new ArrayList<>();
		getOrderedVisibleGroupChannelMap().values().forEach(l -> l.stream().filter(ChannelInfoRecord::isEnabled).forEach(list::add));
		return list;
	}

	private static int position(List<String> order, String name) {
		for (int i = 0; i < order.size(); i++) {
			if (order.get(i).equalsIgnoreCase(name)) return i;
		}
		return order.size();
	}
}
