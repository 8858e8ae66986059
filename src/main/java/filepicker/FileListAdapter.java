package filepicker;

import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
 * The rows of the file picker: the folders, then the files of the folder shown, each titled by
 * its name; a search text (the filter) keeps the rows whose title holds it. Rows are selected by
 * position (one at a time in single-select mode); the selection is read back as FileItems.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> implements Filterable {
    private final Room binder;
    private final Fragment owner;
    private final List<FileItem> all = new ArrayList<>();
    private final List<FileItem> shown = new ArrayList<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private String query;
    private boolean selectable;
    private boolean singleSelect;
    private boolean uploadMode;

    public FileListAdapter(Room binder, Fragment owner) {
        this.binder = binder;
        this.owner = owner;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView view) {
            super(view);
            title = view;
        }
    }

    public void clear() {
        all.clear();
        shown.clear();
        selected.clear();
    }

    public void addFolder(Attachment folder) {
        all.add(new FileItem(folder));
    }

    public void addFile(BinderFile file) {
        all.add(new FileItem(file));
    }

    /** Shows the rows added since clear, as the search text keeps them. */
    public void refresh() {
        shown.clear();
        for (FileItem item : all) {
            if (matches(item)) shown.add(item);
        }
        notifyDataSetChanged();
    }

    private boolean matches(FileItem item) {
        return query == null || query.isEmpty()
                || item.getTitle().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    public void setFilterQuery(String query) {
        this.query = query;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                results.values = text == null ? null : text.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                query = (String) results.values;
                refresh();
            }
        };
    }

    public FileItem getItem(int position) {
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    /** Marks the row selected or not; answers the ids selected now. */
    public List<String> updateSelection(int position, boolean isSelected) {
        FileItem item = getItem(position);
        if (item != null && selectable) {
            if (isSelected) {
                if (singleSelect) selected.clear();
                selected.add(item.getItem().getId());
            } else {
                selected.remove(item.getItem().getId());
            }
        }
        return new ArrayList<>(selected);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public List<FileItem> getSelectedItems() {
        List<FileItem> items = new ArrayList<>();
        for (FileItem item : all) {
            if (selected.contains(item.getItem().getId())) items.add(item);
        }
        return items;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /** Picking files to upload elsewhere: a file that cannot be downloaded is shown disabled. */
    public void setUploadMode(boolean uploadMode) {
        this.uploadMode = uploadMode;
    }

    @Override
    public long getItemId(int position) {
        FileItem item = getItem(position);
        return item == null || item.getItem().getId() == null ? RecyclerView.NO_ID : item.getItem().getId().hashCode();
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileItem item = shown.get(position);
        holder.title.setText(item.getTitle());
        holder.itemView.setSelected(selected.contains(item.getItem().getId()));
        boolean usable = !item.isLocked() && !item.isUnsupported() && (!uploadMode || item.isFolder() || item.isDownloadable());
        holder.itemView.setEnabled(usable);
        holder.itemView.setAlpha(usable ? 1f : 0.5f);
    }
}
