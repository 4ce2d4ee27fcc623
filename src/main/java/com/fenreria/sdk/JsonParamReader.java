/*
 * Reads one string parameter from a Gson JsonObject, with a default.
 */
package com.fenreria.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class JsonParamReader {
    private JsonParamReader() {
    }

    static String getString(JsonObject params, String key, String defaultValue) {
        JsonElement value = params == null ? null : params.get(key);
        // Numbers and booleans come back as text; JSON null, objects and arrays give the default.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : defaultValue;
    }
}
