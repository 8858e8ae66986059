package app.editor;

/** Presenter of the add/edit status screen. */
interface AutoCompleteBanner extends CustomPresencePresenter {

    void saveStatus(int status, String title, String content);
}
