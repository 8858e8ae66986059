package app.text;

/** A web link in a message's text, tapped: the url it points at. */
public class LinkSpan extends span.ClickedSpan {
    public LinkSpan(String url) {
        super("link", url);
    }

    public String getUrl() {
        return getValue();
    }
}
