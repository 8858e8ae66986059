package session;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.model.Room;
import app.model.SessionParticipant;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Participant;

/**
 * A guest's live session in a meet, joined without an account: the meet's board and roster, and
 * the roster changes the service pushes, told to the presenter and session-events listeners.
 */
public class SessionProvider implements MeetSession {
    /** Told when someone becomes the presenter. */
    public interface PresenterListener {
        void onPresenterChanged(SessionParticipant presenter);
    }

    /** Told of each roster change: "ADD" (joined), "UPDATE", "DELETE". */
    public interface SessionEventsListener {
        void onRosterChanged(SessionParticipant participant, String operation);
    }

    private final ApiClient client;
    private final ResponseData session;
    private PresenterListener presenterListener;
    private SessionEventsListener sessionEventsListener;

    SessionProvider(ApiClient client, ResponseData session, String subscriptionId) {
        this.client = client;
        this.session = session;
        client.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse update, String requestId) {
                for (ResponseData change : update.getData().getList("rosters")) {
                    SessionParticipant p = new SessionParticipant(client, getBoardId(), change.getString("id"));
                    if (sessionEventsListener != null) {
                        sessionEventsListener.onRosterChanged(p, change.getString("operation"));
                    }
                    if (presenterListener != null && change.getBoolean("is_presenter")) {
                        presenterListener.onPresenterChanged(p);
                    }
                }
            }
        });
    }

    public void setPresenterListener(PresenterListener listener) {
        presenterListener = listener;
    }

    public void setSessionEventsListener(SessionEventsListener listener) {
        sessionEventsListener = listener;
    }

    public String getBoardId() {
        return session.getString("board_id");
    }

    /** The session key of the meet. */
    public String getSessionInfo() {
        return session.getString("session_key");
    }

    public String getMeetUrl() {
        return session.getString("meet_url");
    }

    public String getHostId() {
        return session.getString("host");
    }

    /** The guest's own id in this meet. */
    public String getUserId() {
        return session.getString("user_id");
    }

    public Room getRoom() {
        return new Room(getBoardId());
    }

    /** Who is in the meet now. */
    public List<Participant> getParticipants() {
        List<Participant> list = new ArrayList<>();
        for (String rosterId : client.getStringListProperty(getBoardId(), "", "rosters")) {
            if ("JOINED".equals(client.getStringProperty(getBoardId(), rosterId, "roster_state"))) {
                list.add(new SessionParticipant(client, getBoardId(), rosterId));
            }
        }
        return list;
    }

    @Override
    public Meet getMeet() {
        return MeetSession.getInstance().getMeet();
    }
}
