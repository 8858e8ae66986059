package app.core;

import core.CoBrowseTabListener;

/** Broadcast actions the meet screens send within the app. */
public class Actions {
    /** The user asked to invite people to the meet (the default invite flow listens). */
    public static final String INVITE = "com.talmelor.summitven.action.MEET_INVITE";
    /** The user's meet ended. */
    public static final String MEET_ENDED = "com.talmelor.summitven.action.MEET_ENDED";
    /** An embedded conversation's screen was left (the host app listens). */
    public static final String ACTION_EXIT = "com.talmelor.summitven.action.EXIT";

    /** Broadcast while a voice clip is recorded (extra "key_voice_message_record"). */
    public static final String ACTION_VOICE_RECORD = CoBrowseTabListener.ACTION_VOICE_RECORD;
    /** Broadcast asking for a conversation to be opened (extra "UserBinderVO"). */
    public static final String ACTION_OPEN_BINDER = CoBrowseTabListener.ACTION_OPEN_BINDER;
}
