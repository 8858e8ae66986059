package flows;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.CompletionListener;
import app.config.AppServices;
import app.core.AppContext;
import app.core.ChannelManager;
import app.meet.PresenceApi;
import app.meet.ResultCallback;
import app.model.BinderMember;
import app.model.UserBinder;
import app.model.UserRelation;
import model.TeamMember;

/**
 * The client's team: the other member of each of their direct (one-to-one) conversations, one row
 * a person, from the conversations the app holds. Presence is asked for the rows shown, and kept
 * by user id.
 */
public class TeamPresenterImpl implements TeamPresenter {
    private TeamView view;
    private boolean archived;
    private final Map<String, Integer> presence = new HashMap<>();

    @Override
    public void setArchivedModel(boolean archived) {
        this.archived = archived;
    }

    @Override
    public void attachView(TeamView view) {
        this.view = view;
        load();
    }

    @Override
    public void detachView() {
        view = null;
    }

    private void load() {
        if (view == null) {
            return;
        }
        List<TeamMember> members = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (UserBinder binder : AppContext.getInstance().getChannelManager().getAllChannels()) {
            if (binder.isArchived() != archived) {
                continue;
            }
            BinderMember peer = ChannelManager.findPeerMember(binder);
            if (peer == null || TextUtils.isEmpty(peer.getUserId()) || seen.contains(peer.getUserId())) {
                continue;
            }
            seen.add(peer.getUserId());
            members.add(new TeamMember(binder.getBoardId(), peer.getUserId()));
        }
        if (members.isEmpty()) {
            view.showEmptyState();
        } else {
            view.showRecyclerView();
            view.setMembers(members);
        }
    }

    @Override
    public void fetchPresence(List<TeamMember> members) {
        List<String> userIds = new ArrayList<>();
        for (TeamMember m : members) {
            userIds.add(m.getUserId());
        }
        if (userIds.isEmpty()) {
            return;
        }
        AppContext.getInstance().getPresenceApi().query(userIds, new ResultCallback<List<PresenceApi.PresenceStatus>>() {
            @Override
            public void onSuccess(List<PresenceApi.PresenceStatus> statuses) {
                if (statuses != null) {
                    for (PresenceApi.PresenceStatus s : statuses) {
                        presence.put(s.userId, s.presenceStatus);
                    }
                }
                if (view != null) {
                    view.refreshAdapter();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
            }
        });
    }

    /** The presence status last heard for the user (0 when none). */
    public int getPresence(String userId) {
        Integer status = presence.get(userId);
        return status == null ? 0 : status;
    }

    @Override
    public void openChat(UserBinder chat, UserRelation relation) {
        String boardId = chat != null ? chat.getBoardId() : relation != null ? relation.getString("board_id") : null;
        if (TextUtils.isEmpty(boardId)) {
            if (view != null) {
                view.showErrorDialog();
            }
            return;
        }
        AppServices.openChat(boardId, 0, new CompletionListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (view != null) {
                    view.showErrorDialog();
                }
            }
        });
    }
}
