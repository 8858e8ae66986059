package app.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Room whose auto-recording flag is read from the store on each call.
 */
public class MeetingSettings extends Room {
    private AtomicReference<String> cachedValue = new AtomicReference<>();

    public boolean isAutoRecording() {
        return getBoolean("auto_recording");
    }

    /** Whether the meet was given its own time zone. */
    public boolean isTimeZoneSet() {
        String zone = getString("meet_timezone");
        return zone != null && !zone.isEmpty();
    }

    /** The signed-in user may change the meet: not a viewer, and an active board. */
    public boolean isEditable() {
        return !isReadOnly();
    }

    /** The people the meet was sent to, members or not, in the order they were invited. */
    public List<BinderMember> getRecipients() {
        List<BinderMember> recipients = new ArrayList<>();
        for (String userId : getList("recipients")) {
            recipients.add(new BinderMember(binderId, userId));
        }
        return recipients;
    }
}
