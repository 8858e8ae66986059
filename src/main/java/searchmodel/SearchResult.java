package searchmodel;

import app.chat.ChatRef;

/** A chosen search result: its chat and the sequence of the feed to show there. */
public class SearchResult {
    private final ChatRef binderRef;
    private final long feedId;

    public SearchResult(ChatRef binderRef, long feedId) {
        this.binderRef = binderRef;
        this.feedId = feedId;
    }

    public ChatRef getBinderRef() {
        return binderRef;
    }

    public long getFeedId() {
        return feedId;
    }
}
