package app.clientgroup;

/**
 * The signed-in user's profile presenter as the client profile drives it, in two steps: setOwner
 * sets it up, attach binds the screen and loads what it shows.
 */
public interface ProfilePresenter extends mvp.ProfilePresenter {
    default void setOwner(Void data) {
        initialize(data);
    }

    default void attach(ClientProfileView view) {
        onViewCreated(view);
        loadData();
    }
}
