package dataSource;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import java.util.AbstractCollection;
import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The channels of one device (or recording), in the order they were added. Backed by an observable
 * list, so views can follow channels being added (user channels) or replaced (new header).
 */
public class DeviceChannels extends AbstractCollection<ChannelInfoRecord>
{
	private final ObservableList<ChannelInfoRecord> channels = FXCollections.observableArrayList();

	public DeviceChannels()
	{
	}

	public synchronized void addInfoRecord(ChannelInfoRecord cir)
	{
		channels.add(cir);
	}

	@Override
	public synchronized boolean add(ChannelInfoRecord cir)
	{
		return channels.add(cir);
	}

	@Override
	public synchronized void clear()
	{
		channels.clear();
	}

	@Override
	public Iterator<ChannelInfoRecord> iterator()
	{
		return channels.iterator();
	}

	@Override
	public int size()
	{
		return channels.size();
	}

	public ObservableList<ChannelInfoRecord> getObservableList()
	{
		return channels;
	}

	/** Group and name match ignoring case; null when there is no such channel. */
	public synchronized ChannelInfoRecord getByGroupAndName(String group, String name)
	{
		for (ChannelInfoRecord cir : channels)
		{
			if (cir.getGroup().equalsIgnoreCase(group) && cir.getName().equalsIgnoreCase(name))
			{
				return cir;
			}
		}
		return null;
	}

	/** True when a channel coming from the device stream (not user data) is in this group. */
	public synchronized boolean isDeviceGroup(String group)
	{
		for (ChannelInfoRecord cir : channels)
		{
			if (cir.getGroup().equalsIgnoreCase(group) && cir.getChannelSourceType() == ChannelSourceType.MAINSTREAM)
			{
				return true;
			}
		}
		return false;
	}
}
