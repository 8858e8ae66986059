package model;

/** A document the pager can open by itself: its binder (objectId) and its id in that binder. */
public interface DocumentSource {

    String getObjectId();

    String getId();
}
