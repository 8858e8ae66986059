/*
 * Presenter contract for choosing meet members: it drives a MeetMemberView with a list of EntityVO
 * as its load argument, tracks selected ContactItem entries, maps User entries to meets and opens
 * an invite dialog for a session.
 */
package calendar;

import app.contacts.ContactItem;

import com.belrazo.binder.ui.vo.EntityVO;

import app.chat.ChatParams;

import app.model.User;
import app.model.UserBinder;

import app.mvp.Presenter;

import java.util.List;

public interface MeetListView extends Presenter<MeetMemberView, List<EntityVO>> {

    void setMembers(List<EntityVO> entities);

    void setSelectedEntities(List<ContactItem> selectedEntities);

    List<ContactItem> getSelectedEntities();

    List<User> getMeetList();

    UserBinder findMeet(User meet);

    boolean isEmpty();

    void showInviteDialog(String meetSessionKey, UserBinder br, ChatParams.ChatOptions params, List<ContactItem> selectedEntities);

    boolean hasSelectedEntities(List<ContactItem> selectedEntities);
}
