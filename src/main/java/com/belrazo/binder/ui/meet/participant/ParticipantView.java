/*
 * Defines the callbacks a participant screen implements for its presenter. It receives the loaded
 * participant list, join, leave and update notices, session-state changes, mute state, audio user
 * lists, and int message ids for errors and toasts.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.meetsdk.ModeHandler;
import com.belrazo.meetsdk.Participant;

import app.model.SessionParticipant;

import app.mvp.BaseView;

import java.util.List;

public interface ParticipantView extends BaseView {

    public void setListItems(List<Participant> items);

    public void onParticipantUpdated(SessionParticipant userRoster);

    public void onParticipantLeft(SessionParticipant userRoster);

    public void onInviteSent();

    public void onSessionStateChanged();

    public void onParticipantJoined(SessionParticipant userRoster);

    public void updateMuteState(boolean isMuted);

    /**
     * The presenter passes StringRes ids here and to showToast.
     */
    public void showError(int msg);

    public void showAudioUsers(List<ModeHandler.AudioUser> ids);

    public void setAudioUsers(List<Participant> ids);

    public void showToast(int msg);
}
