package biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.talmelor.summitven.R;

import app.config.FeatureFlags;
import app.model.Account;
import app.util.Preferences;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.login.FingerprintOptions;

/**
 * Asks for the device's biometric (fingerprint, face) before a sign-in goes on, when the person
 * turned "sign in with fingerprint" on and the device can check one. Otherwise the sign-in goes
 * on at once. A cancelled prompt returns to the main page of the sign-in.
 */
public class BiometricPromptHelper {
    /** Preference set when the person turns fingerprint sign-in on. */
    public static final String KEY_FINGERPRINT_ENABLED = "key_fingerprint_enabled";

    public interface Callback {
        /** Checked (or not needed): sign in with these values. */
        void onVerificationResult(String email, String account, String token, int loginType);

        /** No check was made, or the person gave up the check: go on to the main page. */
        void onMainPageRequested();
    }

    private final Activity activity;

    public BiometricPromptHelper(Activity activity) {
        this.activity = activity;
    }

    public static boolean isFingerprintEnabled(Context context) {
        return Preferences.getBoolean(context, KEY_FINGERPRINT_ENABLED, false);
    }

    public static boolean isBiometricAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager bm = context.getSystemService(BiometricManager.class);
        return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public void authenticate(String email, String account, String token, int loginType, Callback callback) {
        if (activity == null || !isFingerprintEnabled(activity) || !isBiometricAvailable(activity)) {
            // no check to make: the sign-in that just succeeded goes on to the main page
            callback.onMainPageRequested();
            return;
        }
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.wl_biometric_title))
                .setNegativeButton(activity.getString(android.R.string.cancel), activity.getMainExecutor(),
                        (dialog, which) -> callback.onMainPageRequested())
                .build();
        prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onVerificationResult(email, account, token, loginType);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onMainPageRequested();
            }
        });
    }

    /** Fingerprint sign-in can be offered: turned on and the device can check it. */
    public boolean canAuthenticate() {
        return activity != null && isFingerprintEnabled(activity) && isBiometricAvailable(activity);
    }

    /** Checks the fingerprint, then goes back into the account kept on this device for the portal. */
    public void authenticate(Context context, String domain, FingerprintOptions options) {
        Account account = AccountManager.getInstance().getAccount(domain);
        if (!canAuthenticate() || account == null) {
            return;
        }
        authenticate(domain, account.getEmail(), account.getSessionToken(), 100, new Callback() {
            @Override
            public void onVerificationResult(String email, String login, String token, int loginType) {
                AccountManager.getInstance().switchAccount(account, null);
                FeatureFlags.launchMain(context);
            }

            @Override
            public void onMainPageRequested() {
            }
        });
    }
}
