/*
 * Callback with a single method that receives a selected index.
 */
package app.contacts2;

public interface PositionListener {
    void onIndexSelected(int index);
}
