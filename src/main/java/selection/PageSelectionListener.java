package selection;

/**
 * Told by the page action panel how long the current page recording has run, in seconds.
 */
public interface PageSelectionListener {
    void onRecordTimeUpdated(int seconds);
}
