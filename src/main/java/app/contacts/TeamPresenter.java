/*
 * Declares a team contacts presenter typed to TeamView with no creation data. It covers progress,
 * refresh, empty, error and no-data states, opening and updating a team, removing users, editing,
 * favorites and closing.
 */
package app.contacts;

import app.model.User;

import java.util.List;

import app.mvp.Presenter;

public interface TeamPresenter extends Presenter<TeamView, Void> {
    void showProgress(boolean show, boolean cancel, boolean indeterminate);

    void setRefreshing(boolean enabled);

    void openTeam(ContactScope whichList, boolean hasChanged, boolean fullReload);

    void showEmpty(boolean active);

    void showError(String message, boolean held);

    void removeUsers(List<String> userIds);

    void setEditable(boolean isEditable);

    <T extends User> void showTeams(List<T> users);

    void updateTeam(String value, boolean flag, boolean userManaged, ContactScope list, boolean add);

    void showNoData(boolean noResults);

    void setFavorite(boolean favorite);

    void closeView();

    void onCreate(Void data);
}
