package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Joins a home tab's view to the landing screen: whether the tab runs inside the app's own landing
 * screen, and the new-chat button, which the host may take over through its LandingCallback.
 */
public class LandingHelper {
    public interface LandingCallback {
        /** True when the host handled the tap itself. */
        boolean onNewChatClicked(View anchor);
    }

    private final Activity activity;
    private final View view;
    private LandingCallback callback;
    private boolean launchedFromApp;

    public LandingHelper(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void setup() {
        launchedFromApp = activity instanceof MainActivity;
        view.setTag(this);
    }

    public boolean isLaunchedFromApp() {
        return launchedFromApp;
    }

    public void setLandingCallback(LandingCallback callback) {
        this.callback = callback;
    }

    /** The button starts a new chat; with newChat false it stays hidden. */
    public void bindFab(FloatingActionButton fab, boolean newChat) {
        if (!newChat) {
            fab.hide();
            return;
        }
        fab.setOnClickListener(v -> {
            if (callback == null || !callback.onNewChatClicked(v)) {
                activity.startActivity(new Intent().setClassName(activity, MainActivity.class.getPackage().getName() + ".CreateChatActivity"));
            }
        });
    }
}
