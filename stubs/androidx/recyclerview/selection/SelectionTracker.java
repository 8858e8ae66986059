/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served): keeps the selected keys
 * of a list, selects the row a tap lands on, redraws the rows whose state changed and tells the
 * observers. Selection survives recreation through onSaveInstanceState/onRestoreInstanceState.
 */
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class SelectionTracker<K> {
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public abstract void addObserver(SelectionObserver<K> observer);

    public abstract boolean isSelected(K key);

    public abstract boolean select(K key);

    public abstract boolean deselect(K key);

    public abstract boolean hasSelection();

    public abstract void onSaveInstanceState(Bundle state);

    public abstract void onRestoreInstanceState(Bundle state);

    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            final Tracker<K> tracker = new Tracker<>(this);
            final GestureDetector taps = new GestureDetector(recyclerView.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                            if (details == null || details.getSelectionKey() == null) {
                                return false;
                            }
                            return tracker.select(details.getSelectionKey());
                        }
                    });
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    taps.onTouchEvent(e);
                    return false;
                }
            });
            return tracker;
        }
    }

    private static final class Tracker<K> extends SelectionTracker<K> {
        private final Builder<K> config;
        private final Set<K> selection = new LinkedHashSet<>();
        private final List<SelectionObserver<K>> observers = new ArrayList<>();

        Tracker(Builder<K> config) {
            this.config = config;
        }

        @Override
        public void addObserver(SelectionObserver<K> observer) {
            observers.add(observer);
        }

        @Override
        public boolean isSelected(K key) {
            return key != null && selection.contains(key);
        }

        @Override
        public boolean select(K key) {
            if (key == null || selection.contains(key) || !config.predicate.canSetStateForKey(key, true)) {
                return false;
            }
            if (!config.predicate.canSelectMultiple()) {
                for (K other : new ArrayList<>(selection)) {
                    deselect(other);
                }
            }
            selection.add(key);
            changed(key, true);
            return true;
        }

        @Override
        public boolean deselect(K key) {
            if (!selection.remove(key)) {
                return false;
            }
            changed(key, false);
            return true;
        }

        @Override
        public boolean hasSelection() {
            return !selection.isEmpty();
        }

        @Override
        public void onSaveInstanceState(Bundle state) {
            config.storage.save(state, stateKey(), new ArrayList<>(selection));
        }

        @Override
        public void onRestoreInstanceState(Bundle state) {
            if (state == null) {
                return;
            }
            for (K key : config.storage.restore(state, stateKey())) {
                select(key);
            }
        }

        private String stateKey() {
            return "androidx.recyclerview.selection:" + config.selectionId;
        }

        private void changed(K key, boolean selected) {
            int position = config.keyProvider.getPosition(key);
            RecyclerView.Adapter<?> adapter = config.recyclerView.getAdapter();
            if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
                adapter.notifyItemChanged(position);
            }
            for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
                observer.onItemStateChanged(key, selected);
            }
        }
    }
}
