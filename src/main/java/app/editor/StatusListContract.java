package app.editor;

import java.util.List;

/** Presenter of the status list. */
interface StatusListContract {

    void attachView(StatusListView view);

    void detachView();

    List<PresenceStatus> getStatuses();

    void deleteStatus(PresenceStatus status);

    void selectStatus(PresenceStatus status);

    void cleanup();
}
