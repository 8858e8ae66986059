package base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.DialogFragmentBase;

import app.mvp.BaseView;

/**
 * The app's fragments: the host activity, a blocking progress indicator (the host BaseActivity's
 * when there is one), dialogs shown as child fragments, and the DialogListener callbacks of those
 * dialogs. A fragment may consume a back press through onBackPressed.
 */
public class BaseFragment extends AuthBaseFragment implements BaseView, BaseActivity.DialogListener {

    /**
     * Marks a fragment that sees the back press before its host activity does (onBackPressed
     * returning true consumes it).
     */
    public interface DialogListener extends BaseActivity.DialogListener {
    }

    /** The view the fragment's onCreateView returned, kept by subclasses that inflate it. */
    protected View rootView;
    private int layoutResource;

    /**
     * Sets the fragment up before its view exists; a subclass names its layout here with
     * setLayoutResource, and onCreateView inflates it.
     */
    protected void onInitContent(Bundle savedInstanceState) {
    }

    public void setLayoutResource(int layoutResId) {
        layoutResource = layoutResId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        onInitContent(savedInstanceState);
        if (layoutResource == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(layoutResource, container, false);
        return rootView;
    }

    private ProgressDialog progressDialog;

    @Nullable
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    @Nullable
    public FragmentActivity hostActivity() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    @Nullable
    public FragmentActivity getAttachedActivity() {
        return isAdded() ? getActivity() : null;
    }

    @Nullable
    public FragmentActivity currentActivity() {
        return getAttachedActivity();
    }

    public Context getSafeContext() {
        return requireContext();
    }

    public Context requireContextCompat() {
        return requireContext();
    }

    /** The fragment manager this fragment was added to, null while detached. */
    @Nullable
    public FragmentManager getHostFragmentManager() {
        return isAdded() ? getParentFragmentManager() : null;
    }

    public Context getActivityContext() {
        return getActivity();
    }

    @Override
    public void showProgress() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgress();
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        hideProgress();
    }

    @Override
    public void hideProgress() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideProgress();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showLoading() {
        showProgress();
    }

    public void hideLoading() {
        hideProgress();
    }

    /** Shows dialog as a child of this fragment under tag; its callbacks come back here. */
    public void showDialog(DialogFragment dialog, String tag) {
        if (dialog == null || !isAdded()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        DialogFragment old = (DialogFragment) fm.findFragmentByTag(tag);
        if (old != null) {
            old.dismissAllowingStateLoss();
        }
        dialog.show(fm, tag);
    }

    public void showDialogFragment(DialogFragment dialog, String tag) {
        showDialog(dialog, tag);
    }

    @Override
    public boolean onBackPressed() {
        return !canNavigateBack() || onExitRequested();
    }

    /** Whether a back press may leave this screen (one that can't keeps the press). */
    public boolean canNavigateBack() {
        return true;
    }

    /** A back press reached this screen; true when it was handled here. */
    public boolean onExitRequested() {
        return false;
    }

    @Override
    public void onPositiveButtonClick(DialogFragmentBase dialog) {
        onPositiveButtonClicked(dialog);
    }

    /** The positive button of a dialog this screen showed, under the name some screens use. */
    public void onPositiveButtonClicked(DialogFragmentBase dialog) {
        onConfirmDialogResult(dialog);
    }

    /** The positive button of a dialog this screen showed. */
    public void onConfirmDialogResult(DialogFragmentBase dialog) {
        onDialogAction(dialog);
    }

    /** The positive action of a dialog this screen showed (after its view's input is read). */
    public void onDialogAction(DialogFragmentBase dialog) {
        onDialogResult(dialog);
    }

    /** The custom view of a dialog this screen shows (an input ...), or null for a plain one. */
    public View createDialogView(DialogFragmentBase dialog) {
        return null;
    }

    /** An item of a list dialog this screen showed was picked. */
    public void onItemSelected(DialogFragmentBase dialog) {
        onDialogResult(dialog);
    }

    @Override
    public void onDialogResult(DialogFragmentBase dialog) {
        // Subclasses act on the dialogs they show.
    }

    @Override
    public void onDialogDismissed(DialogFragmentBase dialog) {
        // Subclasses act on the dialogs they show.
    }

    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroyView();
    }

    /** A screen that has nothing to open passes null: nothing starts. */
    @Override
    public void startActivity(@Nullable Intent intent) {
        if (intent != null) {
            super.startActivity(intent);
        }
    }
}
