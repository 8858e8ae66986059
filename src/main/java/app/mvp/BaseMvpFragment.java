package app.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import mvp.MvpFragment;
import permission.PermissionHelper;

/**
 * A presenter-driven fragment that builds its view in initViews: the subclass inflates with
 * layoutInflater and hands the result to setContentView, which becomes the fragment's view.
 */
public abstract class BaseMvpFragment<T> extends MvpFragment<T> {

    /** Asks for the runtime permissions the screen's pickers and recorder need. */
    protected final PermissionHelper permissionHelper = new PermissionHelper();

    /** The inflater of the current onCreateView, set before initViews runs. */
    protected LayoutInflater layoutInflater;

    /** The permission asker handed to the screen's attachment picker. */
    protected final PermissionHelper attachmentCallback = permissionHelper;

    /** The parent of the current onCreateView, for layouts inflated in initViews. */
    protected ViewGroup container;

    private View contentView;

    /** Builds the views; subclasses call setContentView with the view they inflated. */
    protected void initViews(@Nullable Bundle savedInstanceState) {
    }

    protected void setContentView(View view) {
        contentView = view;
        if (rootView == null) {
            rootView = view;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        layoutInflater = inflater;
        this.container = container;
        contentView = null;
        initViews(savedInstanceState);
        if (contentView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return contentView;
    }

    /** A view of the content set by setContentView, null before it is set. */
    @Nullable
    public View findViewById(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    /** The activity hosting this fragment, null while detached. */
    @Nullable
    public FragmentActivity x2() {
        return getActivity();
    }

    /** Closes the screen: finishes the host activity. */
    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
    }
}
