package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.config.StringRes;
import app.model.BinderMember;

/**
 * The "relation pending" banner of a conversation: names the peer whose invitation is still
 * pending, and hands a tap to the callback (resend when an invitation went out, send otherwise).
 * onInvitationResult records the answer of the last send (200 = sent); refresh redraws the banner.
 */
public class InvitationController {

    public interface Callback {
        void onInviteClick(View v);

        void onSendInvitationClick(View v);
    }

    private Activity activity;
    private ChatViewModel chatViewModel;
    private View pendingView;
    private BinderMember peer;
    private Callback callback;
    /** 0 = nothing sent yet (or reset), 200 = sent, anything else = the send failed */
    private int lastResult;
    private boolean sent;

    public void bind(Activity activity, ChatViewModel chatViewModel, View pendingView, BinderMember peer,
                     Callback callback) {
        this.activity = activity;
        this.chatViewModel = chatViewModel;
        this.pendingView = pendingView;
        this.peer = peer;
        this.callback = callback;
        pendingView.setOnClickListener(v -> {
            if (this.callback == null) {
                return;
            }
            if (sent) {
                this.callback.onInviteClick(v);
            } else {
                this.callback.onSendInvitationClick(v);
            }
        });
        refresh();
    }

    public void onInvitationResult(int code) {
        lastResult = code;
        if (code == 200) {
            sent = true;
        }
    }

    /** Forgets the last result, before a new send. */
    public void reset() {
        lastResult = 0;
    }

    public void refresh() {
        if (!(pendingView instanceof TextView) || activity == null) {
            return;
        }
        TextView text = (TextView) pendingView;
        if (lastResult != 0 && lastResult != 200) {
            text.setText(StringRes.invitation_send_failed);
        } else if (lastResult == 200) {
            text.setText(StringRes.invitation_sent);
        } else {
            String name = peer == null ? "" : peer.getName();
            text.setText(activity.getString(StringRes.invitation_pending_for, name));
        }
    }
}
