/*
 * Holds the arguments of a file copy until a string arrives. The constructor stores them unchanged
 * in public final fields, and send hands all of them to BinderFileManager.copyFileWithInfo with
 * the received string appended last.
 */
package app.meet;

import app.model.Attachment;
import app.listener.StringListener;
import app.access.AccessLevel;

import java.util.List;

public final class PendingAction implements StringListener {

    public final Attachment target;
    public final List history;
    public final List tags;
    public final int maxSize;
    public final List participants;
    public final String label;
    public final BinderFileManager parent;
    public final boolean isPinned;
    public final AccessLevel identity;
    public final boolean isArchived;
    public final ResultCallback callback;

    /**
     * Parameters follow the order copyFileWithInfo takes them, minus the trailing string that send
     * supplies.
     */
    public PendingAction(BinderFileManager parent, AccessLevel identity, List participants, int maxSize, List tags, String label, Attachment target, List history, boolean isPinned, boolean isArchived, ResultCallback callback) {
        this.parent = parent;
        this.identity = identity;
        this.participants = participants;
        this.maxSize = maxSize;
        this.tags = tags;
        this.label = label;
        this.target = target;
        this.history = history;
        this.isPinned = isPinned;
        this.isArchived = isArchived;
        this.callback = callback;
    }

    @Override
    public final void send(String pref) {
        // Each call forwards the same stored values; only pref changes from one call to the next.
        BinderFileManager.copyFileWithInfo(this.parent, this.identity, this.participants, this.maxSize, this.tags, this.label, this.target, this.history, this.isPinned, this.isArchived, this.callback, pref);
    }
}
