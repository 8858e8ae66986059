package session;

import android.app.Application;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MeetComponent;
import com.belrazo.meetsdk.MeetSession;

/** Joins meets for people without an account: the guest's session, as the service answers it. */
public final class MeetSessionManager {
    /** Told which of the session's components (audio, video, pages) an event came from. */
    public interface ComponentListener {
        void onComponentEvent(MeetComponent component, int event);
    }

    private static final MeetSessionManager INSTANCE = new MeetSessionManager();

    public static MeetSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Joins the meet of options.sessionId under options.displayName (and email, and the meet's
     * password as passcode); the listener gets the guest's session, or why it failed.
     */
    public void joinAnonymously(Application application, Object anchor, ApiClient client, ChatController.Signer options,
                                ComponentListener componentListener, ApiCallback<MeetSession> listener) {
        ApiRequest request = new ApiRequest("JOIN_MEET_AS_GUEST").put("meet_key", options.sessionId)
                .put("name", options.displayName).put("email", options.email == null ? "" : options.email)
                .put("password", options.passcode == null ? "" : options.passcode);
        request.setSubscribe(true);
        ApiResponse response = client.send(request, null);
        if (!response.isSuccess()) {
            listener.onFailed(new ActionError(response.getErrorCode(), response.getErrorMessage()));
            return;
        }
        listener.onCompleted(new SessionProvider(client, response.getData(), request.getRequestId()));
    }
}
