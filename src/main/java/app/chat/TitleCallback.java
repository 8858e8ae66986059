package app.chat;

import app.mvp.Presenter;

public interface TitleCallback extends Presenter<SrListView, Void> {

    /**
     * Called with the title text the user submitted.
     */
    public void onTextSubmitted(String title);

    /** Starts the list: the presenter begins loading before any view is attached. */
    default void start(Void args) {
        init(args);
    }
}
