/*
 * Waits on a background thread for up to 30 seconds until a meet poller reports a meet status
 * event, then on the main thread hands the event to FCMService, choosing in-meet or not-in-meet
 * handling. onPreExecute picks the poller: the other-domain poller when the site-name feature is
 * on and the account id resolves, and the current-domain poller otherwise. It registers this
 * object as the poller's listener and schedules a refresh. Each listener callback that counts as
 * final counts down a one-shot latch, which ends the wait early. onPostExecute or onCancelled then
 * stops the poller and drops it.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.config.FeatureFlags;
import util.DeferredTask;
import meet.AccountResolver;
import meet.CurrentDomainMeetPoller;
import meet.MeetPoller;
import app.meet.MeetStatusPoller;
import app.model.Account;
import app.model.Item;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MeetStatusMonitor extends AsyncTask<Intent, Void, Void> implements MeetPoller.Listener {
    private final Context context;
    private Intent intent;
    private final String accountId;
    private final String meetId;
    private MeetPoller presenter;
    /**
     * One-count latch shared by the listener callbacks and doInBackground. The first countDown
     * releases the wait, and later countDowns change nothing. The latch is never recreated, so it
     * only serves one run of this object.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Timestamp from the previous onUserNotJoin call. A value of -1 means no call has been seen
     * yet, so the first report only records a baseline and never counts as a change.
     */
    private long rsvpUpdatedTime = -1;

    public MeetStatusMonitor(Context context, String accountId, String meetId) {
        this.context = context;
        this.accountId = accountId;
        this.meetId = meetId;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute: ");

        // The account is resolved only when the site-name feature is on. When it stays null, the
        // current-domain poller is used.
        Account account = null;
        if (AndroidUtils.isSiteNameEnabled(context)) {
            account = new AccountResolver().resolve(accountId);
        }
        Log.d(TAG, "onStartCommand: acct={}, meetId={}", account, meetId);
        if (AndroidUtils.isSiteNameEnabled(context) && account != null) {
            Log.d(TAG, "onPreExecute: from another domain");
            presenter = new MeetStatusPoller(account.getDomain());
        } else {
            Log.d(TAG, "onPreExecute: from current domain");
            presenter = new CurrentDomainMeetPoller();
        }

        // Registers this monitor as the listener before the deferred refresh is scheduled, so
        // results of that refresh reach the callbacks below.
        presenter.start(meetId, this);

        new DeferredTask() {
            @Override
            protected void run() {
                presenter.refresh();
            }
        }.start();
    }

    @Override
    protected Void doInBackground(Intent... intents) {
        // wait for the meet event
        Log.d(TAG, "doInBackground: await...");
        // The first intent is kept for updateMia. With null or empty arguments it stays null, and
        // the not-in-meet branch is then skipped.
        if (intents != null && intents.length > 0) {
            intent = intents[0];
        }

        try {
            // The boolean result of await is ignored, so a timeout, a released latch and an
            // interrupt all end the same way: onPostExecute runs next and reads the current state.
            latch.await(30, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doInBackground: await...done");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "onPostExecute: ");

        // The meet is handled only when the task was not cancelled. The poller is released either
        // way.
        if (!isCancelled()) {
            updateMia(meetId);
        }

        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }

        // Clears the timestamp baseline so that a later report is not compared with a stale value.
        rsvpUpdatedTime = -1;
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled: ");
        // A cancelled task only stops and drops the poller. updateMia is not run on this path.
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        latch.countDown();
    }

    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        latch.countDown();
    }

    @Override
    public void onUserDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        latch.countDown();
    }

    @Override
    public void onUserNotJoin(int status, long mts) {
        Log.d(TAG, "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", status, rsvpUpdatedTime, mts);
        if (status == 20) {
            latch.countDown();
        } else {
            if (rsvpUpdatedTime != -1 && rsvpUpdatedTime != mts) {
                // status updated
                onRsvpStatusChanged(status);
            }
        }
        rsvpUpdatedTime = mts;
    }

    @Override
    public void onRsvpStatusChanged(int status) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", status);
        releaseOnFinalStatus(status);
    }

    /**
     * Only statuses 10, 20 and 30 release the latch. Any other value leaves the wait running until
     * another event arrives or the 30 seconds pass.
     */
    private void releaseOnFinalStatus(int status) {
        if (status == 10
                || status == 20
                || status == 30)
            latch.countDown();
    }

    /**
     * The key passed in is meetId, and an empty key does nothing. When the live meet id equals
     * meetId, the banner is dismissed using meetId parsed as an int, so meetId must be numeric on
     * that path, and the in-meet handler runs. Otherwise the saved intent, if any, goes to the
     * not-in-meet handler.
     */
    private void updateMia(String sessionKey) {
        Log.d(TAG, "updateMIA: sessionKey={}", sessionKey);
        if (TextUtils.isEmpty(sessionKey)) return;

        Log.d(TAG, "updateMIA: mIntent={}, meetId={}, currMeetId={}", intent, meetId, LiveMeetManager.getInstance().getMeetId());
        if (meetId.equals(LiveMeetManager.getInstance().getMeetId())) {
            // we are in meet
            AutoCompleteBanner banner = (AutoCompleteBanner) FeatureFlags.getBanner();
            if (banner != null) {
                banner.dismiss(Integer.parseInt(meetId));
            }
            FCMService.handleInMeet(context, meetId);
        } else if (intent != null) {
            // we are not in meet
            FCMService.handleNotInMeet(context, intent);
        }
    }

    private static final String TAG = MeetStatusMonitor.class.getSimpleName();
}
