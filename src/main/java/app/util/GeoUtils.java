package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A location page's geo_location tag: a JSON object (address, latitude, longitude ...). */
public final class GeoUtils {
    private GeoUtils() {
    }

    /** The tag's fields, or null when it is not a JSON object. */
    public static Map<String, Object> parse(String geoLocation) {
        try {
            JSONObject json = new JSONObject(geoLocation);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, json.get(key));
            }
            return map;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
