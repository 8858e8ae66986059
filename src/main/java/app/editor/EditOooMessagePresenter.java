package app.editor;

/** Edits the draft in place when it is one of the stored messages, else adds a new one. */
class EditOooMessagePresenter extends CustomPresencePresenterImpl implements EditOooMessageContract {
    EditOooMessagePresenter(OooMessage draft) {
        super(draft == null ? null : new PresenceMessage(400, draft.title, draft.content, null, -1));
    }

    @Override
    public void save(int status, String title, String content) {
        saveMessage(status, title, content);
    }
}
