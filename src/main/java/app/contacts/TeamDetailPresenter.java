/*
 * Loads and holds the data behind a team detail screen. setTeam creates the member and chat
 * interactors and subscribes to chat list changes. attach then shows the team, fetches sorted
 * members and chats, and registers for presence updates, which are written into the shown members.
 * Interactor and presence callbacks can arrive after detach, so each one checks that a view is
 * still attached. detach drops the view and the presence listener; release closes and clears the
 * interactors, after which loadChats throws.
 */
package app.contacts;

import com.belrazo.util.Log;

import app.meet.BoardService;
import app.meet.OrgMemberManager;
import app.meet.PresenceApi;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.meet.UserService;
import app.model.BinderUpdate;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;
import format.NameFormatter;

import app.core.AppContext;
import app.meet.PresenceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.mvp.Presenter;

public class TeamDetailPresenter implements Presenter,
        BoardService.ListListener, PresenceManager.PresenceListener {
    private static final String TAG = "b0";
    private TeamDetailView view;
    private UserService interactor;
    private UserBinderInteractorImpl listInteractor;
    private List<BinderUpdate> members;
    /**
     * Chats are ordered newest last-feed timestamp first in three cases: when both are relations
     * with a non-zero social type, when o1 is a conversation and o2 a relation of social type
     * zero, or when o2 is a conversation.
     */
    Comparator<UserBinder> chatComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            if (o1.isRelation() && o1.getSocialType() != 0 && o2.isRelation() && o2.getSocialType() != 0)
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());

            if (o1.isConversation() && o2.isRelation() && o2.getSocialType() == 0
                    || o2.isConversation())
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());

            // The same newest-first order applies when both are relations with social type zero.
            if (o1.isRelation() && o1.getSocialType() == 0 && o2.isRelation() && o2.getSocialType() == 0
                    || o2.isConversation())
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());

            // Otherwise a conversation or a social-type-zero relation on the left sorts ahead of
            // o2.
            if (o1.isConversation()
                    || o1.isRelation() && o1.getSocialType() == 0)
                return -1;

            // When neither side is a conversation or relation, the newer feed comes first.
            if (!o1.isConversation()
                    && !o1.isRelation()
                    && !o2.isConversation()
                    && !o2.isRelation())
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());

            // Here o1 can only be a relation with a non-zero social type: it goes after another
            // relation and before anything else. Any remaining o1 goes after o2.
            if (o1.isConversation()
                    || o1.isRelation())
                return o2.isRelation() ? 1 : -1;

            return 1;
        }
    };
    private Team userTeam;

    /**
     * Current user first, then owners, then plain names compared without case.
     */
    private Comparator<BinderUpdate> memberComparator = new Comparator<BinderUpdate>() {
        @Override
        public int compare(BinderUpdate o1, BinderUpdate o2) {
            if (o1.isMyself() && !o2.isMyself())
                return -1;
            else if (!o1.isMyself() && o2.isMyself())
                return 1;
            if (o1.isOwner() && !o2.isOwner())
                return -1;
            else if (!o1.isOwner() && o2.isOwner())
                return 1;
            return NameFormatter.getPlainName(o1).compareToIgnoreCase(NameFormatter.getPlainName(o2));
        }
    };

    /**
     * Requests the team's members. It does nothing when interactor is null, that is before setTeam
     * or after release.
     */
    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            interactor.listMembers(userTeam, new ResultCallback<List<BinderUpdate>>() {
                @Override
                public void onSuccess(List<BinderUpdate> updates) {
                    Collections.sort(updates, memberComparator);
                    boolean more = false;
                    List<BinderUpdate> shown = updates;
                    // Over ten members, the first ten are shown and more is set. For example, 14
                    // members give 10 rows, more true and a header count of 14.
                    if (!updates.isEmpty() && updates.size() > 10) {
                        shown = updates.subList(0, 10);
                        more = true;
                    }
                    if (view != null) {
                        view.showMembers(shown, more, updates.size());
                        // members is the list updatePresence writes into, so it holds only the
                        // shown rows, and is set only while a view is attached.
                        members = shown;
                        view.hideProgress();
                    }
                    // Presence is requested only for the shown members.
                    queryPresence(shown);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "errorCode = {} message ={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void updatePresence(Collection<PresenceApi.PresenceStatus> c) {
        // Each status is matched to the first shown member with the same user id, whose display
        // sequence takes the status value. Statuses for users not shown are ignored, and the view
        // redraws even when nothing matched.
        if (members != null && members.size() > 0) {
            for (PresenceApi.PresenceStatus newItem : c) {
                for (User oldItem : members) {
                    if (newItem.userId.equals(oldItem.getUserId())) {
                        oldItem.setDisplaySequence(newItem.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            view.updateMembers(null);
        }
    }

    /**
     * Must be called before attach. It creates the interactor that fetchTeamList and loadChats
     * use, and registers this presenter for chat list changes, which each reload the chats.
     */
    public void setTeam(Team team) {
        userTeam = team;
        interactor = new OrgMemberManager();
        listInteractor = new UserBinderInteractorImpl();
        listInteractor.setBinderListener(this);
        listInteractor.listActiveBinders(true, null);
    }

    /**
     * The view is set before the loads start so that their callbacks can reach it.
     */
    public void attach(TeamDetailView view) {
        this.view = view;
        if (view != null) {
            view.showTeam(userTeam);
        }

        fetchTeamList();
        loadChats();

        AppContext.getInstance().getPresenceManager().addPresenceListener(this);
    }

    @Override
    public void release() {
        if (interactor != null) {
            interactor.close();
            interactor = null;
        }
        if (listInteractor != null) {
            listInteractor.disconnect();
            listInteractor = null;
        }
    }

    @Override
    public void detach() {
        view = null;
        AppContext.getInstance().getPresenceManager().removePresenceListener(this);
    }

    public void queryPresence(List<BinderUpdate> list) {
        if (list != null && list.size() > 0) {
            AppContext.getInstance().getPresenceManager().queryPresence(list, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    // update the UI
                    if (view != null) {
                        view.updateMembers(list);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Throws IllegalStateException when called before setTeam or after release. On failure it
     * passes null to showTeamList, which the view shows as empty.
     */
    public void loadChats() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.listRooms(userTeam, new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> binders) {
                Log.i(TAG, "onCompleted()");
                Collections.sort(binders, chatComparator);
                if (view != null) {
                    view.showTeamList(binders);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showTeamList(null);
                }
            }
        });
    }

    @Override
    public void onChatsUpdated(List<UserBinder> binders) {
        loadChats();
    }

    @Override
    public void onChatsAdded(List<UserBinder> binders) {
        loadChats();
    }

    @Override
    public void onChatsRemoved(List<UserBinder> binders) {
        loadChats();
    }
}
