package util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers around org.json.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    public static JSONObject newObject() {
        return new JSONObject();
    }

    /** Parses the text, or gives an empty object when it is empty or not JSON. */
    public static JSONObject parse(String text) {
        if (text == null || text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
