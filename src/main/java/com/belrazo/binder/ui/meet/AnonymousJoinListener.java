/*
 * Handles the result of an anonymous join. On failure, errors that UserCapUtil says to handle for
 * this session go to ChatListAdapter.handleError, and all others go to the caller's callback. On
 * success the manager takes the joined session as its SessionProvider, wires its presenter and
 * event listeners, and adds itself to the foreground listeners. The caller is then either told to
 * wait, for a personal room with no host present, or the chat is joined, the caller gets onJoined
 * and an event is posted on MeetEventBus.
 */
package com.belrazo.binder.ui.meet;

import app.model.Room;
import app.model.SessionParticipant;

import com.belrazo.binder.ui.common.ChatListAdapter;
import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.util.UserCapUtil;

import java.util.Iterator;
import java.util.List;

import session.SessionProvider;

class AnonymousJoinListener implements ApiCallback<MeetSession> {
    final AnonymousJoinCallback owner;

    @Override
    public void onFailed(ActionError actionError) {
        Log.e("LiveMeetManager", "joinSessionAsAnonymousForApp failed and error code is " + actionError.getErrorCode() + ", error message is " + actionError.getErrorMessage());
        LiveMeetManager.logWithFormat("LiveMeetManager", "joinSessionAsAnonymousForApp() onFailed, error={}", actionError);
        // When the error is handled here, the caller's callback is skipped, so the caller does not
        // hear of that failure.
        if (UserCapUtil.shouldHandleError(owner.sessionId, actionError.getErrorCode())) {
            ChatListAdapter.handleError();
        } else if (owner.callback != null) {
            owner.callback.onFailed(actionError.getErrorCode(), actionError.getErrorMessage());
        }
    }

    @Override
    public void onCompleted(MeetSession subsession) {
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp successfully!");
        LiveMeetManager.logInfo("LiveMeetManager", "joinSessionAsAnonymousForApp() onCompleted");
        owner.manager.mForeground.addListener(owner.manager);
        // The session is stored before the listeners are set and the room and roster are read,
        // since each of those steps goes through mSessionProvider.
        owner.manager.mSessionProvider = (SessionProvider) subsession;
        owner.manager.mSessionProvider.setPresenterListener(owner.manager.mPresenterListener);
        owner.manager.mSessionProvider.setSessionEventsListener(owner.manager.mSessionEventsListener);
        Room room = owner.manager.mSessionProvider.getRoom();
        List<Participant> roster = owner.manager.mSessionProvider.getParticipants();
        // Becomes true at the first non-null participant that is host; a null or empty roster
        // leaves it false. For example, a personal room whose roster holds only the guest gives
        // false, so the caller gets WAITING instead of onJoined.
        boolean found = false;
        if (roster != null) {
            Iterator<Participant> iterator = roster.iterator();

            while (iterator.hasNext()) {
                Participant item = iterator.next();
                if (item != null && ((SessionParticipant) item).isHost()) {
                    found = true;
                    break;
                }
            }
        }

        if (room != null && room.isPersonalRoom() && !found) {
            Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
            if (owner.callback != null) {
                owner.callback.onWaitState(LiveMeetManager.JoinWaitState.WAITING);
            }
        } else {
            owner.manager.joinChat2();
            if (owner.callback != null) {
                owner.callback.onJoined(owner.manager.mSessionProvider.getSessionInfo());
            }
            // The event carries the joined session id in first, for subscribers that listen for
            // code 259.
            MeetEventBus.DualMeetEvent event = new MeetEventBus.DualMeetEvent(259);
            event.first = owner.sessionId;
            MeetEventBus.post(event);
        }
    }

    AnonymousJoinListener(AnonymousJoinCallback anonymousjoincallback) {
        super();
        owner = anonymousjoincallback;
    }
}
