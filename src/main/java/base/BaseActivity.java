package base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.ActivityNavigator;

import app.mvp.BaseView;
import permission.PermissionHelper;

/**
 * The app's activities: a blocking progress indicator, dialog fragments shown by tag, and the
 * callbacks of the DialogFragmentBase dialogs they show (an activity can't be a DialogListener:
 * its onBackPressed returns nothing).
 */
public class BaseActivity extends AppCompatActivity implements BaseView {

    /** Receives the outcome of a DialogFragmentBase, and may consume a back press while shown. */
    public interface DialogListener {

        /** True when the press was consumed. */
        boolean onBackPressed();

        void onPositiveButtonClick(DialogFragmentBase dialog);

        void onDialogResult(DialogFragmentBase dialog);

        void onDialogDismissed(DialogFragmentBase dialog);

        /** A dialog opened with this request code was confirmed. */
        default void onDialogPositive(int requestCode) {
        }

        /** A dialog opened with this request code was turned down. */
        default void onDialogNegative(int requestCode) {
        }
    }

    /** Screens that close on a swipe from the left edge to the right say so. */
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    private float swipeStartX = -1;

    /** A swipe that starts at the left edge and crosses a third of the screen closes a screen that allows it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isSwipeBackEnabled()) {
            float edge = 24 * getResources().getDisplayMetrics().density;
            int width = getResources().getDisplayMetrics().widthPixels;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeStartX = event.getX() <= edge ? event.getX() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeStartX >= 0 && event.getX() - swipeStartX > width / 3f) {
                        swipeStartX = -1;
                        finish();
                        return true;
                    }
                    swipeStartX = -1;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers the activity tracker before super.onCreate reports this activity to it.
        ActivityNavigator.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showProgress() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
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

    /** Shows dialog under tag, replacing one already shown with the same tag. */
    public void showDialog(DialogFragment dialog, String tag) {
        if (dialog == null || isFinishing() || isDestroyed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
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

    public void onPositiveButtonClick(DialogFragmentBase dialog) {
        onDialogResult(dialog);
    }

    public void onDialogResult(DialogFragmentBase dialog) {
        // Subclasses act on the dialogs they show.
    }

    public void onDialogDismissed(DialogFragmentBase dialog) {
        onDialogClosed(dialog);
    }

    /** Called once a dialog shown by this activity is gone, whichever way it was closed. */
    public void onDialogClosed(DialogFragmentBase dialog) {
        // Subclasses act on the dialogs they show.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        progressDialog = null;
        super.onDestroy();
    }
}
