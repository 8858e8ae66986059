/*
 * Holds the arguments of one whiteboard call and, when a string result arrives through
 * StringListener, passes them with that result to the static WhiteboardRequest.handleBoardResult.
 * Every field is final and set once by the constructor.
 */
package app.meet;

import app.model.Attachment;

import app.listener.StringListener;

import app.access.AccessLevel;

import java.util.concurrent.atomic.AtomicReference;

public final class BoardCallback implements StringListener {

    public final WhiteboardRequest runner;
    public final AccessLevel accessLevel;
    public final String name;
    public final Attachment role;
    public final String email;
    public final String phone;
    public final boolean notify;
    public final ResultCallback callback;
    public final AtomicReference pending;

    public BoardCallback(final WhiteboardRequest runner, final AccessLevel accessLevel, final String name, final Attachment role, final String email, final String phone, final boolean notify, final ResultCallback callback, final AtomicReference pending) {
        this.runner = runner;
        this.accessLevel = accessLevel;
        this.name = name;
        this.role = role;
        this.email = email;
        this.phone = phone;
        this.notify = notify;
        this.callback = callback;
        this.pending = pending;
    }

    @Override
    public final void onResult(String parts_) {
        // Argument order must match handleBoardResult's parameters, with the received string last.
        // pending is the caller's own AtomicReference, not a copy, so the caller sees anything the
        // handler stores in it.
        WhiteboardRequest.handleBoardResult(this.runner, this.accessLevel, this.name, this.role, this.email, this.phone, this.notify, this.callback, this.pending, parts_);
    }
}
