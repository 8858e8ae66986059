/*
 * Drives a status card for a routed chat room. updateStatus picks one transitTo method from the
 * office-closed check, the newRequest flag or the room's routing status, and that method sets the
 * title, image, tint and which buttons show. bind must run first: it looks up the views, wires
 * click handlers that send status requests through AcdActions, starts a 5-second count poll and
 * registers as a group listener, so onUpdated re-runs refreshRouting. The fields room, botJoined
 * and transitioning are shared by the click handlers and the transitions. cancelTimers and
 * unregister undo the polling and the listener.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.util.Log;

import app.model.Contact;
import app.model.Group2;
import app.model.Room;

import app.config.ColorRes;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.ResultCallback;

import app.core.AppContext;

import app.AppGlobals;

import routing.RoutingChannelFragment;

import app.util.ItemLookup;

/**
 * Implements Group2.Listener only so that onUpdated can refresh the card; onError and onSubscribed
 * do nothing.
 */
public class AcdStatusPresenter implements Group2.Listener {

    private static final String TAG;

    private TextView titleView;

    private TextView subtitleView;

    private ImageView statusImage;

    private MaterialButton channelButton;

    private MaterialButton actionButton;

    private MaterialButton secondaryButton;

    private MaterialButton settingsButton;

    private MaterialButton officeHoursButton;

    private MaterialButton joinButton;

    /**
     * Set by bind; Glide and the office-hours and channel screens use it as their context.
     */
    private Activity activity;

    /**
     * Stays null until bind runs; the click handlers that read this field return early while it is
     * null.
     */
    private AcdActions actions;

    /**
     * Debounce flag for the join button, set on a tap and cleared by a runnable posted 500 ms
     * later.
     */
    private boolean joinClickPending;

    /**
     * Set from outside through setTransitioning and read only by transitToCloseTimeout; most
     * transitions reset it to false.
     */
    private boolean transitioning;

    /**
     * Set to true only when requestJoin succeeds, and cleared by the action click and by bind.
     * While true, the office-closed and close-timeout states skip the bot-available layout.
     */
    private boolean botJoined;

    // Message 100 polls the count every 5 seconds until the callbacks are removed
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 100) {
                // The result is stored in the global count holder, and errors are dropped without
                // a retry.
                AppContext.getInstance().getUserSession().requestCount(new ResultCallback<Integer>() {
                    @Override
                    public void onError(int i, String str) {
                    }

                    @Override
                    public void onSuccess(Integer num) {
                        AppGlobals.getInstance().getCountHolder().setCount(num);
                    }
                });
                // This runs right after the asynchronous request is sent, not in its callback, so
                // polling continues even when a request fails.
                super.sendEmptyMessageDelayed(100, 5000L);
            }
        }
    };

    /**
     * Debounce flag shared by the action and secondary buttons; it works like joinClickPending.
     */
    private boolean actionClickPending = false;

    /**
     * Last routing status seen by updateStatus; it is only written to the log.
     */
    private long tmpStatus = 0;

    /**
     * Time this presenter was created; transitToCloseTimeout uses it to tell a status that was
     * already set on first display from one that changed later.
     */
    private long createTime = System.currentTimeMillis();

    /**
     * The action and secondary buttons share this listener from bind; transitToOpened reinstalls
     * it on the action button.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AcdStatusPresenter.this.actions == null || AcdStatusPresenter.this.room == null || AcdStatusPresenter.this.actionClickPending) {
                return;
            }
            // The flag is set before the reset is posted, so any tap within the next 500 ms
            // returns early.
            AcdStatusPresenter.this.actionClickPending = true;
            AcdStatusPresenter.this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AcdStatusPresenter.this.actionClickPending = false;
                }
            }, 500L);
            // Clearing this lets a later office-closed or close-timeout state offer the bot join
            // again.
            AcdStatusPresenter.this.botJoined = false;
            long acdSrStatus = AcdStatusPresenter.this.room.getAcdSrStatus();
            // Maps the current routing status to the requested one; unknown statuses request 0
            long routingStatus = 0L;
            // For example, a room at status 20 requests 40, one at 50 requests 10, and one at 70
            // requests 40.
            if (acdSrStatus == 10 || acdSrStatus == 20) {
                routingStatus = 40L;
            } else if (acdSrStatus == 40 || acdSrStatus == 50) {
                routingStatus = 10L;
            } else if (acdSrStatus == 70) {
                routingStatus = 40L;
            }
            AcdStatusPresenter.this.actions.setRoutingStatus(routingStatus);
        }
    };

    /**
     * Last room given to updateStatus; it is null until then, and most handlers return early in
     * that case.
     */
    private Room room;

    /**
     * Implemented by the host screen; the presenter never changes a status itself and only asks
     * for it through these two calls.
     */
    interface AcdActions {
        void requestJoin(ResultCallback<Void> resultCallback);

        void setRoutingStatus(long j);
    }

    static {
        TAG = "a";
    }

    /**
     * Returns true while the view has no Layout yet, for example before its first layout pass, or
     * has no lines. Only the last line is checked, because TextView puts the ellipsis there.
     */
    private boolean isNotEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            if (lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Looks up the contact for the room's routing channel id and returns false when no contact is
     * found; room must already be set.
     */
    private boolean isBotAvailable() {
        Contact contact = ItemLookup.findItemById(this.room.getRoutingChannel());
        if (contact == null) {
            return false;
        }
        return contact.isBotEnabled();
    }

    /**
     * Unlike the other states, this one does not touch transitioning or the secondary button.
     */
    private void transitToNewRequest() {
        Drawable background = this.statusImage.getBackground();
        this.subtitleView.setVisibility(8);
        this.channelButton.setVisibility(8);
        this.settingsButton.setVisibility(8);
        this.statusImage.setImageResource(ResourceIds.ic_acd_new_request);
        this.statusImage.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_new_request)));
        this.titleView.setText(StringRes.acd_new_request_title);
        this.actionButton.setVisibility(0);
        this.actionButton.setText(StringRes.acd_new_request_action);
        // This replaces the shared listener on the action button. The connected and
        // bot-in-progress states show that button without setting a listener, so it keeps
        // whichever listener was set last.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AcdStatusPresenter.this.actions != null && AcdStatusPresenter.this.room != null) {
                    // From status 50 this requests 12, and from any other status it requests 10.
                    if (AcdStatusPresenter.this.room.getAcdSrStatus() == 50) {
                        AcdStatusPresenter.this.actions.setRoutingStatus(12L);
                    } else {
                        AcdStatusPresenter.this.actions.setRoutingStatus(10L);
                    }
                }
            }
        });
        this.joinButton.setVisibility(8);
    }

    /**
     * Shows the settings button, whose click from bind requests status 40.
     */
    private void transitToOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable background = this.statusImage.getBackground();
        this.transitioning = false;
        this.subtitleView.setVisibility(0);
        this.channelButton.setVisibility(8);
        this.settingsButton.setVisibility(0);
        this.actionButton.setVisibility(8);
        this.secondaryButton.setVisibility(8);
        this.statusImage.setImageResource(ResourceIds.ic_acd_open_timeout);
        this.statusImage.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_open_timeout)));
        this.titleView.setText(StringRes.acd_open_timeout_title);
        this.subtitleView.setText(StringRes.acd_open_timeout_message);
        this.joinButton.setVisibility(8);
    }

    private void transitToOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable background = this.statusImage.getBackground();
        this.transitioning = false;
        this.subtitleView.setVisibility(8);
        this.channelButton.setVisibility(8);
        this.settingsButton.setVisibility(8);
        // Glide loads this image asynchronously, bound to the activity's lifecycle, whereas the
        // other states set their image resource directly.
        Glide.with(this.activity).asDrawable().load(ResourceIds.ic_acd_opened).into(this.statusImage);
        this.statusImage.clearColorFilter();
        // SRC mode fills the background with this color whatever the drawable's own pixels are,
        // unlike the lighting filters used by the other states.
        background.setColorFilter(Color.parseColor("#F2D9CC"), PorterDuff.Mode.SRC);
        this.titleView.setText(StringRes.acd_opened_title);
        this.actionButton.setVisibility(0);
        this.actionButton.setText(StringRes.acd_opened_action);
        this.actionButton.setOnClickListener(this.actionClickListener);
        this.joinButton.setVisibility(8);
    }

    /**
     * A bot is offered here whether or not botJoined is set, unlike the office-closed and
     * close-timeout states.
     */
    private void transitToClosed() {
        Log.d(TAG, "transitToClosed: ");
        if (isBotAvailable()) {
            transitToBotAvailable();
            return;
        }
        Drawable background = this.statusImage.getBackground();
        this.subtitleView.setVisibility(8);
        this.channelButton.setVisibility(8);
        this.settingsButton.setVisibility(8);
        this.statusImage.setImageResource(ResourceIds.ic_acd_closed);
        background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_closed)));
        this.titleView.setText(StringRes.acd_closed_title);
        this.actionButton.setVisibility(8);
        this.secondaryButton.setVisibility(8);
        this.joinButton.setVisibility(8);
    }

    /**
     * Only this state makes the office-hours button visible, because updateStatus hides that
     * button before every transition.
     */
    private void transitToOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        if (!this.botJoined && isBotAvailable()) {
            transitToBotAvailable();
            return;
        }
        Drawable background = this.statusImage.getBackground();
        this.subtitleView.setVisibility(8);
        this.channelButton.setVisibility(0);
        this.settingsButton.setVisibility(8);
        this.officeHoursButton.setText(StringRes.acd_office_hours);
        this.officeHoursButton.setVisibility(0);
        this.titleView.setText(StringRes.acd_office_closed_title);
        this.statusImage.setImageResource(ResourceIds.ic_acd_office_closed);
        this.statusImage.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(-16777216, Color.parseColor("#1f767680")));
        this.actionButton.setVisibility(8);
        this.secondaryButton.setVisibility(8);
        this.joinButton.setVisibility(8);
    }

    /**
     * The action button shows the connected label, and a click goes to whichever listener the
     * action button holds.
     */
    private void transitToConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable background = this.statusImage.getBackground();
        this.transitioning = false;
        this.subtitleView.setVisibility(8);
        this.channelButton.setVisibility(8);
        this.settingsButton.setVisibility(8);
        this.statusImage.setImageResource(ResourceIds.ic_acd_connected);
        this.statusImage.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_connected)));
        this.titleView.setText(StringRes.acd_connected_title);
        this.actionButton.setVisibility(0);
        this.actionButton.setText(StringRes.acd_connected_action);
        this.joinButton.setVisibility(8);
    }

    /**
     * Looks the same as the connected state and differs only in its title.
     */
    private void transitToBotInProgress() {
        Log.d(TAG, "transitToBotInProgress: ");
        Drawable background = this.statusImage.getBackground();
        this.transitioning = false;
        this.subtitleView.setVisibility(8);
        this.channelButton.setVisibility(8);
        this.settingsButton.setVisibility(8);
        this.statusImage.setImageResource(ResourceIds.ic_acd_connected);
        this.statusImage.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_connected)));
        this.titleView.setText(StringRes.acd_bot_in_progress_title);
        this.actionButton.setVisibility(0);
        this.actionButton.setText(StringRes.acd_connected_action);
        this.joinButton.setVisibility(8);
    }

    /**
     * The join button is the only one of the card's buttons that this state shows.
     */
    private void transitToBotAvailable() {
        Log.d(TAG, "transitToBotAvailable: ");
        Drawable background = this.statusImage.getBackground();
        this.subtitleView.setVisibility(8);
        this.channelButton.setVisibility(8);
        this.settingsButton.setVisibility(8);
        this.statusImage.setImageResource(ResourceIds.ic_acd_closed);
        background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_closed)));
        this.titleView.setText(StringRes.acd_bot_available_title);
        this.actionButton.setVisibility(8);
        this.secondaryButton.setVisibility(8);
        this.joinButton.setVisibility(0);
    }

    /**
     * Has two layouts: a plain closed view, or a leave prompt with the channel and settings
     * buttons.
     */
    private void transitToCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");
        if (!this.botJoined && isBotAvailable()) {
            transitToBotAvailable();
            return;
        }
        long currentTimeMillis = System.currentTimeMillis() - this.createTime;
        Drawable background = this.statusImage.getBackground();
        // For example, status 50 arriving 400 ms after construction shows the closed view;
        // arriving after 1000 ms with transitioning false shows the leave prompt. The first branch
        // also clears transitioning.
        if (this.transitioning || currentTimeMillis < 1000) {
            this.subtitleView.setVisibility(8);
            this.channelButton.setVisibility(8);
            this.settingsButton.setVisibility(8);
            this.statusImage.setImageResource(ResourceIds.ic_acd_closed);
            background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_closed)));
            this.titleView.setText(StringRes.acd_closed_title);
            this.actionButton.setVisibility(8);
            this.secondaryButton.setVisibility(8);
            this.transitioning = false;
        } else {
            this.subtitleView.setVisibility(0);
            this.channelButton.setVisibility(0);
            this.settingsButton.setVisibility(0);
            this.statusImage.setImageResource(ResourceIds.ic_acd_new_request);
            this.statusImage.clearColorFilter();
            background.setColorFilter(new LightingColorFilter(-16777216, AppGlobals.getColor(ColorRes.acd_new_request)));
            this.titleView.setText(StringRes.acd_close_timeout_title);
            // Uses the group's leave message and falls back to the default string when it is null
            // or empty.
            String promptLeaveMessage = AppContext.getInstance().getUserSession().getGroup().getPromptLeaveMessage();
            if (TextUtils.isEmpty(promptLeaveMessage)) {
                promptLeaveMessage = this.subtitleView.getContext().getString(StringRes.acd_default_leave_message);
            }
            this.subtitleView.setText(promptLeaveMessage);
            this.actionButton.setVisibility(8);
            this.secondaryButton.setVisibility(8);
            this.actionButton.setText(StringRes.acd_new_request_action);
        }
        this.joinButton.setVisibility(8);
    }

    /**
     * Removes the count poll and any pending debounce resets; a flag left set is cleared again by
     * the next bind.
     */
    public void cancelTimers() {
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called on every group update. It does nothing without a room, for non-ACD rooms, or when
     * FeatureFlags marks the status as terminal, and it never passes newRequest.
     */
    public void refreshRouting() {
        Room room = this.room;
        if (room != null && room.isAcd() && !FeatureFlags.isTerminalStatus((int) this.room.getAcdSrStatus())) {
            updateStatus(this.room, false);
        }
    }

    public void setTransitioning(boolean z) {
        this.transitioning = z;
    }

    /**
     * Counterpart of the addListener call in bind.
     */
    public void unregister() {
        AppContext.getInstance().getUserSession().getGroup().removeListener(this);
    }

    /**
     * The office-closed check wins over newRequest, and newRequest wins over the status. Statuses
     * 0 and 40 both give the closed state, and a status outside 0, 10, 12, 20, 40, 50 and 70
     * leaves the card unchanged.
     */
    public void updateStatus(Room room, boolean newRequest) {
        String str = TAG;
        Log.d(str, "routing status == " + room.getAcdSrStatus() + "  tmpStatus==" + this.tmpStatus);
        this.room = room;
        // Reset on every update so that only the office-closed state shows this button.
        this.officeHoursButton.setVisibility(8);
        if (ChatPresenterImpl.isOfficeClosed(this.room)) {
            Log.d(str, "updateACDStatus: office closed");
            transitToOfficeClosed();
        } else if (newRequest) {
            transitToNewRequest();
        } else {
            Room room2 = this.room;
            if (room2 != null) {
                int acdSrStatus = (int) room2.getAcdSrStatus();
                if (acdSrStatus == 0) {
                    transitToClosed();
                } else if (acdSrStatus == 10) {
                    transitToOpened();
                } else if (acdSrStatus == 12) {
                    transitToOpenTimeout();
                } else if (acdSrStatus != 20) {
                    if (acdSrStatus != 40) {
                        if (acdSrStatus != 50) {
                            if (acdSrStatus == 70) {
                                transitToBotInProgress();
                            }
                        } else {
                            transitToCloseTimeout();
                        }
                    } else {
                        transitToClosed();
                    }
                } else {
                    transitToConnected();
                }
            }
        }
        // Swap to the secondary button when the title gets ellipsized, and back when it fits
        this.titleView.post(new Runnable() {
            @Override
            public void run() {
                if (AcdStatusPresenter.this.actionButton.getVisibility() == 0) {
                    if (!AcdStatusPresenter.this.isNotEllipsized(AcdStatusPresenter.this.titleView)) {
                        AcdStatusPresenter.this.actionButton.setVisibility(8);
                        // The secondary button keeps the shared actionClickListener from bind,
                        // even when the action button holds the new-request listener.
                        AcdStatusPresenter.this.secondaryButton.setText(AcdStatusPresenter.this.actionButton.getText());
                        AcdStatusPresenter.this.secondaryButton.setVisibility(0);
                        return;
                    }
                    return;
                }
                if (AcdStatusPresenter.this.secondaryButton.getVisibility() == 0 && AcdStatusPresenter.this.isNotEllipsized(AcdStatusPresenter.this.titleView)) {
                    AcdStatusPresenter.this.actionButton.setVisibility(0);
                    AcdStatusPresenter.this.secondaryButton.setVisibility(8);
                }
            }
        });
        Room room3 = this.room;
        if (room3 != null) {
            this.tmpStatus = room3.getAcdSrStatus();
        }
        Drawable background = this.statusImage.getBackground();
        // Alpha 41 on the 0 to 255 scale, roughly 16% opacity, is applied to the background after
        // every update, whichever state was chosen.
        background.setAlpha(41);
        this.statusImage.setBackground(background);
    }

    /**
     * Must run before updateStatus, which uses the views found here. It also resets the debounce
     * and bot flags, starts polling and registers with the group, and it can be called again to
     * rebind.
     */
    public void bind(Activity activity, View view, AcdActions acdActions) {
        this.activity = activity;
        this.actions = acdActions;
        view.setVisibility(0);
        this.statusImage = (ImageView) view.findViewById(IdRes.acd_status_image);
        this.titleView = (TextView) view.findViewById(IdRes.acd_status_title);
        this.actionButton = (MaterialButton) view.findViewById(IdRes.acd_action_button);
        this.secondaryButton = (MaterialButton) view.findViewById(IdRes.acd_secondary_button);
        this.subtitleView = (TextView) view.findViewById(IdRes.acd_status_subtitle);
        MaterialButton materialButton = (MaterialButton) view.findViewById(IdRes.acd_channel_button);
        this.channelButton = materialButton;
        materialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                Bundle bundle = new Bundle();
                // Needs room to be set; the routing channel id is passed to the fragment in the
                // bundle.
                bundle.putLong("channelId", AcdStatusPresenter.this.room.getRoutingChannel());
                ActivityNavigator.showFragment(AcdStatusPresenter.this.activity, BinderNavigator.getActivityClass(8), RoutingChannelFragment.class.getName(), bundle, RoutingChannelFragment.class.getSimpleName());
            }
        });
        MaterialButton materialButton2 = (MaterialButton) view.findViewById(IdRes.acd_settings_button);
        this.settingsButton = materialButton2;
        materialButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // Uses the acdActions parameter captured here, not the actions field.
                AcdActions acdActions2 = acdActions;
                if (acdActions2 != null) {
                    acdActions2.setRoutingStatus(40L);
                }
            }
        });
        this.actionButton.setOnClickListener(this.actionClickListener);
        this.secondaryButton.setOnClickListener(this.actionClickListener);
        MaterialButton materialButton3 = (MaterialButton) view.findViewById(IdRes.acd_office_hours_button);
        this.officeHoursButton = materialButton3;
        materialButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (AcdStatusPresenter.this.activity != null) {
                    // Sends the room's routing channel id to the office-hours screen as an extra.
                    Intent intent = OfficeHoursActivity.createIntent(AcdStatusPresenter.this.activity);
                    intent.putExtra("channelId", AcdStatusPresenter.this.room.getRoutingChannel());
                    AcdStatusPresenter.this.activity.startActivity(intent);
                }
            }
        });
        MaterialButton materialButton4 = (MaterialButton) view.findViewById(IdRes.acd_join_button);
        this.joinButton = materialButton4;
        materialButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (AcdStatusPresenter.this.actions == null || AcdStatusPresenter.this.room == null || AcdStatusPresenter.this.joinClickPending) {
                    return;
                }
                AcdStatusPresenter.this.joinClickPending = true;
                AcdStatusPresenter.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AcdStatusPresenter.this.joinClickPending = false;
                    }
                }, 500L);
                // On success, botJoined is set before status 70 is requested, so later transitions
                // no longer offer the bot; errors are only logged.
                AcdStatusPresenter.this.actions.requestJoin(new ResultCallback<Void>() {
                    @Override
                    public void onError(int i, String str) {
                        Log.e(AcdStatusPresenter.TAG, "errorCode=" + i + " ,message=" + str);
                    }

                    @Override
                    public void onSuccess(Void unused) {
                        AcdStatusPresenter.this.botJoined = true;
                        AcdStatusPresenter.this.actions.setRoutingStatus(70L);
                    }
                });
            }
        });
        this.joinClickPending = false;
        this.actionClickPending = false;
        this.botJoined = false;
        // The first count request goes out 5 seconds after bind, and each poll then schedules the
        // next one.
        this.handler.sendEmptyMessageDelayed(100, 5000L);
        AppContext.getInstance().getUserSession().getGroup().addListener(this);
    }

    @Override
    public void onError(int i, String str) {
    }

    @Override
    public void onSubscribed() {
    }

    @Override
    public void onUpdated() {
        refreshRouting();
    }
}
