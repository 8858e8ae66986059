/*
 * Lists presence messages in a RecyclerView as radio rows with a single selected index, plus an
 * overflow menu for edit and delete on rows whose id is not 0. Row clicks and setItems move the
 * selection, rebind the affected rows and report the old and new index to the ItemListener, while
 * edit and delete choices go to the listener with the row's item. setItems replaces the whole list
 * and tries to keep the previous selection by matching title and content.
 */
package app.editor;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;

import java.util.ArrayList;
import java.util.List;

class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ItemViewHolder> {
    private final ItemListener listener;
    final private List<OooMessage> items = new ArrayList<>();
    /**
     * -1 means nothing has been selected yet; setItems and row clicks replace it.
     */
    private int selectedIndex = -1;

    StatusAdapter(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final OooMessage status = items.get(position);
        // The first row hides its divider so that only the gaps between items show one.
        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.radioButton.setChecked(position == selectedIndex);
        holder.titleView.setText(status.title);
        holder.subtitleView.setText(status.content);
        // Rows with id 0 get no overflow button and so cannot be edited or deleted from the list.
        holder.moreButton.setVisibility(status.id != 0 ? View.VISIBLE : View.GONE);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(MenuRes.status_item_actions, popup.getMenu());
                if (status.isDefault()) {
                    // Hide the delete action for a default status.
                    popup.getMenu().findItem(IdRes.menu_delete).setVisible(false);
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int id = item.getItemId();
                        if (id == IdRes.menu_edit) {
                            listener.onEditItem(status);
                        } else if (id == IdRes.menu_delete) {
                            listener.onDeleteItem(status);
                        }
                        return true;
                    }

                });
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current adapter position is read at click time, since the position
                // captured during binding can be stale after items move.
                int position = holder.getAdapterPosition();
                // Clicking the already selected row changes nothing and fires no event.
                if (selectedIndex == position) return;
                int oldPosition = selectedIndex;
                selectedIndex = position;
                // Both the old and new rows are rebound so the old radio clears and the new one
                // checks.
                notifyItemChanged(oldPosition);
                notifyItemChanged(selectedIndex);
                if (StatusAdapter.this.listener != null) {
                    StatusAdapter.this.listener.onSelectionChanged(oldPosition, selectedIndex);
                }
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_status, parent, false);
        return new ItemViewHolder(itemView);
    }

    void setItems(List<OooMessage> items, int selectedIndex) {
        int oldIndex = this.selectedIndex;
        // The old selected item is read before the list is cleared, so its title and content can
        // be matched against the new list.
        OooMessage oldItem = oldIndex >= 0 ? this.items.get(oldIndex) : null;
        this.items.clear();
        this.items.addAll(items);

        // An explicit index of 0 or more wins; otherwise the old item is searched for, and with no
        // prior selection the first row is chosen.
        if (selectedIndex >= 0) {
            this.selectedIndex = selectedIndex;
        } else if (oldItem != null) {
            // Keep the same status.
            int index = 0;
            // Matches on title and content, not id; if nothing matches, the old index is kept and
            // then clamped, e.g. old index 4 with a new list of 3 becomes 2.
            for (OooMessage item : items) {
                if (item.title.equals(oldItem.title) && item.content.equals(oldItem.content)) {
                    // find the same status
                    this.selectedIndex = index;
                    break;
                }
                index++;
            }
        } else {
            // Select the first one
            this.selectedIndex = 0;
        }

        // fix the index
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex >= items.size()) {
            // With an empty list this gives -1 (size 0 minus 1).
            this.selectedIndex = items.size() - 1;
        }

        // refresh view
        this.notifyDataSetChanged();
        // dispatch events
        if (this.listener != null) {
            // The event fires even when the index did not change, and carries the index from
            // before the call.
            this.listener.onSelectionChanged(oldIndex, this.selectedIndex);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    OooMessage getSelectedItem() {
        // Requires selectedIndex to lie inside the list, since List.get throws for -1 or any index
        // past the end.
        return items.get(selectedIndex);
    }

    /**
     * Item interface.
     */
    interface ItemListener {
        /**
         * Deletes the item.
         *
         * @param item The item to delete.
         */
        void onDeleteItem(OooMessage item);

        /**
         * Edits the item.
         *
         * @param item The item to edit.
         */
        void onEditItem(OooMessage item);

        /**
         * Selects the item.
         *
         * @param oldItem The old selected index.
         * @param newItem The new selected index
         */
        void onSelectionChanged(int oldItem, int newItem);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private RadioButton radioButton;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView moreButton;

        public ItemViewHolder(View view) {
            super(view);
            divider = view.findViewById(IdRes.item_divider);
            radioButton = view.findViewById(IdRes.item_radio);
            titleView = view.findViewById(IdRes.item_title);
            subtitleView = view.findViewById(IdRes.item_subtitle);
            moreButton = view.findViewById(IdRes.item_more);
        }
    }
}
