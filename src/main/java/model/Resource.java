package model;

import app.model.Item;

/** A stored file of a binder (an upload, a page's original, a signed copy), known by its name. */
public abstract class Resource extends Item implements BoardAttachment {
    public abstract String getName();
}
