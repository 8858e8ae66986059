package app.editor;

/** Saves the out-of-office message being edited among the user's custom presence messages. */
interface EditOooMessageContract extends CustomPresencePresenter {
    void save(int status, String title, String content);

    default void release() {
        destroy();
    }
}
