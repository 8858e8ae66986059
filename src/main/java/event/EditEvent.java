package event;

/** A comment's text was edited: its id and the new text. */
public class EditEvent {
    private final String commentId;
    private final String text;

    public EditEvent(String commentId, String text) {
        this.commentId = commentId;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
