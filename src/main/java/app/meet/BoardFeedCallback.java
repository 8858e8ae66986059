/*
 * Holds the arguments of one board feed request in final fields set by the constructor. When run
 * receives the string result, it passes that result with the stored values to the static
 * RequestConfig.onBoardFeedResult, so the handler sees the request as it was made.
 */
package app.meet;

import app.flow2.TextMessagePayload;
import app.model.Comment;
import app.listener.StringListener;
import app.access.AccessLevel;

import java.util.List;

public final class BoardFeedCallback implements StringListener {
   public final String name;
   public final long timestamp;
   public final List members;
   public final String boardId;
   public final String description;
   public final ResultCallback callback;
   public final Comment comment;
   public final TextMessagePayload attachments;
   public final RequestConfig owner;
   public final AccessLevel params;

   public BoardFeedCallback(RequestConfig owner, AccessLevel params, String boardId, String name, List members, String description, long timestamp, Comment comment, TextMessagePayload attachments, ResultCallback callback) {
      this.owner = owner;
      this.params = params;
      this.boardId = boardId;
      this.name = name;
      this.members = members;
      this.description = description;
      this.timestamp = timestamp;
      this.comment = comment;
      this.attachments = attachments;
      this.callback = callback;
   }

   @Override
   public final void run(String result) {
      // boardId, name and description are all String, so reordering them would still compile; keep
      // this order matched to the handler's parameters.
      RequestConfig.onBoardFeedResult(this.owner, this.params, this.boardId, this.name, this.members, this.description, this.timestamp, this.comment, this.attachments, this.callback, result);
   }
}
