package app.model;

public class LibraryItemLookup {
}
