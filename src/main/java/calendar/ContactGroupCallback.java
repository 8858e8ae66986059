/*
 * Finishes a meet start that carried a contact group: LiveMeetManager calls onComplete with the
 * new session key, or onFailed with an error. onComplete sorts the contacts into a
 * ChatSearchRequest and sends the invite with a MeetCallback. When a title is set, it also fetches
 * the session's binder so UpdateMeetCallback can pass the title to the presenter's model. The
 * presenter's view and model are read only when these callbacks fire, so each use is null-checked
 * in case the presenter was detached or released.
 */
package calendar;

import android.text.TextUtils;

import app.flow2.ChatSearchRequest;
import app.meet.UserBinderInteractorImpl;
import app.model.BinderMember;
import app.model.Team;
import app.contacts.ContactItem;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.ArrayList;
import java.util.List;

class ContactGroupCallback implements LiveMeetManager.StartSessionCallback {
    final MeetMemberPresenter presenter;
    /**
     * Raw list whose elements are cast to ContactItem in onComplete; an element of any other type
     * fails that cast.
     */
    final List contacts;
    final String title;
    final boolean notify;

    ContactGroupCallback(MeetMemberPresenter presenter, List contacts, String title, boolean notify) {
        this.presenter = presenter;
        this.contacts = contacts;
        this.title = title;
        this.notify = notify;
    }

    /**
     * A null or empty contact list sends no invite and only dismisses loading here; otherwise
     * MeetCallback dismisses loading once the invite answers.
     */
    @Override // com.belrazo.binder.ui.meet.LiveMeetManager.StartSessionCallback
    public void onComplete(String sessionKey) {
        if (this.contacts != null && this.contacts.size() > 0) {
            List<String> emails = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<String> teamIds = new ArrayList<>();
            List<String> uniqueIDs = new ArrayList<>();
            for (ContactItem contact : (List<ContactItem>) this.contacts) {
                if (contact != null) {
                    Object data = contact.getData();
                    // Teams, and binder members that stand for a team, are invited by team id; a
                    // team member whose team is null is dropped.
                    if (data instanceof Team) {
                        teamIds.add(((Team) data).getTeamId());
                    } else if (!(data instanceof BinderMember) || !((BinderMember) data).isTeam()) {
                        String email = contact.getEmail();
                        String phone = contact.getPhoneNumber();
                        String userId = contact.getUserId();
                        String uniqueID = contact.getUniqueId();
                        // Each person goes into exactly one list, chosen by the first non-empty
                        // value of user id, unique id, email, phone. For example, a contact with
                        // only an email and a phone is sent by email alone, and a contact with
                        // none of them is dropped.
                        if (!TextUtils.isEmpty(userId)) {
                            userIds.add(userId);
                        } else if (!TextUtils.isEmpty(uniqueID)) {
                            uniqueIDs.add(uniqueID);
                        } else if (!TextUtils.isEmpty(email)) {
                            emails.add(email);
                        } else if (!TextUtils.isEmpty(phone)) {
                            phones.add(phone);
                        }
                    } else {
                        Team team = ((BinderMember) data).getTeam();
                        if (team != null) {
                            teamIds.add(team.getTeamId());
                        }
                    }
                }
            }
            ChatSearchRequest request = new ChatSearchRequest();
            request.setEmails(emails);
            request.setPhones(phones);
            request.setUserIds(userIds);
            request.setTeamIds(teamIds);
            request.setUniqueIds(uniqueIDs);
            LiveMeetManager.getInstance().inviteToMeetWithRequest(request, null, new MeetCallback(this));
        } else if (this.presenter.view != null) {
            this.presenter.view.dismissLoading();
        }
        // Runs independently of the invite, so it runs even when no contacts were given.
        if (!TextUtils.isEmpty(this.title)) {
            new UserBinderInteractorImpl().getBinderInfo(sessionKey, new UpdateMeetCallback(this));
        }
        if (this.presenter.view != null) {
            this.presenter.view.showProgress();
            this.presenter.view.hideProgress();
        }
    }

    @Override // com.belrazo.binder.ui.meet.LiveMeetManager.StartSessionCallback
    public void onFailed(int errorCode, String msg) {
        // Only error code 413 shows the limit error; every failure hides the global progress
        // indicator and dismisses loading.
        if (errorCode == 413 && this.presenter.view != null) {
            this.presenter.view.showLimitError();
        }
        com.belrazo.binder.ui.common.ProgressIndicator.hide();
        if (this.presenter.view != null) {
            this.presenter.view.dismissLoading();
        }
    }
}
