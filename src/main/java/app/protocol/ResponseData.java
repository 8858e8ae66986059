package app.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of a response: named values, where a value may be a nested object (a map) or a list of
 * nested objects or of plain values.
 */
public class ResponseData {
    private final Map<String, Object> values;

    public ResponseData() {
        this(new LinkedHashMap<>());
    }

    public ResponseData(Map<String, Object> values) {
        this.values = values != null ? values : new LinkedHashMap<>();
    }

    /** The values of a JSON object; nested objects and arrays become maps and lists. */
    public ResponseData(JSONObject json) {
        this(toMap(json));
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (json == null) return out;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            out.put(k, fromJson(json.opt(k)));
        }
        return out;
    }

    private static Object fromJson(Object v) {
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.opt(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    public ResponseData put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public boolean has(String key) {
        return values.containsKey(key) && values.get(key) != null;
    }

    public boolean hasField(String key) {
        return has(key);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public Set<String> keys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Map<String, Object> toMap() {
        return values;
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    public long getLong(String key) {
        return toLong(values.get(key));
    }

    public int getInt(String key) {
        return (int) toLong(values.get(key));
    }

    public double getDouble(String key) {
        Object v = values.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? 0 : Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).longValue() != 0;
        return v != null && "true".equalsIgnoreCase(String.valueOf(v));
    }

    /** A nested object, or null when there is none under the key. */
    @SuppressWarnings("unchecked")
    public ResponseData getObject(String key) {
        Object v = values.get(key);
        if (v instanceof ResponseData) return (ResponseData) v;
        if (v instanceof Map) return new ResponseData((Map<String, Object>) v);
        return null;
    }

    public ResponseData getJsonObject(String key) {
        return getObject(key);
    }

    /** The nested objects listed under the key; an empty list when there are none. */
    @SuppressWarnings("unchecked")
    public List<ResponseData> getList(String key) {
        List<ResponseData> out = new ArrayList<>();
        Object v = values.get(key);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof ResponseData) {
                    out.add((ResponseData) o);
                } else if (o instanceof Map) {
                    out.add(new ResponseData((Map<String, Object>) o));
                }
            }
        }
        return out;
    }

    public List<ResponseData> getDataList(String key) {
        return getList(key);
    }

    public List<ResponseData> getObjectList(String key) {
        return getList(key);
    }

    public List<ResponseData> getArray(String key) {
        return getList(key);
    }

    public List<ResponseData> getChildren(String key) {
        return getList(key);
    }

    /** Plain values listed under the key, as strings; nested objects give their "id". */
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> out = new ArrayList<>();
        Object v = values.get(key);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof Map) {
                    Object id = ((Map<?, ?>) o).get("id");
                    if (id != null) out.add(String.valueOf(id));
                } else if (o instanceof ResponseData) {
                    out.add(((ResponseData) o).getString("id"));
                } else if (o != null) {
                    out.add(String.valueOf(o));
                }
            }
        } else if (v instanceof String[]) {
            Collections.addAll(out, (String[]) v);
        }
        return out;
    }

    static long toLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v == null) return 0;
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}
