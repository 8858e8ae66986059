/*
 * View contract for a member list: member items with a partner count, plain users, an empty state,
 * an option dialog with its listener, or owner delegation.
 */
package app.conversation;

import android.content.DialogInterface;

import java.util.List;

import app.model.BinderMember;
import app.model.User;

import app.mvp.BaseView;

public interface MemberListView extends BaseView {
    void showMemberItems(List<BinderMember> memberItems, int partnerCount);

    void showUsers(List<? extends User> users);

    void showEmptyState();

    void showOption(int option, DialogInterface.OnClickListener listener);

    void showOwnerDelegate();
}
