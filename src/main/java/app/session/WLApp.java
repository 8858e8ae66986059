package app.session;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Configuration;

import app.config.FeatureFlags;
import app.core.AppContext;
import app.limit.LimitAlerts;
import app.limit.LimitNotifier;
import cn.ActivityResolver;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.summitven.R;
import push.LocalPushMessaging;
import ui.call.CallStateManager;

/**
 * The app's Application class (named in the manifest): registers the screens the start routes to
 * and the push messaging (the stand-in), and the alerts of the plan's limits,
 * then SessionApp sets the session up (timeout checks, account switching, notification channels);
 * adds the ongoing-meet notification's channel, and gives WorkManager (MeetWorker) its setup.
 */
public class WLApp extends SessionApp implements Configuration.Provider {
    @Override
    public void onCreate() {
        ActivityResolver.register(ActivityResolver.LANDING, MainActivity.class);
        ActivityResolver.register(ActivityResolver.LOGIN, OnBoardingActivity.class);
        FeatureFlags.setPushManager(new LocalPushMessaging(this));
        LimitNotifier.setListener(new LimitAlerts());
        super.onCreate();
        // the call state's handler takes the looper of the thread that first loads it (MeetWorker's is none)
        CallStateManager.getInstance();
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                AppContext.appId + "$meet", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_name)).build());
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
