/*
 * Display callbacks for a member-list screen. They cover member lists with a hidden count or with
 * preselected members, presence redraws, progress and busy states, error dialogs with a click
 * listener, titles, empty and error states, and the room or conversation model.
 */
package app.conversation;

import android.content.DialogInterface;
import android.view.View;

import app.model.BinderMember;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.mvp.BaseView;

import java.util.List;

public interface MemberListView2 extends BaseView {
    void showCount(int count);

    void showLoading();

    void dismissDialog();

    void showMembers(List<BinderMember> members, int hiddenCount);

    /**
     * Also passes members to show as already selected, along with their own count.
     */
    void showMembersWithSelection(List<BinderMember> members, int hiddenCount, List<BinderMember> preSelections, int preSelectionCount);

    void hideLoading();

    void showPresence(List<? extends User> statuses);

    void clearSelection();

    void showOwnerDelegate();

    void showErrorDialog(int errorCode, DialogInterface.OnClickListener listener);

    void setBusy(boolean value);

    void refreshView();

    void setActionState(boolean visible, boolean enabled);

    void setReadonly(boolean readOnly);

    void showCoverView(View view);

    void showTitle(String text);

    void showEmpty();

    void showError();

    void showModel(Room account);

    void showConversation(UserBinder model, boolean isMember);
}
