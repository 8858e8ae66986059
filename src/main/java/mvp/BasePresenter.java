package mvp;

import android.widget.Toast;
import androidx.fragment.app.Fragment;
import app.mvp.BaseView;
import app.mvp.Presenter;

/**
 * Keeps the attached view (as view and mView) and the data the presenter was initialized with.
 * Results that arrive after detachView find no view and are dropped by the callers' null checks.
 */
public class BasePresenter<V, D> implements Presenter<V, D> {

    public V view;
    protected V mView;
    protected V attachedView;
    protected D data;

    public void initialize(D data) {
        this.data = data;
    }

    @Override
    public void attachView(V view) {
        this.view = view;
        this.mView = view;
        this.attachedView = view;
    }

    @Override
    public void detachView() {
        this.view = null;
        this.mView = null;
        this.attachedView = null;
    }

    @Override
    public void cleanup() {
        detachView();
        data = null;
    }

    /** Done with: drops the view and the data (subclasses release their interactors too). */
    public void close() {
        cleanup();
    }

    /** The screen is going away: drop the view and the data. */
    public void onDestroy() {
        cleanup();
    }

    protected void showProgress() {
        if (view instanceof BaseView) {
            ((BaseView) view).showProgress();
        }
    }

    /** Tells the person what went wrong, on the view's screen; dropped once the view is gone. */
    protected void showError(String message) {
        if (view instanceof Fragment && ((Fragment) view).getContext() != null
                && message != null && !message.isEmpty()) {
            Toast.makeText(((Fragment) view).getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    protected void hideProgress() {
        if (view instanceof BaseView) {
            ((BaseView) view).hideProgress();
        }
    }
}
