package model;

/** One key/value tag of a binder's settings. */
public class BinderTag {

    private final String key;
    private final String value;

    public BinderTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
