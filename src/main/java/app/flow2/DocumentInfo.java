package app.flow2;

import app.model.Document2;
import app.model.SigningRequest;

/** The document shown in the file browser, and what the signed-in user may do with it. */
public class DocumentInfo {
    private final Document2 document;

    public DocumentInfo(Document2 document) {
        this.document = document;
    }

    public Document2 getDocument() {
        return document;
    }

    /** The user may open its pages unless it still waits for the user's own signature. */
    public boolean isAllowed() {
        if (document == null || !document.isNotFinished()) return true;
        SigningRequest mine = document.getMySignee();
        return mine == null || mine.isSubmitted();
    }
}
