/*
 * Keeps every argument of one activity query in final fields that the constructor sets once. When
 * the string result later arrives through run, it is forwarded with those same values to the
 * static RequestConfig.onActivityQueryResult.
 */
package app.meet;

import app.flow2.TextMessagePayload;
import app.model.Comment;
import app.listener.StringListener;
import app.access.AccessLevel;

import java.util.List;

public final class ActivityQueryCallback implements StringListener {
   public final Comment activityType;
   public final String boardId;
   public final TextMessagePayload attachments;
   public final ResultCallback callback;
   public final String userId;
   public final int limit;
   public final int offset;
   public final List members;
   public final RequestConfig owner;
   public final AccessLevel params;

   public ActivityQueryCallback(RequestConfig owner, AccessLevel params, Comment activityType, int offset, int limit, String boardId, String userId, List members, TextMessagePayload attachments, ResultCallback callback) {
      this.owner = owner;
      this.params = params;
      this.activityType = activityType;
      this.offset = offset;
      this.limit = limit;
      this.boardId = boardId;
      this.userId = userId;
      this.members = members;
      this.attachments = attachments;
      this.callback = callback;
   }

   @Override
   public final void run(String result) {
      // Arguments follow the constructor's order, not the field order. offset and limit are both
      // int, and boardId and userId are both String, so a swapped pair here still compiles.
      RequestConfig.onActivityQueryResult(this.owner, this.params, this.activityType, this.offset, this.limit, this.boardId, this.userId, this.members, this.attachments, this.callback, result);
   }
}
