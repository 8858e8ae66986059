/*
 * Feeds a RecyclerView of meeting entries using four row layouts: reminder, action and detail rows
 * chosen by each item's getSelectedIndex, plus an expand/collapse header. With more than two
 * items, only the first two and the header show until the header is tapped, and tapping again
 * collapses the list and reports onCollapsed. Row buttons and popup menu choices become
 * ReminderActionListener calls, with reminder offsets in milliseconds. Time ranges and countdowns
 * are computed from each item's timestamps against the current clock whenever a row is bound.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.util.DateFormatUtils;

import java.util.ArrayList;

class ReminderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Callbacks through which row buttons, popup menu choices and collapsing of the list reach the
     * host.
     */
    interface ReminderActionListener {
        void onAccept(MeetWrapper meetWrapper);

        void onJoin(MeetWrapper meetWrapper);

        void onDecline(MeetWrapper meetWrapper);

        void onStart(MeetWrapper meetWrapper);

        void onReschedule(MeetWrapper meetWrapper);

        /**
         * Receives an offset in milliseconds picked from the options menu, or -1 when the first
         * entry is chosen on a reminder row.
         */
        void onSetReminder(MeetWrapper meetWrapper, long milliseconds);

        void onCollapsed();

        void onDismiss(MeetWrapper meetWrapper);
    }

    private final Context context;

    private final ReminderActionListener listener;

    /**
     * Held by reference from setItems; item indexes map straight onto adapter positions, and the
     * header, when shown, comes after the visible items.
     */
    private ArrayList<MeetWrapper> items = new ArrayList<>();

    /**
     * Only matters with more than two items; setItems resets it to false whenever fewer than three
     * arrive.
     */
    private boolean expanded;

    private final Resources resources;

    public ReminderListAdapter(Context context, ReminderActionListener listener) {
        this.expanded = false;

        this.context = context;
        this.listener = listener;
        resources = context.getResources();
    }

    /**
     * Rebinds everything because the row count switches between 3 and size+1; the listener hears
     * only the collapse, not the expand.
     */
    private void onExpandClick(View view) {
        expanded = !expanded;
        notifyDataSetChanged();
        if (!expanded) {
            listener.onCollapsed();
        }
    }

    /**
     * Ids are the ones added in showOptionsMenu. Id 0 dismisses on a row of selected index 1 and
     * passes -1 on index 0; ids 1 to 6 pass 0, 5, 10, 15, 30 and 60 minutes as milliseconds.
     * Returning true marks the click handled, even for an unmatched id.
     */
    private boolean onMenuItemClick(MeetWrapper item, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 0:
                if (item.getSelectedIndex() == 1) {
                    listener.onDismiss(item);
                } else if (item.getSelectedIndex() == 0) {
                    listener.onSetReminder(item, -1);
                }
                return true;
            case 1:
                listener.onSetReminder(item, 0L);
                return true;
            case 2:
                listener.onSetReminder(item, 300000L);
                return true;
            case 3:
                listener.onSetReminder(item, 600000L);
                return true;
            case 4:
                listener.onSetReminder(item, 900000L);
                return true;
            case 5:
                listener.onSetReminder(item, 1800000L);
                return true;
            case 6:
                listener.onSetReminder(item, 3600000L);
                return true;
        }
        return true;
    }

    /**
     * The menu is rebuilt on each tap, so its offsets match the time left at that moment; only
     * reminder rows (selected index 0) get offsets, and action rows get just the first entry.
     */
    private void showOptionsMenu(MeetWrapper item, View anchorView) {
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        if (Build.VERSION.SDK_INT >= 23) {
            popupMenu.setGravity(8388613);
        }
        Menu menu = popupMenu.getMenu();
        // Always present; its effect depends on the row's selected index and is resolved in
        // onMenuItemClick.
        menu.add(0, 0, 0, StringRes.A6);
        if (item.getSelectedIndex() == 0) {
            // Only offer reminder offsets that still lie before the start time
            long untilMillis = item.getLastActivityTime() - System.currentTimeMillis();
            // Example: 12 minutes left is 720000 ms, which passes the 0, 300000 and 600000 checks,
            // so ids 1, 2 and 3 appear; a start already past leaves only the first entry.
            if (untilMillis > 0L) {
                menu.add(0, 1, 0, StringRes.Wk);
            }
            if (untilMillis > 300000L) {
                menu.add(0, 2, 0,
                        resources.getString(StringRes.Zk,
                                Integer.valueOf(5)));
            }
            if (untilMillis > 600000L) {
                menu.add(0, 3, 0,
                        resources.getString(StringRes.Zk,
                                Integer.valueOf(10)));
            }
            if (untilMillis > 900000L) {
                menu.add(0, 4, 0,
                        resources.getString(StringRes.Zk,
                                Integer.valueOf(15)));
            }
            if (untilMillis > 1800000L) {
                menu.add(0, 5, 0,
                        resources.getString(StringRes.Zk,
                                Integer.valueOf(30)));
            }
            if (untilMillis > 3600000L) {
                menu.add(0, 6, 0, resources
                        .getString(StringRes.Yk, Integer.valueOf(1)));
            }
        }
        // The lambda captures this row's item, so the choice acts on the entry the menu was opened
        // for.
        popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemClick(item, menuItem));
        popupMenu.show();
    }

    /**
     * Collapsed, the label is formatted with the total item count, not only the hidden ones.
     */
    private void bindHeader(HeaderHolder holder) {
        if (expanded) {
            holder.header.setText(StringRes.UA);
        } else {
            Resources res = context.getResources();
            holder.header.setText(res.getString(StringRes.TA,
                    Integer.valueOf(this.items.size())));
        }
        holder.header.setOnClickListener(this::onExpandClick);
    }

    /**
     * Detail rows (selected index 2) carry accept and decline buttons; the status text depends
     * only on hasRemainingTime.
     */
    private void bindDetail(DetailHolder holder, MeetWrapper item) {
        if (item.hasRemainingTime()) {
            holder.status.setText(StringRes.Xf);
        } else {
            holder.status.setText(StringRes.Rf);
        }
        long from = item.getLastActivityTime();
        long to = item.getLastMessageTime();
        holder.title.setText(item.getTitle());
        holder.time.setText(formatRange(from, to));
        holder.subtitle.setText(item.getDisplayName());
        holder.acceptButton.setOnClickListener(view -> onAcceptClick(item, view));
        holder.declineButton.setOnClickListener(view -> onDeclineClick(item, view));
    }

    private void bindAction(ActionHolder holder, MeetWrapper item) {
        long from, to;
        // Without a start time, show a one-hour range from the first timestamp
        boolean hasLastActivity = (item.getLastActivityTime() > 0L);
        if (hasLastActivity) {
            from = item.getLastActivityTime();
        } else {
            from = item.getFirstTimestamp();
        }
        if (hasLastActivity) {
            to = item.getLastMessageTime();
        } else {
            // Example: a first timestamp T gives the range T to T + 3600000.
            to = item.getFirstTimestamp() + 3600000L;
        }
        holder.title.setText(item.getTitle());
        holder.time.setText(formatRange(from, to));
        // Button choice in priority order: the current live meet gets join, otherwise a locked
        // item that is not read-only gets start, and everything else gets reschedule.
        if (LiveMeetManager.isCurrentMeet(item.getSessionKey())) {
            holder.actionButton.setText(StringRes.Uk);
            holder.actionButton.setOnClickListener(view -> onJoinClick(item, view));
        } else if (!item.isReadOnly() && item.isLocked()) {
            holder.actionButton.setText(StringRes.ko);
            holder.actionButton.setOnClickListener(view -> onStartClick(item, view));
        } else {
            holder.actionButton.setText(StringRes.kd);
            holder.actionButton.setOnClickListener(view -> onRescheduleClick(item, view));
        }
        holder.menuView.setOnClickListener(view -> onActionMenuClick(item, holder, view));
    }

    /**
     * The countdown targets getLastActivityTime at bind time, so its text changes only when the
     * row is rebound.
     */
    private void bindReminder(ReminderHolder holder, MeetWrapper item) {
        long from = item.getLastActivityTime();
        long to = item.getLastMessageTime();
        item.getMeet().load();
        holder.title.setText(item.getTitle());
        holder.time.setText(formatRange(from, to));
        holder.remaining.setText(formatRemaining(this.resources, from));
        holder.menuView.setOnClickListener(view -> onReminderMenuClick(item, holder, view));
    }

    /**
     * Picks the coarsest unit that fits and rounds down; the one-unit bands (under 2 minutes, 1 to
     * 2 hours, 1 to 2 days, 1 to 2 weeks) format a fixed 1.
     */
    private static String formatRemaining(Resources resources, long targetTime) {
        long diff = targetTime - System.currentTimeMillis();
        // A target already in the past gives a negative diff and also lands here.
        if (diff < 120000L) {
            return resources.getString(StringRes.Pv, 1);
        }
        if (diff < 3600000L) {
            // Example: 45 minutes left is 2700000 ms, and floorDiv by 60000 gives 45.
            return resources.getString(StringRes.Qv, Math.floorDiv(diff, 60000L));
        }
        if (diff < 7200000L) {
            return resources.getString(StringRes.VF, 1);
        }
        if (diff < 86400000L) {
            return resources.getString(StringRes.WF, Math.floorDiv(diff, 3600000L));
        }
        if (diff < 172800000L) {
            return resources.getString(StringRes.AF, 1);
        }
        if (diff < 604800000L) {
            return resources.getString(StringRes.BF, Math.floorDiv(diff, 86400000L));
        }
        if (diff < 1209600000L) {
            return resources.getString(StringRes.zG, 1);
        }
        // Example: 20 days is 1728000000 ms, and floorDiv by 604800000 gives 2.
        return resources.getString(StringRes.AG, Math.floorDiv(diff, 604800000L));
    }

    /**
     * The start is formatted relative to today and the end as day and time, joined by a hyphen,
     * even when both fall on the same day.
     */
    private static String formatRange(long start, long end) {
        return DateFormatUtils.formatRelativeOrToday(start, false) + "-" + DateFormatUtils.formatDayAndTime(end);
    }

    /**
     * Once the list drops below three, expanded resets, so a list that later grows past two starts
     * collapsed again.
     */
    void setItems(ArrayList<MeetWrapper> items) {
        this.items = items;
        if (items.size() < 3) {
            this.expanded = false;
        }
    }

    // With more than two items the last row is the expand/collapse header
    @Override
    public int getItemCount() {
        int size = items.size();
        if (size <= 2)
            return size;
        if (expanded)
            return size + 1;
        // Example: five items give 3 rows when collapsed (two items and the header) and 6 when
        // expanded.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is the last position whenever more than two items exist; every other position
        // uses the item's selected index, and onCreateViewHolder builds holders only for types 0
        // to 3.
        if (items.size() > 2 && position == getItemCount() - 1)
            return 3;
        return items.get(position).getSelectedIndex();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatch is by holder class, so the header row never indexes into items, though its
        // position equals items.size() when expanded.
        if (viewHolder instanceof ReminderHolder) {
            bindReminder((ReminderHolder) viewHolder, items.get(position));
        } else if (viewHolder instanceof ActionHolder) {
            bindAction((ActionHolder) viewHolder, items.get(position));
        } else if (viewHolder instanceof DetailHolder) {
            bindDetail((DetailHolder) viewHolder, items.get(position));
        } else if (viewHolder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) viewHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0)
            return new ReminderHolder(inflater.inflate(LayoutRes.D8, parent, false));
        if (1 == viewType)
            return new ActionHolder(inflater.inflate(LayoutRes.B8, parent, false));
        if (2 == viewType)
            return new DetailHolder(inflater.inflate(LayoutRes.C8, parent, false));
        if (3 == viewType)
            return new HeaderHolder(inflater.inflate(LayoutRes.A8, parent, false));
        return null;
    }

    private void onAcceptClick(MeetWrapper meet, View view) {
        this.listener.onAccept(meet);
    }

    private void onDeclineClick(MeetWrapper meet, View view) {
        this.listener.onDecline(meet);
    }

    private void onJoinClick(MeetWrapper meet, View view) {
        this.listener.onJoin(meet);
    }

    private void onStartClick(MeetWrapper meet, View view) {
        this.listener.onStart(meet);
    }

    private void onRescheduleClick(MeetWrapper meet, View view) {
        this.listener.onReschedule(meet);
    }

    private void onActionMenuClick(MeetWrapper meet, ActionHolder holder, View view) {
        showOptionsMenu(meet, holder.menuView);
    }

    private void onReminderMenuClick(MeetWrapper meet, ReminderHolder holder, View view) {
        showOptionsMenu(meet, holder.menuView);
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView header;

        public HeaderHolder(View itemView) {
            super(itemView);
            this.header = itemView.findViewById(IdRes.lx);
        }
    }

    private static class DetailHolder extends RecyclerView.ViewHolder {
        private final TextView status;
        private final TextView title;
        private final TextView time;
        private final TextView subtitle;
        private final Button declineButton;
        private final Button acceptButton;

        public DetailHolder(View itemView) {
            super(itemView);
            this.status = itemView.findViewById(IdRes.nx);
            this.title = itemView.findViewById(IdRes.ox);
            this.time = itemView.findViewById(IdRes.ix);
            this.subtitle = itemView.findViewById(IdRes.mx);
            this.declineButton = itemView.findViewById(IdRes.jx);
            this.acceptButton = itemView.findViewById(IdRes.fx);
        }
    }

    /**
     * Title, time and menu views share the same ids across the action, detail and reminder
     * layouts.
     */
    private static class ActionHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView time;
        private final Button actionButton;
        private final View menuView;

        public ActionHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(IdRes.ox);
            this.time = itemView.findViewById(IdRes.ix);
            this.actionButton = itemView.findViewById(IdRes.gx);
            this.menuView = itemView.findViewById(IdRes.kx);
        }
    }

    private static class ReminderHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView time;
        private final TextView remaining;
        private final View menuView;

        public ReminderHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(IdRes.ox);
            this.time = itemView.findViewById(IdRes.ix);
            this.remaining = itemView.findViewById(IdRes.hx);
            this.menuView = itemView.findViewById(IdRes.kx);
        }
    }
}
