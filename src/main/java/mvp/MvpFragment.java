package mvp;

import app.mvp.Presenter;
import base.BaseFragment;
import permission.PermissionHelper;

/** A fragment driven by a presenter; the presenter is released when the fragment is destroyed. */
public class MvpFragment<P> extends BaseFragment {

    protected P presenter;

    /** Asks for the runtime permissions the fragment's pickers need. */
    protected final PermissionHelper permissionRequester = new PermissionHelper();

    @Override
    public void onDestroy() {
        if (presenter instanceof Presenter) {
            ((Presenter<?, ?>) presenter).cleanup();
        }
        super.onDestroy();
    }
}
