package share;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * What other apps' share sheets start (SEND / SEND_MULTIPLE, see the manifest): hands the intent to
 * ShareIntentHandler, which opens the conversation picker, and closes once that screen is done.
 */
public class ShareEntryActivity extends AppCompatActivity {
    static final int REQUEST_SHARE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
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
