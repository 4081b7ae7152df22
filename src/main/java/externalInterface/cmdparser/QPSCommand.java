package externalInterface.cmdparser;

/**
 * The job behind each command of the automation interface; QPSCommandHandler runs it.
 */
public enum QPSCommand {
    HELP,
    STREAM_CREATE_CHANNEL,
    STREAM_IMPORT,
    REPORT_GENERATE,
    REPORT_STATUS
}
