package app.conversation;

import app.model.BinderMember;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;

import java.util.List;

import app.mvp.Presenter;
import app.util.BinderUtil;

/**
 * Presenter bound to a UserBinder. setMembers accepts a list of any User subtype, and getMembers
 * returns BinderMember items.
 */
public interface MemberListContract extends Presenter<MemberListView, UserBinder>{
    <T extends User> void setMembers(List<T> users);

    void addMember(BinderMember binderMember);

    List<BinderMember> getMembers();

    Room getSelectedMember();

    boolean canEdit();

    boolean isSelectable();

    void removeMember(BinderMember binderMember);

    void setLoading(boolean loading);

    /** Whether the selected conversation is a channel. */
    default boolean isChannel() {
        return BinderUtil.isChannel(getSelectedMember());
    }

    /** Adding members is one of the member edits canEdit allows. */
    default boolean canAddMembers() {
        return canEdit();
    }

    /** Guests are the split-off group: setLoading(false) shows it, true shows the members. */
    default void setGuest(boolean guest) {
        setLoading(!guest);
    }
}
