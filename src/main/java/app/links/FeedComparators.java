package app.links;

import java.util.Comparator;

import app.flows.GeneralFeed;

/**
 * Orders of subscription posts.
 */
public final class FeedComparators {

    private FeedComparators() {
    }

    /** Newest first; posts of the same time keep their order. */
    public static Comparator<GeneralFeed> byDate() {
        return (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp());
    }
}
