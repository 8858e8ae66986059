package sdk;

import android.content.Context;

import external.SdkUser;

/** Hooks the embedding app sets to take over calls and meetings started from a profile. */
public interface ClientListeners {
    interface CallListener {
        void onCallClicked(Context context, SdkUser user);
    }

    interface MeetingListener {
        void onMeetNowClicked(Context context, SdkUser user);
    }
}
