/*
 * Holds one frequency-analysis result: the selected channel, the record and nanosecond time ranges
 * of the analysed signal, its time and sample arrays, and either a frequency-PSD or a spectrogram
 * PSD result with its resolution bandwidth. The two constructors differ only in which result they
 * store, so the other result field stays null. Its helpers turn the nanosecond range into seconds
 * or into formatted text with units, and convert a PSD value to decibels using a bandwidth derived
 * from the stored result's sample rate and sample count.
 */
package calculate.fft;

import Channels.ChannelInfoRecord;

import com.google.common.primitives.Doubles;
import com.elsano.qc.math.fft.FreqPSDResult;
import com.elsano.qc.math.fft.SpecPSDResult;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.ValueUnit;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFTData
{
    private final Logger LOGGER = LoggerFactory.getLogger(FFTData.class);

    protected ChannelInfoRecord selectedChannel;

    protected Range signalRecordRange;

    protected Range signalTimeRange_nS;

    protected double[] times_nS;
    protected double[] channelSignal;

    protected FreqPSDResult freqPSDResult;

    protected SpecPSDResult specPSDResult;

    protected double resolutionBandwidth;

    /**
     * Only channelSignal is cloned; the times array and the result objects are kept by reference.
     */
    public FFTData(ChannelInfoRecord selectedChannel, Range signalRecordRange, Range signalTimeRange_nS, double[] times_nS, double[] channelSignal, FreqPSDResult freqPSDResult, double resolutionBandwidth)
    {
        this.selectedChannel = selectedChannel;
        this.signalRecordRange = signalRecordRange;
        this.signalTimeRange_nS = signalTimeRange_nS;
        this.times_nS = times_nS;
        this.channelSignal = channelSignal.clone();
        this.freqPSDResult = freqPSDResult;
        this.resolutionBandwidth = resolutionBandwidth;
    }

    public FFTData(ChannelInfoRecord selectedChannel, Range signalRecordRange, Range signalTimeRange_nS, double[] times_nS, double[] channelSignal, SpecPSDResult specPSDResult, double resolutionBandwidth)
    {
        this.selectedChannel = selectedChannel;
        this.signalRecordRange = signalRecordRange;
        this.signalTimeRange_nS = signalTimeRange_nS;
        this.times_nS = times_nS;
        this.channelSignal = channelSignal.clone();
        this.specPSDResult = specPSDResult;
        this.resolutionBandwidth = resolutionBandwidth;
    }

    public ChannelInfoRecord getSelectedChannel()
    {
        return selectedChannel;
    }

    public Range getSignalTimeRange_nS()
    {
        return signalTimeRange_nS;
    }

    /**
     * Divides nanoseconds by 1e9, so a range of 2,500,000,000 to 5,000,000,000 ns gives 2.5 to 5.0
     * s.
     */
    public DoubleMinMax getSignalTimeRange_S()
    {
        double minT_S = signalTimeRange_nS.getStart() / 1000000000.0;
        double maxT_S = signalTimeRange_nS.getEnd() / 1000000000.0;

        return new DoubleMinMax(minT_S, maxT_S);
    }

    public SpecPSDResult getSpecPSDResult()
    {
        return specPSDResult;
    }

    public double getResolutionBandwidth()
    {
        return resolutionBandwidth;
    }

    /**
     * Guava's Doubles.asList gives a fixed-size view backed by times_nS, not a copy.
     */
    public List<Double> timesAsList()
    {
        return Doubles.asList(times_nS);
    }

    public String startTime()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getStart(), UnitConverter.Unit.nS);

        return tu.formattedTime();
    }

    public String endTime()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getEnd(), UnitConverter.Unit.nS);

        return tu.formattedTime();
    }

    /**
     * Converts the start time into the given unit instead of choosing its own, so FFTChart can
     * print the start and end in the end time's unit.
     */
    public String startTime(String timeUnit)
    {
        UnitConverter uc = new UnitConverter(timeUnit);
        double t = uc.convertToBaseUnits_ValueOnly(signalTimeRange_nS.getStart(), UnitConverter.Unit.nS);

        ValueUnit vu = new ValueUnit(t, timeUnit);

        return vu.formatDouble(t);
    }

    public String startTimeUnit()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getStart(), UnitConverter.Unit.nS);

        return tu.formattedUnit();
    }

    public String endTimeUnit()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getEnd(), UnitConverter.Unit.nS);

        return tu.formattedUnit();
    }

    /**
     * Adds 10·log10 of the PSD and of the bandwidth; the 1e-20 floor limits a zero or negative PSD
     * to -200 dB from the first term. For a psd of 1e-6 and an rbw of 1.5: -60 + 1.76 = -58.24 dB.
     */
    public double psd_to_dbv(double psd, double rbw)
    {
        double floor = 1e-20;
        double safe_psd = Math.max(psd, floor);
        return 10.0 * Math.log10(safe_psd) + 10.0 * Math.log10(rbw);
    }

    /**
     * The bandwidth is 1.5 × sample rate / sample count, taken from the spectrogram result when
     * one is set and otherwise from the frequency result; fs 1000 Hz and N 1000 give 1.5 Hz.
     */
    public double psd_to_dbv(double psd)
    {
        double fs = 0.0;
        double N  = 0.0;

        if (freqPSDResult != null)
        {
            fs = freqPSDResult.sampleRateHz;
            N = freqPSDResult.numberSamples;
        }

        if (specPSDResult != null)
        {
            fs = specPSDResult.sampleRateHz;
            N = specPSDResult.numberSamples;
        }

        double rbw = 1.5 * fs / N;

        return psd_to_dbv(psd, rbw);
    }
}
