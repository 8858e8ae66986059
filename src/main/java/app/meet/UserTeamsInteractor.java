package app.meet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.BinderEntity;
import app.model.BinderUpdate;
import app.model.Team;
import app.model.User;
import app.protocol.ApiRequest;

/** The signed-in user's teams (items of the user's object) and their members. */
public class UserTeamsInteractor implements BinderListInteractor {
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    private static ApiClient api() {
        return ClientFactory.getApiClient();
    }

    private static String me() {
        return api().getUserId();
    }

    @Override
    public Collection<Team> getBinders() {
        List<Team> teams = new ArrayList<>();
        for (String itemId : api().getStringListProperty(me(), "", "teams")) {
            teams.add(new Team(me(), itemId));
        }
        return teams;
    }

    @Override
    public void loadBinders(ResultCallback<Collection<Team>> callback) {
        callback.onSuccess(getBinders());
    }

    @Override
    public void loadAllBinders(ResultCallback<Collection<Team>> callback) {
        loadBinders(callback);
    }

    @Override
    public void retrieveBinders(ResultCallback<Collection<Team>> callback) {
        loadBinders(callback);
    }

    public void fetchTeams(ResultCallback<Collection<Team>> callback) {
        loadBinders(callback);
    }

    @Override
    public Collection<Team> getBindersAndListen(ChangeListener listener) {
        addChangeListener(listener);
        return getBinders();
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        if (listener != null) listeners.add(listener);
    }

    @Override
    public void release() {
        listeners.clear();
    }

    /** The team's members, one entry each. */
    @Override
    public void loadBinderItems(Team team, ResultCallback<List<BinderUpdate>> callback, boolean onlyLoadNetwork) {
        List<BinderUpdate> members = new ArrayList<>();
        for (String userId : team.getStringList("members")) {
            members.add(new BinderUpdate(team.getBinderId(), userId));
        }
        callback.onSuccess(members);
    }

    /** The team with that id, or null. */
    @Override
    public User findBinder(String id) {
        for (Team team : getBinders()) {
            if (id != null && (id.equals(team.getId()) || id.equals(team.getTeamId()))) {
                User user = new User(team.getBinderId(), team.getItemId());
                return user;
            }
        }
        return null;
    }

    @Override
    public User getBinder(String id) {
        return findBinder(id);
    }

    /** Puts the users (ids) in the team; its one caller, the client groups screen, adds with it. */
    @Override
    public void removeMembers(List<String> emails, Team team, ResultCallback<Void> callback) {
        send(team, "GROUP_INVITE", "user_ids", emails, callback);
    }

    /** Takes the user out of the team; the client groups screen removes with it. */
    @Override
    public void addMember(User user, Team team, ResultCallback<Void> callback) {
        send(team, "GROUP_REMOVE_MEMBER", "user_id", user.getUserId(), callback);
    }

    @Override
    public void updateName(String name, BinderEntity.DownloadCallback callback) {
        ApiRequest req = new ApiRequest("UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(me());
        req.addParam("name", name);
        api().send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onCompleted(id, name);
            else callback.onFailed(id, resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    private void send(Team team, String type, String key, Object value, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getBinderId());
        req.setItemId(team.getItemId());
        req.addParam("team_id", team.getTeamId());
        req.addParam(key, value);
        api().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                if (callback != null) callback.onSuccess(null);
                for (ChangeListener l : listeners) l.onUpdate(Collections.singletonList(team));
            } else if (callback != null) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    public void setChangeListener(ChangeListener<Team> listener) {
        addChangeListener(listener);
    }

    public void load(ResultCallback<Collection<Team>> callback) {
        loadBinders(callback);
    }
}
