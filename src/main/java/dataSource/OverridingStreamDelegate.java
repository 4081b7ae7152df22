package dataSource;

import IOCommand.CmdStruct;

/**
 * Takes over a live stream's stream commands, so a device can deliver its stream from elsewhere
 * than the device stream (for example breaker measurements). The replies have the shape of the
 * device's: text lines ending with a "&gt;" line, and stream data in the buffer of the CmdStruct.
 */
public interface OverridingStreamDelegate
{
  boolean cmdStartStream();

  boolean cmdStopStream();

  boolean cmdTerminateStream();

  CmdStruct cmdQueryStream();

  CmdStruct cmdReadStreamHeader();

  CmdStruct cmdReadStreamData();
}
