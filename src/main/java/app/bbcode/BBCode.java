package app.bbcode;

/** A [tag]...[/tag] span of a rich-text message, handed to click listeners. */
public class BBCode {
}
