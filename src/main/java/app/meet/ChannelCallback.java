/*
 * Captures the arguments of a channel call, including a start time, deadline, message and
 * parameter map, and replays them when a string result arrives. onResult hands all thirteen stored
 * values plus the result to the static WhiteboardRequest.handleChannelResult, so one instance
 * stands for one pending call.
 */
package app.meet;

import app.model.Attachment;

import app.listener.StringListener;

import app.access.AccessLevel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class ChannelCallback implements StringListener {

    public final WhiteboardRequest runner;
    public final AccessLevel accessLevel;
    public final String name;
    public final Attachment role;
    public final String email;
    public final String phone;
    public final long startTime;
    public final long deadline;
    public final String message;
    /**
     * The raw Map is kept by reference, so changes the caller makes after construction are still
     * visible when onResult runs.
     */
    public final Map params;
    public final boolean notify;
    public final ResultCallback callback;
    public final AtomicReference pending;

    public ChannelCallback(final WhiteboardRequest runner, final AccessLevel accessLevel, final String name, final Attachment role, final String email, final String phone, final long startTime, final long deadline, final String message, final Map params, final boolean notify, final ResultCallback callback, final AtomicReference pending) {
        this.runner = runner;
        this.accessLevel = accessLevel;
        this.name = name;
        this.role = role;
        this.email = email;
        this.phone = phone;
        this.startTime = startTime;
        this.deadline = deadline;
        this.message = message;
        this.params = params;
        this.notify = notify;
        this.callback = callback;
        this.pending = pending;
    }

    @Override
    public final void onResult(String parts_) {
        // The order must match handleChannelResult's parameter list exactly. startTime and
        // deadline are adjacent longs, so swapping them here would still compile but pass the
        // wrong values.
        WhiteboardRequest.handleChannelResult(this.runner, this.accessLevel, this.name, this.role, this.email, this.phone, this.startTime, this.deadline, this.message, this.params, this.notify, this.callback, this.pending, parts_);
    }
}
