package tests.files;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import share.TextSharer;

/** Text shared out of the app goes to the system share sheet as plain text. */
@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

    @Test
    public void sharedTextLeavesAsPlainTextSend() {
        if (!app.core.AppContext.isInitialized()) {
            app.core.AppContext.init(RuntimeEnvironment.getApplication());
        }
        TextSharer.shareText("Meeting at 10, bring the drawings");
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Meeting at 10, bring the drawings", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
