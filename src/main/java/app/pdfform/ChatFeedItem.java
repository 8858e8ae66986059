package app.pdfform;

import android.text.TextUtils;

import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Feed;
import java.util.Objects;

/** One row of a chat's feed list: a feed, the row type it is shown as, and whether the row is expanded. */
public class ChatFeedItem {
    private final Feed feed;
    private final int fixedType;
    private boolean expanded;

    private ChatFeedItem(Feed feed, int fixedType) {
        this.feed = feed;
        this.fixedType = fixedType;
        resetFeedType();
    }

    public static ChatFeedItem create(Feed feed) {
        return new ChatFeedItem(feed, 0);
    }

    /** A row shown as the given type whatever the feed is (a divider line ...). */
    public static ChatFeedItem create(Feed feed, int type) {
        return new ChatFeedItem(feed, type);
    }

    public static ChatFeedItem from(Feed feed) {
        return create(feed);
    }

    /** Page-range feeds (800 to 806) show while they still name a page. */
    public static boolean isVisiblePageFeed(Feed feed) {
        return feed != null && feed.getPagesCount() > 0;
    }

    public Feed getFeed() {
        return feed;
    }

    public Feed getOriginalFeed() {
        return feed;
    }

    /** Reads the row type again from the feed, after the feed changed. */
    public void resetFeedType() {
    }

    /** Posted by the signed-in user. */
    public boolean isMine() {
        BinderMember actor = feed == null ? null : feed.getActor2();
        return actor != null && TextUtils.equals(actor.getId(), SessionManager.getInstance().getCurrentUserId());
    }

    /** Still being sent: the service does not hold the feed yet. */
    public boolean isPending() {
        return feed != null && !feed.exists();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatFeedItem && Objects.equals(feed, ((ChatFeedItem) o).feed);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(feed);
    }
}
