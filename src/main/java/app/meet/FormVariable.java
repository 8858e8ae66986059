package app.meet;

import org.json.JSONObject;

/**
 * A variable of a filled form that other fields refer to as ${name}: its type (form.Date,
 * form.PhoneNumber, form.Currency, form.Address.countryCode ...), the value as the form stores it
 * (plain text, or JSON for dates, phone numbers and amounts) and, for dates, the display format
 * (JSON with "dateFormat"). A variable is formatted once the form has a value for it that can be
 * shown in place of its placeholder.
 */
public class FormVariable {
    private final String name;
    private final String type;
    private final String value;
    private final String format;
    private final boolean formatted;

    public FormVariable(String name, String type, String value, String format, boolean formatted) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.format = format;
        this.formatted = formatted;
    }

    /** Reads {"name", "type", "value", "format", "formatted"}; formatted defaults to true. */
    public static FormVariable fromJson(JSONObject json) {
        Object value = json.opt("value");
        Object format = json.opt("format");
        return new FormVariable(json.optString("name"), json.optString("type"),
                value == null || value == JSONObject.NULL ? null : String.valueOf(value),
                format == null || format == JSONObject.NULL ? null : String.valueOf(format),
                json.optBoolean("formatted", true));
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getFormat() {
        return format;
    }

    public boolean isFormatted() {
        return formatted;
    }
}
