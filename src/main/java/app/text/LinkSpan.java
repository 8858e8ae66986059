package app.text;

import span.ClickedSpan;

/** A web link in a message's text, tapped: the url it points at. */
public class LinkSpan extends ClickedSpan {
    public LinkSpan(String url) {
        super("link", url);
    }

    public String getUrl() {
        return getValue();
    }
}
