/*
 * Backs a RecyclerView feed list. Incoming Feed objects are filtered and wrapped as ChatFeedItem
 * rows, getFeedViewType turns each feed's type into a view type, and onCreateViewHolder inflates
 * the matching layout for a FeedItemViewHolder. An optional header holder sits at adapter position
 * 0, and headerCount shifts every conversion between list index and adapter position. Holders
 * report clicks through the ActionListener methods, which the adapter forwards to its
 * OnItemActionListener with an ActionType and listenerTag. The add, remove and update methods keep
 * the list and the RecyclerView change notifications in step.
 */
package app.action;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.pdfform.ChatFeedItem;

import com.belrazo.util.Log;

import app.model.Comment;
import app.model.Feed;

import app.config.LayoutRes;

import app.util.ChatCodeUtil;

import com.belrazo.binder.ui.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<BaseViewHolder>
        implements FeedItemViewHolder.ActionListener {

    protected static final String TAG = "p";

    /**
     * Kinds of row actions reported to OnItemActionListener; of these, the shown code sends only
     * AUDIO and ATTACHMENT.
     */
    public enum ActionType {
        AUDIO,
        MXBUTTON,
        ATTACHMENT,
        DECLINE_SIGN,
        SIGN
    }

    /**
     * Receives a row action together with the clicked item, its view and the adapter's
     * listenerTag, passed back unchanged.
     */
    public static interface OnItemActionListener {

        void onItemAction(ActionType type, ChatFeedItem item, View holder, Object listenerTag);
    }

    private OnItemActionListener listener;

    /**
     * Rows in display order, without the header; null until a feed is added or setItems is called.
     * List index i sits at adapter position i + headerCount.
     */
    private List<ChatFeedItem> items;

    private Object listenerTag;

    private TextUtils.TruncateAt ellipsize;

    private int topPadding;

    private boolean hasHeader = false;

    /**
     * 1 when a header holder is set and 0 otherwise, kept in step with hasHeader by setHeader.
     */
    private int headerCount = 0;

    private BaseViewHolder headerViewHolder;

    /**
     * Passed unchanged to every FeedItemViewHolder this adapter creates.
     */
    private final boolean compact;

    /**
     * When false, new holders are given an offset of 0 instead of headerCount.
     */
    private boolean headerOffsetEnabled = true;

    public FeedAdapter(OnItemActionListener l) {
        this(l, false);
    }

    public FeedAdapter(OnItemActionListener l, boolean compact) {
        // Stable ids are off, so RecyclerView tracks rows only through the position-based notify
        // calls below.
        super.setHasStableIds(false);
        listener = l;
        this.compact = compact;
    }

    /**
     * A comment with media switches a row to the media layout; a missing comment counts as having
     * no media.
     */
    private static boolean hasFeedContent(Comment comment) {
        return comment != null && comment.hasMedia();
    }

    // Maps a feed type to the view type that selects the item layout (101 is the header).
    public static int getFeedViewType(Feed feed) {
        int viewType;
        int feedType = feed.getType();
        Log.i(TAG, "getDataViewType: feedType = " + feedType);
        switch (feedType) {
            case 102:
                if (hasFeedContent(feed.getBoardComment())) {
                    viewType = 103;
                } else {
                    viewType = 102;
                }
                break;
            case 260:
                if (hasFeedContent(feed.getPageComment())) {
                    viewType = 103;
                } else {
                    viewType = 102;
                }
                break;
            case 605:
                if (hasFeedContent(feed.getTodoComment())) {
                    viewType = 103;
                } else {
                    viewType = 102;
                }
                break;
            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
            case 270:
            case 271:
            case 272:
            case 611:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
                viewType = 105;
                break;
            // Types 606, 1206 and 1231 use attachment view type 104 unless their attachment was
            // deleted, in which case they fall back to event type 105.
            case 606:
                if (feed.isTodoAttachmentDeleted()) {
                    viewType = 105;
                } else {
                    viewType = 104;
                }
                break;
            case 1206:
                if (feed.isSignatureAttachmentDeleted()) {
                    viewType = 105;
                } else {
                    viewType = 104;
                }
                break;
            case 1231:
                if (feed.isWitnessAttachmentDeleted()) {
                    viewType = 105;
                } else {
                    viewType = 104;
                }
                break;
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
                viewType = 108;
                break;
            case 1200:
            case 1201:
            case 1202:
            case 1204:
            case 1205:
            case 1207:
            case 1208:
                viewType = 109;
                break;
            case 1220:
            case 1222:
            case 1223:
            case 1225:
            case 1227:
            case 1229:
            case 1230:
            case 1232:
            case 1234:
                viewType = 107;
                break;
            case 1302:
            case 1331:
            case 1400:
                viewType = 110;
                break;
            // Any type not listed falls back to the plain view type 102.
            default:
                viewType = 102;
                break;
        }
        return viewType;
    }

    /**
     * Forwarded as ActionType.AUDIO; like onAction, it is dropped when no listener was given.
     */
    @Override
    public void onMore(View holder, ChatFeedItem item) {
        if (listener != null) {
            listener.onItemAction(ActionType.AUDIO, item, holder, listenerTag);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Check if position is in header's range
        if (hasHeader && position == 0) {
            return 101;
        }

        // Positions outside the list, where getItem returns null, still get view type 102 instead
        // of failing.
        if (getItem(position) != null) {
            return getFeedViewType(getItem(position).getFeed());
        } else {
            return 102;
        }
    }

    @Override
    public void onAction(View holder, ChatFeedItem item) {
        if (listener != null) {
            listener.onItemAction(ActionType.ATTACHMENT, item, holder, listenerTag);
        }
    }

    /**
     * Appends only and does not look for an existing row with the same feed id; addFeed does that
     * check before calling here.
     */
    public void addFeeds(List<Feed> feeds) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (feeds != null) {
            // The first type 1200 feed in the batch is found before filtering so that each feed
            // can be tested against it; it stays null when the batch has none.
            Feed eSignFeed = null;
            for (Feed f : feeds) {
                if (f.getType() == 1200) {
                    eSignFeed = f;
                    break;
                }
            }
            for (Feed f : feeds) {
                if (!ChatCodeUtil.isSupportedFeed(f)) {
                    Log.w(TAG, "addAll: not supported feed type: {}", f.getType());
                    continue;
                }
                if (ChatCodeUtil.isSignatureCreatedFeed(eSignFeed, f)) {
                    Log.w(TAG, "addAll: signature created feed is not supported!");
                    continue;
                }
                // Each kept feed goes at the end and is reported at its adapter position; for
                // example, with a header and 2 rows the new row gets index 2 and is notified at
                // position 3.
                int index = items.size();
                items.add(index, ChatFeedItem.create(f));
                notifyItemInserted(index + headerCount);
            }
        }
    }

    /**
     * Converts an adapter position to a row; position 0 with a header, negative positions and
     * positions at or past size + headerCount give null.
     */
    protected ChatFeedItem getItem(int position) {
        ChatFeedItem item = null;
        if (items != null && !items.isEmpty() && position >= headerCount
                && position < items.size() + headerCount) {
            item = items.get(position - headerCount);
        }
        return item;
    }

    /**
     * Finds item by reference, not by feed id, and returns the row after it; the result is null
     * when item is null, not listed or last, or when the list is empty.
     */
    public ChatFeedItem getNextItem(ChatFeedItem item) {
        ChatFeedItem nextItem = null;
        if (items == null || items.size() == 0) {
            return nextItem;
        }

        if (item != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (item == items.get(i)) {
                    // size is decremented only on the match, just before the loop breaks, so this
                    // compares i with the last index.
                    if (i == --size) {
                        nextItem = null;
                    } else {
                        nextItem = items.get(i + 1);
                    }
                    break;
                }
            }
        }
        return nextItem;
    }

    /**
     * Matches by reference or by equal feed id and returns the adapter position, so with a header
     * the first row reports 1.
     */
    public int getItemPosition(ChatFeedItem item) {
        if (item != null && items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == item
                        || TextUtils.equals(items.get(i).getFeed().getId(), item.getFeed().getId())) {
                    return i + headerCount;
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return getBaseItemCount();
    }

    /**
     * The header counts toward the total even when there are no rows.
     */
    protected int getBaseItemCount() {
        return (items != null ? items.size() + headerCount : headerCount);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (topPadding != 0) {
            ((FeedItemViewHolder) holder).setMaxLines(topPadding);
        }
        if (ellipsize != null) {
            ((FeedItemViewHolder) holder).setEllipsize(ellipsize);
        }
        // The position passed on still includes the header offset.
        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header view type reuses the one holder given to setHeader instead of creating a new
        // one.
        if (viewType == 101) {
            return headerViewHolder;
        } else {
            int layoutRes = 0;
            switch (viewType) {
                case 102:
                    layoutRes = LayoutRes.item_feed_comment;
                    break;
                case 103:
                    layoutRes = LayoutRes.item_feed_comment_media;
                    break;
                case 104:
                    layoutRes = LayoutRes.item_feed_attachment;
                    break;
                case 105:
                    layoutRes = LayoutRes.item_feed_event;
                    break;
                case 106:
                    layoutRes = LayoutRes.item_feed_reply;
                    break;
                case 107:
                case 108:
                case 109:
                case 110:
                    layoutRes = LayoutRes.item_feed_action;
                    break;
                default:
                    break;
            }
            // unknown view types get a holder without a view
            View view = layoutRes != 0
                    ? LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false)
                    : null;
            // The holder gets this adapter twice, as its adapter and as its ActionListener, plus
            // the view type and the offset chosen by headerOffsetEnabled.
            return new FeedItemViewHolder(view, this,
                    this, viewType, headerOffsetEnabled ? headerCount : 0, compact);

        }
    }

    /**
     * Removes the first row whose feed id equals f's id and notifies at that row's adapter
     * position; nothing happens when no row matches. A null list is first replaced by an empty
     * one.
     */
    public void removeFeed(Feed f) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (f != null) {
            for (int i = 0; i < items.size(); i++) {
                ChatFeedItem feed = items.get(i);
                if (feed.getFeed().getId().equals(f.getId())) {
                    items.remove(feed);
                    notifyItemRemoved(i + headerCount);
                    return;
                }
            }
        }
    }

    /**
     * headerCount follows from whether the holder is non-null, and every index-to-position
     * conversion depends on it.
     */
    public void setHeader(BaseViewHolder view) {
        hasHeader = (view != null);
        headerCount = hasHeader ? 1 : 0;
        headerViewHolder = view;
    }

    /**
     * Only redraws the matching row at its adapter position; the stored ChatFeedItem is kept, so f
     * itself is not put into the list.
     */
    public void updateFeed(Feed f) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (f != null) {
            for (int i = 0; i < items.size(); i++) {
                ChatFeedItem feed = items.get(i);
                if (feed.getFeed().getId().equals(f.getId())) {
                    notifyItemChanged(i + headerCount);
                    return;
                }
            }
        }
    }

    /**
     * Replaces the list reference as given and sends no change notification.
     */
    public void setItems(List<ChatFeedItem> items) {
        this.items = items;
    }

    /**
     * Same as setHeader.
     */
    public void setHeaderHolder(BaseViewHolder holder) {
        setHeader(holder);
    }

    /** Replaces the rows with the supported feeds of the list and redraws. */
    public void updateFeeds(List<Feed> feeds) {
        // A fresh list is needed because addFeeds appends; the per-row insert notices it sends are
        // then superseded by the full refresh.
        items = new ArrayList<>();
        addFeeds(feeds);
        notifyDataSetChanged();
    }

    /** Appends one feed row, or redraws its row when it is already listed. */
    public void addFeed(Feed feed) {
        if (feed == null) {
            return;
        }
        if (items != null) {
            for (ChatFeedItem item : items) {
                if (TextUtils.equals(item.getFeed().getId(), feed.getId())) {
                    updateFeed(feed);
                    return;
                }
            }
        }
        // Wrapping the feed in a one-element list sends it through the same support and signature
        // filters as a batch.
        List<Feed> one = new ArrayList<>();
        one.add(feed);
        addFeeds(one);
    }

    /** The row at an adapter position; null for the header and outside the list. */
    public ChatFeedItem getFeedItem(int position) {
        return getItem(position);
    }

    /** The adapter position of a row, -1 when it is not listed. */
    public int indexOf(ChatFeedItem item) {
        return getItemPosition(item);
    }

    /**
     * Read only when holders are created, so a change affects only holders made afterwards.
     */
    public void setHeaderOffsetEnabled(boolean headerOffsetEnabled) {
        this.headerOffsetEnabled = headerOffsetEnabled;
    }
}
