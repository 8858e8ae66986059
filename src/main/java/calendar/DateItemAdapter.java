/*
 * Feeds a RecyclerView with a time-ordered list of DateItems: an item holding a UserBinder is
 * shown as a meet row, and one without a binder as a placeholder row. Callers edit the list
 * through add, insert, remove, move and ensureTodayHeader, then call sortItems or
 * notifyDataSetChanged. Every full data-set change fires the registered observer, which rebuilds
 * restartItems (the meets BinderUtil says can be restarted) and posts it on the app event bus.
 * onBindViewHolder reads restartItems so each meet row knows whether it is restartable.
 */
package calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.config.LayoutRes;
import app.model.BinderEntity;
import app.model.UserBinder;
import app.pdfform.DateItem;
import app.util.BinderUtil;
import app.util.DateFormats;
import bus.AppEventBus;

import com.belrazo.mepsdk.calendar.MeetItemViewHolder;
import com.belrazo.util.Log;
import event.BusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DateItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ik.t";
    private Context context;
    private View.OnClickListener clickListener = null;
    /**
     * Only a full notifyDataSetChanged reaches onChanged. setItems and insertItems send no
     * notification at all, so restartItems keeps its old contents until a caller triggers a full
     * refresh.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override // androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
        public void onChanged() {
            DateItemAdapter.this.refreshRestartList();
        }
    };
    private List<DateItem> items = new ArrayList();
    /**
     * Despite its name, this map is keyed by meet session key, not by day; each entry holds every
     * meet binder in the list that shares that key.
     */
    private Map<String, List<UserBinder>> itemsByDay = new HashMap();
    private List<UserBinder> restartItems = new ArrayList();
    /**
     * Meet items are ordered by BinderUtil.getSortTime and placeholders by their item date, so
     * both kinds interleave on one time line.
     */
    private Comparator<DateItem> itemComparator = new Comparator<DateItem>() {
        @Override // java.util.Comparator
        public int compare(DateItem dateItem1, DateItem dateItem2) {
            long t1;
            long t2;
            UserBinder binder1 = dateItem1.getBinder();
            UserBinder binder2 = dateItem2.getBinder();
            if (binder1 != null) {
                t1 = BinderUtil.getSortTime(binder1);
            } else {
                t1 = dateItem1.getDate().getTime();
            }
            if (binder2 != null) {
                t2 = BinderUtil.getSortTime(binder2);
            } else {
                t2 = dateItem2.getDate().getTime();
            }
            // Returns only the sign instead of casting t1 - t2, so a large long difference can
            // never overflow an int. For example, 5000 against 3000 gives 1.
            return t1 == t2 ? 0 : t1 - t2 > 0 ? 1 : -1;
        }
    };

    public DateItemAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        registerAdapterDataObserver(this.dataObserver);
    }

    /**
     * Works in two passes: it first groups all meets by session key, then asks
     * BinderUtil.canRestartMeet about each meet together with its whole group. This way the check
     * also sees siblings that appear later in the list.
     */
    private void refreshRestartList() {
        this.itemsByDay.clear();
        for (DateItem dateItem : this.items) {
            UserBinder item = dateItem.getBinder();
            if (item != null && item.isMeet()) {
                String meetKey = item.getMeetSessionKey();
                List<UserBinder> sameDayMeets = this.itemsByDay.get(meetKey);
                if (sameDayMeets == null) {
                    sameDayMeets = new ArrayList<>();
                }
                sameDayMeets.add(item);
                this.itemsByDay.put(meetKey, sameDayMeets);
            }
        }
        this.restartItems.clear();
        for (DateItem dateItem2 : this.items) {
            UserBinder item2 = dateItem2.getBinder();
            if (item2 != null && item2.isMeet()) {
                String meetKey2 = item2.getMeetSessionKey();
                if (BinderUtil.canRestartMeet(item2, this.itemsByDay.get(meetKey2))) {
                    this.restartItems.add(item2);
                }
            }
        }
        // Posts restartItems under event code 212 each time the list is rebuilt, even when it is
        // empty.
        AppEventBus.getInstance().post(new BusEvent(this.restartItems, 212));
        Log.d(TAG, "handlerItemsMap mRestartList = {}", this.restartItems);
    }

    /**
     * With shouldRefresh false, the row is appended unsorted and stays unseen until a later
     * sortItems or notify.
     */
    public void addItem(DateItem item, boolean shouldRefresh) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        this.items.add(item);
        if (shouldRefresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes today's placeholder rows while scanning; if no meet falls on today, it appends a
     * fresh today placeholder and resorts. The scan stops at the first meet dated today that is
     * found after a removal. For example, [placeholder today, meet today] drops the placeholder
     * and adds nothing, while [meet yesterday] gains a today placeholder. An empty list gets
     * nothing, and when no resort happens, no notify is sent.
     */
    public void ensureTodayHeader() {
        boolean hasToday = false;
        boolean remove = false;
        List<DateItem> list = this.items;
        if (list != null) {
            Iterator<DateItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                DateItem item = iterator.next();
                // Days are compared by their formatted strings, so two times count as the same day
                // whenever DateFormats.formatDate renders them identically.
                if (TextUtils.equals(DateFormats.formatDate(new Date().getTime()), DateFormats.formatDate(item.getDate().getTime()))) {
                    if (item.getBinder() == null) {
                        iterator.remove();
                        remove = true;
                    } else {
                        hasToday = true;
                        if (remove) {
                            break;
                        }
                    }
                }
            }
            if (!hasToday && !this.items.isEmpty()) {
                Date today = new Date();
                String dateFormated = DateFormats.formatDate(today.getTime());
                this.items.add(new DateItem(today, dateFormated, null));
                sortItems();
            }
        }
    }

    public DateItem getItem(int position) {
        List<DateItem> list = this.items;
        // An out-of-range position returns null, which getItemViewType treats as a placeholder.
        if (list == null || position <= -1 || position >= list.size()) {
            return null;
        }
        return this.items.get(position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        // Placeholder rows use a fixed layout and need no binding.
        if (type == 100) {
            DateItem dateItem = this.items.get(position);
            UserBinder item = dateItem.getBinder();
            ((MeetItemViewHolder) viewHolder).bind(dateItem, this.restartItems.contains(item));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 100 is a row with a binder and 101 is any other row; see getItemViewType.
        if (viewType == 100) {
            View view = LayoutInflater.from(this.context).inflate(LayoutRes.calendar_meet_item, parent, false);
            MeetItemViewHolder holder = new MeetItemViewHolder(this.context, view, this.clickListener);
            return holder;
        }
        View placeholder = LayoutInflater.from(this.context).inflate(LayoutRes.calendar_placeholder_item, parent, false);
        PlaceholderViewHolder holder2 = new PlaceholderViewHolder(placeholder);
        return holder2;
    }

    /**
     * Expects items sorted by date. Returns the first item on the same formatted day as date, else
     * the first item later than it, else the last index. For example, with items on Mon, Wed and
     * Fri, Tue passes Mon and stops at Wed, returning 1; Sat runs off the end and returns 2. An
     * empty list gives -1, and so does a null one.
     */
    public int findPosition(Date date) {
        List<DateItem> list = this.items;
        if (list != null) {
            int i = 0;
            while (true) {
                if (i < this.items.size()) {
                    DateItem dateItem = this.items.get(i);
                    if (!TextUtils.equals(DateFormats.formatDate(date.getTime()), DateFormats.formatDate(dateItem.getDate().getTime()))) {
                        if (dateItem.getDate().getTime() <= date.getTime()) {
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    i = -1;
                    break;
                }
            }
            return i == -1 ? this.items.size() - 1 : i;
        }
        return -1;
    }

    /**
     * Neither sorts nor notifies; position must lie in 0..size, or addAll throws.
     */
    public void insertItems(List<DateItem> items, int position) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        this.items.addAll(position, items);
    }

    public boolean containsItem(UserBinder binder) {
        List<DateItem> list = this.items;
        if (list != null && binder != null) {
            for (DateItem dateItem : list) {
                UserBinder item = dateItem.getBinder();
                if (item != null && binder.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts items per formatted day while searching for the binder, and the last matching item
     * wins. If that item was alone on its day, its day label is returned; otherwise, or when
     * nothing matches, the result is empty. For example, removing one of two meets on the same day
     * returns an empty string. A null binder returns at once, without any refresh.
     */
    public String removeItem(UserBinder binder, boolean shouldRefresh) {
        String lastItemDayMarkToRemove = "";
        if (binder == null) {
            return "";
        }
        List<DateItem> list = this.items;
        if (list != null) {
            Map<String, Integer> sameDayCountMap = new HashMap<>();
            DateItem itemToRemove = null;
            for (DateItem dateItem : this.items) {
                BinderEntity item = dateItem.getBinder();
                String dateFormated = DateFormats.formatDate(dateItem.getDate().getTime());
                int count = 0;
                if (sameDayCountMap.containsKey(dateFormated)) {
                    count = sameDayCountMap.get(dateFormated).intValue();
                }
                sameDayCountMap.put(dateFormated, Integer.valueOf(count + 1));
                if (item != null && item.equals(binder)) {
                    itemToRemove = dateItem;
                }
            }
            if (itemToRemove != null) {
                String dateFormated2 = DateFormats.formatDate(itemToRemove.getDate().getTime());
                if (sameDayCountMap.get(dateFormated2).intValue() <= 1) {
                    lastItemDayMarkToRemove = dateFormated2;
                }
                this.items.remove(itemToRemove);
            }
        }
        if (shouldRefresh) {
            notifyDataSetChanged();
        }
        return lastItemDayMarkToRemove;
    }

    public boolean isRestartItem(UserBinder binder) {
        return this.restartItems.contains(binder);
    }

    public void setItems(List<DateItem> items) {
        this.items = items;
    }

    /**
     * True when every row is a placeholder, which includes an empty list.
     */
    public boolean isEmpty() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            int type = getItemViewType(i);
            if (type == 100) {
                return false;
            }
        }
        return true;
    }

    /**
     * The notify here also rebuilds restartItems through the observer.
     */
    public void sortItems() {
        Collections.sort(this.items, this.itemComparator);
        notifyDataSetChanged();
    }

    /**
     * Counts days and builds its return value the same way as removeItem, but the matched item
     * stays in the list. It is re-dated to the binder's current sort time, with the date parsed
     * back from the same formatted string that becomes its label. With shouldRefresh the list is
     * resorted so the item moves to its new day; without it the list is left out of order.
     */
    public String moveItem(UserBinder binder, boolean shouldRefresh) {
        String lastItemDayMarkToRemove = "";
        if (binder == null) {
            return "";
        }
        List<DateItem> list = this.items;
        if (list != null) {
            Map<String, Integer> sameDayCountMap = new HashMap<>();
            DateItem itemToRemove = null;
            for (DateItem dateItem : this.items) {
                BinderEntity item = dateItem.getBinder();
                String dateFormated = DateFormats.formatDate(dateItem.getDate().getTime());
                int count = 0;
                if (sameDayCountMap.containsKey(dateFormated)) {
                    count = sameDayCountMap.get(dateFormated).intValue();
                }
                sameDayCountMap.put(dateFormated, Integer.valueOf(count + 1));
                if (item != null && item.equals(binder)) {
                    itemToRemove = dateItem;
                }
            }
            if (itemToRemove != null) {
                String dateFormated2 = DateFormats.formatDate(itemToRemove.getDate().getTime());
                if (sameDayCountMap.get(dateFormated2).intValue() <= 1) {
                    lastItemDayMarkToRemove = dateFormated2;
                }
                String dateFormated3 = DateFormats.formatDate(BinderUtil.getSortTime(binder));
                itemToRemove.setDate(DateFormats.parseDate(dateFormated3));
                itemToRemove.setLabel(dateFormated3);
            }
        }
        if (shouldRefresh) {
            sortItems();
        }
        return lastItemDayMarkToRemove;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<DateItem> list = this.items;
        return list != null ? list.size() : 0;
    }

    /**
     * The position doubles as the id, so an item's id changes whenever rows before it are inserted
     * or removed.
     */
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int i) {
        return i;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        DateItem item = getItem(position);
        if (item == null || item.getBinder() == null) {
            return 101;
        }
        return 100;
    }

    class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
