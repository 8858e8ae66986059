package app.conversation;

import com.belrazo.util.Log;

import app.core.AppContext;
import app.core.ClientFactory;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.model.UserRelation;
import app.text.StringUtil;

/**
 * Invites the client of a relation that has no conversation yet (InviteUserFragment's relation
 * case): a stored contact is invited again as is; a typed email or phone number first becomes the
 * relation's contact, then the invitation goes to it.
 */
public class RelationInvitePresenter implements InviteInputContract {
    private static final String TAG = "RelationInvitePresenter";

    private InviteEditView view;
    private UserRelation member;
    private RelationInteractorImpl relations;

    @Override
    public void init(Object entity) {
        relations = new RelationInteractorImpl();
        relations.setup(ClientFactory.getClient(), null);
        member = entity instanceof UserRelation ? (UserRelation) entity : null;
    }

    @Override
    public void attachView(InviteEditView inviteEditView) {
        this.view = inviteEditView;
        // The relation is all there is to show: no conversation to load first.
        if (view != null) {
            view.showMemberInfo(null, member);
        }
    }

    @Override
    public void submitInvite(boolean isEmail, String email, String phoneNumber) {
        if (!isEmail) {
            sendInvite(email, phoneNumber);
            return;
        }
        AppContext.getInstance().getServiceLocator().inviteUser(member, email, !StringUtil.isEmpty(email),
                phoneNumber, !StringUtil.isEmpty(phoneNumber), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        sendInvite(email, phoneNumber);
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.w(TAG, "updating the contact failed: {} {}", errorCode, message);
                        if (view != null) {
                            view.showError(errorCode);
                        }
                    }
                });
    }

    private void sendInvite(String email, String phoneNumber) {
        relations.resendInvitation(member, !StringUtil.isEmpty(email), !StringUtil.isEmpty(phoneNumber), true,
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String msg) {
                        if (view != null) {
                            view.finishWithResult(true);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        if (view != null) {
                            view.showError(errorCode);
                        }
                    }
                });
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void release() {
        if (relations != null) {
            relations.disconnect();
            relations = null;
        }
    }

    @Override
    public boolean isSmsEnabled() {
        return AppContext.getInstance().getServiceLocator().getSettings().isSmsEnabled();
    }

    @Override
    public boolean isEmailEnabled() {
        return AppContext.getInstance().getServiceLocator().getSettings().isEmailEnabled();
    }
}
