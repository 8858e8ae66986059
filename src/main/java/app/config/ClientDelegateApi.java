package app.config;

import android.content.Context;
import app.access.AccessLevel;
import app.chat.ChatHandle;
import app.listener.StringListener;
import app.sdk.ThirdPartyChatCallback;
import external.SdkUser;
import sdk.ClientListeners;

/** The hooks an app embedding the SDK may set (livechat.ClientDelegate keeps them). */
public interface ClientDelegateApi {
    /** Starts a meet for a chat instead of the SDK. */
    interface MeetingListener extends ClientListeners.MeetingListener {
        void onMeetNow(ChatHandle chat, Object options);

        @Override
        default void onMeetNowClicked(Context context, SdkUser user) {
            onMeetNow(null, user);
        }
    }

    /** Places a call in a chat instead of the SDK. */
    interface ChatListener {
        void onCall(ChatHandle chat, Object options);
    }

    /** Told when a chat is opened. */
    interface ChatOpenListener {
        void onChatOpened(ChatHandle chat);
    }

    /** Told when members of a chat change. */
    interface MemberListener {
        void onMembersChanged(ChatHandle chat);
    }

    /** Asked to resend an invitation. */
    interface NotifyCallback {
        void onNotify(String userId);
    }

    /** Decides whether members may be added to a chat. */
    interface AccountListener extends ThirdPartyChatCallback.Handler {
    }

    /** Told when the server asks for a newer app. */
    interface UpgradeRequestListener {
        void onUpgradeRequested();
    }

    interface LogoutListener {
        void onLoggedOut();
    }

    interface UnreadCountListener {
        void onUnreadCountUpdated(int count);
    }

    interface SubscribeListener {
        void onSubscribed(String id, boolean subscribed);
    }

    /** Supplies the custom content (e.g. geotagging) of something added to a chat. */
    interface CustomChatContentListener {
        void onCreateCustomChatContent(ChatHandle chat, AccessLevel accessLevel, StringListener callback);
    }

    void setOnUserLoggedOutListener(LogoutListener logoutListener);
}
