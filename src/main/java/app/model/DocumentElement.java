package app.model;

/** A field placed on a sign document (a signature element): what its signee is assigned by id. */
public interface DocumentElement {
    String getId();
}
