/*
 * The same bridge as SyncCallback, but for WhiteboardRequest.onSyncResultWithRef. It captures the
 * arguments, here with a name and a shared AtomicReference but no pageSize, and forwards them plus
 * the string that invoke receives. Fields are public, final and set once.
 */
package app.meet;

import app.access.AccessLevel;
import app.listener.StringListener;
import app.model.Attachment;

import java.util.concurrent.atomic.AtomicReference;

public final class SyncCallbackWithRef implements StringListener {
    public final String name;
    public final AccessLevel session;
    /**
     * A raw AtomicReference passed to onSyncResultWithRef by reference, so that method and any
     * other holder see the same object.
     */
    public final AtomicReference resultRef;
    public final Attachment entityRef;
    public final String keyword;
    public final ResultCallback listener;
    public final String channelId;
    public final long endTime;
    public final String type;
    public final long startTime;
    public final String groupId;
    public final boolean flag;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void invoke(String str) {
        // Unlike in SyncCallback, groupId comes before entityRef here. The order otherwise matches
        // this constructor, with the received string last after resultRef.
        WhiteboardRequest.onSyncResultWithRef(this.service, this.session, this.groupId, this.entityRef, this.channelId, this.name, this.startTime,
                this.endTime, this.type, this.keyword, this.flag, this.listener, this.resultRef, str);
    }

    public final WhiteboardRequest service;

    /**
     * Assigns every parameter to its same-named field.
     */
    public SyncCallbackWithRef(WhiteboardRequest whiteboardService,
                            AccessLevel whiteboardSession,
                            String groupId,
                            Attachment item,
                            String channelId,
                            String name,
                            long startTime,
                            long endTime,
                            String type,
                            String keyword,
                            boolean flag,
                            ResultCallback listener,
                            AtomicReference resultRef) {
        this.service = whiteboardService;
        this.session = whiteboardSession;
        this.groupId = groupId;
        this.entityRef = item;
        this.channelId = channelId;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
        this.keyword = keyword;
        this.flag = flag;
        this.listener = listener;
        this.resultRef = resultRef;
    }
}
