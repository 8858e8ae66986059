/*
 * Drives a RecyclerView of service request boards. It keeps the full list given to setItems, sorts
 * it by a per-account preference and builds the shown list in applyFilter, which may put a
 * dismissable tip row first. setItems calls sortItems, which calls applyFilter, which reports a
 * count to the CountListener and refreshes the whole view. Binding fills in the dates, the unread
 * state and a channel badge whose color comes from where the item's channel sits in srChannels. A
 * tap opens either a chat or a comment screen.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.SrColors;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;
import com.belrazo.util.Log;

import app.model.Contact;
import app.model.UserBinder;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.SrChannelLoader;

import app.util.DateFormatUtils;
import app.util.DateTimeUtils;
import app.util.BinderUtil;
import app.util.Preferences;

import app.core.AppContext;

import app.text.StringUtil;

import parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SrListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Full list from setItems, kept in sorted order; applyFilter rebuilds visibleItems from it,
     * and adapter positions index into visibleItems.
     */
    private List<UserBinder> allItems = new ArrayList<>();
    private List<UserBinder> visibleItems = new ArrayList<>();
    /**
     * Channels loaded in setItems; their order decides the badge color and the fallback channel
     * for items with no routing channel.
     */
    private List<Contact> srChannels = new ArrayList<>();
    /**
     * Last filter text and mode, kept so sortItems can apply the same filter again after
     * reordering.
     */
    private String searchText;
    private boolean searching;
    private CountListener listener;
    /**
     * Sent to the listener as its second argument and used to dim rows; the fragment sets it true
     * only while the first tab is selected.
     */
    private boolean enabled;

    /**
     * Newest last feed first: when o1 is later it returns -1, which puts o1 earlier. Equal times
     * return 0, and Collections.sort is stable, so ties keep their previous order.
     */
    private final Comparator<UserBinder> timeDesc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long ts1 = o1.getLastFeedTimestamp();
            long ts2 = o2.getLastFeedTimestamp();
            return (ts1 > ts2) ? -1 : (ts1 == ts2 ? 0 : 1);
        }
    };

    private final Comparator<UserBinder> timeAsc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long ts1 = o1.getLastFeedTimestamp();
            long ts2 = o2.getLastFeedTimestamp();
            return (ts1 < ts2) ? -1 : (ts1 == ts2 ? 0 : 1);
        }
    };

    /**
     * Activity time is the reopen time, or the creation time when the reopen time is 0. Example:
     * an item reopened at 500 and one created at 300 and never reopened compare as 500 against
     * 300, so the reopened item comes first.
     */
    private final Comparator<UserBinder> activityDesc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long ts1 = o1.getReopenTime() == 0 ? o1.getCreatedTime() : o1.getReopenTime();
            long ts2 = o2.getReopenTime() == 0 ? o2.getCreatedTime() : o2.getReopenTime();
            return (ts1 > ts2) ? -1 : (ts1 == ts2 ? 0 : 1);
        }
    };

    /**
     * Uses the same activity time as activityDesc, oldest first.
     */
    private final Comparator<UserBinder> activityAsc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long ts1 = o1.getReopenTime() == 0 ? o1.getCreatedTime() : o1.getReopenTime();
            long ts2 = o2.getReopenTime() == 0 ? o2.getCreatedTime() : o2.getReopenTime();
            return (ts1 < ts2) ? -1 : (ts1 == ts2 ? 0 : 1);
        }
    };

    /**
     * Gets a count and the adapter's enabled flag; SrListFragment uses the flag to choose which
     * tab label to update.
     */
    interface CountListener {
        void onCountChanged(int count, boolean isTotal);
    }

    public SrListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Board type 100 opens through OpenChat. Any other board is copied into a UserBinderVO and
     * passed to CommentFragment together with the badge color and channel sequence the row was
     * bound with.
     */
    private void openItem(UserBinder boardItem, String typeColor, long channelSeq, View view) {
        if(boardItem.isBoardType100()){
            Log.d(SrListFragment.TAG, "onBindViewHolder: open flow conversation.");
            new OpenChat(context, null).openBinder(boardItem);
        } else {
            Log.d(SrListFragment.TAG, "onBindViewHolder: open service request.");
            // open comment fragment for SR.
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(boardItem);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
            args.putString("type_badge_color", typeColor);
            args.putLong("type_channel_sequence", channelSeq);

            ActivityNavigator.openFragment(AppContext.getAppContext(), BinderNavigator.containerFor(8),
                    CommentFragment.class.getName(), args, CommentFragment.TAG);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 2 is a request row and any other type is the tip row; see getItemViewType.
        if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.sr_list_item, parent, false);
            // Elevation is raised to 12 only on API 29 and later and only when shouldElevateCards
            // allows it; the null check lets a layout without the card view through.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (AndroidUtils.shouldElevateCards(AppContext.getAppContext())) {
                    View layout = view.findViewById(IdRes.sr_item_card);
                    if (layout != null) {
                        layout.setElevation(12f);
                    }
                }
            }
            return new SrViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.sr_tip_item, parent, false);
            return new FirstTimeViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof SrViewHolder) {
            UserBinder item = visibleItems.get(position);
            SrViewHolder itemHolder = (SrViewHolder) holder;

            itemHolder.itemLayout.setAlpha(enabled ? 1.0f : 0.5f);

            // Show the board's title.
            itemHolder.titleView.setText(BinderUtil.getBinderDisplayTitle(item));
            // Highlight the bold when the board has unread feed.
            int unreadCount = item.getFeedUnreadCount();
            itemHolder.titleView.getPaint().setFakeBoldText(unreadCount > 0);
            // Show the flag icon if the item is flagged.
            itemHolder.flagIcon.setVisibility(item.getBoard().isFlagged() ? View.VISIBLE : View.GONE);

            // A nonzero reopen time takes precedence and shows the reopen icon. Otherwise the icon
            // is cleared, because a recycled view may still carry it from an earlier reopened
            // item.
            long reopenTs = item.getReopenTime();
            if (reopenTs != 0) {
                itemHolder.dateView.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(ResourceIds.ic_sr_reopen), null, null, null);
                // Dates from today or recent dates use the "recently" string and older ones the
                // "on" string; creation and feed times below are split the same way.
                if (DateTimeUtils.isToday(reopenTs) || DateFormatUtils.isRecentDate(reopenTs)) {
                    itemHolder.dateView.setText(AppContext.getFormattedString(StringRes.sr_reopened_recently, DateFormatUtils.formatDefaultDateTime(reopenTs), false, true));
                } else {
                    itemHolder.dateView.setText(AppContext.getFormattedString(StringRes.sr_reopened_on, DateFormatUtils.formatDefaultDateTime(reopenTs), false, true));
                }
            } else {
                long createTs = item.getCreatedTime();
                itemHolder.dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (DateTimeUtils.isToday(createTs) || DateFormatUtils.isRecentDate(createTs)) {
                    itemHolder.dateView.setText(AppContext.getFormattedString(StringRes.sr_created_recently, DateFormatUtils.formatRelativeFlags(createTs, false, true)));
                } else {
                    itemHolder.dateView.setText(AppContext.getFormattedString(StringRes.sr_created_on, DateFormatUtils.formatRelativeFlags(createTs, false, true)));
                }
            }

            // Update the feed update time.
            long ts = item.getLastFeedTimestamp();
            if (DateTimeUtils.isToday(ts) || DateFormatUtils.isRecentDate(ts)) {
                itemHolder.amountView.setText(AppContext.getFormattedString(StringRes.sr_updated_recently, DateFormatUtils.formatRelativeFlags(ts, false, true)));
            } else {
                itemHolder.amountView.setText(AppContext.getFormattedString(StringRes.sr_updated_on, DateFormatUtils.formatRelativeFlags(ts, false, true)));
            }

            // Update the unread count.
            itemHolder.unreadBadge.setUnreadCount(unreadCount);

            Contact srChannel = new Contact();
            srChannel.setSessionId(SessionManager.getInstance().getSessionId());
            // A routing channel of 0 falls back to the first loaded channel, or to 0 when none are
            // loaded yet.
            long channelSeq = item.getRoutingChannel() == 0L ? (srChannels.isEmpty() ? 0L : srChannels.get(0).getSequence())
                    : item.getRoutingChannel();
            // The sequence is zero-padded to 12 digits in the last group, so 42 becomes
            // 00000000-0000-0000-0000-000000000042.
            srChannel.setId(String.format("00000000-0000-0000-0000-%012d", channelSeq));
            int index = srChannels.indexOf(srChannel);
            // An unknown channel gives index -1, which Math.max turns into 0. The index wraps
            // around the palette, so with 4 colors index 5 uses color 1.
            String color = SrColors.colors[Math.max(index, 0) % SrColors.colors.length];
            itemHolder.typeBadge.setTypeColor(Color.parseColor(color));
            itemHolder.typeBadge.setText(srChannel.getDisplayName());

            // The lambda captures this item's color and sequence, so each bind gives a recycled
            // view a fresh listener.
            holder.itemView.setOnClickListener(v -> openItem(item, color, channelSeq, v));
        } else if(holder instanceof FirstTimeViewHolder) {
            ((FirstTimeViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the per-account tip flag so applyFilter stops adding the tip, then
                    // removes index 0, the only place applyFilter inserts it. The key ends with a
                    // space and must match the other uses exactly.
                    Preferences.put(AppContext.getAppContext(),
                            SessionManager.getInstance().getCurrentAccount().getAccountId()
                            + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
                    visibleItems.remove(0);
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Items with an empty id get type 1 and the tip layout; every other item gets type 2.
        UserBinder binder = visibleItems.get(position);
        if(StringUtil.isEmpty(binder.getId())) {
            return 1;
        }
        return 2;
    }

    @Override
    public int getItemCount() {
       return visibleItems.size();
    }

    class SrViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout itemLayout;
        private TextView titleView;
        private TextView amountView;
        private TextView dateView;
        private ImageView flagIcon;
        private ExUnreadBadgeTextView unreadBadge;
        private MXSRTypeBadgeView typeBadge;

        public SrViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(IdRes.sr_title);
            amountView = (TextView) itemView.findViewById(IdRes.sr_update_time);
            dateView = (TextView) itemView.findViewById(IdRes.sr_date);
            flagIcon = (ImageView) itemView.findViewById(IdRes.sr_flag);
            unreadBadge = (ExUnreadBadgeTextView) itemView.findViewById(IdRes.sr_unread_badge);
            itemLayout = (ConstraintLayout) itemView.findViewById(IdRes.sr_item_layout);
            typeBadge = (MXSRTypeBadgeView)itemView.findViewById(IdRes.sr_type_badge);
        }
    }

    class FirstTimeViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public FirstTimeViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(IdRes.sr_tip_close);
        }
    }

    /**
     * When not searching, the result is every item plus a tip row at index 0 while the flag is
     * true (true when unset), and the reported count is allItems.size(), so the tip is not
     * counted. When searching with text, the result is items whose title contains the text in any
     * case, and the number of matches is reported. When searching with empty text, the list is
     * left empty but the full count is reported.
     */
    public void applyFilter(String text, boolean enabled) {
        searching = enabled;
        searchText = text;
        visibleItems.clear();
        if (!searching) {
            visibleItems.addAll(allItems);
            if((boolean)Preferences.get(AppContext.getAppContext(),
                    SessionManager.getInstance().getCurrentAccount().getAccountId()
                            + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true)) {
                // If the FIRST_TIME_CREATE_SR_TIP_FLAG is true, it will add a new tip item to the list.
                visibleItems.add(0, new UserBinder());
            }
            if (listener != null) {
                listener.onCountChanged(allItems.size(), this.enabled);
            }
        } else if(!StringUtil.isEmpty(text)) {
            for (UserBinder binder : allItems) {
                // Check by the title.
                if (BinderUtil.getBinderDisplayTitle(binder).toLowerCase().contains(text.toLowerCase())) {
                    visibleItems.add(binder);
                } else {
                    // The board title is checked only when the display title does not match, so an
                    // item is added at most once.
                    if (binder.getBoard().getTitle().toLowerCase().contains(text.toLowerCase())) {
                        visibleItems.add(binder);
                    }
                }
            }
            if (listener != null) {
                listener.onCountChanged(visibleItems.size(), this.enabled);
            }
        } else {
            if (listener != null) {
                listener.onCountChanged(allItems.size(), this.enabled);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the caller's list into allItems, then starts loading channels and sorts again.
     */
    public void setItems(List<UserBinder> allSr) {
        allItems.clear();
        allItems.addAll(allSr);

        srChannels.clear();
        // Results are appended to srChannels; on error srChannels is left as it is and the failure
        // is logged.
        new SrChannelLoader().retrieveChannels2(SessionManager.getInstance().getSessionId(), new ResultCallback<List<Contact>>() {
            @Override
            public void onSuccess(List<Contact> entity) {
                Log.d(SrListFragment.TAG, "retrieveSRChannels: ");
                if( entity != null)
                    srChannels.addAll(entity);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(SrListFragment.TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, errorMessage);
            }
        });

        // Orders whatever srChannels holds when this line runs, right after the request has been
        // started.
        Collections.sort(srChannels, FileListContract.byTimestamp);

        sortItems();
    }

    /**
     * Reads the per-account sort type, 1 when unset. Types 1 and 3 sort by last feed time, newest
     * or oldest first, type 2 sorts by activity time newest first, and every other value sorts by
     * activity time oldest first. The last filter is then applied again so visibleItems follows
     * the new order.
     */
    public void sortItems() {
        int type = (int) Preferences.get(context,
                SessionManager.getInstance().getCurrentAccount().getAccountId()
                        + "_sr_sort_type", 1);
        if (type == 1) { // last feed time, newest first
            Collections.sort(allItems, timeDesc);
        } else if (type == 3) { // last feed time, oldest first
            Collections.sort(allItems, timeAsc);
        } else if (type == 2) { // reopen or create time, newest first
            Collections.sort(allItems, activityDesc);
        } else { // reopen or create time, oldest first
            Collections.sort(allItems, activityAsc);
        }
        applyFilter(searchText, searching);
    }

    public void setListener(CountListener listener) {
        this.listener = listener;
    }

    /**
     * Does not refresh the view; the new value takes effect on the next bind and the next count
     * report.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
