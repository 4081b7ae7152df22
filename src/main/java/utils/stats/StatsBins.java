package utils.stats;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The bins of one channel record, in record order, each binSize records long.
 */
public class StatsBins
{
	private final ChannelRecord channelRecord;
	private final List<StatsBin> bins = new ArrayList<>();
	private int binSize = 1;

	public StatsBins(ChannelRecord channelRecord)
	{
		this.channelRecord = channelRecord;
	}

	public synchronized void clear()
	{
		bins.clear();
	}

	public synchronized void addBin(StatsBin bin)
	{
		bins.add(bin);
	}

	public synchronized StatsBin firstBin()
	{
		return bins.isEmpty() ? null : bins.getFirst();
	}

	public synchronized StatsBin lastBin()
	{
		return bins.isEmpty() ? null : bins.getLast();
	}

	public synchronized int numberBins()
	{
		return bins.size();
	}

	public synchronized StatsBin get(int i)
	{
		return bins.get(i);
	}

	public int getBinSize()
	{
		return binSize;
	}

	public void setBinSize(int binSize)
	{
		this.binSize = Math.max(1, binSize);
	}

	public synchronized StatsBin findBinFromStartRecNo(long startRecNo)
	{
		for (StatsBin bin : bins)
		{
			if (bin.getStartRecNo() == startRecNo) return bin;
		}
		return null;
	}

	/*============================================================
	 * totals over all bins
	 */
	private synchronized StatsProperties all()
	{
		List<StatsProperties> parts = new ArrayList<>();
		for (StatsBin bin : bins) parts.add(bin.statsProperties());
		return new StatsProperties(parts);
	}

	public long count() { return all().count; }
	public double min() { return all().min; }
	public double max() { return all().max; }
	public double mean() { return all().mean(); }
	public double rms() { return all().rms(); }
	public double sum() { return all().sum; }
	public double sumSqs() { return all().sumSqs; }
	public double integral() { return all().integral; }

	public synchronized long firstBinStartRecNo()
	{
		return bins.isEmpty() ? -1 : bins.getFirst().getStartRecNo();
	}

	public synchronized long lastBinEndRecNo()
	{
		return bins.isEmpty() ? -1 : bins.getLast().getEndRecNo();
	}

	/*============================================================
	 * range statistics
	 */

	/** from the bins lying wholly inside startRecNo..endRecNo only */
	public synchronized StatsProperties statsFromBinsOnly(long startRecNo, long endRecNo)
	{
		List<StatsProperties> parts = new ArrayList<>();
		for (StatsBin bin : bins)
		{
			if (bin.getStartRecNo() >= startRecNo && bin.getEndRecNo() <= endRecNo) parts.add(bin.statsProperties());
		}
		return new StatsProperties(parts);
	}

	/**
	 * Whole bins inside the range come from the bins; the partly covered bins at its ends are
	 * worked out from the channel's data file.
	 */
	public StatsProperties stats(long startRecNo, long endRecNo)
	{
		List<StatsProperties> parts = new ArrayList<>();
		List<long[]> partial = new ArrayList<>();
		synchronized (this)
		{
			for (StatsBin bin : bins)
			{
				long s = bin.getStartRecNo();
				long e = bin.getEndRecNo();
				if (e < startRecNo || s > endRecNo) continue;
				if (s >= startRecNo && e <= endRecNo)
					parts.add(bin.statsProperties());
				else
					partial.add(new long[] {Math.max(s, startRecNo), Math.min(e, endRecNo)});
			}
		}
		for (long[] range : partial)
		{
			StatsProperties p = channelRecord.statsForRange(range[0], range[1]);
			if (p != null) parts.add(p);
		}
		return new StatsProperties(parts);
	}

	/*============================================================
	 * re-binning
	 */

	/** a copy with at most n bins, each merging neighbouring bins */
	public synchronized StatsBins reduceToNBins(int n)
	{
		StatsBins reduced = new StatsBins(channelRecord);
		if (bins.isEmpty() || n <= 0) return reduced;
		int group = (int) Math.ceil((double) bins.size() / n);
		reduced.setBinSize(binSize * group);
		for (int i = 0; i < bins.size(); i += group)
		{
			List<StatsProperties> parts = new ArrayList<>();
			int last = Math.min(bins.size(), i + group) - 1;
			for (int j = i; j <= last; j++) parts.add(bins.get(j).statsProperties());
			StatsProperties merged = new StatsProperties(parts);
			StatsBin bin = new StatsBin(channelRecord, bins.get(i).getStartRecNo(), bins.get(last).getEndRecNo());
			bin.setBinSize(binSize * group);
			bin.getStatistics().set(merged.count, merged.min, merged.max, merged.sum, merged.sumSqs, merged.integral);
			reduced.addBin(bin);
		}
		return reduced;
	}

	/**
	 * A copy with at least n bins: each bin is split into equal parts carrying an equal share of its
	 * totals (min and max are kept).
	 */
	public synchronized StatsBins expandToNBins(int n)
	{
		StatsBins expanded = new StatsBins(channelRecord);
		if (bins.isEmpty() || n <= bins.size()) 
		{
			expanded.setBinSize(binSize);
			for (StatsBin bin : bins) expanded.addBin(bin);
			return expanded;
		}
		int split = (int) Math.ceil((double) n / bins.size());
		expanded.setBinSize(Math.max(1, binSize / split));
		for (StatsBin bin : bins)
		{
			long s = bin.getStartRecNo();
			long records = bin.getEndRecNo() - s + 1;
			int parts = (int) Math.max(1, Math.min(split, records));
			long partLen = Math.max(1, records / parts);
			QStatistics q = bin.getStatistics();
			for (int k = 0; k < parts && s + k * partLen <= bin.getEndRecNo(); k++)
			{
				long ps = s + k * partLen;
				long pe = (k == parts - 1) ? bin.getEndRecNo() : Math.min(bin.getEndRecNo(), ps + partLen - 1);
				StatsBin part = new StatsBin(channelRecord, ps, pe);
				part.getStatistics().set(
						(k == parts - 1) ? q.getCount() - (parts - 1) * (q.getCount() / parts) : q.getCount() / parts,
						q.getMin(), q.getMax(), q.getSum() / parts,
						q.getSumSqs() / parts, q.getIntegral() / parts);
				expanded.addBin(part);
			}
		}
		return expanded;
	}

	/*============================================================
	 * file lines: key,startRecNo,endRecNo,count,min,max,sum,sumSqs,integral
	 */
	public synchronized List<String> fileStatsBinsLines(String versionNumber)
	{
		List<String> lines = new ArrayList<>();
		for (StatsBin bin : bins)
		{
			lines.add(binLine(bin));
		}
		return lines;
	}

	static String binLine(String key, StatsBin bin)
	{
		QStatistics q = bin.getStatistics();
		return key + "," + bin.getStartRecNo() + "," + bin.getEndRecNo() + "," + q.getCount() + "," + q.getMin() + ","
				+ q.getMax() + "," + q.getSum() + "," + q.getSumSqs() + "," + q.getIntegral();
	}

	private String binLine(StatsBin bin)
	{
		return binLine(channelRecord.cirKey(), bin);
	}

	public synchronized ByteBuffer fileStatsBinBuffer(String versionNumber)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : fileStatsBinsLines(versionNumber)) sb.append(line).append('\n');
		return ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
