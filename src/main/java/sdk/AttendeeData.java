package sdk;

import app.model.BinderMember;

/** The member tapped in a chat, handed to an embedding app's attendee handler. */
public class AttendeeData {
    private final BinderMember member;

    public AttendeeData(BinderMember member) {
        this.member = member;
    }

    public BinderMember getMember() {
        return member;
    }
}
