package com.belrazo.mepsdk.account;

import android.media.MediaPlayer;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.callback.CompletionListener;
import app.config.RawRes;
import app.model.Account;
import call.IncomingCallActivity;
import call.RingPresenter;
import meet.AccountFinder;
import model.MeetBinderObject;

/**
 * Rings for a meet that came in for one of the accounts of this device, and joins it once
 * accepted. Ringing starts when the ringer screen attaches and stops when muted or detached.
 */
class MeetCallHandler implements RingPresenter {
    private static final String TAG = "MeetCallHandler";

    private final String accountId;
    private final MeetBinderObject meet;
    private IncomingCallActivity view;
    private MediaPlayer ringPlayer;
    private boolean muted;

    MeetCallHandler(String accountId, MeetBinderObject meet) {
        this.accountId = accountId;
        this.meet = meet;
    }

    @Override
    public void start(Object args) {
        muted = false;
    }

    @Override
    public void attach(IncomingCallActivity view) {
        this.view = view;
        if (ringPlayer == null) {
            ringPlayer = MediaPlayer.create(view, RawRes.ringtone);
            if (ringPlayer != null) {
                ringPlayer.setLooping(true);
            }
        }
        setMuted(muted);
    }

    @Override
    public void detach() {
        view = null;
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (ringPlayer == null) {
            return;
        }
        if (muted && ringPlayer.isPlaying()) {
            ringPlayer.pause();
        } else if (!muted && !ringPlayer.isPlaying()) {
            ringPlayer.start();
        }
    }

    /** "mute" silences the ringer, "decline" closes it; other menu ids are not ringer actions. */
    @Override
    public void showAlert(String menuId, boolean desktopMode) {
        Log.d(TAG, "showAlert: menuId={}, desktopMode={}, meet={}", menuId, desktopMode, meet != null ? meet.getMeetId() : null);
        if ("mute".equals(menuId)) {
            setMuted(true);
        } else if ("decline".equals(menuId) && view != null) {
            view.dismiss();
        }
    }

    /**
     * Joins the meet for the account that was rung; it must be the signed-in account (switch
     * first otherwise).
     */
    static void joinMeet(String accountId, String meetId, CompletionListener<Void> listener) {
        Account account = new AccountFinder().findAccount(accountId);
        Account current = AccountManager.getInstance().getCurrentAccount();
        if (account != null && current != null && account != current) {
            listener.onError(409, "the meet rings for another account");
            return;
        }
        LiveMeetManager.getInstance().joinMeet(meetId, new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String sessionKey) {
                listener.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }
}
