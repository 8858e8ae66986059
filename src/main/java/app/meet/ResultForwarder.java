/*
 * Captures a fixed set of arguments for RelationRequestRunner.run and passes them, together with
 * the string value, when onResult fires. Every field is public and final and set once in the
 * constructor. The position and progress arguments are stored as retryCount and timeout.
 */
package app.meet;

import app.model.Attachment;

import app.listener.StringListener;

import app.access.AccessLevel;

public final class ResultForwarder implements StringListener {
    public final RelationRequestRunner owner;
    public final AccessLevel request;
    public final Attachment info;
    public final String meetId;
    public final String token;
    public final int retryCount;
    public final int timeout;
    public final String reason;
    public final boolean enabled;
    public final int priority;
    public final ResultCallback callback;

    public ResultForwarder(RelationRequestRunner owner, AccessLevel request, Attachment info, String meetId, String token, int position, int progress, String reason, boolean enabled, int priority, ResultCallback callback) {
        this.owner = owner;
        this.request = request;
        this.info = info;
        this.meetId = meetId;
        this.token = token;
        retryCount = position;
        timeout = progress;
        this.reason = reason;
        this.enabled = enabled;
        this.priority = priority;
        this.callback = callback;
    }

    @Override
    public final void onResult(String value) {
        // The stored fields are passed in constructor order, with the received value last.
        RelationRequestRunner.run(owner, request, info, meetId, token, retryCount, timeout, reason, enabled, priority, callback, value);
    }
}
