// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.channelFunctions;

import java.util.LinkedHashMap;

/**
 * A device's stream header preview: for each top-level entry of the device's JSON reply (one per
 * stream group), the entry's JSON text.
 */
public class ChannelPreviewDataMap extends LinkedHashMap<String, String> {
}
