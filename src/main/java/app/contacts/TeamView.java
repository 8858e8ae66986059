/*
 * Callbacks a team screen implements to show members, chat members, team info, list items and team
 * list differences, report errors, apply presence status changes and switch loading indicators.
 */
package app.contacts;

import app.meet.PresenceApi;
import app.model.Team;
import app.model.User;

import java.util.Collection;
import java.util.List;

import app.mvp.BaseView;

public interface TeamView extends BaseView {
    void showMembers(List<? extends User> teams);

    void showError(int error, String message);

    void showTeamInfo(User team);

    void showTeamsDiff(List<Team> oldTeams, List<Team> newTeams);

    void updatePresence(Collection<PresenceApi.PresenceStatus> statusList);

    void showChatMembers(List<? extends User> members);

    void setLoading(boolean active);

    void showLoading();

    void hideLoading();

    void setListItems(List<? extends User> users);

    void showListItems(List<? extends User> users, boolean fullReload);
}
