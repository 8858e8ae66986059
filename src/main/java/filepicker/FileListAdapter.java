package filepicker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.ItemSelectionDecoration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.filelist.FileItem;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;

/**
 * The rows of the file picker: a folder's sub-folders, then its files, narrowed by a search
 * text (the title contains it, case ignored). Rows are selected by id (one at most in single
 * select); a tap on a row is handed to the listener.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> implements Filterable {

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    private final Room binder;
    private final ItemSelectionDecoration.Listener listener;
    private final List<FileItem> all = new ArrayList<>();
    private final List<FileItem> shown = new ArrayList<>();
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private String query;
    private boolean selectable;
    private boolean singleSelect;
    private boolean uploadMode;

    public FileListAdapter(Room binder, ItemSelectionDecoration.Listener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    public Room getBinder() {
        return binder;
    }

    public void addFolder(Attachment folder) {
        if (folder != null) all.add(new FileItem(folder));
    }

    public void addFile(BinderFile file) {
        if (file != null) all.add(new FileItem(file));
    }

    public void clear() {
        all.clear();
        shown.clear();
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!selectable) selectedIds.clear();
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /** In upload mode folders are picked as the destination, so files are not selectable. */
    public void setUploadMode(boolean uploadMode) {
        this.uploadMode = uploadMode;
    }

    public void setFilterQuery(String query) {
        this.query = query;
    }

    /** Shows the rows again, narrowed by the search text. */
    public void refresh() {
        shown.clear();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (FileItem item : all) {
            String title = item.getTitle() == null ? "" : item.getTitle().toLowerCase(Locale.ROOT);
            if (q.isEmpty() || title.contains(q)) shown.add(item);
        }
        notifyDataSetChanged();
    }

    public FileItem getItem(int position) {
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    /** Marks the row selected or not; answers the ids selected now. */
    public List<String> updateSelection(int position, boolean selected) {
        FileItem item = getItem(position);
        if (item != null && selectable && !(uploadMode && item.isFile())) {
            String id = item.getItem().getId();
            if (selected) {
                if (singleSelect) selectedIds.clear();
                selectedIds.add(id);
            } else {
                selectedIds.remove(id);
            }
            notifyDataSetChanged();
        }
        return new ArrayList<>(selectedIds);
    }

    public List<FileItem> getSelectedItems() {
        List<FileItem> out = new ArrayList<>();
        for (FileItem item : all) {
            if (selectedIds.contains(item.getItem().getId())) out.add(item);
        }
        return out;
    }

    @Override
    public long getItemId(int position) {
        FileItem item = getItem(position);
        return item == null || item.getItem().getId() == null ? RecyclerView.NO_ID : item.getItem().getId().hashCode();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileItem item = shown.get(position);
        holder.title.setText(item.getTitle());
        holder.itemView.setActivated(selectedIds.contains(item.getItem().getId()));
        holder.itemView.setOnClickListener((View v) -> {
            int at = holder.getBindingAdapterPosition();
            if (at == RecyclerView.NO_POSITION || listener == null) return;
            FileItem clicked = getItem(at);
            if (clicked != null && !clicked.isFolder() && listener.isItemSelectable(null, at, getItemId(at))) {
                boolean select = !selectedIds.contains(clicked.getItem().getId());
                listener.onItemSelectionChanged(v, at, getItemId(at), select);
            }
            listener.onItemClick(v, at, getItemId(at));
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = constraint == null ? null : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setFilterQuery((String) results.values);
                refresh();
            }
        };
    }
}
