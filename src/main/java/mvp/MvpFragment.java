package mvp;

import app.mvp.Presenter;
import base.BaseFragment;

/** A fragment driven by a presenter; the presenter is released when the fragment is destroyed. */
public class MvpFragment<P> extends BaseFragment {

    protected P presenter;

    @Override
    public void onDestroy() {
        if (presenter instanceof Presenter) {
            ((Presenter<?, ?>) presenter).cleanup();
        }
        super.onDestroy();
    }
}
