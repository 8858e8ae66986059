package com.belrazo.mepsdk.impl;

import android.content.Context;
import android.os.Bundle;

import app.chat.ChatHandle;
import impl.ChatImpl;

/**
 * The host app's hooks into the SDK's screens. A hook left unset (the default) lets the SDK do
 * the work itself: start the meet, or open its own scheduler.
 */
public class MEPClientDelegateImpl {
    /** Starts a meet in a chat instead of the SDK. */
    public interface MeetingListener {
        void start(ChatHandle chat, Bundle options);
    }

    /** Schedules a meet for a chat instead of the SDK. */
    public interface ChatSelectListener {
        void launch(Context context, ChatHandle chat);
    }

    /** The host's say on what may be done in a chat (e.g. managing its encryption); null allows all. */
    public interface ChatPolicy {
        boolean isAllowed(ChatImpl chat);
    }

    private ChatPolicy chatPolicy;

    public ChatPolicy getChatPolicy() {
        return chatPolicy;
    }

    public void setChatPolicy(ChatPolicy policy) {
        chatPolicy = policy;
    }

    private MeetingListener meetingListener;
    private ChatSelectListener chatSelectListener;

    public MeetingListener getMeetingListener() {
        return meetingListener;
    }

    public void setMeetingListener(MeetingListener listener) {
        meetingListener = listener;
    }

    public ChatSelectListener getChatSelectListener() {
        return chatSelectListener;
    }

    public void setChatSelectListener(ChatSelectListener listener) {
        chatSelectListener = listener;
    }
}
