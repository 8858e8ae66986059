/*
 * Every field is final and assigned only in the constructor. A result that arrives later through
 * run is therefore paired with the same values and references that were present when the request
 * was built, even if the caller's own variables have since been reassigned.
 */
package app.meet;

import app.model.Attachment;
import app.listener.StringListener;
import app.access.AccessLevel;

/**
 * Holds the arguments of one board request so the string result can be passed on with them to
 * WhiteboardRequest.onBoardRequestResult. timestamp is an int here.
 */
public final class BoardRequestCallback implements StringListener {
   public final int flags;
   public final int type;
   public final String boardId;
   public final Attachment board;
   public final boolean enabled;
   public final String userId;
   public final String token;
   public final WhiteboardRequest owner;
   public final int timestamp;
   public final AccessLevel params;
   public final ResultCallback callback;

   public BoardRequestCallback(WhiteboardRequest owner, AccessLevel params, Attachment board, String boardId, String userId, int type, int flags, String token, boolean enabled, int timestamp, ResultCallback callback) {
      this.owner = owner;
      this.params = params;
      this.board = board;
      this.boardId = boardId;
      this.userId = userId;
      this.type = type;
      this.flags = flags;
      this.token = token;
      this.enabled = enabled;
      this.timestamp = timestamp;
      this.callback = callback;
   }

   @Override
   public final void run(String result) {
      // Forwarding is positional: type, flags and timestamp are all int, and boardId, userId and
      // token are all String. The compiler cannot catch a mixed-up order against the handler's
      // parameter list.
      WhiteboardRequest.onBoardRequestResult(this.owner, this.params, this.board, this.boardId, this.userId, this.type, this.flags, this.token, this.enabled, this.timestamp, this.callback, result);
   }
}
