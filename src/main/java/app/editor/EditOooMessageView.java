package app.editor;

/** The out-of-office message editor as its presenter sees it. */
interface EditOooMessageView extends CustomPresenceView {
}
