/*
 * Holds one immutable socket message and converts it to and from JSON text: parse reads the
 * category, type and optional data, and toString writes the same three keys, so a message with a
 * non-null type survives a round trip.
 */
package com.calvodex.appgateway.shared.dataobjects;

import com.calvodex.appgateway.shared.constants.SocketMessageCategory;

import org.json.JSONObject;

/**
 * One socket message: {"category":..,"type":..,"data":{..}}. The data may be absent.
 */
public class SocketTransportObject {

    private final SocketMessageCategory category;
    private final String type;
    private final JSONObject data;

    public SocketTransportObject(SocketMessageCategory category, String type, JSONObject data) {
        this.category = category;
        this.type = type;
        this.data = data;
    }

    public SocketTransportObject(SocketMessageCategory category, String type) {
        this(category, type, null);
    }

    public static SocketTransportObject parse(String message) {
        return parse(new JSONObject(message));
    }

    /**
     * valueOf throws IllegalArgumentException for a category other than TASK or SYSTEM, and
     * getString throws JSONException when category or type is missing; a data value that is not a
     * JSON object becomes null.
     */
    public static SocketTransportObject parse(JSONObject message) {
        return new SocketTransportObject(SocketMessageCategory.valueOf(message.getString("category")),
                message.getString("type"), message.optJSONObject("data"));
    }

    public SocketMessageCategory getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        // A null data leaves the key out.
        return new JSONObject()
                .put("category", category.name())
                .put("type", type)
                .put("data", data)
                .toString();
    }
}
