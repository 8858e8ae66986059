package app.links;

/**
 * Receives the system bars' top and bottom insets, in pixels, each time the window insets change.
 */
public interface InsetsListener {
    void onInsetsChanged(int top, int bottom);
}
