package app.session;

import app.base.BaseApplication;
import app.meet.SessionManager;
import cn.ActivityResolver;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * The app's Application class (named in the manifest): registers the screens the start routes to.
 */
public class WLApp extends BaseApplication {
    @Override
    public void onCreate() {
        ActivityResolver.register(ActivityResolver.LANDING, MainActivity.class);
        ActivityResolver.register(ActivityResolver.LOGIN, OnBoardingActivity.class);
        super.onCreate();
        SessionManager.init(this);
    }
}
