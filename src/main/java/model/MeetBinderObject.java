package model;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderMember;
import app.model.UserBinder;

/**
 * A meet that is ringing on this device (as its push told it): the meet, its conversation, its
 * topic, and whether it is a call (started from a chat) rather than a scheduled or instant meet.
 */
public class MeetBinderObject {
    private final String meetId;
    private final String binderId;
    private final String topic;
    private final boolean call;

    public MeetBinderObject(String meetId, String binderId, String topic, boolean call) {
        this.meetId = meetId;
        this.binderId = binderId;
        this.topic = topic;
        this.call = call;
    }

    public boolean isCall() {
        return call;
    }

    public String getMeetId() {
        return meetId;
    }

    public String getBinderId() {
        return binderId;
    }

    /** The meet's conversation. */
    public UserBinder getBinder() {
        UserBinder b = new UserBinder();
        b.setBinderId(binderId);
        return b;
    }

    /** The topic; without one, the name of whoever started it. */
    public String getDisplayName() {
        if (topic != null && !topic.isEmpty()) {
            return topic;
        }
        BinderMember owner = getOwner();
        return owner != null ? owner.getName() : null;
    }

    public List<BinderMember> getMembers() {
        return binderId == null ? new ArrayList<>() : getBinder().getMembers();
    }

    public int getMemberCount() {
        return getMembers().size();
    }

    /** Who started the meet (and so invites the user to it). */
    public BinderMember getOwner() {
        return binderId == null ? null : getBinder().getOwner();
    }
}
