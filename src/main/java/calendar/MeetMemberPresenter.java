/*
 * Backs a meet member list screen. setMembers splits the given entities into visible contacts,
 * online contacts and the full entity list; attachView shows the visible contacts and subscribes
 * to presence, and detachView undoes both. setSelectedEntities queries presence for the chosen
 * users, and the results come back through updatePresence. showInviteDialog either starts an audio
 * call with one selected user, or starts a group meet through startChat, whose
 * ContactGroupCallback later invites the contacts.
 */
package calendar;

import app.callback.CompletionListener;
import app.chat.ChatParams;
import app.core.AppContext;
import app.core.ChannelManager;
import app.meet.PresenceManager;
import app.config.FeatureFlags;
import app.links.DialogUtils;
import app.meet.BinderInteractor;
import app.meet.BinderService;
import app.meet.PresenceApi;
import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;
import app.meet.UserMeetsInteractor;
import app.model.BinderMember;
import app.model.User;
import app.model.UserBinder;
import app.contacts.ContactItem;
import app.session.MeetResult;
import app.user.UserParticipant;
import app.util.BinderUtil;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MeetMemberPresenter implements MeetListView, PresenceManager.PresenceListener {
    static final String TAG = "r";
    /**
     * Created by setMembers and read later by UpdateMeetCallback; it is null before setMembers
     * runs and after release.
     */
    BinderService model;
    private BinderInteractor meetModel;
    MeetMemberView view;
    private PresenceManager presenceManager = AppContext.getInstance().getPresenceManager();
    /**
     * Online members, filled only when the current user is a standard user; they are kept out of
     * visibleContacts and returned by getSelectedEntities.
     */
    List<ContactItem> onlineContacts = new ArrayList();
    List<ContactItem> visibleContacts = new ArrayList();
    List<BinderMember> members = new ArrayList();
    List<User> allEntities = new ArrayList();
    private boolean isHost = false;
    /**
     * Grows with every setSelectedEntities call and is never cleared here; updatePresence matches
     * incoming statuses against it.
     */
    private List<User> queriedUsers = new ArrayList();
    private SessionController session;

    /**
     * chatOptions must not be null, because its meetSettings is read unconditionally; notify
     * follows its notifyMembers flag.
     */
    private void startChat(String name, String binderId, List<ContactItem> contacts, String title, ChatParams.ChatOptions chatOptions) {
        boolean notify = false;
        if (chatOptions != null && chatOptions.notifyMembers) {
            notify = true;
        }
        // The title passed here decides whether ContactGroupCallback later fetches the binder and
        // applies it; showInviteDialog passes null, so that step is skipped on its path.
        LiveMeetManager.getInstance().startMeetWithOptions(name, null, binderId, false, notify, chatOptions.meetSettings, new ContactGroupCallback(this, contacts, title, notify));
    }

    /**
     * Appends to the lists without clearing them, so a second call adds the same entities again.
     * isHost is true when the current user is a standard user.
     */
    @Override // calendar.MeetListView
    public void setMembers(List<EntityVO> entities) {
        this.isHost = SessionManager.getInstance().getCurrentUser().isStandardUser();
        this.model = createModel();
        this.session = SessionManager.getInstance();
        if (entities != null) {
            for (EntityVO entityVO : entities) {
                if (entityVO instanceof BinderMemberVO) {
                    BinderMember binderMember = ((BinderMemberVO) entityVO).toBinderMember();
                    this.allEntities.add(binderMember);
                    // The user's own member entry is skipped unless it is a team. For a host,
                    // online members are split off into onlineContacts; otherwise all members are
                    // listed.
                    if (binderMember.isTeam() || !binderMember.isMyself()) {
                        if (!this.isHost || !binderMember.isOnline()) {
                            this.members.add(binderMember);
                            this.visibleContacts.add(ContactItem.from(binderMember));
                        } else {
                            this.onlineContacts.add(ContactItem.from(binderMember));
                        }
                    }
                } else if (entityVO instanceof UserObjectVO) {
                    User user = ((UserObjectVO) entityVO).toUserObject();
                    this.visibleContacts.add(ContactItem.from(user));
                    this.allEntities.add(user);
                }
            }
        }
    }

    /**
     * Sets each matched queried user's display sequence to the reported presence; the inner loop
     * stops at the first user with that id. The view is told to refresh, with null contacts, only
     * when at least one status matched.
     */
    @Override // app.core.PresenceManager.PresenceListener
    public void updatePresence(Collection<PresenceApi.PresenceStatus> statusList) {
        boolean found = false;
        for (PresenceApi.PresenceStatus status : statusList) {
            for (User user : this.queriedUsers) {
                if (status.userId.equals(user.getUserId())) {
                    user.setDisplaySequence(status.presence);
                    found = true;
                    break;
                }
            }
        }
        if (found && this.view != null) {
            this.view.showPresence(null);
        }
    }

    /**
     * Call after setMembers, because it shows visibleContacts as they stand at that moment; the
     * presenter stays a presence listener until detachView.
     */
    @Override // calendar.MeetListView
    public void attachView(MeetMemberView meetMemberView) {
        this.view = meetMemberView;
        if (this.view != null) {
            this.view.showMembers(this.visibleContacts);
        }
        this.presenceManager.addListener(this);
    }

    @Override // calendar.MeetListView
    public void release() {
        if (this.model != null) {
            this.model.release();
            this.model = null;
        }
        if (this.session != null) {
            this.session = null;
        }
        if (this.meetModel != null) {
            this.meetModel.disconnect();
            this.meetModel = null;
        }
    }

    @Override // calendar.MeetListView
    public void detachView() {
        this.view = null;
        this.presenceManager.removeListener(this);
    }

    /**
     * Only contacts whose data is a User are queried; the rest are ignored. For example, 1200
     * users go out as pages 0-500, 500-1000 and 1000-1200. Each page that succeeds calls
     * showPresence with the full contacts list, so the view may refresh once per page.
     */
    @Override // calendar.MeetListView
    public void setSelectedEntities(final List<ContactItem> contacts) {
        if (contacts != null && contacts.size() > 0) {
            List<User> users = new ArrayList<>();
            for (ContactItem contact : contacts) {
                Object obj = contact.getData();
                if (obj instanceof User) {
                    users.add((User) obj);
                }
            }
            this.queriedUsers.addAll(users);
            int size = users.size();
            // presence is queried in pages of 500 users
            for (int i = 0; i < size; i += 500) {
                int j = Math.min(size, i + 500);
                List<User> queryList = users.subList(i, j);
                Log.d(TAG, "query presence pagination, {} - {}...", Integer.valueOf(i), Integer.valueOf(j));
                this.presenceManager.queryPresenceStatus(queryList, new ResultCallback<Void>() {
                    @Override // app.meet.ResultCallback
                    public void onSuccess(Void result) {
                        Log.d(MeetMemberPresenter.TAG, "queryPresenceStatus onCompleted.");
                        if (MeetMemberPresenter.this.view != null) {
                            MeetMemberPresenter.this.view.showPresence(contacts);
                        }
                    }

                    @Override // app.meet.ResultCallback
                    public void onError(int errorCode, String message) {
                        Log.i(MeetMemberPresenter.TAG, "queryPresenceStatus error, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    }
                });
            }
        }
    }

    /**
     * Two standard users share a direct binder from getDirectBinder. If only one side is standard,
     * an existing direct binder is looked up first, with getDirectBinder as the fallback. Between
     * two non-standard users there is none, and null is returned.
     */
    @Override // calendar.MeetListView
    public UserBinder findMeet(User user) {
        ChannelManager channelManager = AppContext.getInstance().getChannelManager();
        AppContext.getInstance().getBinderManager();
        User myself = SessionManager.getInstance().getCurrentUser();
        if (myself.isStandardUser() && user.isStandardUser()) {
            return channelManager.getDirectBinder(user.getUserId());
        }
        if (myself.isStandardUser() || user.isStandardUser()) {
            UserBinder binder = channelManager.findDirectBinder(user.getUserId());
            return binder != null ? binder : channelManager.getDirectBinder(user.getUserId());
        }
        return null;
    }

    /**
     * With exactly one User selected and the calendar feature on, starts an audio call to that
     * user; in every other case it hides loading and starts a group meet through startChat. A
     * given binder is reused only when BinderUtil.isMemberListComplete accepts the members against
     * the group.
     */
    @Override // calendar.MeetListView
    public void showInviteDialog(String title, UserBinder binder, ChatParams.ChatOptions chatOptions, final List<ContactItem> contactGroup) {
        User member = null;
        final boolean hasSelected = hasSelectedEntities(contactGroup);
        // When no binder is given, the single user's direct binder from findMeet is put into the
        // options.
        if (hasSelected && (contactGroup.get(0).getData() instanceof User)) {
            member = (User) contactGroup.get(0).getData();
            if (binder == null) {
                chatOptions.binder = findMeet(member);
                chatOptions.blocked = isBlocked(member);
            }
        }
        final User selectedUser = member;
        if (hasSelected && FeatureFlags.isCalendarEnabled()) {
            if (this.view != null) {
                this.view.showLoading();
            }
            if (binder != null) {
                if (BinderUtil.isMemberListComplete(this.members, contactGroup)) {
                    chatOptions.binder = binder;
                } else {
                    chatOptions.binder = null;
                    chatOptions.blocked = isBlocked(selectedUser);
                }
            }
            LiveMeetManager.getInstance().startAudioCall(title, new UserParticipant(member), chatOptions, new CompletionListener<MeetResult>() {
                @Override // app.callback.CompletionListener
                public void onSuccess(MeetResult result) {
                    // The result is posted on MeetEventBus before the view updates, and it is
                    // posted even when no view is attached.
                    MeetEventBus.getInstance().post(result);
                    if (MeetMemberPresenter.this.view != null) {
                        MeetMemberPresenter.this.view.showMember(selectedUser);
                        MeetMemberPresenter.this.view.dismissLoading();
                        MeetMemberPresenter.this.view.hideProgress();
                    }
                }

                @Override // app.callback.CompletionListener
                public void onFailed(int errorCode, String err) {
                    if (errorCode == 413 && MeetMemberPresenter.this.view != null) {
                        MeetMemberPresenter.this.view.showLimitError();
                    }
                    if (MeetMemberPresenter.this.view != null) {
                        MeetMemberPresenter.this.view.dismissLoading();
                    }
                }
            });
            return;
        }
        if (this.view != null) {
            this.view.hideLoading();
        }
        String binderId = null;
        if (binder != null) {
            // With a complete member list, the binder's board id is reused; otherwise binderId
            // stays null and the options' binder is cleared, so startMeetWithOptions receives
            // neither.
            if (BinderUtil.isMemberListComplete(this.members, contactGroup)) {
                binderId = binder.getBoardId();
            } else {
                chatOptions.binder = null;
            }
        }
        startChat(title, binderId, contactGroup, null, chatOptions);
    }

    /**
     * True only for a group of exactly one contact whose data is a User; a null, empty or larger
     * group gives false.
     */
    @Override // calendar.MeetListView
    public boolean hasSelectedEntities(List<ContactItem> contactGroup) {
        return contactGroup != null && contactGroup.size() == 1 && (contactGroup.get(0).getData() instanceof User);
    }

    private boolean isBlocked(User user) {
        return false;
    }

    BinderService createModel() {
        return new UserMeetsInteractor();
    }

    /**
     * Returns the online contacts split off in setMembers, not the contacts passed to
     * setSelectedEntities.
     */
    @Override // calendar.MeetListView
    public List<ContactItem> getSelectedEntities() {
        return this.onlineContacts;
    }

    @Override // calendar.MeetListView
    public List<User> getMeetList() {
        return this.allEntities;
    }

    @Override // calendar.MeetListView
    public boolean isEmpty() {
        return DialogUtils.isNullOrEmpty(LiveMeetManager.getInstance().getBinderObject());
    }
}
