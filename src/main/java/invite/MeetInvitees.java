package invite;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderMember;

/**
 * Who a scheduled meeting invites: binder members (as members) and outside people by email or
 * phone number.
 */
public class MeetInvitees {
    private List<BinderMember> users = new ArrayList<>();
    private List<String> emails = new ArrayList<>();
    private List<String> phoneNumbers = new ArrayList<>();

    public List<BinderMember> getUsers() {
        return users;
    }

    public void setUsers(List<BinderMember> users) {
        this.users = users;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
