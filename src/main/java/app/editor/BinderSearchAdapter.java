/*
 * Shows a list of binders that can be narrowed by a case-insensitive substring of each binder's
 * display title. setItems replaces the full list under a lock and then re-runs the current query
 * through setQuery. The Android Filter copies the full list under the same lock and picks the
 * matching binders. publishResults then swaps in the rows to display and redraws them. Each row
 * shows the cover and title, plus an icon for two channel status values, and a tap on a row passes
 * the bound binder to the click listener.
 */
package app.editor;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.model.UserBinder;
import app.util.BinderUtil;

import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BinderSearchAdapter extends RecyclerView.Adapter<BinderSearchAdapter.BinderViewHolder> {

    /**
     * Created lazily by getFilter and reused for every later query.
     */
    protected Filter binderFilter;
    private OnBinderClickListener onBinderItemClickListener;
    /**
     * Rows that are actually shown. publishResults replaces this list wholesale, while
     * userBinderList is the unfiltered source and is guarded by lock.
     */
    private List<UserBinder> userBinderDisplayList = new ArrayList<>();
    private List<UserBinder> userBinderList = new ArrayList<>();

    public BinderSearchAdapter(OnBinderClickListener onBinderItemClickListener) {
        this.onBinderItemClickListener = onBinderItemClickListener;
    }

    @NonNull
    @Override
    public BinderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_add_content_group, viewGroup, false);
        return new BinderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BinderViewHolder binderViewHolder, int i) {
        // Positions index the filtered display list, not the full source list.
        UserBinder userBinder = userBinderDisplayList.get(i);
        CoverViewHelper.loadBinderCoverSimple(binderViewHolder.avatar, userBinder);

        String title = BinderUtil.getBinderDisplayTitle(userBinder);
        binderViewHolder.nameView.setText(title);

        // Only channel status 20 or 10 shows the icon; every other value hides it with GONE, so no
        // space is left for it.
        boolean isSpecialBinder = BinderUtil.getBinderChannelStatus(userBinder) == 20 ||
                BinderUtil.getBinderChannelStatus(userBinder) == 10 ? true : false;
        binderViewHolder.icon.setVisibility(isSpecialBinder ? View.VISIBLE : View.GONE);

        // The click handler reads the binder back from the tag, so a recycled row always reports
        // the binder it is currently bound to.
        binderViewHolder.itemView.setTag(userBinder);
        binderViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserBinder userBinder = (UserBinder) v.getTag();
                if (onBinderItemClickListener != null) {
                    onBinderItemClickListener.onBinderClick(v, userBinder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userBinderDisplayList.size();
    }

    public void setItems(List<UserBinder> userBinderList) {
        // Same lock that performFiltering takes while it copies this list on the filter's worker
        // thread.
        synchronized (lock) {
            this.userBinderList.clear();
            if (userBinderList != null) {
                this.userBinderList.addAll(userBinderList);
            }
        }
        // Re-applies the last query so the displayed rows reflect the new items. A null query
        // displays everything.
        setQuery(query);
    }

    protected String query;
    protected final Object lock = new Object();

    public Filter getFilter() {
        if (binderFilter == null) {
            binderFilter = new BinderFilter();
        }
        return binderFilter;
    }

    /**
     * Filtering runs asynchronously, so the display list only changes later, when publishResults
     * runs.
     */
    public void setQuery(String query) {
        this.query = query;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    /**
     * An empty query matches every binder. A binder with an empty title never matches a non-empty
     * query. Both sides are lowercased with Locale.ENGLISH, so query "Proj" matches the title "My
     * project".
     */
    protected boolean matchesQuery(UserBinder userBinder) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        String title = BinderUtil.getBinderDisplayTitle(userBinder);
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        return title.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    private class BinderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Initiate our results object
            FilterResults results = new FilterResults();
            // The constraint only decides which branch runs; matchesQuery tests each item against
            // the adapter's query field.
            if (constraint != null && constraint.length() != 0) {
                List<UserBinder> localList = null;
                synchronized (lock) {
                    // Copying under the lock lets the loop iterate without racing a concurrent
                    // setItems.
                    localList = new ArrayList<UserBinder>(userBinderList);
                }
                final int count = localList.size();
                List<UserBinder> newValues = new ArrayList<UserBinder>();
                for (int i = 0; i < count; i++) {
                    UserBinder item = localList.get(i);
                    // Match the current query against binder titles
                    if (matchesQuery(item)) {
                        newValues.add(item);
                    }
                }
                // Set and return
                results.values = newValues;
                results.count = newValues.size();
            } else {
                // A null or empty constraint yields a copy of the whole list, so every binder is
                // shown.
                List<UserBinder> newValues = null;
                synchronized (lock) {
                    newValues = new ArrayList<UserBinder>(userBinderList);
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering always stores a List of UserBinder in values, so this cast holds.
            // Filter delivers publishResults on the UI thread, where the list swap and redraw must
            // happen.
            userBinderDisplayList = (List<UserBinder>) results.values;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Uses the display title, the same text that matching uses.
            return BinderUtil.getBinderDisplayTitle((UserBinder) resultValue);
        }
    }

    /**
     * Caches the cover, title and icon views that onBindViewHolder fills for each row.
     */
    class BinderViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView avatar;
        private TextView nameView;
        private ImageView icon;

        public BinderViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(IdRes.av_content_group_avatar);
            nameView = itemView.findViewById(IdRes.tv_content_group_title);
            icon = itemView.findViewById(IdRes.iv_content_group_preview);
        }

    }

    /**
     * Receives the tapped row's view and the binder stored in its tag.
     */
    public interface OnBinderClickListener {

        void onBinderClick(View view, UserBinder userBinder);
    }
}
