package app.meetlink;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.links.GroupJoinHandler;
import app.links.PhoneNumberChecker;
import app.meet.BinderLoader;
import callback.ValueListener;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.util.Log;

/**
 * Told when a screen was opened from a link before the signed-in data is there (the sign-in
 * page opened from a meeting or invitation link): keeps the link, so that once signed in the app
 * opens it (LoginRouter turns the pending link into the pending task). A meeting link is also
 * offered at once, to join as a guest; a group-join or QR link opens the member's card.
 */
public class MeetLinkDetector implements ValueListener<Context> {
    private static final String TAG = "MeetLinkDetector";

    @Override
    public void onValue(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Uri link = ((Activity) context).getIntent() == null ? null : ((Activity) context).getIntent().getData();
        if (link == null) {
            return;
        }
        Log.d(TAG, "onValue: link={}", link);
        PhoneNumberChecker.update(link);
        BinderLoader.getInstance().setPendingUri(link);
        if (MoxoSchemeActivity.isMeetingLink(link)) {
            MoxoSchemeActivity.openDetectedMeetingLink(context, link);
        } else if (GroupJoinHandler.isJoinUri(link)) {
            // a group-join or QR link opens its card (the link-scheme activity's own handling)
            context.startActivity(MoxoSchemeActivity.createIntent(context, link, false));
        }
    }
}
