package com.belrazo.mepwl.onboarding.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmelor.summitven.R;

import biometric.BiometricPromptHelper;

/**
 * The first page of sign-in while no account is unlocked: the brand, "Log In" and "Sign Up". Each
 * button asks the hosting activity (OnBoardingActivity) for its login or sign-up page, the same
 * way a link would (extra "page"), carrying the extras the activity was started with.
 */
public class UnlockingFragment extends Fragment {
    private static final String ARG_HANDLE_FINGERPRINT = "key_handle_fingerprint";
    private static final String EXTRA_PAGE = "page";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wl_fragment_unlocking, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_unlock_log_in).setOnClickListener(v -> openPage("login"));
        view.findViewById(R.id.btn_unlock_sign_up).setOnClickListener(v -> openPage("signup"));
    }

    private void openPage(String page) {
        Intent intent = new Intent(requireContext(), requireActivity().getClass());
        Bundle extras = requireActivity().getIntent() != null ? requireActivity().getIntent().getExtras() : null;
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_PAGE, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Whether this launch may offer fingerprint unlock (not after a logout) and the person turned it on. */
    public boolean isFingerprintEnabled() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_HANDLE_FINGERPRINT, false)
                && BiometricPromptHelper.isFingerprintEnabled(requireContext());
    }

    public boolean isBiometricAvailable() {
        return BiometricPromptHelper.isBiometricAvailable(requireContext());
    }
}
