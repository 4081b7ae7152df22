package dataSource;

import java.util.Objects;

/**
 * Identifies a channel by its group and name strings.
 */
public class DeviceChannelStringId
{
	private final String group;
	private final String name;

	public DeviceChannelStringId(String group, String name)
	{
		this.group = group;
		this.name = name;
	}

	public String getGroup()
	{
		return group;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof DeviceChannelStringId other)) return false;
		return Objects.equals(group, other.group) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(group, name);
	}

	@Override
	public String toString()
	{
		return group + ":" + name;
	}
}
