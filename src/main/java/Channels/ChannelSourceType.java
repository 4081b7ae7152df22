package Channels;

/**
 * ChannelInfoRecord defaults to MAINSTREAM; only USER_DATA makes isUserChannel true.
 */
public enum ChannelSourceType {

    /**
     * The source of device channel data
     */
    MAINSTREAM,

    /**
     * The source of user imported data
     */
    USER_DATA

}
