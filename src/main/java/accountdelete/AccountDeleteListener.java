package accountdelete;

/** The host of the accounts screens: asked to open the page that edits (removes) accounts. */
public interface AccountDeleteListener {
    void onEditAccount();
}
