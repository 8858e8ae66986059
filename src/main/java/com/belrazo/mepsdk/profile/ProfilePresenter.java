/*
 * Supplies the profile fragment with the session's account and its presence. initialize subscribes
 * to session updates. attachView stores the view and renders the account once, and when presence
 * is enabled it also requests the current presence and subscribes to presence changes. clearView
 * drops the view, and detachView removes both subscriptions. Every render goes through the one
 * detailView reference, which each callback checks for null.
 */
package com.belrazo.mepsdk.profile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.Account2;

import app.config.FeatureConfig;
import app.config.FeatureFlags2;

import app.meet.PresenceApi.PresenceStatus;
import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;

import clientgroup.ProfileDetailView;
import clientgroup.ProfileDetailPresenter;

import app.core.AppContext;
import app.meet.PresenceManager;

import feature.FeatureManager;

final class ProfilePresenter implements ProfileDetailPresenter {
    /**
     * Source of the account that every render here takes through getConfig.
     */
    private final SessionController settingsManager = SessionManager.getInstance();
    private final SessionController.SessionListener settingsListener =
            new SessionController.SessionListener() {
                @Override
                public void onUpdate() {
                    if (detailView != null) {
                        detailView.showProfile(settingsManager.getConfig());
                    }
                }
            };
    private final PresenceManager profileManager;
    /**
     * Presence pushes render with the session's current account, while the initial request result
     * uses the account captured in attachView.
     */
    private final PresenceManager.PresenceListener profileListener =
            new PresenceManager.PresenceListener() {
                @Override
                public void onPresenceChanged(@Nullable PresenceStatus status) {
                    if (detailView != null) {
                        detailView.showPresence(status, settingsManager.getConfig());
                    }
                }
            };

    private ProfileDetailView detailView;

    public ProfilePresenter() {
        profileManager = AppContext.getInstance().getPresenceManager();
    }

    @Override
    public void attachView(@NonNull ProfileDetailView view) {
        detailView = view;
        Account2 account = settingsManager.getConfig();
        if (detailView != null) {
            detailView.showProfile(account);
        }
        // Presence is fetched and subscribed only when the feature is on. Otherwise showPresence
        // is never called from here, and the fragment keeps its initial visibility.
        if (FeatureConfig.isUserPresenceEnabled()) {
            profileManager.requestPresence(
                    account,
                    new ResultCallback<PresenceStatus>() {
                        @Override
                        public void onSuccess(@Nullable PresenceStatus status) {
                            if (detailView != null) {
                                detailView.showPresence(status, account);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {}
                    });
            profileManager.addPresenceListener(profileListener);
        }
    }

    @Override
    public void detachView() {
        settingsManager.removeListener(settingsListener);
        // Runs whether or not attachView added the presence listener.
        profileManager.removePresenceListener(profileListener);
    }

    @Override
    public boolean isNotifySettingAvailable() {
        return AppContext.getInstance().getServerSettings().isNotifySettingSupported()
                && FeatureManager.getInstance().isEnabled(FeatureFlags2.NOTIFY_SETTING);
    }

    @Override
    public void clearView() {
        detailView = null;
    }

    @Override
    public void initialize(@Nullable Void input) {
        settingsManager.addListener(settingsListener);
    }
}
