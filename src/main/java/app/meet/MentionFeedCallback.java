/*
 * Carries the full argument set of one mention feed request in final fields that the constructor
 * sets once. run hands the arriving string result, together with those values, to the static
 * RequestConfig.onMentionFeedResult.
 */
package app.meet;

import app.flow2.TextMessagePayload;
import app.listener.StringListener;
import app.access.AccessLevel;

import java.util.List;

public final class MentionFeedCallback implements StringListener {
   public final int flags;
   public final long timestamp;
   public final String token;
   public final ResultCallback callback;
   public final TextMessagePayload attachments;
   public final int type;
   public final String boardId;
   public final List members;
   public final RequestConfig owner;
   public final AccessLevel params;
   public final String userId;

   public MentionFeedCallback(RequestConfig owner, AccessLevel params, int type, int flags, String boardId, String userId, String token, long timestamp, List members, TextMessagePayload attachments, ResultCallback callback) {
      this.owner = owner;
      this.params = params;
      this.type = type;
      this.flags = flags;
      this.boardId = boardId;
      this.userId = userId;
      this.token = token;
      this.timestamp = timestamp;
      this.members = members;
      this.attachments = attachments;
      this.callback = callback;
   }

   @Override
   public final void run(String result) {
      // type and flags are both int, and boardId, userId and token are all String, so a reordered
      // argument here compiles without complaint.
      RequestConfig.onMentionFeedResult(this.owner, this.params, this.type, this.flags, this.boardId, this.userId, this.token, this.timestamp, this.members, this.attachments, this.callback, result);
   }
}
