package app.participant;

import app.model.BinderMember;
import app.model.User;
import app.model.UserBinder;
import app.model.WorkflowRole;
import app.user.BinderMapper;

/** Finds people among the members of a conversation. */
public final class ParticipantUtils {
    private ParticipantUtils() {
    }

    /** For a role placeholder (user id "${name}"), the role's name; else "". */
    public static String getRoleName(User user) {
        if (user instanceof WorkflowRole) {
            return ((WorkflowRole) user).getRoleName();
        }
        String id = user != null ? user.getUserId() : null;
        return id != null && id.startsWith("${") && id.endsWith("}") ? id.substring(2, id.length() - 1) : "";
    }

    /** The member of the conversation binderId who is user (with the member's names), else user itself. */
    public static User findUser(String binderId, User user) {
        if (user == null) {
            return null;
        }
        UserBinder binder = BinderMapper.toBinder(binderId);
        if (binder != null) {
            for (BinderMember member : binder.getMembers()) {
                if (member.getUserId() != null && member.getUserId().equals(user.getUserId())) {
                    return member;
                }
            }
        }
        return user;
    }
}
