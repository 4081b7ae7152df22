package QChart;

/**
 * Timing of a repeated chart task (a read, a redraw, an update loop): how many runs, the last and
 * the mean run time.
 */
public class ChartUIStats {

	private long count;
	private long last_nS;
	private long total_nS;

	public synchronized void add(long duration_nS) {
		count++;
		last_nS = duration_nS;
		total_nS += duration_nS;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized double getLastMs() {
		return last_nS / 1e6;
	}

	public synchronized double getMeanMs() {
		return count == 0 ? 0 : total_nS / 1e6 / count;
	}

	public synchronized void reset() {
		count = 0;
		last_nS = 0;
		total_nS = 0;
	}
}
