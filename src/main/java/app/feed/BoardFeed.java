package app.feed;

/** Conversations found by a search of the user's boards, archived ones included. */
public final class BoardFeed {
    private BoardFeed() {
    }

    /** One found conversation: the board and the user's own entry for it. */
    public static class FeedItem {
        private final String boardId;
        private final String userBoardId;

        public FeedItem(String boardId, String userBoardId) {
            this.boardId = boardId;
            this.userBoardId = userBoardId;
        }

        public String getBoardId() {
            return boardId;
        }

        public String getUserBoardId() {
            return userBoardId;
        }
    }
}
