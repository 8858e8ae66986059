package app.links;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.util.ActivityNavigator;

import app.config.FeatureFlags;

/** Opens the service's own web page (the "powered by" logo of the sign-in and card screens). */
public final class MeetingPageLauncher {
    private MeetingPageLauncher() {
    }

    public static void launch(Context context, boolean newTask) {
        if (context == null) {
            return;
        }
        String url = "https://" + FeatureFlags.defaultDomain();
        if (newTask || !(context instanceof android.app.Activity)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            ActivityNavigator.openUrl(context, url);
        }
    }

    /** The "powered by" mark on a signed-in user's screen; nothing while no one is signed in. */
    public static void showAvatar(android.widget.ImageView view, app.model.User user) {
        if (user == null) {
            view.setImageDrawable(null);
            return;
        }
        setupWatermark(view, view.getContext(), FeatureFlags.defaultDomain());
    }

    /** The "powered by" mark of a portal's page: white on dark themes, the plain mark otherwise. */
    public static void setupWatermark(android.widget.ImageView view, Context context, String domain) {
        boolean dark = com.belrazo.binder.ui.util.AndroidUtils.isDarkTheme(context);
        view.setImageResource(dark ? com.talmelor.summitven.R.drawable.powered_by_belrazo_white : com.talmelor.summitven.R.drawable.default_watermark);
        view.setContentDescription(domain);
    }

    public static void open(Context context, boolean newTask) {
        launch(context, newTask);
    }

    public static void openMeetingPage(Context context, boolean newTask) {
        launch(context, newTask);
    }
}
