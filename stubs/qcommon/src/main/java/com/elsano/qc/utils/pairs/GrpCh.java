// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.pairs;

import java.util.Objects;

/**
 * A group and channel name pair.
 */
public class GrpCh {

    private final String group;
    private final String channel;

    public GrpCh(String group, String channel) {
        this.group = group;
        this.channel = channel;
    }

    public String getGroup() {
        return group;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isSame(GrpCh other) {
        return other != null && Objects.equals(group, other.group) && Objects.equals(channel, other.channel);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GrpCh other && isSame(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, channel);
    }

    @Override
    public String toString() {
        return group + "/" + channel;
    }
}
