package app.common;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Gives code without a Context of its own the application context: the one set with
 * {@link #setContext(Context)}, or else the running Application the framework knows of.
 */
public final class AppContextHolder {
    private static Context context;

    private AppContextHolder() {
    }

    public static void setContext(Context ctx) {
        context = ctx != null ? ctx.getApplicationContext() : null;
    }

    public static Context getContext() {
        if (context == null) {
            try {
                Method current = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                Object app = current.invoke(null);
                if (app instanceof Context) {
                    context = (Context) app;
                }
            } catch (ReflectiveOperationException ignored) {
                // no running application: callers get null
            }
        }
        return context;
    }
}
