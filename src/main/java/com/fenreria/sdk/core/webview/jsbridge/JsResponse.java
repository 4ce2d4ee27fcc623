package com.fenreria.sdk.core.webview.jsbridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The answer to a page's call: code 0 with data, or an error code with a message.
 */
public class JsResponse {
    private final int code;
    private final String message;
    private final JsonElement data;

    private JsResponse(int code, String message, JsonElement data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Code 0 always means success.
     */
    public static JsResponse success(JsonElement data) {
        return new JsResponse(0, "success", data);
    }

    public static JsResponse error(int code, String message) {
        return new JsResponse(code, message, null);
    }

    /**
     * The JSON the page receives: {"code":..,"message":..,"data":..}.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        // A null message is written as JSON null.
        json.addProperty("message", message);
        // Errors carry no data, so the key is left out rather than set to null.
        if (data != null) {
            json.add("data", data);
        }
        return json.toString();
    }
}
