/*
 * Contract between the participant screen and its presenter. The view calls onCreate before its
 * view exists, onViewCreate once it does, then the action methods, and onDestroy at the end.
 * Results come back through ParticipantView callbacks and ResultCallback arguments.
 */
package com.belrazo.binder.ui.meet.participant;

import app.meet.ResultCallback;

import app.model.BinderMember;
import app.model.SessionParticipant;

import com.belrazo.meetsdk.Participant;

import app.mvp.Presenter;

import java.util.List;

public interface ParticipantPresenter extends Presenter<ParticipantView, Void> {
    /** Set up before the view exists. */
    void onCreate(Void input);

    /** The participants view is ready: bind it and load the roster. */
    void onViewCreate(ParticipantView view);

    void onDestroy();

    boolean isConnected();

    void makeHost(SessionParticipant participant);

    void muteAll();

    void inviteMembers(List<Participant> inviteTo, ResultCallback<List<Participant>> callback);

    List<BinderMember> getInvitedUsers();

    void makePresenter(SessionParticipant participant);

    void unmuteParticipant();

    void muteParticipant(SessionParticipant roster);

    void leaveVoip();

    void requestUnmute(SessionParticipant item);

    void removeParticipant(SessionParticipant roster);

    void reinviteMember(SessionParticipant participant);

    void unmuteSelf();
}
