package app.span;

/** A tappable span of rich text (a link or a mention): its text, where it starts and ends, and its target. */
public class SpanEntity {
    public final String text;
    public final int start;
    public final int end;
    public final String target;

    public SpanEntity(String text, int start, int end, String target) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.target = target;
    }
}
