package app.meet;

public class TodoAttachmentLoader {
}
