package application;

/**
 * How the source shown in the main window is changing: to a (new) device connection or a (new)
 * recording, and from which kind of source.
 */
public enum QPSStateChange
{
    INITIAL,
    NEW_CONNECTION,
    CHANGING_CONNECTION,
    CHANGING_ARCHIVE_TO_CONNECTION,
    CHANGING_CONNECTION_TO_ARCHIVE,
    NEW_ARCHIVE,
    CHANGING_ARCHIVE;

    public boolean isInitial()
    {
        return this == INITIAL;
    }

    public boolean isNewConnection()
    {
        return this == NEW_CONNECTION;
    }

    public boolean isChangingConnection()
    {
        return this == CHANGING_CONNECTION;
    }

    public boolean isChangingFromArchiveToConnection()
    {
        return this == CHANGING_ARCHIVE_TO_CONNECTION;
    }

    public boolean isChangingFromConnectionToArchive()
    {
        return this == CHANGING_CONNECTION_TO_ARCHIVE;
    }

    public boolean isNewArchive()
    {
        return this == NEW_ARCHIVE;
    }

    public boolean isChangingArchive()
    {
        return this == CHANGING_ARCHIVE;
    }
}
