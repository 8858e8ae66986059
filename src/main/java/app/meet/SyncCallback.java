/*
 * Holds the arguments for one whiteboard sync call. Once a string arrives through
 * StringListener.invoke, it forwards them with that string to the static
 * WhiteboardRequest.onSyncResult. All fields are public and final, set once in the constructor.
 */
package app.meet;

import app.access.AccessLevel;
import app.listener.StringListener;
import app.model.Attachment;

public final class SyncCallback implements StringListener {
    public final String type;
    public final long startTime;
    /**
     * A raw ResultCallback, so its payload type is not checked here.
     */
    public final ResultCallback listener;
    public final String groupId;
    public final boolean flag;
    public final String channelId;
    public final AccessLevel session;
    public final Attachment entityRef;
    public final String keyword;
    public final long pageSize;
    public final long endTime;

    /**
     * Stores each argument in the matching field. service, declared below, is still assigned here,
     * as any final field must be in the constructor.
     */
    public SyncCallback(WhiteboardRequest whiteboardService,
                 AccessLevel whiteboardSession,
                 Attachment item,
                 String groupId,
                 String channelId,
                 long startTime,
                 long endTime,
                 String type,
                 String keyword,
                 long pageSize,
                 boolean flag,
                 ResultCallback listener) {
        this.service = whiteboardService;
        this.session = whiteboardSession;
        this.entityRef = item;
        this.groupId = groupId;
        this.channelId = channelId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
        this.keyword = keyword;
        this.pageSize = pageSize;
        this.flag = flag;
        this.listener = listener;
    }

    public final WhiteboardRequest service;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void invoke(String str) {
        // Passes the fields in the constructor's own order, with the received string last.
        WhiteboardRequest.onSyncResult(this.service,
                              this.session,
                              this.entityRef,
                              this.groupId,
                              this.channelId,
                              this.startTime,
                              this.endTime,
                              this.type,
                              this.keyword,
                              this.pageSize,
                              this.flag,
                              this.listener,
                              str);
    }
}
