package app.editor;

import clientgroup.PresenceView;

/** The status list screen. */
interface StatusListView extends PresenceView {

    void onStatusesChanged();

    void showProgress();

    void hideProgress();

    void showError(int errorCode);
}
