package share;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.common.PendingTask;
import app.config.AppServices;

/**
 * What other apps' share sheets start (SEND / SEND_MULTIPLE, see the manifest): hands the intent to
 * ShareIntentHandler, which opens the conversation picker, and closes once that screen is done.
 * Signed out, it opens sign-in instead, with the share as the pending task that starts it again.
 */
public class ShareEntryActivity extends AppCompatActivity {
    static final int REQUEST_SHARE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && !AppServices.isLoggedIn()) {
            startActivity(OnBoardingActivity.createPendingTaskIntent(this, new PendingTask(getIntent())));
            finish();
        } else if (savedInstanceState == null) {
            ShareIntentHandler.handleShareIntent(this, REQUEST_SHARE, getIntent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            setResult(resultCode, data);
            finish();
        }
    }
}
