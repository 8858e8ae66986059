package com.belrazo.mepsdk.provision;

import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.core.AppContext;
import app.core.ClientFactory;
import app.core.ContactDirectory;
import app.data.Resource;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.model.BinderUpdate;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.util.UserNameUtil;
import phone.PhoneNumber;

/**
 * The invite form of SendInvitationActivity: who is invited (name, email or phone, a note) and
 * the send. A client invite makes a relation (CREATE_RELATION), an internal one invites the
 * person into the org (INVITE_INTERNAL_USER); with a name and nobody to invite, the form makes a
 * blank workspace of that name instead.
 */
public class SendInvitationViewModel extends ViewModel {
    public enum SendState {
        IDLE, SENDING, SUCCESS, FAILED
    }

    private final ObservableField<String> name = new ObservableField<>();
    private final ObservableField<String> email = new ObservableField<>();
    private final ObservableField<String> note = new ObservableField<>();
    private final ObservableField<SendState> sendState = new ObservableField<>(SendState.IDLE);
    private final ObservableField<User> existingUser = new ObservableField<>();
    private final ObservableBoolean inviteEnabled = new ObservableBoolean(true);
    private final MutableLiveData<PhoneNumber> invitee = new MutableLiveData<>();
    private final MutableLiveData<Boolean> internalEnabled = new MutableLiveData<>(false);
    /** The blank workspace made by createWorkspace, to be opened. */
    public final MutableLiveData<UserBinder> selectedBinder = new MutableLiveData<>();
    /** The last failed send: its code (4096: the name is too long) and message. */
    public final MutableLiveData<Resource<Void>> sendResult = new MutableLiveData<>();

    private UserRelation relation;
    private User peer;
    private boolean emailOff;
    private boolean blankWorkspace;
    private int errorCode;

    public ObservableField<String> getName() {
        return name;
    }

    public ObservableField<String> getEmail() {
        return email;
    }

    public ObservableField<String> getNote() {
        return note;
    }

    public ObservableField<SendState> getSendState() {
        return sendState;
    }

    /** Set when a client invite finds the email typed already belongs to one of the user's contacts. */
    public ObservableField<User> getExistingUser() {
        return existingUser;
    }

    public ObservableBoolean getInviteEnabled() {
        return inviteEnabled;
    }

    /** The phone number typed, if any. */
    public MutableLiveData<PhoneNumber> getInvitee() {
        return invitee;
    }

    /** True while the person is invited as a member of the org rather than as a client. */
    public MutableLiveData<Boolean> getInternalEnabled() {
        return internalEnabled;
    }

    public void setShowChatOption(boolean show) {
    }

    public void setEmailOff(boolean emailOff) {
        this.emailOff = emailOff;
    }

    /** An existing contact the screen was opened for; the invite goes to them. */
    public void setRelation(UserRelation relation) {
        this.relation = relation;
        if (relation != null) {
            peer = relation;
        }
    }

    /** The person invited (the relation made by the send, or the one the screen was opened for). */
    public UserRelation getPeer() {
        return peer instanceof UserRelation ? (UserRelation) peer : relation;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The phone number typed, as the contact key when there is no email. */
    public String getContactKey() {
        PhoneNumber phone = invitee.getValue();
        return phone == null || phone.isEmpty() ? null : phone.getE164();
    }

    /** The user id behind the contact the screen was opened for. */
    public String getSocialId() {
        return relation != null ? relation.getUserId() : null;
    }

    private boolean hasInvitee() {
        return !TextUtils.isEmpty(trimmed(email.get())) || getContactKey() != null;
    }

    /** A name given and nobody to invite: the form makes a workspace of that name. */
    public boolean isWorkspaceOnly() {
        return !TextUtils.isEmpty(trimmed(name.get())) && !hasInvitee() && relation == null;
    }

    public boolean isBlankWorkspace() {
        return blankWorkspace;
    }

    public boolean isReadyToSend() {
        User known = existingUser.get();
        boolean alreadyContact = known != null && known.getEmail() != null && known.getEmail().equalsIgnoreCase(trimmed(email.get()));
        return inviteEnabled.get() && sendState.get() != SendState.SENDING && !alreadyContact
                && (hasInvitee() || isWorkspaceOnly());
    }

    /** The user's contact with that email, if there is one. */
    private User knownContact(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        final User[] found = new User[1];
        AppContext.getInstance().getContactDirectory().loadPage(user -> address.equalsIgnoreCase(user.getEmail()), 0, true, false,
                new ContactDirectory.PageCallback() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {
                        if (!users.isEmpty()) found[0] = users.get(0);
                    }
                });
        return found[0];
    }

    public void createWorkspace() {
        sendState.set(SendState.SENDING);
        new UserBinderInteractorImpl().createBinder3(trimmed(name.get()), false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                blankWorkspace = true;
                selectedBinder.setValue(binder);
                sendState.set(SendState.SUCCESS);
            }

            @Override
            public void onError(int code, String message) {
                failed(code, message);
            }
        });
    }

    private RelationInteractorImpl relations() {
        RelationInteractorImpl interactor = new RelationInteractorImpl();
        interactor.init(ClientFactory.getApiClient(), null);
        return interactor;
    }

    /** Invites a client: the relation is made, and the peer becomes that relation. */
    public void sendClientInvite() {
        if (isWorkspaceOnly()) {
            createWorkspace();
            return;
        }
        User known = knownContact(trimmed(email.get()));
        if (known != null) {
            // already one of the user's contacts: nothing is sent, the screen greys its send item
            existingUser.set(known);
            return;
        }
        String fullName = trimmed(name.get());
        sendState.set(SendState.SENDING);
        relations().deleteMention(fullName, UserNameUtil.getFirstName(fullName), UserNameUtil.getLastName(fullName), null,
                trimmed(email.get()), null, getContactKey(), trimmed(note.get()), emailOff, new ResultCallback<UserRelation>() {
                    @Override
                    public void onSuccess(UserRelation created) {
                        peer = created;
                        sendState.set(SendState.SUCCESS);
                    }

                    @Override
                    public void onError3(int code, String message) {
                        failed(code, message);
                    }
                });
    }

    /** Invites a member of the org. */
    public void sendInternalInvite() {
        if (isWorkspaceOnly()) {
            createWorkspace();
            return;
        }
        String fullName = trimmed(name.get());
        sendState.set(SendState.SENDING);
        relations().sendMention(fullName, UserNameUtil.getFirstName(fullName), UserNameUtil.getLastName(fullName),
                trimmed(email.get()), getContactKey(), null, emailOff, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        sendState.set(SendState.SUCCESS);
                    }

                    @Override
                    public void onError3(int code, String message) {
                        failed(code, message);
                    }
                });
    }

    /** The contact with that email, as the direct conversation starts with them. */
    public void inviteByEmail(String address, ResultCallback<BinderUpdate> callback) {
        findContact(address, callback);
    }

    public void inviteByPhone(String phone, ResultCallback<BinderUpdate> callback) {
        findContact(phone, callback);
    }

    private void findContact(String key, ResultCallback<BinderUpdate> callback) {
        AppContext.getInstance().getContactDirectory().search(key, user -> !user.isMyself(), 0, true, true, true, true,
                new ContactDirectory.Callback() {
                    @Override
                    public void onError(int code, String message) {
                        callback.onError3(code, message);
                    }

                    @Override
                    public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {
                        for (User user : users) {
                            if (key.equalsIgnoreCase(user.getEmail()) || key.equals(user.getPhoneNumber())) {
                                callback.onSuccess(new BinderUpdate(user.getUserId(), user.getUserId()));
                                return;
                            }
                        }
                        callback.onError3(404, "no contact with " + key);
                    }
                });
    }

    private void failed(int code, String message) {
        errorCode = code;
        sendResult.setValue(new Resource<>(Resource.Status.FAILED, code, message));
        sendState.set(SendState.FAILED);
    }

    private static String trimmed(String s) {
        return s == null ? null : s.trim();
    }
}
