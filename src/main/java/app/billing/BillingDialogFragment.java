package app.billing;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talmelor.summitven.R;

/**
 * Tells the user the organization's plan no longer covers the app: 1 the trial has ended, 2 the
 * subscription has lapsed, 3 the plan is found expired as a screen resumes. It can only be dismissed;
 * the app stays behind its billing check.
 */
public class BillingDialogFragment extends DialogFragment {
    public static final String TAG = "BillingDialogFragment";
    private static final String ARG_CODE = "code";

    public static BillingDialogFragment newInstance(int code) {
        BillingDialogFragment f = new BillingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        f.setArguments(args);
        return f;
    }

    public int getCode() {
        return requireArguments().getInt(ARG_CODE);
    }

    public void show(FragmentManager fm) {
        if (fm.findFragmentByTag(TAG) == null && !fm.isStateSaved()) {
            show(fm, TAG);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message;
        switch (getCode()) {
            case 1:
                message = R.string.wl_billing_trial_ended;
                break;
            case 2:
                message = R.string.wl_billing_subscription_lapsed;
                break;
            default:
                message = R.string.wl_billing_plan_expired;
                break;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.wl_billing_title)
                .setMessage(message)
                .setPositiveButton(R.string.Dismiss, null)
                .create();
    }
}
