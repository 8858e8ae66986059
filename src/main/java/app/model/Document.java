package app.model;

/** A file that goes around as a document (shared, signed): it may keep its original upload apart from its pages. */
public class Document extends BinderFile {

    public Document() {
    }

    public Document(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public boolean hasOriginal() {
        return !getString("original").isEmpty();
    }

    /** The original upload, when kept. */
    public Attachment2 getOriginalAttachment() {
        return hasOriginal() ? attachment(getString("original")) : null;
    }

    /** The file it was made from (the source of a signed copy), else its own attachment. */
    public Attachment2 getSourceAttachment() {
        String source = getString("source_attachment");
        return source.isEmpty() ? getAttachment() : attachment(source);
    }

    private Attachment2 attachment(String id) {
        Attachment2 a = new Attachment2();
        a.setBinderId(binderId);
        a.setItemId(id);
        return a;
    }
}
