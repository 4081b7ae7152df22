package annotations;

import Channels.ChannelInfoRecord;

import dataSource.SourceDataGroupList;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

/**
 * Adds an annotation each time the streamed values of a chosen channel cross a level in the chosen
 * direction (auto-annotation on a trigger). The incoming stream blocks are handed to handle(); the
 * last value seen is kept so a crossing between two blocks is found too.
 */
public class AutoAnnotationManager {

	public enum Polarity {
		RISING,
		FALLING,
		EITHER
	}

	/** Adds an annotation of a type over a record range with a text, and returns it. */
	public interface AnnotationAdder {
		Annotation add(String type, long startRecordNumber, long endRecordNumber, String text);
	}

	private final AnnotationAdder adder;

	private volatile boolean enabled = false;
	private volatile ChannelInfoRecord channel;
	private volatile double level;
	private volatile Polarity polarity = Polarity.RISING;
	private volatile String text = "Trigger";

	private double previousValue = Double.NaN;
	private int count = 0;

	public AutoAnnotationManager(AnnotationAdder adder) {
		this.adder = adder;
	}

	/** Sets what triggers an annotation; restarts the crossing search. */
	public synchronized void configure(ChannelInfoRecord channel, double level, Polarity polarity, String text) {
		this.channel = channel;
		this.level = level;
		this.polarity = polarity;
		this.text = text;
		previousValue = Double.NaN;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			synchronized (this) {
				previousValue = Double.NaN;
				count = 0;
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ChannelInfoRecord getChannel() {
		return channel;
	}

	public double getLevel() {
		return level;
	}

	public Polarity getPolarity() {
		return polarity;
	}

	public void handle(SourceDataGroupList sourceDataGroupList) {
		if (!enabled || channel == null || sourceDataGroupList == null || sourceDataGroupList.isShutdownList()) {
			return;
		}
		SourceDataBufferList[] lists = sourceDataGroupList.getOuterGroupBufferList();
		if (lists == null) return;
		// annotations are placed in the chart's records, those of the fastest group
		long fastest_nS = Long.MAX_VALUE;
		for (SourceDataBufferList list : lists) {
			if (list != null) for (SourceDataBuffer buffer : list.bufferList) fastest_nS = Math.min(fastest_nS, buffer.getChanelDefinition().getSampleTime_nS());
		}
		for (SourceDataBufferList list : lists) {
			if (list == null) continue;
			for (SourceDataBuffer buffer : list.bufferList) {
				ChannelInfoRecord cir = buffer.getChanelDefinition();
				if (cir != null && buffer.hasData() && cir.isSameGroupChannel(channel)) {
					scan(buffer.getDataDouble(), buffer.getValidDataElementLen(), buffer.getStartRecNumber(), (double) cir.getSampleTime_nS() / fastest_nS);
				}
			}
		}
	}

	/**
	 * Looks for crossings in values[0..length), values[0] being the group's record firstRecordNumber;
	 * a group record is chartRecordsPerRecord records of the chart.
	 */
	synchronized void scan(double[] values, int length, long firstRecordNumber, double chartRecordsPerRecord) {
		for (int i = 0; i < length && i < values.length; i++) {
			double value = values[i];
			if (!Double.isFinite(value)) continue;
			if (!Double.isNaN(previousValue)) {
				boolean rising = previousValue < level && value >= level;
				boolean falling = previousValue > level && value <= level;
				if ((rising && polarity != Polarity.FALLING) || (falling && polarity != Polarity.RISING)) {
					long recordNumber = Math.round((firstRecordNumber + i) * chartRecordsPerRecord);
					count++;
					adder.add(Annotation.ANNOTATION, recordNumber, recordNumber, text + " " + count);
				}
			}
			previousValue = value;
		}
	}
}
