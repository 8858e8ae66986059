/*
 * Resends an invite for a UserRelation, or in edit mode first checks a new email or phone number
 * against existing users before updating the relation's contact and resending. init must run
 * first, since it creates the RelationInteractorImpl that sendInvite uses and stores the relation.
 * attachView shows the relation at once; detachView clears the view so callbacks that arrive later
 * are dropped. Lookups, contact updates and resends all report through ResultCallback, and their
 * results reach the view as an existing match, an error code or a successful finish.
 */
package app.conversation;

import com.belrazo.util.Log;

import app.core.ClientFactory;
import app.meet.OrgMemberManager;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;

import app.model.BinderUpdate;
import app.model.UserRelation;
import app.meet.SessionManager;

import app.text.StringUtil;

/**
 * Presenter for resending a relation invite.
 */
public class ResendInvitePresenter implements InviteInputContract {
    /**
     * Set only when init receives a UserRelation; it otherwise stays null.
     */
    private UserRelation binder;
    private InviteEditView view;
    /**
     * Created in init and cleaned up in release.
     */
    private RelationInteractorImpl inviteService;

    /**
     * Outside edit mode the current contact is resent as given; in edit mode the new contact is
     * checked first.
     */
    @Override
    public void submitInvite( boolean isEditMode, String email, String phoneNumber) {
        if (!isEditMode) {
            sendInvite(email, phoneNumber);
        } else {
            checkContact(isEditMode, email, phoneNumber);
        }
    }

    /**
     * A non-empty email wins; otherwise the phone number is checked, even if it is empty.
     */
    public void checkContact( boolean isEditMode, String email, String phoneNumber) {
        if (!StringUtil.isEmpty(email)) {
            checkEmail3(email);
        } else {
            checkPhoneNumber3(phoneNumber);
        }
    }

    // Checks whether the email belongs to an existing member, otherwise invites it
    public void checkEmail3(final String email) {
        // A found user goes to showEmailExists and nothing is sent; a null result or a lookup
        // error invites the email with an empty phone. A null email does nothing and reports
        // nothing.
        Log.d("ResendInvitePresenterForRelation", "checkEmail(), email={}", email);

        if (null != email) {
            OrgMemberManager orgMemberManager = new OrgMemberManager();
            orgMemberManager.lookupUser(email, new ResultCallback<BinderUpdate>() {
                @Override
                public void onSuccess(BinderUpdate bizGroupMember) {
                    Log.i("ResendInvitePresenterForRelation", "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (null != bizGroupMember) {
                        if (null != view) {
                            view.showEmailExists(bizGroupMember);
                        }
                    } else {
                        inviteNewMember(email, "");
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.d("ResendInvitePresenterForRelation", "checkEmail() onError, errorCode={}, message={}", errorCode, message);
                    inviteNewMember(email, "");
                }
            });
        }
    }

    // Checks whether the phone number belongs to an existing member, otherwise invites it
    public void checkPhoneNumber3(final String phoneNumber) {
        // Mirrors checkEmail3 through fetchUser: a match shows showPhoneExists, and no match or an
        // error invites the phone with an empty email.
        Log.d("ResendInvitePresenterForRelation", "checkPhoneNumber(), phoneNumber={}", phoneNumber);

        if (null != phoneNumber) {
            OrgMemberManager orgMemberManager = new OrgMemberManager();
            orgMemberManager.fetchUser(phoneNumber, new ResultCallback<BinderUpdate>() {
                @Override
                public void onSuccess(BinderUpdate bizGroupMember) {
                    Log.i("ResendInvitePresenterForRelation", "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);

                    if (null != bizGroupMember) {
                        if (null != view) {
                            view.showPhoneExists(bizGroupMember);
                        }
                    } else {
                        inviteNewMember("", phoneNumber);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.d("ResendInvitePresenterForRelation", "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, message);

                    inviteNewMember("", phoneNumber);
                }
            });
        }
    }

    @Override
    public void attachView(InviteEditView inviteEditView) {
        this.view = inviteEditView;
        // Shows the relation straight away, so init should run before this or a null relation is
        // shown.
        this.view.showMemberInfo(null, binder);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void release() {
        if ( inviteService != null) {
            inviteService.cleanup();
        }
    }

    @Override
    public void init(Object data) {
        // The interactor is created even when data is not a UserRelation.
        inviteService = new RelationInteractorImpl();
        inviteService.init(ClientFactory.getInstance(), null);
        if (data instanceof UserRelation) {
            binder = (UserRelation) data;
        }
    }

    @Override
    public boolean isSmsEnabled() {
        return SessionManager.getInstance().getUserSession().getCurrentUser().isSmsInviteEnabled();
    }

    @Override
    public boolean isEmailEnabled() {
        return SessionManager.getInstance().getUserSession().getCurrentUser().isEmailInviteEnabled();
    }

    // Resends the invitation over email and/or phone
    private void sendInvite(final String email, final String phone) {
        // The channels to resend follow the arguments: a non-empty email with an empty phone sets
        // resendEmail true and resendPhone false.
        boolean resendEmail = !StringUtil.isEmpty(email);
        boolean resendPhone = !StringUtil.isEmpty(phone);
        inviteService.resendInvitation(binder, resendEmail, resendPhone, true, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (null != view) {
                    view.finishWithResult(true);
                }
            }

            @Override
            public void onError3(int i, String s) {
                if (null != view) {
                    view.showError(i);
                }
            }
        });
    }

    private void inviteNewMember(final String email, final String phone) {
        // Updates the relation's contact, then resends through sendInvite with the same values.
        // The empty field from the caller keeps that channel off: from checkPhoneNumber3 the email
        // is empty, so only the phone is resent.
        SessionManager.getInstance().getUserSession().updateRelationContact(binder, email, true, phone, true, new ResultCallback<Void>() {

            @Override
            public void onError3(int errorCode, String reason) {
                if (null != view) {
                    view.showError(errorCode);
                }
            }

            @Override
            public void onSuccess(Void data) {
                sendInvite(email, phone);
            }
        });
    }
}
