package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.config.StringRes;
import base.BaseActivity;

/**
 * Confirmations tell their callback what the user chose, and only that.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

    @Test
    public void confirmReportsConfirmThenDismissedButNeverCancel() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.setTheme(app.config.StyleRes.AppTheme);
        final List<String> events = new ArrayList<>();
        AlertDialog dialog = MXAlertDialog.showConfirm(activity, "Delete?", "It goes for good.",
                StringRes.confirm, new MXAlertDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        events.add("confirm");
                    }

                    @Override
                    public void onCancel() {
                        events.add("cancel");
                    }

                    @Override
                    public void onDismissed() {
                        events.add("dismissed");
                    }
                });
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[confirm, dismissed]", events.toString());
    }

    @Test
    public void defaultErrorDialogTellsItsCallbackOfDismiss() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.setTheme(app.config.StyleRes.AppTheme);
        final List<Integer> clicked = new ArrayList<>();
        AndroidUtils.showDefaultDialog(activity, (d, which) -> clicked.add(which));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[" + DialogInterface.BUTTON_POSITIVE + "]", clicked.toString());
    }

    @Test
    public void infoDialogRunsTheCallersOkListener() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.setTheme(app.config.StyleRes.AppTheme);
        final List<Integer> clicked = new ArrayList<>();
        AndroidUtils.showInfoDialogWithOk(activity, (DialogInterface.OnClickListener) (d, which) -> clicked.add(which));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[" + DialogInterface.BUTTON_POSITIVE + "]", clicked.toString());
    }
}
