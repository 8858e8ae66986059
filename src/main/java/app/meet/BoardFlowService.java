/*
 * Declares board operations in two styles. Three lookups return an Account directly. Creating,
 * fetching, opening, bookmarking, deleting, renaming, describing and member or role changes return
 * nothing and report their outcome through a ResultCallback typed Account or Void.
 */
package app.meet;

import app.model.Account;
import app.model.BoardRole;
import app.model.UserBinder;

import java.util.List;

public interface BoardFlowService {
    List<Account> getBoards();

    Account getBoard(String boardId);

    Account findBoard(String encryptedHashstring);

    void createBoard(String oid, String qid, String name, String description, ResultCallback<Account> callback);

    void fetchBoards(Account.BoardQuery query, ResultCallback<Account> callback);

    void openBoard(String boardId, String ticket, ResultCallback<Account> callback);

    void setBoardBookmark(Account board, boolean bookmarked, ResultCallback<Void> callback);

    void deleteBoard(Account board, ResultCallback<Void> callback);

    void renameBoard(String boardId, String name, ResultCallback<Account> callback);

    void updateBoardDescription(String boardId, String description, ResultCallback<Account> callback);

    void setBoardMember(String boardId, UserBinder member, int role, ResultCallback<Void> callback);

    void setBoardRole(String boardId, BoardRole role, int access, ResultCallback<Void> callback);
}
