package span;

/** A tapped span of a message: what it is (a link, a mention ...) and the text it carries (the url, the user id ...). */
public class ClickedSpan {
    private final String type;
    private final String value;

    public ClickedSpan(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
