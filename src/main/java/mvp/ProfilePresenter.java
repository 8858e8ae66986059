package mvp;

import app.model.Account2;

/**
 * The profile screen's presenter in steps: initialize, onViewCreated, then loadData; onDestroy
 * releases it. attachView runs the three steps, cleanup runs onDestroy.
 */
public interface ProfilePresenter extends clientgroup.ProfilePresenter {
    Account2 getCurrentUser();

    void onViewCreated(ProfileView view);

    void loadData();

    void logout();

    boolean isCallLogEnabled();

    void onDestroy();

    @Override
    default void attachView(ProfileView view) {
        initialize(null);
        onViewCreated(view);
        loadData();
    }

    @Override
    default void cleanup() {
        onDestroy();
    }

    @Override
    default boolean isAlternateNotificationLabel() {
        Account2 me = getCurrentUser();
        return me != null && !me.isStandardUser();
    }
}
