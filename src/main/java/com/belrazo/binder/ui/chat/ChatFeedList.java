package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.util.Log;

import chat.MeetActionHandler;
import config.AnnotationConfig;
import event.ChatEventHandler;
import app.config.FeatureFlags;
import app.pdfform.ChatFeedItem;
import model.BinderItem;
import app.model.Feed;
import app.config.FeatureFlags2;
import app.util.UserCapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the raw feed list in feeds next to the adapter's decorated items. Filtering and the cutoff
 * apply only to the items, so an index into one list does not match the other.
 */
public class ChatFeedList extends ChatMessageAdapter {
    private static final String TAG = ChatFeedList.class.getSimpleName();
    /**
     * Sentinel for the new-message line. It is always compared by identity (==), so an equal Feed
     * that is a different instance is not treated as the line.
     */
    public static final Feed NEW_MESSAGE_LINE = new Feed();

    private List<Feed> feeds;
    private long newMessageTime = 0;
    private boolean hasNewMessageItem = false;
    private boolean isLoadingAtTop = false;
    private boolean newMessageAtEnd = false;// new message line is at the end of list
    private boolean newMessageLineAdded = false;// whether new message line is added to list
    boolean mHasOfflineAtLastUpdate = false;

    private boolean mReminderShown = false;

    public ChatFeedList(Context context, ChatItemRenderer renderer) {
        super(context, renderer);
        this.feeds = new ArrayList<>();
    }

    /**
     * True only for a positive timestamp strictly below time. Null, the sentinel and a timestamp
     * of 0 or less never count as older: timestamp 0 against time 1000 gives false.
     */
    private boolean isOlderThan(Feed feed, long time) {
        if (feed == null) {
            return false;
        }

        if (feed == NEW_MESSAGE_LINE) {
            return false;
        }

        if (feed.getTimestamp() > 0 && feed.getTimestamp() < time) {
            return true;
        }

        return false;
    }

    /**
     * A null feed counts as filtered out, and the sentinel is never filtered.
     */
    private boolean isFilteredOut(Feed feed) {
        if (feed == null) return true;
        if (feed == NEW_MESSAGE_LINE) return false;
        int type = feed.getType();

        // feed types that are hidden in this chat mode
        if (ChatSettings.filtersExtraFeeds()) {
            if (type == 1100 || type == 1110) {
                return true;
            }
            switch (type) {
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                    return true;
                default:
                    break;
            }
        }

        // The annotation config and flags are read only for these types. With no handler or no
        // config, hasDefaultColor stays true and type 100 stays visible.
        if (type == 100 || type == 804
                || (type >= 800 && type <= 806)) {
            boolean hasDefaultColor = true;
            MeetActionHandler meetActionHandler = actionHandler;
            if (meetActionHandler != null) {
                AnnotationConfig config = meetActionHandler.getAnnotationConfig();
                if (config != null)
                    hasDefaultColor = config.hasDefaultColor();
            }
            if (!hasDefaultColor && type == 100) {
                return true;
            }
            if (!FeatureFlags.getInstance().isEnabled(FeatureFlags2.SHOW_TYPE_804_FEED)
                    && type == 804) {
                return true;
            }
            // With the flag off, range feeds still show when ChatFeedItem reports them as visible.
            if (!FeatureFlags.getInstance().isEnabled(FeatureFlags2.SHOW_PAGE_RANGE_FEEDS)
                    && (type >= 800 && type <= 806)
                    && !ChatFeedItem.isVisiblePageFeed(feed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the sentinel into the given list at most once until newMessageLineAdded is reset, and
     * does nothing while newMessageTime is 0.
     */
    private void insertNewMessageLine(List<Feed> feeds) {
        if (newMessageLineAdded) {
            return;
        }

        if (newMessageTime == 0) {
            return;
        }
        long threshold = UserCapUtil.getMessageCutoffTime();
        // Uses the later of the new-message time and the cutoff, so the line never lands before
        // the cutoff: newMessageTime 500 with cutoff 800 gives 800.
        long timePoint = newMessageTime;
        if (threshold > timePoint) {
            timePoint = threshold;
        }
        int insertPos;
        // walk back from the newest feed to the last one older than the time point
        for (insertPos = feeds.size() - 1; insertPos >= 0; --insertPos) {
            Feed feed = feeds.get(insertPos);
            if (feed == null || feed.getTimestamp() < timePoint) {
                break;
            }
        }
        // The batch sits above what is already shown. At -1 the whole batch is newer, so the line
        // is only flagged to follow it. The line is placed after the last feed only when that flag
        // is set. A fully older batch without the flag gets no line.
        if (isLoadingAtTop) {
            // every feed in this batch is newer than the time point
            if (insertPos == -1) {
                newMessageAtEnd = true;
            } else {
                // the line belongs after this batch, found while loading a newer batch
                if (insertPos == feeds.size() - 1 && newMessageAtEnd) {
                    if (!newMessageLineAdded) {
                        feeds.add(insertPos + 1, NEW_MESSAGE_LINE);
                        newMessageAtEnd = false;
                        newMessageLineAdded = true;
                    }
                } else if (insertPos >= 0 && insertPos < feeds.size() - 1) {
                    if (!newMessageLineAdded) {
                        feeds.add(insertPos + 1, NEW_MESSAGE_LINE);
                        newMessageAtEnd = false;
                        newMessageLineAdded = true;
                    }
                }
            }
        } else {
            //opened chat with unread new messages
            if (insertPos >= -1 && insertPos < feeds.size() - 1) {//find the new message line position
                if (!newMessageLineAdded) {
                    feeds.add(insertPos + 1, NEW_MESSAGE_LINE);
                    newMessageLineAdded = true;
                }
            }
        }
    }

    /**
     * Rebuilds the adapter items from feeds, skipping filtered feeds and feeds before the cutoff.
     * The history-limit reminder fires at most once, because mReminderShown is never cleared in
     * this class.
     */
    private void rebuildFeeds() {
        super.clearItems();
        super.refreshItems();
        long threshold = UserCapUtil.getMessageCutoffTime();
        for (Feed feed : feeds) {
            if (isFilteredOut(feed)) {
                continue;
            }
            if (isOldFeed(feed, threshold)) {
                long period = UserCapUtil.getMessageRetention();
                if (!mReminderShown) {
                    // The listener gets whole days, with the remainder dropped: 2592000 / 86400 =
                    // 30. ChatEventHandler below gets the raw period.
                    if (actionHandler != null && actionHandler.getHistoryLimitListener() != null) {
                        // converted to days
                        actionHandler.getHistoryLimitListener().onHistoryLimitReached(period / 86400L);
                    }
                    if (ChatEventHandler.getInstance() != null) {
                        ChatEventHandler.getInstance().onHistoryLimitReached(period);
                    }
                    mReminderShown = true;
                }
                continue;
            }
            if (feed.getType() == 100) {
                hasNewMessageItem = true;
            }
            ChatFeedItem chatFeedItem = toDecoratedFeed(feed);

            super.addItem(chatFeedItem);
        }
        super.refreshItems();
    }

    /**
     * A null decoratedFeed is kept out of the raw list but is still passed to addItem. The adapter
     * is refreshed on every call.
     */
    public void addFeed(ChatFeedItem decoratedFeed) {
        if (decoratedFeed != null) {
            feeds.add(decoratedFeed.getOriginalFeed());
        }
        super.addItem(decoratedFeed);
        super.refreshItems();
    }

    /**
     * Skips filtered feeds and feeds already in the raw list, matched with equals. Unlike
     * rebuildFeeds and prependFeeds, there is no cutoff check here.
     */
    public void addFeeds(List<Feed> feeds) {
        Log.i(TAG, "addAll BinderFeed : {}", feeds);
        if (feeds == null) {
            return;
        }
        for (Feed feed : feeds) {
            if (isFilteredOut(feed) || containsFeed(feed)) {
                continue;
            }

            ChatFeedItem chatFeedItem = toDecoratedFeed(feed);
            addFeed(chatFeedItem);
        }
    }

    /**
     * Newer feeds go at the bottom. isLoadingAtTop is cleared first so the line is placed inside
     * list itself, and addFeeds then carries the line through like any other feed.
     */
    public void appendFeeds(List<Feed> list) {
        if (list == null)
            return;
        isLoadingAtTop = false;
        //check and insert newMessageLine
        if (newMessageTime > 0) {
            insertNewMessageLine(list);
        }
        addFeeds(list);
    }

    public boolean containsFeed(Feed feed) {
        return feeds != null && feeds.contains(feed);
    }

    /**
     * Index into the adapter items, not the raw list.
     */
    public int indexOfFeedId(String feedId) {
        for(int i =0; i < getCount(); i++){
            BinderItem item = getItem(i).getOriginalFeed();
            if (item != null && TextUtils.equals(item.getId(), feedId)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfNewMessageLine() {
        for(int i =0; i < getCount(); i++){
            Feed feed = getItem(i).getOriginalFeed();
            if (feed == NEW_MESSAGE_LINE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts from the end of the raw list: the last feed gives 1 and the first gives size. A null
     * entry ends the scan with -1.
     */
    public int reverseIndexOfFeedId(String feedId) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                BinderItem item = feeds.get(i);
                if (item == null) return -1;
                if (TextUtils.equals(item.getId(), feedId)) {
                    return feeds.size() - i;
                }
            }
        }
        return -1;
    }

    /**
     * The caller's list becomes the raw list by reference and is changed later by inserts and
     * prepends. A null list leaves everything as it was.
     */
    public void setFeedList(List<Feed> list, long newMessageTime) {
        if (list == null) {
            return;
        }
        this.hasNewMessageItem = false;
        // clearFeeds empties the previous list before the new one is assigned. Passing this.feeds
        // itself would therefore clear it, which is why updateNewMessageLine passes a copy.
        clearFeeds();
        this.feeds = list;
        this.newMessageTime = newMessageTime;
        // Set to true so a list that is entirely newer defers the line instead of placing it at
        // the top.
        this.isLoadingAtTop = true;
        if (newMessageTime > 0) {
            insertNewMessageLine(list);
        }
        rebuildFeeds();
    }

    void removeHiddenFeeds() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (isFilteredOut(items.get(i).getOriginalFeed())) {
                items.remove(i);
            }
        }
        updateShowingObject();
    }

    /**
     * The raw list drops its first equal feed, and only the first matching adapter item is
     * removed.
     */
    public void removeFeed(Feed feed) {
        if (feed == null) {
            return;
        }
        feeds.remove(feed);
        for (int i = 0; i < getCount(); i++) {
            ChatFeedItem decoratedFeed = getItem(i);
            if (decoratedFeed != null && decoratedFeed.getOriginalFeed().equals(feed)) {
                super.removeItem(decoratedFeed);
                break;
            }
        }
        super.refreshItems();
    }

    public void clearFeeds() {
        if (feeds != null) {
            feeds.clear();
        }
        super.clearItems();
        super.refreshItems();
    }

    public void resetFeedTypes(List<Feed> list) {
        for (int i = 0; i < getCount(); i++) {
            ChatFeedItem decoratedFeed = getItem(i);
            if (decoratedFeed != null && list.contains(decoratedFeed.getOriginalFeed())) {
                Log.d(TAG, "resetDecoratedFeedType decoratedFeed.getOriginalFeed(): " + decoratedFeed.getOriginalFeed());
                decoratedFeed.resetFeedType();
            }
        }
    }

    /**
     * Each feed goes in at an increasing position, so the batch keeps its own order ahead of the
     * existing feeds. The raw list takes every feed, while itemPos counts only the shown ones.
     */
    public void prependFeeds(List<Feed> feeds) {
        long threshold = UserCapUtil.getMessageCutoffTime();
        isLoadingAtTop = true;
        //check and insert newMessageLine
        if (newMessageTime > 0) {
            insertNewMessageLine(feeds);
        }
        int pos = 0;
        int itemPos = 0;
        for (Feed feed : feeds) {
            this.feeds.add(pos++, feed);
            if (isFilteredOut(feed)) {
                continue;
            }
            if (isOldFeed(feed, threshold)) {
                long period = UserCapUtil.getMessageRetention();
                if (!mReminderShown) {
                    if (actionHandler != null && actionHandler.getHistoryLimitListener() != null) {
                        // converted to days
                        actionHandler.getHistoryLimitListener().onHistoryLimitReached(period / 86400L);
                    }
                    if (ChatEventHandler.getInstance() != null) {
                        ChatEventHandler.getInstance().onHistoryLimitReached(period);
                    }
                    mReminderShown = true;
                }

                continue;
            }
            if (feed.getType() == 100) {
                hasNewMessageItem = true;
            }
            ChatFeedItem cf = toDecoratedFeed(feed);
            super.insertItem(cf, itemPos++);
        }
        super.refreshItems();
    }

    /**
     * Rebuilds from a copy without the sentinel and clears the added flag, so the line can be
     * placed again for the new time.
     */
    public void updateNewMessageLine(long latestFeedTimeAfterUpdate) {
        Log.d(TAG, "updateNewMessageLine time = {}", latestFeedTimeAfterUpdate);
        List<Feed> feeds = new ArrayList<>(this.feeds);
        //remove the currently added new message line
        feeds.remove(NEW_MESSAGE_LINE);
        this.newMessageLineAdded = false;
        setFeedList(feeds, latestFeedTimeAfterUpdate);
    }

    /**
     * Sorts by time while any unsynced item exists, and once more on the first update after the
     * last one syncs.
     */
    @Override
    public void updateShowingObject() {
        Log.i(TAG, "updateShowingObject start");
        boolean hasOffline = false;
        if (items != null) {
            for (ChatFeedItem decoratedFeed : items) {
                if (decoratedFeed.getOriginalFeed() != NEW_MESSAGE_LINE && !decoratedFeed.getOriginalFeed().isSynced()) {
                    hasOffline = true;
                    Log.i(TAG, "Offline feeds: {}", decoratedFeed.getOriginalFeed());
                    break;
                }
            }
        }
        Log.i(TAG, "updateShowingObject hasOffline = {} mHasOfflineAtLastUpdate = {}", hasOffline, mHasOfflineAtLastUpdate);
        if (hasOffline || mHasOfflineAtLastUpdate) {
            Log.i(TAG, "Chat feeds has offline feed, sort them.");
            Collections.sort(items, feedTimeComparator);
        }
        mHasOfflineAtLastUpdate = hasOffline;

        super.updateShowingObject();
    }

    /**
     * The sentinel sorts at newMessageTime. Collections.sort is stable, so equal timestamps keep
     * their current order.
     */
    private final Comparator<ChatFeedItem> feedTimeComparator = new Comparator<ChatFeedItem>() {
        @Override
        public int compare(ChatFeedItem lhs, ChatFeedItem rhs) {
            long lTime = lhs.getOriginalFeed().getTimestamp();
            if (lhs.getOriginalFeed() == NEW_MESSAGE_LINE) {
                lTime = newMessageTime;
            }
            long rTime = rhs.getOriginalFeed().getTimestamp();
            if (rhs.getOriginalFeed() == NEW_MESSAGE_LINE) {
                rTime = newMessageTime;
            }
            if (lTime < rTime) {
                return -1;
            } else if (lTime > rTime) {
                return 1;
            }
            return 0;
        }
    };

    private boolean isOldFeed(Feed feed, long time) {
        return isOlderThan(feed, time);
    }

    private ChatFeedItem toDecoratedFeed(Feed feed) {
        ChatFeedItem chatFeedItem =
                feed == NEW_MESSAGE_LINE ? ChatFeedItem.create(NEW_MESSAGE_LINE, 16) :
                        ChatFeedItem.create(feed);
        return chatFeedItem;
    }
}
