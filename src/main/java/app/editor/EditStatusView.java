package app.editor;

/** The add/edit status screen. */
interface EditStatusView extends CustomPresenceView {
}
