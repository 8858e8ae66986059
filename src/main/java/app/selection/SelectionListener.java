package app.selection;

import java.util.List;

/** Told which objects of a page are selected now (an empty list when the selection is cleared). */
public interface SelectionListener {
    void onSelectionChanged(List<Object> selected);
}
