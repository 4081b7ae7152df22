// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.utils.triples;

import com.elsano.qc.utils.pairs.GrpCh;

/**
 * A group, channel and units triple.
 */
public class GrpChUnit {

    private final String group;
    private final String channel;
    private final String units;

    public GrpChUnit(String group, String channel, String units) {
        this.group = group;
        this.channel = channel;
        this.units = units;
    }

    public String getGroup() {
        return group;
    }

    public String getChannel() {
        return channel;
    }

    public String getUnits() {
        return units;
    }

    public GrpCh toGrpCh() {
        return new GrpCh(group, channel);
    }

    @Override
    public String toString() {
        return group + "/" + channel + " [" + units + "]";
    }
}
