package app.meet;

import app.model.BinderUpdate;

/** Looks up, for a group join link, the membership its invite token grants. */
public interface OrgMemberInteractor {
    void createUser(String appId, String token, ResultCallback<BinderUpdate> callback);
}
