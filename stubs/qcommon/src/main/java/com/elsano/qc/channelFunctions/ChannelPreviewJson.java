// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.channelFunctions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Parses a device's stream header preview JSON.
 */
public final class ChannelPreviewJson {

    private static final ChannelPreviewJson INSTANCE = new ChannelPreviewJson();

    private ChannelPreviewJson() {
    }

    public static ChannelPreviewJson getInstance() {
        return INSTANCE;
    }

    /**
     * The top-level members of a JSON object, each as its JSON text (strings unquoted). Throws
     * com.google.gson.JsonParseException or IllegalStateException if json is not an object.
     */
    public ChannelPreviewDataMap fromJsonToMap(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        ChannelPreviewDataMap map = new ChannelPreviewDataMap();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonElement value = entry.getValue();
            boolean isString = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
            map.put(entry.getKey(), isString ? value.getAsString() : value.toString());
        }
        return map;
    }
}
