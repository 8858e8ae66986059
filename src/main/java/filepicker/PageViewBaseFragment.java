package filepicker;

/**
 * A picker screen that walks a hierarchy (folders) inside one screen: up goes one level back
 * before the screen itself is left, and its confirmation dialogs answer by request code.
 */
public interface PageViewBaseFragment {
    /** Goes up one level; false at the top, where the host handles back itself. */
    boolean navigateUp();

    void onDialogPositive(int requestCode);

    void onDialogNegative(int requestCode);
}
