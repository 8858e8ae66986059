// Stand-in for androidx.databinding.ObservableBoolean (the data-binding runtime is not served; its
// Observable comes from the served databinding-common): a boolean that tells its callbacks when it
// changes.
package androidx.databinding;

public class ObservableBoolean extends BaseObservable {

    private boolean value;

    public ObservableBoolean() {
    }

    public ObservableBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        if (this.value != value) {
            this.value = value;
            notifyChange();
        }
    }
}
