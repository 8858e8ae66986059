/*
 * Second step of handleLink. When the group lookup by host succeeds, it asks OrgMemberManager
 * about membership for the same host and token, passing the found group on to
 * MemberLookupCallback. A failed group lookup hides progress and reports the link as failed.
 */
package app.links;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.Group2;

import app.meet.OrgMemberManager;
import app.meet.ResultCallback;

class HostLookupCallback implements ResultCallback<Group2> {
    @NonNull
    final String host;
    @Nullable
    final String token;

    @NonNull
    final GroupJoinHandler handler;

    HostLookupCallback(@NonNull GroupJoinHandler handler, @NonNull String host, @Nullable String token) {
        this.handler = handler;
        this.host = host;
        this.token = token;
    }

    @Override
    public void onSuccess(Group2 g) {
        OrgMemberManager mm = new OrgMemberManager();
        // Progress stays shown until MemberLookupCallback answers.
        mm.createUser(host, token, new MemberLookupCallback(this, g));
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        handler.view.hideProgress();
        handler.view.onLinkFailed();
    }
}
