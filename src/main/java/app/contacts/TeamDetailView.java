package app.contacts;

import java.util.List;

import app.model.BinderUpdate;
import app.model.Team;
import app.model.UserBinder;
import app.mvp.BaseView;

/** The team detail screen as TeamDetailPresenter drives it. */
public interface TeamDetailView extends BaseView {
    void showTeam(Team team);

    /** The first members of the team; more tells whether there are others, count how many in all. */
    void showMembers(List<BinderUpdate> members, boolean more, int count);

    /** Presence changed: null redraws the shown members. */
    void updateMembers(List<BinderUpdate> members);

    void showTeamList(List<UserBinder> teams);
}
