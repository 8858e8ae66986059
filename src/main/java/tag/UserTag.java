package tag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag kept on the user (name and value), such as "qrcode_url". Some tags hold a JSON object of
 * flags as their value, such as whether the get-started guide was shown.
 */
public class UserTag {
    private String name;
    private String value;
    private Boolean getStarted;

    public UserTag() {
    }

    public UserTag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Boolean isGetStarted() {
        return getStarted;
    }

    public void setGetStarted(Boolean getStarted) {
        this.getStarted = getStarted;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (getStarted != null) {
                json.put("get_started", getStarted.booleanValue());
            }
        } catch (JSONException ignored) {
            // put only fails on a null name or a non-finite number.
        }
        return json;
    }

    /** The flags of a tag value; null when the value is not a JSON object. */
    public static UserTag parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            UserTag tag = new UserTag();
            if (obj.has("get_started")) {
                tag.getStarted = obj.optBoolean("get_started");
            }
            return tag;
        } catch (JSONException e) {
            return null;
        }
    }
}
