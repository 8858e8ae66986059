/*
 * Callback reporting a toggle's new selected state as a boolean.
 */
package app.binder.view;

public interface ToggleListener {
    void onToggled(boolean selected);
}
