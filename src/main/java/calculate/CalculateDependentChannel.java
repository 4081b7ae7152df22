package calculate;

import com.elsano.qc.channelFunctions.DependentChannel;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.arrays.DenseArray;
import com.elsano.qc.utils.pairs.GrpCh;

/**
 * A channel of an expression evaluated over a recording: its value at the record number set,
 * read through a DataFilesReader. With buffered values a block of records is read at a time.
 */
public class CalculateDependentChannel extends DependentChannel {

    private static final int BUFFER_RECORDS = 4096;

    private final DataFilesReader dataFilesReader;
    private final GrpCh grpCh;
    private long bufferStart = -1;
    private double[] buffer = new double[0];

    public CalculateDependentChannel(String group, String channel, String units, DataFilesReader dataFilesReader) {
        super(group, channel, units);
        this.dataFilesReader = dataFilesReader;
        this.grpCh = new GrpCh(group, channel);
    }

    @Override
    public double value() {
        long recNo = getRecordNumber();
        if (bufferStart < 0 || recNo < bufferStart || recNo >= bufferStart + buffer.length) {
            int length = isUseBufferedValues() ? BUFFER_RECORDS : 1;
            DenseArray values = dataFilesReader.valuesInRange(grpCh, new Range(recNo, recNo + length - 1));
            bufferStart = recNo;
            buffer = values.toDoubleArray();
            // A shorter, non-empty read may start at the first record held rather than at recNo,
            // which then has no value. An empty read already gives no value.
            if (buffer.length > 0 && buffer.length < length && dataFilesReader.valuesInRange(grpCh, new Range(recNo, recNo)).toDoubleArray().length == 0) {
                buffer = new double[0];
            }
        }
        if (buffer.length == 0) {
            return Double.NaN;
        }
        return buffer[(int) (recNo - bufferStart)];
    }
}
