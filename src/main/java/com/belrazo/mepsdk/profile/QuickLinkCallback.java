/*
 * Receives the token from a JWT fetch for a quick link and opens that link with it. If the org
 * enables browser-open JWT, the token goes into the URL and the link opens through
 * ActivityNavigator; otherwise it is passed to the in-app QuickLinkBrowser screen as a "jwt"
 * intent extra.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;

import app.core.AppContext;

import app.callback.CompletionListener;

import flows.ActionsState;

class QuickLinkCallback implements CompletionListener<String> {
    final UserProfileFragment fragment;
    final ActionsState state;

    QuickLinkCallback(UserProfileFragment f, ActionsState s) {
        this.fragment = f;
        this.state = s;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }

    @Override
    public void onSuccess(String result) {
        if (AppContext.getInstance().getSession().getOrg().isBrowserOpenJwtEnabled()) {
            // buildUpon keeps the existing path and query, so the token is added after any current
            // parameters, e.g. ".../p?a=1" becomes ".../p?a=1&jwt=<token>", with the value encoded
            // by Uri.Builder.
            Uri.Builder uriBuilder = Uri.parse(state.getUrl()).buildUpon();
            uriBuilder.appendQueryParameter("jwt", result);
            ActivityNavigator.openUrl(fragment.requireContext(), uriBuilder.build());
        } else {
            Intent intent = QuickLinkBrowser.createIntent(fragment.requireActivity(), state);
            intent.putExtra("jwt", result);
            fragment.startActivity(intent);
        }
    }
}
