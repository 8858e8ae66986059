package model;

/** Anything of a binder addressed by its own id (a feed, a file, a page ...). */
public interface BinderItem {
    String getId();
}
