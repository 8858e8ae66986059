package contacts;

/** The new-chat screen as its pages see it: told when a page it showed was dismissed. */
public interface PageDismissListener {
    void onDismiss();
}
