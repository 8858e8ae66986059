/*
 * Presenter for inviting the member behind a user binder. init creates the loader and the
 * invitation interactor, builds a room holding only the binder's board id, and resolves the
 * relation when the binder is one. attachView shows loading, listens for sync changes that push
 * the room and relation to the view, and starts fetching the binder's details. submitInvite either
 * resends the invitation for an existing value, or first looks up the entered email or phone. A
 * match shows an error; no match or a failed lookup invites the user and then resends. Each
 * callback checks that a view is still attached, since detachView clears it.
 */
package app.conversation;

import com.belrazo.util.Log;

import app.core.ClientFactory;

import app.model.BinderUpdate;
import app.model.Room;
import app.model.UserBinder;
import app.model.UserRelation;

import app.meet.BinderInteractor;
import app.meet.OrgMemberManager;
import app.meet.RelationInteractorImpl;
import app.meet.RemoteApi;
import app.meet.ResultCallback;

import app.core.AppContext;
import core.BinderUtils;

import app.text.StringUtil;

public class InviteUserPresenter implements InviteInputContract {
    private final static String TAG = "r1";

    private InviteEditView view;

    /**
     * Repository taken from AppContext in init; it resolves the relation of a relation-type
     * binder.
     */
    private BinderUtils userRepo;

    private UserBinder userBinder;

    /**
     * Room created in init with only the board id set; it is what the view receives for the title
     * and time.
     */
    private Room memberInfo;
    private UserRelation member;

    private RemoteApi loader;

    private RelationInteractorImpl pendingRequest;

    @Override
    public void submitInvite(boolean isEmail, String email, String phoneNumber) {
        // Only a binder whose status is 0 is processed; with any other status the call does
        // nothing and the view keeps its save spinner.
        if (userBinder.getStatus() == 0) {
            // false means a fixed existing value, which is resent directly; true means a newly
            // entered value, which is checked for an existing user first.
            if (!isEmail) {
                sendInvite(email, phoneNumber);
            } else {
                checkInvitee(isEmail, email, phoneNumber);
            }
        }
    }

    @Override
    public void attachView(InviteEditView inviteEditView) {
        this.view = inviteEditView;

        if (view != null) {
            view.showLoading();
        }

        // The listener runs on every sync change, so the view may rebuild its options more than
        // once.
        loader.addListener(new RemoteApi.EmptySyncListener() {
            @Override
            public void onSyncChanged(boolean syncing) {
                if (view != null) {
                    view.showMemberInfo(memberInfo, member);
                    view.hideLoading();
                }
            }
        });

        loader.fetchItemDetails(userBinder, null);
    }

    public void checkInvitee(boolean isEmail, String email, String phoneNumber) {
        // The email is checked first; the phone is used only when the email is empty, and a null
        // phone leads to no request at all.
        if (!StringUtil.isEmpty(email)) {
            checkEmail2(email);
        } else {
            checkPhoneNumber2(phoneNumber);
        }
    }

    public void checkEmail2(final String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        if (email != null) {
            final OrgMemberManager manager = new OrgMemberManager();
            manager.lookupUser(email, new ResultCallback<BinderUpdate>() {
                @Override
                public void onSuccess(BinderUpdate bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    // A matching member means the address is taken, so the view shows the
                    // duplicate error instead of inviting.
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showEmailExists(bizGroupMember);
                        }
                    } else {
                        inviteNewUser(email, "");
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, errorMsg);
                    // A failed lookup is handled like no match, and the invite goes ahead.
                    inviteNewUser(email, "");
                }
            });
        }
    }

    @Override
    public void release() {
        // Both connections are closed and nulled, so release can be called more than once.
        if (pendingRequest != null) {
            pendingRequest.disconnect();
            pendingRequest = null;
        }
        if (loader != null) {
            loader.disconnect();
            loader = null;
        }
    }


    public void checkPhoneNumber2(final String phoneNumber) {
        Log.d(TAG, "checkPhoneNumber(), phoneNumber={}", phoneNumber);

        if (phoneNumber != null) {
            final OrgMemberManager manager = new OrgMemberManager();
            manager.fetchUser(phoneNumber, new ResultCallback<BinderUpdate>() {
                @Override
                public void onSuccess(BinderUpdate bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    // A matching member makes the view flag the phone field; no match invites with
                    // an empty email.
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showPhoneExists(bizGroupMember);
                        }
                    } else {
                        inviteNewUser("", phoneNumber);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, errorMsg);
                    // As with email, a lookup error still goes on to invite.
                    inviteNewUser("", phoneNumber);
                }
            });
        }
    }

    @Override
    public void init(Object entity) {
        loader = new BinderInteractor();
        pendingRequest = new RelationInteractorImpl();
        pendingRequest.setup(ClientFactory.getClient(), null);
        userRepo = AppContext.getInstance().getBinderUtils();

        // Every field set here depends on the entity being a UserBinder; any other type leaves
        // userBinder, memberInfo and member null.
        if (entity instanceof UserBinder) {
            userBinder = (UserBinder) entity;
            memberInfo = new Room();
            memberInfo.setBoardId(userBinder.getBoardId());
            if (userBinder.isRelation()) {
                member = userRepo.getUserRelation(userBinder);
            }
        }
    }

    private void sendInvite(String email, String phoneNumber) {
        pendingRequest.resendInvitation(member, !StringUtil.isEmpty(email),
                !StringUtil.isEmpty(phoneNumber), false, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String msg) {
                        if (view != null) {
                            view.finishWithResult(true);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.showError(errorCode);
                        }
                    }
                });
    }

    private void inviteNewUser(String email, String phoneNumber) {
        // Only after the invite succeeds does it resend with the same values, so a new invitee is
        // first added and then messaged.
        AppContext.getInstance().getServiceLocator().inviteUser(member, email, true, phoneNumber, true, new ResultCallback<Void>() {
            @Override
            public void onError3(int i, String s) {
                if (view != null) {
                    view.showError(i);
                }
            }

            @Override
            public void onSuccess(Void v) {
                sendInvite(email, phoneNumber);
            }
        });
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public boolean isSmsEnabled() {
        // Settings are read on each call, so the result tracks the current service settings.
        return AppContext.getInstance().getServiceLocator().getSettings().isSmsEnabled();
    }

    @Override
    public boolean isEmailEnabled() {
        return AppContext.getInstance().getServiceLocator().getSettings().isEmailEnabled();
    }
}
