/*
 * Final step of handleLink: hides progress and turns the membership lookup into a single view
 * outcome. A returned BinderUpdate leads to onJoinBinder unless it is marked unsupported. No
 * update, or an error, leads to signUpOrJoin, except for remove-invite links: those get
 * onSignUpRequired when there is no update and onLinkUnsupported on error.
 */
package app.links;

import androidx.annotation.NonNull;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import cf.FeatureUtils;

import app.model.BinderUpdate;
import app.model.Group2;

import app.meet.ResultCallback;

import app.config.AppServices;

class MemberLookupCallback implements ResultCallback<BinderUpdate> {
    @NonNull
    final HostLookupCallback hostCallback;
    @NonNull
    final Group2 group;

    MemberLookupCallback(@NonNull HostLookupCallback hostCallback, @NonNull Group2 group) {
        this.hostCallback = hostCallback;
        this.group = group;
    }

    @Override
    public void onSuccess(BinderUpdate binderUpdate) {

        hostCallback.handler.view.hideProgress();
        if (binderUpdate == null) {
            if (GroupJoinHandler.isRemoveInviteUri(hostCallback.handler.uri)) {
                // The group and token are kept so that sign-up can continue the same invite.
                hostCallback.handler.view.onSignUpRequired(hostCallback.host, group, hostCallback.token);
            } else {
                signUpOrJoin();
            }
        } else if (binderUpdate.isUnsupported()) {
            Log.d(GroupJoinHandler.TAG, "handleLink failed, client link/QR code is NOT supported!");
            hostCallback.handler.view.onLinkUnsupported();
        } else {
            hostCallback.handler.view.onJoinBinder(hostCallback.host, hostCallback.token, binderUpdate);
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.i(GroupJoinHandler.TAG, "handleLink failed, retrieve group member error[code={}, msg={}]", errorCode, errorMessage);


        if (GroupJoinHandler.isRemoveInviteUri(hostCallback.handler.uri)) {
            hostCallback.handler.view.hideProgress();
            hostCallback.handler.view.onLinkUnsupported();
        } else {
            hostCallback.handler.view.hideProgress();
            signUpOrJoin();
        }
    }


    private void signUpOrJoin() {

        final boolean selfSignupDisabled = !group.isClientSelfSignupEnabled();
        // Shows the join prompt when a client build already has an account for the link's host,
        // when a non-client build allows sign-up, or when the group has self sign-up turned off.
        // Otherwise it opens the join flow with no token and no update.
        if ((FeatureUtils.isClientBuild() && AccountManager.getInstance().getAccountByHost(hostCallback.handler.uri.getHost()) != null) ||
                (!FeatureUtils.isClientBuild() && AppServices.isSignUpAllowed()) || selfSignupDisabled) {
            hostCallback.handler.view.onJoinRequired();
        } else {
            hostCallback.handler.view.onJoinBinder(hostCallback.host, null, null);
        }
    }
}
