package app.session;

import cn.ActivityResolver;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * The app's Application class (named in the manifest): registers the screens the start routes to
 * and the push messaging (the stand-in), and the alerts of the plan's limits,
 * then SessionApp sets the session up (timeout checks, account switching, notification channels).
 */
public class WLApp extends SessionApp {
    @Override
    public void onCreate() {
        ActivityResolver.register(ActivityResolver.LANDING, MainActivity.class);
        ActivityResolver.register(ActivityResolver.LOGIN, OnBoardingActivity.class);
        app.config.FeatureFlags.setPushManager(new push.LocalPushMessaging(this));
        app.limit.LimitNotifier.setListener(new app.limit.LimitAlerts());
        super.onCreate();
    }
}
