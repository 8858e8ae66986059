package app.element;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of a signature field's SVG tag: its name and attributes.
 */
public class ElementInfo {
    private final String name;
    private final Map<String, String> attributes;

    public ElementInfo(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = new LinkedHashMap<>(attributes);
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /** Marked deleted (data-deleted="true"). */
    public boolean isDeleted() {
        return "true".equalsIgnoreCase(attributes.get("data-deleted"));
    }

    /** Hidden (visibility="hidden" or display="none"). */
    public boolean isInvisible() {
        return "hidden".equalsIgnoreCase(attributes.get("visibility"))
                || "none".equalsIgnoreCase(attributes.get("display"));
    }
}
