/*
 * Shows binder files in a RecyclerView, one row per file with an icon, a name and an update time.
 * The adapter keeps its own list, which callers fill through setItems, addItems or removeItems,
 * and each of these rebinds every row. onBindViewHolder reads the file at the row's position and
 * sets a tap listener that opens that file in its binder.
 */
package app.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;
import app.files.FileIconUtils;
import app.model.BinderFile;
import app.model.Room;
import app.util.DateTimeUtils;

import com.belrazo.binder.ui.common.BinderNavigator;

import java.util.ArrayList;
import java.util.List;

public class BinderAdapter extends RecyclerView.Adapter<BinderAdapter.BinderViewHolder> {
    /**
     * Position N in the RecyclerView shows items.get(N); setItems stores the caller's own list
     * rather than a copy, so later adds and removals change that list too.
     */
    private List<BinderFile> items = new ArrayList<>();
    /**
     * Used only to open a file when a row is tapped.
     */
    private Context context;

    class BinderViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;

        public BinderViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(IdRes.file_icon);
            titleView = itemView.findViewById(IdRes.item_title);
            timeView = itemView.findViewById(IdRes.item_time);
        }
    }

    public BinderAdapter(Context context) {
        this.context = context;
    }

    public void addItems(List<BinderFile> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void removeItems(List<BinderFile> list) {
        // removeAll drops every element equal to one in the given list, duplicates included, then
        // all rows rebind.
        items.removeAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BinderViewHolder holder, int position) {
        final BinderFile file = items.get(position);
        holder.iconView.setImageResource(FileIconUtils.getFileIconRes(file, false));
        // Rows are recycled, so an empty or null name must clear the title rather than leave the
        // previous row's text.
        if (!TextUtils.isEmpty(file.getName())) {
            holder.titleView.setText(file.getName());
        } else {
            holder.titleView.setText("");
        }
        long timestamp = file.getUpdatedTime();
        // Zero or negative means no update time; the line is cleared for the same recycling
        // reason.
        if (timestamp > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(AppContext.getFormattedString(StringRes.updated_time_format, DateTimeUtils.formatTodayOrDateTime(timestamp)));
            holder.timeView.setText(sb.toString());
        } else {
            holder.timeView.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Room gets only an object id, copied from the file's binder id; openFile
                // receives it together with the file.
                Room room = new Room();
                room.setObjectId(file.getBinderId());
                BinderNavigator.openFile(context, room, file);
            }
        });
    }

    @Override
    public BinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_binder_file, parent, false);
        return new BinderViewHolder(v);
    }

    public void setItems(List<BinderFile> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
