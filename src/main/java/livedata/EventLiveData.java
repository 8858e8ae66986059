package livedata;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * LiveData for one-off events (users added to the room ...): an observer hears only the values
 * set after it started observing, never a stale one again when it is re-created with the screen.
 */
public class EventLiveData<T> extends MutableLiveData<T> {
    private int version;

    @Override
    public void setValue(T value) {
        version++;
        super.setValue(value);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        super.observe(owner, new EventObserver(observer));
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        super.observeForever(new EventObserver(observer));
    }

    /** The observer hears each event set from now on, once. */
    public void observeOnce(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        observe(owner, observer);
    }

    private final class EventObserver implements Observer<T> {
        private final Observer<? super T> wrapped;
        private int seenVersion;

        EventObserver(Observer<? super T> wrapped) {
            this.wrapped = wrapped;
            this.seenVersion = version;
        }

        @Override
        public void onChanged(T value) {
            if (seenVersion < version) {
                seenVersion = version;
                wrapped.onChanged(value);
            }
        }
    }
}
