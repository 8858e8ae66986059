/*
 * Pauses and resumes the live meet's VoIP around phone calls. An incoming or outgoing call start
 * saves and leaves VoIP and disables the meet flags. An incoming or outgoing call end, or a missed
 * call, restores them. The static voipLeft flag pairs each restore with an earlier leave.
 */
package com.belrazo.binder.ui.meet.misc;

import android.content.Context;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Date;

import base.PhoneCallReceiver;

public class CallReceiver extends PhoneCallReceiver {
    private static final String TAG = CallReceiver.class.getSimpleName();
    /**
     * This flag is set only when a call start actually left VoIP. It is static, so every
     * CallReceiver instance shares it.
     */
    private static boolean voipLeft = false;

    private void handleCallEnded() {
        Log.i(TAG, "callEnded: isVoipLeft={}", voipLeft);
        // Nothing is restored unless a start had left VoIP, so an end with no matching start, or a
        // second end, does nothing. The flag is cleared before the restore calls.
        if (LiveMeetManager.getInstance() != null && voipLeft) {
            voipLeft = false;
            LiveMeetManager.logSessionMessage("CallReceiver callEnded");
            LiveMeetManager.getInstance().restoreVoip();
            LiveMeetManager.getInstance().restoreMeetFlags();
        }
    }

    private void handleCallStarted() {
        Log.i(TAG, "callStarted");
        // When there is no manager instance the flag stays false, so the matching end is also a
        // no-op.
        if (LiveMeetManager.getInstance() != null) {
            voipLeft = true;
            LiveMeetManager.logSessionMessage("CallReceiver callStarted");
            LiveMeetManager.getInstance().saveAndLeaveVoip();
            LiveMeetManager.getInstance().disableMeetFlags();
        }
    }

    @Override
    protected void onIncomingCallEnded(Context context, final String phoneNumber, final Date start, final Date end) {
        Log.i(TAG, "onIncomingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onOutgoingCallStarted(Context context, final String phoneNumber, final Date start) {
        handleCallStarted();
    }

    @Override
    protected void onMissedCall(final Context context, final String number, final Date start) {
        Log.i(TAG, "onMissedCall");
        handleCallEnded();
    }

    @Override
    protected void onIncomingCallStarted(final Context context, final String number, final Date start) {
        handleCallStarted();
    }

    @Override
    protected void onOutgoingCallEnded(final Context context, final String number, final Date start, final Date end) {
        Log.i(TAG, "onOutgoingCallEnded");
        handleCallEnded();
    }
}
