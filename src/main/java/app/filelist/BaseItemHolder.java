package app.filelist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/** A row of a list whose rows can be checked; the list's selection is shared by its rows. */
public abstract class BaseItemHolder extends RecyclerView.ViewHolder {

    /** The list's selection: whether it is selecting, and which rows are checked. */
    public static class ItemCallback {
        private final Set<Integer> selected = new HashSet<>();
        private boolean selectionMode;
        private boolean selectAll;

        public boolean isSelectionMode() {
            return selectionMode;
        }

        /** Leaving selection mode unchecks every row. */
        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
            if (!selectionMode) {
                selected.clear();
                selectAll = false;
            }
        }

        /** Every row may be checked, whether or not its item is checkable. */
        public boolean isSelectAll() {
            return selectAll;
        }

        public void setSelectAll(boolean selectAll) {
            this.selectAll = selectAll;
        }

        public boolean isSelected(int position, long id) {
            return selected.contains(position);
        }

        /**
         * A tap on a row while selecting checks or unchecks it and returns true; otherwise false
         * (the tap opens the row's item).
         */
        public boolean canSelect(BaseItemHolder holder) {
            if (!selectionMode) {
                return false;
            }
            int position = holder.getLayoutPosition();
            boolean checked = !selected.remove(position);
            if (checked) {
                selected.add(position);
            }
            holder.setChecked(checked);
            return true;
        }
    }

    protected final ItemCallback selection;
    private boolean checked;

    public BaseItemHolder(View itemView, ItemCallback selection) {
        super(itemView);
        this.selection = selection;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        itemView.setActivated(checked);
    }

    public boolean isSelected() {
        return checked;
    }
}
