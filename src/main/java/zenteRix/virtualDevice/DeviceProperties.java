package zenteRix.virtualDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * One result of the device state poll: the self-test state ("*tst?"), whether the connection is
 * still valid, and the interrupt state ("run:int?") if any was raised.
 */
public class DeviceProperties
{
	private String testState = "";
	private List<String> testStateResponse = new ArrayList<>();
	private boolean isValidConnection = true;
	private String interruptState = "";

	public String getTestState()
	{
		return testState;
	}

	public void setTestState(String testState)
	{
		this.testState = testState;
	}

	public List<String> getTestStateResponse()
	{
		return testStateResponse;
	}

	public void setTestStateResponse(List<String> testStateResponse)
	{
		this.testStateResponse = new ArrayList<>(testStateResponse);
	}

	public boolean getIsValidConnection()
	{
		return isValidConnection;
	}

	public void setIsValidConnection(boolean isValidConnection)
	{
		this.isValidConnection = isValidConnection;
	}

	public String getInterruptState()
	{
		return interruptState;
	}

	public void setInterruptState(String interruptState)
	{
		this.interruptState = interruptState;
	}
}
