package chatsearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.StringRes;
import com.google.android.material.button.MaterialButton;

/**
 * The search row at the top of the timeline: a search field and the filter button, which shows
 * how many filters are on. The query survives rebinding.
 */
public class ChipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final SearchView.OnQueryTextListener queryListener;
    private final View.OnClickListener filterListener;
    private String query = "";
    private int filterCount;
    private SearchView searchView;

    public ChipAdapter(Context context, SearchView.OnQueryTextListener queryListener, View.OnClickListener filterListener) {
        this.context = context;
        this.queryListener = queryListener;
        this.filterListener = filterListener;
    }

    public String getQuery() {
        return query;
    }

    public void clearQuery() {
        query = "";
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    public void setFilterCount(int count) {
        filterCount = count;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchView = new SearchView(context);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(context.getString(StringRes.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                query = text;
                return queryListener.onQueryTextSubmit(text);
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                return queryListener.onQueryTextChange(text);
            }
        });
        row.addView(searchView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(new MaterialButton(context));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MaterialButton filter = (MaterialButton) ((ViewGroup) holder.itemView).getChildAt(1);
        filter.setText(filterCount > 0 ? context.getString(StringRes.d_filter_count, filterCount)
                : context.getString(StringRes.d_filter));
        filter.setOnClickListener(filterListener);
        if (!query.contentEquals(searchView.getQuery())) {
            searchView.setQuery(query, false);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
