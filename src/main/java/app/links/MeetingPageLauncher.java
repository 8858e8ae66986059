package app.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.talmelor.summitven.R;

import app.config.FeatureFlags;
import app.model.User;

/** Opens the service's own web page (the "powered by" logo of the sign-in and card screens). */
public final class MeetingPageLauncher {
    private MeetingPageLauncher() {
    }

    public static void launch(Context context, boolean newTask) {
        if (context == null) {
            return;
        }
        String url = "https://" + FeatureFlags.defaultDomain();
        if (newTask || !(context instanceof Activity)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            ActivityNavigator.openUrl(context, url);
        }
    }

    /** The "powered by" mark on a signed-in user's screen; nothing while no one is signed in. */
    public static void showAvatar(ImageView view, User user) {
        if (user == null) {
            view.setImageDrawable(null);
            return;
        }
        setupWatermark(view, view.getContext(), FeatureFlags.defaultDomain());
    }

    /** The "powered by" mark of a portal's page: white on dark themes, the plain mark otherwise. */
    public static void setupWatermark(ImageView view, Context context, String domain) {
        boolean dark = AndroidUtils.isDarkTheme(context);
        view.setImageResource(dark ? R.drawable.powered_by_belrazo_white : R.drawable.default_watermark);
        view.setContentDescription(domain);
    }

    public static void open(Context context, boolean newTask) {
        launch(context, newTask);
    }

    public static void openMeetingPage(Context context, boolean newTask) {
        launch(context, newTask);
    }
}
