package board;

import app.model.BinderMember;

import java.util.ArrayList;
import java.util.List;

/** Member lists of a board as the conversation screen shows them. */
public final class LocalBoardUtil {

    private LocalBoardUtil() {
    }

    /** The members without the deleted or disabled ones; null gives an empty list. */
    public static List<BinderMember> filterMembers(List<BinderMember> members) {
        List<BinderMember> result = new ArrayList<>();
        if (members != null) {
            for (BinderMember member : members) {
                if (member != null && !member.isUnavailable()) {
                    result.add(member);
                }
            }
        }
        return result;
    }
}
