package data;

import java.util.ArrayList;
import java.util.List;

/** Who to invite into a binder: the invitees' email addresses. */
public class InviteRequest {

    private List<String> emails = new ArrayList<>();

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails != null ? emails : new ArrayList<>();
    }
}
