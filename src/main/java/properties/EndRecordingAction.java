package properties;

/**
 * What happens to the live preview recording's files when the live view is left for another
 * recording.
 */
public enum EndRecordingAction
{
    DELETE,
    KEEP
}
