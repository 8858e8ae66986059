package filepicker;

/**
 * How a file list shows its items: rows or tiles.
 */
public enum ViewMode {
    LIST, TILE
}
