package service;

import java.util.ArrayList;
import java.util.List;

import app.meet.OrgMemberManager;
import app.meet.ResultCallback;
import app.model.BinderUpdate;
import app.model.User;

/** Fetches the org profiles of users and keeps them on the users. */
public class UserProfileManager {

    public void fetchProfiles(List<User> users, ResultCallback<Void> callback) {
        List<String> ids = new ArrayList<>();
        for (User user : users) ids.add(user.getUserId());
        new OrgMemberManager().fetchUsers(ids, new ResultCallback<List<BinderUpdate>>() {
            @Override
            public void onSuccess(List<BinderUpdate> fetched) {
                for (BinderUpdate update : fetched) {
                    for (User user : users) {
                        if (update.getUserId().equals(user.getUserId())) user.setProfile(update.getUserProfile());
                    }
                }
                callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }
}
