package norroRen;

import IOCommand.CmdStruct;

/**
 * Something that sends a command to a device and fills in the reply (qis.QISIOServer).
 */
public interface DeviceCommandInterface
{
	void executeCommand(CmdStruct cmd);
}
