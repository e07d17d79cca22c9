package com.velravo.clubahorrovip.tools.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the members of a JSON text's top-level object.
 */
public class JsonDataReader {
    private final JsonObject root;

    public JsonDataReader(String json) {
        root = JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * The member as an object, or null when it is absent or not an object.
     */
    public JsonObject getJsonObject(String name) {
        JsonElement element = root.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public JsonElement getJsonElement(String name) {
        return root.get(name);
    }
}
