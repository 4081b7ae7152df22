/*
 * Extends the min/max statistics with a running count, sum, sum of squares, integrated area
 * ("energy") and elapsed time, all updated by calcStats over one buffer slice. Data arrives as
 * plain samples, as PPR records of four entries whose second and third entries are a min and a
 * max, or, with len 0, as one sparse value. lastValue carries the final sample across calls, so
 * the area between consecutive buffers is integrated. clearStats sets lastValue to infinity so the
 * first sample after a reset adds no area. merge folds another instance's totals into this one.
 */
package dataSource;

import com.elsano.qc.utils.AreaIntegrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*====================================================================================
 * <p>Title: Buffer Data Stats Full</p>
 * <p>Description: A collection of utility methods and data for calculating various
 * basic statistics such as max and min values
 *====================================================================================*/

public class BufferDataStatsFull extends BufferDataStatsMinMax
{
	private final static Logger LOGGER = LoggerFactory.getLogger(BufferDataStatsFull.class);
	
	/**
	 * Only finite values are counted, so count can be smaller than the number of samples seen.
	 */
	private long count;
	private double total;
	private double totalSq;
	/**
	 * Adds one sample period for each integrated step; a step is skipped when either endpoint is
	 * not finite.
	 */
	private long totalTime_nS;
	private double totalEnergy; 
	private double lastValue;
	
	/*===================================================================================================
	 * Clearing
	 */
    @Override
    public void clearStats()
    {
    	super.clearStats();
		count         = 0L;
		total         = 0.0;
		totalSq       = 0.0;
		totalTime_nS  = 0L;
		totalEnergy   = 0.0;
		// Infinity rather than zero, so the first sample after clearing has no predecessor to
		// integrate from.
		lastValue     = Double.POSITIVE_INFINITY;
    }
    
    @Override
    public void clearAll()
    {
    	super.clearAll();
    	this.clearStats();
    }
    
    /**
     * calcStats
     *
     * caclculate statistics of supplied data
     */
    @Override
	public synchronized void calcStats(final boolean isPPR,
									   final double[] data,
									   final int offset,
									   final int len,
									   final long sampleTime_nS)
	{
		// Synchronized, so concurrent calls on one instance fold their buffers in one at a time;
		// sampleTime_nS is the step width passed to updateEnergy.
		if (isPPR)
		{
			calculatePPR(data, offset, len, sampleTime_nS);
		}
		else
		{
			calculateIsNotPPR(data, offset, len, sampleTime_nS);
		}
	}
    

	/*===================================================================================================
	 * Private methods
	 */
    
	private void calculateIsNotPPR(final double[] data,
								   final int offset,
			                       final int len,
			                       final long sampleTime_nS)
	{
		if (data == null)
		{
			// no data supplied
			// - pretend it didn't happen
			return;
		}
		
		// With len 0 the single value at offset is used as both endpoints of one area step.
		if ((len == 0) && (data.length > 0))
		{
			// must be a sparse channel, single value here
			
			if (offset >= data.length)
			{
				// out of bounds...
				return;
			}
			
			final double value = data[offset];
			
			// The first call seeds the working range from the data. Later calls fold the value into
			// the accumulated min and max, so the range only widens.
			if (isEmpty)
			{
				setWorkingDataMin(value);
				setWorkingDataMax(value);  
				isEmpty = false;
			}
			else
			{
				setWorkingDataMin(value, min);
				setWorkingDataMax(value, getMax());
			}
			
			addValue(value);
			updateEnergy(value, value, sampleTime_nS);
			min = Math.min(min, workingDataMin);
			calculatedMax = Math.max(calculatedMax, workingDataMax);
			
			// With a preset max, the stored max can only grow above it; otherwise it is replaced
			// by the working max.
			if (isPreSet)
			{
				setMax(Math.max(workingDataMax, getMax()));
			}
			else
			{
				setMax(workingDataMax);
			}
			
			return;
		}     
		
		// Returns with nothing changed when fewer than two entries follow offset or len is not
		// positive. Example: data length 10 with offset 9 returns.
		if ( ((data.length-offset) < 2) || (len <= 0))
		{
			return;
		}
		
		if (isEmpty)
		{	
			double d = data[offset];
			
			setWorkingDataMin(d);
			setWorkingDataMax(d);  
			isEmpty = false;
		}
		else
		{
			// Seeding from the accumulated min and max means a new buffer can only widen the
			// range.
			setWorkingDataMin(min);
			setWorkingDataMax(getMax());
		}

		// need to keep the last item in the array to
		// calculate the area under the signal
		
		double dPrev = lastValue;
		// The first step integrates from the previous call's last sample, so consecutive buffers
		// join without a gap.
		for (int i=0; i < len; i+=1)
		{
			try 
			{
				double d = data[offset+i];
				
				setWorkingDataMin(d, workingDataMin);
				setWorkingDataMax(d, workingDataMax);
				addValue(d);
				updateEnergy(dPrev, d, sampleTime_nS);
				
				dPrev = d; // remember previous value for next loop
			}
			catch (ArrayIndexOutOfBoundsException exception)
			{
				// An out-of-range index is logged at debug level and the loop carries on with the
				// next index.
				String msg = "calculateIsNotPPR() - ArrayIndexOutOfBoundsException; data.length: " + data.length + 
					" ; offset: " + offset + "; len: " + len;
				LOGGER.debug(msg);
			}
		}
		
		// remember last value in the buffer for the next invocation
		lastValue = data[offset + len - 1];

		min = Math.min(min, workingDataMin);
		calculatedMax = Math.max(calculatedMax, workingDataMax);

		if (isPreSet)
		{
			setMax(Math.max(workingDataMax, getMax()));
		}
		else
		{
			setMax(workingDataMax);
		}    
	}
	
	
	private void calculatePPR(final double[] data,
							  final int offset,
			                  final int len,
			                  final long sampleTime_nS)
	{
		// These locals shadow the inherited min, so the field is reached as this.min below.
		double value;
		double min;
		double max;
				
		if (data == null)
		{
			// no data supplied
			// - pretend it didn't happen
			return;
		}		
		
		if (((data.length-offset) < 2) || (len <= 0))
		{
			return;
		}

		if (isEmpty)
		{	
			min = data[offset+1];
			max = data[offset+2];
			
			setWorkingDataMin(min);
			setWorkingDataMax(max);  
			isEmpty = false;
		}
		else
		{
			setWorkingDataMin(this.min);
			setWorkingDataMax(getMax());
		}
			
		// Steps one four-entry record at a time, and the inner check drops a trailing partial
		// record. Example: offset 0 and len 10 process records at 0 and 4, while i = 8 fails 8 <=
		// 6.
		for (int i=offset; i < offset+len; i=i+4)
		{
			try 
			{
				if (i <= (offset+len-4))
				{
					value = data[i];    
					min   = data[i+1];
					max   = data[i+2];
					setWorkingDataMin(min, workingDataMin);
					setWorkingDataMax(max, workingDataMax);
					addValue(value);
					// Here the area is taken between the record's min and max over one period;
					// only the first entry feeds the count and totals.
					updateEnergy(min, max, sampleTime_nS);
				}
			}
			catch (ArrayIndexOutOfBoundsException exception)
			{
				String msg = "calculatePPR(); - ArrayIndexOutOfBoundsException; data.length: " + data.length + 
					" ; offset: " + offset + "; len: " + len;
				LOGGER.debug(msg);
			}
		}
		
		// remember last value in the buffer for the next invocation
		lastValue = data[offset + len - 1];
		
		this.min = Math.min(this.min, workingDataMin);
		calculatedMax = Math.max(calculatedMax, workingDataMax);

		if (isPreSet)
		{
			setMax(Math.max(workingDataMax, getMax()));
		}
		else
		{
			setMax(workingDataMax);
		}    
	}



	/*============================================================
	 * Accumulate count, total and sum of squares of finite values
	 */
	private void addValue(final double value)
	{
		// NaN and the infinities are left out of count, total and totalSq.
		if (Double.isFinite(value))
		{
			count  +=1;
			total  += value;
			totalSq += value*value;
		}
	}
	
    public long getCount()
    {
        return count;
    }
    
    private void updateEnergy(final double d0,
    		                  final double d1,
    		                  final long sampleTime_nS)
    {
    	// Converts the period from nanoseconds to seconds for the integrator; for example, 1000 nS
    	// becomes 1e-6 s.
    	if ( Double.isFinite(d0) && Double.isFinite(d1) )
    	{
			double dt_nS = sampleTime_nS;
			double dt_S  = dt_nS / 1000000000;
			double dArea = AreaIntegrator.dArea(d0, d1, dt_S);
			
			totalTime_nS += sampleTime_nS;
			totalEnergy  += dArea;
    	}
    }


    public double getTotal()
    {
    	return total;
    }
    
    
    public double getMean()
    {
    	// With count 0 this is 0.0/0 and returns NaN; getRMS likewise returns NaN.
    	return total / count;
    }
    
    public double getRMS()
    {
    	return Math.sqrt(totalSq/count);
    }
    
    
    public long getTotalTime_nS()
    {
    	return totalTime_nS;
    }
    
    
    public double getTotalEnergy()
    {
    	return totalEnergy;
    }
    
    
    /**
     * A min still at Double.MAX_VALUE is reported as positive infinity instead.
     */
    public void normaliseMin()
    {
		if (min == Double.MAX_VALUE)
		{
			min = Double.POSITIVE_INFINITY;
		}    	
    }
    
    
    public double getLastValue()
    {
    	return lastValue;
    }
    
    
    public void setLastValue(final double lastValue)
    {
    	this.lastValue = lastValue;
    }

    
    /**
     * The setters overwrite the accumulators directly; totalTime_nS has no setter.
     */
    public void setCount(final long count)
    {
    	this.count = count;
    }

    
    public void setTotal(final double total)
    {
    	this.total = total;
    }

    
    public void setTotalSq(final double totalSq)
    {
    	this.totalSq = totalSq;
    }

    
    public void setEnergy(final double energy)
    {
    	this.totalEnergy = energy;
    }
    
    
    /**
     * Adds the additive totals and widens min and max, so the mean afterwards is the combined
     * mean; lastValue and calculatedMax are left unchanged. Example: counts 3 and 5 merge to 8.
     */
    public void merge(final BufferDataStatsFull bufferDataStats)
    {
    	this.min      = Math.min(this.min, bufferDataStats.min);
    	this.setMax(Math.max(this.getMax(), bufferDataStats.getMax()));
    	this.measuredDataMax = Math.max(this.getMeasuredDataMax(), bufferDataStats.getMeasuredDataMax());
    	this.count       += bufferDataStats.count;
    	this.total       += bufferDataStats.total;
    	this.totalSq     += bufferDataStats.totalSq;
    	this.totalTime_nS += bufferDataStats.totalTime_nS;
    	this.totalEnergy  += bufferDataStats.totalEnergy;
    }
}
