package app.base;

import android.app.Application;
import android.content.Context;

import app.core.AppContext;
import base.ApplicationProvider;
import com.belrazo.binder.ui.util.ActivityNavigator;

/**
 * Root of the app's Application classes: publishes the running Application to
 * ApplicationProvider and AppContext before anything else in the process asks for a Context.
 */
public abstract class BaseApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ApplicationProvider.init(this);
    }

    @Override
    public void onCreate() {
        ApplicationProvider.init(this);
        AppContext.init(this);
        // its activities are tracked from the start, so a dialog given no activity shows on the top one
        ActivityNavigator.getInstance();
        super.onCreate();
    }
}
