package onboarding;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talmelor.summitven.R;

/**
 * Tells a client user that the account must finish onboarding (message 1: not set up yet, 2:
 * invitation pending) and offers to continue there.
 */
public class OnBoardingPromptDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message_id";
    private Runnable onContinue;

    public static OnBoardingPromptDialog newInstance(int messageId) {
        OnBoardingPromptDialog dialog = new OnBoardingPromptDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageId);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnContinue(Runnable onContinue) {
        this.onContinue = onContinue;
    }

    public void show(FragmentManager fm) {
        show(fm, "onboarding_prompt");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message = requireArguments().getInt(ARG_MESSAGE) == 2 ? R.string.wl_onboarding_prompt_pending
                : R.string.wl_onboarding_prompt_setup;
        return new AlertDialog.Builder(requireContext()).setMessage(message)
                .setPositiveButton(R.string.wl_onboarding_prompt_continue, (d, w) -> {
                    if (onContinue != null) {
                        onContinue.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
