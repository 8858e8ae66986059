package richtext;

/** A link found in rich message text: where it sits in the text, its label and its target URL. */
public class LinkInfo {
    private final String url;
    private final String text;
    private final int start;
    private final int end;

    public LinkInfo(String url, String text, int start, int end) {
        this.url = url;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
