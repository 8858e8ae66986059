/*
 * Holds a full contact list plus a filtered list, and binds the filtered one to rows showing each
 * number and date with a pick button. applyQuery stores the query and the hide-when-empty switch,
 * then runs ListFilter. ListFilter builds a fresh matching list on a worker thread, and
 * publishResults installs it as filteredItems. The selection listener then learns the new count
 * and whether a non-empty query found nothing. Tapping a row's button sends that row's contact to
 * onContactPicked.
 */
package app.contacts2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;
import app.model.UserRelation;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter that shows a filterable list of contacts.
 */
public class FilterableListAdapter extends RecyclerView.Adapter<FilterableListAdapter.ContactItemHolder> {
    /**
     * The same list object passed to setItems, since setItems assigns without copying.
     */
    private List<UserRelation> items = new ArrayList<>();
    private List<UserRelation> filteredItems = new ArrayList<>();

    private boolean hideAllWhenEmpty; // Hide all items if query is empty
    private String query;
    private ListEventListener eventListener;
    private ContactPickerFragment.PickerCallbacks selectionListener;
    /**
     * Held only while the empty-query branch of performFiltering reads items.
     */
    protected final Object lock = new Object();

    // The filter for filtering contacts.
    protected Filter filter;

    private void notifySelected(UserRelation item, View view) {
        ContactPickerFragment.PickerCallbacks listener = selectionListener;
        if (listener != null) {
            listener.onContactPicked(item);
        }
    }

    /**
     * Creates a single ListFilter lazily and reuses it on later calls.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ListFilter();
        }
        return filter;
    }

    /**
     * Checks whether the contact matches the current query.
     */
    protected boolean matchesQuery(UserRelation contact) {
        // Reads the query field, not the filter constraint. The two agree because applyQuery
        // passes this.query to the filter.
        if (TextUtils.isEmpty(query)) {
            // An empty query matches every contact.
            return true;
        }

        // A contact with no number never matches a non-empty query. Example: the query "AB"
        // matches the number "xab1", because both sides are lowercased with the English locale.
        String number = contact.getNumber();
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        // match the query just in number
        return number.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(ContactItemHolder holder, int position) {
        UserRelation item = filteredItems.get(position);
        holder.nameView.setText(AppContext.formatString(StringRes.contact_number, item.getNumber()));
        holder.subtitleView.setText(AppContext.formatString(StringRes.contact_date, DateTimeUtils.formatSmartDate(item.getTimestamp())));
        holder.actionButton.setOnClickListener(v -> {
            notifySelected(item, v);
        });

        // The last row gets the extra list_bottom_spacing margin. Every other row gets back the
        // margin saved when its holder was made. Because holders are recycled, a row that was once
        // last would otherwise keep the extra spacing.
        if (position == getItemCount() - 1) {
            // Margin bottom for the last item
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = holder.itemView.getResources().getDimensionPixelSize(DimenRes.list_bottom_spacing);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = holder.defaultBottomMargin;
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public ContactItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_contact, parent, false);
        return new ContactItemHolder(view);
    }

    /**
     * Filtering the items in the list.
     *
     * @param query         the query to match
     * @param hideAllWhenEmpty hide all items when query is empty
     */
    public void applyQuery(String query, boolean hideAllWhenEmpty) {
        this.query = query;
        this.hideAllWhenEmpty = hideAllWhenEmpty;
        final Filter filter = getFilter();
        if (filter != null) {
            // Filter.filter queues the work, so filteredItems is not updated when this returns.
            filter.filter(this.query);
        }
    }

    public void setItems(List<UserRelation> items) {
        this.items = items;
        // Always re-filters with hide-when-empty off, so a new list shows every item while the
        // query is empty.
        applyQuery(this.query, false);
    }

    @Override
    public int getItemCount() {
        // Returns 0 if the published list is null.
        return filteredItems != null ? filteredItems.size() : 0;
    }

    public List<UserRelation> getFilteredItems() {
        return filteredItems;
    }

    public void setSelectionListener(ContactPickerFragment.PickerCallbacks listener) {
        this.selectionListener = listener;
    }

    public void setEventListener(ListEventListener listener) {
        this.eventListener = listener;
    }

    class ContactItemHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView subtitleView;
        private MaterialButton actionButton;
        /**
         * Captured from the inflated layout at construction, so rebinding can restore it after the
         * last-row spacing was applied.
         */
        private int defaultBottomMargin;

        public ContactItemHolder(View view) {
            super(view);
            defaultBottomMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
            nameView = (TextView) view.findViewById(IdRes.contact_name);
            subtitleView = (TextView) view.findViewById(IdRes.contact_subtitle);
            actionButton = (MaterialButton) view.findViewById(IdRes.action_button);
        }
    }

    /**
     * Declares no methods. The fragment implements it and setEventListener stores it.
     */
    interface ListEventListener {
    }

    /**
     * results.values is a new list; publishResults installs it as filteredItems on the main
     * thread, notifies and reports the count.
     */
    class ListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<UserRelation> result = new ArrayList<>();
            // With an empty constraint the result is all items, or no items when hideAllWhenEmpty
            // is set. Otherwise it holds every item for which matchesQuery is true, in their
            // original order.
            if (constraint == null || constraint.length() == 0) {
                // Empty query: show all items unless they should be hidden
                synchronized (lock) {
                    if (hideAllWhenEmpty) {
                        result.clear();
                    } else {
                        result.clear();
                        result.addAll(items);
                    }
                }
                results.values = result;
                results.count = result.size();
            } else {
                // We perform filtering operation
                for (int i = 0; i < items.size(); i++) {
                    UserRelation item = items.get(i);
                    if (matchesQuery(item)) {
                        result.add(item);
                    }
                }
                results.values = result;
                results.count = result.size();
            }

            return results;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread, and replaces filteredItems with a new list instead of
            // changing the old one.
            filteredItems = (List<UserRelation>) results.values;
            notifyDataSetChanged();
            if (selectionListener != null) {
                // Example: the query "9" matching nothing gives count 0 and hasQuery true. An
                // empty query with hiding on gives count 0 and hasQuery false.
                selectionListener.onCountChanged(results.count, results.count == 0 && !TextUtils.isEmpty(query));
            }
        }
    }
}
