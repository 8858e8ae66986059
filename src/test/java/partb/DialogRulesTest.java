package partb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.MXAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.config.StringRes;
import base.BaseActivity;
import base.BaseFragment;

/**
 * Confirmations tell their callback what the user chose, and only that; a dialog fragment
 * reports its positive button and its dismissal to the fragment that showed it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

    public static class HostFragment extends BaseFragment {
        final List<String> events = new ArrayList<>();

        @Override
        public void onDialogResult(DialogFragmentBase dialog) {
            events.add("result:" + dialog.getTag());
        }

        @Override
        public void onDialogDismissed(DialogFragmentBase dialog) {
            events.add("dismissed:" + dialog.getTag());
        }
    }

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
    public void dialogFragmentReportsToTheFragmentThatShowedIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(app.config.StyleRes.AppTheme);
        HostFragment host = new HostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        DialogFragmentBase dialog = new DialogFragmentBase.Builder(activity)
                .setTitle("Leave?")
                .setPositiveButton(StringRes.confirm, host)
                .setNegativeButton(android.R.string.cancel)
                .build();
        host.showDialog(dialog, "dlg_leave");
        ShadowLooper.idleMainLooper();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[result:dlg_leave, dismissed:dlg_leave]", host.events.toString());
        assertFalse(shown.isShowing());
    }
}
