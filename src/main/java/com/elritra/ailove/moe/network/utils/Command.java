/*
 * Wraps one JSON object as a protocol command. put can be chained, and the getters use opt
 * lookups, which return a default instead of throwing when a key is missing.
 */
package com.elritra.ailove.moe.network.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条指令：一行 JSON，{"action": ..., "seq": ..., 参数...}
 */
public class Command {
    private final JSONObject json;

    public Command(String action) {
        this(new JSONObject());
        put("action", action);
    }

    private Command(JSONObject json) {
        this.json = json;
    }

    public static Command parse(String line) throws JSONException {
        JSONObject json = new JSONObject(line);
        // Called only so that a missing action throws JSONException; the value itself is
        // discarded.
        json.getString("action");
        return new Command(json);
    }

    public Command put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // org.json throws a checked exception here, for instance for NaN or infinite numbers;
            // wrapping it lets put stay chainable.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public String getAction() {
        return json.optString("action");
    }

    public int getIntParam(String key) {
        return json.optInt(key);
    }

    public String getStringParam(String key) {
        return json.optString(key);
    }

    @Override
    public String toString() {
        // This is the wire form: compact JSON with no line breaks, which OutEncodeHandler then
        // ends with the delimiter.
        return json.toString();
    }
}
