package com.fenreria.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * One event a host app reports: its module, which uploads are grouped by, its name and its own
 * values.
 */
public class StatsEvent {
    private final String module;
    private final String name;
    private final Map<String, Object> values;

    public StatsEvent(String module, String name, Map<String, Object> values) {
        this.module = module;
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public JsonObject toJson() {
        // The values become top-level fields; null values give an empty object.
        JsonObject json = values == null ? new JsonObject() : new Gson().toJsonTree(values).getAsJsonObject();
        // These are set after the values, so module and name replace any value under the same key.
        json.addProperty("module", module);
        json.addProperty("name", name);
        return json;
    }
}
