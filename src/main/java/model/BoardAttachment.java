package model;

/** A file stored in a binder ("board") that can be downloaded under its name. */
public interface BoardAttachment {
    String getName();
}
