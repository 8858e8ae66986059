package app.board;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderMember;

/** Picks members of a binder by their state. */
public final class MemberFilter {
    private MemberFilter() {
    }

    /** The members who have joined (not invited-only or gone). */
    public static List<BinderMember> filterActive(List<BinderMember> members) {
        List<BinderMember> active = new ArrayList<>();
        if (members == null) return active;
        for (BinderMember m : members) {
            if (m != null && m.isActive()) {
                active.add(m);
            }
        }
        return active;
    }
}
