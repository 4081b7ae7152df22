package valdeTor.dsconverter.batchconverter;

/**
 * The outcome of converting one recording directory of a batch: "OK" or the error message.
 */
public class BatchConversionResult
{
	private final String srcRecDir;
	private final String dstRecDir;
	private final boolean convertOK;
	private final String errorMsg;

	public BatchConversionResult (String srcRecDir, String dstRecDir, boolean convertOK, String errorMsg)
	{
		this.srcRecDir = srcRecDir;
		this.dstRecDir = dstRecDir;
		this.convertOK = convertOK;
		this.errorMsg = errorMsg;
	}

	public String getSrcRecDir ()
	{
		return srcRecDir;
	}

	public String getDstRecDir ()
	{
		return dstRecDir;
	}

	public boolean isConvertOK ()
	{
		return convertOK;
	}

	public String getErrorMsg ()
	{
		return errorMsg;
	}
}
