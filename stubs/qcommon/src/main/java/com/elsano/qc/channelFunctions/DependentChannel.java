// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.channelFunctions;

import com.elsano.qc.utils.UnitConverter;

/**
 * A channel a synthetic-channel expression depends on. Subclasses supply the channel's value at
 * the current record number (value()). key is the expression variable naming this channel
 * (ch0, ch1, ... by position unless set).
 */
public abstract class DependentChannel {

    protected final String group;
    protected final String channel;
    protected final String units;
    protected String key;
    protected long recordNumber;
    protected boolean useBufferedValues = true;

    protected DependentChannel(String group, String channel, String units) {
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(long recordNumber) {
        this.recordNumber = recordNumber;
    }

    public boolean isUseBufferedValues() {
        return useBufferedValues;
    }

    public void setUseBufferedValues(boolean useBufferedValues) {
        this.useBufferedValues = useBufferedValues;
    }

    /** The channel's value at the current record number, in its units. */
    public abstract double value();

    /** What one of the channel's units is in its base units, e.g. 1e-6 for "uV". */
    public double unitMultiplier() {
        return UnitConverter.Unit.makeUnit(units == null ? "" : units).getMultiplier();
    }
}
