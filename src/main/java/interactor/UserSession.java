package interactor;

import app.meet.SessionManager;
import app.model.BinderMember;

/** The signed-in user's session, as the member screens and flows see it. */
public final class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    /** The member record of whoever is signed in now. */
    public BinderMember getCurrentUser() {
        return SessionManager.getInstance().getCurrentUser();
    }

    /** Points the relation's invitation at a new email and/or phone number. */
    public void updateRelationContact(app.model.UserRelation relation, String email, boolean updateEmail,
                                      String phoneNumber, boolean updatePhone, app.meet.ResultCallback<Void> callback) {
        app.protocol.ApiRequest req = new app.protocol.ApiRequest("UPDATE_RELATION");
        req.addParam("relation_id", relation.getId());
        if (updateEmail && email != null && !email.isEmpty()) req.addParam("email", email);
        if (updatePhone && phoneNumber != null && !phoneNumber.isEmpty()) req.addParam("phone_number", phoneNumber);
        app.core.ClientFactory.getClient().sendRequest(req, (response, reqId) -> {
            if (response.isSuccess()) callback.onSuccess(null);
            else callback.onError3(response.getErrorCode(), response.getErrorMessage());
        });
    }
}
